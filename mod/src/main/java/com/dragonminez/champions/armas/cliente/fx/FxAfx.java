/*
 * Static wrappers forward spark, flash, ring, ground-ring, cut-mark and wave effects to the
 * ArmasFaiscas of the current ArmasCtx. They do nothing when there is no context or no spark
 * manager. salto composes four of these calls into a single effect at a start point and an end
 * point.
 */
package com.dragonminez.champions.armas.cliente.fx;

import com.dragonminez.champions.armas.cliente.ArmasCtx;
import com.dragonminez.champions.armas.cliente.ArmasFaiscas;

/**
 * Helper para bibliotecas de arma: delega ao gestor de faíscas do contexto ativo (ArmasCtx.get).
 * No-op se não houver contexto.
 */
public final class FxAfx {

    private FxAfx() {
    }

    /**
     * Looked up on every call rather than cached, so each effect goes to whichever context is
     * current at that moment; a null here makes the calling wrapper return silently.
     */
    private static ArmasFaiscas f() {
        ArmasCtx c = ArmasCtx.get();
        return c == null ? null : c.faiscas();
    }

    public static void faiscas(double x, double y, double z, int n, double vel,
                               double dx, double dy, double dz, double abertura, int tipo) {
        ArmasFaiscas f = f();
        if (f != null) f.faiscas(x, y, z, n, vel, dx, dy, dz, abertura, tipo);
    }

    public static void clarao(double x, double y, double z, double vidaMs,
                              double e0, double e1, int cor, double op) {
        ArmasFaiscas f = f();
        if (f != null) f.clarao(x, y, z, vidaMs, e0, e1, cor, op);
    }

    public static void anel(double x, double y, double z, int cor, double vidaMs, double raio) {
        ArmasFaiscas f = f();
        if (f != null) f.anel(x, y, z, cor, vidaMs, raio);
    }

    /** Anel de energia deitado no chão. */
    public static void anelChao(double x, double y, double z, int cor, double vidaMs, double raio) {
        ArmasFaiscas f = f();
        if (f != null) f.anelChao(x, y, z, cor, vidaMs, raio);
    }

    /** Marca de corte no ponto. */
    public static void marcaCorte(double x, double y, double z, double dx, double dy, double dz,
                                  double escala, int cor) {
        ArmasFaiscas f = f();
        if (f != null) f.marcaCorte(x, y, z, dx, dy, dz, escala, cor);
    }

    public static void onda(double x, double y, double z, double raio, boolean forte) {
        ArmasFaiscas f = f();
        if (f != null) f.onda(x, y, z, raio, forte);
    }

    /** Salto: clarão e faíscas na origem, clarão e anel no destino. */
    public static void salto(double x0, double y0, double z0, double x1, double y1, double z1) {
        // At the start point: a 320 ms flash with e0 1.2, e1 2.4, colour 0xD8ECFF and opacity
        // 0.85, plus 18 sparks at speed 4 along (0,1,0). At the end point: a 200 ms flash at
        // opacity 1.0 and a 260 ms ring of radius 2.
        clarao(x0, y0, z0, 320, 1.2, 2.4, 0xD8ECFF, 0.85);
        faiscas(x0, y0, z0, 18, 4.0, 0, 1, 0, 1.0, 1);
        clarao(x1, y1, z1, 200, 0.4, 1.6, 0xFFFFFF, 1.0);
        anel(x1, y1, z1, 0xD8F2FF, 260, 2.0);
    }
}

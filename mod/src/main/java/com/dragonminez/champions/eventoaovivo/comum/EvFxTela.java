package com.dragonminez.champions.eventoaovivo.comum;

import java.util.ArrayList;
import java.util.List;

/**
 * Efeitos de tela do evento em 2D (unidades da GUI, altura 360): os efeitos do HUD do roteiro
 * (clarão, vinheta, ruído, cacos) viram primitivos que o cliente desenha por cima do quadro.
 */
public final class EvFxTela {

    private EvFxTela() {}

    /** Altura da tela em unidades da GUI. */
    public static final double GH = 360;

    /** Primitivo de tela; soma diz se a cor se soma (aditiva) em vez de cobrir. */
    public sealed interface P2 permits Ret, Poli, Linha, Grad, Img, Ruido, Caco {}

    public record Ret(double x, double y, double w, double h, double[] cor, double alfa, boolean soma) implements P2 {}

    public record Poli(double[][] pts, double[] cor, double alfa, boolean soma) implements P2 {}

    public record Linha(double[][] pts, double larg, double[] cor, double alfa, boolean fechada, boolean soma) implements P2 {}

    /** Gradiente radial: paradas {posição 0..1, r, g, b, alfa}, em ordem crescente. */
    public record Grad(double x, double y, double r, double[][] paradas, boolean soma) implements P2 {}

    /** Imagem tex ("alma", "morcego", "lanterna", "bolha", "ruido") no quadro dado, centrada em (x, y). */
    public record Img(String tex, int quadro, double x, double y, double w, double h, double rot, double alfa) implements P2 {}

    public record Ruido(int sem, double alfa, boolean linhas) implements P2 {}

    /** Caco da foto do quadro: polígono pts, girado rot e escalado esc em volta de (cx, cy), movido (dx, dy). */
    public record Caco(double[][] pts, double cx, double cy, double dx, double dy, double rot, double esc, double alfa) implements P2 {}

    /** Os primitivos de tela dos efeitos do HUD que estão no ar em S.t. */
    public static List<P2> tela(EvRoteiro R, EvMotor.Amostra S, EvFxBase.Ctx ctx) {
        List<P2> l = new ArrayList<>();
        if (R == null || S == null || R.hud == null || R.hud.efeitos == null) return l;
        double GW = ctx != null && ctx.GW > 0 ? ctx.GW : 640;
        boolean semClarao = ctx != null && ctx.ocultarClaroes;
        double inten = ctx != null && !Double.isNaN(ctx.intensidade) ? ctx.intensidade : 1.0;
        for (EvRoteiro.Efeito e : R.hud.efeitos) {
            double dur = Math.max(1e-3, e.dur()), x = (S.t - e.t()) / dur;
            if (x < 0 || x >= 1 || e.tipo() == null) continue;
            double f = (e.forca() > 0 ? e.forca() : 1.0) * inten, a = f * (1 - x);
            switch (e.tipo()) {
                case "clarao" -> { if (!semClarao) l.add(new Ret(0, 0, GW, GH, new double[]{1, 1, 1}, a, true)); }
                case "escuro" -> l.add(new Ret(0, 0, GW, GH, new double[]{0, 0, 0}, a, false));
                case "vinheta" -> l.add(new Grad(GW / 2, GH / 2, Math.hypot(GW, GH) / 2,
                        new double[][]{{0.5, 0, 0, 0, 0}, {1.0, 0, 0, 0, 0.8 * a}}, false));
                case "ruido" -> l.add(new Ruido((int) (S.t * 24), 0.5 * a, true));
                case "cacos" -> cacos(l, GW, x, f);
                default -> { }
            }
        }
        return l;
    }

    /** A tela partida numa grade de 4x3 cacos que giram e caem a partir do meio. */
    static void cacos(List<P2> l, double GW, double x, double f) {
        int nx = 4, ny = 3;
        double w = GW / nx, h = GH / ny;
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++) {
                double x0 = i * w, y0 = j * h, cx = x0 + w / 2, cy = y0 + h / 2;
                double[][] pts = {{x0, y0}, {x0 + w, y0}, {x0 + w, y0 + h}, {x0, y0 + h}};
                double s = EvFxBase.hs(7177, i + j * nx, 1);
                double dx = (cx - GW / 2) * 0.6 * x * f, dy = (cy - GH / 2) * 0.6 * x * f + 200 * x * x;
                l.add(new Caco(pts, cx, cy, dx, dy, s * 0.8 * x, 1 + 0.15 * x, 1 - x));
            }
    }
}

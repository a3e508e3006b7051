package com.dragonminez.champions.planetabills.viagem.cliente;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.MundoFxRender;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * O palco da corrente da viagem: enquanto a cena está na corrente ({@code cena.palco()}), os
 * riscos de estrela correm em volta da câmera no mundo, desenhados como extra de
 * {@link MundoFxRender}. Sem o extra registrado o HUD desenha o palco simples na tela.
 */
final class ViagemPalco implements MundoFxRender.Extra {

    private static final ViagemPalco I = new ViagemPalco();
    /** O palco só na tela: desligado, o palco vai no mundo. */
    private static final boolean SO_TELA = false;
    private static boolean registrado;

    /** Riscos desenhados em volta da câmera. */
    static final int RISCOS = 96;

    private ViagemPalco() {}

    /** Registra o palco como extra do render de mundo (uma vez). */
    static void registrar() {
        if (registrado || SO_TELA) return;
        MundoFxRender.extra(I);
        registrado = true;
    }

    /** O palco vai na tela (HUD) em vez do mundo. */
    static boolean naTela(ViagemCliente.Sessao s) {
        return s != null && (!registrado || SO_TELA);
    }

    /** O Whis da sessão não tem corpo (o tipo não pôde ser criado). */
    static boolean whisFalhou(ViagemCliente.Sessao s) {
        return s != null && s.whis != null && s.whis.corpo == null;
    }

    @Override
    public boolean ativo(String dim) {
        ViagemCliente.Sessao s = ViagemCliente.ativa;
        return s != null && !s.fim && s.cena.palco() && !naTela(s);
    }

    @Override
    public void desenhar(PincelFx p, String dim, long agoraMs, float parcial) {
        ViagemCliente.Sessao s = ViagemCliente.ativa;
        if (s == null || s.cena == null) return;
        double[] olho = p.olho();
        double dist = s.cena.dist(parcial);
        double brilho = entrada(s, parcial);
        double[] cor = FxMat.hexL(s.volta || !s.destinoBills ? ViagemHud.COR_CASA : ViagemHud.COR_BILLS);
        double[] branco = {1.0, 1.0, 1.0};
        double[][] pon = new double[2][3];
        for (int i = 0; i < RISCOS; i += p.passo()) {
            // Golden-ratio multiples spread the directions on a sphere without clustering.
            double u = frac(i * 0.61803398875), v = frac(i * 0.7548776662);
            double ang = u * Math.PI * 2, cz = v * 2 - 1, r = Math.sqrt(1 - cz * cz);
            double dx = Math.cos(ang) * r, dy = cz, dz = Math.sin(ang) * r;
            // Each streak runs outward from 2 to 26 blocks at its own pace, then wraps.
            double d = frac(i * 0.37 + dist * 0.004 * (0.6 + frac(i * 0.173)));
            double r0 = 2 + 24 * d, len = 0.6 + 3.0 * d;
            for (int k = 0; k < 2; k++) {
                double rr = r0 + len * k;
                pon[k][0] = olho[0] + dx * rr;
                pon[k][1] = olho[1] + dy * rr;
                pon[k][2] = olho[2] + dz * rr;
            }
            double[] c = i % 5 == 0 ? cor : branco;
            double a = 0.55 * brilho * Math.sin(Math.PI * d);
            p.glow(pon, 2, j -> 0.05 + 0.08 * d, j -> a * j, c[0], c[1], c[2], false);
        }
    }

    private static double entrada(ViagemCliente.Sessao s, float parcial) {
        // Streaks fade in with the first fifth of the current.
        return Math.max(0.0, Math.min(1.0, s.cena.s(parcial) * 5.0));
    }

    private static double frac(double x) {
        return x - Math.floor(x);
    }
}

/*
 * Draws the effects of "salva", "racha" and "engole" events and of the king's form. desenhar
 * collects the active events with their age in show time, lets AmFx3Calc.quadro fill the shared
 * output S, and then drains S in turn: ground quads into layer L_CHAO, additive sprites and
 * streaks under one particle budget, and solid boxes through AmMundoOpaco. surto and ossoPorNome
 * are small lookups; the second caches bone indices per bone array.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.bernie.geckolib.cache.object.GeoBone;

final class AmMundoFx3 {

    static AmMundoLote.Camada L_CHAO;

    private AmMundoFx3() {}
    /**
     * Output reused every frame and cleared before each quadro call.
     */
    private static final AmFx3Calc.Saida S = new AmFx3Calc.Saida();

    static final double[] EMISSIVO = {0.05, 0.02, 0.08};

    static final String[] TIPOS = {"salva", "racha", "engole"};

    /**
     * Each margin belongs to the event type at the same index in TIPOS.
     */
    static final double[] FOLGA = {1.9, 0, 1.0};

    static void desenhar(double tau) {
        AmMotor.Estado est = AmMundo.est;
        if (est == null) return;
        List<AmFx3Calc.Ev> evs = new ArrayList<>();
        try {
            for (int t = 0; t < TIPOS.length; t++)
                for (AmCliente.EvAtivo a : AmCliente.eventos(TIPOS[t], FOLGA[t])) {
                    AmShow.Bloco B = a.fonte().bloco();
                    evs.add(new AmFx3Calc.Ev(a.e(),
                            AmMotor.tau(B, a.fonte().t()) - AmMotor.tau(B, a.e().t)));
                }
        } catch (RuntimeException ignorado) {

        }
        double fo = AmMundo.cv("rei.forma");
        // With no events, the frame is drawn only when the king is visible and his form is above
        // 0.02.
        if (evs.isEmpty() && !(fo > 0.02 && AmMundoRei.visivel)) return;
        double[] c = AmCliente.vetor("multidao.centro");
        // The third coordinate of the crowd centre is negated before quadro.
        double[] centro3 = c == null ? null : new double[]{c[0], c[1], -c[2]};
        AmMotor.AtorS rei = est.atores.get("rei");
        S.limpar();
        AmFx3Calc.quadro(evs, centro3, AmMundoCorrentes.PONTOS, AmMundoCorrentes.OSSOS,
                AmMundoRei.visivel, rei == null ? 0.0 : rei.esc, fo,
                AmPalco.atual() != null, tau, S);
        if (S.nq > 0) {
            // The layer is created once, on the first frame that has ground quads.
            if (L_CHAO == null) L_CHAO = AmMundoLote.camada("fx3.chao",
                    AmPalcoLote.BRILHO().rl(), true, 50);
            float[] p0 = new float[3], p1 = new float[3], p2 = new float[3], p3 = new float[3], tela = new float[3];
            for (int q = 0; q < S.nq; q++) {
                // Each quad holds 12 values: a shared height at 0, four x/z corner pairs at 1 to 8
                // and a color at 9 to 11. Quads whose color sum is under 0.003 are skipped.
                int i = q * 12;
                double[] Q = S.chao;
                double r = Math.max(0, Q[i + 9]), g = Math.max(0, Q[i + 10]), b = Math.max(0, Q[i + 11]);
                if (r + g + b < 0.003) continue;
                AmMundoFx2.rel(Q[i + 1], Q[i], Q[i + 2], p0);
                AmMundoFx2.rel(Q[i + 3], Q[i], Q[i + 4], p1);
                AmMundoFx2.rel(Q[i + 5], Q[i], Q[i + 6], p2);
                AmMundoFx2.rel(Q[i + 7], Q[i], Q[i + 8], p3);
                AmPalcoRuido.tela(r, g, b, 1.45, tela);
                L_CHAO.livre(
                        p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2],
                        0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F, 0.5F,
                        tela[0], tela[1], tela[2], 1.0F);
            }
        }
        // Sprites and streaks share one budget, with sprites first: with 30 sprites, 20 streaks
        // and 40 granted, all sprites and 10 streaks are drawn.
        int pode = AmMundo.pedir(S.na + S.nr);
        int feitos = 0;
        for (int j = 0; j < S.na && feitos < pode; j++, feitos++) {
            int i = j * 8;
            AmMundoFx2.add(AmMundoFx2.L_ADD, S.add[i], S.add[i + 1], S.add[i + 2], S.add[i + 3],
                    S.add[i + 4], S.add[i + 5], S.add[i + 6], S.add[i + 7]);
        }
        for (int j = 0; j < S.nr && feitos < pode; j++, feitos++) {
            int i = j * 12;
            AmMundoFx2.alongado(AmMundoFx2.L_RISCO, S.risco[i], S.risco[i + 1], S.risco[i + 2],
                    S.risco[i + 3], S.risco[i + 4], S.risco[i + 5], S.risco[i + 6], S.risco[i + 7],
                    S.risco[i + 8], S.risco[i + 9], S.risco[i + 10], S.risco[i + 11]);
        }
        if (S.np > 0) {
            AmMundoOpaco.comecar();
            double[] W = new double[3], RW = new double[9];
            double fx = AmMundoFx2.fx(), fz = AmMundoFx2.fz();
            for (int j = 0; j < S.np; j++) {
                AmMundoFx2.mundo3(S.ped[j * 3], S.ped[j * 3 + 1], S.ped[j * 3 + 2], W);
                // Boxes that AmMundoOpaco.atras reports at margin 6.0 are skipped.
                if (AmMundoOpaco.atras(W[0], W[1], W[2], 6.0)) continue;
                // Rows x and z of each box rotation are turned into the world frame by fx and fz;
                // row y is kept.
                for (int col = 0; col < 3; col++) {
                    double a = S.pedRot[j * 9 + col], b = S.pedRot[j * 9 + 3 + col],
                            d = S.pedRot[j * 9 + 6 + col];
                    RW[col] = -fz * a - fx * d;
                    RW[3 + col] = b;
                    RW[6 + col] = fx * a - fz * d;
                }
                double e = S.pedEsc[j];
                AmMundoOpaco.malha(AmMundoOpaco.CAIXA, W[0], W[1], W[2], RW, 0, e, e, e, S.pedCor[j * 3],
                        S.pedCor[j * 3 + 1], S.pedCor[j * 3 + 2], EMISSIVO, false);
            }
            AmMundoOpaco.subir();
        }
    }

    /**
     * Returns the strongest recent "surto" as exp(-5 * age), so age 0.2 gives about 0.37. With no
     * events, or if reading them throws, the result is 0.
     */
    static double surto() {
        double s = 0;
        try {
            for (AmCliente.EvAtivo a : AmCliente.eventos("surto", 0.6))
                s = Math.max(s, Math.exp(-a.idade() * 5.0));
        } catch (RuntimeException ignorado) {

        }
        return s;
    }

    private static final Map<String, Integer> POR_NOME = new HashMap<>();

    private static GeoBone[] ossosDe;

    /**
     * Returns the index of the named bone in AmMundoRei.ossos, or -1. The name map is rebuilt only
     * when that array is replaced, and with duplicate names the first index is kept. An index is
     * rejected when its three pivot values would run past the end of AmMundoRei.pivo.
     */
    static int ossoPorNome(String nome) {
        GeoBone[] ossos = AmMundoRei.ossos;
        if (ossos == null || nome == null) return -1;
        if (ossos != ossosDe) {
            POR_NOME.clear();
            for (int i = 0; i < ossos.length; i++) if (ossos[i] != null) POR_NOME.putIfAbsent(ossos[i].getName(), i);
            ossosDe = ossos;
        }
        Integer i = POR_NOME.get(nome);
        return i == null || i * 3 + 2 >= AmMundoRei.pivo.length ? -1 : i;
    }
}

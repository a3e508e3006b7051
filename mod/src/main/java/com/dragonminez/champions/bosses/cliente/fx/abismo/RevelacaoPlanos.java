package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.fenda.RevelacaoDados;

import java.util.ArrayList;
import java.util.List;

/**
 * Traduz os {@link RevelacaoDados.PlanoDecl} do tablado em {@link Plano}s concretos no espaço,
 * ancorados em {@link Palco#vaga} e nas medidas do revelado. Sem planos declarados, usa o
 * roteiro padrão de {@link #generica}.
 */
public final class RevelacaoPlanos {

    private RevelacaoPlanos() {}

    /**
     * Medidas do revelado: o que os dados trazem; na falta, o que o executor mediu
     * (cabeça e largura acima de 0,5); na falta disso, valores padrão.
     */
    public record Medidas(double rosto, double topo, double largura) {
        /**
         * Each value falls back in turn: the data, then the executor's measurement, then a
         * default. With no finite data and the executor at 0, topo is 14, rosto is 14 × 0.82 =
         * 11.48, and largura is max(4, 8.4) = 8.4.
         */
        public static Medidas de(RevelacaoDados dados, double cabecaDoExecutor, double largoDoExecutor) {
            // A head of 0.5 or less counts as unmeasured, so planos(pa, dados, pausa, margem)
            // passing 0, 0 always gets the defaults.
            boolean soube = cabecaDoExecutor > 0.5;
            // With only rosto known, topo is derived from it: rosto 10 gives topo 10 × 1.25 + 1 =
            // 13.5.
            double topo = Double.isFinite(dados.topo) ? dados.topo
                    : Double.isFinite(dados.rosto) ? dados.rosto * 1.25 + 1.0
                    : soube ? cabecaDoExecutor : 14.0;
            double rosto = Double.isFinite(dados.rosto) ? dados.rosto : topo * 0.82;
            double largura = Double.isFinite(dados.largura) ? dados.largura
                    : soube && largoDoExecutor > 0.5 ? Math.max(largoDoExecutor, topo * 0.5)
                    : Math.max(4.0, topo * 0.6);
            // Raising topo to at least rosto keeps topo - rosto non-negative, which generica uses
            // as an upward offset.
            return new Medidas(rosto, Math.max(topo, rosto), largura);
        }
    }

    /** Distância de testemunha. */
    public static final double LONGE = 70.0;

    /** Um ponto do tablado no quadro que ele declara (herói, topo, palco, rosto, trilha, vaga). */
    public static double[] ponto(Palco pa, RevelacaoDados dados, Medidas m, RevelacaoDados.Ponto q) {
        // Unknown frame letters fall to the c frame with cima taken raw, not measured from rosto
        // or topo.
        return switch (q.quadro()) {
            case 'r' -> pa.c(q.frente(), m.rosto() + q.cima(), q.lado());
            // t: segue a TRILHA — a frente e o lado somam em cima do ponto real do cadáver
            case 't' -> {
                double[] em = dados.trilhaEm(q.t());
                // When the trail has no point at t, the point falls back to the r frame, anchored
                // on the measured face.
                yield em == null ? pa.c(q.frente(), m.rosto() + q.cima(), q.lado())
                        : pa.c(em[0] + q.frente(), em[1] + q.cima(), em[2] + q.lado());
            }
            case 'o' -> pa.c(q.frente(), m.topo() + q.cima(), q.lado());
            // The h frame is the v frame raised 1.5.
            case 'h' -> pa.v(q.frente(), 1.5 + q.cima(), q.lado());
            case 'v' -> pa.v(q.frente(), q.cima(), q.lado());
            case 'p' -> pa.p(q.frente(), q.cima(), q.lado());
            default -> pa.c(q.frente(), q.cima(), q.lado());
        };
    }

    /** O rosto no tempo t, pela trilha; sem trilha, na altura medida do rosto. */
    public static double[] rostoEm(Palco pa, RevelacaoDados dados, Medidas m, double t) {
        double[] em = dados.trilhaEm(t);
        return em == null ? pa.c(0, m.rosto(), 0) : pa.c(em[0], em[1], em[2]);
    }

    // ================================================================ planos

    /** Sobe um ponto em dy. */
    private static double[] sobe(double[] v, double dy) {
        return new double[]{v[0], v[1] + dy, v[2]};
    }

    /** O plano FIXO do herói, olhando PARA O ESCURO. */
    static Plano heroi(int pri, double de, double ate, Palco pa) {
        double[] olho = pa.v(2.9, 1.55, 1.3);
        return Plano.de(pri, "o herói olha o escuro", de, ate,
                olho, pa.v(2.5, 1.55, 1.05),
                sobe(pa.vaga, 1.50), sobe(pa.vaga, 1.55),
                36, 34, 0, 2.0);
    }

    /**
     * O cartão: o herói de costas e o foco. Se o foco fica mais de 20° acima do olho,
     * a câmera recua, abre o fov e mira no ponto a 20° sobre o foco.
     */
    static Plano cartao(int pri, double de, double ate, Palco pa, double[] foco, double fov) {
        double[] olho = pa.v(-5.5, 1.5, 2.4);
        // This is the horizontal distance only. For a reach of 20, the 20° line sits 20 × tan 20°
        // ≈ 7.28 above the eye.
        double alcance = Math.hypot(foco[0] - olho[0], foco[2] - olho[2]);
        double acimaDe20 = alcance * Math.tan(Math.toRadians(20.0));
        // The 1e-6 floor keeps the angle defined when the focus is directly above the eye.
        if (Math.toDegrees(Math.atan2(foco[1] - olho[1], Math.max(1e-6, alcance))) > 20.0) {
            double[] asaParaASala = new double[]{foco[0], olho[1] + acimaDe20, foco[2]};
            return Plano.de(pri, "o cartão: o herói embaixo, o boss em cima", de, ate,
                    pa.v(-9.5, 1.5, 3.2), pa.v(-9.0, 1.5, 2.9),
                    asaParaASala, asaParaASala, Math.max(fov, 74), Math.max(fov, 74) - 2, 0,
                    Math.min(70, alcance * 0.6));
        }
        return Plano.de(pri, "o cartão: o herói em silhueta e o boss", de, ate,
                olho, pa.v(-5.0, 1.5, 2.1),
                foco, foco, fov, fov - 2, 0,
                Math.min(70, CameraSegura.distancia(pa.vaga, foco) * 0.6));
    }

    /**
     * Os planos cortados no fim: a duração dada (ou a dos dados, se não positiva) menos
     * a margem. O último plano é esticado até esse fim.
     */
    public static Plano[] planos(Palco pa, RevelacaoDados dados, double pausa, double margem) {
        return planos(pa, dados, Medidas.de(dados, 0, 0), pausa, margem);
    }

    public static Plano[] planos(Palco pa, RevelacaoDados dados, Medidas m,
                                 double pausa, double margem) {
        // With pausa 0, dur 12 and margem 0.5, the cut is at 11.5.
        double fim = (pausa > 0 ? pausa : dados.dur) - margem;
        List<Plano> out = dados.planos.isEmpty()
                ? generica(pa, dados, m) : declarados(pa, dados, m);
        if (out.isEmpty()) out = generica(pa, dados, m);
        List<Plano> cortados = new ArrayList<>();
        for (Plano pl : out) {
            // Starts are increasing, so the first plan starting at or after the end stops the
            // loop. A plan crossing the end is shortened.
            if (pl.de >= fim) break;
            cortados.add(pl.ate <= fim ? pl : pl.ate(fim));
        }
        // If even the first plan starts at or after the end, the result is an empty array.
        if (!cortados.isEmpty() && cortados.get(cortados.size() - 1).ate < fim) {
            cortados.add(cortados.remove(cortados.size() - 1).ate(fim));
        }
        return cortados.toArray(new Plano[0]);
    }

    /** O tablado declarado; cada plano termina onde o seguinte começa. */
    private static List<Plano> declarados(Palco pa, RevelacaoDados dados, Medidas m) {
        List<Plano> out = new ArrayList<>();
        // Declared plans get priorities 1000 and up, above the 901–906 of the default script.
        int pri = 1000;
        for (RevelacaoDados.PlanoDecl d : dados.planos) {
            if (out.isEmpty()) {
                // começo do mundo: a casa guarda o herói até o sinal entrar
                if (d.de() > 0.05) out.add(heroi(pri++, 0, d.de(), pa));
            } else {
                Plano last = out.get(out.size() - 1);
                // Skipping these keeps starts strictly increasing, which the cut in planos relies
                // on.
                if (d.de() <= last.de + 1e-6) continue;           // começo repetido ou anterior: fica o que já entrou
                // The previous plan is both shortened and stretched to meet this start, so no gap
                // or overlap remains.
                if (Math.abs(last.ate - d.de()) > 1e-6) out.set(out.size() - 1, last.ate(d.de()));
            }
            Plano pl;
            if (d.tipo().equals("heroi")) {
                pl = heroi(pri++, d.de(), d.ate(), pa);
            } else if (d.tipo().equals("cartao")) {
                pl = cartao(pri++, d.de(), d.ate(), pa, ponto(pa, dados, m, d.focoA()), d.fovA());
            } else {
                pl = new Plano(pri++, d.nome(), d.de(), d.ate(),
                        ponto(pa, dados, m, d.olhoA()), ponto(pa, dados, m, d.olhoB()),
                        ponto(pa, dados, m, d.focoA()), ponto(pa, dados, m, d.focoB()),
                        d.fovA(), d.fovB(), d.roloA(), d.roloB(),
                        d.tremor(), d.curva(), d.livre(), false);
            }
            // The follow offset applies to every plan type, including hero and card.
            if (d.segue() != null) pl = pl.seguindo(d.segue()[0], d.segue()[1], d.segue()[2]);
            out.add(pl);
        }
        return out;
    }

    /**
     * O roteiro padrão, quando o tablado não declara planos: herói, sinal, forma, rosto
     * (se sobra tempo), pico (se sobra tempo) e cartão, nos tempos dos dados.
     */
    static List<Plano> generica(Palco pa, RevelacaoDados dados, Medidas m) {
        List<Plano> o = new ArrayList<>();
        double rosto = m.rosto(), topo = m.topo();
        // Clamped to 14..60. With topo 14 and largura 8.4 it gives max(14, 6.3) × 1.1 = 15.4.
        double largo = Math.max(14, Math.min(60, Math.max(topo, m.largura() * 0.75) * 1.1));
        double t0 = dados.sinalEm, t1 = dados.formaEm, t2 = dados.picoEm, t3 = dados.cartaoEm;
        // The card's target is sampled 0.6 s after cartaoEm.
        double[] pFigura = rostoEm(pa, dados, m, t1),
                 pRevel = rostoEm(pa, dados, m, t2),
                 pCartao = rostoEm(pa, dados, m, t3 + 0.6);

        o.add(heroi(901, 0, t0, pa));

        o.add(Plano.de(902, "o escuro, por cima do ombro: o sinal", t0, t1,
                pa.v(-7.5, 2.6, 2.4), pa.v(-6.2, 2.4, 2.1),
                sobe(pFigura, -rosto * 0.30), sobe(pFigura, -rosto * 0.30),
                60, 54, 0, Math.min(70, Math.max(6.0, pa.dist * 0.5))));

        // The close-up exists only if forma to pico lasts at least 1.6 s; the form shot then takes
        // the first half. With t1 = 2 and t2 = 4, frente is 3.
        double frente = t2 - t1 >= 1.6 ? t1 + (t2 - t1) * 0.5 : t2;
        o.add(Plano.de(903, "a forma, de baixo para cima", t1, frente,
                pa.c(largo * 0.75, Math.max(1.8, rosto * 0.10), largo * 0.30),
                pa.c(largo * 0.70, Math.max(2.2, rosto * 0.18), largo * 0.26),
                pa.c(0, topo * 0.12, 0), rostoEm(pa, dados, m, frente),
                50, 46, 1, Math.min(8, largo * 0.4)).comTremor(0.15));
        if (frente < t2) {
            o.add(Plano.de(904, "o rosto, de perto", frente, t2,
                    pa.c(largo * 1.2, rosto * 0.55 + 2.0, -largo * 0.4),
                    pa.c(largo * 1.12, rosto * 0.60 + 2.0, -largo * 0.36),
                    rostoEm(pa, dados, m, frente), sobe(pRevel, (topo - rosto) * 0.4),
                    30, 26, 0, Math.min(12, largo * 0.5)).seguindo(0, rosto, 0));
        }
        // The peak shot needs at least 0.5 s. Without it, the card starts at t2.
        if (t3 - t2 >= 0.5) {
            o.add(Plano.de(905, "o pico: de frente, a câmera recua", t2, t3,
                    pa.c(largo * 0.55, Math.max(2.0, rosto * 0.30), largo * 0.08),
                    pa.c(largo * 1.00, Math.max(2.0, rosto * 0.22), largo * 0.08),
                    pRevel, rostoEm(pa, dados, m, t3),
                    62, 70, 2, Math.min(10, largo * 0.4)).comTremor(0.45).seguindo(0, rosto, 0));
        }
        // The card runs to dados.dur; planos later cuts it at the end.
        o.add(cartao(906, t3 - t2 >= 0.5 ? t3 : t2, dados.dur, pa,
                sobe(pCartao, -rosto * 0.20), 66).seguindo(0, rosto * 0.8, 0));
        return o;
    }
}

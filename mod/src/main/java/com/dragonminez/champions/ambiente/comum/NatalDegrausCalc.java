package com.dragonminez.champions.ambiente.comum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Degraus do arco de Natal e as curvas {@code k(x)} de cada fator visual em função do
 * nível global {@code x}, interpoladas linearmente entre os pontos.
 */
public final class NatalDegrausCalc {

    private NatalDegrausCalc() {}

    public static final double HORA_MS = 3_600_000.0;
    public static final double RAMPA_MIN = 40.0;
    public static final double ONDA_S = 6.0;

    /** Degrau: a partir de quantas horas antes do evento vale, seu nível e os grupos que acende. */
    public record Degrau(int id, String nome, double antesH, double nivel,
                         List<String> grupos, boolean climax) {
        /**
         * grupos becomes an immutable copy; null becomes an empty list.
         */
        public Degrau { grupos = grupos == null ? List.of() : List.copyOf(grupos);
            // A NaN antesH becomes infinity, so that degree covers any remaining time.
            if (Double.isNaN(antesH)) antesH = Double.POSITIVE_INFINITY; }
    }

    /**
     * Entries are ordered by decreasing antesH; degrauDe and nivel keep the last match, so the
     * order matters.
     */
    public static final List<Degrau> PADRAO = List.of(
            new Degrau(1, "O primeiro frio", Double.POSITIVE_INFINITY, 0.20,
                    List.of("casas", "tablado", "dossel_estrela", "lampioes_existentes"), false),
            new Degrau(2, "A neve fica", 144, 0.36,
                    List.of("cafe", "pontes", "lago", "chafariz"), false),
            new Degrau(3, "O inverno fecha", 96, 0.52,
                    List.of("mercado", "muros", "octogono"), false),
            new Degrau(4, "As luzes da cidade", 48, 0.70,
                    List.of("arcos", "arvores_gigantes", "pinheiros"), false),
            new Degrau(5, "A v\u00e9spera", 24, 0.86,
                    List.of("ilha*", "shenlong"), false),
            new Degrau(6, "A \u00faltima hora", 1, 1.0, List.of(), true));

    /** Curvas padrão: pontos {nível global, valor}. */
    public static final Map<String, double[][]> CURVAS = curvasPadrao();

    static Map<String, double[][]> curvasPadrao() {
        Map<String, double[][]> m = new LinkedHashMap<>();
        // Each curve must be non-empty with x ascending, because k scans left to right.
        m.put("neve", new double[][]{{0.20, 0.42}, {0.36, 0.62}, {0.52, 0.80}, {0.70, 0.93}, {0.86, 1.00}, {1.00, 1.00}});
        m.put("altura", new double[][]{{0.20, 0.55}, {0.36, 1.00}, {0.52, 1.50}, {0.70, 2.00}, {0.86, 2.40}, {1.00, 2.40}});
        m.put("labio", new double[][]{{0.20, 0.15}, {0.36, 0.45}, {0.52, 0.75}, {0.70, 1.00}, {1.00, 1.00}});
        m.put("pingente", new double[][]{{0.20, 0.00}, {0.36, 0.22}, {0.52, 0.52}, {0.70, 0.80}, {0.86, 1.00}, {1.00, 1.00}});
        m.put("lago", new double[][]{{0.20, 0.30}, {0.36, 0.62}, {0.52, 0.90}, {0.70, 1.00}, {1.00, 1.00}});
        m.put("flocos", new double[][]{{0.20, 0.30}, {0.36, 0.36}, {0.52, 0.44}, {0.70, 0.52}, {0.86, 0.62}, {1.00, 0.95}});
        m.put("nuvens", new double[][]{{0.20, 0.40}, {0.52, 0.46}, {0.86, 0.50}, {1.00, 0.64}});
        m.put("aurora", new double[][]{{0.20, 0.30}, {0.36, 0.45}, {0.52, 0.60}, {0.70, 0.78}, {0.86, 0.92}, {1.00, 1.00}});
        m.put("frio", new double[][]{{0.20, 0.20}, {0.36, 0.22}, {0.52, 0.24}, {0.70, 0.27}, {0.86, 0.30}, {1.00, 0.34}});
        m.put("veiosForca", new double[][]{{0.20, 0.0}, {0.45, 0.0}, {0.52, 0.50}, {0.70, 0.70}, {0.86, 0.85}, {1.00, 1.00}});
        m.put("veiosAlcance", new double[][]{{0.20, -400}, {0.45, -400}, {0.52, -230}, {0.70, -170}, {0.86, -100}, {1.00, -14}});
        m.put("auroraGelo", new double[][]{{0.20, 0.0}, {0.45, 0.0}, {0.52, 0.15}, {0.70, 0.30}, {0.86, 0.50}, {1.00, 0.85}});
        m.put("longe", new double[][]{{0.20, 320}, {0.86, 300}, {1.00, 175}});
        return Collections.unmodifiableMap(m);
    }

    /**
     * Smoothstep from a to b. If a is greater than b, it rises as x falls. At the midpoint it
     * gives 0.5.
     */
    static double ss(double a, double b, double x) {
        double t = NatalCalc.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Outside the range the end values hold. For example, neve at 0.28 gives 0.42 + 0.20 × 0.5 =
     * 0.52.
     */
    public static double k(double[][] nodes, double x) {
        if (x <= nodes[0][0]) return nodes[0][1];
        for (int i = 1; i < nodes.length; i++) if (x <= nodes[i][0]) {
            double[] p = nodes[i - 1], q = nodes[i];
            return p[1] + (q[1] - p[1]) * (x - p[0]) / (q[0] - p[0]);
        }
        return nodes[nodes.length - 1][1];
    }

    static double[][] curva(Map<String, double[][]> curvas, String chave) {
        double[][] n = curvas == null ? null : curvas.get(chave);
        // A missing or empty custom curve falls back to the default curve with the same key.
        return n != null && n.length > 0 ? n : CURVAS.get(chave);
    }

    /** Último degrau da tabela cujo antesH ainda cobre o tempo restante. */
    public static Degrau degrauDe(double restanteH, List<Degrau> tab) {
        // tab must be non-empty. If no antesH covers the remaining time, the first degree is
        // returned.
        Degrau d = tab.get(0);
        for (Degrau x : tab) if (restanteH <= x.antesH()) d = x;
        return d;
    }

    /**
     * Nível global: ao entrar num degrau sobe suavemente do nível anterior ao do degrau
     * ao longo de quedaMin minutos; nunca fica abaixo de escoraNivel.
     * Com forcado, devolve o nível do degrau com esse id (0 se não existir).
     */
    public static double nivel(long agoraMs, long evtMs, List<Degrau> tab,
                               double escoraNivel, double quedaMin, Integer forcado) {
        if (forcado != null) {
            for (Degrau d : tab) if (d.id() == forcado) return d.nivel();
            return 0;
        }
        // After the event restH is negative, which still matches every finite antesH and selects
        // the last degree.
        double restH = (evtMs - agoraMs) / HORA_MS;
        int i = 0;
        for (int k = 0; k < tab.size(); k++) if (restH <= tab.get(k).antesH()) i = k;
        Degrau d = tab.get(i);
        double bruto = d.nivel();
        // The first degree, or one with infinite antesH, takes its level directly with no ramp.
        if (i > 0 && Double.isFinite(d.antesH())) {
            // For example, degree 4 (antesH 48) at restH 47.5 gives 30 minutes; with quedaMin 60
            // that is 0.52 + 0.18 × 0.5 = 0.61.
            double dentroMin = (d.antesH() - restH) * 60.0;
            bruto = tab.get(i - 1).nivel()
                    + (d.nivel() - tab.get(i - 1).nivel()) * ss(0, quedaMin, dentroMin);
        }
        return Math.max(bruto, escoraNivel);
    }

    /** Fatores visuais de um nível. */
    public static final class Fatores {
        public double neve, altura, labio, pingente, lago, flocos, nuvens,
                aurora, frio, longe, auroraGelo;
        /** [0] força, [1] alcance, [2] 0.9 quando há vilão, [3] sempre 0. */
        public final double[] veios = {0, -10_000, 0, 0};
    }

    public static Fatores fatores(double nivel, boolean tema, Map<String, double[][]> curvas) {
        Fatores f = new Fatores();
        f.neve = k(curva(curvas, "neve"), nivel);
        f.altura = k(curva(curvas, "altura"), nivel);
        f.labio = k(curva(curvas, "labio"), nivel);
        f.pingente = k(curva(curvas, "pingente"), nivel);
        f.lago = k(curva(curvas, "lago"), nivel);
        f.flocos = k(curva(curvas, "flocos"), nivel);
        f.nuvens = k(curva(curvas, "nuvens"), nivel);
        f.aurora = k(curva(curvas, "aurora"), nivel);
        f.frio = k(curva(curvas, "frio"), nivel);
        f.longe = k(curva(curvas, "longe"), nivel);
        // Without tema, veios keeps {0, -10000, 0, 0} and auroraGelo stays 0.
        if (tema) {
            f.veios[0] = k(curva(curvas, "veiosForca"), nivel);
            f.veios[1] = k(curva(curvas, "veiosAlcance"), nivel);
            f.veios[2] = 0.9;
            f.auroraGelo = k(curva(curvas, "auroraGelo"), nivel);
        }
        return f;
    }

    /** Ordem fixa de uso: [0]neve [1]altura [2]labio [3]pingente [4]lago [5]aurora. */
    public static final String[] CAPADOS = {"neve", "altura", "labio", "pingente", "lago", "aurora"};

    /** Limita, no próprio array, os seis fatores ao valor de cada curva em tetoNc. */
    public static double[] comTeto(double[] neveAlturaLabioPingenteLagoAurora,
                                   double tetoNc, Map<String, double[][]> curvas) {
        // The caller's array is changed in place and returned; it needs at least six entries.
        double[] s = neveAlturaLabioPingenteLagoAurora;
        for (int i = 0; i < CAPADOS.length; i++)
            s[i] = Math.min(s[i], k(curva(curvas, CAPADOS[i]), tetoNc));
        return s;
    }

    /** Mantém degraus com nível em [0, 1], ordenados por antesH decrescente; vazia ou sem degrau válido = PADRAO. */
    public static List<Degrau> tabela(List<Degrau> bruto) {
        if (bruto == null || bruto.isEmpty()) return PADRAO;
        List<Degrau> ok = new ArrayList<>();
        // Null degrees and NaN or out-of-range levels are dropped; antesH is not filtered.
        for (Degrau d : bruto) if (d != null && Double.isFinite(d.nivel()) && d.nivel() >= 0 && d.nivel() <= 1) ok.add(d);
        if (ok.isEmpty()) return PADRAO;
        // The sort is stable, so degrees with equal antesH keep their input order.
        ok.sort((a, b) -> Double.compare(b.antesH(), a.antesH()));
        return List.copyOf(ok);
    }

    /** O grupo acende quando algum degrau com nível até o atual o lista (aceita prefixo terminado em '*'). */
    public static boolean grupoLigado(String grupo, double nivel, List<Degrau> tab, boolean global) {
        // This group follows only the global flag and ignores the levels.
        if ("arvore_tablado".equals(grupo)) return global;
        for (Degrau d : tab) {
            // The loop stops at the first degree above the level, so later degrees are not
            // checked. The 1e-6 tolerance absorbs rounding.
            if (d.nivel() > nivel + 1.0e-6) break;
            // "ilha*" matches any group starting with "ilha".
            for (String g : d.grupos()) if (g.equals(grupo)
                    || (g.endsWith("*") && grupo.startsWith(g.substring(0, g.length() - 1))))
                return true;
        }
        return false;
    }

    /** Primeiro degrau que lista o grupo (aceita prefixo terminado em '*'); null se nenhum. */
    public static Degrau degrauDoGrupo(String grupo, List<Degrau> tab) {
        for (Degrau d : tab) for (String g : d.grupos())
            if (g.equals(grupo) || (g.endsWith("*") && grupo.startsWith(g.substring(0, g.length() - 1))))
                return d;
        return null;
    }

    /** Pulso senoidal para u em (0, 1); com passou devolve a força plena de alcance total. */
    public static double[] onda(double u, double fort, boolean passou) {
        // When not passou, the force is 0 outside (0, 1) and peaks at u = 0.5. The second value
        // moves from -300 to 300 as u goes from 0 to 1.
        return passou ? new double[]{fort, 0, 100_000}
                : new double[]{fort * (u > 0 && u < 1 ? 1 : 0) * Math.sin(Math.PI * NatalCalc.clamp(u, 0, 1)),
                -300 + 600 * u, 70};
    }

    public static double[] ondaFria(long agoraMs, long evtMs, int degrau, double mfDo5, double mfDo6, boolean ironica) {
        double rest = evtMs - agoraMs;
        // At or after the event, the neutral result {0, 0, 1} is returned.
        if (rest <= 0) return new double[]{0, 0, 1};
        // No último minuto a onda cresce até 0.8 conforme o evento se aproxima.
        if (ironica && rest <= 60_000)
            return new double[]{0.8 * ss(60_000, 8_000, rest), 0, 100_000};
        // Degrees below 5 have no periodic wave.
        double mf = degrau >= 6 ? mfDo6 : (degrau == 5 ? mfDo5 : 0);
        // Written this way, a NaN period is also treated as off.
        if (!(mf > 0)) return new double[]{0, 0, 1};
        double pMs = mf * 60000.0;
        // The phase is the event time modulo the period, made non-negative, so pulses line up with
        // the event. With mf = 10 the period is 600,000 ms.
        double fase = ((evtMs % pMs) + pMs) % pMs;
        double dentro = ((agoraMs - fase) % pMs + pMs) % pMs;
        // Each pulse lasts the first 6,000 ms of its period, which maps to u from 0 to 1.
        return dentro < 6000 ? onda(dentro / 6000, 1, false) : new double[]{0, 0, 1};
    }
}

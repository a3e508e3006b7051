package com.dragonminez.champions.colheita.amanhecer;

import java.util.Locale;
import java.util.function.LongPredicate;

/**
 * Cálculos puros da corrida (o jogo de ritmo da Aurora e do Amanhecer): o laço das notas, o
 * julgamento de um aperto, a calibragem, a carga e o nível, o relatório que o cliente manda e a
 * conferência dele no servidor, a força da multidão e a curva fixa da Aurora.
 *
 * <p>Estático, sem Minecraft: o tempo chega de fora, em segundos de música.
 */
public final class AmCorridaCalc {

    private AmCorridaCalc() {
    }

    /** Um compasso a 140 bpm, em segundos. */
    public static final double COMPASSO = 1.7142857142857142;

    /** Núcleo do feixe por nível (0..4). */
    public static final double[] NIVEL_NUCLEO = {0.35, 0.5, 0.7, 0.9, 1.15};
    /** Hélices em volta do feixe por nível (0..4). */
    public static final int[] NIVEL_HELICE = {0, 0, 1, 2, 3};
    /** Onde cada nível começa, em carga. */
    static final double[] NIVEL_DE = {5, 14, 31, 56};

    // --- 1. O laço -------------------------------------------------------------

    /** A posição de t dentro do laço ({@code laco <= 0}: o próprio t). */
    public static double posicaoNoLaco(double t, double laco) {
        if (!(laco > 0)) return t;
        double p = t % laco;
        return p < 0 ? p + laco : p;
    }

    /** A próxima cabeça de compasso a partir de t (t já numa cabeça fica). */
    public static double proximaCabeca(double t) {
        double k = Math.ceil(t / COMPASSO - 1e-9);
        return Math.max(0.0, k * COMPASSO);
    }

    /** A chave de uma nota: o instante em milésimos. */
    public static long chave(double t) {
        return Math.round(t * 1000.0);
    }

    /** Quantas notas do gabarito caem em (de, ate]. */
    public static int contarNotas(double[] gabarito, double laco, double de, double ate) {
        if (gabarito == null || gabarito.length == 0 || !(ate > de)) return 0;
        if (!(laco > 0)) {
            int n = 0;
            for (double g : gabarito) if (g > de && g <= ate) n++;
            return n;
        }
        int n = 0;
        long k0 = (long) Math.floor(de / laco), k1 = (long) Math.floor(ate / laco);
        for (long k = k0; k <= k1; k++) {
            for (double g : gabarito) {
                double t = k * laco + g;
                if (t > de && t <= ate) n++;
            }
        }
        return n;
    }

    // --- 2. O julgamento ----------------------------------------------------------

    /** As janelas de acerto (s): perfeito, bom e o multiplicador. */
    public record Janela(double perfeito, double bom, double xq) {
        /** A janela ajustada à dificuldade: fácil alarga, difícil aperta. */
        public Janela comDificuldade(String dif) {
            double f = "facil".equals(dif) ? 1.4 : "dificil".equals(dif) ? 0.75 : 1.0;
            double m = xq > 0 ? xq : 1.0;
            return new Janela(perfeito * f * m, bom * f * m, xq);
        }
    }

    /** A parte "corre" só existe fora do fácil. */
    public static boolean correNaDificuldade(String dif) {
        return !"facil".equals(dif);
    }

    /** Um aperto julgado: a chave da nota, o desvio (s, + = atrasado) e se foi perfeito. */
    public record JulgamentoLaco(long chave, double delta, boolean perfeito) {
    }

    /**
     * Julga um aperto no instante {@code tm} (já com a deriva), descontando {@code offset}
     * (calibragem + latência): a nota livre mais perto dentro da janela boa, alargada por meio
     * quadro ({@code dq}). null se nenhuma cabe.
     */
    public static JulgamentoLaco julgarLaco(double[] gabarito, double laco, double tm, double offset, double dq,
                                            LongPredicate usada, Janela janela) {
        if (gabarito == null || gabarito.length == 0 || janela == null) return null;
        double t = tm - offset;
        double folga = janela.bom() + Math.max(0.0, dq) * 0.5;
        double melhorT = Double.NaN, melhorD = Double.MAX_VALUE;
        long k0 = laco > 0 ? (long) Math.floor((t - folga) / laco) : 0;
        long k1 = laco > 0 ? (long) Math.floor((t + folga) / laco) : 0;
        for (long k = k0; k <= k1; k++) {
            for (double g : gabarito) {
                double nota = (laco > 0 ? k * laco : 0) + g;
                double d = t - nota;
                if (Math.abs(d) > folga || Math.abs(d) >= Math.abs(melhorD)) continue;
                if (usada != null && usada.test(chave(nota))) continue;
                melhorD = d;
                melhorT = nota;
            }
        }
        if (Double.isNaN(melhorT)) return null;
        return new JulgamentoLaco(chave(melhorT), melhorD, Math.abs(melhorD) <= janela.perfeito());
    }

    /** A calibragem anda um passo na direção do desvio, sem passar do teto. */
    public static double calibrar(double cal, double delta, double passo, double teto) {
        double c = cal + passo * delta;
        double t = Math.abs(teto);
        return Math.max(-t, Math.min(t, c));
    }

    // --- 3. A carga -----------------------------------------------------------------

    /** O nível (0..4) da carga. */
    public static int nivelDe(double carga) {
        int n = 0;
        while (n < NIVEL_DE.length && carga >= NIVEL_DE[n]) n++;
        return n;
    }

    /** A largura do feixe pela carga. */
    public static double larguraDe(double carga) {
        double c = Math.max(0.0, Math.min(70.0, carga));
        return 0.06 + 0.28 * Math.sqrt(c / 70.0);
    }

    /** A carga do jogador: sobe com os acertos e relaxa sem eles. */
    public static final class Carga {
        public double carga;
        public int acertos;
        public int perfeitos;
        double ultimo = Double.NaN;

        public void zerar() {
            carga = 0;
            acertos = 0;
            perfeitos = 0;
            ultimo = Double.NaN;
        }

        /** Um acerto no instante t: perfeito vale o dobro. */
        public void aperto(double t, boolean perfeito) {
            relaxar(t);
            acertos++;
            if (perfeito) perfeitos++;
            carga = Math.min(99.0, carga + (perfeito ? 2.0 : 1.0));
            ultimo = t;
        }

        /** Depois de um compasso sem acerto, a carga cai 2 por segundo. */
        public void relaxar(double t) {
            if (Double.isNaN(ultimo)) return;
            double parado = t - ultimo - COMPASSO;
            if (parado <= 0) return;
            carga = Math.max(0.0, carga - 2.0 * parado);
            ultimo = t - COMPASSO;
        }

        public int nivel() {
            return nivelDe(carga);
        }
    }

    // --- 4. O relatório ---------------------------------------------------------------

    /** O relatório de uma corrida: o id, os acertos, os perfeitos, as notas passadas e a carga. */
    public record Relatorio(String id, int acertos, int perfeitos, int notas, int carga) {
    }

    /** O relatório em texto ("id|acertos|perfeitos|notas|carga"), cabendo nos 64 do pacote. */
    public static String relatorio(String id, Carga c, int notas) {
        String i = id == null ? "" : id.replace("|", "");
        if (i.length() > 16) i = i.substring(0, 16);
        return String.format(Locale.ROOT, "%s|%d|%d|%d|%d", i, c.acertos, c.perfeitos, Math.max(0, notas),
                (int) Math.round(c.carga));
    }

    /** Lê um relatório; null se malformado ou incoerente. */
    public static Relatorio lerRelatorio(String s) {
        if (s == null) return null;
        String[] p = s.split("\\|", -1);
        if (p.length != 5 || p[0].isEmpty()) return null;
        try {
            int ac = Integer.parseInt(p[1]), pf = Integer.parseInt(p[2]), no = Integer.parseInt(p[3]),
                    ca = Integer.parseInt(p[4]);
            if (ac < 0 || pf < 0 || no < 0 || ca < 0 || pf > ac) return null;
            return new Relatorio(p[0], ac, pf, no, ca);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** O que o servidor guardou do relatório aceito antes. */
    public record Anterior(String id, int acertos, int perfeitos, int notas, long carimbo, long aceitoMs) {
    }

    /** A decisão sobre um relatório. */
    public enum Veredito {
        /** Segue a corrida aceita. */
        ACEITO,
        /** Uma corrida nova (outro id ou contagem recomeçada). */
        RECOMECO,
        /** Carimbo repetido ou de antes do último. */
        VELHO,
        /** Mais cedo que o intervalo mínimo. */
        CEDO,
        /** Carimbo longe demais do relógio do servidor. */
        ATRASADO,
        /** Mais acertos do que notas, ou um salto impossível. */
        IMPOSSIVEL
    }

    /**
     * Confere um relatório contra o anterior: carimbo novo e perto do servidor (latMaxMs), não
     * antes de relatorioMinMs do último aceito, e contagens possíveis.
     */
    public static Veredito conferir(Anterior ant, Relatorio r, long carimbo, long servidorMs, long latMaxMs,
                                    long relatorioMinMs) {
        if (r == null) return Veredito.IMPOSSIVEL;
        if (Math.abs(servidorMs - carimbo) > latMaxMs) return Veredito.ATRASADO;
        // Cada nota aceita um aperto, com uma folga pequena para a nota que está chegando.
        if (r.acertos() > r.notas() + 2) return Veredito.IMPOSSIVEL;
        boolean temAnterior = ant != null && ant.aceitoMs() > 0;
        if (!temAnterior) return Veredito.ACEITO;
        if (carimbo <= ant.carimbo()) return Veredito.VELHO;
        if (servidorMs - ant.aceitoMs() < relatorioMinMs) return Veredito.CEDO;
        if (!r.id().equals(ant.id()) || r.acertos() < ant.acertos() || r.notas() < ant.notas()) {
            return Veredito.RECOMECO;
        }
        // Entre dois relatórios, não dá para acertar mais notas do que passaram.
        if (r.acertos() - ant.acertos() > (r.notas() - ant.notas()) + 2) return Veredito.IMPOSSIVEL;
        return Veredito.ACEITO;
    }

    // --- 5. A multidão e a curva -----------------------------------------------------------

    /**
     * A força da multidão (0..1): cada um vale a precisão recente (acertos / notas) se corre, ou
     * {@code pesoSegura} se só segura; a média é sobre o maior entre {@code n} e {@code total}.
     */
    public static double forcaMultidao(int[] acertos, int[] notas, boolean[] segura, int n, int total,
                                       double pesoSegura) {
        int m = Math.max(1, Math.max(n, total));
        double soma = 0;
        for (int i = 0; i < n && i < acertos.length; i++) {
            if (notas[i] > 0) soma += Math.min(1.0, acertos[i] / (double) notas[i]);
            else if (segura[i]) soma += Math.max(0.0, Math.min(1.0, pesoSegura));
        }
        return Math.max(0.0, Math.min(1.0, soma / m));
    }

    /**
     * A fração da curva fixa no instante t: pontos {t, valor} em ordem, interpolados em linha e
     * presos nas pontas. Uma curva com algum valor acima de 1 é em porcentagem.
     */
    public static double pctNaCurva(double[][] pontos, double t) {
        if (pontos == null || pontos.length == 0) return 0.0;
        boolean porcento = false;
        for (double[] p : pontos) if (p[1] > 1.0) porcento = true;
        double v;
        if (t <= pontos[0][0]) {
            v = pontos[0][1];
        } else if (t >= pontos[pontos.length - 1][0]) {
            v = pontos[pontos.length - 1][1];
        } else {
            v = pontos[0][1];
            for (int i = 1; i < pontos.length; i++) {
                double[] a = pontos[i - 1], b = pontos[i];
                if (t > b[0]) continue;
                double u = b[0] > a[0] ? (t - a[0]) / (b[0] - a[0]) : 1.0;
                v = a[1] + (b[1] - a[1]) * u;
                break;
            }
        }
        if (porcento) v /= 100.0;
        return Math.max(0.0, Math.min(1.0, v));
    }
}

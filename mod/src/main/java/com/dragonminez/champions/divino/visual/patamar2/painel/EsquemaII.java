package com.dragonminez.champions.divino.visual.patamar2.painel;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.PainelLeitura;

import java.util.Locale;

/**
 * O esquema dos canais do painel do patamar 2: o que cada canal da leitura quer dizer, por raça.
 *
 * <p>Os canais 0, 1 e 2 são comuns (recurso, máximo, degrau). Os demais seguem o {@code painel()}
 * de cada mecânica do servidor (BlueII, GoldenII, LaranjaII, ArteVivaII, ArsenalII,
 * PerfeicaoMaxima, MajinSupremo, SombraDestruidor, DeusDemonio, ForcaAbsoluta). Um canal de prazo
 * chega como o tempo que falta, em ms. Um canal que não veio lê o padrão.
 */
public final class EsquemaII {

    private EsquemaII() {}

    static final String K = "hud.dragonminez.divino.painel.ii.";

    /** Chaves de texto dos degraus 0 a 3. */
    public static final String[] T_DEGRAU = {
            K + "degrau.0", K + "degrau.1", K + "degrau.2", K + "degrau.3"};

    /** Chave de texto do nome do recurso da raça. */
    public static String tRecurso(String raca) {
        return K + "recurso." + (raca == null ? "" : raca.trim().toLowerCase(Locale.ROOT));
    }

    /** Tipo visual padrão da raça (o contrário de PainelII.donoDoTipo); vazio quando não há. */
    public static String tipoPadrao(String raca) {
        return switch (raca == null ? "" : raca.trim().toLowerCase(Locale.ROOT)) {
            case "saiyan" -> "gotas";
            case "frostdemon" -> "medalhao";
            case "namekian" -> "silhuetas";
            case "human" -> "cartas";
            case "android" -> "antebraco";
            case "bioandroid" -> "retratos";
            case "majin" -> "fio";
            case "sphinxian" -> "luas";
            case "demon" -> "pergaminho";
            case "grays" -> "chao";
            default -> "";
        };
    }

    /** Máximo padrão da raça, o da sua forma II; 0 quando a raça não tem forma. */
    public static int maxPadrao(String raca) {
        FormaII f = FormaII.porId(raca == null ? "" : raca.trim().toLowerCase(Locale.ROOT));
        return f == null ? 0 : f.recursoMax;
    }

    // ---------------------------------------------------------------- leitura crua

    /** Se o canal veio na leitura. */
    public static boolean veio(PainelLeitura l, int canal) {
        return l != null && canal >= 0 && canal < l.tamanho();
    }

    /** O canal limitado a [min, max], ou o padrão quando não veio. */
    public static int valor(PainelLeitura l, int canal, int padrao, int min, int max) {
        if (!veio(l, canal)) return padrao;
        return Math.max(min, Math.min(max, l.valor(canal)));
    }

    /** O tempo que falta no canal de prazo (nunca negativo), ou 0 quando não veio. */
    static long ms(PainelLeitura l, int canal) {
        return veio(l, canal) ? Math.max(0L, l.falta(canal)) : 0L;
    }

    static boolean bit(PainelLeitura l, int canal, int bit) {
        return veio(l, canal) && l.bit(canal, bit);
    }

    static int n(PainelLeitura l, int canal) {
        return valor(l, canal, 0, 0, Integer.MAX_VALUE);
    }

    /** ms sobre o total, em [0, 1]; total não positivo dá 0. */
    public static float fracao(long ms, long total) {
        if (total <= 0L || ms <= 0L) return 0f;
        return Math.min(1f, (float) ((double) ms / total));
    }

    /** Valor da tabela para o degrau, com o degrau limitado às pontas da tabela. */
    public static long porDegrau(long[] tabela, int degrau) {
        if (tabela == null || tabela.length == 0) return 0L;
        return tabela[Math.max(0, Math.min(tabela.length - 1, degrau))];
    }

    /**
     * Segundos que faltam, para o rodapé: uma casa decimal abaixo de 10 s, inteiros acima
     * ("3.4s", "12s"). Vazio quando não falta nada ou o prazo é sem fim (Long.MAX_VALUE / 4 ou
     * mais).
     */
    public static String segundos(long ms) {
        if (ms <= 0L || ms >= Long.MAX_VALUE / 4L) return "";
        if (ms < 10000L) return String.format(Locale.ROOT, "%.1fs", ms / 1000.0);
        return ((ms + 999L) / 1000L) + "s";
    }

    // ---------------------------------------------------------------- comum

    /** Canais comuns: recurso (0), máximo (1) e degrau (2). */
    public record Comum(int recurso, int max, int degrau) {
        public boolean cheio() { return max > 0 && recurso >= max; }
        public boolean vazio() { return recurso <= 0; }
        public float fracao() { return max <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) recurso / max)); }
    }

    /**
     * Os canais comuns. O máximo vem do canal 1; sem ele, da etapa dada; sem etapa, o padrão da
     * raça.
     */
    public static Comum comum(PainelLeitura l, String raca, int etapa) {
        int padrao = etapa > 0 ? etapa : maxPadrao(raca);
        int max = valor(l, 1, padrao, 0, Integer.MAX_VALUE);
        if (max <= 0) max = padrao;
        return new Comum(n(l, 0), max, valor(l, 2, 0, 0, 3));
    }

    // ---------------------------------------------------------------- saiyan

    /** Saiyan: 3 bandeiras [ki agitado, azul pleno], 4 agitado, 5 pleno, 7 contra, 8 emendas. */
    public static final class Saiyan {
        private Saiyan() {}
        /** Duração do ki agitado (preco.travaS). */
        public static final long[] KI_AGITADO_MS = {4000L, 4000L, 4000L, 4000L};
        /** Duração do azul pleno (faixas.azulPlenoS). */
        public static final long[] AZUL_PLENO_MS = {6000L, 6000L, 6000L, 6000L};
    }

    public record LeituraSaiyan(Comum c, boolean kiAgitado, long kiAgitadoMs, boolean azulPleno, long azulPlenoMs,
                                boolean pontoAzul, long pontoAzulMs, int elos) {}

    public static LeituraSaiyan saiyan(PainelLeitura l, int etapa) {
        long contra = ms(l, 7);
        return new LeituraSaiyan(comum(l, "saiyan", etapa), bit(l, 3, 0), ms(l, 4), bit(l, 3, 1), ms(l, 5),
                contra > 0L, contra, n(l, 8));
    }

    // ---------------------------------------------------------------- frostdemon

    /** Frostdemon: 3 bandeiras [apagado, sorriso], 4 apagado, 5 sorriso, 6 faixa. */
    public static final class Frostdemon {
        private Frostdemon() {}
        /** Duração do ouro apagado (preco.travaS). */
        public static final long[] OURO_APAGADO_MS = {6000L, 6000L, 6000L, 6000L};
    }

    public record LeituraFrostdemon(Comum c, boolean ouroApagado, long ouroApagadoMs, boolean sorriso, long sorrisoMs,
                                    int faixa) {}

    public static LeituraFrostdemon frostdemon(PainelLeitura l, int etapa) {
        return new LeituraFrostdemon(comum(l, "frostdemon", etapa), bit(l, 3, 0), ms(l, 4), bit(l, 3, 1), ms(l, 5),
                valor(l, 6, 0, 0, 3));
    }

    // ---------------------------------------------------------------- namekian

    /**
     * Namekian: 3 bandeiras [partido, coro], 4 partido, 5 coro, 6 prazo do primeiro duplo, 7 a 9
     * golpes de cada duplo, 10 prazo do terceiro, 11 prazo do segundo, 12 golpes por duplo.
     * Os duplos vivos são o recurso, até 3.
     */
    public static final class Namekian {
        private Namekian() {}
        static final long DUPLO_MS = 20000L;
        /** Janela de vida de um duplo (a mesma em qualquer máximo). */
        public static long duploMs(int max) {
            return DUPLO_MS;
        }
    }

    public record LeituraNamekian(Comum c, int vivos, int[] golpes, long[] duploMs, int golpesMax, int coro,
                                  boolean partido) {
        /** Algum duplo vivo a um golpe de cair. */
        public boolean porUmGolpe() {
            if (golpesMax <= 1) return false;
            for (int i = 0; i < vivos && i < golpes.length; i++) if (golpes[i] == 1) return true;
            return false;
        }
    }

    public static LeituraNamekian namekian(PainelLeitura l, int etapa) {
        Comum c = comum(l, "namekian", etapa);
        int golpesMax = valor(l, 12, 3, 1, 99);
        int[] golpes = {valor(l, 7, golpesMax, 0, golpesMax), valor(l, 8, golpesMax, 0, golpesMax),
                valor(l, 9, golpesMax, 0, golpesMax)};
        long[] duplo = {ms(l, 6), ms(l, 11), ms(l, 10)};
        return new LeituraNamekian(c, Math.max(0, Math.min(3, c.recurso())), golpes, duplo, golpesMax,
                n(l, 5), bit(l, 3, 0));
    }

    // ---------------------------------------------------------------- human

    /** Human: 3 bandeiras [manjado, truque, vendido], 4 manjado, 5 truque, 6 fintas. */
    public static final class Human {
        private Human() {}
        /** Duração do manjado (preco.duracaoS). */
        public static final long[] MANJADO_MS = {4000L, 4000L, 4000L, 4000L};
    }

    public record LeituraHuman(Comum c, boolean manjado, long manjadoMs, boolean truque, long truqueMs, int fintas,
                               boolean vendido) {}

    public static LeituraHuman human(PainelLeitura l, int etapa) {
        return new LeituraHuman(comum(l, "human", etapa), bit(l, 3, 0), ms(l, 4), bit(l, 3, 1), ms(l, 5),
                n(l, 6), bit(l, 3, 2));
    }

    // ---------------------------------------------------------------- android

    /** Android: 3 tramados, 4 raio em décimos, 5 trava, 7 bandeiras [rajada]. */
    public static final class Android {
        private Android() {}
        /** Duração da trava (preco.travaS). */
        public static final long[] TRAVA_MS = {3000L, 3000L, 3000L, 3000L};
    }

    public record LeituraAndroid(Comum c, int tramados, int raioDecimos, long travaMs, boolean rajada) {}

    public static LeituraAndroid android(PainelLeitura l, int etapa) {
        return new LeituraAndroid(comum(l, "android", etapa), n(l, 3), n(l, 4), ms(l, 5), bit(l, 7, 0));
    }

    // ---------------------------------------------------------------- bioandroid

    /**
     * Bioandroid: 3 a 7 cargas de cada retrato, 8 cargas por retrato, 9 bandeiras [cópia],
     * 10 cópia, 11 dreno extra em centésimos, 12 retrato armado mais 1, 14 bits dos retratos
     * acesos.
     */
    public record LeituraBioandroid(Comum c, int[] cargas, int porRetrato, boolean copia, long copiaMs,
                                    int drenoExtra, int rosto, int bits) {
        public boolean aceso(int i) { return i >= 0 && i < 31 && (bits & (1 << i)) != 0; }

        public int acesos() {
            int n = 0;
            for (int i = 0; i < cargas.length; i++) if (aceso(i)) n++;
            return n;
        }
    }

    public static LeituraBioandroid bioandroid(PainelLeitura l, int etapa) {
        int[] cargas = new int[5];
        for (int i = 0; i < 5; i++) cargas[i] = n(l, 3 + i);
        return new LeituraBioandroid(comum(l, "bioandroid", etapa), cargas, valor(l, 8, 1, 1, Integer.MAX_VALUE),
                bit(l, 9, 0), ms(l, 10), n(l, 11), valor(l, 12, 0, 0, 5) - 1, n(l, 14));
    }

    // ---------------------------------------------------------------- majin

    /**
     * Majin: 3 bandeiras [laçado, travado], 4 distância em décimos, 5 laço, 6 trava, 7 rompe,
     * 8 faixa da distância (0 a 3).
     */
    public static final class Majin {
        private Majin() {}
        /** Duração da trava (preco.travaS). */
        public static final long[] TRAVA_MS = {3000L, 3000L, 3000L, 3000L};
    }

    public record LeituraMajin(Comum c, boolean laco, boolean travado, int distanciaDecimos, long lacoMs,
                               long travaMs, int rompe, int faixa) {
        /** Laçado na última faixa, perto de romper. */
        public boolean noLimite() { return laco && faixa >= 3; }
    }

    public static LeituraMajin majin(PainelLeitura l, int etapa) {
        return new LeituraMajin(comum(l, "majin", etapa), bit(l, 3, 0), bit(l, 3, 1), n(l, 4), ms(l, 5), ms(l, 6),
                n(l, 7), valor(l, 8, 0, 0, 3));
    }

    // ---------------------------------------------------------------- sphinxian

    /** Sphinxian: 3 sem lua, 4 minas, 5 lentidão em porcento. */
    public static final class Sphinxian {
        private Sphinxian() {}
        /** Duração do sem lua (preco.semLuaS). */
        public static final long[] SEM_LUA_MS = {4000L, 4000L, 4000L, 4000L};
    }

    public record LeituraSphinxian(Comum c, long semLuaMs, int minas, boolean pesadas) {}

    public static LeituraSphinxian sphinxian(PainelLeitura l, int etapa) {
        return new LeituraSphinxian(comum(l, "sphinxian", etapa), ms(l, 3), n(l, 4), n(l, 5) > 0);
    }

    // ---------------------------------------------------------------- demon

    /** Demon: 3 a 5 prazos dos lacres, 6 bandeiras [fé quebrada], 7 fé quebrada, 8 honradas. */
    public static final class Demon {
        private Demon() {}
        /** Duração da fé quebrada (preco.semImporS). */
        public static final long[] FE_QUEBRADA_MS = {5000L, 5000L, 5000L, 5000L};
    }

    public record LeituraDemon(Comum c, long[] lacresMs, boolean semFe, long feQuebradaMs, int honradas) {
        /** O lacre i está de pé. */
        public boolean ativo(int i) { return i >= 0 && i < lacresMs.length && lacresMs[i] > 0L; }
    }

    public static LeituraDemon demon(PainelLeitura l, int etapa) {
        return new LeituraDemon(comum(l, "demon", etapa), new long[]{ms(l, 3), ms(l, 4), ms(l, 5)}, bit(l, 6, 0),
                ms(l, 7), n(l, 8));
    }

    // ---------------------------------------------------------------- grays

    /** Grays: 3 a 6 prazos das cicatrizes, 7 golpe vazio. */
    public static final class Grays {
        private Grays() {}
        /** Duração de uma cicatriz (recurso.duracaoS). */
        public static final long[] CICATRIZ_MS = {12000L, 12000L, 12000L, 12000L};
    }

    public record LeituraGrays(Comum c, long[] cicatrizesMs, long golpeVazioMs) {}

    public static LeituraGrays grays(PainelLeitura l, int etapa) {
        return new LeituraGrays(comum(l, "grays", etapa), new long[]{ms(l, 3), ms(l, 4), ms(l, 5), ms(l, 6)},
                ms(l, 7));
    }
}

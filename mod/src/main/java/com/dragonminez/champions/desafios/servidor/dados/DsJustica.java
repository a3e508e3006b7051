package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Os ajustes de dano dos desafios, lidos do bloco {@code justica} do {@code geral.json}.
 * Chave ausente leva o padrao; numero fora da faixa e trazido para dentro e avisado no log.
 */
public record DsJustica(boolean ligado,
                        boolean defesaDoPortao,
                        double piso,
                        double tetoGolpe,
                        double tetoPerigo,
                        double tetoPorGolpe,
                        double naoMataAcimaDe,
                        int acertosPorRajada,
                        int atordoamentoMax,
                        int protecaoTicks,

                        /** Quanto o dano dos desafios vale contra quem esta atordoado. */
                        double fatorAtordoado,

                        /** A margem de aviso da queda. Zero desliga. */
                        int avisoQueda,
                        boolean sonsQueda) {
    /** A justica desligada ({@code ligado = false} no arquivo). */
    public static final DsJustica ANTIGO = new DsJustica(false, false, 0.04, 0.35, 0.35, 0.0, 0.0, 0, 0, 0, 1.0, 0, false);

    /** O padrao ligado, lido de um {@code geral.json} vazio. */
    public static final DsJustica PADRAO = de(new JsonObject());

    /** O menor piso aceito. */
    public static final double PISO_MIN = 0.01;

    /** O menor fator de dano contra quem esta atordoado. */
    public static final double FATOR_ATORDOADO_MIN = 0.1;

    /** O menor valor ligado de {@code naoMataAcimaDe}; zero desliga. */
    public static final double NAO_MATA_MIN = 0.05;

    /**
     * Reads the block and logs its fixes. The set of logged lines holds at most 256 entries; once
     * it is full, new lines are dropped, not logged.
     */
    public static DsJustica de(JsonObject json) {
        List<String> avisos = new ArrayList<>();
        DsJustica j = de(json, avisos);
        // Cada aviso vai ao log uma so vez por processo (AVISADOS ainda e null enquanto PADRAO inicializa).
        for (String ln : avisos)
            if (AVISADOS != null && AVISADOS.size() < 256 && AVISADOS.add(ln)) avisar(ln);
        return j;
    }

    /**
     * A leitura avisada: cada numero fora da faixa, ou que nao e numero, sai consertado
     * e ganha uma linha em {@code avisos}.
     */
    public static DsJustica de(JsonObject json, List<String> avisos) {
        JsonObject j = DsJson.obj(json, "justica");
        // With ligado false, every other key is ignored and no fixes are reported.
        if (!DsJson.b(j, "ligado", true)) return ANTIGO;
        // Piso is read first because it sets the lower bound of both tetos and of tetoPorGolpe.
        // Since piso tops out at 0.2, the teto default of 0.3 always stays in range.
        double piso = decimal(j, "piso", 0.04, PISO_MIN, 0.2, avisos, "0 deixava quem tem defesa alta imune aos golpes");
        return new DsJustica(
                true,
                DsJson.b(j, "defesaDoPortao", true),
                piso,
                decimal(j, "tetoGolpe", 0.3, Math.max(PISO_MIN, piso), 1.0, avisos, "o teto nunca fica abaixo do piso"),
                decimal(j, "tetoPerigo", 0.3, Math.max(PISO_MIN, piso), 1.0, avisos, "o teto nunca fica abaixo do piso"),
                // O por-golpe so aceita 0 (sem teto) ou um valor entre o piso e 5
                zeroOu(j, "tetoPorGolpe", 0.45, piso, 5.0, avisos, "0 = sem teto; abaixo do piso uma assinatura inteira não pesava nada"),
                // 0 desliga; ligado, vale entre NAO_MATA_MIN e 1
                zeroOu(j, "naoMataAcimaDe", 0.5, NAO_MATA_MIN, 1.0, avisos, "0 = desligado; quase zero deixava quem está com 1 de vida imortal"),
                inteiro(j, "acertosPorRajada", 1, 0, 10, avisos),
                inteiro(j, "atordoamentoMax", 16, 0, 200, avisos),
                inteiro(j, "protecaoTicks", 20, 0, 200, avisos),
                decimal(j, "fatorAtordoado", 0.5, FATOR_ATORDOADO_MIN, 1.0, avisos, "0 deixava quem está atordoado IMUNE ao dano dos desafios"),
                inteiro(j, "avisoQueda", 30, 0, 100, avisos),
                DsJson.b(j, "sonsQueda", true));
    }

    /** Cada conserto avisa uma vez por processo. */
    private static final Set<String> AVISADOS = ConcurrentHashMap.newKeySet();

    /**
     * Catches LinkageError as well, so a logger that cannot load does not break the read.
     */
    private static void avisar(String ln) {
        try {
            LogUtils.getLogger().warn("[desafios] geral.json › {}", ln);
        } catch (RuntimeException | LinkageError ignorada) {
            // a leitura sem registrador disponivel nao pode cair aqui
        }
    }

    /** O numero curto: inteiros sem casa decimal. */
    static String num(double v) {
        if (!Double.isFinite(v)) return String.valueOf(v);
        // Whole numbers print bare, e.g. 5.0 as "5", while 0.04 stays "0.04". The 1e15 bound keeps
        // the long cast exact; above it the double's own text is used.
        return v == Math.rint(v) && Math.abs(v) < 1e15
                ? Long.toString((long) v)
                : String.format(Locale.ROOT, "%s", v);
    }

    /**
     * Uma linha por conserto: o valor que saiu do arquivo, a faixa e o que foi usado.
     */
    private static String ajuste(String chave, String achado, double usado, String faixa, String motivo) {
        // E.g. piso 0 gives "justica.piso = 0 fora da faixa (0.01 a 0.2): usando 0.01 (o arquivo
        // não foi mudado; ...)".
        return "justica." + chave + " = " + achado + " fora da faixa (" + faixa + "): usando "
                + num(usado) + " (o arquivo não foi mudado" + (motivo == null ? "" : "; " + motivo) + ")";
    }

    /** O valor cru do arquivo, para a linha do aviso. */
    private static String lido(JsonObject j, String chave) {
        // The raw JSON text, so a string keeps its quotes. Null marks the key as absent for the
        // readers below.
        return DsJson.tem(j, chave) ? j.get(chave).toString() : null;
    }

    /**
     * Absent key gives the clamped default with no warning. A non-number gives the clamped default
     * with a warning. Out of range is clamped with a warning. The default is clamped too because
     * min can follow piso.
     */
    private static double decimal(JsonObject j, String chave, double padrao, double min, double max,
                                  List<String> avisos, String motivo) {
        String achado = lido(j, chave);
        if (achado == null) return DsJson.faixa(padrao, min, max);
        // NaN as the fallback is how a value that does not read as a number is told apart.
        double dado = DsJson.d(j, chave, Double.NaN);
        if (Double.isNaN(dado)) {
            double usado = DsJson.faixa(padrao, min, max);
            avisos.add(ajuste(chave, achado, usado, "número", null));
            return usado;
        }
        double lido = DsJson.faixa(dado, min, max);
        // Warns only when clamping changed the value.
        if (lido != dado) avisos.add(ajuste(chave, achado, lido, num(min) + " a " + num(max), motivo));
        return lido;
    }

    /**
     * Uma chave em que {@code 0} (ou menos) desliga e o resto vale numa faixa.
     * Um {@code padrao <= 0} faz a chave ausente sair desligada.
     */
    private static double zeroOu(JsonObject j, String chave, double padrao, double min, double max,
                                 List<String> avisos, String motivo) {
        String achado = lido(j, chave);
        // A padrao of 0 or less makes the absent value 0, meaning off. A non-number also falls
        // back to this value.
        double ausente = padrao <= 0 ? 0.0 : DsJson.faixa(padrao, min, max);
        if (achado == null) return ausente;
        double dado = DsJson.d(j, chave, Double.NaN);
        if (Double.isNaN(dado)) {
            avisos.add(ajuste(chave, achado, ausente, "número", null));
            return ausente;
        }
        // Negatives become 0 with a warning. Values between 0 and min are raised, e.g.
        // naoMataAcimaDe 0.01 becomes 0.05.
        double lido = dado <= 0 ? 0.0 : DsJson.faixa(dado, min, max);
        if (lido != dado) avisos.add(ajuste(chave, achado, lido, "0 ou " + num(min) + " a " + num(max), motivo));
        return lido;
    }

    private static int inteiro(JsonObject j, String chave, int padrao, int min, int max, List<String> avisos) {
        String achado = lido(j, chave);
        if (achado == null) return DsJson.faixa(padrao, min, max);
        // The double read with the NaN fallback is the non-number check, and it runs before the
        // integer read.
        if (Double.isNaN(DsJson.d(j, chave, Double.NaN))) {
            int usado = DsJson.faixa(padrao, min, max);
            avisos.add(ajuste(chave, achado, usado, "número", null));
            return usado;
        }
        int dado = DsJson.i(j, chave, padrao);
        int lido = DsJson.faixa(dado, min, max);
        // The range prints as plain integers, and these keys carry no reason text.
        if (lido != dado) avisos.add(ajuste(chave, achado, lido, min + " a " + max, null));
        return lido;
    }
}

/*
 * Holds the tunable payout settings for mental training: a global multiplier and per-villain
 * multipliers, focus-meter weights, win and first-win bonuses per level, payout fractions per
 * result, daily tiers and activity thresholds. Fields start at built-in defaults. normalizar
 * passes most of them through VilaoDef.faixa with a range and a default, and rebuilds the
 * per-villain map. The lookup methods fall back to the built-in defaults when a key is missing.
 * Foco.regras packs the focus weights into a TmFoco.Regras.
 */
package com.dragonminez.champions.treinamentomental.servidor.dados;

import com.dragonminez.champions.treinamentomental.comum.TmFoco;
import com.dragonminez.champions.treinamentomental.comum.TmResultado;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Configuração do pagamento de treino mental: multiplicadores, foco, bônus e limites diários. */

public final class TmConfigEconomia {
    public int versao = 1;
    public double multiplicador = 1.0;
    /**
     * Keys are expected trimmed and lowercased. multiplicadorVilao and normalizar both normalize
     * keys this way before using them.
     */
    public Map<String, Double> multiplicadorPorVilao = padraoMultiplicadoresViloes();
    /**
     * normalizar keeps this within 1 to 12,000 ticks.
     */
    public int minimoTicks = 200;
    public Foco foco = new Foco();
    public Map<String, Bonus> bonus = padraoBonus();
    public double bonusDesafio = 0.10;
    public double bonusNotaS = 0.10;
    public Map<String, Double> fracaoResultado = padraoFracoes();
    public Diario diario = new Diario();
    /**
     * normalizar keeps this within 10 to 1,200 ticks, ativoMovimento within 0 to 2, and
     * distanciaAtiva within 4 to 128.
     */
    public int ativoJanelaTicks = 60;
    public double ativoMovimento = 0.005;
    public double distanciaAtiva = 32.0;
    public boolean pagarPendenteNaRecuperacao = true;
    public boolean debug = false;

    /** Pesos e limites do medidor de foco, em pontos de foco. */
    public static final class Foco {
        /**
         * After normalizar, the starting focus lies within 0 to 100.
         */
        public double inicial = 30.0;
        public double golpe = 1.5;
        public double golpeKi = 2.5;
        public double esquiva = 4.0;
        public double perfeita = 8.0;
        public double interrompeu = 6.0;
        public double parry = 6.0;
        public double clash = 6.0;
        public double posturaQuebrada = 12.0;
        public double objetivo = 15.0;
        public double guarda = 2.0;
        public double sequencia = 1.0;
        public int sequenciaTicks = 60;
        public double danoFator = 60.0;
        public double assinaturaExtra = 10.0;
        public double paradoPorSegundo = 2.0;
        public int paradoApos = 60;
        public double longePorSegundo = 1.0;
        public int longeApos = 100;
        public double vazio = 3.0;
        public double derivaPorSegundo = 0.4;
        public double derivaAlvo = 25.0;
        public int derivaApos = 80;
        /**
         * These three thresholds are passed to TmFoco.Regras unchanged. normalizar does not adjust
         * them.
         */
        public double limiteEstavel = 25.0;
        public double limiteFocado = 50.0;
        public double limiteZona = 75.0;
        public double eficienciaBase = 0.35;
        public double eficienciaFaixa = 0.65;

        /**
         * The arguments are positional and many share the type double. Reordering this list or the
         * Regras constructor would hand values to the wrong rule without a compile error.
         */
        public TmFoco.Regras regras() {
            return new TmFoco.Regras(
                    inicial,
                    golpe,
                    golpeKi,
                    esquiva,
                    perfeita,
                    interrompeu,
                    parry,
                    clash,
                    posturaQuebrada,
                    objetivo,
                    guarda,
                    sequencia,
                    sequenciaTicks,
                    danoFator,
                    assinaturaExtra,
                    paradoPorSegundo,
                    paradoApos,
                    longePorSegundo,
                    longeApos,
                    vazio,
                    derivaPorSegundo,
                    derivaAlvo,
                    derivaApos,
                    limiteEstavel,
                    limiteFocado,
                    limiteZona,
                    eficienciaBase,
                    eficienciaFaixa);
        }
    }

    /**
     * Per-level amounts paid for a win and for a first win. normalizar keeps vitoria within 0 to
     * 72,000 and primeira within 0 to 720,000.
     */
    public static final class Bonus {
        public long vitoria = 1_500L;
        public long primeira = 6_000L;

        static Bonus de(long vitoria, long primeira) {
            Bonus bonus = new Bonus();
            bonus.vitoria = vitoria;
            bonus.primeira = primeira;
            return bonus;
        }
    }

    /**
     * normalizar keeps both tier widths within 0 to 1,440 minutes and the three multipliers within
     * 0 to 1.
     */
    public static final class Diario {
        public double faixa1Minutos = 60.0;
        public double faixa2Minutos = 60.0;
        public double mult1 = 1.0;
        public double mult2 = 0.6;
        public double mult3 = 0.3;
        /** Fuso do recorte diário ("" = do servidor). */
        public String fusoHorario = "";
    }

    /**
     * Each call builds a new map, so normalizar can add to the result without touching the
     * defaults.
     */
    static Map<String, Double> padraoMultiplicadoresViloes() {
        Map<String, Double> map = new LinkedHashMap<>();
        map.put("vegeta", 1.0);
        map.put("freeza", 1.25);
        map.put("cell", 1.5);
        map.put("boo", 1.75);
        return map;
    }

    /**
     * The id is trimmed and lowercased, and a configured value is bounded to 0 to 10 with the
     * built-in value as fallback. For example, " Cell " becomes "cell" and gives 1.5 when not
     * configured, while an unlisted id with no config entry gives 1.0.
     */
    public double multiplicadorVilao(String id) {
        String chave = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        double padrao = padraoMultiplicadoresViloes().getOrDefault(chave, 1.0);
        Double valor = multiplicadorPorVilao == null ? null : multiplicadorPorVilao.get(chave);
        return valor == null ? padrao : VilaoDef.faixa(valor, 0.0, 10.0, padrao);
    }

    /**
     * The default bonuses for the levels "normal", "dificil" and "lendario".
     */
    static Map<String, Bonus> padraoBonus() {
        Map<String, Bonus> map = new LinkedHashMap<>();
        map.put("normal", Bonus.de(1_500L, 6_000L));
        map.put("dificil", Bonus.de(2_400L, 12_000L));
        map.put("lendario", Bonus.de(3_600L, 24_000L));
        return map;
    }

    /**
     * Builds one entry per TmResultado except NENHUM, keyed by the lowercased enum name and using
     * the enum's own fracaoPaga.
     */
    static Map<String, Double> padraoFracoes() {
        Map<String, Double> map = new LinkedHashMap<>();
        for (TmResultado r : TmResultado.values())
            if (r != TmResultado.NENHUM) map.put(r.name().toLowerCase(Locale.ROOT), r.fracaoPaga());
        return map;
    }

    /**
     * A missing level or a null map entry falls back to the built-in bonus for that level. A null
     * nivel is treated as "normal", and an unknown level gets 1,500 and 6,000.
     */
    public Bonus bonus(String nivel) {
        Bonus b = nivel == null ? null : bonus.get(nivel);
        if (b != null) return b;
        return padraoBonus().getOrDefault(nivel == null ? "normal" : nivel, Bonus.de(1_500L, 6_000L));
    }

    /**
     * A configured fraction is clamped to 0 to 1, so 1.4 becomes 1.0. A missing, NaN or infinite
     * value uses the enum's fracaoPaga.
     */
    public double fracao(TmResultado resultado) {
        Double v = fracaoResultado.get(resultado.name().toLowerCase(Locale.ROOT));
        return v == null || !Double.isFinite(v) ? resultado.fracaoPaga()
                : Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * Mutates this instance in place and returns it so the call can be chained after loading.
     */
    public TmConfigEconomia normalizar() {
        multiplicador = VilaoDef.faixa(multiplicador, 0.0, 10.0, 1.0);
        // Starts from the defaults, so the four built-in villains are always present. Configured
        // entries then overwrite them.
        Map<String, Double> viloes = padraoMultiplicadoresViloes();
        if (multiplicadorPorVilao != null) {
            for (Map.Entry<String, Double> entrada : multiplicadorPorVilao.entrySet()) {
                if (entrada.getKey() == null || entrada.getKey().isBlank()) continue;
                // Keys that differ only in case or surrounding spaces collapse into one, and the
                // entry iterated last wins. A null value keeps that villain's default.
                String id = entrada.getKey().trim().toLowerCase(Locale.ROOT);
                double padrao = viloes.getOrDefault(id, 1.0);
                viloes.put(id, entrada.getValue() == null ? padrao
                        : VilaoDef.faixa(entrada.getValue(), 0.0, 10.0, padrao));
            }
        }
        multiplicadorPorVilao = viloes;
        minimoTicks = (int) VilaoDef.faixa(minimoTicks, 1, 12_000, 200);
        if (foco == null) foco = new Foco();
        foco.inicial = VilaoDef.faixa(foco.inicial, 0.0, 100.0, 30.0);
        foco.sequenciaTicks = (int) VilaoDef.faixa(foco.sequenciaTicks, 10, 1_200, 60);
        foco.paradoApos = (int) VilaoDef.faixa(foco.paradoApos, 10, 1_200, 60);
        foco.longeApos = (int) VilaoDef.faixa(foco.longeApos, 10, 1_200, 100);
        foco.derivaApos = (int) VilaoDef.faixa(foco.derivaApos, 10, 1_200, 80);
        foco.eficienciaBase = VilaoDef.faixa(foco.eficienciaBase, 0.0, 1.0, 0.35);
        foco.eficienciaFaixa = VilaoDef.faixa(foco.eficienciaFaixa, 0.0, 1.0, 0.65);
        // A null or empty map is replaced with the defaults. Null entries are skipped here and
        // left in place, and bonus() then falls back for them.
        if (bonus == null || bonus.isEmpty()) bonus = padraoBonus();
        for (Bonus b : bonus.values()) {
            if (b == null) continue;
            b.vitoria = Math.max(0L, Math.min(72_000L, b.vitoria));
            b.primeira = Math.max(0L, Math.min(720_000L, b.primeira));
        }
        bonusDesafio = VilaoDef.faixa(bonusDesafio, 0.0, 1.0, 0.10);
        bonusNotaS = VilaoDef.faixa(bonusNotaS, 0.0, 1.0, 0.10);
        // Here the fractions are only null-checked. Each value is bounded later, when fracao reads
        // it.
        if (fracaoResultado == null) fracaoResultado = padraoFracoes();
        if (diario == null) diario = new Diario();
        diario.faixa1Minutos = VilaoDef.faixa(diario.faixa1Minutos, 0.0, 1_440.0, 60.0);
        diario.faixa2Minutos = VilaoDef.faixa(diario.faixa2Minutos, 0.0, 1_440.0, 60.0);
        diario.mult1 = VilaoDef.faixa(diario.mult1, 0.0, 1.0, 1.0);
        diario.mult2 = VilaoDef.faixa(diario.mult2, 0.0, 1.0, 0.6);
        diario.mult3 = VilaoDef.faixa(diario.mult3, 0.0, 1.0, 0.3);
        ativoJanelaTicks = (int) VilaoDef.faixa(ativoJanelaTicks, 10, 1_200, 60);
        ativoMovimento = VilaoDef.faixa(ativoMovimento, 0.0, 2.0, 0.005);
        distanciaAtiva = VilaoDef.faixa(distanciaAtiva, 4.0, 128.0, 32.0);
        return this;
    }
}

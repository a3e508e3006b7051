package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Regras da zona de um boss por fase e leitura dos ajustes da seção "zona" da config.
 */
public final class ZonaRegras {

    private ZonaRegras() {
    }

    /** Quais ressalvas ficam ativas numa fase. */
    public record Janela(
            boolean aberta, boolean tregua, boolean semConstruir, boolean semQuebra, boolean queda
    ) {
        public static final Janela FECHADA = new Janela(false, false, false, false, false);
    }

    /**
     * Janela da zona para a fase atual. Fases de combate ficam sempre protegidas; o presságio
     * só nos últimos {@code treguaAntesMs}; rastro e fuga só nos primeiros {@code treguaDepoisMs}.
     * Qualquer outra fase fecha a zona.
     */
    public static Janela janela(BossCategoria categoria, BossFase fase,
                                long inicioMs, long fimMs, long agoraMs, Ajustes a) {
        // A null phase or a switched-off zone closes everything, before any timing rule is
        // checked.
        if (fase == null || !a.zonaLigada) return Janela.FECHADA;
        boolean viva;
        switch (fase) {
            case PREPARO, ABERTURA, GOLPE_CONJUNTO, RACHADURA, LUTA,
                    SELANDO, COLAPSO, QUEDA -> viva = true;
            // The presage is protected only in its last treguaAntesMs. With fimMs 600000 and the
            // default 120000, that runs from agoraMs 480000 on. A fimMs of zero or less never
            // protects.
            case PRESSAGIO -> viva = fimMs > 0 && agoraMs >= fimMs - a.treguaAntesMs;
            // Trail and flight are protected only for the first treguaDepoisMs after inicioMs.
            // With inicioMs 1000 and the default 180000, that lasts until agoraMs 180999.
            case RASTRO, FUGA -> viva = agoraMs < inicioMs + a.treguaDepoisMs;
            default -> {
                return Janela.FECHADA;
            }
        }
        // Queda só com a zona protegida e, no universal, com "queda no anel" ligada.
        boolean queda = viva && a.queda && (categoria != BossCategoria.UNIVERSAL || a.quedaNoAnel);
        // Every listed phase counts as open, even when viva is false. Building and breaking rules
        // follow the config alone. Only truce and fall depend on viva.
        return new Janela(
                true, viva && a.tregua, a.semConstruir, a.semQuebra, queda
        );
    }

    /**
     * Combate entre dois jogadores quando ao menos um está em zona de trégua.
     * Participantes de duelo não são barrados; jogador marcado perde a imunidade
     * se {@code marcadoSemImunidade} estiver ligado.
     */
    public static boolean treguaNega(boolean alvoNaZona, boolean atacanteNaZona,
                                     boolean alvoMarcado, boolean mesmoDuelo, Ajustes a) {
        // If neither player is in a truce zone, the attack is allowed.
        if (!alvoNaZona && !atacanteNaZona) return false;
        // Duel participants are never blocked by the truce.
        if (mesmoDuelo) return false;
        // The attack is denied unless the target is marked and marcadoSemImunidade is on.
        return !alvoMarcado || !a.marcadoSemImunidade;
    }

    /** Ajustes da zona; chave ausente ou inválida mantém o padrão. */
    public static final class Ajustes {
        public long treguaAntesMs = 120_000;
        public long treguaDepoisMs = 180_000;
        public double raioMundial = 96.0;
        /** Raio ao redor de cada ponto público que o resolver trata como reservado. */
        public double reservaRaio = 180.0;

        public boolean zonaLigada = true;
        public boolean tregua = true;
        public boolean semConstruir = true;
        public boolean semQuebra = true;
        public boolean queda = true;
        public boolean quedaNoAnel = true;

        public boolean reservaLigada = true;
        public boolean marcadoSemImunidade = true;
        public boolean marcadoMorreDeVerdade = true;

        public static Ajustes de(JsonObject z) {
            Ajustes x = new Ajustes();
            // Times are clamped to 0..3,600,000 ms. For example, 5,000,000 becomes 3,600,000 and
            // -1 becomes 0.
            x.treguaAntesMs = inteiro(z, "tregua_antes_ms", x.treguaAntesMs, 0, 3_600_000);
            x.treguaDepoisMs = inteiro(z, "tregua_depois_ms", x.treguaDepoisMs, 0, 3_600_000);
            // The world radius is kept within 8..512 and the reserve radius within 0..4096.
            x.raioMundial = numero(z, "raio_mundial", x.raioMundial, 8, 512);
            x.reservaRaio = numero(z, "reserva_raio", x.reservaRaio, 0, 4096);
            x.zonaLigada = logico(z, "ligada", x.zonaLigada);
            x.tregua = logico(z, "tregua", x.tregua);
            x.semConstruir = logico(z, "sem_construir", x.semConstruir);
            x.semQuebra = logico(z, "sem_quebra", x.semQuebra);
            x.queda = logico(z, "queda_em_vez_de_morte", x.queda);
            x.quedaNoAnel = logico(z, "queda_no_anel", x.quedaNoAnel);
            x.reservaLigada = logico(z, "reserva_ligada", x.reservaLigada);
            x.marcadoSemImunidade = logico(z, "marcado_sem_imunidade", x.marcadoSemImunidade);
            x.marcadoMorreDeVerdade = logico(z, "marcado_morre_de_verdade", x.marcadoMorreDeVerdade);
            return x;
        }
    }

    static long inteiro(JsonObject o, String k, long def, long min, long max) {
        JsonElement e = o == null ? null : o.get(k);
        // A number written as a string, such as "120000", keeps the default instead of being
        // parsed.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return def;
        return Math.max(min, Math.min(max, e.getAsLong()));
    }

    static double numero(JsonObject o, String k, double def, double min, double max) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return def;
        double v = e.getAsDouble();
        // A non-finite value keeps the default, since clamping NaN with max/min would still give
        // NaN.
        return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : def;
    }

    static boolean logico(JsonObject o, String k, boolean def) {
        JsonElement e = o == null ? null : o.get(k);
        // Only JSON true/false is accepted. "true" as a string or 1 keeps the default.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) return def;
        return e.getAsBoolean();
    }
}

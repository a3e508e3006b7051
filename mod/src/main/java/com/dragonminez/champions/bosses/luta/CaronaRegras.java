package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.comum.BossFase;
import com.google.gson.JsonObject;

/**
 * Decisoes puras da carona ate o evento mundial, sem Minecraft.
 */
public final class CaronaRegras {

    public static final String DESLIGADA = "desligada";
    public static final String SEM_EVENTO = "sem_evento";
    public static final String FORA_DE_HORA = "fora_de_hora";
    public static final String JA_VOA = "ja_voa";
    public static final String USADA = "usada";
    public static final String COMBATE = "combate";
    public static final String OCUPADO = "ocupado";
    public static final String NA_ZONA = "na_zona";
    public static final String SEM_LUGAR = "sem_lugar";
    public static final String SEM_VOLTA = "sem_volta";

    private CaronaRegras() {
    }

    /**
     * A regra inteira. Ordem fixa: a primeira condicao que falha nega.
     *
     * @param s   situacao atual do jogador e do evento
     * @param cfg ajustes ja resolvidos
     * @return "" quando a carona pode sair, senao o motivo
     */
    public static String motivo(Situacao s, Ajustes cfg) {
        // When several checks fail, only the first reason is reported. For example, a flying
        // player who has used the ride sees JA_VOA.
        if (!cfg.ligada) return DESLIGADA;
        if (!s.mundial() || s.fase() == null) return SEM_EVENTO;

        // So nas fases em que ha o que fazer na zona; no rastro, conforme a config.
        boolean hora = switch (s.fase()) {
            // Only these phases allow a ride. RASTRO depends on the config, and any other phase
            // refuses.
            case PRESSAGIO, QUEDA, LUTA, GOLPE_CONJUNTO -> true;
            case RASTRO -> cfg.noRastro;
            default -> false;
        };
        if (!hora) return FORA_DE_HORA;
        if (cfg.soSemVoo && s.voa()) return JA_VOA;
        // porEvento 0 refuses every ride, and 1 allows one ride per event per player.
        if (s.usadas() >= cfg.porEvento) return USADA;
        // Quem esta bloqueado (combate, ocupado) nao viaja.
        if (s.bloqueio() != null && !s.bloqueio().isEmpty()) return s.bloqueio();
        // Checked last, so a blocked player already inside the zone sees the block rather than
        // NA_ZONA.
        if (s.naZona()) return NA_ZONA;
        return "";
    }

    /**
     * Traduz a chave de bloqueio de CharacterSlotGuards num motivo da carona
     * ("" quando nao bloqueia).
     */
    public static String bloqueioDe(String chaveDeGuarda) {
        // "busy" does not block here, while any other unknown non-empty key refuses as OCUPADO.
        if (chaveDeGuarda == null || chaveDeGuarda.isEmpty()) return "";
        return switch (chaveDeGuarda) {
            case "combat", "stunned" -> COMBATE;
            case "busy" -> "";
            default -> OCUPADO;
        };
    }

    /**
     * O que o tique de volta faz com cada jogador que esta de carona.
     */
    public enum Volta {
        NADA,    // nao ha o que fazer ainda
        ESPERA,  // quer voltar, mas um bloqueio dita o passo
        VOLTA,   // voltar pro lugar de origem
        ESQUECE  // tira o pedido sem levar de volta
    }

    /**
     * @param eventoVivo       o evento da carona ainda esta ativo
     * @param noMundoDoPouso   o jogador continua na dimensao para onde foi levado
     * @param mesmoMundo       origem e destino na mesma dimensao
     * @param distanciaDoPouso distancia ate o ponto de pouso
     * @param bloqueado        caido, em duelo, em combate ou ocupado
     * @param cfg              ajustes ja resolvidos
     */
    public static Volta volta(boolean eventoVivo, boolean noMundoDoPouso, boolean mesmoMundo,
                              double distanciaDoPouso, boolean bloqueado, Ajustes cfg) {
        // Enquanto o evento vive, so esquece quem saiu do mundo do pouso.
        if (eventoVivo) return noMundoDoPouso ? Volta.NADA : Volta.ESQUECE;
        // Saiu por fora do mundo do pouso: nao vai atras do jogador.
        if (!noMundoDoPouso) return Volta.ESQUECE;
        // Across dimensions, the player is always returned once the event ends, however far from
        // the landing point. A block only delays it.
        if (!mesmoMundo) return bloqueado ? Volta.ESPERA : Volta.VOLTA;
        // Na mesma dimensao, so volta sozinho se ligado e se ainda estiver perto do pouso.
        if (cfg.voltaAuto && !(distanciaDoPouso > cfg.voltaLonge)) {
            return bloqueado ? Volta.ESPERA : Volta.VOLTA;
        }
        return Volta.ESQUECE;
    }

    /**
     * A situacao inteira, medida uma vez por pedido.
     */
    public record Situacao(boolean mundial, BossFase fase, boolean voa, int usadas,
                           String bloqueio, boolean naZona) {
    }

    /**
     * Ajustes da carona lidos da secao "zona" da config de bosses.
     */
    public static final class Ajustes {
        /**
         * Defaults, passed to ZonaRegras as fallbacks in de().
         */
        public boolean ligada = true;
        public boolean soSemVoo = true;
        public boolean noRastro = false;
        public boolean voltaAuto = true;
        public int porEvento = 1;
        public double folgaBorda = 4.0;
        public double voltaLonge = 192.0;
        public long protecaoMs = 3000L;
        public long entrePedidosMs = 1000L;

        /**
         * Each value is given its default and its allowed range, and values that are not read keep
         * the defaults above.
         */
        public static Ajustes de(JsonObject s) {
            Ajustes a = new Ajustes();
            a.ligada = ZonaRegras.logico(s, "carona_ligada", a.ligada);
            a.soSemVoo = ZonaRegras.logico(s, "carona_so_sem_voo", a.soSemVoo);
            a.noRastro = ZonaRegras.logico(s, "carona_no_rastro", a.noRastro);
            a.voltaAuto = ZonaRegras.logico(s, "carona_volta_auto", a.voltaAuto);
            a.porEvento = (int) ZonaRegras.inteiro(s, "carona_por_evento", a.porEvento, 0L, 100L);
            a.folgaBorda = ZonaRegras.numero(s, "carona_folga_borda", a.folgaBorda, 0.0, 64.0);
            a.voltaLonge = ZonaRegras.numero(s, "carona_volta_longe", a.voltaLonge, 0.0, 100_000.0);
            a.protecaoMs = ZonaRegras.inteiro(s, "carona_protecao_ms", a.protecaoMs, 0L, 60_000L);
            return a;
        }
    }
}

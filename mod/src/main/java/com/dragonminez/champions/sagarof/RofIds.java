/*
 * Holds the fixed identifiers of the ROF saga: saga and file name, mission numbers, choice keys,
 * boss-fight ids, scene ids, arenas and entities. Small helpers build derived keys by string
 * concatenation, so stored keys and these constants must keep the same format. Lists are immutable
 * List.of values, searched linearly.
 */
package com.dragonminez.champions.sagarof;

import java.util.List;

/** Ids e chaves da saga ROF. */
public final class RofIds {

    /** Saga, arquivo. */
    public static final String SAGA = "rof_saga";
    /**
     * Resolves to "rof_saga.json".
     */
    public static final String ARQUIVO = SAGA + ".json";

    /** Missões. */
    public static final int MISSOES = 40;
    /**
     * Mission numbers fall within 1..MISSOES; MISSAO_ARVORE equals MISSOES, so it is the last
     * mission.
     */
    public static final int MISSAO_ABRE_RITOS = 12;
    public static final int MISSAO_PORTAO = 32;
    public static final int MISSAO_CHEFES_DUROS = 33;
    public static final int MISSAO_ARVORE = 40;
    public static final int MISSAO_BOO_DORME = 16;
    /**
     * World name given as a plain string.
     */
    public static final String MUNDO_TERRA = "survival_smp";

    public static final String ITEM_RESET = "saga_reset_rof";

    /** Chaves do sistema de escolha. */
    public static final String ESCOLHA_SOMBRA = "rof.8.sombra";
    /**
     * Choice keys use the rof.<mission>.<option> form that escolha builds: escolha(8, "sombra")
     * equals ESCOLHA_SOMBRA and escolha(16, "adeus") equals ESCOLHA_BOO.
     */
    public static final String ESCOLHA_SEGREDO = "rof.3.segredo";
    public static final String ESCOLHA_BOO = "rof.16.adeus";

    /**
     * rito(raca) appends raca.id to this prefix, giving "rof_rito_" plus that id.
     */
    public static final String PREFIXO_RITO = "rof_rito_";

    /** Lutas de chefe. */
    public static final String LUTA_CAJADO = "rof_cajado_r3";
    /**
     * LUTAS holds these fifteen ids in declaration order; adding a fight constant without listing
     * it makes luta reject it.
     */
    public static final String LUTA_SORBET_ANEL = "rof_sorbet_r6";
    public static final String LUTA_PILAF = "rof_pilaf_r7";
    public static final String LUTA_LADROES = "rof_ladroes_r11";
    public static final String LUTA_MIL = "rof_mil_r14";
    public static final String LUTA_SHISAMI = "rof_shisami_r15";
    public static final String LUTA_CORACAO = "rof_coracao_r16";
    public static final String LUTA_TAGOMA = "rof_tagoma_r17";
    public static final String LUTA_GINYU = "rof_ginyu_r18";
    public static final String LUTA_SACRIFICIO = "rof_sacrificio_r19";
    public static final String LUTA_FREEZA = "rof_freeza_r21";
    public static final String LUTA_GOLDEN = "rof_golden_r24";
    public static final String LUTA_SORBET = "rof_sorbet_r25";
    public static final String LUTA_PRINCIPE = "rof_principe_r26";
    public static final String LUTA_TRES_MINUTOS = "rof_tres_minutos_r28";
    /**
     * Immutable: calling add or remove throws UnsupportedOperationException.
     */
    public static final List<String> LUTAS = List.of(LUTA_CAJADO, LUTA_SORBET_ANEL, LUTA_PILAF, LUTA_LADROES, LUTA_MIL,
            LUTA_SHISAMI, LUTA_CORACAO, LUTA_TAGOMA, LUTA_GINYU, LUTA_SACRIFICIO, LUTA_FREEZA, LUTA_GOLDEN, LUTA_SORBET,
            LUTA_PRINCIPE, LUTA_TRES_MINUTOS);

    /** Lutas acrescentadas depois da lista principal. */
    public static final String LUTA_NOITE = "rof_noite_vegeta";
    public static final String LUTA_KI = "rof_ki_nao_vaza";
    public static final String LUTA_ESPIRRO = "rof_espirro";
    public static final String LUTA_ULTIMA_ESFERA = "rof_ultima_esfera";
    public static final String LUTA_CABECADA = "rof_cabecada";
    /**
     * "rof_recado" is both a fight id here and a scene id in CENAS_NOVAS; each list holds it once.
     */
    public static final String LUTA_RECADO = "rof_recado";
    public static final String LUTA_SEM_PACIENCIA = "rof_sem_paciencia";
    /**
     * Seven ids kept apart from LUTAS; luta checks both lists.
     */
    public static final List<String> LUTAS_NOVAS = List.of(LUTA_NOITE, LUTA_KI, LUTA_ESPIRRO, LUTA_ULTIMA_ESFERA,
            LUTA_CABECADA, LUTA_RECADO, LUTA_SEM_PACIENCIA);

    /**
     * True only for ids in LUTAS or LUTAS_NOVAS; a null argument throws NullPointerException,
     * because List.of lists reject null in contains.
     */
    public static boolean luta(String luta) { return LUTAS.contains(luta) || LUTAS_NOVAS.contains(luta); }

    /** Chave de uma missão da saga. */
    public static String chave(int missao) { return SAGA + ":" + missao; }

    /**
     * The mission number is written in decimal with no padding, so escolha(3, "segredo") gives
     * "rof.3.segredo".
     */
    public static String escolha(int missao, String opcao) { return "rof." + missao + "." + opcao; }

    /** Id do rito de uma raça. */
    public static String rito(com.dragonminez.champions.divino.RacaDivina raca) { return PREFIXO_RITO + raca.id; }

    /* Cenas. */
    public static final List<String> CENAS = List.of("rof_inferno_prologo", "rof_orbe", "rof_shenlong",
            "rof_regeneracao", "rof_cajado_volta", "rof_pouso", "rof_traicao", "rof_piccolo",
            "rof_chegada", "rof_blue", "rof_golden", "rof_champa", "rof_bills_chega", "rof_anel",
            "rof_vegeta_assume", "rof_terra", "rof_rebobinar", "rof_golpe_final", "rof_banquete",
            "rof_inferno_epilogo");
    /** Cenas acrescentadas depois da lista principal. */
    public static final List<String> CENAS_NOVAS = List.of("rof_recado", "rof_porunga_piccolo");

    /* Arenas. */
    public static final String ARENA_INFERNO = "rof_inferno";
    /**
     * Arena ids share the rof_ prefix with fights and scenes, so a lookup must use the matching
     * list or constant.
     */
    public static final String ARENA_NAVE_SORBET = "rof_nave_sorbet";
    public static final String ARENA_CAMPO = "rof_campo_invasao";
    public static final String ARENA_CAJADO = "rof_cajado";

    public static final String COLAGEM_CORPORACAO = "rof_corporacao";

    /**
     * Kept as a string id, like the arenas.
     */
    public static final String MODULO_NAVE_FREEZA = "rof_nave_freeza";

    /** Cena do patamar 2 de uma raça. */
    public static String cenaPatamar2(com.dragonminez.champions.divino.RacaDivina raca) { return "rof_patamar2_" + raca.id; }

    /** Cena da forma lapidada de uma raça. */
    public static String cenaLapidada(com.dragonminez.champions.divino.RacaDivina raca) { return "rof_lapidada_" + raca.id; }

    /* Entidades da saga. */
    public static final List<String> ENTIDADES = List.of("saga_sorbet", "saga_tagoma", "saga_shisami",
            "saga_ginyu_tagoma", "saga_frieza_golden", "saga_frieza_treinado",
            "saga_friezasoldier_super_1", "saga_friezasoldier_super_2", "saga_friezasoldier_super_3");

    /**
     * Suffix used by lutaReprise: lutaReprise(LUTA_PILAF) gives "rof_pilaf_r7_reprise". It is a
     * string and unrelated to the byte SagaRofRede.REPRISE.
     */
    public static final String REPRISE = "reprise";

    /** Id da reprise de uma luta. */
    public static String lutaReprise(String luta) { return luta + "_" + REPRISE; }

    /** Chave de evento da saga ROF. */
    public static String recibo(String ato) { return "event:rof_" + ato; }
}

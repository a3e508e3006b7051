/*
 * String constants naming the cues of the mental training, along with the values that go with some
 * of them: dodge kinds, objective names and attack area shapes. The class only holds constants and
 * cannot be instantiated. Changing a value changes the text that every user of the constant sees.
 */
package com.dragonminez.champions.treinamentomental.comum;

/**
 * Os nomes dos cues usados pelo treino mental.
 */
public final class TmCues {

    public static final String GOLPE_AVISO = "golpe_aviso";
    public static final String GOLPE_EXEC = "golpe_exec";
    public static final String GOLPE_FIM = "golpe_fim";

    /**
     * Each cue name is a lowercase snake_case string.
     */
    public static final String IMPACTO = "impacto";

    public static final String ESQUIVA = "esquiva";
    public static final String ECO = "eco";
    public static final String TRANSFORMACAO = "transformacao";

    public static final String FALA = "fala";

    public static final String ALVO = "alvo";

    public static final String OBJETIVO = "objetivo";

    public static final String CEGUEIRA = "cegueira";

    public static final String DOCE = "doce";

    public static final String CONTAGEM = "contagem";

    public static final String FOCO_ZONA = "foco_zona";

    public static final String MEMORIA_ADAPTA = "memoria_adapta";

    public static final String CORPO = "corpo";

    public static final String REGENERANDO = "regenerando";

    public static final String VILAO_VENCIDO = "vilao_vencido";

    /** Os tipos de esquiva. */
    public static final String ESQ_NORMAL = "normal";
    /**
     * The dodge kinds, objectives and shapes below are separate groups from the cue names above. A
     * value such as "normal" only has meaning within its own group.
     */
    public static final String ESQ_PERFEITA = "perfeita";
    public static final String ESQ_ZANZOKEN = "zanzoken";

    // Os objetivos.

    public static final String OBJ_CAUDA_EXPOSTA = "cauda_exposta";
    public static final String OBJ_CAUDA_CORTADA = "cauda_cortada";
    public static final String OBJ_LUA_NEGADA = "lua_negada";
    public static final String OBJ_LUA_ABERTA = "lua_aberta";
    public static final String OBJ_JUNIORS = "juniors";
    /**
     * This constant's value is "escudo_quebrado", not "escudo", so search by the string when
     * tracing it.
     */
    public static final String OBJ_ESCUDO = "escudo_quebrado";
    public static final String OBJ_PEDACOS = "pedacos";
    public static final String OBJ_INTERROMPIDO = "interrompido";

    /** As formas de área dos golpes. */
    public static final String FORMA_LINHA = "linha";
    public static final String FORMA_CIRCULO = "circulo";
    public static final String FORMA_CONE = "cone";
    public static final String FORMA_ANEL = "anel";
    public static final String FORMA_BOLA = "bola";

    /**
     * Declared private so no instance is ever made.
     */
    private TmCues() {}
}

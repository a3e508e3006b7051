package com.dragonminez.champions.desafios.servidor.dados;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A definicao de um mutador. {@code classe} e {@code neutro}, {@code positivo} ou
 * {@code pressao}.
 */
public record DsMutadorDef(
        String id,
        String classe,
        /** Vazio = vale em todo sistema; cheio = so nesses sistemas. */
        List<String> sistemas,
        /** Vazio = vale em todo tema; cheio = so nesses temas. */
        List<String> temas,
        String nome,
        String descricao,
        String icone,
        JsonObject parametros
) {
    public static final String PRESSAO = "pressao";
    public static final String NEUTRO = "neutro";
    public static final String POSITIVO = "positivo";

    /**
     * classe is not checked against the three constants. Any other text is kept, and only an exact
     * "pressao" counts as pressure.
     */
    public static DsMutadorDef de(String id, JsonObject j) {
        return new DsMutadorDef(id,
                DsJson.str(j, "classe", NEUTRO),
                DsJson.strs(j, "sistemas"),
                DsJson.strs(j, "temas"),
                DsJson.str(j, "nome", "dsc.mut." + id),
                DsJson.str(j, "descricao", "dsc.mut." + id + ".desc"),
                DsJson.str(j, "icone", id),
                DsJson.copia(j));
    }

    /** Vale neste run? Os dois campos so cortam quando preenchidos. */
    public boolean valeEm(String sistema, String temaChave) {
        // E.g. temas ["gelo"] passes only for temaChave "gelo"; an empty list passes any.
        return (sistemas.isEmpty() || sistemas.contains(sistema))
                && (temas.isEmpty() || temas.contains(temaChave));
    }

    public boolean pressao() {
        return PRESSAO.equals(classe);
    }
}

package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfJson;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.google.gson.JsonObject;

/**
 * Resolve a cena COMPLETA ligada a uma cena simples pelo campo {@code completa}
 * da própria cena.
 */
public final class CenaPatamarCompleta {

    /** Campo da cena simples que aponta a completa. */
    public static final String CAMPO = "completa";

    private CenaPatamarCompleta() {
    }

    /** Resolve pelo catálogo atual. */
    public static String de(String chave) {
        return TransformacaoCenas.atual() instanceof TransformacaoInterprete interprete
                ? de(interprete, chave) : null;
    }

    /**
     * A cena completa correspondente a uma cena simples, ou {@code null}. Exige
     * chave {@code patamar_}, campo textual e JSON da completa presente; a raça com
     * cena anterior ligada não usa a completa.
     */
    public static String de(TransformacaoInterprete interprete, String chave) {
        // Only "patamar_" keys can point to a completa scene. Any other key, or a null
        // interpreter, gives null.
        if (interprete == null || chave == null || !chave.startsWith(CenasPatamar.PREFIXO)) return null;
        JsonObject base = interprete.cena(chave);
        String completa = base == null ? null : TfJson.texto(base, CAMPO, null);
        // A completa field that names the scene itself, or a scene missing from the catalog, is
        // ignored.
        if (completa == null || completa.isBlank() || completa.equals(chave)
                || interprete.cena(completa) == null) return null;
        // The whole rest of the key is looked up as a race id. When porId finds no race, the
        // cenaAnterior check does not apply.
        RacaDivina raca = RacaDivina.porId(chave.substring(CenasPatamar.PREFIXO.length()));
        if (raca != null && CenaPatamarCatalogo.anterior(raca)) return null;
        return completa;
    }
}

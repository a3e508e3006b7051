package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Monta as fontes dos shaders: injeta os {@code #define} no fragmento e ajusta a ficha JSON.
 */
public final class LugarFonte {

    /** Quantos indices cabem em cada letra. */
    public static final int FAIXA = 20;

    /** A ultima letra. */
    public static final int ULTIMA = 11;

    private static final String VERSAO = "#version 150";

    private LugarFonte() {
    }

    /** A letra de um indice: uma a cada {@link #FAIXA}, de 0 a {@link #ULTIMA}. */
    public static int letra(int indice) {
        // Indices 0..19 give 0 and 45 gives 2; 300 is clamped to 11 and negatives to 0.
        return Math.max(0, Math.min(ULTIMA, indice / FAIXA));
    }

    /**
     * O fragmento com {@code UD_LETRA} e, se o id nao for negativo, {@code UD_ID} definidos logo apos a linha do
     * {@code #version}.
     */
    public static String fragmento(String proprio, int letra, int id) {
        // Defines must follow the #version line, which GLSL requires first; only its first
        // occurrence counts.
        int versao = proprio.indexOf(VERSAO);
        if (versao < 0) throw new IllegalArgumentException("sem " + VERSAO);
        int fimDaLinha = proprio.indexOf('\n', versao);
        if (fimDaLinha < 0) throw new IllegalArgumentException("arquivo de uma linha");
        return proprio.substring(0, fimDaLinha + 1)
                + "#define UD_LETRA " + letra + "\n"
                + (id < 0 ? "" : "#define UD_ID " + id + "\n")
                + proprio.substring(fimDaLinha + 1);
    }

    /**
     * A mesma ficha com outro fragmento; sem pintura ela perde os samplers e o uniforme "Pintura".
     */
    public static String ficha(String via, String fragmento, boolean semPintura) {
        JsonObject ficha = JsonParser.parseString(via).getAsJsonObject();
        ficha.addProperty("fragment", fragmento);
        if (semPintura) {
            JsonArray uniformes = new JsonArray();
            // The ficha must have a uniforms array whose entries each carry a string name.
            for (JsonElement uniforme : ficha.getAsJsonArray("uniforms")) {
                if (!"Pintura".equals(uniforme.getAsJsonObject().get("name").getAsString())) uniformes.add(uniforme);
            }
            // All samplers are dropped, not only those used by Pintura.
            ficha.add("samplers", new JsonArray());
            ficha.add("uniforms", uniformes);
        }
        return ficha.toString();
    }

    /**
     * Os atributos que a ficha declara.
     */
    public static List<String> atributos(String ficha) {
        List<String> atributos = new ArrayList<>();
        // Every entry of attributes must be a string.
        for (JsonElement a : JsonParser.parseString(ficha).getAsJsonObject().getAsJsonArray("attributes")) {
            atributos.add(a.getAsString());
        }
        return atributos;
    }
}

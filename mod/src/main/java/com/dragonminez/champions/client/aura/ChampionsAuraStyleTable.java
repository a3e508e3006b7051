/*
 * Holds the fixed table of aura styles as Style records, registered in a static block into an
 * insertion-ordered map that is then exposed read-only. Lookups by id go through get, which
 * returns the classica entry for a null or unknown id. RELEASED and RAMPS list the released style
 * ids and the gradient kinds.
 */
package com.dragonminez.champions.client.aura;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Os styles de aura liberados — fonte única dos parâmetros por style que o motor anima.
 *
 * Ramps: {@code quente} e {@code selvagem}.
 */
public final class ChampionsAuraStyleTable {

    private ChampionsAuraStyleTable() {
    }

    // ─────────────────────────── registro por style ───────────────────────────

    public record Style(
            String id,                // chave do style
            String name,              // rótulo de display
            String ramp,             // ramp default (quente/selvagem)
            float[] bands,            // Camadas de Fogo
            float[] shape,            // Formato Chama
            float[] flow,             // Movimento
            float[] glow,             // Ambiente
            float[] size,             // Tamanho: [x, y]
            float frames,
            float crown,
            float veil,
            float[] sparks,           // [densidade, velocidade, tamanho]
            int bolts,              // ramos de relâmpago (0 = desligado)
            float pulse,
            float beat,
            float feixes,
            float heat,
            Map<String, Float> extras) {
    }

    /**
     * LinkedHashMap keeps registration order, so iterating STYLES yields classica, eletrica,
     * lendaria, kaioken.
     */
    private static final Map<String, Style> BY_ID = new LinkedHashMap<>();
    /**
     * Read-only view over BY_ID, assigned at the end of the static block;
     * ChampionsAuraStyles.styleOf checks a layer's auraType against its keys.
     */
    public static final Map<String, Style> STYLES;
    public static final List<String> RELEASED = List.of("classica", "eletrica", "lendaria", "kaioken");

    public static final List<String> RAMPS = List.of("quente", "selvagem");

    static {
        // Arguments are positional in record component order; here frames 0.50, crown 1.00, veil
        // 0.280, sparks [26, 1.0, 1.0] and bolts 0, which the record marks as off.
        put(new Style("classica",  "Clássica",  "quente",
                new float[]{0.00f, 0.50f, 0.70f, 0.97f}, new float[]{0.035f, 0.75f, 0.10f, 1.00f}, new float[]{0.018f, 0.90f}, new float[]{0.55f, 0.06f}, new float[]{2.5f, 1.0f},
                0.50f, 1.00f, 0.280f, new float[]{26f, 1.0f, 1.0f}, 0, 1.00f, 0.00f, 1.00f, 0.70f, Map.of()));
        // bolts is 5 here and 3 for lendaria; classica and kaioken use 0.
        put(new Style("eletrica",  "Elétrica",  "quente",
                new float[]{0.00f, 0.48f, 0.68f, 0.95f}, new float[]{0.030f, 0.90f, 0.12f, 1.08f}, new float[]{0.024f, 1.25f}, new float[]{0.70f, 0.16f}, new float[]{2.65f, 1.0f},
                0.75f, 1.10f, 0.300f, new float[]{40f, 1.4f, 1.1f}, 5, 1.00f, 0.00f, 1.20f, 0.70f, Map.of()));
        put(new Style("lendaria",  "Lendária",  "selvagem",
                new float[]{0.00f, 0.46f, 0.66f, 0.94f}, new float[]{0.030f, 0.85f, 0.16f, 1.12f}, new float[]{0.040f, 1.40f}, new float[]{0.85f, 0.22f}, new float[]{2.95f, 1.12f},
                0.90f, 1.35f, 0.360f, new float[]{48f, 1.6f, 1.3f}, 3, 1.00f, 0.00f, 1.35f, 0.70f, Map.of()));
        // kaioken is the only entry with beat 1.00; the others use 0.00.
        put(new Style("kaioken",   "Kaioken",   "quente",
                new float[]{0.00f, 0.48f, 0.68f, 0.95f}, new float[]{0.030f, 0.85f, 0.12f, 1.05f}, new float[]{0.030f, 1.20f}, new float[]{0.80f, 0.12f}, new float[]{2.55f, 1.02f},
                0.70f, 1.05f, 0.400f, new float[]{30f, 1.2f, 1.0f}, 0, 1.00f, 1.00f, 1.10f, 0.70f, Map.of()));
        STYLES = Collections.unmodifiableMap(BY_ID);
    }

    private static void put(Style s) {
        // A duplicate id would replace the earlier value but keep its original position in the
        // map.
        BY_ID.put(s.id(), s);
    }

    /**
     * Resolve um style pelo id. Style desconhecido/null cai no {@link #FALLBACK}.
     */
    public static Style get(String styleId) {
        // A null id skips the map lookup; an unknown id yields null, so get("x") returns the
        // classica style.
        Style s = styleId == null ? null : BY_ID.get(styleId);
        if (s == null) s = BY_ID.get(FALLBACK);
        return s;
    }

    /**
     * A compile-time constant, so get can use it even though it is declared after the static
     * block.
     */
    public static final String FALLBACK = "classica";
}

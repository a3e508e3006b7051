package com.dragonminez.champions.client.aura;

import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Locale;

/**
 * Escolhe o style de aura por entidade e escala por tier de transformação.
 *
 * <p>Style resolvido: o {@code auraType} da camada (quando é um style conhecido) → kaioken pelo
 * grupo do stack → lendária → elétrica quando há relâmpago → senão clássica.
 */
public final class ChampionsAuraStyles {

    private ChampionsAuraStyles() {
    }

    /** Id do style de aura a usar, pela ordem de prioridade da classe. */
    public static String styleOf(String race, int tier, String auraType,
                                 boolean legendary, String stackGroup, boolean lightning) {
        // A registered auraType wins over every other rule. Null, empty or unknown values fall
        // through to the checks below.
        if (auraType != null && !auraType.isEmpty() && ChampionsAuraStyleTable.STYLES.containsKey(auraType)) return auraType;
        if ("kaioken".equals(stackGroup)) return "kaioken";
        if (legendary) return "lendaria";
        if (lightning) return "eletrica";
        return "classica";
    }

    /**
     * Fatores de tamanho/brilho/faíscas/velocidade por tier de transformação. Curva linear tier 0→7.
     */
    public record Level(float size, float glow, float sparks, float speed) {
    }

    public static Level level(int tier) {
        // The tier is clamped to 0..7, then scaled to 0..1. Tier 4 gives n ≈ 0.571, size ≈ 0.99,
        // glow ≈ 1.04 and speed ≈ 1.06.
        float n = Math.max(0, Math.min(7, tier)) / 7f;
        return new Level(
                0.90f + 0.16f * n,   // size: 0.90 → 1.06
                0.75f + 0.50f * n,   // glow: 0.75 → 1.25
                0.55f + 0.85f * n,   // sparks: 0.55 → 1.40
                0.88f + 0.32f * n);  // speed: 0.88 → 1.20
    }

    /** Style da camada dada, a partir da forma ativa e do stack cuja camada coincide com ela. */
    public static ChampionsAuraStyleTable.Style resolve(StatsData stats, AuraRenderer.AuraLayer layer) {
        var ch = stats.getCharacter();
        FormConfig.FormData form = ch.hasActiveForm() ? ch.getActiveFormData() : null;
        String stack = "";
        if (layer != null && ch.hasActiveStackForm()) {
            FormConfig.FormData stackForm = ch.getActiveStackFormData();
            // The stack group only counts when this layer is the stack's layer, so the base form's
            // layer never resolves to kaioken.
            if (stackForm != null && layer.layerId == stackLayerId(stackForm)) {
                stack = lower(ch.getActiveStackFormGroup());
            }
        }
        // Only the base form's legendary stack count is checked here.
        boolean legendary = form != null && form.getChampionsLegendaryStack() > 0;
        // A null layer passes a null auraType, so the style then comes only from the stack,
        // legendary and lightning rules.
        return ChampionsAuraStyleTable.get(styleOf(lower(ch.getRaceName()), tier(stats),
                layer == null ? null : layer.type, legendary, stack, lightningColor(stats) != null));
    }

    // ─────────── camada principal ───────────

    /**
     * A camada principal: a do stack quando ativo, senão a da forma; sem correspondência, a de menor
     * id.
     */
    public static AuraRenderer.AuraLayer mainLayer(StatsData stats, List<AuraRenderer.AuraLayer> layers) {
        if (layers == null || layers.isEmpty()) return null;
        var ch = stats.getCharacter();
        FormConfig.FormData stackForm = ch.hasActiveStackForm() ? ch.getActiveStackFormData() : null;
        // The stack's layer takes priority. With neither a stack nor a form, the target is layer
        // 0.
        int target = stackForm != null ? stackLayerId(stackForm)
                : formLayerId(ch.hasActiveForm() ? ch.getActiveFormData() : null);
        AuraRenderer.AuraLayer lowest = null;
        for (var l : layers) {
            if (l == null) continue;
            // The first layer whose id matches is returned. Null entries are skipped, and if every
            // entry is null the result is null.
            if (l.layerId == target) return l;
            if (lowest == null || l.layerId < lowest.layerId) lowest = l;
        }
        return lowest;
    }

    // ─────────── relâmpago ───────────

    /**
     * Cor do relâmpago da transformação ativa — o stack tem prioridade sobre a forma base. Sem
     * relâmpago → {@code null}.
     */
    public static float[] lightningColor(StatsData stats) {
        var ch = stats.getCharacter();
        FormConfig.FormData stack = ch.hasActiveStackForm() ? ch.getActiveStackFormData() : null;
        // A null lightning flag counts as false.
        if (stack != null && Boolean.TRUE.equals(stack.getHasLightnings())) return ColorUtils.hexToRgb(stack.getLightningColor());
        FormConfig.FormData form = ch.hasActiveForm() ? ch.getActiveFormData() : null;
        if (form != null && Boolean.TRUE.equals(form.getHasLightnings())) return ColorUtils.hexToRgb(form.getLightningColor());
        return null;
    }

    private static int clampLayer(int layer) {
        // For example, 9 becomes 6 and -2 becomes 0.
        return Math.max(0, Math.min(6, layer));
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** Tier base da lendária, ao qual os stacks somam. */
    static final int LEGENDARY_BASE_TIER = 4;

    /**
     * Tier de transformação ativa (0-7). Lendária com stacks: base {@link #LEGENDARY_BASE_TIER} + até
     * 3 stacks, limitado a 7, nunca abaixo do tier Champions da forma.
     */
    public static int tier(StatsData stats) {
        var ch = stats.getCharacter();
        FormConfig.FormData data = ch.hasActiveForm() ? ch.getActiveFormData() : null;
        if (data == null) return 0;
        int stack = data.getChampionsLegendaryStack();
        if (stack > 0) {
            // Stacks beyond 3 add nothing more. For example, stack 2 with Champions tier 3 gives
            // max(3, 6) = 6, and stack 5 gives 7.
            return Math.max(data.getChampionsTier(), Math.min(7, LEGENDARY_BASE_TIER + Math.min(3, stack)));
        }
        return data.getChampionsTier();
    }

    /** Layer id (0-6) da aura de um stack; sem camada gravada → 1. */
    static int stackLayerId(FormConfig.FormData stackForm) {
        Integer auraLayer = stackForm.getAuraLayer();
        // An unset stack layer defaults to 1 while an unset form layer defaults to 0, so by
        // default they target different layers.
        return clampLayer(auraLayer != null ? auraLayer : 1);
    }

    /** Layer id (0-6) da aura da forma base; sem forma ou sem camada → 0. */
    static int formLayerId(FormConfig.FormData form) {
        return form == null || form.getAuraLayer() == null ? 0 : clampLayer(form.getAuraLayer());
    }
}

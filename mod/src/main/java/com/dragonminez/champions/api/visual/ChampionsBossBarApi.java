/*
 * Exposes boss-bar visuals by forwarding every call to VisualBarApiSupport. Show calls carry
 * Kind.BOSS_BAR and the fixed colour 0xFFE64646, so callers only supply ids, texts, progress and
 * duration. Progress arrives as a double and is narrowed to float before it is passed on.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;

public final class ChampionsBossBarApi {
    private ChampionsBossBarApi() {}

    /**
     * The constant 1 and false passed here are the same in every show method except showGlobal,
     * which passes no trailing flag.
     */
    public static boolean showByName(String playerName, String id, String title, double progress, int durationTicks) {
        return VisualBarApiSupport.show(playerName, ChampionsVisualData.Kind.BOSS_BAR, id, title, (float) progress, 1, 0xFFE64646, durationTicks, false);
    }
    public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr,
                                              double progress, int durationTicks) {
        return VisualBarApiSupport.showLocalized(playerName, ChampionsVisualData.Kind.BOSS_BAR, id, enUs, ptBr, frFr,
                (float) progress, 1, 0xFFE64646, durationTicks, false);
    }
    public static boolean showGlobal(String id, String title, double progress, int durationTicks) {
        return VisualBarApiSupport.showGlobal(ChampionsVisualData.Kind.BOSS_BAR, id, title, (float) progress, 1, 0xFFE64646, durationTicks);
    }
    public static boolean showInstance(String instanceId, String id, String title, double progress, int durationTicks) {
        return VisualBarApiSupport.showInstance(instanceId, ChampionsVisualData.Kind.BOSS_BAR, id, title,
                (float) progress, 1, 0xFFE64646, durationTicks, false);
    }
    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr, double progress, int durationTicks) {
        return VisualBarApiSupport.showLocalizedGlobal(ChampionsVisualData.Kind.BOSS_BAR, id, enUs, ptBr, frFr,
                (float) progress, 1, 0xFFE64646, durationTicks, false);
    }
    /**
     * Updates change only progress and pass the same constant 1 as the show methods; no method
     * here updates the title text.
     */
    public static boolean updateByName(String playerName, String id, double progress) {
        return VisualBarApiSupport.update(playerName, id, (float) progress, 1);
    }
    public static boolean updateGlobal(String id, double progress) {
        return VisualBarApiSupport.updateGlobal(id, (float) progress, 1);
    }
    /**
     * Exists, remove and clear go to VisualBarApiSupport with only the name and id, and no kind is
     * passed to them.
     */
    public static boolean existsByName(String playerName, String id) { return VisualBarApiSupport.exists(playerName, id); }
    public static boolean existsGlobal(String id) { return VisualBarApiSupport.existsGlobal(id); }
    public static boolean removeByName(String playerName, String id) { return VisualBarApiSupport.remove(playerName, id); }
    public static boolean removeGlobal(String id) { return VisualBarApiSupport.removeGlobal(id); }
    public static void clearByName(String playerName) { VisualBarApiSupport.clear(playerName); }
    public static void clearGlobal() { VisualBarApiSupport.clearGlobal(); }
}

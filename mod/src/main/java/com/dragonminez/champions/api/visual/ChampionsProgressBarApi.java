package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;

/** Progress bar API. */
public final class ChampionsProgressBarApi {
    /** Cannot be instantiated. */
    private ChampionsProgressBarApi() { }

    /**
     * Shows a progress bar with the default color.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param title bar title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @param countdown whether to render countdown text
     * @return true when applied
     */
    public static boolean showByName(String playerName, String id, String title, double progress, double maximum,
            int durationTicks, boolean countdown) {
        // 0xFF35C8FF is the fixed fill for every progress bar, and its leading FF alpha byte makes
        // it fully opaque. Progress and maximum are narrowed to float, so whole values above
        // 16,777,216 lose precision; for example, 16,777,217 becomes 16,777,216. Argument checks
        // are left to VisualBarApiSupport, and this class adds only the kind and the color.
        return VisualBarApiSupport.show(playerName, ChampionsVisualData.Kind.PROGRESS_BAR, id, title, (float) progress,
                (float) maximum, 0xFF35C8FF, durationTicks, countdown);
    }

    /**
     * Shows a localized private progress bar.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param enUs English title
     * @param ptBr Portuguese title
     * @param frFr French title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @param countdown whether to render countdown text
     * @return true when applied
     */
    public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr,
            String frFr, double progress, double maximum, int durationTicks, boolean countdown) {
        // This uses the same fixed color and float narrowing as showByName. Each language title is
        // passed through separately.
        return VisualBarApiSupport.showLocalized(playerName, ChampionsVisualData.Kind.PROGRESS_BAR, id, enUs, ptBr, frFr,
                (float) progress, (float) maximum, 0xFF35C8FF, durationTicks, countdown);
    }

    /**
     * Shows a global progress bar with the default color.
     *
     * @param id visual identifier
     * @param title bar title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showGlobal(String id, String title, double progress, double maximum, int durationTicks) {
        // This overload calls the showGlobal variant that takes no countdown flag. Use the
        // six-argument overload to set it.
        return VisualBarApiSupport.showGlobal(ChampionsVisualData.Kind.PROGRESS_BAR, id, title, (float) progress,
                (float) maximum, 0xFF35C8FF, durationTicks);
    }

    /**
     * Shows an instance-scoped progress bar.
     *
     * @param instanceId instance identifier
     * @param id visual identifier
     * @param title bar title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @param countdown whether to render countdown text
     * @return true when applied
     */
    public static boolean showInstance(String instanceId, String id, String title, double progress, double maximum,
            int durationTicks, boolean countdown) {
        // Instance bars keep the caller's countdown flag and use the same fixed color.
        return VisualBarApiSupport.showInstance(instanceId, ChampionsVisualData.Kind.PROGRESS_BAR, id, title,
                (float) progress, (float) maximum, 0xFF35C8FF, durationTicks, countdown);
    }

    /**
     * Shows a global progress bar with optional countdown text.
     *
     * @param id visual identifier
     * @param title bar title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @param countdown whether to render countdown text
     * @return true when applied
     */
    public static boolean showGlobal(String id, String title, double progress, double maximum, int durationTicks,
            boolean countdown) {
        // This is identical to the five-argument showGlobal except that the countdown flag is
        // passed through.
        return VisualBarApiSupport.showGlobal(ChampionsVisualData.Kind.PROGRESS_BAR, id, title, (float) progress,
                (float) maximum, 0xFF35C8FF, durationTicks, countdown);
    }

    /**
     * Shows a global localized progress bar.
     *
     * @param id visual identifier
     * @param enUs English title
     * @param ptBr Portuguese title
     * @param frFr French title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr,
            double progress, double maximum, int durationTicks) {
        // Countdown is fixed to false here. The next overload exposes it.
        return VisualBarApiSupport.showLocalizedGlobal(ChampionsVisualData.Kind.PROGRESS_BAR, id, enUs, ptBr, frFr,
                (float) progress, (float) maximum, 0xFF35C8FF, durationTicks, false);
    }

    /**
     * Shows a global localized progress bar with optional countdown text.
     *
     * @param id visual identifier
     * @param enUs English title
     * @param ptBr Portuguese title
     * @param frFr French title
     * @param progress current progress
     * @param maximum maximum progress
     * @param durationTicks visibility duration, or 0
     * @param countdown whether to render countdown text
     * @return true when applied
     */
    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr,
            double progress, double maximum, int durationTicks, boolean countdown) {
        return VisualBarApiSupport.showLocalizedGlobal(ChampionsVisualData.Kind.PROGRESS_BAR, id, enUs, ptBr, frFr,
                (float) progress, (float) maximum, 0xFF35C8FF, durationTicks, countdown);
    }

    /**
     * Updates a private progress bar value.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param progress current progress
     * @param maximum maximum progress
     * @return true when updated
     */
    public static boolean updateByName(String playerName, String id, double progress, double maximum) {
        // No kind is passed, so the update is keyed on id alone. Only progress and maximum are
        // sent, narrowed to float.
        return VisualBarApiSupport.update(playerName, id, (float) progress, (float) maximum);
    }

    /**
     * Updates a global progress bar value.
     *
     * @param id visual identifier
     * @param progress current progress
     * @param maximum maximum progress
     * @return true when updated
     */
    public static boolean updateGlobal(String id, double progress, double maximum) {
        // This updates the global entry with this id, keyed on id alone like updateByName.
        return VisualBarApiSupport.updateGlobal(id, (float) progress, (float) maximum);
    }

    /** Checks a private progress bar. */ public static boolean existsByName(String playerName, String id) { return VisualBarApiSupport.exists(playerName,id); }
    /** Checks a global progress bar. */ public static boolean existsGlobal(String id) { return VisualBarApiSupport.existsGlobal(id); }
    /** Removes a private progress bar. */ public static boolean removeByName(String playerName,String id) { return VisualBarApiSupport.remove(playerName,id); }
    /** Removes a global progress bar. */ public static boolean removeGlobal(String id) { return VisualBarApiSupport.removeGlobal(id); }
    /** Clears private bars for one player. */ public static void clearByName(String playerName) { VisualBarApiSupport.clear(playerName); }
    /** Clears every global bar. */ public static void clearGlobal() { VisualBarApiSupport.clearGlobal(); }
}

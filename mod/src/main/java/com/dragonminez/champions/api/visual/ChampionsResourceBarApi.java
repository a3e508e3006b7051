package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;

/** Resource bar API. */
public final class ChampionsResourceBarApi {
    /** Cannot be instantiated. */
    private ChampionsResourceBarApi() { }

    /**
     * Shows a private resource bar.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param title bar title
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @param color ARGB fill tint
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showByName(String playerName, String id, String title,
            double current, double maximum, int color, int durationTicks) {
        // Unlike the progress bar API, the fill color comes from the caller and countdown text is
        // always off. Current and maximum are narrowed to float, so whole amounts above 16,777,216
        // are no longer exact.
        return VisualBarApiSupport.show(playerName, ChampionsVisualData.Kind.RESOURCE_BAR, id, title,
                (float) current, (float) maximum, color, durationTicks, false);
    }

    /**
     * Shows a localized private resource bar.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param enUs English title
     * @param ptBr Portuguese title
     * @param frFr French title
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @param color ARGB fill tint
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr,
            String frFr, double current, double maximum, int color, int durationTicks) {
        // Countdown stays off for localized bars too. Each language title is passed separately.
        return VisualBarApiSupport.showLocalized(playerName, ChampionsVisualData.Kind.RESOURCE_BAR, id, enUs, ptBr, frFr,
                (float) current, (float) maximum, color, durationTicks, false);
    }

    /**
     * Shows a global resource bar.
     *
     * @param id visual identifier
     * @param title bar title
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @param color ARGB fill tint
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showGlobal(String id, String title, double current, double maximum, int color, int durationTicks) {
        // Global resource bars use the support overload that takes no countdown flag.
        return VisualBarApiSupport.showGlobal(ChampionsVisualData.Kind.RESOURCE_BAR, id, title, (float) current,
                (float) maximum, color, durationTicks);
    }

    /**
     * Shows an instance-scoped resource bar.
     *
     * @param instanceId instance identifier
     * @param id visual identifier
     * @param title bar title
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @param color ARGB fill tint
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showInstance(String instanceId, String id, String title, double current,
            double maximum, int color, int durationTicks) {
        // Countdown is fixed to false for instance-scoped bars as well.
        return VisualBarApiSupport.showInstance(instanceId, ChampionsVisualData.Kind.RESOURCE_BAR, id, title,
                (float) current, (float) maximum, color, durationTicks, false);
    }

    /**
     * Shows a global localized resource bar.
     *
     * @param id visual identifier
     * @param enUs English title
     * @param ptBr Portuguese title
     * @param frFr French title
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @param color ARGB fill tint
     * @param durationTicks visibility duration, or 0
     * @return true when applied
     */
    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr,
            double current, double maximum, int color, int durationTicks) {
        // The countdown argument is given explicitly as false, matching the other resource bar
        // calls.
        return VisualBarApiSupport.showLocalizedGlobal(ChampionsVisualData.Kind.RESOURCE_BAR, id, enUs, ptBr, frFr,
                (float) current, (float) maximum, color, durationTicks, false);
    }

    /**
     * Updates a private resource bar value.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @return true when updated
     */
    public static boolean updateByName(String playerName, String id, double current, double maximum) {
        // No kind is passed, so this update goes through the same id-keyed path as progress bar
        // updates.
        return VisualBarApiSupport.update(playerName, id, (float) current, (float) maximum);
    }

    /**
     * Updates a global resource bar value.
     *
     * @param id visual identifier
     * @param current current resource amount
     * @param maximum maximum resource amount
     * @return true when updated
     */
    public static boolean updateGlobal(String id, double current, double maximum) {
        // This is the global counterpart of updateByName, keyed on id alone.
        return VisualBarApiSupport.updateGlobal(id, (float) current, (float) maximum);
    }

    /** Checks a private resource bar. */ public static boolean existsByName(String playerName, String id) { return VisualBarApiSupport.exists(playerName,id); }
    /** Checks a global resource bar. */ public static boolean existsGlobal(String id) { return VisualBarApiSupport.existsGlobal(id); }
    /** Removes a private resource bar. */ public static boolean removeByName(String playerName, String id) { return VisualBarApiSupport.remove(playerName,id); }
    /** Removes a global resource bar. */ public static boolean removeGlobal(String id) { return VisualBarApiSupport.removeGlobal(id); }
    /** Clears private resources for one player. */ public static void clearByName(String playerName) { VisualBarApiSupport.clear(playerName); }
    /** Clears every global resource. */ public static void clearGlobal() { VisualBarApiSupport.clearGlobal(); }
}

/*
 * Maps a dash press to a route from the player's role and direction, and checks whether an input
 * falls inside its opening window.
 */
package com.dragonminez.champions.combat;

final class ChampionsDashIntentPolicy {
    enum Role { ATTACKER, VICTIM, NONE }

    enum Route { RUSH, VANISH, DEFENSIVE_VANISH, NATIVE }

    private ChampionsDashIntentPolicy() {}

    static Route route(Role role, boolean backwards) {
        if (role == Role.ATTACKER) return backwards ? Route.VANISH : Route.RUSH;
        if (role == Role.VICTIM && backwards) return Route.DEFENSIVE_VANISH;
        return Route.NATIVE;
    }

    /**
     * Tolerates at least one visible tick and no negative grace, so openedAt 100, visibleTicks 0,
     * graceTicks 3 accepts 100 through 104.
     */
    static boolean acceptsInput(long now, long openedAt, int visibleTicks, int graceTicks) {
        if (now < openedAt) return false;
        long visible = Math.max(1L, visibleTicks);
        long grace = Math.max(0L, graceTicks);
        return now - openedAt <= visible + grace;
    }
}

/*
 * Decides how long a thrown body keeps its throw pose. After an impact it ends 16 ticks later;
 * before one it ends on landing or after 45 ticks from the throw.
 */
package com.dragonminez.champions.client;

import java.util.UUID;

final class GrabThrowPoseLifetime {
    private static final int THROW_TICKS = 45;
    final UUID session;
    final float startedAt;
    float impactAt = -1;
    private boolean airborne;
    private boolean landed;

    GrabThrowPoseLifetime(UUID session, float startedAt) {
        this.session = session;
        this.startedAt = startedAt;
    }

    boolean matches(UUID incoming) {
        return session != null && session.equals(incoming);
    }

    /**
     * A landing counts only after at least one off-ground observation, so a body still on the
     * ground at release does not end its flight at once.
     */
    void observeGround(boolean onGround) {
        if (!onGround) {
            airborne = true;
        } else if (airborne) {
            landed = true;
        }
    }

    boolean expired(float now) {
        return impactAt >= 0
                ? now - impactAt >= 16
                : landed || now - startedAt >= THROW_TICKS;
    }
}

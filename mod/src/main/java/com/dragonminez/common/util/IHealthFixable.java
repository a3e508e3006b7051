package com.dragonminez.common.util;

/**
 * What the mod adds to living entities so health read from a save can be put back after the
 * game clamps it to a maximum not yet restored; the health is put back on the entity's next tick.
 */
public interface IHealthFixable {

    /** Sets the health to restore once the maximum is known; a negative value restores nothing. */
    void dragonminez$setHealthRestorePoint(float health);
}

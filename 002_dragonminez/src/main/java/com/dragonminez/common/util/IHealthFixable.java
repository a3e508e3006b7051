package com.dragonminez.common.util;

/**
 * What the mod adds to living entities so health read from a save can be put back after the
 * game clamps it to a maximum not yet restored. No class implements it, so a check for it is
 * false.
 */
public interface IHealthFixable {

    /** Sets the health to restore once the maximum is known; a negative value restores nothing. */
    void dragonminez$setHealthRestorePoint(float health);
}

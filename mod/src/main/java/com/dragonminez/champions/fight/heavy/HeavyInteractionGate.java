/*
 * Latches each button: once Heavy owns attack or use while that button is physically down,
 * blocking continues after ownership ends until sampleReleases sees the button up, so one long
 * press never reaches both Heavy and the normal action.
 */
package com.dragonminez.champions.fight.heavy;

/** Physical attack/use ownership for the whole armed, startup, channel and recovery span. */
public final class HeavyInteractionGate {
    private boolean attackReleaseRequired;
    private boolean useReleaseRequired;
    private boolean freshAttackPress;

    /** Records a fresh physical attack press. */
    public void pressAttack() { freshAttackPress = true; }
    public boolean hasFreshAttackPress() { return freshAttackPress; }
    public void consumeAttackPress() { freshAttackPress = false; }

    public boolean blockAttack(boolean heavyOwnsAttack, boolean physicallyDown) {
        // The latch is set only while both conditions hold; a press that started before ownership
        // does not set it.
        if (heavyOwnsAttack && physicallyDown) attackReleaseRequired = true;
        return heavyOwnsAttack || attackReleaseRequired;
    }

    public boolean blockUse(boolean heavyOwnsUse, boolean physicallyDown) {
        if (heavyOwnsUse && physicallyDown) useReleaseRequired = true;
        return heavyOwnsUse || useReleaseRequired;
    }

    public void releaseAttack() { attackReleaseRequired = false; }
    public void releaseUse() { useReleaseRequired = false; }

    public void sampleReleases(boolean attackDown, boolean useDown) {
        // Only a button seen up clears its latch, so reading each frame is needed for blocking to
        // end.
        if (!attackDown) releaseAttack();
        if (!useDown) releaseUse();
    }

    public void reset() {
        freshAttackPress = false;
        releaseAttack();
        releaseUse();
    }
}

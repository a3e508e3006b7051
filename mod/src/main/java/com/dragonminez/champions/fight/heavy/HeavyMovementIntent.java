package com.dragonminez.champions.fight.heavy;

/** Suppresses jump and sneak binds while a Heavy press owns the held physical attack. */
public final class HeavyMovementIntent {
    /**
     * Compared by reference. A new player or level drops press ownership.
     */
    private Object player;
    private Object level;
    private boolean ownsPress;
    private boolean jumpHeld;
    private boolean sneakHeld;
    private boolean gameplay;
    private boolean toggleOffset;
    private boolean lastLogicalSneak;
    private boolean sampled;

    /** Marks the current attack press as owned by Heavy. */
    public void begin() { ownsPress = true; }

    /**
     * @param sneakDown whether the physical sneak bind itself is held.
     * @param logicalSneak the local intent enforced this frame, including toggle state.
     * @param toggleSneak whether the player uses toggle-sneak.
     */
    public void sample(Object player, Object level, boolean gameplay, boolean liveAttack, boolean attackBindDown,
            boolean jumpDown, boolean sneakDown, boolean logicalSneak, boolean toggleSneak) {
        if (this.player != player || this.level != level) {
            ownsPress = false;
            this.player = player;
            this.level = level;
        }
        this.gameplay = gameplay;
        // Once ownership is lost here, only begin() restores it.
        if (!gameplay || !liveAttack || !attackBindDown) ownsPress = false;
        // A key held while ownership existed stays blocked until it is released. A press that
        // starts after ownership ended is not blocked.
        jumpHeld = jumpDown && (ownsPress || jumpHeld);
        sneakHeld = sneakDown && (ownsPress || sneakHeld);
        if (!toggleSneak) {
            toggleOffset = false;
        } else if (sneakHeld || (ownsPress && sampled && logicalSneak != lastLogicalSneak)) {
            // Remember the toggled state so the forced frames do not flip the user's sneak.
            toggleOffset = logicalSneak;
        }
        lastLogicalSneak = logicalSneak;
        sampled = true;
    }

    public void interrupt() { ownsPress = false; }

    public boolean blocksJump() { return gameplay && (ownsPress || jumpHeld); }
    public boolean blocksSneak() { return gameplay && (ownsPress || sneakHeld); }

    public boolean jump(boolean requested) { return requested && !blocksJump(); }

    public boolean sneak(boolean desired) {
        if (!gameplay) return desired;
        // Blocked sneaking yields false. Otherwise desired is inverted when toggleOffset is set.
        return !blocksSneak() && desired != toggleOffset;
    }

    public void reset() {
        player = null;
        level = null;
        gameplay = false;
        ownsPress = jumpHeld = sneakHeld = sampled = lastLogicalSneak = toggleOffset = false;
    }
}

/*
 * Tracks one sequence run: a run id, a character string, a progress step, and at most one reserved
 * target with its owner, group, dimension and origin. ensure starts or resyncs the run, reserve
 * claims a target only when none is held and the phase equals progress, and confirm advances
 * progress by exactly one and frees the target. The retry and detach paths also free the target
 * but keep progress and replace the run id, so callers still holding the old run id stop passing
 * matches. The whole state round-trips through a CompoundTag.
 */
package com.dragonminez.common.quest;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/** Progress of one sequence run and its currently reserved target. */
public final class TamagamiSequenceData {
    /**
     * Null means no run; matches, reserve and serializeNBT all treat a null run as an empty state.
     */
    private UUID run;
    private UUID target;
    private UUID group;
    private UUID owner;
    private String character = "";
    private String dimension = "";
    private int progress;
    /**
     * Origin of the reserved target, written by remember and kept after the target is freed until
     * the next reserve or transform overwrites it.
     */
    private int x;
    private int y;
    private int z;

    public UUID run() { return run; }
    public UUID target() { return target; }
    public UUID owner() { return owner; }
    public UUID group() { return group; }
    public String character() { return character; }
    public String dimension() { return dimension; }
    public int progress() { return progress; }
    public BlockPos position() { return new BlockPos(x, y, z); }
    public void clear() { run = null; target = null; owner = null; group = null; character = ""; dimension = ""; progress = 0; x = 0; y = 0; z = 0; }

    public void ensure(String ticket, int seedProgress) {
        // A null run or a different ticket wipes everything and starts a new run at seedProgress;
        // the same ticket keeps the run, and resyncs progress to seedProgress only while no target
        // is held, so an in-flight reservation is never shifted to another step.
        if (run == null || !character.equals(ticket)) { clear(); run = UUID.randomUUID(); character = ticket; progress = seedProgress; return; }
        if (target == null) progress = seedProgress;
    }

    public boolean reserve(UUID expectedTarget, String expectedDimension, BlockPos origin, int phase) {
        // Example: with progress 2, reserve(..., phase 3) returns false and changes nothing; a
        // second reserve while a target is held also fails.
        if (run == null || target != null || progress != phase) return false;
        target = expectedTarget; dimension = expectedDimension; remember(origin);
        return true;
    }

    public boolean reserve(
        UUID expectedTarget, String expectedDimension, BlockPos origin, int phase,
        UUID expectedOwner, UUID expectedGroup
    ) {
        // Owner and group are set only after the base reserve succeeds, so a failed call leaves
        // them untouched.
        if (!reserve(expectedTarget, expectedDimension, origin, phase)) return false;
        owner = expectedOwner;
        group = expectedGroup;
        return true;
    }

    /** Frees a saved target whose owner is not available. */
    public boolean detachIfOwnerUnavailable(boolean ownerAvailable) {
        // Only reservations that recorded an owner (the six-argument reserve) can be detached this
        // way; progress is kept.
        if (target == null || owner == null || ownerAvailable) return false;
        retrySameProgress();
        return true;
    }

    /** Frees the current target so the same progress step can be retried. */
    private void retrySameProgress() {
        // Progress, character, dimension and coordinates stay as they are; only the reservation
        // and the run id change.
        target = null; owner = null; group = null;
        // A new run id invalidates the previous one.
        run = UUID.randomUUID();
    }

    /** Reopens the current step only for a committed defeat of the tracked target in this run. */
    public boolean retryCommittedDefeat(
        UUID expectedRun, UUID expectedTarget, BigDecimal originalHealth, BigDecimal currentHealth
    ) {
        // The defeat check runs first, and the stored character is passed as the ticket, so only
        // run, target and progress are really compared here.
        if (!committedDefeat(originalHealth, currentHealth)
            || !matches(character, expectedRun, expectedTarget, progress)) return false;
        retrySameProgress(); return true;
    }

    /** Reopens the current step when the reservation of the tracked target was canceled. */
    public boolean retryCanceledReservation(String expectedTicket, UUID expectedRun, UUID expectedTarget) {
        if (!matches(expectedTicket, expectedRun, expectedTarget, progress)) return false;
        retrySameProgress(); return true;
    }

    public boolean matches(String expectedTicket, UUID expectedRun, UUID expectedTarget, int phase) {
        // A held target is required, so a run with no reservation never matches.
        return run != null && run.equals(expectedRun) && character.equals(expectedTicket)
            && target != null && target.equals(expectedTarget) && progress == phase;
    }

    /** True when a positive first value is left at exactly zero by the second. */
    public static boolean committedDefeat(BigDecimal originalHealth, BigDecimal currentHealth) {
        // Example: 100 then 0 is true, 100 then 0.5 is false, 0 then 0 is false; signum also
        // treats 0.00 as zero.
        return originalHealth != null && originalHealth.signum() > 0
            && currentHealth != null && currentHealth.signum() == 0;
    }

    public boolean confirm(UUID expectedRun, UUID expectedTarget, int before, int after) {
        // Example: progress 3, confirm(run, target, 3, 4) sets progress to 4 and frees the target
        // while keeping the run id; confirm(..., 3, 5) returns false.
        if (after != before + 1 || !matches(character, expectedRun, expectedTarget, before)) return false;
        target = null; owner = null; group = null; progress = after; return true;
    }

    public void rejectedSpawn(UUID expectedTarget) {
        if (expectedTarget.equals(target)) { target = null; owner = null; group = null; }
    }

    public void transformed(UUID oldTarget, UUID newTarget, BlockPos newOrigin) {
        // Owner, group and run stay, so later matches calls must pass newTarget.
        if (oldTarget.equals(target)) { target = newTarget; remember(newOrigin); }
    }

    public void remember(BlockPos origin) { x = origin.m_123341_(); y = origin.m_123342_(); z = origin.m_123343_(); }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // No run gives an empty tag, which deserializeNBT turns back into the cleared state.
        if (run == null) return tag;
        tag.m_128362_("Run", run); tag.m_128359_("Character", character); tag.m_128405_("Progress", progress);
        if (target != null) tag.m_128362_("Target", target);
        if (owner != null) tag.m_128362_("Owner", owner);
        if (group != null) tag.m_128362_("Group", group);
        tag.m_128359_("Dimension", dimension);
        tag.m_128405_("X", x); tag.m_128405_("Y", y); tag.m_128405_("Z", z);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        clear();
        // Clearing first means a tag without a run or with a blank character leaves the data fully
        // empty.
        if (!tag.m_128403_("Run") || tag.m_128461_("Character").isBlank()) return;
        run = tag.m_128342_("Run"); character = tag.m_128461_("Character");
        // A negative stored progress is read back as 0.
        progress = Math.max(0, tag.m_128451_("Progress"));
        if (tag.m_128403_("Target")) target = tag.m_128342_("Target");
        if (tag.m_128403_("Owner")) owner = tag.m_128342_("Owner");
        if (tag.m_128403_("Group")) group = tag.m_128342_("Group");
        dimension = tag.m_128461_("Dimension"); x = tag.m_128451_("X"); y = tag.m_128451_("Y");
        z = tag.m_128451_("Z");
    }
}

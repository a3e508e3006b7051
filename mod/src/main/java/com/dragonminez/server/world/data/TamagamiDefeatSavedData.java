/*
 * Keeps a saved journal of receipts nested by account, character, run and target, where each
 * receipt is either a defeat that stores its amount as a string or a retry-cancel that stores a
 * cleanup cause. record writes one defeat receipt directly. recordRetryCancelBatchReady stages a
 * whole batch on a copy and swaps the copy in only when every binding passes. releaseForRetry
 * scans one run's receipts against the anchor target of a sequence state and removes the first one
 * that state accepts, through acknowledge, which also prunes emptied parent levels. Each change
 * marks the data dirty so it gets saved.
 */
package com.dragonminez.server.world.data;

import com.dragonminez.common.quest.TamagamiSequenceData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Account/character/run-scoped journal of defeat and retry-cancel receipts. */
public final class TamagamiDefeatSavedData extends SavedData {
    private static final String FILE = "dragonminez_daima7_defeats";
    private static final String DEFEAT = "DEFEAT";
    private static final String RETRY_CANCEL = "RETRY_CANCEL";

    /** Cleanup causes that a retry-cancel receipt may carry. */
    public enum CleanupCause {
        QUEST_TETHER_NO_GUARDIAN,
        QUEST_TETHER_EXCEPTION,
        QUEST_COMBAT_NO_GUARDIAN,
        QUEST_OWNER_CLEANUP
    }

    /** Target binding for a retry-cancel receipt, with its optional predecessor target. */
    public record CleanupBinding(UUID account, String character, UUID run, UUID target, UUID previous) { }

    /**
     * Root of the journal: account UUID string, then character name, then run UUID string, then
     * target UUID string, then the receipt compound. load and a published batch replace it as a
     * whole.
     */
    private CompoundTag receipts = new CompoundTag();

    public static TamagamiDefeatSavedData get(MinecraftServer server) {
        // Fetches the data stored under FILE, building it with load when a saved copy exists and
        // with the constructor otherwise.
        return server.m_129783_().m_8895_().m_164861_(TamagamiDefeatSavedData::load, TamagamiDefeatSavedData::new, FILE);
    }

    public static TamagamiDefeatSavedData load(CompoundTag tag) {
        TamagamiDefeatSavedData data = new TamagamiDefeatSavedData();
        // Copies the stored Receipts compound; an absent key reads as an empty compound, so the
        // journal starts empty.
        data.receipts = tag.m_128469_("Receipts").m_6426_();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Writes a copy, so later edits to receipts cannot alter the tag being saved.
        tag.m_128365_("Receipts", this.receipts.m_6426_());
        return tag;
    }

    // 10 = compound tag type
    private static CompoundTag child(CompoundTag parent, String key) {
        // A key holding any other tag type is overwritten with an empty compound, so the caller
        // always gets a writable level.
        if (!parent.m_128425_(key, 10)) {
            parent.m_128365_(key, new CompoundTag());
        }
        return parent.m_128469_(key);
    }

    private static CompoundTag cleanupChild(CompoundTag parent, String key) {
        // Unlike child, a non-compound value here throws rather than being overwritten; the batch
        // works on a staged copy, so the throw leaves the live receipts unchanged.
        if (parent.m_128441_(key) && !parent.m_128425_(key, 10)) {
            throw new IllegalStateException("Malformed receipt path: " + key);
        }
        return child(parent, key);
    }

    // A missing kind counts as a defeat; a non-string kind matches nothing (8 = string tag type).
    private static String kind(CompoundTag proof) {
        return !proof.m_128441_("Kind") ? DEFEAT : proof.m_128425_("Kind", 8) ? proof.m_128461_("Kind") : "";
    }

    private static boolean knownCleanup(CompoundTag proof) {
        if (!proof.m_128425_("Cause", 8)) return false;
        try {
            CleanupCause.valueOf(proof.m_128461_("Cause"));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static boolean validDefeatProof(CompoundTag proof, UUID target) {
        // A defeat proof needs kind DEFEAT and a string Amount; a PreviousTarget, if present, must
        // be a UUID that differs from the receipt's own target. The amount must then pass
        // committedDefeat with zero remaining, and an Amount such as "abc" fails parsing and
        // yields false.
        if (!DEFEAT.equals(kind(proof)) || !proof.m_128425_("Amount", 8)
                || proof.m_128441_("PreviousTarget")
                && (!proof.m_128403_("PreviousTarget")
                || target.equals(proof.m_128342_("PreviousTarget")))) return false;
        try {
            return TamagamiSequenceData.committedDefeat(new BigDecimal(proof.m_128461_("Amount")),
                    BigDecimal.ZERO);
        } catch (NumberFormatException invalid) {
            return false;
        }
    }

    private static boolean validCancelProof(CompoundTag proof, UUID target) {
        if (!RETRY_CANCEL.equals(kind(proof)) || !knownCleanup(proof) || proof.m_128441_("Amount")) {
            return false;
        }

        // PreviousTarget and CopiedFromPoweredCleanup must appear together: one without the other
        // is invalid, and neither means a plain cancel receipt.
        boolean previous = proof.m_128441_("PreviousTarget");
        boolean marker = proof.m_128441_("CopiedFromPoweredCleanup");
        if (previous != marker) return false;
        if (!previous) return true;

        // 1 = byte tag type
        return proof.m_128403_("PreviousTarget")
                && proof.m_128425_("CopiedFromPoweredCleanup", 1)
                && proof.m_128445_("CopiedFromPoweredCleanup") == (byte) 1
                && !target.equals(proof.m_128342_("PreviousTarget"));
    }

    private static boolean validExistingProof(CompoundTag proof, CleanupBinding binding) {
        if (DEFEAT.equals(kind(proof))) return validDefeatProof(proof, binding.target());
        if (!validCancelProof(proof, binding.target())) return false;
        // The stored predecessor must equal the binding's previous exactly; both being null also
        // counts as a match.
        UUID previous = proof.m_128403_("PreviousTarget") ? proof.m_128342_("PreviousTarget") : null;
        return Objects.equals(previous, binding.previous());
    }

    public boolean record(UUID account, String character, UUID run, UUID target, UUID previous,
                          BigDecimal amount, BigDecimal remaining) {
        // Rejects missing keys, a blank character and any amount that committedDefeat does not
        // treat as a committed defeat.
        if (account == null || character == null || character.isBlank() || run == null || target == null
                || !TamagamiSequenceData.committedDefeat(amount, remaining)) return false;

        CompoundTag proof = new CompoundTag();
        proof.m_128359_("Kind", DEFEAT);
        proof.m_128359_("Amount", amount.toString());
        if (previous != null) proof.m_128362_("PreviousTarget", previous);

        // Replaces any receipt already stored for this target, whatever its kind.
        child(child(child(this.receipts, account.toString()), character), run.toString())
                .m_128365_(target.toString(), proof);
        this.m_77762_();
        return true;
    }

    /**
     * Stage one cleanup cause's binding set on a copy and publish it in a single dirty transition;
     * nothing is published if any binding is invalid or conflicts with an existing receipt.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean recordRetryCancelBatchReady(List<CleanupBinding> bindings, CleanupCause cause) {
        if (bindings == null || bindings.isEmpty() || cause == null) return false;

        for (CleanupBinding binding : bindings) {
            // Every binding is checked before staging starts, so one bad entry rejects the batch;
            // a target equal to its own previous is refused.
            if (binding == null || binding.account() == null || binding.character() == null
                    || binding.character().isBlank() || binding.run() == null
                    || binding.target() == null || binding.target().equals(binding.previous())) return false;
        }

        // All writes go to this copy; returning false, or throwing, leaves receipts untouched.
        CompoundTag staged = this.receipts.m_6426_();
        boolean changed = false;
        for (CleanupBinding binding : bindings) {
            CompoundTag targets = cleanupChild(cleanupChild(cleanupChild(staged,
                    binding.account().toString()), binding.character()), binding.run().toString());

            // An existing compatible receipt is kept as it is and the binding is skipped. A
            // non-compound or incompatible one aborts the whole batch.
            if (targets.m_128441_(binding.target().toString())) {
                if (!targets.m_128425_(binding.target().toString(), 10)
                        || !validExistingProof(targets.m_128469_(binding.target().toString()), binding)) return false;
                continue;
            }

            CompoundTag proof = new CompoundTag();
            proof.m_128359_("Kind", RETRY_CANCEL);
            proof.m_128359_("Cause", cause.name());
            if (binding.previous() != null) {
                proof.m_128362_("PreviousTarget", binding.previous());
                proof.m_128379_("CopiedFromPoweredCleanup", true);
            }
            targets.m_128365_(binding.target().toString(), proof);
            changed = true;
        }

        // When every binding already had a compatible receipt, the method still returns true but
        // does not mark the data dirty.
        if (changed) {
            this.m_77762_();
            this.receipts = staged;
        }
        return true;
    }

    public void acknowledge(UUID account, String character, UUID run, UUID target) {
        // Missing levels read as empty compounds, so an unknown path removes nothing and does not
        // mark the data dirty.
        CompoundTag accounts = this.receipts.m_128469_(account.toString());
        CompoundTag characters = accounts.m_128469_(character);
        CompoundTag targets = characters.m_128469_(run.toString());
        if (!targets.m_128441_(target.toString())) return;

        targets.m_128473_(target.toString());
        // Prunes each parent level that became empty, from the run up to the account.
        if (targets.m_128456_()) characters.m_128473_(run.toString());
        if (characters.m_128456_()) accounts.m_128473_(character);
        if (accounts.m_128456_()) this.receipts.m_128473_(account.toString());
        this.m_77762_();
    }

    /**
     * Release only receipts bound to the current anchor target (or to it as a recorded
     * predecessor); other receipts stay in place.
     */
    public boolean releaseForRetry(UUID account, TamagamiSequenceData state) {
        if (state.run() == null || state.target() == null) return false;

        UUID run = state.run();
        UUID anchor = state.target();
        String character = state.character();

        CompoundTag targets = this.receipts.m_128469_(account.toString())
                .m_128469_(character).m_128469_(run.toString());
        // Iterates over a copy of the keys because acknowledge removes entries from this same
        // compound.
        for (String id : new ArrayList<>(targets.m_128431_())) {
            UUID actual;
            try {
                actual = UUID.fromString(id);
            } catch (IllegalArgumentException invalid) {
                // Keys that are not UUIDs are skipped instead of failing the scan.
                continue;
            }
            if (!targets.m_128425_(id, 10)) continue;

            CompoundTag proof = targets.m_128469_(id);
            if (RETRY_CANCEL.equals(kind(proof))) {
                if (!validCancelProof(proof, actual)) continue;
                boolean exactTarget = anchor.equals(actual);
                boolean copiedPredecessor = proof.m_128471_("CopiedFromPoweredCleanup")
                        && proof.m_128403_("PreviousTarget")
                        && anchor.equals(proof.m_128342_("PreviousTarget"));
                // The state is consulted only when the receipt matches the anchor directly or
                // through its copied predecessor. A rejection moves on to the next receipt.
                if (!exactTarget && !copiedPredecessor
                        || !state.retryCanceledReservation(character, run, anchor)) continue;
                this.acknowledge(account, character, run, actual);
                return true;
            }

            // A defeat receipt qualifies when its own target is the anchor or its PreviousTarget
            // is the anchor.
            if (!validDefeatProof(proof, actual)
                    || !anchor.equals(actual)
                    && (!proof.m_128403_("PreviousTarget")
                    || !anchor.equals(proof.m_128342_("PreviousTarget")))) continue;

            // Safe to parse here because validDefeatProof has already parsed the same string.
            BigDecimal amount = new BigDecimal(proof.m_128461_("Amount"));
            if (state.retryCommittedDefeat(run, anchor, amount, BigDecimal.ZERO)) {
                this.acknowledge(account, character, run, actual);
                return true;
            }
        }
        // False when no receipt in this run was both matching and accepted by the state.
        return false;
    }
}

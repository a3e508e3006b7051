/*
 * Tracks one transformation charge attempt per player UUID on the server, from the first held
 * press to success or cancellation. It reports each step to that player through
 * TransformationPresentationS2C, and the phase values used are 0 start, 1 progress, 2 success, 3
 * cancel or failure and 4 recovery. manual starts or sustains an attempt, tick cancels it once the
 * player's state drifts from what was recorded at start, and completed turns a confirmed attempt
 * into a recovery window that recovering then uses to block new FORM or STACK charges. interrupt
 * also advances a per-player charge revision that canRestoreCharge checks. Each step is mirrored
 * to TransformacaoCinematicService with the same attempt id.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.network.TransformationPresentationS2C;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.common.util.TransformationsHelper;
import com.dragonminez.server.events.players.actionmode.FormModeHandler;
import com.dragonminez.server.events.players.actionmode.StackFormModeHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side state of transformation charge attempts and their recovery windows. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformationPresentationService {
    /**
     * Attempt ids come from incrementAndGet, so the first attempt is 1 and 0 never names an
     * attempt.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * At most one attempt per player; presence of an entry is what marks an attempt as running.
     */
    private static final Map<UUID, Attempt> ACTIVE = new HashMap<>();
    /**
     * Gates are created lazily by manual and survive between attempts; respawn and dimension
     * change reset them in place instead of removing them.
     */
    private static final Map<UUID, TransformationInputGate> INPUTS = new HashMap<>();
    /**
     * Expired windows are not swept by a timer; recovering removes one only when it finds it at
     * zero.
     */
    private static final Map<UUID, TransformationRecovery> RECOVERY = new HashMap<>();
    private static final AtomicLong INTERRUPTION_IDS = new AtomicLong();
    /**
     * Absent entries read as 0, and every interrupt stores a fresh global value of at least 1, so
     * any interrupted player stops matching a revision of 0.
     */
    private static final Map<UUID, Long> CHARGE_REVISIONS = new HashMap<>();

    private static long clock(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Only FORM and STACK are gated, so other action modes never report recovery even while a
     * window is open.
     */
    public static boolean recovering(ServerPlayer player, ActionMode mode) {
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) return false;
        TransformationRecovery recovery = RECOVERY.get(player.m_20148_());
        if (recovery == null) return false;
        if (recovery.remaining(clock(player)) > 0) return true;
        RECOVERY.remove(player.m_20148_());
        return false;
    }

    public static void skip(ServerPlayer player, long attempt) {}

    private static void syncRecovery(ServerPlayer player, TransformationRecovery recovery) {
        // Phase 4 carries the remaining ticks in the progress slot, with an empty key and color 0.
        NetworkHandler.sendToPlayer(new TransformationPresentationS2C(recovery.attempt(), recovery.input(), 4, recovery.remaining(clock(player)), player.m_9236_().m_46472_().m_135782_().toString(), "", 0), player);
    }

    /**
     * The "group/form" string built here is the snapshot compared by manual, tick and completed to
     * detect that the active form changed mid-attempt.
     */
    public static String identity(StatsData stats, ActionMode mode) {
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        return mode == ActionMode.STACK ? c.getActiveStackFormGroup() + "/" + c.getActiveStackForm() : c.getActiveFormGroup() + "/" + c.getActiveForm();
    }

    public static void manual(ServerPlayer player, StatsData stats, boolean held, long input) {
        ActionMode mode = stats.getStatus().getSelectedAction();
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) { cancel(player); return; }
        TransformationInputGate gate = INPUTS.computeIfAbsent(player.m_20148_(), ignored -> new TransformationInputGate());
        if (HitReactions.downed(player)) {
            // Consume the press so it cannot start a charge later.
            if (held) gate.consume(input);
            interrupt(player); stopCharge(stats); return;
        }

        Attempt existing = ACTIVE.get(player.m_20148_());
        if (existing != null) {
            // While an attempt runs, a held press is still consumed so it cannot start a second
            // attempt after this one ends.
            if (held) gate.consume(input);
            // A release keeps the charge only while cargaEmCurso reports this attempt as in
            // progress; any change of fusion, mode, active form or next target cancels instead.
            if ((held || TransformacaoCinematicService.cargaEmCurso(player, existing.id)) && !stats.getStatus().isFused() && mode == existing.mode && existing.initial.equals(identity(stats, mode)) && targetStillEligible(stats, existing))
                stats.getStatus().setActionCharging(true);
            else cancel(player);
            return;
        }

        if (!held) return; // a release alone never starts an attempt.
        // Input ids of zero or below never start an attempt.
        if (input <= 0) { stopCharge(stats); return; }
        if (!gate.consume(input) || recovering(player, mode) || stats.getStatus().isFused()) { stopCharge(stats); return; }
        boolean valid = mode == ActionMode.FORM ? new FormModeHandler().canCharge(player, stats)
                : mode == ActionMode.STACK ? new StackFormModeHandler().canCharge(player, stats) : false;
        if (!valid) { stopCharge(stats); return; }
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        FormConfig.FormData target = mode == ActionMode.STACK ? TransformationsHelper.getNextAvailableStackForm(stats) : TransformationsHelper.getNextAvailableForm(stats);
        // Oozaru targets never get a charge attempt in FORM mode.
        if (target == null || mode == ActionMode.FORM && TransformationsHelper.isOozaruForm(target)) { stopCharge(stats); return; }
        // For STACK the group is the active stack group if one is active, otherwise the selected
        // one; targetStillEligible repeats this exact rule so the two strings compare equal.
        String group = mode == ActionMode.STACK ? (c.hasActiveStackForm() ? c.getActiveStackFormGroup() : c.getSelectedStackFormGroup()) : TransformationsHelper.getTransformTargetGroup(stats);
        // With race "human", group "g" and form "f", FORM mode gives
        // "race.dragonminez.human.form.g.f".
        String key = mode == ActionMode.STACK ? "race.dragonminez.stack.form." + group + "." + target.getName() : "race.dragonminez." + c.getRace() + ".form." + group + "." + target.getName();
        int color = 0xFFA9DFFF;
        // "#FF8800" becomes 0xFF000000 | 0xFF8800 = 0xFFFF8800; a null color or bad hex throws a
        // RuntimeException and the default stays.
        try { color = 0xFF000000 | Integer.parseUnsignedInt(target.getAuraColor().replace("#", ""), 16); } catch (RuntimeException ignored) {}
        // Dimension, initial identity and target are frozen here and rechecked every tick.
        var attempt = new Attempt(IDS.incrementAndGet(), input, mode, player.m_9236_().m_46472_().m_135782_().toString(), identity(stats, mode), group + "/" + target.getName(), key, color);
        ACTIVE.put(player.m_20148_(), attempt);
        send(player, attempt, 0, stats.getResources().getActionCharge(), attempt.key, attempt.color);
        TransformacaoCinematicService.comecar(player, stats, attempt.id, mode, attempt.initial, attempt.target);
    }
    
    private static void send(ServerPlayer player, Attempt attempt, int phase, int progress, String key, int color) {
        NetworkHandler.sendToPlayer(new TransformationPresentationS2C(attempt.id, attempt.input, phase, progress, attempt.dimension, key, color), player);
    }

    /**
     * Clears both the charging flag and the stored charge, so no partial charge carries into a
     * later attempt.
     */
    private static void stopCharge(StatsData stats) { stats.getStatus().setActionCharging(false); stats.getResources().setActionCharge(0); }
    
    /**
     * Recomputes the next target as manual did, so unlocking a form or switching group mid-charge
     * cancels the attempt.
     */
    private static boolean targetStillEligible(StatsData stats, Attempt attempt) {
        FormConfig.FormData next = attempt.mode == ActionMode.STACK ? TransformationsHelper.getNextAvailableStackForm(stats) : TransformationsHelper.getNextAvailableForm(stats);
        String group = attempt.mode == ActionMode.STACK ? (stats.getCharacter().hasActiveStackForm() ? stats.getCharacter().getActiveStackFormGroup() : stats.getCharacter().getSelectedStackFormGroup()) : TransformationsHelper.getTransformTargetGroup(stats);
        return next != null && attempt.target.equals(group + "/" + next.getName());
    }
    
    /**
     * Returns true while charging when no attempt is recorded, and otherwise only when mode and
     * group/form match the recorded target; a downed player is interrupted and gets false.
     */
    public static boolean matchesTarget(ServerPlayer player, ActionMode mode, String group, String form) {
        if (HitReactions.downed(player)) { interrupt(player); return false; }
        boolean charging = StatsProvider.get(StatsCapability.INSTANCE, player).map(s -> s.getStatus().isActionCharging()).orElse(false);
        if (!charging) return false;
        Attempt attempt = ACTIVE.get(player.m_20148_());
        return attempt == null || attempt.mode == mode && attempt.target.equals(group + "/" + form);
    }
    
    /**
     * Phase 1 sends the current action charge; tick calls this every tenth value of f_19797_.
     */
    public static void progress(ServerPlayer player, StatsData stats) {
        Attempt attempt = ACTIVE.get(player.m_20148_());
        if (attempt != null) send(player, attempt, 1, stats.getResources().getActionCharge(), attempt.key, attempt.color);
        if (attempt != null) TransformacaoCinematicService.atualizar(player, stats);
    }
    
    public static void completed(ServerPlayer player, StatsData stats, ActionMode mode, String before) {
        // Removing first makes a repeated completion call a no-op.
        Attempt attempt = ACTIVE.remove(player.m_20148_());
        if (attempt == null) return;
        stopCharge(stats);
        boolean success = attempt.mode == mode && TransformationOutcome.confirmed(attempt.initial, before, identity(stats, mode), attempt.target);
        // A mismatch is reported as phase 3, the same phase cancel uses.
        if (!success) { send(player, attempt, 3, 0, "", 0); TransformacaoCinematicService.cancelar(player, attempt.id); return; }
        
        com.dragonminez.common.stats.character.Character c2 = stats.getCharacter();
        FormConfig.FormData f = mode == ActionMode.STACK ? c2.getActiveStackFormData() : c2.getActiveFormData();
        int color = 0xFFA9DFFF;
        if (f != null && f.getAuraColor() != null) {
            try { color = 0xFF000000 | Integer.parseUnsignedInt(f.getAuraColor().replace("#", ""), 16); } catch (NumberFormatException ignored) {}
        }
        
        // The success message uses the key and aura color of the form now active, not the ones
        // recorded at start.
        String key = mode == ActionMode.STACK ? "race.dragonminez.stack.form." + c2.getActiveStackFormGroup() + "." + c2.getActiveStackForm() : "race.dragonminez." + c2.getRace() + ".form." + c2.getActiveFormGroup() + "." + c2.getActiveForm();
        // Recovery starts only on success and always at the full NORMAL_TICKS.
        TransformationRecovery recovery = TransformationRecovery.start(attempt.id, attempt.input, clock(player), false);
        RECOVERY.put(player.m_20148_(), recovery);
        send(player, attempt, 2, 100, key, color);
        syncRecovery(player, recovery);
        TransformacaoCinematicService.revelar(player, stats, attempt.id);
    }

    /**
     * Does nothing without an attempt, and leaves recovery and charge revision untouched.
     */
    public static void cancel(ServerPlayer player) {
        Attempt attempt = ACTIVE.remove(player.m_20148_());
        if (attempt != null) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(TransformationPresentationService::stopCharge);
            send(player, attempt, 3, 0, "", 0);
            TransformacaoCinematicService.cancelar(player, attempt.id);
        }
    }

    public static long chargeRevision(ServerPlayer player) { return CHARGE_REVISIONS.getOrDefault(player.m_20148_(), 0L); }

    /**
     * A negative revision always passes. Otherwise a revision read as 0, followed by an interrupt
     * storing 5, makes canRestoreCharge(player, 0) false.
     */
    public static boolean canRestoreCharge(ServerPlayer player, long revision) { return revision < 0 || revision == chargeRevision(player); }

    public static void interrupt(ServerPlayer player) {
        if (player == null) return;
        CHARGE_REVISIONS.put(player.m_20148_(), INTERRUPTION_IDS.incrementAndGet());
        // Read before cancel, which removes the entry.
        boolean hadAttempt = ACTIVE.containsKey(player.m_20148_());
        cancel(player);
        boolean hadScene = TransformacaoCinematicService.cancelarCena(player);
        TransformationRecovery recovery = RECOVERY.remove(player.m_20148_());
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            ActionMode mode = stats.getStatus().getSelectedAction();
            // The stored charge is cleared even without an attempt when a FORM or STACK charge is
            // pending.
            boolean formCharge = (mode == ActionMode.FORM || mode == ActionMode.STACK) && (stats.getStatus().isActionCharging() || stats.getResources().getActionCharge() > 0);
            if (formCharge) stopCharge(stats);
            // A stats sync goes out only when something was actually stopped.
            if (hadAttempt || hadScene || formCharge) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });
        // The window is dropped server-side, and the client receives a copy ending now, so
        // remaining reads max(0, min(78, 0)) = 0.
        if (recovery != null) syncRecovery(player, new TransformationRecovery(recovery.attempt(), recovery.input(), clock(player), false));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at END, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if (!player.m_6084_()) { resetSession(player); return; }
        Attempt attempt = ACTIVE.get(player.m_20148_());
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Stats are looked up before this check but only used when an attempt exists.
        if (attempt == null) return;
        if (HitReactions.downed(player)) { interrupt(player); return; }
        // Any drift from the recorded attempt cancels it: charging stopped, fusion, changed
        // action, dimension, active form or next target.
        if (stats == null || !player.m_6084_() || !stats.getStatus().isActionCharging() || stats.getStatus().isFused() || stats.getStatus().getSelectedAction() != attempt.mode || !attempt.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString()) || !attempt.initial.equals(identity(stats, attempt.mode)) || !targetStillEligible(stats, attempt)) { cancel(player); return; }
        if (player.f_19797_ % 10 == 0) progress(player, stats);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_()); CHARGE_REVISIONS.remove(event.getEntity().m_20148_()); INPUTS.remove(event.getEntity().m_20148_()); RECOVERY.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resetSession(player);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resetSession(player);
    }

    /**
     * Charge revisions are not advanced here, unlike interrupt.
     */
    private static void resetSession(ServerPlayer player) {
        cancel(player);
        TransformationInputGate gate = INPUTS.get(player.m_20148_());
        if (gate != null) gate.reset();
        RECOVERY.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { ACTIVE.clear(); INPUTS.clear(); RECOVERY.clear(); CHARGE_REVISIONS.clear(); }

    /**
     * target and initial are "group/form" strings; key and color are the values sent at start and
     * with progress.
     */
    private record Attempt(long id, long input, ActionMode mode, String dimension, String initial, String target, String key, int color) {}
}

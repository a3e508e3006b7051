/*
 * Runs a server-side transformation attempt for each player, from a held key or a scene request
 * through charging to success or cancellation, and sends its phases to the client. manual and
 * abrirDaCena open an Attempt in ACTIVE. The per-tick handler and progress keep it alive or cancel
 * it, and completed closes it by comparing form identities taken before and after. A successful
 * attempt starts a TransformationRecovery window that blocks new form and stack charging until it
 * runs out. interrupt, the reset handlers and the stop handler clear the per-player maps, and
 * interrupt also bumps a charge revision that callers check before restoring charge.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.network.TransformationPresentationS2C;
import com.dragonminez.champions.regras.RegrasGate;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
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

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformationPresentationService {
    /**
     * Source of attempt ids, shared by manual and abrirDaCena, so ids are unique for the server's
     * run.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * At most one open attempt per player; its presence is what tick, progress, completed and
     * cancel act on.
     */
    private static final Map<UUID, Attempt> ACTIVE = new HashMap<>();
    private static final Map<UUID, TransformationInputGate> INPUTS = new HashMap<>();
    private static final Map<UUID, TransformationRecovery> RECOVERY = new HashMap<>();
    private static final AtomicLong INTERRUPTION_IDS = new AtomicLong();
    // Bumped on every interruption so that stale charge restores can be rejected
    private static final Map<UUID, Long> CHARGE_REVISIONS = new HashMap<>();

    /**
     * Long value read from the player's server, used as the time base for recovery windows.
     */
    private static long clock(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    /**
     * Only form and stack modes can be blocked. A locked cinematic charge blocks at once;
     * otherwise an expired recovery is removed lazily here, so RECOVERY may hold stale entries
     * until the next check.
     */
    public static boolean recovering(ServerPlayer player, ActionMode mode) {
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) return false;
        if (TransformacaoCinematicService.cargaTravada(player)) return true;
        TransformationRecovery recovery = RECOVERY.get(player.m_20148_());
        if (recovery == null) return false;
        if (recovery.remaining(clock(player)) > 0) return true;
        RECOVERY.remove(player.m_20148_());
        return false;
    }

    public static void skip(ServerPlayer player, long attempt) {
    }

    /**
     * Phase 4 packet carrying the remaining recovery time, computed from the current clock, with
     * an empty key and colour 0.
     */
    private static void syncRecovery(ServerPlayer player, TransformationRecovery recovery) {
        NetworkHandler.sendToPlayer(new TransformationPresentationS2C(recovery.attempt(), recovery.input(), 4,
                recovery.remaining(clock(player)), player.m_9236_().m_46472_().m_135782_().toString(), "", 0), player);
    }

    /**
     * Builds "group/form" from the active stack or regular form, so a group g with form f gives
     * "g/f". Attempts compare these strings to detect any form change.
     */
    public static String identity(StatsData data, ActionMode mode) {
        Character character = data.getCharacter();
        return mode == ActionMode.STACK
                ? character.getActiveStackFormGroup() + "/" + character.getActiveStackForm()
                : character.getActiveFormGroup() + "/" + character.getActiveForm();
    }

    /**
     * Entry point for held or released key input. It cancels outside form and stack modes, keeps
     * an open attempt charging, or opens a new one when every precondition holds.
     */
    public static void manual(ServerPlayer player, StatsData data, boolean held, long input) {
        ActionMode mode = data.getStatus().getSelectedAction();
        if (mode != ActionMode.FORM && mode != ActionMode.STACK) { cancel(player); return; }
        TransformationInputGate gate = INPUTS.computeIfAbsent(player.m_20148_(), ignored -> new TransformationInputGate());
        // A downed player consumes the held input and is fully interrupted, so the press cannot
        // start a charge later.
        if (HitReactions.downed(player)) {
            if (held) gate.consume(input);
            interrupt(player);
            stopCharge(data);
            return;
        }
        Attempt existing = ACTIVE.get(player.m_20148_());
        if (existing != null) {
            if (held) gate.consume(input);
            // Because && binds tighter, a release only cancels when no cinematic charge is in
            // progress for this attempt. Fusion, a mode switch, a changed form or a lost target
            // cancel in every case.
            if (!held && !TransformacaoCinematicService.cargaEmCurso(player, existing.id) || data.getStatus().isFused()
                    || mode != existing.mode || !existing.initial.equals(identity(data, mode))
                    || !targetStillEligible(data, existing)) { cancel(player); return; }
            data.getStatus().setActionCharging(true);
            return;
        }
        // A release with no open attempt does nothing.
        if (!held) return;
        if (input <= 0L) { stopCharge(data); return; }
        // consume runs first, so the gate records the input even when recovery or fusion then
        // refuses it.
        if (!gate.consume(input) || recovering(player, mode) || data.getStatus().isFused()) {
            stopCharge(data); return;
        }
        boolean valid = mode == ActionMode.FORM ? new FormModeHandler().canCharge(player, data)
                : mode == ActionMode.STACK && new StackFormModeHandler().canCharge(player, data);
        if (!valid) { stopCharge(data); return; }
        Character character = data.getCharacter();
        FormConfig.FormData target = mode == ActionMode.STACK ? TransformationsHelper.getNextAvailableStackForm(data)
                : TransformationsHelper.getNextAvailableForm(data);
        // Oozaru forms can't be reached through a form-mode charge.
        if (target == null || mode == ActionMode.FORM && TransformationsHelper.isOozaruForm(target)) {
            stopCharge(data); return;
        }
        // Stack mode keeps the active stack group if there is one, else the selected group. This
        // matches targetStillEligible, so the stored target stays comparable on later ticks.
        String group = mode == ActionMode.STACK
                ? character.hasActiveStackForm() ? character.getActiveStackFormGroup() : character.getSelectedStackFormGroup()
                : TransformationsHelper.getTransformTargetGroup(data);
        // Translation key, for example race r, group g and form f give
        // "race.dragonminez.r.form.g.f".
        String key = mode == ActionMode.STACK
                ? "race.dragonminez.stack.form." + group + "." + target.getName()
                : "race.dragonminez." + character.getRace() + ".form." + group + "." + target.getName();
        int color = 0xFFA9DFFF;
        // "#FF8800" parses to 0xFF8800 and gets full alpha as 0xFFFF8800. A null colour or a bad
        // hex string falls back to the default light blue.
        try { color = 0xFF000000 | Integer.parseUnsignedInt(target.getAuraColor().replace("#", ""), 16); }
        catch (RuntimeException ignored) {}
        Attempt a = new Attempt(IDS.incrementAndGet(), input, mode, player.m_9236_().m_46472_().m_135782_().toString(),
                identity(data, mode), group + "/" + target.getName(), key, color);
        // The held key charges the new attempt, so tick does not cancel it on its first pass.
        data.getStatus().setActionCharging(true);
        ACTIVE.put(player.m_20148_(), a);
        send(player, a, 0, data.getResources().getActionCharge(), a.key, a.color);
        TransformacaoCinematicService.comecar(player, data, a.id, mode, a.initial, a.target);
    }

    /**
     * Opens a form attempt on behalf of a scene and returns its id, or -1 when any check fails.
     * alvo must equal the current "group/name" target, the cost must be payable and RegrasGate
     * must return null. Unlike manual, it sends no phase 0 packet and does not call comecar.
     */
    static long abrirDaCena(ServerPlayer player, StatsData data, String alvo) {
        if (ACTIVE.containsKey(player.m_20148_()) || recovering(player, ActionMode.FORM)
                || data.getStatus().isFused()) return -1L;
        FormConfig.FormData target = TransformationsHelper.getNextAvailableForm(data);
        if (target == null || TransformationsHelper.isOozaruForm(target)
                || !new FormModeHandler().canCharge(player, data)) return -1L;
        String group = TransformationsHelper.getTransformTargetGroup(data);
        if (!alvo.equals(group + "/" + target.getName()) || !Cena2Custo.podePagar(player, data, target)) return -1L;
        if (RegrasGate.forma(player, group, target.getName(), false) != null) return -1L;
        // Switches the player into form mode and restarts charge at zero, then syncs stats to
        // trackers so clients see the change.
        data.getStatus().setSelectedAction(ActionMode.FORM);
        data.getStatus().setActionCharging(true);
        data.getResources().setActionCharge(0);
        Attempt a = new Attempt(IDS.incrementAndGet(), 0L, ActionMode.FORM,
                player.m_9236_().m_46472_().m_135782_().toString(), identity(data, ActionMode.FORM), alvo,
                "race.dragonminez." + data.getCharacter().getRace() + ".form." + group + "." + target.getName(), 0xFFA9DFFF);
        ACTIVE.put(player.m_20148_(), a);
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return a.id;
    }

    // Phases: 0 start, 1 progress, 2 success, 3 cancelled, 4 recovery
    private static void send(ServerPlayer player, Attempt a, int phase, int progress, String key, int color) {
        NetworkHandler.sendToPlayer(new TransformationPresentationS2C(a.id, a.input, phase,
                progress, a.dimension, key, color), player);
    }

    /**
     * Clearing both the flag and the stored charge keeps tick from seeing a leftover charge.
     */
    private static void stopCharge(StatsData data) {
        data.getStatus().setActionCharging(false); data.getResources().setActionCharge(0);
    }

    /**
     * The attempt stays valid only while the next available form, under the same group rules used
     * when it opened, still equals the stored target.
     */
    private static boolean targetStillEligible(StatsData data, Attempt a) {
        FormConfig.FormData next = a.mode == ActionMode.STACK
                ? TransformationsHelper.getNextAvailableStackForm(data) : TransformationsHelper.getNextAvailableForm(data);
        String group = a.mode == ActionMode.STACK
                ? data.getCharacter().hasActiveStackForm() ? data.getCharacter().getActiveStackFormGroup()
                : data.getCharacter().getSelectedStackFormGroup() : TransformationsHelper.getTransformTargetGroup(data);
        return next != null && a.target.equals(group + "/" + next.getName());
    }

    /**
     * Refuses while downed, and interrupts as a side effect. With no open attempt, any charging
     * player matches. With one open, mode and "group/form" must equal the attempt's.
     */
    public static boolean matchesTarget(ServerPlayer player, ActionMode mode, String group, String form) {
        if (HitReactions.downed(player)) { interrupt(player); return false; }
        if (!StatsProvider.get(StatsCapability.INSTANCE, player).map(stats -> stats.getStatus().isActionCharging()).orElse(false)) return false;
        Attempt a = ACTIVE.get(player.m_20148_());
        return a == null || (a.mode == mode && a.target.equals(group + "/" + form));
    }

    /**
     * Sends phase 1 with the current charge and updates the cinematic, only while an attempt is
     * open.
     */
    public static void progress(ServerPlayer player, StatsData data) {
        Attempt a = ACTIVE.get(player.m_20148_());
        if (a != null) send(player, a, 1, data.getResources().getActionCharge(), a.key, a.color);
        if (a != null) TransformacaoCinematicService.atualizar(player, data);
    }

    /**
     * Removes the attempt before anything else, so a repeat call does nothing. before is the
     * identity from just before the change. Success needs the same mode and
     * TransformationOutcome.confirmed over the initial, before, current and target identities.
     */
    public static void completed(ServerPlayer player, StatsData data, ActionMode mode, String before) {
        Attempt a = ACTIVE.remove(player.m_20148_());
        if (a == null) return;
        stopCharge(data);
        boolean success = a.mode == mode && TransformationOutcome.confirmed(a.initial, before, identity(data, mode), a.target);
        if (!success) {
            send(player, a, 3, 0, "", 0);
            TransformacaoCinematicService.cancelar(player, a.id); return;
        }
        Character character = data.getCharacter();
        FormConfig.FormData form = mode == ActionMode.STACK ? character.getActiveStackFormData() : character.getActiveFormData();
        // Colour and key come from the form now active, not from the stored target. A null or bad
        // colour keeps the default.
        int color = 0xFFA9DFFF;
        if (form != null && form.getAuraColor() != null) {
            try { color = 0xFF000000 | Integer.parseUnsignedInt(form.getAuraColor().replace("#", ""), 16); } catch (NumberFormatException ignored) {}
        }
        String key = mode == ActionMode.STACK ? "race.dragonminez.stack.form." + character.getActiveStackFormGroup() + "." + character.getActiveStackForm()
                : "race.dragonminez." + character.getRace() + ".form." + character.getActiveFormGroup() + "." + character.getActiveForm();
        // Recovery is stored before the phase 2 and phase 4 packets, so recovering already blocks
        // new charges when the client hears of success.
        TransformationRecovery recovery = TransformationRecovery.start(a.id, a.input, clock(player), false);
        RECOVERY.put(player.m_20148_(), recovery);
        send(player, a, 2, 100, key, color);
        syncRecovery(player, recovery);
        TransformacaoCinematicService.revelar(player, data, a.id);
    }

    /**
     * Does nothing without an open attempt. Otherwise it clears charge, sends phase 3 and cancels
     * that attempt's cinematic.
     */
    public static void cancel(ServerPlayer player) {
        Attempt a = ACTIVE.remove(player.m_20148_());
        if (a != null) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(TransformationPresentationService::stopCharge);
            send(player, a, 3, 0, "", 0);
            TransformacaoCinematicService.cancelar(player, a.id);
        }
    }

    /**
     * Players with no interruption yet report 0.
     */
    public static long chargeRevision(ServerPlayer player) {
        return CHARGE_REVISIONS.getOrDefault(player.m_20148_(), 0L);
    }

    /**
     * A negative revision always passes. Otherwise the revision must equal the current one, so a
     * restore captured before an interrupt fails once interrupt has bumped it.
     */
    public static boolean canRestoreCharge(ServerPlayer player, long revision) {
        return revision < 0L || revision == chargeRevision(player);
    }

    /**
     * Records the attempt before cancel removes it, so the stats sync below happens only if
     * something was cleared.
     */
    public static void interrupt(ServerPlayer player) {
        if (player == null) return;
        // The revision is bumped first, so restores keyed to older revisions fail even if the
        // steps below return early.
        CHARGE_REVISIONS.put(player.m_20148_(), INTERRUPTION_IDS.incrementAndGet());
        boolean hadAttempt = ACTIVE.containsKey(player.m_20148_());
        cancel(player);
        boolean hadScene = TransformacaoCinematicService.cancelarCena(player);
        TransformationRecovery recovery = RECOVERY.remove(player.m_20148_());
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> {
            var mode = d.getStatus().getSelectedAction();
            // Charge is cleared only in form or stack mode, and only when a flag or a value is
            // left, so charge in other modes survives.
            boolean formCharge = (mode == ActionMode.FORM || mode == ActionMode.STACK)
                    && (d.getStatus().isActionCharging() || d.getResources().getActionCharge() > 0);
            if (formCharge) stopCharge(d);
            if (hadAttempt || hadScene || formCharge)
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });
        // Resends phase 4 for the removed recovery's attempt, using a record built from the
        // current clock, so the client also drops its recovery display.
        if (recovery != null)
            syncRecovery(player, new TransformationRecovery(recovery.attempt(), recovery.input(), clock(player), false));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // A player who fails the m_6084_ check loses the attempt, input gate state and recovery
        // even with no attempt open.
        if (!player.m_6084_()) { resetSession(player); return; }
        Attempt a = ACTIVE.get(player.m_20148_()); StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (a == null) return;
        if (HitReactions.downed(player)) { interrupt(player); return; }
        // Cancels on any change since the attempt opened: charging stopped, fusion, mode,
        // dimension, starting identity or next target.
        if (data == null || !player.m_6084_() || !data.getStatus().isActionCharging() || data.getStatus().isFused()
                || data.getStatus().getSelectedAction() != a.mode || !a.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || !a.initial.equals(identity(data, a.mode)) || !targetStillEligible(data, a)) { cancel(player); return; }
        // Only tick counts divisible by 10 send progress, for example 10 and 20 but not 15.
        if (player.f_19797_ % 10 == 0) progress(player, data);
    }

    /**
     * Drops all four per-player entries, including the revision, which resetSession keeps.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ACTIVE.remove(event.getEntity().m_20148_()); CHARGE_REVISIONS.remove(event.getEntity().m_20148_());
        INPUTS.remove(event.getEntity().m_20148_()); RECOVERY.remove(event.getEntity().m_20148_());
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resetSession(player);
    }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resetSession(player);
    }

    /**
     * Cancels the attempt, resets the input gate without removing it and drops recovery. Charge
     * revisions are left as they are.
     */
    private static void resetSession(ServerPlayer player) {
        cancel(player); TransformationInputGate gate = INPUTS.get(player.m_20148_()); if (gate != null) gate.reset();
        RECOVERY.remove(player.m_20148_());
    }

    /**
     * Empties every static map so no player state outlasts the server.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear(); INPUTS.clear(); RECOVERY.clear(); CHARGE_REVISIONS.clear();
    }

    /**
     * Snapshot of an attempt: id, triggering input (0 for scene attempts), mode, dimension string,
     * starting identity, "group/name" target, translation key and ARGB colour.
     */
    private record Attempt(long id, long input, ActionMode mode, String dimension, String initial, String target, String key, int color) {}
}

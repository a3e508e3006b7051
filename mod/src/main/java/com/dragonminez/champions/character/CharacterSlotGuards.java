package com.dragonminez.champions.character;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.techniques.Techniques;
import com.dragonminez.common.training.TrainingService;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The list of "wrong moment" states under which switching characters is refused. Kept separate
 * from {@link CharacterSlotService} so the guard logic is one place and the service stays about
 * capturing/restoring data. Every check is soft-guarded: if an optional system isn't loaded the
 * call throws {@link LinkageError}, which we treat as "not in that state" rather than letting it
 * break character selection.
 */
public final class CharacterSlotGuards {

    /** Ticks after the player's last hit on a target during which they still count as fighting. */
    static final int RECENT_HIT_TICKS = 100;

    private CharacterSlotGuards() {
    }

    /**
     * Returns the reason the switch is blocked, as a translation-key suffix, or {@code null} when
     * the player is free to switch. The first matching state decides the returned key.
     */
    public static String blockKey(ServerPlayer player, StatsData data) {
        // A missing player or missing data blocks the switch as "unavailable"; it never allows it.
        if (player == null || data == null) return "unavailable";

        // A pending slot load is checked first, even before death.
        if (CharacterSlotStorageGate.isPending(player)) return "loading";

        // Order decides the key: a dead player who is also fighting reports "dead", not "combat".
        if (!data.getStatus().isAlive()) return "dead";

        // Fusion: fused, mid potara pose, a fusion cinematic or a fusion ghost.
        Status status = data.getStatus();
        // Any potara pose timer above zero counts as mid-fusion, even without being fused yet.
        if (status.isFused() || status.getPotaraPoseTimer() > 0 || check(() -> FusionCinematicService.busy(player)) || check(() -> FusionGhostCompat.isGhost(player))) {
            return "fusion";
        }

        // Scenes and effects: cinematics, finishers, dashes and other scripted sequences.
        if (check(() -> ChampionsCinematicService.isActive(player))
                || check(() -> FinisherService.active(player))
                || check(() -> HeavyCine.active(player))
                || check(() -> PursuitIntercept.active(player))
                || check(() -> ZanzokenDefense.active(player))
                || check(() -> SuperDashService.isActive(player))
                || check(() -> DuelCinematicService.locked(player.m_20148_()))
                || check(() -> PrestigeCinematicService.busy(player))
                || check(() -> GalacticCinematicService.busy(player))
                || check(() -> TravessiaService.busy(player))
                || check(() -> EntradaService.bloqueiaTroca(player))) {
            return "scene";
        }

        // Active or recent fight: combat timer, the combat coordinator, invulnerability after a hit,
        // or a recent exchange.
        if (data.getCooldowns().hasCooldown("CombatTimer")
                || check(() -> ChampionsCombatCoordinator.isBusy(player.m_20148_()))
                || player.f_20916_ > 0
                || recentlyFought(player)) {
            return "combat";
        }
        if (check(() -> CosmosNavigationService.active(player))) {
            return "navigation";
        }
        if (player.m_20159_() || player.m_20160_()) {
            return "riding";
        }

        // Inside an instanced map.
        if (check(() -> ChampionsInstanceService.isInstanced(player))) {
            return "instance";
        }

        // Training in progress.
        if (check(() -> TrainingService.active(player))) {
            return "training";
        }

        // Stunned, posture broken, or mid charge/block/technique windup.
        if (status.isStunned() || player.m_21023_(MainEffects.STUN.get()) || check(() -> ChampionsPostureService.isBroken(player))) {
            return "stunned";
        }
        Techniques techniques = data.getTechniques();
        // Charging, blocking and technique windups are checked last, so a player who is both
        // stunned and charging reports "stunned".
        if (status.isActionCharging() || status.isChargingKi() || status.isBlocking()
                || techniques.isTechniqueCharging() || techniques.isChargeHolding()) {
            return "busy";
        }
        // Reached only when every check passed. A soft check that threw counts as passed.
        return null;
    }

    /**
     * True when the player's last attacker is still alive, or the player hit a living target
     * within the last {@link #RECENT_HIT_TICKS} ticks.
     */
    static boolean recentlyFought(ServerPlayer player) {
        // A living last attacker blocks with no time limit. The tick window applies only to the
        // player's own target.
        LivingEntity attacker = player.m_21188_();
        if (attacker != null && attacker.m_6084_()) return true;
        LivingEntity target = player.m_21214_();
        // With a hit at 1000 and a current count of 1099, the gap is 99, below 100, so the switch
        // is blocked. At 1100 the gap is 100 and it is allowed.
        return target != null && target.m_6084_()
                && player.f_19797_ - player.m_21215_() < RECENT_HIT_TICKS;
    }

    /** Runs a soft-loaded optional check. Any linkage/runtime failure reads as "not in that state". */
    private static boolean check(BooleanSupplier guard) {
        try {
            // Any thrown RuntimeException or LinkageError returns false, so a failing check never
            // blocks a switch.
            return guard.getAsBoolean();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}

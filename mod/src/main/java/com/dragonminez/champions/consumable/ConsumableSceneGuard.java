package com.dragonminez.champions.consumable;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Says when a player is taking part in something where items cannot and must not be used.
 *
 * <p>Each Champions module is asked about its own active state in isolation.
 */
final class ConsumableSceneGuard {

    /**
     * Why using is refused. Carries no message of its own.
     */
    enum Block {
        /** Using is allowed. */
        NONE,
        /** The player cannot use anything at all: dead, dying, a spectator or a fusion ghost. */
        DEAD,
        /** Stunned. Items are blocked until it ends. */
        STUNNED,
        /** In a cinematic, fusion or anything else that owns the player's input, or without a character. */
        BUSY
    }

    private ConsumableSceneGuard() {
    }

    /** What refuses to let {@code player} use a consumable right now, checked in this order. */
    static Block check(ServerPlayer player) {
        // Checks run in a fixed order and the first hit wins. A null player and these four
        // conditions all give DEAD before any module is asked.
        if (player == null || !player.m_6084_() || player.m_21224_() || player.m_5833_()) return Block.DEAD;
        // A fusion ghost uses nothing; a fusion passenger is busy.
        if (ask(() -> FusionGhostCompat.isGhost(player))) return Block.DEAD;
        if (ask(() -> FusionControls.passenger(player))) return Block.BUSY;
        // A player without a created character has no consumables either.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return Block.BUSY;
        // The stun check comes before the scene checks, so a stunned player inside a cinematic
        // reports STUNNED rather than BUSY.
        if (player.m_21023_(MainEffects.STUN.get())) return Block.STUNNED;
        return inScene(player) ? Block.BUSY : Block.NONE;
    }

    /**
     * Whether a scene of any kind owns the player's input right now.
     */
    static boolean inScene(ServerPlayer player) {
        // Each module is asked separately, so one absent or failing module does not hide the
        // others. Evaluation stops at the first true answer.
        return ask(() -> ChampionsCinematicService.isActive(player))
                || ask(() -> FinisherService.active(player))
                || ask(() -> PursuitIntercept.active(player))
                || ask(() -> ZanzokenDefense.active(player))
                || ask(() -> HeavyCine.active(player))
                || ask(() -> TravessiaService.busy(player))
                || ask(() -> DuelCinematicService.locked(player.m_20148_()))
                || ask(() -> PrestigeCinematicService.busy(player))
                || ask(() -> FusionCinematicService.busy(player))
                || ask(() -> GalacticCinematicService.busy(player))
                || ask(() -> {
                    // A null lease, or a lease in a state outside SCENE_LEASES, does not count as
                    // a scene.
                    ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(player.m_20148_());
                    return lease != null && SCENE_LEASES.contains(lease.state());
                });
    }

    /**
     * The coordinator lease states that count as a scene.
     */
    private static final EnumSet<ChampionsCombatCoordinator.State> SCENE_LEASES = EnumSet.of(
            ChampionsCombatCoordinator.State.CINEMATIC_SKILL,
            ChampionsCombatCoordinator.State.FLOW_COMBAT,
            ChampionsCombatCoordinator.State.DASH_CLASH,
            ChampionsCombatCoordinator.State.MELEE_CLASH,
            ChampionsCombatCoordinator.State.GRAB_HOLDER,
            ChampionsCombatCoordinator.State.GRAB_VICTIM);

    /**
     * Answers a question from another module, so an absent module is not a link error.
     * False, rather than a throw, when it is absent or fails.
     */
    private static boolean ask(BooleanSupplier question) {
        // LinkageError covers a module whose classes are missing. A failing question answers
        // false, which means "not blocked", so it never refuses use by itself.
        try {
            return question.getAsBoolean();
        } catch (RuntimeException | LinkageError gone) {
            return false;
        }
    }
}

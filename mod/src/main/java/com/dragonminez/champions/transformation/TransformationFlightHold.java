/*
 * Freezes a flying player in midair on each server tick while a FORM or STACK charge runs, unless
 * a combat, stun or travel state interrupts it. The decision is left to TransformationFlightRules;
 * this class only gathers the inputs and zeroes the velocity.
 */
package com.dragonminez.champions.transformation;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mantém o jogador parado no ar enquanto carrega uma transformação em voo. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TransformationFlightHold {
    private TransformationFlightHold() {
    }

    /**
     * LOWEST priority makes the zeroing run after the other listeners on the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_213877_() || player.m_5833_() || player.m_20159_()) {
            return;
        }
        // A missing capability gives null, which charging treats as not charging, so the later
        // dereferences never see null.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!TransformationFlightRules.charging(data)) {
            return;
        }
        // Any one of these busy states is enough to release the hold and let the player move or
        // fall.
        boolean interrupted = data.getStatus().isStunned()
                || player.m_21023_(MainEffects.STUN.get())
                || ChampionsCombatService.isGrabActive(player)
                || ChampionsCinematicService.isMotionLocked(player)
                || ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || HitReactions.downed(player)
                || TravessiaService.busy(player);
        // Because charging was checked above, transformationCharging is passed as true and
        // sceneOwnsBody as false, so the result reduces to alive, flying and not interrupted.
        // Example: a live, flying, stunned player gets false and is not held.
        if (!TransformationFlightRules.hold(player.m_6084_(), data.getSkills().isSkillActive("fly"),
                interrupted, true, false)) {
            return;
        }
        // Velocity is cleared every tick rather than once, because other movement can set it again
        // between ticks.
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
    }
}

package com.dragonminez.champions.planet;

import com.dragonminez.common.numeric.ChampionsPostureService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Per-creature combat posture. Ticks the posture of planet-scaled, non-player creatures on
 * the server, backfilling their combat profile once a second while it is missing.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetCreatureCombat {

    private PlanetCreatureCombat() {}

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Client-side ticks, players and creatures that planet power has not scaled are left
        // untouched.
        if (living.m_9236_().m_5776_() || living instanceof Player || !PlanetPower.scaled(living)) {
            return;
        }
        // While the posture tag is absent, the backfill is retried only when f_19797_ is a
        // multiple of 20, not on every tick.
        if (!living.getPersistentData().m_128441_("dmz_planet_posture") && living.f_19797_ % 20 == 0) {
            PlanetPower.backfillCombatProfile(living);
        }
        // Posture ticks on every call, even before the backfill has written the tag.
        ChampionsPostureService.tick(living);
    }
}

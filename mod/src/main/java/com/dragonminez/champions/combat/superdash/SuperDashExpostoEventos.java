/*
 * Changes combat rules for targets that SuperDashService reports as exposed: it cancels their
 * block events and multiplies the damage they take by the configured exposed multiplier. Damage is
 * split by health type. Float-health targets are scaled in danoLegado, and exact-health targets
 * are scaled only in danoExato, so no hit is multiplied twice.
 */
package com.dragonminez.champions.combat.superdash;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SuperDashExpostoEventos {

    private SuperDashExpostoEventos() {
    }

    /**
     * The config is read on every call, so a changed multiplier applies to the next hit.
     */
    private static double mult() {
        return ConfigManager.getCombatConfig()
                .getSuperDashV2().exposedDamageMultiplier();
    }

    /**
     * HIGH priority cancels the block before lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void semGuarda(DMZEvent.PlayerBlockEvent event) {
        if (event.getVictim() != null && SuperDashService.exposto(event.getVictim())) {
            event.setCanceled(true);
        }
    }

    /**
     * With a multiplier of 1.5, a 10-point hit becomes 15. LOW priority lets earlier listeners
     * change the amount before scaling.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoLegado(LivingHurtEvent event) {
        LivingEntity alvo = event.getEntity();
        if (alvo == null) return;
        if (!SuperDashService.exposto(alvo)) return;
        // Exact-health targets are handled by danoExato
        if (ChampionsExactHealthService.isExact(alvo)) return;
        event.setAmount((float) (event.getAmount() * mult()));
    }

    /**
     * Uses BigDecimal so large exact values keep their precision, then normalizes the product
     * through ExactNumericPolicy.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void danoExato(ChampionsExactDamageEvent event) {
        LivingEntity alvo = event.target();
        if (alvo == null) return;
        if (!SuperDashService.exposto(alvo)) return;
        if (event.amount() == null) return;
        event.setAmount(ExactNumericPolicy.normalizeComputedDecimal(
                event.amount().multiply(BigDecimal.valueOf(mult()))));
    }
}

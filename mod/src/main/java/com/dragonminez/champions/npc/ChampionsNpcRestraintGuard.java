/*
 * Keeps protected non-player living entities off vehicles they may not ride and refuses one item
 * interaction on them. It does this by cancelling mount and interact events at highest priority,
 * and by re-checking riding state on the server every tenth tick per entity. Both the event
 * handlers and the tick check decide through isProtected and mayRide, so they apply the same
 * rules.
 */
package com.dragonminez.champions.npc;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsNpcRestraintGuard {
    private static final int CHECK_INTERVAL = 10;

    private ChampionsNpcRestraintGuard() {
    }

    /**
     * An entity is protected when the registry key of its type matches dragonminez, or when the
     * hybrid service reports it as a Champions NPC. Players are never protected.
     */
    public static boolean isProtected(Entity entity) {
        if (!(entity instanceof LivingEntity) || entity instanceof Player) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (key != null && "dragonminez".equals(key.m_135827_())) {
            return true;
        }
        return ChampionsHybridNpcService.isChampionsNpc(entity);
    }

    /**
     * An unprotected rider may ride anything. A protected rider may ride only when it is a
     * Champions NPC and the vehicle is a custom NPC entity.
     */
    public static boolean mayRide(Entity rider, Entity vehicle) {
        if (!isProtected(rider)) {
            return true;
        }
        return ChampionsHybridNpcService.isChampionsNpc(rider)
                && ChampionsHybridNpcService.isCustomNpcEntity(vehicle);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMount(EntityMountEvent event) {
        if (event.isMounting() && !mayRide(event.getEntityMounting(), event.getEntityBeingMounted())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLead(PlayerInteractEvent.EntityInteract event) {
        // Only the checked item in hand, used on a protected target, is refused. Every other
        // interaction passes through untouched.
        if (event.getItemStack().m_150930_(Items.f_42655_) && isProtected(event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // With CHECK_INTERVAL 10, the sum of the two per-entity counters must be a multiple of 10,
        // so values 13 and 7 run the check while 13 and 8 skip it.
        LivingEntity entity = event.getEntity();
        // Server side only, staggered per entity so checks spread across ticks
        if (entity.m_9236_().m_5776_()
                || ((entity.f_19797_ + entity.m_19879_()) % CHECK_INTERVAL) != 0) {
            return;
        }
        boolean riding = entity.m_20159_();
        boolean leashed = entity instanceof Mob mob && mob.m_21523_();
        if (!riding && !leashed) {
            return;
        }
        // Rides already in place are checked again each interval, because onMount acts only at the
        // moment of mounting.
        if (riding && !mayRide(entity, entity.m_20202_())) {
            entity.m_8127_();
        }
        if (leashed && isProtected(entity)) {
            ((Mob) entity).m_21455_(true, true);
        }
    }
}

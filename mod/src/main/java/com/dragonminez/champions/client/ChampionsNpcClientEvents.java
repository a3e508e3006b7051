/*
 * Forge client event handlers that adjust how champion NPCs are rendered and sized, and clear
 * their client state. The render Pre handler scales the pose for known NPCs or managed models and
 * records the entity in one of two identity sets, so the Post handler pops the pose only for those
 * entities. The size handler replaces the hitbox with the values from the client view. Each client
 * tick applies flight poses and refreshes the presentation, prunes stale ids every 40 ticks, and
 * clears all state when the level changes or the player logs out.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.duel.client.DuelCinematicClient;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsNpcClientEvents {
    // Non-zero while a scaled host is rendering, so nested models are not scaled twice
    private static final ThreadLocal<Integer> SIMPLE_HOST_DEPTH = ThreadLocal.withInitial(() -> 0);
    /**
     * Identity sets, so an entity's equals method cannot merge different entities.
     */
    private static final Set<Entity> SCALED_HOSTS = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<Entity> SCALED_MODELS = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Holds the level instance itself; a change of reference signals a level switch.
     */
    private static Object lastLevel;

    private ChampionsNpcClientEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        Entity entity = event.getEntity();
        ChampionsCinematicNpcPose.beforeRender(entity);
        // For entities that are neither known NPCs nor boss pictures, only managed-model scaling
        // applies, and it is skipped while a scaled host is rendering.
        if (!ChampionsNpcClientState.isKnown(entity.m_19879_()) && !DuelCinematicClient.isBossPicture(entity)) {
            if (SIMPLE_HOST_DEPTH.get() == 0
                    && ChampionsCustomNpcPresentationBridge.scaleManagedModelIfNeeded(entity, event.getPoseStack())) {
                SCALED_MODELS.add(entity);
            }
            return;
        }
        ChampionsCustomNpcPresentationBridge.refresh(entity);
        // A scaled host raises the depth, and the matching Post handler lowers it again.
        if (ChampionsCustomNpcPresentationBridge.scaleHostIfNeeded(entity, event.getPoseStack())) {
            SCALED_HOSTS.add(entity);
            SIMPLE_HOST_DEPTH.set(SIMPLE_HOST_DEPTH.get() + 1);
        }
    }

    /**
     * The lowest priority runs this pop after other Post handlers, just as the highest-priority
     * Pre runs its scaling first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingRenderPost(RenderLivingEvent.Post<?, ?> event) {
        Entity entity = event.getEntity();
        if (SCALED_HOSTS.remove(entity)) {
            event.getPoseStack().m_85849_();
            // Clamped at zero, so an unmatched Post cannot make the depth negative.
            SIMPLE_HOST_DEPTH.set(Math.max(0, SIMPLE_HOST_DEPTH.get() - 1));
        } else if (SCALED_MODELS.remove(entity)) {
            event.getPoseStack().m_85849_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntitySize(EntityEvent.Size event) {
        if (!Minecraft.m_91087_().m_18695_()) return;
        ChampionsNpcClientState.View view = ChampionsNpcClientState.get(event.getEntity().m_19879_());
        // Without a client view the entity keeps its normal size.
        if (view == null) return;
        event.setNewSize(EntityDimensions.m_20398_(view.hitboxWidth(), view.hitboxHeight()));
        // Eye height is 85 percent of the hitbox height with a floor of 0.1; a height of 2.0 gives
        // 1.7.
        event.setNewEyeHeight(Math.max(0.1F, view.hitboxHeight() * 0.85F));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A level swap that never passes through null still clears all per-level state.
        if (minecraft.f_91073_ != null && lastLevel != null && minecraft.f_91073_ != lastLevel) {
            clearLevelState();
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            if (lastLevel != null) {
                clearLevelState();
            }
            lastLevel = null;
            return;
        }
        lastLevel = minecraft.f_91073_;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            ChampionsNpcClientState.View view = ChampionsNpcClientState.get(entity.m_19879_());
            if (view != null) {
                // While a cinematic owns the entity's pose, the flight model is not applied.
                if (!ChampionsCinematicClientState.ownsPose(entity)) {
                    ChampionsCustomNpcFlightModelBridge.apply(entity, view);
                }
                ChampionsCustomNpcPresentationBridge.refresh(entity);
            }
        }
        // Pruning runs every 40 player ticks and drops entries whose entity id no longer resolves
        // in the level.
        if (minecraft.f_91074_.f_19797_ % 40 != 0) return;
        ChampionsNpcClientState.prune(id -> minecraft.f_91073_.m_6815_(id) != null);
        ChampionsCustomNpcPresentationBridge.prune(id -> minecraft.f_91073_.m_6815_(id) != null);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clearLevelState();
        lastLevel = null;
    }

    private static void clearLevelState() {
        ChampionsNpcClientState.clear();
        ChampionsCustomNpcFlightModelBridge.clear();
        ChampionsCustomNpcPresentationBridge.clear();
        SCALED_HOSTS.clear();
        SCALED_MODELS.clear();
        // Removing the thread-local resets the depth to its initial 0 on the next read.
        SIMPLE_HOST_DEPTH.remove();
    }
}

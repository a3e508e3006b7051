/*
 * Moves client-side entities to the position CosmosEntityGeometry.nearestPosition gives relative
 * to the local player. This runs at the end of every client tick while the player has an active
 * cosmos cell. Logging out clears the client cell.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shifts client-side entities to their nearest position relative to the local player's cosmos cell. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosEntityProjection {
    private CosmosEntityProjection() {}

    /**
     * Entities that implement this also receive the x/z shift, so their own interpolation targets
     * move with them.
     */
    public interface InterpolationShift { void champions$shiftInterpolation(double dx, double dz); }

    /**
     * With no player or level, the given position is returned unchanged.
     */
    public static Vec3 position(Vec3 authoritative) {
        Minecraft client = Minecraft.m_91087_();
        return client.f_91074_ == null || client.f_91073_ == null ? authoritative
                : CosmosEntityGeometry.nearestPosition(client.f_91073_, client.f_91074_.m_20182_(), authoritative);
    }

    public static void project(Entity entity) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Skips the local player and the entity returned by the player's m_20202_.
        if (player == null || entity == player || entity == player.m_20202_()) return;
        Vec3 target = position(entity.m_20182_());
        Vec3 offset = target.m_82546_(entity.m_20182_());
        // Squared length below 1e-8 means under 1e-4 blocks, which counts as no move.
        if (offset.m_82556_() < 1.0e-8D) return;
        entity.m_146884_(entity.m_20182_().m_82549_(offset));
        // The two other stored x fields and two z fields get the same offset as the position, so
        // they stay consistent with the moved entity. The y coordinate is never projected.
        entity.f_19854_ += offset.f_82479_; entity.f_19790_ += offset.f_82479_;
        entity.f_19856_ += offset.f_82481_; entity.f_19792_ += offset.f_82481_;
        if (entity instanceof InterpolationShift interpolated) interpolated.champions$shiftInterpolation(offset.f_82479_, offset.f_82481_);
    }

    public static void projectAll() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null || client.f_91074_ == null || CosmosEntityGeometry.activeCell(client.f_91074_) == null) return;
        ArrayList<Entity> entities = new ArrayList<>();
        // Entities are copied first, so positions are changed only after iteration of the level's
        // collection has finished.
        client.f_91073_.m_104735_().forEach(entities::add);
        entities.forEach(CosmosEntityProjection::project);
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) projectAll();
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forgets the client's cosmos cell on disconnect; without a cell, projectAll does nothing.
        CosmosEntityGeometry.clearClientCell();
    }
}

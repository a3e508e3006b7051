/*
 * Moves a non-player server entity horizontally to the copy of its position nearest the centre of
 * its active periodic cell, taking along everything it carries. tick derives the shift from the
 * cell and CosmosPlanetTerrain.wrap. It checks every member of the group first and calls shift on
 * each member only after all of them pass, so a group is never split. Entities that
 * ChampionsCombatCoordinator reports busy, and ki waves, are left where they are.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CosmosEntityWrap {
    private CosmosEntityWrap() {}

    public static void tick(Entity entity) {
        if (entity instanceof Player || entity.m_213877_() || entity.m_20159_()
                || !(entity.m_9236_() instanceof ServerLevel level) || isBusy(entity)) {
            return;
        }
        CosmosEntityGeometry.Cell cell = CosmosEntityGeometry.activeCell(entity);
        if (cell == null) {
            return;
        }
        int period = cell.period();
        double nearestX = cell.x() + CosmosPlanetTerrain.wrap(entity.m_20185_() - cell.x(), period);
        double nearestZ = cell.z() + CosmosPlanetTerrain.wrap(entity.m_20189_() - cell.z(), period);
        Vec3 shift = new Vec3(nearestX - entity.m_20185_(), 0.0D, nearestZ - entity.m_20189_());
        // A squared length below 1.0E-8 means the entity already sits at its nearest copy.
        if (shift.m_82556_() < 1.0E-8D) {
            return;
        }
        // The entity moves together with all of its passengers, or not at all.
        java.util.List<Entity> group = new ArrayList<>();
        group.add(entity);
        for (Entity passenger : entity.m_146897_()) {
            group.add(passenger);
        }
        // Every member must be a non-player that is in the same level and the same cell and is not
        // busy. Its box, displaced by the shift, must also pass all three level checks, and a
        // single failure cancels the move for the whole group.
        for (Entity requested : group) {
            if (requested instanceof Player || requested.m_213877_() || requested.m_9236_() != level
                    || ChampionsCombatCoordinator.isBusy(requested.m_20148_())
                    || !cell.equals(CosmosEntityGeometry.activeCell(requested))) {
                return;
            }
            AABB moved = requested.m_20191_().m_82383_(shift);
            if (!level.m_46832_(BlockPos.m_274561_(moved.f_82288_, moved.f_82289_, moved.f_82290_),
                    BlockPos.m_274561_(moved.f_82291_, moved.f_82292_, moved.f_82293_))
                    || !level.m_6857_().m_61935_(moved)
                    || level.m_186434_(requested, moved).iterator().hasNext()) {
                return;
            }
        }
        for (Entity requested : group) {
            shift(requested, shift);
        }
    }

    /**
     * Ki waves count as busy, so they are never moved here.
     */
    private static boolean isBusy(Entity entity) {
        return ChampionsCombatCoordinator.isBusy(entity.m_20148_())
                || entity instanceof KiWaveEntity;
    }

    /**
     * Sets the position to the old one plus the shift and adds the matching component to six more
     * fields: x to the first pair, z to the second and y to the third. Mobs also get the two calls
     * below with their new coordinates.
     */
    static void shift(Entity entity, Vec3 shift) {
        entity.m_146884_(entity.m_20182_().m_82549_(shift));
        entity.f_19854_ += shift.f_82479_;
        entity.f_19790_ += shift.f_82479_;
        entity.f_19856_ += shift.f_82481_;
        entity.f_19792_ += shift.f_82481_;
        entity.f_19855_ += shift.f_82480_;
        entity.f_19791_ += shift.f_82480_;
        if (entity instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_21566_().m_6849_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 0.0D);
        }
    }
}

/*
 * Moves server-side, non-player entities that are on a periodic cell back into the cell's base
 * range, along with their passengers. tick finds the entity's active cell, folds the x and z
 * offsets from the cell centre by the cell period, and turns the difference into a horizontal
 * shift. The busy and ki-wave checks come before that. The passenger group moves only when each
 * member passes the level, cell, busy, loaded-chunk, world-border and block-collision checks.
 * shift then moves each member together with its previous-position fields.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.util.PerfR2;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CosmosEntityWrap {
    // When on, the entity's busy check runs only after a wrap shift is found to be needed.
    private static final boolean BUSY_LAST = PerfR2.on("cosmosWrapOrder");

    private CosmosEntityWrap() {
    }

    public static void tick(Entity entity) {
        if (entity instanceof Player || entity.m_213877_() || entity.m_20159_()
                || !(entity.m_9236_() instanceof ServerLevel level)) return;
        // With BUSY_LAST off, the busy lookup runs on every call. With it on, the same check waits
        // until a non-zero shift has been found below.
        if (((BUSY_LAST || !ChampionsCombatCoordinator.isBusy(entity.m_20148_()))
                && !(entity instanceof KiWaveEntity))) {
        CosmosEntityGeometry.Cell cell = CosmosEntityGeometry.activeCell(entity);
        if (cell == null) return;
        int period = cell.period();
        // Only x and z are folded and y is kept, so the shift vector always has a zero y
        // component.
        double x = cell.x() + CosmosPlanetTerrain.wrap(entity.m_20185_() - cell.x(), period);
        double z = cell.z() + CosmosPlanetTerrain.wrap(entity.m_20189_() - cell.z(), period);
        Vec3 shift = new Vec3(x - entity.m_20185_(), 0.0, z - entity.m_20189_());
        // A squared length under 1.0e-8 (under 0.0001 blocks) counts as already inside the range,
        // so nothing moves.
        if (shift.m_82556_() < 1.0e-8) return;
        if (BUSY_LAST && ChampionsCombatCoordinator.isBusy(entity.m_20148_())) return;
        ArrayList<Entity> group = new ArrayList<>();
        group.add(entity);
        entity.m_146897_().forEach(group::add);
        // The entity and its passengers move together only if every member can take the shift; otherwise none moves.
        for (Entity member : group) {
            if (member instanceof Player || member.m_213877_() || member.m_9236_() != level
                    || ChampionsCombatCoordinator.isBusy(member.m_20148_()) || !cell.equals(CosmosEntityGeometry.activeCell(member)))
                return;
            AABB box = member.m_20191_().m_82383_(shift);
            // The moved box must lie in loaded chunks, inside the world border and clear of block
            // collisions. Any one failure aborts the whole group.
            if (level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))
                    && level.m_6857_().m_61935_(box)
                    && !level.m_186434_(member, box).iterator().hasNext()) continue;
            return;
        }
        // Shifting starts only after every member has passed, so the group never ends up split
        // across the wrap.
        for (Entity member : group) shift(member, shift);
        }
    }

    static void shift(Entity entity, Vec3 shift) {
        entity.m_146884_(entity.m_20182_().m_82549_(shift));
        // The old-position fields move by the same amount, so the jump is not treated as movement
        // between the previous and current positions.
        entity.f_19854_ += shift.f_82479_;
        entity.f_19790_ += shift.f_82479_;
        entity.f_19856_ += shift.f_82481_;
        entity.f_19792_ += shift.f_82481_;
        entity.f_19855_ += shift.f_82480_;
        entity.f_19791_ += shift.f_82480_;
        // Navigation is stopped because a path computed before the shift still refers to the old
        // coordinates.
        if (entity instanceof Mob mob) { mob.m_21573_().m_26573_();
            // Reset the move target to the wrapped position so the mob does not head back toward its old target.
            mob.m_21566_().m_6849_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 0.0D);
        }
    }
}

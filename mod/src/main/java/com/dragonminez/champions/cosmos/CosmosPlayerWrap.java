/*
 * Moves a player to a target inside their current cell together with every entity in their mount
 * tree, in two phases. prepare checks each entity's destination and snapshots vehicle links and
 * positions into a Plan; the player must then be moved to target, and commit rechecks the snapshot
 * before shifting the rest by the same offset. Any failed check returns null or false before a
 * member is shifted.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Validated player wrap that also shifts the player's connected mount tree. */
final class CosmosPlayerWrap {
    private record Member(Entity entity, Entity vehicle, Vec3 before) {}

    record Plan(ServerPlayer player, ServerLevel level, CosmosEntityGeometry.Cell cell, Vec3 target,
                Vec3 shift, List<Member> members) {
        boolean commit() {
            // The player must already be in the same level and within 0.0001 of target by
            // m_82557_; members.get(0) is the root recorded by prepare.
            if (player.m_9236_() != level || player.m_20182_().m_82557_(target) >= 0.0001) {
                return false;
            }
            List<Entity> currentTree = new ArrayList<>();
            Entity playerRoot = members.get(0).entity();
            currentTree.add(playerRoot);
            playerRoot.m_146897_().forEach(currentTree::add);
            // A changed member count, or any member whose vehicle, level, tree, cell or pre-move
            // position differs, means the tree changed since prepare.
            if (currentTree.size() != members.size()) return false;
            for (Member member : members) {
                Entity entity = member.entity();
                if (entity.m_213877_() || entity.m_9236_() != level
                        || entity.m_20202_() != member.vehicle()
                        || !currentTree.contains(entity) || !cell.equals(CosmosEntityGeometry.activeCell(entity))
                        || entity != player && !entity.m_20182_().equals(member.before())) {
                    return false;
                }
            }
            // Shifting starts only after every member passed, so a rejected commit moves no one.
            for (Member member : members) {
                if (member.entity() != player) CosmosEntityWrap.shift(member.entity(), shift);
            }
            return true;
        }
    }

    private CosmosPlayerWrap() {}

    static Plan prepare(ServerPlayer player, Vec3 target) {
        CosmosEntityGeometry.Cell cell = CosmosEntityGeometry.activeCell(player);
        if (cell == null || !cell.contains(target)) return null;
        ServerLevel level = player.m_284548_();
        Vec3 shift = target.m_82546_(player.m_20182_());
        // The tree starts at root so vehicles and riders move together; any other player in it
        // rejects the whole wrap.
        Entity root = player.m_20201_();
        List<Entity> tree = new ArrayList<>();
        tree.add(root);
        root.m_146897_().forEach(tree::add);
        List<Member> members = new ArrayList<>();
        for (Entity entity : tree) {
            if (entity instanceof Player && entity != player || entity.m_213877_()
                    || entity.m_9236_() != level
                    || ChampionsCombatCoordinator.isBusy(entity.m_20148_())
                    || !cell.equals(CosmosEntityGeometry.activeCell(entity))) return null;
            // Each box is moved by the same shift and must be loaded between its corners, pass
            // m_61935_ and yield nothing from m_186434_.
            AABB destination = entity.m_20191_().m_82383_(shift);
            boolean loaded = level.m_46832_(BlockPos.m_274561_(
                    destination.f_82288_, destination.f_82289_, destination.f_82290_),
                    BlockPos.m_274561_(destination.f_82291_, destination.f_82292_, destination.f_82293_));
            if (!loaded || !level.m_6857_().m_61935_(destination)
                    || level.m_186434_(entity, destination).iterator().hasNext()) return null;
            members.add(new Member(entity, entity.m_20202_(), entity.m_20182_()));
        }
        // List.copyOf freezes the snapshot, and its first member is root because tree starts with
        // it.
        return new Plan(player, level, cell, target, shift, List.copyOf(members));
    }
}

/*
 * Shows or removes one saga waypoint for a player through the ChampionsCore waypoint API. The
 * shorter show overloads first fill in the player's current dimension, then a plain marker with no
 * detail area and empty detail text. The full form then builds the options and presentation.
 */
package com.dragonminez.champions.quest;

import com.dbchampions.core.api.ChampionsWaypointApi;
import com.dbchampions.core.api.waypoint.Waypoint;
import com.dbchampions.core.api.waypoint.WaypointOptions;
import com.dbchampions.core.api.waypoint.WaypointPresentation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

final class ChampionsCoreWaypointBridge {
    private static final ResourceLocation SAGA = ResourceLocation.fromNamespaceAndPath("dragonminez", "tracked_saga");

    private ChampionsCoreWaypointBridge() {
    }

    static void show(ServerPlayer player, BlockPos position, Component label) {
        if (player == null) return;
        show(player, player.m_9236_().m_46472_(), position, label);
    }

    static void show(ServerPlayer player, ResourceKey<Level> dimension, BlockPos position, Component label) {
        show(player, dimension, position, label, false, Component.m_237119_());
    }

    /** Shows the tracked-saga waypoint through ChampionsCore when that mod is loaded. */
    static void show(ServerPlayer player, ResourceKey<Level> dimension, BlockPos position,
                     Component label, boolean detailArea, Component detail) {
        // Every path checks that championscore is loaded, so without that mod show and remove do
        // nothing; a null player or a null position also returns early.
        if (!ModList.get().isLoaded("championscore") || player == null || position == null) return;
        // detailArea switches two values together: this third argument goes from 20 to 0, and the
        // presentation's third argument goes from 0 to 48.
        WaypointOptions options = new WaypointOptions(
                0xFFEB9B7D,
                0.80F,
                detailArea ? 0.0F : 20.0F,
                1.0F,
                100_000D,
                true,
                true,
                true,
                true);
        WaypointPresentation presentation = new WaypointPresentation(
                detail,
                "minecraft:compass",
                detailArea ? 48.0D : 0.0D,
                null,
                100,
                true,
                0);
// show and remove both use the SAGA id, so remove targets the waypoint that is shown here.
ChampionsWaypointApi.show(player, SAGA, new Waypoint(dimension, position, label, options, presentation));
    }

    static void remove(ServerPlayer player) {
        if (ModList.get().isLoaded("championscore") && player != null) {
ChampionsWaypointApi.remove(player, SAGA);
        }
    }
}

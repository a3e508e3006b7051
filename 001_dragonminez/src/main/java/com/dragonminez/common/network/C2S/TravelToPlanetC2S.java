/*
 * Carries a destination id from client to server and, on the server thread, sends the player back
 * to orbit, into a cosmos destination, or by space pod to a registered destination dimension. The
 * constructor turns null into an empty string, and encode and decode write and read that one
 * string. handle checks in order that there is a sender, that the player is alive and that the
 * cosmos service allows travel, and only then branches on the kind of destination. Cosmos
 * definitions are checked before pod destinations, so a cosmos id always wins over a pod
 * destination with the same id.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

public class TravelToPlanetC2S {
    /**
     * Reserved id built by returnToOrbit; handle tests for it before any lookup, so no destination
     * registered under this id is ever reached.
     */
    private static final String RETURN_TO_ORBIT = "__cosmos_return_to_orbit__";
    private final String destinationId;

    public TravelToPlanetC2S(String destinationId) {
        // A null id becomes "" so that encode always has a string to write.
        this.destinationId = destinationId == null ? "" : destinationId;
    }

    public static TravelToPlanetC2S returnToOrbit() {
        return new TravelToPlanetC2S(RETURN_TO_ORBIT);
    }

    public static void encode(TravelToPlanetC2S msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.destinationId);
    }

    public static TravelToPlanetC2S decode(FriendlyByteBuf buf) {
        // Reads a string of at most 32767 characters, the same bound used for every decoded id.
        return new TravelToPlanetC2S(buf.m_130136_(32767));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // A player without the stats capability counts as alive and is allowed to continue.
            boolean dead = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(stats -> !stats.getStatus().isAlive()).orElse(false);
            if (dead) return;
            if (!ChampionsCosmosService.clientTravelAllowed(player, true)) return;

            if (RETURN_TO_ORBIT.equals(destinationId)) {
                ChampionsCosmosService.returnToOrbit(player);
                return;
            }

            // Cosmos destinations: enter directly from space, otherwise go to orbit first
            if (ChampionsCosmosService.definition(destinationId) != null) {
                String spaceDim = ChampionsCosmosConfig.get().spaceDimension;
                // Compares the current dimension's id text with the configured space dimension; in
                // space the player enters the destination directly.
                boolean inSpace = player.m_9236_().m_46472_().m_135782_().toString().equals(spaceDim);
                if (inSpace) ChampionsCosmosService.enter(player, destinationId);
                else ChampionsCosmosService.orbit(player, destinationId);
                return;
            }

            ServerLevel currentLevel = player.m_284548_();
            SpacePodDestinationDefinition destination = SpacePodDestinationRegistry.getServerDestination(destinationId);
            // Unknown ids, and destinations whose unlock rules reject the player, are dropped
            // without feedback.
            if (destination != null && destination.unlockRules().test(player)) {
                ResourceLocation dimensionLoc = ResourceLocation.m_135820_(destination.dimension());
                // A dimension string that does not parse ends the request.
                if (dimensionLoc == null) return;
                ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionLoc);
                ServerLevel targetLevel = player.f_8924_.m_129880_(dimension);
                // A dimension the server cannot resolve, or the level the player is already in,
                // ends the request.
                if (targetLevel == null || targetLevel == currentLevel) return;
                // Pod travel only proceeds while the player is riding a SpacePodEntity.
                if (!(player.m_20202_() instanceof SpacePodEntity)) return;
                if (DragonCarrierGuard.recusarSaida(player)) return;
                // The arrival position is derived from the player's current position by the
                // destination.
                ChampionsCosmosService.travelWithPod(player, targetLevel, destination.resolvePosition(player.m_20182_()));
            }
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}

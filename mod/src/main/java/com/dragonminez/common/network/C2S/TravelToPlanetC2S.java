/*
 * Server-side handling of a client request to travel to a named destination, sent as one string.
 * The handler runs on the server thread and tries three routes in order: a return-to-orbit
 * sentinel, cosmos destinations, then space pod destinations from the registry. The latter two
 * apply only to a living sender that passes the cosmos travel check.
 */
package com.dragonminez.common.network.C2S;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class TravelToPlanetC2S {

	// Sentinel destination id that asks the server to send the player back to orbit
	private static final String RETURN_TO_ORBIT = "__cosmos_return_to_orbit__";
	private final String destinationId;

	public TravelToPlanetC2S(String destinationId) {
		// Null becomes an empty string so encode always has a string to write.
		this.destinationId = destinationId == null ? "" : destinationId;
	}

	public static TravelToPlanetC2S returnToOrbit() {
		return new TravelToPlanetC2S(RETURN_TO_ORBIT);
	}

	public static void encode(TravelToPlanetC2S msg, FriendlyByteBuf buf) {
		buf.m_130070_(msg.destinationId);
	}

	public static TravelToPlanetC2S decode(FriendlyByteBuf buf) {
		// Reads the id back with a 32767 length cap.
		return new TravelToPlanetC2S(buf.m_130136_(32767));
	}

	public void handle(Supplier<NetworkEvent.Context> context) {
		context.get().enqueueWork(() -> {
			ServerPlayer player = context.get().getSender();
			if (player == null) return;

			// A player without stats data counts as alive and is not blocked here.
			boolean dead = StatsProvider.get(StatsCapability.INSTANCE, player)
					.map(data -> !data.getStatus().isAlive())
					.orElse(false);
			if (dead) return;
			if (!ChampionsCosmosService.clientTravelAllowed(player, true)) return;

			// The sentinel is checked before any lookup, so it never reaches the cosmos or pod
			// registries.
			if (RETURN_TO_ORBIT.equals(this.destinationId)) {
				ChampionsCosmosService.returnToOrbit(player);
				return;
			}
			// A cosmos id wins over a pod destination with the same id. Players already in the
			// configured space dimension enter the destination, and all others are sent to its
			// orbit.
			if (ChampionsCosmosService.definition(this.destinationId) != null) {
				String space = ChampionsCosmosConfig.get().spaceDimension;
				if (player.m_9236_().m_46472_().m_135782_().toString().equals(space)) {
					ChampionsCosmosService.enter(player, this.destinationId);
				} else {
					ChampionsCosmosService.orbit(player, this.destinationId);
				}
				return;
			}
			ServerLevel currentLevel = player.m_284548_();

			SpacePodDestinationDefinition destination =
					SpacePodDestinationRegistry.getServerDestination(this.destinationId);
			if (destination == null) return;
			if (!destination.unlockRules().test(player)) return;

			ResourceLocation targetId = ResourceLocation.m_135820_(destination.dimension());
			if (targetId == null) return;
			ResourceKey<Level> targetKey = ResourceKey.m_135785_(Registries.f_256858_, targetId);
			ServerLevel targetLevel = player.f_8924_.m_129880_(targetKey);
			// Travel only happens to a loaded level other than the current one.
			if (targetLevel == null || targetLevel == currentLevel) return;

			Entity vehicle = player.m_20202_();
			// Pod travel requires the player to be riding a space pod.
			if (!(vehicle instanceof SpacePodEntity)) return;

			Vec3 targetPos = destination.resolvePosition(player.m_20182_());
			ChampionsCosmosService.travelWithPod(player, targetLevel, targetPos);
		});
		context.get().setPacketHandled(true);
	}
}

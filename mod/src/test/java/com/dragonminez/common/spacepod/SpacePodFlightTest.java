package com.dragonminez.common.spacepod;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import org.junit.jupiter.api.Test;

/** A player who boards his space pod and picks Earth on its screen is flown there, pod and all. */
class SpacePodFlightTest {

	@Test
	void thePodFliesItsRiderToEarth() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerLevel chamber = server.getLevel(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "time_chamber")));
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer pilot = new ServerPlayer(server, chamber, new GameProfile(UUID.nameUUIDFromBytes("Pilot".getBytes(StandardCharsets.UTF_8)), "Pilot"));
		server.getPlayerList().addPlayer(pilot);
		SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(chamber);
		pod.m_6034_(pilot.m_20185_() + 1.0, pilot.m_20186_(), pilot.m_20189_());
		chamber.m_7967_(pod);
		// The first use opens the pod, the second seats the player.
		pod.m_6096_(pilot, InteractionHand.MAIN_HAND);
		pod.m_6096_(pilot, InteractionHand.MAIN_HAND);

		new TravelToPlanetC2S("earth").handle(() -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, pilot));
		server.runAllTasks();

		assertSame(server.overworld(), pilot.m_9236_());
		assertSame(pod, pilot.m_20202_());
		assertSame(server.overworld(), pod.m_9236_());
	}
}

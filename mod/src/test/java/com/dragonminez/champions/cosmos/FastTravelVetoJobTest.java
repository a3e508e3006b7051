/*
 * A Forge bus listener cancels CosmosFastTravelEvent.Start for the body id held in vetado, and
 * staff's free start command is run twice on a temporary planet: once with vetado set to its id
 * and once emptied. The player has a created character and an active fly skill, and the body is
 * discovered and unlocked first, so the veto alone decides the outcome. The body is removed and
 * vetado emptied in finally.
 */
package com.dragonminez.champions.cosmos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import host.Launcher;
import java.math.BigDecimal;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** A script's listener vetoes a fast-travel dash to one body (CosmosFastTravelEvent.Start): staff's free start is refused until it lets go. */
class FastTravelVetoJobTest {

	/**
	 * Read by the listener, which stays on the bus after the test; emptying it turns the veto off.
	 */
	private static volatile String vetado = "";

	@Test
	void aVetoedStartDoesNotDash() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "VetoStaff", 2);
		ServerPlayer p = Palco.jogador(server, "VetoViajante", 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		d.getStatus().setHasCreatedCharacter(true);
		d.getSkills().setSkillLevel("fly", 1);
		d.getSkills().setSkillActive("fly", true);
		// A random UUID in the id keeps repeated runs on the same server from clashing.
		CosmosBodyDefinition corpo = ChampionsCosmosService.createTemporary("teste:veto/" + UUID.randomUUID(), "veto",
			CosmosBodyKind.PLANET, ChampionsCosmosConfig.get().surfaceDimension, BigDecimal.valueOf(3_100_000),
			BigDecimal.valueOf(128), BigDecimal.valueOf(3_000_000), BigDecimal.ONE);
		MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, CosmosFastTravelEvent.Start.class,
			e -> { if (e.bodyId().equals(vetado)) e.setCanceled(true); });
		try {
			// Space level looked up from the configured space dimension id.
			ServerLevel espaco = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.parse(ChampionsCosmosConfig.get().spaceDimension)));
			// 5000 blocks off along x from the body.
			p.m_8999_(espaco, corpo.x() + 5000.0, corpo.y(), corpo.z(), 0.0F, 0.0F);
			ChampionsCosmosService.discover(p, corpo.id());
			assertTrue(FastTravelService.unlock(p, corpo.id(), "teste"));

			vetado = corpo.id();
			assertEquals(0, Launcher.runCommand(staff, "/dmzviagem iniciar VetoViajante " + corpo.id() + " gratis"));
			// The refused start returns 0 and reports denied to staff.
			assertEquals("[Viagem rápida] iniciar: denied", Palco.ultima(staff));
			assertFalse(FastTravelService.busy(p));
			vetado = "";
			// With the veto lifted the same command returns 1 and the dash is under way.
			assertEquals(1, Launcher.runCommand(staff, "/dmzviagem iniciar VetoViajante " + corpo.id() + " gratis"), Palco.falas(staff));
			assertTrue(FastTravelService.busy(p));
		} finally {
			vetado = "";
			ChampionsCosmosService.removeTemporary(corpo.id());
		}
	}
}

package com.dragonminez;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.invasion.InvasionDefinition;
import com.dragonminez.champions.invasion.InvasionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.network.C2S.guard.ServerAppearanceRules;
import com.dragonminez.common.numeric.ChampionsExactHealthCapability;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Parts the start joins: the numeric config, the entity types and blocks the code names, the ultimates' techniques. */
class JoinedStartPartsTest {

	private static ServerPlayer behindTheCheck(MinecraftServer server, String name) {
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
		ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
		server.getPlayerList().addPlayer(player);
		return player;
	}

	/** numeric.json, written with the other configs, sets the numeric mode as the configs load; the exact health capability is registered. */
	@Test
	void numericJsonTurnsTheModeOnAsTheConfigsLoad() throws Exception {
		Launcher.start("Visitor");
		assertTrue(ChampionsExactHealthCapability.INSTANCE.isRegistered());
		Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("numeric.json");
		String original = Files.readString(file, StandardCharsets.UTF_8);
		try {
			JsonObject edited = JsonParser.parseString(original).getAsJsonObject();
			edited.addProperty("mode", "exact");
			Files.writeString(file, edited.toString(), StandardCharsets.UTF_8);
			// The running server keeps its mode; the configs load again as between a stop and the next start.
			ConfigManager.load();
			assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();
			assertEquals(ExactNumericPolicy.Mode.EXACT, ExactNumericPolicy.mode());
		} finally {
			Files.writeString(file, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
		}
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}

	/** Every invader the invasions name is a mob of the mod; a Popo master nearby opens the haircut. */
	@Test
	void theInvadersAndPopoExist() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerLevel level = server.overworld();
		assertFalse(InvasionService.definitions().isEmpty());
		for (InvasionDefinition definition : InvasionService.definitions().values()) {
			for (InvasionDefinition.Wave wave : definition.waves()) {
				for (InvasionDefinition.Unit unit : wave.units()) {
					if (unit.entity().startsWith("@")) continue;
					EntityType<?> type = EntityType.m_20632_(unit.entity()).orElse(null);
					assertNotNull(type, unit.entity());
					assertTrue(type.m_20615_(level) instanceof Mob, unit.entity());
				}
			}
		}
		ServerPlayer player = behindTheCheck(server, "HairClient");
		assertFalse(ServerAppearanceRules.popoHaircutInRange(player));
		Entity popo = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", "master_popo")).m_20615_(level);
		popo.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
		level.m_7967_(popo);
		assertTrue(ServerAppearanceRules.popoHaircutInRange(player));
		popo.m_146870_();
	}

	/** The Kikono station and the fuel generator are blocks with their items, and make their block entities. */
	@Test
	void theStationBlocksMakeTheirBlockEntities() {
		Launcher.start("Visitor");
		for (String id : new String[] {"kikono_station", "fuel_generator"}) {
			Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("dragonminez", id));
			assertTrue(block instanceof EntityBlock, id);
			assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("dragonminez", id)), id);
			BlockEntity entity = ((EntityBlock) block).m_142194_(BlockPos.f_121853_, block.m_49966_());
			assertTrue(entity.m_58903_().m_155262_(block.m_49966_()), id);
		}
		assertEquals(MainBlockEntities.KIKONO_STATION_BE.get(), ((EntityBlock) MainBlockEntities.KIKONO_STATION.get())
				.m_142194_(BlockPos.f_121853_, MainBlockEntities.KIKONO_STATION.get().m_49966_()).m_58903_());
	}

	/** Each champions ultimate is a technique an admin can teach with /dmztech give. */
	@Test
	void everyUltimateCanBeTaught() {
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerPlayer admin = behindTheCheck(server, "UltimateTeacher");
		server.getPlayerList().op(admin.m_36316_(), 4);
		for (ChampionsUltimateDefinition ultimate : ChampionsUltimateAttacks.definitions()) {
			assertEquals(1, Launcher.runCommand(admin, "/dmztech give UltimateTeacher " + ultimate.id()), ultimate.id());
			assertTrue(StatsProvider.get(StatsCapability.INSTANCE, admin).orElseThrow(IllegalStateException::new)
					.getTechniques().hasPersonalTechnique(ultimate.id()), ultimate.id());
		}
	}
}

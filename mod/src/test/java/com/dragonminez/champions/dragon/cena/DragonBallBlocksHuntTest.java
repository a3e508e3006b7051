package com.dragonminez.champions.dragon.cena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.server.dragon.DragonCycle;
import com.mojang.authlib.GameProfile;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/**
 * The earth set falls as the mod's dball blocks; the hunter who picks them carries them as the items
 * the mod's own hunt counts, and seating them at the altar starts the summon.
 */
public class DragonBallBlocksHuntTest {

	/** A server whose earth set falls at once around an altar at 0 64 0 on a stone floor, with these wishes. */
	public static MinecraftServer start(String wishes) throws Exception {
		Path config = Path.of("config", "championscore", "dragon.json");
		Files.createDirectories(config.getParent());
		Files.writeString(config, """
				{"sets": {"earth": {"dimension": "minecraft:overworld", "radius": 20, "fallDelaySeconds": 0,
				  "ritualSeconds": 0, "selectionSeconds": 120, "restSeconds": 3600, "wishes": 1}}, "wishes": %s}
				""".formatted(wishes));
		Files.deleteIfExists(Path.of("world", "championscore", "dragons.json"));
		MinecraftServer server = Launcher.start("Visitor").server();
		ServerLevel level = server.overworld();
		for (int x = -21; x <= 21; x++) {
			for (int z = -21; z <= 21; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
		}
		level.m_46597_(new BlockPos(0, 64, 0), CoreBlocks.DRAGON_ALTAR.get().m_49966_());
		level.m_46597_(new BlockPos(200, 63, 200), Blocks.f_50069_.m_49966_());
		return server;
	}

	/**
	 * Stops the server and forgets the set it left summoned at the altar: the cycles saved at the stop and
	 * the dragon file written by {@link #start} (the core writes its defaults again when it is missing).
	 */
	public static void stop(MinecraftServer server) throws Exception {
		try {
			Launcher.stop(server);
		} finally {
			Files.deleteIfExists(Path.of("world", "championscore", "dragons.json"));
			Files.deleteIfExists(Path.of("config", "championscore", "dragon.json"));
		}
	}

	public static ServerPlayer hunter(MinecraftServer server) {
		String name = "Hunt" + Long.toString(System.nanoTime(), 36);
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer p = new ServerPlayer(server, server.overworld(),
				new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
		server.getPlayerList().addPlayer(p);
		p.m_6021_(200.5, 64, 200.5);
		return p;
	}

	/** Lets the set fall, walks the hunter over each ball, then has him use the altar. */
	public static DragonCycle.State hunt(MinecraftServer server, ServerPlayer hunter, Runnable afterPicking) {
		ticks(server, 30);
		DragonCycle.State fallen = ChampionsDragonApi.snapshot("earth");
		for (DragonCycle.Ball b : fallen.balls()) {
			hunter.m_6021_(b.position().x() + 0.5, b.position().y(), b.position().z() + 0.5);
			ticks(server, 10);
		}
		afterPicking.run();
		hunter.m_6021_(1.5, 65, 0.5);
		BlockPos altar = new BlockPos(0, 64, 0);
		server.overworld().m_8055_(altar).m_60664_(server.overworld(), hunter, InteractionHand.MAIN_HAND,
				new BlockHitResult(new Vec3(0.5, 65, 0.5), Direction.UP, altar, false));
		return fallen;
	}

	static void ticks(MinecraftServer server, int n) {
		for (int i = 0; i < n; i++) Launcher.tick(server);
	}

	@Test
	void theBallsFallAsBlocksAndTheirCarrierSummons() throws Exception {
		MinecraftServer server = start("[]");
		try {
			ServerPlayer hunter = hunter(server);
			ServerLevel level = server.overworld();

			ticks(server, 30);
			DragonCycle.State fallen = ChampionsDragonApi.snapshot("earth");
			assertEquals(DragonCycle.Phase.SURGE, fallen.phase());
			for (DragonCycle.Ball b : fallen.balls()) {
				BlockPos at = new BlockPos(b.position().x(), b.position().y(), b.position().z());
				assertEquals(new ResourceLocation("dragonminez", "dball" + b.star()),
						ForgeRegistries.BLOCKS.getKey(level.m_8055_(at).m_60734_()));
			}

			hunt(server, hunter, () -> {
				assertEquals(0x7F, CenaDragao.mascaraNativa(hunter, "earth"));
				for (DragonCycle.Ball b : fallen.balls()) {
					assertTrue(level.m_8055_(new BlockPos(b.position().x(), b.position().y(), b.position().z())).m_60795_());
				}
			});
			assertEquals(DragonCycle.Phase.RITUAL, ChampionsDragonApi.snapshot("earth").phase());
			assertEquals(0, CenaDragao.mascaraNativa(hunter, "earth"));
		} finally {
			stop(server);
		}
	}
}

package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Twelve seconds after the commander's descent his bombardment marks the ground under the player and takes 18% of his health. */
class InvasaoBombardeioJobTest {

	private static boolean ate(MinecraftServer server, int passos, BooleanSupplier feito) throws InterruptedException {
		for (int i = 0; i < passos; i++) {
			if (feito.getAsBoolean()) return true;
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
		return feito.getAsBoolean();
	}

	@Test
	void theCommandersBombardmentHitsThePlayerStandingOnItsMark() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvBombas", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// Acts time out after a second (the lieutenant has no fury); the commander's descent lasts a second.
			JsonObject c = JsonParser.parseString(original).getAsJsonObject();
			c.getAsJsonObject("tempos").addProperty("atoLimiteS", 1);
			c.getAsJsonObject("chefes").addProperty("furiaTenenteS", 0);
			c.getAsJsonObject("cena").addProperty("comandanteS", 1);
			Files.writeString(config, c.toString(), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_bombas.json"), "{\"id\":\"invasao_bombas\","
					+ "\"prepareSeconds\":0,\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,"
					+ "\"maxDistance\":8,\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,"
					+ "\"damagePerPlayer\":0,\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_bombas"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			assertTrue(ate(server, 240, () -> sala.ato() == InvasaoAto.COMANDANTE), sala.ato() + "\n" + Palco.falas(op));

			// The player stands still at full health until the first mark explodes under him. The marks follow the room's
			// real-time clock, so the server ticks one at a time at its own pace until the blow lands (a minute at most).
			// (His health is filled before each tick, so only a blow of a sixth or more stands out, whatever else hits him.)
			float cheia = op.m_21233_();
			boolean ferido = false;
			for (int i = 0; i < 1200 && !ferido; i++) {
				if (op.m_21223_() > cheia * 0.85F) op.m_21153_(cheia);
				Thread.sleep(50);
				Palco.ticks(server, 1);
				ferido = op.m_21223_() <= cheia * 0.85F;
			}
			assertTrue(ferido, Palco.falas(op));
			assertEquals(cheia * 0.82F, op.m_21223_(), 0.05F * cheia);
		} finally {
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

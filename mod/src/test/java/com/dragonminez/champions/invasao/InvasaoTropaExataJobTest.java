/*
 * Switches numeric.json to exact mode by writing the file, unlocking ExactNumericPolicy and
 * reloading ConfigManager. It then starts a one-soldier invasion and polls for that soldier, which
 * must use exact health. Light player blows follow, counted only when the hit call reports
 * success. The soldier must survive the first seven and fall to the eighth, and the room must
 * credit eight own hits and one kill. Cleanup undoes the setup in reverse order: end the invasion,
 * restore and reload the file, lock the mode. After that the policy must be back in LEGACY.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Launcher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** In the EXACT numeric mode an invasion soldier falls to the eighth player hit, whatever its health; each hit and the kill are credited. */
class InvasaoTropaExataJobTest {

	@Test
	void aSoldierFallsToItsEighthHitAndTheHitsAndKillAreCredited() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvTropaExata", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path numeric = dmz.resolve("numeric.json");
		// The original text is kept so the finally block can write back exactly what was on disk.
		String original = Files.readString(numeric, StandardCharsets.UTF_8);
		try {
			JsonObject exact = JsonParser.parseString(original).getAsJsonObject();
			exact.addProperty("mode", "exact");
			Files.writeString(numeric, exact.toString(), StandardCharsets.UTF_8);
			// The mode is unlocked before ConfigManager.load(), and the finally block reloads
			// before locking it again; the assertion after cleanup depends on that order.
			ExactNumericPolicy.unlockMode();
			ConfigManager.load();

			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_tropa.json"), "{\"id\":\"invasao_tropa\",\"prepareSeconds\":0,"
					+ "\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,"
					+ "\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,"
					+ "\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_tropa"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			LivingEntity soldado = null;
			// Up to 240 rounds, about a minute; the scan keeps a live entity whose UUID is among
			// the room's units, and the wave has a count of 1.
			for (int i = 0; i < 240 && soldado == null; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
				for (Entity e : op.m_284548_().m_8583_())
					if (e instanceof LivingEntity le && le.m_6084_() && sala.unidades().contains(le.m_20148_())) soldado = le;
			}
			assertNotNull(soldado, sala.ato() + "\n" + Palco.falas(op));
			// The room's health of "1000" does not matter here, since exact mode fixes the fall at
			// the eighth landed hit.
			assertTrue(ChampionsExactHealthService.isExact(soldado));

			// Light blows, a quarter second apart: seven that land leave him standing, the eighth fells him.
			// (His fight rhythm may guard or dodge a blow on a random roll, which cancels it whole: only landed blows count.)
			int golpe = 0;
			// Up to 40 attempts to land 8 hits. Each attempt first asserts the soldier is still
			// standing, so falling early fails with the number of the hit about to be tried.
			for (int tentativa = 0; tentativa < 40 && golpe < 8; tentativa++) {
				assertFalse(soldado.m_21224_(), "caiu antes do golpe " + (golpe + 1));
				soldado.f_19802_ = 0;
				// The count rises only when the call returns true, so guarded or dodged attempts
				// use up one of the 40 tries without counting.
				if (soldado.m_6469_(op.m_269291_().m_269075_(op), 1.0F)) golpe++;
				Thread.sleep(250);
				// One tick between attempts, plus 250 ms of real time, paces the blows a quarter
				// second apart.
				Palco.ticks(server, 1);
			}
			assertEquals(8, golpe);
			assertTrue(soldado.m_21224_(), ChampionsExactHealthService.current(soldado) + "");
			// Compared with a 1e-9 tolerance because golpesProprios returns a double.
			assertEquals(8.0, sala.golpesProprios(op.m_20148_()), 1e-9);
			// The player's score entry in the room's invasion must show exactly one kill under
			// "kills".
			assertEquals(1, sala.inv().ivPlacar(op.m_20148_()).get("kills").getAsInt());
		} finally {
			// The invasion is ended before the numeric file is restored.
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			Files.writeString(numeric, original, StandardCharsets.UTF_8);
			ConfigManager.load();
			ExactNumericPolicy.lockMode();
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
		// Checked after cleanup: the restored file and lockMode must leave the policy in LEGACY,
		// or later tests would run in exact mode.
		assertEquals(ExactNumericPolicy.Mode.LEGACY, ExactNumericPolicy.mode());
	}
}

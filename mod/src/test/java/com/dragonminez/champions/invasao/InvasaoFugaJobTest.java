/*
 * Edits invasao.json in place so that acts time out after one second and the lieutenant's fury
 * lasts one second, then reloads it. It writes a one-soldier invasion, reloads the definitions and
 * starts it. It then polls until the room reaches COMANDANTE and checks the player's messages:
 * "está fugindo!" must appear, and "recuou!" must come after it. Zero player kills shows that the
 * lieutenant left unfelled. The finally block writes back the saved text and reloads it before
 * ending the invasion, so later tests see the original settings.
 */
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
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** A siege lieutenant left standing when the act's time runs out rages, then escapes when his fury ends; the room goes on to the commander. */
class InvasaoFugaJobTest {

	@Test
	void aLieutenantNotFelledInHisFuryEscapes() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvFuga", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		// The original text is kept verbatim so the finally block can restore the file byte for
		// byte, whatever the edits below changed.
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// Acts time out after a second; the lieutenant's fury lasts a second.
			JsonObject c = JsonParser.parseString(original).getAsJsonObject();
			// The sections "tempos" and "chefes" must already exist in the file, because
			// getAsJsonObject on a missing key gives no object to add to.
			c.getAsJsonObject("tempos").addProperty("atoLimiteS", 1);
			c.getAsJsonObject("chefes").addProperty("furiaTenenteS", 1);
			Files.writeString(config, c.toString(), StandardCharsets.UTF_8);
			// This command rereads invasao.json; the invasion definition written next is instead
			// picked up by /dmzgalactic reload.
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_fuga.json"), "{\"id\":\"invasao_fuga\",\"prepareSeconds\":0,"
					+ "\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,"
					+ "\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,"
					+ "\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_fuga"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			// Up to 160 rounds of 250 ms, about 40 seconds of real time, and the loop stops early
			// as soon as the act is COMANDANTE.
			for (int i = 0; i < 160 && sala.ato() != InvasaoAto.COMANDANTE; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			assertEquals(InvasaoAto.COMANDANTE, sala.ato(), Palco.falas(op));
			String falas = Palco.falas(op);
			// If "está fugindo!" is missing, its index is -1 and the first condition already
			// fails; otherwise "recuou!" must start later in the text.
			assertTrue(falas.indexOf("está fugindo!") >= 0 && falas.indexOf("recuou!") > falas.indexOf("está fugindo!"), falas);
			// Zero player kills shows the room moved on without the lieutenant being felled.
			assertEquals(0, sala.inv().ivAbatesDeJogador());
		} finally {
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

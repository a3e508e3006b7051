/*
 * Edits invasao.json so that the beacon's capsule lands in one second and one blow breaks a valve,
 * then reloads it. It starts a one-soldier invasion and waits for the PONTE act. It then polls
 * /dmzgalactic invasao pecas until the report shows a live beacon with 3 of 3 valves and reads the
 * beacon's coordinates from that text. Three punches follow, each a left-click event posted from
 * beside the hull, and the report must show 2/3 and then 1/3 valves. After the last punch the room
 * must move on to CERCO. The finally block restores and reloads the original config.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** On the bridge, punches at the beacon break its valves one by one (shown by /dmzgalactic invasao pecas); its fall opens the siege. */
class InvasaoValvulaJobTest {

	@Test
	void punchesBreakTheBeaconsValvesAndItsFallOpensTheSiege() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvValvula", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// The beacon's capsule lands in a second, and one blow breaks a valve.
			JsonObject c = JsonParser.parseString(original).getAsJsonObject();
			// Both "golpesValvulaMin" and "golpesValvulaPorLutador" are set to 1 below, so a
			// single player needs one blow per valve.
			c.getAsJsonObject("tempos").addProperty("farolCapsulaS", 1);
			c.getAsJsonObject("pecas").addProperty("golpesValvulaMin", 1);
			c.getAsJsonObject("pecas").addProperty("golpesValvulaPorLutador", 1);
			Files.writeString(config, c.toString(), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_ponte.json"), "{\"id\":\"invasao_ponte\",\"prepareSeconds\":0,"
					+ "\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,"
					+ "\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,"
					+ "\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_ponte"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			// Up to 120 rounds of 250 ms, about 30 seconds, for the room to reach PONTE.
			for (int i = 0; i < 120 && sala.ato() != InvasaoAto.PONTE; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			assertEquals(InvasaoAto.PONTE, sala.ato());

			// Three signed decimal groups capture the beacon's position. For example, "farol X
			// vivo (10.5, 64.0, -3.2) · válvulas 3/3" gives the groups 10.5, 64.0 and -3.2. The
			// trailing "3/3" means the report matches only while every valve is whole.
			Pattern vivo = Pattern.compile("farol \\S+ vivo \\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\) · válvulas 3/3");
			// A matcher over the empty string finds nothing, so the loop runs its first round.
			Matcher farol = vivo.matcher("");
			for (int i = 0; i < 40 && !farol.find(); i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
				Launcher.runCommand(op, "/dmzgalactic invasao pecas");
				farol = vivo.matcher(Palco.ultima(op));
			}
			// The loop's find() has already consumed the match, so find(0) searches again from the
			// start; this also sets up the groups read below.
			assertTrue(farol.find(0), Palco.ultima(op));
			// The player steps up to the beacon's hull and punches it: each punch counts on the nearest whole valve.
			for (int soco = 1; soco <= 3; soco++) {
				// op is placed at the beacon's reported position, offset by 2 on the third
				// coordinate, before each punch.
				op.m_6021_(Double.parseDouble(farol.group(1)), Double.parseDouble(farol.group(2)), Double.parseDouble(farol.group(3)) + 2);
				// The left-click START event is posted straight to the Forge event bus, on the
				// block below op's position and facing UP, so its handlers run without a client.
				MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(op, op.m_20183_().m_7495_(), Direction.UP,
						PlayerInteractEvent.LeftClickBlock.Action.START));
				Launcher.runCommand(op, "/dmzgalactic invasao pecas");
				// After punch n the report must show 3 - n of 3 valves: 2/3, then 1/3. The third
				// punch is not checked here, since the beacon falls.
				if (soco < 3) assertTrue(Palco.ultima(op).contains("válvulas " + (3 - soco) + "/3"), Palco.ultima(op));
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			// Up to 40 rounds, about 10 seconds, for the room to leave PONTE; the next assertion
			// then requires that it went to CERCO.
			for (int i = 0; i < 40 && sala.ato() == InvasaoAto.PONTE; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			assertEquals(InvasaoAto.CERCO, sala.ato());
		} finally {
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

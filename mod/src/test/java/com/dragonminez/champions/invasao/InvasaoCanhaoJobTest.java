/*
 * Plays a siege cannon scenario on a live server, with invasao.json tuned so each valve breaks in
 * one blow and capture takes a second. The original file is restored and reloaded in finally, the
 * invasion is ended and the floor cleared. The room is found in InvasaoDiretor.salas by the id
 * from the start reply and is polled through ate until it reaches PONTE, then CERCO. Piece
 * positions come from parsing the pecas command output, and soco turns a parsed position into a
 * punch.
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
import java.util.function.BooleanSupplier;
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

/**
 * In the siege a hostile cannon aims at the player standing near it and its shot takes 30% of his health; once its
 * valve is punched out it is disabled, and the player crouching beside it captures it.
 */
class InvasaoCanhaoJobTest {

	/**
	 * Polls feito up to passos times, each round sleeping 250 ms and running five ticks, because
	 * the room's clock follows real time; passos 40 allows about ten seconds. The check after the
	 * loop lets a condition met on the last round still count.
	 */
	private static boolean ate(MinecraftServer server, int passos, BooleanSupplier feito) throws InterruptedException {
		for (int i = 0; i < passos; i++) {
			if (feito.getAsBoolean()) return true;
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
		return feito.getAsBoolean();
	}

	/**
	 * Places the player at the piece's parsed x, y and z (groups 3 to 5) with z shifted by 2. It
	 * then posts a START LeftClickBlock with face UP on a position derived from his own block
	 * position, which acts as the punch on the piece.
	 */
	private static void soco(ServerPlayer op, Matcher m) {
		op.m_6021_(Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5)) + 2);
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(op, op.m_20183_().m_7495_(), Direction.UP,
				PlayerInteractEvent.LeftClickBlock.Action.START));
	}

	@Test
	void theSiegeCannonAimsAndFiresThenADisabledCannonIsCapturedByACrouchingPlayer() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvCanhao", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// One valve on the beacon and on the cannon, broken by one blow; the capture takes a second.
			JsonObject c = JsonParser.parseString(original).getAsJsonObject();
			c.getAsJsonObject("tempos").addProperty("farolCapsulaS", 1);
			JsonObject pecas = c.getAsJsonObject("pecas");
			pecas.addProperty("golpesValvulaMin", 1);
			pecas.addProperty("golpesValvulaPorLutador", 1);
			pecas.addProperty("valvulasFarol", 1);
			pecas.addProperty("valvulasCanhao", 1);
			pecas.addProperty("canhaoCapturaS", 1);
			Files.writeString(config, c.toString(), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_canhao.json"), "{\"id\":\"invasao_canhao\",\"prepareSeconds\":0,"
					+ "\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,"
					+ "\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,"
					+ "\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			// Lays an 81 by 81 square of f_50069_ at y 63, from -40 to 40 on both axes; finally
			// replaces the same square with f_50016_.
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_canhao"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			assertTrue(ate(server, 120, () -> sala.ato() == InvasaoAto.PONTE), sala.ato() + "");

			// The beacon falls to one punch and the siege opens with its cannons.
			Pattern peca = Pattern.compile("(\\S+) (farol|canhao) \\S+ (?:vivo|desativado|capturado) \\(([-\\d.]+), ([-\\d.]+), ([-\\d.]+)\\)");
			// A one-element array lets the lambda hand its last matching Matcher back to the test.
			Matcher[] m = new Matcher[1];
			BooleanSupplier viva = () -> {
				Launcher.runCommand(op, "/dmzgalactic invasao pecas");
				m[0] = peca.matcher(Palco.ultima(op));
				while (m[0].find()) if (m[0].group(2).equals(sala.ato() == InvasaoAto.PONTE ? "farol" : "canhao")) return true;
				return false;
			};
			assertTrue(ate(server, 40, viva), Palco.ultima(op));
			soco(op, m[0]);
			assertTrue(ate(server, 40, () -> sala.ato() == InvasaoAto.CERCO), sala.ato() + "");
			assertTrue(ate(server, 40, viva), Palco.ultima(op));
			Matcher canhao = m[0];
			String cid = canhao.group(1);

			// Standing beside it, the player is aimed at and, after the warning, hit by its shot
			// (its magic damage, softened by his defence; the troops' blows are mob attacks).
			op.m_6021_(Double.parseDouble(canhao.group(3)) + 6, Double.parseDouble(canhao.group(4)), Double.parseDouble(canhao.group(5)));
			float cheia = op.m_21233_();
			op.m_21153_(cheia);
			// The null check comes first because m_21225_ can be null before any hit.
			assertTrue(ate(server, 60, () -> op.m_21223_() < cheia && op.m_21225_() != null
					&& "magic".equals(op.m_21225_().m_19385_())), Palco.falas(op));

			// One punch disables it; crouching beside it for a second takes it over.
			soco(op, canhao);
			Launcher.runCommand(op, "/dmzgalactic invasao pecas");
			assertTrue(Palco.ultima(op).contains(cid + " canhao") && Palco.ultima(op).contains("desativado"), Palco.ultima(op));
			op.m_20260_(true);
			assertTrue(ate(server, 40, () -> {
				Launcher.runCommand(op, "/dmzgalactic invasao pecas");
				return Palco.ultima(op).contains("capturado");
			}), Palco.ultima(op));
			// The capturing player's account, looked up by his UUID string, must record 12.0 under
			// the canhao role.
			assertEquals(12.0, sala.conta().existente(op.m_20148_().toString()).papeis.get("canhao"));
		} finally {
			// Crouching is undone first so the player is not left crouched, whatever failed above.
			op.m_20260_(false);
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

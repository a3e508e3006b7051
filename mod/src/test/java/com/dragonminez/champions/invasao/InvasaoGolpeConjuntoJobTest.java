package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.invasao.reliquia.InvasaoReliquia;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/**
 * A whole invasion up to its commander: blows bring him to 5% health, then the player holds the joint strike
 * (the client's "segurar_golpe" message) until its final scene ends the fight and the room goes on to the relic,
 * which the player standing at the centre takes.
 */
class InvasaoGolpeConjuntoJobTest {

	/** Ticks at the game's pace (the room's clock is real time), doing {@code cada} before each step, until it holds. */
	private static boolean ate(MinecraftServer server, int passos, Runnable cada, java.util.function.BooleanSupplier feito)
			throws InterruptedException {
		for (int i = 0; i < passos && !feito.getAsBoolean(); i++) {
			cada.run();
			Thread.sleep(250);
			Palco.ticks(server, 5);
		}
		return feito.getAsBoolean();
	}

	/** The body the commander of that invasion has now. */
	private static DBSagasEntity comandante(ServerPlayer op, String id) {
		for (Entity e : op.m_284548_().m_8583_())
			if (e instanceof DBSagasEntity d && !d.m_213877_() && id.equals(d.getPersistentData().m_128461_("dmz_galactic"))
					&& d.getPersistentData().m_128471_("dmz_invasao_conta_propria")) return d;
		throw new AssertionError("no commander");
	}

	@Test
	void theJointStrikeAtFivePercentEndsTheCommanderFightThenTheRelicIsTaken() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvConjunto", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// Acts time out after a second (the lieutenant has no fury, the commander's fury drops the seal);
			// the commander lasts 10 hits, his scenes and the strike's charge a second each.
			JsonObject c = JsonParser.parseString(original).getAsJsonObject();
			c.getAsJsonObject("tempos").addProperty("atoLimiteS", 1);
			JsonObject chefes = c.getAsJsonObject("chefes");
			chefes.addProperty("furiaTenenteS", 0);
			chefes.addProperty("golpesChefeMin", 10);
			chefes.addProperty("golpesComandantePorLutador", 10);
			chefes.addProperty("golpeConjuntoCargaS", 1);
			c.getAsJsonObject("cena").addProperty("comandanteS", 1);
			c.getAsJsonObject("cena").addProperty("golpeFinalS", 1);
			Files.writeString(config, c.toString(), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_comandante.json"), "{\"id\":\"invasao_comandante\","
					+ "\"prepareSeconds\":0,\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,"
					+ "\"maxDistance\":8,\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,"
					+ "\"damagePerPlayer\":0,\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_comandante"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			assertTrue(ate(server, 240, () -> { }, () -> sala.ato() == InvasaoAto.COMANDANTE), sala.ato() + "\n" + Palco.falas(op));

			// Blows land once his descent is over and the fury has dropped the seal (his body changes with his
			// form, so each blow goes to the body he has then); at 5% the joint strike opens.
			assertTrue(ate(server, 80, () -> {
				DBSagasEntity corpo = comandante(op, id);
				corpo.f_19802_ = 0;
				corpo.m_6469_(op.m_269291_().m_269075_(op), 5.0F);
			}, () -> comandante(op, id).m_21223_() <= Math.max(1.0F, comandante(op, id).m_21233_() * 0.05F)), Palco.falas(op));
			DBSagasEntity alvo = comandante(op, id);
			assertEquals(InvasaoAto.COMANDANTE, sala.ato());

			// The player holds ki charge near him: the charge fills, the final scene plays and the fight is won.
			Palco.remetente(op);
			assertTrue(ate(server, 60, () -> InvasaoRede.aoServidor(new InvasaoAcaoC2S("segurar_golpe", "{\"on\":true}")),
					() -> sala.ato() == InvasaoAto.RELIQUIA), sala.ato() + "\n" + Palco.falas(op));
			assertTrue(alvo.m_213877_());
			assertEquals(15.0, sala.conta().existente(op.m_20148_().toString()).papeis.get("golpeConjunto"));

			// The relic act follows: the relic falls at the centre, where the player stands; he takes it and
			// may no longer fly.
			op.m_150110_().f_35936_ = true;
			assertTrue(ate(server, 24, () -> { }, () -> InvasaoReliquia.carrega(op)), Palco.falas(op));
			assertFalse(op.m_150110_().f_35936_);
		} finally {
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

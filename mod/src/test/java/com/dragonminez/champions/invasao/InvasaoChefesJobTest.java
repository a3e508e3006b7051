package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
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

/** A siege lieutenant: a player's blow is cancelled and counted as a hit, three times over in the lieutenant's fury. */
class InvasaoChefesJobTest {

	@Test
	void aBlowOnTheLieutenantIsCountedAsHitsNotDamage() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvTenente", 2);
		Path dmz = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
		Path config = dmz.resolve("invasao.json");
		String original = Files.readString(config, StandardCharsets.UTF_8);
		try {
			// Acts time out after one second, so the bridge gives way to the siege and the siege's time runs out.
			Files.writeString(config, original.replace("\"atoLimiteS\": 240", "\"atoLimiteS\": 1"), StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Files.writeString(dmz.resolve("galactic_invasions").resolve("invasao_cerco.json"), "{\"id\":\"invasao_cerco\",\"prepareSeconds\":0,"
					+ "\"introSeconds\":0,\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,"
					+ "\"groups\":1},\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,"
					+ "\"countPerPlayer\":0,\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":"
					+ "\"dragonminez:saga_friezasoldier01\",\"count\":1,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
			Launcher.runCommand(op, "/dmzgalactic reload");
			// Ground for the room around the staff, so the lieutenant stands on it.
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_cerco"), Palco.falas(op));
			String id = Palco.ultima(op).substring("OK:".length());
			DBSagasEntity tenente = null;
			for (int i = 0; i < 1000 && tenente == null; i++) {
				Thread.sleep(50);
				Launcher.tick(server);
				for (Entity e : op.m_284548_().m_8583_())
					if (e instanceof DBSagasEntity d && id.equals(d.getPersistentData().m_128461_("dmz_galactic"))
							&& d.getPersistentData().m_128471_("dmz_invasao_conta_propria")) tenente = d;
			}
			assertNotNull(tenente, Palco.falas(op));
			// The siege's second runs out: the lieutenant's fury drops the siege shields. Blows land once his
			// arrival scene is over.
			float cheia = tenente.m_21233_();
			for (int i = 0; i < 80 && tenente.m_21223_() >= cheia; i++) {
				tenente.f_19802_ = 0;
				tenente.m_6469_(op.m_269291_().m_269075_(op), 5.0F);
				Thread.sleep(250);
				Palco.ticks(server, 5);
			}
			// 80 hits at the least; in the fury one blow counts 3.
			assertEquals(cheia * 77 / 80, tenente.m_21223_(), 0.002F * cheia, Palco.falas(op));
		} finally {
			Files.writeString(config, original, StandardCharsets.UTF_8);
			Launcher.runCommand(op, "/dmzgalactic invasao recarregar");
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

/*
 * Writes a one-wave invasion definition with two soldiers and reloads it. It lays a square of
 * blocks around the origin, starts the invasion and polls until two of the room's units are alive
 * in the player's level. It then hits one soldier with the other as source and expects the blow to
 * be refused with health unchanged. It also checks that making one soldier target the other does
 * not stick, while a player's blow on the same soldier lands. The finally block ends the invasion
 * and resets the square, so a failed assertion leaves no room or floor behind.
 */
package com.dragonminez.champions.invasao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Two soldiers of one invasion neither hurt nor target each other (friendly fire is off by default). */
class InvasaoFogoAmigoJobTest {

	@Test
	void soldiersOfOneRoomNeitherHurtNorTargetEachOther() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "InvFogoAmigo", 2);
		Path dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("galactic_invasions");
		// The file is rewritten on every run, and the reload below is what makes the new
		// definition visible to the start command.
		Files.writeString(dir.resolve("invasao_dupla.json"), "{\"id\":\"invasao_dupla\",\"prepareSeconds\":0,\"introSeconds\":0,"
				+ "\"timeLimitSeconds\":600,\"maxAlive\":20,\"landing\":{\"minDistance\":4,\"maxDistance\":8,\"groups\":1},"
				+ "\"objective\":{\"capacity\":0},\"scaling\":{\"healthPerPlayer\":0,\"damagePerPlayer\":0,\"countPerPlayer\":0,"
				+ "\"playerRadius\":64},\"level\":1,\"waves\":[{\"units\":[{\"entity\":\"dragonminez:saga_friezasoldier01\","
				+ "\"count\":2,\"countPerPlayer\":0,\"health\":\"1000\"}]}]}");
		Launcher.runCommand(op, "/dmzgalactic reload");
		try {
			// x and z each run from -40 to 40 inclusive, so 81 by 81 = 6561 positions at height 63
			// are set.
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
			// A result of 1 is the success value this command returns; on failure, Palco.falas(op)
			// supplies the player's messages for the report.
			assertEquals(1, Launcher.runCommand(op, "/dmzgalactic start invasao_dupla"), Palco.falas(op));
			// The room is found by the text after "OK:" in the last message op received, matched
			// against the ids in InvasaoDiretor.salas().
			String id = Palco.ultima(op).substring("OK:".length());
			InvasaoSala sala = InvasaoDiretor.salas().stream().filter(s -> s.id().equals(id)).findFirst().orElseThrow();
			List<Mob> dupla = new ArrayList<>();
			// Up to 240 rounds of a 250 ms sleep plus 5 ticks, about a minute of real time. The
			// list is cleared each round, so it holds only units alive in that round, and the loop
			// stops once there are two.
			for (int i = 0; i < 240 && dupla.size() < 2; i++) {
				Thread.sleep(250);
				Palco.ticks(server, 5);
				dupla.clear();
				for (Entity e : op.m_284548_().m_8583_())
					if (e instanceof Mob m && m.m_6084_() && sala.unidades().contains(m.m_20148_())) dupla.add(m);
			}
			assertTrue(dupla.size() >= 2, sala.ato() + "\n" + Palco.falas(op));
			Mob a = dupla.get(0);
			Mob b = dupla.get(1);
			// Health is read before the blow so the next assertions can prove that nothing was
			// taken.
			float vida = b.m_21223_();
			b.f_19802_ = 0;
			assertFalse(b.m_6469_(a.m_269291_().m_269333_(a), 5.0F));
			assertEquals(vida, b.m_21223_());
			a.m_6710_(b);
			// The target is set and read back at once; assertNotSame passes only if b was not kept
			// as a's target.
			assertNotSame(b, a.m_5448_());
			// A player's blow on the same soldier lands (from beside it: the troops land 4-8 blocks from the player).
			op.m_6021_(b.m_20185_() + 1.0D, b.m_20186_(), b.m_20189_());
			assertTrue(b.m_6469_(op.m_269291_().m_269075_(op), 5.0F));
		} finally {
			Launcher.runCommand(op, "/dmzgalactic invasao encerrar");
			for (int x = -40; x <= 40; x++)
				for (int z = -40; z <= 40; z++) op.m_284548_().m_46597_(new BlockPos(x, 63, z), Blocks.f_50016_.m_49966_());
		}
	}
}

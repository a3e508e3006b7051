package com.dragonminez.champions.corposdivinos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** The divine bodies: the admin lists a Beerus body near him; the training API summons a Whis for a student and ends it. */
class CorposDivinosJobsTest {

	@Test
	void infoListsTheBodyNearTheAdmin() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "CorposOp", 2);
		Entity bills = CorposDivinosEntidades.BILLS.m_20615_(server.overworld());
		bills.m_6027_(op.m_20185_() + 3, op.m_20186_(), op.m_20189_());
		server.overworld().m_7967_(bills);

		assertTrue(Launcher.runCommand(op, "/dmzcorpos info") >= 1);
		assertTrue(Palco.ultima(op).contains("corpo(s) por perto"), Palco.ultima(op));
		assertEquals(false, Palco.ultima(op).startsWith("[corpos divinos] 0 "), Palco.ultima(op));
	}

	@Test
	void theTrainingApiSummonsAWhisForTheStudentAndEndsIt() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer aluno = Palco.jogador(server, "WhisAluno", 0);

		WhisCorpoEntity whis = WhisTreinoApi.invocar(server.overworld(), aluno.m_20182_().m_82520_(3, 0, 0), aluno,
				new WhisTreinoApi.Opcoes(true, true, null, -1, -1, -1));
		assertTrue(whis != null && whis.m_6084_() && whis.semDano());
		assertEquals(aluno.m_20148_(), whis.aluno());
		assertTrue(Double.isFinite(WhisTreinoApi.forcaEspelho(whis)));
		WhisTreinoApi.encerrar(whis);
		assertFalse(whis.m_6084_());
	}
}

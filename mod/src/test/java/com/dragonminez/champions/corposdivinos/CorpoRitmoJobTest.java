package com.dragonminez.champions.corposdivinos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** Sparring rhythm: a body lets fresh hits land, defends the same strike repeated, then rests a moment before it defends again. */
class CorpoRitmoJobTest {

	@Test
	void theSameStrikeRepeatedIsDefendedOnceThenLandsAgain() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer aluno = Palco.jogador(server, "RitmoAluno", 0);
		// A fresh strike is defended by chance (the rules' defesaBase): a new body is tried until one lets it land.
		List<Boolean> cancelados = new ArrayList<>();
		for (int corpo = 0; corpo < 6 && (cancelados.isEmpty() || cancelados.get(0)); corpo++) {
			BillsCorpoEntity bills = CorposDivinosEntidades.BILLS.m_20615_(server.overworld());
			bills.m_6027_(aluno.m_20185_() + 2, aluno.m_20186_(), aluno.m_20189_());
			server.overworld().m_7967_(bills);
			cancelados.clear();
			for (int i = 0; i < 4; i++) {
				ChampionsExactDamageEvent golpe = new ChampionsExactDamageEvent(UUID.randomUUID(), aluno, bills,
						aluno.m_269291_().m_269075_(aluno), "soco", BigDecimal.TEN);
				MinecraftForge.EVENT_BUS.post(golpe);
				cancelados.add(golpe.isCanceled());
			}
			bills.m_146870_();
		}
		// A fresh strike lands; repeated, it is defended once (after the body's repetition threshold), then lands again.
		assertEquals(false, cancelados.get(0), cancelados.toString());
		int defendido = cancelados.indexOf(true);
		assertTrue(defendido > 0 && defendido < 3 && !cancelados.get(defendido + 1), cancelados.toString());
	}
}

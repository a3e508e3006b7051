/*
 * Uses BossesGancho on a body from a fight-phase event and on a plain zombie. Only the boss body
 * counts as a body, and posture damage on the zombie is refused. Posture damage is a share of
 * ev.posturaMax: 0.25 leaves 0.75 of the max with the guard still closed, and a later hit of 1.0
 * empties the rest and opens the guard.
 */
package com.dragonminez.champions.bosses.servidor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import host.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** The hook other parts call on boss bodies: posture is worn only on a fighting boss's body, and a full blow opens its guard. */
class BossesGanchoJobTest {

	@Test
	void otherPartsWearThePostureOfAFightingBossOnly() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "GanchoOp", 2);
		Launcher.runCommand(op, "/admbosses ligar");
		Palco.ticks(server, 2);
		op.m_8999_(server.overworld(), 32000.5, 64, 0.5, 0f, 0f);
		Launcher.runCommand(op, "/admbosses ponto criar gc_praca boss aqui");
		Launcher.runCommand(op, "/admbosses iniciar mundial recorte gc_praca");
		EventoBoss ev = BossesServico.eventos().stream().filter(e -> "gc_praca".equals(e.pontoId)).findFirst().orElseThrow();
		try {
			Launcher.runCommand(op, "/admbosses fase luta \"" + ev.id + "\"");
			RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
					.filter(e -> e instanceof RecorteCorpoEntity && e.m_20185_() > 31000).findFirst().orElseThrow();
			Zombie outro = EntityType.f_20501_.m_20615_(server.overworld());
			assertTrue(BossesGancho.corpo(corpo));
			assertFalse(BossesGancho.corpo(outro));
			assertFalse(BossesGancho.ferirPostura(outro, 0.5, "teste"));

			assertTrue(BossesGancho.ferirPostura(corpo, 0.25, "teste"));
			// From a full posture, a quarter is taken; with a max of 200 that leaves 150, within
			// 1e-6.
			assertEquals(0.75 * ev.posturaMax, ev.postura, 1e-6);
			assertFalse(ev.aberto);
			// 1.0 is more than the 0.75 left, yet the call still returns true and the emptied
			// posture opens the guard.
			assertTrue(BossesGancho.ferirPostura(corpo, 1.0, "teste"));
			assertTrue(ev.aberto, "an emptied posture did not open the guard");
		} finally {
			Launcher.runCommand(op, "/admbosses parar \"" + ev.id + "\"");
			Launcher.runCommand(op, "/admbosses ponto remover gc_praca confirmar");
		}
	}
}

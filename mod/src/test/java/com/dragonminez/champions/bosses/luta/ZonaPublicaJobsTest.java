/*
 * Two tests on a world boss's public zone, each started through the AjudaLutaJobsTest helpers. The
 * first places two players inside the zone and asserts that a blow between them is refused and a
 * block break is cancelled, then stops the event and asserts that both go through again. The rules
 * therefore hold only while the event runs. The second resets the immunity count by admin command,
 * applies a stun to the boss body, and asserts both that the stun did not stick and that the admin
 * report counts it. Each event is stopped in finally, so a failed assertion leaves no zone open.
 */
package com.dragonminez.champions.bosses.luta;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.bosses.recorte.RecorteCorpoEntity;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.common.init.MainEffects;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

/** A world boss's public zone: truce between players, no block broken, and the boss body shrugs off a stun. */
class ZonaPublicaJobsTest {

	@Test
	void theZoneKeepsATruceAndItsBlocksUntilTheEventEnds() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ZonaOp", 2);
		ServerPlayer a = Palco.jogador(server, "ZonaA", 0);
		ServerPlayer b = Palco.jogador(server, "ZonaB", 0);
		EventoBoss ev = AjudaLutaJobsTest.iniciar(server, op, "zn_tre", 9000);
		// The block is 3 blocks from the event centre at height 63. The same position is checked
		// again after the stop, so the two break checks differ only in whether the event is
		// running.
		BlockPos pos = BlockPos.m_274561_(ev.centro.f_82479_ + 3, 63, ev.centro.f_82481_);
		try {
			AjudaLutaJobsTest.ir(a, ev, 2);
			AjudaLutaJobsTest.ir(b, ev, 3);
			assertFalse(b.m_6469_(a.m_269291_().m_269075_(a), 4.0F), "a blow between players landed in the truce");
			// post returns true when a listener cancelled the event, so true here means the break
			// was refused.
			assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(a.m_9236_(), pos, Blocks.f_50069_.m_49966_(), a)));
		} finally {
			AjudaLutaJobsTest.parar(op, ev, "zn_tre");
		}
		// The stopped event gets two ticks before the checks that expect the truce and the block
		// guard gone.
		Palco.ticks(server, 2);
		assertTrue(b.m_6469_(a.m_269291_().m_269075_(a), 4.0F));
		assertFalse(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(a.m_9236_(), pos, Blocks.f_50069_.m_49966_(), a)));
	}

	@Test
	void theBossBodyRefusesAStunAndTheAdminSeesItCounted() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer op = Palco.jogador(server, "ImuneOp", 2);
		EventoBoss ev = AjudaLutaJobsTest.iniciar(server, op, "zn_imu", 10000);
		try {
			// The body is picked by x above 9500 because this event was started with 10000, apart
			// from the bodies other tests start.
			RecorteCorpoEntity corpo = (RecorteCorpoEntity) server.overworld().allEntities().stream()
					.filter(e -> e instanceof RecorteCorpoEntity && e.m_20182_().f_82479_ > 9500).findFirst().orElseThrow();
			Launcher.runCommand(op, "/admbosses imunidade zerar");
			corpo.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), 100));
			assertFalse(corpo.m_21023_(MainEffects.STUN.get()), "the boss was stunned");
			Launcher.runCommand(op, "/admbosses imunidade");
			// The report line is matched word for word. The failure message prints everything the
			// admin was told.
			assertTrue(Palco.falas(op).contains("[bosses] imunidade: bloqueados desde a subida 1"), Palco.falas(op));
		} finally {
			AjudaLutaJobsTest.parar(op, ev, "zn_imu");
		}
	}
}

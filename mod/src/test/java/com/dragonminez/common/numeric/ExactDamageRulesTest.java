/*
 * Checks two rules of ChampionsExactHealthService.damage in exact mode: a repeated hit id is
 * refused and leaves health as the first hit set it, and a lethal hit whose death event is
 * canceled returns false and puts back the health it took. Both tests spawn a saga entity through
 * alvo beside a fresh player and run inside ModoNumerico.com.
 */
package com.dragonminez.common.numeric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** The exact commit's rules: one hit id counts once, and a death a listener cancels undoes the hit. */
class ExactDamageRulesTest {

	/**
	 * Spawns a saga entity two blocks along x from the player in the overworld and returns it;
	 * each caller removes it before its body ends.
	 */
	private static DBSagasEntity alvo(MinecraftServer server, ServerPlayer p) {
		DBSagasEntity z = MainEntities.SAGA_SHIN.get().m_20615_(server.overworld());
		z.m_6034_(p.m_20185_() + 2, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(z);
		return z;
	}

	@Test
	void aHitIdIsCommittedOnlyOnce() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "RegraHitId", 0);
		ModoNumerico.com("exact", () -> {
			DBSagasEntity z = alvo(server, p);
			BigDecimal antes = ChampionsExactHealthService.current(z);
			UUID golpe = UUID.randomUUID();
			// The seven-argument form carries the hit id golpe and a source tag; the first call
			// with a new id must return true.
			assertTrue(ChampionsExactHealthService.damage(p, z, BigDecimal.valueOf(5), p.m_269291_().m_269075_(p), true, golpe, "teste:golpe"));
			// f_19802_ is reset to 0 between the two calls, so apart from that field the second
			// call repeats the first exactly, including the id golpe.
			z.f_19802_ = 0;
			assertFalse(ChampionsExactHealthService.damage(p, z, BigDecimal.valueOf(5), p.m_269291_().m_269075_(p), true, golpe, "teste:golpe"));
			// Health must be the start minus a single 5, for example 50 becomes 45, which shows
			// the refused repeat took nothing.
			assertEquals(0, antes.subtract(BigDecimal.valueOf(5)).compareTo(ChampionsExactHealthService.current(z)));
			z.m_146870_();
		});
	}

	@Test
	void aCanceledDeathRestoresTheHealthTheHitTook() throws Exception {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "RegraMorte", 0);
		ModoNumerico.com("exact", () -> {
			DBSagasEntity z = alvo(server, p);
			// Cancels the death only for this entity, so other deaths posted on the shared bus
			// pass through untouched.
			Consumer<LivingDeathEvent> salvar = e -> { if (e.getEntity() == z) e.setCanceled(true); };
			MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, salvar);
			try {
				BigDecimal antes = ChampionsExactHealthService.current(z);
				// Asks for ten more than the current health, so the hit would be lethal; with the
				// death canceled the call must return false.
				assertFalse(ChampionsExactHealthService.damage(p, z, antes.add(BigDecimal.TEN), p.m_269291_().m_269075_(p)));
				assertTrue(z.m_6084_());
				// Health must be back at the start value, not at zero.
				assertEquals(0, antes.compareTo(ChampionsExactHealthService.current(z)));
			} finally {
				// Runs in finally, so the listener is unregistered and the entity removed whether
				// or not an assertion failed.
				MinecraftForge.EVENT_BUS.unregister(salvar);
				z.m_146870_();
			}
		});
	}
}

/*
 * Drives damage through the server to check the racial passives in ChampionsRacialPassives,
 * reading whether each passive's active cooldown key is set. lutador gives a player a created
 * character, a race and refilled resources. golpe sets the health a hit starts from, zeroes
 * f_19802_ and deals one point from a zombie, then ticks once. The Grays case then posts a
 * LivingDamageEvent by hand to read how much of the next hit is left.
 */
package com.dragonminez.champions.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import org.junit.jupiter.api.Test;

/**
 * Racial passives: a hit that leaves a Grays player under the health threshold arms Grays Resolve, which then cuts the
 * next hit; a Sphinxian player brought as low arms the Instinct and gets stamina back; a hit above the threshold arms nothing.
 */
class RacialPassivesJobTest {

	private static ServerPlayer lutador(MinecraftServer server, String nome, String raca) {
		ServerPlayer p = Palco.jogador(server, nome, 0);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		d.getStatus().setHasCreatedCharacter(true);
		d.getCharacter().setRace(raca);
		d.getResources().refill();
		return p;
	}

	private static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
	}

	/**
	 * vidaAntes is the health the hit starts from. At p.m_21233_() the player stays near full
	 * after one point of damage. At p.m_21233_() * 0.2 the hit lands on a player already at a
	 * fifth, which is the low case both tests use.
	 */
	private static void golpe(MinecraftServer server, ServerPlayer p, Zombie z, float vidaAntes) {
		p.m_21153_(vidaAntes);
		// Reset before every golpe so each hit starts from the same f_19802_, whatever the
		// previous hit left there.
		p.f_19802_ = 0;
		p.m_6469_(p.m_269291_().m_269333_(z), 1.0F);
		Palco.ticks(server, 1);
	}

	@Test
	void graysResolveArmsUnderTheThresholdAndCutsTheNextHit() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "PassivaGray", "grays");
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		String ativo = ChampionsRacialPassives.activeKey(ChampionsRacialPassives.GRAYS);

		// The first hit starts at full health, so the player stays above the threshold and no
		// active key may appear.
		golpe(server, p, z, p.m_21233_());
		assertFalse(stats(p).getCooldowns().hasCooldown(ativo), "a hit at full health arms nothing");
		golpe(server, p, z, p.m_21233_() * 0.2F);
		assertTrue(stats(p).getCooldowns().hasCooldown(ativo));

		// Posted straight on the event bus rather than dealt, so the amount read back is what the
		// listeners leave. 10 goes in and 7 must come out, which is a 30% cut from the armed
		// Resolve.
		LivingDamageEvent proximo = new LivingDamageEvent(p, p.m_269291_().m_269333_(z), 10.0F);
		MinecraftForge.EVENT_BUS.post(proximo);
		assertEquals(7.0F, proximo.getAmount(), 1.0E-4F);
	}

	@Test
	void sphinxianInstinctArmsAndRestoresStamina() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = lutador(server, "PassivaSphinx", "sphinxian");
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		StatsData d = stats(p);
		// Stamina starts at zero, so any value above zero after the hit has to come from the
		// passive.
		d.getResources().setCurrentStamina(0);
		golpe(server, p, z, p.m_21233_() * 0.2F);
		assertTrue(d.getCooldowns().hasCooldown(ChampionsRacialPassives.activeKey(ChampionsRacialPassives.SPHINX)));
		assertTrue(d.getResources().getCurrentStamina() > 0.0F);
	}
}

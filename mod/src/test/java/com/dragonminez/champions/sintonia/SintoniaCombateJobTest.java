/*
 * Posts a parry event for a player against a zombie tagged as an enemy of his accepted Beerus-saga
 * quest. It reads his Sentir points from the SintoniaEstado that SintoniaServico.estado returns
 * for his stats. At grade 0 the parry pays nothing; after staff set grade 1 each parry adds
 * points, while Conter stays at zero.
 */
package com.dragonminez.champions.sintonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.logica.Selo;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import host.Launcher;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;

import org.junit.jupiter.api.Test;

/** Sintonia mastery from combat: a parry on a saga enemy pays Sentir points, but only up to the seal's grade bar. */
class SintoniaCombateJobTest {

	private static void aparar(ServerPlayer p, Zombie z) {
		// Only the event is posted and no damage is dealt, so any points come from this event's
		// listeners alone.
		MinecraftForge.EVENT_BUS.post(new DMZEvent.PlayerBlockEvent(p, z, 6.0F, 0.0F, true, 0.0F));
	}

	@Test
	void aParryPaysSealPointsOnlyOnceTheGradeOpensTheBar() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "SintStaff", 2);
		ServerPlayer p = Palco.jogador(server, "Aparador", 0);
		p.m_6034_(0.0D, 64.0D, 0.0D);
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow();
		// Without a created character the sintonia checks refuse the player, as
		// SintoniaLicaoJobsTest shows.
		d.getStatus().setHasCreatedCharacter(true);
		Zombie z = EntityType.f_20501_.m_20615_(p.m_284548_());
		// Placed 1.5 blocks from the player at the same height.
		z.m_6034_(1.5D, 64.0D, 0.0D);
		// a Beerus-saga enemy of the player's own accepted quest (plain hostile mobs pay nothing)
		z.getPersistentData().m_128359_("dmz_quest_key", "beerus_saga:1");
		// Together these tags tie the zombie to the saga and, through the UUID string, to this
		// player.
		z.getPersistentData().m_128359_("dmz_saga_id", "beerus_saga");
		z.getPersistentData().m_128359_("dmz_quest_owner", p.m_20148_().toString());
		// The quest named by the key tag must also be accepted for the parry to count.
		d.getPlayerQuestData().acceptQuest("beerus_saga:1");
		p.m_284548_().m_7967_(z);
		// Fetched once and read after every parry, so later payouts must show up in this same
		// object.
		SintoniaEstado e = SintoniaServico.estado(d);

		aparar(p, z);
		assertEquals(0.0D, e.pontos(Selo.SENTIR), "grade 0: the bar is closed");

		assertEquals(1, Launcher.runCommand(staff, "/dmzsintonia grau Aparador sentir 1"), Palco.falas(staff));
		aparar(p, z);
		double um = e.pontos(Selo.SENTIR);
		// e.recusas goes into the failure message to show why points were withheld.
		assertTrue(um > 0.0D, "the parry paid Sentir points " + e.recusas);
		aparar(p, z);
		assertTrue(e.pontos(Selo.SENTIR) > um, "a second parry adds more");
		assertEquals(0.0D, e.pontos(Selo.CONTER), "a parry feeds Sentir only");
	}
}

/*
 * Puts a player on the shared server midway through charging a form, with the charge flag on and a
 * charge of 40, then spawns a zombie one block away and has it hit him for 2. The hit must land
 * and leave the charge flag off and the charge at 0; the zombie is removed at the end.
 */
package com.dragonminez.champions.transformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** The form charge's interruption: a landed hit stops a player's charge toward a form and empties its bar. */
class TransformationUltimosJobsTest {

	@Test
	void aLandedHitStopsTheFormCharge() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer p = Palco.jogador(server, "CargaCortada", 0);
		StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
		dados.getStatus().setHasCreatedCharacter(true);
		dados.getStatus().setSelectedAction(ActionMode.FORM);
		dados.getStatus().setActionCharging(true);
		dados.getResources().setActionCharge(40);
		Zombie z = EntityType.f_20501_.m_20615_(server.overworld());
		z.m_6034_(p.m_20185_() + 1, p.m_20186_(), p.m_20189_());
		server.overworld().m_7967_(z);

		// The hurt call must return true, meaning the damage was taken, before the charge fields
		// are checked.
		assertTrue(p.m_6469_(p.m_269291_().m_269333_(z), 2.0F));
		assertFalse(dados.getStatus().isActionCharging());
		assertEquals(0, dados.getResources().getActionCharge());
		z.m_146870_();
	}
}

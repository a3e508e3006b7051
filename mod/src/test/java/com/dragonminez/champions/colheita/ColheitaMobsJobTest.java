package com.dragonminez.champions.colheita;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dragonminez.champions.Palco;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Event mobs are per player: a mob marked with its owner may take only that owner (or his party) as its target. */
class ColheitaMobsJobTest {

	@Test
	void anEventMobTargetsOnlyItsOwner() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer dono = Palco.jogador(server, "ColheitaDonoMob", 0);
		ServerPlayer outro = Palco.jogador(server, "ColheitaOutroMob", 0);
		Mob mob = (Mob) ForgeRegistries.ENTITY_TYPES.getValue(
				new ResourceLocation("dragonminez", "saga_saibaman1")).m_20615_(server.overworld());
		mob.m_6027_(dono.m_20185_() + 2, dono.m_20186_(), dono.m_20189_());
		mob.getPersistentData().m_128362_("dmz_colheita_dono", dono.m_20148_());
		server.overworld().m_7967_(mob);

		mob.m_6710_(outro);
		assertNull(mob.m_5448_());
		mob.m_6710_(dono);
		assertSame(dono, mob.m_5448_());
	}
}

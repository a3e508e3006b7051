package com.dragonminez.champions.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.npc.rhythm.NpcFightRhythm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import noppes.npcs.CustomNpcsMod;
import noppes.npcs.entity.NpcEntity;

import org.junit.jupiter.api.Test;

/**
 * Melee fight rhythm: a CustomNPC carrying a saved, enabled Champions profile joins the rhythm through the hybrid
 * tick once it has a target; a plain CustomNPC does not. (The profile is written as a saved world holds it: the
 * API's save refuses here, as it accepts only one hashed CustomNPCs build.)
 */
class NpcRitmoJobTest {

	private static NpcEntity npc(ServerLevel level, double x, boolean hibrido) {
		NpcEntity npc = CustomNpcsMod.CUSTOM_NPC.get().m_20615_(level);
		npc.m_6034_(x, 64.0D, 0.5D);
		if (hibrido) {
			CompoundTag perfil = new CompoundTag();
			perfil.m_128379_("Enabled", true);
			npc.getPersistentData().m_128365_("DragonMineZChampionsNpc", perfil);
		}
		level.m_7967_(npc);
		return npc;
	}

	@Test
	void aHybridNpcWithATargetJoinsTheRhythm() {
		MinecraftServer server = Palco.servidor();
		ServerLevel overworld = server.overworld();
		ServerPlayer alvo = Palco.jogador(server, "RitmoAlvo", 0);
		alvo.m_6034_(40.5D, 64.0D, 0.5D);
		NpcEntity simples = npc(overworld, 42.5D, false);
		NpcEntity hibrido = npc(overworld, 38.5D, true);
		simples.m_6710_(alvo);
		hibrido.m_6710_(alvo);
		Palco.ticks(server, 5);
		assertFalse(NpcFightRhythm.hasSlot(simples.m_20148_()), "a plain CustomNPC is not in the rhythm");
		assertTrue(NpcFightRhythm.hasSlot(hibrido.m_20148_()), "the hybrid never joined the rhythm");
	}
}

package com.dragonminez.champions.aura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPaletaIds;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaServidor;
import com.dragonminez.champions.corposdivinos.CorposDivinosEntidades;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** NPC auras: an NPC whose own tag names a palette gets that aura on the next tick, and the admin status counts it; typed palettes are checked against the shipped ids. */
class AuraJobsTest {

	@Test
	void anNpcTaggedWithAPaletteGetsItsAuraAndStatusCountsIt() {
		MinecraftServer server = Palco.servidor();
		// Begins behind the login's official build check, which turns every joining player away here.
		ServerPlayer op = Palco.jogador(server, "NpcAuraOp", 2);
		Entity npc = CorposDivinosEntidades.BUBBLES.m_20615_(server.overworld());
		CompoundTag aura = new CompoundTag();
		aura.m_128359_("paleta", "rose");
		npc.getPersistentData().m_128365_("dmz_npc_aura", aura);
		server.overworld().m_7967_(npc);
		Palco.ticks(server, 1);

		AuraSilhuetaPedido pedido = AuraSilhuetaServidor.ativo(npc);
		assertEquals("rose", pedido == null ? null : pedido.paleta);
		assertTrue(Launcher.runCommand(op, "/npcaura status") >= 1);
		assertTrue(Palco.ultima(op).startsWith("[Aura dos NPCs] ligado"), Palco.falas(op));
	}

	@Test
	void typedPalettesResolveToShippedIdsWithTheirColourAndBadOnesSayWhy() {
		assertEquals("rose", AuraSilhuetaPaletaIds.paleta("Rose"));
		assertEquals("divina#7aa7ff", AuraSilhuetaPaletaIds.paleta("divina#7AA7FF"));
		assertEquals("divina#00ff00", AuraSilhuetaPaletaIds.paleta("#00ff00"));
		assertNull(AuraSilhuetaPaletaIds.paleta("rose#fff"));
		assertEquals("invalid colour in 'rose#fff' (use id#rrggbb)", AuraSilhuetaPaletaIds.motivo("rose#fff"));
		assertTrue(AuraSilhuetaPaletaIds.motivo("arcoiris").startsWith("unknown palette 'arcoiris' (known: "));
	}
}

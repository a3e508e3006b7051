/*
 * Drives the invasion service the way an addon would. It takes the shipped patrulha_freeza text,
 * replaces every occurrence of that name, and registers the copy. The planet command starts it and
 * stops it as a defeat, and then the copy is unregistered. A hook stored in InvasionService.HOOKS
 * under the same key records each event it receives into a list, so the assertions check both the
 * events and their order.
 */
package com.dragonminez.champions.invasion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.Palco;
import com.dragonminez.champions.api.planet.PlanetInvasionEvent;

import host.Launcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** An addon registers an ambush in memory, the planet command starts it, its hook hears the start and the end; unregistered, it is gone. */
class InvasionApiJobTest {

	@Test
	void aRegisteredDefinitionStartsAndItsHookHearsStartAndEnd() {
		MinecraftServer server = Palco.servidor();
		ServerPlayer staff = Palco.jogador(server, "AddonInvasor", 2);
		staff.m_8999_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek"))),
				0.5, 64, 0.5, 0F, 0F);
		List<String> ouvidos = new ArrayList<>();
		// The hook tells the end apart by type: an End event records its result, any other event
		// records its definition, so a start is stored as "inicio:teste_addon".
		InvasionService.HOOKS.put("teste_addon", e -> ouvidos.add(e instanceof PlanetInvasionEvent.End end
				? "fim:" + end.result() : "inicio:" + e.definition()));
		try {
			assertEquals("OK", InvasionService.register(InvasionDefaults.files().get("patrulha_freeza").replace("patrulha_freeza", "teste_addon")));
			assertEquals(1, Launcher.runCommand(staff, "/dmzplanet invasion start teste_addon"));
			// The reply after its "OK:" prefix is the running invasion's id, which the stop
			// command needs.
			String id = Palco.ultima(staff).substring("OK:".length());
			assertEquals(List.of("inicio:teste_addon"), ouvidos);
			Launcher.runCommand(staff, "/dmzplanet invasion stop " + id + " defeat");
			assertEquals(List.of("inicio:teste_addon", "fim:defeat"), ouvidos);
			assertTrue(InvasionService.unregister("teste_addon"));
			assertFalse(InvasionService.definitions().containsKey("teste_addon"));
		} finally {
			// Hooks and definitions are static state shared with other tests, so both are removed
			// even when an assertion fails; this unregister repeats the one in the try body on the
			// normal path.
			InvasionService.HOOKS.remove("teste_addon");
			InvasionService.unregister("teste_addon");
		}
	}
}

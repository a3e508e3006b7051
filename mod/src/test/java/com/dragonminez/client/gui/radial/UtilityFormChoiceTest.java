/*
 * Opens the utility menu through its key binding on a connected client, finds the first ring entry
 * whose order key starts with stack_, and clicks the centre of that slot. The click point comes
 * from the screen's own slotCenter helper and radial origin, so the test goes through the real hit
 * test and not a direct call. The result is read from the server-side stats data of the same
 * player: the selected action must become STACK and the selected stack form group must equal the
 * order key without its prefix.
 */
package com.dragonminez.client.gui.radial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.utilitymenu.UtilityLayout;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;

import com.mojang.authlib.GameProfile;
import host.Launcher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A stack form chosen in the utility menu's ring becomes the server's action for the action key. */
class UtilityFormChoiceTest {

	@Test
	void choosingAStackFormInTheRingSelectsItOnTheServer() throws Exception {
		Files.createDirectories(Path.of("config"));
		Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
		Launcher host = Launcher.startClient("Visitor");
		// Begins behind the login's official build check, which turns every joining player away here.
		GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Chooser".getBytes(StandardCharsets.UTF_8)), "Chooser");
		ServerPlayer player = new ServerPlayer(host.server(), host.server().overworld(), profile);
		host.server().getPlayerList().addPlayer(player);
		// Throws if the stats capability is absent, so the later assertions never run against a
		// null.
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
		data.getStatus().setHasCreatedCharacter(true);
		Launcher.connectClient(player);
		try {
			host.type("key key.dragonminez.utility_menu");
			UtilityMenuScreen screen = assertInstanceOf(UtilityMenuScreen.class, Minecraft.m_91087_().f_91080_);
			List<RadialNode> ring = screen.ring();
			int place = 0;
			while (place < ring.size() && !ring.get(place).orderKey().startsWith("stack_")) place++;
			assertTrue(place < ring.size(), "the ring holds a stack form group");
			// The group name is the order key with the prefix cut off; for example, stack_abc
			// gives abc.
			String group = ring.get(place).orderKey().substring("stack_".length());
			assertInstanceOf(FormSelectNode.class, ring.get(place));

			// Asks for the slot at a radius of twice DEAD_ZONE, which puts the point well away
			// from the ring's centre.
			double[] at = UtilityMenuScreen.slotCenter(place, ring.size(), 2 * UtilityMenuScreen.DEAD_ZONE);
			// slotCenter gives offsets from the radial centre, so they are added to radialX and
			// radialY computed from the screen's f_96543_ and f_96544_.
			screen.m_6375_(UtilityLayout.radialX(screen.f_96543_) + at[0], UtilityLayout.radialY(screen.f_96544_) + at[1], 0);

			// The click alone must switch the action mode to STACK; no key or packet is sent by
			// the test.
			assertEquals(ActionMode.STACK, data.getStatus().getSelectedAction());
			assertEquals(group, data.getCharacter().getSelectedStackFormGroup());
		} finally {
			// Stopped in finally so a failed assertion doesn't leave the host running.
			host.stop();
		}
	}
}

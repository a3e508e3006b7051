/*
 * Drives MenuKeyEvents.onClientTick directly, with no server. press hands the mapping's key to
 * KeyMapping.m_90835_ and then runs one END-phase client tick. The test places a bare LocalPlayer
 * on an empty ClientLevel into the shared Minecraft instance and walks the keys in order. In
 * finally, it closes the screen, clears the player and resets KiSenseState, because all three are
 * shared with other tests.
 */
package com.dragonminez.client.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.client.util.KeyBinds;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.Test;

/** What the menu keys do when pressed in game. */
class MenuKeyEventsTest {

	/**
	 * One press equals one tick: the key is marked and the handler runs once, as at the end of a
	 * client tick.
	 */
	private static void press(KeyMapping mapping) {
		KeyMapping.m_90835_(mapping.getKey());
		MenuKeyEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
	}

	@Test
	void eachMenuKeyReachesWhatItOpens() {
		Minecraft mc = Minecraft.m_91087_();
		mc.f_91074_ = new LocalPlayer(mc, new ClientLevel(Level.f_46428_), null, new GameProfile(UUID.randomUUID(), "Dev"));
		mc.m_91152_(null);
		KiSenseState.reset();
		try {
			press(KeyBinds.KI_SENSE);
			assertTrue(KiSenseState.isActive());
			assertNull(mc.f_91080_);
			press(KeyBinds.STATS_MENU);
			assertInstanceOf(BaseMenuScreen.class, mc.f_91080_);
			// With the stats screen open, this second ki-sense press changes nothing, so isActive
			// stays true.
			press(KeyBinds.KI_SENSE);
			assertTrue(KiSenseState.isActive(), "ki sense is not toggled over a screen");
			// A false here shows that the handler already consumed the earlier stats press.
			assertFalse(KeyBinds.STATS_MENU.m_90859_(), "each press is read once");
			press(KeyBinds.CONSUMABLE_MENU);
			press(KeyBinds.RACIAL_TREE);
			// Both keys are pressed before the check, and neither leaves an unread press behind.
			assertFalse(KeyBinds.CONSUMABLE_MENU.m_90859_() || KeyBinds.RACIAL_TREE.m_90859_(),
					"the consumable and racial-tree keys reach their handlers");
		} finally {
			mc.m_91152_(null);
			mc.f_91074_ = null;
			KiSenseState.reset();
		}
	}
}

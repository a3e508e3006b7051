package com.dragonminez.client.events;

import com.dragonminez.champions.consumable.client.ConsumableKeys;
import com.dragonminez.champions.linhagem.client.menu.LinhagemTeclas;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.systems.kisense.KiSenseState;
import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What the menu keys open, read each client tick: the stats key opens the character menu, the
 * utility key the utility menu, the ki-sense key turns ki sense on or off (with no screen open);
 * the consumable keys go to ConsumableKeys and the racial-tree key to LinhagemTeclas. The other
 * keys are read by the parts that own them.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MenuKeyEvents {
	private MenuKeyEvents() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return;
		}
		while (KeyBinds.STATS_MENU.m_90859_()) {
			BaseMenuScreen.openHub();
		}
		while (KeyBinds.UTILITY_MENU.m_90859_()) {
			UtilityMenuScreen.open();
		}
		while (KeyBinds.KI_SENSE.m_90859_()) {
			if (mc.f_91080_ == null) {
				KiSenseState.toggle();
			}
		}
		ConsumableKeys.handle(mc);
		LinhagemTeclas.handle(mc);
	}
}

// Stand-in for Forge's client: the screen listing the loaded mods.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModListScreen extends Screen {

	public ModListScreen(Screen parentScreen) {
		super(Component.m_237115_("fml.menu.mods.title"));
	}
}

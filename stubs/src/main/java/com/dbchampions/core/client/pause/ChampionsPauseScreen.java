// Replacement for the core mod's API: the core's pause menu and the notices shown on it (plain stand-in: no drawing).
package com.dbchampions.core.client.pause;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

public class ChampionsPauseScreen extends PauseScreen {
	private final List<String> avisos = new ArrayList<>();

	public ChampionsPauseScreen() {
		super(true);
	}

	/** Shows the notice on the core's pause menu when that menu is open; false otherwise. */
	public static boolean avisar(String aviso) {
		if (aviso == null || !(Minecraft.m_91087_().f_91080_ instanceof ChampionsPauseScreen pausa)) return false;
		pausa.avisos.add(aviso);
		return true;
	}
}

// Stand-in for Forge's HUD: the game's HUD as Forge extends it (drawing does nothing in the stand-in).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {

	public ForgeGui(Minecraft mc) {
		super(mc);
	}
}

// Stand-in for Forge's HUD: the game's HUD as Forge extends it (drawing does nothing in the stand-in).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {

	/** How high the HUD's bars stack above the hotbar on the left and on the right, in pixels. */
	public int leftHeight = 39;
	public int rightHeight = 39;

	public ForgeGui(Minecraft mc) {
		super(mc);
	}
}

// Stand-in for Forge's HUD overlays: the registered overlays, in drawing order.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class GuiOverlayManager {

	private static final List<NamedGuiOverlay> ORDERED = new ArrayList<>();

	private GuiOverlayManager() {
	}

	/** The list RegisterGuiOverlaysEvent fills. */
	public static List<NamedGuiOverlay> getOverlays() {
		return ORDERED;
	}

	public static NamedGuiOverlay findOverlay(ResourceLocation id) {
		for (NamedGuiOverlay o : ORDERED) {
			if (o.id().equals(id)) return o;
		}
		return null;
	}
}

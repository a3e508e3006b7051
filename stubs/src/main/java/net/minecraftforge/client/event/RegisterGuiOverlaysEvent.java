// Stand-in for Forge's client events: mod-bus event adding HUD overlays, ordered relative to the others.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {

	private final String namespace;
	private final List<NamedGuiOverlay> ordered;

	/** namespace: the id of the mod whose listeners receive the event. */
	public RegisterGuiOverlaysEvent(String namespace, List<NamedGuiOverlay> ordered) {
		this.namespace = namespace;
		this.ordered = ordered;
	}

	private ResourceLocation id(String id) {
		return new ResourceLocation(namespace, id);
	}

	public void registerBelowAll(String id, IGuiOverlay overlay) {
		ordered.add(0, new NamedGuiOverlay(id(id), overlay));
	}

	public void registerAboveAll(String id, IGuiOverlay overlay) {
		ordered.add(new NamedGuiOverlay(id(id), overlay));
	}

	public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
		ordered.add(indexOf(other) + 1, new NamedGuiOverlay(id(id), overlay));
	}

	/** Where the anchor stands; an overlay may only be ordered against one registered before it. */
	private int indexOf(ResourceLocation id) {
		for (int i = 0; i < ordered.size(); i++) {
			if (ordered.get(i).id().equals(id)) return i;
		}
		throw new IllegalStateException("Attempted to order against an unregistered overlay: " + id
				+ ". Only order against the game's overlays and your own.");
	}
}

// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {

	record Leaf(GuiEventListener component) implements ComponentPath {
	}

	record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
	}
}

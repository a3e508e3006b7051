// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public interface ComponentPath {

	GuiEventListener m_264196_();

	void m_264432_(boolean focused);

	record Leaf(GuiEventListener component) implements ComponentPath {
		@Override
		public GuiEventListener m_264196_() {
			return component;
		}

		@Override
		public void m_264432_(boolean focused) {
			component.m_93692_(focused);
		}
	}

	record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
		@Override
		public GuiEventListener m_264196_() {
			return component;
		}

		@Override
		public void m_264432_(boolean focused) {
			component.m_7522_(focused ? childPath.m_264196_() : null);
			childPath.m_264432_(focused);
		}
	}
}

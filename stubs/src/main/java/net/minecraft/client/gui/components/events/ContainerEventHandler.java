// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

/**
 * No focus navigation is done here: the focus path comes from the listener default, null, while
 * the game's container searches its children.
 */
public interface ContainerEventHandler extends GuiEventListener {
	List<? extends GuiEventListener> m_6702_();

	boolean m_7282_();

	void m_7897_(boolean dragging);

	GuiEventListener m_7222_();

	void m_7522_(GuiEventListener focused);

	default Optional<GuiEventListener> m_94729_(double mouseX, double mouseY) {
		for (GuiEventListener child : m_6702_()) {
			if (child.m_5953_(mouseX, mouseY)) {
				return Optional.of(child);
			}
		}
		return Optional.empty();
	}

	@Override
	default boolean m_6375_(double mouseX, double mouseY, int button) {
		for (GuiEventListener child : m_6702_()) {
			if (child.m_6375_(mouseX, mouseY, button)) {
				m_7522_(child);
				if (button == 0) {
					m_7897_(true);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean m_6348_(double mouseX, double mouseY, int button) {
		m_7897_(false);
		return m_94729_(mouseX, mouseY).filter(c -> c.m_6348_(mouseX, mouseY, button)).isPresent();
	}

	@Override
	default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return m_7222_() != null && m_7282_() && button == 0 && m_7222_().m_7979_(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	default boolean m_6050_(double mouseX, double mouseY, double delta) {
		return m_94729_(mouseX, mouseY).filter(c -> c.m_6050_(mouseX, mouseY, delta)).isPresent();
	}

	@Override
	default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		return m_7222_() != null && m_7222_().m_7933_(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean m_7920_(int keyCode, int scanCode, int modifiers) {
		return m_7222_() != null && m_7222_().m_7920_(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean m_5534_(char codePoint, int modifiers) {
		return m_7222_() != null && m_7222_().m_5534_(codePoint, modifiers);
	}

	@Override
	default void m_93692_(boolean focused) {
	}

	@Override
	default boolean m_93696_() {
		return m_7222_() != null;
	}
}

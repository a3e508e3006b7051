// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A text field: keeps its text (within its length limit and filter) and tells its responder of changes. */
public class EditBox extends AbstractWidget implements Renderable {
	/**
	 * Only the text, cursor, length limit and filter are kept, with no selection or scroll offset,
	 * unlike the game's box.
	 */
	private String value = "";
	private int maxLength = 32;
	private boolean canLoseFocus = true;
	private boolean isEditable = true;
	private int cursorPos;
	private Consumer<String> responder;
	private Predicate<String> filter = Objects::nonNull;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		this(font, x, y, width, height, null, message);
	}

	public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
		super(x, y, width, height, message);
		if (previous != null) {
			m_94144_(previous.m_94155_());
		}
	}

	public void m_94151_(Consumer<String> responder) {
		this.responder = responder;
	}

	public void m_94153_(Predicate<String> filter) {
		this.filter = filter;
	}

	public void m_94120_() {
	}

	public void tick() {
		m_94120_();
	}

	public void m_94144_(String text) {
		if (filter.test(text)) {
			this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
			this.cursorPos = value.length();
			changed();
		}
	}

	public String m_94155_() {
		return value;
	}

	private void changed() {
		if (responder != null) {
			responder.accept(value);
		}
	}

	/**
	 * An insert that is too long is dropped whole, where the game's box cuts it down to the room
	 * left.
	 */
	public void m_94164_(String text) {
		int pos = Math.min(cursorPos, value.length());
		String inserted = value.substring(0, pos) + text + value.substring(pos);
		if (inserted.length() > maxLength || !filter.test(inserted)) {
			return;
		}
		this.value = inserted;
		this.cursorPos = pos + text.length();
		changed();
	}

	public void m_94199_(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
			changed();
		}
	}

	/**
	 * This setter, the border setter and the hint setter ignore their argument.
	 */
	public void m_94202_(int color) {
	}

	public void m_94182_(boolean bordered) {
	}

	public void m_94186_(boolean editable) {
		this.isEditable = editable;
	}

	public void m_94194_(boolean visible) {
		this.f_93624_ = visible;
	}

	public void m_257771_(Component hint) {
	}

	public int m_94207_() {
		return cursorPos;
	}

	public void m_94196_(int pos) {
		this.cursorPos = Math.max(0, Math.min(value.length(), pos));
	}

	public void m_94201_() {
		this.cursorPos = value.length();
	}

	/** Whether typing goes into the box: it shows, has the focus and can be edited. */
	public boolean m_94204_() {
		return f_93624_ && m_93696_() && isEditable;
	}

	@Override
	public boolean m_5534_(char codePoint, int modifiers) {
		if (!m_93696_() || !isEditable || codePoint < ' ' || codePoint == 127) {
			return false;
		}
		m_94164_(Character.toString(codePoint));
		return true;
	}

	/**
	 * Only four key codes act here, while the game's box also selects, copies, pastes and moves by
	 * word.
	 */
	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (!m_93696_() || !isEditable) {
			return false;
		}
		if (keyCode == 259 && cursorPos > 0) {
			String removed = value.substring(0, cursorPos - 1) + value.substring(cursorPos);
			if (filter.test(removed)) {
				value = removed;
				cursorPos--;
				changed();
			}
			return true;
		}
		if (keyCode == 261 && cursorPos < value.length()) {
			String removed = value.substring(0, cursorPos) + value.substring(cursorPos + 1);
			if (filter.test(removed)) {
				value = removed;
				changed();
			}
			return true;
		}
		if (keyCode == 263) {
			m_94196_(cursorPos - 1);
			return true;
		}
		if (keyCode == 262) {
			m_94196_(cursorPos + 1);
			return true;
		}
		return false;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		boolean inside = m_5953_(mouseX, mouseY);
		if (canLoseFocus || inside) {
			m_93692_(inside);
		}
		return inside && f_93624_;
	}

	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	protected void m_168797_(NarrationElementOutput output) {
	}
}

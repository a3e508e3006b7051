// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A button: runs its OnPress when clicked. */
public class Button extends AbstractButton {
	public static final CreateNarration f_252438_ = Supplier::get;
	protected final OnPress f_93717_;

	/**
	 * The narration argument is dropped, while the game keeps it to build the button's narration.
	 */
	public Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
		super(x, y, width, height, message);
		this.f_93717_ = onPress;
	}

	public Button(int x, int y, int width, int height, Component message, OnPress onPress) {
		this(x, y, width, height, message, onPress, f_252438_);
	}

	protected Button(Builder builder) {
		this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.createNarration);
		m_257544_(builder.tooltip);
	}

	public static Builder m_253074_(Component message, OnPress onPress) {
		return new Builder(message, onPress);
	}

	@Override
	public void m_5691_() {
		f_93717_.m_93750_(this);
	}

	@FunctionalInterface
	public interface OnPress {
		void m_93750_(Button button);
	}

	@FunctionalInterface
	public interface CreateNarration {
		MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration);
	}

	public static class Builder {
		private final Component message;
		private final OnPress onPress;
		/**
		 * This stub's builder has no setter for this field, unlike the game's builder, so every
		 * built button gets a null tooltip.
		 */
		private Tooltip tooltip;
		private int x;
		private int y;
		private int width = 150;
		private int height = 20;
		private CreateNarration createNarration = f_252438_;

		public Builder(Component message, OnPress onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		public Builder m_252794_(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public Builder m_252780_(int width) {
			this.width = width;
			return this;
		}

		public Builder width(int width) {
			return m_252780_(width);
		}

		public Builder m_253046_(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public Builder size(int width, int height) {
			return m_253046_(width, height);
		}

		public Builder m_252987_(int x, int y, int width, int height) {
			return m_252794_(x, y).m_253046_(width, height);
		}

		public Button m_253136_() {
			return new Button(this);
		}
	}
}

// Stand-in for Forge's client events: screens opening, closing, being set up, drawn, and clicked.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {

	private final Screen screen;

	protected ScreenEvent(Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	public abstract static class Init extends ScreenEvent {

		private final Consumer<GuiEventListener> add;
		private final List<GuiEventListener> listenerList;

		/**
		 * remove is ignored and there is no removeListener, unlike Forge, which keeps it so a
		 * listener can take a widget off the screen.
		 */
		protected Init(Screen screen, List<GuiEventListener> listenerList, Consumer<GuiEventListener> add,
				Consumer<GuiEventListener> remove) {
			super(screen);
			this.listenerList = listenerList;
			this.add = add;
		}

		public List<GuiEventListener> getListenersList() {
			return listenerList;
		}

		public void addListener(GuiEventListener listener) {
			add.accept(listener);
		}

		public static class Post extends Init {

			public Post(Screen screen, List<GuiEventListener> list, Consumer<GuiEventListener> add,
					Consumer<GuiEventListener> remove) {
				super(screen, list, add, remove);
			}
		}
	}

	public abstract static class Render extends ScreenEvent {

		private final GuiGraphics guiGraphics;
		private final int mouseX;
		private final int mouseY;
		private final float partialTick;

		protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
			super(screen);
			this.guiGraphics = guiGraphics;
			this.mouseX = mouseX;
			this.mouseY = mouseY;
			this.partialTick = partialTick;
		}

		public GuiGraphics getGuiGraphics() {
			return guiGraphics;
		}

		public int getMouseX() {
			return mouseX;
		}

		public int getMouseY() {
			return mouseY;
		}

		public float getPartialTick() {
			return partialTick;
		}

		@Cancelable
		public static class Pre extends Render {

			public Pre(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
				super(screen, guiGraphics, mouseX, mouseY, partialTick);
			}
		}

		public static class Post extends Render {

			public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
				super(screen, guiGraphics, mouseX, mouseY, partialTick);
			}
		}
	}

	@Cancelable
	public static class Opening extends ScreenEvent {

		private final Screen currentScreen;
		private Screen newScreen;

		public Opening(Screen currentScreen, Screen screen) {
			super(screen);
			this.currentScreen = currentScreen;
			this.newScreen = screen;
		}

		public Screen getCurrentScreen() {
			return currentScreen;
		}

		public Screen getNewScreen() {
			return newScreen;
		}

		public void setNewScreen(Screen newScreen) {
			this.newScreen = newScreen;
		}
	}

	public static class Closing extends ScreenEvent {

		public Closing(Screen screen) {
			super(screen);
		}
	}

	@Cancelable
	public static class RenderInventoryMobEffects extends ScreenEvent {

		private boolean compact;

		/**
		 * availableSpace and horizontalOffset are ignored, while Forge keeps both and offers
		 * getAvailableSpace and getHorizontalOffset.
		 */
		public RenderInventoryMobEffects(Screen screen, int availableSpace, boolean compact, int horizontalOffset) {
			super(screen);
			this.compact = compact;
		}

		public boolean isCompact() {
			return compact;
		}

		/**
		 * The body is empty, so the offset is dropped, unlike Forge, which stores it to shift the
		 * effect list sideways.
		 */
		public void setHorizontalOffset(int offset) {
		}

		public void setCompact(boolean compact) {
			this.compact = compact;
		}
	}

	public abstract static class MouseInput extends ScreenEvent {

		private final double mouseX;
		private final double mouseY;

		protected MouseInput(Screen screen, double mouseX, double mouseY) {
			super(screen);
			this.mouseX = mouseX;
			this.mouseY = mouseY;
		}

		public double getMouseX() {
			return mouseX;
		}

		public double getMouseY() {
			return mouseY;
		}
	}

	public abstract static class MouseButtonPressed extends MouseInput {

		private final int button;

		protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
			super(screen, mouseX, mouseY);
			this.button = button;
		}

		public int getButton() {
			return button;
		}

		@Cancelable
		public static class Pre extends MouseButtonPressed {

			public Pre(Screen screen, double mouseX, double mouseY, int button) {
				super(screen, mouseX, mouseY, button);
			}
		}
	}

	public abstract static class MouseButtonReleased extends MouseInput {

		private final int button;

		protected MouseButtonReleased(Screen screen, double mouseX, double mouseY, int button) {
			super(screen, mouseX, mouseY);
			this.button = button;
		}

		public int getButton() {
			return button;
		}

		@Cancelable
		public static class Pre extends MouseButtonReleased {

			public Pre(Screen screen, double mouseX, double mouseY, int button) {
				super(screen, mouseX, mouseY, button);
			}
		}
	}

	public abstract static class MouseDragged extends MouseInput {

		private final int mouseButton;

		/**
		 * dragX and dragY are ignored, unlike Forge, which keeps them for getDragX and getDragY.
		 */
		protected MouseDragged(Screen screen, double mouseX, double mouseY, int mouseButton, double dragX, double dragY) {
			super(screen, mouseX, mouseY);
			this.mouseButton = mouseButton;
		}

		public int getMouseButton() {
			return mouseButton;
		}

		@Cancelable
		public static class Pre extends MouseDragged {

			public Pre(Screen screen, double mouseX, double mouseY, int mouseButton, double dragX, double dragY) {
				super(screen, mouseX, mouseY, mouseButton, dragX, dragY);
			}
		}
	}

	public abstract static class KeyInput extends ScreenEvent {

		private final int keyCode;

		/**
		 * scanCode and modifiers are ignored, unlike Forge, which keeps them for getScanCode and
		 * getModifiers.
		 */
		protected KeyInput(Screen screen, int keyCode, int scanCode, int modifiers) {
			super(screen);
			this.keyCode = keyCode;
		}

		public int getKeyCode() {
			return keyCode;
		}
	}

	public abstract static class KeyPressed extends KeyInput {

		protected KeyPressed(Screen screen, int keyCode, int scanCode, int modifiers) {
			super(screen, keyCode, scanCode, modifiers);
		}

		@Cancelable
		public static class Pre extends KeyPressed {

			public Pre(Screen screen, int keyCode, int scanCode, int modifiers) {
				super(screen, keyCode, scanCode, modifiers);
			}
		}
	}
}

// Stand-in for Forge's client events: keyboard and mouse input, the in-game mouse wheel, and key mappings being triggered.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {

	public abstract static class MouseButton extends InputEvent {

		private final int button;
		private final int action;

		/**
		 * Modifiers are dropped here, unlike Forge, which keeps them for getModifiers.
		 */
		protected MouseButton(int button, int action, int modifiers) {
			this.button = button;
			this.action = action;
		}

		public int getButton() {
			return button;
		}

		public int getAction() {
			return action;
		}

		@Cancelable
		public static class Pre extends MouseButton {

			public Pre(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}

		public static class Post extends MouseButton {

			public Post(int button, int action, int modifiers) {
				super(button, action, modifiers);
			}
		}
	}

	public static class Key extends InputEvent {

		private final int key;
		private final int scanCode;
		private final int action;

		public Key(int key, int scanCode, int action, int modifiers) {
			this.key = key;
			this.scanCode = scanCode;
			this.action = action;
		}

		public int getKey() {
			return key;
		}

		public int getScanCode() {
			return scanCode;
		}

		public int getAction() {
			return action;
		}
	}

	/** The wheel turned in game (no screen open); cancelled, the hotbar selection stays. */
	@Cancelable
	public static class MouseScrollingEvent extends InputEvent {

		private final double scrollDelta;

		/**
		 * Button states and mouse position are dropped here; Forge keeps them for isLeftDown,
		 * getMouseX and the like.
		 */
		public MouseScrollingEvent(double scrollDelta, boolean leftDown, boolean middleDown, boolean rightDown, double mouseX,
				double mouseY) {
			this.scrollDelta = scrollDelta;
		}

		public double getScrollDelta() {
			return scrollDelta;
		}
	}

	@Cancelable
	public static class InteractionKeyMappingTriggered extends InputEvent {

		private final int button;
		private final InteractionHand hand;
		private boolean swingHand = true;

		/**
		 * The key mapping is dropped here, unlike Forge, which returns it from getKeyMapping.
		 */
		public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
			this.button = button;
			this.hand = hand;
		}

		/** Whether the hand swings for the click, cancelled or not: unless a listener says otherwise. */
		public boolean shouldSwingHand() {
			return swingHand;
		}

		public void setSwingHand(boolean value) {
			this.swingHand = value;
		}

		public InteractionHand getHand() {
			return hand;
		}

		public boolean isAttack() {
			return button == 0;
		}

		public boolean isUseItem() {
			return button == 1;
		}

		public boolean isPickBlock() {
			return button == 2;
		}

	}
}

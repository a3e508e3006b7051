// Stand-in for Forge's client events: lets listeners adjust parts of the HUD (boss bars, debug text).
package net.minecraftforge.client.event;

import java.util.ArrayList;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {

	private final Window window;
	private final GuiGraphics guiGraphics;

	protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
		this.window = window;
		this.guiGraphics = guiGraphics;
	}

	public Window getWindow() {
		return window;
	}

	public GuiGraphics getGuiGraphics() {
		return guiGraphics;
	}

	@Cancelable
	public static class BossEventProgress extends CustomizeGuiOverlayEvent {

		private final LerpingBossEvent bossEvent;
		private final int x;
		private final int y;

		public BossEventProgress(Window window, GuiGraphics guiGraphics, float partialTick, LerpingBossEvent bossEvent,
				int x, int y, int increment) {
			super(window, guiGraphics, partialTick);
			this.bossEvent = bossEvent;
			this.x = x;
			this.y = y;
		}

		public LerpingBossEvent getBossEvent() {
			return bossEvent;
		}

		public int getX() {
			return x;
		}

		public int getY() {
			return y;
		}

		/**
		 * Does nothing in this stub, unlike Forge, which stores the value that getIncrement
		 * returns.
		 */
		public void setIncrement(int increment) {
		}
	}

	public static class DebugText extends CustomizeGuiOverlayEvent {

		private final ArrayList<String> left;

		/**
		 * The right-hand list is dropped here, unlike Forge, which returns it from getRight.
		 */
		public DebugText(Window window, GuiGraphics guiGraphics, float partialTick, ArrayList<String> left, ArrayList<String> right) {
			super(window, guiGraphics, partialTick);
			this.left = left;
		}

		public ArrayList<String> getLeft() {
			return left;
		}

	}
}

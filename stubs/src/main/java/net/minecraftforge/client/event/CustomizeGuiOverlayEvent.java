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
	private final float partialTick;

	protected CustomizeGuiOverlayEvent(Window window, GuiGraphics guiGraphics, float partialTick) {
		this.window = window;
		this.guiGraphics = guiGraphics;
		this.partialTick = partialTick;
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
		private int increment;

		public BossEventProgress(Window window, GuiGraphics guiGraphics, float partialTick, LerpingBossEvent bossEvent,
				int x, int y, int increment) {
			super(window, guiGraphics, partialTick);
			this.bossEvent = bossEvent;
			this.x = x;
			this.y = y;
			this.increment = increment;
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

		public void setIncrement(int increment) {
			this.increment = increment;
		}
	}

	public static class DebugText extends CustomizeGuiOverlayEvent {

		private final ArrayList<String> left;
		private final ArrayList<String> right;

		public DebugText(Window window, GuiGraphics guiGraphics, float partialTick, ArrayList<String> left, ArrayList<String> right) {
			super(window, guiGraphics, partialTick);
			this.left = left;
			this.right = right;
		}

		public ArrayList<String> getLeft() {
			return left;
		}

	}
}

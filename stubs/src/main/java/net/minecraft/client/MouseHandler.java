// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.client.ForgeHooksClient;

/** Mouse position and grab state, as set by the host; the wheel. */
public class MouseHandler {
	private double xpos;
	private double ypos;
	private double accumulatedScroll;

	public double m_91589_() {
		return xpos;
	}

	public double m_91594_() {
		return ypos;
	}

	/** Whether the left button is held: no button is, here. */
	public boolean m_91560_() {
		return false;
	}

	/**
	 * The wheel turned by yOffset: over a screen the screen scrolls at the cursor; in game, each whole notch posts
	 * InputEvent.MouseScrollingEvent and, unless a listener cancels it, moves the hotbar selection.
	 */
	public void m_91526_(long window, double xOffset, double yOffset) {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ != null) {
			Window w = mc.m_91268_();
			mc.f_91080_.m_6050_(xpos * w.m_85445_() / w.m_85441_(), ypos * w.m_85446_() / w.m_85442_(), yOffset);
		} else if (mc.f_91074_ != null) {
			if (accumulatedScroll != 0.0 && Math.signum(yOffset) != Math.signum(accumulatedScroll)) {
				accumulatedScroll = 0.0;
			}
			accumulatedScroll += yOffset;
			int notches = (int) accumulatedScroll;
			if (notches == 0) {
				return;
			}
			accumulatedScroll -= notches;
			if (ForgeHooksClient.onMouseScroll(this, yOffset)) {
				return;
			}
			Inventory inventory = mc.f_91074_.m_150109_();
			inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - Integer.signum(notches), 9);
		}
	}
}

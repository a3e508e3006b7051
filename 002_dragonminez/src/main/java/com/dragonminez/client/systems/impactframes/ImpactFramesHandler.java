package com.dragonminez.client.systems.impactframes;

import com.dragonminez.common.config.ConfigManager;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Queue of the impact frames abilities raise. Each rendered frame shows the head of the queue
 * and spends one of its frames; a fight frame drawn on its own in this render frame makes the
 * queue step aside for it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ImpactFramesHandler {
	private static final Deque<ImpactFrame> QUEUE = new ArrayDeque<>();
	private static int shownOfHead;
	private static boolean yielded;

	private ImpactFramesHandler() {
	}

	public static void addAbilityImpactFrame(ImpactFrame frame) {
		if (frame != null && frame.frames() > 0) {
			QUEUE.addLast(frame);
		}
	}

	/** Another screen effect drew the impact frame of this render frame: the queue shows nothing. */
	public static void yieldToFightFrame() {
		yielded = true;
	}

	/** The frame to show in this render frame, spending it; null when none or when yielded. */
	public static ImpactFrame next() {
		if (yielded) {
			yielded = false;
			return null;
		}
		ImpactFrame head = QUEUE.peekFirst();
		if (head == null) {
			return null;
		}
		if (++shownOfHead >= head.frames()) {
			QUEUE.pollFirst();
			shownOfHead = 0;
		}
		return head;
	}

	/**
	 * Over the HUD: the frame of this render frame, if any and if the player keeps impact frames
	 * on, flashes the screen: black, or white when inverted, at the frame's intensity.
	 */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		ImpactFrame frame = next();
		if (frame == null || !ConfigManager.getUserConfig().isAbilityImpactFramesEnabled()) {
			return;
		}
		GuiGraphics g = event.getGuiGraphics();
		int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, frame.intensity())) * 255.0F);
		int color = (alpha << 24) | (frame.inverted() ? 0xFFFFFF : 0x000000);
		g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), color);
	}

	public static boolean pending() {
		return !QUEUE.isEmpty();
	}

	public static void clear() {
		QUEUE.clear();
		shownOfHead = 0;
		yielded = false;
	}
}

package com.dragonminez.client.systems.impactframes;

import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows the impact frames over the HUD: the frame of this render frame, if any and if the player
 * keeps impact frames on, flashes the screen black, or white when inverted, at its intensity.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ImpactFramesOverlay {
	private ImpactFramesOverlay() {
	}

	/** The flash colour of a frame: black or white, its opacity the frame's intensity. */
	public static int color(ImpactFrame frame) {
		int alpha = Math.round(Math.max(0.0F, Math.min(1.0F, frame.intensity())) * 255.0F);
		return (alpha << 24) | (frame.inverted() ? 0xFFFFFF : 0x000000);
	}

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		ImpactFrame frame = ImpactFramesHandler.next();
		if (frame == null || !ConfigManager.getUserConfig().isAbilityImpactFramesEnabled()) {
			return;
		}
		GuiGraphics g = event.getGuiGraphics();
		g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), color(frame));
	}
}

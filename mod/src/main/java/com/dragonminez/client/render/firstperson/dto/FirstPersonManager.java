package com.dragonminez.client.render.firstperson.dto;

import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.render.DMZRendererCache;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import org.joml.Vector3f;

/**
 * The first-person body: in first person the local player's own race model is drawn in place of
 * the vanilla hand, with the eye moved forward so it clears the model's head.
 */
public final class FirstPersonManager {
	/** Forward eye shift standing and in fast flight, in blocks. */
	public static final float FORWARD = 0.15F;
	public static final float FORWARD_FLYING = 0.35F;

	private FirstPersonManager() {
	}

	/** Whether the player is the local one, seen in first person, with a mod renderer. */
	public static boolean shouldRenderFirstPerson(Player player) {
		Minecraft mc = Minecraft.m_91087_();
		if (player == null || player != mc.f_91074_ || player.m_5833_() || player.m_5803_()) {
			return false;
		}
		if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
			return false;
		}
		return player instanceof AbstractClientPlayer client && DMZRendererCache.getRenderer(client) != null;
	}

	/** Where the eye moves: x to the left, z forward. */
	public static Vector3f offsetFirstPersonView(LocalPlayer player) {
		boolean fast = FlySkillEvent.getInstance().isFlyingFast(player);
		return new Vector3f(0.0F, 0.0F, fast ? FORWARD_FLYING : FORWARD);
	}
}

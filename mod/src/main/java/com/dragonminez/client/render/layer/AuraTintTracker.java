package com.dragonminez.client.render.layer;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How far each entity's skin has taken on its aura colour (0 to 1): it rises while the aura is
 * up and falls when it goes down. Dark skins take the tint more weakly.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AuraTintTracker {
	/** Change per tick while rising and while falling. */
	public static final float RISE = 0.08F;
	public static final float FALL = 0.05F;

	private static final Map<Integer, Float> PROGRESS = new HashMap<>();

	private AuraTintTracker() {
	}

	/** One tick of an entity's tint, with its aura up or down. */
	public static float tick(int entityId, boolean auraActive) {
		float p = PROGRESS.getOrDefault(entityId, 0.0F);
		p = auraActive ? Math.min(1.0F, p + RISE) : Math.max(0.0F, p - FALL);
		if (p <= 0.0F) {
			PROGRESS.remove(entityId);
		} else {
			PROGRESS.put(entityId, p);
		}
		return p;
	}

	/** Each client tick, every player's tint follows whether their aura is up. */
	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		Minecraft mc = Minecraft.m_91087_();
		if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null) {
			return;
		}
		for (Player player : mc.f_91073_.m_6907_()) {
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
			tick(player.m_19879_(), data != null && (data.getStatus().isAuraActive() || data.getStatus().isPermanentAura()));
		}
	}

	public static float get(int entityId) {
		return PROGRESS.getOrDefault(entityId, 0.0F);
	}

	/** Tint strength for a skin colour: half on black, full on white, by its luminance. */
	public static float darkTintScale(float[] rgb) {
		if (rgb == null || rgb.length < 3) {
			return 1.0F;
		}
		float luminance = 0.2126F * rgb[0] + 0.7152F * rgb[1] + 0.0722F * rgb[2];
		return 0.5F + 0.5F * Math.max(0.0F, Math.min(1.0F, luminance));
	}

	public static void clear() {
		PROGRESS.clear();
	}
}

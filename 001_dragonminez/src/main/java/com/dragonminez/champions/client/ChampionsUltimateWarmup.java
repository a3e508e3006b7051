/*
 * Warms up client rendering resources once per login so the first real use of these effects has
 * less to load. A login event sets a pending flag. The next start-phase render tick with f_91073_
 * present, running on the client's own thread, clears the flag. It then requests each listed
 * texture, the dragon-fist texture and its glowing render type, and calls each effect class's
 * warm-up hook.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.bossfight.client.BossGosma;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;
import com.dragonminez.champions.transformation.client.TransformacaoImpacto;
import com.dragonminez.client.render.shader.KiBloomRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChampionsUltimateWarmup {

	/**
	 * Paths are relative to textures/ in the dragonminez namespace and leave out the .png suffix;
	 * for example "ultimate/plasma_flow_v1" becomes textures/ultimate/plasma_flow_v1.png.
	 */
	static final String[] TEXTURES = {
			"ultimate/plasma_flow_v1", "ultimate/corona_plumes_v1",
			"ultimate/final_flash_flow_v1", "ultimate/final_flash_plumes_v1",
			"entity/races/aura/god_aura", "entity/races/aura/god_cross",
			"entity/races/aura/kakarot_aura", "entity/races/aura/kakarot_cross",
			"entity/races/aura/sparking_effects" };
	static final ResourceLocation DRAGON = ResourceLocation.fromNamespaceAndPath("dragonminez",
			"textures/entity/skills/sp_dragonfist.png");

	/**
	 * Set on every login, so a relog repeats the warm-up; only renderTick clears it, once it
	 * commits to running.
	 */
	private static boolean pending;

	private ChampionsUltimateWarmup() {
	}

	@SubscribeEvent
	public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
		pending = true;
	}

	@SubscribeEvent
	public static void renderTick(TickEvent.RenderTickEvent event) {
		if (!pending || event.phase != TickEvent.Phase.START) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) {
			return;
		}
		// The one-element array lets the lambda write a flag that the method reads right after
		// execute returns.
		boolean[] directly = {false};
		minecraft.execute(() -> directly[0] = true); // only continue if the task ran inline; otherwise retry on a later frame
		if (!directly[0]) {
			return;
		}
		// Cleared before the loads start, so a load that throws is not retried on later frames.
		pending = false;
		for (String name : TEXTURES) {
			minecraft.m_91097_().m_118506_(
					ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/" + name + ".png"));
		}
		// Preload the dragon-fist texture and its glowing render type.
		minecraft.m_91097_().m_118506_(DRAGON);
		AutoGlowingTexture.getRenderType(DRAGON);
		KiBloomRenderer.warmUp();
		GalacticDraw.aquecer();
		TravessiaFxDraw.aquecer();
		TransformacaoFxDraw.aquecer();
		BossGosma.aquecer();
		TransformacaoImpacto.aquecer();
	}
}

/*
 * Registers eleven shader programs from the dragonminez namespace while the mod bus runs shader
 * registration. Each goes through one helper, whose callback stores the loaded instance in that
 * shader's static field. The helper catches and logs load errors one shader at a time, so a broken
 * program does not keep the others from registering. resetVanillaKiState takes any shader instance
 * and clears the ki mode uniforms on it.
 */
package com.dragonminez.client.render.shader;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's core shaders, loaded when the game registers its shaders. A shader that fails to load
 * stays null, and every caller then draws without it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DMZShaders {
	/**
	 * Each field is written only by the callback passed to registerShader for its name below, and
	 * stays null if that shader failed to load.
	 */
	public static ShaderInstance ki3dShader;
	public static ShaderInstance ultimateBeamShader;
	public static ShaderInstance lightningShader;
	public static ShaderInstance championsAuraShader;
	public static ShaderInstance championsAuraSparkShader;
	public static ShaderInstance championsLightningShader;
	public static ShaderInstance cosmosPlanetShader;
	public static ShaderInstance cosmosAtmosphereShader;
	public static ShaderInstance cosmosSkyboxShader;
	public static ShaderInstance cosmosSpaceSkyShader;
	public static ShaderInstance cosmosSunFlareShader;

	private DMZShaders() {
	}

	@SubscribeEvent
	public static void registerShaders(RegisterShadersEvent event) {
		// The format paired with each name must match the vertex layout that the code drawing with
		// that shader sends.
		VertexFormat entity = DefaultVertexFormat.f_85812_;
		VertexFormat position = DefaultVertexFormat.f_85814_;
		VertexFormat positionColor = DefaultVertexFormat.f_85815_;
		register(event, "ki3d", entity, s -> ki3dShader = s);
		register(event, "ultimate_beam", entity, s -> ultimateBeamShader = s);
		register(event, "lightning", positionColor, s -> lightningShader = s);
		register(event, "champions_aura", entity, s -> championsAuraShader = s);
		register(event, "champions_aura_spark", entity, s -> championsAuraSparkShader = s);
		register(event, "champions_lightning", positionColor, s -> championsLightningShader = s);
		register(event, "cosmos_planet", entity, s -> cosmosPlanetShader = s);
		register(event, "cosmos_atmosphere", entity, s -> cosmosAtmosphereShader = s);
		register(event, "cosmos_skybox", position, s -> cosmosSkyboxShader = s);
		register(event, "cosmos_space_sky", position, s -> cosmosSpaceSkyShader = s);
		register(event, "cosmos_sun_flare", entity, s -> cosmosSunFlareShader = s);
	}

	private static void register(RegisterShadersEvent event, String name, VertexFormat format, Consumer<ShaderInstance> onLoaded) {
		try {
			// The constructor reads the program through the resource provider under
			// dragonminez:<name>. I/O and runtime failures both land in the catch, so registration
			// moves on to the next name.
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("dragonminez", name), format), onLoaded);
		} catch (IOException | RuntimeException e) {
			LogUtil.error(Env.CLIENT, "Shader {} not loaded: {}", name, e.toString());
		}
	}

	/**
	 * Puts the ki shader's mode uniforms back to the plain ki sphere (no ultimate layer, profile,
	 * charge style, flash or shape mode, no depth cut), so a draw does not inherit the last one's.
	 */
	public static void resetVanillaKiState(ShaderInstance shader) {
		// Guards against a shader that failed to load and so is still null.
		if (shader == null) {
			return;
		}
		for (String uniform : new String[]{"ultimateLayer", "ultimateProfile", "ultimateChargeStyle",
				"ultimateFlash", "shapeMode", "localPosMode", "zCut", "zCutFar", "texBlend"}) {
			shader.m_173356_(uniform).m_5985_(0.0F);
		}
		// Unlike the nine uniforms above, alphaMult is reset to 1, not 0.
		shader.m_173356_("alphaMult").m_5985_(1.0F);
	}
}

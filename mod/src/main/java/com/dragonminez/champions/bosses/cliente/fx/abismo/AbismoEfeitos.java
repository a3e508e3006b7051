package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.ambiente.cliente.NuvensDoPack;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos da dimensão do Abismo: névoa e luz vêm do ambiente animado; o céu é o domo do
 * {@link AbismoCeuRender}, e nuvens, chuva e neve vanilla ficam de fora.
 */
public final class AbismoEfeitos extends DimensionSpecialEffects {

    public AbismoEfeitos() {
        // sem nuvens vanilla, sem chão e sem céu vanilla
        super(Float.NaN, false, SkyType.NONE, false, false);
    }

    /** Cor da névoa: a do ambiente, convertida de linear para sRGB. */
    public Vec3 m_5927_(Vec3 sky, float sunAngle) {
        float[] air = AbismoCliente.ambiente().nevoa;
        return new Vec3(gama(air[0]), gama(air[1]), gama(air[2]));
    }

    /** Converte um canal linear para sRGB. */
    static float gama(float linear) {
        // Standard sRGB transfer: 0.002 -> 0.0258 on the linear segment, 0.5 -> about 0.735 on the
        // power curve.
        return (float) (linear <= 0.0031308f ? linear * 12.92f : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055);
    }

    @Override public boolean m_5781_(int x, int y) { return false; }   // sem névoa densa

    @Override
    public float[] m_7518_(float timeOfDay, float partialTicks) {
        return null;                                     // sem cor de nascente/poente
    }

    // --- nuvens, chuva e neve ---

    /** Suprime as nuvens vanilla. */
    @Override
    public boolean renderClouds(ClientLevel nivel, int ticks, float partialTick, PoseStack poseStack, double camX,
                                double camY, double camZ, Matrix4f modelViewMatrix) {
        // Returning true tells vanilla the clouds were handled, so none are drawn.
        return true;
    }

    /** Altura das nuvens, ajustada pelo {@link NuvensDoPack}. */
    @Override
    public float m_108871_() {
        // super returns the NaN passed to the constructor.
        return NuvensDoPack.altura(true, super.m_108871_());
    }

    /** Suprime chuva e neve vanilla. */
    @Override
    public boolean renderSnowAndRain(ClientLevel nivel, int ticks, float partialTick, LightTexture lightTexture, double camX, double camY, double camZ) {
        return true;
    }

    @Override
    public boolean tickRain(ClientLevel nivel, int ticks, Camera camera) {
        // Returning true skips vanilla rain ticking, along with its splashes and sounds.
        return true;
    }

    /** Troca o céu vanilla pelo domo do {@link AbismoCeuRender}. */
    @Override
    public boolean renderSky(ClientLevel nivel, int ticks, float partialTick, PoseStack poseStack, Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Returns true even when the dome draws nothing (shaderpack, or not ready), so the vanilla
        // sky never appears.
        AbismoCeuRender.noCeu(new Matrix4f(poseStack.m_85850_().m_252922_()), projectionMatrix);
        return true;
    }

    /** Escurece parte do lightmap e aplica a cor de luz do ambiente. */
    public void adjustLightmapColors(ClientLevel level, float partialTick, float skyDarken, float blockLightRedFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f colors) {
        // Columns 0 to 14 of the 16-wide lightmap drop to 60%; the last column stays at full
        // value.
        if (pixelX < 15) {
            colors.mul(0.6f);
        }
        float[] lum = AbismoCliente.ambiente().luz;
        // White light (1,1,1) would change nothing, so the multiply is skipped.
        if (lum[0] != 1 || lum[1] != 1 || lum[2] != 1) colors.mul(lum[0], lum[1], lum[2]);
    }
}

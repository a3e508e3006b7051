/*
 * Defines the client-side look of the garimpo dimension. An instance is registered for that
 * dimension id on the mod bus; vanilla then asks it for fog color, clouds, weather, sky and
 * lightmap, and each answer reads the current ambient values in GarimpoRender.C.amb or suppresses
 * the vanilla drawing. The two static handlers on the game bus recolor and reshape terrain fog
 * every frame, but only while naDimensao() is true. They also write the unclamped far distance
 * back into GarimpoRender.longeTerreno for the renderer to use.
 */
package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.ambiente.cliente.NuvensDoPack;
import com.dragonminez.champions.garimpo.cliente.fx.GxAmbiente;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Efeitos visuais da dimensão garimpo: cor e distância da névoa vindas do ambiente de
 * {@link GarimpoRender}, céu desenhado por {@link GarimpoRender#ceuSemPack}, sem nuvens, chuva ou neve
 * vanilla, e o lightmap escurecido quando a luz cai.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoEfeitos extends DimensionSpecialEffects {

    public GarimpoEfeitos() {
        // The NaN cloud level reaches NuvensDoPack.altura through super.m_108871_() as its
        // fallback. SkyType.NONE leaves all sky drawing to renderSky.
        super(Float.NaN, false, DimensionSpecialEffects.SkyType.NONE, false, false);
    }

    /** Cor da névoa tirada do ambiente atual. */
    @Override
    public Vec3 m_5927_(Vec3 fogColor, float skyAngle) {
        float[] n = GarimpoRender.C.amb.nevoa;
        return new Vec3(n[0], n[1], n[2]);
    }

    @Override
    public boolean m_5781_(int x, int z) {
        // Answers false for every column, whatever the coordinates.
        return false;
    }

    /** Sem cores de nascer/pôr do sol. */
    @Override
    public float[] m_7518_(float skyAngle, float tickDelta) {
        return null;
    }

    @Override
    public boolean renderClouds(ClientLevel world, int ticks, float tickDelta, PoseStack poseStack,
                                double camX, double camY, double camZ, Matrix4f projectionMatrix) {
        // In Forge, returning true means the hook handled the drawing, so the vanilla clouds are
        // skipped. The same holds for the weather and sky hooks below.
        return true; // nuvens vanilla desligadas
    }

    /** Altura das nuvens do pack. */
    @Override
    public float m_108871_() {
        return NuvensDoPack.altura(true, super.m_108871_());
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel world, int ticks, float tickDelta, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return true; // sem chuva/neve vanilla
    }

    @Override
    public boolean tickRain(ClientLevel world, int ticks, Camera camera) {
        return true;
    }

    @Override
    public boolean renderSky(ClientLevel world, int ticks, float partialTick, PoseStack poseStack,
                             Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        // Copies the current pose matrix so ceuSemPack gets its own matrix rather than the stack's
        // live one.
        GarimpoRender.ceuSemPack(new Matrix4f(poseStack.m_85850_().m_252922_()), projectionMatrix);
        return true;
    }

    /** Escurece o lightmap conforme a luz cai. */
    @Override
    public void adjustLightmapColors(ClientLevel world, float partialTicks, float skyDarken, float blockLightFlicker,
                                     float skyLight, int pixelX, int pixelY, Vector3f mod) {
        float cai = GarimpoRender.C.amb.luzCai;
        // Scales every lightmap channel by 1 − 0.35·cai. For example, cai = 1 gives 0.65 and cai =
        // 0.4 gives 0.86. Values up to 0.001 leave the lightmap untouched.
        if (cai > 0.001F) mod.mul(1.0F - cai * 0.35F);
    }

    /**
     * LOW priority runs this after normal-priority listeners, so this color replaces theirs. Fog
     * inside fluids or powder snow is left alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void corDaNevoa(ViewportEvent.ComputeFogColor evento) {
        if (!GarimpoCliente.naDimensao() || evento.getCamera().m_167685_() != FogType.NONE) return;
        float[] n = GarimpoRender.C.amb.nevoa;
        evento.setRed(n[0]);  evento.setGreen(n[1]);  evento.setBlue(n[2]);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nevoa(ViewportEvent.RenderFog evento) {
        if (!GarimpoCliente.naDimensao() || evento.getType() != FogType.NONE
                || evento.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        GxAmbiente.Valor amb = GarimpoRender.C.amb;
        float longeCelas = evento.getFarPlaneDistance();
        // Stored before the clamps below, so the renderer sees the real terrain render distance.
        GarimpoRender.longeTerreno = longeCelas;
        // The near plane is capped at 82% of the far plane. For example, a far plane of 192 with
        // nevoaIni 200 gives a near plane of 157.44.
        evento.setNearPlaneDistance(Math.min(longeCelas * 0.82F, amb.nevoaIni));
        evento.setFarPlaneDistance(Math.min(longeCelas * 1.00F, amb.nevoaFim));
        evento.setFogShape(FogShape.SPHERE);
        // Forge applies the changed near and far distances and shape only when the event is
        // canceled.
        evento.setCanceled(true);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void efeitos(RegisterDimensionSpecialEffectsEvent evento) {
            // This id must match the one naDimensao() checks, or the fog handlers stay off in this
            // dimension.
            evento.register(new ResourceLocation("dragonminez", "garimpo"),
                    new GarimpoEfeitos());
        }
    }
}

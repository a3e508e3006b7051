/*
 * Renders challenge bosses with the saga renderer and DsChefeModel, adding a glow layer and, for a
 * non-negative shield value, three animated rings. The main render exits early for hidden
 * entities, draws the model, then the rings; the layer then draws a second tinted pass of the
 * model chosen from the boss state. EcoChefeEntity bosses get a dark base colour and, in the
 * layer, a scrolling crack texture instead of state tints.
 */
package com.dragonminez.champions.desafios.visual.render;

import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.conteudo.entidade.EcoChefeEntity;
import com.dragonminez.champions.desafios.visual.fx.DsCorpoChefe;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class DsChefeRenderer<T extends ChefeDesafioEntity> extends DBSagasRenderer<T> {

    public static final ResourceLocation TRINCAS =
            ResourceLocation.fromNamespaceAndPath("desafios_visual", "textures/fx/trincas.png");

    public DsChefeRenderer(EntityRendererProvider.Context context) {
        super(context, new DsChefeModel<>(), true);
        this.addRenderLayer(new Camada<>(this));
    }

    @Override
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // Returning false here skips the superclass check entirely.
        if (DsCorpoChefe.oculto(entity)) return false;
        return super.m_5523_(entity, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick,
                        PoseStack stack, MultiBufferSource source, int packedLight) {
        if (entity.escondido() || entity.m_20145_()) return;
        super.m_7392_(entity, entityYaw, partialTick, stack, source, packedLight);
        float escudo = entity.escudo();
        // A negative shield value means no rings.
        if (escudo >= 0f) escudo(entity, escudo, partialTick, stack, source);
    }

    @Override
    public Color getRenderColor(T entity, float partialTick, int packedLight) {
        if (entity instanceof EcoChefeEntity) {
            return Color.ofRGBA(0.10f, 0.08f, 0.14f, 1.0f);
        }
        return super.getRenderColor(entity, partialTick, packedLight);
    }

    // Draws three rotating rings around the boss; lower shield values leave gaps in the rings.
    private void escudo(T entity, float valor, float parcial, PoseStack stack, MultiBufferSource source) {
        // fase grows 0.06 rad per tick, with the partial tick smoothing it between ticks.
        float fase = (entity.f_19797_ + parcial) * 0.06f;
        double altura = entity.m_20206_() * entity.m_6134_();
        // Radius is at least 45% of altura before the 0.85 factor: height 2, width 0.6 give
        // max(0.6, 0.9) * 0.85 = 0.765.
        double largura = Math.max(entity.m_20205_() * entity.m_6134_(), altura * 0.45) * 0.85;
        VertexConsumer consumer = source.m_6299_(DsDesenho.luz());
        Matrix4f matrix4f = stack.m_85850_().m_252922_();
        // Opacity runs from 0.25 at shield 0 to 0.80 at shield 1.
        float alfa = 0.25f + 0.55f * valor;
        for (int camada = 0; camada < 3; camada++) {
            // Tilts are 0.5, 1.1 and 1.7 rad; rings 0 and 2 spin one way, ring 1 the other, each
            // offset by 2.1 rad.
            double inclinacao = 0.5 + camada * 0.6;
            double deslocamento = fase * (camada % 2 == 0 ? 1 : -1) + camada * 2.1;
            int segmentos = 40;
            for (int seg = 0; seg < segmentos; seg++) {
                double angulo0 = 2 * Math.PI * seg / segmentos;
                double angulo1 = 2 * Math.PI * (seg + 1) / segmentos;
                // Below 0.66 each ring loses 6 of its 40 segments (seg % 7 equal to 0, 2 or 4 by
                // ring); below 0.33 it also loses every segment whose seg % 4 equals the ring
                // index, so gaps widen as the shield drops.
                if (valor < 0.66f && seg % 7 == camada * 2) continue;
                if (valor < 0.33f && seg % 4 == camada) continue;
                float[] inicio = anel(angulo0, deslocamento, inclinacao, largura, altura);
                float[] fim = anel(angulo1, deslocamento, inclinacao, largura, altura);
                int argb = DsDesenho.argb(alfa, 0x5FE3F0);
                // Each segment is four vertices from 0.05 below to 0.05 above the ring at this
                // angle and the next; the colour is unpacked as ARGB into red, green, blue, alpha
                // bytes.
                consumer.m_252986_(matrix4f, inicio[0], inicio[1] - 0.05f, inicio[2])
                        .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
                consumer.m_252986_(matrix4f, inicio[0], inicio[1] + 0.05f, inicio[2])
                        .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
                consumer.m_252986_(matrix4f, fim[0], fim[1] + 0.05f, fim[2])
                        .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
                consumer.m_252986_(matrix4f, fim[0], fim[1] - 0.05f, fim[2])
                        .m_6122_((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
            }
        }
    }

    // Point on a circle tilted around X by inclinacao and rotated around Y by giro, raised to mid-height.
    private static float[] anel(double angulo, double giro, double inclinacao, double raio, double altura) {
        // For angle 0, x0 = raio and y0 = 0, so the point is (raio cos giro, altura / 2, raio sin
        // giro).
        double x0 = Math.cos(angulo) * raio;
        double y0 = Math.sin(angulo) * raio;
        double z0 = 0.0;
        double ax = z0 * Math.cos(inclinacao) - y0 * Math.sin(inclinacao);
        double ay = z0 * Math.sin(inclinacao) + y0 * Math.cos(inclinacao);
        double bx = x0 * Math.cos(giro) - ay * Math.sin(giro);
        double bz = x0 * Math.sin(giro) + ay * Math.cos(giro);
        return new float[]{(float) bx, (float) (ax + altura * 0.5), (float) bz};
    }

    /**
     * Layer that re-renders the boss model as an extra tinted pass after the base model.
     */
    static final class Camada<T extends ChefeDesafioEntity> extends GeoRenderLayer<T> {

        Camada(DsChefeRenderer<T> r) {
            super(r);
        }

        @Override
        public void render(PoseStack ps, T e, BakedGeoModel modelo, RenderType tipo, MultiBufferSource buf,
                           VertexConsumer vc, float parcial, int luz, int overlay) {
            // t counts seconds at 20 ticks each and drives every pulse below.
            float t = (e.f_19797_ + parcial) / 20f;
            ResourceLocation tex = getTextureResource(e);

            if (e instanceof EcoChefeEntity) {
                // A theme colour of 0 or 0xFFFFFF counts as unset and falls back to 0xB07CFF.
                int cor = e.corTema() != 0xFFFFFF && e.corTema() != 0 ? e.corTema() : 0xB07CFF;
                // Both texture offsets grow with t and wrap at 1, scrolling TRINCAS over the
                // model.
                RenderType swirl = RenderType.m_110436_(TRINCAS, (t * 0.07f) % 1f, (t * 0.031f) % 1f);
                // k pulses between 0.5 and 1.0; with 0xB07CFF the red channel is 176/255, about
                // 0.69, times k.
                float k = 0.75f + 0.25f * (float) Math.sin(t * 3.1);
                getRenderer().reRender(modelo, ps, buf, e, swirl, buf.m_6299_(swirl), parcial, luz,
                        OverlayTexture.f_118083_, ((cor >> 16) & 0xFF) / 255f * k, ((cor >> 8) & 0xFF) / 255f * k,
                        (cor & 0xFF) / 255f * k, 1f);
                return;
            }

            float r = 0f;
            float g = 0f;
            float b = 0f;
            // Fury glows orange with k between 0.14 and 0.30.
            if (e.furia()) {
                float k = 0.22f + 0.08f * (float) Math.sin(t * 5f);
                r = 1.00f * k;
                g = 0.45f * k;
                b = 0.15f * k;
            }
            // Warning flashes faster, k from 0.35 to 0.65, and is merged per channel with max so
            // it can outshine fury.
            if (e.emAviso()) {
                float k = 0.35f + 0.30f * (0.5f + 0.5f * (float) Math.sin(t * 14f));
                r = Math.max(r, 1.00f * k);
                g = Math.max(g, 0.71f * k);
                b = Math.max(b, 0.28f * k);
            }
            // Invulnerability only lifts channels to a grey floor.
            if (e.invulneravel()) {
                r = Math.max(r, 0.45f);
                g = Math.max(g, 0.45f);
                b = Math.max(b, 0.50f);
            }
            // An open window replaces every earlier tint instead of merging, with k between 0.35
            // and 0.75.
            if (e.janelaAberta()) {
                float k = 0.55f + 0.20f * (float) Math.sin(t * 9f);
                r = 1.00f * k;
                g = 0.96f * k;
                b = 0.84f * k;
            }
            // With no state active all channels stay 0 and the second pass is skipped.
            if (r + g + b < 0.01f) return;
            RenderType olhos = RenderType.m_110488_(tex);
            getRenderer().reRender(modelo, ps, buf, e, olhos, buf.m_6299_(olhos), parcial, luz,
                    OverlayTexture.f_118083_, r, g, b, 1f);
        }
    }
}

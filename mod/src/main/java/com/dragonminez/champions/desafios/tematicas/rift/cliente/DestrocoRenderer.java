/*
 * Client renderer that draws a debris entity as a cluster of vanilla block models. The cluster's
 * shape, drift axis and spin rate all come from the entity's seed, and shapes are cached per seed.
 * The entity's state byte picks the motion: bobbing and slow drift, fast spin without bobbing in
 * states 1 and 2, or shrinking away in state 3. The shrink start is kept per entity id through
 * DestrocoSumindo. In state 2, and in state 0 when the debris is kickable, a camera-facing glow
 * and ring are drawn around it.
 */
package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.tematicas.rift.DestrocoEntity;
import com.dragonminez.champions.desafios.tematicas.rift.desenho.RiftDestrocoForma;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.render.DsMalhas;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/// Desenha o destroço como blocos vanilla, coloridos pela paleta e dependentes do estado do destroço.
@OnlyIn(Dist.CLIENT)
public class DestrocoRenderer extends EntityRenderer<DestrocoEntity> {

    private final BlockRenderDispatcher blocos;

    /**
     * Shape cache keyed by seed; it is emptied completely once it holds more than 256 entries, so
     * it cannot grow without limit.
     */
    private static final Map<Integer, List<RiftDestrocoForma.Bloco>> FORMAS = new HashMap<>();

    /// Cache de BlockState por id de bloco vanilla.
    private static final Map<String, BlockState> ESTADOS = new HashMap<>();

    public DestrocoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.blocos = context.m_234597_();
        // raio da sombra.
        this.f_114477_ = 0.45F;
    }

    @Override
    public ResourceLocation m_5478_(DestrocoEntity entity) {
        return DsMalhas.BRANCO;
    }

    // sem nome sobre a entidade.
    @Override
    protected boolean m_6512_(DestrocoEntity entity) {
        return false;
    }

    /**
     * Ids are looked up in the minecraft namespace; an unknown id or air falls back to a fixed
     * block's default state, and the result is cached too, so each id is looked up only once.
     */
    static BlockState estado(String id) {
        return ESTADOS.computeIfAbsent(id, chave -> {
            Block bloco = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.fromNamespaceAndPath("minecraft", chave));
            return bloco == null || bloco == Blocks.f_50016_ ? Blocks.f_152496_.m_49966_() : bloco.m_49966_();
        });
    }

    @Override
    public void m_7392_(DestrocoEntity entity, float yaw, float parcial, PoseStack pose, MultiBufferSource buffer, int luz) {
        // Age plus the partial tick keeps the animation smooth between ticks.
        float tempo = entity.f_19797_ + parcial;

        if (FORMAS.size() > 256) {
            FORMAS.clear();
        }
        List<RiftDestrocoForma.Bloco> forma = FORMAS.computeIfAbsent(entity.semente(), RiftDestrocoForma::forma);
        // Indices 0 to 2 are the rotation axis and index 3 is the per-tick spin rate for the slow
        // drift.
        float[] deriva = RiftDestrocoForma.deriva(entity.semente());

        // no estado 3 o destroço encolhe até sumir em 12 ticks.
        byte estado = entity.estado();
        float alfa = 1.0F;
        if (estado == 3) {
            int desde = DestrocoSumindo.desde(entity.m_19879_(), entity.f_19797_);
            // Example: a shrink that began at age 100, seen at age 106 with partial 0, gives 1 −
            // 6/12 = 0.5; from age 112 on, alfa is 0.
            alfa = Math.max(0.0F, 1.0F - ((entity.f_19797_ - desde + parcial) / 12.0F));
        } else {
            // fora do estado 3 a marca de início é descartada.
            DestrocoSumindo.parou(entity.m_19879_());
        }
        // estados 1 e 2: sem flutuar e girando rápido.
        int flutua = estado == 1 || estado == 2 ? 1 : 0;
        pose.m_85836_();
        // The base lift is 0.6; bobbing of ±0.08, phase-shifted by entity id, applies only outside
        // states 1 and 2.
        pose.m_85837_(0, 0.6 + (flutua != 0 ? 0 : 0.08F * (float) Math.sin(tempo * 0.045D + entity.m_19879_())), 0);
        float ang = flutua != 0 ? tempo * 9.0F : tempo * deriva[3];
        // Adding id × 37 degrees keeps neighbouring debris from turning in step.
        pose.m_252781_(new Quaternionf().fromAxisAngleDeg(deriva[0], deriva[1], deriva[2], ang + entity.m_19879_() * 37.0F));
        if (alfa < 1.0F) {
            pose.m_85841_(alfa, alfa, alfa);
        }

        // Applied to vertices in reverse order: the unit block is centred by −0.5, scaled to its
        // side, rotated on X then Y, and moved to its offset within the cluster.
        for (RiftDestrocoForma.Bloco bloco : forma) {
            pose.m_85836_();
            pose.m_252880_(bloco.x(), bloco.y(), bloco.z());
            pose.m_252781_(Axis.f_252436_.m_252977_(bloco.giroY()));
            pose.m_252781_(Axis.f_252529_.m_252977_(bloco.giroX()));
            pose.m_85841_(bloco.lado(), bloco.lado(), bloco.lado());
            pose.m_85837_(-0.5, -0.5, -0.5);
            blocos.m_110912_(estado(RiftDestrocoForma.PALETA[bloco.paleta()]), pose, buffer, luz, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
        // Pops the push before the loop, so the aura is drawn without the cluster's rotation or
        // shrink.
        pose.m_85849_();

        // Aura no estado 2 e no estado 0 quando chutável, enquanto não encolheu demais.
        boolean aura = (estado == 2 || (estado == 0 && entity.chutavel())) && alfa > 0.5F;
        if (aura) {
            Vec3 centro = entity.m_20318_(parcial);
            Vec3 cam = this.f_114476_.f_114358_.m_90583_();
            // Points from the entity's centre, raised 0.6 to match the ring height, toward the
            // camera.
            Vector3f vista = new Vector3f((float) (cam.f_82479_ - centro.f_82479_),
                    (float) (cam.f_82480_ - centro.f_82480_ - 0.6D),
                    (float) (cam.f_82481_ - centro.f_82481_));
            int cor = estado == 2 ? 0xFFB547 : 0x6FA8FF;
            // The pulse swings between 0.5 and 1.0 and scales both alphas.
            float pulso = 0.75F + (0.25F * (float) Math.sin(tempo * 0.18D));
            var brilho = buffer.m_6299_(DsDesenho.luz());
            Matrix4f m = pose.m_85850_().m_252922_();
            float raio = 0.6F;
            DsMalhas.brilho(brilho, m, 0.0F, raio, 0.0F, 1.15F, DsDesenho.argb(0.13F * pulso, cor), vista);
            anelVirado(brilho, m, raio, 0.86F, 0.95F, DsDesenho.argb(0.55F * pulso, cor), vista);
        }

        // The base renderer draws the rest; the name tag is already turned off above.
        super.m_7392_(entity, yaw, parcial, pose, buffer, luz);
    }

    /// Anel num plano virado pra câmera; a borda externa fica transparente.
    private static void anelVirado(VertexConsumer v, Matrix4f m, float altura, float r0, float r1,
                                   int cor, Vector3f vista) {
        // Builds an orthonormal basis with Z facing the camera; the helper up vector switches to X
        // when the view is nearly vertical, so the cross product doesn't collapse.
        Vector3f eixoZ = new Vector3f(vista).normalize();
        Vector3f tmp = Math.abs(eixoZ.y) < 0.9F ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f eixoX = new Vector3f(tmp).cross(eixoZ).normalize();
        Vector3f eixoY = new Vector3f(eixoZ).cross(eixoX).normalize();
        int segs = 40;
        // Same RGB with zero alpha, so each quad fades from the inner radius r0 to the outer
        // radius r1.
        int baixo = cor & 0x00FFFFFF;
        // 40 quads around the full circle in the plane facing the camera, each made of two inner
        // and two outer vertices.
        for (int i = 0; i < segs; i++) {
            double a0 = (Math.PI * 2.0D) * i / segs;
            double a1 = (Math.PI * 2.0D) * (i + 1) / segs;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            DsMalhas.luz(v, m, eixoX.x * c0 * r0 + eixoY.x * s0 * r0, altura + eixoX.y * c0 * r0 + eixoY.y * s0 * r0, eixoX.z * c0 * r0 + eixoY.z * s0 * r0, cor);
            DsMalhas.luz(v, m, eixoX.x * c0 * r1 + eixoY.x * s0 * r1, altura + eixoX.y * c0 * r1 + eixoY.y * s0 * r1, eixoX.z * c0 * r1 + eixoY.z * s0 * r1, baixo);
            DsMalhas.luz(v, m, eixoX.x * c1 * r1 + eixoY.x * s1 * r1, altura + eixoX.y * c1 * r1 + eixoY.y * s1 * r1, eixoX.z * c1 * r1 + eixoY.z * s1 * r1, baixo);
            DsMalhas.luz(v, m, eixoX.x * c1 * r0 + eixoY.x * s1 * r0, altura + eixoX.y * c1 * r0 + eixoY.y * s1 * r0, eixoX.z * c1 * r0 + eixoY.z * s1 * r0, cor);
        }
    }
}

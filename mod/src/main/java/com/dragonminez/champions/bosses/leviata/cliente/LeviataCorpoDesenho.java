/*
 * GeckoLib renderer for the body entity. Each frame it moves the pose to the point the entity's
 * map gives for its choreography output, rotates it into the basis from LeviataBase.eixos, doubles
 * the scale and draws full-bright. While a break value is present, bone recursion applies
 * per-group transforms from LeviataQuebra relative to the root pose. Every cube is also shrunk
 * about its center as the camera nears it. The quebrando, dtQuebra, grupoAtual and root matrices
 * are shared between these overrides for one draw, and the nested Registro class binds the
 * renderer to the entity type on the client.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.leviata.LeviataBase;
import com.dragonminez.champions.bosses.leviata.LeviataCoreo;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.leviata.LeviataEntidades;
import com.dragonminez.champions.bosses.leviata.LeviataMapa;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.IdentityHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.RenderUtils;

public final class LeviataCorpoDesenho extends GeoEntityRenderer<LeviataCorpoEntity> {

    private static final float ESCALA = 2.0F;

    /**
     * Set for the length of one render call from s.quebra and cleared in its finally block;
     * renderRecursively reads them.
     */
    private boolean quebrando;
    private double dtQuebra;
    private int grupoAtual = -1;
    private Matrix4f raizM;
    private Matrix4f raizI;
    private Matrix3f raizN;
    private Matrix3f raizNI;

    /**
     * Scratch objects shared between calls rather than allocated each frame.
     */
    private final Vector3f bx = new Vector3f();
    private final Vector3f by = new Vector3f();
    private final Vector3f bz = new Vector3f();
    private final Matrix3f base3 = new Matrix3f();
    private final Matrix4f base4 = new Matrix4f();
    private final double[] eixos = new double[9];

    public LeviataCorpoDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new LeviataCorpoModelo());
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            protected net.minecraft.client.renderer.RenderType getRenderType(LeviataCorpoEntity entity) {
                return BossSemNevoa.tipo(super.getRenderType(entity));
            }
        });
        this.f_114477_ = 0;
    }

    @Override
    public void m_7392_(LeviataCorpoEntity entidade, float entradaYaw, float partialTick,
                        PoseStack pilha, MultiBufferSource saida, int luz) {

        entidade.quadroCliente(BossQuadro.id());
        LeviataCoreo.Saida s = entidade.saida;
        // Hidden output draws nothing and returns before the push, so there is nothing to pop.
        if (s.oculto) return;

        LeviataMapa mapa = entidade.mapa;
        Vec3 camPos = entidade.m_20318_(partialTick);

        pilha.m_85836_();

        // Subtracts the entity's interpolated position because the stack is already placed there,
        // which leaves just the offset to the mapped point.
        pilha.m_85837_(
                mapa.x(s.x, s.z) - camPos.f_82479_,
                mapa.y(s.y)      - camPos.f_82480_,
                mapa.z(s.x, s.z) - camPos.f_82481_);
        LeviataBase.eixos(mapa.dx(s.fx, s.fz), s.fy, mapa.dz(s.fx, s.fz),
                mapa.dx(LeviataBase.REF_X, LeviataBase.REF_Z), mapa.dz(LeviataBase.REF_X, LeviataBase.REF_Z), eixos);
        Vector3f x = bx.set((float) eixos[0], (float) eixos[1], (float) eixos[2]);
        Vector3f y = by.set((float) eixos[3], (float) eixos[4], (float) eixos[5]);
        Vector3f zz = bz.set((float) eixos[6], (float) eixos[7], (float) eixos[8]);
        // Matrix3f.set with three vectors fills columns, so eixos holds the x, y and z axes in
        // turn. The same rotation goes into the normal matrix so that lighting normals turn with
        // the geometry.
        Matrix3f base = base3.set(x, y, zz);
        pilha.m_85850_().m_252922_().mul(base4.set(base));
        pilha.m_85850_().m_252943_().mul(base);

        pilha.m_85841_(ESCALA, ESCALA, ESCALA);

        // A negative quebra means no break; any other value is the time handed to
        // LeviataQuebra.matriz.
        quebrando = s.quebra >= 0;
        dtQuebra = s.quebra;
        // Yaw is passed as 0 because the orientation is already on the stack and applyRotations is
        // empty.
        try {
            // full-bright packed light
            super.m_7392_(entidade, 0.0F, partialTick, pilha, saida, 15728880);
        } finally {
            // The pop and the flag reset run even if drawing throws, so a failed frame does not
            // leave break transforms active.
            pilha.m_85849_();
            quebrando = false;
        }
    }

    @Override
    public void renderRecursively(PoseStack pilha, LeviataCorpoEntity animavel, GeoBone osso,
                                  RenderType tipo, MultiBufferSource saida, VertexConsumer consumidor,
                                  boolean desenho, float partialTick, int luz, int overlay,
                                  float r, float g, float b, float a) {
        if (!quebrando) {
            super.renderRecursively(pilha, animavel, osso, tipo, saida, consumidor,
                    desenho, partialTick, luz, overlay, r, g, b, a);
            return;
        }

        // At the root bone, the current pose and normal matrices and their inverses are captured.
        // Group transforms given in root space can then be conjugated into the stack's current
        // space as raizM * delta * raizI.
        if (osso.getParent() == null) {
            raizM = new Matrix4f(pilha.m_85850_().m_252922_());
            raizI = new Matrix4f(raizM).invert();
            raizN = new Matrix3f(pilha.m_85850_().m_252943_());
            raizNI = new Matrix3f(raizN).invert();
            grupoAtual = -1;
        }

        int grupoDe = LeviataQuebra.grupoDe(osso.getName());
        int anterior = grupoAtual;
        pilha.m_85836_();
        // A transform is added only when a bone enters a group different from its parent's; bones
        // with no group (-1) or in the same group inherit it from the stack. When switching
        // groups, the parent's delta is undone first: applying raizM·D2·D1⁻¹·raizI on top of
        // raizM·D1·raizI leaves raizM·D2·raizI.
        if (grupoDe >= 0 && grupoDe != anterior) {
            Matrix4f delta = LeviataQuebra.matriz(grupoDe, dtQuebra);
            if (anterior >= 0) {
                delta = new Matrix4f(delta).mul(new Matrix4f(LeviataQuebra.matriz(anterior, dtQuebra)).invert());
            }
            Matrix4f antes = new Matrix4f(raizM).mul(delta).mul(raizI);
            pilha.m_85850_().m_252922_().mulLocal(antes);
            // new Matrix3f(delta) takes the upper 3x3 part, so the normal matrix gets the matching
            // rotation.
            Matrix3f antN = new Matrix3f(raizN).mul(new Matrix3f(delta)).mul(raizNI);
            pilha.m_85850_().m_252943_().mulLocal(antN);
            grupoAtual = grupoDe;
        }
        try {
            super.renderRecursively(pilha, animavel, osso, tipo, saida, consumidor,
                    desenho, partialTick, luz, overlay, r, g, b, a);
        } finally {
            pilha.m_85849_();
            // Restores the parent's group so that sibling bones compare against it.
            grupoAtual = anterior;
        }
    }

    /**
     * Local bounds for each cube object, keyed by identity and computed once by caixaDe.
     */
    private final IdentityHashMap<GeoCube, float[]> caixas = new IdentityHashMap<>();
    private final Matrix4f invCubo = new Matrix4f();
    private final Vector3f olhoCubo = new Vector3f();
    private final Vector3f normalQuad = new Vector3f();

    static final double OLHO_FOLGA = 1.2;

    @Override
    public void renderCube(PoseStack pilha, GeoCube cubo, VertexConsumer consumidor,
                           int luz, int overlay, float r, float g, float b, float a) {
        RenderUtils.translateToPivotPoint(pilha, cubo);
        RenderUtils.rotateMatrixAroundCube(pilha, cubo);
        RenderUtils.translateAwayFromPivotPoint(pilha, cubo);

        float[] caixa = caixas.computeIfAbsent(cubo, LeviataCorpoDesenho::caixaDe);
        Matrix4f pose = pilha.m_85850_().m_252922_();

        // The pose is camera-relative, so inverting it maps the view origin into the cube's local
        // space, which gives the eye position there.
        invCubo.set(pose).invert().transformPosition(olhoCubo.set(0, 0, 0));

        // shrink cubes the camera is inside of or close to, so they don't block the view
        double cbrt = Math.cbrt(Math.abs(pose.determinant()));
        double inflate = cbrt > 1e-6 ? OLHO_FOLGA / cbrt : 0;
        double prox = 0;
        // prox is the largest per-axis distance from the box center divided by the inflated half
        // size, so at or below 1 the eye is inside the inflated box.
        for (int j = 0; j < 3; j++) {
            double cen = (caixa[j] + caixa[j + 3]) * 0.5;
            double hv = (caixa[j + 3] - caixa[j]) * 0.5 + inflate;
            double pos = j == 0 ? olhoCubo.x : j == 1 ? olhoCubo.y : olhoCubo.z;
            prox = Math.max(prox, Math.abs(pos - cen) / Math.max(1e-6, hv));
        }
        if (prox < 1.25) {
            // Inside the box the size scales as 0.8·prox, so prox 0.5 gives 0.4 and the center
            // gives 0. Between 1 and 1.25 it blends from 0.8·prox toward 1 by the LeviataCoreo.ss
            // weight, and at 1.25 or more the cube is left alone.
            double fade = prox <= 1.0 ? 0.8 * prox
                    : 0.8 * prox
                        + (1.0 - 0.8 * prox) * LeviataCoreo.ss(1.0, 1.25, prox);
            // Cubes shrunk below 3 % (prox under 0.0375) are skipped entirely.
            if (fade < 0.03) return;
            // Scaling about the box center shrinks the cube in place rather than toward its pivot.
            float mx = (caixa[0] + caixa[3]) * 0.5f;
            float my = (caixa[1] + caixa[4]) * 0.5f;
            float mz = (caixa[2] + caixa[5]) * 0.5f;
            pilha.m_252880_(mx, my, mz);
            pilha.m_85841_((float) fade, (float) fade, (float) fade);
            pilha.m_252880_(-mx, -my, -mz);
            pose = pilha.m_85850_().m_252922_();
        }
        Matrix3f normalBase = pilha.m_85850_().m_252943_();

        for (GeoQuad quad : cubo.quads()) {
            if (quad == null) continue;
            Vector3f normal = normalBase.transform(normalQuad.set(quad.normal()));
            RenderUtils.fixInvertedFlatCube(cubo, normal);
            createVerticesOfQuad(quad, pose, normal, consumidor, luz, overlay, r, g, b, a);
        }
    }

    private static float[] caixaDe(GeoCube cubo) {
        // Starts with an inverted empty box so the first vertex sets both bounds; a cube with no
        // vertices keeps min above max and is reset to a zero box.
        float[] c = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (GeoQuad quad : cubo.quads()) {
            if (quad == null) continue;
            for (GeoVertex v : quad.vertices()) {
                Vector3f p = v.position();
                c[0] = Math.min(c[0], p.x); c[1] = Math.min(c[1], p.y); c[2] = Math.min(c[2], p.z);
                c[3] = Math.max(c[3], p.x); c[4] = Math.max(c[4], p.y); c[5] = Math.max(c[5], p.z);
            }
        }
        if (c[0] > c[3]) {
            for (int i = 0; i < 6; i++) c[i] = 0;
        }
        return c;
    }

    /**
     * Always the no-overlay value, so hurt and white flashes never tint the body.
     */
    @Override public int getPackedOverlay(LeviataCorpoEntity a, float u, float pt) { return OverlayTexture.f_118083_; }
    @Override public int getPackedOverlay(LeviataCorpoEntity a, float pt) { return OverlayTexture.f_118083_; }

    /**
     * Left empty so the default entity rotations are not applied; orientation comes only from the
     * basis set in render.
     */
    @Override
    protected void applyRotations(LeviataCorpoEntity a, PoseStack pilha, float idade, float ao, float pt) {}

    /**
     * The name tag is never drawn.
     */
    @Override
    public boolean m_6512_(LeviataCorpoEntity c) { return false; }

    @Override
    public RenderType getRenderType(LeviataCorpoEntity a, ResourceLocation tex,
                                    MultiBufferSource saida, float pt) {
        // The base layer and the glow layer both pass their render type through BossSemNevoa.tipo.
        return BossSemNevoa.tipo(RenderType.m_110458_(tex));
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}

        @SubscribeEvent
        public static void registrarCorpo(EntityRenderersEvent.RegisterRenderers evento) {
            evento.registerEntityRenderer(LeviataEntidades.CORPO, LeviataCorpoDesenho::new);
        }
    }
}

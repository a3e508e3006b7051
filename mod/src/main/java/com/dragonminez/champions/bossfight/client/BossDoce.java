/*
 * Client-side effect that draws candy models moving along keyframed paths during a boss fight and
 * has them shed crumbs that fall, bounce and fade. evento queues a Doce from event parameters,
 * stamped with the fight-clock time it started. On each client tick end, tick releases the crumbs
 * that are due and moves every crumb. After entities are drawn, desenhar renders both lists with
 * one shared quad set taken from the body bone of the baked candy model. The two static lists and
 * the cached quad bounds are shared by these paths, and limpar empties both lists.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.fight.client.FightClock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Doce e sua chuva de migalhas.
 * <ul>
 *   <li>O modelo: candy.geo.json, os quads dos cubos do body.</li>
 *   <li>O corte: abaixo de 1, o modelo e comprimido em X rumo a borda +X, que fica parada.</li>
 *   <li>As migalhas: o doce solta sobras que caem com gravidade e repicam num chao achado
 *       uma vez, quando sao soltas.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossDoce {

    private static final ResourceLocation MODELO = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/candy.geo.json");
    private static final ResourceLocation CHOCOLATE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/candy.png");
    private static final ResourceLocation BISCOITO = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/bossfight/doce_biscoito.png");
    /**
     * One random source shared by crumb launch directions, sizes, lifetimes and starting spins.
     */
    private static final RandomSource R = RandomSource.m_216327_();
    /**
     * Taken off each crumb's vertical velocity once per tick, before the 0.97 damping is applied.
     */
    private static final double GRAVIDADE = 0.045;

    private static final List<Doce> DOCES = new ArrayList<>();
    private static final List<Migalha> MIGALHAS = new ArrayList<>();

    /**
     * Holds the baked model instance the cached quads came from, compared by identity so the quads
     * and bounds are rebuilt when the cache returns a different object.
     */
    private static Object geracao;
    private static List<GeoQuad> quads = List.of();
    /**
     * centro and meia are the center and half-extents of the cached quads. They keep their
     * previous values when the body bone yields no quads.
     */
    private static Vector3f centro = new Vector3f();
    private static Vector3f meia = new Vector3f(0.1F, 0.1F, 0.1F);

    private BossDoce() {
    }

    static void evento(BossFightDef.Json p, float agora) {
        // Any "doce" value other than "biscoito" falls back to the chocolate texture.
        ResourceLocation tex = "biscoito".equals(p.s("doce", "chocolate")) ? BISCOITO : CHOCOLATE;
        // Path frames hold 9 numbers and crumb frames hold 3. Where "onde", "dur" and "escala" are
        // absent, this uses "chefe", 60 and 1.
        Doce d = new Doce(tex, p.s("onde", "chefe"), agora, p.f("dur", 60),
                p.f("escala", 1), lista(p.a("caminho"), 9), lista(p.a("migalhas"), 3));
        DOCES.add(d);
    }

    /** Le uma lista de quadros de {@code n} numeros; o que faltar fica 0. */
    private static float[][] lista(JsonArray a, int n) {
        // A missing array gives zero frames, so em returns null and the candy is never drawn and
        // never drops crumbs.
        if (a == null) return new float[0][];
        float[][] o = new float[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            float[] k = new float[n];
            // With n = 9, the input [2, 0, 1] becomes [2, 0, 1, 0, 0, 0, 0, 1, 1]. Index 0 is the
            // time, 1 to 3 the point offset, 4 to 6 the rotations, 7 the scale and 8 the cut.
            if (n == 9) k[7] = k[8] = 1; // escala e corte comecam cheios
            JsonElement x = a.get(i);
            // An element that is not an array leaves the frame at its defaults. Extra numbers
            // beyond n are ignored.
            if (x.isJsonArray())
                for (int j = 0; j < Math.min(n, x.getAsJsonArray().size()); j++)
                    k[j] = x.getAsJsonArray().get(j).getAsFloat();
            o[i] = k;
        }
        return o;
    }

    static void limpar() {
        DOCES.clear();
        MIGALHAS.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Returns early unless this is the END phase and at least one list has entries.
        if (e.phase != TickEvent.Phase.END || (DOCES.isEmpty() && MIGALHAS.isEmpty())) return;
        float agora = FightClock.tick();
        for (Iterator<Doce> it = DOCES.iterator(); it.hasNext(); ) {
            Doce d = it.next();
            float t = agora - d.de;
            // Crumb frames are read in order through proxMigalha, so they must be sorted by time.
            // A late tick still releases every frame whose time has passed, each one once.
            while (d.proxMigalha < d.migalhas.length && d.migalhas[d.proxMigalha][0] <= t) {
                float[] m = d.migalhas[d.proxMigalha++];
                // The path is sampled at the crumb frame's own time rather than the current one,
                // so the burst starts where the candy was at that moment, scaled by the frame's
                // scale.
                float[] k = d.em(m[0]);
                Vec3 c = k == null ? null : BossCena.ponto(d.onde, new double[]{k[1], k[2], k[3]}, 1);
                if (c != null) soltar(d.tex, c, (int) m[1], m[2], d.escala * k[7]);
            }
            // A candy is kept one time unit past dur. desenhar stops drawing it at dur.
            if (t > d.dur + 1) it.remove();
        }
        for (Iterator<Migalha> it = MIGALHAS.iterator(); it.hasNext(); ) {
            Migalha m = it.next();
            // Life counts down every tick, and a crumb is dropped when it reaches zero. Its life
            // starts between 34 and 53.
            if (--m.vida <= 0) {
                it.remove();
                continue;
            }
            m.v = m.v.m_82520_(0, -GRAVIDADE, 0).m_82490_(0.97);
            Vec3 q = m.p.m_82549_(m.v);
            // The floor height was fixed when the crumb was released, so blocks that change later
            // are not noticed.
            if (q.f_82480_ < m.chao) {
                // Bateu no chao: repica amortecido e, quase parada, so desliza.
                q = new Vec3(q.f_82479_, m.chao, q.f_82481_);
                // For example, a fall at -0.2 rebounds at 0.076 and keeps bouncing. A fall at
                // -0.05 rebounds at 0.019, which is below 0.03, so vertical speed becomes zero and
                // horizontal speed is halved again.
                m.v = new Vec3(m.v.f_82479_ * 0.6, Math.abs(m.v.f_82480_) * 0.38, m.v.f_82481_ * 0.6);
                if (m.v.f_82480_ < 0.03) m.v = new Vec3(m.v.f_82479_ * 0.5, 0, m.v.f_82481_ * 0.5);
            }
            m.p = q;
        }
    }

    private static void soltar(ResourceLocation tex, Vec3 c, int n, float forca, float escala) {
        // A single floor lookup is shared by every crumb in the burst.
        double chao = noChao(c);
        // One burst makes at most 40 crumbs.
        for (int i = 0; i < Math.min(n, 40); i++) {
            // Espalha pra cima e pros lados, com forca aleatoria.
            Vec3 v = new Vec3(R.m_188583_() * 0.6, 0.6 + R.m_188500_() * 0.8, R.m_188583_() * 0.6)
                    .m_82541_().m_82490_(forca * (0.5 + R.m_188500_() * 0.7));
            // Each crumb's size is the candy scale times a value from 0.14 to 0.30.
            MIGALHAS.add(new Migalha(tex, c, v, chao, escala * (0.14F + R.m_188501_() * 0.16F),
                    34 + R.m_188503_(20)));
        }
        // Once the total passes 160, the oldest crumbs at the front of the list are removed first.
        if (MIGALHAS.size() > 160) MIGALHAS.subList(0, MIGALHAS.size() - 160).clear();
    }

    /** Desce ate 24 blocos procurando o topo do primeiro bloco com colisao; sem mundo ou sem
     *  achar, usa um bloco abaixo do ponto. */
    private static double noChao(Vec3 c) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return c.f_82480_ - 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.m_14107_(c.f_82479_),
                Mth.m_14107_(c.f_82480_), Mth.m_14107_(c.f_82481_));
        for (int i = 0; i < 24; i++) {
            BlockState b = mc.f_91073_.m_8055_(m);
            if (!b.m_60795_()) {
                VoxelShape f = b.m_60812_(mc.f_91073_, m);
                // Returns the block's Y plus the top of its collision shape, plus 0.03. Air blocks
                // and blocks with an empty collision shape are skipped.
                if (!f.m_83281_()) return m.m_123342_() + f.m_83297_(Direction.Axis.Y) + 0.03;
            }
            m.m_122184_(0, -1, 0);
        }
        return c.f_82480_ - 1;
    }

    private static List<GeoQuad> quads() {
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(MODELO);
        // While the model is not baked yet, an empty list makes desenhar skip the whole frame,
        // crumbs included.
        if (m == null) return List.of();
        if (m != geracao) {
            geracao = m;
            List<GeoQuad> q = new ArrayList<>();
            // So os cubos do proprio body.
            m.getBone("body").ifPresent(b -> juntar(b, q));
            Vector3f lo = new Vector3f(Float.MAX_VALUE), hi = new Vector3f(-Float.MAX_VALUE);
            for (GeoQuad x : q) for (GeoVertex v : x.vertices()) {
                lo.min(v.position());
                hi.max(v.position());
            }
            if (!q.isEmpty()) {
                // For example, bounds from (-2, 0, -1) to (2, 8, 1) give a center of (0, 4, 0) and
                // half-extents of (2, 4, 1).
                centro = new Vector3f(lo).add(hi).mul(0.5F);
                meia = new Vector3f(hi).sub(lo).mul(0.5F); // metade das dimensoes
            }
            quads = q;
        }
        return quads;
    }

    private static void juntar(GeoBone b, List<GeoQuad> q) {
        for (GeoCube c : b.getCubes())
            for (GeoQuad x : c.quads()) if (x != null) q.add(x);
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent ev) {
        // Draws only at the after-entities stage, and only when there is something to draw.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || (DOCES.isEmpty() && MIGALHAS.isEmpty()))
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        List<GeoQuad> qs = quads();
        if (qs.isEmpty()) return;

        float partial = ev.getPartialTick();
        // The partial tick is added so motion along the path is smooth between ticks.
        float agora = FightClock.tick() + partial;
        Vec3 cam = ev.getCamera().m_90583_();
        PoseStack pose = ev.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        try {
            for (Doce d : DOCES) {
                float t = agora - d.de;
                // Outside the window from 0 to dur the candy is not drawn, though tick may still
                // keep it.
                if (t < 0 || t > d.dur) continue;
                float[] k = d.em(t);
                // A frame with a scale or cut of 0.001 or less is skipped entirely.
                if (k == null || k[7] * d.escala <= 0.001F || k[8] <= 0.001F) continue;
                Vec3 p = BossCena.ponto(d.onde, new double[]{k[1], k[2], k[3]}, partial);
                if (p == null) continue;
                Vec3 f = BossCena.frente(d.onde, p, partial);
                // Turns the facing vector into a yaw in degrees with a 90-degree offset. Frame
                // index 5 adds extra yaw, index 4 adds a second rotation and index 6 a third.
                float yaw = (float) (Mth.m_14136_(f.f_82481_, f.f_82479_) * (180F / (float) Math.PI)) - 90;
                pose.m_85836_();
                pose.m_85837_(p.f_82479_ - cam.f_82479_, p.f_82480_ - cam.f_82480_, p.f_82481_ - cam.f_82481_);
                pose.m_252781_(Axis.f_252436_.m_252977_(-yaw + k[5]));
                pose.m_252781_(Axis.f_252529_.m_252977_(k[4]));
                pose.m_252781_(Axis.f_252403_.m_252977_(k[6]));
                float s = k[7] * d.escala;
                pose.m_85841_(s, s, s);
                // The cut is clamped to the range 0 to 1 before modelo uses it.
                modelo(pose, buffers, d.tex, qs, luz(mc, p), Mth.m_14036_(k[8], 0, 1));
                pose.m_85849_();
            }
            for (Migalha m : MIGALHAS) {
                pose.m_85836_();
                // Sobe meia altura: o modelo e centrado na origem, assim a migalha pousa no chao.
                pose.m_85837_(m.p.f_82479_ - cam.f_82479_, m.p.f_82480_ - cam.f_82480_ + m.tam * meia.y,
                        m.p.f_82481_ - cam.f_82481_);
                // The spin depends on the remaining life, so crumbs turn by 9 and 13 degrees per
                // tick of life as they fade out.
                pose.m_252781_(Axis.f_252436_.m_252977_(m.giroY + m.vida * 9F));
                pose.m_252781_(Axis.f_252529_.m_252977_(m.giroX + m.vida * 13F));
                pose.m_85841_(m.tam, m.tam, m.tam);
                modelo(pose, buffers, m.tex, qs, luz(mc, m.p), 1);
                pose.m_85849_();
            }
        } catch (RuntimeException ex) {
            LogUtils.getLogger().debug("[DMZ bossfight] doce: {}", ex.toString());
        } finally {
            buffers.m_109911_();
        }
    }

    private static int luz(Minecraft mc, Vec3 p) {
        // +0.3: le a luz um pouco acima do ponto, fora do solo.
        return LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(p.f_82479_, p.f_82480_ + 0.3, p.f_82481_));
    }

    /** Emite os quads centrados; com {@code corte} abaixo de 1, comprime o modelo em X rumo a
     *  borda +X, que fica parada. */
    private static void modelo(PoseStack pose, MultiBufferSource buffers, ResourceLocation tex,
                                List<GeoQuad> qs, int luz, float corte) {
        // Every quad gets a full white color, the default overlay, the given light value and a
        // normal transformed by the pose.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(tex));
        Matrix4f m4 = pose.m_85850_().m_252922_();
        Matrix3f m3 = pose.m_85850_().m_252943_();
        float xMax = meia.x;
        for (GeoQuad q : qs) {
            Vector3f n = m3.transform(new Vector3f(q.normal()));
            for (GeoVertex v : q.vertices()) {
                // Positions are shifted by centro, so the model is drawn around the origin of the
                // current pose.
                float x = v.position().x() - centro.x;
                float y = v.position().y() - centro.y;
                float z = v.position().z() - centro.z;
                if (corte < 1) {
                    // With xMax = 0.5 and corte = 0.5, the edge at x = 0.5 stays put, x = -0.5
                    // moves to 0, and the model's width halves.
                    x = xMax - (xMax - x) * corte;
                }
                vc.m_252986_(m4, x, y, z)
                        .m_85950_(1.0F, 1.0F, 1.0F, 1.0F)
                        .m_7421_(v.texU(), v.texV())
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(luz)
                        .m_5601_(n.x(), n.y(), n.z())
                        .m_5752_();
            }
        }
    }

    /**
     * One queued candy: its texture, where it attaches, its start time, duration, base scale, path
     * frames and crumb schedule.
     */
    private static final class Doce {
        final ResourceLocation tex;
        final String onde;
        final float de;
        final float dur;
        final float escala;
        final float[][] caminho;
        final float[][] migalhas;
        /**
         * Index of the next crumb frame that has not been released yet. tick only ever moves it
         * forward.
         */
        int proxMigalha;
        Vec3 ultimo;

        Doce(ResourceLocation tex, String onde, float de, float dur, float escala,
             float[][] caminho, float[][] migalhas) {
            this.tex = tex;
            this.onde = onde;
            this.de = de;
            this.dur = dur;
            this.escala = escala;
            this.caminho = caminho;
            this.migalhas = migalhas;
        }

        /**
         * Before the first frame, it returns that frame. After the last, it returns the last. In
         * between, it interpolates all 9 values linearly. For example, frames at t = 0 and t = 10
         * give u = 0.4 at t = 4. The end frames are returned as shared arrays, so callers must not
         * change them.
         */
        float[] em(float t) {
            if (caminho.length == 0) return null;
            if (t <= caminho[0][0]) return caminho[0];
            for (int i = 1; i < caminho.length; i++) {
                if (t <= caminho[i][0]) {
                    float[] a = caminho[i - 1], b = caminho[i];
                    float[] o = new float[9];
                    // If two frames have the same time, the 0.001 floor keeps the division finite.
                    float u = (t - a[0]) / Math.max(0.001F, b[0] - a[0]);
                    for (int k = 0; k < 9; k++) o[k] = a[k] + (b[k] - a[k]) * u;
                    return o;
                }
            }
            return caminho[caminho.length - 1];
        }
    }

    /**
     * One falling crumb. Its position and velocity change every tick, while its floor height and
     * size are fixed when it is created.
     */
    private static final class Migalha {
        final ResourceLocation tex;
        Vec3 p;
        Vec3 v;
        final double chao;
        final float tam;
        final float giroX;
        final float giroY;
        int vida;

        Migalha(ResourceLocation tex, Vec3 p, Vec3 v, double chao, float tam, int vida) {
            this.tex = tex;
            this.p = p;
            this.v = v;
            this.chao = chao;
            this.tam = tam;
            this.vida = vida;
            // Random starting angles so that crumbs in the same burst do not spin in step.
            this.giroX = R.m_188501_() * 360F;
            this.giroY = R.m_188501_() * 360F;
        }
    }
}

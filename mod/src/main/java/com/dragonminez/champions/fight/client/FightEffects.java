/*
 * Keeps a static list of scheduled fight effects, each bound to a pooled Gecko animatable body for
 * its effect set. spawn queues an effect with a start time on the fight clock, a lifetime and a
 * placement. At the end of each client tick, effects past their lifetime are dropped and their
 * bodies go back to the pool. At the after-particles render stage, each live effect's position and
 * fade are resolved, the effects are sorted and drawn through one cached renderer per set. Just
 * before each draw, the render pass writes the animation name and tick into the body, which the
 * animation controller then reads.
 */
package com.dragonminez.champions.fight.client;

import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Efeitos ao vivo da luta, desenhados como modelos Gecko. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightEffects implements GeoAnimatable {
    /**
     * NEAR is the camera distance below which an effect is skipped; SUME is the span past NEAR
     * over which alpha ramps in. At distance 2.5, k = (2.5 - 1.8) / 1.4 = 0.5, and the smoothstep
     * gives 0.5.
     */
    public static final double NEAR = 1.8, SUME = 1.4;
    /**
     * Used as the key of FREE and RENDERERS, so record equality over all four components decides
     * pooling and renderer sharing; lit picks the world-lit render type and also sorts first.
     */
    public record FxSet(ResourceLocation model, ResourceLocation animations, ResourceLocation texture,
                        boolean lit) {
        public FxSet(ResourceLocation model, ResourceLocation animations, ResourceLocation texture) {
            this(model, animations, texture, false);
        }

        public static FxSet of(String name) {
            return make(name, false);
        }

        public static FxSet lit(String name) {
            return make(name, true);
        }

        /**
         * Derives all three paths from one name; for a name n they are geo/entity/fx/n.geo.json,
         * animations/entity/fx/n.animation.json and textures/entity/fx/n.png.
         */
        private static FxSet make(String name, boolean lit) {
            return new FxSet(
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/" + name + ".geo.json"),
                    ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "animations/entity/fx/" + name + ".animation.json"),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/" + name + ".png"),
                    lit);
        }
    }
    /**
     * Index 0 is the position and index 1 the facing. A null array or a null first element means
     * the anchor is gone, which starts the fade when the effect has a Rastro.
     */
    @FunctionalInterface
    public interface Placement {Vec3[] at(float partial);}

    /**
     * at is the start time and ticks the lifetime on the fight clock; ciclo is the loop period (0
     * plays once), saida the fade length, and forca an alpha factor in 0..1. rastro exists only
     * when saida > 0.
     */
    private record Fx(float at, FxSet set, String animation, Placement place, float ticks, double scale,
                      FightEffects body, float ciclo, float saida, Rastro rastro, float forca) {
        /**
         * Copies every field but the placement, so the start time and the pooled body carry over.
         */
        Fx em(Placement lugar) {
            return new Fx(at, set, animation, lugar, ticks, scale, body, ciclo, saida, rastro, forca);
        }
    }
    /** Última posição/direção conhecida da âncora; quando ela some, o efeito esmaece ali. */
    private static final class Rastro {
        Vec3 at, dir;
        /**
         * Holds the clock time at which the anchor was first missing; NaN while the anchor is
         * present.
         */
        float sumiu = Float.NaN;
    }
    private record Draw(Fx fx, Vec3 at, Vec3 dir, double dist, float u, float alpha) {}
    private static final List<Fx> ACTIVE = new ArrayList<>();
    /**
     * Stack of idle bodies per set, filled by give and drained by take.
     */
    private static final Map<FxSet, ArrayDeque<FightEffects>> FREE = new HashMap<>();
    /**
     * One renderer per set, created lazily; its alpha field is overwritten before every draw, so
     * it holds no per-effect state.
     */
    private static final Map<FxSet, Renderer> RENDERERS = new HashMap<>();
    /**
     * Shared across all sets, keyed only by animation name.
     */
    private static final Map<String, RawAnimation> ANIMS = new HashMap<>();
    /**
     * A single builder reused by every draw; each draw ends its batch before the next one starts.
     */
    private static final BufferBuilder BUFFER = new BufferBuilder(65536);
    private final FxSet set;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * animation and tick are written by onRenderLevel right before each draw and read by the
     * controller and getTick.
     */
    private String animation = "";
    private double tick;
    private FightEffects(FxSet set) {
        this.set = set;
    }

    public static void spawn(float at, FxSet set, String animation, float ticks, Placement place) {
        spawn(at, set, animation, ticks, 1.0, place);
    }

    public static void spawn(float at, FxSet set, String animation, float ticks, double scale, Placement place) {
        spawn(at, set, animation, ticks, scale, place, 0, 0);
    }

    /**
     * Efeito com ciclo: a animação volta ao início a cada {@code ciclo} ticks; com {@code saida > 0}
     * o efeito esmaece durante {@code saida} ticks ao perder a âncora ou ao fim da vida.
     * {@code ciclo = 0} toca uma vez.
     */
    public static void spawn(float at, FxSet set, String animation, float ticks, double scale, Placement place,
                             float ciclo, float saida) {
        spawn(at, set, animation, ticks, scale, place, ciclo, saida, 1.0F);
    }

    /** Como o anterior, com a intensidade {@code forca} (0..1) multiplicando o alfa do efeito. */
    public static void spawn(float at, FxSet set, String animation, float ticks, double scale, Placement place,
                             float ciclo, float saida, float forca) {
        // Null arguments make the call a silent no-op.
        if (set == null || animation == null || place == null) {
            return;
        }
        // Without a fade length there is no Rastro, so a lost anchor hides the effect at once.
        // ciclo below 0 becomes 0. A non-finite forca becomes 1 and others are clamped, e.g. 1.7
        // becomes 1.
        boolean comSaida = saida > 0;
        // The body is reserved at spawn time and stays with this effect until give.
        ACTIVE.add(new Fx(at, set, animation, place, ticks, scale, take(set), Math.max(0, ciclo),
                comSaida ? saida : 0, comSaida ? new Rastro() : null,
                Float.isFinite(forca) ? Math.max(0F, Math.min(1F, forca)) : 1F));
    }

    /** Pega um corpo reciclado do conjunto; só cria um novo quando a pilha esgotou. */
    private static FightEffects take(FxSet set) {
        ArrayDeque<FightEffects> free = FREE.get(set);
        return free != null && !free.isEmpty() ? free.pop() : new FightEffects(set);
    }

    /**
     * The body keeps its last animation and tick until it is taken again.
     */
    private static void give(Fx x) {
        FREE.computeIfAbsent(x.set(), k -> new ArrayDeque<>()).push(x.body());
    }

    public static Placement fixed(Vec3 point, Vec3 dir) {
        // The same array is returned on every frame.
        Vec3[] v = {point, dir};
        return partial -> v;
    }

    public static Placement following(Supplier<Vec3[]> where) {
        // The supplier is queried once per frame for each effect using it.
        return partial -> where.get();
    }

    /** Fixa no ponto dado os efeitos ativos desse conjunto e animação. */
    public static void pin(FxSet set, String animation, Vec3 point, Vec3 dir) {
        // Matches by equals on set and animation name; start time, lifetime and body are kept,
        // only the placement changes.
        ACTIVE.replaceAll(x -> x.set().equals(set) && x.animation().equals(animation)
                ? x.em(fixed(point, dir)) : x);
    }

    public static void clear() {
        // Bodies are pooled before the list is emptied so none are lost.
        ACTIVE.forEach(FightEffects::give);
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so expiry runs once per tick.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) {
            return;
        }
        float now = FightClock.tick();
        ACTIVE.removeIf(x -> {
            // Allows one tick past the lifetime, although rendering already stops at u > ticks.
            // With at = 100 and ticks = 20, removal happens once now exceeds 121.
            boolean acabou = now - x.at() > x.ticks() + 1.0F;
            if (acabou) {
                give(x);
            }
            return acabou;
        });
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) { return; }
        // The light lookup below needs this value, so nothing is drawn without it.
        if (Minecraft.m_91087_().f_91073_ == null) { return; }
        Vec3 cam = event.getCamera().m_90583_();
        float now = FightClock.now(), partial = event.getPartialTick();
        java.util.List<Draw> draws = new java.util.ArrayList<>();
        for (Fx x : ACTIVE) {
            // Effects scheduled for later (u < 0) stay in the list but are not drawn yet.
            float u = now - x.at();
            if (u < 0 || u > x.ticks()) {
                continue;
            }
            Vec3[] p = x.place().at(partial);
            float sai = 1f;
            Rastro r = x.rastro();
            Vec3 at, dir;
            if (p != null && p[0] != null) {
                at = p[0];
                // The facing is normalized when non-degenerate; otherwise it falls back to +Z.
                dir = (p.length > 1 && p[1] != null && p[1].m_82556_() > 1E-6) ? p[1].m_82541_() : new Vec3(0, 0, 1);
                // Resetting sumiu lets an anchor that reappears return to full alpha.
                if (r != null) { r.at = at; r.dir = dir; r.sumiu = Float.NaN; }
            } else {
                if (r == null || r.at == null) { continue; }
                if (Float.isNaN(r.sumiu)) { r.sumiu = now; }
                // Linear fade from the moment of loss. With saida 10, loss at 50 and now 55, sai =
                // 0.5.
                sai = 1f - (now - r.sumiu) / x.saida();
                if (sai <= 0) { continue; }
                at = r.at;
                dir = r.dir;
            }
            // Com saída, o efeito também esmaece ao se aproximar do fim da vida.
            if (x.saida() > 0) {
                // With ticks 40, saida 10 and u 35, this gives 0.5; the smaller of this and the
                // anchor fade wins.
                sai = Math.min(sai, (x.ticks() - u) / x.saida());
            }
            double d = at.m_82554_(cam);
            if (d < NEAR) {
                continue;
            }
            // Fade is eased through suave before it is stored.
            draws.add(new Draw(x, at, dir, d, u, suave(sai)));
        }
        // Lit sets draw first; within each group, far effects draw before near ones so translucent
        // layers blend back to front.
        draws.sort((a, b) -> a.fx().set().lit() != b.fx().set().lit()
                ? (a.fx().set().lit() ? -1 : 1)
                : Double.compare(b.dist(), a.dist()));
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (Draw dw : draws) {
                Fx x = dw.fx();
                FightEffects fx = x.body();
                // The body is shared state, so these writes must precede render for the controller
                // to see the right animation and time.
                fx.animation = x.animation();
                // Com ciclo, o relógio da animação dá volta a cada ciclo.
                fx.tick = x.ciclo() > 0 ? (dw.u() % x.ciclo()) : Math.max(0, dw.u());
                // Lit sets sample the world light at the effect's block; others use the packed
                // full-bright value.
                int light = x.set().lit()
                        ? LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_, BlockPos.m_274446_(dw.at()))
                        : 0xF000F0;
                // Final alpha is the distance smoothstep times the eased fade times forca.
                float k = (float) Math.min(1.0, (dw.dist() - NEAR) / SUME);
                fx.render(event.getPoseStack(), dw.at().m_82546_(cam), dw.dir(), x.scale(), light,
                        k * k * (3 - 2 * k) * dw.alpha() * x.forca());
            }
        }
    }
    /**
     * Clamped smoothstep; 0.25 maps to 0.15625.
     */
    private static float suave(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    private void render(PoseStack pose, Vec3 at, Vec3 dir, double scale, int light, float alpha) {
        Renderer r = RENDERERS.computeIfAbsent(set, Renderer::new);
        // getRenderColor reads this field during the draw, so it must be set first.
        r.alpha = alpha;
        // Yaw comes from atan2(-x, z) and pitch from the vertical part over the horizontal length.
        // Facing (0,0,1) gives yaw 0, so the model turns 180°; (1,0,0) gives yaw -90.
        double h = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
        float pitch = (float) Math.toDegrees(Math.atan2(dir.f_82480_, h));
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        // A scale of exactly 1 skips the extra transform.
        if (scale != 1.0) {
            pose.m_85841_((float) scale, (float) scale, (float) scale);
        }
        MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
        RenderType type = renderType(set);
        r.render(pose, this, buffers, type, buffers.m_6299_(type), light);
        // Ending the batch here flushes this effect with its own alpha and pose before the shared
        // buffer is reused.
        buffers.m_109911_();
        pose.m_85849_();
    }

    private static RenderType renderType(FxSet set) {
        return set.lit() ? matter(set.texture()) : light(set.texture());
    }

    /** Tipo de render dos efeitos de luz. */
    public static RenderType light(ResourceLocation texture) {
        return Types.LIGHT.apply(texture);
    }
    /** Fumaça de impacto: usa a luz do mundo. */
    public static RenderType matter(ResourceLocation texture) {
        return Types.MATTER.apply(texture);
    }

    /**
     * Subclassed to reach RenderType's protected builders and state shards; the constructor is
     * private and not called in this class.
     */
    private static final class Types extends RenderType {
        private Types() {
            super("dragonminez_fight_fx", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                    false, true, () -> {}, () -> {});
        }

        /**
         * Memoized per texture, so each texture gets one RenderType instance. MATTER differs from
         * LIGHT by its shader shard and two extra state shards.
         */
        static final Function<ResourceLocation, RenderType> LIGHT = Util.m_143827_(t -> m_173215_(
                "dragonminez_fight_fx_light", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false)));

        static final Function<ResourceLocation, RenderType> MATTER = Util.m_143827_(t -> m_173215_(
                "dragonminez_fight_fx_matter", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                false, true, RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173066_)
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110671_(Types.f_110152_)
                        .m_110677_(Types.f_110154_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false)));
    }

    /** Se o usuário pediu partículas reduzidas. */
    public static boolean reducedParticles() {
        return ConfigManager.getUserConfig().isChampionsReducedParticles();
    }

    /** Com partículas reduzidas, esconde os ossos de detritos de número par. */
    public static final class Debris {
        /**
         * Matches names such as fx_caco_4 or fx_pedra_10; the whole name must match.
         */
        private static final Pattern NOME = Pattern.compile("fx_(faisca|caco|gota|pedra)_(\\d+)");
        private BakedGeoModel model;
        private List<GeoBone> bones = List.of();
        private boolean hidden;

        public void apply(BakedGeoModel m) {
            if (m == null) {
                return;
            }
            // The bone list is rebuilt only when the model instance changes; a new model is
            // assumed to start with its bones visible.
            if (m != model) {
                List<GeoBone> l = new ArrayList<>();
                for (GeoBone b : m.topLevelBones()) {
                    collect(b, l);
                }
                model = m;
                bones = l;
                hidden = false;
            }
            boolean want = reducedParticles();
            // Bones are touched only when the setting differs from the last state applied.
            if (want == hidden) {
                return;
            }
            for (GeoBone b : bones) {
                b.setHidden(want);
            }
            hidden = want;
        }

        private static void collect(GeoBone b, List<GeoBone> l) {
            Matcher m = NOME.matcher(b.getName());
            // Only even numbers qualify: fx_caco_4 does, fx_caco_3 does not. Bones flagged as
            // never rendering are left out, so turning reduced particles off does not reveal them.
            if (m.matches() && Integer.parseInt(m.group(2)) % 2 == 0 && !Boolean.TRUE.equals(b.shouldNeverRender())) {
                l.add(b);
            }
            for (GeoBone c : b.getChildBones()) {
                collect(c, l);
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Zero-tick transition; the animation named by the body's current field plays once and
        // holds its last frame, and RawAnimation objects come from the ANIMS cache.
        controllers.add(new AnimationController<>(this, "fight_fx", 0, state -> state.setAndContinue(
                ANIMS.computeIfAbsent(animation, name -> RawAnimation.begin().thenPlayAndHold(name)))) {
            @Override
            protected double adjustTick(double ignored) {
                // The reset flag is read before the super call, and super still runs for its own
                // bookkeeping. While not resetting and an animation is present, the effect's tick
                // replaces the controller's time, so playback follows the fight clock.
                boolean resetting = shouldResetTick;
                double normal = super.adjustTick(ignored);
                return !resetting && currentAnimation != null ? FightEffects.this.tick : normal;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public double getTick(Object object) { return tick; }
    /**
     * Every body of a set resolves to that set's three resources.
     */
    private static final class Model extends GeoModel<FightEffects> {
        private final FxSet set;

        Model(FxSet set) {
            this.set = set;
        }

        @Override
        public ResourceLocation getModelResource(FightEffects animatable) {
            return set.model();
        }

        @Override
        public ResourceLocation getTextureResource(FightEffects animatable) {
            return set.texture();
        }

        @Override
        public ResourceLocation getAnimationResource(FightEffects animatable) {
            return set.animations();
        }

    }

    private static final class Renderer extends GeoObjectRenderer<FightEffects> {
        float alpha = 1.0F;
        private final Debris detritos = new Debris();

        Renderer(FxSet set) {
            super(new Model(set));
        }

        @Override
        public Color getRenderColor(FightEffects animatable, float partialTick, int packedLight) {
            return Color.ofRGBA(1f, 1f, 1f, alpha);
        }

        @Override
        public void preRender(PoseStack poseStack, FightEffects animatable, BakedGeoModel model,
                              net.minecraft.client.renderer.MultiBufferSource bufferSource,
                              com.mojang.blaze3d.vertex.VertexConsumer buffer, boolean isReRender, float partialTick,
                              int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
            // Records the current pose matrix before the bones are drawn; the debris filter then
            // runs for this renderer's model.
            objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
            detritos.apply(model);
        }

        @Override
        public RenderType getRenderType(FightEffects animatable, ResourceLocation texture,
                                        net.minecraft.client.renderer.MultiBufferSource bufferSource,
                                        float partialTick) {
            // Uses the same choice as render so that both paths agree.
            return FightEffects.renderType(animatable.set);
        }

    }
}

/*
 * Draws a shader-based player aura made of several parts: camera-facing flame cards, a crown card
 * seen from above, beam strips, ground rings and light pools, spark particles, lightning bolts and
 * a preview for the customization screen. Most public draw entries save texture units 1–3 and then
 * run their Impl method. If a RuntimeException escapes, fail logs it once, sets broken so active()
 * turns false, and restores the GL state. Per-player animation lives in ChampionsAuraState:
 * drawLayerImpl updates it and records the main layer's flame, and drawExtras and drawLightning
 * only trust that record when its recordFrame equals currentFrame(). Every GL sequence is wrapped
 * in begin and end.
 */
package com.dragonminez.champions.client.aura;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.SuperDashClientState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhueta;
import com.dragonminez.champions.combat.furia.client.FuriaAura;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemAuraClient;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpoOculto;
import com.dragonminez.champions.prestige.client.PrestigeCinematicClient;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static members and has a private constructor, so all renderer state here (frame
 * counter, failure flags, sheet caches, shared particle buffers) is global to the client.
 */
public final class ChampionsAuraRenderer {
    /**
     * Entities that implement Contida supply an alpha multiplier, limited to the 0..1 range. Any
     * other entity gets 1, so its aura alpha is left as it is.
     */
    private static float contidaAlfa(Entity e) {
        return e instanceof Contida c ? Mth.m_14036_(c.auraContidaAlfa(), 0f, 1f) : 1f;
    }

    /**
     * The size multiplier has a floor of 0.05, so a held-back aura shrinks but never collapses.
     * For example, a reported size of 0 becomes 0.05. Non-Contida entities get 1.
     */
    private static float contidaTamanho(Entity e) {
        return e instanceof Contida c ? Math.max(0.05f, c.auraContidaTamanho()) : 1f;
    }

    private ChampionsAuraRenderer() {
    }

    /**
     * Implemented by entities whose aura is held back: alpha and size multipliers.
     */
    public interface Contida {
        float auraContidaAlfa();

        float auraContidaTamanho();
    }

    /**
     * modelScaleY feeds bodyHeight. tail is only used by comet when its squared length exceeds
     * 0.25, and center only when its squared length exceeds 0.0001. The comet flag is passed to
     * state.update and stepComet.
     */
    public record Body(float modelScaleY, Vector3f tail, Vector3f center, boolean comet) {
    }

    /**
     * Scratch result that flame() fills in completely on every call. pes is the anchor, u is the
     * unit flame axis, a1 and a2 are perpendiculars derived from the final u, and base is the
     * bottom point of the flame along u. The remaining floats are the sizes and animation pulses
     * used by the draw methods.
     */
    static final class Flame {
        final Vector3f pes = new Vector3f();
        final Vector3f u = new Vector3f(0f, 1f, 0f);
        final Vector3f base = new Vector3f();
        final Vector3f a1 = new Vector3f();
        final Vector3f a2 = new Vector3f();
        float bodyHeight;
        float scale;
        float flameHeight;
        float flameWidth;
        float pot;
        float flash;
        float shock;
        float punch;
    }

    /**
     * Applied in end so the blend mode that BlendMode tracks is reset after each aura sequence.
     */
    private static final BlendMode NEUTRAL_BLEND = new BlendMode();
    /**
     * applyStyle reads the ramp in groups of four floats per name, so a ramp array must hold at
     * least 20 floats (5 × 4).
     */
    private static final String[] RAMP_UNIFORMS = {"Ramp0", "Ramp1", "Ramp2", "Ramp3", "RampGlow"};
    /**
     * Bolt colour used when no form colour, lineage colour or recorded aura colour applies.
     */
    private static final float[] BOLT_COLOR = {0.5f, 0.78f, 1.0f};
    private static final float LOD = 32f;

    /**
     * Frame id used to match state.recordFrame. currentFrame advances it when the renderer's frame
     * timestamp changes, and endFrame advances it as well, so ids from different frames never
     * compare equal.
     */
    private static long frame;
    /**
     * Starts at Long.MIN_VALUE, so the first currentFrame call always sees a change and
     * increments.
     */
    private static long frameNs = Long.MIN_VALUE;
    private static long lastPrune;
    /**
     * Once set, these flags stay set; nothing in this class clears them, clearAll included. broken
     * turns off every path through active(), while guiBroken only turns off the preview.
     */
    private static boolean broken;
    private static boolean guiBroken;
    /**
     * Lets artReady start loading all four sheets just once. clearAll resets it so the loads start
     * again.
     */
    private static boolean preloaded;

    /**
     * Shared across calls: drawExtras clears PARTICLES and refills SCENE each time, so both hold
     * data for one player at a time.
     */
    private static final ChampionsAuraParticles PARTICLES = new ChampionsAuraParticles();
    private static final ChampionsAuraParticles.Scene SCENE = new ChampionsAuraParticles.Scene();
    /**
     * Eight bolt transforms that ChampionsAuraLightning.place fills. drawLightningImpl caps the
     * bolt count at this length.
     */
    private static final Matrix4f[] BOLTS = {new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f(),
            new Matrix4f(), new Matrix4f(), new Matrix4f(), new Matrix4f()};

    /**
     * SIDE and TOP are required by active() and artReady(). FEIXES and LUZ are optional and are
     * checked with ready() before the beam and light-pool passes.
     */
    private static final ResourceLocation SIDE = art("classica_lado");
    private static final ResourceLocation TOP = art("classica_cima");
    private static final ResourceLocation FEIXES = art("feixes_lado");
    private static final ResourceLocation LUZ = art("luz_cima");
    /**
     * PRESENT caches whether each sheet exists as a resource, so a missing sheet is warned about
     * once. LOADING keeps the async texture-load future for each sheet. clearAll empties both.
     */
    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();
    private static final Map<ResourceLocation, CompletableFuture<Void>> LOADING = new HashMap<>();

    /**
     * Created lazily on the first particle draw and reused in every later frame.
     */
    private static BufferBuilder particleBuffer;
    private static VertexBuffer particleMesh;

    /**
     * The new aura runs only when all of these hold: no earlier failure, a loaded aura shader, the
     * user option set to exactly TRUE (null counts as off), and both required sheets present as
     * resources. Presence is checked here, but not whether the textures have finished loading.
     */
    public static boolean active() {
        if (broken || DMZShaders.championsAuraShader == null) return false;
        if (!Boolean.TRUE.equals(ConfigManager.getUserConfig().getChampionsAuraV2())) return false;
        return present(SIDE) && present(TOP);
    }

    /**
     * The preview has its own failure flag, so a broken GUI draw turns off only the preview while
     * the in-world aura keeps running.
     */
    public static boolean activeInGui() {
        return !guiBroken && active();
    }

    // Reversed copy of the layers; the source list is left untouched.
    public static <T> List<T> drawOrder(List<T> layers) {
        // Returns the same list instance when it is null, has fewer than two layers, or the new
        // aura is inactive. Only when the new aura is drawing do callers get a reversed copy.
        if (layers == null || layers.size() < 2 || !active()) return layers;
        List<T> reversed = new ArrayList<>(layers);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Lets ChampionsAuraCrowd plan this frame's work for the players that will be drawn. Texture
     * units are saved first so that a failure inside the planning can be restored by fail.
     */
    public static void planFrame(List<? extends Player> drawn) {
        if (!active()) return;
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            ChampionsAuraCrowd.plan(currentFrame(), drawn);
        } catch (RuntimeException error) {
            fail(error, keep1, keep2, keep3);
        }
    }

    /**
     * Called once per frame. It advances the frame id and prunes aura state at most once every
     * 5000 ms. lastPrune starts at 0, so the very first call prunes.
     */
    public static void endFrame() {
        frame++;
        long now = Util.m_137550_();
        if (now - lastPrune > 5000L) {
            lastPrune = now;
            ChampionsAuraState.prune(now);
        }
    }

    /**
     * Drops all player state, both sheet caches and the depth resources, so the next active() or
     * ready() queries the resources again and reloads them. The broken flags are kept.
     */
    public static void clearAll() {
        ChampionsAuraState.clear();
        PRESENT.clear();
        LOADING.clear();
        preloaded = false;
        ChampionsAuraDepth.destroy();
    }

    /**
     * The first call in a new frame sees a new timestamp and increments; later calls in the same
     * frame return the same id. For example, if endFrame leaves frame at 10, the next frame's
     * first call sees the new timestamp and returns 11, and every later call in that frame also
     * returns 11.
     */
    static long currentFrame() {
        long ns = Minecraft.m_91087_().m_261169_();
        if (ns != frameNs) {
            frameNs = ns;
            frame++;
        }
        return frame;
    }

    /**
     * Only the first failure is logged. Setting broken makes active() false from then on, so
     * callers stop using this renderer.
     */
    private static void fail(Throwable error, int keep1, int keep2, int keep3) {
        if (!broken) {
            LogUtil.error(Env.CLIENT, "Aura nova desligada nesta sessão (volta a do DMZ): {}", error.toString());
        }
        broken = true;
        restore(keep1, keep2, keep3);
    }

    private static void restore(int keep1, int keep2, int keep3) {
        // Unbinds and resets the GL state after a failed draw; errors here are ignored.
        try {
            VertexBuffer.m_85931_();
            end(keep1, keep2, keep3);
        } catch (RuntimeException ignored) {
        }
    }

    // ---- In-world card ------------------------------------------------------

    public static void drawLayer(Player player, AuraRenderer.AuraLayer layer, List<AuraRenderer.AuraLayer> layers,
                                 PoseStack poseStack, Matrix4f projection, float partialTick, float alpha,
                                 float boost, boolean firstPerson, Body body) {
        // Texture units 1–3 are read before any work starts, so a failure partway through can hand
        // back what the caller had bound.
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            drawLayerImpl(player, layer, layers, poseStack, projection, partialTick, alpha, boost, firstPerson, body);
        } catch (RuntimeException error) {
            fail(error, keep1, keep2, keep3);
        }
    }

    /**
     * Updates the player's state, resolves the style and colour ramp, builds the flame, and places
     * a side card and a crown card around it in the player's model space. It then draws them with
     * stencil and optional veil passes, followed by the beam strips. Only the main layer stores
     * its flame in the state for the particle and lightning passes.
     */
    private static void drawLayerImpl(Player player, AuraRenderer.AuraLayer layer,
                                      List<AuraRenderer.AuraLayer> layers, PoseStack poseStack, Matrix4f projection,
                                      float partialTick, float alpha, float boost, boolean firstPerson, Body body) {
        ShaderInstance shader = DMZShaders.championsAuraShader;
        // Alpha at or below 0.001 is treated as invisible, and nothing is updated for that layer.
        if (shader == null || layer == null || alpha <= 0.001f) return;
        // A hidden body draws no aura and does not advance the state.
        if (LinhagemCorpoOculto.oculto(player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        Minecraft mc = Minecraft.m_91087_();
        long frameId = currentFrame();
        double t = player.f_19797_ + partialTick;
        ChampionsAuraState state = ChampionsAuraState.of(player);

        // These run before the artReady check, so the state's clocks keep advancing while the
        // sheets are still loading.
        state.update(player, stats, t, body.comet());
        state.stepComet(t, body.comet());

        // The style is first resolved from stats and layer, and LinhagemAuraClient then has the
        // final say over it; the ramp gets the same treatment below.
        ChampionsAuraStyleTable.Style style = LinhagemAuraClient.estilo(player,
                ChampionsAuraStyles.resolve(stats, layer));
        if (!artReady()) return;

        // Layers with a missing or short colour array are treated as white.
        float[] rgb = color(layer);
        float[] ramp = LinhagemAuraClient.rampa(player, partialTick,
                ChampionsAuraRamps.compute(style.ramp(), rgb[0], rgb[1], rgb[2]));
        AuraRenderer.AuraLayer main = ChampionsAuraStyles.mainLayer(stats, layers);
        // When mainLayer returns null, every layer counts as main. Non-main layers skip record and
        // shift their frame by 1.7 so that stacked layers do not animate in step.
        boolean isMain = main == null || main == layer;
        // Example: alpha 0.8, layer.alpha 0.5 and lineage alpha 1 give 0.4. A Contida alpha of 0.5
        // then lowers it to 0.2.
        float layerAlpha = Mth.m_14036_(alpha * layer.alpha * LinhagemAuraClient.alfa(player, partialTick), 0f, 1f);
        layerAlpha *= contidaAlfa(player);

        // Local player in first person: a single screen-space card
        if (firstPerson && player == mc.f_91074_) {
            drawFirstPerson(player, shader, style, ramp, state, layer.layerId, isMain, layerAlpha, projection, partialTick);
            return;
        }

        Flame f = flame(player, state, style, layer.layerId, boost, body, t, partialTick, reducedMotion(), new Flame());

        // Camera position and axes in the player's model space
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        // Inverting the affine pose maps the view origin and the view axes back into model space.
        // This gives the camera's position and orientation relative to the player.
        Matrix4f inverse = new Matrix4f(pose).invertAffine();
        Vector3f cam = inverse.transformPosition(new Vector3f());
        Vector3f camRight = inverse.transformDirection(new Vector3f(1f, 0f, 0f)).normalize();
        Vector3f camUp = inverse.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();
        Vector3f camBack = inverse.transformDirection(new Vector3f(0f, 0f, 1f)).normalize();
        // The card is turned about the flame axis to face the camera. card.kk then drives how the
        // alpha is split between the side card and the crown card.
        ChampionsAuraMath.Card card = ChampionsAuraMath.sideCard(
                f.base, f.u, f.flameHeight, cam, camUp, camBack, new ChampionsAuraMath.Card());
        // The record is made before the silhouette check, so sparks and lightning still get this
        // frame's flame data even when the classic card is replaced.
        if (isMain) state.record(frameId, f, card.eye, style, ramp, rgb, layerAlpha);

        // A silhouette aura replaces the classic one
        if (AuraSilhueta.substituiAuraClassica(player, partialTick)) return;

        // If both weights are at or below 0.003, nothing is bound or drawn.
        float sideAlpha = ChampionsAuraMath.sideWeight(card.kk) * layerAlpha;
        float topAlpha = ChampionsAuraMath.topWeight(card.kk, style.crown()) * layerAlpha;
        if (sideAlpha <= 0.003f && topAlpha <= 0.003f) return;

        // The unit billboard quad is scaled by half the flame width and half the card height, so
        // it spans the full flame.
        Matrix4f sideView = new Matrix4f(pose).mul(ChampionsAuraMath.cardMatrix(
                card.right, f.flameWidth / 2f, card.up, card.height / 2f, card.eye, card.center, new Matrix4f()));
        // The crown sits at 0.55 of body height along the axis from the anchor. Its radius is half
        // the flame width times style.crown(), and it faces the camera through camRight and camUp.
        Vector3f crownCenter = new Vector3f(f.u).mul(f.bodyHeight * 0.55f).add(f.pes);
        float crownRadius = f.flameWidth * 0.5f * style.crown();
        Matrix4f topView = new Matrix4f(pose).mul(ChampionsAuraMath.cardMatrix(
                camRight, crownRadius, camUp, crownRadius, card.eye, crownCenter, new Matrix4f()));
        // The flame's ellipsoid in view space, passed to the shader.
        Vector3f ellipsoid = new Vector3f(f.u).mul(f.flameHeight * 0.47f).add(f.base);
        Vector3f ellipsoidView = pose.transformPosition(new Vector3f(ellipsoid));
        Matrix3f basis = ChampionsAuraMath.ellipsoidBasis(
                pose.transformDirection(new Vector3f(f.a1)), pose.transformDirection(new Vector3f(f.u)),
                pose.transformDirection(new Vector3f(f.a2)),
                f.flameWidth * 0.34f, f.flameHeight * 0.47f, f.flameWidth * 0.34f, new Matrix3f());
        float near = ChampionsAuraMath.near(cam.distance(ellipsoid), f.flameHeight);

        // The azimuth frame offset is weighted by view angle, and non-main layers add the same 1.7
        // shift that later goes to the beams.
        float azimuth = ChampionsAuraMath.azimuthFrames(card.eye, f.a1, f.a2)
                * ChampionsAuraMath.azimuthWeight(card.kk);
        float frames = ChampionsAuraMath.shaderFrame(state.frameClock, style.frames())
                + azimuth + (isMain ? 0f : 1.7f);
        // With a shader pack there is no depth copy and no stencil, so haze, the scene halo and
        // DepthMode 1 are all off.
        boolean iris = IrisCompat.isShaderPackInUse();
        // prepare may return false even without a shader pack. In that case the depth copy, haze
        // and scene halo are all skipped for this draw.
        boolean copied = !iris && ChampionsAuraDepth.prepare(frameId);
        boolean haze = copied && hazeFor(player, isMain, frameId);
        // Crowd level-of-detail factors: far fades ground and beam strip 0, and far×extra fades
        // beam strip 1.
        float extra = ChampionsAuraCrowd.extra(state, frameId);
        float far = ChampionsAuraCrowd.far(state, frameId);
        boolean sceneBg = copied && ChampionsAuraCrowd.sceneHalo(state, frameId);
        boolean stencil = !iris;

        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        // The GL depth test is only on when there is no depth copy. With a copy it is off and
        // DepthMode is set to 1 instead.
        begin(!copied);
        bindSheets(false, copied);
        float rate = ChampionsAuraMath.flowRate(f.pot, state.level.speed());
        applyStyle(shader, style, ramp, f.pot, f.flash, state.level.glow(), rate,
                ChampionsAuraMath.shaderTime(state.flowClock, rate), frames, 0f);
        // Ambient light is only sampled when the scene halo is off. Otherwise the Bg uniform gets
        // light 0.
        bg(shader, sceneBg, sceneBg ? 0f : ambient(player, partialTick));
        shader.m_173356_("DepthMode").m_5985_(copied ? 1f : 0f);
        shader.m_173356_("Near").m_5985_(near);
        shader.m_173356_("EllCenter").m_5805_(ellipsoidView.x, ellipsoidView.y, ellipsoidView.z,
                f.flameWidth * 0.34f);
        shader.m_173356_("EllBasis").m_200759_(basis);
        VertexBuffer quad = AuraMeshFactory.getBillboardQuad();
        // Bound once here and bound again after refreshColor, because the colour copy may change
        // the buffer binding.
        quad.m_85921_();
        if (sideAlpha > 0.003f) {
            shader.m_173356_("TopMix").m_5985_(0f);
            shader.m_173356_("Ring").m_7971_(0f, 0.001f);
            shader.m_173356_("Alpha").m_5985_(sideAlpha);
            // Only the side card gets haze. Example: heat 1 and pot 1 give a strength of 1.25,
            // with the other components at 2.6 and 7.5.
            if (haze) {
                ChampionsAuraDepth.refreshColor();
                quad.m_85921_();   // rebind the quad after the color copy
                shader.m_173356_("Haze").m_5805_(style.heat() * (0.75f + 0.5f * f.pot),
                        1.6f + f.pot, 4.5f + 3f * f.pot, 0f);
            } else {
                noHaze(shader);
            }
            // The first pass draws where the stencil is not 1, the same rule the bolts use. The
            // optional veil pass then covers the stencil-1 area with Veil set to style.veil().
            pass(shader, quad, sideView, projection, stencil ? 0x205 : 0, 1f);
            if (stencil && style.veil() > 0f) {
                // Veil pass where the stencil equals 1
                noHaze(shader);
                pass(shader, quad, sideView, projection, 0x202, style.veil());
            }
            ChampionsAuraDepth.markDrawn();
        }
        // The crown pass uses ring values (0.22, 0.3), while the side card uses (0, 0.001). Haze
        // is always off here.
        if (topAlpha > 0.003f) {
            shader.m_173356_("TopMix").m_5985_(1f);
            shader.m_173356_("Ring").m_7971_(0.22f, 0.3f);
            shader.m_173356_("Alpha").m_5985_(topAlpha);
            noHaze(shader);
            pass(shader, quad, topView, projection, stencil ? 0x205 : 0, 1f);
            if (stencil && style.veil() > 0f) {
                pass(shader, quad, topView, projection, 0x202, style.veil());
            }
            ChampionsAuraDepth.markDrawn();
        }
        // Beams need a visible side card, a style with beams, a crowd factor above 0.003 and a
        // loaded FEIXES sheet.
        if (sideAlpha > 0.003f && style.feixes() > 0f && far > 0.003f && ready(FEIXES)) {
            drawFeixes(shader, quad, sideView, projection, style, ramp, f, state, sideAlpha,
                    t, copied, stencil, azimuth + (isMain ? 0f : 1.7f), far, far * extra);
        }

        // Unbinds before end restores the state, so the next renderer does not inherit this quad.
        VertexBuffer.m_85931_();
        end(keep1, keep2, keep3);
    }

    // First-person card drawn in screen space
    private static void drawFirstPerson(Player player, ShaderInstance shader, ChampionsAuraStyleTable.Style style,
                                        float[] ramp, ChampionsAuraState state, int layerId, boolean isMain,
                                        float layerAlpha, Matrix4f projection, float partialTick) {
        // Example: layer 0 with size()[0] of 2.5 gives half = 6.93. The x scale then also takes
        // size()[1]. The card is fixed in view space at (0, -0.6, -0.7) and ignores the pose.
        float half = 6.93f * (1f + 0.15f * layerId) * style.size()[0] / 2.5f;
        Matrix4f modelView = new Matrix4f()
                .translate(0f, -0.6f, -0.7f)
                .scale(half * style.size()[1], half, 1f);
        boolean iris = IrisCompat.isShaderPackInUse();
        // The depth copy here only decides which textures and background are bound. DepthMode
        // stays 0 and the GL depth test stays on.
        boolean copied = !iris && ChampionsAuraDepth.prepare(currentFrame());

        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        begin(true);
        bindSheets(false, copied);
        float frames = ChampionsAuraMath.shaderFrame(state.frameClock, style.frames()) + (isMain ? 0f : 1.7f);
        float rate = ChampionsAuraMath.flowRate(state.power, state.level.speed());
        float time = ChampionsAuraMath.shaderTime(state.flowClock, rate);
        // Uses state.power directly with no flash, since first person has no Flame.
        applyStyle(shader, style, ramp, state.power, 0f, state.level.glow(), rate, time, frames, 0f);
        bg(shader, copied, copied ? 0f : ambient(player, partialTick));
        shader.m_173356_("TopMix").m_5985_(0f);
        shader.m_173356_("DepthMode").m_5985_(0f);
        shader.m_173356_("Near").m_5985_(0.35f);
        shader.m_173356_("Ring").m_7971_(0f, 0.001f);
        // Alpha is layerAlpha × 0.225, so a fully opaque layer shows at 0.225. The stencil rule is
        // dropped under a shader pack.
        shader.m_173356_("Alpha").m_5985_(layerAlpha * 0.5f * 0.45f);
        noHaze(shader);
        VertexBuffer quad = AuraMeshFactory.getBillboardQuad();
        quad.m_85921_();
        pass(shader, quad, modelView, projection, iris ? 0 : 0x205, 1f);

        // The beam overlay reuses the card, shrunk to 0.6 × 0.45, with sharpness 1. Its alpha is
        // scaled by style.feixes() and capped at 1.
        if (style.feixes() > 0f && ready(FEIXES)) {
            bindSheets(true, copied);
            applyStyle(shader, style, ramp, state.power, 0f, state.level.glow(), rate, time, frames, 1f);
            shader.m_173356_("Alpha").m_5985_(Math.min(1f, layerAlpha * 0.5f * 0.45f * style.feixes()));
            pass(shader, quad, new Matrix4f(modelView).scale(0.6f, 0.45f, 1f), projection, iris ? 0 : 0x205, 1f);
        }
        VertexBuffer.m_85931_();
        end(keep1, keep2, keep3);
        ChampionsAuraDepth.markDrawn();
    }

    /**
     * Draws two beam strips over the side card. For each strip, feixe writes fx: x and y scale in
     * [0] and [1], vertical offset in [2] and an alpha factor in [3]. Strip 0 is multiplied by
     * lod0 and strip 1 by lod1. Strips whose alpha ends up at or below 0.003 are skipped.
     */
    private static void drawFeixes(ShaderInstance shader, VertexBuffer quad, Matrix4f cardView, Matrix4f projection,
                                   ChampionsAuraStyleTable.Style style, float[] ramp, Flame f, ChampionsAuraState state,
                                   float sideAlpha, double t, boolean copied, boolean stencil,
                                   float frameOffset, float lod0, float lod1) {
        bindSheets(true, copied);
        shader.m_173356_("TopMix").m_5985_(0f);
        shader.m_173356_("Ring").m_7971_(0f, 0.001f);
        noHaze(shader);
        float[] fx = new float[4];
        for (int i = 0; i < 2; i++) {
            ChampionsAuraMath.feixe(i, t, state.tier, f.pot, f.punch, fx);
            float alpha = Math.min(1f, sideAlpha * style.feixes() * fx[3]) * (i == 0 ? lod0 : lod1);
            if (alpha <= 0.003f) continue;
            // Strip 1 runs 5.3 ticks behind strip 0 on both clocks. The flow clock is shifted by
            // 5.3×rate, and the frame clock by 5.3×(0.85+0.5×pot)×speed.
            double lag = 5.3 * i;
            float rate = ChampionsAuraMath.flowRate(f.pot, state.level.speed());
            applyStyle(shader, style, ramp, f.pot, f.flash, state.level.glow(), rate,
                    ChampionsAuraMath.shaderTime(state.flowClock + lag * rate, rate),
                    ChampionsAuraMath.shaderFrame(state.frameClock
                            + lag * (0.85 + 0.5 * f.pot) * state.level.speed(), style.frames()) + frameOffset, 1f);
            shader.m_173356_("Alpha").m_5985_(alpha);
            Matrix4f view = new Matrix4f(cardView).translate(0f, fx[2], 0f).scale(fx[0], fx[1], 1f);
            pass(shader, quad, view, projection, stencil ? 0x205 : 0, 1f);
            if (stencil && style.veil() > 0f) {
                pass(shader, quad, view, projection, 0x202, style.veil());
            }
        }
        // Rebinds the side sheet in unit 0 so later passes in the caller do not sample the beam
        // sheet.
        bindSheets(false, copied);
        ChampionsAuraDepth.markDrawn();
    }

    // ---- Ground card ----------------------------------------------------------

    public static void drawGround(Player player, AuraRenderer.AuraLayer top, List<AuraRenderer.AuraLayer> layers,
                                  PoseStack poseStack, Matrix4f projection, float partialTick, float alpha,
                                  float modelScaleY) {
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            drawGroundImpl(player, top, layers, poseStack, projection, partialTick, alpha, modelScaleY);
        } catch (RuntimeException error) {
            fail(error, keep1, keep2, keep3);
        }
    }

    /**
     * Draws ground effects under the player: a light pool from LUZ and up to four ring decals.
     * Where the terrain allows, each is projected onto it, otherwise drawn as a flat quad. It
     * reuses flame() with an upright body, so the sizes follow the same pulses as the flame cards.
     */
    private static void drawGroundImpl(Player player, AuraRenderer.AuraLayer top, List<AuraRenderer.AuraLayer> layers,
                                       PoseStack poseStack, Matrix4f projection, float partialTick, float alpha,
                                       float modelScaleY) {
        if (LinhagemCorpoOculto.oculto(player)) return;
        ShaderInstance shader = DMZShaders.championsAuraShader;
        if (shader == null || alpha <= 0.001f) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        double t = player.f_19797_ + partialTick;
        ChampionsAuraState state = ChampionsAuraState.of(player);
        // Ground effects ignore comet flight, so the comet flag is passed as false.
        state.update(player, stats, t, false);
        AuraRenderer.AuraLayer main = ChampionsAuraStyles.mainLayer(stats, layers);
        // Falls back to the supplied top layer when stats name no main layer.
        if (main == null) main = top;
        if (main == null || !artReady()) return;
        ChampionsAuraStyleTable.Style style = LinhagemAuraClient.estilo(player, ChampionsAuraStyles.resolve(stats, main));
        // Rings need a positive pulse in the style, and the pool needs the LUZ sheet to be loaded.
        // With neither, there is nothing to draw.
        boolean rings = style.pulse() > 0f;
        boolean pool = ready(LUZ);
        if (!rings && !pool) return;

        float[] rgb = color(main);
        float[] ramp = LinhagemAuraClient.rampa(player, partialTick,
                ChampionsAuraRamps.compute(style.ramp(), rgb[0], rgb[1], rgb[2]));
        float boost = ChampionsCinematicClientState.auraBoost(player, partialTick);
        Flame f = flame(player, state, style, main.layerId, boost,
                new Body(modelScaleY, null, null, false), t, partialTick, reducedMotion(), new Flame());
        // Unlike the flame cards, the lineage alpha is not applied here, only the layer alpha and
        // the Contida alpha.
        float groundAlpha = Mth.m_14036_(alpha * main.alpha, 0f, 1f) * contidaAlfa(player);

        long frameId = currentFrame();
        float extra = ChampionsAuraCrowd.extra(state, frameId);
        float far = ChampionsAuraCrowd.far(state, frameId);
        // When far ≤ 0.003 and shock ≥ 1, the pool and rings 0–2 all fade to nothing and ring 3 is
        // skipped. The method therefore returns before touching any GL state.
        if (far <= 0.003f && f.shock >= 1f) return;

        boolean iris = IrisCompat.isShaderPackInUse();
        boolean stencil = !iris;
        boolean copied = !iris && ChampionsAuraDepth.prepare(frameId);
        boolean sceneBg = copied && ChampionsAuraCrowd.sceneHalo(state, frameId);
        float light = sceneBg ? 0f : ambient(player, partialTick);
        float rate = ChampionsAuraMath.flowRate(f.pot, state.level.speed());
        float time = ChampionsAuraMath.shaderTime(state.flowClock, rate);
        float frames = ChampionsAuraMath.shaderFrame(state.frameClock, style.frames());

        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        begin(true);
        // Pulls the decals toward the camera so they do not z-fight with the ground. end turns the
        // offset off again.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1f, -10f);
        VertexBuffer quad = AuraMeshFactory.getGroundQuad();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Level level = player.m_9236_();
        // Terrain projection is only prepared for close players (far ≥ 0.5). Farther players
        // always get flat quads.
        ChampionsAuraGround.Terrain terrain = far >= 0.5f ? groundTerrain(player, state, pose) : null;

        // The light pool sits at -0.038, below the ring decals
        if (pool && far > 0.003f) {
            // Both sheet units get LUZ. The pool radius comes from width, power and flash, and
            // reach 1.02 is passed for terrain clipping.
            bindLight(copied);
            applyStyle(shader, style, ramp, f.pot, f.flash, state.level.glow(), rate, time, frames, 0f);
            commonGround(shader, sceneBg, light);
            float r = ChampionsAuraMath.lightPoolRadius(f.flameWidth, f.pot, f.flash);
            shader.m_173356_("Ring").m_7971_(0f, 0.001f);
            shader.m_173356_("Alpha").m_5985_(0.9f * groundAlpha * far);
            quad.m_85921_();
            groundCard(shader, quad, pose,
                    new Matrix4f(pose).translate(0f, -0.038f, 0f).scale(r, 1f, r),
                    projection, stencil ? 0x205 : 0, terrain, level, -0.038f, r, 0f, 1.02f, 0f);
        }

        if (rings) {
            bindSheets(false, copied);
            applyStyle(shader, style, ramp, f.pot, 0f, state.level.glow(), rate, time, frames, 0f);
            commonGround(shader, sceneBg, light);
            quad.m_85921_();
            float[] decal = new float[5];
            // Ring 3 is skipped once shock reaches 1 and is never faded by the crowd factors. Ring
            // 0 uses far, and rings 1 and 2 use far×extra. Their heights step from -0.03 to
            // -0.018, all above the pool.
            for (int i = 0; i < 4; i++) {
                if (i == 3 && f.shock >= 1f) continue;
                ChampionsAuraMath.decal(i, f.flameWidth, f.pot, t, state.pulseClock, f.shock, decal);
                float a = decal[1] * groundAlpha * (i == 3 ? 1f : (i == 0 ? far : far * extra));
                if (a <= 0.003f || decal[0] <= 0.001f) continue;
                // Stagger the rings in height
                float lift = -0.03f + i * 0.004f;
                Matrix4f modelView = new Matrix4f(pose).translate(0f, lift, 0f)
                        .rotateY(decal[2]).scale(decal[0], 1f, decal[0]);
                shader.m_173356_("Ring").m_7971_(decal[3], decal[4]);
                shader.m_173356_("Alpha").m_5985_(a);
                // Rings with a positive inner value get reach 1.02; the others get 1.15.
                groundCard(shader, quad, pose, modelView, projection, stencil ? 0x205 : 0, terrain, level,
                        lift, decal[0], decal[2], decal[3] > 0f ? 1.02f : 1.15f, decal[3]);
            }
        }
        VertexBuffer.m_85931_();
        end(keep1, keep2, keep3);
        ChampionsAuraDepth.markDrawn();
    }

    /**
     * Subtracting the camera's card-local position from its world position gives the card origin's
     * world position when the pose has no rotation or scale. That point, lowered by 0.05, is where
     * terrain sampling starts.
     */
    private static ChampionsAuraGround.Terrain groundTerrain(Player player, ChampionsAuraState state,
                                                             Matrix4f pose) {
        // Camera position in the card's local space
        Vector3f camLocal = new Matrix4f(pose).invertAffine().transformPosition(new Vector3f());
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        ChampionsAuraGround.Terrain terrain = state.ground();
        terrain.prepare(player.m_9236_(),
                cam.f_82479_ - camLocal.x, cam.f_82480_ - camLocal.y - 0.05, cam.f_82481_ - camLocal.z);
        return terrain;
    }

    // The terrain decides per card: 1 = skip it, 2 = draw the projected mesh, otherwise the flat quad.
    private static void groundCard(ShaderInstance shader, VertexBuffer quad, Matrix4f pose, Matrix4f flat,
                                   Matrix4f projection, int stencilFunc, ChampionsAuraGround.Terrain terrain,
                                   Level level, float lift, float radius, float spin, float reach, float inner) {
        // A null terrain always means the flat quad. The projected mesh is drawn with the bare
        // pose, so its placement comes from the mesh itself.
        int how = terrain != null ? terrain.card(level, lift, radius, spin, reach, inner) : 0;
        if (how == 1) return;
        if (how == 2) {
            pass(shader, ChampionsAuraGround.mesh(), pose, projection, stencilFunc, 1f);
            quad.m_85921_();   // restore the quad binding
        } else {
            pass(shader, quad, flat, projection, stencilFunc, 1f);
        }
    }

    /**
     * Uniforms shared by every ground card: TopMix 1, DepthMode 0, Near 1 and no haze.
     */
    private static void commonGround(ShaderInstance shader, boolean sceneBg, float light) {
        shader.m_173356_("TopMix").m_5985_(1f);
        shader.m_173356_("DepthMode").m_5985_(0f);
        shader.m_173356_("Near").m_5985_(1f);
        noHaze(shader);
        bg(shader, sceneBg, light);
    }

    // ---- Customization preview ---------------------------------------------

    public static void drawGui(Player player, List<AuraRenderer.AuraLayer> layers, PoseStack poseStack,
                               Matrix4f projection, int x, int y, int scale, float partialTick, float modelScaleY) {
        // A failure here sets only guiBroken and logs only once, so the in-world aura is left
        // running.
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            drawGuiImpl(player, layers, poseStack, projection, x, y, scale, partialTick, modelScaleY);
        } catch (RuntimeException error) {
            if (!guiBroken) {
                LogUtil.error(Env.CLIENT, "Aura nova desligada na prévia do menu (volta a do DMZ): {}", error.toString());
            }
            guiBroken = true;
            restore(keep1, keep2, keep3);
        }
    }

    /**
     * Draws each layer as a flat card in GUI pixel space at a fixed power of 0.5. There is no
     * depth test, no stencil and no depth copy, and layers are drawn from last to first. Each
     * layer pushes and pops the pose, so the caller's stack comes back unchanged.
     */
    private static void drawGuiImpl(Player player, List<AuraRenderer.AuraLayer> layers, PoseStack poseStack,
                                    Matrix4f projection, int x, int y, int scale, float partialTick, float modelScaleY) {
        ShaderInstance shader = DMZShaders.championsAuraShader;
        if (shader == null || layers == null || layers.isEmpty()) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !artReady()) return;
        AuraRenderer.AuraLayer main = ChampionsAuraStyles.mainLayer(stats, layers);
        ChampionsAuraStyles.Level level = ChampionsAuraStyles.level(ChampionsAuraStyles.tier(stats));
        double t = player.f_19797_ + partialTick;
        // The preview uses a fixed resting power
        float pot = 0.5f;
        float rate = ChampionsAuraMath.flowRate(pot, level.speed());

        List<AuraRenderer.AuraLayer> ordered = new ArrayList<>(layers);
        Collections.reverse(ordered);
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        begin(false);
        VertexBuffer quad = AuraMeshFactory.getBillboardQuad();
        for (AuraRenderer.AuraLayer layer : ordered) {
            ChampionsAuraStyleTable.Style style = LinhagemAuraClient.estilo(player,
                    ChampionsAuraStyles.resolve(stats, layer));
            float[] rgb = color(layer);
            float[] ramp = LinhagemAuraClient.rampa(player, partialTick,
                    ChampionsAuraRamps.compute(style.ramp(), rgb[0], rgb[1], rgb[2]));
            // With pot 0.5, the factor k is 1.08 × level size × (1 + 0.15 × layerId). For example,
            // layer 1 at level size 1 gives about 1.242.
            float k = (1f + 0.16f * pot) * level.size() * (1f + 0.15f * layer.layerId);
            float heightPx = ChampionsAuraMath.bodyHeight(modelScaleY) * style.size()[0] * k * scale;
            float widthPx = heightPx * style.size()[1];
            poseStack.m_85836_();
            // The card centre sits 0.38 of its height above y (y + 0.12h − 0.5h). The negative y
            // scale flips it so the flame points up on screen.
            poseStack.m_252880_(x, y + 0.12f * heightPx - heightPx / 2f, 10f);
            poseStack.m_85841_(widthPx / 2f, -heightPx / 2f, 1f);
            bindSheets(false, false);
            // Time is in seconds and wraps every 1800, and frames wrap at 4096. This keeps the
            // float values small on long sessions.
            float time = (float) (t / 20.0 % 1800.0);
            float frames = (float) (t * style.frames() * (0.85 + 0.5 * pot)
                    * level.speed() % 4096.0) + (layer == main ? 0f : 1.7f);
            applyStyle(shader, style, ramp, pot, 0f, level.glow(), rate, time, frames, 0f);
            bg(shader, false, 0f);
            shader.m_173356_("TopMix").m_5985_(0f);
            shader.m_173356_("DepthMode").m_5985_(0f);
            shader.m_173356_("Near").m_5985_(1f);
            shader.m_173356_("Ring").m_7971_(0f, 0.001f);
            shader.m_173356_("Alpha").m_5985_(Mth.m_14036_(layer.alpha, 0f, 1f));
            noHaze(shader);
            quad.m_85921_();
            pass(shader, quad, poseStack.m_85850_().m_252922_(), projection, 0, 1f);
            poseStack.m_85849_();
        }
        VertexBuffer.m_85931_();
        end(keep1, keep2, keep3);
    }

    // ---- Particles ----------------------------------------------------------

    public static void drawExtras(Player player, PoseStack poseStack, Matrix4f projection, float partialTick) {
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            drawExtrasImpl(player, poseStack, projection, partialTick);
        } catch (RuntimeException error) {
            fail(error, keep1, keep2, keep3);
        }
    }

    private static void drawExtrasImpl(Player player, PoseStack poseStack, Matrix4f projection, float partialTick) {
        // Spark particles use a separate shader. Without it, nothing is drawn.
        ShaderInstance shader = DMZShaders.championsAuraSparkShader;
        if (shader == null) return;
        ChampionsAuraState state = ChampionsAuraState.of(player);
        long frameId = currentFrame();
        // Only if recordFrame == frameId, which means that drawLayer which updated the state was run this frame.
        // recStyle/recRamp were cached there
        if (state.recordFrame != frameId || state.recStyle == null || state.recRamp == null) return;
        // Crowd fade for this player. Particles are skipped entirely at or below 0.003.
        float far = ChampionsAuraCrowd.far(state, frameId);
        if (far <= 0.003f) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        // The prestige lift raises the origin only in y, so sparks follow a lifted player.
        float lift = PrestigeCinematicClient.lift(player);
        double ox = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double oy = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_()) + lift;
        double oz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        double dx = ox - camPos.f_82479_;
        double dy = oy - camPos.f_82480_;
        double dz = oz - camPos.f_82481_;
        // Players more than 32 blocks from the camera get no sparks; the squared distance is
        // compared against 1024.
        if (dx * dx + dy * dy + dz * dz > 32.0 * 32.0) return;

        // Copies the recorded flame of the main layer into the shared scene, so particles match
        // the cards drawn this frame.
        ChampionsAuraParticles.Scene sc = SCENE;
        sc.pes.set(state.recPes);
        sc.u.set(state.recU);
        sc.base.set(state.recBase);
        sc.a1.set(state.recA1);
        sc.a2.set(state.recA2);
        sc.h = state.recBodyH;
        sc.s = state.recScale;
        sc.flameHeight = state.recH;
        sc.flameWidth = state.recWd;
        sc.pot = state.recPot;
        sc.levelSparks = state.level.sparks();
        sc.charge = state.charge;
        sc.shock = state.recShock;
        // Example: HIGH quality, reduced particles off and extra 0 give an amount of 1 × 0.5 =
        // 0.5.
        sc.amount = sparkAmount() * (0.5f + 0.5f * ChampionsAuraCrowd.extra(state, frameId));
        sc.fade = Mth.m_14036_(state.recAlpha, 0f, 1f) * far;
        // Standing on the ground and not lifted
        sc.onGround = player.m_20096_() && lift < 0.3f;
        sc.t = player.f_19797_ + partialTick;
        sc.sparks = state.recStyle.sparks();
        sc.ramp = state.recRamp;

        PARTICLES.clear();
        PARTICLES.build(sc);
        if (PARTICLES.count() == 0) return;

        // The view is translated by the player's offset from the camera, so particle coordinates
        // are relative to the player. cam is then the camera's position in those same coordinates.
        Matrix4f view = viewMatrix(mc, poseStack);
        Matrix4f toWorld = new Matrix4f(view).invertAffine();
        Vector3f camUp = toWorld.transformDirection(new Vector3f(0f, 1f, 0f)).normalize();
        Vector3f camRight = toWorld.transformDirection(new Vector3f(1f, 0f, 0f)).normalize();
        emitParticles(shader, view.translate((float) dx, (float) dy, (float) dz), projection,
                new Vector3f((float) -dx, (float) -dy, (float) -dz), camUp, camRight);
    }

    /**
     * Builds one quad per particle from the columns of its row: 1–3 give the start, 4–6 the end
     * (for points, column 4 feeds pointAxis instead), 7 the width, 8–11 the colour, 12 the shape
     * and 13 the seed. It uploads the quads into the shared dynamic mesh and draws them with the
     * stencil test off.
     */
    private static void emitParticles(ShaderInstance shader, Matrix4f modelView, Matrix4f projection,
                                      Vector3f cam, Vector3f camUp, Vector3f camRight) {
        if (particleBuffer == null) particleBuffer = new BufferBuilder(16384);
        BufferBuilder buffer = particleBuffer;
        // If the shared builder still reports a build in progress, that build is closed before a
        // new one begins.
        if (buffer.m_85732_()) buffer.m_85730_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);

        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        Vector3f side = new Vector3f();
        Vector3f axis = new Vector3f();
        int n = PARTICLES.count();
        for (int i = 0; i < n; i++) {
            float width = PARTICLES.get(i, 7);
            if (PARTICLES.isPoint(i)) {
                // Point particles get a camera-facing axis
                Vector3f p = a.set(PARTICLES.get(i, 1), PARTICLES.get(i, 2), PARTICLES.get(i, 3));
                ChampionsAuraParticles.pointAxis(camUp, camRight, PARTICLES.get(i, 4), width, axis);
                b.set(p).add(axis);
                a.sub(axis);
            } else {
                a.set(PARTICLES.get(i, 1), PARTICLES.get(i, 2), PARTICLES.get(i, 3));
                b.set(PARTICLES.get(i, 4), PARTICLES.get(i, 5), PARTICLES.get(i, 6));
            }
            // side returns false for particles it rejects; those add no vertices.
            if (!ChampionsAuraParticles.side(a.x, a.y, a.z, b.x, b.y, b.z, cam, width, side)) continue;
            float r = PARTICLES.get(i, 8);
            float g = PARTICLES.get(i, 9);
            float bl = PARTICLES.get(i, 10);
            float al = Math.min(1f, PARTICLES.get(i, 11));
            int forma = (int) PARTICLES.get(i, 12);
            int seed = (int) PARTICLES.get(i, 13);
            float u0 = ChampionsAuraParticles.u(forma, 0f);
            float v0 = ChampionsAuraParticles.v(seed, 0f);
            // Culling is off while drawing, so the winding does not matter.
            buffer.m_5483_(a.x - side.x, a.y - side.y, a.z - side.z).m_85950_(r, g, bl, al).m_7421_(u0, v0).m_5752_();
            buffer.m_5483_(a.x + side.x, a.y + side.y, a.z + side.z).m_85950_(r, g, bl, al).m_7421_(u0 + 1f, v0).m_5752_();
            buffer.m_5483_(b.x + side.x, b.y + side.y, b.z + side.z).m_85950_(r, g, bl, al).m_7421_(u0 + 1f, v0 + 1f).m_5752_();
            buffer.m_5483_(b.x - side.x, b.y - side.y, b.z - side.z).m_85950_(r, g, bl, al).m_7421_(u0, v0 + 1f).m_5752_();
        }

        // If nothing was emitted, the buffer is released and the method returns before any GL
        // state changes.
        BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
        if (rendered.m_231199_()) {
            rendered.m_231200_();
            return;
        }
        if (particleMesh == null) particleMesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        particleMesh.m_85921_();
        particleMesh.m_231221_(rendered);

        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        begin(true);
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        // The finally block unbinds and restores state even when the draw throws. The exception
        // still reaches drawExtras, which calls fail.
        try {
            particleMesh.m_253207_(modelView, projection, shader);
        } finally {
            VertexBuffer.m_85931_();
            end(keep1, keep2, keep3);
        }
        ChampionsAuraDepth.markDrawn();
    }

    // ---- Lightning ----------------------------------------------------------

    /**
     * Thunder aura render.
     *
     * @return false when the lightning shader is unavailable or drawing failed
     */
    public static boolean drawLightning(Player player, StatsData stats, Matrix4f basePose, Matrix4f projection,
                                        float partialTick, boolean firstPersonLocal) {
        // Returns false without drawing when the lightning shader is missing or a shader pack is
        // in use, and also after a failure.
        ShaderInstance shader = DMZShaders.championsLightningShader;
        if (shader == null || IrisCompat.isShaderPackInUse()) return false;
        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        try {
            drawLightningImpl(shader, player, stats, basePose, projection, partialTick, firstPersonLocal);
            return true;
        } catch (RuntimeException error) {
            fail(error, keep1, keep2, keep3);
            return false;
        }
    }

    /**
     * Decides the bolt count and colour, places the bolts and draws each one through the stencil,
     * with an optional wide glow pass before the core pass. An inactive aura still shows three
     * slow bolts when the form has a lightning colour.
     */
    private static void drawLightningImpl(ShaderInstance shader, Player player, StatsData stats, Matrix4f basePose,
                                          Matrix4f projection, float partialTick, boolean firstPersonLocal) {
        if (LinhagemCorpoOculto.oculto(player)) return;
        Status status = stats.getStatus();
        float boost = ChampionsCinematicClientState.auraBoost(player, partialTick);
        float bolts = ChampionsCinematicClientState.auraBolts(player, partialTick, boost);
        boolean active = status.isAuraActive() || status.isPermanentAura() || boost > 0f
                || TransformationCamera.finishingAura(player);
        float[] formColor = ChampionsAuraStyles.lightningColor(stats);
        ChampionsAuraState state = ChampionsAuraState.of(player);
        boolean fresh = state.recordFrame == currentFrame() && state.recStyle != null;

        int count;
        float[] color;
        if (active) {
            ChampionsAuraStyleTable.Style style = fresh ? state.recStyle : ChampionsAuraStyles.resolve(stats, null);
            // Example: active aura, no form colour, style with 2 bolts and cinematic bolts of 0.3
            // give a count of max(2, 0) = 2, raised to 5. The colour is the recorded aura colour
            // when fresh, and BOLT_COLOR otherwise.
            count = Math.max(style.bolts(), formColor != null ? 3 : 0);
            if (formColor == null && bolts > 0.05f) count = Math.max(count, 5);
            color = formColor != null ? formColor : (bolts > 0.05f && fresh && state.recColor != null ? state.recColor : BOLT_COLOR);
            float[] linhagemRaio = LinhagemAuraClient.corRaio(player, partialTick);
            // A lineage bolt colour replaces every other colour and can only raise the count.
            if (linhagemRaio != null) {
                color = linhagemRaio;
                count = Math.max(count, LinhagemAuraClient.contagemRaios(player, partialTick));
            }
        } else {
            count = formColor != null ? 3 : 0;
            color = formColor;
        }
        // Counts above eight are capped to the BOLTS array, and a count of zero or a null colour
        // draws nothing.
        count = Math.min(count, BOLTS.length);
        if (count <= 0 || color == null) return;

        Minecraft mc = Minecraft.m_91087_();
        // The seed combines entity id, level time and the active flag, so placement and flicker
        // change over time and differ between players.
        long seed = ChampionsAuraLightning.seed(player.m_19879_(), player.m_9236_().m_46467_(), active);
        ChampionsAuraLightning.place(seed, count, active, firstPersonLocal,
                player.m_20206_() * bodyScaleY(stats), ChampionsAuraLightning.maxScale(active, bolts), BOLTS);
        boolean firstPersonView = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
        // Bolts are drawn at a quarter of their alpha when the player is viewing their own body in
        // first person.
        float cameraAlpha = firstPersonView ? 0.25f : 1f;
        // The glow pass strength comes from ambient light scaled by the crowd fade. If it drops to
        // 0.003 or less, only the core pass runs.
        float glow = ChampionsAuraLightning.glowStrength(ambient(player, partialTick))
                * ChampionsAuraCrowd.far(state, currentFrame());

        Matrix4f base = new Matrix4f(basePose)
                .translate(0f, PrestigeCinematicClient.lift(player), 0f);
        // Shader time in seconds
        shader.m_173356_("time").m_5985_((player.f_19797_ + partialTick) / 20f);
        shader.m_173356_("speedModifier").m_5985_(active ? 1f : 0.2f);
        // color1 moves each channel 80% of the way toward white. For example, 0.5 becomes 0.9,
        // while color2 keeps the raw colour.
        shader.m_173356_("color1").m_5889_(color[0] + (1f - color[0]) * 0.8f,
                color[1] + (1f - color[1]) * 0.8f, color[2] + (1f - color[2]) * 0.8f);
        shader.m_173356_("color2").m_5889_(color[0], color[1], color[2]);

        int keep1 = RenderSystem.getShaderTexture(1);
        int keep2 = RenderSystem.getShaderTexture(2);
        int keep3 = RenderSystem.getShaderTexture(3);
        begin(true);
        // Draw where the stencil is not 1, without writing to it
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        RenderSystem.stencilMask(0x00);
        RenderSystem.stencilFunc(0x205, 1, 0xFF);
        RenderSystem.stencilOp(0x1E00, 0x1E00, 0x1E00);
        VertexBuffer mesh = AuraRenderer.getLightningMesh();
        mesh.m_85921_();
        try {
            // Each bolt gets an optional wide glow pass (widthMul 4, glowPass 1) and then a narrow
            // core pass (widthMul 1.5). The alphas come from pisca and cameraAlpha.
            for (int i = 0; i < count; i++) {
                Matrix4f modelView = new Matrix4f(base).mul(BOLTS[i]);
                float pisca = ChampionsAuraLightning.pisca(seed, i);
                if (glow > 0.003f) {
                    shader.m_173356_("widthMul").m_5985_(4.0f);
                    shader.m_173356_("glowPass").m_5985_(1f);
                    shader.m_173356_("alp1").m_5985_(glow * pisca * cameraAlpha);
                    mesh.m_253207_(modelView, projection, shader);
                }
                shader.m_173356_("widthMul").m_5985_(1.5f);
                shader.m_173356_("glowPass").m_5985_(0f);
                shader.m_173356_("alp1").m_5985_(pisca * cameraAlpha);
                mesh.m_253207_(modelView, projection, shader);
            }
        } finally {
            VertexBuffer.m_85931_();
            end(keep1, keep2, keep3);
        }
    }

    // Ozaru forms have their extra scale taken off for bolt placement
    private static float bodyScaleY(StatsData stats) {
        // Example: a scale of 3.7 on a form whose name contains "ozaru" becomes 0.9. The result
        // never drops below 0.1.
        float y = modelScaleY(stats);
        String form = stats.getCharacter().getActiveForm();
        if (form != null && form.toLowerCase(Locale.ROOT).contains("ozaru")) {
            y = Math.max(0.1f, y - 2.8f);
        }
        return y;
    }

    // ---- Math + Lighting + State --------------------------------------------

    static Flame flame(Player player, ChampionsAuraState state, ChampionsAuraStyleTable.Style style, int layerId,
                       float boost, Body body, double t, float partialTick, boolean reducedMotion, Flame f) {
        f.bodyHeight = ChampionsAuraMath.bodyHeight(body.modelScaleY());
        f.scale = ChampionsAuraMath.bodyScale(f.bodyHeight);

        f.pes.set(0f, 0f, 0f);
        // Leaning tilts the axis away from vertical. For example, a leanX of 0.2 with no leanZ
        // gives (-0.2, 1, 0) before normalizing.
        f.u.set(-state.leanX, 1f, -state.leanZ).normalize();
        float cometW = state.cometWeight();
        if (cometW > 0.001f) {
            Vector3f upright = new Vector3f(f.u);
            comet(player, body, partialTick, f);
            // A full comet weight keeps the comet axis and anchor exactly. Partial weights rotate
            // from upright toward it through blendComet.
            if (cometW < 0.999f) blendComet(player, partialTick, upright, cometW, f);
        }
        // The perpendiculars are taken after the comet adjustment, so a1 and a2 always match the
        // final axis.
        ChampionsAuraMath.perpendiculars(f.u, f.a1, f.a2);

        // Time since the last burst is capped at 1e6 ticks, which keeps the float conversion
        // bounded.
        float since = (float) Math.min(1.0e6, t - state.burstStart);
        float kick = reducedMotion ? 0f : ChampionsAuraMath.burstKick(since);
        float surge = reducedMotion ? 0f : ChampionsAuraMath.surge(t + state.seed);
        float beat = !reducedMotion && style.beat() > 0f ? ChampionsAuraMath.beat(t) : 0f;
        // During a cinematic boost the cinematic punch is used. Otherwise the larger of the state
        // punch and the release pulse wins.
        float punch = boost > 0.001f
                ? ChampionsCinematicClientState.auraPunch(player, partialTick)
                : Math.max(state.punch(t), ChampionsCinematicClientState.auraReleasePulse(player, partialTick));
        f.punch = reducedMotion ? 0f : punch;
        f.pot = state.power;
        // Contida and Furia scale the aura size
        float k = ChampionsAuraMath.sizeFactor(f.pot, kick, surge, beat,
                reducedMotion ? 0f : f.punch, reducedMotion ? 0f : state.charge, t) * state.level.size()
                * (1f + 0.15f * layerId)
                * (1f + 0.6f * Math.max(0f, ChampionsCinematicClientState.auraSize(player, partialTick, boost)))
                * contidaTamanho(player) * FuriaAura.tamanho(player, partialTick);
        f.flash = reducedMotion ? 0f
                : ChampionsAuraMath.flash(ChampionsAuraMath.burstFlash(since), surge, beat, f.punch) * flashScale();
        if (!reducedMotion) f.flash = Math.max(f.flash, FuriaAura.clarao(player, partialTick) * flashScale());
        f.shock = ChampionsAuraMath.burstShock(since);

        // Example: body height 2, size()[0] 1.2 and k 1.5 give a flame 3.6 high. The width is then
        // height × size()[1] × the lineage width factor.
        f.flameHeight = f.bodyHeight * style.size()[0] * k;
        f.flameWidth = f.flameHeight * style.size()[1] * LinhagemAuraClient.largura(player, partialTick);
        // The base sits 12% of the flame height below the anchor along the axis, so the flame
        // begins just under the feet.
        f.base.set(f.u).mul(f.flameHeight * -0.12f).add(f.pes);
        // The flight comet stretches and shifts the flame.
        float[] entregasVoo = cometW > 0.001f ? VooCliente.cometa(player, partialTick) : null;
        if (entregasVoo != null) {
            // w is the smoothstep of the comet weight. For example, a weight of 0.5 gives 0.5. The
            // curve is flat near 0 and 1, so the stretch eases in and out.
            float w = cometW * cometW * (3f - 2f * cometW);
            float h0 = f.flameHeight * (1f + entregasVoo[5] * w);
            // Width follows the base height change
            float r = f.flameHeight > 1e-6f ? h0 / f.flameHeight : 1f;
            f.flameHeight = h0 * (1f + (entregasVoo[0] - 1f) * w);
            f.flameWidth *= r * (1f + (entregasVoo[1] - 1f) * w);
            f.base.set(f.u).mul(h0 * -0.12f - entregasVoo[3] * w).add(f.pes);
            if (!reducedMotion) f.flash = Math.max(f.flash, entregasVoo[4] * w);
        }
        return f;
    }

    // Anchor and axis used to draw a comet on flight.
    private static void comet(Player player, Body body, float partialTick, Flame f) {
        Vector3f dir = new Vector3f();
        Vector3f tail = body.tail();
        if (tail != null && tail.lengthSquared() > 0.25f) {
            dir.set(tail).negate();
        } else {
            Vec3 d = SuperDashClientState.direction(player.m_19879_());
            if (d.m_82556_() < 1.0e-5) d = player.m_20184_();
            if (d.m_82556_() < 1.0e-5) d = player.m_20252_(partialTick);
            dir.set((float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_);
        }
        if (dir.lengthSquared() < 1.0e-8f) dir.set(0f, 0f, 1f);
        dir.normalize();

        // Tilt the axis upward while flying
        f.u.set(dir).negate().add(0f, VooCliente.cometaSubida(player, partialTick, 0.22f), 0f);
        // If the tilt cancels the axis, it defaults to straight down rather than normalizing a
        // zero vector.
        if (f.u.lengthSquared() < 1.0e-6f) f.u.set(0f, -1f, 0f);
        f.u.normalize();

        // A model scale of 0.01 or less falls back to 0.9375, the same default used by
        // modelScaleY.
        float sy = body.modelScaleY() > 0.01f ? body.modelScaleY() : 0.9375f;
        Vector3f center = body.center();
        if (center != null && center.lengthSquared() > 0.0001f) f.pes.set(center);
        else f.pes.set(0f, player.m_20206_() * 0.5f, 0f);
        f.pes.fma(1.25f * sy, dir);
    }

    // Rotates the axis from upright towards the comet by the smoothstep of the comet weight
    private static void blendComet(Player player, float partialTick, Vector3f upright, float w, Flame f) {
        float s = w * w * (3f - 2f * w);
        float angle = upright.angle(f.u);
        Vector3f axis = new Vector3f(upright).cross(f.u);
        // When upright and comet are nearly parallel (squared cross product below 0.0025), the
        // rotation axis comes from the horizontal look direction instead, and finally from +x.
        if (axis.lengthSquared() < 0.0025f) {
            Vec3 look = player.m_20252_(partialTick);
            axis.set(upright).cross((float) -look.f_82479_, 0f, (float) -look.f_82481_);
            if (axis.lengthSquared() < 1e-6f) axis.set(1f, 0f, 0f);
        }
        axis.normalize();
        f.u.set(upright).rotateAxis(angle * s, axis.x, axis.y, axis.z).normalize();
        f.pes.mul(s);
    }

    /**
     * Writes every style uniform the aura shader needs, scaled by power and flash. Example: pot 1
     * and flash 0 multiply shape[3] by 1.12, and glow[0] by glowScale × 1.4.
     */
    private static void applyStyle(ShaderInstance shader, ChampionsAuraStyleTable.Style style, float[] ramp, float pot,
                                   float flash, float glowScale, float rate, float time, float frames,
                                   float sharpness) {
        float[] bands = style.bands();
        float[] shape = style.shape();
        float[] flow = style.flow();
        float[] glow = style.glow();
        shader.m_173356_("Bands").m_5805_(bands[0], bands[1], bands[2], bands[3]);
        shader.m_173356_("Shape").m_5805_(shape[0], shape[1], shape[2], shape[3] * (0.9f + 0.22f * pot) * (1f + 0.55f * flash));
        shader.m_173356_("Flow").m_5805_(flow[0] * (0.85f + 0.6f * pot), flow[1] * rate, sharpness, 0f);
        shader.m_173356_("Glow").m_5805_(glow[0] * glowScale * (0.8f + 0.6f * pot) * (1f + 1.6f * flash),
                flash, pot, glow[1] * (0.8f + pot));
        // The two brightest ramp colors get lifted towards white
        float white = ChampionsAuraMath.whiteHot(flash, pot);
        for (int i = 0; i < RAMP_UNIFORMS.length; i++) {
            // Only ramp colours 0 and 1 are lifted toward white, by the full white and by half of
            // it; colours 2 to 4 keep their values.
            float k = i == 0 ? white : i == 1 ? white * 0.5f : 0f;
            float r = ramp[i * 4];
            float g = ramp[i * 4 + 1];
            float b = ramp[i * 4 + 2];
            shader.m_173356_(RAMP_UNIFORMS[i]).m_5805_(
                    r + (1f - r) * k, g + (1f - g) * k, b + (1f - b) * k, ramp[i * 4 + 3]);
        }
        shader.m_173356_("Time").m_5985_(time);
        shader.m_173356_("Frame").m_5985_(frames);
        // Veil is reset to 1 here, and pass then sets it again for each draw.
        shader.m_173356_("Veil").m_5985_(1f);
    }

    private static void bg(ShaderInstance shader, boolean scene, float light) {
        // x is 1 when the scene halo is used, and y carries the ambient light.
        shader.m_173356_("Bg").m_7971_(scene ? 1f : 0f, light);
    }

    // Ambient light from sky and block light at the middle of the body
    private static float ambient(Player player, float partialTick) {
        Level level = player.m_9236_();
        BlockPos pos = BlockPos.m_274561_(player.m_20185_(),
                player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_());
        float day = level instanceof ClientLevel client
                ? ChampionsAuraMath.daylight(client.m_104805_(partialTick)) : 1f;
        return ChampionsAuraMath.ambient(
                level.m_45517_(LightLayer.SKY, pos), level.m_45517_(LightLayer.BLOCK, pos), day);
    }

    private static void noHaze(ShaderInstance shader) {
        // Zero strength in the first component turns haze off. The other components are fixed
        // fillers.
        shader.m_173356_("Haze").m_5805_(0f, 1.5f, 4f, 0f);
    }

    /**
     * LUZ fills both sheet units. Units 2 and 3 get the depth and colour copies only when a copy
     * was made, and 0 otherwise.
     */
    private static void bindLight(boolean copied) {
        RenderSystem.setShaderTexture(0, LUZ);
        RenderSystem.setShaderTexture(1, LUZ);
        RenderSystem.setShaderTexture(2, copied ? ChampionsAuraDepth.depthTexture() : 0);
        RenderSystem.setShaderTexture(3, copied ? ChampionsAuraDepth.colorTexture() : 0);
    }

    /**
     * Unit 0 holds the side or beam sheet and unit 1 always holds the crown sheet. Units 2 and 3
     * are bound the same way as in bindLight.
     */
    private static void bindSheets(boolean feixes, boolean copied) {
        RenderSystem.setShaderTexture(0, feixes ? FEIXES : SIDE);
        RenderSystem.setShaderTexture(1, TOP);
        RenderSystem.setShaderTexture(2, copied ? ChampionsAuraDepth.depthTexture() : 0);
        RenderSystem.setShaderTexture(3, copied ? ChampionsAuraDepth.colorTexture() : 0);
    }

    /**
     * A stencil function of 0 turns the stencil test off. Any other value tests against reference
     * 1 with writes masked off, so earlier stencil marks stay intact for the veil pass.
     */
    private static void pass(ShaderInstance shader, VertexBuffer quad, Matrix4f modelView,
                             Matrix4f projection, int stencilFunc, float veil) {
        shader.m_173356_("Veil").m_5985_(veil);
        if (stencilFunc != 0) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
            RenderSystem.stencilMask(0x00);
            RenderSystem.stencilFunc(stencilFunc, 1, 0xFF);
            RenderSystem.stencilOp(0x1E00, 0x1E00, 0x1E00);
        } else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        quad.m_253207_(modelView, projection, shader);
    }

    // GL state for the aura passes: blending on, no depth writes, no culling
    private static void begin(boolean depthTest) {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(1, 771, 1, 771);
        // The depth test, when requested, uses LEQUAL, and depth writes are always off, so the
        // aura never hides what is behind it.
        if (depthTest) {
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
    }

    // Restores the default GL state and the saved texture units.
    private static void end(int keep1, int keep2, int keep3) {
        // After this call, depth test, depth writes and culling are always on, whatever they were
        // before. Texture unit 0 is not restored, only units 1–3.
        GL11.glDisable(GL11.GL_STENCIL_TEST);
        NEUTRAL_BLEND.m_85526_();
        RenderSystem.disablePolygonOffset();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.setShaderTexture(1, keep1);
        RenderSystem.setShaderTexture(2, keep2);
        RenderSystem.setShaderTexture(3, keep3);
    }

    /**
     * Haze is only used for the main layer, with quality above LOW, a loaded level and graphics
     * below FABULOUS. HIGH quality is passed on to the crowd check.
     */
    private static boolean hazeFor(Player player, boolean isMain, long frameId) {
        Minecraft mc = Minecraft.m_91087_();
        String quality = quality();
        if (!isMain || "LOW".equals(quality) || mc.f_91073_ == null
                || mc.f_91066_.m_232060_().m_231551_() == GraphicsStatus.FABULOUS) {
            return false;
        }
        return ChampionsAuraCrowd.haze(player, frameId, "HIGH".equals(quality));
    }

    private static ResourceLocation art(String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez",
                "textures/champions/aura/" + name + ".png");
    }

    // Draws nothing until the sheets are loaded
    private static boolean artReady() {
        if (!preloaded) {
            preloaded = true;
            ready(SIDE);
            ready(TOP);
            ready(FEIXES);
            ready(LUZ);
        }
        return ready(SIDE) && ready(TOP);
    }

    private static boolean present(ResourceLocation sheet) {
        // Cached per sheet, so a missing sheet is looked up and warned about once, until clearAll.
        return PRESENT.computeIfAbsent(sheet, s -> {
            boolean ok = Minecraft.m_91087_().m_91098_().m_213713_(s).isPresent();
            if (!ok) LogUtil.warn(Env.CLIENT, "Aura nova: falta a folha {}", s);
            return ok;
        });
    }

    private static boolean ready(ResourceLocation sheet) {
        // Starts the async texture load only once for each present sheet, then reports whether it
        // has finished. A missing sheet never starts a load.
        return present(sheet) && LOADING.computeIfAbsent(sheet,
                s -> Minecraft.m_91087_().m_91097_().m_118501_(s, Util.m_183991_())).isDone();
    }

    // With a shader pack the view is rebuilt from the camera rotation instead of the event pose
    private static Matrix4f viewMatrix(Minecraft mc, PoseStack eventStack) {
        if (!IrisCompat.isShaderPackInUse()) return new Matrix4f(eventStack.m_85850_().m_252922_());
        Camera camera = mc.f_91063_.m_109153_();
        return new Matrix4f()
                .rotate(Axis.f_252529_.m_252977_(camera.m_90589_()))
                .rotate(Axis.f_252436_.m_252977_(camera.m_90590_() + 180f));
    }

    private static float[] color(AuraRenderer.AuraLayer layer) {
        float[] c = layer.color;
        // A null colour or one with fewer than three channels falls back to opaque white.
        return c != null && c.length >= 3 ? c : new float[]{1f, 1f, 1f};
    }

    private static float modelScaleY(StatsData stats) {
        Float[] scale = stats.getCharacter().getResolvedModelScaling();
        // Uses the second model scale entry when present and non-null. Otherwise it returns
        // 0.9375.
        return scale != null && scale.length > 1 && scale[1] != null
                ? scale[1] : 0.9375f;
    }

    private static String quality() {
        return ConfigManager.getUserConfig().getCinematicQuality();
    }

    private static boolean reducedMotion() {
        return ConfigManager.getUserConfig().isChampionsReducedMotion();
    }

    private static float flashScale() {
        Minecraft mc = Minecraft.m_91087_();
        // Flashes drop to 30% when the game option read here is on, and stay at full strength
        // otherwise or if the options are missing.
        return mc != null && mc.f_91066_ != null
                && mc.f_91066_.m_231935_().m_231551_() ? 0.3f : 1f;
    }

    private static boolean reducedParticles() {
        return ConfigManager.getUserConfig().isChampionsReducedParticles();
    }

    static float sparkAmount() {
        String quality = quality();
        // Example: MEDIUM quality with reduced particles gives 0.75 × 0.5 = 0.375. Any unknown
        // quality counts as full (1).
        float amount = "LOW".equals(quality) ? 0.5f : "MEDIUM".equals(quality) ? 0.75f : 1f;
        return reducedParticles() ? amount * 0.5f : amount;
    }
}

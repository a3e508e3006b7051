/*
 * Queues short-lived flash bursts for teleports and impacts and draws them as blended,
 * camera-facing triangles at the after-particles stage of each frame. The same pass also draws
 * energy shafts at a beam user's hand and filaments around a spirit-bomb sphere. teleport and
 * impact append Burst records to a capped queue tied to the current client level. render prunes
 * the queue by age and fills one TRIANGLES batch from the bursts, energyShafts and
 * spiritFilaments, then uploads it once. diamond, ring and vertex place points in the plane of the
 * camera's right and up vectors around a camera-relative centre.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.ki.KiUltimates;
import com.dragonminez.champions.combat.ChampionsCinematicVfx;
import com.dragonminez.champions.combat.ChampionsNextUltimateChoreography;
import com.dragonminez.champions.combat.ChampionsSpiritPolish;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.champions.combat.ChampionsUltimateTimeline;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCinematicWorldEffects {
    /**
     * Oldest bursts sit at the front; add evicts from there, so the queue never holds more than
     * 32.
     */
    private static final ArrayDeque<Burst> BURSTS = new ArrayDeque<>();
    /**
     * Level the queued bursts belong to. When the client's level differs, the queue is cleared so
     * world-space anchors from one level are not drawn in another.
     */
    private static ClientLevel level;

    private ChampionsCinematicWorldEffects() {}

    public static void clear() {
        BURSTS.clear();
        level = null;
    }

    /**
     * Both bursts are raised by half the height so the flash is centred on the body; the departure
     * flash uses full strength and the arrival flash 0.85.
     */
    public static void teleport(Vec3 from, Vec3 to, float height) {
        add(from.m_82520_(0.0, height * 0.5, 0.0), height, 1F, true);
        add(to.m_82520_(0.0, height * 0.5, 0.0), height, 0.85F, true);
    }

    public static void impact(Vec3 anchor, float height, float strength) {
        add(anchor, height, strength, false);
    }

    /**
     * Does nothing while there is no level. Height is clamped to 1..10, so 0.5 becomes 1 and 14
     * becomes 10; born is stamped with the level's current game time.
     */
    private static void add(Vec3 anchor, float height, float strength, boolean teleport) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (level != mc.f_91073_) clear();
        level = mc.f_91073_;
        while (BURSTS.size() >= 32) BURSTS.removeFirst();
        BURSTS.addLast(new Burst(anchor, Math.max(1F, Math.min(10F, height)), strength, level.m_46467_(), teleport));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only this stage is handled, so everything is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        if (level != mc.f_91073_) {
            clear();
            level = mc.f_91073_;
        }
        // Fractional game time: a burst born at tick 100, seen at tick 105 with partial tick 0.5,
        // has age 5.5. Teleport bursts live 8 ticks and impacts 12.
        double now = level.m_46467_() + event.getPartialTick();
        // Drop expired bursts, and ones from the future (e.g. after the game time jumped back)
        BURSTS.removeIf(burst -> now - burst.born > (burst.teleport ? 8.0 : 12.0) || now < burst.born);
        // Pruning runs first; the early return is skipped while a cinematic is active because the
        // shafts and filaments depend on that state rather than on the queue.
        if (BURSTS.isEmpty() && !ChampionsCinematicClientState.isActive()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        // Pushed here and popped in the finally block, so the pose stack stays balanced even if
        // drawing throws.
        pose.m_85836_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The camera rotation turns the unit X and Y axes into screen-aligned right and up, which
        // makes every shape built from them face the viewer.
        Vector3f right = new Vector3f(1F, 0F, 0F).rotate(event.getCamera().m_253121_());
        Vector3f up = new Vector3f(0F, 1F, 0F).rotate(event.getCamera().m_253121_());
        // Created before the state changes below and closed in finally. With depth testing on and
        // depth writes off, effects are hidden by terrain but do not hide each other; culling is
        // off so triangle winding does not matter.
        ScopedRenderState previousState = new ScopedRenderState();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            // One triangle batch for the whole frame; each vertex call writes a position followed
            // by a colour.
            buffer.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (Burst worldBurst : BURSTS) {
                // Compared against 160 squared, so bursts more than 160 blocks from the camera are
                // skipped.
                if (camera.m_82557_(worldBurst.anchor) > 160D * 160D) continue;
                Burst b = worldBurst;
                Vec3 point = worldBurst.anchor.m_82546_(camera);
                // Pull teleport flashes slightly towards the camera so they are not hidden inside the body
                if (b.teleport && point.m_82556_() > 0.01D) {
                    // Example: height 2 at 10 blocks away gives min(0.40, 0.36, 1.0) = 0.36 blocks
                    // of pull towards the camera.
                    double bias = Math.min(0.40D, Math.min(b.height * 0.18D, point.m_82553_() * 0.10D));
                    point = point.m_82546_(point.m_82541_().m_82490_(bias));
                }
                float age = (float) Math.max(0D, now - b.born);
                // Impacts fade linearly from 1 to 0 over 12 ticks, e.g. 0.75 at age 3; teleports
                // take their curve from teleportOpacity.
                float fade = b.teleport
                        ? (float) ChampionsCinematicVfx.teleportOpacity(age)
                        : Math.max(0F, 1F - age / 12F);
                fade *= b.strength;
                if (b.teleport) {
                    // Seven vertical slivers spaced 0.105 of the height apart. Because Java's
                    // remainder keeps the sign, i = 1 and 3 shift up and i = -1 and -3 shift down.
                    // Length shrinks 12% per step from the centre and grows 6.5% per tick. Width
                    // halves away from the centre and narrows to a floor of 0.08 by age 8.
                    for (int i = -3; i <= 3; i++) {
                        float x = i * b.height * 0.105F;
                        float y = i % 2 * b.height * 0.11F;
                        float h = b.height * (1.05F - Math.abs(i) * 0.12F) * (1F + age * 0.065F);
                        float w = b.height * (i == 0 ? 0.044F : 0.022F) * Math.max(0.08F, 1F - age / 8F);
                        // Four stacked diamonds run from a wide pale halo through dark layers to a
                        // white core. The core is only visible during the first tick because of 1
                        // - age.
                        diamond(buffer, matrix, point, right, up, x, y, w * 3.6F, h * 1.045F, 0.82F, 0.84F, 0.87F, fade * 0.25F);
                        diamond(buffer, matrix, point, right, up, x, y, w * 2.8F, h * 1.03F, 0.16F, 0.17F, 0.18F, fade * 0.42F);
                        diamond(buffer, matrix, point, right, up, x, y, w * 1.3F, h, 0.08F, 0.09F, 0.10F, fade * 0.55F);
                        diamond(buffer, matrix, point, right, up, x, y, w * 0.50F, h * 0.95F, 1F, 1F, 1F, fade * Math.max(0F, 1F - age));
                    }
                    // A thin horizontal streak across the centre, also limited to the first tick.
                    diamond(buffer, matrix, point, right, up, 0F, 0F, b.height * 0.36F, b.height * 0.012F, 1F, 1F, 1F, fade * Math.max(0F, 1F - age));
                    float travel = Math.min(1F, age / 8F);
                    // Over 8 ticks the ring grows from 0.18 to 0.48 of the height and then stays
                    // there.
                    float ringRadius = b.height * (0.18F + 0.30F * travel);
                    ring(buffer, matrix, point, right, up, ringRadius, 0.055F, fade * 0.72F);
                    ring(buffer, matrix, point, right, up, ringRadius * 0.68F, 0.028F, fade * 0.44F);
                    // Twelve spokes, alternating in spin direction. Each is a triangle with an
                    // opaque tip inside the ring and a transparent base about 0.036 wide beyond
                    // it.
                    for (int i = 0; i < 12; i++) {
                        double angle = 2D * Math.PI * i / 12D + age * (i % 2 == 0 ? 0.18D : -0.14D);
                        float inner = ringRadius * (0.72F + (i % 3) * 0.06F);
                        float outer = ringRadius * (1.55F + (float) Math.sin(i * 7.1D + age * 0.45D) * 0.18F);
                        float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
                        vertex(buffer, matrix, point, right, up, dx * inner, dy * inner, 0.28F, 0.90F, 1F, fade * 0.62F);
                        vertex(buffer, matrix, point, right, up, dx * outer - dy * 0.018F, dy * outer + dx * 0.018F, 0.08F, 0.55F, 1F, 0F);
                        vertex(buffer, matrix, point, right, up, dx * outer + dy * 0.018F, dy * outer - dx * 0.018F, 0.08F, 0.55F, 1F, 0F);
                    }
                }
                // Computed for both kinds but only impacts use it, e.g. height 2 at age 5 gives 2
                // × (0.30 + 0.85) = 2.3.
                float radius = b.height * ((b.teleport ? 0.15F : 0.30F) + age * (b.teleport ? 0.07F : 0.17F));
                if (!b.teleport) ring(buffer, matrix, point, right, up, radius, 0.080F, fade);
                // Uses the world X and Z axes instead of the camera vectors, so this ring lies
                // flat as a ground shockwave.
                if (!b.teleport) ring(buffer, matrix, point, new Vector3f(1F, 0F, 0F), new Vector3f(0F, 0F, 1F), radius * 1.20F, 0.100F, fade * 0.65F);
                // Eighteen rays whose lengths cycle through four steps by i % 4 and grow slowly
                // with age.
                if (!b.teleport) for (int i = 0; i < 18; i++) {
                    double a = 2D * Math.PI * i / 18D + 0.07D;
                    float length = b.height * (1.1F + (i % 4) * 0.28F + age * 0.04F);
                    float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
                    vertex(buffer, matrix, point, right, up, dx * radius * 0.30F, dy * radius * 0.30F, 0.95F, 1F, 1F, fade);
                    vertex(buffer, matrix, point, right, up, dx * length - dy * 0.055F, dy * length + dx * 0.055F, 0.25F, 0.70F, 1F, 0F);
                    vertex(buffer, matrix, point, right, up, dx * length + dy * 0.055F, dy * length - dx * 0.055F, 0.25F, 0.70F, 1F, 0F);
                }
            }
            // Appended to the same batch after the bursts, so they still draw when the queue is
            // empty.
            energyShafts(buffer, matrix, camera, right, up, event.getPartialTick());
            spiritFilaments(buffer, matrix, camera, event.getPartialTick());
            BufferUploader.m_231202_(buffer.m_231175_());
        } finally {
            previousState.close();
            pose.m_85849_();
        }
    }

    /**
     * Counts queued bursts, including expired ones that the next render has not yet pruned.
     */
    public static int activeCount() { return BURSTS.size(); }

    private static void spiritFilaments(BufferBuilder out, Matrix4f matrix, Vec3 camera, float partial) {
        if (!ChampionsCinematicClientState.isActive()
                || ChampionsCinematicClientState.definition().family()
                != ChampionsUltimateDefinition.Family.SPIRIT_BOMB) return;
        double t = ChampionsCinematicClientState.presentationTicks(partial);
        // Filaments show from tick 32 to 150 and from 234 to 280 of the presentation, and only for
        // the SPIRIT_BOMB family.
        if (t < 32D || t >= 280D || (t >= 150D && t < 234D)) return;
        Entity actor = ChampionsCinematicClientState.attackerEntity();
        if (actor == null) return;
        // Timeline channel "sphere.radius", defaulting to 0.12 when sampled outside its keys.
        double radius = ChampionsCinematicClientState.definition().timeline().sample("sphere.radius", t, 0.12D);
        Vec3 center;
        // Before release the sphere sits above the hand by its radius plus 0.85. Between ticks 128
        // and 150 it is combined with the scene's release point by the progress value.
        if (t < 150D) {
            center = ChampionsCinematicClientState.handSocket(actor, false, partial).m_82520_(0D, radius + 0.85D, 0D);
            Vec3 release = ChampionsUltimateDefinition.relative(ChampionsCinematicClientState.sceneAnchor(),
                    ChampionsCinematicClientState.sceneAxis(), ChampionsNextUltimateChoreography.SPIRIT_RELEASE);
            center = center.m_165921_(release, ChampionsNextUltimateChoreography.progress(t, 128D, 150D));
        } else {
            // After the gap the position comes from spiritPosition, relative to the scene anchor
            // and axis.
            Vec3 local = ChampionsNextUltimateChoreography.spiritPosition(t, ChampionsNextUltimateChoreography.SPIRIT_RELEASE, new Vec3(0D, 3.4D, 0D));
            center = ChampionsUltimateDefinition.relative(ChampionsCinematicClientState.sceneAnchor(),
                    ChampionsCinematicClientState.sceneAxis(), local);
        }
        if (center.m_82557_(camera) > 160D * 160D) return;
        String quality = ConfigManager.getUserConfig().getCinematicQuality();
        // LOW draws 8 filaments, MEDIUM 14, and any other setting 22.
        int count = "LOW".equals(quality) ? 8 : "MEDIUM".equals(quality) ? 14 : 22;
        for (int i = 0; i < count; i++) {
            ChampionsSpiritPolish.Filament f = ChampionsSpiritPolish.filament(t, i, radius);
            if (f.alpha() < 0.001D) continue;
            Vec3 a = center.m_82549_(f.start()).m_82546_(camera);
            Vec3 b = center.m_82549_(f.end()).m_82546_(camera);
            // Crossing the filament direction with the camera-relative start gives a sideways
            // vector that widens the far end across the view, scaled to the filament width.
            Vec3 side = b.m_82546_(a).m_82537_(a).m_82541_().m_82490_(f.width());
            for (Vec3 p : new Vec3[]{a, b.m_82549_(side), b.m_82546_(side)}) {
                // Identity comparison picks out the first array element; only the start vertex is
                // opaque, so each filament tapers out towards its end.
                float alpha = p == a ? (float) f.alpha() : 0F;
                out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                        .m_85950_(0.35F, 0.92F, 1F, alpha).m_5752_();
            }
        }
    }

    private static void energyShafts(BufferBuilder out, Matrix4f matrix, Vec3 camera,
                                     Vector3f right, Vector3f up, float partial) {
        // Drawn only for beam-family ultimates whose attacker is within 80 blocks of the camera,
        // and not when KiUltimates.substituiFeixe is true for the definition id.
        if (!ChampionsCinematicClientState.isActive()) return;
        if (!ChampionsCinematicClientState.isBeamFamily()) return;
        Entity actor = ChampionsCinematicClientState.attackerEntity();
        if (actor == null || actor.m_20238_(camera) > 80D * 80D) return;
        float time = ChampionsCinematicClientState.presentationTicks(partial);
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        if (KiUltimates.substituiFeixe(definition.id())) return;
        int charge = definition.timeline().at(ChampionsUltimateTimeline.Kind.CHARGE);
        int release = definition.timeline().at(ChampionsUltimateTimeline.Kind.RELEASE);
        int recovery = definition.timeline().at(ChampionsUltimateTimeline.Kind.RECOVERY);
        // Shafts run from the CHARGE marker until the timeline's full duration.
        if (time < charge || time >= definition.timeline().duration()) return;
        String quality = ConfigManager.getUserConfig().getCinematicQuality();
        int count = "LOW".equals(quality) ? 3 : "MEDIUM".equals(quality) ? 5 : 8;
        // The second argument turns true once the RELEASE marker is reached, which can change the
        // socket read.
        Vec3 hand = ChampionsCinematicClientState.handSocket(actor, time >= release, partial);
        Vec3 point = hand.m_82546_(camera);
        // Full strength until RECOVERY, then a linear fade over 12 ticks, e.g. 0.5 at 6 ticks past
        // recovery.
        float residual = time < recovery ? 1F : Math.max(0F, 1F - ((time - recovery) / 12F));
        float strength = (float) definition.timeline().sample("energy", time, 1D) * residual;
        for (int i = 0; i < count; i++) {
            double angle = 2D * Math.PI * i / count + time * 0.015D;
            float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
            // A sawtooth from 1 down to 0 that repeats about every 9.1 ticks, offset by 0.37 per
            // shaft. Each streak's start slides inward from 1.0 to 0.35 of a block, with its tip
            // 0.28 further out.
            float flow = 1F - ((time * 0.11F + i * 0.37F) % 1F);
            float start = 0.35F + flow * 0.65F;
            float end = start + 0.28F;
            vertex(out, matrix, point, right, up, dx * 0.12F, dy * 0.12F, 0.95F, 1F, 1F, 0.12F * strength);
            vertex(out, matrix, point, right, up, dx * end - dy * 0.022F, dy * end + dx * 0.022F, 0.20F, 0.60F, 1F, 0F);
            vertex(out, matrix, point, right, up, dx * start + dy * 0.022F, dy * start - dx * 0.022F, 0.35F, 0.80F, 1F, 0.35F * strength);
        }
    }

    /**
     * Two triangles joined along the horizontal axis. The side points at ±w carry the alpha and
     * the tips at ±h are transparent, giving a soft vertical fade.
     */
    private static void diamond(BufferBuilder b, Matrix4f m, Vec3 p, Vector3f r, Vector3f u, float x, float y, float w, float h, float red, float green, float blue, float alpha) {
        vertex(b, m, p, r, u, x, y - h, red, green, blue, 0F); vertex(b, m, p, r, u, x + w, y, red, green, blue, alpha); vertex(b, m, p, r, u, x - w, y, red, green, blue, alpha);
        vertex(b, m, p, r, u, x, y + h, red, green, blue, 0F); vertex(b, m, p, r, u, x - w, y, red, green, blue, alpha); vertex(b, m, p, r, u, x + w, y, red, green, blue, alpha);
    }

    /**
     * 48 segments of two triangles each, with the given alpha on the inner edge and full
     * transparency at radius + width.
     */
    private static void ring(BufferBuilder b, Matrix4f m, Vec3 p, Vector3f r, Vector3f u, float radius, float width, float alpha) {
        for (int i = 0; i < 48; i++) {
            double a = 2D * Math.PI * i / 48D, c = 2D * Math.PI * (i + 1) / 48D;
            float ax = (float) Math.cos(a), ay = (float) Math.sin(a), cx = (float) Math.cos(c), cy = (float) Math.sin(c);
            vertex(b, m, p, r, u, ax * radius, ay * radius, 0.65F, 0.90F, 1F, alpha); vertex(b, m, p, r, u, cx * radius, cy * radius, 0.65F, 0.90F, 1F, alpha);
            vertex(b, m, p, r, u, ax * (radius + width), ay * (radius + width), 0.20F, 0.55F, 1F, 0F);
            vertex(b, m, p, r, u, cx * radius, cy * radius, 0.65F, 0.90F, 1F, alpha); vertex(b, m, p, r, u, cx * (radius + width), cy * (radius + width), 0.20F, 0.55F, 1F, 0F);
            vertex(b, m, p, r, u, ax * (radius + width), ay * (radius + width), 0.20F, 0.55F, 1F, 0F);
        }
    }

    /**
     * Local x and y are scaled along the r and u axes and added to p; the pose matrix is applied
     * when the vertex is written.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, Vector3f r, Vector3f u, float x, float y, float red, float green, float blue, float alpha) {
        b.m_252986_(m, (float) p.f_82479_ + r.x * x + u.x * y, (float) p.f_82480_ + r.y * x + u.y * y, (float) p.f_82481_ + r.z * x + u.z * y).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * born holds whole game ticks; age comes from subtracting it from render's fractional time.
     */
    private record Burst(Vec3 anchor, float height, float strength, double born, boolean teleport) {}
}

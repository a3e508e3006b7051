/*
 * Development-build debugging aids for champions cinematics on the client. A client command,
 * dmzultimate_debug, has four subcommands that toggle or cycle static flags. Those flags drive a
 * text panel drawn over the GUI and a world-space render of the camera path, the entity boxes and
 * the teleport candidates. They also feed the hideBeam, beamLayerVisible and beamLayer queries
 * that other renderers can call. Every output re-checks ChampionsBuildInfo.isDevelopment(). The
 * overlay and path drawing also need a local player passing m_20310_(2) and an active cinematic.
 * The flags are static and persist across cinematics until toggled again.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.combat.ChampionsCinematicGeometry;
import com.dragonminez.champions.combat.ChampionsCinematicTimeline;
import com.dragonminez.champions.combat.ChampionsUltimateDefinition;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ChampionsCinematicDebug {
    private static boolean overlay;
    private static boolean paths;
    private static boolean hideBeam;
    private static int beamLayer;

    private ChampionsCinematicDebug() {
    }

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        // Outside development builds the command is never registered, so the flags keep their
        // default values.
        if (!ChampionsBuildInfo.isDevelopment())
            return;
        // The whole tree is gated by source.m_6761_(2), and each subcommand returns 1 as its
        // success count.
        var root = Commands.m_82127_("dmzultimate_debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("overlay").executes(context -> {
                    overlay = !overlay;
                    return 1;
                }))
                .then(Commands.m_82127_("paths").executes(context -> {
                    paths = !paths;
                    return 1;
                }))
                .then(Commands.m_82127_("beam").executes(context -> {
                    hideBeam = !hideBeam;
                    return 1;
                }))
                .then(Commands.m_82127_("layer").executes(context -> {
                    // Cycles through 0 (all layers) and the individual layers 1-4
                    beamLayer = (beamLayer + 1) % 5;
                    return 1;
                }));
        event.getDispatcher().register(root);
    }

    public static boolean hideBeam() {
        // Re-checks the build type so the mask can never apply outside development.
        return hideBeam && ChampionsBuildInfo.isDevelopment();
    }

    public static boolean beamLayerVisible(int layer) {
        // Outside development every layer is visible. Layer 0 also shows all layers; for example,
        // beamLayer 3 makes only layer 3 return true.
        return !ChampionsBuildInfo.isDevelopment() || beamLayer == 0 || beamLayer == layer;
    }

    public static int beamLayer() {
        // Reports 0, meaning all layers, whenever the build is not a development build.
        return ChampionsBuildInfo.isDevelopment() ? beamLayer : 0;
    }

    private static boolean permitted() {
        var player = Minecraft.m_91087_().f_91074_;
        // The player null check guards the m_20310_ call; without an active cinematic the client
        // state has nothing to show.
        return ChampionsBuildInfo.isDevelopment() && player != null && player.m_20310_(2)
                && ChampionsCinematicClientState.isActive();
    }

    /**
     * LOWEST priority with receiveCanceled draws the panel after other handlers, even when an
     * earlier one cancelled the event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void overlay(RenderGuiEvent.Pre event) {
        if (!overlay || !permitted())
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        // Shows the definition id, phase, presentation ticks to two decimals against the timeline
        // duration, and the active world-effect count against a fixed 32.
        String line0 = definition.id() + " | " + ChampionsCinematicClientState.phase() + " | "
                + String.format(Locale.ROOT, "%.2f", ChampionsCinematicClientState.presentationTicks(event.getPartialTick()))
                + "/" + definition.timeline().duration() + " ticks | VFX "
                + ChampionsCinematicWorldEffects.activeCount() + "/32";
        AuraRenderer.CinematicAuraDebugSnapshot aura = AuraRenderer.cinematicDebug();
        String line1 = String.format(Locale.ROOT, "Aura conf=%d pres=%.2f boost=%.2f",
                aura.confirmedTime(), aura.presentationTime(), aura.boost());
        String line2 = "Aura stats=" + aura.statsPresent() + " layers=" + aura.layers() + " queued="
                + aura.queued() + " submitted=" + aura.submitted() + " drawn=" + aura.drawn();
        String line3 = "Aura " + aura.path() + " alpha="
                + String.format(Locale.ROOT, "%.3f", aura.finalAlpha()) + " tex=" + aura.texture();
        String line4 = "Beam/bloom mask=" + hideBeam + " layer=" + beamLayer;
        // The panel width is the widest of line0 to line4 plus 15 pixels of padding; the session
        // line is not measured.
        int width = Math.max(Math.max(minecraft.f_91062_.m_92895_(line0), minecraft.f_91062_.m_92895_(line1)),
                Math.max(minecraft.f_91062_.m_92895_(line2),
                        Math.max(minecraft.f_91062_.m_92895_(line3), minecraft.f_91062_.m_92895_(line4)))) + 15;
        // The width is used as the right-edge coordinate, clamped to five pixels inside the
        // screen. For example, a widest line of 200 gives an edge at 215, unless the screen is
        // narrower than 220.
        event.getGuiGraphics().m_280509_(5, 5, Math.min(minecraft.m_91268_().m_85445_() - 5, width), 83,
            0xC0000000);
        // Rows sit 12 pixels apart from y 9 to 69, so they fit above the panel's bottom edge at
        // 83.
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, line0, 9, 9, 0xffffff);
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, "Sequence " + ChampionsCinematicClientState.sessionId(), 9, 21, 0xb8dfff);
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, line1, 9, 33, 0xb8dfff);
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, line2, 9, 45, 0xd7f6ff);
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, line3, 9, 57, 0xd7f6ff);
        // The mask line turns amber while the beam is hidden so the toggle is easy to notice.
        event.getGuiGraphics().m_280488_(minecraft.f_91062_, line4, 9, 69, hideBeam ? 0xffcc66 : 0xa8a8a8);
    }

    @SubscribeEvent
    public static void paths(RenderLevelStageEvent event) {
        // Drawing only at the AFTER_PARTICLES stage keeps the lines to one pass per frame.
        if (!paths || !permitted() || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            return;
        Minecraft minecraft = Minecraft.m_91087_();
        PoseStack stack = event.getPoseStack();
        Vec3 attacker = ChampionsCinematicClientState.attackerPosition();
        Vec3 victim = ChampionsCinematicClientState.victimPosition();
        // Horizontal unit direction from the victim toward the attacker. When the two stand at the
        // same spot, the squared length falls below 0.01 and +X is used so the camera and orbit
        // math still get a direction.
        Vec3 axis = new Vec3(attacker.f_82479_ - victim.f_82479_, 0.0, attacker.f_82481_ - victim.f_82481_).m_82541_();
        if (axis.m_82556_() < 0.01)
            axis = new Vec3(1.0, 0.0, 0.0);
        ChampionsUltimateDefinition definition = ChampionsCinematicClientState.definition();
        Vec3 camera = event.getCamera().m_90583_();
        // The matching pop is in the finally block, so the pose stack stays balanced even if
        // drawing throws.
        stack.m_85836_();
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            // Shifting by the negative camera position lets the boxes below be built from plain
            // world coordinates.
            stack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
            var source = minecraft.m_91269_().m_110104_();
            var consumer = source.m_6299_(RenderType.m_110504_());
            // Samples the definition's camera every four ticks; a 60-tick timeline, for example,
            // yields 15 markers at ticks 0 to 56.
            for (int tick = 0; tick < definition.timeline().duration(); tick += 4) {
                Vec3 point = definition.camera(tick, attacker, victim, axis, 1.0).position();
                LevelRenderer.m_109646_(stack, consumer, new AABB(point, point).m_82400_(0.035),
                        0.25F, 0.65F, 1.0F, 0.8F);
            }
            Entity actor = ChampionsCinematicClientState.attackerEntity();
            Entity target = ChampionsCinematicClientState.victimEntity();
            // The attacker's box is drawn in green and the victim's in red; both entities are
            // needed because the candidates use their positions and sizes.
            if (actor != null && target != null) {
                LevelRenderer.m_109646_(stack, consumer, actor.m_20191_(), 0.2F, 1.0F, 0.3F, 1.0F);
                LevelRenderer.m_109646_(stack, consumer, target.m_20191_(), 1.0F, 0.3F, 0.3F, 1.0F);
                for (int index = 1; index <= ChampionsCinematicTimeline.teleportCount(); index++) {
                    // Takes the first orbit candidate for each teleport index, using the yaw
                    // atan2(z, x) of the axis around the victim's position.
                    Vec3 candidate = ChampionsCinematicGeometry.orbitCandidates(target.m_20182_(),
                            Math.atan2(axis.f_82481_, axis.f_82479_), index, actor.m_20205_(),
                            target.m_20205_(), true).get(0);
                    LevelRenderer.m_109646_(stack, consumer, new AABB(candidate, candidate).m_82400_(0.12),
                            1.0F, 0.8F, 0.2F, 0.6F);
                }
            }
            // Flushes the buffered lines inside the scoped state, before the pose stack is popped.
            source.m_109912_(RenderType.m_110504_());
        } finally {
            stack.m_85849_();
        }
    }
}

package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.duel.client.DuelCinematicClient;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Fallback that draws the local player by hand during the fast-travel presentation when the
 * regular entity pass did not draw them this frame.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FastTravelCorpo {
    private FastTravelCorpo() {}

    private static final Logger LOG = LogUtils.getLogger();
    /** Own buffer, flushed right after the draw. */
    private static final MultiBufferSource.BufferSource PROPRIO =
            MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /** Whether the player was drawn by the regular pass this frame. */
    private static boolean desenhado;
    /** Set after a failed manual draw; disables the fallback for the rest of the session. */
    private static boolean falhou;
    /** Guards against re-entry while the manual draw is running. */
    private static boolean emUso;

    private static int resgates;

    /** How many frames were drawn by the fallback. */
    public static int resgates() {
        return resgates;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoComecar(RenderLevelStageEvent event) {
        // AFTER_SKY comes before the entity pass, so the flag is cleared before this frame's draws
        // can set it.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) desenhado = false;
    }

    /**
     * Called when an entity is rendered; marks the local player as drawn for this frame.
     */
    public static void desenhou(Entity e) {
        // Only the first draw per frame matters. Any entity other than the current local player is
        // ignored.
        if (desenhado || e != Minecraft.m_91087_().f_91074_) return;
        try {
            // portrait renders do not count as the world drawing the player
            if (PortraitRenderContext.active()) return;
        } catch (RuntimeException | LinkageError ignorado) {
            // unavailable: treat it as a regular draw
        }
        desenhado = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aoFimDasEntidades(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // emUso stops the manual draw below from starting again while it is still running.
        if (desenhado || falhou || emUso) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || !FastTravelClient.presenting() || p.m_20145_()) return;
        try {
            // a duel cinematic hiding the player wins
            if (DuelCinematicClient.hidden(p)) return;
        } catch (RuntimeException | LinkageError sofridos) {
        }
        // never draw into the shader pack's shadow pass
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError sofridos) {
        }
        Camera camera = event.getCamera();
        if (!camera.m_90594_()) return;
        net.minecraft.client.renderer.culling.Frustum frustum = event.getFrustum();
        if (!frustum.m_113029_(p.m_6921_())) return;

        float pt = event.getPartialTick();
        Vec3 meio = FastTravelClient.corpo(p, pt);
        // the body position is the centre; the renderer wants the feet
        Vec3 pes = meio.m_82492_(0, p.m_20206_() * 0.5, 0);
        Vec3 cam = camera.m_90583_();
        EntityRenderDispatcher disp = mc.m_91290_();
        BlockPos bp = BlockPos.m_274446_(pes);
        // full brightness when the chunk under the feet is not loaded
        int luz = mc.f_91073_.m_7726_().m_5563_(bp.m_123341_() >> 4, bp.m_123343_() >> 4)
                ? disp.m_114394_(p, pt) : 15728880;
        // Set before the draw and cleared in finally, so a throw cannot leave the guard stuck on.
        emUso = true;
        try {
            // The position is given relative to the camera. Yaw is interpolated from the previous
            // tick's value by the partial tick.
            disp.m_114384_(p, pes.f_82479_ - cam.f_82479_, pes.f_82480_ - cam.f_82480_, pes.f_82481_ - cam.f_82481_,
                    Mth.m_14179_(pt, p.f_19859_, p.m_146908_()), pt,
                    event.getPoseStack(), PROPRIO, luz);
            // The own buffer is flushed here so the vertices are drawn with this event's pose
            // stack.
            PROPRIO.m_109911_();
            // Counts only draws that finished without throwing.
            resgates++;
        } catch (RuntimeException | LinkageError sofridos) {
            // From here on the frame check above returns early every frame.
            falhou = true;
            LOG.error("[viagem-rapida] drawing the hero by hand failed; the fallback is off for this session: {}", sofridos.toString());
        } finally {
            emUso = false;
        }
    }
}

/*
 * Clips drawing to a rectangle of the parent GuiGraphics and keeps preview side effects from
 * escaping. draw forwards a wrapper's m_280588_ calls to the parent while counting them. It then
 * clears depth inside the clip, runs the caller's drawing and unwinds everything through cleanup.
 * withPlayer snapshots an entity's rotation values and the dispatcher camera and puts them back
 * afterwards.
 */
package com.dragonminez.champions.client.inventory;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

/** Small preview drawing helpers used by the inventories. */
public final class InventoryPreview {
    private InventoryPreview() {
    }

    public record Bounds(int left, int top, int right, int bottom) {
        /** Converts offset bounds to scaled integer bounds, rounding outwards. */
        public static Bounds scaled(float x, float y, float width, float height, float scale, float offsetX,
                float offsetY) {
            // Left and top round down while right and bottom round up, so the box never shrinks:
            // x=1.3, width=2, scale=2 gives left floor(2.6)=2 and right ceil(6.6)=7.
            return new Bounds((int) Math.floor((x + offsetX) * scale), (int) Math.floor((y + offsetY) * scale),
                    (int) Math.ceil((x + width + offsetX) * scale), (int) Math.ceil((y + height + offsetY) * scale));
        }
    }

    /**
     * Draws inside a scissor over a cleared depth buffer using a wrapper graphics context,
     * then releases the scissors and restores the previous depth state.
     */
    public static void draw(GuiGraphics parent, Bounds bounds, Consumer<GuiGraphics> draw) {
        // Zero-width, zero-height or inverted bounds return before any state is touched, so
        // nothing needs undoing.
        if (bounds.right() <= bounds.left() || bounds.bottom() <= bounds.top()) {
            return;
        }
        PreviewGraphics isolated = new PreviewGraphics(parent);
        // The wrapper begins with the parent's current m_252922_ and m_252943_ values rather than
        // its own starting ones.
        isolated.m_280168_().m_85850_().m_252922_().set(parent.m_280168_().m_85850_().m_252922_());
        isolated.m_280168_().m_85850_().m_252943_().set(parent.m_280168_().m_85850_().m_252943_());
        // Captured before clearDepth forces the depth mask on, so the last cleanup step can put
        // back both flags as they were.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        /* Set once the parent scissor is active, so cleanup only undoes what was done. */
        boolean[] clipped = new boolean[1];
        // Closing runs these steps in order, each even if an earlier one throws; if the body also
        // threw, Java attaches the closing failure to it as suppressed.
        try (AutoCloseablePass pass = new AutoCloseablePass(() -> cleanup(isolated::m_280262_,
                isolated::releaseScissors, () -> {
                    if (clipped[0]) {
                        clearDepth();
                    }
                }, () -> {
                    if (clipped[0]) {
                        parent.m_280618_();
                    }
                }, () -> {
                    RenderSystem.depthMask(mask);
                    if (depth) {
                        RenderSystem.enableDepthTest();
                    } else {
                        RenderSystem.disableDepthTest();
                    }
                }))) {
            // clipped is set only after m_280588_ returns, so if that call throws, cleanup skips
            // the parent's m_280618_ and the second depth clear.
            parent.m_280262_();
            parent.m_280588_(bounds.left(), bounds.top(), bounds.right(), bounds.bottom());
            clipped[0] = true;
            clearDepth();
            draw.accept(isolated);
        }
    }

    private static void clearDepth() {
        // The mask is forced on first because OpenGL's depth clear honours the depth write mask.
        RenderSystem.depthMask(true);
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
    }

    private record AutoCloseablePass(Runnable restore) implements AutoCloseable {
        @Override
        public void close() {
            this.restore.run();
        }
    }

    /** A borrowed wrapper whose preview scissors cannot leak into callers. */
    private static final class PreviewGraphics extends GuiGraphics {
        private final GuiGraphics parent;
        private int clips;

        PreviewGraphics(GuiGraphics parent) {
            /* Shares the parent's buffer source. */
            super(Minecraft.m_91087_(), parent.m_280091_());
            this.parent = parent;
        }

        @Override
        public void m_280588_(int left, int top, int right, int bottom) {
            this.parent.m_280588_(left, top, right, bottom);
            this.clips++;
        }

        @Override
        public void m_280618_() {
            if (this.clips == 0) {
                // A m_280618_ with no matching m_280588_ from this wrapper is refused, so the
                // wrapper cannot undo the clip that draw set on the parent.
                throw new IllegalStateException("preview_scissor_underflow");
            }
            this.clips--;
            this.parent.m_280618_();
        }

        void releaseScissors() {
            // One m_280618_ call per outstanding clip goes to cleanup, so all of them run even if
            // one throws; with zero clips nothing happens.
            Runnable[] releases = new Runnable[this.clips];
            Arrays.fill(releases, (Runnable) this::m_280618_);
            cleanup(releases);
        }
    }

    /** Snapshots and restores the shared player-preview state around one draw. */
    public static void withPlayer(LivingEntity player, Runnable draw) {
        // The rotation fields, yaw and pitch with their previous-tick values, and a copy of the
        // camera quaternion are saved so the finally block can restore them.
        float body = player.f_20883_;
        float bodyO = player.f_20884_;
        float head = player.f_20885_;
        float headO = player.f_20886_;
        float yaw = player.m_146908_();
        float yawO = player.f_19859_;
        float pitch = player.m_146909_();
        float pitchO = player.f_19860_;
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        Quaternionf camera = new Quaternionf(dispatcher.m_253208_());
        try {
            draw.run();
        } finally {
            // Restoring happens even when draw throws, and cleanup still runs the dispatcher and
            // Lighting steps after a failing restore.
            cleanup(() -> {
                        player.f_20883_ = body;
                        player.f_20884_ = bodyO;
                        player.f_20885_ = head;
                        player.f_20886_ = headO;
                        player.m_146922_(yaw);
                        player.f_19859_ = yawO;
                        player.m_146926_(pitch);
                        player.f_19860_ = pitchO;
                    }, () -> dispatcher.m_252923_(camera),
                    () -> dispatcher.m_114468_(true), Lighting::m_84931_);
        }
    }

    /**
     * Runs each step in order, catching RuntimeException and Error; the first failure is rethrown
     * after all steps, with later distinct ones suppressed onto it, skipping a self-suppression
     * that addSuppressed would reject.
     */
    static void cleanup(Runnable... steps) {
        Throwable failure = null;
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (RuntimeException | Error error) {
                if (failure == null) {
                    failure = error;
                } else if (failure != error) {
                    failure.addSuppressed(error);
                }
            }
        }
        if (failure instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (failure instanceof Error error) {
            throw error;
        }
    }
}

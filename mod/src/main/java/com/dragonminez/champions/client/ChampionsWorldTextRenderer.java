/*
 * Draws text into the world through the font's batched path at full-bright light, using the
 * current pose matrix. The Component and String overloads check their input, turn it into a
 * formatted sequence and pass it with the pose's top matrix to one private method that calls the
 * font; empty text draws nothing.
 */
package com.dragonminez.champions.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Draws a resolved {@link Component} as 3D world-text through the standard font pipeline. */
public final class ChampionsWorldTextRenderer {
    public static final int FULL_BRIGHT_LIGHT = 0x00F000F0;

    private ChampionsWorldTextRenderer() {
    }

    public static void draw(Font font, Component text, float x, float y, int color,
                            boolean shadow, PoseStack pose, MultiBufferSource.BufferSource buffers,
                            Font.DisplayMode displayMode, int backgroundColor) {
        // The Component overload returns on any null argument or on text whose string is empty.
        if (font == null || text == null || buffers == null || pose == null || displayMode == null
                || text.getString().isEmpty()) {
            return;
        }
        draw(font, text.m_7532_(), x, y, color, shadow, pose.m_85850_().m_252922_(),
                buffers, displayMode, backgroundColor);
    }

    /** Draws a plain string as literal text. */
    public static void draw(Font font, String text, float x, float y, int color, boolean shadow,
                            PoseStack pose, MultiBufferSource.BufferSource buffers,
                            Font.DisplayMode displayMode, int backgroundColor) {
        // Only the text is checked here; a null font, pose or buffer is not screened before use.
        if (text == null || text.isEmpty()) return;
        draw(font, Component.m_237113_(text).m_7532_(), x, y, color, shadow,
                pose.m_85850_().m_252922_(), buffers, displayMode, backgroundColor);
    }

    private static void draw(Font font, FormattedCharSequence text, float x, float y, int color,
                             boolean shadow, Matrix4f pose, MultiBufferSource.BufferSource buffers,
                             Font.DisplayMode displayMode, int backgroundColor) {
        // Every draw uses FULL_BRIGHT_LIGHT, so the text ignores world lighting.
        font.m_272191_(text, x, y, color, shadow, pose, buffers, displayMode, backgroundColor,
                FULL_BRIGHT_LIGHT);
    }
}

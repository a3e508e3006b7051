/*
 * Draws the Champions hotbar's visual pieces in GUI space, using ChampionsMenuTheme plates and
 * fills: cut-corner tiles and slots with a selected or hovered highlight, item stacks with a
 * pickup squash, and the slot overlay. item renders the stack and then calls decorations, which
 * draws the cooldown fan through sweep and the stack count through number and text. Every draw
 * multiplies its colours by an alpha, so a whole group fades together. number and sweep both keep
 * static state between calls: a cache of count labels tied to the theme font, and the PX/PY point
 * buffers.
 */
package com.dragonminez.champions.client.hotbar;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ItemDecoratorHandler;

import org.joml.Matrix4f;

/**
 * Reusable visual pieces of the Champions hotbar: tiles, slots, items with
 * their decorations and the cooldown sweep.
 */
public final class ChampionsTiles {

    public static final int NAVY = 0x101B27;
    public static final int SELECTED_FACE = 0x302D25;
    public static final int RAIL = 0x425562;
    public static final int MUTED = 0x8C9DAC;
    public static final int SWEEP = 0x0A1118;

    public static final int SLOT_FACE = 0x1A2938;
    public static final int SLOT_TOP = 0x2E4658;
    public static final int SLOT_HOVER = 0x21404F;

    private ChampionsTiles() {}

    /** Ladrilho recortado; {@code selected} acende aura e borda em volta. */
    public static void tile(GuiGraphics g, int x, int y, int size, boolean selected, float alpha) {
        // Uses a default corner cut of 3 px.
        tile(g, x, y, size, 3, selected, alpha);
    }

    public static void tile(GuiGraphics g, int x, int y, int size, int cut, boolean selected, float alpha) {
        // Selected tiles stack three plates: a 2 px gold aura at 16%, a 1 px border at 92%, and
        // the face. Each outer plate grows its cut along with its size, so for size 20 and cut 3
        // the layers are 24/cut 5, 22/cut 4 and 20/cut 3.
        if (selected) {
            // Seleção: aura, borda, placa.
            ChampionsMenuTheme.plate(g, x - 2, y - 2, size + 4, size + 4, cut + 2,
                    ChampionsMenuTheme.alpha(0xFFEBC568, 0.16f * alpha));
            ChampionsMenuTheme.plate(g, x - 1, y - 1, size + 2, size + 2, cut + 1,
                    ChampionsMenuTheme.alpha(0xFFEBC568, 0.92f * alpha));
            ChampionsMenuTheme.plate(g, x, y, size, size, cut,
                    ChampionsMenuTheme.alpha(SELECTED_FACE, 0.97f * alpha));
            // Lip of light along the top of the selected tile.
            g.fill(x + cut + 1, y + 1, x + size - 2, y + 2, ChampionsMenuTheme.alpha(0xFFEBC568, 0.30f * alpha));
        } else {
            // Unselected tiles get the navy face plus a one-row rail along the bottom, inset 3 px
            // on each side.
            ChampionsMenuTheme.plate(g, x, y, size, size, cut, ChampionsMenuTheme.alpha(NAVY, 0.86f * alpha));
            g.fill(x + 3, y + size - 2, x + size - 3, y + size - 1,
                    ChampionsMenuTheme.alpha(RAIL, 0.55f * alpha));
        }
    }

    /**
     * Works like tile, but with a fixed cut of 2 and a cyan highlight on hover.
     */
    public static void slot(GuiGraphics g, int x, int y, int size, boolean hovered, float alpha) {
        int cut = 2;
        if (hovered) {
            ChampionsMenuTheme.plate(g, x - 2, y - 2, size + 4, size + 4, cut + 2,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.16f * alpha));
            ChampionsMenuTheme.plate(g, x - 1, y - 1, size + 2, size + 2, cut + 1,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.88f * alpha));
            ChampionsMenuTheme.plate(g, x, y, size, size, cut,
                    ChampionsMenuTheme.alpha(SLOT_HOVER, 0.98f * alpha));
            g.fill(x + cut + 1, y + 1, x + size - 2, y + 2,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.32f * alpha));
        } else {
            ChampionsMenuTheme.plate(g, x, y, size, size, cut,
                    ChampionsMenuTheme.alpha(SLOT_FACE, 0.94f * alpha));
            // An idle slot gets a one-row highlight on its top edge and a one-row rail on its
            // bottom edge.
            g.fill(x + cut, y, x + size - 1, y + 1,
                    ChampionsMenuTheme.alpha(SLOT_TOP, 0.70f * alpha));
            g.fill(x + 2, y + size - 1, x + size - 2, y + size,
                    ChampionsMenuTheme.alpha(RAIL, 0.60f * alpha));
        }
    }

    /** The key label shown on a slot. */
    public static Component key(String label) {
        return Component.literal(label);
    }

    /**
     * Draws the stack plus the slot decorations like a hotbar.
     *
     * <p>{@code pop} enables the pickup squash animation; {@code entity},
     * when present, is the holder the item is rendered for.</p>
     */
    public static void item(GuiGraphics g, Font font, LivingEntity entity, ItemStack stack,
                            int x, int y, float partialTick, int seed, float alpha, boolean pop) {
        if (stack.isEmpty()) return;

        // Subtracting partialTick makes the squash shrink smoothly between ticks. When pop is
        // false the value is forced to 0, so no squash is applied.
        float popTime = pop ? stack.getPopTime() - partialTick : 0.0f;
        boolean squash = popTime > 0.0f;
        if (squash) {
            // For example, a popTime of 5 gives k = 2: width is scaled to 1/2 and height to 1.5.
            // The translate, scale, translate-back sequence anchors the squash at (x+8, y+12), the
            // lower middle of the 16 px icon.
            float k = 1.0f + popTime / 5.0f;
            g.pose().pushPose();
            g.pose().translate(x + 8, y + 12, 0.0f);
            g.pose().scale(1.0f / k, (k + 1.0f) / 2.0f, 1.0f);
            g.pose().translate(-(x + 8), -(y + 12), 0.0f);
        }
        // The shader colour is only changed when fading. The finally block resets it to white and
        // pops the pose even if item rendering throws, so later draws are not tinted or shifted.
        boolean fade = alpha < 0.999f;
        if (fade) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        try {
            if (entity != null) g.renderItem(entity, stack, x, y, seed);
            else g.renderItem(stack, x, y);
        } finally {
            if (fade) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            if (squash) g.pose().popPose();
        }
        // Decorations are drawn after the squash pose is popped, so the overlay keeps its normal
        // shape.
        decorations(g, font, stack, x, y, partialTick, alpha);
    }

    /**
     * The slot overlay: cooldown sweep, durability bar, stack count and
     * decorations registered by other mods.
     */
    public static void decorations(GuiGraphics g, Font font, ItemStack stack,
                                   int x, int y, float partialTick, float alpha) {
        if (stack.isEmpty()) return;
        g.pose().pushPose();
        try {
            // Draw in front of the item, like vanilla's z=200 decorations.
            g.pose().translate(0.0f, 0.0f, 200.0f);
            // With no local player the cooldown counts as 0 and no sweep is drawn.
            LocalPlayer local = Minecraft.getInstance().player;
            float cd = local == null ? 0.0f
                    : local.getCooldowns().getCooldownPercent(stack.getItem(), partialTick);
            if (cd > 0) sweep(g, x, y, 16, cd, SWEEP, 0.64f * alpha);
            if (stack.isBarVisible()) {
                // getBarWidth gives the filled length in pixels. A black 13×2 strip is drawn
                // first, then the coloured bar over its top row.
                int w = stack.getBarWidth();
                // Fundo da barra de durabilidade e a barra por cima.
                g.fill(RenderType.guiOverlay(), x + 2, y + 13, x + 15, y + 15,
                        ChampionsMenuTheme.alpha(0, alpha));
                g.fill(RenderType.guiOverlay(), x + 2, y + 13, x + 2 + w, y + 14,
                        ChampionsMenuTheme.alpha(stack.getBarColor(), alpha));
            }
            // Contagem na fonte do tema, alinhada à direita do slot.
            if (stack.getCount() != 1) {
                Component count = number(stack.getCount());
                text(g, font, count, x + 17 - font.width(count), y + 9, 0xFFFFFF, alpha, true);
            }
        } finally {
            g.pose().popPose();
        }
        // Forge item decorators run after the pose is popped, so they do not get the z offset of
        // 200.
        ItemDecoratorHandler.of(stack).render(g, font, stack, x, y);
    }

    // Contadores em cache por valor; trocar a fonte do tema limpa o cache.
    private static final Component[] NUMBERS = new Component[1000];
    private static ResourceLocation numbersFont;

    /**
     * Labels for counts 0 to 999 are built once and reused. Negative counts and counts of 1000 or
     * more are rebuilt on every call.
     */
    public static Component number(int n) {
        ResourceLocation font = ChampionsMenuTheme.font();
        // On a theme font change, or on the first call while numbersFont is still null, every
        // cached label is dropped so counts pick up the new font.
        if (!font.equals(numbersFont)) {
            Arrays.fill(NUMBERS, null);
            numbersFont = font;
        }
        if (n < 0 || n >= NUMBERS.length) return styled(Integer.toString(n), font);
        Component c = NUMBERS[n];
        if (c == null) NUMBERS[n] = c = styled(Integer.toString(n), font);
        return c;
    }

    private static Component styled(String s, ResourceLocation font) {
        return Component.literal(s).withStyle(Style.EMPTY.withFont(font));
    }

    public static void text(GuiGraphics g, Font font, Component text, int x, int y,
                            int color, float alpha, boolean shadow) {
        // Texto quase transparente não é desenhado.
        int na = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        // Alpha is clamped to 0–1 and scaled to 0–255; any value under about 0.0137 rounds below 4
        // and the text is skipped.
        if (na < 4) return;
        g.drawString(font, text, x, y, FadeAlpha.text(color, alpha), shadow);
    }

    /**
     * The cooldown sweep: a fan over the square covering the remaining
     * fraction, ending at the top.
     */
    public static void sweep(GuiGraphics g, float x, float y, float size,
                             float remaining, int rgb, float alphaValue) {
        // Skips a sweep that would be negligible in size or effectively invisible.
        if (remaining <= 0.001f || alphaValue <= 0.01f) return;
        float cx = x + size / 2.0f;
        float cy = y + size / 2.0f;
        float half = size / 2.0f;
        // Angles run clockwise from the top, because edge uses sin for x and −cos for y with y
        // pointing down. With remaining 0.25, start is 1.5π (the left edge) and end is 2π (the
        // top), so the fan covers the top-left quarter.
        double start = (1.0f - Math.min(1.0f, remaining)) * Math.PI * 2.0;
        double end = Math.PI * 2.0;

        // Edge points from the start angle through the square corners it
        // passes to the end angle, so the fan follows the square's border.
        int n = 0;
        n = edge(n, cx, cy, half, start);
        for (int k = 0; k < 4; k++) {
            double corner = Math.PI / 4.0 + k * (Math.PI / 2.0);
            // Corners lie at π/4 + kπ/2. The strict comparisons leave out a corner that falls
            // exactly on start, since start was already added. In the 0.25 example only 1.75π
            // qualifies, giving 3 points and 2 triangles.
            if (corner > start && corner < end) n = edge(n, cx, cy, half, corner);
        }
        n = edge(n, cx, cy, half, end);

        // Only the RGB bytes are read from rgb; opacity comes from alphaValue alone.
        float r = ((rgb >> 16) & 0xFF) / 255.0f;
        float gg = ((rgb >> 8) & 0xFF) / 255.0f;
        float b = (rgb & 0xFF) / 255.0f;
        Matrix4f matrix = g.pose().last().pose();
        // Flushing GUI batches first makes earlier draws land beneath this immediate-mode fan.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is disabled so the triangles show whatever their winding.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Tesselator tesselator = Tesselator.getInstance();
        BufferBuilder buffer = tesselator.getBuilder();
        buffer.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Each consecutive pair of border points forms a triangle with the centre, building the
        // fan as plain triangles.
        for (int k = 0; k + 1 < n; k++) {
            buffer.vertex(matrix, cx, cy, 0).color(r, gg, b, alphaValue).endVertex();
            buffer.vertex(matrix, PX[k], PY[k], 0).color(r, gg, b, alphaValue).endVertex();
            buffer.vertex(matrix, PX[k + 1], PY[k + 1], 0).color(r, gg, b, alphaValue).endVertex();
        }
        tesselator.end();
        // Restores cull and blend after the draw.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Scratch point buffers shared by edge and sweep. A sweep uses at most 6 points: start, four
     * corners and end.
     */
    private static final float[] PX = new float[8];
    private static final float[] PY = new float[8];

    private static int edge(int n, float cx, float cy, float half, double theta) {
        double dx = Math.sin(theta);
        double dy = -Math.cos(theta);
        // Dividing by the larger of |dx| and |dy| pushes the direction out to the square's border.
        // At θ = π/4, t = half / 0.707 and the point lands on the corner (cx + half, cy − half).
        double t = half / Math.max(Math.abs(dx), Math.abs(dy));
        PX[n] = (float) (cx + dx * t);
        PY[n] = (float) (cy + dy * t);
        return n + 1;
    }
}

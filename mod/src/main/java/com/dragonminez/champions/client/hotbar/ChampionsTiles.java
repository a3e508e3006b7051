package com.dragonminez.champions.client.hotbar;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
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
 * Tiles, slots and items as drawn by the hotbar and its overlays.
 */
public final class ChampionsTiles {

    /** Plate colour of an unselected tile. */
    public static final int NAVY = 0x101B27;
    /** The selected tile's face. */
    public static final int SELECTED_FACE = 0x302D25;
    /** The bottom rail of a tile or slot. */
    public static final int RAIL = 0x425562;
    /** Muted colour. */
    public static final int MUTED = 0x8C9DAC;
    /** Cooldown sweep colour. */
    public static final int SWEEP = 0x0A1118;

    /** Slot face at rest, its top edge, and its face when hovered. */
    public static final int SLOT_FACE = 0x1A2938;
    public static final int SLOT_TOP = 0x2E4658;
    public static final int SLOT_HOVER = 0x21404F;

    /** Cached count components, rebuilt whenever the menu font changes. */
    private static final Component[] NUMBERS = new Component[1000];
    /** Font NUMBERS currently holds components for. */
    private static ResourceLocation numbersFont;

    /** Rim vertices of the current sweep: its start, up to four corners and its end. */
    private static final float[] PX = new float[8];
    /**
     * A sweep uses at most six vertices. The arrays are shared by every call and are filled and
     * read within one sweep.
     */
    private static final float[] PY = new float[8];

    private ChampionsTiles() {
    }

    /**
     * One tile: a navy plate with a bottom rail, or, when selected, a face with
     * a faint glow, a bright border and a highlight along its top.
     */
    public static void tile(GuiGraphics g, int x, int y, int edge, boolean selected, float alpha) {
        tile(g, x, y, edge, 3, selected, alpha);
    }

    /**
     * The same tile with a chosen corner cut.
     */
    public static void tile(GuiGraphics g, int x, int y, int edge, int cut, boolean selected, float alpha) {
        if (selected) {
            // Selected: a faint glow 2px outside, a bright border 1px outside, then the face, then
            // a highlight on the second row.
            ChampionsMenuTheme.plate(g, x - 2, y - 2, edge + 4, edge + 4, cut + 2,
                    ChampionsMenuTheme.alpha(0xFFEBC568, 0.16F * alpha));
            ChampionsMenuTheme.plate(g, x - 1, y - 1, edge + 2, edge + 2, cut + 1,
                    ChampionsMenuTheme.alpha(0xFFEBC568, 0.92F * alpha));
            ChampionsMenuTheme.plate(g, x, y, edge, edge, cut, ChampionsMenuTheme.alpha(SELECTED_FACE, 0.97F * alpha));
            g.m_280509_(x + cut + 1, y + 1, x + edge - 2, y + 2, ChampionsMenuTheme.alpha(0xFFEBC568, 0.30F * alpha));
        } else {
            ChampionsMenuTheme.plate(g, x, y, edge, edge, cut, ChampionsMenuTheme.alpha(NAVY, 0.86F * alpha));
            // Unselected: a 1px rail on the second row from the bottom, inset 3 on each side.
            g.m_280509_(x + 3, y + edge - 2, x + edge - 3, y + edge - 1, ChampionsMenuTheme.alpha(RAIL, 0.55F * alpha));
        }
    }

    /**
     * An inventory slot: a plate with a top edge and bottom rail, or, when
     * hovered, a face with a faint glow, a bright border and a top highlight.
     */
    public static void slot(GuiGraphics g, int x, int y, int edge, boolean hovered, float alpha) {
        final int cut = 2;
        if (hovered) {
            ChampionsMenuTheme.plate(g, x - 2, y - 2, edge + 4, edge + 4, cut + 2,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.16F * alpha));
            ChampionsMenuTheme.plate(g, x - 1, y - 1, edge + 2, edge + 2, cut + 1,
                    ChampionsMenuTheme.alpha(0xFF94CFE2, 0.88F * alpha));
            ChampionsMenuTheme.plate(g, x, y, edge, edge, cut, ChampionsMenuTheme.alpha(SLOT_HOVER, 0.98F * alpha));
            g.m_280509_(x + cut + 1, y + 1, x + edge - 2, y + 2, ChampionsMenuTheme.alpha(0xFF94CFE2, 0.32F * alpha));
        } else {
            ChampionsMenuTheme.plate(g, x, y, edge, edge, cut, ChampionsMenuTheme.alpha(SLOT_FACE, 0.94F * alpha));
            g.m_280509_(x + cut, y, x + edge - 1, y + 1, ChampionsMenuTheme.alpha(SLOT_TOP, 0.7F * alpha));
            g.m_280509_(x + 2, y + edge - 1, x + edge - 2, y + edge, ChampionsMenuTheme.alpha(RAIL, 0.60F * alpha));
        }
    }

    /**
     * A plain literal for a key label.
     */
    public static Component key(String code) {
        return Component.m_237113_(code);
    }

    /**
     * One item: squashed while it pops, drawn at the given opacity, followed by
     * its decorations. An empty stack draws nothing.
     */
    public static void item(GuiGraphics g, Font font, LivingEntity entity, ItemStack stack,
                            int x, int y, float partialTick, int seed, float alpha, boolean pop) {
        if (stack.m_41619_()) {
            return;
        }
        var pose = g.m_280168_();
        // popTime is m_41612_() less partialTick, and only when pop is set; only a positive value
        // squashes.
        float popTime = pop ? stack.m_41612_() - partialTick : 0;
        boolean squashed = popTime > 0;
        if (squashed) {
            // Scaled about (x + 8, y + 12), narrower and taller. A popTime of 5 gives k = 2, so
            // width is halved and height is 1.5 times; at 0 both return to 1.
            float k = 1 + popTime / 5;
            pose.m_85836_();
            pose.m_252880_(x + 8, y + 12, 0);
            pose.m_85841_(1 / k, (k + 1) / 2, 1);
            pose.m_252880_(-(x + 8), -(y + 12), 0);
        }
        // The shader colour is changed only below 0.999 and is reset in finally, so later draws
        // are never left tinted.
        boolean faded = alpha < 0.999F;
        if (faded) {
            RenderSystem.setShaderColor(1F, 1F, 1F, alpha);
        }
        try {
            if (entity != null) {
                // The seed reaches the draw only when an entity is given.
                g.m_280638_(entity, stack, x, y, seed);
            } else {
                g.m_280480_(stack, x, y);
            }
        } finally {
            if (faded) {
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            }
            if (squashed) {
                pose.m_85849_();
            }
        }
        // Decorations come after the pose pop, so they are never squashed.
        decorations(g, font, stack, x, y, partialTick, alpha);
    }

    /**
     * The cooldown sweep, durability bar and stack count, drawn above the item,
     * then any registered item decorators.
     */
    public static void decorations(GuiGraphics g, Font font, ItemStack stack,
                                   int x, int y, float partialTick, float alpha) {
        if (stack.m_41619_()) {
            return;
        }
        var pose = g.m_280168_();
        pose.m_85836_();
        try {
            // Above the item.
            pose.m_252880_(0, 0, 200);
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // Without a local player no cooldown sweep is drawn.
            float remaining = player == null ? 0 : player.m_36335_().m_41521_(stack.m_41720_(), partialTick);
            if (remaining > 0) {
                sweep(g, x, y, 16, remaining, SWEEP, 0.64F * alpha);
            }
            if (stack.m_150947_()) {
                int width = stack.m_150948_();
                // A 13 by 2 black strip under a 1px bar of the stack's width and colour, both at
                // the given alpha.
                g.m_285944_(RenderType.m_286086_(), x + 2, y + 13, x + 15, y + 15, ChampionsMenuTheme.alpha(0, alpha));
                g.m_285944_(RenderType.m_286086_(), x + 2, y + 13, x + 2 + width, y + 14,
                        ChampionsMenuTheme.alpha(stack.m_150949_(), alpha));
            }
            // Every count but 1 is shown, right-aligned so the text ends at x + 17.
            if (stack.m_41613_() != 1) {
                Component text = number(stack.m_41613_());
                text(g, font, text, x + 17 - font.m_92852_(text), y + 9, 0xFFFFFF, alpha, true);
            }
        } finally {
            pose.m_85849_();
        }
        // Decorators run outside the pushed pose, at the caller's depth.
        ItemDecoratorHandler.of(stack).render(g, font, stack, x, y);
    }

    public static Component number(int value) {
        ResourceLocation font = ChampionsMenuTheme.font();
        // The cache is keyed to one font, and a change clears all thousand entries.
        // ChampionsMenuTheme.font() must not be null here.
        if (!font.equals(numbersFont)) {
            Arrays.fill(NUMBERS, null);
            numbersFont = font;
        }
        // Values outside 0..999 are built on every call and never cached.
        if (value < 0 || value >= NUMBERS.length) {
            return styled(Integer.toString(value), font);
        }
        Component number = NUMBERS[value];
        if (number == null) {
            NUMBERS[value] = number = styled(Integer.toString(value), font);
        }
        return number;
    }

    /** A literal in the given font. */
    private static Component styled(String text, ResourceLocation font) {
        return Component.m_237113_(text).m_130948_(Style.f_131099_.m_131150_(font));
    }

    /**
     * Draws text at the given opacity.
     */
    public static void text(GuiGraphics g, Font font, Component text, int x, int y,
                            int color, float alphaValue, boolean shadow) {
        // Skip text whose alpha would round to almost nothing.
        if (Math.round(Math.max(0, Math.min(1, alphaValue)) * 255) < 4) {
            return;
        }
        // For example, 0.01 rounds to 3 of 255 and is skipped, while 0.02 rounds to 5 and draws.
        g.m_280614_(font, text, x, y, ChampionsMenuTheme.alpha(color, alphaValue), shadow);
    }

    /**
     * Shades the remaining fraction of a square as a clockwise wedge that ends
     * at the top.
     */
    public static void sweep(GuiGraphics g, float x, float y, float edge, float remaining, int color, float alphaValue) {
        // Remaining at or under 0.001, or alpha at or under 0.01, draws nothing.
        if (remaining <= 0.001F || alphaValue <= 0.01F) {
            return;
        }
        float cx = x + edge / 2;
        float cy = y + edge / 2;
        float half = edge / 2;
        // Start and end of the shaded arc, as angles clockwise from straight up.
        double alpha = (1 - Math.min(1, remaining)) * Math.PI * 2;
        double end = Math.PI * 2;
        int count = 0;
        // A vertex on the rim at the arc's start, one at every corner inside the arc, one at its end.
        count = edge(count, cx, cy, half, alpha);
        for (int i = 0; i < 4; i++) {
            // Corners sit at 45, 135, 225 and 315 degrees. The strict bounds keep a corner lying
            // on the arc's start or end from being added twice.
            double corner = Math.PI / 4 + i * Math.PI / 2;
            if (corner > alpha && corner < end) {
                count = edge(count, cx, cy, half, corner);
            }
        }
        count = edge(count, cx, cy, half, end);
        float r = (color >> 16 & 0xFF) / 255F;
        float gr = (color >> 8 & 0xFF) / 255F;
        float b = (color & 0xFF) / 255F;
        // Vertices go through the current pose matrix; pending GUI draws are flushed first.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is off so the fan shows whatever its winding; afterwards cull is turned on and
        // blend is turned off.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // A fan from the centre makes count - 1 triangles. That is at most five, when remaining is
        // 1 or more and all four corners are included.
        for (int i = 0; i + 1 < count; i++) {
            buf.m_252986_(m, cx, cy, 0).m_85950_(r, gr, b, alphaValue).m_5752_();
            buf.m_252986_(m, PX[i], PY[i], 0).m_85950_(r, gr, b, alphaValue).m_5752_();
            buf.m_252986_(m, PX[i + 1], PY[i + 1], 0).m_85950_(r, gr, b, alphaValue).m_5752_();
        }
        tess.m_85914_();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** One boundary vertex at {@code theta} (0 = up, clockwise), on the tile's square. */
    private static int edge(int count, float cx, float cy, float half, double theta) {
        double dx = Math.sin(theta);
        double dy = -Math.cos(theta);
        // Dividing by the larger component pushes the direction out to the square. At 45 degrees
        // dx and dy are about 0.707, which gives the corner (cx + half, cy - half).
        double scale = half / Math.max(Math.abs(dx), Math.abs(dy));
        PX[count] = (float) (cx + dx * scale);
        PY[count] = (float) (cy + dy * scale);
        // Each sweep adds at most six vertices, within the eight-slot arrays.
        return count + 1;
    }
}

package com.dragonminez.champions.consumable.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbar;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.champions.client.hotbar.ChampionsTiles;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ConsumableHud {

    public static final String ID = "consumables";

    // Strip geometry, in unscaled-GUI pixels.
    private static final int TILE = 20;
    private static final int PITCH = 22;
    private static final int LIFT = 1;   // lift on the selected tile, in px

    private static final int TOP = 10;   // tile top inside the strip; headroom for the key chip

    private static final int PRIORITY = 70;

    private static float alpha;
    private static long lastFrame;
    /** Where the strip was placed beside the hotbar this frame; null when the packer decides. */
    private static OverlayPacking.Box placed;

    private ConsumableHud() {
    }

    private static int slotsShown() {
        // Clamped to 1..8, so a zero or negative slot count still draws one tile.
        return Math.max(1, Math.min(8, ConsumableClientState.slots));
    }

    private static int stripHeight() {
        // 10 + 20 + 1 = 31 px.
        return TOP + TILE + 1;
    }

    private static boolean wanted() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        if (!ConsumableClientState.usable()) return false;
        if (ConsumableClientPrefs.side() == ConsumableClientPrefs.Side.HIDDEN) return false;
        if (mc.f_91074_.m_5833_() || !mc.f_91074_.m_6084_()) return false;
        // Any failure in these checks hides the strip for the frame instead of breaking the
        // render. LinkageError also covers a class that fails to load.
        try {
            if (FusionControls.passenger(mc.f_91074_)) return false;
            if (ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_())) return false;
            if (ChampionsPlayerBarsEvent.sceneOwnsScreen()) return false;
            if (ChampionsCinematicClientState.isLocalHudHidden()) return false;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
        // A player with no stats capability counts as having no character.
        boolean created = StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_)
                .map(s -> s.getStatus().isHasCreatedCharacter()).orElse(false);
        if (!created) return false;
        // Shown only while the loadout has something in it or was changed in the last few seconds.
        return ConsumableClientState.anyFilled()
                || Util.m_137550_() - ConsumableClientState.lastChangeAt < 3_000;
    }

    /** Advances the visibility fade and places the strip beside the hotbar when that spot is
     *  free; otherwise asks the packer for a slot. */
    public static OverlayPacking.Request plan(int screenWidth, int screenHeight,
                                              List<OverlayPacking.Box> occupied,
                                              OverlayPacking.Box hotbar) {
        long now = System.nanoTime();
        // The first frame gets dt 0, and dt is capped at a quarter second so a long stall cannot
        // jump the fade in one step.
        float dt = lastFrame == 0 ? 0f : Math.min(0.25f, (now - lastFrame) / 1e9f);
        lastFrame = now;

        boolean wanted = wanted();
        float target = wanted ? 1f : 0f;
        if (reducedMotion()) alpha = target;
        else alpha += (target - alpha) * (1f - (float) Math.exp(-dt * (wanted ? 14f : 9f)));
        // Cleared every frame, so render never draws a box left over from an earlier frame.
        placed = null;
        // Below 0.02 the fade snaps to 0 and no space is claimed. Render also skips at that level.
        if (alpha < 0.02f && !wanted) { alpha = 0f; return null; }

        // Best spot that fits beside the hotbar row, honouring the left/right preference
        // first. Width comes from the same layout code that draws.
        Minecraft mc = Minecraft.m_91087_();
        int n = slotsShown();
        int w = ChampionsHotbarLayout.stripWidth(n), h = stripHeight();
        boolean offhandRight = ChampionsHotbar.offhandRight(mc.f_91074_);
        boolean gaugeOn = ChampionsHotbar.gaugeOn();
        boolean rightFirst = ConsumableClientPrefs.side() != ConsumableClientPrefs.Side.LEFT;
        int y = screenHeight - h;
        for (int pass = 0; pass < 2; pass++) {
            boolean right = pass == 0 ? rightFirst : !rightFirst;
            int x = ChampionsHotbarLayout.stripX(screenWidth, n, right, offhandRight, gaugeOn);
            // The beside-hotbar spot needs a 2 px margin from both screen edges, or that side is
            // skipped.
            if (x < 2 || x + w > screenWidth - 2) continue;
            OverlayPacking.Box box = new OverlayPacking.Box(x, y, w, h);
            boolean free = true;
            for (OverlayPacking.Box other : occupied) {
                // The hotbar box is compared by identity and skipped, so only other overlays block
                // a spot beside it.
                if (other != hotbar && other.overlaps(box)) { free = false; break; }
            }
            // Adding the box to occupied claims the space for overlays planned after this one.
            // Returning null sends no request to the packer.
            if (free) { occupied.add(box); placed = box; return null; }
        }
        // When neither side fits, the packer gets the first fallback candidate, which is the
        // preferred end.
        return new OverlayPacking.Request(ID, candidates(screenWidth, screenHeight, w, h).get(0), PRIORITY);
    }

    /** Leftovers step. The strip is left alone near the hotbar and otherwise moves to the
     *  first free candidate. */
    public static void settle(int screenWidth, int screenHeight,
                              Map<String, OverlayPacking.Box> slots,
                              List<OverlayPacking.Box> occupied) {
        OverlayPacking.Box planned = slots.get(ID);
        int w = ChampionsHotbarLayout.stripWidth(slotsShown()), h = stripHeight();
        // A planned box whose bottom edge lies within 72 px of the screen bottom counts as near
        // the hotbar and is kept as is.
        if (planned != null && planned.y() + planned.height() >= screenHeight - 72) return;
        // Works on a copy, so the caller's list is not changed. Every other overlay's slot blocks,
        // but this strip's own slot does not.
        List<OverlayPacking.Box> used = new ArrayList<>(occupied);
        for (Map.Entry<String, OverlayPacking.Box> e : slots.entrySet()) {
            if (!ID.equals(e.getKey())) used.add(e.getValue());
        }
        for (OverlayPacking.Box spot : candidates(screenWidth, screenHeight, w, h)) {
            // Fallback spots keep an 8 px margin from every screen edge, stricter than the 2 px
            // used in plan.
            if (spot.x() < 8 || spot.y() < 8) continue;
            if (spot.x() + w > screenWidth - 8 || spot.y() + h > screenHeight - 8) continue;
            // When no candidate is free, the slots map is left unchanged.
            if (used.stream().noneMatch(spot::overlaps)) { slots.put(ID, spot); return; }
        }
    }

    private static List<OverlayPacking.Box> candidates(int sw, int sh, int w, int h) {
        Minecraft mc = Minecraft.m_91087_();
        boolean offhandRight = ChampionsHotbar.offhandRight(mc.f_91074_);
        boolean gaugeOn = ChampionsHotbar.gaugeOn();
        boolean leftSide = ConsumableClientPrefs.side() == ConsumableClientPrefs.Side.LEFT;
        int bottom = sh - h - 8;
        OverlayPacking.Box right = new OverlayPacking.Box(ChampionsHotbarLayout.stripX(sw, slotsShown(), true, offhandRight, gaugeOn), bottom, w, h);
        OverlayPacking.Box left = new OverlayPacking.Box(ChampionsHotbarLayout.stripX(sw, slotsShown(), false, offhandRight, gaugeOn), bottom, w, h);
        OverlayPacking.Box corner = new OverlayPacking.Box(sw - w - 8, bottom, w, h);
        int hotbarLeft = ChampionsHotbarLayout.left(sw), hotbarRight = ChampionsHotbarLayout.right(sw);
        // Above the hotbar, nudged to the preferred end: the fallback when the
        // whole bottom band is taken.
        OverlayPacking.Box above = new OverlayPacking.Box(
                leftSide ? hotbarLeft : hotbarRight - w, sh - 64 - 4 - h, w, h);
        List<OverlayPacking.Box> list = new ArrayList<>(4);
        list.add(leftSide ? left : right);  // preferred end, then the mirror
        list.add(leftSide ? right : left);
        list.add(corner);
        list.add(above);
        return list;
    }

    @SubscribeEvent
    public static void render(RenderGuiOverlayEvent.Post event) {
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        if (TabListGate.hidesHud()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        if (alpha <= 0.02f || !ChampionsOverlayFrame.visible()) return;
        OverlayPacking.Box box = placed != null ? placed
                : ChampionsOverlayFrame.slot(ID);
        if (box == null) return; // packer withheld it this frame
        draw(event.getGuiGraphics(), mc.f_91062_, box.x(), box.y(), event.getPartialTick());
    }

    private static void draw(GuiGraphics g, Font font, int x0, int y0, float partialTick) {
        long now = Util.m_137550_();
        int n = slotsShown();
        int selected = ConsumableClientState.selectedSlot();
        for (int i = 0; i < n; i++) {
            // Tiles start TOP px below the strip top, leaving the headroom where the key chip is
            // drawn afterwards.
            tile(g, font, i, x0 + i * PITCH, y0 + TOP, i == selected, now, partialTick);
        }
        keyChip(g, font, x0 + selected * PITCH, y0);
    }

    /** One tile, scaled about its centre for the use punch and shifted sideways for the
     *  denial shake. */
    private static void tile(GuiGraphics g, Font font, int slot, int x, int y,
                             boolean selected, long now, float partialTick) {
        boolean reduced = reducedMotion();
        float a = alpha;
        // A timestamp later than now gives a negative difference, which every effect below treats
        // as inactive.
        long used = now - ConsumableClientState.usedAt[slot];
        long denied = now - ConsumableClientState.deniedAt[slot];
        long refilled = now - ConsumableClientState.refilledAt[slot];

        float punch = reduced ? 1f : punch(used);    // overshoot-and-settle
        float shake = reduced ? 0f : shake(denied);  // three settling horizontal oscillations
        int lift = selected ? LIFT : 0;

        // Every push is paired with a pop in finally, so an exception while drawing cannot leave
        // the pose stack unbalanced.
        g.m_280168_().m_85836_();
        try {
            // Translate to the tile centre, scale, then translate back, so the punch scales about
            // the centre. The shake only moves x, and the selected tile sits LIFT px higher.
            g.m_280168_().m_252880_(x + TILE / 2f + shake, y - lift + TILE / 2f, 0);
            g.m_280168_().m_85841_(punch, punch, 1f);
            g.m_280168_().m_252880_(-TILE / 2f, -TILE / 2f, 0);

            ChampionsTiles.tile(g, 0, 0, TILE, selected, a);

            ItemStack stack = ConsumableClientState.stack(slot);
            if (!stack.m_41619_()) {
                // An offset of 2 leaves an even 2 px border around the 16 px item inside the 20 px
                // tile.
                ChampionsTiles.item(g, font, null, stack, 2, 2, partialTick, 0, a, false);
            } else {
                // Empty slot: a short dash where the item would sit.
                g.m_280509_(7, TILE / 2, TILE - 7, TILE / 2 + 1, ChampionsMenuTheme.alpha(0x8C9DAC, 0.55f * a));
            }

            // Overlays on their own z so they draw above the item icon.
            g.m_280168_().m_85836_();
            try {
                // A z offset of 200 draws these overlays above the item icon.
                g.m_280168_().m_252880_(0, 0, 200);

                if (!stack.m_41619_()) {
                    count(g, font, slot, now, reduced, a);
                }

                // The refill sweep is the only overlay dropped under reduced motion. The use and
                // denial tints still show.
                if (!reduced && refilled >= 0 && refilled < 420) {
                    // Refill: a line sweeps down the tile and fades out.
                    float p = refilled / 420f;
                    // The line moves from y = 1 to y = 18 as p goes from 0 to 1. At p = 0.5, ruleY
                    // = 1 + round(8.5) = 10.
                    int ruleY = 1 + Math.round(p * 17f);
                    g.m_280509_(2, ruleY, 18, ruleY + 1, ChampionsMenuTheme.alpha(0xFF94CFE2, (1f - p) * 0.7f * a));
                }
                if (used >= 0 && used < 180) {
                    // Use confirm: a short white pulse, scaled by the flash setting.
                    float p = 1f - used / 180f;
                    // Fades quadratically, so the pulse drops off quickly after the first frames.
                    ChampionsMenuTheme.plate(g, 0, 0, TILE, TILE, 3,
                            ChampionsMenuTheme.alpha(0xFFFFFF, p * p * 0.6f * ChampionsFlash.k() * a));
                }
                if (denied >= 0 && denied < 260) {
                    // Denial: a fading warm tint.
                    float p = 1f - denied / 260f;
                    ChampionsMenuTheme.plate(g, 0, 0, TILE, TILE, 3,
                            ChampionsMenuTheme.alpha(0xFF5A4E, p * 0.34f * a));
                }
            } finally {
                g.m_280168_().m_85849_();
            }
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Stack count in the tile's bottom-right corner; a change rolls the old number out and
     *  the new one in, unless motion is reduced. */
    private static void count(GuiGraphics g, Font font, int slot, long now, boolean reduced, float a) {
        int count = ConsumableClientState.counts[slot];
        int right = TILE - 1;
        // TILE / 2 + 1 = 11.
        int baseY = TILE / 2 + 1; // label baseline, hugging the bottom edge
        long since = now - ConsumableClientState.countAt[slot];
        int color = count <= 1 ? 0xFFD38A : 0xF4F8FA;
        // The roll runs only for 220 ms, and only when the stored previous count differs from the
        // current one.
        if (!reduced && since >= 0 && since < 220 && ConsumableClientState.countFrom[slot] != count) {
            // The old count slides up and out while the new one rises into place;
            // a count of one or less is drawn warm.
            float p = since / 220f;
            Component old = ChampionsTiles.number(ConsumableClientState.countFrom[slot]);
            Component fresh = ChampionsTiles.number(count);
            // Right-aligned to x = 19 by subtracting the label's own width.
            ChampionsTiles.text(g, font, old, right - font.m_92852_(old),
                    baseY - Math.round(5f * p), 0xF4F8FA, (1f - p) * a, true);
            ChampionsTiles.text(g, font, fresh, right - font.m_92852_(fresh),
                    baseY + Math.round(5f * (1f - p)), color, p * a, true);
            return;
        }
        Component count0 = ChampionsTiles.number(count);
        ChampionsTiles.text(g, font, count0, right - font.m_92852_(count0), baseY, color, a, true);
    }

    /** Cooldown sweep, delegated to the shared tile renderer. */
    static void sweep(GuiGraphics g, float x, float y, float size, float remaining, int rgb, float alpha) {
        ChampionsTiles.sweep(g, x, y, size, remaining, rgb, alpha);
    }

    /** The use-key chip above the selected tile, drawn on a z band above the tiles. */
    private static void keyChip(GuiGraphics g, Font font, int tileX, int y) {
        if (KeyBinds.CONSUMABLE_USE.m_90862_()) return;
        String word = KeyBinds.CONSUMABLE_USE.m_90863_().getString().toUpperCase(Locale.ROOT);
        // Labels longer than 7 characters become 6 characters plus an ellipsis, so the chip text
        // never exceeds 7 characters.
        if (word.length() > 7) word = word.substring(0, 6) + "…";
        Component text = ChampionsTiles.key(word);
        // Width is at least 11 px, with 3 px of padding on each side of the text.
        int cw = Math.max(11, font.m_92852_(text) + 6);
        // Centred over the tile. A chip wider than 20 px overhangs both sides of it.
        int x = tileX + (TILE - cw) / 2;
        float a = alpha;
        g.m_280168_().m_85836_();
        try {
            // z 300 keeps the chip above the tile overlays at z 200, including where it overlaps
            // the lifted selected tile.
            g.m_280168_().m_252880_(0, 0, 300f);
            ChampionsMenuTheme.plate(g, x, y, cw, 11, 2, ChampionsMenuTheme.alpha(0x2B4253, 0.92f * a));
            g.m_280509_(x + 1, y + 9, x + cw - 1, y + 10, ChampionsMenuTheme.alpha(0xFFEBC568, 0.70f * a));
            ChampionsTiles.text(g, font, text, x + (cw - font.m_92852_(text)) / 2, y + 1, 0xEAF4F7, a, false);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private static float punch(long ago) {
        if (ago < 0 || ago >= 260) return 1f;
        float p = ago / 260f;
        // Scale rises and falls back to 1 by p ≈ 0.45, where sin reaches π, then stays at 1 until
        // 260 ms. The peak is near p ≈ 0.23, at about 1 + 0.16 × 0.77 ≈ 1.12.
        return 1f + 0.16f * (float) Math.sin(Math.min(1f, p * 2.2f) * Math.PI) * (1f - p);
    }

    /** Three bounded oscillations with decaying amplitude. */
    private static float shake(long ago) {
        if (ago < 0 || ago >= 260) return 0f;
        float p = ago / 260f;
        // sin(6πp) gives three full cycles over 260 ms, with a 2 px amplitude decaying linearly to
        // 0.
        return (float) Math.sin(p * Math.PI * 6) * 2f * (1f - p);
    }

    private static boolean reducedMotion() {
        // If the user config cannot be read, full motion is assumed.
        try {
            return ConfigManager.getUserConfig().isChampionsReducedMotion();
        } catch (RuntimeException unavailable) {
            return false;
        }
    }
}

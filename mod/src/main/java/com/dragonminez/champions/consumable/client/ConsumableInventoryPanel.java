/*
 * Draws a consumable-slot panel beside the player inventory screen and turns clicks on it into
 * deposit, take and withdraw requests. Each frame runs in a fixed order. Render.Pre clears the
 * per-frame state and plans a layout, choosing the widest mode that fits the horizontal room. The
 * background event draws the panel and records clickable rectangles in HITS. Render.Post draws the
 * expanded tab overlay and the tooltip on top, then snapshots the covered area for JEI. Mouse
 * handlers hit-test against the rectangles recorded during the last frame, and swallow a press
 * together with its release and drags.
 */
package com.dragonminez.champions.consumable.client;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.client.hotbar.ChampionsTiles;
import com.dragonminez.champions.client.inventory.ChampionsInventory;
import com.dragonminez.champions.client.inventory.ChampionsInventoryLayout;
import com.dragonminez.champions.consumable.ConsumableMath;
import com.dragonminez.champions.consumable.ConsumableSnapshotS2C;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.client.events.ChampionsPlayerBarsEvent;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainSounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ContainerScreenEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ConsumableInventoryPanel {

    /**
     * Sizes are in GUI pixels; one row is a 20-pixel tile plus a 2-pixel gap, so ROW is 22.
     */
    private static final int TILE = 20;
    private static final int ROW = TILE + 2;
    private static final int PAD = 6;
    private static final int HEADER = 15;
    private static final int BUTTON = 14;
    private static final int GAP = 3;
    private static final int TAB_W = 14;
    private static final int TAB_H = 34;
    private static final int ALL = Integer.MAX_VALUE;

    /**
     * FULL shows labelled rows with a header, COMPACT shows bare tiles with count overlays, and
     * TAB shows a narrow toggle that opens the full panel as an overlay.
     */
    private enum Mode { FULL, COMPACT, TAB }
    /**
     * Decides what a click on a recorded rectangle does in mousePressed.
     */
    private enum Kind { SLOT, LOCKED, OPEN, TAB, HEADER }
    /**
     * Clickable rectangle with half-open bounds; slot holds the slot index for SLOT and LOCKED
     * hits and -1 otherwise.
     */
    private record Hit(Kind kind, int x, int y, int w, int h, int slot) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * Rebuilt every frame in draw order; mousePressed takes the first rectangle that contains the
     * pointer.
     */
    private static final List<Hit> HITS = new ArrayList<>();
    // Mouse buttons whose press was swallowed by the panel, so the matching release and drags are swallowed too.
    private static final boolean[] CONSUMED = new boolean[8];

    /**
     * Becomes true only once the background event has drawn the panel this frame; clicks are
     * ignored until then.
     */
    private static boolean drawn;
    /**
     * Screen rectangle covered by the panel, including the gap to the inventory; clicks inside it
     * are swallowed and it is exported to JEI.
     */
    private static int areaX;
    private static int areaY;
    private static int areaW;
    private static int areaH;
    private static Mode mode = Mode.FULL;
    /**
     * Whether the TAB overlay is open; it is static, so it stays open across frames and reopened
     * inventories.
     */
    private static boolean expanded;
    /**
     * Tooltip of the last hovered element this frame; a later hover in draw order overwrites an
     * earlier one.
     */
    private static List<Component> tooltip;
    private static Layout layout;
    /**
     * End-of-frame copy of the area, tied by a weak reference to the screen it was measured on, so
     * another screen never receives it.
     */
    private static int[] jeiArea;
    private static WeakReference<Screen> jeiScreen = new WeakReference<>(null);

    private ConsumableInventoryPanel() {}

    /**
     * size is the [width, height, columns, rows] array from fullSize or compactSize; it is null
     * for TAB.
     */
    private record Layout(Mode mode, int x, int y, int w, int h, int[] size, boolean attached) {}

    @SubscribeEvent
    public static void beforeRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        drawn = false;
        HITS.clear();
        tooltip = null;
        areaW = 0;
        areaH = 0;
        layout = plan(screen);
    }

    /**
     * Returns null until a consumable snapshot has arrived and a player exists, which makes the
     * rest of the frame skip the panel.
     */
    private static Layout plan(InventoryScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (!ConsumableClientState.received || mc.player == null) return null;

        // Themed (attached) screens shift the wing position and room, and the panel then draws
        // without its own plate.
        boolean attached = ChampionsInventory.themed(screen);
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int w = screen.getXSize();
        int h = screen.getYSize();
        int cards = cards();

        int x = ChampionsInventoryLayout.wingX(left, w, attached, GAP);
        int room = ChampionsInventoryLayout.wingRoom(screen.width, left, w, attached, GAP);

        int[] full = fullSize(mc.font, cards, h);
        int[] compact = compactSize(cards, h);

        // Widest mode first: if FULL needs 120 pixels and the room is 100 but COMPACT needs 50,
        // COMPACT is chosen.
        if (full[0] <= room) {
            return new Layout(Mode.FULL, x, top, full[0], full[1], full, attached);
        }
        if (compact[0] <= room) {
            return new Layout(Mode.COMPACT, x, top, compact[0], compact[1], compact, attached);
        }
        // With less than TAB_W of room, the tab is pinned one pixel from the screen's right edge
        // instead of beside the inventory.
        int tabX = room >= TAB_W ? x : screen.width - TAB_W - 1;
        return new Layout(Mode.TAB, tabX, top + PAD, TAB_W, TAB_H, null, attached);
    }

    @SubscribeEvent
    public static void background(ContainerScreenEvent.Render.Background event) {
        // Copied to a local so the whole draw uses one plan even if the static field is replaced.
        Layout planned = layout;
        if (!(event.getContainerScreen() instanceof InventoryScreen screen) || planned == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        Font font = mc.font;
        GuiGraphics g = event.getGuiGraphics();
        int mx = event.getMouseX();
        int my = event.getMouseY();
        // Stored here because draw's area logic and mousePressed read the current mode.
        mode = planned.mode();

        switch (planned.mode()) {
            case FULL -> draw(g, font, planned.x(), planned.y(), planned.size(), cards(), mx, my, true,
                    !planned.attached());
            case COMPACT -> draw(g, font, planned.x(), planned.y(), planned.size(), cards(), mx, my, false,
                    !planned.attached());
            case TAB -> {
                tab(g, font, planned.x(), planned.y(), mx, my);
                // While collapsed, the area is the tab stretched left to the inventory's right
                // edge; when expanded, afterRender sets it instead.
                if (!expanded) setArea(planned.x(), planned.y(), TAB_W, TAB_H, screen.getGuiLeft() + screen.getXSize());
            }
        }
        drawn = true;
    }

    @SubscribeEvent
    public static void afterRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        // Snapshotting with drawn false publishes a null JEI area for this screen.
        if (!drawn) {
            snapshot(screen);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = event.getGuiGraphics();

        // The overlay is drawn after the screen, at z 400, so it sits above the inventory and its
        // items.
        if (mode == Mode.TAB && expanded) {
            int[] full = fullSize(mc.font, cards(), screen.getYSize());
            Hit tab = find(Kind.TAB);
            // The tab's position comes from this frame's hits, falling back to the pinned
            // right-edge position.
            int tabX = tab == null ? screen.width - TAB_W - 1 : tab.x();
            // Placed 2 pixels left of the tab and clamped to x 2; a tab at 300 with a 120-wide
            // panel gives x 178.
            int x = Math.max(2, tabX - full[0] - 2);
            g.pose().pushPose();
            try {
                g.pose().translate(0, 0, 400);
                draw(g, mc.font, x, screen.getGuiTop(), full, cards(), event.getMouseX(), event.getMouseY(),
                        true, true);
            } finally {
                g.pose().popPose();
            }
            // Passing tabX as the inventory edge makes the area run from the overlay's left edge
            // to the tab's right edge, covering both.
            setArea(x, screen.getGuiTop(), tabX + TAB_W - x, full[1], tabX);
        }

        // The tooltip is drawn last so nothing is rendered over it.
        if (tooltip != null && !tooltip.isEmpty()) {
            g.renderComponentTooltip(mc.font, tooltip, event.getMouseX(), event.getMouseY());
        }
        snapshot(screen);
    }

    /**
     * jeiArea is cleared to null unless a non-empty area was set during a drawn frame.
     */
    private static void snapshot(InventoryScreen screen) {
        jeiArea = drawn && areaW > 0 && areaH > 0 ? new int[]{areaX, areaY, areaW, areaH} : null;
        if (jeiScreen.get() != screen) jeiScreen = new WeakReference<>(screen);
    }

    /**
     * Exposes only an attached FULL or COMPACT panel, based on the plan made in the latest
     * Render.Pre.
     */
    public static int[] wing() {
        Layout planned = layout;
        return planned == null || !planned.attached() || planned.mode() == Mode.TAB ? null
                : new int[]{planned.x(), planned.y(), planned.w(), planned.h()};
    }

    /**
     * Extends the inventory's right edge to the planned panel or tab, whichever reaches further.
     */
    public static int occupiedRight(InventoryScreen screen) {
        int right = screen.getGuiLeft() + screen.getXSize();
        Layout planned = layout;
        return planned == null ? right : Math.max(right, planned.x() + planned.w());
    }

    /**
     * Another screen gets null, so a stale area never leaks into it.
     */
    public static int[] jeiArea(Screen screen) {
        return jeiScreen.get() == screen ? jeiArea : null;
    }

    /**
     * Reserves space for the largest slot count any tier can reach, clamped to 1..8. Default 2,
     * tiers of 4 and 6, and 3 current slots give 6.
     */
    private static int cards() {
        int max = ConsumableClientState.defaultSlots;
        for (ConsumableSnapshotS2C.TierView tier : ConsumableClientState.tiers) {
            max = Math.max(max, tier.slots());
        }
        return Math.max(1, Math.min(8, Math.max(ConsumableClientState.slots, max)));
    }

    /**
     * Returns [width, height, columns, rows]. Text width is sized for a two-digit count pair or
     * the longest tier label, each label capped at 56 pixels.
     */
    private static int[] fullSize(Font font, int cards, int maxHeight) {
        int textW = font.width(styled("88/88"));
        for (ConsumableSnapshotS2C.TierView tier : ConsumableClientState.tiers) {
            textW = Math.max(textW, Math.min(56, font.width(styled(tier.label()))));
        }
        int rowW = TILE + 4 + textW;
        int titleW = font.width(title());
        int buttonW = font.width(tr("gui.dragonminez.consumable.panel.open")) + 26;

        // Rows that fit under the header and button. For a height of 166 this is (166 - 12 - 15 -
        // 14 - 4) / 22 = 5, so 6 cards need 2 columns of 3 rows, giving a height of 6 + 15 + 66 +
        // 4 + 14 + 6 = 111.
        int rowsFit = Math.max(1, (maxHeight - PAD * 2 - HEADER - BUTTON - 4) / ROW);
        int columns = cards <= rowsFit ? 1 : 2;
        int rows = (cards + columns - 1) / columns;

        // The inner width is the widest of the title, the open button and the slot columns with
        // PAD between them.
        int inner = Math.max(Math.max(titleW, buttonW), columns * rowW + (columns - 1) * PAD);
        return new int[]{inner + PAD * 2, PAD + HEADER + rows * ROW + 4 + BUTTON + PAD, columns, rows};
    }

    /**
     * Tiles only, with an 18-pixel button strip. At height 166, (166 - 26) / 22 = 6 rows fit: 6
     * cards give 1 column at 28 by 156, and 8 cards give 2 columns of 4 at 50 by 112.
     */
    private static int[] compactSize(int cards, int maxHeight) {
        int rowsFit = Math.max(1, (maxHeight - 8 - 18) / ROW);
        int columns = cards <= rowsFit ? 1 : 2;
        int rows = (cards + columns - 1) / columns;
        return new int[]{8 + columns * ROW - 2, 4 + rows * ROW + 18 + 2, columns, rows};
    }

    /**
     * If x lies right of inventoryRight, the area is widened leftward to cover the gap; x 180 with
     * an edge of 176 starts the area at 176 and adds 4 to its width.
     */
    private static void setArea(int x, int y, int w, int h, int inventoryRight) {
        int left = Math.min(x, inventoryRight);
        areaX = left;
        areaY = y;
        areaW = (x + w) - left;
        areaH = h;
    }

    /**
     * Shared renderer for FULL (header, labelled rows, text button) and COMPACT (tiles with count
     * overlays, plus-sign button); it records hits and the tooltip as it goes.
     */
    private static void draw(GuiGraphics g, Font font, int x, int y, int[] size, int cards, int mx, int my,
                             boolean full, boolean plate) {
        int w = size[0];
        int h = size[1];
        int columns = size[2];
        String disabled = disabledReason();
        // Any disabled reason dims the tiles to 55% opacity.
        float alpha = disabled == null ? 1.0F : 0.55F;

        if (plate) ChampionsMenuTheme.panel(g, x, y, w, h, 0xFFEBC568, 1.0F);
        // The expanded tab overlay skips this because afterRender sets an area that also covers
        // the tab; a plated panel counts its GAP to the inventory as covered.
        if (!full || mode != Mode.TAB) setArea(x, y, w, h, plate ? x - GAP : x);

        int selected = ConsumableClientState.selectedSlot();
        ItemStack carried = carried();

        // In FULL mode each column shares the inner width; in COMPACT a hit is just the tile.
        int rowW = full ? (w - PAD * 2 - (columns - 1) * PAD) / columns : TILE;
        int top = full ? y + PAD + HEADER : y + 4;

        if (full) {
            Component title = ChampionsMenuTheme.fit(font, title(), w - PAD * 2);
            g.drawString(font, title, x + PAD, y + PAD, 0xFFEBC568, false);
            // The header's hit box is 21 pixels tall, matching its tooltip hover test.
            HITS.add(new Hit(Kind.HEADER, x, y, w, 21, -1));
            if (contains(x, y, w, 21, mx, my)) tooltip = headerTip();
        }

        // Slots fill row by row: with 2 columns, slot 3 lands at column 1, row 1.
        for (int i = 0; i < cards; i++) {
            int col = i % columns;
            int row = i / columns;
            int tx = full ? x + PAD + col * (rowW + PAD) : x + 4 + col * ROW;
            int ty = top + row * ROW;
            // Indices below the current slot count are usable; the rest, up to cards, are drawn
            // locked.
            boolean unlocked = i < ConsumableClientState.slots;
            int hitW = full ? rowW : TILE;
            boolean hovered = contains(tx, ty, hitW, TILE, mx, my);

            if (unlocked) {
                HITS.add(new Hit(Kind.SLOT, tx, ty, hitW, TILE, i));
                if (hovered && full) {
                    ChampionsMenuTheme.button(g, tx - 1, ty, hitW + 2, TILE, 1.0F, false, disabled == null,
                            0xFFEBC568);
                }
                if (i == selected) {
                    ChampionsTiles.tile(g, tx, ty, TILE, true, alpha);
                } else {
                    ChampionsTiles.slot(g, tx, ty, TILE, false, alpha);
                }
                ItemStack stack = ConsumableClientState.stack(i);
                if (!stack.isEmpty()) ChampionsTiles.item(g, font, null, stack, tx + 2, ty + 2, 0, 0, alpha, false);

                int count = ConsumableClientState.counts[i];
                int limit = ConsumableClientState.stackLimit;
                if (full) {
                    Component text = styled(count + "/" + limit);
                    int color = stack.isEmpty() ? 0x8C9DAC
                            : count >= limit ? 0xFFEBC568 : 0xFFE4EDF3;
                    ChampionsTiles.text(g, font, text, tx + TILE + 4, ty + 6, color, alpha, false);
                } else if (!stack.isEmpty()) {
                    // The count is raised to z 200 so it draws over the item, right-aligned at the
                    // tile's lower right corner.
                    g.pose().pushPose();
                    try {
                        g.pose().translate(0, 0, 200);
                        Component text = ChampionsTiles.number(count);
                        ChampionsTiles.text(g, font, text, tx + TILE - 1 - font.width(text), ty + TILE - 9,
                                count >= limit ? 0xFFEBC568 : 0xF4F8FA, alpha, true);
                    } finally {
                        g.pose().popPose();
                    }
                }
                if (hovered) tooltip = slotTip(i, stack, carried, disabled);
            } else {
                HITS.add(new Hit(Kind.LOCKED, tx, ty, hitW, TILE, i));
                locked(g, font, i, tx, ty, full ? rowW : TILE, full);
                if (hovered) tooltip = lockedTip(i);
            }
        }

        // The button sits along the bottom edge, inset by PAD in FULL mode and by 4 in COMPACT.
        int by = y + h - (full ? BUTTON + PAD : 18);
        int bx = x + (full ? PAD : 4);
        int bw = w - (full ? PAD * 2 : 8);
        int bh = full ? BUTTON : 16;

        // While disabled, no OPEN hit is recorded, so a click there is merely swallowed as part of
        // the area; only FULL mode shows the reason text.
        if (disabled != null) {
            Component reason = ChampionsMenuTheme.fit(font, tr("gui.dragonminez.consumable.panel.unavailable"), bw);
            if (full) g.drawString(font, reason, bx, by + 3, 0xFFFFB9A3, false);
        } else {
            boolean hovered = contains(bx, by, bw, bh, mx, my);
            HITS.add(new Hit(Kind.OPEN, bx, by, bw, bh, -1));
            ChampionsMenuTheme.button(g, bx, by, bw, bh, hovered ? 1.0F : 0.0F, false, true, 0xFFEBC568);
            if (full) {
                Component label = ChampionsMenuTheme.fit(font, tr("gui.dragonminez.consumable.panel.open"), bw - 24);
                g.drawString(font, label, bx + 5, by + 3, 0xFFE4EDF3, false);
                keyChip(g, font, bx + bw - 4, by + 2);
            } else {
                // COMPACT mode has no room for a label, so it draws a 7-pixel plus sign centred in
                // the button.
                int cx = bx + bw / 2;
                int cy = by + bh / 2;
                g.fill(cx - 3, cy, cx + 4, cy + 1, 0xFFEBC568);
                g.fill(cx, cy - 3, cx + 1, cy + 4, 0xFFEBC568);
            }
            if (hovered) tooltip = List.of(tr("gui.dragonminez.consumable.panel.open.tip"));
        }
    }

    /**
     * Draws a padlock from filled rectangles, then marks the first tier that unlocks this slot
     * with an underline and, in FULL mode, its label.
     */
    private static void locked(GuiGraphics g, Font font, int slot, int x, int y, int width, boolean full) {
        ChampionsMenuTheme.plate(g, x, y, TILE, TILE, 3, 0x90131F2A);
        int cx = x + TILE / 2;
        int cy = y + TILE / 2 - 2;
        int muted = ChampionsMenuTheme.alpha(0x8C9DAC, 0.75F);
        g.fill(cx - 2, cy - 4, cx + 3, cy - 3, muted);
        g.fill(cx - 2, cy - 4, cx - 1, cy, muted);
        g.fill(cx + 2, cy - 4, cx + 3, cy, muted);
        g.fill(cx - 4, cy, cx + 5, cy + 6, muted);

        int tier = unlockingTier(slot);
        if (tier < 0) return;
        ConsumableSnapshotS2C.TierView view = ConsumableClientState.tiers.get(tier);
        // OR-ing in 0xFF000000 makes the tier colour fully opaque.
        g.fill(x + 3, y + TILE - 2, x + TILE - 3, y + TILE - 1, 0xFF000000 | view.color());
        if (full) {
            Component label = ChampionsMenuTheme.fit(font, styled(view.label()), Math.max(8, width - TILE - 4));
            g.drawString(font, label, x + TILE + 4, y + 6, 0xFF000000 | view.color(), false);
        }
    }

    /**
     * The icon is the first stored item, or failing that the first allowed item, drawn at 75%
     * scale inside the 14-pixel tab.
     */
    private static void tab(GuiGraphics g, Font font, int x, int y, int mx, int my) {
        boolean hovered = contains(x, y, TAB_W, TAB_H, mx, my);
        ChampionsMenuTheme.button(g, x, y, TAB_W, TAB_H, hovered ? 1.0F : 0.0F, expanded, true,
                0xFFEBC568);
        ItemStack icon = ConsumableClientState.stack(firstItem());
        if (!icon.isEmpty()) {
            g.pose().pushPose();
            try {
                g.pose().translate(x + 1, y + 9, 0);
                g.pose().scale(0.75F, 0.75F, 1.0F);
                g.renderItem(icon, 0, 0);
            } finally {
                g.pose().popPose();
            }
        }
        HITS.add(new Hit(Kind.TAB, x, y, TAB_W, TAB_H, -1));
        if (hovered) tooltip = List.of(tr("gui.dragonminez.consumable.panel.tab"));
    }

    /**
     * Right-aligned at right and at least 10 pixels wide; a label longer than 5 characters keeps
     * its first 4 plus an ellipsis, and an unbound key draws nothing.
     */
    private static void keyChip(GuiGraphics g, Font font, int right, int y) {
        if (KeyBinds.CONSUMABLE_MENU.isUnbound()) return;
        String label = KeyBinds.CONSUMABLE_MENU.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        if (label.length() > 5) label = label.substring(0, 4) + "\u2026";
        Component key = ChampionsTiles.key(label);
        int kw = Math.max(10, font.width(key) + 6);
        int x = right - kw;
        ChampionsMenuTheme.plate(g, x, y, kw, 10, 2, 0xFF2B4253);
        g.drawString(font, key, x + (kw - font.width(key)) / 2, y + 1, 0xFFEAF4F7, false);
    }

    @SubscribeEvent
    public static void mousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen) || !drawn) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        double mx = event.getMouseX();
        double my = event.getMouseY();
        int button = event.getButton();
        boolean shift = Screen.hasShiftDown();
        boolean visible = mode != Mode.TAB || expanded;

        if (shift && visible && (button == 0 || button == 1) && disabledReason() == null) {
            Slot slot = screen.getSlotUnderMouse();
            boolean overPanel = mx >= areaX && mx < areaX + areaW && my >= areaY && my < areaY + areaH;
            if (!overPanel && slot != null && slot.container == mc.player.getInventory() && depositable(slot.getItem())) {
                ConsumableClientState.invDepositSlot(slot.getContainerSlot());
                consume(event, button);
                return;
            }
        }

        Hit hit = null;
        for (Hit candidate : HITS) {
            if (candidate.contains(mx, my)) {
                hit = candidate;
                break;
            }
        }
        // A miss inside the area is still swallowed, so clicks in gaps between tiles never reach
        // the inventory screen behind.
        if (hit == null) {
            if (mx >= areaX && mx < areaX + areaW && my >= areaY && my < areaY + areaH) consume(event, button);
            return;
        }
        // Every hit is swallowed whatever the button, so the screen never acts on clicks over
        // panel elements.
        consume(event, button);
        boolean right = button == 1;

        switch (hit.kind()) {
            case TAB -> {
                expanded = !expanded;
                sound(MainSounds.PIP_MENU.get());
            }
            case OPEN -> {
                sound(MainSounds.UI_MENU_SWITCH.get());
                mc.setScreen(new ConsumableScreen());
            }
            case LOCKED, HEADER -> sound(MainSounds.PIP_MENU.get());
            case SLOT -> {
                // Only left and right clicks act on slots; other buttons are swallowed without
                // effect.
                if (button != 0 && !right) return;
                sound(MainSounds.PIP_MENU.get());
                if (disabledReason() != null) {
                    // Records when the denial happened for this slot.
                    ConsumableClientState.deniedAt[hit.slot()] = Util.getMillis();
                    return;
                }
                ItemStack carried = carried();
                // Shift withdraws from the slot, a carried stack is deposited, and otherwise the
                // slot's contents are taken; right-click passes its flag into the deposit and take
                // requests.
                if (shift) {
                    if (ConsumableClientState.filled(hit.slot())) ConsumableClientState.invWithdraw(hit.slot());
                } else if (!carried.isEmpty()) {
                    ConsumableClientState.invDepositCarried(hit.slot(), right);
                } else if (ConsumableClientState.filled(hit.slot())) {
                    ConsumableClientState.invTake(hit.slot(), right);
                }
            }
        }
    }

    @SubscribeEvent
    public static void mouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        // Clears the flag before cancelling, so only the release paired with a swallowed press is
        // blocked.
        int button = event.getButton();
        if (button >= 0 && button < CONSUMED.length && CONSUMED[button]) {
            CONSUMED[button] = false;
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void mouseDragged(ScreenEvent.MouseDragged.Pre event) {
        int button = event.getMouseButton();
        if (button >= 0 && button < CONSUMED.length && CONSUMED[button]) event.setCanceled(true);
    }

    /**
     * Marks the button so its release and drags are cancelled as well; buttons beyond the array
     * are still cancelled but not tracked.
     */
    private static void consume(ScreenEvent.MouseButtonPressed.Pre event, int button) {
        event.setCanceled(true);
        if (button >= 0 && button < CONSUMED.length) CONSUMED[button] = true;
    }

    /**
     * Callers only test for null; the strings separate a dead or ghost player from a scene owning
     * the screen. Runtime or linkage failures in the bridge checks count as available.
     */
    private static String disabledReason() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || player.isSpectator() || !player.isAlive()) return "dead";
        try {
            if (ChampionsGhostBridge.isGhost(player.getUUID())
                    || FusionControls.passenger(player)) return "dead";
            if (ChampionsPlayerBarsEvent.sceneOwnsScreen()
                    || ChampionsCinematicClientState.isLocalHudHidden()) return "busy";
        } catch (RuntimeException | LinkageError ignored) {}
        return null;
    }

    private static ItemStack carried() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? ItemStack.EMPTY : player.containerMenu.getCarried();
    }

    /**
     * Stricter than supported: the feature must be enabled and room for the item must be above
     * zero; tagged stacks are always refused.
     */
    private static boolean depositable(ItemStack stack) {
        if (stack.isEmpty() || stack.hasTag() || !ConsumableClientState.enabled) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
        String id = key == null ? "" : key.toString();
        return ConsumableClientState.allowed.contains(id) && ConsumableClientState.room(id) > 0;
    }

    private static boolean supported(ItemStack stack) {
        if (stack.isEmpty() || stack.hasTag()) return false;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.getItem());
        return key != null && ConsumableClientState.allowed.contains(key.toString());
    }

    /**
     * Lines are name, count over limit, then one hint chosen in priority order: disabled, carried
     * item, filled slot.
     */
    private static List<Component> slotTip(int slot, ItemStack stack, ItemStack carried, String disabled) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.isEmpty() ? tr("gui.dragonminez.consumable.slot_empty")
                : ChampionsMenuTheme.clean(stack.getHoverName()));
        lines.add(styled(ConsumableClientState.counts[slot] + " / " + ConsumableClientState.stackLimit));
        if (disabled != null) {
            lines.add(tr("gui.dragonminez.consumable.panel.unavailable"));
        } else if (!carried.isEmpty()) {
            lines.add(supported(carried) ? tr("gui.dragonminez.consumable.panel.put.tip")
                    : tr("gui.dragonminez.consumable.panel.not_supported"));
        } else if (!stack.isEmpty()) {
            lines.add(tr("gui.dragonminez.consumable.panel.take.tip"));
            lines.add(tr("gui.dragonminez.consumable.panel.shift.tip"));
        }
        return lines;
    }

    private static List<Component> lockedTip(int slot) {
        int tier = unlockingTier(slot);
        if (tier < 0) return List.of(tr("gui.dragonminez.consumable.locked"));
        return List.of(tr("gui.dragonminez.consumable.locked"),
                tr("gui.dragonminez.consumable.locked.rank", ConsumableClientState.tiers.get(tier).label()));
    }

    /**
     * The first line joins the tier label, or the default tier text when the index is out of
     * range, with slots and limit, e.g. the label, then 4 × 16.
     */
    private static List<Component> headerTip() {
        int index = ConsumableClientState.tierIndex;
        String tier = index >= 0 && index < ConsumableClientState.tiers.size()
                ? ConsumableClientState.tiers.get(index).label()
                : tr("gui.dragonminez.consumable.tier_default").getString();
        return List.of(styled(tier + "  \u00b7  " + ConsumableClientState.slots + " \u00d7 "
                + ConsumableClientState.stackLimit), tr("gui.dragonminez.consumable.panel.hint"));
    }

    /**
     * Returns the first tier, in list order, with more slots than the index; with tiers of 2, 4
     * and 6 slots, slot 3 gives index 1.
     */
    private static int unlockingTier(int slot) {
        for (int i = 0; i < ConsumableClientState.tiers.size(); i++) {
            if (ConsumableClientState.tiers.get(i).slots() > slot) return i;
        }
        return -1;
    }

    /**
     * Scans the 8 slots for a filled one before falling back to the first allowed id, or an empty
     * string when none is allowed.
     */
    private static String firstItem() {
        for (int i = 0; i < 8; i++) {
            if (ConsumableClientState.filled(i)) return ConsumableClientState.items[i];
        }
        return ConsumableClientState.allowed.isEmpty() ? "" : ConsumableClientState.allowed.get(0);
    }

    private static Hit find(Kind kind) {
        for (Hit hit : HITS) {
            if (hit.kind() == kind) return hit;
        }
        return null;
    }

    /**
     * The same half-open test as Hit.contains, used while a rectangle is still being drawn.
     */
    private static boolean contains(int x, int y, int w, int h, double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static Component title() {
        return tr("gui.dragonminez.consumable.panel.title");
    }

    private static void sound(SoundEvent event) {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(event, 1.0F, 0.5F));
    }

    private static MutableComponent tr(String key, Object... args) {
        return ChampionsMenuTheme.clean(Component.translatable(key, args));
    }

    /**
     * Literal text in the menu theme's font; the numbers and tier labels go through here.
     */
    private static MutableComponent styled(String text) {
        return Component.literal(text).withStyle(Style.EMPTY.withFont(ChampionsMenuTheme.font()));
    }

    /**
     * Package-private room query that feeds the client's current items, counts, slot count and
     * stack limit into ConsumableMath.
     */
    static int roomFor(String itemId) {
        return ConsumableMath.room(ConsumableClientState.items, ConsumableClientState.counts,
                ConsumableClientState.slots, ConsumableClientState.stackLimit, itemId);
    }
}

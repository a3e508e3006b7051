/*
 * Builds a client-side mission board from two sources: mission snapshots held by
 * ChampionsMissionClientState and the local player's quest data. The board has an ACTIVE view and
 * a HISTORY view. buildRows turns both sources into one sorted list of Row records. refreshBoard
 * filters that list by category, bounds the scroll offset, records the inputs it used and rebuilds
 * every widget. The per-tick override calls refreshBoard again whenever the client state revision,
 * mode, category or either scroll offset differs from that record. The input handlers only change
 * those fields and then rebuild, and rendering draws the cards from rows and scroll.
 */
package com.dragonminez.client.gui.character;

import com.dragonminez.champions.client.ChampionsMissionClientState;
import com.dragonminez.champions.network.MissionActionC2S;
import com.dragonminez.champions.network.MissionSnapshotS2C;
import com.dragonminez.champions.network.MissionSyncRequestC2S;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuMotion;
import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@OnlyIn(Dist.CLIENT)
public class MissionBoardScreen extends BaseMenuScreen {
    /**
     * Number of card slots shown at once. It is also the page step for Page Up and Page Down, the
     * count shown against the tracked total in the footer, and the divisor that turns the free
     * panel height into a row height.
     */
    private static final int MAX_VISIBLE = 4;
    /**
     * Length of the content slide-in in milliseconds. When it has passed, contentTransitionPending
     * is cleared, either by the tick override or by contentTransitionProgress, whichever runs
     * first.
     */
    private static final int CONTENT_ANIMATION_MS = 180;

    /**
     * Either "all" or a lower-case category key. refreshBoard resets it to "all" when the rows of
     * the current mode no longer include it.
     */
    private String category = "all";
    private BoardMode mode = BoardMode.ACTIVE;
    private int scroll;
    private int categoryScroll;
    /**
     * The last* fields record the state the current widgets were built from. Their start values
     * match no real state, so the first comparison always sees a difference.
     */
    private int lastRevision = Integer.MIN_VALUE;
    private String lastCategory = "";
    private BoardMode lastMode;
    private int lastScroll = Integer.MIN_VALUE;
    private int lastCategoryScroll = Integer.MIN_VALUE;
    /**
     * The sorted list for the current mode, filtered by category. scroll is the index of the first
     * visible entry.
     */
    private List<Row> rows = List.of();
    /**
     * Always starts with "all", followed by the distinct lower-case categories of the current
     * mode's rows in sorted order.
     */
    private List<String> categories = List.of("all");
    /**
     * Cleared and refilled on every rebuild, in step with the widgets added to the screen.
     */
    private final List<MissionButton> categoryButtons = new ArrayList<>();
    private final List<MissionButton> modeButtons = new ArrayList<>();
    /**
     * Set when a left press lands on the scrollbar thumb. Cleared on a left release, or when a
     * drag arrives during a menu transition.
     */
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the pointer at the moment of the press. Keeping it stops
     * the thumb from jumping its top to the cursor while dragging.
     */
    private int scrollbarDragOffset;
    /**
     * Base time for the staggered card entry animation. This and contentTransitionStart are reset
     * only when the view changes, not on scroll.
     */
    private long cardAnimationStart;
    private long contentTransitionStart;
    private boolean contentTransitionPending;

    public MissionBoardScreen() {
        super(Component.m_237115_("gui.dragonminez.missions.title"));
    }

    /** The board opened on its history of finished and failed missions. */
    public static MissionBoardScreen history() {
        // The mode is set before the setup override runs, so the first refreshBoard already builds
        // the history rows.
        MissionBoardScreen screen = new MissionBoardScreen();
        screen.mode = BoardMode.HISTORY;
        return screen;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The sync request is sent, and then the board is built at once from whatever client state
        // already exists. A later change to ChampionsMissionClientState.revision() is picked up by
        // the tick check.
        NetworkHandler.sendToServer(new MissionSyncRequestC2S());
        refreshBoard(true);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The flag is cleared here too, so the transition ends on time even on ticks where the
        // content is not drawn.
        if (contentTransitionPending
                && System.currentTimeMillis() - contentTransitionStart >= CONTENT_ANIMATION_MS) {
            contentTransitionPending = false;
        }
        // Rebuilds when any input differs from the recorded one. Changes that happen outside this
        // screen's handlers, such as a new state revision, reach the widgets only through this
        // check.
        if (lastRevision != ChampionsMissionClientState.revision()
                || !lastCategory.equals(category)
                || lastMode != mode
                || lastScroll != scroll
                || lastCategoryScroll != categoryScroll) {
            refreshBoard(false);
        }
    }

    private void refreshBoard(boolean initial) {
        // Must be computed before the last* fields are overwritten below. Otherwise a change of
        // mode or category would never be seen as a view change.
        boolean changedView = initial || lastMode != mode || !lastCategory.equals(category);
        List<Row> modeRows = buildRows(mode);
        // Categories are taken from the unfiltered rows of the mode. The bar therefore keeps
        // listing every category while one of them is selected.
        categories = categoryValues(modeRows);
        if (!categories.contains(category)) {
            category = "all";
        }
        rows = filterCategory(modeRows, category);
        // For example, 6 rows give maxScroll 2, so a scroll of 5 becomes 2. With 3 rows maxScroll
        // is 0 and the list cannot move.
        int maxScroll = Math.max(0, rows.size() - MAX_VISIBLE);
        scroll = Mth.m_14045_(scroll, 0, maxScroll);
        // Recording these values keeps the tick check quiet until one of them changes again.
        lastRevision = ChampionsMissionClientState.revision();
        lastCategory = category;
        lastMode = mode;
        lastScroll = scroll;
        lastCategoryScroll = categoryScroll;
        m_169413_();
        initNavigationButtons();
        rebuildMissionWidgets();
        // Only the first build, a mode change or a category change restarts the animations.
        // Scrolling and revision updates leave the cards where they are.
        if (changedView) {
            long now = System.currentTimeMillis();
            cardAnimationStart = now;
            contentTransitionStart = now;
            contentTransitionPending = true;
        }
    }

    private void rebuildMissionWidgets() {
        Layout layout = layout();
        categoryButtons.clear();
        modeButtons.clear();
        addModeButtons(layout);
        addCategoryButtons(layout);
        // Number of rows that actually exist from scroll onward, at most MAX_VISIBLE. For example,
        // 3 rows give 3 slots, and 6 rows at scroll 2 give 4.
        int visible = Math.min(MAX_VISIBLE, Math.max(0, rows.size() - scroll));
        for (int i = 0; i < visible; i++) {
            Row row = rows.get(scroll + i);
            int y = layout.rowY() + i * layout.rowHeight();
            if (mode == BoardMode.ACTIVE && row.trackable()) {
                int buttonWidth = 52;
                // The card edge moves 23 px in from the right when the scrollbar column is shown,
                // and 8 px otherwise. drawRows uses the same formula, so buttons line up with the
                // cards.
                int cardRight = layout.right() - (rows.size() > MAX_VISIBLE ? 23 : 8);
                // An untracked row offers TRACK. A tracked row that is focused offers UNTRACK, and
                // a tracked row that is not focused offers FOCUS. DROP is never chosen here, but
                // the switch below still has to cover it.
                MissionActionC2S.Action action = !row.tracked()
                        ? MissionActionC2S.Action.TRACK
                        : row.focused()
                        ? MissionActionC2S.Action.UNTRACK
                        : MissionActionC2S.Action.FOCUS;
                String actionKey = switch (action) {
                    case TRACK -> "gui.dragonminez.missions.track";
                    case FOCUS -> "gui.dragonminez.missions.focus";
                    case UNTRACK -> "gui.dragonminez.missions.untrack";
                    case DROP -> "gui.dragonminez.missions.drop";
                };
                // The lambda captures the action and the row id at build time and only sends a
                // request to the server. The board changes once the client state revision moves
                // and the tick check rebuilds.
                this.m_142416_(MissionButton.missionBuilder(Component.m_237115_(actionKey), b ->
                        NetworkHandler.sendToServer(new MissionActionC2S(action, row.id()))).bounds(cardRight - buttonWidth - 5, y + 8, buttonWidth, 17).build());
            }
        }
        // The arrows appear only when rows overflow. Up sits just above the first slot and down
        // just below the last. Each press moves one row, and a press at the limit does nothing.
        if (rows.size() > MAX_VISIBLE) {
            int arrowX = layout.right() - 15;
            this.m_142416_(MissionButton.missionBuilder(Component.m_237113_("▲"), b -> {
                if (scroll > 0) {
                    scroll--;
                    refreshBoard(false);
                }
            }).bounds(arrowX, layout.rowY() - 16, 12, 13).build());
            this.m_142416_(MissionButton.missionBuilder(Component.m_237113_("▼"), b -> {
                if (scroll < Math.max(0, rows.size() - MAX_VISIBLE)) {
                    scroll++;
                    refreshBoard(false);
                }
            }).bounds(arrowX, layout.rowY() + MAX_VISIBLE * layout.rowHeight() - 1, 12, 13).build());
        }
        // Opens MissionDropScreen and passes this screen to it.
        MissionButton drop = this.m_142416_(MissionButton.missionBuilder(
                Component.m_237115_("gui.dragonminez.missions.drop_quest"),
                b -> this.f_96541_.m_91152_(new MissionDropScreen(this)))
                .bounds(layout.left() + 8, layout.footerY(), 70, 17).build());
        // True only in ACTIVE mode when at least one active row is abandonable. MissionButton dims
        // its label when the flag is false.
        drop.f_93623_ = mode == BoardMode.ACTIVE
                && rows.stream().anyMatch(row -> row.active() && row.abandonable());
    }

    /**
     * Adds one button per BoardMode, in declaration order, from left to right with 3 px gaps. Each
     * width is the label width plus 18, kept between 52 and 116.
     */
    private void addModeButtons(Layout layout) {
        int x = layout.left() + 8;
        for (BoardMode value : BoardMode.values()) {
            BoardMode selected = value;
            Component label = Component.m_237115_(value == BoardMode.ACTIVE
                    ? "gui.dragonminez.missions.mode.active"
                    : "gui.dragonminez.missions.mode.history");
            int width = Math.max(52, Math.min(116, this.f_96547_.m_92852_(ChampionsMenuTheme.clean(label)) + 18));
            MissionButton button = this.m_142416_(MissionButton.missionBuilder(label, b -> {
                // Switching mode resets the category and both scroll offsets. Old offsets could
                // point past the new mode's lists.
                if (mode != selected) {
                    mode = selected;
                    category = "all";
                    scroll = 0;
                    categoryScroll = 0;
                    refreshBoard(false);
                }
            }).bounds(x, layout.modeY(), width, 17).selected(mode == value).build());
            modeButtons.add(button);
            x += width + 3;
        }
    }

    private void addCategoryButtons(Layout layout) {
        int x = layout.left() + 8;
        int end = layout.right() - 8;
        // The first button shown is categories[categoryScroll], with the index bounded to the
        // list. Categories before that index are hidden until the bar is wheel-scrolled back.
        int index = Math.max(0, Math.min(categoryScroll, Math.max(0, categories.size() - 1)));
        while (index < categories.size() && x < end) {
            String value = categories.get(index);
            int width = categoryWidth(value);
            // A button that would cross the right edge ends the row instead of being cut off.
            // Later categories are reached by raising categoryScroll.
            if (x + width > end) {
                break;
            }
            String selected = value;
            MissionButton button = this.m_142416_(MissionButton.missionBuilder(
                            categoryText(value), b -> {
                        // Choosing a category sends the row list back to its top but leaves the
                        // category bar's own offset as it is.
                        category = selected;
                        scroll = 0;
                        refreshBoard(false);
                    })
                    .bounds(x, layout.categoryY(), width, 17).selected(category.equals(selected)).build());
            categoryButtons.add(button);
            x += width + 2;
            index++;
        }
    }

    /**
     * Label width plus 14 px padding, kept between 34 and 92 px.
     */
    private int categoryWidth(String category) {
        return Math.max(34, Math.min(92,
                this.f_96547_.m_92852_(categoryText(category)) + 14));
    }

    private Component categoryText(String value) {
        String key = "gui.dragonminez.missions.category." + value;
        Component translated = Component.m_237115_(key);
        // When no translation exists, the lookup returns the key itself. In that case the raw
        // value is shown with its first letter in upper case, so "daily" becomes "Daily".
        return translated.getString().equals(key)
                ? txt(value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1))
                : translated;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // During a menu transition the wheel is swallowed without scrolling anything.
        if (isMenuTransitioning()) {
            return true;
        }
        int uiX = (int) Math.round(toUiX(mouseX));
        int uiY = (int) Math.round(toUiY(mouseY));
        Layout layout = layout();
        // The category band spans the whole width, from 2 px above the bar to 19 px below its top.
        // A wheel step there moves categoryScroll one step against the sign of delta: a delta of
        // +1 moves one category back.
        if (uiY >= layout.categoryY() - 2 && uiY <= layout.categoryY() + 19) {
            int next = Mth.m_14045_(categoryScroll - (int) Math.signum(delta),
                    0, Math.max(0, categories.size() - 1));
            // When categoryScroll is already at its limit, the event falls through to the row
            // check instead of being consumed.
            if (next != categoryScroll) {
                categoryScroll = next;
                refreshBoard(false);
                return true;
            }
        }
        if (uiX >= layout.left() && uiX <= layout.right()
                && uiY >= layout.rowY() && uiY < layout.rowY() + MAX_VISIBLE * layout.rowHeight()) {
            // Inside the card area, the wheel moves the row list by one step in the same direction
            // rule. An event that does not change scroll goes on to the base class.
            int next = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, Math.max(0, rows.size() - MAX_VISIBLE));
            if (next != scroll) {
                scroll = next;
                refreshBoard(false);
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (isMenuTransitioning()) {
            return true;
        }
        int uiX = (int) Math.round(toUiX(mouseX));
        int uiY = (int) Math.round(toUiY(mouseY));
        Layout layout = layout();
        // The scrollbar strip lies from 20 to 7 px left of the panel's right edge, across the full
        // slot height. It responds only to the left button and only when rows overflow.
        if (button == 0 && rows.size() > MAX_VISIBLE
                && uiX >= layout.right() - 20 && uiX <= layout.right() - 7
                && uiY >= layout.rowY() && uiY <= layout.rowY() + MAX_VISIBLE * layout.rowHeight() - 3) {
            int[] thumb = scrollbarThumb(layout);
            if (uiY >= thumb[0] && uiY <= thumb[1]) {
                draggingScrollbar = true;
                scrollbarDragOffset = uiY - thumb[0];
            } else {
                // A press off the thumb moves the list so that the thumb's middle lands on the
                // pointer, and no drag is started.
                setScrollFromScrollbar(uiY - Math.max(0, (thumb[1] - thumb[0]) / 2), layout);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // A drag during a transition ends any scrollbar drag in progress, so it does not resume
        // afterwards.
        if (isMenuTransitioning()) {
            draggingScrollbar = false;
            return true;
        }
        if (draggingScrollbar && button == 0) {
            // Subtracting the offset recorded at the press keeps the same point of the thumb under
            // the cursor.
            setScrollFromScrollbar((int) Math.round(toUiY(mouseY)) - scrollbarDragOffset, layout());
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingScrollbar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (isMenuTransitioning()) {
            // During a transition, keys skip the paging shortcuts and go straight to the base
            // class.
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        int max = Math.max(0, rows.size() - MAX_VISIBLE);
        // Every paging key rebuilds and returns true, even when the offset does not change. With
        // 10 rows (max 6) and scroll 1, Page Down gives 5, and a second press gives 6.
        if (keyCode == 266) { // Page Up
            scroll = Math.max(0, scroll - MAX_VISIBLE);
            refreshBoard(false);
            return true;
        }
        if (keyCode == 267) { // Page Down
            scroll = Math.min(max, scroll + MAX_VISIBLE);
            refreshBoard(false);
            return true;
        }
        if (keyCode == 268) { // Home
            scroll = 0;
            refreshBoard(false);
            return true;
        }
        if (keyCode == 269) { // End
            scroll = max;
            refreshBoard(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Returns the thumb's top and bottom. The thumb height is the track length times MAX_VISIBLE
     * over the row count, at least 10 px. Its position scales with scroll over the scroll range.
     * With rowHeight 46 the track is 181 px; 8 rows give a 90 px thumb, and scroll 2 of 4 puts its
     * top 45 px down.
     */
    private int[] scrollbarThumb(Layout layout) {
        int top = layout.rowY();
        int bottom = layout.rowY() + MAX_VISIBLE * layout.rowHeight() - 3;
        int range = Math.max(1, rows.size() - MAX_VISIBLE);
        int height = Math.max(10, ((bottom - top) * MAX_VISIBLE) / Math.max(1, rows.size()));
        int y = top + ((bottom - top - height) * scroll) / range;
        return new int[]{y, y + height};
    }

    private void setScrollFromScrollbar(int thumbTop, Layout layout) {
        int top = layout.rowY();
        int bottom = layout.rowY() + MAX_VISIBLE * layout.rowHeight() - 3;
        int[] current = scrollbarThumb(layout);
        int travel = Math.max(1, bottom - top - (current[1] - current[0]));
        int max = Math.max(0, rows.size() - MAX_VISIBLE);
        // This is the inverse of scrollbarThumb. Using the same example (travel 91, max 4), a
        // thumb top 45 px down gives round(180/91) = 2.
        int next = Math.round((float) ((thumbTop - top) * max) / travel);
        if (next != scroll) {
            scroll = Mth.m_14045_(next, 0, max);
            refreshBoard(false);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // What follows is drawn inside the UI scale and zoom, with the pose pushed and shifted by
        // the top-panel offset. The pose is popped again before the widgets that are not
        // MissionButtons are drawn.
        m_280273_(graphics);
        int uiMouseX = (int) Math.round(toUiX(mouseX));
        int uiMouseY = (int) Math.round(toUiY(mouseY));
        beginUiScale(graphics);
        applyZoom(graphics, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, getTopPanelSwitchOffset(partialTick), 0.0F);

        Layout layout = layout();
        drawCleanFrame(graphics, layout);
        graphics.m_280430_(f_96547_, tr("gui.dragonminez.missions.brand"), layout.left() + 10, layout.top() + 9,
                ChampionsMenuTheme.accent());
        graphics.m_280430_(f_96547_, tr("gui.dragonminez.missions.subtitle"), layout.left() + 10, layout.top() + 23,
                0xFFB8C5E0);

        // Finds the earliest reset time still in the future among the rows. It is 0 when there is
        // none, and then no countdown is drawn. Native rows carry 0, so they never count.
        long reset = rows.stream().mapToLong(Row::resetAt)
                .filter(value -> value > System.currentTimeMillis()).min().orElse(0);
        if (reset > 0) {
            Component resetText = tr("gui.dragonminez.missions.reset",
                    formatCountdown(reset - System.currentTimeMillis()));
            graphics.m_280430_(f_96547_, resetText,
                    layout.right() - f_96547_.m_92852_(resetText) - 10, layout.top() + 10, 0xFFB8C5E0);
        }

        int contentLeft = layout.left() + 7;
        int contentTop = layout.rowY() - 1;
        // Leaves out the scrollbar column when rows overflow, so cards are cut off before the bar.
        int contentRight = layout.right() - (rows.size() > MAX_VISIBLE ? 21 : 7);
        int contentBottom = layout.footerY() - 4;
        // The corners are run through the current pose matrix. The clip rectangle then matches
        // where the scaled, zoomed and shifted content actually lands.
        Matrix4f transform = graphics.m_280168_().m_85850_().m_252922_();
        Vector3f clipStart = transform.transformPosition(new Vector3f(contentLeft, contentTop, 0));
        Vector3f clipEnd = transform.transformPosition(new Vector3f(contentRight, contentBottom, 0));
        graphics.m_280588_(
                (int) Math.floor(clipStart.x), (int) Math.floor(clipStart.y),
                (int) Math.ceil(clipEnd.x), (int) Math.ceil(clipEnd.y));
        graphics.m_280168_().m_85836_();
        float progress = contentTransitionProgress();
        // The content starts 8 px to the right and eases to its place as progress goes from 0 to
        // 1.
        graphics.m_280168_().m_252880_((1.0F - progress) * 8.0F, 0.0F, 0.0F);
        drawRows(graphics, layout);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();

        drawScrollbar(graphics, layout);
        graphics.m_280430_(f_96547_, tr("gui.dragonminez.missions.tracked",
                        ChampionsMissionClientState.tracked().size(), MAX_VISIBLE),
                layout.left() + 88, layout.footerY() + 5, 0xFF8C9DAC);
        if (rows.size() > MAX_VISIBLE) {
            Component scrollHint = tr("gui.dragonminez.missions.scroll_hint");
            graphics.m_280430_(f_96547_, scrollHint,
                    layout.right() - f_96547_.m_92852_(scrollHint) - 9, layout.footerY() + 5, 0xFF6479A5);
        }

        // During a transition the pointer is passed as Integer.MIN_VALUE, so no widget is drawn as
        // hovered.
        int hoverX = isMenuTransitioning() ? Integer.MIN_VALUE : uiMouseX;
        int hoverY = isMenuTransitioning() ? Integer.MIN_VALUE : uiMouseY;
        // MissionButtons are drawn while the panel offset is still applied, so they move with the
        // panel. Other widgets are drawn after the pop and the colour reset, without that offset.
        for (Renderable widget : this.f_169369_) {
            if (widget instanceof MissionButton) {
                widget.m_88315_(graphics, hoverX, hoverY, partialTick);
            }
        }
        graphics.m_280168_().m_85849_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        for (Renderable widget : this.f_169369_) {
            if (!(widget instanceof MissionButton)) {
                widget.m_88315_(graphics, hoverX, hoverY, partialTick);
            }
        }
        endUiScale(graphics);
    }

    /**
     * Returns 1 when no transition is pending. Otherwise it returns the smoothstep t²(3−2t) of the
     * elapsed fraction, so t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
     */
    private float contentTransitionProgress() {
        if (!contentTransitionPending) {
            return 1.0F;
        }
        float t = Mth.m_14036_((System.currentTimeMillis() - contentTransitionStart)
                / (float) CONTENT_ANIMATION_MS, 0.0F, 1.0F);
        if (t >= 1.0F) {
            contentTransitionPending = false;
        }
        return t * t * (3.0F - 2.0F * t);
    }

    private void drawCleanFrame(GuiGraphics graphics, Layout layout) {
        int x = layout.left();
        int y = layout.top();
        int right = layout.right();
        int bottom = layout.bottom();
        ChampionsMenuTheme.panel(graphics, x, y, right - x, bottom - y);
    }

    private void drawRows(GuiGraphics graphics, Layout layout) {
        int visible = Math.min(MAX_VISIBLE, Math.max(0, rows.size() - scroll));
        for (int i = 0; i < visible; i++) {
            Row row = rows.get(scroll + i);
            int y = layout.rowY() + i * layout.rowHeight();
            // Each slot starts 30 ms after the one above it and takes 170 ms to settle, easing
            // from 7 px to the right. Slot 2 starts moving 60 ms after cardAnimationStart.
            float entry = Mth.m_14036_((System.currentTimeMillis()
                    - cardAnimationStart - i * 30L) / 170.0F, 0.0F, 1.0F);
            entry = entry * entry * (3.0F - 2.0F * entry);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_((1.0F - entry) * 7.0F, 0.0F, 0.0F);
            int cardRight = layout.right() - (rows.size() > MAX_VISIBLE ? 23 : 8);
            // The background shade goes by precedence: tracked, then native quest, then other
            // missions.
            int background = row.tracked() ? 0xFF233C3D
                    : row.sourceNative() ? 0xFF192C35 : 0xFF152630;
            ChampionsMenuTheme.plate(graphics, layout.left() + 8, y, cardRight - layout.left() - 8,
                    layout.rowHeight() - 3, 4, background);
            // A 2 px stripe on the left edge shows the accent colour when tracked, blue when
            // active, and dark otherwise.
            graphics.m_280509_(layout.left() + 8, y, layout.left() + 10,
                    y + layout.rowHeight() - 3,
                    row.tracked() ? ChampionsMenuTheme.accent()
                            : row.active() ? 0xFF3C78B5 : 0xFF23365A);
            int color = row.completed() ? 0xFF72D881 : row.failed() ? 0xFFE06D6D : 0xFFE8EEF9;
            // Reserves 63 px at the right for the action button, which is 52 px wide and placed 57
            // px in. That leaves a 6 px gap before the text, and the text is never narrower than
            // 60 px.
            int actionLeft = cardRight - 63;
            int textLeft = layout.left() + 14;
            int contentRight = actionLeft - 6;
            int textWidth = Math.max(60, contentRight - textLeft);
            graphics.m_280430_(f_96547_, txt(limit(row.title(), textWidth)), layout.left() + 14, y + 3, color);
            graphics.m_280430_(f_96547_, txt(limit(row.description(), textWidth)), layout.left() + 14, y + 14, 0xFF8C9DAC);
            // Rows with a required count get a bar and an "x/y" label; all other rows show a
            // status word instead. With progress 3 of 8 on a 100 px bar, the fill is round(37.5) =
            // 38 px.
            if (row.required() > 0) {
                String count = row.progress() + "/" + row.required();
                int countWidth = f_96547_.m_92852_(txt(count));
                int barLeft = textLeft;
                // The bar stops 7 px before the count text but stays at least 10 px wide.
                int barRight = Math.max(barLeft + 10, contentRight - countWidth - 7);
                graphics.m_280509_(barLeft, y + 27, barRight, y + 30, 0xFF0A142D);
                int barWidth = Math.max(1, barRight - barLeft);
                int filled = Math.min(barWidth, Math.round(barWidth
                        * Mth.m_14036_(row.progress() / (float) Math.max(1, row.required()), 0.0F, 1.0F)));
                graphics.m_280509_(barLeft, y + 27, barLeft + filled, y + 30,
                        row.completed() ? 0xFF55C86B : 0xFFF2A43A);
                graphics.m_280430_(f_96547_, txt(count),
                        contentRight - countWidth, y + 23, 0xFFF1F4FF);
            } else {
                Component status = statusText(row.status());
                graphics.m_280430_(f_96547_, status, contentRight - f_96547_.m_92852_(status),
                        y + 22, statusColor(row));
            }
            graphics.m_280168_().m_85849_();
        }
        // Shown in the middle of the panel when the current mode and category yield no rows.
        if (rows.isEmpty()) {
            graphics.m_280653_(f_96547_, tr("gui.dragonminez.missions.empty"),
                    layout.left() + layout.width() / 2, layout.rowY() + 47, 0xFF8C9DAC);
        }
    }

    private void drawScrollbar(GuiGraphics graphics, Layout layout) {
        if (rows.size() <= MAX_VISIBLE) {
            return;
        }
        int trackTop = layout.rowY();
        int trackBottom = layout.rowY() + MAX_VISIBLE * layout.rowHeight() - 3;
        graphics.m_280509_(layout.right() - 16, trackTop, layout.right() - 11, trackBottom, 0xFF0A142D);
        int[] thumb = scrollbarThumb(layout);
        graphics.m_280509_(layout.right() - 16, thumb[0], layout.right() - 11, thumb[1], 0xFF6F84B6);
        graphics.m_280509_(layout.right() - 15, thumb[0] + 1, layout.right() - 12, thumb[1] - 1, 0xFF8EA5D6);
    }

    private Component statusText(String status) {
        // Accepts both the snapshot status names and the quest-data enum names, in any case. Null,
        // "AVAILABLE" and any unknown value fall through to the available label.
        return switch (status == null ? "" : status.toUpperCase(Locale.ROOT)) {
            case "ACTIVE", "ACCEPTED" -> tr("gui.dragonminez.missions.status.active");
            case "COMPLETE", "SUCCESS" -> tr("gui.dragonminez.missions.status.complete");
            case "FAILED", "FAILURE" -> tr("gui.dragonminez.missions.status.failed");
            default -> tr("gui.dragonminez.missions.status.available");
        };
    }

    /**
     * Colour precedence is completed, then failed, then active, with every other row in yellow.
     */
    private int statusColor(Row row) {
        if (row.completed()) {
            return 0xFF72D881;
        }
        if (row.failed()) {
            return 0xFFE06D6D;
        }
        return row.active() ? 0xFF63B7FF : 0xFFF2C45A;
    }

    private Layout layout() {
        // The panel is up to 620 by 300 and is centred. Rows start 82 px below the top, and the
        // footer sits 25 px above the bottom. At height 300 each of the four slots is (300 − 114)
        // / 4 = 46 px, so the rows end at top+266 and the footer is at top+275.
        int width = Math.min(620, getUiWidth() - 24);
        int height = Math.min(300, getUiHeight() - 112);
        int left = (getUiWidth() - width) / 2;
        int top = (getUiHeight() - height) / 2 + 2;
        return new Layout(left, top, width, height, top + 82, top + height - 25,
                (height - 114) / MAX_VISIBLE);
    }

    /**
     * Gives access to the rows of the ACTIVE view only.
     */
    static List<Row> buildRows() {
        return buildRows(BoardMode.ACTIVE);
    }

    /**
     * Combines mission snapshot rows with native quest rows and sorts them by rank, then category,
     * then id, ignoring case. The returned list is unmodifiable. Snapshot rows are trackable when
     * active and take their abandonable flag from the snapshot.
     */
    private static List<Row> buildRows(BoardMode mode) {
        List<Row> result = new ArrayList<>();
        for (MissionSnapshotS2C.WireMission mission : ChampionsMissionClientState.missions()) {
            int objective = firstObjective(mission.progress(), mission.objectives());
            // The objective index equals the size only when the objective list is empty. required
            // is then 0, and the row shows a status word instead of a bar.
            int required = objective < mission.objectives().size()
                    ? mission.objectives().get(objective).required() : 0;
            int progress = objective < mission.progress().size() ? mission.progress().get(objective) : 0;
            String status = mission.status();
            boolean active = "ACTIVE".equalsIgnoreCase(status);
            boolean completed = "COMPLETE".equalsIgnoreCase(status);
            boolean failed = "FAILED".equalsIgnoreCase(status);
            // ACTIVE keeps only ACTIVE missions, and HISTORY keeps only COMPLETE or FAILED ones.
            // Any other status appears in neither view.
            if (mode == BoardMode.ACTIVE ? !active : !(completed || failed)) {
                continue;
            }
            boolean tracked = ChampionsMissionClientState.tracked().contains(mission.id());
            result.add(new Row(
                    mission.id(), false,
                    ChampionsMissionClientState.selectedText(mission.title()),
                    ChampionsMissionClientState.selectedText(mission.description()),
                    mission.category(), status,
                    progress, required, active, completed, failed, tracked,
                    mission.id().equals(ChampionsMissionClientState.focused()),
                    active, false, mission.abandonable(), mission.resetAt()));
        }

        // Native quests are read only when a local player exists and its stats capability is
        // present. Otherwise the board holds snapshot missions alone.
        if (Minecraft.m_91087_().f_91074_ != null) {
            StatsProvider.get(StatsCapability.INSTANCE, Minecraft.m_91087_().f_91074_).ifPresent(data -> {
                PlayerQuestData quests = data.getPlayerQuestData();
                for (Map.Entry<String, Quest> entry : QuestRegistry.getClientQuests().entrySet()) {
                    Quest quest = entry.getValue();
                    String id = entry.getKey();
                    PlayerQuestData.QuestStatus status = quests.getQuestStatus(id);
                    boolean active = status == PlayerQuestData.QuestStatus.ACCEPTED;
                    boolean completed = status == PlayerQuestData.QuestStatus.SUCCESS;
                    boolean failed = status == PlayerQuestData.QuestStatus.FAILED;
                    // Quests with no status of their own enter the ACTIVE view only when
                    // isTrackableSaga accepts them.
                    boolean available = !active && !completed && !failed
                            && isTrackableSaga(quest, id, quests, data);
                    if (mode == BoardMode.ACTIVE ? !(active || available)
                            : !(completed || failed)) {
                        continue;
                    }
                    int index = firstNativeIncompleteObjective(quest, quests, id);
                    int required = index < quest.getObjectives().size()
                            ? quest.getObjectiveRequired(quests, id, index) : 0;
                    int progress = quests.getObjectiveProgress(id, index);
                    // Active and history rows keep the enum name, such as ACCEPTED, SUCCESS or
                    // FAILED. Available rows get "AVAILABLE". statusText maps all of these.
                    String rowStatus = active ? status.name()
                            : available ? "AVAILABLE" : status.name();
                    // The prefix sets native quests apart in the shared tracked set and in the
                    // focused id. A native row counts as focused when the focused id is this key,
                    // or when nothing is focused and the quest data tracks this quest.
                    String trackedKey = "native:" + id;
                    result.add(new Row(id, true, LocalizationUtil.localizedOrReadableText(quest.getTitle()),
                            LocalizationUtil.localizedOrReadableText(quest.getDescription()),
                            nativeCategory(quest),
                            rowStatus, progress, required, active, completed, failed,
                            id.equals(quests.getTrackedQuestId())
                                    || ChampionsMissionClientState.tracked().contains(trackedKey),
                            trackedKey.equals(ChampionsMissionClientState.focused())
                                    || ChampionsMissionClientState.focused() == null
                                    && id.equals(quests.getTrackedQuestId()),
                            active || available, available, active, 0L));
                }
            });
        }
        return result.stream().sorted(Comparator
                .comparingInt(MissionBoardScreen::sortRank)
                .thenComparing(Row::category, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Row::id, String.CASE_INSENSITIVE_ORDER)).toList();
    }

    /**
     * Tracked rows come first whatever their status, followed by active, available, completed and
     * failed rows.
     */
    private static int sortRank(Row row) {
        if (row.tracked()) return 0;
        if (row.active()) return 1;
        if (row.available()) return 2;
        if (row.completed()) return 3;
        if (row.failed()) return 4;
        return 5;
    }

    private static List<Row> filterCategory(List<Row> values, String category) {
        // Both "all" and null return the input list itself. Any other value keeps only rows whose
        // category matches, ignoring case.
        if (category == null || category.equals("all")) {
            return values;
        }
        return values.stream().filter(row -> category.equalsIgnoreCase(row.category())).toList();
    }

    private static List<String> categoryValues(List<Row> values) {
        // The insertion-ordered set keeps "all" first and drops duplicates after lower-casing. For
        // example, "Side", "daily" and "side" give [all, daily, side].
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add("all");
        values.stream().map(Row::category)
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.toLowerCase(Locale.ROOT))
                .sorted()
                .forEach(result::add);
        return List.copyOf(result);
    }

    private static String nativeCategory(Quest quest) {
        // Turns each quest type into the category key used for filtering and for the category
        // label lookup.
        return switch (quest.getType()) {
            case SAGA -> "saga";
            case SIDEQUEST -> "side";
            case DAILY -> "daily";
            case EVENT -> "events";
        };
    }

    private static boolean isTrackableSaga(Quest quest, String questId, PlayerQuestData quests, StatsData data) {
        // A quest is rejected when it is null, not a saga quest, or already completed.
        if (quest == null || !quest.isSagaQuest() || quests.isQuestCompleted(questId)) return false;
        for (Saga saga : QuestRegistry.getClientSagas().values()) {
            int index = -1;
            for (int i = 0; i < saga.getQuests().size(); i++) {
                // Finds the quest's position by building each saga entry's key and comparing it
                // with questId. The first saga that contains it decides the result.
                String key = PlayerQuestData.sagaQuestKey(saga.getId(), saga.getQuests().get(i).getId());
                if (key.equals(questId)) { index = i; break; }
            }
            if (index < 0) continue;
            // Accepts only when isSagaLocked returns true for the saga, the checker calls the
            // quest trackable at that position, and no non-positional start blocker is reported.
            return quests.isSagaLocked(saga.getId())
                    && QuestAvailabilityChecker.isSagaQuestTrackable(quest, saga, index, data)
                    && QuestAvailabilityChecker.describeNonPositionalStartBlocker(
                    quest, questId, Minecraft.m_91087_().f_91074_, data) == null;
        }
        return false;
    }

    /**
     * Returns the first objective whose progress is missing or below its required count. When
     * every objective is met it returns the last index, and 0 for an empty list. With required [5,
     * 3] and progress [5, 1], the result is 1.
     */
    private static int firstObjective(List<Integer> progress, List<MissionSnapshotS2C.WireObjective> objectives) {
        for (int i = 0; i < objectives.size(); i++) {
            if (i >= progress.size() || progress.get(i) < objectives.get(i).required()) {
                return i;
            }
        }
        return Math.max(0, objectives.size() - 1);
    }

    /**
     * Applies the same rule to native quests, reading both progress and required count from the
     * quest data for each index.
     */
    private static int firstNativeIncompleteObjective(Quest quest, PlayerQuestData quests, String id) {
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (quests.getObjectiveProgress(id, i) < quest.getObjectiveRequired(quests, id, i)) {
                return i;
            }
        }
        return Math.max(0, quest.getObjectives().size() - 1);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text to the width minus the
     * width of "..." (at least 1 px) and appends "...". Null gives an empty string.
     */
    private String limit(String value, int maxWidth) {
        if (value == null) {
            return "";
        }
        if (this.f_96547_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String shortened = this.f_96547_.m_92834_(value,
                Math.max(1, maxWidth - this.f_96547_.m_92895_("...")));
        return shortened + "...";
    }

    private static String formatCountdown(long millis) {
        // Minutes are not wrapped into hours: 125,000 ms gives "2:05", and 3,725,000 ms gives
        // "62:05". Negative input gives "0:00".
        long minutes = Math.max(0, millis / 60_000L);
        long seconds = Math.max(0, (millis / 1000L) % 60L);
        return minutes + ":" + String.format(Locale.ROOT, "%02d", seconds);
    }

    /**
     * The declaration order sets the order of the mode buttons.
     */
    private enum BoardMode { ACTIVE, HISTORY }

    /**
     * Built only by layout(). The mode row sits 38 px and the category row 57 px below the top,
     * both above the first card at rowY.
     */
    private record Layout(
            int left, int top, int width, int height, int rowY, int footerY, int rowHeight) {
        int right() { return left + width; }
        int bottom() { return top + height; }
        int modeY() { return top + 38; }
        int categoryY() { return top + 57; }
    }

    /**
     * sourceNative marks rows from quest data. trackable decides whether a row gets an action
     * button in ACTIVE mode. available is set only for native quests that are offered but not yet
     * accepted.
     */
    private record Row(String id, boolean sourceNative, String title, String description,
                       String category, String status, int progress, int required,
                       boolean active, boolean completed, boolean failed, boolean tracked,
                       boolean focused, boolean trackable, boolean available,
                       boolean abandonable, long resetAt) {}

    /**
     * A button that carries a selected flag and draws itself with the menu theme. It is created
     * only through missionBuilder.
     */
    private static final class MissionButton extends Button {
        private boolean selected;
        private final MenuMotion motion = new MenuMotion(0.0F);

        private MissionButton(int x, int y, int width, int height, Component message, OnPress onPress) {
            super(x, y, width, height, message, onPress, f_252438_);
        }

        public static Builder missionBuilder(Component message, OnPress onPress) {
            return new Builder(message, onPress);
        }

        private static final class Builder {
            private final Component message;
            private final OnPress onPress;
            private int x;
            private int y;
            private int width;
            private int height;
            private boolean selected;

            private Builder(Component message, OnPress onPress) {
                this.message = message;
                this.onPress = onPress;
            }

            /**
             * Every button in this screen sets bounds before build. Without it, all four values
             * stay 0.
             */
            Builder bounds(int x, int y, int width, int height) {
                this.x = x; this.y = y; this.width = width; this.height = height;
                return this;
            }

            Builder selected(boolean selected) {
                this.selected = selected;
                return this;
            }

            MissionButton build() {
                // Copies the selected flag after construction, because the constructor does not
                // take it.
                MissionButton button = new MissionButton(x, y, width, height, message, onPress);
                button.selected = selected;
                return button;
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The hover amount comes from the BaseMenuScreen's buttonHover when that field holds
            // one, and from this button's own MenuMotion otherwise. Both are fed the button's
            // enabled flag combined with its hovered check.
            float hover = Minecraft.m_91087_().f_91080_ instanceof BaseMenuScreen menu
                    ? menu.buttonHover(this, this.f_93623_ && this.m_198029_())
                    : motion.sample(this.f_93623_ && this.m_198029_() ? 1.0F : 0.0F);
            ChampionsMenuTheme.button(graphics, this.m_252754_(), this.m_252907_(),
                    this.f_93618_, this.f_93619_, hover, selected, this.f_93623_);
            Font font = Minecraft.m_91087_().f_91062_;
            // The label is fitted to the button width minus 8 px and centred. It is drawn dim when
            // the enabled flag is false.
            Component label = ChampionsMenuTheme.fit(font, this.m_6035_(), this.f_93618_ - 8);
            int labelX = this.m_252754_() + (this.f_93618_ - font.m_92852_(label)) / 2;
            graphics.m_280614_(font, label, labelX,
                    this.m_252907_() + (this.f_93619_ - font.f_92710_) / 2,
                    this.f_93623_ ? 0xFFE4EDF3 : 0xFF8C9DAC, true);
        }
    }
}

/*
 * Renders a list-based explorer over a tree of RadialNode items and handles the mouse, key and
 * text input for it. Each render rebuilds the visible list from the current path (the roots when
 * the path is empty, else the last node's children), keeps only nodes that pass shown() and
 * contain the case-insensitive query, and stores a fresh layout. The input handlers use that
 * layout and list, so layout stays null until the first render, and row indices refer to the
 * latest frame. Browsing pushes onto a path of at most eight nodes, and going back pops it, both
 * clearing the query, scroll, focus and drag state. Inside a MoreNode with an empty query,
 * dragging a row past three pixels reorders that category's options and saves the order through
 * RadialLayoutStore.
 */
package com.dragonminez.client.gui.utilitymenu;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.radial.FormPreview;
import com.dragonminez.client.gui.radial.ModelFormPreview;
import com.dragonminez.client.gui.radial.RadialLayoutStore;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.EmptyNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.client.gui.radial.nodes.ReleaseNode;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Explorer view with breadcrumbs, filtering, a detail/preview pane and drag reordering. */
public final class UtilityNavigator {
    /**
     * Breadcrumb stack: the last node is the one whose children are listed, and the header shows
     * its label.
     */
    private final Deque<RadialNode> path = new ArrayDeque<>();
    /**
     * Per-node hover animation values keyed by identity, eased toward 1 for the focused row and
     * toward 0 for the others.
     */
    private final Map<RadialNode, Float> highlights = new IdentityHashMap<>();
    private String query = "";
    private int scroll;
    /**
     * focus is an index into visible, not a screen row, and scroll is the index of the first row
     * drawn.
     */
    private int focus;
    private List<RadialNode> visible = List.of();
    private UtilityLayout.Explorer layout;
    /**
     * The sentinel differs from any real cursor position, so the first frame counts as a mouse
     * move and lets hover set focus.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    private StatsData stats;
    private Consumer<RadialNode> action;
    /**
     * pressed holds the row pressed in reorder mode, pressY is where the press began and dragY
     * follows the cursor for the insertion marker.
     */
    private RadialNode pressed;
    private double pressY;
    private double dragY;
    private boolean dragging;
    private boolean reordered;

    /**
     * Clamps focus to the last index because focus can outrun a list that shrank since it was set,
     * and returns null for an empty list.
     */
    public RadialNode selected() { return visible.isEmpty() ? null : visible.get(Math.min(focus, visible.size() - 1)); }
    public void cancelDrag() { pressed = null; dragging = false; }
    public void reset() { resetPath(); }

    /**
     * Reads and clears the flag, so each saved reorder is reported once.
     */
    public boolean consumeReorder() { boolean changed = reordered; reordered = false; return changed; }
    /**
     * A MoreNode yields its live options list, which release() edits in place. An inactive
     * ReleaseNode builds its options from stats, and any other node uses its own children.
     */
    private List<RadialNode> children(RadialNode node) {
        if (node instanceof MoreNode more) return more.options();
        if (node instanceof ReleaseNode release && !release.active(stats)) return release.buildOptions(stats);
        return node.children(stats);
    }
    /**
     * Hides EmptyNode, invisible nodes, and nodes whose cleaned label is null or blank.
     */
    private boolean shown(RadialNode node) { return !(node instanceof EmptyNode) && node.visible(stats) && node.label(stats) != null && !ChampionsMenuTheme.clean(node.label(stats)).getString().isBlank(); }

    public static Component text(String key, String fallback) { return ChampionsMenuTheme.clean(Component.m_264568_("gui.dragonminez.utility." + key, fallback)); }
    private static void label(GuiGraphics g, Component text, int x, int y, int width, int color) {
        Font font = Minecraft.m_91087_().f_91062_;
        g.m_280614_(font, ChampionsMenuTheme.fit(font, ChampionsMenuTheme.clean(text), Math.max(1, width)), x, y, color, false);
    }

    public void render(GuiGraphics g, int w, int h, int mx, int my, List<RadialNode> roots, StatsData stats, Consumer<RadialNode> action, float dt, float opacity) {
        this.stats = stats; this.action = action;
        // If any node on the path became hidden or non-interactive, the whole path is dropped and
        // the roots are listed again.
        if (path.stream().anyMatch(n -> !n.visible(stats) || !n.interactive(stats))) resetPath();
        List<RadialNode> candidates = path.isEmpty() ? roots : children(path.peekLast());
        visible = candidates.stream().filter(this::shown).filter(n -> ChampionsMenuTheme.clean(n.label(stats)).getString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))).toList();
        layout = UtilityLayout.explorer(w, h, visible.size());
        // With an empty list, focus clamps to 0. Scroll is capped at size minus rows, so 10 nodes
        // with 6 rows allow scroll values from 0 to 4.
        focus = Math.max(0, Math.min(focus, visible.size() - 1)); scroll = Math.max(0, Math.min(scroll, visible.size() - layout.rows()));
        UtilityLayout.Rect modal = layout.modal(), list = layout.list();
        ChampionsMenuTheme.panel(g, modal.x(), modal.y(), modal.width(), modal.height());
        ChampionsMenuTheme.header(g, modal.x() + 1, modal.y() + 1, modal.width() - 2, 29);
        UtilityLayout.Rect back = layout.back(); ChampionsMenuTheme.button(g, back.x(), back.y(), back.width(), back.height(), back.contains(mx, my) ? 1f : 0f, false, !path.isEmpty());
        label(g, Component.m_237113_("‹"), back.x() + 8, back.y() + 5, 12, 0xFF8C9DAC);
        Component crumb = path.isEmpty() ? Component.m_237115_("gui.dragonminez.hub.utility") : path.peekLast().label(stats);
        label(g, crumb, back.right() + 9, modal.y() + 15, modal.width() - 135, 0xFFE4EDF3);
        label(g, text("pinned", "TAB / PINNED"), modal.right() - 94, modal.y() + 15, 82, 0xFF94CFE2);
        UtilityLayout.Rect search = layout.search(); ChampionsMenuTheme.button(g, search.x(), search.y(), search.width(), search.height(), 0f, false, true);
        label(g, query.isEmpty() ? Component.m_237115_("gui.dragonminez.hub.search") : Component.m_237113_(query + "_"), search.x() + 9, search.y() + 7, search.width() - 18, 0xFF8C9DAC);

        int hovered = layout.rowAt(mx, my, scroll, visible.size());
        // Hover moves focus only when the cursor actually moved, so a still mouse does not undo
        // keyboard navigation or an earlier selection.
        if (!dragging && hovered >= 0 && (mx != lastMouseX || my != lastMouseY)) focus = hovered;
        lastMouseX = mx; lastMouseY = my;
        // Drops animation entries for nodes no longer listed, so the map does not grow across
        // browsing.
        highlights.keySet().retainAll(visible);
        for (int row = 0; row < layout.rows() && row + scroll < visible.size(); row++) {
            // Rows are spaced 28 pixels apart and drawn 25 pixels tall. rowAt, the drag marker and
            // release() rely on the same 28 pixel pitch.
            int index = row + scroll; RadialNode node = visible.get(index); int y = list.y() + row * 28;
            float hover = UtilityLayout.approach(highlights.getOrDefault(node, 0f), index == focus ? 1f : 0f, dt); highlights.put(node, hover);
            ChampionsMenuTheme.button(g, list.x(), y, list.width(), 25, hover, false, node.interactive(stats));
            if (index == focus) g.m_280509_(list.x() + 1, y + 5, list.x() + 3, y + 20, 0xFF94CFE2);
            // A gold dot marks active nodes, and a chevron marks nodes that have children to
            // browse into.
            if (node.active(stats)) g.m_280509_(list.right() - 15, y + 11, list.right() - 11, y + 15, 0xFFEBC568);
            label(g, node.label(stats), list.x() + 10, y + 9, list.width() - 34, node.interactive(stats) ? 0xFFE4EDF3 : 0xFF8C9DAC);
            if (!children(node).isEmpty()) label(g, Component.m_237113_("›"), list.right() - 10, y + 9, 8, 0xFF8C9DAC);
        }
        if (visible.isEmpty()) label(g, Component.m_237115_("gui.dragonminez.hub.no_results"), list.x() + 9, list.y() + 12, list.width() - 18, 0xFF8C9DAC);
        if (visible.size() > layout.rows()) {
            // The thumb length is proportional to the shown share of the list, with a minimum of
            // 12. For example, a 165 pixel track with 6 of 20 rows gives 49. Its offset scales
            // with scroll over the maximum scroll, so the last scroll position puts it at the
            // bottom.
            int track = list.height() - 3, thumb = Math.max(12, track * layout.rows() / visible.size());
            int thumbY = list.y() + (track - thumb) * scroll / (visible.size() - layout.rows());
            g.m_280509_(list.right() + 3, list.y(), list.right() + 4, list.bottom() - 3, 0xFF35434A);
            g.m_280509_(list.right() + 3, thumbY, list.right() + 4, thumbY + thumb, 0xFF94CFE2);
        }
        // The insertion line snaps to the row boundary nearest above the cursor, clamped from 0 to
        // rows.
        if (dragging) { int row = Math.max(0, Math.min(layout.rows(), (int) ((dragY - list.y()) / 28.0))); g.m_280509_(list.x(), list.y() + row * 28 - 1, list.right(), list.y() + row * 28, 0xFF94CFE2); }
        label(g, Component.m_237113_(visible.isEmpty() ? "0 / 0" : (focus + 1) + " / " + visible.size()), list.x() + 2, modal.bottom() - 18, list.width(), 0xFF8C9DAC);
        // The hint appears under the same condition under which click() enables reordering.
        if (path.peekLast() instanceof MoreNode && query.isEmpty()) label(g, text("reorder", "Drag to reorder"), list.x() + 52, modal.bottom() - 18, list.width() - 54, 0xFF8C9DAC);
        renderContext(g, mx, my, opacity);
        label(g, text("keys", "↑↓ Navigate   Enter Use   → Browse   Backspace Back   Tab Radial   Esc Close"), modal.x() + 4, modal.bottom() + 12, modal.width() - 8, 0xFF8C9DAC);
    }

    /**
     * The detail pane shows a model preview when the node has one and the stage is at least 36
     * pixels tall. Otherwise it lists the shown children, or failing that wraps the node's action
     * hint.
     */
    private void renderContext(GuiGraphics g, int mx, int my, float opacity) {
        UtilityLayout.Rect box = layout.detail();
        RadialNode node = selected();
        ChampionsMenuTheme.panel(g, box.x(), box.y(), box.width(), box.height());
        if (node == null) { label(g, text("filter_hint", "Backspace to edit your search"), box.x() + 12, box.y() + 20, box.width() - 24, 0xFF8C9DAC); return; }
        List<RadialNode> options = children(node).stream().filter(this::shown).toList();
        label(g, node.label(stats), box.x() + 12, box.y() + 12, box.width() - 24, 0xFFE4EDF3);
        label(g, node.stateLabel(stats), box.x() + 12, box.y() + 29, box.width() - 24, node.active(stats) ? 0xFFEBC568 : 0xFF8C9DAC);
        FormPreview preview = node.preview(stats); UtilityLayout.Rect stage = layout.preview();
        if (preview != null && stage.height() >= 36) {
            g.m_280509_(stage.x() + 12, stage.bottom() - 3, stage.right() - 12, stage.bottom() - 2, 0x554AA6B8);
            // Scale is the smallest of 48, (height − 16) / 2.3 and width / 2.2, times opacity, and
            // at least 1. A 100 by 120 stage gives about 45.2, so an opacity of 0.5 rounds to 23.
            float fit = Math.min(48f, Math.min((stage.height() - 16) / 2.3f, stage.width() / 2.2f));
            int scale = Math.max(1, Math.round(fit * opacity));
            ModelFormPreview.render(g, stage.x() + stage.width() / 2, stage.bottom() - 5, scale, stage.x() + stage.width() / 2f, stage.bottom() - 5, preview);
            if (node instanceof FormSelectNode) {
                int hintY = stage.y();
                // The hint stops once it passes 33 pixels below the stage top, so at most four 11
                // pixel lines sit above the model.
                for (var line : Minecraft.m_91087_().f_91062_.m_92923_(ChampionsMenuTheme.clean(node.actionHint(stats)), Math.max(1, stage.width() - 8))) { if (hintY > stage.y() + 33) break; g.m_280649_(Minecraft.m_91087_().f_91062_, line, stage.x() + 4, hintY, 0xFF8C9DAC, false); hintY += 11; }
            }
        } else if (!options.isEmpty()) {
            int y = stage.y() + 2;
            for (RadialNode child : options) { if (y + 18 > stage.bottom()) break; label(g, child.label(stats), stage.x() + 4, y + 4, stage.width() - 8, 0xFF8C9DAC); y += 21; }
        } else {
            int y = stage.y() + 2;
            for (var line : Minecraft.m_91087_().f_91062_.m_92923_(ChampionsMenuTheme.clean(node.actionHint(stats)), Math.max(1, stage.width() - 8))) { if (y + 9 > stage.bottom()) break; g.m_280649_(Minecraft.m_91087_().f_91062_, line, stage.x() + 4, y, 0xFF8C9DAC, false); y += 12; }
        }
        UtilityLayout.Rect button = layout.action();
        // A FormSelectNode with options gets a split button, and its right 28 pixels browse
        // instead of use. click() tests the same strip.
        boolean formBranch = node instanceof FormSelectNode && !options.isEmpty(); int actionWidth = button.width() - (formBranch ? 32 : 0);
        ChampionsMenuTheme.button(g, button.x(), button.y(), actionWidth, button.height(), button.contains(mx, my) ? 1f : 0f, false, node.interactive(stats));
        label(g, !options.isEmpty() && !(node instanceof FormSelectNode) ? text("browse", "Enter / Browse") : text("use", "Enter / Use"), button.x() + 9, button.y() + 7, actionWidth - 18, node.interactive(stats) ? 0xFF94CFE2 : 0xFF8C9DAC);
        if (formBranch) {
            ChampionsMenuTheme.button(g, button.right() - 28, button.y(), 28, button.height(), mx >= button.right() - 28 && button.contains(mx, my) ? 1f : 0f, false, node.interactive(stats));
            label(g, Component.m_237113_("→"), button.right() - 19, button.y() + 7, 16, 0xFF94CFE2);
        }
    }

    /**
     * A FormSelectNode always fires the action, even when it has children. Any other node fires
     * only if it is a leaf and browses otherwise.
     */
    private void activate() { RadialNode node = selected(); if (node == null || !node.visible(stats) || !node.interactive(stats)) return; if (node instanceof FormSelectNode || children(node).isEmpty()) action.accept(node); else browse(); }
    /**
     * Nesting stops at eight levels, and each step in clears the query and list state.
     */
    private void browse() { RadialNode node = selected(); if (node == null || !node.visible(stats) || !node.interactive(stats) || children(node).isEmpty() || path.size() >= 8) return; path.addLast(node); resetList(); }
    private void resetList() { query = ""; scroll = 0; focus = 0; pressed = null; dragging = false; visible = List.of(); highlights.clear(); }
    private void resetPath() { path.clear(); resetList(); }
    private void back() { if (!path.isEmpty()) path.removeLast(); resetList(); }

    public boolean click(double x, double y) {
        // Before the first render there is no layout to hit-test, so the click is not consumed.
        if (layout == null) return false; if (layout.back().contains(x, y)) { back(); return true; }
        if (layout.action().contains(x, y)) { if (selected() instanceof FormSelectNode && children(selected()).stream().anyMatch(this::shown) && x >= layout.action().right() - 28) browse(); else activate(); return true; }
        // Clicks outside the rows are consumed only if they land inside the modal.
        int index = layout.rowAt(x, y, scroll, visible.size()); if (index < 0) return layout.modal().contains(x, y);
        focus = index;
        // The right 22 pixels of a row browse into it rather than activate it.
        if (x >= layout.list().right() - 22 && !children(selected()).isEmpty()) { browse(); return true; }
        // In reorder mode, the press is held until release() decides between a click and a drag.
        if (path.peekLast() instanceof MoreNode && query.isEmpty()) { pressed = selected(); pressY = dragY = y; dragging = false; } else activate();
        return true;
    }
    /**
     * Movement of more than 3 pixels turns the press into a drag.
     */
    public void drag(double y) { if (pressed != null) { dragY = y; if (Math.abs(y - pressY) > 3D) dragging = true; } }
    public void release(double y) {
        if (pressed == null || layout == null) return;
        if (!dragging) activate();
        else if (path.peekLast() instanceof MoreNode more && query.isEmpty()) {
            List<RadialNode> options = more.options(); int from = options.indexOf(pressed);
            // The drop slot comes from the release y. With a list top of 40, a y of 110 and a
            // scroll of 2, floor(70 / 28) + 2 gives 4. A slot equal to the visible count means
            // append.
            int visibleTarget = Math.max(0, Math.min(visible.size(), scroll + (int) Math.floor((y - layout.list().y()) / 28.0)));
            int to = visibleTarget == visible.size() ? options.size() : options.indexOf(visible.get(visibleTarget));
            if (from >= 0 && to >= 0) {
                // Removing the source shifts later indices down by one. For example, with from 1
                // and to 4 the node lands at 3, just before the node that was at 4.
                options.remove(from); if (to > from) to--;
                options.add(Math.min(to, options.size()), pressed);
                List<String> keys = options.stream().map(RadialNode::orderKey).toList();
                // The order is stored only when every option has a non-empty key. Otherwise the
                // list stays reordered in memory but unsaved.
                if (keys.stream().noneMatch(String::isEmpty)) { RadialLayoutStore.setOrder(more.categoryKey(), keys); RadialLayoutStore.save(); reordered = true; }
            }
        }
        pressed = null; dragging = false;
    }

    public boolean key(int key) {
        // These are GLFW key codes: 257 and 335 are Enter and keypad Enter, 262 is Right, 263 is
        // Left, 264 and 265 are Down and Up, and 259 is Backspace.
        if (key == 257 || key == 335) { activate(); return true; }
        if (key == 262) { browse(); return true; }
        if (key == 263) { back(); return true; }
        if (key == 264 || key == 265) {
            focus = Math.max(0, Math.min(visible.size() - 1, focus + (key == 264 ? 1 : -1)));
            int rows = layout == null ? 1 : layout.rows();
            // Scroll follows focus so that the focused row stays within the drawn window.
            if (focus < scroll) scroll = focus; if (focus >= scroll + rows) scroll = focus - rows + 1; return true;
        }
        // offsetByCodePoints removes a whole surrogate pair. On an empty query, Backspace leaves
        // the current level instead.
        if (key == 259) { if (!query.isEmpty()) { query = query.substring(0, query.offsetByCodePoints(query.length(), -1)); scroll = 0; focus = 0; } else back(); return true; }
        return false;
    }
    /**
     * Control characters are rejected and the query is capped at 64 chars. Each new character
     * refilters from the top.
     */
    public boolean type(char c) { if (Character.isISOControl(c) || query.length() >= 64) return false; query += c; focus = 0; scroll = 0; return true; }
    /**
     * Each wheel event moves one row against the delta's sign. Focus is then pulled into the
     * visible window.
     */
    public void scroll(double delta) { int rows = layout == null ? 1 : layout.rows(); scroll = Math.max(0, Math.min(Math.max(0, visible.size() - rows), scroll - (int) Math.signum(delta))); focus = Math.max(scroll, Math.min(focus, scroll + rows - 1)); }
}

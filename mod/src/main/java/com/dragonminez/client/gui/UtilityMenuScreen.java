/*
 * Builds a radial menu from the local player's stats: entries() gathers the race's form groups,
 * the stack-form groups, a release entry, two fusion invites and every registered slot, and ring()
 * fits them into RING_SIZE places, pushing the overflow under a More entry and padding with empty
 * places. Init rebuilds the ring, and clicks turn the pointer's offset from the ring centre into a
 * place through slotAt, the same mapping the hover highlight uses. choose either runs a leaf and
 * closes the screen or switches to the explorer view, which then takes mouse, scroll, character
 * and key input through UtilityNavigator. Slots live in one static list shared by all instances.
 */
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.EmptyNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.radial.nodes.FusionInviteNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.client.gui.radial.nodes.ReleaseNode;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.client.gui.utilitymenu.UtilityHubPainter;
import com.dragonminez.client.gui.utilitymenu.UtilityLayout;
import com.dragonminez.client.gui.utilitymenu.UtilityNavigator;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.glfw.GLFW;

/**
 * The utility menu: a ring of entries around the hub (forms, power release, fusion, the slots
 * other parts add) picked by the mouse's direction from the centre, and an explorer view of the
 * same entries (Tab switches). A ring holds {@link #RING_SIZE} entries; the rest go under "More".
 */
public class UtilityMenuScreen extends Screen {
    /**
     * ring() always returns exactly this many places, so slotAt splits the circle into 45° arcs;
     * for example, 10 entries give 7 kept in the ring plus a More entry holding the other 3.
     */
    public static final int RING_SIZE = 8;
    /** Radius of the ring's dead centre: pointing inside it picks nothing. */
    public static final double DEAD_ZONE = 24.0;

    /**
     * A copy-on-write list, so entries can be built and slots copied while another registration
     * adds to it, without a ConcurrentModificationException.
     */
    private static final List<IUtilityMenuSlot> SLOTS = new CopyOnWriteArrayList<>();

    private final UtilityNavigator navigator = new UtilityNavigator();
    /**
     * Stays empty when no stats were found at init; slotAt then gets a count of 0 and returns -1,
     * so clicks pick nothing.
     */
    private List<RadialNode> ring = List.of();
    private boolean explorer;
    /**
     * The time init last ran; render turns it into elapsed seconds for the hub painter's
     * animation.
     */
    private long openedAt;

    public UtilityMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.hub.utility"));
    }

    /** Adds a slot to every utility menu opened from now on. */
    public static void addMenuSlot(IUtilityMenuSlot slot) {
        // Null and already-registered slots (by equals) are ignored.
        if (slot != null && !SLOTS.contains(slot)) {
            SLOTS.add(slot);
        }
    }

    public static List<IUtilityMenuSlot> slots() {
        // Returns an unmodifiable snapshot, so callers cannot change the registry through it.
        return List.copyOf(SLOTS);
    }

    /** Opens the menu over the game. */
    public static boolean open() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns false and opens nothing when there is no player, another screen is already open,
        // or the player has no stats.
        if (mc.f_91074_ == null || mc.f_91080_ != null || stats() == null) {
            return false;
        }
        mc.m_91152_(new UtilityMenuScreen());
        return true;
    }

    private static StatsData stats() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : StatsProvider.get(StatsCapability.INSTANCE, mc.f_91074_).orElse(null);
    }

    /** A slot another part added, as a menu entry. */
    static final class SlotNode extends AbstractRadialNode {
        private final IUtilityMenuSlot slot;
        private final int index;

        SlotNode(IUtilityMenuSlot slot, int index) {
            this.slot = slot;
            this.index = index;
        }

        @Override
        public Component label(StatsData stats) {
            // The slot is asked to render again on every query, and a null ButtonInfo hides the
            // label, the entry and its active state.
            ButtonInfo info = slot.render(stats);
            return info == null ? null : info.label();
        }

        @Override
        public ResourceLocation icon(StatsData stats) {
            return icon("slot");
        }

        @Override
        public boolean visible(StatsData stats) {
            ButtonInfo info = slot.render(stats);
            return info != null && info.visible();
        }

        @Override
        public boolean active(StatsData stats) {
            ButtonInfo info = slot.render(stats);
            return info != null && info.selected();
        }

        @Override
        public Component stateLabel(StatsData stats) {
            ButtonInfo info = slot.render(stats);
            return info == null || info.value() == null ? Component.m_237119_() : info.value();
        }

        @Override
        public void onSelect(StatsData stats) {
            slot.handle(stats, false);
        }

        @Override
        public String orderKey() {
            // The registration index is part of the key, so two slots of the same class still get
            // distinct keys.
            return "slot_" + index + "_" + slot.getClass().getSimpleName();
        }
    }

    /** Every entry of the menu for these stats, in ring order. */
    public static List<RadialNode> entries(StatsData stats) {
        List<RadialNode> out = new ArrayList<>();
        String race = stats.getCharacter().getRaceName();
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        if (groups != null) {
            for (String group : groups.keySet()) {
                out.add(FormSelectNode.group(group, false));
            }
        }
        Map<String, FormConfig> stacks = ConfigManager.getAllStackForms();
        if (stacks != null) {
            for (String group : stacks.keySet()) {
                out.add(FormSelectNode.group(group, true));
            }
        }
        out.add(new ReleaseNode());
        out.add(new FusionInviteNode(1));
        out.add(new FusionInviteNode(2));
        // Slots come last, in registration order, and each keeps its index for orderKey.
        for (int i = 0; i < SLOTS.size(); i++) {
            out.add(new SlotNode(SLOTS.get(i), i));
        }
        return out;
    }

    /**
     * The ring: the first {@link #RING_SIZE} - 1 entries and, when more remain, a "More" entry
     * holding them; short rings are filled with empty places.
     */
    public static List<RadialNode> ring(List<RadialNode> entries) {
        List<RadialNode> out = new ArrayList<>();
        // Exactly RING_SIZE entries still fit without a More entry; only a ninth entry triggers
        // the split.
        if (entries.size() <= RING_SIZE) {
            out.addAll(entries);
        } else {
            // subList returns views backed by entries, so the More node holds the tail of the same
            // list that entries() built.
            out.addAll(entries.subList(0, RING_SIZE - 1));
            out.add(new MoreNode("more", entries.subList(RING_SIZE - 1, entries.size())));
        }
        // Padding keeps every ring at RING_SIZE places so the arcs stay a fixed size; render skips
        // EmptyNode places.
        while (out.size() < RING_SIZE) {
            out.add(new EmptyNode());
        }
        return out;
    }

    /**
     * The ring place the pointer picks: the direction from the centre, clockwise from straight
     * up, each of the count places spanning an equal arc centred on its own direction; -1 inside
     * the dead centre or for an empty ring.
     */
    public static int slotAt(double dx, double dy, int count, double deadZone) {
        // The squared radius is compared, which avoids a square root, and the zero-count check
        // keeps the later division from dividing by zero.
        if (count <= 0 || dx * dx + dy * dy < deadZone * deadZone) {
            return -1;
        }
        // Screen y grows downward, so atan2(dx, -dy) gives 0° straight up and 90° to the right;
        // for example, dx 50 and dy 0 give 90°.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360.0;
        }
        double span = 360.0 / count;
        // The half-span shift centres each arc on its own direction, and the modulo folds the top
        // half-arc back to place 0; with 8 places, 350° gives floor(372.5/45) = 8, which becomes
        // 0, and 30° gives 1.
        return (int) Math.floor((angle + span / 2.0) / span) % count;
    }

    /** Centre of the ring's place i, relative to the ring's centre, at the given radius. */
    public static double[] slotCenter(int index, int count, double radius) {
        // Uses the same convention as slotAt, with place 0 straight up and the rest clockwise;
        // place 2 of 8 sits at 90°, so the result is (radius, 0).
        double angle = Math.toRadians(360.0 / count * index);
        return new double[]{Math.sin(angle) * radius, -Math.cos(angle) * radius};
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Init runs again on resize, which restarts the animation clock and rebuilds the ring from
        // the current slots and stats.
        openedAt = System.currentTimeMillis();
        StatsData stats = stats();
        ring = stats == null ? List.of() : ring(entries(stats));
    }

    /** Chooses an entry: a leaf is used and the menu closes; a branch opens in the explorer. */
    void choose(RadialNode node) {
        StatsData stats = stats();
        if (node == null || stats == null || !node.visible(stats) || !node.interactive(stats)) {
            return;
        }
        // A FormSelectNode is always run directly even if it has children; any other node with
        // children switches to the explorer instead of closing.
        if (node instanceof FormSelectNode || node.children(stats).isEmpty()) {
            node.onSelect(stats);
            m_7379_();
        } else {
            explorer = true;
        }
    }

    public boolean isExplorer() {
        return explorer;
    }

    public List<RadialNode> ring() {
        return ring;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (explorer) {
            // The navigator gets the click first, and the screen's own widgets get it only if the
            // navigator does not handle it.
            return navigator.click(mouseX, mouseY) || super.m_6375_(mouseX, mouseY, button);
        }
        // Offsets are taken from the layout's radial centre at the current screen size, the same
        // centre render uses.
        int i = slotAt(mouseX - UtilityLayout.radialX(this.f_96543_), mouseY - UtilityLayout.radialY(this.f_96544_), ring.size(), DEAD_ZONE);
        if (i >= 0) {
            choose(ring.get(i));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (explorer) {
            navigator.drag(mouseY);
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (explorer) {
            navigator.release(mouseY);
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (explorer) {
            navigator.scroll(delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        // && binds tighter than ||, so the navigator sees typed characters only in the explorer
        // view; otherwise they go straight to the default handling.
        return explorer && navigator.type(c) || super.m_5534_(c, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Tab flips between ring and explorer and resets the navigator, so each switch starts the
        // explorer fresh.
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            explorer = !explorer;
            navigator.reset();
            return true;
        }
        // The utility key is checked before the navigator, so pressing it closes the menu even
        // while the explorer is showing.
        if (KeyBinds.UTILITY_MENU.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        if (explorer && navigator.key(keyCode)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        StatsData stats = stats();
        double seconds = (System.currentTimeMillis() - openedAt) / 1000.0;
        if (stats != null && explorer) {
            // The explorer is drawn over the same ring list and uses choose as its selection
            // callback, so picking there follows the same leaf and branch rules.
            navigator.render(graphics, this.f_96543_, this.f_96544_, mouseX, mouseY, ring, stats, this::choose, 1.0F / 60.0F, 1.0F);
        } else if (stats != null) {
            int cx = Math.round(UtilityLayout.radialX(this.f_96543_));
            int cy = Math.round(UtilityLayout.radialY(this.f_96544_));
            UtilityHubPainter.draw(graphics, cx, cy, seconds);
            // The hover uses the same slotAt call and centre as mouse clicks, so the highlighted
            // label is the one a click would pick.
            int hovered = slotAt(mouseX - cx, mouseY - cy, ring.size(), DEAD_ZONE);
            for (int i = 0; i < ring.size(); i++) {
                RadialNode node = ring.get(i);
                if (node instanceof EmptyNode || !node.visible(stats)) {
                    continue;
                }
                // Labels sit 80 pixels from the centre, shifted 20 left and 4 up from their
                // place's point.
                double[] c = slotCenter(i, ring.size(), 80.0);
                graphics.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(node.label(stats)), cx + (int) c[0] - 20, cy + (int) c[1] - 4,
                        i == hovered ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
            }
        }
        // Called last, so the screen's widgets draw on top of the ring or explorer.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the menu is open.
        return false;
    }
}

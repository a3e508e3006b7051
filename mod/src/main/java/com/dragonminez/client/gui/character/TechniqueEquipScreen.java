/*
 * Lets the player pick one of eight equip slots for one technique, asks the server to put the
 * technique there, and detects success by watching the client's synced technique data. Selecting a
 * slot records its current content in expected. Confirm sends the request only if the slot still
 * holds that content. After sending, pending holds the slot until the slot shows the technique
 * (success) or 120 ticks pass (timeout). Success closes the screen 16 ticks later. Closing sets
 * closingAt: render fades the panel out and slides every widget with it, and tick switches to the
 * parent after 220 ms. Cards and Confirm stay disabled while a request is pending, after success
 * and during closing.
 */
package com.dragonminez.client.gui.character;

import com.dragonminez.champions.combat.ChampionsUltimateAttacks;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.network.C2S.EquipTechniqueC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.Iterator;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class TechniqueEquipScreen extends Screen {
    private final Screen parent;
    private final String techniqueId;
    /**
     * Construction time in nanoseconds, which drives the fade-in.
     */
    private final long opened = System.nanoTime();
    private int selected = -1;
    /**
     * Slot index waiting for the server, or -1 when nothing is in flight.
     */
    private int pending = -1;
    /**
     * Tick counter; sentAt and successAt are values of it, used to measure the timeout and the
     * delay after success.
     */
    private int age;
    private int sentAt;
    private int successAt = -1;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    /**
     * Resting top of the panel; render moves top and all widgets relative to this value.
     */
    private int anchorTop;
    /**
     * 0 means not closing; otherwise the nanoTime when closing began.
     */
    private long closingAt;
    /**
     * The selected slot's content at selection time, used to notice a change made elsewhere before
     * sending.
     */
    private String expected = "";
    /**
     * Suffix of a translation key (changed, pending, success, timeout); empty means show the
     * default prompt.
     */
    private String status = "";
    private Button confirm;
    private float opacity;

    public TechniqueEquipScreen(Screen parent, String techniqueId) {
        super(text("title"));
        this.parent = parent;
        this.techniqueId = techniqueId;
    }

    private static Component text(String key, Object... args) {
        return ChampionsMenuTheme.clean(Component.m_237110_("gui.dragonminez.equip." + key, args));
    }

    /**
     * Returns null without a player or capability, and callers treat null as empty slots.
     */
    private Techniques techniques() {
        return this.f_96541_.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_)
                .map(StatsData::getTechniques).orElse(null);
    }

    /**
     * Unknown or empty ids show the empty text. Names starting with technique. or gui. are
     * translated, and any other name is shown as literal text.
     */
    private Component name(String id) {
        Techniques ts = this.techniques();
        TechniqueData tech = ts == null ? null : ts.getUnlockedTechniques().get(id);
        if (tech == null) {
            return text("empty");
        } else {
            String name = tech.getName();
            return ChampionsMenuTheme.clean(!name.startsWith("technique.") && !name.startsWith("gui.")
                    ? Component.m_237113_(name) : Component.m_237115_(name));
        }
    }

    protected void m_7856_() {
        this.panelWidth = Math.min(440, this.f_96543_ - 16);
        this.panelHeight = Math.min(300, this.f_96544_ - 12);
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = (this.f_96544_ - this.panelHeight) / 2;
        this.anchorTop = this.top;
        // With a 480x320 screen the panel is 440x300, rows are max(18, 160/4) = 40 high, and each
        // column is 205 wide.
        int rowHeight = Math.max(18, (this.panelHeight - 140) / 4);
        int colWidth = (this.panelWidth - 30) / 2;

        // Slots 0-3 fill the left column and 4-7 the right. For example, slot 5 is column 5/4 = 1,
        // row 5%4 = 1.
        for(int i = 0; i < 8; ++i) {
            int slot = i;
            int x = this.left + 10 + i / 4 * (colWidth + 10);
            int y = this.top + 62 + i % 4 * rowHeight;
            this.m_142416_(this.new Card(x, y, colWidth, rowHeight - 4, slot));
        }

        // Kept in a field so render can update its active state and label every frame.
        this.confirm = (Button)this.m_142416_(this.new Action(this.left + this.panelWidth - 142, this.top + this.panelHeight - 29, 132, 21, text("confirm"), (b) -> this.send()));
        this.m_142416_(this.new Action(this.left + 10, this.top + this.panelHeight - 29, 92, 21, text("back"), (b) -> this.m_7379_()));
    }

    private void select(int slot) {
        // Ignored while a request is pending, after success or while closing, so the target slot
        // cannot change mid-request.
        if (this.pending < 0 && this.successAt < 0 && this.closingAt == 0L) {
            this.selected = slot;
            Techniques ts = this.techniques();
            this.expected = ts == null ? "" : ts.getEquippedSlots()[slot];
            this.status = "";
        }
    }

    private void send() {
        Techniques ts = this.techniques();
        // Does nothing when the slot already holds this technique.
        if (ts != null && this.selected >= 0 && this.pending < 0 && this.successAt < 0 && this.closingAt == 0L && !this.techniqueId.equals(ts.getEquippedSlots()[this.selected])) {
            if (!Objects.equals(this.expected, ts.getEquippedSlots()[this.selected])) {
                // The slot changed since it was picked: expected is refreshed and the changed
                // notice is shown, and the player must press confirm again.
                this.select(this.selected);
                this.status = "changed";
            } else {
                this.pending = this.selected;
                this.sentAt = this.age;
                this.status = "pending";
                NetworkHandler.sendToServer(new EquipTechniqueC2S(this.selected, this.techniqueId));
            }
        }
    }

    public void m_86600_() {
        super.m_86600_();
        ++this.age;
        if (this.closingAt != 0L && System.nanoTime() - this.closingAt > 220000000L) {
            this.f_96541_.m_91152_(this.parent);
        } else {
            Techniques ts = this.techniques();
            if (this.pending >= 0) {
                // Success comes from seeing the synced slot data change, not from a reply packet.
                if (ts != null && this.techniqueId.equals(ts.getEquippedSlots()[this.pending])) {
                    this.status = "success";
                    this.successAt = this.age;
                    this.pending = -1;
                } else if (this.age - this.sentAt > 120) {
                    this.pending = -1;
                    this.status = "timeout";
                }
            }

            // The success message stays for 16 ticks before closing starts.
            if (this.successAt >= 0 && this.age - this.successAt > 16) {
                this.m_7379_();
            }

        }
    }

    public void m_7379_() {
        // Only starts the fade-out; the screen switch happens in tick, and repeated calls do not
        // restart the timer.
        if (this.closingAt == 0L) {
            this.closingAt = System.nanoTime();
        }

    }

    public boolean m_7043_() {
        // Returning false keeps the game from pausing behind this screen.
        return false;
    }

    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        // Fade in after opening and fade out with a smoothstep curve while closing
        this.opacity = (float)(1.0D - Math.exp((double)(-Math.max(0L, System.nanoTime() - this.opened)) / 7.0E7D));
        if (this.closingAt != 0L) {
            // t reaches 1 after 220 ms, the same delay tick waits before switching screens; at t =
            // 0.5 the smoothstep factor is 0.5.
            float t = Mth.m_14036_((float)(System.nanoTime() - this.closingAt) / 2.2E8F, 0.0F, 1.0F);
            this.opacity *= 1.0F - t * t * (3.0F - 2.0F * t);
        }

        // The panel sits up to 9 pixels below its resting top while invisible. At opacity 0.5 the
        // offset is round(4.5) = 5.
        int nextTop = this.anchorTop + Math.round((1.0F - this.opacity) * 9.0F);
        int shift = nextTop - this.top;

        // Widgets are moved by the change since the last frame, so they follow the panel without
        // drifting.
        for (GuiEventListener child : this.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                widget.m_253211_(widget.m_252907_() + shift);
            }
        }

        this.top = nextTop;
        // Below this opacity nothing is drawn, and that includes the widgets.
        if (!(this.opacity < 0.025F)) {
            g.m_280509_(0, 0, this.f_96543_, this.f_96544_, this.argb(528926, 0.68F));
            ChampionsMenuTheme.plate(g, this.left - 2, this.top + 3, this.panelWidth + 4, this.panelHeight, 6, this.argb(0, 0.2F));
            ChampionsMenuTheme.plate(g, this.left, this.top, this.panelWidth, this.panelHeight, 6, this.argb(1055527, 0.98F));
            g.m_280509_(this.left + 8, this.top, this.left + this.panelWidth - 8, this.top + 1, this.argb(9752546, 0.18F));
            g.m_280509_(this.left + 8, this.top, this.left + 40, this.top + 1, this.argb(9752546, 0.7F));
            g.m_280614_(this.f_96547_, this.f_96539_, this.left + 12, this.top + 12, this.argb(9752546, 1.0F), true);
            FormattedCharSequence title = Language.m_128107_().m_5536_(this.f_96547_.m_92854_(this.name(this.techniqueId), this.panelWidth - 24));
            g.m_280649_(this.f_96547_, title, this.left + 12, this.top + 29, this.argb(16777215, 1.0F), true);

            for(int page = 0; page < 2; ++page) {
                g.m_280614_(this.f_96547_, text("page", page + 1), this.left + 12 + page * (this.panelWidth / 2), this.top + 47, this.argb(9752546, 1.0F), true);
            }

            // Uses expected rather than live data, so a slot that already held the technique when
            // picked cannot be confirmed.
            this.confirm.f_93623_ = this.selected >= 0 && this.pending < 0 && this.successAt < 0 && this.closingAt == 0L && !this.techniqueId.equals(this.expected);
            Component confirmLabel;
            if (this.pending >= 0) {
                confirmLabel = text("pending");
            } else if (this.selected >= 0 && !this.expected.isEmpty()) {
                confirmLabel = text("replace");
            } else {
                confirmLabel = text("confirm");
            }

            this.confirm.m_93666_(confirmLabel);
            // Priority order: a status message first, then the choose prompt, then either the
            // empty-slot destination text or the replacement text.
            Component message = !this.status.isEmpty() ? text(this.status) : (this.selected < 0 ? text("choose") : (this.expected.isEmpty() ? text("destination", this.selected + 1) : text("replacement", this.name(this.expected))));
            int y = this.top + this.panelHeight - 70;
            g.m_280509_(this.left + 12, y - 6, this.left + this.panelWidth - 12, y - 5, this.argb(9752546, 0.13F));
            // The before/after preview replaces the message only while a slot is selected and no
            // status is shown.
            if (this.selected >= 0 && this.status.isEmpty()) {
                this.drawFit(g, text("before").m_6881_().m_130946_("  ").m_7220_(this.name(this.expected)), this.left + 12, y, this.panelWidth - 24, 9215404);
                this.drawFit(g, text("after").m_6881_().m_130946_("  ").m_7220_(this.name(this.techniqueId)), this.left + 12, y + 13, this.panelWidth - 24, 9752546);
            } else {
                Iterator<FormattedCharSequence> lines = this.f_96547_.m_92923_(message, this.panelWidth - 24).iterator();

                while(lines.hasNext()) {
                    FormattedCharSequence line = lines.next();
                    g.m_280649_(this.f_96547_, line, this.left + 12, y, this.argb(this.status.equals("timeout") ? 16750469 : 12178398, 1.0F), true);
                    y += 10;
                    // Wrapped lines stop before they reach the button row.
                    if (y > this.top + this.panelHeight - 36) {
                        break;
                    }
                }
            }

            super.m_88315_(g, mx, my, partial);
        }
    }

    private int argb(int color, float alpha) {
        // Keeps the low 24 colour bits and sets alpha to alpha*opacity scaled to 255. For example,
        // 0.68 at full opacity gives alpha 173.
        return (int)(255.0F * Mth.m_14036_(alpha * this.opacity, 0.0F, 1.0F)) << 24 | color & 16777215;
    }

    private void drawFit(GuiGraphics g, Component label, int x, int y, int w, int color) {
        g.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, label, w), x, y, this.argb(color, 1.0F), true);
    }

    /**
     * Slot button whose press selects the slot. It reads the slot content every frame, so its
     * label, colour and tooltip follow updates from the server.
     */
    private final class Card extends Action {
        private final int slot;

        Card(int x, int y, int w, int h, int slot) {
            super(x, y, w, h, Component.m_237119_(), (b) -> TechniqueEquipScreen.this.select(slot));
            this.slot = slot;
        }

        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            // Disabled in the same states in which select ignores presses.
            this.f_93623_ = TechniqueEquipScreen.this.pending < 0 && TechniqueEquipScreen.this.successAt < 0 && TechniqueEquipScreen.this.closingAt == 0L;
            Techniques ts = TechniqueEquipScreen.this.techniques();
            String id = ts == null ? "" : ts.getEquippedSlots()[this.slot];
            this.m_93666_(TechniqueEquipScreen.text("destination", this.slot + 1).m_6881_().m_130946_(" ").m_7220_(TechniqueEquipScreen.this.name(id)));
            this.updateHover();
            this.drawFace(g, this.slot == TechniqueEquipScreen.this.selected);
            int cy = this.m_252907_() + (this.f_93619_ - TechniqueEquipScreen.this.f_96547_.f_92713_) / 2;
            ChampionsMenuTheme.plate(g, this.m_252754_() + 5, this.m_252907_() + 4, 18, this.f_93619_ - 8, 2, TechniqueEquipScreen.this.argb(792354, 0.8F));
            // Numbers each column 1-4, while the label text uses slot+1 (1-8).
            Component number = ChampionsMenuTheme.clean(Component.m_237113_("" + (this.slot % 4 + 1)));
            TechniqueEquipScreen.this.drawFit(g, number, this.m_252754_() + 5 + (18 - TechniqueEquipScreen.this.f_96547_.m_92852_(number)) / 2, cy, 14, this.slot == TechniqueEquipScreen.this.selected ? 9752546 : 9215404);
            TechniqueData tech = ts == null ? null : ts.getUnlockedTechniques().get(id);
            boolean ultimate = tech != null && ChampionsUltimateAttacks.isUltimate(tech);
            // Colour shows an empty slot, an ultimate technique or a normal one.
            TechniqueEquipScreen.this.drawFit(g, TechniqueEquipScreen.this.name(id), this.m_252754_() + 30, cy, this.f_93618_ - 38, id.isEmpty() ? 6518146 : (ultimate ? 15451496 : 15003123));
            // Marks a slot that already holds the technique being equipped.
            if (TechniqueEquipScreen.this.techniqueId.equals(id)) {
                g.m_280509_(this.m_252754_() + 2, this.m_252907_() + 5, this.m_252754_() + 3, this.m_252907_() + this.f_93619_ - 5, TechniqueEquipScreen.this.argb(8972476, 1.0F));
            }

            // A tooltip is set only when the name is too wide for the card.
            this.m_257544_(TechniqueEquipScreen.this.f_96547_.m_92852_(TechniqueEquipScreen.this.name(id)) > this.f_93618_ - 38 ? Tooltip.m_257550_(TechniqueEquipScreen.this.name(id)) : null);
        }
    }

    private class Action extends Button {
        protected float hover;
        private long frame;

        Action(int x, int y, int w, int h, Component label, OnPress press) {
            super(x, y, w, h, label, press, Button.f_252438_);
        }

        protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            this.updateHover();
            this.drawFace(g, false);
            // The label is clipped to the width minus 10 and centred in the button.
            FormattedCharSequence line = Language.m_128107_().m_5536_(TechniqueEquipScreen.this.f_96547_.m_92854_(this.m_6035_(), this.f_93618_ - 10));
            int textX = this.m_252754_() + (this.f_93618_ - TechniqueEquipScreen.this.f_96547_.m_92724_(line)) / 2;
            int textY = this.m_252907_() + (this.f_93619_ - TechniqueEquipScreen.this.f_96547_.f_92713_) / 2;
            g.m_280649_(TechniqueEquipScreen.this.f_96547_, line, textX, textY, TechniqueEquipScreen.this.argb(this.f_93623_ ? 15918782 : 7504782, 1.0F), true);
        }

        protected void drawFace(GuiGraphics g, boolean selected) {
            int color = ChampionsMenuTheme.mix(selected ? -14337463 : -15128265, -13942189, this.hover);
            ChampionsMenuTheme.plate(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, 4, TechniqueEquipScreen.this.argb(color, this.f_93623_ ? 0.95F : 0.5F));
            g.m_280509_(this.m_252754_() + 5, this.m_252907_(), this.m_252754_() + this.f_93618_ - 5, this.m_252907_() + 1, TechniqueEquipScreen.this.argb(9752546, (selected ? 0.23F : 0.06F) + this.hover * 0.1F));
            if (selected || this.hover > 0.01F) {
                g.m_280509_(this.m_252754_() + 4, this.m_252907_() + this.f_93619_ - 2, this.m_252754_() + this.f_93618_ - 4, this.m_252907_() + this.f_93619_ - 1, TechniqueEquipScreen.this.argb(9752546, selected ? 0.8F : this.hover * 0.6F));
            }

        }

        protected void updateHover() {
            long now = System.nanoTime();
            // The first frame has a dt of 0, so hover does not jump from a stale timestamp.
            double dt = this.frame == 0L ? 0.0D : (double)(now - this.frame) / 1.0E9D;
            this.frame = now;
            // Hover moves toward 1 when hovered and active, and toward 0 otherwise. dt is capped
            // at 0.1 s, and at 60 fps each frame covers about 1-exp(-0.3), roughly 26% of the
            // remaining distance.
            this.hover += (float)((this.m_198029_() && this.f_93623_ ? 1.0F - this.hover : -this.hover) * (1.0D - Math.exp(-Math.min(0.1D, dt) * 18.0D)));
        }
    }
}

/*
 * Edits a custom NPC's settings, held in one CompoundTag, across four pages (stats, AI, combat,
 * visual) and sends them to the server. rebuild recreates every widget for the current page.
 * Numbers go in edit boxes tracked in fields, while toggles and cycling buttons write straight
 * into data. capture parses the boxes back into data and must succeed before a page switch, a
 * sub-screen or a save. save sends the tag with a fresh request id, and champions$handleResult
 * accepts only the matching reply and refills data with the server's copy; the exact-values and
 * combat-tuning screens are handed the same data object.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcEditorOperation;
import com.dragonminez.champions.network.CustomNpcProfileSaveC2S;
import com.dragonminez.champions.npc.ChampionsNpcBattlePower;
import com.dragonminez.common.network.NetworkHandler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class ChampionsCustomNpcScreen extends ChampionsNpcEditorScreen implements ChampionsNpcEditorResultHandler {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 248;
    private static final int FIELD_WIDTH = 152;
    /**
     * The order sets the cycle of the target-mode button: RETALIATE, AGGRESSIVE,
     * CUSTOMNPC_FACTION, then back to RETALIATE.
     */
    private static final String[] TARGET_MODES = {"RETALIATE", "AGGRESSIVE", "CUSTOMNPC_FACTION"};
    private final Screen parent;
    private final int entityId;
    private final UUID entityUuid;
    private final UUID sessionId;
    /**
     * Edited in place and never reassigned, so the sub-screens opened with it and the reply
     * handler all work on one tag; a null argument gives an empty tag.
     */
    private final CompoundTag data;
    /**
     * Holds only the current page's edit boxes, in insertion order; emptied on every rebuild and
     * before a sub-screen is opened.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * 0 is stats, 1 AI and 2 combat; any other value shows the visual page.
     */
    private int page;
    /**
     * Id of the save awaiting a reply, or null when none is in flight; while set, further saves
     * are ignored.
     */
    private UUID pendingRequest;
    private String statusKey = "";

    private ChampionsCustomNpcScreen(Screen parent, UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        super(Component.m_237115_("gui.dragonminez.customnpc.title"), 520, 320);
        this.parent = parent;
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.sessionId = sessionId;
        this.data = data == null ? new CompoundTag() : data;
    }

    public static void open(Screen parent, UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        Minecraft.m_91087_().m_91152_(new ChampionsCustomNpcScreen(parent, sessionId, entityId, entityUuid, data));
    }

    /**
     * Captures any boxes still held before rebuilding, so typed text survives the rebuild. fields
     * is empty after a sub-screen was opened, so old boxes cannot overwrite values that screen
     * wrote into data.
     */
    protected void initEditor() {
        if (!this.fields.isEmpty()) this.capture();
        this.rebuild();
    }

    private void rebuild() {
        // Drops every widget before re-adding them, so the new boxes show only what data holds.
        this.m_169413_();
        this.fields.clear();
        int panelX = this.panelX();
        int panelY = this.panelY();
        this.tab("stats", 0, panelX - 146, panelY + 55, 132);
        this.tab("ai", 1, panelX - 146, panelY + 82, 132);
        this.tab("combat", 2, panelX - 146, panelY + 109, 132);
        this.tab("visual", 3, panelX - 146, panelY + 136, 132);
        // The enabled toggle is on every page and flips the flag in data at once; only its label
        // is refreshed, with no rebuild.
        Button enabled = ChampionsNpcButton.m_253074_(this.enabledLabel(), button -> {
            this.data.m_128379_("Enabled", !this.data.m_128471_("Enabled"));
            button.m_93666_(this.enabledLabel());
        }).m_252987_(panelX + 12, panelY + 50, 336, 20).m_253136_();
        enabled.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.customnpc.enabled.help")));
        this.m_142416_(enabled);

        if (this.page == 0) {
            // Captures first because the rebuild that follows drops the edit boxes. AUTO switches
            // to MANUAL, and any other value, unset included, switches to AUTO.
            this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237113_(this.data.m_128461_("BattlePowerMode")), button -> {
                this.capture();
                this.data.m_128359_("BattlePowerMode", "AUTO".equals(this.data.m_128461_("BattlePowerMode")) ? "MANUAL" : "AUTO");
                this.rebuild();
            }).m_252987_(panelX + 16, panelY + 200, FIELD_WIDTH, 20).m_253136_());
            this.number("AutoBPMultiplier", panelX + 184, panelY + 200);
            this.number("BattlePower", panelX + 16, panelY + 88);
            this.number("KiDamage", panelX + 184, panelY + 88);
            this.number("Defense", panelX + 16, panelY + 128);
            this.number("MaxKi", panelX + 184, panelY + 128);
            this.number("MaxPoise", panelX + 16, panelY + 168);
            this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact"), ignored -> this.openExactValues()).m_252987_(panelX + 184, panelY + 168, FIELD_WIDTH, 20).m_253136_());
        } else if (this.page == 1) {
            Button tier = ChampionsNpcButton.m_253074_(this.tierLabel(), button -> {
                // Cycles 1, 2, 3, 4, 5 and back to 1; a stored value below 1 counts as 1, so 0
                // becomes 2, and 7 gives 7 % 5 + 1 = 3.
                this.data.m_128405_("AiTier", Math.max(1, this.data.m_128451_("AiTier")) % 5 + 1);
                button.m_93666_(this.tierLabel());
            }).m_252987_(panelX + 16, panelY + 88, FIELD_WIDTH, 20).m_253136_();
            tier.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.customnpc.tier.help")));
            this.m_142416_(tier);
            this.number("AggroRange", panelX + 184, panelY + 88);
            this.number("ChaseRange", panelX + 16, panelY + 128);
            this.targetMode(panelX + 184, panelY + 128);
            this.toggle("CanFly", panelX + 16, panelY + 168);
            this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.combat_tuning"), ignored -> this.openCombatTuning()).m_252987_(panelX + 184, panelY + 168, FIELD_WIDTH, 20).m_253136_());
            Button brain = ChampionsNpcButton.m_253074_(this.brainLabel(), button -> {
                // Brain lives in the Tuning sub-tag; LEGACY becomes SAGAS and any other value,
                // unset included, becomes LEGACY.
                this.tuning().m_128359_("Brain", "LEGACY".equals(this.tuning().m_128461_("Brain")) ? "SAGAS" : "LEGACY");
                button.m_93666_(this.brainLabel());
            }).m_252987_(panelX + 16, panelY + 200, FIELD_WIDTH, 20).m_253136_();
            brain.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.customnpc.brain.help")));
            this.m_142416_(brain);
            Button importSkills = ChampionsNpcButton.m_253074_(this.importLabel(), button -> {
                this.data.m_128379_("ImportSagaTechniques", !this.data.m_128471_("ImportSagaTechniques"));
                button.m_93666_(this.importLabel());
            }).m_252987_(panelX + 184, panelY + 200, FIELD_WIDTH, 20).m_253136_();
            importSkills.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.customnpc.import.help")));
            this.m_142416_(importSkills);
        } else if (this.page == 2) {
            this.toggle("Flow", panelX + 16, panelY + 82);
            this.toggle("SuperDash", panelX + 184, panelY + 82);
            this.toggle("Clash", panelX + 16, panelY + 112);
            this.toggle("Zanzoken", panelX + 184, panelY + 112);
            this.toggle("Grab", panelX + 16, panelY + 142);
            this.number("ZanzokenChance", panelX + 184, panelY + 146);
            this.number("ZanzokenCooldown", panelX + 16, panelY + 180);
            this.number("ZanzokenDistance", panelX + 184, panelY + 180);
            this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.combat_tuning"), ignored -> this.openCombatTuning()).m_252987_(panelX + 16, panelY + 208, 328, 20).m_253136_());
        } else {
            this.toggle("KiSenseVisible", panelX + 16, panelY + 82);
            this.toggle("Lockable", panelX + 184, panelY + 82);
            this.number("NameOffsetX", panelX + 16, panelY + 118);
            this.number("NameOffsetY", panelX + 184, panelY + 118);
            this.number("NameOffsetZ", panelX + 16, panelY + 152);
            this.number("NameScale", panelX + 184, panelY + 152);
            this.number("KiSenseOffsetY", panelX + 16, panelY + 186);
            this.toggle("HitboxScalesWithSize", panelX + 184, panelY + 186);
            this.number("HitboxWidth", panelX + 16, panelY + 220);
            this.number("HitboxHeight", panelX + 184, panelY + 220);
            this.toggle("BPVisible", panelX + 16, panelY + 246);
        }
        int footerY = panelY + 277;
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.save"), b -> this.save()).m_252987_(panelX + 128, footerY, 104, 20).m_253136_());
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.back"), b -> this.m_7379_()).m_252987_(panelX + 244, footerY, 104, 20).m_253136_());
    }

    private void tab(String key, int index, int x, int y, int width) {
        Button button = ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc." + key), b -> this.switchPage(index))
                .m_252987_(x, y, width, 20)
                .m_253136_();
        // The tab of the page already shown is inactive.
        button.f_93623_ = this.page != index;
        this.m_142416_(button);
    }

    private void switchPage(int next) {
        // The switch is refused while any box holds text that won't parse, so that box stays on
        // screen in red.
        if (!this.capture()) return;
        this.page = next;
        this.rebuild();
    }

    private Component brainLabel() {
        return Component.m_237115_("gui.dragonminez.customnpc.brain." + ("LEGACY".equals(this.tuning().m_128461_("Brain")) ? "legacy" : "sagas"));
    }

    private Component tierLabel() {
        // Clamped to 1..5 so a missing or out-of-range tier still names a real key: 0 shows tier 1
        // and 9 shows tier 5.
        return Component.m_237115_("gui.dragonminez.customnpc.tier." + Math.max(1, Math.min(5, this.data.m_128451_("AiTier"))));
    }

    private Component importLabel() {
        return Component.m_237115_("gui.dragonminez.customnpc.import." + (this.data.m_128471_("ImportSagaTechniques") ? "pending" : "model"));
    }

    private void openCombatTuning() {
        if (!this.capture()) return;
        // With fields emptied, initEditor on return rebuilds without reading these old boxes, so
        // the edits the sub-screen made to the shared data are kept.
        this.fields.clear();
        Minecraft.m_91087_().m_91152_(new ChampionsNpcActionScreen(this, this.sessionId, this.entityId, this.entityUuid, this.data));
    }

    private void openExactValues() {
        if (!this.capture()) return;
        this.fields.clear();
        Minecraft.m_91087_().m_91152_(new ChampionsNpcExactScreen(this, this.sessionId, this.entityId, this.entityUuid, this.data));
    }

    private void number(String key, int x, int y) {
        EditBox box = new EditBox(this.f_96547_, x, y, FIELD_WIDTH, 20, this.fieldLabel(key));
        box.m_94199_(32);
        box.m_94144_(this.value(key));
        this.fields.put(key, box);
        this.m_142416_(box);
    }

    private void targetMode(int x, int y) {
        Button button = ChampionsNpcButton.m_253074_(this.targetModeLabel(), ignored -> {
            String current = this.targetModeValue();
            int index = 0;
            // CUSTOMNPC_FACTION is at index 2, so the next mode is (2 + 1) % 3 = 0, RETALIATE; an
            // unknown value keeps index 0 and moves on to AGGRESSIVE.
            for (int i = 0; i < TARGET_MODES.length; i++) if (TARGET_MODES[i].equals(current)) index = i;
            this.data.m_128359_("TargetMode", TARGET_MODES[(index + 1) % TARGET_MODES.length]);
            ignored.m_93666_(this.targetModeLabel());
        }).m_252987_(x, y, FIELD_WIDTH, 20).m_253136_();
        button.m_257544_(Tooltip.m_257550_(Component.m_237115_("gui.dragonminez.customnpc.field.targetmode.help")));
        this.m_142416_(button);
    }

    private void toggle(String key, int x, int y) {
        this.m_142416_(ChampionsNpcButton.m_253074_(this.toggleLabel(key), button -> {
            this.data.m_128379_(key, !this.data.m_128471_(key));
            button.m_93666_(this.toggleLabel(key));
        }).m_252987_(x, y, FIELD_WIDTH, 20).m_253136_());
    }

    private Component enabledLabel() {
        return Component.m_237115_("gui.dragonminez.customnpc.enabled").m_6881_().m_130946_(": ").m_7220_(Component.m_237115_(this.data.m_128471_("Enabled") ? "options.on" : "options.off"));
    }

    private Component toggleLabel(String key) {
        return this.fieldLabel(key).m_6881_().m_130946_(": ").m_7220_(Component.m_237115_(this.data.m_128471_(key) ? "options.on" : "options.off"));
    }

    private Component targetModeLabel() {
        return this.fieldLabel("TargetMode").m_6881_().m_130946_(": ").m_7220_(Component.m_237115_("gui.dragonminez.customnpc.target." + this.targetModeValue().toLowerCase(java.util.Locale.ROOT)));
    }

    private String targetModeValue() {
        // Trimmed and upper-cased before matching, so " aggressive " counts as AGGRESSIVE; blank
        // or unknown values fall back to RETALIATE.
        String value = this.data.m_128461_("TargetMode").trim().toUpperCase(java.util.Locale.ROOT);
        for (String option : TARGET_MODES) if (option.equals(value)) return value;
        return "RETALIATE";
    }

    private Component fieldLabel(String key) {
        // When no translation exists, the raw key is shown as literal text.
        String translation = "gui.dragonminez.customnpc.field." + key.toLowerCase(java.util.Locale.ROOT);
        return I18n.m_118936_(translation)
                ? Component.m_237115_(translation)
                : Component.m_237113_(key);
    }

    /**
     * Turns the stored value of key into its box text, undoing the unit changes that capture
     * applies.
     */
    private String value(String key) {
        if (key.equals("AutoBPMultiplier")) {
            // Kept as a string tag and shown as is; if it is absent or of another tag type, the
            // box shows 1.
            return this.data.m_128425_(key, 8) ? this.data.m_128461_(key) : "1";
        }
        if (isInteger(key)) {
            // Stored in ticks, edited in seconds
            if (key.equals("ZanzokenCooldown")) return formatDecimal(this.data.m_128451_(key) / 20.0);
            return Integer.toString(this.data.m_128451_(key));
        }
        // KiSenseOffsetY is read from the Tuning sub-tag rather than the top level; other missing
        // keys show 0.
        double value = key.equals("KiSenseOffsetY") ? this.tuning().m_128459_("KiSenseOffsetY")
                : this.data.m_128441_(key) ? this.data.m_128459_(key) : 0.0;
        // Stored as a fraction and shown as a percent, so 0.25 shows as 25.
        if (key.equals("ZanzokenChance")) value *= 100.0;
        if (!Double.isFinite(value)) value = 0.0;
        // Trailing zeros are stripped and no exponent is used, so 2.50 shows as 2.5 and 100.0 as
        // 100.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Parses every box into data and reports whether all of them succeeded. A failing box turns
     * red, but the others are still parsed and written, so data can be partly updated when this
     * returns false.
     */
    private boolean capture() {
        final boolean[] valid = {true};
        this.fields.forEach((key, box) -> {
            // Commas are accepted as decimal separators, so "1,5" parses as 1.5.
            String raw = box.m_94155_().trim().replace(',', '.');
            try {
                if (key.equals("AutoBPMultiplier")) {
                    // The text is parsed by ChampionsNpcBattlePower.multiplier and stored back as
                    // a plain decimal string; an exception there marks the box invalid.
                    this.data.m_128359_(key, ChampionsNpcBattlePower.multiplier(raw).toPlainString());
                } else if (isInteger(key)) {
                    // Converts seconds to ticks with a floor of one tick: "1.5" stores 30 and "0"
                    // stores 1.
                    if (key.equals("ZanzokenCooldown")) this.data.m_128405_(key, Math.max(1, (int) Math.round(Double.parseDouble(raw) * 20.0)));
                    else this.data.m_128405_(key, Integer.parseInt(raw));
                } else {
                    double value = Double.parseDouble(raw);
                    // Double.parseDouble accepts "NaN" and "Infinity", so those values are
                    // rejected here.
                    if (!Double.isFinite(value)) throw new NumberFormatException("non-finite");
                    // Entered as a percent, so 25 stores 0.25.
                    if (key.equals("ZanzokenChance")) value /= 100.0;
                    if (key.equals("KiSenseOffsetY")) this.tuning().m_128347_("KiSenseOffsetY", value);
                    else this.data.m_128347_(key, value);
                }
                // Restores the normal colour, so a box that was corrected loses its red.
                box.m_94202_(0xFFE0E0E0);
            } catch (RuntimeException ignored) {
                box.m_94202_(0xFFFF5555);
                valid[0] = false;
            }
        });
        return valid[0];
    }

    /**
     * These keys are stored as int tags; every other numeric key except AutoBPMultiplier is stored
     * as a double.
     */
    private static boolean isInteger(String key) {
        return key.equals("AiTier") || key.equals("BattlePower") || key.equals("ZanzokenCooldown");
    }

    private static String formatDecimal(double value) {
        if (!Double.isFinite(value)) return "0";
        return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private CompoundTag tuning() {
        // Creates an empty Tuning compound when none is present, so callers can always read and
        // write the returned tag.
        if (!this.data.m_128425_("Tuning", 10)) this.data.m_128365_("Tuning", new CompoundTag());
        return this.data.m_128469_("Tuning");
    }

    private void save() {
        // Only one save may be in flight; clicks while waiting for a reply are ignored.
        if (this.pendingRequest != null) return;
        // An invalid box stops the save before anything is sent.
        if (!this.capture()) {
            this.statusKey = "gui.dragonminez.customnpc.result.invalid_profile";
            return;
        }
        // The random id lets champions$handleResult tell this reply apart from stale or unrelated
        // ones.
        this.pendingRequest = UUID.randomUUID();
        this.statusKey = "gui.dragonminez.customnpc.result.saving";
        NetworkHandler.sendToServer(new CustomNpcProfileSaveC2S(this.sessionId, this.pendingRequest,
                this.entityId, this.entityUuid, this.data));
    }

    @Override
    public void champions$handleResult(UUID resultSession, UUID requestId, int resultEntityId, UUID resultEntityUuid,
                                       CustomNpcEditorOperation operation, boolean accepted, String messageKey,
                                       CompoundTag authoritativeData) {
        // Ignores replies for another session, request, entity or operation, and every reply when
        // no save is pending.
        if (!this.sessionId.equals(resultSession) || this.pendingRequest == null
                || !this.pendingRequest.equals(requestId) || this.entityId != resultEntityId
                || !this.entityUuid.equals(resultEntityUuid) || operation != CustomNpcEditorOperation.PROFILE_SAVE)
            return;
        // Cleared whether or not the save was accepted, so the user can save again after a
        // rejection.
        this.pendingRequest = null;
        this.statusKey = messageKey == null ? "" : messageKey;
        if (accepted && authoritativeData != null) {
            // Empties and refills the same tag instead of replacing it, so holders of data keep
            // seeing current values. The key set is copied because keys are removed while it is
            // iterated.
            for (String key : new HashSet<>(this.data.m_128431_())) this.data.m_128473_(key);
            this.data.m_128391_(authoritativeData);
            // The rebuild loads the server's values into fresh boxes, discarding any text typed
            // since the save.
            this.rebuild();
        }
    }

    public void m_7379_() {
        // Going back returns to the parent screen rather than leaving the GUI.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(this.parent);
    }

    public boolean m_7043_() {
        // The game keeps running while the editor is open.
        return false;
    }

    protected void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int panelX = this.panelX();
        int panelY = this.panelY();
        // The 156 px left column and the main panel share one background; panelX marks where the
        // main panel begins.
        graphics.m_280509_(panelX - 156, panelY, panelX + PANEL_WIDTH, panelY + this.panelHeight(), 0xF20B1724);
        graphics.m_280509_(panelX - 156, panelY, panelX - 3, panelY + this.panelHeight(), 0xFF102333);
        graphics.m_280509_(panelX - 2, panelY + 42, panelX - 1, panelY + this.panelHeight() - 12, 0xFF2A4355);
        graphics.m_280056_(this.f_96547_, "CHAMPIONS / NPC", panelX - 144, panelY + 14, 0xFFEDC975, true);
        graphics.m_280056_(this.f_96547_, "#" + this.entityId, panelX - 144, panelY + 29, 0xFF799BAF, true);
        graphics.m_280614_(this.f_96547_, this.tierLabel(), panelX - 144, panelY + 180, 0xFFEDC975, true);
        // Draws five bars, lighting each one whose index is below the stored AiTier, so tier 3
        // lights the first three.
        for (int i = 0; i < 5; i++) graphics.m_280509_(panelX - 144 + i * 25, panelY + 198, panelX - 124 + i * 25, panelY + 201, i < this.data.m_128451_("AiTier") ? 0xFFEDC975 : 0xFF2A4355);
        net.minecraft.network.chat.MutableComponent help = Component.m_237115_("gui.dragonminez.customnpc.editor.help");
        graphics.m_280554_(this.f_96547_, help, panelX - 144, panelY + 216, 130, 0xFF829CAB);
        graphics.m_280509_(panelX + 8, panelY + 76, panelX + PANEL_WIDTH - 8, panelY + this.panelHeight() - 38, 0xFF101F2D);
        graphics.m_280509_(panelX, panelY, panelX + PANEL_WIDTH, panelY + 3, 0xFFFFC52D);
        graphics.m_280614_(this.f_96547_, this.f_96539_, panelX + 16, panelY + 14, 0xFFF1DFC0, true);
        int statusColor = this.data.m_128471_("Enabled") ? 0xFF62E67A : 0xFFFF7777;
        graphics.m_280509_(panelX + 16, panelY + 54, panelX + 19, panelY + 66, statusColor);
        // Each label sits 10 px above its box and is drawn dimmer while the NPC is disabled.
        this.fields.forEach((key, box) -> graphics.m_280614_(this.f_96547_, this.fieldLabel(key), box.m_252754_(), box.m_252907_() - 10, this.data.m_128471_("Enabled") ? 0xFFB9C8EC : 0xFF8290AA, false));
        // The ResolvedBattlePower text is cut to 220 px so it stays inside the panel.
        if (this.page == 0) graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.dragonminez.customnpc.bp_preview", this.f_96547_.m_92834_(this.data.m_128461_("ResolvedBattlePower"), 220)), panelX + 16, panelY + 224, 0xFFB9C8EC, false);
        // Status text is green only for keys ending in "saved"; every other key, including the
        // saving and invalid-profile ones, shows red.
        if (!this.statusKey.isBlank()) graphics.m_280653_(this.f_96547_, Component.m_237115_(this.statusKey), this.f_96543_ / 2, panelY + this.panelHeight() - 12, this.statusKey.endsWith("saved") ? 0xFF62E67A : 0xFFFF7777);
        super.renderEditor(graphics, mouseX, mouseY, partialTick);
    }

    private int panelX() {
        // Centres the 156 px side column plus the 360 px panel and returns the panel's left edge,
        // never below 160: a width of 854 gives (854 - 360 - 156) / 2 + 156 = 325.
        return Math.max(160, (this.f_96543_ - PANEL_WIDTH - 156) / 2 + 156);
    }

    private int panelY() {
        // Centres the 312 px panel vertically, never above y = 2: a height of 480 gives 240 - 156
        // = 84.
        return Math.max(2, this.f_96544_ / 2 - this.panelHeight() / 2);
    }

    private int panelHeight() {
        return PANEL_HEIGHT + 64;
    }
}

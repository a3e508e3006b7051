/*
 * Edits per-action combat tuning for one custom NPC inside its profile tag and sends the whole
 * profile to the server. rebuild lays out one tab per action, a preset toggle, a techniques
 * button, an override toggle and text fields bound to the selected action's rule. capture parses
 * the fields back into the tag under "Tuning". Switching tabs, opening techniques and saving all
 * run capture first and stop if any field fails to parse. A save records a request id and blocks
 * further saves until a result with matching session, entity and PROFILE_SAVE operation arrives;
 * an accepted result returns to the parent screen.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcEditorOperation;
import com.dragonminez.champions.network.CustomNpcProfileSaveC2S;
import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsNpcActionDefaults;
import com.dragonminez.champions.npc.ChampionsNpcTuning;
import com.dragonminez.common.network.NetworkHandler;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ChampionsNpcActionScreen extends ChampionsNpcEditorScreen implements ChampionsNpcEditorResultHandler {
    private static final int PANEL_WIDTH = 440;
    private static final int PANEL_HEIGHT = 372;
    /**
     * The order of this array fixes each tab's position, and selected is an index into it.
     */
    private static final ChampionsNpcTuning.Action[] ACTIONS = ChampionsNpcTuning.Action.values();

    private final Screen parent;
    private final int entityId;
    private final UUID sessionId;
    private final UUID entityUuid;
    /**
     * Edited in place, handed to the technique screen and sent whole on save, so all these paths
     * see the same edits.
     */
    private final CompoundTag data;
    /**
     * Keys are the tag names that capture writes to, and insertion order keeps capture walking the
     * fields in layout order.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();

    private int selected;
    /**
     * Null while no save is waiting for a server result.
     */
    private UUID pendingRequest;
    private String statusKey = "";

    public ChampionsNpcActionScreen(Screen parent, UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        super(Component.m_237115_("gui.dragonminez.customnpc.combat_tuning"), PANEL_WIDTH, PANEL_HEIGHT);
        this.parent = parent;
        this.entityId = entityId;
        this.sessionId = sessionId;
        this.entityUuid = entityUuid;
        this.data = data == null ? new CompoundTag() : data;
    }

    @Override
    protected void initEditor() {
        // On re-init the old fields still hold the typed text, so it is written into the tag
        // before rebuild resets each field from the tag; text that fails to parse is not written
        // and is therefore lost.
        if (!fields.isEmpty()) capture();
        rebuild();
    }

    private void rebuild() {
        // Old widgets and fields are dropped so each rebuild registers only the controls of the
        // current tab.
        m_169413_();
        fields.clear();
        int x = panelX(), y = panelY(), tabWidth = 81;
        // Five tabs per row, 81 wide with a 3-pixel gap; for example i = 7 lands in column 2 of
        // row 1, at x + 178, y + 58.
        for (int i = 0; i < ACTIONS.length; i++) {
            int index = i;
            Button tab = ChampionsNpcButton.m_253074_(actionName(ACTIONS[i]), ignored -> {
                // A tab switch only happens if the current fields parse; otherwise the screen
                // stays on this action with the bad fields shown in red.
                if (capture()) { selected = index; rebuild(); }
            }).m_252987_(x + 10 + (i % 5) * (tabWidth + 3), y + 34 + (i / 5) * 24, tabWidth, 20).m_253136_();
            // The selected tab is inactive, so it cannot be clicked and draws in its disabled
            // colours.
            tab.f_93623_ = selected != i;
            m_142416_(tab);
        }

        ChampionsNpcTuning.Action action = ACTIONS[Math.max(0, Math.min(ACTIONS.length - 1, selected))];
        // actionTag may write resolved defaults into data before the fields read them.
        CompoundTag rule = actionTag(action);
        Button preset = ChampionsNpcButton.m_253074_(presetLabel(), ignored -> {
            String current = tuning().m_128461_("Preset");
            // Any value other than ADVANCED, including an unset empty string, becomes ADVANCED,
            // which matches presetLabel showing an empty value as PRESET.
            tuning().m_128359_("Preset", "ADVANCED".equalsIgnoreCase(current) ? "PRESET" : "ADVANCED");
            ignored.m_93666_(presetLabel());
        }).m_252987_(x + 10, y + 90, 204, 20).m_253136_();
        m_142416_(preset);
        m_142416_(ChampionsNpcButton.m_253074_(Component.m_237110_("gui.dragonminez.customnpc.techniques", techniqueCount()), ignored -> openTechniques()).m_252987_(x + 222, y + 90, 208, 20).m_253136_());

        // Override is a button, not a field, so capture never touches it and each click writes the
        // flag straight into the rule.
        toggle("Override", x + 12, y + 128, rule.m_128471_("Override"));
        // Chance is shown as a percentage and cooldowns as seconds; the fallbacks apply only when
        // the rule lacks the key.
        number("Chance", x + 222, y + 128, percent(rule, "Chance", 0.0), false);
        number("CooldownMin", x + 12, y + 173, seconds(rule, "CooldownMin", 20), false);
        number("CooldownMax", x + 222, y + 173, seconds(rule, "CooldownMax", 20), false);
        number("MinRange", x + 12, y + 218, decimal(rule, "MinRange", 0.0), false);
        number("MaxRange", x + 222, y + 218, decimal(rule, "MaxRange", 16.0), false);
        // These two values live on the Tuning tag, not on the action rule, so they are shared by
        // every tab; 4 and 10 ticks are shown when unset.
        rootNumber("OcclusionGraceTicks", x + 12, y + 260, Integer.toString(tuning().m_128441_("OcclusionGraceTicks") ? tuning().m_128451_("OcclusionGraceTicks") : 4));
        rootNumber("CancellationBackoffTicks", x + 222, y + 260, Integer.toString(tuning().m_128441_("CancellationBackoffTicks") ? tuning().m_128451_("CancellationBackoffTicks") : 10));

        m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.save"), ignored -> save()).m_252987_(x + 112, y + 324, 104, 20).m_253136_());
        m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.back"), ignored -> m_7379_()).m_252987_(x + 224, y + 324, 104, 20).m_253136_());
    }

    private void toggle(String key, int x, int y, boolean value) {
        m_142416_(ChampionsNpcButton.m_253074_(toggleLabel(key, value), button -> {
            // The flag is read back from the tag, so repeated clicks alternate. While Override is
            // off, each actionTag call rewrites the rule from defaults, so turning it on starts
            // from the resolved defaults.
            boolean next = !actionTag(ACTIONS[selected]).m_128471_(key);
            actionTag(ACTIONS[selected]).m_128379_(key, next);
            button.m_93666_(toggleLabel(key, next));
        }).m_252987_(x, y, 204, 20).m_253136_());
    }

    private void number(String key, int x, int y, String value, boolean integer) {
        EditBox box = new EditBox(f_96547_, x, y, 204, 20, fieldLabel(key));
        // Action fields accept at most 24 characters.
        box.m_94199_(24);
        box.m_94144_(value);
        fields.put(key, box);
        m_142416_(box);
    }

    private void rootNumber(String key, int x, int y, String value) {
        EditBox box = new EditBox(f_96547_, x, y, 204, 20, fieldLabel(key));
        // Root tick fields accept at most 8 characters.
        box.m_94199_(8);
        box.m_94144_(value);
        fields.put(key, box);
        m_142416_(box);
    }

    /**
     * Returns false if any field failed. Fields that do parse are still written, so a partial
     * failure leaves the tag partly updated.
     */
    private boolean capture() {
        boolean valid = true;
        CompoundTag rule = actionTag(ACTIONS[selected]);
        for (var entry : fields.entrySet()) {
            String key = entry.getKey();
            // A comma is taken as the decimal separator, so "1,5" parses as 1.5.
            String raw = entry.getValue().m_94155_().trim().replace(',', '.');
            try {
                double value = Double.parseDouble(raw);
                // Double.parseDouble accepts "NaN" and "Infinity", so these are rejected here.
                if (!Double.isFinite(value)) throw new NumberFormatException("non-finite");
                if (key.equals("OcclusionGraceTicks")) tuning().m_128405_(key, Math.max(0, (int) Math.round(value)));
                else if (key.equals("CancellationBackoffTicks")) tuning().m_128405_(key, Math.max(1, (int) Math.round(value)));
                else if (key.equals("Chance")) rule.m_128347_(key, clamp(value / 100.0, 0.0, 1.0));
                else if (key.startsWith("Cooldown")) rule.m_128405_(key, Math.max(1, (int) Math.round(value * 20.0)));
                else rule.m_128347_(key, value);
                // A parsed field goes back to the normal text colour, and a failed one turns red
                // below.
                entry.getValue().m_94202_(0xFFE0E0E0);
            } catch (RuntimeException ignored) {
                entry.getValue().m_94202_(0xFFFF5555);
                valid = false;
            }
        }
        return valid;
    }

    private void save() {
        // Only one save may be waiting at a time.
        if (pendingRequest != null) return;
        if (!capture()) { statusKey = "gui.dragonminez.customnpc.result.invalid_profile"; return; }
        pendingRequest = UUID.randomUUID();
        // The whole profile is sent, with every action rule and the root tuning values, not just
        // the visible tab.
        NetworkHandler.sendToServer(new CustomNpcProfileSaveC2S(sessionId, pendingRequest, entityId, entityUuid, data));
    }

    private void openTechniques() {
        if (!capture()) return;
        // The technique screen gets the same data tag and this screen as its parent, so its edits
        // are kept here.
        Minecraft.m_91087_().m_91152_(new ChampionsNpcTechniqueScreen(this, sessionId, entityId, entityUuid, data));
    }

    @Override
    public void champions$handleResult(UUID resultSession, UUID requestId, int resultEntityId, UUID resultEntityUuid, CustomNpcEditorOperation operation, boolean accepted, String messageKey, CompoundTag authoritativeData) {
        // A result is ignored unless session, request id, entity id, entity UUID and operation all
        // match the waiting save, so stale or unrelated replies change nothing.
        if (!sessionId.equals(resultSession) || pendingRequest == null || !pendingRequest.equals(requestId) || entityId != resultEntityId || !entityUuid.equals(resultEntityUuid) || operation != CustomNpcEditorOperation.PROFILE_SAVE) return;
        pendingRequest = null; statusKey = messageKey == null ? "" : messageKey;
        // A rejected save clears the pending id and shows the message, so the user can fix the
        // values and save again.
        if (accepted) m_7379_();
    }

    private CompoundTag tuning() {
        // Type 10 is the NBT compound id; a missing or wrongly typed Tuning entry is replaced with
        // an empty compound.
        if (!data.m_128425_("Tuning", 10)) data.m_128365_("Tuning", new CompoundTag());
        return data.m_128469_("Tuning");
    }

    private CompoundTag actionTag(ChampionsNpcTuning.Action action) {
        CompoundTag actions = tuning().m_128469_("Actions");
        // A fresh Actions compound is attached when missing, so the writes below land in data.
        if (!tuning().m_128425_("Actions", 10)) tuning().m_128365_("Actions", actions);
        // Rules that are not overridden always show the defaults resolved from the profile
        if (!actions.m_128425_(action.id(), 10) || !actions.m_128469_(action.id()).m_128471_("Override")) {
            // The existing rule, or an empty one, is copied, marked as not overridden, and filled
            // with defaults resolved from the current profile at its AI tier. Because this runs on
            // every call, the defaults follow later profile edits.
            CompoundTag value = actions.m_128469_(action.id()).m_6426_(); value.m_128379_("Override", false);
            ChampionsHybridNpcProfile profile = ChampionsHybridNpcProfile.load(data, null);
            ChampionsNpcTuning.ActionRule defaults = ChampionsNpcActionDefaults.resolve(profile, action, profile.aiTier());
            value.m_128347_("Chance", defaults.chance());
            value.m_128405_("CooldownMin", defaults.cooldownMinTicks()); value.m_128405_("CooldownMax", defaults.cooldownMaxTicks());
            value.m_128347_("MinRange", defaults.minRange()); value.m_128347_("MaxRange", defaults.maxRange());
            actions.m_128365_(action.id(), value);
        }
        return actions.m_128469_(action.id());
    }

    /**
     * Counts the Techniques list only when it is a list (type 9) of compounds (type 10); otherwise
     * the count is 0.
     */
    private int techniqueCount() { return tuning().m_128425_("Techniques", 9) ? tuning().m_128437_("Techniques", 10).size() : 0; }
    private Component presetLabel() { String preset = tuning().m_128461_("Preset"); if (preset.isEmpty()) preset = "PRESET"; return Component.m_237115_("gui.dragonminez.customnpc.field.combatpreset").m_6881_().m_130946_(": ").m_7220_(Component.m_237115_("gui.dragonminez.customnpc.preset." + preset.toLowerCase(Locale.ROOT))); }
    private Component toggleLabel(String key, boolean value) { return fieldLabel(key).m_6881_().m_130946_(": ").m_7220_(Component.m_237115_(value ? "options.on" : "options.off")); }
    /**
     * Falls back to the raw action id when no translation exists.
     */
    private Component actionName(ChampionsNpcTuning.Action action) { String key = "gui.dragonminez.customnpc.action." + action.id(); return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(action.id()); }
    private Component fieldLabel(String key) { String translation = "gui.dragonminez.customnpc.field." + key.toLowerCase(Locale.ROOT); return I18n.m_118936_(translation) ? Component.m_237115_(translation) : Component.m_237113_(key); }
    private static String decimal(CompoundTag tag, String key, double fallback) { double value = tag.m_128441_(key) ? tag.m_128459_(key) : fallback; return format(value); }
    private static String percent(CompoundTag tag, String key, double fallback) { double value = tag.m_128441_(key) ? tag.m_128459_(key) * 100.0 : fallback; return format(value); }
    /**
     * Ticks are shown as seconds, so 30 ticks becomes "1.5".
     */
    private static String seconds(CompoundTag tag, String key, int fallbackTicks) { double value = (tag.m_128441_(key) ? tag.m_128451_(key) : fallbackTicks) / 20.0; return format(value); }
    /**
     * Trailing zeros are stripped and plain notation is forced, so 16.0 shows as "16" and 0.25 as
     * "0.25"; a non-finite value shows as "0".
     */
    private static String format(double value) { if (!Double.isFinite(value)) value = 0.0; return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Closing returns to the parent screen instead of closing every screen.
     */
    @Override public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(parent); }
    @Override public boolean m_7043_() { return false; }

    @Override
    protected void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics); int x = panelX(), y = panelY();
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xEF0A1731); graphics.m_280509_(x, y, x + PANEL_WIDTH, y + 3, 0xFFFFC52D);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 10, 0xFFFFC52D);
        graphics.m_280614_(f_96547_, actionName(ACTIONS[selected]), x + 14, y + 115, 0xFFB9C8EC, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.dragonminez.customnpc.combat_tuning.help"), x + 14, y + 306, 0xFF8290AA, false);
        // A status key ending in "saved" is drawn green, and any other key red.
        if (!statusKey.isBlank()) graphics.m_280653_(f_96547_, Component.m_237115_(statusKey), f_96543_ / 2, y + 348, statusKey.endsWith("saved") ? 0xFF62E67A : 0xFFFF7777);
        // Each field's label is drawn 10 pixels above its box.
        fields.forEach((key, box) -> graphics.m_280614_(f_96547_, fieldLabel(key), box.m_252754_(), box.m_252907_() - 10, 0xFFB9C8EC, false));
        super.renderEditor(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Centres the panel but keeps it at least 4 pixels from the left edge on narrow screens, and
     * at least 2 from the top in panelY.
     */
    private int panelX() { return Math.max(4, f_96543_ / 2 - PANEL_WIDTH / 2); }
    private int panelY() { return Math.max(2, f_96544_ / 2 - PANEL_HEIGHT / 2); }
}

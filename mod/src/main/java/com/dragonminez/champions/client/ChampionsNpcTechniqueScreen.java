/*
 * Edits the per-NPC technique rules kept in the profile tag under "Tuning" → "Techniques", a list
 * of at most 16 compounds. The left column lists every id that is either already in that list or
 * in the predefined technique registry, filtered by the search box. The right side toggles and
 * edits the rule of the selected id. Box text is written straight into the shared data tag by
 * capture(), which must run before the selection changes or the boxes are rebuilt, or typed values
 * are lost. save() sends the whole tag, and only a matching reply clears the pending request.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcEditorOperation;
import com.dragonminez.champions.network.CustomNpcProfileSaveC2S;
import com.dragonminez.champions.npc.ChampionsNpcTuning;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ChampionsNpcTechniqueScreen extends ChampionsNpcEditorScreen
        implements ChampionsNpcEditorResultHandler {

    /**
     * Layout constants in pixels relative to the panel corner; the list and scrollbar span
     * MAX_ROWS * ROW_HEIGHT = 196 px starting at ROW_TOP.
     */
    private static final int PANEL_WIDTH = 520;
    private static final int PANEL_HEIGHT = 330;
    private static final int ROW_HEIGHT = 28;
    private static final int MAX_ROWS = 7;
    private static final int ROW_TOP = 62;
    private static final int FOOTER_Y = 304;

    private final Screen parent;
    private final int entityId;
    private final UUID sessionId;
    private final UUID entityUuid;
    /**
     * The profile tag that every edit mutates in place; save() sends this same object to the
     * server.
     */
    private final CompoundTag data;
    /**
     * Number boxes keyed by their NBT key in insertion order, so capture() writes each key
     * straight from its box.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();

    /**
     * Id of the technique whose rule the boxes show, or empty when nothing can be selected.
     */
    private String selectedId = "";

    private String searchText = "";
    /**
     * Index of the first visible list row, kept between 0 and maxScroll().
     */
    private int scroll;
    private boolean draggingScrollbar;
    private int dragOffset;
    /**
     * Non-null while a save awaits its reply; it blocks a second save and identifies the matching
     * result.
     */
    private UUID pendingRequest;
    /**
     * Translation key shown above the footer, empty when there is nothing to report.
     */
    private String statusKey = "";

    public ChampionsNpcTechniqueScreen(
            Screen parent, UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        super(Component.m_237115_("gui.dragonminez.customnpc.techniques_title"),
                PANEL_WIDTH, PANEL_HEIGHT);
        this.parent = parent;
        this.entityId = entityId;
        this.sessionId = sessionId;
        this.entityUuid = entityUuid;
        // A null profile becomes an empty tag so tuning() and techniqueList() can create their
        // sub-tags on it.
        this.data = data == null ? new CompoundTag() : data;
        // Starts on the first id in sorted order, if any exists.
        List<String> ids = availableIds();
        if (!ids.isEmpty()) {
            selectedId = ids.get(0);
        }
    }

    @Override
    protected void initEditor() {
        // When boxes already exist, their text is written into the rule first, because rebuild()
        // throws the old boxes away.
        if (!fields.isEmpty()) {
            capture();
        }
        rebuild();
    }

    private void rebuild() {
        m_169413_();
        fields.clear();
        List<String> ids = filteredIds();
        // If the filter hides the current selection, the first visible id takes its place; with
        // nothing visible the old selection is kept.
        if (!ids.contains(selectedId) && !ids.isEmpty()) selectedId = ids.get(0);

        int x = panelX();
        int y = panelY();
        EditBox search = new EditBox(this.f_96547_, x + 12, y + 36, 210, 20,
                Component.m_237115_("gui.dragonminez.customnpc.field.search"));
        search.m_94199_(64);
        search.m_94144_(searchText);
        // Unchanged text is ignored. The old search is captured before the query changes, and the
        // boxes are rebuilt only when the selection has to move.
        search.m_94151_(value -> {
            if (value.equals(searchText)) return;
            capture();
            searchText = value;
            scroll = 0;
            List<String> visible = filteredIds();
            if (!visible.contains(selectedId)) {
                selectedId = visible.isEmpty() ? "" : visible.get(0);
                // The boxes are rebuilt for the new selection, and typing goes on in the new
                // search box, which rebuild() adds first.
                rebuild();
                m_7522_(m_6702_().get(0));
            }
        });
        m_142416_(search);
        m_142416_(ChampionsNpcButton.m_253074_(
                        toggleLabel(),
                        button -> toggleSelected())
                .m_252987_(x + 270, y + ROW_TOP, 228, 20)
                .m_253136_());

        m_142416_(ChampionsNpcButton.m_253074_(
                        Component.m_237115_("gui.dragonminez.customnpc.save"),
                        button -> save())
                .m_252987_(x + 270, y + FOOTER_Y, 108, 20)
                .m_253136_());
        m_142416_(ChampionsNpcButton.m_253074_(
                        Component.m_237115_("gui.back"),
                        button -> m_7379_())
                .m_252987_(x + 390, y + FOOTER_Y, 108, 20)
                .m_253136_());

        CompoundTag selected = selectedRule();
        // Each box shows the stored value or the same defaults used elsewhere; Cooldown is stored
        // in ticks and shown in seconds, so the 40-tick default reads "2".
        number("Weight", x + 270, y + 108, integer(selected, "Weight", 1));
        number("MinRange", x + 270, y + 152, decimal(selected, "MinRange", 4.5));

        number("MaxRange", x + 390, y + 152, decimal(selected, "MaxRange", 44.0));
        number("DamageMultiplier", x + 270, y + 204, decimal(selected, "DamageMultiplier", 1.0));
        number("CostMultiplier", x + 390, y + 204, decimal(selected, "CostMultiplier", 1.0));
        number("Cooldown", x + 270, y + 256, seconds(selected, "Cooldown", 40));
    }

    private void number(String key, int x, int y, String value) {
        EditBox box = new EditBox(this.f_96547_, x, y, 106, 20, fieldLabel(key));
        box.m_94199_(16);
        box.m_94144_(value);
        // Whether the box takes input follows from whether any technique is selected.
        box.f_93623_ = !selectedId.isEmpty();
        fields.put(key, box);
        m_142416_(box);
    }

    /**
     * Removes the rule when present, otherwise appends a default rule, but only while the list
     * holds fewer than 16; at 16 nothing changes. Rebuilding refreshes the toggle label and the
     * box values.
     */
    private void toggleSelected() {
        if (selectedId.isEmpty()) return;
        ListTag list = techniqueList();
        int index = indexOf(list, selectedId);
        if (index >= 0) {
            list.remove(index);
        } else if (list.size() < 16) {
            ChampionsNpcTuning.TechniqueRule rule =
                    ChampionsNpcTuning.TechniqueRule.defaults(namespaced(selectedId));
            list.add(toTag(rule));
        }
        rebuild();
    }

    /**
     * Returns true without checking when the selection has no rule in the list, since
     * selectedRule() would then be a detached default and writes to it would be lost.
     */
    private boolean capture() {
        if (selectedId.isEmpty() || !isEnabled(selectedId)) return true;
        boolean valid = true;
        CompoundTag rule = selectedRule();
        for (Map.Entry<String, EditBox> entry : fields.entrySet()) {
            String key = entry.getKey();
            // A comma is accepted as the decimal separator, so "1,5" parses as 1.5.
            String raw = entry.getValue().m_94155_().trim().replace(',', '.');
            try {
                double value = Double.parseDouble(raw);
                if (!Double.isFinite(value)) throw new NumberFormatException("non-finite");
                // Weight is rounded and floored at 1, so "0.4" stores 1.
                if (key.equals("Weight")) {
                    rule.m_128405_(key, Math.max(1, (int) Math.round(value)));
                } else if (key.equals("Cooldown")) {
                    // Seconds become ticks: "2.5" stores 50, and "0.01" rounds to 0 and is raised
                    // to 1.
                    rule.m_128405_(key, Math.max(1, (int) Math.round(value * 20.0D)));
                } else {
                    rule.m_128347_(key, value);
                }
                entry.getValue().m_94202_(0xFFE0E0E0);
            } catch (RuntimeException ignored) {
                entry.getValue().m_94202_(0xFFFF5555);
                valid = false;
            }
        }
        return valid;
    }

    private void save() {
        // Ignores presses while a request is outstanding.
        if (pendingRequest != null) return;
        if (!capture()) {
            statusKey = "gui.dragonminez.customnpc.result.invalid_profile";
            return;
        }
        // A fresh request id lets champions$handleResult ignore replies to any earlier request.
        pendingRequest = UUID.randomUUID();
        NetworkHandler.sendToServer(new CustomNpcProfileSaveC2S(
                sessionId, pendingRequest, entityId, entityUuid, data));
    }

    @Override
    public void champions$handleResult(
            UUID resultSession,
            UUID requestId,
            int resultEntityId,
            UUID resultEntityUuid,
            CustomNpcEditorOperation operation,
            boolean accepted,
            String messageKey,
            CompoundTag authoritativeData) {
        // A reply counts only if its session, request id, entity id, entity UUID and operation all
        // match this screen's pending profile save.
        if (!sessionId.equals(resultSession) || pendingRequest == null
                || !pendingRequest.equals(requestId) || entityId != resultEntityId
                || !entityUuid.equals(resultEntityUuid)
                || operation != CustomNpcEditorOperation.PROFILE_SAVE) {
            return;
        }

        // Clears the pending request on rejection too, so the user can fix the values and save
        // again.
        pendingRequest = null;
        statusKey = messageKey == null ? "" : messageKey;
        if (accepted) {
            // On acceptance the screen closes through m_7379_, which captures once more and
            // returns to the parent screen.
            m_7379_();
        }
    }

    private CompoundTag tuning() {
        // Creates the "Tuning" compound (NBT type 10) when it is missing or has another type.
        if (!data.m_128425_("Tuning", 10)) data.m_128365_("Tuning", new CompoundTag());
        return data.m_128469_("Tuning");
    }

    private ListTag techniqueList() {
        // Creates "Techniques" when no list is stored under it; it is then read as a list of
        // compounds (type 10).
        if (!tuning().m_128425_("Techniques", 9)) tuning().m_128365_("Techniques", new ListTag());
        return tuning().m_128437_("Techniques", 10);
    }

    /**
     * Returns the live tag from the list when the selection is enabled, so capture() edits the
     * data directly; otherwise it returns a fresh default that is not attached anywhere.
     */
    private CompoundTag selectedRule() {
        ListTag list = techniqueList();
        int index = indexOf(list, selectedId);
        if (index >= 0) return (CompoundTag) list.get(index);
        return toTag(ChampionsNpcTuning.TechniqueRule.defaults(namespaced(selectedId)));
    }

    /**
     * First entry whose Id matches case-insensitively as given, in namespaced form, or by the part
     * after the colon; for example "Kamehameha" matches a stored "dragonminez:kamehameha" through
     * the namespaced form.
     */
    private static int indexOf(ListTag list, String id) {
        String full = namespaced(id);
        for (int i = 0; i < list.size(); i++) {
            String current = ((CompoundTag) list.get(i)).m_128461_("Id");
            if (current.equalsIgnoreCase(id) || current.equalsIgnoreCase(full)
                    || shortId(current).equalsIgnoreCase(id)) return i;
        }
        return -1;
    }

    private boolean isEnabled(String id) {
        return indexOf(techniqueList(), id) >= 0;
    }

    /**
     * The set merges stored ids, shortened to the part after the colon, with the registry keys and
     * drops duplicates; blanks are removed and the result is sorted in case-sensitive string
     * order.
     */
    private List<String> availableIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Tag value : techniqueList()) ids.add(shortId(((CompoundTag) value).m_128461_("Id")));
        ids.addAll(PredefinedTechniques.REGISTRY.keySet());
        return ids.stream().filter(candidate -> candidate != null && !candidate.isBlank())
                .sorted(Comparator.naturalOrder()).toList();
    }

    /**
     * Case-insensitive substring match on the trimmed query; a blank query keeps every id.
     */
    private List<String> filteredIds() {
        String query = searchText.trim().toLowerCase(Locale.ROOT);
        return availableIds().stream()
                .filter(value -> query.isEmpty() || value.toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    /**
     * "dragonminez:beam" becomes "beam"; null becomes "" and an id without a colon is returned
     * unchanged.
     */
    private static String shortId(String id) {
        if (id == null) return "";
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }

    /**
     * "Beam" becomes "dragonminez:beam", "other:Beam" becomes "other:beam", and a blank or null id
     * becomes "dragonminez:unknown".
     */
    private static String namespaced(String id) {
        if (id == null || id.isBlank()) return "dragonminez:unknown";
        return id.indexOf(':') >= 0 ? id.toLowerCase(Locale.ROOT)
                : "dragonminez:" + id.toLowerCase(Locale.ROOT);
    }

    /**
     * Builds a rule compound with the same keys and types that capture() and the number boxes use.
     */
    private static CompoundTag toTag(ChampionsNpcTuning.TechniqueRule rule) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Id", rule.id());
        tag.m_128405_("Weight", rule.weight());
        tag.m_128347_("MinRange", rule.minRange());
        tag.m_128347_("MaxRange", rule.maxRange());
        tag.m_128347_("DamageMultiplier", rule.damageMultiplier());
        tag.m_128347_("CostMultiplier", rule.costMultiplier());
        tag.m_128405_("Cooldown", rule.cooldownTicks());
        return tag;
    }

    private Component toggleLabel() {
        return Component.m_237115_("gui.dragonminez.customnpc.field.techniqueenabled")
                .m_6881_()
                .m_130946_(": ")
                .m_7220_(Component.m_237115_(isEnabled(selectedId) ? "options.on" : "options.off"));
    }

    private Component fieldLabel(String key) {
        String translation = "gui.dragonminez.customnpc.field.technique."
                + key.toLowerCase(Locale.ROOT);
        return I18n.m_118936_(translation)
                ? Component.m_237115_(translation)
                : Component.m_237113_(key);
    }

    private static String integer(CompoundTag tag, String key, int fallback) {
        return Integer.toString(tag.m_128441_(key) ? tag.m_128451_(key) : fallback);
    }

    private static String decimal(CompoundTag tag, String key, double fallback) {
        return format(tag.m_128441_(key) ? tag.m_128459_(key) : fallback);
    }

    /**
     * Stored ticks are divided by 20 for display, so 50 ticks shows "2.5".
     */
    private static String seconds(CompoundTag tag, String key, int fallbackTicks) {
        return format((tag.m_128441_(key) ? tag.m_128451_(key) : fallbackTicks) / 20.0D);
    }

    /**
     * Non-finite values show as 0; trailing zeros are stripped without exponent notation, so 44.0
     * shows "44" and 4.5 stays "4.5".
     */
    private static String format(double value) {
        if (!Double.isFinite(value)) value = 0.0D;
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    protected boolean editorMouseClicked(double mouseX, double mouseY, int button) {
        int x = panelX();
        int y = panelY();
        // Row under the cursor is scroll plus the whole rows below the list top; with scroll 3, a
        // click 60 px down is row 2, index 5. Edits are captured before the selection switches.
        if (mouseX >= x + 12 && mouseX < x + 238 && mouseY >= y + ROW_TOP
                && mouseY < y + ROW_TOP + MAX_ROWS * ROW_HEIGHT) {
            List<String> ids = filteredIds();
            int index = scroll + (int) ((mouseY - (y + ROW_TOP)) / ROW_HEIGHT);
            if (index >= 0 && index < ids.size()) {
                capture();
                selectedId = ids.get(index);
                rebuild();
                return true;
            }
        }
        // A press inside the scrollbar column is consumed even when there is nothing to scroll. A
        // press on the thumb starts a drag that remembers the grab point; a press elsewhere jumps
        // to that position.
        if (mouseX >= x + 244 && mouseX < x + 256 && mouseY >= y + ROW_TOP
                && mouseY < y + ROW_TOP + MAX_ROWS * ROW_HEIGHT) {
            int max = maxScroll();
            if (max > 0) {
                int thumbTop = scrollbarTop(y);
                int thumbHeight = scrollbarHeight();
                if (mouseY >= thumbTop && mouseY < thumbTop + thumbHeight) {
                    draggingScrollbar = true;
                    dragOffset = (int) mouseY - thumbTop;
                } else {
                    setScrollFromMouse(mouseY, y);
                }
            }
            return true;
        }
        return super.editorMouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean editorMouseDragged(
            double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            // mouseY - dragOffset is the new thumb top; adding half the thumb height gives the
            // centre point that setScrollFromMouse expects.
            setScrollFromMouse(mouseY - dragOffset + scrollbarHeight() / 2.0D, panelY());
            return true;
        }
        return super.editorMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    protected boolean editorMouseReleased(double mouseX, double mouseY, int button) {
        draggingScrollbar = false;
        return super.editorMouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean editorMouseScrolled(double mouseX, double mouseY, double delta) {
        int x = panelX();
        int y = panelY();
        if (mouseX >= x + 12 && mouseX < x + 238 && mouseY >= y + ROW_TOP
                && mouseY < y + ROW_TOP + MAX_ROWS * ROW_HEIGHT) {
            // Moves one row per wheel step against the sign of delta, clamped to the valid range.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.editorMouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        int max = maxScroll();
        // Home, End, Page Up and Page Down move the list by its ends or by MAX_ROWS rows; any
        // other key goes to the parent class.
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            scroll = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) {
            scroll = max;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            scroll = Math.max(0, scroll - MAX_ROWS);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            scroll = Math.min(max, scroll + MAX_ROWS);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        // Box text is captured into the shared tag before leaving, but it is only sent to the
        // server by save().
        capture();
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int x = panelX();
        int y = panelY();
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, 0xEF0A1731);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + 3, 0xFFFFC52D);
        graphics.m_280653_(f_96547_, this.f_96539_, this.f_96543_ / 2, y + 10, 0xFFFFC52D);
        // The count shown is capped at 16, the same limit toggleSelected() enforces.
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.dragonminez.customnpc.technique_count",
                        Math.min(16, techniqueList().size()),
                        16),
                x + 270, y + 42, 0xFFB9C8EC, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.dragonminez.customnpc.technique_detail_hint"),
                x + 270, y + 88, 0xFF8290AA, false);

        List<String> ids = filteredIds();

        int first = Math.min(scroll, Math.max(0, ids.size()));
        for (int row = 0; row < MAX_ROWS && first + row < ids.size(); row++) {
            String id = ids.get(first + row);
            int rowY = y + ROW_TOP + row * ROW_HEIGHT;
            boolean selected = id.equals(selectedId);
            boolean enabled = isEnabled(id);
            graphics.m_280509_(x + 12, rowY, x + 238, rowY + ROW_HEIGHT - 2,
                    selected ? 0xFF1D466B : 0xFF101F39);
            // A narrow stripe at the left edge and the On/Off text mark whether each id has a rule
            // in the list.
            graphics.m_280509_(x + 12, rowY, x + 15, rowY + ROW_HEIGHT - 2,
                    enabled ? 0xFF62E67A : 0xFF586A88);
            graphics.m_280614_(f_96547_, displayName(id), x + 22, rowY + 4,
                    enabled ? 0xFFFFFFFF : 0xFF9AA8C4, false);
            graphics.m_280614_(f_96547_,
                    Component.m_237115_(enabled ? "options.on" : "options.off"),
                    x + 193, rowY + 4, enabled ? 0xFF62E67A : 0xFF8290AA, false);
        }
        if (ids.isEmpty()) {
            graphics.m_280614_(f_96547_,
                    Component.m_237115_("gui.dragonminez.customnpc.techniques_empty"),
                    x + 24, y + 90, 0xFF8290AA, false);
        }

        if (!selectedId.isEmpty()) {
            graphics.m_280614_(f_96547_, displayName(selectedId), x + 270, y + 92, 0xFFFFC52D, false);
            KiAttackData technique = PredefinedTechniques.REGISTRY.get(namespaced(selectedId));
            CompoundTag selectedRule = selectedRule();
            // Only a registry entry whose effective utility is DAMAGE is reported as valid.
            boolean supported = technique != null
                    && technique.getEffectiveUtility() == KiAttackData.Utility.DAMAGE;
            int statusColor = supported ? 0xFF62E67A : 0xFFFF7777;
            graphics.m_280614_(f_96547_,
                    Component.m_237115_(supported
                            ? "gui.dragonminez.customnpc.technique.valid"
                            : "gui.dragonminez.customnpc.technique.invalid"),
                    x + 270, y + 282, statusColor, false);
            // Estimated cost is KiDamage (default 20, floor 0) × registry multiplier (floor 0.25)
            // × 0.15 × CostMultiplier (floor 0.05), raised to at least 5; for example, 20 × 2.0 ×
            // 0.15 × 1.0 gives 6, while a multiplier of 1.0 gives 3, which is raised to 5.
            double baseKi = data.m_128441_("KiDamage") ? Math.max(0.0D, data.m_128459_("KiDamage")) : 20.0D;
            double estimated = supported ? Math.max(5.0D,
                    baseKi * Math.max(0.25D, technique.getDamageMultiplier())
                            * 0.15D
                            * Math.max(0.05D, selectedRule.m_128459_("CostMultiplier"))) : 0.0D;
            graphics.m_280614_(f_96547_,
                    Component.m_237110_("gui.dragonminez.customnpc.technique.cost",
                            BigDecimal.valueOf(estimated).stripTrailingZeros().toPlainString()),
                    x + 360, y + 282, 0xFFB9C8EC, false);
            fields.forEach((key, box) -> graphics.m_280614_(f_96547_, fieldLabel(key),
                    box.m_252754_(), box.m_252907_() - 10, 0xFFB9C8EC, false));
        }
        if (!statusKey.isBlank()) {
            graphics.m_280653_(f_96547_, Component.m_237115_(statusKey),
                    x + PANEL_WIDTH / 2 + 124, y + FOOTER_Y - 12,
                    statusKey.endsWith("saved") ? 0xFF62E67A : 0xFFFF7777);
        }
        drawScrollbar(graphics, x, y, ids.size());
        super.renderEditor(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Uses the registry name as a translation key when one exists for it, otherwise the raw id.
     */
    private Component displayName(String id) {
        KiAttackData data = PredefinedTechniques.REGISTRY.get(id);
        if (data != null && data.getName() != null && I18n.m_118936_(data.getName())) {
            return Component.m_237115_(data.getName());
        }
        return Component.m_237113_(id);
    }

    /**
     * Centres the panel but keeps at least a 4 px margin on narrow windows; panelY does the same
     * with 2 px.
     */
    private int panelX() {
        return Math.max(4, this.f_96543_ / 2 - PANEL_WIDTH / 2);
    }

    private int panelY() {
        return Math.max(2, this.f_96544_ / 2 - PANEL_HEIGHT / 2);
    }

    /**
     * Number of rows the list can scroll; 10 ids give 3, and 7 or fewer give 0.
     */
    private int maxScroll() {
        return Math.max(0, filteredIds().size() - MAX_ROWS);
    }

    /**
     * Thumb height is proportional to the visible share of the list, with a minimum of 12; 10 ids
     * give round(196 × 0.7) = 137.
     */
    private int scrollbarHeight() {
        int track = MAX_ROWS * ROW_HEIGHT;
        return Math.max(12, (int) Math.round(track
                * (MAX_ROWS / (double) Math.max(MAX_ROWS, filteredIds().size()))));
    }

    private int scrollbarTop(int panelY) {
        int track = MAX_ROWS * ROW_HEIGHT;
        // Travel is the track height left over for the thumb; with 10 ids it is 196 − 137 = 59, so
        // scroll 3 of 3 puts the thumb 59 px down.
        int travel = Math.max(0, track - scrollbarHeight());
        return panelY + ROW_TOP
                + (maxScroll() == 0 ? 0 : (int) Math.round(travel * (scroll / (double) maxScroll())));
    }

    private void setScrollFromMouse(double mouseY, int panelY) {
        int max = maxScroll();
        if (max == 0) {
            scroll = 0;
            return;
        }
        int trackTop = panelY + ROW_TOP;
        // Travel is floored at 1 so the ratio below never divides by zero. mouseY is taken as the
        // thumb centre, so centring the thumb 29.5 px below its start with 10 ids gives ratio 0.5
        // and scroll round(1.5) = 2.
        int travel = Math.max(1, MAX_ROWS * ROW_HEIGHT - scrollbarHeight());
        double ratio = (mouseY - trackTop - scrollbarHeight() / 2.0D) / travel;
        scroll = Math.max(0, Math.min(max, (int) Math.round(ratio * max)));
    }

    private void drawScrollbar(GuiGraphics graphics, int panelX, int panelY, int itemCount) {
        // No scrollbar is drawn while every id fits, which matches maxScroll() being 0.
        if (itemCount <= MAX_ROWS) return;
        int x = panelX + 244;
        int top = panelY + ROW_TOP;
        int bottom = top + MAX_ROWS * ROW_HEIGHT;
        graphics.m_280509_(x, top, x + 8, bottom, 0xFF0B1428);
        graphics.m_280509_(x + 1, scrollbarTop(panelY), x + 7,
                scrollbarTop(panelY) + scrollbarHeight(), 0xFF62C7EE);
    }
}

/*
 * Edits eight exact stat values of one NPC, held as strings in the "Exact" compound of the editor
 * data. Each button builds a CustomNpcExactUpdateC2S tagged with a fresh request id, and only one
 * request may be pending at a time. A server reply is used only if its session, request id, entity
 * id and UUID all match. An accepted reply replaces the local data with the server's copy, then
 * closes the screen after a save or rebuilds the boxes after any other operation. Text typed into
 * the boxes survives a re-init because it is captured back into "Exact" first.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.network.CustomNpcEditorOperation;
import com.dragonminez.champions.network.CustomNpcExactUpdateC2S;
import com.dragonminez.champions.npc.ChampionsNpcExactProfileData;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class ChampionsNpcExactScreen extends ChampionsNpcEditorScreen implements ChampionsNpcEditorResultHandler {
    private static final int PANEL_WIDTH = 520;
    private static final int PANEL_HEIGHT = 346;
    private static final int FIELD_WIDTH = 238;
    /**
     * One limit serves both as the boxes' maximum length and as the length check in
     * decimalCharacters.
     */
    private static final int INPUT_MAX = 4224;
    /**
     * Array order fixes each field's grid cell: index i goes to column i % 2 and line i / 2.
     */
    private static final String[] FIELDS = {"CurrentHealth", "MaxHealth", "MeleeDamage", "RangedDamage", "KiDamage", "Defense", "Regeneration", "BattlePower"};
    private final Screen parent;
    private final UUID sessionId;
    private final UUID entityUuid;
    private final int entityId;
    private final CompoundTag data;
    /**
     * Insertion order follows FIELDS, so capture, colouring and label drawing walk the fields in
     * grid order.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Non-null while a request is waiting for its reply. It makes submit ignore further clicks.
     */
    private UUID pendingRequest;
    private String statusKey = "";

    public ChampionsNpcExactScreen(Screen parent, UUID sessionId, int entityId, UUID entityUuid, CompoundTag data) {
        super(Component.m_237115_("gui.dragonminez.customnpc.exact.title"), 520, 346);
        this.parent = parent;
        this.sessionId = sessionId;
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        // A missing tag is replaced so exact() always has a compound it can create "Exact" in.
        this.data = data == null ? new CompoundTag() : data;
    }

    @Override
    protected void initEditor() {
        // On re-init, such as after a resize, the current box text is applied to "Exact" first so
        // the rebuilt boxes show what was typed, not the older data.
        if (!this.fields.isEmpty()) {
            this.exact().m_128391_(this.capturedExact());
        }
        this.rebuild();
    }

    private void rebuild() {
        this.m_169413_();
        // The map is emptied so that a rebuild never leaves stale boxes behind in capture or
        // colouring.
        this.fields.clear();
        int x = this.panelX();
        int y = this.panelY();
        CompoundTag exact = this.exact();
        for (int row = 0; row < FIELDS.length; row++) {
            String key = FIELDS[row];
            // For example, "KiDamage" is index 4, so it sits in column 0 at x + 16 and y + 70 + 2
            // * 42 = y + 154.
            this.number(key, x + 16 + (row % 2) * 248, y + 70 + (row / 2) * 42, exact.m_128461_(key));
        }
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact.save"), b -> this.saveExact()).m_252987_(x + 16, y + 310, 94, 20).m_253136_());
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact.clear"), b -> this.submit(CustomNpcEditorOperation.EXACT_CLEAR, new CompoundTag())).m_252987_(x + 114, y + 310, 94, 20).m_253136_());
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact.import_native"), b -> this.submit(CustomNpcEditorOperation.EXACT_IMPORT_NATIVE, new CompoundTag())).m_252987_(x + 212, y + 310, 102, 20).m_253136_());
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact.full_heal"), b -> this.submit(CustomNpcEditorOperation.EXACT_FULL_HEAL, new CompoundTag())).m_252987_(x + 318, y + 310, 94, 20).m_253136_());
        this.m_142416_(ChampionsNpcButton.m_253074_(Component.m_237115_("gui.dragonminez.customnpc.exact.back"), b -> this.m_7379_()).m_252987_(x + 416, y + 310, 88, 20).m_253136_());
    }

    private void number(String key, int x, int y, String value) {
        EditBox box = new EditBox(this.f_96547_, x, y, FIELD_WIDTH, 20,
                this.fieldLabel(key));
        box.m_94199_(INPUT_MAX);
        box.m_94144_(ChampionsNpcExactProfileData.editorString(value));
        box.m_94153_(ChampionsNpcExactScreen::decimalCharacters);
        this.fields.put(key, box);
        this.m_142416_(box);
    }

    /**
     * Only digits, '+', '-', '.', ',', 'e' and 'E' may be typed. Null is rejected, and an empty
     * string passes because allMatch on no characters is true.
     */
    private static boolean decimalCharacters(String value) {
        return value != null && value.length() <= INPUT_MAX && value.chars().allMatch(ch -> ch == '+' || ch == '-' || ch == '.' || ch == ',' || ch == 'e' || ch == 'E' || ch >= '0' && ch <= '9');
    }

    /**
     * Creates an empty "Exact" compound when there is no compound-typed entry by that name, so
     * callers can read and write it without null checks.
     */
    private CompoundTag exact() {
        if (!this.data.m_128425_("Exact", 10)) {
            this.data.m_128365_("Exact", new CompoundTag());
        }
        return this.data.m_128469_("Exact");
    }

    private CompoundTag capturedExact() {
        CompoundTag exact = new CompoundTag();
        // Text is trimmed and commas become dots, so " 1,5 " is stored as "1.5".
        this.fields.forEach((key, box) -> exact.m_128359_(key, box.m_94155_().trim().replace(',', '.')));
        return exact;
    }

    /**
     * Invalid input is never sent. Instead each box is coloured with -2039584 or -43691 according
     * to isValidEditorValue.
     */
    private void saveExact() {
        CompoundTag exact = this.capturedExact();
        if (!ChampionsNpcExactProfileData.validateExact(exact)) {
            this.statusKey = "gui.dragonminez.customnpc.result.invalid_exact";
            // Each box is coloured by its own validity. When every box passes its own check, the
            // two health boxes are then marked invalid.
            this.fields.forEach((key, box) -> box.m_94202_(ChampionsNpcExactProfileData.isValidEditorValue(box.m_94155_(), isOverride(key)) ? -2039584 : -43691));
            if (this.fields.entrySet().stream().allMatch(e -> ChampionsNpcExactProfileData.isValidEditorValue(e.getValue().m_94155_(), isOverride(e.getKey())))) {
                this.fields.get("CurrentHealth").m_94202_(-43691);
                this.fields.get("MaxHealth").m_94202_(-43691);
            }
            return;
        }
        this.submit(CustomNpcEditorOperation.EXACT_SAVE, exact);
    }

    /**
     * Clicks made while a reply is pending are dropped, not queued. The status shows the saving
     * key until the reply arrives.
     */
    private void submit(CustomNpcEditorOperation operation, CompoundTag payload) {
        if (this.pendingRequest != null) {
            return;
        }
        this.pendingRequest = UUID.randomUUID();
        this.statusKey = "gui.dragonminez.customnpc.result.saving";
        NetworkHandler.sendToServer(new CustomNpcExactUpdateC2S(this.sessionId, this.pendingRequest, this.entityId, this.entityUuid, operation, payload));
    }

    @Override
    public void champions$handleResult(UUID resultSession, UUID requestId, int resultEntityId, UUID resultEntityUuid, CustomNpcEditorOperation operation, boolean accepted, String messageKey, CompoundTag authoritativeData) {
        // Replies for another session, another entity, a stale request, or arriving when nothing
        // is pending are ignored and leave pendingRequest set.
        if (!this.sessionId.equals(resultSession) || this.pendingRequest == null || !this.pendingRequest.equals(requestId) || this.entityId != resultEntityId || !this.entityUuid.equals(resultEntityUuid)) {
            return;
        }
        this.pendingRequest = null;
        // The status is updated even for a rejected reply, so the server's message key is shown
        // while the local data stays unchanged.
        this.statusKey = messageKey == null ? "" : messageKey;
        if (!accepted) {
            return;
        }
        // Keys are removed from a copy of the key set so the tag is not changed while its own key
        // set is being iterated.
        for (String key : new HashSet<>(this.data.m_128431_())) {
            this.data.m_128473_(key);
        }
        authoritativeData.m_128431_().forEach(key -> this.data.m_128365_(key, authoritativeData.m_128423_(key).m_6426_()));
        // A save closes back to the parent screen. Clear, native import and full heal rebuild the
        // boxes from the data just received.
        if (operation == CustomNpcEditorOperation.EXACT_SAVE) {
            this.m_7379_();
        } else {
            this.rebuild();
        }
    }

    private Component fieldLabel(String key) {
        // An underscore goes between each lowercase letter and the uppercase letter after it, then
        // everything is lowercased. "CurrentHealth" becomes "current_health" and "BattlePower"
        // becomes "battle_power".
        String suffix = key.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        return Component.m_237115_("gui.dragonminez.customnpc.exact.field." + suffix);
    }

    /**
     * The two health fields are checked as non-override values, and all six other fields as
     * overrides.
     */
    private static boolean isOverride(String key) {
        return !key.equals("CurrentHealth") && !key.equals("MaxHealth");
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        int x = this.panelX();
        int y = this.panelY();
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, -284551375);
        graphics.m_280509_(x, y, x + PANEL_WIDTH, y + 3, -15059);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 10, -15059);
        CompoundTag exact = this.exact();
        // A blank "Mode" is shown as LEGACY.
        String mode = exact.m_128461_("Mode");
        if (mode.isBlank()) {
            mode = "LEGACY";
        }
        Component state = Component.m_237115_(exact.m_128471_("Available") ? "gui.dragonminez.customnpc.exact.available" : "gui.dragonminez.customnpc.exact.unavailable").m_6881_().m_130946_(" [" + mode + "]");
        graphics.m_280653_(this.f_96547_, state, this.f_96543_ / 2, y + 34, exact.m_128471_("Available") ? -10295686 : -34953);
        if (!this.statusKey.isBlank()) {
            // The colour is picked from the key text: keys ending in "saved" use -10295686, and
            // all others use -34953.
            graphics.m_280653_(this.f_96547_, Component.m_237115_(this.statusKey), this.f_96543_ / 2, y + 282, this.statusKey.endsWith("saved") ? -10295686 : -34953);
        }
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.dragonminez.customnpc.exact.help"), x + 16, y + 294, -8220502, false);
        // Each label is drawn 10 units above its box, so the boxes must leave that gap between
        // grid lines.
        this.fields.forEach((key, box) -> graphics.m_280614_(this.f_96547_, this.fieldLabel(key), box.m_252754_(), box.m_252907_() - 10, -4601620, false));
        super.renderEditor(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Centres the panel but never closer than 4 to the left edge. A width of 532 gives 266 - 260 =
     * 6, and a width of 500 gives 4.
     */
    private int panelX() {
        return Math.max(4, this.f_96543_ / 2 - PANEL_WIDTH / 2);
    }

    private int panelY() {
        return Math.max(2, this.f_96544_ / 2 - PANEL_HEIGHT / 2);
    }
}

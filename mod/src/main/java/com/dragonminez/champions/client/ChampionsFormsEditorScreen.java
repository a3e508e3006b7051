/*
 * Edits form-group JSON documents from a catalog that the server sends, and sends changes back as
 * publish, archive, unarchive or revert requests. installCatalog or loadPath picks one catalog
 * entry. Its JSON goes into both the draft and structuredDocument, and createRoot then builds the
 * header, tab strip, content page, footer and sidebar from that state. Structured field callbacks
 * parse structuredDocument again, change one form, and write the result back through
 * saveStructured. Only one server request is tracked at a time. The router passes replies to
 * handleResult and handleCatalogSnapshot, and these clear the pending state, apply deferred
 * catalogs and run any queued "publish and continue" action. Raw input text lives in rawValues,
 * keyed by group path, form and field, and any key held in invalidValues blocks publishing.
 */
package com.dragonminez.champions.client;

import com.dbchampions.core.client.ui.UiAdaptiveTabs;
import com.dbchampions.core.client.ui.UiButton;
import com.dbchampions.core.client.ui.UiChoiceDialog;
import com.dbchampions.core.client.ui.UiColorPickerDialog;
import com.dbchampions.core.client.ui.UiColumn;
import com.dbchampions.core.client.ui.UiField;
import com.dbchampions.core.client.ui.UiFormSection;
import com.dbchampions.core.client.ui.UiModal;
import com.dbchampions.core.client.ui.UiNode;
import com.dbchampions.core.client.ui.UiNumberField;
import com.dbchampions.core.client.ui.UiPanel;
import com.dbchampions.core.client.ui.UiRect;
import com.dbchampions.core.client.ui.UiResponsiveFormGrid;
import com.dbchampions.core.client.ui.UiRow;
import com.dbchampions.core.client.ui.UiScrollView;
import com.dbchampions.core.client.ui.UiSelect;
import com.dbchampions.core.client.ui.UiText;
import com.dbchampions.core.client.ui.UiTextArea;
import com.dbchampions.core.client.ui.UiTextField;
import com.dbchampions.core.client.ui.UiTheme;
import com.dbchampions.core.client.ui.UiToggle;
import com.dbchampions.core.client.ui.UiTreeScreen;
import com.dbchampions.core.client.ui.UiValidationMessage;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.network.ChampionsFormsActionC2S;
import com.dragonminez.champions.network.ChampionsFormsCatalogS2C;
import com.dragonminez.champions.network.ChampionsFormsResultS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChampionsFormsEditorScreen extends UiTreeScreen {
    /**
     * Pretty printing applies to every document that saveStructured writes back, so one structured
     * edit reformats the whole group document and not just the changed property.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Character limit of the advanced tab's text area, which holds the whole group document.
     * Per-field JSON areas use their own smaller limit.
     */
    private static final int MAX_DOCUMENT = 1_000_000;
    /**
     * Once a pending operation is this old, only the Refresh button becomes usable again.
     * syncOperations still keeps every other operation button disabled until the pending request
     * is cleared.
     */
    private static final long SYNC_TIMEOUT_MS = 4_000L;
    /**
     * Shared by all instances and starting at 1, so that 0 can mean "no request in flight" in
     * pendingRequestId and catalogRequestId.
     */
    private static final AtomicLong REQUEST_IDS = new AtomicLong(1L);

    /**
     * Tab indices are positional: index 6 uses the description key "aura", and index 7 is the raw
     * JSON tab, which tabStrip and category refer to by number. Reordering this array changes both
     * behaviours.
     */
    private static final String[] TAB_KEYS = {
            "general", "attributes", "costs", "mastery", "requirements",
            "appearance", "aura_and_effects", "advanced"
    };

    /**
     * Short aliases that keep the field tables in the tab builders compact.
     */
    private static final Kind TEXT = Kind.TEXT;
    private static final Kind NUMBER = Kind.NUMBER;
    private static final Kind BOOLEAN = Kind.BOOLEAN;
    private static final Kind LIST = Kind.LIST;
    private static final Kind COLOR = Kind.COLOR;
    private static final Kind JSON = Kind.JSON;
    /**
     * These keys are always written as JSON arrays by updateString, whatever Kind their Field
     * declares.
     */
    private static final java.util.Set<String> LIST_FIELDS = java.util.Set.of("incompatibleWith", "shareMasteryWith");

    private final Screen parent;
    private final ChampionsFormsDraft draft = new ChampionsFormsDraft();
    private final List<ChampionsFormsCatalogS2C.Entry> catalog = new ArrayList<>();
    /**
     * Raw text typed into each control, keyed by key(), so rebuilds show exactly what was typed
     * even when it does not parse. It is cleared whenever a different group or catalog is loaded.
     */
    private final Map<String, String> rawValues = new HashMap<>();
    /**
     * Keys whose raw text failed to parse. While it is non-empty, validateLocal refuses both
     * validation and publishing.
     */
    private final Set<String> invalidValues = new HashSet<>();
    /**
     * Rebuilt on every createRoot. syncOperations enables or disables every button listed here.
     */
    private final List<UiButton> operationButtons = new ArrayList<>();
    /**
     * formButtons and visibleRefs are filled together in sidebar(), so index i in one matches
     * index i in the other, which filterForms relies on.
     */
    private final List<UiButton> formButtons = new ArrayList<>();
    private final List<FormRef> visibleRefs = new ArrayList<>();
    /**
     * Snapshots taken when the sidebar is built. The select widgets report plain indices, which
     * are resolved against these lists.
     */
    private List<GroupRef> groupChoices = List.of();
    private List<FormRef> selectedGroupForms = List.of();

    /**
     * Index into catalog, or -1 for none. Because it is an index, any re-sort or removal in
     * catalog has to re-resolve it, as installCatalog and discardDraft do.
     */
    private int selectedEntry = -1;
    private int activeTab;
    /**
     * Highest catalog revision installed. Snapshots with a lower revision are ignored.
     */
    private long catalogRevision;
    /**
     * 0 means idle. The pendingRequest* fields describe the single operation awaiting a server
     * reply and are reset together by clearPending.
     */
    private long pendingRequestId;
    /**
     * Draft generation at the time of sending. handleResult compares it with the current
     * generation to detect edits made while a publish was in flight.
     */
    private long pendingRequestGeneration;
    private long pendingRequestStartedAt;
    /**
     * Id of the outstanding catalog refresh, 0 when none. It is tracked separately so that a
     * refresh can proceed after a stuck operation times out.
     */
    private long catalogRequestId;
    /**
     * Revision returned by a successful publish. finishContinuation waits until catalogRevision
     * reaches it before running pendingAfterPublish.
     */
    private long pendingCatalogRevisionAfterPublish;
    private String selectedFormKey = "";
    /**
     * Last parseable group document, which the structured tabs read from and write to. While the
     * JSON tab holds invalid text, the draft has that text but this keeps the last valid version.
     */
    private String structuredDocument = "{}";
    private String pendingRequestPath = "";
    private String pendingRequestDocument = "";
    /**
     * Set by mutableForm and consumed by saveStructured. It only lives between those two calls.
     */
    private JsonObject editedRoot;
    private String searchQuery = "";
    private String raceFilter = "";
    private String groupFilter = "";
    private ChampionsFormsActionC2S.Action pendingRequestAction;
    private Runnable pendingAfterPublish;
    private boolean sidebarOpen;
    /**
     * True while createRoot builds widgets, so change callbacks raised during construction do not
     * write into the draft or trigger a nested rebuild.
     */
    private boolean building;

    private UiText stateText;
    private UiText feedbackText;
    private UiText noResultsText;
    private UiButton sidebarToggle;
    private UiButton refreshButton;
    private UiButton archiveButton;
    private UiButton revertButton;
    private UiSelect groupChoice;
    private UiSelect formChoice;

    /**
     * Passing empty path and form makes installCatalog select the first catalog entry and its
     * first form.
     */
    private ChampionsFormsEditorScreen(Screen parent, long revision,
                                       List<ChampionsFormsCatalogS2C.Entry> entries) {
        super(tr("gui.dragonminez.forms.editor.title", "DMZ Forms Editor"), UiTheme.championsDark());
        this.parent = parent;
        installCatalog(revision, entries, "", "");
    }

    /**
     * The only way to create the screen, since the constructor is private.
     */
    public static Screen open(Screen parent, long revision,
                              List<ChampionsFormsCatalogS2C.Entry> entries) {
        return new ChampionsFormsEditorScreen(parent, revision, entries);
    }

    /**
     * Registers this screen with the router after the superclass version runs, so that server
     * replies reach handleResult and handleCatalogSnapshot. m_7861_ undoes the registration.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        ChampionsFormsEditorClientRouter.activate(this);
    }

    /**
     * Called again on every rebuild, so widget lists from the previous tree are cleared first.
     * syncOperations and updateState run only after building ends, because the operation buttons
     * come from both the footer and the sidebar, and stateText comes from the header.
     */
    protected UiNode createRoot() {
        building = true;
        operationButtons.clear();
        formButtons.clear();
        visibleRefs.clear();
        EditorRoot root = new EditorRoot();
        root.header = header();
        root.tabs = tabStrip();
        root.content = new UiPanel(theme()).accentLine(true);
        root.content.add(new UiScrollView(category()).minimumSize(160, 80));
        root.footer = footer();
        root.sidebar = sidebar();
        root.add(root.header).add(root.tabs).add(root.content).add(root.footer).add(root.sidebar);
        building = false;
        syncOperations();
        updateState();
        return root;
    }

    /**
     * Shows the selected form's display name and context, or the screen title and a "no selection"
     * line when currentRef finds no matching form.
     */
    private UiPanel header() {
        UiPanel panel = new UiPanel(theme()).accentLine(true);
        UiRow row = new UiRow();
        row.gap(8);
        sidebarToggle = new UiButton(tr("gui.dragonminez.forms.editor.transformations",
                "Transformations")).action(() -> {
            // Only flips the flag and asks for a new layout. EditorRoot.layoutChildren reads
            // sidebarOpen to show or hide the sidebar on narrow screens.
            sidebarOpen = !sidebarOpen;
            root().invalidate();
        });
        row.add(sidebarToggle);
        UiColumn identity = new UiColumn();
        identity.gap(3);
        identity.grow(1F);
        FormRef ref = currentRef();
        // Component.m_237113_ is used throughout to turn plain strings such as names and contexts
        // into text components, as opposed to translated keys.
        identity.add(new UiText(ref == null ? f_96539_ : Component.m_237113_(ref.displayName()),
                theme().text()).wrap(true).maxLines(1));
        identity.add(new UiText(ref == null ? tr("gui.dragonminez.forms.editor.no_selection",
                "No transformation selected") : Component.m_237113_(ref.context()),
                theme().muted()).wrap(true).maxLines(1));
        row.add(identity);
        stateText = new UiText(Component.m_237119_(), theme().muted());
        row.add(stateText);
        row.add(new UiButton(tr("gui.dragonminez.forms.editor.action.close", "Close"))
                .action(this::m_7379_));
        panel.add(row);
        return panel;
    }

    /**
     * Below the compact width the tab strip may use a compact presentation. Selection changes
     * rebuild the whole tree, so the content page is recreated for the new tab.
     */
    private UiAdaptiveTabs tabStrip() {
        UiAdaptiveTabs tabs = new UiAdaptiveTabs().compactWidth(720);
        for (String key : TAB_KEYS) {
            tabs.tab(tr("gui.dragonminez.forms.editor.tab." + key, pretty(key)));
        }
        tabs.selected(activeTab);
        tabs.onSelected(next -> {
            // Ignores selection events raised while the tree is being built and re-selection of
            // the current tab.
            if (building || next == activeTab) {
                return;
            }
            // Structured tabs need a parseable document; keep the user on the JSON tab otherwise.
            if (next != 7 && parse(draft.document()) == null) {
                feedback(tr("gui.dragonminez.forms.editor.json_invalid_leave",
                        "Fix the JSON before returning to structured fields."), theme().danger());
                // The selector is pushed back to the JSON tab while activeTab stays unchanged, so
                // the next rebuild still shows the editor holding the broken text.
                tabs.selected(7);
                return;
            }
            activeTab = next;
            rebuild();
        });
        return tabs;
    }

    /**
     * Holds group and form pickers, search and filters, the full list of form buttons, and the
     * New, Duplicate, Enable/Disable and Remove override actions. Group changes and server actions
     * go through beforeContextChange, which may ask about unsaved changes first.
     */
    private UiPanel sidebar() {
        UiPanel panel = new UiPanel(theme()).accentLine(true);
        UiColumn column = new UiColumn();
        column.gap(7);
        column.add(new UiText(tr("gui.dragonminez.forms.editor.transformations", "Transformations"),
                theme().text()).wrap(true).maxLines(2));
        List<FormRef> refs = formRefs();
        groupChoices = groupRefs();
        groupChoice = new UiSelect().options(groupChoices.stream().map(this::groupLabel).toList());
        // indexOfGroup falls back to 0 when the selected path is not listed, and to -1 when there
        // are no groups.
        groupChoice.selectSilently(indexOfGroup(selectedPath()));
        groupChoice.onSelected(index -> {
            if (building || index < 0 || index >= groupChoices.size()) {
                return;
            }
            GroupRef target = groupChoices.get(index);
            // Choosing the already selected group does nothing. Another group is loaded with an
            // empty form key, so chooseForm opens its first form.
            if (target.path().equals(selectedPath())) {
                return;
            }
            beforeContextChange(() -> loadPath(target.path(), ""));
        });
        column.add(new UiField(tr("gui.dragonminez.forms.editor.choose_group", "Form group"), groupChoice)
                .description(tr("gui.dragonminez.forms.editor.choose_group_help",
                        "Choose the race/group first; the transformation selector below then stays focused on that group.")));
        // Only forms of the selected group appear in the form picker. Picking one calls
        // requestSelection, which switches forms inside the same document without prompting.
        selectedGroupForms = refs.stream().filter(ref -> ref.path().equals(selectedPath())).toList();
        formChoice = new UiSelect().options(selectedGroupForms.stream().map(this::formLabel).toList());
        formChoice.selectSilently(indexOfForm(selectedGroupForms, selectedFormKey));
        formChoice.onSelected(index -> {
            if (building || index < 0 || index >= selectedGroupForms.size()) {
                return;
            }
            requestSelection(selectedGroupForms.get(index));
        });
        column.add(new UiField(tr("gui.dragonminez.forms.editor.choose_form", "Transformation"), formChoice)
                .description(tr("gui.dragonminez.forms.editor.choose_form_help",
                        "Switching here changes only the selected form; the group document remains the same.")));
        UiTextField search = new UiTextField()
                .hint(tr("gui.dragonminez.forms.editor.search_hint", "Search name or ID"))
                .value(searchQuery).maxLength(96);
        // Filtering only collapses or expands existing buttons, so typing in the search box does
        // not rebuild the tree.
        search.onChanged(value -> {
            searchQuery = value;
            filterForms();
        });
        column.add(search);
        // Distinct non-blank races and groups from the whole catalog, sorted case-insensitively,
        // fed to the two filter selects.
        List<String> races = values(true);
        List<String> groups = values(false);
        column.add(new UiField(tr("gui.dragonminez.forms.editor.filter.race", "Race"),
                filterSelect(races, raceFilter, value -> {
                    raceFilter = value;
                    filterForms();
                })));
        column.add(new UiField(tr("gui.dragonminez.forms.editor.filter.group", "Group"),
                filterSelect(groups, groupFilter, value -> {
                    groupFilter = value;
                    filterForms();
                })));

        UiColumn list = new UiColumn();
        list.gap(4);
        for (FormRef ref : refs) {
            // Caps button labels at 34 characters: a 40-character name keeps its first 33
            // characters followed by an ellipsis.
            String label = ref.displayName().length() > 34
                    ? ref.displayName().substring(0, 33) + "…" : ref.displayName();
            UiButton button = new UiButton(Component.m_237113_(label))
                    .tooltip(Component.m_237113_(ref.context()))
                    .selected(ref.matches(selectedPath(), selectedFormKey))
                    .action(() -> requestSelection(ref));
            list.add(button);
            // Appended together with the button to keep the two parallel lists aligned for
            // filterForms.
            visibleRefs.add(ref);
            formButtons.add(button);
        }
        if (formButtons.isEmpty()) {
            list.add(new UiText(tr("gui.dragonminez.forms.editor.catalog_empty",
                    "No transformations in the catalog."), theme().muted()).wrap(true));
        }
        noResultsText = new UiText(tr("gui.dragonminez.forms.editor.no_results",
                "No transformations match the current filters."), theme().muted()).wrap(true);
        // Starts hidden. filterForms, called at the end of this method, decides whether it shows.
        noResultsText.collapsed(true);
        list.add(noResultsText);
        column.add(new UiScrollView(list).minimumSize(170, 70).grow(1F));

        UiRow create = new UiRow();
        create.gap(6);
        create.add(new UiButton(tr("gui.dragonminez.forms.editor.action.new", "New"))
                .action(() -> beforeContextChange(() -> createDraft(false))));
        create.add(new UiButton(tr("gui.dragonminez.forms.editor.action.duplicate", "Duplicate"))
                .action(() -> beforeContextChange(() -> createDraft(true))));
        column.add(create);
        UiRow server = new UiRow();
        server.gap(6);
        // The label, style and action are fixed when the sidebar is built. An archived entry gets
        // an Enable button that sends UNARCHIVE, and any other entry gets a Disable button that
        // sends ARCHIVE.
        boolean archived = selectedEntry() != null && selectedEntry().archived();
        archiveButton = operation(new UiButton(tr("gui.dragonminez.forms.editor.action."
                + (archived ? "enable" : "disable"), archived ? "Enable" : "Disable"))
                .danger(!archived)
                .action(() -> beforeContextChange(() -> send(archived
                        ? ChampionsFormsActionC2S.Action.UNARCHIVE
                        : ChampionsFormsActionC2S.Action.ARCHIVE))));
        server.add(archiveButton);
        // Remove override is offered only for entries the catalog marks as overridden.
        if (selectedEntry() != null && selectedEntry().overridden()) {
            revertButton = operation(new UiButton(tr("gui.dragonminez.forms.editor.action.revert",
                    "Remove override")).action(() -> beforeContextChange(() -> send(ChampionsFormsActionC2S.Action.REVERT))));
            server.add(revertButton);
        }
        column.add(server);
        panel.add(column);
        // Applies the stored search text and filters to the freshly built buttons, so they survive
        // rebuilds.
        filterForms();
        return panel;
    }

    /**
     * Validate, Publish and Discard are registered through operation(), so they are enabled only
     * while no request is pending. Refresh is listed separately and follows its own rule in
     * syncOperations.
     */
    private UiPanel footer() {
        UiPanel panel = new UiPanel(theme());
        UiColumn column = new UiColumn();
        column.gap(5);
        feedbackText = new UiText(Component.m_237119_(), theme().muted()).wrap(true).maxLines(2);
        column.add(feedbackText);
        UiRow actions = new UiRow();
        actions.gap(6);
        actions.add(operation(new UiButton(tr("gui.dragonminez.forms.editor.action.validate",
                "Validate")).action(this::validateDraft)));
        actions.add(operation(new UiButton(tr("gui.dragonminez.forms.editor.action.publish",
                "Publish")).action(this::publishDraft)));
        actions.add(operation(new UiButton(tr("gui.dragonminez.forms.editor.action.discard",
                "Discard")).danger(true).action(this::discardDraft)));
        refreshButton = new UiButton(tr("gui.dragonminez.forms.editor.action.refresh", "Refresh"))
                .action(this::refreshCatalog);
        operationButtons.add(refreshButton);
        actions.add(refreshButton);
        column.add(actions);
        panel.add(column);
        return panel;
    }

    /**
     * Builds the content page for activeTab. Once the title and description are added, it stops
     * early with a notice when no entry is selected, when the group is archived, or when the
     * document has no form under selectedFormKey, so the tab builders can assume a selected form
     * exists.
     */
    private UiNode category() {
        UiColumn page = new UiColumn();
        page.gap(12);
        page.padding(6);
        page.add(new UiText(tr("gui.dragonminez.forms.editor.tab." + TAB_KEYS[activeTab],
                pretty(TAB_KEYS[activeTab])), theme().text()));
        // The aura tab reuses a shorter description key, and an empty fallback means no
        // description text when the translation is missing.
        String descKey = activeTab == 6 ? "aura" : TAB_KEYS[activeTab];
        page.add(new UiText(tr("gui.dragonminez.forms.editor.description." + descKey, ""),
                theme().muted()).wrap(true).maxLines(4));
        ChampionsFormsCatalogS2C.Entry entry = selectedEntry();
        if (entry == null) {
            page.add(new UiText(tr("gui.dragonminez.forms.editor.no_selection",
                    "No transformation selected"), theme().muted()));
            return page;
        }
        // An archived group shows only the disabled notice on every tab, including the JSON tab,
        // so its document cannot be edited until it is enabled again.
        if (entry.archived()) {
            UiFormSection disabled = section("general.disabled", "Group disabled",
                    tr("gui.dragonminez.forms.editor.disabled_help",
                            "This group is disabled on the server. Use Enable in the transformations panel to restore it.\nThe stored override is kept; no form data is deleted by disabling it.")
                            .getString());
            disabled.add(new UiText(tr("gui.dragonminez.forms.editor.disabled_state",
                    "Disabled — this group is not available to players."),
                    theme().warning()).wrap(true).maxLines(2));
            page.add(disabled);
            return page;
        }
        if (selectedForm() == null) {
            page.add(new UiText(tr("gui.dragonminez.forms.editor.no_form_in_group",
                    "This group has no editable transformation."), theme().muted()).wrap(true));
            return page;
        }
        switch (activeTab) {
            case 0 -> general(page);
            case 1 -> attributes(page);
            case 2 -> costs(page);
            case 3 -> mastery(page);
            case 4 -> requirements(page);
            case 5 -> appearance(page);
            case 6 -> aura(page);
            case 7 -> advanced(page);
            default -> {}
        }
        return page;
    }

    /**
     * Identity values are read-only. Form type comes from the group root, while every other value
     * comes from the selected form.
     */
    private void general(UiColumn page) {
        UiFormSection identity = section("identity", "Transformation identity", "");
        UiResponsiveFormGrid grid = grid();
        grid.field(readOnly("Technical path", selectedPath()))
                .field(readOnly("Group ID", selectedEntry().group()))
                .field(readOnly("Form type", string(parse(structuredDocument), "formType", "")))
                .field(readOnly("Form ID", selectedFormKey))
                .field(field(f("displayName", "Display name (optional)", TEXT, "")));
        identity.add(grid);
        page.add(identity);

        ChampionsFormsCatalogS2C.Entry entry = selectedEntry();
        UiFormSection status = section("general.status", "Group status",
                tr("gui.dragonminez.forms.editor.status_help",
                        "Enable/disable applies to the whole group override. The transformation JSON remains unchanged.").getString());
        status.add(grid()
                .field(readOnly("Group state", entry != null && entry.archived() ? "Disabled" : "Enabled"))
                .field(readOnly("Override state", entry != null && entry.overridden() ? "Custom override" : "Legacy definition")));
        page.add(status);

        UiFormSection behavior = section("general_behavior", "Activation and availability", "");
        behavior.add(grid()
                .field(field(f("unlockOnSkillLevel", "Unlock at skill level", NUMBER, "0")))
                .field(field(f("formStackable", "Form is stackable", BOOLEAN, "false"))));
        page.add(behavior);
    }

    /**
     * The RES and speed sections are built inline because each holds two independent numeric
     * factors; the other attributes use the single-field attribute() helper.
     */
    private void attributes(UiColumn page) {
        page.add(new UiText(tr("gui.dragonminez.forms.editor.attributes.intro",
                "Base multipliers for this transformation. Final results also depend on server rules, mastery, stacked forms and other bonuses."),
                theme().muted()).wrap(true).maxLines(5));
        attribute(page, "str", "FOR — Strength", "strMultiplier", "Strength multiplier");
        attribute(page, "skp", "PDG — Strike Power", "skpMultiplier", "Strike Power multiplier");
        UiFormSection res = section("attribute.res", "RES — Resistance",
                tr("gui.dragonminez.forms.editor.attributes.res_explanation",
                        "Resistance has separate factors for Stamina and Defense. Changing one does not change the other.").getString());
        res.add(grid()
                .field(field(f("stmMultiplier", "Stamina multiplier", NUMBER, "1.0")))
                .field(field(f("defMultiplier", "Defense multiplier", NUMBER, "1.0"))));
        res.add(new UiText(tr("gui.dragonminez.forms.editor.attributes.res_technical",
                "The form's base RES projection uses the average of Defense and Stamina factors; final values still receive applicable adjustments."),
                theme().muted()).wrap(true).maxLines(5));
        page.add(res);
        attribute(page, "vit", "VIT — Vitality", "vitMultiplier", "Vitality multiplier");
        attribute(page, "pwr", "PWR — Ki Power", "pwrMultiplier", "Ki Power multiplier");
        attribute(page, "ene", "ENE — Core energy", "eneMultiplier", "Core energy capacity multiplier");
        UiFormSection speed = section("attribute.speed", "Speed and combat",
                tr("gui.dragonminez.forms.editor.attributes.speed_explanation",
                        "Movement and attack speed are independent and do not correspond to FOR or PDG.").getString());
        speed.add(grid()
                .field(field(f("speedMultiplier", "Movement multiplier", NUMBER, "1.0")))
                .field(field(f("attackSpeed", "Attack speed multiplier", NUMBER, "1.0"))));
        page.add(speed);
    }

    /**
     * Wraps one multiplier in its own section, taking the section description from the help text
     * for that JSON key. The default raw value is "1.0".
     */
    private void attribute(UiColumn page, String id, String title, String key, String label) {
        UiFormSection section = section("attribute." + id, title, help(key).getString());
        section.add(grid().field(field(f(key, label, NUMBER, "1.0"))));
        page.add(section);
    }

    /**
     * JSON-kind fields are routed to jsonField, which accepts only arrays or objects.
     */
    private void costs(UiColumn page) {
        addSection(page, "cost.core_energy", "Core energy", List.of(
                f("energyDrain", "Core energy drain", NUMBER, "0.0")));
        addSection(page, "cost.drains", "Other resource drains", List.of(
                f("healthDrain", "Health drain", NUMBER, "0.0"),
                f("staminaDrain", "Stamina drain", NUMBER, "0.0")));
        addSection(page, "cost.factors", "Cost factors", List.of(
                f("staminaDrainMultiplier", "Stamina drain factor", NUMBER, "1.0"),
                f("stackDrainMultiplier", "Stack drain factor", NUMBER, "1.0")));
        addSection(page, "cost.items", "Item costs", List.of(
                f("triggerItemCosts", "Cost on activation", JSON, "[]"),
                f("durationItemCosts", "Cost while active", JSON, "[]")));
    }

    private void mastery(UiColumn page) {
        addSection(page, "mastery.progress", "Progress", List.of(
                f("maxMastery", "Maximum mastery", NUMBER, "100.0"),
                f("masteryPerHitDealt", "Mastery per hit dealt", NUMBER, "0.0"),
                f("masteryPerHitReceived", "Mastery per hit received", NUMBER, "0.0"),
                f("passiveMasteryEveryFiveSeconds", "Passive mastery / 5s", NUMBER, "0.0")));
        addSection(page, "mastery.scaling", "Mastery adjustments", List.of(
                f("maxCostMultiplier", "Maximum cost multiplier", NUMBER, "1.0"),
                f("maxStatsMultiplier", "Maximum stats multiplier", NUMBER, "1.0"),
                f("unlockOnMastery", "Unlock at mastery", NUMBER, "0.0"),
                f("stackOnMastery", "Stack at mastery", NUMBER, "0.0"),
                f("shareMasteryMultiplier", "Shared mastery multiplier", NUMBER, "1.0")));
    }

    /**
     * incompatibleWith and shareMasteryWith are edited as comma-separated text and stored as
     * arrays. formRequisite is kept as one plain string.
     */
    private void requirements(UiColumn page) {
        addSection(page, "requirements", "Transformation requirements", List.of(
                f("formRequisite", "Required form(s)", TEXT, ""),
                f("formRequisiteType", "Requirement mode", TEXT, "all"),
                f("incompatibleWith", "Incompatible forms (comma-separated)", LIST, ""),
                f("shareMasteryWith", "Share mastery with (comma-separated)", LIST, ""),
                f("instantTransformOnMastery", "Instant transform", NUMBER, "0.0"),
                f("allowFreeTransformOnMastery", "Free transform", NUMBER, "0.0")));
    }

    /**
     * The three scale fields edit positions 0, 1 and 2 of the form's modelScaling array.
     */
    private void appearance(UiColumn page) {
        UiFormSection model = section("appearance.model", "Model",
                tr("gui.dragonminez.forms.editor.appearance.scale_help", "Model scale changes visual dimensions only.").getString());
        model.add(grid()
                .field(field(f("customModel", "Custom model", TEXT, "")))
                .field(scale("x", 0)).field(scale("y", 1)).field(scale("z", 2)));
        page.add(model);
        addSection(page, "appearance.style", "Animation and layers", List.of(
                f("transformationAnimation", "Transformation animation", TEXT, "transf.generic"),
                f("hairType", "Hair type", TEXT, ""), f("forcedHairCode", "Forced hair code", TEXT, ""),
                f("formCombo", "Form combo", TEXT, ""), f("extraFormLayer", "Extra form layer", TEXT, ""),
                f("keepBaseFormHeadBones", "Keep base head bones", BOOLEAN, "false")));
        // Colour fields are buttons that open a picker, and an empty fallback shows as a dash
        // until a colour is set.
        addSection(page, "appearance.colors", "Appearance colors", List.of(
                f("bodyColor1", "Body color 1", COLOR, ""), f("bodyColor2", "Body color 2", COLOR, ""),
                f("bodyColor3", "Body color 3", COLOR, ""), f("hairColor", "Hair color", COLOR, ""),
                f("eye1Color", "Eye color 1", COLOR, ""), f("eye2Color", "Eye color 2", COLOR, ""),
                f("extraFormColor", "Extra layer color", COLOR, ""), f("tintColor", "Tint color", COLOR, "")));
    }

    private void aura(UiColumn page) {
        addSection(page, "aura.main", "Main aura", List.of(
                f("auraType", "Aura type", TEXT, "kakarot"), f("auraLayer", "Aura layer", NUMBER, "0"),
                f("auraColor", "Aura color", COLOR, "")));
        addSection(page, "aura.extra", "Additional aura and lightning", List.of(
                f("extraAuraLayer", "Extra aura layer", NUMBER, "-1"),
                f("extraAuraType", "Extra aura type", TEXT, "kakarot"),
                f("extraAuraColor", "Extra aura color", COLOR, ""),
                f("hasLightnings", "Enable lightnings", BOOLEAN, "false"),
                f("lightningColor", "Lightning color", COLOR, ""),
                f("tintIntensity", "Tint intensity", NUMBER, "0.0")));
        addSection(page, "aura.effects", "Status effects", List.of(
                f("mobEffects", "Mob effects", JSON, "[]")));
        // Dotted keys address properties inside the form's outlineShader object, which nested and
        // put resolve.
        addSection(page, "aura.outline", "Outline", List.of(
                f("outlineShader.enabled", "Enable outline shader", BOOLEAN, "false"),
                f("outlineShader.primaryColor", "Outline primary", COLOR, ""),
                f("outlineShader.secondaryColor", "Outline secondary", COLOR, ""),
                f("outlineShader.outlineThickness", "Outline thickness", NUMBER, "1.5")));
    }

    /**
     * Edits the whole group document. Every keystroke reaches the draft, even invalid text, but
     * structuredDocument is only replaced when the text parses as an object, so structured tabs
     * keep working from the last valid version.
     */
    private void advanced(UiColumn page) {
        UiFormSection section = section("advanced.document", "Group JSON document",
                tr("gui.dragonminez.forms.editor.advanced.help",
                        "This document contains every transformation in the selected group. Unknown properties are preserved.").getString());
        String state = key("__json__");
        UiTextArea area = new UiTextArea().maxLength(MAX_DOCUMENT)
                .value(rawValues.getOrDefault(state, draft.document()));
        UiValidationMessage error = new UiValidationMessage()
                .severity(UiValidationMessage.Severity.ERROR);
        error.collapsed(!invalidValues.contains(state));
        if (invalidValues.contains(state)) {
            error.value(tr("gui.dragonminez.forms.editor.json_invalid", "The JSON document is invalid."));
        }
        area.minimumSize(160, 240);
        area.onChanged(value -> {
            rawValues.put(state, value);
            draft.document(value);
            boolean invalid = parse(value) == null;
            if (invalid) {
                invalidValues.add(state);
            } else {
                invalidValues.remove(state);
                structuredDocument = value;
            }
            error.value(invalid ? tr("gui.dragonminez.forms.editor.json_invalid", "The JSON document is invalid.") : Component.m_237119_());
            error.collapsed(!invalid);
            updateState();
        });
        section.add(area);
        section.add(error);
        page.add(section);
    }

    /**
     * Puts each field of the list into one responsive grid under a translated section title, in
     * list order.
     */
    private void addSection(UiColumn page, String id, String title, List<Field> fields) {
        UiFormSection section = section(id, title, "");
        UiResponsiveFormGrid grid = grid();
        fields.forEach(value -> grid.field(field(value)));
        section.add(grid);
        page.add(section);
    }

    /**
     * Builds the control that matches the field kind. The raw value comes from rawValues or, on
     * first use, from the selected form with the field's fallback. Every control writes back
     * through the update method for its kind.
     */
    private UiField field(Field spec) {
        String state = key(spec.key());
        String initial = rawValues.computeIfAbsent(state, ignored -> read(selectedForm(), spec.key(), spec.fallback()));
        if (spec.kind() == BOOLEAN) {
            // Toggles read their state straight from the form JSON rather than from rawValues, so
            // a missing or non-boolean value shows the fallback.
            UiToggle toggle = new UiToggle(fieldText(spec.label())).checked(readBoolean(selectedForm(), spec.key(), Boolean.parseBoolean(spec.fallback())));
            toggle.onChanged(value -> updateBoolean(spec.key(), value));
            return new UiField(Component.m_237119_(), toggle).description(help(spec.key()));
        }
        if (spec.kind() == NUMBER) {
            UiNumberField input = new UiNumberField().maxLength(64).value(initial);
            UiField field = new UiField(fieldText(spec.label()), input).description(help(spec.key()));
            // Factor keys show a multiplication sign: "strMultiplier" and "attackSpeed" match,
            // while "energyDrain" does not.
            field.unit(isFactor(spec.key()) ? Component.m_237113_("×") : Component.m_237119_());
            field.error(input.error());
            // The error is copied from the input after each change, so the field reflects what the
            // number input reports for the new text.
            input.onChanged(value -> { updateNumber(spec, value); field.error(input.error()); });
            return field;
        }
        if (spec.kind() == JSON) {
            return jsonField(spec);
        }
        UiNode control;
        if (spec.kind() == COLOR) {
            // The button label shows the current colour text, or a dash when blank. Choosing a
            // colour rebuilds the tree so the label updates.
            control = new UiButton(Component.m_237113_(fieldText(spec.label()).getString()
                    + (initial.isBlank() ? " —" : "  " + initial)))
                    .action(() -> openColor(spec));
        } else {
            UiTextField input = new UiTextField().maxLength(4_096).value(initial);
            input.onChanged(value -> updateString(spec, value));
            control = input;
        }
        return new UiField(fieldText(spec.label()), control).description(help(spec.key()));
    }

    /**
     * The initial text is the stored value pretty-printed by GSON, or the fallback such as "[]"
     * when the key is missing or null.
     */
    private UiField jsonField(Field spec) {
        String state = key(spec.key());
        String initial = rawValues.computeIfAbsent(state,
                ignored -> readJson(selectedForm(), spec.key(), spec.fallback()));
        UiTextArea area = new UiTextArea().maxLength(128_000).value(initial);
        area.minimumSize(140, 78);
        UiField field = new UiField(fieldText(spec.label()), area).description(help(spec.key()));
        area.onChanged(value -> updateJson(spec, value, field));
        return field;
    }

    /**
     * The raw value is cached under "modelScaling.x", "modelScaling.y" or "modelScaling.z", so
     * each axis keeps its own invalid text.
     */
    private UiField scale(String axis, int index) {
        String state = key("modelScaling." + axis);
        String initial = rawValues.computeIfAbsent(state, ignored -> scaleValue(selectedForm(), index));
        UiNumberField input = new UiNumberField().maxLength(64).value(initial);
        UiField field = new UiField(tr("gui.dragonminez.forms.editor.field.model_scale_" + axis,
                "Model scale " + axis.toUpperCase(Locale.ROOT)), input)
                .unit(Component.m_237113_("×")).error(input.error());
        input.onChanged(value -> { updateScale(index, axis, value); field.error(input.error()); });
        return field;
    }

    private UiField readOnly(String label, String value) {
        return new UiField(fieldText(label), new UiTextField().value(value).editable(false));
    }

    /**
     * A blank text value removes the key from the form rather than storing an empty string. List
     * keys are split on commas, trimmed and stripped of empty items: "a, ,b" becomes ["a","b"],
     * and blank input stores an empty array.
     */
    private void updateString(Field spec, String raw) {
        if (building) {
            return;
        }
        rawValues.put(key(spec.key()), raw);
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        if (spec.kind() != LIST && !LIST_FIELDS.contains(spec.key())) {
            put(form, spec.key(), raw.isBlank() ? null : new JsonPrimitive(raw));
        } else {
            JsonArray array = new JsonArray();
            for (String token : raw.split(",")) {
                if (!token.trim().isBlank()) {
                    array.add(token.trim());
                }
            }
            put(form, spec.key(), array);
        }
        saveStructured();
    }

    /**
     * Invalid input is remembered and the draft is touched, but the JSON is left unchanged. Valid
     * input is stored as a BigDecimal primitive, so "1,50" is written as 1.50.
     */
    private void updateNumber(Field spec, String raw) {
        if (building) {
            return;
        }
        String state = key(spec.key());
        rawValues.put(state, raw);
        BigDecimal number = decimal(raw);
        if (number == null) {
            invalidValues.add(state);
            draft.touch();
            updateState();
            return;
        }
        invalidValues.remove(state);
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        put(form, spec.key(), new JsonPrimitive(number));
        saveStructured();
    }

    /**
     * Writes a JSON boolean, and the raw cache gets "true" or "false" to match.
     */
    private void updateBoolean(String name, boolean value) {
        if (building) {
            return;
        }
        rawValues.put(key(name), Boolean.toString(value));
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        put(form, name, new JsonPrimitive(value));
        saveStructured();
    }

    /**
     * Scalars are rejected: "5" parses but is neither an array nor an object, so the field is
     * marked invalid and the document is untouched.
     */
    private void updateJson(Field spec, String raw, UiField field) {
        if (building) {
            return;
        }
        String state = key(spec.key());
        rawValues.put(state, raw);
        JsonElement value = parseElement(raw);
        if (value == null || (!value.isJsonArray() && !value.isJsonObject())) {
            invalidValues.add(state);
            field.error(tr("gui.dragonminez.forms.editor.json_field_invalid", "Use a valid JSON array or object."));
            draft.touch();
            updateState();
            return;
        }
        invalidValues.remove(state);
        field.error(Component.m_237119_());
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        put(form, spec.key(), value);
        saveStructured();
    }

    /**
     * Reuses the existing modelScaling array and pads it to three entries with 0.9375 before
     * setting one axis. For example, [1.0] with z set to 1.2 becomes [1.0, 0.9375, 1.2]. A missing
     * or non-array value starts from defaultScale.
     */
    private void updateScale(int index, String axis, String raw) {
        if (building) {
            return;
        }
        String state = key("modelScaling." + axis);
        rawValues.put(state, raw);
        BigDecimal number = decimal(raw);
        if (number == null) {
            invalidValues.add(state);
            draft.touch();
            updateState();
            return;
        }
        invalidValues.remove(state);
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        JsonArray scale = form.has("modelScaling") && form.get("modelScaling").isJsonArray()
                ? form.getAsJsonArray("modelScaling") : defaultScale();
        while (scale.size() < 3) {
            scale.add(0.9375D);
        }
        scale.set(index, new JsonPrimitive(number));
        form.add("modelScaling", scale);
        saveStructured();
    }

    /**
     * The picker starts from the cached colour, or white when that is missing or not six hex
     * digits. Applying masks off the top byte and writes uppercase hex, so 0xFF12AB34 becomes
     * "#12AB34". Default clears the key.
     */
    private void openColor(Field spec) {
        int initial = parseColor(rawValues.getOrDefault(key(spec.key()), ""), 0xFFFFFF);
        UiColorPickerDialog dialog = new UiColorPickerDialog(theme(),
                fieldText(spec.label()), initial, true)
                .onApply(value -> { setColor(spec.key(), String.format(Locale.ROOT, "#%06X", value & 0xFFFFFF)); rebuild(); })
                .onDefault(() -> { setColor(spec.key(), ""); rebuild(); });
        showModal(dialog);
    }

    /**
     * Unlike the other update methods it has no building guard, since it runs only from picker
     * callbacks after construction.
     */
    private void setColor(String name, String value) {
        rawValues.put(key(name), value);
        JsonObject form = mutableForm();
        if (form == null) {
            return;
        }
        put(form, name, value.isBlank() ? null : new JsonPrimitive(value));
        saveStructured();
    }

    // Parses a fresh copy of the document; saveStructured() writes that copy back.
    private JsonObject mutableForm() {
        // Both steps return null when the document cannot be parsed or has no form under the
        // selected key, and callers then return without saving.
        editedRoot = parse(structuredDocument);
        return findForm(editedRoot, selectedFormKey);
    }

    /**
     * Serializes the edited copy as the new structured document, copies it into the draft, and
     * refreshes the JSON tab's cached text so that tab shows the same document.
     */
    private void saveStructured() {
        if (editedRoot == null) {
            return;
        }
        structuredDocument = GSON.toJson(editedRoot);
        editedRoot = null;
        draft.document(structuredDocument);
        rawValues.put(key("__json__"), structuredDocument);
        updateState();
    }

    /**
     * Switching to another form of the same group keeps the draft and asks nothing, because all
     * forms share one document. Raw values are already scoped by form key. Another group has to go
     * through beforeContextChange.
     */
    private void requestSelection(FormRef target) {
        if (target == null || target.matches(selectedPath(), selectedFormKey)) {
            return;
        }
        if (target.path().equals(selectedPath())) {
            selectedFormKey = target.formKey();
            activeTab = Math.min(activeTab, TAB_KEYS.length - 1);
            sidebarOpen = false;
            rebuild();
            return;
        }
        beforeContextChange(() -> loadPath(target.path(), target.formKey()));
    }

    /**
     * Any context change waits behind a pending request. A clean draft continues at once, while a
     * dirty one gets a dialog to publish first, discard first, or cancel.
     */
    private void beforeContextChange(Runnable continuation) {
        if (pendingRequestId != 0L) {
            feedback(tr("gui.dragonminez.forms.editor.pending", "Waiting for the current server operation."), theme().accent());
            return;
        }
        if (!draft.dirty()) {
            continuation.run();
            return;
        }
        UiChoiceDialog dialog = new UiChoiceDialog(theme(), tr("gui.dragonminez.forms.editor.draft.document_message",
                "This group document has local changes. Publish or discard it before continuing."),
                tr("gui.dragonminez.forms.editor.draft.publish", "Publish and continue"), () -> publishThen(continuation),
                tr("gui.dragonminez.forms.editor.draft.discard", "Discard and continue"), () -> { discardDraft(); continuation.run(); },
                tr("gui.dragonminez.forms.editor.action.cancel", "Cancel"), () -> {});
        showModal(dialog);
    }

    /**
     * A continuation queued here runs only later, from finishContinuation, once the publish has
     * succeeded and the catalog has reached the new revision. It is dropped at once if local
     * validation rejects the publish.
     */
    private void publishThen(Runnable continuation) {
        pendingAfterPublish = continuation;
        if (!publishDraft()) {
            pendingAfterPublish = null;
        }
    }

    /**
     * Looks the group up by exact path. On a match it replaces the draft with the catalog JSON and
     * clears every raw and invalid value, so unpublished edits to the previous group are gone
     * after this.
     */
    private void loadPath(String path, String form) {
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).path().equals(path)) {
                selectedEntry = i;
                ChampionsFormsCatalogS2C.Entry entry = catalog.get(i);
                draft.load(entry.json(), entry.revision());
                structuredDocument = entry.json();
                selectedFormKey = chooseForm(parse(structuredDocument), form);
                rawValues.clear();
                invalidValues.clear();
                activeTab = Math.min(activeTab, TAB_KEYS.length - 1);
                sidebarOpen = false;
                rebuild();
                return;
            }
        }
        feedback(tr("gui.dragonminez.forms.editor.catalog_missing",
                "The requested group is no longer available."), theme().danger());
    }

    /**
     * Returns false only when local validation fails. send can still decline on its own when a
     * request is pending.
     */
    private boolean publishDraft() {
        if (!validateLocal()) {
            return false;
        }
        send(ChampionsFormsActionC2S.Action.PUBLISH);
        return true;
    }

    /**
     * Runs the local checks and then reports the registry's verdict with the form count, without
     * contacting the server.
     */
    private void validateDraft() {
        if (!validateLocal()) {
            return;
        }
        ChampionsFormsRegistry.Validation result = ChampionsFormsRegistry.validate(
                draft.document(), selectedEntry() != null && selectedEntry().stack());
        feedback(result.valid() ? tr("gui.dragonminez.forms.editor.valid_draft",
                "Valid draft: %s form(s)", result.formCount()) : Component.m_237113_(result.error()),
                result.valid() ? theme().success() : theme().danger());
    }

    /**
     * Checks, in order: no invalid raw inputs and a parseable document; a groupName equal to the
     * catalog group ignoring case; a selected form whose "name" equals its key ignoring case; then
     * the registry's validation for stack or race groups.
     */
    private boolean validateLocal() {
        if (!invalidValues.isEmpty() || parse(draft.document()) == null) {
            feedback(tr("gui.dragonminez.forms.editor.invalid_fields",
                    "Fix invalid or incomplete fields before continuing."), theme().danger());
            return false;
        }
        ChampionsFormsCatalogS2C.Entry entry = selectedEntry();
        JsonObject root = parse(draft.document());
        if (entry == null || root == null || !entry.group().equalsIgnoreCase(string(root, "groupName", ""))) {
            feedback(tr("gui.dragonminez.forms.editor.group_rename",
                    "Group identity cannot be renamed."), theme().danger());
            return false;
        }
        JsonObject form = findForm(root, selectedFormKey);
        if (form == null || !selectedFormKey.equalsIgnoreCase(string(form, "name", ""))) {
            feedback(tr("gui.dragonminez.forms.editor.form_identity_mismatch",
                    "Form ID and name must remain identical."), theme().danger());
            return false;
        }
        ChampionsFormsRegistry.Validation validation = ChampionsFormsRegistry.validate(
                draft.document(), entry.stack());
        if (!validation.valid()) {
            feedback(Component.m_237113_(validation.error()), theme().danger());
            return false;
        }
        return true;
    }

    /**
     * Records everything handleResult later uses to match the reply. The document is sent only for
     * PUBLISH, and the draft's server revision travels with every request.
     */
    private void send(ChampionsFormsActionC2S.Action action) {
        if (pendingRequestId != 0L) {
            feedback(tr("gui.dragonminez.forms.editor.pending", "Waiting for the current server operation."), theme().accent());
            return;
        }
        ChampionsFormsCatalogS2C.Entry entry = selectedEntry();
        if (entry == null) {
            return;
        }
        pendingRequestId = REQUEST_IDS.getAndIncrement();
        pendingRequestAction = action;
        pendingRequestPath = entry.path();
        pendingRequestDocument = action == ChampionsFormsActionC2S.Action.PUBLISH ? draft.document() : "";
        pendingRequestGeneration = draft.generation();
        pendingRequestStartedAt = System.currentTimeMillis();
        NetworkHandler.sendToServer(new ChampionsFormsActionC2S(action, entry.path(),
                pendingRequestDocument, draft.serverRevision(), pendingRequestId));
        feedback(tr("gui.dragonminez.forms.editor.waiting", "Waiting for server..."), theme().accent());
        syncOperations();
    }

    private void refreshCatalog() {
        // Since && binds tighter than ||, a refresh is refused while a catalog request is open, or
        // while an operation is pending and less than four seconds old.
        if (catalogRequestId != 0L || pendingRequestId != 0L && !timedOut(pendingRequestStartedAt)) {
            feedback(tr("gui.dragonminez.forms.editor.pending", "Waiting for the current server operation."), theme().accent());
            return;
        }
        catalogRequestId = REQUEST_IDS.getAndIncrement();
        ChampionsFormsEditorClientRouter.controller().beginCatalogRequest();
        NetworkHandler.sendToServer(new ChampionsFormsActionC2S(
                ChampionsFormsActionC2S.Action.REQUEST_CATALOG, "", "", catalogRevision, catalogRequestId));
        feedback(tr("gui.dragonminez.forms.editor.waiting", "Waiting for server..."), theme().accent());
        syncOperations();
    }

    /**
     * Clears the catalog request only when the ids match. Older revisions are ignored, while equal
     * ones are accepted. A dirty draft makes the snapshot wait with the controller instead of
     * overwriting local edits. Otherwise the catalog is reinstalled, keeping the selected path and
     * form when they still exist.
     */
    public void handleCatalogSnapshot(ChampionsFormsEditorController.CatalogSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        if (snapshot.requestId() != 0L && snapshot.requestId() == catalogRequestId) {
            catalogRequestId = 0L;
            syncOperations();
        }
        if (snapshot.revision() < catalogRevision) {
            return;
        }
        if (draft.dirty()) {
            ChampionsFormsEditorClientRouter.controller().deferCatalog(snapshot);
            feedback(tr("gui.dragonminez.forms.editor.catalog_pending",
                    "Remote update pending; publish or discard this draft."), theme().warning());
            return;
        }
        String path = selectedPath();
        String form = selectedFormKey;
        installCatalog(snapshot.revision(), snapshot.entries(), path, form);
        feedback(tr("gui.dragonminez.forms.editor.refreshed", "Catalog synchronized."), theme().success());
        // Runs before the rebuild, so a queued continuation such as loading another group acts on
        // the freshly installed catalog.
        finishContinuation();
        rebuild();
    }

    /**
     * A catalog-request failure is handled first. Other replies must match the pending id, action
     * and path, or they are reported as stale and leave the pending state unchanged. A successful
     * publish acknowledges the exact document that was sent.
     */
    public void handleResult(ChampionsFormsResultS2C result) {
        if (result == null) {
            return;
        }
        if (result.action() == ChampionsFormsActionC2S.Action.REQUEST_CATALOG
                && catalogRequestId != 0L && result.requestId() == catalogRequestId) {
            catalogRequestId = 0L;
            feedback(Component.m_237113_(result.message()), theme().danger());
            syncOperations();
            return;
        }
        if (pendingRequestId == 0L || result.requestId() != pendingRequestId
                || result.action() != pendingRequestAction || !pendingRequestPath.equals(result.path())) {
            feedback(tr("gui.dragonminez.forms.editor.stale_response",
                    "Ignored a stale server response."), theme().warning());
            return;
        }
        if (result.success() && pendingRequestAction == ChampionsFormsActionC2S.Action.PUBLISH) {
            // True when the user edited the draft while the publish was in flight. For example,
            // sent at generation 4 and edited to generation 5 gives a warning that newer local
            // changes remain.
            boolean later = draft.generation() != pendingRequestGeneration;
            draft.acknowledgePublished(pendingRequestDocument, result.revision(), pendingRequestGeneration);
            feedback(later ? tr("gui.dragonminez.forms.editor.published_with_local_changes",
                    "Published; newer local changes remain.") : tr("gui.dragonminez.forms.editor.server_accepted",
                    "Server accepted %s", "publish"),
                    later ? theme().warning() : theme().success());
            if (pendingAfterPublish != null) {
                pendingCatalogRevisionAfterPublish = result.revision();
            }
        } else {
            feedback(result.success() ? tr("gui.dragonminez.forms.editor.server_accepted",
                    "Server accepted %s", result.action().name().toLowerCase(Locale.ROOT))
                    : result.conflict() ? tr("gui.dragonminez.forms.editor.conflict",
                            "Revision conflict; refresh and review the server snapshot.")
                    : Component.m_237113_(result.message()),
                    result.success() ? theme().success() : result.conflict() ? theme().warning() : theme().danger());
            // Any failure, including a revision conflict, drops the queued continuation, so
            // "Publish and continue" does not go on after a rejected publish.
            if (!result.success()) {
                pendingAfterPublish = null;
                pendingCatalogRevisionAfterPublish = 0L;
            }
        }
        clearPending();
        // A deferred catalog is installed only when there are no local changes left, so edits made
        // during the request are not overwritten.
        if (!draft.dirty()) {
            applyDeferred();
        }
        finishContinuation();
        updateState();
    }

    /**
     * Forgets every tracked request and queued continuation and re-enables operations, without
     * waiting for server replies.
     */
    public void clearNetworkState() {
        clearPending();
        pendingAfterPublish = null;
        pendingCatalogRevisionAfterPublish = 0L;
        catalogRequestId = 0L;
        syncOperations();
    }

    private void clearPending() {
        pendingRequestId = 0L;
        pendingRequestAction = null;
        pendingRequestPath = "";
        pendingRequestDocument = "";
        pendingRequestGeneration = 0L;
        pendingRequestStartedAt = 0L;
        syncOperations();
    }

    /**
     * Does nothing while a request is pending. A local group never published (custom, revision 0
     * and not overridden) is removed from the catalog entirely. The selection is then reloaded
     * from the catalog with its first form.
     */
    private void discardDraft() {
        if (pendingRequestId != 0L) {
            return;
        }
        ChampionsFormsCatalogS2C.Entry current = selectedEntry();
        if (current != null && current.custom() && current.revision() == 0L && !current.overridden()) {
            String path = current.path();
            catalog.removeIf(entry -> entry.path().equals(path));
            // Clamps after removal. A new draft appended at index 4 of five entries leaves four
            // entries, and selection moves to index 3.
            selectedEntry = Math.min(selectedEntry, catalog.size() - 1);
        }
        draft.discard();
        rawValues.clear();
        invalidValues.clear();
        structuredDocument = draft.document();
        // The deferred snapshot is installed before reloading, so the reload below reads the
        // newest catalog JSON.
        applyDeferred();
        if (!catalog.isEmpty()) {
            loadPath(catalog.get(Math.max(0, selectedEntry)).path(), "");
        } else {
            rebuild();
        }
        feedback(tr("gui.dragonminez.forms.editor.draft_reset", "Draft reset to the server snapshot."), theme().muted());
    }

    private void applyDeferred() {
        Optional<ChampionsFormsEditorController.CatalogSnapshot> pending =
                ChampionsFormsEditorClientRouter.controller().takePendingCatalog();
        if (pending.isPresent() && pending.get().revision() >= catalogRevision) {
            installCatalog(pending.get().revision(), pending.get().entries(), selectedPath(), selectedFormKey);
        }
    }

    // Runs the action queued by "Publish and continue" once the catalog has caught up with the published revision.
    private void finishContinuation() {
        // A dirty draft also blocks the continuation, so it never runs over unsaved edits.
        if (pendingAfterPublish == null || pendingCatalogRevisionAfterPublish <= 0L
                || catalogRevision < pendingCatalogRevisionAfterPublish || draft.dirty()) {
            return;
        }
        Runnable action = pendingAfterPublish;
        pendingAfterPublish = null;
        pendingCatalogRevisionAfterPublish = 0L;
        action.run();
    }

    /**
     * Builds a local group that exists only in the client catalog until published. A duplicate
     * copies the source JSON and scope. A new group uses the first non-blank race in the catalog,
     * or "saiyan", and gets a single form keyed "base".
     */
    private void createDraft(boolean duplicate) {
        ChampionsFormsCatalogS2C.Entry source = duplicate ? selectedEntry() : null;
        String race = source != null && !source.stack() ? source.race()
                : catalog.stream().filter(entry -> !entry.race().isBlank())
                .map(ChampionsFormsCatalogS2C.Entry::race).findFirst().orElse("saiyan");
        boolean stack = source != null && source.stack();
        // Duplicates get a "_copy" suffix. uniqueGroup then adds "_2", "_3" and so on until the
        // derived path is not already in the catalog.
        String group = uniqueGroup(source == null ? "custom" : source.group() + "_copy", stack, race);
        JsonObject root = source == null ? new JsonObject() : parse(source.json());
        if (root == null) {
            root = new JsonObject();
        }
        root.addProperty("configVersion", "2.1.3");
        root.addProperty("groupName", group);
        if (!root.has("formType") || root.get("formType").isJsonNull()) {
            root.addProperty("formType", "superforms");
        }
        if (source == null) {
            JsonObject forms = new JsonObject();
            JsonObject form = new JsonObject();
            form.addProperty("name", "base");
            form.addProperty("displayName", "New form");
            form.add("modelScaling", defaultScale());
            forms.add("base", form);
            root.add("forms", forms);
        }
        // Stack groups live under "forms/<group>" and race groups under
        // "races/<race>/forms/<group>". Both parts are lowercased, matching uniqueGroup's
        // collision check.
        String path = stack ? "forms/" + group.toLowerCase(Locale.ROOT)
                : "races/" + race.toLowerCase(Locale.ROOT) + "/forms/" + group.toLowerCase(Locale.ROOT);
        // Appended unsorted at the end, so selectedEntry can point at it as the last index.
        catalog.add(new ChampionsFormsCatalogS2C.Entry(path, stack ? "" : race, group,
                stack, false, false, true, 0L, GSON.toJson(root)));
        selectedEntry = catalog.size() - 1;
        selectedFormKey = chooseForm(root, "");
        draft.load(GSON.toJson(root), 0L);
        structuredDocument = draft.document();
        // The draft is marked as changed right after loading, so the status shows a local draft
        // and context changes prompt to publish or discard.
        draft.touch();
        rawValues.clear();
        invalidValues.clear();
        rebuild();
        feedback(tr("gui.dragonminez.forms.editor.local_draft_created",
                "Local draft created; publish it to the server."), theme().warning());
    }

    /**
     * Replaces the catalog, sorts it by path ignoring case and clamps negative revisions to 0. It
     * re-selects the given path by exact match, or else the first entry, and prefers the given
     * form, or else the group's first form. Raw and invalid values are always cleared.
     */
    private void installCatalog(long revision, List<ChampionsFormsCatalogS2C.Entry> entries,
                                String path, String form) {
        catalog.clear();
        if (entries != null) {
            catalog.addAll(entries);
        }
        catalog.sort(java.util.Comparator.comparing(ChampionsFormsCatalogS2C.Entry::path,
                String.CASE_INSENSITIVE_ORDER));
        catalogRevision = Math.max(0L, revision);
        selectedEntry = -1;
        for (int i = 0; i < catalog.size(); i++) {
            if (catalog.get(i).path().equals(path)) {
                selectedEntry = i;
                break;
            }
        }
        if (selectedEntry < 0 && !catalog.isEmpty()) {
            selectedEntry = 0;
        }
        if (selectedEntry >= 0) {
            ChampionsFormsCatalogS2C.Entry entry = catalog.get(selectedEntry);
            draft.load(entry.json(), entry.revision());
            structuredDocument = entry.json();
            selectedFormKey = chooseForm(parse(entry.json()), form);
        } else {
            draft.load("{}", 0L);
            structuredDocument = "{}";
            selectedFormKey = "";
        }
        rawValues.clear();
        invalidValues.clear();
    }

    /**
     * Refresh is enabled when no catalog request is open and the pending operation is either
     * absent or past its timeout. Every other operation button needs no pending request at all.
     */
    private void syncOperations() {
        boolean idle = pendingRequestId == 0L;
        for (UiButton button : operationButtons) {
            button.enabled(button == refreshButton
                    ? catalogRequestId == 0L && (idle || timedOut(pendingRequestStartedAt))
                    : idle);
        }
    }

    /**
     * Priority order: a pending request wins over a dirty draft, which wins over the synchronized
     * state. It is skipped until the header has created stateText.
     */
    private void updateState() {
        if (stateText == null) {
            return;
        }
        stateText.value(pendingRequestId != 0L ? tr("gui.dragonminez.forms.editor.waiting",
                "Waiting for server...") : draft.dirty() ? tr("gui.dragonminez.forms.editor.local_draft",
                "LOCAL DRAFT") : tr("gui.dragonminez.forms.editor.synced", "Synchronized"));
    }

    /**
     * The guard covers calls made before the first tree is built, such as from installCatalog
     * paths.
     */
    private void feedback(Component message, int color) {
        if (feedbackText != null) {
            feedbackText.value(message).color(color);
        }
    }

    private UiButton operation(UiButton button) {
        operationButtons.add(button);
        return button;
    }

    /**
     * Skipped while building, which prevents recursion from callbacks, and while f_96541_ is null.
     */
    private void rebuild() {
        if (!building && f_96541_ != null) {
            m_6574_(f_96541_, f_96543_, f_96544_);
        }
    }

    /**
     * The selected group is read from structuredDocument rather than the catalog JSON, so
     * unpublished display-name edits already show in the sidebar. Forms whose value is not an
     * object are left out.
     */
    private List<FormRef> formRefs() {
        List<FormRef> refs = new ArrayList<>();
        for (ChampionsFormsCatalogS2C.Entry entry : catalog) {
            JsonObject root = parse(entry.path().equals(selectedPath()) ? structuredDocument : entry.json());
            if (root == null || !root.has("forms") || !root.get("forms").isJsonObject()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> value : root.getAsJsonObject("forms").entrySet()) {
                if (value.getValue().isJsonObject()) {
                    JsonObject form = value.getValue().getAsJsonObject();
                    refs.add(new FormRef(entry.path(), entry.race(), entry.group(), value.getKey(),
                            ChampionsFormsFieldSpec.displayName(form, value.getKey())));
                }
            }
        }
        return refs;
    }

    /**
     * Keeps the first entry for each path, then sorts by path ignoring case, so the order matches
     * installCatalog's sort.
     */
    private List<GroupRef> groupRefs() {
        Map<String, GroupRef> unique = new LinkedHashMap<>();
        for (ChampionsFormsCatalogS2C.Entry entry : catalog) {
            unique.putIfAbsent(entry.path(), new GroupRef(entry.path(), entry.race(),
                    entry.group(), entry.stack(), entry.archived()));
        }
        return unique.values().stream()
                .sorted(java.util.Comparator.comparing(GroupRef::path, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Stack groups use the translated "Stackable" label instead of a race, giving for example
     * "saiyan • ssj" or "Stackable • mystic  [disabled]".
     */
    private Component groupLabel(GroupRef value) {
        String scope = value.stack() ? tr("gui.dragonminez.forms.editor.stackable",
                "Stackable").getString() : value.race();
        return Component.m_237113_(scope + " • " + value.group()
                + (value.archived() ? "  [" + tr("gui.dragonminez.forms.editor.disabled",
                "disabled").getString() + "]" : ""));
    }

    /**
     * Adds the key in brackets only when it differs from the display name: "Super Saiyan" with key
     * "ssj" becomes "Super Saiyan  [ssj]".
     */
    private Component formLabel(FormRef value) {
        String display = value.displayName();
        return Component.m_237113_(display.equals(value.formKey())
                ? display : display + "  [" + value.formKey() + "]");
    }

    private int indexOfGroup(String path) {
        for (int i = 0; i < groupChoices.size(); i++) {
            if (groupChoices.get(i).path().equals(path)) {
                return i;
            }
        }
        return groupChoices.isEmpty() ? -1 : 0;
    }

    /**
     * Matches keys case-sensitively, with the same 0 or -1 fallbacks as indexOfGroup.
     */
    private static int indexOfForm(List<FormRef> values, String form) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).formKey().equals(form)) {
                return i;
            }
        }
        return values.isEmpty() ? -1 : 0;
    }

    /**
     * Race, group and text filters must all pass. Race and group compare ignoring case, and the
     * query is a lowercase substring search over display name, key and context. The no-results
     * text shows only when buttons exist but none match.
     */
    private void filterForms() {
        String query = searchQuery.trim().toLowerCase(Locale.ROOT);
        int matches = 0;
        for (int i = 0; i < formButtons.size() && i < visibleRefs.size(); i++) {
            FormRef ref = visibleRefs.get(i);
            boolean show = (raceFilter.isBlank() || ref.race().equalsIgnoreCase(raceFilter))
                    && (groupFilter.isBlank() || ref.group().equalsIgnoreCase(groupFilter))
                    && (query.isBlank() || (ref.displayName() + " " + ref.formKey() + " "
                    + ref.context()).toLowerCase(Locale.ROOT).contains(query));
            formButtons.get(i).collapsed(!show);
            if (show) {
                matches++;
            }
        }
        if (noResultsText != null) {
            noResultsText.collapsed(formButtons.isEmpty() || matches > 0);
        }
    }

    private List<String> values(boolean races) {
        return catalog.stream().map(entry -> races ? entry.race() : entry.group())
                .filter(value -> value != null && !value.isBlank()).distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }

    /**
     * Option 0 is "All" and maps to the empty filter, while option i maps to values[i-1]. A stored
     * filter missing from the list gives indexOf -1 + 1 = 0, which selects "All".
     */
    private UiSelect filterSelect(List<String> values, String selected, java.util.function.Consumer<String> callback) {
        List<Component> labels = new ArrayList<>();
        labels.add(tr("gui.dragonminez.forms.editor.filter.all", "All"));
        values.forEach(value -> labels.add(Component.m_237113_(value)));
        UiSelect select = new UiSelect().options(labels);
        select.selectSilently(Math.max(0, values.indexOf(selected) + 1));
        select.onSelected(index -> callback.accept(index <= 0 ? "" : values.get(index - 1)));
        return select;
    }

    /**
     * A null or blank description becomes an empty component rather than being left unset.
     */
    private UiFormSection section(String id, String fallback, String description) {
        return new UiFormSection(tr("gui.dragonminez.forms.editor.section." + id, fallback))
                .description(description == null || description.isBlank() ? Component.m_237119_() : Component.m_237113_(description));
    }

    private UiResponsiveFormGrid grid() {
        return new UiResponsiveFormGrid().minimumColumnWidth(230).gaps(10, 10);
    }

    /**
     * Only five keys have built-in fallback help. Any other key shows help only when a translation
     * exists.
     */
    private Component help(String name) {
        String fallback = switch (name) {
            case "eneMultiplier" -> "Changes the maximum Core/Ki energy contributed by this transformation. 1 is neutral; it is not a damage multiplier.";
            case "energyDrain" -> "Core/Ki energy cost factor. The final cost uses maximum energy and server rules; it is not a fixed number of points.";
            case "triggerItemCosts" -> "JSON array of item costs paid when the transformation is activated. Use [] when no activation item is required.";
            case "durationItemCosts" -> "JSON array of item costs consumed while the transformation is active. Use [] when no active-duration item is required.";
            case "mobEffects" -> "JSON array of status effects applied by the transformation. Unknown properties are preserved.";
            default -> "";
        };
        return tr("gui.dragonminez.forms.editor.help." + name, fallback);
    }

    private static boolean isFactor(String key) {
        return key.endsWith("Multiplier") || key.equals("attackSpeed");
    }

    private static Field f(String key, String label, Kind kind, String fallback) {
        return new Field(key, label, kind, fallback);
    }

    /**
     * Derives the translation key from the English label: "Unlock at skill level" uses
     * "...field.unlock_at_skill_level".
     */
    private static Component fieldText(String fallback) {
        return tr("gui.dragonminez.forms.editor.field." + slug(fallback), fallback);
    }

    private ChampionsFormsCatalogS2C.Entry selectedEntry() {
        return selectedEntry >= 0 && selectedEntry < catalog.size() ? catalog.get(selectedEntry) : null;
    }

    private String selectedPath() {
        ChampionsFormsCatalogS2C.Entry entry = selectedEntry();
        return entry == null ? "" : entry.path();
    }

    /**
     * Parses structuredDocument on every call, so the result never shares objects with editedRoot.
     */
    private JsonObject selectedForm() {
        return findForm(parse(structuredDocument), selectedFormKey);
    }

    private FormRef currentRef() {
        for (FormRef ref : formRefs()) {
            if (ref.matches(selectedPath(), selectedFormKey)) {
                return ref;
            }
        }
        return null;
    }

    // Raw input values are scoped per group path and form.
    private String key(String name) {
        // For example "races/saiyan/forms/ssj|base|maxMastery". The same field in another form or
        // group gets its own raw value.
        return selectedPath() + "|" + selectedFormKey + "|" + name;
    }

    /**
     * Arrays are joined with ", ", the same separator updateString splits on, so list fields
     * round-trip. Objects and other values that cannot be read as strings fall back.
     */
    private static String read(JsonObject form, String key, String fallback) {
        if (form == null) {
            return fallback;
        }
        JsonElement value = nested(form, key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        if (value.isJsonArray()) {
            StringJoiner joiner = new StringJoiner(", ");
            for (JsonElement child : value.getAsJsonArray()) {
                joiner.add(child.getAsString());
            }
            return joiner.toString();
        }
        try {
            return value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A null form makes nested throw outside the try, so only the serialization step is covered by
     * the fallback.
     */
    private static String readJson(JsonObject form, String key, String fallback) {
        JsonElement value = nested(form, key);
        if (value == null || value.isJsonNull()) {
            return fallback;
        }
        try {
            return GSON.toJson(value);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing key or a null form (the NullPointerException is caught) gives the fallback.
     */
    private static boolean readBoolean(JsonObject form, String key, boolean fallback) {
        try {
            JsonElement value = nested(form, key);
            return value == null ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Only the "outlineShader." prefix is treated as a path, and only one level deep. Any other
     * dotted key is looked up literally.
     */
    private static JsonElement nested(JsonObject form, String key) {
        if (!key.startsWith("outlineShader.")) {
            return form.get(key);
        }
        JsonElement outline = form.get("outlineShader");
        return outline != null && outline.isJsonObject()
                ? outline.getAsJsonObject().get(key.substring("outlineShader.".length())) : null;
    }

    /**
     * Creates the outlineShader object when it is missing or not an object. Removing its last
     * child leaves an empty object in place.
     */
    private static void put(JsonObject form, String key, JsonElement value) {
        if (key.startsWith("outlineShader.")) {
            JsonObject outline = form.has("outlineShader") && form.get("outlineShader").isJsonObject()
                    ? form.getAsJsonObject("outlineShader") : new JsonObject();
            String child = key.substring("outlineShader.".length());
            if (value == null) {
                outline.remove(child);
            } else {
                outline.add(child, value);
            }
            form.add("outlineShader", outline);
        } else if (value == null) {
            form.remove(key);
        } else {
            form.add(key, value);
        }
    }

    /**
     * A null input is read as "{}", giving an empty object. Valid JSON that is not an object, such
     * as "[]", returns null like a syntax error.
     */
    private static JsonObject parse(String value) {
        try {
            JsonElement parsed = JsonParser.parseString(value == null ? "{}" : value);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static JsonElement parseElement(String value) {
        try {
            return JsonParser.parseString(value == null ? "" : value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns null for a null root, null key, missing or non-object "forms", or a form value that
     * is not an object.
     */
    private static JsonObject findForm(JsonObject root, String key) {
        if (root == null || key == null || !root.has("forms") || !root.get("forms").isJsonObject()) {
            return null;
        }
        JsonElement value = root.getAsJsonObject("forms").get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Falls back to the first object-valued form in the document's key order, and to "" when there
     * is none.
     */
    private static String chooseForm(JsonObject root, String preferred) {
        if (findForm(root, preferred) != null) {
            return preferred;
        }
        if (root != null && root.has("forms") && root.get("forms").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("forms").entrySet()) {
                if (entry.getValue().isJsonObject()) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Values that cannot be read as strings, such as objects, also return the fallback.
     */
    private static String string(JsonObject value, String key, String fallback) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts a comma as the decimal mark: "1,5" becomes 1.5. "1,000.5" becomes "1.000.5", which
     * fails and returns null.
     */
    private static BigDecimal decimal(String raw) {
        try {
            return new BigDecimal(raw == null ? "" : raw.trim().replace(',', '.'));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static JsonArray defaultScale() {
        JsonArray result = new JsonArray();
        result.add(0.9375D);
        result.add(0.9375D);
        result.add(0.9375D);
        return result;
    }

    /**
     * A missing array or a short array gives "0.9375", the same value defaultScale uses. A null
     * form throws inside the try and falls back too.
     */
    private static String scaleValue(JsonObject form, int index) {
        try {
            JsonArray values = form.getAsJsonArray("modelScaling");
            return values != null && values.size() > index ? values.get(index).getAsString() : "0.9375";
        } catch (RuntimeException ignored) {
            return "0.9375";
        }
    }

    /**
     * Needs exactly six hex digits after removing "#". "#ff8800" gives 0xFF8800, while "fff" or
     * "#FF880080" give the fallback.
     */
    private static int parseColor(String value, int fallback) {
        try {
            String raw = value == null ? "" : value.trim().replace("#", "");
            return raw.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(raw, 16) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A start time of 0, used for no request, never counts as timed out.
     */
    private static boolean timedOut(long started) {
        return started > 0L && System.currentTimeMillis() - started >= SYNC_TIMEOUT_MS;
    }

    /**
     * Lowercases the name, replaces characters outside [a-z0-9_.-] with "_" ("My Form!" becomes
     * "my_form_"), then adds an increasing suffix until no catalog path matches ignoring case.
     */
    private String uniqueGroup(String requested, boolean stack, String race) {
        String base = requested.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        String candidate = base;
        int suffix = 2;
        while (true) {
            String path = stack ? "forms/" + candidate
                    : "races/" + race.toLowerCase(Locale.ROOT) + "/forms/" + candidate;
            if (catalog.stream().noneMatch(entry -> entry.path().equalsIgnoreCase(path))) {
                return candidate;
            }
            candidate = base + "_" + suffix++;
        }
    }

    /**
     * Collapses each run of other characters to one underscore and trims underscores at both ends.
     */
    private static String slug(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_|_$", "");
    }

    /**
     * Turns "aura_and_effects" into "Aura and effects". It needs a non-empty key.
     */
    private static String pretty(String key) {
        String value = key.replace('_', ' ');
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    // Uses the translation when present, otherwise the formatted fallback text.
    private static Component tr(String key, String fallback, Object... args) {
        // A missing translation with a malformed format string throws inside the try, and the
        // unformatted fallback is used instead.
        try {
            if (I18n.m_118936_(key)) {
                return Component.m_237110_(key, args);
            }
            return Component.m_237113_(args.length == 0 ? fallback : String.format(Locale.ROOT, fallback, args));
        } catch (RuntimeException ignored) {
            return Component.m_237113_(fallback);
        }
    }

    /**
     * The header's Close button calls this too. Both go through beforeContextChange, so a pending
     * request blocks leaving and a dirty draft asks first.
     */
    @Override
    public void m_7379_() {
        beforeContextChange(() -> Minecraft.m_91087_().m_91152_(parent));
    }

    /**
     * Unregisters from the router before the superclass version runs, so no reply reaches a screen
     * being removed.
     */
    @Override
    public void m_7861_() {
        ChampionsFormsEditorClientRouter.deactivate(this);
        super.m_7861_();
    }

    /**
     * Fixed-metric layout for the five sections, plus centring for any modal child added to the
     * root.
     */
    private final class EditorRoot extends UiNode {
        private UiNode header;
        private UiNode tabs;
        private UiNode content;
        private UiNode footer;
        private UiNode sidebar;

        /**
         * At width 1000 the layout is wide: the sidebar gets min(250, max(210, 250)) = 250 and
         * content starts 256 px further right, with width 1000 - 12 - 256 = 732. Below 760 the
         * sidebar overlays the body instead, and below 600 the footer grows to 86 px.
         */
        protected void layoutChildren(UiRect bounds) {
            int margin = 6;
            int gap = 6;
            int headerHeight = 54;
            int footerHeight = bounds.width() < 600 ? 86 : 58;
            boolean wide = bounds.width() >= 760;
            int bodyTop = bounds.y() + margin + headerHeight + gap;
            int bodyBottom = bounds.bottom() - margin - footerHeight - gap;
            // On narrow screens the overlay is at most 330 px wide, or the full inner width if
            // that is smaller.
            int sidebarWidth = wide ? Math.min(250, Math.max(210, bounds.width() / 4))
                    : Math.min(330, bounds.width() - margin * 2);
            int contentX = bounds.x() + margin + (wide ? sidebarWidth + gap : 0);
            int contentWidth = bounds.width() - margin * 2 - (wide ? sidebarWidth + gap : 0);
            header.layout(bounds.x() + margin, bounds.y() + margin, bounds.width() - margin * 2, headerHeight);
            tabs.layout(contentX, bodyTop, contentWidth, 24);
            content.layout(contentX, bodyTop + 24 + gap, contentWidth,
                    Math.max(0, bodyBottom - bodyTop - 24 - gap));
            footer.layout(bounds.x() + margin, bodyBottom + gap, bounds.width() - margin * 2, footerHeight);
            // On narrow screens the sidebar becomes an overlay toggled from the header.
            sidebarToggle.collapsed(wide);
            sidebar.visible(wide || sidebarOpen).collapsed(!wide && !sidebarOpen);
            // The overlay reaches down to the bottom margin, over the footer, while the wide
            // sidebar stops at the body's bottom edge.
            int sidebarHeight = wide ? bodyBottom - bodyTop : bounds.bottom() - bodyTop - margin;
            sidebar.layout(bounds.x() + margin, bodyTop, sidebarWidth, Math.max(0, sidebarHeight));
            // Modals are clamped to 220-560 by 180-430 and centred. On a 400x300 screen a modal
            // gets 376x276.
            for (UiNode child : children()) {
                if (child instanceof UiModal && child != header && child != sidebar
                        && child != tabs && child != content && child != footer) {
                    int w = Math.min(560, Math.max(220, bounds.width() - 24));
                    int h = Math.min(430, Math.max(180, bounds.height() - 24));
                    child.layout(bounds.x() + (bounds.width() - w) / 2,
                            bounds.y() + (bounds.height() - h) / 2, w, h);
                }
            }
        }
    }

    private enum Kind { TEXT, NUMBER, BOOLEAN, LIST, COLOR, JSON }
    /**
     * The key may be a dotted outlineShader path. The fallback is raw text as shown in the
     * control, also used when the JSON value is missing.
     */
    private record Field(String key, String label, Kind kind, String fallback) {}

    private record GroupRef(String path, String race, String group, boolean stack, boolean archived) {}

    /**
     * matches compares path and form key case-sensitively, and context shows "Stackable" for
     * entries with no race.
     */
    private record FormRef(String path, String race, String group,
                           String formKey, String displayName) {
        boolean matches(String path, String form) {
            return this.path.equals(path) && formKey.equals(form);
        }

        String context() {
            return (race == null || race.isBlank() ? "Stackable" : race) + " • "
                    + group + " • " + formKey;
        }
    }
}

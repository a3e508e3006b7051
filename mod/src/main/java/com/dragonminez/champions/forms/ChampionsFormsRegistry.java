/*
 * Keeps an editable overlay of form-group configs on top of the legacy catalog from ConfigManager,
 * stores it in a JSON file under the config folder, and serves merged, read-only views of racial
 * and stack forms. Edits come through publish, archive, unarchive and revert. Each checks the path
 * and an optimistic revision, and publish also validates the JSON. Each then writes the whole
 * overlay file before it swaps the in-memory map, bumps the catalog revision, drops the cached
 * views, resyncs online players and posts an event. Reads call ensureLoaded first, which parses
 * the file once, and the merged views are built lazily and cached until the next write. A
 * per-thread preview can temporarily replace one form so resolve and the merged views show it
 * without touching stored state.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.forms.ChampionsFormsPublishEvent;
import com.dragonminez.champions.api.forms.ChampionsFormsPublishedEvent;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Static-only holder: all state is class-level, and every mutating entry point is synchronized on
 * the class monitor.
 */
public final class ChampionsFormsRegistry {

    /**
     * Written into every saved file; a loaded file whose schema field differs is rejected, while a
     * file without the field is accepted.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * Character cap applied to each submitted group document and to the whole override file, both
     * when reading it and before writing it.
     */
    public static final int MAX_DOCUMENT_CHARS = 1_000_000;
    /**
     * Pretty-printing shapes the stored group JSON and the documents handed to editors and
     * clients; the same instance also performs the deep copies.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once at class initialization, so the location cannot change for the life of the
     * process.
     */
    private static final Path OVERRIDE_FILE = resolveOverrideFile();
    /**
     * One counter for the whole catalog, not per path: every successful write moves it forward,
     * and revision(path) reports it for every existing group, so a write to any group changes the
     * revision expected for all others.
     */
    private static final AtomicLong REVISION = new AtomicLong(1L);
    /**
     * Replaced wholesale with an unmodifiable map on each load or write, never mutated in place,
     * so unsynchronized readers see either the old or the new set of entries.
     */
    private static volatile Map<String, OverlayEntry> overrides = Map.of();
    /**
     * Lazily built merged views; null means stale, and the next reader rebuilds under the class
     * lock.
     */
    private static volatile Map<String, Map<String, FormConfig>> cachedRacial;
    private static volatile Map<String, FormConfig> cachedStack;
    /**
     * Guards the one-time file load; volatile so the unsynchronized fast path in ensureLoaded sees
     * the flag set only after overrides is assigned.
     */
    private static volatile boolean loaded;
    /**
     * Per-thread preview slot read by resolve and the merged views; it never reaches the caches or
     * the file.
     */
    private static final ThreadLocal<PreviewOverride> PREVIEW = new ThreadLocal<>();

    private ChampionsFormsRegistry() {
    }

    /**
     * Only drops the caches; overrides and the loaded flag stay, so the next read rebuilds from
     * the current overlay and legacy catalog.
     */
    public static synchronized void invalidateSnapshots() {
        cachedRacial = null;
        cachedStack = null;
    }

    /**
     * Clears the calling thread's preview only, since a ThreadLocal cannot be cleared for other
     * threads, then forgets the overlay so the next read loads the file from disk again.
     */
    public static synchronized void clearRuntimeState() {
        PREVIEW.remove();
        cachedRacial = null;
        cachedStack = null;
        // When nothing was loaded there is no overlay to forget, so the flag stays false.
        if (!loaded) return;
        loaded = false;
        overrides = Map.of();
    }

    /**
     * Looks up one form by race, group and name, all matched after trimming and lowercasing, and
     * returns null when the group or form is missing. The returned data is a JSON round-trip copy,
     * so callers can change it without touching the cached views.
     */
    public static FormSnapshot resolve(String race, String group, String name, boolean stack) {
        PreviewOverride preview = PREVIEW.get();
        // A preview on this thread that matches all four keys wins over the stored catalog and is
        // stamped with the catalog revision rather than the path revision.
        if (preview != null && preview.matches(race, group, name, stack))
            return new FormSnapshot(normalize(race), normalize(group), normalize(name), stack, copy(preview.data), catalogRevision());
        // For stack groups race is ignored; for racial groups an unknown race yields an empty map
        // and so a null result.
        FormConfig config = groups(race, stack).get(normalize(group));
        FormConfig.FormData data = config == null ? null : config.getForm(name);
        if (data == null) return null;
        String path = pathFor(race, group, stack);
        // A group present in the merged view but in neither the overlay nor the legacy config
        // reports revision zero here.
        return new FormSnapshot(normalize(race), normalize(group), normalize(name), stack, copy(data), revision(path));
    }

    /**
     * Lists every named form of one race, or of all stack groups when stack is true, in map order;
     * null groups and forms with a blank or missing name are skipped.
     */
    public static List<FormSnapshot> all(String race, boolean stack) {
        Map<String, FormConfig> forms = groups(race, stack);
        if (forms.isEmpty()) return List.of();
        List<FormSnapshot> list = new ArrayList<>();
        for (var entry : forms.entrySet()) {
            if (entry.getValue() == null) continue;
            String path = pathFor(race, entry.getKey(), stack);
            for (FormConfig.FormData data : entry.getValue().getForms().values()) {
                if (data == null || data.getName() == null || data.getName().isBlank()) continue;
                list.add(new FormSnapshot(normalize(race), normalize(entry.getKey()), normalize(data.getName()),
                        stack, copy(data), revision(path)));
            }
        }
        // Returns an immutable list, so callers cannot add to or reorder the result.
        return List.copyOf(list);
    }

    /**
     * Flattens the catalog: racial forms race by race in merged-map order, then all stack forms
     * with an empty race.
     */
    public static List<FormSnapshot> all() {
        List<FormSnapshot> out = new ArrayList<>();
        for (String race : effectiveRacialForms().keySet()) out.addAll(all(race, false));
        out.addAll(all("", true));
        return List.copyOf(out);
    }

    /**
     * Builds the editor's view keyed by path: merged racial groups, then stack groups straight
     * from the legacy config, then every overlay entry, which replaces the earlier row for its
     * path but keeps that row's position. Archived and custom flags come only from overlay rows,
     * so archived groups still appear here with their stored JSON.
     */
    public static synchronized List<EditorSnapshot> editorCatalog() {
        ensureLoaded();
        Map<String, EditorSnapshot> out = new LinkedHashMap<>();
        Map<String, Map<String, FormConfig>> racial = effectiveRacialForms();
        if (racial != null) {
            for (var race : racial.entrySet()) {
                if (race.getValue() == null) continue;
                for (var group : race.getValue().entrySet()) {
                    if (group.getValue() == null) continue;
                    String path = pathFor(race.getKey(), group.getKey(), false);
                    // Racial rows carry the merged JSON; for overridden paths the overlay row
                    // added below replaces them.
                    out.put(path, new EditorSnapshot(path, normalize(race.getKey()), normalize(group.getKey()),
                            false, GSON.toJson(group.getValue()), overrides.containsKey(path), false, false, revision(path)));
                }
            }
        }
        // Stack rows read the legacy map, not effectiveStackForms, so they carry the unmodified
        // legacy JSON until an overlay row replaces them.
        Map<String, FormConfig> stack = ConfigManager.getAllStackFormsLegacy();
        if (stack != null) {
            for (var group : stack.entrySet()) {
                if (group.getValue() == null) continue;
                String path = pathFor("", group.getKey(), true);
                out.put(path, new EditorSnapshot(path, "", normalize(group.getKey()), true,
                        GSON.toJson(group.getValue()), overrides.containsKey(path), false, false, revision(path)));
            }
        }
        // Overlay rows hold the stored JSON exactly as saved, even when archived.
        for (OverlayEntry entry : overrides.values()) {
            out.put(entry.path, new EditorSnapshot(entry.path, entry.race, entry.group, entry.stack,
                    entry.groupJson, true, entry.archived, entry.custom, revision(entry.path)));
        }
        return List.copyOf(out.values());
    }

    /**
     * Taking the revision and the catalog under the same lock keeps them consistent, because every
     * write holds that lock and cannot land between the two reads.
     */
    public static synchronized EditorCatalogSnapshot editorCatalogSnapshot() {
        return new EditorCatalogSnapshot(REVISION.get(), editorCatalog());
    }

    /**
     * Returns the cached merged racial map, built once per invalidation with double-checked
     * locking on the volatile field. A racial preview on this thread is layered on a fresh copy
     * and never written to the cache.
     */
    public static Map<String, Map<String, FormConfig>> effectiveRacialForms() {
        ensureLoaded();
        Map<String, Map<String, FormConfig>> cached = cachedRacial;
        if (cached == null) {
            synchronized (ChampionsFormsRegistry.class) {
                cached = cachedRacial;
                if (cached == null) cachedRacial = cached = buildEffectiveRacial();
            }
        }
        PreviewOverride preview = PREVIEW.get();
        if (preview == null || preview.stack) return cached;
        Map<String, Map<String, FormConfig>> merged = new LinkedHashMap<>(cached);
        Map<String, FormConfig> previewed = new LinkedHashMap<>(merged.getOrDefault(normalize(preview.race), Map.of()));
        // The preview replaces the whole group with a one-form group, so the group's other forms
        // are hidden while it is active; previewing form b of group g leaves g holding only b.
        previewed.put(normalize(preview.group), preview.config());
        // Inner maps are wrapped unmodifiable to match the shape of the cached view.
        merged.put(normalize(preview.race), Collections.unmodifiableMap(previewed));
        return Collections.unmodifiableMap(merged);
    }

    /**
     * Same caching and preview layering as the racial view, keyed by group only.
     */
    public static Map<String, FormConfig> effectiveStackForms() {
        ensureLoaded();
        Map<String, FormConfig> cached = cachedStack;
        if (cached == null) {
            synchronized (ChampionsFormsRegistry.class) {
                cached = cachedStack;
                if (cached == null) cachedStack = cached = buildEffectiveStack();
            }
        }
        PreviewOverride preview = PREVIEW.get();
        if (preview == null || !preview.stack) return cached;
        Map<String, FormConfig> merged = new LinkedHashMap<>(cached);
        merged.put(normalize(preview.group), preview.config());
        return Collections.unmodifiableMap(merged);
    }

    /**
     * Installs a preview of one form for the calling thread and returns a handle that restores
     * whatever preview was there before, so nested previews unwind in reverse order when used with
     * try-with-resources. The handle must be closed on the same thread, because ThreadLocal state
     * belongs to whichever thread runs close.
     */
    public static AutoCloseable pushPreview(
            String race, String group, String name, boolean stack, FormConfig.FormData data) {
        PreviewOverride previous = PREVIEW.get();
        // The data is copied on push, so later edits to the caller's object do not change what the
        // preview shows.
        PREVIEW.set(new PreviewOverride(race, group, name, stack, copy(data)));
        return () -> {
            if (previous == null) PREVIEW.remove();
            else PREVIEW.set(previous);
        };
    }

    /**
     * Parses one group document and checks it field by field, returning the first failure as an
     * invalid result instead of throwing; any runtime error during parsing or checking becomes an
     * invalid-JSON result carrying the exception message. The stack flag is only echoed back in a
     * valid result.
     */
    public static Validation validate(String json, boolean stackGroup) {
        if (json == null || json.isBlank()) return Validation.invalid("empty JSON");
        if (json.length() > MAX_DOCUMENT_CHARS) return Validation.invalid("form document is too large");
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) return Validation.invalid("form config must be an object");
            FormConfig config = GSON.fromJson(parsed, FormConfig.class);
            // Length and pattern are checked separately; the pattern allows letters, digits,
            // underscore, dot and hyphen, and a double dot is refused on top of it.
            if (config == null || config.getGroupName().isBlank()) return Validation.invalid("groupName is required");
            if (config.getGroupName().length() > 64
                    || !config.getGroupName().matches("[A-Za-z0-9_.-]{1,64}")
                    || config.getGroupName().contains("..")) {
                return Validation.invalid("groupName is unsafe or too long");
            }
            String formType = config.getFormType();
            if (formType == null || formType.isBlank() || formType.length() > 64
                    || !formType.matches("[A-Za-z0-9_.-]{1,64}")) {
                return Validation.invalid("formType is invalid");
            }
            // A group must hold between 1 and 512 forms, so an empty forms map is never accepted.
            if (config.getForms().isEmpty() || config.getForms().size() > 512)
                return Validation.invalid("forms must contain 1..512 entries");
            // Collects trimmed lowercase names to reject two forms that differ only in case or
            // surrounding spaces.
            Set<String> names = new java.util.LinkedHashSet<>();
            for (var entry : config.getForms().entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getKey().length() > 96
                        || entry.getKey().contains("/") || entry.getKey().contains("\\")) {
                    return Validation.invalid("invalid form map key");
                }
                FormConfig.FormData data = entry.getValue();
                if (data == null || data.getName() == null || data.getName().isBlank())
                    return Validation.invalid("every form needs a name");
                String id = data.getName().trim().toLowerCase(Locale.ROOT);
                if (id.length() > 64 || id.contains("/") || id.contains("\\") || !names.add(id))
                    return Validation.invalid("duplicate or invalid form name: " + id);
                // Keys and names must agree ignoring case and outer spaces: key "Base " with name
                // "base" passes, but key "base" with name "first" fails.
                if (!entry.getKey().trim().equalsIgnoreCase(data.getName().trim()))
                    return Validation.invalid("form map key must match the stable form name: " + entry.getKey());
                // Boxed values may be null, so each numeric check tests for null or non-finite
                // values before comparing ranges.
                if (data.getUnlockOnSkillLevel() == null || data.getUnlockOnSkillLevel() < 0
                        || data.getUnlockOnSkillLevel() > 1_000_000) {
                    return Validation.invalid("unlockOnSkillLevel is outside 0..1000000");
                }
                // Exactly three scale values are required, each finite and within 0.05 to 8.
                Float[] scale = data.getModelScaling();
                if (scale == null || scale.length != 3) return Validation.invalid("modelScaling needs three axes");
                for (Float value : scale) {
                    if (value == null || !Float.isFinite(value) || value < 0.05F || value > 8F)
                        return Validation.invalid("modelScaling is outside 0.05..8");
                }
                if (!finite(data.getMaxMastery()) || data.getMaxMastery() < 0D
                        || data.getMaxMastery() > 1_000_000_000D) {
                    return Validation.invalid("maxMastery is outside 0..1e9");
                }
                // attackSpeed must be strictly positive, so zero is refused here while a zero
                // maxMastery is allowed above.
                if (!finite(data.getAttackSpeed()) || data.getAttackSpeed() <= 0D
                        || data.getAttackSpeed() > 100D) {
                    return Validation.invalid("attackSpeed is outside 0..100");
                }
                if (!finite(data.getTintIntensity())
                        || data.getTintIntensity() < 0D || data.getTintIntensity() > 1D) {
                    return Validation.invalid("tintIntensity is outside 0..1");
                }
                if (!finite(data.getSpeedMultiplier())
                        || !finite(data.getStaminaDrainMultiplier())) {
                    return Validation.invalid("multipliers must be finite");
                }
                // speedMultiplier must be above zero, while staminaDrainMultiplier may be zero;
                // both stop at 1000.
                if (data.getSpeedMultiplier() <= 0D
                        || data.getSpeedMultiplier() > 1_000D
                        || data.getStaminaDrainMultiplier() < 0D
                        || data.getStaminaDrainMultiplier() > 1_000D) {
                    return Validation.invalid("multipliers are outside their allowed range");
                }
                if (!finite(data.getEnergyDrain())
                        || !finite(data.getStaminaDrain())
                        || !finite(data.getHealthDrain())
                        || data.getEnergyDrain() < 0D
                        || data.getStaminaDrain() < 0D
                        || data.getHealthDrain() < 0D) {
                    return Validation.invalid("resource drains must be finite and non-negative");
                }
                // Null references and cost entries are tolerated; only present values are checked.
                for (String incompatible : data.getIncompatibleWith()) {
                    if (incompatible != null && (incompatible.length() > 128 || incompatible.contains("..")))
                        return Validation.invalid("invalid incompatibility reference");
                }
                for (String ally : data.getShareMasteryWith()) {
                    if (ally != null && (ally.length() > 128 || ally.contains("..")))
                        return Validation.invalid("invalid mastery reference");
                }
                // A requisite is optional; when present it must be one or two segments of letters,
                // digits, underscore, dot or hyphen.
                if (!data.getFormRequisite().isBlank() && !validReference(data.getFormRequisite()))
                    return Validation.invalid("invalid form requisite reference");
                // Only upper bounds are checked for item trigger counts and durations; 604800
                // seconds is seven days.
                for (var trigger : data.getTriggerItemCosts()) {
                    if (trigger != null && trigger.getCount() > 4_096)
                        return Validation.invalid("item trigger count is too large");
                }
                for (var duration : data.getDurationItemCosts()) {
                    if (duration != null && duration.getDurationSeconds() > 604_800)
                        return Validation.invalid("item duration is too large");
                }
            }
            // Cycle detection runs only after every form passes its own checks, over requisites
            // inside this group.
            String cycle = requisiteCycle(config);
            if (cycle != null) return Validation.invalid("form requisite cycle: " + cycle);
            // The reported group is the trimmed groupName as written, not lowercased.
            return new Validation(true, "", config.getGroupName().trim(), config.getForms().size(), stackGroup);
        } catch (RuntimeException e) {
            return Validation.invalid("invalid form JSON: " + safeMessage(e));
        }
    }

    /**
     * Publishing with expected revision zero succeeds only when the path has neither an overlay
     * entry nor a legacy group, so this overload can only create new groups.
     */
    public static synchronized PublishResult publish(String path, String json) {
        return publish(null, path, json, 0L);
    }

    /**
     * Same as the four-argument form without an acting player; the publish event then carries a
     * null actor.
     */
    public static synchronized PublishResult publish(String path, String json, long expectedRevision) {
        return publish(null, path, json, expectedRevision);
    }

    /**
     * Writes a group document as an overlay entry. Steps run in this order: resolve the path,
     * default a missing groupName, validate, compare revisions, decode again, post the cancelable
     * publish event, persist the whole overlay, and only then swap memory, bump the revision,
     * invalidate caches, resync players and post the published event. A failure before the swap
     * leaves in-memory state unchanged.
     */
    public static synchronized PublishResult publish(
            ServerPlayer actor, String path, String json, long expectedRevision) {
        ensureLoaded();
        Target target = target(path);
        if (target == null) return PublishResult.failure("not a form config path");
        // Runs before validation so a document without groupName takes its group from the path
        // instead of failing the groupName check.
        json = addDefaultGroup(json, target.group);
        Validation validation = validate(json, target.stack);
        if (!validation.valid()) return PublishResult.failure(validation.error());
        long current = revision(target.path);
        // An expected revision of zero means the caller assumes the group does not exist yet.
        boolean exists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        // With catalog revision 7 and an existing group, expecting 7 passes and expecting 6 or 0
        // returns a conflict carrying 7; for a new group current is zero, so only an expected zero
        // passes.
        if ((expectedRevision == 0L && exists) || (expectedRevision != 0L && expectedRevision != current))
            return PublishResult.conflict(current);
        FormConfig decoded;
        try {
            // The validated text is decoded again and re-serialized below, so the stored JSON is
            // Gson's own output rather than the caller's exact text.
            decoded = GSON.fromJson(JsonParser.parseString(json), FormConfig.class);
        } catch (RuntimeException ignored) {
            return PublishResult.failure("invalid form JSON");
        }
        if (decoded == null) return PublishResult.failure("invalid form JSON");
        // Compared after lowercasing: groupName "Base" fits path races/human/forms/base, but
        // "Other" does not.
        String requiredGroup = decoded.getGroupName().isBlank() ? target.group : decoded.getGroupName();
        if (!normalize(requiredGroup).equals(target.group))
            return PublishResult.failure("groupName does not match the target path");
        // custom is true when no legacy group backs the path at publish time; in this class it is
        // only stored and reported to editors.
        OverlayEntry entry = new OverlayEntry(target.path, target.stack, target.race, target.group,
                GSON.toJson(decoded), false, !hasLegacyGroup(target));
        Map<String, OverlayEntry> next = new LinkedHashMap<>(overrides);
        next.put(target.path, entry);
        // Computed but not applied until the file is written, so a cancelled or failed write does
        // not move the counter.
        long nextRevision = REVISION.get() + 1L;
        // A listener cancelling the event stops the publish before anything is written; the event
        // carries the revision seen before the write.
        if (MinecraftForge.EVENT_BUS.post(
                new ChampionsFormsPublishEvent(actor, target.path, json, current)))
            return PublishResult.failure("publication cancelled");
        // Disk first, memory second: if persist fails, overrides and the revision stay as they
        // were.
        if (!persist(next, nextRevision))
            return PublishResult.failure("could not persist champions_forms.json");
        overrides = Collections.unmodifiableMap(next);
        REVISION.set(nextRevision);
        invalidateSnapshots();
        // Resync runs after the caches are cleared so players receive the rebuilt merged document.
        propagateEffective(target.path);
        postPublished(target.path, nextRevision);
        return new PublishResult(true, "", nextRevision);
    }

    /**
     * Archiving keeps the overlay entry but removes its group from the merged views.
     */
    public static synchronized PublishResult archive(String path, long expectedRevision) {
        return setArchived(path, expectedRevision, true);
    }

    /**
     * Unarchiving clears the flag so the stored JSON is merged again.
     */
    public static synchronized PublishResult unarchive(String path, long expectedRevision) {
        return setArchived(path, expectedRevision, false);
    }

    /**
     * Removes the overlay entry for a path so the legacy group, if any, shows again. When the path
     * has no overlay entry the call succeeds without writing and returns the current revision,
     * after the same revision check as publish.
     */
    public static synchronized PublishResult revert(String path, long expectedRevision) {
        ensureLoaded();
        Target target = target(path);
        if (target == null) return PublishResult.failure("not a form config path");
        long current = revision(target.path);
        boolean exists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        if ((expectedRevision == 0L && exists) || (expectedRevision != 0L && expectedRevision != current))
            return PublishResult.conflict(current);
        if (!overrides.containsKey(target.path)) return new PublishResult(true, "", current);
        Map<String, OverlayEntry> next = new LinkedHashMap<>(overrides);
        next.remove(target.path);
        long nextRevision = REVISION.get() + 1L;
        if (!persist(next, nextRevision)) return PublishResult.failure("could not persist champions_forms.json");
        overrides = Collections.unmodifiableMap(next);
        REVISION.set(nextRevision);
        invalidateSnapshots();
        propagateEffective(target.path);
        postPublished(target.path, nextRevision);
        return new PublishResult(true, "", nextRevision);
    }

    /**
     * True for paths shaped forms/<group> or races/<race>/forms/<group>, optionally ending in
     * .json; no group needs to exist.
     */
    public static boolean isFormPath(String path) {
        return target(path) != null;
    }

    /**
     * Returns the catalog revision for a path backed by an overlay entry or a legacy group, and
     * zero for unknown paths or groups found in neither, which is the value publish expects when
     * creating a group.
     */
    public static long revision(String path) {
        ensureLoaded();
        Target target = target(path);
        return target == null ? 0L
                : overrides.containsKey(target.path) || hasLegacyGroup(target) ? REVISION.get() : 0L;
    }

    public static long catalogRevision() {
        ensureLoaded();
        return REVISION.get();
    }

    public static String storagePath() {
        return OVERRIDE_FILE.toString();
    }

    /**
     * Returns the stored overlay JSON while a non-archived overlay exists; otherwise falls back to
     * the group in the merged views, or null when they have none.
     */
    public static String document(String path) {
        ensureLoaded();
        Target target = target(path);
        if (target == null) return null;
        OverlayEntry entry = overrides.get(target.path);
        if (entry != null && !entry.archived) return entry.groupJson;
        FormConfig source = target.stack
                ? effectiveStackForms().get(target.group)
                : effectiveRacialForms().getOrDefault(target.race, Map.of()).get(target.group);
        return source == null ? null : GSON.toJson(source);
    }

    /**
     * Returns what clients are sent: an empty group for archived paths, otherwise the merged group
     * serialized. The overlay JSON is used only when the merged view lacks the group despite an
     * active entry, for instance when server sync is active and the build skips overlays.
     */
    public static String effectiveDocument(String path) {
        ensureLoaded();
        Target target = target(path);
        if (target == null) return null;
        OverlayEntry entry = overrides.get(target.path);
        // An archived group is returned as its groupName plus an empty forms map, so the result
        // for archived paths is never null.
        if (entry != null && entry.archived) {
            FormConfig removed = new FormConfig();
            removed.setGroupName(target.group);
            removed.setForms(new LinkedHashMap<>());
            return GSON.toJson(removed);
        }
        FormConfig source = target.stack
                ? effectiveStackForms().get(target.group)
                : effectiveRacialForms().getOrDefault(target.race, Map.of()).get(target.group);
        if (source == null && entry != null) return entry.groupJson;
        return source == null ? null : GSON.toJson(source);
    }

    public static boolean overridden(String path) {
        ensureLoaded();
        Target target = target(path);
        return target != null && overrides.containsKey(target.path);
    }

    /**
     * Shared by archive and unarchive and called only from their synchronized wrappers, so it
     * relies on the class lock they hold. A path with only a legacy group gets a new overlay entry
     * seeded with the legacy JSON, which lets a legacy group be hidden.
     */
    private static PublishResult setArchived(String path, long expectedRevision, boolean archived) {
        ensureLoaded();
        Target target = target(path);
        if (target == null) return PublishResult.failure("not a form config path");
        OverlayEntry current = overrides.get(target.path);
        if (current == null) {
            FormConfig legacy = legacyGroup(target);
            if (legacy == null) return PublishResult.failure("no form config exists");
            current = new OverlayEntry(target.path, target.stack, target.race, target.group,
                    GSON.toJson(legacy), false, false);
        }
        // The group always exists by this point, so an expected revision of zero always returns a
        // conflict here and a caller must pass the current catalog revision.
        long revision = revision(target.path);
        boolean exists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        if ((expectedRevision == 0L && exists) || (expectedRevision != 0L && expectedRevision != revision))
            return PublishResult.conflict(revision);
        Map<String, OverlayEntry> next = new LinkedHashMap<>(overrides);
        next.put(target.path, current.withArchived(archived));
        long nextRevision = REVISION.get() + 1L;
        if (!persist(next, nextRevision)) {
            return PublishResult.failure("could not persist champions_forms.json");
        }
        overrides = Collections.unmodifiableMap(next);
        REVISION.set(nextRevision);
        invalidateSnapshots();
        propagateEffective(target.path);
        postPublished(target.path, nextRevision);
        return new PublishResult(true, "", nextRevision);
    }

    /**
     * Loads the overlay file once with double-checked locking. Any problem, from a missing
     * overrides array to one entry that fails validation, rejects the whole file: the overlay
     * becomes empty and the legacy catalog is served alone. A missing file yields an empty
     * overlay.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (ChampionsFormsRegistry.class) {
            if (loaded) return;
            Map<String, OverlayEntry> next = new LinkedHashMap<>();
            try {
                if (Files.exists(OVERRIDE_FILE)) {
                    String text = Files.readString(OVERRIDE_FILE, StandardCharsets.UTF_8);
                    if (text.length() > MAX_DOCUMENT_CHARS)
                        throw new IOException("champions_forms.json exceeds the maximum size");
                    JsonElement parsed = JsonParser.parseString(text);
                    if (!parsed.isJsonObject())
                        throw new IOException("champions_forms.json is not an object");
                    JsonObject root = parsed.getAsJsonObject();
                    // A file without a schema field is read as the current schema.
                    if (root.has("schema") && root.get("schema").getAsInt() != SCHEMA_VERSION)
                        throw new IOException("unsupported champions forms schema");
                    if (!root.has("overrides") || !root.get("overrides").isJsonArray())
                        throw new IOException("champions_forms.json has no overrides array");
                    // The stored revision is clamped to at least 1 so the catalog revision stays
                    // above zero, the value reserved for groups that do not exist.
                    if (root.has("revision"))
                        REVISION.set(Math.max(1L, root.get("revision").getAsLong()));
                    for (JsonElement value : root.getAsJsonArray("overrides")) {
                        if (!value.isJsonObject())
                            throw new IOException("override entry is not an object");
                        JsonObject object = value.getAsJsonObject();
                        // Entries are keyed by the normalized path, so two entries naming the same
                        // group in different case or with a .json suffix collapse into the last
                        // one.
                        Target target = target(object.has("path") ? object.get("path").getAsString() : "");
                        String json = object.has("json") && object.get("json").isJsonPrimitive()
                                ? object.get("json").getAsString() : "";
                        // Each stored group is validated again on load with the same rules as
                        // publish, so a hand-edited file is held to the same limits.
                        if (target == null || json.isBlank() || !validate(json, target.stack).valid()) {
                            throw new IOException("invalid override entry for "
                                    + (target == null ? "unknown path" : target.path));
                        }
                        boolean archived = object.has("archived") && object.get("archived").getAsBoolean();
                        boolean custom = object.has("custom") && object.get("custom").getAsBoolean();
                        next.put(target.path, new OverlayEntry(
                                target.path, target.stack, target.race, target.group, json, archived, custom));
                    }
                }
            } catch (Exception e) {
                // Entries read before the failure are discarded so the overlay is all or nothing.
                next.clear();
                LogUtil.error(Env.COMMON,
                        "Champions forms override file was rejected; keeping legacy catalog: {}",
                        safeMessage(e));
            }
            overrides = Collections.unmodifiableMap(next);
            invalidateSnapshots();
            // Set last so a reader on the fast path never sees loaded true before overrides and
            // the caches are reset.
            loaded = true;
        }
    }

    /**
     * Prefers the Forge config directory and falls back to a relative config path when that
     * directory is null or the lookup throws.
     */
    private static Path resolveOverrideFile() {
        try {
            Path config = FMLPaths.CONFIGDIR.get();
            if (config != null) return config.resolve("dragonminez").resolve("champions_forms.json");
        } catch (RuntimeException ignored) {}
        return Paths.get("config", "dragonminez", "champions_forms.json");
    }

    /**
     * Writes the whole overlay to a temporary sibling, copies the current file to a .bak sibling,
     * then moves the temporary file over the target, atomically where the file system allows.
     * Returns false on any error after removing the temporary file, and callers then keep their
     * old in-memory state.
     */
    private static boolean persist(Map<String, OverlayEntry> next, long revision) {
        try {
            Files.createDirectories(OVERRIDE_FILE.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("schema", SCHEMA_VERSION);
            root.addProperty("revision", revision);
            JsonArray values = new JsonArray();
            for (OverlayEntry entry : next.values()) {
                JsonObject object = new JsonObject();
                object.addProperty("path", entry.path);
                object.addProperty("stack", entry.stack);
                object.addProperty("race", entry.race);
                object.addProperty("group", entry.group);
                object.addProperty("custom", entry.custom);
                object.addProperty("archived", entry.archived);
                object.addProperty("json", entry.groupJson);
                values.add(object);
            }
            root.add("overrides", values);
            String document = GSON.toJson(root);
            // The size cap is checked before anything touches the disk and matches the limit
            // applied on load, so a file too large to load is never written.
            if (document.length() > MAX_DOCUMENT_CHARS)
                throw new IOException("champions_forms.json exceeds the maximum size");
            Path temp = OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".tmp");
            Path backup = OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".bak");
            Files.writeString(temp, document, StandardCharsets.UTF_8);
            if (Files.exists(OVERRIDE_FILE)) {
                Files.copy(OVERRIDE_FILE, backup, StandardCopyOption.REPLACE_EXISTING);
            }
            try {
                Files.move(temp, OVERRIDE_FILE, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnavailable) {
                Files.move(temp, OVERRIDE_FILE, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            try {
                Files.deleteIfExists(
                        OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".tmp"));
            } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Builds the merged racial view on a deep copy of the legacy catalog. Order matters: the
     * progression, saga-reward and Divino passes run first, reward defaults are captured, overlays
     * replace or remove whole groups, and the backfill and enforce passes then run over the
     * overridden result. When ConfigManager reports server sync active, the copy is returned as is
     * with no passes or overlays.
     */
    private static Map<String, Map<String, FormConfig>> buildEffectiveRacial() {
        Map<String, Map<String, FormConfig>> forms = deepCopyRacial(ConfigManager.getAllFormsLegacy());
        if (ConfigManager.isServerSyncActive()) return immutableRacial(forms);
        ChampionsRacialProgression.apply(forms);
        ChampionsSagaRewardForms.apply(forms);
        DivinoFormas.aplicar(forms);
        var rewardDefaults = ChampionsSagaRewardForms.captureDefaults(forms);
        for (OverlayEntry entry : overrides.values()) {
            if (entry.stack) continue;
            // Creates the race map if missing, so an overlay can add groups for a race the legacy
            // catalog does not have.
            Map<String, FormConfig> raceForms = forms.computeIfAbsent(entry.race, ignored -> new LinkedHashMap<>());
            if (entry.archived) raceForms.remove(entry.group);
            else {
                FormConfig decoded = decode(entry.groupJson);
                // An entry whose JSON no longer decodes is skipped, leaving the earlier group in
                // place.
                if (decoded != null) raceForms.put(entry.group, decoded);
            }
        }
        ChampionsSagaRewardForms.backfill(forms, rewardDefaults);
        ChampionsRacialProgression.enforceStoryPolicy(forms);
        ChampionsSagaRewardForms.enforce(forms);
        DivinoFormas.impor(forms);
        return immutableRacial(forms);
    }

    /**
     * Stack groups merge the same way without the racial passes: legacy copy, then each overlay
     * entry replaces or removes its group.
     */
    private static Map<String, FormConfig> buildEffectiveStack() {
        Map<String, FormConfig> forms = deepCopyGroups(ConfigManager.getAllStackFormsLegacy());
        if (ConfigManager.isServerSyncActive()) return Collections.unmodifiableMap(forms);
        for (OverlayEntry entry : overrides.values()) {
            if (!entry.stack) continue;
            if (entry.archived) forms.remove(entry.group);
            else {
                FormConfig decoded = decode(entry.groupJson);
                if (decoded != null) forms.put(entry.group, decoded);
            }
        }
        return Collections.unmodifiableMap(forms);
    }

    /**
     * Sends the effective document of one path to each player listed by the running server and
     * reconciles each player's active forms. Does nothing when the network channel or a running
     * server is missing, so writes made then are only stored.
     */
    private static void propagateEffective(String path) {
        if (NetworkHandler.INSTANCE == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        String effective = effectiveDocument(path);
        // A path with no effective group is sent as an empty group named after the path, so
        // clients still get a document for it.
        if (effective == null || effective.isBlank()) {
            Target target = target(path);
            if (target == null) return;
            FormConfig removed = new FormConfig();
            removed.setGroupName(target.group);
            removed.setForms(new LinkedHashMap<>());
            effective = GSON.toJson(removed);
        }
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(path, effective, false), player);
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(data -> reconcilePlayer(player, data, path));
        }
    }

    /**
     * Acts only when the changed path is the player's active racial or stack group. If the active
     * form no longer resolves, the player leaves it, reverting to base form for racial or clearing
     * the stack form; otherwise skill limits are refreshed for the player's race.
     */
    private static void reconcilePlayer(ServerPlayer player, StatsData data, String path) {
        if (player == null || data == null || path == null) return;
        String race = normalize(data.getCharacter().getRaceName());
        String raceGroup = normalize(data.getCharacter().getActiveFormGroup());
        String raceForm = normalize(data.getCharacter().getActiveForm());
        String activeRacialPath = pathFor(race, raceGroup, false);
        // Player with race human, group base, form second: after publishing races/human/forms/base
        // without a form named second, resolve returns null and the player reverts.
        if (path.equals(activeRacialPath) && !raceForm.isBlank()
                && resolve(race, raceGroup, raceForm, false) == null) {
            TransformationsHelper.revertToBaseForm(player, data);
        } else if (path.equals(activeRacialPath)) {
            data.updateTransformationSkillLimits(race);
            player.m_6210_();
        }
        // The stack check runs whatever the racial check did; an empty stack group yields path
        // "forms/", which target never accepts, so no published path matches it.
        String stackGroup = normalize(data.getCharacter().getActiveStackFormGroup());
        String stackForm = normalize(data.getCharacter().getActiveStackForm());
        String activeStackPath = pathFor("", stackGroup, true);
        if (path.equals(activeStackPath) && !stackForm.isBlank()
                && resolve("", stackGroup, stackForm, true) == null) {
            data.getCharacter().clearActiveStackForm(player);
        } else if (path.equals(activeStackPath)) {
            data.updateTransformationSkillLimits(race);
            player.m_6210_();
        }
    }

    /**
     * Racial lookups normalize the race; stack lookups ignore it.
     */
    private static Map<String, FormConfig> groups(String race, boolean stack) {
        return stack ? effectiveStackForms() : effectiveRacialForms().getOrDefault(normalize(race), Map.of());
    }

    /**
     * Keys are normalized during the copy, so later lookups by trimmed lowercase names match
     * legacy keys of any case.
     */
    private static Map<String, Map<String, FormConfig>> deepCopyRacial(Map<String, Map<String, FormConfig>> source) {
        Map<String, Map<String, FormConfig>> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (var race : source.entrySet()) out.put(normalize(race.getKey()), deepCopyGroups(race.getValue()));
        return out;
    }

    private static Map<String, FormConfig> deepCopyGroups(Map<String, FormConfig> source) {
        Map<String, FormConfig> out = new LinkedHashMap<>();
        if (source == null) return out;
        for (var group : source.entrySet()) {
            // Copies by serializing and decoding; a group that fails to decode is dropped from the
            // copy rather than failing the build.
            FormConfig copy = decode(GSON.toJson(group.getValue()));
            if (copy != null) out.put(normalize(group.getKey()), copy);
        }
        return out;
    }

    /**
     * Copies each inner map before wrapping it, so the cached view does not share maps with the
     * working copy.
     */
    private static Map<String, Map<String, FormConfig>> immutableRacial(
            Map<String, Map<String, FormConfig>> forms) {
        LinkedHashMap<String, Map<String, FormConfig>> out = new LinkedHashMap<>();
        forms.forEach((race, groups) -> out.put(race, Collections.unmodifiableMap(new LinkedHashMap<>(groups))));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns null for blank input or any Gson error, so callers treat unreadable JSON as absent.
     */
    private static FormConfig decode(String json) {
        try {
            return json == null || json.isBlank() ? null : GSON.fromJson(json, FormConfig.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Deep copy through a JSON round trip, so the result shares no mutable objects with the input.
     */
    private static FormConfig.FormData copy(FormConfig.FormData data) {
        return GSON.fromJson(GSON.toJson(data), FormConfig.FormData.class);
    }

    /**
     * Treats a null boxed value as not finite, so missing numbers fail range checks instead of
     * throwing on unboxing.
     */
    private static boolean finite(Double value) {
        return value != null && Double.isFinite(value);
    }

    /**
     * "second" and "base.second" pass; an empty value or one containing a slash does not.
     */
    private static boolean validReference(String value) {
        if (value == null || value.isBlank() || value.length() > 128) return false;
        return value.matches("[A-Za-z0-9_.-]{1,64}(\\.[A-Za-z0-9_.-]{1,64})?");
    }

    /**
     * Follows each form's single requisite link within the group and returns the first loop found
     * as text, or null. Only the part after the first dot of a requisite is kept, so "other.base"
     * links to a form keyed base here. If first requires second and second requires first, walking
     * from first adds first, then second, then meets first again and returns "first -> second ->
     * first".
     */
    private static String requisiteCycle(FormConfig config) {
        Map<String, String> edges = new LinkedHashMap<>();
        for (var entry : config.getForms().entrySet()) {
            FormConfig.FormData data = entry.getValue();
            if (data == null || data.getFormRequisite().isBlank()) continue;
            String target = data.getFormRequisite();
            int separator = target.indexOf('.');
            if (separator >= 0) target = target.substring(separator + 1);
            edges.put(normalize(entry.getKey()), normalize(target));
        }
        for (String start : edges.keySet()) {
            Set<String> seen = new java.util.LinkedHashSet<>();
            String current = start;
            // The walk stops at a form with no requisite or one outside this group, so a chain
            // ending elsewhere is not a cycle.
            while (current != null && edges.containsKey(current)) {
                if (!seen.add(current)) return String.join(" -> ", seen) + " -> " + current;
                current = edges.get(current);
            }
        }
        return null;
    }

    /**
     * Null becomes empty, so missing race or group names build paths and keys without throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Backslashes become slashes before splitting, so both separators map to the same path.
     */
    private static String normalizePath(String path) {
        return path == null ? "" : path.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static String safeMessage(Throwable thrown) {
        return thrown == null || thrown.getMessage() == null ? "parse error" : thrown.getMessage();
    }

    /**
     * Turns a raw path into a Target or null. "Races\Human\Forms\Base.json" becomes
     * races/human/forms/base with race human and group base; "forms/alpha" becomes a stack target;
     * absolute paths, any double dot, or other shapes return null.
     */
    private static Target target(String raw) {
        String path = normalizePath(raw);
        if (path.isBlank() || path.startsWith("/") || path.contains("..")) return null;
        // The .json suffix is stripped so keys are stored without it.
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("forms") && validSegment(parts[1]))
            return new Target(path, true, "", parts[1]);
        if (parts.length == 4 && parts[0].equals("races")
                && parts[2].equals("forms") && validSegment(parts[1]) && validSegment(parts[3]))
            return new Target(path, false, parts[1], parts[3]);
        return null;
    }

    /**
     * Segments may hold only lowercase letters, digits, underscore, dot and hyphen; input is
     * already lowercased, and single dots pass here because a double dot was refused earlier.
     */
    private static boolean validSegment(String value) {
        return value != null && value.matches("[a-z0-9_.-]{1,96}");
    }

    /**
     * Builds the same key format target produces, minus the .json suffix, so keys from either side
     * compare equal.
     */
    private static String pathFor(String race, String group, boolean stack) {
        return stack ? "forms/" + normalize(group)
                : "races/" + normalize(race) + "/forms/" + normalize(group);
    }

    private static boolean hasLegacyGroup(Target target) {
        return legacyGroup(target) != null;
    }

    /** The legacy group of the target, matching race and group keys by their normalized form. */
    private static FormConfig legacyGroup(Target target) {
        // When two legacy race keys normalize to the same value, the last one in iteration order
        // wins.
        Map<String, FormConfig> groups = null;
        if (target.stack) {
            groups = ConfigManager.getAllStackFormsLegacy();
        } else {
            for (var race : ConfigManager.getAllFormsLegacy().entrySet()) {
                if (normalize(race.getKey()).equals(target.race)) groups = race.getValue();
            }
        }
        if (groups == null) return null;
        for (var group : groups.entrySet()) {
            if (normalize(group.getKey()).equals(target.group)) return group.getValue();
        }
        return null;
    }

    /**
     * Listener exceptions are swallowed because the write is already committed when this runs.
     */
    private static void postPublished(String path, long revision) {
        try {
            MinecraftForge.EVENT_BUS.post(new ChampionsFormsPublishedEvent(path, revision));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Fills groupName from the path when it is missing, null or blank. If the input is not a
     * parseable object, or groupName cannot be read as a string, the input is returned unchanged
     * so validate reports the error.
     */
    private static String addDefaultGroup(String json, String group) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) return json;
            JsonObject object = parsed.getAsJsonObject();
            if (!object.has("groupName") || object.get("groupName").isJsonNull()
                    || object.get("groupName").getAsString().isBlank()) {
                object.addProperty("groupName", group);
            }
            return GSON.toJson(object);
        } catch (RuntimeException ignored) {
            return json;
        }
    }

    /**
     * On failure group is empty, formCount zero and stack false, whatever was asked.
     */
    public record Validation(
            boolean valid, String error, String group, int formCount, boolean stack) {
        static Validation invalid(String error) {
            return new Validation(false, error == null ? "invalid" : error, "", 0, false);
        }
    }

    /**
     * data is a copy owned by the caller; revision is the path revision, or the catalog revision
     * for a preview.
     */
    public record FormSnapshot(
            String race,
            String group,
            String form,
            boolean stack,
            FormConfig.FormData data,
            long revision) {
    }

    /**
     * overridden, archived and custom describe the overlay state of the path; revision is the
     * catalog revision, or zero when the path has no overlay entry or legacy group.
     */
    public record EditorSnapshot(
            String path,
            String race,
            String group,
            boolean stack,
            String json,
            boolean overridden,
            boolean archived,
            boolean custom,
            long revision) {
    }

    public record EditorCatalogSnapshot(
            long revision, List<EditorSnapshot> entries) {
        /**
         * Copies the list so later changes to the caller's list do not show through; a null list
         * becomes empty.
         */
        public EditorCatalogSnapshot {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }
    }

    /**
     * Failures carry revision zero; conflicts carry the current revision so the caller can refetch
     * and retry.
     */
    public record PublishResult(boolean success, String error, long revision) {
        public static PublishResult failure(String message) {
            return new PublishResult(false, message == null ? "publish failed" : message, 0L);
        }

        public static PublishResult conflict(long currentRevision) {
            return new PublishResult(false, "revision conflict", currentRevision);
        }

        /**
         * Detected by message text, so only results from conflict(long) or with the same error
         * string count.
         */
        public boolean conflict() {
            return !success && "revision conflict".equals(error);
        }
    }

    /**
     * Path is normalized and has no .json suffix; race is empty for stack targets.
     */
    private record Target(String path, boolean stack, String race, String group) {
    }

    /**
     * groupJson is the stored group document; archived hides the group from the merged views, and
     * custom marks a group that had no legacy counterpart when it was published.
     */
    private record OverlayEntry(String path, boolean stack, String race, String group,
                                String groupJson, boolean archived, boolean custom) {
        OverlayEntry withArchived(boolean value) {
            return new OverlayEntry(path, stack, race, group, groupJson, value, custom);
        }
    }

    private record PreviewOverride(
            String race, String group, String form, boolean stack, FormConfig.FormData data) {
        /**
         * Race is compared only for racial previews; group and form always are, all after trimming
         * and lowercasing.
         */
        boolean matches(String previewRace, String previewGroup, String previewForm, boolean previewStack) {
            return stack == previewStack
                    && normalize(group).equals(normalize(previewGroup))
                    && normalize(form).equals(normalize(previewForm)) && (stack
                    || normalize(race).equals(normalize(previewRace)));
        }

        /**
         * Builds a one-form group from the preview with a fresh copy of the data on each call, so
         * callers of the merged views cannot alter the preview.
         */
        FormConfig config() {
            FormConfig result = new FormConfig();
            result.setGroupName(group);
            LinkedHashMap<String, FormConfig.FormData> formsByName = new LinkedHashMap<>();
            formsByName.put(form, copy(data));
            result.setForms(formsByName);
            return result;
        }
    }
}

/*
 * Keeps an overlay of edited form groups on top of the legacy racial and stack catalogs from
 * ConfigManager, stores it in champions_forms.json, and serves merged, immutable views of the
 * result. Reads go through ensureLoaded, which parses the file once, then through
 * effectiveRacialForms or effectiveStackForms, which build and cache a merged map. A thread-local
 * preview can replace one form in the merged view for the current thread only. The writers
 * publish, archive, unarchive and revert run under the class lock and follow the same order: they
 * check an expected revision, write a candidate overlay to disk, and only then swap the in-memory
 * overlay, bump the shared revision, drop the caches, push the changed group to online players and
 * post an event.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.forms.ChampionsFormsPublishEvent;
import com.dragonminez.champions.api.forms.ChampionsFormsPublishedEvent;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.FormConfig.FormData;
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

/** Copy-on-write owner of racial and stack form snapshots. */
public final class ChampionsFormsRegistry {
    /**
     * Written into the file as "schema". On load, a file whose schema differs is rejected, while a
     * file with no schema field is accepted.
     */
    public static final int SCHEMA_VERSION = 1;
    /**
     * One character limit used in three places: validate applies it to a single group document,
     * ensureLoaded applies it to the raw file, and persist applies it to the whole serialized
     * overlay.
     */
    public static final int MAX_DOCUMENT_CHARS = 1_000_000;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class loads, so every later read and write uses this one path.
     */
    private static final Path OVERRIDE_FILE = resolveOverrideFile();
    /**
     * One counter for the whole catalog, not one per path. Every successful write bumps it, and
     * revision(path) reports this same value for any known path, so a write to one group also
     * makes every other group's expected revision stale.
     */
    private static final AtomicLong REVISION = new AtomicLong(1L);
    /**
     * Never mutated in place: writers copy it into a LinkedHashMap, change the copy and assign an
     * unmodifiable wrapper. Readers without the lock therefore see either the old map or the new
     * one. Keys are normalized target paths.
     */
    private static volatile Map<String, OverlayEntry> overrides = Map.of();
    /**
     * Lazily built merged views, where null means stale. They are volatile for the double-checked
     * reads in effectiveRacialForms and effectiveStackForms.
     */
    private static volatile Map<String, Map<String, FormConfig>> cachedRacial;
    private static volatile Map<String, FormConfig> cachedStack;
    /**
     * Set to true only after overrides has been assigned in ensureLoaded, so any thread that sees
     * true also sees the loaded overlay.
     */
    private static volatile boolean loaded;
    /** Previews are thread-local and not part of the persisted catalog. */
    private static final ThreadLocal<PreviewOverride> PREVIEW = new ThreadLocal<>();

    private ChampionsFormsRegistry() {}

    /**
     * The next read rebuilds the views from the current overlay and the current legacy config.
     */
    public static synchronized void invalidateSnapshots() { cachedRacial = null; cachedStack = null; }
    /**
     * Only the calling thread's preview is removed. Resetting loaded makes the next access reread
     * the file. REVISION is not reset, so it keeps its value unless the reread file carries a
     * revision field.
     */
    public static synchronized void clearRuntimeState() {
        PREVIEW.remove(); cachedRacial = null; cachedStack = null;
        // When nothing was ever loaded, overrides is still the empty map, so stopping here changes
        // nothing.
        if (!loaded) return;
        loaded = false; overrides = Map.of();
    }

    /**
     * Returns a deep copy, so callers cannot change cached config, or null when the race, group or
     * form is missing. A matching preview on this thread wins and is stamped with the catalog
     * revision. For example, resolve(" Human ", "Base", "x2", false) looks up race "human", group
     * "base" and path "races/human/forms/base".
     */
    public static FormSnapshot resolve(String race, String group, String form, boolean stack) {
        PreviewOverride preview = PREVIEW.get();
        // For stack previews, matches ignores the race, so any race value finds a stack preview.
        if (preview != null && preview.matches(race, group, form, stack))
            return new FormSnapshot(normalize(race), normalize(group), normalize(form), stack, copy(preview.data), catalogRevision());
        Map<String, FormConfig> groups = groups(race, stack);
        FormConfig value = groups.get(normalize(group));
        // The form name is passed to getForm as given, not normalized.
        FormData data = value == null ? null : value.getForm(form);
        if (data == null) return null;
        String path = pathFor(race, group, stack);
        // revision(path) is the catalog revision when the path is overridden or present in the
        // legacy catalog, and 0 otherwise.
        return new FormSnapshot(normalize(race), normalize(group), normalize(form), stack, copy(data), revision(path));
    }

    /**
     * Skips null groups and forms with a missing or blank name. Each snapshot is keyed by the
     * form's own name, normalized, and the list returned is unmodifiable.
     */
    public static List<FormSnapshot> all(String race, boolean stack) {
        Map<String, FormConfig> groups = groups(race, stack);
        if (groups.isEmpty()) return List.of();
        List<FormSnapshot> result = new ArrayList<>();
        for (var group : groups.entrySet()) {
            if (group.getValue() == null) continue;
            String path = pathFor(race, group.getKey(), stack);
            for (FormData form : group.getValue().getForms().values()) {
                if (form == null || form.getName() == null || form.getName().isBlank()) continue;
                result.add(new FormSnapshot(normalize(race), normalize(group.getKey()), normalize(form.getName()),
                        stack, copy(form), revision(path)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Racial forms come first, one race at a time in the merged view's key order (which includes
     * any racial preview), followed by the stack groups.
     */
    public static List<FormSnapshot> all() {
        List<FormSnapshot> result = new ArrayList<>();
        for (String race : effectiveRacialForms().keySet()) result.addAll(all(race, false));
        // The empty race is only a placeholder; groups ignores the race for stack lookups.
        result.addAll(all("", true));
        return List.copyOf(result);
    }

    /**
     * Fills a LinkedHashMap keyed by path in three passes, so a later pass replaces an earlier
     * entry. The passes are: merged racial groups, then legacy stack groups, then every overlay
     * entry, archived ones included. The last pass makes the stored overlay JSON and its archived
     * and custom flags win for overridden paths. It also brings archived groups back into the
     * list, since the merged racial view removes them.
     */
    public static synchronized List<EditorSnapshot> editorCatalog() {
        ensureLoaded();
        Map<String, EditorSnapshot> result = new LinkedHashMap<>();
        Map<String, Map<String, FormConfig>> racial = effectiveRacialForms();
        if (racial != null) for (var race : racial.entrySet()) {
            if (race.getValue() == null) continue;
            for (var group : race.getValue().entrySet()) {
                if (group.getValue() == null) continue;
                String path = pathFor(race.getKey(), group.getKey(), false);
                // Entries built from the merged view always carry archived and custom as false;
                // only the overlay pass sets those flags.
                result.put(path, new EditorSnapshot(path, normalize(race.getKey()), normalize(group.getKey()), false,
                        GSON.toJson(group.getValue()), overrides.containsKey(path), false, false, revision(path)));
            }
        }
        // Stack entries here are read from the legacy config directly, not from
        // effectiveStackForms, so a stack preview never appears in the editor list.
        Map<String, FormConfig> stacks = ConfigManager.getAllStackFormsLegacy();
        if (stacks != null) for (var group : stacks.entrySet()) {
            if (group.getValue() == null) continue;
            String path = pathFor("", group.getKey(), true);
            result.put(path, new EditorSnapshot(path, "", normalize(group.getKey()), true,
                    GSON.toJson(group.getValue()), overrides.containsKey(path), false, false, revision(path)));
        }
        for (OverlayEntry entry : overrides.values()) result.put(entry.path, new EditorSnapshot(entry.path,
                entry.race, entry.group, entry.stack, entry.groupJson, true, entry.archived, entry.custom, revision(entry.path)));
        return List.copyOf(result.values());
    }

    /** Catalog revision and editor catalog taken under one lock. */
    public static synchronized EditorCatalogSnapshot editorCatalogSnapshot() {
        return new EditorCatalogSnapshot(REVISION.get(), editorCatalog());
    }

    /**
     * The cached map is built once under the class lock and shared by all threads. A racial
     * preview on this thread produces a fresh copy per call, where the preview's group is replaced
     * by a group holding only the previewed form. The other forms of that group are therefore
     * absent from this thread's view while the preview is active.
     */
    public static Map<String, Map<String, FormConfig>> effectiveRacialForms() {
        ensureLoaded();
        Map<String, Map<String, FormConfig>> snapshot = cachedRacial;
        if (snapshot == null) {
            synchronized (ChampionsFormsRegistry.class) {
                snapshot = cachedRacial;
                // The second read inside the lock stops two threads that both saw null from
                // building the map twice.
                if (snapshot == null) { snapshot = buildEffectiveRacial(); cachedRacial = snapshot; }
            }
        }
        PreviewOverride preview = PREVIEW.get();
        if (preview == null || preview.stack) return snapshot;
        Map<String, Map<String, FormConfig>> result = new LinkedHashMap<>(snapshot);
        // A preview for a race that has no groups yet creates that race in the copy.
        Map<String, FormConfig> race = new LinkedHashMap<>(result.getOrDefault(normalize(preview.race), Map.of()));
        race.put(normalize(preview.group), preview.config());
        result.put(normalize(preview.race), Collections.unmodifiableMap(race));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Works like effectiveRacialForms but keyed by group only. Only a stack preview changes the
     * result, by replacing its whole group with one holding just the previewed form.
     */
    public static Map<String, FormConfig> effectiveStackForms() {
        ensureLoaded();
        Map<String, FormConfig> snapshot = cachedStack;
        if (snapshot == null) {
            synchronized (ChampionsFormsRegistry.class) {
                snapshot = cachedStack;
                if (snapshot == null) { snapshot = buildEffectiveStack(); cachedStack = snapshot; }
            }
        }
        PreviewOverride preview = PREVIEW.get();
        if (preview == null || !preview.stack) return snapshot;
        Map<String, FormConfig> result = new LinkedHashMap<>(snapshot);
        result.put(normalize(preview.group), preview.config());
        return Collections.unmodifiableMap(result);
    }

    /**
     * Installs a deep copy of data as this thread's preview and returns a handle that restores the
     * previous one. Used with try-with-resources, nested pushes unwind in reverse order. The
     * handle writes to the thread that closes it, so it must be closed on the thread that pushed
     * it.
     */
    public static AutoCloseable pushPreview(String race, String group, String form, boolean stack, FormData data) {
        PreviewOverride previous = PREVIEW.get();
        PREVIEW.set(new PreviewOverride(race, group, form, stack, copy(data)));
        return () -> {
            if (previous == null) PREVIEW.remove(); else PREVIEW.set(previous);
        };
    }

    /**
     * Checks a group document without touching any state. It returns the first problem found, or a
     * valid result with the trimmed group name and the form count. The stack flag is only echoed
     * back. Any RuntimeException, such as a parse error or a null field dereferenced below,
     * becomes an invalid result instead of escaping.
     */
    public static Validation validate(String json, boolean stack) {
        if (json == null || json.isBlank()) return Validation.invalid("empty JSON");
        // The length is checked before parsing, so an oversized document is never parsed.
        if (json.length() > MAX_DOCUMENT_CHARS) return Validation.invalid("form document is too large");
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) return Validation.invalid("form config must be an object");
            FormConfig config = GSON.fromJson(element, FormConfig.class);
            if (config == null || config.getGroupName().isBlank()) return Validation.invalid("groupName is required");
            // The pattern already limits the name to 64 characters and excludes slashes. Since the
            // dot is allowed, a double dot is rejected separately; for example "a..b" fails.
            if (config.getGroupName().length() > 64 || !config.getGroupName().matches("[A-Za-z0-9_.-]{1,64}")
                    || config.getGroupName().contains("..")) return Validation.invalid("groupName is unsafe or too long");
            if (config.getFormType() == null || config.getFormType().isBlank()
                    || config.getFormType().length() > 64 || !config.getFormType().matches("[A-Za-z0-9_.-]{1,64}"))
                return Validation.invalid("formType is invalid");
            // Empty groups and groups with more than 512 forms are both rejected.
            if (config.getForms().isEmpty() || config.getForms().size() > 512)
                return Validation.invalid("forms must contain 1..512 entries");
            Set<String> names = new LinkedHashSet<>();
            for (var entry : config.getForms().entrySet()) {
                if (entry.getKey() == null || entry.getKey().isBlank() || entry.getKey().length() > 96
                        || entry.getKey().contains("/") || entry.getKey().contains("\\"))
                    return Validation.invalid("invalid form map key");
                FormData form = entry.getValue();
                if (form == null || form.getName() == null || form.getName().isBlank())
                    return Validation.invalid("every form needs a name");
                // Names are compared trimmed and lower-cased, so "Kaioken" and "kaioken " count as
                // duplicates.
                String name = form.getName().trim().toLowerCase(Locale.ROOT);
                if (name.length() > 64 || name.contains("/") || name.contains("\\") || !names.add(name))
                    return Validation.invalid("duplicate or invalid form name: " + name);
                // The key must equal the name, ignoring case and surrounding spaces. Key "KaioKen"
                // with name "kaioken" passes; key "kk" fails.
                if (!entry.getKey().trim().equalsIgnoreCase(form.getName().trim()))
                    return Validation.invalid("form map key must match the stable form name: " + entry.getKey());
                if (form.getUnlockOnSkillLevel() == null || form.getUnlockOnSkillLevel() < 0
                        || form.getUnlockOnSkillLevel() > 1_000_000)
                    return Validation.invalid("unlockOnSkillLevel is outside 0..1000000");
                Float[] scaling = form.getModelScaling();
                if (scaling == null || scaling.length != 3)
                    return Validation.invalid("modelScaling needs three axes");
                // Each of the three axes must lie within 0.05 to 8 inclusive. NaN and infinity
                // fail isFinite.
                for (Float axis : scaling) if (axis == null || !Float.isFinite(axis) || axis < 0.05F || axis > 8F)
                    return Validation.invalid("modelScaling is outside 0.05..8");
                if (!finite(form.getMaxMastery()) || form.getMaxMastery() < 0D || form.getMaxMastery() > 1_000_000_000D)
                    return Validation.invalid("maxMastery is outside 0..1e9");
                // attackSpeed must be strictly positive, so 0 is rejected even though the message
                // reads 0..100.
                if (!finite(form.getAttackSpeed()) || form.getAttackSpeed() <= 0D || form.getAttackSpeed() > 100D)
                    return Validation.invalid("attackSpeed is outside 0..100");
                if (!finite(form.getTintIntensity()) || form.getTintIntensity() < 0D || form.getTintIntensity() > 1D)
                    return Validation.invalid("tintIntensity is outside 0..1");
                if (!finite(form.getSpeedMultiplier()) || !finite(form.getStaminaDrainMultiplier()))
                    return Validation.invalid("multipliers must be finite");
                if (form.getSpeedMultiplier() <= 0D || form.getSpeedMultiplier() > 1_000D
                        || form.getStaminaDrainMultiplier() < 0D || form.getStaminaDrainMultiplier() > 1_000D)
                    return Validation.invalid("multipliers are outside their allowed range");
                if (!finite(form.getEnergyDrain()) || !finite(form.getStaminaDrain()) || !finite(form.getHealthDrain())
                        || form.getEnergyDrain() < 0D || form.getStaminaDrain() < 0D || form.getHealthDrain() < 0D)
                    return Validation.invalid("resource drains must be finite and non-negative");
                // Incompatibility and shared-mastery references are checked only for length and
                // double dots, and null entries are skipped.
                for (String reference : form.getIncompatibleWith()) if (reference != null
                        && (reference.length() > 128 || reference.contains(".."))) return Validation.invalid("invalid incompatibility reference");
                for (String reference : form.getShareMasteryWith()) if (reference != null
                        && (reference.length() > 128 || reference.contains(".."))) return Validation.invalid("invalid mastery reference");
                // A requisite is either a form name or a "group.form" pair, such as "base.x2". A
                // blank requisite means none.
                if (!form.getFormRequisite().isBlank() && !validReference(form.getFormRequisite())) return Validation.invalid("invalid form requisite reference");
                for (FormData.TriggerItemCost cost : form.getTriggerItemCosts()) if (cost != null && cost.getCount() > 4096) return Validation.invalid("item trigger count is too large");
                for (FormData.DurationItemCost cost : form.getDurationItemCosts()) if (cost != null && cost.getDurationSeconds() > 604_800) return Validation.invalid("item duration is too large");
            }
            // Runs only after every form has passed the checks above, so the graph is built from
            // validated entries.
            String cycle = requisiteCycle(config);
            if (cycle != null) return Validation.invalid("form requisite cycle: " + cycle);
            // The reported group name is the trimmed groupName with its case kept; callers compare
            // normalized names themselves.
            return new Validation(true, "", config.getGroupName().trim(), config.getForms().size(), stack);
        } catch (RuntimeException e) {
            return Validation.invalid("invalid form JSON: " + safeMessage(e));
        }
    }

    /**
     * With an expected revision of 0, these overloads act as create-only: they conflict when the
     * path already exists.
     */
    public static synchronized PublishResult publish(String configPath, String json) { return publish(null, configPath, json, 0L); }
    public static synchronized PublishResult publish(String configPath, String json, long expectedRevision) { return publish(null, configPath, json, expectedRevision); }

    /**
     * Order matters here. The steps are: parse the path, fill a missing groupName from the path,
     * validate, check the revision, post the cancellable pre-event, write the file, and only then
     * swap the in-memory state. A failed write or a cancelled event therefore leaves both memory
     * and disk unchanged.
     */
    public static synchronized PublishResult publish(ServerPlayer actor, String configPath, String json, long expectedRevision) {
        ensureLoaded();
        Target target = target(configPath);
        if (target == null) return PublishResult.failure("not a form config path");
        String normalizedJson = addDefaultGroup(json, target.group);
        Validation validation = validate(normalizedJson, target.stack);
        if (!validation.valid()) return PublishResult.failure(validation.error());
        long current = revision(target.path);
        boolean identityExists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        // An expected revision of 0 means create-only and conflicts when the path is overridden or
        // in the legacy catalog. Any other value must equal the current catalog revision. For
        // example, with REVISION at 7, a caller holding 6 gets conflict(7).
        if (expectedRevision == 0L && identityExists || expectedRevision != 0L && expectedRevision != current)
            return PublishResult.conflict(current);
        FormConfig config;
        try { config = GSON.fromJson(JsonParser.parseString(normalizedJson), FormConfig.class); }
        catch (RuntimeException e) { return PublishResult.failure("invalid form JSON"); }
        if (config == null) return PublishResult.failure("invalid form JSON");
        // For example, path "forms/kaioken" with groupName "KaioKen" passes, while groupName
        // "ultra" fails.
        String group = normalize(config.getGroupName().isBlank() ? target.group : config.getGroupName());
        if (!group.equals(target.group)) return PublishResult.failure("groupName does not match the target path");
        // The stored JSON is reserialized from the parsed config rather than taken from the input
        // text. custom is true when the legacy catalog has no such group, which marks groups that
        // exist only in the overlay.
        OverlayEntry entry = new OverlayEntry(target.path, target.stack, target.race, target.group,
                GSON.toJson(config), false, !hasLegacyGroup(target));
        Map<String, OverlayEntry> candidate = new LinkedHashMap<>(overrides);
        candidate.put(target.path, entry);
        // This value is computed here but only committed after persist succeeds.
        long nextRevision = REVISION.get() + 1L;
        // A listener that cancels stops the publication before anything is written. The event
        // receives the normalized JSON and the revision seen before this write.
        if (MinecraftForge.EVENT_BUS.post(new ChampionsFormsPublishEvent(actor, target.path, normalizedJson, current)))
            return PublishResult.failure("publication cancelled");
        if (!persist(candidate, nextRevision)) return PublishResult.failure("could not persist champions_forms.json");
        // The overlay is swapped before the revision is bumped and the caches are dropped, so the
        // rebuilt views and the players updated below see the new entry.
        overrides = Collections.unmodifiableMap(candidate);
        REVISION.set(nextRevision);
        invalidateSnapshots();
        propagateEffective(target.path);
        postPublished(target.path, nextRevision);
        return new PublishResult(true, "", nextRevision);
    }

    /**
     * Keeps the group's content and marks it archived, which removes it from the merged views.
     */
    public static synchronized PublishResult archive(String configPath, long expectedRevision) {
        return setArchived(configPath, expectedRevision, true);
    }

    /**
     * Clears the archived flag. For a group that exists only in the legacy catalog, this stores an
     * active overlay copy of it.
     */
    public static synchronized PublishResult unarchive(String configPath, long expectedRevision) {
        return setArchived(configPath, expectedRevision, false);
    }

    /**
     * Removes the overlay entry, so the legacy group shows again, or the group disappears when it
     * was custom. The revision is checked before the no-op case, so a stale caller still gets a
     * conflict. Reverting a path that has no overlay succeeds without bumping the revision.
     */
    public static synchronized PublishResult revert(String configPath, long expectedRevision) {
        ensureLoaded();
        Target target = target(configPath);
        if (target == null) return PublishResult.failure("not a form config path");
        long current = revision(target.path);
        boolean identityExists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        if (expectedRevision == 0L && identityExists || expectedRevision != 0L && expectedRevision != current)
            return PublishResult.conflict(current);
        if (!overrides.containsKey(target.path)) return new PublishResult(true, "", current);
        Map<String, OverlayEntry> candidate = new LinkedHashMap<>(overrides);
        candidate.remove(target.path);
        long next = REVISION.get() + 1L;
        if (!persist(candidate, next)) return PublishResult.failure("could not persist champions_forms.json");
        overrides = Collections.unmodifiableMap(candidate);
        REVISION.set(next);
        invalidateSnapshots();
        propagateEffective(target.path);
        postPublished(target.path, next);
        return new PublishResult(true, "", next);
    }

    public static boolean isFormPath(String configPath) { return target(configPath) != null; }
    /**
     * Unknown and malformed paths report 0, which is what a caller must pass to create a new
     * group.
     */
    public static long revision(String configPath) {
        ensureLoaded(); Target target = target(configPath);
        return target == null ? 0L : overrides.containsKey(target.path) || hasLegacyGroup(target) ? REVISION.get() : 0L;
    }
    public static long catalogRevision() { ensureLoaded(); return REVISION.get(); }
    public static String storagePath() { return OVERRIDE_FILE.toString(); }

    /** Raw persisted overlay, or the effective group when no active overlay exists. */
    public static String document(String configPath) {
        ensureLoaded();
        Target target = target(configPath); if (target == null) return null;
        OverlayEntry entry = overrides.get(target.path);
        if (entry != null && !entry.archived) return entry.groupJson;
        FormConfig config = target.stack ? effectiveStackForms().get(target.group)
                : effectiveRacialForms().getOrDefault(target.race, Map.of()).get(target.group);
        return config == null ? null : GSON.toJson(config);
    }

    /** Resolved catalog view, including an explicit tombstone for archived groups. */
    public static String effectiveDocument(String configPath) {
        ensureLoaded();
        Target target = target(configPath); if (target == null) return null;
        OverlayEntry entry = overrides.get(target.path);
        if (entry != null && entry.archived) {
            // The tombstone carries only the group name and an empty form map, so clients see the
            // group with no forms.
            FormConfig tombstone = new FormConfig();
            tombstone.setGroupName(target.group);
            tombstone.setForms(new LinkedHashMap<>());
            return GSON.toJson(tombstone);
        }
        FormConfig config = target.stack ? effectiveStackForms().get(target.group)
                : effectiveRacialForms().getOrDefault(target.race, Map.of()).get(target.group);
        // Covers an overlay entry that is missing from the merged view, for example when server
        // sync skips overlays or its JSON fails to decode. In that case the stored JSON is
        // returned.
        if (config == null && entry != null) return entry.groupJson;
        return config == null ? null : GSON.toJson(config);
    }

    public static boolean overridden(String configPath) {
        ensureLoaded(); Target target = target(configPath);
        return target != null && overrides.containsKey(target.path);
    }

    /**
     * Callers hold the class lock; this method takes none itself. When no overlay exists, the
     * entry is built from the legacy group's JSON with custom false. Archiving a legacy group
     * therefore stores its content, so a later unarchive has something to restore.
     */
    private static PublishResult setArchived(String configPath, long expectedRevision, boolean archived) {
        ensureLoaded();
        Target target = target(configPath);
        if (target == null) return PublishResult.failure("not a form config path");
        OverlayEntry previous = overrides.get(target.path);
        if (previous == null) {
            Map.Entry<String, FormConfig> legacy = legacyEntry(target);
            FormConfig base = legacy == null ? null : legacy.getValue();
            if (base == null) return PublishResult.failure("no form config exists");
            previous = new OverlayEntry(target.path, target.stack, target.race, target.group, GSON.toJson(base), false, false);
        }
        long current = revision(target.path);
        boolean identityExists = overrides.containsKey(target.path) || hasLegacyGroup(target);
        // Same create-only and expected-revision rule as publish. Because of it, archiving a
        // legacy group with an expected revision of 0 conflicts.
        if (expectedRevision == 0L && identityExists || expectedRevision != 0L && expectedRevision != current) return PublishResult.conflict(current);
        Map<String, OverlayEntry> candidate = new LinkedHashMap<>(overrides);
        candidate.put(target.path, previous.withArchived(archived));
        long next = REVISION.get() + 1L;
        if (!persist(candidate, next)) return PublishResult.failure("could not persist champions_forms.json");
        // Same commit order as publish: the file is written first, then the overlay is swapped,
        // the revision bumped, the caches dropped, players updated and the event posted.
        overrides = Collections.unmodifiableMap(candidate); REVISION.set(next); invalidateSnapshots(); propagateEffective(target.path); postPublished(target.path, next);
        return new PublishResult(true, "", next);
    }

    /**
     * Loads the file once, using double-checked locking on loaded. The file is accepted or
     * rejected as a whole: a wrong schema, oversized content, a parse error or any bad entry
     * throws, clears what was decoded and leaves an empty overlay, so only the legacy catalog
     * applies. loaded still becomes true, so the file is not retried until clearRuntimeState.
     */
    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (ChampionsFormsRegistry.class) {
            if (loaded) return;
            Map<String, OverlayEntry> decoded = new LinkedHashMap<>();
            try {
                if (Files.exists(OVERRIDE_FILE)) {
                    String raw = Files.readString(OVERRIDE_FILE, StandardCharsets.UTF_8);
                    if (raw.length() > MAX_DOCUMENT_CHARS) throw new IOException("champions_forms.json exceeds the maximum size");
                    JsonElement parsed = JsonParser.parseString(raw); if (!parsed.isJsonObject()) throw new IOException("champions_forms.json is not an object");
                    JsonObject root = parsed.getAsJsonObject();
                    if (root.has("schema") && root.get("schema").getAsInt() != SCHEMA_VERSION) throw new IOException("unsupported champions forms schema");
                    if (!root.has("overrides") || !root.get("overrides").isJsonArray()) throw new IOException("champions_forms.json has no overrides array");
                    // The revision is applied before the entries are checked, so it keeps the
                    // file's value even if a later entry rejects the file. Values below 1 become
                    // 1.
                    if (root.has("revision")) REVISION.set(Math.max(1L, root.get("revision").getAsLong()));
                    JsonArray array = root.getAsJsonArray("overrides");
                    for (JsonElement value : array) {
                        if (!value.isJsonObject()) throw new IOException("override entry is not an object");
                        // An entry with no path becomes "", which target rejects.
                        JsonObject object = value.getAsJsonObject(); Target target = target(object.has("path") ? object.get("path").getAsString() : "");
                        String json = object.has("json") && object.get("json").isJsonPrimitive() ? object.get("json").getAsString() : "";
                        // Each stored group is revalidated. Stack, race and group come from the
                        // parsed path, so the stored "stack", "race" and "group" fields are
                        // written but never read back.
                        if (target == null || json.isBlank() || !validate(json, target.stack).valid())
                            throw new IOException("invalid override entry for " + (target == null ? "unknown path" : target.path));
                        boolean archived = object.has("archived") && object.get("archived").getAsBoolean();
                        boolean custom = object.has("custom") && object.get("custom").getAsBoolean();
                        decoded.put(target.path, new OverlayEntry(target.path, target.stack, target.race, target.group, json, archived, custom));
                    }
                }
            } catch (Exception e) { decoded.clear(); LogUtil.error(Env.COMMON, "Champions forms override file was rejected; keeping legacy catalog: {}", safeMessage(e)); }
            // overrides is assigned before loaded, so any thread that sees loaded as true also
            // sees the decoded overlay.
            overrides = Collections.unmodifiableMap(decoded); invalidateSnapshots(); loaded = true;
        }
    }

    private static Path resolveOverrideFile() {
        // Falls back to a path relative to the working directory when the loader's config
        // directory is null or its lookup throws.
        try { Path config = FMLPaths.CONFIGDIR.get(); if (config != null) return config.resolve("dragonminez").resolve("champions_forms.json"); }
        catch (RuntimeException ignored) {}
        return Paths.get("config", "dragonminez", "champions_forms.json");
    }

    /**
     * The full text goes to a .tmp sibling first, the current file is copied to .bak, and then the
     * temp file replaces the live file. The live file is therefore never left half-written. On any
     * failure the temp file is deleted and false is returned; a .bak made during the attempt
     * stays.
     */
    private static boolean persist(Map<String, OverlayEntry> values, long revision) {
        try {
            Files.createDirectories(OVERRIDE_FILE.getParent());
            JsonObject root = new JsonObject(); root.addProperty("schema", SCHEMA_VERSION); root.addProperty("revision", revision);
            JsonArray array = new JsonArray(); for (OverlayEntry entry : values.values()) {
                JsonObject value = new JsonObject(); value.addProperty("path", entry.path); value.addProperty("stack", entry.stack);
                value.addProperty("race", entry.race); value.addProperty("group", entry.group); value.addProperty("custom", entry.custom);
                value.addProperty("archived", entry.archived); value.addProperty("json", entry.groupJson); array.add(value);
            }
            root.add("overrides", array); String serialized = GSON.toJson(root);
            // Rejecting here, before any file is touched, keeps the saved file within the size
            // that ensureLoaded will accept.
            if (serialized.length() > MAX_DOCUMENT_CHARS) throw new IOException("champions_forms.json exceeds the maximum size");
            Path temp = OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".tmp");
            Path backup = OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".bak");
            Files.writeString(temp, serialized, StandardCharsets.UTF_8);
            if (Files.exists(OVERRIDE_FILE)) Files.copy(OVERRIDE_FILE, backup, StandardCopyOption.REPLACE_EXISTING);
            try { Files.move(temp, OVERRIDE_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (IOException atomicUnsupported) { Files.move(temp, OVERRIDE_FILE, StandardCopyOption.REPLACE_EXISTING); }
            return true;
        } catch (Exception ignored) {
            try { Files.deleteIfExists(OVERRIDE_FILE.resolveSibling(OVERRIDE_FILE.getFileName() + ".tmp")); } catch (Exception ignoredToo) {}
            return false;
        }
    }

    /**
     * Starts from a deep copy of the legacy catalog with normalized race and group keys, then
     * applies progression, then overlay entries in insertion order, then the story policy. An
     * archived entry removes its group. An entry whose JSON fails to decode is skipped, so the
     * group from the earlier steps stays.
     */
    private static Map<String, Map<String, FormConfig>> buildEffectiveRacial() {
        Map<String, Map<String, FormConfig>> result = deepCopyRacial(ConfigManager.getAllFormsLegacy());
        // Overrides and progression are skipped while server config sync is active.
        if (ConfigManager.isServerSyncActive()) return immutableRacial(result);
        ChampionsRacialProgression.apply(result);
        for (OverlayEntry entry : overrides.values()) {
            // An overlay for a race the legacy catalog lacks creates that race.
            if (entry.stack) continue; Map<String, FormConfig> race = result.computeIfAbsent(entry.race, ignored -> new LinkedHashMap<>());
            if (entry.archived) { race.remove(entry.group); continue; }
            FormConfig config = decode(entry.groupJson); if (config != null) race.put(entry.group, config);
        }
        ChampionsRacialProgression.enforceStoryPolicy(result);
        return immutableRacial(result);
    }

    /**
     * Same merge as the racial build, without progression or story policy, and also skipped while
     * server sync is active.
     */
    private static Map<String, FormConfig> buildEffectiveStack() {
        Map<String, FormConfig> result = deepCopyGroups(ConfigManager.getAllStackFormsLegacy());
        if (ConfigManager.isServerSyncActive()) return Collections.unmodifiableMap(result);
        for (OverlayEntry entry : overrides.values()) { if (!entry.stack) continue;
            if (entry.archived) { result.remove(entry.group); continue; }
            FormConfig config = decode(entry.groupJson); if (config != null) result.put(entry.group, config); }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Does nothing without a network channel or a running server. Otherwise it sends each online
     * player the resolved document for the path, using an empty-forms tombstone when the group no
     * longer resolves, as after reverting a custom group. Each player's active forms are then
     * reconciled.
     */
    private static void propagateEffective(String path) {
        if (NetworkHandler.INSTANCE == null) return;
        MinecraftServer current = ServerLifecycleHooks.getCurrentServer();
        if (current == null) return;
        String json = effectiveDocument(path);
        if (json == null || json.isBlank()) { Target target = target(path); if (target == null) return;
            FormConfig tombstone = new FormConfig(); tombstone.setGroupName(target.group); tombstone.setForms(new LinkedHashMap<>());
            json = GSON.toJson(tombstone); }
        for (ServerPlayer player : current.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new SyncServerConfigS2C(path, json, false), player);
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> reconcilePlayer(player, stats, path));
        }
    }

    /**
     * Runs after the caches are invalidated, so resolve sees the new catalog. When the changed
     * path is the player's active racial group and the active form no longer resolves, the player
     * reverts to base form. When the path is that group but the form still resolves, skill limits
     * are refreshed instead. The stack group is handled the same way. For example, removing form
     * "x3" from "races/human/forms/kaioken" reverts a player in that form.
     */
    private static void reconcilePlayer(ServerPlayer player, StatsData data, String path) {
        if (player == null || data == null || path == null) return;
        String race = normalize(data.getCharacter().getRaceName()), activeGroup = normalize(data.getCharacter().getActiveFormGroup()),
                activeForm = normalize(data.getCharacter().getActiveForm());
        // With no active group this path ends in "/forms/", which never equals a path parsed by
        // target, so nothing happens.
        String activePath = pathFor(race, activeGroup, false);
        if (path.equals(activePath) && !activeForm.isBlank() && resolve(race, activeGroup, activeForm, false) == null) {
            TransformationsHelper.revertToBaseForm(player, data);
        } else if (path.equals(activePath)) {
            data.updateTransformationSkillLimits(race);
            player.m_6210_();
        }
        String stackGroup = normalize(data.getCharacter().getActiveStackFormGroup()), stackForm = normalize(data.getCharacter().getActiveStackForm());
        // The same rule applies to stack groups: with no active stack group the path is "forms/",
        // which never matches.
        if (path.equals(pathFor("", stackGroup, true)) && !stackForm.isBlank() && resolve("", stackGroup, stackForm, true) == null) {
            data.getCharacter().clearActiveStackForm(player);
        } else if (path.equals(pathFor("", stackGroup, true))) {
            data.updateTransformationSkillLimits(race);
            player.m_6210_();
        }
    }

    private static Map<String, FormConfig> groups(String race, boolean stack) {
        // Returns an empty map for an unknown race, so callers need no null check.
        return stack ? effectiveStackForms() : effectiveRacialForms().getOrDefault(normalize(race), Map.of());
    }

    /**
     * Race keys are normalized, so legacy keys that differ only in case collapse into one, and the
     * last one wins.
     */
    private static Map<String, Map<String, FormConfig>> deepCopyRacial(Map<String, Map<String, FormConfig>> source) {
        Map<String, Map<String, FormConfig>> result = new LinkedHashMap<>(); if (source == null) return result;
        for (var race : source.entrySet()) result.put(normalize(race.getKey()), deepCopyGroups(race.getValue()));
        return result;
    }

    private static Map<String, FormConfig> deepCopyGroups(Map<String, FormConfig> source) {
        Map<String, FormConfig> result = new LinkedHashMap<>(); if (source == null) return result;
        // Deep copies through a JSON round trip and normalizes group keys. A null group serializes
        // to null and is dropped.
        for (var entry : source.entrySet()) { FormConfig copy = decode(GSON.toJson(entry.getValue())); if (copy != null) result.put(normalize(entry.getKey()), copy); }
        return result;
    }

    /**
     * Only the maps are made unmodifiable. The FormConfig objects inside are shared by every
     * reader of the cached view.
     */
    private static Map<String, Map<String, FormConfig>> immutableRacial(Map<String, Map<String, FormConfig>> source) {
        Map<String, Map<String, FormConfig>> result = new LinkedHashMap<>();
        source.forEach((race, groups) -> result.put(race, Collections.unmodifiableMap(new LinkedHashMap<>(groups))));
        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns null for blank or unparsable JSON, which callers treat as "skip this entry".
     */
    private static FormConfig decode(String json) { try { return json == null || json.isBlank() ? null : GSON.fromJson(json, FormConfig.class); } catch (RuntimeException ignored) { return null; } }
    /**
     * A deep copy through JSON, so it carries only what Gson serializes.
     */
    private static FormData copy(FormData value) { return GSON.fromJson(GSON.toJson(value), FormData.class); }
    private static boolean finite(Double value) { return value != null && Double.isFinite(value); }
    /**
     * The first segment may itself contain dots, so the optional second part only lengthens what
     * the pattern accepts.
     */
    private static boolean validReference(String reference) { return reference != null && !reference.isBlank() && reference.length() <= 128 && reference.matches("[A-Za-z0-9_.-]{1,64}(\\.[A-Za-z0-9_.-]{1,64})?"); }
    /**
     * Builds one edge per form, from its key to its requisite form name; a "group." prefix is
     * dropped at the first dot. It then walks from each form until reaching a form with no
     * requisite, or until a form repeats. For a→b and b→a, the walk from a records a, then b, then
     * meets a again and returns "a -> b -> a". Null means no cycle.
     */
    private static String requisiteCycle(FormConfig config) {
        Map<String, String> edges = new LinkedHashMap<>();
        for (var entry : config.getForms().entrySet()) { FormData form = entry.getValue(); if (form == null || form.getFormRequisite().isBlank()) continue; String requisite = form.getFormRequisite(); int dot = requisite.indexOf('.'); String requisiteForm = dot >= 0 ? requisite.substring(dot + 1) : requisite; edges.put(normalize(entry.getKey()), normalize(requisiteForm)); }
        for (String start : edges.keySet()) {
            Set<String> seen = new LinkedHashSet<>(); String current = start; while (current != null && edges.containsKey(current)) { if (!seen.add(current)) return String.join(" -> ", seen) + " -> " + current; current = edges.get(current); }
        }
        return null;
    }
    /**
     * Null becomes the empty string, so lookups with missing names miss instead of throwing.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
    /**
     * Backslashes become forward slashes, so Windows-style paths map to the same key.
     */
    private static String normalizePath(String value) { return value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT); }
    private static String safeMessage(Throwable value) { return value == null || value.getMessage() == null ? "parse error" : value.getMessage(); }

    /**
     * Accepts "forms/<group>" for stack groups and "races/<race>/forms/<group>" for racial ones,
     * with an optional ".json" suffix, ignoring case. For example, "Races\Human\Forms\Base.json"
     * becomes path "races/human/forms/base", race "human" and group "base". Leading slashes and
     * double dots are rejected.
     */
    private static Target target(String raw) {
        String path = normalizePath(raw);
        if (path.isBlank() || path.startsWith("/") || path.contains("..")) return null;
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        String[] parts = path.split("/");
        if (parts.length == 2 && parts[0].equals("forms") && validSegment(parts[1]))
            return new Target(path, true, "", parts[1]);
        if (parts.length == 4 && parts[0].equals("races") && parts[2].equals("forms")
                && validSegment(parts[1]) && validSegment(parts[3]))
            return new Target(path, false, parts[1], parts[3]);
        return null;
    }

    /**
     * Only lower-case characters are allowed, which works because the path was lower-cased before
     * this check.
     */
    private static boolean validSegment(String value) { return value != null && value.matches("[a-z0-9_.-]{1,96}"); }
    /**
     * Must produce the same text as target for the same race and group, because both are used as
     * keys of overrides.
     */
    private static String pathFor(String race, String group, boolean stack) {
        return stack ? "forms/" + normalize(group) : "races/" + normalize(race) + "/forms/" + normalize(group);
    }
    private static boolean hasLegacyGroup(Target target) {
        return legacyEntry(target) != null;
    }

    /**
     * Scans the legacy maps with normalized comparisons, because legacy keys may differ in case
     * from normalized paths. The first match wins.
     */
    private static Map.Entry<String, FormConfig> legacyEntry(Target target) {
        Map<String, FormConfig> groups = null;
        if (target.stack) groups = ConfigManager.getAllStackFormsLegacy();
        else for (var race : ConfigManager.getAllFormsLegacy().entrySet())
            if (normalize(race.getKey()).equals(target.race)) { groups = race.getValue(); break; }
        if (groups == null) return null;
        for (var group : groups.entrySet()) if (normalize(group.getKey()).equals(target.group)) return group;
        return null;
    }

    /**
     * Listener exceptions are swallowed, because the write has already been committed and cannot
     * be undone.
     */
    private static void postPublished(String path, long revision) {
        try { MinecraftForge.EVENT_BUS.post(new ChampionsFormsPublishedEvent(path, revision)); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Fills a missing, null or blank groupName with the group name from the path. On any parse or
     * type error the input is returned unchanged, so validate can report the error.
     */
    private static String addDefaultGroup(String json, String group) {
        try { JsonElement element = JsonParser.parseString(json); if (!element.isJsonObject()) return json;
            JsonObject object = element.getAsJsonObject(); if (!object.has("groupName") || object.get("groupName").isJsonNull() || object.get("groupName").getAsString().isBlank()) object.addProperty("groupName", group);
            return GSON.toJson(object);
        } catch (RuntimeException ignored) { return json; }
    }

    /**
     * The path is normalized without ".json", and race is empty for stack groups.
     */
    private record Target(String path, boolean stack, String race, String group) {}
    /**
     * groupJson is the stored group document. custom records whether the legacy catalog lacked the
     * group when the entry was created.
     */
    private record OverlayEntry(String path, boolean stack, String race, String group, String groupJson, boolean archived, boolean custom) {
        OverlayEntry withArchived(boolean value) { return new OverlayEntry(path, stack, race, group, groupJson, value, custom); }
    }
    private record PreviewOverride(String race, String group, String form, boolean stack, FormData data) {
        boolean matches(String wantedRace, String wantedGroup, String wantedForm, boolean wantedStack) {
            // Every field is compared after normalization, and the race is compared only for
            // racial previews.
            return stack == wantedStack && normalize(group).equals(normalize(wantedGroup)) && normalize(form).equals(normalize(wantedForm))
                    && (stack || normalize(race).equals(normalize(wantedRace)));
        }
        /**
         * Builds a one-form group from a fresh copy each call, so changes to the returned config
         * do not reach the stored preview.
         */
        FormConfig config() { FormConfig result = new FormConfig(); result.setGroupName(group); Map<String, FormData> forms = new LinkedHashMap<>(); forms.put(form, copy(data)); result.setForms(forms); return result; }
    }

    public record FormSnapshot(String race, String group, String form, boolean stack, FormData data, long revision) {}
    public record EditorSnapshot(String path, String race, String group, boolean stack, String json, boolean overridden, boolean archived, boolean custom, long revision) {}
    public record EditorCatalogSnapshot(long revision, List<EditorSnapshot> entries) {
        /**
         * The entries are copied into an unmodifiable list, and null becomes an empty list.
         */
        public EditorCatalogSnapshot { entries = entries == null ? List.of() : List.copyOf(entries); }
    }
    public record Validation(boolean valid, String error, String group, int formCount, boolean stack) {
        /**
         * An invalid result always has an empty group, zero forms and stack set to false, whatever
         * was checked.
         */
        static Validation invalid(String error) { return new Validation(false, error == null ? "invalid" : error, "", 0, false); }
    }
    public record PublishResult(boolean success, String error, long revision) {
        /**
         * A failure carries revision 0, while a conflict carries the current revision so the
         * caller can retry with it.
         */
        public static PublishResult failure(String error) { return new PublishResult(false, error == null ? "publish failed" : error, 0L); }
        public static PublishResult conflict(long revision) { return new PublishResult(false, "revision conflict", revision); }
        /**
         * A conflict is recognised by its error text, so no other failure message may equal
         * "revision conflict".
         */
        public boolean conflict() { return !success && "revision conflict".equals(error); }
    }
}

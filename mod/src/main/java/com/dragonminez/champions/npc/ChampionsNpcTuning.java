/*
 * Holds immutable AI tuning for a Champions NPC. This covers the preset and brain choice, a
 * vertical ki-sense offset, optional per-action rules, up to 16 technique rules keyed by
 * namespaced id, and two timing values. An instance is built from NBT by load, from a
 * comma-separated id string by fromLegacy, or by the with methods. Each with method returns a new
 * instance through a private constructor, so every path goes through the same clamping,
 * deduplication and 16-rule cap. save writes the layout that load reads back.
 */
package com.dragonminez.champions.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class ChampionsNpcTuning {

    private final Preset preset;
    private final Brain brain;
    private final double kiSenseOffsetY;
    /**
     * Holds only the actions that were given a rule; any other action resolves to
     * ActionRule.defaults() through action().
     */
    private final EnumMap<Action, ActionRule> actions;
    private final List<TechniqueRule> techniques;
    /**
     * True when the technique list came from defaults() or from a saved Techniques list, and false
     * after fromLegacy or the public constructor. copy and the with methods carry it over
     * unchanged.
     */
    private final boolean explicitTechniqueList;
    /**
     * Clamped to 0..10 ticks; load and the public constructor default it to 4.
     */
    private final int occlusionGraceTicks;
    /**
     * Clamped to 1..100 ticks; load and the public constructor default it to 10.
     */
    private final int cancellationBackoffTicks;

    public enum Preset {
        PRESET,
        ADVANCED
    }

    public enum Brain {
        SAGAS,
        LEGACY
    }

    public enum Action {
        FLOW("flow"),
        SUPER_DASH("super_dash"),
        GRAB("grab"),
        KI("ki"),
        APPROACH_DASH("approach_dash"),
        ZANZOKEN("zanzoken"),
        TELEPORT("teleport"),
        BLOCK("block"),
        ULTIMATE("ultimate");

        private final String id;

        Action(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Trims the input, lowercases it and turns hyphens into underscores before comparing, so "
         * Super-Dash " parses to SUPER_DASH. Null or unknown input gives null.
         */
        public static Action parse(String raw) {
            if (raw == null) {
                return null;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            for (Action action : values()) {
                if (action.id.equals(normalized) || action.name().equals(normalized)) {
                    return action;
                }
            }
            return null;
        }
    }

    public record ActionRule(boolean override, double chance, int cooldownMinTicks,
                             int cooldownMaxTicks, double minRange, double maxRange) {
        /**
         * Zero or negative ints take the fallback before clamping, while doubles are replaced only
         * when non-finite. For example, (true, 1.5, 0, 5, 10, 4) becomes chance 1.0, cooldowns 20
         * and 20, and ranges 10 to 10. The max cooldown and max range are clamped up to their
         * minimums, so max is never below min.
         */
        public ActionRule {
            chance = clamp(chance, 0.0D, 1.0D, 0.0D);
            cooldownMinTicks = clamp(cooldownMinTicks, 1, 72000, 20);
            cooldownMaxTicks = clamp(cooldownMaxTicks, cooldownMinTicks, 72000, cooldownMinTicks);
            minRange = clamp(minRange, 0.0D, 256.0D, 0.0D);
            maxRange = clamp(maxRange, minRange, 256.0D, Math.max(minRange, 16.0D));
        }

        /**
         * Used by action() for actions with no stored rule: no override, zero chance, a 20-tick
         * cooldown and the full 0..256 range.
         */
        public static ActionRule defaults() {
            return new ActionRule(false, 0.0D, 20, 20, 0.0D, 256.0D);
        }
    }

    public record TechniqueRule(String id, int weight, double minRange, double maxRange,
                                double damageMultiplier, double costMultiplier,
                                int cooldownTicks) {
        /**
         * An invalid id becomes empty here instead of throwing, and the constructor and load drop
         * such rules. Weight and cooldown use plain bounds, so a cooldown of 0 becomes 1. A
         * non-finite maxRange falls back to at least 44.
         */
        public TechniqueRule {
            id = cleanId(id);
            weight = Math.max(1, Math.min(100, weight));
            minRange = clamp(minRange, 0.0D, 256.0D, 0.0D);
            maxRange = clamp(maxRange, minRange, 256.0D, Math.max(minRange, 44.0D));
            damageMultiplier = clamp(damageMultiplier, 0.05D, 10.0D, 1.0D);
            costMultiplier = clamp(costMultiplier, 0.05D, 10.0D, 1.0D);
            cooldownTicks = Math.max(1, Math.min(72000, cooldownTicks));
        }

        /**
         * Used when migrating legacy ids: weight 1, range 4.5 to 44, neutral multipliers and a
         * 40-tick cooldown.
         */
        public static TechniqueRule defaults(String id) {
            return new TechniqueRule(id, 1, 4.5D, 44.0D, 1.0D, 1.0D, 40);
        }
    }

    /**
     * Leaves explicitTechniqueList false, grace at 4, backoff at 10 and the brain at SAGAS.
     */
    public ChampionsNpcTuning(Preset preset, double kiSenseOffsetY,
                              Map<Action, ActionRule> actions,
                              List<TechniqueRule> techniques) {
        this(preset, kiSenseOffsetY, actions, techniques, false, 4, 10);
    }

    private ChampionsNpcTuning(Preset preset, double kiSenseOffsetY,
                               Map<Action, ActionRule> actions,
                               List<TechniqueRule> techniques,
                               boolean explicitTechniqueList,
                               int occlusionGraceTicks,
                               int cancellationBackoffTicks) {
        this(preset, kiSenseOffsetY, actions, techniques, explicitTechniqueList,
                occlusionGraceTicks, cancellationBackoffTicks, Brain.SAGAS);
    }

    private ChampionsNpcTuning(Preset preset, double kiSenseOffsetY,
                               Map<Action, ActionRule> actions,
                               List<TechniqueRule> techniques,
                               boolean explicitTechniqueList,
                               int occlusionGraceTicks,
                               int cancellationBackoffTicks,
                               Brain brain) {
        // A null brain or preset falls back to SAGAS or PRESET, so the getters never return null.
        this.brain = brain == null ? Brain.SAGAS : brain;
        this.preset = preset == null ? Preset.PRESET : preset;
        this.kiSenseOffsetY = clamp(kiSenseOffsetY, -16.0D, 16.0D, 0.0D);
        // Actions are copied into a fresh map, skipping null keys and null rules, so later changes
        // to the caller's map do not reach this instance.
        this.actions = new EnumMap<>(Action.class);
        if (actions != null) {
            actions.forEach((action, actionRule) -> {
                if (action != null && actionRule != null) {
                    this.actions.put(action, actionRule);
                }
            });
        }
        this.techniques = new ArrayList<>();
        this.explicitTechniqueList = explicitTechniqueList;
        this.occlusionGraceTicks = Math.max(0, Math.min(10, occlusionGraceTicks));
        this.cancellationBackoffTicks = Math.max(1, Math.min(100, cancellationBackoffTicks));
        // A later rule whose id is already present removes the earlier one and is appended at the
        // end. The removal happens before the size check, so a replacement is kept even when 16
        // rules exist. For example, rules for dragonminez:kienzan, dragonminez:masenko and
        // dragonminez:kienzan end up as masenko then kienzan, with the second kienzan's values.
        if (techniques != null) {
            for (TechniqueRule rule : techniques) {
                if (rule != null && !rule.id().isEmpty()) {
                    this.techniques.removeIf(existing -> existing.id().equals(rule.id()));
                    if (this.techniques.size() < 16) {
                        this.techniques.add(rule);
                    }
                }
            }
        }
    }

    /**
     * Unlike fromLegacy, sets explicitTechniqueList true with an empty technique list.
     */
    public static ChampionsNpcTuning defaults() {
        return new ChampionsNpcTuning(Preset.PRESET, 0.0D,
                Collections.emptyMap(), Collections.emptyList(), true, 4, 10);
    }

    /**
     * Cleans each comma-separated entry, skips invalid or repeated ids, and stops once 16 rules
     * exist. " dragonminez:kamehameha,Bad,dragonminez:kamehameha" yields one rule with
     * TechniqueRule defaults. The result is not marked explicit.
     */
    public static ChampionsNpcTuning fromLegacy(String legacyMoves) {
        List<TechniqueRule> migrated = new ArrayList<>();
        if (legacyMoves != null) {
            for (String raw : legacyMoves.split(",")) {
                String id = cleanId(raw);
                if (!id.isEmpty() && migrated.stream().noneMatch(rule -> rule.id().equals(id))) {
                    migrated.add(TechniqueRule.defaults(id));
                    if (migrated.size() == 16) {
                        break;
                    }
                }
            }
        }
        return new ChampionsNpcTuning(Preset.PRESET, 0.0D, Collections.emptyMap(), migrated);
    }

    /**
     * A null or empty tag falls back to migrating legacyMoves.
     */
    public static ChampionsNpcTuning load(CompoundTag tag, String legacyMoves) {
        if (tag == null || tag.m_128456_()) {
            return fromLegacy(legacyMoves);
        }
        Preset preset;
        try {
            // An absent or unknown Preset string makes valueOf throw, which falls back to PRESET.
            preset = Preset.valueOf(tag.m_128461_("Preset").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            preset = Preset.PRESET;
        }
        EnumMap<Action, ActionRule> actions = new EnumMap<>(Action.class);
        // Type 10 is the NBT compound id, and each action is looked up by its lowercase id. Absent
        // numeric fields read as zero: ActionRule turns zero cooldowns into 20, but zero ranges
        // stay zero.
        if (tag.m_128425_("Actions", 10)) {
            CompoundTag actionTag = tag.m_128469_("Actions");
            for (Action action : Action.values()) {
                if (actionTag.m_128425_(action.id(), 10)) {
                    CompoundTag value = actionTag.m_128469_(action.id());
                    actions.put(action, new ActionRule(
                            value.m_128471_("Override"),
                            value.m_128459_("Chance"),
                            value.m_128451_("CooldownMin"),
                            value.m_128451_("CooldownMax"),
                            value.m_128459_("MinRange"),
                            value.m_128459_("MaxRange")));
                }
            }
        }
        List<TechniqueRule> techniques = new ArrayList<>();
        // Type 9 is the NBT list id. Items are requested as compounds, so the cast holds. Rules
        // whose id fails cleanId are dropped here; the constructor later removes duplicates and
        // applies the 16-rule cap.
        if (tag.m_128425_("Techniques", 9)) {
            ListTag list = tag.m_128437_("Techniques", 10);
            for (Tag item : list) {
                CompoundTag value = (CompoundTag) item;
                TechniqueRule rule = new TechniqueRule(
                        value.m_128461_("Id"),
                        value.m_128451_("Weight"),
                        value.m_128459_("MinRange"),
                        value.m_128459_("MaxRange"),
                        value.m_128459_("DamageMultiplier"),
                        value.m_128459_("CostMultiplier"),
                        value.m_128451_("Cooldown"));
                if (!rule.id().isEmpty()) {
                    techniques.add(rule);
                }
            }
        }
        // Legacy migration happens only when no Techniques list exists. A list that is present but
        // empty stays empty and still marks the result explicit.
        if (techniques.isEmpty() && !tag.m_128425_("Techniques", 9)) {
            techniques.addAll(fromLegacy(legacyMoves).techniques);
        }
        boolean explicit = tag.m_128425_("Techniques", 9);
        // Absent timing keys default to 4 and 10; present values are clamped by the constructor.
        int grace = tag.m_128441_("OcclusionGraceTicks")
                ? tag.m_128451_("OcclusionGraceTicks") : 4;
        int backoff = tag.m_128441_("CancellationBackoffTicks")
                ? tag.m_128451_("CancellationBackoffTicks") : 10;
        // Any Brain string other than LEGACY (ignoring case), including a missing one, selects
        // SAGAS.
        return new ChampionsNpcTuning(preset, tag.m_128459_("KiSenseOffsetY"),
                actions, techniques, explicit, grace, backoff,
                "LEGACY".equalsIgnoreCase(tag.m_128461_("Brain"))
                        ? Brain.LEGACY : Brain.SAGAS);
    }

    /**
     * Writes every field, always including a Techniques list, even an empty one. A tuning built by
     * fromLegacy therefore comes back from load with explicitTechniqueList true and no longer
     * equals the original.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Preset", preset.name());
        tag.m_128359_("Brain", brain.name());
        tag.m_128347_("KiSenseOffsetY", kiSenseOffsetY);
        CompoundTag actionTag = new CompoundTag();
        actions.forEach((action, actionRule) -> {
            CompoundTag ruleTag = new CompoundTag();
            ruleTag.m_128379_("Override", actionRule.override());
            ruleTag.m_128347_("Chance", actionRule.chance());
            ruleTag.m_128405_("CooldownMin", actionRule.cooldownMinTicks());
            ruleTag.m_128405_("CooldownMax", actionRule.cooldownMaxTicks());
            ruleTag.m_128347_("MinRange", actionRule.minRange());
            ruleTag.m_128347_("MaxRange", actionRule.maxRange());
            actionTag.m_128365_(action.id(), ruleTag);
        });
        tag.m_128365_("Actions", actionTag);
        ListTag techniqueTag = new ListTag();
        for (TechniqueRule rule : techniques) {
            CompoundTag value = new CompoundTag();
            value.m_128359_("Id", rule.id());
            value.m_128405_("Weight", rule.weight());
            value.m_128347_("MinRange", rule.minRange());
            value.m_128347_("MaxRange", rule.maxRange());
            value.m_128347_("DamageMultiplier", rule.damageMultiplier());
            value.m_128347_("CostMultiplier", rule.costMultiplier());
            value.m_128405_("Cooldown", rule.cooldownTicks());
            techniqueTag.add(value);
        }
        tag.m_128365_("Techniques", techniqueTag);
        tag.m_128405_("OcclusionGraceTicks", occlusionGraceTicks);
        tag.m_128405_("CancellationBackoffTicks", cancellationBackoffTicks);
        return tag;
    }

    public Preset preset() {
        return preset;
    }

    public Brain brain() {
        return brain;
    }

    /**
     * Calls the full constructor directly, because copy always keeps the current brain.
     */
    public ChampionsNpcTuning withBrain(Brain value) {
        return new ChampionsNpcTuning(preset, kiSenseOffsetY, actions, techniques,
                explicitTechniqueList, occlusionGraceTicks, cancellationBackoffTicks,
                value);
    }

    public double kiSenseOffsetY() {
        return kiSenseOffsetY;
    }

    /**
     * Returns a read-only view; the instance never changes its map after construction.
     */
    public Map<Action, ActionRule> actions() {
        return Collections.unmodifiableMap(actions);
    }

    public List<TechniqueRule> techniques() {
        return Collections.unmodifiableList(techniques);
    }

    public boolean explicitTechniqueList() {
        return explicitTechniqueList;
    }

    public int occlusionGraceTicks() {
        return occlusionGraceTicks;
    }

    public int cancellationBackoffTicks() {
        return cancellationBackoffTicks;
    }

    /**
     * Returns a fresh default rule for an action that was never set, without adding it to the map.
     */
    public ActionRule action(Action action) {
        return actions.getOrDefault(action, ActionRule.defaults());
    }

    public ChampionsNpcTuning withPreset(Preset value) {
        return copy(value, kiSenseOffsetY, actions, techniques);
    }

    public ChampionsNpcTuning withKiSenseOffsetY(double value) {
        return copy(preset, value, actions, techniques);
    }

    /**
     * A null action or rule returns this instance unchanged. Otherwise the rule replaces any
     * previous rule for that action.
     */
    public ChampionsNpcTuning withAction(Action action, ActionRule rule) {
        if (action == null || rule == null) return this;
        EnumMap<Action, ActionRule> next = new EnumMap<>(actions);
        next.put(action, rule);
        return copy(preset, kiSenseOffsetY, next, techniques);
    }

    /**
     * An existing rule with the same id is replaced in place and keeps its position. A new id is
     * appended, or ignored when 16 rules already exist.
     */
    public ChampionsNpcTuning withTechnique(TechniqueRule rule) {
        if (rule == null || rule.id().isEmpty()) return this;
        List<TechniqueRule> next = new ArrayList<>(techniques);
        int index = -1;
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).id().equals(rule.id())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            next.set(index, rule);
        } else {
            if (next.size() >= 16) return this;
            next.add(rule);
        }
        return copy(preset, kiSenseOffsetY, actions, next);
    }

    /**
     * The constructor clamps both values, so withAdvancedTiming(20, 0) stores 10 and 1.
     */
    public ChampionsNpcTuning withAdvancedTiming(int graceTicks, int backoffTicks) {
        return new ChampionsNpcTuning(preset, kiSenseOffsetY, actions, techniques,
                explicitTechniqueList, graceTicks, backoffTicks, brain);
    }

    /**
     * The id is cleaned first, so case and surrounding spaces do not matter. Returns this when no
     * rule matched.
     */
    public ChampionsNpcTuning withoutTechnique(String id) {
        String clean = cleanId(id);
        if (clean.isEmpty()) return this;
        List<TechniqueRule> next = techniques.stream()
                .filter(rule -> !rule.id().equals(clean))
                .toList();
        return next.size() == techniques.size() ? this
                : copy(preset, kiSenseOffsetY, actions, next);
    }

    /**
     * Joins ids with commas in list order, the same format fromLegacy reads. Weights, ranges,
     * multipliers and cooldowns are not included.
     */
    public String legacyTechniqueIds() {
        return techniques.stream().map(TechniqueRule::id)
                .reduce((left, right) -> left + "," + right).orElse("");
    }

    /**
     * Compares every field, including brain, explicit flag and timing values, and hashCode uses
     * the same fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ChampionsNpcTuning that)) return false;
        return Double.compare(kiSenseOffsetY, that.kiSenseOffsetY) == 0
                && preset == that.preset
                && brain == that.brain
                && actions.equals(that.actions)
                && techniques.equals(that.techniques)
                && explicitTechniqueList == that.explicitTechniqueList
                && occlusionGraceTicks == that.occlusionGraceTicks
                && cancellationBackoffTicks == that.cancellationBackoffTicks;
    }

    @Override
    public int hashCode() {
        return Objects.hash(preset, brain, kiSenseOffsetY, actions, techniques,
                explicitTechniqueList, occlusionGraceTicks,
                cancellationBackoffTicks);
    }

    /**
     * Keeps this instance's explicit flag, timing values and brain while swapping in the four
     * given values.
     */
    private ChampionsNpcTuning copy(Preset preset, double offset,
                                    Map<Action, ActionRule> actions,
                                    List<TechniqueRule> techniques) {
        return new ChampionsNpcTuning(preset, offset, actions, techniques,
                explicitTechniqueList, occlusionGraceTicks, cancellationBackoffTicks,
                brain);
    }

    /**
     * Trims and lowercases the input, then accepts only namespace:path ids of at most 96
     * characters. " DragonMinez:Kamehameha " becomes "dragonminez:kamehameha", while a bare
     * "kamehameha" becomes empty.
     */
    private static String cleanId(String raw) {
        if (raw == null) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        return id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && id.length() <= 96 ? id : "";
    }

    /**
     * Zero or negative input takes the fallback before clamping, so 0 and -5 both become the
     * fallback, which is itself clamped.
     */
    private static int clamp(int value, int min, int max, int fallback) {
        return Math.max(min, Math.min(max, value <= 0 ? fallback : value));
    }

    /**
     * Only NaN and infinities take the fallback; zero and negative values are clamped like any
     * other value.
     */
    private static double clamp(double value, double min, double max, double fallback) {
        if (!Double.isFinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }
}

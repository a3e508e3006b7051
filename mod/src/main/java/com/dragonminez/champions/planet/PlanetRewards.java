/*
 * Pays players for killing non-player creatures. On each server-side death it finds a player
 * killer and gathers the reward rules whose selectors match the victim: wildcard, kind, kind plus
 * rank, faction, entity type, entity tags and a rule stored on the entity itself. For the killer,
 * and for nearby fighters when a rule shares, it adds up training points, rolls items and extra
 * loot, then passes the result through a cancellable event and the registered hooks before
 * granting it. Rules load from a JSON file and can be overridden in memory. Training points pass
 * through two curves: an unscaled-life correction and a power-gap guard.
 */
package com.dragonminez.champions.planet;

import com.dragonminez.champions.api.numeric.ChampionsNumericApi;
import com.dragonminez.champions.api.planet.PlanetKillRewardEvent;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.cosmos.CosmosPlanetClimate;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Forge bus subscription is what makes the static onDeath handler run for living deaths.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PlanetRewards {
    public static final String FILE = "planet_rewards.json";
    /**
     * A persistent-data flag that stops a victim from paying out twice.
     */
    public static final String TAG_PAID = "dmz_planet_rewarded";
    /**
     * A list of string tags, each matched as a "tag:<name>" selector.
     */
    public static final String TAG_TAGS = "dmz_reward_tags";
    /**
     * A per-entity rule stored as JSON text and matched under the selector "entity".
     */
    public static final String TAG_RULE = "dmz_reward_rule";

    /**
     * The settings object loaded from FILE; a fresh instance carries these initial values.
     */
    public static final class Values {
        /**
         * When false, onDeath returns before setting the paid flag or paying anything.
         */
        public boolean enabled = true;
        public boolean actionBar = true;
        /**
         * A sound id played by feedback; an id that does not resolve to a registered sound plays
         * nothing.
         */
        public String sound = "dragonminez:pip_menu";
        public boolean bossChat = true;
        /**
         * Limita o TP pelo hit mais forte do atacante: quanto mais hits a vida da criatura exigiria alem de
         * powerGapHits, menor a recompensa (escala logaritmica).
         */
        public boolean powerGapGuard = true;
        /** Hits "justos" contra uma criatura do planeta. Acima disso, a recompensa comeca a cair. */
        public double powerGapHits = 20000.0D;
        /**
         * Na divisao por proximidade, so recebe quem causou dano a criatura (quando o registro de luta a
         * conhece).
         */
        public boolean shareRequiresFight = true;
        /**
         * Criaturas nao escaladas acima do nivel 1 pagam o TP proporcional a sua vida real em relacao a vida
         * esperada do nivel.
         */
        public boolean unscaledFollowsLife = true;
        /**
         * Maps each selector to the JSON of its rule; reload parses it and save rewrites it from
         * the merged rule set.
         */
        public JsonObject rules = defaults();
    }

    /**
     * The whole object is replaced on reload, so readers that need consistent fields take one
     * local snapshot.
     */
    private static volatile Values values = new Values();
    /**
     * Holds the loader's error, followed by each rule that failed to parse, joined with "; ".
     */
    private static volatile String loadError;
    /**
     * Rebuilt on every reload from values.rules.
     */
    private static final Map<String, PlanetRewardRule> FILE_RULES = new ConcurrentHashMap<>();
    /**
     * Runtime rules win over file rules with the same selector and survive reload; only
     * clearRuntime empties them.
     */
    private static final Map<String, PlanetRewardRule> RUNTIME = new ConcurrentHashMap<>();
    /**
     * Named callbacks run after the reward event for each recipient; a failure in one is logged
     * and the others still run.
     */
    public static final Map<String, Consumer<PlanetKillRewardEvent>> HOOKS = new ConcurrentHashMap<>();
    /** Comando executado a cada recompensa. Placeholders: {player}, {uuid}, {tp}, {level}, {planet}, {entity}, {selectors}. */
    public static volatile String commandTemplate = "";
    /**
     * Template OPCIONAL que concede o TP: se preenchido, o TP nao e somado diretamente e este comando e
     * executado no lugar. Mesmos placeholders de commandTemplate.
     */
    public static volatile String tpCommandTemplate = "";

    /**
     * Only static members exist, so no instance is ever made.
     */
    private PlanetRewards() {}

    public static void reload() {
        PlanetJson.Loaded<Values> loaded = PlanetJson.load(FILE, Values.class, Values::new);
        values = loaded.value();
        if (values.rules == null) values.rules = defaults();
        loadError = loaded.error();
        // Clearing first means a selector removed from the file stops matching after reload.
        FILE_RULES.clear();
        for (Map.Entry<String, JsonElement> e : values.rules.entrySet()) {
            try {
                // A rule that fails to parse is skipped and its message is appended to loadError;
                // the rest of the rules still load.
                FILE_RULES.put(e.getKey(), PlanetRewardRule.parse(e.getValue().getAsJsonObject()));
            } catch (RuntimeException invalid) {
                loadError = (loadError == null ? "" : loadError + "; ") + FILE + " rule " + e.getKey() + ": " + invalid.getMessage();
            }
        }
    }

    public static String loadError() { return loadError; }
    public static Values values() { return values; }

    /**
     * Built-in rules keyed by the kind and kind_rank selectors that pay builds. "auto" leaves the
     * TP to PlanetPower.tp.
     */
    static JsonObject defaults() {
        return JsonParser.parseString("""
            {
              "fauna": {"tp": "auto", "share": "killer"},
              "fauna_elite": {"tp": "auto", "items": [{"item": "minecraft:emerald", "count": 1, "chance": 0.4, "countPerLevel": 0.05}]},
              "faction": {"tp": "0", "items": [{"item": "minecraft:gold_nugget", "count": 2, "chance": 0.5, "countPerLevel": 0.1}]},
              "fauna_boss": {"tp": "auto", "share": "nearby", "shareRadius": 64, "clanRank": 5,
                "items": [{"item": "minecraft:diamond", "count": 2, "chance": 1.0, "countPerLevel": 0.15},
                          {"item": "minecraft:netherite_scrap", "count": 1, "chance": 0.2, "chancePerLevel": 0.02},
                          {"item": "dragonminez:gete_debris_ore", "count": 1, "chance": 0.15, "chancePerLevel": 0.01}]},
              "invader": {"tp": "auto"},
              "invader_boss": {"tp": "auto", "share": "nearby", "shareRadius": 64,
                "items": [{"item": "minecraft:diamond", "count": 3, "chance": 1.0, "countPerLevel": 0.2},
                          {"item": "dragonminez:gete_debris_ore", "count": 1, "chance": 0.35, "chancePerLevel": 0.02}]}
            }
            """).getAsJsonObject();
    }

    /**
     * A null rule removes the runtime override, so any file rule with that selector applies again;
     * a blank selector is ignored.
     */
    public static void setRule(String selector, PlanetRewardRule rule) {
        if (selector == null || selector.isBlank()) return;
        if (rule == null) RUNTIME.remove(selector);
        else RUNTIME.put(selector, rule);
    }

    /**
     * The runtime rule is returned first and the file rule only when no runtime rule exists.
     */
    public static PlanetRewardRule rule(String selector) {
        PlanetRewardRule r = RUNTIME.get(selector);
        return r != null ? r : FILE_RULES.get(selector);
    }

    /**
     * Starts in file order; putAll replaces file entries in place and appends any runtime-only
     * selectors.
     */
    public static Map<String, PlanetRewardRule> rules() {
        Map<String, PlanetRewardRule> all = new LinkedHashMap<>(FILE_RULES);
        all.putAll(RUNTIME);
        return all;
    }

    public static void clearRuntime() { RUNTIME.clear(); }

    /**
     * Writes the merged view, so runtime rules become file rules on the next reload; values.rules
     * in memory is replaced too.
     */
    public static void save() {
        JsonObject rules = new JsonObject();
        rules().forEach((k, v) -> rules.add(k, v.toJson()));
        values.rules = rules;
        PlanetJson.save(FILE, values);
    }

    /**
     * Adds the tag to the entity's reward-tag list once; a tag that is already present is left
     * alone.
     */
    public static void tagEntity(LivingEntity entity, String tag) {
        if (entity == null || tag == null || tag.isBlank()) return;
        ListTag list = entity.getPersistentData().m_128437_(TAG_TAGS, 8);
        for (int i = 0; i < list.size(); i++) if (list.m_128778_(i).equals(tag)) return;
        list.add(StringTag.m_129297_(tag));
        // The list is stored back so that a list created because the key was missing is kept.
        entity.getPersistentData().m_128365_(TAG_TAGS, list);
    }

    /**
     * Stores the rule as JSON text, which pay parses again at death; a null rule removes the
     * stored text.
     */
    public static void setEntityRule(LivingEntity entity, PlanetRewardRule rule) {
        if (entity == null) return;
        if (rule == null) entity.getPersistentData().m_128473_(TAG_RULE);
        else entity.getPersistentData().m_128359_(TAG_RULE, rule.toJson().toString());
    }

    /**
     * Runs at low priority, after normal-priority listeners. With receiveCanceled unset, cancelled
     * deaths never reach it.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Skips client-side deaths, player victims and a disabled reward system.
        if (victim.m_9236_().f_46443_ || victim instanceof Player || !values.enabled) return;
        CompoundTag pd = victim.getPersistentData();
        if (pd.m_128471_(TAG_PAID)) return;
        ServerPlayer killer = killer(event.getSource().m_7639_(), victim);
        // With no player killer the paid flag stays unset, so a later death event for the same
        // entity could still pay.
        if (killer == null) return;
        // The flag is set before paying, so an exception inside pay still leaves the victim marked
        // as paid.
        pd.m_128379_(TAG_PAID, true);
        // A failure is logged rather than thrown, so other death listeners still run.
        try { pay(killer, victim); }
        catch (RuntimeException failure) { LogUtils.getLogger().warn("[DMZ] planet reward failed: {}", failure.toString()); }
    }

    /**
     * Credit goes to the damage source's entity when it is a server player; otherwise to either of
     * two attackers the victim records, checked in that order.
     */
    private static ServerPlayer killer(Entity source, LivingEntity victim) {
        if (source instanceof ServerPlayer p) return p;
        if (victim.m_21232_() instanceof ServerPlayer lastHurt) return lastHurt;
        if (victim.m_21188_() instanceof ServerPlayer lastAttack) return lastAttack;
        return null;
    }

    /**
     * Resolves the planet context from persistent data, collects the matching rules, picks
     * recipients, then grants TP, items, clan rank, commands and feedback to each recipient in
     * turn.
     */
    static void pay(ServerPlayer killer, LivingEntity victim) {
        CompoundTag pd = victim.getPersistentData();
        // A stored body wins; otherwise the body is looked up from the dimension id and the
        // victim's position, which may give null.
        String body = pd.m_128441_("dmz_planet_body")
                ? pd.m_128461_("dmz_planet_body")
                : PlanetPower.bodyAt(victim.m_9236_().m_46472_().m_135782_().toString(), victim.m_20183_());
        // A stored level wins, then the body's level, and 1 when there is no body.
        int level = pd.m_128441_("dmz_planet_level")
                ? pd.m_128451_("dmz_planet_level")
                : body == null ? 1 : PlanetPower.level(body);
        // Reads as an empty string when the key is missing, which turns off the kind selectors and
        // the level-based extra rolls.
        String kind = pd.m_128461_("dmz_planet_kind");
        String rank = pd.m_128441_("dmz_planet_rank") ? pd.m_128461_("dmz_planet_rank") : "normal";
        // This entity multiplier affects only "auto" TP, inside trainingPoints.
        double factor = pd.m_128441_("dmz_planet_reward_mult")
                ? pd.m_128459_("dmz_planet_reward_mult") : 1.0D;
        CosmosPlanetClimate climate = body == null ? null : PlanetPower.climate(body);
        String climateName = climate == null ? null : climate.name();

        List<String> selectors = new ArrayList<>();
        List<PlanetRewardRule> matched = new ArrayList<>();
        // A rule counts only if it accepts this body, climate and level; selectors and matched
        // stay in step with each other.
        BiConsumer<String, PlanetRewardRule> add = (selector, rule) -> {
            if (rule == null || !rule.accepts(body, climateName, level)) return;
            selectors.add(selector);
            matched.add(rule);
        };
        // The wildcard rule applies only when the victim sits on a known body.
        if (body != null) add.accept("*", rule("*"));
        if (!kind.isBlank()) {
            add.accept(kind, rule(kind));
            // For example, kind "fauna" with rank "boss" tries "fauna" and then "fauna_boss"; both
            // can match and both pay.
            if (!rank.equals("normal")) add.accept(kind + "_" + rank, rule(kind + "_" + rank));
        }
        if (isFactionMember(victim)) add.accept("faction", rule("faction"));
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // The registry id of the entity type, for example "minecraft:zombie", is itself a
        // selector.
        if (type != null) add.accept(type.toString(), rule(type.toString()));
        ListTag tags = pd.m_128437_(TAG_TAGS, 8);
        for (int i = 0; i < tags.size(); i++) add.accept("tag:" + tags.m_128778_(i), rule("tag:" + tags.m_128778_(i)));
        if (pd.m_128441_(TAG_RULE)) {
            // The stored rule is parsed on every death; malformed JSON silently drops only this
            // selector.
            try { add.accept("entity", PlanetRewardRule.parse(JsonParser.parseString(pd.m_128461_(TAG_RULE)).getAsJsonObject())); }
            catch (RuntimeException ignored) {}
        }
        // With no match nothing is paid, although the paid flag is already set.
        if (matched.isEmpty()) return;

        double radius = 0.0D;
        // The largest radius among "nearby" rules is used; without such a rule, only the killer is
        // rewarded.
        for (PlanetRewardRule r : matched) if (r.share().equals("nearby")) radius = Math.max(radius, r.shareRadius());
        List<ServerPlayer> recipients = new ArrayList<>();
        recipients.add(killer);
        // The fight gate applies only when the fight ledger knows this victim; otherwise nearby
        // players qualify by distance alone.
        boolean fightGate = values.shareRequiresFight && PlanetFightLedger.known(victim.m_20148_());
        if (radius > 0.0D && victim.m_9236_() instanceof ServerLevel serverLevel) {
            for (ServerPlayer p : serverLevel.m_6907_()) {
                // Compares squared distances. A radius of 64 admits players within 4096 squared
                // blocks who are alive, not spectating and, under the gate, dealt positive damage.
                if (p != killer && p.m_6084_() && !p.m_5833_() && p.m_20280_(victim) <= radius * radius
                        && (!fightGate || PlanetFightLedger.dealt(victim.m_20148_(), p.m_20148_()).signum() > 0)) recipients.add(p);
            }
        }

        boolean boss = rank.equals("boss");
        // Only creatures with a kind get level-based extra loot rolls; each matched rule adds its
        // own lootRolls.
        int extraRolls = kind.isBlank() ? 0 : PlanetPower.extraLootRolls(level);
        for (PlanetRewardRule r : matched) extraRolls += r.lootRolls();
        // Ranks each clan at most once per kill, even when several of its members are recipients.
        Set<UUID> rankedClans = new HashSet<>();
        BigDecimal victimMax = victimMaximum(victim);
        // Vida esperada da criatura no nivel: base do nerf por vida. Criaturas escaladas ja carregam a vida real.
        BigDecimal expectedLife = values.unscaledFollowsLife && body != null && level > 1 && !PlanetPower.scaled(victim)
                ? PlanetPower.creature(level, 1.0D, 1.0D, rank).health() : null;
        // Each recipient gets the full rule amounts rather than a split. Item chances are rolled
        // separately for every recipient with the victim's random source.
        for (ServerPlayer player : recipients) {
            BigInteger tp = BigInteger.ZERO;
            List<ItemStack> items = new ArrayList<>();
            long rankPoints = 0L;
            for (PlanetRewardRule r : matched) {
                BigInteger ruleTp = trainingPoints(r, level, factor);
                // The life correction applies only to rules that scale or use "auto" TP.
                if (expectedLife != null
                        && (r.scale() || "auto".equalsIgnoreCase(r.tp() == null ? "" : r.tp().trim())))
                    ruleTp = unscaledTrainingPoints(ruleTp, victimMax, expectedLife, rewardExponent(PlanetPower.config()));
                tp = tp.add(ruleTp);
                for (PlanetRewardRule.Item item : r.items()) {
                    // An item drops when the roll falls below its chance; a chance of 0.4 drops it
                    // 40% of the time.
                    if (victim.m_217043_().m_188500_() >= item.chanceAt(level)) continue;
                    ItemStack stack = stack(item, item.countAt(level));
                    if (!stack.m_41619_()) items.add(stack);
                }
                rankPoints += r.clanRank();
            }
            // Extra loot-table rolls go only to the killer.
            if (player == killer && extraRolls > 0) items.addAll(loot(victim, killer, extraRolls));
            // The power-gap guard runs on the summed TP, after the life correction.
            tp = guardedTrainingPoints(player, victim, victimMax, tp);
            PlanetKillRewardEvent reward = new PlanetKillRewardEvent(player, victim, body, level, selectors, tp, items);
            // Cancelling the event skips this recipient entirely: no TP, items, clan rank,
            // commands or feedback.
            if (MinecraftForge.EVENT_BUS.post(reward)) continue;
            for (Map.Entry<String, Consumer<PlanetKillRewardEvent>> hook : HOOKS.entrySet()) {
                try { hook.getValue().accept(reward); }
                catch (RuntimeException | LinkageError failure) { LogUtils.getLogger().warn("[DMZ] reward hook {} failed", hook.getKey()); }
            }
            // TP and items are read back from the event rather than from the local values.
            BigInteger finalTp = reward.trainingPoints();
            boolean scriptsPay = !tpCommandTemplate.isBlank();
            // When tpCommandTemplate is set, the command grants the TP and the direct add is
            // skipped.
            if (finalTp.signum() > 0) {
                if (scriptsPay) run(player, tpCommandTemplate, finalTp, level, body, type, selectors);
                else ChampionsNumericApi.addTrainingPoints(player.m_36316_().getName(), finalTp.toString());
            }
            boolean shared = player != killer;
            for (ItemStack stack : reward.items()) {
                // Shared recipients and boss kills get copies placed in their inventory, and
                // whatever does not fit is dropped by the player. The killer's items from a normal
                // kill spawn at the victim instead.
                if (shared || boss) {
                    ItemStack copy = stack.m_41777_();
                    player.m_150109_().m_36054_(copy);
                    if (!copy.m_41619_()) player.m_36176_(copy, false);
                } else {
                    victim.m_19983_(stack.m_41777_());
                }
            }
            // The clan is looked up only when the rules give non-zero rank points.
            UUID clan = rankPoints != 0L ? PlanetCore.clanOf(player) : null;
            if (clan != null && rankedClans.add(clan))
                PlanetCore.rankClan(clan, rankPoints, boss ? "planet_boss" : "planet_hunt", "");
            // Every matched rule's commands run for every recipient with that recipient's final
            // TP.
            for (PlanetRewardRule r : matched) for (String command : r.commands())
                run(player, command, finalTp, level, body, type, selectors);
            if (!commandTemplate.isBlank()) run(player, commandTemplate, finalTp, level, body, type, selectors);
            // Quando o TP e pago por comando, a mensagem de TP nao e mostrada; itens e sons seguem.
            feedback(player, victim, scriptsPay ? BigInteger.ZERO : finalTp, reward.items().size(), boss, matched);
        }
    }

    /**
     * Vida maxima da vitima: valor exato quando disponivel, senao o float vanilla (1 se nao for positivo
     * ou finito).
     */
    static BigDecimal victimMaximum(LivingEntity victim) {
        // Any exception from the exact-health service falls back to the vanilla maximum.
        try {
            if (ChampionsExactHealthService.isExact(victim))
                return ChampionsExactHealthService.maximum(victim);
        } catch (RuntimeException ignored) {}
        float max = victim.m_21233_();
        return Float.isFinite(max) && max > 0.0F ? BigDecimal.valueOf((double) max) : BigDecimal.ONE;
    }

    /** Aplica o power-gap guard ao TP, usando o tipo da entidade como rotulo no log. */
    static BigInteger guardedTrainingPoints(ServerPlayer player, LivingEntity victim, BigDecimal victimMax, BigInteger tp) {
        // String.valueOf turns an unregistered type into the label "null".
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        return guardedTrainingPoints(player, String.valueOf(type), victimMax, tp);
    }

    /**
     * Returns tp unchanged when it is null or non-positive, when there is no player, when the
     * guard is off, when powerGapHits is not positive (NaN included), or when PercentHpGuard is
     * disabled. Otherwise it scales tp by the player's strongest hit and logs any cut.
     */
    public static BigInteger guardedTrainingPoints(ServerPlayer player, String label, BigDecimal victimMax, BigInteger tp) {
        // One snapshot, so a concurrent reload cannot mix the settings of two files.
        Values v = values;
        if (tp == null || tp.signum() <= 0 || player == null || !v.powerGapGuard || !(v.powerGapHits > 0.0D)
                || !PercentHpGuard.enabled()) return tp;
        BigDecimal hit = PercentHpGuard.strongestHit(player);
        BigInteger out = powerGapTrainingPoints(tp, victimMax, hit, v.powerGapHits,
                rewardExponent(PlanetPower.config()));
        if (out.compareTo(tp) < 0) LogUtils.getLogger().info(
                "[DMZ] planet reward power gap: {} tp {} -> {} ({} life {} / strongest hit {})",
                player.m_36316_().getName(), tp, out, label, PlanetPower.shortNumber(victimMax),
                PlanetPower.shortNumber(hit));
        return out;
    }

    /**
     * Reduz o TP de criatura nao escalada na proporcao entre a vida esperada do nivel e a vida real, pela
     * mesma curva do power-gap (a vida real faz o papel do hit, com um hit justo).
     */
    public static BigInteger unscaledTrainingPoints(BigInteger tp, BigDecimal life, BigDecimal expectedLife, double exponent) {
        // Without a positive expected life the TP passes through, and a null TP becomes zero.
        if (expectedLife == null || expectedLife.signum() <= 0) return tp == null ? BigInteger.ZERO : tp;
        // Example: expected life 1000, real life 250, exponent 1 gives 1000/250 = 4 hits against a
        // fair count of 1, so TP 100 becomes 100 × 0.25 = 25. Real life at or above the expected
        // life keeps the full TP.
        BigDecimal l = life != null && life.compareTo(BigDecimal.ONE) >= 0 ? life : BigDecimal.ONE;
        return powerGapTrainingPoints(tp, expectedLife, l, 1.0D, exponent);
    }

    /** Expoente da curva de recompensa: ln(rewardGrowth)/ln(growth), limitado a [0.1, 4]. */
    public static double rewardExponent(PlanetPowerConfig c) {
        // When growth is not above 1.0001, or rewardGrowth is below 1 or NaN, the result is 1,
        // which avoids dividing by a logarithm near zero. Example: growth 2 with rewardGrowth 1.5
        // gives about 0.585.
        if (c == null || !(c.growth > 1.0001D) || !(c.rewardGrowth >= 1.0D)) return 1.0D;
        double e = Math.log(c.rewardGrowth) / Math.log(c.growth);
        return Double.isFinite(e) ? Math.max(0.1D, Math.min(4.0D, e)) : 1.0D;
    }

    /**
     * Curva do power-gap: se victimMax/hit passa de fairHits, o TP e multiplicado por
     * (fairHits * hit / victimMax)^exponent, calculado em logaritmo, sem nunca passar do TP original.
     */
    public static BigInteger powerGapTrainingPoints(BigInteger tp, BigDecimal victimMax, BigDecimal hit, double fairHits, double exponent) {
        // A non-positive or null TP always yields zero.
        if (tp == null || tp.signum() <= 0) return BigInteger.ZERO;
        if (victimMax == null || victimMax.signum() <= 0 || !(fairHits > 0.0D) || !Double.isFinite(fairHits)) return tp;
        // Hits below 1 are raised to 1, so the hit's logarithm is never negative.
        BigDecimal h = hit != null && hit.compareTo(BigDecimal.ONE) >= 0 ? hit : BigDecimal.ONE;
        // Example: life 1e9 against a hit of 1e3 needs 1e6 hits, above the fair 20000. With
        // exponent 1 the factor is 0.02, so TP 500 becomes 10.
        double lnHits = PercentHpGuard.ln(victimMax) - PercentHpGuard.ln(h);
        double lnFair = Math.log(fairHits);
        // The negated comparison also returns the full TP when lnHits is NaN.
        if (!(lnHits > lnFair)) return tp; // hits cobrem a vida: recompensa cheia
        double e = Double.isFinite(exponent) && exponent > 0.0D ? exponent : 1.0D;
        double lnFactor = e * (lnFair - lnHits);
        double lnOut = PercentHpGuard.ln(new BigDecimal(tp)) + lnFactor;
        // A NaN result also returns zero.
        if (!(lnOut >= 0.0D)) return BigInteger.ZERO; // resultado < 1 ja truncaria pra zero
        BigInteger out;
        // exp of values down to -700 is still a normal double; below that it underflows, so the
        // result is rebuilt from its base-10 mantissa and exponent instead.
        if (lnFactor > -700.0D) {
            out = new BigDecimal(tp).multiply(BigDecimal.valueOf(Math.exp(lnFactor)))
                    .setScale(0, RoundingMode.DOWN).toBigInteger();
        } else {
            // fator pequeno demais para double: monta o resultado pela potencia de 10
            double log10 = lnOut / Math.log(10.0D);
            // Example: lnOut of 2302.6 gives log10 of about 1000, so the mantissa 10^(log10 −
            // 1000) is scaled by 10^1000.
            int exp = (int) Math.floor(log10);
            out = BigDecimal.valueOf(Math.pow(10.0D, log10 - exp)).scaleByPowerOfTen(exp)
                    .setScale(0, RoundingMode.DOWN).toBigInteger();
        }
        // Clamping keeps rounding in exp from ever raising the TP above the input or pushing it
        // below zero.
        return out.min(tp).max(BigInteger.ZERO);
    }

    /**
     * A faction member is a FaunaEntity whose faccao() is not empty.
     */
    private static boolean isFactionMember(LivingEntity victim) {
        return victim instanceof FaunaEntity f && !f.faccao().isEmpty();
    }

    /**
     * "auto" goes to PlanetPower.tp with the entity factor times the rule multiplier. Any other
     * text is parsed as a number, where unparsable or non-positive gives zero, multiplied by the
     * rule multiplier, capped and rounded half-up. Example: "100" with multiplier 2, scale on,
     * rewardGrowth 1.5 and level 3 gives 100 × 2 × 2.25 = 450.
     */
    public static BigInteger trainingPoints(PlanetRewardRule r, int level, double factor) {
        String raw = r.tp() == null ? "0" : r.tp().trim();
        if (raw.equalsIgnoreCase("auto")) return PlanetPower.tp(level, factor * r.multiplier());
        BigDecimal base = PlanetPower.decimal(raw, BigDecimal.ZERO);
        if (base.signum() <= 0) return BigInteger.ZERO;
        PlanetPowerConfig c = PlanetPower.config();
        BigDecimal value = base.multiply(BigDecimal.valueOf(r.multiplier()));
        // Com scale, o valor cresce rewardGrowth a cada nivel do planeta acima do 1.
        if (r.scale()) value = value.multiply(BigDecimal.valueOf(c.rewardGrowth).pow(Math.max(0, level - 1), new MathContext(40)));
        return PlanetPower.cap(value).setScale(0, RoundingMode.HALF_UP).toBigInteger();
    }

    private static ItemStack stack(PlanetRewardRule.Item item, int count) {
        Item type = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(item.item()));
        // An unknown item or air gives an empty stack, which the caller skips.
        if (type == null || type == Items.f_41852_) return ItemStack.f_41583_;
        // The count is capped at four times the item's maximum stack size.
        ItemStack stack = new ItemStack(type, Math.min(count, type.m_41459_() * 4));
        if (!item.nbt().isBlank()) {
            // NBT that fails to parse is ignored, and the stack keeps no tag.
            try { stack.m_41751_(TagParser.m_129359_(item.nbt())); } catch (Exception ignored) {}
        }
        return stack;
    }

    /**
     * Rolls the victim's own loot table as if the killer had killed it; a non-server level yields
     * nothing.
     */
    private static List<ItemStack> loot(LivingEntity victim, ServerPlayer killer, int rolls) {
        List<ItemStack> out = new ArrayList<>();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return out;
        LootTable table = level.m_7654_().m_278653_().m_278676_(victim.m_5743_());
        LootParams params = new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, victim)
                .m_287286_(LootContextParams.f_81460_, victim.m_20182_())
                .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269075_(killer))
                .m_287289_(LootContextParams.f_81458_, killer)
                .m_287289_(LootContextParams.f_81456_, killer)
                .m_287239_(killer.m_36336_())
                .m_287235_(LootContextParamSets.f_81415_);
        // At most 64 rolls are made, however large the rolls value is.
        for (int i = 0; i < Math.min(64, rolls); i++) out.addAll(table.m_287195_(params));
        return out;
    }

    /**
     * Placeholders are replaced as literal text, and a leading slash is removed.
     */
    private static void run(ServerPlayer player, String template, BigInteger tp, int level,
                            String body, ResourceLocation type, List<String> selectors) {
        if (template == null || template.isBlank()) return;
        String command = template
                .replace("{player}", player.m_36316_().getName())
                .replace("{uuid}", player.m_20149_())
                .replace("{tp}", tp.toString())
                .replace("{level}", Integer.toString(level))
                .replace("{planet}", body == null ? "" : body)
                .replace("{entity}", type == null ? "" : type.toString())
                .replace("{selectors}", String.join(",", selectors));
        if (command.startsWith("/")) command = command.substring(1);
        // The command source comes from the server, not from the player; a failing command is
        // logged with its expanded text.
        try { player.f_8924_.m_129892_().m_230957_(player.f_8924_.m_129893_().m_81324_(), command); }
        catch (RuntimeException failure) { LogUtils.getLogger().warn("[DMZ] reward command failed: {}", command); }
    }

    private static void feedback(ServerPlayer player, LivingEntity victim, BigInteger tp, int items,
                                 boolean boss, List<PlanetRewardRule> rules) {
        // Nothing is shown unless at least one matched rule has its message flag on.
        if (rules.stream().noneMatch(PlanetRewardRule::message)) return;
        if (tp.signum() <= 0) {
            // With no TP to show, only the sound plays, and only when items were granted or the
            // kill was a boss.
            if (items <= 0 && !boss) return;
            ResourceLocation sound = ResourceLocation.m_135820_(values.sound == null ? "" : values.sound);
            SoundEvent event = sound == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(sound);
            if (event != null) player.m_6330_(event, SoundSource.PLAYERS, boss ? 1.0F : 0.6F, boss ? 1.25F : 1.5F);
            return;
        }
        // The translation key that carries the item count is used only when items were granted.
        Component line = items > 0
                ? Component.m_237110_("dragonminez.planet.reward.tp_items",
                    PlanetPower.shortNumber(tp), items)
                : Component.m_237110_("dragonminez.planet.reward.tp", PlanetPower.shortNumber(tp));
        if (values.actionBar) player.m_5661_(line.m_6881_()
                .m_130940_(boss ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
        // Boss kills also post a gold chat line naming the victim, when bossChat is on.
        if (boss && values.bossChat) player.m_213846_(Component.m_237110_(
                "dragonminez.planet.reward.boss", victim.m_5446_(), PlanetPower.shortNumber(tp))
                .m_130940_(ChatFormatting.GOLD));
        // Bosses play the sound louder and at a lower pitch than other kills.
        ResourceLocation sound = ResourceLocation.m_135820_(values.sound == null ? "" : values.sound);
        SoundEvent event = sound == null ? null : ForgeRegistries.SOUND_EVENTS.getValue(sound);
        if (event != null) player.m_6330_(event, SoundSource.PLAYERS, boss ? 1.0F : 0.6F, boss ? 1.25F : 1.5F);
    }

    /**
     * Invalid JSON or a non-object value throws, leaving the error to the caller.
     */
    public static PlanetRewardRule parse(String json) {
        JsonElement element = JsonParser.parseString(json);
        return PlanetRewardRule.parse(element.getAsJsonObject());
    }

    /**
     * Returns the merged file and runtime rules as one compact JSON object.
     */
    public static String describe() {
        JsonObject out = new JsonObject();
        rules().forEach((k, v) -> out.add(k, v.toJson()));
        return out.toString();
    }

    /**
     * Null becomes an empty string; lower-casing uses the root locale.
     */
    static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
    /**
     * Returns null for null or malformed input instead of throwing.
     */
    static UUID uuid(String s) { try { return UUID.fromString(s.trim()); } catch (RuntimeException e) { return null; } }
}

/*
 * Runs three racial passives (sphinxian instinct, demon fervor and grays resolve) by reacting to
 * damage that has actually landed and then opening a timed window in the player's cooldown store.
 * Once started, each passive writes a long cooldown under its key and a shorter window under its
 * "Active" key, and the multiplier, mitigate and staminaMultiplier methods only change values
 * while that window key exists. Exact-health entities are scaled through
 * ChampionsExactDamageEvent. Other entities go through the Forge hurt and damage events, and their
 * hits wait in LEGACY until the tick ends. Logins, logouts, deaths, respawns and a once-a-second
 * player check remove stale windows and counters.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.PunchMachineEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsRacialPassives {
    /**
     * These three strings are the cooldown keys themselves and also the prefix of each passive's
     * window key and chat message key.
     */
    public static final String SPHINX = "ChampionsRacialInstinct";
    public static final String DEMON = "ChampionsRacialFervor";
    public static final String GRAYS = "ChampionsRacialResolve";

    /**
     * Per-attacker hit counters for fervor, keyed by entity UUID. Entries are removed on login,
     * logout, death, respawn after death, when the player stops being an enabled demon, and all at
     * once when the server stops.
     */
    private static final Map<UUID, RacialFervor> FERVOR = new HashMap<>();
    // Damage on non-exact entities, checked at the end of the server tick to see whether health really dropped.
    private static final List<Pending> LEGACY = new ArrayList<>();

    private ChampionsRacialPassives() {
    }

    /**
     * For example, "ChampionsRacialFervor" becomes "ChampionsRacialFervorActive". Both keys live
     * in the same cooldown store, so the window and the retrigger cooldown run down separately.
     */
    public static String activeKey(String cooldown) {
        return cooldown + "Active";
    }

    /**
     * Only the three racial keys count; any other key gets a maximum of 0 from cooldownMaximum.
     */
    public static boolean publicCooldown(String key) {
        return SPHINX.equals(key) || DEMON.equals(key) || GRAYS.equals(key);
    }

    /**
     * Seconds from the config are turned into ticks at 20 per tick-second, so a 45 second setting
     * gives 900. Any key that is neither sphinx nor demon but passed the check falls through to
     * the grays value.
     */
    public static int cooldownMaximum(String key) {
        if (!publicCooldown(key)) return 0;
        GeneralServerConfig.RacialSkillsConfig configuration = ConfigManager.getServerConfig().getRacialSkills();
        return 20 * (SPHINX.equals(key)
                ? configuration.getSphinxianInstinctCooldownSeconds()
                : DEMON.equals(key)
                ? configuration.getDemonFervorCooldownSeconds()
                : configuration.getGraysResolveCooldownSeconds()).intValue();
    }

    /**
     * Both master switches must not be explicitly FALSE. Because every check uses
     * Boolean.FALSE.equals, a null flag counts as on. Races other than the three named ones are
     * never enabled.
     */
    public static boolean enabled(String race, GeneralServerConfig.RacialSkillsConfig configuration) {
        if (race == null || configuration == null
                || Boolean.FALSE.equals(configuration.getChampionsAdvancedPassives())
                || Boolean.FALSE.equals(configuration.getEnableRacialSkills())) return false;
        return switch (race) {
            case "sphinxian" -> !Boolean.FALSE.equals(configuration.getSphinxianRacialSkill());
            case "demon" -> !Boolean.FALSE.equals(configuration.getDemonRacialSkill());
            case "grays" -> !Boolean.FALSE.equals(configuration.getGraysRacialSkill());
            default -> false;
        };
    }

    /**
     * Returns stats only for a ServerPlayer for whom neither m_7500_ nor m_5833_ holds and who has
     * created a character. Any other entity gives null, which makes active() false and makes
     * committed skip that side.
     */
    private static StatsData stats(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()) return null;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getStatus().isHasCreatedCharacter() ? data : null;
    }

    /**
     * A window counts only if the stored race still matches, the race is enabled now and the
     * window key has not expired. This means turning a race off in the config stops its bonus at
     * once, even before playerTick removes the key.
     */
    private static boolean active(StatsData data, String race, String key,
                                  GeneralServerConfig.RacialSkillsConfig configuration) {
        return data != null && race.equals(data.getCharacter().getRaceName())
                && enabled(race, configuration) && data.getCooldowns().hasCooldown(activeKey(key));
    }

    /**
     * Rejects the pair when either side is missing, when the target's level has f_46443_ set, when
     * the two sit in different levels, when the attacker hits itself, when either side is a
     * training or decoration entity, or when m_7307_ holds. A player on either side is also
     * rejected if m_7500_ or m_5833_ holds or if TargetHelper calls the other side friendly.
     */
    private static boolean opponent(LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null || target.m_9236_().f_46443_
                || attacker.m_9236_() != target.m_9236_() || attacker == target
                || attacker instanceof MastersEntity || target instanceof MastersEntity
                || attacker instanceof PunchMachineEntity || target instanceof PunchMachineEntity
                || attacker instanceof ShadowDummyEntity || target instanceof ShadowDummyEntity
                || attacker instanceof ArmorStand || target instanceof ArmorStand
                || attacker.m_7307_(target)) return false;
        if (attacker instanceof ServerPlayer player && (player.m_7500_() || player.m_5833_()
                || TargetHelper.getRelation(player, target) == TargetHelper.Relation.FRIENDLY)) return false;
        return !(target instanceof ServerPlayer player && (player.m_7500_() || player.m_5833_()
                || TargetHelper.getRelation(player, attacker) == TargetHelper.Relation.FRIENDLY));
    }

    /**
     * Counts only ki-blast damage, and leaves out sources whose m_19385_ id starts with
     * "strike_attack".
     */
    private static boolean ki(DamageSource source) {
        return source != null && MainDamageTypes.isKiblastDamage(source)
                && !source.m_19385_().startsWith("strike_attack");
    }

    /**
     * Only the attacker's demon fervor raises damage here. For example, a 0.25 bonus on a ki hit
     * gives 1.25, and every other case stays at 1.0.
     */
    private static double multiplier(LivingEntity attacker, LivingEntity target, DamageSource source) {
        if (!opponent(attacker, target)) return 1.0D;
        GeneralServerConfig.RacialSkillsConfig configuration =
                ConfigManager.getServerConfig().getRacialSkills();
        double result = 1.0D;
        if (ki(source) && active(stats(attacker), "demon", DEMON, configuration)) {
            result *= 1.0D + configuration.getDemonFervorDamageBonus();
        }
        return result;
    }

    /**
     * Grays resolve lowers damage taken by a target whose window is open. For example, a reduction
     * of 0.3 turns 100 into 70. Hits between non-opponents pass through unchanged.
     */
    public static BigDecimal mitigate(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
        if (!opponent(attacker, target)) return amount;
        GeneralServerConfig.RacialSkillsConfig configuration =
                ConfigManager.getServerConfig().getRacialSkills();
        return active(stats(target), "grays", GRAYS, configuration)
                ? amount.multiply(BigDecimal.valueOf(
                        1.0D - configuration.getGraysResolveDamageReduction())) : amount;
    }

    /**
     * Runs at LOW so that earlier handlers can set the amount first. The amount is only rewritten
     * when the multiplier differs from 1.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void exact(ChampionsExactDamageEvent event) {
        if (event.isCanceled() || event.target().m_9236_().f_46443_) return;
        double multiplier = multiplier(event.attacker(), event.target(), event.source());
        if (multiplier != 1.0D)
            event.setAmount(event.amount().multiply(BigDecimal.valueOf(multiplier)));
    }

    /**
     * Handles entities that are not exact-health. The attacker is the source's m_7639_ entity when
     * it is living, otherwise null, in which case opponent() returns false and the multiplier
     * stays 1.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legacyModify(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || ChampionsExactHealthService.isExact(event.getEntity())) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        event.setAmount((float) (event.getAmount()
                * multiplier(attacker, event.getEntity(), event.getSource())));
    }

    /**
     * Runs at LOWEST, after legacyMitigate at LOW, so the recorded amount is the final one. The
     * health before the hit is kept so the tick can confirm that damage was applied. The !(amount
     * > 0) test also rejects NaN, and the list stops growing at 1024 entries until it is cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void legacyDamage(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || ChampionsExactHealthService.isExact(event.getEntity())
                || event.isCanceled() || !(event.getAmount() > 0.0F) || LEGACY.size() >= 1_024) return;
        LEGACY.add(new Pending(event, event.getEntity().m_21223_()));
    }

    /**
     * Applies grays reduction to damage on entities that are not exact-health. Infinite or NaN
     * amounts are skipped so that BigDecimal.valueOf never sees them.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void legacyMitigate(LivingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || ChampionsExactHealthService.isExact(event.getEntity())
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) return;
        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        event.setAmount(mitigate(attacker, event.getEntity(),
                BigDecimal.valueOf(event.getAmount())).floatValue());
    }

    /**
     * Called once damage has been dealt, with the amount that actually landed. It first checks the
     * victim's low-health passives and then the attacker's fervor count. Zero, negative or null
     * amounts do nothing.
     */
    public static void committed(LivingEntity attacker, LivingEntity target,
                                 BigDecimal dealt, DamageSource source) {
        if (!opponent(attacker, target) || dealt == null || dealt.signum() <= 0) return;
        GeneralServerConfig.RacialSkillsConfig configuration =
                ConfigManager.getServerConfig().getRacialSkills();

        StatsData victim = stats(target);
        // The victim must still pass m_6084_. A killing blow therefore starts no passive.
        if (victim != null && target.m_6084_()) {
            String race = victim.getCharacter().getRaceName();
            if (enabled(race, configuration)) {
                // Exact-health entities read their health from the exact service, and all others
                // widen their float health, so both are compared in the same BigDecimal terms.
                BigDecimal maximum = ChampionsExactHealthService.isExact(target)
                        ? ChampionsExactHealthService.maximum(target)
                        : BigDecimal.valueOf(target.m_21233_());
                BigDecimal current = ChampionsExactHealthService.isExact(target)
                        ? ChampionsExactHealthService.current(target)
                        : BigDecimal.valueOf(target.m_21223_());
                // start() returns false while the instinct cooldown runs, so stamina is restored
                // only on a fresh start. The restore is a fraction of maximum stamina: 0.3 of 1000
                // adds 300.
                if ("sphinxian".equals(race) && below(current, maximum,
                        configuration.getSphinxianInstinctHealthThreshold())
                        && start((ServerPlayer) target, victim, SPHINX,
                        configuration.getSphinxianInstinctDurationSeconds(),
                        configuration.getSphinxianInstinctCooldownSeconds())) {
                    victim.getResources().addStaminaExact(victim.getMaxStaminaExact()
                            .multiply(BigDecimal.valueOf(
                                    configuration.getSphinxianInstinctStaminaRestore())));
                }
                // Grays resolve only opens its window here; the reduction itself happens later in
                // mitigate.
                if ("grays".equals(race)
                        && below(current, maximum, configuration.getGraysResolveHealthThreshold())) {
                    start((ServerPlayer) target, victim, GRAYS,
                            configuration.getGraysResolveDurationSeconds(),
                            configuration.getGraysResolveCooldownSeconds());
                }
            }
        }

        // Fervor is counted only for a living demon attacker on a ki hit while its fervor cooldown
        // is not running, so hits during the cooldown never fill the counter.
        StatsData dealer = stats(attacker);
        if (dealer == null || !attacker.m_6084_()
                || !"demon".equals(dealer.getCharacter().getRaceName())
                || !enabled("demon", configuration) || !ki(source)
                || dealer.getCooldowns().hasCooldown(DEMON)) return;
        BigDecimal max = ChampionsExactHealthService.isExact(target)
                ? ChampionsExactHealthService.maximum(target)
                : BigDecimal.valueOf(target.m_21233_());
        // Hits below half a percent of the target's maximum health don't count towards fervor.
        if (dealt.compareTo(max.multiply(new BigDecimal("0.005"))) < 0) return;
        // The counter is given the current game time, the window in ticks and the hit count
        // needed. Fervor starts only when hit() reports true, and start() still refuses while the
        // cooldown runs.
        RacialFervor state = FERVOR.computeIfAbsent(attacker.m_20148_(), id -> new RacialFervor());
        if (state.hit(attacker.m_9236_().m_46467_(),
                configuration.getDemonFervorWindowSeconds().intValue() * 20,
                configuration.getDemonFervorHits())) {
            start((ServerPlayer) attacker, dealer, DEMON,
                    configuration.getDemonFervorDurationSeconds(),
                    configuration.getDemonFervorCooldownSeconds());
        }
    }

    /**
     * Both values must be positive. For example, with a maximum of 200 and a threshold of 0.25,
     * health of 50 qualifies, 51 does not, and 0 does not.
     */
    public static boolean below(BigDecimal health, BigDecimal max, double threshold) {
        return health.signum() > 0 && max.signum() > 0
                && health.compareTo(max.multiply(BigDecimal.valueOf(threshold))) <= 0;
    }

    /**
     * The cooldown check comes first, so an active or recently used passive cannot restart and
     * extend its window. Both timers are set in ticks, and the duration in seconds is passed into
     * the chat message before the cooldowns are synced to the client.
     */
    private static boolean start(ServerPlayer player, StatsData data, String key,
                                 int duration, int cooldown) {
        if (data.getCooldowns().hasCooldown(key)) return false;
        data.getCooldowns().setCooldown(key, cooldown * 20);
        data.getCooldowns().setCooldown(activeKey(key), duration * 20);
        player.m_5661_(Component.m_237110_(
                "message.dragonminez.racial." + key + ".active", duration), true);
        ChampionsCombatService.syncCooldowns(player);
        return true;
    }

    /**
     * For example, a regen bonus of 0.5 gives 1.5 while instinct is open, and 1.0 at any other
     * time.
     */
    public static double staminaMultiplier(StatsData data) {
        GeneralServerConfig.RacialSkillsConfig configuration =
                ConfigManager.getServerConfig().getRacialSkills();
        return active(data, "sphinxian", SPHINX, configuration)
                ? 1.0D + configuration.getSphinxianInstinctRegenBonus() : 1.0D;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        List<Pending> pending = List.copyOf(LEGACY);
        for (Pending entry : pending) {
            LivingDamageEvent damage = entry.event();
            if (!damage.isCanceled() && Float.isFinite(damage.getAmount())
                    && damage.getAmount() > 0.0F && damage.getEntity().m_21223_() < entry.before()) {
                committed(damage.getSource().m_7639_() instanceof LivingEntity attacker ? attacker : null,
                        damage.getEntity(), BigDecimal.valueOf(Math.min(damage.getAmount(), entry.before())),
                        damage.getSource());
            }
        }
        LEGACY.clear();
    }

    /**
     * Removes the fervor counter and all three window keys, but leaves the long cooldowns in
     * place, so clearing a window does not allow an immediate retrigger.
     */
    private static void clearActive(Player player) {
        FERVOR.remove(player.m_20148_());
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            for (String key : List.of(SPHINX, DEMON, GRAYS)) {
                data.getCooldowns().removeCooldown(activeKey(key));
            }
        });
    }

    /**
     * Leaving the server ends any open window and drops the fervor count.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clearActive(event.getEntity()); }
    /**
     * Joining clears windows that were saved while the player was away.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { clearActive(event.getEntity()); }

    /**
     * Only respawns after death are cleared; other clones keep their windows.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void clone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) clearActive(event.getEntity());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        String race = data.getCharacter().getRaceName();
        GeneralServerConfig.RacialSkillsConfig configuration =
                ConfigManager.getServerConfig().getRacialSkills();
        if (!"demon".equals(race) || !enabled(race, configuration)) FERVOR.remove(player.m_20148_());
        for (String key : List.of(SPHINX, DEMON, GRAYS)) {
            String owner = SPHINX.equals(key) ? "sphinxian" : DEMON.equals(key) ? "demon" : "grays";
            if (!owner.equals(race) || !enabled(race, configuration)) {
                data.getCooldowns().removeCooldown(activeKey(key));
            }
        }
    }

    /**
     * Cancelled deaths keep the window; a real death clears it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) clearActive(player);
    }

    /**
     * Shared static state would otherwise carry over between server runs in the same process.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { FERVOR.clear(); LEGACY.clear(); }

    /**
     * One recorded hit on an entity that is not exact-health, together with that entity's health
     * read before the damage was applied.
     */
    private record Pending(LivingDamageEvent event, float before) {
    }
}

/*
 * Applies three server-side racial passives: a sphinxian stamina trait, a demon ki-damage trait
 * and a grays damage-reduction trait. Each trait is stored as a cooldown key plus a matching
 * "Active" key in the player's Cooldowns. Exact-health damage goes through exact, and float damage
 * goes through legacyModify and legacyMitigate; both paths use multiplier and mitigate. After
 * damage lands, committed checks health thresholds and the demon hit window to arm a trait. Float
 * damage is queued in LEGACY and replayed at server tick end, when the fall in health can be
 * measured; FERVOR and LEGACY are static state shared across all players.
 */
package com.dragonminez.champions.forms;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.regras.RegrasGate;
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
import com.dragonminez.common.stats.character.Cooldowns;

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
	 * Each constant is both a trait's cooldown key and, through activeKey, the prefix of its
	 * running-effect key.
	 */
	public static final String SPHINX = "ChampionsRacialInstinct";
	public static final String DEMON = "ChampionsRacialFervor";
	public static final String GRAYS = "ChampionsRacialResolve";
	/**
	 * Per-player demon hit counter keyed by UUID. An entry is dropped by clearActive and by
	 * playerTick once the player is not a demon or the trait is disabled.
	 */
	private static final Map<UUID, RacialFervor> FERVOR = new HashMap<>();
	/**
	 * Float damage events waiting for the end-of-tick check. legacyDamage stops adding at 1024
	 * entries, and tick empties the list each server tick.
	 */
	private static final List<Pending> LEGACY = new ArrayList<>();

	private ChampionsRacialPassives() {}
	public static String activeKey(String cooldown) { return cooldown + "Active"; }
	public static boolean publicCooldown(String key) {
		return SPHINX.equals(key) || DEMON.equals(key) || GRAYS.equals(key);
	}
	public static boolean publicActive(String key) {
		// Strips the suffix and tests the rest, so "ChampionsRacialFervorActive" passes, while
		// "Active" alone or an unknown prefix fails.
		return key != null && key.endsWith("Active") && publicCooldown(key.substring(0, key.length() - "Active".length()));
	}
	/**
	 * Returns maxima in ticks: an active key gives the trait duration, a plain trait key gives its
	 * cooldown, and anything else gives 0. Example: a 10-second duration yields 200.
	 */
	public static int cooldownMaximum(String key) {
		if (publicActive(key)) {
			var c = ConfigManager.getServerConfig().getRacialSkills();
			String trait = key.substring(0, key.length() - "Active".length());
			// Any trait that is neither SPHINX nor DEMON falls to grays; this holds because
			// publicActive has already limited the trait to the three keys.
			return 20 * (SPHINX.equals(trait) ? c.getSphinxianInstinctDurationSeconds()
					: DEMON.equals(trait) ? c.getDemonFervorDurationSeconds() : c.getGraysResolveDurationSeconds());
		}
		if (!publicCooldown(key)) return 0;
		var c = ConfigManager.getServerConfig().getRacialSkills();
		return 20 * (SPHINX.equals(key) ? c.getSphinxianInstinctCooldownSeconds()
				: DEMON.equals(key) ? c.getDemonFervorCooldownSeconds() : c.getGraysResolveCooldownSeconds());
	}
	/**
	 * The config flags are Boolean objects, so null counts as enabled and only an explicit FALSE
	 * disables a check. Races other than the three are never enabled.
	 */
	public static boolean enabled(String race, GeneralServerConfig.RacialSkillsConfig config) {
		if (race == null || config == null) return false;
		if (Boolean.FALSE.equals(config.getChampionsAdvancedPassives())) return false;
		if (Boolean.FALSE.equals(config.getEnableRacialSkills())) return false;
		return switch (race) {
			case "sphinxian" -> !Boolean.FALSE.equals(config.getSphinxianRacialSkill());
			case "demon" -> !Boolean.FALSE.equals(config.getDemonRacialSkill());
			case "grays" -> !Boolean.FALSE.equals(config.getGraysRacialSkill());
			default -> false;
		};
	}
	/**
	 * Returns null unless the entity is a ServerPlayer failing both m_7500_ and m_5833_, allowed
	 * by RegrasGate, and with a created character. A null result makes active false.
	 */
	private static StatsData stats(LivingEntity entity) {
		if (!(entity instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()) return null;
		if (!RegrasGate.passivasRaciaisPermitidas(player)) return null;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		return data != null && data.getStatus().isHasCreatedCharacter() ? data : null;
	}
	/**
	 * A trait runs only while its Active cooldown remains, the race matches and the skill is
	 * enabled, so disabling it in config stops the effect at once.
	 */
	private static boolean active(StatsData data, String race, String key, GeneralServerConfig.RacialSkillsConfig c) {
		return data != null && race.equals(data.getCharacter().getRaceName())
				&& enabled(race, c) && data.getCooldowns().hasCooldown(activeKey(key));
	}
	/**
	 * Rejects any pair that should not feed the passives: the same entity, entities in different
	 * levels, Masters, punch machine, shadow dummy or armor stand entities, pairs where m_7307_
	 * holds, and players in either excluded state or FRIENDLY to the other side.
	 */
	private static boolean opponent(LivingEntity attacker, LivingEntity target) {
		if (attacker == null || target == null || target.m_9236_().f_46443_ || attacker.m_9236_() != target.m_9236_()
				|| attacker == target || attacker instanceof MastersEntity || target instanceof MastersEntity
				|| attacker instanceof PunchMachineEntity || target instanceof PunchMachineEntity
				|| attacker instanceof ShadowDummyEntity || target instanceof ShadowDummyEntity
				|| attacker instanceof ArmorStand || target instanceof ArmorStand || attacker.m_7307_(target)) return false;
		if (attacker instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_()
				|| TargetHelper.getRelation(p, target) == TargetHelper.Relation.FRIENDLY)) return false;
		if (target instanceof ServerPlayer p && (p.m_7500_() || p.m_5833_()
				|| TargetHelper.getRelation(p, attacker) == TargetHelper.Relation.FRIENDLY)) return false;
		return true;
	}
	/**
	 * Counts only ki-blast damage, excluding sources whose m_19385_ string starts with
	 * "strike_attack".
	 */
	private static boolean ki(DamageSource source) {
		return source != null && MainDamageTypes.isKiblastDamage(source)
				&& !source.m_19385_().startsWith("strike_attack");
	}
	/**
	 * Only demon fervor changes outgoing damage. Example: a bonus of 0.25 gives 1.25, so 40 damage
	 * becomes 50.
	 */
	private static double multiplier(LivingEntity attacker, LivingEntity target, DamageSource source) {
		if (!opponent(attacker, target)) return 1.0;
		var c = ConfigManager.getServerConfig().getRacialSkills();
		double result = 1.0;
		if (ki(source) && active(stats(attacker), "demon", DEMON, c)) result *= 1.0 + c.getDemonFervorDamageBonus();
		return result;
	}
	/**
	 * Applies on the victim side; only an active grays resolve changes the amount.
	 */
	public static BigDecimal mitigate(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
		if (!opponent(attacker, target)) return amount;
		var c = ConfigManager.getServerConfig().getRacialSkills();
		return active(stats(target), "grays", GRAYS, c) ? resolveReduced(amount, c) : amount;
	}
	public static BigDecimal resolveReduced(BigDecimal amount, GeneralServerConfig.RacialSkillsConfig c) {
		// Example: a reduction of 0.3 multiplies 100 by 0.7, giving 70. A reduction above 1 gives
		// a negative factor.
		return amount.multiply(BigDecimal.valueOf(1.0 - c.getGraysResolveDamageReduction()));
	}
	/**
	 * Checks no cooldown; committed relies on start, through arm, to refuse a second trigger while
	 * the cooldown is pending.
	 */
	public static boolean resolveTriggers(String race, BigDecimal current, BigDecimal maximum,
			GeneralServerConfig.RacialSkillsConfig c) {
		return "grays".equals(race) && enabled(race, c)
				&& below(current, maximum, c.getGraysResolveHealthThreshold());
	}
	/**
	 * Refuses while the cooldown key exists. Otherwise it sets both keys in ticks, counting both
	 * from the trigger, so a duration longer than the cooldown outlasts it.
	 */
	public static boolean arm(Cooldowns cooldowns, String key, int durationSeconds, int cooldownSeconds) {
		if (cooldowns.hasCooldown(key)) return false;
		cooldowns.setCooldown(key, cooldownSeconds * 20);
		cooldowns.setCooldown(activeKey(key), durationSeconds * 20);
		return true;
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void exact(ChampionsExactDamageEvent event) {
		// Canceled events are left as they are. At LOW priority, higher-priority listeners have
		// already set the amount.
		if (event.isCanceled() || event.target().m_9236_().f_46443_) return;
		double multiplier = multiplier(event.attacker(), event.target(), event.source());
		// Calls setAmount only when the multiplier differs from 1.0, so unaffected amounts keep
		// their BigDecimal form.
		if (multiplier != 1.0) event.setAmount(event.amount().multiply(BigDecimal.valueOf(multiplier)));
	}
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void legacyModify(LivingHurtEvent event) {
		// Exact-health entities are handled by exact, so skipping them here keeps the bonus from
		// being applied twice.
		if (event.getEntity().m_9236_().f_46443_ || ChampionsExactHealthService.isExact(event.getEntity())) return;
		LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity e ? e : null;
		event.setAmount((float) (event.getAmount() * multiplier(attacker, event.getEntity(), event.getSource())));
	}
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void legacyDamage(LivingDamageEvent event) {
		// At LOWEST priority the event is queued after legacyMitigate at LOW has run, so the
		// queued amount already includes mitigation. The m_21223_ value is recorded before the
		// damage is applied.
		if (!event.getEntity().m_9236_().f_46443_ && !ChampionsExactHealthService.isExact(event.getEntity())
				&& !event.isCanceled() && event.getAmount() > 0 && LEGACY.size() < 1024) {
			LEGACY.add(new Pending(event, event.getEntity().m_21223_()));
		}
	}
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void legacyMitigate(LivingDamageEvent event) {
		// Non-finite and non-positive amounts pass through untouched; other amounts are widened to
		// BigDecimal for mitigate and narrowed back to float.
		if (event.getEntity().m_9236_().f_46443_ || ChampionsExactHealthService.isExact(event.getEntity())
				|| !Float.isFinite(event.getAmount()) || event.getAmount() <= 0) return;
		LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity e ? e : null;
		event.setAmount(mitigate(attacker, event.getEntity(), BigDecimal.valueOf(event.getAmount())).floatValue());
	}

	/**
	 * Runs after damage has landed. The victim side arms sphinxian or grays by health fraction,
	 * and the attacker side counts demon ki hits.
	 */
	public static void committed(LivingEntity attacker, LivingEntity target, BigDecimal dealt, DamageSource source) {
		if (!opponent(attacker, target) || dealt == null || dealt.signum() <= 0) return;
		var c = ConfigManager.getServerConfig().getRacialSkills();
		StatsData victim = stats(target);
		if (victim != null && target.m_6084_()) {
			String race = victim.getCharacter().getRaceName();
			if (enabled(race, c)) {
				// El disparador en porcentaje mide la salud real del jugador.
				BigDecimal maximum = ChampionsExactHealthService.isExact(target)
						? ChampionsExactHealthService.maximum(target) : BigDecimal.valueOf(target.m_21233_());
				BigDecimal current = ChampionsExactHealthService.isExact(target)
						? ChampionsExactHealthService.current(target) : BigDecimal.valueOf(target.m_21223_());
				// start returns false during cooldown, so the stamina restore happens once per
				// arming. Example: a restore of 0.2 with 500 max stamina adds 100.
				if ("sphinxian".equals(race) && below(current, maximum,
						c.getSphinxianInstinctHealthThreshold()) && start((ServerPlayer) target, victim,
						SPHINX, c.getSphinxianInstinctDurationSeconds(),
						c.getSphinxianInstinctCooldownSeconds())) {
					victim.getResources().addStaminaExact(victim.getMaxStaminaExact()
							.multiply(BigDecimal.valueOf(c.getSphinxianInstinctStaminaRestore())));
				}
				if (resolveTriggers(race, current, maximum, c)) {
					start((ServerPlayer) target, victim, GRAYS,
							c.getGraysResolveDurationSeconds(), c.getGraysResolveCooldownSeconds());
				}
			}
		}
		StatsData dealer = stats(attacker);
		// Demon hits are not counted while the DEMON cooldown is pending.
		if (dealer != null && attacker.m_6084_() && "demon".equals(dealer.getCharacter().getRaceName())
				&& enabled("demon", c) && ki(source) && !dealer.getCooldowns().hasCooldown(DEMON)) {
			BigDecimal max = ChampionsExactHealthService.isExact(target)
					? ChampionsExactHealthService.maximum(target) : BigDecimal.valueOf(target.m_21233_());
			// Hits below 0.5% of the target's maximum are ignored. Example: against a maximum of
			// 2000, any hit under 10 is ignored.
			if (dealt.compareTo(max.multiply(new BigDecimal("0.005"))) < 0) return;
			// start runs only when hit returns true, given the level tick count, the window
			// converted to ticks and the required hit count.
			if (FERVOR.computeIfAbsent(attacker.m_20148_(), id -> new RacialFervor())
					.hit(attacker.m_9236_().m_46467_(), c.getDemonFervorWindowSeconds() * 20,
							c.getDemonFervorHits())) {
				start((ServerPlayer) attacker, dealer, DEMON,
						c.getDemonFervorDurationSeconds(), c.getDemonFervorCooldownSeconds());
			}
		}
	}
	/**
	 * The threshold is inclusive, and zero or negative health or maximum never triggers. Example:
	 * with a maximum of 1000 and a threshold of 0.25, 250 triggers and 251 does not.
	 */
	public static boolean below(BigDecimal health, BigDecimal max, double threshold) {
		return health.signum() > 0 && max.signum() > 0
				&& health.compareTo(max.multiply(BigDecimal.valueOf(threshold))) <= 0;
	}
	private static boolean start(ServerPlayer player, StatsData data, String key, int duration, int cooldown) {
		if (!arm(data.getCooldowns(), key, duration, cooldown)) return false;
		// The message argument is the duration in seconds; syncCooldowns then sends the new
		// cooldown state to the player.
		player.m_5661_(Component.m_237110_(
				"message.dragonminez.racial." + key + ".active", duration), true);
		ChampionsCombatService.syncCooldowns(player);
		return true;
	}
	public static double staminaMultiplier(StatsData data) {
		var c = ConfigManager.getServerConfig().getRacialSkills();
		// Example: a regen bonus of 0.5 returns 1.5 while instinct is active, and 1.0 otherwise.
		return active(data, "sphinxian", SPHINX, c) ? 1.0 + c.getSphinxianInstinctRegenBonus() : 1.0;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		// Loops over a snapshot; any entry added during the loop is dropped by the clear below.
		for (Pending p : List.copyOf(LEGACY)) {
			LivingDamageEvent e = p.event();
			// Damage counts only if m_21223_ fell below the recorded value. The amount is capped
			// at that value, so 30 damage against 12 counts as 12.
			if (!e.isCanceled() && Float.isFinite(e.getAmount()) && e.getAmount() > 0
					&& e.getEntity().m_21223_() < p.before()) {
				committed(e.getSource().m_7639_() instanceof LivingEntity a ? a : null, e.getEntity(),
						BigDecimal.valueOf(Math.min(e.getAmount(), p.before())), e.getSource());
			}
		}
		LEGACY.clear();
	}
	/**
	 * Removes only the Active keys and the fervor counter; the trait cooldowns themselves remain.
	 */
	private static void clearActive(Player player) {
		FERVOR.remove(player.m_20148_());
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			for (String key : List.of(SPHINX, DEMON, GRAYS)) data.getCooldowns().removeCooldown(activeKey(key));
		});
	}
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clearActive(event.getEntity()); }
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { clearActive(event.getEntity()); }
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void clone(PlayerEvent.Clone event) {
		if (event.isWasDeath()) clearActive(event.getEntity());
	}
	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		// Runs on the END phase, once every 20 ticks of the player's f_19797_ counter.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| player.f_19797_ % 20 != 0) return;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) return;
		String race = data.getCharacter().getRaceName();
		var c = ConfigManager.getServerConfig().getRacialSkills();
		// Revokes fervor and effects the player no longer qualifies for, for example after a race
		// change or when a skill is disabled in config.
		if (!"demon".equals(race) || !enabled(race, c)) FERVOR.remove(player.m_20148_());
		for (String key : List.of(SPHINX, DEMON, GRAYS)) {
			String owner = SPHINX.equals(key) ? "sphinxian" : DEMON.equals(key) ? "demon" : "grays";
			if (!owner.equals(race) || !enabled(race, c)) data.getCooldowns().removeCooldown(activeKey(key));
		}
	}
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		// A canceled death leaves active effects in place.
		if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) clearActive(player);
	}
	/**
	 * Drops all static state so nothing carries over to the next server start.
	 */
	@SubscribeEvent public static void stop(ServerStoppedEvent event) { FERVOR.clear(); LEGACY.clear(); }
	/**
	 * before holds the m_21223_ value read when the event was queued.
	 */
	private record Pending(LivingDamageEvent event, float before) {}
}

package com.dragonminez.server.events.players.combat;

import com.dragonminez.champions.armas.integracao.ArmasDanoMod;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.combat.ChampionsWeaponDamage;
import com.dragonminez.champions.combat.PveCleave;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionControls;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainDamageTypes;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's melee hits and guard. A swing is marked just before its hit lands, so the hurt that
 * follows knows its critical factor and pays the swing's stamina once. A player who blocks takes
 * half the damage and pays it in stamina; a block started within the combat config's parry
 * window before the hit (when parrying is enabled) is a parry, which takes no damage and stuns
 * and pushes back the attacker. Either outcome is announced as a
 * {@link DMZEvent.PlayerBlockEvent}; cancelling it lets the hit through untouched. A hit that goes
 * on is then announced as a {@link DMZEvent.DamageDealtEvent}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CombatEvent {
	/** Share of the damage a block lets through. */
	static final float BLOCK_FACTOR = 0.5F;
	/** Ticks a parried attacker is stunned. */
	static final int PARRY_STUN_TICKS = 30;
	/** Persistent-data key on a parried attacker: its next swing costs double stamina. */
	static final String PARRY_PENALTY = "dmz_parry_penalty";

	private record Swing(UUID victim, double crit, double effectiveCrit) {}

	private static final Map<UUID, Swing> SWINGS = new ConcurrentHashMap<>();

	private CombatEvent() {}

	/** Marks the attacker's swing at the victim with its rolled critical factor. */
	public static void markSwing(ServerPlayer attacker, LivingEntity victim, double crit) {
		if (attacker == null || victim == null) return;
		SWINGS.put(attacker.m_20148_(), new Swing(victim.m_20148_(), crit, crit));
	}

	/** Records the critical factor the marked swing actually applied (a weapon-only crit applies less). */
	public static void markSwingEffectiveCrit(ServerPlayer attacker, LivingEntity victim, double effectiveCrit) {
		if (attacker == null || victim == null) return;
		SWINGS.computeIfPresent(attacker.m_20148_(), (id, swing) -> swing.victim().equals(victim.m_20148_())
			? new Swing(swing.victim(), swing.crit(), effectiveCrit) : swing);
	}

	/**
	 * The share of full damage a swing would deal for the attacker's stamina, without taking any:
	 * 1 when the stamina covers the swing's cost, else the covered share. Only the first target of
	 * a swing pays, so any other target gets 1.
	 */
	public static BigDecimal previewSwingStaminaRatio(ServerPlayer attacker, StatsData data, boolean firstHit) {
		if (!firstHit || data == null) return BigDecimal.ONE;
		BigDecimal cost = swingCost(attacker, data);
		if (cost.signum() <= 0) return BigDecimal.ONE;
		BigDecimal stamina = data.getResources().getCurrentStaminaExact();
		return stamina.compareTo(cost) >= 0 ? BigDecimal.ONE : stamina.divide(cost, MathContext.DECIMAL64).max(BigDecimal.ZERO);
	}

	private static BigDecimal swingCost(Player attacker, StatsData data) {
		BigDecimal cost = data.getStaminaPerHitExact();
		if (attacker != null && attacker.getPersistentData().m_128441_(PARRY_PENALTY)) cost = cost.multiply(BigDecimal.valueOf(2));
		return cost;
	}

	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		LivingEntity victim = event.getEntity();
		Entity source = event.getSource() == null ? null : event.getSource().m_7639_();
		LivingEntity attacker = source instanceof LivingEntity living ? living : null;
		if (attacker instanceof ServerPlayer player && FusionControls.isAuthorizedMelee(player)
				&& event.getSource().m_7640_() == player && !ArmasDanoMod.acertoEmCurso(player)) strikeFromStats(player, victim, event);
		if (attacker instanceof ServerPlayer player) attackerSwing(player, victim, event);
		DMZEvent.PlayerBlockEvent guarded = victim instanceof ServerPlayer defender && attacker != null && attacker != victim && !event.isCanceled()
			? guard(defender, attacker, event) : null;
		if (attacker == null || attacker == victim || event.isCanceled()) return;
		DMZEvent.DamageSourceType type = MainDamageTypes.isKiblastDamage(event.getSource()) ? DMZEvent.DamageSourceType.KI
			: MainDamageTypes.isStrikeAttackDamage(event.getSource()) ? DMZEvent.DamageSourceType.STRIKE : DMZEvent.DamageSourceType.MELEE;
		MinecraftForge.EVENT_BUS.post(new DMZEvent.DamageDealtEvent(attacker, victim, type, event.getAmount(),
			guarded != null && !guarded.isParry(), guarded != null && guarded.isParry()));
	}

	/**
	 * A strike of the mod's melee (the player's own authorised swing; a weapon hit sets its own
	 * amount) deals the attacker's melee damage from its stats plus what the held weapon adds over
	 * the bare hand, times a cleave secondary's share; {@link DMZEvent.DamageModifyEvent} listeners
	 * may change it or cancel the hit.
	 */
	private static void strikeFromStats(ServerPlayer attacker, LivingEntity victim, LivingHurtEvent event) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, attacker).orElse(null);
		if (data == null) return;
		double weapon = Math.max(0.0D, ChampionsWeaponDamage.attribute(attacker) - 1.0D);
		DMZEvent.DamageModifyEvent modify = new DMZEvent.DamageModifyEvent(attacker, victim, DMZEvent.DamageSourceType.MELEE,
			(data.getMeleeDamage(victim) + weapon) * PveCleave.fraction(attacker, victim), 0.0D);
		if (MinecraftForge.EVENT_BUS.post(modify)) {
			event.setCanceled(true);
			return;
		}
		event.setAmount((float) modify.getAmount());
	}

	/** The marked swing at this victim pays its stamina and applies its critical factor. */
	private static void attackerSwing(ServerPlayer attacker, LivingEntity victim, LivingHurtEvent event) {
		Swing swing = SWINGS.get(attacker.m_20148_());
		if (swing == null || !swing.victim().equals(victim.m_20148_())) return;
		SWINGS.remove(attacker.m_20148_(), swing);
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, attacker).orElse(null);
		if (data != null) {
			data.getResources().removeStaminaExact(swingCost(attacker, data));
			attacker.getPersistentData().m_128473_(PARRY_PENALTY);
		}
		if (swing.effectiveCrit() > 1.0D && Double.isFinite(swing.effectiveCrit())) {
			event.setAmount((float) (event.getAmount() * swing.effectiveCrit()));
		}
	}

	/** The defender's guard against the hit; returns the block that took effect, or null for none. */
	private static DMZEvent.PlayerBlockEvent guard(ServerPlayer defender, LivingEntity attacker, LivingHurtEvent event) {
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, defender).orElse(null);
		if (data == null || !data.getStatus().isHasCreatedCharacter() || !data.getStatus().isBlocking()) return null;
		float original = event.getAmount();
		CombatConfig config = ConfigManager.getCombatConfig();
		boolean parry = config.getEnableParrying()
			&& System.currentTimeMillis() - data.getStatus().getLastBlockTime() <= config.getParryWindowMs();
		float dealt = parry ? 0.0F : original * BLOCK_FACTOR;
		DMZEvent.PlayerBlockEvent block = new DMZEvent.PlayerBlockEvent(defender, attacker, original, dealt, parry, 0.0F);
		if (MinecraftForge.EVENT_BUS.post(block)) return null;
		event.setAmount(dealt);
		if (parry) {
			attacker.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), PARRY_STUN_TICKS, 0));
			Vec3 away = attacker.m_20182_().m_82546_(defender.m_20182_());
			Vec3 flat = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
			Vec3 push = flat.m_82556_() < 1.0E-6D ? Vec3.f_82478_ : flat.m_82541_().m_82490_(0.6D);
			KnockbackHelper.apply(attacker, new Vec3(push.f_82479_, 0.2D, push.f_82481_));
			attacker.getPersistentData().m_128379_(PARRY_PENALTY, true);
		} else {
			data.getResources().removeStaminaExact(BigDecimal.valueOf(original - dealt));
		}
		return block;
	}

	/** Vanilla damage that survived every other handler is confirmed to the parts that react to a landed hit. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void vanillaCommitted(LivingDamageEvent event) {
		if (event.isCanceled()) return;
		LivingEntity victim = event.getEntity();
		ChampionsStagger.vanillaCommitted(victim, event.getSource(), event.getAmount());
		HitReactions.vanillaCommitted(victim, event.getSource(), event.getAmount());
		HeavyAttack.vanillaCommitted(victim, event.getSource(), event.getAmount());
		TransformacaoCinematicService.vanillaCommitted(victim, event.getAmount());
	}
}

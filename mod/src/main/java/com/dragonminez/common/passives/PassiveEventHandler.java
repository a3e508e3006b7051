package com.dragonminez.common.passives;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies class passives to damage and healing: the exact-health path asks through
 * {@link #mitigacaoClasseExata} and {@link #bonusCuraExata}; plain (float) damage to players the
 * exact path does not manage is handled on the hurt event.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PassiveEventHandler {

	/** Passive value: share added to the healing the class receives (0.1 heals 10% more). */
	public static final String HEALING_BONUS = "healingReceivedBonus";

	private PassiveEventHandler() {
	}

	/** {@code amount} of damage to {@code target} after the target's class passive. */
	public static BigDecimal mitigacaoClasseExata(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
		if (amount == null || amount.signum() <= 0) return amount;
		double factor = damageTakenFactor(attacker, target);
		if (factor == 1.0D) return amount;
		return amount.multiply(BigDecimal.valueOf(factor), MathContext.DECIMAL64).max(BigDecimal.ZERO);
	}

	/** {@code amount} of healing for {@code entity} after its class's healing bonus. */
	public static BigDecimal bonusCuraExata(LivingEntity entity, BigDecimal amount) {
		if (amount == null || amount.signum() <= 0 || !(entity instanceof ServerPlayer player)) return amount;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		double bonus = Math.max(0.0D, ClassPassives.value(data, HEALING_BONUS, 0.0D));
		if (bonus == 0.0D) return amount;
		return amount.multiply(BigDecimal.valueOf(1.0D + bonus), MathContext.DECIMAL64);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer target) || ChampionsExactHealthService.isExact(target)) return;
		LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
		float amount = (float) (event.getAmount() * damageTakenFactor(attacker, target));
		amount = PaladinPassiveService.redirectLegacy(attacker, target, amount);
		event.setAmount(amount);
	}

	/** Factor on damage to the target from its class passive; 1 for no passive. */
	private static double damageTakenFactor(LivingEntity attacker, LivingEntity target) {
		if (!(target instanceof ServerPlayer self)) return 1.0D;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, self).orElse(null);
		IClassPassive passive = ClassPassives.of(data);
		if (passive == null) return 1.0D;
		double factor = passive.damageTakenMultiplier(self, data, attacker);
		return Double.isFinite(factor) ? Math.max(0.0D, factor) : 1.0D;
	}
}

package com.dragonminez.common.passives;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A nearby party paladin absorbs part of the damage dealt to allies and heals from damage the
 * party deals to outsiders.
 */
public final class PaladinPassiveService {

	// Squared distance within which a party paladin takes effect.
	private static final double RANGE_SQR = 2500D;
	// Smallest hit, as a share of the target's max health, that triggers redirect or lifesteal.
	private static final double MIN_HIT_SHARE = 0.01D;

	private PaladinPassiveService() {
	}

	/**
	 * Exact redirection: a nearby party paladin takes a share of the damage dealt to an ally.
	 *
	 * @return the damage the ally should actually take (reduced by the redirected share)
	 */
	public static BigDecimal redirectExact(LivingEntity attacker, LivingEntity target, BigDecimal amount, BigDecimal allyHealth) {
		// Non-player targets and null or non-positive amounts pass through unchanged.
		if (!(target instanceof ServerPlayer ally) || amount == null || amount.signum() <= 0) {
			return amount;
		}
		ServerPlayer paladin = redirectPaladin(attacker, ally);
		if (paladin == null) {
			return amount;
		}
		// The share is based on the health the ally can actually lose, not the raw amount.
		BigDecimal lost = allyHealth == null ? amount : amount.min(allyHealth);
		// Hits below 1% of the ally's maximum do nothing; with maximum 1000, lost must be at least
		// 10.
		if (lost.compareTo(ChampionsExactHealthService.maximum(ally)
				.multiply(BigDecimal.valueOf(MIN_HIT_SHARE))) < 0) {
			return amount;
		}
		// Example: lost 200 with redirectPct 0.15 gives a share of 30 before the floor cap.
		BigDecimal share = lost.multiply(BigDecimal.valueOf(value(paladin, "redirectPct", 0.15D)));
		share = share.min(absorbable(paladin)); // never drain the paladin past its floor
		// If the drain fails the ally takes the full amount, so no damage disappears.
		if (share.signum() <= 0 || !drain(paladin, share)) {
			return amount;
		}
		// Never negative.
		return amount.subtract(share).max(BigDecimal.ZERO);
	}

	/**
	 * Float counterpart of {@link #redirectExact}. When the share cannot be drained the
	 * original amount is returned untouched.
	 */
	public static float redirectLegacy(LivingEntity attacker, ServerPlayer ally, float amount) {
		// Written as !(amount > 0F) so NaN is rejected as well.
		if (!(amount > 0F) || !Float.isFinite(amount)) {
			return amount;
		}
		ServerPlayer paladin = redirectPaladin(attacker, ally);
		if (paladin == null) {
			return amount;
		}
		double lost = Math.min(amount, ally.m_21223_()); // what the ally can actually lose
		if (lost < ally.m_21233_() * MIN_HIT_SHARE) {
			return amount;
		}
		double share = Math.min(lost * value(paladin, "redirectPct", 0.15D),
				absorbable(paladin).doubleValue());
		if (!(share > 0D) || !drain(paladin, BigDecimal.valueOf(share))) {
			return amount;
		}
		// The result is not above amount; the cast narrows to float.
		return (float) Math.max(0D, amount - share);
	}

	/**
	 * Heals a nearby party paladin by {@code lifestealPct} of the damage dealt to a non-party target.
	 */
	public static void lifesteal(LivingEntity attacker, LivingEntity target, BigDecimal dealt) {
		// Self-hits and null or non-positive damage give no heal.
		if (!(attacker instanceof ServerPlayer member) || target == null || target == attacker
				|| dealt == null || dealt.signum() <= 0) {
			return;
		}
		// No lifesteal from hits on the own party.
		if (target instanceof Player targetPlayer
				&& PartyManager.areInSameParty(member, targetPlayer)) {
			return;
		}
		if (dealt.compareTo(ChampionsExactHealthService.maximum(target)
				.multiply(BigDecimal.valueOf(MIN_HIT_SHARE))) < 0) {
			return;
		}
		// No exclusion here: the attacking member may be the paladin and heal from its own hits.
		ServerPlayer paladin = findPartyPaladin(member, null);
		if (paladin == null) {
			return;
		}
		double pct = value(paladin, "lifestealPct", 0.15D);
		if (!(pct > 0D)) {
			return;
		}
		BigDecimal heal = dealt.multiply(BigDecimal.valueOf(pct));
		if (ChampionsExactHealthService.isExact(paladin)) {
			ChampionsExactHealthService.heal(paladin, heal);
		} else {
			// Clamped so a very large exact heal does not turn into float infinity.
			paladin.m_5634_((float) Math.min(Float.MAX_VALUE, heal.doubleValue()));
		}
	}

	/** Resolves the effective paladin eligible to receive a redirection for this hit, or null. */
	private static ServerPlayer redirectPaladin(LivingEntity attacker, ServerPlayer ally) {
		if (attacker == null) {
			return null;
		}
		// Hits from the ally's own party are not redirected.
		if (attacker instanceof Player attackerPlayer
				&& PartyManager.areInSameParty(attackerPlayer, ally)) {
			return null;
		}
		// Excluding the ally means a paladin never redirects damage onto itself.
		ServerPlayer paladin = findPartyPaladin(ally, ally);
		if (paladin == null || paladin == attacker) {
			return null;
		}
		// No redirection when the paladin's redirect share is zero.
		if (value(paladin, "redirectPct", 0.15D) <= 0D) {
			return null;
		}
		return paladin;
	}

	/**
	 * The health the paladin may give up to absorb redirected damage, never past its
	 * minimum-health floor.
	 */
	private static BigDecimal absorbable(ServerPlayer paladin) {
		// The floor is clamped to 0..1. With maximum 1000, floor 0.30 and current 500, 200 can be
		// absorbed.
		double floor = Math.max(0D, Math.min(1D, value(paladin, "redirectMinHealthPct", 0.30D)));
		BigDecimal current = ChampionsExactHealthService.current(paladin);
		BigDecimal minimum = ChampionsExactHealthService.maximum(paladin)
				.multiply(BigDecimal.valueOf(floor));
		return current.subtract(minimum).max(BigDecimal.ZERO);
	}

	/** Drains {@code share} from the paladin. False if it could not be paid. */
	private static boolean drain(ServerPlayer paladin, BigDecimal share) {
		if (ChampionsExactHealthService.isExact(paladin)) {
			return ChampionsExactHealthService.setCurrent(paladin,
					ChampionsExactHealthService.current(paladin).subtract(share));
		}
		// The float path refuses any drain that would leave zero or less, so redirection cannot
		// kill the paladin here.
		float next = (float) (paladin.m_21223_() - share.doubleValue());
		if (!(next > 0F)) {
			return false;
		}
		paladin.m_21153_(next);
		return true;
	}

	private static double value(ServerPlayer paladin, String key, double def) {
		return ClassPassives.value(
			StatsProvider.get(StatsCapability.INSTANCE, paladin).orElse(null), key, def);
	}

	/**
	 * Finds an alive, non-spectator, non-creative party member (≠ {@code exclude}) carrying the
	 * paladin class, within {@link #RANGE_SQR} of {@code member} and in the same dimension.
	 */
	static ServerPlayer findPartyPaladin(ServerPlayer member, ServerPlayer exclude) {
		List<ServerPlayer> party = PartyManager.getAllPartyMembers(member);
		// A lone member has nobody to protect it.
		if (party == null || party.size() <= 1) {
			return null;
		}
		// The first matching member in party order is chosen.
		for (ServerPlayer candidate : party) {
			if (candidate == exclude || !candidate.m_6084_() || candidate.m_5833_()
					|| candidate.m_7500_()) {
				continue;
			}
			if (candidate.m_9236_() != member.m_9236_()
					|| candidate.m_20280_(member) > RANGE_SQR) {
				continue;
			}
			StatsData data = StatsProvider.get(StatsCapability.INSTANCE, candidate).orElse(null);
			if (data == null || !ClassPassives.is(data, "paladin")) {
				continue;
			}
			return candidate;
		}
		return null;
	}
}

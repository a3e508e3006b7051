// Replacement for the core mod's API: lasting dragon wish effects (boons) such as clan TP multipliers.
package com.dbchampions.core.server.dragon;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.clan.ClanService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Effects "clan_tp" (a clan-wide training multiplier) and "training" (the player's own) grant a
 * boon with the wish's params {@code multiplier} (default 2) and {@code durationMillis} of the
 * wish. A boon is keyed by its grant id, so granting again is idempotent.
 */
public final class DragonBoons {
	public static final DragonBoons INSTANCE = new DragonBoons();

	/** {@code operation} is the player the boon was delivered to. */
	public record Boon(UUID grant, String kind, UUID clan, UUID operation, double multiplier, long expires) {
	}

	private final List<Boon> boons = new ArrayList<>();

	private DragonBoons() {
	}

	public synchronized List<Boon> active() {
		long now = System.currentTimeMillis();
		boons.removeIf(b -> b.expires() <= now);
		return List.copyOf(boons);
	}

	public String eligible(DragonCycle.Grant grant) {
		String effect = grant.wish().effect();
		if ("clan_tp".equals(effect)) {
			return ClanService.INSTANCE.clanOf(grant.player()) == null ? "clan_required" : "success";
		}
		return "training".equals(effect) ? "success" : "unsupported_effect";
	}

	public synchronized ChampionsDragonApi.Delivery grant(DragonCycle.Grant grant) {
		for (Boon b : boons) if (b.grant().equals(grant.id())) return ChampionsDragonApi.Delivery.APPLIED;
		if (!"success".equals(eligible(grant))) return ChampionsDragonApi.Delivery.REFUSED;
		double multiplier;
		try {
			multiplier = Double.parseDouble(grant.wish().params().getOrDefault("multiplier", "2"));
		} catch (NumberFormatException bad) {
			multiplier = 2.0;
		}
		long duration = grant.wish().durationMillis() > 0 ? grant.wish().durationMillis() : 3_600_000L;
		String effect = grant.wish().effect();
		boons.add(new Boon(grant.id(), effect, "clan_tp".equals(effect) ? ClanService.INSTANCE.clanOf(grant.player()) : null,
				grant.player(), multiplier, System.currentTimeMillis() + duration));
		return ChampionsDragonApi.Delivery.APPLIED;
	}

	/** Training gain with the player's active boons applied (the largest of each kind). */
	public BigInteger training(UUID player, BigInteger base, int activeTicks) {
		if (base == null || player == null) return base;
		UUID clan = ClanService.INSTANCE.clanOf(player);
		double own = 1.0, clanWide = 1.0;
		for (Boon b : active()) {
			if ("training".equals(b.kind()) && player.equals(b.operation())) own = Math.max(own, b.multiplier());
			if ("clan_tp".equals(b.kind()) && clan != null && clan.equals(b.clan())) clanWide = Math.max(clanWide, b.multiplier());
		}
		double m = own * clanWide;
		if (m == 1.0) return base;
		return new java.math.BigDecimal(base).multiply(java.math.BigDecimal.valueOf(m)).toBigInteger();
	}
}

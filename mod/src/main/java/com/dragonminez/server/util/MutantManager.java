package com.dragonminez.server.util;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.data.MutantSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The mutant trait: a character carrying the "mutant" effect in its stats. The world keeps the
 * account's claim to it in {@link MutantSavedData}, and the player shows it as the mutant status
 * effect for as long as it lasts.
 */
public final class MutantManager {
	public static final String EFFECT = "mutant";

	private MutantManager() {}

	public static boolean isMutant(StatsData data) {
		return data != null && data.getEffects().hasEffect(EFFECT);
	}

	/**
	 * Brings the world's record and the status effect in line with a mutant character: the player
	 * is recorded as a holder and shows the effect. A character that is not a mutant changes
	 * nothing, since the account's claim outlives any one character.
	 */
	public static void reconcileHolder(ServerPlayer player, StatsData data) {
		if (player == null || !isMutant(data)) return;
		MinecraftServer server = player.m_20194_();
		if (server != null) MutantSavedData.get(server).addHolder(player.m_20148_());
		MobEffect effect = MainEffects.MUTANT.get();
		if (!player.m_21023_(effect)) {
			player.m_7292_(new MobEffectInstance(effect, MobEffectInstance.f_267410_, 0, true, false, true));
		}
	}
}

/*
 * Decides when damage to a player must stay non-lethal, and converts such hits into a knockdown.
 * protects selects the protected cases, cap trims the damage so health stays above zero, and
 * knockDown marks the victim, starts the knockdown timer, clears active forms and syncs stats.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.network.C2S.SummonPlayerShadowDummyC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Server-side protection and knockdown conversion for non-lethal player damage. */
public final class ChampionsNonlethalDamage {
    private ChampionsNonlethalDamage() {}
    /**
     * Self-hits and non-player targets are never protected. A shadow dummy protects according to
     * the boolean m_128471_ returns for the "dmz_player_shadow" key. For a player attacker, &&
     * binds tighter, so the test is friendly-fist OR (same party AND party PvP); missing stats
     * count as false.
     */
    public static boolean protects(LivingEntity attacker, LivingEntity target) { if (!(target instanceof Player victim) || attacker==target) return false; if (attacker instanceof ShadowDummyEntity dummy) return dummy.getPersistentData().m_128471_("dmz_player_shadow"); if (!(attacker instanceof Player player)) return false; var status=StatsProvider.get(StatsCapability.INSTANCE,player).map(stats->stats.getStatus().isFriendlyFistEnabled()).orElse(false); return status || PartyManager.areInSameParty(player,victim) && PartyManager.isPartyPvpEnabled(player); }
    public static boolean knockedDown(LivingEntity target) { return target instanceof Player player && StatsProvider.get(StatsCapability.INSTANCE,player).map(s->s.getStatus().isKnockedDown()).orElse(false); }
    /**
     * Clamps damage to 0..(health − 1), floored at 0. For example, health 10 with damage 25 gives
     * 9, and health 0.5 gives 0.
     */
    public static BigDecimal cap(BigDecimal health, BigDecimal damage) { return damage.max(BigDecimal.ZERO).min(health.subtract(BigDecimal.ONE).max(BigDecimal.ZERO)); }
    /**
     * The configured seconds are multiplied by 20 before being stored as the KnockdownDuration
     * cooldown. Only a ServerPlayer target is affected, and a shadow-dummy attacker is dismissed
     * afterward.
     */
    public static void knockDown(LivingEntity attacker, LivingEntity target) { if (!(target instanceof ServerPlayer player)) return; StatsProvider.get(StatsCapability.INSTANCE,player).ifPresent(stats->{stats.getStatus().setKnockedDown(true); stats.getCooldowns().setCooldown("KnockdownDuration",ConfigManager.getCombatConfig().getKnockdownDurationSeconds().intValue()*20); stats.getCharacter().clearActiveForm(); stats.getCharacter().clearActiveStackForm(); NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player),player);}); if (attacker instanceof ShadowDummyEntity dummy) SummonPlayerShadowDummyC2S.dismissByDummy(dummy);}
}

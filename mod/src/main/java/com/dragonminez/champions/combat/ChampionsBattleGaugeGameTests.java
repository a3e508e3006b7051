/*
 * Puts two fake players, each with a created character, on a fresh scoreboard team and confirms
 * they are allied. It then calls ChampionsBattleMeterService.onCommittedDamage three times with
 * one damage source. It expects no gain from zero damage, then 20 points for the attacker and 10
 * for the victim after a hit of ten, and no extra attacker points from an identical repeat. The
 * team and both meters are always reset afterwards.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Exercises battle meter gains for allied players on a real scoreboard team. */
@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid="dragonminez",bus=Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsBattleGaugeGameTests {
    /**
     * Registers this class's game tests when the game test registration event fires on the mod
     * bus.
     */
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event){event.register(ChampionsBattleGaugeGameTests.class);}

    @GameTest(templateNamespace="minecraft",template="empty")
    public static void committedAlliedPvpGainsForBothPlayersAndBoundsMultiHit(GameTestHelper helper){
        FakePlayer attacker=FakePlayerFactory.get(helper.m_177100_(),new GameProfile(UUID.randomUUID(),"GaugeAttacker"));
        FakePlayer victim=FakePlayerFactory.get(helper.m_177100_(),new GameProfile(UUID.randomUUID(),"GaugeVictim"));
        // orElseThrow makes the test error out if either fake player lacks the stats capability.
        StatsProvider.get(StatsCapability.INSTANCE,attacker).resolve().orElseThrow().getStatus().setHasCreatedCharacter(true);
        StatsProvider.get(StatsCapability.INSTANCE,victim).resolve().orElseThrow().getStatus().setHasCreatedCharacter(true);
        ServerScoreboard scoreboard=helper.m_177100_().m_6188_();
        // The random suffix keeps the team name unique across runs.
        PlayerTeam team=scoreboard.m_83492_("gauge_"+UUID.randomUUID().toString().substring(0,8));
        team.m_83355_(true);scoreboard.m_6546_(attacker.m_6302_(),team);scoreboard.m_6546_(victim.m_6302_(),team);
        try{
            // Without a real alliance, the later checks would not be testing allied PvP gains.
            helper.m_246336_(attacker.m_7307_(victim),"Test must exercise real scoreboard alliance");
            DamageSource source=attacker.m_269291_().m_269075_(attacker);
            ChampionsBattleMeterService.onCommittedDamage(attacker,victim,BigDecimal.ZERO,BigDecimal.valueOf(100L),source);
            helper.m_246336_(ChampionsBattleMeterService.points(attacker)==0,"Zero damage must not grant stock");
            ChampionsBattleMeterService.onCommittedDamage(attacker,victim,BigDecimal.TEN,BigDecimal.valueOf(100L),source);
            helper.m_246336_(ChampionsBattleMeterService.points(attacker)==20,"Accepted allied PvP must grant attacker stock");
            helper.m_246336_(ChampionsBattleMeterService.points(victim)==10,"Accepted allied PvP must grant victim stock");
            // Repeats the same hit with no tick advance, so the attacker total must stay at 20.
            ChampionsBattleMeterService.onCommittedDamage(attacker,victim,BigDecimal.TEN,BigDecimal.valueOf(100L),source);
            helper.m_246336_(ChampionsBattleMeterService.points(attacker)==20,"Same-tick multi-hit must not multiply stock");
            helper.m_177412_();
        }finally{
            // Runs even when a check fails, so the team and meter points do not leak into later
            // tests.
            scoreboard.m_83475_(team);
            ChampionsBattleMeterService.setPoints(attacker,0);
            ChampionsBattleMeterService.setPoints(victim,0);
        }
    }
}

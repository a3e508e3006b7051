/*
 * Builds a fake player in an empty test structure and checks three things in order: it has an
 * attribute map after construction, it carries the stats capability, and that capability keeps an
 * exact large strength value. The class registers itself on the mod event bus so the framework can
 * collect its @GameTest method.
 */
package com.dragonminez.champions.stats;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsStatsLifecycleGameTests {

    private ChampionsStatsLifecycleGameTests() {
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(ChampionsStatsLifecycleGameTests.class);
    }

    @GameTest(templateNamespace = "minecraft", template = "empty")
    public static void fakePlayerReceivesStatsCapabilityWithoutConstructorCrash(GameTestHelper helper) {
        // A name-based UUID from a fixed string yields the same id on every run, so the fake
        // player always gets the same profile.
        UUID id = UUID.nameUUIDFromBytes("dmz-champions-stats-lifecycle".getBytes(StandardCharsets.UTF_8));
        FakePlayer fakePlayer = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(id, "DMZStatsLifecycle"));

        helper.m_246336_(
                fakePlayer.m_21204_() != null,
                "FakePlayer AttributeMap was not initialized after construction");

        Optional<StatsData> capability = StatsProvider.get(StatsCapability.INSTANCE, fakePlayer).resolve();
        helper.m_246336_(capability.isPresent(), "FakePlayer did not receive StatsCapability");

        // This 30-digit value is far beyond long range, so the equality check only passes if the
        // stat is kept exactly rather than narrowed.
        BigInteger exactValue = new BigInteger("123456789012345678901234567890");
        capability.orElseThrow().getStats().setStrengthExact(exactValue);
        helper.m_246336_(
                capability.orElseThrow().getStats().getStrengthExact().equals(exactValue),
                "FakePlayer exact stat was not retained");

        helper.m_177412_();
    }
}

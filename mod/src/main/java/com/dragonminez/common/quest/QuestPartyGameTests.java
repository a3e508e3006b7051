/*
 * Game tests, registered on the mod event bus, check party quest rules and racial form purchase
 * rules against fake players in an empty template. Every player is built by `player()`, which
 * places it, sets an ability flag and marks its character created, and its data is read through
 * `stats()`. The party tests create a party in `PartySavedData`, record member levels, and remove
 * the players in a finally block, so party state held by the server does not carry into later
 * tests. Each `h.m_246336_` call pairs a condition expected to be true with its failure message,
 * and a test calls `h.m_177412_` only after all its checks.
 */
package com.dragonminez.common.quest;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.QuestPartyGuard;
import com.dragonminez.server.world.data.PartySavedData;
import com.mojang.authlib.GameProfile;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_party")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class QuestPartyGameTests {
    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void androidPurchasesRequireOwnSaga(GameTestHelper h) {
        FakePlayer player = player(h, "AndroidForms");
        StatsData data = stats(player);
        data.getCharacter().setRace("human");

        // For levels 1 to 6, each level must stay locked until `QUESTS[level]` is completed and
        // must open right after. Completions accumulate across iterations, so level n is tested
        // with quests 1 to n-1 already done.
        for (int level = 1; level <= 6; level++) {
            h.m_246336_(!ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", level),
                    "Unlocked without own saga");
            data.getPlayerQuestData().completeQuest(ChampionsRacialProgression.QUESTS[level]);
            h.m_246336_(ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", level),
                    "Valid Android level rejected");
        }

        // Level 7 must stay locked even with all six quests completed.
        h.m_246336_(!ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", 7),
                "Invalid eighth form unlocked");
        h.m_177412_();
    }

    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(QuestPartyGameTests.class);
    }

    /**
     * Throws `IllegalStateException` when the player has no stats capability.
     */
    private static StatsData stats(FakePlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
    }

    private static FakePlayer player(GameTestHelper h, String name) {
        // A random UUID keeps fake players with reused names apart in party and quest data.
        FakePlayer player = new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        player.m_6034_(0, 80, 0);
        player.m_150110_().f_35934_ = false;
        stats(player).getStatus().setHasCreatedCharacter(true);
        return player;
    }

    private static Quest quest(int id) {
        // Saga quest with fixed text and empty lists; the tests use only its id and its position
        // in the saga.
        return new Quest(id, null, Quest.QuestType.SAGA, "test", "test", "test", false, false, List.of(), List.of(), null, null, "", "");
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void lateMemberJoinsOnlyNearbyAndNeverInheritsHistory(GameTestHelper h) {
        FakePlayer leader = player(h, "QuestLeader");
        FakePlayer member = player(h, "QuestMember");
        // Party data comes from the server and outlives the test, which is why both players are
        // removed in finally.
        PartySavedData saved = PartySavedData.get(h.m_177100_().m_7654_());
        PartySavedData.PartyInstance party = saved.createParty(leader.m_20148_());
        saved.addPlayerToParty(party.getPartyId(), member.m_20148_());
        party.recordLevel(leader.m_20148_(), 100L);
        party.recordLevel(member.m_20148_(), 100L);

        Quest q1 = quest(1);
        Quest q2 = quest(2);
        Saga saga = new Saga("party_test", "test", List.of(q1, q2), null);
        // The shared quest is the saga's second quest, keyed `party_test:2`, so joining depends on
        // the member having finished `party_test:1`.
        QuestService.ResolvedQuest resolved = new QuestService.ResolvedQuest("party_test:2", q2, saga);

        // The leader accepts, reaches progress 3 on objective 0 and claims its reward, creating
        // history the member must not inherit.
        PlayerQuestData source = stats(leader).getPlayerQuestData();
        source.acceptQuest(resolved.questKey());
        source.setObjectiveProgress(resolved.questKey(), 0, 3);
        source.claimReward(resolved.questKey(), 0);

        try {
            // The first join must fail because the member has not yet completed `party_test:1`.
            h.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)),
                    "Skipped own previous mission");
            stats(member).getPlayerQuestData().completeQuest("party_test:1");

            // At x 2000 the member is far from the leader at the origin, so the join must fail on
            // distance; x 1 then brings the member back near.
            member.m_6034_(2000.0, 80, 0);
            h.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)),
                    "Joined remotely");
            member.m_6034_(1.0, 80, 0);

            // Cancels `QuestStartEvent` for the member only, to show that `joinSharedQuest`
            // honours cancellation. The listener is unregistered in finally so the following join
            // and later tests are not affected.
            Consumer<DMZEvent.QuestStartEvent> cancel = event -> {
                if (event.getPlayer() == member) event.setCanceled(true);
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestStartEvent.class, cancel);
            try {
                h.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)),
                        "Ignored addon cancellation");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }

            // With the saga history done, the member nearby and no cancelling listener, the join
            // must succeed.
            h.m_246336_(QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)),
                    "Eligible late member not enrolled");
            PlayerQuestData own = stats(member).getPlayerQuestData();
            // The member's objective 0 must start at 0 and unclaimed, not at the leader's 3 with a
            // claimed reward.
            h.m_246336_(own.getObjectiveProgress(resolved.questKey(), 0) == 0
                            && !own.isRewardClaimed(resolved.questKey(), 0),
                    "Copied leader progress/rewards");

            // After progress is set to 1, a second join must return false and leave progress at 1,
            // so repeated enrollment does not reset it.
            own.setObjectiveProgress(resolved.questKey(), 0, 1);
            h.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member))
                            && own.getObjectiveProgress(resolved.questKey(), 0) == 1,
                    "Repeated enrollment reset progress");
            h.m_177412_();
        } finally {
            saved.removePlayer(leader.m_20148_());
            saved.removePlayer(member.m_20148_());
        }
    }

    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void outsidersCannotTankAndInvalidRatioDoesNotGrantImmunity(GameTestHelper h) {
        FakePlayer leader = player(h, "GuardLeader");
        FakePlayer member = player(h, "GuardMember");
        FakePlayer outsider = player(h, "GuardOutsider");
        PartySavedData saved = PartySavedData.get(h.m_177100_().m_7654_());
        PartySavedData.PartyInstance party = saved.createParty(leader.m_20148_());
        saved.addPlayerToParty(party.getPartyId(), member.m_20148_());
        party.recordLevel(leader.m_20148_(), 100L);
        party.recordLevel(member.m_20148_(), 100L);

        Zombie npc = EntityType.f_20501_.m_20615_(h.m_177100_());
        npc.m_6034_(0, 80, 1);
        // The zombie is tied to the leader through the `dmz_quest_owner` and `dmz_quest_key`
        // persistent entries.
        npc.getPersistentData().m_128359_("dmz_quest_owner", leader.m_20149_());
        npc.getPersistentData().m_128359_("dmz_quest_key", "party_test:1");
        // All three accept the same key, so the outsider differs from the member only by not being
        // in the party.
        for (FakePlayer p : List.of(leader, member, outsider)) stats(p).getPlayerQuestData().acceptQuest("party_test:1");

        try {
            // Holding the quest is not enough: the outsider may neither be targeted by the NPC nor
            // damage it.
            h.m_246336_(!QuestPartyGuard.canTarget(npc, outsider) && !QuestPartyGuard.canDamage(outsider, npc),
                    "Outsider joined by accepting same quest");
            // Targeting the member must stick, and a later attempt to target the outsider must
            // leave the member as target.
            npc.m_6710_(member);
            h.m_246336_(npc.m_5448_() == member, "Valid member rejected");
            npc.m_6710_(outsider);
            h.m_246336_(npc.m_5448_() == member, "Outsider stole aggro");

            // Both damage events from the outsider must come back cancelled after passing through
            // the guard handlers.
            ChampionsExactDamageEvent exact = new ChampionsExactDamageEvent(UUID.randomUUID(), outsider, npc,
                    outsider.m_269291_().m_269075_(outsider), "test", BigDecimal.TEN);
            QuestPartyGuard.exact(exact);
            h.m_246336_(exact.isCanceled(), "Exact damage bypassed guard");

            ChampionsPostureDamageEvent posture = new ChampionsPostureDamageEvent(UUID.randomUUID(), outsider, npc,
                    "test", BigDecimal.TEN, BigDecimal.TEN, false);
            QuestPartyGuard.posture(posture);
            h.m_246336_(posture.isCanceled(), "Posture bypassed guard");

            // Raising the member to 10000 against the leader's 100 breaks the level ratio. The
            // member then may not damage the NPC, while the NPC may still damage and target the
            // member, so a bad roster removes protection rather than granting it.
            party.recordLevel(member.m_20148_(), 10_000L);
            h.m_246336_(!QuestPartyGuard.canDamage(member, npc), "Level ladder allowed damage");
            h.m_246336_(QuestPartyGuard.canDamage(npc, member) && QuestPartyGuard.canTarget(npc, member),
                    "Invalid roster granted immunity");

            // With `f_35934_` set true on the member, the NPC must no longer be able to target
            // them.
            member.m_150110_().f_35934_ = true;
            h.m_246336_(!QuestPartyGuard.canTarget(npc, member), "Invulnerable member tanked");

            // Once removed from the party, the member must not regain target access.
            saved.removePlayer(member.m_20148_());
            h.m_246336_(!QuestPartyGuard.canTarget(npc, member), "Former member kept aggro access");
            h.m_177412_();
        } finally {
            // Runs even when a check throws, so the NPC and the party entries do not outlive the
            // test.
            npc.m_146870_();
            saved.removePlayer(leader.m_20148_());
            saved.removePlayer(member.m_20148_());
        }
    }

}

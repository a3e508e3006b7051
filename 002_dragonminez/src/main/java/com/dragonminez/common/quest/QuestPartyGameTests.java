/*
 * Runs three Forge game tests that check how party quests are shared, how a quest-owned NPC is
 * guarded, and when the android story levels can be bought. Each test makes fake players with
 * created characters and puts them into a party through the saved party data. It then calls the
 * quest service, the guard or the racial progression directly. Each expected outcome is passed as
 * a boolean together with the message that describes the failure. The party tests remove their
 * players from the saved data in finally blocks, so a check that stops a test partway does not
 * leave them grouped for later tests.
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
    /**
     * Throws IllegalStateException when the player has no stats capability, so a setup fault stops
     * the test at once instead of failing later on a null.
     */
    private static StatsData stats(FakePlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElseThrow(IllegalStateException::new);
    }

    /**
     * Every player gets a random UUID, so repeated runs never collide in the saved party data. The
     * ability flag cleared here is the same one the guard test later sets to true.
     */
    private static FakePlayer player(GameTestHelper helper, String name) {
        FakePlayer player = new FakePlayer(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
        player.m_6034_(0.0D, 80.0D, 0.0D);
        player.m_150110_().f_35934_ = false;
        stats(player).getStatus().setHasCreatedCharacter(true);
        return player;
    }

    /**
     * Only the id differs between test quests, and the objective and reward lists are empty.
     */
    private static Quest quest(int id) {
        return new Quest(id, null, Quest.QuestType.SAGA, "test", "test", "test", false, false, List.of(), List.of(), null, null, "", "");
    }

    /**
     * The member's join attempts happen in a fixed order, and each one removes a single blocker:
     * the missing earlier quest, then the distance, then an event cancellation, and then the join
     * succeeds. The leader's progress of 3 and claimed reward slot 0 are set up beforehand so that
     * any copying of them would show.
     */
    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void lateMemberJoinsOnlyNearbyAndNeverInheritsHistory(GameTestHelper helper) {
        FakePlayer leader = player(helper, "QuestLeader");
        FakePlayer member = player(helper, "QuestMember");
        PartySavedData saved = PartySavedData.get(helper.m_177100_().m_7654_());
        PartySavedData.PartyInstance party = saved.createParty(leader.m_20148_());
        saved.addPlayerToParty(party.getPartyId(), member.m_20148_());
        party.recordLevel(leader.m_20148_(), 100);
        party.recordLevel(member.m_20148_(), 100);
        Quest first = quest(1);
        Quest second = quest(2);
        Saga saga = new Saga("party_test", "test", List.of(first, second), null);
        QuestService.ResolvedQuest resolved = new QuestService.ResolvedQuest("party_test:2", second, saga);
        PlayerQuestData source = stats(leader).getPlayerQuestData();
        source.acceptQuest(resolved.questKey());
        source.setObjectiveProgress(resolved.questKey(), 0, 3);
        source.claimReward(resolved.questKey(), 0);
        try {
            // The member has not completed party_test:1, which comes before quest 2 in the saga,
            // so this join must fail.
            helper.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)), "Skipped own previous mission");
            stats(member).getPlayerQuestData().completeQuest("party_test:1");
            // The player is moved to x = 2000 while the leader stays at x = 0, so only the
            // distance blocks this attempt.
            member.m_6034_(2000.0D, 80.0D, 0.0D);
            helper.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)), "Joined remotely");
            member.m_6034_(1.0D, 80.0D, 0.0D);
            // Only the member's start event is cancelled, so the leader's own quest state is
            // unaffected.
            Consumer<DMZEvent.QuestStartEvent> cancel = event -> {
                if (event.getPlayer() == member) {
                    event.setCanceled(true);
                }
            };
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, DMZEvent.QuestStartEvent.class, cancel);
            try {
                helper.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)), "Ignored addon cancellation");
            } finally {
                // The listener is removed in finally, so later joins in this test run without the
                // cancellation.
                MinecraftForge.EVENT_BUS.unregister(cancel);
            }
            helper.m_246336_(QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)), "Eligible late member not enrolled");
            PlayerQuestData own = stats(member).getPlayerQuestData();
            // The leader holds progress 3 with reward 0 claimed, but a fresh member must start at
            // 0 with the reward unclaimed.
            helper.m_246336_(own.getObjectiveProgress(resolved.questKey(), 0) == 0 && !own.isRewardClaimed(resolved.questKey(), 0), "Copied leader progress/rewards");
            // Progress is set to 1 first, so a re-enrollment that reset it would show up as 0 in
            // the next check.
            own.setObjectiveProgress(resolved.questKey(), 0, 1);
            helper.m_246336_(!QuestService.joinSharedQuest(member, leader, resolved, List.of(leader, member)) && own.getObjectiveProgress(resolved.questKey(), 0) == 1, "Repeated enrollment reset progress");
            helper.m_177412_();
        } finally {
            saved.removePlayer(leader.m_20148_());
            saved.removePlayer(member.m_20148_());
        }
    }

    /**
     * The NPC is tied to the leader's UUID and the quest key through persistent data. All three
     * players accept that same key, yet only the leader and the member are in the party.
     */
    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void outsidersCannotTankAndInvalidRatioDoesNotGrantImmunity(GameTestHelper helper) {
        FakePlayer leader = player(helper, "GuardLeader");
        FakePlayer member = player(helper, "GuardMember");
        FakePlayer outsider = player(helper, "GuardOutsider");
        PartySavedData saved = PartySavedData.get(helper.m_177100_().m_7654_());
        PartySavedData.PartyInstance party = saved.createParty(leader.m_20148_());
        saved.addPlayerToParty(party.getPartyId(), member.m_20148_());
        party.recordLevel(leader.m_20148_(), 100);
        party.recordLevel(member.m_20148_(), 100);
        Zombie npc = EntityType.f_20501_.m_20615_(helper.m_177100_());
        npc.m_6034_(0.0D, 80.0D, 1.0D);
        npc.getPersistentData().m_128359_("dmz_quest_owner", leader.m_20149_());
        npc.getPersistentData().m_128359_("dmz_quest_key", "party_test:1");
        // The outsider also accepts the quest, which shows that accepting the same key does not
        // make a player a party member.
        for (FakePlayer p : List.of(leader, member, outsider)) stats(p).getPlayerQuestData().acceptQuest("party_test:1");
        try {
            helper.m_246336_(!QuestPartyGuard.canTarget(npc, outsider) && !QuestPartyGuard.canDamage(outsider, npc), "Outsider joined by accepting same quest");
            npc.m_6710_(member);
            helper.m_246336_(npc.m_5448_() == member, "Valid member rejected");
            // The outsider's target request comes after the member's, so the NPC must keep the
            // member as its target.
            npc.m_6710_(outsider);
            helper.m_246336_(npc.m_5448_() == member, "Outsider stole aggro");
            // Exact damage and posture damage from the outsider go straight to the guard handlers,
            // and each event must end up cancelled.
            ChampionsExactDamageEvent exact = new ChampionsExactDamageEvent(java.util.UUID.randomUUID(), outsider, npc,
                    outsider.m_269291_().m_269075_(outsider), "test", BigDecimal.TEN);
            QuestPartyGuard.exact(exact);
            helper.m_246336_(exact.isCanceled(), "Exact damage bypassed guard");
            ChampionsPostureDamageEvent posture = new ChampionsPostureDamageEvent(java.util.UUID.randomUUID(),
                    outsider, npc, "test", BigDecimal.TEN, BigDecimal.TEN, false);
            QuestPartyGuard.posture(posture);
            helper.m_246336_(posture.isCanceled(), "Posture bypassed guard");
            // Raising the member's recorded level to 10000 against the leader's 100 must stop the
            // member from dealing damage. The next check requires that the NPC can still damage
            // and target the member.
            party.recordLevel(member.m_20148_(), 10000);
            helper.m_246336_(!QuestPartyGuard.canDamage(member, npc), "Level ladder allowed damage");
            helper.m_246336_(QuestPartyGuard.canDamage(npc, member) && QuestPartyGuard.canTarget(npc, member), "Invalid roster granted immunity");
            // With the flag set, the member can no longer be targeted.
            member.m_150110_().f_35934_ = true;
            helper.m_246336_(!QuestPartyGuard.canTarget(npc, member), "Invulnerable member tanked");
            // After leaving the party, the member must lose target access.
            saved.removePlayer(member.m_20148_());
            helper.m_246336_(!QuestPartyGuard.canTarget(npc, member), "Former member kept aggro access");
            helper.m_177412_();
        } finally {
            // The NPC is discarded here along with the party cleanup. The outsider was never added
            // to the party, so it is not removed.
            npc.m_146870_();
            saved.removePlayer(leader.m_20148_());
            saved.removePlayer(member.m_20148_());
        }
    }

    /**
     * The stats carry over between loop passes, so level n is checked with levels 1 to n-1 already
     * completed. Each level must be refused before QUESTS[level] is completed and allowed after
     * it. Level 7 must stay refused.
     */
    @GameTest(templateNamespace = "dragonminez_party", template = "empty")
    public static void androidPurchasesRequireOwnSaga(GameTestHelper helper) {
        StatsData data = stats(player(helper, "AndroidForms"));
        data.getCharacter().setRace("human");
        for (int level = 1; level <= 6; level++) {
            helper.m_246336_(!ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", level), "Unlocked without own saga");
            data.getPlayerQuestData().completeQuest(ChampionsRacialProgression.QUESTS[level]);
            helper.m_246336_(ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", level), "Valid Android level rejected");
        }
        helper.m_246336_(!ChampionsRacialProgression.canPurchaseStoryLevel(data, "androidforms", 7), "Invalid eighth form unlocked");
        helper.m_177412_();
    }

    /**
     * This runs on the mod event bus and registers all tests in this class.
     */
    @SubscribeEvent
    public static void register(RegisterGameTestsEvent event) {
        event.register(QuestPartyGameTests.class);
    }
}

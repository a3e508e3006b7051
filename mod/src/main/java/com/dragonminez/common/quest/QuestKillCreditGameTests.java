/*
 * Game tests for quest kill credit. Each test spawns fake server players and accepts a quest for
 * the owner. It then spawns a quest NPC whose persistent data names the quest, the objective index
 * and the owner. The NPC is damaged through ChampionsExactHealthService, and the test reads
 * objective 0 progress from each player's StatsData. Cases that check at once go through run(),
 * which sets the static spawned list so player() records every player it creates, and then removes
 * them. The two delayed cases keep their own player list and clean up inside the scheduled
 * callback or on an early exception.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.PartySavedData;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@GameTestHolder("dragonminez_killcredit")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class QuestKillCreditGameTests {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Quest keys given to QuestRegistry.getQuest; every test reads objective index 0 of one of
	 * them, paired with a matching saga entity id.
	 */
	private static final String RADITZ = "saiyan_saga:1";
	private static final String SAIBAMEN = "saiyan_saga:3";
	private static final String YAKON = "buu_saga:12";
	/**
	 * While run() is executing a body, player() adds each player it creates to this list.
	 */
	private static List<ServerPlayer> spawned;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private QuestKillCreditGameTests() {
	}

	/**
	 * Runs on the mod event bus and registers this class so its annotated test methods are
	 * collected.
	 */
	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		event.register(QuestKillCreditGameTests.class);
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void ownerLethalHitCounts(GameTestHelper h) {
		// A non-partial hit deals ten times the NPC's maximum exact health, so one hit must kill
		// it and leave exactly 1 progress for the owner.
		run(h, "normal", () -> {
			ServerPlayer owner = player(h, "KcNormal", 1.5);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			hit(owner, npc, false);
			int p = progress(owner, RADITZ, 0);
			LOGGER.info("[killcredit] normal alive={} progress={}", npc.m_6084_(), p);
			h.m_246336_(!npc.m_6084_(), "NPC survived a lethal exact hit");
			h.m_246336_(p == 1, "owner kill not credited: progress=" + p);
			return List.of(owner);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 200)
	public static void creditedDeathIsNotReconciledTwice(GameTestHelper h) {
		List<ServerPlayer> players = new ArrayList<>();
		try {
			ServerPlayer owner = player(h, "KcOnce", 1.5);
			players.add(owner);
			LivingEntity npc = questNpc(h, owner, SAIBAMEN, 0, "dragonminez:saga_saibaman1");
			hit(owner, npc, false);
			int first = progress(owner, SAIBAMEN, 0);
			// The callback ends the test and removes the players in its finally, so cleanup
			// happens whether the checks pass or throw. The progress must still be 1, the same as
			// the value read right after the kill, so the death is not counted again when the NPC
			// is removed.
			h.m_177306_(60L, () -> {
				try {
					int p = progress(owner, SAIBAMEN, 0);
					LOGGER.info("[killcredit] once removed={} reason={} first={} after={}",
						npc.m_213877_(), npc.m_146911_(), first, p);
					h.m_246336_(npc.m_213877_(), "dead NPC never left");
					h.m_246336_(first == 1 && p == 1,
						"kill credited " + first + " then " + p + " (expected 1 and 1)");
					h.m_177412_();
				} finally {
					cleanup(h, players);
				}
			});
		} catch (RuntimeException failure) {
			cleanup(h, players);
			LOGGER.error("[killcredit] once failed", failure);
			throw failure;
		}
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void selfInflictedLethalDamageCountsForTheFighter(GameTestHelper h) {
		run(h, "selfDamage", () -> {
			ServerPlayer owner = player(h, "KcYakon", 1.5);
			LivingEntity npc = questNpc(h, owner, YAKON, 0, "dragonminez:saga_yakon");
			hit(owner, npc, true);
			// Zeroed again here, as hit() does, before the second damage call in the same tick.
			npc.f_19802_ = 0;
			npc.m_6469_(npc.m_269291_().m_269425_(), Float.MAX_VALUE);
			int p = progress(owner, YAKON, 0);
			LOGGER.info("[killcredit] selfDamage alive={} progress={}", npc.m_6084_(), p);
			h.m_246336_(!npc.m_6084_(), "Yakon survived his own lethal damage");
			h.m_246336_(p == 1, "fighter not credited for Yakon's self-inflicted death: progress=" + p);
			return List.of(owner);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void saibamanSelfDestructionCounts(GameTestHelper h) {
		run(h, "saibaman", () -> {
			ServerPlayer owner = player(h, "KcSaiba", 1.5);
			LivingEntity npc = questNpc(h, owner, SAIBAMEN, 0, "dragonminez:saga_saibaman1");
			hit(owner, npc, true);
			owner.m_6034_(owner.m_20185_() + 12.0, owner.m_20186_(), owner.m_20189_());
			// The Saibaman's self-destruct is private, so trigger it reflectively
			try {
				Method explode = npc.getClass().getDeclaredMethod("explode");
				explode.setAccessible(true);
				explode.invoke(npc);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			int p = progress(owner, SAIBAMEN, 0);
			LOGGER.info("[killcredit] saibaman removed={} progress={}", npc.m_213877_(), p);
			h.m_246336_(npc.m_213877_(), "Saibaman did not leave after exploding");
			h.m_246336_(p == 1, "Saibaman self-destruction not credited: progress=" + p);
			return List.of(owner);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 200)
	public static void silentZeroHealthDeathCounts(GameTestHelper h) {
		List<ServerPlayer> players = new ArrayList<>();
		try {
			ServerPlayer owner = player(h, "KcSilent", 1.5);
			players.add(owner);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			hit(owner, npc, true);
			com.dragonminez.common.numeric.ChampionsExactHealthService
				.setCurrent(npc, java.math.BigDecimal.ZERO);
			h.m_177306_(40L, () -> {
				try {
					int p = progress(owner, RADITZ, 0);
					LOGGER.info("[killcredit] silent removed={} reason={} progress={}",
						npc.m_213877_(), npc.m_146911_(), p);
					h.m_246336_(npc.m_213877_(), "zero-health NPC never left");
					h.m_246336_(p == 1, "silent zero-health death not credited: progress=" + p);
					h.m_177412_();
				} finally {
					cleanup(h, players);
				}
			});
		} catch (RuntimeException failure) {
			cleanup(h, players);
			LOGGER.error("[killcredit] silent failed", failure);
			throw failure;
		}
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void teammateKillCountsForDownedOwner(GameTestHelper h) {
		run(h, "partyDowned", () -> {
			ServerPlayer owner = player(h, "KcOwner", 1.5);
			ServerPlayer mate = player(h, "KcMate", 3.5);
			party(h, owner, mate);
			// The mate accepts the quest directly, while questNpc accepts it for the owner and
			// also initializes the owner's objective requirements.
			stats(mate).getPlayerQuestData().acceptQuest(RADITZ);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			hit(owner, npc, true);
			com.dragonminez.common.numeric.ChampionsExactHealthService
				.setCurrent(owner, java.math.BigDecimal.ZERO);
			hit(mate, npc, false);
			int po = progress(owner, RADITZ, 0), pm = progress(mate, RADITZ, 0);
			LOGGER.info("[killcredit] partyDowned ownerAlive={} owner={} mate={}",
				owner.m_6084_(), po, pm);
			h.m_246336_(!npc.m_6084_(), "NPC survived");
			h.m_246336_(pm == 1, "killing teammate not credited: " + pm);
			h.m_246336_(po == 1, "downed owner lost the party kill: " + po);
			return List.of(owner, mate);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void teammateKillCountsForBoth(GameTestHelper h) {
		run(h, "partyAlive", () -> {
			ServerPlayer owner = player(h, "KcOwner2", 1.5);
			ServerPlayer mate = player(h, "KcMate2", 3.5);
			party(h, owner, mate);
			stats(mate).getPlayerQuestData().acceptQuest(RADITZ);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			hit(owner, npc, true);
			hit(mate, npc, false);
			int po = progress(owner, RADITZ, 0), pm = progress(mate, RADITZ, 0);
			LOGGER.info("[killcredit] partyAlive owner={} mate={}", po, pm);
			h.m_246336_(po == 1 && pm == 1,
				"party kill not shared: owner=" + po + " mate=" + pm);
			return List.of(owner, mate);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void environmentFinishCountsForTheFighter(GameTestHelper h) {
		run(h, "environment", () -> {
			ServerPlayer owner = player(h, "KcFall", 1.5);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			hit(owner, npc, true);
			npc.f_19802_ = 0;
			npc.m_6469_(npc.m_269291_().m_268989_(), Float.MAX_VALUE);
			int p = progress(owner, RADITZ, 0);
			LOGGER.info("[killcredit] environment alive={} progress={}", npc.m_6084_(), p);
			h.m_246336_(!npc.m_6084_(), "NPC survived the fall");
			h.m_246336_(p == 1, "environment finish not credited: progress=" + p);
			return List.of(owner);
		});
	}

	@GameTest(templateNamespace = "dragonminez_killcredit", template = "empty", timeoutTicks = 100)
	public static void untouchedNpcDeathNeverPays(GameTestHelper h) {
		run(h, "untouched", () -> {
			ServerPlayer owner = player(h, "KcFree", 1.5);
			LivingEntity npc = questNpc(h, owner, RADITZ, 0, "dragonminez:saga_raditz");
			npc.m_6469_(npc.m_269291_().m_268989_(), Float.MAX_VALUE);
			int p = progress(owner, RADITZ, 0);
			LOGGER.info("[killcredit] untouched alive={} progress={}", npc.m_6084_(), p);
			h.m_246336_(!npc.m_6084_(), "NPC survived the fall");
			h.m_246336_(p == 0, "unfought NPC death paid progress=" + p);
			return List.of(owner);
		});
	}

	/**
	 * If the body returns, the returned list is cleaned up. If it throws, the finally uses the
	 * list that player() filled through spawned. The numeric mode is checked before any player is
	 * created.
	 */
	private static void run(GameTestHelper h, String name, Case body) {
		// player() adds every player it creates to this list, so the finally removes them even
		// if the body throws.
		List<ServerPlayer> players = new ArrayList<>();
		// Static and shared, so only one run() may be active at a time. Resetting it to null in
		// the finally keeps players created by the delayed tests from being recorded into a stale
		// list.
		spawned = players;
		try {
			h.m_246336_(ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.EXACT,
				"numeric.json must be EXACT, is " + ExactNumericPolicy.mode());
			players = body.run();
			h.m_177412_();
		} catch (RuntimeException failure) {
			LOGGER.error("[killcredit] {} failed: {}", name, failure.toString());
			throw failure;
		} finally {
			spawned = null;
			cleanup(h, players);
		}
	}

	/**
	 * Removes each player from PartySavedData and from the server player list. Each step has its
	 * own try, so a player with no party, or one already gone, does not stop the rest.
	 */
	private static void cleanup(GameTestHelper h, List<ServerPlayer> players) {
		PartySavedData saved = PartySavedData.get(h.m_177100_().m_7654_());
		for (ServerPlayer p : players) {
			try { saved.removePlayer(p.m_20148_()); } catch (RuntimeException ignored) { }
			try { h.m_177100_().m_7654_().m_6846_().m_11286_(p); } catch (RuntimeException ignored) { }
		}
	}

	/**
	 * Builds a ServerPlayer with a random UUID and a fake connection, joins it to the server, and
	 * places it at (x, 2.0, 1.5) relative to the test structure. It is set to survival with a
	 * created character; tests use x 1.5 for owners and 3.5 for teammates.
	 */
	private static ServerPlayer player(GameTestHelper h, String name, double x) {
		MinecraftServer server = h.m_177100_().m_7654_();
		ServerPlayer player = new ServerPlayer(server, h.m_177100_(),
			new com.mojang.authlib.GameProfile(UUID.randomUUID(), name));
		Connection connection = new Connection(PacketFlow.SERVERBOUND);
		// Bind the fake connection to an in-memory channel so packets to the test player go nowhere
		new EmbeddedChannel(connection);
		server.m_6846_().m_11261_(connection, player);
		if (spawned != null) {
			spawned.add(player);
		}
		Vec3 at = h.m_177227_(new Vec3(x, 2.0, 1.5));
		player.m_8999_(h.m_177100_(), at.f_82479_, at.f_82480_, at.f_82481_, 0.0f, 0.0f);
		player.m_143403_(GameType.SURVIVAL);
		stats(player).getStatus().setHasCreatedCharacter(true);
		return player;
	}

	/**
	 * The leader creates the party, and the member joins it by party id. Both get a recorded level
	 * of 100.
	 */
	private static void party(GameTestHelper h, ServerPlayer leader, ServerPlayer member) {
		PartySavedData saved = PartySavedData.get(h.m_177100_().m_7654_());
		PartySavedData.PartyInstance party = saved.createParty(leader.m_20148_());
		saved.addPlayerToParty(party.getPartyId(), member.m_20148_());
		party.recordLevel(leader.m_20148_(), 100L);
		party.recordLevel(member.m_20148_(), 100L);
	}

	/**
	 * Throws IllegalStateException when the capability is absent, so a player without stats fails
	 * the test with that error.
	 */
	private static StatsData stats(ServerPlayer p) {
		return StatsProvider.get(StatsCapability.INSTANCE, p).orElseThrow(IllegalStateException::new);
	}

	/**
	 * Reads objective progress from the player's quest data; the tests expect 0 before any credit
	 * and 1 after a kill.
	 */
	private static int progress(ServerPlayer p, String key, int index) {
		return stats(p).getPlayerQuestData().getObjectiveProgress(key, index);
	}

	/**
	 * Fails the test if the quest key is not loaded, then accepts the quest for the owner and
	 * initializes its objective requirements. It spawns the given entity type at (2.5, 2.0, 3.5)
	 * relative to the structure and finally checks that the exact health service manages the NPC.
	 */
	private static LivingEntity questNpc(GameTestHelper h, ServerPlayer owner, String key,
										 int index, String type) {
		Quest quest = QuestRegistry.getQuest(key);
		h.m_246336_(quest != null, "quest not loaded: " + key);
		stats(owner).getPlayerQuestData().acceptQuest(key);
		quest.initializeObjectiveRequirements(stats(owner).getPlayerQuestData(), key, 1);
		EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(
			net.minecraft.resources.ResourceLocation.parse(type));
		LivingEntity npc = (LivingEntity) entityType.m_20615_(h.m_177100_());
		// These tags are written before the entity joins the level at the end of this method; the
		// exact-managed check runs only after joining.
		CompoundTag tag = npc.getPersistentData();
		tag.m_128359_("dmz_quest_key", key);
		tag.m_128405_("dmz_quest_objective_index", index);
		// The owner is stored as a UUID string, matching the UUIDs given to players in player().
		tag.m_128359_("dmz_quest_owner", owner.m_20149_());
		tag.m_128347_("dmz_quest_hp", 1000.0);
		tag.m_128347_("dmz_quest_melee", 1.0);
		tag.m_128347_("dmz_quest_ki", 1.0);
		tag.m_128379_("dmz_quest_no_transform", true);
		Vec3 at = h.m_177227_(new Vec3(2.5, 2.0, 3.5));
		npc.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0f, 0.0f);
		if (npc instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_21530_();
		}
		h.m_177100_().m_7967_(npc);
		h.m_246336_(com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(npc),
			"quest NPC is not exact-managed");
		return npc;
	}

	/**
	 * Deals 10% of the NPC's maximum exact health when partial, otherwise ten times it. For
	 * example, a maximum of 1000 gives 100 or 10000. The damage carries a player attack source
	 * from the attacker and a fresh random UUID.
	 */
	private static void hit(ServerPlayer attacker, LivingEntity npc, boolean partial) {
		BigDecimal max = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(npc);
		BigDecimal amount = partial ? max.multiply(new BigDecimal("0.1"))
			: max.multiply(BigDecimal.TEN);
		npc.f_19802_ = 0;
		boolean ok = com.dragonminez.common.numeric.ChampionsExactHealthService.damage(attacker, npc,
			amount, attacker.m_269291_().m_269075_(attacker), true, UUID.randomUUID(),
			"dragonminez:killcredit_test");
		// The accepted flag is only logged; tests judge the outcome by the NPC's alive state and
		// the quest progress.
		LOGGER.info("[killcredit] hit by {} partial={} accepted={} hp={}",
			attacker.m_36316_().getName(), partial, ok,
			npc.m_6084_() ? com.dragonminez.common.numeric.ChampionsExactHealthService
				.current(npc) : "dead");
	}

	/**
	 * Body of a run() case; it returns the players that run() must clean up.
	 */
	private interface Case {
		List<ServerPlayer> run();
	}
}

/*
 * Game tests for hit-reaction recovery, run on pigs spawned in the "ultimate_arena" template. Each
 * test gives bodies a fixed forward motion, starts a recovery through HitReactions, and then lets
 * another system act on the same body: a super dash, a new launch, removal, or a delayed recovery
 * cleanup. The checks confirm that the body's gravity setting, motion, downed state and pursuit
 * window belong to the newest reaction and not to a temporary or stale one. Each test removes its
 * bodies and releases their reaction state in finally blocks, so this happens even when a check
 * throws.
 */
package com.dragonminez.champions.fight.reactions;

import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashMode;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("dragonminez_reactions")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RecoveryMotionGameTests {
	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		event.register(RecoveryMotionGameTests.class);
	}

	/**
	 * Spawns a pig at (x, 6, 12) with zero yaw and motion (0, 0.5, 2). Recovery must discard that
	 * motion, so a test can see whether it leaked through. Two bodies in one test get different x
	 * values so that they stand apart.
	 */
	private static Pig body(GameTestHelper h, int x, boolean floating) {
		Pig pig = h.m_177176_(EntityType.f_20510_, new BlockPos(x, 6, 12));
		pig.m_21051_(Attributes.f_22279_).m_22100_(0D);
		pig.m_20242_(floating);
		pig.m_146922_(0F);
		pig.f_20883_ = 0F;
		pig.m_20256_(new Vec3(0D, 0.5D, 2D));
		return pig;
	}

	@GameTest(template = "ultimate_arena")
	public static void superDashCleanupDoesNotRestoreTemporaryRecoveryGravity(GameTestHelper h) {
		dashAfterRecovery(h, false);
	}

	@GameTest(template = "ultimate_arena")
	public static void superDashCleanupPreservesOriginalFlightGravity(GameTestHelper h) {
		dashAfterRecovery(h, true);
	}

	/**
	 * Recovery first suspends gravity on the actor, and only then is the dash requested. Clearing
	 * the dash must restore the gravity value the body had before recovery, given by the flying
	 * argument, and not the temporary hold. It must also leave the body not downed.
	 */
	private static void dashAfterRecovery(GameTestHelper h, boolean flying) {
		Pig actor = body(h, 8, flying);
		Pig target = body(h, 14, false);
		try {
			HitReactions.recovered(actor);
			h.m_246336_(actor.m_20068_(), "Recovery fixture did not suspend gravity");
			h.m_246336_(SuperDashService.requestNpc(actor, target, SuperDashMode.STRAIGHT, false), "Dash fixture was rejected");
			// Calls the same cleanup that the finally block repeats, so the checks below see the
			// state after cleanup.
			SuperDashService.clearStaleState(actor);
			h.m_246336_(actor.m_20068_() == flying, "Dash saved the temporary recovery hold as its original gravity");
			h.m_246336_(!HitReactions.downed(actor), "Dash retained the previous recovery writer");
			h.m_177412_();
		} finally {
			SuperDashService.clearStaleState(actor);
			HitReactions.release(actor);
			actor.m_146870_();
			target.m_146870_();
		}
	}

	/**
	 * One body starts grounded and one starts flying, and both must move back by the same physical
	 * amount. The 25 tick timeout leaves room for the 10 tick delay below.
	 */
	@GameTest(template = "ultimate_arena", timeoutTicks = 25)
	public static void flipMovesBackWithEitherGravityBaselineAndEndsCleanly(GameTestHelper h) {
		Pig ground = body(h, 8, false);
		Pig flight = body(h, 14, true);
		Vec3 startGround = ground.m_20182_();
		Vec3 startFlight = flight.m_20182_();
		HitReactions.recovered(ground);
		HitReactions.recovered(flight);
		// Right after recovered(), both velocities must be exactly zero. The (0, 0.5, 2) motion
		// set by body() must not be reused before the flip's own motion starts.
		h.m_246336_(ground.m_20184_().equals(Vec3.f_82478_) && flight.m_20184_().equals(Vec3.f_82478_), "Recovery reused forward launch before its first motion tick");
		h.m_177306_(10L, () -> {
			try {
				// Backward distance along z, measured as start minus current. For example, a body
				// that moved from z 12.5 to 11.4 gives 1.1, which falls inside the accepted range
				// of 0.8 to 1.5.
				double a = startGround.f_82481_ - ground.m_20189_();
				double b = startFlight.f_82481_ - flight.m_20189_();
				h.m_246336_(a > 0.8D && a < 1.5D && b > 0.8D && b < 1.5D, "Flip did not move backward: " + a + ", " + b);
				// The two distances may differ by less than 0.15, so the flying baseline cannot
				// change how far the flip travels.
				h.m_246336_(Math.abs(a - b) < 0.15D, "Flight baseline changed physical recovery distance");
				h.m_246336_(!ground.m_20068_() && flight.m_20068_(), "Recovery lost original gravity setting");
				h.m_246336_(!HitReactions.downed(ground) && !HitReactions.downed(flight), "Recovery remained locked");
				h.m_177412_();
			} finally {
				ground.m_146870_();
				flight.m_146870_();
			}
		});
	}

	@GameTest(template = "ultimate_arena", timeoutTicks = 25)
	public static void recoveryDoesNotCrossTheWallBehindTheBody(GameTestHelper h) {
		// Builds a stone column at z 11 for y 5 through 8, directly behind the pig spawned at z
		// 12. The flip may move it back by at most 0.21 before the wall stops it.
		for (int y = 5; y < 9; y++) h.m_177245_(new BlockPos(10, y, 11), Blocks.f_50069_);
		Pig pig = body(h, 10, false);
		double start = pig.m_20189_();
		HitReactions.recovered(pig);
		h.m_177306_(10L, () -> {
			try {
				h.m_246336_(pig.m_20189_() >= start - 0.21D, "Recovery crossed rear collision");
				h.m_246336_(!pig.m_20068_() && !HitReactions.downed(pig), "Blocked flip leaked movement state");
				h.m_177412_();
			} finally {
				pig.m_146870_();
			}
		});
	}

	@GameTest(template = "ultimate_arena")
	public static void interruptAndRemovalRestoreRecoveryGravity(GameTestHelper h) {
		Pig pig = body(h, 10, false);
		try {
			HitReactions.recovered(pig);
			// Starts a new launch on top of the running recovery. The launch must switch the
			// recovery's gravity hold off and keep its positive x impulse.
			HitReactions.launch(pig, null, new Vec3(1D, 0D, 0D));
			h.m_246336_(!pig.m_20068_(), "New launch inherited recovery gravity");
			h.m_246336_(pig.m_20184_().f_82479_ > 0D, "Recovery erased the new launch impulse");
			// Cancelling the old recovery must leave the replacement launch untouched: the x
			// motion stays positive and the body stays downed.
			HitReactions.cancelRecovery(pig);
			h.m_246336_(pig.m_20184_().f_82479_ > 0D && HitReactions.downed(pig), "An expired recovery released the replacement launch");
			HitReactions.recovered(pig);
			// Removing a body in recovery must put its gravity setting back.
			pig.m_146870_();
			h.m_246336_(!pig.m_20068_(), "Removed body retained recovery gravity");
			h.m_177412_();
		} finally {
			HitReactions.release(pig);
			pig.m_146870_();
		}
	}

	@GameTest(template = "ultimate_arena")
	public static void delayedManualCleanupPreservesNewReactionAndPursuitWindow(GameTestHelper h) throws Exception {
		Pig attacker = body(h, 7, false);
		Pig victim = body(h, 10, false);
		try {
			// Builds a private RecoveryState through reflection, flagged as a reaction recovery,
			// for the victim's id. Its snapshot holds false, false and the same motion that body()
			// sets. This record plays the part of an older recovery whose cleanup runs late.
			Class<?> snapshotType = Class.forName(ChampionsCombatService.class.getName() + "$Snapshot");
			Constructor<?> snapshotConstructor = snapshotType.getDeclaredConstructors()[0];
			snapshotConstructor.setAccessible(true);
			Object snapshot = snapshotConstructor.newInstance(false, false, new Vec3(0D, 0.5D, 2D));
			Class<?> recoveryType = Class.forName(ChampionsCombatService.class.getName() + "$RecoveryState");
			Constructor<?> constructor = recoveryType.getDeclaredConstructors()[0];
			constructor.setAccessible(true);
			Object recovery = constructor.newInstance(UUID.randomUUID(), victim.m_20148_(), h.m_177100_().m_46472_(), h.m_177100_().m_46467_(), snapshot, 9);
			Field flag = recoveryType.getDeclaredField("reactionRecovery");
			flag.setAccessible(true);
			flag.setBoolean(recovery, true);
			HitReactions.recovered(victim);
			HitReactions.launch(victim, attacker, new Vec3(1D, 0D, 0D));
			// Sets both flags and records the incoming motion after the new launch. The old
			// snapshot has false for both flags and the old motion, so any restore from it would
			// show up in the check below.
			victim.m_20242_(true);
			victim.f_19794_ = true;
			Vec3 incoming = victim.m_20184_();
			ChampionsCombatService.openPursuitWindow(attacker, victim, ChampionsCombatStateS2C.Kind.FOLLOW_UP);
			// Reads the private LAUNCH_WINDOWS map, keyed by entity id. The window opened just
			// above is captured so that identity can be compared after the stale cleanup.
			Field windowsField = ChampionsCombatService.class.getDeclaredField("LAUNCH_WINDOWS");
			windowsField.setAccessible(true);
			Map<?, ?> windows = (Map<?, ?>) windowsField.get(null);
			Object replacement = windows.get(victim.m_20148_());
			h.m_246336_(replacement != null, "Follow-up fixture was rejected");
			Method finish = ChampionsCombatService.class.getDeclaredMethod("finishRecovery", MinecraftServer.class, recoveryType);
			finish.setAccessible(true);
			finish.invoke(null, h.m_177100_().m_7654_(), recovery);
			h.m_246336_(victim.m_20068_() && victim.f_19794_ && incoming.equals(victim.m_20184_()), "Old recovery restored flags or motion over the replacement reaction");
			h.m_246336_(HitReactions.downed(victim), "Old cleanup released the new launch");
			// Compares by reference, so replacing the window with an equal copy would also fail.
			h.m_246336_(windows.get(victim.m_20148_()) == replacement, "Old cleanup removed the newer pursuit window");
			h.m_177412_();
		} finally {
			ChampionsCombatService.clearLaunchWindow(victim);
			HitReactions.release(victim);
			victim.m_146870_();
			attacker.m_146870_();
		}
	}
}

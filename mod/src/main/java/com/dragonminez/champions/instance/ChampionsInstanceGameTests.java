/*
 * Registers game tests that check instance isolation through ChampionsInstanceService. Each test
 * creates one or more instances with fixed string ids in the test level's dimension and spawns
 * zombies at the same relative position. It binds or shares them, then checks membership,
 * interaction, damage, visibility or block changes through helper calls that take a condition and
 * a failure message. Every test ends by destroying each instance it created. The tests share the
 * service's state, so an id left behind would still appear in instanceIds during later tests.
 */
package com.dragonminez.champions.instance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as given, so each test names minecraft:empty directly.
 */
@GameTestHolder("dragonminez")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsInstanceGameTests {
	private ChampionsInstanceGameTests() {
	}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		// Registering the class lets the test framework collect each @GameTest method in it.
		event.register(ChampionsInstanceGameTests.class);
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void overlappingMobsCannotTargetOrInteractAcrossGenerations(GameTestHelper helper) {
		String firstId = "gametest:first";
		String secondId = "gametest:second";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), firstId,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "first instance was rejected");
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), secondId,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "second instance was rejected");
		// Both mobs stand on the same block, so only instance rules, not distance, can keep them
		// apart.
		Zombie first = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		Zombie second = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(first, firstId, true), "first mob was not bound");
		helper.m_246336_(ChampionsInstanceService.bind(second, secondId, true), "second mob was not bound");
		// The target is set directly; the following checks expect no interaction and, per its
		// message, no surviving AI target across generations.
		first.m_6710_(second);
		helper.m_277053_(ChampionsInstanceService.canInteract(first, second), "cross-instance interaction leaked");
		helper.m_246336_(first.m_5448_() == null, "cross-instance AI target survived");
		ChampionsInstanceService.destroy(level.m_7654_(), firstId);
		ChampionsInstanceService.destroy(level.m_7654_(), secondId);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void ownerProjectileInheritsGenerationAndOwnership(GameTestHelper helper) {
		String id = "gametest:projectile";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "instance was rejected");
		Zombie owner = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(owner, id, true), "owner was not bound");
		// The arrow gets its owner at construction and is spawned afterwards, so its generation
		// and owned flag must come from the owner when it is added to the level.
		Arrow arrow = new Arrow(level, owner);
		arrow.m_6034_(owner.m_20185_(), owner.m_20188_(), owner.m_20189_());
		helper.m_246336_(level.m_7967_(arrow), "projectile spawn was rejected");
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(arrow);
		helper.m_246336_(membership.sameGeneration(ChampionsInstanceService.membership(owner)),
				"projectile did not inherit generation");
		helper.m_246336_(membership.owned(), "inherited projectile is not owned");
		ChampionsInstanceService.destroy(level.m_7654_(), id);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void crossGenerationDamageIsRejected(GameTestHelper helper) {
		String firstId = "gametest:damage_first";
		String secondId = "gametest:damage_second";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), firstId,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "first instance was rejected");
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), secondId,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "second instance was rejected");
		Zombie source = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		Zombie target = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(source, firstId, true), "source was not bound");
		helper.m_246336_(ChampionsInstanceService.bind(target, secondId, true), "target was not bound");
		// Health is captured before the hit so that any change at all, not just the 5.0 damage,
		// fails the next check.
		float health = target.m_21223_();
		helper.m_277053_(target.m_6469_(level.m_269111_().m_269333_(source), 5.0f),
				"cross-generation damage was accepted");
		helper.m_246336_(target.m_21223_() == health, "cross-generation damage changed health");
		ChampionsInstanceService.destroy(level.m_7654_(), firstId);
		ChampionsInstanceService.destroy(level.m_7654_(), secondId);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void scopedDropsInheritGeneration(GameTestHelper helper) {
		String id = "gametest:drop";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "instance was rejected");
		Zombie owner = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(owner, id, true), "owner was not bound");
		// The drop is created outside any scope; only the spawn call is wrapped in runScoped, so
		// its membership must come from the owner's scope.
		ItemEntity drop = new ItemEntity(level,
				owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), new ItemStack(Items.f_42398_));
		ChampionsInstanceService.runScoped(owner, () -> level.m_7967_(drop));
		ChampionsInstanceMembership membership = ChampionsInstanceService.membership(drop);
		helper.m_246336_(membership.sameGeneration(ChampionsInstanceService.membership(owner)),
				"scoped drop did not inherit generation");
		helper.m_246336_(membership.owned(), "scoped drop is not owned");
		ChampionsInstanceService.destroy(level.m_7654_(), id);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void sharedVisualIsVisibleButNeverInteractive(GameTestHelper helper) {
		String id = "gametest:shared";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "instance was rejected");
		Zombie participant = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		Zombie visual = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(participant, id, true), "participant was not bound");
		// The visual is shared, not bound, so it must report SHARED_VISUAL mode, be visible to the
		// participant, and not interact in either direction.
		helper.m_246336_(ChampionsInstanceService.share(visual), "visual was not shared");
		ChampionsInstanceMembership shared = ChampionsInstanceService.membership(visual);
		helper.m_246336_(shared.mode() == ChampionsInstanceMode.SHARED_VISUAL, "wrong shared mode");
		helper.m_246336_(ChampionsInstanceRules.canSee(ChampionsInstanceService.membership(participant), shared, false),
				"shared visual is not visible to participant");
		helper.m_277053_(ChampionsInstanceService.canInteract(participant, visual),
				"participant can interact with shared visual");
		helper.m_277053_(ChampionsInstanceService.canInteract(visual, participant),
				"shared visual can interact with participant");
		// The visual is removed by hand because it was never bound to the instance destroyed next.
		visual.m_146870_();
		ChampionsInstanceService.destroy(level.m_7654_(), id);
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "minecraft", template = "empty")
	public static void instancedExplosionCannotChangeBlocks(GameTestHelper helper) {
		String id = "gametest:explosion";
		ServerLevel level = helper.m_177100_();
		helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
				level.m_46472_().m_135782_().toString(), 1200, 1200), "instance was rejected");
		Zombie source = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
		helper.m_246336_(ChampionsInstanceService.bind(source, id, true), "source was not bound");
		BlockPos relative = new BlockPos(1, 1, 1);
		helper.m_177245_(relative, Blocks.f_50069_);
		// The explosion needs world coordinates; adding 0.5 centres it in the stone block, and
		// power 4.0 with BLOCK interaction would normally allow block damage.
		BlockPos absolute = helper.m_177449_(relative);
		level.m_254849_(source, absolute.m_123341_() + 0.5, absolute.m_123342_() + 0.5, absolute.m_123343_() + 0.5,
				4.0f, Level.ExplosionInteraction.BLOCK);
		helper.m_246336_(helper.m_177232_(relative).m_60713_(Blocks.f_50069_),
				"instanced explosion changed a shared block");
		ChampionsInstanceService.destroy(level.m_7654_(), id);
		helper.m_177412_();
	}

	/**
	 * A larger timeout than the other tests, since this one sets up sixteen instances.
	 */
	@GameTest(templateNamespace = "minecraft", template = "empty", timeoutTicks = 80)
	public static void sixteenOverlappingInstancesRemainIsolated(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		List<String> ids = new ArrayList<>();
		List<Zombie> mobs = new ArrayList<>();
		List<Arrow> projectiles = new ArrayList<>();
		// Each pass adds one instance, one bound zombie and one arrow fired by it, all overlapping
		// at the same spot.
		for (int index = 0; index < 16; index++) {
			String id = "loadtest:run_" + index;
			ids.add(id);
			helper.m_246336_(ChampionsInstanceService.create(level.m_7654_(), id,
					level.m_46472_().m_135782_().toString(), 1200, 1200),
					"instance " + index + " was rejected");
			Zombie mob = helper.m_177321_(EntityType.f_20501_, 1, 2, 1);
			helper.m_246336_(ChampionsInstanceService.bind(mob, id, true), "mob " + index + " was not bound");
			Arrow arrow = new Arrow(level, mob);
			arrow.m_6034_(mob.m_20185_(), mob.m_20188_(), mob.m_20189_());
			helper.m_246336_(level.m_7967_(arrow), "projectile " + index + " was rejected");
			helper.m_246336_(ChampionsInstanceService.membership(arrow)
					.sameGeneration(ChampionsInstanceService.membership(mob)),
					"projectile " + index + " inherited the wrong generation");
			mobs.add(mob);
			projectiles.add(arrow);
		}
		// containsAll confirms that none of the sixteen instances dropped out while the others
		// were created.
		helper.m_246336_(ChampionsInstanceService.instanceIds().containsAll(ids), "not all 16 instances remained active");
		for (int left = 0; left < mobs.size(); left++) {
			for (int right = 0; right < mobs.size(); right++) {
				// Only the diagonal may interact: arrow 3 with zombie 3 is expected true and arrow
				// 3 with zombie 4 false, which gives 256 checks with 16 expected true.
				boolean expected = left == right;
				helper.m_246336_(ChampionsInstanceService.canInteract(projectiles.get(left), mobs.get(right))
						== expected, "interaction matrix leaked at " + left + " -> " + right);
			}
		}
		for (String id : ids) {
			ChampionsInstanceService.destroy(level.m_7654_(), id);
		}
		helper.m_177412_();
	}
}

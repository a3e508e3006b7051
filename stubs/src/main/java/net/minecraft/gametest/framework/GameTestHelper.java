// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
	private final GameTestInfo testInfo;

	public GameTestHelper(GameTestInfo testInfo) {
		this.testInfo = testInfo;
	}

	public ServerLevel m_177100_() {
		return testInfo.m_127637_();
	}

	/**
	 * Origin plus offset only; the game's helper also rotates the result with the test's rotation.
	 */
	public BlockPos m_177449_(BlockPos relative) {
		return testInfo.m_127636_().m_121955_(relative);
	}

	/**
	 * No rotation here either, unlike the game.
	 */
	public Vec3 m_177227_(Vec3 relative) {
		return relative.m_82549_(Vec3.m_82528_(testInfo.m_127636_()));
	}

	public BlockState m_177232_(BlockPos relative) {
		return m_177100_().m_8055_(m_177449_(relative));
	}

	public void m_177245_(BlockPos relative, Block block) {
		m_177252_(relative, block.m_49966_());
	}

	public void m_177252_(BlockPos relative, BlockState state) {
		m_177100_().m_7731_(m_177449_(relative), state, 3);
	}

	public <E extends Entity> E m_177176_(EntityType<E> type, BlockPos relative) {
		return m_177173_(type, Vec3.m_82539_(relative));
	}

	public <E extends Entity> E m_177173_(EntityType<E> type, Vec3 relative) {
		E entity = type.m_20615_(m_177100_());
		if (entity == null) throw new NullPointerException("Failed to create entity " + type);
		if (entity instanceof Mob mob) mob.m_21530_();
		Vec3 at = m_177227_(relative);
		entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
		m_177100_().m_7967_(entity);
		return entity;
	}

	public <E extends Entity> E m_177321_(EntityType<E> type, int x, int y, int z) {
		return m_177176_(type, new BlockPos(x, y, z));
	}

	/**
	 * Sets no-AI; the game's helper clears the mob's goals and brain behaviors instead.
	 */
	public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
		E entity = m_177321_(type, x, y, z);
		if (entity instanceof Mob mob) mob.m_21557_(true);
		return entity;
	}

	/** A player that exists in the test's level for the test's checks; it is not connected. */
	public Player m_177368_() {
		return new Player(m_177100_(), BlockPos.f_121853_, 0.0F, new GameProfile(java.util.UUID.randomUUID(), "test-mock-player")) {
			@Override
			public boolean m_5833_() {
				return false;
			}

			@Override
			public boolean m_7500_() {
				return true;
			}
		};
	}

	public void m_246336_(boolean condition, String message) {
		if (!condition) throw new GameTestAssertException(message);
	}

	public void m_277053_(boolean condition, String message) {
		if (condition) throw new GameTestAssertException(message);
	}

	public void m_177284_(String message) {
		throw new GameTestAssertException(message);
	}

	public void m_177412_() {
		testInfo.m_177486_();
	}

	/**
	 * Every such condition must pass on one tick; in the game each call is its own sequence, and
	 * the first to pass succeeds the test.
	 */
	public void m_177423_(Runnable condition) {
		testInfo.addSuccessCondition(condition);
	}

	public void m_177361_(Runnable condition) {
		m_177423_(condition);
	}

	public void m_177306_(long delay, Runnable task) {
		m_177127_(testInfo.m_177471_() + delay, task);
	}

	public void m_177127_(long tick, Runnable task) {
		testInfo.schedule(tick, task);
	}

	public long m_177436_() {
		return testInfo.m_177471_();
	}

	public GameTestSequence m_177425_() {
		GameTestSequence sequence = new GameTestSequence(testInfo);
		testInfo.sequences.add(sequence);
		return sequence;
	}
}

// Replacement for the core mod's API: a dragon altar's seven ball seats (plain stand-in: kept and saved, set by the core).
package com.dbchampions.core.common.blockentity;

import com.dbchampions.core.common.CoreBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stars run from 1 to 7. For each seat: whether a ball is present, who deposited it (a player UUID
 * as text, or null) and the game ticks it was placed and last removed; for the altar: the tick of
 * the last activation and which stars it took (bit star-1). Balls are seated when a carrier uses
 * the altar ({@link com.dbchampions.core.server.dragon.DragonCycleService#useAltar}) and taken out
 * when the wish is over; the state is kept in the block's saved data.
 */
public class DragonAltarBlockEntity extends BlockEntity {
	public static final int STARS = 7;

	private final boolean[] present = new boolean[STARS];
	private final String[] depositor = new String[STARS];
	private final long[] placedAt = new long[STARS];
	private final long[] removedAt = new long[STARS];
	private long activatedAt;
	private int activatedMask;

	public DragonAltarBlockEntity(BlockPos pos, BlockState state) {
		super(CoreBlocks.DRAGON_ALTAR_BE.get(), pos, state);
	}

	private static int seat(int star) {
		if (star < 1 || star > STARS) throw new IllegalArgumentException("star " + star);
		return star - 1;
	}

	public boolean present(int star) {
		return present[seat(star)];
	}

	public String depositor(int star) {
		int i = seat(star);
		return present[i] ? depositor[i] : null;
	}

	public long placedAt(int star) {
		return placedAt[seat(star)];
	}

	public long removedAt(int star) {
		return removedAt[seat(star)];
	}

	public long activatedAt() {
		return activatedAt;
	}

	public int activatedMask() {
		return activatedMask;
	}

	public int count() {
		int n = 0;
		for (boolean b : present) if (b) n++;
		return n;
	}

	/** Seats the ball of the star, deposited by {@code by} at game tick {@code tick}. */
	public void seat(int star, String by, long tick) {
		int i = seat(star);
		present[i] = true;
		depositor[i] = by;
		placedAt[i] = tick;
		m_6596_();
	}

	/** The seated balls start the ritual at {@code tick}. */
	public void activate(long tick) {
		activatedAt = tick;
		activatedMask = 0;
		for (int i = 0; i < STARS; i++) if (present[i]) activatedMask |= 1 << i;
		m_6596_();
	}

	/** Takes every ball out at {@code tick}. */
	public void empty(long tick) {
		for (int i = 0; i < STARS; i++) {
			if (present[i]) removedAt[i] = tick;
			present[i] = false;
			depositor[i] = null;
		}
		m_6596_();
	}

	/** All seven balls are seated and every one has been placed by tick {@code now}. */
	public boolean ready(long now) {
		if (count() < STARS) return false;
		for (long t : placedAt) if (t > now) return false;
		return true;
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		for (int i = 0; i < STARS; i++) {
			String k = "star" + (i + 1);
			present[i] = tag.m_128471_(k + "present");
			depositor[i] = tag.m_128441_(k + "depositor") ? tag.m_128461_(k + "depositor") : null;
			placedAt[i] = tag.m_128454_(k + "placed");
			removedAt[i] = tag.m_128454_(k + "removed");
		}
		activatedAt = tag.m_128454_("activatedAt");
		activatedMask = tag.m_128451_("activatedMask");
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		for (int i = 0; i < STARS; i++) {
			String k = "star" + (i + 1);
			tag.m_128379_(k + "present", present[i]);
			if (depositor[i] != null) tag.m_128359_(k + "depositor", depositor[i]);
			tag.m_128356_(k + "placed", placedAt[i]);
			tag.m_128356_(k + "removed", removedAt[i]);
		}
		tag.m_128356_("activatedAt", activatedAt);
		tag.m_128405_("activatedMask", activatedMask);
	}
}

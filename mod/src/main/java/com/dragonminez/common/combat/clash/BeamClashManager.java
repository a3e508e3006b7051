package com.dragonminez.common.combat.clash;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Beam clashes under way. Two beams meeting head-on push against each other: each tick the
 * meeting point moves toward the weaker side by the difference of the pushes over their sum.
 * The side that drives the point all the way back wins; when time runs out the stronger push wins
 * and an exact tie has no winner.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeamClashManager {

	/** Ticks a clash lasts at most. */
	public static final int MAX_TICKS = 200;
	/** How far the meeting point moves per tick for a side pushing alone. */
	public static final double STEP = 0.02D;

	/** A clash: {@code position} runs from -1 (first side overwhelmed) to 1 (second side overwhelmed). */
	public static final class Clash {
		final ClashParticipant first;
		final ClashParticipant second;
		double position;
		int ticks;

		Clash(ClashParticipant first, ClashParticipant second) {
			this.first = first;
			this.second = second;
		}

		public double position() { return position; }
	}

	private static final Map<UUID, Clash> BY_PARTICIPANT = new ConcurrentHashMap<>();

	private BeamClashManager() {
	}

	/** Whether the entity takes part in a clash under way. */
	public static boolean isClashing(UUID id) {
		return id != null && BY_PARTICIPANT.containsKey(id);
	}

	/** Starts a clash between two sides; false when either already clashes or both are one. */
	public static synchronized boolean start(ClashParticipant first, ClashParticipant second) {
		if (first == null || second == null || first.id().equals(second.id())
				|| isClashing(first.id()) || isClashing(second.id())) return false;
		Clash clash = new Clash(first, second);
		BY_PARTICIPANT.put(first.id(), clash);
		BY_PARTICIPANT.put(second.id(), clash);
		return true;
	}

	/** A press of the clash key by a side at {@code phase} of its press cycle. */
	public static void press(UUID id, float phase) {
		Clash clash = id == null ? null : BY_PARTICIPANT.get(id);
		if (clash == null) return;
		(clash.first.id().equals(id) ? clash.first : clash.second).press(phase);
	}

	/**
	 * Advances a clash by one tick; returns the winner's id once decided (the clash then ends),
	 * else null. An exact tie at the time limit ends with no winner.
	 */
	public static UUID advance(Clash clash) {
		double a = clash.first.push();
		double b = clash.second.push();
		double total = a + b;
		if (total > 0.0D) clash.position += STEP * (a - b) / total;
		clash.ticks++;
		UUID winner = null;
		boolean over = false;
		if (clash.position >= 1.0D) {
			winner = clash.first.id();
			over = true;
		} else if (clash.position <= -1.0D) {
			winner = clash.second.id();
			over = true;
		} else if (clash.ticks >= MAX_TICKS) {
			winner = winner(clash.first, clash.second);
			over = true;
		}
		if (over) end(clash);
		return winner;
	}

	/** Winner between two sides by their pushes now; null on a tie. */
	public static UUID winner(ClashParticipant first, ClashParticipant second) {
		int order = Double.compare(first.push(), second.push());
		return order > 0 ? first.id() : order < 0 ? second.id() : null;
	}

	/** The clash the entity takes part in, or null. */
	public static Clash clashOf(UUID id) {
		return id == null ? null : BY_PARTICIPANT.get(id);
	}

	private static void end(Clash clash) {
		BY_PARTICIPANT.remove(clash.first.id(), clash);
		BY_PARTICIPANT.remove(clash.second.id(), clash);
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		BY_PARTICIPANT.values().stream().distinct().toList().forEach(BeamClashManager::advance);
	}
}

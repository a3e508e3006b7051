package com.dragonminez.client.clash;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * While the local player takes part in a beam clash, the camera leaves the player and frames the
 * clash from the side: the director's weight eases in and out, and the field of view narrows
 * with it. Leaving the clash returns the camera to first person if it started there.
 */
public final class BeamClashCinematicCamera {
	/** Share of the way to full weight covered each tick. */
	public static final double EASE = 0.2;
	/** Field-of-view narrowing at full weight. */
	public static final double FOV_ZOOM = 0.15;
	/** Distance of the camera from the clash line, in blocks, and its height above it. */
	public static final double SIDE_DISTANCE = 6.0;
	public static final double HEIGHT = 1.5;

	/** Where the camera stands and where it looks, in degrees. */
	public record Shot(Vec3 pos, float yaw, float pitch) {
	}

	private static boolean active;
	private static double weight;
	private static double lastWeight;
	private static boolean startedFirstPerson;

	private BeamClashCinematicCamera() {
	}

	/** Once per tick: follows the clash state and eases the director's weight. */
	public static void refresh() {
		Minecraft mc = Minecraft.m_91087_();
		Player player = mc.f_91074_;
		boolean now = player != null && ClientBeamClashState.involves(player.m_19879_());
		if (now && !active) {
			startedFirstPerson = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
		}
		active = now;
		weight = ease(weight, active ? 1.0 : 0.0);
	}

	/** One easing step from the current weight towards the target. */
	static double ease(double current, double target) {
		double next = current + (target - current) * EASE;
		return Math.abs(target - next) < 0.001 ? target : next;
	}

	public static boolean isActive() {
		return active;
	}

	/** The director's weight, 0 (player camera) to 1 (clash camera). */
	public static double diretorPeso() {
		return weight;
	}

	/** Whether the clash camera holds the view, so an ultimate's own camera stays out. */
	public static boolean holdsUltimate() {
		return active || weight > 0.0;
	}

	/** Whether the camera goes back to first person once the clash is over. */
	public static boolean returnsToFirstPerson() {
		return startedFirstPerson;
	}

	public static void tickFov() {
		lastWeight = weight;
	}

	/** The field of view narrowed by the director's weight. */
	public static double applyFov(double fov) {
		return fov * (1.0 - FOV_ZOOM * Math.max(lastWeight, weight));
	}

	/** The side shot of the clash, or null when the two are not both in the level. */
	public static Shot computeShot(BlockGetter world, Player player, float partialTick) {
		if (!active || !(world instanceof Level level)) {
			return null;
		}
		Entity first = level.m_6815_(ClientBeamClashState.firstId());
		Entity second = level.m_6815_(ClientBeamClashState.secondId());
		if (first == null || second == null) {
			return null;
		}
		Vec3 a = first.m_20182_();
		Vec3 b = second.m_20182_();
		Vec3 mid = a.m_82549_(b).m_82490_(0.5);
		Vec3 line = b.m_82546_(a);
		Vec3 side = new Vec3(-line.f_82481_, 0.0, line.f_82479_);
		side = side.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
		Vec3 pos = mid.m_82549_(side.m_82490_(SIDE_DISTANCE)).m_82520_(0.0, HEIGHT, 0.0);
		Vec3 look = mid.m_82546_(pos);
		float yaw = (float) (Math.toDegrees(Math.atan2(look.f_82481_, look.f_82479_)) - 90.0);
		float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
		Vec3 from = player.m_20182_();
		return new Shot(from.m_82549_(pos.m_82546_(from).m_82490_(weight)), yaw, pitch);
	}

	public static void reset() {
		active = false;
		weight = 0.0;
		lastWeight = 0.0;
		startedFirstPerson = false;
	}
}

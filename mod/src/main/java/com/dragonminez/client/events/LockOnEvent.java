package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lock-on: the lock key picks the living entity nearest the crosshair within range, or drops the
 * lock if one is held. A lock lasts while its target is alive and in range.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LockOnEvent {
	/** Farthest a target can be picked or kept, in blocks. */
	public static final double RANGE = 32.0;
	/** Widest angle from the view direction a target can be picked at, as a cosine (about 30°). */
	public static final double MIN_COS = 0.866;

	private static LivingEntity lockedTarget;

	private LockOnEvent() {
	}

	/** The locked entity, valid or not. */
	public static LivingEntity getLockedTarget() {
		return lockedTarget;
	}

	/** The locked entity while it is alive and within range of the local player; otherwise null. */
	public static LivingEntity validLockedTarget() {
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		LivingEntity target = lockedTarget;
		if (player == null || target == null) {
			return null;
		}
		return isValid(player, target) ? target : null;
	}

	static boolean isValid(LocalPlayer player, LivingEntity target) {
		return target.m_6084_() && !target.m_213877_() && target.m_20270_(player) <= RANGE;
	}

	public static void lock(LivingEntity target) {
		lockedTarget = target;
	}

	public static void unlock() {
		lockedTarget = null;
	}

	/** The living entity within range nearest the player's view direction, or null. */
	public static LivingEntity pickTarget(LocalPlayer player) {
		Vec3 eye = player.m_146892_();
		Vec3 look = player.m_20154_();
		AABB box = player.m_20191_().m_82400_(RANGE);
		List<LivingEntity> near = player.m_9236_().m_45976_(LivingEntity.class, box);
		LivingEntity best = null;
		double bestCos = MIN_COS;
		for (LivingEntity e : near) {
			if (e == player || !e.m_6084_() || e.m_20270_(player) > RANGE) {
				continue;
			}
			Vec3 to = e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0).m_82546_(eye).m_82541_();
			double cos = to.m_82526_(look);
			if (cos > bestCos) {
				bestCos = cos;
				best = e;
			}
		}
		return best;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		LocalPlayer player = mc.f_91074_;
		if (player == null) {
			unlock();
			return;
		}
		if (lockedTarget != null && !isValid(player, lockedTarget)) {
			unlock();
		}
		while (KeyBinds.LOCK_ON.m_90859_()) {
			if (lockedTarget != null) {
				unlock();
			} else {
				lock(pickTarget(player));
			}
		}
	}
}

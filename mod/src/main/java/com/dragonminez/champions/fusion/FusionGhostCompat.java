package com.dragonminez.champions.fusion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Optional bridge to the Champions death API. The ghost check is resolved once
 * through MethodHandles, so the plugin is not a compile-time dependency.
 */
public final class FusionGhostCompat {

	/**
	 * resolved is written after isGhost. A reader that sees resolved as true therefore also sees
	 * the handle.
	 */
	private static volatile MethodHandle isGhost;
	private static volatile boolean resolved;

	private FusionGhostCompat() {
	}

	public static boolean isGhost(Player player) {
		if (player == null) {
			return false;
		}

		MethodHandle method = handle();
		if (method == null) {
			return false;
		}

		try {
			// invokeExact needs the exact (UUID)boolean type. Any mismatch or failure inside
			// Champions is caught and reads as "not a ghost".
			return (boolean) method.invokeExact(player.m_20148_());
		} catch (Throwable failure) {
			return false;
		}
	}

	/**
	 * Returns true when either player is a ghost, telling both on the action bar.
	 */
	public static boolean blocks(ServerPlayer a, ServerPlayer b) {
		if (!isGhost(a) && !isGhost(b)) {
			return false;
		}

		MutableComponent msg = Component.m_237115_("gui.dragonminez.fusion.spirit").m_130940_(ChatFormatting.GRAY);
		// Both players are told, even when only one of them is a ghost.
		a.m_5661_(msg, true);
		b.m_5661_(msg, true);
		return true;
	}

	/**
	 * Credits the living attacker behind the original damage as the partner's killer.
	 */
	public static void creditKiller(ServerPlayer partner, DamageSource original) {
		// Skips a null source, a cause that is not living, and damage the partner caused itself.
		if (original == null || !(original.m_7639_() instanceof LivingEntity killer) || killer == partner) {
			return;
		}

		partner.m_6703_(killer);
		if (killer instanceof Player player) {
			partner.m_6598_(player);
		}
	}

	private static MethodHandle handle() {
		// The lookup is tried at most once. A missing class stays resolved as null for the rest of
		// the run.
		if (resolved) {
			return isGhost;
		}

		synchronized (FusionGhostCompat.class) {
			if (!resolved) {
				try {
					Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsDeathApi");
					isGhost = MethodHandles.publicLookup().findStatic(api,
							"isGhost", MethodType.methodType(boolean.class, UUID.class));
				} catch (ReflectiveOperationException | LinkageError missing) {
					// Without Champions, no one is ever a ghost.
					isGhost = null;
				}
				resolved = true;
			}
		}

		return isGhost;
	}
}

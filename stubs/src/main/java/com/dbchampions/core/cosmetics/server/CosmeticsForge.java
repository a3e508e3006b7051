// Replacement for the core mod's API: the cosmetics service on the running server, and provider registration.
package com.dbchampions.core.cosmetics.server;

import com.dbchampions.core.cosmetics.api.CosmeticProvider;
import com.dbchampions.core.cosmetics.api.Cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Provider callbacks handed over before the server starts run when it starts ({@link #start});
 * those handed over later run at once.
 */
public final class CosmeticsForge {
	/** What a provider callback gets to register its providers with. */
	public interface Registrar {
		void registerProvider(CosmeticProvider provider);
	}

	private static final List<Consumer<Registrar>> PENDING = new ArrayList<>();
	private static boolean started;

	private CosmeticsForge() {
	}

	public static void registerProviders(Consumer<Registrar> callback) {
		synchronized (PENDING) {
			if (!started) {
				PENDING.add(callback);
				return;
			}
		}
		callback.accept(CosmeticService.INSTANCE::registerProvider);
	}

	/** Called by the core when its server starts: runs the callbacks handed over so far. */
	public static void start() {
		List<Consumer<Registrar>> run;
		synchronized (PENDING) {
			started = true;
			run = new ArrayList<>(PENDING);
			PENDING.clear();
		}
		for (Consumer<Registrar> callback : run) callback.accept(CosmeticService.INSTANCE::registerProvider);
	}

	public static MinecraftServer currentServer() {
		return ServerLifecycleHooks.getCurrentServer();
	}

	public static boolean available() {
		return currentServer() != null;
	}

	public static CosmeticService service() {
		return CosmeticService.INSTANCE;
	}

	/** What the player wears in the category, or null. */
	public static Cosmetics.Selection selection(UUID player, String categoryId) {
		return CosmeticService.INSTANCE.state(player).loadout().equipment().get(categoryId);
	}
}

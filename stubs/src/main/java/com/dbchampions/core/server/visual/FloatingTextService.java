// Replacement for the core mod's API: floating texts shown to everyone ("g") or to one player's scope.
package com.dbchampions.core.server.visual;

import com.dbchampions.core.api.model.FloatingText;
import com.dbchampions.core.server.ChampionsCoreServer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A text lives in its scope until its duration runs out (20 ticks a second) or it is removed.
 * Showing a text to players sends it to them; this replacement has no client drawing, so each
 * player who should see it receives it as an action-bar message.
 */
public final class FloatingTextService {
	private record Shown(FloatingText text, long until) {
	}

	private static final Map<String, Map<String, Shown>> SCOPES = new HashMap<>();

	private FloatingTextService() {
	}

	public static String privateScope(ServerPlayer player) {
		return "p:" + player.m_20148_();
	}

	private static long until(FloatingText t) {
		return System.currentTimeMillis() + t.durationTicks() * 50L;
	}

	public static synchronized FloatingText get(String scope, String id) {
		Map<String, Shown> m = SCOPES.get(scope);
		Shown s = m == null ? null : m.get(id);
		if (s == null) return null;
		if (s.until() < System.currentTimeMillis()) {
			m.remove(id);
			return null;
		}
		return s.text();
	}

	/** Changes a living text in place, keeping how long it has left. */
	public static synchronized void update(String scope, String id, UnaryOperator<FloatingText> change) {
		if (get(scope, id) == null) return;
		Shown s = SCOPES.get(scope).get(id);
		FloatingText next = change.apply(s.text());
		if (next != null) SCOPES.get(scope).put(id, new Shown(next, s.until()));
	}

	public static synchronized void remove(String scope, String id) {
		Map<String, Shown> m = SCOPES.get(scope);
		if (m != null) m.remove(id);
	}

	/**
	 * Shows a text in a scope. {@code replace} false keeps a living text of the same id; the owner
	 * of a private scope receives it unless {@code silent}.
	 */
	public static synchronized void show(String scope, FloatingText text, boolean replace, boolean silent) {
		if (scope == null || text == null) return;
		if (!replace && get(scope, text.id()) != null) return;
		SCOPES.computeIfAbsent(scope, k -> new HashMap<>()).put(text.id(), new Shown(text, until(text)));
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		if (silent || core == null || !scope.startsWith("p:")) return;
		ServerPlayer owner = core.server().m_6846_().m_11259_(UUID.fromString(scope.substring(2)));
		if (owner != null) owner.m_240418_(Component.m_237113_(text.text()), true);
	}

	/** Shows a global text to the players within the radius of the victim, the attacker included. */
	public static synchronized void showNearby(FloatingText text, LivingEntity victim, LivingEntity attacker, double radius) {
		show("g", text, true, false);
		if (victim == null || victim.m_20194_() == null) return;
		double r2 = radius * radius;
		for (ServerPlayer p : victim.m_20194_().m_6846_().m_11314_()) {
			if (p == attacker || p.m_20280_(victim) <= r2) p.m_240418_(Component.m_237113_(text.text()), true);
		}
	}
}

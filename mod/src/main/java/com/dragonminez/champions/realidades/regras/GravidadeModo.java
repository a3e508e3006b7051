/*
 * Holds an extra gravity amount per player and serves it through extra, which instalar plugs into
 * GravityLogic.extraModo. Amounts set with servidor live in a concurrent map keyed by UUID.
 * cliente keeps one UUID, amount and expiry time in volatile fields. extra reads either that
 * single slot or the map, depending on the player's level check, and returns 0.0 when nothing
 * applies.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.server.util.GravityLogic;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class GravidadeModo {

	private GravidadeModo() {
	}

	private static final Map<UUID, Double> SERVIDOR = new ConcurrentHashMap<>();
	private static volatile UUID clienteUuid;
	private static volatile double clienteExtra;
	private static volatile long clienteAte;

	public static void instalar() {
		// The hook is installed only when none is set, so an existing hook is kept and repeat
		// calls do nothing.
		if (GravityLogic.extraModo == null) GravityLogic.extraModo = GravidadeModo::extra;
	}

	public static double extra(Player p) {
		if (p == null) return 0.0;
		if (p.m_9236_().m_5776_()) {
			// The single slot counts only for its own UUID and only before clienteAte, so ate =
			// now + 500 gives the amount for half a second.
			return p.m_20148_().equals(clienteUuid) && System.currentTimeMillis() < clienteAte ? clienteExtra : 0.0;
		}
		Double v = SERVIDOR.get(p.m_20148_());
		return v == null ? 0.0 : v;
	}

	public static void servidor(UUID uuid, double extra) {
		if (uuid == null) return;
		// Zero, negative, NaN or infinite amounts remove the entry instead of storing it.
		if (extra > 0 && Double.isFinite(extra)) SERVIDOR.put(uuid, extra);
		else SERVIDOR.remove(uuid);
	}

	public static double servidor(UUID uuid) {
		Double v = uuid == null ? null : SERVIDOR.get(uuid);
		return v == null ? 0.0 : v;
	}

	public static void cliente(UUID uuid, double extra, long ate) {
		clienteUuid = uuid;
		clienteExtra = extra > 0 && Double.isFinite(extra) ? extra : 0.0;
		clienteAte = clienteExtra > 0 ? ate : 0L;
	}

	public static void limparServidor() {
		SERVIDOR.clear();
	}

	public static void limparCliente() {
		clienteUuid = null;
		clienteExtra = 0.0;
		clienteAte = 0L;
	}
}

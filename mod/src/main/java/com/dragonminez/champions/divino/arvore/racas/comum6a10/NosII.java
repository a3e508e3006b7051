/*
 * Keeps two pieces of shared static state in concurrent maps: which node ids each player UUID has
 * switched on, and each player's ability cooldown deadlines, keyed as "uuid|ability". vale and
 * habilidadeVale combine that state with the catalog entry and the server config. num reads a
 * node's config number with a fallback. esquecerTudo empties both maps.
 */
package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreCatalogo;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreConfig;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NosII {

	private NosII() {}

	private static final Map<UUID, Set<String>> LIGADOS = new ConcurrentHashMap<>();
	private static final Map<String, Long> RECARGAS = new ConcurrentHashMap<>();

	public static void ligar(UUID uuid, String no) {
		if (uuid == null || no == null) return;
		// compute builds the set on first use inside the map's atomic update, so two concurrent
		// ligar calls for one UUID cannot lose an entry.
		LIGADOS.compute(uuid, (u, s) -> { if (s == null) s = ConcurrentHashMap.newKeySet(); s.add(no); return s; });
	}

	public static void desligar(UUID uuid, String no) {
		if (uuid == null || no == null) return;
		// Returning null from computeIfPresent removes the UUID key when its last node goes, so no
		// empty sets stay behind.
		LIGADOS.computeIfPresent(uuid, (u, s) -> { s.remove(no); return s.isEmpty() ? null : s; });
	}

	public static boolean ligado(UUID uuid, String no) {
		Set<String> s = uuid == null ? null : LIGADOS.get(uuid);
		return s != null && s.contains(no);
	}

	public static boolean vale(UUID uuid, String no, boolean pvp) {
		if (!ligado(uuid, no)) return false;
		NoDivino nd = ArvoreCatalogo.no(no);
		ArvoreConfig cfg = ArvoreConfig.servidor();
		// With pvp false the PvP flag is not checked, so a node that is active but off for PvP
		// still counts outside PvP.
		return nd != null && cfg.ativa && cfg.noAtivo(nd) && (!pvp || cfg.noPvpAtivo(nd));
	}

	public static boolean habilidadeVale(String habilidade, boolean pvp) {
		NoDivino nd = ArvoreCatalogo.no(habilidade);
		ArvoreConfig cfg = ArvoreConfig.servidor();
		return nd != null && cfg.ativa && cfg.habilidadesAtivo
				&& cfg.noAtivo(nd) && (!pvp || cfg.noPvpAtivo(nd));
	}

	public static double num(String no, String chave, boolean pvp, double base, double bonusPvp) {
		NoDivino nd = ArvoreCatalogo.no(no);
		// The fallback is picked before the lookup: bonusPvp when pvp is true, otherwise base. It
		// is returned as-is for unknown nodes and passed to numero otherwise.
		double padrao = pvp ? bonusPvp : base;
		return nd == null ? padrao : ArvoreConfig.servidor().numero(nd, chave, pvp, padrao);
	}

	public static long recargaMs(UUID uuid, String habilidade, long agoraMs) {
		Long ate = uuid == null ? null : RECARGAS.get(uuid + "|" + habilidade);
		// Stored values are absolute deadlines, and the remainder is clamped at zero: a deadline
		// of 5000 with now 3000 gives 2000, and with now 6000 gives 0.
		return ate == null ? 0L : Math.max(0L, ate - agoraMs);
	}

	public static void recarregar(UUID uuid, String habilidade, long agoraMs, long recargaMs) {
		if (uuid == null || habilidade == null) return;
		// Expired entries are purged only once the map holds more than 512 keys. Stale keys left
		// in between still read as 0 through the clamp in recargaMs.
		if (RECARGAS.size() > 512) RECARGAS.values().removeIf(ate -> ate <= agoraMs);
		// A non-positive duration clears the cooldown instead of storing a deadline that has
		// already passed.
		if (recargaMs > 0L) RECARGAS.put(uuid + "|" + habilidade, agoraMs + recargaMs);
		else RECARGAS.remove(uuid + "|" + habilidade);
	}

	public static void esquecerTudo() {
		LIGADOS.clear();
		RECARGAS.clear();
	}
}

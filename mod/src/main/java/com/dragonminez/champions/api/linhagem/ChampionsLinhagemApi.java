/*
 * A static facade that outside code can call with a player name or UUID string to read and change
 * one player's lineage tree, points, receipts, respecs and suspension flags. Most methods resolve
 * an online player through player(), load stats through dados(), call the lineage services, and
 * resync the client after changing RacialTreeData. Every outcome is recorded in the shared
 * lastError field: the ok overloads clear it, while erro, erroInt and the lookup helpers fill it.
 * A caller checks lastError straight after a call to tell a failure from a legitimate false, zero
 * or empty result.
 */
package com.dragonminez.champions.api.linhagem;

import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.linhagem.LinhagemArvore;
import com.dragonminez.champions.linhagem.LinhagemConfig;
import com.dragonminez.champions.linhagem.LinhagemConsulta;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.LinhagemRecibos;
import com.dragonminez.champions.linhagem.LinhagemRede;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.RacialTreeData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsLinhagemApi {

	private ChampionsLinhagemApi() {}

	/**
	 * An empty string means the most recent call that touched it succeeded. Any later call
	 * overwrites it, so it has to be read right after the call of interest.
	 */
	private static volatile String lastError = "";

	public static String lastError() { return lastError; }


	public static String tree(String player) {
		ServerPlayer p = player(player);
		if (p == null) return "";
		// A negative race index means there is no tree. That still counts as success and returns
		// an empty string.
		int r = LinhagemIds.racaDe(p);
		return ok(r < 0 ? "" : LinhagemIds.RACAS[r]);
	}

	public static boolean isUnlocked(String player, String nodeId) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		// The node id is resolved against this player, and a negative result is rejected before
		// the bitset is checked.
		int no = no(p, nodeId);
		return no >= 0 && ok(LinhagemArvore.tem(d.getRacialTree().desbloqueadas(), no));
	}

	public static int points(String player) {
		StatsData d = dados(player(player));
		return d == null ? 0 : ok(d.getRacialTree().livres());
	}

	public static int totalPoints(String player) {
		StatsData d = dados(player(player));
		return d == null ? 0 : ok(d.getRacialTree().total());
	}

	public static int spentPoints(String player) {
		StatsData d = dados(player(player));
		return d == null ? 0 : ok(d.getRacialTree().gasto());
	}

	public static boolean setPoints(String player, int points) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		RacialTreeData t = d.getRacialTree();
		// The request is turned into a delta from the current free points; for example, 10 free
		// and a request of 5 gives -5, and a request of -3 is clamped to 0, giving -10.
		// ajustarPontos may cap the change, so success is judged by comparing the final free count
		// with the target.
		t.ajustarPontos(Math.max(0, points) - t.livres());
		LinhagemRede.sync(p, d, (byte) 0);
		return t.livres() == Math.max(0, points) ? ok(true) : erro("o ajuste chegou ao limite (999)");
	}

	public static boolean addPoints(String player, int delta) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		// ajustarPontos returns the amount actually applied. The client is synced even when only
		// part of the delta was applied.
		int mudou = d.getRacialTree().ajustarPontos(delta);
		LinhagemRede.sync(p, d, (byte) 0);
		return mudou == delta ? ok(true) : erro("ajustado só " + mudou + " de " + delta);
	}

	public static boolean unlockNode(String player, String nodeId) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		int raca = LinhagemIds.racaDe(p);
		int no = no(p, nodeId);
		// The race is checked before the node because the node error message indexes RACAS with
		// the race.
		if (raca < 0) return erro("sem árvore (sem personagem ou Linhagem desligada)");
		if (no < 0) return erro("nó inválido para a árvore " + LinhagemIds.RACAS[raca] + ": " + nodeId);
		if (!LinhagemConfig.habilitada(LinhagemIds.global(raca, no)))
			return erro("a passiva está desligada na config");
		RacialTreeData t = d.getRacialTree();
		// The stored tree is switched to the player's current race before the unlocked check, so
		// that check reads the right tree. Unlike the other mutators, this method does not call
		// LinhagemRede.sync itself; it hands the new nodes to LinhagemServico.desbloqueouAdmin.
		t.trocarArvore(raca);
		if (LinhagemArvore.tem(t.desbloqueadas(), no)) return erro("já desbloqueado");
		long novos = t.forcarDesbloqueio(no);
		if (novos == 0L) return erro("o ajuste de PR chegou ao limite");
		LinhagemServico.desbloqueouAdmin(p, novos, "admin");
		return ok(true);
	}

	public static boolean lockNode(String player, String nodeId) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		int no = no(p, nodeId);
		if (no < 0) return erro("nó inválido: " + nodeId);
		// A zero return means nothing was turned off. Otherwise the service recomputes the
		// player's state, and then the client is synced.
		long apagados = d.getRacialTree().bloquear(no);
		if (apagados == 0L) return erro("o nó não estava aceso");
		LinhagemServico.atualizar(p);
		LinhagemRede.sync(p, d, (byte) 0);
		return ok(true);
	}


	public static String listReceipts(String player) {
		StatsData d = dados(player(player));
		if (d == null) return "";
		// The output is "receipt=points" entries joined by ';'. No receipts gives an empty string,
		// which still counts as success.
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Integer> e : d.getRacialTree().recibos().entrySet()) {
			if (b.length() > 0) b.append(';');
			b.append(e.getKey()).append('=').append(e.getValue());
		}
		return ok(b.toString());
	}


	public static boolean grantReceipt(String player, String receipt, int points) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		if (!RacialTreeData.reciboValido(receipt)) return erro("recibo inválido: " + receipt);
		// A negative points value selects the default for this receipt from the configured points.
		// Zero is granted as zero.
		int pr = points < 0 ? LinhagemRecibos.pontosPadrao(receipt, LinhagemConfig.get().pontos) : points;
		if (!d.getRacialTree().conceder(receipt, pr)) return erro("recibo repetido ou limite de recibos");
		LinhagemRede.sync(p, d, (byte) 0);
		return ok(true);
	}

	public static boolean revokeReceipt(String player, String receipt) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		if (!d.getRacialTree().revogar(receipt)) return erro("o personagem não tem o recibo " + receipt);
		LinhagemServico.atualizar(p);
		LinhagemRede.sync(p, d, (byte) 0);
		return ok(true);
	}

	public static int grantUpTo(String player, String source, int rank) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return 0;
		LinhagemConfig.Pontos pts = LinhagemConfig.get().pontos;
		// Only "prestige", in any case, uses the prestige amount. Every other source, including
		// null, uses the mastery amount.
		int pr = "prestige".equalsIgnoreCase(source) ? pts.prestige : pts.mastery;
		int novos = LinhagemRecibos.ateRank(d.getRacialTree(), source, rank, pr);
		// The client is synced only when at least one receipt was newly granted.
		if (novos > 0) LinhagemRede.sync(p, d, (byte) 0);
		return ok(novos);
	}


	public static boolean canRespec(String player) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		// A null block key means nothing currently prevents a respec.
		return d != null && ok(CharacterSlotGuards.blockKey(p, d) == null);
	}

	public static boolean respec(String player, String reason) {
		ServerPlayer p = player(player);
		if (p == null) return false;
		// A blank or null reason becomes "zeni". The third argument is false only for "admin".
		String m = reason == null || reason.isBlank() ? "zeni" : reason.trim();
		return LinhagemServico.redistribuir(p, m, !"admin".equalsIgnoreCase(m)) ? ok(true) : erro("em luta ou em cena");
	}

	public static int respecCount(String player) {
		StatsData d = dados(player(player));
		return d == null ? 0 : ok(d.getRacialTree().respecs());
	}

	/**
	 * respecPrice and respecCommand read the config directly and leave lastError untouched.
	 */
	public static String respecPrice() { return Long.toString(LinhagemConfig.get().respec.zeni); }

	public static String respecCommand() { return LinhagemConfig.get().respec.comando; }


	public static boolean setEnabledForPlayer(String player, boolean enabled) {
		ServerPlayer p = player(player);
		if (p == null) return false;
		// The service takes a suspend flag, so enabled is inverted.
		LinhagemServico.suspenderJogador(p, !enabled);
		return ok(true);
	}

	public static boolean isEnabledForPlayer(String player) {
		ServerPlayer p = player(player);
		return p != null && ok(!LinhagemServico.suspensa(p));
	}

	public static boolean setEnabledForWorld(String dimension, boolean enabled) {
		MinecraftServer s = servidor();
		if (s == null) return false;
		if (dimension == null || dimension.isBlank()) return erro("dimensão vazia");
		LinhagemServico.suspenderMundo(dimension, !enabled, s);
		return ok(true);
	}

	public static boolean isEnabledForWorld(String dimension) {
		// Unlike the setter, this skips the server check and does not update lastError.
		return !LinhagemServico.mundoSuspenso(dimension);
	}

	public static boolean setEnabledForInstance(String instanceId, boolean enabled) {
		MinecraftServer s = servidor();
		if (s == null) return false;
		if (instanceId == null || instanceId.isBlank()) return erro("instância vazia");
		LinhagemServico.suspenderInstancia(instanceId, !enabled, s);
		return ok(true);
	}

	public static boolean isEnabledForInstance(String instanceId) {
		return !LinhagemServico.instanciaSuspensa(instanceId);
	}

	public static String activePassives(String player) {
		ServerPlayer p = player(player);
		return p == null ? "" : ok(String.join(",", LinhagemConsulta.ativas(p)));
	}

	public static int activeCount(String player) {
		ServerPlayer p = player(player);
		return p == null ? 0 : ok(LinhagemConsulta.ativas(p).size());
	}

	public static int charges(String player, String passiveId) {
		ServerPlayer p = player(player);
		return p == null ? 0 : ok(LinhagemConsulta.cargas(p, passiveId));
	}

	public static int maxCharges(String player, String passiveId) {
		ServerPlayer p = player(player);
		return p == null ? 0 : ok(LinhagemConsulta.cargasMax(p, passiveId));
	}

	public static int cooldownTicks(String player, String passiveId) {
		ServerPlayer p = player(player);
		return p == null ? 0 : ok(LinhagemConsulta.recarga(p, passiveId));
	}

	public static int windowTicks(String player, String passiveId) {
		ServerPlayer p = player(player);
		return p == null ? 0 : ok(LinhagemConsulta.janela(p, passiveId));
	}

	public static boolean inFight(String player) {
		ServerPlayer p = player(player);
		return p != null && ok(LinhagemConsulta.emLuta(p));
	}

	public static boolean deathSaveUsed(String player) {
		ServerPlayer p = player(player);
		return p != null && ok(LinhagemConsulta.salvouNaLuta(p));
	}

	public static String stateJson(String player) {
		ServerPlayer p = player(player);
		return p == null ? "" : ok(LinhagemConsulta.json(p));
	}

	public static boolean isPassiveEnabled(String passiveId) {
		// An unknown id gives a negative global index and therefore false. lastError is not
		// updated.
		int g = LinhagemIds.globalDe(passiveId);
		return g >= 0 && LinhagemConfig.habilitada(g);
	}


	public static int reload() {
		MinecraftServer s = servidor();
		if (s == null) return -1;
		int n = LinhagemServico.recarregar(s);
		// -1 is returned both when there is no server and when the file is invalid; lastError
		// tells the two apart.
		return n < 0
				? erroInt("racial_passives.json inválido: a sessão segue com o padrão do jar", -1)
				: ok(n);
	}

	public static boolean sync(String player) {
		ServerPlayer p = player(player);
		StatsData d = dados(p);
		if (d == null) return false;
		LinhagemRede.sync(p, d, (byte) 0);
		return ok(true);
	}


	/**
	 * Returns null and sets lastError when there is no running server or when the server's check
	 * fails. Every player lookup passes through here first.
	 */
	private static MinecraftServer servidor() {
		MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
		if (s == null) {
			lastError = "servidor parado";
			return null;
		}
		if (!s.m_18695_()) {
			lastError = "fora da thread do servidor";
			return null;
		}
		return s;
	}

	static ServerPlayer player(String nameOrUuid) {
		MinecraftServer s = servidor();
		if (s == null) return null;
		if (nameOrUuid == null || nameOrUuid.isBlank()) {
			lastError = "jogador vazio";
			return null;
		}
		String v = nameOrUuid.trim();
		ServerPlayer p = null;
		// A UUID match is tried first. A string that is not a UUID throws IllegalArgumentException
		// and falls through to the name lookup. A well-formed UUID with no online match is also
		// retried as a name.
		try {
			p = s.m_6846_().m_11259_(UUID.fromString(v));
		} catch (IllegalArgumentException ignored) {
		}
		if (p == null) p = s.m_6846_().m_11255_(v);
		if (p == null) lastError = "jogador offline: " + v;
		return p;
	}

	private static StatsData dados(ServerPlayer p) {
		if (p == null) return null;
		// The capability can be absent, for example before the stats are attached. That case
		// returns null with a message.
		StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
		if (d == null) lastError = "sem dados de personagem";
		return d;
	}

	// Accepts a passive id (a.b.c), a "column.index" pair or a raw node index.
	private static int no(ServerPlayer p, String id) {
		if (id == null) return -1;
		// Input is trimmed and lowercased. "." and "" produce no usable number and end as -1.
		String s = id.trim().toLowerCase(Locale.ROOT);
		String[] partes = s.split("\\.");
		try {
			if (partes.length == 3) return LinhagemConsulta.noDe(p, s);
			if (partes.length == 2) {
				int c = Integer.parseInt(partes[0]);
				int i = Integer.parseInt(partes[1]);
				// The column must be 0 to 3 and the index 0 to 4; for example, "1.3" maps to
				// LinhagemIds.no(1, 3).
				return c < 0 || c >= 4 || i < 0 || i >= 5 ? -1 : LinhagemIds.no(c, i);
			}
			if (partes.length != 1) return -1;
			int n = Integer.parseInt(partes[0]);
			// A single number is taken as a raw index in 0 to 19; any other count of parts is
			// rejected.
			return n < 0 || n >= 20 ? -1 : n;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The boolean and int overloads keep primitive returns unboxed, and overload resolution picks
	 * them for literal and primitive arguments.
	 */
	private static <T> T ok(T v) {
		lastError = "";
		return v;
	}

	private static boolean ok(boolean v) {
		lastError = "";
		return v;
	}

	private static int ok(int v) {
		lastError = "";
		return v;
	}

	/**
	 * Always returns false, so boolean methods can return the call directly.
	 */
	private static boolean erro(String motivo) {
		lastError = motivo;
		return false;
	}

	private static int erroInt(String motivo, int v) {
		lastError = motivo;
		return v;
	}
}

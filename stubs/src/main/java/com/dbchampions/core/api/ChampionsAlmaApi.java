// Replacement for the core mod's API: the public soul (alma) calls, over the server object's vault.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.alma.AlmaRegras;
import com.dbchampions.core.api.model.alma.AlmaView;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.soul.SoulService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerPlayer;

/**
 * Reads answer null (or 0, or "") while no server runs; actions answer PROVIDER_UNAVAILABLE then,
 * and WRONG_THREAD off the server thread.
 */
public final class ChampionsAlmaApi {
	private ChampionsAlmaApi() {
	}

	private static SoulService almas() {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		return core == null ? null : core.souls();
	}

	public static boolean disponivel() {
		return almas() != null;
	}

	private static ResultCode acao(ServerPlayer jogador) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		if (core == null) return ResultCode.PROVIDER_UNAVAILABLE;
		if (jogador == null) return ResultCode.INVALID;
		return core.server().m_18695_() ? null : ResultCode.WRONG_THREAD;
	}

	public static AlmaView.Perfil perfil(ServerPlayer jogador) {
		SoulService s = almas();
		return s == null || jogador == null ? null : s.perfil(jogador.m_20148_());
	}

	public static AlmaView.Alma alma(UUID dono, String almaId) {
		SoulService s = almas();
		return s == null ? null : s.alma(dono, almaId);
	}

	public static AlmaView.Elo elo(ServerPlayer jogador) {
		SoulService s = almas();
		return s == null || jogador == null ? null : s.elo(jogador.m_20148_());
	}

	public static AlmaView.Cotacao cotacao(ServerPlayer jogador, String almaId) {
		SoulService s = almas();
		return s == null || jogador == null ? null : s.cotacao(jogador.m_20148_(), almaId);
	}

	/** The NPC profile the catalogue gives the definition; "" without one. */
	public static String perfilNpc(String definicao) {
		SoulService s = almas();
		return s == null ? "" : s.perfilNpc(definicao);
	}

	public static ResultCode equiparElo(ServerPlayer jogador, AlmaView.SlotElo slot, String alma, String operacao) {
		ResultCode r = acao(jogador);
		return r != null ? r : almas().equipar(jogador.m_20148_(), slot, alma, operacao);
	}

	public static ResultCode despertar(ServerPlayer jogador, String alma, int estrelaNova, String cotacao, String operacao) {
		ResultCode r = acao(jogador);
		return r != null ? r : almas().despertar(jogador.m_20148_(), alma, estrelaNova, cotacao, operacao);
	}

	public static ResultCode dissolver(ServerPlayer jogador, String alma, String operacao) {
		ResultCode r = acao(jogador);
		return r != null ? r : almas().dissolver(jogador.m_20148_(), alma, operacao);
	}

	public static ResultCode treinar(ServerPlayer jogador, String alma, long xp, String operacao) {
		ResultCode r = acao(jogador);
		return r != null ? r : almas().treinar(jogador.m_20148_(), alma, xp, operacao);
	}

	public static ResultCode marcarVista(ServerPlayer jogador, String alma) {
		ResultCode r = acao(jogador);
		return r != null ? r : almas().marcarVista(jogador.m_20148_(), alma);
	}

	public static ResultCode creditarFragmentos(UUID dono, long quantidade, String recibo) {
		SoulService s = almas();
		return s == null ? ResultCode.PROVIDER_UNAVAILABLE : s.creditarFragmentos(dono, quantidade, recibo);
	}

	public static ResultCode creditarVinculo(UUID dono, String almaId, long xp, String recibo) {
		SoulService s = almas();
		return s == null ? ResultCode.PROVIDER_UNAVAILABLE : s.creditarVinculo(dono, almaId, xp, recibo);
	}

	public static void ganharVinculo(UUID dono, String almaId, long xp, String fonte) {
		SoulService s = almas();
		if (s != null) s.ganharVinculo(dono, almaId, xp);
	}

	public static boolean provaFeita(String almaId, int estrela) {
		SoulService s = almas();
		return s != null && s.provaFeita(almaId, estrela);
	}

	public static ResultCode registrarProva(String almaId, int estrelaNova, String recibo) {
		SoulService s = almas();
		return s == null ? ResultCode.PROVIDER_UNAVAILABLE : s.registrarProva(almaId, estrelaNova, recibo);
	}

	public static long recargaAte(UUID dono, String chave) {
		SoulService s = almas();
		return s == null ? 0L : s.recargaAte(dono, chave);
	}

	public static void marcarRecarga(UUID dono, String chave, long ateEpochMs) {
		SoulService s = almas();
		if (s != null) s.marcarRecarga(dono, chave, ateEpochMs);
	}

	/** Who tells how many echo slots (0 to 2) an account has open. */
	public static void registrarEcos(ToIntFunction<UUID> provedor) {
		SoulService.INSTANCE.registrarEcos(provedor);
	}

	/** Checks the balance in use again; one line per problem, or one line saying it is fine. */
	public static List<String> recarregarConfig() {
		List<String> erros = AlmaRegras.balanco().validar();
		List<String> l = new ArrayList<>();
		if (erros.isEmpty()) l.add("almas (Core): ok");
		for (String e : erros) l.add("ERRO almas (Core): " + e);
		return l;
	}
}

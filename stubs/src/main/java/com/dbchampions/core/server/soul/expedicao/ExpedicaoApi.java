// Replacement for the core mod's API: the expedition calls, over the server object's soul vault.
package com.dbchampions.core.server.soul.expedicao;

import com.dbchampions.core.api.ResultCode;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

/**
 * While no server (or no soul vault) runs the projection says only that expeditions are off, and
 * actions answer PROVIDER_UNAVAILABLE; off the server thread they answer WRONG_THREAD.
 */
public final class ExpedicaoApi {
	private ExpedicaoApi() {
	}

	public static JsonObject projecao(ServerPlayer jogador) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		if (core == null || core.souls() == null || jogador == null) {
			JsonObject o = new JsonObject();
			o.addProperty("ligada", false);
			return o;
		}
		return ExpedicaoServico.INSTANCE.projecao(core.souls(), jogador.m_20148_());
	}

	private static ExpedicaoServico.Resposta recusa(ChampionsCoreServer core, ServerPlayer jogador) {
		if (core == null || core.souls() == null) return new ExpedicaoServico.Resposta(ResultCode.PROVIDER_UNAVAILABLE, "indisponivel");
		if (jogador == null) return new ExpedicaoServico.Resposta(ResultCode.INVALID, "indisponivel");
		return core.server().m_18695_() ? null : new ExpedicaoServico.Resposta(ResultCode.WRONG_THREAD, "indisponivel");
	}

	public static ExpedicaoServico.Resposta enviar(ServerPlayer jogador, String alma, String rota, String moeda,
			String operacao) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		ExpedicaoServico.Resposta r = recusa(core, jogador);
		return r != null ? r : ExpedicaoServico.INSTANCE.enviar(core.souls(), jogador.m_20148_(), alma, rota, moeda, operacao);
	}

	public static ExpedicaoServico.Resposta receber(ServerPlayer jogador, String partida) {
		ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
		ExpedicaoServico.Resposta r = recusa(core, jogador);
		return r != null ? r : ExpedicaoServico.INSTANCE.receber(core.souls(), jogador.m_20148_(), partida);
	}
}

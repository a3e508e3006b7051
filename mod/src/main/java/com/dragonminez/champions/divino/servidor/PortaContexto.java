package com.dragonminez.champions.divino.servidor;

import com.dragonminez.champions.divino.ContextoDivino;

import net.minecraft.server.level.ServerPlayer;

/**
 * Acesso de leitura ao contexto divino de um jogador no servidor.
 */
public final class PortaContexto {

	private PortaContexto() {
	}

	/** Contexto da sessão ativa, ou null sem sessão ou em treino. */
	public static ContextoDivino de(ServerPlayer sp) {
		if (sp == null) return null;
		Ctx c = DivinoServico.ctx(sp.m_20148_());
		if (c == null || c.sessao == null || c.sessao.treino) return null;
		// Same filter as PonteTroca: the clock is refreshed before the context is returned, so
		// readers see current time.
		c.agora = DivinoServico.agora();
		return c;
	}

}

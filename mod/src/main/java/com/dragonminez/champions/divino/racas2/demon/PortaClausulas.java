package com.dragonminez.champions.divino.racas2.demon;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.racas2.comum.PonteII;

import java.util.UUID;

/// Abre as cláusulas de um alvo e cobra os juros pela técnica usada.
public final class PortaClausulas {

	private PortaClausulas() {
	}

	/// Troca as cláusulas de `alvo` pelas três novas, valendo `ateMs` a partir de agora, com a posição, o id de rede e a
	/// distância de referência do alvo.
	public static void tres(ContextoDivino c, EstadoClausulas e, UUID alvo, boolean jogador, long ateMs) {
		// One timestamp serves all three clauses, so they share their start and end.
		long agora = c.agoraMs();
		// As cláusulas antigas do alvo dão lugar às novas.
		e.clausulas.removeIf(cl -> cl.alvo.equals(alvo));
		ContextoDivino.Posicao onde = c.posicaoDe(alvo);
		for (int tipo : new int[]{EstadoClausulas.REPETICAO, EstadoClausulas.FUGA, EstadoClausulas.GOLPE_FORTE}) {
			EstadoClausulas.Clausula cl = new EstadoClausulas.Clausula(alvo, tipo, jogador, agora, agora + ateMs);
			cl.livre = true;
			// With no known position the coordinates stay at 0.
			if (onde != null) { cl.x = onde.x(); cl.y = onde.y(); cl.z = onde.z(); }
			cl.rede = PonteII.idRede(c, alvo);
			cl.distRef = c.distanciaAte(alvo);
			cl.distRefEm = agora;
			e.clausulas.add(cl);
			e.contagens.somar("clausula");
			// The count passed is the size of the whole list, across all targets.
			c.evento(100, tipo, e.clausulas.size());
		}
	}

	/// Cobra os juros por uma cláusula de repetição que começa e vence agora, pela chave de recarga da técnica usada.
	public static void juros(DeusDemonio demônio, ContextoDivino c, EstadoClausulas e, UUID alvo, boolean jogador,
							 GanchosII.TecnicaUsada quê) {
		long agora = c.agoraMs();
		// This clause starts and ends at the same instant and is never added to e.clausulas. It
		// only carries the target and type into juros.
		demônio.juros(c, e, new EstadoClausulas.Clausula(alvo, EstadoClausulas.REPETICAO, jogador, agora, agora),
				DeusDemonio.chaveRecarga(quê));
	}
}

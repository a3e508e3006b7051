package com.dragonminez.champions.torneio.cliente;

import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Os sons que saem de uma mudança de estado do {@link TorneioClienteEstado}: a inscrição
 * confirmada e a chamada para a partida.
 */
public final class TorneioSonsGatilho {
	private TorneioSonsGatilho() {
	}

	/** A última situação vista em cada torneio, para saber o que mudou entre duas listas. */
	private static final Map<Integer, Byte> SITUACAO = new HashMap<>();
	/**
	 * False until a list has been recorded, so the first list after a reset only fills SITUACAO
	 * and never plays a sound.
	 */
	private static boolean conhece;
	/**
	 * Compared by reference, so only a newly published list object is processed again. Other state
	 * changes skip straight to the call check.
	 */
	private static Object listaVista;
	private static UUID chamadaDe;

	public static void instalar() {
		TorneioClienteEstado.ouvir(TorneioSonsGatilho::mudou);
	}

	static void mudou() {
		List<TorneioResumo> lista = TorneioClienteEstado.torneios();
		if (lista != listaVista) {
			listaVista = lista;
			if (lista.isEmpty() && TorneioClienteEstado.partida() == null) {
				// Sem dados: esquece o que viu, para a próxima lista não tocar nada.
				SITUACAO.clear();
				conhece = false;
			} else {
				boolean inscreveu = false;
				for (TorneioResumo t : lista) {
					// put returns the previous situation. A tournament seen for the first time
					// gives null and never triggers the sound.
					Byte antes = SITUACAO.put(t.id(), t.minhaSituacao());
					// Só toca quando um torneio já conhecido passa de "nada" a inscrito ou check-in.
					if (conhece && antes != null && antes == 0
							&& (t.minhaSituacao() == 1
							|| t.minhaSituacao() == 2)) {
						inscreveu = true;
					}
				}
				// Set after the loop, so changes inside the very first list are recorded but stay
				// silent.
				conhece = true;
				// Several tournaments changing at once still play the sound only once.
				if (inscreveu) TorneioSons.tocar(TorneioSons.INSCRICAO);
			}
		}

		// A chamada toca uma vez por partida.
		PartidaVista p = TorneioClienteEstado.partida();
		// Forgetting the match when it disappears lets the same match id ring again if it comes
		// back.
		if (p == null) {
			chamadaDe = null;
			return;
		}
		// Only in phase 0 and only when the player has a side in the match.
		if (p.fase() == 0 && p.meuLado() != 0
				&& !p.partidaId().equals(chamadaDe)) {
			chamadaDe = p.partidaId();
			TorneioSons.tocar(TorneioSons.CHAMADA);
		}
	}
}

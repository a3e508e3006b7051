package com.dragonminez.champions.mundo.patrulha;

import com.dragonminez.champions.mundo.nucleo.FendaCiclo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

// leitura do estado da Patrulha pra outros sistemas; nunca mexe em nada, so le.
public final class PatrulhaHoje {
	private PatrulhaHoje() {}

	// ids dos pontos configurados
	public static List<String> pontos() {
		// Failures give an empty list, so callers work while the patrulha is down.
		List<String> out = new ArrayList<>();
		try {
			for (PatrulhaConfig.Ponto p : PatrulhaConfig.get().pontos) {
				if (p == null || p.id == null || p.id.isBlank()) continue;
				out.add(p.id);
			}
		} catch (RuntimeException | LinkageError ignored) { /* patrulha fora do ar = nada a ler */ }
		return out;
	}

	// [dim, x, y, z, planeta] do ponto
	public static Object[] posicao(String id) {
		PatrulhaConfig.Ponto p = id == null ? null : PatrulhaConfig.get().ponto(id);
		// Null for an unknown or null id. A null planeta becomes "".
		return p == null ? null : new Object[]{p.dim, p.x, p.y, p.z, p.planeta == null ? "" : p.planeta};
	}

	public static String nome(ServerPlayer quem, String id) {
		PatrulhaConfig.Ponto p = id == null ? null : PatrulhaConfig.get().ponto(id);
		if (p == null) return "";
		// A blank name falls back to the id. Without a player the "pt_br" text is used, and a text
		// failure returns the untranslated name.
		String n = p.nome != null && !p.nome.isBlank() ? p.nome : p.id;
		try {
			return quem == null ? PatrulhaTextos.nomePonto("pt_br", n)
					: PatrulhaTextos.nomePonto(quem, n);
		} catch (RuntimeException | LinkageError ignored) { return n; }
	}

	// ha Fenda MAIOR viva (nao eco, nao encerrada) fora de SINAIS, CONSEQUENCIA e ENCERRADA?
	public static boolean fendaMaiorAtiva() {
		try {
			for (PatrulhaFenda f : PatrulhaDiretor.FENDAS.values()) {
				if (f == null || f.encerrada || f.ehEco() || !"maior".equals(f.classe)) continue;
				FendaCiclo.Fase fase = f.faseEnum();
				if (fase == FendaCiclo.Fase.SINAIS || fase == FendaCiclo.Fase.CONSEQUENCIA
						|| fase == FendaCiclo.Fase.ENCERRADA) continue;
				return true;
			}
		} catch (RuntimeException | LinkageError ignored) {
		}
		return false;
	}

	// id do ponto da primeira Fenda MAIOR nao encerrada e nao eco, ou "" se nao ha
	public static String pontoFendaMaior() {
		try {
			for (PatrulhaFenda f : PatrulhaDiretor.FENDAS.values()) {
				if (f == null || f.encerrada || f.ehEco() || !"maior".equals(f.classe)) continue;
				return f.ponto;
			}
		} catch (RuntimeException | LinkageError ignored) {
		}
		return "";
	}

}

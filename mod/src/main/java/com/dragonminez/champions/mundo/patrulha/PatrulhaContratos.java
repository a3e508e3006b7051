package com.dragonminez.champions.mundo.patrulha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.server.level.ServerPlayer;

// contratos semanais: a semana sorteia N do pool e o mesmo sorteio vale pra todo mundo.
final class PatrulhaContratos {
	private PatrulhaContratos() {}

	// mesmos contratos da semana pra todo mundo (seed pela semana)
	static List<PatrulhaConfig.Contrato> daSemana(String semana) {
		PatrulhaConfig c = PatrulhaConfig.get();
		List<PatrulhaConfig.Contrato> pool = new ArrayList<>(c.contratos.pool);
		List<PatrulhaConfig.Contrato> out = new ArrayList<>();
		// The seed depends only on the week string, so everyone gets the same draw that week.
		// Reordering or resizing the pool changes it.
		Random r = new Random((long) semana.hashCode() * 31L + 7L);
		// The clamp makes a negative porSemana draw nothing and never draws more than the pool
		// holds. Removing each pick prevents repeats.
		int n = Math.max(0, Math.min(c.contratos.porSemana, pool.size()));
		for (int i = 0; i < n; i++) out.add(pool.remove(r.nextInt(pool.size())));
		return out;
	}

	// soma progresso nos contratos do tipo na semana atual; ao bater a meta paga na hora
	static void progredir(ServerPlayer p, String tipo, int qtd) {
		if (p == null || qtd <= 0) return;
		PatrulhaContas.Conta conta = PatrulhaContas.conta(p.m_20148_());
		for (PatrulhaConfig.Contrato ct : daSemana(conta.semana)) {
			if (!ct.tipo.equals(tipo)) continue;
			int antes = conta.contratos.getOrDefault(ct.id, 0);
			// Finished contracts are skipped and progress is capped at meta, so extra qtd is
			// discarded.
			if (antes >= ct.meta) continue;
			int agora = Math.min(ct.meta, antes + qtd);
			conta.contratos.put(ct.id, agora);
			PatrulhaContas.marcar();
			// add returns false once the id is paid, so a contract pays at most once per week.
			if (agora >= ct.meta && conta.contratosPagos.add(ct.id)) {
				PatrulhaAvisos.contrato(p, ct.tipo, ct.meta);
				PatrulhaPagamentos.pagarContrato(p, conta, ct);
			}
		}
	}

	/**
	 * Counts finished contracts among this week's draw. Stored ids that were not drawn are
	 * ignored.
	 */
	static int prontidao(PatrulhaContas.Conta conta) {
		int n = 0;
		for (PatrulhaConfig.Contrato ct : daSemana(conta.semana)) {
			if (conta.contratos.getOrDefault(ct.id, 0) >= ct.meta) n++;
		}
		return n;
	}

	// pra UI: chave de lang do tipo + progresso da semana atual
	static JsonArray json(PatrulhaContas.Conta conta) {
		JsonArray a = new JsonArray();
		for (PatrulhaConfig.Contrato ct : daSemana(conta.semana)) {
			int n = conta.contratos.getOrDefault(ct.id, 0);
			JsonObject o = new JsonObject();
			o.addProperty("k", "mundo.patrulha.ct." + ct.tipo);
			o.addProperty("meta", ct.meta);
			o.addProperty("n", n);
			o.addProperty("ok", n >= ct.meta);
			// A meta of zero or less shows a full bar instead of dividing by zero. With n 3 and
			// meta 4 the value is 0.75.
			o.addProperty("frac", ct.meta <= 0 ? 1F : Math.min(1F, (float) n / ct.meta));
			a.add(o);
		}
		return a;
	}
}

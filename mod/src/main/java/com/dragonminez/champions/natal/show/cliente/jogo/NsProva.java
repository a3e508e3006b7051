package com.dragonminez.champions.natal.show.cliente.jogo;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmCliente;
import com.dragonminez.champions.natal.show.comum.NsLascas;

import java.util.ArrayList;
import java.util.List;

/**
 * Plano da Prova, montado dos eventos dos blocos: ondas nt_lascas_pulo
 * (origem->destino), lascas de ouro nt_lasca_ouro e patamares de chuva
 * (nt.fase), tudo relativo a ponte_coroa.
 *
 * Cacheado por instancia (bloco @ blocoMs).
 */
public final class NsProva {
	private NsProva() {
	}

	private static String chave = "";
	private static NsLascas.Plano plano;

	/** plano da Prova do bloco corrente (null se a montagem falhou). */
	public static NsLascas.Plano plano() {
		// Same bloco@blocoMs key as NsJogo.instancia, so the plan is rebuilt once per instance.
		String k = AmCliente.bloco() + "@" + AmCliente.blocoMs();
		if (!k.equals(chave)) {
			chave = k;
			try {
				plano = montar();
			} catch (RuntimeException e) { // falhou: sem plano ate o proximo bloco
				plano = null;
			}
		}
		return plano;
	}

	static NsLascas.Plano montar() {
		List<NsLascas.Onda> ondas = new ArrayList<>();
		List<NsLascas.Ouro> ouros = new ArrayList<>();
		List<double[]> chuvas = new ArrayList<>();
		double[] coroa = AmCliente.ancora("ponte_coroa");
		// A missing coroa gives an empty plan, not null.
		if (coroa == null) return new NsLascas.Plano(ondas, ouros, chuvas);
		// tempos relativos a primeira fonte
		java.util.List<AmCliente.Fonte> fontes = AmCliente.fontes();
		double base = fontes.isEmpty() ? 0.0 : fontes.get(0).t();
		for (AmCliente.Fonte e : fontes) {
			AmShow.Bloco bl = e.bloco();
			if (bl == null || e.sobreposto() != null) continue; // ignora fontes sobrepostas
			// Shifts each source's events onto the first source's clock. For example, base 10 and
			// source t 25 give dt -15, so an event at 2 becomes -13.
			double dt = base - e.t();
			for (AmShow.Evento ev : bl.eventos) {
				if ("nt_lascas_pulo".equals(ev.tipo) && ev.cru.has("de") && ev.cru.has("para")) {
					double[] o = rel(ev, "de", coroa);
					double[] d = rel(ev, "para", coroa);
					if (o == null || d == null) continue; // ancora ausente
					// A duration of 0 or less falls back to 3s here and to 7s for ouro.
					ondas.add(new NsLascas.Onda(ev.t + dt, ev.dur > 0 ? ev.dur : 3.0,
							o[2], d[2])); // onda corre ao longo de Z do show
				} else if ("nt_lasca_ouro".equals(ev.tipo) && ev.cru.has("pos")) {
					double[] p = rel(ev, "pos", coroa);
					if (p == null) continue;
					ouros.add(new NsLascas.Ouro(ev.t + dt, ev.num("em", 0.0), ev.dur > 0 ? ev.dur : 7.0,
							p[0], p[2]));
				}
			}
			// patamares nt.fase "chuva": ate o proximo degrau (ou 14s no ultimo)
			AmShow.Degrau fd = bl.estados.get("nt.fase");
			// Example: t=[5,20] with v[0]="chuva" gives [5+dt, 20+dt]. A chuva on the last step
			// ends 14s after it starts.
			if (fd != null) for (int i = 0; i < fd.n(); i++) if ("chuva".equals(String.valueOf(fd.v[i]))) chuvas.add(new double[]{
					fd.t[i] + dt, (i + 1 < fd.n() ? fd.t[i + 1] : fd.t[i] + 14.0) + dt});
		}
		return new NsLascas.Plano(ondas, ouros, chuvas);
	}

	/** posicao de um campo do evento relativa a coroa: ancora + offset.
	 * null = ancora nao encontrada. */
	static double[] rel(AmShow.Evento ev, String campo, double[] coroa) {
		double[] off = new double[3];
		String ancora = ev.pos(campo, off);
		// A null or "o" anchor means the offset is taken from the origin.
		double[] b = ancora == null || "o".equals(ancora)
				? new double[3] : AmCliente.ancora(ancora);
		// A missing anchor makes the caller skip the event.
		if (b == null) return null;
		return new double[]{b[0] + off[0] - coroa[0], b[1] + off[1] - coroa[1],
				b[2] + off[2] - coroa[2]};
	}

	/** zera o cache (o proximo bloco monta o seu). */
	public static void limpar() {
		// An empty key forces a rebuild on the next plano() call.
		chave = "";
		plano = null;
	}
}

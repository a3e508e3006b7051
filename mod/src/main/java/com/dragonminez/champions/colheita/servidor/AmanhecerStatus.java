/*
 * Builds the admin status report for the dawn event as a list of chat components, mostly
 * translatable keys under "colheita.amanhecer.adm." filled with preformatted strings. linhas reads
 * the saved event and harvest data, static counters on AmanhecerServico, its queue and the loaded
 * show, adding a fixed sequence of lines plus an optional warning line. Missing or inactive values
 * are shown as "-". The last line always comes from natal().
 */
package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.ambiente.servidor.NatalServico;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.comum.AmanhecerFila;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * O `status` do amanhecer, separado do Servico: monta as linhas que o admin vê.
 */
final class AmanhecerStatus {

	private AmanhecerStatus() {}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator whatever the server locale; for example,
	 * 12.36 becomes "12.4".
	 */
	static String f1(double d) { return String.format(Locale.ROOT, "%.1f", d); }

	/**
	 * Chooses between two suffixes of the same key prefix; for example, sim(true, "ligado",
	 * "desligado") produces the key colheita.amanhecer.adm.st.ligado.
	 */
	static Component sim(boolean b, String sim, String nao) {
		return Component.m_237115_("colheita.amanhecer.adm." + "st" + "." + (b ? sim : nao));
	}

	static List<Component> linhas(MinecraftServer server) {
		List<Component> out = new ArrayList<>();
		// Without a server, the report is just this one error line, so callers still get a
		// non-empty list.
		if (server == null) { out.add(Component.m_237115_("colheita.amanhecer.adm." + "erro" + ".servidor")); return out; }
		AmanhecerDados d = AmanhecerDados.de(server);
		ColheitaDados col = ColheitaDados.de(server);
		AmanhecerServico.Etapa e = AmanhecerServico.etapa(d);
		long agora = AmanhecerServico.agora();
		AmanhecerConfig c = AmanhecerConfig.get();
		// tempo dentro do bloco, só durante o show.
		String t = e.show() ? f1(AmanhecerServico.tBloco(d, agora)) : "-";
		// Stage line: an empty block name and an empty scheduler name both appear as "-", and the
		// block time is "-" outside the show.
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".etapa", sim(c.ligado(), "ligado", "desligado"), Component.m_237115_("colheita.amanhecer.etapa." + e.name().toLowerCase(Locale.ROOT)),
				e.bloco().isEmpty() ? "-" : e.bloco(), t,
				AmanhecerServico.quando(d.t0Ms), d.agendadoPor.isEmpty() ? "-" : d.agendadoPor,
				sim(col.finalProntoMs > 0, "pronto", "aguardando")));
		// The window is looked up only during the show; otherwise it stays null and is rendered as
		// "-", never as a range.
		double[] j = e.show() ? AmanhecerServico.janela(e.bloco(), d) : null; // janela do bloco
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".lugar",
				AmanhecerServico.lugarAgora(d, agora).id(),
				j == null ? "-" : (f1(j[0]) + "–" + f1(j[1])),
				Long.toString(d.semente), sim(d.sementeFixa, "fixa", "sorteada"),
				String.join(", ", AmanhecerServico.reinos(d))));
		// The static fight is copied to a local once, so the null check and the fields read
		// afterwards belong to the same object; a life fraction of 0.456 shows as 46%.
		ColheitaChefes.Luta lu = AmanhecerServico.luta;
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".correntes",
				Integer.toString(d.correntes),
				lu == null ? "-" : (lu.chefe + " " + lu.etapa + " " + Math.round(lu.vida() * 100.0) + "%"),
				Math.round(d.lumes) + " / " + Math.round(d.metaLumes),
				d.sobrepostos.isEmpty() ? "-" : String.join(", ", d.sobrepostos.keySet())));
		// Only awarded tokens count: pagoMs > 0 counts as paid and pagoMs == 0 as pending, so a
		// negative pagoMs falls into neither count.
		long pago = d.fichas.values().stream().filter(f -> f.premiado && f.pagoMs > 0).count();
		long pend = d.fichas.values().stream().filter(f -> f.premiado && f.pagoMs == 0).count();
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".fichas", Integer.toString(d.fichas.size()),
				sim(d.premiosPagos, "pagos", "pendentes"),
				Long.toString(pago), Long.toString(pend),
				Integer.toString(AmanhecerServico.PRESENTES.size())));
		// a fila: pendentes, feitos e os contadores de pulo/recusa/desistência/adiamento/atraso.
		AmanhecerFila fa = AmanhecerServico.FILA;
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".fila", Integer.toString(fa.pendentes()), Long.toString(fa.feitosTotal),
				Long.toString(fa.pulados), Long.toString(fa.recusados), Long.toString(fa.desistidos),
				Long.toString(fa.adiados), Long.toString(fa.atrasados), Integer.toString(fa.maxNoTique),
				Long.toString(AmanhecerServico.atrasadas), Long.toString(AmanhecerServico.reconexoes), Long.toString(AmanhecerServico.pulosCena)));
		// o relógio: passos, engasgos, maior lacuna, o hash do show e o ensaio em curso.
		AmShow shw = AmShow.get();
		// With no rehearsal running, an empty literal still fills the last placeholder, so the key
		// always gets the same number of arguments.
		out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".relogio", Long.toString(AmanhecerServico.passos),
				Long.toString(AmanhecerServico.engasgos), Long.toString(AmanhecerServico.maiorLacunaMs),
				shw == null ? "-" : shw.hash,
				AmanhecerServico.ensaioSegundos > 0 ? Component.m_237110_("colheita.amanhecer.adm." + "st" + ".ensaio", f1(AmanhecerServico.ensaioSegundos)) : Component.m_237113_("")));
		// o aviso do show, se houver.
		if (!AmanhecerServico.avisoShow.isEmpty()) out.add(Component.m_237110_("colheita.amanhecer.adm." + "st" + ".aviso", AmanhecerServico.avisoShow));
		out.add(natal());
		return out;
	}

	/** A linha do Natal: pronto para o show, o aviso dele, ou "-" se o Natal não estiver disponível. */
	static Component natal() {
		// Catching both RuntimeException and LinkageError turns either a missing Natal module or a
		// failing call into the neutral "-" line.
		try {
			// o Natal é opcional: sem as classes dele, a carga falha com LinkageError.
			String av = NatalServico.avisoParaOShow();
			// An empty warning means Natal is ready. §7 makes the text gray, while §c§l makes the
			// label bold red and §r resets it before the warning.
			return av.isEmpty()
					? Component.m_237113_("§7Natal: pronto para o show (AGUARDANDO, ou já transformado por este show)")
					: Component.m_237113_("§c§lNatal: §r§c" + av);
		} catch (RuntimeException | LinkageError semNatal) {
			return Component.m_237113_("§7Natal: -");
		}
	}
}

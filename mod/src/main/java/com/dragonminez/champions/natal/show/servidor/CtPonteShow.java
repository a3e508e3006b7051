package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.natal.contador.comum.CtCalc;
import com.dragonminez.champions.natal.show.comum.NatalShowConfig;
import com.dragonminez.champions.natal.show.comum.NatalShowLinha;
import com.dragonminez.champions.natal.show.comum.NatalShowMarcadores;
import com.dragonminez.champions.natal.show.comum.NsShowReal;

/**
 * A ponte entre o contador e o show: o contador lê o show só por aqui, e qualquer erro vira
 * "ausente" ou {@code null}.
 */
public final class CtPonteShow {

	private CtPonteShow() {}

	/** Hora do show em ms. */
	public static long agora() {
		return NatalShowServico.agora();
	}

	/**
	 * O motor do show para o contador:
	 *
	 * <ul>
	 *   <li>sem servidor, com o show desligado ou com sigla diferente de <b>en</b>: ausente;</li>
	 *   <li>sem T0 na agenda ({@code AGENDA.t0Ms <= 0}): presente, estado {@link NsShowReal#NENHUM};</li>
	 *   <li>senão o estado vem de {@link NsShowReal#de}.</li>
	 * </ul>
	 */
	public static CtCalc.Motor motor() {
		// Any error here becomes AUSENTE, so the counter never sees an exception from the show.
		try {
			if (NatalShowServico.servidor == null) return CtCalc.Motor.AUSENTE;
			if (!NatalShowServico.ligado()) return CtCalc.Motor.AUSENTE;
			AmShow show = NatalShowServico.show;
			// Uses the loaded show's id, or cfg.show when no show is loaded.
			String idioma = NatalShowConfig.siglaShow(
					show != null ? show.id : NatalShowServico.cfg.show);
			// Only an "en" show feeds the counter. Every other sigla reads as absent.
			if (!"en".equals(idioma)) return CtCalc.Motor.AUSENTE;
			// Reads the three AGENDA fields in one place, so the rest of the method works from one
			// copy instead of rereading shared state.
			final class Agenda {
				final long t0;
				final long terminou;
				final boolean ensaio;
				Agenda() {
					t0 = NatalShowServico.AGENDA.t0Ms;
					terminou = NatalShowServico.AGENDA.terminouMs;
					ensaio = NatalShowServico.AGENDA.ensaio;
				}
			}
			Agenda agenda = new Agenda();
			// Show on but nothing scheduled: reported as present with state NENHUM.
			if (agenda.t0 <= 0) return new CtCalc.Motor(true, NsShowReal.NENHUM);
			NatalShowLinha ln = NatalShowServico.linha;
			// Without a linha, start and end are passed as 0.
			NsShowReal r = NsShowReal.de(NatalShowServico.estado(agora()), agenda.t0,
					ln == null ? 0 : ln.inicioMs(), ln == null ? 0 : ln.fimMs(),
					agenda.terminou, agenda.ensaio, true);
			return new CtCalc.Motor(true, r);
		} catch (RuntimeException | LinkageError e) {
			return CtCalc.Motor.AUSENTE;
		}
	}

	/**
	 * O marcador de nome {@code id}: {@code {dimensão, x, y, z}}, ou {@code null} se não há
	 * marcadores, ponto ou dimensão.
	 */
	public static Object[] marcador(String id) {
		try {
			NatalShowMarcadores marcadores = NatalShowServico.marcadores;
			if (marcadores == null || id == null) return null;
			NatalShowMarcadores.Ponto ponto = marcadores.ponto(id);
			// A blank dimension counts as no dimension.
			if (ponto == null || marcadores.dim == null || marcadores.dim.isBlank()) return null;
			// The order of the fields is fixed: dimension, x, y, z.
			return new Object[]{marcadores.dim, ponto.x(), ponto.y(), ponto.z()};
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	/** O erro dos marcadores, ou "não lidos" se ainda não foram lidos. */
	public static String erroMarcadores() {
		try {
			// erro is returned as stored, which may be null once the markers are read.
			return NatalShowServico.marcadores == null ? "não lidos" : NatalShowServico.marcadores.erro;
		} catch (RuntimeException | LinkageError e) {
			// Returns the error text instead of throwing.
			return e.toString();
		}
	}
}

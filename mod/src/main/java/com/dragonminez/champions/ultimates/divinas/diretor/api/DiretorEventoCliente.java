package com.dragonminez.champions.ultimates.divinas.diretor.api;

import java.util.UUID;

import net.minecraftforge.eventbus.api.Event;

/**
 * Os marcos da cena do lado do cliente: início, fim, cortes de plano e impactos, com a sessão e a técnica.
 */
public abstract class DiretorEventoCliente extends Event {

	private final UUID sessao;
	private final String tecnica;

	protected DiretorEventoCliente(final UUID sessao, final String tecnica) {
		this.sessao = sessao;
		// Unlike the server-side event, tecnica is stored as given and may be null.
		this.tecnica = tecnica;
	}

	public UUID sessao() {
		return this.sessao;
	}

	public String tecnica() {
		return this.tecnica;
	}

	/** A cena abriu neste cliente. */
	public static final class Inicio extends DiretorEventoCliente {

		public Inicio(final UUID sessao, final String tecnica) {
			super(sessao, tecnica);
		}
	}

	/** A cena fechou neste cliente. */
	public static final class Fim extends DiretorEventoCliente {

		public Fim(final UUID sessao, final String tecnica) {
			super(sessao, tecnica);
		}
	}

	/** Corte para o plano {@code plano}, no tick {@code tick} da cena. */
	public static final class Corte extends DiretorEventoCliente {

		/**
		 * A double, so the cut can fall between whole ticks.
		 */
		private final double tick;
		private final int plano;

		public Corte(final UUID sessao, final String tecnica, final double tick, final int plano) {
			super(sessao, tecnica);
			this.tick = tick;
			this.plano = plano;
		}

		public double tick() {
			return tick;
		}

		public int plano() {
			return plano;
		}
	}

	/** Um impact frame no tick {@code tick} da cena. */
	public static final class Impacto extends DiretorEventoCliente {

		/**
		 * A double, so the impact can fall between whole ticks, as with Corte.
		 */
		private final double tick;
		private final int modo;

		public Impacto(final UUID sessao, final String tecnica, final double tick, final int modo) {
			super(sessao, tecnica);
			this.tick = tick;
			this.modo = modo;
		}

		public double tick() {
			return tick;
		}

		public int modo() {
			return modo;
		}
	}
}

package com.dragonminez.champions.ultimates.divinas.diretor.api;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Os limites de uma cena do Diretor: ela abriu, ela fechou. Eventos Forge com a sessão, a técnica,
 * o atacante e a vítima.
 */
public abstract class DiretorEvento extends Event {

	private final UUID sessao;
	private final String tecnica;
	private final Entity atacante;
	private final Entity vitima;

	protected DiretorEvento(UUID sessao, String tecnica, Entity atacante, Entity vitima) {
		this.sessao = sessao;
		// Only tecnica is defaulted, to "". Session, attacker and victim are kept as given and may
		// be null.
		this.tecnica = tecnica == null ? "" : tecnica;
		this.atacante = atacante;
		this.vitima = vitima;
	}

	public UUID sessao() {
		return this.sessao;
	}

	public String tecnica() {
		return this.tecnica;
	}

	public Entity atacante() {
		return this.atacante;
	}

	public Entity vitima() {
		return this.vitima;
	}

	/** A cena vai começar; cancelável. */
	@Cancelable
	public static final class Inicio extends DiretorEvento {

		public Inicio(UUID sessao, String tecnica, Entity atacante, Entity vitima) {
			super(sessao, tecnica, atacante, vitima);
		}
	}

	/** A cena terminou. */
	public static final class Fim extends DiretorEvento {

		public Fim(UUID sessao, String tecnica, Entity atacante, Entity vitima) {
			super(sessao, tecnica, atacante, vitima);
		}
	}
}

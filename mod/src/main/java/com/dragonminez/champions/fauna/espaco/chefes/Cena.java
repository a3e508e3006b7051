package com.dragonminez.champions.fauna.espaco.chefes;

import java.util.ArrayList;
import java.util.List;

/**
 * Os lutadores e o estado da luta num momento.
 */
public final class Cena {

	/** Um personagem. Pitch 90 eh apontando reto pra baixo. */
	public record Lutador(String id, V3 pos, float yaw, float pitch, boolean podeApanhar) {}

	public final java.util.List<Lutador> lutadores = new java.util.ArrayList<>();
	/** Onde fica o sol. */
	public V3 sol = new V3(Short.MIN_VALUE, 128, 0);
	/** O jogo esta em lag. */
	public boolean lento;
	public boolean reduzido;

	public Cena com(Lutador l) {
		lutadores.add(l);
		return this;
	}

	/**
	 * This returns the first fighter added with this id, so a later duplicate is never found. It
	 * returns null when none matches.
	 */
	public Lutador lutador(String id) {
		for (Lutador l : lutadores) if (l.id().equals(id)) return l;
		return null;
	}

	public boolean vazia() {
		return lutadores.isEmpty();
	}
}

/*
 * Keeps up to CAPACIDADE ids with their last-seen times, so that at most capacidade of them are
 * served at once. Slots held by ids unseen for more than EXPIRA_MS are reclaimed only when a new
 * id needs room.
 */
package com.dragonminez.champions.divino.visual.logica;

public final class SinalOrcamento {
	public static final int CAPACIDADE = 64;
	public static final long EXPIRA_MS = 500L;
	public static final double FOLGA = 1.10;

	private final int[] ids = new int[CAPACIDADE];
	private final long[] vistos = new long[CAPACIDADE];
	private int quantidade;

	public boolean pedir(int id, long agora, int capacidade, double distancia, double raio, boolean forcado) {
		int max = Math.max(0, Math.min(CAPACIDADE, capacidade));
		if (max == 0) return false;
		double raioQuad = raio * raio;

		for (int k = 0; k < quantidade; k++) {
			if (ids[k] != id) continue;
			// distancia is compared with raio squared. An admitted id is dropped only past raio ×
			// FOLGA, or when its slot lies beyond a lowered capacidade; for example, raio 48
			// admits below 2304 but keeps an id up to 2787.84.
			if (!forcado && (distancia > raioQuad * FOLGA * FOLGA
					|| k >= max && max < quantidade)) {
				soltar(k);
				return false;
			}
			vistos[k] = agora;
			return true;
		}
		if (!forcado && distancia > raioQuad) return false;
		if (quantidade >= max) {
			for (int j = quantidade - 1; j >= 0; j--) {
				if (agora - vistos[j] > EXPIRA_MS) soltar(j);
			}
			// When the set is still full, a forced id is approved but not stored.
			if (quantidade >= max) return forcado;
		}
		ids[quantidade] = id;
		vistos[quantidade] = agora;
		quantidade++;
		return true;
	}

	/**
	 * The last entry fills the hole, so the backward loop in pedir misses no entry.
	 */
	private void soltar(int pos) {
		quantidade--;
		ids[pos] = ids[quantidade];
		vistos[pos] = vistos[quantidade];
	}

	public int ocupadas() {
		return quantidade;
	}

	public void limpar() {
		quantidade = 0;
	}
}

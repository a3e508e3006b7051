package com.dragonminez.champions.divino.racas2.demon;

import com.dragonminez.champions.divino.racas2.comum.Contagens;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/// O estado das cláusulas do [DeusDemonio] numa luta: as cláusulas por alvo e as contas em volta delas.
public final class EstadoClausulas {

	/// Uma cláusula sobre um alvo, com as referências de posição, rede, distância e dash.
	public static final class Clausula {
		public final UUID alvo;
		public final int tipo;
		public final boolean jogador;
		/// Quando a cláusula começou, em ms.
		public final long inicio;
		/// Até quando a cláusula vale, em ms.
		public long ate;
		public boolean renovada;
		public boolean livre;
		public int rede;
		public double x;
		public double y;
		public double z;
		public String ultima = "";
		/// A distância de referência até o alvo.
		public double distRef = Double.NaN;
		/// Quando a [#distRef] foi medida.
		public long distRefEm;
		public long dashEm;
		public double dashDist = Double.NaN;
		/// A chave da técnica do dash.
		public String dashChave = "";

		public Clausula(UUID alvo, int tipo, boolean jogador, long inicio, long ate) {
			this.alvo = alvo;
			this.tipo = tipo;
			this.jogador = jogador;
			this.inicio = inicio;
			this.ate = ate;
		}
	}

	/// Os tipos de cláusula.
	public static final int REPETICAO = 1;
	public static final int FUGA = 2;
	public static final int GOLPE_FORTE = 3;

	/**
	 * Sized for the three clauses tres adds per target, though several targets may share the list.
	 */
	public final List<Clausula> clausulas = new ArrayList<>(3);
	public int honradasSeguidas;
	public long feQuebradaAte;
	public final ArrayDeque<Long> quebras = new ArrayDeque<>();
	public int quebrasNaLuta;
	public long domProntoEm;
	public long bonusProximaMs;
	public final Map<UUID, Long> enfraquecer = new HashMap<>(4);
	public final Map<UUID, Long> devedor = new HashMap<>(4);
	public final Map<UUID, Long> forteVisto = new HashMap<>(4);
	public double vidaPct = -1.0;
	public long proximaConferencia;
	public long forteAte;
	public UUID lacrePendente;
	public UUID chefeAlvo;
	public int chefeSeguidas;
	public final Set<String> tecnicasCobradas = new HashSet<>();
	public int degrau;
	/// A contabilidade da luta.
	public final Contagens contagens = new Contagens();

	/// As cláusulas de um alvo, numa lista nova.
	public List<Clausula> doAlvo(UUID alvo) {
		// The empty answer is the immutable List.of(). Only a non-empty answer is a fresh, mutable
		// list.
		if (alvo == null || clausulas.isEmpty()) return List.of();
		List<Clausula> minhas = new ArrayList<>(3);
		// Every clause must have a non-null target, or equals throws here.
		for (Clausula c : clausulas) if (c.alvo.equals(alvo)) minhas.add(c);
		return minhas;
	}

	/// A primeira cláusula de um alvo, ou `null`.
	public Clausula de(UUID alvo) {
		if (alvo == null) return null;
		// The first in list order, which after one call of tres is the REPETICAO clause.
		for (Clausula c : clausulas) if (c.alvo.equals(alvo)) return c;
		return null;
	}
}

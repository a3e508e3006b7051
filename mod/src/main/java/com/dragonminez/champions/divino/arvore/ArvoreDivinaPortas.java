/*
 * Holds the single tree implementation that other code reaches through arvore(). instalar and
 * desinstalar swap it through a volatile field. Until something is installed, NADA answers:
 * actions return INDISPONIVEL, queries return an empty string, pontos returns 0 and ativo returns
 * false. Meanwhile registrarNo queues nodes in PENDENTES. Those queued nodes are not passed to an
 * implementation when it is installed; they stay queued until pendentes() drains them.
 */
package com.dragonminez.champions.divino.arvore;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ponto de acesso à implementação da árvore. Enquanto nenhuma está instalada, responde uma
 * implementação vazia que recusa tudo e enfileira os nós registrados.
 */
public final class ArvoreDivinaPortas {

	/** Resposta enquanto não instalada. */
	public static final String INDISPONIVEL = "arvore_indisponivel";

	public interface Arvore {

		boolean ativo();

		String estadoJson(ServerPlayer especialista);

		int pontos(ServerPlayer especialista);

		String darPontos(ServerPlayer especialista, int pdn, String motivo, String recibo);

		String estadoNo(ServerPlayer especialista, String idNo);

		String faltaNo(ServerPlayer especialista, String idNo);

		String comprar(ServerPlayer especialista, String idNo, String recibo);

		String demonstrar(ServerPlayer especialista, String idNo);

		String liberar(ServerPlayer especialista, String idNo, String motivo);

		String equipar(ServerPlayer especialista, TipoNo tipo, int indice, String idFaceta);

		String trocarDoutrina(ServerPlayer especialista, String idAtual, String idNova);

		String salvarConjunto(ServerPlayer especialista, int indice1a3);

		String usarConjunto(ServerPlayer especialista, int indice1a3);

		// --- Edição de conteúdo ---------------------------------------------------------------

		String noJson(String idNo, String lingua);

		String definirNoJson(String idNo, String campo, String valor, boolean persistir);

		String resetar(ServerPlayer especialista, boolean restringir, String motivo);

		/**
		 * While NADA is in place, this queues the node and returns an empty string rather than
		 * INDISPONIVEL, so registering before installation does not report a failure.
		 */
		String registrarNo(NoDivino no);

		// --- Configuração da árvore em arquivo --------------------------------------------------

		String valor(String chave);

		String definirValor(String chave, String linha, boolean persistir);

		String recarregar();
	}

	/**
	 * instalada() compares against this exact instance, so desinstalar putting it back is what
	 * makes instalada() false again.
	 */
	private static final Arvore NADA = new Arvore() {
		@Override
		public boolean ativo() {
			return false;
		}

		@Override
		public String estadoJson(ServerPlayer especialista) {
			return "";
		}

		@Override
		public int pontos(ServerPlayer especialista) {
			return 0;
		}

		@Override
		public String darPontos(ServerPlayer especialista, int pdn, String motivo, String recibo) {
			return INDISPONIVEL;
		}

		@Override
		public String estadoNo(ServerPlayer especialista, String idNo) {
			return "";
		}

		@Override
		public String faltaNo(ServerPlayer especialista, String idNo) {
			return INDISPONIVEL;
		}

		@Override
		public String comprar(ServerPlayer especialista, String idNo, String recibo) {
			return INDISPONIVEL;
		}

		@Override
		public String demonstrar(ServerPlayer especialista, String idNo) {
			return INDISPONIVEL;
		}

		@Override
		public String liberar(ServerPlayer especialista, String idNo, String motivo) {
			return INDISPONIVEL;
		}

		@Override
		public String equipar(ServerPlayer especialista, TipoNo tipo, int posicao, String idFaceta) {
			return INDISPONIVEL;
		}

		@Override
		public String trocarDoutrina(ServerPlayer especialista, String idAtual, String idNova) {
			return INDISPONIVEL;
		}

		@Override
		public String salvarConjunto(ServerPlayer especialista, int indice1a3) {
			return INDISPONIVEL;
		}

		@Override
		public String usarConjunto(ServerPlayer especialista, int indice1a3) {
			return INDISPONIVEL;
		}

		@Override
		public String noJson(String idNo, String lingua) {
			return "";
		}

		@Override
		public String definirNoJson(String idNo, String campo, String valor, boolean persistir) {
			return INDISPONIVEL;
		}

		@Override
		public String resetar(ServerPlayer especialista, boolean restringir, String motivo) {
			return INDISPONIVEL;
		}

		@Override
		public String registrarNo(NoDivino no) {
			// Locks the same list as pendentes(), so a node queued while another thread drains
			// ends up either in that drained copy or in the next one, and is not lost.
			synchronized (PENDENTES) {
				PENDENTES.add(no);
			}
			return "";
		}

		@Override
		public String valor(String chave) {
			return "";
		}

		@Override
		public String definirValor(String chave, String linha, boolean persistir) {
			return INDISPONIVEL;
		}

		@Override
		public String recarregar() {
			return "";
		}
	};

	/** Nós registrados enquanto nenhuma árvore está instalada. */
	private static final List<NoDivino> PENDENTES = new ArrayList<>();

	/**
	 * Volatile so that an instalar on one thread is seen by later arvore() calls on other threads.
	 * It starts as NADA and never holds null, because instalar throws NullPointerException on
	 * null.
	 */
	private static volatile Arvore arvore = NADA;

	private ArvoreDivinaPortas() {
	}

	public static Arvore arvore() {
		return arvore;
	}

	public static void instalar(Arvore outra) {
		arvore = Objects.requireNonNull(outra);
	}

	public static void desinstalar() {
		arvore = NADA;
	}

	public static boolean instalada() {
		return arvore != NADA;
	}

	/** Drena os nós enfileirados. */
	public static List<NoDivino> pendentes() {
		synchronized (PENDENTES) {
			// Copying and clearing happen under one lock, so each queued node is returned by
			// exactly one call. A second call right after gets an empty list.
			List<NoDivino> copia = new ArrayList<>(PENDENTES);
			PENDENTES.clear();
			return copia;
		}
	}
}

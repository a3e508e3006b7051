/*
 * Holds the one Cajado that callers reach through cajado(). Until instalar runs, that is NADA.
 * NADA returns false, 0 or an empty string for queries. iniciar, iniciarExame, treinoDeRodada,
 * definirCapricho, conceder, definirExercicioJson and definirValor return INDISPONIVEL, while
 * parar gives false and recarregar gives an empty string. Because of this, callers can act on the
 * returned value without a null check. desinstalar puts NADA back, and instalado tells the two
 * cases apart by identity.
 */
package com.dragonminez.champions.sintonia.cajado;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/** Porta do Cajado. Sem um Cajado instalado, vale o NADA, que recusa os pedidos. */
public final class CajadoPortas {
	private CajadoPortas() {}

	/**
	 * The status that NADA's refusing methods return. Comparing a result to it shows that no
	 * Cajado is installed.
	 */
	public static final String INDISPONIVEL = "cajado_indisponivel";

	public interface Cajado {
		boolean ativo();
		String estadoJson(ServerPlayer jogador);
		int nivel(ServerPlayer jogador);
		String nota(ServerPlayer jogador, int exame);
		boolean exercicioFeito(ServerPlayer jogador, String id);
		String iniciar(ServerPlayer jogador, String id);
		String iniciarExame(ServerPlayer jogador, int nivel, boolean ajuda);
		String treinoDeRodada(ServerPlayer jogador, int nivel, int rodada);
		boolean parar(ServerPlayer jogador);
		String relatorioJson(ServerPlayer jogador);
		String caprichoDaSemana();
		String definirCapricho(String id);
		String conceder(ServerPlayer jogador, int nivel, NotaExame nota, String id);
		String definirExercicioJson(String id, String nome, String objetivoJson, boolean ativo);
		String valor(String chave);
		String definirValor(String chave, String valorTxt, boolean forcar);
		String recarregar();
	}

	private static final Cajado NADA = new Cajado() {
		@Override public boolean ativo() { return false; }
		@Override public String estadoJson(ServerPlayer jogador) { return ""; }
		@Override public int nivel(ServerPlayer jogador) { return 0; }
		@Override public String nota(ServerPlayer jogador, int exame) { return ""; }
		@Override public boolean exercicioFeito(ServerPlayer jogador, String id) { return false; }
		@Override public String iniciar(ServerPlayer jogador, String id) { return INDISPONIVEL; }
		@Override public String iniciarExame(ServerPlayer jogador, int nivel, boolean ajuda) { return INDISPONIVEL; }
		@Override public String treinoDeRodada(ServerPlayer jogador, int nivel, int rodada) { return INDISPONIVEL; }
		@Override public boolean parar(ServerPlayer jogador) { return false; }
		@Override public String relatorioJson(ServerPlayer jogador) { return ""; }
		@Override public String caprichoDaSemana() { return ""; }
		@Override public String definirCapricho(String id) { return INDISPONIVEL; }
		@Override public String conceder(ServerPlayer jogador, int nivel, NotaExame nota, String id) { return INDISPONIVEL; }
		@Override public String definirExercicioJson(String id, String nome, String objetivoJson, boolean ativo) { return INDISPONIVEL; }
		@Override public String valor(String chave) { return ""; }
		@Override public String definirValor(String chave, String valor, boolean gravar) { return INDISPONIVEL; }
		@Override public String recarregar() { return ""; }
	};

	/**
	 * The field is volatile, so a swap made by instalar or desinstalar on one thread is seen by
	 * later cajado() calls on any thread. A caller that kept the old object goes on using it after
	 * a swap.
	 */
	private static volatile Cajado cajado = NADA;

	public static Cajado cajado() { return cajado; }
	/**
	 * requireNonNull rejects null with a NullPointerException, so the field never holds null.
	 */
	public static void instalar(Cajado nova) { cajado = Objects.requireNonNull(nova); }
	public static void desinstalar() { cajado = NADA; }
	/**
	 * The check is by identity against NADA. Any other object counts as installed, even one whose
	 * ativo() returns false.
	 */
	public static boolean instalado() { return cajado != NADA; }
}

package com.dragonminez.champions.api.rewards;

import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.rewards.RecompensasConta;
import com.dragonminez.champions.rewards.RecompensasContaServico;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/**
 * Fachada de contrato da Conta para consulta, atualização e entrega de itens/artefatos.
 */
public final class ChampionsRecompensasContaApi {
	/** Resposta textual fornecida pela Conta para o resumo de recompensas de um jogador. */
	public interface Callback {
		String resumo(String nomeJogador, String uuid);
	}

	/** Ponte externa da Conta; o contrato público não depende da classe dela. */
	public interface Entrega {
		String entregar(String nome, String uuid, String tipo, String id, String qtd, String evento);
	}

	/**
	 * Volatile so that a bridge registered on one thread is seen by the thread that later calls
	 * entregar.
	 */
	private static volatile Entrega entrega;

	private ChampionsRecompensasContaApi() {}

	/**
	 * Registra a ponte de consulta.
	 *
	 * @param callback implementação externa
	 * @return {@code true} se a ponte foi aceita
	 */
	public static boolean configurar(Callback callback) {
		return RecompensasContaServico.configurar(callback == null ? null : callback::resumo);
	}

	/**
	 * Remove a ponte de consulta.
	 *
	 * @return resultado do serviço
	 */
	public static boolean limpar() {
		return RecompensasContaServico.limpar();
	}

	/**
	 * Solicita uma nova leitura do resumo.
	 *
	 * @param uuid UUID do jogador
	 * @return {@code true} se uma atualização foi iniciada
	 */
	public static boolean atualizar(String uuid) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		return jogador != null && RecompensasContaServico.atualizar(jogador.m_36316_().getName());
	}

	/**
	 * Indica se a Conta está ligada.
	 *
	 * @return {@code true} quando a Conta está ligada
	 */
	public static boolean ligada() {
		return RecompensasContaServico.ligada();
	}

	/**
	 * Retorna a versão do contrato de recompensas da Conta.
	 *
	 * @return versão desta fachada
	 */
	public static int versao() {
		return 1;
	}

	/**
	 * Indica se esta versão expõe a operação de entrega.
	 *
	 * @return {@code true} neste contrato
	 */
	public static boolean temEntrega() {
		return true;
	}

	/**
	 * Registra a ponte de entrega.
	 *
	 * @param entrega implementação externa
	 * @return {@code true} se a ponte foi aceita
	 */
	public static boolean configurarEntrega(Entrega entrega) {
		// Passing null clears the bridge and returns false.
		ChampionsRecompensasContaApi.entrega = entrega;
		return entrega != null;
	}

	/**
	 * Remove a ponte de entrega.
	 *
	 * @return sempre {@code true}
	 */
	public static boolean limparEntrega() {
		entrega = null;
		return true;
	}

	/**
	 * Indica se uma ponte de entrega está registrada.
	 *
	 * @return {@code true} quando {@link #entregar} pode atingir a Conta
	 */
	public static boolean entregaLigada() {
		return entrega != null;
	}

	/**
	 * Tenta uma vez a entrega de item/artefato a um jogador online.
	 *
	 * @param uuid jogador alvo
	 * @param tipo {@code item} ou {@code artefato}
	 * @param id identificador de 1 a 64 caracteres {@code [A-Za-z0-9_:.-]}
	 * @param qtd quantidade de 1 a 4096
	 * @param evento identificador de 1 a 96 caracteres {@code [A-Za-z0-9_:.-]}
	 * @return resultado da ponte ou erro de contrato
	 */
	public static String entregar(String uuid, String tipo, String id, int qtd, String evento) {
		// Type is trimmed and lowercased with Locale.ROOT, so " Item " is accepted as "item" on
		// any locale. Null becomes "" and is rejected.
		String tipoOk = tipo == null ? "" : tipo.trim().toLowerCase(Locale.ROOT);
		if (!tipoOk.equals("item") && !tipoOk.equals("artefato")) return "valor_invalido";
		// Id and evento are not trimmed, so surrounding spaces fail the pattern. A 65-character id
		// is rejected, as are qtd 0 and 4097.
		if (id == null || !id.matches("[A-Za-z0-9_:.\\-]{1,64}")
				|| evento == null || !evento.matches("[A-Za-z0-9_:.\\-]{1,96}")
				|| qtd < 1 || qtd > 4096) return "valor_invalido";
		// Arguments are validated before the thread check, so bad input reports valor_invalido
		// even off the server thread.
		if (!ApiServidor.naThread()) return "fora_da_thread";

		ServerPlayer alvo = ApiServidor.jogador(uuid);
		if (alvo == null) return "jogador_offline";
		// The field is read once into a local, so a concurrent limparEntrega between the null
		// check and the call cannot make the call hit null.
		Entrega chamada = entrega;
		if (chamada == null) return "sem_ponte";

		String resultado;
		try {
			String bruto = chamada.entregar(alvo.m_36316_().getName(), alvo.m_20149_(),
					tipoOk, id, Integer.toString(qtd), evento);
			// A null reply is normalized here so the "ok" comparison below never sees null.
			resultado = bruto == null ? "erro:nulo" : bruto;
		} catch (RuntimeException | LinkageError e) {
			return "erro:" + e.getClass().getSimpleName();
		}

		// Emite o aviso apenas quando a Conta confirma a entrega.
		if (resultado.equals("ok") && Avisos.ouvindo("recompensas.entregue")) {
			Avisos.emitir("recompensas.entregue", alvo.m_20149_(), alvo.m_36316_().getName(),
					"tipo", tipoOk, "id", id, "qtd", qtd, "evento", evento, "origem", "api");
		}
		return resultado;
	}

	/**
	 * Retorna o resumo em JSON de um jogador online.
	 *
	 * @param uuid UUID do jogador online
	 * @return JSON ou vazio
	 */
	public static String resumoJson(String uuid) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		RecompensasConta.Resumo resumo = jogador == null ? null : RecompensasContaServico.consultar(jogador);
		// Returns "" both for an offline player and for a missing summary.
		return resumo == null ? "" : RecompensasConta.json(resumo);
	}

	/**
	 * Informa o total do resumo de um jogador online.
	 *
	 * @param uuid UUID do jogador online
	 * @return total ou {@code -1}
	 */
	public static int total(String uuid) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		RecompensasConta.Resumo resumo = jogador == null ? null : RecompensasContaServico.consultar(jogador);
		// -1 separates "offline or no summary" from a real total of 0.
		return resumo == null ? -1 : resumo.total();
	}
}

package com.dragonminez.champions.api.saga;

import com.dragonminez.champions.api.comum.ApiPortas;
import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.sagarof.SagaPortas;

import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/**
 * Operações do mapa de missões, cenas e Reprise da Champions Saga.
 */
public final class ChampionsSagaApi {
	private ChampionsSagaApi() {}

	/** Chave de missão no formato nome:número. */
	public static final Pattern CHAVE = Pattern.compile("[a-z0-9_]{1,32}:[0-9]{1,3}");

	/**
	 * Consulta o estado de uma missão do mapa.
	 *
	 * @param uuid UUID online
	 * @param missao missão do mapa
	 * @return JSON ou vazio
	 */
	public static String estadoJson(String uuid, String missao) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		String id = ApiPortas.id(missao);
		return jogador == null || id == null ? "" : SagaPortas.missoes().estadoJson(jogador, id);
	}

	/**
	 * Consulta se uma missão já foi concluída.
	 *
	 * @param uuid UUID online
	 * @param missao chave da missão
	 * @return {@code true} quando concluída
	 */
	public static boolean concluida(String uuid, String missao) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		// concluida, concluir and liberar need a name:number key. estadoJson, ultimaConcluida and
		// resetar accept any id that ApiPortas.id allows.
		String id = chave(missao);
		return jogador != null && id != null && SagaPortas.missoes().concluida(jogador, id);
	}

	/**
	 * Recupera a última etapa concluída da missão.
	 *
	 * @param uuid UUID online
	 * @param missao missão do mapa
	 * @return progresso salvo, limitado a um inteiro não negativo
	 */
	public static int ultimaConcluida(String uuid, String missao) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		String id = ApiPortas.id(missao);
		// A negative stored value is reported as 0. Offline players and invalid ids also return 0,
		// so 0 alone does not mean "not started".
		return jogador == null || id == null
				? 0 : Math.max(0, SagaPortas.missoes().ultimaConcluida(jogador, id));
	}

	/**
	 * Marca uma missão como concluída.
	 *
	 * @param uuid UUID online
	 * @param missao chave da missão
	 * @param op ator para auditoria
	 * @return resultado textual do serviço
	 */
	public static String concluir(String uuid, String missao, String op) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		// The player is checked first, so an offline player's result takes precedence over invalid
		// id or op errors.
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = chave(missao);
		if (id == null) return "id_invalido";
		if (!ApiPortas.opValido(op)) return "op_invalido";
		// Op is trimmed only after opValido has accepted it.
		return SagaPortas.missoes().concluir(jogador, id, op.trim());
	}

	/**
	 * Libera uma missão.
	 *
	 * @param uuid UUID online
	 * @param missao chave da missão
	 * @param op ator para auditoria
	 * @return resultado textual do serviço
	 */
	public static String liberar(String uuid, String missao, String op) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = chave(missao);
		if (id == null) return "id_invalido";
		if (!ApiPortas.opValido(op)) return "op_invalido";
		return SagaPortas.missoes().liberar(jogador, id, op.trim());
	}

	/**
	 * Reseta o progresso de uma missão.
	 *
	 * @param uuid UUID online
	 * @param missao missão do mapa
	 * @param op ator para auditoria
	 * @return resultado textual do reset
	 */
	public static String resetar(String uuid, String missao, String op) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = ApiPortas.id(missao);
		if (id == null) return "id_invalido";
		if (!ApiPortas.opValido(op)) return "op_invalido";
		return SagaPortas.missoes().resetar(jogador, id, op.trim());
	}

	/**
	 * Solicita a reprodução de uma cena para um jogador.
	 *
	 * @param uuid UUID online
	 * @param cena ID da cena
	 * @return resultado textual do serviço
	 */
	public static String tocarCena(String uuid, String cena) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = ApiPortas.id(cena);
		return id == null ? "id_invalido" : SagaPortas.cenas().tocar(jogador, id);
	}

	/**
	 * Solicita a reprodução de uma cena para uma instância.
	 *
	 * @param instancia identificador da instância, até 64 caracteres
	 * @param cena ID da cena
	 * @return resultado textual do serviço
	 */
	public static String tocarCenaInstancia(String instancia, String cena) {
		// In this class, only this method and recarregar check the server thread before acting.
		if (!ApiServidor.naThread()) return "fora_da_thread";
		String id = ApiPortas.id(cena);
		// Length is checked before trimming, so surrounding spaces count toward the 64-character
		// limit. A blank instance is rejected.
		return id == null || instancia == null || instancia.isBlank() || instancia.length() > 64
				? "id_invalido" : SagaPortas.cenas().tocarInstancia(instancia.trim(), id);
	}

	/**
	 * Interrompe a reprodução atual de um jogador.
	 *
	 * @param uuid UUID online
	 * @return resultado do serviço, {@code false} sem jogador
	 */
	public static boolean pararCena(String uuid) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		return jogador != null && SagaPortas.cenas().parar(jogador);
	}

	/**
	 * Serializa o estado do Reprise.
	 *
	 * @param uuid UUID online
	 * @return JSON ou vazio quando indisponível
	 */
	public static String repriseEstadoJson(String uuid) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		return jogador == null ? "" : SagaPortas.reprise().estadoJson(jogador);
	}

	/**
	 * Lê as estrelas de uma missão do Reprise.
	 *
	 * @param uuid UUID online
	 * @param missao missão do Reprise
	 * @return nota de 0 a 3
	 */
	public static int repriseEstrelas(String uuid, String missao) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		String id = ApiPortas.id(missao);
		// The service value is clamped to 0..3, so 5 becomes 3 and -2 becomes 0.
		return jogador == null || id == null ? 0
				: Math.max(0, Math.min(3, SagaPortas.reprise().estrelas(jogador, id)));
	}

	/**
	 * Inicia uma missão do Reprise.
	 *
	 * @param uuid UUID online
	 * @param missao missão do Reprise
	 * @return resultado textual do serviço
	 */
	public static String repriseIniciar(String uuid, String missao) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = ApiPortas.id(missao);
		return id == null ? "id_invalido" : SagaPortas.reprise().iniciar(jogador, id);
	}

	/**
	 * Concede uma nota a uma missão do Reprise.
	 *
	 * @param uuid UUID online
	 * @param missao missão do Reprise
	 * @param estrelas nota de 1 a 3
	 * @param op ator para auditoria
	 * @return resultado textual
	 */
	public static String repriseConceder(String uuid, String missao, int estrelas, String op) {
		ServerPlayer jogador = ApiServidor.jogador(uuid);
		if (jogador == null) return ApiPortas.semJogador(uuid);
		String id = ApiPortas.id(missao);
		if (id == null) return "id_invalido";
		// Granting requires at least 1 star, although reads can return 0.
		if (estrelas < 1 || estrelas > 3) return "valor_invalido";
		if (!ApiPortas.opValido(op)) return "op_invalido";
		return SagaPortas.reprise().conceder(jogador, id, estrelas, op.trim());
	}

	/** Recarrega missões, cenas e Reprise; retorna o resultado escolhido por ApiPortas.primeiro. */
	public static String recarregar() {
		if (!ApiServidor.naThread()) return "fora_da_thread";
		// Java evaluates all three reloads, in order, before primeiro runs. A bad result from
		// missions does not skip the scene and Reprise reloads.
		return ApiPortas.primeiro(
				SagaPortas.missoes().recarregar(),
				SagaPortas.cenas().recarregar(),
				SagaPortas.reprise().recarregar());
	}

	/**
	 * Unlike ApiPortas.id, this requires the full name:number form. For example, "saga_1:7"
	 * passes, while "saga_1:1000" and "saga_1" yield null.
	 */
	private static String chave(String valor) {
		String id = ApiServidor.id(valor);
		// matches() must cover the whole normalized string, so trailing text after the number is
		// rejected.
		return CHAVE.matcher(id).matches() ? id : null;
	}
}

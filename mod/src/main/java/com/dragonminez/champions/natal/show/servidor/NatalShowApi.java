package com.dragonminez.champions.natal.show.servidor;

import com.dragonminez.champions.natal.show.comum.NsShowReal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * O show visto de fora: repassa ao {@link NatalShowServico}.
 */
public final class NatalShowApi {

	private NatalShowApi() {}

	/** Este jogador está no show? */
	public static boolean emShow(ServerPlayer j) {
		// Every method here only forwards to NatalShowServico, with no checks of its own.
		return NatalShowServico.emShow(j);
	}

	public static boolean aoVivo() {
		return NatalShowServico.aoVivo();
	}

	/** O show já terminou? */
	public static boolean terminou() {
		return NatalShowServico.terminou();
	}

	public static void aoTerminar(Runnable açao) {
		// The action is handed to NatalShowServico as given.
		NatalShowServico.aoTerminar(açao);
	}

	/** Põe o jogador no show; devolve o código do resultado. */
	public static String ir(ServerPlayer j) {
		return NatalShowServico.ir(j);
	}

	/** Tira o jogador do show. */
	public static boolean sair(ServerPlayer j) {
		return NatalShowServico.sair(j);
	}

	public static Map<UUID, Long> presentes() {
		return NatalShowServico.presentes();
	}

	public static List<String[]> marcados() {
		return NatalShowServico.marcados();
	}

	/** Estrela fraca ligada na config e o show já terminado. */
	public static boolean estrelaFraca() {
		// Needs both conditions: the config flag alone is not enough before the show ends.
		return NatalShowServico.cfg().estrelaFraca && terminou();
	}

	/** O estado real do show. */
	public static NsShowReal real() {
		return NatalShowServico.real();
	}
}

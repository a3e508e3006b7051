/*
 * Static facade over the Sintonia progression for other code. Each query looks up the player's
 * StatsData through the stats capability, derives a SintoniaEstado from it via SintoniaServico,
 * and hands both to the Progressao or state logic along with the race and the current config. When
 * the player, state or seal is missing, a query returns a sentinel (-1, false or "NENHUMA")
 * instead of throwing. Starting lessons, starting trials and session lookup go straight to
 * SintoniaServico.
 */
package com.dragonminez.champions.api.sintonia;

import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.logica.Progressao;
import com.dragonminez.champions.sintonia.logica.Selo;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

/** Operações externas de consulta, abertura e acompanhamento da Sintonia. */
public final class ChampionsSintoniaApi {
	private ChampionsSintoniaApi() {}

	public static boolean ativo() {
		return Sintonia.ativo();
	}

	private static StatsData dados(ServerPlayer jogador) {
		// A null player short-circuits to null, and orElse(null) covers a player without the
		// capability, so estado receives null in both cases.
		return jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
	}

	private static SintoniaEstado estado(ServerPlayer jogador) {
		return SintoniaServico.estado(dados(jogador));
	}

	public static int grau(ServerPlayer jogador, String seloId) {
		Selo selo = Selo.porId(seloId);
		SintoniaEstado e = estado(jogador);
		// -1 means the seal id is unknown or there is no state, which keeps it apart from a real
		// grade of 0; the grade also depends on the race read from the same stats data.
		return selo == null || e == null ? -1 : e.grau(selo, SintoniaServico.raca(dados(jogador)));
	}

	public static int marcas(ServerPlayer jogador, String seloId) {
		Selo selo = Selo.porId(seloId);
		SintoniaEstado e = estado(jogador);
		// Same -1 sentinel as grau; the mark count is computed against the live config.
		return selo == null || e == null ? -1 : e.marcas(selo, Sintonia.cfg());
	}

	public static boolean noveCompletos(ServerPlayer jogador) {
		SintoniaEstado e = estado(jogador);
		return e != null && Progressao.nove(e, SintoniaServico.raca(dados(jogador)), Sintonia.cfg());
	}

	public static boolean provaVencida(ServerPlayer jogador) {
		SintoniaEstado e = estado(jogador);
		return e != null && e.prova.vencida;
	}

	public static boolean provaValida(ServerPlayer jogador) {
		SintoniaEstado e = estado(jogador);
		return e != null && Progressao.provaValida(e, SintoniaServico.raca(dados(jogador)));
	}

	/** Próxima falta como TIPO ou TIPO:selo:numero; "NENHUMA" sem estado. */
	public static String proximaFalta(ServerPlayer jogador, boolean nivelCompleto) {
		SintoniaEstado e = estado(jogador);
		if (e == null) return "NENHUMA";
		Progressao.Falta f = Progressao.proximaFalta(e, SintoniaServico.raca(dados(jogador)), nivelCompleto, Sintonia.cfg());
		// A falta with no seal yields just the type name; one with a seal joins type, seal id and
		// number with colons, such as TIPO:id:2.
		return f.selo() == null ? f.tipo().name()
				: f.tipo().name() + ":" + f.selo().id + ":" + f.numero();
	}

	/** Indica se a lição pode ser jogada agora. */
	public static boolean licaoAberta(ServerPlayer jogador, String licaoId) {
		Selo selo = Progressao.seloDe(licaoId);
		// The stats data is read once and shared by the state lookup, the race and the
		// quest-completion check, which builds each quest key as the saga id, a colon and the
		// grade.
		StatsData data = dados(jogador);
		SintoniaEstado e = SintoniaServico.estado(data);
		return selo != null && e != null && Progressao.licao(e, selo,
				Progressao.grauDe(licaoId), SintoniaServico.raca(data),
				g -> data.getPlayerQuestData().isQuestCompleted(
						Sintonia.cfg().saga.id + ":" + g),
				Sintonia.cfg(), SintoniaServico.agora()).jogavel();
	}

	public static String iniciarLicao(ServerPlayer jogador, String licaoId) {
		return SintoniaServico.iniciarLicao(jogador, licaoId);
	}

	public static String iniciarProva(ServerPlayer jogador) {
		return SintoniaServico.iniciarProva(jogador);
	}

	/** ID da sessão Sintonia atual do jogador. */
	public static String emSessao(ServerPlayer jogador) {
		return SintoniaServico.sessaoId(jogador);
	}
}

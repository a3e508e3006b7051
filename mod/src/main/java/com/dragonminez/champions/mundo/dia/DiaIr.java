package com.dragonminez.champions.mundo.dia;

import com.dragonminez.champions.api.cosmos.ChampionsFastTravelApi;
import com.dragonminez.champions.api.visual.ChampionsWorldMarkerApi;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.mundo.patrulha.PatrulhaHoje;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * O "Ir" dos painéis do dia: marca o alvo com um waypoint e, quando possível, inicia a viagem
 * rápida até o planeta do alvo.
 */
final class DiaIr {

	/**
	 * Per-player cooldown end, in epoch milliseconds.
	 */
	private static final Map<UUID, Long> RECARGA = new HashMap<>();
	private static final String MARCADOR = "mv_dia_mrk";

	private DiaIr() {}

	/** Devolve o código do resultado (recarga, nada, aqui, marcado, viagem, planeta, espaco). */
	static String ir(ServerPlayer p, String alvo) {
		long agora = System.currentTimeMillis();
		Long r = RECARGA.get(p.m_20148_());
		if (r != null && r > agora) return "recarga";
		// The 2 s cooldown starts before any check, so "nada" and "aqui" results also start it.
		RECARGA.put(p.m_20148_(), agora + 2000);
		String nome = p.m_36316_().getName();
		String dimAqui = p.m_9236_().m_46472_().m_135782_().toString();

		// planeta: viagem rápida até o planeta do dever ou, sem ele, o do dia.
		if ("planeta".equals(alvo)) {
			String corpo = MapaDoDiaServico.planetaDoDia();
			String proprio = "";
			// A failure counts the same as having no planet of duty.
			try { proprio = RitoServico.planetaProprio(p); } catch (RuntimeException ignored) {}
			if (!proprio.isEmpty()) corpo = proprio;    // o planeta do dever tem prioridade sobre o do dia
			if (corpo.isEmpty()) return "nada";
			if (corpo.equals(dimAqui)) return "aqui";
			return viajar(nome, dimAqui, corpo);
		}

		// setor / ponto: waypoint na dimensão alvo
		String dim; double x; double y; double z; String corpo;
		if ("setor".equals(alvo)) {
			MapaDoDiaServico.SetorInfo st = MapaDoDiaServico.setor(MapaDoDiaServico.setorVale());
			if (st == null) return "nada";
			if (st.dentro(p)) return "aqui";
			// Targets the centre of the sector. The current height is used in the same dimension,
			// otherwise y = 90.
			dim = st.mundo(); x = (st.x1() + st.x2()) / 2.0; z = (st.z1() + st.z2()) / 2.0; y = dim.equals(dimAqui) ? p.m_20186_() : 90;
			corpo = st.mundo();
		} else if (alvo.startsWith("ponto:") && MapaDoDiaServico.pontosQuentes().contains(alvo.substring(6))) {
			Object[] pos = PatrulhaHoje.posicao(alvo.substring(6));
			if (pos == null) return "nada";
			// The position array holds dimension, x, y, z and body.
			dim = (String) pos[0]; x = (double) pos[1]; y = (double) pos[2]; z = (double) pos[3]; corpo = (String) pos[4];
		} else {
			return "nada";
		}

		// Waypoint fixo no alvo.
		boolean marcado = true;
		try { ChampionsWorldMarkerApi.showFixedByName(nome, MARCADOR, dim, x, y + 1.5, z, 0xFFFFC857, "", true, 24.0); }
		catch (RuntimeException | LinkageError e) { marcado = false; }

		// Em outra dimensão, tenta também a viagem rápida; sem ela, fica só o waypoint.
		if (!dim.equals(dimAqui) && corpo != null && !corpo.isBlank()) {
			String v = viajar(nome, dimAqui, corpo);
			// When the waypoint exists, any failure to travel is still reported as
			// "marcado".
			return "viagem".equals(v) || !marcado ? v : "marcado";
		}
		return marcado ? "marcado" : "nada";
	}

	/** Inicia a viagem rápida até o corpo; exige o planeta liberado e o jogador no espaço. */
	private static String viajar(String nome, String dimAqui, String corpo) {
		try {
			// An error while checking counts as not unlocked.
			if (!ChampionsFastTravelApi.isUnlocked(nome, corpo)) return "planeta";
		} catch (RuntimeException | LinkageError e) { return "planeta"; }
		try {
			// If the cosmos config can't be read, the space check is skipped and travel is
			// attempted.
			if (!ChampionsCosmosConfig.get().spaceDimension.equals(dimAqui)) return "espaco";
		} catch (RuntimeException | LinkageError ignored) {}
		String r;
		try { r = ChampionsFastTravelApi.start(nome, corpo, false); }
		catch (RuntimeException | LinkageError e) { r = "erro"; }
		// Any reply other than "OK", in any case, is reported as "planeta".
		return "OK".equalsIgnoreCase(r) ? "viagem" : "planeta";
	}
}

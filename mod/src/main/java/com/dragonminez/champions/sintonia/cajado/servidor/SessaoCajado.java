package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.corposdivinos.CorpoDivinoEntity;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.salas.Sala;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.medida.Leitura;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;

/** Estado mutavel de uma sessao de sintonia. */
final class SessaoCajado {

	/**
	 * Timestamps start at Long.MIN_VALUE / 2 so that "agora - x" stays positive and passes every
	 * window check before the first event. Long.MIN_VALUE itself would overflow there.
	 */
	static final long VIAGEM_MAX_MS = 60_000L;
	static final long AQUECE_MAX_MS = 90_000L;
	static final long RELATORIO_MAX_MS = 120_000L;
	static final long SAIDA_MS = 6_000L;
	static final long AFK_MS = 60_000L;
	static final long DOM_FINAL_MS = 2_500L;
	static final long CORAGEM_MS = 4_000L;
	static final long FORA_ALTO_MS = 5_000L;
	static final long SEM_LEITURA_MS = 400L;
	static final long BRILHO_DEDUP_MS = 1_000L;

	enum Fase { VIAGEM, AQUECE, LUTA, RELATORIO, SAIDA }

	final UUID jogador;
	final RacaDivina raca;
	Fase fase = Fase.VIAGEM;
	long faseDesde;

	// Demanda pendente.
	MaquinaCajado.Tipo tipo;
	String id = "";
	String chave = "";
	int nivel;
	int rodadaPedida;
	boolean ajuda, checkpoint;

	// Preparo.
	Capricho capricho;
	MaquinaCajado maquina;
	int rodadaCaida;
	boolean contouTentativa;
	Sala sala;
	boolean viajou;
	CorpoDivinoEntity corpo;
	String oponente = "";
	final List<ShadowDummyEntity> sombras = new ArrayList<>(2);
	final TecnicaTreino tecnica = new TecnicaTreino();
	/** Fator das sombras. */
	double sombraFator = 1.0;

	// Vida, ki e vigor anteriores.
	BigDecimal vidaAntes, kiAntes, vigorAntes;
	int barrasAntes = -1;

	// Estado da rodada.
	final SinaisCajado.Coletor coletor = new SinaisCajado.Coletor();
	double baseLaco, fracaoBills = 1.0;
	long ultimoDomMs = Long.MIN_VALUE / 2, coragemMs = Long.MIN_VALUE / 2, trocaDesceuMs = Long.MIN_VALUE / 2;
	long brilhoMs = Long.MIN_VALUE / 2;
	long foraAltoDesde = -1L, foraFormaDesde = -1L;
	long forteContatoMs = Long.MIN_VALUE / 2, forteContadoMs = Long.MIN_VALUE / 2;
	long golpeLevadoMs = Long.MIN_VALUE / 2;
	boolean jaAlto, jaForaAlto, derrubou;
	int golpesLevados;
	/** Golpes levados na rodada. */
	int levadosRodada;
	long kiLevadoMs = Long.MIN_VALUE / 2;

	// Demonstracao.
	final DemoCorpos demo = new DemoCorpos();
	double velocidadeBase = 1.0;
	double px = Double.NaN, pz, pyaw;

	/** Momento da ultima atividade do jogador. */
	long atividadeMs;

	// Barra de tempo e HUD.
	ServerBossEvent barra;
	long ultimoHud, ultimoVivo;
	String ultimoVivoJson = "";
	String fala = "";

	SessaoCajado(UUID jogador, RacaDivina raca, long agora) {
		this.jogador = jogador;
		this.raca = raca;
		this.faseDesde = agora;
		this.atividadeMs = agora;
	}

	void fase(Fase nova, long agora) {
		this.fase = nova;
		this.faseDesde = agora;
	}

	boolean lutando() {
		return fase == Fase.LUTA && maquina != null && maquina.fase() == MaquinaCajado.Fase.RODADA;
	}

	// Sinais

	void evento(String sinal, double valor) { evento(sinal, valor, CajadoServico.agora()); }

	void evento(String sinal, double valor, long agora) {
		// Outside LUTA, or without a machine, every signal is dropped, including the coragem
		// timestamp.
		if (maquina == null || fase != Fase.LUTA) return;
		if ("coragem".equals(sinal)) coragemMs = agora;
		if ("brilho".equals(sinal)) {
			// Brilho counts at most once per second, including the one that quebrouPostura emits.
			if (agora - brilhoMs < BRILHO_DEDUP_MS) return;
			brilhoMs = agora;
		}
		maquina.evento(sinal, valor, agora);
	}

	/** Golpe forte levado, no maximo um a cada 400 ms. */
	boolean golpeForte(long agora) {
		// The window advances and true is returned even when evento drops the signal outside the
		// fight.
		if (agora - forteContadoMs < SEM_LEITURA_MS) return false;
		forteContadoMs = agora;
		evento("golpe_forte_levado", 1.0, agora);
		return true;
	}

	/** Impacto sofrido, no maximo um a cada 100 ms. */
	boolean golpeLevado(long agora) {
		if (agora - golpeLevadoMs < 100L) return false;
		golpeLevadoMs = agora;
		golpesLevados++;
		evento("golpe_levado", 1.0, agora);
		// Pre-increment, so the first hit of a round is levou_1. levadosRodada resets in
		// novaRodada; golpesLevados does not.
		evento("levou_" + ++levadosRodada, 1.0, agora);
		return true;
	}

	/** Dano de ki durante a rodada, no maximo um a cada 100 ms. */
	void kiLevado(long agora) {
		if (!lutando() || agora - kiLevadoMs < 100L) return;
		kiLevadoMs = agora;
		evento("levou_ki", 1.0, agora);
	}

	/** Postura quebrada; conta tambem com coragem recente e, se lacou, como brilho. */
	void quebrouPostura(boolean lacou, long agora) {
		evento("quebrou_postura", 1.0, agora);
		if (agora - coragemMs <= CORAGEM_MS) evento("quebrou_postura_coragem", 1.0, agora);
		if (lacou) evento("brilho", 1.0, agora);
	}

	/** Queda da vida de Bills, em pontos percentuais. */
	void vidaDoBills(double fracao, long agora) {
		// fracao runs from 0 to 1, so going from 1.0 to 0.85 emits 15.0. A rise only moves the
		// baseline and emits nothing.
		double queda = fracaoBills - fracao;
		fracaoBills = fracao;
		if (queda > 1e-6) evento("dano_bills_pct", queda * 100.0, agora);
	}

	/** Troca de patamar; descer de II para I e voltar em ate 30 s conta como ida e volta. */
	void troca(int de, int para, boolean deixou, long agora) {
		if (deixou) evento("troca_deixa", 1.0, agora);
		if (!deixou) { trocaDesceuMs = Long.MIN_VALUE / 2; return; }
		if (de == 2 && para == 1) trocaDesceuMs = agora;
		else if (de == 1 && para == 2 && agora - trocaDesceuMs <= 30_000L) {
			trocaDesceuMs = Long.MIN_VALUE / 2;
			evento("troca_ida_volta", 1.0, agora);
		}
	}

	/**
	 * Amostra por tick do patamar e do estado alto. Fora da forma II conta a cada 400 ms;
	 * fora do estado alto, depois de ja ter estado nele, conta uma vez apos 5 s.
	 */
	void forma(int patamar, boolean estado, long agora) {
		// Out of the round the timers reset, but jaAlto is kept until novaRodada.
		if (!lutando()) {
			foraAltoDesde = -1L;
			foraFormaDesde = -1L;
			jaForaAlto = false;
			return;
		}
		// The first tick off form II only starts the clock. After that, saiu_forma_ii fires every
		// 400 ms, and caiu_base fires with it at patamar 0.
		if (patamar == 2) foraFormaDesde = -1L;
		else if (foraFormaDesde < 0L) foraFormaDesde = agora;
		else if (agora - foraFormaDesde >= SEM_LEITURA_MS) {
			evento("saiu_forma_ii", 1.0, agora);
			if (patamar == 0) evento("caiu_base", 1.0, agora);
			foraFormaDesde = agora;
		}

		// fora_alto_5s fires once per stretch out of the high state, after more than 5000 ms. It
		// needs the high state to have been reached since novaRodada.
		if (estado) { jaAlto = true; jaForaAlto = false; foraAltoDesde = -1L; }
		else if (jaAlto) {
			if (foraAltoDesde < 0L) foraAltoDesde = agora;
			else if (!jaForaAlto && agora - foraAltoDesde > FORA_ALTO_MS) {
				jaForaAlto = true;
				evento("fora_alto_5s", 1.0, agora);
			}
		}
	}

	void novaRodada(double lacoAtual) {
		demo.zerar();
		levadosRodada = 0;
		fracaoBills = 1.0;
		// A NaN reading leaves the baseline at zero, so tempo_lacado_s is read unchanged.
		baseLaco = Double.isNaN(lacoAtual) ? 0.0 : lacoAtual;
		derrubou = false;
		jaForaAlto = false;
		jaAlto = false;
		foraFormaDesde = -1L;
		foraAltoDesde = -1L;
		trocaDesceuMs = Long.MIN_VALUE / 2;
	}

	// Leitura

	/** A fonte e resolvida uma vez por leitura. */
	Leitura leitura(ServerPlayer p) {
		// The fonte is fixed when the Leitura is built, so a later instalarFonte only affects
		// Leituras built after it.
		SinaisCajado.Fonte fonte = SinaisCajado.fonte();
		return sinal -> {
			// Order of precedence: values stored through SinaisCajado.valor, then the form values,
			// then the fonte, then the local fallbacks. A NaN at any step falls through to the
			// next.
			double manual = SinaisCajado.valorDe(jogador, sinal);
			if (!Double.isNaN(manual)) return manual;
			double eterno = SinaisCajado.valorDaForma(jogador, sinal);
			if (!Double.isNaN(eterno)) return eterno;
			return switch (sinal) {
				case "recurso", "estado_alto" -> Double.NaN;
				case "distancia" -> corpo == null || !corpo.m_6084_() ? Double.NaN : p.m_20270_(corpo);
				case "tempo_lacado_s" -> {
					double v = fonte.valor(jogador, sinal);
					// Counted from the round's baseline and never negative: fonte at 42 s with
					// baseLaco 30 gives 12.
					yield Double.isNaN(v) ? v : Math.max(0.0, v - baseLaco);
				}
				default -> {
					double v = fonte.valor(jogador, sinal);
					if (!Double.isNaN(v)) yield v;
					yield switch (sinal) {
						case "vida_pct" -> CajadoCorpos.fracao(p) * 100.0;
						case "no_ar" -> p.m_20096_() ? 0.0 : 1.0;
						default -> Double.NaN;
					};
				}
			};
		};
	}

	// Leitura para o HUD

	JsonObject vivo(long agora) {
		JsonObject m = maquina == null ? new JsonObject() : maquina.paraJson(agora);
		m.addProperty("sessao", fase.name().toLowerCase(Locale.ROOT));
		m.addProperty("capricho", capricho == null ? "" : capricho.id());
		m.addProperty("fala", fala);

		JsonObject raiz = new JsonObject();
		raiz.addProperty("id", "");
		raiz.addProperty("tipo", "cajado");
		raiz.add("cajado", m);
		return raiz;
	}
}

/*
 * Schedules one Semeadora burst window per week and keeps it in per-server saved data. A
 * server-tick handler checks once per wall-clock second: after the configured weekday and hour it
 * reserves a window, unless the window would spill into the next week or clash with a galactic
 * event, a live event, the dawn show or a boss slot. When a clash appears later, the handler
 * shrinks or drops the reserved window. FaunaColossosLugares reads the burst start through
 * estouroAtivo; janelaVisivel offers the current window or a same-day preview, and the static
 * caches are reset when the server stops.
 */
package com.dragonminez.champions.fauna.espaco.colossos.servidor;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.servidor.BossAgenda;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.colheita.api.ChampionsAmanhecerApi;
import com.dragonminez.champions.colheita.servidor.AmanhecerConfig;
import com.dragonminez.champions.eventoaovivo.servidor.EvAgenda;
import com.dragonminez.champions.eventoaovivo.servidor.EvConfig;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FaunaSemeadoraAgenda {
	private static final Logger LOG = LoggerFactory.getLogger("DMZ/Fauna");
	private static final String SECAO = "colossos";
	private static final int DIA_PADRAO = DayOfWeek.FRIDAY.getValue();
	private static final int AVISO_MS = 2000;
	private static final int SEMENTES_MIN = 15;
	private static final String HORA_PADRAO = "18:00";
	private static final long PREPARO_SHOW_MS = 90000L;
	/**
	 * Last wall-clock second handled by the tick handler; falhaAgenda makes the scheduling warning
	 * log once until a check succeeds again.
	 */
	private static long ultimoSegundo = Long.MIN_VALUE;
	private static boolean falhaAgenda;

	/**
	 * Preview cache for janelaVisivel, recomputed at most once per second.
	 */
	private static long segundoDaPrevisao = Long.MIN_VALUE;
	private static Janela previsao;

	private FaunaSemeadoraAgenda() {}

	static void padroes(JsonObject config) {
		config.addProperty("semeadora_dia_semana", DIA_PADRAO);
		config.addProperty("semeadora_hora", HORA_PADRAO);
		config.addProperty("semeadora_aviso_ms", AVISO_MS);
		config.addProperty("semeadora_sementes_min", SEMENTES_MIN);
	}

	@SubscribeEvent
	public static void atualizarEstouro(TickEvent.ServerTickEvent evento) {
		// Only the END phase is used, and only while the Semeadora is enabled.
		if (evento.phase != TickEvent.Phase.END || !FaunaEspacoChave.habilitada(Especies.SEMEADORA)) return;
		long agora = System.currentTimeMillis();
		long segundo = Math.floorDiv(agora, 1000);
		if (ultimoSegundo == segundo) return;
		ultimoSegundo = segundo;
		var memoria = MemoriaEstouro.de(evento.getServer());
		// emJanela is already true during the warning delay before inicio, so a reserved window is
		// re-checked for clashes from the moment it is booked.
		if (memoria.emJanela(agora)) {
			// a janela em curso cede se outro evento passar a conflitar com ela
			if (conflito(agora, memoria.fim)) memoria.ceder(agora);
			return;
		}

		var fuso = FonteGradeELugares.fuso();
		long semana = FaunaColossosLugares.semana(agora, fuso);
		// Nothing to do if this week already holds a reservation or the preferred start has not
		// arrived; memoria.semana keeps the week even after the window ends, which allows one
		// burst per week.
		if (memoria.semana == semana || agora < inicioPreferido(agora, fuso, dia(), hora())) return;
		// Defaults: at Friday 18:00:00 with a 2000 ms warning and 15 minutes, inicio is 18:00:02
		// and fim 18:15:02; the warning is clamped to 1..10000 ms and the length to 1..60 minutes.
		long inicio = agora + intervalo("semeadora_aviso_ms", AVISO_MS, 1L, 10000L);
		long fim = inicio + 60000L * intervalo("semeadora_sementes_min", SEMENTES_MIN, 1L, 60L);
		// A window that would end in the next week is not booked: starting Sunday 23:50 the end
		// would fall on Monday 00:05, so that week gets no burst.
		if (FaunaColossosLugares.semana(fim - 1L, fuso) != semana) return;
		// On a clash nothing is stored, so the next second tries again with a later start.
		if (conflito(agora, fim)) return;
		memoria.reservar(semana, inicio, fim);
	}

	@SubscribeEvent
	public static void fimDaAgendaFauna(ServerStoppedEvent evento) {
		// Clears the static caches so a later server in the same process starts without stale
		// previews or a stale second.
		segundoDaPrevisao = Long.MIN_VALUE;
		ultimoSegundo = Long.MIN_VALUE;
		previsao = null;
		falhaAgenda = false;
	}

	/**
	 * Returns the reserved start while the window or its warning delay is running, else 0, which
	 * FaunaColossosLugares treats as no burst.
	 */
	static long estouroAtivo(MinecraftServer servidor, long agora) {
		var memoria = MemoriaEstouro.de(servidor);
		return memoria.emJanela(agora) ? memoria.inicio : 0L;
	}

	/**
	 * A janela em curso do estouro ou, se pedida, a prévia do dia.
	 * {@code null} com a espécie desligada ou sem janela à vista.
	 */
	public static Janela janelaVisivel(MinecraftServer servidor, long agora, boolean incluirPrevisao) {
		if (!FaunaEspacoChave.habilitada(Especies.SEMEADORA)) return null;
		var memoria = MemoriaEstouro.de(servidor);
		if (memoria.emJanela(agora)) return new Janela(memoria.inicio, memoria.fim);
		if (!incluirPrevisao) return null;

		long segundo = Math.floorDiv(agora, 1000);
		if (segundoDaPrevisao == segundo) return previsao;
		segundoDaPrevisao = segundo;
		previsao = null;
		var fuso = FonteGradeELugares.fuso();
		// No preview once this week is reserved, on any other weekday, or after the preferred
		// start has passed.
		if (memoria.semana == FaunaColossosLugares.semana(agora, fuso)) return null;
		var local = java.time.Instant.ofEpochMilli(agora).atZone(fuso);
		if (local.getDayOfWeek() != dia()) return null;
		long inicio = inicioPreferido(agora, fuso, dia(), hora());
		if (inicio <= agora) return null;
		long fim = inicio + 60000L * intervalo("semeadora_sementes_min", SEMENTES_MIN, 1L, 60L);
		// The preview is checked against clashes using the preferred start, not the booking start
		// with its warning delay.
		if (!conflito(inicio, fim)) previsao = new Janela(inicio, fim);
		return previsao;
	}

	public record Janela(long inicio, long fim) {}

	/**
	 * Half-open overlap: [0, 10) and [10, 20) touch but do not overlap.
	 */
	static boolean sobrepoe(long inicio, long fim, long outroInicio, long outroFim) {
		return inicio < outroFim && outroInicio < fim;
	}

	/**
	 * Any RuntimeException or LinkageError from the other schedules counts as a clash, so the
	 * burst waits rather than booking blind; success resets the warning flag.
	 */
	private static boolean conflito(long inicio, long fim) {
		try {
			// um evento galáctico em andamento bloqueia o estouro
			if (com.dragonminez.champions.galactic.GalacticService.current() != null) return true;
			// A live event in countdown or on air blocks outright; a scheduled one blocks only if
			// this window reaches into its lead time.
			if (EvConfig.get().ativo) {
				var estado = EvAgenda.estado();
				if (estado == EvAgenda.Estado.CONTAGEM || estado == EvAgenda.Estado.AO_VIVO) return true;
				if (estado == EvAgenda.Estado.AGENDADO
						&& colideShow(fim, EvAgenda.t0(), EvConfig.get().invasaoAntesMinutos)) {
					return true;
				}
			}
			if (AmanhecerConfig.get().ligado()) {
				String etapa = ChampionsAmanhecerApi.etapa();
				if (ChampionsAmanhecerApi.emShow() || "CONVOCACAO".equals(etapa)) return true;
				if ("AGENDADO".equals(etapa) && colideShow(
						fim, ChampionsAmanhecerApi.t0Ms(), AmanhecerConfig.get().invasaoAntesMinutos)) return true;
			}
			if (BossesChave.ligada() && conflitoBoss(inicio, fim)) return true;
			falhaAgenda = false;
			return false;
		} catch (RuntimeException | LinkageError falha) {
			if (!falhaAgenda) LOG.warn("[Fauna] Semeadora aguarda resposta da agenda dos eventos", falha);
			falhaAgenda = true;
			return true;
		}
	}

	/**
	 * t0 of 0 or less means no show time. Otherwise the lead is the larger of 90 s and the
	 * configured minutes: with 5 minutes, any window ending after t0 − 300000 ms collides.
	 */
	private static boolean colideShow(long fim, long t0, long antecedenciaMin) {
		return t0 > 0L && fim > t0 - Math.max(PREPARO_SHOW_MS, antecedenciaMin * 60000L);
	}

	/**
	 * Any boss event in a phase other than INATIVO or ENCERRADO blocks. Each category's slot
	 * occupies [zero − prelude, zero + trail]; the slot query is widened by the same amounts so
	 * slots whose span reaches into the window are found.
	 */
	private static boolean conflitoBoss(long inicio, long fim) {
		for (var ativo : BossesServico.eventos()) {
			if (ativo.fase != com.dragonminez.champions.bosses.comum.BossFase.INATIVO
					&& ativo.fase != com.dragonminez.champions.bosses.comum.BossFase.ENCERRADO) return true;
		}
		for (var categoria : BossCategoria.values()) {
			long antes = BossAgenda.preludioMs(categoria);
			long depois = BossAgenda.ateFimDoRastroMs(categoria);
			for (var slot : BossAgenda.slots(categoria, inicio - depois, fim + antes)) {
				if (sobrepoe(inicio, fim, slot.zeroMs() - antes, slot.zeroMs() + depois)) return true;
			}
		}
		return false;
	}

	/**
	 * Monday of the current local week plus (day − 1) days at the given time: on a Wednesday with
	 * Friday 18:00 this is Monday + 4 days, this week's Friday 18:00.
	 */
	static long inicioPreferido(long agora, ZoneId fuso, DayOfWeek dia, java.time.LocalTime hora) {
		return java.time.Instant.ofEpochMilli(agora).atZone(fuso).toLocalDate()
				.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
				.plusDays(dia.getValue() - 1L).atTime(hora)
				.atZone(fuso).toInstant().toEpochMilli();
	}

	private static DayOfWeek dia() {
		return DayOfWeek.of((int) intervalo("semeadora_dia_semana", DIA_PADRAO, 1L, 7L));
	}

	/**
	 * An unparsable time in the config falls back to 18:00 instead of failing the tick.
	 */
	private static java.time.LocalTime hora() {
		try {
			return java.time.LocalTime.parse(FaunaEspacoConfig.texto(
					SECAO, "semeadora_hora", HORA_PADRAO));
		} catch (RuntimeException padrao) {
			return java.time.LocalTime.parse(HORA_PADRAO);
		}
	}

	private static long intervalo(String campo, long padrao, long minimo, long maximo) {
		return Math.max(minimo, Math.min(maximo, FaunaEspacoConfig.inteiro(SECAO, campo, padrao)));
	}

	static final class MemoriaEstouro extends net.minecraft.world.level.saveddata.SavedData {
		/**
		 * Week of the last reservation, Long.MIN_VALUE when none; inicio and fim are epoch
		 * milliseconds, and inicio 0 means no window.
		 */
		long semana = Long.MIN_VALUE;
		long inicio;
		long fim;

		/**
		 * Loads the stored data through ler, or builds a new empty one, under the fixed name
		 * "dragonminez_fauna_semeadora".
		 */
		static MemoriaEstouro de(MinecraftServer servidor) {
			return servidor.m_129783_().m_8895_().m_164861_(
					MemoriaEstouro::ler, MemoriaEstouro::new, "dragonminez_fauna_semeadora");
		}

		boolean emJanela(long agora) {
			return inicio > 0L && agora < fim;
		}

		void reservar(long novaSemana, long novoInicio, long novoFim) {
			this.semana = novaSemana;
			this.inicio = novoInicio;
			this.fim = novoFim;
			m_77762_();
		}

		/**
		 * Before the start the reservation is wiped, week included, so it can be booked again once
		 * the clash clears; after the start the window is cut short at now and the week stays
		 * used.
		 */
		void ceder(long agora) {
			if (agora < inicio) {
				semana = Long.MIN_VALUE;
				inicio = 0L;
				fim = 0L;
			} else {
				fim = agora;
			}
			m_77762_();
		}

		static MemoriaEstouro ler(CompoundTag tag) {
			var memoria = new MemoriaEstouro();
			// Without a "semana" key the field keeps Long.MIN_VALUE, so this week counts as not
			// yet reserved.
			if (tag.m_128441_("semana")) memoria.semana = tag.m_128454_("semana");
			memoria.inicio = tag.m_128454_("inicio");
			memoria.fim = tag.m_128454_("fim");
			return memoria;
		}

		@Override
		public CompoundTag m_7176_(CompoundTag tag) {
			tag.m_128356_("semana", semana);
			tag.m_128356_("inicio", inicio);
			tag.m_128356_("fim", fim);
			return tag;
		}
	}
}

package com.dragonminez.champions.eventos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The world events' schedule: a show outranks a boss, a boss keeps its run-up free, and a show day closes at the cutoff. */
class AgendaEventosJobTest {

	private static final long HORA = 3_600_000L;

	/** That time (BRT) on a day far enough ahead that no running system has a window there. */
	private static long em(int hora, int minuto) {
		return ZonedDateTime.of(LocalDate.now(AgendaEventos.BRT).plusDays(400), LocalTime.of(hora, minuto), AgendaEventos.BRT)
				.toInstant().toEpochMilli();
	}

	private String garimpo;

	@AfterEach
	void soltar() {
		AgendaEventos.liberarSistema("show_teste");
		AgendaEventos.liberarSistema("boss_teste");
		AgendaEventos.liberar(garimpo);
		AgendaEventos.padraoMundo();
	}

	@Test
	void showOutranksBossAndBossKeepsItsRunUp() {
		assertFalse(AgendaEventos.reservar("show_teste", AgendaEventos.Prioridade.SHOW, em(10, 0), em(12, 0), "show").isEmpty());
		assertEquals("show", AgendaEventos.livre("boss_teste", AgendaEventos.Prioridade.BOSS, em(11, 0), em(11, 30)));
		assertFalse(AgendaEventos.reservar("boss_teste", AgendaEventos.Prioridade.BOSS, em(14, 0), em(15, 0), "boss").isEmpty());
		// the mine must end 40 minutes before the boss: 13:30 is too late, 13:20 fits
		assertEquals("boss", AgendaEventos.pedirVaga("garimpo", em(12, 30), HORA).motivo());
		AgendaEventos.Vaga vaga = AgendaEventos.pedirVaga("garimpo", em(12, 20), HORA);
		assertTrue(vaga.ok(), vaga.motivo());
		garimpo = vaga.id();
		// a held window refuses another of equal priority
		assertEquals("evento", AgendaEventos.consultarVaga("operacao", em(12, 30), HORA / 2).motivo());
		assertEquals("invalido", AgendaEventos.pedirVaga("desconhecido", em(16, 0), HORA).motivo());
	}

	@Test
	void aShowDayClosesOtherEventsFromTheCutoff() {
		AgendaEventos.reservar("show_teste", AgendaEventos.Prioridade.SHOW, em(20, 0), em(22, 0), "show");
		assertEquals("dia_de_show", AgendaEventos.consultarVaga("garimpo", em(17, 30), HORA).motivo());
		AgendaEventos.definirCorteDiaDeShow("18:00");
		assertTrue(AgendaEventos.consultarVaga("garimpo", em(17, 0), HORA / 2).ok());
		assertEquals("dia_de_show", AgendaEventos.consultarVaga("garimpo", em(18, 0), HORA).motivo());
	}
}

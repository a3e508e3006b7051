package com.dragonminez.champions.torneio.cliente;

import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * As formatações de apresentação usadas pela UI: relógio, durações, datas e o nome de uma
 * etapa da chave.
 */
public final class TorneioFormato {

	/** Múltiplos de tempo em milissegundos. */
	public static final long SEG = 1000L;
	public static final long MIN = 60L * SEG;
	public static final long HORA = 60L * MIN;
	public static final long DIA = 24L * HORA;

	private TorneioFormato() {
	}

	/** Relógio {@code m:ss} ou {@code h:mm:ss}, arredondando o segundo para cima. */
	public static String relogio(long ms) {
		// Rounds the second up, so 1001 ms shows as 0:02. Negative input clamps to 0:00.
		long s = Math.max(0, (ms + 999) / 1000);
		long h = s / 3600, m = (s / 60) % 60, ss = s % 60;
		// Below an hour the minutes are not wrapped at 60, so 3599 s gives 59:59 and 3600 s gives
		// 1:00:00.
		return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, ss) : String.format(Locale.ROOT, "%d:%02d", s / 60, ss);
	}

	/** Dias e horas, ou horas e minutos, para durações longas; abaixo de uma hora, o relógio. */
	public static String duracao(Textos tx, long ms) {
		ms = Math.max(0, ms);
		// The remainder is whole hours, so 90,000,000 ms gives 1 day and 1 hour.
		if (ms >= DIA) return tx.t("torneio.ui.tempo.dias", ms / DIA, (ms % DIA) / HORA);
		if (ms >= HORA) return tx.t("torneio.ui.tempo.horas", ms / HORA, (ms % HORA) / MIN);
		return relogio(ms);
	}

	/** Quantas rodadas do fim uma rodada está: uma rodada só é QUARTAS, SEMIS ou FINAL por
	 * distância ao fim, não por posição absoluta. */
	public static int doFim(int rodada, int totalRodadas) {
		// For 4 rounds, round 3 gives 0 (final) and round 0 gives 3 (round of 16). A round past
		// the end gives a negative value.
		return totalRodadas - 1 - rodada;
	}

	/** A chave de tradução do nome da rodada {@code r}. */
	public static String chaveRodada(int r, int totalRodadas) {
		// Rounds further from the end than the round of 16, and negative distances, fall to the
		// numbered key.
		String k = switch (doFim(r, totalRodadas)) {
			case 0 -> "torneio.rodada.final";
			case 1 -> "torneio.rodada.semifinal";
			case 2 -> "torneio.rodada.quartas";
			case 3 -> "torneio.rodada.oitavas";
			default -> "torneio.rodada.n";
		};
		return k;
	}

	/** O nome de uma onda conforme o tipo de chave: a rodada da chave, a fase das baterias ou
	 * a onda numerada. */
	public static String nomeOnda(Textos tx, byte tipoChave, int rodada, int totalRodadas) {
		return switch (tipoChave) {
			// Types 0 and 3 name the wave like a bracket round. Every other type except 4 gets a
			// numbered wave.
			case 0, 3 -> nomeRodada(tx, rodada, totalRodadas);
			// A última fase das baterias é a decisiva.
			case 4 -> tx.t(totalRodadas > 1 && rodada >= totalRodadas - 1
					? "torneio.baterias.decisiva" : "torneio.baterias.fase");
			// The total is never shown below the current wave, so "wave 5 of 3" cannot appear.
			default -> tx.t("torneio.ui.onda", rodada + 1, Math.max(rodada + 1, totalRodadas));
		};
	}

	/** O nome traduzido de uma rodada; rodada negativa é o sorteio. */
	public static String nomeRodada(Textos tx, int rodada, int totalRodadas) {
		if (rodada < 0) return tx.t("torneio.chave.sorteio");
		// The 1-based number is passed for the numbered key. The named keys can ignore it.
		return tx.t(chaveRodada(rodada, totalRodadas), rodada + 1);
	}

	/** O nome CURTO de uma coluna no traçado. */
	public static String colunaRodada(Textos tx, int rodada, int totalRodadas) {
		String k = switch (doFim(rodada, totalRodadas)) {
			case 0 -> "torneio.chave.col.final";
			case 1 -> "torneio.chave.col.semifinal";
			case 2 -> "torneio.chave.col.quartas";
			case 3 -> "torneio.chave.col.oitavas";
			default -> "torneio.chave.col.n";
		};
		return tx.t(k, rodada + 1);
	}

	/** O tamanho de chave para {@code totalRodadas} (de 1 até 1024 vagas). */
	public static int tamanho(int totalRodadas) {
		// The round count is clamped to 0..10, so 3 rounds gives 8 slots and 12 rounds gives 1024.
		return 1 << Math.max(0, Math.min(10, totalRodadas));
	}

	/** Quantas rodadas uma chave de {@code n} vagas tem. */
	public static int rodadasPara(int n) {
		// Gives the smallest power of two at or above n, with at least one round. n = 5 gives 3
		// rounds (8 slots), and n of 0 or 1 gives 1.
		int r = 0;
		while ((1 << r) < Math.max(2, n)) r++;
		return r;
	}

	/** O rótulo traduzido de um estado de torneio. */
	public static String chaveEstado(byte e) {
		return switch (e) {
			case 0 -> "torneio.ui.estado.rascunho";
			case 1 -> "torneio.ui.estado.inscricoes";
			case 2 -> "torneio.ui.estado.checkin";
			case 3 -> "torneio.ui.estado.sorteio";
			case 4 -> "torneio.ui.estado.andamento";
			case 5 -> "torneio.ui.estado.pausado";
			case 6 -> "torneio.ui.estado.finalizado";
			// Any byte not listed, not only the canceled state, gets the canceled label.
			default -> "torneio.ui.estado.cancelado";
		};
	}

	/** O rótulo traduzido do formato de partida. */
	public static String chaveFormato(byte f) {
		return switch (f) {
			case 1 -> "torneio.ui.formato.2v2";
			case 2 -> "torneio.ui.formato.ffa";
			// Any value other than 1 or 2 is shown as 1v1.
			default -> "torneio.ui.formato.1v1";
		};
	}

	/** Um {@link Locale} a partir de um código de idioma como {@code pt_br}; nulo ou vazio dá {@link Locale#ROOT}. */
	public static Locale locale(String idioma) {
		if (idioma == null || idioma.isEmpty()) return Locale.ROOT;
		// Lowercases first and uppercases only the country part, so "PT_BR" and "pt_br" give the
		// same Locale. Parts after the second are dropped.
		String[] p = idioma.toLowerCase(Locale.ROOT).split("_");
		return p.length >= 2 ? new Locale(p[0], p[1].toUpperCase(Locale.ROOT)) : new Locale(p[0]);
	}

	/** {@code 14:30}. */
	public static String hora(long epochMs, ZoneId zona) {
		ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zona);
		// Always 24-hour with two digits each, whatever the language.
		return String.format(Locale.ROOT, "%02d:%02d", z.getHour(), z.getMinute());
	}

	/** Dia e mês na ordem do idioma: {@code 7/26} em {@code en_us}, {@code 26/07} nos demais. */
	public static String dia(long epochMs, ZoneId zona, String idioma) {
		ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zona);
		// Only en_us, in any case, puts the month first and leaves the numbers unpadded.
		boolean us = "en_us".equalsIgnoreCase(idioma);
		return us ? String.format(Locale.ROOT, "%d/%d", z.getMonthValue(), z.getDayOfMonth())
				: String.format(Locale.ROOT, "%02d/%02d", z.getDayOfMonth(), z.getMonthValue());
	}

	/**
	 * Hoje, amanhã ou o dia da semana com a data, seguidos da hora, tudo no fuso dado.
	 * Vazio quando {@code epochMs <= 0}.
	 */
	public static String quando(Textos tx, long epochMs, long agoraMs, ZoneId zona) {
		// A time of zero or less means no time is set.
		if (epochMs <= 0) return "";
		LocalDate d = Instant.ofEpochMilli(epochMs).atZone(zona).toLocalDate();
		// Both instants are turned into dates in the same zone, so "today" follows that zone's
		// midnight.
		LocalDate hoje = Instant.ofEpochMilli(agoraMs).atZone(zona).toLocalDate();
		String h = hora(epochMs, zona);
		if (d.equals(hoje)) return tx.t("torneio.ui.hoje", h);
		if (d.equals(hoje.plusDays(1))) return tx.t("torneio.ui.amanha", h);
		// A sigla do dia da semana sai pelo Locale do idioma, sem o ponto da abreviação.
		String sigla = d.getDayOfWeek().getDisplayName(TextStyle.SHORT, locale(tx.idioma())).replace(".", "");
		return tx.t("torneio.ui.data", sigla, dia(epochMs, zona, tx.idioma()), h);
	}

	/** A data com o ano, na mesma ordem de {@link #dia}. */
	public static String dataCompleta(long epochMs, ZoneId zona, String idioma) {
		ZonedDateTime z = Instant.ofEpochMilli(epochMs).atZone(zona);
		// The year is appended after a slash in both day orders.
		return dia(epochMs, zona, idioma) + "/" + z.getYear();
	}
}

package com.dragonminez.client.gui.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acompanha as mudanças dos atributos do retrato: anima a troca de valor de cada célula e
 * acumula ganhos seguidos em chips {@code +N}.
 */
public final class PortraitHudGains {

	/** Durações em segundos: entrada, permanência e saída do chip; rolagem e brilho da célula;
	 *  contagem do ganho. */
	public static final double IN = 0.18, HOLD = 1.9, OUT = 0.35, ROLL = 0.32, GLOW = 0.45, COUNT = 0.30;

	/** Estado de uma célula no frame: valor atual, valor anterior durante a rolagem, progresso da
	 *  rolagem, brilho e direção da mudança. */
	public record Cell(String id, String icon, String value, String before,
					   float roll, float glow, int sign, boolean zero) {}
	/**
	 * column is the cell's index in the list passed to chips().
	 */
	public record Chip(int column, String text, float alpha, float dy, float bump) {}

	private static final class Track {
		String shown, before;
		boolean slide;
		double value = Double.NaN;        // valor numérico do texto exibido
		double changedAt = -1e9;
		/** Direção da última mudança. */
		int sign;
		/** Ganho acumulado da sessão; o chip conta até este total. */
		double total;
		double shownTotal;
		double from;
		double born = -1e9;
		double last = -1e9;
	}

	private final Map<String, Track> tracks = new HashMap<>();

	public void reset() {
		tracks.clear();
	}

	/** {@code rows}: [id, icon, value] nesta ordem. */
	public List<Cell> update(List<String[]> rows, double now) {
		List<Cell> cells = new ArrayList<>(rows.size());
		for (String[] row : rows) {
			// Rows shorter than three entries or without an id are skipped. A null value is
			// treated as empty text.
			if (row == null || row.length < 3 || row[0] == null) continue;
			String id = row[0];
			String next = row[2] == null ? "" : row[2];

			Track track = tracks.computeIfAbsent(id, __ -> new Track());
			// The first sighting sets a baseline with no animation. changedAt stays far in the
			// past.
			if (track.shown == null) {
				track.shown = next;
				track.value = number(next);
			} else if (!track.shown.equals(next)) {
				// If either text is non-numeric, nv is NaN, which gives sign 0 and no gain.
				double cur = number(next), nv = cur - track.value;
				// A change within 0.8 s of the previous one shows the new value with a glow but no
				// roll.
				track.before = now - track.changedAt < 0.8 ? null : track.shown;
				track.slide = track.before != null;
				track.shown = next;
				track.changedAt = now;
				track.sign = nv > 0 ? 1 : nv < 0 ? -1 : 0;
				// Ganhos a menos de HOLD + OUT/2 do anterior somam na mesma sessão; pausa maior
				// reinicia a contagem. Só ganho numérico conta.
				if (nv > 0 && Double.isFinite(nv)) {
					// The window is 1.9 + 0.175 = 2.075 s after the last gain.
					boolean sameSession = now - track.last < HOLD + OUT * 0.5;
					// Starting from the count on screen lets the chip keep counting instead of
					// jumping.
					track.from = sameSession ? current(track, now) : 0;
					track.total = sameSession ? track.total + nv : nv;
					if (!sameSession) track.born = now;
					track.last = now;
				}
				track.value = cur;
			}

			double age = now - track.changedAt;
			// changedAt > -1e8 means the cell changed at least once. Motion lasts max(ROLL, GLOW)
			// = 0.45 s.
			boolean motion = track.changedAt > -1e8 && age < Math.max(ROLL, GLOW);
			float roll = motion && track.slide ? (float) ease(age / ROLL) : 1f;
			float glow = motion ? (float) Math.max(0, 1 - age / GLOW) : 0f;
			cells.add(new Cell(id, row.length > 1 ? row[1] : null, next,
					roll < 1f ? track.before : null,
					roll, glow, motion ? track.sign : 0, zero(next)));
		}
		return cells;
	}

	/** Valor atual do contador: parte de {@code from} e converge ao total com ease-out. */
	private static double current(Track track, double now) {
		return track.from + (track.total - track.from) * ease((now - track.last) / COUNT);
	}

	/** Chips {@code +N} das colunas com ganho recente: entram em {@link #IN}, ficam
	 *  {@link #HOLD} e saem em {@link #OUT}. */
	public List<Chip> chips(List<Cell> cells, double now) {
		List<Chip> chips = new ArrayList<>(2);
		for (int i = 0; i < cells.size(); i++) {
			Track track = tracks.get(cells.get(i).id());
			if (track == null || track.total <= 0) continue;
			double age = now - track.last, born = now - track.born;
			// A chip lives HOLD + OUT = 2.25 s after the latest gain of its session.
			if (age >= HOLD + OUT || age < 0) continue;
			// Entrada: desliza até o lugar enquanto aparece.
			float in = (float) ease(born / IN);
			// Saída: some e desce depois de HOLD.
			float out = age > HOLD ? (float) smooth((age - HOLD) / OUT) : 0;
			// Once the entry has finished, each further gain gives a pulse that fades over 0.22 s.
			float bump = born > IN ? (float) Math.max(0, 1 - age / (IN + 0.04)) : 0f;
			chips.add(new Chip(i, "+" + compact(current(track, now)), in * (1 - out),
					-3 * (1 - in) + 2 * out, bump));
		}
		return chips;
	}

	static double ease(double v) {
		v = Math.max(0, Math.min(1, v));
		return 1 - (1 - v) * (1 - v) * (1 - v);
	}

	static double smooth(double v) {
		v = Math.max(0, Math.min(1, v));
		return v * v * (3 - 2 * v);
	}

	/** Verdadeiro se o texto é nulo, vazio ou não tem outro dígito além de 0. */
	public static boolean zero(String value) {
		return value == null || value.isBlank()
				|| value.replaceAll("[^0-9]", "").replace("0", "").isEmpty();
	}

	/** Converte o texto (com sufixos K, M, B, T, Q) em número. Texto inválido fica NaN. */
	public static double number(String value) {
		if (value == null) return Double.NaN;
		// A comma becomes a dot, so "1,5K" reads as 1500. Every other character is stripped.
		value = value.trim().toUpperCase(Locale.ROOT).replace(",", ".").replaceAll("[^0-9.KMBTQ]", "");
		if (value.isEmpty()) return Double.NaN;
		double scale = switch (value.charAt(value.length() - 1)) {
			case 'K' -> 1e3; case 'M' -> 1e6; case 'B' -> 1e9; case 'T' -> 1e12;
			case 'Q' -> 1e15; default -> 1;
		};
		value = value.replaceAll("[KMBTQ]", "");
		// Dois ou mais pontos são separadores de milhar; um ponto só, sem sufixo e com três
		// casas depois dele, também.
		int dot = value.indexOf('.');
		// For example, "1.234.567" reads as 1234567, "1.234" as 1234, "1.5" as 1.5, and "1.234K"
		// as 1234.
		if (dot >= 0 && value.indexOf('.', dot + 1) >= 0) value = value.replace(".", "");
		else if (dot >= 0 && scale == 1 && value.length() - dot - 1 == 3) value = value.replace(".", "");
		try {
			return value.isEmpty() ? Double.NaN : Double.parseDouble(value) * scale;
		} catch (NumberFormatException ignored) {
			return Double.NaN;
		}
	}

	/** Formata com os sufixos K, M, B, T, Q. */
	public static String compact(double value) {
		if (!Double.isFinite(value) || value < 0) return "0";
		String[] suffix = {"", "K", "M", "B", "T", "Q"};
		int i = 0;
		double scaled = value;
		// The 999.5 threshold stops rounding from printing "1000K". For example, 999600 becomes
		// 0.9996M, which prints as "1M".
		while (scaled >= 999.5 && i < suffix.length - 1) {
			scaled /= 1000;
			i++;
		}
		String number = i == 0 ? Long.toString(Math.round(scaled)) : scaled >= 100 ? String.format(Locale.ROOT, "%.0f", scaled) : scaled >= 10 ? String.format(Locale.ROOT, "%.1f", scaled) : String.format(Locale.ROOT, "%.2f", scaled);
		// Trailing zeros are trimmed, so 1234 gives "1.23K" and 1500 gives "1.5K".
		if (number.contains(".")) number = number.replaceAll("0+$", "").replaceAll("\\.$", "");
		return number + suffix[i];
	}
}

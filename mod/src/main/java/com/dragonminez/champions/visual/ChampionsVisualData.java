package com.dragonminez.champions.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Immutable DTO shared by all visual elements. */
public record ChampionsVisualData(
		String id,
		ChampionsVisualData.Kind kind,
		String text,
		String title,
		String subtitle,
		String icon,
		String dimension,
		UUID entity, double x,
		double y,
		double z,
		int color,
		float value,
		float maximum,
		float scale,
		int durationTicks,
		long expiresAt,
		int priority,
		boolean throughWalls,
		boolean shrink,
		boolean persistent,
		String enUs,
		String ptBr,
		String frFr,
		ChampionsVisualData.TextStyle textStyle) {

	public enum Kind {
		RESERVED_LEGACY_TEXT,
		HOLOGRAM,
		OVERHEAD,
		PROGRESS_BAR,
		RESOURCE_BAR,
		STATUS_HUD,
		BOSS_BAR,
		CAST_BAR,
		OVERLAY_TEXT,
		ALERT,
		SCREEN_EFFECT
	}

	public enum TextStyle {
		/** Text without shadow, background, or outline. */
		NONE,
		/** Minecraft's normal shadow. */
		NATIVE_SHADOW,
		/** An outline around every glyph. */
		OUTLINE;

		public static TextStyle parse(String value) {
			if (value == null || value.isBlank()) return NONE;
			try {
				return TextStyle.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
			} catch (IllegalArgumentException ignored) {
				return NONE;
			}
		}
	}

	/** Clamps every field to its allowed bounds and fills in defaults. */
	public ChampionsVisualData {
		id = limit(id, 96);
		kind = kind == null ? Kind.HOLOGRAM : kind;
		text = limit(text, 256);
		title = limit(title, 256);
		subtitle = limit(subtitle, 256);
		icon = limit(icon, 128);
		dimension = limit(dimension, 128);
		color = color == 0 ? 0xFFFFFFFF : color;
		value = finite(value) ? Math.max(0F, value) : 0F;
		maximum = finite(maximum) ? Math.max(0F, maximum) : 1F;
		scale = finite(scale) ? Math.max(0.1F, Math.min(8F, scale)) : 1F;
		durationTicks = Math.max(0, Math.min(72_000, durationTicks));
		priority = Math.max(-100, Math.min(100, priority));
		enUs = limit(enUs, 256);
		ptBr = limit(ptBr, 256);
		frFr = limit(frFr, 256);
		textStyle = textStyle == null ? TextStyle.NONE : textStyle;
	}

	/** Same as the canonical constructor with the text style defaulting to NONE. */
	public ChampionsVisualData(
			String id,
			Kind kind,
			String text,
			String title,
			String subtitle,
			String icon,
			String dimension,
			UUID entity, double x,
			double y,
			double z,
			int color,
			float value,
			float maximum,
			float scale,
			int durationTicks,
			long expiresAt,
			int priority,
			boolean throughWalls,
			boolean shrink,
			boolean persistent,
			String enUs,
			String ptBr,
			String frFr) {
		this(id, kind, text, title, subtitle, icon, dimension, entity, x, y, z, color, value, maximum,
				scale, durationTicks, expiresAt, priority, throughWalls, shrink, persistent,
				enUs, ptBr, frFr, TextStyle.NONE);
	}

	public static ChampionsVisualData text(String id, Kind kind, String text, String dimension,
			double x, double y, double z, int color, float scale, int durationTicks,
			boolean throughWalls, boolean shrink, boolean persistent, UUID entity) {
		long expires = durationTicks <= 0 ? 0L : System.currentTimeMillis() + durationTicks * 50L;
		return new ChampionsVisualData(id, kind, text, "", "", "", dimension, entity,
				x, y, z, color, 0F, 1F, scale, durationTicks, expires, 0, throughWalls,
				shrink, persistent, "", "", "", TextStyle.NONE);
	}

	public boolean isExpired(long now) {
		return expiresAt > 0L && now >= expiresAt;
	}

	public String localized(String language) {
		String code = language == null ? "en_us" : language.toLowerCase(java.util.Locale.ROOT);
		String selected = switch (code) {
			case "pt_br" -> ptBr;
			case "fr_fr" -> frFr;
			default -> enUs;
		};
		if (selected != null && !selected.isBlank()) return selected;
		if (enUs != null && !enUs.isBlank()) return enUs;
		if (ptBr != null && !ptBr.isBlank()) return ptBr;
		if (frFr != null && !frFr.isBlank()) return frFr;
		return text == null ? "" : text;
	}

	/** Splits the text into at most 8 bounded lines. */
	public List<String> lines() {
		return splitLines(text);
	}

	/** Splits the localized text into at most 8 bounded lines. */
	public List<String> localizedLines(String language) {
		return splitLines(localized(language));
	}

	public boolean coordinatesFinite() {
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
	}

	private static List<String> splitLines(String value) {
		if (value == null) value = "";
		String[] parts = value.split("\\R", -1);
		List<String> result = new ArrayList<>(Math.min(parts.length, 8));
		for (int i = 0; i < parts.length && i < 8; i++) result.add(limit(parts[i], 256));
		return List.copyOf(result);
	}

	public ChampionsVisualData withText(String nextText) {
		return new ChampionsVisualData(id, kind, nextText, title, subtitle, icon, dimension, entity,
				x, y, z, color, value, maximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	public ChampionsVisualData withLocalizedTexts(String nextEnUs, String nextPtBr, String nextFrFr) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
				x, y, z, color, value, maximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, nextEnUs, nextPtBr, nextFrFr, textStyle);
	}

	public ChampionsVisualData withValues(float nextValue, float nextMaximum) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
				x, y, z, color, nextValue, nextMaximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	public ChampionsVisualData withPosition(String nextDimension, double nextX, double nextY, double nextZ) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, nextDimension, entity,
				nextX, nextY, nextZ, color, value, maximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	public ChampionsVisualData withEntity(UUID nextEntity) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, nextEntity,
				x, y, z, color, value, maximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	public ChampionsVisualData withStyle(int nextColor, float nextScale, boolean nextThroughWalls, boolean nextShrink) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
				x, y, z, nextColor, value, maximum, nextScale, durationTicks, expiresAt, priority,
				nextThroughWalls, nextShrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	public ChampionsVisualData withTextStyle(TextStyle nextStyle) {
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
				x, y, z, color, value, maximum, scale, durationTicks, expiresAt, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, nextStyle);
	}

	public ChampionsVisualData withExpiry(int ticks) {
		long nextExpiry = ticks <= 0 ? 0L : System.currentTimeMillis() + ticks * 50L;
		return new ChampionsVisualData(id, kind, text, title, subtitle, icon, dimension, entity,
				x, y, z, color, value, maximum, scale, ticks, nextExpiry, priority,
				throughWalls, shrink, persistent, enUs, ptBr, frFr, textStyle);
	}

	private static String limit(String value, int max) {
		if (value == null) return "";
		String clean = value.indexOf(0) >= 0 ? value.replace("\u0000", "") : value;
		return clean.substring(0, Math.min(max, clean.length()));
	}

	private static boolean finite(float value) {
		return Float.isFinite(value);
	}
}

/*
 * Keeps up to 32 timed notification cards keyed by id and draws the first three into the overlay
 * frame's toast slots, fading each in and out. Callers add or refresh cards with enqueue. frame is
 * fed each frame with whether the game is hidden, and while it is, the elapsed time is pushed onto
 * every card's timestamps so the cards do not count down. The overlay lambda runs expire on each
 * render before drawing. measuredHeight wraps text at the same width and line caps as draw.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.fala.Apresentacao;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/** Notificações Champions sem botão: somem sozinhas. */
public final class ChampionsNotificationHUD {
	private static final int MAX_CARDS = 3;
	/**
	 * Insertion order decides slot order: the oldest surviving card takes toast0.
	 */
	private static final Map<String, Card> cards = new LinkedHashMap<>();
	private static long last;
	private static Object level;
	/**
	 * All durations here are in nanoseconds: 15 s, 250 ms, 150 ms and 180 ms.
	 */
	private static final long STALE_HIDDEN = 15_000_000_000L;
	private static final long MAX_STEP = 250_000_000L;
	private static final long RETURN_MIN_HIDE = 150_000_000L;
	private static final long RETURN_FADE = 180_000_000L;
	/**
	 * Zero means the previous frame was not hidden; otherwise it holds the nanoTime of the last
	 * hidden frame.
	 */
	private static long hiddenFrame;
	private static long hiddenSince;
	private static long shownAgain;

	private static final class Card {
		String title;
		String description;
		long created = System.nanoTime();
		long deadline;
		long hidden;
		int color;

		Card(String title, String description, int ticks, int color) {
			this.title = title;
			this.description = description;
			this.deadline = this.created + HudNoticeLifetime.durationNanos(ticks);
			this.color = color;
		}
	}

	public static void enqueue(String id, String title, String description, int ticks, int color) {
		// Once 32 cards are held, new ids are dropped, but an id already present can still be
		// refreshed.
		if (cards.size() >= 32 && !cards.containsKey(id)) return;
		Card old = cards.get(id);
		if (old != null) {
			old.title = title;
			old.description = description;
			// A refresh can extend the deadline but never shorten it; colour and creation time
			// stay from the first enqueue, so the card does not fade in again.
			old.deadline = Math.max(old.deadline, System.nanoTime() + HudNoticeLifetime.durationNanos(ticks));
			return;
		}
		cards.put(id, new Card(title, description, ticks, color));
	}
	public static void remove(String id) { cards.remove(id); }
	public static int pendingVisible() { return Math.min(3, cards.size()); }
	public static int measuredHeight(int index, int width) {
		Card card = cards.values().stream().skip(index).findFirst().orElse(null);
		if (card == null) return 0;
		Font font = Minecraft.m_91087_().f_91062_;
		int titleLines = Math.min(2, font.m_92923_(text(card.title), width - 20).size());
		int descLines = Math.min(4, font.m_92923_(text(card.description), width - 20).size());
		// 18 px of padding plus 9 px per line; e.g. one title line and two description lines give
		// 18 + 9 + 18 = 45.
		return 18 + titleLines * 9 + descLines * 9;
	}
	public static void clear() { cards.clear(); last = 0L; hiddenFrame = 0L; shownAgain = 0L; }
	public static void frame(boolean gameHidden) {
		long now = System.nanoTime();
		if (!gameHidden) {
			// Only a hide lasting at least 150 ms arms the 180 ms fade-back; shorter flickers
			// leave it alone.
			if (hiddenFrame != 0L && now - hiddenSince >= RETURN_MIN_HIDE) shownAgain = now;
			hiddenFrame = 0L;
			return;
		}
		if (hiddenFrame == 0L) hiddenSince = now;
		else if (!cards.isEmpty()) {
			// Each hidden frame shifts the timestamps by the elapsed time, capped at 250 ms so one
			// long stall cannot push a card far ahead; the accumulated hidden time removes a card
			// after 15 s.
			long step = Math.min(MAX_STEP, Math.max(0L, now - hiddenFrame));
			for (Card card : cards.values()) {
				card.created += step;
				card.deadline += step;
				card.hidden += step;
			}
			cards.values().removeIf(card -> card.hidden > STALE_HIDDEN);
		}
		hiddenFrame = now;
	}
	public static void expire() {
		long now = System.nanoTime();
		cards.values().removeIf(card -> HudNoticeLifetime.expired(card.deadline, now));
	}

	private static Component text(String value) {
		return Component.m_237113_(value).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
	}

	public static final IGuiOverlay HUD_NOTIFICATIONS = (gui, g, partial, width, height) -> {
		Minecraft mc = Minecraft.m_91087_();
		// Leaving the world or switching level drops all cards so notices do not carry over.
		if (mc.f_91074_ == null) { clear(); level = null; return; }
		if (level != null && level != mc.f_91073_) clear();
		level = mc.f_91073_;
		long now = System.nanoTime();
		// Expiry runs before the visibility checks, so cards keep timing out while the overlay or
		// presentation hides them.
		expire();
		if (!ChampionsOverlayFrame.visible()) return;
		if (Apresentacao.recolhe()) return;
		int i = 0;
		boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
		double back = shownAgain == 0L ? 1.0 : Math.min(1.0, Math.max(0L, now - shownAgain) / (double) RETURN_FADE);
		for (Card c : cards.values()) {
			if (i >= MAX_CARDS) break;
			// The slot index advances even when a slot is missing, so card n always maps to toast
			// n.
			OverlayPacking.Box slot = ChampionsOverlayFrame.slot("toast" + i++);
			if (slot == null) continue;
			long visible = Math.max(0L, now - c.created) / 1_000_000L;
			long remaining = Math.max(0L, c.deadline - now) / 1_000_000L;
			// Alpha ramps up over the first 180 ms and down over the last 180 ms, capped by the
			// return fade; e.g. a card 90 ms old with 1 s left gives 0.5.
			float a = reduced ? 1f : (float) Math.min(back, Math.min(1.0, Math.min(visible / 180.0, remaining / 180.0)));
			if (a < .02f) continue;
			draw(g, slot.x(), slot.y(), slot.width(), slot.height(), c, a);
		}
	};

	private static void draw(GuiGraphics g, int x, int y, int w, int h, Card c, float a) {
		Font font = Minecraft.m_91087_().f_91062_;
		ChampionsMenuTheme.panel(g, x, y, w, h, c.color, a);
		int yy = y + 8;
		for (FormattedCharSequence title : font.m_92923_(text(c.title), w - 20).stream().limit(2).toList()) {
			g.m_280649_(font, title, x + 10, yy, FadeAlpha.text(c.color, a), false); yy += 9;
		}
		List<FormattedCharSequence> lines = font.m_92923_(text(c.description), w - 20);
		for (int j = 0; j < Math.min(4, lines.size()); j++)
			g.m_280649_(font, lines.get(j), x + 10, yy + 4 + j * 9, FadeAlpha.text(0xffe4edf3, a), false);
	}
	private ChampionsNotificationHUD() {}
}

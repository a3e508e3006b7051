/*
 * Shows a timed corner toast that announces saga goals ready to claim, or a reminder about them,
 * with their combined TP reward. ready() gathers keys and the amount into static state. render()
 * runs every HUD frame to place, animate and expire the toast, and clear() resets it. The lifetime
 * clock starts only on the first frame the overlay frame grants a slot, so a toast queued while a
 * screen is open waits instead of expiring unseen.
 */
package com.dragonminez.champions.metas.client;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class SagaGoalsToastHud {
	/**
	 * Durations are in nanoseconds: 6.5 s for a normal toast, 5 s for a reminder, 0.22 s fade-in,
	 * 0.32 s fade-out, and 30 s as the longest a queued toast may wait to be shown.
	 */
	private static final long LIFE = 6_500_000_000L;
	private static final long LIFE_REMINDER = 5_000_000_000L;
	private static final long FADE_IN = 220_000_000L;
	private static final long FADE_OUT = 320_000_000L;
	private static final long STALE = 30_000_000_000L;
	private static final int GOLD = 0xFFEBC568;
	private static final int MUTED = 0xFF8C9DAC;
	private static final int TEXT = 0xFFE4EDF3;

	/**
	 * Keys are deduplicated and kept in arrival order. A shownAt of 0 means the toast is not yet
	 * displayed, and a bumpAt of 0 means no merge pulse is running.
	 */
	private static final Set<String> keys = new LinkedHashSet<>();
	private static BigInteger amount = BigInteger.ZERO;
	private static boolean reminder;
	private static long queuedAt;
	private static long shownAt;
	private static long bumpAt;
	private static boolean active;

	private SagaGoalsToastHud() {
	}

	public static void ready(List<String> newKeys, BigInteger tp, boolean isReminder) {
		if (newKeys == null || newKeys.isEmpty()) return;
		long now = System.nanoTime();
		// A reminder never interrupts an active normal toast. A normal toast replaces an active
		// reminder, because fresh is then true.
		if (isReminder && active && !reminder) return;
		boolean fresh = !active || reminder && !isReminder;
		if (fresh) {
			keys.clear();
			shownAt = 0L;
			bumpAt = 0L;
			queuedAt = now;
		} else if (shownAt != 0L) {
			bumpAt = now;
			shownAt = now - FADE_IN;
		}
		keys.addAll(newKeys);
		BigInteger sum = SagaGoalsClientState.amountOf(List.copyOf(keys));
		// A positive sum from client state wins. Otherwise the sent tp is used, and a merge keeps
		// the larger of the old and new values so the figure never drops.
		amount = sum.signum() > 0 ? sum : (fresh ? tp : amount.max(tp));
		reminder = isReminder;
		active = true;
	}

	public static void clear() {
		keys.clear();
		amount = BigInteger.ZERO;
		active = false;
		shownAt = 0L;
	}

	public static void render(ForgeGui gui, GuiGraphics graphics, float partial, int sw, int sh) {
		if (!active) return;
		Minecraft mc = Minecraft.m_91087_();
		long now = System.nanoTime();
		// With no player the toast is dropped. A toast that has waited over 30 s without being
		// placed is dropped too.
		if (mc.f_91074_ == null) { clear(); return; }
		if (shownAt == 0L && now - queuedAt > STALE) { clear(); return; }
		// While a screen is open or the frame is hidden, nothing is drawn and shownAt stays 0, so
		// the lifetime does not tick.
		if (mc.f_91080_ != null || !ChampionsOverlayFrame.visible()) return;
		Font font = mc.f_91062_;
		LinhagemPincel pincel = new LinhagemPincel(graphics, 1.0F);

		String titleKey = reminder
				? (keys.size() > 1 ? "gui.dragonminez.saga_goals.toast.reminder" : "gui.dragonminez.saga_goals.toast.reminder_one")
				: (keys.size() > 1 ? "gui.dragonminez.saga_goals.toast.title_many" : "gui.dragonminez.saga_goals.toast.title");
		String title = Component.m_237110_(titleKey, new Object[]{keys.size()}).getString();
		String hint = Component.m_237110_("gui.dragonminez.saga_goals.toast.hint",
				new Object[]{KeyBinds.STATS_MENU.m_90863_().getString()}).getString();
		String chip = "+" + ExactNumberFormatter.compact(amount) + " TP";
		int chipW = pincel.largura(chip) + 12;
		int textW = Math.max(pincel.largura(title), pincel.largura(hint));
		int w = Math.min(sw - 16, 24 + textW + 10 + chipW + 8);
		int h = 32;

		OverlayPacking.Box box = ChampionsOverlayFrame.placeLate("saga_goals_toast", w, h, sw - w - 8, 8);
		if (box == null) return;
		// The first frame that gets a slot starts the clock and plays the sound, pitched lower for
		// reminders.
		if (shownAt == 0L) {
			shownAt = now;
			mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(MainSounds.PIP_MENU.get(), reminder ? 1.05F : 1.3F, 0.55F));
		}
		long age = now - shownAt;
		long life = reminder ? LIFE_REMINDER : LIFE;
		if (age > life) { clear(); return; }

		boolean reduced = ConfigManager.getUserConfig().isChampionsReducedMotion();
		float fadeIn = reduced ? 1.0F : Math.min(1.0F, age / (float) FADE_IN);
		// Opacity ramps up over the fade-in and down over the last 0.32 s. For example, a normal
		// toast at age 6.34 s gives (6.5 - 6.34) / 0.32 = 0.5.
		float fadeOut = Math.min(1.0F, Math.max(0.0F, (life - age) / (float) FADE_OUT));
		float alpha = Math.min(fadeIn, fadeOut);
		if (alpha < 0.03F) return;

		// A cubic ease-out slides the toast in from 14 px to the right. At fadeIn 0.5, ease is
		// 0.875 and the offset 1.75 rounds to 2 px.
		float ease = 1.0F - (1.0F - fadeIn) * (1.0F - fadeIn) * (1.0F - fadeIn);
		int x = box.x() + Math.round((1.0F - ease) * 14.0F);
		int y = box.y();
		pincel.ga = alpha;

		pincel.plate(x, y, box.width(), h, 4, 0xF0101B27);
		pincel.fill(x + 8, y, x + box.width() - 4, y + 1, LinhagemPincel.alpha(GOLD, 0.30F));
		pincel.fill(x, y + 6, x + 1, y + h - 6, LinhagemPincel.alpha(GOLD, 0.85F));

		float pulse = reduced ? 0.5F : 0.5F + 0.5F * (float) Math.sin(age / 1e9 * Math.PI * 1.6);
		pincel.halo(x + 12.5F, y + 16, 13.0F, 13.0F, GOLD, 0.25F + 0.2F * pulse);
		pincel.losango(x + 8, y + 12, 9, GOLD);
		pincel.losango(x + 10, y + 14, 5, 0xFFFFF4C8);

		pincel.texto(title, x + 22, y + 6, GOLD, true, 0);
		pincel.texto(hint, x + 22, y + 18, MUTED, false, 0);

		// After a merge, the chip rises up to 2 px and brightens, and this decays linearly to
		// nothing over 0.4 s.
		float bump = bumpAt == 0L || reduced ? 0.0F : Math.max(0.0F, 1.0F - (now - bumpAt) / 400_000_000.0F);
		int cx = x + box.width() - chipW - 6;
		int cy = y + 9;
		pincel.plate(cx, cy - Math.round(bump * 2.0F), chipW, 14, 3,
				LinhagemPincel.mix(0xE52B2414, 0xF04A3A18, bump));
		pincel.texto(chip, cx + chipW / 2, cy + 3 - Math.round(bump * 2.0F),
				LinhagemPincel.mix(GOLD, 0xFFFFFFFF, bump * 0.6F), true, 1);

		// A light sweep crosses once during the 0.7 s after fade-in, from 30 px left of the box to
		// 30 px past its right edge, clipped to the box.
		if (!reduced && age > FADE_IN && age < FADE_IN + 700_000_000L) {
			float t = (age - FADE_IN) / 700_000_000.0F;
			int sx = x + Math.round(-30.0F + (box.width() + 60) * t);
			pincel.recorte(x, y, box.width(), h, () -> {
				pincel.somando(() -> {
					for (int row = 0; row < h; row += 2) {
						int off = (h - row) / 3;
						for (int i = 0; i < 12; i++) {
							pincel.fill(sx + off + i, y + row, sx + off + i + 1, y + row + 2,
									LinhagemPincel.alpha(0xFFF6DFA0, 0.18F * (1.0F - Math.abs(i - 6) / 6.0F)));
						}
					}
				});
			});
		}
		pincel.ga = 1.0F;
	}

	public static boolean showing() {
		return active && shownAt != 0L;
	}
}

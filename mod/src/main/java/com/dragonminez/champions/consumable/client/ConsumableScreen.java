/*
 * Draws a scaled two-panel menu. The left panel holds slot cards from ConsumableClientState, two
 * toggle rows and a rank list. The right panel lists allowed items the player holds, counted from
 * the local inventory. Each render pass clears and rebuilds the hits list of clickable rectangles
 * in UI coordinates, and mouse clicks are converted into the same coordinates and matched against
 * it, so a click can only act on what the last frame drew. Clicks and number keys call into
 * ConsumableClientState and ConsumableClientPrefs, and denied snapshots passed to snapshotArrived
 * put a timed message in the footer.
 */
package com.dragonminez.champions.consumable.client;

import com.dragonminez.champions.client.hotbar.ChampionsTiles;
import com.dragonminez.champions.consumable.ConsumableSnapshotS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.MenuMotionStore;
import com.dragonminez.client.gui.character.util.ScaledScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The consumable menu. Players deposit items from their inventory into slots,
 * withdraw them again and pick the selected slot. Inventory contents are read
 * client-side.
 */
public final class ConsumableScreen extends ScaledScreen {
	private static final int GAP = 10;
	private static final int CARD_GAP = 6;
	private static final int ROW_H = 22;
	private static final int BIG_W = 40;
	private static final int BIG_H = 50;
	private static final int SMALL_W = 30;
	private static final int SMALL_H = 38;
	/**
	 * Amount sent for withdraw and deposit when Screen.m_96638_() is true, in place of a single
	 * item.
	 */
	private static final int ALL = Integer.MAX_VALUE;
	/**
	 * ARGB accent colours: PANEL_SLOTS tints the slot panel and its highlighted text,
	 * PANEL_INVENTORY the inventory panel and key-hint underlines.
	 */
	private static final int PANEL_SLOTS = 0xFFEBC568;
	private static final int PANEL_INVENTORY = 0xFF94CFE2;

	/**
	 * What a hit rectangle does when clicked; click switches on this value.
	 */
	private enum Kind { SLOT, LOCKED, INVENTORY, AUTO_REFILL, HUD_SIDE }

	/**
	 * A clickable rectangle in UI coordinates. slot is the card index for SLOT and LOCKED and -1
	 * otherwise, and item is set only for INVENTORY rows. contains is half-open, so a point on a
	 * shared edge belongs to only one of two touching rectangles.
	 */
	private record Hit(Kind kind, int x, int y, int w, int h, int slot, String item) {
		boolean contains(double mx, double my) {
			return mx >= x && mx < x + w && my >= y && my < y + h;
		}
	}

	/**
	 * Hover animation values keyed by "card"+index, "auto", "side" and "inv"+item id; each sample
	 * is given target 1 while hovered and 0 otherwise.
	 */
	private final MenuMotionStore motion = new MenuMotionStore();
	/**
	 * Rebuilt every render in draw order; the mouse handler takes the first rectangle that
	 * contains the point.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Message shown in the footer for 2500 ms after feedbackAt, fading over the last 500 ms.
	 */
	private Component feedback;
	private long feedbackAt;

	public ConsumableScreen() {
		super(Component.m_237115_("gui.dragonminez.consumable.title"));
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();
		// Asks for a fresh snapshot each time this runs, after the superclass version has run.
		ConsumableClientState.requestSnapshot();
	}

	@Override
	public boolean m_7043_() {
		return false;
	}

	/**
	 * Only DENIED snapshots produce text. Each known reason maps to a key suffix, so FULL becomes
	 * "gui.dragonminez.consumable.full"; a reason without a mapping leaves any earlier message in
	 * place. The time comes from the same clock footer uses to age the message.
	 */
	void snapshotArrived(ConsumableSnapshotS2C snapshot) {
		if (snapshot.event != ConsumableSnapshotS2C.Event.DENIED) {
			return;
		}
		String key = switch (snapshot.reason) {
			case FULL -> "full";
			case INVENTORY_FULL -> "inventory_full";
			case EMPTY -> "nothing";
			case NOT_ALLOWED -> "denied.not_allowed";
			case DISABLED -> "denied.disabled";
			default -> null;
		};
		if (key == null) {
			return;
		}
		feedback = tr("gui.dragonminez.consumable." + key);
		feedbackAt = Util.m_137550_();
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		// Width, height and mouse position are all in the scaled UI space so layout and hit tests
		// agree.
		int sw = getUiWidth();
		int sh = getUiHeight();
		double mx = toUiX(mouseX);
		double my = toUiY(mouseY);
		// Cleared first so rectangles from an earlier, larger layout cannot take clicks.
		hits.clear();
		List<Component> tooltip = null;
		beginUiScale(g);
		try {
			ChampionsMenuTheme.chrome(g, sw, sh, f_96539_);
			int panelY = 58;
			int panelBottom = sh - 46;
			// The 0.56 share goes to the left slot panel and the rest to the right inventory
			// panel. With sw 400: available 356, left max(150, round(346 × 0.56)) = 194, right 356
			// − 10 − 194 = 152. With sw 300: left 150, right 96, which is below 110, so right
			// becomes 110 and left max(120, 136) = 136.
			int available = sw - 44;
			int inventoryW = Math.max(150, Math.round((available - GAP) * 0.56F));
			int slotsW = available - GAP - inventoryW;
			if (slotsW < 110) {
				slotsW = 110;
				inventoryW = Math.max(120, available - GAP - slotsW);
			}
			// At least 70 tall even when the screen is shorter than the panels' top plus footer.
			int panelH = Math.max(70, panelBottom - panelY);
			tooltip = slotsPanel(g, 22, panelY, inventoryW, panelH, mx, my, partialTick);
			List<Component> invTooltip = inventoryPanel(g, 22 + inventoryW + GAP, panelY, slotsW, panelH, mx, my);
			// The slot panel's tooltip wins when both panels report one.
			tooltip = tooltip != null ? tooltip : invTooltip;
			footer(g, sw, sh);
		} finally {
			// In a finally block so the scale is undone even if drawing throws.
			endUiScale(g);
		}
		// Drawn after the scale ends, at the raw mouse position.
		if (tooltip != null && !tooltip.isEmpty()) {
			g.m_280666_(this.f_96547_, tooltip, mouseX, mouseY);
		}
	}

	private List<Component> slotsPanel(GuiGraphics g, int x, int y, int w, int h, double mx, double my, float partialTick) {
		ChampionsMenuTheme.panel(g, x, y, w, h, PANEL_SLOTS, 1.0F);
		int px = x + 8;
		int pw = w - 16;
		int limit = y + h - 6;
		// One timestamp for every hover sample in this panel keeps them in step.
		long now = System.nanoTime();
		List<Component> tooltip = null;
		g.m_280614_(this.f_96547_, tr("gui.dragonminez.consumable.slots"), px, y + 6, 0xFF8C9DAC, false);
		Component badge = tierLine();
		Component badgeShown = ChampionsMenuTheme.fit(this.f_96547_, badge, Math.max(20, pw - 60));
		g.m_280614_(this.f_96547_, badgeShown, px + pw - this.f_96547_.m_92852_(badgeShown), y + 6, tierColor(), false);
		int count = ConsumableClientState.slots;
		// Shows the larger of the unlocked count and the most slots any tier grants, clamped to
		// 1..8, so higher-tier slots appear as locked cards. With 3 unlocked, default 2 and tiers
		// of 4 and 6 slots, 6 cards are drawn: 0–2 as SLOT, 3–5 as LOCKED.
		int total = Math.max(1, Math.min(8, Math.max(count, maxTierSlots())));
		int cardsY = y + 20;
		// Big cards are used only if they fit in two rows within the height left after keeping 44
		// units below the cards.
		boolean close = layoutFits(pw, total, BIG_W, BIG_H, limit - cardsY - 44);
		int cardW = close ? BIG_W : SMALL_W;
		int cardH = close ? BIG_H : SMALL_H;
		// Column count counts one gap per card plus a trailing gap. With pw 178 and big cards:
		// (178 + 6) / 46 = 4 columns, and 6 cards give 2 rows.
		int minsCols = Math.max(1, (pw + CARD_GAP) / (cardW + CARD_GAP));
		int rows = (total + minsCols - 1) / minsCols;
		int selected = ConsumableClientState.selectedSlot();
		for (int i = 0; i < total; i++) {
			int row = i / minsCols;
			int col = i % minsCols;
			int cx = px + col * (cardW + CARD_GAP);
			int cy = cardsY + row * (cardH + CARD_GAP);
			// Cards past the bottom are neither drawn nor given a hit rectangle.
			if (cy + cardH > limit) {
				break;
			}
			boolean overed = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH;
			if (i < count) {
				hits.add(new Hit(Kind.SLOT, cx, cy, cardW, cardH, i, null));
				card(g, i, cx, cy, cardW, cardH, close, i == selected, motion.sample("card" + i, overed ? 1.0F : 0.0F, now), partialTick);
				if (overed) {
					tooltip = slotTooltip(i);
				}
			} else {
				hits.add(new Hit(Kind.LOCKED, cx, cy, cardW, cardH, i, null));
				locked(g, i, cx, cy, cardW, cardH);
				if (overed) {
					tooltip = lockedTooltip(i);
				}
			}
		}
		// The toggle rows start below the full row count computed above.
		int toggleY = cardsY + rows * (cardH + CARD_GAP);
		// Each toggle row is added only if its 16-unit height fits; the next row starts 20 units
		// lower, and the rank list 22 units below the second toggle.
		if (toggleY + 16 <= limit) {
			boolean overed = mx >= px && mx < px + pw && my >= toggleY && my < toggleY + 16;
			hits.add(new Hit(Kind.AUTO_REFILL, px, toggleY, pw, 16, -1, null));
			toggleRow(g, px, toggleY, pw, motion.sample("auto", overed ? 1.0F : 0.0F, now),
					ConsumableClientState.autoRefill, tr("gui.dragonminez.consumable.auto_refill"),
					tr(ConsumableClientState.autoRefill ? "gui.dragonminez.consumable.on" : "gui.dragonminez.consumable.off"));
			if (overed) {
				tooltip = List.of(tr("gui.dragonminez.consumable.auto_refill.tip"));
			}
			toggleY += 20;
		}
		if (toggleY + 16 <= limit) {
			boolean hovered = mx >= px && mx < px + pw && my >= toggleY && my < toggleY + 16;
			hits.add(new Hit(Kind.HUD_SIDE, px, toggleY, pw, 16, -1, null));
			ConsumableClientPrefs.Side side = ConsumableClientPrefs.side();
			toggleRow(g, px, toggleY, pw, motion.sample("side", hovered ? 1.0F : 0.0F, now),
					side != ConsumableClientPrefs.Side.HIDDEN,
					tr("gui.dragonminez.consumable.hud_side"),
					tr("gui.dragonminez.consumable.hud_side." + side.name().toLowerCase(java.util.Locale.ROOT)));
			toggleY += 22;
		}
		ranks(g, px, toggleY, pw, limit);
		return tooltip;
	}

	/**
	 * Same column arithmetic as slotsPanel. With w 178, 8 cards and big 40 × 50 cards: 4 per row,
	 * 2 rows, needing 112 units of height; a third row always fails.
	 */
	private boolean layoutFits(int w, int count, int cardW, int cardH, int height) {
		int perRow = Math.max(1, (w + CARD_GAP) / (cardW + CARD_GAP));
		int rows = (count + perRow - 1) / perRow;
		return rows <= 2 && rows * (cardH + CARD_GAP) <= Math.max(0, height);
	}

	private void card(GuiGraphics g, int slot, int x, int y, int w, int h, boolean big, boolean selected, float hover, float partialTick) {
		ChampionsMenuTheme.button(g, x, y, w, h, hover, selected, true, PANEL_SLOTS);
		ItemStack stack = ConsumableClientState.stack(slot);
		// Icons are 32 units on big cards and 16 on small ones; the pose scale icon / 16 enlarges
		// the item render to match.
		int icon = big ? 32 : 16;
		int ix = x + (w - icon) / 2;
		int iy = y + 4;
		// Flash for 320 ms after the slot's countAt time; alpha falls linearly from 0.16, so at
		// age 160 it is 0.08. Negative ages are ignored.
		long age = Util.m_137550_() - ConsumableClientState.countAt[slot];
		if (age >= 0L && age < 320L) {
			ChampionsMenuTheme.plate(g, x + 1, y + 1, w - 2, h - 2, 3, ChampionsMenuTheme.alpha(0xFFFFFF, (1.0F - age / 320.0F) * 0.16F));
		}
		if (!stack.m_41619_()) {
			g.m_280168_().m_85836_();
			try {
				g.m_280168_().m_252880_(ix, iy, 0.0F);
				g.m_280168_().m_85841_(icon / 16.0F, icon / 16.0F, 1.0F);
				g.m_280480_(stack, 0, 0);
			} finally {
				g.m_280168_().m_85849_();
			}
			// The cooldown sweep covers the icon only while the returned value is above zero.
			float elapsed = ConsumableClientState.cooldown(slot, partialTick);
			g.m_280168_().m_85836_();
			try {
				// Raised to z 200 so the sweep and count text draw over the item render.
				g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
				if (elapsed > 0.0F) {
					ConsumableHud.sweep(g, ix, iy, icon, elapsed, 0x0A1118, 0.62F);
				}
				int have = ConsumableClientState.counts[slot];
				// The count turns the slot accent colour once it reaches the stack limit.
				boolean full = have >= ConsumableClientState.stackLimit;
				Component count = styled(have + "/" + ConsumableClientState.stackLimit);
				g.m_280614_(this.f_96547_, count, x + (w - this.f_96547_.m_92852_(count)) / 2, y + h - 11,
						full ? PANEL_SLOTS : 0xFFE4EDF3, true);
			} finally {
				g.m_280168_().m_85849_();
			}
		} else {
			// An empty slot shows a plus sign with arms of 5 units on big cards and 3 on small
			// ones, plus "0/limit".
			int cx = ix + icon / 2;
			int cy = iy + icon / 2;
			int lineHalf = big ? 5 : 3;
			g.m_280509_(cx - lineHalf, cy, cx + lineHalf + 1, cy + 1, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.6F));
			g.m_280509_(cx, cy - lineHalf, cx + 1, cy + lineHalf + 1, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.6F));
			Component empty = styled("0/" + ConsumableClientState.stackLimit);
			g.m_280614_(this.f_96547_, empty, x + (w - this.f_96547_.m_92852_(empty)) / 2, y + h - 11, 0xFF8C9DAC, false);
		}
		// The key badge is drawn only on the selected card, and only when
		// KeyBinds.CONSUMABLE_USE.m_90862_() is false. Names over 7 characters are cut to 6 plus
		// an ellipsis.
		if (selected && !KeyBinds.CONSUMABLE_USE.m_90862_()) {
			String shown = KeyBinds.CONSUMABLE_USE.m_90863_().getString().toUpperCase(java.util.Locale.ROOT);
			if (shown.length() > 7) {
				shown = shown.substring(0, 6) + "\u2026";
			}
			Component key = ChampionsTiles.key(shown);
			int tw = Math.max(11, this.f_96547_.m_92852_(key) + 6);
			g.m_280168_().m_85836_();
			try {
				// z 300 puts the badge above the count text drawn at z 200.
				g.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);
				ChampionsMenuTheme.plate(g, x - 2, y - 4, tw, 11, 2, 0xF02B4253);
				g.m_280509_(x - 1, y + 5, x - 2 + tw - 1, y + 6, ChampionsMenuTheme.alpha(PANEL_SLOTS, 0.75F));
				g.m_280614_(this.f_96547_, key, x - 2 + (tw - this.f_96547_.m_92852_(key)) / 2, y - 3, 0xFFEAF4F7, false);
			} finally {
				g.m_280168_().m_85849_();
			}
		}
	}

	private void locked(GuiGraphics g, int slot, int x, int y, int w, int h) {
		// The corner radius is capped at a third of the card height.
		ChampionsMenuTheme.plate(g, x, y, w, h, Math.min(4, h / 3), 0x90131F2A);
		int cx = x + w / 2;
		int cy = y + h / 2 - 5;
		int lock = ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.75F);
		// Padlock made of fills: the shackle's top bar and two legs, the body, then a keyhole in
		// the dark plate colour.
		g.m_280509_(cx - 3, cy - 5, cx + 4, cy - 4, lock);
		g.m_280509_(cx - 3, cy - 5, cx - 2, cy, lock);
		g.m_280509_(cx + 3, cy - 5, cx + 4, cy, lock);
		g.m_280509_(cx - 5, cy, cx + 6, cy + 7, lock);
		g.m_280509_(cx, cy + 2, cx + 1, cy + 5, 0xFF131F2A);
		// Labels the card with the first tier that would unlock it, if any.
		int tier = unlockingTier(slot);
		if (tier >= 0) {
			ConsumableSnapshotS2C.TierView view = ConsumableClientState.tiers.get(tier);
			Component label = ChampionsMenuTheme.fit(this.f_96547_, styled(view.label()), w - 4);
			g.m_280614_(this.f_96547_, label, x + (w - this.f_96547_.m_92852_(label)) / 2, y + h - 11,
					view.color() | 0xFF000000, false);
		}
	}

	private void toggleRow(GuiGraphics g, int x, int y, int w, float hover, boolean active, Component label, Component value) {
		ChampionsMenuTheme.button(g, x, y, w, 16, hover, active, true, PANEL_SLOTS);
		Component shown = ChampionsMenuTheme.fit(this.f_96547_, value, Math.max(20, w / 3));
		int valueX = x + w - 6 - this.f_96547_.m_92852_(shown);
		g.m_280614_(this.f_96547_, ChampionsMenuTheme.fit(this.f_96547_, label, Math.max(20, valueX - x - 14)), x + 7, y + 4, 0xFFE4EDF3, false);
		g.m_280614_(this.f_96547_, shown, valueX, y + 4, active ? PANEL_SLOTS : 0xFF8C9DAC, false);
	}

	private void ranks(GuiGraphics g, int x, int y, int w, int limit) {
		// Needs room for the heading and one line, and at least one tier.
		if (y + 22 > limit || ConsumableClientState.tiers.isEmpty()) {
			return;
		}
		g.m_280614_(this.f_96547_, tr("gui.dragonminez.consumable.ranks"), x, y, 0xFF8C9DAC, false);
		y += 12;
		List<Component> lines = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		// The default tier is always the first entry, followed by tiers in list order.
		lines.add(styled(tr("gui.dragonminez.consumable.tier_default").getString() + " "
				+ ConsumableClientState.defaultSlots + "\u00d7" + ConsumableClientState.defaultStack));
		colors.add(0xFFE4EDF3);
		for (ConsumableSnapshotS2C.TierView tier : ConsumableClientState.tiers) {
			lines.add(styled(tier.label() + " " + tier.slots() + "\u00d7" + tier.stackLimit()));
			colors.add(tier.color() | 0xFF000000);
		}
		int widest = 0;
		for (Component line : lines) {
			widest = Math.max(widest, this.f_96547_.m_92852_(line));
		}
		// One to three columns, sized by the widest line plus 10. With w 150 and a widest line of
		// 60: (150 + 4) / 70 = 2 columns of (150 − 4) / 2 = 73.
		int cols = Math.max(1, Math.min(3, (w + 4) / (widest + 10)));
		int colWidth = (w - (cols - 1) * 4) / cols;
		for (int i = 0; i < lines.size(); i++) {
			int cx = x + (i % cols) * (colWidth + 4);
			int cy = y + (i / cols) * 11;
			if (cy + 10 > limit) {
				break;
			}
			// Entry 0 is the default tier, so tier N sits at index N + 1.
			boolean recent = i - 1 == ConsumableClientState.tierIndex;
			Component shown = ChampionsMenuTheme.fit(this.f_96547_, lines.get(i), colWidth - 2);
			g.m_280614_(this.f_96547_, shown, cx, cy, recent ? colors.get(i) : ChampionsMenuTheme.alpha(colors.get(i), 0.62F), false);
			if (recent) {
				g.m_280509_(cx, cy + 9, cx + Math.min(colWidth - 2, this.f_96547_.m_92852_(shown)), cy + 10, ChampionsMenuTheme.alpha(PANEL_SLOTS, 0.80F));
			}
		}
	}

	private List<Component> inventoryPanel(GuiGraphics g, int x, int y, int w, int h, double mx, double my) {
		ChampionsMenuTheme.panel(g, x, y, w, h, PANEL_INVENTORY, 1.0F);
		int px = x + 6;
		int pw = w - 12;
		int limit = y + h - 6;
		long now = System.nanoTime();
		List<Component> tooltip = null;
		g.m_280614_(this.f_96547_, tr("gui.dragonminez.consumable.inventory"), px + 2, y + 6, 0xFF8C9DAC, false);
		int cy = y + 20;
		int shown = 0;
		// Rows follow the order of the allowed list; ids the player holds none of are skipped.
		for (String id : ConsumableClientState.allowed) {
			int have = inventoryCount(id);
			if (have <= 0) {
				continue;
			}
			// Stops 12 units early so the deposit hint fits at the bottom.
			if (cy + ROW_H - 2 > limit - 12) {
				break;
			}
			ItemStack preview = ConsumableClientState.stack(id);
			boolean overed = mx >= px && mx < px + pw && my >= cy && my < cy + ROW_H - 2;
			// The row's hit carries the item id that click passes to deposit.
			hits.add(new Hit(Kind.INVENTORY, px, cy, pw, ROW_H - 2, -1, id));
			ChampionsMenuTheme.button(g, px, cy, pw, ROW_H - 2, motion.sample("inv" + id, overed ? 1.0F : 0.0F, now), false, true, PANEL_INVENTORY);
			if (!preview.m_41619_()) {
				g.m_280480_(preview, px + 3, cy + 2);
			}
			Component count = styled("\u00d7" + have);
			g.m_280168_().m_85836_();
			try {
				g.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
				g.m_280614_(this.f_96547_, count, px + pw - 6 - this.f_96547_.m_92852_(count), cy + 6, PANEL_SLOTS, false);
				Component name = ChampionsMenuTheme.fit(this.f_96547_,
						preview.m_41619_() ? styled(id) : ChampionsMenuTheme.clean(preview.m_41786_()),
						Math.max(10, pw - 34 - this.f_96547_.m_92852_(count)));
				g.m_280614_(this.f_96547_, name, px + 23, cy + 6, 0xFFE4EDF3, false);
			} finally {
				g.m_280168_().m_85849_();
			}
			if (overed) {
				tooltip = List.of(preview.m_41619_() ? styled(id) : ChampionsMenuTheme.clean(preview.m_41786_()),
						tr("gui.dragonminez.consumable.deposit.tip"));
			}
			cy += ROW_H;
			shown++;
		}
		// With no rows, a wrapped message is shown instead, line by line until space runs out.
		if (shown == 0) {
			for (FormattedCharSequence line : this.f_96547_.m_92923_(
					tr("gui.dragonminez.consumable.inventory.none"), Math.max(40, pw - 4))) {
				if (cy + 9 > limit) {
					break;
				}
				g.m_280649_(this.f_96547_, line, px + 2, cy, 0xFF8C9DAC, false);
				cy += 10;
			}
		} else if (cy + 10 <= limit) {
			Component hint = ChampionsMenuTheme.fit(this.f_96547_, tr("gui.dragonminez.consumable.deposit.hint"), pw - 4);
			g.m_280614_(this.f_96547_, hint, px + 2, limit - 9, ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.85F), false);
		}
		return tooltip;
	}

	private void footer(GuiGraphics g, int sw, int sh) {
		int y = sh - 33;
		int x = 22;
		// Each keyHint returns the x where the next hint starts, so hints run left to right.
		x = keyHint(g, x, y, KeyBinds.CONSUMABLE_USE, tr("gui.dragonminez.consumable.key.use"));
		x = keyHint(g, x, y, KeyBinds.CONSUMABLE_NEXT, tr("gui.dragonminez.consumable.key.next"));
		x = keyHint(g, x, y, KeyBinds.CONSUMABLE_MENU, tr("gui.dragonminez.consumable.key.close"));
		long age = Util.m_137550_() - feedbackAt;
		if (feedback != null && age >= 0L && age < 2500L) {
			// Full opacity for the first 2000 ms, then a linear fade: at age 2250 alpha is 1 − 250
			// / 500 = 0.5.
			float alpha = age > 2000L ? 1.0F - (age - 2000L) / 500.0F : 1.0F;
			Component shown = ChampionsMenuTheme.fit(this.f_96547_, feedback, Math.max(40, sw - 22 - x - 10));
			// Skipped once alpha rounds below 4 out of 255.
			if (Math.round(alpha * 255.0F) >= 4) {
				g.m_280614_(this.f_96547_, shown, sw - 22 - this.f_96547_.m_92852_(shown), y + 1,
						ChampionsMenuTheme.alpha(0xFFD113, alpha), false);
			}
		} else {
			Component hint = ChampionsMenuTheme.fit(this.f_96547_, tr("gui.dragonminez.consumable.mouse.hint"), Math.max(40, sw - 22 - x - 10));
			g.m_280614_(this.f_96547_, hint, sw - 22 - this.f_96547_.m_92852_(hint), y + 1,
					ChampionsMenuTheme.alpha(0xFF8C9DAC, 0.85F), false);
		}
	}

	private int keyHint(GuiGraphics g, int x, int y, KeyMapping key, Component label) {
		// When key.m_90862_() is true no hint is drawn and no space is used.
		if (key.m_90862_()) {
			return x;
		}
		Component token = ChampionsTiles.key(key.m_90863_().getString().toUpperCase(java.util.Locale.ROOT));
		int w = this.f_96547_.m_92852_(token) + 6;
		ChampionsMenuTheme.plate(g, x, y - 1, w, 11, 2, 0xFF2B4253);
		g.m_280509_(x + 1, y + 8, x + w - 1, y + 9, ChampionsMenuTheme.alpha(PANEL_INVENTORY, 0.6F));
		g.m_280614_(this.f_96547_, token, x + 3, y, 0xFFEAF4F7, false);
		g.m_280614_(this.f_96547_, label, x + w + 4, y + 1, 0xFFA7BBC5, false);
		// Next x: badge width, a 4-unit gap, label width, then 12 units between hints.
		return x + w + 4 + this.f_96547_.m_92852_(label) + 12;
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		// Converted to UI space, the same space hits was built in.
		double mx = toUiX(mouseX);
		double my = toUiY(mouseY);
		for (Hit hit : hits) {
			if (hit.contains(mx, my)) {
				click(hit, button);
				// The first matching rectangle takes the click and the event is consumed.
				return true;
			}
		}
		return super.m_6375_(mouseX, mouseY, button);
	}

	private void click(Hit hit, int button) {
		boolean all = Screen.m_96638_();
		switch (hit.kind()) {
			case SLOT -> {
				// A right click (button 1), or a click on an empty slot, selects it. A left click
				// on a filled slot withdraws one item, or ALL when Screen.m_96638_() is true.
				if (button == 1 || !ConsumableClientState.filled(hit.slot())) {
					ConsumableClientState.select(hit.slot());
				} else {
					ConsumableClientState.withdraw(hit.slot(), all ? ALL : 1);
				}
				sound(MainSounds.PIP_MENU.get());
			}
			// Locked cards only give sound feedback.
			case LOCKED -> sound(MainSounds.PIP_MENU.get());
			case INVENTORY -> {
				// Deposits into the selected slot, not into the slot under the mouse.
				ConsumableClientState.deposit(hit.item(), all ? ALL : 1, ConsumableClientState.selectedSlot());
				sound(MainSounds.PIP_MENU.get());
			}
			case AUTO_REFILL -> {
				// Sends the flipped value and plays the on or off sound to match the new state.
				boolean toggled = !ConsumableClientState.autoRefill;
				ConsumableClientState.setAutoRefill(toggled);
				sound(toggled ? MainSounds.SWITCH_ON.get() : MainSounds.SWITCH_OFF.get());
			}
			case HUD_SIDE -> {
				ConsumableClientPrefs.cycleSide();
				sound(MainSounds.UI_MENU_SWITCH.get());
			}
		}
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		// Closes on the menu key or on the key mapping at f_91066_.f_92092_, checked only when the
		// client reference is set.
		if (KeyBinds.CONSUMABLE_MENU.m_90832_(keyCode, scanCode)
				|| (this.f_96541_ != null && this.f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode))) {
			m_7379_();
			return true;
		}
		// Number keys 1-8 select the matching slot.
		if (keyCode >= 49 && keyCode <= 56 && keyCode - 49 < ConsumableClientState.slots) {
			ConsumableClientState.select(keyCode - 49);
			sound(MainSounds.PIP_MENU.get());
			return true;
		}
		return super.m_7933_(keyCode, scanCode, modifiers);
	}

	private List<Component> slotTooltip(int slot) {
		List<Component> lines = new ArrayList<>();
		ItemStack stack = ConsumableClientState.stack(slot);
		// Empty slots show only the empty line and the select tip; filled ones add name, count and
		// the withdraw tip first.
		if (stack.m_41619_()) {
			lines.add(tr("gui.dragonminez.consumable.slot_empty"));
		} else {
			lines.add(ChampionsMenuTheme.clean(stack.m_41786_()));
			lines.add(styled(ConsumableClientState.counts[slot] + " / " + ConsumableClientState.stackLimit));
			lines.add(tr("gui.dragonminez.consumable.withdraw.tip"));
		}
		lines.add(tr("gui.dragonminez.consumable.select.tip"));
		return lines;
	}

	private List<Component> lockedTooltip(int slot) {
		int tier = unlockingTier(slot);
		// The rank line is added only when some tier unlocks this slot.
		if (tier < 0) {
			return List.of(tr("gui.dragonminez.consumable.locked"));
		}
		return List.of(tr("gui.dragonminez.consumable.locked"),
				tr("gui.dragonminez.consumable.locked.rank", ConsumableClientState.tiers.get(tier).label()));
	}

	private Component tierLine() {
		int tier = ConsumableClientState.tierIndex;
		// Any tierIndex outside the tier list, such as -1, shows the default label; the line reads
		// "name · slots × stack limit".
		String name = tier >= 0 && tier < ConsumableClientState.tiers.size()
				? ConsumableClientState.tiers.get(tier).label()
				: tr("gui.dragonminez.consumable.tier_default").getString();
		return styled(name + "  \u00b7  " + ConsumableClientState.slots + " \u00d7 " + ConsumableClientState.stackLimit);
	}

	private int tierColor() {
		int tier = ConsumableClientState.tierIndex;
		// Tier colours are given full alpha; outside the tier list the default text colour is
		// used.
		return tier >= 0 && tier < ConsumableClientState.tiers.size() ? ConsumableClientState.tiers.get(tier).color() | 0xFF000000 : 0xFFE4EDF3;
	}

	/**
	 * Largest slot count among the default and every tier; slotsPanel uses it to decide how many
	 * cards to draw.
	 */
	private static int maxTierSlots() {
		int max = ConsumableClientState.defaultSlots;
		for (ConsumableSnapshotS2C.TierView tier : ConsumableClientState.tiers) {
			max = Math.max(max, tier.slots());
		}
		return max;
	}

	/**
	 * Slot indexes start at 0, so a tier of 4 slots unlocks slots 0–3. With tiers of 4 and 6
	 * slots, slot 4 maps to tier 1 and slot 6 to -1.
	 */
	private static int unlockingTier(int slot) {
		for (int i = 0; i < ConsumableClientState.tiers.size(); i++) {
			if (ConsumableClientState.tiers.get(i).slots() > slot) {
				return i;
			}
		}
		return -1;
	}

	private int inventoryCount(String itemId) {
		// Counts zero when there is no client or player, or when the id has no preview stack.
		if (this.f_96541_ == null || this.f_96541_.f_91074_ == null) {
			return 0;
		}
		ItemStack sample = ConsumableClientState.stack(itemId);
		if (sample.m_41619_()) {
			return 0;
		}
		Inventory player = this.f_96541_.f_91074_.m_150109_();
		int count = 0;
		// Sums both inventory lists, counting only stacks of the sample's item for which
		// m_41782_() is false.
		for (ItemStack stack : player.f_35974_) {
			if (!stack.m_41619_() && stack.m_150930_(sample.m_41720_()) && !stack.m_41782_()) {
				count += stack.m_41613_();
			}
		}
		for (ItemStack stack : player.f_35976_) {
			if (!stack.m_41619_() && stack.m_150930_(sample.m_41720_()) && !stack.m_41782_()) {
				count += stack.m_41613_();
			}
		}
		return count;
	}

	private void sound(SoundEvent sound) {
		// Plays only when the client reference is present.
		if (this.f_96541_ != null) {
			this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, 1.0F, 0.5F));
		}
	}

	private static MutableComponent styled(String raw) {
		// Applies the menu theme font so plain strings match the translated text.
		return Component.m_237113_(raw).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
	}

	public MutableComponent tr(String key, Object... args) {
		// Translated text with arguments, passed through the theme's clean step like other labels.
		return ChampionsMenuTheme.clean(Component.m_237110_(key, args));
	}
}

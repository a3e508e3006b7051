/*
 * Shows a radar list of nearby cosmos bodies from the radar catalog, a map beside it, and a detail
 * panel for the chosen body, with buttons to start or cancel travel and to page through the
 * catalog. refresh turns CosmosRadarCatalog.bodies() into cached Row entries, using live snapshot
 * states where they exist. It runs every 10 ticks, on scrolling, on selection moves and from
 * catalogChanged, and it ends by calling details(), which rebuilds the text that renderDetails
 * draws. The selection is held as a body id in `selected` and is mirrored into
 * ChampionsCosmosClientState.focusBody. The screen closes itself when the player is gone or dead,
 * or the level's dimension differs from the one it opened in.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.client.radar.CosmosRadarCatalog;
import com.dragonminez.champions.client.radar.RadarScreenMap;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDestructionDisplay;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosNavigateC2S;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CosmosRadarScreen extends Screen {
	private static final int ACCENT = 0xFF80EDFF;
	private static final int ROW_H = 30;
	private static final int ROW_STEP = 32;
	private static final int DETAIL_H = 98;
	/**
	 * Text and the distance width are measured once per refresh, so each frame only draws them.
	 */
	private record Row(CosmosBodyStateS2C body, Component name, Component distance, int distanceW,
			Component info, int color) {}
	private final List<Row> rows = new ArrayList<>();
	private final List<Button> rowButtons = new ArrayList<>();
	private List<Component> detailLines = List.of();
	private List<Integer> detailColors = List.of();
	private String openingDimension;
	private boolean compact;
	/**
	 * `selected` starts from the client focus body, so reopening the screen keeps the last choice.
	 * `offset` is the row index shown in the first button slot.
	 */
	private String selected = ChampionsCosmosClientState.focusBody(); private int offset;
	private int left; private int top; private int listWidth; private int rowCount; private int ticks;
	/**
	 * Catalog version last turned into rows. refresh re-sorts by distance whenever the catalog's
	 * version differs from this value.
	 */
	private int catalogSeen = -1;
	private Button travel;
	/**
	 * lastFrame is the nanoTime of the previous render, with 0 meaning none yet. reveal eases from
	 * 0 toward 1 for the fade-in. openYaw is the camera yaw captured when the screen first opened.
	 */
	private long lastFrame; private float reveal; private float openYaw;
	private final RadarScreenMap map = new RadarScreenMap();
	public CosmosRadarScreen() { super(tr("title")); }

	static Component tr(String key, Object... args) {
		return Component.m_237110_("gui.dragonminez.radar." + key, args);
	}

	private static Component ui(Component text) { return ChampionsMenuTheme.clean(text); }
	private static Component ui(String text) { return ChampionsMenuTheme.clean(Component.m_237113_(text)); }

	@Override public boolean m_7043_() { return false; }

	/**
	 * hover eases toward 1 while the button is hovered and active, closing 35% of the gap each
	 * frame. For example, it goes 0 → 0.35 → 0.5775.
	 */
	private final class ThemedButton extends Button {
		private float hover;

		ThemedButton(int x, int y, int w, int h, Component label, OnPress press) {
			super(x, y, w, h, label, press, Button.f_252438_);
		}

		@Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
			hover += ((m_198029_() && f_93623_ ? 1.0F : 0.0F) - hover) * 0.35F;
			ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
					hover, false, f_93623_, ACCENT);
			Component label = ui(m_6035_());
			// Centres the label horizontally and uses 8 as the text height for vertical centring.
			// Inactive buttons get a grey label.
			g.m_280614_(f_96547_, label, m_252754_() + (m_5711_() - f_96547_.m_92852_(label)) / 2,
					m_252907_() + (m_93694_() - 8) / 2,
					f_93623_ ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
		}
	}

	/**
	 * The list ends after rowCount slots. The map sits right of the list with 14 px margins, is
	 * never shorter than 40 px, and leaves 52 px at the bottom for the status line and buttons.
	 */
	private int listBottom() { return top + rowCount * ROW_STEP; }
	private int mapX() { return left + listWidth + 14; }
	private int mapW() { return f_96543_ - mapX() - 14; }
	private int mapH() { return Math.max(40, f_96544_ - 52 - top); }

	@Override
	protected void m_7856_() {
		// The dimension and yaw are captured only on the first init, so a resize cannot move the
		// dimension that m_86600_ compares against.
		if (openingDimension == null) {
			openingDimension = f_96541_.f_91073_.m_46472_().m_135782_().toString();
			openYaw = f_96541_.f_91063_.m_109153_().m_90590_();
		}
		// Compact mode hides the map and detail panel and gives the list the full width.
		compact = f_96543_ < 380 || f_96544_ < 300;
		left = 14; top = 50;
		// For example, width 600 gives min(260, 279) = 260, and compact width 300 gives max(64,
		// 272) = 272.
		listWidth = compact ? Math.max(64, f_96543_ - 28) : Math.min(260, (f_96543_ - 42) / 2);
		int reserved = compact ? 62 : 160;
		// For example, height 400 and not compact gives (400 - 50 - 160) / 32 = 5 slots, and there
		// is always at least 1.
		rowCount = Math.max(1, (f_96544_ - top - reserved) / ROW_STEP);
		rowButtons.clear();
		// The row buttons are fixed slots, and slot i draws row i + offset. Scrolling changes only
		// offset, never the widgets. The label is empty because the render override draws all of
		// the content.
		for (int i = 0; i < rowCount; i++) {
			int index = i;
			Button row = new Button(left, top + i * ROW_STEP, listWidth, ROW_H, Component.m_237119_(),
					b -> select(index + offset), Supplier::get) {
				private float hover;

				@Override public void m_87963_(GuiGraphics g, int mx, int my, float partial) {
					int rowIndex = index + offset;
					// A slot past the last row draws nothing, and refresh also hides it.
					if (rowIndex >= rows.size()) return;
					Row r = rows.get(rowIndex);
					boolean chosen = r.body().bodyId().equals(selected);
					hover += ((m_198029_() ? 1.0F : 0.0F) - hover) * 0.35F;
					int y = m_252907_();
					ChampionsMenuTheme.button(g, m_252754_(), y, m_5711_(), m_93694_(),
							hover, chosen, true, chosen ? 0xFFEBC568 : ACCENT);
					map.rowMarker(g, r.body(), r.color(), m_252754_() + 15, y + 15);
					// Room left for the name after the 30 px marker indent, the right padding and
					// the distance. For example, 260 - 40 - 40 - 6 gives 174 when distanceW is 40.
					int nameRoom = m_5711_() - 40 - r.distanceW() - 6;
					g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, r.name(), nameRoom),
							m_252754_() + 30, y + 5, chosen ? 0xFFFFFFFF : 0xFFE4EDF3, false);
					g.m_280614_(f_96547_, r.distance(), m_252754_() + m_5711_() - 8 - r.distanceW(),
							y + 5, 0xFF8C9DAC, false);
					g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, r.info(), m_5711_() - 40),
							m_252754_() + 30, y + 17, 0xFF8AB3C3, false);
				}
			};
			rowButtons.add(m_142416_(row));
		}
		// The bottom bar splits into two equal buttons with a 14 px gap between them.
		int half = (f_96543_ - 42) / 2;
		// While navigation runs, this button cancels it. Otherwise it sends the selected body's id
		// and generation, and nothing is sent when no body is selected.
		travel = m_142416_(new ThemedButton(left, f_96544_ - 28, half, 20, tr("travel"), b -> {
			if (CosmosNavigationClient.active()) {
				CosmosNavigationClient.cancel();
			} else {
				CosmosBodyStateS2C body = selectedBody();
				if (body != null) NetworkHandler.sendToServer(new CosmosNavigateC2S(body.bodyId(), body.generation()));
			}
		}));
		m_142416_(new ThemedButton(left + half + 14, f_96544_ - 28, half, 20, tr("close"), b -> m_7379_()));
		m_142416_(new ThemedButton(f_96543_ - 72, 14, 24, 20, Component.m_237113_("\u2039"),
				b -> CosmosRadarCatalog.request(CosmosRadarCatalog.page() - 1)));
		m_142416_(new ThemedButton(f_96543_ - 42, 14, 24, 20, Component.m_237113_("\u203a"),
				b -> CosmosRadarCatalog.request(CosmosRadarCatalog.page() + 1)));
		// Resetting catalogSeen makes this refresh sort by distance. Rows are built from the
		// cached catalog while the current page is asked for again.
		catalogSeen = -1; refresh(); CosmosRadarCatalog.request(CosmosRadarCatalog.page());
	}

	/**
	 * Acts only when this screen is open. It closes the screen if the catalog belongs to a
	 * different dimension than the client level; otherwise, including when there is no level, it
	 * refreshes.
	 */
	public static void catalogChanged() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91080_ instanceof CosmosRadarScreen screen) {
			if (mc.f_91073_ != null && !mc.f_91073_.m_46472_().m_135782_().toString()
					.equals(CosmosRadarCatalog.dimension())) screen.m_7379_();
			else screen.refresh();
		}
	}

	/**
	 * Sorts by distance only when the catalog version or the row count changed. Otherwise it keeps
	 * the previous row order, so rows don't jump while the player moves. Ids that are new to the
	 * list sort last, and the stable List.sort keeps them in catalog order.
	 */
	private void refresh() {
		if (f_96541_ == null || f_96541_.f_91074_ == null) return;
		Vec3 player = f_96541_.f_91074_.m_20182_();
		boolean reorder = catalogSeen != CosmosRadarCatalog.version();
		catalogSeen = CosmosRadarCatalog.version();
		List<CosmosBodyStateS2C> bodies = new ArrayList<>();
		for (CosmosBodyStateS2C b : CosmosRadarCatalog.bodies()) {
			// Only selectable bodies that are not asteroids become rows.
			if (ChampionsCosmosClientState.selectable(b) && b.kind() != CosmosBodyKind.ASTEROID)
				bodies.add(live(b));
		}
		if (reorder || rows.size() != bodies.size()) bodies.sort(Comparator.comparingDouble(b -> distanceSq(b, player)));
		else {
			List<String> order = new ArrayList<>(rows.size());
			for (Row r : rows) order.add(r.body().bodyId());
			bodies.sort(Comparator.comparingInt(b -> {
				int i = order.indexOf(b.bodyId());
				return i < 0 ? Integer.MAX_VALUE : i;
			}));
		}
		rows.clear();
		for (CosmosBodyStateS2C b : bodies) {
			// Distance text is computed here, so the shown distance updates at refresh rate rather
			// than every frame.
			String dist = distance(Math.sqrt(distanceSq(b, player))); Component d = ui(dist);
			StringBuilder info = new StringBuilder(kindLabel(b).getString());
			int level = CosmosRadarCatalog.level(b.bodyId());
			// Builds an info line such as the kind, a level when it is above 0, and the dominion
			// tag in brackets for own or rival bodies.
			if (level > 0) info.append("  ").append(Component.m_237110_(
					"gui.dragonminez.radar.hud.level", level).getString());
			if (b.dominionRelation() == CosmosDominionRelation.OWN
					|| b.dominionRelation() == CosmosDominionRelation.RIVAL)
				info.append("  [").append(b.dominionTag()).append(']');
			rows.add(new Row(b, ui(CosmosRadarCatalog.name(b)), d, f_96547_.m_92852_(d),
					ui(info.toString()), RadarScreenMap.colorOf(b)));
		}
		// If the selected id is no longer among the rows, the first row is chosen instead.
		if (selectedBody() == null && !rows.isEmpty()) { select(0); }
		// For example, with 12 rows and 5 slots, offset is clamped to the range 0 to 7.
		offset = Mth.m_14045_(offset, 0, Math.max(0, rows.size() - rowCount));
		// Slots with no row behind them are hidden.
		for (int i = 0; i < rowButtons.size(); i++) rowButtons.get(i).f_93624_ = i + offset < rows.size();
		details();
	}

	/**
	 * Linear search of the client snapshot by id, falling back to the catalog entry.
	 */
	private static CosmosBodyStateS2C live(CosmosBodyStateS2C b) {
		for (CosmosBodyStateS2C s : ChampionsCosmosClientState.snapshot())
			if (s.bodyId().equals(b.bodyId())) return s;
		return b;
	}

	/**
	 * Squared distance is enough for sorting; callers take the square root only for display.
	 */
	private static double distanceSq(CosmosBodyStateS2C b, Vec3 p) {
		double dx = b.x() - p.f_82479_; double dy = b.y() - p.f_82480_; double dz = b.z() - p.f_82481_;
		return dx * dx + dy * dy + dz * dz;
	}

	@Override
	public void m_86600_() {
		// Closes when the player is missing or dead, the level is missing, or the dimension
		// changed since opening.
		if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91073_ == null
				|| !openingDimension.equals(f_96541_.f_91073_.m_46472_().m_135782_().toString()))
		{ m_7379_(); return; }
		// Rows refresh every 10 ticks, and the current page is re-requested every 40 ticks.
		if (++ticks % 10 == 0) refresh();
		if (ticks % 40 == 0) CosmosRadarCatalog.request(CosmosRadarCatalog.page());
		CosmosBodyStateS2C body = selectedBody(); travel.m_93666_(tr(CosmosNavigationClient.active() ? "cancel" : "travel"));
		// During navigation the button stays enabled so it can cancel; otherwise it needs a
		// discovered, enterable selection.
		travel.f_93623_ = CosmosNavigationClient.active()
				|| body != null && body.discovered() && body.state().enterable();
	}

	private CosmosBodyStateS2C selectedBody() {
		for (Row r : rows) if (r.body().bodyId().equals(selected)) return r.body();
		return null;
	}

	private int selectedIndex() {
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).body().bodyId().equals(selected)) return i;
		return -1;
	}

	/**
	 * Out-of-range indexes are ignored. The id is published as the client focus body, and the
	 * detail lines are rebuilt.
	 */
	private void select(int index) {
		if (index < 0 || index >= rows.size()) return;
		selected = rows.get(index).body().bodyId(); ChampionsCosmosClientState.focusBody(selected); details();
	}

	/**
	 * Scrolls just enough to show the row. For example, with 5 slots, offset 0 and i = 7, offset
	 * becomes 3, showing rows 3 to 7. An unknown id does nothing.
	 */
	private void select(String id) {
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).body().bodyId().equals(id)) { select(i);
				if (i < offset) offset = i; if (i >= offset + rowCount) offset = i - rowCount + 1; refresh(); return; }
	}

	@Override
	public boolean m_6050_(double x, double y, double amount) {
		if (insideMap(x, y)) { map.zoom(amount); return true; }
		offset = Mth.m_14045_(offset - (int) Math.signum(amount), 0, Math.max(0, rows.size() - rowCount));
		refresh();
		return true;
	}

	@Override
	public boolean m_7933_(int key, int scan, int modifiers) {
		// 265 and 264 are the GLFW up and down arrow codes; any other key goes to the base screen.
		if (key != 265 && key != 264) return super.m_7933_(key, scan, modifiers);
		// With no selection, -1 becomes 0, so the move starts from the first row.
		int current = Math.max(0, selectedIndex());
		int next = Mth.m_14045_(current + (key == 265 ? -1 : 1), 0, Math.max(0, rows.size() - 1));
		// With no rows, next is 0 and the size is 0, so nothing is selected.
		if (next < rows.size()) select(rows.get(next).body().bodyId());
		return true;
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
		if (f_96541_.f_91074_ == null) return;
		long now = System.nanoTime();
		// dt is in seconds, capped at 0.05, and is 0 on the first frame. With dt 0.05, reveal
		// closes 1 - e^-0.6 ≈ 45% of its remaining gap.
		float dt = lastFrame == 0L ? 0.0F : Math.min(0.05F, (now - lastFrame) / 1_000_000_000F);
		lastFrame = now; reveal += (1.0F - reveal) * (1.0F - (float) Math.exp(-dt * 12.0F));
		g.m_280163_(ChampionsSpaceEffects.SKYBOX, 0, 0, 0.0F, 0.0F, f_96543_, f_96544_, f_96543_, f_96544_);
		g.m_280509_(0, 0, f_96543_, f_96544_, 0xCC07121E);

		ChampionsMenuTheme.panel(g, 8, 8, f_96543_ - 16, 34, ACCENT, reveal);
		g.m_280614_(f_96547_, ui(Component.m_237113_(f_96539_.getString().toUpperCase(java.util.Locale.ROOT))),
				left + 4, 14, ACCENT, false);
		g.m_280614_(f_96547_, ui(f_96547_.m_92834_(tr("subtitle", rows.size()).getString(), Math.max(20, f_96543_ - 140))),
				left + 4, 27, 0xFF8C9DAC, false);
		// The page number is shown one-based, so page 0 of 4 reads "1/4".
		String pageLabel = CosmosRadarCatalog.page() + 1 + "/" + CosmosRadarCatalog.pages();
		g.m_280614_(f_96547_, ui(pageLabel), f_96543_ - 78 - f_96547_.m_92895_(pageLabel), 20, 0xFF8C9DAC, false);

		if (!compact) {
			// The map highlights a route only when the active navigation targets the selected
			// body.
			boolean route = CosmosNavigationClient.active() && selected.equals(CosmosNavigationClient.routeBody());
			map.render(g, f_96547_, mapX(), top, mapW(), mapH(), reveal, openYaw,
					selected, route, mx, my, dt, rows.size());
		}
		if (selectedBody() != null) {
			if (!compact) renderDetails(g);
		} else {
			ChampionsMenuTheme.panel(g, left, top, listWidth, 40, ACCENT, reveal);
			g.m_280614_(f_96547_, ui(tr("empty")), left + 10, top + 16, 0xFFE4EDF3, false);
		}

		// Linea de estado al pie.
		Component reason = tr(CosmosNavigationClient.reason());
		ChampionsMenuTheme.plate(g, left, f_96544_ - 46, f_96543_ - 28, 14, 3, 0xB0162634);
		g.m_280509_(left, f_96544_ - 46, left + 2, f_96544_ - 32, 0xFFE8CB99);
		g.m_280614_(f_96547_, ui(f_96547_.m_92834_(reason.getString(), f_96543_ - 44)),
				left + 8, f_96544_ - 43, 0xFFE8CB99, false);

		// Widgets draw after the panels, and the map tooltip draws last so it sits on top.
		super.m_88315_(g, mx, my, partial);
		if (!compact) map.tooltip(g, f_96547_, mx, my);
	}

	/**
	 * Lines and colors are parallel lists of equal length that renderDetails indexes together. The
	 * distance shown is the one at the time of this call.
	 */
	private void details() {
		CosmosBodyStateS2C body = selectedBody();
		if (body == null || f_96541_ == null || f_96541_.f_91074_ == null) {
			detailLines = List.of();
			detailColors = List.of();
			return;
		}
		List<Component> lines = new ArrayList<>(); List<Integer> colors = new ArrayList<>();
		int level = CosmosRadarCatalog.level(body.bodyId());
		if (level > 0) {
			lines.add(ui(tr("planet_level", level)));
			colors.add(0xFFEBC568);
		}
		String orbit = body.parentId() == null || body.parentId().isBlank() ? ""
				: "  " + tr("orbit_of", parentName(body.parentId())).getString();
		double d = Math.sqrt(distanceSq(body, f_96541_.f_91074_.m_20182_()));
		lines.add(ui(kindLabel(body).getString() + orbit));
		colors.add(0xFF9BC7DA);
		lines.add(ui(tr("player_distance", distance(d)).getString() + "  "
				+ tr("radius", distance(body.radius())).getString()));
		colors.add(0xFF9BC7DA);
		if (body.dominionRelation() != CosmosDominionRelation.HIDDEN
				&& body.dominionRelation() != CosmosDominionRelation.NONE) {
			String dominion = ChampionsCosmosNavigationHud.dominion(body);
			if (dominion != null) {
				lines.add(ui(dominion));
				colors.add(ChampionsCosmosNavigationHud.dominionColor(body));
			}
		}
		// Resources show only for discovered bodies whose profile is set and is not "none".
		if (body.discovered() && body.resourceProfile() != null && !body.resourceProfile().isBlank()
				&& !"none".equals(body.resourceProfile())) {
			lines.add(ui(tr("resources", readable(body.resourceProfile()), body.richness()).getString()
					+ " \u00b7 " + ChampionsCosmosNavigationHud.richnessBand(body.richness())));
			colors.add(0xFF9ED7B8);
		}
		lines.add(ui(destructionLine(body)));
		colors.add(ChampionsCosmosNavigationHud.destructionColor(body));
		detailLines = lines; detailColors = colors;
	}

	private static String destructionLine(CosmosBodyStateS2C body) {
		String state = ChampionsCosmosNavigationHud.destruction(body);
		// The required power is shown only when it is known and the body displays as destructible.
		// If converting or formatting it throws, the plain state text is used.
		if (!body.destructionRequirementKnown()
				|| body.destructionDisplay() != CosmosDestructionDisplay.DESTRUCTIBLE) return state;
		try {
			return tr("destroy_power", ExactNumberFormatter.compact(new BigDecimal(body.destructionRequirement())))
					.getString();
		} catch (RuntimeException ignored) { return state; }
	}

	private void renderDetails(GuiGraphics g) {
		CosmosBodyStateS2C body = selectedBody();
		// The panel sits under the list, at most 98 px tall, and stops 52 px above the bottom. It
		// is skipped when less than 30 px fits.
		int x = left; int y = listBottom() + 6; int w = listWidth; int h = Math.min(DETAIL_H, f_96544_ - 52 - y);
		if (h < 30 || body == null) return;
		ChampionsMenuTheme.panel(g, x, y, w, h, 0xFFEBC568, reveal);
		int tx = x + 10; int ty = y + 7; int tw = w - 20;
		g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, ui(CosmosRadarCatalog.name(body)), tw), tx, ty, 0xFFFFFFFF, false);
		ty += 12;
		int cx = tx;
		cx = chip(g, cx, ty, body.landable() ? tr("landable") : tr("not_landable"),
				body.landable() ? ACCENT : 0xFFFFC98A);
		chip(g, cx, ty, stateLabel(body), body.state().enterable() ? 0xFF9BC7DA : 0xFFFF8A7A);
		ty += 14;
		int i = 0;
		// Lines are 11 px apart and stop before passing 3 px above the panel's bottom. At h = 98
		// they start at y+33, and five lines fit (y+33 to y+77), because y+88 + 9 exceeds y+95.
		while (i < detailLines.size() && ty + 9 <= y + h - 3) {
			g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, detailLines.get(i), tw),
					tx, ty, detailColors.get(i), false);
			ty += 11; i++;
		}
	}

	/**
	 * The chip is the text width plus 8 px padding, with a coloured underline on its last pixel
	 * row. It returns the x for the next chip, 4 px to the right.
	 */
	private int chip(GuiGraphics g, int x, int y, Component label, int color) {
		Component text = ui(label); int w = f_96547_.m_92852_(text) + 8;
		ChampionsMenuTheme.plate(g, x, y, w, 11, 2, 0xC0142230);
		g.m_280509_(x, y + 10, x + w, y + 11, color);
		g.m_280614_(f_96547_, text, x + 4, y + 2, color, false);
		return x + w + 4;
	}

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// A left click on a map body selects it. Otherwise the click falls through to the widgets.
		if (insideMap(mx, my) && button == 0) {
			String id = map.pick(mx, my);
			if (id != null) { select(id); return true; }
		}
		return super.m_6375_(mx, my, button);
	}

	private boolean insideMap(double x, double y) {
		// Always false in compact mode, where no map is drawn.
		return !compact && x >= mapX() && x < mapX() + mapW()
				&& y >= top && y < top + mapH();
	}

	private static Component kindLabel(CosmosBodyStateS2C body) {
		// Locale.ROOT keeps the lowercase key the same under every default locale.
		return tr("kind." + body.kind().name().toLowerCase(java.util.Locale.ROOT));
	}

	private static Component stateLabel(CosmosBodyStateS2C body) {
		return tr("state." + body.state().name().toLowerCase(java.util.Locale.ROOT));
	}

	/**
	 * Looks up the parent name first in the rows, then in the catalog, then through the HUD
	 * lookup.
	 */
	private String parentName(String parentId) {
		for (Row r : rows) if (r.body().bodyId().equals(parentId)) return r.name().getString();
		CosmosBodyStateS2C parent = CosmosRadarCatalog.body(parentId);
		if (parent != null) return CosmosRadarCatalog.name(parent);
		return ChampionsCosmosNavigationHud.bodyName(parentId);
	}

	private static String readable(String id) {
		// For example, "rare_metals" becomes "Rare metals", and an empty id stays empty.
		String value = id.replace('_', ' ');
		return value.isEmpty() ? value : Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	public static String distance(double d) {
		// From 1000 on, it uses the km key with one decimal, so 1530 gives "1.5". Below that, it
		// uses blocks with no decimals, so 999.6 gives "1000" under the blocks key.
		return Component.m_237110_(d >= 1000.0
				? "gui.dragonminez.cosmos.distance_km" : "gui.dragonminez.cosmos.distance_blocks",
				String.format(Locale.ROOT, d >= 1000.0 ? "%.1f" : "%.0f", d >= 1000.0 ? d / 1000.0 : d)).getString();
	}
}

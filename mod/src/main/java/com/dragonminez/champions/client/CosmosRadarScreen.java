/*
 * Builds a client-side radar screen listing cosmos bodies, with a map, a details panel and travel
 * controls. Catalogue bodies from CosmosRadarCatalog are filtered and swapped for their live
 * snapshot state, then passed through FendaContatos and sorted. They are then cached as Row
 * records, which a fixed pool of row buttons draws through a scroll offset. The selection is kept
 * as a body id in selected and mirrored to ChampionsCosmosClientState, and the list, details and
 * fast-travel controls all read it through selectedBody(). Each tick rebuilds the rows every 10
 * ticks, re-requests the catalogue page every 40, and keeps the travel and fast-travel buttons in
 * step with the selected body. The screen closes itself when the player is missing or not alive,
 * or the level's dimension differs from the one it opened in.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.bosses.cliente.fx.fenda.FendaContatos;
import com.dragonminez.champions.client.radar.CosmosRadarCatalog;
import com.dragonminez.champions.client.radar.RadarScreenMap;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosDestructionDisplay;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.cosmos.client.v2.CosmosCeuV2;
import com.dragonminez.champions.cosmos.client.v2.CosmosRegioes;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelS2C;
import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelClient;
import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelUi;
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

/** Radar screen listing cosmos bodies with a map, details and travel controls. */
public final class CosmosRadarScreen extends Screen {
 private static final int ACCENT = 0xFF80EDFF;
 /**
  * Rows are 30 px tall but spaced 32 px apart, leaving a 2 px gap between slots.
  */
 private static final int ROW_H = 30, ROW_STEP = 32;
 private static final int DETAIL_H = 98;

 /** The details panel gains one line when regions are enabled. */
 private static int detailH() {
  // With regions enabled the panel is 98 + 11 = 109 px; 11 is the same line pitch that
  // renderDetails advances by.
  return DETAIL_H + (CosmosCeuV2.regioesLigadas() ? 11 : 0);
 }

 /**
  * Prefixes the key, so tr("travel") resolves "gui.dragonminez.radar.travel" with the given
  * arguments.
  */
 static Component tr(String key, Object... args) {
  return Component.m_237110_("gui.dragonminez.radar." + key, args);
 }

 private static Component ui(Component text) { return ChampionsMenuTheme.clean(text); }
 private static Component ui(String text) { return ChampionsMenuTheme.clean(Component.m_237113_(text)); }

 /**
  * Caches the display text and the measured width of the distance, so row rendering does not
  * rebuild or re-measure them each frame.
  */
 private record Row(CosmosBodyStateS2C body, Component name, Component distance, int distanceW,
   Component info, int color) {}

 private final List<Row> rows = new ArrayList<>();
 /**
  * One button per visible slot; the row each one shows is its slot index plus offset.
  */
 private final List<net.minecraft.client.gui.components.Button> rowButtons = new ArrayList<>();
 private List<Component> detailLines = List.of();
 private List<Integer> detailColors = List.of();
 private String openingDimension;
 private boolean compact;
 /**
  * Starts from the shared focus body, so reopening the radar restores the previous selection.
  */
 private String selected = ChampionsCosmosClientState.focusBody();
 /**
  * catalogSeen holds the last catalogue version used by refresh; -1 forces the next refresh to
  * treat the page as changed and sort by distance.
  */
 private int offset, left, top, listWidth, rowCount, ticks, catalogSeen = -1;
 private net.minecraft.client.gui.components.Button travel;
 private net.minecraft.client.gui.components.Button fastTravel;
 /**
  * Expiry time in epoch milliseconds of an armed fast-travel confirmation; 0 means not armed.
  */
 private long armadoAte;
 /**
  * Body id and quote value captured when arming; the second press must match both.
  */
 private long armadoValor;
 private String armadoBody;
 /**
  * Last FastTravelClient version seen by tick; a change triggers a details rebuild.
  */
 private int ftVersao = -1;
 private long lastFrame;
 /**
  * reveal eases from 0 toward 1 to fade panels in; openYaw is the camera yaw captured at opening
  * and passed to the map.
  */
 private float reveal, openYaw;
 private final RadarScreenMap map = new RadarScreenMap();

 private final class ThemedButton extends net.minecraft.client.gui.components.Button {
  private float hover;

  ThemedButton(int x, int y, int width, int height, Component label,
       net.minecraft.client.gui.components.Button.OnPress press) {
   super(x, y, width, height, label, press, net.minecraft.client.gui.components.Button.f_252438_);
  }

  @Override
  public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
   // Eases hover 35% of the way toward 1 (hovered and active) or 0 each frame; from 0 while
   // hovered it reads 0.35, then 0.5775.
   hover += ((m_198029_() && f_93623_ ? 1f : 0f) - hover) * 0.35f;
   ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(), hover, false, f_93623_, ACCENT);
   // The label is fitted to the width minus 8 px of padding and then centred; for a 20 px tall
   // button it sits (20 - 8) / 2 = 6 px down.
   Component label = ChampionsMenuTheme.fit(f_96547_, ui(m_6035_()), m_5711_() - 8);
   g.m_280614_(f_96547_, label,
     m_252754_() + (m_5711_() - f_96547_.m_92852_(label)) / 2,
     m_252907_() + (m_93694_() - 8) / 2,
     f_93623_ ? 0xFFE4EDF3 : 0xFF8C9DAC, false);
  }
 }

 /**
  * The Fast Travel control. The first press arms a confirmation; a second press on the same
  * route and price, before the confirmation expires, starts the trip.
  */
 private final class FastTravelButton extends net.minecraft.client.gui.components.Button {
  private float rollover;

  FastTravelButton(int x, int y, int width, int height) {
   // The label and press handler are left empty because the label is set by atualizarViagemRapida
   // and the press override below routes to pressionarViagemRapida.
   super(x, y, width, height, Component.m_237119_(), press -> {},
     net.minecraft.client.gui.components.Button.f_252438_);
  }

  @Override
  public void m_5691_() { pressionarViagemRapida(); }

  @Override
  public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
   rollover += ((m_198029_() && f_93623_ ? 1f : 0f) - rollover) * 0.35f;
   // Armed state is derived from armadoAte alone, so clearing that field disarms both the logic
   // and the drawing.
   boolean armed = armadoAte != 0L;
   ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), m_5711_(), m_93694_(),
     rollover, armed, f_93623_, 0xFFEBC568);
   // A periodic glass sweep crosses the surface while unarmed; armed, the edges pulse.
   if (f_93623_) {
    long t = System.currentTimeMillis();
    // sweep cycles from 0 to 1 every 2600 ms, and the band is drawn only in the first 35% of that,
    // about 910 ms.
    float sweep = (t % 2600) / 2600f;
    if (sweep < 0.35f && !armed) {
     // The band travels from 15 px left of the button to 15 px past its right edge; for a width of
     // 100 at sweep 0.175 it is halfway: round(130 * 0.5) - 15 = 50 px in.
     int sx = m_252754_() + Math.round((m_5711_() + 30) * (sweep / 0.35f)) - 15;
     // Clips to the inner area so the sweep never paints past the border; the clip is released
     // after the loop.
     g.m_280588_(m_252754_() + 2, m_252907_() + 1, m_252754_() + m_5711_() - 2, m_252907_() + m_93694_() - 1);
     for (int i = 0; i < 10; i++) {
      // Each column's alpha peaks at 0.10 in the middle (i = 5) and falls linearly to 0 at i = 0,
      // giving a soft 10 px band.
      g.m_280509_(sx + i, m_252907_() + 1, sx + i + 1, m_252907_() + m_93694_() - 1,
        ChampionsMenuTheme.alpha(0xFFFFF4D6, 0.10f * (1f - Math.abs(i - 5) / 5f)));
     }
     g.m_280618_();
    }
    if (armed) {
     // Pulse oscillates between 0.10 and 1.0 with a period of about 2π × 140 ≈ 880 ms, drawn as 1
     // px lines on the top and bottom edges inset by 3 px.
     float pulse = 0.55f + 0.45f * (float) Math.sin(t / 140.0);
     g.m_280509_(m_252754_() + 3, m_252907_(), m_252754_() + m_5711_() - 3, m_252907_() + 1,
       ChampionsMenuTheme.alpha(0xFFEBC568, pulse));
     g.m_280509_(m_252754_() + 3, m_252907_() + m_93694_() - 1, m_252754_() + m_5711_() - 3, m_252907_() + m_93694_(),
       ChampionsMenuTheme.alpha(0xFFEBC568, pulse));
    }
   }
   Component label = ChampionsMenuTheme.fit(f_96547_, ui(m_6035_()), m_5711_() - 10);
   g.m_280614_(f_96547_, label,
     m_252754_() + (m_5711_() - f_96547_.m_92852_(label)) / 2,
     m_252907_() + (m_93694_() - 8) / 2,
     f_93623_ ? (armed ? 0xFFFFF4D6 : 0xFFEBC568) : 0xFF8C9DAC, false);
  }
 }

 /**
  * Does nothing unless FastTravelUi.pronto accepts the selected body; the quote is re-read on
  * every press so a price change is detected.
  */
 private void pressionarViagemRapida() {
  CosmosBodyStateS2C body = selectedBody();
  if (!FastTravelUi.pronto(body)) return;
  FastTravelS2C quote = FastTravelClient.cotacao(body.bodyId());
  long agora = System.currentTimeMillis();
  // The first press arms the trigger; the second, on the same route, commits.
  if (armadoAte != 0L && agora <= armadoAte && body.bodyId().equals(armadoBody) && quote.valor() == armadoValor) {
   // Clears the armed state before starting, so the button is not left armed after the trip
   // request.
   armadoAte = 0L;
   FastTravelClient.iniciar(body.bodyId(), armadoValor);
  } else {
   // Arming opens a 3500 ms window for the confirming press.
   armadoAte = agora + 3_500L;
   armadoBody = body.bodyId();
   armadoValor = quote.valor();
  }
 }

 private void atualizarViagemRapida(CosmosBodyStateS2C body) {
  if (fastTravel == null) return;
  // A body that stops being ready also loses any pending confirmation, and the label is chosen
  // from the armed state after that reset.
  boolean liberado = FastTravelUi.pronto(body);
  if (!liberado) armadoAte = 0L;
  fastTravel.f_93623_ = liberado;
  fastTravel.m_93666_(FastTravelUi.rotulo(body, armadoAte != 0L));
 }

 public CosmosRadarScreen() { super(tr("title")); }
 /**
  * Reports that this screen does not pause the game.
  */
 @Override public boolean m_7043_() { return false; }

 private int listBottom() { return top + rowCount * ROW_STEP; }

 private int mapX() { return left + listWidth + 14; }
 /**
  * The map fills from 14 px right of the list to 14 px from the screen's right edge.
  */
 private int mapW() { return f_96543_ - mapX() - 14; }
 /**
  * Leaves 52 px at the bottom for the status line and action buttons, but never less than 40 px of
  * height.
  */
 private int mapH() { return Math.max(40, f_96544_ - 52 - top); }

 @Override protected void m_7856_() {
  // Dimension and yaw are captured only on the first layout, so a later re-layout keeps the
  // original values that tick compares against.
  if (openingDimension == null) {
   openingDimension = f_96541_.f_91073_.m_46472_().m_135782_().toString();
   openYaw = f_96541_.f_91063_.m_109153_().m_90590_();
  }
  compact = f_96543_ < 380 || f_96544_ < 300;
  left = 14; top = 50;
  // Compact layout gives the list the full width minus margins (at least 64); otherwise half of
  // width - 42, capped at 260, e.g. width 500 gives 229.
  listWidth = compact ? Math.max(64, f_96543_ - 28) : Math.min(260, (f_96543_ - 42) / 2);
  int reserved = compact ? 62 : detailH() + 62;
  // Example: height 400, not compact, regions off: reserved = 98 + 62 = 160, so (400 - 50 - 160) /
  // 32 = 5 slots; there is always at least one.
  rowCount = Math.max(1, (f_96544_ - top - reserved) / ROW_STEP);
  rowButtons.clear();
  for (int r = 0; r < rowCount; r++) {
   // The slot index is captured; the row is resolved as index + offset at press and draw time, so
   // scrolling never rebuilds the buttons.
   int index = r;
   Button b = new Button(left, top + r * ROW_STEP, listWidth, ROW_H, Component.m_237119_(),
     btn -> select(index + offset), Supplier::get) {
    private float hover;

    @Override public void m_87963_(GuiGraphics g, int mx, int my, float pt) {
     int i = index + offset;
     // Slots beyond the end of the list draw nothing.
     if (i >= rows.size()) return;
     Row row = rows.get(i);
     boolean sel = row.body().bodyId().equals(selected);
     hover += ((m_198029_() ? 1f : 0f) - hover) * 0.35f;
     int y = m_252907_();
     // Border colour order: selected is gold, then rift contact violet, then a mark's own colour,
     // otherwise the accent.
     ChampionsMenuTheme.button(g, m_252754_(), y, m_5711_(), m_93694_(), hover, sel, true,
       sel ? 0xFFEBC568 : (FendaContatos.eh(row.body()) ? 0xFFA78BFF
         : FendaContatos.ehMarca(row.body()) ? FendaContatos.corMarcaArgb(row.body()) : ACCENT));
     map.rowMarker(g, row.body(), row.color(), m_252754_() + 15, y + 15);
     // The name gets what remains after the 30 px marker area, 10 px right padding, the distance
     // text and a 6 px gap.
     int nameW = m_5711_() - 40 - row.distanceW() - 6;
     g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, row.name(), nameW), m_252754_() + 30,
       y + 5, FendaContatos.eh(row.body()) ? 0xFFE2DAFF
         : FendaContatos.ehMarca(row.body()) ? FendaContatos.corMarcaArgb(row.body())
         : sel ? 0xFFFFFFFF : 0xFFE4EDF3, false);
     g.m_280614_(f_96547_, row.distance(), m_252754_() + m_5711_() - 8 - row.distanceW(),
       y + 5, 0xFF8C9DAC, false);
     // Marks bodies unlocked for fast travel, beside the distance.
     if (FastTravelClient.liberado(row.body().bodyId())) {
      // The fast-travel marker sits just left of the distance text.
      FastTravelUi.marca(g, m_252754_() + m_5711_() - 14 - row.distanceW(), y + 8);
     }
     g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, row.info(), m_5711_() - 40),
       m_252754_() + 30, y + 17, FendaContatos.eh(row.body()) ? 0xFFA78BFF
         : FendaContatos.ehRastro(row.body()) ? 0xFF7CF2C4
         : FendaContatos.ehMarca(row.body()) ? FendaContatos.corMarcaArgb(row.body()) : 0xFF8AB3C3, false);
    }
   };
   rowButtons.add(m_142416_(b));
  }
  int actionWidth = 8, buttons = 3;
  // Three buttons share the width minus 28 px of margins and two 8 px gaps; width 400 gives (372 -
  // 16) / 3 = 118 px each.
  int actionButton = (f_96543_ - 28 - actionWidth * (buttons - 1)) / buttons;
  travel = m_142416_(new ThemedButton(left, f_96544_ - 28, actionButton, 20, tr("travel"), btn -> {
   // While a route is active the travel button cancels it instead of starting another.
   if (CosmosNavigationClient.active()) CosmosNavigationClient.cancel();
   else {
    CosmosBodyStateS2C body = selectedBody();
    // Rift contacts request their own route.
    if (body != null && FendaContatos.eh(body)) FendaContatos.pedirRota(body);
    // Marks never navigate.
    else if (body != null && !FendaContatos.ehMarca(body)) NetworkHandler.sendToServer(
      new CosmosNavigateC2S(body.bodyId(), body.generation()));
   }
  }));
  fastTravel = m_142416_(new FastTravelButton(left + actionButton + actionWidth, f_96544_ - 28, actionButton, 20));
  int closeX = left + 2 * (actionButton + actionWidth);
  // The close button stretches to 14 px from the right edge, absorbing the remainder left by the
  // integer division above.
  m_142416_(new ThemedButton(closeX, f_96544_ - 28, f_96543_ - 14 - closeX, 20, tr("close"), btn -> m_7379_()));
  m_142416_(new ThemedButton(f_96543_ - 72, 14, 24, 20, Component.m_237113_("\u2039"),
    btn -> CosmosRadarCatalog.request(CosmosRadarCatalog.page() - 1)));
  m_142416_(new ThemedButton(f_96543_ - 42, 14, 24, 20, Component.m_237113_("\u203A"),
    btn -> CosmosRadarCatalog.request(CosmosRadarCatalog.page() + 1)));
  // Resetting catalogSeen makes the refresh below sort by distance even after a re-layout.
  catalogSeen = -1;
  refresh();
  CosmosRadarCatalog.request(CosmosRadarCatalog.page());
  // Fetches fast-travel state for the restored selection before any row is clicked.
  FastTravelClient.pedirEstado(selected);
 }

 /**
  * Acts only when this screen is open; if the catalogue now belongs to a different dimension than
  * the player's level, the screen closes instead of showing stale bodies.
  */
 public static void catalogChanged() {
  Minecraft client = Minecraft.m_91087_();
  if (client.f_91080_ instanceof CosmosRadarScreen s) {
   if (client.f_91073_ != null && !client.f_91073_.m_46472_().m_135782_().toString().equals(CosmosRadarCatalog.dimension())) {
    s.m_7379_();
   } else s.refresh();
  }
 }

 private void refresh() {
  // Distances need the player's position, so nothing is rebuilt without a player.
  if (f_96541_ == null || f_96541_.f_91074_ == null) return;
  Vec3 from = f_96541_.f_91074_.m_20182_();
  boolean pageChanged = catalogSeen != CosmosRadarCatalog.version();
  catalogSeen = CosmosRadarCatalog.version();
  // Prefer the live state of each catalogued body.
  List<CosmosBodyStateS2C> updated = new ArrayList<>();
  for (var b : CosmosRadarCatalog.bodies()) {
   // Asteroids and bodies that ChampionsCosmosClientState does not mark selectable never appear in
   // the list.
   if (ChampionsCosmosClientState.selectable(b) && b.kind() != CosmosBodyKind.ASTEROID) updated.add(live(b));
  }
  FendaContatos.adicionar(updated);
  // Keep the current order while the catalogue version and row count are unchanged, so rows
  // don't jump; otherwise sort nearest first.
  if (pageChanged || rows.size() != updated.size()) {
   updated.sort(Comparator.comparingDouble(
    b -> distanceSq(b, from)));
  } else {
   List<String> baseline = new ArrayList<>(rows.size());
   for (Row row : rows) baseline.add(row.body().bodyId());
   updated.sort(Comparator.comparingInt(b -> {
    int index = baseline.indexOf(b.bodyId());
    // Ids absent from the previous rows sort last; List.sort is stable, so those newcomers keep
    // their relative order.
    return index < 0 ? Integer.MAX_VALUE : index;
   }));
  }
  // Runs after both sorts, so any reordering it makes is kept.
  FendaContatos.naFrente(updated, f_96541_.f_91074_.m_20182_());
  rows.clear();
  for (var b : updated) {
   // Distance uses the position captured at the start of this refresh, matching the one used for
   // sorting.
   Component distance = ui(distance(Math.sqrt(distanceSq(b, from))));
   StringBuilder info = new StringBuilder(FendaContatos.eh(b) ? FendaContatos.subtitulo()
     : FendaContatos.ehMarca(b) ? FendaContatos.linhaMarca(b) : kindLabel(b).getString());
   int maxLevel = CosmosRadarCatalog.level(b.bodyId());
   // The level suffix appears only for a positive catalogue level.
   if (maxLevel > 0) info.append("  ").append(Component.m_237110_(
    "gui.dragonminez.radar.hud.level", new Object[]{maxLevel}).getString());
   if (b.dominionRelation() == CosmosDominionRelation.OWN
     || b.dominionRelation() == CosmosDominionRelation.RIVAL)
    info.append("  [").append(b.dominionTag()).append(']');
   if (FendaContatos.ehRastro(b)) info.append("  ").append(FendaContatos.linhaRastro());
   rows.add(new Row(b, ui(CosmosRadarCatalog.name(b)), distance,
     f_96547_.m_92852_(distance), ui(info.toString()), RadarScreenMap.colorOf(b)));
  }
  // If the selected id vanished from the rows, the first row is selected, which also requests its
  // fast-travel quote.
  if (selectedBody() == null && !rows.isEmpty()) select(0);
  // Clamps the scroll so the last page stays full; 12 rows and 5 slots allow offsets 0 to 7.
  offset = Mth.m_14045_(offset, 0, Math.max(0, rows.size() - rowCount));
  // Hides slot buttons that would point past the end of the list.
  for (int r = 0; r < rowButtons.size(); r++) rowButtons.get(r).f_93624_ = r + offset < rows.size();
  details();
 }

 /** Returns the live snapshot state of a body, or the catalogue state if there is none. */
 private static CosmosBodyStateS2C live(CosmosBodyStateS2C body) {
  for (var b : ChampionsCosmosClientState.snapshot()) {
   if (b.bodyId().equals(body.bodyId())) return b;
  }
  return body;
 }

 private static double distanceSq(CosmosBodyStateS2C body, Vec3 origin) {
  double dx = body.x() - origin.f_82479_, dy = body.y() - origin.f_82480_,
    dz = body.z() - origin.f_82481_;
  return dx * dx + dy * dy + dz * dz;
 }

 @Override public void m_86600_() {
  // Closes when the player is missing or not alive, the level is gone, or the dimension changed
  // since the first layout.
  if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()
    || f_96541_.f_91073_ == null
    || !openingDimension.equals(f_96541_.f_91073_.m_46472_().m_135782_().toString())) m_7379_();
  else {
   // Rows refresh every 10 ticks and the catalogue page is re-requested every 40.
   if (++ticks % 10 == 0) refresh();
   if (ticks % 40 == 0) CosmosRadarCatalog.request(CosmosRadarCatalog.page());
   CosmosBodyStateS2C body = selectedBody();
   travel.m_93666_(tr(CosmosNavigationClient.active() ? "cancel" : "travel"));
   // Enabled while navigating, so cancelling always works; otherwise only for a discovered body
   // whose state is enterable.
   travel.f_93623_ = CosmosNavigationClient.active() || body != null
     && body.discovered() && body.state().enterable();
   // Rift contacts replace both the label and the enable rule with their own route status.
   if (body != null && FendaContatos.eh(body)) {
    if (!CosmosNavigationClient.active()) travel.m_93666_(FendaContatos.rotuloRota());
    travel.f_93623_ = CosmosNavigationClient.active() || FendaContatos.rotaPossivel();
   }
   // A mark can't be travelled to; only cancelling an active route stays available.
   if (body != null && FendaContatos.ehMarca(body)) travel.f_93623_ = CosmosNavigationClient.active();
   // Synthetic contacts have no fast-travel quote.
   if (ticks % 40 == 0 && body != null && !FendaContatos.sintetico(body))
    FastTravelClient.pedirCotacao(body.bodyId(), false);
   if (ftVersao != FastTravelClient.versao()) {
    ftVersao = FastTravelClient.versao();
    details();
   }
   // Expires a confirmation whose 3500 ms window has passed, so the label returns to its unarmed
   // form.
   if (armadoAte != 0L && System.currentTimeMillis() > armadoAte) armadoAte = 0L;
   atualizarViagemRapida(body);
  }
 }

 private CosmosBodyStateS2C selectedBody() {
  for (Row row : rows) if (row.body().bodyId().equals(selected)) return row.body();
  return null;
 }

 private int selectedIndex() {
  for (int i = 0; i < rows.size(); i++) if (rows.get(i).body().bodyId().equals(selected)) return i;
  return -1;
 }

 /**
  * Out-of-range indices are ignored, which covers empty lists and clicks on hidden slots.
  */
 private void select(int index) {
  if (index < 0 || index >= rows.size()) return;
  selected = rows.get(index).body().bodyId();
  ChampionsCosmosClientState.focusBody(selected);
  details();
  // Selecting a body disarms any pending fast-travel confirmation.
  armadoAte = 0L;
  if (!FendaContatos.sinteticoId(selected)) FastTravelClient.pedirCotacao(selected, true);
 }

 /**
  * Scrolls just enough to bring the chosen row into view; with 5 slots at offset 0, choosing index
  * 7 sets offset 3. Unknown ids are ignored.
  */
 private void select(String id) {
  for (int i = 0; i < rows.size(); i++) if (rows.get(i).body().bodyId().equals(id)) {
   select(i);
   if (i < offset) offset = i;
   if (i >= offset + rowCount) offset = i - rowCount + 1;
   refresh(); return;
  }
 }

 @Override public boolean m_6050_(double mx, double my, double delta) {
  if (insideMap(mx, my)) { map.zoom(delta); return true; }
  // Scrolls exactly one row per event regardless of the delta's size; a positive delta moves
  // toward the top.
  offset = Mth.m_14045_(offset - (int) Math.signum(delta), 0, Math.max(0, rows.size() - rowCount));
  refresh(); return true;
 }

 @Override public boolean m_7933_(int key, int scan, int mods) {
  // 265 moves the selection back one row and 264 forward; with no selection the move starts from
  // row 0.
  if (key == 265 || key == 264) {
   int i = Mth.m_14045_(Math.max(0, selectedIndex()) + (key == 265 ? -1 : 1), 0, Math.max(0, rows.size() - 1));
   // The bounds check only fails when the list is empty, where the clamp still yields 0.
   if (i < rows.size()) select(rows.get(i).body().bodyId());
   return true;
  }
  return super.m_7933_(key, scan, mods);
 }

 @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
  if (f_96541_.f_91074_ == null) return;
  long now = System.nanoTime();
  // Frame time in seconds, capped at 0.05 so a stall does not jump the animations, and 0 on the
  // first frame.
  float dt = lastFrame == 0L ? 0f : Math.min(0.05f, (now - lastFrame) / 1_000_000_000f);
  lastFrame = now;
  // Exponential approach to 1 at rate 12/s; at 60 fps each frame closes about 1 - e^-0.2 ≈ 18% of
  // the remaining gap.
  reveal += (1f - reveal) * (1f - (float) Math.exp(-dt * 12f));
  // Skybox backdrop under a translucent veil.
  g.m_280163_(ChampionsSpaceEffects.SKYBOX, 0, 0, 0, 0, f_96543_, f_96544_, f_96543_, f_96544_);
  // A lighter veil is used while CosmosCeuV2.retratoAtivo() is true.
  g.m_280509_(0, 0, f_96543_, f_96544_, CosmosCeuV2.retratoAtivo()
        ? 0x8C07121E : 0xCC07121E);
  ChampionsMenuTheme.panel(g, 8, 8, f_96543_ - 16, 34, ACCENT, reveal);
  g.m_280614_(f_96547_, ui(Component.m_237113_(f_96539_.getString().toUpperCase(Locale.ROOT))),
    left + 4, 14, ACCENT, false);
  g.m_280614_(f_96547_, ui(f_96547_.m_92834_(tr("subtitle", rows.size()).getString(),
    Math.max(20, f_96543_ - 140))), left + 4, 27, 0xFF8C9DAC, false);
  // Pages are shown 1-based, e.g. page index 0 of 3 reads "1/3".
  String page = (CosmosRadarCatalog.page() + 1) + "/" + CosmosRadarCatalog.pages();
  g.m_280614_(f_96547_, ui(page), f_96543_ - 78 - f_96547_.m_92895_(page), 20, 0xFF8C9DAC, false);
  if (!compact) {
   // The map shows routing only when the active route targets the selected body.
   boolean routing = CosmosNavigationClient.active() && selected.equals(CosmosNavigationClient.routeBody());
   map.render(g, f_96547_, mapX(), top, mapW(), mapH(), reveal, openYaw, selected, routing, mx, my, dt, rows.size());
  }
  // Compact layout skips the details panel; with no selection, an empty-state panel replaces it.
  if (selectedBody() != null) {
   if (!compact) renderDetails(g);
  } else {
   ChampionsMenuTheme.panel(g, left, top, listWidth, 40, ACCENT, reveal);
   g.m_280614_(f_96547_, ui(tr("empty")), left + 10, top + 16, 0xFFE4EDF3, false);
  }
  Component reason = tr(CosmosNavigationClient.reason());
  ChampionsMenuTheme.plate(g, left, f_96544_ - 46, f_96543_ - 28, 14, 3, 0xB0162634);
  g.m_280509_(left, f_96544_ - 46, left + 2, f_96544_ - 32, 0xFFE8CB99);
  g.m_280614_(f_96547_, ui(f_96547_.m_92834_(reason.getString(), f_96543_ - 44)), left + 8,
    f_96544_ - 43, 0xFFE8CB99, false);
  // Widgets draw after the backdrop and panels so they stay on top; the map tooltip follows so it
  // sits above the widgets.
  super.m_88315_(g, mx, my, pt);
  if (!compact) map.tooltip(g, f_96547_, mx, my);
 }

 private void details() {
  CosmosBodyStateS2C b = selectedBody();
  // Reset first so that an old index is not applied to lines built without a region line.
  regiaoLinha = -1;
  if (b == null || f_96541_ == null || f_96541_.f_91074_ == null) {
   detailLines = List.of();
   detailColors = List.of();
   return;
  }
  // Rift contacts supply their own detail lines.
  if (FendaContatos.eh(b)) {
   detailLines = FendaContatos.linhasDetalhe();
   detailColors = FendaContatos.coresDetalhe();
   return;
  }
  // Marks show only their own lines, plus the region line.
  if (FendaContatos.ehMarca(b)) {
   var marcaLinhas = new ArrayList<>(FendaContatos.linhasMarca(b));
   // Colours are padded to at least the line count, so renderDetails can read a colour for every
   // line.
   var marcaCores = new ArrayList<Integer>(FendaContatos.coresDetalhe());
   while (marcaCores.size() < marcaLinhas.size()) marcaCores.add(0xFF9BC7DA);
   linhaRegiao(b, marcaLinhas, marcaCores, marcaLinhas.size());
   detailLines = marcaLinhas;
   detailColors = marcaCores;
   return;
  }
  List<Component> lines = new ArrayList<>();
  List<Integer> colors = new ArrayList<>();
  int maxLevel = CosmosRadarCatalog.level(b.bodyId());
  if (maxLevel > 0) {
   lines.add(ui(tr("planet_level", maxLevel)));
   colors.add(0xFFEBC568);
  }
  // A null or blank parent id leaves out the "orbit of" suffix.
  String parentText = b.parentId() == null || b.parentId().isBlank() ? ""
    : "  " + tr("orbit_of", parentName(b.parentId())).getString();
  double dist = Math.sqrt(distanceSq(b, f_96541_.f_91074_.m_20182_()));
  if (FendaContatos.ehRastro(b)) {
   lines.add(ui(FendaContatos.linhaRastro()));
   colors.add(0xFF7CF2C4);
  }
  lines.add(ui(kindLabel(b).getString() + parentText));
  colors.add(0xFF9BC7DA);
  // Inserted at the current size, so the region line follows the kind line.
  linhaRegiao(b, lines, colors, lines.size());
  lines.add(ui(tr("player_distance", distance(dist)).getString()
    + "  " + tr("radius", distance(b.radius())).getString()));
  colors.add(0xFF9BC7DA);
  // Dominion line, unless hidden or unclaimed.
  if (b.dominionRelation() != CosmosDominionRelation.HIDDEN && b.dominionRelation() != CosmosDominionRelation.NONE) {
   String dominio = ChampionsCosmosNavigationHud.dominion(b);
   if (dominio != null) {
    lines.add(ui(dominio));
    colors.add(ChampionsCosmosNavigationHud.dominionColor(b));
   }
  }
  // Resources show only for discovered bodies with a non-blank profile other than "none".
  if (b.discovered() && b.resourceProfile() != null && !b.resourceProfile().isBlank()
      && !"none".equals(b.resourceProfile())) {
   lines.add(ui(tr("resources", readable(b.resourceProfile()), b.richness()).getString()
     + " · " + ChampionsCosmosNavigationHud.richnessBand(b.richness())));
   colors.add(0xFF9ED7B8);
  }
  lines.add(ui(destructionLine(b)));
  colors.add(ChampionsCosmosNavigationHud.destructionColor(b));
  detailLines = lines;
  detailColors = colors;
 }

 /** Index of the region line in the detail lines, or -1. */
 private int regiaoLinha = -1;
 private Component regiaoNome = Component.m_237119_();

 /** Dominant region at the body's position, or null. */
 private static String regiaoDe(CosmosBodyStateS2C b) {
  // Null when regions are off, the player is not in space, or there is no current reading; errors
  // from the region lookup also yield null.
  if (!CosmosCeuV2.regioesLigadas() || !CosmosCeuV2.noEspaco()
      || CosmosCeuV2.leituraAtual() == null) return null;
  try {
   return CosmosRegioes.ler(b.x(), b.y(), b.z(), CosmosCeuV2.corpos(), CosmosCeuV2.evento()).dominante();
  } catch (RuntimeException | LinkageError error) {
   return null;
  }
 }

 /** Inserts the region line at the given index and remembers where it is. */
 private void linhaRegiao(CosmosBodyStateS2C b, List<Component> lines, List<Integer> colors, int index) {
  String regiao = regiaoDe(b);
  if (regiao == null) return;
  this.regiaoNome = ui(Component.m_237115_("dmz_cosmos.regiao." + regiao));
  int cor = 0xFFE4EDF3;
  // The stored text keeps indices and colours aligned, though renderDetails draws this slot
  // through desenharRegiao.
  lines.add(index, ui(Component.m_237115_("dmz_cosmos.tela.regiao").getString() + this.regiaoNome.getString()));
  colors.add(index, cor);
  this.regiaoLinha = index;
 }

 /** Draws the region line as an accent label followed by the region name. */
 private void desenharRegiao(GuiGraphics g, int x, int y, int largura) {
  Component etiqueta = ui(Component.m_237115_("dmz_cosmos.tela.regiao"));
  // The label width is capped so the name's remaining width never exceeds the line; an over-wide
  // label leaves the name 0 px.
  int larguraEtiqueta = Math.min(f_96547_.m_92852_(etiqueta), largura);
  g.m_280614_(f_96547_, etiqueta, x, y, ACCENT, false);
  g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, regiaoNome,
    largura - larguraEtiqueta), x + larguraEtiqueta, y, 0xFFE4EDF3, false);
 }

 /** For a destructible body with a known requirement, shows the power needed to destroy it. */
 private static String destructionLine(CosmosBodyStateS2C b) {
  // The HUD text is used unless the requirement is known and the body is destructible, and also if
  // building or formatting the number throws.
  String fallback = ChampionsCosmosNavigationHud.destruction(b);
  if (!b.destructionRequirementKnown() || b.destructionDisplay() != CosmosDestructionDisplay.DESTRUCTIBLE) return fallback;
  try {
   return tr("destroy_power", ExactNumberFormatter.compact(
    new BigDecimal(b.destructionRequirement()))).getString();
  } catch (RuntimeException ignored) { return fallback; }
 }

 private void renderDetails(GuiGraphics g) {
  CosmosBodyStateS2C b = selectedBody();
  // The panel height is the smaller of the detail height and the space left above the bottom bar;
  // under 30 px nothing is drawn.
  int x = left, y = listBottom() + 6, width = listWidth, height = Math.min(detailH(), f_96544_ - 52 - y);
  if (height < 30 || b == null) return;
  ChampionsMenuTheme.panel(g, x, y, width, height, 0xFFEBC568, reveal);
  int inner = x + 10, lineY = y + 7;
  int contentWidth = width - 20;
  g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_,
    ui(CosmosRadarCatalog.name(b)), contentWidth),
    inner, lineY, 0xFFFFFFFF, false);
  lineY += 12;
  int chipX = inner;
  if (FendaContatos.eh(b)) {
   chip(g, chipX, lineY, FendaContatos.chip(), 0xFFE2DAFF);
  } else if (FendaContatos.ehMarca(b)) {
   chip(g, chipX, lineY, FendaContatos.chipMarca(), FendaContatos.corMarcaArgb(b));
  } else {
   // chip returns the next x, so the state chip is placed after the landable chip.
   chipX = chip(g, chipX, lineY, b.landable() ? tr("landable") : tr("not_landable"),
     b.landable() ? ACCENT : 0xFFFFC98A);
   chip(g, chipX, lineY, stateLabel(b), b.state().enterable() ? 0xFF9BC7DA : 0xFFFF8A7A);
  }
  lineY += 14;
  // Fast-travel strip on the bottom edge; when drawn, the detail lines stop above it.
  boolean faixa = FastTravelUi.faixa(g, f_96547_, b, left + 6, y + height - 17, listWidth - 12);
  // Stops before a 9 px line would cross 3 px above the panel's bottom edge, or above the strip
  // when it is drawn.
  for (int index = 0; index < detailLines.size()
    && lineY + 9 <= y + height - 3 - (faixa ? 15 : 0); index++) {
   if (index == this.regiaoLinha) {
    desenharRegiao(g, inner, lineY, contentWidth);
    lineY += 11;
    continue;
   }
   g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, detailLines.get(index), contentWidth),
     inner, lineY, detailColors.get(index), false);
   lineY += 11;
  }
 }

 private int chip(GuiGraphics g, int x, int y, Component text, int color) {
  Component label = ui(text);
  // A chip is the text width plus 8 px of padding; the returned x adds a 4 px gap for the next
  // chip.
  int width = f_96547_.m_92852_(label) + 8;
  ChampionsMenuTheme.plate(g, x, y, width, 11, 2, 0xC0142230);
  g.m_280509_(x, y + 10, x + width, y + 11, color);
  g.m_280614_(f_96547_, label, x + 4, y + 2, color, false);
  return x + width + 4;
 }

 @Override public boolean m_6375_(double mx, double my, int button) {
  // Only a left click on a pickable body selects it; otherwise the click falls through to the
  // widgets.
  if (insideMap(mx, my) && button == 0) {
   String body = map.pick(mx, my);
   if (body != null) { select(body); return true; }
  }
  return super.m_6375_(mx, my, button);
 }

 private boolean insideMap(double mx, double my) {
  // The map area does not exist in compact layout, so clicks and scrolls there go to the list.
  return !compact && mx >= mapX() && mx < mapX() + mapW()
    && my >= top && my < top + mapH();
 }

 private static Component kindLabel(CosmosBodyStateS2C b) {
  // The kind name is lower-cased into the key, e.g. ASTEROID becomes
  // "gui.dragonminez.radar.kind.asteroid".
  return tr("kind." + b.kind().name().toLowerCase(Locale.ROOT));
 }

 private static Component stateLabel(CosmosBodyStateS2C b) {
  return tr("state." + b.state().name().toLowerCase(Locale.ROOT));
 }

 /**
  * Looks up the parent name in the current rows first, then the catalogue cache, then the
  * navigation HUD.
  */
 private String parentName(String id) {
  for (Row row : rows) if (row.body().bodyId().equals(id)) return row.name().getString();
  CosmosBodyStateS2C cached = CosmosRadarCatalog.body(id);
  if (cached != null) return CosmosRadarCatalog.name(cached);
  return ChampionsCosmosNavigationHud.bodyName(id);
 }

 private static String readable(String value) {
  // "deep_sea" becomes "Deep sea"; an empty value is returned unchanged.
  String text = value.replace('_', ' ');
  return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
 }

 /**
  * From 1000 upward, shows kilometres with one decimal (1500 gives "1.5"); below that, whole
  * blocks (850.4 gives "850").
  */
 public static String distance(double distance) {
  return Component.m_237110_(distance >= 1000 ? "gui.dragonminez.cosmos.distance_km"
    : "gui.dragonminez.cosmos.distance_blocks",
    new Object[]{String.format(Locale.ROOT, distance >= 1000 ? "%.1f" : "%.0f",
     distance >= 1000 ? distance / 1000 : distance)}).getString();
 }
}

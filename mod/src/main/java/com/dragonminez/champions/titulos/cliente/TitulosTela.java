/*
 * Draws a two-panel title screen and runs a timed reveal animation for unseen titles. The left
 * panel shows the player model with the selected or equipped title, plus that title's details and
 * an equip or unequip button. The right panel shows category filter chips and a scrolling
 * two-column card grid. On first setup, unseen titles are queued in revelar, and every later frame
 * derives each card's reveal phase, the collection count and one-shot sounds from the time since
 * opening. Each frame rebuilds the alvos hit areas while drawing, and the click handler tests
 * clicks against the areas from the last drawn frame.
 */
package com.dragonminez.champions.titulos.cliente;

import com.dragonminez.champions.linhagem.client.menu.LinhagemPincel;
import com.dragonminez.champions.titulos.comum.TituloCategoria;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;
import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.common.init.MainSounds;
import com.mojang.math.Axis;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;

// A tela de títulos: a vitrine (personagem + título selecionado) e a coleção (grade de
// cartões com filtro por categoria). Títulos novos passam por uma animação de revelação
// ao abrir a tela.
public final class TitulosTela extends BaseMenuScreen {

    private static final int GOLD = 0xFFEBC568;
    private static final int CYAN = 0xFF94CFE2;
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int APAGADO = 0xFF56636F;
    private static final int GOLD_HI = 0xFFFFE7A6;
    private static final int[] RAR_COR = TitulosAviso.RAR_COR;

    // atraso até a primeira revelação e intervalo entre as revelações seguintes (ns)
    private static final long INICIO = 350_000_000L;
    private static final long PASSO = 450_000_000L;

    /**
     * Hit rectangle for one clickable area, tagged by an id such as "voltar", "filtro:<category>"
     * or "titulo:<id>"; the left and top edges are inclusive and the right and bottom edges
     * exclusive.
     */
    private record Alvo(String id, int x, int y, int w, int h) {
        boolean contem(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /**
     * Cleared and refilled on every draw, so clicks only match areas that were visible in the most
     * recent frame.
     */
    private final List<Alvo> alvos = new ArrayList<>();
    /**
     * Ids being revealed in this session; an id's position sets its start time, so the list order
     * is the reveal order.
     */
    private final List<String> revelar = new ArrayList<>();
    /**
     * Keys of sounds already played, so each reveal sound fires once per screen instance even
     * though tocarSons runs every frame.
     */
    private final Set<String> tocou = new HashSet<>();

    /**
     * System.nanoTime() captured at first setup; every reveal age is measured from it.
     */
    private long aberto;
    private boolean iniciado;
    /**
     * Empty string means no category filter (the "all" chip); otherwise it holds a category id.
     */
    private String filtro = "";
    private String sel;
    /**
     * Scroll offset actually drawn; it eases toward rolAlvo each frame.
     */
    private float rol;
    /**
     * Requested scroll offset, kept within 0..rolMax.
     */
    private float rolAlvo;
    /**
     * Largest useful scroll offset, recomputed from the grid contents while drawing.
     */
    private float rolMax;
    private String hover = "";

    public TitulosTela() {
        super(Component.m_237115_("titulos.tela.titulo"));
    }

    @Override
    protected MenuTabId activeTab() {
        return MenuTabId.TITULOS;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Guard so the reveal batch and selection are built only on the first call; later calls
        // only run the superclass setup.
        if (iniciado) return;
        iniciado = true;

        aberto = System.nanoTime();
        // Only unseen titles whose definition is known on the client are revealed; unknown ids
        // would have no card to animate.
        List<TituloMeu> novos = new ArrayList<>();
        for (TituloMeu m : TitulosClienteEstado.meus()) {
            if (!m.visto() && TitulosClienteEstado.def(m.id()) != null) novos.add(m);
        }
        // revela da raridade menor para a maior
        novos.sort(Comparator.comparingInt(m -> TitulosClienteEstado.def(m.id()).raridade()));
        for (TituloMeu m : novos) revelar.add(m.id());
        var teste = TitulosClienteEstado.teste();
        // A pending test id joins the end of the batch unless it is already there, so it gets a
        // reveal even if the player does not own it.
        if (!teste.isEmpty() && TitulosClienteEstado.def(teste) != null && !revelar.contains(teste)) revelar.add(teste);
        // Clearing the test id right away makes it animate only on this opening.
        TitulosClienteEstado.limparTeste();

        // Selects the last revealed title (the rarest or the test one); with no reveals it selects
        // the equipped title, and with nothing equipped it stays null so drawing picks the first
        // visible card.
        sel = !revelar.isEmpty() ? revelar.get(revelar.size() - 1)
                : TitulosClienteEstado.meuEquipado().isEmpty() ? null : TitulosClienteEstado.meuEquipado();
        TitulosClienteEstado.pedir();
        // os novos já estão sendo mostrados: marca como vistos
        if (!novos.isEmpty()) TitulosClienteEstado.vistos();
    }

    // segundos desde que a revelação deste título começou; NaN = não está no lote
    private double idadeRevelacao(String id) {
        // The index in revelar staggers start times: index 0 starts 0.35s after opening, index 2
        // starts 0.35 + 2 × 0.45 = 1.25s after.
        int i = revelar.indexOf(id);
        if (i < 0) return Double.NaN;
        // Negative before the title's turn; phase code skips t < 0 and tenho treats it as not yet
        // owned.
        return (System.nanoTime() - aberto - INICIO - i * PASSO) / 1e9;
    }

    // durante a revelação o título conta como possuído a partir de 0,35s; fora dela vale meu()
    private boolean tenho(String id) {
        double t = idadeRevelacao(id);
        // 0.35s is the end of the light-sweep phase, so a revealing card switches to its owned
        // look exactly as the sweep finishes.
        if (!Double.isNaN(t)) return t >= 0.35;
        return TitulosClienteEstado.meu(id) != null;
    }

    private List<TituloDef> visiveis() {
        List<TituloDef> lista = new ArrayList<>();
        String equipado = TitulosClienteEstado.meuEquipado();
        for (TituloDef d : TitulosClienteEstado.catalogo().values()) {
            // títulos em revelação já contam como possuídos
            boolean tenho = TitulosClienteEstado.meu(d.id()) != null || revelar.contains(d.id());
            // Unlisted titles appear only once owned or revealing.
            if (!(d.listado() || tenho)) continue;
            if (!filtro.isEmpty() && !filtro.equals(d.categoria())) continue;
            lista.add(d);
        }
        // Order: equipped first, then owned or revealing, then among the rest non-secret before
        // secret, then higher rarity, then ascending ordem. Example: an unowned secret rarity-4
        // title sorts after an unowned public rarity-1 title.
        lista.sort((a, b) -> {
            boolean ea = a.id().equals(equipado);
            if (ea != b.id().equals(equipado)) return ea ? -1 : 1;
            boolean ca = TitulosClienteEstado.meu(a.id()) != null || revelar.contains(a.id());
            boolean cb = TitulosClienteEstado.meu(b.id()) != null || revelar.contains(b.id());
            if (ca != cb) return ca ? -1 : 1;
            // The secret rule applies only to unowned pairs; owned titles ignore secrecy and go
            // straight to rarity.
            if (a.secreto() != b.secreto() && !ca) return a.secreto() ? 1 : -1;
            if (a.raridade() != b.raridade()) return b.raridade() - a.raridade();
            return Integer.compare(a.ordem(), b.ordem());
        });
        return lista;
    }

    private List<TituloCategoria> categoriasComTitulo() {
        List<TituloCategoria> lista = new ArrayList<>();
        // Keeps category order and adds each category at most once, at its first title that is
        // listed or owned; the break stops the inner scan there.
        for (TituloCategoria c : TitulosClienteEstado.categorias())
            for (TituloDef d : TitulosClienteEstado.catalogo().values())
                if (d.categoria().equals(c.id()) && (d.listado() || TitulosClienteEstado.meu(d.id()) != null)) {
                    lista.add(c);
                    break;
                }
        return lista;
    }

    private static String nomeCategoria(String id, String idioma) {
        for (TituloCategoria c : TitulosClienteEstado.categorias()) if (c.id().equals(id)) return c.nome(idioma);
        // Falls back to the raw id when no category matches.
        return id;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float pt) {
        // Draws the background only when the base screen reports no animation in progress.
        if (this.isNotAnimating()) this.m_280273_(graphics);

        // Mouse coordinates are converted into the scaled UI space used by every layout number
        // below and by the hit areas.
        int mouseX = (int) Math.round(toUiX(mx));
        int mouseY = (int) Math.round(toUiY(my));
        // Paired with endUiScale at the end; everything drawn in between uses UI coordinates.
        beginUiScale(graphics);
        // Hit areas and hover are reset before drawing, because the drawing calls below
        // re-register them.
        alvos.clear();
        hover = "";
        int sw = getUiWidth();
        int sh = getUiHeight();
        String idioma = TitulosClienteEstado.idioma();
        LinhagemPincel p = new LinhagemPincel(graphics, getUiScale());

        // Moves 35% of the remaining gap per frame; from 0 toward 100 the offset goes 35, 57.75,
        // 72.5 and so on, never quite overshooting.
        rol += (rolAlvo - rol) * 0.35f;

        // barra: voltar ao lado do título + contagem da coleção à direita
        int titW = this.f_96547_.m_92852_(ChampionsMenuTheme.clean(this.f_96539_));
        String voltar = Component.m_237115_("titulos.tela.voltar").getString();
        int vw = p.largura(voltar) + 18;
        // The back button sits 12 units after the screen title, whose width is measured from the
        // cleaned title text.
        int vx = 22 + titW + 12;
        boolean voltarHov = mouseX >= vx && mouseX < vx + vw && mouseY >= 27 && mouseY < 41;
        p.button(vx, 27, vw, 14, voltarHov ? 1f : 0f, false, true, CYAN);
        seta(p, vx + 6, 31, voltarHov ? TEXT : MUTED, true);
        p.texto(voltar, vx + 12, 30, voltarHov ? TEXT : MUTED, false, 0);
        alvos.add(new Alvo("voltar", vx, 27, vw, 14));
        // a contagem encosta na direita, sem invadir o cromado do cabeçalho
        int colLim = Math.min(sw - 45 - 34 - 16, headerChromeLeft() == Integer.MAX_VALUE
                ? sw - 22 - 38 : headerChromeLeft() - 14);
        colecao(p, colLim, 24);

        // layout: vitrine à esquerda, coleção à direita
        int top = 58;
        int bot = sh - 40;
        // Showcase width is 31% of the UI width clamped to 190..240; at width 500 that is 155,
        // raised to 190, and at 700 it is 217.
        int lVit = Math.max(190, Math.min(240, Math.round(sw * 0.31f)));
        int xA = 22;
        int xB = xA + lVit + 8;
        // The collection panel fills from 8 units after the showcase to 22 units from the right
        // edge.
        int lColetor = (sw - 22) - xB;

        List<TituloDef> defs = visiveis();
        // Repairs a selection that is null or has no definition by taking the first visible title,
        // which may still be null when nothing is visible.
        if (sel == null || TitulosClienteEstado.def(sel) == null)
            sel = defs.isEmpty() ? null : defs.get(0).id();

        vitrine(p, graphics, xA, top, lVit, bot - top, idioma, mouseX, mouseY);
        colecaoPainel(p, graphics, xB, top, lColetor, bot - top, defs, idioma, mouseX, mouseY);
        // Sounds run after the panels so they follow the same frame's reveal ages.
        tocarSons();

        // Superclass drawing receives the UI-space mouse coordinates, not the raw ones.
        super.m_88315_(graphics, mouseX, mouseY, pt);
        endUiScale(graphics);
    }

    // contagem {x/y} com barra segmentada; durante a revelação cada título novo só entra
    // na contagem quando é revelado
    private void colecao(LinhagemPincel p, int x, int y) {
        // Uses c[0] as the owned count and c[1] as the total.
        int[] c = TitulosClienteEstado.contagem();
        int show = c[0];
        // Adjusts the owned count so each revealing title counts only from 0.7s, the end of the
        // ring phase. Example: count 5, two owned titles at ages 0.2s and 1.0s give 4.
        for (String id : revelar) {
            double t = idadeRevelacao(id);
            boolean tenho = TitulosClienteEstado.meu(id) != null;
            if (tenho && t < 0.7) show--;
            // A revealing title that is not owned, such as a test title, is added once its reveal
            // passes 0.7s.
            if (!tenho && t >= 0.7) show++;
        }
        String txt = show + "/" + c[1];
        String cat = Component.m_237115_("titulos.tela.colecao").getString().toUpperCase(Locale.ROOT);
        int dw = 84;
        int dx = x - dw;
        p.texto(cat, dx, y, MUTED, false, 0);
        p.texto(txt, x, y, TEXT, false, 2);

        // Splits the 84-unit bar into one cell per title; Math.max(1, …) avoids division by zero
        // on an empty catalog. With 20 titles a cell is 4.2 units, so segment 3 spans 13..16.
        float cell = (float) dw / Math.max(1, c[1]);
        // possuídos primeiro, cada grupo da maior raridade para a menor
        List<TituloDef> todos = new ArrayList<>();
        for (TituloDef d : TitulosClienteEstado.catalogo().values())
            if (d.listado() || TitulosClienteEstado.meu(d.id()) != null) todos.add(d);
        todos.sort((a, b) -> b.raridade() - a.raridade());
        // The first `contados` segments take their title's rarity colour and the rest stay dark;
        // the owned group comes first, so lit segments track owned titles.
        int contados = show;
        List<TituloDef> fila = new ArrayList<>();
        List<TituloDef> esp = new ArrayList<>();
        // Owned titles go to fila and the rest to esp, both keeping the rarity-descending order,
        // then esp is appended.
        for (TituloDef d : todos) (TitulosClienteEstado.meu(d.id()) != null ? fila : esp).add(d);
        fila.addAll(esp);
        for (int i = 0; i < fila.size(); i++) {
            int lo = dx + Math.round(i * cell);
            int hi = dx + Math.round((i + 1) * cell) - 1;
            // Math.max keeps every segment at least one unit wide even when cells round to
            // nothing.
            p.fill(lo, y + 11, Math.max(lo + 1, hi), y + 13, i < contados ? RAR_COR[fila.get(i).raridade()] : 0xFF24323E);
        }
    }

    // Vitrine: o personagem com o título exibido e a ficha do título selecionado.
    private void vitrine(LinhagemPincel p, GuiGraphics graphics, int x, int y, int w, int h,
                         String idioma, int mouseX, int mouseY) {
        p.panel(x, y, w, h, GOLD);
        p.plate(x + 8, y + 6, w - 16, 16, 3, 0x451F3547);
        p.fill(x + 14, y + 21, x + 35, y + 22, LinhagemPincel.alpha(GOLD, 0.48f));
        p.texto(Component.m_237115_("titulos.tela.vitrine").getString(), x + 14, y + 10, MUTED, false, 0);

        TituloDef mostrado = TitulosClienteEstado.def(sel);
        // Revealing titles count as known, so the preview and details show the owned state during
        // the animation.
        boolean conhecido = mostrado != null && (TitulosClienteEstado.meu(mostrado.id()) != null
                || revelar.contains(mostrado.id()));
        String equipado = TitulosClienteEstado.meuEquipado();

        // palco do personagem
        int fx = x + 8;
        int fy = y + 26;
        int fw = w - 16;
        // The stage height is fixed, so escala below always comes out as (74 − 30) × 10 / 19 = 23.
        int fh = 74;
        p.plate(fx, fy, fw, fh, 3, 0xFF0E1822);
        p.gradV(fx + 1, fy + 1, fx + fw - 1, fy + fh * 3 / 4, 0xFF1A3048, 0xFF14222F);
        p.halo(fx + fw / 2f, fy + fh * 0.75f, fw * 0.55f, fh * 0.25f, 0xFF6BA7C9, 0.20f);
        p.fill(fx + 1, fy + fh * 3 / 4, fx + fw - 1, fy + fh - 1, 0xFF0C151D);

        // The name above the player shows the selected title if known, otherwise the equipped one,
        // or none.
        TituloDef vitrine = conhecido ? mostrado : TitulosClienteEstado.def(equipado);
        Minecraft mc = Minecraft.m_91087_();
        int escala = Math.max(14, (fh - 30) * 10 / 19);
        if (mc.f_91074_ != null) {
            int bx = fx + fw / 2;
            int by = fy + fh - 2; // pés na base do palco
            // Draws the player model clipped to the stage interior, feet at by; the last offsets
            // make it look toward the mouse relative to a point about 1.5 scale units above the
            // feet.
            p.recorte(fx + 1, fy + 1, fw - 2, fh - 2, () -> MenuFadeContext.runOpaque(() ->
                    InventoryScreen.m_274545_(graphics, bx, by, escala, bx - mouseX, (by - escala * 1.5f) - mouseY, mc.f_91074_)));
        }
        graphics.m_280168_().m_85836_();
        // Pushed forward on z so the labels draw over the model; the matching pop comes right
        // after the labels.
        graphics.m_280168_().m_252880_(0, 0, 400);
        // nome do jogador acima da cabeça, título exibido logo acima do nome
        int ancora = fy + fh - 2 - Math.round(escala * 1.9f);
        int y2 = ancora - 12;
        etiqueta(p, mc.f_91074_ == null ? "" : mc.f_91074_.m_36316_().getName(), fx + fw / 2, y2, 0xFFFFFFFF);
        if (vitrine != null) etiqueta(p, vitrine.nome(idioma), fx + fw / 2, y2 - 10, TituloEstilo.cor(vitrine));
        // The preview label appears only when the shown title is known but not the equipped one.
        if (conhecido && !mostrado.id().equals(equipado))
            p.texto(Component.m_237115_("titulos.tela.previa").getString(), fx + fw / 2, fy + fh - 11,
                    LinhagemPincel.alpha(GOLD_HI, 0.85f), false, 1);
        graphics.m_280168_().m_85849_();

        // ---- ficha do título selecionado ----
        if (mostrado == null) {
            p.texto(Component.m_237115_("titulos.tela.vazio").getString(), x + w / 2, y + 120, MUTED, false, 1);
            return;
        }
        // Rarity is used directly as an index into RAR_COR, so it must be within that array's
        // bounds.
        byte r = mostrado.raridade();
        int rc = RAR_COR[r];
        int tx = x + 12;
        int tw = w - 24;
        int yy = fy + fh + 8;

        String rar = Component.m_237115_("titulos.raridade." + r).getString().toUpperCase(Locale.ROOT);
        p.plate(tx, yy, p.largura(rar) + 18, 12, 3, LinhagemPincel.mix(0xFF101B27, rc, 0.18f));
        p.losango(tx + 3, yy + 3, 7, rc);
        p.texto(rar, tx + 12, yy + 2, rc, false, 0);
        p.texto(nomeCategoria(mostrado.categoria(), idioma).toUpperCase(Locale.ROOT),
                tx + tw, yy + 2, MUTED, false, 2);
        yy += 18;

        boolean tenho = conhecido;
        boolean segredo = mostrado.secreto() && !tenho;
        String nome = segredo ? "? ? ?" : mostrado.nome(idioma);
        // First wraps to half the width, because lines are drawn at scale 2; with tw = 166 that
        // wraps at 81 units.
        List<?> fl = this.f_96547_.m_92923_(ChampionsMenuTheme.clean(Component.m_237113_(nome)), Math.max(10, (tw - 4) / 2));
        // Up to three lines keep scale 2; more than three drop to scale 1.
        float b = fl.size() <= 3 ? 2f : 1f;
        // com mais de 3 linhas desenha em escala 1 e quebra pela largura cheia
        if (b < 2f) fl = this.f_96547_.m_92923_(ChampionsMenuTheme.clean(Component.m_237113_(nome)), tw - 4);
        int colTit = TituloEstilo.cor(mostrado);
        for (Object lo : fl) {
            // Line width is multiplied by the scale so centering uses the drawn width.
            int larg = Math.round(this.f_96547_.m_92724_((FormattedCharSequence) lo) * b);
            float nx = tx + (tw - larg) / 2f;
            if (tenho) {
                // Owned titles use the styled title renderer; rarity 3 and above get a fixed light
                // fill instead of the blended colour.
                ChampionsTitleText.title(graphics, (FormattedCharSequence) lo, nx, yy,
                        r >= 3 ? 0xFFFFF7EC : LinhagemPincel.mix(colTit, 0xFFFFFFFF, 0.25f), 1f, b, colTit & 0xFFFFFF);
            } else {
                // Locked names are drawn manually: translate to the line origin, scale by b, draw
                // at 0,0, then pop.
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(nx, yy, 0);
                graphics.m_280168_().m_85841_(b, b, 1f);
                graphics.m_280649_(this.f_96547_, (FormattedCharSequence) lo, 0, 0,
                        LinhagemPincel.mix(colTit, 0xFF2E3A46, 0.55f), false);
                graphics.m_280168_().m_85849_();
            }
            // Line step is 19 units at scale 2 and 10 at scale 1.
            yy += Math.round(9f * b) + 1;
        }
        yy += 4;

        // Known titles show their description, or how to obtain them when the description is
        // empty; unknown secret titles show the generic secret text; other unknown titles show how
        // to obtain them.
        String desc = tenho ? (mostrado.descricao(idioma).isEmpty() ? mostrado.comoObter(idioma) : mostrado.descricao(idioma))
                : (segredo ? Component.m_237115_("titulos.tela.secreto").getString() : mostrado.comoObter(idioma));
        if (!tenho) {
            p.cadeado(tx, yy + 1, MUTED);
            p.texto(Component.m_237115_("titulos.tela.como_obter").getString().toUpperCase(Locale.ROOT),
                    tx + 9, yy, MUTED, false, 0);
            yy += 11;
        }
        for (Object lo : this.f_96547_.m_92923_(ChampionsMenuTheme.clean(Component.m_237113_(desc)), tw)) {
            graphics.m_280649_(this.f_96547_, (FormattedCharSequence) lo, tx, yy,
                    tenho ? 0xFFBAC7D2 : 0xFFE4EDF3, false);
            yy += 10;
        }

        TituloMeu meu = TitulosClienteEstado.meu(mostrado.id());
        // Origin and date need the player's own record, so a revealing title that is not owned (a
        // test title) shows neither.
        if (tenho && meu != null) {
            yy += 3;
            // An empty origin falls back to the category name, right-aligned and cut to fit tw −
            // 50.
            String origem = meu.origem().isEmpty() ? nomeCategoria(mostrado.categoria(), idioma) : meu.origem();
            p.texto(Component.m_237115_("titulos.tela.origem").getString(), tx, yy, MUTED, false, 0);
            p.texto(TitulosPlaca.cabe(p, origem, tw - 50), tx + tw, yy, TEXT, false, 2);
            yy += 10;
            p.texto(Component.m_237115_("titulos.tela.desde").getString(), tx, yy, MUTED, false, 0);
            // The count suffix appears only for titles earned more than once.
            p.texto(data(meu.primeiroMs()) + (meu.vezes() > 1 ? "   " + meu.vezes() + "x" : ""), tx + tw, yy, TEXT, false, 2);
        } else if (!tenho && !segredo && mostrado.meta() > 1) {
            yy += 3;
            // Progress is capped at the goal, so the bar never passes full. Example: tw = 166,
            // progress 3 of 10 fills round(49.8) = 50 units.
            int atual = Math.min(mostrado.meta(), TitulosClienteEstado.progresso(mostrado.id()));
            p.fill(tx, yy + 3, tx + tw, yy + 5, 0xFF24323E);
            p.fill(tx, yy + 3, tx + Math.round(tw * atual / (float) mostrado.meta()), yy + 5, rc);
            p.texto(atual + " / " + mostrado.meta(), tx + tw, yy + 7, MUTED, false, 2);
        }

        // botão de ação no rodapé da vitrine
        int by = y + h - 24;
        int bh = 18;
        if (!tenho) {
            p.plate(tx, by, tw, bh, 4, 0x90131F2A);
            p.texto(Component.m_237115_("titulos.tela.bloqueado").getString().toUpperCase(Locale.ROOT),
                    tx + tw / 2, by + 5, APAGADO, false, 1);
        } else if (mostrado.id().equals(equipado)) {
            String tirar = Component.m_237115_("titulos.tela.tirar").getString().toUpperCase(Locale.ROOT);
            // The unequip button is sized to its label plus padding, and the disabled "equipped"
            // plate takes the remaining width minus a 4-unit gap.
            int tw2 = p.largura(tirar) + 16;
            primario(p, tx, by, tw - tw2 - 4, bh,
                    Component.m_237115_("titulos.tela.equipado").getString().toUpperCase(Locale.ROOT), true, 0f, true);
            // botão de desequipar ao lado
            boolean hov = mouseX >= tx + tw - tw2 && mouseX < tx + tw && mouseY >= by && mouseY < by + bh;
            p.button(tx + tw - tw2, by, tw2, bh, hov ? 1f : 0f, false, true, CYAN);
            p.texto(tirar, tx + tw - tw2 / 2, by + 5, hov ? TEXT : MUTED, false, 1);
            alvos.add(new Alvo("tirar", tx + tw - tw2, by, tw2, bh));
        } else {
            boolean hov = mouseX >= tx && mouseX < tx + tw && mouseY >= by && mouseY < by + bh;
            // pulsa por alguns segundos depois da revelação
            double t = idadeRevelacao(mostrado.id());
            // For 1.2s to 4.0s after a reveal starts, the equip button pulses between 0.2 and 1.0
            // with a 1.25s period; otherwise hover gives 0.5.
            float pulse = !Double.isNaN(t) && t > 1.2 && t < 4.0
                    ? 0.6f + 0.4f * (float) Math.sin(t * Math.PI * 1.6) : (hov ? 0.5f : 0f);
            primario(p, tx, by, tw, bh, Component.m_237115_("titulos.tela.equipar").getString().toUpperCase(Locale.ROOT), false, pulse, false);
            // The equip area is registered only for titles actually owned, so a revealed test
            // title shows the button but cannot be equipped.
            if (TitulosClienteEstado.meu(mostrado.id()) != null)
                alvos.add(new Alvo("equipar", tx, by, tw, bh));
        }
    }

    // texto centrado sobre um fundo escuro
    private void etiqueta(LinhagemPincel p, String texto, int cx, int y, int cor) {
        // Null or empty text draws nothing, not even the dark backing.
        if (texto == null || texto.isEmpty()) return;
        int w = p.largura(texto);
        p.fill(cx - w / 2 - 1, y - 1, cx + w / 2 + 2, y + 8, 0x40000000);
        p.texto(texto, cx - w / 2, y, cor, false, 0);
    }

    private void primario(LinhagemPincel p, int x, int y, int w, int h, String rotulo, boolean desab, float pulse, boolean ok) {
        // The gold halo is skipped at zero pulse, so idle buttons have no glow.
        if (pulse > 0f)
            p.halo(x + w / 2f, y + h / 2f, w * 0.62f, h * 1.1f, GOLD, 0.28f * pulse);
        p.plate(x, y, w, h, 4, desab ? LinhagemPincel.mix(0xFF2A2416, GOLD, 0.30f) : 0xF0213443);
        p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, LinhagemPincel.alpha(GOLD, 0.95f));
        p.fill(x + 2, y + 4, x + 3, y + h - 4, LinhagemPincel.alpha(GOLD, 0.90f));
        int larg = p.largura(rotulo);
        // The tick sits 11 units left of the centred label.
        if (ok) p.tique(x + w / 2 - larg / 2 - 11, y + 6, GOLD_HI);
        p.texto(rotulo, x + w / 2, y + 5, desab ? GOLD_HI : TEXT, true, 1);
    }

    private static void seta(LinhagemPincel p, int x, int topY, int cor, boolean para_esquerda) {
        for (int i = 0; i < 3; i++) {
            // Draws a 3-wide, 5-tall chevron: each i paints the two pixels at rows i and 4 − i,
            // and for a left arrow the column moves right as i grows, which gives a "<".
            int px = para_esquerda ? x + 2 - i : x + i;
            p.fill(px, topY + i, px + 1, topY + i + 1, cor);
            p.fill(px, topY + 4 - i, px + 1, topY + 5 - i, cor);
        }
    }

    // Coleção: filtros por categoria e cartões em duas colunas com rolagem.
    private void colecaoPainel(LinhagemPincel p, GuiGraphics graphics, int x, int y, int w, int h,
                               List<TituloDef> defs, String idioma, int mouseX, int mouseY) {
        p.panel(x, y, w, h, GOLD);

        // chips de filtro
        int fx = x + 8;
        int fy = y + 7;
        List<String[]> chips = new ArrayList<>();
        // The first chip has an empty id, so choosing it clears the filter.
        chips.add(new String[]{"", Component.m_237115_("titulos.tela.todos").getString()});
        for (TituloCategoria cat : categoriasComTitulo()) chips.add(new String[]{cat.id(), cat.nome(idioma)});
        for (String[] chip : chips) {
            String lbl = chip[1].toUpperCase(Locale.ROOT);
            int cw = p.largura(lbl) + 12;
            // Chips that would overflow the panel are not drawn, and so cannot be clicked; the
            // loop stops at the first chip that does not fit.
            if (fx + cw > x + w - 8) break;
            boolean ativo = filtro.equals(chip[0]);
            boolean hov = mouseX >= fx && mouseX < fx + cw && mouseY >= fy && mouseY < fy + 15;
            p.button(fx, fy, cw, 15, hov ? 1f : 0f, ativo, true, GOLD);
            p.texto(lbl, fx + 6, fy + 4, ativo ? GOLD_HI : (hov ? TEXT : MUTED), false, 0);
            // The chip's category id follows the "filtro:" prefix; the click handler takes it back
            // out with substring(7).
            alvos.add(new Alvo("filtro:" + chip[0], fx, fy, cw, 15));
            fx += cw + 3;
        }

        // grade de cards
        int gx = x + 8;
        int gy = y + 30;
        int gw = w - 16;
        int gh = h - 36;
        // Two columns with a 6-unit gap; each row takes stride + 2 = 38 units and each card is
        // stride − 2 = 34 tall.
        int colw = (gw - 6) / 2;
        int stride = 36;
        // Rows round up, so 7 titles make 4 rows.
        int linhas = (defs.size() + 1) / 2;
        // Scrolling is only needed when the rows are taller than the grid; 4 rows are 152 units,
        // so a 200-unit grid gives rolMax 0.
        rolMax = Math.max(0, linhas * (stride + 2) - gh);
        // Re-clamped every frame, because a filter change or new titles can shrink rolMax below
        // the current target.
        rolAlvo = Math.max(0, Math.min(rolMax, rolAlvo));
        int ro = Math.round(rol);

        String equipado = TitulosClienteEstado.meuEquipado();
        // raios atrás dos cards de raridade alta durante a revelação
        for (int i = 0; i < defs.size(); i++) {
            TituloDef d = defs.get(i);
            double t = idadeRevelacao(d.id());
            // Rays only for rarity 3 and above, and only between 0.35s and 3.5s of that title's
            // reveal.
            if (d.raridade() < 3 || Double.isNaN(t)) continue;
            if (t < 0.35 || t > 3.5) continue;
            int cx = gx + (i % 2) * (colw + 6) + colw / 2;
            int cy = gy + (i / 2) * (stride + 2) - ro + stride / 2;
            // Fades in over 0.3s after 0.35s and out over the last second before 3.5s. At t = 0.5
            // the factor is 0.5 × 1 = 0.5, giving ray strength 0.11.
            float f = (float) Math.min(1.0, (t - 0.35) / 0.30) * (float) Math.max(0.0, Math.min(1.0, (3.5 - t) / 1.0));
            // Each ray burst gets its own clip to the grid rectangle, so the rays drawn behind a
            // card do not spill outside the grid.
            p.recorte(gx, gy, gw, gh, () -> raios(graphics, cx, cy, 70, GOLD, 0.22f * f, t * 0.25));
        }
        // cards
        p.recorte(gx, gy, gw, gh, () -> {
            for (int i = 0; i < defs.size(); i++) {
                int cx = gx + (i % 2) * (colw + 6);
                int cy = gy + (i / 2) * (stride + 2) - ro;
                // Skips cards entirely above or below the visible grid.
                if (cy + stride < gy || cy > gy + gh) continue;
                TituloDef d = defs.get(i);
                // hover só na parte visível do cartão
                boolean hover = mouseX >= cx && mouseX < cx + colw && mouseY >= Math.max(cy, gy)
                        && mouseY < Math.min(cy + stride - 2, gy + gh);
                cartao(p, d, cx, cy, colw, stride - 2, d.id().equals(sel), hover, d.id().equals(equipado), idioma);
            }
        });
        // alvos só na fatia visível
        for (int i = 0; i < defs.size(); i++) {
            int cx = gx + (i % 2) * (colw + 6);
            int cy = gy + (i / 2) * (stride + 2) - ro;
            int cy2 = Math.max(gy, cy);
            int cy3 = Math.min(gy + gh, cy + stride - 2);
            if (cy3 <= cy2) continue;
            alvos.add(new Alvo("titulo:" + defs.get(i).id(), cx, cy2, colw, cy3 - cy2));
        }
        if (rolMax > 0) {
            // Thumb height is the visible share of the content, at least 16 units. With gh = 200
            // and rolMax = 100 that is round(40000 / 300) = 133.
            int fh = Math.max(16, Math.round(gh * gh / (gh + rolMax)));
            // Thumb position follows the eased rol, not the target, so the bar moves in step with
            // the content.
            int fyy = gy + Math.round((gh - fh) * (rol / rolMax));
            p.fill(x + w - 5, gy, x + w - 4, gy + gh, 0x203D5263);
            p.fill(x + w - 5, fyy, x + w - 4, fyy + fh, LinhagemPincel.alpha(GOLD, 0.6f));
        }
    }

    private void cartao(LinhagemPincel p, TituloDef d, int x, int y, int w, int h,
                        boolean sel, boolean hover, boolean equipado, String idioma) {
        double t = idadeRevelacao(d.id());
        // True for every card in the reveal batch, including ones whose turn has not started yet;
        // revelacao itself ignores negative ages.
        boolean enlouquecer = !Double.isNaN(t);
        boolean tenho = tenho(d.id());
        byte r = d.raridade();
        int rc = RAR_COR[r];

        if (sel) p.halo(x + w / 2f, y + h / 2f, w * 0.55f, h * 0.9f, rc, 0.10f);
        p.plate(x, y, w, h, 4, tenho ? (hover ? 0xF01D2D3C : 0xF0182634) : (hover ? 0xC0162230 : 0xC0111B25));
        if (tenho) p.gradV(x + 1, y + 1, x + w - 1, y + h - 1, LinhagemPincel.alpha(rc, 0.13f), LinhagemPincel.alpha(rc, 0f));
        p.fill(x, y + 5, x + 1, y + h - 5, LinhagemPincel.alpha(rc, tenho ? 0.95f : 0.25f));
        if (sel) {
            p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, LinhagemPincel.alpha(CYAN, 0.95f));
            p.fill(x + 4, y, x + w - 4, y + 1, LinhagemPincel.alpha(CYAN, 0.45f));
        }

        int ix = x + 7;
        int iy = y + h / 2 - 4;
        if (tenho) {
            if (r >= 2) p.halo(ix + 4.5f, iy + 4.5f, 13f, 13f, rc, 0.22f);
            p.losango(ix, iy, 9, rc);
            p.losango(ix + 2, iy + 1, 5, LinhagemPincel.mix(rc, 0xFFFFFFFF, 0.35f));
        } else {
            p.losangoContorno(ix, iy, 9, LinhagemPincel.alpha(rc, 0.45f));
        }

        int tx = x + 21;
        int tw = w - 21 - 8;
        TituloMeu meu = TitulosClienteEstado.meu(d.id());
        // selo NOVO: não visto fora da revelação, ou na revelação depois de 0,7s
        boolean novo = meu != null && !meu.visto() && !enlouquecer || enlouquecer && t >= 0.7;
        // Reserves the badge width plus 6 units so the name does not run under it.
        if (novo) tw -= novoPipLargura(p) + 6;
        boolean segredo = d.secreto() && !tenho;
        if (segredo) {
            p.texto("? ? ?", tx, y + 7, APAGADO, false, 0);
        } else if (tenho) {
            String nome = d.nome(idioma);
            // Rarity 3 and above is measured with the title renderer's width, since it is also
            // drawn with that renderer.
            int nw = r >= 3 ? p.larguraTitulo(nome, 1f) : p.largura(nome);
            // When the full name is too wide, the short name is used instead, cut to fit.
            if (nw > tw) nome = TitulosPlaca.cabe(p, d.curto(idioma), tw);
            int cor = TituloEstilo.cor(d);
            if (r >= 3) p.titulo(nome, tx, y + 7, 1f, 0xFFFFF7EC, 1f, cor & 0xFFFFFF);
            else p.texto(nome, tx, y + 7, cor, true, 0);
        } else {
            p.texto(TitulosPlaca.cabe(p, d.nome(idioma), tw), tx, y + 7,
                    LinhagemPincel.mix(TituloEstilo.cor(d), 0xFF2E3A46, 0.62f), false, 0);
        }

        if (tenho) {
            p.texto(nomeCategoria(d.categoria(), idioma).toUpperCase(Locale.ROOT)
                            + (meu != null && meu.vezes() > 1 ? "   " + meu.vezes() + "x" : ""),
                    tx, y + 20, MUTED, false, 0);
        } else {
            p.cadeado(tx + 1, y + 19, APAGADO);
            int prog = TitulosClienteEstado.progresso(d.id());
            // The progress bar appears only for non-secret titles with a goal above 1 and some
            // progress; otherwise the line shows the secret text or how to obtain it.
            if (!segredo && d.meta() > 1 && prog > 0) {
                String pr = Math.min(prog, d.meta()) + "/" + d.meta();
                int bx = tx + 10;
                // The bar runs from 10 units after the lock to 6 units before the right-aligned
                // "x/y" text.
                int bw = w - 21 - 18 - p.largura(pr) - 6;
                p.fill(bx, y + 23, bx + bw, y + 25, 0xFF24323E);
                p.fill(bx, y + 23, bx + Math.round(bw * Math.min(1f, prog / (float) d.meta())),
                        y + 25, LinhagemPincel.alpha(rc, 0.8f));
                p.texto(pr, x + w - 8, y + 20, 0xFF6F7F8D, false, 2);
            } else {
                p.texto(TitulosPlaca.cabe(p, segredo ? Component.m_237115_("titulos.tela.secreto").getString()
                        : d.comoObter(idioma), w - 21 - 18), tx + 8, y + 20, 0xFF6F7F8D, false, 0);
            }
        }

        if (equipado) {
            String e = Component.m_237115_("titulos.tela.equipado").getString().toUpperCase(Locale.ROOT);
            int ew = p.largura(e) + 14;
            p.plate(x + w - ew - 6, y + 18, ew, 12, 3, 0xFF3A3220);
            p.tique(x + w - ew - 3, y + 21, GOLD_HI);
            p.texto(e, x + w - ew + 6, y + 20, GOLD_HI, false, 0);
            // Equipped cards get a gold bottom line drawn after the cyan selection line, so it
            // covers the cyan one.
            p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, LinhagemPincel.alpha(GOLD, 0.95f));
        }

        // The reveal overlay is drawn after the card content so its flashes sit on top; its centre
        // is the middle of the 9-unit diamond.
        if (enlouquecer) revelacao(p, d, x, y, w, h, t, ix + 4, iy + 4);

        // The badge is drawn last so the reveal effects do not cover it.
        if (novo) novoPip(p, x + w - 5, y + 4);
    }

    private static int novoPipLargura(LinhagemPincel p) {
        return p.largura(Component.m_237115_("titulos.novo").getString()) + 6;
    }

    // selo NOVO alinhado à direita em rx, com halo pulsante atrás
    private void novoPip(LinhagemPincel p, int rx, int y) {
        String t = Component.m_237115_("titulos.novo").getString();
        int w = novoPipLargura(p);
        int x = rx - w;
        // Pulse swings between 0 and 1 from wall-clock time with a 1.25s period, so all badges
        // pulse in step.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 1e9 * Math.PI * 1.6);
        p.halo(x + w / 2f, y + 5, w * 0.8f, 8f, GOLD, 0.18f + 0.22f * pulse);
        p.plate(x, y, w, 10, 2, 0xFFE0B54E);
        p.texto(t, x + 3, y + 1, 0xFF2A1C08, false, 0);
    }

    // animação de revelação do cartão em três fases: varredura de luz, anéis com o cadeado
    // se desfazendo e faíscas
    private void revelacao(LinhagemPincel p, TituloDef d, int x, int y, int w, int h, double t, int rx, int ry) {
        // Negative ages belong to cards still waiting their turn in the batch, and draw no
        // overlay.
        if (t < 0) return;
        int rc = RAR_COR[d.raridade()];
        if (t < 0.35) {
            // fase 1 — faixa de luz varre o cartão da esquerda para a direita
            double sx = x - 20 + (w + 40) * (t / 0.35);
            p.somando(() -> {
                for (int dx = 0; dx < w; dx++) {
                    // Each column's alpha falls linearly from 0.28 at the band centre to 0 at 18
                    // units away.
                    double a = Math.abs(x + dx - sx);
                    if (a > 18) continue;
                    p.fill(x + dx, y + 1, x + dx + 1, y + h - 1,
                            LinhagemPincel.alpha(0xFFFFF3D0, (float) (0.28 * (1 - a / 18.0))));
                }
            });
            // The diamond halo grows from radius 10 to 18 and brightens to 0.25 over the sweep.
            p.halo(rx, ry, (float) (10 + 8 * (t / 0.35)), (float) (10 + 8 * (t / 0.35)), rc, (float) (0.25 * (t / 0.35)));
        } else if (t < 0.7) {
            // fase 2 — clarão que se apaga e anéis se expandindo a partir do losango
            double u = (t - 0.35) / 0.35;
            p.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    LinhagemPincel.alpha(0xFFFFF7E6, (float) (0.5 * (1 - u))));
            // The ring grows from radius 5 to 31, or to 37.5 for rarity 2 and above.
            double r = 5 + 26 * u * (d.raridade() >= 2 ? 1.25 : 1.0); // raridade 2+ tem anel maior
            anel(p, rx, ry, r, LinhagemPincel.alpha(rc, (float) (0.9 * (1 - u))));
            anel(p, rx, ry, r * 0.6, LinhagemPincel.alpha(0xFFFFFFFF, (float) (0.6 * (1 - u))));
            p.halo(rx, ry, 18, 18, rc, (float) (0.5 * (1 - u * 0.5)));
            // os dois pedaços do cadeado se afastam e somem
            int ax = (int) (x + 21 + 30 * u);
            p.fill(ax, (int) (y + 19 - 10 * u), ax + 3, (int) (y + 22 - 10 * u),
                    LinhagemPincel.alpha(APAGADO, (float) (1 - u)));
            int bx = (int) (x + 24 - 8 * u);
            p.fill(bx, (int) (y + 24 + 6 * u), bx + 3, (int) (y + 26 + 6 * u),
                    LinhagemPincel.alpha(APAGADO, (float) (1 - u)));
        } else if (t < 1.7) {
            // fase 3 — faíscas espalhadas a partir do losango, caindo com o tempo
            double u = t - 0.7;
            // Seeded by the id's hash so each frame draws the same sequence and the sparks follow
            // steady paths; the order of nextDouble calls must stay the same or the sparks jump
            // between frames.
            Random rnd = new Random(d.id().hashCode());
            p.somando(() -> {
                for (int i = 0; i < 18; i++) {
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    double dist = 30 + rnd.nextDouble() * 50;
                    // Each spark fades out over a lifetime of 0.6 to 1.0 seconds; the random draw
                    // is taken even when the spark is skipped, which keeps later sparks on their
                    // paths.
                    float alp = (float) Math.max(0, 1 - u / (0.6 + rnd.nextDouble() * 0.4));
                    if (alp <= 0) continue;
                    int px = (int) Math.round(rx + Math.cos(ang) * dist * u);
                    // Spread is flattened to 60% vertically, and 20·u² adds a downward drift.
                    int py = (int) Math.round(ry + Math.sin(ang) * dist * u * 0.6 + 20 * u * u);
                    int cor = i % 3 == 0 ? 0xFFFFFFFF : i % 3 == 1 ? GOLD_HI : rc;
                    p.fill(px, py, px + 1, py + 1, LinhagemPincel.alpha(cor, alp));
                    // Every fourth spark gets a dimmer plus-shaped glint around its centre pixel.
                    if (i % 4 == 0) {
                        p.fill(px - 1, py, px + 2, py + 1, LinhagemPincel.alpha(cor, alp * 0.6f));
                        p.fill(px, py - 1, px + 1, py + 2, LinhagemPincel.alpha(cor, alp * 0.6f));
                    }
                }
            });
            // The halo fades from 0.35 and stops at u ≈ 1.17; the phase itself ends at u = 1.
            p.halo(rx, ry, 14, 14, rc, (float) Math.max(0, 0.35 - u * 0.3));
        }
    }

    private static void anel(LinhagemPincel p, double cx, double cy, double r, int cor) {
        // At least 48 samples, or 16 per unit of radius; radius 5 takes 80 samples and radius 31
        // takes 496.
        int pontos = Math.max(48, (int) (r * 16));
        // evita pintar o mesmo pixel mais de uma vez
        Set<Long> vistos = new HashSet<>();
        for (int i = 0; i < pontos; i++) {
            double a = i * Math.PI * 2 / pontos;
            long px = Math.round(cx + Math.cos(a) * r);
            long py = Math.round(cy + Math.sin(a) * r);
            // Pixels are keyed as px × 100000 + py, and the key set skips repeats; a translucent
            // colour would look darker where pixels were painted twice.
            if (vistos.add(px * 100_000 + py)) p.fill((int) px, (int) py, (int) px + 1, (int) py + 1, cor);
        }
    }

    private static void raios(GuiGraphics g, int cx, int cy, int len, int cor, float forca, double t) {
        // Very weak strengths draw nothing.
        if (forca <= 0.01f) return;
        int a = LinhagemPincel.alpha(cor, forca);
        int b = LinhagemPincel.alpha(cor, 0f);
        // Ten rays at π/5 (36°) intervals, all turning with t.
        for (int i = 0; i < 10; i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy, 0);
            g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(
                    (float) (t + i * Math.PI / 5)));
            // Scaling after the rotation shortens each ray along its own axis, so a 70-unit ray is
            // drawn 49 long while keeping its 5-unit width.
            g.m_280168_().m_85841_(1f, 0.7f, 1f);
            // A 5-wide gradient from full strength at the centre to transparent at the tip.
            g.m_280024_(-2, 0, 3, len, a, b);
            g.m_280168_().m_85849_();
        }
    }

    private void tocarSons() {
        Minecraft mc = Minecraft.m_91087_();
        for (String id : revelar) {
            double t = idadeRevelacao(id);
            TituloDef d = TitulosClienteEstado.def(id);
            if (d == null || Double.isNaN(t)) continue;
            // Fires once, at 0.35s, when the card switches to owned; rarity 3 and above use the
            // orbs sound, lower rarities the pip sound with 1.25 in place of 1.0.
            if (t >= 0.35 && tocou.add(id + ":parte"))
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        d.raridade() >= 3 ? MainSounds.CHAMPIONS_ORBS_CONVERGE.get() : MainSounds.PIP_MENU.get(),
                        d.raridade() >= 3 ? 1.0f : 1.25f, 0.6f));
        }
    }

    private static String data(long ms) {
        // Zero or negative timestamps show "-" instead of a 1970 date.
        if (ms <= 0) return "-";
        // Formats in the system time zone as day/month/year.
        return DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(ms));
    }

    private void som(SoundEvent s) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(s, 1.0f));
    }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        double u = toUiX(mx);
        double v = toUiY(my);
        if (btn == 0) {
            // Iterates over a copy because the handlers can replace the screen while the list is
            // in use; the first matching area in draw order wins.
            for (Alvo a : List.copyOf(alvos)) {
                if (!a.contem(u, v)) continue;
                if (a.id().equals("voltar")) {
                    som(MainSounds.UI_MENU_SWITCH.get());
                    switchMenu(new CharacterStatsScreen());
                    return true;
                }
                // Uses the current selection, which the equip area was drawn for in the last
                // frame.
                if (a.id().equals("equipar") && sel != null) {
                    TitulosClienteEstado.equipar(sel);
                    som(MainSounds.CONFIRM_MENU.get());
                    return true;
                }
                if (a.id().equals("tirar")) {
                    TitulosClienteEstado.desequipar();
                    som(MainSounds.PIP_MENU.get());
                    return true;
                }
                if (a.id().startsWith("filtro:")) {
                    String f = a.id().substring(7);
                    // Choosing a different filter resets the scroll target to the top, and rol
                    // eases back there; clicking the active chip only consumes the click.
                    if (!f.equals(filtro)) {
                        filtro = f;
                        rolAlvo = 0;
                        som(MainSounds.PIP_MENU.get());
                    }
                    return true;
                }
                if (a.id().startsWith("titulo:")) {
                    // Strips the 7-character "titulo:" prefix to get the title id.
                    String s = a.id().substring(7);
                    if (!s.equals(sel)) {
                        sel = s;
                        som(MainSounds.PIP_MENU.get());
                    }
                    return true;
                }
            }
        }
        // Clicks outside every area, and any button other than 0, go to the superclass.
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Each scroll unit moves 24 units, clamped to 0..rolMax, and the event is always consumed.
        rolAlvo = (float) Math.max(0, Math.min(rolMax, rolAlvo - delta * 24));
        return true;
    }
}

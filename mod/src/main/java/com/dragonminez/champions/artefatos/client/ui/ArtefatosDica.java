/*
 * Builds and paints the hover box for an artifact piece inside the menu. The two de factories turn
 * either a client-side piece view or a full PecaArtefato into one Dados record. linhas converts
 * that record, plus an optional map of stat changes keyed by stat id, into typed rows. medir sizes
 * those rows and desenhar paints them, so the per-row heights in altura must match how far
 * desenhar advances y for each row type. posicao then places the measured box beside the cursor.
 */
package com.dragonminez.champions.artefatos.client.ui;

import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Tooltip de peça de artefato, desenhado pelo menu.
 */
public final class ArtefatosDica {

    /**
     * Row kinds. desenhar and larguraLinha choose a layout by these values, and altura chooses a
     * height.
     */
    private static final int TITULO = 0, SUB = 1, CONJ = 2, STAT = 3, OCULTA = 4, TEXTO = 5, SEP = 6;

    /** Dados de uma peça para a caixa (viva ou simulada). */
    public record Dados(String conjunto, String familia, String tipo, String raridade, int nivel,
                        int nivelMax, String principal, double valorPrincipal,
                        List<Sec> secundarias, List<Integer> ocultas, int revelacoesDisponiveis,
                        boolean bloqueada, String equipadaEm, PecaArtefato.Origem origem,
                        int pecasConjunto, int pecasPassiva) {}

    /**
     * When valor is NaN, the stat's value is unknown; stat then shows the name with an empty
     * value.
     */
    public record Sec(String stat, double valor, int melhorias) {}

    private ArtefatosDica() {}

    /**
     * Copies the view's secondaries, which may be null, into Sec entries. The set progress and the
     * passive threshold come from the model and fall back to 0 when the model has no entry. The
     * slot is filled in only when the model reports the piece as equipped, and is otherwise empty.
     */
    public static Dados de(ArtefatosModelo modelo, ArtefatosClienteEstado.PecaView p) {
        List<Sec> secs = new ArrayList<>();
        if (p.secundarias() != null)
            for (ArtefatosClienteEstado.SecView s : p.secundarias())
                secs.add(new Sec(s.stat(), s.valor(), s.melhorias()));
        var prog = modelo.progresso(p.conjunto());
        var def = modelo.conjunto(p.conjunto());
        var o = p.origem();
        return new Dados(p.conjunto(), modelo.familia(p.conjunto()), p.tipo(), p.raridade(), p.nivel(),
                p.nivelMax(), p.principal(), p.valorPrincipal(), secs, ocultas(modelo, p),
                p.revelacoesDisponiveis(), p.bloqueada(), modelo.equipada(p) ? p.slot() : "",
                o == null ? null : new PecaArtefato.Origem(o.fonte(), o.tipo(), o.detalhes(), o.quando()),
                prog == null ? 0 : prog.pecas(), def == null ? 0 : def.pecasPassiva());
    }

    /**
     * Builds Dados from a full piece, where stat values are not known, so every value is NaN. A
     * null model is allowed: the family becomes "escola", nivelMax 0 makes the subtitle use the
     * level-only key, and there are no hidden rows and no set progress.
     */
    public static Dados de(ArtefatosModelo modelo, PecaArtefato p) {
        List<Sec> secs = new ArrayList<>();
        for (PecaArtefato.Secundaria s : p.secundarias) secs.add(new Sec(s.stat(), Double.NaN, s.melhorias()));
        var rar = modelo == null ? null : modelo.raridade(p.raridade);
        var def = modelo == null ? null : modelo.conjunto(p.conjunto);
        return new Dados(p.conjunto, modelo == null ? "escola" : modelo.familia(p.conjunto), p.tipo,
                p.raridade, p.nivel, rar == null ? 0 : rar.nivelMax(), p.principal, Double.NaN,
                secs, List.of(), 0, p.trava, "", p.origem, 0, def == null ? 0 : def.pecasPassiva());
    }

    /** Níveis das secundárias ainda ocultas (0 = pronta para revelar). */
    public static List<Integer> ocultas(ArtefatosModelo modelo, ArtefatosClienteEstado.PecaView p) {
        // Returns one entry per empty secondary slot. Ready reveals come first as 0, and each
        // later one gets the level at which it unlocks. Example: 4 slots with 1 filled gives 3; 1
        // reveal done and 1 available gives proxima 3; with 4 levels per reveal and a max level of
        // 12 the result is [0, 12], because 16 exceeds the max and stops the loop.
        List<Integer> out = new ArrayList<>();
        int slots = Math.max(0, p.secundariasMax() - (p.secundarias() == null ? 0 : p.secundarias().size()));
        // Clamped to at least 1, so a zero setting cannot collapse every unlock level to 0, which
        // would show them as ready.
        int por = Math.max(1, modelo.niveisPorRevelacao());
        int proxima = (p.revelacoesFeitas() + p.revelacoesDisponiveis()) + 1;
        for (int i = 0; i < slots; i++) {
            if (i < p.revelacoesDisponiveis()) out.add(0);
            else { int n = (proxima + (i - p.revelacoesDisponiveis())) * por; if (n > p.nivelMax()) break;
                out.add(n); }
        }
        return out;
    }

    /**
     * Builds a component from the key and arguments and returns its plain text.
     */
    static String t(String k, Object... a) { return Component.m_237110_(k, a).getString(); }

    static boolean tem(String k) { return Language.m_128107_().m_6722_(k); }

    /**
     * Uses the piece's own name key when the language has it. Otherwise it composes a generic name
     * from the type and set names.
     */
    static String nomePeca(String conjunto, String tipo) {
        String key = "artefatos.peca." + conjunto + "." + tipo;
        return tem(key) ? t(key)
                : t("artefatos.peca.generica", t("artefatos.tipo." + tipo),
                t("artefatos.conjunto." + conjunto));
    }

    /**
     * icon holds a prefixed id, "c:" for a set or "s:" for a stat. alpha scales only the icon of a
     * STAT row.
     */
    private record Linha(int tipo, String a, String b, int corA, int corB, String icon, float alpha) {}

    /**
     * Returns {width, height}. Width starts at 120, takes the widest row plus 12 of padding, and
     * is capped at 240. Height is the row total, itself at least 26, plus 10.
     */
    public static int[] medir(ArtefatosModelo modelo, Dados d, Map<String, Double> preview) {
        Font f = Minecraft.m_91087_().f_91062_;
        List<Linha> ls = linhas(modelo, d, preview);
        int width = 120;
        for (Linha ln : ls) width = Math.max(width, larguraLinha(f, ln));
        width = Math.min(240, width + 12);
        int height = altura(ls) + 10;
        return new int[]{width, height};
    }

    private static int larguraLinha(Font f, Linha ln) {
        int la = ln.a() == null ? 0 : f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(ln.a())));
        // The 8 is the gap between the left and right texts, added only when a right text exists.
        int lb = ln.b() == null ? 0 : f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(ln.b()))) + 8;
        return switch (ln.tipo()) {
            // The extra 30 leaves room for the 20-pixel piece tile drawn left of the title and
            // subtitle.
            case TITULO, SUB -> la + 30;
            case CONJ, STAT -> la + lb + 12;
            default -> la;
        };
    }

    private static int altura(List<Linha> ls) {
        int h = 0;
        for (Linha ln : ls) h += switch (ln.tipo()) {
            case TITULO -> 12;
            case SEP -> 5;
            default -> 10;
        };
        // The minimum of 26 keeps the box at least as tall as the header strip that desenhar
        // draws.
        return Math.max(h, 26);
    }

    private static List<Linha> linhas(ArtefatosModelo modelo, Dados d, Map<String, Double> preview) {
        List<Linha> ls = new ArrayList<>();
        int ra = modelo.corRaridade(d.raridade());
        ls.add(new Linha(TITULO, nomePeca(d.conjunto(), d.tipo()), null, ra, 0, null, 1f));
        String progresso = d.nivelMax() > 0
                ? t("artefatos.ui.nivel.de", d.nivel(), d.nivelMax()) : t("artefatos.ui.nivel", d.nivel());
        ls.add(new Linha(SUB, t("artefatos.raridade." + d.raridade()) + " · "
                + t("artefatos.tipo." + d.tipo()) + " · " + progresso, null,
                0xFF8C9DAC, 0, null, 1f));
        ls.add(new Linha(SEP, null, null, 0, 0, null, 1f));
        // Caps the count at the threshold, so 5 worn pieces with a threshold of 4 shows "4/4". The
        // count is hidden when no piece of the set is worn or no threshold exists.
        String prog = d.pecasPassiva() > 0
                ? Math.min(d.pecasConjunto(), d.pecasPassiva()) + "/" + d.pecasPassiva() : null;
        ls.add(new Linha(CONJ, t("artefatos.conjunto." + d.conjunto()),
                d.pecasConjunto() > 0 ? prog : null, modelo.corConjunto(d.conjunto()),
                0xFF8C9DAC, "c:" + d.conjunto(), 1f));
        // Principal e secundárias.
        if (d.principal() != null && !d.principal().isEmpty())
            ls.add(stat(modelo, d.principal(), d.valorPrincipal(), preview, true));
        for (Sec s : d.secundarias()) ls.add(stat(modelo, s.stat(), s.valor(), preview, false));
        for (int niv : d.ocultas())
            ls.add(new Linha(OCULTA, niv == 0 ? t("artefatos.ui.secundaria.pronta")
                    : t("artefatos.ui.secundaria.oculta", niv), null,
                    niv == 0 ? 0xFF94CFE2 : 0xFF8C9DAC, 0, null, 1f));
        // Preview stats that the piece lacks are still listed, faded to 0.45 with the value in
        // red. Changes within 1e-9 of zero are skipped, and so are stats already shown on the
        // principal or secondary rows.
        if (preview != null) for (Map.Entry<String, Double> e : preview.entrySet()) {
            boolean jaAqui = e.getKey().equals(d.principal())
                    || d.secundarias().stream().anyMatch(s -> s.stat().equals(e.getKey()));
            if (!jaAqui && Math.abs(e.getValue()) > 1e-9) ls.add(new Linha(STAT,
                    t("artefatos.stat." + e.getKey()), modelo.valor(e.getKey(), e.getValue()),
                    0xFF8C9DAC, 0xFFE58C8C, "s:" + e.getKey(), 0.45f));
        }
        ls.add(new Linha(SEP, null, null, 0, 0, null, 1f));
        if (d.equipadaEm() != null && !d.equipadaEm().isEmpty()) ls.add(new Linha(TEXTO,
                t("artefatos.ui.tooltip.equipada", t("artefatos.tipo." + d.equipadaEm())), null, 0xFFEBC568, 0, null, 1f));
        if (d.bloqueada()) ls.add(new Linha(TEXTO, t("artefatos.ui.tooltip.travada"), null, 0xFF8C9DAC, 0, null, 1f));
        // Origins of type "desconhecida" are not shown.
        if (d.origem() != null && !"desconhecida".equals(d.origem().tipo()))
            ls.add(new Linha(TEXTO, ArtefatosTexto.origem(d.origem()).getString(), null, 0xFF8C9DAC, 0, null, 1f));
        return ls;
    }

    private static Linha stat(ArtefatosModelo modelo, String id, double v, Map<String, Double> preview, boolean principal) {
        String nome = t("artefatos.stat." + id);
        // NaN leaves the value empty, which also hides the right text when drawing.
        String valor = Double.isNaN(v) ? "" : modelo.valor(id, v);
        Double pv = preview == null ? null : preview.get(id);
        // Appends an arrow and the magnitude of the change without its plus sign. Example: a
        // change of -3 shows ▼ followed by the model's text for 3.
        if (pv != null && Math.abs(pv) > 1e-9) {
            valor += "  " + (pv > 0 ? "▲" : "▼") + modelo.valor(id, Math.abs(pv)).replace("+", "");
        }
        // The value is neutral when there is no change or the change is within 1e-9 of zero, green
        // when it rises and red when it falls.
        int ca = pv == null || Math.abs(pv) <= 1e-9 ? 0xFFE4EDF3 : pv > 0 ? 0xFF8EDB8C : 0xFFE58C8C;
        return new Linha(STAT, nome, valor, principal ? 0xFFE4EDF3 : ChampionsMenuTheme.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.4f),
                ca, "s:" + id, principal ? 1f : 0.85f);
    }

    /** Caixa completa, desenhada na posição dada. */
    public static void desenhar(GuiGraphics g, ArtefatosModelo modelo, Dados d,
                                Map<String, Double> preview, int px, int py, float alpha) {
        Font f = Minecraft.m_91087_().f_91062_;
        List<Linha> ls = linhas(modelo, d, preview);
        // Measures from the same inputs as ls, so the box size matches the rows drawn below.
        int[] dim = medir(modelo, d, preview);
        int w = dim[0], h = dim[1];
        int ra = modelo.corRaridade(d.raridade());
        // This pose call and the one at the end bracket the box, with a 420 offset on the third
        // axis for every draw in between.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 420f);
        // Corpo + faixa da raridade no topo + riscos superior e lateral.
        ChampionsMenuTheme.plate(g, px, py, w, h, 4, ChampionsMenuTheme.alpha(0x0B131C, 0.97f * alpha));
        // The rarity tint covers only the top 24 pixels behind the tile and title.
        ChampionsMenuTheme.plate(g, px + 1, py + 1, w - 2, 24, 3, ChampionsMenuTheme.alpha(ra, 0.10f * alpha));
        g.m_280509_(px + 6, py, px + w - 4, py + 1, ChampionsMenuTheme.alpha(ra, 0.85f * alpha));
        // The side stroke stops at 26 pixels, or earlier on a shorter box.
        g.m_280509_(px, py + 5, px + 1, py + Math.min(h - 4, 26), ChampionsMenuTheme.alpha(ra, 0.85f * alpha));
        // Peça pintada no ladrilho à esquerda do título.
        ArtefatosIcones.pecaNoLadrilho(g, d.conjunto(), d.familia(), d.tipo(), d.raridade(), ra,
                px + 5, py + 4, 20f, true, alpha);
        int y = py + 5;
        for (Linha ln : ls) {
            switch (ln.tipo()) {
                case TITULO -> {
                    texto(g, f, ChampionsMenuTheme.fit(f, Component.m_237113_(ln.a()), w - 34).getString(),
                            px + 29, y, ln.corA(), alpha, true);
                    y += 12;
                }
                case SUB -> {
                    texto(g, f, ChampionsMenuTheme.fit(f,
                            Component.m_237113_(ln.a()), w - 34).getString(), px + 29, y - 1, ln.corA(), alpha, false);
                    y += 10;
                }
                case CONJ -> {
                    // The set icon shows as full whenever any piece of the set is worn, whether or
                    // not the threshold is reached.
                    boolean full = d.pecasConjunto() > 0;
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.conjunto(d.conjunto(), d.familia(), full),
                            px + 6, y - 1, 9f, alpha);
                    texto(g, f, ln.a(), px + 18, y, ln.corA(), alpha, false);
                    if (ln.b() != null)
                        texto(g, f, ln.b(), px + w - 6 - f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(ln.b()))),
                                y, ln.corB(), alpha, false);
                    y += 10;
                }
                case STAT -> {
                    // Drops the two-character "s:" prefix to get the stat id for the icon.
                    String sid = ln.icon() == null ? "" : ln.icon().substring(2);
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.stat(sid, true), px + 6, y - 1, 9f, alpha * ln.alpha());
                    texto(g, f, ln.a(), px + 18, y, ln.corA(), alpha, false);
                    if (ln.b() != null && !ln.b().isEmpty())
                        texto(g, f, ln.b(), px + w - 6 - f.m_92852_(ChampionsMenuTheme.clean(Component.m_237113_(ln.b()))),
                                y, ln.corB(), alpha, false);
                    y += 10;
                }
                case OCULTA -> {
                    ArtefatosIcones.desenhar(g, ArtefatosIcones.ui("bloqueado"), px + 6, y - 1, 9f, alpha * 0.7f);
                    texto(g, f, ln.a(), px + 18, y, ln.corA(), alpha, false);
                    y += 10;
                }
                case SEP -> {
                    g.m_280509_(px + 6, y + 1, px + w - 6, y + 2, ChampionsMenuTheme.alpha(0x4A6879, 0.35f * alpha));
                    y += 5;
                }
                // TEXTO rows span the full inner width, so they are fitted to w minus 12 rather
                // than w minus 34.
                default -> {
                    texto(g, f, ChampionsMenuTheme.fit(f,
                            Component.m_237113_(ln.a()), w - 12).getString(), px + 6, y, ln.corA(), alpha, false);
                    y += 10;
                }
            }
        }
        g.m_280168_().m_85849_();
    }

    private static void texto(GuiGraphics g, Font f, String s, int x, int y, int color, float alpha, boolean sombra) {
        if (s == null || s.isEmpty()) return;
        // Multiplies the color's own alpha byte by the box alpha. Nearly transparent results are
        // skipped, and so are null or empty strings.
        int c = ChampionsMenuTheme.alpha(color, (color >>> 24) / 255f * alpha);
        if (c >>> 24 < 4) return;
        g.m_280614_(f, ChampionsMenuTheme.clean(Component.m_237113_(s)), x, y, c, sombra);
    }

    /** Posição de âncora junto ao cursor, dentro da tela. */
    public static int[] posicao(int mx, int my, int w, int h, int sw, int sh) {
        // Prefers a spot below-right of the cursor. Example: mx 300, w 150 and screen width 400
        // give px 312, which overflows 396, so the box flips to the left side at 138. Both axes
        // are then clamped to a 4-pixel margin.
        int px = mx + 12, py = my - 12;
        if (px + w > sw - 4) px = mx - 12 - w;
        if (px < 4) px = 4;
        if (py + h > sh - 4) py = sh - 4 - h;
        if (py < 4) py = 4;
        return new int[]{px, py};
    }
}

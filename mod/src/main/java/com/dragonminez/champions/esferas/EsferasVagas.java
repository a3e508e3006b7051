/*
 * Client-side state and drawing for the wish menu's slot row, where a dragon grants one to three
 * wishes. An instance is built from an EsferasRede.Menu and keeps the chosen wish ids in slot
 * order: clicarBotao adds ids from the wish list, and clicar removes or opens them from the slot
 * boxes. Labels, blocking rules and the final request list are all worked out from that list. The
 * same class lays out and draws the slot boxes and the numbered summary body shown before
 * confirming. Static helpers fit text into a width by scaling down to 0.75 at most and then
 * cutting with an ellipsis.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class EsferasVagas {

    /**
     * Height in pixels of each slot box, used by caixas.
     */
    static final int ALTURA = 24;

    /**
     * Horizontal gap in pixels between neighbouring slot boxes.
     */
    static final int VAO = 8;

    /**
     * Number of slots, always between 1 and 3 once the constructor has run.
     */
    final int vagas;

    final boolean escolhendo;

    /**
     * Chosen wish ids in slot order: index i is shown in slot i. Removing one shifts the later
     * ones left by one slot.
     */
    final List<String> escolhidos = new ArrayList<>();

    /**
     * Set by clicar to the id of the filled slot that was clicked when it returns ABRIR, and never
     * cleared by this class.
     */
    String abrir;

    EsferasVagas(EsferasRede.Menu menu) {
        // The server's slot count is clamped, for example 0 becomes 1 and 5 becomes 3.
        vagas = Math.max(1, Math.min(3, menu.vagas()));
        escolhendo = menu.escolhendo();
    }

    static boolean porunga(EsferasRede.Menu m) {
        return "namek".equals(m.conjunto());
    }

    static boolean pedra(EsferasRede.Menu m) {
        // True for the namek set outside selection, with no balls listed and a positive rest time.
        return porunga(m) && !m.escolhendo() && m.esferas().isEmpty() && m.descansoMs() > 0L;
    }

    static Component titulo(EsferasRede.Menu m) {
        return m.vagas() > 1
                ? Component.m_237110_("gui.dragonminez.esferas.menu_titulo_n", Math.min(3, m.vagas()))
                : Component.m_237115_("gui.dragonminez.esferas.menu_titulo");
    }

    boolean multiplo() {
        return vagas > 1;
    }

    /**
     * True only when several slots exist and at least one wish is already chosen.
     */
    boolean varios() {
        return multiplo() && !escolhidos.isEmpty();
    }

    /**
     * The 30 px offset applies only when several slots are being filled.
     */
    int desloc() {
        return multiplo() && escolhendo ? 30 : 0;
    }

    /**
     * Linear search that returns the first wish with the id, or null if there is none.
     */
    static EsferasRede.Desejo achar(List<EsferasRede.Desejo> todos, String id) {
        for (EsferasRede.Desejo d : todos) if (d.id().equals(id)) return d;
        return null;
    }

    /**
     * An empty string means allowed. With one slot, an already chosen wish, or all slots full,
     * nothing is blocked here. Otherwise a "world" wish is blocked while another "world" wish is
     * already chosen.
     */
    String motivo(EsferasRede.Desejo d, List<EsferasRede.Desejo> todos) {
        if (!multiplo() || escolhidos.contains(d.id()) || escolhidos.size() >= vagas) return "";
        if ("world".equals(d.categoria())) {
            for (String id : escolhidos) {
                EsferasRede.Desejo o = achar(todos, id);
                if (o != null && "world".equals(o.categoria())) {
                    return Component.m_237115_("gui.dragonminez.esferas.bloq_mundial").getString();
                }
            }
        }
        return "";
    }

    boolean bloqueado(EsferasRede.Desejo d, List<EsferasRede.Desejo> todos) {
        return !motivo(d, todos).isEmpty();
    }

    Component rotulo(EsferasRede.Desejo d) {
        if (!multiplo()) return Component.m_237115_("gui.dragonminez.esferas.menu_pedir");
        // A wish already chosen, or a full row, shows the request label; otherwise it shows "add"
        // with the next slot number, so two chosen gives 3.
        if (escolhidos.contains(d.id()) || escolhidos.size() >= vagas) return rotuloPedir();
        return Component.m_237110_("gui.dragonminez.esferas.menu_adicionar", escolhidos.size() + 1);
    }

    Component rotuloPedir() {
        int n = escolhidos.size();
        // The key is picked by count: up to 1, exactly 2, or more with the number filled in.
        return n <= 1 ? Component.m_237115_("gui.dragonminez.esferas.menu_pedir_so")
                : n == 2 ? Component.m_237115_("gui.dragonminez.esferas.menu_pedir_dois")
                : Component.m_237110_("gui.dragonminez.esferas.menu_pedir_n", n);
    }

    Component rotuloSegure() {
        // The count is taken as 1 unless several wishes are chosen.
        int n = varios() ? escolhidos.size() : 1;
        return n <= 1 ? Component.m_237115_("gui.dragonminez.esferas.menu_segure")
                : n == 2 ? Component.m_237115_("gui.dragonminez.esferas.menu_segure_dois")
                : Component.m_237110_("gui.dragonminez.esferas.menu_segure_n", n);
    }

    /**
     * Returns true when the caller should go on to the request. In multi-slot mode, a click on a
     * wish not yet chosen only adds it, if allowed, and returns false. Example with 2 slots: A
     * adds, B adds, and any click after that returns true because the row is full.
     */
    boolean clicarBotao(EsferasRede.Desejo d, List<EsferasRede.Desejo> todos) {
        if (!multiplo()) return true;
        if (escolhidos.contains(d.id()) || escolhidos.size() >= vagas) {
            return !escolhidos.isEmpty();
        }
        if (bloqueado(d, todos)) return false;
        escolhidos.add(d.id());
        return false;
    }

    List<String> pedido(EsferasRede.Desejo aberto) {
        // Several chosen ids are sent together; otherwise only the opened wish is sent, or nothing
        // when none is open.
        return varios() ? List.copyOf(escolhidos) : (aberto == null ? List.of() : List.of(aberto.id()));
    }

    int[][] caixas(int px, int py, int pw) {
        // Example: pw 300 and 3 slots give (300-36-16)/3 = 82 after integer division, so the boxes
        // start at px+18, px+108 and px+198, each as {x, y, w, h}.
        int w = (pw - 36 - VAO * (vagas - 1)) / vagas;
        int[][] out = new int[vagas][];
        for (int i = 0; i < vagas; i++) {
            out[i] = new int[] {px + 18 + i * (w + VAO), py + 47, w, ALTURA};
        }
        return out;
    }

    static int[] caixaX(int[] c) {
        // A 12x12 close box, 14 px in from the right edge and 6 px down from the top.
        return new int[] {c[0] + c[2] - 14, c[1] + 6, 12, 12};
    }

    private static boolean dentro(double mx, double my, int[] c) {
        // The right and bottom edges are excluded, so boxes that touch never both match a point.
        return mx >= c[0] && my >= c[1] && mx < c[0] + c[2] && my < c[1] + c[3];
    }

    void desenhar(GuiGraphics g, Font font, List<EsferasRede.Desejo> todos,
                  int px, int py, int pw, int mx, int my, boolean escolhendo) {
        int[][] cs = caixas(px, py, pw);
        for (int i = 0; i < cs.length; i++) {
            int[] c = cs[i];
            EsferasRede.Desejo d = i < escolhidos.size() ? achar(todos, escolhidos.get(i)) : null;
            // Only the first empty slot after at least one choice reacts to the mouse, which
            // matches the PEDIR case in clicar.
            boolean livreClicavel = escolhendo && d == null && i == escolhidos.size() && !escolhidos.isEmpty();
            boolean h = dentro(mx, my, c) && (d != null || livreClicavel);
            ChampionsMenuTheme.button(g, c[0], c[1], c[2], c[3], h ? 1f : 0f, d != null, true,
                    d != null ? -1325720 : livreClicavel ? -1325720 : -7024670);
            // The push, translate, 0.7 scale and pop keep the small slot label's transform from
            // affecting later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(c[0] + 6, c[1] + 3, 0f);
            g.m_280168_().m_85841_(0.7F, 0.7F, 1f);
            g.m_280614_(font, ChampionsMenuTheme.clean(
                    Component.m_237110_("gui.dragonminez.esferas.vaga", i + 1)),
                    0, 0, d != null ? -1007044 : -7561812, false);
            g.m_280168_().m_85849_();
            if (d != null) {
                // Forces a fully opaque alpha onto the category colour before alpha applies 0.85.
                int cor = 0xFF000000 | EsferasCliente.corCategoria(d.categoria());
                g.m_280509_(c[0] + 2, c[1] + c[3] - 3, c[0] + c[2] - 2, c[1] + c[3] - 2,
                        ChampionsMenuTheme.alpha(cor, 0.85f));
                icone(g, d.icone(), c[0] + 6, c[1] + 10, 11, 1f);
                caber(g, font, d.titulo(), c[0] + 21, c[1] + 11, c[2] - 21 - 18, -1774093,
                        true);
                int[] x = caixaX(c);
                boolean hx = dentro(mx, my, x);
                // The close mark is drawn only while selecting, and clicar acts on it only then.
                if (escolhendo) xis(g, x[0] + 6, x[1] + 6, hx ? -1336451 : -7561812);
            } else {
                // Closed slots show a fixed text. While selecting, the text depends on whether
                // anything is chosen yet and whether this is the next free slot.
                String k = !escolhendo ? "gui.dragonminez.esferas.vaga_fechada"
                        : escolhidos.isEmpty()
                                ? (i == 0 ? "gui.dragonminez.esferas.vaga_primeira"
                                          : "gui.dragonminez.esferas.vaga_depois")
                                : i == escolhidos.size()
                                        ? (escolhidos.size() == 1
                                                ? "gui.dragonminez.esferas.vaga_mais_um"
                                                : "gui.dragonminez.esferas.vaga_mais")
                                        : "gui.dragonminez.esferas.vaga_depois";
                caberLinhas(g, font, Component.m_237115_(k).getString(), c[0] + 6, c[1] + 11, c[2] - 12,
                        livreClicavel ? (h ? -6234 : -1774093) : -7561812, false);
            }
        }
    }

    enum Clique { NADA, TIROU, PEDIR, ABRIR }

    Clique clicar(double mx, double my, int px, int py, int pw, boolean escolhendo) {
        // Clicks mean nothing unless there are several slots and selection is on.
        if (!multiplo() || !escolhendo) return Clique.NADA;
        int[][] cs = caixas(px, py, pw);
        for (int i = 0; i < cs.length; i++) {
            if (!dentro(mx, my, cs[i])) continue;
            if (i < escolhidos.size()) {
                // On a filled slot, the close box removes that wish and anything else on the slot
                // opens it through abrir.
                if (dentro(mx, my, caixaX(cs[i]))) {
                    escolhidos.remove(i);
                    return Clique.TIROU;
                }
                abrir = escolhidos.get(i);
                return Clique.ABRIR;
            }
            // Only the next free slot after at least one choice triggers the request; slots
            // further right do nothing.
            return i == escolhidos.size() && !escolhidos.isEmpty() ? Clique.PEDIR : Clique.NADA;
        }
        return Clique.NADA;
    }

    void marcaLinha(GuiGraphics g, Font font, EsferasRede.Desejo d, int[] c) {
        // Puts a numbered badge on a list row only for chosen wishes, showing the slot number.
        int i = escolhidos.indexOf(d.id());
        if (i < 0) return;
        int x = c[0] + 14;
        int y = c[1] + 12;
        ChampionsMenuTheme.plate(g, x, y, 10, 10, 2, -1325720);
        // Centres the digit in the 10 px plate by taking half the text width from the plate's
        // middle.
        g.m_280056_(font, Integer.toString(i + 1), x + 5 - font.m_92895_(Integer.toString(i + 1)) / 2, y + 1,
                -15459806, false);
    }

    private record Item(EsferasRede.Desejo d, List<FormattedCharSequence> titulo, List<FormattedCharSequence> desc) {}

    private List<Item> itens(Font font, List<EsferasRede.Desejo> todos, int w) {
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < escolhidos.size(); i++) {
            EsferasRede.Desejo d = achar(todos, escolhidos.get(i));
            if (d == null) continue;
            String cat = Component.m_237115_("gui.dragonminez.esferas.aba_" + d.categoria()).getString();
            out.add(new Item(d,
                    font.m_92923_(Component.m_237113_((i + 1) + ". " + d.titulo()), w - 64),
                    font.m_92923_(Component.m_237113_(d.descricao() + " · " + cat), w - 64)));
        }
        return out;
    }

    int alturaCorpo(Font font, List<EsferasRede.Desejo> todos, int w) {
        int h = 0;
        // Each item takes at least 28 px plus 6 px of spacing; for example 1 title line and 2
        // description lines give max(28, 30) + 6 = 36.
        for (Item it : itens(font, todos, w)) h += Math.max(28, (it.titulo.size() + it.desc.size()) * 10) + 6;
        return h;
    }

    int desenharCorpo(GuiGraphics g, Font font, List<EsferasRede.Desejo> todos, int x, int y, int w) {
        g.m_280614_(font, ChampionsMenuTheme.clean(Component.m_237115_(
                escolhidos.size() > 1 ? "gui.dragonminez.esferas.confirmar_titulo_n"
                        : "gui.dragonminez.esferas.confirmar_titulo")), x + 16, y + 12, -6234, true);
        // Items start 30 px below the heading, and the return value is the y just past the last
        // item.
        int yy = y + 30;
        for (Item it : itens(font, todos, w)) {
            icone(g, it.d.icone(), x + 16, yy, 24, 1f);
            int ly = yy + 1;
            for (FormattedCharSequence l : it.titulo) {
                g.m_280649_(font, l, x + 48, ly, -1774093, true);
                ly += 10;
            }
            for (FormattedCharSequence l : it.desc) {
                g.m_280649_(font, l, x + 48, ly, -7561812, false);
                ly += 10;
            }
            // Advances by the height actually drawn, counted from the 1 px offset, with the same
            // 28 px minimum and 6 px gap.
            yy += Math.max(28, ly - yy) + 6;
        }
        return yy;
    }

    /**
     * Scales down to fit but never below 0.75, then cuts with an ellipsis if the text is still too
     * wide. Example: max 100 and width 200 give scale 0.75, which is still 150 px, so the text is
     * cut to round(100/0.75) = 133 minus the ellipsis width.
     */
    static void caber(GuiGraphics g, Font font, String s, int x, int y, int max, int cor, boolean sombra) {
        float e = 1f;
        int w = font.m_92895_(s);
        if (w > max) e = Math.max(0.75F, (float) max / w);
        String t = s;
        if (w * e > max) {
            int lim = Math.round(max / e) - font.m_92895_("…");
            t = font.m_92834_(s, Math.max(0, lim)) + "…";
        }
        g.m_280168_().m_85836_();
        // Shifts smaller text down by (1-e)*4, which is 1 px at 0.75, so it sits near the middle
        // of the line.
        g.m_280168_().m_252880_(x, y + (1f - e) * 4, 0f);
        g.m_280168_().m_85841_(e, e, 1f);
        g.m_280056_(font, t, 0, 0, cor, sombra);
        g.m_280168_().m_85849_();
    }

    static void caberLinhas(GuiGraphics g, Font font, String s, int x, int y, int max, int cor, boolean sombra) {
        // Text that fits on one line at 0.75 uses caber. Longer text wraps at max/0.75 and draws
        // at most two lines at 0.75 scale, 9 units apart.
        if (font.m_92895_(s) * 0.75F <= max) {
            caber(g, font, s, x, y, max, cor, sombra);
            return;
        }
        List<FormattedCharSequence> linhas = font.m_92923_(Component.m_237113_(s), Math.round(max / 0.75F));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y - 1.5F, 0f);
        g.m_280168_().m_85841_(0.75F, 0.75F, 1f);
        for (int i = 0; i < Math.min(2, linhas.size()); i++) {
            g.m_280649_(font, linhas.get(i), 0, i * 9, cor, sombra);
        }
        g.m_280168_().m_85849_();
    }

    static float[] medirLinhas(Font font, String s, int max) {
        // Returns {width, cut flag}; for wrapped text the width is max, and the flag is 1 when
        // there are more than two lines, which caberLinhas does not draw.
        if (font.m_92895_(s) * 0.75F <= max) return medirCaber(font, s, max);
        int n = font.m_92923_(Component.m_237113_(s), Math.round(max / 0.75F)).size();
        return new float[] {max, n > 2 ? 1f : 0f};
    }

    static float escalaTitulo(Font font, Component titulo, int max) {
        float e = 1.5F;
        while (e > 0.75F && ChampionsTitleText.width(font, titulo, e) > max) e -= 0.05F;
        return e;
    }

    static void caberCentro(GuiGraphics g, Font font, String s, int cx, int y, int max, int cor) {
        float e = 1f;
        int w = font.m_92895_(s);
        if (w > max) e = Math.max(0.75F, (float) max / w);
        String t = s;
        if (w * e > max) {
            t = font.m_92834_(s, Math.max(0, Math.round(max / e) - font.m_92895_("…"))) + "…";
        }
        // Centres on cx using the scaled width of the text as drawn, after any cut.
        float tw = font.m_92895_(t) * e;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - tw / 2f, y + (1f - e) * 4, 0f);
        g.m_280168_().m_85841_(e, e, 1f);
        g.m_280056_(font, t, 0, 0, cor, false);
        g.m_280168_().m_85849_();
    }

    static float[] medirCaber(Font font, String s, int max) {
        int w = font.m_92895_(s);
        float e = w > max ? Math.max(0.75F, (float) max / w) : 1f;
        // Returns the drawn width, capped at max, and 1 when the text would need an ellipsis.
        return new float[] {Math.min(w * e, max), w * e > max ? 1f : 0f};
    }

    private static void xis(GuiGraphics g, int cx, int cy, int cor) {
        // Two diagonals of seven 1 px squares crossing at (cx, cy).
        for (int k = -3; k <= 3; k++) {
            g.m_280509_(cx + k, cy + k, cx + k + 1, cy + k + 1, cor);
            g.m_280509_(cx + k, cy - k, cx + k + 1, cy - k + 1, cor);
        }
    }

    /**
     * Draws the whole texture scaled to tam by tam, tinted with alpha a, then resets the tint to
     * opaque white so later drawing is not faded.
     */
    private static void icone(GuiGraphics g, String rl, int x, int y, int tam, float a) {
        try {
            ResourceLocation loc = new ResourceLocation(rl);
            RenderSystem.enableBlend();
            g.m_280246_(1f, 1f, 1f, a);
            g.m_280411_(loc, x, y, tam, tam, 0f, 0f, 1, 1, 1, 1);
            g.m_280246_(1f, 1f, 1f, 1f);
        } catch (RuntimeException ignorado) { /* rl ruim: deixa vazio, sem travar */ }
    }
}

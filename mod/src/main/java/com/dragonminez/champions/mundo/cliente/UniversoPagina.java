/*
 * Builds the client-side universe section of a menu screen from the JSON snapshot in
 * MundoCliente.universos(). It has a map of twelve universes with an inspector panel, a panel for
 * the player's own universe, and an optional weekly tab handed to UniversoSemana. The static
 * fields aba and sel keep the current tab and the selected universe between frames. Each frame,
 * desenhar chooses what to draw and adds clickable targets with ids starting "uni:" to tela.alvos;
 * clique later dispatches those ids. Entering or switching universe goes through pedirEntrar,
 * which builds a confirmation that sends the choice to the server and polls for its reply.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Página dos universos: o mapa do multiverso com o inspetor do universo selecionado, a aba do
 * próprio universo (placar, glória da semana e janela de troca) e a aba semanal.
 */
@OnlyIn(Dist.CLIENT)
final class UniversoPagina {

    /**
     * Every member is static, and the private constructor stops instances from being created.
     */
    private UniversoPagina() {}

    /**
     * Slot 0 is a filler entry so universe numbers 1 to 12 index the array directly; deus never
     * returns it because it rejects 0.
     */
    static final String[] DEUSES = {"",
        "Iwne", "Heles", "Mosco", "Quitela", "Arack", "Champa",
        "Beerus", "Liquiir", "Sidra", "Rumsshi", "Belmod", "Geene"
    };

    /**
     * Static, so the tab survives between frames until aposEntrar, proximaAba, clique or a
     * correction in desenhar changes it.
     */
    static int aba; // 0 = meu, 1 = multiverso, 2 = semana
    /**
     * Selected universe number for the inspector. Zero or anything outside 1..12 counts as no
     * selection, and desenhar replaces it before drawing.
     */
    static int sel;
    /**
     * Width in pixels of the right-hand column (inspector, glory and swap-window cards). Map and
     * panel widths subtract it plus a 6 px gap, in posNo, mapa and casa alike.
     */
    static final int IW = 188;

    /**
     * Returns "?" for 0, negatives and numbers of 13 or more, so callers can pass any server
     * value.
     */
    static String deus(int u) { return u > 0 && u < DEUSES.length ? DEUSES[u] : "?"; }

    /**
     * Looked up on every call rather than cached, so each reader sees the latest snapshot.
     */
    static JsonObject meu() { return MundoTela.obj(MundoCliente.universos(), "meu"); }

    /**
     * Returns the 1-based rank among formed universes, in the order the server sent "placar",
     * skipping entries flagged formacao. It returns 0 when u is in formation or absent. Example:
     * placar [U3, U5 in formation, U7] gives posicao(7) = 2 and posicao(5) = 0.
     */
    static int posicao(int u) {
        int i = 0;
        for (var e : MundoTela.arr(MundoCliente.universos(), "placar")) {
            JsonObject o = e.getAsJsonObject();
            if (MundoTela.bool(o, "formacao")) continue;
            i++;
            if (MundoTela.num(o, "u") == u) return i;
        }
        return 0;
    }

    /**
     * Returns the first placar entry for u, or a new empty object when there is none, so callers
     * can read fields without a null check.
     */
    static JsonObject linha(int u) {
        for (var e : MundoTela.arr(MundoCliente.universos(), "placar")) {
            if (MundoTela.num(e.getAsJsonObject(), "u") == u) return e.getAsJsonObject();
        }
        return new JsonObject();
    }

    /**
     * The placar entry's own "ativos" wins. The offer list is consulted only when that key is
     * missing, and the result is 0 when neither source has the universe.
     */
    static int ativos(int u) {
        JsonObject l = linha(u);
        if (l.has("ativos")) return MundoTela.num(l, "ativos");
        for (var e : MundoTela.arr(MundoCliente.universos(), "ofertas")) {
            if (MundoTela.num(e.getAsJsonObject(), "u") == u) {
                return MundoTela.num(e.getAsJsonObject(), "ativos");
            }
        }
        return 0;
    }

    /**
     * A universe counts as open exactly when it appears in "ofertas"; placar state plays no part.
     */
    static boolean aberto(int u) {
        for (var e : MundoTela.arr(MundoCliente.universos(), "ofertas")) {
            if (MundoTela.num(e.getAsJsonObject(), "u") == u) return true;
        }
        return false;
    }

    /**
     * Universe numbers in server order; verVagas and desenhar use the first one as the default
     * selection.
     */
    static java.util.List<Integer> ofertas() {
        java.util.List<Integer> l = new java.util.ArrayList<>();
        for (var e : MundoTela.arr(MundoCliente.universos(), "ofertas")) {
            l.add(MundoTela.num(e.getAsJsonObject(), "u"));
        }
        return l;
    }

    /** Estado da peça - pra cor dela: 0 fechado, 1 aberto, 2 meu, 3 em formação. */
    static int estado(int u) {
        // The own universe is checked first, so it shows as 2 even when it is also listed in
        // offers. The formation flag only decides between 3 and 0 for universes that are neither
        // own nor offered.
        if (u == MundoTela.num(meu(), "u")) return 2;
        if (aberto(u)) return 1;
        return MundoTela.bool(linha(u), "formacao") ? 3 : 0;
    }

    /** Fim da janela de troca; sem o campo do servidor, estima a partir de agora. */
    static long trocaAte() {
        // Uses the server's "trocaAte" timestamp when present. Otherwise it estimates now plus
        // trocaDias days, where 0 means 7 and the minimum is 1. Example: trocaDias missing gives
        // now + 7 × 86,400,000 = now + 604,800,000 ms.
        JsonObject m = meu();
        if (m.has("trocaAte")) return MundoTela.lng(m, "trocaAte");
        int d = MundoTela.num(m, "trocaDias") == 0 ? 7 : MundoTela.num(m, "trocaDias");
        // Multiplying by a long literal keeps the product in long arithmetic, so large day counts
        // do not overflow int.
        return MundoCliente.agora() + Math.max(1, d) * 86_400_000L;
    }

    static String trocaAteTexto() { return MundoPincel.data(trocaAte()); }

    /** Janela de troca aberta agora; sem {@code trocaAte}, vale o {@code podeTrocar} do servidor. */
    static boolean janelaAberta() {
        // With no own universe there is no swap window at all, whatever the other fields say.
        if (MundoTela.num(meu(), "u") <= 0) return false;
        // With a timestamp, the window is open while the current time is before it; without one,
        // the server's podeTrocar flag decides.
        return meu().has("trocaAte")
            ? MundoCliente.agora() < MundoTela.lng(meu(), "trocaAte")
            : MundoTela.bool(meu(), "podeTrocar");
    }

    /**
     * After joining a universe, the view returns to the own-universe tab.
     */
    static void aposEntrar() { aba = 0; }

    /**
     * Moves d steps through the tabs that are available, in the same order the buttons are drawn:
     * own (0), weekly (2), multiverse (1). It returns false and changes nothing when only the
     * multiverse tab exists. Example: own universe 4, weekly off, aba 0, d = -1: the list is [0,
     * 1], floorMod(-1, 2) = 1, so aba becomes 1.
     */
    static boolean proximaAba(int d) {
        int meuId = MundoTela.num(meu(), "u");
        java.util.List<Integer> abas = new java.util.ArrayList<>();
        if (meuId > 0) abas.add(0);
        if (UniversoSemana.ligada(meuId)) abas.add(2);
        abas.add(1);
        if (abas.size() < 2) return false;
        // If the stored tab is not in the list (indexOf gives -1), it is treated as the first
        // position.
        int atual = Math.max(0, abas.indexOf(aba));
        aba = abas.get(Math.floorMod(atual + d, abas.size()));
        // Arriving at the multiverse with nothing selected jumps straight to the first open
        // universe.
        if (aba == 1 && sel <= 0) verVagas();
        return true;
    }

    /** Abre a aba Multiverso já na ficha de um universo em oferta. */
    static void verVagas() {
        // With no offers, sel keeps its previous value.
        aba = 1;
        java.util.List<Integer> o = ofertas();
        sel = o.isEmpty() ? sel : o.get(0);
    }

    static void desenhar(MundoTela tela, GuiGraphics g, Font f, int w, int h, int mx, int my) {
        // Until the snapshot contains "meu", only a loading text is drawn and no targets are
        // registered, so clicks find nothing.
        if (!MundoCliente.universos().has("meu")) {
            MundoPincel.escreve(g, f, MundoPincel.t("mundo.carregando"), 124, 64, -7561812, false);
            return;
        }
        JsonObject meu = meu();
        int meuId = MundoTela.num(meu, "u");
        // Sem universo e sem a saga concluída, a seção fica trancada.
        if (meuId <= 0 && !MundoTela.bool(meu, "sagaOk")) {
            travado(tela, g, f, w, h, meu, mx, my);
            return;
        }
        // Sem universo ainda não há "meu" pra mostrar: a aba nasce no multiverso.
        if (meuId <= 0) aba = 1;
        // An out-of-range selection becomes the own universe, else the first offer, else 1, so the
        // inspector below always receives a number from 1 to 12.
        if (sel <= 0 || sel > 12) {
            java.util.List<Integer> o = ofertas();
            sel = meuId > 0 ? meuId : (o.isEmpty() ? 1 : o.get(0));
        }

        // Abas no topo.
        int bx = 116;
        boolean sem = UniversoSemana.ligada(meuId);
        // If the weekly tab was selected but has since turned off, fall back to own when there is
        // one, otherwise multiverse.
        if (aba == 2 && !sem) aba = meuId > 0 ? 0 : 1;
        // Buttons are drawn in the same order that proximaAba cycles through them.
        if (meuId > 0) {
            bx = abaBotao(tela, g, f, bx, 0, MundoPincel.t("mundo.universo.aba.meu"), mx, my);
        }
        if (sem) {
            bx = abaBotao(tela, g, f, bx, 2, UniversoSemana.rotuloAba(), mx, my);
        }
        abaBotao(tela, g, f, bx, 1, MundoPincel.t("mundo.universo.aba.multiverso"), mx, my);
        if (meuId <= 0) {
            // The hint is right-aligned at w - 22 and trimmed to the width left after the buttons,
            // minus a 120 px margin.
            var dica = MundoPincel.caber(f, MundoPincel.t("mundo.universo.dicaTopo"),
                w - 22 - bx - 120);
            MundoPincel.escreveR(g, f, dica, w - 22, 61, -7561812, false);
        }
        // The weekly and own tabs each return early; every other case draws the map with the
        // inspector beside it.
        if (aba == 2 && sem) {
            UniversoSemana.desenhar(tela, g, f, w, h, meu, meuId, mx, my);
            return;
        }
        if (aba == 0 && meuId > 0) {
            casa(tela, g, f, w, h, meu, meuId, mx, my);
            return;
        }

        mapa(tela, g, f, w, h, mx, my);
        inspetor(tela, g, f, w, h, sel, mx, my);
    }

    /**
     * Draws one tab button 16 px tall at y 57, with width equal to the label plus 18. It
     * highlights when hovered or active, registers "uni:aba:<id>", and returns the next x after a
     * 3 px gap.
     */
    private static int abaBotao(MundoTela tela, GuiGraphics g, Font f,
                                int x, int id, Component rotulo, int mx, int my) {
        int y0 = 57;
        int bw = f.m_92852_(rotulo) + 18;
        boolean ativa = aba == id;
        ChampionsMenuTheme.button(g, x, y0, bw, 16,
            mx >= x && my >= y0 && mx < x + bw && my < y0 + 16 ? 1.0F : 0.0F, ativa, true, -6297912);
        MundoPincel.escreve(g, f, rotulo, x + 9, y0 + 4,
            ativa ? -1774093 : -7561812, ativa);
        // The number after "aba:" is parsed back into aba by clique.
        tela.alvos.add(new MundoTela.Alvo("uni:aba:" + id, x, y0, bw, 16));
        return x + bw + 3;
    }

    /** Seção trancada até a saga ser concluída: cadeado e o progresso da saga. */
    private static void travado(MundoTela tela, GuiGraphics g, Font f, int w, int h,
                              JsonObject meu, int mx, int my) {
        // The card is at most 340 px wide and centred between x 116 and w - 22. Example: w = 500
        // gives tw = 340 and tx = 116 + (500 - 22 - 116 - 340) / 2 = 127.
        int tw = Math.min(340, w - 160);
        int tx = 116 + (w - 22 - 116 - tw) / 2;
        int th = 96;
        int alturaSel = MundoGuia.alturaApresentacao(f, "universos", tw);
        // Card, 8 px gap and guide text are centred as one block between y 58 and h - 44, keeping
        // at least 4 px at the top.
        int ty = 58 + Math.max(4, (h - 44 - 58 - (th + 8 + alturaSel)) / 2);
        MundoGuia.apresentacao(g, f, "universos", tx, ty + th + 8, tw, -6297912);

        MundoPincel.card(g, f, tx, ty, tw, th, -6297912, null);
        g.m_280509_(tx + 1, ty, tx + tw - 1, ty + 2, MundoPincel.a(-6297912, 0.7F));
        MundoPincel.plate(g, tx + 10, ty + 12, 16, 16, 3, MundoPincel.a(-6297912, 0.18F));
        MundoPincel.cadeado(g, tx + 14, ty + 15, -6297912);

        // The saga title comes from a translation key built from the "saga" field.
        MutableComponent saga = Component.m_237115_("mundo.saga." + MundoTela.str(meu, "saga"));
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.travado.titulo",
            AgoraPagina.maiusc(saga)), tw - 44), tx + 34, ty + 14, -6297912, true);

        int feitas = MundoTela.num(meu, "sagaFeitas");
        int total = MundoTela.num(meu, "sagaTotal");
        // When total is 0, the text without counts is used and the progress bar below is skipped,
        // so feitas / total is never divided by zero.
        MundoPincel.paragrafo(g, f, total > 0
        ? MundoPincel.t("mundo.universo.travado.txt", feitas, total)
        : MundoPincel.t("mundo.universo.travado.txt0"), tx + 34, ty + 28, tw - 44, -7561812, 10, 2);
        if (total > 0) {
            MundoPincel.barra(g, tx + 34, ty + 54 - 2, tw - 44, 5, (float) feitas / total, -6297912);
        }
        // The "uni:sagas" target makes clique switch to the quests tab.
        tela.botao(g, "uni:sagas", tx + tw - 110, ty + th - 26, 100, 18,
            MundoPincel.t("mundo.agora.verSagas"), -6297912, true, 0.5F, mx, my);
    }

    /** Posição no arco: 1..6 na linha norte, 12..7 na sul (sem duas peças no mesmo assento). */
    static int[] pos(int u, int mx, int my, int w, int h) {
        // Seat index 0..5. Universes 1..6 take 0..5 left to right, and 7..12 take 12 - u, which is
        // 5..0, so each pair u and 13 - u shares a column (1 above 12, 6 above 7). Example: u = 9
        // gives n = 3.
        int n = u <= 6 ? u - 1 : 12 - u;
        boolean norte = u <= 6;
        // A 26 px margin on each side, with the remaining w - 52 split into 5 equal gaps between 6
        // seats.
        int px = mx + 26 + Math.round(n * (w - 52) / 5.0F);
        // sin(π·n/5) is 0 at both ends and largest in the middle. Examples: n = 1 gives
        // round(5.88) = 6 px; n = 2 or 3 gives round(9.51) = 10 px.
        int arco = Math.round((float) Math.sin(Math.PI * n / 5.0) * 10.0F);
        // The north row sits at 32% of the height and is raised by the arc; the south row sits at
        // 70% and is lowered, so the rows bow apart in the middle.
        int py = norte ? my + Math.round(h * 0.32F) - arco
            : my + Math.round(h * 0.70F) + arco;
        return new int[]{px, py};
    }

    static int[] posNo(MundoTela tela, int u) {
        // Repeats the map rectangle that mapa computes, using the screen's full size, so
        // confirmation effects start at a piece's real position. Both must change together.
        int mx = 116, my = 76, mw = tela.W - 22 - mx - IW - 6, mh = tela.H - 44 - my;
        return pos(u, mx, my, mw, mh);
    }

    private static void mapa(MundoTela tela, GuiGraphics g, Font f,
                             int w, int h, int mx, int my) {
        // The map spans from x 116 to the inspector column minus a 6 px gap, and from y 76 to 44
        // px above the bottom; posNo mirrors these numbers.
        int x0 = 116;
        int y0 = 76;
        int mw = w - 22 - x0 - IW - 6;
        int mh = h - 44 - y0;
        // Pulse value between 0 and 1 with a period of 2π·420 ≈ 2639 ms, passed to every piece.
        float br = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 420.0));
        MundoPincel.card(g, f, x0, y0, mw, mh, -6297912, null);
        MundoPincel.espaco(g, x0 + 1, y0 + 1, mw - 2, mh - 2, 0.32F, 1.0F);
        g.m_280024_(x0 + 1, y0 + 1, x0 + mw - 1, y0 + 36, -1073082084, 659740);
        MundoPincel.escreve(g, f, MundoPincel.t("mundo.universo.multiverso"), x0 + 8, y0 + 6,
            MundoPincel.a(-6297912, 0.95F), false);
        MundoPincel.escreveR(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.gemeos"), mw - 100),
            x0 + mw - 8, y0 + 6, MundoPincel.a(-7561812, 0.8F), false);
        // Faint horizontal divider at mid-height between the two rows.
        int cy = y0 + mh / 2;
        g.m_280509_(x0 + 18, cy, x0 + mw - 18, cy + 1, MundoPincel.a(-6297912, 0.10F));
        // Cordas sutis ligando cada universo a seu gêmeo.
        for (int u = 1; u <= 6; u++) {
            int[] a = pos(u, x0, y0, mw, mh);
            int[] b = pos(13 - u, x0, y0, mw, mh);
            // Each cord runs from 16 px below the north piece to 16 px above its twin; the pair 6
            // and 7 is drawn brighter.
            g.m_280509_(a[0], a[1] + 16, a[0] + 1, b[1] - 16, MundoPincel.a(-6297912, u == 6 ? 0.16F : 0.08F));
        }

        // The highlighted universe's number; each piece compares against it to draw its mark.
        int destaque = MundoTela.num(MundoCliente.universos(), "destaque");
        for (int u = 1; u <= 12; u++) {
            int[] p = pos(u, x0, y0, mw, mh);
            int estado = estado(u);
            boolean esco = u == sel;
            // Hover box of 28 × 28 px centred on the piece, the same square registered as its
            // click target below.
            boolean sob = mx >= p[0] - 14 && my >= p[1] - 14 && mx < p[0] + 14 && my < p[1] + 14;
            MundoPincel.noUniverso(g, f, p[0], p[1], u, estado, esco || sob, br, u == destaque);

            int n = ativos(u);
            boolean emFormacao = MundoTela.bool(linha(u), "formacao");
            // A universe in formation shows "active/quorum", where a quorum of 0 means 3 and the
            // minimum is 1. Example: 2 active with quorum missing shows "2/3".
            Component txt = emFormacao
                ? MundoPincel.c(n + "/" + Math.max(1, MundoTela.num(MundoCliente.universos(), "quorum") == 0
                ? 3 : MundoTela.num(MundoCliente.universos(), "quorum")))
                : MundoPincel.c(String.valueOf(n));
            int iw = f.m_92852_(txt) + 9;
            // When the piece is enlarged by selection or hover, its count moves 4 px lower and the
            // "open" chip moves 4 px higher.
            int ty = p[1] + (esco || sob ? 19 : 15);
            int cor = estado == 1 ? MundoPincel.a(-6297912, 0.9F)
            : estado == 2 ? -6234
            : MundoPincel.a(-7561812, 0.75F);
            MundoPincel.pessoa(g, p[0] - iw / 2, ty, cor);
            MundoPincel.escreve(g, f, txt, p[0] - iw / 2 + 9, ty, cor, false);

            if (estado == 1) {
                Component ab = MundoPincel.t("mundo.universo.aberto");
                int bxx = p[0] - (f.m_92852_(ab) + 8) / 2;
                MundoPincel.chip(g, f, bxx, p[1] - (esco || sob ? 30 : 26), ab, -6297912, esco);
            }
            // Clicking "uni:sel:<u>" selects the universe and forces the multiverse tab.
            tela.alvos.add(new MundoTela.Alvo("uni:sel:" + u, p[0] - 14, p[1] - 14, 28, 28));
            if (sob) {
                tela.dica(MundoPincel.t("mundo.tab.universo", u),
                    MundoPincel.t("mundo.universo.deus", deus(u)),
                    MundoPincel.t("mundo.universo.dica.ativos", n));
            }
        }

        // The legend row sits 13 px above the map's bottom edge, with a gradient behind it.
        int ly = y0 + mh - 13;
        g.m_280024_(x0 + 1, ly - 10, x0 + mw - 1, y0 + mh - 1, 659740, -804646628);
        MundoPincel.halo(g, x0 + 12, ly + 4, 5.0F, -6297912, 0.7F);
        MundoPincel.anel(g, x0 + 12, ly + 4, 3.0F, -6297912);
        // lx is a running x cursor, advanced by the value escreve returns for each label plus
        // fixed spacing.
        int lx = x0 + 18 + MundoPincel.escreve(g, f, MundoPincel.t("mundo.universo.legenda.aberto"),
            x0 + 18, ly, -6297912, false) + 8;
        MundoPincel.pessoa(g, lx, ly, -7561812);
        lx += 9 + MundoPincel.escreve(g, f, MundoPincel.t("mundo.universo.legenda.ativos"),
            lx + 9, ly, -7561812, false) + 8;
        MundoPincel.estrela(g, lx + 3, ly + 4, 2, -6234);
        lx += 9 + MundoPincel.escreve(g, f, MundoPincel.t("mundo.universo.legenda.destaque"),
            lx + 9, ly, -7561812, false);

        // Legenda da formação e, sem universo, a hora das vagas.
        JsonObject uni = MundoCliente.universos();
        int quorum = Math.max(1, MundoTela.num(uni, "quorum") == 0 ? 3 : MundoTela.num(uni, "quorum"));
        Component forma = MundoPincel.t("mundo.universo.legenda.formacao", quorum);
        // Built here only to measure room. It is non-empty only when the player has no universe
        // and the server sent "ofertasAte".
        Component vagas = uni.has("ofertasAte") && MundoTela.num(meu(), "u") <= 0
            ? MundoPincel.t("mundo.universo.vagasAs", MundoPincel.hora(MundoTela.lng(uni, "ofertasAte")))
            : MundoPincel.c("");
        // Where the formation legend, plus the optional offer-time text, would end. The formation
        // legend is drawn only if that point stays left of the right padding.
        int folga = lx + 8 + f.m_92852_(forma) + (vagas.getString().isEmpty() ? 0 : 10 + f.m_92852_(vagas));
        if (folga < x0 + mw - 8) {
            MundoPincel.pessoa(g, lx + 8, ly, MundoPincel.a(-7561812, 0.7F));
            lx += 8 + 9 + MundoPincel.escreve(g, f, forma, lx + 8 + 9, ly, -7561812, false);
        }
        if (uni.has("ofertasAte") && MundoTela.num(meu(), "u") <= 0) {
            Component t = MundoPincel.t("mundo.universo.vagasAs", MundoPincel.hora(MundoTela.lng(uni, "ofertasAte")));
            // The offer-time text is right-aligned and drawn only if it still fits 10 px after the
            // legend cursor.
            if (lx + 10 + f.m_92852_(t) < x0 + mw - 8) {
                MundoPincel.escreveR(g, f, t, x0 + mw - 8, ly, MundoPincel.a(-7561812, 0.75F), false);
            }
        }
    }

    private static void inspetor(MundoTela tela, GuiGraphics g, Font f,
                                 int w, int h, int u, int mx, int my) {
        // The panel colour follows the state; closed and in-formation universes share a blended
        // colour.
        int estado = estado(u);
        int meuId = MundoTela.num(meu(), "u");
        int cor = estado == 1 ? -6297912 : estado == 2 ? -1325720
            : MundoPincel.mix(-6297912, -7561812, 0.5F);
        // The column is right-aligned at w - 22, matching where the map width stops.
        int ix = w - 22 - IW;
        int iy = 76;
        int ih = h - 44 - iy;
        MundoPincel.card(g, f, ix, iy, IW, ih, cor, null);
        g.m_280509_(ix + 1, iy, ix + IW - 1, iy + 2, MundoPincel.a(cor, 0.6F));

        // The large piece is drawn unhovered with a fixed pulse of 0.5, so it does not animate
        // like the map pieces.
        MundoPincel.noUniverso(g, f, ix + 24, iy + 24, u, estado, false, 0.5F,
            u == MundoTela.num(MundoCliente.universos(), "destaque"));
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.tab.universo", u), IW - 54),
            ix + 46, iy + 12, -1774093, true);
        Component god = MundoPincel.t("mundo.universo.deus", deus(u));
        // If the full god phrase is too wide, only the trimmed god name is shown.
        MundoPincel.escreve(g, f, f.m_92852_(god) <= IW - 54 ? god : MundoPincel.caber(f, MundoPincel.c(deus(u)), IW - 54),
            ix + 46, iy + 24, -7561812, false);

        int ty = iy + 48;
        // The lore paragraph uses at most 3 lines of 10 px. ty counts from 4 px below where the
        // text starts, so the divider sits under the last line. Example: 2 lines give ty = iy +
        // 68.
        ty += MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.universo.lore." + u),
            ix + 8, iy + 44, IW - 16, MundoPincel.a(-1774093, 0.85F), 10, 3) * 10;
        g.m_280509_(ix + 8, ty, ix + IW - 8, ty + 1, MundoPincel.a(cor, 0.2F));
        ty += 5;

        JsonObject l = linha(u);
        int n = ativos(u);
        int pos = posicao(u);
        int destaque = MundoTela.num(MundoCliente.universos(), "destaque");
        // Counts formed universes only, giving the "position of total" figure.
        int total = 0;
        for (var e : MundoTela.arr(MundoCliente.universos(), "placar")) {
            if (!MundoTela.bool(e.getAsJsonObject(), "formacao")) total++;
        }

        // Each row is a label and a value. The placar value is the short formation text, "pos of
        // total", or a dash when the universe is not ranked.
        for (Component[] linhaF : new Component[][]{
            {MundoPincel.t("mundo.universo.insp.ativos"), MundoPincel.c(String.valueOf(n))},
            {MundoPincel.t("mundo.universo.insp.placar"),
            MundoTela.bool(l, "formacao") ? MundoPincel.t("mundo.universo.formacao.curto")
                : pos > 0 ? MundoPincel.t("mundo.universo.insp.pos", pos, total)
                : MundoPincel.c("—")},
            {MundoPincel.t("mundo.universo.insp.destaque"),
            u == destaque ? MundoPincel.t("mundo.universo.insp.sim") : MundoPincel.t("mundo.universo.insp.nao")},
            {MundoPincel.t("mundo.universo.insp.bonus"), MundoPincel.t("mundo.universo.insp.bonusNenhum")}
        }) {
            // The label is trimmed to leave room for the value plus 6 px.
            MundoPincel.escreve(g, f, MundoPincel.caber(f, linhaF[0], IW - 16 - f.m_92852_(linhaF[1]) - 6),
                ix + 8, ty, -7561812, false);
            // The value colour is chosen by comparing rendered text with the translated "yes"
            // string.
            MundoPincel.escreveR(g, f, linhaF[1], ix + IW - 8, ty,
                linhaF[1].getString().equals(MundoPincel.t("mundo.universo.insp.sim").getString())
                    ? -6234 : -1774093, false);
            ty += 11;
        }
        // How many more active players formation needs: quorum minus active, never below 0.
        // Example: quorum 3 with 1 active gives 2.
        if (MundoTela.bool(l, "formacao")) {
            int q = Math.max(1, MundoTela.num(MundoCliente.universos(), "quorum") == 0
                ? 3 : MundoTela.num(MundoCliente.universos(), "quorum"));
            int faltam = Math.max(0, q - ativos(u));
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.insp.faltam", faltam), IW - 16),
                ix + 8, ty, MundoPincel.a(-7561812, 0.8F), false);
            ty += 11;
        }
        ty += 3;

        // A ação da peça fica sempre no rodapé do painel; o corpo encolhe pra não invadir o botão.
        int botaoY = iy + ih - 40;
        // Body height is capped at 84 for open universes and 52 otherwise, and shrunk to stay 4 px
        // above the button. Below 28 px, the whole body block is skipped.
        int corpoH = Math.min(estado == 1 ? 84 : 52, botaoY - ty - 4);
        if (corpoH >= 28) {
            MundoPincel.plate(g, ix + 6, ty, IW - 12, corpoH, 3,
                estado == 1 ? MundoPincel.a(-6297912, 0.10F) : 1343628338);
            g.m_280509_(ix + 6, ty + 4, ix + 8, ty + corpoH - 4,
                estado == 1 ? -6297912 : estado == 2 ? -1325720 : -11115665);

            if (estado == 1) {
                MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.insp.abertoTitulo"), IW - 26),
                    ix + 13, ty + 5, -6297912, true);
                // Lines available after a 20 px header at 10 px each; the open text takes at most
                // 2 of them.
                int linhas = (corpoH - 20) / 10;
                // Reserva o rodapé pra legenda do que o universo rende.
                int usadas = MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.universo.insp.abertoTxt"),
                    ix + 13, ty + 17, IW - 26, -7561812, 10, Math.min(2, linhas));
                // Lines left for the yield note. Example: corpoH 84 with 2 lines used gives (84 -
                // 22 - 20) / 10 = 4.
                int rend = (corpoH - 22 - usadas * 10) / 10;
                if (rend >= 1) {
                    MundoPincel.paragrafo(g, f, MundoPincel.frases(f, MundoPincel.t("mundo.guia.universos.rende"),
                        IW - 26, rend, true), ix + 13, ty + 20 + usadas * 10, IW - 26, -6234, 10, rend);
                }
            } else if (estado == 2) {
                MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.insp.meuTitulo"), IW - 26),
                    ix + 13, ty + 5, -6234, true);
                // With the window open, the text gives the date chosen and the window end;
                // otherwise it states the choice is permanent, with the end date.
                Component txt = janelaAberta()
                    ? MundoPincel.t("mundo.universo.insp.meuTxt",
                    MundoPincel.data(MundoTela.lng(meu(), "escolhidoEm")), MundoPincel.data(trocaAte()))
                    : MundoPincel.t("mundo.universo.insp.meuPermanente",
                    MundoPincel.data(trocaAte()));
                MundoPincel.paragrafo(g, f, txt, ix + 13, ty + 17, IW - 26, -7561812, 10,
                    (corpoH - 20) / 10);
            } else {
                // Fechada: cadeado e o motivo.
                MundoPincel.cadeado(g, ix + 13, ty + 4, -11115665);
                MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.insp.fechadoTitulo"), IW - 38),
                    ix + 25, ty + 5, MundoPincel.mix(-11115665, -1774093, 0.4F), true);
                // The text is permanent when the player has a universe and the window is closed;
                // otherwise it is the closed text with the active count. The returned line count
                // places the chips below.
                int linhas = MundoPincel.paragrafo(g, f,
                    meuId > 0 && !janelaAberta() ? MundoPincel.t("mundo.universo.insp.fechadoPermanente")
                    : MundoPincel.t("mundo.universo.insp.fechadoTxt", ativos(u)),
                    ix + 13, ty + 17, IW - 26, -7561812, 10, 2);
                // Onde ele pode entrar agora: os universos em oferta.
                if (meuId <= 0 || janelaAberta()) {
                    int cx = ix + 13;
                    // Each offer chip advances the x cursor by its returned width plus 3 and
                    // registers its own "uni:sel:" target, 11 px tall.
                    for (int oferta : ofertas()) {
                        int ww = MundoPincel.chip(g, f, cx, ty + 19 + linhas * 10,
                            MundoPincel.c("U" + oferta), -6297912, false);
                        tela.alvos.add(new MundoTela.Alvo("uni:sel:" + oferta, cx, ty + 19 + linhas * 10, ww, 11));
                        cx += ww + 3;
                    }
                }
            }
        }

        // Rodapé: entra quem pode; os demais veem o motivo.
        if (estado == 1 && (meuId <= 0 || janelaAberta())) {
            // The label says "switch" when the player already has a universe and "enter"
            // otherwise; the "uni:entrar:<u>" target leads to pedirEntrar.
            Component rot = meuId > 0
                ? MundoPincel.t("mundo.universo.trocarPara", u)
                : MundoPincel.t("mundo.universo.entrar", u);
            tela.botao(g, "uni:entrar:" + u, ix + 8, botaoY, IW - 16, 22, rot, -6297912, true, 1.0F, mx, my);
            // For a switch, the note shows the window end; for a first entry, it shows the window
            // length in days, where 0 means 7 and the minimum is 1.
            Component nota = MundoPincel.caber(f, meuId > 0
                ? MundoPincel.t("mundo.universo.notaTroca", MundoPincel.data(trocaAte()))
                : MundoPincel.t("mundo.universo.notaEntrar",
                Math.max(1, MundoTela.num(meu(), "trocaDias") == 0 ? 7 : MundoTela.num(meu(), "trocaDias"))), IW - 8);
            MundoPincel.escreveC(g, f, nota, ix + IW / 2, botaoY + 27, MundoPincel.a(-6234, 0.85F), false);
        } else if (estado == 2) {
            // No próprio universo, o botão abre a aba dele.
            tela.botao(g, "uni:aba:0", ix + 8, botaoY, IW - 16, 22,
                MundoPincel.t("mundo.universo.verMeu"), -1325720, true, 0.4F, mx, my);
        } else {
            // "uni:nada" matches no branch in clique, which still returns true, so the click is
            // consumed with no effect.
            tela.botao(g, "uni:nada", ix + 8, botaoY, IW - 16, 22, MundoPincel.t("mundo.universo.entrarCurto"),
                -6297912, false, 0.0F, mx, my);
            // The note explains permanence when the player is locked into a universe, otherwise
            // that this universe is closed.
            Component nota = meuId > 0 && !janelaAberta()
                ? MundoPincel.t("mundo.universo.notaPermanente") : MundoPincel.t("mundo.universo.notaFechado");
            MundoPincel.escreveC(g, f, MundoPincel.caber(f, nota, IW - 8), ix + IW / 2, botaoY + 27,
                MundoPincel.a(-7561812, 0.8F), false);
        }
    }

    /** A aba do próprio universo: a carta dele, o placar, a glória da semana e a janela de troca. */
    private static void casa(MundoTela tela, GuiGraphics g, Font f, int w, int h,
                             JsonObject meu, int u, int mx, int my) {
        // The left column has the same width as the map; fim is the shared bottom edge, 44 px
        // above the screen bottom.
        int x0 = 116;
        int y0 = 76;
        int mw = w - 22 - x0 - IW - 6;
        int fim = h - 44;
        // A carta do próprio universo no topo.
        MundoPincel.card(g, f, x0, y0, mw, 58, -1325720, null);
        MundoPincel.espaco(g, x0 + 1, y0 + 1, mw - 2, 56, 0.22F, 2.2F);
        MundoPincel.halo(g, x0 + 30, y0 + 29, 26.0F, -1325720, 0.5F);
        // Always drawn in state 2 (own), with no pulse.
        MundoPincel.noUniverso(g, f, x0 + 30, y0 + 29, u, 2, false, 0.0F,
            u == MundoTela.num(MundoCliente.universos(), "destaque"));
        int pos = posicao(u);
        // A universe still in formation has no rank, so the badge becomes the short formation text
        // and the tag stays empty.
        Component posBadge = pos > 0 ? MundoPincel.c(pos + "º") : MundoPincel.t("mundo.universo.formacao.curto");
        Component posTag = pos > 0 ? MundoPincel.t("mundo.universo.noPlacar") : MundoPincel.c("");

        int heroTxt = mw - 66;
        // The space left for title, god and lore is the text area (mw - 66) minus the widest
        // right-aligned item plus 8 px, so left and right texts do not overlap.
        int heroBadge = Math.max(f.m_92852_(posBadge), Math.max(f.m_92852_(posTag),
            f.m_92852_(MundoPincel.t("mundo.universo.dica.ativos", ativos(u))))) + 8;
        int heroTitleW = heroTxt - heroBadge;
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.tab.universo", u), heroTitleW),
            x0 + 56, y0 + 10, -3640, true);
        MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.deus", deus(u)), heroTitleW),
            x0 + 56, y0 + 24, -7561812, false);
        // The lore is limited to one line by frases and then trimmed to the title width.
        MundoPincel.escreve(g, f, MundoPincel.caber(f,
            MundoPincel.frases(f, MundoPincel.t("mundo.universo.lore." + u), heroTitleW, 1, true), heroTitleW),
            x0 + 56, y0 + 38, MundoPincel.a(-1774093, 0.8F), false);
        MundoPincel.escreveR(g, f, posBadge, x0 + mw - 10, y0 + 10, -6234, true);
        MundoPincel.escreveR(g, f, posTag, x0 + mw - 10, y0 + 21, -7561812, false);
        MundoPincel.escreveR(g, f, MundoPincel.t("mundo.universo.dica.ativos", ativos(u)),
            x0 + mw - 10, y0 + 38, MundoPincel.a(-6297912, 0.9F), false);

        // O placar: ranking dos universos formados e, abaixo, os que ainda estão em formação.
        int px = x0;
        // The placar card starts 6 px below the 58 px hero card and runs to fim.
        int py = y0 + 64;
        int pw = mw;
        int ph = fim - py;
        MundoPincel.card(g, f, px, py, pw, ph, -6297912, MundoPincel.t("mundo.universo.placar"));
        // The tooltip area is the card title: 16 px tall, title width plus 16.
        if (mx >= px && my >= py && mx < px + 8 + f.m_92852_(MundoPincel.t("mundo.universo.placar"))
            + 8 && my < py + 16) {
            tela.dica(MundoPincel.t("mundo.universo.placar"),
                MundoPincel.t("mundo.guia.universos.t4", MundoGuia.numeros("universos")));
        }
        int destaque = MundoTela.num(MundoCliente.universos(), "destaque");
        // The highlight chip appears at the card's top right only when the server names a
        // universe.
        if (destaque > 0) {
            Component ed = MundoPincel.t("mundo.universo.destaque", destaque);
            MundoPincel.chip(g, f, px + pw - 8 - f.m_92852_(ed) - 8,
                py + 4, ed, -1325720, false);
        }

        java.util.List<JsonObject> rank = new java.util.ArrayList<>();
        java.util.List<JsonObject> forma = new java.util.ArrayList<>();
        // topo starts at 1, so the bar fractions below never divide by zero even if every indice
        // is 0.
        long topo = 1;
        for (var e : MundoTela.arr(MundoCliente.universos(), "placar")) {
            JsonObject l = e.getAsJsonObject();
            if (MundoTela.bool(l, "formacao")) forma.add(l);
            else {
                rank.add(l);
                topo = Math.max(topo, MundoTela.lng(l, "indice"));
            }
        }
        int lly = py + 20;
        int passo = 13;
        // Row height is the free space divided by the number of ranked rows, capped at 13 and
        // floored at 10. Example: ph 200 with 20 rows gives 164 / 20 = 8, raised to 10.
        int visiveis = Math.max(10, Math.min(passo, (ph - 36) / Math.max(1, rank.size())));
        for (int i = 0; i < rank.size(); i++) {
            JsonObject l = rank.get(i);
            int lu = MundoTela.num(l, "u");
            boolean eu = lu == u;
            if (eu) {
                // The player's own row gets a tinted plate and an accent stripe.
                MundoPincel.plate(g, px + 4, lly - 2, pw - 8, visiveis, 3, MundoPincel.a(-1325720, 0.16F));
                g.m_280509_(px + 4, lly, px + 6, lly + visiveis - 4, -1325720);
            }
            // The top three ranks are coloured differently in the number, ring and bar.
            MundoPincel.escreveR(g, f, MundoPincel.c((i + 1) + "º"), px + 24, lly,
                i < 3 ? -6234 : -7561812, false);
            MundoPincel.anel(g, px + 34, lly + 3, 4.0F, i < 3 ? -1325720 : -6297912);
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.tab.universo", lu), 70), px + 42, lly,
                eu ? -1774093 : MundoPincel.a(-1774093, 0.85F), eu);
            // The bar starts 116 px in and ends 46 px from the right; its fill is this indice over
            // the largest indice.
            int bw = pw - 116 - 46;
            MundoPincel.barra(g, px + 116, lly + 1, bw, 5,
                (float) MundoTela.lng(l, "indice") / topo,
                i < 3 ? -1325720 : eu ? -6234 : MundoPincel.a(-6297912, 0.6F));
            MundoPincel.escreveR(g, f, MundoPincel.c(String.valueOf(MundoTela.lng(l, "indice"))),
                px + pw - 8, lly, i < 3 ? -6234 : -1774093, false);
            lly += visiveis;
            if (lly > py + ph - 26) break; // o placar para no rodapé do card
        }
        if (!forma.isEmpty()) {
            g.m_280509_(px + 8, lly + 1, px + pw - 8, lly + 2, MundoPincel.a(-7561812, 0.15F));
            // A quorum of 0 means 3 here as elsewhere, and it appears in every chip's
            // "active/quorum" text.
            int q = MundoTela.num(MundoCliente.universos(), "quorum") == 0 ? 3
                : MundoTela.num(MundoCliente.universos(), "quorum");
            int cx = px + 14 + MundoPincel.escreve(g, f, MundoPincel.t("mundo.universo.emFormacao", q), px + 8,
                lly + 5, MundoPincel.a(-7561812, 0.85F), false);
            int cy = lly + 3;
            // O próprio universo primeiro, os outros por ativos.
            forma.sort((a, b) -> MundoTela.num(a, "u") == u ? -1
                : MundoTela.num(b, "u") == u ? 1
                : Integer.compare(MundoTela.num(b, "ativos"), MundoTela.num(a, "ativos")));
            for (int i = 0; i < forma.size(); i++) {
                JsonObject l = forma.get(i);
                Component fi = MundoPincel.c("U" + MundoTela.num(l, "u") + " "
                + MundoTela.num(l, "ativos") + "/" + q);
                int cw = f.m_92852_(fi) + 8;
                // When a chip would cross the right edge, it wraps to a new row. If another row
                // would not fit above the card bottom, the rest collapse into "+N", where N counts
                // this chip and all later ones. Example: 5 chips overflowing at i = 3 give "+2".
                if (cx + cw > px + pw - 8) {
                    // Sem folga na linha: quebra outra linha ou resume o resto num chip "+N".
                    if (cy + 2 * passo > py + ph - 2) {
                        Component sobra = MundoPincel.c("+" + (forma.size() - i));
                        // The "+N" chip's x is clamped so it stays inside the card's right
                        // padding.
                        MundoPincel.chip(g, f, Math.min(cx, px + pw - 8
                            - f.m_92852_(sobra) - 8), cy, sobra, -7561812, false);
                        break;
                    }
                    cx = px + 8;
                    cy += passo;
                }
                cx += MundoPincel.chip(g, f, cx, cy, fi,
                    MundoTela.num(l, "u") == u ? -1325720 : -7561812, false) + 3;
            }
        }

        // Coluna direita: a glória da semana em cima, a janela de troca embaixo.
        int ix = w - 22 - IW;
        int iy = y0;
        // The glory card takes half the height plus 10, capped at 132. Example: fim - y0 = 200
        // gives 110.
        int ih = Math.min(132, (fim - y0) / 2 + 10);
        MundoPincel.card(g, f, ix, iy, IW, ih, -6297912, MundoPincel.t("mundo.universo.gloria"));
        Component sem = MundoPincel.c(String.valueOf(MundoTela.num(meu, "semana")));
        MundoPincel.escreve(g, f, sem, ix + 8, iy + 19, MundoPincel.mix(-6297912, -1, 0.4F), true);
        // Both the long and short glory texts are offered to melhor, along with the width left
        // after the week number.
        Component gl = MundoPincel.melhor(f, IW - 20 - f.m_92852_(sem),
            MundoPincel.t("mundo.universo.gloriaSemana", MundoTela.mil(MundoTela.num(meu, "teto")), MundoTela.mil(MundoTela.lng(meu, "total"))),
            MundoPincel.t("mundo.universo.gloriaSemanaCurta", MundoTela.mil(MundoTela.num(meu, "teto")), MundoTela.mil(MundoTela.lng(meu, "total"))));
        MundoPincel.escreve(g, f, gl, ix + 12 + f.m_92852_(sem), iy + 19, -7561812, false);
        // The tooltip covers the card's top 30 px.
        if (mx >= ix && my >= iy && mx < ix + IW && my < iy + 30) {
            tela.dica(MundoPincel.t("mundo.universo.gloria"), MundoPincel.t("mundo.guia.universos.t3"));
        }
        // As fontes de glória, cada uma com seu teto.
        JsonArray fontes = MundoTela.arr(meu, "fontes");
        int fy = iy + 33;
        // Row step per glory source is the card space divided by the source count, kept between 10
        // and 13 px.
        int fstep = Math.max(10, Math.min(13, (ih - 36) / Math.max(1, fontes.size())));
        for (int i = 0; i < fontes.size(); i++) {
            JsonObject fo = fontes.get(i).getAsJsonObject();
            int yy = fy + i * fstep;
            int v = MundoTela.num(fo, "v");
            // A cap of at least 1 keeps v / teto from dividing by zero.
            int teto = Math.max(1, MundoTela.num(fo, "teto"));
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.fonte." + MundoTela.str(fo, "id")), 54), ix + 8, yy, -7561812, false);
            // The bar switches to a blended colour at 70% of its cap. Example: teto 10 and v 7
            // gives 7 ≥ 7.0.
            MundoPincel.barra(g, ix + 64, yy + 1, 72, 5, (float) v / teto,
                v >= teto * 0.7F ? MundoPincel.mix(-6297912, -1336451, 0.4F) : -6297912);
            MundoPincel.escreveR(g, f, MundoPincel.c(v + "/" + teto), ix + IW - 6, yy,
                MundoPincel.a(-1774093, 0.8F), false);
        }

        // Quando a conta ainda não vale: quanto falta por idade ou por tempo ativo.
        long cid = MundoTela.lng(meu, "contaIdadeMs");
        int cat = MundoTela.num(meu, "contaAtivoMin");
        // Shown only when either requirement still has time left; minutes are converted to
        // milliseconds. Example: 30 min becomes 1,800,000 ms.
        if (cid > 0 || cat > 0) {
            int my2 = fy + fontes.size() * fstep + 2;
            int rest = iy + ih - 3 - my2;
            Component txt = cid > 0 && cat > 0
            ? MundoPincel.t("mundo.universo.contaEm.ambos", MundoPincel.falta(cid), MundoPincel.falta(cat * 60_000L))
            : cid > 0 ? MundoPincel.t("mundo.universo.contaEm.idade", MundoPincel.falta(cid))
            : MundoPincel.t("mundo.universo.contaEm.ativo", MundoPincel.falta(cat * 60_000L));
            // As many 10 px lines as fit under the sources; nothing is drawn if not even one fits.
            int linhas = rest / 10;
            if (linhas >= 1) {
                MundoPincel.paragrafo(g, f, txt, ix + 8, my2, IW - 16, -1336451, 10, linhas);
            }
        }

        // The window card starts 6 px below the glory card and extends to fim.
        int jy = iy + ih + 6;
        int jh0 = fim - jy;
        boolean aberta = janelaAberta();
        MundoPincel.card(g, f, ix, jy, IW, jh0, aberta ? -1325720 : -7561812, MundoPincel.t("mundo.universo.janela"));
        if (aberta) {
            long ate = trocaAte();
            long falta = ate - MundoCliente.agora();
            Component pr = MundoPincel.t("mundo.universo.janela.gratisAte", MundoPincel.data(ate));
            Component fa = MundoPincel.c(MundoPincel.falta(falta));
            MundoPincel.escreve(g, f, MundoPincel.caber(f, pr, IW - 24 - f.m_92852_(fa)), ix + 8, jy + 19, -1774093, true);
            MundoPincel.escreveR(g, f, fa, ix + IW - 8, jy + 19, -6234, false);
            int janelaDias = Math.max(1, MundoTela.num(meu, "trocaDias") == 0
                ? 7 : MundoTela.num(meu, "trocaDias"));
            // The bar shows the elapsed share, 1 - remaining / window, clamped to 0..1. Example: a
            // 7-day window with 3.5 days left fills halfway.
            MundoPincel.barra(g, ix + 8, jy + 31, IW - 16, 4,
                1.0F - Math.max(0.0F, Math.min(1.0F, falta / (janelaDias * 86_400_000.0F))), -1325720);
            int jh = jy + jh0;
            // The paragraph gets the lines left after 28 px reserved for the button, with at least
            // 1.
            int avail = Math.max(1, (jh - (jy + 40) - 28) / 10);
            MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.universo.janela.txt", MundoPincel.data(ate), u),
                ix + 8, jy + 40, IW - 16, -7561812, 10, avail);
        } else {
            MundoPincel.escreve(g, f, MundoPincel.caber(f, MundoPincel.t("mundo.universo.janela.permanente"), IW - 16),
                ix + 8, jy + 19, -6234, true);
            MundoPincel.paragrafo(g, f, MundoPincel.t("mundo.universo.janela.permanenteTxt", MundoPincel.data(trocaAte())),
                ix + 8, jy + 32, IW - 16, -7561812, 10, Math.max(1, (jh0 - 32 - 28) / 10));
        }
        // The multiverse button is added only when the card is at least 60 px tall.
        if (jh0 >= 60) {
            tela.botao(g, "uni:aba:1", ix + 8, jy + jh0 - 24, IW - 16, 18,
                MundoPincel.t("mundo.universo.verMultiverso"), -6297912, true, 0.2F, mx, my);
        }
    }

    static boolean clique(MundoTela tela, String id) {
        // Ids without the "uni:" prefix return false so other pages can handle them. Any "uni:" id
        // returns true, even one no branch matches.
        if (!id.startsWith("uni:")) return false;
        String r = id.substring(4);
        if (r.startsWith("aba:")) {
            aba = Integer.parseInt(r.substring(4));
            if (aba == 1 && sel <= 0) verVagas();
            MundoTela.somProprio("ui_menu_switch", 0.4F, 1.10F);
            return true;
        }
        if (r.startsWith("sel:")) {
            // Selecting a piece from anywhere, including offer chips, also switches to the
            // multiverse tab.
            sel = Integer.parseInt(r.substring(4));
            aba = 1;
            MundoTela.som(1.10F, 0.5F);
            return true;
        }
        if (r.equals("sagas")) {
            MundoTela.som();
            tela.irAba(BaseMenuScreen.MenuTabId.QUESTS);
            return true;
        }
        if (r.startsWith("entrar:")) {
            int u = Integer.parseInt(r.substring(7));
            // Entering only opens a confirmation here; the request is sent from inside it.
            pedirEntrar(tela, u);
        }
        return true;
    }

    static void pedirEntrar(MundoTela tela, int u) {
        JsonObject meu = meu();
        // A switch keeps the existing window end, while a first entry starts a new window of dias
        // days from now.
        boolean troca = MundoTela.num(meu, "u") > 0;
        int dias = Math.max(1, MundoTela.num(meu, "trocaDias") == 0 ? 7 : MundoTela.num(meu, "trocaDias"));
        long ate = troca ? trocaAte() : MundoCliente.agora() + dias * 86_400_000L;
        // The first lambda sends "universos" / "escolher" with the universe number. The second
        // polls for the outcome. The third selects u and starts a UNIVERSO moment at the piece's
        // map position.
        MundoConfirmar cf = new MundoConfirmar("uni:" + u, -6297912,
            troca ? MundoPincel.t("mundo.universo.cf.tituloTroca", u)
            : MundoPincel.t("mundo.universo.cf.titulo", u),
            MundoPincel.t("mundo.universo.cf.sub", deus(u), ativos(u)),
            null, u, 1.0F,
            troca ? MundoPincel.t("mundo.universo.cf.segurarTroca") : MundoPincel.t("mundo.universo.cf.segurar"),
            () -> MundoCliente.enviar("universos", "escolher", String.valueOf(u)),
            () -> {
                JsonObject r = MundoCliente.respostaUniverso();
                // Only a reply for this same action and target counts; its "codigo" is returned as
                // the outcome.
                if (r != null && "escolher".equals(MundoTela.str(r, "acao"))
                && String.valueOf(u).equals(MundoTela.str(r, "alvo"))) {
                    return MundoTela.str(r, "codigo");
                }
                // With no reply, a snapshot already showing u as the own universe is reported as
                // "ok"; otherwise the result is null.
                if (r == null && MundoTela.num(meu(), "u") == u) return "ok";
                return null;
            },
            () -> {
                // posNo gives the piece's on-screen point even when the multiverse tab is not
                // being drawn.
                int[] p = posNo(tela, u);
                sel = u;
                tela.iniciarMomento(new MundoMomento(MundoMomento.Tipo.UNIVERSO, String.valueOf(u), p[0], p[1]));
            });
        // A switch lists, through cf.ok, glory moving with the player, the new seal, and that the
        // window does not restart. Through cf.pesa it lists permanence after the date and, when
        // they apply, any retained claim and the heir warning.
        if (troca) {
            cf.ok(MundoPincel.t("mundo.universo.cf.gloriaJunto", MundoTela.mil(MundoTela.lng(meu, "total"))));
            cf.ok(MundoPincel.t("mundo.universo.cf.seloTroca", u));
            cf.ok(MundoPincel.t("mundo.universo.cf.janelaNaoReinicia", MundoPincel.data(ate)));
            cf.pesa(MundoPincel.t("mundo.universo.cf.paraSempre", MundoPincel.data(ate)));
            JsonObject dst = HerdeirosPagina.herdeiro();
            JsonObject eu = MundoTela.obj(dst, "eu");
            if (MundoTela.lng(eu, "pretensao") > 0) {
                cf.pesa(MundoPincel.t("mundo.universo.cf.pretensaoFica",
                    HerdeirosDesenho.compacto(MundoTela.lng(eu, "pretensao"))));
            }
            boolean fila = false;
            // Any seat object flagged guardadaParaMim counts as queued; entries that are not JSON
            // objects are skipped.
            for (var c : MundoTela.arr(dst, "cadeiras")) {
                if (c.isJsonObject() && MundoTela.bool(c.getAsJsonObject(), "guardadaParaMim")) { fila = true; }
            }
            // The heir warning is added once if the player is an heir, has either duel string set,
            // or has a reserved seat.
            if (MundoTela.bool(eu, "herdeiro")
            || !MundoTela.str(eu, "embateMeu").isEmpty() || !MundoTela.str(eu, "embateDesafio").isEmpty()
            || fila) {
                cf.pesa(MundoPincel.t("mundo.erro.herdeiro"));
            }
        } else {
            // A first entry lists account, seal, opening and free-until lines, then the permanence
            // warning with the computed end date.
            cf.ok(MundoPincel.t("mundo.universo.cf.conta"));
            cf.ok(MundoPincel.t("mundo.universo.cf.selo", u));
            cf.ok(MundoPincel.t("mundo.universo.cf.abre"));
            cf.ok(MundoPincel.t("mundo.universo.cf.gratisAte", MundoPincel.data(ate), dias));
            cf.pesa(MundoPincel.t("mundo.universo.cf.paraSempre", MundoPincel.data(ate)));
        }
        // The screen takes over the confirmation from here.
        tela.confirmar(cf);
    }
}

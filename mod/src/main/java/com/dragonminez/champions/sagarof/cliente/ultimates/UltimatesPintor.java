/*
 * Draws the Ultimates tab into a Quadro each frame: a journey strip across the top, then either an
 * empty-state panel or three columns with the technique list, the stage and the sheet for the
 * selected technique. desenhar derives every column size from q.W and q.H and passes each column
 * to q.entrar with its own index and offset. The sheet fills its header from the top down, but
 * sizes the footer or open drawer from the bottom first, so the text blocks get whatever height
 * remains between them. Interactive areas are tagged with q.zona under action keys such as
 * ESCOLHER, "ult_equipar" and "saga_ir". The only state kept between frames is the static
 * SELO_HOVER map, which holds the hover glow of each technique's Divine Seal strip.
 */
package com.dragonminez.champions.sagarof.cliente.ultimates;

import com.dragonminez.champions.divino.arvore.cliente.ArvorePintor;
import com.dragonminez.champions.divino.arvore.cliente.ArvoreVista;
import com.dragonminez.champions.divino.arvore.cliente.NoPintor;
import com.dragonminez.champions.sagarof.cliente.como.ComoIcone;
import com.dragonminez.champions.sagarof.cliente.kit.FaltaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Numeros;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Desenha a aba de Ultimates: coluna de tecnicas a esquerda, palco ao centro, ficha da
 * selecionada a direita, rodape com equipar ou desbloquear.
 */
public final class UltimatesPintor {

    private UltimatesPintor() {}

    /**
     * Action key registered on every card except the selected one, carrying the card id as
     * payload.
     */
    public static final String ESCOLHER = "ult_escolher";

    /**
     * Spacing between the three columns, and between the journey strip and the columns.
     */
    private static final int GAP = 5;
    /**
     * Vertical space reserved for each group header in the card list.
     */
    private static final int ROTULO = 12;
    private static final int BOTAO = 16;

    /**
     * Everything one frame needs. sel may name no card, in which case desenhar falls back to the
     * first card. novos maps "lib:"+id and "eq:"+id to timestamps that drive the pop-in and spark
     * animations. clipe, when present, decides whether the stage plays a clip for the selected id.
     */
    public record Tela(UltimatesVista v, JornadaPintor.Vista jornada, String sel,
                       int cor, int borda, Map<String, Long> novos, boolean temII,
                       EquiparPintor.Gaveta gaveta, EquiparPintor.Slots slots,
                       Predicate<String> clipe, boolean ocupado, SeloDivino selo) {

        /**
         * Shorter form for callers without a Divine Seal; it fills selo with SeloDivino.NADA.
         */
        public Tela(UltimatesVista v, JornadaPintor.Vista jornada, String sel, int cor, int borda,
                    Map<String, Long> novos, boolean temII, EquiparPintor.Gaveta gaveta,
                    EquiparPintor.Slots slots, Predicate<String> clipe, boolean ocupado) {
            this(v, jornada, sel, cor, borda, novos, temII, gaveta, slots, clipe, ocupado,
                    SeloDivino.NADA);
        }
    }

    public static void desenhar(Quadro q, Tela t) {
        // The content is capped at 1040 px and keeps at least 18 px margin per side. For example,
        // q.W=1000 gives w=964 and x=18.
        int w = Math.min(q.W - 36, 1040);
        int x = (q.W - w) / 2;
        int y = 54;
        int base = q.H - 40 - 2;
        // The journey strip is drawn before the empty check, so it also appears in the empty
        // state.
        q.entrar(0, 0, -6, () -> JornadaPintor.desenhar(q, t.jornada(), x, y, w));
        // Columns start below the 22 px journey row plus GAP and end 42 px above the bottom edge.
        int cy = y + 22 + GAP;
        int h = base - cy;
        if (t.v().cartoes().isEmpty()) {
            vazio(q, t, x, cy, w, h);
            return;
        }
        // Falls back to the first card when the stored id is null or no longer in the list. The
        // list is non-empty here because of the early return above.
        UltimatesVista.Cartao sel = t.v().de(t.sel()) != null ? t.v().de(t.sel()) : t.v().cartoes().get(0);

        // Both side columns are clamped proportions of w, and the stage takes the rest. With
        // w=964, lista is round(260.3)=260 clamped to 250, ficha is round(347.0)=347 clamped to
        // 340, and palco is 964-250-340-10=364.
        int lista = Math.max(150, Math.min(250, Math.round(w * 0.27f)));
        int ficha = Math.max(196, Math.min(340, Math.round(w * 0.36f)));
        int palco = w - lista - ficha - GAP * 2;

        q.entrar(1, -10, 0, () -> cartoes(q, t, sel, x, cy, lista, h));
        // The stage gets the clip flag only when a clipe predicate exists and accepts the selected
        // id.
        q.entrar(2, () -> PalcoPintor.desenhar(q, sel,
                t.clipe() != null && t.clipe().test(sel.id()),
                x + lista + GAP, cy, palco, h, t.cor(), t.borda()));
        q.entrar(3, 10, 0, () -> ficha(q, t, sel, x + lista + palco + GAP * 2, cy, ficha, h));
    }

    /**
     * Empty-state panel: a rotating starburst around the ultimate node shape, a short explanation
     * below it, then either the missing-rite requirement or a waiting message.
     */
    private static void vazio(Quadro q, Tela t, int x, int y, int w, int h) {
        Pincel p = q.p;
        Kit.cartao(p, x, y, w, h, 0xFF7FD4FF, false);
        float cx = x + w / 2f;
        float cy = y + h * 0.34f;
        // Icon radius is 15% of the panel height, capped at 34 px.
        float r = Math.min(34, h * 0.15f);
        p.halo(cx, cy, 90f, 74f, t.cor(), 0.24f);
        for (int i = 0; i < 16; i++) {
            // Sixteen rays evenly spaced by 2π/16 share one slowly advancing base angle from
            // q.giro. Even rays reach 2r and odd ones 1.7r, and all start at 1.35r.
            double ang = q.giro(30000, 0.1f) + Math.PI * 2 * i / 16;
            float cos = (float) Math.cos(ang);
            float sin = (float) Math.sin(ang);
            float r2 = r * (i % 2 == 0 ? 2f : 1.7f);
            Kit.seg(p, cx + cos * (r * 1.35f), cy + sin * (r * 1.35f),
                    cx + cos * r2, cy + sin * r2, 0.9f, SintoniaCores.alfa(0xFF7FD4FF, 0.3f));
        }
        NoPintor.forma(p, "ultimate", cx, cy, r, SintoniaCores.mix(0xFF0C151E, t.cor(), 0.35f));
        NoPintor.contorno(p, "ultimate", cx, cy, r, 1.6f, 0xFFEBC568);
        Kit.brilho(p, cx, cy, r * 0.55f, 0xFFFFFFFF);

        // Text width leaves 30 px on each side and is capped at 380 px. Text starts at 63% of the
        // panel height.
        int txtW = Math.min(380, w - 60);
        int txtY = Math.round(y + h * 0.63f);
        Kit.paragrafoCentro(p, q.t("sagaui.ult.oque"), cx, txtY, txtW, 2, 1f, 0xFFE4EDF3);
        // Without temII the only message is the missing rite, linked to "rito". Otherwise the text
        // depends on whether the view is active.
        if (!t.temII()) {
            FaltaPintor.grande(q, Math.round(cx), txtY + 28, txtW,
                    List.of(new FaltaPintor.Falta(q.t("sagaui.falta.rito"), false, "rito")));
        } else {
            Kit.paragrafoCentro(p, q.t(t.v().ativa() ? "sagaui.arvore.sem_raca" : "sagaui.arvore.esperando"),
                    cx, txtY + 30, txtW, 2, 0.9f, 0xFF8C9DAC);
        }
    }

    // ==================== Lista de tecnicas ====================

    /**
     * Cor de leitura do estado, usada pela lista e pela ficha.
     */
    public static int corEstado(UltimatesVista.Cartao c) {
        // The switch is exhaustive over Estado. PRONTA and DISPONIVEL share gold, and CHEGANDO and
        // DEMONSTRACAO share blue.
        return switch (c.estado()) {
            case DESLIGADA -> 0xFFE58A80;
            case EQUIPADA -> 0xFF92CBA8;
            case PRONTA, DISPONIVEL -> 0xFFEBC568;
            case CHEGANDO, DEMONSTRACAO -> 0xFF7FD4FF;
            case TRANCADA -> 0xFF647686;
        };
    }

    /**
     * Texto do estado do cartao, usado pela lista e pela ficha.
     */
    public static String textoEstado(Quadro q, UltimatesVista.Cartao c, EquiparPintor.Slots slots) {
        // Only DISPONIVEL formats an argument (the node cost). EQUIPADA delegates to onde to name
        // the slot.
        return switch (c.estado()) {
            case DESLIGADA -> q.t("sagaui.ult.desligada");
            case EQUIPADA -> onde(q, c, slots);
            case PRONTA -> q.t("sagaui.ult.estado.pronta");
            case DISPONIVEL -> q.t("sagaui.ult.estado.disponivel", c.no().custo());
            case CHEGANDO -> q.t("sagaui.ult.estado.chegando");
            case DEMONSTRACAO -> q.t("sagaui.ult.estado.demonstracao");
            case TRANCADA -> q.t("sagaui.ult.estado.trancada");
        };
    }

    /**
     * Em que slot a tecnica esta: pagina e tecla, ou pagina e posicao quando nao ha tecla.
     */
    private static String onde(Quadro q, UltimatesVista.Cartao c, EquiparPintor.Slots slots) {
        // Slots come in pages of four. Slot 5 gives page 2, position 2. With key "R" that slot
        // reads with page 2 and "R", a page-1 slot shows only its key, and an empty key falls back
        // to page and position.
        int slot = c.t().slot();
        int pagina = slot / 4 + 1;
        String tecla = slots.tecla(slot);
        if (tecla.isEmpty()) return q.t("sagaui.ult.estado.equipada.slot", pagina, slot % 4 + 1);
        return pagina == 1 ? q.t("sagaui.ult.estado.equipada", tecla)
                : q.t("sagaui.ult.estado.equipada.pagina", pagina, tecla);
    }

    /**
     * Stacks the cards top to bottom in list order, inserting a header before the race group and
     * before the common group.
     */
    private static void cartoes(Quadro q, Tela t, UltimatesVista.Cartao sel, int x, int y, int w, int h) {
        Pincel p = q.p;
        List<UltimatesVista.Cartao> ls = t.v().cartoes();
        // A altura do cartao nao e fixa: e repartida para a lista inteira caber na coluna.
        int daRaca = t.v().daRaca();
        // One group for the first daRaca race cards, and one more when any common cards follow
        // them.
        int grupos = (daRaca > 0 ? 1 : 0) + (ls.size() > daRaca ? 1 : 0);
        int folga = 4;
        int total = ls.size();
        // Divides the column height among all cards after removing headers, the 3 px group
        // separator and the inter-card gaps, then clamps the result to 16..150. For h=400 with 6
        // cards in one group: (400-12-0-20)/6=61. The caller guarantees total is never zero.
        int alt = Math.max(16, Math.min(150,
                (h - grupos * ROTULO - (grupos > 1 ? 3 : 0) - (total - grupos) * folga) / total));

        int cy = y;
        for (int i = 0; i < total; i++) {
            UltimatesVista.Cartao c = ls.get(i);
            // A header is drawn at index 0, and again at a common card that follows a race card.
            boolean novoGrupo = i == 0 || (c.comum() && !ls.get(i - 1).comum());
            if (novoGrupo) {
                // At a group change the 4 px gap added after the previous card is trimmed to 3 px.
                if (i > 0) cy += 3 - folga;
                int cor = c.comum() ? 0xFF7FD4FF : 0xFFEBC568;
                Kit.encaixa(p, Kit.maiusculas(q.t(c.comum() ? "sagaui.ult.grupo.todas" : "sagaui.ult.grupo.raca")),
                        x + 2, cy + 2.4f, w - 4, 0.7f, SintoniaCores.mix(0xFF8C9DAC, cor, 0.5f), 0);
                cy += ROTULO;
            }
            cartao(q, t, c, c == sel, x, cy, w, alt);
            cy += alt + folga;
        }
    }

    /**
     * Draws one card. Cards under 34 px tall become compact: a single-line name and a status dot,
     * with the full status moved into a hover tooltip.
     */
    private static void cartao(Quadro q, Tela t, UltimatesVista.Cartao c, boolean escolhido,
                               int x, int y, int w, int h) {
        Pincel p = q.p;
        boolean hover = q.sobre(x, y, w, h);
        boolean viva = c.viva();
        boolean compacta = h < 34;

        // Tecnicas comuns usam cor propria; as da raca, a cor do personagem.
        int bruta = c.comum() ? 0xFF7FD4FF : t.cor();
        int bordaC = c.comum() ? 0xFFEBC568 : t.borda();
        int cor = Kit.legivel(bruta);
        Kit.cartao(p, x, y, w, h, cor, hover || escolhido);

        if (escolhido) {
            p.gradH(x + 1, y + 1, x + w - 1, y + h - 1,
                    SintoniaCores.alfa(bruta, 0.30f), SintoniaCores.alfa(bruta, 0.06f));
            p.anel(x, y, w, h, 6, SintoniaCores.alfa(cor, 0.95f));
            float meio = y + h / 2f;
            // The selected card gets a small pointer triangle on its right edge, which bobs unless
            // reduced motion is on.
            Kit.tri(p, x + w, meio - 4.5f, x + w + 5 - 1 + (q.reduzido ? 0 : q.onda(1400, 0) * 0.8f),
                    meio, x + w, meio + 4.5f, cor);
        } else if (viva) {
            Kit.banho(p, x, y, w, h, bruta, 0.16f);
        }

        // Icone = o mesmo no da arvore, em miniatura.
        float r = compacta ? h * 0.38f : Math.min(26, Math.min(h * 0.36f, w * 0.12f));
        float nx = x + 8 + r * 1.1f;
        float ny = y + h / 2f;
        Long novoLib = t.novos().get("lib:" + c.id());
        Long novoEq = t.novos().get("eq:" + c.id());
        // Pop-in: within 420 ms of a lib or eq timestamp the icon scale rises from 0.78 toward 1
        // along Kit.mola. When both are recent, the eq value is computed last and wins.
        float nova = 1;
        if (!q.reduzido) {
            for (Long quando : new Long[]{novoLib, novoEq}) {
                if (quando == null) continue;
                float idade = Kit.limita((q.agora - quando) / 420f);
                if (idade < 1) nova = 0.78f + 0.22f * Kit.mola(idade);
            }
        }

        // Only live cards glow, and only when selected or hovered.
        if (viva && (escolhido || hover)) p.halo(nx, ny, r * 1.9f, r * 1.8f, bruta, 0.34f);

        // A escala do icone ancora no centro do no.
        float encolhe = nova;
        // The hover enlargement of 6% multiplies with the pop-in scale.
        if (hover && !q.reduzido) encolhe *= 1.06f;
        // The node is wrapped in a Runnable so p.escala can scale it around (nx, ny). When the
        // scale is exactly 1 it is drawn directly.
        Runnable n = () -> {
            NoPintor.no(p, c.id(), "ultimate", nx, ny, r, bruta, bordaC, estadoNo(c),
                    c.equipada() ? 1 : 0,
                    c.estado() == UltimatesVista.Estado.DISPONIVEL ? q.onda(1700, 0.6f) : 0,
                    c.ligada(),
                    hover || escolhido ? (q.reduzido ? -1 : q.agora) : -1L,
                    q.giro(6000, 0));
            NoPintor.selo(p, nx, ny, r, "ultimate", estadoNo(c),
                    c.equipada() ? 1 : 0, c.ligada());
        };
        if (encolhe != 1) p.escala(nx, ny, encolhe, n);
        else n.run();

        // Faiscas de tecnica recem-liberada ou recem-equipada.
        for (Long quando : new Long[]{novoLib, novoEq}) {
            if (quando == null || q.reduzido) continue;
            Kit.faiscas(p, nx, ny, r * 2.4f, 14, Kit.limita((q.agora - quando) / 1100f),
                    quando.equals(novoLib) ? 0xFFEBC568 : 0xFF92CBA8);
        }

        // The text column starts right of the icon and ends 8 px before the card edge.
        int tx = Math.round(nx + r * 1.1f + 7);
        int tw = x + w - 8 - tx;
        int llBord = corEstado(c);
        String nome = ArvorePintor.nome(q, c.no());
        // The no-PvP label is skipped on compact cards, and its width is reserved only when it is
        // shown.
        String selo = c.semPvp() && !compacta ? q.t("sagaui.arvore.sem_pvp") : "";
        int selw = selo.isEmpty() ? 0 : Kit.larguraEtiqueta(p, selo);
        int body = escolhido ? 0xFFFFFFFF : c.viva() ? 0xFFE4EDF3 : 0xFF8B9AA7;

        if (compacta) {
            Kit.encaixa(p, nome, tx, ny - 3.4f, tw - 9, 0.88f, body, 0);
            Kit.disco(p, x + w - 9, ny, 2.4f, llBord);
        } else {
            // escalaCerta picks a scale that fits the name in two lines, starting from 1.08 on
            // cards at least 70 px tall. The line count is then recomputed at that scale.
            float esc = Kit.escalaCerta(p, nome, tw, 2, h >= 70 ? 1.08f : 0.95f);
            int linhas = Math.min(2, Kit.quebrar(p, nome, tw / esc).size());

            String familia = c.familia().isEmpty() ? "" : familia(q, c.familia());
            boolean temFamilia = !familia.isEmpty() || selw > 0;

            float lh = Kit.entrelinha(esc);
            // The name lines, an optional 10 px family row and a 9 px status row are centred as
            // one block on the card's middle.
            float altBloco = linhas * lh + (temFamilia ? 10 : 0) + 9;
            float ty = ny - altBloco / 2f + 0.6f;
            Kit.paragrafo(p, nome, tx, ty, tw, 2, esc, body, false);
            float fy = ty + linhas * lh + 0.4f;

            if (temFamilia) {
                if (!familia.isEmpty())
                    Kit.encaixa(p, familia, tx, fy, tw - (selw > 0 ? selw + 4 : 0), 0.75f,
                            viva ? SintoniaCores.mix(0xFF8C9DAC, cor, 0.55f) : 0xFF6A7986, 0);
                // The no-PvP label sits at the text start when there is no family, and otherwise
                // is right-aligned so the family text can use the width before it.
                if (selw > 0)
                    Kit.etiqueta(p, familia.isEmpty() ? tx : x + w - selw - 7, Math.round(fy - 1.4f),
                            selo, 0xFFE58A80, false);
                fy += 10;
            }
            Kit.disco(p, tx + 2.4f, fy + 3, 2.1f, llBord);
            String texto = textoEstado(q, c, t.slots());
            // Texto curto quando o estado equipado nao cabe no cartao.
            if (c.estado() == UltimatesVista.Estado.EQUIPADA
                    && p.largura(texto) * 0.68f > tw - 7)
                texto = q.t("sagaui.ult.estado.equipada.curta");
            Kit.encaixa(p, texto, tx + 7, fy, tw - 7, 0.75f, llBord, 0);
        }

        // The selected card registers no ESCOLHER zone, so clicking it again does nothing.
        if (!escolhido) q.zona(x, y, w, h, ESCOLHER, c.id());
        // Compact cards hide the status text, so the tooltip joins the name and the status on two
        // lines.
        if (hover && compacta) q.dica(nome + "\n" + textoEstado(q, c, t.slots()), x + w / 2, y);
    }

    private static String estadoNo(UltimatesVista.Cartao c) {
        // Tecnica ja obtida aparece como liberada, seja qual for o estado do no.
        return c.t().tem() ? "liberado" : c.no().estado();
    }

    public static String familia(Quadro q, String codigo) {
        // Both family lookups try the divine-ultimates key before the generic Saga key.
        return q.t.primeira("ultimates_divinas.familia." + codigo, "sagaui.ult.familia." + codigo);
    }

    public static String familiaDesc(Quadro q, String codigo) {
        return q.t.primeira("ultimates_divinas.familia." + codigo + ".desc", "sagaui.ult.familia." + codigo + ".desc");
    }

    // ==================== Ficha ====================

    private static void ficha(Quadro q, Tela t, UltimatesVista.Cartao c, int x, int y, int w, int h) {
        Pincel p = q.p;
        int bruta = c.comum() ? 0xFF7FD4FF : t.cor();
        int cor = Kit.legivel(bruta);
        int y0 = y;
        Kit.cartao(p, x, y, w, h, cor, false);
        p.gradV(x + 1, y + 1, x + w - 1, y + 40,
                SintoniaCores.alfa(bruta, c.viva() ? 0.18f : 0.08f), SintoniaCores.alfa(bruta, 0f));

        // Sheets taller than 330 px use larger paddings, fonts, fact boxes and seal strip.
        boolean grande = h > 330;
        int pad = 9;
        int ix = x + pad;
        int iw = w - pad * 2;

        int iy = y0 + (grande ? 10 : 7);
        String anel = q.t("sagaui.arvore.anel", new String[]{"", "I", "II", "III", "IV"}[Math.max(1, Math.min(4, c.no().anel()))]);
        int aw = Math.round(p.largura(anel) * 0.75f);
        // The ring label is right-aligned at the top-right corner, and aw keeps the title from
        // running under it.
        p.textoEscala(anel, x + w - 8, iy + 1.4f, 0.75f, 0xFF8C9DAC, false, 2);

        // Kit.paragrafo returns the height it used, which moves iy below the title.
        iy += Kit.paragrafo(p, ArvorePintor.nome(q, c.no()), ix, iy, iw - aw - 6, 2,
                grande ? 1.25f : 1.05f, 0xFFFFFFFF, false) + (grande ? 4 : 2);

        int llBord = corEstado(c);
        Kit.disco(p, ix + 2.5f, iy + 3.2f, 2.3f, llBord);
        Kit.encaixa(p, textoEstado(q, c, t.slots()),
                ix + 8, iy, iw - 8, 0.82f, llBord, 0);
        iy += grande ? 14 : 11;

        int FH = grande ? 30 : 24;
        // iy advances only when fatos actually drew at least one box.
        if (fatos(q, c, ix, iy, iw, FH, cor)) iy += FH + (grande ? 8 : 5);

        int fim = y + h - pad + 2;
        boolean aberta = aberta(t.gaveta(), c);
        // by is the top of whatever occupies the bottom. An open drawer takes alturaGaveta(h)
        // above fim; otherwise rodape draws the buttons and returns the topmost y it used.
        int by = aberta ? fim - alturaGaveta(h) : rodape(q, t, c, ix, fim, iw);

        // Selo Divino ganha faixa propria quando ainda sobra espaco para os blocos.
        int SH = grande ? 15 : 13;
        int folgaSelo = grande ? 6 : 4;
        // The seal strip is shown only when the seal applies to this id and at least 64 px would
        // still remain for the blocks. For example, with by=500, iy=200, a closed drawer and a
        // large sheet: 500-6-200-15-6=273.
        if (t.selo().vale(c.id())
                && by - (aberta ? 4 : 6) - iy - SH - folgaSelo >= 64) {
            int ys = iy;
            // ys copies iy because the lambda needs an effectively final value and iy is
            // reassigned right after.
            q.entrar(1, () -> selo(q, t.selo(), c.id(), ix, ys, iw, SH));
            iy += SH + folgaSelo;
        }

        // Blocks stop 4 px above an open drawer and 6 px above the footer.
        blocos(q, t, c, ix, iy, iw, by - (aberta ? 4 : 6) - iy, cor, grande, aberta);

        if (aberta) gaveta(q, t.gaveta(), t.slots(), ix, by, iw, fim - by, bruta);
    }

    /**
     * Hover glow per technique id, kept across frames so the seal strip can fade in and out.
     */
    private static final Map<String, Brilho> SELO_HOVER = new HashMap<>();

    /** Intensidade do hover de um selo e o instante em que foi atualizada. */
    private static final class Brilho {
        float intensidade;
        long instante;

        Brilho(long instante) {
            this.instante = instante;
        }
    }

    /*
     * Aproxima atual de alvo com decaimento exponencial, subindo mais rapido do que desce.
     * Com movimento reduzido ou intervalo invalido, vai direto ao alvo.
     */
    static float suave(float atual, float alvo, float dt, boolean reduzido) {
        // A zero or negative interval, an interval over one second, or reduced motion snaps
        // straight to the target. Otherwise one step from 0 toward 1 with dt=16 gives
        // 1-exp(-16/90), about 0.163. Falling uses 180, so it takes twice as long.
        if (reduzido || dt <= 0 || dt > 1000) return alvo;
        float meiaVida = alvo > atual ? 90f : 180f;
        return atual + (alvo - atual) * (1f - (float) Math.exp(-dt / meiaVida));
    }

    /** Faixa do Selo Divino: losango, titulo e numeros PvE/PvP, acesa pelo hover. */
    private static void selo(Quadro q, SeloDivino divino, String id, int x, int y, int w, int h) {
        Pincel p = q.p;
        boolean hover = q.sobre(x, y, w, h);

        // A new entry starts with instante set to now, so its first dt is 0 and suave snaps to the
        // current target.
        Brilho br = SELO_HOVER.computeIfAbsent(id, k -> new Brilho(q.agora));
        // Once the map passes 64 entries, every entry except the current id is dropped; dropped
        // ids are recreated at zero glow when drawn again.
        if (SELO_HOVER.size() > 64) SELO_HOVER.keySet().removeIf(k -> !k.equals(id));
        br.intensidade = suave(br.intensidade, hover ? 1f : 0f, q.agora - br.instante, q.reduzido);
        br.instante = q.agora;
        float pulso = br.intensidade;

        int selo = 0xFFFFC83D;
        int luz = 0xFFFFFFFF;
        p.gradH(x, y, x + w, y + h, SintoniaCores.alfa(selo, 0.20f + 0.16f * pulso),
                SintoniaCores.alfa(selo, 0.03f + 0.05f * pulso));
        p.fill(x, y, x + w, y + 1, SintoniaCores.alfa(selo, 0.35f + 0.35f * pulso));
        p.fill(x, y + h - 1, x + w, y + h, SintoniaCores.alfa(selo, 0.18f + 0.20f * pulso));
        p.fill(x, y, x + 2, y + h, selo);
        if (!q.reduzido) {
            // A slanted sheen sweeps across the strip every 3600 ms, from 14 px before the left
            // edge to 14 px past the right. Its ends are clipped to the strip, and it is skipped
            // once fully clipped.
            float passo = x - 14 + (q.agora % 3600) / 3600f * (w + 28);
            float ax = Math.max(x + 2, passo);
            float bx = Math.min(x + w, passo + 10);
            if (bx > ax) p.quad(ax, y + 1, bx, y + 1, Math.max(x + 2, bx - 4), y + h - 1,
                    Math.max(x + 2, ax - 4), y + h - 1, SintoniaCores.alfa(luz, 0.07f + 0.06f * pulso));
        }

        float lx = x + 8.5f;
        float ly = y + h / 2f;
        // The diamond grows by up to 0.6 px with the glow, and its inner half brightens toward
        // white.
        float r = h * 0.30f + pulso * 0.6f;
        p.quad(lx, ly - r, lx + r, ly, lx, ly + r, lx - r, ly, selo);
        p.quad(lx, ly - r * 0.5f, lx + r * 0.5f, ly, lx, ly + r * 0.5f, lx - r * 0.5f, ly,
                SintoniaCores.mix(selo, luz, 0.55f + 0.45f * pulso));

        String tit = Kit.maiusculas(q.t("sagaui.ult.divino.nome"));
        float tEsc = 0.78f;
        float ty = ly - 3.6f;
        // The title takes at most 45% of the strip width.
        float twNome = Math.min(w * 0.45f, p.largura(tit) * tEsc);
        Kit.encaixa(p, tit, x + 15, ty, Math.round(twNome) + 1, tEsc,
                SintoniaCores.mix(selo, luz, 0.15f + 0.45f * pulso), 0);

        String ganho = divino.ganhoTexto(id);
        String nums = q.t("sagaui.ult.divino.nums", SeloDivino.pct(divino.pve()),
                SeloDivino.pct(divino.pvp()));
        String linha = nums + (ganho.isEmpty() ? "" : "  " + q.t("sagaui.ult.divino.ganho", ganho));
        // The PvE/PvP numbers and the optional gain are right-aligned in what remains after the
        // diamond, the title and a 10 px gap. They are skipped when 20 px or less is left.
        int avail = Math.round(w - 15 - twNome - 10);
        if (avail > 20) Kit.encaixa(p, linha, x + w - 4, ty + 0.4f, avail, 0.70f,
                SintoniaCores.mix(0xFFE8D9A8, luz, 0.50f * pulso), 2);

        if (hover) q.dica(q.t("sagaui.ult.divino.dica",
                SeloDivino.pct(divino.pve()), SeloDivino.pct(divino.pvp())), x + w / 2, y);
    }

    /** Esta aberta? So quando a tecnica da gaveta e a escolhida e ela ainda pode ser equipada. */
    public static boolean aberta(EquiparPintor.Gaveta g, UltimatesVista.Cartao c) {
        return g != null && c != null && g.tecnica().equals(c.tecnica()) && c.podeEquipar();
    }

    /** Altura da gaveta: cresce com o quadro. */
    public static int alturaGaveta(int h) {
        // The drawer takes 42% of the sheet height, capped at 140 and never below
        // EquiparPintor.alturaMinima(). For h=300 that is 126; for h=400 it is 168, capped to 140.
        return Math.max(EquiparPintor.alturaMinima(), Math.min(140, Math.round(h * 0.42f)));
    }

    /*
     * Marca a area da gaveta como zona sem acao e desenha a gaveta por cima.
     */
    public static void gaveta(Quadro q, EquiparPintor.Gaveta g, EquiparPintor.Slots slots,
                              int x, int y, int w, int h, int cor) {
        // The empty-action zone covers the drawer plus 4 px at each side and 3 px below, and is
        // registered before the drawer draws.
        q.zona(x - 4, y, w + 8, h + 3, "", "");
        EquiparPintor.desenhar(q, g, slots, x, y, w, h, cor);
    }

    /**
     * Ate tres blocos de fatos: familia, custo em barras e recarga. Devolve false quando
     * nenhum deles existe.
     */
    private static boolean fatos(Quadro q, UltimatesVista.Cartao c, int x, int y, int w, int h, int cor) {
        Pincel p = q.p;
        boolean temFamilia = !c.familia().isEmpty();
        boolean temBarras = c.t().barras() > 0;
        boolean temRecarga = c.t().recargaS() > 0;
        int n = (temFamilia ? 1 : 0) + (temBarras ? 1 : 0) + (temRecarga ? 1 : 0);
        if (n == 0) return false;

        // Present boxes share the width equally with 4 px between them. For w=322 and three boxes
        // each is (322-8)/3=104.
        int fw = (w - (n - 1) * 4) / n;
        int fx = x;
        if (temFamilia) {
            boolean sobe = fundoFato(q, fx, y, fw, h, "sagaui.ult.fato.familia");
            Kit.encaixa(p, familia(q, c.familia()), fx + fw / 2f, y + h - 10.4f,
                    fw - 8, 0.95f, sobe ? 0xFFFFFFFF : cor, 1);
            if (sobe) q.dica(familiaDesc(q, c.familia()), fx + fw / 2, y);
            // The family box links to the Saga help entry on families.
            q.zona(fx, y, fw, h, "saga_ir", Ir.como("ultimates.familia"));
            fx += fw + 4;
        }

        if (temBarras) {
            boolean sobe = fundoFato(q, fx, y, fw, h, "sagaui.ult.fato.custo");
            // At most 8 bars are drawn, while the tooltip states the real count. Cell width fits
            // the box within 4..9 px. For fw=104 and 3 bars: 94/3-2=29, capped to 9.
            int ponto = Math.min(8, c.t().barras());
            // As barras se espremem para caber no bloco.
            int cel = Math.max(4, Math.min(9, (fw - 10) / ponto - 2));
            // Centres the bar row, whose total width is ponto*(cel+2)-2.
            float bx = fx + fw / 2f - (ponto * (cel + 2) - 2) / 2f;
            for (int i = 0; i < ponto; i++) {
                float bb = bx + i * (cel + 2);
                // Each bar is a slanted gold quad with a thin lighter strip along its top edge.
                p.quad(bb + 1.5f, y + h - 10, bb + cel + 1, y + h - 10,
                        bb + cel - 1, y + h - 5, bb - 0.5f, y + h - 5, 0xFFEBC568);
                p.quad(bb + 1.5f, y + h - 10, bb + cel + 1, y + h - 10,
                        bb + cel + 0.6f, y + h - 9, bb + 1.1f, y + h - 9, 0x80FFFFFF);
            }
            if (sobe) q.dica(q.t("sagaui.ult.fato.custo.dica", c.t().barras()), fx + fw / 2, y);
            fx += fw + 4;
        }

        if (temRecarga) {
            boolean sobe = fundoFato(q, fx, y, fw, h, "sagaui.ult.fato.recarga");
            String seg = q.t("sagaui.num.seg", Numeros.num(q.t, c.t().recargaS()));
            // The clock icon sits just left of the centred seconds text, offset by half the text's
            // scaled width.
            Kit.relogioIcone(p, fx + fw / 2f - p.largura(seg) * 0.95f / 2f - 2.5f, y + h - 7.4f, 3.2f, 0xFF8C9DAC);
            p.textoEscala(seg, fx + fw / 2f + 3.5f, y + h - 10.6f, 0.95f, 0xFFE4EDF3, false, 1);
            if (sobe) q.dica(q.t("sagaui.ult.fato.recarga.dica"), fx + fw / 2, y);
        }
        return true;
    }

    /** Caixa de um fato com seu rotulo; devolve se o mouse esta sobre ela. */
    private static boolean fundoFato(Quadro q, int x, int y, int w, int h, String chave) {
        // Draws the box background and its centred uppercase label, returning the hover flag so
        // the caller can pick text colour and tooltip.
        boolean sobre = q.sobre(x, y, w, h);
        Kit.fundo(q.p, x, y, w, h, sobre);
        Kit.encaixa(q.p, Kit.maiusculas(q.t(chave)), x + w / 2f, y + 3.2f, w - 6, 0.70f, 0xFF8C9DAC, 1);
        return sobre;
    }

    // ==================== Blocos ====================

    /** Um bloco da ficha: icone, titulo e corpo. */
    private record Bloco(String id, String titulo, String texto, int cor, String rotulo, String destino) {
    }

    /**
     * Blocos da ficha: o que faz, o ato, o que fica e o choque. A fonte encolhe ate caber
     * e a folga entre blocos sai da sobra; com a gaveta aberta, os ultimos blocos saem se
     * ainda assim nao couberem.
     */
    private static void blocos(Quadro q, Tela t, UltimatesVista.Cartao c, int x, int y, int w, int h,
                               int cor, boolean grande, boolean aberta) {
        Pincel p = q.p;
        // Per-technique text is looked up under this prefix first, with ato and choque falling
        // back to shared keys.
        String pre = "ultimates_divinas." + c.id();

        List<Bloco> lista = new ArrayList<>(4);

        // The description comes from the divine table, else from the tree node. It has no title
        // and is omitted when both are empty.
        String faz = q.t.primeira(pre + ".faz");
        if (faz.isEmpty()) faz = ArvorePintor.desc(q, c.no());
        if (!faz.isEmpty()) lista.add(new Bloco("", "", faz, 0, "", ""));

        // The ato link points to Ir.forma(2) when temII is set, and to the rite otherwise.
        String onde = t.temII() ? Ir.forma(2) : "rito";
        lista.add(new Bloco("ato", q.t("sagaui.ult.ato.titulo",
                q.t.primeira("ultimates_divinas.ato.nome", "sagaui.ult.ato")),
                q.t.primeira(pre + ".ato", "ultimates_divinas.ato.desc", "sagaui.ult.ato.geral"),
                0xFFEBC568, Ir.rotulo(q, onde), onde));

        String fica = q.t.primeira(pre + ".fica");
        if (!fica.isEmpty()) lista.add(new Bloco("fica", q.t("sagaui.ult.fica"), fica, cor, "",
                Ir.como("ultimates.fica")));

        lista.add(new Bloco("choque", q.t.primeira("ultimates_divinas.choque.nome", "sagaui.ult.choque"),
                q.t.primeira(pre + ".choque", "ultimates_divinas.choque.desc", "sagaui.ult.choque.geral"),
                0xFF7FD4FF, "", Ir.como("ultimates.choque")));

        int gap = 4;
        float fonte = grande ? 1f : 0.92f;
        while (fonte > 0.70f && altura(p, lista, w, fonte, gap) > h) fonte -= 0.04f;
        fonte = Math.max(fonte, 0.70f);
        // Only with the drawer open are trailing blocks removed, and at least one block is always
        // kept.
        if (aberta) while (lista.size() > 1 && altura(p, lista, w, fonte, gap) > h) lista.remove(lista.size() - 1);

        int usada = altura(p, lista, w, fonte, gap);
        // Leftover height is split over size+1 gaps and capped at 12 px (7 on small sheets). For
        // h=300 and usada=240 with 4 blocks: 60/5=12.
        int sobra = lista.isEmpty() ? 0 : Math.max(0, Math.min(grande ? 12 : 7, (h - usada) / (lista.size() + 1)));
        // Overflow of more than 1 px is reported through Kit.estouro when a listener is set, with
        // the technique id and the heights.
        if (usada > h + 1 && Kit.estouro != null)
            Kit.estouro.accept("ficha de " + c.id() + " [" + usada + " em " + h + " px]");

        // The first block is pushed down by 40% of the per-gap leftover.
        float by = y + sobra * 0.4f;
        for (Bloco b : lista) {
            if (!b.titulo().isEmpty()) {
                // A divider is drawn above each titled block, raised by a third of the leftover.
                Kit.fio(p, x - 4, Math.round(by) - 2 - sobra / 3, w + 8, SintoniaCores.alfa(0xFF2A3E50, 0.55f));
                ComoIcone.entrada(p, "ultimates", b.id(), x + 4, by + 3.6f, 3.8f, b.cor());
                int go = 0;
                // Link priority for the title row: an explicit label, else a tree node named in
                // the text, else a "?" icon. go is the width taken from the title.
                ArvoreVista.No citado = b.rotulo().isEmpty() ? citado(q, t.v(), b.texto()) : null;
                if (!b.rotulo().isEmpty()) go = Ir.link(q, x + w, by + 0.7f, b.rotulo(), b.destino(), 0.75f);
                else if (citado != null) go = Ir.link(q, x + w, by + 0.7f, ArvorePintor.nome(q, citado), Ir.no(citado.id()), 0.75f);
                else go = interroga(q, x + w, by, b.destino());
                Kit.encaixa(p, b.titulo(), x + 11, by + 0.4f, w - 15 - go, 0.80f,
                        SintoniaCores.clarear(b.cor(), 0.20f), 0);
                by += 10;
            }
            by += Kit.paragrafo(p, b.texto(), x, by, w, 12, fonte,
                    b.titulo().isEmpty() ? 0xFFE4EDF3 : SintoniaCores.mix(0xFF8C9DAC, 0xFFE4EDF3, 0.7f), true) + gap + sobra;
        }
    }

    /*
     * Um no da arvore citado pelo nome no texto do bloco vira link para ele. So casa nomes
     * com mais de tres letras, entre os nos que a propria vista traz.
     */
    private static ArvoreVista.No citado(Quadro q, UltimatesVista v, String texto) {
        // The first node in v.outros order whose display name appears as a plain substring wins.
        for (ArvoreVista.No n : v.outros()) {
            String nome = ArvorePintor.nome(q, n);
            if (nome.length() > 3 && texto.contains(nome)) return n;
        }
        return null;
    }

    /**
     * Measures the blocks as blocos draws them, without the leftover: 10 px per title plus
     * paragraph height, with gaps only between blocks. An empty list gives 0.
     */
    private static int altura(Pincel p, List<Bloco> ls, int w, float esc, int gap) {
        int h = 0;
        for (Bloco b : ls)
            h += (b.titulo().isEmpty() ? 0 : 10)
                    + Kit.alturaParagrafo(p, b.texto(), w, 12, esc) + gap;
        return Math.max(0, h - gap);
    }

    /** Um "?" que leva ao destino do bloco; devolve a largura ocupada. */
    private static int interroga(Quadro q, int x, float y, String destino) {
        Pincel p = q.p;
        // The 10x10 box sits left of x, and the return of 12 includes a 2 px margin.
        int bx = x - 10;
        int by = Math.round(y) - 1;
        boolean hover = q.sobre(bx, by, 10, 10);
        p.plate(bx, by, 10, 10, 3, hover ? 0xFF2F556C : 0xFF1B2D3C);
        p.textoEscala("?", bx + 5.4f, by + 2.0f, 0.8f, hover ? 0xFFFFFFFF : 0xFF7FD4FF, false, 1);
        if (hover) q.dica(Ir.rotulo(q, destino), bx + 5, by);
        q.zona(bx, by, 10, 10, "saga_ir", destino);
        return 12;
    }

    // ==================== Rodape ====================

    private static int rodape(Quadro q, Tela t, UltimatesVista.Cartao c, int x, int y, int w) {
        Pincel p = q.p;
        UltimatesVista.Estado es = c.estado();
        String alvo = Ir.no(c.id());
        y -= BOTAO;

        if (c.t().tem()) {
            // Tecnica obtida: equipar ao lado de ir a arvore.
            int fw = Math.max(70, Math.round(w * 0.42f));
            int ew = w - fw - 4;
            botaoEquipar(q, c, x, y, ew, BOTAO, t.ocupado());
            Kit.botao(p, x + ew + 4, y, fw, BOTAO, q.t("sagaui.ult.ver_arvore"),
                    q.sobre(x + ew + 4, y, fw, BOTAO), 0xFF7FD4FF, true);
            q.zona(x + ew + 4, y, fw, BOTAO, "saga_ir", alvo);
            return y;
        }

        // Without the technique, one full-width button leads to its tree node, labelled with the
        // cost when it can be learned.
        if (es == UltimatesVista.Estado.DISPONIVEL) {
            Kit.botaoForte(q, x, y, w, BOTAO, q.t("sagaui.ult.aprender", c.no().custo()), 0xFFEBC568, true);
        } else {
            Kit.botaoForte(q, x, y, w, BOTAO, q.t("sagaui.ult.ver_arvore"), 0xFF7FD4FF, true);
        }
        q.zona(x, y, w, BOTAO, "saga_ir", alvo);
        // Leaves 3 px between the button and the requirement list above it.
        y -= 3;

        List<FaltaPintor.Falta> falta = new ArrayList<>();
        // States add explanatory requirements. TRANCADA lists each node requirement with its own
        // destination, and falls back to a generic locked line when there are none. Other states
        // add nothing.
        switch (es) {
            case DISPONIVEL -> falta.add(new FaltaPintor.Falta(q.t("sagaui.ult.falta.aprender"), false, alvo));
            case CHEGANDO -> falta.add(new FaltaPintor.Falta(q.t("sagaui.ult.falta.lista"), false, ""));
            case DEMONSTRACAO -> falta.add(new FaltaPintor.Falta(q.t("sagaui.ult.falta.demo"), false, alvo));
            case TRANCADA -> {
                for (String f : c.no().falta())
                    falta.add(new FaltaPintor.Falta(ArvorePintor.falta(q, f), false, ArvorePintor.destino(f)));
                if (falta.isEmpty()) falta.add(new FaltaPintor.Falta(q.t("arvore.estado.trancado"), false, alvo));
            }
            default -> {
            }
        }
        // With no requirements the footer top is the button row. Otherwise it is 1 px above the
        // drawn list.
        return falta.isEmpty() ? y : FaltaPintor.desenhar(q, x, y, w, falta, 3) - 1;
    }

    /**
     * Botao de equipar, ou de trocar quando ja equipada. Sem poder equipar, ou com acao
     * pendente, fica desabilitado e mostra uma dica.
     */
    public static void botaoEquipar(Quadro q, UltimatesVista.Cartao c, int x, int y, int w, int h,
                                    boolean ocupado) {
        // Enabled only when the card can be equipped and no action is pending. Only then is the
        // "ult_equipar" zone registered with the technique. A hovered disabled button explains the
        // wait, or the switched-off state.
        boolean hab = c.podeEquipar() && !ocupado;
        if (c.equipada()) {
            Kit.botao(q.p, x, y, w, h, q.t("sagaui.ult.trocar"),
                    hab && q.sobre(x, y, w, h), 0xFFEBC568, hab);
        } else {
            Kit.botaoForte(q, x, y, w, h, q.t("sagaui.ult.equipar"), 0xFFEBC568, hab);
        }
        if (hab) q.zona(x, y, w, h, "ult_equipar", c.tecnica());
        else if (q.sobre(x, y, w, h))
            q.dica(q.t(c.podeEquipar() ? "sagaui.aguarde" : "sagaui.ult.desligada.dica"), x + w / 2, y);
    }
}

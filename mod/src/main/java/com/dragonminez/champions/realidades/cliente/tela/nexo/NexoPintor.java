/*
 * Draws the realidade choice screen and returns the clickable rectangles for the current frame.
 * desenhar is the entry point. It lays out a header, a strip about the next realidade (proxima),
 * up to three option cards, a deadline bar and two buttons. It uses origem for placement and
 * builds one Fileira per row so that every card's text fits CH. When Estado records a swap, the
 * previous options crack and fade while the new ones cascade in. After a pick, the chosen card
 * plays escolhida and the others shatter through estilhaco and cacosCarta. Every animation is a
 * pure function of agora minus the timestamps held in Estado, so redrawing at any time gives a
 * consistent frame.
 */
package com.dragonminez.champions.realidades.cliente.tela.nexo;

import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class NexoPintor {

    /**
     * Card size and spacing shared by layout, hit targets and the fit test. fileira shrinks card
     * content until altura reports at most CH for every option.
     */
    public static final int CW = 136;
    public static final int CH = 182;
    public static final int GAP = 12;
    /**
     * Height of the next-realidade strip; it also pushes the card row down and defines escT, the
     * ceiling used by escolhida.
     */
    static final int PROXIMA_H = 26;
    /**
     * Length of the post-pick animation; desenhar divides agora minus escolhidaEm by it to get
     * progress from 0 to 1.
     */
    public static final long ESCOLHA_MS = 450;
    /**
     * The old row is drawn only for TROCA_SAI_MS after trocaEm, while the new row starts its
     * cascade TROCA_ENTRA_MS after trocaEm, so the two overlap by 70.
     */
    static final long TROCA_SAI_MS = 220;
    static final long TROCA_ENTRA_MS = 150;

    private NexoPintor() {}

    /**
     * Mutable screen state filled in by the caller; the fields holding -1 (trocaEm, escolhidaEm,
     * escolhida, foco) mean "not set". Times are compared against agora in desenhar.
     */
    public static final class Estado {
        public RealidadesEscolhaS2C escolha;
        public RealidadesEscolhaS2C anterior;
        public long abriu;
        /**
         * When this is at least 0, the new cards cascade from trocaEm + TROCA_ENTRA_MS instead of
         * abriu + 90, and the old row may still be drawing.
         */
        public long trocaEm = -1;
        public long escolhidaEm = -1;
        public int escolhida = -1;
        public int foco = -1;
        public long prazoLocal;
        public long prazoTotal = 1;
        public boolean trocaPedida;

        /**
         * At most three cards are drawn even if more options are present; with no escolha this
         * gives 0.
         */
        public int n() { return escolha == null ? 0 : Math.min(3, escolha.opcoes.size()); }
        /**
         * escolhida is an index into escolha.opcoes, so any value from 0 up counts as a pick.
         */
        public boolean escolheu() { return escolhida >= 0; }
    }

    /**
     * Returns {left x of the first card, card top y, total row width, top of a 360-tall content
     * block}. Example: n = 3 gives cs = 3*136 + 2*12 = 432, so w = 800 yields x = 184; h = 600
     * gives top = 120 and a card y of 120 + 26 + 80 = 226. When h < 360, top clamps to 0.
     */
    static int[] origem(int w, int h, int n) {
        int cs = n * CW + Math.max(0, n - 1) * GAP;
        int top = Math.max(0, (h - 360) / 2);
        return new int[]{(w - cs) / 2, top + PROXIMA_H + 80, cs, top};
    }

    /**
     * Renders one frame for time agora and returns the hit targets; hoverId only controls button
     * highlight. It returns an empty list when there is no state or no escolha. Cards add targets
     * only while nothing is chosen and only after their entrance has begun.
     */
    public static List<VistaRl.Alvo> desenhar(PincelRl rl, Textos t, int w, int h, Estado e,
                                              long agora, String hoverId) {

        List<VistaRl.Alvo> alvos = new ArrayList<>();
        if (e == null || e.escolha == null) return alvos;
        // Reduced-motion flag: in this mode slides, lifts, rotations and cracks are skipped, and
        // the opening fade is shorter.
        boolean rm = rl.reduzido();
        int n = e.n();
        // Math.max(1, n) keeps a one-card width for the strip and buttons when there are no
        // options.
        int[] or = origem(w, h, Math.max(1, n));
        int sx = or[0], cardY = or[1], cs = or[2], topo = or[3];
        float mx = w / 2f;

        // cabA fades the whole screen in from abriu. selA starts fading it out 320 after
        // escolhidaEm and finishes 130 later. fxA multiplies both and scales nearly every alpha
        // below, so the pick fade-out ends at 450, matching ESCOLHA_MS.
        float cabA = rm ? TemaRl.suave((agora - e.abriu) / 160f)
                : TemaRl.sai((agora - e.abriu) / 320f);
        float selA = e.escolheu() ? 1f - TemaRl.suave((agora - e.escolhidaEm - 320) / 130f) : 1f;
        float fxA = cabA * selA;

        PecasNexo.veu(rl, w, h, -2065153, fxA);
        // Crack growth for the decoration under the header; it grows over 900 after opening and is
        // shown fully grown in reduced mode.
        float hintP = rm ? 1f : TemaRl.sai((agora - e.abriu) / 900f);
        rl.comAlfa(fxA, () -> Formas.rachaduras(rl, 321472L, mx, topo + CH - 2, 300f, 11, hintP,
                TemaRl.alfa(-2065153, 0.07f)));

        // The header fades in over 260 while sliding from 6 above down to its rest position over
        // 320.
        float chA = rm ? fxA : fxA * TemaRl.sai((agora - e.abriu) / 260f);
        float chDy = rm ? 0f : (1f - TemaRl.sai((agora - e.abriu) / 320f)) * -6f;
        rl.desloca(0f, chDy, () ->
                PecasNexo.cabecalho(rl, t.t("realidades.ui.nexo.rotulo"), t.t("realidades.ui.nexo.titulo"),
                        mx, topo + 40, -867585, -1325720, 8014352, chA, 2f, w - 40));
        // The strip is at least 384 wide and spans the card row. With cs = 432 it starts at sx and
        // uses width 432; with one card (cs = 136) it starts at mx - 192 and uses 384.
        proxima(rl, t, e.escolha.proximaRealidade,
                Math.min(sx, Math.round(mx - 192f)), topo + 75, Math.max(384, cs),
                TemaRl.cascata(agora, e.abriu + 60, 0, rm) * fxA);

        // Once a card is picked, focus is dropped so no card lifts and the pick button disables.
        int foco = e.escolheu() ? -1 : e.foco;

        // The outgoing row keeps its own count, origem and Fileira, so its cards look exactly as
        // before the swap while they fade, sink by 10*t² and crack.
        if (e.anterior != null && e.trocaEm >= 0 && agora - e.trocaEm < TROCA_SAI_MS) {
            float sairT = (agora - e.trocaEm) / (float) TROCA_SAI_MS;
            int na = Math.min(3, e.anterior.opcoes.size());
            int[] or0 = origem(w, h, Math.max(1, na));
            Fileira fa = fileira(rl, t, e.anterior.opcoes.subList(0, na), e.anterior.proximaRealidade);
            // Old cards are drawn with zero hover and add no hit targets.
            for (int i = 0; i < na; i++) {
                RealidadesEscolhaS2C.Opcao op = e.anterior.opcoes.get(i);
                int ax = or0[0] + i * (CW + GAP);
                final float sIn = sairT;
                final int idx = i;
                rl.comAlfa(fxA * (1f - TemaRl.suave(sairT)), () ->
                        rl.desloca(0f, rm ? 0f : 10f * sIn * sIn, () -> {
                    carta(rl, t, op, e.anterior.proximaRealidade, fa, ax, cardY, 0f, false, agora, idx + 1);
                    // The crack seed is derived from the card's x, so each old card keeps the same
                    // crack pattern on every frame of the exit.
                    if (!rm) Formas.rachaduras(rl, 0x77A1L + ax, ax + CW / 2f, cardY + CH * 0.4f,
                            CW * 0.8f, 7, TemaRl.sai(sIn * 1.6f), TemaRl.alfa(-1, 0.55f));
                }));
            }
        }

        // One Fileira is measured per frame from the shown options, so all cards share a name
        // scale, niche height and description scale.
        Fileira fi = fileira(rl, t, e.escolha.opcoes.subList(0, n), e.escolha.proximaRealidade);

        // escT is the bottom of the next strip plus one pixel; escolhida uses it to limit how high
        // the chosen card may jump.
        int escT = topo + 75 + PROXIMA_H + 1;
        for (int i = 0; i < n; i++) {
            RealidadesEscolhaS2C.Opcao op = e.escolha.opcoes.get(i);
            int ax = sx + i * (CW + GAP);
            // Staggered entrance progress by index i, measured from the swap if there was one,
            // otherwise from opening.
            float ent = TemaRl.cascata(agora, e.trocaEm >= 0 ? e.trocaEm + TROCA_ENTRA_MS
                    : e.abriu + 90, i, rm);
            // A card whose entrance has not started is skipped entirely, including its hit target,
            // so it cannot be clicked before it appears.
            if (ent <= 0.001f) continue;
            boolean f = foco == i;
            // After a pick, sab runs from 0 to 1 over ESCOLHA_MS. The chosen index plays escolhida
            // and every other card shatters, and none of them gets a target.
            if (e.escolheu()) {
                float sab = Math.min(1f, (agora - e.escolhidaEm) / (float) ESCOLHA_MS);
                if (i == e.escolhida) escolhida(rl, t, op, e.escolha.proximaRealidade, fi, ax, cardY, escT, sab, agora, fxA, rm, i);
                else estilhaco(rl, t, op, e.escolha.proximaRealidade, fi, ax, cardY, sab, agora, fxA, rm, i);
                continue;
            }
            // Cards rise from 18 below as the spring value reaches 1; the focused card is lifted a
            // further 4.
            float off = rm ? 0f : (1f - TemaRl.mola(ent)) * 18f;
            float lift = f ? (rm ? 0f : -4f) : 0f;
            final int idx = i;
            rl.comAlfa(fxA * Math.min(1f, ent * 1.4f), () ->
                    rl.desloca(0f, off + lift, () ->
                    carta(rl, t, op, e.escolha.proximaRealidade, fi, ax, cardY, f ? 1f : 0f,
                            false, agora, idx + 1)));
            // The target reaches 4 above the card so the lifted focused card stays fully
            // clickable.
            alvos.add(new VistaRl.Alvo("nexo:carta:" + i, new int[]{ax, cardY - 4, CW, CH + 4}));
        }

        // The deadline bar and both buttons share one alpha whose cascade starts 300 after
        // opening.
        float prAlfa = fxA * TemaRl.cascata(agora, e.abriu + 300, 0, rm);
        int prY = cardY + CH + 9;
        PecasNexo.prazo(rl, t, sx, prY, cs, e.prazoLocal - agora, e.prazoTotal,
                -2065153, agora, prAlfa);
        int bY = prY + 8;
        // Two 104-wide buttons are centered with an 8 gap: bx0 = mx - 108, and the second starts
        // at mx + 4.
        int bW = 104, bH = 18, bGap = 8, bx0 = Math.round(mx - bW - bGap / 2f);
        int left = e.escolha.trocasRestantes;
        // Swap needs trocas left, no pick yet and no pending request (trocaPedida). Pick needs a
        // focused card and no pick yet.
        boolean podeT = left > 0 && !e.escolheu() && !e.trocaPedida;
        boolean podeP = foco >= 0 && !e.escolheu();
        rl.comAlfa(prAlfa, () -> {
            String trocar = t.t("realidades.ui.nexo.trocar", left);
            // The hover glow is shown only when hoverId matches and the button is enabled, so a
            // disabled button never highlights.
            TemaRl.botao(rl, bx0, bY, bW, bH, "", "nexo:trocar".equals(hoverId) && podeT ? 1f : 0f, false, podeT, -7024670);
            PecasNexo.tecla(rl, "R", bx0 + 11, bY + bH / 2f, 5f, podeT ? -7024670 : -10588548,
                    "nexo:trocar".equals(hoverId) && podeT ? 1f : 0f);
            rl.texto(rl.caber(trocar, bW - 26), bx0 + bW / 2f + 7f, bY + 5.5f,
                    podeT ? -1774093 : -10588548, false, 1);
            int px = bx0 + bW + bGap;
            String pegar = t.t("realidades.ui.nexo.pegar");
            TemaRl.botao(rl, px, bY, bW, bH, "", "nexo:pegar".equals(hoverId) && podeP ? 1f : 0f, podeP, podeP, -1325720);
            rl.texto(rl.caber(pegar, bW - 26), px + bW / 2f + 7f, bY + 5.5f,
                    podeP ? -6237 : -10588548, false, 1);
            // The key cap shows the 1-based number of the focused card, matching the numbers drawn
            // on the cards.
            PecasNexo.tecla(rl, podeP ? Integer.toString(foco + 1) : "", px + 11, bY + bH / 2f, 5f,
                    podeP ? -1325720 : -10588548, podeP ? 1f : 0f);
            TemaRl.rotulo(rl, t.t("realidades.ui.nexo.teclas"), mx, bY + bH + 7, -7561812, 1);
        });
        // Button targets are returned while no pick exists even if a button is drawn disabled, so
        // clicks on a disabled button still map to its id.
        if (!e.escolheu()) {
            alvos.add(new VistaRl.Alvo("nexo:trocar", new int[]{bx0, bY, bW, bH}));
            alvos.add(new VistaRl.Alvo("nexo:pegar", new int[]{bx0 + bW + bGap, bY, bW, bH}));
        }
        return alvos;
    }

    /**
     * Draws the next-realidade strip. It does nothing when nearly transparent or when proximaId is
     * null or empty. If ConteudoCliente has no Info for the id, the id itself becomes the title
     * and only the bare label is shown.
     */
    static void proxima(PincelRl rl, Textos t, String proximaId, int x, int y, int w, float alpha) {
        if (alpha <= 0.01f || proximaId == null || proximaId.isEmpty()) return;
        ConteudoCliente.Info pr = ConteudoCliente.info(proximaId);
        int h = PROXIMA_H;
        // An errante realidade gets a fixed accent colour; otherwise the accent comes from its
        // route, and "magia" is used when the route is empty.
        String rota = pr != null && !pr.rota().isEmpty() ? pr.rota() : "";
        int rc = pr != null && pr.errante() ? -4653070
                : TemaRl.corRota(rota.isEmpty() ? "magia" : rota);
        rl.comAlfa(alpha, () -> {
            rl.plate(x, y, w, h, 4, -368439016);
            String foto = pr == null ? "" : pr.foto();
            int pw = 104;
            // The photo fills the left 104 columns only when a path is given and rl.existe
            // confirms it; otherwise a gradient in the accent colour takes its place.
            if (!foto.isEmpty() && rl.existe(foto)) {
                rl.recorte(x + 1, y + 1, pw, h - 2, () ->
                        rl.foto(foto, x + 1, y + 1, pw, h - 2,
                                0.5f, 0.45f, 1.05f, -419430401));
                rl.gradH(x + pw - 46, y + 1, x + pw + 1, y + h - 1,
                        659736, -16117480);
                rl.gradH(x + 1, y + 1, x + 30, y + h - 1, TemaRl.alfa(TemaRl.escurecer(rc, 0.5f), 0.45f), 0);
            } else {
                rl.gradH(x + 1, y + 1, x + pw + 1, y + h - 1, TemaRl.alfa(TemaRl.escurecer(rc, 0.55f), 0.85f), 659736);
            }
            rl.fill(x, y + 4, x + 1, y + h - 4, rc);
            rl.fill(x + 6, y, x + 40, y + 1, TemaRl.alfa(rc, 0.8f));
            int dx = x + pw - 18;
            String numero;
            // Label priority is verdadeiro, then fim, then errante, then a positive posicao, and
            // finally the bare label.
            if (pr == null) numero = t.t("realidades.ui.nexo.proxima");
            else if (pr.verdadeiro()) numero = t.t("realidades.ui.nexo.proxima") + " · " + t.t("realidades.ui.verdadeiro");
            else if (pr.fim()) numero = t.t("realidades.ui.nexo.proxima") + " · " + t.t("realidades.ui.mapa.posicao_final");
            else if (pr.errante()) numero = t.t("realidades.ui.nexo.proxima") + " · " + t.t("realidades.ui.mapa.errante");
            else numero = pr.posicao() > 0
                    ? t.t("realidades.ui.nexo.proxima") + " · " + t.t("realidades.ui.mapa.posicao", pr.posicao())
                    : t.t("realidades.ui.nexo.proxima");
            // The right column shows the rule when there is one, otherwise the boss; these strings
            // only size the column, and the drawing below repeats the same choice.
            String regraTexto = pr == null || pr.regra().isEmpty() ? "" : t.ou("realidades.regra." + pr.regra() + ".nome", pr.regra());
            String chefeTexto = pr == null || pr.chefeNome().isEmpty() ? "" : t.ou(pr.chefeNome(), pr.chefe());
            String direitaRotulo = !regraTexto.isEmpty() ? t.t("realidades.ui.nexo.regra") : t.t("realidades.ui.mapa.chefe");
            String direitaValor = !regraTexto.isEmpty() ? regraTexto : chefeTexto;
            // The right column width is the wider of label and value plus 30, clamped to 110..190;
            // an empty value gives 110. Example: label 60 and value 100 give 130, so sep = x + w -
            // 130.
            int sep = x + w - Math.max(110, Math.min(190,
                    direitaValor.isEmpty() ? 0 : Math.max(TemaRl.larguraRotulo(rl, direitaRotulo), rl.largura(direitaValor)) + 30));
            Formas.poligono(rl, new float[]{dx - 7, dx - 3, dx - 7},
                    new float[]{y + 4.5f, y + 7.5f, y + 10.5f}, rc);
            TemaRl.rotulo(rl, numero, dx, y + 5, TemaRl.clarear(rc, 0.25f), 0);

            String titulo = pr == null ? proximaId : t.ou(pr.titulo(), proximaId);
            // The title gets the space from dx up to 6 before sep. If it is too wide, it is drawn
            // at 0.75 scale and trimmed to tw/0.75 unscaled width, which fills the same space.
            int tw = sep - dx - 6;
            if (rl.largura(titulo) <= tw) rl.texto(titulo, dx, y + 14, -6237, true, 0);
            else rl.textoEscala(rl.caber(titulo, Math.round(tw / 0.75f)), dx, y + 15, 0.75f, -6237, true, 0);
            rl.fill(sep, y + 5, sep + 1, y + h - 5, 713858476);
            String regra = pr == null ? "" : pr.regra();
            int rx = sep + 8;
            if (!regra.isEmpty()) {
                Icones.regra(rl, regra, rx + 6, y + h / 2f, 6.5f, -2065153);
                TemaRl.rotulo(rl, t.t("realidades.ui.nexo.regra"), rx + 16, y + 5, -2065153, 0);
                rl.texto(rl.caber(t.ou("realidades.regra." + regra + ".nome", regra),
                        x + w - rx - 22), rx + 16, y + 14, -1774093, false, 0);
            } else if (pr != null && !pr.chefeNome().isEmpty()) {
                Icones.coroa(rl, rx + 6, y + h / 2f, 5f, -1325720);
                TemaRl.rotulo(rl, t.t("realidades.ui.mapa.chefe"), rx + 16, y + 5, -1325720, 0);
                rl.texto(rl.caber(t.ou(pr.chefeNome(), pr.chefe()), x + w - rx - 22), rx + 16, y + 14,
                        -1774093, false, 0);
            }
        });
    }

    /**
     * Layout chosen once per row and shared by every card in it. escNome and linhasNome give the
     * name scale and line count, where 0 lines means plain wrapped text. alturaNome is the name
     * block height, nicho the icon niche height and kDesc the description scale. linhaDesc is 7
     * when descriptions are shrunk, else 9.
     */
    static final class Fileira {
        float escNome = 1.5f;
        int linhasNome = 1;
        int alturaNome;
        int nicho = 52;
        float kDesc = 1.0f;
        int linhaDesc() { return kDesc < 1f ? 7 : 9; }
    }

    /**
     * Pairs of {niche height, description percent}, ordered from roomiest to tightest; fileira
     * takes the first pair where every card fits.
     */
    static final int[][] FOLGAS = {
            {52, 100}, {44, 100}, {36, 100}, {30, 100}, {36, 75}, {30, 75}, {24, 75}};

    static String nomeDe(Textos t, RealidadesEscolhaS2C.Opcao op) {
        // Falls back to the raw prototype id when no translation exists.
        return t.ou("realidades.prototipo." + op.prototipoId() + ".nome", op.prototipoId());
    }

    /**
     * Picks the largest name scale at which every name fits on one line (1.5, 1.25, 1.0). Failing
     * that, it tries two lines at 1.25 or 1.0. Then it steps through FOLGAS until altura fits CH
     * for all options. One long name therefore shrinks the names on every card.
     */
    static Fileira fileira(PincelRl rl, Textos t, List<RealidadesEscolhaS2C.Opcao> opcoes, String proximaId) {
        Fileira r = new Fileira();
        int nw = CW - 14;

        // Reset to 0 so that 0 afterwards signals that no single-line scale fitted.
        r.linhasNome = 0;
        float[] niveis = {1.5f, 1.25f, 1.0f};
        for (float sc : niveis) {
            boolean ok = true;
            for (RealidadesEscolhaS2C.Opcao op : opcoes)
                ok &= PecasNexo.escalaBoa(rl, nomeDe(t, op), nw, sc) > 0f;
            if (ok) { r.escNome = sc; r.linhasNome = 1; break; }
        }
        if (r.linhasNome == 0) {
            for (float sc : new float[]{1.25f, 1.0f}) {
                boolean ok = true;
                for (RealidadesEscolhaS2C.Opcao op : opcoes) {
                    List<String> ls = linhasTitulo(rl, nomeDe(t, op), nw, sc);
                    // A two-line scale is accepted only if every name wraps into at most two lines
                    // and each line passes escalaBoa.
                    ok &= ls.size() <= 2;
                    for (String l : ls) ok &= PecasNexo.escalaBoa(rl, l, nw, sc) > 0f;
                }
                if (ok) { r.escNome = sc; r.linhasNome = 2; break; }
            }
        }
        if (r.linhasNome > 0) {
            int maxAsc = 0;
            for (RealidadesEscolhaS2C.Opcao op : opcoes)
                for (String l : linhasTitulo(rl, nomeDe(t, op), nw, r.escNome))
                    maxAsc = Math.max(maxAsc, Math.round(8f * PecasNexo.efetiva(rl, l, r.escNome)));
            // Height comes from the tallest effective ascent. Example: an effective scale of 1.5
            // gives maxAsc 12, so one line needs 16 and two lines need 2*(12+1) + 3 = 29.
            r.alturaNome = r.linhasNome == 1 ? maxAsc + 4 : 2 * (maxAsc + 1) + 3;
        } else {
            // Fixed height for the fallback where names wrap as plain text in nomeCarta.
            r.alturaNome = 21;
        }

        // If no pair fits, the loop ends on the last one, {24, 75}, and the card may overflow CH.
        for (int[] folga : FOLGAS) {
            r.nicho = folga[0];
            r.kDesc = folga[1] / 100f;
            boolean ok = true;
            for (RealidadesEscolhaS2C.Opcao op : opcoes) ok &= altura(rl, t, op, r) <= CH;
            if (ok) break;
        }
        return r;
    }

    /**
     * Greedy word wrap: words are appended while the title width at escala stays within largura. A
     * single word wider than largura still gets its own line because the width check needs a
     * non-empty line. An empty title gives an empty list. Each line then passes through
     * PecasNexo.solta.
     */
    static List<String> linhasTitulo(PincelRl rl, String titulo, int largura, float escala) {
        List<String> out = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        for (String p : PecasNexo.palavras(titulo)) {
            String tentativa = atual.length() == 0 ? p : atual + " " + p;
            if (atual.length() != 0 && rl.larguraTitulo(tentativa, escala) > largura) {
                out.add(atual.toString());
                atual.setLength(0);
                atual.append(p);
            } else {
                atual.setLength(0);
                atual.append(tentativa);
            }
        }
        if (atual.length() > 0) out.add(atual.toString());
        out.replaceAll(PecasNexo::solta);
        return out;
    }

    /**
     * The 22 matches carta's niche top (y + 22), and the name starts 6 below the niche. With nicho
     * 52 this gives 80.
     */
    static int topoNome(Fileira r) { return 22 + r.nicho + 6; }

    record Texto(List<String> desc, List<List<String>> mk) {}

    /**
     * Builds the wrapped description and the MK II/III effect lines for one option. altura and
     * carta both call it, so measured and drawn heights agree. An MK line appears only below level
     * 4, when op.mk() reaches 2 or 3, and when its translation is non-empty.
     */
    static Texto texto(PincelRl rl, Textos t, RealidadesEscolhaS2C.Opcao op, Fileira r) {
        int cw = CW - 14;
        boolean final0 = op.nivel() >= 4;
        List<List<String>> mk = new ArrayList<>();
        String[][] romas = {{"II", "realidades.prototipo." + op.prototipoId() + ".mk2"},
                {"III", "realidades.prototipo." + op.prototipoId() + ".mk3"}};
        for (int i = 0; i < 2; i++) {
            if (final0 || op.mk() < i + 2) continue;
            String ef = t.ou(romas[i][1], "");
            if (!ef.isEmpty()) mk.add(PecasNexo.linhas(rl, t.t("realidades.ui.nexo.mk", romas[i][0], ef), cw - 8f, 0.75f));
        }
        String desc = t.ou("realidades.prototipo." + op.prototipoId() + ".desc", "");
        return new Texto(PecasNexo.linhas(rl, desc, cw - 2f, r.kDesc), mk);
    }

    /**
     * Predicts card content height using the same terms carta uses. Example: nicho 52, alturaNome
     * 16 and 4 description lines at 9 give 80 + 16 + 5 + 36 + 2 = 139; a 2-line MK block adds 16
     * and combina adds 23, for 178. The final 7 makes 185, over 182, so fileira moves to the next
     * FOLGAS pair.
     */
    static int altura(PincelRl rl, Textos t, RealidadesEscolhaS2C.Opcao op, Fileira r) {
        Texto tx = texto(rl, t, op, r);
        int desc = topoNome(r) + r.alturaNome + 5 + tx.desc().size() * r.linhaDesc() + 2;
        for (List<String> m : tx.mk()) desc += m.size() * 7 + 2;
        if (op.combinaComProxima()) desc += 23;
        return desc + 7;
    }

    /**
     * Draws one card at x, y. hover from 0 to 1 blends the plate colour and strengthens border,
     * halo and icon. escolhida brightens the icon, and atalho greater than 0 draws that number as
     * a key cap. Vertical placement follows the Fileira, so it must be the one built from the same
     * option list.
     */
    static void carta(PincelRl rl, Textos t, RealidadesEscolhaS2C.Opcao op, String proximaId, Fileira r,
                      int x, int y, float hover, boolean escolhida, long agora, int atalho) {
        boolean rm = rl.reduzido();
        boolean final0 = op.nivel() >= 4;
        int rc = Icones.corNivel(op.nivel());

        rl.plate(x, y, CW, CH, 6, TemaRl.mix(-233957341, -166255050, hover));
        rl.gradV(x + 1, y + 1, x + CW - 1, y + 70, TemaRl.alfa(rc, 0.1f + 0.06f * hover), 0);

        // Level 4 and above gets a diagonal sheen that crosses from x + 42 to x + 120 every 3200;
        // its alpha follows sin, so it is invisible at both ends.
        if (final0 && !rm) {
            float sw = agora % 3200 / 3200f;
            float sx = x + 42 + sw * (CW - 58);
            Formas.poligono(rl, new float[]{sx, sx + 14, sx + 14 - 40, sx - 40},
                    new float[]{y + 2, y + 2, y + CH - 2, y + CH - 2},
                    TemaRl.alfa(-1, 0.06f * (float) Math.sin(Math.PI * sw)));
        }
        bordas(rl, x, y, CW, CH, rc, 0.45f + 0.5f * hover, final0, agora);
        if (hover > 0.01f) rl.halo(x + CW / 2f, y + CH / 2f, CW * 0.75f, CH * 0.6f, rc, 0.1f * hover);

        if (atalho > 0) PecasNexo.tecla(rl, Integer.toString(atalho), x + 12, y + 12, 6f, rc, hover);
        // The level is clamped to 1..4 before building the translation key.
        String nivelTxt = t.t("realidades.prototipo.nivel." + Math.max(1, Math.min(4, op.nivel())));
        int nW = TemaRl.larguraRotulo(rl, nivelTxt) + 10;
        int nx = x + CW - nW - 7;
        rl.plate(nx, y + 6, nW, 11, 2, TemaRl.alfa(TemaRl.escurecer(rc, 0.7f), 0.95f));
        rl.fill(nx + 1, y + 8, nx + 2, y + 15, rc);
        TemaRl.rotulo(rl, nivelTxt, nx + nW / 2f + 1, y + 9, TemaRl.clarear(rc, 0.35f), 1);

        // k scales niche decorations relative to the roomiest niche of 52; at nicho 24, k is about
        // 0.46. Below 44 the layout turns compact and the MK marker moves to the right side.
        int nichoX = x + 8, nichoY = y + 22, nichoW = CW - 16, nichoH = r.nicho;
        float k = nichoH / 52f;
        boolean compacto = nichoH < 44;
        rl.plate(nichoX, nichoY, nichoW, nichoH, 3, -804844526);
        rl.gradV(nichoX + 1, nichoY + nichoH / 2, nichoX + nichoW - 1, nichoY + nichoH - 1, 0,
                TemaRl.alfa(TemaRl.escurecer(rc, 0.3f), 0.22f));
        float cx = x + CW / 2f, cy = nichoY + nichoH / 2f - (compacto ? 0 : 2);
        rl.halo(cx, cy, 40f * k, 26f * k, rc, 0.3f + 0.25f * hover);
        if (!rm) {
            // Two flares turn in opposite directions at different speeds, completing a turn of the
            // first every 9000; in reduced mode a single static flare is drawn instead.
            float giro = agora % 9000 / 9000f * (float) Math.PI * 2f;
            rl.gira(cx, cy, giro, () -> Formas.lampejo(rl, cx, cy, 25 * k, TemaRl.alfa(rc, 0.1f + 0.08f * hover)));
            rl.gira(cx, cy, -giro * 0.6f + 0.4f, () -> Formas.lampejo(rl, cx, cy, 18 * k, TemaRl.alfa(rc, 0.08f)));
        } else {
            Formas.lampejo(rl, cx, cy, 22 * k, TemaRl.alfa(rc, 0.1f));
        }
        Formas.anel(rl, cx, cy, 21 * k, Math.max(rl.px(), 0.6f), TemaRl.alfa(rc, 0.22f + 0.2f * hover));

        // The icon size never drops below 0.62 of its base, however small the niche.
        Icones.prototipo(rl, op.prototipoId(), op.nivel(), cx, cy, (15f + 1.2f * hover) * Math.max(0.62f, k), (escolhida ? 1f : 0.35f) + 0.4f * hover);

        float my = nichoY + nichoH - (compacto ? 4.5f : 6f), mx = compacto ? x + CW - 30 : cx;
        if (final0) {
            for (int i = 0; i < 3; i++)
                Formas.lampejo(rl, mx - 9 + i * 9, my, i == 1 ? 3.2f : 2.4f, TemaRl.alfa(rc, 0.9f));
        } else {
            // Filled diamonds show mk clamped to 1..3, and the third one has its own colour; empty
            // slots draw as outlines. total centres "MK" plus three diamonds on mx.
            int duro = Math.max(1, Math.min(3, op.mk()));
            String rt = "MK";
            float rs = 0.75f, rw = rl.largura(rt) * rs, sep = 4f, ds = 2.4f, spc = 7f;
            float total = rw + sep + 3 * spc - 2f;
            float sx = mx - total / 2f;
            rl.textoEscala(rt, sx, my - 3, rs, -7561812, false, 0);
            float dInico = sx + rw + sep + 2f;
            for (int i = 0; i < 3; i++) {
                float dx = dInico + i * spc;
                if (i < duro) Formas.losango(rl, dx, my, ds, ds, i == 2 ? -1325720 : -867585);
                else Formas.losangoAro(rl, dx, my, ds, ds, 0.6f, TemaRl.alfa(-7561812, 0.7f));
            }
        }

        int nomeY = y + topoNome(r);
        // Name colour: one colour for level 4 and above, another for level 3, and a third below
        // that.
        int nc = final0 ? -4653070 : op.nivel() >= 3 ? -6237 : -1325720;
        nomeCarta(rl, nomeDe(t, op), x + CW / 2f, nomeY, CW - 14, nc, r);
        int fy = nomeY + r.alturaNome;
        rl.fill(x + 14, fy, x + CW - 14, fy + 1, TemaRl.alfa(rc, 0.22f));

        int ty = fy + 5, ox = x + 8, carimbosH = 0;
        Texto tx = texto(rl, t, op, r);
        for (String l : tx.desc()) {
            if (r.kDesc < 1f) rl.textoEscala(l, ox, ty, r.kDesc, -3549472, false, 0);
            else rl.texto(l, ox, ty, -3549472, false, 0);
            ty += r.linhaDesc();
        }
        // The footer sits 7 above the card bottom; when the option combines with the next
        // realidade, a 20-high box plus a 3 gap is reserved above it.
        int rodape = y + CH - 7;
        if (op.combinaComProxima()) {
            int cH = 20;
            rodape -= cH + 3;
            combina(rl, t, proximaId, x + 7, rodape + 3, CW - 14, cH, agora);
        }
        for (List<String> m : tx.mk()) carimbosH += m.size() * 7 + 2;
        // MK blocks are bottom-aligned against the footer but never start less than 2 below the
        // description.
        int carimboY = Math.max(ty + 2, rodape - carimbosH);
        for (List<String> m : tx.mk()) {
            Formas.poligono(rl, new float[]{ox + 2, ox + 5, ox - 1}, new float[]{carimboY + 0.5f, carimboY + 4.5f, carimboY + 4.5f}, -2065153);
            for (String l : m) {
                rl.textoEscala(l, ox + 8, carimboY, 0.75f, -867585, false, 0);
                carimboY += 7;
            }
            carimboY += 2;
        }
    }

    /**
     * Draws the name within alturaNome using the row's scale. With linhasNome 0 it wraps plain
     * text at 9 per line and centres the block vertically. Otherwise lines are centred
     * horizontally as titles, and a single line in a two-line row is shifted down half a step.
     * Example: alturaNome 29 gives a step of 13 and an offset of 6.
     */
    static void nomeCarta(PincelRl rl, String nome, float cx, int topoY, int caixaW, int cor, Fileira r) {
        if (r.linhasNome == 0) {
            List<String> ls = PecasNexo.linhas(rl, nome, caixaW, 1f);
            int y = topoY + Math.max(0, (r.alturaNome - 3 - ls.size() * 9) / 2);
            for (String l : ls) { rl.texto(l, cx, y, cor, true, 1); y += 9; }
            return;
        }
        List<String> ls = linhasTitulo(rl, nome, caixaW, r.escNome);
        int passo = r.linhasNome == 1 ? r.alturaNome - 4 : (r.alturaNome - 3) / 2;
        int y = topoY + (r.linhasNome == 2 && ls.size() == 1 ? passo / 2 : 0);
        for (String l : ls) {
            rl.titulo(l, cx - rl.larguraTitulo(l, r.escNome) / 2f, y, r.escNome, cor, 1.0f, 3810312);
            y += passo;
        }
    }

    /**
     * Shows that the option combines with the next realidade, naming its rule or a final-text
     * label when no rule exists. The effect text drops to 0.75 scale when wider than w - 19, and
     * the glow pulses over time.
     */
    static void combina(PincelRl rl, Textos t, String proximaId, int x, int y, int w, int h, long agora) {
        ConteudoCliente.Info pr = ConteudoCliente.info(proximaId);
        String regra = pr == null ? "" : pr.regra();
        String efeito = regra.isEmpty() ? t.t("realidades.ui.nexo.combina.final")
                : t.ou("realidades.regra." + regra + ".nome", regra);
        float p = TemaRl.pulso(agora, 0.8f, rl.reduzido());
        rl.plate(x, y, w, h, 3, -265678280);
        rl.halo(x + w / 2f, y + h / 2f, w * 0.6f, h, -2065153, 0.06f + 0.06f * p);
        rl.fill(x, y + 3, x + 1, y + h - 3, -2065153);
        Formas.lampejo(rl, x + 8, y + h / 2f, 4.5f, TemaRl.alfa(-867585, 0.75f + 0.25f * p));
        TemaRl.rotulo(rl, t.t("realidades.ui.nexo.combina"), x + 15, y + 3, -2065153, 0);
        if (rl.largura(efeito) <= w - 19) rl.texto(efeito, x + 15, y + 10.5f, -1774093, false, 0);
        else rl.textoEscala(rl.caber(efeito, Math.round((w - 19) / 0.75f)), x + 15, y + 11.5f, 0.75f, -1774093, false, 0);
    }

    /**
     * Draws card edges. Level 4 and above cycles four colours every 4000 and blends neighbours by
     * the fraction. Example: t = 5000 gives ph = 1.0, so a0 is tres[1] with no blend. Other levels
     * use one colour with a different strength per edge and the bottom strongest.
     */
    static void bordas(PincelRl rl, int x, int y, int w, int h, int rc, float k, boolean final0, long t) {
        if (final0) {
            int[] tres = {-4653070, -2065153, -1325720, -7024670};
            float ph = rl.reduzido() ? 0f : t % 4000 / 4000f * tres.length;
            int a0 = tres[(int) ph % 4], a1 = tres[((int) ph + 1) % 4];
            int a2 = tres[((int) ph + 2) % 4], a3 = tres[((int) ph + 3) % 4];
            float ff = ph % 1f;
            int c1 = TemaRl.mix(a0, a1, ff), c2 = TemaRl.mix(a2, a3, ff);
            rl.gradH(x + 6, y, x + w - 2, y + 1, TemaRl.alfa(c1, k + 0.2f), TemaRl.alfa(c2, k + 0.2f));
            rl.gradV(x, y + 6, x + 1, y + h - 2, TemaRl.alfa(c1, k + 0.15f), TemaRl.alfa(c2, k + 0.15f));
            rl.gradV(x + w - 1, y + 2, x + w, y + h - 6, TemaRl.alfa(c2, k + 0.15f), TemaRl.alfa(c1, k + 0.15f));
            rl.gradH(x + 2, y + h - 1, x + w - 6, y + h, TemaRl.alfa(c2, k + 0.25f), TemaRl.alfa(c1, k + 0.25f));
            if (!rl.reduzido()) {
                // A light runs clockwise around the perimeter every 2600: per is the distance
                // travelled along top, right, bottom and then left.
                float per = t % 2600 / 2600f * (2 * (w + h));
                float lx, ly;
                if (per < w) { lx = x + per; ly = y; }
                else if (per < w + h) { lx = x + w; ly = y + (per - w); }
                else if (per < 2 * w + h) { lx = x + w - (per - w - h); ly = y + h; }
                else { lx = x; ly = y + h - (per - 2 * w - h); }
                rl.halo(lx, ly, 10, 10, -1, 0.5f);
            }
            Formas.poligono(rl, new float[]{x, x + 6, x}, new float[]{y, y, y + 6}, TemaRl.alfa(c1, 0.9f));
        } else {
            rl.fill(x + 6, y, x + w - 2, y + 1, TemaRl.alfa(rc, k));
            rl.fill(x, y + 6, x + 1, y + h - 2, TemaRl.alfa(rc, k * 0.85f));
            rl.fill(x + w - 1, y + 2, x + w, y + h - 6, TemaRl.alfa(rc, k * 0.6f));
            rl.fill(x + 2, y + h - 1, x + w - 6, y + h, TemaRl.alfa(rc, Math.min(1f, k + 0.2f)));
            Formas.poligono(rl, new float[]{x, x + 5, x}, new float[]{y + 1, y + 1, y + 6}, TemaRl.alfa(rc, 0.8f));
        }
    }

    /**
     * Animates the picked card over k from 0 to 1. s0 eases in over the first 60% and drives a
     * scale of up to 1.02, a jump capped at 8 and never past cardT, and an expanding ring and
     * flare. A white overlay fades over the first half and the label fades in over the first 30%.
     * Reduced mode drops scale, jump and rings and fades the halo with k.
     */
    static void escolhida(PincelRl rl, Textos t, RealidadesEscolhaS2C.Opcao op, String proximaId, Fileira r,
                          int x, int y, int cardT, float k, long agora, float fx, boolean rm, int atalho) {
        int rc = Icones.corNivel(op.nivel());
        float s0 = TemaRl.sai(k / 0.6f);
        float esc = rm ? 1f : 1f + 0.02f * s0;
        // Half the extra height from scaling about the centre, added so the label stays on the
        // scaled card's bottom edge.
        float escDy = (esc - 1f) * CH / 2f;
        // With the current layout the card top is 4 below cardT, so the jump peaks at about 4 -
        // 1.82 = 2.18 upward.
        float pulo = rm ? 0f : -Math.min(8f, Math.max(0f, y - cardT - CH * 0.01f)) * s0;
        float ox = x + CW / 2f, oy = y + 22 + r.nicho / 2f + pulo;

        rl.comAlfa(fx, () -> {
            rl.halo(ox, y + CH / 2f + pulo, CW * (0.8f + 0.5f * s0), CH * 0.75f, rc, 0.35f * (rm ? 1f - k : 1f));
            rl.escala(x + CW / 2f, y + CH / 2f + pulo, esc, () ->
                    rl.desloca(0f, pulo, () -> {
                        carta(rl, t, op, proximaId, r, x, y, 1f, true, agora, atalho + 1);
                        rl.plate(x, y, CW, CH, 6, TemaRl.alfa(-1, 0.32f * (1f - TemaRl.sai(k / 0.5f))));
                    }));

            if (!rm) {
                Formas.anel(rl, ox, oy, 18 + 70 * s0, Math.max(rl.px(), 2.2f * (1f - s0)), TemaRl.alfa(TemaRl.clarear(rc, 0.4f), (1f - s0) * 0.9f));
                Formas.lampejo(rl, ox, oy, 10 + 34 * s0, TemaRl.alfa(-1, (1f - s0) * 0.8f));
            }
            String txt = t.t("realidades.ui.nexo.escolhido");
            int sw = TemaRl.larguraRotulo(rl, txt) + 16;
            float fy = y + CH - 3 + pulo + escDy;
            rl.comAlfa(TemaRl.suave(k / 0.3f), () -> {
                rl.plate(Math.round(x + CW / 2f - sw / 2f), Math.round(fy - 1f), sw, 11, 2, -535425274);
                TemaRl.rotulo(rl, txt, x + CW / 2f, fy + 2f, -1325720, 1);
            });
        });
    }

    /**
     * Breaks a card that was not picked. In reduced mode it only fades over the first half of k.
     * Otherwise cracks spread and the card darkens while k < 0.3, and the rest of k is remapped to
     * w from 0 to 1 for the fragments. The seed depends on the card index, so each card shatters
     * differently but identically every frame.
     */
    static void estilhaco(PincelRl rl, Textos t, RealidadesEscolhaS2C.Opcao op, String proximaId, Fileira r,
                          int x, int y, float k, long agora, float fx, boolean rm, int atalho) {
        if (rm) {
            float e = 1f - TemaRl.suave(k / 0.5f);
            if (e > 0f) rl.comAlfa(fx * e, () -> carta(rl, t, op, proximaId, r, x, y, 0f, false, agora, atalho + 1));
            return;
        }
        int rc = Icones.corNivel(op.nivel());
        float ox = x + CW / 2f, oy = y + CH * 0.42f, R = CW * 0.6f;

        long seed = 23057L * (atalho + 3);
        if (k < 0.3f) {
            float frente = k / 0.3f;
            rl.comAlfa(fx * (1f - 0.25f * frente), () -> {
                carta(rl, t, op, proximaId, r, x, y, 0f, false, agora, atalho + 1);
                Formas.rachaduras(rl, seed, ox, oy, R, 9, TemaRl.sai(frente), TemaRl.alfa(-1, 0.8f));
                rl.plate(x, y, CW, CH, 6, TemaRl.alfa(-16513269, 0.3f * frente));
            });
            return;
        }
        float w = (k - 0.3f) / 0.7f;

        // The cracked whole card fades over the first 30% of w while the fragments take over.
        float semeia = 1f - TemaRl.suave(w / 0.3f);
        if (semeia > 0.01f) {
            rl.comAlfa(fx * 0.75f * semeia, () -> {
                carta(rl, t, op, proximaId, r, x, y, 0f, false, agora, atalho + 1);
                Formas.rachaduras(rl, seed, ox, oy, R, 9, 1f, TemaRl.alfa(-1, 0.7f));
            });
        }

        cacosCarta(rl, seed, x, y, CW, CH, ox, oy, w, rc, fx);
        rl.comAlfa(fx, () -> PecasNexo.cacos(rl, seed, ox, oy, CW * 0.9f, 14, w, rc));
    }

    /**
     * Splits the card area into a 4 x 5 grid of jittered points and draws each cell as two
     * triangles flying outward. Border points keep zero jitter so the pieces start tiling the
     * card's rectangle; inner points move up to 37.5% of a step. Because g is reseeded each frame,
     * the order and number of random calls must stay fixed or pieces would jump between frames.
     */
    static void cacosCarta(PincelRl rl, long seed, float left, float top, float cw, float ch,
                           float ox, float oy, float w, int rc, float fx) {
        final int COLS = 4, ROWS = 5;
        Random g = new Random(seed);
        float[][] gx = new float[COLS + 1][ROWS + 1], gy = new float[COLS + 1][ROWS + 1];
        float stepX = cw / COLS, stepY = ch / ROWS;
        for (int ix = 0; ix <= COLS; ix++) {
            for (int iy = 0; iy <= ROWS; iy++) {
                float jx = (ix == 0 || ix == COLS) ? 0f : (g.nextFloat() - 0.5f) * stepX * 0.75f;
                float jy = (iy == 0 || iy == ROWS) ? 0f : (g.nextFloat() - 0.5f) * stepY * 0.75f;
                gx[ix][iy] = left + ix * stepX + jx;
                gy[ix][iy] = top + iy * stepY + jy;
            }
        }

        float s0 = TemaRl.sai(w);
        // Fragment alpha ramps in over w 0..0.1 and fades out between w 0.25 and 1; the method
        // returns once it is invisible.
        float aCar = fx * Math.min(1f, w / 0.1f) * (1f - TemaRl.suave((w - 0.25f) / 0.75f));
        if (aCar <= 0.01f) return;
        int prof = -16051171;
        int meio = TemaRl.mix(-14930626, rc, 0.2f);
        int brilho = TemaRl.clarear(rc, 0.55f);
        float esm = 1f - 0.16f * s0;
        for (int ix = 0; ix < COLS; ix++) {
            for (int iy = 0; iy < ROWS; iy++) {
                // each grid cell splits into two triangles along a random diagonal
                boolean diag = g.nextBoolean();
                float[][] tris = diag
                        ? new float[][]{
                                {gx[ix][iy], gy[ix][iy], gx[ix + 1][iy], gy[ix + 1][iy], gx[ix + 1][iy + 1], gy[ix + 1][iy + 1]},
                                {gx[ix][iy], gy[ix][iy], gx[ix + 1][iy + 1], gy[ix + 1][iy + 1], gx[ix][iy + 1], gy[ix][iy + 1]}}
                        : new float[][]{
                                {gx[ix][iy], gy[ix][iy], gx[ix + 1][iy], gy[ix + 1][iy], gx[ix][iy + 1], gy[ix][iy + 1]},
                                {gx[ix + 1][iy], gy[ix + 1][iy], gx[ix + 1][iy + 1], gy[ix + 1][iy + 1], gx[ix][iy + 1], gy[ix][iy + 1]}};
                for (float[] t0 : tris) {
                    float mx = (t0[0] + t0[2] + t0[4]) / 3f, my = (t0[1] + t0[3] + t0[5]) / 3f;
                    float ex = mx - ox, ey = my - oy, ed = (float) Math.hypot(ex, ey);
                    // A centroid within 1 of the origin has no usable direction, so it is pushed
                    // straight up.
                    float dx = ed < 1f ? 0f : ex / ed, dy = ed < 1f ? -1f : ey / ed;
                    // Each piece moves outward by 5 to 15 scaled by s0, falls by 30 to 64 times
                    // w², rotates up to ±0.35 rad and shrinks to 84% of its size as s0 reaches 1.
                    float fora = (5f + g.nextFloat() * 10f) * s0;
                    float baixa = (30f + g.nextFloat() * 34f) * w * w;
                    float rot = (g.nextFloat() - 0.5f) * 0.7f * s0;
                    float cos = (float) Math.cos(rot) * esm, sen = (float) Math.sin(rot) * esm;
                    float sX = dx * fora, sY = dy * fora * 0.5f + baixa;
                    float[] px = new float[3], py = new float[3];
                    for (int v = 0; v < 3; v++) {
                        float lx = t0[v * 2] - mx, ly = t0[v * 2 + 1] - my;
                        px[v] = mx + lx * cos - ly * sen + sX;
                        py[v] = my + lx * sen + ly * cos + sY;
                    }
                    // face is the vertex with the largest y, the lowest on screen; it gets the
                    // deep colour, and the edge opposite it is drawn as the highlight.
                    int face = py[0] >= py[1] && py[0] >= py[2] ? 0 : py[1] >= py[2] ? 1 : 2;
                    int[] cores = new int[3];
                    for (int v = 0; v < 3; v++) cores[v] = TemaRl.alfa(v == face ? prof : meio, 0.88f * aCar);

                    Formas.poligono(rl, px, py, cores);

                    int i1 = (face + 1) % 3, i2 = (face + 2) % 3;
                    Formas.linha(rl, px[i1], py[i1], px[i2], py[i2], Math.max(rl.px(), 0.6f),
                            TemaRl.alfa(brilho, 0.75f * aCar));
                }
            }
        }
    }
}

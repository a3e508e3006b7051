/*
 * Draws the laboratory screen as three side-by-side columns built from the latest Vistas.Lab
 * snapshot in RealidadesDados.lab(): a level ring with XP figures, a ladder of levels, and a list
 * of prototypes. On each frame desenhar first hands the snapshot to conferir, which compares it
 * with the previous one to start the level-up effect and the per-prototype MK flashes. The three
 * column methods then draw and append Alvo regions whose "lab:" ids clicar and dica later
 * interpret. Animation state persists between frames: the static nivelVisto, subiuEm and subiuPara
 * for level-up, mks and lampejos for MK flashes, and cenaPedida with cenaPedidaEm for a scene
 * choice shown before the server confirms it. Scene clicks go out through acoes.preferirCena, and
 * prototype or workshop clicks switch to the OFICINA view.
 */
package com.dragonminez.champions.realidades.cliente.tela.lab;

import com.dragonminez.champions.realidades.cliente.tela.AcoesRl;
import com.dragonminez.champions.realidades.cliente.tela.VistaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.ConteudoCliente;
import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.realidades.cliente.tela.oficina.PainelOficina;
import com.dragonminez.champions.realidades.cliente.tela.oficina.PecasOficina;
import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Comandos: {@code lab:nivel:N}, {@code lab:vidas}, {@code lab:anel}, {@code lab:cenas},
 * {@code lab:cena} (cicla as opções de cena), {@code lab:proto:ID} e {@code lab:oficina}
 * (esses dois últimos abrem a oficina na aba do laboratório).
 */
public final class PainelLab extends VistaRl {

    /**
     * Index order is significant: an index here is what cenaIndice() is compared against and what
     * preferirCena receives, clicks cycle in this order, and each name completes a
     * "realidades.ui.lab.cena." text key; index -1 means the default ("padrao").
     */
    static final String[] CENAS = {"completa", "curta", "desligada"};
    /**
     * Height in pixels of the scene row; nivel also uses it to place the closing note below that
     * row.
     */
    static final int CENA_H = 13;

    /**
     * Static, so every instance shares it and it outlives a closed panel until esquecer resets it;
     * conferir only treats a higher level as a level-up while this is above 0, so the first
     * snapshot after a reset never plays the effect.
     */
    private static int nivelVisto = -1;

    /**
     * Lower bound for the entrance time, so the staggered fade-in and XP count replay each time
     * the panel opens, even when the data arrived earlier.
     */
    private long abriuMs;
    /**
     * Time of the last detected level-up, or -1 if none; (agora - subiuEm) / 1400 drives the ring
     * burst (t < 1), the ladder glow (t < 1) and the badge (t < 1.8).
     */
    private long subiuEm = -1L;
    /**
     * Level reached by the last level-up; shown in the badge and used to pick which ladder step
     * glows.
     */
    private int subiuPara;
    /**
     * Last snapshot examined by conferir; the comparison is by reference, so only a new object is
     * examined again.
     */
    private Vistas.Lab vista;

    /**
     * Last known MK per prototype id, used to detect increases between snapshots.
     */
    private final Map<String, Integer> mks = new HashMap<>();
    /**
     * Prototype id to the time its MK rose; prototipos removes an entry once its 900 ms flash has
     * ended.
     */
    private final Map<String, Long> lampejos = new HashMap<>();
    /**
     * Hover id of the previous frame, so the hover sound plays once when the pointer enters a
     * different lab target rather than every frame.
     */
    private String hoverAntes;
    /** -1 = segue o servidor; >= 0 = preferência já aplicada (fica até ele confirmar a troca). */
    private int cenaPedida = -1;
    /**
     * Click time of the pending scene choice; it drives the 4000 ms timeout and requires that a
     * confirming snapshot arrived (chegouMs) no earlier than the click.
     */
    private long cenaPedidaEm;

    public PainelLab(AcoesRl acoes) { super(acoes); }

    @Override public Id id() { return Id.LABORATORIO; }
    @Override public String titulo(Textos textos) { return textos.t("realidades.ui.lab.titulo"); }

    /**
     * Records the open time for the entrance animations and sends an ABRIR action carrying the
     * laboratory tab id.
     */
    @Override public void abriu(long agora) {
        abriuMs = agora;
        acoes.pedir(Acao.ABRIR, "", Aba.LABORATORIO.id(), 0);
    }

    // ---------------------------------------------------------------- observação do estado

    private void conferir(Vistas.Lab v, long agora) {
        // The same snapshot object was already compared, so each new snapshot is examined exactly
        // once.
        if (v == vista) return;
        // Example: nivelVisto 3 and v.nivel 4 sets subiuEm to now, subiuPara to 4 and plays the
        // sound; with nivelVisto -1, opening at level 4 only records 4.
        if (nivelVisto > 0 && v.nivel > nivelVisto) {
            subiuEm = agora;
            subiuPara = v.nivel;
            acoes.som("lab_nivel");
        }
        // Taking the maximum keeps a lower level in a later snapshot from lowering the mark, so
        // returning to an already seen level does not replay the effect.
        nivelVisto = Math.max(nivelVisto, v.nivel);
        // On this instance's first snapshot the MK map is only filled, so nothing flashes when the
        // panel opens.
        boolean primeira = vista == null;
        for (Map.Entry<String, Integer> mk : v.melhoria.mk.entrySet()) {
            // put returns the previous MK; a flash starts only for an id already known whose MK
            // strictly rose. Ids that appear for the first time are just recorded.
            Integer antes = mks.put(mk.getKey(), mk.getValue());
            if (!primeira && antes != null && mk.getValue() > antes) lampejos.put(mk.getKey(), agora);
        }
        vista = v;
    }

    /** Zera o último nível visto. */
    public static void esquecer() { nivelVisto = -1; }

    // --------------------------------------------------------------------------- desenho

    @Override public List<Alvo> desenhar(PincelRl g, Textos textos, int x, int y, int w, int h,
                                          Quadro q) {
        // Clickable regions, appended in drawing order and returned to the caller; every id starts
        // with "lab:".
        List<Alvo> alvos = new ArrayList<>();
        Vistas.Lab d = RealidadesDados.lab();
        long agora = q.agora;
        boolean redu = g.reduzido();

        // The sound fires when the hovered id changes to a lab target; leaving to null and coming
        // back fires it again.
        if (q.hover != null && !q.hover.equals(hoverAntes) && q.hover.startsWith("lab:")) {
            acoes.som("hover");
        }
        hoverAntes = q.hover;

        // Column split, e.g. w = 300: wNivel 84, wEscada 87, wProto 300 - 84 - 87 - 12 = 117, with
        // the ladder at x + 90 and the prototypes at x + 183.
        int gap = 6;
        int wNivel = Math.round(w * 0.28f);
        int wEscada = Math.round(w * 0.29f);
        int wProto = w - wNivel - wEscada - 2 * gap;
        int xEscada = x + wNivel + gap;
        int xProto = xEscada + wEscada + gap;

        // No snapshot yet: only a pulsing loading label is drawn, and the empty target list leaves
        // nothing clickable.
        if (d == null) {
            TemaRl.painel(g, x, y, w, h, -2065153, 1f);
            float pulso = 0.45f + 0.35f * TemaRl.pulso(agora, 0.8f, redu);
            TemaRl.rotulo(g, textos.t("realidades.ui.carregando"), x + w / 2f, y + h / 2f - 3f,
                    TemaRl.alfa(-7561812, pulso), 1);
            return alvos;
        }

        // Runs before drawing so a level-up or MK rise detected now is already animated in this
        // frame.
        conferir(d, agora);
        // Entrance cascade and XP count start from the later of panel open and data arrival.
        long chegou = Math.max(abriuMs, d.chegouMs);
        nivel(g, textos, d, x, y, wNivel, h, q, alvos, chegou, agora, redu);
        escada(g, textos, d, xEscada, y, wEscada, h, q, alvos, chegou, agora, redu);
        prototipos(g, textos, d, xProto, y, wProto, h, q, alvos, chegou, agora, redu);
        return alvos;
    }

    /** XP exibido na barra/contagem: parte do início do nível e conta rápido até o real. */
    private static long xpMostrado(Vistas.Lab d, long agora, long chegou, boolean redu) {
        // Counts from the start of the current level rather than from zero: base 1000 and xp 1450
        // give a gain of 450, passed to contando starting 200 ms after chegou over 1000 ms; a
        // negative gain is clamped to 0 so the display never drops below base.
        long base = d.xpDoNivel(d.nivel);
        long ganho = Math.max(0L, d.xp - base);
        return base + TemaRl.contando(ganho, agora, chegou + 200L, 1000L, redu);
    }

    /** Atingiu o teto da escada? Aí não há "próximo nível": o nexo fica cheio e recolorido. */
    private static boolean maximo(Vistas.Lab d) {
        // Either the level has reached the ladder's size, or there is no XP gap left to the next
        // level (prox not above the current threshold); both cases draw a full, recolored ring.
        return d.nivel >= d.niveis.size() || d.prox <= d.xpDoNivel(d.nivel);
    }

    /**
     * Coluna esquerda: anel do nível, XP atual e do próximo nível, XP por tipo de vitória,
     * vidas, preferência de cena e a nota final.
     */
    private void nivel(PincelRl g, Textos textos, Vistas.Lab d, int x, int y, int w, int h,
                        Quadro q, List<Alvo> alvos, long chegou, long agora, boolean redu) {
        // Left column, drawn top to bottom at fixed offsets from y: header, ring, XP lines, win
        // rules, lives, scene row and note.
        TemaRl.painel(g, x, y, w, h, -2065153, 1f);

        // cabeçote: foto do nexo com degradê por cima
        String img = ConteudoCliente.foto("lab_nexo");
        // Header photo only when the texture exists, clipped to the 104 px band at the top of the
        // panel.
        if (g.existe(img)) {
            g.recorte(x + 1, y + 1, w - 2, 104, () -> {
                g.foto(img, x + 1, y + 1, w - 2, 104f, 0.5f, 0.45f, 1.05f, 872415231);
                g.gradV(x + 1, y + 1, x + w - 1, y + 105, 1074797351, -183493849);
            });
        }

        int ix = x + 10;
        int iw = w - 20;
        g.comAlfa(TemaRl.cascata(agora, chegou, 0, redu),
                () -> TemaRl.rotulo(g, textos.t("realidades.ui.lab.nivel"), ix, y + 9, -2065153, 0));

        // progresso uses the animated XP: base 1000, prox 2000, shown 1450 gives 0.45. The result
        // is clamped to 0..1, and the divisor is at least 1 so an empty range cannot divide by
        // zero.
        boolean maximo = maximo(d);
        long debito = xpMostrado(d, agora, chegou, redu);
        long base = d.xpDoNivel(d.nivel);
        float progresso = maximo ? 1f
                : Math.max(0f, Math.min(1f, (debito - base) / (float) Math.max(1L, d.prox - base)));
        float cx = x + w / 2f;
        float cy = y + 62;
        float alfaAnel = TemaRl.cascata(agora, chegou, 1, redu);
        // Ring grows from 0.8 to full size as its fade-in completes; with reduced motion it stays
        // at full size.
        float escalaAnel = redu ? 1f : 0.8f + 0.2f * TemaRl.mola(alfaAnel);
        // Level-up time in units of 1400 ms, or -1 when no level-up has been recorded.
        float t = subiuEm < 0L ? -1f : (agora - subiuEm) / 1400f;
        g.comAlfa(alfaAnel, () -> g.escala(cx, cy, escalaAnel,
                () -> anel(g, d, cx, cy, progresso, maximo, agora, t, redu)));

        // número do nível no centro do anel
        String txt = Integer.toString(d.nivel);
        // Scale and effective height of the level number, used to center it vertically in the
        // ring.
        float esc = TemaRl.escalaTitulo(g, txt, 40, 3f, 2.5f, 2f);
        float altN = PecasNexo.efetiva(g, txt, esc);
        g.comAlfa(alfaAnel, () -> g.titulo(txt, cx - g.larguraTitulo(txt, esc) / 2f + 0.5f,
                cy - 8f * altN / 2f, esc,
                maximo ? -1325720 : -867585,
                1f, maximo ? 8014352 : 4853856));

        // Hover target is a 72×72 square centered on the ring.
        alvos.add(new Alvo("lab:anel", new int[]{Math.round(cx - 36), Math.round(cy - 36), 72, 72}));

        // selo de subida de nível: sobe e some
        if (t >= 0f && t < 1.8f) {
            // Badge alpha: fades in over the first sixth of a unit (about 233 ms) and out over the
            // last half; e.g. t = 1.5 gives 1 × 0.6 = 0.6. Reduced motion skips the fade-in.
            float va = redu ? Math.min(1f, (1.8f - t) * 2f)
                    : Math.min(1f, t * 6f) * Math.min(1f, (1.8f - t) * 2f);
            String sub = textos.t("realidades.ui.lab.subiu", subiuPara);
            int sw = TemaRl.larguraRotulo(g, sub) + 14;
            // Badge rises 4 px during the first third of a unit, except with reduced motion.
            float sy = cy + 30f - (redu ? 0f : 4f * TemaRl.sai(Math.min(1f, t * 3f)));
            g.comAlfa(va, () -> {
                g.plate(Math.round(cx - sw / 2f), Math.round(sy), sw, 11, 2, -265280496);
                TemaRl.rotulo(g, sub, cx, sy + 3f, -6237, 1);
            });
        }

        // XP atual e do próximo nível
        int xpy = y + 110;
        // At the maximum only the total XP is shown; otherwise current/next XP and a line with the
        // XP still missing and the next level number.
        float alfaXp = TemaRl.cascata(agora, chegou, 2, redu);
        String idioma = textos.idioma();
        g.comAlfa(alfaXp, () -> {
            if (maximo) {
                TemaRl.rotulo(g, textos.t("realidades.ui.lab.maximo"), cx, xpy, -1325720, 1);
                g.texto(PecasOficina.sp(textos.t("realidades.ui.lab.xp_total",
                                TemaRl.numero(debito, idioma))), cx, xpy + 9, -1774093, true, 1);
            } else {
                g.texto(PecasOficina.sp(textos.t("realidades.ui.lab.xp",
                                TemaRl.numero(debito, idioma), TemaRl.numero(d.prox, idioma))),
                        cx, xpy, -1774093, true, 1);
                // Missing XP is clamped at 0, so it never shows a negative count.
                String falta = PecasOficina.sp(textos.t("realidades.ui.lab.faltam",
                        TemaRl.numero(Math.max(0L, d.prox - debito), idioma), d.nivel + 1));
                g.textoEscala(PecasOficina.caber75(g, falta, iw), cx, xpy + 10, 0.75f,
                        -7561812, false, 1);
            }
            // barra de progresso do nível
            TemaRl.barra(g, ix, xpy + 19, iw, 3, progresso,
                    maximo ? -1325720 : -2065153);
            // brilho que percorre a barra
            if (!redu && !maximo && progresso > 0.02f) {
                // Sheen travels along the filled part every 2200 ms, brightest mid-trip by the
                // sine; it is skipped with reduced motion, at the maximum and below 2% progress.
                float trilha = (agora % 2200L) / 2200f;
                float tx = ix + iw * progresso * trilha;
                g.halo(tx, xpy + 20.5f, 7f, 3f, -867585,
                        0.35f * (float) Math.sin(Math.PI * trilha));
            }
        });
        int fy = xpy + 31;

        // XP por tipo de vitória: marca · nome · XP ganho
        g.comAlfa(TemaRl.cascata(agora, chegou, 3, redu), () -> {
            TemaRl.divisor(g, ix, ix + iw, fy - 4);
            TemaRl.rotulo(g, textos.t("realidades.ui.lab.xp_vitoria"), ix, fy, -7561812, 0);
        });
        // One row per win type: text-key suffix and XP amount, formatted with the panel's language
        // after parsing back; cores gives one color per row in the same order.
        String[][] regras = {
                {"sala", Integer.toString(d.xpSala)},
                {"realidade", Integer.toString(d.xpRealidade)},
                {"final", Integer.toString(d.xpFinal)},
                {"verdadeiro", Integer.toString(d.xpVerdadeiro)}};
        int[] cores = {-1774093, -7024670, -1325720, -4653070};
        for (int r = 0; r < regras.length; r++) {
            // Rows sit 12 px apart and use stagger indexes 4 to 7, after the header, ring, XP
            // lines and divider.
            int ry = fy + 9 + r * 12;
            int cor = cores[r];
            String[] regra = regras[r];
            float enter = TemaRl.cascata(agora, chegou, 4 + r, redu);
            // Each row slides in from 6 px to the left while it fades in.
            float deslize = redu ? 0f : (1f - enter) * -6f;
            g.comAlfa(enter, () -> {
                g.desloca(deslize, 0f, () -> {
                    Formas.losango(g, ix + 2.5f, ry + 3.5f, 2f, 2f, cor);
                    g.texto(g.caber(textos.t("realidades.ui.lab.xp." + regra[0]), iw - 50),
                            ix + 8, ry, -7561812, false, 0);
                    g.texto(PecasOficina.sp(textos.t("realidades.ui.lab.xp_mais",
                                    TemaRl.numero(Long.parseLong(regra[1]), idioma))),
                            ix + iw, ry, cor, true, 2);
                    TemaRl.divisor(g, ix, ix + iw, ry + 9);
                });
            });
        }
        // Lives row sits below the four 12 px rules rows (48 px) plus margins.
        int vy = fy + 9 + 48 + 2;

        // vidas
        float alfaVidas = TemaRl.cascata(agora, chegou, 8, redu);
        g.comAlfa(alfaVidas, () -> {
            g.texto(g.caber(textos.t("realidades.ui.lab.vidas"), iw - 40), ix, vy + 1,
                    -7561812, false, 0);
            // At most five icons, right-aligned: the last one at ix + iw - 4 and each earlier one
            // 10 px to its left, e.g. three lives at iw - 24, iw - 14 and iw - 4.
            int filled = Math.max(0, Math.min(5, d.vidas));
            for (int i = 0; i < filled; i++) {
                Icones.vida(g, ix + iw - 4 - (filled - 1 - i) * 10, vy + 4.5f, 4f, true);
            }
        });
        // Target covers the whole row, so the lives tooltip works even with zero icons.
        alvos.add(new Alvo("lab:vidas", new int[]{ix, vy - 1, iw, 11}));
        int cenaY = vy + 13;

        // preferência de cena
        cenas(g, textos, d, ix, cenaY, iw, q, alvos, TemaRl.cascata(agora, chegou, 9, redu), agora);
        // Closing note starts 4 px below the scene row.
        int ny0 = cenaY + CENA_H + 4;

        float alfaNota = TemaRl.cascata(agora, chegou, 10, redu);
        // Note is wrapped to the column at 0.75 scale, with as many 8 px lines as fit above the
        // bottom margin, but at least 1.
        List<String> nota = PecasOficina.linhas(g, textos.t("realidades.ui.lab.so_vitoria"), iw,
                Math.max(1, (y + h - 6 - ny0) / 8), 0.75f);
        g.comAlfa(alfaNota, () -> {
            int ny = ny0;
            for (String ln : nota) {
                g.textoEscala(ln, ix, ny, 0.75f, -10588548, false, 0);
                ny += 8;
            }
        });
    }

    /** Linha "cenas [ padrão ]": a cena pedida vale desde o clique até o servidor
     *  confirmar ou passarem 4s. */
    private void cenas(PincelRl g, Textos textos, Vistas.Lab d, int x, int y, int w, Quadro q,
                       List<Alvo> alvos, float alfa, long agora) {
        // && binds tighter than ||: the pending choice is cleared when a snapshot that arrived no
        // earlier than the click reports the same index, or after 4000 ms regardless.
        if (cenaPedida >= 0 && (d.chegouMs >= cenaPedidaEm && d.cenaIndice() == cenaPedida
                || agora - cenaPedidaEm > 4000L)) cenaPedida = -1;
        // -1 shows the default label and an inactive button.
        int atual = cenaPedida >= 0 ? cenaPedida : d.cenaIndice();
        int h = CENA_H;
        String rotulo = textos.t("realidades.ui.lab.cena." + (atual < 0 ? "padrao" : CENAS[atual]));
        // Button width comes from the widest of all scene labels, including the default, so it
        // does not resize while cycling; it is capped at half the row plus 8.
        int largura = g.largura(textos.t("realidades.ui.lab.cena.padrao"));
        for (String c : CENAS) largura = Math.max(largura, g.largura(textos.t("realidades.ui.lab.cena." + c)));
        int wBtn = Math.min(w / 2 + 8, largura + 24);
        int xBtn = x + w - wBtn;
        boolean hover = "lab:cena".equals(q.hover);
        g.comAlfa(alfa, () -> {
            g.texto(g.caber(textos.t("realidades.ui.lab.cenas"), w - wBtn - 6), x, y + 3,
                    -7561812, false, 0);
            TemaRl.botao(g, xBtn, y, wBtn, h, "", hover ? 1f : 0f, atual >= 0, true, -2065153);
            int cor = atual >= 0 ? -867585 : (hover ? -1774093 : -7561812);
            g.texto(g.caber(rotulo, wBtn - 20), xBtn + (wBtn - 6) / 2f, y + 2.5f + 0.5f, cor, false, 1);
            // seta à direita do botão
            float kx = xBtn + wBtn - 7f, ky = y + 6.5f, s = 1.5f;
            // Chevron made of two short strokes meeting at the right edge of the button.
            int ck = hover ? -867585 : -2065153;
            Formas.linha(g, kx - s, ky - 3f, kx + s, ky, 1.1f, ck);
            Formas.linha(g, kx + s, ky, kx - s, ky + 3f, 1.1f, ck);
            TemaRl.divisor(g, x, x + w, y + h + 1);
        });
        // "lab:cenas" covers only the label area and yields just a tooltip; the button itself is
        // "lab:cena", which cycles. The width is at least 1.
        alvos.add(new Alvo("lab:cenas", new int[]{x, y, Math.max(1, w - wBtn - 4), h}));
        alvos.add(new Alvo("lab:cena", new int[]{xBtn, y, wBtn, h}));
    }

    /** Anel de progresso do nível, com as marcas dos níveis e o efeito de subida. */
    private static void anel(PincelRl g, Vistas.Lab d, float cx, float cy, float progresso,
                              boolean maximo, long agora, float t, boolean redu) {
        // Draws in layers: halo, inner disc, track, progress arc with a bright tip, level marks,
        // then the level-up burst.
        int cor = maximo ? -1325720 : -2065153;
        float pulso = TemaRl.pulso(agora, 0.45f, redu);
        g.halo(cx, cy, 56f, 50f, cor, 0.22f + 0.08f * pulso);
        Formas.disco(g, cx, cy, 25f, -266070989, -267712494);
        Formas.anel(g, cx, cy, 25f, Math.max(g.px(), 0.8f), TemaRl.alfa(cor, 0.45f));
        Formas.anel(g, cx, cy, 30f, 3f, -14536129);               // trilha
        // Angle -π/2 starts the arc at the top; since screen y grows downward, increasing angles
        // move clockwise.
        float a0 = -1.5707964f;
        // Arcs below 0.5% are skipped, so no stray tip dot appears at the top for near-zero
        // progress.
        if (progresso > 0.005f) {
            Formas.arco(g, cx, cy, 30f, 3f, a0, a0 + (float) (2 * Math.PI * progresso),
                    TemaRl.alfa(TemaRl.escurecer(cor, 0.10f), 0.95f));
            double aa = a0 + 2 * Math.PI * progresso;
            // Tip dot sits where the arc ends on the radius-30 track.
            float ex = cx + (float) Math.cos(aa) * 30f, ey = cy + (float) Math.sin(aa) * 30f;
            g.halo(ex, ey, 6f, 6f, TemaRl.clarear(cor, 0.50f), 0.50f);
            Formas.disco(g, ex, ey, 1.8f, TemaRl.clarear(cor, 0.60f));
        }
        // marcas dos níveis sobre o anel
        int marcas = Math.max(1, d.niveis.size());
        for (int i = 0; i < marcas; i++) {
            double aa = a0 + 2 * Math.PI * i / marcas;
            float mx = cx + (float) Math.cos(aa) * 38f, my = cy + (float) Math.sin(aa) * 38f;
            boolean feito = i + 1 <= d.nivel;
            boolean proximo = i + 1 == d.nivel + 1;
            if (feito) Formas.losangoGrad(g, mx, my, 2.6f, 2.6f, -6237, TemaRl.escurecer(-1325720, 0.3f));
            else Formas.losangoAro(g, mx, my, 2.4f, 2.4f, Math.max(g.px(), 0.6f),
                    TemaRl.alfa(proximo ? -2065153 : -10588548, proximo ? 0.6f + 0.4f * pulso : 0.7f));
        }
        // onda + cacos na subida de nível
        if (t >= 0f && t < 1f) {
            // sai(t) eases the burst: the wave ring widens from 30 to 56 while its stroke and
            // alpha fade.
            float sai = TemaRl.sai(t);
            // Reduced motion keeps only the fading golden halo.
            if (!redu) {
                Formas.anel(g, cx, cy, 30f + 26f * sai, Math.max(g.px(), 2.5f * (1f - sai)),
                        TemaRl.alfa(-6237, 1f - sai));
                // Flash size peaks mid-burst: at t = 0.5, 4 + 10 × (1 - |1 - 1|) = 14.
                Formas.lampejo(g, cx + 16f, cy - 20f, 4f + 10f * (1f - Math.abs(1f - 2f * t)),
                        TemaRl.alfa(-1, 0.90f * (1f - sai)));
                PecasNexo.cacos(g, 6837L, cx, cy, 70f, 10, t, -1325720);
            }
            g.halo(cx, cy, 60f, 60f, -1325720, 0.50f * (1f - sai));
        }
    }

    /**
     * Coluna do meio: a escada de níveis, do 1 ao máximo. Cada degrau mostra o marco e o XP
     * do nível; o eixo traça o progresso até o atual e o fio do próximo se enche com o XP.
     * O degrau recém-subido acende durante o efeito de subida.
     */
    private void escada(PincelRl g, Textos textos, Vistas.Lab d, int x, int y, int w, int h,
                         Quadro q, List<Alvo> alvos, long chegou, long agora, boolean redu) {
        // Middle column: steps are stacked from the bottom (level 1) upward, with heights shared
        // by weight.
        TemaRl.painel(g, x, y, w, h, -1325720, 1f);
        int ix = x + 10;
        int iw = w - 20;
        g.comAlfa(TemaRl.cascata(agora, chegou, 0, redu),
                () -> TemaRl.rotulo(g, textos.t("realidades.ui.lab.escada"), ix, y + 9,
                        -1325720, 0));

        // At least 1, so the arrays and the height division stay valid when the ladder is empty.
        int n = Math.max(1, d.niveis.size());
        int cimo = y + 21;
        int base = y + h - 7;
        // Weights are 1-based (index 0 unused); a step whose milestone text wraps to 3 or more
        // lines weighs 1.5.
        float[] peso = new float[n + 1];
        float total = 0f;
        int wRot = Math.max(TemaRl.larguraRotulo(g, textos.t("realidades.ui.lab.proximo")),
                TemaRl.larguraRotulo(g, textos.t("realidades.ui.lab.atual"))) + 8;
        for (int i = 1; i <= n; i++) {
            // estimativa da largura do texto do marco em degrau(): degraus de 3+ linhas pesam mais
            int tw = iw - 24 - 5 - Math.max(wRot, 34) - 6;
            // Missing milestone keys fall back to "", which wraps to few lines and keeps weight 1.
            String marco = textos.ou("realidades.lab.nivel." + i, "");
            peso[i] = PecasOficina.linhas(g, marco, tw, 9, 0.75f).size() >= 3 ? 1.5f : 1f;
            total += peso[i];
        }
        // Height per weight unit: 200 px over 5 steps with one heavy gives a total of 5.5, about
        // 36.4 px per normal step and 54.5 px for the heavy one.
        float cota = (base - cimo) / total;
        float[] cy2 = new float[n + 1];
        float[] ch = new float[n + 1];
        // Walks upward from the bottom edge, so level 1 is lowest and cy2 holds each step's
        // center.
        float acc = base;
        for (int i = 1; i <= n; i++) {
            ch[i] = cota * peso[i];
            cy2[i] = acc - ch[i] / 2f;
            acc -= ch[i];
        }
        float eixo = ix + 9f;

        boolean maximo = maximo(d);
        long debito = xpMostrado(d, agora, chegou, redu);
        long base2 = d.xpDoNivel(d.nivel);
        // Same animated fraction as the ring, so the ladder fill and the ring move together.
        float frac = maximo ? 1f : Math.max(0f, Math.min(1f,
                (debito - base2) / (float) Math.max(1L, d.prox - base2)));
        float t = subiuEm < 0L ? -1f : (agora - subiuEm) / 1400f;

        // o eixo: trilha escura, traçado dourado até o atual, fio do próximo se enchendo
        float cTop = cy2[1], cAtt = cy2[Math.max(1, Math.min(n, d.nivel))];
        float cBot = cy2[n], cPr = d.nivel < n ? cy2[d.nivel + 1] : cAtt;
        g.comAlfa(TemaRl.cascata(agora, chegou, 1, redu), () -> {
            // Full track first, then the reached part from level 1's center to the current one,
            // then a partial segment toward the next center.
            Formas.linha(g, eixo, cBot, eixo, cTop, 1.2f, TemaRl.alfa(-12957610, 0.90f));
            Formas.linha(g, eixo, cAtt, eixo, cTop, 1.6f, TemaRl.alfa(-1325720, 0.85f));
            // Fill toward the next step scales by frac; e.g. frac 0.5 reaches halfway between the
            // two centers. It is omitted at the maximum.
            if (!maximo) Formas.linha(g, eixo, cAtt - (cAtt - cPr) * frac, eixo, cAtt, 1.6f,
                    TemaRl.alfa(-2065153, 0.90f));
        });

        for (int i = 1; i <= n; i++) {
            // Effectively final copy of the loop variable for use inside the lambda.
            int nivel = i;
            float cyi = cy2[i];
            float chi = ch[i];
            boolean feito = i <= d.nivel;
            boolean atual = i == d.nivel;
            boolean prox = i == d.nivel + 1;
            // Stagger index 1 + i follows the axis (index 1), so steps appear bottom to top.
            float alfa = TemaRl.cascata(agora, chegou, 1 + i, redu);
            float deslize = redu ? 0f : (1f - alfa) * 8f;
            String id = "lab:nivel:" + i;
            boolean hover = id.equals(q.hover);
            // Step box leaves 1 px free above and below within its slot.
            int gy = Math.round(cyi - chi / 2f + 1);
            int gh = Math.round(chi - 2f);
            // o degrau subido acende enquanto durar o efeito de subida
            float festa = subiuPara == i && t >= 0f && t < 1f ? 1f - TemaRl.sai(t) : 0f;
            g.comAlfa(alfa, () -> g.desloca(deslize, 0f,
                    () -> degrau(g, textos, d, nivel, ix, gy, iw, gh, eixo, cyi,
                            feito, atual, prox, hover, festa, agora)));
            // Target is the step's whole box, id "lab:nivel:N", which dica parses back.
            alvos.add(new Alvo(id, new int[]{ix, gy, iw, gh}));
        }
    }

    /**
     * Draws one ladder step: background, diamond on the axis with the number, XP and status label
     * at the right, and the milestone text in between. The background uses one style in priority
     * order: current, then next, then hover.
     */
    private static void degrau(PincelRl g, Textos textos, Vistas.Lab d, int lvl, int ix, int gy,
                                int iw, int gh, float eixo, float cyi, boolean feito, boolean atual,
                                boolean prox, boolean hover, float festa, long agora) {
        float pulso = TemaRl.pulso(agora, 0.8f, g.reduzido());
        if (atual) {
            g.plate(ix + 18, gy, iw - 18, gh, 3, -534112712);
            // brilho no degrau atual
            g.gradH(ix + 19, gy + 1, ix + iw / 2, gy + gh - 1, 820018431, 14712063);
        } else if (prox) {
            g.plate(ix + 18, gy, iw - 18, gh, 3, -803987926);
            g.anel(ix + 18, gy, iw - 18, gh, 3,
                    TemaRl.alfa(-2065153, 0.35f + 0.30f * pulso));
        } else if (hover) {
            g.plate(ix + 18, gy, iw - 18, gh, 3, -1071896008);
        }
        // brilho e aro no degrau que acabou de subir
        if (festa > 0f) {
            g.gradH(ix + 18, gy, ix + iw, gy + gh, TemaRl.alfa(-1325720, 0.35f * festa), 0);
            g.anel(ix + 18, gy, iw - 18, gh, 3,
                    TemaRl.alfa(-6237, 0.90f * festa));
        }

        // losango do nível sobre o eixo
        float s = Math.min(8.5f, gh * 0.5f);
        // Diamond color: reached levels in the gold tone, the next level in the accent tone,
        // others dimmed.
        int corLos = feito ? -1325720 : prox ? -2065153 : -12957610;
        if (atual || prox) g.halo(eixo, cyi, s * 2.4f, s * 2.4f, corLos,
                atual ? 0.35f : 0.20f + 0.15f * pulso);
        Formas.losango(g, eixo, cyi, s + 1f, s + 1f, -267973872);
        if (feito) Formas.losangoGrad(g, eixo, cyi, s, s,
                TemaRl.clarear(-1325720, 0.30f), TemaRl.escurecer(-1325720, 0.45f));
        else Formas.losangoGrad(g, eixo, cyi, s, s,
                prox ? -12968118 : -15064016, prox ? -15069660 : -15854565);
        Formas.losangoAro(g, eixo, cyi, s, s, Math.max(g.px(), 0.8f),
                TemaRl.alfa(feito ? -6237 : corLos, feito ? 0.90f : 0.80f));
        String n = Integer.toString(lvl);
        // Two-digit level numbers shrink to 0.75 to fit the diamond.
        float escN = n.length() > 1 ? 0.75f : 1f;
        g.textoEscala(n, eixo + 0.5f, cyi - 4f * escN + 0.5f, escN,
                feito ? -14017528 : prox ? -867585 : -10588548, false, 1);

        // direita: XP do nível, rótulo do estado e tique
        int dx = ix + iw - 5;
        // XP threshold of this level, formatted for the current language.
        String xpn = PecasOficina.sp(textos.t("realidades.ui.lab.xp_n",
                TemaRl.numero(d.xpDoNivel(lvl), textos.idioma())));
        float wXpn = g.largura(xpn) * 0.75f;
        int corXpn = feito ? TemaRl.alfa(-1325720, 0.80f)
                : prox ? -867585 : -10588548;
        String rotulo = atual ? textos.t("realidades.ui.lab.atual")
                : prox ? textos.t("realidades.ui.lab.proximo") : "";
        int wRot = rotulo.isEmpty() ? 0 : TemaRl.larguraRotulo(g, rotulo) + 8;
        // Right block width is the wider of the XP text and the status label; the milestone text
        // must end 6 px before it.
        float wBase = Math.max(wXpn, wRot);
        if (!rotulo.isEmpty()) {
            float rx = dx - wRot;
            g.plate(Math.round(rx), Math.round(cyi - 9.5f), wRot, 9, 2,
                    atual ? -263576730 : -534570445);
            TemaRl.rotulo(g, rotulo, rx + wRot / 2f, cyi - 7.5f,
                    atual ? -1 : -867585, 1);
            g.textoEscala(xpn, dx, cyi + 1.5f, 0.75f, corXpn, false, 2);
        } else {
            g.textoEscala(xpn, dx, cyi - 3f, 0.75f, corXpn, false, 2);
        }
        // limite direito do texto do marco
        float tx = dx - wBase - 6f;
        // Reached steps other than the current one get a tick left of the XP, and the milestone
        // limit moves further left to clear it.
        if (feito && !atual) {
            Icones.tique(g, dx - wXpn - 9f, cyi + 0.5f, 2.6f, -1325720);
            tx = Math.min(tx, dx - wXpn - 16f);
        }

        // texto do marco: até 3 linhas em degraus altos, senão 1
        float tw = tx - (ix + 24);
        // Milestone text starts 24 px in, clear of the axis diamond.
        int tx0 = ix + 24;
        String marco = textos.ou("realidades.lab.nivel." + lvl, "");
        int cor = feito ? -1774093
                : prox ? TemaRl.mix(-1774093, -867585, 0.30f) : -7561812;
        // Only steps at least 15 px tall allow 3 lines, which matches the 1.5 weight given to long
        // milestones.
        int maxLin = gh >= 15 ? 3 : 1;
        List<String> ln = PecasOficina.linhas(g, marco, tw, 9, 0.75f);
        // If the text doesn't fit, first try dropping a trailing " (…)" part; if it still
        // overflows, rewrap the full text with maxLin as the line limit.
        if (ln.size() > maxLin) {
            // se não couber, tenta sem o trecho final entre parênteses
            int par = marco.lastIndexOf(" (");
            if (par > 0 && marco.endsWith(")")) {
                ln = PecasOficina.linhas(g, marco.substring(0, par), tw, 9, 0.75f);
            }
            if (ln.size() > maxLin) ln = PecasOficina.linhas(g, marco, tw, maxLin, 0.75f);
        }
        // Line spacing is at most 7.5 and shrinks to fit: gh = 18 with 3 lines gives (18 - 6) / 2
        // - 0.01 = 5.99. A single line uses 7.5.
        float esp = Math.min(7.5f, (gh - 6) / (float) Math.max(1, ln.size() - 1) - 0.01f);
        if (ln.size() <= 1) esp = 7.5f;
        // Centers the block vertically on the step: total height is (lines - 1) × spacing + 6.
        float ty = cyi - ((ln.size() - 1) * esp + 6f) / 2f + 0.5f;
        for (String l : ln) {
            g.textoEscala(l, tx0, ty, 0.75f, cor, false, 0);
            ty += esp;
        }
    }

    /**
     * Coluna de protótipos: ícone, nome e pips de MK de cada um, com lampejo quando o MK
     * sobe, e o botão que abre a oficina.
     */
    private void prototipos(PincelRl g, Textos textos, Vistas.Lab d, int x, int y, int w, int h,
                             Quadro q, List<Alvo> alvos, long chegou, long agora, boolean redu) {
        // Right column: one row per prototype, then the workshop button anchored at the bottom.
        TemaRl.painel(g, x, y, w, h, -7024670, 1f);
        int ix = x + 9;
        int iw = w - 18;
        g.comAlfa(TemaRl.cascata(agora, chegou, 0, redu),
                () -> TemaRl.rotulo(g, textos.t("realidades.ui.lab.prototipos"), ix, y + 9,
                        -7024670, 0));

        // Row order follows the key iteration order of the MK map.
        List<String> ids = new ArrayList<>(d.melhoria.mk.keySet());
        int bh = 17;
        int botY = y + h - 8 - bh;
        int top = y + 21;
        // Row pitch is at most 15 px and shrinks so all rows fit above the button: 90 px for 8
        // rows gives 11.25. An empty list uses 12.
        float passo = ids.isEmpty() ? 12f : Math.min(15f, (botY - 5 - top) / (float) ids.size());

        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // MK is clamped to 1..3 for the icon and pips.
            int mk = Math.max(1, Math.min(3, d.melhoria.mkDe(id)));
            int ladr = Math.round(top + i * passo);
            float alfa = TemaRl.cascata(agora, chegou, 1 + i, redu);
            float deslize = redu ? 0f : (1f - alfa) * 8f;
            String hoverId = "lab:proto:" + id;
            boolean hover = hoverId.equals(q.hover);
            Long subiu = lampejos.get(id);
            // Flash lasts 900 ms; the entry is removed once it has run out, so the map holds only
            // active flashes.
            float t = subiu == null ? -1f : (agora - subiu) / 900f;
            if (t >= 1f) lampejos.remove(id);
            int lh = Math.round(passo);
            g.comAlfa(alfa, () -> g.desloca(deslize, 0f, () -> {
                if (hover) g.plate(ix - 3, ladr, iw + 6, lh - 1, 2, -1071896008);
                // MK 3 rows get a background gradient, an icon highlight and a distinct name
                // color.
                if (mk >= 3) g.gradH(ix - 3, ladr, ix + iw / 2, ladr + lh - 1, 518767976, 15451496);
                float cy = ladr + (lh - 1) / 2f;
                Icones.prototipo(g, id, mk, ix + 5, cy, Math.min(5.2f, lh * 0.36f), mk >= 3 ? 0.35f : 0f);
                float ms = PecasOficina.pips(g, ix + iw, cy, mk, 2.1f);
                String nome = textos.ou("realidades.prototipo." + id + ".nome", id);
                // Name width budget after the 14 px icon area, the pips and a 6 px gap. An
                // overlong name is drawn at 0.75 scale, so its fit width is mlw / 0.75 in unscaled
                // units (mlw 60 gives 80).
                int mlw = Math.round(iw - 14 - ms - 6f);
                int ncor = mk >= 3 ? -6237 : -1774093;
                if (g.largura(nome) <= mlw) {
                    g.texto(nome, ix + 13, cy - 3.5f, ncor, false, 0);
                } else {
                    int cap = Math.round(mlw / 0.75f);
                    g.textoEscala(g.caber(nome, cap), ix + 13, cy - 2.5f, 0.75f, ncor, false, 0);
                }
                if (t >= 0f && t < 1f) {
                    float fade = 1f - TemaRl.sai(t);
                    g.gradH(ix - 3, ladr, ix + iw + 3, ladr + lh - 1,
                            TemaRl.alfa(-1325720, 0.35f * fade), 0);
                    g.halo(ix + 5, cy, 12f, 12f, -1325720, 0.50f * fade);
                }
            }));
            alvos.add(new Alvo(hoverId, new int[]{ix - 3, ladr, iw + 6, Math.max(1, lh - 1)}));
        }

        // Button fades in after every row (index 2 + count).
        float af = TemaRl.cascata(agora, chegou, 2 + ids.size(), redu);
        g.comAlfa(af, () -> {
            TemaRl.botao(g, ix - 1, botY, iw + 2, bh, "", "lab:oficina".equals(q.hover) ? 1f : 0f,
                    false, true, -1325720);
            String label = g.caber(textos.t("realidades.ui.lab.melhorar"), iw - 20);
            // Centers the icon plus label as one group; 11 px covers the icon and its gap.
            float bx = ix - 1 + (iw + 2 - (g.largura(label) + 11)) / 2f;
            Icones.vestigio(g, bx + 3f, botY + bh / 2f, 3.8f);
            g.texto(label, bx + 11f, botY + (bh - 8) / 2f + 0.5f,
                    "lab:oficina".equals(q.hover) ? -6237 : -1774093, false, 0);
        });
        // Same id is opened by clicar, as are the "lab:proto:" rows.
        alvos.add(new Alvo("lab:oficina", new int[]{ix - 1, botY, iw + 2, bh}));
    }

    // ------------------------------------------------------------------------------ cliques

    @Override public boolean clicar(String id, int botao, long agora) {
        // Only the primary button (0) is handled.
        if (id == null || botao != 0) return false;
        // Prototype rows and the button both open the workshop, preset to its laboratory tab.
        if (id.equals("lab:oficina") || id.startsWith("lab:proto:")) {
            acoes.som("clique");
            PainelOficina.abrirNaAba("laboratorio"); // a oficina abre na aba do laboratório
            acoes.ir(Id.OFICINA);
            return true;
        }
        if (id.equals("lab:cena")) {
            Vistas.Lab d = RealidadesDados.lab();
            // Cycles from the pending choice if one is shown, otherwise from the snapshot; with no
            // snapshot it starts from -1.
            int atual = cenaPedida >= 0 ? cenaPedida : d == null ? -1 : d.cenaIndice();
            // From -1 (default) the first click picks index 0; after that 0 → 1 → 2 → 0.
            int prox = atual < 0 ? 0 : (atual + 1) % CENAS.length; // sai do "padrão" pela 1ª
            // Shown at once and kept until conferred by the server or until 4000 ms pass (see
            // cenas).
            cenaPedida = prox;
            cenaPedidaEm = agora;
            acoes.preferirCena(prox);
            acoes.som("escolha");
            return true;
        }
        // Other lab ids, e.g. ladder steps, the ring or lives, are consumed without any action.
        return id.startsWith("lab:");
    }

    @Override public String dica(String id, Textos textos) {
        Vistas.Lab d = RealidadesDados.lab();
        // Tooltips need a snapshot; without one no lab target has a tooltip.
        if (id == null || d == null) return null;
        String idioma = textos.idioma();
        if (id.startsWith("lab:nivel:")) {
            // The ids built in escada put the level number right after the 10-character prefix
            // "lab:nivel:".
            int lvl = Integer.parseInt(id.substring(10));
            StringBuilder b = new StringBuilder(textos.t("realidades.ui.lab.dica.nivel",
                    lvl, TemaRl.numero(d.xpDoNivel(lvl), idioma)));
            String marco = textos.ou("realidades.lab.nivel." + lvl, "");
            if (!marco.isEmpty()) b.append('\n').append(marco);
            // Reached levels say so; otherwise the real XP still missing to that threshold, e.g.
            // xp 1450 for 3000 gives 1550, clamped at 0.
            if (lvl <= d.nivel) {
                b.append('\n').append(textos.t("realidades.ui.lab.dica.feito"));
            } else {
                b.append('\n').append(textos.t("realidades.ui.lab.faltam",
                        TemaRl.numero(Math.max(0, d.xpDoNivel(lvl) - d.xp), idioma), lvl));
            }
            return b.toString();
        }
        // Uses the real XP rather than the animated count shown on the ring.
        if (id.equals("lab:anel")) {
            if (maximo(d)) {
                return textos.t("realidades.ui.lab.maximo") + "\n"
                        + textos.t("realidades.ui.lab.xp_total", TemaRl.numero(d.xp, idioma));
            }
            return textos.t("realidades.ui.lab.xp", TemaRl.numero(d.xp, idioma),
                    TemaRl.numero(d.prox, idioma))
                    + "\n" + textos.t("realidades.ui.lab.faltam",
                            TemaRl.numero(Math.max(0, d.prox - d.xp), idioma), d.nivel + 1)
                    + "\n" + textos.t("realidades.ui.lab.so_vitoria");
        }
        if (id.equals("lab:vidas")) return textos.t("realidades.ui.lab.dica.vidas", d.vidas);
        if (id.equals("lab:oficina")) return textos.t("realidades.ui.lab.dica.oficina");
        if (id.equals("lab:cenas") || id.equals("lab:cena")) {
            // Includes the pending choice, so the tooltip matches the label on the button.
            int atual = cenaPedida >= 0 ? cenaPedida : d.cenaIndice();
            return (atual >= 0 ? textos.t("realidades.ui.lab.dica.cena." + CENAS[atual]) + "\n" : "")
                    + textos.t("realidades.ui.lab.dica.cenas")
                    + (id.equals("lab:cena") ? "\n" + textos.t("realidades.ui.lab.dica.cena.trocar") : "");
        }
        if (id.startsWith("lab:proto:")) {
            // "lab:proto:" is also 10 characters, leaving the prototype id.
            String k = id.substring(10);
            int mk = d.melhoria.mkDe(k);
            StringBuilder b = new StringBuilder(textos.ou("realidades.prototipo." + k + ".nome", k))
                    .append(" · ").append(textos.t("realidades.ui.oficina.mk.n", PecasNexo.romano(mk)));
            String desc = textos.ou("realidades.prototipo." + k + ".desc", "");
            if (!desc.isEmpty()) b.append('\n').append(desc);
            // Adds the MK II and MK III milestone lines only when their text keys exist.
            for (int m = 2; m <= 3; m++) {
                String marco = textos.ou("realidades.prototipo." + k + ".mk" + m, "");
                if (!marco.isEmpty()) {
                    b.append('\n').append(textos.t("realidades.ui.oficina.mk.n", PecasNexo.romano(m)))
                            .append(": ").append(marco);
                }
            }
            b.append('\n').append(textos.t("realidades.ui.lab.dica.oficina"));
            return b.toString();
        }
        // Unknown ids have no tooltip.
        return null;
    }
}

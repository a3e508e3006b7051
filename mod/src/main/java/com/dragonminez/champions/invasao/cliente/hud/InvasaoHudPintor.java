package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.bosses.cliente.hud.BossHudPecas;
import com.dragonminez.champions.bosses.cliente.hud.BossHudTexto;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stateless helpers: every method is static and the private constructor keeps the class from being
 * instantiated.
 */
public final class InvasaoHudPintor {

    private InvasaoHudPintor() {}

    /* ===================== Guarda ===================== */

    /**
     * Envolve cada PEÇA DESENHADA. O pintor decide O QUÊ e em que ordem; quem decide SE executa é a guarda,
     * que recebe o nome da peça e a ação de desenho. {@link #DIRETO} desenha sempre.
     */
    public interface Guarda {
        /**
         * Runs the drawing action at once, ignoring the piece name.
         */
        Guarda DIRETO = (nome, acao) -> acao.run();

        void peca(String nome, Runnable acao);
    }

    /* ===================== Texto do evento ===================== */

    /**
     * Resolve um {@link InvasaoHudEstado.Texto}. {@code chave==null} → junta os args traduzidos e não vazios
     * por " · ". {@code ""} → o 1º arg literal. Senão: pula um '?' inicial, traduz os args que também sejam
     * {@code Texto} e retorna a tradução — "" se a chave não existir.
     */
    public static String txt(Textos t, InvasaoHudEstado.Texto x) {
        if (x == null) return "";
        Object[] args = x.args() == null ? new Object[0] : x.args();
        if (x.chave() == null) {
            StringBuilder sb = new StringBuilder();
            for (Object o : args) {
                // Nested Texto values are resolved recursively; any other arg goes through
                // String.valueOf, so a null arg becomes the text "null".
                String s = o instanceof InvasaoHudEstado.Texto tt ? txt(t, tt) : String.valueOf(o);
                // Empty pieces are dropped before the separator is added, so ("a", "", "b") gives
                // "a · b" with no doubled separator.
                if (!s.isEmpty()) {
                    if (sb.length() > 0) sb.append(" · ");
                    sb.append(s);
                }
            }
            return sb.toString();
        }
        if (x.chave().isEmpty()) return args.length == 0 ? "" : String.valueOf(args[0]);
        // A leading '?' is ignored, so "?x" and "x" resolve the same way; "?" on its own leaves an
        // empty key and yields "".
        String k = x.chave().startsWith("?") ? x.chave().substring(1) : x.chave();
        if (k.isEmpty() || !t.tem(k)) return "";  // chave ausente: texto vazio
        Object[] traduzidos = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object o = args[i];
            // Only Texto args are translated; numbers and other values pass through unchanged so
            // the format pattern can still use them.
            traduzidos[i] = o instanceof InvasaoHudEstado.Texto tt ? txt(t, tt) : args[i];
        }
        return t.t(k, traduzidos);
    }

    /** Traduz {@code chave} com os {@code args} se existir; senão retorna {@code padrao} como está. */
    static String ou(Textos t, String chave, String padrao, Object... args) {
        // The fallback is returned untranslated and without the args applied.
        return t.tem(chave) ? t.t(chave, args) : padrao;
    }

    /**
     * Locale.ROOT keeps the upper-casing the same whatever the default locale is.
     */
    static String up(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }

    /** MM:SS (negativos viram 00:00). */
    public static String mmss(int seg) {
        int s = Math.max(0, seg);
        // For example, 125 gives "02:05". Minutes are not capped, so 6000 gives "100:00".
        return String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    /** Nome do card: o exército traduzido (ou capitalizado) e, com nível positivo, formatado com o nível. */
    public static String nomeCard(Textos t, String exercito, int nivel) {
        String ex = exercito == null ? "" : exercito;
        String n = t.tem("invasao.exercito." + ex)
                ? t.t("invasao.exercito." + ex)
                : (ex.isEmpty() ? "" : ex.substring(0, 1).toUpperCase(Locale.ROOT) + ex.substring(1));
        if (nivel <= 0) return n;  // sem nível: só o nome
        return t.t("invasao.hud.nome", n, nivel);
    }

    /** % de TP com sinal ("+25%"/"-10%"); idioma fr → "+25 %". */
    public static String pctTp(String idioma, int tp) {
        boolean fr = idioma != null && idioma.toLowerCase(Locale.ROOT).startsWith("fr");
        // Zero gets no sign ("0%"). The "fr" check is a case-insensitive prefix, so "FR_ca" also
        // gets the spaced form.
        return (tp > 0 ? "+" : tp < 0 ? "-" : "") + Math.abs(tp) + (fr ? " %" : "%");
    }

    /** Rótulo do pino, com a distância junto quando {@code dist >= 0}. */
    public static String rotuloPino(Textos t, String tipo, String nome, double dist) {
        // A switch on a String throws NullPointerException on null, so tipo must not be null.
        // Unknown types without a translation get "" and therefore no label.
        String r = switch (tipo) {
            case "aliado" -> nome == null ? "" : nome;
            default -> ou(t, "invasao.pino." + tipo, "");
        };
        if (r.isEmpty()) return "";
        // A negative dist means no distance: the label is returned on its own.
        return dist >= 0 ? r + " · " + BossHudTexto.distancia(t.idioma(), dist) : r;
    }

    /* ===================== Sua parte (linhas) ===================== */

    /** Monta até 3 linhas do top do "Sua parte", mais a linha do jogador se ele ficou de fora. Pura. */
    static List<BossHudPecas.LinhaParte> linhasParte(InvasaoHudEstado.Parte pt) {
        List<BossHudPecas.LinhaParte> out = new ArrayList<>();
        boolean achei = false;
        String eu = pt.eu();
        // Only the first three entries of top are scanned; a match further down the list is never
        // seen.
        for (int i = 0; i < pt.top().size() && out.size() < 3; i++) {
            InvasaoHudDados.Linha l = pt.top().get(i);
            // A row counts as the player's when the name matches, or when both the 1-based
            // position and the hit count match.
            boolean mim = (eu != null && !eu.isEmpty() && eu.equals(l.nome()))
                    || (i + 1 == pt.posicao() && pt.posicao() > 0 && l.parte() == pt.golpes());
            achei |= mim;
            out.add(new BossHudPecas.LinhaParte(i + 1, l.nome(), l.parte(), mim));
        }
        // A player who is not among the rows shown, with a known position (> 0), is appended with
        // their real position, so the list has at most 4 rows.
        if (!achei && pt.posicao() > 0) {
            out.add(new BossHudPecas.LinhaParte(pt.posicao(), eu == null ? "" : eu, pt.golpes(), true));
        }
        return out;
    }

    /* ===================== Medição (para o planejador) ===================== */

    /** Mede a demanda de cada peça presente no estado, para o planejador distribuir a tela. */
    public static InvasaoHudLayout.Demanda demanda(Pincel p, Textos t, InvasaoHudEstado.Quadro q) {
        // Seção superior compartilhada: uma de barra/tenentes/faixa, nessa prioridade.
        int l2w = 0, l2h = 0, l2min = 0;
        // Same priority as desenhar: barra first, then tenentes, then faixa. Only one of them
        // claims the shared top slot.
        if (q.barra != null) {
            l2w = 360; l2h = 34; l2min = 196;
        } else if (q.tenentes != null && !q.tenentes.isEmpty()) {
            int n = q.tenentes.size();
            // Example: 3 tenentes gives 3·118 + 2·3 = 360 preferred width and 3·70 + 2·3 = 216
            // minimum width.
            l2w = n * 118 + (n - 1) * 3;
            l2h = 18;
            l2min = n * 70 + (n - 1) * 3;
        } else if (q.faixa != null) {
            l2w = 240;
            l2h = 24;
            l2min = 200;
        }

        // An alert whose title resolves to "" asks for no space.
        boolean alerta = q.alerta != null && !txt(t, q.alerta.titulo()).isEmpty();

        int pw = 0, ph = 0;
        if (q.prompt != null) {
            String tx = txt(t, q.prompt.texto());
            if (!tx.isEmpty()) {
                int[] s = InvasaoHudPecas.tamanhoPrompt(p, tx, txt(t, q.prompt.sub()), txt(t, q.prompt.tecla()));
                pw = s[0]; ph = s[1];
            }
        }

        // toasts empilhados (largura por toast não vazio)
        List<Integer> tws = new ArrayList<>();
        // Toasts with empty text are skipped here exactly as in desenhar, so the i-th width lines
        // up with the plan's i-th toast box.
        for (InvasaoHudEstado.Toast to : q.toasts) {
            String s = txt(t, to.texto());
            if (!s.isEmpty()) tws.add(InvasaoHudPecas.larguraToast(p, s));
        }

        // cartão de tela
        int cw = 0;
        boolean csub = false;
        // With no cartão, the Demanda still carries a non-null forma (CARTAO).
        InvasaoHudEstado.Forma forma = InvasaoHudEstado.CARTAO;
        if (q.cartao != null) {
            String ti = up(txt(t, q.cartao.titulo()));
            String su = txt(t, q.cartao.sub());
            forma = q.cartao.forma();
            if (!ti.isEmpty()) {
                csub = !su.isEmpty();
                // The title is upper-cased before it is measured, as cartao draws it. Width is the
                // wider of title and subtitle plus 8, capped at 880.
                cw = Math.min(880,
                        Math.max(p.larguraTitulo(ti, forma.esc() + forma.soco()),
                                csub ? BossHudPecas.lw(p, su, forma.subTam()) : 0) + 8);
            }
        }

        // seções empilhadas: altura pelo nº de linhas
        int parteH = q.parte != null ? BossHudPecas.alturaSuaParte(linhasParte(q.parte).size()) : 0;
        int pactoH = (q.pacto != null && !q.pacto.isEmpty())
                ? InvasaoHudPecas.alturaPacto(q.pacto.size()) : 0;

        return new InvasaoHudLayout.Demanda(
                q.card != null, l2w, l2h, l2min,
                alerta, q.cronica != null, q.golpe != null,
                pw, ph, tws.stream().mapToInt(Integer::intValue).toArray(),
                cw, csub, parteH, pactoH, forma);
    }

    /* ===================== Despacho da fila ===================== */

    /**
     * Desenha as peças do evento nas caixas do plano, em ordem fixa; cada peça passa pela {@code g}
     * (ou {@link Guarda#DIRETO} se nula).
     */
    public static void desenhar(Pincel p, Textos t, InvasaoHudEstado.Quadro q, InvasaoHudLayout.Plano pl,
                                OverlayPacking.Box parte, OverlayPacking.Box pacto, Guarda g) {
        // A null guard means the pieces are drawn with no filter.
        Guarda gd = g == null ? Guarda.DIRETO : g;

        // Call order is paint order: each later piece covers the earlier ones.
        if (q.cronica != null && pl.cronica != null) {
            gd.peca("cronica", () -> cronica(p, t, q, pl.cronica));
        }

        if (q.card != null && pl.card != null) {
            gd.peca("card", () -> card(p, t, q, pl.card));
        }

        // seção superior compartilhada, uma por vez (barra → tenentes → faixa).
        if (pl.linha2 != null) {
            if (q.barra != null) {
                gd.peca("barra", () -> barra(p, t, q, pl.linha2));
            } else if (q.tenentes != null && !q.tenentes.isEmpty()) {
                gd.peca("tenentes", () -> InvasaoHudPecas.tenentes(p, pl.linha2.x(), pl.linha2.y(), pl.linha2.width(),
                        q.tenentes, t.idioma()));
            } else if (q.faixa != null) {
                gd.peca("faixa", () -> faixa(p, t, q, pl.linha2));
            }
        }

        // alerta: fade por alfa e leve deslocamento vertical.
        if (q.alerta != null && pl.alerta != null) {
            // The offset is round((1 - alfa) · -6): alfa 1 gives 0, alfa 0.5 gives -3, alfa 0
            // gives -6. The alert slides down into place as it fades in.
            gd.peca("alerta", () -> p.comAlfa(q.alerta.alfa(), () ->
                    p.desloca(0, Math.round((1f - q.alerta.alfa()) * -6f), () ->
                            InvasaoHudPecas.alerta(p, pl.alerta.x(), pl.alerta.y(), pl.alerta.width(),
                                    txt(t, q.alerta.titulo()), txt(t, q.alerta.sub()), q.alerta.cor()))));
        }

        // Sua parte + pacto, nas caixas recebidas à parte.
        if (q.parte != null && parte != null) {
            gd.peca("parte", () -> suaParte(p, t, q.parte, parte));
        }
        if (q.pacto != null && pacto != null) {
            gd.peca("pacto", () -> InvasaoHudPecas.pacto(p, pacto.x(), pacto.y(),
                    ou(t, "invasao.pacto.titulo", "PACTO"), q.pacto));
        }

        if (q.golpe != null && pl.golpe != null) {
            gd.peca("golpe", () -> golpe(p, t, q, pl.golpe));
        }

        if (q.prompt != null && pl.prompt != null) {
            gd.peca("prompt", () -> p.comAlfa(q.prompt.alfa(), () ->
                    InvasaoHudPecas.prompt(p, pl.prompt.x(), pl.prompt.y(), pl.prompt.width(), pl.prompt.height(),
                            txt(t, q.prompt.texto()), txt(t, q.prompt.sub()), txt(t, q.prompt.tecla()),
                            q.prompt.frac(), q.prompt.cor())));
        }

        // toasts empilhados, um por caixa do plano; os que não têm caixa não desenham.
        int ti = 0;
        // The index advances only for non-empty toasts, matching demanda. Toasts beyond
        // pl.toasts.length are not drawn but still use up a name.
        for (InvasaoHudEstado.Toast to : q.toasts) {
            String s = txt(t, to.texto());
            if (s.isEmpty()) continue;
            OverlayPacking.Box b = ti < pl.toasts.length ? pl.toasts[ti] : null;
            String nome = "toast" + (ti++);
            if (b != null) {
                gd.peca(nome, () -> p.comAlfa(to.alfa(), () ->
                        InvasaoHudPecas.toast(p, b.x(), b.y(), b.width(), s, to.cor())));
            }
        }

        // cartão de tela por último, por cima de tudo.
        if (q.cartao != null && pl.cartao != null) {
            gd.peca("cartao", () -> cartao(p, t, q.cartao, pl));
        }
    }

    /* ===================== peças ===================== */

    private static void card(Pincel p, Textos t, InvasaoHudEstado.Quadro q, OverlayPacking.Box b) {
        InvasaoHudEstado.Card c = q.card;
        // A negative clock is shown as blank.
        String rel = c.relogio() >= 0 ? mmss(c.relogio()) : "";
        String ato = up(ou(t, c.atoChave(), ""));
        // If the pieces label has no translation, the total passed is 0. The remaining count is
        // clamped to the total.
        String pecas = c.pecas() == null ? null : ou(t, "invasao.pecas." + c.pecas().rot(), null);
        InvasaoHudPecas.card(p, b.x(), b.y(), b.width(),
                nomeCard(t, c.exercito(), c.nivel()), rel, ato, c.atoIdx(),
                ou(t, "invasao.hud.defesa", "Defesa"), c.defesa(),
                pecas, c.pecas() != null && pecas != null ? c.pecas().total() : 0,
                c.pecas() == null ? 0 : Math.min(c.pecas().resta(), c.pecas().total()));
    }

    private static void barra(Pincel p, Textos t, InvasaoHudEstado.Quadro q, OverlayPacking.Box b) {
        InvasaoHudEstado.Barra c = q.barra;
        // Phase 2 while a golpe is active; otherwise 0 with the shield up and 1 without it.
        int fase = q.golpe != null ? 2 : (c.escudo() ? 0 : 1);
        BossHudPecas.barra(p, b.x(), b.y(), b.width(), c.nome(), BossHudTexto.pctTexto(t.idioma(), c.vida()),
                3, fase, c.vida(), c.rastro(), 0f, "", 0xFFFF7A4D, false);
    }

    private static void faixa(Pincel p, Textos t, InvasaoHudEstado.Quadro q, OverlayPacking.Box b) {
        InvasaoHudEstado.Faixa f = q.faixa;
        // When eu() is false, quem() must be non-null; an empty name shows the "solta" text.
        String quem = f.eu()
                ? ou(t, "invasao.reliquia.voce", "")
                : (f.quem().isEmpty() ? ou(t, "invasao.reliquia.solta", "") : f.quem());
        InvasaoHudPecas.faixa(p, b.x(), b.y(), b.width(), ou(t, "invasao.reliquia.titulo", ""),
                f.tempo() >= 0 ? mmss(f.tempo()) : "", quem);
    }

    private static void suaParte(Pincel p, Textos t, InvasaoHudEstado.Parte pt, OverlayPacking.Box b) {
        int med = BossHudTexto.medalha(pt.medalha());
        // The target is the next mark, capped at 2; Math.max keeps it at 0 or above if medalha
        // returns below -1.
        int prox = Math.min(2, med + 1);
        BossHudPecas.suaParte(p, b.x(), b.y(),
                ou(t, "invasao.parte.titulo", ""), ou(t, "invasao.parte.golpes", ""), pt.golpes(),
                med, Math.max(0, prox),   // alvo: o marco seguinte, no máximo 2
                pt.frac(), linhasParte(pt));
        InvasaoHudPecas.deltaParte(p, b.x(), b.y(), pt.golpes(), pt.delta(), pt.deltaAlfa());
    }

    private static void golpe(Pincel p, Textos t, InvasaoHudEstado.Quadro q, OverlayPacking.Box b) {
        InvasaoHudDados.Golpe g = q.golpe.g();
        // With a positive total, the two-argument key is used; otherwise the single-argument key
        // is used.
        String carregando = g.total() > 0
                ? ou(t, "invasao.golpe.carregando", "", g.canalizando(), g.total())
                : ou(t, "invasao.golpe.carregando1", "", g.canalizando());
        BossHudPecas.golpe(p, b.x(), b.y(), b.width(),
                ou(t, "invasao.golpe.nome", ""), ou(t, "invasao.golpe.segure", ""), q.golpe.tecla(),
                g.seg() >= 0 ? BossHudTexto.mss(g.seg()) : "", carregando,
                g.carga(), q.golpe.segurando(), 0xFFFF7A4D, 0xFFFFD2B8,
                null);
    }

    private static void cartao(Pincel p, Textos t, InvasaoHudEstado.Cartao c, InvasaoHudLayout.Plano pl) {
        OverlayPacking.Box b = pl.cartao;
        // Example: cartaoEsc 2, forma.soco() 0.5 and soco 1 give a scale of 2.5.
        float esc = pl.cartaoEsc + c.forma().soco() * c.soco();
        // X no centro da caixa; o "soco" aumenta a escala e sobe o cartão até ~3px.
        p.comAlfa(c.alfa(), () ->
                InvasaoHudPecas.cartao(p, b.x() + b.width() / 2.0, b.y() - Math.round(c.soco() * 3f),
                        b.width(), esc, pl.cartaoSubDy, c.forma().subTam(),
                        up(txt(t, c.titulo())), txt(t, c.sub()), c.topo(), c.base(), c.corSub()));
    }

    private static void cronica(Pincel p, Textos t, InvasaoHudEstado.Quadro q, OverlayPacking.Box b) {
        InvasaoHudDados.Cronica c = q.cronica;
        // "victory" and "vitoria" both map to the victory key. resultado() must be non-null,
        // because isEmpty is called on it below.
        boolean vit = "victory".equals(c.resultado()) || "vitoria".equals(c.resultado());
        String chave = "invasao.cronica." + (vit ? "victory" : (c.resultado().isEmpty() ? "defeat" : c.resultado()));
        // A result with no translation falls back to the defeat text.
        String res = ou(t, chave, ou(t, "invasao.cronica.defeat", ""));
        // The TP line appears only when temTp is set and tpMin is positive.
        String tp = c.temTp() && c.tpMin() > 0
                ? ou(t, "invasao.cronica.tp", "", pctTp(t.idioma(), c.tp()), c.tpMin()) : "";
        List<String[]> top = new ArrayList<>();
        for (InvasaoHudDados.Linha l : c.top()) {
            // Without a translation, the hit count is shown as a plain number.
            top.add(new String[] {l.nome(), ou(t, "invasao.cronica.golpes", Integer.toString(l.parte()), l.parte())});
        }
        InvasaoHudPecas.cronica(p, b.x(), b.y(), b.height(), ou(t, "invasao.cronica.titulo", ""), res, vit, tp, top,
                q.eu, ou(t, "invasao.cronica.portador", ""), c.portador(),
                ou(t, "invasao.cronica.traidor", ""), c.traidor());
    }
}

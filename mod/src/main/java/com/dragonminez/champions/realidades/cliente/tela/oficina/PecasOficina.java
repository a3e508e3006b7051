package com.dragonminez.champions.realidades.cliente.tela.oficina;

import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.cliente.tela.nexo.PecasNexo;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;

/** Peças de desenho compartilhadas pelas telas da oficina. */
public final class PecasOficina {

    /** Janela de dupla confirmação do gasto. */
    public static final long CONFIRMA_MS = 4000;

    /** Código sentinela de recusa. */
    public static final int RECUSA = -30082;

    private PecasOficina() {}

    /** A melhoria viva entre oficina/lab: manda quem chegou por último. */
    public static Vistas.Melhoria melhoria() {
        Vistas.Oficina o = RealidadesDados.oficina();
        Vistas.Lab lab = RealidadesDados.lab();
        // With only one of the two views present, its melhoria is used. With both, the strictly
        // later chegouMs wins, so a tie goes to the oficina.
        if (o == null) return lab == null ? null : lab.melhoria;
        if (lab == null) return o.melhoria;
        return lab.chegouMs > o.chegouMs ? lab.melhoria : o.melhoria;
    }

    /** Cores de {@link Icones} + os que só a oficina usa. */
    public static int cor(String id) {
        // Only "vis_" ids have their own colours here. Every other id, null included, falls back
        // to Icones.corSistema.
        if (id != null && id.startsWith("vis_")) {
            switch (id) {
                case "vis_jaqueta_campo":  return 0xFF8FC8FF;
                case "vis_titulo_viajante": return 0xFFF6D27A;
                case "vis_visor":          return 0xFF7FF2D9;
                case "vis_rastro_cacos":   return 0xFFF0A6E8;
                case "vis_anel_nexo":      return 0xFFB58CFF;
                default: return Icones.corSistema(id);
            }
        }
        return Icones.corSistema(id);
    }

    /** Ícone da oficina: sprites próprios (essências, Prestígio, fragmentos de alma, zeni); o resto
     *  textura própria ou as gemas de {@link Icones}, os títulos com coroa por cima. */
    public static void icone(PincelRl p, String id, float cx, float cy, float r, float ang) {
        // The literal equals calls accept a null id, and the null check guards startsWith.
        if ("essencias".equals(id) || "prestigio".equals(id) || "frag_alma".equals(id)
                || id != null && id.startsWith("zeni")) {
            Icones.oficina(p, id, cx, cy, r, ang);
            return;
        }
        // Textura própria, se houver; senão a gema.
        if (Icones.textura(p, Icones.texOficina(id), cx, cy, r * 1.1f, 1f)) return;
        int c = cor(id);
        Icones.gema(p, cx, cy, r, c, ang);
        // The crown only appears on the gem fallback, never over a texture.
        if (id != null && id.startsWith("vis_titulo")) {
            Icones.coroa(p, cx, cy + r * 0.06f, r * 0.36f, TemaRl.alfa(TemaRl.escurecer(c, 0.7f), 0.8f));
        }
    }

    /** Preço do próximo Mk a partir do nível atual; 0 quando não há próximo. */
    public static int precoMk(Vistas.Melhoria m, int mk) {
        // Any mk of 1 or below is priced as the step to Mk2, and mk 3 or higher gives 0. m must
        // not be null.
        return mk <= 1 ? m.mk2 : mk == 2 ? m.mk3 : 0;
    }

    /** Preço de melhoria com o glifo de vestígio antes do número. Retorna a largura real desenhada. */
    public static float preco(PincelRl p, String s, float x, float yTop, float esc, int cor, int align) {
        float w = p.largura(s) * esc;
        float iconSz = 8f * esc;
        float total = iconSz + 2f * esc + w;
        // align 0 starts at x, 1 centres on x and 2 ends at x. For example, with esc 1 and text 20
        // wide, total is 8 + 2 + 20 = 30, so right-aligned at x=100 it starts at 70.
        float startX = align == 2 ? x - total : align == 1 ? x - total / 2f : x;
        Icones.vestigio(p, startX + iconSz / 2f, yTop + 3.6f * esc, 3.9f * esc);
        p.textoEscala(s, startX + iconSz + 2f * esc, yTop, esc, cor, true, 0);
        return total;
    }

    /**
     * This must stay the same formula as the total in preco, because botao measures with it before
     * drawing.
     */
    public static float larguraPreco(Pincel p, String s, float esc) {
        return 8f * esc + 2f * esc + p.largura(s) * esc;
    }

    /** Pips de NÍVEL (1-3) à esquerda de um ponto, da direita pra cá. */
    public static float pips(PincelRl p, float xRefDireita, float cy, int nivel, float s) {
        // Pips go right to left: i=2 sits at xRefDireita - s and each earlier one is one pip step
        // further left. A nivel of 0 or below leaves all three hollow, and above 3 fills all
        // three.
        float pip = s * 2f + 2.2f;
        for (int i = 0; i < 3; i++) {
            float cx = xRefDireita - s - (2 - i) * pip;
            int cor = Icones.corNivel(i + 1);
            if (i < nivel) {
                // Only the highest filled pip gets the halo.
                if (i == nivel - 1) p.halo(cx, cy, s * 2.2f, s * 2.2f, cor, 0.25f);
                Formas.losangoGrad(p, cx, cy, s, s, TemaRl.clarear(cor, 0.45f), TemaRl.escurecer(cor, 0.25f));
            } else {
                Formas.losangoAro(p, cx, cy, s, s, Math.max(p.px(), s * 0.22f), TemaRl.alfa(0xFF5E6E7C, 0.8f));
            }
        }
        // This is the span of three steps minus the trailing gap. For s=3, pip is 8.2, giving
        // 22.4.
        return pip * 3f - 2.2f;
    }

    /**
     * Botão no padrão de ação da UI (o de {@code TemaRl#botao}), com o GASTO visível durante a
     * confirmação — glifo + número; fora dela, o rótulo limpo de {@code TemaRl#botao}.
     */
    public static void botao(PincelRl p, Textos tr, int x, int y, int w, int h, String label, int preco,
                 boolean armado, boolean ok, float tEnt, long ms, int accent) {
        if (armado) {
            // The label is drawn empty here because the confirm text and price are laid out by
            // hand below. The pulse is replaced by a steady 1 in reduced mode.
            TemaRl.botao(p, x, y, w, h, "", p.reduzido() ? 1f : 0.55f + 0.45f * TemaRl.pulso(ms, 1.6f, false), true, true, 0xFFEBC568);
            String txt = tr.t("realidades.ui.oficina.confirmar");
            String valor = TemaRl.numero(preco, tr.idioma());
            float wVal = larguraPreco(p, valor, 1f);
            // Reserves a 6 px gap, 12 px of padding and the price width, but never truncates below
            // 8 px.
            txt = p.caber(txt, Math.max(8, Math.round(w - 6 - 12 - wVal)));
            float contentW = p.largura(txt) + 6 + wVal;
            float bx = x + (w - contentW) / 2f + 1f;
            // Assumes text 8 px tall to centre it vertically.
            float by = y + (h - 8) / 2f + 0.5f;
            p.texto(txt, bx, by, 0xFFFFE7A3, false, 0);
            preco(p, valor, bx + p.largura(txt) + 6f, by, 1f, 0xFFF2C2FF, 0);
        } else {
            TemaRl.botao(p, x, y, w, h, label, ok ? tEnt : 0f, false, ok, accent);
        }
    }

    public static String caber75(Pincel p, String s, float wFuncional) {
        // Text drawn at 0.75 scale may take more unscaled width: 60 functional px allows 80.
        return p.caber(s, Math.max(8, Math.round(wFuncional / 0.75f)));
    }

    /** {@code PecasNexo.quebrar} + espaço não separável (U+00A0) → espaço comum. */
    public static List<String> linhas(Pincel p, String s, float maxW, int max, float esc) {
        // It is copied into an ArrayList so replaceAll works whatever list quebrar returns.
        List<String> l = new ArrayList<>(PecasNexo.quebrar(p, s, maxW, max, esc));
        l.replaceAll(PecasOficina::sp);
        return l;
    }

    public static String sp(String s) {
        return s == null ? null : s.replace('\u00a0', ' ');   // espaço não separável → espaço
    }

    /** Lampejo de fusão: anéis e halo que somem + varredura e faísca perto do centro. */
    public static void lampejo(PincelRl p, int x, int y, int w, int h, float cx, float cy, float t, String sucesso) {
        // Outside [0, 1) nothing is drawn.
        if (t < 0f || t >= 1f) return;
        // k fades every layer from 1 to 0 over the effect.
        float k = 1f - TemaRl.suave(t);
        p.anel(x, y, w, h, 4, TemaRl.alfa(0xFFFFE7A3, k));
        p.anel(x - 1, y - 1, w + 2, h + 2, 4, TemaRl.alfa(0xFFEBC568, 0.55f * k));
        p.halo(cx, cy, 38f, 34f, 0xFFEBC568, 0.75f * k);
        // Reduced mode keeps only the rings and the halo.
        if (!p.reduzido()) {
            // Varredura de brilho por dentro do card.
            p.gradV(x + 1, y + 1, x + w - 1, y + h * 2 / 3, TemaRl.alfa(0xFFEBC568, 0.26f * k), 0);
            // The sweep travels from x - 15 to x + w + 15 within the first 62.5% of t. For w=100
            // that is x-15 to x+115.
            float sweep = x + (w + 30) * TemaRl.sai(Math.min(1f, t * 1.6f)) - 15f;
            // It is drawn only while clear of the card's side margins.
            if (sweep > x + 9 && sweep < x + w - 13) {
                Formas.poligono(p, new float[]{ sweep, sweep + 12f, sweep + 4f, sweep - 8f },
                        new float[]{ y + 1, y + 1, y + h - 1, y + h - 1 }, TemaRl.alfa(0xFFFFF2C8, 0.22f * k));
            }
            // Faísca perto do centro.
            float px = cx + 6f;
            float py = cy - 7f;
            Formas.lampejo(p, px, py, 4f + 10f * TemaRl.sai(Math.min(1f, t * 2.2f)) * k, TemaRl.alfa(0xFFFFFFFF, 0.95f * k));
            if (sucesso != null && !sucesso.isEmpty())
                p.texto(sucesso, cx + 14f, cy - 4f - 12f * TemaRl.sai(t), TemaRl.alfa(0xFFFFE7A3, k), true, 0);
        }
    }

}

/*
 * Draws a meter panel on the HUD from an Estado snapshot. The panel has a backing plate, a name
 * with a countdown or a percentage, and an optional fill bar with a forbidden zone and marks.
 * Below those come a row of stage diamonds and error crosses, a wrapped request text, optional
 * side cards, and a stamp under the plate. altura adds up height from the same conditions that
 * desenhar uses to move its vertical cursor, so the two methods must change together. desenhar
 * calls altura first to size the plate. Compact mode caps the request at one line and drops the
 * side cards in both methods.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/**
 * HUD do medidor: placa, nome, tempo ou porcentagem, barra, etapas e erros, pede, lados e carimbo.
 */
public final class MedidorHud {

    /**
     * Content width in pixels. The plate extends 4 px past it on each side, the time text is
     * right-aligned at W - 2, and the side cards share exactly this width.
     */
    public static final int W = 236;
    /**
     * Accent used in danger for the label, the pulsing ring, the forbidden-zone stripes, the lit
     * error crosses and the stamp.
     */
    public static final int PERIGO = 0xFFFF5449;
    /**
     * Left x of the name, the bar and the stage row, which leaves room for the round icon centred
     * at x 13.
     */
    private static final int BX = 29;

    private MedidorHud() {}

    /** Estado a desenhar: vista do medidor mais os textos e tempos atuais. */
    public record Estado(MedidorVista v, String nome, String pede, float fracao, float fantasma,
                         long faltaMs, String[] lados, long mudouMs, String carimbo, long carimboMs) {}

    /**
     * The 11 px stage/error row exists when there is more than one stage or any error allowance.
     * altura and desenhar both test this, so the space is reserved only when the row is drawn.
     */
    private static boolean linhaEtapas(MedidorVista vista) {
        return vista.etapas() > 1 || vista.errosMax() > 0;
    }

    /**
     * Counts the request lines from Kit's wrap, capped at 2 to match the two-line paragraph in
     * desenhar. An empty request returns 0 without wrapping.
     */
    private static int linhasPede(Quadro quadro, Estado estado) {
        if (estado.pede().isEmpty()) return 0;
        return Math.min(2, Kit.quebrar(quadro.p, estado.pede(), 305.4054F).size());
    }

    /** Altura do bloco: base, etapas, pede e lados. */
    public static int altura(Quadro quadro, Estado estado) {
        return altura(quadro, estado, false);
    }

    /** No modo compacto o pede ocupa no máximo uma linha e os lados não entram. */
    public static int altura(Quadro quadro, Estado estado, boolean compacto) {
        MedidorVista vista = estado.v();
        // Base height is 25 with a bar or 22 without, plus 11 for the stage row, 8 per request
        // line and 2 of padding when there is a request. For example, a bar, stages and a two-line
        // request give 25 + 11 + 16 + 2 = 54. In compact mode the request counts at most one line.
        int h = (vista.temBarra() ? 25 : 22) + (linhaEtapas(vista) ? 11 : 0)
                + (compacto ? Math.min(1, linhasPede(quadro, estado)) : linhasPede(quadro, estado)) * 8 + (estado.pede().isEmpty() ? 0 : 2);
        // Side cards are drawn 4 px below the cursor and are 24 px tall, so they need their own
        // extra height.
        if (!vista.lados().isEmpty() && !compacto) h += 30;
        return h;
    }

    public static void desenhar(Quadro quadro, Estado estado) {
        desenhar(quadro, estado, false);
    }

    /** No modo compacto o pede fica numa linha só e os lados não são desenhados. */
    public static void desenhar(Quadro quadro, Estado estado, boolean compacto) {
        Pincel p = quadro.p;
        MedidorVista vista = estado.v();
        // Height is computed before anything is drawn because the plate, the danger ring and the
        // stamp position all depend on it.
        int altura = altura(quadro, estado, compacto);
        boolean perigo = vista.perigo(estado.fracao());
        // pulso stays 0 outside danger, so every alpha or mix scaled by it falls back to its base
        // value.
        float pulso = perigo ? LinhaHud.coracao(quadro.agora, quadro.reduzido) : 0.0F;
        int etiqueta = perigo ? PERIGO : Kit.legivel(vista.cor());

        // Sombra, placa, filete superior e, em perigo, anel pulsante
        p.plate(-5, -4, W + 10, altura + 7, 7, SintoniaCores.alfa(0xFF05090E, 0.6F));
        // In danger the plate colour mixes between its two tones by 0.25 to 0.65 as the heartbeat
        // pulses.
        p.plate(-4, -3, W + 8, altura + 5, 6, perigo
                ? SintoniaCores.mix(0xE00D1620, 0xE03A1216, 0.25F + 0.4F * pulso)
                : 0xDE0D1620);
        // Top filament in two gradients: it fades from 0.95 to 0.50 alpha between x 2 and x 118,
        // then to transparent at W + 2.
        p.gradH(BX - 27, -3, BX + 89, -2, SintoniaCores.alfa(etiqueta, 0.95F), SintoniaCores.alfa(etiqueta, 0.50F));
        p.gradH(BX + 89, -3, W + 2, -2, SintoniaCores.alfa(etiqueta, 0.50F), SintoniaCores.alfa(etiqueta, 0.0F));
        if (perigo)
            p.anel(-4, -3, W + 8, altura + 5, 6, SintoniaCores.alfa(PERIGO, 0.15F + 0.6F * pulso));

        // Tempo restante com relógio ou porcentagem da barra; os últimos 10 s ficam em destaque
        boolean conta = estado.faltaMs() > 0L;
        // The last 10 seconds of the countdown switch the time text and clock icon to the
        // highlight colour.
        boolean justo = conta && estado.faltaMs() <= 10_000L;
        String tempo = "";
        int tempoCor = 0xFFFFFFFF;
        if (conta) {
            tempo = Kit.relogio(estado.faltaMs());
            tempoCor = justo ? 0xFFFF9A90 : 0xFFFFFFFF;
        } else if (vista.temBarra()) {
            // Without a countdown, a bar shows its fraction, e.g. 0.374 rounds to "37%".
            tempo = Math.round(estado.fracao() * 100) + "%";
        }

        float tempoUsado = 0.0F;
        if (!tempo.isEmpty()) {
            p.textoEscala(tempo, W - 2.0F, 1.0F + 0.4F, 0.86F, tempoCor, false, 2);
            // Reserves the scaled text width plus a 6 px gap, and 7 more for the clock icon. For
            // example, text 30 px wide gives 31.8 + 7 = 38.8, leaving the name round(207 - 38.8 -
            // 4) = 164 px.
            tempoUsado = p.largura(tempo) * 0.86F + 6.0F;
            if (conta) {
                Kit.relogioIcone(p, W - 2.0F - tempoUsado + 0.5F, 4.4F, 3.1F, justo ? 0xFFFF9A90 : 0xFF8C9DAC);
                tempoUsado += 7.0F;
            }
        }
        // The name sits at y 1 above the bar, or lower at y 5 when there is no bar.
        Kit.encaixa(p, estado.nome(), BX, vista.temBarra() ? 1.0F : 5.0F, Math.round(207.0F - tempoUsado - 4.0F), 0.90F,
                perigo ? 0xFFFFD7D2 : 0xFFFFFFFF, 0);

        // Vertical cursor. Its steps must match the increments in altura, or the content will
        // overflow or underfill the plate.
        int y = 11;
        if (vista.temBarra()) {
            barra(quadro, estado, y, etiqueta, perigo, pulso);
            y = 25;
        } else {
            y = 22;
        }
        MedidorIcone.desenhar(quadro, vista.id(), 13.0F, 10.0F, 10.5F, etiqueta);

        if (linhaEtapas(vista)) {
            etapas(quadro, vista, y, etiqueta);
            y += 11;
        }

        // Pede: clareia por 900 ms depois de mudar; no compacto fica numa linha só
        if (!estado.pede().isEmpty()) {
            // The request flashes after it changes and fades linearly over 900 ms. At mudouMs 450
            // brilho is 0.5; negative or elapsed times give 0.
            float brilho = estado.mudouMs() >= 0 && estado.mudouMs() < 900 ? 1.0F - estado.mudouMs() / 900.0F : 0.0F;
            // The base text colour is 45% of the way to white, and brilho pushes it further toward
            // white.
            int coragem = SintoniaCores.mix(SintoniaCores.mix(0xFF8C9DAC, 0xFFFFFFFF, 0.45F), 0xFFFFFFFF, brilho);
            if (compacto)
                Kit.encaixa(p, estado.pede(), 5.0F, y + 1, W - 10, 0.74F, coragem, 0);
            else
                Kit.paragrafo(p, estado.pede(), 5.0F, y + 1, W - 10, 2, 0.74F, coragem, true);
            // Advances by the same line count that altura used: one line in compact mode,
            // otherwise the capped wrap count.
            y += (compacto ? 1 : linhasPede(quadro, estado)) * 8 + 2;
        }

        // The side cards start 4 px below the cursor. Afterwards the stamp, if carimboMs is
        // non-negative, is centred 15 px below the plate bottom.
        if (!vista.lados().isEmpty() && !compacto)
            lados(quadro, estado, y + 4, etiqueta, perigo);

        // Carimbo abaixo da placa enquanto estiver ativo
        if (estado.carimboMs() >= 0)
            CarimboPintor.desenhar(quadro, estado.carimbo(), W / 2.0F, altura + 15, estado.carimboMs(),
                    perigo ? PERIGO : etiqueta, 0xFFCFC6B6, -0.04F);
    }

    /**
     * The bar is 205 x 9 at BX, with a 1 px inset track of 203 px. Layers are drawn back to front:
     * border, track, forbidden zone, ghost, fill, marks.
     */
    private static void barra(Quadro quadro, Estado estado, int y, int cor, boolean perigo, float pulso) {
        Pincel p = quadro.p;
        MedidorVista vista = estado.v();
        int x = BX;
        int larg = 205;
        int alt = 9;
        p.plate(x - 1, y - 1, larg + 2, alt + 2, 3, 0xFF05090E);
        p.plate(x, y, larg, alt, 3, 0xFF0E1923);

        // Zona proibida além do limite, listrada
        float limite = (float) vista.limite();
        // When full is good the forbidden zone runs from the left edge to limite, otherwise from
        // limite to the right edge. With limite 0.8 and not bomCheio the zone spans x 192.4 to
        // 233. A limite of 1.0 (or 0.0 when bomCheio) leaves no zone.
        boolean ainda = vista.bomCheio() ? vista.limite() > 0.0 : vista.limite() < 1.0;
        if (ainda) {
            float lx = vista.bomCheio() ? x + 1 : x + 1 + (larg - 2) * limite;
            float ex = vista.bomCheio() ? x + 1 + (larg - 2) * limite : x + 1 + (larg - 2);
            p.quad(lx, y + 1, ex, y + 1, ex, y + alt - 1, lx, y + alt - 1, SintoniaCores.alfa(PERIGO, 0.16F + 0.14F * pulso));
            // Stripes start alt px left of the zone so their slant also covers its left edge, and
            // faixa clips each one to the zone.
            for (float xl = lx - alt; xl < ex; xl += 6.0F)
                faixa(p, xl, y + 1, 2.2F, alt - 2, lx, ex, SintoniaCores.alfa(PERIGO, 0.22F + 0.20F * pulso));
            // The solid limit line sits at the zone's inner border: its end when full is good, its
            // start otherwise.
            float rx = vista.bomCheio() ? ex : lx;
            p.quad(rx - 0.5F, y + 1, rx + 0.5F, y + 1, rx + 0.5F, y + alt - 1, rx - 0.5F, y + alt - 1,
                    SintoniaCores.alfa(PERIGO, 0.90F));
        }

        // Fill width is the clamped fraction of 203 px, e.g. 0.5 gives round(101.5) = 102.
        int cheio = Math.round((larg - 2) * Kit.limita(estado.fracao()));
        // The ghost is never below the current fraction, so only its excess shows. For example,
        // ghost 0.7 over fraction 0.5 draws a light strip from 102 to 142 px.
        float fantasmaFrac = Math.max(estado.fantasma(), estado.fracao());
        int fantasma = Math.round((larg - 2) * Kit.limita(fantasmaFrac));
        if (fantasma > cheio)
            p.fill(x + 1 + cheio, y + 1, x + 1 + fantasma, y + alt - 1, 0xD0FFF4EC);
        if (cheio > 0) {
            p.gradH(x + 1, y + 1, x + 1 + cheio, y + alt - 1,
                    SintoniaCores.mix(cor, 0xFF05090E, 0.42F), cor);
            // Brilho na metade de cima do preenchimento
            p.gradV(x + 1, y + 1, x + 1 + cheio, y + 4, 0x38FFFFFF, 0x08FFFFFF);
            // 1 px bright cap at the fill's end. The halo is skipped in reduced mode.
            p.fill(x + cheio, y + 1, x + 1 + cheio, y + alt - 1, SintoniaCores.clarear(cor, 0.65F));
            if (!quadro.reduzido)
                p.halo(x + cheio, y + alt / 2.0F, 8.0F, 7.0F, cor, 0.45F);
        }

        // Marcas: losango aceso quando a fração já passou da marca
        for (float v : vista.marcas()) {
            float mx = x + 1 + (larg - 2) * v;
            // The 0.001 tolerance makes a fraction that equals the mark within float error count
            // as passed.
            boolean passou = estado.fracao() + 1.0e-3F >= v;
            p.quad(mx - 0.9F, y + 1, mx + 0.9F, y + 1, mx + 0.9F, y + alt - 1, mx - 0.9F, y + alt - 1,
                    SintoniaCores.alfa(0xFF05090E, 0.75F));
            Kit.losango(p, mx, y + alt + 1.2F, 2.3F, 2.3F, passou ? 0xFFEBC568 : 0xFF40525F);
        }
    }

    /** Faixa oblíqua recortada horizontalmente entre lx e ex. */
    private static void faixa(Pincel p, float x0, float y, float largura, float altura, float lx, float ex, int cor) {
        // The parallelogram's top edge spans a..b and its bottom edge d..c, so it leans by its
        // height. Each x is clamped to [lx, ex], and a stripe wholly outside the zone is skipped.
        float a = x0 + altura;
        float b = x0 + largura + altura;
        float c = x0 + largura;
        float d = x0;
        if (b <= lx || d >= ex) return;
        p.quad(Math.max(lx, Math.min(ex, a)), y, Math.max(lx, Math.min(ex, b)), y,
                Math.max(lx, Math.min(ex, c)), y + altura, Math.max(lx, Math.min(ex, d)), y + altura, cor);
    }

    /** Etapas como losangos ligados (vencidas com visto, a atual pulsando) e erros como cruzes à direita. */
    private static void etapas(Quadro quadro, MedidorVista vista, int y, int cor) {
        // Stages are numbered from 1 and spaced 12 px from BX + 4. Stages before etapa get a check
        // mark, etapa itself pulses via quadro.onda, and later ones stay dim.
        Pincel p = quadro.p;
        float x = BX + 4.0F;
        if (vista.etapas() > 1)
            for (int i = 1; i <= vista.etapas(); i++) {
                boolean pago = i < vista.etapa();
                boolean atual = i == vista.etapa();
                // The connector fills the gap between the previous diamond and this one. It is lit
                // when this stage is passed or current.
                if (i > 1)
                    Kit.seg(p, x - 8.2F, y + 5, x - 3.8F, y + 5, 0.8F, pago || atual ? SintoniaCores.alfa(0xFF92CBA8, 0.7F) : 0xFF2B3A47);
                Kit.losango(p, x, y + 5, 4.0F, 4.0F, 0xFF060B11);
                Kit.losango(p, x, y + 5, 3.2F, 3.2F, pago ? 0xFF92CBA8
                        : atual ? SintoniaCores.mix(0xFF1C2A36, cor, 0.55F + 0.45F * quadro.onda(1100.0, 0.6F)) : 0xFF2B3A47);
                if (pago) Kit.visto(p, x, y + 5, 3.8F, 0xFF0B1A10);
                x += 12;
            }
        // Erros: cruzes da direita para a esquerda, acesas até o número de erros
        float xe = W - 6.0F;
        // Crosses run leftward from W - 6 starting at i = errosMax, so the lit ones (i ≤ erros)
        // are the leftmost. With errosMax 3 and erros 1, the cross at W - 26 is lit and those at W
        // - 16 and W - 6 are dim.
        for (int i = vista.errosMax(); i >= 1; i--) {
            int c = i <= vista.erros() ? PERIGO : 0xFF33444F;
            Kit.seg(p, xe - 2.4F, y + 2.6F, xe + 2.4F, y + 7.4F, 1.3F, c);
            Kit.seg(p, xe - 2.4F, y + 7.4F, xe + 2.4F, y + 2.6F, 1.3F, c);
            xe -= 10;
        }
    }

    /** Cartões dos lados lado a lado: o ativo com anel pulsante e seta, rosto opcional, rótulo e barra de valor. */
    private static void lados(Quadro quadro, Estado estado, int y, int cor, boolean perigo) {
        Pincel p = quadro.p;
        MedidorVista vista = estado.v();
        int tot = vista.lados().size();
        int gap = 4;
        // Integer split of W minus 4 px gaps, e.g. 3 sides give (236 - 8) / 3 = 76 px each. The
        // caller only comes here with a non-empty list.
        int larg = (W - (tot - 1) * gap) / tot;
        int alt = 24;
        int ativos = 0;
        // Lowest value among active sides. Sides with a negative value (no bar) count as 2.0, the
        // starting value, so they never become the weakest.
        double maisFraco = 2.0;
        for (MedidorVista.Lado l : vista.lados())
            if (l.ativo()) { ativos++; maisFraco = Math.min(maisFraco, l.valor() < 0 ? 2.0 : l.valor()); }
        int etiqueta = Kit.legivel(vista.cor());
        for (int i = 0; i < tot; i++) {
            MedidorVista.Lado l = vista.lados().get(i);
            int x = i * (larg + gap);
            boolean ativo = l.ativo();
            // Sem lado ativo, todos os cartões ficam levemente destacados
            int nerd = ativos == 0 ? 1 : 0;
            // In danger with several active sides, any card whose value is above the weakest uses
            // the readable meter colour, while the weakest keeps the danger accent passed as cor.
            int tinta = perigo && ativos > 1 && l.valor() > maisFraco ? etiqueta : cor;
            int borda = ativo ? tinta : nerd != 0 ? SintoniaCores.mix(tinta, 0xFF647686, 0.35F) : 0xFF647686;
            p.plate(x, y, larg, alt, 4, ativo ? SintoniaCores.mix(0xF0122130, tinta, 0.16F)
                    : nerd != 0 ? SintoniaCores.mix(0xF0101C28, tinta, 0.07F) : 0xC00B141D);
            if (nerd != 0) p.anel(x, y, larg, alt, 4, SintoniaCores.alfa(borda, 0.45F));
            if (ativo) {
                p.anel(x, y, larg, alt, 4, SintoniaCores.alfa(tinta, 0.55F + 0.45F * quadro.onda(1200.0, 0.7F)));
                Kit.seta(p, x + larg / 2.0F, y - 2.6F, 2.6F, 1, tinta);
            }
            int tx = x + 5;
            if (!l.corpo().isEmpty()) {
                p.plate(x + 3, y + 3, 18, 18, 3, 0xFF142532);
                // The face is not drawn here: it is queued on quadro.corpos under "rosto:" plus
                // the side's body, at 16 px and 0.55 alpha on inactive cards.
                quadro.corpos.add(new Quadro.Corpo("rosto:" + l.corpo(), x + 4, y + 4, 16, 16,
                        ativo || nerd != 0 ? 1.0F : 0.55F));
                p.anel(x + 3, y + 3, 18, 18, 3, SintoniaCores.alfa(borda, 0.8F));
                tx = x + 25;
            }
            int tw = x + larg - 5 - tx;
            // The label comes from estado.lados by index, or is empty when the array is shorter.
            // Without a value bar it is centred lower at y + 8.5.
            Kit.encaixa(p, i < estado.lados().length ? estado.lados()[i] : "", tx, l.valor() >= 0 ? y + 4 : y + 8.5F, tw, 0.82F,
                    ativo ? 0xFFFFFFFF : nerd != 0 ? 0xFFE4EDF3 : 0xFF8C9DAC, 0);
            if (l.valor() >= 0)
                Kit.barra(p, tx, y + 14, tw, 5, (float) l.valor(), ativo || nerd != 0 ? tinta : 0xFF54687A);
        }
    }
}

package com.dragonminez.champions.invasao.cliente.hud;

import com.dragonminez.champions.bosses.cliente.hud.BossHudPecas;
import com.dragonminez.champions.bosses.cliente.hud.BossHudTexto;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;
import java.util.function.Consumer;

/** Peças de HUD da Invasão, desenhadas sobre as peças base do HUD de bosses. */
public final class InvasaoHudPecas {

    public static final int TEXT         = 0xFFE4EDF3;
    public static final int CINZA        = 0xFFAEBBC8;
    public static final int MUDO         = 0xFF8C9DAC;
    public static final int BRANCO       = -1;
    public static final int TRILHO       = 0xFF22323F;
    public static final int APAGADO      = 0xFF2C2A3C;

    private InvasaoHudPecas() {}

    /**
     * AUDITOR: quando não-nulo, cada peça de texto reporta aqui o que
     * mandou pintar, com a largura medida e a caixa disponível.
     */
    public static volatile Consumer<Medida> AUDITOR;
    public record Medida(String peca, String texto, int largura, int caixa, boolean nome) {}
    private static void medir(String peca, String s, int larg, double caixa, boolean nome) {
        // Reads the volatile field once, so clearing it from another thread between the null check
        // and the call cannot cause a null dereference.
        Consumer<Medida> aud = AUDITOR;
        if (aud != null && s != null && !s.isEmpty())
            aud.accept(new Medida(peca, s, larg, (int) Math.floor(caixa), nome));
    }

    /** Texto à esquerda dentro da caixa; mede para o AUDITOR antes de pintar. */
    static int tx(Pincel p, String peca, String s, double x, double y, double tam, int cor, double caixa, boolean nome) {
        // Empty text or a non-positive box paints nothing and returns 0, which cronica then treats
        // as zero label width.
        if (s == null || s.isEmpty() || caixa <= 0) return 0;
        medir(peca, s, BossHudPecas.lw(p, s, tam), caixa, nome);
        return BossHudPecas.tx(p, s, x, y, tam, cor, caixa);
    }
    static int tx(Pincel p, String peca, String s, double x, double y, double tam, int cor, double caixa) {
        return tx(p, peca, s, x, y, tam, cor, caixa, false);
    }

    /** Texto CENTRADO em cx dentro da caixa. */
    static void txC(Pincel p, String peca, String s, double cx, double y, double tam, int cor, double caixa, boolean nome) {
        if (s == null || s.isEmpty() || caixa <= 0) return;
        medir(peca, s, BossHudPecas.lw(p, s, tam), caixa, nome);
        BossHudPecas.txC(p, s, cx, y, tam, cor, caixa);
    }

    /** Texto ALINHADO À DIREITA (fim em xd) dentro da caixa. */
    static void txD(Pincel p, String peca, String s, double xd, double y, double tam, int cor, double caixa, boolean nome) {
        if (s == null || s.isEmpty() || caixa <= 0) return;
        medir(peca, s, BossHudPecas.lw(p, s, tam), caixa, nome);
        BossHudPecas.txD(p, s, xd, y, tam, cor, caixa);
    }
    /** Cor RGB com o alfa trocado por f (0..1). */
    static int corAlfa(int cor, double f) {
        // Keeps only the RGB of cor and replaces its alpha; f 0.55 gives round(140.25) = 140.
        int alfa = (int) Math.round(Math.max(0.0, Math.min(1.0, f)) * 255.0);
        return (alfa << 24) | (cor & 0xFFFFFF);
    }

    /** Mistura linear canal a canal (t 0..1). */
    static int mix(int x, int y, double t) {
        t = Math.max(0, Math.min(1, t));
        // Alpha uses an unsigned shift so the ARGB sign bit does not extend into the result; the
        // other channels are masked.
        int aa = (int) Math.round((x >>> 24) * (1 - t) + (y >>> 24) * t);
        int r  = (int) Math.round(((x >> 16) & 0xFF) * (1 - t) + ((y >> 16) & 0xFF) * t);
        int g  = (int) Math.round(((x >> 8) & 0xFF) * (1 - t) + ((y >> 8) & 0xFF) * t);
        int b  = (int) Math.round((x & 0xFF) * (1 - t) + (y & 0xFF) * t);
        return (aa << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Placa com recorte de {@code corte}px nos cantos e degradê vertical de
     * {@code topo} a {@code base}. A {@code borda} é opcional (0 = sem borda).
     */
    static void placa(Pincel p, int x, int y, int w, int h, int corte, int topo, int base, int borda) {
        if (w <= 0 || h <= 0) return;
        // The cut is clamped to half the shorter side so opposite cuts never cross; a negative cut
        // becomes 0.
        int c = Math.max(0, Math.min(corte, Math.min(w, h) / 2));
        if (topo == base) {
            p.plate(x, y, w, h, c, topo);
        } else {
            // Degradê: a mesma geometria, linha a linha.
            for (int j = 0; j < h; j++) {
                // The row loop chamfers only the top-left corner (inset c-j on the first rows) and
                // the bottom-right corner (inset on the last rows).
                int x0 = x + Math.max(0, c - j);
                int x1 = x + w - Math.max(0, c - (h - 1 - j));
                // The h<=1 guard avoids dividing by zero in a one-row plate.
                p.fill(x0, y + j, x1, y + j + 1, mix(topo, base, h <= 1 ? 0 : (double) j / (h - 1)));
            }
        }
        if (borda != 0) p.anel(x, y, w, h, c, borda);
    }

    /** Losango de lado t centrado em (cx, cy). */
    static void losango(Pincel p, double cx, double cy, int t, int cor) {
        // Offsetting by (t-1)/2 centres an odd side on the rounded point; t 7 starts 3px up and
        // left.
        p.losango((int) Math.round(cx) - (t - 1) / 2, (int) Math.round(cy) - (t - 1) / 2, t, cor);
    }

    // ---- dimensões das peças ----
    public static final int CARD_W     = 268;
    public static final int CARD_H     = 44;
    public static final int TENENTE_W  = 118;
    public static final int TENENTE_H  = 18;
    public static final int TENENTES_GAP = 3;
    public static final int BARRA_W    = 360;
    public static final int BARRA_H    = 34;
    public static final int FAIXA_W    = 240;
    public static final int FAIXA_H    = 24;
    public static final int ALERTA_W   = 320;
    public static final int ALERTA_H   = 36;
    public static final int PACTO_W    = 118;
    public static final int PARTE_W    = 150;
    public static final int PROMPT_MIN_W = 170;
    public static final int PROMPT_MAX_W = 400;
    public static final int TOAST_H    = 20;
    public static final int TOAST_MAX_W = 500;
    public static final int GOLPE_W    = 340;
    public static final int GOLPE_H    = 62;
    public static final int CRONICA_W  = 320;
    public static final int CRONICA_H  = 174;
    public static final int CRONICA_H_MIN = 142;
    public static final int PINO_MAX_W = 200;
    public static final float CARTAO_ESC = 5f;
    public static final int CARTAO_SUB_DY = 76;
    public static final int CARTAO_SUB_TAM = 13;
    public static final int CARTAO_MAX_W = 880;


    /**
     * Escala do título ajustada para um número inteiro de passos de pixel
     * na GUI atual, para o glifo sair nítido. Arredonda para o mais perto
     * se não passar 8% acima; senão desce, e sobe se ficar abaixo de 75%.
     */
    public static float escalaTitulo(float esc, double guiScale, boolean fonteMenu) {
        if (guiScale <= 0 || esc <= 0) return esc;
        double texel = fonteMenu ? 1.0 : 0.5;
        double passos = esc * guiScale * texel;

        // Snaps to a whole number of pixel steps, never fewer than one. With esc 2.6, guiScale 2
        // and no menu font, passos is 2.6; rounding gives 3, which is over 2.808 (8% above), so it
        // drops to 2; 2 is not under 1.95 (75%), so the result is 2/(2*0.5) = 2.0.
        double perto = Math.max(1, Math.round(passos));
        // The 0.001 tolerance makes values a hair under or over an integer count as that integer,
        // so float noise cannot push floor or ceil a whole step away.
        double baixo = Math.max(1, Math.floor(passos + 0.001));
        double cima  = Math.max(1, Math.ceil(passos - 0.001));

        double k = perto <= passos * 1.08 ? perto : baixo;
        if (k < passos * 0.75) k = cima;
        return (float) (k / (guiScale * texel));
    }

    /**
     * Desce a escala de 1 em 1 até 1.5 enquanto o título não cabe na caixa;
     * se ainda assim não couber, usa escala 1.
     */
    static float escalaQueCabe(Pincel p, String s, float esc, double caixa) {
        float e = esc;
        while (e > 1.5f && p.larguraTitulo(s, e) > caixa) e = Math.max(1.5f, e - 1f);
        if (p.larguraTitulo(s, e) > caixa) e = 1f;
        return e;
    }

    /** A escala que o glifo realmente usou (largura do título / largura normal). */
    static float escalaReal(Pincel p, String s, float esc) {
        int w = p.largura(s);
        // Falls back to the requested scale when the normal width is zero, avoiding a division by
        // zero.
        return w <= 0 ? esc : (float) p.larguraTitulo(s, esc) / w;
    }

    /** Corta o título no fim, com "…", até caber na caixa. */
    static String caberTitulo(Pincel p, String s, float esc, double caixa) {
        if (p.larguraTitulo(s, esc) <= caixa) return s;
        String v = s;
        while (!v.isEmpty() && p.larguraTitulo(v + "…", esc) > caixa)
            v = v.substring(0, v.offsetByCodePoints(v.length(), -1));
        // If nothing fits even with the ellipsis, returns an empty string rather than a lone
        // ellipsis.
        return v.isEmpty() ? "" : v.stripTrailing() + "…";
    }

    /**
     * Título centralizado com fonte grande. Se não cabe na caixa, desce a
     * escala; se nem a escala 1 cabe, resume com "…". Devolve a altura
     * pintada.
     */
    static int titulo(Pincel p, String peca, String s, double cx, double y, float esc, int topo, int base, double caixa) {
        if (s == null || s.isEmpty()) return 0;
        float e = escalaQueCabe(p, s, esc, caixa);
        String v = caberTitulo(p, s, e, caixa);
        // Mede a largura na escala pedida, antes de qualquer redução.
        medir(peca, s, p.larguraTitulo(s, esc), caixa, false);
        float real = escalaReal(p, v, e);
        p.titulo(v, Math.round(cx - p.larguraTitulo(v, e) / 2f),
                (float) y + 3.5f * (esc - real), e, topo, 1f, base & 0xFFFFFF);
        return Math.round(7f * real);
    }

    // =========================================================
    //  PEÇAS
    // =========================================================

    /** CARD: nome + relógio, ato com pontinhos, barra de defesa e peças restantes. */
    public static void card(Pincel p, int x, int y, int w,
                            String nome, String relogio, String ato, int atoIdx,
                            String rotDefesa, float defesa, String rotPecas, int total, int resta) {
        int h = CARD_H;
        placa(p, x, y, w, h, 4, 0xEB1A122C, 0xEB0C0A18, corAlfa(0xFFB58CFF, 0.55));
        p.fill(x + 8, y, x + 52, y + 1, corAlfa(0xFFB58CFF, 0.9));

        // LINHA 1: nome à esquerda, relógio à direita; o nome recua até o relógio.
        int relW = (relogio == null || relogio.isEmpty()) ? 0 : BossHudPecas.lw(p, relogio, 9);
        if (relW > 0)
            txD(p, "card.relogio", relogio, x + w - 8, y + 5, 9, CINZA, 44, false);
        tx(p, "card.nome", nome, x + 8, y + 5, 9, 0xFFD8C8FF, w - 16 - (relW > 0 ? relW + 6 : 0));

        // LINHA 2: ato + pontinhos alinhados à direita; o texto vai até os pontinhos.
        int pipX = x + w - 42;
        tx(p, "card.ato", ato, x + 8, y + 16, 9, BRANCO, pipX - 8 - (x + 8));
        for (int i = 0; i < 4; i++) {
            int cor = i < atoIdx ? 0xFF8C7AB8 : (i == atoIdx ? 0xFFB58CFF : APAGADO);
            losango(p, pipX + i * 10, y + 20, i == atoIdx ? 9 : 7, cor);
        }

        // LINHA 3: rótulo de defesa + barra; à direita, rótulo das peças e losangos.
        int lx = x + 8, ly = y + 30;
        int rotW = BossHudPecas.lw(p, rotDefesa, 8);
        tx(p, "card.defesa", rotDefesa, lx, ly, 8, CINZA, 60);
        int bx = lx + Math.max(34, rotW + 4);
        // A barra termina antes do rótulo das peças.
        int pecasW = (total > 0 && rotPecas != null) ? BossHudPecas.lw(p, rotPecas, 8) : 0;
        if (pecasW > 0) {
            int tx0 = x + w - 8 - total * 9;
            int esqPecas = tx0 - 5;
            // Reports the piece label against the room left when the bar reaches its widest end,
            // lx+150.
            medir("card.pecas.folha", rotPecas, pecasW, esqPecas - (lx + 150 + 6), false);
        }
        // The bar ends at lx+150 at most and before the piece label, but is never shorter than 60,
        // so it can overlap the label when space is short.
        int fimBarra = Math.max(bx + 60, Math.min(lx + 150,
                total > 0 ? (x + w - 8 - total * 9 - 5 - pecasW - 6) : (x + w - 8)));
        int bw = fimBarra - bx;
        p.plate(bx, ly + 2, bw, 5, 1, TRILHO);
        int f = Math.round(bw * Math.max(0f, Math.min(1f, defesa)));
        if (f > 0) {
            boolean perigo = defesa > 0.7f;
            // Above 70% the bar turns red and its alpha pulses between 0.5 and 1.0, a cycle of
            // about 565ms.
            float pulso = perigo ? (0.75f + 0.25f * (float) Math.sin(p.agoraMs() / 90.0)) : 1f;
            p.plate(bx, ly + 2, f, 5, 1, corAlfa(perigo ? 0xFFE0524A : 0xFFEBC568, pulso));
            p.fill(bx, ly + 2, bx + f, ly + 3, corAlfa(BRANCO, 0.22)); // brilho no topo da barra
        }

        if (total > 0 && rotPecas != null) {
            int tx0 = x + w - 8 - total * 9;
            // O rótulo das peças vai do fim da barra até o grupo de losangos.
            txD(p, "card.pecas", rotPecas, tx0 - 5, ly, 8, CINZA, tx0 - 5 - (bx + bw + 6), false);
            for (int i = 0; i < total; i++)
                losango(p, tx0 + 4 + i * 9, ly + 4, 7, i < resta ? 0xFFFF6A5E : APAGADO);
        }
    }

    /** TENENTES: uma barrinha de vida por tenente, lado a lado; escudo muda a borda e a cor. */
    public static void tenentes(Pincel p, int x, int y, int w, List<InvasaoHudDados.Tenente> ts, String idioma) {
        int n = ts.size();
        if (n == 0) return;
        // Integer division leaves any remainder at the right; w 360 with 3 lieutenants gives 118
        // each.
        int bw = (w - (n - 1) * TENENTES_GAP) / n;
        for (int i = 0; i < n; i++) {
            InvasaoHudDados.Tenente t = ts.get(i);
            int bx = x + i * (bw + TENENTES_GAP);
            // Any life at or below zero counts as defeated.
            boolean morto = t.vida() <= 0f;
            // Derrotado esmaece o cartão inteiro.
            p.comAlfa(morto ? 0.45f : 1f, () -> {
                placa(p, bx, y, bw, TENENTE_H, 3, 0xE6100E1C, 0xE6100E1C,
                        t.escudo() ? corAlfa(0xFFFF8AA0, 0.8) : corAlfa(0xFF786E96, 0.4));
                // O percentual é escrito antes e o nome recua até ele.
                String pct = BossHudTexto.pctTexto(idioma, t.vida());
                int pw = BossHudPecas.lw(p, pct, 8);
                txD(p, "tenente.pct", pct, bx + bw - 5, y + 3, 8, TEXT, 30, false);
                tx(p, "tenente.nome", t.nome(), bx + 5, y + 3, 8, morto ? 0xFF6E6A7E : 0xFFFFD9D0, bw - 10 - pw - 4, true);
                p.plate(bx + 5, y + 12, bw - 10, 3, 1, TRILHO);
                int f = Math.round((bw - 10) * Math.max(0f, Math.min(1f, t.vida())));
                if (f > 0) p.plate(bx + 5, y + 12, f, 3, 1, t.escudo() ? 0xFF8A7E96 : 0xFFE0524A);
                if (t.escudo()) p.fill(bx + 5, y + 16, bx + bw - 5, y + 17, corAlfa(0xFFFF6A5E, 0.9));
            });
        }
    }

    /** FAIXA de fase: losango + título à esquerda, tempo ao centro, nome à direita. */
    public static void faixa(Pincel p, int x, int y, int w, String titulo, String tempo, String quem) {
        placa(p, x, y, w, FAIXA_H, 4, 0xED2C200C, 0xED120C06, corAlfa(0xFFFFD27A, 0.75));
        losango(p, x + 12, y + 12, 11, 0xFFFFD27A);
        // O título vai até o tempo; o nome, da direita até o tempo.
        int cx = x + w / 2 + 18;
        int tw = BossHudPecas.lw(p, tempo, 10);
        txC(p, "faixa.tempo", tempo, cx, y + 7, 10, BRANCO, 48, false);
        tx(p, "faixa.titulo", titulo, x + 22, y + 7, 10, 0xFFFFD27A, cx - tw / 2 - 6 - (x + 22));
        txD(p, "faixa.quem", quem, x + w - 8, y + 7, 9, 0xFFFFF1C9, x + w - 8 - (cx + tw / 2 + 6), true);
    }

    /** ALERTA: placa com borda na cor dada + título e subtítulo centrados. */
    public static void alerta(Pincel p, int x, int y, int w, String titulo, String sub, int cor) {
        placa(p, x, y, w, ALERTA_H, 5, 0xED1E0E1A, 0xED0C0812, corAlfa(cor, 0.6666666666666666));
        p.fill(x + 12, y, x + 72, y + 1, corAlfa(cor, 0.9));
        txC(p, "alerta.titulo", titulo, x + w / 2d, y + 5, 11, cor, w - 16, false);
        txC(p, "alerta.sub", sub, x + w / 2d, y + 20, 9, TEXT, w - 16, true);
    }

    /** Altura do PACTO para n membros; casa com {@link #pacto}. */
    public static int alturaPacto(int n) { return 16 + n * 14; }

    /** PACTO da guilda: título + um losango, nome e barra de vida por membro. */
    public static void pacto(Pincel p, int x, int y, String titulo, List<InvasaoHudEstado.Membro> ms) {
        int w = PACTO_W, h = alturaPacto(ms.size());
        placa(p, x, y, w, h, 3, 0xE00C1A16, 0xE00C1A16, corAlfa(0xFF6FE3A1, 0.5));
        p.fill(x + 6, y, x + 32, y + 1, corAlfa(0xFF6FE3A1, 0.9));
        tx(p, "pacto.titulo", titulo, x + 6, y + 4, 8, 0xFF6FE3A1, w - 12);

        // Blinks with sin of time over 100ms, a full cycle of about 628ms.
        boolean pisca = Math.sin(p.agoraMs() / 100.0) > 0;
        for (int i = 0; i < ms.size(); i++) {
            InvasaoHudEstado.Membro m = ms.get(i);
            int yy = y + 15 + i * 14;
            boolean trai = m.traidor();
            // Traitor takes precedence: a fallen traitor is still drawn as a traitor.
            boolean caido = !trai && m.caido();
            // Quem está longe esmaece.
            p.comAlfa(m.longe() ? 0.45f : 1f, () -> {
                // Losango do membro: vermelho = traidor, piscando = caído, verde = aliado.
                losango(p, x + 9, yy + 4, 7, trai ? 0xFFFF3B4E : (caido ? (pisca ? 0xFFFFB547 : 0xFF59462A) : 0xFF6FE3A1));
                tx(p, "pacto.nome", m.nome(), x + 16, yy, 8,
                        trai ? 0xFFFF9AA2 : (caido ? 0xFFFFD9A0 : TEXT), 53, true);
                p.plate(x + 72, yy + 3, 38, 3, 1, TRILHO);
                int f = Math.round(38f * Math.max(0f, Math.min(1f, m.vida())));
                if (f > 0) p.plate(x + 72, yy + 3, f, 3, 1,
                        trai ? 0xFFFF3B4E : (caido ? 0xFFFFB547 : 0xFF6FE3A1));
            });
        }
    }

    /**
     * Largura do chip da TECLA nos prompts de interação. A caixa
     * ({@link #tamanhoPrompt}) e o desenho ({@link #prompt}) usam o mesmo número.
     */
    static int larguraTecla(Pincel p, String tecla) {
        if (tecla == null || tecla.isEmpty()) return 0;
        // Never narrower than 30, which tamanhoPrompt's base of 30 relies on.
        return Math.max(30, BossHudPecas.lw(p, tecla, 8) + 8);
    }

    /**
     * Caixa do PROMPT {largura, altura}: cabe texto, tecla e subtítulo,
     * entre PROMPT_MIN_W e PROMPT_MAX_W; altura 42 com subtítulo, 30 sem.
     */
    public static int[] tamanhoPrompt(Pincel p, String texto, String sub, String tecla) {
        int kw = larguraTecla(p, tecla);
        // With a key, extra adds the chip's width beyond its 30px minimum; without one, -36 drops
        // the chip and its gap. This matches prompt, where the text box is w-41 with no key and
        // w-kw-47 with one.
        int extra = kw > 0 ? (kw - 30) : -36;
        int w = Math.max(PROMPT_MIN_W, Math.max(
                BossHudPecas.lw(p, texto, 10) + 36 + 30 + 12 + extra,
                sub == null || sub.isEmpty() ? 0 : BossHudPecas.lw(p, sub, 8) + 18));
        // The 400px cap can leave text wider than its box, so prompt then cuts it; height is 42
        // with a subtitle and 30 without.
        return new int[]{Math.min(PROMPT_MAX_W, w), sub == null || sub.isEmpty() ? 30 : 42};
    }

    /**
     * PROMPT de interação: anel de progresso + chip da tecla + texto +
     * subtítulo opcional.
     */
    public static void prompt(Pincel p, int x, int y, int w, int h,
                              String texto, String sub, String tecla, float frac, int cor) {
        placa(p, x, y, w, h, 4, 0xE60A0E14, 0xE60A0E14, corAlfa(cor, 0.6));
        BossHudPecas.anel(p, x + 17, y + 15, 9.0, 2.4, Math.max(0f, Math.min(1f, frac)), cor, TRILHO);
        int tx0 = x + 33;
        int kw = larguraTecla(p, tecla);
        if (kw > 0) {
            p.plate(x + 33, y + 8, kw, 14, 2, TRILHO);
            p.anel(x + 33, y + 8, kw, 14, 2, corAlfa(0xFFC8D2DC, 0.7));
            txC(p, "prompt.tecla", tecla, x + 33 + kw / 2d, y + 11, 8, BRANCO, kw - 4, false);
            tx0 = x + 33 + kw + 6;
        }
        tx(p, "prompt.texto", texto, tx0, y + 9, 10, BRANCO, x + w - 8 - tx0);
        if (sub != null && !sub.isEmpty())
            txC(p, "prompt.sub", sub, x + w / 2d, y + 29, 8, 0xFFC8D4DE, w - 12, true);
    }

    /** Largura natural do TOAST, limitada a TOAST_MAX_W. */
    public static int larguraToast(Pincel p, String s) {
        // The 30 extra leaves 15px each side, while toast limits the text to w-12.
        return Math.min(TOAST_MAX_W, BossHudPecas.lw(p, s, 10) + 30);
    }

    public static void toast(Pincel p, int x, int y, int w, String s, int cor) {
        placa(p, x, y, w, TOAST_H, 4, 0xEB0C1A16, 0xEB0C1A16, corAlfa(cor, 0.6));
        // Margem de 6 de cada lado.
        txC(p, "toast", s, x + w / 2d, y + 5, 10, cor, w - 12, true);
    }

    /**
     * Altura do CARTÃO: com subtítulo, até o fim da linha do subtítulo;
     * sem, só a do título na escala {@code esc}.
     */
    public static int alturaCartao(float esc, int subDy, boolean temSub, int subTam) {
        // With subDy 76 and subTam 13 this is 76 + round(11.56) + 1 = 89; without a subtitle, esc
        // 5 gives 42.
        return temSub ? subDy + Math.round(8 * subTam / 9f) + 1 : Math.round(8 * esc) + 2;
    }

    /** CARTÃO: título grande centrado + subtítulo opcional, na mesma largura. */
    public static void cartao(Pincel p, double cx, int y, int largura,
                              float esc, int subDy, int subTam,
                              String titulo, String sub, int topo, int base, int corSub) {
        titulo(p, "cartao.titulo", titulo, cx, y, esc, topo, base, largura);
        if (sub != null && !sub.isEmpty())
            txC(p, "cartao.sub", sub, cx, y + subDy, subTam, corSub, largura, true);
    }

    /** PINO: losango com moldura e centro claro + rótulo opcional abaixo. */
    public static void pino(Pincel p, int x, int y, String texto, int cor, int corTexto) {
        losango(p, x, y, 15, 0xFF10121A);
        losango(p, x, y, 11, cor);
        losango(p, x, y, 3, BRANCO);
        if (texto != null && !texto.isEmpty()) {
            int w = Math.min(PINO_MAX_W, BossHudPecas.lw(p, texto, 9) + 10);
            p.plate(x - w / 2, y + 9, w, 13, 2, 0xC710121A);
            txC(p, "pino", texto, x, y + 11, 9, corTexto, w - 4, true);
        }
    }

    /**
     * Caixa ocupada pelo pino em {@code (x, y)}, na mesma conta de
     * {@link #pino}. Devolve {x, y, largura, altura}.
     */
    public static int[] caixaPino(Pincel p, int x, int y, String texto) {
        int w = texto == null || texto.isEmpty() ? 15
                : Math.max(15, Math.min(PINO_MAX_W, BossHudPecas.lw(p, texto, 9) + 10));
        // The outer 15px diamond starts 7px above y; the label plate ends at y+22, so a labelled
        // pin is 29 tall. The width never drops below the diamond's 15.
        return new int[]{x - w / 2, y - 7, w, (texto == null || texto.isEmpty()) ? 15 : 29};
    }

    /** POUSO: nome em título grande sobre o rótulo, ambos centrados em cx. */
    public static void pouso(Pincel p, double cx, int y, String nome, String rotulo) {
        titulo(p, "pouso.nome", nome, cx, y, 2.6f, 0xFFFFE4E4, 0xFFFF6A5E, 300);
        txC(p, "pouso.rotulo", rotulo, cx, y + 38, 10, 0xFFF4E3DC, 300, false);
    }

    /** Caixa do pouso, na mesma conta de {@link #pouso}. Devolve {largura, altura}. */
    public static int[] tamanhoPouso(Pincel p, String nome, String rotulo) {
        int w = Math.max(p.larguraTitulo(nome, 2.6f), BossHudPecas.lw(p, rotulo, 10));
        // Both the width cap of 300 and the height of 50 must match the boxes and offsets used in
        // pouso.
        return new int[]{Math.min(300, w + 4), 50};
    }

    /**
     * CRÔNICA de fim de invasão: rótulo, resultado, tempo, top-3 e as
     * linhas do portador e do traidor.
     */
    public static void cronica(Pincel p, int x, int y, int h, String rotulo,
                               String resultado, boolean vitoria,
                               String tp, List<String[]> top, String eu,
                               String rotPortador, String portador,
                               String rotTraidor, String traidor) {
        int w = CRONICA_W, cx = x + w / 2;
        placa(p, x, y, w, h, 7, 0xF2161224, 0xF20A0812, corAlfa(0xFFB58CFF, 0.6));
        p.fill(x + 14, y, x + 84, y + 1, corAlfa(0xFFB58CFF, 0.9));
        tx(p, "cronica.rotulo", rotulo, x + 12, y + 7, 9, 0xFFD8C8FF, w - 24);
        // Verde na vitória, vermelho na derrota.
        int verde = 0xFF8FE3A0, vermelho = 0xFFF07A7A;
        titulo(p, "cronica.titulo", resultado, cx, y + 20, 1.7f, BRANCO,
                vitoria ? verde : vermelho, w - 24);
        if (tp != null && !tp.isEmpty())
            txC(p, "cronica.tp", tp, cx, y + 45, 9,
                    vitoria ? verde : vermelho, w - 24, false);
        p.fill(x + 14, y + 60, x + w - 14, y + 61, corAlfa(BRANCO, 0.12));
        // Top-3: posição, nome (destacado se for o jogador) e golpes à direita.
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            String[] l = top.get(i);
            int yy = y + 66 + i * 13;
            // Each entry needs at least two elements: l[0] is the name compared with eu, and l[1]
            // is the hit count.
            boolean mim = eu != null && eu.equals(l[0]);
            // Os golpes ancoram a direita; o nome recua até eles.
            int gw = BossHudPecas.lw(p, l[1], 9);
            tx(p, "cronica.pos", (i + 1) + ".", x + 16, yy, 9, MUDO, 14);
            tx(p, "cronica.nome", l[0], x + 30, yy, 9, mim ? 0xFFFFE7A6 : TEXT,
                    w - 14 - 30 - gw - 6, true);
            txD(p, "cronica.golpes", l[1], x + w - 14, yy, 9, CINZA, 120, false);
        }
        int y2 = y + 66 + Math.min(3, top.size()) * 13 + 5;
        p.fill(x + 14, y2 - 3, x + w - 14, y2 - 2, corAlfa(BRANCO, 0.12));
        // Linhas do portador e do traidor: rótulo à esquerda, nome à direita.
        int ly = y2;
        if (portador != null && !portador.isEmpty()) {
            losango(p, x + 20, ly + 4, 9, 0xFFFFD27A);
            int rw = tx(p, "cronica.rot_portador", rotPortador,
                    x + 30, ly + 1, 9, 0xFFFFD27A, 140);
            txD(p, "cronica.portador", portador, x + w - 14, ly + 1, 9, 0xFFFFF1C9,
                    x + w - 14 - (x + 30 + rw + 8), true);
            ly += 14;
        }
        // The traitor line moves down 14px only when a carrier line was drawn above it.
        if (traidor != null && !traidor.isEmpty()) {
            losango(p, x + 20, ly + 4, 9, 0xFFFF3B4E);
            int rw = tx(p, "cronica.rot_traidor", rotTraidor,
                    x + 30, ly + 1, 9, 0xFFFF9AA2, 140);
            txD(p, "cronica.traidor", traidor, x + w - 14, ly + 1, 9, 0xFFFF9AA2,
                    x + w - 14 - (x + 30 + rw + 8), true);
        }
    }

    /**
     * Variação de golpes da PARTE ao lado do número: "+n" sobe enquanto
     * some; "-n" vem com uma setinha para baixo.
     */
    public static void deltaParte(Pincel p, int x, int y, int golpes, int delta, float alfa) {
        if (delta == 0 || alfa <= 0.01f) return;
        // Places the delta 5px after the count, which is drawn at x+42 in title scale 2.
        int nx = x + 42 + p.larguraTitulo(Integer.toString(golpes), 2f) + 5;
        int ny = y + 21;
        p.comAlfa(alfa, () -> {
        if (delta > 0) {
            // Rises up to 3px as alpha fades, from 0 at alpha 1 to 3 at alpha 0; the box keeps it
            // inside the 150px part.
            tx(p, "parte.mais", "+" + delta, nx, ny - Math.round((1f - alfa) * 3f),
                    11, 0xFFFFE7A6, 150 - (nx - x) - 4);
        } else {
            int c = 0xFFFF3B4E;
            // Three rows 5, 3 and 1 pixels wide draw a small down arrow before the negative
            // number.
            p.fill(nx,     ny + 3, nx + 5, ny + 4, c);
            p.fill(nx + 1, ny + 4, nx + 4, ny + 5, c);
            p.fill(nx + 2, ny + 5, nx + 3, ny + 6, c);
            tx(p, "parte.menos", "-" + (-delta), nx + 7, ny, 11, c,
                    150 - (nx + 7 - x) - 4);
        }
        });
    }
}

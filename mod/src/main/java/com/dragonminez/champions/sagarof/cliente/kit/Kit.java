/*
 * Static drawing helpers for a client screen: packed colours, easing curves, panels, buttons,
 * chips, bars and labels drawn through a Pincel, text fitting and wrapping, and vector shapes
 * built on Traco. Text fitting works in stages. quebrar wraps by measured width, escalaPara picks
 * the first ESCALAS step that fits maxLinhas, and aperta falls back to the APERTO steps, reporting
 * through estouro. paragrafo and paragrafoCentro then draw each line spaced by entrelinha. Most
 * shapes are drawn twice: first slightly larger in a darkened colour, then at size, so the first
 * pass shows as an edge. The only shared mutable state is the volatile estouro listener, which is
 * copied into a local before each use.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Vocabulário visual: superfícies, botões, chips, barras, texto cabendo e desenho vivo (números, vinhetas). */
public final class Kit {

    private Kit() {}

    public static final int X0 = 18;
    public static final int TOPO = 54;
    public static final int RODAPE = 40;

    /**
     * Colours are packed as 0xAARRGGBB, as legivel reads red, green and blue from bits 16, 8 and
     * 0; PLACA and PLACA_SOBRE carry an alpha below FF.
     */
    public static final int CELESTE = 0xFF7FD4FF;
    public static final int OURO = 0xFFEBC568;
    public static final int TEXTO = 0xFFE4EDF3;
    public static final int MUDO = 0xFF8C9DAC;
    public static final int APAGADO = 0xFF647686;
    public static final int OK = 0xFF92CBA8;
    public static final int MAU = 0xFFE58A80;
    public static final int PERIGO = 0xFFFF5A4D;
    public static final int TINTA = 0xFF070C12;
    public static final int PLACA = 0xE0111C27;
    public static final int PLACA_SOBRE = 0xE8162636;
    public static final int FUNDO_BARRA = 0xFF0A131B;
    public static final int CONTORNO = 0xFF2A3E50;

    /**
     * Smallest step of ESCALAS and the value escalaPara falls back to when no step fits.
     */
    public static final float ESC_MIN = 0.68F;
    /**
     * One full turn in radians, used for arcs, rings and angle spacing.
     */
    private static final float TAU = (float) (Math.PI * 2);

    /** Recebe o aviso, com a mensagem pronta, quando um texto não coube; se não foi posto, nada é avisado. */
    public static volatile Consumer<String> estouro;

    /**
     * Every easing below clamps first, so any t under 0 or over 1 yields the curve's end value.
     */
    public static float limita(float t) { return t < 0F ? 0F : t > 1F ? 1F : t; }
    /**
     * Cubic ease-out 1-(1-t)^3: t=0.5 gives u=0.5 and 1-0.125=0.875.
     */
    public static float sai(float t) { float u = 1F - limita(t); return 1F - u * u * u; }
    /**
     * Smoothstep: t=0.25 gives 0.0625*2.5=0.15625.
     */
    public static float suave(float t) { t = limita(t); return t * t * (3F - 2F * t); }

    /**
     * Ease-out with overshoot. t=0 gives 1-(c+1)+c=0 and t=1 gives 1. In between it passes 1:
     * t=0.8 has u=-0.2 and gives 1-0.0216+0.0681≈1.046.
     */
    public static float mola(float t) {
        t = limita(t);
        float c = 1.70158F, u = t - 1F;
        return 1F + (c + 1F) * u * u * u + c * u * u;
    }

    /**
     * Linear interpolation without clamping, so t=2 extrapolates past b.
     */
    public static float vai(float a, float b, float t) { return a + (b - a) * t; }

    /** Cor legível em fundo escuro: só clareia o que for escuro demais; o resto fica como está. */
    public static int legivel(int cor) {
        // Luma from the 0.299/0.587/0.114 weights, scaled to 0..1; the alpha byte plays no part.
        float lum = ((((cor >> 16) & 255) * 0.299F + ((cor >> 8) & 255) * 0.587F + (cor & 255) * 0.114F) / 255F);
        // Darker colours get lightened more: lum 0.2 lightens by 0.24+0.26=0.50, while lum 0.46 or
        // above returns the colour unchanged.
        return lum < 0.46F ? SintoniaCores.clarear(cor, 0.24F + (0.46F - lum)) : cor;
    }

    public static void cartao(Pincel p, int x, int y, int w, int h, int cor, boolean pinta) {
        p.plate(x, y, w, h, 6, pinta ? PLACA_SOBRE : PLACA);
        // The solid accent runs 72px when pinta, else 40px, but never past x+w-8: with w=60 and
        // pinta it ends at x+52, and the gradient carries on to x+w-6.
        int fim = Math.min(x + w - 8, x + (pinta ? 72 : 40));
        p.fill(x + 6, y, fim, y + 1, SintoniaCores.alfa(cor, 0.9F));
        p.gradH(fim, y, x + w - 6, y + 1, SintoniaCores.alfa(cor, 0.38F), SintoniaCores.alfa(cor, 0F));
    }

    public static void fundo(Pincel p, int x, int y, int w, int h, boolean librar) {
        p.plate(x, y, w, h, 3, librar ? 0xF0203342 : 0xB00A131B);
    }

    /** Degradê da cor até transparente a partir da borda esquerda, com no máximo 220px de largura. */
    public static void banho(Pincel p, int x, int y, int w, int h, int cor, float forca) {
        // Inset by one pixel on top, left and bottom; with w=100 the fade ends at x+99, and with
        // w=400 it ends at x+220.
        p.gradH(x + 1, y + 1, x + Math.min(w - 1, 220), y + h - 1, SintoniaCores.alfa(cor, forca), SintoniaCores.alfa(cor, 0F));
    }

    public static void fio(Pincel p, int x, int y, int w, int cor) {
        // Two halves meet at x+w/2 (integer division), fading in from transparent to full colour
        // and back out.
        p.gradH(x, y, x + w / 2, y + 1, SintoniaCores.alfa(cor, 0F), cor);
        p.gradH(x + w / 2, y, x + w, y + 1, cor, SintoniaCores.alfa(cor, 0F));
    }

    public static void chip(Pincel p, int x, int y, int w, int h, String txt, boolean tocado, boolean ativo, int cor, boolean ligado) {
        // Background priority: tocado wins, then ativo together with ligado, else the default;
        // when not ligado the text is APAGADO whatever tocado is.
        p.plate(x, y, w, h, 3, tocado
            ? SintoniaCores.mix(0xF0142230, cor, 0.26F)
            : ativo && ligado ? 0xF02B4253 : 0xD5192937);
        if (tocado) p.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, SintoniaCores.alfa(cor, 0.95F));
        // Alignment 1 with x at the middle centres the text; (h-7)/2 centres a 7-pixel text row,
        // and 8px are left for padding.
        encaixa(p, txt, x + w / 2F, y + (h - 7) / 2F, w - 8,
            ligado ? (tocado ? 0xFFFFFFFF : ativo ? TEXTO : MUDO) : APAGADO, 1);
    }

    public static void botao(Pincel p, int x, int y, int w, int h, String txt, boolean principal, int cor, boolean aceso) {
        // chama means a primary button that is also lit; only then does it get the stronger fill,
        // white text and a full-width underline.
        boolean chama = principal && aceso;
        p.plate(x, y, w, h, Math.min(4, h / 3), aceso
            ? (chama ? 0xF02B4253 : 0xE5192937)
            : 0xB0131F2A);
        // Clamped at 0 so buttons narrower than 8px get no negative width; with w=48 the bar is
        // 40px for chama and round(14) for a lit secondary button.
        int largBarra = Math.max(0, w - 8);
        if (aceso) {
            p.fill(x + 3, y + h - 2, x + 3 + Math.round(largBarra * (chama ? 1F : 0.35F)), y + h - 1,
                SintoniaCores.alfa(chama ? cor : SintoniaCores.mix(0xFF425562, cor, 0.75F), 0.95F));
        }
        encaixa(p, txt, x + w / 2F, y + (h - 7) / 2F, w - 10,
            aceso ? (chama ? 0xFFFFFFFF : TEXTO) : APAGADO, 1);
    }

    public static void botaoForte(Quadro t, int x, int y, int w, int h, String txt, int cor, boolean aceso) {
        Pincel p = t.p;
        // Hover is tested only when lit, so a disabled button never reacts.
        boolean em = aceso && t.sobre(x, y, w, h);
        // The disabled look reuses botao with principal and aceso both false.
        if (!aceso) { botao(p, x, y, w, h, txt, false, cor, false); return; }
        // The base mixes a dark blue toward cor, further on hover (0.52 versus 0.36); a white
        // gradient then fades over the top half.
        int base = SintoniaCores.mix(0xFF0E1B27, cor, em ? 0.52F : 0.36F);
        p.plate(x, y, w, h, Math.min(5, h / 3), base);
        p.gradV(x + 5, y + 1, x + w - 1, y + h / 2,
            SintoniaCores.alfa(0xFFFFFFFF, em ? 0.16F : 0.09F), SintoniaCores.alfa(0xFFFFFFFF, 0F));
        p.fill(x + 3, y + h - 2, x + w - 6, y + h - 1,
            SintoniaCores.alfa(SintoniaCores.clarear(cor, 0.25F), em ? 1F : 0.8F));
        encaixa(p, txt, x + w / 2F, y + (h - 7) / 2F, w - 12, 0xFFFFFFFF, 1);
    }

    public static int etiqueta(Pincel p, int x, int y, String txt, int cor, boolean cheia) {
        // Width is the text width at 0.75 scale plus 7. It is returned so callers can place the
        // next item, and larguraEtiqueta repeats the same formula, so the two must change
        // together.
        int w = Math.round(p.largura(txt) * 0.75F) + 7;
        p.plate(x, y, w, 9, 2, cheia ? cor : SintoniaCores.alfa(cor, 0.18F));
        // The outlined style marks a 1px bottom line in cor; the filled style draws its text in
        // TINTA.
        if (!cheia) p.fill(x, y + 8, x + w - 2, y + 9, SintoniaCores.alfa(cor, 0.8F));
        p.textoEscala(txt, x + w / 2F + 0.2F, y + 1.6F, 0.75F, cheia ? TINTA : SintoniaCores.clarear(cor, 0.25F), false, 1);
        return w;
    }

    public static int larguraEtiqueta(Pincel p, String txt) {
        return Math.round(p.largura(txt) * 0.75F) + 7;
    }

    public static int tecla(Pincel p, int x, int y, String txt, int cor) {
        // Minimum width 11 keeps one-character keys square; larguraTecla mirrors this formula.
        int w = Math.max(11, Math.round(p.largura(txt) * 0.75F) + 7);
        // An 11px plate under a 10px one leaves a 1px lower lip, giving the key depth.
        p.plate(x, y, w, 11, 2, 0xFF2A3B4A);
        p.plate(x, y, w, 10, 2, 0xFF15222E);
        p.fill(x + 2, y, x + w, y + 1, SintoniaCores.alfa(cor, 0.7F));
        p.textoEscala(txt, x + w / 2F + 0.2F, y + 2.4F, 0.75F, TEXTO, false, 1);
        return w;
    }

    public static int larguraTecla(Pincel p, String txt) {
        return Math.max(11, Math.round(p.largura(txt) * 0.75F) + 7);
    }

    static void dica(Quadro t, String texto, int mx, int my) {
        Pincel p = t.p;
        // Wraps at 210px, then sizes the box to the widest line plus 14, at 10px per line plus 7.
        List<String> l = quebrar(p, texto, 210);
        int w = 0;
        for (String s : l) w = Math.max(w, p.largura(s));
        w += 14;
        int h = l.size() * 10 + 7;
        // Centred on the mouse and clamped 4px from either side of t.W; when the box is wider than
        // t.W-8 the max keeps it at x=4.
        int x = Math.max(4, Math.min(t.W - w - 4, mx - w / 2));
        // Sits 3px above the cursor unless that would cross y=4, in which case it goes 16px below
        // it.
        int y = my - h - 3 < 4 ? my + 16 : my - h - 3;
        // A plate 1px larger in translucent CELESTE behind the body forms the border.
        p.plate(x - 1, y - 1, w + 2, h + 2, 4, SintoniaCores.alfa(CELESTE, 0.35F));
        p.plate(x, y, w, h, 4, 0xF80C1620);
        for (int i = 0; i < l.size(); i++) p.texto(l.get(i), x + 7, y + 4 + i * 10, TEXTO, false, 0);
    }

    public static void barra(Pincel p, int x, int y, int w, int h, float t, int cor) {
        t = limita(t);
        p.plate(x, y, w, h, Math.min(2, h / 2), FUNDO_BARRA);
        // Fill length in px inside a 1px inset: w=50 and t=0.5 give round(48*0.5)=24.
        int ourela = Math.round((w - 2) * t);
        // At zero fill only the track is drawn.
        if (ourela <= 0) return;
        p.gradH(x + 1, y + 1, x + 1 + ourela, y + h - 1, SintoniaCores.escurecer(cor, 0.35F), cor);
        // The shine line appears only on bars at least 5px tall.
        if (h >= 5) p.fill(x + 1, y + 1, x + 1 + ourela, y + 2, SintoniaCores.alfa(0xFFFFFFFF, 0.16F));
        // A bright 1px cap marks the leading edge of the fill.
        p.fill(x + ourela, y + 1, x + 1 + ourela, y + h - 1, SintoniaCores.clarear(cor, 0.6F));
    }

    public static void marco(Pincel p, float x, int y, int alt, int cor, boolean vivo) {
        // A 1px-wide quad centred on a fractional x, topped by a small diamond; vivo raises its
        // opacity.
        p.quad(x - 0.5F, y, x + 0.5F, y, x + 0.5F, y + alt, x - 0.5F, y + alt, SintoniaCores.alfa(cor, vivo ? 0.95F : 0.55F));
        losango(p, x, y - 2.2F, 2.2F, 2.2F, vivo ? cor : SintoniaCores.alfa(cor, 0.5F));
    }

    /** Escala mínima a que {@link #encaixa} desce o texto. */
    private static final float PISO = 0.5F;

    public static float encaixa(Pincel p, String texto, float x, float y, int largura, int cor, int alinha) {
        // Shortcut with escalaMax 1.
        return encaixa(p, texto, x, y, largura, 1F, cor, alinha);
    }

    /** Desenha o texto cabendo na largura: se não cabe, encolhe a escala; abaixo de 0.679 avisa por
     * {@link #estouro} e não desce de {@link #PISO}. Devolve a largura desenhada. */
    public static float encaixa(Pincel p, String texto, float x, float y, int largura, float escalaMax, int cor, int alinha) {
        // Null or empty text, or a width of zero or less, draws nothing and returns 0.
        if (texto == null || texto.isEmpty() || largura <= 0) return 0F;
        float total = p.largura(texto) * escalaMax;
        // The 0.01 tolerance keeps an exact fit from being pushed into the shrink path by float
        // rounding.
        if (total <= largura + 0.01F) {
            if (escalaMax == 1F) p.texto(texto, x, y, cor, false, alinha);
            else p.textoEscala(texto, x, y, escalaMax, cor, false, alinha);
            return total;
        }
        // Scale is the ratio of allowed to measured width: 120px of text in 90px with escalaMax 1
        // gives 0.75 with no warning. 200px in 90px gives 0.45, which warns and is raised to PISO,
        // so it is drawn 100px wide, wider than largura.
        float esc = escalaMax * largura / total;
        if (esc < 0.679F) {
            Consumer<String> av = estouro;
            // Locale.ROOT keeps the decimal point a dot in the message whatever the system
            // language.
            if (av != null) av.accept(texto + " [" + largura + " px, esc " + String.format(Locale.ROOT, "%.2f", esc) + "]");
            esc = Math.max(esc, PISO);
        }
        // The drop of (escalaMax-esc)*4 is half of the 8*scale glyph height lost, keeping shrunk
        // text centred on the same row.
        p.textoEscala(texto, x, y + (escalaMax - esc) * 4F, esc, cor, false, alinha);
        // The returned width is at the final scale and can exceed largura once PISO applies.
        return p.largura(texto) * esc;
    }

    public static List<String> quebrar(Pincel p, String texto, float lim) {
        // Greedy wrap: newlines always break, and within each segment words are added while the
        // measured line still fits lim.
        List<String> out = new ArrayList<>();
        if (texto == null || texto.isEmpty()) return out;
        for (String gomo : texto.split("\n")) {
            String linha = "";
            for (String palavra : gomo.split(" ")) {
                String cand = linha.isEmpty() ? palavra : linha + " " + palavra;
                if (p.largura(cand) <= lim) { linha = cand; continue; }
                // Flushes the current line before starting a new one with the word that did not
                // fit.
                if (!linha.isEmpty()) out.add(linha);
                linha = palavra;
                // A single word wider than lim is cut into the longest prefixes that fit. c never
                // goes below 1, so each pass emits at least one character and the loop always
                // advances.
                while (p.largura(linha) > lim && linha.length() > 1) {
                    int c = linha.length() - 1;
                    while (c > 1 && p.largura(linha.substring(0, c)) > lim) c--;
                    out.add(linha.substring(0, c));
                    linha = linha.substring(c);
                }
            }
            if (!linha.isEmpty()) out.add(linha);
        }
        return out;
    }

    /** Degraus de escala tentados por {@link #escalaPara}, do maior ao menor. */
    private static final float[] ESCALAS = { 1F, 0.92F, 0.85F, 0.78F, 0.72F, ESC_MIN };

    /**
     * Wrapping unscaled text at largura/e matches wrapping scaled text at largura: largura 100 at
     * step 0.85 wraps at about 117.6.
     */
    public static float escalaPara(Pincel p, String texto, int largura, int maxLinhas, float escalaMax) {
        for (float e : ESCALAS) {
            // Steps above escalaMax are skipped, with 0.001 of slack for float error.
            if (e > escalaMax + 0.001F) continue;
            if (quebrar(p, texto, largura / e).size() <= maxLinhas) return e;
        }
        // Returned even when the text still needs more than maxLinhas lines.
        return ESC_MIN;
    }

    /** Degraus abaixo de {@link #ESC_MIN}, usados quando o texto ainda não cabe. */
    private static final float[] APERTO = { 0.62F, 0.56F, PISO };

    /** Escala em que o texto cabe: a de {@link #escalaPara} ou, se ainda não couber, um degrau de
     * {@link #APERTO}, avisando por {@link #estouro}. */
    public static float escalaCerta(Pincel p, String texto, int largura, int maxLinhas, float escalaMax) {
        return aperta(p, texto, largura, maxLinhas, escalaPara(p, texto, largura, maxLinhas, escalaMax));
    }

    private static float aperta(Pincel p, String texto, int largura, int maxLinhas, float esc) {
        // Recounts the lines at the chosen scale; only an overflow goes further.
        int n = quebrar(p, texto, largura / esc).size();
        if (n <= maxLinhas) return esc;
        // não coube nas linhas pedidas: avisa e encolhe até caber, sem cortar
        Consumer<String> av = estouro;
        if (av != null) av.accept(texto + " [" + n + " linhas em " + maxLinhas + " de " + largura + " px]");
        for (float menor : APERTO) {
            // Only steps smaller than the current scale are tried.
            if (menor >= esc) continue;
            // "cabe" pela altura ocupada, não pelo número de linhas
            int agora = quebrar(p, texto, largura / menor).size();
            // Compares heights. With maxLinhas 3 at 0.68 the budget is 3*7.4+1=23.2. At 0.62 the
            // pitch is 6.572, so 4 lines (26.3) are refused and 3 lines (19.7) pass.
            if (agora * entrelinha(menor) <= maxLinhas * entrelinha(esc) + 1F) return menor;
        }
        // Falls back to PISO even if the text is still too tall.
        return APERTO[APERTO.length - 1];
    }

    /** Desenha um parágrafo em até "maxLinhas" linhas, encolhendo a escala o quanto for preciso.
     * "numeros" destaca em dourado os trechos com dígitos. Devolve a altura usada. */
    public static int paragrafo(Pincel p, String texto, float x, float y, int largura, int maxLinhas, float escalaMax, int cor, boolean numeros) {
        if (texto == null || texto.isEmpty() || maxLinhas <= 0) return 0;
        // Same scale choice as escalaCerta.
        float esc = aperta(p, texto, largura, maxLinhas, escalaPara(p, texto, largura, maxLinhas, escalaMax));
        List<String> l = quebrar(p, texto, largura / esc);
        float lin = entrelinha(esc);
        for (int i = 0; i < l.size(); i++) {
            // numeros draws each line as runs that alternate between cor and gold.
            if (numeros) linhaNumeros(p, l.get(i), x, y + i * lin, esc, cor);
            else if (esc == 1F) p.texto(l.get(i), x, y + i * lin, cor, false, 0);
            else p.textoEscala(l.get(i), x, y + i * lin, esc, cor, false, 0);
        }
        // Every wrapped line is drawn, including any beyond maxLinhas when PISO still does not
        // fit, and the returned height counts them all.
        return Math.round(l.size() * lin);
    }

    /** Altura em px de um parágrafo na escala de {@link #escalaPara}, limitada a "maxLinhas". */
    public static int alturaParagrafo(Pincel p, String texto, int largura, int maxLinhas, float escalaMax) {
        if (texto == null || texto.isEmpty() || maxLinhas <= 0) return 0;
        // Uses the scale from escalaPara without the aperta step, and caps the line count at
        // maxLinhas.
        float esc = escalaPara(p, texto, largura, maxLinhas, escalaMax);
        return Math.round(Math.min(quebrar(p, texto, largura / esc).size(), maxLinhas) * entrelinha(esc));
    }

    /** Passo entre linhas de um parágrafo na escala dada. */
    public static float entrelinha(float escala) {
        // The pitch is 10 per unit of scale with a 7.4 floor, or 10.6 per unit with a 5.6 floor
        // below 0.67. So 1 gives 10, 0.72 gives 7.4 and 0.5 gives 5.6; ESC_MIN falls in the upper
        // branch and all APERTO steps in the lower.
        return escala < 0.67F ? Math.max(5.6F, 10.6F * escala) : Math.max(7.4F, 10F * escala);
    }

    /** Parágrafo centrado: a mesma quebra do esquerdo, alinhada no eixo_x. */
    public static int paragrafoCentro(Pincel p, String texto, float eixo_x, float y, int largura, int maxLinhas, float escalaMax, int cor) {
        if (texto == null || texto.isEmpty() || maxLinhas <= 0) return 0;
        float esc = aperta(p, texto, largura, maxLinhas, escalaPara(p, texto, largura, maxLinhas, escalaMax));
        List<String> l = quebrar(p, texto, largura / esc);
        float lin = entrelinha(esc);
        // Always goes through textoEscala with alignment 1, even at scale 1.
        for (int i = 0; i < l.size(); i++) p.textoEscala(l.get(i), eixo_x, y + i * lin, esc, cor, false, 1);
        return Math.round(l.size() * lin);
    }

    private static void linhaNumeros(Pincel p, String linha, float x, float y, float escala, int cor) {
        StringBuilder buf = new StringBuilder();
        boolean atual = false;
        float em = x;
        // The lookbehind split keeps each trailing space with its word. "custa 25 ouro" becomes
        // "custa ", "25 ", "ouro", drawn as a cor run, a gold run and a cor run.
        for (String fatia : linha.split("(?<= )")) {
            boolean numeral = temDigito(fatia);
            // Flushes the buffered run when a piece switches between holding a digit or not,
            // advancing x by the drawn width.
            if (numeral != atual && buf.length() > 0) {
                em += pedaco(p, buf.toString(), em, y, escala, atual ? SintoniaCores.clarear(OURO, 0.2F) : cor);
                buf.setLength(0);
            }
            atual = numeral;
            buf.append(fatia);
        }
        // Draws whatever run is left after the last piece.
        if (buf.length() > 0) pedaco(p, buf.toString(), em, y, escala, atual ? SintoniaCores.clarear(OURO, 0.2F) : cor);
    }

    private static float pedaco(Pincel p, String t, float x, float y, float escala, int cor) {
        if (escala == 1F) p.texto(t, x, y, cor, false, 0);
        else p.textoEscala(t, x, y, escala, cor, false, 0);
        // Returns the width at this scale so linhaNumeros can advance x.
        return p.largura(t) * escala;
    }

    private static boolean temDigito(String t) {
        // Only ASCII 0-9 count as digits.
        for (int i = 0; i < t.length(); i++) if (t.charAt(i) >= '0' && t.charAt(i) <= '9') return true;
        return false;
    }

    /** Cabeçalho de seção: caixa-alta miúda + filete que se apaga à direita. */
    public static void secao(Pincel p, String titulo, int eixo_x, int y, int fim, int cor) {
        // The title is upper-cased and fitted at most at 0.85 scale; fim acts as a width measured
        // from eixo_x, and u is the drawn width.
        float u = encaixa(p, maiusculas(titulo), eixo_x, y, fim, 0.85F, cor, 0);
        // The fading rule is drawn only with more than 6px to spare; it starts 5px after the title
        // and sits 1px tall at y+3.
        if (eixo_x + u + 6F < eixo_x + fim) p.gradH(Math.round(eixo_x + u + 5F), y + 3, eixo_x + fim, y + 4,
            SintoniaCores.alfa(cor, 0.5F), SintoniaCores.alfa(cor, 0F));
    }

    /** Caixa-alta segura: Locale.ROOT, sem surpresa de idioma do sistema. */
    public static String maiusculas(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }

    /** "m:ss" a partir de ms, arredondando pra cima o que falta: 20001ms é "0:21". */
    public static String relogio(long ms) {
        // Rounds up and clamps at zero: 61000ms gives 61s, so "1:01", and -500ms gives 0, so
        // "0:00".
        long s = Math.max(0L, (ms + 999L) / 1000L);
        // Pads the seconds to two digits.
        return (s / 60L) + ":" + (s % 60L < 10L ? "0" : "") + (s % 60L);
    }

    /** Disco preenchido com sombreado na borda; abaixo de 1.5px, só 6 fatias sem sombreado. */
    public static void disco(Pincel p, float eixo_x, float y, float raio, int cor) {
        if (raio <= 0F) return;
        if (raio < 1.5F) { Traco.disco(p, eixo_x, y, raio, 6, cor); return; }
        // Shade disc 0.35px larger in the colour times 0.38, drawn first so the main disc leaves
        // only its rim.
        Traco.disco(p, eixo_x, y, raio + 0.35F, fatias(raio), SintoniaCores.vezes(cor, 0.38F));
        Traco.disco(p, eixo_x, y, raio, fatias(raio), cor);
    }

    /** O disco em elipse, com o mesmo sombreado na borda. */
    public static void elipse(Pincel p, float eixo_x, float y, float rx, float ry, int cor) {
        if (rx <= 0F || ry <= 0F) return;
        // The segment count follows the larger radius so the longer side stays smooth.
        int n = fatias(Math.max(rx, ry));
        Traco.elipse(p, eixo_x, y, rx + 0.35F, ry + 0.35F, n, SintoniaCores.vezes(cor, 0.38F));
        Traco.elipse(p, eixo_x, y, rx, ry, n, cor);
    }

    /** Anel completo de espessura "esp". */
    public static void anel(Pincel p, float eixo_x, float y, float raio, float esp, int cor) {
        // A full arc from 0 to TAU.
        arco(p, eixo_x, y, raio, esp, 0F, TAU, cor);
    }

    /** Arco de linha grossa; ângulos em radianos. */
    public static void arco(Pincel p, float eixo_x, float y, float raio, float esp, float a0, float a1, int cor) {
        arcoElipse(p, eixo_x, y, raio, raio, esp, a0, a1, cor);
    }

    /** Arco grosso em elipse, com raios diferentes; sombreado por baixo. */
    public static void arcoElipse(Pincel p, float eixo_x, float y, float rx, float ry, float esp, float a0, float a1, int cor) {
        // Equal angles or a non-positive radius draw nothing.
        if (a1 == a0 || rx <= 0F || ry <= 0F) return;
        // Segments scale with the share of a turn: radius 10 gives 26 slices, so a half turn gets
        // round(13)+1=14, with at least 2.
        int degraus = Math.max(2, Math.round(fatias(Math.max(rx, ry)) * Math.abs(a1 - a0) / TAU) + 1);
        // The shade stroke is 0.7px thicker and darker, laid under the main stroke.
        Traco.arcoElipse(p, eixo_x, y, rx, ry, esp + 0.7F, a0, a1, degraus, SintoniaCores.vezes(cor, 0.34F));
        Traco.arcoElipse(p, eixo_x, y, rx, ry, esp, a0, a1, degraus, cor);
    }

    /** Progresso radial: varre a partir do topo. */
    public static void progresso(Pincel p, float eixo_x, float y, float raio, float esp, float frac, int cor) {
        if (frac <= 0.001F) return;
        // Starts at -π/2, the top of the circle when y grows downward; frac is clamped to 1, and
        // anything at or below 0.001 draws nothing.
        arco(p, eixo_x, y, raio, esp, -(float)Math.PI / 2F, -(float)Math.PI / 2F + TAU * limita(frac), cor);
    }

    /** Losango preenchido com sombreado na borda. */
    public static void losango(Pincel p, float eixo_x, float y, float largura, float altura, int cor) {
        // The shade diamond is 0.45px larger on each half-axis.
        Traco.losango(p, eixo_x, y, largura + 0.45F, altura + 0.45F, SintoniaCores.vezes(cor, 0.38F));
        Traco.losango(p, eixo_x, y, largura, altura, cor);
    }

    /** Losango de fio: só o contorno, feito de segmentos. */
    public static void losangoFio(Pincel p, float eixo_x, float y, float largura, float altura, float esp, int cor) {
        // Four segments go top, right, bottom, left and back to the top, each carrying its own
        // shade through seg.
        seg(p, eixo_x, y - altura, eixo_x + largura, y, esp, cor);
        seg(p, eixo_x + largura, y, eixo_x, y + altura, esp, cor);
        seg(p, eixo_x, y + altura, eixo_x - largura, y, esp, cor);
        seg(p, eixo_x - largura, y, eixo_x, y - altura, esp, cor);
    }

    /** Segmento grosso com sombreado por baixo. */
    public static void seg(Pincel p, float x1, float y1, float x2, float y2, float esp, int cor) {
        // The shade is 0.6px thicker, drawn first.
        Traco.seg(p, x1, y1, x2, y2, esp + 0.6F, SintoniaCores.vezes(cor, 0.34F));
        Traco.seg(p, x1, y1, x2, y2, esp, cor);
    }

    /** Triângulo chapado com bordinha de sombreado. */
    public static void tri(Pincel p, float x1, float y1, float x2, float y2, float x3, float y3, int cor) {
        float cx = (x1 + x2 + x3) / 3F, cy = (y1 + y2 + y3) / 3F, f = 1.1F; // a borda cresce a partir do centro
        // The shade triangle is the same shape scaled by 1.1 about the centroid.
        Traco.tri(p, cx + (x1 - cx) * f, cy + (y1 - cy) * f, cx + (x2 - cx) * f, cy + (y2 - cy) * f, cx + (x3 - cx) * f, cy + (y3 - cy) * f, SintoniaCores.vezes(cor, 0.3F));
        Traco.tri(p, x1, y1, x2, y2, x3, y3, cor);
    }

    /** Fagulha de 4 pontas: pico {@code raio}, cintura a 18%, miolo claro. */
    public static void brilho(Pincel p, float eixo_x, float y, float raio, int cor) {
        if (raio <= 0.3F) return; // pequena demais para aparecer
        // With raio 2 the waist is 0.36, giving two thin crossed spikes.
        float cin = raio * 0.18F;
        p.quad(eixo_x, y - raio, eixo_x + cin, y, eixo_x, y + raio, eixo_x - cin, y, cor);
        p.quad(eixo_x - raio, y, eixo_x, y - cin, eixo_x + raio, y, eixo_x, y + cin, cor);
        // The lighter central diamond is 34% of raio.
        Traco.losango(p, eixo_x, y, raio * 0.34F, raio * 0.34F, SintoniaCores.vezes(SintoniaCores.clarear(cor, 0.5F), 0.9F));
    }

    /** Anel de fagulhas em volta de um ponto: abre até {@code raio} e some conforme
     * {@code progresso} vai de 0 a 1. */
    public static void faiscas(Pincel p, float eixo_x, float y, float raio, int fagulhas, float progresso, int cor) {
        // Outside the open range (0,1) nothing is drawn, so finished or unstarted bursts cost
        // nothing.
        if (progresso <= 0F || progresso >= 1F) return;
        float vai = sai(progresso), some = 1F - progresso;
        for (int i = 0; i < fagulhas; i++) {
            // Even spacing plus an offset of 0, 0.21 or 0.42 cycling with i%3 breaks the symmetry.
            float ang = TAU * i / fagulhas + (i % 3) * 0.21F;
            // Distance grows from 45% to 100% of raio as the eased value goes 0→1. It is then
            // scaled per spark by 0.75 to 1.0 from (i*7)%5: i=1 gives 2, so 0.875.
            float dist = raio * (0.45F + 0.55F * vai) * (0.75F + 0.25F * ((i * 7) % 5) / 4F);
            // Sizes alternate 1.2 and 2.0, shrinking toward half as the spark fades, and the
            // colour is multiplied by the remaining fraction.
            brilho(p, eixo_x + (float)Math.cos(ang) * dist, y + (float)Math.sin(ang) * dist,
                (1.2F + (i % 2) * 0.8F) * (0.5F + 0.5F * some), SintoniaCores.vezes(cor, some));
        }
    }

    private static int fatias(float raio) {
        // round(r*1.9)+7 clamped to 8..52: r=2 gives 11, r=30 would give 64 and is capped at 52.
        return Math.max(8, Math.min(52, Math.round(raio * 1.9F) + 7));
    }

    /** Seta grossa feita de segmentos; dir em quartos de volta, 0 = direita. */
    public static void seta(Pincel p, float eixo_x, float y, float t, int dir, int cor) {
        // Rotation by dir quarter turns; the three points form a chevron that points to +x before
        // rotating.
        float ca = (float)Math.cos(dir * TAU / 4), sa = (float)Math.sin(dir * TAU / 4);
        float[][] v = {{-t * 0.45F, -t}, {t * 0.55F, 0F}, {-t * 0.45F, t}};
        for (int i = 0; i < 2; i++) {
            float ax = eixo_x + v[i][0] * ca - v[i][1] * sa, ay = y + v[i][0] * sa + v[i][1] * ca;
            float bx = eixo_x + v[i + 1][0] * ca - v[i + 1][1] * sa, by = y + v[i + 1][0] * sa + v[i + 1][1] * ca;
            // Two segments, first to second point and second to third, with thickness at least 1.
            seg(p, ax, ay, bx, by, Math.max(1F, t * 0.36F), cor);
        }
    }

    /** Marca de visto vetorial. */
    public static void visto(Pincel p, float x, float y, float t, int cor) {
        // Two segments meet at the corner (x-0.12t, y+0.4t), the short stroke first.
        seg(p, x - t * 0.5F, y + t * 0.02F, x - t * 0.12F, y + t * 0.4F, Math.max(1F, t * 0.2F), cor);
        seg(p, x - t * 0.12F, y + t * 0.4F, x + t * 0.52F, y - t * 0.38F, Math.max(1F, t * 0.2F), cor);
    }

    /** Cadeado vetorial; "abre" desloca a alça, e a partir de 0.2 a solta de um lado. */
    public static void cadeado(Pincel p, float x, float y, float t, float abre, int cor) {
        float lar = t * 0.72F, alt = t * 0.56F, base = y - t * 0.04F;
        // Opening shifts the shackle left and up by up to 0.32 of the body width and 0.16t.
        float hx = x - lar * 0.32F * abre, hy = base - t * 0.16F * abre;
        // The half-turn π to TAU is the upper half on a y-down screen.
        arco(p, hx, hy, t * 0.25F, t * 0.13F, (float)Math.PI, TAU, cor);
        Traco.seg(p, hx - t * 0.25F, hy, hx - t * 0.25F, base + 0.4F, t * 0.13F, cor);
        // Below 0.2 the right leg is still drawn, so the shackle looks closed.
        if (abre < 0.2F) Traco.seg(p, hx + t * 0.25F, hy, hx + t * 0.25F, base + 0.4F, t * 0.13F, cor);
        p.quad(x - lar / 2F, base, x + lar / 2F, base, x + lar / 2F, base + alt, x - lar / 2F, base + alt, cor);
        // A dark keyhole sits at 45% of the body height, at least 0.6px in radius.
        disco(p, x, base + alt * 0.45F, Math.max(0.6F, t * 0.08F), SintoniaCores.alfa(TINTA, 0.8F));
    }

    /** Alvo vetorial: dois anéis e um ponto central. */
    public static void alvo(Pincel p, float eixo_x, float y, float raio, int cor) {
        // Outer and inner rings at raio and half of it, each with a thickness floor so small icons
        // stay visible.
        anel(p, eixo_x, y, raio, Math.max(0.9F, raio * 0.16F), cor);
        anel(p, eixo_x, y, raio * 0.5F, Math.max(0.8F, raio * 0.14F), cor);
        disco(p, eixo_x, y, raio * 0.16F, cor);
    }

    /** Cronômetro vetorial: anel e dois ponteiros. */
    public static void relogioIcone(Pincel p, float eixo_x, float y, float raio, int cor) {
        anel(p, eixo_x, y, raio, Math.max(0.9F, raio * 0.20F), cor);
        // Long hand straight up, short hand toward the lower right, both starting at the centre.
        seg(p, eixo_x, y, eixo_x, y - raio * 0.60F, Math.max(0.8F, raio * 0.18F), cor);
        seg(p, eixo_x, y, eixo_x + raio * 0.45F, y + raio * 0.20F, Math.max(0.8F, raio * 0.18F), cor);
    }

    /** Algarismo rolante: desenha o dígito de {@code valor} e os vizinhos dentro do recorte,
     * deslocados pela parte fracionária de {@code valor}. */
    public static void algarismo(Pincel p, float eixo_x, int y, int x, int w,
        float valor, float escala, int cor, int camada) {
        // Integer digit and fractional offset: 3.25 gives n=3 and frac=0.25.
        int n = (int)Math.floor(valor);
        float frac = valor - n;
        // One slot is as tall as the box is wide, so neighbouring digits sit w apart.
        float alt = w; // um lugar: glifo + folga
        // All digits are drawn inside p.recorte with the given layer and box.
        p.recorte(camada, y, x, w, () -> {
            for (int dz = -1; dz <= 1; dz++) {
                // Double modulo wraps negatives too: n=-1 gives digit 9.
                int d = ((n + dz) % 10 + 10) % 10;
                // Each digit is centred in its slot (8*escala tall) and moved up by frac slots: at
                // 3.25 the 3 rises 0.25w and the 4 sits 0.75w below.
                float y_off = y + (w - 8F * escala) / 2F + (dz - frac) * alt;
                // Skips digits lying wholly outside the box.
                if (y_off < y - 8F * escala || y_off > y + w) continue; // fora do recorte
                p.textoEscala(Integer.toString(d), eixo_x, y_off, escala, cor, false, 1);
            }
        });
    }
}

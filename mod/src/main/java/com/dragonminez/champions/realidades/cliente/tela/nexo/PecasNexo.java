package com.dragonminez.champions.realidades.cliente.tela.nexo;

import com.dragonminez.champions.realidades.cliente.tela.base.Formas;
import com.dragonminez.champions.realidades.cliente.tela.base.Icones;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRl;
import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.UnaryOperator;

/**
 * Utilitários da tela do Nexo: linhas, unidades ligadas ao valor, tipografia (título
 * escalado, escala boa), partículas de explosão, cabeçalho e tecla.
 */
public final class PecasNexo {

    /** Espaço irredutível: separa o número da unidade na mesma linha, sem deixá-los dividir. */
    public static final char NBSP = '\u00a0';

    private PecasNexo() {}

    // ===================== Véu, cabeçalho, tipografia e tecla =====================

    /** Véu do palco: escurecimento com gradientes verticais/laterais e focos de cor. */
    public static void veu(PincelRl g, int w, int h, int cor, float k) {
        if (k <= 0F) return;
        g.comAlfa(k, () -> {
            g.gradV(0, 0, w, h / 3, 0x30030508, 0xB004070B);
            g.fill(0, h / 3, w, h * 2 / 3, 0xB004070B);
            g.gradV(0, h * 2 / 3, w, h, 0xB004070B, 0xC003050A);
            g.gradH(0, 0, w / 5, h, 0x60000000, 0);
            g.gradH(w - w / 5, 0, w, h, 0, 0x60000000);
            g.halo(w / 2F, h * 0.20F, w * 0.42F, h * 0.22F, cor, 0.16F);
            g.halo(w / 2F, h * 0.55F, w * 0.50F, h * 0.35F, 0xFF8E44FF, 0.07F);
        });
    }

    /** Cabeçalho padrão (rótulo acima do título); devolve a altura ocupada. */
    public static int cabecalho(PincelRl g, String rotulo, String titulo, float cx, int y,
                                int corRotulo, int corTitulo, int cAcento, float k,
                                float escalaT, int cabe) {
        TemaRl.rotulo(g, rotulo, cx, y, TemaRl.alfa(corRotulo, k), 1);
        float es = TemaRl.escalaTitulo(g, titulo, cabe, escalaT, escalaT * 0.85F, escalaT * 0.75F, 1F);
        g.titulo(titulo, cx - g.larguraTitulo(titulo, es) / 2F, y + 10, es, corTitulo, k, cAcento);
        float ef = efetiva(g, titulo, es);
        // Height is the 10 px label offset, plus the 8 px title line times the effective scale,
        // plus a 4 px gap, e.g. ef 1.5 -> 26.
        return 10 + Math.round(8F * ef) + 4;
    }

    /** Largura do título renderizado por unidade de escala (a métrica real, com a fonte). */
    public static float efetiva(Pincel g, String s, float es) {
        int base = g.largura(s);
        // An empty title has no base width, so the nominal scale is returned as is.
        return base <= 0 ? es : (float) g.larguraTitulo(s, es) / base;
    }

    /**
     * Primeira candidata ({@code >= 0.95} de escala real) cujo título render cabe em
     * {@code max}; {@code -1} => recuar ao caber. Mede com a fonte de verdade (sem correção manual).
     */
    public static float escalaBoa(Pincel g, String s, int max, float... candidatas) {
        // Candidates are tried in order, so list the preferred (largest) first. Both the fit and
        // the 0.95 real-scale rule must hold.
        for (float c : candidatas)
            if (g.larguraTitulo(s, c) <= max && efetiva(g, s, c) >= 0.95F) return c;
        return -1F;
    }

    /** Tecla-losango: miolo escuro com aro + rótulo no centro. */
    public static void tecla(PincelRl g, String num, float cx, float cy, float tam,
                             int cor, float hover) {
        Formas.losango(g, cx, cy, tam + 1F, tam + 1F, 0xE0070B10);
        Formas.losango(g, cx, cy, tam, tam,
                TemaRl.mix(0xFF101B27, TemaRl.escurecer(cor, 0.55F), hover));
        Formas.losangoAro(g, cx, cy, tam, tam, Math.max(g.px(), 0.9F),
                TemaRl.alfa(cor, 0.6F + 0.4F * hover));
        g.texto(num, cx + 0.5F, cy - 3.5F,
                TemaRl.mix(TemaRl.clarear(cor, 0.4F), 0xFFFFFFFF, hover), false, 1);
    }

    /** Barra de prazo: esvazia conforme o tempo corre e pulsa nos segundos finais. */
    public static void prazo(PincelRl g, Textos tr, int x, int y, int w,
                             long restanteMs, long totalMs, int cor, long agora, float k) {
        long ms = Math.max(0L, restanteMs);
        // Clamped to 0..1; a non-positive total shows an empty bar rather than dividing by zero.
        float frac = totalMs <= 0L ? 0F : Math.min(1F, (float) ms / totalMs);
        boolean reduce = g.reduzido();
        // Red at 3 s or less, orange at 5 s or less, otherwise the given color.
        int cShow = ms <= 3000L ? 0xFFE5524A : (ms <= 5000L ? 0xFFFFA445 : cor);
        // Seconds rounded up, so 0 appears only once the time has fully run out.
        String t = tr.t("realidades.ui.tempo.s", (ms + 999L) / 1000L);
        int tw = g.largura(t);
        int textoW = tw + 14;
        g.comAlfa(k, () -> {
            // The bar leaves room for the clock icon and the seconds text on its right.
            int bw = w - textoW - 4;
            g.fill(x, y, x + bw, y + 2, 0xFF22323F);
            int ff = Math.round(bw * frac);
            if (ff > 0) {
                g.gradH(x, y, x + ff, y + 2, TemaRl.alfa(TemaRl.escurecer(cShow, 0.3F), 0.8F),
                        cShow);
                g.halo(x + ff, y + 1, 7F, 4F, cShow,
                        0.35F + 0.35F * ((ms <= 3000L && !reduce) ? TemaRl.pulso(agora, 2F, false) : 0.4F));
                g.fill(x + ff - 1, y - 1, x + ff, y + 3, TemaRl.clarear(cShow, 0.6F));
            }
            Icones.relogio(g, x + bw + 9, y + 1, 3.6F, TemaRl.alfa(cShow, 0.9F));
            g.texto(t, x + w, y - 3,
                    ms <= 5000L ? TemaRl.clarear(cShow, 0.3F) : 0xFFE4EDF3, false, 2);
        });
    }

    // ===================== Texto: linhas =====================

    /**
     * Solta os grudes (espaço irredutível) de volta para espaços normais, para o {@code caber}
     * poder partir na borda. O grude já fez o efeito (prender o número à unidade na quebra).
     */
    public static String solta(String s) {
        return s.indexOf(NBSP) < 0 ? s : s.replace(NBSP, ' ');
    }

    /** Unidade curta típica ("s", "pts", "%", "vezes"…), com pontuação final opcional. */
    static boolean unidade(String t) {
        // Trailing punctuation is stripped first, so "pts." or "s)" still count as units.
        String base = t.replaceAll("[.,;:)]+$", "");
        return base.matches("(?iu)(s|ms|min|h|m|km|%|x|×|/s|pts?|hp|vez|vezes)");
    }

    /**
     * Quebra de palavras que <b>prende o número à unidade na mesma linha</b>. Cada palavra é
     * separada por espaço normal, exceto quando é uma unidade após uma palavra terminada em
     * dígito, ou vem logo após "Mk"/"Lv": aí é unida à anterior com espaço irredutível.
     */
    public static String[] palavras(String s) {
        List<String> out = new ArrayList<>();
        for (String t : s.trim().split("[ \\t\\n\\r]+")) {
            int k = out.size() - 1;
            String prev = k >= 0 ? out.get(k) : "";
            boolean varre = k >= 0
                    && ((unidade(t) && !prev.isEmpty() && Character.isDigit(prev.charAt(prev.length() - 1)))
                    || "Mk".equals(prev) || "Lv".equals(prev));
            if (varre) out.set(k, prev + NBSP + t);
            else if (!t.isEmpty()) out.add(t);
        }
        return out.toArray(new String[0]);
    }

    public static List<String> linhas(Pincel g, String texto, float maxPx, float ppc) {
        List<String> out = new ArrayList<>();
        if (texto == null || texto.isBlank()) return out;
        // Width limit with a floor of 8, e.g. maxPx 120 with ppc 6 -> 20.
        int chars = Math.max(8, Math.round(maxPx / ppc));
        StringBuilder cur = new StringBuilder();
        for (String w : palavras(texto)) {
            String cand = cur.length() == 0 ? w : cur + " " + w;
            // The first word of a line is always taken, even when too wide; the pass below clips
            // it.
            if (cur.length() == 0 || g.largura(cand) <= chars) {
                cur.setLength(0);
                cur.append(cand);
            } else {
                out.add(cur.toString());
                cur.setLength(0);
                cur.append(w);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        for (int i = 0; i < out.size(); i++)
            out.set(i, solta(g.largura(out.get(i)) > chars
                    ? g.caber(out.get(i), chars) : out.get(i)));
        return out;
    }

    /** Quebra em até {@code maxLinhas}, respeitando o {@code ppc} do pincel; a última linha leva o resto cortado. */
    public static List<String> quebrar(Pincel g, String texto, float maxPx, int maxLinhas, float ppc) {
        List<String> out = new ArrayList<>();
        // A non-positive line limit yields no lines.
        if (texto == null || texto.isBlank() || maxLinhas <= 0) return out;
        int chars = Math.max(8, Math.round(maxPx / ppc));
        String[] ws = palavras(texto);
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < ws.length; i++) {
            String cand = cur.length() == 0 ? ws[i] : cur + " " + ws[i];
            if (g.largura(cand) <= chars) {
                cur.setLength(0);
                cur.append(cand);
                continue;
            }
            // With one line left, all remaining words are joined into the last line and clipped to
            // fit.
            if (out.size() == maxLinhas - 1) {
                StringBuilder resto = new StringBuilder(cand);
                for (int j = i + 1; j < ws.length; j++) resto.append(' ').append(ws[j]);
                out.add(g.caber(resto.toString(), chars));
                out.replaceAll((UnaryOperator<String>) PecasNexo::solta);
                return out;
            }
            if (cur.length() > 0) out.add(cur.toString());
            cur.setLength(0);
            cur.append(ws[i]);
        }
        if (cur.length() > 0) out.add(g.caber(cur.toString(), chars));
        out.replaceAll((UnaryOperator<String>) PecasNexo::solta);
        return out;
    }

    /** Números romanos curtos de 1 a 4; demais valores em algarismos. Ex.: 2->"II". */
    public static String romano(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            default -> Integer.toString(n);
        };
    }

    // ===================== Partículas =====================

    /**
     * Estilhaços triangulares que se espalham a partir do centro, giram, caem e somem conforme
     * {@code k} vai de 0 a 1.
     */
    public static void cacos(PincelRl g, long semente, float cx, float cy, float raio,
                             int n, float k, int cor) {
        // Drawn only while 0 < k < 1; at 0 and 1 nothing is visible.
        if (k <= 0F || k >= 1F) return;
        // Seeded so every frame rebuilds the same shards; the same seed gives the same layout.
        Random rng = new Random(semente);
        float ease = TemaRl.sai(k);
        for (int i = 0; i < n; i++) {
            // Shards are spread evenly around the circle, each jittered by up to 0.7 of its slot.
            double ang = (i + rng.nextDouble() * 0.7) * (Math.PI * 2) / n;
            float d = raio * (0.45F + rng.nextFloat() * 0.55F) * ease;
            float size = 2.2F + rng.nextFloat() * 3.2F;
            float px = cx + (float) Math.cos(ang) * d;
            // Falls quadratically, reaching 14 px lower at k = 1.
            float py = cy + (float) Math.sin(ang) * d + 14F * k * k;
            double rota = ang + k * (rng.nextBoolean() ? 3 : -3);
            float[] vx = new float[3];
            float[] vy = new float[3];
            for (int j = 0; j < 3; j++) {
                // Triangle vertices about the spin angle; the first is longer (1.3) and the second
                // is skewed by 0.5 rad, so shards are irregular.
                double a = rota + j * (Math.PI * 2 / 3) + (j == 1 ? 0.5 : 0);
                float r = size * (j == 0 ? 1.3F : 0.8F);
                vx[j] = px + (float) Math.cos(a) * r;
                vy[j] = py + (float) Math.sin(a) * r;
            }
            // Um em cada três estilhaços sai clareado; todos somem com k.
            int nucleo = (i % 3 == 0) ? TemaRl.clarear(cor, 0.6F) : cor;
            Formas.poligono(g, vx, vy, TemaRl.alfa(nucleo, (1F - k) * 0.9F));
        }
    }
}

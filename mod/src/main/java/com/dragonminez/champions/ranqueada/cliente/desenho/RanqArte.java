package com.dragonminez.champions.ranqueada.cliente.desenho;

import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.Locale;

public final class RanqArte {

    /**
     * Colours are packed ARGB ints; a negative literal only means the top alpha bit is set.
     */
    public static final int OURO_LIGA = -1522854;
    public static final int VERDE = -8399206;
    public static final int VERMELHO = -1736593;
    public static final int AMBAR = -1461412;
    public static final int PAINEL = -233825497;

    private RanqArte() {
    }

    /** O elo de um degrau, ou Celestial. */
    public static Elo elo(int degrau, boolean celestial) {
        // celestial overrides the degree entirely.
        return celestial ? Elo.CELESTIAL : Elo.doDegrau(degrau);
    }

    public static String nomeElo(Textos t, int degrau, boolean celestial) {
        Elo elo = elo(degrau, celestial);
        String nome = t.t(elo.chave());
        // Only elos with divisions get the roman division suffix.
        return elo.temDivisoes() ? nome + " " + Elo.romano(Elo.divisaoDoDegrau(degrau)) : nome;
    }

    /** Nome do elo sem a divisao, em caixa alta. */
    public static String nomeEloSo(Textos t, Elo elo) {
        return t.t(elo.chave()).toUpperCase(Locale.ROOT);
    }

    /**
     * Painel com cantos recortados e acentos na cor dada na borda superior e na esquerda.
     */
    public static void painel(Pincel p, int x, int y, int w, int h, int acento) {
        p.plate(x, y, w, h, 4, PAINEL);
        // Rasgo colorido no topo e uma barra do mesmo tom descendo a esquerda.
        p.fill(x + 8, y, x + w - 4, y + 1, Cores.alfa(acento, 0.24f));
        // The left bar stops at 24 px, or at h-4 on short panels.
        p.fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), Cores.alfa(acento, 0.6f));
        // Acento forte e curto no topo, perto do canto.
        p.fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, Cores.alfa(acento, 0.72f));
    }

    /**
     * Cabecalho de coluna: titulo a esquerda, subtitulo alinhado a direita e uma regra
     * embaixo com um trecho curto na cor de acento.
     */
    public static void tituloColuna(Pincel p, int x, int y, int largura, String titulo,
            String sub, int acento) {
        p.texto(p.caber(titulo, largura - 8), x, y, -1774093, false, 0);
        if (sub != null && !sub.isEmpty()) {
            // The subtitle gets what is left after the title plus a 12 px gap, never below 0.
            p.texto(p.caber(sub, Math.max(0, largura - p.largura(titulo) - 12)),
                    x + largura, y, -7561812, false, 2);
        }
        p.fill(x, y + 10, x + largura, y + 11, Cores.alfa(-14008752, 0.9f));
        p.fill(x, y + 10, x + Math.min(largura, 22), y + 11, Cores.alfa(acento, 0.85f));
    }

    // ------------------------------------------------------------------ brasao

    /**
     * Desenha o brasao do elo centrado em (cx, cy). Com {@code halo} positivo, ganha luz
     * na cor do elo por tras; o brasao em si nao e animado.
     */
    public static void emblema(Pincel p, float cx, float cy, float tam, int degrau,
            boolean celestial, float halo, long relogio) {
        Elo elo = elo(degrau, celestial);

        // Luz atras do brasao: raios girando devagar, halo na cor do elo e, no Celestial,
        // um anel roxo extra girando no sentido oposto.
        if (halo > 0.01f) {
            // One full turn every 40 s; e.g. relogio 10000 gives a quarter turn, pi/2.
            float giro = (float) (relogio % 40_000L / 40_000.0 * Math.PI * 2);
            float rRaio = tam * (0.78f + 0.06f * halo);
            raios(p, cx, cy, tam * 0.30f, rRaio, 12, giro, elo.cor(), 0.16f * halo);
            p.halo(cx, cy, tam * 0.72f, tam * 0.72f, elo.cor(), 0.34f * halo);
            if (elo == Elo.CELESTIAL) {
                int roxo = -7351297;
                // The Celestial ring spins the opposite way at 1.5 times the speed.
                anel(p, cx, cy, tam * 0.58f, 1.4f, roxo, 0.55f * halo, giro * -1.5f);
                p.halo(cx, cy, tam * 0.95f, tam * 0.95f, roxo, 0.18f * halo);
            }
        }

        // Drawn last so the crest sits over its lights.
        p.imagem(elo.textura(), cx - tam / 2f, cy - tam / 2f, tam, tam, 0xFFFFFFFF);
    }

    /** Imagem da divisao; nada e desenhado se a divisao nao tiver textura. */
    public static void divisao(Pincel p, float cx, float cy, float s, int d) {

        String tex = Elo.texturaDivisao(d);
        if (tex.isEmpty()) {
            return;
        }
        p.imagem(tex, cx, cy, s, s, 0xFFFFFFFF);
    }

    /** Brasao estatico do elo, sem efeitos. */
    public static void emblemaPequeno(Pincel p, float cx, float cy, float tam, int degrau,
            boolean celestial) {
        p.imagem(elo(degrau, celestial).textura(), cx, cy, tam, tam, 0xFFFFFFFF);
    }

    // ------------------------------------------------------------------ fx

    /**
     * Raios em volta de um centro: n fatias radiais, cada uma em faixas que afinam e
     * apagam rumo ao raio externo. {@code alfa} global em 0..1.
     */
    public static void raios(Pincel p, float cx, float cy, float rInt, float rExt, int n,
            float giro, int cor, float alfa) {
        if (alfa <= 0.004f) {
            return;
        }
        int faixas = 3;
        for (int i = 0; i < n; i++) {
            double a = giro + (i * Math.PI * 2) / n;
            // Meia-largura angular de cada raio: 0.42 da meia fatia.
            double meio = (Math.PI / n) * 0.42;
            for (int f = 0; f < faixas; f++) {
                float ra = rInt + (rExt - rInt) * f / faixas;
                float rb = rInt + (rExt - rInt) * (f + 1) / faixas;
                // Width shrinks linearly per band, so the outer edge of the last band ends in a
                // point.
                double cortaA = meio * (1.0 - f / (double) faixas);
                double cortaB = meio * (1.0 - (f + 1) / (double) faixas);
                float ax1 = (float) (cx + Math.cos(a - cortaA) * ra);
                float ay1 = (float) (cy + Math.sin(a - cortaA) * ra);
                float ax2 = (float) (cx + Math.cos(a + cortaA) * ra);
                float ay2 = (float) (cy + Math.sin(a + cortaA) * ra);
                float bx2 = (float) (cx + Math.cos(a + cortaB) * rb);
                float by2 = (float) (cy + Math.sin(a + cortaB) * rb);
                float bx1 = (float) (cx + Math.cos(a - cortaB) * rb);
                float by1 = (float) (cy + Math.sin(a - cortaB) * rb);

                // Band alpha falls 30% per step: 1, 0.7, 0.4 of alfa.
                p.quad(ax1, ay1, ax2, ay2, bx2, by2, bx1, by1,
                        Cores.alfa(cor, alfa * (1f - f * 0.30f)));
            }
        }
    }

    /**
     * Anel fino em 48 segmentos, mais claro perto do angulo {@code fase}.
     */
    public static void anel(Pincel p, float cx, float cy, float r, float espessura, int cor,
            float alfa, float fase) {
        int segs = 48;
        for (int i = 0; i < segs; i++) {
            double a1 = (i * Math.PI * 2) / segs;
            double a2 = ((i + 1) * Math.PI * 2) / segs;
            // Brilho concentrado perto de fase, resto fraco.
            double foco = Math.max(0, Math.cos(a1 - fase));
            // Brightness runs from 0.45 to 1.0; the half facing away from fase stays at 0.45.
            double brilho = 0.45 + 0.55 * Math.pow(foco, 6);
            // segmento radial da tira.
            float r1a = r - espessura / 2f, r1b = r + espessura / 2f;
            p.quad((float) (cx + Math.cos(a1) * r1a), (float) (cy + Math.sin(a1) * r1a),
                    (float) (cx + Math.cos(a1) * r1b), (float) (cy + Math.sin(a1) * r1b),
                    (float) (cx + Math.cos(a2) * r1b), (float) (cy + Math.sin(a2) * r1b),
                    (float) (cx + Math.cos(a2) * r1a), (float) (cy + Math.sin(a2) * r1a),
                    Cores.alfa(cor, (float) (alfa * brilho)));
        }
    }

    /**
     * Barra de progresso: {@code valor} preenchido em gradiente na cor dada,
     * {@code fantasma} como rastro (escuro se maior, claro se menor) e marcas a cada quarto.
     */
    public static void barra(Pincel p, int x, int y, int w, int h, float valor, float fantasma,
            int cor) {
        // Corner radius is at most 2 and shrinks to h/3 on thin bars.
        p.plate(x, y, w, h, Math.min(2, h / 3), -536276711);
        p.fill(x + 1, y + 1, x + w - 1, y + 2, 419430399);
        float v = clamp(valor);
        float g = clamp(fantasma);
        // Fill widths use the inner width w-2; e.g. w=102 and v=0.5 give 50 px.
        int cheio = Math.round((w - 2) * v);
        int rastro = Math.round((w - 2) * g);
        // A ghost ahead of the value leaves a dark trail from cheio to rastro; a ghost behind gets
        // a lighter gain band below.
        if (g > v) {
            p.fill(x + 1 + cheio, y + 1, x + 1 + rastro, y + h - 1, -1871695816);
        }
        if (cheio > 0) {
            p.gradH(x + 1, y + 1, x + 1 + cheio, y + h - 1, Cores.escurecer(cor, 0.62f), cor);
            p.fill(x + 1, y + 1, x + 1 + cheio, y + 2, Cores.alfa(Cores.clarear(cor, 0.5f), 0.55f));
            if (v > g && rastro < cheio) {
                p.fill(x + 1 + rastro, y + 1, x + 1 + cheio, y + h - 1,
                        Cores.alfa(Cores.clarear(cor, 0.45f), 0.45f));
            }
            p.fill(x + cheio - 1, y, x + cheio + 1, y + h, Cores.alfa(Cores.clarear(cor, 0.7f), 0.9f));
            p.halo(x + cheio, y + h / 2f, 6f, h, cor, 0.35f);
        }
        for (int i = 1; i < 4; i++) {
            // Ticks at 1/4, 1/2 and 3/4 of the full width.
            int tx = x + Math.round(w * i / 4f);
            p.fill(tx, y + 1, tx + 1, y + h - 1, 1879443984);
        }
    }

    // ------------------------------------------------------------------ chama

    /**
     * Chama animada feita de tres laminas sobrepostas, do tom mais escuro ao mais claro.
     * {@code queima} em 0..1 escala o tamanho e a luz.
     *
     * @param centroX centro horizontal da chama
     * @param baseY   y da base (a chama sobe a partir daqui)
     */
    public static void chama(Pincel p, float centroX, float baseY, float altura, float queima,
            long relogio) {
        float q = RanqArte.clamp(queima);
        // Tempo em segundos, repetindo a cada 100 s.
        float t = (relogio % 100_000L) / 1000f;

        // k runs 0.55..1.0, so even at queima 0 the flame keeps 55% of its size.
        float k = 0.55f + 0.45f * q;

        // Halo quente atras da chama.
        p.halo(centroX, baseY - altura * 0.42f * k, altura * 0.55f * k, altura * 0.65f * k,
                -30147, 0.30f * k);

        // Three blades, each smaller, faster and phase-shifted, so their sway does not line up.
        lamina(p, centroX, baseY, altura * k, altura * 0.42f * k, t, -1550546, 0.95f, 0f);
        lamina(p, centroX, baseY, altura * 0.78f * k, altura * 0.30f * k, t * 1.3f, -19641,
                0.95f, 1.7f);
        lamina(p, centroX, baseY, altura * 0.48f * k, altura * 0.17f * k, t * 1.7f, -3646,
                0.95f, 3.1f);
    }

    /**
     * Uma lamina da chama em 10 fatias: perfil em seno que afina para a ponta, deslocada
     * por um vento lateral que varia com o tempo e cresce rumo a ponta.
     */
    private static void lamina(Pincel p, float cx, float baseY, float altura, float largura,
                               float t, int cor, float alfa, float offset) {
        int fatias = 10;
        float vento = (float) Math.sin(t * 5.3 + offset) * largura * 0.28f
                + (float) Math.sin(t * 8.1 + offset * 2.0) * largura * 0.10f;
        float[] xs = new float[fatias + 1];
        float[] ys = new float[fatias + 1];
        for (int i = 0; i <= fatias; i++) {
            float v = i / (float) fatias;
            // sin(pi*v^0.62) is 0 at base and tip and widest near v=0.33, below the middle.
            xs[i] = (float) (Math.sin(Math.PI * Math.pow(v, 0.62))
                    * largura * (1f - 0.25f * v));
            ys[i] = baseY - v * altura;
        }
        for (int i = 0; i < fatias; i++) {

            // Sway grows with the square of height: the base stays put and the tip moves the full
            // vento.
            float d0 = vento * (i / (float) fatias) * (i / (float) fatias);
            float d1 = vento * ((i + 1) / (float) fatias) * ((i + 1) / (float) fatias);
            p.quad(cx - xs[i] + d0, ys[i], cx + xs[i] + d0, ys[i],
                    cx + xs[i + 1] + d1, ys[i + 1], cx - xs[i + 1] + d1, ys[i + 1],
                    Cores.alfa(cor, alfa));
        }
    }

    // ------------------------------------------------------------------ histórico de provas

    /** Losangos de prova: vitorias em ouro, derrotas com X vermelho, resto em contorno. */
    public static void pontosProva(Pincel p, int x, int y, int vitorias, int derrotas,
            int total) {
        for (int i = 0; i < total; i++) {
            // Diamonds are 7 px on a 10 px pitch; pontosColocacao uses 9 px.
            int px = x + i * 10;
            // Wins first, then losses, then outlines; anything past total is not drawn.
            if (i < vitorias) {
                p.halo(px + 3.5f, y + 3.5f, 6f, 6f, OURO_LIGA, 0.35f);
                p.losango(px, y, 7, OURO_LIGA);
            } else if (i < vitorias + derrotas) {
                p.losango(px, y, 7, -10868178);
                p.linha(px + 1.5f, y + 1.5f, px + 5.5f, y + 5.5f, 1.2f, VERMELHO);
                p.linha(px + 5.5f, y + 1.5f, px + 1.5f, y + 5.5f, 1.2f, VERMELHO);
            } else {
                p.losangoContorno(px, y, 7, Cores.alfa(-1774093, 0.70f));
            }
        }
    }

    /**
     * Losangos de progresso: cheios na cor dada, vazios em contorno.
     */
    public static void pontosColocacao(Pincel p, int x, int y, int preenchidos, int total,
            int cor) {
        for (int i = 0; i < total; i++) {
            int px = x + i * 9;
            if (i < preenchidos) {
                p.losango(px, y, 7, cor);
            } else {
                p.losangoContorno(px, y, 7, Cores.alfa(-1774093, 0.55f));
            }
        }
    }

    // ------------------------------------------------------------------ utilitarios

    public static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Saida cubica (ease-out). */
    public static float sai(float t) {
        float x = clamp(t);
        // E.g. t=0.5 gives 0.875.
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    /** Saida com leve ultrapassagem (ease-out-back). */
    public static float mola(float t) {
        float x = clamp(t);
        float c = 1.70158f;
        // 0 at t=0 and 1 at t=1, rising past 1 to about 1.1 in between.
        return 1f + (c + 1f) * (float) Math.pow(x - 1f, 3.0) + c * (float) Math.pow(x - 1f, 2.0);
    }

    public static String relogio(long ms) {
        // Negative input shows 0:00; e.g. 3725000 ms gives 1:02:05.
        long s = Math.max(0, ms / 1000);
        if (s >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    public static String num(Textos t, long n) {
        // E.g. 1234567: "1,234,567" in en_us, "1 234 567" in fr_fr, "1.234.567" in any other
        // language.
        String base = String.format(Locale.ROOT, "%,d", n);
        if ("en_us".equals(t.idioma())) {
            return base;
        }
        if ("fr_fr".equals(t.idioma())) {
            return base.replace(',', ' ');
        }
        return base.replace(',', '.');
    }

    public static float fracao(int elo, int qtd, int faixa, int total) {
        if (elo >= 29) {
            // From 29 up, the denominator is the larger of total and qtd rounded up to the next
            // full faixa; e.g. qtd 250, faixa 100, total 200 gives 250/300.
            return clamp((float) qtd / Math.max(1, Math.max(total,
                    (qtd / Math.max(1, faixa) + 1) * Math.max(1, faixa))));
        }
        return clamp((float) qtd / Math.max(1, faixa));
    }

}

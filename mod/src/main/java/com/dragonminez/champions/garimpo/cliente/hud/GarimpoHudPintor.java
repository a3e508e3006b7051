/*
 * Builds the text lines for each Garimpo HUD panel from a GarimpoHudEstado, then measures or
 * paints them through PincelGui. Each boxed panel has a private line builder that both its tam*
 * measure and its painter call, so the size handed out ahead matches what gets drawn. The mode
 * value trims lines: 0 shows the most, 1 fewer and 2 the fewest. Fades are alphas from 0 to 1 that
 * grow with the time since a start field in the state and wrap the drawing calls in pg.comAlfa.
 * The screen-wide pieces (cards, fall, exit and markers) place themselves from the screen size and
 * have no measure.
 */
package com.dragonminez.champions.garimpo.cliente.hud;

import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Os pintores das caixas do HUD do Garimpo. Cada caixa tem a sua medida ({@code tam*}, que devolve
 * {largura, altura} em pixels da GUI, por modo: 0 completo, 1 compacto, 2 mínimo) e o seu pintor,
 * que desenha no canto (x, y) a mesma caixa medida.
 */
public final class GarimpoHudPintor {
    private GarimpoHudPintor() {
    }

    /**
     * A box of n lines is n*LINHA + 2*PAD - 1 pixels tall (three lines give 41) and 2*PAD wider
     * than its widest line; colours are ARGB.
     */
    static final int PAD = 6, LINHA = 10, PLACA = 0xCC101820, TEXTO = 0xFFE4EDF3, APAGADO = 0xFF8C9DAC;
    /**
     * Loops over carga, remessa, teto and ganho read indexes 0 to 6, so those arrays must hold at
     * least seven entries.
     */
    static final int RECURSOS = 7;

    /** Relógio m:ss de uma duração em ms (arredonda para cima; nunca negativo). */
    public static String relogio(long ms) {
        // Adding 999 before dividing rounds partial seconds up: 1 ms gives 1 s and 60001 ms gives
        // 61 s, shown as "1:01". Any elapsed deadline clamps to 0:00. Minutes never roll into
        // hours, so 3725 s reads "62:05".
        long s = Math.max(0L, (ms + 999L) / 1000L);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // ================= topo =================

    private static List<String> linhasTopo(TextosMc tx, GarimpoHudEstado s, int modo) {
        List<String> l = new ArrayList<>();
        String relo = relogio(s.fimMs - s.agoraMs);
        if (modo == 2) {
            l.add(relo);
            return l;
        }
        String nivel = s.nivelNomeLang.isEmpty() ? "" : tx.t(s.nivelNomeLang);
        // An empty level key gives an empty name instead of a translation; in full mode a
        // non-empty band is appended after a dot.
        l.add(modo == 0 && !s.faixaLang.isEmpty() ? nivel + " · " + tx.t(s.faixaLang) : nivel);
        // The phase key is built from the numeric fase, so every phase value needs its own
        // language entry.
        l.add(tx.t("garimpo.hud.topo.fase." + s.fase) + " " + relo);
        if (modo == 0 && s.pvp) l.add(tx.t(s.tregua ? "garimpo.hud.topo.tregua" : "garimpo.hud.topo.pvp"));
        return l;
    }

    public static int[] tamTopo(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int modo) {
        return caixa(pg, linhasTopo(tx, s, modo));
    }

    public static void topo(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int x, int y, int modo) {
        List<String> l = linhasTopo(tx, s, modo);
        int[] t = caixa(pg, l);
        pg.plate(x, y, t[0], t[1], 3, PLACA);
        pg.fill(x, y, x + 2, y + t[1], s.nivelCor);
        pintarLinhas(pg, l, x, y, s.nivelCor);
    }

    // ================= carga =================

    private static List<String> linhasCarga(TextosMc tx, GarimpoHudEstado s, int modo) {
        List<String> l = new ArrayList<>();
        // The load count stays first so it keeps the highlight colour, and it is the only line in
        // minimal mode.
        l.add(s.cargaTotal + "/" + s.capacidade);
        if (modo == 2) return l;
        if (s.levandoCapsula) l.add(tx.t("garimpo.hud.capsula"));
        if (s.naDoca) l.add(tx.t("garimpo.hud.doca"));
        if (modo == 0) {
            for (int i = 0; i < RECURSOS; i++) {
                // Ores with nothing carried and nothing shipped are skipped; the shipment and cap
                // part appears only when that ore has a cap above zero.
                if (s.carga[i] <= 0 && s.remessa[i] <= 0) continue;
                String linha = tx.t("garimpo.hud.minerio." + i) + " " + s.carga[i];
                if (s.teto[i] > 0) linha += " (" + s.remessa[i] + "/" + s.teto[i] + ")";
                l.add(linha);
            }
        }
        if (s.tetoCheio) l.add(tx.t("garimpo.hud.carga.teto"));
        if (s.semPagamento) l.add(tx.t("garimpo.hud.carga.sem_pagamento"));
        return l;
    }

    public static int[] tamCarga(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int modo) {
        int[] t = caixa(pg, linhasCarga(tx, s, modo));
        // Adds 4 px below the text to make room for the load bar.
        return new int[]{t[0], t[1] + 4};
    }

    public static void carga(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int x, int y, int modo) {
        List<String> l = linhasCarga(tx, s, modo);
        // Measuring with tamCarga rather than caixa makes the plate include the bar's extra 4 px.
        int[] t = tamCarga(pg, tx, s, modo);
        pg.plate(x, y, t[0], t[1], 3, PLACA);
        pintarLinhas(pg, l, x, y, TEXTO);
        // barra da carga sob o texto
        double k = s.capacidade <= 0 ? 0 : Math.min(1.0, s.cargaTotal / (double) s.capacidade);
        int by = y + t[1] - 4;
        pg.fill(x + PAD, by, x + t[0] - PAD, by + 2, 0x66000000);
        // The track spans the plate minus PAD on each side; the fill turns red once the cap is
        // reached, otherwise it is yellow.
        pg.fill(x + PAD, by, x + PAD + (int) Math.round((t[0] - 2 * PAD) * k), by + 2,
                s.tetoCheio ? 0xFFE0504A : 0xFFF5C542);
    }

    // ================= objetivo =================

    private static List<String> linhasObjetivo(TextosMc tx, GarimpoHudEstado s, int modo) {
        List<String> l = new ArrayList<>();
        String titulo = tx.t("garimpo.hud.objetivo." + s.objetivo, s.objetivoArg);
        l.add(titulo);
        if (modo == 0 && !s.objetivoAlvo.isEmpty()) l.add(s.objetivoAlvo);
        // A negative distance hides the line; a distance of zero or more shows in modes 0 and 1,
        // rounded to whole metres.
        if (modo <= 1 && s.objetivoDist >= 0) l.add(String.format(Locale.ROOT, "%.0f m", s.objetivoDist));
        return l;
    }

    public static int[] tamObjetivo(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int modo) {
        return caixa(pg, linhasObjetivo(tx, s, modo));
    }

    public static void objetivo(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int x, int y, int modo) {
        List<String> l = linhasObjetivo(tx, s, modo);
        int[] t = caixa(pg, l);
        // entra deslizando nos primeiros 250 ms do objetivo
        float k = Math.min(1f, Math.max(0f, (s.agoraMs - s.objetivoDesdeMs) / 250f));
        pg.comAlfa(k, () -> {
            pg.plate(x, y, t[0], t[1], 3, PLACA);
            pintarLinhas(pg, l, x, y, 0xFFF5C542);
        });
    }

    // ================= avisos =================

    public static int[] tamAviso(PincelGui pg, GarimpoHudEstado.Aviso a, int largura) {
        // Must wrap with the same width as aviso so the measured box fits the painted one; the
        // text width never drops below 20 px.
        return caixa(pg, quebrar(pg, a.texto, Math.max(20, largura - 2 * PAD)));
    }

    public static void aviso(PincelGui pg, GarimpoHudEstado.Aviso a, int x, int y, long agoraMs, int largura) {
        List<String> l = quebrar(pg, a.texto, Math.max(20, largura - 2 * PAD));
        int[] t = caixa(pg, l);
        float entra = Math.min(1f, Math.max(0f, (agoraMs - a.inicioMs) / 200f));
        // The alpha rises over 200 ms after inicioMs and falls over the last 300 ms before fimMs.
        // A fimMs of zero or less never fades out. The lower of the two wins: 100 ms in and 1000
        // ms before the end gives 0.5.
        float sai = a.fimMs <= 0 ? 1f : Math.min(1f, Math.max(0f, (a.fimMs - agoraMs) / 300f));
        // Tone 2 is red, tone 1 is yellow and any other value is the plain text colour.
        int cor = a.tom == 2 ? 0xFFE0504A : a.tom == 1 ? 0xFFF5C542 : TEXTO;
        pg.comAlfa(Math.min(entra, sai), () -> {
            pg.plate(x, y, t[0], t[1], 3, PLACA);
            pg.fill(x, y, x + 2, y + t[1], cor);
            pintarLinhas(pg, l, x, y, cor);
        });
    }

    // ================= marcas =================

    public static void marca(PincelGui pg, TextosMc tx, GarimpoHudEstado.Marca m, int tela, int altura, long agoraMs) {
        // A marker colour of 0 means no colour was set and falls back to TEXTO.
        int cor = m.cor == 0 ? TEXTO : m.cor;
        if (m.naTela) {
            float x = (float) m.x, y = (float) m.y;
            pg.halo(x, y, 6, 6, cor, 0.35f);
            pg.texto(m.letra, x, y - 4, cor, true, 1);
            if (!m.rotulo.isEmpty()) pg.texto(m.rotulo, x, y + 7, cor, true, 1);
            // A non-empty sub text takes the place of the distance; a distance of zero or less
            // shows nothing.
            String sub = !m.sub.isEmpty() ? m.sub : m.dist > 0 ? String.format(Locale.ROOT, "%.0f m", m.dist) : "";
            if (!sub.isEmpty()) pg.texto(sub, x, y + 17, APAGADO, true, 1);
            if (m.progresso > 0) {
                // The progress bar is 24 px wide with progress capped at 1, so 0.5 fills 12 px.
                int w = 24, p = (int) Math.round(w * Math.min(1.0, m.progresso));
                pg.fill((int) x - w / 2, (int) y + 27, (int) x - w / 2 + p, (int) y + 29, cor);
            }
        } else {
            // fora da tela: seta na borda, na direção da marca
            double r = Math.min(tela, altura) * 0.5 - 16;
            // Angle 0 points straight up and grows clockwise. With a 400x300 screen the radius is
            // 134, and angle 0 puts the arrow at (200, 16).
            float cx = tela / 2f + (float) (Math.sin(m.ang) * r), cy = altura / 2f - (float) (Math.cos(m.ang) * r);
            float a = (float) m.ang;
            // The quad's tip is 6 px above the centre; pg.gira gets the same centre and the marker
            // angle.
            pg.gira(cx, cy, a, () -> pg.quad(cx, cy - 6, cx + 5, cy + 4, cx, cy + 1, cx - 5, cy + 4, cor));
        }
    }

    // ================= cartões, queda, saída =================

    public static void cartoes(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int tela, int altura, String tecla) {
        // A negative start means the cards are off; a start still in the future draws nothing.
        if (s.cartoesDesdeMs < 0 || s.agoraMs < s.cartoesDesdeMs) return;
        // No lower clamp is needed because the check above keeps the elapsed time non-negative.
        float k = Math.min(1f, (s.agoraMs - s.cartoesDesdeMs) / 300f);
        String titulo = tx.t("garimpo.hud.cartoes.titulo");
        String dica = tx.t("garimpo.hud.cartoes.dica", tecla);
        int w = Math.max(pg.largura(titulo), pg.largura(dica)) + 2 * PAD;
        int h = 2 * LINHA + 2 * PAD;
        // The panel is centred horizontally and starts a third of the way down the screen.
        int x = (tela - w) / 2, y = altura / 3;
        pg.comAlfa(k, () -> {
            pg.plate(x, y, w, h, 4, PLACA);
            pg.texto(titulo, tela / 2f, y + PAD, s.nivelCor, true, 1);
            pg.texto(dica, tela / 2f, y + PAD + LINHA, APAGADO, false, 1);
        });
    }

    public static void caiu(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int tela, int altura) {
        if (s.caiuDesdeMs < 0) return;
        long t = s.agoraMs - s.caiuDesdeMs;
        // The banner lives for exactly 4000 ms after the fall.
        if (t < 0 || t > 4000) return;
        // Fade-in over 200 ms and fade-out over the last 500 ms are multiplied: at 3750 ms the
        // alpha is 1 × 0.5 = 0.5.
        float k = Math.min(1f, t / 200f) * Math.min(1f, (4000 - t) / 500f);
        String titulo = tx.t("garimpo.hud.caiu");
        pg.comAlfa(k, () -> {
            pg.textoEscala(titulo, tela / 2f, altura * 0.3f, 2f, 0xFFE0504A, true, 1);
            if (!s.perdas.isEmpty()) pg.texto(s.perdas, tela / 2f, altura * 0.3f + 22, TEXTO, true, 1);
        });
    }

    public static void saida(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int tela, int altura, String tecla) {
        if (s.saidaDesdeMs < 0) return;
        // Once the exit has stopped, progress freezes at the stop time and the bar below turns
        // grey.
        long fim = s.saidaParouMs >= 0 ? s.saidaParouMs : s.agoraMs;
        // A duration of zero or less shows a full bar; otherwise elapsed over duration is capped
        // at 1.
        double k = s.saidaMs <= 0 ? 1 : Math.min(1.0, (fim - s.saidaDesdeMs) / (double) s.saidaMs);
        String texto = tx.t("garimpo.hud.saida", tecla);
        // The box is at least 120 px wide so the bar keeps a usable length for short texts.
        int w = Math.max(120, pg.largura(texto) + 2 * PAD), h = LINHA + 2 * PAD + 4;
        int x = (tela - w) / 2, y = (int) (altura * 0.62);
        pg.plate(x, y, w, h, 3, PLACA);
        pg.texto(texto, tela / 2f, y + PAD, TEXTO, false, 1);
        pg.fill(x + PAD, y + h - 5, x + PAD + (int) Math.round((w - 2 * PAD) * k), y + h - 3,
                s.saidaParouMs >= 0 ? APAGADO : 0xFFF5C542);
    }

    // ================= espaço (fora do evento) =================

    private static List<String> linhasEspaco(TextosMc tx, GarimpoHudEstado s) {
        List<String> l = new ArrayList<>();
        l.add(tx.t("garimpo.hud.placa.titulo"));
        // Lack of quorum takes precedence over a closed entry, so at most one of those two lines
        // shows.
        if (s.semQuorum) l.add(tx.t("garimpo.hud.espaco.sem_quorum"));
        else if (!s.entradaAberta) l.add(tx.t("garimpo.hud.espaco.fechada"));
        // The countdown only appears while the start is still in the future.
        if (s.inicioMs > s.agoraMs) l.add(relogio(s.inicioMs - s.agoraMs));
        if (s.foraDaFaixa) l.add(tx.t("garimpo.hud.espaco.fora_da_faixa"));
        if (s.naFrente > 0) l.add(tx.t("garimpo.hud.espaco.fila", s.naFrente));
        return l;
    }

    public static int[] tamEspaco(PincelGui pg, TextosMc tx, GarimpoHudEstado s) {
        return caixa(pg, linhasEspaco(tx, s));
    }

    public static void espaco(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int x, int y) {
        List<String> l = linhasEspaco(tx, s);
        int[] t = caixa(pg, l);
        pg.plate(x, y, t[0], t[1], 3, PLACA);
        pintarLinhas(pg, l, x, y, s.nivelCor);
    }

    // ================= resultado =================

    private static List<String> linhasResultado(TextosMc tx, GarimpoHudEstado s, int modo) {
        GarimpoHudEstado.Resultado r = s.resultado;
        List<String> l = new ArrayList<>();
        l.add(tx.t(r.parcial ? "garimpo.hud.resultado.parcial" : "garimpo.hud.resultado.titulo", r.nivelNome));
        int total = 0;
        // The total sums every ore, even in minimal mode where the per-ore lines are dropped.
        for (int i = 0; i < RECURSOS; i++) total += r.ganho[i];
        l.add(tx.t("garimpo.hud.ganho") + " " + total);
        if (modo == 2) return l;
        for (int i = 0; i < RECURSOS; i++) {
            if (r.ganho[i] <= 0) continue;
            l.add(tx.t("garimpo.hud.minerio." + i) + " " + r.ganho[i] + (r.teto[i] > 0 ? "/" + r.teto[i] : ""));
        }
        // The percentage appears only when the bonus state is BONUS_GANHOU.
        if (r.bonusEstado == GarimpoHudEstado.BONUS_GANHOU) l.add("+" + r.bonusPct + "%");
        if (modo == 0) {
            l.add(tx.t("garimpo.hud.resultado.veios", r.veios) + " · " + tx.t("garimpo.hud.resultado.capsulas", r.capsulas));
            if (r.golpesKatchin > 0) l.add(tx.t("garimpo.hud.katchin") + " " + r.golpesKatchin);
            if (r.quedas > 0) l.add(tx.t("garimpo.hud.resultado.quedas", r.quedas));
            if (!r.momento.isEmpty()) l.add(r.momento);
        }
        return l;
    }

    public static int[] tamResultado(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int modo) {
        return caixa(pg, linhasResultado(tx, s, modo));
    }

    public static void resultado(PincelGui pg, TextosMc tx, GarimpoHudEstado s, int x, int y, String tecla, int modo) {
        List<String> l = linhasResultado(tx, s, modo);
        int[] t = caixa(pg, l);
        // Fades in over 300 ms from the result's own desdeMs.
        float k = Math.min(1f, Math.max(0f, (s.agoraMs - s.resultado.desdeMs) / 300f));
        pg.comAlfa(k, () -> {
            pg.plate(x, y, t[0], t[1], 4, PLACA);
            pg.fill(x, y, x + 2, y + t[1], s.resultado.cor);
            pintarLinhas(pg, l, x, y, s.resultado.cor);
        });
    }

    // ================= comum =================

    /** {largura, altura} de uma caixa com estas linhas. */
    static int[] caixa(PincelGui pg, List<String> linhas) {
        int w = 0;
        for (String s : linhas) w = Math.max(w, pg.largura(s));
        // An empty list still measures as one line tall, so the box never collapses; the widest
        // line sets the width.
        return new int[]{w + 2 * PAD, Math.max(1, linhas.size()) * LINHA + 2 * PAD - 1};
    }

    /** Primeira linha na cor de destaque, as outras no texto comum. */
    static void pintarLinhas(PincelGui pg, List<String> l, int x, int y, int destaque) {
        for (int i = 0; i < l.size(); i++) {
            // Each line sits LINHA px below the one before; only the first gets the highlight
            // colour and the true flag.
            pg.texto(l.get(i), x + PAD, y + PAD + i * LINHA, i == 0 ? destaque : TEXTO, i == 0, 0);
        }
    }

    /** Quebra por palavras para caber em {@code max} pixels. */
    static List<String> quebrar(PincelGui pg, String texto, int max) {
        List<String> out = new ArrayList<>();
        StringBuilder linha = new StringBuilder();
        // Null text is treated as empty; runs of whitespace split words, and empty pieces are
        // skipped.
        for (String palavra : (texto == null ? "" : texto).trim().split("\\s+")) {
            if (palavra.isEmpty()) continue;
            String tenta = linha.length() == 0 ? palavra : linha + " " + palavra;
            // A word is only pushed to a new line when the current line already has text, so a
            // single word wider than max still stands alone, unbroken.
            if (linha.length() > 0 && pg.largura(tenta) > max) {
                out.add(linha.toString());
                linha = new StringBuilder(palavra);
            } else {
                linha = new StringBuilder(tenta);
            }
        }
        // Empty text still yields one empty line, so callers always get at least one entry.
        if (linha.length() > 0 || out.isEmpty()) out.add(linha.toString());
        return out;
    }
}

/*
 * Draws small vector icons for help topics and their entries onto a Pincel canvas, centred on (cx,
 * cy), scaled by E and tinted with an ARGB colour. assunto picks a topic icon from a bare id, and
 * entrada picks an entry icon from a "topic.entry" key. Many shapes come from shared painters
 * (Kit, CabecalhoPintor, GemaPintor, NoPintor, NotaIcone, CajadoPintor), and the rest from private
 * helpers for bars, sheets, a book, a swap pair and a lamp. Entries under "dicas" are first
 * redirected to the icon of the entry they name. An id neither switch knows falls back to the
 * lamp.
 */
package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.divino.arvore.cliente.NoPintor;
import com.dragonminez.champions.sagarof.cliente.formas.AssuntoIcone;
import com.dragonminez.champions.sagarof.cliente.kit.CabecalhoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.GemaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoPintor;
import com.dragonminez.champions.sintonia.cliente.cajado.CaprichoIcone;
import com.dragonminez.champions.sintonia.cliente.cajado.NotaIcone;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class ComoIcone {

    /**
     * One full turn in radians, used as the end angle for closed ellipses in "ultimates.fica".
     */
    private static final float TAU = (float) (Math.PI * 2.0);

    private ComoIcone() {}

    /**
     * Topic icon by bare id. Because this is a switch on a String, a null id throws
     * NullPointerException rather than reaching the lamp default.
     */
    public static void assunto(Pincel g, String id, float cx, float cy, float E, int cor) {
        switch (id) {
            case "troca" -> troca(g, cx, cy, E, cor);
            case "cajado" -> CabecalhoPintor.icone(g, "cajado", cx, cy, E, cor);
            case "arvore" -> CabecalhoPintor.icone(g, "arvore", cx, cy, E, cor);
            case "ultimates" -> CabecalhoPintor.icone(g, "ultimates", cx, cy, E, cor);
            // The mastery topic reuses the gem painter at 95% size, passing the caller's colour
            // and white as its two colours.
            case "maestria" -> GemaPintor.icone(g, cx, cy, E * 0.95f, 3, cor, 0xFFFFFFFF, true);
            case "codice" -> livro(g, cx, cy, E, cor);
            default -> lampada(g, cx, cy, E, cor);
        }
    }

    /**
     * Entry icon by topic and entry id. Stroke width t is 0.2E with a floor of 0.9, so E = 10
     * gives 2 while E = 3 gives 0.9 instead of 0.6.
     */
    public static void entrada(Pincel g, String assunto, String id, float cx, float cy, float E, int cor) {
        float t = Math.max(0.9f, E * 0.2f);
        // Tips borrow the icon of the entry they refer to
        if ("dicas".equals(assunto)) {
            // An empty result means the tip names no entry and gets the lamp. Otherwise ComoSaga
            // splits the key into topic and entry and this method runs again with them, so a key
            // resolving back into "dicas" is redirected once more.
            String assuntoReal = DicasSaga.icone(id);
            if (assuntoReal.isEmpty()) lampada(g, cx, cy, E, cor);
            else entrada(g, ComoSaga.assunto(assuntoReal), ComoSaga.entrada(assuntoReal), cx, cy, E, cor);
            // Stops here so the tip's own "dicas.*" key never reaches the switch below and draws a
            // second icon.
            return;
        }
        // The combined key lets one switch cover every topic. Entries in different topics with the
        // same icon share a case, such as "cajado.estrelas" and "codice.estrelas".
        switch (assunto + "." + id) {
            case "troca.oque" -> troca(g, cx, cy, E, cor);
            // A frame with a 35%-alpha fill under four edges; the bottom edge is 1.5 times
            // thicker. Two arrows with the same direction code sit 0.3E either side of centre.
            case "troca.como" -> {
                g.quad(cx - E * 0.8f, cy - E * 0.7f, cx + E * 0.8f, cy - E * 0.7f,
                        cx + E * 0.8f, cy + E * 0.8f, cx - E * 0.8f, cy + E * 0.8f, SintoniaCores.alfa(cor, 0.35f));
                Kit.seg(g, cx - E * 0.8f, cy - E * 0.7f, cx + E * 0.8f, cy - E * 0.7f, t, cor);
                Kit.seg(g, cx - E * 0.8f, cy + E * 0.8f, cx + E * 0.8f, cy + E * 0.8f, t * 1.5f, cor);
                Kit.seg(g, cx - E * 0.8f, cy - E * 0.7f, cx - E * 0.8f, cy + E * 0.8f, t, cor);
                Kit.seg(g, cx + E * 0.8f, cy - E * 0.7f, cx + E * 0.8f, cy + E * 0.8f, t, cor);
                Kit.seta(g, cx - E * 0.3f, cy, E * 0.28f, 0, cor);
                Kit.seta(g, cx + E * 0.3f, cy, E * 0.28f, 0, cor);
            }
            case "troca.custo" -> AssuntoIcone.desenhar(g, "recurso", cx, cy, E * 0.95f, cor);
            // With frac 0.72 the bar fill ends at cx - 0.95E + 1.368E = cx + 0.418E, so the white
            // stripe from cx + 0.10E to cx + 0.32E lies inside the filled part.
            case "troca.marca" -> {
                barra(g, cx, cy, E, 0.72f, cor);
                g.quad(cx + E * 0.10f, cy - E * 0.75f, cx + E * 0.32f, cy - E * 0.75f,
                        cx + E * 0.32f, cy + E * 0.75f, cx + E * 0.10f, cy + E * 0.75f, 0xFFFFFFFF);
            }
            case "troca.guardado" -> Kit.relogioIcone(g, cx, cy, E * 0.85f, cor);
            case "troca.deixa" -> {
                Kit.anel(g, cx, cy, E * 0.95f, t * 0.8f, SintoniaCores.alfa(cor, 0.5f));
                Kit.brilho(g, cx, cy, E, cor);
            }
            // Three arcs of radius 0.35E, 0.65E and 0.95E fade to alpha 1, 0.72 and 0.44, each
            // sweeping from 1.1π to 1.9π. A short 40% bar is drawn under them.
            case "troca.resquicio" -> {
                for (int i = 0; i < 3; i++)
                    Kit.arco(g, cx, cy + E * 0.1f, E * (0.35f + 0.3f * i), t, (float) Math.PI * 1.1f, (float) Math.PI * 1.9f,
                            SintoniaCores.alfa(cor, 1f - 0.28f * i));
                barra(g, cx, cy + E * 0.72f, E, 0.4f, cor);
            }
            // A 45%-alpha ring is drawn first so that the 68% progress arc overlays it; the two
            // diamonds differ only in colour.
            case "troca.selo" -> {
                Kit.anel(g, cx, cy, E * 0.95f, t, SintoniaCores.alfa(cor, 0.45f));
                Kit.progresso(g, cx, cy, E * 0.95f, t, 0.68f, cor);
                Kit.losango(g, cx - E * 0.3f, cy, E * 0.22f, E * 0.42f, cor);
                Kit.losango(g, cx + E * 0.3f, cy, E * 0.22f, E * 0.42f, 0xFFFFFFFF);
            }
            case "maestria.rito" -> {
                Kit.anel(g, cx, cy, E * 0.92f, t, cor);
                Kit.brilho(g, cx, cy, E * 0.75f, 0xFFFFFFFF);
            }
            case "maestria.maestria" -> GemaPintor.icone(g, cx, cy, E * 0.95f, 3, 0xFF7FD4FF, 0xFFFFFFFF, true);
            case "maestria.proezas" -> {
                // Uses fixed dark and gold colours, ignoring cor, like the gem cases at 81 and 92.
                Kit.disco(g, cx, cy, E * 0.95f, 0xFF1B1608);
                Kit.anel(g, cx, cy, E * 0.95f, t, 0xFFEBC568);
                Kit.seg(g, cx - E * 0.42f, cy, cx + E * 0.42f, cy, t * 1.4f, 0xFFEBC568);
                Kit.seg(g, cx, cy - E * 0.42f, cx, cy + E * 0.42f, t * 1.4f, 0xFFEBC568);
            }
            case "maestria.teto" -> {
                // A full bar ends at cx + 0.95E, which is exactly where the white limit line is
                // drawn.
                barra(g, cx, cy, E, 1f, cor);
                Kit.seg(g, cx + E * 0.95f, cy - E * 0.7f, cx + E * 0.95f, cy + E * 0.7f, t, 0xFFFFFFFF);
            }
            case "maestria.lapidacao" -> GemaPintor.icone(g, cx, cy, E * 0.95f, 2, 0xFF7FD4FF, 0xFFFFFFFF, true);
            case "maestria.marcos" -> {
                // The bar is lowered 0.25E to leave room above it for diamonds at cx - 0.55E, cx
                // and cx + 0.55E. The first two are gold and the third is the faded caller colour.
                barra(g, cx, cy + E * 0.25f, E, 0.6f, cor);
                for (int i = 0; i < 3; i++)
                    Kit.losango(g, cx - E * 0.55f + i * E * 0.55f, cy - E * 0.4f, E * 0.22f, E * 0.3f,
                            i < 2 ? 0xFFEBC568 : SintoniaCores.alfa(cor, 0.5f));
            }
            case "maestria.segurar" -> AssuntoIcone.desenhar(g, "dom", cx, cy, E, cor);
            case "maestria.desperto" -> {
                Kit.seta(g, cx, cy - E * 0.15f, E * 0.75f, 3, cor);
                Kit.seg(g, cx, cy, cx, cy + E * 0.85f, t * 1.5f, cor);
            }
            case "cajado.exercicios" -> Kit.alvo(g, cx, cy, E * 0.9f, cor);
            case "cajado.exames" -> NotaIcone.comida(g, cx, cy, E, 2, true);
            case "cajado.notas" -> NotaIcone.comida(g, cx, cy, E, 4, true);
            case "cajado.relatorio" -> folha(g, cx, cy, E, cor, 3);
            // An arc from 0.1π to 1.7π with an arrow set near its open end; "codice.reprise"
            // repeats this shape and adds a glow.
            case "cajado.rodada" -> {
                Kit.arco(g, cx, cy, E * 0.8f, t * 1.1f, (float) Math.PI * 0.1f, (float) Math.PI * 1.7f, cor);
                Kit.seta(g, cx + E * 0.82f, cy + E * 0.28f, E * 0.34f, 1, cor);
            }
            case "cajado.capricho" -> CaprichoIcone.desenhar(g, "prato_unico", cx, cy, E, cor);
            case "cajado.estrelas", "codice.estrelas" -> CajadoPintor.estrela(g, cx, cy + E * 0.05f, E, 0xFFEBC568);
            case "cajado.pedido", "codice.pedido" -> {
                folha(g, cx, cy, E, 0xFFEBC568, 2);
                CajadoPintor.estrela(g, cx + E * 0.45f, cy + E * 0.5f, E * 0.42f, 0xFFEBC568);
            }
            case "arvore.pd" -> {
                // The halo goes first so the gold disc and its small white highlight, offset
                // 0.2E/0.22E from centre, paint over it.
                g.halo(cx, cy, E * 1.3f, E * 1.3f, 0xFFEBC568, 0.5f);
                Kit.disco(g, cx, cy, E * 0.7f, 0xFFEBC568);
                Kit.disco(g, cx - E * 0.2f, cy - E * 0.22f, E * 0.22f, 0xD0FFFFFF);
            }
            case "arvore.aneis" -> {
                for (int i = 0; i < 3; i++)
                    Kit.anel(g, cx, cy, E * (0.32f + 0.3f * i), t * 0.75f, SintoniaCores.alfa(cor, 1f - 0.25f * i));
            }
            case "arvore.habilidades" -> no(g, "habilidade", cx, cy, E, t, cor);
            case "arvore.preceitos" -> no(g, "preceito", cx, cy, E, t, cor);
            case "arvore.doutrina" -> no(g, "doutrina", cx, cy, E, t, cor);
            case "arvore.ultimates" -> no(g, "ultimate", cx, cy, E, t, cor);
            case "arvore.aprender" -> {
                NoPintor.contorno(g, "habilidade", cx, cy, E * 0.9f, t, cor);
                Kit.seg(g, cx - E * 0.38f, cy, cx + E * 0.38f, cy, t * 1.3f, 0xFFFFFFFF);
                Kit.seg(g, cx, cy - E * 0.38f, cx, cy + E * 0.38f, t * 1.3f, 0xFFFFFFFF);
            }
            case "arvore.demo" -> {
                Kit.disco(g, cx, cy - E * 0.4f, E * 0.34f, cor);
                g.quad(cx - E * 0.5f, cy + E * 0.75f, cx - E * 0.3f, cy + E * 0.02f,
                        cx + E * 0.3f, cy + E * 0.02f, cx + E * 0.5f, cy + E * 0.75f, cor);
                Kit.arcoElipse(g, cx, cy + E * 0.55f, E, E * 0.3f, t * 0.8f, 0f, (float) Math.PI, SintoniaCores.alfa(0xFFFFFFFF, 0.8f));
            }
            case "ultimates.quatro" -> {
                // i % 2 chooses the x side and i < 2 chooses the y side, placing the four shapes
                // at (±0.44E, ±0.46E). Both shapes with negative y offset are at 90% alpha and the
                // other two at 40%.
                for (int i = 0; i < 4; i++) {
                    float px = cx + (i % 2 == 0 ? -1 : 1) * E * 0.44f;
                    float py = cy + (i < 2 ? -1 : 1) * E * 0.46f;
                    NoPintor.forma(g, "ultimate", px, py, E * 0.38f, SintoniaCores.alfa(cor, i < 2 ? 0.9f : 0.4f));
                }
            }
            case "ultimates.aprender" -> no(g, "ultimate", cx, cy, E, t, cor);
            case "ultimates.equipar" -> {
                // Squares of half-side 0.36E centred at ±0.46E leave a 0.2E gap between
                // neighbours; only slot i = 1 is white.
                for (int i = 0; i < 4; i++) {
                    float dx = (i % 2 == 0 ? -1 : 1) * E * 0.46f;
                    float dy = (i < 2 ? -1 : 1) * E * 0.46f;
                    float s = E * 0.36f;
                    g.quad(cx + dx - s, cy + dy - s, cx + dx + s, cy + dy - s,
                            cx + dx + s, cy + dy + s, cx + dx - s, cy + dy + s,
                            i == 1 ? 0xFFFFFFFF : SintoniaCores.alfa(cor, 0.55f));
                }
            }
            case "ultimates.usar" -> {
                // Five slanted quads start at cx - 0.95E and step 0.4E. The last starts at cx +
                // 0.65E, and its widest corner reaches cx + 0.99E, just inside the icon bounds.
                for (int i = 0; i < 5; i++) {
                    float px = cx - E * 0.95f + i * E * 0.4f;
                    g.quad(px + E * 0.10f, cy - E * 0.45f, px + E * 0.34f, cy - E * 0.45f,
                            px + E * 0.24f, cy + E * 0.45f, px, cy + E * 0.45f, cor);
                }
            }
            case "ultimates.ato" -> CabecalhoPintor.icone(g, "formas", cx, cy, E * 1.05f, cor);
            case "ultimates.fica" -> {
                // Three closed ellipses grow in both radii and fade by 25% per ring, all offset
                // 0.3E below centre.
                for (int i = 0; i < 3; i++)
                    Kit.arcoElipse(g, cx, cy + E * 0.3f, E * (0.35f + 0.3f * i), E * (0.16f + 0.13f * i),
                            t * 0.9f, 0f, TAU, SintoniaCores.alfa(cor, 1f - 0.25f * i));
                Kit.disco(g, cx - E * 0.35f, cy - E * 0.35f, E * 0.13f, cor);
                Kit.disco(g, cx + E * 0.3f, cy - E * 0.65f, E * 0.13f, cor);
            }
            case "ultimates.familia" -> {
                // Two arcs of equal radius span 0.6π to 1.4π and -0.4π to 0.4π, leaving 0.2π gaps
                // centred on ±π/2 around a white core.
                Kit.arco(g, cx, cy, E * 0.85f, t, (float) Math.PI * 0.6f, (float) Math.PI * 1.4f, cor);
                Kit.arco(g, cx, cy, E * 0.85f, t, -(float) Math.PI * 0.4f, (float) Math.PI * 0.4f, cor);
                Kit.disco(g, cx, cy, E * 0.3f, 0xFFFFFFFF);
            }
            case "ultimates.choque" -> {
                // Two thick strokes run in from opposite edges and stop 0.2E short of centre,
                // leaving room for the glow. One stroke uses the caller colour and the other gold.
                Kit.seg(g, cx - E, cy, cx - E * 0.2f, cy, t * 2.2f, cor);
                Kit.seg(g, cx + E, cy, cx + E * 0.2f, cy, t * 2.2f, 0xFFEBC568);
                Kit.brilho(g, cx, cy, E * 0.75f, 0xFFFFFFFF);
            }
            case "codice.recordes" -> NotaIcone.comida(g, cx, cy, E, 3, true);
            case "codice.reprise" -> {
                Kit.arco(g, cx, cy, E * 0.8f, t * 1.1f, (float) Math.PI * 0.1f, (float) Math.PI * 1.7f, cor);
                Kit.seta(g, cx + E * 0.82f, cy + E * 0.28f, E * 0.34f, 1, cor);
                Kit.brilho(g, cx, cy, E * 0.5f, 0xFFFFFFFF);
            }
            case "codice.regra" -> folha(g, cx, cy, E, cor, 3);
            default -> lampada(g, cx, cy, E, cor);
        }
    }

    /**
     * Node icon: the shape is filled at 30% alpha first so that the full-colour outline at the
     * same 0.95E scale stays visible on top.
     */
    private static void no(Pincel g, String f, float cx, float cy, float E, float t, int cor) {
        NoPintor.forma(g, f, cx, cy, E * 0.95f, SintoniaCores.alfa(cor, 0.30f));
        NoPintor.contorno(g, f, cx, cy, E * 0.95f, t, cor);
    }

    /**
     * Swap icon with its own thicker stroke of 0.24E (floor 1). The upper arrow is in the caller
     * colour, and the lower one runs the opposite way in white.
     */
    private static void troca(Pincel g, float cx, float cy, float E, int cor) {
        float t = Math.max(1f, E * 0.24f);
        Kit.seg(g, cx - E * 0.8f, cy - E * 0.36f, cx + E * 0.5f, cy - E * 0.36f, t, cor);
        Kit.seta(g, cx + E * 0.6f, cy - E * 0.36f, E * 0.38f, 0, cor);
        Kit.seg(g, cx + E * 0.8f, cy + E * 0.36f, cx - E * 0.5f, cy + E * 0.36f, t, 0xFFFFFFFF);
        Kit.seta(g, cx - E * 0.6f, cy + E * 0.36f, E * 0.38f, 2, 0xFFFFFFFF);
    }

    /**
     * Horizontal bar with a 1.9E by 0.6E track at 25% alpha, filled from the left edge to fim =
     * left + 1.9E·frac. For example, frac 0.5 puts fim at cx; frac is used as given.
     */
    private static void barra(Pincel g, float cx, float cy, float E, float frac, int cor) {
        g.quad(cx - E * 0.95f, cy - E * 0.3f, cx + E * 0.95f, cy - E * 0.3f,
                cx + E * 0.95f, cy + E * 0.3f, cx - E * 0.95f, cy + E * 0.3f, SintoniaCores.alfa(cor, 0.25f));
        float fim = cx - E * 0.95f + E * 1.9f * frac;
        g.quad(cx - E * 0.95f, cy - E * 0.3f, fim, cy - E * 0.3f,
                fim, cy + E * 0.3f, cx - E * 0.95f, cy + E * 0.3f, cor);
    }

    /**
     * Sheet icon, 1.3E wide and 1.8E tall, with top and bottom rules and linhas text rows. Rows
     * sit 0.45E apart starting at cy - 0.45E, so three rows land at -0.45E, 0 and +0.45E.
     */
    private static void folha(Pincel g, float cx, float cy, float E, int cor, int linhas) {
        float t = Math.max(0.8f, E * 0.16f);
        g.quad(cx - E * 0.65f, cy - E * 0.9f, cx + E * 0.65f, cy - E * 0.9f,
                cx + E * 0.65f, cy + E * 0.9f, cx - E * 0.65f, cy + E * 0.9f, SintoniaCores.alfa(cor, 0.25f));
        Kit.seg(g, cx - E * 0.65f, cy - E * 0.9f, cx + E * 0.65f, cy - E * 0.9f, t, cor);
        Kit.seg(g, cx - E * 0.65f, cy + E * 0.9f, cx + E * 0.65f, cy + E * 0.9f, t, cor);
        for (int i = 0; i < linhas; i++) {
            float y = cy - E * 0.45f + i * E * 0.45f;
            // The last row ends at 0.10E instead of 0.38E to look like a short final line, and the
            // first row is white. With linhas = 1 the single row is both white and short.
            Kit.seg(g, cx - E * 0.38f, y, cx + E * (i == linhas - 1 ? 0.10f : 0.38f), y, t,
                    i == 0 ? 0xFFFFFFFF : cor);
        }
    }

    private static void livro(Pincel g, float cx, float cy, float E, int cor) {
        float t = Math.max(0.9f, E * 0.18f);
        // lado = -1 and then +1 mirror one page across the spine. Each page is a quad whose outer
        // corners rise to -0.80E at the top and drop to +0.60E at the bottom, while the spine runs
        // from -0.55E to +0.85E.
        for (int lado = -1; lado <= 1; lado += 2) {
            g.quad(cx, cy - E * 0.55f, cx + lado * E * 0.95f, cy - E * 0.80f,
                    cx + lado * E * 0.95f, cy + E * 0.60f, cx, cy + E * 0.85f, SintoniaCores.alfa(cor, 0.25f));
            Kit.seg(g, cx, cy - E * 0.55f, cx + lado * E * 0.95f, cy - E * 0.80f, t, cor);
            Kit.seg(g, cx, cy + E * 0.85f, cx + lado * E * 0.95f, cy + E * 0.60f, t, cor);
            Kit.seg(g, cx + lado * E * 0.95f, cy - E * 0.80f, cx + lado * E * 0.95f, cy + E * 0.60f, t, cor);
        }
        // The spine is drawn after both pages so it overlays their inner edges.
        Kit.seg(g, cx, cy - E * 0.55f, cx, cy + E * 0.85f, t, cor);
    }

    /**
     * Fallback icon: a translucent bulb with a ring, centred 0.25E above cy, and two base strokes
     * of width 0.5E and 0.36E below it.
     */
    private static void lampada(Pincel g, float cx, float cy, float E, int cor) {
        float t = Math.max(0.9f, E * 0.18f);
        Kit.disco(g, cx, cy - E * 0.25f, E * 0.55f, SintoniaCores.alfa(cor, 0.35f));
        Kit.anel(g, cx, cy - E * 0.25f, E * 0.60f, t, cor);
        Kit.seg(g, cx - E * 0.25f, cy + E * 0.50f, cx + E * 0.25f, cy + E * 0.50f, t, cor);
        Kit.seg(g, cx - E * 0.18f, cy + E * 0.80f, cx + E * 0.18f, cy + E * 0.80f, t, cor);
    }
}

/*
 * Draws a skill-tree node and its corner badge, choosing colours from a state string ("liberado",
 * "aprendendo", "disponivel"; anything else is drawn as locked) and geometry from a shape string.
 * `no` paints layers in order, each covering the last: stage halo, dark rim, state fill, top glow,
 * icon, then outline. `forma` and `contorno` map the shape to Kit primitives, or to point rings
 * from `pontos` that `leque` fills and `fio` strokes. All members are static and keep no state
 * between calls.
 */
package com.dragonminez.champions.divino.arvore.cliente;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Icones, formas e estados de cada no da arvore. */
public final class NoPintor {
    private static final float TAU = (float) (Math.PI * 2.0);
    public static final String HABILIDADE = "habilidade";
    public static final String PRECEITO = "preceito";
    public static final String DOUTRINA = "doutrina";
    public static final String ULTIMATE = "ultimate";

    private NoPintor() {}

    /** Desenha um no: fundo conforme o estado, forma da categoria, icone e contorno. */
    public static void no(Pincel p, String categoria, String forma, float cx, float cy, float raio,
                          int acento, int acento2, String estado, int estagio, float apren,
                          boolean modoDefinido, long agoraMs, float faseRot) {
        boolean ganho = "liberado".equals(estado);
        boolean treinando = "aprendendo".equals(estado);
        boolean abriu = "disponivel".equals(estado);
        // Outside defined mode, or for a locked state, the node keeps the muted grey outline and
        // icon colour.
        boolean definido = modoDefinido && (ganho || treinando || abriu);

        // A near-grey accent gives weak tinted effects, so the fill and glow-side colours use the
        // second accent instead.
        int acentoFx = cinza(acento) ? acento2 : acento;

        int fundo = ganho ? SintoniaCores.mix(0xFF0C151E, acentoFx, 0.34F)
                : treinando ? SintoniaCores.mix(0xFF0C151E, 0xFF7FD4FF, 0.16F)
                : abriu ? SintoniaCores.mix(0xFF0C151E, acentoFx, 0.14F)
                : 0xFF0D161F;
        // An open node's outline moves from slate toward the accent as `apren` grows: weight 0.62
        // at 0 and the full accent at 1.
        int contorno = !definido ? 0xFF2C3B47
                : ganho ? acento
                : treinando ? 0xFF7FD4FF
                : SintoniaCores.mix(0xFF3A4B58, acento, 0.62F + 0.38F * apren);

        // The gold halo is drawn first and slightly larger, so the body drawn over it leaves only
        // a gold rim visible.
        if (estagio > 0) {
            forma(p, forma, cx, cy, raio + 2.6F, SintoniaCores.alfa(0xFFEBC568, 0.30F));
            contorno(p, forma, cx, cy, raio + 2.0F, 1.5F, 0xFFEBC568);
        }

        // A dark shape 0.6 larger than the fill is drawn underneath it as a thin shadow edge.
        forma(p, forma, cx, cy, raio + 0.6F, 0xFF060B11);
        forma(p, forma, cx, cy, raio, fundo);
        if (ganho) {
            brilhoTopo(p, forma, cx, cy, raio, acento);
        }

        float tamanhoIcone = raio * escalaIcone(forma);
        IconesArvore.desenhar(p, IconesArvore.de(categoria, forma), cx, cy, tamanhoIcone,
                definido ? Kit.legivel(acento) : 0xFF6A7986, acento2, definido, agoraMs);

        if (treinando) {
            tracejado(p, forma, cx, cy, raio, faseRot, 0xFF7FD4FF);
        } else {
            contorno(p, forma, cx, cy, raio, ganho ? 1.5F : 1.2F, contorno);
        }

        // The extra ring grows and fades with progress. At apren 1 it sits 3.0 beyond the radius
        // with alpha 0.21; values up to 0.02 draw no ring.
        if (abriu && apren > 0.02F) {
            contorno(p, forma, cx, cy, raio + 1.4F + apren * 1.6F, 0.8F,
                    SintoniaCores.alfa(acento, 0.42F * (1.0F - apren * 0.5F)));
        }
    }

    /** Selo de apice do no: estagio, cadeado, alvo ou visto. */
    public static void selo(Pincel p, float apexX, float apexY, float raio,
                            String categoria, String estado, int estagio, boolean modoDefinido) {
        // The badge centre is offset 0.74 radius right and down from the apex point.
        float cx = apexX + raio * 0.74F;
        float cy = apexY + raio * 0.74F;
        // Outside defined mode every node gets the same slashed grey disc, whatever its state or
        // stage.
        if (!modoDefinido) {
            Kit.disco(p, cx, cy, 4.6F, 0xFF0A131B);
            Kit.seg(p, cx - 2.2F, cy + 2.2F, cx + 2.2F, cy - 2.2F, 1.2F, 0xFF647686);
            return;
        }
        // A stage above zero takes precedence over the state. Doctrines show a check mark; other
        // categories show the stage number.
        if (estagio > 0) {
            Kit.disco(p, cx, cy, 5.2F, 0xFF1A1508);
            Kit.disco(p, cx, cy, 4.4F, 0xFFEBC568);
            if ("doutrina".equals(categoria)) {
                Kit.visto(p, cx, cy, 5.0F, 0xFF2A1F06);
            } else {
                int cor = 0xFF2A1F06;
                p.textoEscala(Integer.toString(estagio), cx + 0.2F, cy - 2.7F, 0.72F, cor, false, 1);
            }
            return;
        }
        // An unlocked or open node with no stage gets no badge. Any unrecognised state gets the
        // padlock.
        if ("aprendendo".equals(estado)) {
            Kit.disco(p, cx, cy, 5.2F, 0xFF0A131B);
            Kit.alvo(p, cx, cy, 4.0F, 0xFF7FD4FF);
        } else if ("liberado".equals(estado) || "disponivel".equals(estado)) {
            return;
        } else {
            Kit.disco(p, cx, cy, 5.0F, 0xFF0A131B);
            Kit.cadeado(p, cx, cy, 7.0F, 0.0F, 0xFF8A9AA8);
        }
    }

    /** Verdadeiro quando a cor e cinza: o fundo usa entao o segundo tom. */
    private static boolean cinza(int cor) {
        int r = (cor >> 16) & 0xFF;
        int g = (cor >> 8) & 0xFF;
        int b = cor & 0xFF;
        // Alpha is ignored. A colour counts as grey when its channel spread is under 26; for
        // example, 0xFF808080 has spread 0.
        return Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 26;
    }

    /** Tamanho relativo do icone por forma, so visual. */
    private static float escalaIcone(String forma) {
        // A switch on a null String throws NullPointerException, so `forma` must be non-null here
        // and in `forma`, `contorno` and `tracejado`.
        return switch (forma) {
            case "doutrina" -> 0.62F;
            case "preceito" -> 0.56F;
            case "ultimate" -> 0.6F;
            default -> 0.64F;
        };
    }

    /* Geometria por categoria */

    /** Preenchimento do no na forma da categoria. */
    public static void forma(Pincel p, String forma, float cx, float cy, float raio, int cor) {
        // Any unmatched string, including "habilidade", becomes a disc. The 1.16 and 1.07 factors
        // match those in `contorno` and `tracejado`, so fill and outline line up.
        switch (forma) {
            case PRECEITO -> Kit.losango(p, cx, cy, raio * 1.16F, raio * 1.16F, cor);
            case DOUTRINA -> poligono(p, cx, cy, raio * 1.07F, 6, (float) (Math.PI / 6.0), cor);
            case ULTIMATE -> estrela(p, cx, cy, raio * 1.16F, raio * 0.94F, cor);
            default -> Kit.disco(p, cx, cy, raio, cor);
        }
    }

    /** Contorno do no na forma da categoria. */
    public static void contorno(Pincel p, String forma, float cx, float cy, float raio, float espessura, int cor) {
        switch (forma) {
            case PRECEITO -> Kit.losangoFio(p, cx, cy, raio * 1.16F, raio * 1.16F, espessura, cor);
            case DOUTRINA -> fio(p, pontos(cx, cy, raio * 1.07F, raio * 1.07F, 6, (float) (Math.PI / 6.0)), espessura, cor);
            case ULTIMATE -> fio(p, pontos(cx, cy, raio * 1.16F, raio * 0.94F, 16,
                    (float) (-Math.PI / 2.0)), espessura, cor);
            // The ring radius is pulled in by 0.3 of its thickness so the stroke stays mostly
            // inside the filled disc.
            default -> Kit.anel(p, cx, cy, raio - espessura * 0.3F, espessura, cor);
        }
    }

    /** Contorno tracejado que gira, marcando o no como em treinamento. */
    private static void tracejado(Pincel p, String forma, float cx, float cy, float raio, float fase, int cor) {
        // For the circular shape, 8 arcs each cover 55% of their eighth of the circle, and all are
        // shifted by `fase` so the dashes rotate.
        int traco = 8;
        if (HABILIDADE.equals(forma)) {
            for (int i = 0; i < traco; i++) {
                Kit.arco(p, cx, cy, raio - 0.4F, 1.4F,
                        fase + TAU * i / traco, fase + TAU * (i + 0.55F) / traco, cor);
            }
            return;
        }
        float[] borda = switch (forma) {
            case PRECEITO -> pontos(cx, cy, raio * 1.16F, raio * 1.16F, 4, (float) (-Math.PI / 2.0));
            case DOUTRINA -> pontos(cx, cy, raio * 1.07F, raio * 1.07F, 6, (float) (Math.PI / 6.0));
            // The default branch covers the ultimate star and any other non-circular string,
            // giving 16 points.
            default -> pontos(cx, cy, raio * 1.16F, raio * 0.94F, 16, (float) (-Math.PI / 2.0));
        };
        int lados = borda.length / 2;
        // Dashes per edge keep about 12 around the shape: 4 sides give 3, 6 sides give 2, and 16
        // sides give 0, raised to 1.
        int torneios = Math.max(1, 12 / lados);
        // `giro` is `fase` scaled to twelve cycles per turn and wrapped to 0..1; for example, fase
        // = TAU/24 gives 0.5.
        float giro = ((fase / TAU) * 12.0F) % 1.0F;
        for (int lado = 0; lado < lados; lado++) {
            float x1 = borda[lado * 2];
            float y1 = borda[lado * 2 + 1];
            float x2 = borda[((lado + 1) % lados) * 2];
            float y2 = borda[((lado + 1) % lados) * 2 + 1];
            for (int tr = 0; tr < torneios; tr++) {
                // Each dash starts at its slot plus half of `giro` and spans 0.55 of a slot,
                // clamped to the edge end. With 3 slots and giro 0.5, dash 0 runs from 0.083 to
                // 0.267.
                float ta = Math.min(1.0F, (tr + giro * 0.5F) / torneios);
                float tb = Math.min(1.0F, ta + 0.55F / torneios);
                Kit.seg(p, x1 + (x2 - x1) * ta, y1 + (y2 - y1) * ta,
                        x1 + (x2 - x1) * tb, y1 + (y2 - y1) * tb, 1.4F, cor);
            }
        }
    }

    /** Faixa de luz na parte de cima do no. */
    private static void brilhoTopo(Pincel p, String forma, float cx, float cy, float raio, int cor) {
        // The glow is the accent lightened by 0.35 and drawn at alpha 0.16, so it only tints the
        // fill beneath.
        int luz = SintoniaCores.alfa(SintoniaCores.clarear(cor, 0.35F), 0.16F);
        if (HABILIDADE.equals(forma)) {
            Kit.elipse(p, cx, cy - raio * 0.42F, raio * 0.72F, raio * 0.42F, luz);
        } else if (PRECEITO.equals(forma)) {
            Traco.tri(p, cx - raio * 0.95F, cy - raio * 0.12F, cx + raio * 0.95F,
                    cy - raio * 0.12F, cx, cy - raio * 1.05F, luz);
        } else {
            // Shapes other than the circle and diamond get a trapezoid spanning 0.5 to 0.86 radius
            // wide, near the top of the node.
            float meio = raio * 0.86F;
            p.quad(cx - raio * 0.5F, cy - meio, cx + raio * 0.5F, cy - meio,
                    cx + meio, cy - raio * 0.1F, cx - meio, cy - raio * 0.1F, luz);
        }
    }

    /** Poligono regular, ou estrela quando raioA difere de raioB. */
    private static float[] pontos(float cx, float cy, float raioA, float raioB, int n, float giro) {
        float[] pts = new float[n * 2];
        for (int i = 0; i < n; i++) {
            float a = giro + TAU * i / n;
            // Even indices take `raioA` and odd ones `raioB`, so 16 points give 8 outer and 8
            // inner tips. Equal radii give a regular polygon starting at angle `giro`.
            float r = (i & 1) == 0 ? raioA : raioB;
            pts[i * 2] = cx + (float) Math.cos(a) * r;
            pts[i * 2 + 1] = cy + (float) Math.sin(a) * r;
        }
        return pts;
    }

    /** Poligono regular pelo centro, o Pincel preenche convexo em leque. */
    public static void poligono(Pincel p, float cx, float cy, float raio, int lados, float giro, int cor) {
        // A copy 0.4 larger at 0.38 brightness is filled first as a dark edge, then the real fill
        // covers its interior.
        leque(p, cx, cy, pontos(cx, cy, raio + 0.4F, raio + 0.4F, lados, giro),
                SintoniaCores.vezes(cor, 0.38F));
        leque(p, cx, cy, pontos(cx, cy, raio, raio, lados, giro), cor);
    }

    /** Estrela de 16 pontos com uma sombra mais escura por baixo. */
    private static void estrela(Pincel p, float cx, float cy, float raioExt, float raioInt, int cor) {
        leque(p, cx, cy, pontos(cx, cy, raioExt + 0.4F, raioInt + 0.4F, 16, (float) (-Math.PI / 2.0)),
                SintoniaCores.vezes(cor, 0.38F));
        leque(p, cx, cy, pontos(cx, cy, raioExt, raioInt, 16, (float) (-Math.PI / 2.0)), cor);
    }

    /** Preenche um poligono em leque a partir do centro. */
    private static void leque(Pincel p, float cx, float cy, float[] pts, int cor) {
        int n = pts.length / 2;
        // Each quad joins the centre with three consecutive points, covering two triangles. Six
        // points give quads (0,1,2), (2,3,4) and (4,5,0).
        for (int i = 0; i < n; i += 2) {
            int a = i, b = (i + 1) % n, c = (i + 2) % n;
            p.quad(cx, cy, pts[a * 2], pts[a * 2 + 1], pts[b * 2], pts[b * 2 + 1], pts[c * 2], pts[c * 2 + 1], cor);
        }
    }

    /** Contorno por segmentos. */
    private static void fio(Pincel p, float[] pts, float esp, int cor) {
        int n = pts.length / 2;
        // The modulo joins the last point back to the first, closing the outline.
        for (int i = 0; i < n; i++) {
            Kit.seg(p, pts[i * 2], pts[i * 2 + 1], pts[((i + 1) % n) * 2], pts[((i + 1) % n) * 2 + 1], esp, cor);
        }
    }
}

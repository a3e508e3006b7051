/*
 * Draws the vector icons of the sintonia screen through a Pincel and the Traco helpers: a seal
 * glyph picked by id, state diamonds, a diamond that fills with progress, shards, a padlock, a
 * check mark, a clock and a small figure. Most shapes are drawn as a slightly enlarged silhouette
 * in the dark TINTA colour first, then the coloured layers on top, so the order of the calls is
 * what produces outlines, shading and highlights. Colours are derived from a base with
 * SintoniaCores helpers. Motion comes only from the tick and fade values that callers pass in, and
 * the class keeps no state between calls.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class IconesSintonia {
    /**
     * States read by grau: GRAU_FEITO, GRAU_ESPERA and GRAU_ABERTO each have their own branch, and
     * every other value, GRAU_TRAVADO included, falls to the default locked look.
     */
    public static final int GRAU_TRAVADO = 0;
    public static final int GRAU_ABERTO = 1;
    public static final int GRAU_ESPERA = 2;
    public static final int GRAU_FEITO = 3;

    /**
     * Shard kinds read by caco, which also compares tipo against the literals 1 and 2, so these
     * values have to stay 0, 1 and 2.
     */
    public static final int CACO_VAZIO = 0;
    public static final int CACO_ABERTO = 1;
    public static final int CACO_OURO = 2;

    /**
     * Kept as a float so angle arithmetic stays in float without casts.
     */
    private static final float PI = 3.1415927f;
    /**
     * Nearly opaque dark ink, used for every outline silhouette drawn beneath the coloured layers.
     */
    private static final int TINTA = 0xF0060A0F;

    private IconesSintonia() {
    }

    /**
     * The glyph colour blends from a greyed, darkened copy of the seal colour at progress 0 to the
     * full colour at progress 1, and a locked seal uses fixed slate tones instead. The halo
     * appears only when the seal is not locked and progress is above 0.55. Its alpha is 0.20 ×
     * progress × pulse, so at progress 1 without focus it swings between 0.12 and 0.20.
     */
    public static void selo(Pincel pincel, int id, float cx, float cy, float r, float progresso, boolean vencido, long tick, boolean foco) {
        float progressoSeguro = SintoniaCores.limita(progresso);
        int base = SintoniaCores.selo(id);
        int glifo = vencido ? 0xFF3C4A58 : SintoniaCores.mix(
            SintoniaCores.cinza(SintoniaCores.escurecer(base, 0.45f), 0.75f),
            base,
            progressoSeguro
        );
        int luz = vencido ? 0xFF56677A : SintoniaCores.clarear(glifo, 0.45f);
        int sombra = SintoniaCores.escurecer(glifo, 0.34f);
        if (!vencido && progressoSeguro > 0.55f) {
            // The sine term spans -1..1, so the pulse spans 0.6..1.0. Adding id to the phase keeps
            // different seals from pulsing in step, and focus holds the pulse at 1.
            float pulso = foco ? 1f : 0.8f + 0.2f * (float) Math.sin(tick * 0.003 + id);
            pincel.halo(cx, cy, r * 0.78f, r * 0.78f, base, 0.20f * progressoSeguro * pulso);
        }
        // Id 0 and id 1 have their own glyphs, and every other id draws sustentar. Passing foco ||
        // vencido as the focus flag freezes the animation of locked seals.
        switch (id) {
            case 0 -> sentir(pincel, cx, cy, r, glifo, luz, sombra, progressoSeguro, tick, foco || vencido);
            case 1 -> conter(pincel, cx, cy, r, glifo, luz, sombra, vencido, tick, foco || vencido);
            default -> sustentar(pincel, cx, cy, r, glifo, luz, sombra, vencido);
        }
        // Drawn last so it sits over the glyph, shifted toward +x/+y and sized to 0.4 of the
        // radius.
        if (vencido) {
            cadeado(pincel, cx + r * 0.27f, cy + r * 0.25f, r * 0.40f, 0xFFB7C4D0);
        }
    }

    /**
     * Two pairs of concentric arcs mirrored around angle 0 and PI, around a central dot.
     */
    private static void sentir(Pincel pincel, float cx, float cy, float r, int glifo, int luz, int sombra, float progresso, long tick, boolean foco) {
        // The floor keeps thin strokes visible at small sizes: with r = 8, r × 0.085 is 0.68, so
        // 0.9 is used.
        float espessura = Math.max(0.9f, r * 0.085f);
        float distanciaExterna = r * 0.215f;
        float distanciaContorno = r * 0.385f;
        float aberturaExterna = 0.92f;
        float aberturaContorno = 0.70f;
        // All ink arcs and the enlarged ink disc are drawn before any colour, so one arc's outline
        // never covers another arc's colour.
        for (int lado = 0; lado < 2; lado++) {
            float centro = lado == 0 ? 0f : PI;
            Traco.arco(pincel, cx, cy, distanciaExterna, espessura + 1.6f, centro - aberturaExterna, centro + aberturaExterna, 8, TINTA);
            Traco.arco(pincel, cx, cy, distanciaContorno, espessura + 1.6f, centro - aberturaContorno, centro + aberturaContorno, 8, TINTA);
        }
        Traco.disco(pincel, cx, cy, r * 0.105f + 0.9f, 12, TINTA);
        // Ranges 0..1 when unfocused and stays 0 under focus, which leaves the contour arcs at
        // their dimmest mix.
        float pulso = foco ? 0f : ((float) Math.sin(tick * 0.0035) * 0.5f + 0.5f);
        for (int lado = 0; lado < 2; lado++) {
            float centro = lado == 0 ? 0f : PI;
            // The outer contour moves from 35% toward the glyph colour up to 75% as pulse and
            // progress rise. With progress 0.5 and pulse 1 the weight is 0.35 + 0.4 × 0.5 = 0.55.
            Traco.arco(pincel, cx, cy, distanciaContorno, espessura, centro - aberturaContorno, centro + aberturaContorno, 8, SintoniaCores.mix(sombra, glifo, 0.35f + 0.4f * pulso * progresso));
            Traco.arco(pincel, cx, cy, distanciaExterna, espessura, centro - aberturaExterna, centro + aberturaExterna, 8, glifo);
            // A thin highlight, inset by 22% of the stroke, covers only the part of each inner arc
            // between -0.8 and -0.1 of its opening on one side of its centre angle.
            Traco.arco(pincel, cx, cy, distanciaExterna - espessura * 0.22f, espessura * 0.42f, centro - aberturaExterna * 0.8f, centro - aberturaExterna * 0.1f, 4, luz);
        }
        Traco.disco(pincel, cx, cy, r * 0.105f, 12, glifo);
        // A small light disc offset by -0.03r on both axes reads as a gloss spot on the centre
        // dot.
        Traco.disco(pincel, cx - r * 0.03f, cy - r * 0.03f, r * 0.045f, 8, luz);
    }

    /**
     * A ring drawn as two half arcs, 0..PI in the shadow colour and PI..2PI in the glyph colour,
     * with a diamond clasp on the ring at cy + raio and a three-layer flame inside.
     */
    private static void conter(Pincel pincel, float cx, float cy, float r, int glifo, int luz, int sombra, boolean vencido, long tick, boolean foco) {
        float raio = r * 0.365f;
        float espessura = Math.max(1.1f, r * 0.105f);
        // A full ink ring 1.7 wider than the stroke, laid under both coloured halves.
        Traco.anel(pincel, cx, cy, raio, espessura + 1.7f, 20, TINTA);
        Traco.arco(pincel, cx, cy, raio, espessura, 0f, PI, 10, sombra);
        Traco.arco(pincel, cx, cy, raio, espessura, PI, PI * 2f, 10, glifo);
        Traco.arco(pincel, cx, cy, raio + espessura * 0.18f, espessura * 0.34f, PI * 1.08f, PI * 1.52f, 5, luz);
        Traco.losango(pincel, cx, cy + raio, espessura * 0.95f + 0.8f, espessura * 0.95f + 0.8f, TINTA);
        Traco.losango(pincel, cx, cy + raio, espessura * 0.95f, espessura * 0.95f, luz);
        // Sideways sway of the flame tip, at most 0.018r, and zero under focus.
        float sopro = foco ? 0f : ((float) Math.sin(tick * 0.004) * r * 0.018f);
        float larguraChama = r * 0.25f;
        float alturaChama = r * 0.42f;
        float baseChama = cy + r * 0.07f;
        Traco.chama(pincel, cx, baseChama, larguraChama + 1.7f, alturaChama + 1.7f, sopro, TINTA);
        Traco.chama(pincel, cx, baseChama, larguraChama, alturaChama, sopro, glifo);
        // The inner core uses 0.52 of the width and 0.58 of the height, sways at 60%, and is mixed
        // toward pale yellow unless the seal is locked.
        Traco.chama(pincel, cx, baseChama + r * 0.02f, larguraChama * 0.52f, alturaChama * 0.58f, sopro * 0.6f, vencido ? luz : SintoniaCores.mix(luz, 0xFFFFF0B0, 0.6f));
    }

    /**
     * Draws a tapered vessel wider at its top edge than at its base, with a handle arc on the +x
     * side, a foot plate and a rim made of ellipses. The three ink layers come first, then the
     * handle and foot in the shadow colour, then the body.
     */
    private static void sustentar(Pincel pincel, float cx, float cy, float r, int glifo, int luz, int sombra, boolean vencido) {
        float topo = cy - r * 0.10f;
        float base = cy + r * 0.27f;
        float larguraTopo = r * 0.36f;
        float larguraBase = r * 0.20f;
        float margem = 1.0f;
        pincel.quad(cx - larguraTopo - margem, topo - margem, cx + larguraTopo + margem, topo - margem, cx + larguraBase + margem, base + margem, cx - larguraBase - margem, base + margem, TINTA);
        // The handle spans from -PI/2 to 0.55 × PI. The ink pass is 1.6 thicker than the coloured
        // pass drawn two lines below.
        Traco.arcoElipse(pincel, cx + larguraTopo * 0.93f, cy + r * 0.05f, r * 0.115f, r * 0.105f, r * 0.07f + 1.6f, -1.5707964f, 1.7278761f, 6, TINTA);
        pincel.quad(cx - r * 0.34f - margem, base + r * 0.035f - margem, cx + r * 0.34f + margem, base + r * 0.035f - margem, cx + r * 0.26f + margem, base + r * 0.105f + margem, cx - r * 0.26f - margem, base + r * 0.105f + margem, TINTA);
        Traco.arcoElipse(pincel, cx + larguraTopo * 0.93f, cy + r * 0.05f, r * 0.115f, r * 0.105f, r * 0.070f, -1.5707964f, 1.7278761f, 6, sombra);
        pincel.quad(cx - r * 0.34f, base + r * 0.035f, cx + r * 0.34f, base + r * 0.035f, cx + r * 0.26f, base + r * 0.105f, cx - r * 0.26f, base + r * 0.105f, sombra);
        // The body is split into three bands at 36% and 70% of its height, with widths
        // interpolated along the same taper. With r = 20 the rim half-width is 7.2, the base
        // half-width is 4, and the band edge at 36% has half-width 7.2 − 3.2 × 0.36 = 6.048.
        float topoA = topo + (base - topo) * 0.36f;
        float topoB = topo + (base - topo) * 0.70f;
        float larguraA = larguraTopo + (larguraBase - larguraTopo) * 0.36f;
        float larguraB = larguraTopo + (larguraBase - larguraTopo) * 0.70f;
        // The top band is lightened, the middle band uses the plain glyph colour, and the bottom
        // band is mixed 55% toward the shadow colour, shading the body from top to bottom.
        pincel.quad(cx - larguraTopo, topo, cx + larguraTopo, topo, cx + larguraA, topoA, cx - larguraA, topoA, SintoniaCores.clarear(glifo, 0.16f));
        pincel.quad(cx - larguraA, topoA, cx + larguraA, topoA, cx + larguraB, topoB, cx - larguraB, topoB, glifo);
        pincel.quad(cx - larguraB, topoB, cx + larguraB, topoB, cx + larguraBase, base, cx - larguraBase, base, SintoniaCores.mix(glifo, sombra, 0.55f));
        // Black at 20% alpha over the +x part of the body adds a side shadow. It follows the taper
        // from 0.52 of the rim width down to 0.45 of the base width.
        pincel.quad(cx + larguraTopo * 0.52f, topo, cx + larguraTopo, topo, cx + larguraBase, base, cx + larguraBase * 0.45f, base, SintoniaCores.alfa(0, 0.20f));
        // A translucent white streak on the -x side, narrowing to the 70% band line.
        pincel.quad(cx - larguraTopo * 0.84f, topo + r * 0.03f, cx - larguraTopo * 0.62f, topo + r * 0.03f, cx - larguraB * 0.72f, topoB, cx - larguraB * 0.92f, topoB, SintoniaCores.alfa(0xFFFFFF, 0.26f));
        // The surface inside the rim warms toward pale yellow except when the seal is locked.
        int interior = vencido ? luz : SintoniaCores.mix(luz, 0xFFFFF0B0, 0.55f);
        // The rim is built from an ink ellipse, the light rim, the inner surface, and then a small
        // white glint.
        Traco.elipse(pincel, cx, topo, larguraTopo + margem * 0.6f, r * 0.085f + margem * 0.6f, 14, TINTA);
        Traco.elipse(pincel, cx, topo, larguraTopo, r * 0.085f, 14, luz);
        Traco.elipse(pincel, cx, topo + r * 0.008f, larguraTopo * 0.86f, r * 0.058f, 14, interior);
        Traco.elipse(pincel, cx - larguraTopo * 0.30f, topo - r * 0.012f, larguraTopo * 0.26f, r * 0.016f, 8, SintoniaCores.alfa(0xFFFFFF, 0.85f));
        // Two small floating diamonds above the rim, each with its own ink outline, are left out
        // on locked seals.
        if (!vencido) {
            Traco.losango(pincel, cx - r * 0.02f, topo - r * 0.21f, r * 0.045f + 0.8f, r * 0.085f + 0.8f, TINTA);
            Traco.losango(pincel, cx - r * 0.02f, topo - r * 0.21f, r * 0.045f, r * 0.085f, luz);
            Traco.losango(pincel, cx + r * 0.10f, topo - r * 0.33f, r * 0.030f + 0.7f, r * 0.055f + 0.7f, TINTA);
            Traco.losango(pincel, cx + r * 0.10f, topo - r * 0.33f, r * 0.030f, r * 0.055f, glifo);
        }
    }

    /**
     * The diamond is 1.18 times taller than wide. The ink outline is drawn first whatever the
     * state, and each branch draws its layers inside it.
     */
    public static void grau(Pincel pincel, float cx, float cy, float r, int estado, int cor, long tick, boolean vencido) {
        float altura = r * 1.18f;
        Traco.losango(pincel, cx, cy, r + 1.2f, altura + 1.2f, TINTA);
        switch (estado) {
            // Four triangles, one per quarter, each shaded differently so the diamond reads as a
            // faceted gem, plus a white glint in the upper-left area.
            case GRAU_FEITO -> {
                Traco.tri(pincel, cx, cy - altura, cx, cy, cx - r, cy, SintoniaCores.clarear(cor, 0.42f));
                Traco.tri(pincel, cx, cy - altura, cx + r, cy, cx, cy, SintoniaCores.clarear(cor, 0.10f));
                Traco.tri(pincel, cx - r, cy, cx, cy, cx, cy + altura, SintoniaCores.escurecer(cor, 0.14f));
                Traco.tri(pincel, cx, cy, cx + r, cy, cx, cy + altura, SintoniaCores.escurecer(cor, 0.38f));
                Traco.losango(pincel, cx - r * 0.28f, cy - altura * 0.34f, r * 0.16f, altura * 0.20f, SintoniaCores.alfa(0xFFFFFF, 0.80f));
            }
            // A muted border, a dark interior and two fixed hands, one up and one short toward +x,
            // drawn as a clock face.
            case GRAU_ESPERA -> {
                Traco.losango(pincel, cx, cy, r, altura, SintoniaCores.mix(cor, 0xFF445361, 0.7f));
                Traco.losango(pincel, cx, cy, r - 1.4f, altura - 1.6f, 0xFF131C26);
                Traco.seg(pincel, cx, cy, cx, cy - altura * 0.48f, Math.max(0.9f, r * 0.20f), 0xFFB7C4D0);
                Traco.seg(pincel, cx, cy, cx + r * 0.36f, cy + altura * 0.08f, Math.max(0.9f, r * 0.20f), 0xFFB7C4D0);
            }
            case GRAU_ABERTO -> {
                // Swings between 0.05 and 0.85, or holds at 0.60 when locked. It drives both the
                // inner diamond alpha and the halo, whose strength is 0.30 of it.
                float forca = vencido ? 0.60f : 0.45f + 0.40f * (float) Math.sin(tick * 0.005);
                Traco.losango(pincel, cx, cy, r, altura, cor);
                Traco.losango(pincel, cx, cy, r - 1.5f, altura - 1.7f, 0xFF16222E);
                Traco.losango(pincel, cx, cy, r * 0.42f, altura * 0.42f, SintoniaCores.alfa(SintoniaCores.clarear(cor, 0.30f), forca));
                pincel.halo(cx, cy, r * 2.4f, r * 2.4f, cor, 0.30f * forca);
            }
            // The locked look: grey border, darker fill, and one extra-dark triangle over the
            // quarter between the top and the -x corner.
            default -> {
                Traco.losango(pincel, cx, cy, r, altura, 0xFF33414F);
                Traco.losango(pincel, cx, cy, r - 1.2f, altura - 1.4f, 0xFF101821);
                Traco.tri(pincel, cx, cy - altura + 1.4f, cx, cy, cx - r + 1.2f, cy, 0xFF18232E);
            }
        }
    }

    /**
     * Uses r on both axes, so the diamond is as tall as it is wide. The fill level shows progress,
     * the padlock shows the locked state, and sopro adds a flash.
     */
    public static void marca(Pincel pincel, float cx, float cy, float r, float progresso, boolean vencido, int cor, float sopro) {
        Traco.losango(pincel, cx, cy, r + 1.1f, r + 1.1f, TINTA);
        Traco.losango(pincel, cx, cy, r, r, vencido ? 0xFF2B3743 : SintoniaCores.mix(cor, 0xFF445361, 0.55f));
        Traco.losango(pincel, cx, cy, r - 1.1f, r - 1.1f, vencido ? 0xFF0E151D : 0xFF131C26);
        float concluido = SintoniaCores.limita(progresso);
        // Fills below 2% are skipped, and a locked mark gets no fill at all.
        if (concluido > 0.02f && !vencido) {
            // o losango interno enche de baixo para cima conforme o progresso
            float interna = r - 1.1f;
            // Maps progress linearly from the bottom tip to the top tip: 0 gives cy + interna, 0.5
            // gives cy, and 1 gives cy − interna.
            float nivel = cy + interna - 2f * interna * concluido;
            // From 0.999 upward the whole inner diamond is drawn as two shaded halves with a glint
            // instead of a partial fill.
            if (concluido >= 0.999f) {
                Traco.tri(pincel, cx, cy - interna, cx + interna, cy, cx - interna, cy, SintoniaCores.clarear(cor, 0.22f));
                Traco.tri(pincel, cx - interna, cy, cx + interna, cy, cx, cy + interna, SintoniaCores.escurecer(cor, 0.16f));
                Traco.losango(pincel, cx - interna * 0.26f, cy - interna * 0.30f, interna * 0.17f, interna * 0.17f, SintoniaCores.alfa(0xFFFFFF, 0.85f));
            } else if (nivel >= cy) {
                float mete = nivel - cy;
                float meia = interna - mete;
                Traco.tri(pincel, cx - meia, nivel, cx + meia, nivel, cx, cy + interna, SintoniaCores.escurecer(cor, 0.10f));
            } else {
                float sobe = cy - nivel;
                float meia = interna - sobe;
                Traco.tri(pincel, cx - interna, cy, cx + interna, cy, cx, cy + interna, SintoniaCores.escurecer(cor, 0.10f));
                pincel.quad(cx - meia, nivel, cx + meia, nivel, cx + interna, cy, cx - interna, cy, cor);
            }
        }
        // The padlock is scaled to 1.25r, so it overlaps the diamond's edges.
        if (vencido) cadeado(pincel, cx, cy, r * 1.25f, 0xFF7C8A98);
        // A flash whose halo alpha (0.70 × sopro) and burst size (2.3r × sopro) both scale with
        // sopro. Values up to 0.01 draw nothing.
        if (sopro > 0.01f) {
            pincel.halo(cx, cy, r * 3.2f, r * 3.2f, cor, 0.70f * sopro);
            Traco.lampejo(pincel, cx, cy, r * 2.3f * sopro, SintoniaCores.clarear(cor, 0.70f));
        }
    }

    /**
     * Three stacked octo layers make the shard: an ink layer grown by 1.8 and shifted by -0.9 so
     * it stays centred, the edge colour, and an interior inset by 1 with a side 2 shorter. Tipo 1
     * and tipo 2 pick their own colours, and any other value gets the grey ones.
     */
    public static void caco(Pincel pincel, float x, float y, float tamanho, int tipo, float brilho) {
        float espessura = tamanho * 0.30f;
        int interior = tipo == 1 ? 0xFF3A141B : tipo == 2 ? 0xFF3A2E12 : 0xFF17222D;
        int aresta = tipo == 1 ? 0xFFE8344A : tipo == 2 ? 0xFFFFD46B : 0xFF3B4957;
        octo(pincel, x - 0.9f, y - 0.9f, tamanho + 1.8f, espessura + 0.5f, TINTA);
        octo(pincel, x, y, tamanho, espessura, aresta);
        octo(pincel, x + 1f, y + 1f, tamanho - 2f, espessura - 0.6f, interior);
        // An empty shard gets only a faint white reflection and returns before the crack is drawn.
        if (tipo == CACO_VAZIO) {
            pincel.quad(x + tamanho * 0.24f, y + tamanho * 0.26f, x + tamanho * 0.44f, y + tamanho * 0.26f, x + tamanho * 0.34f, y + tamanho * 0.62f, x + tamanho * 0.24f, y + tamanho * 0.62f, SintoniaCores.alfa(0xFFFFFF, 0.07f));
            return;
        }
        // Four points, relative to the shard's box, form a zig-zag crack from near the top to near
        // the bottom.
        float[] trinca = new float[]{
            x + tamanho * 0.60f, y + tamanho * 0.16f,
            x + tamanho * 0.36f, y + tamanho * 0.40f,
            x + tamanho * 0.62f, y + tamanho * 0.56f,
            x + tamanho * 0.40f, y + tamanho * 0.84f
        };
        // For tipo 1 the crack brightens toward white as brilho rises (80% at brilho 1). Every
        // other non-empty tipo uses a fixed gold.
        int marca = tipo == 1 ? SintoniaCores.mix(0xFFE8344A, 0xFFFFFFFF, brilho * 0.8f) : 0xFFFFD46B;
        Traco.quebrada(pincel, trinca, Math.max(1.0f, tamanho * 0.16f), 1.0f, marca);
        // Gold shards get a thinner pale line traced over the same crack.
        if (tipo == 2) {
            Traco.quebrada(pincel, trinca, Math.max(0.5f, tamanho * 0.06f), 1.0f, 0xFFFFF6CF);
        }
        // The glow uses the edge colour at 0.70 × brilho, centred on the shard, and is skipped at
        // 0.02 or below.
        if (brilho > 0.02f) {
            pincel.halo(x + tamanho * 0.5f, y + tamanho * 0.5f, tamanho * 1.5f, tamanho * 1.5f, aresta, 0.70f * brilho);
        }
    }

    /**
     * Fills a square of side lado with the top-left and bottom-right corners cut diagonally by
     * espessura, using a top band, a middle block and a bottom band. The bands only fit when
     * espessura is at most half of lado.
     */
    private static void octo(Pincel pincel, float x, float y, float lado, float espessura, int cor) {
        pincel.quad(x + espessura, y, x + lado, y, x + lado, y + espessura, x, y + espessura, cor);
        pincel.quad(x, y + espessura, x + lado, y + espessura, x + lado, y + lado - espessura, x, y + lado - espessura, cor);
        pincel.quad(x, y + lado - espessura, x + lado, y + lado - espessura, x + lado - espessura, y + lado, x, y + lado, cor);
    }

    /**
     * The shackle is a half arc from PI to 2PI, centred on the body's top edge, with a radius of
     * 0.3 of the body width. The body below it has a lighter upper half and a darker lower half,
     * with a dark keyhole diamond in the middle. The ink pass widens the arc by 1.4 and the body
     * by 0.8 on each side.
     */
    public static void cadeado(Pincel pincel, float cx, float cy, float r, int cor) {
        float largura = r * 0.62f;
        float altura = r * 0.46f;
        float topo = cy - r * 0.02f;
        float espessura = Math.max(0.9f, r * 0.13f);
        Traco.arco(pincel, cx, topo, largura * 0.30f, espessura + 1.4f, PI, PI * 2f, 6, TINTA);
        pincel.quad(cx - largura * 0.5f - 0.8f, topo - 0.8f, cx + largura * 0.5f + 0.8f, topo - 0.8f, cx + largura * 0.5f + 0.8f, topo + altura + 0.8f, cx - largura * 0.5f - 0.8f, topo + altura + 0.8f, TINTA);
        Traco.arco(pincel, cx, topo, largura * 0.30f, espessura, PI, PI * 2f, 6, SintoniaCores.escurecer(cor, 0.18f));
        pincel.quad(cx - largura * 0.5f, topo, cx + largura * 0.5f, topo, cx + largura * 0.5f, topo + altura * 0.5f, cx - largura * 0.5f, topo + altura * 0.5f, cor);
        pincel.quad(cx - largura * 0.5f, topo + altura * 0.5f, cx + largura * 0.5f, topo + altura * 0.5f, cx + largura * 0.5f, topo + altura, cx - largura * 0.5f, topo + altura, SintoniaCores.escurecer(cor, 0.24f));
        Traco.losango(pincel, cx, topo + altura * 0.5f, r * 0.07f, r * 0.12f, 0xFF0B1218);
    }

    /**
     * A three-point polyline forms the check mark: a short stroke down to the low vertex and a
     * longer stroke up toward +x. The ink line is 1.6 wider and is drawn under the coloured one.
     */
    public static void visto(Pincel pincel, float cx, float cy, float tamanho, int cor) {
        float espessura = Math.max(1.1f, tamanho * 0.20f);
        float[] pontos = new float[]{
            cx - tamanho * 0.42f, cy + tamanho * 0.02f,
            cx - tamanho * 0.12f, cy + tamanho * 0.30f,
            cx + tamanho * 0.44f, cy - tamanho * 0.30f
        };
        Traco.quebrada(pincel, pontos, espessura + 1.6f, 1.0f, TINTA);
        Traco.quebrada(pincel, pontos, espessura, 1.0f, cor);
    }

    /**
     * An ink disc, a muted full ring, and then a progress arc on the same ring that starts at
     * -PI/2 and sweeps 2PI × progress. Progress 0.25 ends the arc at angle 0. The two hands are
     * fixed and do not move with progress.
     */
    public static void relogio(Pincel pincel, float cx, float cy, float r, float progresso, int cor) {
        Traco.disco(pincel, cx, cy, r + 1.1f, 14, TINTA);
        Traco.anel(pincel, cx, cy, r - 0.6f, Math.max(1.0f, r * 0.26f), 14, SintoniaCores.mix(cor, 0xFF1A2530, 0.5f));
        Traco.arco(pincel, cx, cy, r - 0.6f, Math.max(1.0f, r * 0.26f), -PI * 0.5f, -PI * 0.5f + PI * 2f * SintoniaCores.limita(progresso), 14, cor);
        Traco.seg(pincel, cx, cy, cx, cy - r * 0.5f, Math.max(0.8f, r * 0.20f), cor);
        Traco.seg(pincel, cx, cy, cx + r * 0.36f, cy, Math.max(0.8f, r * 0.20f), cor);
    }

    /**
     * Draws a figure in a box of side r from (x, y), centred on cx. Every colour's alpha is scaled
     * by vida, so 0 hides the figure and 1 draws it fully, with ink capped at 0.94. The collar is
     * split into back and front halves so that the neck appears to pass through it.
     */
    public static void whis(Pincel pincel, float x, float y, float r, float vida) {
        float cx = x + r * 0.5f;
        int tinta = SintoniaCores.alfa(0xFF060A0F, 0.94f * vida);
        int pele = SintoniaCores.alfa(0xFFA9DDF0, vida);
        int pescoco = SintoniaCores.alfa(0xFF7FB7D0, vida);
        int cabelo = SintoniaCores.alfa(0xFFF4F7FA, vida);
        int cabeloSombra = SintoniaCores.alfa(0xFFC3CEDA, vida);
        int manto = SintoniaCores.alfa(0xFF7A2244, vida);
        int mantoSombra = SintoniaCores.alfa(0xFF4E1530, vida);
        int faixa = SintoniaCores.alfa(0xFF1B1F2A, vida);
        int golaFrente = SintoniaCores.alfa(0xFFCFEAF6, vida);
        int golaTras = SintoniaCores.alfa(0xFF86B4C8, vida);
        pincel.halo(cx, y + r * 0.40f, r * 0.70f, r * 0.70f, 0xFF9AD8F0, 0.22f * vida);
        // manto
        float topoManto = y + r * 0.74f;
        pincel.quad(cx - r * 0.30f - 1f, topoManto - 1f, cx + r * 0.30f + 1f, topoManto - 1f, cx + r * 0.46f + 1f, y + r, cx - r * 0.46f - 1f, y + r, tinta);
        pincel.quad(cx - r * 0.30f, topoManto, cx + r * 0.30f, topoManto, cx + r * 0.46f, y + r, cx - r * 0.46f, y + r, manto);
        // The +x part of the robe is shaded, and a dark vertical band runs down the middle.
        pincel.quad(cx + r * 0.08f, topoManto, cx + r * 0.30f, topoManto, cx + r * 0.46f, y + r, cx + r * 0.16f, y + r, mantoSombra);
        pincel.quad(cx - r * 0.13f, topoManto, cx + r * 0.13f, topoManto, cx + r * 0.09f, y + r, cx - r * 0.09f, y + r, faixa);
        // gola: contorno inteiro e metade de trás antes do pescoço
        float ombros = y + r * 0.70f;
        float espessura = Math.max(1.1f, r * 0.055f);
        // The ink outline covers the whole collar ellipse, so it also shows behind the front half
        // that is drawn last.
        Traco.arcoElipse(pincel, cx, ombros, r * 0.34f, r * 0.115f, espessura + 1.6f, 0f, PI * 2f, 18, tinta);
        Traco.arcoElipse(pincel, cx, ombros, r * 0.34f, r * 0.115f, espessura, PI, PI * 2f, 9, golaTras);
        pincel.quad(cx - r * 0.075f, y + r * 0.56f, cx + r * 0.075f, y + r * 0.56f, cx + r * 0.085f, topoManto + r * 0.02f, cx - r * 0.085f, topoManto + r * 0.02f, pescoco);
        float faceY = y + r * 0.45f;
        float faceRx = r * 0.185f;
        float faceRy = r * 0.215f;
        Traco.elipse(pincel, cx, faceY, faceRx + 1.0f, faceRy + 1.0f, 16, tinta);
        Traco.elipse(pincel, cx, faceY, faceRx, faceRy, 16, pele);
        // A translucent blue patch on the +x side of the face shades it.
        pincel.quad(cx + faceRx * 0.35f, faceY - faceRy * 0.7f, cx + faceRx * 0.90f, faceY - faceRy * 0.3f, cx + faceRx * 0.8f, faceY + faceRy * 0.55f, cx + faceRx * 0.3f, faceY + faceRy * 0.9f, SintoniaCores.alfa(0xFF7FB7D0, 0.55f * vida));
        // cabelo alto
        float fx = cx - faceRx * 1.1f;
        float fy = faceY - faceRy * 0.1f;
        float bx = cx - faceRx * 0.42f;
        float by = y + r * 0.075f;
        float mx = cx + faceRx * 0.46f;
        float my = y + r * 0.015f;
        float tx = cx + faceRx * 1.14f;
        float ty = faceY - faceRy * 0.3f;
        // The hair's ink quad pushes each corner outward by about one unit, so the coloured quad
        // drawn next keeps a visible outline.
        pincel.quad(fx - 1f, fy + 1f, bx - 1f, by - 1f, mx + 0.5f, my - 1.2f, tx + 1.2f, ty + 1f, tinta);
        pincel.quad(fx, fy, bx, by, mx, my, tx, ty, cabelo);
        // A shaded strip toward the +x tip of the hair, followed by a second light quad that fills
        // the hair down to the forehead.
        pincel.quad(cx + faceRx * 0.1f, faceY - faceRy * 0.62f, cx + faceRx * 0.3f, y + r * 0.015f, tx, ty, cx + faceRx * 0.62f, faceY - faceRy * 0.52f, cabeloSombra);
        pincel.quad(fx, fy, cx - faceRx * 0.55f, faceY - faceRy * 0.72f, cx + faceRx * 0.62f, faceY - faceRy * 0.52f, tx, ty, cabelo);
        // olhos e boca
        float olhosY = faceY + faceRy * 0.02f;
        float olhoW = Math.max(1.2f, faceRx * 0.42f);
        float olhoH = Math.max(0.8f, r * 0.028f);
        // The two eyes are slanted quads with mirrored slopes, and the mouth below them is a thin
        // quad of the same height.
        pincel.quad(cx - faceRx * 0.66f, olhosY, cx - faceRx * 0.66f + olhoW, olhosY - olhoH * 0.5f, cx - faceRx * 0.66f + olhoW, olhosY + olhoH * 0.5f, cx - faceRx * 0.66f, olhosY + olhoH, SintoniaCores.alfa(0xFF3A2A5E, vida));
        pincel.quad(cx + faceRx * 0.2f, olhosY - olhoH * 0.5f, cx + faceRx * 0.2f + olhoW, olhosY, cx + faceRx * 0.2f + olhoW, olhosY + olhoH, cx + faceRx * 0.2f, olhosY + olhoH * 0.5f, SintoniaCores.alfa(0xFF3A2A5E, vida));
        pincel.quad(cx - faceRx * 0.22f, faceY + faceRy * 0.5f, cx + faceRx * 0.3f, faceY + faceRy * 0.44f, cx + faceRx * 0.3f, faceY + faceRy * 0.44f + olhoH, cx - faceRx * 0.22f, faceY + faceRy * 0.5f + olhoH, SintoniaCores.alfa(0xFF4F87A0, vida));
        // metade da frente da gola por cima do pescoço
        Traco.arcoElipse(pincel, cx, ombros, r * 0.34f, r * 0.115f, espessura, 0f, PI, 9, golaFrente);
    }
}

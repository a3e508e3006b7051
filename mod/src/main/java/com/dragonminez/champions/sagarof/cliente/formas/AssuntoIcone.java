/*
 * Draws a small vector icon for one feature row of the forms gallery. The switch picks the shape
 * from the subject id, using the same ids as the rows built in FormasDados: "recurso", "painel",
 * "dom", "graca", "preco" and "golpes". Each case places Kit primitives as fractions of raio
 * around the centre (cx, cy). Any other id falls back to a single Kit.losango call.
 */
package com.dragonminez.champions.sagarof.cliente.formas;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

/** Wireframes vetoriais por assunto. */
public final class AssuntoIcone {

    /**
     * Full turn in radians; only the "golpes" fan uses it, to set the angle step between its rays.
     */
    private static final float TAU = (float) Math.PI * 2.0f;

    /**
     * Holds only static drawing code, so it is never instantiated.
     */
    private AssuntoIcone() {
    }

    public static void desenhar(
            Pincel p,
            String assunto,
            float cx,
            float cy,
            float raio,
            int cor) {
        // Stroke width scales with the radius but never drops below 0.9. For example, raio 10
        // gives 2.2, while raio 3 would give 0.66 and is raised to 0.9.
        float s = Math.max(0.9f, raio * 0.22f);
        // Java throws NullPointerException when switching on a null String, so assunto must not be
        // null.
        switch (assunto) {
            case "recurso" -> {
                Kit.disco(p, cx, cy + raio * 0.28f, raio * 0.62f, cor);
                Kit.tri(p, cx - raio * 0.54f, cy + raio * 0.06f, cx, cy - raio, cx + raio * 0.54f, cy + raio * 0.06f, cor);
                // The arc uses a dark colour at 0.75 alpha, spanning 0.56π to π over the disc,
                // instead of the caller's colour.
                Kit.arco(p, cx, cy + raio * 0.28f, raio * 0.34f, s * 0.7f, (float) Math.PI * 0.56f, (float) Math.PI, SintoniaCores.alfa(0xFF070C12, 0.75f));
            }
            case "painel" -> {
                // The plate rectangle is rounded to whole pixels and kept at least 3 tall, so a
                // tiny raio still yields a visible box. It uses the colour at 0.28 alpha under the
                // three segments.
                p.plate(Math.round(cx - raio), Math.round(cy - raio * 0.6f), Math.round(raio * 2.0f), Math.max(3, Math.round(raio * 1.3f)), 2, SintoniaCores.alfa(cor, 0.28f));
                Kit.seg(p, cx - raio, cy - raio * 0.6f, cx + raio, cy - raio * 0.6f, s * 0.8f, cor);
                Kit.seg(p, cx - raio * 0.7f, cy - raio * 0.05f, cx + raio * 0.35f, cy - raio * 0.05f, s * 1.1f, cor);
                Kit.seg(p, cx - raio * 0.7f, cy + raio * 0.45f, cx + raio * 0.0f, cy + raio * 0.45f, s * 0.8f, SintoniaCores.alfa(cor, 0.7f));
            }
            case "dom" -> {
                Kit.brilho(p, cx, cy - raio * 0.15f, raio * 1.05f, cor);
                Kit.arco(p, cx, cy - raio * 0.2f, raio * 0.95f, s * 0.8f, (float) Math.PI * 0.16f, (float) Math.PI * 0.84f, cor);
            }
            case "graca" -> {
                for (int lado = -1; lado <= 1; lado += 2) {
                    // lado −1 and +1 mirror the pair of arcs around cx. The left centre sits at cx
                    // − 0.95·raio and sweeps 0.04π–0.5π. The right centre sits at cx + 0.95·raio
                    // and sweeps 0.5π–0.96π.
                    Kit.arco(p, cx + lado * raio * 0.95f, cy - raio * 0.75f, raio * 1.0f, s, lado > 0 ? (float) Math.PI * 0.5f : (float) Math.PI * 0.04f, lado > 0 ? (float) Math.PI * 0.96f : (float) Math.PI * 0.5f, cor);
                    Kit.arco(p, cx + lado * raio * 0.95f, cy - raio * 0.15f, raio * 0.85f, s * 0.85f, lado > 0 ? (float) Math.PI * 0.5f : (float) Math.PI * 0.04f, lado > 0 ? (float) Math.PI * 0.92f : (float) Math.PI * 0.5f, SintoniaCores.alfa(cor, 0.85f));
                }
                Kit.disco(p, cx, cy + raio * 0.55f, raio * 0.2f, cor);
            }
            case "preco" -> {
                Kit.seg(p, cx, cy - raio * 0.85f, cx, cy + raio * 0.8f, s * 0.8f, cor);
                Kit.seg(p, cx - raio * 0.85f, cy - raio * 0.35f, cx + raio * 0.85f, cy - raio * 0.75f, s * 0.8f, cor);
                Kit.arco(p, cx - raio * 0.75f, cy + raio * 0.05f, raio * 0.46f, s * 0.9f, 0.0f, (float) Math.PI, cor);
                Kit.arco(p, cx + raio * 0.75f, cy - raio * 0.30f, raio * 0.46f, s * 0.9f, 0.0f, (float) Math.PI, cor);
                Kit.seg(p, cx - raio * 0.4f, cy + raio * 0.85f, cx + raio * 0.4f, cy + raio * 0.85f, s * 0.9f, cor);
            }
            case "golpes" -> {
                Kit.disco(p, cx - raio * 0.25f, cy + raio * 0.15f, raio * 0.42f, cor);
                for (int k = 0; k < 5; k++) {
                    // Five rays start at −1.885 rad and step by TAU·0.105, about 37.8° each, so
                    // they span about 151°. They run from the 0.62·raio to the 1.12·raio distance
                    // from the disc centre, so every ray begins outside the 0.42·raio disc.
                    float t = -1.8849558f + k * TAU * 0.105f;
                    float dx = (float) Math.cos(t), dy = (float) Math.sin(t);
                    Kit.seg(p, cx - raio * 0.25f + dx * raio * 0.62f, cy + raio * 0.15f + dy * raio * 0.62f,
                            cx - raio * 0.25f + dx * raio * 1.12f, cy + raio * 0.15f + dy * raio * 1.12f, s * 0.8f, cor);
                }
            }
            default -> Kit.losango(p, cx, cy, raio * 0.7f, raio * 0.7f, cor);
        }
    }
}

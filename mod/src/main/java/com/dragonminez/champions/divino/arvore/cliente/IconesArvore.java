/*
 * Draws small animated vector icons from compact text sources held in FONTE, which is filled once
 * when the class initialises. desenhar parses a source on first use with ler, caches the result in
 * LIDOS, and turns tempoLocal into one shared offset, rotation, scale or fade. It then draws each
 * piece through desenharPeca, which maps unit coordinates around (cx, cy) scaled by tamanho. corDe
 * turns one-letter colour codes into ARGB and greys them all out when forca is false. Ids missing
 * from FONTE parse to an empty icon and are drawn as a plain diamond.
 */
package com.dragonminez.champions.divino.arvore.cliente;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class IconesArvore {

    private IconesArvore() {
    }

    public static boolean tem(String id) {
        return FONTE.containsKey(id);
    }

    /**
     * Falls back only when id is unknown. For example, de("x", "ultimate") returns
     * "reserva_ultimate" if "x" is missing. If neither exists, id comes back unchanged, and
     * desenhar then draws the placeholder diamond for it.
     */
    public static String de(String id, String fallback) {
        return FONTE.containsKey(id) ? id : FONTE.containsKey("reserva_" + fallback) ? "reserva_" + fallback : id;
    }

    /**
     * Works on a copy of the keys, so the set is sorted by TreeSet and hides the fallback
     * "reserva_" entries. The result cannot be modified.
     */
    public static Set<String> ids() {
        Set<String> ordenados = new TreeSet<>(FONTE.keySet());
        ordenados.removeIf(id -> id.startsWith("reserva_"));
        return Collections.unmodifiableSet(ordenados);
    }

    public static void desenhar(Pincel pincel, String id, float cx, float cy, float tamanho, int cor, int corBase, boolean forca, long tempoLocal) {
        // Parsing happens once per id. Unknown ids are cached too, as an empty icon.
        Icone icone = LIDOS.computeIfAbsent(id, IconesArvore::ler);
        if (icone.pecas.isEmpty()) {
            Kit.losango(pincel, cx, cy, tamanho * 0.5F, tamanho * 0.6F, forca ? cor : 0xFF44535F);
            return;
        }
        float dx = 0.0F;
        float dy = 0.0F;
        float esc = 1.0F;
        float rot = 0.0F;
        float alfaMov = 1.0F;
        // A negative tempoLocal turns animation off. Otherwise the motion repeats every 2400
        // units: tempoLocal 600 gives fase 0.25 and a = π/2, so "sobe" gives dy = -0.22 * 0.5 =
        // -0.11. That is in unit coordinates and becomes tamanho times larger once drawn.
        if (tempoLocal >= 0L) {
            float fase = (tempoLocal % 2400L) / 2400.0F;
            double a = fase * Math.PI * 2.0;
            switch (icone.movimento) {
                case "gira" -> rot = (float) a;
                case "avanca" -> {
                    // Slides forward over the first 45% of the cycle and eases back over the rest.
                    // dx then runs from -0.25 to 0.25.
                    float go = fase < 0.45F ? Kit.sai(fase / 0.45F) : 1.0F - Kit.suave((fase - 0.45F) / 0.55F);
                    dx = (go - 0.5F) * 0.5F;
                }
                case "sobe" -> dy = -0.22F * (float) (0.5 - 0.5 * Math.cos(a));
                case "cai" -> {
                    float q = fase < 0.3F ? Kit.sai(fase / 0.3F) : 1.0F;
                    dy = (q - 1.0F) * 0.6F;
                    // Fades to transparent over the last 15% of the cycle, just before the piece
                    // jumps back to its starting height.
                    alfaMov = fase > 0.85F ? (1.0F - fase) / 0.15F : 1.0F;
                }
                case "pulsa" -> esc = 1.0F + 0.12F * (float) Math.sin(a * 2.0);
                case "treme" -> {
                    dx = 0.05F * (float) Math.sin(a * 9.0);
                    dy = 0.03F * (float) Math.cos(a * 11.0);
                }
                case "orbita" -> {
                    dx = 0.16F * (float) Math.cos(a);
                    dy = 0.16F * (float) Math.sin(a);
                }
                case "pisca" -> alfaMov = 0.35F + 0.65F * (0.5F + 0.5F * (float) Math.sin(a * 2.0));
                case "vaivem" -> dx = 0.18F * (float) Math.sin(a * 2.0);
                default -> {
                }
            }
        }
        for (Peca peca : icone.pecas) {
            int cp = corDe(peca.cor, cor, corBase, forca);
            // opacidade is stored in tenths, so a code like "L5" gives 0.5. The blink or fade
            // alpha only applies to pieces marked movable.
            float opc = (peca.opacidade / 10.0F) * (peca.movel ? alfaMov : 1.0F);
            if (opc < 0.995F) {
                cp = SintoniaCores.alfa(cp, opc);
            }
            // Only pieces after a ">" marker move. Every other piece is drawn with the identity
            // transform, so it stays still while the rest animate.
            if (peca.movel && (rot != 0.0F || dx != 0.0F || dy != 0.0F || esc != 1.0F)) {
                desenharPeca(pincel, peca, cx, cy, tamanho, cp, dx, dy, esc, rot);
            } else {
                desenharPeca(pincel, peca, cx, cy, tamanho, cp, 0.0F, 0.0F, 1.0F, 0.0F);
            }
        }
    }

    private static int corDe(char sigla, int cor, int corBase, boolean forca) {
        int c = switch (sigla) {
            case 'A' -> cor;
            case 'E' -> SintoniaCores.escurecer(cor, 0.55F);
            case 'L' -> SintoniaCores.clarear(cor, 0.45F);
            case 'B' -> Kit.legivel(corBase);
            case 'W' -> 0xFFFFFFFF;
            case 'C' -> 0xFF7FD4FF;
            case 'R' -> 0xFFFF5F57;
            case 'O' -> 0xFFEBC568;
            case 'K' -> 0xFF0A131B;
            default -> 0xFF8497A6;
        };
        if (forca) {
            return c;
        }
        // Without the flag the colour is drawn as a dim, slightly bluish grey
        int l = Math.round((((c >> 16) & 0xFF) * 0.30F + ((c >> 8) & 0xFF) * 0.59F + (c & 0xFF) * 0.11F) * 0.42F) + 0x1A;
        if (sigla == 'K') {
            l = 0x12;
        }
        return 0xFF000000 | (Math.min(255, l) << 16) | (Math.min(255, l + 8) << 8) | Math.min(255, l + 15);
    }

    private static void desenharPeca(Pincel pincel, Peca peca, float cx, float cy, float tamanho, int cor, float dx, float dy, float esc, float rot) {
        // The scale is folded into the rotation terms, so X and Y both scale and rotate a point.
        // Stroke widths use tamanho without esc and never drop below 0.8.
        float cs = (float) Math.cos(rot) * esc;
        float sn = (float) Math.sin(rot) * esc;
        float[] v = peca.valores;
        switch (peca.tipo) {
            case 'n' ->
                    Kit.anel(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, Math.max(0.8F, v[3] * tamanho), cor);
            case 'g' -> Kit.arcoElipse(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, v[3] * tamanho * esc, Math.max(0.8F, v[4] * tamanho), r(v[5]), r(v[6]), cor);
            case 'e' ->
                    Kit.elipse(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, v[3] * tamanho * esc, cor);
            case 'd' -> Kit.disco(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, cor);
            case 'l' ->
                    Kit.seg(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), X(v, 2, cx, tamanho, cs, sn, dx), Y(v, 2, cy, tamanho, cs, sn, dy), Math.max(0.8F, v[4] * tamanho), cor);
            case 'q' ->
                    pincel.quad(X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), X(v, 2, cx, tamanho, cs, sn, dx), Y(v, 2, cy, tamanho, cs, sn, dy), X(v, 4, cx, tamanho, cs, sn, dx), Y(v, 4, cy, tamanho, cs, sn, dy), X(v, 6, cx, tamanho, cs, sn, dx), Y(v, 6, cy, tamanho, cs, sn, dy), cor);
            case 't' ->
                    Kit.tri(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), X(v, 2, cx, tamanho, cs, sn, dx), Y(v, 2, cy, tamanho, cs, sn, dy), X(v, 4, cx, tamanho, cs, sn, dx), Y(v, 4, cy, tamanho, cs, sn, dy), cor);
            case 'r' ->
                    Kit.arco(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, Math.max(0.8F, v[3] * tamanho), r(v[4]) + rot, r(v[5]) + rot, cor);
            case 'y' ->
                    Kit.losangoFio(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, v[3] * tamanho * esc, Math.max(0.8F, v[4] * tamanho), cor);
            case 'z' ->
                    Kit.losango(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, v[3] * tamanho * esc, cor);
            case 'f' ->
                    ponta(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, r(v[3]) + rot, cor);
            case 's' ->
                    Kit.brilho(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, cor);
            case 'h' ->
                    boneco(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, cor);
            case 'b' ->
                    retrato(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, cor);
            case 'j' ->
                    papel(pincel, X(v, 0, cx, tamanho, cs, sn, dx), Y(v, 0, cy, tamanho, cs, sn, dy), v[2] * tamanho * esc, cor);
            // For tamanho 20 the outline factor is 1 + 0.55 / 20 = 1.0275. Sizes under 4 are
            // treated as 4, so the outline cannot grow past 1.1375.
            case 'v' -> {
                // Polygon as a triangle fan around its centroid; first pass draws a slightly larger dark outline
                int n = v.length / 2;
                float mx = 0;
                float my = 0;
                for (int j = 0; j < n; j++) {
                    mx += X(v, j * 2, cx, tamanho, cs, sn, dx);
                    my += Y(v, j * 2, cy, tamanho, cs, sn, dy);
                }
                float mcx = mx / n;
                float mcy = my / n;
                for (int pass = 0; pass < 2; pass++) {
                    float k = pass == 0 ? 1.0F + 0.55F / Math.max(4.0F, tamanho) : 1.0F;
                    int c = pass == 0 ? SintoniaCores.vezes(cor, 0.34F) : cor;
                    float px = mcx + (X(v, 0, cx, tamanho, cs, sn, dx) - mcx) * k;
                    float py = mcy + (Y(v, 0, cy, tamanho, cs, sn, dy) - mcy) * k;
                    for (int j = 1; j + 1 < n; j++) {
                        Traco.tri(pincel, px, py,
                                mcx + (X(v, j * 2, cx, tamanho, cs, sn, dx) - mcx) * k,
                                mcy + (Y(v, j * 2, cy, tamanho, cs, sn, dy) - mcy) * k,
                                mcx + (X(v, j * 2 + 2, cx, tamanho, cs, sn, dx) - mcx) * k,
                                mcy + (Y(v, j * 2 + 2, cy, tamanho, cs, sn, dy) - mcy) * k, c);
                    }
                }
            }
            // Layout is one width followed by x,y points. For 7 values the loop draws p1–p2, then
            // p2–p3 with a disc at p2 to round the joint, and stops at i = 5.
            case 'p' -> {
                float esp = Math.max(0.8F, v[0] * tamanho);
                for (int i = 1; i + 3 < v.length; i += 2) {
                    Kit.seg(pincel, X(v, i, cx, tamanho, cs, sn, dx), Y(v, i, cy, tamanho, cs, sn, dy), X(v, i + 2, cx, tamanho, cs, sn, dx), Y(v, i + 2, cy, tamanho, cs, sn, dy), esp, cor);
                    if (i > 1) {
                        Traco.disco(pincel, X(v, i, cx, tamanho, cs, sn, dx), Y(v, i, cy, tamanho, cs, sn, dy), esp / 2.0F, 10, cor);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Rotates and scales the pair (v[i], v[i+1]), adds the animation offset without rotating it,
     * then scales by t. With v = (1, 0), rotation π/2 and esc 1, the point lands at (cx + t·dx, cy
     * + t·(1 + dy)).
     */
    private static float X(float[] v, int i, float cx, float t, float cs, float sn, float dx) {
        return cx + t * (v[i] * cs - v[i + 1] * sn + dx);
    }

    private static float Y(float[] v, int i, float cy, float t, float cs, float sn, float dy) {
        return cy + t * (v[i] * sn + v[i + 1] * cs + dy);
    }

    /**
     * Degrees to radians. Angles in the sources are written in degrees.
     */
    private static float r(float g) {
        return (float) (g * Math.PI / 180.0);
    }

    /**
     * Arrowhead: the tip sits 0.6·tamanho along angulo, and the two back corners are (-0.75,
     * ∓0.75)·tamanho, rotated the same way.
     */
    private static void ponta(Pincel pincel, float cx, float cy, float tamanho, float angulo, int cor) {
        float cos = (float) Math.cos(angulo);
        float sin = (float) Math.sin(angulo);
        float lx = -tamanho * 0.75F;
        float ly = -tamanho * 0.75F;
        Kit.tri(pincel, cx + cos * tamanho * 0.6F, cy + sin * tamanho * 0.6F,
                cx + lx * cos - ly * sin, cy + lx * sin + ly * cos,
                cx + lx * cos + ly * sin, cy + lx * sin - ly * cos, cor);
    }

    /**
     * A figure made of a head disc, a tapering torso and a slightly transparent base band.
     */
    private static void boneco(Pincel pincel, float cx, float cy, float tamanho, int cor) {
        Kit.disco(pincel, cx, cy - tamanho * 0.46F, tamanho * 0.24F, cor);
        pincel.quad(cx - tamanho * 0.30F, cy - tamanho * 0.14F, cx + tamanho * 0.30F, cy - tamanho * 0.14F,
                cx + tamanho * 0.20F, cy + tamanho * 0.42F, cx - tamanho * 0.20F, cy + tamanho * 0.42F, cor);
        pincel.quad(cx - tamanho * 0.20F, cy + tamanho * 0.42F, cx + tamanho * 0.20F, cy + tamanho * 0.42F,
                cx + tamanho * 0.22F, cy + tamanho * 0.62F, cx - tamanho * 0.22F, cy + tamanho * 0.62F,
                SintoniaCores.alfa(cor, 0.8F));
    }

    /**
     * A portrait frame: a dark backing blended 25% toward cor, a head and shoulders inside, and a
     * lighter border drawn with four segments.
     */
    private static void retrato(Pincel pincel, float cx, float cy, float tamanho, int cor) {
        float l = tamanho * 0.55F;
        float a = tamanho * 0.68F;
        pincel.quad(cx - l, cy - a, cx + l, cy - a, cx + l, cy + a, cx - l, cy + a,
                SintoniaCores.mix(0xFF0A131B, cor, 0.25F));
        Kit.disco(pincel, cx, cy - a * 0.18F, tamanho * 0.24F, cor);
        pincel.quad(cx - l * 0.45F, cy + a * 0.36F, cx + l * 0.45F, cy + a * 0.36F,
                cx + l * 0.72F, cy + a * 0.92F, cx - l * 0.72F, cy + a * 0.92F, cor);
        float esp = Math.max(0.8F, tamanho * 0.11F);
        int borda = SintoniaCores.clarear(cor, 0.25F);
        Kit.seg(pincel, cx - l, cy - a, cx + l, cy - a, esp, borda);
        Kit.seg(pincel, cx + l, cy - a, cx + l, cy + a, esp, borda);
        Kit.seg(pincel, cx + l, cy + a, cx - l, cy + a, esp, borda);
        Kit.seg(pincel, cx - l, cy + a, cx - l, cy - a, esp, borda);
    }

    /**
     * A page with a folded corner. The main quad stops d short of the right edge, a strip fills
     * the rest below the fold, and a darker triangle draws the fold.
     */
    private static void papel(Pincel pincel, float cx, float cy, float tamanho, int cor) {
        float w = tamanho * 0.58F;
        float h = tamanho * 0.74F;
        float d = tamanho * 0.30F;
        pincel.quad(cx - w, cy - h, cx + w - d, cy - h, cx + w - d, cy + h, cx - w, cy + h, cor);
        pincel.quad(cx + w - d, cy - h + d, cx + w, cy - h + d, cx + w, cy + h, cx + w - d, cy + h, cor);
        Traco.tri(pincel, cx + w - d, cy - h, cx + w, cy - h + d, cx + w - d, cy - h + d, SintoniaCores.escurecer(cor, 0.35F));
    }

    // Source format: ';'-separated pieces; "@mov" sets the animation, ">" marks the following pieces as animated,
    // "xN" repeats a piece N times rotated around the centre, the colour code may carry an opacity digit
    private static Icone ler(String id) {
        String fonte = FONTE.get(id);
        List<Peca> pecas = new ArrayList<>();
        String mov = "";
        if (fonte == null) {
            return new Icone(mov, pecas);
        }
        boolean movel = false;
        for (String s : fonte.split(";")) {
            String t = s.trim();
            if (t.startsWith("@")) {
                int e = t.indexOf(' ');
                mov = e < 0 ? t.substring(1) : t.substring(1, e);
                t = e < 0 ? "" : t.substring(e + 1).trim();
            }
            if (t.startsWith(">")) {
                // Never reset, so every piece after the first ">" in the source is movable.
                movel = true;
                t = t.substring(1).trim();
            }
            if (t.isEmpty()) {
                continue;
            }
            String[] p = t.split("\\s+");
            int copias = 1;
            // A lone "x" is not read as a repeat count. Only "x" followed by more characters is.
            if (p[0].length() > 1 && p[0].charAt(0) == 'x') {
                copias = Integer.parseInt(p[0].substring(1));
                p = Arrays.copyOfRange(p, 1, p.length);
            }
            char tipo = p[0].charAt(0);
            // The colour token sits last for most types, right after the width for 'p', and right
            // after the type for 'v'. Either way, v ends up holding p.length - 2 numbers.
            String cs = tipo == 'p' ? p[2] : tipo == 'v' ? p[1] : p[p.length - 1];
            float[] v = new float[p.length - 2];
            if (tipo == 'p') {
                v[0] = Float.parseFloat(p[1]);
                for (int i = 3; i < p.length; i++) {
                    v[i - 2] = Float.parseFloat(p[i]);
                }
            } else if (tipo == 'v') {
                for (int i = 2; i < p.length; i++) {
                    v[i - 2] = Float.parseFloat(p[i]);
                }
            } else {
                for (int i = 1; i < p.length - 1; i++) {
                    v[i - 1] = Float.parseFloat(p[i]);
                }
            }
            for (int c = 0; c < copias; c++) {
                // The first copy shares the parsed array, and the others get rotated clones. "x4"
                // gives copies at 0, 90, 180 and 270 degrees.
                pecas.add(new Peca(tipo, c == 0 ? v : girado(tipo, v, 360.0F * c / copias), cs.charAt(0), cs.length() > 1 ? cs.charAt(1) - '0' : 10, movel));
            }
        }
        return new Icone(mov, pecas);
    }

    /**
     * Rotates only the coordinate pairs of each type: two points for 'l', four for 'q', three for
     * 't', every pair after the width for 'p', all of 'v', and only the centre otherwise. Widths
     * and radii are left as they are. The start and end angles of 'r' and the direction of 'f' are
     * in degrees, so graus is added to them directly.
     */
    private static float[] girado(char tipo, float[] v, float graus) {
        float[] o = v.clone();
        int ini = tipo == 'p' ? 1 : 0;
        int fim = tipo == 'l' ? 4 : tipo == 'q' ? 8 : tipo == 't' ? 6 : tipo == 'p' || tipo == 'v' ? v.length : 2;
        float cs = (float) Math.cos(r(graus));
        float sn = (float) Math.sin(r(graus));
        for (int i = ini; i + 1 < fim; i += 2) {
            o[i] = v[i] * cs - v[i + 1] * sn;
            o[i + 1] = v[i] * sn + v[i + 1] * cs;
        }
        if (tipo == 'r') {
            o[4] += graus;
            o[5] += graus;
        }
        if (tipo == 'f') {
            o[3] += graus;
        }
        return o;
    }

    /**
     * valores keeps the type-specific layout that desenharPeca indexes. cor is the colour letter,
     * and opacidade runs from 0 to 10.
     */
    private record Peca(char tipo, float[] valores, char cor, int opacidade, boolean movel) {
    }

    /**
     * movimento names the case chosen in desenhar. An empty or unknown name leaves the icon still.
     */
    private record Icone(String movimento, List<Peca> pecas) {
    }

    /**
     * Maps icon id to its source text, filled only by the static block below. LIDOS holds the
     * parsed form and is never cleared.
     */
    private static final Map<String, String> FONTE = new HashMap<>();
    private static final Map<String, Icone> LIDOS = new HashMap<>();

    static {
        // The fallback entries are registered after the two data sets, so if an id repeats, these
        // put calls overwrite the earlier entry.
        IconesArvoreDados.registrar(IconesArvore::registrarFonte);
        IconesUltimates.registrar(IconesArvore::registrarFonte);
        registrarFonte("reserva_habilidade", "@avanca n 0 0 .84 .13 E; > t .18 -.86 -.5 .14 .04 .14 L; t -.12 .9 .52 -.12 -.04 -.12 L; d 0 0 .12 W");
        registrarFonte("reserva_preceito", "@pulsa e 0 0 .95 .56 E; y 0 0 .95 .56 .12 A; > d 0 0 .34 L; d 0 0 .17 K; d -.1 -.1 .09 W");
        registrarFonte("reserva_doutrina", "@gira n 0 0 .9 .12 A; > y 0 0 .9 .9 .1 L; z 0 0 .42 .42 O; d 0 0 .14 W");
        registrarFonte("reserva_ultimate", "@pulsa n 0 0 .62 .13 A; d 0 0 .34 L; > s 0 0 .98 W; l -.95 0 -.66 0 .14 O; l .66 0 .95 0 .14 O; l 0 -.95 0 -.66 .14 O; l 0 .66 0 .95 .14 O; l -.67 -.67 -.48 -.48 .1 L; l .48 .48 .67 .67 .1 L; l .67 -.67 .48 -.48 .1 L; l -.48 .48 -.67 .67 .1 L");
    }

    /**
     * A repeated id replaces the earlier source.
     */
    private static void registrarFonte(String id, String fonte) {
        FONTE.put(id, fonte);
    }
}

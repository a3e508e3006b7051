/*
 * Builds the client-side render geometry for timed rule layers and warnings into a RegrasGeo.Malha
 * each time construir is called. construir gives each layer a fade strength with forca, skips
 * layers that are nearly invisible, and picks a drawer from the layer's ref string. Each drawer
 * reads its JSON payload through arr, v3 and RegrasDados and emits rings, discs, sectors, curtains
 * and orbs. Warnings are drawn afterwards through aviso, which handles its own timing. Time in
 * seconds drives the pulses, Corpos supplies the positions and yaw of bodies by index, and the
 * mirakai flag is passed to every pulso call and to the vortex spin.
 */
package com.dragonminez.champions.realidades.regras.cliente;

import com.dragonminez.champions.realidades.regras.RegrasDados;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;

/** Monta a geometria cliente das camadas e avisos das regras. */
public final class RegrasCena {
    private RegrasCena() {
    }

    /**
     * Colors are packed ints, passed to RegrasGeo drawing calls and blended with RegrasGeo.mix;
     * corDoAviso maps warning refs onto some of them.
     */
    public static final int ORQUIDEA = -2065153;
    public static final int VIOLETA = -7453441;
    public static final int ROXO_ESCURO = -14020804;
    public static final int VAZIO = -15989740;
    public static final int PERIGO = -38339;
    public static final int AMBAR = -19641;
    public static final int OURO = -15253;
    public static final int KI = -8585294;
    public static final int METAL = -8394753;
    public static final int NUCLEO = -42436;
    public static final int ESFERA = -26066;
    public static final int ESFERA_HALO = -8777712;
    public static final int FRACO = -6528;
    public static final int BRANCO = -1;
    public static final int MENTA = -4653070;

    /**
     * ref selects the drawer in construir and j is its payload; desde starts the fade-in, ate ends
     * the fade-out, and recebido is subtracted from agora to give setores its clock. All are in
     * the same milliseconds as agora.
     */
    public record Camada(String ref, JsonObject j, long desde, long recebido, long ate) {
    }

    public record Aviso(String ref, String k, JsonObject j, double x, double y, double z,
                        float raio, long inicio, int dur) {
        /**
         * Returns the fraction of dur elapsed since inicio, clamped to [0,1], and 1 at once when
         * dur is zero or negative. Example: inicio 1000, dur 500, agora 1250 gives 0.5.
         */
        public double progresso(long agora) {
            return dur <= 0 ? 1 : Math.max(0, Math.min(1, (agora - inicio) / (double) dur));
        }
    }

    /**
     * Supplied by the caller and used by fracos and metal, which both accept a null Corpos and
     * then skip body-anchored placement.
     */
    public interface Corpos {
        /**
         * Posição do corpo, ou null se indisponível.
         */
        double[] pos(int idx);

        /**
         * Guinada do corpo, em graus.
         */
        float yaw(int idx);
    }

    /**
     * Takes the smaller of a 300 ms ramp after desde and a 400 ms ramp before ate, then eases it
     * with suave. Example: desde 0, ate 1000, agora 100 gives min(0.333, 1), so suave(0.333). Once
     * agora passes ate the input is 0, and construir skips the layer.
     */
    public static double forca(Camada c, long agora) {
        double fadeIn = Math.min(1, Math.max(0, (agora - c.desde) / 300.0));
        double fadeOut = Math.min(1, Math.max(0, (c.ate - agora) / 400.0));
        return RegrasGeo.suave(Math.min(fadeIn, fadeOut));
    }

    public static void construir(RegrasGeo.Malha malha, Map<String, Camada> camadas,
                                 Collection<Aviso> avisos, long agora,
                                 double spawnX, double spawnY, double spawnZ,
                                 Corpos corpos, boolean mirakai) {
        // Seconds rather than milliseconds, because pulso and the spiral spin take their rates per
        // second.
        double t = agora / 1000.0;
        for (Camada camada : camadas.values()) {
            double p = forca(camada, agora);
            if (p <= 0.001) continue;
            // A RuntimeException, such as a missing array index in a malformed payload, ends only
            // this layer's drawing; shapes it already emitted stay in the mesh and the loop moves
            // on.
            try {
                switch (camada.ref) {
                    case
                            "vortice" ->
                            vortice(malha, camada.j, p, t, mirakai);
                    case
                            "setores" ->
                            setores(malha, camada.j, p, t, agora - camada.recebido, mirakai);
                    case
                            "ringue" ->
                            ringue(malha, camada.j, p, t, mirakai);
                    case
                            "nucleos" ->
                            nucleos(malha, camada.j, p, t, spawnX, spawnY, spawnZ, mirakai);
                    case
                            "esferas" ->
                            esferas(malha, camada.j, p, t, spawnX, spawnY, spawnZ, mirakai);
                    case
                            "fracos" ->
                            fracos(malha, camada.j, p, t, spawnX, spawnY, spawnZ, corpos, mirakai);
                    case
                            "focos" ->
                            focos(malha, camada.j, p, t, spawnX, spawnY, spawnZ, mirakai);
                    case
                            "metal" ->
                            metal(malha, camada.j, p, t, corpos, spawnX, spawnY, spawnZ, mirakai);
                    // Unknown refs draw nothing.
                    default -> {
                    }
                }
            } catch (RuntimeException nova_camada) {
            }
        }
        // Warnings are drawn after every layer and are not scaled by forca; aviso computes its own
        // fade.
        for (Aviso aviso : avisos) {
            try {
                aviso(malha, aviso, agora, mirakai);
            } catch (RuntimeException nova_camada) {
            }
        }
    }

    /**
     * Reads three consecutive doubles starting at offset. A short array throws
     * IndexOutOfBoundsException, which construir catches, so a missing "c" key, read through arr's
     * empty array, cancels the layer.
     */
    static double[] v3(JsonArray valores, int offset) {
        return new double[]{valores.get(offset).getAsDouble(), valores.get(offset + 1).getAsDouble(), valores.get(offset + 2).getAsDouble()};
    }

    /**
     * Falls back to a fresh empty array when dados is null or the key is missing or not an array,
     * so loops over the result simply run zero times.
     */
    static JsonArray arr(JsonObject dados, String chave) {
        JsonElement inteiro = dados == null ? null : dados.get(chave);
        return inteiro != null && inteiro.isJsonArray() ? inteiro.getAsJsonArray() : new JsonArray();
    }

    /**
     * Draws a dark disc, a ring that pulses between two violets, a five-arm spiral and a faint
     * ring at the reach alcance. The small y offsets keep these stacked shapes at separate
     * heights.
     */
    static void vortice(RegrasGeo.Malha malha, JsonObject d, double p, double t, boolean mirakai) {
        double[] centro = v3(arr(d, "c"), 0);
        double raio = RegrasDados.d(d, "r", 2.0);
        double alcance = RegrasDados.d(d, "a", 30.0);
        double elevacao = centro[1] + 0.06;
        RegrasGeo.disco(malha, centro[0], elevacao, centro[2], raio, raio * 0.35, VAZIO, 0.92 * p, 0.78 * p);
        RegrasGeo.anelSuave(malha, centro[0], elevacao + 0.01, centro[2], raio, Math.max(0.25, raio * 0.12), RegrasGeo.mix(VIOLETA, ORQUIDEA, RegrasGeo.pulso(t, 0.6, mirakai) * 0.6), 0.95 * p);
        // Spins at -0.9 rad per second, or stays still when mirakai is set.
        double giro = mirakai ? 0 : -t * 0.9;
        // The spiral's outer radius is max(raio*3.2, raio+8) capped at alcance. Example: raio 2
        // gives max(6.4, 10) = 10, under the default reach of 30.
        RegrasGeo.espiral(malha, centro[0], elevacao + 0.02, centro[2], raio * 0.9, Math.min(alcance, Math.max(raio * 3.2, raio + 8.0)), 5, giro, 4.241150082346221, VIOLETA, 0.55 * p);
        RegrasGeo.anelSuave(malha, centro[0], elevacao, centro[2], alcance, 0.6, VIOLETA, 0.1 * p);
    }

    /**
     * Each "s" entry holds cx, cz, inner radius, outer radius, start and end angle in degrees, a
     * type, and an optional time em. Elevation comes from the third element of "y", or 64 when "y"
     * is shorter. agoraMs is the time since the layer was received, not the wall clock.
     */
    static void setores(RegrasGeo.Malha malha, JsonObject d, double p, double t, long agoraMs, boolean mirakai) {
        JsonArray altura = arr(d, "y");
        double elev = altura.size() > 2 ? altura.get(2).getAsDouble() : 64.0;
        for (JsonElement el : arr(d, "s")) {
            JsonArray a = el.getAsJsonArray();
            double cx = a.get(0).getAsDouble(), cz = a.get(1).getAsDouble();
            double ri = a.get(2).getAsDouble(), re = a.get(3).getAsDouble();
            double g0 = a.get(4).getAsDouble(), g1 = a.get(5).getAsDouble();
            int tipo = a.get(6).getAsInt();
            double em = a.size() > 7 ? a.get(7).getAsDouble() : 0;
            double yFx = elev + 0.07;
            switch (tipo) {
                // Type 0 is a faint outline, narrowed by 0.6 degrees at each end.
                case 0 -> RegrasGeo.setor(malha, cx, yFx, cz, ri, re, g0 + 0.6, g1 - 0.6, 0.35, ORQUIDEA, 0.06 * p);
                case 1 -> {
                    // prog rises from 0 to 1 over the final avisoMs before em. Example: avisoMs
                    // 4000, em 3000, agoraMs 1000 gives 1 - 0.5 = 0.5, so the color is midway from
                    // AMBAR to PERIGO and the red band fills half of ri..re; the band never drops
                    // below 5%.
                    double prog = 1.0 - Math.max(0, Math.min(1, (em - agoraMs) / RegrasDados.d(RegrasDados.regra("apagamento"), "avisoMs", 4000.0)));
                    double pl = RegrasGeo.pulso(t, 2.2, mirakai);
                    RegrasGeo.setor(malha, cx, yFx, cz, ri, re, g0, g1, 0.6, RegrasGeo.mix(AMBAR, PERIGO, prog), (0.18 + 0.22 * pl) * p);
                    RegrasGeo.setor(malha, cx, yFx + 0.01, cz, ri, ri + (re - ri) * Math.max(0.05, prog), g0, g1, 0.4, PERIGO, 0.42 * p);
                }
                // Any other type draws a dark filled sector with a violet band around the outer
                // edge, plus a vertical curtain along the outer arc.
                default -> {
                    RegrasGeo.setor(malha, cx, yFx, cz, ri, re, g0, g1, 0.9, VAZIO, 0.9 * p);
                    RegrasGeo.setor(malha, cx, yFx + 0.01, cz, re - 0.5, re + 0.4, g0, g1, 0.7, VIOLETA, 0.75 * p);
                    // Samples the arc at n+1 = 25 points, from g0 to g1 inclusive, so the curtain
                    // reaches both ends.
                    int n = 24;
                    double[] mx = new double[n + 1], mz = new double[n + 1];
                    for (int i = 0; i <= n; i++) {
                        double ang = Math.toRadians(g0 + (g1 - g0) * i / n);
                        mx[i] = cx + Math.cos(ang) * re;
                        mz[i] = cz + Math.sin(ang) * re;
                    }
                    RegrasGeo.cortina(malha, mx, mz, false, yFx, 5.5, VIOLETA, 0.32 * p);
                }
            }
        }
    }

    /**
     * Draws a gold square border and a closed curtain around the half-size h (default 14). When
     * both n and ms are positive, it also draws a pulsing red frame between moldura and half and a
     * white border at moldura.
     */
    static void ringue(RegrasGeo.Malha malha, JsonObject d, double p, double t, boolean mirakai) {
        double[] centro = v3(arr(d, "c"), 0);
        double half = RegrasDados.d(d, "h", 14.0);
        double moldura = RegrasDados.d(d, "n", -1.0), ms = RegrasDados.d(d, "ms", 0.0);
        double elev = centro[1] + 0.06;
        RegrasGeo.bordaQuadrado(malha, centro[0], elev, centro[2], half, 0.35, OURO, 0.9 * p);
        double[][] quad = RegrasGeo.quadrado(centro[0], centro[2], half, 12);
        RegrasGeo.cortina(malha, quad[0], quad[1], true, elev, 2.6, OURO, 0.28 * p);
        if (moldura > 0 && ms > 0) {
            double pl = RegrasGeo.pulso(t, 1.8, mirakai);
            RegrasGeo.molduraQuadrada(malha, centro[0], elev + 0.01, centro[2], moldura, half, PERIGO, (0.16 + 0.2 * pl) * p);
            RegrasGeo.bordaQuadrado(malha, centro[0], elev + 0.02, centro[2], moldura, 0.25, BRANCO, (0.45 + 0.3 * pl) * p);
        }
    }

    /**
     * Each "p" entry is x, y, z and a flag; y is raised by 0.9. Flag 1 draws a large pulsing halo
     * around a bright core, and any other flag draws one dim grey orb.
     */
    static void nucleos(RegrasGeo.Malha malha, JsonObject d, double p, double t, double oX, double oY, double oZ, boolean mirakai) {
        for (JsonElement e : arr(d, "p")) {
            JsonArray a = e.getAsJsonArray();
            double x = a.get(0).getAsDouble(), y = a.get(1).getAsDouble() + 0.9, z = a.get(2).getAsDouble();
            boolean ativo = a.get(3).getAsInt() == 1;
            if (ativo) {
                RegrasGeo.orbe(malha, x, y, z, 2.3, NUCLEO, (0.35 + 0.15 * RegrasGeo.pulso(t, 1.1, mirakai)) * p, oX, oY, oZ);
                RegrasGeo.orbe(malha, x, y, z, 0.8, RegrasGeo.mix(NUCLEO, BRANCO, 0.55), 0.95 * p, oX, oY, oZ);
            } else {
                RegrasGeo.orbe(malha, x, y, z, 1.0, 0xFF6A6A78, 0.22 * p, oX, oY, oZ);
            }
        }
    }

    /**
     * Only entries flagged 1 are drawn, but i counts skipped entries too. Each orb's pulse phase,
     * 0.37 s per index, therefore stays tied to its position in the list; the third entry pulses
     * at t + 0.74.
     */
    static void esferas(RegrasGeo.Malha malha, JsonObject d, double p, double t, double oX, double oY, double oZ, boolean mirakai) {
        int i = 0;
        for (JsonElement e : arr(d, "p")) {
            JsonArray a = e.getAsJsonArray();
            if (a.get(3).getAsInt() != 1) {
                i++;
                continue;
            }
            double x = a.get(0).getAsDouble(), y = a.get(1).getAsDouble() + 0.9, z = a.get(2).getAsDouble();
            double pl = RegrasGeo.pulso(t + i * 0.37, 0.7, mirakai);
            RegrasGeo.orbe(malha, x, y, z, 2.0, ESFERA_HALO, (0.5 + 0.2 * pl) * p, oX, oY, oZ);
            RegrasGeo.orbe(malha, x, y, z, 0.85, ESFERA, 0.95 * p, oX, oY, oZ);
            i++;
        }
    }

    /**
     * e is the anchor body's index and i is the highlighted entry's index. Entries hold a local
     * offset (0-2), a global flag (3), world coordinates (4-6) and an optional radius (7, default
     * 2.5). The default i of -1 never matches the counter, so no entry is highlighted.
     */
    static void fracos(RegrasGeo.Malha malha, JsonObject d, double p, double t, double oX, double oY, double oZ, Corpos corpos, boolean mirakai) {
        int edgar = RegrasDados.i(d, "e", -1), id = RegrasDados.i(d, "i", -1);
        double[] edgarWorld = corpos == null || edgar < 0 ? null : corpos.pos(edgar);
        // yaw is read only when the body's position is known; otherwise entries fall back to their
        // world coordinates.
        float yaw = edgarWorld == null ? 0 : corpos.yaw(edgar);
        int i = 0;
        for (JsonElement e : arr(d, "p")) {
            JsonArray a = e.getAsJsonArray();
            boolean global = a.get(3).getAsInt() == 1;
            double x, y, z;
            if (global || edgarWorld == null) {
                x = a.get(4).getAsDouble();
                y = a.get(5).getAsDouble();
                z = a.get(6).getAsDouble();
            } else {
                // Rotates the local x/z offset by the body's yaw about the vertical axis. Example:
                // yaw 90 gives c = 0 and s = 1, so local (1, 0, 0) lands one block along +z from
                // the body.
                double yr = Math.toRadians(yaw), c = Math.cos(yr), s = Math.sin(yr);
                double lx = a.get(0).getAsDouble(), ly = a.get(1).getAsDouble(), lz = a.get(2).getAsDouble();
                x = edgarWorld[0] + lx * c - lz * s;
                y = edgarWorld[1] + ly;
                z = edgarWorld[2] + lx * s + lz * c;
            }
            double raio = a.size() > 7 ? a.get(7).getAsDouble() : 2.5;
            // The highlighted entry gets a pulsing halo at 1.25 times the radius and a white core;
            // the others get a small, faint amber orb.
            if (i == id) {
                RegrasGeo.orbe(malha, x, y, z, raio * 1.25, FRACO, (0.35 + 0.25 * RegrasGeo.pulso(t, 1.6, mirakai)) * p, oX, oY, oZ);
                RegrasGeo.orbe(malha, x, y, z, raio * 0.38, BRANCO, 0.95 * p, oX, oY, oZ);
            } else RegrasGeo.orbe(malha, x, y, z, raio * 0.45, AMBAR, 0.16 * p, oX, oY, oZ);
            i++;
        }
    }

    /**
     * r is the ground ring radius (default 6) and c is a charge. Raising the charge shifts the
     * color from KI toward PERIGO, speeds the pulse and brightens the ring. Offsetting the phase
     * by x*0.01 keeps foci at different x out of step.
     */
    static void focos(RegrasGeo.Malha malha, JsonObject d, double p, double t, double oX, double oY, double oZ, boolean mirakai) {
        double r = RegrasDados.d(d, "r", 6.0), carga = RegrasDados.d(d, "c", 0.0);
        int cor = RegrasGeo.mix(KI, PERIGO, RegrasGeo.suave(carga));
        for (JsonElement e : arr(d, "p")) {
            JsonArray a = e.getAsJsonArray();
            double x = a.get(0).getAsDouble(), y = a.get(1).getAsDouble(), z = a.get(2).getAsDouble();
            double pl = RegrasGeo.pulso(t + x * 0.01, 0.9 + carga, mirakai);
            RegrasGeo.orbe(malha, x, y + 1.2, z, 1.6, cor, (0.4 + 0.2 * pl) * p, oX, oY, oZ);
            RegrasGeo.orbe(malha, x, y + 1.2, z, 0.55, RegrasGeo.mix(cor, BRANCO, 0.6), 0.95 * p, oX, oY, oZ);
            RegrasGeo.anelSuave(malha, x, y + 0.06, z, r, 0.28, cor, (0.12 + 0.5 * carga) * p);
        }
    }

    /**
     * Each "p" entry is a body index and a millisecond value; entries whose body has no position
     * are skipped. The value is divided by the rule's desligadoMs (default 4000) and clamped, and
     * the result sets how far the progress sector sweeps clockwise from -90 degrees.
     */
    static void metal(RegrasGeo.Malha malha, JsonObject d, double p, double t, Corpos corpo, double oX, double oY, double oZ, boolean mirakai) {
        double off = RegrasDados.d(RegrasDados.regra("regeneracao_metalica"), "desligadoMs", 4000.0);
        for (JsonElement e : arr(d, "p")) {
            JsonArray a = e.getAsJsonArray();
            double[] pos = corpo == null ? null : corpo.pos(a.get(0).getAsInt());
            if (pos == null) continue;
            // Example: a value of 1000 against 4000 gives 0.25, so the sector spans -90 to 0
            // degrees.
            double frac = Math.max(0, Math.min(1, a.get(1).getAsDouble() / off));
            RegrasGeo.anelSuave(malha, pos[0], pos[1] + 0.06, pos[2], 1.1, 0.18, METAL, 0.35 * p);
            RegrasGeo.setor(malha, pos[0], pos[1] + 0.07, pos[2], 0.9, 1.3, -90, -90 + 360 * frac, 0.15, METAL, 0.85 * p);
            RegrasGeo.orbe(malha, pos[0], pos[1] + 1.1, pos[2], 1.2, METAL, (0.15 + 0.15 * RegrasGeo.pulso(t, 3.0, mirakai)) * p, oX, oY, oZ);
        }
    }

    /**
     * Checks run in order. salto_tempo gets ORQUIDEA only when the type is not "golpe"; a golpe
     * falls through to PERIGO, as do unknown refs.
     */
    static int corDoAviso(String ref, String tipo) {
        if ("salto_tempo".equals(ref) && !"golpe".equals(tipo)) return ORQUIDEA;
        if ("despertar_tita".equals(ref)) return FRACO;
        if ("regeneracao_metalica".equals(ref)) return METAL;
        if ("sede_ki".equals(ref)) return KI;
        if ("tres_faces".equals(ref)) return MENTA;
        return PERIGO;
    }

    static void aviso(RegrasGeo.Malha malha, Aviso aviso, long agora, boolean mirakai) {
        // Warnings stay visible for 200 ms after inicio + dur so they can fade out.
        if (agora > aviso.inicio + aviso.dur + 200) return;
        double prog = aviso.progresso(agora);
        // fade is the smaller of a 120 ms fade-in from inicio and a 200 ms fade-out that starts
        // only once inicio + dur is reached, eased by suave.
        double fade = RegrasGeo.suave(Math.min(Math.min(1, Math.max(0, (aviso.inicio + aviso.dur + 200 - agora) / 200.0)), Math.min(1, Math.max(0, (agora - aviso.inicio) / 120.0))));
        int cor = corDoAviso(aviso.ref, aviso.k);
        JsonArray pontos = arr(aviso.j, "d");
        // With at least four numbers in "d", the warning becomes a strip from (d0, d1) to (d2,
        // d3), as wide as twice the radius and filled to prog; the circular shapes are skipped.
        if (pontos.size() >= 4) {
            RegrasGeo.faixa(malha, pontos.get(0).getAsDouble(), pontos.get(1).getAsDouble(), pontos.get(2).getAsDouble(), pontos.get(3).getAsDouble(), aviso.y + 0.08, aviso.raio * 2.0f, cor, 0.75 * fade, prog, BRANCO);
            return;
        }
        // Circles of radius 0.05 or less are not drawn.
        if (aviso.raio <= 0.05) return;
        double y = aviso.y + 0.08;
        RegrasGeo.anelSuave(malha, aviso.x, y, aviso.z, aviso.raio, Math.max(0.12, aviso.raio * 0.05), cor, 0.9 * fade);
        RegrasGeo.disco(malha, aviso.x, y - 0.005, aviso.z, aviso.raio, 0.2, cor, 0.08 * fade, 0.16 * fade);
        // An inner disc grows from the center with radius raio*prog and brightens as prog rises;
        // it stops being drawn once prog reaches 1.
        if (prog < 1.0)
            RegrasGeo.disco(malha, aviso.x, y + 0.005, aviso.z, Math.max(0.05, aviso.raio * prog), Math.max(0.1, aviso.raio * 0.08), cor, (0.18 + 0.25 * prog) * fade, (0.3 + 0.3 * prog) * fade);
    }
}

/*
 * Loads the light-giving blocks of a square build from a bundled JSON resource once, then on each
 * call to colher lights those inside a radius that grows with the sampled light level. luzes()
 * maps the "paleta" block ids to light kinds and turns each "blocos" entry [x, y, z, palette
 * index] into a world-positioned Luz, caching the list in a static field. colher submits two
 * camera-relative halos per lit light to EvHalos.colherMundo: a wide glow coloured from BRILHO and
 * a small core coloured from NUCLEO.
 */
package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.rede.EvPacotes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

final class EvPracaLuzes {

    private EvPracaLuzes() {}

    static final String BUILD = "/assets/dragonminez/evento_ao_vivo/halloween_2026/praca_lanternas.json";
    /**
     * Block coordinates in the resource are relative; they are placed at x = OX + bx + 0.5, y =
     * CHAO_Y + by + 0.5, z = OZ + bz + 0.5 (block centres).
     */
    static final int CHAO_Y = 63;
    static final int OX = 0, OZ = 1600;

    static final double ALCANCE = 60.0;

    /**
     * Kinds index rows of NUCLEO and BRILHO. Kind 0 marks a palette entry that gives no light, and
     * those blocks are skipped while loading, so the null row 0 is never read.
     */
    static final int LANTERNA = 1, ALMA = 2, ABOBORA = 3, VELA = 4;

    static final float[][] NUCLEO = {
            null,
            {1.00f, 0.92f, 0.66f},
            {0.78f, 1.00f, 1.00f},
            {1.00f, 0.80f, 0.45f},
            {1.00f, 0.90f, 0.70f},
    };

    static final float[][] BRILHO = {
            null,
            {1.00f, 0.74f, 0.30f},
            {0.35f, 0.88f, 1.00f},
            {1.00f, 0.52f, 0.14f},
            {1.00f, 0.70f, 0.36f},
    };

    /**
     * d is the horizontal distance from the build's own origin, not from the world origin, and
     * sets the order in which lights come on.
     */
    record Luz(double x, double y, double z, double d, int tipo) {}

    private static List<Luz> luzes;

    static List<Luz> luzes() {
        // The list is cached even when empty, so a missing or malformed resource gives no lights
        // and is not read again.
        if (luzes != null) return luzes;
        List<Luz> out = new ArrayList<>();
        try (InputStream in = EvPracaLuzes.class.getResourceAsStream(BUILD)) {
            if (in != null) {
                JsonObject j = JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                JsonArray pal = j.getAsJsonArray("paleta");
                JsonArray bl = j.getAsJsonArray("blocos");
                int[] tipo = new int[pal.size()];
                for (int i = 0; i < pal.size(); i++) {
                    String id = pal.get(i).getAsString();
                    // Order matters: "soul_lantern" and "jack_o_lantern" both contain "lantern",
                    // so the soul and pumpkin checks must come before the generic lantern branch.
                    if (id.contains("soul_lantern") || id.contains("soul_torch")
                            || id.contains("soul_campfire")) tipo[i] = ALMA;
                    else if (id.contains("jack_o_lantern")) tipo[i] = ABOBORA;
                    else if (id.contains("candle")) tipo[i] = VELA;
                    else if (id.contains("lantern") || id.contains("shroomlight")
                            || id.contains("glowstone") || id.contains("torch")
                            || id.contains("campfire") || id.contains("sea_lantern")
                            || id.contains("redstone_lamp") || id.contains("froglight"))
                        tipo[i] = LANTERNA;
                }
                for (JsonElement e : bl) {
                    JsonArray b = e.getAsJsonArray();
                    int k = b.get(3).getAsInt();
                    // Blocks with an out-of-range palette index or a non-light kind are dropped.
                    if (k < 0 || k >= tipo.length || tipo[k] == 0) continue;
                    double x = OX + b.get(0).getAsInt() + 0.5;
                    double y = CHAO_Y + b.get(1).getAsInt() + 0.5;
                    double z = OZ + b.get(2).getAsInt() + 0.5;
                    // Example: block (3, 2, 4) gives x = 3.5, y = 65.5, z = 1604.5 and d =
                    // hypot(3.5, 4.5) ≈ 5.70.
                    out.add(new Luz(x, y, z, Math.hypot(b.get(0).getAsInt() + 0.5,
                            b.get(2).getAsInt() + 0.5), tipo[k]));
                }
            }
        } catch (Exception ignored) {}
        return luzes = out;
    }

    static void colher(EvMotor.Amostra S) {
        // Only runs in the "real" scenario, in the event dimension, and when the arrival packet
        // reports the square.
        if (S == null || !"real".equals(S.cenario) || !EvCliente.naDimensaoDoEvento()) return;
        EvPacotes.EvChegadaS2C ch = EvCliente.chegada;
        if (ch == null || !ch.praca()) return;
        double luz = Double.isNaN(S.mundo.reinoLuzes) ? 0 : S.mundo.reinoLuzes;
        if (luz <= 0.001) return;

        // Lights come on from the centre outwards as the radius grows
        double r = ALCANCE * luz;
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        int n = 0;
        for (Luz l : luzes()) {
            if (l.d() > r) continue;
            // pop is 1 at the expanding edge and fades inward: a light 5 blocks inside r gets e^-1
            // ≈ 0.37, so newly reached lights flare and then settle.
            double pop = Math.exp(-(r - l.d()) / 5.0);
            double dx = l.x() - cam.f_82479_, dy = l.y() - cam.f_82480_, dz = l.z() - cam.f_82481_;
            // 40000 is 200 squared, so lights more than 200 blocks from the camera are skipped.
            if (dx * dx + dy * dy + dz * dz > 40000) continue;
            // Candles are drawn at half size and pumpkins at 0.85.
            double k = l.tipo() == VELA ? 0.5 : (l.tipo() == ABOBORA ? 0.85 : 1.0);
            float[] cn = NUCLEO[l.tipo()], cb = BRILHO[l.tipo()];
            EvHalos.colherMundo(dx, dy, dz, (float) ((2.6 + 2.6 * pop) * k), cb[0], cb[1], cb[2], (float) ((0.55 + 0.50 * pop) * k));
            // The core's alpha peaks at 0.95 + 0.25 = 1.2 when pop is 1, and Math.min keeps it
            // from going above that.
            EvHalos.colherMundo(dx, dy, dz, (float) ((0.70 + 0.50 * pop) * k), cn[0], cn[1], cn[2], (float) Math.min(1.2, 0.95 + 0.25 * pop));
            n += 2;
            // n rises by 2 per light and the check comes after adding, so the loop stops at 402
            // halos (201 lights).
            if (n > 400) return;
        }
    }
}

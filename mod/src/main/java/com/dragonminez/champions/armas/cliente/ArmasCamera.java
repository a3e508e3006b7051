package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Kick de cámara del cliente: dos micro-efectos.
 *
 * <p><b>Trauma</b>: un nivel que sube con cada golpe y decae solo. La
 * sacudida se modula como trauma² (sacudida brusca que se apaga suave),
 * usando ruido de valor interpolado. Decae ~1.7/s.
 *
 * <p><b>Golpe de FOV</b>: al conectar, el FOV se encoge un poco y vuelve
 * solo. Se aplica el delta sobre el FOV computado, así el zoom y el kick
 * conviven.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasCamera {

    private static float trauma;
    private static float traumaAssiste;
    private static float tRuido;
    private static float fovKick;
    private ArmasCamera() {}
    private static float fovT = 1e9f;
    private static float tremorForca;
    private static long tremorAteNs;
    private static boolean tremorAssiste;
    private static final float[] RUIDO = new float[256];

    static {
        long s = 9;
        for (int i = 0; i < 256; i++) {
            // Fixed seed and a 31-bit linear congruential step give the same noise table on every
            // run, with each entry mapped into [-1, 1].
            s = (s * 1103515245L + 12345L) & 0x7fffffffL;
            RUIDO[i] = s / (float) 0x7fffffff * 2f - 1f;
        }
    }

    /** Ruido de valor suave (interpolado) en 256 pasos. */
    private static float ruido(float x) {
        int i = (int) Math.floor(x);
        float f = x - i;
        // The & 255 wraps the index, including negative x, so the noise repeats every 256 units.
        float a = RUIDO[i & 255];
        float b = RUIDO[(i + 1) & 255];
        // Cosine easing: k runs from 0 to 1 as f goes from 0 to 1, so the noise is smooth between
        // samples.
        float k = (float) (1 - Math.cos(f * Math.PI)) / 2f;
        return a + (b - a) * k;
    }

    /** Sube el trauma (0..1). */
    public static void trauma(float v) {
        // Negative input is ignored and the level is clamped at 1.
        trauma = Math.min(1f, trauma + Math.max(0f, v));
    }

    /** Trauma para esta cámara si participa, o como espectador si no. */
    public static void trauma(float v, boolean participa) {
        if (participa) trauma(v);
        else traumaAssiste = Math.min(1f, traumaAssiste + Math.max(0f, v));
    }

    /** Pega el kick de FOV: `graus` de encogimiento y decae solo. */
    public static void socoFov(float graus) {
        fovKick = graus;
        fovT = 0f;
    }

    /** Mantiene el trauma al menos en `forca` (escalada) durante `ms` milisegundos. */
    public static void tremorAte(float forca, int ms) {
        tremorAte(forca, ms, true);
    }

    public static void tremorAte(float forca, int ms, boolean participa) {
        // The sustained floor is at most 0.75, so trauma² from a tremor alone stays at or below
        // 0.5625.
        tremorForca = Math.min(1f, forca) * 0.75f;
        // Multiplying by a long keeps large ms values from overflowing int.
        tremorAteNs = System.nanoTime() + ms * 1_000_000L;
        tremorAssiste = !participa;
    }

    static void reiniciar() {
        trauma = traumaAssiste = 0f;
        fovKick = 0f;
        fovT = 1e9f;
        tremorAteNs = 0L;
    }

    /**
     * Decaimiento + tiempo de ruido, acoplados al parado.
     */
    static void quadro(float dt) {
        // El decaimiento obedece al parado: mientras el cuerpo local está
        // parado, el trauma y el ruido no avanzan.
        ArmasCorpo c = ArmasCliente.corpoLocal();
        boolean parado = c != null && c.parado();
        if (!parado) {
            // dt is in milliseconds, so a full 1.0 trauma drains in about 0.59 s.
            trauma = Math.max(0f, trauma - dt / 1000f * 1.7f);
            traumaAssiste = Math.max(0f, traumaAssiste - dt / 1000f * 1.7f);
            tRuido += dt;
        }
        // Temblor sostenido: re-pega el trauma mientras dure.
        if (System.nanoTime() < tremorAteNs) {
            // The tremor only raises the level and never lowers a stronger hit.
            if (tremorAssiste) traumaAssiste = Math.max(traumaAssiste, tremorForca);
            else trauma = Math.max(trauma, tremorForca);
        }
        // El kick del FOV NO obedece al parado.
        fovT += dt;
    }

    /** La cámara se sacude (roll/pitch/yaw con trauma²). */
    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        if (trauma <= 0.01f && traumaAssiste <= 0.01f) return;
        Minecraft mc = Minecraft.m_91087_();
        // En primera persona la sacudida se reduce a la mitad.
        float s = Math.max(trauma * trauma * FightCamera.cameraScale(),
                traumaAssiste * traumaAssiste * FightCamera.bystanderScale())
                * (mc.f_91066_.m_92176_().m_90612_() ? 0.5f : 1f);
        if (s <= 0.0001f) return;
        // At 22 noise units per second, the offsets 10, 50 and 90 keep pitch, yaw and roll
        // uncorrelated.
        float t = tRuido / 1000f * 22f;
        e.setPitch(e.getPitch() + ruido(t + 10f) * 1.6f * s);
        e.setYaw(e.getYaw() + ruido(t + 50f) * 1.8f * s);
        e.setRoll(e.getRoll() + ruido(t + 90f) * 2.6f * s);
    }

    /** Golpe de FOV: el delta sobre el FOV computado.
     * No se aplica si el jugador desactivó los efectos cinemáticos. */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        if (fovKick <= 0f || fovT > 1200f) return;
        if (!ConfigManager.getUserConfig().getCinematicScreenEffects()) return;
        // Linear ramp over 45 ms, then exponential decay with a 140 ms constant. For example,
        // fovKick 4 at 185 ms gives 4·e⁻¹ ≈ 1.47 degrees.
        float k = fovKick * (fovT < 45f ? fovT / 45f : (float) Math.exp(-(fovT - 45f) / 140f));
        if (k < 0.01f) return;
        e.setFOV(e.getFOV() - k * FightCamera.punchScale());
    }
}

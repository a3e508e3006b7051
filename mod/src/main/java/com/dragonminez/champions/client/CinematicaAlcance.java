/*
 * Pulls a cinematic camera eye toward its focus so the shot stays within fog and loaded-chunk
 * range. escala picks a shrink factor, fov widens the view to keep the framing, and aproximar
 * moves the eye and stores the unmoved and moved positions that olhoDoDesenho later uses to
 * translate a nearby camera back.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.vistalonge.cliente.VlCliente;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class CinematicaAlcance {

    /**
     * Off only when the system property dragonminez.cinematica.alcance equals false, ignoring
     * case.
     */
    public static volatile boolean ligado = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.cinematica.alcance", "true"));

    static final double MARGEM_NEVOA = 4.0;

    static final double MARGEM_CHUNKS = 24.0;

    static final double ESCALA_MIN = 0.05;

    static final double FOV_MAX = 110.0;

    public static int ajustes;
    private static Vec3 olhoDesenho;
    private static Vec3 olhoPosto;
    private static long postoEm;

    private CinematicaAlcance() {}

    // Scale factor that pulls the eye toward the focus so both stay within the fog and loaded chunks.
    public static double escala(double ox, double oz, double fx, double fz,
                                double jx, double jz, int distanciaChunks) {
        if (distanciaChunks <= 0) return 1.0;

        // Example for 8 chunks: r = 128, fog band clamp(12.8, 4, 64) = 12.8, fog starts at 115.2,
        // focus limit 111.2, player limit 104.
        double r = distanciaChunks * 16.0;
        double nevoa = Math.max(4.0, Math.min(64.0, r / 10.0));
        double inicioNevoa = r - nevoa;

        double limiteFoco = inicioNevoa - MARGEM_NEVOA;

        double limiteJogador = r - MARGEM_CHUNKS;

        double ax = ox - fx, az = oz - fz;
        double a2 = ax * ax + az * az;
        if (a2 < 1.0E-6) return 1.0;

        // An eye 200 from the focus gives s = 111.2 / 200 ≈ 0.556 in that example.
        double s = Math.min(1.0, limiteFoco / Math.sqrt(a2));

        double bx = fx - jx, bz = fz - jz;
        double b2 = bx * bx + bz * bz;
        double ab = ax * bx + az * bz;
        if (limiteJogador > 0 && b2 <= limiteJogador * limiteJogador) {
            double disc = ab * ab - a2 * (b2 - limiteJogador * limiteJogador);
            // Positive root of |b + s·a|² = limit², the largest s that keeps the moved eye within
            // limiteJogador of the player; it is only solved when the focus itself lies within
            // that radius.
            double sJogador = (-ab + Math.sqrt(Math.max(0.0, disc))) / a2;
            s = Math.min(s, sJogador);
        }

        return Math.max(ESCALA_MIN, Math.min(1.0, s));
    }

    public static double fov(double fov, double s) {
        if (s >= 0.999 || fov <= 0.0 || fov >= 179.0) return fov;
        // Keeps the focus framing with tan(new/2) = tan(old/2) / s, so fov 70 with s = 0.5 gives
        // about 109; the result is never narrower than the input and is capped at 110.
        double alvo = 2.0 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov) / 2.0) / s));
        return Math.max(fov, Math.min(alvo, FOV_MAX));
    }

    public static double escala(Vec3 olho, Vec3 foco) {
        Minecraft mc = Minecraft.m_91087_();
        if (!ligado || olho == null || foco == null || mc.f_91074_ == null) return 1.0;
        return escala(olho.f_82479_, olho.f_82481_, foco.f_82479_, foco.f_82481_,
            mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_(), VlCliente.distanciaPronta(mc.f_91066_.m_193772_()));
    }

    public static Vec3 aproximar(Vec3 olho, Vec3 foco, double s) {
        if (s >= 0.999 || olho == null || foco == null) {
            olhoPosto = null;
            return olho;
        }
        Vec3 posto = foco.m_82549_(olho.m_82546_(foco).m_82490_(s));
        olhoDesenho = olho;
        olhoPosto = posto;
        postoEm = Util.m_137550_();
        ajustes++;
        return posto;
    }

    // Maps a camera near the recently placed eye back to the original eye position.
    public static Vec3 olhoDoDesenho(Vec3 camera) {
        Vec3 posto = olhoPosto;
        if (posto == null || camera == null || Util.m_137550_() - postoEm > 500
            || camera.m_82557_(posto) > 64.0) return camera;
        return olhoDesenho.m_82549_(camera.m_82546_(posto));
    }
}

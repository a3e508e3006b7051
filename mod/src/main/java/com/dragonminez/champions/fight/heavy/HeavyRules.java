package com.dragonminez.champions.fight.heavy;

import net.minecraft.world.phys.Vec3;

/**
 * Regras puras do ataque forte: tiers por hold, direção, escolha dos finais,
 * vetor de lançamento e pontos da cena do Combo Final.
 */
public final class HeavyRules {

    private HeavyRules() {}

    /**
     * Maps the sign to the dir values used in FINAIS: positive gives 1, negative 2, exactly zero
     * 0.
     */
    public static int direction(double vertical) { return vertical > 0 ? 1 : vertical < 0 ? 2 : 0; }

    /**
     * Tier pelo tempo segurado: abaixo da segura é 0; em ritmo o carregado chega com limiar
     * menor.
     */
    public static int level(int held, boolean inRhythm) {
        if (held < HeavyTimelines.SEGURA) return 0;
        // E.g. 12 held ticks give 2 in rhythm and 1 otherwise; 3 held ticks give 0.
        return held >= (inRhythm ? HeavyTimelines.CARREGADO_RITMO : HeavyTimelines.CARREGADO) ? 2 : 1;
    }

    /** Id do final escolhido pela direção ("cine" com golpes mistos suficientes), ou null abaixo do carregado. */
    public static String finisher(int level, int dir, int hitsBefore, boolean mixed) {
        if (level < 2) return null;
        // Checked before direction, so 5 or more mixed hits always give "cine".
        if (hitsBefore >= HeavyTimelines.CINE_MIN && mixed) return "cine";
        boolean fin = hitsBefore >= HeavyTimelines.FINAL_MIN;
        for (HeavyTimelines.Final f : HeavyTimelines.FINAIS)
            if (f.dir() == dir && f.fin() == fin) return f.id();
        return null;
    }

    /** Final potente da direção; sem correspondência, o da posição 1. */
    public static String finalOf(int dir) {
        for (HeavyTimelines.Final f : HeavyTimelines.FINAIS)
            if (f.dir() == dir && f.fin()) return f.id();
        return HeavyTimelines.FINAIS[1].id();
    }

    public static HeavyTimelines.Final fin(String id) {
        for (HeavyTimelines.Final f : HeavyTimelines.FINAIS) if (f.id().equals(id)) return f;
        return null;
    }

    public static int index(String id) {
        // "cine" takes the position just past the table, so it never collides with a final.
        // Unknown ids give -1.
        if ("cine".equals(id)) return HeavyTimelines.FINAIS.length;
        for (int i = 0; i < HeavyTimelines.FINAIS.length; i++) if (HeavyTimelines.FINAIS[i].id().equals(id)) return i;
        return -1;
    }

    public static double damage(int level, int hitsBefore) {
        if (level <= 0) return 1;
        if (level == 1) return HeavyTimelines.DANO_FORTE;
        // Prior hits are clamped to 0..3, e.g. 5 hits: 2.4 + 0.25 * 3 = 3.15.
        return HeavyTimelines.DANO_CARREGADO + HeavyTimelines.DANO_POR_GOLPE * Math.min(3, Math.max(0, hitsBefore));
    }

    /** Unidade de {@code from} rumo a {@code to} em XZ (eixo X quando coincidem). */
    public static Vec3 away(Vec3 from, Vec3 to) {
        double x = to.f_82479_ - from.f_82479_;
        double z = to.f_82481_ - from.f_82481_;
        double l = Math.hypot(x, z);
        // Y is ignored. The 1e-6 guard avoids dividing by a near-zero length.
        return l < 1e-6 ? new Vec3(1, 0, 0) : new Vec3(x / l, 0, z / l);
    }

    public static Vec3 breakPush(Vec3 h) {
        return new Vec3(h.f_82479_ * HeavyTimelines.EMPURRA_FORTE[0], HeavyTimelines.EMPURRA_FORTE[1], h.f_82481_ * HeavyTimelines.EMPURRA_FORTE[0]);
    }

    /**
     * Vetor de lançamento do final. "cine" usa o final potente da direção, com
     * multiplicador extra.
     */
    public static Vec3 launch(String id, Vec3 h, int dir) {
        HeavyTimelines.Final f = fin("cine".equals(id) ? finalOf(dir) : id);
        if (f == null) return Vec3.f_82478_;
        // E.g. a straight "cine" uses "explosao": k = 1.25 * 1.15 = 1.4375, so vertical is 0.3 *
        // 1.4375 ≈ 0.43.
        double k = (f.fin() ? HeavyTimelines.LANCA_FINAL : 1) * ("cine".equals(id) ? HeavyTimelines.CINE_LANCA : 1);
        return new Vec3(h.f_82479_ * f.lancaH() * k, f.lancaV() * k, h.f_82481_ * f.lancaH() * k);
    }

    /**
     * Ponto da cena em uma órbita local sobre a horizontal do alvo.
     */
    public static Vec3 cinePoint(Vec3 center, Vec3 facing, int i, double half) {
        // i is not clamped here and must index CINE_PONTOS.
        double[] p = HeavyTimelines.CINE_PONTOS[i];
        double a = p[0] * Math.PI / 180;
        double e = p[1] * Math.PI / 180;
        double dist = p[2];
        Vec3 f = away(Vec3.f_82478_, facing);
        // (lx, lz) is facing turned 90° in XZ. Angle 0 lies along facing and 90 lies along this
        // side axis.
        double lx = -f.f_82481_, lz = f.f_82479_;
        double hz = Math.cos(e) * dist;
        double ox = f.f_82479_ * (Math.cos(a) * hz) + lx * (Math.sin(a) * hz);
        double oy = 0 + Math.sin(e) * dist;
        double oz = f.f_82481_ * (Math.cos(a) * hz) + lz * (Math.sin(a) * hz);
        return new Vec3(center.f_82479_ + ox, center.f_82480_ + oy - half, center.f_82481_ + oz);
    }
}

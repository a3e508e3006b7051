package com.dragonminez.champions.fight.finish;

import net.minecraft.world.phys.Vec3;

/**
 * Matemática das cenas de finalização. Os pontos ficam em coordenada LOCAL da cena e vão pro
 * mundo girados por (fx, fz) e somados à origem.
 */
public final class FinisherMath {

    private FinisherMath() {}

    /**
     * This is smoothstep on a clamped input. 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
     */
    private static double smooth(double x) {
        x = Math.max(0.0, Math.min(1.0, x));
        return x * x * (3.0 - 2.0 * x);
    }

    /** Local -> mundo: gira (x, z) por (fx, fz) e soma a origem. */
    public static Vec3 toWorld(Vec3 origin, double fx, double fz, double lx, double ly, double lz) {
        // Local +x maps to (fx, fz) and local +z maps to (-fz, fx). With fx=0 and fz=1, local
        // (1,0,0) lands at origin+(0,0,1). (fx, fz) must be unit length, or distances get scaled.
        return new Vec3(origin.f_82479_ + fx * lx - fz * lz,
                origin.f_82480_ + ly,
                origin.f_82481_ + fz * lx + fx * lz);
    }

    public static Vec3 toWorld(Vec3 origin, double fx, double fz, Vec3 local) {
        return toWorld(origin, fx, fz, local.f_82479_, local.f_82480_, local.f_82481_);
    }

    /** Direção local -> mundo (sem origem). */
    public static Vec3 dirToWorld(double fx, double fz, double lx, double ly, double lz) {
        return new Vec3(fx * lx - fz * lz, ly, fz * lx + fx * lz);
    }

    /** Inversa de toWorld (a rotação é ortonormal: R^-1 = transposta). */
    public static Vec3 toLocal(Vec3 origin, double fx, double fz, Vec3 world) {
        double dx = world.f_82479_ - origin.f_82479_;
        double dz = world.f_82481_ - origin.f_82481_;
        // This is only an exact inverse while fx²+fz² = 1.
        return new Vec3(fx * dx + fz * dz, world.f_82480_ - origin.f_82480_, -fz * dx + fx * dz);
    }

    /** Converte um yaw da cena pro yaw do mundo. */
    public static float yawToWorld(double fx, double fz, float sceneYaw) {
        double r = Math.toRadians(sceneYaw);
        // R_y(yaw)·e0(fwd): cy = cos, sy = -sin  =>  wx = fx*cy - fz*sy = fx*cy + fz*sin ...
        double cy = Math.cos(r), sy = -Math.sin(r);
        double wx = fx * cy - fz * sy;
        double wz = fz * cy + fx * sy;
        // atan2(-x, z) gives a yaw where 0 faces +z and 90 faces -x.
        return (float) Math.toDegrees(Math.atan2(-wx, wz));
    }

    /**
     * u is a fractional index into path, clamped to [0, n]. For example, u=1.25 is 25% of the way
     * from path[1] to path[2]. At the last point j equals i, so that point is held.
     */
    private static Vec3 sample(float[][] path, double u) {
        int n = path.length - 1;
        double k = Math.max(0.0, Math.min(n, u));
        int i = (int) Math.floor(k);
        int j = Math.min(n, i + 1);
        double s = k - i;
        float[] a = path[i];
        float[] b = path[j];
        return new Vec3(
                a[0] + (b[0] - a[0]) * s,
                a[1] + (b[1] - a[1]) * s,
                a[2] + (b[2] - a[2]) * s);
    }

    /** Yaw interpolado pelo MENOR caminho. */
    private static float sampleYaw(float[][] path, double u) {
        int n = path.length - 1;
        double k = Math.max(0.0, Math.min(n, u));
        int i = (int) Math.floor(k);
        int j = Math.min(n, i + 1);
        float a = path[i][3];
        float b = path[j][3];
        // The difference is wrapped into [-180, 180). For a=350 and b=10 the turn is +20, not
        // -340.
        float giro = (((b - a) % 360f) + 540f) % 360f - 180f;
        return a + giro * (float) (k - i);
    }

    /** Ponto LOCAL do atacante no instante u. Antes de ORIGEM_ATE a rampa sai de start rumo ao
     *  ponto ORIGEM_ATE da rota (ou fica em start, quando é salto). */
    public static Vec3 atkLocal(int id, double u, Vec3 start) {
        int ate = FinisherTimelines.ORIGEM_ATE[id];
        if (u < ate) {
            if (FinisherTimelines.ORIGEM_SALTO[id]) return start;
            double k = smooth(u / ate);
            // The ramp ends exactly at ATK[id][ate], the point where sample takes over at u=ate,
            // so the path has no jump.
            float[] p = FinisherTimelines.ATK[id][ate]; // ponto da rota onde a rampa termina
            return new Vec3(start.f_82479_ + (p[0] - start.f_82479_) * k,
                    start.f_82480_ + (p[1] - start.f_82480_) * k,
                    start.f_82481_ + (p[2] - start.f_82481_) * k);
        }
        return sample(FinisherTimelines.ATK[id], u);
    }

    /** Yaw do atacante; na rampa de origem vem da posição start. */
    public static float atkYaw(int id, double u, Vec3 start) {
        if (u < FinisherTimelines.ORIGEM_ATE[id])
            return (float) Math.toDegrees(Math.atan2(start.f_82481_, -start.f_82479_));
        return sampleYaw(FinisherTimelines.ATK[id], u);
    }

    public static Vec3 vitLocal(int id, double u) {
        // The victim's path freezes at its pose at SOLTA[id].
        return sample(FinisherTimelines.VIT[id], Math.min(u, FinisherTimelines.SOLTA[id]));
    }

    public static float vitYaw(int id, double u) {
        return sampleYaw(FinisherTimelines.VIT[id], Math.min(u, FinisherTimelines.SOLTA[id]));
    }

    /** Âncora: 0 = vítima, 1 = atacante, 2 = ponto médio entre os dois; outro valor = origem. */
    public static Vec3 anchor(int id, int who, double u, Vec3 start) {
        return switch (who) {
            case 0 -> vitLocal(id, u);
            case 1 -> atkLocal(id, u, start);
            case 2 -> vitLocal(id, u).m_165921_(atkLocal(id, u, start), 0.5);
            default -> Vec3.f_82478_;
        };
    }

    /** Interpola, com suavização, uma trilha de chaves {tempo, valores...} no instante u. */
    public static double[] track(float[][] keys, double u, int dim) {
        double[] out = new double[dim];
        // Keys must be in ascending time order, and each row needs dim+1 entries. Before the first
        // key and after the last one, the end values are held.
        if (u <= keys[0][0]) {
            for (int j = 0; j < dim; j++) out[j] = keys[0][1 + j];
            return out;
        }
        for (int i = 0; i + 1 < keys.length; i++) {
            if (u <= keys[i + 1][0]) {
                // The 1e-6 floor avoids dividing by zero when two keys share a time.
                double s = smooth((u - keys[i][0]) / Math.max(1e-6, keys[i + 1][0] - keys[i][0]));
                for (int j = 0; j < dim; j++)
                    out[j] = keys[i][1 + j] + (keys[i + 1][1 + j] - keys[i][1 + j]) * s;
                return out;
            }
        }
        float[] last = keys[keys.length - 1];
        for (int j = 0; j < dim; j++) out[j] = last[1 + j];
        return out;
    }

    /** Índice do corte ativo no instante u (-1 = nenhum). */
    public static int cut(int id, double u) {
        FinisherTimelines.Corte[] cs = FinisherTimelines.CAMERAS[id];
        // Both bounds are inclusive. When ranges overlap, the earliest cut in the array wins.
        for (int k = 0; k < cs.length; k++)
            if (u >= cs[k].de() && u <= cs[k].ate()) return k;
        return -1;
    }
}

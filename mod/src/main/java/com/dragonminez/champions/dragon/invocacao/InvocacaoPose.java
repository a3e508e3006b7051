/*
 * Poses the dragon's bones for summoning time t in seconds, using two clips parsed by ShenlongPose
 * from one JSON resource and cached in static fields. aplicar loads them lazily through clipe,
 * then samples the main clip from 22s to 42s, or loops the waiting clip after that. Whisker sway
 * and head growth are added on top of the sampled pose. If either clip is missing or too short, a
 * fixed ShenlongPose pose is used instead, and recarregar clears the cache so the file is read
 * again.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.dragon.ShenlongPose;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Pose do Dragão na invocação v3, lida de cinematics/shenlong_invocacao_v3
 * .pose.json. Interpolação slerp nos quaternions exportados, escala 1/16
 * nas translações. Sem arquivo -> pose fixa da viagem (ShenlongPose).
 */
public final class InvocacaoPose {

    public static final ResourceLocation FILE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "cinematics/shenlong_invocacao_v3.pose.json");
    /**
     * Key of the main clip in the parsed map; both it and ESPERA must be present or the load
     * counts as failed.
     */
    public static final String CLIPE = "shenlong.v3";
    /** animação de espera, tocada em laço no fim da invocação. */
    public static final String ESPERA = "shenlong.espera_v3";
    /**
     * Loop length of the waiting clip; at 60 frames per second this reads frames 0 to 360, clamped
     * to the clip's last frame.
     */
    public static final float ESPERA_DURA = 6.0F;

    private static ShenlongPose.Clip clip;
    private static ShenlongPose.Clip espera;
    /**
     * Set after a failed or incomplete load so clipe stops retrying on every frame; only
     * recarregar clears it.
     */
    private static boolean falhou;

    /**
     * Frames per second of the exported clips, used to turn seconds into a fractional frame index.
     */
    private static final float FPS = 60.0F;
    private static final float ESCALA_POS = 16.0F;

    private InvocacaoPose() {
    }

    /**
     * A changed pose file is only seen after this, because clipe reads the resource only while
     * clip is null and falhou is false.
     */
    public static void recarregar() {
        clip = null;
        espera = null;
        falhou = false;
    }

    public static void precarregar() {
        clipe();
    }

    private static ShenlongPose.Clip clipe() {
        if (clip == null && !falhou) {
            try (var reader = Minecraft.m_91087_().m_91098_().m_215597_(FILE)) {
                var m = ShenlongPose.parse(reader);
                clip = m.get(CLIPE);
                espera = m.get(ESPERA);
                // A file that parses but lacks either clip is treated like a missing file, so
                // aplicar falls back to the fixed pose.
                if (clip == null || espera == null) falhou = true;
            } catch (Exception falha) {
                falhou = true;
                LogUtil.warn(Env.CLIENT, "Invocação v3: pose indisponível: {}", falha.toString());
            }
            ShenlongPose.reload();
            return clip;
        }
        return clip;
    }

    public static void aplicar(Function<String, ? extends CoreGeoBone> ossos, double t) {
        var c = clipe();
        // Sampling reads frame i + 1, so each clip needs at least two frames.
        if (c == null || c.frames() < 2 || espera == null || espera.frames() < 2) {
            // sem pose própria: pose fixa da viagem
            ShenlongPose.pose(ossos, 21.9F);
            return;
        }
        // Example: t = 50 gives u = 8 % 6 = 2 seconds, which is frame 120 of the waiting clip.
        if (t >= 42.0) {
            // a partir de 42s: a animação de espera em laço
            double u = (t - 42.0) % ESPERA_DURA;
            pose(espera, ossos, Math.min(espera.frames() - 1.0001, u * FPS));
        } else {
            // Before 22s the index clamps to frame 0, and t = 30 gives 8 × 60 = frame 480; the cap
            // of frames - 1.0001 keeps i + 1 inside the track arrays.
            pose(c, ossos, Math.min(c.frames() - 1.0001, Math.max(0.0, t - 22.0) * FPS));
        }
        // These layers run last because pose overwrites the rotations that bigodes adds to.
        bigodes(ossos, t);
        brotar(ossos, t);
    }

    /** A cabeça brota entre 22.3s e 23.1s: escala suave de 0.2 a 1 com um
     *  leve excesso no meio; fora dessa faixa (ou antes de 20.5s), escala
     *  cheia. */
    private static void brotar(Function<String, ? extends CoreGeoBone> ossos, double t) {
        var cabeca = ossos.apply("cabeca");
        if (cabeca == null) return;
        // u runs from 0 at 22.3s to 1 at 23.1s; between 20.5s and 22.3s it clamps to 0, so the
        // head holds at scale 0.2.
        double u = Math.max(0.0, Math.min(1.0, (t - 22.3f) / 0.8));
        double s;
        if (t >= 22.3f + 0.8 || t < 20.5) {
            s = 1.0;
        } else {
            double smooth = u * u * (3.0 - 2.0 * u);
            // Example: t = 22.7 gives u = 0.5, smooth = 0.5 and s = 0.2 + 0.4 + 0.08 = 0.68; at u
            // = 1 the sine term is 0, so s ends at exactly 1.
            s = 0.2 + 0.8 * smooth + 0.08 * Math.sin(Math.PI * u); // passa do ponto e assenta
        }
        cabeca.setScaleX((float) s);
        cabeca.setScaleY((float) s);
        cabeca.setScaleZ((float) s);
    }

    /** Ondulação dos bigodes entre 35.6s e 37.2s, com fase por elo e
     *  amplitude crescendo da base à ponta. Só rotação. */
    static final double BIGODE_GRAUS = 4.5;
    static final double BIGODE_PERIODO = 2.9;
    static final double BIGODE_FASE_ELO = 0.62;
    private static void bigodes(Function<String, ? extends CoreGeoBone> ossos, double t) {
        float w = InvocacaoV2.suave(35.587997F, 37.188F, (float) t);
        if (w <= 0) return;
        double f = 2.0 * Math.PI / BIGODE_PERIODO;
        for (int lado = 0; lado < 2; lado++) {
            // The left side uses bones bigode_e0 to bigode_e7 and the right side bigode_d0 to
            // bigode_d7; the right side also mirrors the Y offset.
            double fase = lado == 0 ? 0.0 : 1.9; // os dois não em uníssono
            for (int k = 0; k < 8; k++) {
                var o = ossos.apply((lado == 0 ? "bigode_e" : "bigode_d") + k);
                if (o == null) continue;
                // amplitude cresce da base à ponta
                double a = Math.toRadians(BIGODE_GRAUS) * (0.45 + 0.55 * k / 7.0) * w;
                float dx = (float) (a * Math.sin(f * t - BIGODE_FASE_ELO * k + fase));
                float dy = (float) (a * 0.7 * Math.sin(f * 0.81 * t - BIGODE_FASE_ELO * k + fase + 1.3));
                o.setRotX(o.getRotX() + dx);
                o.setRotY(o.getRotY() + (lado == 0 ? dy : -dy));
            }
        }
    }

    private static void pose(ShenlongPose.Clip c, Function<String, ? extends CoreGeoBone> ossos, double f) {
        int i = (int) f;
        float u = (float) (f - i);
        float[] q = new float[4];
        float[] e = new float[3];
        for (var trilha : c.rotation().entrySet()) {
            CoreGeoBone osso = ossos.apply(trilha.getKey());
            if (osso == null) continue;
            short[] v = trilha.getValue();
            slerp(v, i * 4, (i + 1) * 4, u, q);
            euler(q, e);
            osso.setRotX(e[0]);
            osso.setRotY(e[1]);
            osso.setRotZ(e[2]);
        }
        for (var trilha : c.position().entrySet()) {
            CoreGeoBone osso = ossos.apply(trilha.getKey());
            if (osso == null) continue;
            short[] v = trilha.getValue();
            // Rotation tracks hold four shorts per frame and position tracks three; example: 32
            // and 48 at u = 0.5 give 40, then 2.5 after dividing by 16.
            float x = (v[i * 3] + (v[i * 3 + 3] - v[i * 3]) * u) / ESCALA_POS;
            float y = (v[i * 3 + 1] + (v[i * 3 + 4] - v[i * 3 + 1]) * u) / ESCALA_POS;
            float z = (v[i * 3 + 2] + (v[i * 3 + 5] - v[i * 3 + 2]) * u) / ESCALA_POS;
            osso.setPosX(-x);
            osso.setPosY(y);
            osso.setPosZ(z);
        }
    }

    /** slerp entre dois quaternions guardados em shorts normalizados. */
    private static void slerp(short[] v, int a, int b, float u, float[] out) {
        float ax = v[a] / 32767.0F, ay = v[a + 1] / 32767.0F, az = v[a + 2] / 32767.0F, aw = v[a + 3] / 32767.0F;
        float bx = v[b] / 32767.0F, by = v[b + 1] / 32767.0F, bz = v[b + 2] / 32767.0F, bw = v[b + 3] / 32767.0F;
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // q and -q are the same rotation, so flipping b makes the blend take the shorter arc.
        if (dot < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            dot = -dot;
        }
        float ka;
        float kb;
        // For nearly equal quaternions sin(theta) is close to zero, so plain linear weights
        // replace the division and the result is renormalized below.
        if (dot > 0.9995F) {
            ka = 1.0F - u;
            kb = u;
        } else {
            double th = Math.acos(Math.min(1.0F, dot));
            double s = Math.sin(th);
            ka = (float) (Math.sin((1.0F - u) * th) / s);
            kb = (float) (Math.sin(u * th) / s);
        }
        float x = ax * ka + bx * kb;
        float y = ay * ka + by * kb;
        float z = az * ka + bz * kb;
        float w = aw * ka + bw * kb;
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        out[0] = x / n;
        out[1] = y / n;
        out[2] = z / n;
        out[3] = w / n;
    }

    /** quaternion -> ângulos de Euler. */
    private static void euler(float[] q, float[] out) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float m00 = 1 - 2 * (y * y + z * z), m10 = 2 * (x * y + w * z);
        float m20 = 2 * (x * z - w * y), m21 = 2 * (y * z + w * x), m22 = 1 - 2 * (x * x + y * y);
        float ry = (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, -m20)));
        // Near ±90 degrees on Y, the X and Z angles cannot be told apart, so Z is set to 0 and X
        // takes the whole remaining rotation from other matrix entries.
        if (Math.abs(m20) < 0.99999F) {
            out[0] = (float) Math.atan2(m21, m22);
            out[2] = (float) Math.atan2(m10, m00);
        } else {
            float m11 = 1 - 2 * (x * x + z * z), m12 = 2 * (y * z - w * x);
            out[0] = (float) Math.atan2(-m12, m11);
            out[2] = 0;
        }
        out[1] = ry;
    }
}

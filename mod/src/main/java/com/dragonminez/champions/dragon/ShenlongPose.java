/*
 * Loads baked bone-pose tracks from a JSON resource on first use and caches them; each call to
 * apply or pose then picks the entrance clip before 21.9 s or the idle clip looped every 6 s
 * afterwards, finds the pair of frames around that time, and writes interpolated values into bones
 * looked up by name. Rotations are slerped from four shorts per frame and converted to Euler
 * angles, while positions are lerped from three shorts per frame and divided by positionScale.
 * parse overwrites the static fps and positionScale, so timing follows the last file parsed.
 * reload clears the cache and failure flag so the next lookup reads the file again.
 */
package com.dragonminez.champions.dragon;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

/**
 * Bone-pose evaluator for the Shenlong cinematic: plays the baked entrance clip, then loops the
 * idle clip. Rotations are packed quaternion tracks (slerped), positions are fixed-point offsets
 * divided by {@code positionScale}. Data lives in {@code cinematics/shenlong_invocacao.pose.json}.
 */
public final class ShenlongPose {

    public static final ResourceLocation FILE =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "cinematics/shenlong_invocacao.pose.json");

    /**
     * Tracks are keyed by bone name; pose reads rotation arrays as four shorts per frame (x, y, z,
     * w) and position arrays as three per frame.
     */
    public record Clip(int frames, Map<String, short[]> rotation, Map<String, short[]> position) {
    }

    private static Map<String, Clip> clips;          // cache; null = not loaded
    private static float fps = 20, positionScale = 50;
    /**
     * After a failed load, clips() stops retrying until reload resets this flag.
     */
    private static boolean failed;

    private ShenlongPose() {
    }

    public static void reload() {                    // resource reload: re-read the sidecar
        clips = null;
        failed = false;
    }

    /**
     * On any exception this returns null, which pose treats as "leave every bone untouched".
     */
    private static Map<String, Clip> clips() {
        if (clips == null && !failed) {
            try (BufferedReader reader = Minecraft.getInstance().getResourceManager().openAsReader(FILE)) {
                clips = parse(reader);
            } catch (Exception e) {
                failed = true;
                LogUtil.warn(Env.CLIENT, "Shenlong entrance pose unavailable: {}", e.toString());
            }
        }
        return clips;
    }

    /** Parses the pose sidecar; also updates the shared fps and position scale. */
    public static Map<String, Clip> parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        // These statics change even when the caller of parse does not install the result in the
        // cache, so any parse call shifts the timing of later poses.
        fps = root.get("fps").getAsFloat();
        positionScale = root.get("positionScale").getAsFloat();
        Map<String, Clip> out = new HashMap<>();
        for (var anim : root.getAsJsonObject("animations").entrySet()) {
            JsonObject a = anim.getValue().getAsJsonObject();
            out.put(anim.getKey(), new Clip(a.get("frames").getAsInt(),
                    tracks(a.getAsJsonObject("rotation")), tracks(a.getAsJsonObject("position"))));
        }
        return out;
    }

    private static Map<String, short[]> tracks(JsonObject channels) {
        Map<String, short[]> out = new HashMap<>();
        // A missing channel object gives an empty map, so the clip just has no tracks of that
        // kind.
        if (channels == null) return out;
        for (var e : channels.entrySet()) {
            // Each value is Base64 of little-endian 16-bit integers; asShortBuffer ignores an odd
            // trailing byte.
            ShortBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(e.getValue().getAsString()))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            short[] values = new short[buffer.remaining()];
            buffer.get(values);
            out.put(e.getKey(), values);
        }
        return out;
    }

    /** Sets every cinematic bone of {@code processor} for the given time. */
    public static void apply(AnimationProcessor<?> processor, double seconds) {
        pose(clips(), processor::getBone, seconds);
    }

    public static void pose(Function<String, ? extends CoreGeoBone> bones, double seconds) {
        pose(clips(), bones, seconds);
    }

    public static void pose(Map<String, Clip> all, Function<String, ? extends CoreGeoBone> bones, double seconds) {
        if (all == null) return;
        // For example, at 25.0 s the idle clip is chosen with t = 3.1, and at 20 fps that gives f
        // = 62.
        boolean entrance = seconds < 21.9F;
        Clip clip = all.get(entrance ? "shenlong.invocacao" : "shenlong.espera");
        if (clip == null || clip.frames() < 2) return;
        // Negative times clamp to the first entrance frame; the modulo is never negative because
        // this branch only runs from 21.9 s on.
        double t = entrance ? Math.max(0, seconds)
                : (seconds - 21.9F) % 6.0;
        // The cap keeps i + 1 inside the track: with 100 frames and t * fps = 150, f = 98.9999, so
        // i = 98 and u ≈ 1.
        double f = Math.min(clip.frames() - 1.0001, Math.max(0, t * fps));
        int i = (int) f;
        float u = (float) (f - i);

        float[] q = new float[4], euler = new float[3];
        for (var track : clip.rotation().entrySet()) {
            CoreGeoBone bone = bones.apply(track.getKey());
            if (bone == null) continue;
            short[] v = track.getValue();
            slerp(v, i * 4, (i + 1) * 4, u, q);
            toEuler(q, euler);
            bone.setRotX(euler[0]);
            bone.setRotY(euler[1]);
            bone.setRotZ(euler[2]);
        }
        for (var track : clip.position().entrySet()) {
            CoreGeoBone bone = bones.apply(track.getKey());
            if (bone == null) continue;
            short[] v = track.getValue();
            // Example: a start of 100, a next frame of 200 and u = 0.5 give 150, which becomes 3
            // after dividing by 50.
            float x = (v[i * 3] + (v[i * 3 + 3] - v[i * 3]) * u) / positionScale;
            float y = (v[i * 3 + 1] + (v[i * 3 + 4] - v[i * 3 + 1]) * u) / positionScale;
            float z = (v[i * 3 + 2] + (v[i * 3 + 5] - v[i * 3 + 2]) * u) / positionScale;
            // negate X only
            bone.setPosX(-x);
            bone.setPosY(y);
            bone.setPosZ(z);
        }
    }

    /** Slerp between two packed quaternions (nlerp when nearly parallel), normalized into {@code out}. */
    private static void slerp(short[] v, int a, int b, float u, float[] out) {
        float ax = v[a] / 32767f, ay = v[a + 1] / 32767f, az = v[a + 2] / 32767f, aw = v[a + 3] / 32767f;
        float bx = v[b] / 32767f, by = v[b + 1] / 32767f, bz = v[b + 2] / 32767f, bw = v[b + 3] / 32767f;
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // q and -q are the same rotation, so flipping b when the dot product is negative makes the
        // blend take the shorter arc.
        if (dot < 0) { bx = -bx; by = -by; bz = -bz; bw = -bw; dot = -dot; }
        float ka, kb;
        // When the quaternions are nearly equal, sin(th) is close to zero and dividing by it is
        // unstable, so linear weights are used and the normalization below fixes the length.
        if (dot > 0.9995f) {
            ka = 1 - u;
            kb = u;
        } else {
            double th = Math.acos(Math.min(1f, dot)), s = Math.sin(th);
            ka = (float) (Math.sin((1 - u) * th) / s);
            kb = (float) (Math.sin(u * th) / s);
        }
        float x = ax * ka + bx * kb, y = ay * ka + by * kb, z = az * ka + bz * kb, w = aw * ka + bw * kb;
        // Normalizing also absorbs the rounding that comes from storing the components as shorts.
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        out[0] = x / n;
        out[1] = y / n;
        out[2] = z / n;
        out[3] = w / n;
    }

    /** Quaternion to X/Y/Z euler angles, with a fallback near gimbal lock. */
    private static void toEuler(float[] q, float[] out) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float m00 = 1 - 2 * (y * y + z * z);
        float m10 = 2 * (x * y + w * z);
        float m20 = 2 * (x * z - w * y);
        float m21 = 2 * (y * z + w * x), m22 = 1 - 2 * (x * x + y * y);
        // The clamp keeps rounding just past ±1 from making asin return NaN.
        float ry = (float) Math.asin(Math.max(-1f, Math.min(1f, -m20)));
        if (Math.abs(m20) < 0.99999f) {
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

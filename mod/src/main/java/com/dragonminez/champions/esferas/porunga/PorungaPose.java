package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Lê as animações do Porunga com Gson e interpola os canais por conta própria,
 * aplicando a pose resultante sobre os ossos do modelo bakeado.
 */
public final class PorungaPose {

    /** O arquivo de animação do Porunga. */
    public static final ResourceLocation FILE = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/dragon/porunga_champions.animation.json");

    /** Chaves de tempo ordenadas e os três valores de cada chave. */
    record Track(float[] times, float[][] values) {
    }

    /** Uma animação inteira: comprimento e um rastro por osso e canal. */
    record Clip(float length, boolean loop, Map<String, Track[]> bones) {
    }

    /**
     * Null with failed unset means not loaded yet. Null with failed set means neither file gave a
     * clip. Only reload() clears both.
     */
    private static Map<String, Clip> clips;
    private static boolean failed;

    private PorungaPose() {
    }

    /** Solta o cache; o próximo acesso relê os arquivos. */
    public static void reload() {
        clips = null;
        failed = false;
    }

    public static final ResourceLocation CENA = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/dragon/porunga_cena_v2.animation.json");

    /** Lê os clipes: o de pose e a CENA. Falha só sem nenhum. */
    static Map<String, Clip> clips() {
        // After a failure this keeps returning null without retrying, so every caller must handle
        // null until reload().
        if (clips != null || failed) {
            return clips;
        }
        Map<String, Clip> all = new HashMap<>();
        // Each file is read on its own: one that fails is logged and skipped while the other still
        // loads. CENA is read second, so its clips replace same-named clips from FILE.
        for (ResourceLocation f : new ResourceLocation[]{FILE, CENA}) {
            try (BufferedReader reader = Minecraft.m_91087_().m_91098_().m_215597_(f)) {
                all.putAll(parse(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception failure) {
                LogUtil.warn(Env.CLIENT, "Porunga animations unavailable ({}): {}", f, failure.toString());
            }
        }
        // Files that parse but hold no animations also count as a failure.
        if (all.isEmpty()) {
            failed = true;
            return null;
        }
        clips = all;
        return clips;
    }

    /** Separa a animação no arquivo em chaves de tempo e valores por osso e canal. */
    static Map<String, Clip> parse(JsonObject root) {
        Map<String, Clip> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> anim : root.getAsJsonObject("animations").entrySet()) {
            JsonObject animation = anim.getValue().getAsJsonObject();
            // Only a JSON boolean true loops. A string value, even "true", leaves the clip
            // non-looping.
            boolean loop = animation.has("loop") && animation.get("loop").isJsonPrimitive()
                    && animation.get("loop").getAsJsonPrimitive().isBoolean() && animation.get("loop").getAsBoolean();
            Map<String, Track[]> bones = new HashMap<>();
            if (animation.has("bones")) {
                for (Map.Entry<String, JsonElement> bone : animation.getAsJsonObject("bones").entrySet()) {
                    JsonObject channels = bone.getValue().getAsJsonObject();
                    // Slot 0 is rotation, 1 position and 2 scale. A channel the bone lacks stays
                    // null, and pose() keeps its rest value.
                    Track[] tracks = new Track[3];
                    String[] names = {"rotation", "position", "scale"};
                    for (int channel = 0; channel < 3; channel++) {
                        if (channels.has(names[channel])) {
                            tracks[channel] = track(channels.getAsJsonObject(names[channel]));
                        }
                    }
                    bones.put(bone.getKey(), tracks);
                }
            }
            // animation_length is required: without it get() returns null, the call throws, and
            // clips() drops the whole file.
            out.put(anim.getKey(), new Clip(animation.get("animation_length").getAsFloat(), loop, bones));
        }
        return out;
    }

    /** Lê um canal: as chaves ordenadas pelo tempo e entregues em {@link Track}. */
    private static Track track(JsonObject keys) {
        // Keys are time strings and are sorted as numbers, since as text "10.0" would come before
        // "2.0". sample() relies on ascending order for its binary search.
        List<Map.Entry<String, JsonElement>> entries = keys.entrySet().stream()
                .sorted((first, second) -> Float.compare(Float.parseFloat(first.getKey()),
                        Float.parseFloat(second.getKey())))
                .toList();
        float[] times = new float[entries.size()];
        float[][] values = new float[entries.size()][3];
        for (int i = 0; i < entries.size(); i++) {
            times[i] = Float.parseFloat(entries.get(i).getKey());
            // Each key must be an array of at least three numbers. Any other form throws, and the
            // file is dropped in clips().
            JsonArray array = entries.get(i).getValue().getAsJsonArray();
            for (int j = 0; j < 3; j++) {
                values[i][j] = array.get(j).getAsFloat();
            }
        }
        return new Track(times, values);
    }

    /** Interpola um canal no tempo, linearmente entre as chaves vizinhas. */
    private static void sample(Track track, float time, float[] out, int at) {
        float[] keyTimes = track.times();
        // Times before the first key or after the last hold the end values, so a single-key track
        // is constant.
        if (time <= keyTimes[0]) {
            System.arraycopy(track.values()[0], 0, out, at, 3);
            return;
        }
        int last = keyTimes.length - 1;
        if (time >= keyTimes[last]) {
            System.arraycopy(track.values()[last], 0, out, at, 3);
            return;
        }
        // binarySearch gives the index on an exact hit, otherwise -(insertion point) - 1.
        int lo = Arrays.binarySearch(keyTimes, time);
        if (lo >= 0) {
            System.arraycopy(track.values()[lo], 0, out, at, 3);
            return;
        }
        // Example: times {0, 1, 2} and time 1.5 give -3, so hi = 2, lo = 1 and frac = 0.5. The
        // clamps above keep lo and hi in range and the divisor positive.
        int hi = -lo - 1;
        lo = hi - 1;
        float frac = (time - keyTimes[lo]) / (keyTimes[hi] - keyTimes[lo]);
        for (int j = 0; j < 3; j++) {
            out[at + j] = track.values()[lo][j]
                    + (track.values()[hi][j] - track.values()[lo][j]) * frac;
        }
    }

    /** Se o clipe existe entre os arquivos lidos. */
    static boolean has(String clip) {
        Map<String, Clip> all = clips();
        return all != null && all.containsKey(clip);
    }

    /**
     * Toda a pose de um clipe no tempo dado: nove números por osso
     * (rotação x/y/z em graus, posição x/y/z em pixels, escala x/y/z), ordem Blockbench.
     */
    static Map<String, float[]> pose(String clip, float time) {
        Map<String, float[]> out = new HashMap<>();
        Map<String, Clip> all = clips();
        if (all == null) {
            return out;
        }
        Clip found = all.get(clip);
        if (found == null) {
            return out;
        }
        // Looping wraps time into [0, length), also for negative time: length 2 and time -0.5 give
        // 1.5. Non-looping clips are clamped by sample() instead.
        if (found.loop() && found.length() > 0) {
            time = ((time % found.length()) + found.length()) % found.length();
        }
        for (Map.Entry<String, Track[]> entry : found.bones().entrySet()) {
            // Rest defaults are no rotation, no offset and unit scale.
            float[] values = {0, 0, 0, 0, 0, 0, 1, 1, 1};
            Track[] tracks = entry.getValue();
            for (int ch = 0; ch < 3; ch++) {
                if (tracks[ch] != null) {
                    sample(tracks[ch], time, values, ch * 3);
                }
            }
            out.put(entry.getKey(), values);
        }
        return out;
    }

    /** Mistura duas poses pesando {@code weight}: 0 = {@code from}, 1 = {@code to}. */
    static Map<String, float[]> blend(Map<String, float[]> from, Map<String, float[]> to, float weight) {
        // At either end the input map itself is returned, not a copy, so callers must not modify
        // the result.
        if (weight <= 0) {
            return from;
        }
        if (weight >= 1) {
            return to;
        }
        Map<String, float[]> out = new HashMap<>(from);
        for (Map.Entry<String, float[]> entry : to.entrySet()) {
            // A bone found only in to blends in from rest.
            float[] fromV = from.getOrDefault(entry.getKey(), new float[]{0, 0, 0, 0, 0, 0, 1, 1, 1});
            float[] toV = entry.getValue();
            float[] result = new float[9];
            for (int i = 0; i < 9; i++) {
                result[i] = fromV[i] + (toV[i] - fromV[i]) * weight;
            }
            out.put(entry.getKey(), result);
        }
        // Osso que o clipe novo não mexe vai do seu estado até o repouso.
        for (Map.Entry<String, float[]> entry : from.entrySet()) {
            if (!to.containsKey(entry.getKey())) {
                float[] fromV = entry.getValue();
                float[] result = new float[9];
                float[] rest = {0, 0, 0, 0, 0, 0, 1, 1, 1};
                for (int i = 0; i < 9; i++) {
                    result[i] = fromV[i] + (rest[i] - fromV[i]) * weight;
                }
                out.put(entry.getKey(), result);
            }
        }
        return out;
    }

    /** Aplica a pose sobre as snapshots iniciais, descendo pelos ossos filhos. */
    static void apply(BakedGeoModel model, Map<String, float[]> pose) {
        for (GeoBone bone : model.topLevelBones()) {
            apply(bone, pose);
        }
    }

    private static void apply(GeoBone bone, Map<String, float[]> pose) {
        BoneSnapshot rest = bone.getInitialSnapshot();
        float[] values = pose.get(bone.getName());
        // Bones missing from the pose go back to their initial snapshot, so nothing from an
        // earlier frame lingers.
        if (values == null) {
            bone.setRotX(rest.getRotX());
            bone.setRotY(rest.getRotY());
            bone.setRotZ(rest.getRotZ());
            bone.setPosX(rest.getOffsetX());
            bone.setPosY(rest.getOffsetY());
            bone.setPosZ(rest.getOffsetZ());
            bone.setScaleX(rest.getScaleX());
            bone.setScaleY(rest.getScaleY());
            bone.setScaleZ(rest.getScaleZ());
        } else {
            // Example: 90 degrees becomes about 1.5708 radians.
            float degToRad = (float) Math.PI / 180F;
            // Rotação x/y entra com sinal trocado; z soma.
            bone.setRotX(rest.getRotX() - values[0] * degToRad);
            bone.setRotY(rest.getRotY() - values[1] * degToRad);
            bone.setRotZ(rest.getRotZ() + values[2] * degToRad);
            // A posição soma ao repouso; a escala é absoluta.
            bone.setPosX(rest.getOffsetX() + values[3]);
            bone.setPosY(rest.getOffsetY() + values[4]);
            bone.setPosZ(rest.getOffsetZ() + values[5]);
            bone.setScaleX(values[6]);
            bone.setScaleY(values[7]);
            bone.setScaleZ(values[8]);
        }
        // Children are applied after their parent, so every bone below the top level is reached.
        for (GeoBone child : bone.getChildBones()) {
            apply(child, pose);
        }
    }
}

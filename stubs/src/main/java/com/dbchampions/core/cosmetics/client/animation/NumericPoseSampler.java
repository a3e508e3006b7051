// Replacement for the core mod's API: bone poses sampled from keyframed animation clips (Bedrock animation JSON).
package com.dbchampions.core.cosmetics.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads {"animations": {clip: {"animation_length": s, "loop": bool, "bones": {bone: {"rotation" |
 * "position" | "scale": [x, y, z] or {time: [x, y, z] or {"post": [x, y, z]}}}}}}}. A sample
 * interpolates linearly between keyframes; a looping clip wraps its time, another holds its last
 * frame. A channel a bone lacks stays at rest (rotation and position 0, scale 1).
 */
public final class NumericPoseSampler {
	public record Vec(double x, double y, double z) {
		static final Vec ZERO = new Vec(0, 0, 0);
		static final Vec ONE = new Vec(1, 1, 1);

		Vec lerp(Vec to, double t) {
			return new Vec(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
		}
	}

	public record BonePose(Vec rotation, Vec position, Vec scale) {
		static final BonePose REST = new BonePose(Vec.ZERO, Vec.ZERO, Vec.ONE);

		BonePose lerp(BonePose to, double t) {
			return new BonePose(rotation.lerp(to.rotation, t), position.lerp(to.position, t), scale.lerp(to.scale, t));
		}
	}

	/** Bone poses by bone name. */
	public record Pose(Map<String, BonePose> bones) {
		public Pose {
			bones = Map.copyOf(bones);
		}

		/** Blends towards {@code other} by weight (0: this pose, 1: the other); a bone missing on one side is at rest there. */
		public Pose mix(Pose other, double weight) {
			double w = Double.isFinite(weight) ? Math.max(0D, Math.min(1D, weight)) : 0D;
			Map<String, BonePose> out = new LinkedHashMap<>();
			for (String bone : bones.keySet()) out.put(bone, null);
			for (String bone : other.bones.keySet()) out.put(bone, null);
			for (String bone : new ArrayList<>(out.keySet())) {
				BonePose a = bones.getOrDefault(bone, BonePose.REST);
				BonePose b = other.bones.getOrDefault(bone, BonePose.REST);
				out.put(bone, a.lerp(b, w));
			}
			return new Pose(out);
		}
	}

	private record Channel(TreeMap<Double, Vec> keys) {
		Vec at(double time, Vec rest) {
			if (keys.isEmpty()) return rest;
			Map.Entry<Double, Vec> lo = keys.floorEntry(time), hi = keys.ceilingEntry(time);
			if (lo == null) return hi.getValue();
			if (hi == null || hi.getKey().equals(lo.getKey())) return lo.getValue();
			return lo.getValue().lerp(hi.getValue(), (time - lo.getKey()) / (hi.getKey() - lo.getKey()));
		}
	}

	private record BoneTrack(Channel rotation, Channel position, Channel scale) {
	}

	private record Clip(double length, boolean loop, Map<String, BoneTrack> bones) {
	}

	private static final NumericPoseSampler EMPTY = new NumericPoseSampler(Map.of());

	private final Map<String, Clip> clips;

	private NumericPoseSampler(Map<String, Clip> clips) {
		this.clips = clips;
	}

	public static NumericPoseSampler empty() {
		return EMPTY;
	}

	/** Reads a cosmetic's animation file; a malformed file throws. */
	public static NumericPoseSampler readAccessory(Reader reader) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		Map<String, Clip> clips = new LinkedHashMap<>();
		JsonObject animations = root.getAsJsonObject("animations");
		if (animations != null) {
			for (Map.Entry<String, JsonElement> a : animations.entrySet()) {
				JsonObject o = a.getValue().getAsJsonObject();
				Map<String, BoneTrack> bones = new LinkedHashMap<>();
				double last = 0D;
				if (o.has("bones")) {
					for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("bones").entrySet()) {
						JsonObject bo = b.getValue().getAsJsonObject();
						BoneTrack t = new BoneTrack(channel(bo.get("rotation")), channel(bo.get("position")),
								channel(bo.get("scale")));
						for (Channel c : List.of(t.rotation, t.position, t.scale))
							if (!c.keys.isEmpty()) last = Math.max(last, c.keys.lastKey());
						bones.put(b.getKey(), t);
					}
				}
				double length = o.has("animation_length") ? o.get("animation_length").getAsDouble() : last;
				boolean loop = o.has("loop") && o.get("loop").isJsonPrimitive() && o.get("loop").getAsJsonPrimitive().isBoolean()
						&& o.get("loop").getAsBoolean();
				clips.put(a.getKey(), new Clip(Math.max(0D, length), loop, bones));
			}
		}
		return new NumericPoseSampler(clips);
	}

	private static Channel channel(JsonElement e) {
		TreeMap<Double, Vec> keys = new TreeMap<>();
		if (e == null || e.isJsonNull()) return new Channel(keys);
		if (e.isJsonArray() || e.isJsonPrimitive()) {
			keys.put(0D, vec(e));
			return new Channel(keys);
		}
		for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet()) {
			JsonElement v = k.getValue();
			if (v.isJsonObject()) v = v.getAsJsonObject().has("post") ? v.getAsJsonObject().get("post") : v.getAsJsonObject().get("pre");
			keys.put(Double.parseDouble(k.getKey()), vec(v));
		}
		return new Channel(keys);
	}

	private static Vec vec(JsonElement e) {
		if (e.isJsonPrimitive()) {
			double d = e.getAsDouble();
			return new Vec(d, d, d);
		}
		JsonArray a = e.getAsJsonArray();
		return new Vec(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
	}

	public Set<String> names() {
		return clips.keySet();
	}

	/** The clip's length in seconds; 0 for an unknown clip. */
	public double length(String clip) {
		Clip c = clips.get(clip);
		return c == null ? 0D : c.length;
	}

	/** The pose at {@code seconds} into the clip; an unknown clip gives an empty pose. */
	public Pose sample(String clip, double seconds) {
		Clip c = clips.get(clip);
		if (c == null) return new Pose(Map.of());
		double t = Double.isFinite(seconds) ? Math.max(0D, seconds) : 0D;
		if (c.length > 0D) t = c.loop ? t % c.length : Math.min(t, c.length);
		Map<String, BonePose> out = new LinkedHashMap<>();
		for (Map.Entry<String, BoneTrack> b : c.bones.entrySet()) {
			BoneTrack k = b.getValue();
			out.put(b.getKey(), new BonePose(k.rotation.at(t, Vec.ZERO), k.position.at(t, Vec.ZERO), k.scale.at(t, Vec.ONE)));
		}
		return new Pose(out);
	}
}

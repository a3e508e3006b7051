/*
 * Schedules animation clips for each entity on layers ordered by priority, along the fight
 * timeline, and adds short additive bone-rotation curves and yaw overrides. Callers use play,
 * stop, cut and face with an entity id and an owner object; layer() keeps each entity's list
 * sorted from highest priority down. Readers such as clipFor, ownsPose and ownsPoseFrom take the
 * first layer whose active segment at FightClock.now() holds a clip. applyAdditive offsets
 * GeckoLib bones, onClientTick prunes finished or orphaned state, and onRenderTick writes the
 * winning facing's yaw onto living bodies, all through static maps.
 */
package com.dragonminez.champions.fight.client;

import com.dragonminez.champions.armas.cliente.ArmasAnimacao;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.DashClashAnimationClient;
import com.dragonminez.champions.client.FlowAnimationClient;
import com.dragonminez.champions.client.GrabAnimationClient;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemClipes;
import com.dragonminez.client.animation.AnimationCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.RawAnimation;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FightAnimator {

    /**
     * Layer priorities: a higher value sorts first and wins in clipFor, and values below EXTERNAL
     * (25) give way when an external animation client owns the pose, so REACTION (10) yields while
     * PURSUIT (30) does not.
     */
    public static final int REACTION = 10;
    
    public static final int PURSUIT = 30;
    public static final int VANISH  = 32;
    
    /**
     * FLOW and CLASH are equal, and layer() removes only strictly lower priorities, so layers at
     * 40 can coexist.
     */
    public static final int FLOW = 40; 
    public static final int CLASH = 40;
    
    public static final int EXTERNAL = 25;

    /**
     * Immutable clip description; each modifier returns a copy with one field changed, and from
     * defaults to 0.
     */
    public record Clip(RawAnimation animation, int transition, String name, float speed, boolean additive, float from) {

        public Clip(RawAnimation animation, int transition, String name, float speed, boolean additive) {
            this(animation, transition, name, speed, additive, 0f);
        }

        public Clip(RawAnimation animation, int transition, String name) { this(animation, transition, name, 1f, false); }

        /**
         * Replaces the speed rather than multiplying it, so faster(2f).faster(1.5f) ends at 1.5.
         */
        public Clip faster(float speed) {
            return new Clip(animation, transition, name, speed, additive, from);
        }

        public Clip withAdditive() { return new Clip(animation, transition, name, speed, true, from); }

        /**
         * Negative starts are clamped, so at(-3f) gives from 0.
         */
        public Clip at(float from) { return new Clip(animation, transition, name, speed, additive, Math.max(0f, from)); }
    }

    /**
     * Each keys row is a time followed by x, y, z for every bone, so it needs 1 + 3 * bones.length
     * floats; rows are read in time order, and the last row's time is the duration.
     */
    public record Additive(String[] bones, float[][] keys) {

        public float duration() { return keys[keys.length - 1][0]; }

        /**
         * Returns zeros outside the open range from the first key time to the duration; with a
         * single row every t falls outside.
         */
        public float[] sample(float t) {
            float[] out = new float[bones.length * 3];
            if (t <= keys[0][0] || t >= duration()) return out;
            int i = 0;
            while (i < keys.length - 2 && keys[i + 1][0] <= t) i++;
            float[] a = keys[i];
            float[] b = keys[i + 1];
            // The floor avoids dividing by zero when two rows share a time.
            float u = (t - a[0]) / Math.max(1e-4f, b[0] - a[0]);
            // The first segment is linear and later ones use smoothstep; in the t = 2.5 example u
            // = 0.25 becomes 0.0625 * 2.5 = 0.15625.
            u = i == 0 ? u : u * u * (3f - 2f * u);
            for (int k = 0; k < out.length; k++) out[k] = a[k + 1] + (b[k + 1] - a[k + 1]) * u;
            return out;
        }
    }

    /**
     * One curve started at timeline time at, with its values multiplied by scale.
     */
    private record Add(float at, Additive curve, float scale) {}

    /**
     * written maps a bone name to {rotX, rotY, rotZ as left after writing, offX, offY, offZ}, so
     * the next frame can tell whether the bone still holds this offset; idle counts ticks with no
     * curves left but offsets still recorded.
     */
    private static final class AddState {
        final List<Add> adds = new ArrayList<>();
        final Map<String, float[]> written = new HashMap<>();
        long idle;
    }
    /**
     * A null clip marks a stop point on the layer's timeline.
     */
    private record Seg(float at, Clip clip) {}
    /**
     * Active while from <= t <= to, inclusive at both ends.
     */
    private record Facing(float from, float to, Supplier<Float> yaw) {}

    private static final class Layer {
        final Object owner;
        final int priority;
        final List<Seg> segs = new ArrayList<>();
        final List<Facing> facings = new ArrayList<>();

        Layer(Object owner, int priority) { this.owner = owner; this.priority = priority; }

        /**
         * Returns the last segment in insertion order whose start is not after t, so a segment
         * added later wins even if it starts earlier; null when none has started.
         */
        Seg active(float t) {
            Seg found = null;
            for (Seg s : segs) if (s.at() <= t) found = s;
            return found;
        }

        /**
         * True if a clip is playing at at or any clip is scheduled after it; a layer that only
         * stops from at onward does not block.
         */
        boolean blocks(float at) {
            Seg s = active(at);
            if (s != null && s.clip() != null) return true;
            for (Seg x : segs) if (x.at() > at && x.clip() != null) return true;
            return false;
        }

        /**
         * With segments, the last one must be a stop that began more than one tick before t (stop
         * at 10, t = 11.5: 10 < 10.5) and every facing must have ended.
         */
        boolean finished(float t) {
            if (segs.isEmpty()) return facings.stream().allMatch(f -> f.to() < t);
            Seg last = segs.get(segs.size() - 1);
            return last.clip() == null && last.at() < t - 1f && facings.stream().allMatch(f -> f.to() < t);
        }
    }

    /**
     * Each entity id's list is kept in descending priority by layer(), so iteration order is also
     * precedence order.
     */
    private static final Map<Integer, List<Layer>> LAYERS = new HashMap<>();
    private static final Map<Integer, AddState> ADDS = new HashMap<>();
    /**
     * additive() drops the oldest curve once a fourth is added.
     */
    private static final int MAX_ADDS = 3;
    /** Bodies that live only on the client (not in the level): housekeeping keeps their state. */
    private static final Set<Integer> SO_CLIENTE = new HashSet<>();

    /**
     * CopyOnWriteArrayList lets the list returned by animationFiles() be iterated while files are
     * being registered.
     */
    private static final List<ResourceLocation> FILES = new CopyOnWriteArrayList<>();

    private FightAnimator() {}

    /**
     * Null and repeated files are ignored, so each file appears once, in registration order.
     */
    public static void registerAnimations(ResourceLocation file) {
        if (file != null && !FILES.contains(file)) FILES.add(file);
    }

    public static List<ResourceLocation> animationFiles() { return FILES; }

    /**
     * Keyed by array identity, so a cache hit needs the very same base array instance; the whole
     * cache is emptied whenever the number of registered files changes.
     */
    private static final Map<ResourceLocation[], ResourceLocation[]> WITH = new IdentityHashMap<>();
    /**
     * Starts at -1 so the first call always resets the cache.
     */
    private static int withSize = -1;

    /**
     * Returns base itself when no extra files are registered; otherwise a cached array with base's
     * entries first, followed by every registered file not already present.
     */
    public static ResourceLocation[] withFiles(ResourceLocation[] base) {
        if (base == null || FILES.isEmpty()) return base;
        synchronized (WITH) {
            if (withSize != FILES.size()) {
                WITH.clear();
                withSize = FILES.size();
            }
            return WITH.computeIfAbsent(base, b -> {
                List<ResourceLocation> all = new ArrayList<>(Arrays.asList(b));
                for (ResourceLocation f : FILES) if (!all.contains(f)) all.add(f);
                return all.toArray(new ResourceLocation[0]);
            });
        }
    }

    /**
     * A looping clip comes from AnimationCache.getLoop, any other from getPlayAndHold; speed is 1
     * and the clip is not additive.
     */
    public static Clip clip(String name, boolean loop, int transition) {
        return new Clip(loop ? AnimationCache.getLoop(name) : AnimationCache.getPlayAndHold(name), transition, name);
    }

    public static Clip hold(String name, int transition) { return clip(name, false, transition); }

    public static Clip loop(String name, int transition) { return clip(name, true, transition); }

    /**
     * When a higher-priority layer blocks at, layer() returns a Layer that is not stored in
     * LAYERS, so the segment is discarded.
     */
    public static void play(int entityId, Object owner, int priority, float at, Clip clip) {
        layer(entityId, owner, priority, at).segs.add(new Seg(at, clip));
    }

    /**
     * Does nothing if owner has no layer on this entity.
     */
    public static void stop(int entityId, Object owner, float at) {
        Layer l = find(entityId, owner);
        if (l != null) l.segs.add(new Seg(at, null));
    }

    /**
     * Removes only segments starting strictly after from; one starting exactly at from stays.
     */
    public static void cut(int entityId, Object owner, float from) {
        Layer l = find(entityId, owner);
        if (l != null) l.segs.removeIf(s -> s.at() > from);
    }

    /**
     * Follows the same blocking rule as play, so a blocked facing is dropped.
     */
    public static void face(int entityId, Object owner, int priority, float from, float to, Supplier<Float> yaw) {
        layer(entityId, owner, priority, from).facings.add(new Facing(from, to, yaw));
    }

    /**
     * Affects every layer at or above priority: later segments are removed, a stop is added at at,
     * and facings are shortened to end at at but never before their own start, so 5..20 with at =
     * 12 becomes 5..12 and with at = 3 becomes 5..5.
     */
    public static void stopFrom(int entityId, int priority, float at) {
        List<Layer> list = LAYERS.get(entityId);
        if (list == null) return;
        for (Layer l : list) {
            if (l.priority < priority) continue;
            l.segs.removeIf(x -> x.at() > at);
            l.segs.add(new Seg(at, null));
            l.facings.replaceAll(f -> f.to() > at ? new Facing(f.from(), Math.max(f.from(), at), f.yaw()) : f);
        }
    }

    /**
     * Shortens one owner's facings with the same clamp as stopFrom but leaves its segments alone.
     */
    public static void unface(int entityId, Object owner, float at) {
        Layer l = find(entityId, owner);
        if (l != null) l.facings.replaceAll(f -> f.to() > at ? new Facing(f.from(), Math.max(f.from(), at), f.yaw()) : f);
    }

    /**
     * Removes owner's layers from every entity, matching by equals, and drops entities left with
     * no layers.
     */
    public static void release(Object owner) {
        Iterator<List<Layer>> it = LAYERS.values().iterator();
        while (it.hasNext()) {
            List<Layer> list = it.next();
            list.removeIf(l -> l.owner.equals(owner));
            if (list.isEmpty()) it.remove();
        }
    }

    /**
     * The client-only marks and registered files are kept.
     */
    public static void clear() {
        LAYERS.clear();
        ADDS.clear();
    }

    /**
     * Marks a client-only body (a stand-in the level does not list) so its layers and additive curves
     * survive the tick housekeeping; false unmarks it and lets them go with the next tick.
     */
    public static void manterSoCliente(int entityId, boolean manter) {
        if (manter) SO_CLIENTE.add(entityId);
        else SO_CLIENTE.remove(entityId);
    }

    /**
     * A null curve or a zero scale adds nothing.
     */
    public static void additive(int entityId, float at, Additive curve, float scale) {
        if (curve == null || scale == 0f) return;
        var list = ADDS.computeIfAbsent(entityId, k -> new AddState()).adds;
        list.add(new Add(at, curve, scale));
        while (list.size() > MAX_ADDS) list.remove(0);
    }

    /**
     * LinhagemClipes.aplicar runs even when applyAdditive0 returns early.
     */
    public static void applyAdditive(Entity entity, AnimationProcessor<?> processor, float partialTick) {
        applyAdditive0(entity, processor, partialTick);
        LinhagemClipes.aplicar(entity, processor, partialTick);
    }

    private static void applyAdditive0(Entity entity, AnimationProcessor<?> processor, float partialTick) {
        if (entity == null || processor == null || ADDS.isEmpty()) return;
        AddState st = ADDS.get(entity.m_19879_());
        if (st == null) return;
        Clip playing = clipFor(entity);
        // When a full clip or an external client owns the pose, no new offsets are summed, but the
        // loop below still removes last frame's offsets.
        boolean owned = (playing != null && !playing.additive()) || externalOwns(entity);
        float t = FightClock.tick() + partialTick;

        Map<String, float[]> extra = new HashMap<>();
        // Overlapping curves on the same bone add together; the degrees-to-radians factor and
        // scale are applied per curve.
        if (!owned) for (Add a : st.adds) {
            float u = t - a.at();
            if (u <= 0f || u >= a.curve().duration()) continue;
            float[] v = a.curve().sample(u);
            String[] bones = a.curve().bones();
            // curve values are in degrees
            float k = a.scale() * 0.017453292F;
            for (int i = 0; i < bones.length; i++) {
                float[] e = extra.computeIfAbsent(bones[i], b -> new float[3]);
                e[0] += v[i * 3] * k;
                e[1] += v[i * 3 + 1] * k;
                e[2] += v[i * 3 + 2] * k;
            }
        }

        // Including bones written last frame ensures a bone that dropped out of every curve gets
        // its old offset undone.
        Set<String> bones = new HashSet<>(extra.keySet()); bones.addAll(st.written.keySet());
        for (String name : bones) {
            CoreGeoBone bone = processor.getBone(name);
            // A bone this processor lacks is forgotten so it is not retried.
            if (bone == null) { st.written.remove(name); continue; }
            float[] e = extra.getOrDefault(name, ZERO3);
            float[] w = st.written.get(name);
            float bx = bone.getRotX(), by = bone.getRotY(), bz = bone.getRotZ();
            // undo last frame's offset if the bone was not re-posed since
            if (w != null && bx == w[0] && by == w[1] && bz == w[2]) { bx -= w[3]; by -= w[4]; bz -= w[5]; }
            bone.setRotX(bx + e[0]);
            bone.setRotY(by + e[1]);
            bone.setRotZ(bz + e[2]);
            // ZERO3 is compared by identity to mean "no offset this frame"; dropping the entry
            // keeps the next frame from subtracting again.
            if (e == ZERO3) { st.written.remove(name); }
            else st.written.put(name, new float[]{bone.getRotX(), bone.getRotY(), bone.getRotZ(), e[0], e[1], e[2]});
        }
    }

    /**
     * Shared and only ever read, so getOrDefault can hand it out without copying.
     */
    private static final float[] ZERO3 = new float[3];
    /**
     * Minimum top priority for ownsPose to claim the pose without help from ArmasAnimacao.
     */
    public static final int PRESENTATION = 7;

    public static void clearAdditive(int entityId) { ADDS.remove(entityId); }

    private static Layer find(int entityId, Object owner) {
        List<Layer> list = LAYERS.get(entityId);
        if (list == null) return null;
        for (Layer l : list) if (l.owner.equals(owner)) return l;
        return null;
    }

    /**
     * An existing owner's layer is reused as is, keeping its old priority. For a new owner, a
     * blocking higher-priority layer yields a detached Layer; otherwise every strictly
     * lower-priority layer is discarded with its facings, so a new owner at 30 removes an existing
     * owner at 10.
     */
    private static Layer layer(int entityId, Object owner, int priority, float at) {
        List<Layer> list = LAYERS.computeIfAbsent(entityId, k -> new ArrayList<>());
        Layer l = find(entityId, owner);
        if (l == null) {
            for (Layer o : list)
                if (o.priority > priority && o.blocks(at)) return new Layer(owner, priority);
            l = new Layer(owner, priority);
            list.removeIf(o -> o.priority < priority);
            list.add(l);
            list.sort((x, y) -> Integer.compare(y.priority, x.priority));
        }
        return l;
    }

    /**
     * A layer whose active segment is a stop is skipped, so a lower layer's clip can show through
     * it.
     */
    public static Clip clipFor(Entity entity) {
        if (entity == null) return null;
        List<Layer> list = LAYERS.get(entity.m_19879_());
        if (list == null) return null;
        float t = FightClock.now();
        for (Layer l : list) {
            Seg s = l.active(t);
            if (s == null || s.clip() == null) continue;

            if (l.priority < EXTERNAL && externalOwns(entity)) return null;
            return s.clip();
        }
        return null;
    }

    /**
     * Any exception or linkage failure from these clients counts as not owning.
     */
    public static boolean externalOwns(Entity entity) {
        try {
            return ChampionsCinematicClientState.ownsPose(entity)
                    || FlowAnimationClient.ownsPose(entity)
                    || DashClashAnimationClient.ownsPose(entity)
                    || GrabAnimationClient.clipFor(entity) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * A layer at priority 5 owns the pose only if ArmasAnimacao.donoDaPose agrees.
     */
    public static boolean ownsPose(Entity entity) {
        return clipFor(entity) != null
                && (topPriority(entity) >= PRESENTATION || ArmasAnimacao.donoDaPose(entity));
    }

    /**
     * Returns -1 when no layer has a clip playing; unlike clipFor, it ignores external ownership.
     */
    private static int topPriority(Entity entity) {
        List<Layer> list = LAYERS.get(entity.m_19879_());
        if (list == null) return -1;
        float t = FightClock.now();
        for (Layer l : list) {
            Seg s = l.active(t);
            if (s != null && s.clip() != null) return l.priority;
        }
        return -1;
    }

    /**
     * Ignores external ownership and counts only layers at or above minPriority.
     */
    public static boolean ownsPoseFrom(Entity entity, int minPriority) {
        if (entity == null) return false;
        List<Layer> list = LAYERS.get(entity.m_19879_());
        if (list == null) return false;
        float t = FightClock.now();
        for (Layer l : list) {
            if (l.priority < minPriority) continue;
            Seg s = l.active(t);
            if (s != null && s.clip() != null) return true;
        }
        return false;
    }

    public static String clipName(Entity entity) {
        Clip c = clipFor(entity);
        return c == null ? null : c.name();
    }

    public static boolean has(int entityId, Object owner) { return find(entityId, owner) != null; }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase and skips all work when both maps are empty; a
        // missing level wipes both maps.
        if (event.phase != TickEvent.Phase.END || (LAYERS.isEmpty() && ADDS.isEmpty())) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) { clear(); return; }
        float t = FightClock.tick();
        var it = LAYERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, List<Layer>> e = it.next();
            Entity entity = level.m_6815_(e.getKey());
            // An entity missing from the level and not marked client-only loses all its layers at
            // once.
            boolean sumiu = entity == null && !SO_CLIENTE.contains(e.getKey());
            e.getValue().removeIf(l -> sumiu || l.finished(t));
            if (e.getValue().isEmpty()) it.remove();
        }
        Iterator<Map.Entry<Integer, AddState>> it2 = ADDS.entrySet().iterator();
        while (it2.hasNext()) {
            var e = it2.next();
            var st = e.getValue();
            if (level.m_6815_(e.getKey()) == null && !SO_CLIENTE.contains(e.getKey())) { it2.remove(); continue; }
            // A curve is kept one tick past its end before being dropped.
            st.adds.removeIf(a -> t - a.at() > a.curve().duration() + 1f);
            // Offsets still recorded keep the state alive until idle exceeds 2, giving
            // applyAdditive frames to undo them.
            if (st.adds.isEmpty() && (st.written.isEmpty() || ++st.idle > 2L)) it2.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Uses the START phase with renderTickTime added, so facings are sampled at the fraction
        // of the tick being drawn.
        if (event.phase != TickEvent.Phase.START || LAYERS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        float t = FightClock.tick() + event.renderTickTime;
        for (Map.Entry<Integer, List<Layer>> e : LAYERS.entrySet()) {
            // Only living bodies found in the level are turned; client-only bodies are skipped
            // here.
            if (!(level.m_6815_(e.getKey()) instanceof LivingEntity body)) continue;
            Facing active = null;
            // highest-priority layer with an active facing wins
            for (Layer l : e.getValue()) {
                for (Facing f : l.facings)
                    if (f.from() <= t && t <= f.to()) active = f;
                if (active != null) break;
            }
            if (active == null) continue;

            Float yaw = active.yaw().get();
            // A null or non-finite yaw from the supplier leaves the body untouched for this frame.
            if (yaw == null || !Float.isFinite(yaw)) continue;
            body.m_5618_(yaw);
            body.f_20884_ = yaw;
            // The local player only gets the first two writes; other bodies also get the second
            // yaw pair, and m_146926_ and f_19860_ are set to zero.
            if (body != mc.f_91074_) {
                body.m_5616_(yaw);
                body.f_20886_ = yaw;
                body.m_146926_(0f);
                body.f_19860_ = 0f;
            }
        }
    }

}

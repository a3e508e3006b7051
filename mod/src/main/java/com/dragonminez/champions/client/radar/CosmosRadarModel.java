package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.cosmos.CosmosDominionRelation;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.client.util.KeyBinds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Radar data, rebuilt when the live snapshot or the catalog changes and measured
 * every client tick. Contacts live in parallel arrays, valid only below {@link #n};
 * distances are recomputed every tick from the live player position.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosRadarModel {
    /**
     * Bit flags combined into flags[]; each value is a distinct power of two.
     */
    static final int DISCOVERED = 1;
    static final int LANDABLE = 2;
    static final int ASTEROID = 4;
    static final int DESTROYING = 8;
    static final int OWN = 16;
    static final int STAR = 32;
    static final int MOON = 64;
    static final int GAS = 128;
    static final int RINGED = 256;
    static final int ENTERABLE = 512;
    /** Ticks between catalog page requests. */
    static final int CATALOG_EVERY = 600;
    /** Minimum closing speed passed to the ETA calculation. */
    static final double ETA_MIN_SPEED = 0.5;
    /** Per-tick movement above which a sample is treated as a jump, not as speed. */
    private static final double TELEPORT = 400.0;

    enum Mode {
        NONE,
        AUTO,
        LOCKED,
        ROUTE
    }

    final static CosmosRadarModel INSTANCE = new CosmosRadarModel();

    // --- contact columns, parallel arrays indexed 0..n-1 --------------------------
    int n;
    String[] ids = new String[0];
    CosmosBodyStateS2C[] bodies = new CosmosBodyStateS2C[0];
    double[] x = new double[0], y = new double[0], z = new double[0];
    double[] radius = new double[0];
    double[] entry = new double[0];
    /** Player-to-centre distance this tick. */
    double[] dist = new double[0];
    /** Player-to-surface distance this tick (what the auto target is chosen by). */
    double[] surf = new double[0];
    int[] color = new int[0];
    int[] flags = new int[0];
    /** Contact indices sorted far to near. */
    int[] order = new int[0];
    /**
     * Rank among discovered non-asteroid bodies, near to far (0 = nearest);
     * undiscovered bodies count down from -1, asteroids get {@link Integer#MAX_VALUE}.
     */
    int[] nearRank = new int[0];
    float[] sx = new float[0], sy = new float[0];
    String[] names = new String[0];

    private boolean[] eligible = new boolean[0];
    private final Map<String, Integer> index = new HashMap<>();

    private List<CosmosBodyStateS2C> lastSnapshot;
    private int lastCatalog = -1;

    // --- focus and motion ---------------------------------------------------------
    int target = -1;
    Mode mode = Mode.NONE;
    String targetId = "";
    private String autoId = "";
    /** Closing speed toward the target. */
    double closing;
    /** Distance to the target circle. Equals {@link #surf} except for a ROUTE target. */
    double remaining;
    long eta = -1L;
    private double lastTargetDist = Double.NaN;
    double speed;
    private double lastPx, lastPy, lastPz;
    private boolean hasLast;

    double rangeStep;
    int ticks;
    int targetSince;
    private String levelAsked = "";
    float alpha, alphaPrev;
    // --- focus cycle --------------------------------------------------------------
    private String[] cycle = new String[0];
    private double[] cycleAngle = new double[0];
    private int cycleN;
    private long cycleAt = Long.MIN_VALUE / 4L;

    private CosmosRadarModel() {
    }

    public static CosmosRadarModel get() {
        return INSTANCE;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END)
            return;
        // Runs only in the END phase, so once per client tick.
        INSTANCE.tick(Minecraft.m_91087_());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        INSTANCE.reset();
        // Alpha is zeroed so the HUD does not fade out from its old value after the next login.
        INSTANCE.alphaPrev = INSTANCE.alpha = 0f;
    }

    void tick(Minecraft mc) {
        alphaPrev = alpha;
        boolean space = mc.f_91074_ != null && mc.f_91073_ != null && CosmosNavigationClient.inSpace();
        boolean next = false;
        boolean clear = false;
        // Every queued press is consumed; several presses within one tick count as one.
        while (KeyBinds.COSMOS_FOCUS_NEXT.m_90859_())
            next = true;
        while (KeyBinds.COSMOS_FOCUS_CLEAR.m_90859_())
            clear = true;

        boolean show = space && CosmosRadarHud.enabled();
        // Moves 0.20 per tick, so a full fade in or out takes 5 ticks. Alpha keeps fading even
        // when out of space, because this runs before the early return.
        alpha = show ? Math.min(1f, alpha + 0.20f) : Math.max(0f, alpha - 0.20f);
        if (!space) {
            // Resets only when there is state to drop, not on every tick spent outside space.
            if (n > 0 || target >= 0)
                reset();
            return;
        }
        ticks++;
        if (clear)
            ChampionsCosmosClientState.clearFocus();

        // Contacts rebuild only when the live snapshot or the catalog actually changed.
        List<CosmosBodyStateS2C> snapshot = ChampionsCosmosClientState.snapshot();
        // The snapshot is compared by reference, so any new list from the client state triggers a
        // rebuild.
        if (snapshot != lastSnapshot || CosmosRadarCatalog.version() != lastCatalog)
            rebuild(snapshot);

        // Measured from the live player position (body centre height) every tick.
        double px = mc.f_91074_.m_20185_();
        double py = mc.f_91074_.m_20186_() + mc.f_91074_.m_20206_() * 0.5;
        double pz = mc.f_91074_.m_20189_();
        measure(px, py, pz);

        // Focus cycling runs after measure() and before pickTarget(), so a new focus becomes the
        // target in the same tick.
        if (next)
            cycleNext(mc);
        // pickTarget() reads surf, so it must follow measure().
        pickTarget();
        motion(px, py, pz);

        // Range step chosen from the player speed and the target distance.
        double wanted = Math.max(200, speed * 8);
        // With speed 50 and a target 3000 away: max(200, 400) = 400, then 3000 * 1.12 = 3360. With
        // no target the floor is 2000.
        wanted = Math.max(wanted, target >= 0 ? dist[target] * 1.12 : 2000);
        rangeStep = RadarMath.chooseRange(rangeStep, wanted);

        long time = mc.f_91073_.m_46467_();
        CosmosRadarCatalog.refresh(time, CATALOG_EVERY);
        // A known landable target without a level yet: ask for the catalog soon, once per target.
        if (target >= 0 && (flags[target] & (DISCOVERED | LANDABLE)) == (DISCOVERED | LANDABLE)
                && CosmosRadarCatalog.level(targetId) == 0 && !targetId.equals(levelAsked)) {
            // levelAsked allows only one early request per target id, even if the level never
            // arrives.
            levelAsked = targetId;
            CosmosRadarCatalog.refreshSoon(time, 20, CATALOG_EVERY);
        }

        CosmosRadarHud.afterModelTick(this);
    }

    private void reset() {
        n = 0;
        index.clear();
        lastSnapshot = null;
        lastCatalog = -1;
        target = -1;
        mode = Mode.NONE;
        targetId = autoId = levelAsked = "";
        remaining = 0;
        closing = 0;
        eta = -1L;
        lastTargetDist = Double.NaN;
        hasLast = false;
        speed = 0;
        rangeStep = 0;
        cycleN = 0;
        ticks = 0;
    }

    private void ensure(int capacity) {
        if (ids.length >= capacity)
            return;
        // Grows to at least double, with a minimum of 64. Every column must be grown here together
        // to stay parallel.
        int c = Math.max(capacity, Math.max(64, ids.length * 2));
        ids = Arrays.copyOf(ids, c);
        bodies = Arrays.copyOf(bodies, c);
        names = Arrays.copyOf(names, c);
        x = Arrays.copyOf(x, c);
        y = Arrays.copyOf(y, c);
        z = Arrays.copyOf(z, c);
        radius = Arrays.copyOf(radius, c);
        entry = Arrays.copyOf(entry, c);
        dist = Arrays.copyOf(dist, c);
        surf = Arrays.copyOf(surf, c);
        color = Arrays.copyOf(color, c);
        flags = Arrays.copyOf(flags, c);
        order = Arrays.copyOf(order, c);
        nearRank = Arrays.copyOf(nearRank, c);
        sx = Arrays.copyOf(sx, c);
        sy = Arrays.copyOf(sy, c);
        eligible = Arrays.copyOf(eligible, c);
    }

    /**
     * Rebuilds the contact columns: the live snapshot first, then catalogued bodies
     * not already present. Only bodies that
     * {@link ChampionsCosmosClientState#selectable} accepts are added.
     */
    private void rebuild(List<CosmosBodyStateS2C> snapshot) {
        index.clear();
        n = 0;
        for (CosmosBodyStateS2C b : snapshot)
            add(b);
        for (CosmosBodyStateS2C b : CosmosRadarCatalog.bodies())
            add(b);
        for (int i = 0; i < n; i++)
            order[i] = i;
        lastSnapshot = snapshot;
        lastCatalog = CosmosRadarCatalog.version();
        Integer t = index.get(targetId);
        // The target is found again by id, because its index may have moved.
        target = t == null ? -1 : t;
    }

    private void add(CosmosBodyStateS2C b) {
        // Snapshot bodies are added first, so they win over a catalog entry with the same id.
        if (!ChampionsCosmosClientState.selectable(b) || index.containsKey(b.bodyId()))
            return;
        ensure(n + 1);
        int i = n++;
        ids[i] = b.bodyId();
        bodies[i] = b;
        x[i] = b.x();
        y[i] = b.y();
        z[i] = b.z();
        radius[i] = b.radius();
        // The entry radius is never smaller than the body radius.
        entry[i] = Math.max(b.radius(), b.entryRadius());
        int f = 0;
        if (b.discovered())
            f |= DISCOVERED;
        if (b.landable())
            f |= LANDABLE;
        if (b.state().destructive())
            f |= DESTROYING;
        if (b.state().enterable())
            f |= ENTERABLE;
        if (b.dominionRelation() == CosmosDominionRelation.OWN)
            f |= OWN;
        switch (b.kind()) {
            case ASTEROID -> f |= ASTEROID;
            case STAR -> f |= STAR;
            case MOON -> f |= MOON;
            case GAS_GIANT -> f |= GAS;
            case RINGED_PLANET -> f |= RINGED;
        }
        flags[i] = f;
        // Computed once per rebuild, not per frame.
        color[i] = RadarScope.colorOf(b);
        // Names are stored only for discovered non-asteroid bodies; other entries are null.
        names[i] = (f & ASTEROID) == 0 && b.discovered() ? CosmosRadarCatalog.name(b) : null;
        index.put(b.bodyId(), i);
    }

    /** Distances for this tick, then the far-to-near order and the nearness ranks. */
    private void measure(double px, double py, double pz) {
        for (int i = 0; i < n; i++) {
            double dx = x[i] - px, dy = y[i] - py, dz = z[i] - pz;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            dist[i] = d;
            double edge = (flags[i] & LANDABLE) != 0 ? entry[i] : radius[i];
            // Clamped to 0 once the player is inside the edge.
            surf[i] = Math.max(0, d - edge);
        }
        // Insertion sort far-to-near, starting from the previous tick's order, so
        // little moves between ticks.
        for (int a = 1; a < n; a++) {
            int v = order[a];
            double dv = dist[v];
            int b = a - 1;
            // The strict comparison leaves equal distances in their previous relative order.
            while (b >= 0 && dist[order[b]] < dv) {
                order[b + 1] = order[b];
                b--;
            }
            order[b + 1] = v;
        }
        // Walking the far-to-near order backwards visits bodies nearest-first.
        int rank = 0, unknown = -1;
        for (int o = n - 1; o >= 0; o--) {
            int i = order[o];
            int f = flags[i] & (DISCOVERED | ASTEROID);
            // Nearest-first, discovered A, undiscovered U, discovered B and asteroid R get 0, -1,
            // 1 and MAX_VALUE.
            nearRank[i] = f == DISCOVERED ? rank++ : f == 0 ? unknown-- : Integer.MAX_VALUE;
        }
    }

    /**
     * Target with priorities: the active route first, then the focused body, then
     * the nearest known body by surface distance.
     */
    private void pickTarget() {
        int t = -1;
        Mode md = Mode.NONE;
        String route = CosmosNavigationClient.active() ? CosmosNavigationClient.routeBody() : "";
        if (!route.isEmpty()) {
            Integer i = index.get(route);
            if (i != null) {
                t = i;
                md = Mode.ROUTE;
            }
        }
        String focus = ChampionsCosmosClientState.focusBody();
        if (t < 0 && !focus.isEmpty()) {
            Integer i = index.get(focus);
            // The focused body is only taken by its own id, and only while it is a
            // discovered non-asteroid contact.
            if (i != null && (flags[i] & (DISCOVERED | ASTEROID)) == DISCOVERED) {
                t = i;
                md = Mode.LOCKED;
            }
        }
        if (t < 0) {
            for (int i = 0; i < n; i++)
                eligible[i] = (flags[i] & (DISCOVERED | ASTEROID)) == DISCOVERED;
            Integer current = index.get(autoId);
            t = RadarMath.pickNearest(surf, eligible, n, current == null ? -1 : current);
            if (t >= 0) {
                md = Mode.AUTO;
                autoId = ids[t];
            }
        }
        String id = t >= 0 ? ids[t] : "";
        // A mode change alone restarts targetSince but keeps the closing-speed history. A new id
        // resets both.
        if (!id.equals(targetId) || md != mode) {
            if (!id.equals(targetId)) {
                closing = 0;
                lastTargetDist = Double.NaN;
            }
            targetSince = ticks;
        }
        target = t;
        mode = md;
        targetId = id;
    }

    /** Smoothed player speed, closing speed toward the target and the ETA derived from it. */
    private void motion(double px, double py, double pz) {
        if (hasLast) {
            double dx = px - lastPx, dy = py - lastPy, dz = pz - lastPz;
            double step = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A jump is never a speed: above the per-tick ceiling the sample is a
            // discontinuity, so the smoothing restarts from it.
            if (step > TELEPORT) {
                speed = 0;
                lastTargetDist = Double.NaN;
                closing = 0;
            } else
                speed += (step * 20.0 - speed) * 0.30;
        }
        lastPx = px;
        lastPy = py;
        lastPz = pz;
        hasLast = true;

        if (target < 0) {
            eta = -1L;
            remaining = 0;
            return;
        }
        // A route target takes its speed and remaining distance from the navigation client.
        if (mode == Mode.ROUTE) {
            closing = CosmosNavigationClient.routeSpeed();
            remaining = CosmosNavigationClient.remaining();
        } else {
            double d = dist[target];
            if (!Double.isNaN(lastTargetDist) && Math.abs(lastTargetDist - d) <= TELEPORT)
                closing += ((lastTargetDist - d) * 20.0 - closing) * 0.30;
            remaining = surf[target];
        }
        // Recorded in ROUTE mode too, so switching back to another mode has a sample to compare
        // against.
        lastTargetDist = dist[target];
        eta = RadarMath.etaSeconds(remaining, closing, ETA_MIN_SPEED);
    }

    /**
     * Moves the focus to the next known body, ordered by angle from the camera's look
     * direction. A press within 60 ticks of the previous one continues the current
     * order; otherwise the order is rebuilt and the first body is picked.
     */
    private void cycleNext(Minecraft mc) {
        long now = mc.f_91073_.m_46467_();
        // cycleAt starts at Long.MIN_VALUE / 4 so this subtraction cannot overflow and the first
        // press is always fresh.
        boolean fresh = now - cycleAt > 60 || cycleN == 0;
        cycleAt = now;
        if (fresh) {
            // Order by angle from the camera's look direction.
            Vector3f lv = mc.f_91063_.m_109153_().m_253058_();
            Vec3 look = new Vec3(lv.x(), lv.y(), lv.z());
            double px = mc.f_91074_.m_20185_(), py = mc.f_91074_.m_20186_() + mc.f_91074_.m_20206_() * 0.5, pz = mc.f_91074_.m_20189_();
            if (cycle.length < n) {
                cycle = new String[Math.max(16, n)];
                cycleAngle = new double[cycle.length];
            }
            cycleN = 0;
            for (int i = 0; i < n; i++) {
                if ((flags[i] & (DISCOVERED | ASTEROID)) != DISCOVERED)
                    continue;
                double a = RadarMath.angleTo(look.f_82479_, look.f_82480_, look.f_82481_,
                        x[i] - px, y[i] - py, z[i] - pz);
                int j = cycleN++;
                // Insertion by ascending angle, so cycle[0] is the body closest to the look
                // direction.
                while (j > 0 && cycleAngle[j - 1] > a) {
                    cycle[j] = cycle[j - 1];
                    cycleAngle[j] = cycleAngle[j - 1];
                    j--;
                }
                // Ids, not indices, are stored, so the order stays usable across rebuilds within
                // the 60-tick window.
                cycle[j] = ids[i];
                cycleAngle[j] = a;
            }
        }
        if (cycleN == 0)
            return;
        String focus = ChampionsCosmosClientState.focusBody();
        int at = -1;
        for (int i = 0; i < cycleN; i++)
            if (cycle[i].equals(focus)) {
                at = i;
                break;
            }
        // A fresh cycle skips to the second body when the first is already focused. Otherwise the
        // body after the focus is picked; a focus not in the cycle gives at = -1 and so cycle[0].
        String pick = fresh
                ? (at == 0 && cycleN > 1 ? cycle[1] : cycle[0])
                : cycle[(at + 1) % cycleN];
        ChampionsCosmosClientState.focusBody(pick);
    }

    /** One-line summary of the radar state for audit output. */
    public String auditDescribe() {
        int known = 0, asteroids = 0;
        for (int i = 0; i < n; i++)
            if ((flags[i] & ASTEROID) != 0)
                asteroids++;
            else if ((flags[i] & DISCOVERED) != 0)
                known++;
        return String.format(Locale.ROOT,
                "contacts %d (known %d, asteroids %d) target %s %s dist %.0f surf %.0f eta %d closing %.1f range %.0f speed %.1f alpha %.2f",
                n, known, asteroids, targetId, mode,
                target >= 0 ? dist[target] : -1.0, target >= 0 ? surf[target] : -1.0,
                eta, closing, rangeStep, speed, alpha);
    }

    int indexOf(String id) {
        Integer i = id == null ? null : index.get(id);
        return i == null ? -1 : i;
    }

    boolean has(int i, int flag) {
        return i >= 0 && i < n && (flags[i] & flag) != 0;
    }

    /** True when a known, landable, enterable body is within its entry radius. */
    boolean entryReady(int i) {
        // Uses centre distance against the entry radius, not the surface distance.
        return i >= 0 && (flags[i] & (DISCOVERED | LANDABLE | ENTERABLE)) == (DISCOVERED | LANDABLE | ENTERABLE)
                && dist[i] <= entry[i];
    }
}

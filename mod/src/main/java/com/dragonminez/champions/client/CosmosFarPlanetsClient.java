/*
 * Keeps a client-side table of procedural, non-asteroid bodies received in far-planet packets, and
 * merges the ones missing from the near snapshot into the list that gets drawn. accept applies
 * each packet's removals and then its additions for one dimension. Every body built there is
 * tagged in an identity set, which lets far() tell these objects apart from near bodies. withFar
 * rebuilds the merged list when the snapshot object, the revision or the forced audit id changes,
 * or after 100 ms, and eases a draw range toward a target limited by the configured range and
 * count cap. fade and skipFarBody then read that eased range.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.CosmosBodyState;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.network.CosmosFarPlanetsS2C;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CosmosFarPlanetsClient {
  /**
   * Id prefix used for two checks: incoming entries must carry it, and only near-snapshot bodies
   * with it count as distance candidates.
   */
  private static final String PROCEDURAL = "dragonminez:procedural/";
  /**
   * Audit switches; volatile so writes from another thread are seen. auditOff turns the far layer
   * off through enabled(). auditForceFar names a body that is dropped from the near snapshot when
   * ENTRIES also holds it, so it is drawn from the far layer instead.
   */
  public static volatile boolean auditOff;
  public static volatile String auditForceFar;

  private static final Map<String, CosmosBodyStateS2C> ENTRIES = new LinkedHashMap<>();
  /**
   * Matches by reference, not equals, so far() only recognises the exact objects created in
   * accept.
   */
  private static final Set<CosmosBodyStateS2C> SYNTHETIC =
      Collections.newSetFromMap(new IdentityHashMap<>());
  private static String dimension = "";
  /**
   * Raised on every accept and clear; rebuild stores it in builtRevision to detect changes.
   */
  private static int revision;

  private static List<CosmosBodyStateS2C> builtFrom;
  private static int builtRevision = -1;
  private static long builtAt;
  private static String builtForceFar;
  private static List<CosmosBodyStateS2C> merged = List.of();
  private static double targetRange;
  /**
   * A value of -1 means no eased range yet: ease jumps straight to the target, and fade returns 1
   * while the range is not positive.
   */
  private static double range = -1.0D;
  private static long rangeAt;
  private static int drawn;
  private static int candidates;
  /**
   * Scratch buffer of candidate distances; add doubles it when full.
   */
  private static double[] distances = new double[64];

  private CosmosFarPlanetsClient() {}

  public static void accept(CosmosFarPlanetsS2C packet) {
    if (packet == null) return;
    // A reset flag or a new dimension drops all held state before this packet is applied.
    if (packet.reset() || !packet.dimension().equals(dimension)) clear();
    dimension = packet.dimension();

    // Removals run before additions, so an id listed in both ends up present.
    for (String id : packet.remove()) {
      CosmosBodyStateS2C old = ENTRIES.remove(id);
      if (old != null) forget(old);
    }

    for (CosmosFarPlanetsS2C.Entry e : packet.add()) {
      if (e.bodyId() == null || !e.bodyId().startsWith(PROCEDURAL)
          || e.kind() == CosmosBodyKind.ASTEROID) continue;
      // Only id, generation, state, kind, position, radius and the visual fields come from the
      // entry; the remaining arguments are fixed constants.
      CosmosBodyStateS2C body = new CosmosBodyStateS2C(e.bodyId(), e.generation(), 0L, e.state(),
          e.kind(), false, false, "0", 0, 0, e.x(), e.y(), e.z(), e.radius(), e.visualSeed(),
          e.visualProfile(), e.visualVersion());
      // A replaced object is forgotten, so SYNTHETIC only holds objects that are still in ENTRIES.
      CosmosBodyStateS2C old = ENTRIES.put(e.bodyId(), body);
      if (old != null) forget(old);
      SYNTHETIC.add(body);
    }
    revision++;
  }

  private static void forget(CosmosBodyStateS2C old) {
    SYNTHETIC.remove(old);
    // The LOD state for this generation is reset only when ChampionsCosmosClientState.get returns
    // null for it.
    if (ChampionsCosmosClientState.get(old.generation()) == null) {
      ChampionsCosmosClientState.resetLod(old.generation());
    }
  }

  public static void clear() {
    for (CosmosBodyStateS2C old : List.copyOf(ENTRIES.values())) forget(old);
    ENTRIES.clear();
    SYNTHETIC.clear();
    merged = List.of();
    builtFrom = null;
    range = -1.0D;
    revision++;
  }

  @SubscribeEvent
  public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
    clear();
    // clear leaves the dimension as it is; logout also empties it.
    dimension = "";
  }

  public static boolean enabled() {
    return !auditOff && !ENTRIES.isEmpty()
        && ConfigManager.getUserConfig().getCosmosFarPlanets();
  }

  public static boolean far(CosmosBodyStateS2C body) {
    return body != null && SYNTHETIC.contains(body);
  }

  public static List<CosmosBodyStateS2C> withFar(List<CosmosBodyStateS2C> snapshot, Vec3 camera) {
    Minecraft mc = Minecraft.m_91087_();
    // The snapshot passes through unchanged, and the range resets, when the layer is off, there is
    // no level or camera, or the packets' dimension differs from the current level's.
    if (!enabled() || mc.f_91073_ == null || camera == null
        || !dimension.equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
      range = -1.0D;
      drawn = 0;
      return snapshot;
    }
    long now = System.nanoTime();
    // 100_000_000 ns is 100 ms, so distances follow a moving camera even when no new data arrives.
    if (snapshot != builtFrom || revision != builtRevision
        || now - builtAt > 100_000_000L || !Objects.equals(builtForceFar, auditForceFar)) {
      rebuild(snapshot, camera, now);
    }
    // Elapsed seconds since the last call; on the first call it is 0.
    double dt = rangeAt == 0L ? 0.0D : (now - rangeAt) / 1.0E9D;
    rangeAt = now;
    range = CosmosFarPlanetsMath.ease(range, targetRange, dt);
    return merged;
  }

  private static void rebuild(List<CosmosBodyStateS2C> snapshot, Vec3 camera, long now) {
    builtFrom = snapshot;
    builtRevision = revision;
    builtAt = now;
    GeneralUserConfig options = ConfigManager.getUserConfig();
    double optionRange = options.getCosmosFarPlanetsRange() * 1000.0D;
    int cap = options.getCosmosFarPlanetsMax();

    Set<String> delivered = new HashSet<>();
    int n = 0;
    String forced = auditForceFar;
    builtForceFar = forced;
    for (CosmosBodyStateS2C body : snapshot) {
      // Skipping the forced body here leaves its id out of delivered, so the next loop takes it
      // from ENTRIES.
      if (forced != null && forced.equals(body.bodyId()) && ENTRIES.containsKey(forced)) continue;
      delivered.add(body.bodyId());
      // Procedural near bodies still count as candidates, so the cap applies to near and far
      // bodies together.
      if (!procedural(body)) continue;
      n = add(n, distance(body, camera));
    }

    List<CosmosBodyStateS2C> farOnes = new ArrayList<>();
    for (CosmosBodyStateS2C body : ENTRIES.values()) {
      if (delivered.contains(body.bodyId())) continue;
      farOnes.add(body);
      n = add(n, distance(body, camera));
    }
    // Sorted ascending so that capRange can read the cap-th nearest distance. Example: with cap
    // 20, 30 candidates and a 20th-nearest distance of 50000, the target becomes min(optionRange,
    // 51000).
    Arrays.sort(distances, 0, n);
    candidates = n;
    targetRange = CosmosFarPlanetsMath.capRange(distances, n, cap, optionRange);
    // Using the larger of target and eased range keeps bodies in the list while the range shrinks,
    // so they fade out rather than vanish.
    double include = Math.max(targetRange, range);

    List<CosmosBodyStateS2C> result =
        new ArrayList<>(snapshot.size() + Math.min(farOnes.size(), cap + 8));
    for (CosmosBodyStateS2C body : snapshot) {
      if (forced != null && forced.equals(body.bodyId()) && ENTRIES.containsKey(forced)) continue;
      result.add(body);
    }
    int count = 0;
    for (CosmosBodyStateS2C body : farOnes) {
      // Destroyed bodies are dropped only from the far layer; near bodies are always kept.
      if (body.state() == CosmosBodyState.DESTROYED) continue;
      if (distance(body, camera) >= include) continue;
      result.add(body);
      count++;
    }
    drawn = count;
    merged = Collections.unmodifiableList(result);
  }

  private static int add(int n, double d) {
    if (n == distances.length) distances = Arrays.copyOf(distances, n * 2);
    distances[n] = d;
    return n + 1;
  }

  private static boolean procedural(CosmosBodyStateS2C body) {
    return body != null && !body.remove() && body.kind() != CosmosBodyKind.ASTEROID
        && body.bodyId().startsWith(PROCEDURAL);
  }

  private static double distance(CosmosBodyStateS2C body, Vec3 camera) {
    double dx = body.x() - camera.f_82479_;
    double dy = body.y() - camera.f_82480_;
    double dz = body.z() - camera.f_82481_;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  public static float fade(CosmosBodyStateS2C body, double distance) {
    // Bodies that are neither far nor procedural are never faded, and nothing fades before the
    // first positive range.
    if (range <= 0.0D || !(far(body) || procedural(body))) return 1.0F;
    return CosmosFarPlanetsMath.fade(distance, range);
  }

  /**
   * Only far bodies can be skipped; near bodies are always drawn, whatever their direction.
   */
  public static boolean skipFarBody(CosmosBodyStateS2C body, double dx, double dy, double dz,
      double radius, Vec3 look, double halfDiagonal) {
    return far(body) && look != null && !CosmosFarPlanetsMath.inView(dx, dy, dz, radius,
        look.f_82479_, look.f_82480_, look.f_82481_, halfDiagonal);
  }

  /**
   * Looks in the near snapshot first, then in ENTRIES. Returns the layer alone when the body or
   * camera is missing; otherwise it adds the fade and the first 8 characters of the generation's
   * string.
   */
  public static String auditBody(String id, Vec3 camera) {
    CosmosBodyStateS2C body = null;
    String layer = "none";
    for (CosmosBodyStateS2C s : ChampionsCosmosClientState.snapshot()) {
      if (s.bodyId().equals(id)) { body = s; layer = "near"; break; }
    }
    if (body == null && ENTRIES.containsKey(id)) { body = ENTRIES.get(id); layer = "far"; }
    if (body == null || camera == null) return layer;
    return String.format(Locale.ROOT, "%s fade=%.2f gen=%s", layer,
        fade(body, distance(body, camera)),
        body.generation().toString().substring(0, 8));
  }

  public static String auditDescribe() {
    return String.format(Locale.ROOT,
        "on=%s entries=%d candidates=%d drawnFar=%d range=%.0f target=%.0f",
        enabled(), ENTRIES.size(), candidates, drawn, range, targetRange);
  }
}

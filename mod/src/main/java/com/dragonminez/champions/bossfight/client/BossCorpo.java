/*
 * Measures the bodies of GeckoLib-drawn entities on the client while a boss scene is active or
 * `auditoria` is on. After each world render it reads the tracked matrices of the head, torso,
 * hand and leg bones into a per-entity `Visto`, stamped with a render-frame counter. Rest data for
 * each baked model is computed once by walking its bone tree and cached by model identity. The
 * public queries trust a `Visto` only while it is at most two frames old, and otherwise fall back
 * to rest-model or hitbox values. Before each render it compares the lowest leg point with the
 * ground and can lift the pose; players are handled apart, through recorded anchors.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.ints.Int2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.event.GeoRenderEvent;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Mede o corpo das entidades GeckoLib a partir da pose realmente desenhada: cabeça, tronco,
 * mãos e pernas, convertidos para o espaço da entidade. Só cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class BossCorpo {
    private BossCorpo() {}

    /** Medida do corpo em MUNDO neste instante, no quadro em curso. */
    public record Medida(double base, double topo, Vec3 olhos, double raio, boolean rastreado,
                         boolean animado, boolean deitado, boolean escondido, double x, double z) {
        public double altura() { return topo - base; }
    }

    /** Dados de repouso de um modelo, medidos uma vez por modelo. */
    private static final class Repouso {
        /**
         * `alt` is the highest vertex y over all bones, starting from 0. `raio` stays -1 when no
         * head or torso vertex lies off the axis. `cy` is the head-centre height and `cab1` the
         * head top, both from the bounds gathered in `repouso`.
         */
        double alt, raio = -1, cy, cab1;            // topo do corpo · raio do tronco
        double[] centro;                           // centro da cabeça em repouso
        GeoBone cabeca, tronco, maoD, maoE;
        double[] pontaD, pontaE;          // ponta das mãos em repouso
        double[] centroTronco;                      // centro do tronco em repouso
        /**
         * Filled in depth-first order by `repouso`; `escolherMaos` and `escolherPernas` scan this
         * list, so they must run after the walk.
         */
        List<GeoBone> ossos = new ArrayList<>();    // todos os ossos, para medir o MOVIMENTO
        final List<GeoBone> pernas = new ArrayList<>();   // ossos de perna
        /**
         * Each array holds flat x,y,z triples relative to the bone pivot, matched by index with
         * `pernas`.
         */
        final List<float[]> vertsPerna = new ArrayList<>();  // vértices relativos ao pivô
    }

    /**
     * Per-entity snapshot of the last main-pass render; `quadro` is the value of the frame counter
     * when it was filled, and every reader compares it with the current counter.
     */
    private static final class Visto {
        long quadro = Long.MIN_VALUE;
        Vec3 cabecaRel, troncoRel, maoDRel, maoERel;  // relativos à entidade, na escala base
        float yaw;
        boolean animado = true;
        boolean escondido;
        /**
         * NaN means no leg point was measured; the current lift `ergue` is subtracted so the value
         * describes the unlifted pose.
         */
        double minPerna = Double.NaN;        // menor y local das pernas, descontado o ergue
        float ergue;                          // quanto o desenho subiu o corpo
        double sob;                           // quanto o corpo estava ENTERRADO (diagnóstico)
        Repouso repouso;
    }

    /** Ossos de corpo (entram no raio) e os de membro/arma (excluídos). */
    private static final Pattern TRONCO = Pattern.compile("(?i).*(head|body|torso|chest|waist|belly|hip|neck|stomach|abdomen|pelvis|spine|cabeca|corpo|tronco).*");
    /**
     * A bone is left out of the radius when its own name or any ancestor name matches this, even
     * if it also matches `TRONCO`.
     */
    private static final Pattern FORA   = Pattern.compile("(?i).*(arm|hand|leg|foot|tail|wing|sword|weapon|cape|hair_long|cauda|asa|braco|perna|mao|espada).*");

    /** Nomes de animação que indicam o jogador deitado. */
    private static final Pattern DEITADO = Pattern.compile("(?i).*(deitado|lancado|caido|chao|queda|_ko|derrubado|dormindo).*");
    /**
     * Used with `matches()` and has no wildcards, so only whole names such as "body" or "Torso"
     * qualify as the torso bone.
     */
    private static final Pattern TRONCO_OSSO = Pattern.compile("(?i)(body|torso|chest|waist|upper_body|corpo|tronco)");

    /**
     * Keyed by baked-model identity rather than equality; `repouso` clears it once it grows past
     * 256 entries.
     */
    private static final Map<BakedGeoModel, Repouso> REPOUSO = new IdentityHashMap<>();
    /**
     * Keyed by the int taken from the entity; `desenhado` empties it entirely past 512 entries,
     * and the next frames repopulate it.
     */
    private static final Int2ObjectOpenHashMap<Visto> VISTOS = new Int2ObjectOpenHashMap<>();
    /**
     * Render-frame counter; the freshness tests `quadro - v.quadro <= 2` throughout the class
     * count in these frames.
     */
    private static long quadro;

    /** Liga a medição também fora de uma cena de chefe. */
    public static volatile boolean auditoria;

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent e) {
        // Only the START phase counts, so each render frame advances the counter exactly once.
        if (e.phase == TickEvent.Phase.START) quadro++;
    }

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut e) {
        // Both caches are dropped on logout so entity keys and model instances from the old world
        // are not reused.
        VISTOS.clear();
        REPOUSO.clear();
    }

    /** Depois do desenho: lê as matrizes dos ossos rastreados e guarda a pose do quadro. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void desenhado(GeoRenderEvent.Entity.Post e) {
        if (!auditoria && !BossCena.ativa()) return;
        Entity ent = e.getEntity();
        if (ent == null) return;
        // For players only the legs are measured here; their hands come from `LinhagemAncoras` in
        // `mao`.
        if (ent instanceof Player) {
            pernas(e, ent);
            return;
        }
        try {
            // Only the main world pass is recorded; a shadow pass is skipped.
            if (IrisCompat.isRenderingShadowPass()) return;
            // Retratos e projeções ortográficas não são o desenho no mundo
            if (PortraitRenderContext.active() || Math.abs(RenderSystem.getProjectionMatrix().m23()) < 1e-6) return;
            // Cached after the first call, so the bone walk happens once per model.
            Repouso r = repouso(e.getModel());
            Visto v = VISTOS.get(ent.m_19879_());
            if (v == null) VISTOS.put(ent.m_19879_(), v = new Visto());
            v.repouso = r;
            v.quadro = quadro;
            // The yaw is kept for `moverAura`, which rotates the rest torso centre by it;
            // non-living entities use the plain entity yaw.
            v.yaw = ent instanceof LivingEntity le ? le.f_20883_ : ent.m_146908_();
            if (r.tronco != null) {
                // A bone's matrix is filled only once tracking is on, so the first frame enables
                // tracking and reports no torso point.
                if (!r.tronco.isTrackingMatrices()) {
                    r.tronco.setTrackingMatrices(true);
                    v.troncoRel = null;
                } else {
                    // The rest torso centre, made pivot-relative by `relPivo`, is pushed through
                    // the bone's local-space matrix to give its point relative to the entity in
                    // base model scale; a non-finite result is stored as null.
                    Vector3f c = r.tronco.getLocalSpaceMatrix().transformPosition(relPivo(r.tronco, r.centroTronco));
                    v.troncoRel = Float.isFinite(c.x) && Float.isFinite(c.y) && Float.isFinite(c.z)
                        ? new Vec3(c.x, c.y, c.z) : null;
                }
            }
            // Same lazy pattern as the torso: null until tracking has been on for a frame, then
            // the hand tip chosen in `escolherMaos`.
            v.maoDRel = rastrear(r.maoD, r.pontaD);
            v.maoERel = rastrear(r.maoE, r.pontaE);
            if (r.cabeca != null) {
                if (!r.cabeca.isTrackingMatrices()) {
                    r.cabeca.setTrackingMatrices(true);
                    v.cabecaRel = null;
                } else {
                    Matrix4f l = r.cabeca.getLocalSpaceMatrix();
                    Vector3f c = l.transformPosition(relPivo(r.cabeca, r.centro));
                    v.cabecaRel = Float.isFinite(c.x) && Float.isFinite(c.y) && Float.isFinite(c.z)
                        ? new Vec3(c.x, c.y, c.z) : null;
                }
            }
            // Quanto os ossos saíram da pose inicial: zero significa modelo parado
            double mexe = 0;
            double menorEscala = 1;
            for (GeoBone b : r.ossos) {
                BoneSnapshot s = b.getInitialSnapshot();
                if (s == null) continue;
                // Rotation differences in radians plus position offsets weighted 0.1. For example,
                // a single bone turned 0.002 rad from its initial snapshot gives `mexe` 0.002,
                // which is above 0.001, so the model counts as animated.
                mexe += Math.abs(b.getRotX() - s.getRotX()) + Math.abs(b.getRotY() - s.getRotY())
                    + Math.abs(b.getRotZ() - s.getRotZ()) + 0.1 * (Math.abs(b.getPosX() - s.getOffsetX())
                    + Math.abs(b.getPosY() - s.getOffsetY()) + Math.abs(b.getPosZ() - s.getOffsetZ()));
                // Only root bones feed `menorEscala`, which decides `escondido` when the model has
                // no head.
                if (b.getParent() == null)
                    menorEscala = Math.min(menorEscala, Math.min(Math.abs(b.getScaleY()), Math.abs(b.getScaleX())));
            }
            v.animado = mexe > 0.001;
            medirPernas(v, r);
            // With a head, the entity is hidden when the head's accumulated scale is below 0.05
            // and the torso is absent or also below 0.05. A head at 0.1 under a parent at 0.2
            // gives 0.02, which is hidden.
            v.escondido = r.cabeca != null ? escala(r.cabeca) < 0.05 && (r.tronco == null || escala(r.tronco) < 0.05)
                : menorEscala < 0.05;
        } catch (RuntimeException | LinkageError falha) {
            // Failures are logged only at debug level; fields already written earlier in this
            // frame keep their values.
            LogUtils.getLogger().debug("[DMZ bossfight] corpo: {}", falha.toString());
        }
        if (VISTOS.size() > 512) VISTOS.clear();
    }

    /** Repouso do modelo, medido na primeira vez e guardado por identidade. */
    private static Repouso repouso(BakedGeoModel m) {
        Repouso r = REPOUSO.get(m);
        if (r != null) return r;
        // When more than 256 models are cached, the whole cache is cleared before this model is
        // added.
        if (REPOUSO.size() > 256) REPOUSO.clear();
        r = new Repouso();
        double y1 = 0;
        double raio = 0;
        // Bounds as {minX, minY, minZ, maxX, maxY, maxZ}, seeded with ±1E09 so the first vertex
        // replaces them.
        double[] cab = {1E09, 1E09, 1E09, -1E09, -1E09, -1E09};
        // An explicit stack walks the bone tree, so every bone reachable from the top level lands
        // in `ossos`.
        List<GeoBone> pilha = new ArrayList<>(m.topLevelBones());
        while (!pilha.isEmpty()) {
            GeoBone b = pilha.remove(pilha.size() - 1);
            r.ossos.add(b);
            pilha.addAll(b.getChildBones());
            boolean ehCabeca = ehCabeca(b);
            boolean tronco = ehTronco(b);
            // The head is the first bone named exactly "head"; `ehCabeca` also counts its
            // descendants, so their vertices widen the head bounds.
            if (ehCabeca && r.cabeca == null && "head".equalsIgnoreCase(b.getName())) r.cabeca = b;
            // The torso is the first bone in walk order whose whole name matches `TRONCO_OSSO` and
            // that has cubes. Its centre is the middle of its own vertex box.
            if (r.tronco == null && TRONCO_OSSO.matcher(b.getName()).matches() && !b.getCubes().isEmpty()) {
                double[] t = {1E09, 1E09, 1E09, -1E09, -1E09, -1E09};
                for (GeoCube c : b.getCubes())
                    for (GeoQuad q : c.quads()) for (GeoVertex v : q.vertices()) {
                        Vector3f p = v.position();
                        t[0] = Math.min(t[0], p.x);
                        t[1] = Math.min(t[1], p.y);
                        t[2] = Math.min(t[2], p.z);
                        t[3] = Math.max(t[3], p.x);
                        t[4] = Math.max(t[4], p.y);
                        t[5] = Math.max(t[5], p.z);
                    }
                r.tronco = b;
                r.centroTronco = new double[]{(t[0] + t[3]) / 2, (t[1] + t[4]) / 2, (t[2] + t[5]) / 2};
            }
            for (GeoCube c : b.getCubes())
                for (GeoQuad q : c.quads()) for (GeoVertex v : q.vertices()) {
                    Vector3f p = v.position();
                    // `y1` starts at 0, so a model lying wholly below the origin gets `alt` 0, and
                    // `medida` then falls back to the hitbox.
                    y1 = Math.max(y1, p.y);
                    // The radius is the largest horizontal distance of any head or torso vertex
                    // from the model's vertical axis.
                    if (tronco) raio = Math.max(raio, Math.hypot(p.x, p.z));
                    if (ehCabeca) {
                        cab[0] = Math.min(cab[0], p.x);
                        cab[1] = Math.min(cab[1], p.y);
                        cab[2] = Math.min(cab[2], p.z);
                        cab[3] = Math.max(cab[3], p.x);
                        cab[4] = Math.max(cab[4], p.y);
                        cab[5] = Math.max(cab[5], p.z);
                    }
                }
        }
        r.alt = y1;
        escolherMaos(r);
        escolherPernas(r);
        r.raio = raio > 0 ? raio : -1;
        // `cab[4]` keeps its -1E09 seed only when no head vertex was seen.
        if (cab[4] > -1E09) {
            r.centro = new double[]{(cab[0] + cab[3]) / 2, (cab[1] + cab[4]) / 2, (cab[2] + cab[5]) / 2};
            r.cy = r.centro[1];
            r.cab1 = cab[4];
        } else {
            // Sem cabeça: estima pela altura total
            r.cabeca = null;
            r.cy = y1 * 0.87;
            r.cab1 = y1;
            r.centro = new double[]{0, r.cy, 0};
        }
        REPOUSO.put(m, r);
        return r;
    }

    /** Ponto de repouso relativo ao pivô do osso (pivôs em pixel). */
    private static Vector3f relPivo(GeoBone b, double[] p) {
        // Pivots are divided by 16 to match vertex units; a pivot y of 24 becomes 1.5, so a rest
        // point at y 1.7 becomes 0.2 above the pivot.
        return new Vector3f((float) (p[0] - b.getPivotX() / 16.0), (float) (p[1] - b.getPivotY() / 16.0),
            (float) (p[2] - b.getPivotZ() / 16.0));
    }

    /** Escolhe o osso de cada mão pelo nome (mão &gt; antebraço &gt; braço) e a ponta dele. */
    private static void escolherMaos(Repouso r) {
        // Pass 0 picks the right hand and pass 1 the left; each side is decided only by name
        // markers.
        for (int lado = 0; lado < 2; lado++) {
            GeoBone melhor = null;
            int nota = -1;
            for (GeoBone b : r.ossos) {
                String n = b.getName().toLowerCase(Locale.ROOT);
                boolean deLado = lado == 0
                    ? n.startsWith("right") || n.contains("_r_") || n.endsWith("_r") || n.contains("direit")
                    : n.startsWith("left") || n.contains("_l_") || n.endsWith("_l") || n.contains("esquerd");
                // Bones without cubes, leg bones and item bones are skipped, whatever side marker
                // they carry.
                if (!deLado || b.getCubes().isEmpty() || n.contains("leg") || n.contains("item")) continue;
                // Scores are 3 for hand, 2 for forearm or lower, 1 for arm and -1 otherwise. The
                // test is strict, so on a tie the first bone found is kept, and a side bone with
                // no arm word is never chosen.
                int k = n.contains("hand") || n.contains("mao") ? 3
                    : n.contains("forearm") || n.contains("lower") || n.contains("antebraco") ? 2
                    : n.contains("arm") || n.contains("braco") ? 1 : -1;
                if (k > nota) {
                    nota = k;
                    melhor = b;
                }
            }
            if (melhor == null) continue;
            double y0 = 1E09;
            for (GeoCube c : melhor.getCubes())
                for (GeoQuad q : c.quads()) for (GeoVertex v : q.vertices()) y0 = Math.min(y0, v.position().y);
            // Média dos vértices mais baixos do osso: a ponta
            double sx = 0, sz = 0;
            int cont = 0;
            for (GeoCube c : melhor.getCubes())
                for (GeoQuad q : c.quads()) for (GeoVertex v : q.vertices())
                    if (v.position().y < y0 + 0.07) {
                        sx += v.position().x;
                        sz += v.position().z;
                        cont++;
                    }
            double[] ponta = {cont == 0 ? 0 : sx / cont, y0 + 0.08, cont == 0 ? 0 : sz / cont};
            if (lado == 0) {
                r.maoD = melhor;
                r.pontaD = ponta;
            } else {
                r.maoE = melhor;
                r.pontaE = ponta;
            }
        }
    }

    /** Ponto do osso no quadro, relativo à entidade; liga o rastreio na primeira vez. */
    private static Vec3 rastrear(GeoBone b, double[] p) {
        if (b == null || p == null) return null;
        // The first call only switches tracking on and returns null; positions arrive from the
        // next render.
        if (!b.isTrackingMatrices()) {
            b.setTrackingMatrices(true);
            return null;
        }
        Vector3f c = b.getLocalSpaceMatrix().transformPosition(relPivo(b, p));
        return Float.isFinite(c.x) && Float.isFinite(c.y) && Float.isFinite(c.z) ? new Vec3(c.x, c.y, c.z) : null;
    }

    /** MÃO da entidade em mundo: a ponta do osso da mão. Jogadores vêm das âncoras gravadas. */
    public static Vec3 mao(Entity entidade, boolean direita, float parcial) {
        if (entidade == null) return null;
        if (entidade instanceof Player) {
            // Players use the points recorded by `LinhagemAncoras` under "mao_d" or "mao_e",
            // returned as stored with no saga scaling.
            com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras.querer(entidade.m_19879_(), 6);
            return com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras
                .gravado(entidade.m_19879_(), direita ? "mao_d" : "mao_e");
        }
        Visto v = VISTOS.get(entidade.m_19879_());
        // A snapshot more than two frames old is ignored, so an entity no longer drawn reports no
        // hand.
        if (v == null || quadro - v.quadro > 2) return null;
        Vec3 rel = direita ? v.maoDRel : v.maoERel;
        if (rel == null) return null;
        // The base-scale offset is multiplied by the saga scale and added to the entity position
        // for the partial tick.
        return entidade.m_20318_(parcial).m_82549_(rel.m_82490_(escala(entidade)));
    }

    /** Escala acumulada do osso e de seus pais. */
    private static double escala(software.bernie.geckolib.cache.object.GeoBone b) {
        // Multiplies min(|scaleX|, |scaleY|) up the parent chain; a bone at 0.5 under a parent at
        // 0.2 gives 0.1.
        double k = 1;
        for (software.bernie.geckolib.cache.object.GeoBone x = b; x != null; x = x.getParent())
            k *= Math.min(Math.abs(x.getScaleX()), Math.abs(x.getScaleY()));
        return k;
    }

    private static boolean ehCabeca(software.bernie.geckolib.cache.object.GeoBone b) {
        // True when the bone or any ancestor is named "head", so a whole head subtree counts as
        // head.
        for (software.bernie.geckolib.cache.object.GeoBone x = b; x != null; x = x.getParent())
            if ("head".equalsIgnoreCase(x.getName())) return true;
        return false;
    }

    /** Osso de cabeça ou de tronco, fora de membros e armas. */
    private static boolean ehTronco(software.bernie.geckolib.cache.object.GeoBone b) {
        // The head subtree always counts. Otherwise any ancestor matching `FORA` excludes the
        // bone, and the bone's own name must then match `TRONCO`.
        if (ehCabeca(b)) return true;
        for (software.bernie.geckolib.cache.object.GeoBone x = b; x != null; x = x.getParent())
            if (FORA.matcher(x.getName()).matches()) return false;
        return TRONCO.matcher(b.getName()).matches();
    }

    /** Escala da entidade de saga (o modelo é medido na escala base); 1 para as demais. */
    static double escala(Entity e) {
        // Clamped at 0.01 so the division in `antesDoDesenho` never divides by zero or a negative.
        return e instanceof DBSagasEntity s ? Math.max(0.01, s.m_6134_()) : 1;
    }

    /**
     * A medida do CORPO em mundo. Com a cabeça rastreada no quadro recente, os olhos vêm do osso;
     * senão, do repouso do modelo; sem modelo, da caixa da entidade.
     */
    public static Medida medida(Entity entidade, float parcial) {
        if (entidade == null) return null;
        Vec3 pe = entidade.m_20318_(parcial);
        // A player's `Visto` holds only leg data, so it is not read here.
        Visto v = entidade instanceof Player ? null : VISTOS.get(entidade.m_19879_());
        Repouso r = v != null ? v.repouso : null;
        // An entity with no render yet still gets rest data from its renderer's model.
        if (r == null && !(entidade instanceof Player)) r = repousoSemDesenho(entidade);
        if (r == null || r.alt <= 0.05) {
            // Sem modelo: a caixa da entidade
            double h = entidade.m_20206_();
            boolean jogador = entidade instanceof Player;
            // A player counts as lying when in the sleeping pose or when the clip name matches
            // `DEITADO`; a null clip becomes the string "null", which does not match.
            String clip = jogador ? String.valueOf(com.dragonminez.champions.fight.client.FightAnimator.clipName(entidade)) : "";
            boolean noChao = jogador && (entidade.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING
                    || DEITADO.matcher(clip).matches());
            // Hitbox fallback: eyes from the entity's own eye point, radius half the hitbox value
            // and at least 0.25, marked animated and never hidden.
            return new Medida(pe.f_82480_, pe.f_82480_ + h, entidade.m_20299_(parcial),
                Math.max(0.25, entidade.m_20205_() / 2), jogador, true, noChao, false, pe.f_82479_, pe.f_82481_);
        }
        double sc = escala(entidade);
        boolean recente = v != null && quadro - v.quadro <= 2;
        // The tracked head is accepted only inside a box scaled by the rest height. With `alt` 2,
        // head y must lie between -0.3 and 3.1 and |x|+|z| must stay below 3.3; otherwise the rest
        // height is used.
        boolean rastreado = recente && v.cabecaRel != null
            && v.cabecaRel.f_82480_ < 1.4 * r.alt + 0.3 && v.cabecaRel.f_82480_ > -0.3
            && Math.abs(v.cabecaRel.f_82479_) + Math.abs(v.cabecaRel.f_82481_) < 1.4 * r.alt + 0.5;
        Vec3 olhos = rastreado ? pe.m_82549_(v.cabecaRel.m_82490_(sc))
            : pe.m_82520_(0, r.cy * sc, 0);
        // Topo: os olhos mais a distância do centro ao alto da cabeça, ou a altura de repouso.
        double topo = rastreado ? olhos.f_82480_ + (r.cab1 - r.cy) * sc : pe.f_82480_ + r.alt * sc;
        // Cabeça bem abaixo da altura de repouso: corpo deitado.
        boolean deitado = rastreado && (olhos.f_82480_ - pe.f_82480_) < 0.45 * r.cy * sc;
        // The top is kept at least 0.2 above the base. A stale snapshot reports animated, so a
        // missing frame never reads as a still model.
        return new Medida(pe.f_82480_, Math.max(topo, pe.f_82480_ + 0.2), olhos,
            r.raio > 0 ? r.raio * sc : Math.max(0.25, entidade.m_20205_() / 2), rastreado,
            !recente || v.animado,
            deitado,
            recente && v.escondido, pe.f_82479_, pe.f_82481_);
    }

    /** Repouso de uma entidade que ainda não foi desenhada, pelo modelo do renderer. */
    private static Repouso repousoSemDesenho(Entity e) {
        try {
            EntityRenderer<?> er = Minecraft.m_91087_().m_91290_().m_114382_(e);
            // Only a GeckoLib entity renderer drawing a `GeoAnimatable` entity yields a model; any
            // failure in the lookup gives null.
            if (!(er instanceof GeoEntityRenderer g) || !(e instanceof GeoAnimatable a)) return null;
            GeoModel modelo = g.getGeoModel();
            BakedGeoModel m = modelo.getBakedModel(modelo.getModelResource(a));
            return m == null ? null : repouso(m);
        } catch (RuntimeException | LinkageError falha) {
            return null;
        }
    }

    public static Vec3 olhos(Entity e, float parcial) {
        Medida m = medida(e, parcial);
        return m == null ? null : m.olhos();
    }

    /** Aura escondida quando o modelo foi encolhido a quase nada. */
    public static boolean auraEscondida(Entity e) {
        // Outside a boss scene or audit the aura is never reported as hidden, even with a fresh
        // snapshot.
        if (e == null || (!auditoria && !BossCena.ativa())) return false;
        Visto v = VISTOS.get(e.m_19879_());
        return v != null && quadro - v.quadro <= 2 && v.escondido;
    }

    /** Desloca a aura do centro de repouso do tronco para onde o tronco está no quadro. */
    public static void moverAura(Entity e, com.mojang.blaze3d.vertex.PoseStack ps) {
        if (e == null || ps == null || (!auditoria && !BossCena.ativa())) return;
        Visto v = VISTOS.get(e.m_19879_());
        if (v == null || v.repouso == null || v.troncoRel == null || quadro - v.quadro > 2) return;
        double[] c = v.repouso.centroTronco;
        // The rest torso centre is turned about Y by 180 minus yaw to match the drawn orientation.
        // At yaw 0 the angle is 180°, so (x, z) becomes (-x, -z), and the drawn torso minus this
        // point gives the shift.
        double a = Math.toRadians(180 - v.yaw);
        double cs = Math.cos(a), sn = Math.sin(a);
        double rx = c[0] * cs + c[2] * sn, rz = -c[0] * sn + c[2] * cs;
        double dx = v.troncoRel.f_82479_ - rx;
        double dy = v.troncoRel.f_82480_ - c[1];
        double dz = v.troncoRel.f_82481_ - rz;
        // Ignora deslocamentos ínfimos ou absurdos.
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) < 0.02
            || Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 64) return;
        // The pose stack is moved by the difference in base model units; no saga scale is applied
        // here.
        ps.m_85837_(dx, dy, dz);
    }

    /**
     * "pe" counts only as "_pe_" or at the start of the name, so other words containing "pe" do
     * not mark a leg.
     */
    private static final Pattern PERNA = Pattern.compile("(?i).*(leg|knee|foot|shin|perna|joelho|canela|_pe_|^pe_).*");
    private static final Pattern JOELHO = Pattern.compile("(?i).*(ajoelh|joelho|kneel|senta|deitado|lancado|caido|chao|queda|derrubado).*");
    /**
     * Lift per player key; a missing key reads as 0 in these fastutil maps.
     */
    private static final Int2FloatOpenHashMap ERGUE_JOGADOR = new Int2FloatOpenHashMap();
    private static final Int2DoubleOpenHashMap SOB_JOGADOR = new Int2DoubleOpenHashMap();
    /** Liga o erguer das entidades de saga enterradas (propriedade de sistema). */
    static final boolean ERGUE_SAGA = "true"
        .equalsIgnoreCase(System.getProperty("dragonminez.champions.bossfight.ergueSaga", "false"));
    /**
     * The last `LinhagemAncoras` frame for which each player's lift was computed, so
     * `ergueJogador` works once per frame.
     */
    private static final Int2LongOpenHashMap QUADRO_JOGADOR = new Int2LongOpenHashMap();

    private static void escolherPernas(Repouso r) {
        for (software.bernie.geckolib.cache.object.GeoBone b : r.ossos) {
            String n = b.getName();
            // Names that also contain "arm" are skipped, even when they match `PERNA`.
            if (!PERNA.matcher(n).matches() || n.toLowerCase(java.util.Locale.ROOT).contains("arm")) continue;
            if (b.getCubes().isEmpty()) continue;
            r.pernas.add(b);
            List<Float> vs = new ArrayList<>();
            for (software.bernie.geckolib.cache.object.GeoCube c : b.getCubes())
                for (var q : c.quads()) for (var v : q.vertices()) {
                    var p = v.position();
                    // Stored relative to the pivot, like `relPivo`, so the bone's local-space
                    // matrix maps them straight to entity-relative points.
                    vs.add(p.x - (b.getPivotX() / 16));
                    vs.add(p.y - (b.getPivotY() / 16));
                    vs.add(p.z - (b.getPivotZ() / 16));
                }
            float[] a = new float[vs.size()];
            for (int i = 0; i < a.length; i++) a[i] = vs.get(i);
            r.vertsPerna.add(a);
        }
    }

    /** Menor y local das pernas, pelas MATRIZES do quadro. */
    private static void medirPernas(Visto v, Repouso r) {
        double min = Double.NaN;
        Vector3f t = new Vector3f();
        for (int i = 0; i < r.pernas.size(); i++) {
            var b = r.pernas.get(i);
            // A leg bone seen for the first time only gets tracking switched on and adds nothing
            // this frame.
            if (!b.isTrackingMatrices()) { b.setTrackingMatrices(true); continue; }
            Matrix4f l = b.getLocalSpaceMatrix();
            float[] a = r.vertsPerna.get(i);
            for (int k = 0; k + 2 < a.length; k += 3) {
                l.transformPosition(a[k], a[k + 1], a[k + 2], t);
                // Non-finite results are skipped; with no finite point the value stays NaN.
                if (Float.isFinite(t.y) && (Double.isNaN(min) || t.y < min)) min = t.y;
            }
        }
        // The lift applied by `antesDoDesenho` is subtracted so the stored value excludes it, and
        // the next frame's lift does not build on the previous one.
        v.minPerna = Double.isNaN(min) ? Double.NaN : min - v.ergue;
    }

    /** Jogadores: só as pernas são medidas. */
    private static void pernas(GeoRenderEvent.Entity.Post e, Entity ent) {
        try {
            // Same filters as `desenhado`: no shadow pass, portrait or orthographic projection.
            if (IrisCompat.isRenderingShadowPass() || PortraitRenderContext.active()
                || Math.abs(RenderSystem.getProjectionMatrix().m23()) < 1e-6) return;
            Repouso r = repouso(e.getModel());
            Visto v = VISTOS.get(ent.m_19879_());
            if (v == null) VISTOS.put(ent.m_19879_(), v = new Visto());
            v.quadro = quadro;
            // `repouso` stays null for players, so `moverAura` ignores them.
            v.repouso = null;
            medirPernas(v, r);
        } catch (RuntimeException | LinkageError ignorado) {
        }
    }

    /** Topo do primeiro bloco com colisão abaixo do pé, varrendo até 7 blocos. */
    private static double chao(Entity e, Vec3 pe) {
        net.minecraft.world.level.Level lv = e.m_9236_();
        // The scan starts 0.6 above the foot so a slightly sunken foot still finds the block it
        // stands in. For example, foot y 64.2 starts at block 64, and a full block at 63 returns
        // 63 + 1 = 64.
        var m = new net.minecraft.core.BlockPos.MutableBlockPos(Mth.m_14107_(pe.f_82479_),
            Mth.m_14107_(pe.f_82480_ + 0.6), Mth.m_14107_(pe.f_82481_));
        for (int i = 0; i < 7; i++) {
            var b = lv.m_8055_(m);
            if (!b.m_60795_()) {
                var forma = b.m_60812_(lv, m);
                if (!forma.m_83281_()) return m.m_123342_() + forma.m_83297_(
                    net.minecraft.core.Direction.Axis.Y);
            }
            // Moves one block down per step, for seven steps; NaN means no collision shape was
            // found in that range.
            m.m_122184_(0, -1, 0);
        }
        return Double.NaN;
    }

    /**
     * Antes do desenho: mede quanto as pernas estão abaixo do chão e, com {@link #ERGUE_SAGA},
     * ergue o corpo até encostar nele.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void antesDoDesenho(GeoRenderEvent.Entity.Pre e) {
        if (!auditoria && !BossCena.ativa()) return;
        Entity ent = e.getEntity();
        if (ent == null) return;
        Visto v = VISTOS.get(ent.m_19879_());
        if (v == null) return;
        // The lift and depth reset every frame, so any early return leaves the body unlifted and
        // keeps `medirPernas`'s subtraction consistent.
        v.ergue = 0;
        v.sob = 0;
        // Needs a leg measurement no more than three frames old.
        if (Double.isNaN(v.minPerna) || quadro - v.quadro > 3) return;
        try {
            if (IrisCompat.isRenderingShadowPass()) return;
            Vec3 pe = ent.m_20318_(e.getPartialTick());
            double sc = escala(ent);
            double c = chao(ent, pe);
            if (Double.isNaN(c)) return;
            // Ground minus the lowest leg point in world units; a positive value means buried. For
            // example, ground 64, feet 64, `minPerna` -0.2 and scale 1 give 0.2.
            double falta = c - (pe.f_82480_ + v.minPerna * sc);
            v.sob = Math.max(0, falta); // diagnóstico, sempre
            if (!ERGUE_SAGA) return;
            // Only depths between 0.01 and half of max(1, hitbox height) are lifted. The 0.2 above
            // qualifies and gives `ergue` 0.2 / scale.
            if (falta < 0.01 || falta > 0.5 * Math.max(1, ent.m_20206_())) return;
            v.ergue = (float) (falta / sc); // na escala base do modelo
            e.getPoseStack().m_252880_(0, v.ergue, 0);
        } catch (RuntimeException ignorado) { v.ergue = 0; }
    }

    /** Diagnóstico: {@code {afunda, ergueMundo, menorPerna, temRepouso}} (2 para jogadores). */
    public static double[] auditChao(Entity e) {
        if (e instanceof Player) {
            // Players report {depth + lift, lift, NaN, 2}.
            double[] j = auditChaoJogador(e);
            return new double[]{j[0], j[1], Double.NaN, 2};
        }
        Visto v = e == null ? null : VISTOS.get(e.m_19879_());
        // The last slot is 0 with no snapshot, -1 when the snapshot has no rest data, and 1
        // otherwise.
        return v == null ? new double[]{0, 0, Double.NaN, 0}
            : new double[]{v.sob, v.ergue * escala(e), v.minPerna, v.repouso == null ? -1 : 1};
    }

    /**
     * Quanto erguer o jogador ajoelhado ou caído para os pés não afundarem no chão.
     * Calculado uma vez por quadro; fora dessas animações o ergue decai pela metade.
     */
    public static float ergueJogador(Entity e, float parcial) {
        if (e == null || (!auditoria && !BossCena.ativa())) return 0;
        try {
            if (PortraitRenderContext.active() || IrisCompat.isRenderingShadowPass())
                return ERGUE_JOGADOR.get(e.m_19879_());
            int id = e.m_19879_();
            long q = LinhagemAncoras.quadro();
            // Repeated calls within one anchor frame return the stored value, so the lift moves at
            // most one step per frame.
            if (QUADRO_JOGADOR.get(id) == q) return ERGUE_JOGADOR.get(id);
            float antes = ERGUE_JOGADOR.get(id);
            QUADRO_JOGADOR.put(id, q);
            LinhagemAncoras.querer(id, 6);
            Vec3 a = LinhagemAncoras.gravado(id, "pe_d");
            Vec3 b = LinhagemAncoras.gravado(id, "pe_e");
            String clip = String.valueOf(FightAnimator.clipName(e));
            boolean noChao = JOELHO.matcher(clip).matches();
            // The ground is looked up only when both foot anchors are recorded.
            double c = a != null && b != null ? chao(e, e.m_20318_(parcial)) : Double.NaN;
            float novo;
            if (noChao && !Double.isNaN(c)) {
                // The lowest foot anchor is lowered by 0.13, and the lift moves halfway toward
                // covering the rest, clamped to [0, 0.9]. For example, ground 64 and feet at 63.93
                // give 0.2, so from 0 the lift becomes 0.1.
                double resto = c - (Math.min(a.f_82480_, b.f_82480_) - 0.13);
                SOB_JOGADOR.put(id, Math.max(0, resto));
                novo = (float) Math.max(0, Math.min(0.9, antes + 0.5 * resto));
                // Banda morta contra tremor
                if (Math.abs(novo - antes) < 0.004F) novo = antes;
            } else {
                // Outside these clips the lift halves each frame and snaps to 0 once half drops
                // below 0.01: 0.04, 0.02, 0.01, then 0.
                novo = antes * 0.5F < 0.01F ? 0 : antes * 0.5F;
            }
            ERGUE_JOGADOR.put(id, novo);
            return novo;
        } catch (RuntimeException | LinkageError ignorado) {
            return 0;
        }
    }

    /** Diagnóstico do jogador: {@code {afunda + ergue, ergue}}. */
    public static double[] auditChaoJogador(Entity e) {
        // Players never measured read 0 for both values.
        return e == null ? new double[]{0, 0}
            : new double[]{SOB_JOGADOR.get(e.m_19879_()) + ERGUE_JOGADOR.get(e.m_19879_()),
                ERGUE_JOGADOR.get(e.m_19879_())};
    }
}

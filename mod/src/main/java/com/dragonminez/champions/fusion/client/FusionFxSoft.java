/*
 * Draws a fusion visual effect in code from GeckoLib bone poses, plus potara earrings, the link
 * between earrings, pull trails, mechanic glints and puffs, and 2D full-screen overlays. During
 * entity rendering, capture() stores the pose matrices of a fixed list of bones in SHOTS. At the
 * AFTER_PARTICLES stage, render() turns each stored pose into sprites, rings, columns and ribbons
 * through the camera-relative Pen, flushes one buffer per custom RenderType and then empties
 * SHOTS. For this reason capture must run before render within a frame, while ONSETS, TRAILS and
 * the geometry caches outlive the frame. Textures are white alpha masks, generated once and tinted
 * by vertex color; screen() is a separate entry point for the GUI pass.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fusion.FusionFxEntity;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Efeito de fusão desenhado em código: os ossos "fx" do modelo Gecko são capturados por frame e viram sprites,
 * anéis, colunas e faixas com texturas geradas em tempo de execução. Também desenha os brincos, os elos e os
 * rastros da potara, a mecânica e os efeitos de tela cheia.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FusionFxSoft {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private FusionFxSoft() {
    }

    // Ligado por omissão ("false" desliga); a auditoria sobrepõe em runtime.
    private static final boolean PROPERTY = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.fusionFxSoft", "true"));
    /**
     * Read once at class load. style() maps any value other than B or C to profile A.
     */
    private static final String STYLE_PROPERTY = System.getProperty("dragonminez.champions.fusionFxStyle", "A");
    /** {@code null} = segue a propriedade do sistema. */
    public static volatile Boolean auditOverride;
    /** {@code null} = segue a propriedade do sistema. */
    public static volatile String auditStyle;

    /**
     * Copies the volatile override into a local, so the null check and the returned value come
     * from the same read even if another thread changes the field in between.
     */
    public static boolean enabled() {
        Boolean o = auditOverride;
        return o != null ? o : PROPERTY;
    }

    /** Perfil visual do efeito ("A", "B" ou "C"). */
    record Style(float halo, float borda, float motes, float poeira, boolean duro, float pastel, float claro,
                 float ambiente) {
    }

    /**
     * Field roles, as used below: halo scales halo alpha and size; borda scales ring thickness and
     * star length; motes and poeira scale particle and dust counts; duro picks the hard-edged
     * textures; pastel lightens the palette; claro lightens the veil color; ambiente sets the
     * aftermath count. A is the baseline, with every multiplier at 1.
     */
    private static final Style A = new Style(1f, 1f, 1f, 1f, false, 0f, 1f, 0.5f);
    /**
     * The hard profile uses almost no halo and thicker borders. With ambiente 0, rescaldo still
     * draws round(0 * 22 + 6) = 6 motes.
     */
    private static final Style B = new Style(0.15f, 1.5f, 0.7f, 0.8f, true, 0f, 0.45f, 0f);
    /**
     * The richest profile. rescaldo draws round(22 * 1.6 + 6) = 41 motes. screen() and speedLines
     * compare against C by identity, which works because style() only ever returns one of these
     * three instances.
     */
    private static final Style C = new Style(1.8f, 0.7f, 2.2f, 1.2f, false, 0.3f, 1.1f, 1.6f);

    /**
     * auditStyle wins whenever it is non-null. Otherwise the system property decides, and anything
     * that is not B or C ignoring case falls back to A.
     */
    static Style style() {
        String s = auditStyle != null ? auditStyle : STYLE_PROPERTY;
        return "B".equalsIgnoreCase(s) ? B : "C".equalsIgnoreCase(s) ? C : A;
    }

    /**
     * Four 0xRRGGBB colors with no alpha: primary, body, accent and dust. Alpha is always passed
     * separately to Pen or to the 2D quads.
     */
    record Pal(int prim, int corpo, int acento, int poeira) {
        /** Clareia a paleta em direção ao branco; a poeira não muda. */
        Pal pastel(float k) {
            // With k at zero or below, the same instance is returned, so profiles A and B (pastel
            // 0) allocate nothing per frame.
            return k <= 0f ? this
                : new Pal(lighten(prim, k), lighten(corpo, k), lighten(acento, k), poeira);
        }
    }

    private static final Pal METAMORU   = new Pal(0x6CC8FF, 0xD8F0FF, 0xFFD66E, 0xB9AE98);
    private static final Pal POTARA_AMARELO = new Pal(0xFFC94A, 0xFFF0C8, 0x9FE6FF, 0xB9AE98);
    private static final Pal POTARA_VERDE   = new Pal(0x3EEA8A, 0xD8FFE8, 0xA8F0FF, 0xB9AE98);

    /**
     * Used for captured shots. Variant 2 gives green and 1 gives yellow; any other value gives the
     * metamoru palette. In render, a non-zero variant also marks the shot as potara.
     */
    private static Pal palette(int variant) {
        return variant == 2 ? POTARA_VERDE
            : variant == 1 ? POTARA_AMARELO : METAMORU;
    }

    /**
     * A potara session is green only when earLeader equals this exact value; any other value gives
     * yellow. A null or non-potara session gets the metamoru palette. The style's pastel factor is
     * applied in both branches.
     */
    static Pal palette(FusionCinematicClient.Session s) {
        if (s != null && s.potara()) {
            return (s.earLeader == -16730022
                ? POTARA_VERDE : POTARA_AMARELO).pastel(style().pastel());
        }
        return METAMORU.pastel(style().pastel());
    }

    // ─── OSSOS ───
    private static final String[] BONES;
    static {
        // Fifteen named bones plus 18 spark bones and 10 fragment bones, 43 in total. capture()
        // only looks up names in this list, so a bone added to the model but not listed here is
        // never drawn.
        List<String> b = new ArrayList<>(List.of(
            "fx", "fx_pulso_e", "fx_pulso_d", "fx_estrela", "fx_estrela_cima", "fx_nucleo", "fx_cupula",
            "fx_anel_chao", "fx_anel_1", "fx_anel_2", "fx_pilar", "fx_raios", "fx_poeira",
            "fx_espiral_a", "fx_espiral_b"));
        // Numbering starts at 1 to match the loops in faiscas, which build the same names from 1
        // to 18 and 1 to 10.
        for (int i = 1; i <= 18; i++) b.add("fx_faisca_" + i);
        for (int i = 1; i <= 10; i++) b.add("fx_fragmento_" + i);
        BONES = b.toArray(new String[0]);
    }

    /** Ossos cuja escala, ao passar de zero, marca o instante de início da onda. */
    private static final String[] ONSET = {"fx_pulso_e", "fx_pulso_d", "fx_estrela", "fx_estrela_cima"};

    // ─── CAPTURAS ───
    private static final Map<BakedGeoModel, Boolean> PREPARED = new IdentityHashMap<>();

    /** Esconde o osso "fx" do modelo quando o efeito em código está ligado. */
    static void prepare(BakedGeoModel model) {
        // PREPARED remembers, per model instance, the hidden state last applied. The bone is
        // touched only when enabled() differs from that state, so toggling auditOverride hides or
        // shows "fx" again on the next call.
        boolean on = enabled();
        Boolean was = PREPARED.get(model);
        if (was != null && was == on) return;
        // An absent "fx" bone is ignored, but the state is still recorded, so the lookup is not
        // repeated until enabled() changes.
        model.getBone("fx").ifPresent(b -> b.setHidden(on));
        PREPARED.put(model, on);
    }

    /**
     * Pairs a bone with the matrix from boneMatrix: entity-relative, in blocks, with the entity
     * yaw already applied.
     */
    private record BoneShot(GeoBone bone, Matrix4f m) {

    }

    /**
     * One fx entity as seen in one frame. age is ticks plus partial tick, x/y/z is the
     * interpolated world position, and onsets is the same map instance stored in ONSETS for this
     * id.
     */
    private static final class Shot {
        int id;
        int variant;
        float age;
        float yaw;
        double x, y, z;
        final Map<String, BoneShot> bones = new HashMap<>();
        Map<String, Float> onsets;
    }

    /**
     * Filled by capture during entity rendering and emptied in render's finally block, so only
     * entities rendered this frame are drawn. A second capture with the same id in one frame
     * replaces the first.
     */
    private static final Map<Integer, Shot> SHOTS    = new HashMap<>();
    /**
     * Outlives the frame, unlike SHOTS. It keeps the age at which each ONSET bone first became
     * visible, per entity id.
     */
    private static final Map<Integer, Map<String, Float>> ONSETS = new HashMap<>();

    /**
     * Runs once per rendered fx entity, reading bone state from the shared baked model at call
     * time, so it must run right after that entity's pose is applied. Nothing is recorded while
     * the soft effect is off.
     */
    static void capture(FusionFxEntity e, BakedGeoModel model, float partialTick) {
        if (!enabled()) return;
        Shot s = new Shot();
        s.id = e.m_19879_();
        s.variant = e.variant();
        // Tick count plus partial tick gives a smooth age. For example, 40 ticks plus a partial of
        // 0.25 gives age 40.25.
        s.age = e.f_19797_ + partialTick;
        s.yaw = e.m_146908_();
        Vec3 p = e.m_20318_(partialTick);
        s.x = p.f_82479_;
        s.y = p.f_82480_;
        s.z = p.f_82481_;
        // Bones the model lacks are simply absent from the map. Ctx then reads them as the fx
        // origin, a zero direction and zero scale.
        for (String n : BONES)
            model.getBone(n).ifPresent(b -> s.bones.put(n, new BoneShot(b, boneMatrix(b, s.yaw))));
        // Keeps the map bounded. Once more than 32 ids are tracked, every entry is dropped, and
        // onsets for still-visible bones are recorded again at the current age.
        if (ONSETS.size() > 32) ONSETS.clear();
        Map<String, Float> on = ONSETS.computeIfAbsent(s.id, k -> new HashMap<>());
        for (String n : ONSET) {
            BoneShot b = s.bones.get(n);
            // Scale is read as the length of the transformed X axis. The yaw rotation does not
            // change that length, so only bone scale counts.
            float sc = b == null ? 0f : b.m.transformDirection(1, 0, 0, new Vector3f()).length();
            // putIfAbsent keeps the first visible age. Dropping to 0.01 or below removes the
            // entry, so the next appearance starts a new wave. Example: a hand bone at scale 0 at
            // age 79.5 and 0.3 at age 80.1 records onset 80.1, which pulsos treats as a strong
            // pulse because it is 80 or more.
            if (sc > 0.01f) on.putIfAbsent(n, s.age);
            else on.remove(n);
        }
        // The shot shares the map instance rather than a copy, so Ctx.onset reads exactly what was
        // just written.
        s.onsets = on;
        SHOTS.put(s.id, s);
    }

    /** Matriz do osso relativa à origem da entidade, percorrendo a cadeia da raiz até a folha. */
    private static Matrix4f boneMatrix(GeoBone leaf, float yaw) {
        ArrayDeque<GeoBone> chain = new ArrayDeque<>();
        for (GeoBone b = leaf; b != null; b = b.getParent()) chain.push(b);
        // The chain starts from a Y rotation of 180 degrees minus yaw. At yaw 0, the model's +X
        // therefore maps to world -X.
        Matrix4f m = new Matrix4f().rotateY((float) Math.toRadians(180f - yaw));
        while (!chain.isEmpty()) {
            GeoBone b = chain.pop();
            // Positions and pivots are in model pixels and are divided by 16 to get blocks. Only
            // the X position is negated.
            m.translate(-b.getPosX() / 16f, b.getPosY() / 16f, b.getPosZ() / 16f);
            m.translate(b.getPivotX() / 16f, b.getPivotY() / 16f, b.getPivotZ() / 16f);
            // Rotations are applied in Z, Y, X order, and zero angles are skipped. cube() uses the
            // same order for a cube's own rotation.
            if (b.getRotZ() != 0f) m.rotateZ(b.getRotZ());
            if (b.getRotY() != 0f) m.rotateY(b.getRotY());
            if (b.getRotX() != 0f) m.rotateX(b.getRotX());
            m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ());
            // The leaf's pivot offset is not undone, so the resulting origin sits at the leaf's
            // pivot. That is why P(n) with zeros is the pivot point and why cube() measures
            // vertices relative to the bone pivot.
            if (b != leaf) m.translate(-b.getPivotX() / 16f, -b.getPivotY() / 16f, -b.getPivotZ() / 16f);
        }
        return m;
    }

    // ─── GEOMETRIA ───
    // Eixo mais longo do cubo (a, b), segundo eixo (wa, wb) e centro, no espaço local do osso.
    private record Cube(Vector3f a, Vector3f b, Vector3f wa, Vector3f wb, Vector3f center) {
    }

    /**
     * Gives texture alpha in 0..1 for a pixel. make() packs the value as the alpha of a white
     * texel.
     */
    private interface Pix {
        float at(int x, int y);
    }

    /**
     * Cache keyed by cube identity. A cube is measured once and reused every frame afterwards, and
     * nothing in this class clears the cache.
     */
    private static final Map<GeoCube, Cube> CUBES = new IdentityHashMap<>();

    /**
     * Measures a cube in its bone's local space, in blocks. It finds the midpoints of opposite
     * faces, picks the longest and second-longest axes between those pairs, and takes the vertex
     * average as the center. raios uses the axes and espirais uses the center.
     */
    private static Cube cube(GeoBone bone, GeoCube c) {
        Cube got = CUBES.get(c);
        if (got != null) return got;

        float px = bone.getPivotX() / 16f;
        float py = bone.getPivotY() / 16f;
        float pz = bone.getPivotZ() / 16f;
        // Rotação própria do cubo, em torno do seu pivô
        Vector3f cp = new Vector3f((float) c.pivot().f_82479_ / 16f, (float) c.pivot().f_82480_ / 16f, (float) c.pivot()
            .f_82481_ / 16f);
        // The cube's own rotation is applied about its pivot in Z, Y, X order. Vertices are then
        // shifted by the bone pivot, matching the leaf convention of boneMatrix.
        Matrix4f cr = new Matrix4f().translate(cp).rotateZ((float) c.rotation().f_82481_).rotateY((float) c.rotation()
            .f_82480_).rotateX((float) c.rotation().f_82479_).translate(-cp.x, -cp.y, -cp.z);

        // Ponto médio de cada face
        Map<Direction, Vector3f> faces = new EnumMap<>(Direction.class);
        Vector3f min = new Vector3f(Float.MAX_VALUE), max = new Vector3f(-Float.MAX_VALUE), center = new Vector3f();
        int n = 0;
        // Null quads are skipped, which leaves that face direction out of the faces map.
        for (GeoQuad q : c.quads()) {
            if (q == null) continue;
            Vector3f f = new Vector3f();
            for (GeoVertex v : q.vertices()) {
                Vector3f p = cr.transformPosition(new Vector3f(v.position())).sub(px, py, pz);
                f.add(p);
                min.min(p);
                max.max(p);
                center.add(p);
                n++;
            }
            // Each face midpoint is the mean of that quad's vertices. A second quad with the same
            // direction would overwrite the first.
            faces.put(q.direction(), f.div(q.vertices().length));
        }
        // A cube with no vertices leaves center at the origin, avoiding a division by zero.
        if (n > 0) center.div(n);

        // Pares de faces opostas por eixo
        Vector3f[][] pairs = new Vector3f[3][];
        Direction[][] dirs = {
            {Direction.UP, Direction.DOWN}, {Direction.NORTH, Direction.SOUTH}, {Direction.EAST, Direction.WEST}
        };
        for (int i = 0; i < 3; i++) {
            Vector3f a = faces.get(dirs[i][0]);
            Vector3f b = faces.get(dirs[i][1]);
            // When either face of a pair is missing, that axis is measured from the box bounds
            // through the center instead.
            if (a == null || b == null) {
                // Face ausente: usa os limites da caixa nesse eixo
                Vector3f lo = new Vector3f(center), hi = new Vector3f(center);
                if (i == 0) { lo.y = min.y; hi.y = max.y; }
                else if (i == 1) { lo.z = min.z; hi.z = max.z; }
                else { lo.x = min.x; hi.x = max.x; }
                a = hi;
                b = lo;
            }
            pairs[i] = new Vector3f[]{a, b};
        }
        // Index 0 is the UP/DOWN (Y) pair, 1 is NORTH/SOUTH (Z) and 2 is EAST/WEST (X); ties keep
        // the lower index. Example: a cube 1 px in X, 12 px in Y and 2 px in Z gives longest 0
        // (12/16 block) and second 1 (2/16 block), so raios gets a shaft 2/16 block wide.
        int longest = 0, second = -1;
        for (int i = 1; i < 3; i++)
            if (pairs[i][0].distance(pairs[i][1]) > pairs[longest][0].distance(pairs[longest][1])) longest = i;
        // second is the larger of the two axes that are not longest, so it always ends as a valid
        // index.
        for (int i = 0; i < 3; i++)
            if (i != longest && (second < 0 || pairs[i][0].distance(pairs[i][1]) > pairs[second][0].distance(pairs[second][1])))
                second = i;

        got = new Cube(pairs[longest][0], pairs[longest][1], pairs[second][0], pairs[second][1], center);
        CUBES.put(c, got);
        return got;
    }

    // ─── CONSTANTES ───
    private static final float PX = 1f / 16f;
    private static final float K = 114f;
    private static final float F = 138f;
    private static final float E = 156f;
    private static final float PF = 3f;
    private static final float PE = 17f;

    /**
     * 2π as a float, shared by every angle computation in this class.
     */
    private static final float TAU = 6.2831855f;

    private static MultiBufferSource.BufferSource buffers;
    /**
     * Created lazily once and reused every frame. Each RenderType in ORDER gets its own builder;
     * beam types get 262144 bytes because strips, rings and streaks emit many more quads. Any
     * other type falls back to the 256-byte builder. render passes each type in ORDER to m_109912_
     * at the end.
     */
    private static MultiBufferSource.BufferSource buffers() {
        if (buffers == null) {
            Map<RenderType, BufferBuilder> m = new HashMap<>();
            for (RenderType t : Types.ORDER)
                m.put(t, new BufferBuilder(t == Types.BEAM || t == Types.BEAM_HARD ? 262144 : 32768));
            buffers = MultiBufferSource.m_109900_(m, new BufferBuilder(256));
        }
        return buffers;
    }

    // ─── RENDER ───

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The event fires once per stage in each frame. Limiting the work to one stage means the
        // drawing, and the clearing of SHOTS in finally, happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // finally empties SHOTS on every path, including early returns and exceptions, so stale
        // captures never reach the next frame.
        try {
            boolean soft = enabled();
            boolean mec = FusionMechanicsClient.hasFx();
            // With the soft effect off, capture() stores nothing, but mechanics effects from
            // FusionMechanicsClient can still be drawn.
            if (!soft && !mec) return;
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) return;
            // Earrings are drawn only when at least one cinematic session is potara; this flag
            // only stops the early exit below.
            boolean earrings = false;
            for (FusionCinematicClient.Session s : FusionCinematicClient.sessions()) if (s.potara()) {
                earrings = true;
                break;
            }
            // The early exit waits for TRAILS to become empty, because trails must keep aging and
            // fading for some frames after recording stops.
            if (SHOTS.isEmpty() && !earrings && TRAILS.isEmpty() && !mec) return;
            // Textures are built on the first frame that draws anything, before any RenderType
            // samples them.
            textures();

            Style st = style();
            Camera camera = event.getCamera();
            // One Pen serves every piece this frame. It holds the pose matrix, the camera basis
            // and position, the shared buffers and the hard-style flag.
            Pen pen = new Pen(event.getPoseStack().m_85850_().m_252922_(), camera, buffers(), st.duro());
            // Setting the shot makes Ctx points relative to that shot's world position. The last
            // argument, variant != 0, marks a potara shot.
            for (Shot s : SHOTS.values()) {
                pen.shot(s);
                Ctx o = new Ctx(s, pen);
                draw(o, st, palette(s.variant).pastel(st.pastel()), s.age, s.variant != 0);
            }
            // Cleared so that later passes, which compute camera-relative points themselves, go
            // through Pen with no shot offset.
            pen.shot(null);
            // Earrings, links and trails belong to the soft effect; the mechanics pass runs on its
            // own flag.
            if (soft) {
                earrings(pen, st, event.getPartialTick(), mc);
                elos(pen, st, event.getPartialTick(), mc);
                trails(pen, st, event.getPartialTick(), mc);
            }
            if (mec) mecanica(pen, st, event.getPartialTick(), mc);
            // Flushing follows ORDER, so smoke and veils are blended before the additive beams and
            // glows whatever order the pieces were submitted in.
            for (RenderType t : Types.ORDER) buffers().m_109912_(t);
        } finally {
            SHOTS.clear(); // capturas valem só para este frame
        }
    }

    /**
     * Clears the per-entity state keyed by ids, so nothing from a previous world is drawn.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        SHOTS.clear();
        ONSETS.clear();
        TRAILS.clear();
    }

    // ─── PEÇAS ───
    private static void draw(Ctx o, Style st, Pal pal, float age, boolean potara) {
        Pen pen = o.pen;
        pen.age = age;
        if (!potara) {
            abertura(o, st, pal, age);
            pulsos(o, st, pal, age);
        }
        estrela(o, st, pal, age, "fx_estrela", 1f);
        estrela(o, st, pal, age, "fx_estrela_cima", 0.8f);
        nucleo(o, st, pal, age);
        poeira(o, st, pal);
        anelChao(o, st, pal, age);
        aneis(o, st, pal, age);
        pilar(o, st, pal, age);
        raios(o, st, pal);
        espirais(o, st, pal, age);
        cupula(o, st, pal, age, potara);
        faiscas(o, st, pal, age);
        rescaldo(o, st, pal, age, potara ? 17f : E);
    }

    /**
     * Binds one shot to the pen for bone lookups. An absent bone reads as the fx origin, a zero
     * direction and scale 0, so every piece that thresholds on S() skips it.
     */
    private static final class Ctx {
        final Shot s;
        final Pen pen;

        Ctx(Shot s, Pen pen) {
            this.s = s;
            this.pen = pen;
        }

        boolean has(String n) {
            return s.bones.containsKey(n);
        }

        /** Ponto do osso, em pixels do modelo; osso ausente dá a origem do fx. */
        Vector3f P(String n, float x, float y, float z) {
            BoneShot b = s.bones.get(n);
            // Arguments are model pixels, converted with PX; for example, P(n, 16, 0, 0) is one
            // block along the bone's X axis. With no such bone, pen.at gives the fx origin
            // relative to the camera.
            return b == null ? pen.at(0, 0, 0) : pen.p(b.m, x * PX, y * PX, z * PX);
        }

        Vector3f P(String n) {
            return P(n, 0, 0, 0);
        }

        /** Direção no espaço do osso, sem translação. */
        Vector3f D(String n, float x, float y, float z) {
            BoneShot b = s.bones.get(n);
            // Unlike P, the arguments are used as given and not converted with PX. With the bone's
            // matrix applied, the length of the result reflects the accumulated bone scale.
            return b == null ? new Vector3f() : pen.d(b.m, x, y, z);
        }

        /** Escala do osso, medida pelo comprimento do eixo X transformado. */
        float S(String n) {
            // The matrix carries the whole parent chain. A parent scaled 2 with a leaf scaled 1.5
            // therefore reads as 3.
            return D(n, 1, 0, 0).length();
        }

        /** Idade em que o osso acendeu, ou -1. */
        float onset(String n) {
            // Gives -1 when the bone never lit or went dark again, because capture removes its
            // entry.
            Float f = s.onsets == null ? null : s.onsets.get(n);
            return f == null ? -1f : f;
        }

        List<Cube> cubes(String n) {
            BoneShot b = s.bones.get(n);
            List<Cube> out = new ArrayList<>();
            // Each cube goes through the identity cache, so only the first frame pays for
            // measuring it.
            if (b != null) for (GeoCube c : b.bone.getCubes()) out.add(cube(b.bone, c));
            return out;
        }

        /**
         * Takes a point already in blocks in the bone's space, as cube() produces. Callers reach
         * it only after S(n) passed a threshold, which requires the bone to exist.
         */
        Vector3f W(String n, Vector3f local) {
            BoneShot b = s.bones.get(n);
            return pen.p(b.m, local.x, local.y, local.z);
        }
    }

    /**
     * A zero-length vector is replaced by +X instead of normalizing to NaN.
     */
    private static Vector3f norm(Vector3f v) {
        return v.lengthSquared() > 1e-12f ? new Vector3f(v).normalize() : new Vector3f(1, 0, 0);
    }

    /** Pseudo-aleatório determinístico em [0, 1). */
    private static float hash(int a, int b) {
        // The same pair of inputs always gives the same value. Particles seeded by index therefore
        // keep their layout from frame to frame without stored state.
        double v = Math.sin(a * 12.9898 + b * 78.233) * 43758.5453;
        return (float) (v - Math.floor(v));
    }

    /**
     * Clamped Hermite step; e1 must differ from e0. Example: smooth(1, 7, 4) gives t = 0.5 and
     * returns 0.5; smooth(1, 7, 2.5) gives t = 0.25 and returns 0.15625.
     */
    static float smooth(float e0, float e1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }

    static float clamp01(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    /** Mistura a cor em direção ao branco. */
    static int lighten(int rgb, float k) {
        // Each channel moves k of the way toward 255. Example: lighten(0x6CC8FF, 0.5) turns red
        // 108 into 182, green 200 into 228 and keeps blue at 255, giving 0xB6E4FF.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return (Math.round(r + (255 - r) * k) << 16) | (Math.round(g + (255 - g) * k) << 8)
            | Math.round(b + (255 - b) * k);
    }

    // ─── ABERTURA ───
    private static void abertura(Ctx o, Style st, Pal pal, float age) {
        // Fades in over ages 1 to 7 and out over 18 to 27, with full strength in between. Below
        // 0.01 nothing is drawn.
        float a = smooth(1f, 7f, age) * (1f - smooth(18f, 27f, age));
        if (a < 0.01f) return;
        Pen pen = o.pen;
        Vector3f up = new Vector3f(0, 1, 0), ex = new Vector3f(1, 0, 0), ez = new Vector3f(0, 0, 1);
        int sd = 1;
        // sd seeds the hash: it is 1 for the first hand and set to 2 afterwards, so the two hands
        // get different mote patterns.
        for (String n : new String[]{"fx_pulso_e", "fx_pulso_d"}) {
            Vector3f c = o.P(n);
            // Lifted 0.3 px above the bone so the disc does not sit exactly on the surface it
            // marks.
            pen.disc(new Vector3f(c).fma(0.3f * PX, up), ex, ez, 14f * PX, pal.prim(), 0.42f * a * st.halo() + 0.12f * a);
            pen.ring(
                new Vector3f(c).fma(0.3f * PX, up), ex, ez, (7f + 1.5f * (float) Math.sin(age * 0.4f + sd)) * PX,
                0.075f * st.borda(), lighten(pal.prim(), 0.5f), 0.5f * a, age * 0.06f);
            pen.column(c, up, 34f * PX, 1f, pal.prim(), 0.2f * a * st.halo() + 0.04f * a, -age * 0.05f);
            pen.column(c, up, 22f * PX, 0.375f, lighten(pal.prim(), 0.5f), 0.16f * a, -age * 0.09f);
            // 12 motes per hand with profile A, round(8.4) = 8 with B and round(26.4) = 26 with C.
            int count = Math.round(12 * st.motes());
            for (int i = 0; i < count; i++) {
                // Each mote has its own period of 16 to 24 ticks and its own phase. With a period
                // of 20 and a hash offset of 0.5, age 5 gives ph = (5 + 10) % 20 / 20 = 0.75.
                float per = 16f + 8f * hash(i, sd);
                float ph = ((age + hash(i + 3, sd) * per) % per) / per;
                float q = TAU * hash(i, sd + 5) + ph * 1.2f;
                float r = (4f + 5f * hash(i, sd + 9)) * PX;
                // Over one cycle the mote rises from 2 to 32 px above the hand, at a radius of 4
                // to 9 px, with its angle drifting by 1.2 rad.
                Vector3f head = new Vector3f(c).add(((float) Math.cos(q)) * r, (2f + 30f * ph) * PX, ((float) Math.sin(q)) * r);
                // sin(π·ph) is 0 at both ends of the cycle, so motes fade in and out instead of
                // popping.
                float aa = (float) Math.sin(Math.PI * ph) * a;
                pen.streak(head, new Vector3f(head).add(0, -5f * PX, 0), 0.05f, lighten(pal.prim(), 0.6f), 0.8f * aa);
                pen.sprite(head, 0.05f, lighten(pal.corpo(), 0.6f), 0.8f * aa);
            }
            sd = 2;
        }
    }

    // ─── PULSOS ───
    private static void pulsos(Ctx o, Style st, Pal pal, float age) {
        // A pulse is a 5-tick wave after a hand bone's onset, with u running from 0 to 1. Alpha is
        // (1−u)^1.4 times a quick ramp-in. At age = onset + 2.5, u = 0.5 and alpha is about 0.38.
        Pen pen = o.pen;
        for (String n : new String[]{"fx_pulso_e", "fx_pulso_d"}) {
            float s = o.S(n);
            float on = o.onset(n);
            if (s < 0.01f || on < 0) continue;
            // The rounded onset seeds the hash, so each new pulse scatters its streaks and puffs
            // differently.
            int k = Math.round(on);
            float u = clamp01((age - on) / 5f);
            float a = (float) Math.pow(1f - u, 1.4) * smooth(0, 0.12f, u);
            // A pulse starting at age 80 or later gets 9 streaks instead of 6, rises 16 px instead
            // of 10, and uses puffs 1.3 times larger.
            boolean forte = on >= 80f;
            Vector3f c = o.P(n);
            Vector3f ax = norm(o.D(n, 1, 0, 0)), az = norm(o.D(n, 0, 0, 1)), up = norm(o.D(n, 0, 1, 0));
            // At bone scale 1 and u = 0 the radius is 6.6 px, and it grows 2 px over the wave.
            float R = (6f * s * 1.1f + 2f * u) * PX;
            pen.ring(new Vector3f(c).fma(0.3f * PX, up), ax, az, R, (2.4f - u) * PX * st.borda(), lighten(pal.prim(), 0.45f), 0.9f * a, age * 0.05f);
            pen.ring(c, ax, az, R * 0.82f, R * 0.55f, pal.prim(), 0.2f * a * st.halo(), 0);
            pen.disc(new Vector3f(c).fma(0.2f * PX, up), ax, az, R * 1.3f, pal.prim(), 0.16f * a * st.halo());
            int count = Math.round((forte ? 9 : 6) * st.motes());
            for (int i = 0; i < count; i++) {
                float h1 = hash(i, k), h2 = hash(i + 7, k);
                float q = TAU * ((float) i / count + 0.13f * h1);
                // out is the streak's direction in the bone's XZ plane. Streaks are spread evenly
                // around the ring, with a small jitter.
                Vector3f out = new Vector3f(ax).mul(((float) Math.cos(q))).fma(((float) Math.sin(q)), az);
                float uu = clamp01(u * (1.1f + 0.4f * h2));
                float rr = R * (0.55f + 0.5f * uu);
                // Height eases out as 1−(1−uu)², so streaks leap quickly and then slow.
                float hh = (forte ? 16 : 10) * PX * (1 - (1 - uu) * (1 - uu)) * (0.6f + 0.6f * h1);
                Vector3f head = new Vector3f(c).fma(rr, out).fma(hh, up);
                Vector3f tail = new Vector3f(head).fma(-2.2f * PX, out).fma(-(4f * (1 - uu) + 0.6f) * PX, up);
                float aa = (float) Math.pow(1f - uu, 1.3) * 0.9f;
                pen.streak(head, tail, 0.9f * PX, lighten(pal.prim(), 0.7f), aa);
                pen.sprite(head, 0.7f * PX, lighten(pal.corpo(), 0.5f), aa);
            }
            // Dust puffs per hand: 5 with A, 4 with B and 6 with C.
            int np = Math.round(5 * st.poeira());
            for (int i = 0; i < np; i++) {
                float q = TAU * ((float) i + hash(i, k + 3)) / np;
                float rr = R * (0.8f + 0.5f * u);
                Vector3f p = new Vector3f(c).fma(((float) Math.cos(q)) * rr, ax).fma(((float) Math.sin(q)) * rr, az)
                    .fma((1.5f + 2.5f * u) * PX, up);
                pen.puff(p, (2.6f + 3.5f * u) * (forte ? 1.3f : 1f) * PX, pal.poeira(),
                    0.2f * (1 - u) * st.poeira(), q + u);
            }
        }
    }

    // ─── ESTRELA ───
    private static void estrela(Ctx o, Style st, Pal pal, float age, String n, float mult) {
        // Onsets come from capture. With no onset on record, u is 1, so only the steady star and
        // its motes are drawn, without the opening rings.
        float s = o.S(n);
        if (s < 0.02f) return;
        Pen pen = o.pen;
        Vector3f c = o.P(n);
        float on = o.onset(n);
        // Sem onset registrado, a onda de abertura é dada como terminada.
        float u = on < 0 ? 1f : clamp01((age - on) / 8f);
        // Rotação da estrela: eixo X do osso projetado no plano da câmera.
        Vector3f ex = o.D(n, 1, 0, 0);
        // Removing the camera-forward component projects the bone's X axis onto the screen plane.
        // atan2 against the camera's up and left then gives the star's on-screen angle.
        Vector3f exl = new Vector3f(ex).fma(-ex.dot(pen.fwd), pen.fwd);
        float rot = (float) Math.atan2(exl.dot(pen.up), exl.dot(pen.left));
        // Twinkles by ±12%. The phase is offset by mult so the two stars do not pulse in step.
        float tw = 1 + 0.12f * (float) Math.sin(age * 2.3f + mult * 3);
        // Normalizes the star's size so that bone scale 1.4 gives k = 1.
        float k = s / 1.4f;
        pen.sprite(c, (16f * k * st.halo() + 2f) * PX, pal.prim(), 0.3f * k);
        pen.sprite(c, 6f * k * PX, lighten(pal.prim(), 0.5f), 0.7f * k);
        pen.sprite(c, 2.4f * k * PX, lighten(pal.corpo(), 0.85f), 0.95f);
        pen.star(c, 22f * k * tw * st.borda() * PX, 2.2f * k * PX, lighten(pal.prim(), 0.55f), 0.85f * k, rot);
        pen.star(c, 14f * k * tw * PX, 0.9f * k * PX, lighten(pal.corpo(), 0.9f), 0.95f * k, rot);
        if (u < 1f) {
            pen.faceRing(c, (2f + 22f * (float) Math.sqrt(u)) * PX, (1.6f * (1 - u) + 0.3f) * PX,
                lighten(pal.prim(), 0.6f), 0.85f * (1 - u) * mult);
            pen.faceRing(c, (1f + 12f * (float) Math.sqrt(u)) * PX, 5f * (1 - u) * PX, pal.prim(),
                0.25f * (1 - u) * st.halo() * mult);
        }
        // 8 motes with A. Each shoots outward from 1–3 px to 8–15 px (times k) over its own 5–8
        // tick period.
        int count = Math.round(8 * st.motes());
        for (int i = 0; i < count; i++) {
            float per = 5f + 3f * hash(i, 9);
            float ph = ((age + hash(i, 4) * per) % per) / per;
            float q = TAU * hash(i, 11) + age * 0.05f;
            Vector3f d = new Vector3f(pen.left).mul(((float) Math.cos(q)))
                .fma(((float) Math.sin(q)), pen.up).fma((hash(i, 2) - 0.5f) * 0.8f, pen.fwd).normalize();
            Vector3f head = new Vector3f(c).fma((3f + 12f * ph) * k * PX, d);
            pen.streak(head, new Vector3f(c).fma((1f + 7f * ph) * k * PX, d), (0.7f * k + 0.2f) * PX,
                lighten(pal.acento(), 0.5f), (float) Math.sin(Math.PI * ph) * 0.9f * k);
        }
    }

    // ─── NÚCLEO ───
    private static void nucleo(Ctx o, Style st, Pal pal, float age) {
        // Three sprites share one center, with radii of 2.8, 1.2 and 0.5 times 4 px times scale.
        // The flicker keeps the outer two between 84% and 100% alpha.
        float s = o.S("fx_nucleo");
        if (s < 0.01f) return;
        Vector3f c = o.P("fx_nucleo");
        float r0 = 4 * s * PX;
        float fl = 0.92f + 0.08f * (float) Math.sin(age * 1.7f);
        o.pen.sprite(c, r0 * 2.8f, pal.prim(), 0.32f * st.halo() * fl);
        o.pen.sprite(c, r0 * 1.2f, lighten(pal.prim(), 0.5f), 0.75f * fl);
        o.pen.sprite(c, r0 * 0.5f, lighten(pal.corpo(), 0.88f), 0.95f);
    }

    // ─── CÚPULA ───
    private static void cupula(Ctx o, Style st, Pal pal, float age, boolean potara) {
        // The dome grows until bone scale 3.3, where g = 1. The burst b runs from scale 3.58 to
        // 4.5; for example, s = 4.04 gives b = 0.5.
        float s = o.S("fx_cupula");
        if (s < 0.02f) return;
        Pen pen = o.pen;
        Vector3f c0 = o.P("fx_cupula");
        float R = 8f * s * PX;
        float g = clamp01(s / 3.3f);                    // crescimento
        float b = clamp01((s - 3.58f) / 0.92f);         // estouro
        float casca = smooth(0, 0.55f, g);
        float fl = 0.94f + 0.06f * (float) Math.sin(age * 1.3f);
        // The veil appears near full growth (g from 0.82). For potara it is also shown over ages 0
        // to 9, and it fades out during the first 35% of the burst.
        float veu = Math.max(smooth(0.82f, 1, g),
            potara ? smooth(0, 1.5f, age) * (1 - smooth(6, 9, age)) : 0f)
            * (1 - smooth(0, 0.35f, b));
        // Distance by which the veil is pulled toward the camera. It is at least 18 px for potara,
        // so the veil sits in front of the figures.
        float frente = Math.max(R * 0.95f, potara ? 18f * PX : 0f);
        pen.veil(c0, Math.max(R * 1.55f, potara ? 30f * PX * (1 - smooth(6, 9, age)) : 0f),
            lighten(pal.corpo(), 0.2f * st.claro()), veu, frente);
        // The shell sprites follow the veil toward the camera as it strengthens. Pen.toward caps
        // the move at 35% of the distance.
        Vector3f c = pen.toward(c0, frente * smooth(0.25f, 0.75f, veu));
        pen.sprite(c, R * 2.3f, pal.prim(), 0.15f * casca * st.halo() * fl);
        pen.sprite(c, R * 1.25f, pal.corpo(), 0.32f * casca * fl);
        pen.sprite(c, R * 0.7f, lighten(pal.corpo(), 0.6f), 0.55f * casca);
        pen.faceRing(c, R * 0.97f, R * 0.15f * st.borda(), lighten(pal.prim(), 0.45f), 0.62f * casca * (1 - b));
        pen.faceRing(c, R * 1.06f, R * 0.5f, pal.prim(), 0.12f * casca * (1 - b) * st.halo());
        // Três anéis girando com velocidades e inclinações diferentes
        for (int i = 0; i < 3; i++) {
            // Three rings spin at 0.06, 0.09 and 0.12 rad per tick; the middle one turns the other
            // way. Their tilts are 0.5, 1.05 and 1.6 rad.
            float yaw = age * (0.06f + 0.03f * i) * (i % 2 == 1 ? -1 : 1) + i * 2.1f;
            float tilt = 0.5f + 0.55f * i;
            Vector3f ax = new Vector3f(((float) Math.cos(yaw)), 0, ((float) Math.sin(yaw)));
            // az is perpendicular to ax and of unit length for any yaw and tilt, so the ring stays
            // circular.
            Vector3f az = new Vector3f(((float) (-Math.sin(yaw) * Math.cos(tilt))), ((float) Math.sin(tilt)),
                ((float) (Math.cos(yaw) * Math.cos(tilt))));
            pen.ring(c, ax, az, R, 0.05625f + R * 0.03f, lighten(pal.prim(), 0.7f), 0.42f * casca * (1 - b), age * 0.2f);
        }
        // Partículas convergindo para a cúpula
        float juntando = potara ? 1 - smooth(3, 7, age) : 1 - smooth(136, 140, age);
        if (juntando > 0.01f) {
            int count = Math.round(14 * st.motes());
            for (int i = 0; i < count; i++) {
                // Each particle repeats a 14-tick cycle with its own offset. Over the cycle it
                // spirals inward from 2.4R to 1.05R and flattens vertically.
                float p = (age / 14f + hash(i, 1)) % 1f;
                float q = TAU * hash(i, 2) + p * 2.2f;
                float y = (hash(i, 3) - 0.5f) * R * 1.6f * (1 - p);
                float r = R * (2.4f - 1.35f * p);
                float a = (float) Math.sin(Math.PI * p) * 0.8f * casca * juntando;
                List<Vector3f> pts = new ArrayList<>();
                // Five points trail backwards in angle and outwards in radius, forming a short
                // tapering comet tail behind the sprite at the head.
                for (int j = 0; j <= 4; j++) {
                    float qj = q - 0.1f * j, rj = r * (1 + 0.05f * j);
                    pts.add(new Vector3f(c).add(((float) Math.cos(qj)) * rj, y * (1 + 0.06f * j), ((float) Math.sin(qj)) * rj));
                }
                pen.strip(pts, j -> (1.4f * (1 - j / 5f) + 0.2f) * PX, j -> a * (1 - j / 4f),
                    lighten(pal.prim(), 0.6f), j -> j * 0.1f, false);
                pen.sprite(pts.get(0), 0.55f * 0.125f, lighten(pal.corpo(), 0.7f), a);
            }
        }
        // The burst ring and flash use c0, the unshifted center, so they expand around the dome
        // itself.
        if (b > 0) {
            pen.faceRing(c0, R * (1 + 1.4f * b), R * 0.3f * (1 - b) + 0.0625f, lighten(pal.prim(), 0.5f), 0.8f * (1 - b));
            pen.spriteSoft(c0, R * 2.2f * (1 + b), lighten(pal.corpo(), 0.4f), 0.45f * (1 - b));
        }
    }

    // ─── ANEL DO CHÃO ───
    private static void anelChao(Ctx o, Style st, Pal pal, float age) {
        // Drawn only from bone scale 0.55. u maps scales 0.6 to 9 onto 0 to 1. Example: s = 4.8
        // gives u = 0.5 and alpha about 0.98, and the ring fades out as u nears 1.
        float s = o.S("fx_anel_chao");
        if (s < 0.55f) return;
        float u = clamp01((s - 0.6f) / 8.4f);
        float a = (1 - smooth(0.45f, 1, u)) * smooth(0, 0.03f, u);
        Vector3f c = o.P("fx_anel_chao");
        Vector3f ax = norm(o.D("fx_anel_chao", 1, 0, 0)), az = norm(o.D("fx_anel_chao", 0, 0, 1));
        float R = 8f * s * PX;
        o.pen.ring(c, ax, az, R, (2.6f + 4.0f * u) * PX * st.borda(), lighten(pal.prim(), 0.5f), 0.9f * a, age * 0.03f);
        o.pen.ring(c, ax, az, R * 0.86f, R * 0.22f, pal.prim(), 0.24f * a * st.halo(), 0);
        o.pen.disc(c, ax, az, R * 0.7f, pal.prim(), 0.22f * (1 - smooth(0, 0.4f, u)) * st.halo());
    }

    // ─── ANÉIS ───
    private static void aneis(Ctx o, Style st, Pal pal, float age) {
        // Ring 1 uses the primary color and reaches full size at scale 6. Ring 2 uses the accent
        // color and reaches it at 7. Both start from scale 0.45.
        for (int i = 0; i < 2; i++) {
            String n = i == 0 ? "fx_anel_1" : "fx_anel_2";
            float max = i == 0 ? 6f : 7f;
            float s = o.S(n);
            int cor = i == 0 ? pal.prim() : pal.acento();
            if (s < 0.45f) continue;
            float u = clamp01((s - 0.5f) / (max - 0.5f));
            float a = (1 - smooth(0.4f, 1, u)) * smooth(0, 0.04f, u);
            Vector3f c = o.P(n);
            Vector3f ax = norm(o.D(n, 1, 0, 0)), az = norm(o.D(n, 0, 0, 1));
            float R = 8f * s * PX;
            o.pen.ring(c, ax, az, R, (1.8f + 3.0f * u) * PX * st.borda(), lighten(cor, 0.55f), 0.85f * a, age * 0.04f);
            o.pen.ring(c, ax, az, R * 0.9f, R * 0.16f, cor, 0.2f * a * st.halo(), 0);
        }
    }

    // ─── PILAR ───
    private static void pilar(Ctx o, Style st, Pal pal, float age) {
        // The bone's Y-axis length sets the height and its X-axis length sets the width, so either
        // scale at zero hides the pillar.
        if (!o.has("fx_pilar")) return;
        Vector3f upv = o.D("fx_pilar", 0, 1, 0);
        float sy = upv.length();
        float sxz = o.D("fx_pilar", 1, 0, 0).length();
        if (sy < 0.01f || sxz < 0.01f) return;
        Vector3f foot = o.P("fx_pilar");
        Vector3f up = new Vector3f(upv).div(sy);
        // 112 px per unit of Y scale, so at scale 1 the pillar is 7 blocks tall.
        float h = 112f * sy * PX;
        float fade = smooth(0, 0.6f, sxz);
        float sc = -age * 0.08f;
        Pen pen = o.pen;
        // Four nested columns with different widths and texture scroll speeds. The thinnest one
        // reaches 2.4 times the height.
        pen.column(foot, up, h * 1.05f, 20f * sxz * PX, pal.prim(), 0.20f * fade * st.halo(), sc * 0.6f);
        pen.column(foot, up, h, 10f * sxz * PX, lighten(pal.prim(), 0.4f), 0.5f * fade, sc);
        pen.column(foot, up, h * 1.15f, 3.6f * sxz * PX, lighten(pal.corpo(), 0.85f), 0.9f * fade, sc * 1.6f);
        pen.column(foot, up, h * 2.4f, 1.8f * sxz * PX, lighten(pal.prim(), 0.6f), 0.35f * fade, sc * 2f);
        pen.sprite(new Vector3f(foot).fma(4f * PX, up), 16f * sxz * PX, pal.prim(), 0.3f * fade * st.halo());
    }

    // ─── RAIOS ───
    // Cada cubo vira um feixe ao longo do seu eixo mais longo, saindo da ponta mais próxima do centro.
    private static void raios(Ctx o, Style st, Pal pal) {
        // fade reaches full strength at bone scale 0.5. Cubes are drawn in the bone's order, which
        // also picks their colors.
        float s = o.S("fx_raios");
        if (s < 0.02f) return;
        float fade = smooth(0, 0.5f, s);
        Vector3f cen = o.P("fx_raios");
        List<Cube> cubes = o.cubes("fx_raios");
        for (int i = 0; i < cubes.size(); i++) {
            Cube cu = cubes.get(i);
            Vector3f a = o.W("fx_raios", cu.a()), b = o.W("fx_raios", cu.b());
            // Swaps the ends so each shaft starts at the end closer to the bone pivot and tapers
            // outward.
            if (a.distance(cen) > b.distance(cen)) {
                Vector3f t = a;
                a = b;
                b = t;
            }
            // Width comes from the cube's second-longest axis, with a minimum of 0.6 px so very
            // thin cubes stay visible.
            float w = Math.max(0.6f * PX, o.W("fx_raios", cu.wa()).distance(o.W("fx_raios", cu.wb())));
            // Cubes from index 8 on use the accent color; before that, odd indices use a lighter
            // accent and even ones the primary.
            int cor = i >= 8 ? pal.acento() : i % 2 == 1 ? lighten(pal.acento(), 0.2f) : pal.prim();
            o.pen.shaft(a, b, w * 6f, cor, 0.28f * fade * st.halo());
            o.pen.shaft(a, b, w * 2.4f, lighten(cor, 0.45f), 0.75f * fade);
            o.pen.shaft(a, b, w * 0.9f, lighten(pal.corpo(), 0.9f), 0.9f * fade);
        }
    }

    // ─── FAÍSCAS ───
    private static void faiscas(Ctx o, Style st, Pal pal, float age) {
        // Spark and fragment bones are drawn relative to the dome center, which is the fx origin
        // if the dome bone is absent.
        Pen pen = o.pen;
        Vector3f cen = o.P("fx_cupula");
        Vector3f down = new Vector3f(0, -1, 0);
        for (int i = 1; i <= 18; i++) {
            String n = "fx_faisca_" + i;
            float s = o.S(n);
            if (s < 0.02f) continue;
            // Scale is capped at 1.2 to give k in 0..1. As a spark shrinks, u = 1 − k bends its
            // motion downward. Example: s = 0.6 gives k = 0.5, so the direction is out × 1.2 plus
            // down × 0.475, normalized.
            float k = Math.min(1.2f, s) / 1.2f;
            float u = 1 - k;
            Vector3f head = o.P(n);
            Vector3f out = norm(new Vector3f(head).sub(cen));
            Vector3f vel = new Vector3f(out).mul(2f * (1 - u) + 0.2f).fma(0.95f * u, down).normalize();
            // Colors cycle by index: accent, body, then primary.
            int cor = i % 3 == 0 ? pal.acento() : i % 3 == 1 ? pal.corpo() : pal.prim();
            float L = (8f + 14f * k) * PX;
            pen.streak(head, new Vector3f(head).fma(-L, vel), (1.4f * k + 0.3f) * PX, lighten(cor, 0.5f), 0.95f * k);
            pen.sprite(head, (1.5f * k + 0.4f) * PX, lighten(cor, 0.8f), 0.95f * k);
            pen.sprite(head, 4.5f * k * PX, cor, 0.22f * k * st.halo());
        }
        for (int i = 1; i <= 10; i++) {
            String n = "fx_fragmento_" + i;
            float s = o.S(n);
            if (s < 0.02f) continue;
            float k = Math.min(1.3f, s) / 1.3f;
            Vector3f head = o.P(n);
            Vector3f out = norm(new Vector3f(head).sub(cen));
            Vector3f spin = o.D(n, 1, 0, 0);
            // Fragments brighten as their spin axis lines up with the camera's left vector, from
            // 55% to 100%.
            float tw = 0.55f + 0.45f * Math.abs(norm(spin).dot(pen.left));
            int cor = i % 2 == 1 ? pal.acento() : pal.prim();
            float L = (14f + 10f * k) * PX;
            pen.streak(head, new Vector3f(head).fma(-L, out), (2f * k + 0.4f) * PX, lighten(cor, 0.4f), 0.8f * k);
            pen.star(head, (5f * k * tw + 1f) * PX, 1.3f * k * PX, lighten(cor, 0.7f), 0.9f * k * tw, age * 0.3f + i);
            pen.sprite(head, 6f * k * PX, cor, 0.25f * k * st.halo());
        }
    }

    // ─── RESCALDO ───
    private static void rescaldo(Ctx o, Style st, Pal pal, float age, float ini) {
        // t counts from the start age. Nothing is drawn before it, more than 80 ticks after it, or
        // without the root "fx" bone.
        float t = age - ini;
        if (t < 0 || t > 80 || !o.has("fx")) return;
        // Fades in over 4 ticks and out between 40 and 80. The ground disc fades sooner, between
        // 10 and 50.
        float a = smooth(0, 4f, t) * (1 - smooth(40f, 80f, t));
        Vector3f c = o.P("fx");
        int count = Math.round(22 * st.ambiente() + 6);
        o.pen.disc(new Vector3f(c).add(0, 0.4f * PX, 0), new Vector3f(1, 0, 0), new Vector3f(0, 0, 1), 34f * PX,
            pal.prim(), 0.16f * a * st.halo() * (1 - smooth(10f, 50f, t)));
        for (int i = 0; i < count; i++) {
            // Each mote rises up to 46 px over its own 30 to 50 tick period, at a radius of 10 to
            // 40 px around the origin.
            float per = 30f + 20f * hash(i, 3);
            float ph = ((t + hash(i, 4) * per) % per) / per;
            float q = TAU * hash(i, 5) + t * 0.01f * (hash(i, 6) - 0.5f);
            float r = (10f + 30f * hash(i, 7)) * PX;
            Vector3f p = new Vector3f(c).add(((float) Math.cos(q)) * r, (3f + 46f * ph + 4f * (float) Math.sin(t * 0.1f + i)) * PX,
                ((float) Math.sin(q)) * r);
            float aa = (float) Math.sin(Math.PI * ph) * a * 0.8f;
            o.pen.sprite(p, (0.7f + 0.5f * hash(i, 8)) * PX, lighten(i % 3 != 0 ? pal.prim() : pal.acento(), 0.6f), aa);
            o.pen.sprite(p, 2.6f * PX, pal.prim(), 0.12f * aa * st.halo());
        }
    }

    // ─── POEIRA ───
    private static void poeira(Ctx o, Style st, Pal pal) {
        // Drawn from bone scale 0.45. u maps scales 0.5 to 6 onto 0 to 1, and peak alpha is 0.24
        // times the profile's dust factor.
        float sx = o.S("fx_poeira");
        if (sx < 0.45f) return;
        float u = clamp01((sx - 0.5f) / 5.5f);
        float a = 0.24f * (1 - smooth(0.35f, 1, u)) * smooth(0, 0.06f, u) * st.poeira();
        if (a < 0.004f) return;
        Vector3f c = o.P("fx_poeira");
        Vector3f ax = norm(o.D("fx_poeira", 1, 0, 0)), az = norm(o.D("fx_poeira", 0, 0, 1)),
            up = norm(o.D("fx_poeira", 0, 1, 0));
        float R = 10f * sx * PX;
        // 28 puffs with A, 22 with B and 34 with C.
        int count = Math.round(28 * st.poeira());
        for (int i = 0; i < count; i++) {
            float h1 = hash(i, 5);
            // Puffs are evenly spaced with a small jitter, and the whole ring turns a quarter
            // radian as u grows.
            float q = TAU * ((float) i + 0.3f * h1) / count + u * 0.25f;
            float r = R * (0.88f + 0.22f * hash(i, 6));
            Vector3f p = new Vector3f(c).fma(((float) Math.cos(q)) * r, ax).fma(((float) Math.sin(q)) * r, az)
                .fma((2f + 3f * hash(i, 7) + 5f * u) * PX, up);
            o.pen.puff(p, (4f + 4f * h1) * (0.7f + 1.6f * u) * PX, pal.poeira(),
                a * (0.7f + 0.3f * hash(i, 8)), h1 * 6f + u * 2f);
        }
    }

    // ─── ESPIRAIS ───
    // Centros dos cubos ligados por uma curva Catmull-Rom.
    private static void espirais(Ctx o, Style st, Pal pal, float age) {
        // A spiral needs at least 3 cubes, and their centers are joined in the bone's cube order.
        // With 5 cubes there are 4 segments of 4 samples each, plus the final center, giving 17
        // points.
        for (int e = 0; e < 2; e++) {
            String n = e == 0 ? "fx_espiral_a" : "fx_espiral_b";
            int cor = e == 0 ? lighten(pal.corpo(), 0.5f) : pal.prim();
            float s = o.S(n);
            if (s < 0.05f) continue;
            float fade = smooth(0.05f, 0.4f, s);
            List<Vector3f> pts = new ArrayList<>();
            for (Cube cu : o.cubes(n)) pts.add(o.W(n, cu.center()));
            if (pts.size() < 3) continue;
            List<Vector3f> P = new ArrayList<>();
            for (int i = 0; i + 1 < pts.size(); i++)
                for (int j = 0; j < 4; j++) {
                    float t = j / 4f, t2 = t * t, t3 = t2 * t;
                    // At the ends, p0 and p3 are clamped to the first and last centers, so the
                    // curve still starts and ends on a cube.
                    Vector3f p0 = pts.get(Math.max(0, i - 1)), p1 = pts.get(i), p2 = pts.get(i + 1),
                        p3 = pts.get(Math.min(pts.size() - 1, i + 2));
                    // Uniform Catmull-Rom in polynomial form. At t = 0 it gives p1 exactly, and
                    // the last center is appended separately.
                    Vector3f v = new Vector3f(p1).mul(2).fma(t, new Vector3f(p2).sub(p0))
                        .fma(t2, new Vector3f(p0).mul(2).sub(new Vector3f(p1).mul(5))
                            .add(new Vector3f(p2).mul(4)).sub(p3))
                        .fma(t3, new Vector3f(p0).negate().add(new Vector3f(p1).mul(3))
                            .sub(new Vector3f(p2).mul(3)).add(p3)).mul(0.5f);
                    P.add(v);
                }
            P.add(pts.get(pts.size() - 1));
            float w = 2.2f * s * 1.4f * PX;
            int count = P.size();
            // Width and alpha grow with the index, so the end of the list is the bright head where
            // the sprite sits. The v coordinate scrolls with age.
            o.pen.strip(P, i -> w * 4f * (0.3f + 0.7f * i / count), i -> 0.18f * fade * st.halo() * i / count,
                cor, i -> i * 0.15f - age * 0.2f, false);
            o.pen.strip(P, i -> w * (0.25f + 0.75f * i / count),
                i -> 0.9f * fade * (float) Math.pow((float) i / count, 0.8), lighten(cor, 0.5f),
                i -> i * 0.15f - age * 0.2f, false);
            o.pen.sprite(P.get(count - 1), w * 2.2f, lighten(cor, 0.7f), 0.8f * fade);
        }
    }

    // ─── BRINCOS ───
    private static void earrings(Pen pen, Style st, float partial, Minecraft mc) {
        // Positions here are made camera-relative by hand, because pen.shot is null during this
        // pass.
        Vec3 cp = mc.f_91063_.m_109153_().m_90583_();
        // Wall-clock time in 50 ms units, so 20 per second. The modulo keeps the value below 20000
        // so float precision stays usable.
        float time = (System.nanoTime() % 1_000_000_000_000L) / 50_000_000f;
        for (Player p : mc.f_91073_.m_6907_()) {
            float glow = FusionCinematicClient.earringGlow(p);
            // Players with no glow, or farther than 96 blocks (squared distance above 9216), are
            // skipped.
            if (glow <= 0.01f || p.m_20238_(cp) > 96 * 96) continue;
            // O próprio jogador em primeira pessoa não vê o brinco
            if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()) continue;
            int color = FusionCinematicClient.earringColor(p) & 0xFFFFFF;
            // After masking off the top byte, a zero color is skipped.
            if (color == 0) continue;
            Vec3 at = FusionEarringGlow.position(p, partial);
            Vector3f c = new Vector3f((float) (at.f_82479_ - cp.f_82479_), (float) (at.f_82480_ - cp.f_82480_),
                (float) (at.f_82481_ - cp.f_82481_));
            float seed = p.m_19879_() * 1.7f;
            // glow pulses between 85% and 100% and is scaled by 1.45 before it sizes the layers.
            float g = glow * (0.85f + 0.15f * (float) Math.sin(time * 0.45f)) * 1.45f;
            float tw = 1 + 0.14f * (float) Math.sin(time * 1.9f + seed);
            pen.sprite(c, (6f * g * st.halo() + 1f) * PX, color, 0.3f * Math.min(1f, g));
            pen.sprite(c, 2.2f * g * PX, lighten(color, 0.55f), 0.85f);
            pen.sprite(c, 0.9f * g * PX, 0xFFFFFF, 0.95f);
            pen.star(c, 6.5f * g * tw * st.borda() * PX, 0.55f * g * PX, lighten(color, 0.6f), 0.9f, time * 0.05f + seed);
            // Three sparkles orbit in the screen plane, 120° apart.
            for (int i = 0; i < 3; i++) {
                float q = time * 0.18f + TAU * i / 3f + seed;
                Vector3f d = new Vector3f(pen.left).mul(((float) Math.cos(q))).fma(((float) Math.sin(q)), pen.up);
                pen.sprite(new Vector3f(c).fma(3.2f * g * PX, d), 0.45f * g * PX, lighten(color, 0.8f),
                    0.8f * (0.5f + 0.5f * (float) Math.sin(time * 0.7f + i * 2)));
            }
            // A non-negative phase means a ring is playing. e eases out, so the ring expands fast
            // and then slows.
            float ph = FusionCinematicClient.earringRing(p);
            if (ph >= 0) {
                float e = 1 - (1 - ph) * (1 - ph);
                pen.faceRing(c, (1.4f + 6f * e) * PX, (0.7f * (1 - ph) + 0.15f) * PX, lighten(color, 0.6f), 0.9f * (1 - ph));
                pen.faceRing(c, (1f + 4f * e) * PX, 2.4f * (1 - ph) * PX, color, 0.3f * (1 - ph) * st.halo());
            }
        }
    }

    /**
     * One trail point: the System.nanoTime value at recording and the world position.
     */
    private record Sample(long nanos, Vec3 pos) {

    }

    /**
     * Per-entity trail samples, newest first. They persist across frames and are aged out by
     * TRAIL_NANOS in trails().
     */
    private static final Map<Integer, ArrayDeque<Sample>> TRAILS = new HashMap<>();
    private static final long TRAIL_NANOS = 450_000_000L;    // 0,45s de rastro
    /**
     * Last color set for each trail. A trail keeps drawing in it after its session stops
     * recording.
     */
    private static final Map<Integer, Integer> TRAIL_COLOR = new HashMap<>();
    /**
     * Length of the potara insert in tContact units. screen() shows the insert only while tContact
     * is below this value.
     */
    static final float INSERTO_FIM = 10f;

    /**
     * Gives a per-point value (width, alpha or texture v) for Pen.strip.
     */
    private interface FloatAt {
        float at(int i);
    }

    // ─── MECÂNICA ───
    private static void mecanica(Pen pen, Style st, float partial, Minecraft mc) {
        // Draws glints, intro trails and smoke puffs from FusionMechanicsClient, all in world
        // coordinates made relative to the camera.
        Vec3 cp = mc.f_91063_.m_109153_().m_90583_();
        float time = (System.nanoTime() % 1_000_000_000_000L) / 50_000_000f;

        for (FusionMechanicsClient.Glint gl : FusionMechanicsClient.glints(partial)) {
            Vector3f c = new Vector3f(
                (float) (gl.pos().f_82479_ - cp.f_82479_),
                (float) (gl.pos().f_82480_ - cp.f_82480_),
                (float) (gl.pos().f_82481_ - cp.f_82481_));
            int cor = gl.color();
            // The twinkle phase depends on world X, so nearby glints do not pulse together.
            float tw = 1 + 0.18f * (float) Math.sin(time * 1.7f + (float) gl.pos().f_82479_ * 5f);
            pen.sprite(c, (4.5f * st.halo() + 1f) * PX, cor, 0.32f);
            pen.sprite(c, 0.85f * 0.125f, lighten(cor, 0.45f), 0.9f);
            pen.sprite(c, 0.375f * 0.125f, 0xFFFFFF, 0.95f);
            pen.star(c, 4.8f * tw * st.borda() * PX, 0.45f * PX, lighten(cor, 0.6f), 0.75f,
                time * 0.06f + (float) gl.pos().f_82481_);
        }

        // Only intro sessions with at least 3 trail points are drawn; each gets a wide faint strip
        // and a thin bright one.
        for (FusionCinematicClient.Session s : FusionCinematicClient.sessions()) {
            if (!s.intro) continue;
            List<Vec3> pts = FusionMechanicsClient.trail(s, partial);
            if (pts.size() < 3) continue;
            int cor = FusionMechanicsClient.trailColor(s);
            List<Vector3f> rel = new ArrayList<>();
            for (Vec3 p : pts) rel.add(new Vector3f(
                (float) (p.f_82479_ - cp.f_82479_),
                (float) (p.f_82480_ - cp.f_82480_),
                (float) (p.f_82481_ - cp.f_82481_)));
            int n = rel.size();
            pen.strip(rel, i -> (7f * (1 - (float) i / n) + 0.8f) * PX, i -> 0.32f * st.halo() * (1 - (float) i / n),
                cor, i -> i * 0.2f - time * 0.4f, false);
            pen.strip(rel, i -> (2.6f * (1 - (float) i / n) + 0.4f) * PX, i -> 0.9f * (1 - (float) i / n), lighten(cor, 0.6f),
                i -> i * 0.2f, false);
        }

        long now = System.nanoTime();
        // Each puff lives 1.2 s from its nanos. Example: 0.6 s in gives a = 0.5, spread out = 0.75
        // and fade about 0.35. Outside that window it is skipped.
        for (FusionMechanicsClient.Puff pf : FusionMechanicsClient.PUFFS) {
            float a = (now - pf.nanos()) / 1.2e9f;
            if (a < 0 || a >= 1) continue;
            float out = 1 - (1 - a) * (1 - a);
            float fade = (float) Math.pow(1 - a, 1.5);
            Vector3f c = new Vector3f(
                (float) (pf.pos().f_82479_ - cp.f_82479_),
                (float) (pf.pos().f_82480_ - cp.f_82480_ + 1.0),
                (float) (pf.pos().f_82481_ - cp.f_82481_));
            int cor = pf.light() ? 0xFFF2DC : 0xD9DADF;
            // Fourteen puffs around a ring, seeded by the puff's own seed, so the pattern stays
            // the same from frame to frame.
            for (int i = 0; i < 14; i++) {
                float ang = TAU * i / 14f + hash(pf.seed(), i) * 0.6f;
                float alt = (hash(i, pf.seed()) - 0.5f) * 1.5f;
                float rad = (0.25f + 0.75f * out) * (0.7f + 0.5f * hash(i + 7, pf.seed()));
                Vector3f p = new Vector3f(c).add(((float) Math.cos(ang)) * rad, alt * (0.6f + 0.4f * out),
                    ((float) Math.sin(ang)) * rad);
                pen.puff(p, 0.32f + 0.42f * out, cor, 0.85f * fade, ang * 57.3f + a * 40f);
            }
            pen.puff(c, 0.6f + 0.6f * out, cor, 0.9f * fade, a * 30f);
            // Light puffs get an extra warm glow that fades with them.
            if (pf.light()) pen.sprite(c, 1.4f + 1.6f * out, 0xFFE9B0, 0.5f * fade);
        }
    }

    // ─── ELOS ───
    // Fio entre os brincos dos dois participantes da potara, antes do contato.
    private static void elos(
        Pen pen,
        Style st,
        float partial,
        Minecraft mc) {
        // Only potara sessions that are not fused and not in intro are drawn. Before contact the
        // link fades in over t 37 to 44; after contact it fades out over 3 units of tContact.
        Vec3 cp = mc.f_91063_.m_109153_().m_90583_();
        float time = (System.nanoTime() % 1_000_000_000_000L) / 50_000_000f;
        for (FusionCinematicClient.Session s : FusionCinematicClient.sessions()) {
            if (!s.potara() || s.fused || s.intro) continue;
            boolean contato = s.contactNanos >= 0;
            float t = s.t();
            float a = contato ? 1 - smooth(0, 3, s.tContact()) : smooth(37f, 44f, t);
            if (a < 0.01f) continue;
            // l is the leader and r is the other participant: the right one when the leader is the
            // left one, otherwise the left one.
            Entity l = mc.f_91073_.m_6815_(s.leaderId), r = mc.f_91073_.m_6815_(s.leaderId == s.leftId ? s.rightId : s.leftId);
            if (l == null || r == null) continue;
            Vec3 pl = FusionEarringGlow.position(l, partial), pr = FusionEarringGlow.position(r, partial);
            Vector3f A = new Vector3f((float) (pl.f_82479_ - cp.f_82479_), (float) (pl.f_82480_ - cp.f_82480_),
                (float) (pl.f_82481_ - cp.f_82481_));
            Vector3f B = new Vector3f((float) (pr.f_82479_ - cp.f_82479_), (float) (pr.f_82480_ - cp.f_82480_),
                (float) (pr.f_82481_ - cp.f_82481_));
            // Pull strength ramps over t 48 to 66 and is 1 after contact. It thickens the link and
            // damps the wave by up to 80%.
            float forca = contato ? 1 : smooth(48f, 66f, t);
            int cor = s.earLeader & 0xFFFFFF;
            // A zero earLeader color falls back to a fixed gold.
            if (cor == 0) cor = 0xFFD72F;
            int c0 = cor;
            List<Vector3f> pts = new ArrayList<>();
            // Seventeen points along the straight line between the earrings. A vertical sine sag
            // of 0.07 to 0.11 blocks is zero at both ends.
            for (int i = 0; i <= 16; i++) {
                float u = i / 16f;
                // Ondulação que some conforme o puxão ganha força
                float onda = (float) Math.sin(Math.PI * u) * (0.07f + 0.04f * (float) Math.sin(time * 0.5f + u * 12f))
                    * (1 - 0.8f * forca);
                pts.add(new Vector3f(A).lerp(B, u).add(0, onda, 0));
            }
            pen.strip(pts, i -> 0.16f + 0.14f * forca, i -> 0.22f * a * st.halo() + 0.05f * a, cor,
                i -> i * 0.12f - time * 0.3f, false);
            pen.strip(pts, i -> 0.035f + 0.035f * forca, i -> 0.9f * a, lighten(cor, 0.6f), i -> i * 0.12f - time * 0.5f,
                false);
            int n = Math.round(6 * st.motes());
            for (int i = 0; i < n; i++) {
                float u = (time * (0.05f + 0.05f * forca) + hash(i, 3)) % 1f;
                // Even sparks travel from A toward the middle and odd ones from B, each covering
                // half the link in one cycle.
                float lado = i % 2 == 0 ? u * 0.5f : 1 - u * 0.5f; // cada faísca nasce numa ponta
                Vector3f p = new Vector3f(A).lerp(B, lado);
                pen.sprite(p, 0.05f + 0.03f * forca, lighten(c0, 0.75f), 0.9f * a * (float) Math.sin(Math.PI * u));
            }
            pen.sprite(A, 0.14f + 0.12f * forca, c0, 0.55f * a);
            pen.sprite(B, 0.14f + 0.12f * forca, c0, 0.55f * a);
        }
    }

    private static void trails(
        Pen pen,
        Style st,
        float partial,
        Minecraft mc) {
        // Samples are recorded for both participants while the session is pulling or within 4
        // tContact units of contact. All trails are then aged, including those of sessions that
        // have ended, so they fade out after recording stops.
        long now = System.nanoTime();
        for (FusionCinematicClient.Session s : FusionCinematicClient.sessions()) {
            if (!s.potara() || !(s.pulling() || s.contactNanos >= 0 && s.tContact() < 4)) continue;
            int color = s.earLeader & 0xFFFFFF;
            if (color == 0) color = 0xFFD72F;
            for (int id : new int[]{s.leftId, s.rightId}) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e == null) continue;
                ArrayDeque<Sample> q = TRAILS.computeIfAbsent(id, k -> new ArrayDeque<>());
                // Each sample is the interpolated position raised by 0.55 times m_20206_(), with
                // one sample added per frame.
                q.addFirst(new Sample(now, e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.55, 0)));
                TRAIL_COLOR.put(id, color);
            }
        }
        Vec3 cp = mc.f_91063_.m_109153_().m_90583_();
        Iterator<Map.Entry<Integer, ArrayDeque<Sample>>> it = TRAILS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ArrayDeque<Sample>> en = it.next();
            ArrayDeque<Sample> q = en.getValue();
            while (!q.isEmpty() && now - q.peekLast().nanos > TRAIL_NANOS) q.pollLast();
            if (q.isEmpty()) {
                it.remove();
                TRAIL_COLOR.remove(en.getKey());
                continue;
            }
            // A strip needs at least 3 samples; shorter trails are kept and keep aging.
            if (q.size() < 3) continue;
            List<Vector3f> pts = new ArrayList<>();
            List<Float> fade = new ArrayList<>();
            for (Sample sm : q) {
                pts.add(new Vector3f(
                    (float) (sm.pos.f_82479_ - cp.f_82479_),
                    (float) (sm.pos.f_82480_ - cp.f_82480_),
                    (float) (sm.pos.f_82481_ - cp.f_82481_)));
                // Freshness runs from 1 for a sample taken now to 0 at 0.45 s. For example, a
                // sample 0.15 s old gives about 0.67.
                fade.add(1f - (now - sm.nanos) / (float) TRAIL_NANOS);
            }
            int cor = TRAIL_COLOR.getOrDefault(en.getKey(), 0xFFD72F);
            // The whole trail is scaled by the freshness of its newest sample, so it dims as a
            // unit once no new samples arrive.
            float head = fade.get(0);
            pen.strip(pts,
                i -> (14f * fade.get(i) + 1f) * PX,
                i -> 0.34f * st.halo() * (float) Math.pow(fade.get(i), 1.2) * head,
                cor, i -> i * 0.2f, false);
            pen.strip(pts, i -> (6f * fade.get(i) + 0.4f) * PX,
                i -> (float) Math.pow(fade.get(i), 1.4) * head, lighten(cor, 0.6f), i -> i * 0.2f, false);
            pen.sprite(pts.get(0), 7f * PX, cor, (0.45f * st.halo() + 0.1f) * head);
        }
    }

    // ─── PEN ───
    // Desenha primitivas relativas à câmera: billboards, faixas, anéis e discos.
    private static final class Pen {

        /**
         * Pose matrix of the level pass. Every vertex is given camera-relative and transformed by
         * it.
         */
        private final Matrix4f view;
        private final double cx, cy, cz;
        /**
         * Camera basis vectors. Billboards, stars and face rings are built from left and up; fwd
         * is used only to project the star's rotation axis.
         */
        final Vector3f left, up, fwd;
        private final MultiBufferSource.BufferSource buffers;
        private final boolean duro;
        /**
         * Shot whose origin Ctx points are offset by. p() reads it without a null check, so it
         * must be set while bone points are computed.
         */
        private Shot shot;
        /**
         * Set in draw for each shot. shaft uses it to scroll the texture.
         */
        float age; // idade do fx capturado

        Pen(Matrix4f view, Camera camera, MultiBufferSource.BufferSource buffers, boolean duro) {
            this.view = view;
            Vec3 c = camera.m_90583_();
            this.cx = c.f_82479_;
            this.cy = c.f_82480_;
            this.cz = c.f_82481_;
            this.left = new Vector3f(camera.m_252775_());
            this.up = new Vector3f(camera.m_253028_());
            this.fwd = new Vector3f(camera.m_253058_());
            this.buffers = buffers;
            this.duro = duro;
        }

        void shot(Shot s) {
            this.shot = s;
        }

        /** Ponto relativo à origem do fx atual, já no espaço da câmera. */
        Vector3f at(float x, float y, float z) {
            // With no shot, the coordinates are returned unchanged and treated as already
            // camera-relative.
            return shot == null
                ? new Vector3f(x, y, z)
                : new Vector3f((float) (shot.x - cx) + x, (float) (shot.y - cy) + y, (float) (shot.z - cz) + z);
        }

        Vector3f p(Matrix4f m, float x, float y, float z) {
            Vector3f v = m.transformPosition(x, y, z, new Vector3f());
            // The world offset is computed as a double difference before the cast to float, so
            // precision holds far from the world origin.
            return v.add((float) (shot.x - cx), (float) (shot.y - cy), (float) (shot.z - cz));
        }

        Vector3f d(Matrix4f m, float x, float y, float z) {
            // Translation is ignored, so the result carries only rotation and the accumulated
            // scale.
            return m.transformDirection(x, y, z, new Vector3f());
        }

        /**
         * The hard style swaps in hard-edged textures of the same shapes.
         */
        private VertexConsumer glow() {
            return buffers.m_6299_(duro ? Types.GLOW_HARD : Types.GLOW);
        }

        private VertexConsumer beam() {
            return buffers.m_6299_(duro ? Types.BEAM_HARD : Types.BEAM);
        }

        /**
         * Writes one vertex with RGB split into 0..1 floats, alpha clamped to 0..1, and texture
         * coordinates u and t.
         */
        private void v(VertexConsumer vc, Vector3f p, int rgb, float a, float u, float t) {
            int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
            vc.m_252986_(view, p.x, p.y, p.z).m_85950_(r / 255f, g / 255f, b / 255f, clamp01(a)).m_7421_(u, t)
                .m_5752_();
        }

        /** Quad voltado para a câmera. */
        private void billboard(VertexConsumer vc, Vector3f c, float r, int rgb, float a, float rot) {
            // Skips near-invisible or tiny quads. r is the half-size, and rot turns the quad
            // within the screen plane.
            if (a < 0.004f || r < 0.0001f) return;
            float co = (float) Math.cos(rot), si = (float) Math.sin(rot);
            Vector3f l = new Vector3f(left).mul(co).fma(si, up).mul(r);
            Vector3f u = new Vector3f(up).mul(co).fma(-si, left).mul(r);
            v(vc, new Vector3f(c).add(l).add(u), rgb, a, 0, 0);
            v(vc, new Vector3f(c).add(l).sub(u), rgb, a, 0, 1);
            v(vc, new Vector3f(c).sub(l).sub(u), rgb, a, 1, 1);
            v(vc, new Vector3f(c).sub(l).add(u), rgb, a, 1, 0);
        }

        void sprite(Vector3f c, float r, int rgb, float a) {
            billboard(glow(), c, r, rgb, a, 0);
        }

        /** Sprite sempre com a textura macia, mesmo no estilo duro. */
        void spriteSoft(Vector3f c, float r, int rgb, float a) {
            // Unlike sprite, ignores the hard style. cupula uses it for the burst flash.
            billboard(buffers.m_6299_(Types.GLOW), c, r, rgb, a, 0);
        }

        /**
         * Smoke uses alpha blending rather than additive. rot varies the noisy edge from puff to
         * puff.
         */
        void puff(Vector3f c, float r, int rgb, float a, float rot) {
            billboard(buffers.m_6299_(Types.SMOKE), c, r, rgb, a, rot);
        }

        /** Aproxima o ponto da câmera em até {@code k}, limitado a 35% da distância. */
        Vector3f toward(Vector3f c, float k) {
            // c is relative to the camera, so moving along −c moves toward it. The move is capped
            // at 35% of the distance: at 10 blocks, k = 5 moves only 3.5.
            float d = c.length();
            if (d < 0.001f || k <= 0) return new Vector3f(c);
            return new Vector3f(c).fma(-Math.min(k, d * 0.35f) / d, c);
        }

        void veil(Vector3f c, float r, int rgb, float a, float frente) {
            // Veils use alpha blending; the hard style picks the sharper veil texture.
            billboard(buffers.m_6299_(duro ? Types.VEIL_HARD : Types.VEIL), toward(c, frente), r, rgb, a, 0);
        }

        private Vector3f side(Vector3f dir, Vector3f p) {
            // The cross product with the point's camera-relative position makes ribbons face the
            // viewer. When the segment points straight at the camera, left is used instead.
            Vector3f s = new Vector3f(dir).cross(p);
            if (s.lengthSquared() < 1e-10f) s.set(left);
            return s.normalize();
        }

        /**
         * Each segment becomes one quad. Tangents use neighbouring points, clamped at the ends,
         * and each side is offset by half the width. Degenerate segments and segments where both
         * ends are below 0.004 alpha are skipped; fewer than 2 points draw nothing. u runs across
         * the strip and v comes from vs.
         */
        void strip(List<Vector3f> pts, FloatAt ws, FloatAt as, int rgb, FloatAt vs, boolean glowTex) {
            VertexConsumer vc = glowTex ? glow() : beam();
            int n = pts.size();
            for (int i = 0; i + 1 < n; i++) {
                Vector3f d0 = new Vector3f(pts.get(Math.min(i + 1, n - 1))).sub(pts.get(Math.max(i - 1, 0)));
                Vector3f d1 = new Vector3f(pts.get(Math.min(i + 2, n - 1))).sub(pts.get(i));
                if (d0.lengthSquared() < 1e-12f || d1.lengthSquared() < 1e-12f) continue;
                Vector3f s0 = side(d0.normalize(), pts.get(i)).mul(ws.at(i) * 0.5f);
                Vector3f s1 = side(d1.normalize(), pts.get(i + 1)).mul(ws.at(i + 1) * 0.5f);
                float a0 = as.at(i), a1 = as.at(i + 1);
                float v0 = vs.at(i), v1 = vs.at(i + 1);
                if (a0 < 0.004f && a1 < 0.004f) continue;
                v(vc, new Vector3f(pts.get(i)).sub(s0), rgb, a0, 0, v0);
                v(vc, new Vector3f(pts.get(i)).add(s0), rgb, a0, 1, v0);
                v(vc, new Vector3f(pts.get(i + 1)).add(s1), rgb, a1, 1, v1);
                v(vc, new Vector3f(pts.get(i + 1)).sub(s1), rgb, a1, 0, v1);
            }
        }

        // ─── FORMAS ───
        void column(Vector3f foot, Vector3f dir, float h, float diam, int rgb, float alpha, float scroll) {
            // Thirteen points up the column. The width bulges 12% at the foot and narrows 30%
            // toward the top. Alpha ramps in over the first 6% and fades over the top 45%. v
            // repeats every 1.8 blocks, offset by scroll.
            if (alpha < 0.004f || h < 0.01f) return;
            List<Vector3f> pts = new ArrayList<>();
            for (int i = 0; i <= 12; i++) pts.add(new Vector3f(foot).fma(i / 12f * h, dir));
            strip(pts,
                i -> {
                    float t = i / 12f;
                    return diam * (1 - 0.3f * smooth(0.55f, 1, t)) * (1 + 0.12f * (1 - smooth(0, 0.15f, t)));
                },
                i -> {
                    float t = i / 12f;
                    return alpha * smooth(0, 0.06f, t) * (1 - smooth(0.55f, 1, t));
                },
                rgb, i -> i / 12f * h / 1.8f + scroll, false);
        }

        /**
         * Seven points from root to tip. The width tapers to 20% and alpha falls as (1−t)^1.3; v
         * scrolls with the pen's age.
         */
        void shaft(Vector3f root, Vector3f tip, float w, int rgb, float alpha) {
            if (alpha < 0.004f) return;
            List<Vector3f> pts = new ArrayList<>();
            for (int i = 0; i <= 6; i++) pts.add(new Vector3f(root).lerp(tip, i / 6f));
            strip(pts,
                i -> w * (1 - 0.8f * i / 6f),
                i -> {
                    float t = i / 6f;
                    return alpha * (float) Math.pow(1 - t, 1.3) * smooth(0, 0.08f, t + 0.02f);
                },
                rgb, i -> i / 6f * 0.6f - age * 0.05f, false);
        }

        /**
         * Width tapers as a 1.6 power, with a small floor so the tip keeps some width. v is fixed
         * at 0.5 so the texture is sampled mid-length.
         */
        void spike(Vector3f c, Vector3f dir, float len, float w, int rgb, float alpha) {
            if (alpha < 0.004f || len < 0.0001f) return;
            List<Vector3f> pts = new ArrayList<>();
            for (int i = 0; i <= 6; i++) pts.add(new Vector3f(c).fma(i / 6f * len, dir));
            strip(pts,
                i -> w * (float) Math.pow(1 - i / 6f, 1.6) + 0.00125f,
                i -> {
                    float t = i / 6f;
                    return alpha * (1 - t * t);
                },
                rgb, i -> 0.5f, false);
        }

        /**
         * Eight spikes: four main rays at 100% and 78% length alternately, and four diagonal rays
         * at 42% length and 70% alpha.
         */
        void star(Vector3f c, float len, float w, int rgb, float alpha, float rot) {
            for (int i = 0; i < 4; i++) {
                float q = rot + TAU * i / 4f;
                spike(
                    c, new Vector3f(left).mul(((float) Math.cos(q))).fma(((float) Math.sin(q)), up),
                    len * (i % 2 == 1 ? 0.78f : 1f), w, rgb, alpha);
                float q2 = q + (float) Math.PI / 4f; // raios intermediários menores: estrela de 8
                spike(
                    c, new Vector3f(left).mul(((float) Math.cos(q2))).fma(((float) Math.sin(q2)), up),
                    len * 0.42f, w * 0.6f, rgb, alpha * 0.7f);
            }
        }

        /**
         * A single quad. The tail has zero alpha and 30% of the head width, so streaks fade and
         * narrow toward the tail.
         */
        void streak(Vector3f head, Vector3f tail, float w, int rgb, float alpha) {
            if (alpha < 0.004f) return;
            Vector3f dir = new Vector3f(head).sub(tail);
            if (dir.lengthSquared() < 1e-10f) return;
            dir.normalize();
            Vector3f sh = side(dir, head).mul(w * 0.5f);
            Vector3f st = side(dir, tail).mul(w * 0.15f);
            VertexConsumer vc = beam();
            v(vc, new Vector3f(tail).sub(st), rgb, 0, 0, 0);
            v(vc, new Vector3f(tail).add(st), rgb, 0, 1, 0);
            v(vc, new Vector3f(head).add(sh), rgb, alpha, 1, 0.5f);
            v(vc, new Vector3f(head).sub(sh), rgb, alpha, 0, 0.5f);
        }

        /**
         * Sixty-four segments. The inner radius is clamped at zero, so a thickness above twice the
         * radius gives a filled disc. The texture repeats round(2 × radius) times around, at least
         * once; a 3-block ring repeats it 6 times.
         */
        void ring(Vector3f c, Vector3f ax, Vector3f az, float radius, float thick, int rgb, float alpha, float spin) {
            if (alpha < 0.004f || radius < 0.001f) return;
            VertexConsumer vc = beam();
            int seg = 64;
            float r0 = Math.max(0, radius - thick * 0.5f), r1 = radius + thick * 0.5f;
            float around = Math.max(1, Math.round(radius * 2));
            for (int i = 0; i < seg; i++) {
                double q0 = TAU * i / seg + spin, q1 = TAU * (i + 1) / seg + spin;
                float c0 = (float) Math.cos(q0), s0 = (float) Math.sin(q0);
                float c1 = (float) Math.cos(q1), s1 = (float) Math.sin(q1);
                float v0 = around * i / seg, v1 = around * (i + 1) / seg;
                v(vc, new Vector3f(c).fma(r0 * c0, ax).fma(r0 * s0, az), rgb, alpha, 0, v0);
                v(vc, new Vector3f(c).fma(r1 * c0, ax).fma(r1 * s0, az), rgb, alpha, 1, v0);
                v(vc, new Vector3f(c).fma(r1 * c1, ax).fma(r1 * s1, az), rgb, alpha, 1, v1);
                v(vc, new Vector3f(c).fma(r0 * c1, ax).fma(r0 * s1, az), rgb, alpha, 0, v1);
            }
        }

        /** Anel no plano da tela. */
        void faceRing(Vector3f c, float radius, float thick, int rgb, float alpha) {
            // Built on the camera's left and up vectors, so the ring always faces the viewer.
            ring(c, left, up, radius, thick, rgb, alpha, 0);
        }

        void disc(Vector3f c, Vector3f ax, Vector3f az, float radius, int rgb, float alpha) {
            if (alpha < 0.004f || radius < 0.001f) return;
            // Always uses the soft glow texture, even in hard style. The glow's round falloff
            // makes this square quad look like a disc.
            VertexConsumer vc = buffers.m_6299_(Types.GLOW);
            Vector3f x = new Vector3f(ax).mul(radius), z = new Vector3f(az).mul(radius);
            v(vc, new Vector3f(c).sub(x).sub(z), rgb, alpha, 0, 0);
            v(vc, new Vector3f(c).sub(x).add(z), rgb, alpha, 0, 1);
            v(vc, new Vector3f(c).add(x).add(z), rgb, alpha, 1, 1);
            v(vc, new Vector3f(c).add(x).sub(z), rgb, alpha, 1, 0);
        }
    }

    // ─── FX DE TELA CHEIA ───
    static void screen(GuiGraphics g, int w, int h, FusionCinematicClient.Session s, float flash, float impact,
        float speed, boolean effects) {
        // Draws into the GUI buffer fetched with RenderType.m_285907_(). Each group of shapes ends
        // with g.m_280262_() before the next. The center sits at 46% of the height.
        Style st = style();
        Pal pal = palette(s);
        float diag = (float) Math.hypot(w, h);
        float cx = w / 2f, cy = h * 0.46f;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());

        // Inserto da potara logo após o contato
        if (effects && s.potara() && s.contactNanos >= 0 && s.tContact() < INSERTO_FIM && ChampionsFlash.frameAllowed()) {
            int ear = s.earLeader & 0xFFFFFF;
            insert(vc, m, w, h, s.tContact(), ear == 0 ? 0xFFD72F : ear);
            g.m_280262_();
            return;
        }

        float vin = effects ? vignette(s) : 0f;
        // A dark ring from 0.32 of the height out to 0.62 of the diagonal. Alpha rises from 0 at
        // the inner edge to vin at the outer edge.
        if (vin > 0.005f) radial(vc, m, w / 2f, h / 2f, new float[]{h * 0.32f, diag * 0.62f},
            new int[]{0x020308, 0x020308}, new float[]{0f, vin});

        if (speed > 0.01f && FightCamera.speedLinesOn()) speedLines(vc, m, w, h, speed, st, pal);

        // A flash is centered after contact for potara, or from tt 110 for metamoru. Before that,
        // it is a faint wash across the whole screen.
        boolean centered = s.potara() ? s.contactNanos >= 0 : s.tt() >= 110f;
        if (effects && flash > 0.002f) {
            float f = flash * ChampionsFlash.k();
            int corpo = lighten(pal.corpo(), 0.35f);
            if (!centered) radial(vc, m, cx, cy, new float[]{0, diag * 0.7f},
                new int[]{lighten(pal.corpo(), 0.3f), pal.prim()}, new float[]{0.14f * f, 0});
            else if (st.duro()) {
                float R = diag * 0.4f;
                radial(vc, m, cx, cy, new float[]{0, 0.3f * R, 0.32f * R, R},
                    new int[]{corpo, corpo, pal.prim(), pal.prim()},
                    new float[]{0.9f * f, 0.9f * f, 0.22f * f, 0});
            } else {
                float R = diag * (st == C ? 0.5f : 0.4f);
                float mid = st == C ? 0.3f : 0.2f;
                radial(vc, m, cx, cy, new float[]{0, mid * R, R},
                    new int[]{corpo, lighten(pal.prim(), 0.3f), pal.prim()},
                    new float[]{(st == C ? 0.78f : 0.85f) * f, 0.32f * f, 0});
            }
        }
        g.m_280262_();
        // An impact frame is drawn only when ChampionsFlash.claimFrame() returns true, and a fresh
        // buffer is fetched after the previous flush.
        if (effects && impact > 0.01f && ChampionsFlash.claimFrame()) {
            float a = Math.min(1f, impact);
            vc = g.m_280091_().m_6299_(RenderType.m_285907_());
            if (st == C) {
                float R = diag * 0.6f;
                radial(vc, m, cx, cy, new float[]{0, 0.35f * R, R},
                    new int[]{lighten(pal.corpo(), 0.3f), pal.prim(), pal.prim()},
                    new float[]{0.8f * a, 0.35f * a, 0});
            } else {
                // The soft styles cover the screen with a near-black quad; the hard style uses
                // black with white rays.
                quad(vc, m, 0, 0,
                    0, h, w, h, w, 0,
                    st.duro() ? 0 : 0x05070D, a, a, a, a);
                int cr = st.duro() ? 0xFFFFFF : lighten(pal.prim(), 0.3f);
                float r0 = h * 0.07f;
                // Raios radiais a partir do centro
                for (int i = 0; i < 22; i++) {
                    // Odd rays are offset by 0.05 rad. Half-widths vary from 0.035 to 0.08 rad
                    // through |sin(i·3.7)|, so the rays look irregular but stay the same every
                    // frame.
                    double a0 = i / 22.0 * TAU + (i % 2) * 0.05;
                    double da = 0.035 + 0.045 * Math.abs(Math.sin(i * 3.7));
                    float ix = cx + (float) Math.cos(a0) * r0, iy = cy + (float) Math.sin(a0) * r0,
                        o1x = cx + (float) Math.cos(a0 - da) * diag, o1y = cy + (float) Math.sin(a0 - da) * diag,
                        o2x = cx + (float) Math.cos(a0 + da) * diag, o2y = cy + (float) Math.sin(a0 + da) * diag;
                    float ai = (st.duro() ? 1f : 0.95f) * a, ao = (st.duro() ? 1f : 0.15f) * a;
                    // The first and last vertices are the same inner point, so each ray is a
                    // triangle that fades outward.
                    quad(vc, m, ix, iy, o1x, o1y, o2x, o2y, ix, iy, cr, ai, ao, ao, ai);
                }
                if (!st.duro()) radial(vc, m, cx, cy, new float[]{0, h * 0.12f},
                    new int[]{lighten(pal.corpo(), 0.5f), pal.prim()}, new float[]{0.9f * a, 0f});
            }
            g.m_280262_();
        }
    }

    // ─── INSERTO ───
    /** Os dois brincos se juntam no centro da tela e estouram num clarão. */
    private static void insert(VertexConsumer vc, Matrix4f m, int w, int h, float tc, int cor) {
        // An opaque dark background with 22 slowly turning rays. The two earrings close in until
        // tContact 6.5, and a burst starts at 6.2 and completes over 3.6 units.
        float diag = (float) Math.hypot(w, h);
        float cx = w / 2f, cy = h * 0.47f;
        float r = h * 0.055f;
        quad(vc, m, 0, 0, 0, h, w, h, w, 0, 0x05070D, 1, 1, 1, 1);
        int raio = lighten(cor, 0.25f);
        for (int i = 0; i < 22; i++) {
            double a0 = i / 22.0 * TAU + (i % 2) * 0.05 + tc * 0.012;
            double da = 0.03 + 0.04 * Math.abs(Math.sin(i * 3.7));
            float ix = cx + (float) Math.cos(a0) * r * 2.2f, iy = cy + (float) Math.sin(a0) * r * 2.2f,
                o1x = cx + (float) Math.cos(a0 - da) * diag, o1y = cy + (float) Math.sin(a0 - da) * diag,
                o2x = cx + (float) Math.cos(a0 + da) * diag, o2y = cy + (float) Math.sin(a0 + da) * diag;
            quad(vc, m, ix, iy, o1x, o1y, o2x, o2y, ix, iy, raio, 0.85f, 0.1f, 0.1f, 0.85f);
        }

        // Aproximação dos brincos com easing senoidal
        float u = clamp01(tc / 6.5f);
        // Sine easing. At tc = 3.25, u = 0.5 and e = 0.5, so each earring sits 0.15 of the width
        // plus 0.011 of the height from the center.
        float e = (float) (0.5 - 0.5 * Math.cos(Math.PI * u));
        float sep = (1 - e) * w * 0.3f + r * 0.2f;
        // Burst progress. The earrings fade from 20% to 60% of it and are not drawn from 60% on.
        float k = clamp01((tc - 6.2f) / 3.6f);
        if (k < 0.6f)
            for (int lado = -1; lado <= 1; lado += 2)
                brinco(vc, m, cx + lado * sep, cy + (float) Math.sin(tc * 0.5f + lado) * h * 0.008f, r, cor, 1 - smooth(0.2f, 0.6f, k));

        // Estouro: clarão, onda e quatro espinhos
        if (k > 0) {
            // Cubic ease-out, so the burst expands fast and settles.
            float eo = 1 - (1 - k) * (1 - k) * (1 - k);
            radial(vc, m, cx, cy, new float[]{0, r * (1.2f + 1.5f * eo), r * (3.5f + 4f * eo)},
                new int[]{lighten(cor, 0.55f), cor, cor}, new float[]{0.95f * (1 - 0.4f * k), 0.5f * (1 - k), 0});
            // The shock ring expands from 1.3r to 10.3r while its band thins to a minimum of one
            // unit.
            float rr = r * (1.3f + 9f * eo);
            float esp = r * 0.35f * (1 - k) + 1;
            radial(vc, m, cx, cy, new float[]{rr - esp, rr, rr + esp},
                new int[]{cor, lighten(cor, 0.6f), cor}, new float[]{0, 0.9f * (1 - k), 0});
            float len = h * (0.12f + 0.4f * eo), lw = r * 0.22f * (1 - 0.5f * k);
            for (int i = 0; i < 4; i++) {
                double q = i * Math.PI / 2 + tc * 0.01;
                float dx = (float) Math.cos(q), dy = (float) Math.sin(q), px = -dy;
                float ll = i % 2 == 0 ? len : len * 0.7f;
                // The base runs along the perpendicular of the spike direction and the tip vertex
                // is repeated. Alpha is only at the base, so each spike fades to its tip.
                quad(vc, m, cx + px * lw, cy + dx * lw, cx + dx * ll, cy + dy * ll, cx + dx * ll, cy + dy * ll,
                    cx - px * lw, cy - dx * lw, lighten(cor, 0.7f), 0.95f * (1 - k), 0, 0, 0.95f * (1 - k));
            }
        }
    }

    /** Um brinco em 2D: halo, argola, gema, sombra e brilho. */
    private static void brinco(VertexConsumer vc, Matrix4f m, float x, float y, float r, int cor, float a) {
        // Five radial layers, back to front: halo, ring above the gem, gem, offset shade and
        // highlight, all scaled by a.
        if (a < 0.01f) return;
        radial(vc, m, x, y, new float[]{0, r * 3.2f}, new int[]{cor, cor}, new float[]{0.45f * a, 0});
        // Argola
        radial(vc, m, x, y - r * 1.4f, new float[]{r * 0.42f - r * 0.14f, r * 0.42f, r * 0.42f + r * 0.14f},
            new int[]{0xDDE2EE, 0xEEF2FA, 0xC9CCD8}, new float[]{0, 0.95f * a, 0});
        // Gema
        radial(vc, m, x, y, new float[]{0, r * 0.9f, r * 1.02f}, new int[]{lighten(cor, 0.35f), cor, cor},
            new float[]{a, a, 0});
        // Sombra
        radial(vc, m, x + r * 0.25f, y + r * 0.3f, new float[]{0, r * 0.78f},
            new int[]{escurece(cor, 0.35f), cor}, new float[]{0.45f * a, 0});
        // Brilho
        radial(vc, m, x - r * 0.33f, y - r * 0.33f, new float[]{0, r * 0.34f},
            new int[]{lighten(cor, 0.85f), lighten(cor, 0.5f)}, new float[]{0.9f * a, 0});
    }

    /** Escurece a cor, menos no verde e ainda menos no azul. */
    private static int escurece(int rgb, float k) {
        // At k = 0.35, red is multiplied by 0.65, green by 0.72 and blue by 0.825.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return (Math.round(r * (1 - k)) << 16) | (Math.round(g * (1 - k * 0.8f)) << 8) | Math.round(b * (1 - k * 0.5f));
    }

    /**
     * Metamoru has two dark phases by tt: up to 0.55 over 108 to 148, then up to 0.3 over 150 to
     * 172. Potara darkens after contact and while pulling; any other state gives 0.
     */
    private static float vignette(FusionCinematicClient.Session s) {
        if (!s.potara()) {
            float t = s.tt();
            return 0.55f * smooth(108f, 122f, t) * (1 - smooth(139f, 148f, t))
                + 0.3f * smooth(150f, 156f, t) * (1 - smooth(158f, 172f, t));
        }
        if (s.contactNanos >= 0) {
            float tc = s.tContact();
            return 0.5f * (1 - smooth(2, 11, tc))
                + 0.25f * smooth(13, 17, tc) * (1 - smooth(19, 31, tc));
        }
        return s.pulling() ? 0.5f * smooth(48f, 62f, s.t()) : 0f;
    }

    /** Linhas de velocidade horizontais, sorteadas por hash da semente e do relógio. */
    private static void speedLines(VertexConsumer vc, Matrix4f m, int w, int h, float k, Style st, Pal pal) {
        // The seed changes every 50 ms, so the lines jump to new places instead of sliding
        // smoothly.
        long seed = System.nanoTime() / 50_000_000L; // troca a cada 50 ms
        // The line count truncates; for example, k = 0.5 gives 13 lines.
        int n = (int) (26 * k);
        int cor = st.duro() ? 0xFFFFFF : lighten(pal.prim(), st == C ? 0.55f : 0.75f);
        for (int i = 0; i < n; i++) {
            float r = frac((float) Math.sin(i * 12.9898 + seed * 78.233) * 43758.5f);
            float r2 = frac((float) Math.sin(i * 39.346 + seed * 11.135) * 24634.6f);
            float y = h * (0.08f + 0.84f * r);
            float len = w * (0.14f + 0.3f * r2);
            // The start wraps from −len to the width, so a line can enter partly off the left
            // edge.
            float x = (w + len) * frac(r2 * 7.31f + seed * 0.37f) - len;
            float a = (0.3f + 0.5f * r2) * k;
            float th = (i % 3 == 0 ? 2.2f : 1.3f) * (st == C ? 1.8f : 1f) * 0.5f;
            // Linha afunilada nas duas pontas
            float xm = x + len * 0.85f;
            // Two quads form one line: it widens from a point to full thickness at 85% of its
            // length, then narrows and fades to 20% at the end.
            quad(vc, m, x, y, x, y, xm, y + th, xm, y - th, cor, 0, 0, a, a);
            quad(vc, m, xm, y - th, xm, y + th, x + len, y, x + len, y, cor, a, a, a * 0.2f, a * 0.2f);
            if (st == C) quad(vc, m, x + len * 0.2f, y - th * 3, x + len * 0.2f, y + th * 3,
                x + len * 0.9f, y + th * 3, x + len * 0.9f, y - th * 3, cor, 0, 0, a * 0.25f, a * 0.25f);
        }
    }

    private static float frac(float x) {
        return x - (float) Math.floor(x);
    }

    // Anéis concêntricos com gradiente de cor e alfa entre os raios dados
    private static void radial(VertexConsumer vc, Matrix4f m, float cx, float cy, float[] r, int[] rgb, float[] a) {
        // Each pair of adjacent radii becomes a 48-segment band with colors and alphas blended
        // between the two edges. A first radius of 0 gives a filled disc. Bands with both alphas
        // below 0.003 are skipped.
        int seg = 48;
        for (int k = 0; k + 1 < r.length; k++)
            if (a[k] < 0.003f && a[k + 1] < 0.003f) continue;
            else for (int i = 0; i < seg; i++) {
                double q0 = TAU * i / seg, q1 = TAU * (i + 1) / seg;
                float c0 = (float) Math.cos(q0), s0 = (float) Math.sin(q0);
                float c1 = (float) Math.cos(q1), s1 = (float) Math.sin(q1);
                quad(vc, m,
                    cx + c0 * r[k], cy + s0 * r[k], cx + c0 * r[k + 1], cy + s0 * r[k + 1],
                    cx + c1 * r[k + 1], cy + s1 * r[k + 1], cx + c1 * r[k], cy + s1 * r[k],
                    new int[]{rgb[k], rgb[k + 1], rgb[k + 1], rgb[k]},
                    new float[]{a[k], a[k + 1], a[k + 1], a[k]});
            }
    }

    private static void quad(VertexConsumer vc, Matrix4f m,
        float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int rgb, float a0,
        float a1, float a2, float a3) {
        quad(vc, m, x0, y0, x1, y1, x2, y2, x3, y3,
            new int[]{rgb, rgb, rgb, rgb}, new float[]{a0, a1, a2, a3});
    }

    /** Quad com cor por vértice (posição + cor, sem textura). */
    private static void quad(VertexConsumer vc, Matrix4f m,
        float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int[] rgb, float[] a) {
        // The shoelace sum gives the signed area. Positive-area quads are emitted in reverse
        // order, so every quad reaches the buffer with the same winding, including triangles that
        // repeat a vertex.
        float[] xs = {x0, x1, x2, x3}, ys = {y0, y1, y2, y3};
        float area = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            area += xs[i] * ys[j] - xs[j] * ys[i];
        }
        int[] order = area > 0 ? new int[]{3, 2, 1, 0} : new int[]{0, 1, 2, 3}; // mantém a mesma orientação de giro
        for (int i : order) {
            int c = rgb[i];
            // Alpha is clamped and converted to 0..255; colors are written as ints.
            vc.m_252986_(m, xs[i], ys[i], 0)
                .m_6122_((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, Math.round(clamp01(a[i]) * 255f))
                .m_5752_();
        }
    }

    // ─── TEXTURAS ───
    private static ResourceLocation rl(String n) {
        // Every generated texture is registered under the dragonminez namespace with a shared
        // prefix.
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "dynamic/fusion_fx_soft_" + n);
    }

    /** Alfa no byte alto, cor branca. */
    private static int abgr(float a) {
        // White in the low 24 bits with alpha in the top byte; for example, a = 0.5 gives
        // 0x80FFFFFF. Vertex color then tints the mask.
        return Math.round(clamp01(a) * 255f) << 24 | 0xFFFFFF;
    }

    /**
     * Fills the image pixel by pixel from f and registers it under id through m_118495_. Every
     * RenderType in Types refers to one of these ids.
     */
    private static void make(ResourceLocation id, int w, int h, Pix f) {
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.m_84988_(x, y, abgr(f.at(x, y)));
        Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(img));
    }

    private static void textures() {
        // Built once; the flag is set before generation, so a repeated call does nothing.
        if (texturesReady) return;
        texturesReady = true;
        double tau = 6.283185307179586;
        // Pixel centers map to −1..1. A Gaussian core plus a soft halo, forced to zero by radius
        // 1, keeps the square's corners empty.
        make(T_GLOW, 128, 128, (x, y) -> {
            float dx = (x + 0.5f) / 64f - 1f;
            float dy = (y + 0.5f) / 64f - 1f;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            float core = (float) Math.exp(-(r / 0.22f) * (r / 0.22f));
            float halo = (float) Math.pow(Math.max(0f, 1f - r), 2.4f);
            return (0.8f * core + 0.5f * halo) * (1f - smooth(0.82f, 1f, r));
        });
        // u runs across the beam and v along it. The shimmer's sine frequencies in v are whole
        // multiples of 2π (4π, 10π, 22π and 2π), so the texture tiles seamlessly when v repeats.
        make(T_BEAM, 64, 256, (x, y) -> {
            float u = (x + 0.5f) / 64f;
            float v = (y + 0.5f) / 256f;
            float d = Math.abs(u - 0.5f) * 2f;
            float prof = (float) (Math.exp(-(d / 0.4f) * (d / 0.4f)) * 0.6f
                + Math.pow(Math.max(0f, 1f - d * d), 2.0) * 0.5) * (1f - smooth(0.9f, 1f, d));
            float sh = (float) (0.74
                + 0.15 * Math.sin(12.566370614359172 * v + 5.5 * u + 1.2 * Math.sin(6.283185307179586 * v))
                + 0.11 * Math.sin(31.41592653589793 * v - 8.0 * u + 0.7)
                + 0.06 * Math.sin(69.11503837897544 * v + 3.0 * u));
            return prof * sh;
        });
        // A flat disc at 0.72 alpha brightens to 1 at radius 0.5 and drops to zero by 0.56, giving
        // a hard rim.
        make(T_GLOW_HARD, 128, 128, (x, y) -> {
            float dx = (x + 0.5f) / 64f - 1f;
            float dy = (y + 0.5f) / 64f - 1f;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            return r < 0.5f ? 0.72f + 0.28f * smooth(0.4f, 0.5f, r) : (1f - smooth(0.5f, 0.56f, r)) * 0.95f;
        });
        // A solid core to 0.32 of the half-width, then a half-alpha band that ends sharply at 0.7.
        make(T_BEAM_HARD, 64, 256, (x, y) -> {
            float d = Math.abs((x + 0.5f) / 64f - 0.5f) * 2f;
            return d < 0.32f ? 1f : d < 0.7f ? 0.5f * (1f - smooth(0.66f, 0.7f, d)) : 0f;
        });
        // Full alpha to radius 0.58, then a smooth fade to the edge.
        make(T_VEIL, 128, 128, (x, y) -> {
            float dx = (x + 0.5f) / 64f - 1f;
            float dy = (y + 0.5f) / 64f - 1f;
            return 1f - smooth(0.58f, 1f, (float) Math.sqrt(dx * dx + dy * dy));
        });
        make(T_VEIL_HARD, 128, 128, (x, y) -> {
            float dx = (x + 0.5f) / 64f - 1f;
            float dy = (y + 0.5f) / 64f - 1f;
            return 1f - smooth(0.6f, 0.66f, (float) Math.sqrt(dx * dx + dy * dy));
        });
        // The edge radius is perturbed by angular harmonics 3, 7 and 11, giving a lumpy smoke
        // outline; alpha also varies with the same noise.
        make(T_SMOKE, 64, 64, (x, y) -> {
            float dx = (x + 0.5f) / 32f - 1f;
            float dy = (y + 0.5f) / 32f - 1f;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            double a = Math.atan2(dy, dx);
            float n = (float) (0.5 + 0.25 * Math.sin(a * 3.0 + r * 6f) + 0.15 * Math.sin(a * 7.0 - r * 9f + 1.3)
                + 0.1 * Math.sin(a * 11.0 + 2.1));
            return (1f - smooth(0.25f + 0.25f * n, 1f, r)) * (0.7f + 0.3f * n);
        });
    }

    /**
     * Extends RenderType only to reach its protected members for building the custom types.
     */
    private static final class Types extends RenderType {
        private Types() {
            super("dragonminez_fusion_fx_soft", DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 256, false,
                false, () -> {}, () -> {});
        }

        /**
         * Additive blending through ChampionsBlend. Teardown disables blending and restores the
         * default blend function, so later rendering is not affected.
         */
        private static final RenderStateShard.TransparencyStateShard ADD = new RenderStateShard.TransparencyStateShard("dragonminez_fusion_fx_soft_add",
            () -> ChampionsBlend.additive(GameRenderer::m_172814_), () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
        private static final RenderStateShard.TransparencyStateShard ALPHA = new RenderStateShard.TransparencyStateShard("dragonminez_fusion_fx_soft_alpha",
            () -> ChampionsBlend.translucent(GameRenderer::m_172814_), () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });

        /**
         * Every type uses QUADS with the same vertex format and shader; only the texture and blend
         * mode differ.
         */
        static RenderType of(String name, ResourceLocation tex, boolean additive) {
            return m_173215_(name, DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 65536, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172814_))
                    .m_173290_(new RenderStateShard.TextureStateShard(tex, true, false))
                    .m_110685_(additive ? ADD : ALPHA).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_)
                    .m_110691_(false));
        }

        /**
         * Glow and beam types are additive; veil and smoke use alpha blending.
         */
        static final RenderType GLOW = of("dragonminez_fusion_fx_soft_glow", FusionFxSoft.T_GLOW, true);
        static final RenderType BEAM = of("dragonminez_fusion_fx_soft_beam", FusionFxSoft.T_BEAM, true);
        static final RenderType GLOW_HARD = of("dragonminez_fusion_fx_soft_glow_hard", FusionFxSoft.T_GLOW_HARD, true);
        static final RenderType BEAM_HARD = of("dragonminez_fusion_fx_soft_beam_hard", FusionFxSoft.T_BEAM_HARD, true);
        static final RenderType VEIL = of("dragonminez_fusion_fx_soft_veil", FusionFxSoft.T_VEIL, false);
        static final RenderType VEIL_HARD = of("dragonminez_fusion_fx_soft_veil_hard", FusionFxSoft.T_VEIL_HARD, false);
        static final RenderType SMOKE = of("dragonminez_fusion_fx_soft_smoke", FusionFxSoft.T_SMOKE, false);
        // Ordem de descarga: fumaça e véus antes dos feixes e brilhos aditivos
        static final RenderType[] ORDER = {SMOKE, VEIL, VEIL_HARD, BEAM, BEAM_HARD, GLOW, GLOW_HARD};
    }

    /**
     * These static fields are set when the outer class initializes, before Types is first used
     * inside a method, so the types always see non-null ids.
     */
    private static final ResourceLocation T_GLOW = rl("glow");
    private static final ResourceLocation T_BEAM = rl("beam");
    private static final ResourceLocation T_GLOW_HARD = rl("glow_hard");
    private static final ResourceLocation T_BEAM_HARD = rl("beam_hard");
    private static final ResourceLocation T_VEIL = rl("veil");
    private static final ResourceLocation T_VEIL_HARD = rl("veil_hard");
    private static final ResourceLocation T_SMOKE = rl("smoke");
    /**
     * False until the first textures() call; render calls textures() before anything is drawn.
     */
    private static boolean texturesReady;
}

/*
 * Renders the boss body through the GeckoLib pipeline and builds its hole effects from where
 * selected bones end up on screen. While the model is drawn, renderRecursively records the matrix
 * and pivot of each effect bone and anchor bone. m_7392_ then turns the anchors into world
 * positions in the static ANCORA_MUNDO table, which other classes read with ancoraDesenhada. It
 * also fills a VoragemBuraco.Cena from the effect bones and streams the resulting vertices through
 * the inner Lote. Depending on the shader-pack state and the projection, effects are written
 * straight into the caller's buffers, flushed at once, or held until the AFTER_PARTICLES stage
 * calls subir.
 */
package com.dragonminez.champions.bosses.voragem.cliente;

import com.dragonminez.champions.bosses.cliente.hud.BossesHud;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;
import com.dragonminez.champions.bosses.voragem.VoragemBuraco;
import com.dragonminez.champions.bosses.voragem.VoragemCorpoEntity;
import com.dragonminez.champions.bosses.voragem.VoragemEntidades;
import com.dragonminez.champions.bosses.voragem.VoragemForma;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.LoggerFactory;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.RenderUtils;

/** Desenha o corpo da Voragem e os efeitos do buraco montados a partir dos ossos do modelo. */
public final class VoragemDesenho extends BossGeoRenderer<VoragemCorpoEntity> {

    /** Escala aplicada ao modelo inteiro. */
    private static final float ESCALA = 1.28F;

    /** Altura do pivô em volta do qual o crescimento escala o corpo. */
    private static final float CORACAO_Y = 8.0F;

    /** Deslocamento vertical da raiz do modelo. */
    private static final float RAIZ_Y = -132.0F;

    /** Meia-vida da mola de crescimento, em segundos. */
    private static final double CRESCE_MEIA_VIDA = 0.5;

    /** Cor de acento do HUD. */
    public static final int ACENTO_ARGB = 0xFFFFCF70;

    /** Mola de crescimento por entidade. */
    private final Map<VoragemCorpoEntity, Cresce> cresce =
        new WeakHashMap<>();

    /** Estado do crescimento de uma entidade. */
    private static final class Cresce {
        /**
         * Spring that smooths the growth scale toward its target; cresce reads its x field after
         * each step.
         */
        final MolaCritica mola = new MolaCritica();
        /** Último quadro em que a mola andou. */
        long quadro = Long.MIN_VALUE;
    }

    /**
     * Shared atlas for both effect render types, TIPO_SOMBRA and TIPO_LUZ.
     */
    private static final ResourceLocation TEX_FX =
        ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/voragem/voragem_fx.png");

    /** Ossos cujas matrizes alimentam os efeitos. */
    private static final String[] OSSOS_FX = {
        "coracao", "horizonte",
        "lente", "arco_sup", "arco_inf", "disco", "disco_a", "disco_b", "disco_c",
        "jato_n", "jato_s", "preso_1", "preso_2", "preso_3",
        "coroa", "coroa_arco", "olho_d", "olho_e"};

    /** Índices em {@link #OSSOS_FX}. */
    private static final int O_CORACAO = 0, O_HORIZONTE = 1, O_LENTE = 2;
    /**
     * These indices must match the order of OSSOS_FX, so adding or moving a bone name means
     * updating them too.
     */
    private static final int O_ARCO_SUP = 3, O_ARCO_INF = 4;
    /**
     * Slots 7 and 8 are disco_b and disco_c; efeitos reaches them as O_DISCO_A + 1 and + 2.
     */
    private static final int O_DISCO = 5, O_DISCO_A = 6;
    /**
     * O_JATO covers jato_n and jato_s, O_PRESO the three preso bones, and O_OLHO olho_d and
     * olho_e, each through consecutive slots.
     */
    private static final int O_JATO = 9, O_PRESO = 11, O_COROA = 14, O_COROA_ARCO = 15, O_OLHO = 16;

    /**
     * Lets renderRecursively find a bone's slot by name in one lookup; any name not in the table
     * is ignored.
     */
    private static final Map<String, Integer> INDICE_FX = new HashMap<>();
    static {
        for (int i = 0; i < OSSOS_FX.length; i++) INDICE_FX.put(OSSOS_FX[i], i);
    }

    /** Matriz de cada osso no momento em que foi desenhado. */
    private final Matrix4f[] ossoM = new Matrix4f[OSSOS_FX.length];

    /** Pivô de cada osso, em blocos. */
    private final float[][] ossoPivo = new float[OSSOS_FX.length][3];

    /** Osso que foi visto neste quadro. */
    private final boolean[] ossoVisto = new boolean[OSSOS_FX.length];

    /**
     * Scratch matrices for centro and eixo. inversa must hold the inverse of poseBase before
     * either one is called, which efeitos sets up first.
     */
    private final Matrix4f inversa = new Matrix4f(), local = new Matrix4f();

    /** Pose da pilha antes das transformações do modelo. */
    private final Matrix4f poseBase = new Matrix4f();
    /**
     * Normal matrix captured with poseBase; Lote uses it to transform the fixed camera-facing
     * normal.
     */
    private final Matrix3f normalBase = new Matrix3f();

    /**
     * Scratch vectors shared by centro, eixo and ancorasNoMundo, so these calls must not be
     * interleaved.
     */
    private final Vector4f v4 = new Vector4f();
    private final Vector3f v3 = new Vector3f();

    /**
     * A single scene object that efeitos overwrites in place each frame instead of allocating a
     * new one.
     */
    private final VoragemBuraco.Cena cena = new VoragemBuraco.Cena();
    /**
     * Throwaway output for eixo calls where only the returned scale matters.
     */
    private final double[] eixo = new double[3];

    /**
     * A single Lote per renderer; efeitos resets its counters and targets before each build.
     */
    private final Lote lote = new Lote();

    /**
     * Static, so once an effect build throws, effects stay off for every instance until the game
     * restarts.
     */
    private static boolean fxQuebrado;

    /**
     * Maps the first six names in VoragemForma.ANCORA_OSSO to slots 0 to 5.
     */
    private static final Map<String, Integer> INDICE_ANCORA = new HashMap<>();
    static {
        for (int i = 0; i < 6; i++) INDICE_ANCORA.put(VoragemForma.ANCORA_OSSO[i], i);
    }

    /**
     * Anchor matrices, pivots and seen flags work like the effect-bone arrays, but are only filled
     * for bones that are not hidden.
     */
    private final Matrix4f[] ancoraM = new Matrix4f[6];
    private final float[][] ancoraPivo = new float[6][3];
    private final boolean[] ancoraVista = new boolean[6];

    /** Âncora no mundo: posição e escala; instante do último desenho (0 = nunca). */
    private static final double[][] ANCORA_MUNDO = new double[6][4];
    /**
     * Stays at 0 until an anchor is first written, and ancoraDesenhada reads 0 as never drawn.
     */
    private static final long[] ANCORA_NANOS = new long[6];

    /** Copia posição (x, y, z) e escala da âncora no mundo; falso se ela não foi desenhada há até 0,5 s. */
    public static boolean ancoraDesenhada(int i, double[] out) {
        // Rejects indices out of range and anchors never drawn, so callers can pass any index.
        if (i < 0 || i >= ANCORA_NANOS.length || ANCORA_NANOS[i] == 0L) return false;
        // 500,000,000 ns is the 0.5 s limit. An anchor last written 0.6 s ago is treated as stale
        // even though its old coordinates are still stored.
        if (BossQuadro.nanos() - ANCORA_NANOS[i] > 500_000_000L) return false;
        // out needs room for four values: x, y, z and scale.
        System.arraycopy(ANCORA_MUNDO[i], 0, out, 0, 4);
        return true;
    }

    /** Converte as âncoras vistas neste quadro para coordenadas do mundo. */
    private void ancorasNoMundo(VoragemCorpoEntity ovo, float parcial) {
        // Inverting the pose taken before the model transforms cancels the part of the bone matrix
        // that does not come from the model. What remains is an offset from the entity.
        Matrix4f h = new Matrix4f(poseBase).invert();
        Matrix4f m = new Matrix4f();
        // Interpolated entity position for this partial tick; the local offsets are added to it.
        Vec3 p = ovo.m_20318_(parcial);
        for (int i = 0; i < ancoraVista.length; i++) {
            if (!ancoraVista[i]) continue;
            // m = inverse(poseBase) × bone matrix, stored in m so h is left intact for the next
            // anchor.
            h.mul(ancoraM[i], m);
            v4.set(ancoraPivo[i][0], ancoraPivo[i][1], ancoraPivo[i][2], 1f);
            // Moving the pivot from blocks through m gives the anchor's offset from the entity.
            m.transform(v4);
            // Column 0 carries the bone's scale along its local X axis.
            m.getColumn(0, v3);
            ANCORA_MUNDO[i][0] = p.f_82479_ + v4.x;
            ANCORA_MUNDO[i][1] = p.f_82480_ + v4.y;
            ANCORA_MUNDO[i][2] = p.f_82481_ + v4.z;
            // The column length divided by 16 gives the scale. For example, a column of length 32
            // stores a scale of 2.
            ANCORA_MUNDO[i][3] = Math.sqrt(
                v3.x * v3.x + v3.y * v3.y + v3.z * v3.z) / 16.0;
            // The timestamp is written only for anchors seen this frame, so hidden ones age out
            // after 0.5 s.
            ANCORA_NANOS[i] = BossQuadro.nanos();
        }
    }

    /**
     * Runs for every bone as GeckoLib walks the model tree, so matrices are captured at the moment
     * each bone is drawn.
     */
    @Override
    public void renderRecursively(PoseStack stack, VoragemCorpoEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // Guarda matriz e pivô dos ossos de efeito e de âncora.
        if (!isReRender) {
            // Re-render passes such as the glow layer are skipped, so only the main pass supplies
            // matrices.
            Integer fx = INDICE_FX.get(bone.getName());
            if (fx != null) {
                stack.m_85836_();
                // The bone's transform is applied here only to read the resulting matrix. The
                // surrounding stack calls come in a pair, so the traversal below starts from the
                // same state.
                RenderUtils.prepMatrixForBone(stack, bone);
                ossoM[fx].set(stack.m_85850_().m_252922_());
                stack.m_85849_();
                // Pivots are stored in model pixels, and dividing by 16 turns them into blocks to
                // match the matrix units.
                ossoPivo[fx][0] = bone.getPivotX() / 16f;
                ossoPivo[fx][1] = bone.getPivotY() / 16f;
                ossoPivo[fx][2] = bone.getPivotZ() / 16f;
                // Effect bones are recorded even when hidden, since efeitos needs all of them.
                ossoVisto[fx] = true;
            }
            Integer ancora = INDICE_ANCORA.get(bone.getName());
            // Hidden anchor bones are not marked as seen, so their world entry is not refreshed
            // and expires.
            if (ancora != null && !bone.isHidden()) {
                stack.m_85836_();
                RenderUtils.prepMatrixForBone(stack, bone);
                ancoraM[ancora].set(stack.m_85850_().m_252922_());
                stack.m_85849_();
                ancoraPivo[ancora][0] = bone.getPivotX() / 16f;
                ancoraPivo[ancora][1] = bone.getPivotY() / 16f;
                ancoraPivo[ancora][2] = bone.getPivotZ() / 16f;
                ancoraVista[ancora] = true;
            }
        }
        // The normal draw still happens for every bone, whether or not it was recorded.
        super.renderRecursively(stack, animatable, bone, renderType, bufferSource, buffer, isReRender,
            partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /** Pivô do osso no espaço da pose base. */
    private void centro(int i, double[] out) {
        // The pivot in blocks goes through inverse(poseBase) × bone matrix, which places it in
        // pose-base space.
        v4.set(ossoPivo[i][0], ossoPivo[i][1], ossoPivo[i][2], 1f);
        // inversa is read but not changed, and local is overwritten as scratch.
        inversa.mul(ossoM[i], local).transform(v4);
        out[0] = v4.x;
        out[1] = v4.y;
        out[2] = v4.z;
    }

    /** Coluna unitária do eixo do osso; devolve o comprimento dividido por 16. */
    private double eixo(int i, int coluna, double[] out) {
        // Takes the requested column of inverse(poseBase) × bone matrix, which is the bone's axis
        // scaled by the model transforms.
        inversa.mul(ossoM[i], local).getColumn(coluna, v3);
        double comp = Math.sqrt(v3.x * v3.x + v3.y * v3.y + v3.z * v3.z);
        // A collapsed axis, for example a bone scaled to 0, falls back to the matching unit axis
        // and a scale of 0. Callers then skip any division by it.
        if (comp < 1e-12) {
            out[0] = coluna == 0 ? 1 : 0;
            out[1] = coluna == 1 ? 1 : 0;
            out[2] = coluna == 2 ? 1 : 0;
            return 0;
        }
        out[0] = v3.x / comp;
        out[1] = v3.y / comp;
        out[2] = v3.z / comp;
        // For example, the column (0, 32, 0) gives out = (0, 1, 0) and returns 2.
        return comp / 16.0;
    }

    /** Smoothstep entre a e b. */
    private static double ss(double a, double b, double x) {
        // x is clamped into 0 to 1 first, so values outside a..b give exactly 0 or 1. With a =
        // 1.3, b = 2.6 and x = 1.95, t is 0.5.
        double t = Math.max(0.0, Math.min(1.0, (x - a) / (b - a)));
        // With t = 0.5 the cubic 3t² − 2t³ gives 0.5, and its slope is zero at both ends.
        return t * t * (3 - 2 * t);
    }

    /** Monta a cena do buraco a partir dos ossos vistos e a envia ao lote. */
    private void efeitos(VoragemCorpoEntity ovo, MultiBufferSource saida, boolean pack) {
        // Every one of the 18 effect bones must have been drawn this frame, otherwise nothing is
        // built and quadrosFx keeps its old value.
        for (boolean b : ossoVisto) {
            if (!b) return;
        }
        VoragemBuraco.Cena c = this.cena;
        Matrix4f ponto = this.poseBase;
        // Must come before any centro or eixo call, since both multiply by inversa.
        inversa.set(ponto).invert();

        // Posição da câmera no espaço da pose base.
        v4.set(0, 0, 0, 1);
        // Mapping the origin of the space poseBase maps into gives the camera point in pose-base
        // coordinates.
        inversa.transform(v4);
        c.cam[0] = v4.x;
        c.cam[1] = v4.y;
        c.cam[2] = v4.z;

        centro(O_CORACAO, c.c);
        // Only the heart's scale is kept; it is the reference for the trapped rings' growth ratio.
        double sCoracao = eixo(O_CORACAO, 0, eixo);
        c.sDisco = eixo(O_DISCO, 0, eixo);
        // Column 1 of the disc bone becomes the disc's unit normal.
        eixo(O_DISCO, 1, c.n);
        c.sHz = eixo(O_HORIZONTE, 0, eixo);
        c.sLente = eixo(O_LENTE, 0, eixo);
        // Arc scales are stored relative to the lens. A lens scaled to 0 sets both to 0 instead of
        // dividing by zero.
        c.kSup = c.sLente > 1e-9 ? eixo(O_ARCO_SUP, 0, eixo) / c.sLente : 0;
        c.kInf = c.sLente > 1e-9 ? eixo(O_ARCO_INF, 0, eixo) / c.sLente : 0;
        // This averages the three band scales over the disc scale and clamps the result to 0..1.
        // For example, scales 1, 0.5 and 0 with sDisco 1 give 0.5.
        c.bandas = c.sDisco > 1e-9 ? Math.max(0, Math.min(1, (eixo(O_DISCO_A, 0, eixo)
            + eixo(O_DISCO_A + 1, 0, eixo) + eixo(O_DISCO_A + 2, 0, eixo)) / (3 * c.sDisco))) : 0;
        c.giroA = ovo.giros.ang[0];
        c.giroB = ovo.giros.ang[1];
        // Nanoseconds become milliseconds and wrap every 3,600,000 ms before conversion to
        // seconds, so t runs from 0 to 3600 and keeps double precision.
        c.t = BossQuadro.nanos() / 1_000_000L % 3_600_000L / 1000.0;

        for (int i = 0; i < 2; i++) {
            VoragemBuraco.Jato j = c.jatos[i];
            // Column 1 gives the jet direction and its length; column 0 gives its width scale.
            double comp = eixo(O_JATO + i, 1, j.eixo);
            double esc = eixo(O_JATO + i, 0, eixo);
            // O jato sul aponta para o lado oposto.
            if (i == 1) {
                j.eixo[0] = -j.eixo[0];
                j.eixo[1] = -j.eixo[1];
                j.eixo[2] = -j.eixo[2];
            }
            // The jet length scales linearly with the bone's Y scale.
            j.comp = 77.0 * comp;
            j.s = esc;
            // The factor depends on how elongated the jet is. A length of 2 and a width of 1 give
            // a ratio of 2, so t ≈ 0.538 and k ≈ 0.56.
            j.k = esc > 1e-9 ? ss(1.3, 2.6, comp / esc) : 0;
        }
        for (int i = 0; i < 3; i++) {
            VoragemBuraco.Anel a = c.presos[i];
            centro(O_PRESO + i, a.c);
            // Column 0 gives the ring's in-plane axis and scale, and column 2 below gives its
            // second axis.
            double esc = eixo(O_PRESO + i, 0, a.ex);
            eixo(O_PRESO + i, 2, a.ez);
            a.raio = 60.0 * esc;
            // Rings fade in as they outgrow the heart. A ratio of 1.15 or less gives 0, and 1.7 or
            // more gives 1.
            a.k = sCoracao > 1e-9 ? ss(1.15, 1.7, esc / sCoracao) : 0;
            // Only the middle ring, preso_2, is marked blue.
            a.azul = (i == 1);
        }

        centro(O_COROA, c.coroa.c);
        // The crown radius comes from its X scale, and its visibility factor is always 1.
        c.coroa.raio = 390.0 * eixo(O_COROA, 0, c.coroa.ex);
        eixo(O_COROA, 2, c.coroa.ez);
        c.coroa.k = 1;

        centro(O_COROA_ARCO, c.arcoC);
        // The arc stores its X scale and two unit axes.
        c.arcoS = eixo(O_COROA_ARCO, 0, c.arcoX);
        eixo(O_COROA_ARCO, 1, c.arcoY);

        for (int i = 0; i < 2; i++) {
            // Each eye stores its centre and X scale only.
            centro(O_OLHO + i, c.olhoC[i]);
            c.olhoS[i] = eixo(O_OLHO + i, 0, eixo);
        }

        double dx = c.cam[0] - c.c[0], dy = c.cam[1] - c.c[1], dz = c.cam[2] - c.c[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Detail level is picked from the camera distance to the heart and the model's low-detail
        // setting.
        c.nivel = VoragemBuraco.nivel(dist, VoragemModelo.detalheBaixo());

        // Effects are written in poseBase, the space every centre and axis above was expressed in.
        lote.pose = ponto;
        lote.normal = normalBase;
        lote.buf = saida;
        // Reset here because quadrosFx is derived from this count once the build ends.
        lote.vertices = 0;
        lote.pack = pack;
        // Normal voltada para a câmera.
        if (dist > 1e-6) {
            lote.nx = (float) (dx / dist);
            lote.ny = (float) (dy / dist);
            lote.nz = (float) (dz / dist);
        } else {
            lote.nx = 0;
            lote.ny = 1;
            lote.nz = 0;
        }
        VoragemBuraco.montar(c, lote);
        // Counted as four vertices per quad. With a shader pack, each shadow quad becomes 64 × 8 =
        // 512 vertices, so it counts as 128.
        quadrosFx = lote.vertices / 4;
    }

    /**
     * Shared by all instances and created on first use. Used only for immediate effect drawing
     * when the projection is not perspective.
     */
    private static MultiBufferSource.BufferSource proprio;

    static MultiBufferSource.BufferSource proprio() {
        if (proprio == null) {
            // A single 512 KiB builder backs every render type drawn through this source.
            proprio = MultiBufferSource.m_109898_(new BufferBuilder(512 * 1024));
        }
        return proprio;
    }

    /** Lote dos efeitos desenhados depois das partículas. */
    private static MultiBufferSource.BufferSource fx;

    private static MultiBufferSource.BufferSource fx() {
        if (fx == null) {
            // LinkedHashMap keeps the shadow type ahead of the light type. Each gets its own
            // builder, and other types share the 1 KiB fallback.
            Map<RenderType, BufferBuilder> cores = new LinkedHashMap<>();
            cores.put(TIPO_SOMBRA, new BufferBuilder(4096));
            cores.put(TIPO_LUZ, new BufferBuilder(64 * 1024));
            fx = MultiBufferSource.m_109900_(cores, new BufferBuilder(1024));
        }
        return fx;
    }

    /**
     * Set when effects are queued into fx during a perspective render; it tells subir there is
     * something to send.
     */
    private static boolean fxPendente;

    /** Envia o lote pendente com a névoa afastada e restaura a névoa depois. */
    static void subir() {
        // Does nothing unless a render queued effects this frame.
        if (!fxPendente || fx == null) return;
        // The flag is cleared before drawing, so a failed flush is not retried on the next stage
        // event.
        fxPendente = false;
        float nev = RenderSystem.getShaderFogStart();
        float fim = RenderSystem.getShaderFogEnd();
        // The fog is widened to at least 600 and 2400 for the effects only. The finally block puts
        // back the caller's values even if drawing throws.
        nevoa(nev, fim, FX_PERTO, FX_LONGE);
        try {
            // The shadow batch goes before the light batch, and then the rest of the source.
            fx.m_109912_(TIPO_SOMBRA);
            fx.m_109912_(TIPO_LUZ);
            fx.m_109911_();
        } finally {
            RenderSystem.setShaderFogStart(nev);
            RenderSystem.setShaderFogEnd(fim);
        }
    }

    /** Detecção do Iris por reflexão, procurada uma única vez. */
    private static boolean irisProcurado;
    /**
     * Handles to the shader-pack API, kept as Object and Method so this class loads without that
     * library.
     */
    private static Object iris;
    private static Method irisUso;

    static boolean pack() {
        // The lookup runs once per session. If the class or a method is missing, irisUso stays
        // null and pack always returns false.
        if (!irisProcurado) {
            irisProcurado = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                iris = api.getMethod("getInstance").invoke(null);
                irisUso = api.getMethod("isShaderPackInUse");
            } catch (Throwable sem) {
                iris = null;
                irisUso = null;
            }
        }
        if (irisUso == null) return false;
        try {
            // Asked again on every call, so turning a pack on or off takes effect on the next
            // frame. A failing call counts as no pack.
            return Boolean.TRUE.equals(irisUso.invoke(iris));
        } catch (Throwable sem) {
            return false;
        }
    }

    /** Afasta a névoa até pelo menos {@code perto}/{@code longe}. */
    private static void nevoa(float ini, float fim, float perto, float longe) {
        // This only ever pushes fog farther. For example, a start of 100 with perto 600 becomes
        // 600, while a start of 800 stays 800.
        RenderSystem.setShaderFogStart(Math.max(ini, perto));
        RenderSystem.setShaderFogEnd(Math.max(fim, longe));
    }

    static final float CORPO_PERTO = 120f;
    static final float CORPO_LONGE = 520f;
    /**
     * Fog distances used for effects, in subir and in the immediate branch of m_7392_.
     */
    static final float FX_PERTO = 600f;
    static final float FX_LONGE = 2400f;

    /**
     * Effect types used without a shader pack: TIPO_SOMBRA for tipo 0, TIPO_LUZ for any other
     * tipo.
     */
    private static final RenderType TIPO_SOMBRA =
        RenderType.m_110458_(TEX_FX);
    private static final RenderType TIPO_LUZ =
        RenderType.m_234338_(TEX_FX);

    /** Atlas dos efeitos em versão aditiva, usado com shader pack. */
    private static final ResourceLocation TEX_FX_SOMA =
        ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/voragem/voragem_fx_soma.png");

    /**
     * Shadow type chosen when a shader pack is active; its quads become discs in Lote.disco.
     */
    private static final RenderType TIPO_SOMBRA_SH =
        RenderType.m_110460_(TEX_FX, false);

    /** Fator de brilho da luz com shader pack. */
    private static final float LUZ_SH = 0.8f;

    /** Disco que substitui o quad de sombra com shader pack. */
    private static final int SOMBRA_SEG = 64;
    /**
     * The disc radius is 95.5% of the half-edges of the source quad, which pulls it slightly
     * inside the quad.
     */
    private static final float SOMBRA_R = 0.955f;
    /**
     * Every disc vertex samples the centre of the shadow UV rectangle, averaging entries 0 and 2
     * for U and entries 1 and 3 for V.
     */
    private static final float SOMBRA_U = (VoragemBuraco.SOMBRA[0] + VoragemBuraco.SOMBRA[2]) * 0.5f;
    private static final float SOMBRA_V = (VoragemBuraco.SOMBRA[1] + VoragemBuraco.SOMBRA[3]) * 0.5f;
    /**
     * The tables hold SOMBRA_SEG + 1 entries. disco can then read index i + 1 on the last segment,
     * and entry 64 equals entry 0, which closes the circle.
     */
    private static final float[] COS = new float[SOMBRA_SEG + 1];
    private static final float[] SEN = new float[SOMBRA_SEG + 1];
    static {
        for (int i = 0; i <= SOMBRA_SEG; i++) {
            double a = 2 * Math.PI * i / SOMBRA_SEG;
            COS[i] = (float) Math.cos(a);
            SEN[i] = (float) Math.sin(a);
        }
    }
    /**
     * Light type used with a shader pack; it samples the additive atlas.
     */
    private static final RenderType TIPO_LUZ_SH =
        RenderType.m_110488_(TEX_FX_SOMA);

    /** Recebe os vértices do buraco e os grava no buffer do tipo atual. */
    private final class Lote implements VoragemBuraco.Saida {
        /**
         * The target set by efeitos before each build: pose matrix, normal matrix and buffer
         * source.
         */
        Matrix4f pose;
        Matrix3f normal;
        MultiBufferSource buf;
        VertexConsumer vc;
        /**
         * tipo is the current effect type, n the number of shadow corners collected so far, and
         * vertices the total emitted.
         */
        int vertices, tipo, n;

        /** Shader pack em uso. */
        boolean pack;

        /**
         * Holds the four corners of one shadow quad until disco turns them into a disc.
         */
        final double[][] q = new double[4][3];

        /** Normal usada em todos os vértices. */
        float nx, ny = 1, nz;

        @Override
        public void tipo(int tipo) {
            // Every tipo call fetches a fresh consumer and drops any partly collected shadow quad.
            this.tipo = tipo;
            n = 0;
            // Type 0 is the shadow; any other value is light. The pack flag chooses between the
            // two sets of render types.
            vc = buf.m_6299_(tipo == 0 ? (pack ? TIPO_SOMBRA_SH : TIPO_SOMBRA)
                : (pack ? TIPO_LUZ_SH : TIPO_LUZ));
        }

        @Override
        public void v(double x, double y, double z, float u, float v,
                      float r, float g, float b, float a) {
            // Com shader pack, cada quad de sombra vira um disco.
            if (pack && tipo == 0) {
                // Shadow corners are only stored here, and nothing is emitted until the fourth
                // arrives.
                q[n][0] = x;
                q[n][1] = y;
                q[n][2] = z;
                if (++n == 4) {
                    n = 0;
                    disco();
                }
                return;
            }
            // Alpha above 1 is capped before any use.
            if (a > 1f) a = 1f;
            if (pack) {
                // With a pack, the colour is premultiplied by alpha × 0.8 and alpha is forced to
                // 1. For example, r = 1 with a = 0.5 becomes 0.4.
                float k = a * LUZ_SH;
                r *= k;
                g *= k;
                b *= k;
                a = 1f;
            }
            // Each colour channel is capped at 1 after the premultiply.
            put(x, y, z, u, v,
                r > 1f ? 1f : r, g > 1f ? 1f : g, b > 1f ? 1f : b, a);
        }

        private void put(double x, double y, double z, float u, float v,
                         float r, float g, float b, float a) {
            // Position goes through the pose matrix, then colour and UV.
            VertexConsumer vc = this.vc.m_252986_(pose, (float) x, (float) y, (float) z)
                .m_85950_(r, g, b, a).m_7421_(u, v);
            // Overlay is written for every type except the shader-pack shadow type.
            if (!pack || tipo != 0) vc = vc.m_86008_(OverlayTexture.f_118083_);
            // Uses the same packed light constant that m_7392_ passes for the body. Every vertex
            // shares the camera-facing normal, transformed by the normal matrix.
            vc.m_85969_(LightTexture.f_109880_).m_252939_(normal, nx, ny, nz).m_5752_();
            vertices++;
        }

        /** Disco preto inscrito no quad guardado em {@code q}, em quads degenerados. */
        private void disco() {
            // The centre is the midpoint of corners 0 and 2, a diagonal of the quad.
            double cx = (q[0][0] + q[2][0]) * 0.5, cy = (q[0][1] + q[2][1]) * 0.5,
                cz = (q[0][2] + q[2][2]) * 0.5;
            // u and v are half the edges from corner 0 to corners 1 and 3, shrunk by SOMBRA_R.
            double ux = (q[1][0] - q[0][0]) * 0.5 * SOMBRA_R,
                uy = (q[1][1] - q[0][1]) * 0.5 * SOMBRA_R, uz = (q[1][2] - q[0][2]) * 0.5 * SOMBRA_R;
            double vx = (q[3][0] - q[0][0]) * 0.5 * SOMBRA_R,
                vy = (q[3][1] - q[0][1]) * 0.5 * SOMBRA_R, vz = (q[3][2] - q[0][2]) * 0.5 * SOMBRA_R;
            // Each segment is a triangle from the centre to two consecutive rim points. Each is
            // sent as a quad whose last vertex repeats, to fit a quad-based type.
            for (int i = 0; i < SOMBRA_SEG; i++) {
                double ax = cx + ux * COS[i] + vx * SEN[i], ay = cy + uy * COS[i] + vy * SEN[i],
                    az = cz + uz * COS[i] + vz * SEN[i];
                double bx = cx + ux * COS[i + 1] + vx * SEN[i + 1],
                    by = cy + uy * COS[i + 1] + vy * SEN[i + 1], bz = cz + uz * COS[i + 1] + vz * SEN[i + 1];
                put(cx, cy, cz, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(ax, ay, az, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(bx, by, bz, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(bx, by, bz, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                // The second quad repeats the same triangle with opposite winding, so the fan is
                // sent in both orientations.
                put(cx, cy, cz, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(bx, by, bz, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(ax, ay, az, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
                put(ax, ay, az, SOMBRA_U, SOMBRA_V, 0, 0, 0, 1);
            }
        }
    }

    @Override
    protected float getDeathMaxRotation(VoragemCorpoEntity ovo) {
        // A return of 0 means the body gets no extra death rotation.
        return 0f;
    }

    /**
     * Left empty, so no body rotation comes from the entity. m_7392_ also passes a yaw of 0 to
     * super.
     */
    @Override
    protected void applyRotations(VoragemCorpoEntity ovo, PoseStack p, float idade,
                                  float yaw, float parcial) {
    }

    @Override
    public boolean m_6512_(VoragemCorpoEntity ovo) {
        // Always false for this boss, whatever the entity state.
        return false;
    }

    @Override
    public RenderType getRenderType(VoragemCorpoEntity ovo, ResourceLocation recurso,
                                    MultiBufferSource pool, float parcial) {
        // The body's base type is wrapped by BossSemNevoa.tipo, the same wrapper used for the glow
        // layer.
        return BossSemNevoa.tipo(RenderType.m_110458_(recurso));
    }

    /**
     * Listens on the mod bus for setup events, on the client only.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers renderers) {
            renderers.registerEntityRenderer(VoragemEntidades.CORPO, VoragemDesenho::new);
        }

        @SubscribeEvent
        public static void acento(FMLClientSetupEvent evento) {
            // Deferred to enqueueWork so the HUD accent and registration run on the main thread
            // after parallel setup.
            evento.enqueueWork(() -> {
                BossesHud.acento("voragem", ACENTO_ARGB);
                VoragemHud.registrar();
            });
        }
    }

    /** Envia os efeitos pendentes depois das partículas. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Quadro {
        private Quadro() {
        }

        @SubscribeEvent
        public static void depoisDasParticulas(RenderLevelStageEvent evento) {
            // Only this stage flushes, so deferred effects are drawn after particles.
            if (evento.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
                subir();
            }
        }
    }

    /** Quads de efeito gerados no último desenho. */
    public static int quadrosFx;

    public VoragemDesenho(EntityRendererProvider.Context context) {
        super(context, new VoragemModelo());
        // The arrays start out null, and renderRecursively calls set on their elements, so every
        // slot needs a matrix before the first frame.
        for (int i = 0; i < ossoM.length; i++) {
            ossoM[i] = new Matrix4f();
        }
        for (int i = 0; i < ancoraM.length; i++) {
            ancoraM[i] = new Matrix4f();
        }
        // The glow layer draws the emissive texture through the same wrapper as the body.
        addRenderLayer(new AutoGlowingGeoLayer<VoragemCorpoEntity>(this) {
            @Override
            protected RenderType getRenderType(VoragemCorpoEntity ovo) {
                return BossSemNevoa.tipo(super.getRenderType(ovo));
            }
        });
        // Clears the inherited f_114477_ field.
        this.f_114477_ = 0;
    }

    /** Escala de crescimento suavizada por mola, avançada uma vez por quadro e limitada a [0.5, 2]. */
    private float cresce(VoragemCorpoEntity ovo) {
        // Weak keys drop an entity's spring once the entity is no longer referenced elsewhere.
        Cresce c = cresce.computeIfAbsent(ovo, k -> new Cresce());
        // Growth only applies from phase 2 onward; earlier phases aim for 1.0.
        double alvo = ovo.fase() >= 2 ? ovo.cresce() : 1.0;
        // The frame id check makes several renders of one entity in a single frame advance the
        // spring only once.
        if (c.quadro != BossQuadro.id()) {
            c.quadro = BossQuadro.id();
            c.mola.passo(alvo, CRESCE_MEIA_VIDA, BossQuadro.dt());
        }
        // The spring can overshoot, so the result is clamped. For example, 2.4 becomes 2.0 and 0.3
        // becomes 0.5.
        return (float) Math.max(0.5, Math.min(2.0, c.mola.x));
    }

    @Override
    public void m_7392_(VoragemCorpoEntity ovo, float yaw, float parcial, PoseStack p,
                        MultiBufferSource saida, int luz) {
        float cresce = cresce(ovo);
        // Cleared before drawing so that only bones met in this render count as seen.
        Arrays.fill(ossoVisto, false);
        Arrays.fill(ancoraVista, false);
        // Captured before any model transform, because both efeitos and ancorasNoMundo invert this
        // pose.
        poseBase.set(p.m_85850_().m_252922_());
        normalBase.set(p.m_85850_().m_252943_());
        p.m_85836_();
        if (cresce != 1.0f) {
            // Scaling happens about the point y = 8, which stays fixed. At a scale of 1.5, a point
            // at y = 0 moves to 8 + (0 − 8) × 1.5 = −4.
            p.m_252880_(0f, CORACAO_Y, 0f);
            p.m_85841_(cresce, cresce, cresce);
            p.m_252880_(0f, -CORACAO_Y, 0f);
        }
        // Order matters: the root offset, a 180° turn about the axis constant, then the overall
        // 1.28 scale, all inside the growth transform.
        p.m_252880_(0f, RAIZ_Y, 0f);
        p.m_252781_(Axis.f_252436_.m_252977_(180f));
        p.m_85841_(ESCALA, ESCALA, ESCALA);

        boolean pack = pack();
        // Fog is saved before anything changes it; the outer finally restores it after every
        // branch.
        float nev = RenderSystem.getShaderFogStart();
        float fim = RenderSystem.getShaderFogEnd();
        try {
            // Yaw is passed as 0 and light as the fixed constant, so the body ignores both caller
            // values.
            super.m_7392_(ovo, 0f, parcial, p, saida, LightTexture.f_109880_);
            try {
                // Runs after super so the anchor matrices are from this frame. Its failures are
                // swallowed and do not set fxQuebrado.
                ancorasNoMundo(ovo, parcial);
            } catch (RuntimeException ancoraMorta) {
                // Falha nas âncoras não impede os efeitos.
            }
            // The local source is only needed for the immediate branch; with a pack, effects go
            // straight into the caller's buffers.
            MultiBufferSource.BufferSource fonte = pack ? null : proprio();
            if (!fxQuebrado) {
                try {
                    if (pack) {
                        efeitos(ovo, saida, true);
                    } else if (Math.abs(RenderSystem.getProjectionMatrix().m33()) < 0.5f) {
                        // Projeção em perspectiva: adia os efeitos para depois das partículas.
                        efeitos(ovo, fx(), false);
                        // Set after queueing; if efeitos throws, the flag stays unset and nothing
                        // is flushed.
                        fxPendente = true;
                    } else {
                        // Here effects are drawn and flushed immediately under widened fog. The
                        // outer finally restores the fog afterwards.
                        nevoa(nev, fim, FX_PERTO, FX_LONGE);
                        try {
                            efeitos(ovo, fonte, false);
                        } finally {
                            // Flushed even when efeitos throws, so no half-built batch is left in
                            // the shared builder.
                            fonte.m_109911_();
                        }
                    }
                } catch (RuntimeException | LinkageError adaptacao) {
                    // A single failure turns effects off for the session but keeps the body
                    // rendering. The warning is logged only once because later frames skip this
                    // block.
                    fxQuebrado = true;
                    LoggerFactory.getLogger("DMZ/Bosses").warn(
                        "[voragem] efeitos do coração desligados nesta sessão: {}", adaptacao.toString());
                }
            }
        } finally {
            RenderSystem.setShaderFogStart(nev);
            RenderSystem.setShaderFogEnd(fim);
            // Restored last, after the fog, whether or not rendering threw.
            p.m_85849_();
        }
    }
}

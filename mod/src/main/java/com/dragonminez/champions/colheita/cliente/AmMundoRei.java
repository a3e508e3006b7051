/*
 * Draws the event's king model each frame from the GeckoLib cache through EvAtoresRender, then
 * measures every bone into world space so other effects can anchor to it. desenhar picks the
 * animation clip in priority order: the corrente3 impact window, then the newest clip event from
 * an overlapping block, then live strikes, then the script's clip. For that frame only it hides
 * spent flames, closed pupils and dissolved bones, renders, and then calls calcularOssos and sets
 * visivel. The flattened bone arrays share one index built by prepararModelo, and extras must run
 * after desenhar because it reads the positions and values desenhar stored.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * O rei do evento: rei.geo.json, bakeado pelo GeckoLib e desenhado no palco. Tudo que vai
 * em volta dele tem âncora em osso: boca, olhos, coroa, cabeça, raízes, as mãos dos golpes
 * vindos de cima e a dissolução por blocos.
 */
final class AmMundoRei {
    /**
     * Static-only holder; all state is in static fields that the draw step writes and the effect
     * step reads.
     */
    private AmMundoRei() {}

    /**
     * Key used to fetch the baked model from GeckoLib's cache in prepararModelo.
     */
    static final ResourceLocation GEO = new ResourceLocation("dragonminez", "geo/evento/rei.geo.json");

    static final double TAPA_IMPACTO = 3.4;
    static final double SOPRO = 1.5;

    /** Verdadeiro quando o rei foi desenhado neste quadro e os ossos estão medidos. */
    static boolean visivel;
    // Pose do quadro: âncora em mundo, escala e base horizontal do ator.
    static double bx, by, bz, esc;
    /**
     * Horizontal side and back axes, rebuilt by desenhar from dirX/dirZ: MX is (-dirZ, 0, dirX)
     * and MZ is the negated front. For a front of (1, 0), MX is (0, 0, 1) and MZ is (-1, 0, 0).
     */
    static final double[] MX = new double[3], MZ = new double[3];
    /** Frente horizontal do rei no mundo — olhos e boca saem para este lado */
    static double dirX, dirZ;

    // Estado que o corpo lê a cada quadro
    static double olhos, boca, dissolve, forma, racha, raizes = 1;
    /**
     * Count of lit crown flames: esconder hides flame k when k >= coroa, and coroaPasso clamps its
     * loops to 0..12.
     */
    static int coroa = 12;

    /** Ossos achatados do modelo e a posição de cada um no mundo, reescrita a cada quadro. */
    static BakedGeoModel modelo;
    /**
     * Bones in depth-first pre-order, parent before children. Index i is shared by centro, valor
     * and mats, and by the triplet 3i..3i+2 in pivo, centroW and BOCA-style outputs.
     */
    static GeoBone[] ossos = new GeoBone[0];
    /**
     * Keyed by object identity, so calcular finds a bone's slot whatever its equals does; a bone
     * missing here is skipped together with its subtree.
     */
    static final Map<GeoBone, Integer> INDICE = new IdentityHashMap<>();
    static float[][] centro; // cx, cy, cz, meia-extensão dos cubos — em modelo
    static float[] valor; // limiar de dissolução de cada osso (de fora para dentro)
    /**
     * One matrix per bone, allocated in prepararModelo and overwritten in place by calcular each
     * frame.
     */
    static Matrix4f[] mats = new Matrix4f[0];
    static double[] pivo = new double[0]; // mundo — o "osso" das âncoras
    static double[] centroW = new double[0]; // mundo — a localização do corpo do osso
    /**
     * Named bone indices; -1 means the model has no bone of that name, and every reader checks for
     * < 0 before indexing.
     */
    static int iMaoE = -1, iMaoD = -1, iCoracao = -1, iMand = -1, iPupD = -1, iPupE = -1;
    static int iPeito = -1, iCoroa = -1, iCabeca = -1, iRaizes = -1;
    /**
     * Slot k holds the index of bone "coroa_chama_k", or -1 when that flame is absent.
     */
    static final int[] iChama = new int[12];
    static float[] bocaLocal; // boca, em modelo
    /**
     * Written only when calcular visits the mandible and bocaLocal exists, so it keeps the last
     * frame's value otherwise.
     */
    static final double[] BOCA = new double[3]; // mundo
    /**
     * Sphere radius last set by esfera.
     */
    static double bocaR;

    /** Solta o modelo. A coroa medida cai junto: as chamas não acendem sozinhas na volta. */
    static void limpar() {
        visivel = false;
        coroaAntes = -1;
        // Dropping the model reference makes the next prepararModelo rebuild all arrays, even if
        // the cache returns the same instance.
        modelo = null;
    }

    /** Âncora do osso no mundo. Nome fora da lista vai ao {@link AmMundoFx3}. */
    static boolean osso(String nome, double[] out) {
        // Nothing is answered until a frame has drawn the king, because pivo is only meaningful
        // after calcularOssos. The caller's array needs room for three values.
        if (!visivel) return false;
        int i = switch (nome) {
            case "rei_e_mao" -> iMaoE;
            case "rei_d_mao" -> iMaoD;
            case "coracao" -> iCoracao;
            case "mandibula" -> iMand;
            case "peito" -> iPeito;
            case "cabeca" -> iCabeca;
            // Any index returned here is read from pivo, so a negative result falls through to
            // false.
            default -> AmMundoFx3.ossoPorNome(nome);
        };
        if (i < 0) return false;
        out[0] = pivo[i * 3];
        out[1] = pivo[i * 3 + 1];
        out[2] = pivo[i * 3 + 2];
        return true;
    }

    /** Centro da coroa medido agora */
    static boolean coroaCentro(double[] out) {
        // Uses the body centre of the crown rather than its pivot.
        if (!visivel || iCoroa < 0) return false;
        out[0] = centroW[iCoroa * 3];
        out[1] = centroW[iCoroa * 3 + 1];
        out[2] = centroW[iCoroa * 3 + 2];
        return true;
    }

    /** Boca do rei agora ({@link #BOCA}, em mundo) */
    static boolean boca(double[] out) {
        // bocaLocal is null when there is no mandible bone or the mandible has no vertices.
        if (!visivel || bocaLocal == null) return false;
        out[0] = BOCA[0];
        out[1] = BOCA[1];
        out[2] = BOCA[2];
        return true;
    }

    /** Achata a árvore de ossos e mede os cubos de cada osso uma vez só. */
    static boolean prepararModelo() {
        // Any RuntimeException or LinkageError from the cache lookup counts as "no model", so
        // desenhar skips this frame.
        BakedGeoModel m;
        try {
            m = GeckoLibCache.getBakedModels().get(GEO);
        } catch (RuntimeException | LinkageError erro) {
            return false;
        }
        if (m == null) return false;
        // Same instance (identity) means the arrays are still valid; they are rebuilt only when
        // the cache hands back a different object.
        if (m == modelo) return true;
        modelo = m;
        List<GeoBone> l = new ArrayList<>();
        for (GeoBone b : m.topLevelBones()) juntar(b, l);
        ossos = l.toArray(new GeoBone[0]);
        INDICE.clear();
        for (int i = 0; i < ossos.length; i++) INDICE.put(ossos[i], i);
        int n = ossos.length;
        centro = new float[n][];
        valor = new float[n];
        mats = new Matrix4f[n];
        pivo = new double[n * 3];
        centroW = new double[n * 3];
        // Every named index is reset first, so a bone missing from a new model cannot keep a stale
        // index from the previous one.
        Arrays.fill(iChama, -1);
        iRaizes = iCabeca = iCoroa = iPeito = iPupE = iPupD = iMand = iCoracao = iMaoD = iMaoE = -1;
        // Reference point in model units and the normalising distance for the outside-in dissolve
        // order.
        float cx = 0, cy = 12.5f, cz = 0.25f, H = 34.8125f;
        for (int i = 0; i < n; i++) {
            GeoBone b = ossos[i];
            mats[i] = new Matrix4f();
            centro[i] = centroCubos(b);
            switch (b.getName()) {
                case "rei_e_mao" -> iMaoE = i;
                case "rei_d_mao" -> iMaoD = i;
                case "coracao" -> iCoracao = i;
                case "mandibula" -> iMand = i;
                case "pupila_d" -> iPupD = i;
                case "pupila_e" -> iPupE = i;
                case "peito" -> iPeito = i;
                case "coroa" -> iCoroa = i;
                case "cabeca" -> iCabeca = i;
                case "raizes" -> iRaizes = i;
                default -> {
                    String nm = b.getName();
                    // A suffix that is not numeric, or is outside 0..11, is ignored; if two bones
                    // share a suffix, the later one in pre-order wins.
                    if (nm.startsWith("coroa_chama_")) try {
                        int k = Integer.parseInt(nm.substring("coroa_chama_".length()));
                        if (k >= 0 && k < 12) iChama[k] = i;
                    } catch (NumberFormatException ignore) {}
                }
            }
            if (centro[i] != null) {
                // Distance is ellipsoidal, with x and z divided by 0.45 and y by 0.6, and k is
                // capped at 1. A bone at the reference point gets 0.85 plus jitter, while one at H
                // or beyond gets only the jitter. Outer bones therefore have the lowest thresholds
                // and vanish first as dissolve grows.
                double dx = (centro[i][0] - cx) / 0.45, dy = (centro[i][1] - cy) / 0.6, dz = (centro[i][2] - cz) / 0.45;
                double k = Math.min(1, Math.sqrt(dx * dx + dy * dy + dz * dz) / H);
                valor[i] = (float) ((1 - k) * 0.85 + ColheitaDraw.hash(i, 501) * 0.3);
            } else valor[i] = 9f; // osso sem cubos: nunca dissolve
        }
        // Boca: centro da mandíbula, recuado 30% da profundidade em z
        bocaLocal = null;
        if (iMand >= 0) {
            float[] mn = limites(ossos[iMand]);
            // Example: with mandible bounds z from -2 to 4, the centre z is 1 and the depth is 6,
            // so the mouth sits at z = 1 - 1.8 = -0.8.
            if (mn != null) bocaLocal = new float[]{(mn[0] + mn[3]) / 2, (mn[1] + mn[4]) / 2, (mn[2] + mn[5]) / 2 - (mn[5] - mn[2]) * 0.3f};
        }
        return true;
    }

    /**
     * Recursive pre-order walk, parent first, which matches the index order used by the other
     * arrays.
     */
    static void juntar(GeoBone b, List<GeoBone> l) {
        l.add(b);
        for (GeoBone c : b.getChildBones()) juntar(c, l);
    }

    /** [minX, minY, minZ, maxX, maxY, maxZ] local de todos os cubos do osso */
    static float[] limites(GeoBone b) {
        // Min/max start at opposite extremes; n counts vertices, so a bone whose quads are all
        // null reports no bounds.
        float x0 = Float.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        int n = 0;
        for (var cube : b.getCubes()) for (var q : cube.quads()) {
            if (q == null) continue;
            for (var v : q.vertices()) {
                var p = v.position();
                x0 = Math.min(x0, p.x());
                y0 = Math.min(y0, p.y());
                z0 = Math.min(z0, p.z());
                x1 = Math.max(x1, p.x());
                y1 = Math.max(y1, p.y());
                z1 = Math.max(z1, p.z());
                n++;
            }
        }
        return n == 0 ? null : new float[]{x0, y0, z0, x1, y1, z1};
    }

    /**
     * Example: bounds 0..2, 0..6, 0..1 give centre (1, 3, 0.5) and half-extent 3, taken from the
     * largest axis.
     */
    static float[] centroCubos(GeoBone b) {
        // centro dos cubos e metade do maior eixo
        float[] l = limites(b);
        if (l == null) return null;
        return new float[]{(l[0] + l[3]) / 2, (l[1] + l[4]) / 2, (l[2] + l[5]) / 2,
                Math.max(l[3] - l[0], Math.max(l[4] - l[1], l[5] - l[2])) / 2};
    }

    /** Calcula a matriz de cada osso pelo parentesco e a posição mundo do pivô e do centro do corpo. */
    static void calcularOssos() {
        // Needs modelo set by prepararModelo; top-level bones start from the identity matrix.
        Matrix4f id = new Matrix4f();
        for (GeoBone b : modelo.topLevelBones()) calcular(b, id);
    }

    /**
     * Scratch vector reused by calcular across the whole bone walk.
     */
    private static final Vector3f V = new Vector3f();

    /**
     * Returns before recursing for a bone missing from INDICE, so its whole subtree keeps the
     * previous frame's positions.
     */
    static void calcular(GeoBone b, Matrix4f pai) {
        Integer ii = INDICE.get(b);
        if (ii == null) return;
        int i = ii;
        Matrix4f m = mats[i].set(pai);
        // Pixel values are divided by 16 to get block units. The X offset enters negated while Y
        // and Z do not. Rotation (Z, then Y, then X) and scale are applied between moving to the
        // pivot and moving back, so they happen about the pivot.
        float px = b.getPivotX() / 16, py = b.getPivotY() / 16, pz = b.getPivotZ() / 16;
        m.translate(-b.getPosX() / 16, b.getPosY() / 16, b.getPosZ() / 16).translate(px, py, pz);
        if (b.getRotZ() != 0) m.rotateZ(b.getRotZ());
        if (b.getRotY() != 0) m.rotateY(b.getRotY());
        if (b.getRotX() != 0) m.rotateX(b.getRotX());
        m.scale(b.getScaleX(), b.getScaleY(), b.getScaleZ()).translate(-px, -py, -pz);
        // pivô: a articulação chega ao mundo pela mesma cadeia
        m.transformPosition(V.set(px, py, pz));
        mundo(V.x, V.y, V.z, pivo, i);
        // centro do corpo do osso; sem cubos, cai no pivô
        float[] c = centro[i];
        if (c != null) {
            m.transformPosition(V.set(c[0], c[1], c[2]));
            mundo(V.x, V.y, V.z, centroW, i);
        } else {
            centroW[i * 3] = pivo[i * 3];
            centroW[i * 3 + 1] = pivo[i * 3 + 1];
            centroW[i * 3 + 2] = pivo[i * 3 + 2];
        }
        // The mouth point goes through the mandible's own matrix; passing index 0 makes mundo
        // write BOCA[0..2].
        if (i == iMand && bocaLocal != null) {
            m.transformPosition(V.set(bocaLocal[0], bocaLocal[1], bocaLocal[2]));
            mundo(V.x, V.y, V.z, BOCA, 0);
        }
        // Children receive this bone's matrix as their parent, so the recursion order is what
        // builds the hierarchy.
        for (GeoBone f : b.getChildBones()) calcular(f, m);
    }

    // Base do quadro: colunas do modelo em mundo (com a inclinação do ator)
    static final double[] PX = new double[3], PY = new double[3], PZ = new double[3];

    /** Ponto em modelo (blocos) para mundo, gravado em arr[i*3..i*3+2] */
    static void mundo(float x, float y, float z, double[] arr, int i) {
        // Points from calcular are in blocks, so they are multiplied by 16·esc. Example: with an
        // identity basis and esc 0.1, the point (0, 2, 0) lands 3.2 above by.
        double k = 16 * esc;
        arr[i * 3] = bx + (PX[0] * x + PX[1] * y + PX[2] * z) * k;
        arr[i * 3 + 1] = by + (PY[0] * x + PY[1] * y + PY[2] * z) * k;
        arr[i * 3 + 2] = bz + (PZ[0] * x + PZ[1] * y + PZ[2] * z) * k;
    }

    /** Desenha o rei no quadro e mede os ossos para as âncoras e os efeitos. */
    static void desenhar(Minecraft mc, MultiBufferSource.BufferSource buffers) {
        // Cleared first, so every early return leaves the anchor queries false and sends extras to
        // dissolveSemRei.
        visivel = false;
        AmMotor.Estado s = AmMundo.est;
        if (s == null) return;
        AmMotor.AtorS a = AmMaos.reiNoDominio(s.atores.get("rei"));
        // Skips the frame when the actor is missing, almost fully faded (vis ≤ 0.02) or scaled to
        // almost nothing.
        if (a == null || a.vis <= 0.02 || a.esc <= 1e-4) return;
        if (!prepararModelo()) return;
        double[] w = new double[3];
        AmMundo.mundo(a.pos[0], a.pos[1], a.pos[2], w);
        bx = w[0];
        by = w[1];
        bz = w[2];
        esc = a.esc;
        // Yaw becomes (sin, -cos) and is then combined with AmMundo.fx/fz to give the world front.
        // Example: at yaw 0, sx = 0 and sz = -1, so dirX = -fx and dirZ = -fz.
        double yr = Math.toRadians(a.yaw);
        double sx = Math.sin(yr), sz = -Math.cos(yr);
        double fx = AmMundo.fx(), fz = AmMundo.fz();
        dirX = -fz * sx + fx * sz;
        dirZ = fx * sx + fz * sz;
        MX[0] = -dirZ;
        MX[1] = 0;
        MX[2] = dirX;
        MZ[0] = -dirX;
        MZ[1] = 0;
        MZ[2] = -dirZ;
        // inclinação do ator: rolo e pitch
        double p = Math.toRadians(-a.pitch), ro = Math.toRadians(a.rolo);
        double cp = Math.cos(p), sp = Math.sin(p), cr = Math.cos(ro), sr = Math.sin(ro);
        double[] L = {cr, -sr, 0, cp * sr, cp * cr, -sp, sp * sr, sp * cr, cp};
        double[] Y = {0, 1, 0};
        double[] m = new double[9];
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++)
            m[r * 3 + c] = MX[r] * L[c] + Y[r] * L[3 + c] + MZ[r] * L[6 + c];
        PX[0] = m[0]; PX[1] = m[1]; PX[2] = m[2];
        PY[0] = m[3]; PY[1] = m[4]; PY[2] = m[5];
        PZ[0] = m[6]; PZ[1] = m[7]; PZ[2] = m[8];
        olhos = AmMundo.cv("rei.olhos");
        boca = AmMundo.clamp(AmMundo.cv("rei.boca"), 0, 1.5);
        dissolve = AmMundo.clamp(AmMundo.cv("rei.dissolve"), 0, 1);
        // The small epsilon lets a value such as 2.9995 count as 3 lit flames.
        coroa = (int) Math.floor(AmMundo.cv("rei.coroa") + 1e-3);
        // Must run after coroa is updated, because it compares the new count with coroaAntes.
        coroaPasso();
        // Script values win when AmMundo.tem reports them; otherwise the per-block defaults apply,
        // and both are clamped to 0..1.
        forma = AmMundo.clamp(AmMundo.tem("rei.forma") ? AmMundo.cv("rei.forma") : formaPadrao(s), 0, 1);
        racha = AmMundo.clamp(AmMundo.cv("rei.racha"), 0, 1);
        raizes = AmMundo.clamp(AmMundo.tem("rei.raizes") ? AmMundo.cv("rei.raizes") : raizesPadrao(s), 0, 1);
        // With no clip, the king breathes on the block's own tau.
        String clipe = a.clipe == null ? "rei.respira" : a.clipe;
        double tl = a.clipe == null ? s.tau : a.tl;
        // Na aurora os golpes do roteiro viram voo ou respiro, e os da V3 a pose de planar
        if ("aurora".equals(s.bloco) && GOLPES_ROTEIRO.contains(clipe)) {
            clipe = forma > 0.5 ? "rei.voa" : "rei.respira";
            tl = s.tau;
        } else if ("aurora".equals(s.bloco) && GOLPES_V3.containsKey(clipe)) {
            // V3 strikes become the glide pose with progress mapped to 0..1.2. Example:
            // rei.v3.punho at tl 2.1 of 4.2 becomes tl 0.6.
            tl = 1.2 * AmMundo.clamp(tl / GOLPES_V3.get(clipe), 0, 1);
            clipe = "rei.v3.plana";
        }
        // bloco sobreposto corrente3: o impacto toma o clipe na janela dele
        boolean tomado = false;
        AmMotor.Estado o = AmMundo.sob;
        // Inside the overlapping corrente3 window the impact clip restarts at 0. Example: o.tau
        // 2.0 gives tl 0.6.
        if (o != null && "corrente3".equals(o.bloco) && o.tau >= 1.4 && o.tau < 3.4) {
            clipe = "rei.impacto";
            tl = o.tau - 1.4;
            tomado = true;
        }
        if (!tomado) {
            // o evento de clipe mais recente vindo de um bloco sobreposto
            double novo = Double.POSITIVE_INFINITY;
            // Among overlapping-source ator_clipe events for "rei", the youngest wins. ate is the
            // event's length; once the age passes it, the "depois" clip plays from the overflow.
            // Example: t 10, ate 13, age 4.5 plays "depois" at 1.5.
            for (AmCliente.EvAtivo ev : AmCliente.eventos("ator_clipe", 20)) {
                AmShow.Evento x = ev.e();
                if (ev.fonte().sobreposto() == null) continue;
                if ("rei".equals(x.str("ator", "")) && ev.idade() < novo) {
                    double ate = x.num("ate", 0) - x.t;
                    if (ate <= 0d || ev.idade() < ate) {
                        clipe = x.str("clipe", clipe);
                        tl = ev.idade();
                    } else {
                        clipe = x.str("depois", "rei.voa");
                        tl = ev.idade() - ate;
                    }
                    novo = ev.idade();
                    tomado = true;
                }
            }
        }
        // golpes reais em curso
        golpeClipe();
        // Live strikes are only the third choice; golpeClipe still runs every frame so its fields
        // are current.
        if (!tomado && golpeClipe != null) {
            clipe = golpeClipe;
            tl = golpeTl;
            tomado = true;
        }
        if (!tomado) {
            // When nothing took over, the first free frame records the release time and the script
            // clip. While the script clip stays the same, a non-looping clip is replaced by flying
            // or breathing timed from that release. A different script clip resets respiraDesde to
            // NaN.
            if (estavaTomado) { respiraDesde = AmMundo.relogio; respiraClipe = clipe; }
            if (!Double.isNaN(respiraDesde) && clipe.equals(respiraClipe)) {
                // depois de um golpe, clipe fora de laço vira voo ou respiro contado desde a saída
                if (!LACOS.contains(clipe)) clipe = forma > 0.5 ? "rei.voa" : "rei.respira";
                tl = AmMundo.relogio - respiraDesde;
            } else respiraDesde = Double.NaN;
        }
        estavaTomado = tomado;
        // Hidden flags are set on the cached model only for this draw; the finally block clears
        // them even if rendering throws, so they cannot leak into later frames.
        List<GeoBone> escondidos = esconder();
        try {
            // The pose basis m is passed as the instance rotation with uniform scale esc; negative
            // brilho is clamped to 0.
            EvAtores.Inst inst = new EvAtores.Inst("am_rei", "rei", a.variante, clipe, tl,
                    new double[]{0, 0, 0}, m, new double[]{esc, esc, esc}, Math.max(0, a.brilho),
                    "palco", "evento", false, null);
            com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
            ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
            ps.m_85850_().m_252943_().set(new org.joml.Matrix3f(ColheitaDraw.vista));
            // The stack is moved to the anchor relative to the camera position.
            ps.m_85837_(bx - AmMundo.camX, by - AmMundo.camY, bz - AmMundo.camZ);
            RenderSystem.depthMask(true);
            // AmReiLuz.preparar decides whether this draw gets the AmReiLuz.LUZ lighting.
            if (AmReiLuz.preparar(a))
                EvAtoresRender.desenharAvulso(ps, buffers, inst, AmReiLuz.LUZ);
            else
                EvAtoresRender.desenharAvulso(ps, buffers, inst);
            // drena o rei antes dos efeitos
            buffers.m_109911_();
            // Bones are measured after drawing, and visivel is set only when the whole draw
            // completed; an exception leaves both undone.
            calcularOssos();
            visivel = true;
        } finally {
            for (GeoBone b : escondidos) b.setHidden(false);
        }
        // Reached only after a completed draw, so the hands can orient from the bx/bz just
        // written.
        punhos(mc, buffers);
    }

    /**
     * Reused across frames; esconder returns this same list, so its contents are valid only until
     * the next call.
     */
    private static final List<GeoBone> ESCONDIDOS = new ArrayList<>();

    /** Esconde, só neste quadro, as chamas apagadas, as pupilas fechadas e os ossos dissolvidos. */
    static List<GeoBone> esconder() {
        ESCONDIDOS.clear();
        // chamas acima da contagem da coroa, ou todas quando a forma já mudou
        for (int k = 0; k < 12; k++) if ((k >= coroa || forma > 0.35) && iChama[k] >= 0) esconde(ossos[iChama[k]]);
        if (olhos < 0.12) {
            if (iPupD >= 0) esconde(ossos[iPupD]);
            if (iPupE >= 0) esconde(ossos[iPupE]);
        }
        if (dissolve > 1e-3) {
            // a dissolução come o corpo por blocos, de fora para dentro
            double lim = dissolve * 1.25 - 0.05;
            for (int i = 0; i < ossos.length; i++) if (valor[i] < lim) esconde(ossos[i]);
        }
        return ESCONDIDOS;
    }

    static void esconde(GeoBone b) {
        // Bones already hidden are not recorded, so the restore in desenhar leaves them hidden.
        if (b.isHidden()) return;
        b.setHidden(true);
        // só este osso some; os filhos seguem visíveis
        b.setChildrenHidden(false);
        ESCONDIDOS.add(b);
    }

    // ── Coroa: o estado só traz a contagem; aqui fica quando cada chama acendeu ou apagou ──
    static final double[] acendeu = new double[12], apagou = new double[12];
    static int coroaAntes = -1;

    static void coroaPasso() {
        double t = AmMundo.relogio;
        if (coroaAntes < 0) coroaAntes = coroa;
        // Only the flames crossed by the change are stamped. Example: going from 3 to 6 stamps
        // acendeu[3..5]; going from 6 to 2 stamps apagou[2..5].
        if (coroa > coroaAntes) for (int i = Math.max(0, coroaAntes); i < Math.min(12, coroa); i++) acendeu[i] = t;
        if (coroa < coroaAntes) for (int i = Math.max(0, coroa); i < Math.min(12, coroaAntes); i++) apagou[i] = t;
        coroaAntes = coroa;
    }

    // Respiro contado desde a saída do último clipe tomado
    static double respiraDesde = Double.NaN;
    static boolean estavaTomado;

    /**
     * Instants and lengths in the clip's own seconds, used by golpeClipe to align contact with
     * impact.
     */
    static final double SOCO_CONTATO = 2.45; // instantes no relógio do clipe
    static final double SOCO_FIM = 3.2;
    static final double CARGA = 3.42857, DISPARO = 1.71429;
    static final double PUXA_TRANCO = 1.25, PUXA_FIM = 2.2;

    /** Golpes do roteiro que, na aurora, viram voo ou respiro. */
    static final java.util.Set<String> GOLPES_ROTEIRO = java.util.Set.of("rei.tapa", "rei.sopra",
            "rei.soco_alto", "rei.soco_alto_e", "rei.carrega", "rei.dispara");

    /** Golpes da V3 e a duração de cada um; na aurora viram a pose de planar. */
    static final java.util.Map<String, Double> GOLPES_V3 = java.util.Map.of(
            "rei.v3.mergulho", 3.4, "rei.v3.punho", 4.2, "rei.v3.punho_e", 4.2,
            "rei.v3.pisao", 3.0, "rei.v3.investida", 2.8, "rei.v3.recua_leve", 1.0,
            "rei.v3.recua_medio", 1.6, "rei.v3.recua_forte", 2.6);
    static final double SOCO3_CONTATO = 2.65, SOCO3_FIM = 4.2;

    /** Clipes que se repetem em laço. */
    static final java.util.Set<String> LACOS = java.util.Set.of("rei.respira", "rei.voa",
            "rei.voa_rapido", "rei.curva_d", "rei.curva_e", "rei.dispara", "rei.ri");
    /**
     * Script clip that was active when the last taken clip ended.
     */
    static String respiraClipe;

    // Resultado de golpeClipe(): clipe e tempo do golpe mais recente na janela, ou null.
    static String golpeClipe; static double golpeTl;
    /**
     * rel is seconds since the strike's contact time, negative during the warning. k goes from 0
     * to 1 over the warning (at least 0.3 s), so the clip reaches its contact instant exactly at
     * rel 0. Among strikes inside their window, the one with the largest rel wins.
     */
    static void golpeClipe() {
        golpeClipe = null;
        double agora = AmCliente.agoraMsD();
        double melhor = Double.NEGATIVE_INFINITY;
        java.util.List<AmCliente.Golpe> l = AmCliente.golpes();
        try {
            for (int i = 0; i < l.size(); i++) {
                AmCliente.Golpe g = l.get(i);
                double rel = (agora - g.em()) / 1000.0;
                double aviso = Math.max(0.3, g.aviso() / 1000.0);
                double k = AmMundo.clamp(1 + rel / aviso, 0, 1); // progresso do aviso até o contato
                String tipo = g.tipo();
                String c;
                double fim, t;
                switch (tipo) {
                    // Example: with a 1000 ms warning, rel -0.5 gives k 0.5 and tl 1.325; rel 0.3
                    // gives tl 2.95, and the window closes at rel 1.55.
                    case "punho" -> { c = aDireita(g.x(), g.z()) ? "rei.v3.punho" : "rei.v3.punho_e"; fim = SOCO3_FIM - SOCO3_CONTATO; t = rel < 0 ? SOCO3_CONTATO * k : SOCO3_CONTATO + rel; }
                    case "mao" -> { c = "rei.soco_alto_e"; fim = SOCO_FIM - SOCO_CONTATO; t = rel < 0 ? SOCO_CONTATO * k : SOCO_CONTATO + rel; }
                    // During the warning the charge clip stretches over CARGA; after contact, the
                    // fire clip plays from 0 until 2·DISPARO.
                    case "noite" -> { fim = 2 * DISPARO; c = rel < 0 ? "rei.carrega" : "rei.dispara"; t = rel < 0 ? CARGA * k : rel; }
                    case "anel" -> { c = "rei.puxa_corrente"; fim = PUXA_FIM - PUXA_TRANCO; t = rel < 0 ? PUXA_TRANCO * k : PUXA_TRANCO + rel; }
                    // Strike types not listed here never drive the king's clip.
                    default -> { continue; }
                }
                if (rel < -aviso || rel > fim) continue; // fora da janela
                if (rel <= melhor) continue;
                melhor = rel; golpeClipe = c; golpeTl = t;
            }
        } catch (RuntimeException x) { }
    }

    /** Golpe à direita do rei (lateral em mundo). */
    static boolean aDireita(double x, double z) {
        // Sign of the offset along -MX, using the anchor and axes of the last draw. Example: with
        // a front of (1, 0), MX is (0, 0, 1), so dz -2 returns true and dz +2 returns false.
        double dx = x - bx, dz = z - bz;
        return -(MX[0] * dx + MX[2] * dz) > 0;
    }

    static double formaPadrao(AmMotor.Estado s) {
        return switch (s.bloco) {
            case "aurora", "corrente3" -> 1;
            // In furia the form ramps through AmMundo.ss as tau goes from 6 to 10.
            case "furia" -> AmMundo.ss(6, 10, s.tau);
            case "amanhecer" -> 1;
            default -> 0;
        };
    }

    /** Raízes por bloco quando o roteiro não as define. */
    static double raizesPadrao(AmMotor.Estado s) {
        return switch (s.bloco) {
            case "aurora", "corrente3" -> 0;
            // In furia the roots show until tau 6.6 and then drop to 0.
            case "furia" -> s.tau < 6.6 ? 1 : 0;
            case "amanhecer", "viagem", "geada" -> 0;
            default -> 1;
        };
    }

    /** Mãos que descem do céu sobre cada golpe de punho ou mão (até quatro por quadro). */
    static void punhos(Minecraft mc, MultiBufferSource.BufferSource buffers) {
        // At most four hands per frame, taken in list order. Each one hangs above its strike point
        // and drops from 46 blocks up during the warning on 1-u³ (at u 0.5 that is 40.25). After
        // contact it sinks by up to 5 and shrinks from 0.15 s on.
        double agora = AmCliente.agoraMsD();
        java.util.List<AmCliente.Golpe> l = AmCliente.golpes();
        int n = 0;
        try {
            for (int i = 0; i < l.size() && n < 4; i++) {
                AmCliente.Golpe g = l.get(i);
                if (!"punho".equals(g.tipo()) && !"mao".equals(g.tipo())) continue;
                double rel = (agora - g.em()) / 1000.0;
                double aviso = Math.max(0.3, g.aviso() / 1000.0);
                if (rel < -aviso || rel > 0.8) continue;
                // Example: raio 3 gives scale 3·1.6/60 = 0.08; anything under 0.060 is raised to
                // it.
                double e = Math.max(0.060, g.raio() * 1.6 / 60.0); // escala pelo raio do golpe
                double u = AmMundo.clamp(1 + rel / aviso, 0, 1);
                double alto = rel < 0 ? 46 * (1 - u * u * u) : -5 * AmMundo.ss(0.10, 0.8, rel);
                double encolhe = rel < 0.15 ? 1 : 1 - AmMundo.ss(0.15, 0.8, rel);
                if (encolhe <= 0.02) continue;
                double ee = e * encolhe;
                double dx = g.x() - bx, dz = g.z() - bz;
                double dl = Math.sqrt(dx * dx + dz * dz);
                // sem rei visível ou em cima dele, orienta pela câmera
                if (!visivel || dl < 1e-3) { dx = -AmMundo.fx(); dz = -AmMundo.fz(); } else { dx /= dl; dz /= dl; }
                // Basis that turns the hand so its model axes follow the unit direction (dx, dz).
                double[] mm = {-dz, 0, -dx, 0, 1, 0, dx, 0, -dz};
                double tl = Math.min(1.15, 1.15 * u);
                EvAtores.Inst inst = new EvAtores.Inst("am_punho_" + n, "mao",
                        null, "mao.agarra", tl, new double[]{0, 0, 0}, mm,
                        new double[]{ee, ee, ee}, 1.3, "palco", "evento", false, "#9b59ff", 0.6);
                com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
                ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
                ps.m_85850_().m_252943_().set(new org.joml.Matrix3f(ColheitaDraw.vista));
                // The pivot is lifted 80·ee above the strike height plus the current drop.
                ps.m_85837_(g.x() - AmMundo.camX, g.y() + 80 * ee + alto - AmMundo.camY, g.z() - AmMundo.camZ);
                RenderSystem.depthMask(true);
                EvAtoresRender.desenharAvulso(ps, buffers, inst);
                n++;
            }
        } catch (RuntimeException erro) { }
        // Buffers are drained only when at least one hand was queued.
        if (n > 0) buffers.m_109911_();
    }

    /** Efeitos em volta do rei: olhos, coroa, forma, racha, raízes, sombra, boca e dissolução. */
    static void extras() {
        // Without a drawn king, only the dissolve souls continue, from the last measured pose.
        if (!visivel) { dissolveSemRei(); return; }
        double t = AmMundo.relogio;
        float flash = AmMundo.kFlash;
        olhosTela(t);
        if (olhos > 0.05) {
            for (int i : new int[]{iPupD, iPupE}) {
                if (i < 0) continue;
                float s = (float) (esc * 16 * (centro[i] == null ? 0.5 : centro[i][3]) * 2.2);
                // Glows are pushed forward along the front by 0.9 of their size. Above olhos 1 the
                // core grows: olhos 1.4 gives 1.2× size, and k is capped at 1.6.
                double sai = s * 0.9;
                float x = AmMundo.rx(centroW[i * 3] + dirX * sai);
                float y = AmMundo.ry(centroW[i * 3 + 1]);
                float z = AmMundo.rz(centroW[i * 3 + 2] + dirZ * sai);
                float k = (float) Math.min(1.6, olhos);
                float pul = (float) (0.9 + 0.1 * Math.sin(t * 6 + i));
                AmMundoFx.L_BRILHO.sprite(x, y, z, s * (1f + 0.5f * Math.max(0f, k - 1f)) * pul, 1f, 0.62f, 0.2f, 0.6f * Math.min(1f, k));
                AmMundoFx.L_BRILHO.sprite(x, y, z, s * 3.2f * k, 1f, 0.45f, 0.12f, 0.22f * Math.min(1f, k) * flash);
            }
        }
        for (int k = 0; k < 12; k++) {
            int i = iChama[k];
            if (i < 0) continue;
            float x = AmMundo.rx(centroW[i * 3]), y = AmMundo.ry(centroW[i * 3 + 1]), z = AmMundo.rz(centroW[i * 3 + 2]);
            float s = (float) (esc * 16 * 1.6);
            if (k < coroa) {
                float fl = (float) (0.8 + 0.2 * Math.sin(t * 9 + k * 1.7));
                float fv = (float) forma;
                // Colour moves with forma: at 0 it is (1, 0.55, 0.18), and at 1 it is (0.62, 0.22,
                // 1.0).
                float cr = 1f - 0.38f * fv, cg = 0.55f - 0.33f * fv, cb = 0.18f + 0.82f * fv;
                AmMundoFx.L_BRILHO.sprite(x, y, z, s * 2.2f * fl, cr, cg, cb, 0.35f);
                if (fv > 0.01f) {
                    // Reaches full strength at forma 0.35, the point where esconder hides every
                    // flame bone.
                    float av = (float) Math.min(1, fv / 0.35);
                    float lg = (float) (0.85 + 0.15 * Math.sin(t * 11 + k * 2.3));
                    AmMundoFx.L_CHAMA.sprite(x, y + s * 0.35f, z, s * 0.9f * lg, s * 1.9f * lg,
                            (float) (Math.sin(t * 5 + k) * 0.12), 0f, 0f, 1f, 1f, 0.72f, 0.38f, 1f, 0.9f * av);
                    AmMundoFx.L_CHAMA.sprite(x, y + s * 0.2f, z, s * 0.45f * lg, s * 1.1f * lg, 0f, 0f, 0f,
                            1f, 1f, 1f, 0.82f, 1f, 0.7f * av);
                }
                // clarão de quando a chama acendeu
                double d = t - acendeu[k];
                // The lighting flash lasts 0.7 s, growing from 3 to 7.2 times the flame size as it
                // fades.
                if (d >= 0 && d < 0.7) {
                    float a = (float) (1 - d / 0.7);
                    AmMundoFx.L_BRILHO.sprite(x, y, z, s * (3f + 6f * (float) d), 1f, 0.7f, 0.3f, 0.85f * a * flash);
                    AmMundoFx.L_FAISCA.sprite(x, y, z, s * 2.5f * a, s * 2.5f * a, (float) (t * 3), 0f, 0f,
                            1f, 1f, 1f, 0.8f, 0.4f, a);
                }
            } else {
                // brasas subindo de quando a chama apagou
                double d = t - apagou[k];
                // For 1.4 s after a flame goes out, six embers per flame spread outward and rise
                // with speed v.
                if (d >= 0 && d < 1.4) {
                    float a = (float) (1 - d / 1.4);
                    for (int j = 0; j < 6; j++) {
                        double ang = j * 1.05 + k;
                        double v = 2 + ColheitaDraw.hash(k * 7 + j, 511) * 4;
                        AmMundoFx.L_BRILHO.sprite(x + (float) (Math.cos(ang) * v * d), y + (float) (d * (3 + v)),
                                z + (float) (Math.sin(ang) * v * d), 0.6f * s, 0.9f, 0.4f, 0.15f, 0.7f * a);
                    }
                }
            }
        }
        extrasV2(t);
        // The mouth sphere shows for either the mouth value or AmMundoFx.orbeNoite, whichever is
        // larger.
        double k = Math.max(boca, AmMundoFx.orbeNoite());
        if (k > 1e-3 && bocaLocal != null) esfera(k, t);
        if (dissolve > 1e-3) dissolver(t);
    }

    /**
     * Bones that carry the purple form flames; a name absent from the model maps to -1 and is
     * skipped.
     */
    static final String[] RACHAS = {"corpo", "peito", "cabeca", "ombro_d", "ombro_e", "cotovelo_d", "cotovelo_e",
            "rei_d_mao", "rei_e_mao", "asa_d_braco", "asa_e_braco", "gola", "raizes", "capa_c"};
    static int[] iRachas;
    static BakedGeoModel modeloRachas;

    static void extrasV2(double t) {
        float flash = AmMundo.kFlash;
        double k16 = 16 * esc;
        // forma: chamas roxas espalhadas pelos ossos de RACHAS
        if (forma > 0.01) {
            // Indices are cached and looked up again only when the model instance changes.
            if (iRachas == null || modeloRachas != modelo) {
                modeloRachas = modelo;
                iRachas = new int[RACHAS.length];
                for (int j = 0; j < RACHAS.length; j++) {
                    iRachas[j] = -1;
                    for (int i = 0; i < ossos.length; i++) if (ossos[i].getName().equals(RACHAS[j])) { iRachas[j] = i; break; }
                }
            }
            // Four flames per listed bone at full form, granted through AmMundo.pedir. Example:
            // forma 0.5 asks for 28, so each bone appears twice through j % length.
            int n = AmMundo.pedir((int) (RACHAS.length * 4 * forma));
            for (int j = 0; j < n; j++) {
                int i = iRachas[j % RACHAS.length];
                // Missing bones, bones without cubes and bones flagged hidden get no flames.
                if (i < 0 || centro[i] == null || ossos[i].isHidden()) continue;
                double h = k16 * centro[i][3];
                double ox = (ColheitaDraw.hash(j, 611) - 0.5) * h * 1.2;
                double oy = (ColheitaDraw.hash(j, 612) - 0.5) * h * 1.4;
                double oz = (ColheitaDraw.hash(j, 613) - 0.5) * h * 1.2;
                double fase = ColheitaDraw.hash(j, 614) * 6.28;
                double lg = 0.55 + 0.45 * Math.sin(t * (5 + ColheitaDraw.hash(j, 615) * 4) + fase);
                float x = AmMundo.rx(centroW[i * 3] + ox), y = AmMundo.ry(centroW[i * 3 + 1] + oy), z = AmMundo.rz(centroW[i * 3 + 2] + oz);
                float s0 = (float) (h * (0.35 + 0.25 * ColheitaDraw.hash(j, 616)));
                float a = (float) (forma * lg);
                AmMundoFx.L_BRILHO.sprite(x, y, z, s0 * 2.4f, 0.55f, 0.2f, 1f, 0.4f * a * flash);
                AmMundoFx.L_CHAMA.sprite(x, y + s0 * 0.4f, z, s0 * 0.7f, s0 * 1.6f,
                        (float) (Math.sin(t * 3 + fase) * 0.2), 0f, 0f, 1f, 1f, 0.7f, 0.35f, 1f, 0.75f * a);
            }
        }
        // racha: cruz de luz na frente da cabeça
        if (racha > 0.01 && iCabeca >= 0 && centro[iCabeca] != null) {
            double h = k16 * centro[iCabeca][3];
            double[] U = {PX[1], PY[1], PZ[1]};
            double[] X = {PX[0], PY[0], PZ[0]};
            // The forward direction is the negated model z column, since model +z maps to the back
            // axis MZ.
            double[] F1 = {-PX[2], -PY[2], -PZ[2]};
            double cx = centroW[iCabeca * 3] + F1[0] * h * 0.92;
            double cy = centroW[iCabeca * 3 + 1] + F1[1] * h * 0.92;
            double cz = centroW[iCabeca * 3 + 2] + F1[2] * h * 0.92;
            // Arm length grows from 0.25h to 1.2h with eased racha, and the width from 0.05h to
            // 0.15h.
            double L = h * (0.25 + 0.95 * AmMundo.eout(racha));
            double w = h * (0.05 + 0.1 * racha);
            float a = (float) Math.min(1, racha * 1.6);
            float pul = (float) (0.88 + 0.12 * Math.sin(t * 13));
            cruzFaixa(cx, cy, cz, U, L, w, a, pul);
            cruzFaixa(cx, cy, cz, X, L * 0.78, w, a, pul);
            float px = AmMundo.rx(cx), py = AmMundo.ry(cy), pz = AmMundo.rz(cz);
            AmMundoFx.L_BRILHO.sprite(px, py, pz, (float) (h * (0.6 + 2.2 * racha)) * pul, 1f, 0.66f, 0.26f,
                    0.5f * a * flash);
            for (int j = 0; j < 4; j++) {
                // Four thinner rays run along the diagonals (45°, 135°, 225°, 315°) in the plane
                // of the cross.
                double ang = Math.PI / 4 + j * Math.PI / 2;
                double ca = Math.cos(ang), sa = Math.sin(ang);
                double Ld = L * (0.35 + 0.25 * racha);
                double ex = (X[0] * ca + U[0] * sa) * Ld;
                double ey = (X[1] * ca + U[1] * sa) * Ld;
                double ez = (X[2] * ca + U[2] * sa) * Ld;
                AmMundoFx.L_FEIXE.faixa(px, py, pz, AmMundo.rx(cx + ex), AmMundo.ry(cy + ey), AmMundo.rz(cz + ez),
                        (float) (w * 1.6), (float) (w * 0.2), 0.4f, 0.6f, 1f, 0.7f, 0.3f, 0.3f * a);
            }
        }
        // raízes descendo até o chão
        if (raizes > 0.01 && iRaizes >= 0 && centro[iRaizes] != null) {
            double h = k16 * centro[iRaizes][3];
            double rx0 = centroW[iRaizes * 3], ry0 = centroW[iRaizes * 3 + 1] - h * 0.6, rz0 = centroW[iRaizes * 3 + 2];
            // Roots reach at least 4 blocks down even when ground is closer or above the start.
            double desce = Math.max(4, ry0 - chao(rx0, rz0, ry0));
            for (int j = 0; j < 6; j++) {
                // Six strands at about 60° steps start on a ring of 0.45h, lean outward by 18% of
                // the drop and sway sideways. Their length is scaled by raizes.
                double ang = j * 1.047 + 0.4;
                double r0 = h * 0.45;
                double sw = Math.sin(t * 0.7 + j * 1.3) * 0.8;
                double ax = rx0 + Math.cos(ang) * r0, az = rz0 + Math.sin(ang) * r0;
                double bxx = ax + Math.cos(ang) * desce * 0.18 + sw;
                double byy = ry0 - desce * raizes;
                double bzz = az + Math.sin(ang) * desce * 0.18;
                float x0 = AmMundo.rx(ax), y0 = AmMundo.ry(ry0), z0 = AmMundo.rz(az);
                float x1 = AmMundo.rx(bxx), y1 = AmMundo.ry(byy), z1 = AmMundo.rz(bzz);
                float wr = (float) (h * 0.09);
                AmMundoFx.L_ESC_FEIXE.faixa(x0, y0, z0, x1, y1, z1, wr * 1.4f, wr * 0.35f, 0.35f, 0.65f, 0.03f, 0f,
                        0.06f, 0.9f);
                AmMundoFx.L_FEIXE.faixa(x0, y0, z0, x1, y1, z1, wr * 2.2f, wr * 0.6f, 0.4f, 0.6f, 0.45f, 0.12f, 0.85f,
                        0.25f * (float) raizes);
            }
        }
        // sombra no chão enquanto o rei está no ar
        double chao = chao(bx, bz, by);
        double alto = by - chao;
        double H = esc * 557;
        // The shadow shows only between 2 blocks and 2.5H of altitude. Example: with esc 0.1 (H
        // 55.7) at 20 blocks up, the radius is about 25.5 and the alpha about 0.36. Alpha also
        // ramps in over the first 6 blocks.
        if (alto > 2 && alto < H * 2.5) {
            double raio = H * 0.42 * (1 + 0.25 * AmMundo.clamp(alto / H, 0, 1));
            float a = (float) (0.42 * (1 - AmMundo.clamp(alto / (H * 2.5), 0, 1)) * Math.min(1, alto / 6));
            AmMundoFx.L_DISCO.quad(AmMundo.rx(bx), AmMundo.ry(chao + 0.12), AmMundo.rz(bz), 1f, 0f, 0f, 0f,
                    0f, 1f, (float) raio, (float) raio, 0f, 0f, 1f, 1f, 0.02f, 0f, 0.04f, a);
        }
    }

    /**
     * Each arm is two bands along ±e·L: a soft outer one 3.2 times wider and a bright core of
     * width w.
     */
    static void cruzFaixa(double cx, double cy, double cz, double[] e, double L, double w, float a, float pul) {
        float x0 = AmMundo.rx(cx - e[0] * L), y0 = AmMundo.ry(cy - e[1] * L), z0 = AmMundo.rz(cz - e[2] * L);
        float x1 = AmMundo.rx(cx + e[0] * L), y1 = AmMundo.ry(cy + e[1] * L), z1 = AmMundo.rz(cz + e[2] * L);
        AmMundoFx.L_FEIXE.faixa(x0, y0, z0, x1, y1, z1, (float) (w * 3.2), (float) (w * 3.2), 0.4f, 0.6f, 1f, 0.62f,
                0.22f, 0.55f * a * pul);
        AmMundoFx.L_FEIXE.faixa(x0, y0, z0, x1, y1, z1, (float) w, (float) w, 0.4f, 0.6f, 1f, 0.86f, 0.5f, a);
    }

    /** Altura do chão em (x, z); sem chunk carregado, 48 blocos abaixo de y. */
    static double chao(double x, double z, double y) {
        try {
            ClientLevel lv = Minecraft.m_91087_().f_91073_;
            int ix = Mth.m_14107_(x), iz = Mth.m_14107_(z);
            // Only a loaded chunk is queried, and a height at or just above the level's minimum is
            // rejected. Those cases and any exception fall back to 48 blocks below y.
            if (lv != null && lv.m_7232_(ix >> 4, iz >> 4)) {
                int hh = lv.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ix, iz);
                if (hh > lv.m_141937_() + 1) return hh;
            }
        } catch (RuntimeException e) { }
        return y - 48;
    }

    // Olhos na tela: x, y de cada pupila, raio em pixels e intensidade
    static final float[] OLHOS_TELA = new float[6];
    static long olhosQuadro = -1L;

    static void olhosTela(double t) {
        // Needs both pupils; otherwise OLHOS_TELA is left untouched.
        if (iPupD < 0 || iPupE < 0) return;
        try {
            Minecraft mc = Minecraft.m_91087_();
            int W = mc.m_91268_().m_85445_(), H = mc.m_91268_().m_85446_();
            Matrix4f proj = RenderSystem.getProjectionMatrix();
            float raio = 0;
            for (int k = 0; k < 2; k++) {
                int i = k == 0 ? iPupD : iPupE;
                Vector4f v = new Vector4f(AmMundo.rx(centroW[i * 3]), AmMundo.ry(centroW[i * 3 + 1]),
                        AmMundo.rz(centroW[i * 3 + 2]), 1f);
                ColheitaDraw.vista.transform(v);
                proj.transform(v);
                // Returns early without stamping olhosQuadro, so the array keeps its last complete
                // write and its older frame number.
                if (v.w <= 0.05f) return; // atrás da câmera
                // Clip space is mapped to pixels with y flipped, so NDC (0, 0) lands at (W/2,
                // H/2). The radius comes from the world size scaled by m00 over depth.
                OLHOS_TELA[k * 2] = (v.x / v.w * 0.5f + 0.5f) * W;
                OLHOS_TELA[k * 2 + 1] = (1f - (v.y / v.w * 0.5f + 0.5f)) * H;
                float s = (float) (esc * 16 * (centro[i] == null ? 0.5 : centro[i][3]) * 2.2);
                raio = Math.max(raio, s / v.w * proj.m00() * W * 0.5f);
            }
            OLHOS_TELA[4] = raio;
            OLHOS_TELA[5] = (float) Math.max(0, olhos);
            olhosQuadro = AmMundo.quadros;
        } catch (RuntimeException e) { }
    }

    /** Esfera na boca do rei, com riscos sendo puxados para dentro. */
    static void esfera(double k, double t) {
        // Radius follows the mouth strength and king scale, with a 0.3 minimum, and the centre
        // sits 0.95 of it in front of the mouth.
        bocaR = Math.max(0.3, k * 0.075 * 557 * esc);
        float x = AmMundo.rx(BOCA[0] + dirX * bocaR * 0.95), y = AmMundo.ry(BOCA[1]), z = AmMundo.rz(BOCA[2] + dirZ * bocaR * 0.95);
        float r = (float) bocaR;
        float pul = (float) (0.9 + 0.1 * Math.sin(t * 9));
        AmMundoFx.L_BRILHO.sprite(x, y, z, r * 3.4f, 0.45f, 0.1f, 0.9f, (float) (0.5 * Math.min(1, k)));
        AmMundoFx.L_DISCO.sprite(x, y, z, r * 1.08f, r * 1.08f, (float) (t * 0.3), 0f, 0f, 1f, 1f, 1f, 1f,
                1f, (float) Math.min(1, k * 1.3));
        AmMundoFx.L_ONDA.sprite(x, y, z, r * 1.2f * pul, r * 1.2f * pul, 0f, 0f, 0f, 1f, 1f, 0.62f, 0.25f,
                1f, (float) (0.8 * Math.min(1, k)));
        int n = AmMundo.pedir((int) (90 * Math.min(1, k)));
        for (int j = 0; j < n; j++) {
            double vida = 0.6 + ColheitaDraw.hash(j, 521) * 0.8;
            // Each streak cycles with its own life. As u goes from 0 to 1, its distance shrinks
            // from 4.7r to 1.2r while its alpha rises, so streaks are drawn inward. The acos term
            // spreads the directions evenly over the sphere.
            double tt = (t + ColheitaDraw.hash(j, 522) * 4) % vida;
            double u = tt / vida;
            double th = ColheitaDraw.hash(j, 523) * Math.PI * 2;
            double ph = Math.acos(2 * ColheitaDraw.hash(j, 524) - 1);
            float dx = (float) (Math.sin(ph) * Math.cos(th)), dy = (float) Math.cos(ph), dz = (float) (Math.sin(ph) * Math.sin(th));
            float rr = r * (float) (1.2 + 3.5 * (1 - u));
            float a = (float) (u * Math.min(1, k));
            float px = x + dx * rr, py = y + dy * rr, pz = z + dz * rr;
            AmMundoFx.L_RISCO.faixa(px - dx * r * 0.5f, py - dy * r * 0.5f, pz - dz * r * 0.5f, px, py, pz,
                    0.08f * r + 0.1f, 0.6f, 0.18f, 1f, a);
        }
    }

    /** Brilho na borda da dissolução e as almas que saem do corpo. */
    static void dissolver(double t) {
        // Same threshold as esconder, so the glow marks bones just above the cut. Example: lim 0.5
        // and valor 0.545 give perto 0.045 and alpha 0.5.
        double lim = dissolve * 1.25 - 0.05;
        for (int i = 0; i < ossos.length; i++) {
            if (centro[i] == null || valor[i] > 8f) continue;
            double perto = valor[i] - lim;
            if (perto < 0 || perto > 0.09) continue;
            float a = (float) (1 - perto / 0.09);
            float s = (float) (esc * 16 * centro[i][3] * 2.4);
            AmMundoFx.L_BRILHO.sprite(AmMundo.rx(centroW[i * 3]), AmMundo.ry(centroW[i * 3 + 1]),
                    AmMundo.rz(centroW[i * 3 + 2]), s, 0.5f, 1f, 0.9f, 0.5f * a);
        }
        almasDoRei(t, lim);
    }

    /** Almas continuam saindo da última pose medida mesmo quando o rei já não é desenhado. */
    static void dissolveSemRei() {
        double d = AmMundo.clamp(AmMundo.cv("rei.dissolve"), 0, 1);
        // Needs a model measured earlier; the souls rise from the centroW left by the last draw.
        if (d <= 1e-3 || modelo == null || ossos.length == 0) return;
        dissolve = d;
        almasDoRei(AmMundo.relogio, d * 1.25 - 0.05);
    }

    /**
     * Soul colours, cycled by particle index.
     */
    static final float[][] COR_ALMA = {{0.6f, 1f, 0.95f}, {0.88f, 0.72f, 1f}, {0.66f, 0.86f, 1f}};

    static void almasDoRei(double t, double lim) {
        // The count ramps up with dissolve until 1/1.8 and fades to 0 between 0.97 and 1. Example:
        // dissolve 0.985 gives fim 0.5 and 850 requested.
        double fim = dissolve < 0.97 ? 1 : 1 - (dissolve - 0.97) / 0.03;
        int pedido = (int) (1700 * Math.min(1, dissolve * 1.8) * Math.max(0, fim));
        int n = AmMundo.pedir(pedido);
        if (n <= 0) return;
        int nb = ossos.length;
        for (int j = 0; j < n; j++) {
            int i = (int) (ColheitaDraw.hash(j, 531) * nb);
            if (centro[i] == null || valor[i] > 8f) continue;
            // A bone starts shedding souls 0.12 before its threshold is crossed; ramp reaches 1
            // once lim reaches valor.
            double ramp = AmMundo.clamp((lim - valor[i]) / 0.12 + 1, 0, 1);
            if (ramp <= 0) continue;
            // Age loops over 6 s: alpha fades in over the first 0.5 s and out toward 6 s while the
            // soul drifts up and sideways.
            double idade = (t + ColheitaDraw.hash(j, 532) * 6) % 6;
            double espalha = esc * 16 * centro[i][3];
            double x = centroW[i * 3] + (ColheitaDraw.hash(j, 533) - 0.5) * espalha
                    + Math.sin(idade * 1.3 + j) * idade * 0.8;
            double y = centroW[i * 3 + 1] + (ColheitaDraw.hash(j, 534) - 0.5) * espalha
                    + idade * (3 + ColheitaDraw.hash(j, 535) * 4);
            double z = centroW[i * 3 + 2] + (ColheitaDraw.hash(j, 536) - 0.5) * espalha
                    + Math.cos(idade + j) * idade * 0.6;
            float a = (float) (Math.min(1, idade * 2) * Math.max(0, 1 - idade / 6) * 0.75 * ramp);
            float[] c = COR_ALMA[j % 3];
            float s = (float) (1 + ColheitaDraw.hash(j, 537) * 1.3);
            float px = AmMundo.rx(x), py = AmMundo.ry(y), pz = AmMundo.rz(z);
            a *= AmMundo.longeDaLente(px, py, pz, 3f, 6f);
            AmMundoFx.L_ALMA.sprite(px, py, pz, s * 0.62f, s, (float) (Math.sin(idade * 2 + j) * 0.3), 0f,
                    0f, 1f, 1f, c[0], c[1], c[2], a);
        }
    }
}

/*
 * Renders the "outro_mundo" realm on the AmPalco stage: sky, ground, static buildings, the Enma
 * model with its stamp, a serpent head, a portal and a crowd of souls. Scenario JSON can override
 * default path and position values, and fixed seeds turn those into reproducible soul and
 * cloud-tuft layouts. preparar builds meshes and textures one step per call, while a shared
 * impostor atlas is painted on a background executor. Each frame, desenhar runs first: it fills
 * the per-frame candidate and halo arrays, draws the nearest souls as full models and the rest as
 * atlas impostors, then draws halos. depoisDosCorpos then reads those same arrays for glow sprites
 * and fallback sprites, and adds the portal disc, clouds, sparks and the opening veil.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvHalos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Realm implementation plugged into AmReino; the stage drives it through id, preparar, desenhar,
 * depoisDosCorpos, fundo, luzCorpos and liberar, and every draw path tolerates shaders or meshes
 * that are still null.
 */
public final class AmReinoOutroMundo extends AmReino {

    // Shaders
    static ShaderInstance CEU, CHAO, PORTAL, AUREOLA, ALMA, SOLIDO_ESP;
    static final String BLOCO = "reino_outro_mundo";

    /**
     * Client-only listener on the mod event bus that registers all six shaders with the same
     * vertex format; each callback stores its shader in one of the static fields above, which stay
     * null until registration has run.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void registrarAmReinoOutroMundo(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_reino_outro_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_reino_outro_chao", DefaultVertexFormat.f_85811_, s -> CHAO = s);
            AmPalcoGl.registrar(e, "am_reino_outro_portal", DefaultVertexFormat.f_85811_, s -> PORTAL = s);
            AmPalcoGl.registrar(e, "am_reino_outro_aureola", DefaultVertexFormat.f_85811_, s -> AUREOLA = s);
            AmPalcoGl.registrar(e, "am_reino_outro_alma", DefaultVertexFormat.f_85811_, s -> ALMA = s);
            AmPalcoGl.registrar(e, "am_reino_outro_solido", DefaultVertexFormat.f_85811_, s -> SOLIDO_ESP = s);
        }
    }

    // PAINEL DE CONTROLE
    static final double[] SOL_DIR = unit(-0.35, 0.72, 0.6);
    /**
     * Colour triples here may exceed 1 and are sent to the shaders unchanged; SOL_DIR and
     * BRILHO_DIR are normalised through unit, the colours are not.
     */
    static final double[] SOL_COR = {1.20, 0.84, 0.64};
    static final double[] CEU_COR = {0.40, 0.15, 0.20};
    static final double[] CHAO_COR = {0.36, 0.12, 0.13};
    static final double[] NEVOA_COR = {0.95, 0.36, 0.32};
    static final double[] BRILHO_DIR = unit(0.0, 0.42, -1.0);
    /**
     * Fog density shared by ground, solids, halos and impostors; in nevoa a distance of 476 gives
     * d·NEVOA_D ≈ 1.0, so the fog factor is about 1 − e⁻¹ ≈ 0.63.
     */
    static final double NEVOA_D = 0.0021;

    /**
     * LUZ/SOM light near cloud tufts and LUZ_L/SOM_L light far ones (tuft flag f[6] > 0.5); the
     * two VEU colours go to AmPalcoCeu.veu in depoisDosCorpos.
     */
    static final double[] LUZ = {1.00, 0.55, 0.42};
    static final double[] SOM = {0.30, 0.045, 0.09};
    static final double[] LUZ_L = {0.95, 0.45, 0.40};
    static final double[] SOM_L = {0.42, 0.10, 0.14};
    static final double[] VEU_COR = {1.10, 0.62, 0.62};
    static final double[] VEU_COR2 = {1.20, 0.80, 0.60};

    /**
     * Repeats the sun, sky, ground and fog values of the constants above so that models lit
     * through AmReinoModelos match the solid meshes; editing only one of the two sets makes them
     * diverge.
     */
    static final AmReinoModelos.Luz LUZ_MODELOS = new AmReinoModelos.Luz()
            .sol(-0.35, 0.72, 0.6).solCor(1.20, 0.84, 0.64)
            .ceu(0.40, 0.15, 0.20).chao(0.36, 0.12, 0.13).nevoa(0.95, 0.36, 0.32, 0.0021);
    /**
     * Divides by the vector length, e.g. (0, 0.42, −1) has length ≈ 1.0846 and becomes ≈ (0,
     * 0.387, −0.922); a zero vector yields NaN components.
     */
    static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }
    /**
     * Per-mesh material for solido: cor, emis and rimCor go to their own uniforms, env, rim and
     * mapa are packed into "Mat" with 1 as the fourth value, and rep is sent twice as "Rep"; mapa
     * is 1 only for M_PLACA, which is drawn only once texPlaca is bound.
     */
    record Mat(double[] cor, double[] emis, double[] rimCor,
               double env, double rim, double mapa, double rep) {
    }

    /**
     * UM and ZERO are shared by several materials and by carimbo, so a write into either array
     * changes every user.
     */
    static final double[] UM = {1, 1, 1}, ZERO = {0, 0, 0};
    static final Mat M_PALACIO  = new Mat(UM, ZERO, UM, 0.35, 0.12, 0, 1);
    static final Mat M_LANTERNA = new Mat(new double[]{0.90, 0.16, 0.05}, new double[]{1.50, 0.32, 0.06}, UM, 0.30, 0.0, 0, 1);
    static final Mat M_PLACA    = new Mat(UM, new double[]{.05, .01, 0}, UM, 0.50, 0.0, 1, 1);
    static final Mat M_MARCA    = new Mat(new double[]{0.55, 0.01, 0.01}, new double[]{0.12, 0, 0}, UM, 0.50, 0.0, 0, 1);
    static final Mat M_CAMINHO  = new Mat(new double[]{0.62, 0.42, 0.13}, ZERO, UM, 0.35, 0.15, 0, 1);
    static final Mat M_PORTAL   = new Mat(new double[]{1.00, 0.75, 0.40}, new double[]{1.60, 1.00, 0.45}, new double[]{1.00, 0.80, 0.60}, 0.60, 0.6, 0, 1);

    /**
     * Queue control points in show coordinates (z not yet negated); padroes resamples them with
     * caminho(…, 2.2), and the last point becomes the front of the queue, fila[nF − 1], where
     * souls are stamped.
     */
    static final double[][] FILA_CTRL = {
            {-40, 2, -190}, {-26, 2, -120}, {14, 2, -64}, {-22, 2, -22},
            {24, 2, 14}, {-24, 2, 46}, {22, 2, 74}, {0, 2, 93}
    };
    /**
     * Ascent control points; the path starts just behind the queue front at z 93 and ends at (0,
     * 70, 200), the default portal centre before palco flips z.
     */
    static final double[][] SUBIDA_CTRL = {
            {0, 3, 93}, {-12, 12, 96}, {-30, 32, 108}, {-36, 52, 136},
            {-24, 68, 172}, {0, 70, 200}
    };

    /**
     * fila and subida are in stage coordinates (z negated) and are what souls walk on; filaShow
     * keeps the queue in show coordinates because sementes places tufts around it and negates z
     * itself.
     */
    double[][] fila, subida;
    double[][] filaShow;
    /**
     * subComp is the polyline length of subida, recomputed in lerCenario and used to turn a fixed
     * speed into path fraction per second.
     */
    double portalR, serpYaw, subComp;
    /**
     * carimbos holds the stamp times, dim the times a stamped soul leaves the front for the
     * ascent, and aureolas the times of halo brightness pulses; a scenario may give these arrays
     * any length.
     */
    double[] enma, portalC, serpP, carimbos, dim, aureolas;
    /**
     * Start and end times of the queue's look window, plus the Enma look and wave times passed to
     * the pose and to the mark computation.
     */
    double olha0, olha1, enmaOlha0, enmaOlha1, enmaAcena0, enmaAcena1;

    /**
     * Last scenario object read, compared by identity in verCenario, so an equal but different
     * JsonObject still causes a re-read.
     */
    private JsonObject cenVisto;
    private boolean cenLido;
    /**
     * assinatura of the values the serpent and portal meshes were last built from; null until
     * construirPortal has run and after liberar.
     */
    private String geomFeita;
    /**
     * The same string is compared with AmPalco.atual() in preparar to decide whether to stop
     * waiting for the atlas.
     */
    @Override
    public String id() {
        return "outro_mundo";
    }

    // GRAFOS
    static double r3(double v) {
        // Rounds to three decimals, e.g. 1.23456 → Math.round(1234.56) = 1235 → 1.235.
        return Math.round(v * 1000.0) / 1000.0;
    }

    /**
     * Converts between show and stage coordinates by negating z, e.g. (0, 70, 200) → (0, 70,
     * −200); applying it twice gives the input back.
     */
    static double[] palco(double[] s) {
        return new double[]{s[0], s[1], -s[2]};
    }

    /**
     * Builds new outer and inner arrays, so the result shares no storage with s.
     */
    static double[][] palco(double[][] s) {
        double[][] o = new double[s.length][];
        for (int i = 0; i < s.length; i++) o[i] = palco(s[i]);
        return o;
    }

    /**
     * Default scenario values; lerCenario calls this first, so any key missing from a scenario
     * falls back here instead of keeping a previous scenario's value.
     */
    void padroes() {
        filaShow = AmReinoOutroMundoGeo.caminho(FILA_CTRL, 2.2);
        double[][] s = AmReinoOutroMundoGeo.caminho(SUBIDA_CTRL, 1.0);
        // Keeps every other resampled ascent point: 7 points give 4 (s[0], s[2], s[4], s[6]),
        // while 6 points give 3 and drop the final point s[5].
        double[][] s2 = new double[(s.length + 1) / 2][];
        for (int i = 0; i < s.length; i += 2) s2[i / 2] = s[i];

        fila = palco(filaShow);
        subida = palco(s2);
        enma = palco(new double[]{0, 4.2, 144});
        portalC = palco(new double[]{0, 70, 200});
        portalR = 18.0;
        // dim[i] is each stamp time plus a fixed 1.02270375 delay, both rounded to three decimals,
        // so with the default data a soul leaves the front that long after its stamp.
        double[] cb = {AmPalcoRuido.c(2, 0), AmPalcoRuido.c(4, 0), AmPalcoRuido.c(6, 0), AmPalcoRuido.c(8, 0)};
        carimbos = new double[4];
        dim = new double[4];
        for (int i = 0; i < 4; i++) {
            carimbos[i] = r3(cb[i]);
            dim[i] = r3(cb[i] + 1.02270375);
        }
        aureolas = new double[5];
        for (int i = 0; i < 5; i++) aureolas[i] = r3(AmPalcoRuido.c(1 + 2 * i, 2));
        serpP = palco(new double[]{-210, -8, 60});
        serpYaw = 60;
        olha0 = AmPalcoRuido.c(3, 0);
        olha1 = AmPalcoRuido.c(5, 0);
        // The look and wave times are scaled by 16: 0.80 → 12.8, 1.225 → 19.6, 0.95 → 15.2, 1.15 →
        // 18.4.
        enmaOlha0 = 0.80 * 16;
        enmaOlha1 = 1.225 * 16;
        enmaAcena0 = 0.95 * 16;
        enmaAcena1 = 1.15 * 16;
    }

    /**
     * Resets to defaults, applies the overrides in c (or none when c is null), then recomputes
     * subComp and the seeded layout; marcaPos and marcasFeitas are cleared so verMarcas recomputes
     * the marks with the new enma and stamp times.
     */
    void lerCenario(JsonObject c) {
        padroes();
        cenVisto = c;
        cenLido = true;
        marcaPos = null;
        marcasFeitas = false;
        if (c != null) {
            double[][] f = pontos(c, "fila");
            // A queue needs more than two points and is given in show coordinates: it is kept
            // unflipped in filaShow for tufts and flipped into fila for walking.
            if (f != null && f.length > 2) {
                filaShow = f;
                fila = palco(f);
            }
            // The ascent needs at least two points because naSubida interpolates between subida[i]
            // and subida[i + 1].
            double[][] s = pontos(c, "subida");
            if (s != null && s.length > 1) subida = palco(s);
            // Single positions need at least three numbers; shorter arrays leave the default in
            // place.
            double[] e = AmPalcoDados.nums(c, "enma");
            if (e.length >= 3) enma = palco(e);
            if (c.has("portal") && c.get("portal").isJsonObject()) {
                JsonObject p = c.getAsJsonObject("portal");
                double[] pc = AmPalcoDados.nums(p, "c");
                if (pc.length >= 3) portalC = palco(pc);
                portalR = AmPalcoDados.num(p, "r", portalR);
            }
            // Any non-empty array replaces carimbos, dim or aureolas whole, so their lengths can
            // differ from the defaults of 4, 4 and 5; the loops that read them bound themselves by
            // length.
            double[] v = AmPalcoDados.nums(c, "carimbos");
            if (v.length > 0) carimbos = v;
            v = AmPalcoDados.nums(c, "dim");
            if (v.length > 0) dim = v;
            v = AmPalcoDados.nums(c, "aureolas");
            if (v.length > 0) aureolas = v;
            if (c.has("serpente") && c.get("serpente").isJsonObject()) {
                JsonObject sp = c.getAsJsonObject("serpente");
                double[] p = AmPalcoDados.nums(sp, "p");
                if (p.length >= 3) serpP = palco(p);
                serpYaw = AmPalcoDados.num(sp, "yaw", serpYaw);
            }
            // Paired values need at least two numbers; extra entries are ignored.
            v = AmPalcoDados.nums(c, "olha");
            if (v.length >= 2) {
                olha0 = v[0];
                olha1 = v[1];
            }
            v = AmPalcoDados.nums(c, "enmaOlha");
            if (v.length >= 2) {
                enmaOlha0 = v[0];
                enmaOlha1 = v[1];
            }
            v = AmPalcoDados.nums(c, "enmaAcena");
            if (v.length >= 2) {
                enmaAcena0 = v[0];
                enmaAcena1 = v[1];
            }
        }
        // Sums the segment lengths of the final subida, e.g. points (0,0,0) and (3,4,0) give 5.
        subComp = 0;
        for (int i = 1; i < subida.length; i++) subComp += dist(subida[i], subida[i - 1]);
        // Must run after the overrides, because the soul count depends on fila.length and tuft
        // placement reads filaShow.
        sementes();
    }

    /**
     * Returns null when the key is absent or not an array, or when any element is not an array of
     * at least three values; extra components are ignored and an empty array yields a zero-length
     * result, which callers reject through their length checks.
     */
    static double[][] pontos(JsonObject c, String k) {
        if (c == null || !c.has(k) || !c.get(k).isJsonArray()) return null;
        JsonArray a = c.getAsJsonArray(k);
        double[][] o = new double[a.size()][];
        for (int i = 0; i < a.size(); i++) {
            JsonElement e = a.get(i);
            // Rejecting one bad point discards the whole list, so the caller keeps its default
            // path rather than a partial one.
            if (!e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
            JsonArray p = e.getAsJsonArray();
            o[i] = new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()};
        }
        return o;
    }

    /**
     * Euclidean distance over the first three components, so longer arrays compare only their x, y
     * and z.
     */
    static double dist(double[] a, double[] b) {
        double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Called at the start of every desenhar; re-reads only when the frame's scenario object
     * differs from the last one seen, and falls back to the named "reino_outro_mundo" scenario
     * when the frame has none.
     */
    void verCenario(AmPalcoQuadro q) {
        JsonObject c = q.cenario();
        if (c == null) c = AmPalcoDados.cenario("reino_outro_mundo");
        if (cenLido && c == cenVisto) return;
        lerCenario(c);
        // Rebuilds the serpent and portal meshes only if they exist and their inputs changed;
        // before the first build geomFeita is null and construirPortal will pick up the new values
        // anyway.
        if (geomFeita != null && !geomFeita.equals(assinatura())) construirTudo();
    }

    /**
     * With the defaults this is "0.0,70.0,-200.0,18.0|-210.0,-8.0,-60.0,60.0"; only portal and
     * serpent values take part, because queue, Enma and timing changes need no mesh rebuild.
     */
    String assinatura() {
        return portalC[0] + "," + portalC[1] + "," + portalC[2] + "," + portalR
                + "|" + serpP[0] + "," + serpP[1] + "," + serpP[2] + "," + serpYaw;
    }

    // ALMAS
    static final String[] TIPOS = AmReinoOutroMundoImpostor.TIPOS;
    /**
     * Clip names passed to the model renderer: FLUTUA for idle queue souls, ENCARA during the look
     * window and VALSA for pose 1, which poe uses for ascending souls.
     */
    static final String FLUTUA = "alma.flutua", ENCARA = "alma.encara", VALSA = "alma.valsa";
    /**
     * Model scale used both for full soul models and for impostor size and centre offset, so the
     * two representations match.
     */
    static final double ESC = 0.085;
    static final double BRILHO_ALMA = 0.875;
    /**
     * NS ascending souls, at most NMOD full models per frame, and K_AUREOLAS halo instance slots,
     * a count fixed in both haloDados and the draw call.
     */
    static final int NS = 30, NMOD = 16, K_AUREOLAS = 38;
    /**
     * FASES[i] = 0.83·i offsets idle clips; FASES_W wraps FASES + 1 into [−1, 1), e.g. i = 1 →
     * 0.83, i = 2 → −0.34, i = 3 → 0.49.
     */
    static final double[] FASES = new double[12];
    static final double[] FASES_W = new double[12];
    static {
        for (int i = 0; i < 12; i++) {
            FASES[i] = i * 0.83;
            FASES_W[i] = (FASES[i] + 1) % 2.0 - 1.0;
        }
    }

    /**
     * Queue slot count, six more than the path has points, so slots behind the start can move onto
     * the path as stamps advance the line.
     */
    int nFila;
    int[] filaTipo = new int[0];
    /**
     * Per-soul seeded data: type, animation phase and lateral offset for the NS ascending souls,
     * and matching queue arrays resized in sementes.
     */
    int[] sobeTipo = new int[NS];
    double[] filaFase = new double[0], filaLat = new double[0], filaAlt = new double[0];
    double[] sobeS0 = new double[NS], sobeFase = new double[NS], sobeLat = new double[NS];
    /**
     * Model ids: indices below nFila are queue souls and the rest are ascent souls; eraModelo has
     * the same indexing and remembers which souls were full models last frame.
     */
    String[] ids = new String[0];
    boolean[] eraModelo = new boolean[0];
    /**
     * Each tuft is {x, y, z in stage space, size, variant 0..2, phase, far flag}.
     */
    double[][] tufos = new double[0][];
    AmPalcoGl.Malha mPalacio, mLanternas, mPlaca, mMarca, mCabo, mBaseCarimbo;
    AmPalcoGl.Malha mCaminho, mPortalAnel, mPortalDisco, mChao, mAureolas;
    AmPalcoGl.Tex texAlma, texPlaca, texMadeira;

    /**
     * atlasTex is this instance's GPU copy; atlas is set together with it, and impostors are drawn
     * only when both exist.
     */
    AmPalcoGl.Tex atlasTex;
    AmReinoOutroMundoImpostor.Atlas atlas;
    /**
     * Finished atlas shared by all instances and kept across liberar, so a later upload needs no
     * repaint.
     */
    static volatile AmReinoOutroMundoImpostor.Atlas ATLAS_PRONTO;
    /**
     * Latched on a null atlas result; once true, neither pedirAtlas nor subirAtlas tries again.
     */
    static volatile boolean ATLAS_FALHOU;
    /**
     * In-flight paint job, read and written only under the class lock.
     */
    private static CompletableFuture<AmReinoOutroMundoImpostor.Atlas> pedidoAtlas;

    /**
     * Fixed seeds make the layout identical on every call with the same queue length; the order of
     * proximo() calls is part of that, since each queue soul consumes four draws and each ascent
     * soul three, and reordering them shifts every later value.
     */
    void sementes() {
        int nF = fila.length;
        nFila = nF + 6;
        AmMotor.Mulberry R = AmPalcoRuido.semente(41381L);
        filaTipo = new int[nFila];
        filaFase = new double[nFila];
        filaLat = new double[nFila];
        filaAlt = new double[nFila];
        // Lateral offset lies in ±0.45 and extra height in 0.9..1.5 above the path.
        for (int q = 0; q < nFila; q++) {
            filaTipo[q] = tipo(R);
            filaFase[q] = R.proximo() * 10.0;
            filaLat[q] = (R.proximo() - 0.5) * 0.9;
            filaAlt[q] = 0.9 + R.proximo() * 0.6;
        }
        for (int i = 0; i < NS; i++) {
            sobeS0[i] = i / (double) NS;
            sobeTipo[i] = tipo(R);
            sobeFase[i] = R.proximo() * 10.0;
            sobeLat[i] = (R.proximo() - 0.5) * 2.5;
        }
        // Rebuilt here because nFila can change with the scenario's queue length.
        ids = new String[nFila + NS];
        for (int i = 0; i < nFila; i++) ids[i] = "om_alma_q" + i;
        for (int i = 0; i < NS; i++) ids[nFila + i] = "om_alma_s" + i;
        eraModelo = new boolean[nFila + NS];
        AmMotor.Mulberry T = AmPalcoRuido.semente(3341L);
        // Exactly 550 slots: 70 clusters of 6 near tufts (420) plus 26 ring positions of 5 far
        // tufts (130).
        double[][] tf = new double[550][];
        int k = 0;
        // Near clusters anchor on a random queue point and spread ±60 in x and ±40 in z, each puff
        // a further ±12 and ±7, with sizes 10..24.
        for (int i = 0; i < 70; i++) {
            double[] p = filaShow[(int) Math.floor(T.proximo() * filaShow.length)];
            double x = p[0] + (T.proximo() - 0.5) * 120;
            double z = p[2] + (T.proximo() - 0.5) * 80;
            for (int j = 0; j < 6; j++) {
                double px = x + (T.proximo() - 0.5) * 24;
                double py = -3 + T.proximo() * 3;
                double pz = z + (T.proximo() - 0.5) * 14;
                double tam = 10 + T.proximo() * 14;
                double v = Math.floor(T.proximo() * 3);
                double f = T.proximo() * 10.0;
                tf[k++] = new double[]{px, py, -pz, tam, v, f, 0};
            }
        }
        // Far tufts sit on a ring of radius 300..600 around (0, 60) in show coordinates, 4..44
        // high and sized 40..80; the last field marks them far.
        for (int i = 0; i < 26; i++) {
            double a = (i / 26.0) * Math.PI * 2;
            double rr = 300 + T.proximo() * 300;
            for (int j = 0; j < 5; j++) {
                double px = Math.cos(a) * rr + (T.proximo() - 0.5) * 60;
                double py = 4 + T.proximo() * 40;
                double pz = 60 + Math.sin(a) * rr + (T.proximo() - 0.5) * 60;
                double tam = 40 + T.proximo() * 40;
                double v = Math.floor(T.proximo() * 3);
                double f = T.proximo() * 10.0;
                tf[k++] = new double[]{px, py, -pz, tam, v, f, 1};
            }
        }
        tufos = tf;
    }

    /**
     * Splits one draw into three types by thresholds, e.g. 0.30 → 0, 0.60 → 1, 0.90 → 2.
     */
    static int tipo(AmMotor.Mulberry R) {
        double r = R.proximo();
        return r < 0.45 ? 0 : r < 0.80 ? 1 : 2;
    }

    /**
     * Synchronized with subirAtlas's locked block; it returns early if the atlas is ready, has
     * failed, or is already being painted, so at most one paint job runs at a time.
     */
    static synchronized void pedirAtlas() {
        if (ATLAS_PRONTO != null) return;
        if (ATLAS_FALHOU) return;
        if (pedidoAtlas != null) return;
        // Paints on the executor returned by Util.m_183991_(), off the render thread.
        pedidoAtlas = CompletableFuture.supplyAsync(
                AmReinoOutroMundoImpostor::pintarSeguro, Util.m_183991_());
    }

    /**
     * Polls without blocking and is called from preparar and from every desenhar; the texture is
     * uploaded once per instance, and the published ATLAS_PRONTO lets later instances skip the
     * future entirely.
     */
    void subirAtlas() {
        if (atlasTex != null) return;
        if (ATLAS_FALHOU) return;
        AmReinoOutroMundoImpostor.Atlas a = ATLAS_PRONTO;
        if (a == null) {
            synchronized (AmReinoOutroMundo.class) {
                CompletableFuture<AmReinoOutroMundoImpostor.Atlas> f = pedidoAtlas;
                if (f == null) {
                    // No job yet (e.g. first call after a failed lookup elsewhere): starts one and
                    // waits for a later poll.
                    pedirAtlas();
                    return;
                }
                if (!f.isDone()) return;
                // The future is done here, so getNow returns its value; the field is cleared so
                // the next caller goes through ATLAS_PRONTO or ATLAS_FALHOU.
                a = f.getNow(null);
                pedidoAtlas = null;
                if (a == null) {
                    ATLAS_FALHOU = true;
                    return;
                }
                ATLAS_PRONTO = a;
            }
        }
        // 768×768 matches the W and H used in impostor: 12 columns of 64-pixel cells.
        atlasTex = AmPalcoGl.enviarTextura("om_impostores", a.abgr, 768, 768, false, false);
        atlas = a;
    }

    // CARGA
    void pedirTexturas() {
        // Queues generation of the procedural textures; preparar calls this at step 0 and only
        // fetches the results in subirTexturas at step 4, after the mesh steps.
        AmPalcoGl.pedir("om_alma", 64, 128, AmReinoOutroMundoGeo::alma);
        AmPalcoGl.pedir("om_madeira_carimbo", 64, 64, AmReinoOutroMundoGeo::madeira);
        AmPalcoGl.pedirJava2D("om_placa", 512, 160, false, AmReinoOutroMundoGeo::placaJava2D);
        AmPalcoNuvens.pedirAtlas();
        pedirAtlas();
    }

    /**
     * The boolean flags passed here differ between textures (the wood texture alone passes true
     * for the second one); keep them paired with the matching pedir call.
     */
    void subirTexturas() {
        texAlma = AmPalcoGl.textura("om_alma", 64, 128, true, false, AmReinoOutroMundoGeo::alma);
        texMadeira = AmPalcoGl.textura("om_madeira_carimbo", 64, 64, true, true, AmReinoOutroMundoGeo::madeira);
        texPlaca = AmPalcoGl.texturaJava2D("om_placa", 512, 160, true, false, false, AmReinoOutroMundoGeo::placaJava2D);
        AmPalcoNuvens.atlas();
        AmPalcoLote.BRILHO();
        AmPalcoLote.branco();
        // Each soul type's texture and glowmask are loaded inside their own try, so a missing file
        // for one type does not stop the others.
        for (String m : TIPOS)
            try {
                AmPalcoGl.texturaMod(new ResourceLocation("dragonminez", "textures/evento/" + m + ".png"));
                AmPalcoGl.texturaMod(new ResourceLocation("dragonminez", "textures/evento/" + m + "_glowmask.png"));
            } catch (RuntimeException ignored) {
            }
        AmReinoOutroMundoEnma.preCarregar();
        // Serpent and golden dragon head textures are preloaded the same way, with failures
        // ignored per name.
        for (String serp : new String[]{
                AmReinoModelos.fonte("serpente_cabeca").textura(null),
                AmReinoModelos.fonte("dragao_cabeca").textura("dourado")}) {
            try {
                AmPalcoGl.texturaMod(new ResourceLocation("dragonminez", serp + ".png"));
                AmPalcoGl.texturaMod(new ResourceLocation("dragonminez", serp + "_glowmask.png"));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Builds six meshes, each from a fresh builder; none depend on scenario values, so verCenario
     * never rebuilds them.
     */
    void construirPalacio() {
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.palacio(b);
        mPalacio = b.enviar("om_palacio");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.lanternas(b);
        mLanternas = b.enviar("om_lanternas");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.placa(b);
        mPlaca = b.enviar("om_placa");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.marca(b);
        mMarca = b.enviar("om_marca");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.carimboCabo(b);
        mCabo = b.enviar("om_carimbo_cabo");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.carimboBase(b);
        mBaseCarimbo = b.enviar("om_carimbo_base");
    }

    /**
     * Depends on serpP and serpYaw, so it is rebuilt whenever assinatura changes.
     */
    void construirSerpente() {
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.caminhoSerpente(b, serpP, serpYaw);
        mCaminho = b.enviar("om_caminho");
    }

    /**
     * Portal ring and disc are rebuilt on each call; ground and halo meshes are created only when
     * null, so scenario rebuilds keep them.
     */
    void construirPortal() {
        AmPalcoGl.MalhaB b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.portalAnel(b, portalC, portalR);
        mPortalAnel = b.enviar("om_portal_anel");
        b = new AmPalcoGl.MalhaB();
        AmReinoOutroMundoGeo.portalDisco(b, portalC, portalR);
        mPortalDisco = b.enviar("om_portal_disco");
        if (mChao == null)
            mChao = new AmPalcoGl.MalhaB().anel(0, 0, 0, 0, 1300, 64, 1).enviar("om_chao");
        if (mAureolas == null) {
            b = new AmPalcoGl.MalhaB();
            AmReinoOutroMundoGeo.aureolas(b, K_AUREOLAS);
            mAureolas = b.enviar("om_aureolas");
        }
        // Recorded after building so that it describes exactly the values the current meshes use.
        geomFeita = assinatura();
    }

    /**
     * Rebuilds only the scenario-dependent meshes; called from verCenario.
     */
    void construirTudo() {
        construirSerpente();
        construirPortal();
    }

    // ESTADO
    final AmPalcoNuvens nuv = new AmPalcoNuvens(900);
    /**
     * Two additive sprite batches: lBrilho for halo glows and stamp flashes, lFag for floating
     * sparks.
     */
    final AmPalcoLote lBrilho = new AmPalcoLote("om_brilho", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFag = new AmPalcoLote("om_fagulhas", AmPalcoLote.Mistura.ADITIVO);
    final AmReinoOutroMundoLotes.Vultos lVultos = new AmReinoOutroMundoLotes.Vultos();
    final AmReinoOutroMundoLotes.Impostores lImp = new AmReinoOutroMundoLotes.Impostores();

    /**
     * passo is preparar's step counter and t0Preparo the time step 0 ran, used for the 8-second
     * atlas wait.
     */
    private int passo;
    private long t0Preparo;

    @Override
    public boolean preparar() {
        // Does one step per call and returns false until done, spreading mesh building and texture
        // upload over several calls.
        switch (passo) {
            case 0 -> {
                lerCenario(AmPalcoDados.cenario("reino_outro_mundo"));
                pedirTexturas();
                // Clouds share the sun and fog values used by the solids; the fog altitude terms
                // are zeroed.
                AmPalcoNuvens.Luz L = nuv.luz;
                L.solDir = SOL_DIR;
                L.solCor = SOL_COR;
                L.nevoaCor = NEVOA_COR;
                L.nevoaD = NEVOA_D;
                L.nevoaAltBase = 0;
                L.nevoaAltEsc = 0;
                L.nevoaK = 1;
                L.prata = 0.5;
                L.perto0 = 1.5;
                L.perto1 = 8.0;
                t0Preparo = System.nanoTime();
                passo = 1;
                return false;
            }
            case 1 -> {
                construirPalacio();
                passo = 2;
                return false;
            }
            case 2 -> {
                construirSerpente();
                passo = 3;
                return false;
            }
            case 3 -> {
                construirPortal();
                passo = 4;
                return false;
            }
            case 4 -> {
                subirTexturas();
                passo = 5;
                return false;
            }
            // Waits only for the atlas; it stops waiting when the atlas is uploaded or has failed,
            // when this realm is already the current one, or 8 s after step 0, after which souls
            // without impostors fall back to sprites in vultos.
            default -> {
                subirAtlas();
                if (atlasTex != null || ATLAS_FALHOU) return true;
                if ("outro_mundo".equals(AmPalco.atual())) return true;
                return System.nanoTime() - t0Preparo > 8_000_000_000L;
            }
        }
    }

    // Retorno do mapa: fundo/nevoa da cena e as lampadas que iluminam os corpos
    @Override
    public double[] fundo(AmPalcoQuadro q) {
        // Fixed background colour, independent of the frame.
        return new double[]{0.50, 0.16, 0.20};
    }

    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        // Fixed triples returned every frame, independent of q.
        return new double[][]{
                {0.2, 0.75, -0.6},
                {1.05, 0.82, 0.66},
                {0.62, 0.40, 0.44}
        };
    }

    @Override
    public void liberar() {
        // Drops the mesh and texture references; solido and the other draw paths then skip these
        // meshes until preparar runs again.
        mBaseCarimbo = mCabo = mMarca = mPlaca = mLanternas = mPalacio = mAureolas = null;
        mChao = mPortalDisco = mPortalAnel = mCaminho = null;
        texMadeira = texPlaca = texAlma = null;
        // Only the atlas texture is released through the client's texture manager, by its resource
        // location, with errors ignored; ATLAS_PRONTO survives, so the next subirAtlas re-uploads
        // without repainting.
        if (atlasTex != null) {
            try {
                Minecraft.m_91087_().m_91097_().m_118513_(atlasTex.rl());
            } catch (RuntimeException ignored) {
            }
            atlasTex = null;
        }
        atlas = null;
        marcaPos = null;
        marcasFeitas = false;
        // Clearing geomFeita and passo makes the next preparar redo every step and stops
        // verCenario from rebuilding meshes that no longer exist.
        geomFeita = null;
        passo = 0;
    }

    /**
     * ident is the model matrix for meshes built in world space; mMarcaM is reused for each stamp
     * mark.
     */
    final Matrix4f ident = new Matrix4f(), mMarcaM = new Matrix4f();
    private final float[] nevoaTela = new float[3];

    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // verCenario runs first so any rebuilt geometry is used this frame, and subirAtlas polls
        // the background paint.
        verCenario(q);
        subirAtlas();
        double t = q.t;
        ShaderInstance sc = CEU;
        if (sc != null) {
            AmPalcoGl.u(sc, "BrilhoDir", BRILHO_DIR);
            AmPalcoGl.u(sc, "Tempo", new float[]{(float) t});
            AmPalcoCeu.desenhar(q, sc);
        }
        ShaderInstance sch = CHAO;
        if (sch != null && mChao != null) {
            AmPalcoGl.opaco(sch);
            // The ground's Centro uniform follows the camera's x and z at height −1.5.
            AmPalcoGl.u(sch, "Centro", (float) q.cam[0], -1.5f, (float) q.cam[2]);
            AmPalcoGl.u(sch, "CamPos", q.cam);
            AmPalcoGl.u(sch, "Tempo", new float[]{(float) t});
            AmPalcoGl.u(sch, "NevoaCor", NEVOA_COR);
            AmPalcoGl.u(sch, "NevoaD", new float[]{(float) NEVOA_D});
            AmPalcoGl.u(sch, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(mChao, sch, q.mv, q.proj);
        }

        int branco = AmPalcoLote.branco().id();
        solido(q, mPalacio, ident, M_PALACIO, branco);
        solido(q, mLanternas, ident, M_LANTERNA, branco);
        // The plaque is drawn only once its texture exists, since M_PLACA is the material with
        // mapa set.
        if (texPlaca != null) solido(q, mPlaca, ident, M_PLACA, texPlaca.id());
        solido(q, mCaminho, ident, M_CAMINHO, branco);
        solido(q, mPortalAnel, ident, M_PORTAL, branco);
        // Order matters: almas fills the halo arrays and nHalo that aureolas reads right after and
        // depoisDosCorpos reads later.
        enma(q, t, buffers, branco);
        serpente(q, t, buffers);
        almas(q, t, buffers);
        aureolas(q);
        AmPalco.restaurarEstado(q);
    }

    /**
     * Shared opaque path for static meshes: binds tex to unit 0 and sets lighting, material, fog
     * and exposure uniforms; returns when the shader or mesh is null, e.g. before preparar or
     * after liberar.
     */
    void solido(AmPalcoQuadro q, AmPalcoGl.Malha m, Matrix4f modelo, Mat mt, int tex) {
        ShaderInstance s = AmPalcoGl.SOLIDO;
        if (s == null || m == null) return;
        RenderSystem.setShaderTexture(0, tex);
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Modelo", modelo);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", SOL_DIR);
        AmPalcoGl.u(s, "SolCor", SOL_COR);
        AmPalcoGl.u(s, "CeuCor", CEU_COR);
        AmPalcoGl.u(s, "ChaoCor", CHAO_COR);
        AmPalcoGl.u(s, "Cor", mt.cor());
        AmPalcoGl.u(s, "Emis", mt.emis());
        AmPalcoGl.u(s, "RimCor", mt.rimCor());
        AmPalcoGl.u(s, "Mat", (float) mt.env(), (float) mt.rim(), (float) mt.mapa(), 1f);
        AmPalcoGl.u(s, "NevoaCor", NEVOA_COR);
        AmPalcoGl.u(s, "Nevoa", (float) NEVOA_D, 0f, 0f, 1f);
        AmPalcoGl.u(s, "Rep", (float) mt.rep(), (float) mt.rep());
        // Alpha test value 0 for these meshes.
        AmPalcoGl.u(s, "AlfaTeste", new float[]{0});
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmPalcoGl.desenhar(m, s, q.mv, q.proj);
    }

    static double ss(double u) {
        return AmPalcoRuido.ss(u);
    }

    /**
     * pose is recomputed each frame; marcaPos holds one position per stamp mark and is computed
     * once per scenario by verMarcas.
     */
    final AmReinoOutroMundoEnma.Pose pose = new AmReinoOutroMundoEnma.Pose();
    double[][] marcaPos;
    private boolean marcasFeitas;

    private boolean avisouMarcas;

    /**
     * anexo is called by the model renderer for the requested bone; it copies that bone's matrix
     * into ossoCarimbo and flags temCarimbo so carimbo knows it has a valid attachment.
     */
    private final Matrix4f ossoCarimbo = new Matrix4f(), mCarimbo = new Matrix4f();
    private boolean temCarimbo;
    private final AmReinoModelos.Anexo anexo = (nome, m) -> {
        ossoCarimbo.set(m);
        temCarimbo = true;
    };
    /**
     * Capacity of the candidate arrays; candidata silently drops souls past it.
     */
    static final int MAXC = 288;

    /**
     * Draws stamp marks, then Enma with the stamp attached to its forearm, then other actors; the
     * marks are drawn before the visibility test, so they stay visible when Enma is off screen.
     */
    void enma(AmPalcoQuadro q, double t, MultiBufferSource.BufferSource buffers, int branco) {
        verMarcas();
        if (marcaPos != null)
            for (int i = 0; i < 4 && i < carimbos.length && i < marcaPos.length; i++) {
                // Marks appear at their stamp time with fixed offsets: i = 0 → x −0.4, z −0.9; i =
                // 1 → x +0.7, y +0.01, z −0.3; i = 2 → x −0.4, y +0.02, z +0.3; i = 3 → x +0.7, y
                // +0.03, z +0.9.
                if (t < carimbos[i]) continue;
                double[] p = marcaPos[i];
                mMarcaM.translation((float) (p[0] + (i % 2 == 1 ? 0.7 : -0.4)),
                        (float) (p[1] + i * 0.01), (float) (p[2] + (i - 1.5) * 0.6));
                solido(q, mMarca, mMarcaM, M_MARCA, branco);
            }
        // Tests a radius-70 region centred 43.8 above and 15.6 behind Enma's position; this early
        // return also skips AmReinoVida.atores.
        if (!AmReinoModelos.naTela(q, enma[0], enma[1] + 43.8, enma[2] + 15.6, 70))
            return;
        pose.calcular(t, carimbos, enmaOlha0, enmaOlha1, enmaAcena0, enmaAcena1);
        // Reset before drawing, so only an attachment reported during this frame's model draw
        // counts.
        temCarimbo = false;
        boolean ok = AmReinoModelos.desenhar(q, buffers, "om_enma", "master_enma", null, "idle",
                t, enma[0], enma[1], enma[2], AmReinoOutroMundoEnma.GIRO, 0.6, AmReinoOutroMundoEnma.LUZ,
                AmReinoOutroMundoEnma.MAT, pose, anexo, "right_forearm");
        // The stamp is drawn only when the model drew and the bone callback fired.
        if (ok && temCarimbo) carimbo(q);
        AmReinoVida.atores(q, buffers, this, null);
    }

    /**
     * Draws the stamp handle and base with SOLIDO_ESP, offset by CARIMBO in the bone's local space
     * because translate is applied after copying the bone matrix.
     */
    void carimbo(AmPalcoQuadro q) {
        ShaderInstance s = SOLIDO_ESP;
        if (s == null || mCabo == null || mBaseCarimbo == null) return;
        double[] c = AmReinoOutroMundoEnma.CARIMBO;
        mCarimbo.set(ossoCarimbo).translate((float) c[0], (float) c[1], (float) c[2]);
        int branco = AmPalcoLote.branco().id();
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "Modelo", mCarimbo);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", SOL_DIR);
        AmPalcoGl.u(s, "SolCor", SOL_COR);
        AmPalcoGl.u(s, "CeuCor", CEU_COR);
        AmPalcoGl.u(s, "ChaoCor", CHAO_COR);
        AmPalcoGl.u(s, "Cor", UM);
        AmPalcoGl.u(s, "Emis", ZERO);
        AmPalcoGl.u(s, "RimCor", UM);
        AmPalcoGl.u(s, "NevoaCor", NEVOA_COR);
        AmPalcoGl.u(s, "Nevoa", (float) NEVOA_D, 0f, 0f, 1f);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // The handle uses the wood texture with the Mat map flag 1 when it loaded, otherwise white
        // with the flag 0; the base is always white.
        RenderSystem.setShaderTexture(0, texMadeira != null ? texMadeira.id() : branco);
        AmPalcoGl.u(s, "Mat", 0.4f, 0f, texMadeira != null ? 1f : 0f, 1f);
        AmPalcoGl.u(s, "Esp", 0.4f, 30f);
        AmPalcoGl.u(s, "Rep", 2f, 1f);
        AmPalcoGl.desenhar(mCabo, s, q.mv, q.proj);
        RenderSystem.setShaderTexture(0, branco);
        AmPalcoGl.u(s, "Mat", 0.4f, 0f, 0f, 1f);
        AmPalcoGl.u(s, "Esp", 0.5f, 28f);
        AmPalcoGl.u(s, "Rep", 1f, 1f);
        AmPalcoGl.desenhar(mBaseCarimbo, s, q.mv, q.proj);
    }

    /**
     * Runs the mark computation once per scenario; a null result returns before marcasFeitas is
     * set, so it is retried next frame.
     */
    void verMarcas() {
        if (marcasFeitas) return;
        try {
            double[][] p = AmReinoOutroMundoEnma.golpes(enma,
                    carimbos, enmaOlha0, enmaOlha1, enmaAcena0, enmaAcena1);
            if (p == null) return;
            marcaPos = p;
        } catch (RuntimeException | LinkageError f) {
            marcaPos = null;
            if (!avisouMarcas) {
                avisouMarcas = true;
                AmCliente.LOG.warn("[Amanhecer] outro_mundo: as marcas do carimbo não saíram (ficam de fora): {}",
                        f.toString());
            }
        }
        marcasFeitas = true;
    }

    void serpente(AmPalcoQuadro q, double t, MultiBufferSource.BufferSource buffers) {
        // Off-screen test with radius 26 centred 3 above the head; serpYaw is stored in degrees
        // and converted here.
        if (serpP == null || !AmReinoModelos.naTela(q, serpP[0], serpP[1] + 3, serpP[2], 26.0))
            return;
        AmReinoModelos.cabecaSerpente(q, buffers, "om_serpente", serpP[0], serpP[1], serpP[2],
                Math.toRadians(serpYaw), 0, 0.14, LUZ_MODELOS, t, false);
    }

    // ALMAS
    final double[] cX = new double[MAXC], cY = new double[MAXC], cZ = new double[MAXC];
    /**
     * Parallel per-frame candidate arrays indexed 0..nc−1: candidatas fills position, orientation,
     * type, pose, id and clip, and almas adds visibility, squared distance and the full-model
     * flag.
     */
    final double[] cYaw = new double[MAXC], cPitch = new double[MAXC], cTl = new double[MAXC], cD2 = new double[MAXC];
    final int[] cTipo = new int[MAXC], cPose = new int[MAXC], cIdx = new int[MAXC];
    final String[] cClipe = new String[MAXC];
    final boolean[] cVis = new boolean[MAXC], cModelo = new boolean[MAXC];
    int nc;
    /**
     * selC and selS form a list of up to NMOD visible candidates, sorted by ascending score.
     */
    private final int[] selC = new int[NMOD];
    private final double[] selS = new double[NMOD];
    /**
     * Four floats per halo (x, y, z, size); the whole array goes to the instanced draw, so slots
     * past nHalo must be zeroed.
     */
    final float[] haloDados = new float[K_AUREOLAS * 4];
    /**
     * Glow strength per halo, same index as haloDados; read by the halo glow sprites in
     * depoisDosCorpos.
     */
    private final double[] haloKb = new double[K_AUREOLAS];
    int nHalo;
    /**
     * Scratch buffers reused every frame for positions and the 3×3 rotation.
     */
    private final double[] tmp = new double[3];
    private final double[] rot = new double[9];
    /**
     * Set in almas when impostors cannot be drawn, and read later by vultos to draw simple sprites
     * instead.
     */
    private boolean semAtlas;

    /**
     * Linear position along subida at fraction u, clamped to [0, 1]: with 5 points (n = 4), u =
     * 0.6 gives x = 2.4, i = 2, f = 0.4, so 40% of the way from subida[2] to subida[3]; u = 1
     * gives i = 3, f = 1, the last point.
     */
    void naSubida(double u, double[] out) {
        int n = subida.length - 1;
        double x = AmPalcoRuido.clamp(u, 0.0, 1.0) * n;
        int i = Math.min(n - 1, (int) Math.floor(x));
        double f = x - i;
        double[] a = subida[i], b = subida[i + 1];
        out[0] = a[0] + (b[0] - a[0]) * f;
        out[1] = a[1] + (b[1] - a[1]) * f;
        out[2] = a[2] + (b[2] - a[2]) * f;
    }

    /**
     * Inside [olha0 + 0.5, olha1 − 0.4) the soul plays ENCARA from the window start; after it,
     * FLUTUA restarts near 0 with an offset FASES_W[bk]·ss((t − tB − 0.25)/3); an empty window
     * leaves plain FLUTUA at t + FASES[bk]. With olha0 = 10 and olha1 = 14 the window is [10.5,
     * 13.6).
     */
    void clipeFila(int c, double t, int bk) {
        double tA = olha0 + 0.5, tB = olha1 - 0.4;
        if (tB > tA && t >= tA && t < tB) {
            cClipe[c] = ENCARA;
            cTl[c] = t - tA;
        } else if (tB > tA && t >= tB) {
            cClipe[c] = FLUTUA;
            cTl[c] = t - tB + FASES_W[bk] * ss((t - tB - 0.25) / 3.0);
        } else {
            cClipe[c] = FLUTUA;
            cTl[c] = t + FASES[bk];
        }
    }

    /**
     * Appends one candidate and chooses its clip; once MAXC is reached further souls are skipped
     * for this frame.
     */
    void candidata(double x, double y, double z, double yaw, double pitch,
                   int tipo, int pose, int idx, int bk, double t) {
        if (nc >= MAXC) return;
        int c = nc++;
        cX[c] = x;
        cY[c] = y;
        cZ[c] = z;
        cYaw[c] = yaw;
        cPitch[c] = pitch;
        cTipo[c] = tipo;
        cPose[c] = pose;
        cIdx[c] = idx;
        cModelo[c] = false;
        if (pose == 1) {
            cClipe[c] = VALSA;
            cTl[c] = t + FASES[bk];
        } else clipeFila(c, t, bk);
    }


    /**
     * Adds an ascending soul spinning with yaw 2.2·t + fase, plus a halo 2.25 above it; halos past
     * K_AUREOLAS are dropped while the soul is still added.
     */
    void poe(double[] p, int tipo, int bk, double pop, double fase, int idx, double t, double brAur) {
        candidata(p[0], p[1], p[2], t * 2.2 + fase, 0, tipo, 1, idx, bk, t);
        if (nHalo >= K_AUREOLAS) return;
        int j = nHalo * 4;
        haloDados[j] = (float) p[0];
        haloDados[j + 1] = (float) (p[1] + 2.25);
        haloDados[j + 2] = (float) p[2];
        // Halo size keeps a 0.01 floor, so a fading soul's halo never reaches zero size.
        haloDados[j + 3] = (float) Math.max(0.01, pop);
        // Glow runs from 0.35·pop with no pulse to 1.0·pop at a full pulse, e.g. brAur 0.5, pop 1
        // → 0.675.
        haloKb[nHalo] = (0.35 + 0.65 * brAur) * pop;
        nHalo++;
    }

    /**
     * Row-major 3×3 matrix equal to a y rotation by π + yaw times an x rotation by pitch; with yaw
     * = pitch = 0 it is diag(−1, 1, −1), a half turn about y. Its columns are the soul's local
     * axes in world space.
     */
    static void rotRaiz(double yaw, double pitch, double[] o) {
        double y = Math.PI + yaw;
        double cy = Math.cos(y), sy = Math.sin(y), cp = Math.cos(pitch), sp = Math.sin(pitch);
        o[0] = cy;
        o[1] = sy * sp;
        o[2] = sy * cp;
        o[3] = 0;
        o[4] = cp;
        o[5] = -sp;
        o[6] = -sy;
        o[7] = cy * sp;
        o[8] = cy * cp;
    }

    // Passe única: decide o que é visto, o que vira modelo completo e o que idle vira impostor
    void almas(AmPalcoQuadro q, double t, MultiBufferSource.BufferSource buffers) {
        // candidatas resets and refills all candidate and halo data before anything reads them.
        candidatas(t, q.cam);
        double tanV = Math.tan(Math.toRadians(q.fov) * 0.5);
        double tanH = tanV * q.largura / Math.max(1, q.altura);
        int ns = 0;
        for (int c = 0; c < nc; c++) {
            // Tests the point 0.9 above the soul's base against the view frustum: along the
            // forward axis it must be more than 3 behind the camera at most, with a 3.5 margin on
            // the side and vertical limits.
            double dx = cX[c] - q.cam[0], dy = cY[c] + 0.9 - q.cam[1], dz = cZ[c] - q.cam[2];
            double al = dx * q.camFrente[0] + dy * q.camFrente[1] + dz * q.camFrente[2];
            double sd = Math.abs(dx * q.camDireita[0] + dy * q.camDireita[1] + dz * q.camDireita[2]);
            double su = Math.abs(dx * q.camCima[0] + dy * q.camCima[1] + dz * q.camCima[2]);
            double alc = Math.max(0, al);
            boolean vis = al > -3.0 && sd <= alc * tanH + 3.5 && su <= alc * tanV + 3.5;
            cVis[c] = vis;
            cD2[c] = dx * dx + dy * dy + dz * dz;
            if (!vis) continue;
            int idx = cIdx[c];
            // Souls that were full models last frame get a 0.8 score factor, e.g. one at d² = 100
            // scores 80 and beats a new soul at d² = 90, which reduces swapping between model and
            // impostor.
            double score = cD2[c] * (idx < eraModelo.length && eraModelo[idx] ? 0.8 : 1.0);
            // Insertion into the sorted top-NMOD list; when the list is full, the last slot is
            // overwritten and the new entry shifts toward the front past worse scores.
            if (ns < NMOD || score < selS[ns - 1]) {
                int i = ns < NMOD ? ns++ : NMOD - 1, p = i;
                while (p > 0 && selS[p - 1] > score) {
                    selS[p] = selS[p - 1];
                    selC[p] = selC[p - 1];
                    p--;
                }
                selS[p] = score;
                selC[p] = c;
            }
        }
        // Rebuilds the previous-frame flags from this frame's choice, used by the next frame's
        // scoring.
        Arrays.fill(eraModelo, false);
        for (int k = 0; k < ns; k++) {
            cModelo[selC[k]] = true;
            int idx = cIdx[selC[k]];
            if (idx < eraModelo.length) eraModelo[idx] = true;
        }

        if (ns > 0) {
            // Halos are turned off globally while the soul models draw and restored in finally
            // even if a draw throws.
            boolean halos = EvHalos.LIGADO;
            EvHalos.LIGADO = false;
            try {
                for (int k = 0; k < ns; k++) {
                    int c = selC[k];
                    rotRaiz(cYaw[c], cPitch[c], rot);
                    // A failing model is skipped and logged once per run (the flag is static), so
                    // one bad type does not stop the other souls.
                    try {
                        q.modelo(buffers, ids[cIdx[c]], TIPOS[cTipo[c]], null, cClipe[c], cTl[c],
                                cX[c], cY[c], cZ[c], rot, ESC, BRILHO_ALMA);
                    } catch (RuntimeException | LinkageError f) {
                        if (!avisouModelo) {
                            avisouModelo = true;
                            AmCliente.LOG.warn("[Amanhecer] outro_mundo: a alma {} não desenhou: {}",
                                    TIPOS[cTipo[c]], f.toString());
                        }
                    }
                }
            } finally {
                EvHalos.LIGADO = halos;
            }
            // Called after all full models have been queued into buffers, before restoring stage
            // state.
            buffers.m_109911_();
            AmPalco.restaurarEstado(q);
        }

        // Impostors need the CPU atlas, its texture and the ALMA shader; without them the visible
        // non-model souls are left for vultos.
        semAtlas = atlas == null || atlasTex == null || ALMA == null;
        if (semAtlas) return;
        q.tela(NEVOA_COR[0], NEVOA_COR[1], NEVOA_COR[2], nevoaTela);
        lImp.limpar();
        // Every visible candidate not chosen as a full model becomes an impostor.
        for (int c = 0; c < nc; c++) if (cVis[c] && !cModelo[c]) impostor(q, c);
        lImp.desenhar(q, ALMA, atlasTex.id(), nevoaTela);
    }

    private static boolean avisouModelo;

    /**
     * Generates this frame's souls: queue souls along fila, stamped souls waiting at the front,
     * the ambient ascending stream and souls released up the ascent after their dim time.
     */
    void candidatas(double t, double[] cam) {
        int nF = fila.length;
        nc = 0;
        nHalo = 0;
        double anda = 0;
        // anda adds one smooth ramp per stamp, each starting 0.12 after its stamp and taking 0.85,
        // so the line advances one path point per stamp.
        for (double tc : carimbos) anda += ss((t - (tc + 0.12)) / 0.85);
        double olha = ss((t - olha0) / 1.0) * (1.0 - ss((t - (olha1 - 0.8)) / 0.8));
        // Same window as clipeFila; during it queue souls use pose 2 and, through olha, pitch up
        // to 0.25.
        boolean encara = olha1 - 0.4 > olha0 + 0.5 && t >= olha0 + 0.5 && t < olha1 - 0.4;
        int poseFila = encara ? 2 : 0;
        double[] frente = fila[nF - 1];
        // Soul s sits s − anda points behind the front: with nF = 40, anda = 1.5 and s = 3, k =
        // 37.5, halfway between fila[37] and fila[38].
        for (int s = 0; s < nFila; s++) {
            double j = s - anda;
            int bk = s % 12;
            // A negative j means the soul has passed the front: it rises 0.6 over 0.6 s after its
            // stamp and is dropped once t reaches dim[s], or at once if it has no dim entry.
            if (j < -0.001) {
                if (s >= dim.length || t >= dim[s]) continue;
                // The stamp index is clamped, so souls beyond the last stamp time reuse it.
                double tc = carimbos[Math.min(s, carimbos.length - 1)];
                candidata(frente[0], frente[1] + 1.0 + 0.6 * ss((t - tc) / 0.6), frente[2],
                        0, 0.35, filaTipo[s], poseFila, s, bk, t);
                continue;
            }
            double k = (nF - 1) - j;
            // Souls still behind the start of the path are not drawn.
            if (k < 0) continue;
            int i0 = (int) Math.floor(k);
            double f = k - i0;
            double[] a = fila[Math.max(0, i0)], b = fila[Math.min(nF - 1, i0 + 1)];
            // The heading uses the neighbours either side of i0, clamped at both ends; yaw is
            // atan2 of that tangent in x and z.
            double[] fa = fila[Math.min(nF - 1, i0 + 1)], fb = fila[Math.max(0, i0 - 1)];
            double px = a[0] + (b[0] - a[0]) * f, py = a[1] + (b[1] - a[1]) * f, pz = a[2] + (b[2] - a[2]) * f;
            double fx = fa[0] - fb[0], fz = fa[2] - fb[2], fl = Math.sqrt(fx * fx + fz * fz);
            double yaw = Math.atan2(fx, fz);
            // The lateral offset is applied perpendicular to the tangent, skipped when the tangent
            // is degenerate.
            if (fl > 1e-9) {
                px += (-fz / fl) * filaLat[s];
                pz += (fx / fl) * filaLat[s];
            }
            py += filaAlt[s] + Math.sin(t * 1.3 + filaFase[s]) * 0.18;
            double dx = px - cam[0], dy = py - cam[1], dz = pz - cam[2];
            // Queue souls farther than 260 from the camera are not generated at all.
            if (dx * dx + dy * dy + dz * dz > 260 * 260) continue;
            candidata(px, py, pz, yaw, 0.25 * olha, filaTipo[s], poseFila, s, bk, t);
        }
        // Fraction of the ascent covered per second at 5.5 units/s, e.g. subComp = 110 gives v =
        // 0.05, a full cycle every 20 s; the 1e-6 floor avoids dividing by zero.
        double v = 5.5 / Math.max(1e-6, subComp);
        double brAur = 0;
        // brAur is the strongest current pulse among the aureolas times.
        for (double tb : aureolas) brAur = Math.max(brAur, AmPalcoRuido.pulso(t, tb, 0.05, 0.4));
        for (int i = 0; i < NS; i++) {
            // The NS ascending souls start evenly spaced (1/30 apart) and wrap back to the bottom
            // at u = 1.
            double u = (sobeS0[i] + t * v) % 1.0;
            naSubida(u, tmp);
            tmp[0] += sobeLat[i] * Math.sin(u * 9.0 + sobeFase[i]);
            // The sss factor both hides the soul and sizes its halo; values under 0.02 skip the
            // soul entirely.
            double some = AmPalcoRuido.sss(1.0, 0.94, u);
            if (some < 0.02) continue;
            poe(tmp, sobeTipo[i], i % 8, some, sobeFase[i], nFila + i, t, brAur);
        }
        // Released soul i keeps queue id i, so the same model id continues from the front up the
        // ascent, 0.35 s after dim[i] and at 1.4 times the ambient speed.
        for (int i = 0; i < dim.length && i < nFila; i++) {
            double td = dim[i];
            if (t < td) continue;
            naSubida(Math.max(0, (t - td - 0.35) * v * 1.4), tmp);
            // pop overshoots briefly: it rises over 0.18 s with an extra factor 1 + 0.35·e^(−6(t −
            // td)) that decays to 1.
            double pop = ss((t - td) / 0.18) * (1.0 + 0.35 * Math.exp(-(t - td) * 6.0));
            poe(tmp, filaTipo[i], i % 12, pop, filaFase[i], i, t, brAur);
        }
    }

    /**
     * Picks an atlas cell by the view angle in the soul's local frame and emits a camera-facing
     * quad sized to match the full model.
     */
    void impostor(AmPalcoQuadro q, int c) {
        rotRaiz(cYaw[c], cPitch[c], rot);
        int tp = cTipo[c];
        // Raises the quad centre along the soul's local up axis (column 1 of rot) by the type's
        // reference height times ESC.
        double ry = atlas.refY[tp] * ESC;
        double cx = cX[c] + rot[1] * ry, cy = cY[c] + rot[4] * ry, cz = cZ[c] + rot[7] * ry;
        double dx = q.cam[0] - cx, dy = q.cam[1] - cy, dz = q.cam[2] - cz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-3) return;
        dx /= d;
        dy /= d;
        dz /= d;
        // Multiplying by the transpose of rot brings the direction to the camera into the soul's
        // local frame.
        double lx = rot[0] * dx + rot[3] * dy + rot[6] * dz;
        double ly = rot[1] * dx + rot[4] * dy + rot[7] * dz;
        double lz = rot[2] * dx + rot[5] * dy + rot[8] * dz;
        int ny = 8;
        // Eight 45° yaw sectors, e.g. an angle of −100° gives −2.22 → −2, wrapped to sector 6.
        int yi = (int) Math.round(Math.atan2(lx, lz) / (2.0 * Math.PI / ny));
        yi = ((yi % ny) + ny) % ny;
        // A second cell set is used when the camera is above the soul by more than ELEV_CORTE.
        int ei = Math.asin(AmPalcoRuido.clamp(ly, -1, 1)) > AmReinoOutroMundoImpostor.ELEV_CORTE ? 1 : 0;
        int cel = AmReinoOutroMundoImpostor.celula(tp, cPose[c], ei, yi);
        int col = cel % 12, row = cel / 12;
        int CEL = 64, W = 768, H = 768;
        // Half-texel inset keeps sampling inside the 64-pixel cell, e.g. column 3 gives u0 =
        // 192.5/768 ≈ 0.2507 and u1 = 255.5/768 ≈ 0.3327.
        float u0 = (col * CEL + 0.5f) / W, u1 = ((col + 1) * CEL - 0.5f) / W;
        float v0 = (row * CEL + 0.5f) / H, v1 = ((row + 1) * CEL - 0.5f) / H;
        // Half size is half a cell divided by the type's atlas scale, times ESC.
        double h = CEL * 0.5 / atlas.escala[tp] * ESC;
        // The quad's right axis is horizontal and perpendicular to the view direction; looking
        // straight down or up it has no length, so the camera's own axes are used.
        double rx = dz, rz = -dx, rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 1e-5) {
            rx = q.camDireita[0];
            rz = q.camDireita[2];
            double ryy = q.camDireita[1], ux = q.camCima[0], uy = q.camCima[1], uz = q.camCima[2];
            lImp.quad(cx, cy, cz, rx, ryy, rz, ux, uy, uz, h, u0, v0, u1, v1, nevoa(d));
            return;
        }
        rx /= rl;
        rz /= rl;
        // Up axis is the cross product of the view direction and the right axis.
        double ux = rz * dy, uy = -rz * dx + rx * dz, uz = -rx * dy;
        lImp.quad(cx, cy, cz, rx, 0, rz, ux, uy, uz, h, u0, v0, u1, v1, nevoa(d));
    }

    static float nevoa(double d) {
        // Same fog curve as the scene: 1 − exp(−(d·NEVOA_D)²), clamped to [0, 1].
        return (float) AmPalcoRuido.clamp(1.0 - Math.exp(-d * d * NEVOA_D * NEVOA_D), 0.0, 1.0);
    }

    /**
     * Draws all halos as one instanced mesh; it returns early when there are none.
     */
    void aureolas(AmPalcoQuadro q) {
        ShaderInstance s = AUREOLA;
        if (s == null || mAureolas == null || nHalo == 0) return;
        // The instanced draw is always given K_AUREOLAS instances, so slots past nHalo are zeroed
        // to hide halos left from a frame that had more.
        for (int i = nHalo * 4; i < haloDados.length; i++) haloDados[i] = 0;
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", SOL_DIR);
        AmPalcoGl.u(s, "SolCor", SOL_COR);
        AmPalcoGl.u(s, "CeuCor", CEU_COR);
        AmPalcoGl.u(s, "ChaoCor", CHAO_COR);
        AmPalcoGl.u(s, "Cor", 1f, 0.7f, 0.2f);
        AmPalcoGl.u(s, "Emis", 1.7f, 1.05f, 0.3f);
        AmPalcoGl.u(s, "NevoaCor", NEVOA_COR);
        AmPalcoGl.u(s, "Nevoa", (float) NEVOA_D, 0.6f);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmPalcoGl.desenharInst(mAureolas, s, q.mv, q.proj, "Inst", haloDados, K_AUREOLAS);
    }

    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        double t = q.t;

        // The portal disc is additive with depth writes off, then depth writes are restored so
        // later passes see the normal state.
        ShaderInstance sp = PORTAL;
        if (sp != null && mPortalDisco != null) {
            double perto = AmPalcoRuido.sss(4.0, 30.0, dist(q.cam, portalC));
            AmPalcoGl.aditivo(sp);
            AmPalcoGl.u(sp, "Portal", (float) t, (float) perto, 0f, 0f);
            AmPalcoGl.u(sp, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(mPortalDisco, sp, q.mv, q.proj);
            RenderSystem.depthMask(true);
        }

        // Clouds are rebuilt from the seeded tufts each frame, with a ±0.5 sway in x.
        nuv.limpar();
        for (double[] f : tufos) {
            boolean longe = f[6] > 0.5;
            nuv.por(f[0] + Math.sin(t * 0.20 + f[5]) * 0.5, f[1], f[2], f[3],
                    longe ? LUZ_L : LUZ, longe ? SOM_L : SOM, longe ? 0.85 : 0.95, (int) f[4], 0, 1.3);
        }
        nuv.desenhar(q);
        RenderSystem.depthMask(true);

        lBrilho.limpar();
        lBrilho.textura(AmPalcoLote.BRILHO());
        // Glow sprites are limited to the count q.pedir returns and to nHalo.
        int nb = q.pedir(nHalo);
        for (int i = 0; i < nb && i < nHalo; i++) {
            double kb = haloKb[i];
            lBrilho.sprite(q, haloDados[i * 4], haloDados[i * 4 + 1], haloDados[i * 4 + 2],
                    2.2, 1.2 * kb, 0.80 * kb, 0.30 * kb, kb);
        }
        // Each stamp gets a flash for 0.9 s that grows while fading, e.g. 0.5 s after the stamp:
        // size 22, alpha e⁻² ≈ 0.135.
        for (int i = 0; marcaPos != null && i < carimbos.length && i < marcaPos.length; i++) {
            double k = t - carimbos[i];
            if (k < 0 || k > 0.9) continue;
            double[] p = marcaPos[i];
            double a = Math.exp(-k * 4.0);
            lBrilho.sprite(q, p[0], p[1] + 0.6, p[2], 5.0 + k * 34.0, 1.4 * a, 0.90 * a, 0.35 * a, a);
        }
        lBrilho.desenhar(q);

        if (texAlma != null) {
            lVultos.limpar();
            vultos(q, t);
            lVultos.desenhar(q, texAlma.id());
        }

        lFag.limpar();
        lFag.textura(AmPalcoLote.BRILHO());
        // Sparks fill a ±34 cube around the camera; md wraps each coordinate so the sparks stay
        // around the viewer, and they drift upward at 0.8 per second.
        int nf = q.pedir(160);
        double R = 34.0;
        for (int i = 0; i < nf; i++) {
            double x = md((AmPalcoRuido.hash(i, 1) * 2 - 1) * R + Math.sin(t * 0.3 + i) * 2.0, q.cam[0], R);
            double y = md((AmPalcoRuido.hash(i, 2) * 2 - 1) * R + t * 0.8, q.cam[1], R);
            double z = md((AmPalcoRuido.hash(i, 3) * 2 - 1) * R, q.cam[2], R);
            double k = (0.5 + 0.5 * Math.sin(t * 2.5 + i * 1.3)) * 0.8;
            lFag.sprite(q, x, y, z, 0.12 + AmPalcoRuido.hash(i, 4) * 0.16, 1.3 * k, 0.75 * k, 0.60 * k, k);
        }
        lFag.desenhar(q);
        RenderSystem.depthMask(true);

        AmReinoVida.eventos(q);
        // The opening veil's strength falls from 1 to 0 over the first 0.9 s.
        double ini = 1.0 - ss(t / 0.9);
        AmPalcoCeu.veu(q, ini, ss(t / 0.8) * 1.1, 0.7 * ini, 0.7, t, 0, VEU_COR, VEU_COR2);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
    }

    /**
     * Wraps v into [c0 − R, c0 + R); the double remainder handles Java's negative remainder, e.g.
     * c0 = 100, R = 34, v = 10: (−90 + 34) % 68 = −56, +68 → 12, % 68 → 12, −34 → −22, giving 78.
     */
    static double md(double v, double c0, double R) {
        double x = v - c0;
        return c0 + ((x + R) % (2 * R) + 2 * R) % (2 * R) - R;
    }

    /**
     * Emits soul sprites in four groups: an opening burst, a group while passing the portal, a
     * ring around the portal, and fallback sprites for souls without impostors.
     */
    void vultos(AmPalcoQuadro q, double t) {
        double[] cam = q.cam, fw = q.camFrente;
        // Builds a horizontal right axis perpendicular to the view, falling back to +x when
        // looking straight up or down, and an up axis as the cross product of right and forward.
        double rx = -fw[2], rz = fw[0], rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 1e-6) {
            rx = 1;
            rz = 0;
            rl = 1;
        }
        rx /= rl;
        rz /= rl;
        double ux = -rz * fw[1], uy = rz * fw[0] - rx * fw[2], uz = rx * fw[1];
        // The opening burst spirals outward in front of the camera and fades over the first 1.7 s.
        double ini = 1.0 - ss(t / 1.7);
        if (ini > 0.01) {
            int n = q.pedir(150);
            for (int i = 0; i < n; i++) {
                double a = AmPalcoRuido.hash(i, 3) * Math.PI * 2 + t * (1.2 + AmPalcoRuido.hash(i, 5));
                double r0 = 0.4 + AmPalcoRuido.hash(i, 7) * 2.6;
                double r = r0 + t * (6 + AmPalcoRuido.hash(i, 9) * 9);
                double d = Math.max(1.2, 3 + AmPalcoRuido.hash(i, 11) * 7 - t * 2.0);
                double ca = Math.cos(a) * r, sa = Math.sin(a) * r * 0.75;
                double k = ini * (0.6 + 0.4 * AmPalcoRuido.hash(i, 13));
                lVultos.por(q, cam[0] + fw[0] * d + rx * ca + ux * sa, cam[1] + fw[1] * d + uy * sa,
                        cam[2] + fw[2] * d + rz * ca + uz * sa, 1.4 + AmPalcoRuido.hash(i, 15) * 1.6,
                        0.80 * k, 0.95 * k, 1.0 * k, k * 0.90, a + Math.PI / 2, 1.3);
            }
        }
        double[] c = portalC;
        // Portal strength is the product of two sss factors, one on the z distance to the portal
        // and one on the distance across it.
        double cruz = AmPalcoRuido.sss(26, 4, Math.abs(cam[2] - c[2]))
                * AmPalcoRuido.sss(30, 10, Math.hypot(cam[0] - c[0], cam[1] - c[1]));
        if (cruz > 0.01) {
            int n = q.pedir(90);
            for (int i = 0; i < n; i++) {
                double a = AmPalcoRuido.hash(i, 31) * Math.PI * 2 - t * (1.6 + AmPalcoRuido.hash(i, 33));
                double r = 2.5 + AmPalcoRuido.hash(i, 35) * 7;
                double d = 2.0 + AmPalcoRuido.hash(i, 37) * 9;
                double ca = Math.cos(a) * r, sa = Math.sin(a) * r * 0.7;
                double k = cruz * (0.5 + 0.5 * AmPalcoRuido.hash(i, 39));
                lVultos.por(q, cam[0] + fw[0] * d + rx * ca + ux * sa, cam[1] + fw[1] * d + uy * sa,
                        cam[2] + fw[2] * d + rz * ca + uz * sa, 1.3 + AmPalcoRuido.hash(i, 41) * 1.4,
                        1.0 * k, 0.88 * k, 0.80 * k, k * 0.85, a + Math.PI / 2, 1.3);
            }
        }
        // The ring around the portal is drawn every frame, with radii from 0.7 to 1.3 times
        // portalR.
        int n = q.pedir(110);
        for (int i = 0; i < n; i++) {
            double a = AmPalcoRuido.hash(i, 21) * Math.PI * 2 + t * (0.5 + AmPalcoRuido.hash(i, 23) * 0.5);
            double r = portalR * (0.7 + AmPalcoRuido.hash(i, 25) * 0.6);
            double dz = (AmPalcoRuido.hash(i, 27) - 0.5) * 6.0;
            double k = 0.55 + 0.45 * Math.sin(t * 2.0 + i);
            lVultos.por(q, c[0] + Math.cos(a) * r, c[1] + Math.sin(a) * r, c[2] + dz,
                    1.6 + AmPalcoRuido.hash(i, 29) * 1.4, 1.0 * k, 0.85 * k, 0.75 * k, 0.8 * k,
                    a + Math.PI, 1.3);
        }
        // semAtlas comes from this frame's almas, so visible non-model souls show as simple
        // sprites while impostors are unavailable.
        if (semAtlas) {
            int m = q.pedir(nc);
            int feitos = 0;
            for (int i = 0; i < nc && feitos < m; i++) {
                if (!cVis[i] || cModelo[i]) continue;
                feitos++;
                lVultos.por(q, cX[i], cY[i] + 0.9, cZ[i], 1.5, 0.75, 0.90, 1.0, 0.6, 0, 1.3);
            }
        }
    }
}

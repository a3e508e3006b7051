/*
 * Builds and draws a tunnel scene: an extruded tube running down -z, an iris disc closing its far
 * end, a glow behind the iris, runes on the walls, streaks and sparks. preparar reads scene
 * overrides, builds both meshes, and seeds the rune, streak and spark tables from hashed indices.
 * desenhar then animates everything from the frame time q.t. Shaders arrive through the client
 * registration callbacks into the static TUBO and IRIS, and each draw is skipped while its shader
 * or mesh is null. liberar drops the meshes.
 */
package com.dragonminez.champions.colheita.cliente;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Reino do tunel: um tubo com runas nas paredes que termina numa iris, com aneis de luz,
 * rastros e fagulhas.
 */
public final class AmReinoTunel extends AmReino {
    /**
     * Components above 1 are intended, so additive sprites can exceed white before exposure is
     * applied.
     */
    static final double[] OURO = {1.55, 0.82, 0.30};
    static final double[] ROSA = {1.25, 0.36, 0.52};
    static final double[] VIO = {0.10, 0.035, 0.16};

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReinoTunel(RegisterShadersEvent e) {
            // The callbacks fill the static shader fields. Until the event fires they stay null
            // and desenhar skips the matching mesh.
            AmPalcoGl.registrar(e, "am_reino_tunel_tubo", DefaultVertexFormat.f_85811_, s -> TUBO = s);
            AmPalcoGl.registrar(e, "am_reino_tunel_iris", DefaultVertexFormat.f_85811_, s -> IRIS = s);
        }
    }

    static ShaderInstance TUBO, IRIS;

    // Geometria (lida do cenario, com estes valores por omissao)
    double raio = 12.5, iris = 66, irisDe = 2.55, irisAte = 4.00, cabeca = 1.273;
    double[] aneis = {0.591, 1.273, 1.955, 2.637, 3.319};
    AmPalcoGl.Malha tubo, disco;

    double[][] runas, rastros, fagulhas;
    final AmPalcoLote lRunas = new AmPalcoLote("tunel_runas", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lRastros = new AmPalcoLote("tunel_rastros", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lBrilho = new AmPalcoLote("tunel_brilho", AmPalcoLote.Mistura.ADITIVO);

    @Override public String id() { return "tunel"; }

    void lerCenario() {
        JsonObject c = AmPalcoDados.cenario("reino_tunel");
        raio = AmPalcoDados.num(c, "raio", raio);
        iris = AmPalcoDados.num(c, "iris", iris);
        double[] ia = AmPalcoDados.vet(c, "irisAbre", new double[]{irisDe, irisAte});
        // The scene override is used only if it has at least two entries. An empty "aneis" list
        // keeps the defaults.
        if (ia.length >= 2) { irisDe = ia[0]; irisAte = ia[1]; }
        double[] an = AmPalcoDados.nums(c, "aneis");
        if (an.length > 0) aneis = an;
        cabeca = AmPalcoDados.num(c, "cabeca", cabeca);
    }

    @Override
    public boolean preparar() {
        lerCenario();
        final double R = raio, zi = iris;

        // Tubo: eixo ao longo de -z, com o raio a crescer perto da iris.
        List<double[]> am = new ArrayList<>();
        // Spine points lie every 1.5 units from z = -40 up to the iris, placed at -z with
        // direction (0,0,-1). The seventh value is the distance from the start, so amf.get(j)[6] -
        // 40 gives back z.
        for (double z = -40; z <= zi + 0.01; z += 1.5) am.add(new double[]{0, 0, -z, 0, 0, -1, z + 40});
        // 97 points, because the last angle repeats the first and closes the circle.
        double[][] perfil = new double[97][];
        for (int i = 0; i <= 96; i++) {
            double a = i / 96.0 * Math.PI * 2;
            perfil[i] = new double[]{Math.cos(a), Math.sin(a)};
        }
        List<double[]> amf = am;
        tubo = new AmPalcoGl.MalhaB().extrudar(am, perfil, 30,
                j -> R + 3.2 * AmPalcoRuido.sss(zi - 18, zi, amf.get(j)[6] - 40),
                null, false).enviar("tunel_tubo");

        // Disco da iris no fim do tubo.
        double ri = R + 3.4;
        // u sweeps the angle and v the radius from 0 to ri. ri exceeds the largest tube radius, R
        // + 3.2, so the disc covers the whole mouth. The normal is +z, facing back toward the
        // camera. The UV maps the disc into the unit square.
        disco = new AmPalcoGl.MalhaB().grade(96, 1, (u, v, o) -> {
            double a = u * Math.PI * 2, r = ri * v;
            double x = Math.cos(a) * r, y = Math.sin(a) * r;
            o[0] = x; o[1] = y; o[2] = -zi;
            o[3] = 0; o[4] = 0; o[5] = 1;
            o[10] = (x / ri + 1) / 2; o[11] = (y / ri + 1) / 2;
        }).enviar("tunel_iris");

        // Runas: {angulo, z, coluna-do-atlas, altura, semente}.
        runas = new double[64][];
        for (int i = 0; i < 64; i++) {
            // Runes are spread evenly in z from -30 toward zi - 6, with up to 2 units of hashed
            // jitter. The column index is later divided by 12 to get u.
            runas[i] = new double[]{
                    AmPalcoRuido.hash(i, 41) * Math.PI * 2,
                    -30 + (i / 64.0) * (zi - 6 + 30) + AmPalcoRuido.hash(i, 43) * 2,
                    Math.floor(AmPalcoRuido.hash(i, 47) * 12),
                    2.6 + AmPalcoRuido.hash(i, 53) * 1.6,
                    AmPalcoRuido.hash(i, 59)};
        }
        rastros = new double[170][];
        for (int i = 0; i < 170; i++) {
            // Per streak: orbit radius, angle, starting z, speed toward the camera, tail length,
            // and the gold-to-pink mix.
            rastros[i] = new double[]{3 + AmPalcoRuido.hash(i, 3) * 8.5,
                    AmPalcoRuido.hash(i, 5) * Math.PI * 2,
                    AmPalcoRuido.hash(i, 7) * 110, 24 + AmPalcoRuido.hash(i, 9) * 22,
                    3 + AmPalcoRuido.hash(i, 11) * 7, AmPalcoRuido.hash(i, 13)};
        }
        fagulhas = new double[240][];
        for (int i = 0; i < 240; i++) {
            // Per spark: radius, angle, starting z, angular speed offset, phase, size, and the
            // gold-to-pink mix.
            fagulhas[i] = new double[]{1.5 + AmPalcoRuido.hash(i, 23) * 10.5,
                    AmPalcoRuido.hash(i, 25) * Math.PI * 2,
                    -20 + AmPalcoRuido.hash(i, 27) * (zi + 14),
                    (AmPalcoRuido.hash(i, 29) - 0.5) * 0.9,
                    AmPalcoRuido.hash(i, 31) * 10,
                    0.12 + AmPalcoRuido.hash(i, 33) * 0.30,
                    AmPalcoRuido.hash(i, 35)};
        }

        // Carrega as texturas dos lotes ja na preparacao.
        AmPalcoLote.RUNAS();
        AmPalcoLote.RASTRO();
        AmPalcoLote.BRILHO();
        return true;
    }

    @Override
    public double[] fundo(AmPalcoQuadro q) {
        return new double[]{0.04, 0.015, 0.06};
    }

    /** Abertura da iris: 0 antes de irisDe, 1 depois de irisAte. */
    double abre(double t) {
        // The floor of 0.1 on the span avoids dividing by zero or a negative span when irisAte is
        // not after irisDe.
        return AmPalcoRuido.ss((t - irisDe) / Math.max(0.1, irisAte - irisDe));
    }

    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        double t = q.t, zi = iris;
        // Geometry sits at -z, so negating the camera z gives its depth along the tunnel in the
        // same units as iris and the table z values.
        double abre = abre(t), zc = -q.cam[2]; // profundidade da camera

        // Aneis de luz e flash da iris
        float[] A = new float[12];
        // There are six (z, strength) slots, matching the twelve floats sent as Aneis0 to Aneis2.
        // Empty slots sit at z = -999 with zero strength.
        for (int i = 0; i < 6; i++) { A[i * 2] = -999; A[i * 2 + 1] = 0; }
        double flash = 0; int j = 0;
        for (double tb : aneis) {
            if (t < tb || j >= 6) continue;
            double id = t - tb;
            // The ring timed at cabeca is brighter and drives a full flash. Worked example at t =
            // 2 with tb = 1.273: k ≈ 0.83, z ≈ 24.2, flash ≈ 0.055.
            boolean cab = Math.abs(tb - cabeca) < 0.05;
            double k = (cab ? 1.6 : 0.9) * Math.exp(-id * 0.9);
            // Ordinary rings fall under 0.03 about 3.8 s after they start, which frees their slot.
            if (k < 0.03) continue;
            // o anel desce pelo eixo
            A[j * 2] = (float) (zi - 4 - id * 52); A[j * 2 + 1] = (float) k; j++;
            flash = Math.max(flash, (cab ? 1.00 : 0.45) * Math.exp(-id * 4.0));
        }

        // Tubo e disco da iris
        ShaderInstance s = TUBO;
        if (s != null && tubo != null) {
            AmPalcoGl.opaco(s);
            AmPalcoGl.u(s, "CamPos", q.cam);
            AmPalcoGl.u(s, "Tubo", (float) t, (float) abre, (float) flash, (float) zi);
            AmPalcoGl.u(s, "Aneis0", A[0], A[1], A[2], A[3]);
            AmPalcoGl.u(s, "Aneis1", A[4], A[5], A[6], A[7]);
            AmPalcoGl.u(s, "Aneis2", A[8], A[9], A[10], A[11]);
            AmPalcoGl.u(s, "Ouro", OURO);
            AmPalcoGl.u(s, "Rosa", ROSA);
            AmPalcoGl.u(s, "Vio", VIO);
            AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(tubo, s, q.mv, q.proj);
        }
        ShaderInstance si = IRIS;
        if (si != null && disco != null) {
            // The disc is blended but still writes depth, unlike the additive batches drawn after
            // it.
            AmPalcoGl.alfa(si);
            AmPalcoGl.u(si, "Iris", (float) abre, (float) t, 0f, 0f);
            AmPalcoGl.u(si, "Ouro", OURO);
            AmPalcoGl.u(si, "Rosa", ROSA);
            AmPalcoGl.u(si, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.depthMask(true);
            AmPalcoGl.desenhar(disco, si, q.mv, q.proj);
        }

        lBrilho.limpar();

        // Brilho dourado atras da iris, mais forte com ela aberta
        lBrilho.textura(AmPalcoLote.BRILHO());
        // Strength runs from 0.21 with the iris shut to 0.91 fully open. The sprite sits 2 units
        // past the disc, and its size doubles as the iris opens.
        double kb = 0.7 * (0.3 + abre);
        lBrilho.sprite(q, 0, 0, -(zi + 2), (raio + 3) * (1.6 + 1.6 * abre),
                OURO[0] * kb, OURO[1] * kb, OURO[2] * kb, 1);

        lBrilho.desenhar(q);

        // Runas nas paredes
        lRunas.limpar();
        lRunas.textura(AmPalcoLote.RUNAS());
        double uR = raio - 0.2;
        for (double[] r : runas) {
            double a = r[0] + t * 0.35, z = r[1];
            // A Gaussian band 8 units wide starts at the iris when t passes cabeca and travels
            // toward the camera at 50 units per second. Before that it is zero.
            double onda = Math.exp(-Math.pow((z - (zi - (t - cabeca) * 50)) / 8, 2)) * (t > cabeca ? 1 : 0);
            double base = 0.35 + 0.25 * Math.sin(t * 3 + r[4] * 9);
            double k = Math.min(1.6, base + onda * 1.4 + flash * 0.6)
                    * AmPalcoRuido.sss(-5, 6, z - zc);
            if (k <= 0.002) continue;
            double ca = Math.cos(a), sa = Math.sin(a), h = r[3] * 0.5;
            // Runes sit 0.2 inside the wall radius. The tangent is perpendicular to the radial
            // direction and has length h.
            double cx = ca * uR, cy = sa * uR, cz = -z;
            // Tangente da parede
            double tx = -sa * h, ty = ca * h;
            float u0 = (float) (r[2] / 12.0), u1 = (float) ((r[2] + 1) / 12.0);
            quadRuna(q, cx, cy, cz, tx, ty, h, u0, u1, OURO[0] * 1.1 * k, OURO[1] * 1.1 * k, OURO[2] * 1.1 * k, Math.min(1, k));
        }

        lRunas.desenhar(q);

        // Rastros de ouro
        lRastros.limpar();
        lRastros.textura(AmPalcoLote.RASTRO());
        // The streak count is whatever q.pedir grants, never more than the table size.
        int nr = q.pedir(rastros.length);
        for (int i = 0; i < nr; i++) {
            double[] r = rastros[i];
            double span = 100, z = r[2] - t * r[3];
            // Wraps z into the 100-unit window starting 6 behind the camera. The double modulo
            // handles negative remainders. For example, zc = 10 and z = -50 give 50.
            z = zc - 6 + (((z - (zc - 6)) % span) + span) % span; // sempre a frente da camera
            // Streaks that wrap past the iris are dropped rather than drawn inside it.
            if (z > zi - 2) continue;
            double a = r[1] + t * 0.3;
            double x = Math.cos(a) * r[0], y = Math.sin(a) * r[0];
            double k = AmPalcoRuido.sss(zc - 2, zc + 8, z)
                    * AmPalcoRuido.sss(zi, zi - 25, z)
                    * (0.35 + 0.65 * abre * 0.5 + 0.3);
            double[] cor = AmPalcoRuido.mix3(OURO, ROSA, r[5]);
            // The tail starts r[4] farther down the tunnel and ends at the head z.
            lRastros.traco(q, x, y, -(z + r[4]), x, y, -z, 0.03, 0.12,
                    cor[0] * 1.4 * k, cor[1] * 1.4 * k, cor[2] * 1.4 * k, 1);
        }
        lRastros.desenhar(q);

        // Fagulhas
        lBrilho.limpar();
        int nf = q.pedir(fagulhas.length);
        for (int i = 0; i < nf; i++) {
            double[] f = fagulhas[i];
            double a = f[1] + t * (0.25 + f[3] * 0.4);
            double r = f[0] + Math.sin(t * 1.3 + f[4]) * 0.4;
            // Sparks drift toward the camera at 3 units per second and do not wrap.
            double z = f[2] - t * 3;
            double tw = 0.5 + 0.5 * Math.sin(t * 7 + f[4] * 5);
            double k = tw * AmPalcoRuido.sss(zc - 1, zc + 4, z) * 0.90;
            double[] cor = AmPalcoRuido.mix3(OURO, ROSA, f[6]);
            lBrilho.sprite(q, Math.cos(a) * r, Math.sin(a) * r, -z, f[5] * (1 + 0.6 * tw),
                    cor[0] * 1.6 * k, cor[1] * 1.6 * k, cor[2] * 1.6 * k, k);
        }
        lBrilho.desenhar(q);
    }

    /** Quad de runa na parede: centro, tangente e meia altura h ao longo de z. */
    void quadRuna(AmPalcoQuadro q, double cx, double cy, double cz, double tx, double ty,
                  double h, float u0, float u1, double r, double g, double b, double a) {
        // The quad spans the tangent sideways and 2h along z, so runes come out square with side
        // 2h.
        double[] p0 = {cx - tx, cy - ty, cz + h}, p1 = {cx + tx, cy + ty, cz + h},
                p2 = {cx + tx, cy + ty, cz - h}, p3 = {cx - tx, cy - ty, cz - h};
        lRunas.quadUv(q, p0, p1, p2, p3, u0, 0f, u1, 1f, r, g, b, a);
    }

    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // Veu de entrada no inicio e de saida no fim
        double t = q.t, dur = q.dur > 0 ? q.dur : 4.0;
        double ini = 1 - AmPalcoRuido.ss(t / 0.60);
        double fim = AmPalcoRuido.ss((t - (dur - 0.55)) / 0.55);
        double[] cor = {1.10, 0.30, 0.42}, cor2 = {1.30, 0.60, 0.18};
        // The entry veil fades over the first 0.6 s. Once it is negligible, the exit veil takes
        // over and ramps up over the final 0.55 s.
        if (ini > 0.002) {
            AmPalcoCeu.veu(q, ini, AmPalcoRuido.ss(t / 0.50) * 1.1, 0.9 * ini, 0.6, t, 0, cor, cor2);
        } else {
            AmPalcoCeu.veu(q, 0.42 * fim, 0.25 + 0.90 * fim, 0.50 * fim, 0.6, t, 1, cor, cor2);
        }
    }

    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        // k rises from 0 at t = 2.5 to 1 at t = 4, warming the second row.
        double k = AmPalcoRuido.ss((q.t - 2.5) / 1.5);
        return new double[][]{
                {0, 0.30, 1.00},
                {1.20 + 0.40 * k, 0.78 + 0.25 * k, 0.45 + 0.10 * k},
                {0.42, 0.26, 0.36}};
    }

    @Override
    public void liberar() {
        tubo = null; disco = null;
    }
}

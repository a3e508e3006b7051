/*
 * Registers two client-side end-of-show effects and draws them from per-frame curves read off the
 * AmPalcoQuadro frame. Casca draws shards, arcs, a cold ground ring and a melting crown around the
 * lake-heart anchor, plus a star burst at the star anchor. Congela requests cold fog, sweeps a
 * wall of white light across the scene and opens a golden thaw ring. Both return early while
 * hidden, without an est state, or when their NsChaves key is off. Each drawing pass sits between
 * NsEfeitos.comecar and NsEfeitos.terminar, and every method shares four static scratch point
 * arrays.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Efeitos do final do show:
 * <ul>
 *   <li><b>casca</b> — fragmentos e arcos saindo do coracao do lago, o oco no
 *       chao, a coroa derretendo e o grito da estrela;</li>
 *   <li><b>congela</b> — nevoa fria, a cortina de gelo avancando e o degelo
 *       em anel.</li>
 * </ul>
 */
public final class NsFinal {

    /**
     * Only static members and nested classes live here, so the private constructor keeps the
     * holder from being instantiated.
     */
    private NsFinal() {
    }

    /** Registra os efeitos desta classe na {@link NsMundo}. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        /**
         * Runs once on the client during mod setup and hands one instance of each effect to
         * NsMundo; the bus subscription is limited to the client distribution.
         */
        @SubscribeEvent
        public static void setupNsFinal(FMLClientSetupEvent event) {
            NsMundo.registrar(new Casca());
            NsMundo.registrar(new Congela());
        }
    }

    // ----- paleta (RGB aditivo; >1 estoura o branco) --------------------------------

    static final double[] GELO_P = {0.72, 0.88, 1.00};
    /**
     * BRANCO colours the curtain wall and the crown's rising glow, GEADA the frost trail and the
     * hollow's sparks, FRIO only the hollow's ground ring, and OURO_Q the thaw ring and its posts.
     */
    static final double[] BRANCO = {1.25, 1.35, 1.45};
    static final double[] GEADA = {0.55, 0.85, 1.25};
    static final double[] FRIO = {0.30, 0.55, 0.95};
    static final double[] OURO_Q = {1.50, 1.05, 0.45};

    private static final double TAU = Math.PI * 2;

    /**
     * These are scratch points shared by both effects and every method below. Each use fills them
     * through NsEfeitos.anc (last argument) or by direct assignment right before reading them.
     * That is why grito may overwrite pontoA before the shard loop runs.
     */
    private static final double[] pontoA = new double[3];
    private static final double[] pontoB = new double[3];
    private static final double[] pontoC = new double[3];
    private static final double[] pontoD = new double[3];

    /**
     * Smoothstep: the position of x between a and b is clamped to 0..1 and eased with t*t*(3-2t).
     * For example, ss(0.75, 1, 0.875) gives t = 0.5 and returns 0.25 * 2 = 0.5. Below a it yields
     * 0, above b it yields 1.
     */
    static double ss(double a, double b, double x) {
        double t = NsCalc.clamp((x - a) / (b - a), 0, 1);
        return t * t * (3 - 2 * t);
    }

    // ---------- O CONGELAMENTO ------------------------------------------------------

    /** Nevoa fria, cortina de gelo avancando e o degelo em anel. */
    static final class Congela implements NsMundo.Extra {
        @Override
        public String nome() {
            return "congela";
        }

        @Override
        public void mundo(AmPalcoQuadro q, boolean oculto, MultiBufferSource.BufferSource bufs) {
            // A hidden pass, a frame with no est state, or the "congela" key being off ends the
            // pass before any curve is read or fog is requested.
            if (oculto || q.est == null || !NsChaves.ligado("congela")) return;

            // All four curves default to 0 when absent and are clamped to 0..1, so a missing curve
            // draws nothing and never asks for fog.
            double c = NsCalc.clamp(q.curva("nt.congela", 0), 0, 1);
            double proximo = NsCalc.clamp(q.curva("nt.congela.perto", 0), 0, 1);
            double passou = NsCalc.clamp(q.curva("nt.congela.passou", 0), 0, 1);
            double degelo = NsCalc.clamp(q.curva("nt.degelo", 0), 0, 1);
            double desfazendo = degelo * degelo * (3 - 2 * degelo); // desaparecendo do frio: smoothstep
            // The cold strength takes the larger of the near and passed curves and is scaled down
            // by the eased thaw. For example, passou = 1 with degelo = 0.5 gives desfazendo = 0.5
            // and frio = 0.5. Fog is requested with fixed arguments only above 0.001.
            double frio = Math.max(passou, proximo) * (1 - desfazendo);
            if (frio > 0.001) NsMundo.pedirNevoa(170, frio, 0.10F, 0.16F, 0.26F);
            int grau = NsQualidade.grau();
            double tempo = NsMundo.relogio();

            // ---- o degelo: anel que se abre a partir do coracao
            if (degelo > 0.001 && degelo < 0.999 && NsEfeitos.temAncora(q, "alt_lago_coracao"))
                degelo(q, degelo, grau, tempo);

            // ---- a cortina de frio
            if (c <= 0.001 || c >= 0.999) return;
            // NsCalc.mix blends 430 and -140 by the curtain curve c to place the z position of the
            // front. The curtain is drawn only while c is strictly between 0.001 and 0.999, so it
            // vanishes at both ends.
            double frente = NsCalc.mix(430, -140, c);
            // The column spacing drops with quality. Across x from -280 to 280 this gives 141
            // columns at step 4, 94 at step 6 and 57 at step 10. indice counts columns and seeds
            // every hash and sine phase below.
            double passo = (grau >= 2 ? 4 : grau == 1 ? 6 : 10);
            NsEfeitos.comecar();
            int indice = 0;
            for (double x = -280; x <= 280; x += passo, indice++) {
                double z = frente + 5 * sin(indice * 0.7 + tempo * 3) + 3 * sin(indice * 0.23);
                double topo = 110 + 60 * AmPalcoRuido.hash(indice, 29) + 25 * sin(tempo * 1.3 + indice * 0.4);
                double xc = x + 2 * sin(tempo * 2 + indice);
                NsEfeitos.anc(q, "o", xc, -30, z, pontoA);
                // The distance check is given the camera's own height as y, so only the column's x
                // and z can push it past 420 and skip the column. The index still advances via the
                // loop header.
                if (NsEfeitos.dist(q, pontoA[0], q.cam[1], pontoA[2]) > 420) continue;
                NsEfeitos.anc(q, "o", x + 3 * sin(indice), topo, z - 4, pontoB);
                // This is the alpha of the upper wall segment, varied per column. A hash of 0.5
                // gives 0.30 * 0.8 = 0.24.
                double a = 0.30 * (0.6 + 0.4 * AmPalcoRuido.hash(indice, 31));

                // o muro branco — luz branca gigante
                NsEfeitos.anc(q, "o", x, 30, z, pontoC);
                // The wall is two stacked segments split at pontoC (height 30). The lower one runs
                // from the ground point at -30 with widths 14 and 10 and a brighter alpha, and the
                // upper one runs up to the jittered top pontoB with widths 8 and 4 and alpha a.
                NsEfeitos.L_BRILHO.traco(
                        q,
                        pontoA[0],
                        pontoA[1],
                        pontoA[2],
                        pontoC[0],
                        pontoC[1],
                        pontoC[2],
                        14,
                        10,
                        BRANCO[0],
                        BRANCO[1],
                        BRANCO[2],
                        0.55 * (0.7 + 0.3 * AmPalcoRuido.hash(indice, 33)));
                NsEfeitos.L_BRILHO.traco(
                        q,
                        pontoC[0],
                        pontoC[1],
                        pontoC[2],
                        pontoB[0],
                        pontoB[1],
                        pontoB[2],
                        8,
                        4,
                        BRANCO[0],
                        BRANCO[1],
                        BRANCO[2],
                        a);
                // crista viva que paira acima do muro
                if ((indice & 1) == 0) NsEfeitos.L_FEIXE.traco(
                        q,
                        pontoB[0],
                        pontoB[1] - 8,
                        pontoB[2],
                        pontoB[0] + 2,
                        pontoB[1] + 6,
                        pontoB[2] + 2,
                        3,
                        1,
                        1.35,
                        1.40,
                        1.45,
                        0.50);
                // Sparks appear only above the lowest quality and on even columns. Their hash
                // seeds add (int)(tempo * 8) and (int)(tempo * 6), so the spark positions jump
                // whenever those truncated values change rather than moving smoothly.
                if (grau > 0 && (indice & 1) == 0) NsEfeitos.L_FAISCA
                        .sprite(
                                q,
                                pontoA[0] + 6 * AmPalcoRuido.hash(indice, 5 + (int) (tempo * 8)),
                                pontoA[1] + 30 + 120 * AmPalcoRuido.hash(indice, 7 + (int) (tempo * 6)),
                                pontoA[2] - 12 * AmPalcoRuido.hash(indice, 3),
                                5,
                                1.2,
                                1.3,
                                1.4,
                                0.5);
                // rastro de geada rente ao chao
                NsEfeitos.anc(q, "o", x, -22, z + 10, pontoC);
                // The frost trail lies at height -22 from z + 10 to z + 46 of the front, with x
                // shifted by 4 at the far end.
                NsEfeitos.anc(q, "o", x + 4, -22, z + 46, pontoD);
                NsEfeitos.L_RASTRO.traco(
                        q,
                        pontoC[0],
                        pontoC[1],
                        pontoC[2],
                        pontoD[0],
                        pontoD[1],
                        pontoD[2],
                        0.6,
                        6,
                        GEADA[0],
                        GEADA[1],
                        GEADA[2],
                        0.9);
            }
            // This closes the batch opened for the curtain. The thaw ring opens and closes its own
            // batch inside degelo, so the two never nest.
            NsEfeitos.terminar(q);
        }

        /** Degelo: um anel de luz que se abre a partir do coracao do lago. */
        static void degelo(AmPalcoQuadro q, double progresso, int grau, double tempo) {
            // The radius grows faster late in the thaw: at progress 0.5, 0.5^1.6 is about 0.33,
            // giving a radius of about 198 out of a final 600.
            double raio = 600 * Math.pow(progresso, 1.6);
            // The fade stays at 1 until progress 0.75 and then eases to 0 at progress 1, dimming
            // the ring, the posts and the sparks together.
            double apagando = 1 - ss(0.75, 1.00, progresso); // apaga no fim do degelo
            NsEfeitos.anc(q, "alt_lago_coracao", 0, 0, 0, pontoA);
            // The ring is split into 150, 96 or 56 posts by quality. Their angles are evenly
            // spaced with a 0.02 rad sine wobble, and each radius breathes by up to 2.5 percent.
            int tentas = (grau >= 2 ? 150 : grau == 1 ? 96 : 56);
            NsEfeitos.comecar();
            NsEfeitos.anelChao(
                    q,
                    pontoA[0],
                    pontoA[1] + 0.4,
                    pontoA[2],
                    raio,
                    OURO_Q,
                    0.55 * apagando);
            // Every post is a tall gold glow from 18 below the anchor to 26 to 40 above it. Even
            // posts add a thin cap beam, and higher quality adds rising glows plus a spark on
            // every third post.
            for (int i = 0; i < tentas; i++) {
                double angulo = TAU * i / tentas + 0.02 * sin(tempo + i);
                double raioX = raio * (1 + 0.025 * sin(i * 1.7 + tempo * 2));
                double x = pontoA[0] + raioX * cos(angulo), z = pontoA[2] + raioX * sin(angulo);
                // As in the curtain, the camera height replaces y so that only horizontal distance
                // counts. Posts beyond 430 are skipped, and ss(8, 40, dist) fades out posts within
                // 8 units of the camera, reaching full strength at 40.
                double dist = NsEfeitos.dist(q, x, q.cam[1], z);
                if (dist > 430) continue;
                double br = apagando * ss(8, 40, dist);
                double base = pontoA[1] - 18;
                double topo = pontoA[1] + 26 + 14 * AmPalcoRuido.hash(i, 3);
                NsEfeitos.L_BRILHO.traco(
                        q,
                        x,
                        base,
                        z,
                        x,
                        topo,
                        z,
                        12,
                        6,
                        OURO_Q[0],
                        OURO_Q[1],
                        OURO_Q[2],
                        0.60 * br);
                if ((i & 1) == 0) NsEfeitos.L_FEIXE.traco(
                        q,
                        x,
                        topo - 6,
                        z,
                        x,
                        topo + 5,
                        z,
                        2.4,
                        0.6,
                        1.6,
                        1.3,
                        0.75,
                        0.55 * br);
                if (grau > 0) {
                    // brilho subindo do anel
                    double porrete = (tempo * 0.7 + AmPalcoRuido.hash(i, 7)) % 1;
                    NsEfeitos.L_BRILHO.sprite(
                            q,
                            x - cos(angulo) * 6,
                            pontoA[1] + 4 + porrete * 30,
                            z - sin(angulo) * 6,
                            6 + 6 * porrete,
                            1.1,
                            1.15,
                            1.20,
                            0.22 * (1 - porrete) * br);
                    if (i % 3 == 0) NsEfeitos.L_FAISCA.sprite(
                            q,
                            x,
                            pontoA[1] + 6 + 20 * AmPalcoRuido.hash(i, 11 + (int) (tempo * 5)),
                            z,
                            3,
                            1.6,
                            1.3,
                            0.7,
                            0.5 * br);
                }
            }
            NsEfeitos.terminar(q);
        }
    }

    // ---------- A CASCA ------------------------------------------------------------

    /**
     * A casca se parte: fragmentos e arcos saem do coracao do lago, o oco fica no
     * chao e a coroa derrete; a estrela grita quando a curva dela sobe.
     */
    static final class Casca implements NsMundo.Extra {
        @Override
        public String nome() {
            return "casca";
        }

        @Override
        public void mundo(AmPalcoQuadro q, boolean oculto, MultiBufferSource.BufferSource bufs) {
            // The same early exit as Congela, keyed on "casca".
            if (oculto || q.est == null || !NsChaves.ligado("casca")) return;
            double destroco = NsCalc.clamp(q.curva("nt.destrocos", 0), 0, 1);     // a casca se parte . fragmentos
            double cair = NsCalc.clamp(q.curva("nt.destrocos.oco", 0), 0, 1);   // oco no chao
            double coroaPassa = NsCalc.clamp(q.curva("nt.coroa.derrete", 0), 0, 1);   // coroa derrete
            double estrela = NsCalc.clamp(q.curva("nt.estrela.grita", 0), 0, 1);   // grito da estrela
            // The star burst needs a positive star curve and the star anchor. It is the only part
            // that can draw without the lake-heart anchor, which is why the two anchor checks are
            // split.
            boolean grita = estrela > 0.001 && NsEfeitos.temAncora(q, "ab_estrela_coracao");
            // The pass returns before comecar when nothing would draw, so no batch is left open.
            if (destroco <= 0.001 && coroaPassa <= 0.001 && !grita) return;
            boolean temAncora = NsEfeitos.temAncora(q, "alt_lago_coracao");
            if (!temAncora && !grita) return;
            int grau = NsQualidade.grau();
            double tempo = NsMundo.relogio();
            // This single batch covers the star, the shards, the arcs, the hollow and the crown.
            // grito draws into it without opening its own batch, and terminar at the end closes
            // it.
            NsEfeitos.comecar();

            if (grita) grito(q, estrela, grau, tempo);

            // ---- o destroco . fragmentos saindo do coracao
            if (destroco > 0.001 && temAncora) {
                // Shard count drops with quality. Every lake-heart position below is offset 18 in
                // z from the anchor, except the crown.
                int fragmentos = (grau >= 2 ? 44 : grau == 1 ? 30 : 16);
                for (int i = 0; i < fragmentos; i++) {
                    double angulo = TAU * AmPalcoRuido.hash(i, 131);
                    // Shards start on a ring from 4 to 13 out (for hashes in 0..1). Their length
                    // shrinks with that radius: at raioX 8 the factor is 0.5, so the length is at
                    // most 2 + 4 = 6.
                    double raioX = 4 + 9 * sqrt(AmPalcoRuido.hash(i, 277));
                    double comprimento = 2 + 8 * AmPalcoRuido.hash(i, 41) * (1 - raioX / 16);
                    // The tilt is a polar angle from vertical, so cos gives the rise. Tilts above
                    // pi/2 point slightly downward. The azimuth is offset 1.1 rad from the shard's
                    // position angle.
                    double inclinacao = 0.9 + 0.8 * AmPalcoRuido.hash(i, 81);
                    double dx = comprimento * sin(inclinacao) * cos(angulo + 1.1);
                    double dy = comprimento * cos(inclinacao);
                    double dz = comprimento * sin(inclinacao) * sin(angulo + 1.1);
                    NsEfeitos.anc(q, "alt_lago_coracao", raioX * cos(angulo), 0.2, 18 + raioX * sin(angulo), pontoA);
                    pontoB[0] = pontoA[0] + dx;
                    pontoB[1] = pontoA[1] + dy;
                    // The z component is subtracted here, unlike in the position above, so the
                    // shard's direction is mirrored in z relative to its azimuth.
                    pontoB[2] = pontoA[2] - dz;
                    // For the shards, destroco scales the colour rather than the alpha, which
                    // stays fixed at 0.8 and 1.0, so the fade happens through the additive colour.
                    double br = 0.55 * destroco;
                    double esp = 0.7 + 1.0 * AmPalcoRuido.hash(i, 63);
                    // nucleo brilhante + rastro fino
                    NsEfeitos.L_BRILHO.traco(
                            q,
                            pontoA[0],
                            pontoA[1],
                            pontoA[2],
                            pontoB[0],
                            pontoB[1],
                            pontoB[2],
                            esp * 1.6,
                            esp * 0.3,
                            GELO_P[0] * br,
                            GELO_P[1] * br,
                            GELO_P[2] * br,
                            0.8);
                    NsEfeitos.L_RASTRO.traco(
                            q,
                            pontoA[0],
                            pontoA[1],
                            pontoA[2],
                            pontoB[0],
                            pontoB[1],
                            pontoB[2],
                            0.08,
                            0.2,
                            1.3 * br,
                            1.4 * br,
                            1.5 * br,
                            1.0);
                    // Sparks appear on every third shard above the lowest quality, and their alpha
                    // pulses between 0 and 1 over time.
                    if (grau > 0 && i % 3 == 0) NsEfeitos.L_FAISCA.sprite(
                            q,
                            pontoB[0],
                            pontoB[1],
                            pontoB[2],
                            1.4,
                            1.3 * br,
                            1.4 * br,
                            1.5 * br,
                            0.5 + 0.5 * sin(tempo * 4 + i));
                }
                // arcos curtos em volta do coracao
                for (int i = 0; i < 10; i++) {
                    // Each of the ten arcs sweeps 0.9 rad around the centre in nine points. The
                    // height follows sin(p/8 * pi), which is zero at both ends and peaks at p = 4.
                    double angulo = TAU * AmPalcoRuido.hash(i, 37);
                    double raioX = 6 + 7 * AmPalcoRuido.hash(i, 19);
                    double comprimento = 5 + 6 * AmPalcoRuido.hash(i, 51);
                    double xA = 0, yA = 0, zA = 0;
                    for (int p = 0; p <= 8; p++) {
                        double lv = angulo + (p / 8.0) * 0.9;
                        NsEfeitos.anc(
                                q,
                                "alt_lago_coracao",
                                raioX * cos(lv),
                                0.3 + comprimento * sin(p / 8.0 * Math.PI),
                                18 + raioX * sin(lv),
                                pontoA);
                        // A segment needs a previous point, so p = 0 only stores its position, and
                        // the zero initial values of xA, yA and zA are never drawn.
                        if (p > 0) NsEfeitos.fio(
                                q,
                                xA,
                                yA,
                                zA,
                                pontoA[0],
                                pontoA[1],
                                pontoA[2],
                                0.22,
                                GELO_P,
                                0.38 * destroco);
                        // The current point becomes the start of the next segment.
                        xA = pontoA[0];
                        yA = pontoA[1];
                        zA = pontoA[2];
                    }
                }
                // o oco no chao
                if (cair > 0.01) {
                    // anel frio no chao e faiscas de geada em volta
                    NsEfeitos.anc(q, "alt_lago_coracao", 0, 0.18, 18, pontoA);
                    // The hollow is nested inside the shard block, so it shows only while destroco
                    // is also above 0.001, and it uses its own 0.01 threshold.
                    NsEfeitos.anelChao(q, pontoA[0], pontoA[1], pontoA[2], 7.5, FRIO, 0.55 * cair);
                    // Frost sparks are scattered on a ring from 5.5 to 7.3 out and 0.5 to 6.5 up
                    // (for hashes in 0..1), just inside the 7.5 ground ring. Their alpha pulses
                    // with cair.
                    int areia = (grau >= 2 ? 90 : grau == 1 ? 50 : 24);
                    for (int i = 0; i < areia; i++) {
                        double angulo = TAU * AmPalcoRuido.hash(i, 23);
                        double raioX = 5.5 + 1.8 * AmPalcoRuido.hash(i, 49);
                        NsEfeitos.anc(
                                q,
                                "alt_lago_coracao",
                                raioX * cos(angulo),
                                0.5 + 6 * AmPalcoRuido.hash(i, 77),
                                18 + raioX * sin(angulo),
                                pontoB);
                        NsEfeitos.L_FAISCA.sprite(
                                q,
                                pontoB[0],
                                pontoB[1],
                                pontoB[2],
                                0.8 + 0.8 * AmPalcoRuido.hash(i, 11),
                                GEADA[0],
                                GEADA[1],
                                GEADA[2],
                                cair * (0.5 + 0.5 * sin(tempo * 4 + i)));
                    }
                }
            }

            // ---- a coroa derrete: disco no chao e brilho subindo
            if (coroaPassa > 0.001 && temAncora) {
                // The crown sits at its own offset (3.4, 0.4, 7), not at the z offset of 18 used
                // above. Its disk radius grows from 1.5 to 4.5 while its alpha falls from 0.50 to
                // 0.20 as coroaPassa goes from 0 to 1.
                NsEfeitos.anc(q, "alt_lago_coracao", 3.4, 0.4, 7, pontoA);
                NsEfeitos.discoChao(
                        q,
                        pontoA[0],
                        pontoA[1],
                        pontoA[2],
                        1.5 + 3 * coroaPassa,
                        GELO_P,
                        0.50 * (1 - coroaPassa * 0.6));
                for (int i = 0; i < 30; i++) {
                    // Thirty glows rise 4 units per phase cycle, each starting at a hashed phase.
                    // They fade as they rise and are halved again at full melt.
                    double fase = (tempo * 0.6 + AmPalcoRuido.hash(i, 31)) % 1;
                    NsEfeitos.L_BRILHO.sprite(
                            q,
                            pontoA[0] + (AmPalcoRuido.hash(i, 17) - 0.5) * 3,
                            pontoA[1] + fase * 4,
                            pontoA[2] + (AmPalcoRuido.hash(i, 53) - 0.5) * 3,
                            1.2,
                            BRANCO[0],
                            BRANCO[1],
                            BRANCO[2],
                            0.35 * (1 - fase) * (1 - coroaPassa * 0.5));
                }
            }
            NsEfeitos.terminar(q);
        }

        /**
         * O grito da estrela: brilho na ancora da estrela e raios em todo sentido,
         * que vao esticando conforme a intensidade cresce.
         */
        static void grito(AmPalcoQuadro q, double intensidade, int grau, double tempo) {
            // pontoA is overwritten here. The Casca parts that run after this refill it before
            // reading it.
            NsEfeitos.anc(q, "ab_estrela_coracao", 0, 0, 0, pontoA);
            // treme de leve em volta da ancora
            double foco = 0.25 * intensidade;
            // The three axes shake at different frequencies (71, 83 and 67) with an amplitude of
            // 0.25 * intensity, so the shake never repeats as a simple line. The distance is taken
            // from the steady anchor point, not from the shaken one.
            double x = pontoA[0] + foco * sin(tempo * 71);
            double y = pontoA[1] + foco * sin(tempo * 83 + 1.3);
            double z = pontoA[2] + foco * sin(tempo * 67 + 2.1);
            double dist = NsEfeitos.dist(q, pontoA[0], pontoA[1], pontoA[2]);
            // o brilho central cresce com a intensidade, limitado pela distancia ate a camera
            double tamanho = Math.min(2 + 12 * intensidade * intensidade, 0.08 * dist);

            // nucleo da estrela
            NsEfeitos.L_BRILHO.sprite(q, x, y, z, tamanho * 2.6, 1.5, 1.15, 0.55, 0.30 * intensidade);
            // A large dim warm halo at 2.6 times the size, this bright core, and a spark at 3.2
            // times the size are layered on the shaken point.
            NsEfeitos.L_BRILHO.sprite(q, x, y, z, tamanho, 1.6, 1.5, 1.3, 0.9 * intensidade);
            NsEfeitos.L_FAISCA.sprite(q, x, y, z, tamanho * 3.2, 1.4, 1.2, 0.8, 0.6 * intensidade);

            // os raios
            int raios = grau >= 1 ? 12 : 8;
            for (int i = 0; i < raios; i++) {
                double angulo = TAU * i / raios + tempo * 0.5 + 0.3 * AmPalcoRuido.hash(i, 3);
                double inclinacao = (AmPalcoRuido.hash(i, 5) - 0.5) * 1.6;
                // At full intensity with a hash of 0.5, the length is 30 * 0.8 = 24 before the
                // flicker factor of 0.85 to 1.0.
                double raio = (6 + 24 * intensidade) * (0.6 + 0.4 * AmPalcoRuido.hash(i, 9))
                        * (0.85 + 0.15 * sin(tempo * 23 + i));
                // no maximo metade da distancia ate a camera
                raio = Math.min(raio, 0.5 * dist);
                // This direction has unit length, so raio is the ray's actual length.
                double dx = cos(angulo) * cos(inclinacao), dy = sin(inclinacao), dz = sin(angulo) * cos(inclinacao);
                NsEfeitos.L_FEIXE.traco(
                        q,
                        x,
                        y,
                        z,
                        x + dx * raio,
                        y + dy * raio,
                        z + dz * raio,
                        0.5 + 1.1 * intensidade,
                        0.1,
                        1.5,
                        1.3,
                        0.85,
                        0.8 * intensidade);
                // brilho largo na base do raio
                NsEfeitos.L_BRILHO.traco(
                        q,
                        x,
                        y,
                        z,
                        x + dx * raio * 0.7,
                        y + dy * raio * 0.7,
                        z + dz * raio * 0.7,
                        2.5 + 3 * intensidade,
                        0.5,
                        1.3,
                        0.95,
                        0.4,
                        0.30 * intensidade);
            }
        }
    }
}

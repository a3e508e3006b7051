package com.dragonminez.champions.colheita.cliente;

import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.molang.MolangParser;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Estatua do Enma no Outro Mundo: a pose por tempo (carimbos, olhar e
 * cumprimento) e a posicao no mundo da ponta do carimbo em cada golpe.
 */
final class AmReinoOutroMundoEnma {

    /* ========== o modelo ========== */

    static final String MODELO = "master_enma";

    /** Unico clipe servido a esta estatua. */
    static final String CLIPE = "idle";

    /**
     * Must match the "right_forearm" case in Pose.graus, and CARIMBO is measured from this bone's
     * pivot, so renaming one means renaming both.
     */
    static final String OSSO_CARIMBO = "right_forearm";

    /**
     * Model pixels to world units: a tip 45.4 pixels down the arm ends up 0.6 * 45.4 = 27.24 units
     * away, before rotation.
     */
    static final double ESC = 0.6;

    private AmReinoOutroMundoEnma() {}

    /** Ponta do carimbo, em pixels do modelo, relativa ao pivo do antebraco direito. */
    static final double[] CARIMBO = {0.8, -36.0, 0.0};

    /** Deslocamento em Y somado ao carimbo, em pixels do modelo. */
    static final double PE = -9.4;

    static final double MESA_PX = 61.0;

    /**
     * Read as a row-major 3x3 in golpes, where row k gives world axis k.
     */
    static final double[] GIRO = AmReinoModelos.giroPrevia(0.0, 0.0, 0.0);

    /* ========== a luz da casa ========== */

    static final AmReinoModelos.Luz LUZ = new AmReinoModelos.Luz()
            .sol(-0.35, 0.72, 0.6).solCor(1.10, 0.98, 0.90)
            .ceu(0.36, 0.30, 0.38).chao(0.24, 0.16, 0.18)
            .nevoa(0.95, 0.36, 0.32, 0.0021);

    /* ========== o material ========== */

    static final AmReinoModelos.Mat MAT = new AmReinoModelos.Mat()
            .env(0.45).rim(0.32, 1.0, 0.7, 0.65)
            .esp(0.15, 24.0).dessat(0.15).tinge(0.92, 0.9, 1.0);

    /* ========== a pose por tempo ========== */

    static final class Pose implements AmReinoModelos.Posar {

        /** Quanto o braco direito levanta para o golpe (0 parado, ate 1,15 no topo). */
        double lev;

        /** Peso do golpe no torso, decaindo depois do carimbo. */
        double peso;

        /** Aceno da cabeca em cada carimbo. */
        double nod;

        /** Quanto a cabeca vira para os andares (0..1). */
        double ol;

        /** Quanto o braco esquerdo levanta no cumprimento (0..1). */
        double ac;

        /** Abertura do braco esquerdo no cumprimento, em graus. */
        double aceno;

        /** Graus do osso corrente, reaproveitado a cada chamada. */
        private final double[] g = new double[3];

        /**
         * Calcula a pose no tempo {@code t}: braco direito e torso em torno de
         * cada carimbo, cabeca entre {@code olha0} e {@code olha1} e o
         * cumprimento entre {@code acena0} e {@code acena1}.
         */
        Pose calcular(double t, double[] carimbos, double olha0, double olha1,
                      double acena0, double acena1) {
            // lv and ps are overwritten by whichever stamp window the loop reaches last; nd alone
            // adds up across all stamps.
            double lv = 0, ps = 0, nd = 0;
            for (double tc : carimbos) {
                // For tc = 5 the window is 3.85..6.6: the arm rises from 4.05 to 4.87, drops until
                // 5, and the tail runs until 6.6.
                double a0 = tc - 0.95, a1 = tc - 0.13;
                if (t >= a0 - 0.2 && t < tc + 1.6) {
                    if (t < a1) {
                        lv = Math.max(lv, ss((t - a0) / (a1 - a0))
                                + 0.15 * ss((t - (a1 - 0.25)) / 0.25)); // alca
                    } else if (t < tc) {
                        // Starts at 1.15 when t = a1 and reaches 0 exactly at tc; the 2.2 power
                        // keeps the arm high, then drops it fast into the hit.
                        lv = 1.15 * (1 - Math.pow((t - a1) / (tc - a1), 2.2)); // descida
                    } else {
                        // A small ringing bounce (amplitude 0.05, decaying as e^-9k) plus a slow
                        // second lift centred around k 0.45..1.6. ps = e^-3.5k, e.g. 0.50 at k =
                        // 0.2.
                        double k = t - tc; // cauda
                        lv = 0.05 * Math.exp(-k * 9) * Math.cos(k * 30)
                                + 0.25 * ss((k - 0.45) / 0.9) * (1 - ss((k - 1.2) / 0.4));
                        ps = Math.exp(-k * 3.5);
                    }
                }
                nd += AmPalcoRuido.pulso(t, tc + 0.05, 0.08, 0.25);
            }
            lev = lv;
            peso = ps;
            nod = nd;
            // Head turn ramps in over 1 s after olha0 and ramps out over the 1.2 s that end at
            // olha1.
            ol = ss((t - olha0) / 1.0) * (1 - ss((t - (olha1 - 1.2)) / 1.2));
            ac = ss((t - acena0) / 0.6) * (1 - ss((t - (acena1 - 0.6)) / 0.6));
            // 34° + a agitacao; nunca abaixo de 14°
            aceno = 34 + 20 * Math.sin((t - acena0) * 8);
            return this;
        }

        /** Graus extras deste osso nesta pose; false se o osso nao e posado. */
        boolean graus(String osso, double[] o) {
            // Names must match the model's bone names exactly; any other bone keeps only its clip
            // motion.
            switch (osso) {
                case "right_arm":            // levanta o braco do carimbo
                    o[0] = -62 * lev; o[1] = 0; o[2] = 0; break;
                case "right_forearm":        // o antebraco acompanha o golpe
                    o[0] = -28 * lev; o[1] = 0; o[2] = 0; break;
                case "waist":                // o torso sente o golpe
                    o[0] = -2.5 * peso; o[1] = 0; o[2] = 0; break;
                case "head":                 // andares + aceno no carimbo
                    o[0] = -7 * nod + 4 * ol; o[1] = -32 * ol; o[2] = 3 * ol; break;
                case "left_arm":             // levanta o braco do cumprimento
                    o[0] = -78 * ac; o[1] = 0; o[2] = aceno * ac; break;
                case "left_forearm":         // o antebraco apronta o cumprimento
                    o[0] = -30 * ac; o[1] = 0; o[2] = 0; break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void osso(GeoBone b, String nome) {
            // g is shared between calls, so one Pose must not pose two bones at the same time.
            if (graus(nome, g)) AmReinoModelos.somarGraus(b, g[0], g[1], g[2]);
        }
    }

    static double ss(double u) { return AmPalcoRuido.ss(u); }

    /* ========== a ponta do carimbo por tempo ========== */

    /**
     * Posicao no mundo da ponta do carimbo em cada tempo de {@code carimbos},
     * com o Y posto na altura da mesa; {@code null} se o modelo ou as
     * animacoes nao carregaram.
     */
    static double[][] golpes(double[] enma, double[] carimbos,
                               double olha0, double olha1, double acena0, double acena1) {
        AmReinoModelos.Fonte f = AmReinoModelos.fonte(MODELO);
        BakedGeoModel m = GeckoLibCache.getBakedModels().get(f.geoRL());
        BakedAnimations ba = GeckoLibCache.getBakedAnimations().get(f.animRL());
        // Both caches must hold this model; a missing clip is allowed and gives a pose without
        // animation.
        if (m == null || ba == null) return null;
        String nome = AmReinoModelos.nomeClipe(f, MODELO, CLIPE);
        return golpes(m, nome == null ? null : ba.getAnimation(nome), enma, carimbos,
                olha0, olha1, acena0, acena1);
    }

    static double[][] golpes(BakedGeoModel m, Animation clipe,
                               double[] enma, double[] carimbos,
                               double olha0, double olha1, double acena0, double acena1) {
        Pose pose = new Pose();
        double[][] out = new double[carimbos.length][];
        double[] p = new double[3];
        // The output Y is fixed here, so the bone chain only decides X and Z.
        double mesaY = enma[1] + 36.6 + 0.08;
        for (int i = 0; i < carimbos.length; i++) {
            double tc = carimbos[i];
            // The pose is taken at each stamp time against all stamps, so a neighbouring stamp's
            // tail can still move the arm.
            pose.calcular(tc, carimbos, olha0, olha1, acena0, acena1);
            p[0] = CARIMBO[0];
            // PE shifts the tip before the chain, e.g. -36.0 + -9.4 = -45.4 pixels.
            p[1] = CARIMBO[1] + PE;
            p[2] = CARIMBO[2];
            // One missing bone voids the whole result, not just this entry.
            if (!noModelo(m, clipe, OSSO_CARIMBO, tc, pose, p)) return null;
            // A fresh array per hit, because p is reused on the next pass.
            double[] w = new double[3];
            for (int k = 0; k < 3; k++) {
                w[k] = enma[k] + ESC * (GIRO[k * 3] * p[0] + GIRO[k * 3 + 1] * p[1]
                        + GIRO[k * 3 + 2] * p[2]);
            }
            w[1] = mesaY; // o golpe fica na altura da mesa
            out[i] = w;
        }
        return out;
    }

    /**
     * Leva o ponto {@code p} (em pixels, relativo ao pivo do osso) pela cadeia
     * de ossos ate a raiz, com o clipe e a pose aplicados; false se o osso nao existe.
     */
    static boolean noModelo(BakedGeoModel m, Animation clipe, String osso, double t,
                                     Pose pose, double[] p) {
        GeoBone b = m.getBone(osso).orElse(null);
        if (b == null) return false;
        double tick = tickDe(clipe, t);
        // Sets the shared parser's anim_time in seconds so expression keyframes evaluate at this
        // moment; the value stays set after return.
        if (clipe != null) MolangParser.INSTANCE.setValue("query.anim_time", () -> tick / 20.0);
        // Adding the pivot puts the point in model space before the parent walk.
        double x = p[0] + b.getPivotX();
        double y = p[1] + b.getPivotY();
        double z = p[2] + b.getPivotZ();
        double[] r = new double[3], o = new double[3], g = new double[3];
        for (GeoBone k = b; k != null; k = k.getParent()) {
            // a rotacao de repouso do osso
            BoneSnapshot s = k.getInitialSnapshot();
            // The rest rotation comes from the initial snapshot; the live rotation is used only
            // when there is none.
            r[0] = s != null ? s.getRotX() : k.getRotX();
            r[1] = s != null ? s.getRotY() : k.getRotY();
            r[2] = s != null ? s.getRotZ() : k.getRotZ();
            o[0] = o[1] = o[2] = 0;
            if (clipe != null) canais(clipe, k.getName(), tick, r, o);
            // Pose degrees enter with X and Y negated and Z as is, the same convention canais uses
            // for clip rotations.
            if (pose.graus(k.getName(), g)) {
                r[0] -= Math.toRadians(g[0]);
                r[1] -= Math.toRadians(g[1]);
                r[2] += Math.toRadians(g[2]);
            }
            double px = k.getPivotX(), py = k.getPivotY(), pz = k.getPivotZ();
            double ax = x - px, ay = y - py, az = z - pz, c, sn;
            // roda em X, depois em Y, depois em Z, em torno do pivo
            c = Math.cos(r[0]); sn = Math.sin(r[0]);
            double bx = ax, by = ay * c - az * sn, bz = ay * sn + az * c;
            c = Math.cos(r[1]); sn = Math.sin(r[1]);
            double cx = bx * c + bz * sn, cy = by, cz = -bx * sn + bz * c;
            c = Math.cos(r[2]); sn = Math.sin(r[2]);
            // o deslocamento do canal de posicao, com o X invertido
            x = cx * c - cy * sn + px - o[0];
            y = cx * sn + cy * c + py + o[1];
            z = cz + pz + o[2];
        }
        p[0] = x;
        p[1] = y;
        p[2] = z;
        return true;
    }

    /** Segundos para ticks do clipe (20 por segundo), respeitando o loop do clipe. */
    static double tickDe(Animation clipe, double t) {
        // 20 ticks per second, e.g. t = 2.5 s gives 50 ticks.
        double tq = t * 20.0;
        if (clipe == null) return tq;
        double len = clipe.length();
        // A zero, negative or NaN length gives tick 0.
        if (!(len > 0)) return 0;
        if (clipe.loopType() == Animation.LoopType.LOOP) {
            // Java's % keeps the dividend's sign: with len 40, tq = -10 gives -10, which wraps to
            // 30.
            double m = tq % len;
            return m < 0 ? m + len : m;
        }
        // A one-shot clip holds its final pose; staying just under len keeps valor inside the last
        // keyframe.
        return Math.max(0, Math.min(tq, len - 1e-3));
    }

    /** Os canais do clipe NESTE tick, em cima da pose {@code r} (rotacao em radianos, posicao em unidades). */
    static void canais(Animation clipe, String osso, double tick, double[] r, double[] o) {
        // Every entry for the bone counts: rotations add up, and the last position found wins.
        for (BoneAnimation a : clipe.boneAnimations()) {
            if (!a.boneName().equals(osso)) continue;
            KeyframeStack<Keyframe<IValue>> R = a.rotationKeyFrames();
            // The X track alone decides whether rotation is applied; an empty Y or Z track adds 0.
            if (!R.xKeyframes().isEmpty()) {
                r[0] += valor(R.xKeyframes(), tick, true, true);
                r[1] += valor(R.yKeyframes(), tick, true, true);
                r[2] += valor(R.zKeyframes(), tick, true, false); // o Z nao e negado
            }
            KeyframeStack<Keyframe<IValue>> P = a.positionKeyFrames();
            if (!P.xKeyframes().isEmpty()) {
                o[0] = valor(P.xKeyframes(), tick, false, false);
                o[1] = valor(P.yKeyframes(), tick, false, false);
                o[2] = valor(P.zKeyframes(), tick, false, false);
            }
        }
    }

    /**
     * O valor do canal no tick; em rotacao, os valores nao constantes passam a
     * radianos e, com {@code nega}, trocam de sinal.
     */
    static double valor(List<Keyframe<IValue>> ks, double tick, boolean rotacao, boolean nega) {
        if (ks.isEmpty()) return 0;
        // Past the total length the last keyframe is used, with dentro left as the whole tick.
        Keyframe<IValue> k = ks.get(ks.size() - 1);
        double dentro = tick, soma = 0;
        for (Keyframe<IValue> c : ks) {
            soma += c.length();
            // Strict >, so a tick exactly on a boundary starts the next keyframe at 0.
            if (soma > tick) {
                k = c;
                dentro = tick - (soma - c.length());
                break;
            }
        }
        double a = k.startValue().get(), b = k.endValue().get();
        if (rotacao) {
            // Constant values are left as they are: they are neither converted to radians nor
            // negated.
            if (!(k.startValue() instanceof Constant)) {
                a = Math.toRadians(a);
                if (nega) a = -a;
            }
            if (!(k.endValue() instanceof Constant)) {
                b = Math.toRadians(b);
                if (nega) b = -b;
            }
        }
        return EasingType.lerpWithOverride(
                new AnimationPoint(k, dentro, k.length(), a, b), null);
    }

    /** Carrega a textura do modelo antes do uso. */
    static void preCarregar() {
        AmReinoModelos.Fonte f = AmReinoModelos.fonte(MODELO);
        try {
            // Any runtime failure here is swallowed, so a failed preload never stops the caller.
            AmPalcoGl.texturaMod(new ResourceLocation(
                    "dragonminez", f.textura(null) + ".png"));
        } catch (RuntimeException ignored) {}
    }
}

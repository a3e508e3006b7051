/*
 * Smooths the bones of a GeckoLib model each frame. It reads their rotation, position and scale
 * into a flat buffer of nine channels per bone, passes the buffer through Pose, and writes the
 * result back. preparar must run first, to build the bone list and to measure per-channel speed
 * limits from the baked animations of the model file. Each Estado caches its own Pose and
 * reapplies the limits whenever the version counter moves. Pose treats a frame-to-frame target
 * step beyond a channel's limit as a clip change and hides it behind an inertial residual that
 * decays toward the new target.
 */
package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.Inercial;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.eliotlash.mclib.math.IValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class VigiliaSuave {

    /** rot xyz + pos xyz + esc xyz — canais por osso. */
    public static final int CAN = 9;

    /**
     * amortece trocas bruscas do alvo no PROPRIO valor mostrado: quando o passo
     * do alvo num quadro passa do limite do canal (vezes a folga, mais o piso),
     * a diferenca vira uma sobra inercial que decai herdando a velocidade
     * mostrada. rotacao em radianos.
     */
    public static final class Pose {

        /**
         * Channel kinds; their values equal the group index in the nine-channel layout (rotation
         * 0-2, position 3-5, scale 6-8), which medir relies on.
         */
        public static final byte ROT = 0, POS = 1, ESC = 2;

        private final int n;
        private final Inercial sobra;

        /**
         * Per channel: the previous target, the value actually shown, the shown velocity per
         * second, and the Pose-local time at which the current residual began.
         */
        private final double[] alvoAnt;
        private final double[] mostrado;
        private final double[] velMostrada;
        private final double[] inicio;

        private final double[] limite;
        private final byte[] tipo;

        /**
         * agora is the time accumulated from dt since the last reset; tem stays false until the
         * first frame has seeded the history.
         */
        private double agora;
        private boolean tem;
        private boolean cortar;
        private int trocas;

        /**
         * folga widens the per-frame step allowance, and the tighter folgaJanela is used inside a
         * clip window so more changes get smoothed there. The min values are floors on the
         * measured limits, and dtCorte is the largest dt, in seconds, still treated as continuous
         * motion.
         */
        public double folga = 2.5;
        public double folgaJanela = 1.15;
        public double pisoRot = Math.toRadians(1.0);
        public double pisoPos = 0.5;
        public double pisoEsc = 0.02;
        public double minRot = Math.toRadians(45.0);
        public double minPos = 40.0;
        public double minEsc = 1.5;
        public double dtCorte = 0.4;

        public Pose(int canais) {
            this.n = canais;
            this.sobra = new Inercial(n);
            this.alvoAnt = new double[n];
            this.mostrado = new double[n];
            this.velMostrada = new double[n];
            this.inicio = new double[n];
            this.limite = new double[n];
            this.tipo = new byte[n];
        }

        public int canais() {
            return n;
        }

        /**
         * The floors are read at call time; for example a rotation measured at 0.5 rad/s is raised
         * to 45 degrees per second, about 0.785 rad/s.
         */
        public void canal(int i, byte tipo, double limiteDasChaves) {
            this.tipo[i] = tipo;
            double menor = tipo == ROT ? minRot : tipo == POS ? minPos : minEsc;
            this.limite[i] = Math.max(limiteDasChaves, menor);
        }

        public double limite(int i) {
            return limite[i];
        }

        public void corte() {
            cortar = true;
        }

        public int trocas() {
            return trocas;
        }

        /**
         * Current remaining offset of channel i from its target, zero before the first frame.
         */
        public double sobra(int i) {
            return tem ? sobra.em(i, agora - inicio[i]) : 0;
        }

        /**
         * Overwrites alvo in place with the values to show, so the caller's buffer is both input
         * and output.
         */
        public void quadro(double[] alvo, double dt, double tau, double alvoT, boolean janela) {
            // sem historico, corte pedido ou dt grande/invalido: recomeca colado no alvo
            if (!tem || cortar || !(dt <= dtCorte)) {
                sobra.zerar();
                System.arraycopy(alvo, 0, alvoAnt, 0, n);
                System.arraycopy(alvo, 0, mostrado, 0, n);
                for (int i = 0; i < n; i++) {
                    velMostrada[i] = 0;
                    inicio[i] = 0;
                }
                agora = 0;
                tem = true;
                cortar = false;
                trocas = 0;
                return;
            }
            // A near-zero dt would blow up the velocity division below, so the frame repeats the
            // last shown values without advancing time.
            if (dt < 1e-4) {
                System.arraycopy(mostrado, 0, alvo, 0, n);
                return;
            }
            agora += dt;
            double janelaFolga = janela ? folgaJanela : folga;

            int reinicios = 0;
            for (int i = 0; i < n; i++) {
                double a = alvo[i];
                double passo = a - alvoAnt[i];
                double lim = limite[i];
                boolean ehRot = tipo[i] == ROT;
                // Rotation steps are wrapped so that crossing the angle seam is not read as a
                // large jump.
                if (ehRot) passo = AnimMat.enrolar(passo);
                double piso = ehRot ? pisoRot : (tipo[i] == POS ? pisoPos : pisoEsc);
                // Example: a rotation limit of 0.785 rad/s at dt 0.05 with folga 2.5 gives
                // 0.785*0.05*2.5 + 0.0175, about 0.116 rad, so a step above roughly 6.6 degrees
                // restarts the residual.
                double teto = lim * dt * janelaFolga + piso;
                boolean mudou = passo > teto || passo < -teto;
                if (mudou) {
                    // The residual starts at the gap between what is shown and the new target and
                    // carries the current shown velocity. It lasts the time Inercial.duracao gives
                    // for that gap, capped at alvoT.
                    double delta = mostrado[i] - a;
                    if (ehRot) delta = AnimMat.enrolar(delta);
                    double t = Inercial.duracao(delta, lim, tau);
                    if (t > alvoT) t = alvoT;
                    sobra.iniciar(i, delta, velMostrada[i], t);
                    // Backdating the start by dt makes this same frame evaluate the residual one
                    // dt in.
                    inicio[i] = agora - dt;
                    reinicios++;
                }
                double em = a + sobra.em(i, agora - inicio[i]);
                double v = ehRot ? AnimMat.enrolar(em - mostrado[i]) : em - mostrado[i];
                v /= dt;
                // Shown velocity is clamped to 1.5 times the channel limit before the next
                // residual inherits it.
                double tetoV = lim * 1.5;
                velMostrada[i] = v > tetoV ? tetoV : (v < -tetoV ? -tetoV : v);
                alvoAnt[i] = a;
                mostrado[i] = em;
                alvo[i] = em;
            }
            // trocas counts only the channels restarted in this frame.
            trocas = reinicios;
        }
    }

    /**
     * o estado por instancia que precisa ser carregado entre quadros: a pose,
     * o ultimo instante, a janela de clipe e a versao dos limites aplicada.
     */
    public static final class Estado {

        /**
         * nanos is the previous frame time (MIN_VALUE means none), janelaAte the end of the clip
         * window, clipeLuta and clipeFundo the last fight and background seen, and versaoLimites
         * the limit version copied into pose.
         */
        Pose pose;
        long nanos = Long.MIN_VALUE;
        long janelaAte = Long.MIN_VALUE;
        Object clipeLuta;
        String clipeFundo = "";
        int versaoLimites = -1;

        /**
         * abre uma janela quando muda a luta ou o fundo. retorna 0 sem troca,
         * 1 na troca e 2 quando entrou uma luta nova nao nula com {@code comLuta}.
         */
        public int clipes(Object luta, boolean comLuta, String fundo, long nanos, double dur) {
            // The fight is compared by identity and the background by equals, so fundo must not be
            // null.
            boolean trocou = luta != clipeLuta || !fundo.equals(clipeFundo);
            boolean primeira = luta != clipeLuta && luta != null && comLuta;
            clipeLuta = luta;
            clipeFundo = fundo;
            if (!trocou) return 0;
            janela(nanos, dur);
            return primeira ? 2 : 1;
        }

        /** estende a janela ate {@code nanos} mais {@code duracao} segundos. */
        public void janela(long nanos, double duracao) {
            // The window only ever extends, so a shorter request inside an open window leaves its
            // end unchanged; duracao 0.5 at nanos N sets the end to N plus 500,000,000.
            long ate = nanos + (long) (duracao * 1e9);
            if (ate > janelaAte) janelaAte = ate;
        }

        public boolean naJanela(long nanos) {
            // Inclusive of the end instant; stays false until a window has been opened.
            return nanos <= janelaAte;
        }

        /** faz a pose recomecar colada no alvo no proximo quadro. */
        public void corte() {
            if (pose != null) pose.corte();
        }

        public int trocas() {
            return pose == null ? 0 : pose.trocas();
        }
    }

    /**
     * Bones kept after the fora filter, in registration order; a bone's position here fixes its
     * offset in limites and pose.
     */
    private CoreGeoBone[] ossos = new CoreGeoBone[0];
    /**
     * First registered bone, whether filtered or not, kept as an identity probe so preparar
     * notices a replaced bone set that has the same count.
     */
    private CoreGeoBone primeiro;
    private int registrados = -1;
    private double[] limites = new double[0];
    private double[] pose = new double[0];
    private final Map<String, Integer> indice = new HashMap<>();
    private ResourceLocation arquivo;
    private boolean comLimites;
    /**
     * Bumped on each rebuild so every Estado reapplies the limits on its next suavizar.
     */
    private int versao;
    private final Predicate<String> fora;

    /**
     * Default per-second limits for channels whose group has no keyframes in the file.
     */
    public double semClipeRot = Math.toRadians(240.0);
    public double semClipePos = 600.0;
    public double semClipeEsc = 6.0;

    /**
     * fora returns true for bone names to leave out of smoothing.
     */
    public VigiliaSuave(Predicate<String> fora) {
        this.fora = fora;
    }

    public int ossos() {
        return ossos.length;
    }

    /**
     * refaz a lista de ossos e os limites quando os ossos registrados ou o
     * arquivo mudam, ou quando a ultima medicao falhou.
     */
    public void preparar(AnimationProcessor<?> processors, ResourceLocation geo) {
        int agora = processors.getRegisteredBones().size();
        // The cached setup is reused only when the count, first bone identity and file all match
        // and the last measurement succeeded; a failed measurement is retried on every call.
        if (agora == registrados && primeiro != null
                && processors.getBone(primeiro.getName()) == primeiro
                && Objects.equals(geo, arquivo) && comLimites) return;
        List<CoreGeoBone> mapeados = new ArrayList<>();
        primeiro = null;
        for (CoreGeoBone osso : processors.getRegisteredBones()) {
            if (primeiro == null) primeiro = osso;
            if (!fora.test(osso.getName())) mapeados.add(osso);
        }
        registrados = agora;
        ossos = mapeados.toArray(new CoreGeoBone[0]);
        indice.clear();
        for (int i = 0; i < ossos.length; i++) indice.put(ossos[i].getName(), i);
        limites = new double[ossos.length * CAN];
        pose = new double[ossos.length * CAN];
        arquivo = geo;
        comLimites = medirLimites(geo);
        versao++;
    }

    /**
     * preenche os limites padrao e, para cada grupo com chaves nas animacoes do
     * arquivo, troca pela maior taxa por segundo entre chaves. falso se as
     * animacoes nao puderam ser lidas.
     */
    private boolean medirLimites(ResourceLocation geo) {
        for (int o = 0; o < ossos.length; o++) {
            for (int g = 0; g < 3; g++) {
                limites[o * CAN + g] = semClipeRot;
                limites[o * CAN + 3 + g] = semClipePos;
                limites[o * CAN + 6 + g] = semClipeEsc;
            }
        }
        // Without a file only the defaults apply, and that counts as measured.
        if (geo == null) return true;

        BakedAnimations baked;
        try {
            baked = GeckoLibCache.getBakedAnimations().get(geo);
        } catch (RuntimeException falhou) {
            return false;
        }
        // A missing or unreadable animation set returns false and leaves the defaults in place
        // until preparar retries.
        if (baked == null) return false;

        double[] topo = new double[ossos.length * CAN];
        // viu is tracked per bone and group, not per axis.
        boolean[] viu = new boolean[ossos.length * 3];
        for (Animation anim : baked.animations().values()) {
            for (BoneAnimation bone : anim.boneAnimations()) {
                Integer idx = indice.get(bone.boneName());
                if (idx == null) continue;
                medir(bone.rotationKeyFrames(), topo, viu, idx, Pose.ROT);
                medir(bone.positionKeyFrames(), topo, viu, idx, Pose.POS);
                medir(bone.scaleKeyFrames(), topo, viu, idx, Pose.ESC);
            }
        }
        for (int o = 0; o < ossos.length; o++) {
            for (int g = 0; g < 3; g++) {
                // Once a group is seen, all three axes take the measured maximum, so an axis with
                // no keyframes there gets zero, which Pose.canal later raises to its type minimum.
                if (!viu[o * 3 + g]) continue;
                for (int c = 0; c < 3; c++) {
                    limites[o * CAN + g * 3 + c] = topo[o * CAN + g * 3 + c];
                }
            }
        }
        return true;
    }

    private static void medir(KeyframeStack<Keyframe<IValue>> clipe, double[] topo, boolean[] viu,
                              int osso, int grupo) {
        if (clipe == null) return;
        for (int eixo = 0; eixo < 3; eixo++) {
            List<Keyframe<IValue>> quadros = eixo == 0 ? clipe.xKeyframes() : eixo == 1 ? clipe.yKeyframes() : clipe.zKeyframes();
            if (quadros == null || quadros.isEmpty()) continue;
            viu[osso * 3 + grupo] = true;
            // Offset within the bone's nine channels; grupo 1 with eixo 2 is channel 5, position
            // z.
            int can = (grupo * 3) + eixo;
            for (Keyframe<IValue> quadro : quadros) {
                double dur = quadro.length();
                // Instant keyframes are skipped because their rate would be unbounded; otherwise a
                // change of 10 over 5 ticks yields 10 / 0.25 = 40 per second.
                if (dur <= 1e-6) continue;
                double rateSec;
                try {
                    // duracao em ticks -> taxa por segundo
                    rateSec = Math.abs(quadro.endValue().get() - quadro.startValue().get()) / (dur / 20.0);
                } catch (RuntimeException varNaoResolve) {
                    // A keyframe whose values cannot be evaluated here is skipped rather than
                    // failing the whole measurement.
                    continue;
                }
                if (!Double.isFinite(rateSec)) continue;
                if (rateSec > topo[osso * CAN + can]) topo[osso * CAN + can] = rateSec;
            }
        }
    }

    /**
     * le a pose atual dos ossos, suaviza pelo estado dado e escreve de volta.
     */
    public void suavizar(Estado estadoCanal, double duracao, double alvoT) {
        int canais = ossos.length * CAN;
        // With no bones, or before preparar has run, the model is left untouched.
        if (canais == 0) return;
        long nanos = BossQuadro.nanos();

        // A new Pose is made whenever the channel count no longer matches, and the time and limit
        // version are cleared so the steps below reseed both.
        if (estadoCanal.pose == null || estadoCanal.pose.canais() != canais) {
            estadoCanal.pose = new Pose(canais);
            estadoCanal.nanos = Long.MIN_VALUE;
            estadoCanal.versaoLimites = -1;
        }
        Pose estado = estadoCanal.pose;
        // Limits are copied into the Pose only when preparar has rebuilt since this Estado last
        // took them.
        if (estadoCanal.versaoLimites != versao) {
            for (int o = 0; o < ossos.length; o++) {
                for (int g = 0; g < 3; g++) {
                    estado.canal(o * CAN + g, Pose.ROT, limites[o * CAN + g]);
                    estado.canal(o * CAN + 3 + g, Pose.POS, limites[o * CAN + 3 + g]);
                    estado.canal(o * CAN + 6 + g, Pose.ESC, limites[o * CAN + 6 + g]);
                }
            }
            estadoCanal.versaoLimites = versao;
        }
        // The first frame gets a NaN dt, which makes Pose.quadro reseed on the target.
        double dt = estadoCanal.nanos == Long.MIN_VALUE ? Double.NaN : (nanos - estadoCanal.nanos) / 1e9;
        estadoCanal.nanos = nanos;

        for (int o = 0; o < ossos.length; o++) {
            CoreGeoBone osso = ossos[o];
            int b = o * CAN;
            pose[b] = osso.getRotX();
            pose[b + 1] = osso.getRotY();
            pose[b + 2] = osso.getRotZ();
            pose[b + 3] = osso.getPosX();
            pose[b + 4] = osso.getPosY();
            pose[b + 5] = osso.getPosZ();
            pose[b + 6] = osso.getScaleX();
            pose[b + 7] = osso.getScaleY();
            pose[b + 8] = osso.getScaleZ();
        }
        // Smoothing uses the tighter folgaJanela while the clip window is open.
        estado.quadro(pose, dt, duracao, alvoT, estadoCanal.naJanela(nanos));
        for (int o = 0; o < ossos.length; o++) {
            CoreGeoBone osso = ossos[o];
            int b = o * CAN;
            // Values go back as floats, so the double history in Pose keeps more precision than
            // the bones do.
            osso.setRotX((float) pose[b]);
            osso.setRotY((float) pose[b + 1]);
            osso.setRotZ((float) pose[b + 2]);
            osso.setPosX((float) pose[b + 3]);
            osso.setPosY((float) pose[b + 4]);
            osso.setPosZ((float) pose[b + 5]);
            osso.setScaleX((float) pose[b + 6]);
            osso.setScaleY((float) pose[b + 7]);
            osso.setScaleZ((float) pose[b + 8]);
        }
    }
}

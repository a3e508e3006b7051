package com.dragonminez.champions.bosses.coro.suave;

import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.eliotlash.mclib.math.IValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.object.BakedAnimations;

/**
 * Passa a pose de cada osso pelo filtro inercial: le rotacao, posicao e escala dos ossos,
 * suaviza com {@link PoseInercial} e escreve o resultado de volta.
 *
 * O limite de cada canal vem da propria animacao (medirLimites).
 */
public final class OssosInerciais {
    /** Canais por osso: rotacao xyz, posicao xyz, escala xyz. */
    public static final int CAN = 9;

    /** Limite padrao por canal, usado quando a animacao nao tem curva para ele. */
    public double semClipeRot = Math.toRadians(240);
    /**
     * Units follow medir: values per second, where a second is 20 ticks.
     */
    public double semClipePos = 600;
    public double semClipeEsc = 6;

    /**
     * The order of this array fixes each bone's block of CAN slots.
     */
    private CoreGeoBone[] ossos = new CoreGeoBone[0];
    /** [osso][rot,pos,esc][xyz]: o ritmo maximo que a animacao pede. */
    private double[] limites = new double[0];

    private final Map<String, Integer> indice = new HashMap<>();
    private ResourceLocation arquivo;
    private boolean comLimites;
    private int versao;

    // Scratch de leitura e de escrita, um quadro por vez.
    private double[] pose = new double[0];

    public int ossos() {
        return ossos.length;
    }

    /** Pega a lista de ossos do processador; so refaz quando os ossos ou o arquivo mudam. */
    public void preparar(AnimationProcessor<?> processador, ResourceLocation adereco) {
        Collection<CoreGeoBone> registrados = processador.getRegisteredBones();
        int n = registrados.size();
        // Only the first bone's identity is checked. While comLimites is false the arrays are
        // rebuilt on every call until the animations can be read.
        boolean mesmo = n == ossos.length
                && n > 0
                && processador.getBone(ossos[0].getName()) == ossos[0]
                && Objects.equals(adereco, arquivo)
                && comLimites;
        if (mesmo) return;

        // indice maps bone names to their position in this array. medirLimites needs that mapping
        // to place curves.
        ossos = registrados.toArray(new CoreGeoBone[0]);
        indice.clear();
        for (int i = 0; i < ossos.length; i++) indice.put(ossos[i].getName(), i);

        limites = new double[ossos.length * CAN];
        pose = new double[ossos.length * CAN];
        arquivo = adereco;
        comLimites = medirLimites(adereco);
        // Bumping versao makes each PoseEstado push the new limits into its monitor on its next
        // suavizar.
        versao++;
    }

    /**
     * Le da animacao o maior ritmo por osso e por canal. Canais sem curva ficam com o
     * limite padrao.
     *
     * Devolve false quando as animacoes do arquivo ainda nao podem ser lidas.
     */
    private boolean medirLimites(ResourceLocation adereco) {
        for (int i = 0; i < ossos.length; i++) {
            for (int c = 0; c < 3; c++) {
                // Defaults go in first, so bones and groups without curves keep them.
                limites[i * CAN + c] = semClipeRot;
                limites[i * CAN + 3 + c] = semClipePos;
                limites[i * CAN + 6 + c] = semClipeEsc;
            }
        }
        // With no file only the defaults apply, and the limits count as measured.
        if (adereco == null) return true;
        BakedAnimations brutos;
        try {
            brutos = GeckoLibCache.getBakedAnimations().get(adereco);
        } catch (RuntimeException ignorado) {
            return false;
        }
        // The cache has no entry yet. Returning false makes preparar try again on the next call.
        if (brutos == null) return false;

        // Holds measured rates per second, laid out like limites and starting at 0.
        double[] milimetros = new double[ossos.length * CAN];
        boolean[] curvou = new boolean[ossos.length * 3];
        for (Animation animacao : brutos.animations().values()) {
            for (BoneAnimation canal : animacao.boneAnimations()) {
                Integer o = indice.get(canal.boneName());
                if (o == null) continue;
                medir(canal.rotationKeyFrames(), milimetros, curvou, o, 0);
                medir(canal.positionKeyFrames(), milimetros, curvou, o, 1);
                medir(canal.scaleKeyFrames(), milimetros, curvou, o, 2);
            }
        }
        for (int o = 0; o < ossos.length; o++) {
            for (int g = 0; g < 3; g++) {
                // A group with any keyframed axis takes measured values for all three axes. An
                // axis with no usable keyframe gets 0, which PoseInercial.canal raises to the type
                // minimum.
                if (!curvou[o * 3 + g]) continue;
                for (int c = 0; c < 3; c++) {
                    limites[o * CAN + g * 3 + c] = milimetros[o * CAN + g * 3 + c];
                }
            }
        }
        return true;
    }

    /**
     * Para cada eixo do grupo, guarda o maior ritmo entre keyframes: a diferenca entre o
     * valor final e o inicial dividida pela duracao em segundos (ticks / 20).
     */
    private static void medir(
            KeyframeStack<Keyframe<IValue>> pilha, double[] milimetros, boolean[] curvou,
            int osso, int grupo) {
        if (pilha == null) return;
        for (int c = 0; c < 3; c++) {
            List<Keyframe<IValue>> quadros = c == 0 ? pilha.xKeyframes()
                    : c == 1 ? pilha.yKeyframes() : pilha.zKeyframes();
            if (quadros == null || quadros.isEmpty()) continue;
            curvou[osso * 3 + grupo] = true;
            // Slot layout: bone 2, position y is 2*9 + 3 + 1 = 22.
            int indice = osso * CAN + grupo * 3 + c;
            for (Keyframe<IValue> quadro : quadros) {
                double duracao = quadro.length();
                // The negated test also skips NaN and zero lengths.
                if (!(duracao > 1e-6)) continue;
                double velocidade;
                try {
                    // Going from 0 to 1.5 over 10 ticks (0.5 s) gives a rate of 3 per second.
                    velocidade = Math.abs(quadro.endValue().get() - quadro.startValue().get())
                            / (duracao / 20.0);
                } catch (RuntimeException ignorado) {
                    continue;
                }
                if (Double.isFinite(velocidade) && velocidade > milimetros[indice]) {
                    milimetros[indice] = velocidade;
                }
            }
        }
    }

    /** Suaviza a pose atual dos ossos pelo monitor do estado e escreve o resultado nos ossos. */
    public void suavizar(PoseEstado estado, double duracaoMundo, double teto) {
        int n = ossos.length * CAN;
        if (n == 0) return;
        long agora = BossQuadro.nanos();

        // A fresh monitor with nanos reset makes dt NaN, so its first frame starts over without
        // smoothing.
        if (estado.pose == null || estado.pose.canais() != n) {
            estado.pose = new PoseInercial(n);
            estado.nanos = Long.MIN_VALUE;
        }
        PoseInercial monitor = estado.pose;
        if (estado.versaoLimites != versao) {
            for (int o = 0; o < ossos.length; o++) {
                for (int c = 0; c < 3; c++) {
                    monitor.canal(o * CAN + c, PoseInercial.ROT, limites[o * CAN + c]);
                    monitor.canal(o * CAN + 3 + c, PoseInercial.POS, limites[o * CAN + 3 + c]);
                    monitor.canal(o * CAN + 6 + c, PoseInercial.ESC, limites[o * CAN + 6 + c]);
                }
            }
            estado.versaoLimites = versao;
        }

        // NaN on the first frame makes quadro restart, because !(NaN <= dtCorte) is true.
        double dt = estado.nanos == Long.MIN_VALUE ? Double.NaN : (agora - estado.nanos) / 1e9;
        estado.nanos = agora;

        for (int o = 0; o < ossos.length; o++) {
            CoreGeoBone dono = ossos[o];
            int c = o * CAN;
            pose[c] = dono.getRotX();
            pose[c + 1] = dono.getRotY();
            pose[c + 2] = dono.getRotZ();
            pose[c + 3] = dono.getPosX();
            pose[c + 4] = dono.getPosY();
            pose[c + 5] = dono.getPosZ();
            pose[c + 6] = dono.getScaleX();
            pose[c + 7] = dono.getScaleY();
            pose[c + 8] = dono.getScaleZ();
        }

        // pose goes in as the target and comes out holding the shown values, in place.
        monitor.quadro(pose, dt, duracaoMundo, teto, estado.naJanela(agora));

        for (int o = 0; o < ossos.length; o++) {
            CoreGeoBone dono = ossos[o];
            int c = o * CAN;
            dono.setRotX((float) pose[c]);
            dono.setRotY((float) pose[c + 1]);
            dono.setRotZ((float) pose[c + 2]);
            dono.setPosX((float) pose[c + 3]);
            dono.setPosY((float) pose[c + 4]);
            dono.setPosZ((float) pose[c + 5]);
            dono.setScaleX((float) pose[c + 6]);
            dono.setScaleY((float) pose[c + 7]);
            dono.setScaleZ((float) pose[c + 8]);
        }
    }

    /** Limpa as marcas de mudanca de estado de todos os ossos. */
    public void fechar() {
        for (CoreGeoBone dono : ossos) dono.resetStateChanges();
    }
}

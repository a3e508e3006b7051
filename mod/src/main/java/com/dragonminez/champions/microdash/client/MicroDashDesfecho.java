package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.client.animation.AnimationCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoModel;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.AnimationPointQueue;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Camada do desfecho do {@code micro_dash} sobre o golpe por baixo.
 * <p>
 * Amostra o clipe do desfecho neste controller e mistura a rotação/posição dele nas
 * {@code BoneAnimationQueue}s do frame base, com peso {@code pesoDoPasso}. As rotações são corrigidas
 * por voltas inteiras (2π) medidas contra o fim do desfecho. Os instantâneos dos ossos tocados viram
 * cópias com a pose pura do clipe base.
 */
public final class MicroDashDesfecho<T extends GeoAnimatable> extends AnimationController<T> {

    /**
     * Full turn in radians (2π); rotations are unwound by whole multiples of this.
     */
    static final double VOLTA = 6.283185307179586;

    // Índices da tupla de cada osso.
    static final int RX = 0;
    /**
     * Tuple layout: 0..2 rotation X/Y/Z, 3..5 position X/Y/Z, 6 and 7 are 1.0 when rotation or
     * position was present, 8 slots in all.
     */
    static final int PX = 3;
    static final int TEM_R = 6;
    static final int TEM_P = 7;
    static final int TAM = 8;

    /**
     * Read by tocar during process, so it must be set before every sampling run.
     */
    private String clipe;
    private double tempo;

    // Janela do desfecho atual.
    private double id = Double.NaN;
    private double tempoIni;      // tempo do clipe no início desta janela
    private float relogioIni;     // FightClock.now() quando esta janela do desfecho começou
    private boolean misturou;

    private final Map<String, double[]> fim = new HashMap<>();      // amostra do fim do desfecho por osso
    private final Map<String, double[]> voltas = new HashMap<>();   // referência de revolta por osso
    private final Map<String, double[]> pura = new HashMap<>();     // por osso: rotação/posição do clipe base
    private final Map<String, BoneSnapshot> copias = new HashMap<>();
    private final Map<String, BoneSnapshot> mistura = new HashMap<>();
    // Buffers reutilizados (caminho quente).
    private final double[] corrente = new double[TAM], base = new double[TAM];

    public MicroDashDesfecho(T animatavel) {
        super(animatavel, "md1_desfecho", 0, MicroDashDesfecho::tocar);
    }

    private static <A extends GeoAnimatable> PlayState tocar(AnimationState<A> state) {
        // Only this controller's clip is used; when the state holds another controller, or clipe
        // is null, this returns STOP and sampling fails.
        String nome = state.getController() instanceof MicroDashDesfecho<?> c ? c.clipe : null;
        return nome == null ? PlayState.STOP : state.setAndContinue(AnimationCache.getPlayAndHold(nome));
    }

    @Override
    protected double adjustTick(final double tick) {
        double relogio = super.adjustTick(tick);
        State estado = getAnimationState();
        // While an animation is loaded, the clip is sampled at the time chosen by amostrar instead
        // of the real tick; negative times clamp to 0.
        return (estado == State.RUNNING || estado == State.PAUSED) && currentAnimation != null ? Math.max(0.0, this.tempo) : relogio;
    }

    /**
     * Devolve os instantâneos com as cópias misturadas quando a camada está ativa; senão os originais.
     */
    public Map<String, BoneSnapshot> instantaneos(final Map<String, BoneSnapshot> snapshots) {
        // The blended copies are only served while this frame blended, some bone was recorded and
        // the step still has weight.
        if (this.misturou && snapshots != null && !this.pura.isEmpty()
                && MicroDashPostura.pesoDoPasso(this.animatable) > 0.0F) {
            return mesclar(snapshots);
        }
        return snapshots;
    }

    /**
     * The returned map is reused and refilled on each call, so it is only valid until the next
     * call.
     */
    Map<String, BoneSnapshot> mesclar(final Map<String, BoneSnapshot> snapshots) {
        this.mistura.clear();
        this.mistura.putAll(snapshots);
        for (Map.Entry<String, double[]> par : this.pura.entrySet()) {
            double[] pur = par.getValue();
            BoneSnapshot original = snapshots.get(par.getKey());
            // Bones whose flags were reset this frame keep their original snapshot.
            if (original == null || original.getBone() == null || (pur[TEM_R] == 0.0D && pur[TEM_P] == 0.0D)) continue;
            BoneSnapshot copia = this.copias.get(par.getKey());
            // A copy is reused per bone name until the snapshot points at a different bone object.
            if (copia == null || copia.getBone() != original.getBone()) {
                copia = BoneSnapshot.copy(original);
                this.copias.put(par.getKey(), copia);
            }
            BoneSnapshot inicial = original.getBone().getInitialSnapshot();
            copia.updateScale(original.getScaleX(), original.getScaleY(), original.getScaleZ());
            if (pur[TEM_R] > 0.0D) {
                // The stored rotation is the base clip's queue value, so the bone's initial
                // rotation is added back; the offset below is used as is.
                copia.updateRotation((float) pur[RX] + inicial.getRotX(),
                        (float) pur[RX + 1] + inicial.getRotY(), (float) pur[RX + 2] + inicial.getRotZ());
            } else {
                copia.updateRotation(original.getRotX(), original.getRotY(), original.getRotZ());
            }
            if (pur[TEM_P] > 0.0D) {
                copia.updateOffset((float) pur[PX], (float) pur[PX + 1], (float) pur[PX + 2]);
            } else {
                copia.updateOffset(original.getOffsetX(), original.getOffsetY(), original.getOffsetZ());
            }
            this.mistura.put(par.getKey(), copia);
        }
        return this.mistura;
    }

    /**
     * Aplica a camada do desfecho sobre as filas do frame base, misturada por {@code pesoDoPasso}.
     */
    public void depoisDoBase(final CoreGeoModel<T> modelo, final AnimationState<T> state,
                             final Map<String, CoreGeoBone> geoBones, final Map<String, BoneSnapshot> baseSnapshots,
                             final double tickOffset, final boolean crash, final String clipeClima,
                             final double tempoClima, final boolean climaRodou,
                             final Map<String, BoneAnimationQueue> boneAnimationQueues, final EasingType easeElenco) {
        float peso = MicroDashPostura.pesoDoPasso(this.animatable);
        String animacao = MicroDashPostura.clipeDoDesfecho(this.animatable);
        // Sem passo ativo: esquece a camada e deixa o base intocado.
        if (!(peso > 0.0F) || !climaRodou || animacao == null || boneAnimationQueues == null || modelo == null || state == null) {
            this.zerar();
            return;
        }
        double inicio = MicroDashPostura.inicioDoDesfecho(this.animatable);
        float agora = FightClock.now();
        double relogioFim = Double.NaN;
        if (inicio != this.id || !animacao.equals(this.clipe)) {
            // Nova janela: ancora no tempo do clipe base se for o mesmo clipe, senão no tempo do desfecho.
            this.id = inicio;
            // Reusing the base clip's time only makes sense when the outcome clip is the same one;
            // a non-finite fallback becomes 0.
            double tempoFresco = Double.isFinite(tempoClima) && animacao.equals(clipeClima)
                    ? tempoClima : MicroDashPostura.tempoDoDesfecho(this.animatable);
            this.tempoIni = Double.isFinite(tempoFresco) ? tempoFresco : 0.0D;
            this.relogioIni = agora;
            
            // Tempo em que o desfecho acaba.
            relogioFim = this.tempoIni + MicroDashPostura.restanteDoDesfecho(this.animatable);
        }
        
        // Converte o relógio da luta no tempo do clipe.
        double tempoClip = this.tempoIni + (agora - this.relogioIni);
        
        boolean misturou = quadro(
                modelo, state, geoBones, baseSnapshots, tickOffset, crash, 
                animacao, tempoClip, relogioFim, 
                peso, boneAnimationQueues, easeElenco);
                
        if (misturou) {
            this.misturou = true;
        } else {
            this.zerar();
        }
    }

    private void zerar() {
        this.misturou = false;
        this.id = Double.NaN;
        this.clipe = null;
    }

    /**
     * Amostra o desfecho no tempo atual e mistura nas filas do frame. Numa nova janela, amostra antes o
     * fim do desfecho para a referência de voltas.
     */
    boolean quadro(final CoreGeoModel<T> model, final AnimationState<T> state,
                   final Map<String, CoreGeoBone> geoBones, final Map<String, BoneSnapshot> baseSnapshots,
                   final double tickOffset, final boolean crash,
                   final String clipe, final double tempoClip, final double tempoFim, final float pesoDoPasso,
                   final Map<String, BoneAnimationQueue> queues, final EasingType easeElenco) {
        // A finite end marks a new window; a clip change since the last frame also forces the end
        // sample.
        boolean trocou = Double.isFinite(tempoFim) || !clipe.equals(this.clipe);

        this.clipe = clipe;

        if (trocou) {
            double tempoAvaliar = Double.isFinite(tempoFim) ? tempoFim : tempoClip;
            if (!amostrar(model, state, geoBones, baseSnapshots, tickOffset, crash, tempoAvaliar)) {
                return false;
            }
            // Keeps the end-of-outcome pose, only for bones with rotation or position, as the
            // reference for measuring turns.
            ler(this.boneAnimationQueues, this.overrideEasingTypeFunction.apply(this.animatable), fim);
        }

        if (!amostrar(model, state, geoBones, baseSnapshots, tickOffset, crash, tempoClip)) {
            return false;
        }
        misturar(queues, easeElenco, pesoDoPasso, trocou);
        return true;
    }

    /**
     * Roda {@code process} deste controller no {@code tempo} dado, restaurando o controller do estado ao
     * sair. Devolve se o controller tocou ESTE clipe.
     */
    private boolean amostrar(final CoreGeoModel<T> model, final AnimationState<T> state,
                             final Map<String, CoreGeoBone> ossosAtivos, final Map<String, BoneSnapshot> baseSnapshots,
                             final double tickOffset, final boolean crash, final double tempo) {
        this.tempo = tempo;
        AnimationController<T> anterior = state.getController();
        // tocar reads the clip from the state's controller, so this one must be installed while
        // process runs; finally puts the previous one back.
        state.withController(this);
        try {
            // Um process pode só transicionar o estado; as voltas seguintes tocam a animação.
            for (int i = 0; i < 3; i++) {
                process(model, state, ossosAtivos, baseSnapshots, tickOffset, crash);
                State estado = getAnimationState();
                if (estado == State.STOPPED) return false;
                if ((estado == State.RUNNING || estado == State.PAUSED) && this.currentAnimation != null) {
                    // Playing some other clip, such as a leftover one, counts as failure.
                    return this.clipe.equals(this.currentAnimation.animation().name());
                }
            }
            return false;
        } catch (RuntimeException naoEsperado) {
            return false;
        } finally {
            state.withController(anterior);
        }
    }

    /**
     * Mistura a amostra do desfecho sobre as {@code BoneAnimationQueue}s do frame e guarda a pose pura do
     * clipe base de cada osso tocado.
     */
    private void misturar(final Map<String, BoneAnimationQueue> queues, final EasingType easeElenco, final float pesoDoPasso, final boolean slide) {
        EasingType easeBase = this.overrideEasingTypeFunction.apply(this.animatable);
        // Flags are cleared so bones not touched this frame are skipped by mesclar.
        for (double[] a : this.pura.values()) {
            a[TEM_R] = 0.0D;
            a[TEM_P] = 0.0D;
        }
        if (slide) {
            // Nova janela: as voltas são medidas de novo contra a fatia `fim`.
            this.voltas.clear();
        }
        for (Map.Entry<String, BoneAnimationQueue> par : queues.entrySet()) {
            BoneAnimationQueue olho = par.getValue();
            if (olho == null) continue;
            String osso = par.getKey();
            ler(olho, easeElenco, this.corrente);    // clipe base
            // A missing queue reads as all zeros, so the layer then blends toward 0.
            ler(this.boneAnimationQueues.get(osso), easeBase, base); // amostra do desfecho

            boolean rAtiva = this.corrente[TEM_R] > 0.0D || base[TEM_R] > 0.0D;
            boolean pAtiva = this.corrente[TEM_P] > 0.0D || base[TEM_P] > 0.0D;
            if (!rAtiva && !pAtiva) continue;

            double[] volta = this.voltas.get(osso);
            if (volta == null) {
                volta = new double[3];
                // Voltas inteiras entre o fim do desfecho e a rotação atual do clipe base.
                double[] antes = this.fim.get(osso); 
                if (antes != null && antes[TEM_R] > 0.0D) {
                    for (int eixo = 0; eixo < 3; eixo++) {
                        // Example: end rotation 6.5, base 0.2 gives rint(6.3/6.283) = 1 turn, so
                        // 6.5 is treated as about 0.217.
                        volta[eixo] = voltas(antes[RX + eixo], this.corrente[RX + eixo]);
                    }
                }
                this.voltas.put(osso, volta);
            }
            
            double[] pur = this.pura.computeIfAbsent(osso, k -> new double[TAM]);

            if (rAtiva) {
                for (int eixo = 0; eixo < 3; eixo++) {
                    // The pure base pose is saved before the queues are overwritten with the
                    // blend.
                    pur[RX + eixo] = this.corrente[RX + eixo];
                }
                pur[TEM_R] = 1.0D;
				por(olho.rotationXQueue(), angulo(this.corrente[0], base[0], volta[0], pesoDoPasso));
				por(olho.rotationYQueue(), angulo(this.corrente[1], base[1], volta[1], pesoDoPasso));
				por(olho.rotationZQueue(), angulo(this.corrente[2], base[2], volta[2], pesoDoPasso));
            }
			
            if (pAtiva) {
                for (int eixo = 0; eixo < 3; eixo++) {
                    pur[PX + eixo] = this.corrente[PX + eixo];
                }
                pur[TEM_P] = 1.0D;
				por(olho.positionXQueue(), linear(this.corrente[3], base[3], pesoDoPasso));
				por(olho.positionYQueue(), linear(this.corrente[4], base[4], pesoDoPasso));
				por(olho.positionZQueue(), linear(this.corrente[5], base[5], pesoDoPasso));
            }
        }
    }

    // Número inteiro de voltas (2π) entre os dois ângulos; 0 se não for finito.
    static double voltas(final double absoluto, final double referencia) {
        // Math.rint rounds halves to the even integer; NaN or infinite inputs give 0 turns.
        double volta = Math.rint((absoluto - referencia) / VOLTA);
        return Double.isFinite(volta) ? volta : 0.0D;
    }

    // Interpolação linear do ângulo base até o alvo descontadas as voltas.
    static double angulo(final double base, final double alvo, final double voltas, final double peso) {
        // Example: base 0.2, target 6.5, 1 turn, weight 0.5 gives 0.2 + (0.217 - 0.2) * 0.5 ≈
        // 0.2085.
        return base + ((alvo - voltas * VOLTA) - base) * peso;
    }

    static double linear(final double base, final double alvo, final double peso) {
        return base + (alvo - base) * peso;
    }

    private static void ler(final Map<String, BoneAnimationQueue> filas, final EasingType easeElenco,
                            final Map<String, double[]> destino) {
        destino.clear();
        for (Map.Entry<String, BoneAnimationQueue> par : filas.entrySet()) {
            // A new array per bone is needed because the arrays are kept in the destination map.
            double[] estado = new double[TAM];
            ler(par.getValue(), easeElenco, estado);
            // Só guarda os ossos com rotação ou posição.
            if (estado[TEM_R] > 0.0D || estado[TEM_P] > 0.0D) {
                destino.put(par.getKey(), estado);
            }
        }
    }

    private static void ler(final BoneAnimationQueue olho, final EasingType easeElenco, final double[] saida) {
        Arrays.fill(saida, 0.0D);
        if (olho == null) return;
        AnimationPoint rx = olho.rotationXQueue().peek();
        AnimationPoint ry = olho.rotationYQueue().peek();
        AnimationPoint rz = olho.rotationZQueue().peek();
        AnimationPoint px = olho.positionXQueue().peek();
        AnimationPoint py = olho.positionYQueue().peek();
        AnimationPoint pz = olho.positionZQueue().peek();
        // A channel counts only when all three axes have a point; otherwise its values and flag
        // stay 0.
        if (rx != null && ry != null && rz != null) {
            saida[RX] = EasingType.lerpWithOverride(rx, easeElenco);
            saida[RX + 1] = EasingType.lerpWithOverride(ry, easeElenco);
            saida[RX + 2] = EasingType.lerpWithOverride(rz, easeElenco);
            saida[TEM_R] = 1.0D;
        }
        if (px != null && py != null && pz != null) {
            saida[PX] = EasingType.lerpWithOverride(px, easeElenco);
            saida[PX + 1] = EasingType.lerpWithOverride(py, easeElenco);
            saida[PX + 2] = EasingType.lerpWithOverride(pz, easeElenco);
            saida[TEM_P] = 1.0D;
        }
    }

    // Troca a fila por um único ponto constante com o valor dado.
    private static void por(final AnimationPointQueue fila, final double alvo) {
        fila.clear();
        // Start and end values are equal, so the point yields the target whatever the easing.
        fila.add(new AnimationPoint(null, 0.0D, 0.0D, alvo, alvo));
    }
}

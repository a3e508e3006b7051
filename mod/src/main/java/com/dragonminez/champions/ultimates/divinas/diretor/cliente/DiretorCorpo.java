/*
 * Adds per-entity offsets to GeckoLib bone rotations and positions whenever an animation is
 * processed. Overlay clips on a scene body are sampled and summed, then arm and head bones are
 * turned toward target directions from the current frame. Every value written is recorded per
 * entity id in ESCRITOS. On the next call, the old offset is taken back out of any bone that was
 * not re-posed in between, so offsets do not pile up. sobrepor resolves the entity's view, and
 * sobrepor0 collects, applies and records the offsets, using somar for clips and apontar for
 * aiming.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.Encontro;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.ClipesGeo;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;

public final class DiretorCorpo {

    private DiretorCorpo() { }

    // Per entity id: bone values written last time (0..5) and the offsets that were added to them (6..11).
    private static final Map<Integer, Map<String, float[]>> ESCRITOS = new HashMap<>();

    /**
     * Only re-arms the failure warning; recorded offsets in ESCRITOS stay.
     */
    static void limpar() {
        avisou = false;
    }

    private static boolean avisou;

    /**
     * Shared all-zero offset for bones with nothing to add; sobrepor0 compares against it by
     * identity, so it must never be written.
     */
    private static final float[] ZERO = new float[6];

    /**
     * Entities without a view still run, with no body, while anything is recorded, so offsets left
     * on their bones from earlier frames get removed.
     */
    public static void sobrepor(Entity alvo, AnimationProcessor<?> processador, float parcial) {
        if (alvo == null || processador == null) {
            return;
        }
        try {
            DiretorCliente.Vista vista = DiretorCliente.daEntidade(alvo);
            if (vista != null) {
                DiretorCliente.na(vista, v -> {
                    sobrepor0(alvo, processador, parcial, DiretorCliente.corpos().quem(alvo));
                    return null;
                });
            } else if (!ESCRITOS.isEmpty()) {
                sobrepor0(alvo, processador, parcial, null);
            }
        } catch (RuntimeException e) {
            if (!avisou) {
                DiretorCliente.falha("o clipe somado", e);
            }
            avisou = true;
        }
    }

    /**
     * With a null quem no new offsets are built, so only bones recorded last time are visited and
     * restored.
     */
    private static void sobrepor0(Entity alvo, AnimationProcessor<?> processador, float parcial, Quem quem) {
        Map<String, float[]> antigos = ESCRITOS.get(alvo.m_19879_());

        Map<String, float[]> somados = null;
        if (quem != null) {
            Quadro quadro = DiretorCliente.quadro(parcial);
            if (quadro != null) {
                for (Quadro.Sobreposto aplicado : quadro.corpo().sobrepostos()) {
                    if (aplicado.quem() != quem) {
                        continue;
                    }
                    ClipesGeo.Clipe clipe = Recursos.clipeDoCorpo(aplicado.clipe());
                    if (clipe == null) {
                        continue;
                    }
                    if (somados == null) {
                        somados = new HashMap<>();
                    }
                    // The time is tc divided by 20, so a tc of 30 samples the clip at 1.5.
                    somar(clipe, aplicado.tc() / 20.0, (float) aplicado.peso(), somados);
                }
            }
        }
        List<Quadro.Braco> bracos = List.of();
        Quadro.Olhar olhar = null;
        if (quem != null && DiretorCliente.comCorpos()) {
            Quadro quadro = DiretorCliente.quadro(parcial);
            if (quadro != null) {
                bracos = quadro.corpo().bracos();
                olhar = quadro.corpo().olhar(quem);
            }
        }
        if (olhar != null) {
            if (somados == null) {
                somados = new HashMap<>();
            }
            // Head and arm entries start as zero offsets so the bone is visited below and has a
            // record for apontar to update.
            somados.computeIfAbsent("head", ignorado -> new float[6]);
        }
        for (Quadro.Braco braco : bracos) {
            if (braco.quem() != quem) {
                continue;
            }
            if (somados == null) {
                somados = new HashMap<>();
            }
            somados.computeIfAbsent(braco.direito() ? "right_arm" : "left_arm", ignorado -> new float[6]);
        }
        if (somados == null && antigos == null) {
            return;
        }
        if (somados == null) {
            somados = Map.of();
        }

        // The union includes bones recorded last time but not wanted now: they get their old
        // offset removed and drop out of the record.
        Set<String> nomes = new HashSet<>(somados.keySet());
        if (antigos != null) {
            nomes.addAll(antigos.keySet());
        }
        Map<String, float[]> novos = new HashMap<>();
        for (String nome : nomes) {
            CoreGeoBone osso = processador.getBone(nome);
            if (osso == null) {
                continue;
            }
            float[] extra = somados.getOrDefault(nome, ZERO);
            float[] jaPusemos = antigos == null ? null : antigos.get(nome);
            float[] atual = {osso.getRotX(), osso.getRotY(), osso.getRotZ(),
                    osso.getPosX(), osso.getPosY(), osso.getPosZ()};
            if (jaPusemos != null) {
                // Bone still holds what we wrote last time: take our old offset back out before adding again.
                boolean semOutro = true;
                for (int k = 0; k < 6; k++) {
                    semOutro &= atual[k] == jaPusemos[k];
                }
                // If any value differs, something re-posed the bone, and its current value becomes
                // the base. For example, after writing rotX 0.5 with offset 0.3, reading 0.5 gives
                // base 0.2, while reading 0.1 keeps 0.1.
                if (semOutro) {
                    for (int k = 0; k < 6; k++) {
                        atual[k] -= jaPusemos[6 + k];
                    }
                }
            }
            osso.setRotX(atual[0] + extra[0]);
            osso.setRotY(atual[1] + extra[1]);
            osso.setRotZ(atual[2] + extra[2]);
            osso.setPosX(atual[3] + extra[3]);
            osso.setPosY(atual[4] + extra[4]);
            osso.setPosZ(atual[5] + extra[5]);
            // Records hold the values just written (0..5) and the offset inside them (6..11); a
            // bone that was only reset is not recorded.
            if (extra != ZERO) {
                novos.put(nome, new float[]{
                        osso.getRotX(), osso.getRotY(), osso.getRotZ(),
                        osso.getPosX(), osso.getPosY(), osso.getPosZ(),
                        extra[0], extra[1], extra[2], extra[3], extra[4], extra[5]});
            }
        }
        // Aiming runs after the additive pass, so it starts from a pose that already includes clip
        // offsets.
        for (Quadro.Braco braco : bracos) {
            if (braco.quem() != quem) {
                continue;
            }
            String osso = braco.direito() ? "right_arm" : "left_arm";
            apontar(quem, osso, new Vector3f(braco.direito() ? 1f : -1f, -10f, 0f),
                    braco.direcao(), braco.peso(), processador, novos);
        }
        if (olhar != null) {
            apontar(quem, "head", new Vector3f(0f, 0f, -1f), olhar.direcao(), olhar.peso(), processador, novos);
        }

        // Removing empty entries lets sobrepor skip unviewed entities once the map is empty.
        if (novos.isEmpty()) {
            ESCRITOS.remove(alvo.m_19879_());
        } else {
            ESCRITOS.put(alvo.m_19879_(), novos);
        }
    }

    /**
     * Turns one bone so that its local axis eixo moves toward the world direction alvo by weight
     * peso, then adds the change to the bone's record; it does nothing without a record from the
     * additive pass.
     */
    private static void apontar(Quem quem, String nome, Vector3f eixo, Vec3 alvo,
                                double peso, AnimationProcessor<?> processador, Map<String, float[]> novos) {
        CoreGeoBone osso = processador.getBone(nome);
        float[] antigos = novos.get(nome);
        if (osso == null || antigos == null) {
            return;
        }
        Vec3 frente = DiretorCliente.corpos()
                .frente(quem, DiretorCliente.quadro(DiretorCliente.parcial).t());
        Vec3 direita = Ponto.direita(frente);
        Quaternionf superior = new Quaternionf();
        ArrayDeque<CoreGeoBone> pilha = new ArrayDeque<>();
        // The nearest parent is pushed first, so iteration runs from the topmost ancestor down;
        // the loop stops after 32 ancestors.
        for (CoreGeoBone acima = osso.getParent(); acima != null && pilha.size() < 32; acima = acima.getParent()) {
            pilha.push(acima);
        }
        for (CoreGeoBone acima : pilha) {
            superior.mul(new Quaternionf().rotationZYX(acima.getRotZ(), acima.getRotY(), acima.getRotX()));
        }
        // The target is expressed relative to the body: X along its right vector, Y unchanged, Z
        // the negated component along its facing.
        Vector3f novo = Encontro.giro(superior, osso.getRotX(), osso.getRotY(), osso.getRotZ(), eixo,
                new Vector3f((float) alvo.m_82526_(direita), (float) alvo.f_82480_, (float) -alvo.m_82526_(frente)),
                (float) peso);
        float[] antes = {osso.getRotX(), osso.getRotY(), osso.getRotZ()};
        osso.setRotX(novo.x);
        osso.setRotY(novo.y);
        osso.setRotZ(novo.z);
        antigos[0] = osso.getRotX();
        antigos[1] = osso.getRotY();
        antigos[2] = osso.getRotZ();
        // Adding the change to the stored offset lets the next frame's subtraction undo the aim
        // along with the clip offset.
        antigos[6] += antigos[0] - antes[0];
        antigos[7] += antigos[1] - antes[1];
        antigos[8] += antigos[2] - antes[2];
    }

    /**
     * Samples each bone channel of one clip and adds it, scaled by peso, into somados, so several
     * clips on one body accumulate into the same arrays.
     */
    private static void somar(ClipesGeo.Clipe clipe, double tc, float peso,
                              Map<String, float[]> somados) {
        // Looping clips wrap, so length 2.0 and tc 2.5 give t 0.5. Negative time clamps to 0, and
        // a non-looping clip gets the time as is, even beyond its length.
        double t = clipe.repete() && clipe.comprimento() > 0.0
                ? Math.max(0.0, tc) % clipe.comprimento() : Math.max(0.0, tc);
        float[] valor = new float[3];
        for (Map.Entry<String, ClipesGeo.Canais> osso : clipe.ossos().entrySet()) {
            float[] alvo = somados.computeIfAbsent(osso.getKey(), ignorado -> new float[6]);
            if (osso.getValue().rotacao() != null) {
                osso.getValue().rotacao().em(t, valor);
                // Degrees become radians by π/180, with X and Y subtracted and Z added.
                float g = peso * 0.017453292f;
                alvo[0] -= valor[0] * g;
                alvo[1] -= valor[1] * g;
                alvo[2] += valor[2] * g;
            }
            if (osso.getValue().posicao() != null) {
                osso.getValue().posicao().em(t, valor);
                alvo[3] += valor[0] * peso;
                alvo[4] += valor[1] * peso;
                alvo[5] += valor[2] * peso;
            }
        }
    }
}

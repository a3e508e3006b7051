package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorQueda;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bosses.executor.anim.SomaSegura;
import com.dragonminez.champions.bosses.executor.cliente.anim.Diretor;
import com.dragonminez.champions.bossfight.client.BossQuadro;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

/**
 * Model do Executor: o corpo vem do {@link #CORPO}, com os {@link #CLIPES} como arquivos de reserva.
 * Por cima da animação aplica a pose do {@link Diretor}, o olhar, a máscara/lâminas e a queda.
 */
@OnlyIn(Dist.CLIENT)
public class ExecutorVazioModel extends DBSagaModel<ExecutorVazioEntity> {

    /**
     * Every resource path here lives in the "dragonminez" namespace.
     */
    private static ResourceLocation rl(String path) { return ResourceLocation.fromNamespaceAndPath("dragonminez", path); }

    private static final ResourceLocation CORPO = rl("animations/entity/executor_vazio/corpo.animation.json");
    /**
     * These clips are fallbacks, and FightAnimator.withFiles receives them on every request.
     */
    private static final ResourceLocation[] CLIPES = {
            rl("animations/entity/races/grab.animation.json"),
            rl("animations/entity/races/movement.animation.json"),
            rl("animations/entity/races/ultimate_next.animation.json"),
            rl("animations/entity/races/duelo.animation.json")
    };

    @Override
    public ResourceLocation getAnimationResource(ExecutorVazioEntity animatable) { return CORPO; }
    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(ExecutorVazioEntity animatable) { return FightAnimator.withFiles(CLIPES); }

    // Ossos que a pose do Diretor deixa de fora.
    private static final Predicate<String> FORA_DA_SOBRA = nome -> nome.startsWith("executor_");

    // Grupos de ossos escondidos quando a câmera cai dentro deles; o índice é o grupo consultado
    // em ExecutorCamera.cameraDentro.
    private static final String[][] OSSOS = {
            // pernas e cintura
            {"right_leg", "right_underleg", "right_feet", "left_leg", "left_underleg", "left_feet",
                    "right_tasset", "left_tasset", "tabardo_a", "tabardo_b", "tabardo_c",
                    "cad_cinto_r0", "cad_cinto_r1", "cad_cinto_r2",
                    "cad_cinto_l0", "cad_cinto_l1", "cad_cinto_l2"},
            // tronco, braços e capa
            {"waist", "chest", "right_arm", "right_forearm", "right_hand", "left_arm", "left_forearm", "left_hand",
                    "right_pauldron", "left_pauldron", "capa_1a", "capa_1b", "capa_1c", "capa_2a", "capa_2b", "capa_2c",
                    "capa_3a", "capa_3b", "capa_3c", "capa_4a", "capa_4b", "capa_4c",
                    "right_cad0", "right_cad1", "right_cad2", "right_cad3",
                    "left_cad0", "left_cad1", "left_cad2", "left_cad3"},
            // cabeça e máscara
            {"head", "mask", "mask_e", "mask_c", "mask_d", "mask_l1", "mask_l2", "mask_l3", "olhos"}
    };
    private static final String[] LAMINAS = {"executor_blade_01", "executor_blade_02", "executor_blade_03"};

    // Todos os ossos com regra própria de visibilidade; a queda não os restaura.
    private static final Set<String> LISTADOS = new HashSet<>();
    static {
        // This is built once per class load. A bone in several groups is stored only once.
        for (String[] grupo : OSSOS) for (String osso : grupo) LISTADOS.add(osso);
        for (String lamina : LAMINAS) LISTADOS.add(lamina);
    }

    private final SomaSegura olharY = new SomaSegura();
    private final SomaSegura olharX = new SomaSegura();
    private boolean quedaAplicada;

    /** Cache por nome do osso da faixa vertical dos seus vértices; {@code null} = osso sem cubo. */
    private final Map<String, double[]> extensoes = new HashMap<>();

    @Override
    public void setCustomAnimations(ExecutorVazioEntity entity, long instanceId, AnimationState<ExecutorVazioEntity> animationState) {
        ExecutorCorpoCliente cliente = ExecutorCorpoCliente.de(entity);
        cliente.quadro(entity, animationState.getPartialTick());

        if (entity.getAnimatableInstanceCache().getManagerForId(instanceId).getAnimationControllers().get("executor_corpo") instanceof Diretor diretor) {
            // The Diretor pose is applied before the gaze, so head yaw and pitch are layered over
            // whatever the pose left. FORA_DA_SOBRA keeps every bone named "executor_" out of the
            // pose.
            cliente.pose.aplicar(getAnimationProcessor(), FORA_DA_SOBRA, diretor.trocas(), diretor.trocaDur(), BossQuadro.segundos(), BossQuadro.dt());
        }

        // Olhar: por cima do que já veio.
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        if (head != null) {
            // The angle is negated and converted from degrees. For example, 90 degrees becomes
            // about -1.571 radians.
            head.setRotY(olharY.aplicar(head.getRotY(), -(float) Math.toRadians(cliente.olharYaw())));
            head.setRotX(olharX.aplicar(head.getRotX(), -(float) Math.toRadians(cliente.olharPitch())));
        }

        // Máscara + olhos: as lascas escondem mask_l1 e depois mask_l2/mask_l3; a máscara partida
        // esconde 'mask' e 'olhos' com os filhos; olhosApagados esconde só 'olhos'.
        int lascas = ExecutorFx.lascas;
        boolean mascaraPartida = ExecutorFx.mascaraPartida;
        // Every listed bone gets both hidden flags set on every frame, so nothing carries over
        // from the previous frame.
        for (int i = 0; i < OSSOS.length; i++) {
            // && binds tighter than ||, so cameraNoColo hides only the legs and torso groups,
            // never the head group. cameraDentro applies to every group.
            boolean escondido = ExecutorCamera.cameraDentro(entity, i) || i < 2 && cliente.cameraNoColo();
            for (String nome : OSSOS[i]) {
                // This starts from the camera state, so the mask rules below can only add hiding.
                // They never reveal a bone the camera hid.
                boolean hidden = escondido;
                boolean filhos = false;
                // The checks are in order. The broken-mask check comes before olhosApagados, so a
                // broken mask hides 'olhos' together with its children.
                if (nome.equals("mask_l1")) hidden |= lascas >= 1;
                else if (nome.equals("mask_l2") || nome.equals("mask_l3")) hidden |= lascas >= 2;
                else if (mascaraPartida && (nome.equals("mask") || nome.equals("olhos"))) {
                    hidden = true; filhos = true;
                } else if (nome.equals("olhos") && cliente.olhosApagados()) hidden = true;
                ocultar(nome, hidden, filhos);
            }
        }

        // Lâminas: visíveis conforme ExecutorFx.FORA.
        for (int i = 0; i < LAMINAS.length; i++) ocultar(LAMINAS[i], ExecutorFx.FORA[i], ExecutorFx.FORA[i]);

        // Queda: esconde os ossos cuja faixa já foi apagada; ao terminar, restaura os não listados.
        double quedaU = ExecutorFx.quedaU(ExecutorFx.agora());
        // This runs while the fall is active (quedaU >= 0). It also runs once more on the first
        // frame after it ends, so the bones can be restored.
        if (quedaU >= 0 || quedaAplicada) {
            for (CoreGeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                double[] faixa = extensao(bone);
                if (quedaU >= 0) {
                    // Bones that are already hidden are skipped. Children stay unhidden, so each
                    // child is judged by its own range.
                    if (faixa != null && !bone.isHidden() && ExecutorQueda.apagada(faixa[0], faixa[1], quedaU)) {
                        bone.setHidden(true);
                        bone.setChildrenHidden(false);
                    }
                } else if (!LISTADOS.contains(bone.getName())) {
                    bone.setHidden(false);
                    bone.setChildrenHidden(false);
                }
            }
            // This stays true during the fall. After the restoring frame it becomes false, and the
            // loop stops running.
            quedaAplicada = quedaU >= 0;
        }
    }

    /** Faixa Y (em pixels, posição * 16) do osso, do menor ao maior vértice. {@code null} se o
        osso não tem cubo. Memoizado por nome. */
    private double[] extensao(CoreGeoBone bone) {
        double[] faixa = extensoes.get(bone.getName());
        // containsKey separates a cached null (a bone with no cubes) from a name that has never
        // been computed. get() returns null for both.
        if (faixa == null && !extensoes.containsKey(bone.getName())) {
            // lo and hi start inverted, so a bone with no vertices ends with lo > hi and yields
            // null.
            double lo = 1e9, hi = -1e9;
            if (bone instanceof GeoBone geo) {
                for (GeoCube cubo : geo.getCubes()) for (GeoQuad quad : cubo.quads()) if (quad != null) for (GeoVertex vertice : quad.vertices()) {
                    // A y of 0.25 gives 4 pixels. A single vertex at 0.5 gives the range {8, 8}.
                    double z = vertice.position().y() * 16F;
                    if (z < lo) lo = z;
                    if (z > hi) hi = z;
                }
            }
            faixa = lo > hi ? null : new double[]{lo, hi};
            extensoes.put(bone.getName(), faixa); // guarda também o null, para não recalcular.
        }
        return faixa;
    }

    private void ocultar(String nome, boolean hidden, boolean filhos) {
        CoreGeoBone bone = getAnimationProcessor().getBone(nome);
        // Bones that are missing from the model are ignored, not treated as an error.
        if (bone == null) return;
        bone.setHidden(hidden);
        bone.setChildrenHidden(filhos);
    }
}

/*
 * Places a ki blade at a player's hand during rendering, for the vanilla model, for GeckoLib item
 * bones, and for the Oozaru's arms when its model has no item bone. Each path pushes the pose,
 * builds the hand frame from a grip profile and the third-person display transform of a shared
 * sword stack, then offers the frame to a registered drawing hook. On the GeckoLib paths, if the
 * hook declines, the blade is queued on PlayerEffectQueue and counted in NOVOS, and quadroNovo
 * drains that count one call at a time. The same class holds client input helpers for mining,
 * request mode, base-style clicks and reaction sounds. It also holds a one-time rewrite of the
 * rotation keyframes of the item bones in the combat animation set.
 */
package com.dragonminez.champions.armas.integracao.cliente;

import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.WeaponGripProfile;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.weapon.KiWeaponHelper;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;
import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Ganchos de renderização do cliente que posicionam a lâmina de ki na mão do jogador
 * (modelo vanilla, ossos de item do GeckoLib ou braços do Oozaru).
 */
public final class ArmasMaoCliente {

    private ArmasMaoCliente() {}

    /**
     * Hook for drawing inside an already prepared GeckoLib item-bone frame; returning true stops
     * the built-in queue fallback.
     */
    @FunctionalInterface
    public interface DesenhoKi {
        boolean desenhar(AbstractClientPlayer jogador, PoseStack pose, String tipo, float[] rgb, float parcial, int luz);
    }

    /**
     * Hook for the vanilla-model path; it gets the buffers directly, and its result is returned
     * unchanged by kiNaMaoVanilla.
     */
    @FunctionalInterface
    public interface DesenhoKiMao {
        boolean desenhar(AbstractClientPlayer jogador, PoseStack pose, MultiBufferSource buffers, String tipo, float[] rgb, int luz);
    }

    /**
     * Exact, case-sensitive bone names matched by antesDoItem, foraDaMao and the combat clip
     * rewrite.
     */
    private static final String DIREITA = "right_hand_item";
    private static final String ESQUERDA = "left_hand_item";
    /**
     * Average model scale at or below which escalaDoItem uses the scale as it is; above it, growth
     * is damped.
     */
    private static final float VANILLA = 0.9375F;
    /**
     * Fixed scale applied to the Oozaru arm blade before the grip and display transform.
     */
    private static final float GIGANTE = 3.8F;
    /**
     * Multiplies the square root of the excess over VANILLA; it works out to about 0.0074, so even
     * very large models get a blade only slightly above vanilla size.
     */
    private static final float AMORTECE = 0.012499988F / (float) Math.sqrt(2.862499952316284);
    /**
     * Key used to look up the combat animation set in GeckoLib's baked cache.
     */
    private static final ResourceLocation COMBATE = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/races/combat.animation.json");
    /**
     * Created on first use and reused by all three hand paths, only to borrow its third-person
     * display transform.
     */
    private static ItemStack espada;
    /**
     * Volatile so that a hook set on another thread is seen by the render thread; readers copy it
     * to a local so the null check and the call see the same value.
     */
    private static volatile DesenhoKi desenho;
    private static volatile DesenhoKiMao desenhoMao;

    /**
     * Passing null disables the hook, and the GeckoLib paths then fall back to the queue.
     */
    public static void desenhoKi(DesenhoKi novo) {
        desenho = novo;
    }

    public static void desenhoKiMao(DesenhoKiMao novo) {
        desenhoMao = novo;
    }

    /**
     * Desenha a lâmina de ki na mão do modelo vanilla. {@code true} = o desenho registrado
     * tratou a renderização.
     */
    public static boolean kiNaMaoVanilla(PoseStack pose, MultiBufferSource buffers, int luz,
                                         AbstractClientPlayer player, String tipo, float[] rgb,
                                         ModelPart mao, boolean esquerda) {
        DesenhoKiMao vivo = desenhoMao;
        if (vivo == null || player == null || mao == null || !ArmasConfig.ligado(player)) {
            return false;
        }
        // Every transform below is undone by the pop in finally, even when the hook throws.
        pose.m_85836_();
        try {
            mao.m_104299_(pose);
            // Alinha a pose com a ponta da mão, como o item vanilla na terceira pessoa.
            pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(-90.0F));
            pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(180.0F));
            // Example: the right hand shifts +1/16 on x and the left hand -1/16, then both shift
            // up 0.125 and forward -0.625.
            pose.m_252880_((esquerda ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
            // Usa o transform de exibição de uma espada de ferro como referência.
            if (espada == null) {
                espada = new ItemStack(Items.f_42383_);
            }
            net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(pose,
                    Minecraft.m_91087_().m_91291_().m_174264_(espada, player.m_9236_(), player, player.m_19879_()),
                    esquerda ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, esquerda);
            // Shifts by half a block on each axis after the display transform, the same offset the
            // two GeckoLib paths apply.
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            return vivo.desenhar(player, pose, buffers, tipo, rgb, luz);
        } catch (RuntimeException retrato) {
            return false;
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Chamado antes do item de um osso de mão na camada GeckoLib. {@code true} = substitui
     * o render padrão do item.
     */
    public static <T extends GeoAnimatable> boolean antesDoItem(GeoRenderLayer<T> camada,
                                                                 PoseStack pose, T animavel, GeoBone bone,
                                                              float idade, float parcial, int luz) {
        // For the left bone this is false, so with a right main arm the call exits at the
        // main-hand check below.
        boolean direita = DIREITA.equals(bone.getName());
        String tipo;
        float[] rgb;
        if (animavel instanceof AbstractClientPlayer player) {
            // During a fight clip that is not an armas clip, returning true suppresses both the
            // blade and the held item.
            if (esconderNaCena(player)) {
                return true;
            }
            if (!PlayerAttackHelper.isKiWeaponActive(player)) {
                return false;
            }
            if (!ArmasConfig.ligado(player)) {
                return false;
            }
            // Só a mão principal recebe a lâmina.
            if ((player.m_5737_() == HumanoidArm.RIGHT) != direita) {
                return false;
            }
            StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            // With no stats, or with no weapon type, the default item is still suppressed but
            // nothing is drawn.
            if (dados == null) {
                return true;
            }
            tipo = dados.getStatus().getKiWeaponType();
            if (tipo == null || tipo.equalsIgnoreCase("none")) {
                return true;
            }
            // The aura color, overridden by an active form's aura, is passed to KiWeaponHelper,
            // which picks the final color for the type.
            rgb = KiWeaponHelper.resolveColorForType(tipo, corDoKi(dados));
        } else {
            return false;
        }
        pose.m_85836_();
        try {
            // idade controls how much of the bone rotation and grip are applied; see quadroDoItem.
            quadroDoItem(pose, player, bone, direita, idade);
            DesenhoKi vivo = desenho;
            if (vivo != null && vivo.desenhar(player, pose, tipo, rgb, parcial, luz)) {
                return true;
            }
            // If the hook declines and the player is invisible, the item stays suppressed and
            // nothing is queued.
            if (player.m_20145_()) {
                return true;
            }
            // Bakes the per-type blade frame into the pose before the queue captures it.
            pose.m_252931_(matriz(ArmasRegras.quadroDaLamina(tipo)));
            BakedGeoModel bakedModel = camada.getGeoModel().getBakedModel(camada.getGeoModel().getModelResource(animavel));
            if (bakedModel != null) {
                PlayerEffectQueue.addWeapon(player, bakedModel, pose, tipo, rgb, parcial, luz);
                // Counted only when a blade was actually queued, so quadroNovo matches real queue
                // entries.
                NOVOS.addTo(player.m_19879_(), 1);
            }
            return true;
        } finally {
            pose.m_85849_();
        }
    }

    /** {@code true} para qualquer osso que não seja um dos dois ossos de item da mão. */
    public static boolean foraDaMao(GeoBone bone) {
        String nome = bone.getName();
        return !DIREITA.equals(nome) && !ESQUERDA.equals(nome);
    }

    /**
     * Last BakedAnimations instance already rewritten; it is compared by identity, so a reload
     * that yields a new instance is rewritten again.
     */
    private static BakedAnimations corrigido;

    /** Contagem por jogador de lâminas enfileiradas ainda não consumidas. */
    private static final Int2IntOpenHashMap NOVOS = new Int2IntOpenHashMap();
    
    /**
     * Consumes one queued blade for the player. The map returns 0 for absent ids, so unknown
     * players give false. addTo returns the previous count: from 2 it leaves 1 and keeps the
     * entry, and from 1 it reaches 0 and removes the entry, so the map holds only positive counts.
     */
    public static boolean quadroNovo(Player player) {
        if (player == null || NOVOS.get(player.m_19879_()) <= 0) {
            return false;
        }
        if (NOVOS.addTo(player.m_19879_(), -1) <= 1) {
            NOVOS.remove(player.m_19879_());
        }
        return true;
    }

    /**
     * Desenha a lâmina no braço do Oozaru quando o modelo não tem osso de item.
     * {@code true} = a renderização foi tratada aqui.
     */
    public static boolean laminaNoBraco(PoseStack pose, AbstractClientPlayer player, GeoBone bone, BakedGeoModel baked,
                                         String tipo, float parcial, int luz) {
        // A null player passes this check, so models with an item bone still return true below.
        if (player != null && !ArmasConfig.ligado(player)) {
            return false;
        }
        // Com osso de item, a lâmina sai pelo caminho de antesDoItem.
        if (temOssoDoItem(baked)) {
            return true;
        }
        if (baked == null || player == null || tipo == null) {
            return false;
        }
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Only a player whose character is cached as Oozaru gets an arm blade.
        if (dados == null || dados.getCharacter() == null || !dados.getCharacter().isOozaruCached()) {
            return false;
        }
        String braco = bone.getName();
        // Any bone name other than right_arm is treated as the left arm.
        boolean direita = "right_arm".equals(braco);
        float[] rgb = KiWeaponHelper.resolveColorForType(tipo, corDoKi(dados));
        // The hand offset is in model pixels, and dividing by 16 gives blocks; for example, 8
        // pixels becomes 0.5.
        double[] mao = ArmasRegras.maoDoOozaru(direita);
        float escala = GIGANTE;
        pose.m_85836_();
        try {
            pose.m_85837_(mao[0] / 16.0D, mao[1] / 16.0D, mao[2] / 16.0D);
            pose.m_85841_(escala, escala, escala);
            // The full grip is applied after scaling, so its offsets grow by GIGANTE too; the side
            // flag passed is the opposite arm.
            pegada(pose, !direita, 1.0F);
            if (espada == null) {
                espada = new ItemStack(Items.f_42383_);
            }
            net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(pose,
                    Minecraft.m_91087_().m_91291_().m_174264_(espada, player.m_9236_(), player, player.m_19879_()),
                    direita ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND, false);
            pose.m_252880_(-0.5F, -0.5F, -0.5F);
            DesenhoKi vivo = desenho;
            if (vivo != null && vivo.desenhar(player, pose, tipo, rgb, parcial, luz)) {
                return true;
            }
            if (player.m_20145_()) {
                return true;
            }
            pose.m_252931_(matriz(ArmasRegras.quadroDaLamina(tipo)));
            // Uses the model passed in, not a layer's model, and counts the blade just as
            // antesDoItem does.
            PlayerEffectQueue.addWeapon(player, baked, pose, tipo, rgb, parcial, luz);
            NOVOS.addTo(player.m_19879_(), 1);
            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * Checks only the right item bone, so a model with just the left one counts as having none.
     */
    public static boolean temOssoDoItem(BakedGeoModel baked) {
        return baked != null && baked.getBone("right_hand_item").isPresent();
    }

    /** Leva a pose ao pivô do osso do item, desfaz parte da rotação do osso e aplica a pegada e o transform da espada. */
    private static void quadroDoItem(PoseStack pose, AbstractClientPlayer player, GeoBone bone, boolean direita, float idade) {
        // Starts at the bone pivot, then applies the bone's angles scaled by entrada = 1 - idade,
        // in Z, Y, X order. Example: idade 0.25 gives entrada 0.75, so 75% of each angle and a
        // grip 75% of the way in. At idade 1 or more, this whole block is skipped.
        RenderUtils.translateToPivotPoint(pose, bone);
        float entrada = 1.0F - idade;
        if (entrada > 0.0F) {
            if (bone.getRotZ() != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(bone.getRotZ() * entrada));
            if (bone.getRotY() != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252961_(bone.getRotY() * entrada));
            if (bone.getRotX() != 0.0F) pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252961_(bone.getRotX() * entrada));
            // The left-handed adjustment applies only when idade is 0 or below: the grip side
            // flips and the pose shifts 0.1 on x.
            boolean canhoto = idade <= 0.0F && player.m_5737_() == net.minecraft.world.entity.HumanoidArm.LEFT;
            pegada(pose, canhoto ? direita : !direita, entrada);
            if (canhoto) {
                pose.m_85837_(0.1D * entrada, 0.0D, 0.0D);
            }
        }
        // Scaling comes before the display transform, so that transform's offsets are scaled as
        // well.
        float escalaDoItem = escalaDoItem(player);
        if (escalaDoItem != 1.0F) {
            pose.m_85841_(escalaDoItem, escalaDoItem, escalaDoItem);
        }
        // Above idade 0.5 the context follows the bone, so the left bone uses the left-hand
        // context. Otherwise it follows the main arm: the right bone of a left-handed player, or
        // the left bone of a right-handed player, uses the left context.
        ItemDisplayContext visao = (idade > 0.5F
                ? !direita
                : (direita ? player.m_5737_() != HumanoidArm.RIGHT : player.m_5737_() != HumanoidArm.LEFT))
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (espada == null) {
            espada = new ItemStack(Items.f_42383_);
        }
        net.minecraftforge.client.ForgeHooksClient.handleCameraTransforms(pose,
                Minecraft.m_91087_().m_91291_().m_174264_(espada, player.m_9236_(), player, player.m_19879_()),
                visao, false);
        pose.m_252880_(-0.5F, -0.5F, -0.5F);
    }

    /** Aplica a pegada de espada, interpolada pela fração {@code completude}. */
    private static void pegada(PoseStack pose, boolean direita, float completude) {
        // The full grip runs the profile directly on the pose and keeps any scale the profile
        // contains.
        if (completude >= 1.0F) {
            WeaponGripProfile.SWORD.apply(pose, direita);
            return;
        }
        // A partial grip runs the profile on a scratch stack and keeps only its translation and
        // normalized rotation. Example: completude 0.5 applies half the offset and a rotation
        // slerped halfway from identity. Any scale in the profile is dropped.
        PoseStack gabarito = new PoseStack();
        WeaponGripProfile.SWORD.apply(gabarito, direita);
        Matrix4f aplicada = gabarito.m_85850_().m_252922_();
        Vector3f deslocamento = aplicada.getTranslation(new Vector3f());
        Quaternionf giro = new Quaternionf().slerp(aplicada.getNormalizedRotation(new Quaternionf()), completude);
        // Translation then rotation recomposes the template matrix in the same order it is read
        // back.
        pose.m_252880_(deslocamento.x * completude, deslocamento.y * completude, deslocamento.z * completude);
        pose.m_252781_(giro);
    }

    /** Escala da lâmina pela escala média do modelo, amortecida acima do tamanho vanilla e limitada a [0.25, 8]. */
    private static float escalaDoItem(Player player) {
        // A missing stats object, character or scaling component leaves the blade at scale 1.
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (dados == null || dados.getCharacter() == null) {
            return 1.0F;
        }
        Float[] modelo = dados.getCharacter().getResolvedModelScaling();
        if (modelo == null || modelo.length < 3 || modelo[0] == null || modelo[1] == null || modelo[2] == null) {
            return 1.0F;
        }
        // Example: {0.9, 0.9, 0.9} averages 0.9, which is at most VANILLA, and is used as it is.
        // {0.1, 0.1, 0.1} is raised to 0.25. {100, 100, 100} becomes 0.9375 + sqrt(99.0625) ×
        // AMORTECE, about 1.01.
        float bruta = (modelo[0] + modelo[1] + modelo[2]) / 3.0F;
        float media = Math.max(0.25F, Math.min(
                bruta <= VANILLA ? bruta : VANILLA + (float) Math.sqrt(bruta - VANILLA) * AMORTECE, 8.0F));
        return media;
    }

    /**
     * Starts with the character's aura RGB; an active form replaces it only when its aura color
     * string is non-null and non-empty.
     */
    private static float[] corDoKi(StatsData dados) {
        var character = dados.getCharacter();
        float[] cor = character.getRgbAuraColor();
        if (character.hasActiveForm() && character.getActiveFormData() != null) {
            String aura = character.getActiveFormData().getAuraColor();
            if (aura != null && !aura.isEmpty()) {
                cor = character.getActiveFormData().getRgbAuraColor();
            }
        }
        return cor;
    }

    /**
     * JOML's float-array set reads the values column-major, so q[12], q[13] and q[14] become the
     * translation; q must have at least 16 entries.
     */
    private static Matrix4f matriz(double[] q) {
        Matrix4f m = new Matrix4f();
        m.set(new float[]{
                (float) q[0], (float) q[1], (float) q[2], (float) q[3],
                (float) q[4], (float) q[5], (float) q[6], (float) q[7],
                (float) q[8], (float) q[9], (float) q[10], (float) q[11],
                (float) q[12], (float) q[13], (float) q[14], (float) q[15]});
        return m;
    }

    /** {@code true} quando uma animação de luta controla a pose e o clipe atual não é um clipe {@code armas.*}. */
    public static boolean esconderNaCena(Entity dona) {
        // Hides only when the fight animator owns the pose, either externally or through
        // ownsPoseFrom with 30. In that case a null clip name also hides. Any runtime or linkage
        // error counts as not hiding.
        try {
            if (!com.dragonminez.champions.fight.client.FightAnimator.externalOwns(dona)
                    && !com.dragonminez.champions.fight.client.FightAnimator.ownsPoseFrom(dona, 30)) {
                return false;
            }
            String clipe = com.dragonminez.champions.fight.client.FightAnimator.clipName(dona);
            return clipe == null || !clipe.startsWith("armas.");
        } catch (RuntimeException | LinkageError semLacao) {
            return false;
        }
    }

    /** Decide se o clique sobre um bloco segue como mineração. */
    public static boolean minaBloco(Player player, HitResult resultado) {
        // Only block hits can mine; a miss or an entity hit returns false.
        if (player == null || resultado == null || resultado.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        // Inside the fight context, ArmasColeta decides; if it throws, mining is allowed.
        if (com.dragonminez.champions.fight.EmLutaRegras.contextoLigado()) {
            try {
                return ArmasColeta.coleta(player, resultado);
            } catch (RuntimeException | LinkageError semLacao) {
            }
            return true;
        }
        try {
            // Outside that context, combat or a valid lock-on target blocks mining. Otherwise
            // mining is allowed unless the local player is a fight participant, and errors allow
            // it.
            if (com.dragonminez.champions.armas.cliente.ArmasEventos.emCombate()) {
                return false;
            }
            if (com.dragonminez.client.events.LockOnEvent.validLockedTarget() != null) {
                return false;
            }
            return !com.dragonminez.champions.client.ChampionsCombatClientState.isLocalParticipant();
        } catch (RuntimeException | LinkageError semLacao) {
            return true;
        }
    }

    public static int modoDoPedido() {
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        // Without a local player the mode is 0.
        if (jogador == null) {
            return 0;
        }
        return ArmasRegras.modoDoPedido(
                ArmasCompat.estiloLocal(jogador),
                ArmasArma.armaNaMao(jogador));
    }

    /** Envia ao servidor o clique do estilo base enquanto o prompt de finalização está visível. */
    public static void cliqueDoBase(Player player) {
        try {
            // Sends nothing for a null player, a local style, a negative base style, or a hidden
            // finisher prompt.
            if (player == null || ArmasCompat.estiloLocal(player)
                    || ArmasArma.estiloBase(player) < 0
                    || !com.dragonminez.champions.fight.finish.client.FinisherClient.promptShowing()) {
                return;
            }
            // The input carries code 11 and the key code from teclaDoPunho.
            com.dragonminez.common.network.NetworkHandler.sendToServer(
                    new com.dragonminez.champions.fight.FightInputC2S(11, teclaDoPunho()));
        } catch (RuntimeException | LinkageError semIcon) {
            // Falha transitória: o clique é ignorado.
        }
    }

    /** Código da tecla de movimento/pulo pressionada, na ordem de prioridade abaixo; 0 se nenhuma. */
    private static int teclaDoPunho() {
        // The checks run in a fixed order and the first held key wins, so holding two keys reports
        // the earlier one.
        Options opcoes = Minecraft.m_91087_().f_91066_;
        if (opcoes == null) {
            return 0;
        }
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92089_)) return 5;
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92090_)) return 6;
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92086_)) return 3;
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92088_)) return 4;
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92087_)) return 2;
        if (com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92085_)) return 1;
        return 0;
    }

    /**
     * The weapon flag is true only for a living entity for which ArmasArma.armaNaMao holds; any
     * other entity passes false.
     */
    public static String somDaReacao(String relacao, Entity entidade) {
        return ArmasRegras.somDaReacao(relacao,
                entidade instanceof LivingEntity vivo && ArmasArma.armaNaMao(vivo));
    }

    /**
     * Corrige uma vez por carga as rotações dos ossos de item nas animações de combate,
     * desenrolando os ângulos de cada eixo.
     */
    public static void garantirClipesBC() {
        BakedAnimations atual;
        try {
            // If the cache lookup throws, the clips stay untouched until a later call.
            atual = GeckoLibCache.getBakedAnimations().get(COMBATE);
        } catch (RuntimeException nuncaFalhaAoRodar) {
            return;
        }
        // A missing set, or the same instance as last time, means there is nothing to do.
        if (atual == null || atual == corrigido) {
            return;
        }
        // Marked before the rewrite, so a failure partway through is not retried for this
        // instance.
        corrigido = atual;
        for (Animation clipe : atual.animations().values()) {
            BoneAnimation[] ossos = clipe.boneAnimations();
            for (int i = 0; i < ossos.length; i++) {
                BoneAnimation osso = ossos[i];
                // Only the two hand item bones are rewritten; null entries and other bones are
                // skipped.
                if (osso == null || !(DIREITA.equals(osso.boneName()) || ESQUERDA.equals(osso.boneName()))) {
                    continue;
                }
                var rot = osso.rotationKeyFrames();
                desenrolar(rot.xKeyframes());
                desenrolar(rot.yKeyframes());
                desenrolar(rot.zKeyframes());
            }
        }
    }

    /**
     * Substitui os valores de fim dos quadros pelos desenrolados e encadeia cada início
     * ao fim anterior. Só atua se todos os quadros forem constantes.
     */
    private static void desenrolar(List<Keyframe<IValue>> quadros) {
        if (quadros == null || quadros.isEmpty()) {
            return;
        }
        // Collects each frame's end value and length; a single non-constant start or end leaves
        // the whole list unchanged.
        double[] valores = new double[quadros.size()];
        double[] duracoes = new double[quadros.size()];
        for (int i = 0; i < quadros.size(); i++) {
            Keyframe<IValue> quadro = quadros.get(i);
            if (!(quadro.startValue() instanceof Constant) || !(quadro.endValue() instanceof Constant)) {
                return;
            }
            valores[i] = quadro.endValue().get();
            duracoes[i] = quadro.length();
        }
        // The first frame's start is the anchor for unwinding and is never rewritten.
        double inicial = quadros.get(0).startValue().get();
        double[] corrigido = ArmasRegras.desenrolar(inicial, valores, duracoes);
        double atual = inicial;
        for (int i = 0; i < quadros.size(); i++) {
            Keyframe<IValue> quadro = quadros.get(i);
            // Differences under 1e-9 count as unchanged, so frames that need no change keep their
            // original objects.
            boolean mudouFim = Math.abs(corrigido[i] - valores[i]) > 1.0E-9D;
            boolean mudouInicio = i > 0 && Math.abs(atual - quadro.startValue().get()) > 1.0E-9D;
            if (mudouFim || mudouInicio) {
                // Each start is chained to the previous corrected end: if frame 0's end becomes a,
                // frame 1's start becomes a even when frame 1's own end is unchanged. Length and
                // easing are copied into the new keyframe.
                IValue inicio = mudouInicio ? new Constant(atual) : quadro.startValue();
                IValue fim = mudouFim ? new Constant(corrigido[i]) : quadro.endValue();
                quadros.set(i, new Keyframe<>(quadro.length(), inicio, fim, quadro.easingType(), quadro.easingArgs()));
            }
            atual = corrigido[i];
        }
    }
}

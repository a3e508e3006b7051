package com.dragonminez.champions.armas.integracao.cliente;

import com.dragonminez.champions.armas.cliente.ArmasEventos;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.fight.FightInputC2S;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.finish.client.FinisherClient;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.WeaponGripProfile;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.weapon.KiWeaponHelper;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.ForgeHooksClient;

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
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Cliente: desenha a arma tipada na mão do modelo vanilla e no osso do item do modelo GeckoLib.
 *
 * <p>O desenho Ki entra por um {@link DesenhoKi} / {@link DesenhoKiMao} instalado de fora.
 */
public final class ArmasMaoCliente {

    private ArmasMaoCliente() {
    }

    /** Primitivo do efeito Ki de uma arma no quadro do item. */
    @FunctionalInterface
    public interface DesenhoKi {
        boolean desenhar(AbstractClientPlayer jogador, PoseStack ps, String tipo, float[] cor,
                         float partialTick, int luz);
    }

    private static volatile DesenhoKi desenho;

    public static void desenhoKi(DesenhoKi d) {
        desenho = d;
    }

    private static final String DIREITA = "right_hand_item";
    private static final String ESQUERDA = "left_hand_item";
    private static final float VANILLA = 0.9375F;
    /** Ganho da raiz do excedente de escala acima do tamanho vanilla — ver {@link #escalaDoItem}. */
    private static final float AMORTECE = 0.012499988F / (float) Math.sqrt(2.862499952316284);
    /** Escala da lâmina na mão do Oozaru — ver {@link #laminaNoBraco}. */
    private static final float GIGANTE = 3.8F;

    private static ItemStack espada;

    /**
     * Desenha o Ki da arma tipada na mão do modelo vanilla, na pegada de uma espada.
     *
     * @param braco    o braço do modelo vanilla atual
     * @param esquerda qual mão é esta
     * @return {@code true} se desenhou e o item vanilla deve ser cancelado
     */
    public static boolean kiNaMaoVanilla(PoseStack ps, MultiBufferSource buffer, int luz,
                                         AbstractClientPlayer p, String tipo, float[] cor,
                                         ModelPart braco,
                                         boolean esquerda) {
        // The field is read once into a local so that the null check and the call use the same
        // instance even if it is replaced concurrently.
        DesenhoKiMao d = desenhoMao;
        if (d == null || p == null || braco == null || !ArmasConfig.ligado(p)) return false;
        // The pose entry opened here is closed in the finally block on every path, so a throwing
        // draw call cannot leave the stack unbalanced.
        ps.m_85836_();
        try {
            braco.m_104299_(ps);
            ps.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            ps.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            ps.m_252880_((esquerda ? -1.0F : 1.0F) / 16.0F, 0.125F, -0.625F);
            // A single stack is created lazily and reused by every caller to look up the baked
            // model and its camera transforms.
            if (espada == null) espada = new ItemStack(Items.f_42383_);
            BakedModel m =
                    Minecraft.m_91087_().m_91291_().m_174264_(espada, p.m_9236_(), p, p.m_19879_());
            ForgeHooksClient.handleCameraTransforms(ps, m,
                    esquerda ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    esquerda);
            // Moves the origin to the corner of the item's unit cube after the camera transform,
            // which is where item models are laid out.
            ps.m_252880_(-0.5F, -0.5F, -0.5F);
            return d.desenhar(p, ps, buffer, tipo, cor, luz);
        } catch (RuntimeException falha) {
            // Returning false here means a failure in the grip or Ki code draws the normal item
            // instead of nothing.
            return false; // não cancela o vanilla: melhor a espada do que nenhuma
        } finally {
            ps.m_85849_();
        }
    }

    /** Primitivo de Ki da mão vanilla, com o cabo já acomodado na pegada. */
    @FunctionalInterface
    public interface DesenhoKiMao {
        boolean desenhar(AbstractClientPlayer jogador, PoseStack ps, MultiBufferSource buffer,
                         String tipo, float[] cor, int luz);
    }

    private static volatile DesenhoKiMao desenhoMao;

    public static void desenhoKiMao(DesenhoKiMao d) {
        desenhoMao = d;
    }

    private static final ResourceLocation COMBATE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/combat.animation.json");

    /** Lâminas enfileiradas por entidade ainda não consumidas por {@link #quadroNovo}. */
    private static final Int2IntOpenHashMap NOVOS = new Int2IntOpenHashMap();

    /** O modelo já traz o osso do item na mão direita. */
    public static boolean temOssoDoItem(BakedGeoModel modelo) {
        // Only the right-hand bone is checked, so a model with just the left-hand bone counts as
        // having none.
        return modelo != null && modelo.getBone(DIREITA).isPresent();
    }

    private static BakedAnimations corrigido;

    /** Consome uma marca de lâmina desenhada para o jogador; {@code true} se havia alguma. */
    public static boolean quadroNovo(Player p) {
        // addTo returns the previous count. When that count is 1 or less, the entry is removed
        // instead of being left at zero. For example, a count of 2 drops to 1 and stays, and the
        // next call removes it.
        if (p != null && NOVOS.get(p.m_19879_()) > 0) {
            if (NOVOS.addTo(p.m_19879_(), -1) <= 1) {
                NOVOS.remove(p.m_19879_());
            }
            return true;
        }
        return false;
    }

    /**
     * Corrige, uma vez por conjunto de animações carregado, as trilhas de rotação dos ossos do item nas
     * animações de combate.
     */
    public static void garantirClipesBC() {
        BakedAnimations b;
        // A failure reading the cache just skips this call, so a later call can try again.
        try {
            b = GeckoLibCache.getBakedAnimations().get(COMBATE);
        } catch (RuntimeException falha) {
            return;
        }
        // Identity comparison: a reloaded set of animations is a new object and gets fixed again,
        // while the same object is never rewritten twice.
        if (b == null || b == corrigido) return;
        corrigido = b;
        for (Animation a : b.animations().values()) {
            for (BoneAnimation o : a.boneAnimations()) {
                // Only the rotation tracks of the two hand-item bones are touched. Position and
                // scale tracks stay as loaded.
                if (o == null || (!DIREITA.equals(o.boneName()) && !ESQUERDA.equals(o.boneName()))) continue;
                KeyframeStack<Keyframe<IValue>> r = o.rotationKeyFrames();
                desenrolar(r.xKeyframes());
                desenrolar(r.yKeyframes());
                desenrolar(r.zKeyframes());
            }
        }
    }

    /**
     * Reescreve uma trilha de quadros constantes com os valores desenrolados por
     * {@link ArmasRegras#desenrolar}. Trilhas com algum valor não constante ficam como estão.
     */
    private static void desenrolar(List<Keyframe<IValue>> trilha) {
        // The track list is edited in place, so it must be mutable.
        if (trilha == null || trilha.isEmpty()) return;
        int n = trilha.size();
        double[] fins = new double[n], dur = new double[n];
        for (int i = 0; i < n; i++) {
            Keyframe<IValue> k = trilha.get(i);
            // This returns before any write, so a track with even one non-constant value is left
            // completely unchanged.
            if (!(k.startValue() instanceof Constant) || !(k.endValue() instanceof Constant)) return;
            fins[i] = k.endValue().get();
            dur[i] = k.length();
        }
        double inicio = trilha.get(0).startValue().get();
        double[] novos = ArmasRegras.desenrolar(inicio, fins, dur);
        double antes = inicio;
        for (int i = 0; i < n; i++) {
            Keyframe<IValue> k = trilha.get(i);
            // The 1e-9 tolerance keeps frames whose values did not really change from being
            // rebuilt.
            boolean mudouFim = Math.abs(novos[i] - fins[i]) > 1e-9;
            // From the second frame on, each start is set to the previous frame's new end so the
            // segments stay continuous. The first frame's start is never changed.
            boolean mudouInicio = i > 0 && Math.abs(antes - k.startValue().get()) > 1e-9;
            if (mudouFim || mudouInicio) {
                IValue si = mudouInicio ? new Constant(antes) : k.startValue();
                IValue se = mudouFim ? new Constant(novos[i]) : k.endValue();
                // The rebuilt frame keeps the original length and easing. Only the start and end
                // values are replaced.
                trilha.set(i, new Keyframe<>(k.length(), si, se, k.easingType(), k.easingArgs()));
            }
            antes = novos[i];
        }
    }

    /** Esconde o item enquanto uma animação de luta que não é das armas comanda a pose. */
    public static boolean esconderNaCena(Entity e) {
        try {
            if (!FightAnimator.externalOwns(e)
                    && !FightAnimator.ownsPoseFrom(e, 30)) {
                return false;
            }
            String clipe = FightAnimator.clipName(e);
            // While a fight animation owns the pose, the item shows only for clips in the "armas."
            // namespace. A missing clip name hides it.
            return clipe == null || !clipe.startsWith("armas.");
        } catch (RuntimeException | LinkageError falha) {
            // If the fight classes are missing or fail, nothing is hidden.
            return false;
        }
    }

    /** Decide o clique num bloco fora de combate, sem alvo travado e sem participar da luta local. */
    public static boolean minaBloco(Player p, HitResult alvo) {
        if (p == null || alvo == null || alvo.m_6662_() != HitResult.Type.BLOCK) return false;
        try {
            if (ArmasEventos.emCombate()) return false;
            if (LockOnEvent.validLockedTarget() != null) return false;
            return !ChampionsCombatClientState.isLocalParticipant();
        } catch (RuntimeException | LinkageError falha) {
            // If the check fails, block mining is allowed rather than blocked.
            return true;
        }
    }

    /** Modo do pedido do jogador local, pelo estilo e pela arma na mão. */
    public static int modoDoPedido() {
        Player p = Minecraft.m_91087_().f_91074_;
        if (p == null) return 0;
        return ArmasRegras.modoDoPedido(ArmasCompat.estiloLocal(p), ArmasArma.armaNaMao(p));
    }

    /** Clique no estilo base com o prompt do finalizador aberto: envia a entrada ao servidor. */
    public static void cliqueDoBase(Player p) {
        try {
            if (p == null || ArmasCompat.estiloLocal(p)
                    || ArmasArma.estiloBase(p) < 0
                    || !FinisherClient.promptShowing())
                return;
            // Any failure, including missing classes, just drops the click.
            NetworkHandler.sendToServer(new FightInputC2S(11, teclaDoPunho()));
        } catch (RuntimeException | LinkageError e) { // cliente sem as classes não quebra o clique
        }
    }

    /** Código da tecla de movimento pressionada junto do clique (0 = nenhuma). */
    private static int teclaDoPunho() {
        Options o = Minecraft.m_91087_().f_91066_;
        if (o == null) return 0;
        // The first key found down wins, so the order of these checks sets the priority when
        // several keys are held.
        if (KeyBinds.isPhysicallyDown(o.f_92089_)) return 5;
        if (KeyBinds.isPhysicallyDown(o.f_92090_)) return 6;
        if (KeyBinds.isPhysicallyDown(o.f_92086_)) return 3;
        if (KeyBinds.isPhysicallyDown(o.f_92088_)) return 4;
        if (KeyBinds.isPhysicallyDown(o.f_92087_)) return 2;
        if (KeyBinds.isPhysicallyDown(o.f_92085_)) return 1;
        return 0;
    }

    /** Som de contato conforme o atacante tenha ou não arma na mão. */
    public static String somDaReacao(String chave, Entity atacante) {
        boolean comArma = atacante instanceof LivingEntity l
                && ArmasArma.armaNaMao(l);
        return ArmasRegras.somDaReacao(chave, comArma);
    }

    /**
     * Antes do item no osso da mão: desenha a lâmina tipada do Ki na mão principal.
     *
     * @return {@code true} para não desenhar o item do osso
     */
    public static <T extends GeoAnimatable> boolean antesDoItem(GeoRenderLayer<T> camada, PoseStack ps,
                                                              T animatable, GeoBone osso, float pesoDoGolpe,
                                                              float partialTick, int luz) {
        boolean direita = DIREITA.equals(osso.getName());
        // Returning true hides the bone's item and false lets it draw. Without stats or a Ki type,
        // the item is hidden, not drawn as a plain item.
        if (!(animatable instanceof AbstractClientPlayer p)) return false;
        if (esconderNaCena(p)) return true;
        if (!PlayerAttackHelper.isKiWeaponActive(p)) return false;
        if (!ArmasConfig.ligado(p)) return false;
        boolean principal = (p.m_5737_() == HumanoidArm.RIGHT) == direita;
        // The off hand returns false and keeps its normal item. Only the main hand gets the Ki
        // blade.
        if (!principal) return false;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
        if (s == null) return true;
        String tipo = s.getStatus().getKiWeaponType();
        if (tipo == null || tipo.equalsIgnoreCase("none")) return true;
        float[] cor = KiWeaponHelper.resolveColorForType(tipo, corDoKi(s));
        ps.m_85836_();
        try {
            quadroDoItem(ps, p, osso, direita, pesoDoGolpe);
            DesenhoKi d = desenho;
            // The installed primitive gets the first chance, even before the invisibility check.
            if (d != null && d.desenhar(p, ps, tipo, cor, partialTick, luz)) return true;
            if (p.m_20145_()) return true; // invisível também esconde a arma
            ps.m_252931_(matriz(ArmasRegras.quadroDaLamina(tipo)));
            BakedGeoModel modelo = camada.getGeoModel()
                    .getBakedModel(camada.getGeoModel().getModelResource(animatable));
            if (modelo != null) {
                PlayerEffectQueue.addWeapon(p, modelo, ps, tipo, cor, partialTick, luz);
                // Counted only when a blade was actually queued; quadroNovo consumes these marks.
                NOVOS.addTo(p.m_19879_(), 1);
            }
            return true;
        } finally {
            ps.m_85849_();
        }
    }

    /** O item pertence aos ossos de mão; qualquer outro osso fica fora. */
    public static boolean foraDaMao(GeoBone osso) {
        String n = osso.getName();
        return !DIREITA.equals(n) && !ESQUERDA.equals(n);
    }

    /**
     * Lâmina do Oozaru presa ao braço quando o modelo não tem osso do item.
     *
     * @return {@code true} se a lâmina foi tratada aqui
     */
    public static boolean laminaNoBraco(PoseStack ps, AbstractClientPlayer p, GeoBone braco,
                                        BakedGeoModel modelo,
                                        String tipo, float partialTick, int luz) {
        if (p != null && !ArmasConfig.ligado(p)) return false; // desligado devolve o vanilla
        // Com o osso do item a lâmina já sai pelo antesDoItem; desenhar aqui duplicaria.
        if (temOssoDoItem(modelo)) return true;
        if (modelo == null || p == null || tipo == null) return false;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
        if (s == null || s.getCharacter() == null || !s.getCharacter().isOozaruCached()) return false;
        boolean direita = "right_arm".equals(braco.getName());
        float[] cor = KiWeaponHelper.resolveColorForType(tipo, corDoKi(s));
        double[] mao = ArmasRegras.maoDoOozaru(direita);
        float k = GIGANTE;
        ps.m_85836_();
        try {
            ps.m_85837_(mao[0] / 16.0, mao[1] / 16.0, mao[2] / 16.0);
            ps.m_85841_(k, k, k);
            // The grip is mirrored, with the right arm using the left-hand grip. The camera
            // transform below is never flagged as left-handed.
            pegada(ps, !direita, 1.0F);
            if (espada == null) espada = new ItemStack(Items.f_42383_);
            BakedModel m =
                    Minecraft.m_91087_().m_91291_().m_174264_(espada, p.m_9236_(), p, p.m_19879_());
            ForgeHooksClient.handleCameraTransforms(ps, m,
                    direita ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                            : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    false);
            ps.m_252880_(-0.5F, -0.5F, -0.5F);
            DesenhoKi d = desenho;
            if (d == null || !d.desenhar(p, ps, tipo, cor, partialTick, luz)) {
                if (p.m_20145_()) return true; // invisível também é invisível com a arma
                ps.m_252931_(matriz(ArmasRegras.quadroDaLamina(tipo)));
                PlayerEffectQueue.addWeapon(p, modelo, ps, tipo, cor, partialTick, luz);
                NOVOS.addTo(p.m_19879_(), 1);
            }
            return true;
        } catch (RuntimeException falha) {
            return false;
        } finally {
            ps.m_85849_();
        }
    }

    /**
     * Leva a pose até o quadro do item no osso: pivô, rotação do osso e pegada ponderadas pelo
     * inverso do peso do golpe, escala do personagem e transform de câmera da espada.
     */
    private static void quadroDoItem(PoseStack ps, AbstractClientPlayer p,
                                     GeoBone osso,
                                     boolean direita, float w) {
        RenderUtils.translateToPivotPoint(ps, osso);
        // k = 1 - w. At w = 0.25 the bone rotation and grip are applied at 75%. At w = 1 both are
        // skipped and only scale and camera transform remain.
        float k = 1.0F - w;
        if (k > 0.0F) { // 0 no golpe pleno
            // Rotations are applied in Z, Y, X order.
            if (osso.getRotZ() != 0.0F)
                ps.m_252781_(Axis.f_252403_.m_252961_(osso.getRotZ() * k));
            if (osso.getRotY() != 0.0F)
                ps.m_252781_(Axis.f_252436_.m_252961_(osso.getRotY() * k));
            if (osso.getRotX() != 0.0F)
                ps.m_252781_(Axis.f_252529_.m_252961_(osso.getRotX() * k));
            // Em repouso com mão principal esquerda, a pegada usa o lado do próprio osso.
            boolean viraNoRepouso = w <= 0.0F && p.m_5737_() == HumanoidArm.LEFT;
            boolean comoEsquerda = viraNoRepouso ? direita : !direita;
            pegada(ps, comoEsquerda, k);
            if (viraNoRepouso) ps.m_85837_(0.1 * k, 0.0, 0.0);
        }
        float escala = escalaDoItem(p);
        if (escala != 1.0F) {
            ps.m_85841_(escala, escala, escala);
        }
        // Above w = 0.5 the item follows the bone's own side. Otherwise it follows the main arm.
        // For example, with the right bone, a left main arm and w = 0, the left-hand context is
        // used.
        boolean combate = w > 0.5F;
        boolean maoEsquerda = combate ? !direita
                : direita ? p.m_5737_() != HumanoidArm.RIGHT
                : p.m_5737_() != HumanoidArm.LEFT;
        ItemDisplayContext ctx = maoEsquerda
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (espada == null) espada = new ItemStack(Items.f_42383_);
        BakedModel m =
                Minecraft.m_91087_().m_91291_().m_174264_(espada, p.m_9236_(), p, p.m_19879_());
        ForgeHooksClient.handleCameraTransforms(ps, m, ctx, false);
        ps.m_252880_(-0.5F, -0.5F, -0.5F);
    }

    /**
     * Aplica a pegada de espada para a mão dada; com peso abaixo de 1 interpola translação e rotação
     * a partir da identidade.
     */
    private static void pegada(PoseStack ps, boolean comoEsquerda, float k) {
        // At full weight the profile is applied directly. Below that, only its translation and
        // normalized rotation are used, so any scale in the profile is dropped.
        if (k >= 1.0F) {
            WeaponGripProfile.SWORD.apply(ps, comoEsquerda);
            return;
        }
        PoseStack t = new PoseStack();
        WeaponGripProfile.SWORD.apply(t, comoEsquerda);
        Matrix4f m = t.m_85850_().m_252922_();
        Vector3f tr = m.getTranslation(new Vector3f());
        // The rotation is slerped from identity. k = 0 gives no translation and no rotation, while
        // k = 0.5 gives half the translation and half the angle.
        Quaternionf q = new Quaternionf().slerp(
                m.getNormalizedRotation(new Quaternionf()), k);
        ps.m_252880_(tr.x * k, tr.y * k, tr.z * k);
        ps.m_252781_(q);
    }

    /** Escala do item pela escala média do modelo do personagem, amortecida acima do tamanho vanilla. */
    private static float escalaDoItem(Player p) {
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).resolve().orElse(null);
        if (s == null || s.getCharacter() == null) return 1.0F;
        Float[] r = s.getCharacter().getResolvedModelScaling();
        if (r == null || r.length < 3 || r[0] == null || r[1] == null || r[2] == null) return 1.0F;
        // Average of the three model scale axes. Any missing axis falls back to 1.
        float u = (r[0] + r[1] + r[2]) / 3.0F;

        // Acima do tamanho vanilla cresce só pela raiz do excedente.
        float d = u <= VANILLA ? u : VANILLA + (float) Math.sqrt(u - VANILLA) * AMORTECE;
        // The result is clamped to between 0.25 and 8, so u = 0.1 becomes 0.25.
        return Math.max(0.25F, Math.min(d, 8.0F));
    }

    /** Cor da aura do personagem, ou da forma ativa quando ela define uma. */
    private static float[] corDoKi(StatsData s) {
        com.dragonminez.common.stats.character.Character c = s.getCharacter();
        float[] cor = c.getRgbAuraColor();
        if (c.hasActiveForm() && c.getActiveFormData() != null) {
            String f = c.getActiveFormData().getAuraColor();
            // The form's RGB color is used only when the form names a non-empty aura color.
            // Otherwise the character's own aura color stays.
            if (f != null && !f.isEmpty()) cor = c.getActiveFormData().getRgbAuraColor();
        }
        return cor;
    }

    /** Monta uma {@link Matrix4f} a partir de 16 valores em double. */
    private static Matrix4f matriz(double[] m) {
        Matrix4f r = new Matrix4f();
        // JOML reads this array in column-major order, so m[0..3] is the first column. The array
        // needs at least 16 values.
        r.set(new float[] {
                (float) m[0], (float) m[1], (float) m[2], (float) m[3],
                (float) m[4], (float) m[5], (float) m[6], (float) m[7],
                (float) m[8], (float) m[9], (float) m[10], (float) m[11],
                (float) m[12], (float) m[13], (float) m[14], (float) m[15]
        });
        return r;
    }
}

package com.dragonminez.champions.torneio.blocos.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.torneio.blocos.AparenciaCampeao;
import com.dragonminez.champions.torneio.blocos.CampeaoEstatua;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A figura desenhada em cima do pedestal: um único boneco cacheado, vestido com a aparência guardada do campeão e
 * desenhado pelo renderer de jogador do mod, na pose de vitória.
 *
 * <p>O boneco é refeito quando o campeão ou o mundo mudam, e descartado quando fica ocioso ou o jogador sai. Se a
 * montagem ou o desenho falham, a figura deixa de ser desenhada e a falha é registrada uma só vez.
 */
public final class EstatuaManequim {

    /** Animação de vitória tocada em loop pela estátua. */
    static final String POSE = "duelo.vitoria_pose_lider";

    /** Tempo sem uso até o boneco ser descartado. */
    static final long OCIOSO_MS = 10_000L;

    /**
     * There is only one dummy, shared by every statue. Drawing statues of different champions one
     * after another rebuilds it at each switch.
     */
    @Nullable
    private static Boneco boneco;

    /**
     * This is never reset, so only the first failure of the client session is logged, even across
     * limpar and later rebuilds.
     */
    private static boolean falhaLogada;

    private EstatuaManequim() {
    }

    /**
     * Desenha o campeão na posição dada, olhando para {@code yaw}. Devolve {@code false} quando a figura não sai:
     * sem mundo, sem aparência útil, sem renderer ou com o boneco quebrado.
     */
    static boolean desenhar(CampeaoEstatua c, double x, double y, double z, float yaw, float parcial,
                            PoseStack ps, MultiBufferSource buf, int luz) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Nothing is built unless the "Ap" compound holds a compound (tag type 10) under
        // "Character".
        if (c == null || level == null
                || !c.aparencia().m_128469_("Ap").m_128425_("Character", 10)) {
            return false;
        }
        // A change of world, champion id or record time discards the old dummy before a new one is
        // built.
        if (boneco != null && (boneco.m_9236_() != level || !boneco.mostra(c))) {
            limpar();
        }
        try {
            // preparar runs inside the try, so a failure while dressing the dummy marks it broken
            // instead of escaping to the block renderer.
            if (boneco == null) {
                boneco = new Boneco(level, c);
                boneco.preparar();
            }
            Boneco b = boneco;
            if (b.quebrado) return false;
            // The use time is set only after the broken check. A dummy that fails in preparar
            // keeps usado at 0, so the next tick prunes it and a later frame builds it again.
            b.usado = Util.m_137550_();
            b.colocar(x, y, z, yaw);
            DMZPlayerRenderer<?> r = b.renderer();
            if (r == null) return false;

            // Desenha numa PoseStack nova, com a matriz atual copiada, para não mexer na pilha de quem chamou.
            PoseStack isolada = new PoseStack();
            // Both matrices of the current entry are copied, so the figure keeps the caller's
            // translation and scale without pushing onto its stack.
            isolada.m_85850_().m_252922_().set(ps.m_85850_().m_252922_());
            isolada.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
            PortraitRenderContext.run(() -> desenharCom(r, b, yaw, parcial, isolada, buf, luz));
            return true;
        } catch (RuntimeException | LinkageError falha) {
            // boneco is still null here when the constructor itself threw.
            if (boneco != null) boneco.quebrado = true;
            if (!falhaLogada) {
                falhaLogada = true;
                LogUtil.warn(Env.CLIENT, "Champion statue figure not drawn: {}", falha.toString());
            }
            return false;
        }
    }

    // Tipo cru: o renderer é genérico e o boneco entra como a entidade dele.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void desenharCom(DMZPlayerRenderer renderer, Boneco b, float yaw, float parcial,
                                    PoseStack ps, MultiBufferSource buf, int luz) {
        renderer.m_7392_(b, yaw, parcial, ps, buf, luz);
    }

    /** Descarta o boneco: invalida a capability dele e tira o renderer do cache. */
    public static void limpar() {
        if (boneco == null) return;
        // Invalidate first, so anything still holding the LazyOptional sees it empty once the
        // dummy is dropped.
        boneco.cap.invalidate();
        // The cache key is the dummy's UUID, which is fixed per champion. Calling limpar with no
        // dummy does nothing.
        DMZRendererCache.remove(boneco.m_20148_());
        boneco = null;
    }

    /** Chamado a cada tick: descarta o boneco ocioso ou que ficou em outro mundo. */
    public static void podar() {
        if (boneco == null) return;
        // Example: last used at 1,000 ms, it is dropped on the first tick after 11,000 ms. Leaving
        // the world also drops it, including when the current level becomes null.
        if (Util.m_137550_() - boneco.usado > OCIOSO_MS || boneco.m_9236_() != Minecraft.m_91087_().f_91073_) {
            limpar();
        }
    }

    // ------------------------------------------------------------------------------------------

    /** O manequim: um {@link RemotePlayer} com um {@link StatsData} próprio exposto pela capability de stats. */
    private static final class Boneco extends RemotePlayer {

        private final StatsData dados;
        private final LazyOptional<StatsData> cap;
        private final CampeaoEstatua campeao;

        /** A skin carregada; nula até chegar, e aí vale a padrão. */
        @Nullable
        private ResourceLocation pele;
        private boolean fino;

        /** Último tempo de uso, pra poda do {@link EstatuaManequim#podar()}. */
        private long usado;

        /** Ligado quando a montagem ou o desenho falham; o boneco deixa de ser desenhado. */
        private boolean quebrado;

        /** O renderer cacheado, renovado quando o contexto do cache muda. */
        @Nullable
        private DMZPlayerRenderer<?> renderer;
        @Nullable
        private Object contexto;

        private Boneco(ClientLevel level, CampeaoEstatua c) {
            super(level, new GameProfile(
                    // UUID fixo por campeão, derivado do id dele.
                    UUID.nameUUIDFromBytes(("dmz-estatua:" + c.id()).getBytes(StandardCharsets.UTF_8)),
                    c.nome() != null && !c.nome().isBlank() ? c.nome() : "campeao"));
            this.dados = new StatsData(this);
            this.cap = LazyOptional.of(() -> dados);
            this.campeao = c;
            this.m_20124_(Pose.STANDING);
            this.m_6853_(true);
        }

        /** Mesmo campeão e mesmo momento? Então é o boneco certo. */
        boolean mostra(CampeaoEstatua c) {
            // A newer record for the same champion (a different quando) counts as a different
            // figure and forces a rebuild.
            return c.id().equals(campeao.id()) && c.quando() == campeao.quando();
        }

        /** Veste o campeão e toca a pose. Feito uma vez por boneco. */
        void preparar() {
            CompoundTag aparencia = campeao.aparencia();
            Status st = dados.getStatus();

            // Aplica a aparência guardada; se não der, marca o personagem como criado. Depois zera os estados de
            // combate e de aura.
            if (!CharacterSlotSummaries.applyAppearance(dados, aparencia.m_128469_("Ap"))) {
                st.setHasCreatedCharacter(true);
                st.setAlive(true);
            }
            st.setKnockedDown(false);
            // Alive is forced on in both branches, whatever the stored appearance holds.
            st.setAlive(true);
            st.setForceHalo(false);
            st.setAuraActive(false);
            st.setPermanentAura(false);
            st.setChargingKi(false);
            st.setActionCharging(false);
            st.setBlocking(false);
            st.setStunEffect(false);
            st.setDescending(false);
            st.setStrikeLocked(false);
            st.setPotaraPoseTimer(0);

            // Every slot in ARMADURA is set on each prepare. Indices past the stored list use a
            // fresh tag, so a short or missing list still sets all slots.
            ListTag armadura = aparencia.m_128437_("Armadura", 10);
            for (int i = 0; i < AparenciaCampeao.ARMADURA.length; i++) {
                CompoundTag itemTag = i < armadura.size() ? armadura.m_128728_(i) : new CompoundTag();
                m_8061_(AparenciaCampeao.ARMADURA[i],
                        itemTag.m_128456_() ? ItemStack.f_41583_ : ItemStack.m_41712_(itemTag));
            }
            m_6210_();
            m_21153_(m_21233_());

            // Em loop: a estátua fica na pose enquanto existir.
            ((IPlayerAnimatable) (Object) this).dragonminez$playKiAnimation(POSE, true);

            // The skin is requested last, so a slow or missing skin never keeps the dummy
            // undressed.
            pedirPele(aparencia);
        }

        /** Pede a skin sem bloquear; até ela chegar, vale a skin padrão. */
        private void pedirPele(CompoundTag aparencia) {
            Minecraft mc = Minecraft.m_91087_();

            // Se o campeão está na lista de jogadores da conexão, usa a skin já carregada dele.
            PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(campeao.id());
            // A skin already loaded from the player list wins over the stored texture.
            if (info != null) {
                pele = info.m_105337_();
                fino = "slim".equals(info.m_105336_());
                return;
            }

            // Senão, usa a textura guardada na aparência, se houver.
            if (!aparencia.m_128425_("Pele", 10)) return;
            CompoundTag tagPele = aparencia.m_128469_("Pele");
            // The profile uses the champion's id, not the dummy's UUID, so the texture lookup is
            // for the champion.
            GameProfile perfil = new GameProfile(campeao.id(), m_36316_().getName());
            // The signature is optional. Without "Assinatura" the property is added unsigned.
            perfil.getProperties().put("textures", tagPele.m_128441_("Assinatura")
                    ? new Property("textures", tagPele.m_128461_("Valor"), tagPele.m_128461_("Assinatura"))
                    : new Property("textures", tagPele.m_128461_("Valor")));

            // The callback may arrive on a later frame. Until then pele stays null and the default
            // skin is drawn.
            mc.m_91109_().m_118817_(perfil, (tipo, local, textura) -> {
                // Only the skin matters. Cape and elytra textures are ignored.
                if (tipo != MinecraftProfileTexture.Type.SKIN) return;
                pele = local;
                fino = "slim".equals(textura.getMetadata("model"));
            }, false);
        }

        /** Põe a figura na posição e rotação dadas, com os valores anteriores iguais para não interpolar. */
        void colocar(double x, double y, double z, float yaw) {
            m_6034_(x, y, z);
            // Previous and current positions are set equal, so the partial tick has no effect and
            // the figure does not slide between frames.
            f_19790_ = x;
            f_19854_ = x;
            f_19791_ = y;
            f_19855_ = y;
            f_19792_ = z;
            f_19856_ = z;
            m_146922_(yaw);
            f_19859_ = yaw;
            f_20884_ = yaw;
            f_20883_ = yaw;
            f_20886_ = yaw;
            f_20885_ = yaw;
            m_146926_(0f);
            f_19860_ = 0f;
            m_6853_(true);
            // Contador de ticks tirado do relógio, para a animação andar sem o boneco ser atualizado.
            f_19797_ = (int) (Util.m_137550_() / 50L);
        }

        /** O renderer, cacheado e renovado só quando o contexto do cache muda. */
        @Nullable
        DMZPlayerRenderer<?> renderer() {
            Object ctx = DMZRendererCache.getContext();
            // The context is compared by identity. Any new context object fetches a fresh
            // renderer.
            if (renderer == null || ctx != contexto) {
                renderer = DMZRendererCache.getRenderer(this);
                contexto = ctx;
            }
            return renderer;
        }

        @Override
        public String m_108564_() {
            return fino ? "slim" : "default";
        }

        @Override
        public ResourceLocation m_108560_() {
            if (pele != null) return pele;
            // Sem skin carregada, a padrão deduzida pelo id do campeão.
            return campeao == null ? DefaultPlayerSkin.m_118626_() : DefaultPlayerSkin.m_118627_(campeao.id());
        }

        /** A estátua não mostra nome flutuando. */
        public boolean m_6052_() {
            return false;
        }

        @Override
        @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                // cap is still null while the superclass constructor runs, so any query during
                // that window returns empty.
                return cap == null ? LazyOptional.empty() : cap.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}

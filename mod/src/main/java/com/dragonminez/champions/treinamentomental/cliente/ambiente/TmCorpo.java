package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.aura.ChampionsAuraRenderer;
import com.dragonminez.champions.treinamentomental.cliente.render.CorpoMentalRenderer;
import com.dragonminez.champions.treinamentomental.comum.TmReacaoCorpo;
import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.dragonminez.client.animation.IPlayerAnimatable;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Desenha o corpo mental como um manequim (um {@code RemotePlayer}) com a aparência do personagem,
 * a forma ativa e as reações do corpo.
 *
 * Defensivo: se o desenho falhar, o manequim é marcado como quebrado e o corpo cai na reserva.
 */
public final class TmCorpo implements CorpoMentalRenderer.Desenho {

    public static final TmCorpo DESENHO = new TmCorpo();

    /** Efeitos dos corpos coletados no desenho. */
    public static final List<TmFx.Efeito> FX = new ArrayList<>();

    private static final Map<UUID, Manequim> MANEQUINS = new HashMap<>();
    /** Tempo sem ser desenhado até o manequim ser solto. */
    private static final long OCIOSO_MS = 10_000;
    private static long proximaPoda;
    /** O desenho já falhou uma vez — avisa só uma vez, não enche o log. */
    private static boolean falhou;


    private TmCorpo() {}

    @Override
    public boolean desenhar(final CorpoMentalEntity corpo, final float yaw, final float parcial,
            final PoseStack ps, final MultiBufferSource buf, final int luz) {
        final Minecraft mc = Minecraft.m_91087_();
        final ClientLevel lv = mc.f_91073_;
        if (lv == null || corpo == null) {
            return false;
        }
        final CompoundTag ap = corpo.aparencia();
        if (ap == null || !ap.m_128441_("Character")) {
            return false;
        }

        Manequim m = MANEQUINS.get(corpo.m_20148_());
        // A mannequin built for an earlier ClientLevel is released and rebuilt for the current
        // one.
        if (m != null && m.m_9236_() != lv) {
            m.soltar();
            MANEQUINS.remove(corpo.m_20148_());
            m = null;
        }
        try {
            if (m == null) {
                // The name-based UUID is the same for the same body on every rebuild, and it
                // differs from the body's own id. The renderer cache entry is removed by this id
                // in soltar.
                final UUID id = UUID.nameUUIDFromBytes(
                        ("treinamento_mental-corpo:" + corpo.m_20148_())
                                .getBytes(StandardCharsets.UTF_8));
                String n = corpo.nome();
                n = n == null || n.isBlank() ? "corpo" : n;
                // GameProfile names are cut to 16 characters, and a null or blank name becomes
                // "corpo".
                m = new Manequim(lv, new GameProfile(id, n.length() > 16 ? n.substring(0, 16) : n),
                        corpo.dono());
                MANEQUINS.put(corpo.m_20148_(), m);
            }
            // A broken mannequin returns before usado is refreshed, so podar drops it after
            // OCIOSO_MS and the next draw builds a fresh one and tries again.
            if (m.quebrado) {
                return false;
            }
            m.usado = Util.m_137550_();
            m.preparar(corpo, ap, parcial);

            final DMZPlayerRenderer<?> r = DMZRendererCache.getRenderer(m);
            if (r == null) {
                return false;
            }
            // Desenha numa cópia da pose; o tremor da reação entra como deslocamento.
            final com.mojang.blaze3d.vertex.PoseStack isolada = new com.mojang.blaze3d.vertex.PoseStack();
            // Both the pose and normal matrices are copied, so the tremor translation touches only
            // the copy and never the caller's stack.
            isolada.m_85850_().m_252922_().set(ps.m_85850_().m_252922_());
            isolada.m_85850_().m_252943_().set(ps.m_85850_().m_252943_());
            final float tremor = m.reacao.tremor;
            if (tremor > 0f) {
                // X and Z use different frequencies so they do not move in lockstep. With tremor 1
                // the offset is at most 0.03 on each axis.
                isolada.m_85837_(
                        Math.sin(corpo.f_19797_ * 2.7 + parcial * 2.7) * 0.03 * tremor, 0,
                        Math.cos(corpo.f_19797_ * 3.1 + parcial * 3.1) * 0.03 * tremor);
            }
            desenharCom(r, m, corpo.m_146908_(), parcial, isolada, buf, luz);
            TmOlhos.definir(m.m_19879_(), 0f);

            // Força do efeito pelo estado e pelo foco; no estado 0 ela entra aos poucos.
            double forca = corpo.estado() == 3 ? 0.3 : 0.55
                    + 0.45 * Math.min(1f, Math.max(0f, corpo.foco() / 100f));
            if (corpo.estado() == 0) {
                forca *= Math.min(1.0, (corpo.f_19797_ + parcial) / 30.0);
            }
            // An aura color of 0 counts as unset and uses the fixed fallback color.
            final float[] cor = m.corDaLuz(corpo.corAura() == 0 ? 0xFFD147 : corpo.corAura());
            final TmFx.Efeito fx = TmFx.Efeito.corpo(
                    new double[] { corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_() },
                    corpo.m_146908_(), cor, forca * m.reacao.fx);
            fx.testa = m.reacao.testa;
            FX.add(fx);
            return true;
        } catch (final RuntimeException | LinkageError falha) {
            if (m != null) {
                m.quebrado = true; // não tenta de novo
            }
            // This flag is never reset, not even by limpar, so only the first failure is logged.
            if (!TmCorpo.falhou) {
                TmCorpo.falhou = true; // UMA vez no log
                LogUtils.getLogger().warn("[TreinoMental] o corpo caiu na reserva: {}",
                        falha.toString());
            }
            return false;
        }
    }

    /** Chama o renderer cru, sem o genérico do tipo. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void desenharCom(final DMZPlayerRenderer r, final Manequim m, final float yaw,
            final float parcial, final PoseStack ps, final MultiBufferSource buf, final int luz) {
        // The raw type lets the wildcard renderer accept this mannequin.
        r.m_7392_(m, yaw, parcial, ps, buf, luz);
    }

    /** Se a entidade é um manequim do corpo mental. */
    public static boolean nasceSentado(final Object entidade) {
        return entidade instanceof Manequim;
    }

    /** Poda os ociosos — no máximo a cada 5 segundos. */
    public static void podar() {
        if (TmCorpo.MANEQUINS.isEmpty()) {
            return;
        }
        final long agora = Util.m_137550_();
        // proximaPoda starts at 0, so the first call prunes immediately.
        if (agora < TmCorpo.proximaPoda) {
            return;
        }
        TmCorpo.proximaPoda = agora + 5_000;
        final Iterator<Map.Entry<UUID, Manequim>> it = TmCorpo.MANEQUINS.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Manequim> e = it.next();
            // An entry is released only when idle strictly longer than OCIOSO_MS.
            if (agora - e.getValue().usado > TmCorpo.OCIOSO_MS) {
                e.getValue().soltar();
                it.remove();
            }
        }
    }

    /** Solta todos os manequins e limpa os efeitos. */
    public static void limpar() {
        // Each mannequin is released before the map is cleared, so its capability is invalidated
        // and its cache entry removed.
        for (final Manequim m : TmCorpo.MANEQUINS.values()) {
            m.soltar();
        }
        TmCorpo.MANEQUINS.clear();
        TmCorpo.FX.clear();
    }

    /**
     * O manequim: um jogador remoto que o DMZPlayerRenderer pinta com os dados do personagem
     * replicados da aparência do corpo.
     */
    static final class Manequim extends RemotePlayer implements ChampionsAuraRenderer.Contida {

        private final StatsData dados;
        private final LazyOptional<StatsData> cap;
        private final UUID dono;
        private CompoundTag fonte;
        /**
         * MIN_VALUE marks a counter as not seen yet. The first value is only recorded and triggers
         * no reaction.
         */
        private int pulsoVisto = Integer.MIN_VALUE;
        private int eventoVisto = Integer.MIN_VALUE;
        private String formaAplicada;
        private float foco = 0.3f;
        /** O estado de reação desse corpo. */
        final TmReacaoCorpo.Estado reacao = new TmReacaoCorpo.Estado();
        /** Quando o corpo foi desenhado por último — a ociosidade mede por aqui. */
        long usado;
        /** Quebrou no desenho — não é desenhado de novo. */
        boolean quebrado;

        Manequim(final ClientLevel level, final GameProfile perfil, final UUID dono) {
            super(level, perfil);
            this.dados = new StatsData(this);
            // The capability serves this mannequin's own StatsData.
            this.cap = LazyOptional.of(() -> this.dados);
            this.dono = dono;
            this.m_20124_(Pose.STANDING);
            this.m_6853_(true);
        }

        /** Copia aparência, forma, reações e posição do corpo pro manequim. */
        void preparar(final CorpoMentalEntity c, final CompoundTag ap, final float parcial) {
            // This is an identity check. A new tag object reapplies everything even if its content
            // is equal, while a tag mutated in place is not reapplied.
            if (ap != this.fonte) {
                // When the appearance is not applied, the character is still marked as created and
                // alive.
                if (!CharacterSlotSummaries.applyAppearance(this.dados, ap)) {
                    this.dados.getStatus().setHasCreatedCharacter(true);
                    this.dados.getStatus().setAlive(true);
                }
                // Os cabelos das formas SSJ vêm da aparência, em "CabelosForma".
                try {
                    // A missing "CabelosForma" reads as an empty tag. Any failure while loading
                    // hair keeps the hair that was already set.
                    final CompoundTag cab = ap.m_128469_("CabelosForma");
                    final com.dragonminez.common.stats.character.Character ch = this.dados.getCharacter();
                    if (cab.m_128441_("HairSSJ")) {
                        ch.setHairSSJ(cabelo(cab.m_128469_("HairSSJ")));
                    }
                    if (cab.m_128441_("HairSSJ2")) {
                        ch.setHairSSJ2(cabelo(cab.m_128469_("HairSSJ2")));
                    }
                    if (cab.m_128441_("HairSSJ3")) {
                        ch.setHairSSJ3(cabelo(cab.m_128469_("HairSSJ3")));
                    }
                } catch (final RuntimeException ignorado) {
                }
                // Clearing the applied form makes the form be reapplied on top of the new
                // appearance. Because formaAplicada is null here, that reapplication never fires
                // event 6.
                this.formaAplicada = null; // reaplica a forma sobre a aparência nova
                // Liga a aura e zera as ações do status.
                final Status st = this.dados.getStatus();
                st.setAuraActive(true);
                st.setChargingKi(false);
                st.setActionCharging(false);
                st.setBlocking(false);
                st.setKnockedDown(false);
                this.m_6210_();
                // O manequim fica meditando.
                ((IPlayerAnimatable) (Object) this)
                        .dragonminez$playKiAnimation("base.meditation", true);
                this.fonte = ap;
            }
            // A troca de forma dispara o evento 6; a primeira aplicação não.
            final long agora = Util.m_137550_();
            final String forma = c.forma();
            // A null form throws here, and desenhar then marks the mannequin broken.
            if (!forma.equals(this.formaAplicada)) {
                final boolean troca = this.formaAplicada != null;
                this.aplicarForma(forma);
                this.formaAplicada = forma;
                if (troca) {
                    this.reacao.evento((byte) 6, agora);
                }
            }
            if (c.pulso() != this.pulsoVisto) {
                if (this.pulsoVisto != Integer.MIN_VALUE) {
                    this.reacao.golpeTomado(agora);
                }
                this.pulsoVisto = c.pulso();
            }
            if (c.evento() != this.eventoVisto) {
                if (this.eventoVisto != Integer.MIN_VALUE) {
                    this.reacao.evento(TmReacaoCorpo.tipo(c.evento()), agora);
                }
                this.eventoVisto = c.evento();
            }
            // O foco segue o do corpo suavemente.
            final float focoAlvo = Math.max(0f, Math.min(1f, c.foco() / 100f));
            // Focus moves 5% of the gap per call, so the rate depends on frame rate. From 0.3
            // toward 1.0, the first step gives 0.335.
            this.foco += (focoAlvo - this.foco) * 0.05f;
            this.reacao.quadro(agora, this.foco, c.vida(), reduzido());
            // Posição e rotação do corpo, sem interpolação.
            final double x = c.m_20185_();
            final double y = c.m_20186_();
            final double z = c.m_20189_();
            this.m_6034_(x, y, z);
            // Previous and old positions equal the current one, so partial-tick interpolation adds
            // no lag.
            this.f_19790_ = x; this.f_19854_ = x;
            this.f_19791_ = y; this.f_19855_ = y;
            this.f_19792_ = z; this.f_19856_ = z;
            final float r = c.m_146908_();
            this.m_146922_(r);
            // Body and head yaw, current and old, are all set so the model does not turn while
            // interpolating.
            this.f_19859_ = r; this.f_20884_ = r; this.f_20883_ = r; this.f_20886_ = r; this.f_20885_ = r;
            this.m_146926_(8f); // pitch fixo
            this.f_19860_ = 8f;
            this.m_6853_(true);
            // Copia a idade e mantém a vida cheia.
            this.f_19797_ = c.f_19797_;
            if (this.m_21223_() < this.m_21233_()) {
                this.m_21153_(this.m_21233_());
            }
        }

        /** A forma vem como "grupo|forma|grupoPilha|formaPilha"; partes vazias não ativam nada. */
        private void aplicarForma(final String forma) {
            try {
                final com.dragonminez.common.stats.character.Character ch = this.dados.getCharacter();
                // Both forms are cleared first, so a form missing from the new string is dropped.
                ch.clearActiveForm();
                ch.clearActiveStackForm();
                // The limit -1 keeps trailing empty parts, so "g|f||" yields 4 parts and only the
                // main form is set.
                final String[] k = forma.split("\\|", -1);
                if (k.length >= 2 && !k[0].isEmpty() && !k[1].isEmpty()) {
                    ch.setActiveForm(k[0], k[1]);
                    // Formas de android marcam o upgrade.
                    if ("androidforms".equalsIgnoreCase(k[0])) {
                        // Nothing here clears this flag, so it stays set after the form changes.
                        this.dados.getStatus().setAndroidUpgraded(true);
                    }
                }
                // Com 4 partes, a forma empilhada.
                if (k.length >= 4 && !k[2].isEmpty() && !k[3].isEmpty()) {
                    ch.setActiveStackForm(k[2], k[3]);
                }
                this.m_6210_();
            } catch (final RuntimeException ignorado) {
            }
        }

        /** A cor da luz: a da forma ativa, depois a da forma empilhada, depois a do personagem;
         *  sem nenhuma, a cor base. */
        float[] corDaLuz(final int corBase) {
            try {
                final com.dragonminez.common.stats.character.Character ch = this.dados.getCharacter();
                if (ch.hasActiveForm() && ch.getActiveFormData() != null) {
                    final FormConfig.FormData fd = ch.getActiveFormData();
                    if (fd.getAuraColor() != null && !fd.getAuraColor().isEmpty()
                            && fd.getRgbAuraColor() != null) {
                        return fd.getRgbAuraColor();
                    }
                }
                if (ch.hasActiveStackForm() && ch.getActiveStackFormData() != null) {
                    final FormConfig.FormData fd = ch.getActiveStackFormData();
                    if (fd.getAuraColor() != null && !fd.getAuraColor().isEmpty()
                            && fd.getRgbAuraColor() != null) {
                        return fd.getRgbAuraColor();
                    }
                }
                final float[] base = ch.getRgbAuraColor();
                // The character's color is used only when it has at least 3 components.
                if (base != null && base.length >= 3) {
                    return base;
                }
            } catch (final RuntimeException ignorado) {
            }
            // Any failure or missing color ends at corBase.
            return TmJson.rgb(corBase);
        }

        /** Carrega um cabelo de uma tag. */
        private static CustomHair cabelo(final CompoundTag t) {
            final CustomHair h = new CustomHair();
            h.load(t);
            return h;
        }

        /** Movimento reduzido da config do usuário; falso se não der pra ler. */
        private static boolean reduzido() {
            try {
                return ConfigManager.getUserConfig().isChampionsReducedMotion();
            } catch (final RuntimeException | LinkageError e) {
                return false;
            }
        }

        /** Invalida a capability e tira o renderer do cache. Defensivo. */
        void soltar() {
            // Each release step has its own try, so a failure in one does not skip the other.
            try {
                this.cap.invalidate();
            } catch (final RuntimeException ignorado) {
            }
            try {
                DMZRendererCache.remove(this.m_20148_());
            } catch (final RuntimeException | LinkageError ignorado) {
            }
        }

        /** A aura contida segue a reação do corpo. */
        @Override
        public float auraContidaAlfa() {
            return this.reacao.alfa;
        }

        @Override
        public float auraContidaTamanho() {
            return this.reacao.tamanho;
        }

        /** O modelo da skin do dono; "default" quando o dono não é conhecido. */
        @Override
        public String m_108564_() {
            final PlayerInfo i = this.info();
            // There is no info when not connected, when the owner is unknown, or when the owner is
            // missing from the player list.
            return i == null ? "default" : i.m_105336_();
        }

        /** A skin do dono; sem ela, a skin padrão pelo UUID do dono ou do próprio perfil. */
        @Override
        public ResourceLocation m_108560_() {
            final PlayerInfo i = this.info();
            return i == null
                    ? DefaultPlayerSkin.m_118627_(this.dono == null ? this.m_20148_() : this.dono)
                    : i.m_105337_();
        }

        private PlayerInfo info() {
            final ClientPacketListener con = Minecraft.m_91087_().m_91403_();
            return con == null || this.dono == null ? null : con.m_104949_(this.dono);
        }

        public boolean m_6052_() {
            return false;
        }

        @Override
        public <T> LazyOptional<T> getCapability(final Capability<T> capability,
                final Direction side) {
            if (capability == StatsCapability.INSTANCE) {
                // If this runs while the superclass constructor is still executing, cap has not
                // been assigned yet and is null.
                return this.cap == null ? LazyOptional.empty() : this.cap.cast();
            }
            return super.getCapability(capability, side);
        }
    }
}

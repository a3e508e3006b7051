package com.dragonminez.champions.entrada.client.duble;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.client.aura.ChampionsAuraRenderer;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.cosmeticos.client.CosmeticosGanchos;
import com.dragonminez.champions.entrada.client.EntradaClient;
import com.dragonminez.champions.entrada.client.cena.MaquinaCliente;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * O <b>dublê</b> da cena de entrada: um {@link RemotePlayer} só do cliente, vestido com uma
 * aparência, desenhado pela renderização padrão do jogo; o recorte (tesoura), o pilar de luz
 * e o anel no chão são desenhados aqui.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class EntradaDuble {

    // ─────────────────────────── o corpo ───────────────────────────

    private static Corpo corpo;
    /** Aparência atual vestida (CharacterSlot-shape). */
    private static CompoundTag aparencia;
    private static double x, y, z;
    private static float yaw, giro;
    private static boolean visivel;
    private static boolean aura, carga;
    /** Inclinação da cabeça, animada (de → até). */
    private static double cabDe, cabAte, cabT0;

    private EntradaDuble() {}

    private static double cabDur = 0.01;
    /** Revelação por recorte: início e duração (s); -1 = inativa. */
    private static double formaT0 = -1, formaDur = 1.0;
    /** Troca: a aparência muda no meio do sumiço. */
    private static double trocaT0 = -1;
    private static CompoundTag trocaPara;

    // ─────────────────── a maquinaria de animação ───────────────────

    /** Intensidade do pilar/feixe (0..1), animada pelo tick. */
    private static double pilar, pilarAlvo;
    /** Lampejo do dublê: 1.0 no disparo, decai 1/7 por tick; o pilar o segue. */
    private static double lampejo;
    /** Pulso do anel no chão: início e escala. */
    private static double anelT0 = -9, anelEsc = 1.0;
    /** Cor do halo (pilar e anel), pela raça. */
    private static int cor = 0x5FD8FF;
    /** Forma de cabelo Super Saiyajin exibida (0=base, 1=SSJ, 2=SSJ2, 3=SSJ3). */
    private static int formaCabelo;

    /**
     * Seconds from a monotonic clock; the animations time themselves with it, apart from the tick
     * rate.
     */
    private static double agora() { return System.nanoTime() / 1e9; }

    // ─────────────────────────── a API da Cena ───────────────────────────

    /** Posiciona o palco e a direção do dublê. */
    public static void palco(double px, double py, double pz, float pyaw) {
        x = px; y = py; z = pz; yaw = pyaw;
    }

    /** Giro extra do dublê, em graus. */
    public static void giro(float graus) { giro = graus; }

    /** Mostra ou esconde o dublê; mostrar cancela a revelação por recorte em curso. */
    public static void mostrar(boolean v) {
        visivel = v;
        if (v) formaT0 = -1;
    }

    public static boolean visivel() { return visivel; }

    /** Veste o dublê com uma aparência (CharacterSlot-shape). Recria o corpo se o mundo ou o
     *  jogador do cliente mudaram. */
    public static void aparencia(CompoundTag tag) {
        if (tag == null) return;
        // Ignored only when the tag, the level and the owner are all unchanged; any of them
        // changing rebuilds or reapplies.
        if (tag.equals(aparencia) && corpo != null
                && corpo.m_9236_() == Minecraft.m_91087_().f_91073_
                && corpo.dono == Minecraft.m_91087_().f_91074_) return; // idempotente
        aparencia = tag.m_6426_();
        cor = corDaRaca(raca(aparencia));
        Corpo c = garantir();
        // garantir returns null with no level or local player. The tag stays stored and is applied
        // when a body is created.
        if (c != null) {
            reaplicar();
        }
    }

    /**
     * Cabelo SSJ exibido no dublê (0..3), copiado do cabelo de forma do jogador.
     *
     * @param renovar reaplica mesmo se a forma não mudou (exceto a base).
     */
    public static void formaCabelo(int forma, boolean renovar) {
        // Clamped to 0..3, so 5 becomes 3 and -2 becomes 0.
        forma = Math.max(0, Math.min(3, forma));
        // For the base form renovar has no effect: base hair comes from the appearance, and
        // forma(0) does nothing.
        if (forma == formaCabelo && (!renovar || forma <= 0)) return;
        formaCabelo = forma;
        reaplicar();
    }

    /**
     * Qual forma de corpo o dublê veste: par {@code grupo}, {@code forma}; vazio ou incompleto
     * limpa a forma.
     *
     * @param renovar reaplica mesmo se a forma não mudou (exceto quando vazia).
     */
    public static void formaCorpo(String[] grupoForma, boolean renovar) {
        // Null, too short, or an empty group or id collapses to "", which clears the body form.
        String k = (grupoForma == null || grupoForma.length < 2 || grupoForma[0] == null
                || grupoForma[0].isEmpty() || grupoForma[1] == null || grupoForma[1].isEmpty())
                ? "" : grupoForma[0] + ":" + grupoForma[1];
        if (k.equals(formaCorpo) && (!renovar || k.isEmpty())) return;
        formaCorpo = k;
        reaplicar();
    }

    /** Forma de corpo atual do dublê: {@code "grupo:id"} ou {@code ""}. */
    private static String formaCorpo = "";

    static final float CALMA_ALFA = 0.42f;

    static final float CALMA_TAMANHO = 0.78f;

    private static boolean falhou;

    /**
     * The appearance goes on first because it rewrites the hair and character data; the SSJ hair
     * and the body form then override it, and the aura flags are restored last.
     */
    private static void reaplicar() {
        if (corpo == null || aparencia == null) return;
        corpo.aplicar(aparencia);
        corpo.forma(formaCabelo);
        if (!formaCorpo.isEmpty()) {
            // formaCorpo is only ever "" or grupo:id, so a non-empty value always has a ':'. It
            // splits at the first one, so the group must not contain ':'.
            int i = formaCorpo.indexOf(':');
            corpo.transformar(formaCorpo.substring(0, i), formaCorpo.substring(i + 1));
        }
        corpo.auraEstado(aura, carga); // o estado vigente da aura
    }

    /** Troca a aparência com lampejo e anel; a troca em si acontece no tick. */
    public static void trocar(CompoundTag tag) {
        if (tag == null || tag.equals(aparencia)) return;
        trocaPara = tag.m_6426_();
        // A new swap restarts the timer and drops any pending swap target.
        trocaT0 = agora();
        lampejo = 1.0;
        anel(0.7);
    }

    public static void aura(boolean ligada, boolean explode) {
        aura = ligada;
        carga = ligada && explode;
        if (corpo != null) {
            corpo.auraEstado(aura, carga);
            // A strike happens only when explode is set and a body exists; the call from tick
            // never strikes.
            if (explode) ChampionsAuraState.strike(corpo, 0); // a aura nasce vestindo este corpo
        }
    }

    /** Inclinação da cabeça (pitch, graus), animada até o alvo em {@code dur} segundos. */
    public static void cabeca(double ate, double dur) {
        // Starts from the current interpolated pitch, so retargeting mid-animation does not jump.
        cabDe = cabecaAgora();
        cabAte = ate;
        cabT0 = agora();
        // At least 0.01 s, so cabecaAgora never divides by zero.
        cabDur = Math.max(0.01, dur);
    }

    /** Revela o dublê de baixo para cima por recorte, em {@code dur} segundos. */
    public static void formar(double dur) {
        visivel = true;
        formaT0 = agora();
        // At least 0.05 s. Unlike mostrar(true), this starts a reveal instead of cancelling it.
        formaDur = Math.max(0.05, dur);
    }

    public static void pilar(boolean ligado) { pilarAlvo = ligado ? 1 : 0; }

    /** Pulso do anel no chão. */
    public static void anel(double escala) { anelT0 = agora(); anelEsc = escala; }

    public static int cor() { return cor; }

    /** Solta o dublê e zera o estado da cena. */
    public static void soltar() {
        visivel = false; carga = false; aura = false;
        lampejo = 0; pilarAlvo = 0; pilar = 0;
        trocaT0 = -1; formaT0 = -1; anelT0 = -9;
        cabAte = 0; cabDe = 0; giro = 0;
        formaCabelo = 0;
        formaCorpo = "";
        // Releasing the body first invalidates its stats capability before the reference is
        // dropped.
        if (corpo != null) corpo.soltar();
        corpo = null;
        aparencia = null;
    }

    /** Diz se a entidade é o dublê. */
    public static boolean eh(Entity e) { return e != null && e == corpo; }

    // ─────────────────────────── tick ───────────────────────────

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        // Um corpo de outro mundo não serve mais: solta.
        if (corpo != null && corpo.m_9236_() != mc.f_91073_) { corpo.soltar(); corpo = null; }
        if (corpo != null && mc.f_91074_ != null) {
            corpo.f_19797_ = mc.f_91074_.f_19797_;
        }
        // A troca: no meio do sumiço a aparência é trocada.
        if (trocaT0 >= 0) {
            double t = agora() - trocaT0;
            // Fires once, because trocaPara is cleared. auraEstado pushes the current aura
            // flags onto the body without a new strike.
            if (t >= 0.24 && trocaPara != null) {
                aparencia(trocaPara);
                trocaPara = null;
                if (corpo != null) corpo.auraEstado(aura, carga); // a aura segue vestindo o corpo novo
            }
            // At 0.6 s the swap is over. trocaT0 = -1 turns off both this block and the hiding
            // window in desenhar.
            if (t >= 0.6) trocaT0 = -1;
        }
        // Pilar: segue o lampejo (acende rápido, decai devagar).
        double alvo = Math.max(pilarAlvo, lampejo * ChampionsFlash.k());
        // Closes 55% of the gap per tick when rising and 18% when falling. From 0 toward 1 that
        // gives 0.55, 0.80, 0.91; from 1 toward 0, 0.82, 0.67, 0.55.
        pilar += (alvo - pilar) * (alvo > pilar ? 0.55 : 0.18);
        // From 1.0 it reaches 0 after 7 ticks; the max keeps it from going negative.
        lampejo = Math.max(0, lampejo - 0.14285714285714288); // ≈ 1/7 por tick
    }

    private static double cabecaAgora() {
        double t = Math.min(1, Math.max(0, (agora() - cabT0) / cabDur));
        // At t=0.5 the head has covered 0.75 of the way.
        return cabDe + (cabAte - cabDe) * (1 - (1 - t) * (1 - t)); // easeOutQuad
    }

    // ─────────────────────────── o corpo: ciclo ───────────────────────────

    private static Corpo garantir() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return null;
        // The body is reused only while both its level and its owner match the client's current
        // ones.
        if (corpo != null && corpo.m_9236_() == level && corpo.dono == mc.f_91074_) return corpo;
        if (corpo != null) corpo.soltar();
        // Id determinístico derivado do jogador; o perfil leva o nome do dono.
        UUID id = UUID.nameUUIDFromBytes(
                ("dragonminez-entrada-duble:" + mc.f_91074_.m_20148_()).getBytes(StandardCharsets.UTF_8));
        corpo = new Corpo(level, new GameProfile(id, mc.f_91074_.m_36316_().getName()), mc.f_91074_);
        // A fresh body takes on the stored appearance, forms and aura right away.
        reaplicar();
        return corpo;
    }

    /**
     * Aparência viva do jogador no formato CharacterSlot. Null se o jogador ainda não tem stats
     * ou se a leitura falhar.
     */
    public static CompoundTag aparenciaViva() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return null;
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) return null;
        try {
            return CharacterSlotSummaries.appearance(d);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String raca(CompoundTag ap) {
        if (ap == null) return "";
        CompoundTag c = ap.m_128469_("Character");
        return c.m_128461_("Race");
    }

    /** A cor do halo por raça — o pilar e o anel nascem desta cor. */
    public static int corDaRaca(String race) {
        // Lower-cased and stripped of any namespace, so "dragonminez:Saiyan" matches "saiyan".
        // Unknown races get the same colour as the field's start value.
        String r = race == null ? "" : race.toLowerCase(Locale.ROOT);
        if (r.contains(":")) r = r.substring(r.indexOf(':') + 1);
        return switch (r) {
            case "saiyan", "saiyajin" -> 0xFFD23F;
            case "namekian", "namek" -> 0x3CCB7F;
            case "frostdemon", "arcosiano" -> 0xB266FF;
            case "android", "androide" -> 0x4FE3FF;
            case "bioandroid", "bioandroide" -> 0x8BE04A;
            case "human", "humano" -> 0xF2C14E;
            case "majin" -> 0xFF8FC8;
            case "grays", "jiren" -> 0xFF4A2E;
            case "sphinxian", "bills" -> 0x9A6BFF;
            case "demon", "demonio" -> 0xE0233F;
            default -> 0x5FD8FF; // fallback
        };
    }

    /** O nosso próprio {@link RemotePlayer}: skin do dono, stats próprios, nunca spectator. */
    static final class Corpo extends RemotePlayer implements ChampionsAuraRenderer.Contida {
        /**
         * The body keeps its own stats, so nothing done to it touches the player's data.
         */
        private final StatsData dados = new StatsData(this);
        private final LazyOptional<StatsData> cap = LazyOptional.of(() -> dados);
        private final AbstractClientPlayer dono;

        Corpo(ClientLevel level, GameProfile perfil, AbstractClientPlayer dono) {
            super(level, perfil);
            this.dono = dono;
            m_20124_(Pose.STANDING);
            m_6853_(true);
        }

        void aplicar(CompoundTag ap) {
            try {
                // Se a aparência não foi aplicada, ainda marca o personagem como criado e vivo.
                if (!CharacterSlotSummaries.applyAppearance(dados, ap)) {
                    dados.getStatus().setHasCreatedCharacter(true);
                    dados.getStatus().setAlive(true);
                }
                // These flags are cleared after every application so the body never shows
                // charging, blocking or flight.
                dados.getStatus().setActionCharging(false);
                dados.getStatus().setBlocking(false);
                dados.getSkills().setSkillActive("fly", false);
                m_6210_(); // aparência mudou → recalcula as dimensões
            } catch (RuntimeException ignored) {}
        }

        /**
         * Engata a forma SSJ (1/2/3) neste dublê <b>copiando o cabelo de forma do jogador</b>
         * (getHairSSJ/2/3) para o slot local do dublê. 0 → cabelo normal da aparência.
         */
        void forma(int f) {
            // reaplicar calls aplicar before this, so returning here leaves the appearance's hair
            // in place.
            if (f <= 0) return; // base = cabelo normal (vestido pela aparência)
            LocalPlayer pl = Minecraft.m_91087_().f_91074_;
            StatsData vivo = pl == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, pl).orElse(null);
            if (vivo == null) return;
            try {
                com.dragonminez.common.stats.character.Character c = vivo.getCharacter();
                CustomHair h = f == 1 ? c.getHairSSJ() : f == 2 ? c.getHairSSJ2() : c.getHairSSJ3();
                if (h == null) return; // sem cabelo para essa forma → fica no normal
                // A copy is set, not the player's own hair object.
                dados.getCharacter().setHairId(0);
                dados.getCharacter().setHairBase(h.copy());
            } catch (RuntimeException ignored) {}
        }

        /**
         * Veste o corpo do dublê na forma pedida: limpa as formas ativas e engata como forma
         * empilhável se o grupo for de stack, senão como forma comum.
         */
        void transformar(String grupo, String forma) {
            try {
                com.dragonminez.common.stats.character.Character c = dados.getCharacter();
                // Both kinds are cleared first, so switching between a stack form and a common
                // form leaves nothing behind.
                c.clearActiveForm();
                c.clearActiveStackForm();
                if (ConfigManager.getStackFormGroup(grupo) != null) {
                    c.setActiveStackForm(grupo, forma);
                } else {
                    c.setActiveForm(grupo, forma);
                    // formas de androide exigem a flag de upgrade
                    if ("androidforms".equalsIgnoreCase(grupo)) dados.getStatus().setAndroidUpgraded(true);
                }
                m_6210_(); // recalcula as dimensões com a forma nova
            } catch (RuntimeException ignored) {}
        }

        void auraEstado(boolean ligada, boolean carregando) {
            try {
                dados.getStatus().setAuraActive(ligada);
                dados.getStatus().setChargingKi(carregando);
            } catch (RuntimeException ignored) {}
        }

        /** Invalida a capability de stats do dublê. */
        void soltar() {
            try {
                // Invalidation tells holders of this LazyOptional that the stats are gone.
                cap.invalidate();
            } catch (RuntimeException ignored) {}
        }

        // Aura ligada sem carga: contida (calma); carregando, aura cheia.
        @Override
        public float auraContidaAlfa() { return EntradaDuble.aura && !EntradaDuble.carga ? CALMA_ALFA : 1.0f; }
        @Override
        public float auraContidaTamanho() { return EntradaDuble.aura && !EntradaDuble.carga ? CALMA_TAMANHO : 1.0f; }

        // Modelo e skin vêm do dono.
        @Override public String m_108564_() { return dono == null ? "default" : dono.m_108564_(); }
        @Override public ResourceLocation m_108560_() {
            return dono == null ? DefaultPlayerSkin.m_118626_() : dono.m_108560_();
        }
        @Override public boolean m_6052_() { return false; }

        @Override @NotNull
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
            // Stats requests are answered from the body's own data, never from the owner's.
            if (capability == StatsCapability.INSTANCE) return cap == null ? LazyOptional.empty() : cap.cast();
            return super.getCapability(capability, side);
        }
    }

    // ─────────────────────────── render: tesoura · feixe · anel ───────────────────────────

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return; // 1 disparo/quadro
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack pose = e.getPoseStack();
        // A troca: o dublê some por um instante no meio dela.
        boolean sumido = trocaT0 >= 0 && agora() - trocaT0 >= 0.12 && agora() - trocaT0 < 0.24;
        if (visivel && !sumido && aparencia != null) {
            // Called every frame, so the body is rebuilt after a level or player change.
            Corpo c = garantir();
            if (c != null) corpo(mc, c, cam, pose, e.getProjectionMatrix(), e.getPartialTick());
        }
        // The 0.7 s window covers the 0.6 s ring pulse drawn in luz.
        if (pilar > 0.01 || agora() - anelT0 < 0.7) {
            luz(cam, pose);
        }
    }

    /** Posiciona o dublê no palco e o desenha pelo renderizador de entidades do jogo. */
    private static void corpo(Minecraft mc, Corpo c, Vec3 cam, PoseStack pose, Matrix4f proj, float partial) {
        float r = yaw + giro;
        float cab = (float) cabecaAgora();
        // Current and previous positions are all set to the stage point, so interpolation by the
        // partial tick has nothing to blend and the body never drifts between ticks.
        c.m_6034_(x, y, z);
        c.f_19854_ = x; c.f_19855_ = y; c.f_19856_ = z;
        c.f_19790_ = x; c.f_19791_ = y; c.f_19792_ = z;
        // Every yaw field and its previous value get the same angle, so body, head and
        // interpolation agree and the body cannot turn on its own.
        c.m_146922_(r); c.f_19859_ = r; c.f_20883_ = r; c.f_20884_ = r; c.f_20885_ = r; c.f_20886_ = r;
        c.m_146926_(cab); c.f_19860_ = cab;
        // Mantém a vida do dublê cheia.
        if (c.m_21223_() < c.m_21233_()) c.m_21153_(c.m_21233_());

        // Revelação: o recorte sobe do chão até acima da cabeça.
        boolean tes = false;
        if (formaT0 >= 0) {
            double t = Math.min(1, (agora() - formaT0) / formaDur);
            // The cut rises from 0.05 below the feet to 0.25 above the body top with an ease-out
            // cubic. With height 1.8 and t=0.5 it is 0.875 of the 2.05 span, about y+1.74.
            double corte = y - 0.05 + (c.m_20206_() + 0.25) * (1 - Math.pow(1 - t, 3));
            // Once t reaches 1 the reveal ends and no more scissor is used.
            if (t < 1) tes = tesoura(mc, cam, pose, proj, corte);
            else formaT0 = -1;
        }

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y + 1, z));
        try {
            Runnable desenho = () -> mc.m_91290_().m_114384_(c, x - cam.f_82479_, y - cam.f_82480_,
                    z - cam.f_82481_, r, partial, pose, buffers, luz);
            // Cosméticos do jogador no dublê, exceto na fase de criação.
            if (mc.f_91074_ != null && CosmeticosGanchos.core()
                    && EntradaClient.fase() != MaquinaCliente.Fase.CRIACAO) {
                DubleCosmeticos.comCosmeticos(mc.f_91074_.m_20148_(), c.m_20148_(), desenho);
            } else desenho.run();
            // Descarrega já o que o corpo enfileirou.
            buffers.m_109911_();
        } catch (RuntimeException falha) {
            // Uma falha ao desenhar não derruba o quadro; avisa uma vez só.
            buffers.m_109911_();
            if (!falhou) {
                falhou = true;
                LogUtil.warn(Env.CLIENT, "Entrada: o dubl\u00ea n\u00e3o desenhou: {}", falha.toString());
            }
            return;
        } finally {
            if (tes) RenderSystem.disableScissor();
        }
    }

    /** Acende o scissor até a altura projetada de {@code yCorte} (retorna se acendeu). */
    private static boolean tesoura(Minecraft mc, Vec3 cam, PoseStack pose, Matrix4f proj, double yCorte) {
        Vector4f v = new Vector4f(
                (float) (x - cam.f_82479_), (float) (yCorte - cam.f_82480_), (float) (z - cam.f_82481_), 1).mul(pose.m_85850_().m_252922_()).mul(proj);
        // When the cut point is behind the camera, no scissor is set and the body is drawn whole.
        if (v.w <= 0.01f) return false; // atrás da câmera: nada a projetar
        int h = mc.m_91268_().m_85442_(), w = mc.m_91268_().m_85441_();
        // Maps clip-space y (-1..1) to pixels counted from the bottom edge. With ndc 0 on a
        // 1000-pixel-high window, alto is 500, clamped to 0..h, so only what lies below the cut is
        // shown.
        int alto = (int) Math.max(0, Math.min(h, (v.y / v.w * 0.5f + 0.5f) * h));
        RenderSystem.enableScissor(0, 0, w, alto);
        return true;
    }

    /** O pilar (faixa larga na cor do halo + núcleo claro) e o anel que se expande no chão,
     *  em blend aditivo. */
    private static void luz(Vec3 cam, PoseStack pose) {
        Matrix4f m = pose.m_85850_().m_252922_();
        float px = (float) (x - cam.f_82479_), py = (float) (y - cam.f_82480_), pz = (float) (z - cam.f_82481_);
        // Eixo das faixas: perpendicular ao vetor dublê→câmera, no plano horizontal.
        float dx = -px, dz = -pz;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        // With the camera straight above the body the direction is undefined, so a fixed axis is
        // used.
        if (len < 1e-3) { dx = 1; len = 1; }
        // (dx, dz) turned 90 degrees, so the bands always face the camera.
        float rx = -dz / len, rz = dx / len;
        float cr = ((cor >> 16) & 0xFF) / 255f, cg = ((cor >> 8) & 0xFF) / 255f, cb = (cor & 0xFF) / 255f;
        RenderSystem.enableBlend();
        // Additive: colour is added scaled by alpha, so the light only brightens.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // No depth writes, so the light hides nothing behind it; culling off shows the quads from
        // both sides.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float a = (float) Math.min(1, pilar);
        if (a > 0.01f) {
            // Faixa larga na cor do halo + núcleo claro.
            feixe(b, m, px, py, pz, rx, rz, 1.05f * (0.85f + 0.15f * a), 70f, cr, cg, cb, 0.42f * a);
            // Core colour is pushed 40% of the way toward white: a channel of 0 becomes 0.6, 1
            // stays 1.
            feixe(b, m, px, py, pz, rx, rz, 0.32f, 70f, 0.6f + 0.4f * cr, 0.6f + 0.4f * cg, 0.6f + 0.4f * cb, 0.65f * a);
        }
        // O pulso do anel (0.6s: expande e some).
        double u = (agora() - anelT0) / 0.6;
        if (u >= 0 && u < 1) {
            // Radius goes from 0.4 to 3.6 times anelEsc; at u=0.5 it is 3.2 times.
            float raio = (float) ((0.4 + 3.2 * (1 - Math.pow(1 - u, 3))) * anelEsc);
            // Band width shrinks from 0.45 to 0.1 as the pulse ends.
            float larg = (float) (0.35 * (1 - u) + 0.1);
            float aa = (float) ((1 - u) * (1 - u) * 0.8);
            int n = 40;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                // The inner band fades in toward raio and the outer band fades out, so the
                // brightest point is at raio.
                for (int faixa = 0; faixa < 2; faixa++) {
                    float r0 = faixa == 0 ? raio - larg : raio, r1 = faixa == 0 ? raio : raio + larg;
                    float al0 = faixa == 0 ? 0 : aa, al1 = faixa == 0 ? aa : 0;
                    // Lifted 0.03 above the ground so the ring is not lost in the surface.
                    b.m_252986_(m, px + (float) Math.cos(a0) * r0, py + 0.03f, pz + (float) Math.sin(a0) * r0).m_85950_(cr, cg, cb, al0).m_5752_();
                    b.m_252986_(m, px + (float) Math.cos(a0) * r1, py + 0.03f, pz + (float) Math.sin(a0) * r1).m_85950_(cr, cg, cb, al1).m_5752_();
                    b.m_252986_(m, px + (float) Math.cos(a1) * r1, py + 0.03f, pz + (float) Math.sin(a1) * r1).m_85950_(cr, cg, cb, al1).m_5752_();
                    b.m_252986_(m, px + (float) Math.cos(a1) * r0, py + 0.03f, pz + (float) Math.sin(a1) * r0).m_85950_(cr, cg, cb, al0).m_5752_();
                }
            }
        }
        // All beam and ring quads go up in one upload.
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Restores the default blend and state for the rendering that follows.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Um feixe vertical (4 segmentos, alfa nos bordos), opaco até {@code min(6, alto)} e
     *  sumindo até {@code alto}. */
    private static void feixe(BufferBuilder b, Matrix4f m, float px, float py, float pz,
                              float rx, float rz, float w, float alto, float r, float g, float bl, float a) {
        // Five offsets across the width make 4 segments, with alpha 0 at the edges and 1 at the
        // centre.
        float[] k = {-1f, -0.35f, 0f, 0.35f, 1f};
        float[] al = {0f, 0.6f, 1f, 0.6f, 0f};
        // Full alpha up to 6 blocks (or alto if lower), then fading to 0 at alto; with 70 it fades
        // from 6 to 70.
        float meio = Math.min(6, alto);
        for (int i = 0; i < 4; i++) {
            float x0 = px + rx * w * k[i], z0 = pz + rz * w * k[i];
            float x1 = px + rx * w * k[i + 1], z1 = pz + rz * w * k[i + 1];
            // Two quads per segment: a solid lower one and a fading upper one.
            b.m_252986_(m, x0, py, z0).m_85950_(r, g, bl, a * al[i]).m_5752_();
            b.m_252986_(m, x1, py, z1).m_85950_(r, g, bl, a * al[i + 1]).m_5752_();
            b.m_252986_(m, x1, py + meio, z1).m_85950_(r, g, bl, a * al[i + 1]).m_5752_();
            b.m_252986_(m, x0, py + meio, z0).m_85950_(r, g, bl, a * al[i]).m_5752_();
            b.m_252986_(m, x0, py + meio, z0).m_85950_(r, g, bl, a * al[i]).m_5752_();
            b.m_252986_(m, x1, py + meio, z1).m_85950_(r, g, bl, a * al[i + 1]).m_5752_();
            b.m_252986_(m, x1, py + alto, z1).m_85950_(r, g, bl, 0).m_5752_();
            b.m_252986_(m, x0, py + alto, z0).m_85950_(r, g, bl, 0).m_5752_();
        }
    }
}

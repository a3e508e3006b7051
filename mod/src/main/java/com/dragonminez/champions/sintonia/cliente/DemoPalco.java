package com.dragonminez.champions.sintonia.cliente;

import com.dragonminez.champions.character.CharacterSlotSummaries;
import com.dragonminez.champions.client.ClientOnlyEntityIds;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.missoes.cliente.MissoesRetratos;
import com.dragonminez.champions.sintonia.apresentacao.ComoFuncionaPintor;
import com.dragonminez.champions.sintonia.apresentacao.DemoPintor;
import com.dragonminez.champions.sintonia.apresentacao.DemoRoteiro;
import com.dragonminez.champions.sintonia.apresentacao.TextosSintonia;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.MenuFadeContext;
import com.dragonminez.client.render.PortraitRenderContext;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DemoPalco implements ComoFuncionaPintor.Palco {

    /**
     * Owner token under which every animation here is requested, so soltar can release all of them
     * in one call.
     */
    private static final Object DONO = new Object();
    private static final int PRIORIDADE = 46;
    private static final int TRANSICAO = 3;

    /**
     * A half-turn about Z, passed as the model pose when an entity is drawn into the GUI.
     */
    private static final Quaternionf POSE = new Quaternionf().rotateZ((float) Math.PI);
    private static final Quaternionf CAMERA = new Quaternionf();

    private static Boneco aluno;
    private static LivingEntity whis;
    private static String whisTipo = "";
    private static ClientLevel nivel;

    private static DemoRoteiro.Trecho tAluno, tWhis;
    private static String cenaId = "";
    private static float ultimoU = -1F;

    /**
     * Written from the render path and read by the client tick. It assumes the ms passed to corpos
     * is wall-clock time, as provacao supplies.
     */
    private static volatile long ultimoQuadro;
    private static boolean falhouAluno, falhouWhis;

    private final GuiGraphics g;

    public DemoPalco(GuiGraphics g) {
        this.g = g;
    }

    @Override
    public void corpos(DemoRoteiro.Cena cena, DemoPintor.Palco palco, float u, long ms) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (mc.f_91074_ == null || level == null) return;
        // A new ClientLevel makes the cached puppets stale, so they are released before anything
        // is rebuilt for the new level.
        if (level != nivel) {
            soltar();
            nivel = level;
        }
        ultimoQuadro = ms;

        AbstractClientPlayer eu = mc.f_91074_;
        preparar(eu, level, DemoRoteiro.patrono(cena.id()));

        // A value of u that runs backwards means the scene looped back to its start, so it counts
        // as a new scene and the clips are requested again.
        boolean novaCena = !cena.id().equals(cenaId) || u < ultimoU;
        cenaId = cena.id();
        ultimoU = u;

        float agora = FightClock.now();
        // Advances one step per 50 ms of wall time, wrapped below a million, and is stamped on
        // both puppets so their time-driven rendering moves while the game is paused in menus.
        int diaBase = (int) ((ms / 50L) % 1_000_000L);

        if (aluno != null) {
            DemoRoteiro.Trecho t = DemoRoteiro.trecho(cena.aluno(), u);
            // Trecho is compared by reference, so a new clip is requested only when the script
            // hands back a different segment.
            if (novaCena || t != tAluno) {
                pedir(aluno.m_19879_(), t, agora);
                tAluno = t;
            }
            aluno.f_19797_ = diaBase;
            desenhar(aluno, palco.xAluno(), palco.chao(), palco.escala(), palco.rumoAluno(), true);
        }
        if (whis != null) {
            DemoRoteiro.Trecho t = DemoRoteiro.trecho(cena.whis(), u);
            if (novaCena || t != tWhis) {
                pedir(whis.m_19879_(), t, agora);
                tWhis = t;
            }
            whis.f_19797_ = diaBase;
            desenhar(whis, palco.xWhis(), palco.chao(), palco.escala(), palco.rumoWhis(), false);
        }
    }

    /**
     * Flushes first so the bodies are already drawn. Then it raises the pose to z 400, above the
     * bodies drawn at z 150, so decoration overlays them. The finally block restores the stack
     * even if the decoration throws.
     */
    @Override
    public void sobre(Runnable decoracao) {
        g.m_280262_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 400);
        try {
            decoracao.run();
        } finally {
            g.m_280262_();
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Looping segments repeat and others hold their last frame. Animator errors are swallowed so
     * the panel still draws.
     */
    private static void pedir(int id, DemoRoteiro.Trecho t, float agora) {
        try {
            FightAnimator.play(id, DONO, PRIORIDADE, agora,
                    t.laco() ? FightAnimator.loop(t.clipe(), TRANSICAO)
                            : FightAnimator.hold(t.clipe(), TRANSICAO));
        } catch (RuntimeException | LinkageError quebrou) {
        }
    }

    /**
     * Every body, head and yaw field, current and previous, is forced to rumo so the interpolated
     * render faces exactly that way. The finally block restores them and the preview flag. A
     * render failure discards only the failing puppet and sets its flag, so it is not rebuilt
     * until soltar.
     */
    private void desenhar(LivingEntity e, float x, float y, float escala, float rumo, boolean ehAluno) {
        float corpo = e.f_20883_, cabecaCorpo = e.f_20884_, yaw = e.m_146908_();
        float yawVelho = e.f_19859_, corpoVelho = e.f_20885_, cabecaVelha = e.f_20886_;
        boolean preview = DMZSkinLayer.PREVIEW_MODE;
        try {
            e.f_20884_ = rumo;
            e.f_20883_ = rumo;
            e.m_146922_(rumo);
            e.f_19859_ = rumo;
            e.f_20886_ = rumo;
            e.f_20885_ = rumo;
            e.m_146926_(0);
            e.f_19860_ = 0;
            CAMERA.identity();

            g.m_280262_();
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 150);
            if (ehAluno) DMZSkinLayer.PREVIEW_MODE = true;

            final LivingEntity ent = e;
            final Quaternionf pose = POSE, camera = CAMERA;
            final GuiGraphics gg = g;
            // The size is kept at least 4 so a tiny panel still renders a body.
            final int fx = Math.round(x), fy = Math.round(y), tam = Math.max(4, Math.round(escala));
            PortraitRenderContext.run(() -> MenuFadeContext.runOpaque(
                    () -> InventoryScreen.m_280432_(gg, fx, fy, tam, pose, camera, ent)));
        } catch (RuntimeException | LinkageError quebrou) {
            if (ehAluno) {
                falhouAluno = true;
                FightAnimator.manterSoCliente(e.m_19879_(), false);
                aluno.soltar();
                aluno = null;
            } else {
                falhouWhis = true;
                FightAnimator.manterSoCliente(e.m_19879_(), false);
                whis = null;
            }
            LogUtils.getLogger().debug("[V151-SI1] palco: {}", quebrou.toString());
        } finally {
            DMZSkinLayer.PREVIEW_MODE = preview;
            g.m_280262_();
            g.m_280168_().m_85849_();
            e.f_20883_ = corpo;
            e.f_20884_ = cabecaCorpo;
            e.m_146922_(yaw);
            e.f_19859_ = yawVelho;
            e.f_20885_ = corpoVelho;
            e.f_20886_ = cabecaVelha;
        }
    }

    private static void preparar(AbstractClientPlayer eu, ClientLevel level, String patrono) {
        // A different patron discards the old patron entity and clears its failure flag, so the
        // new type gets one build attempt.
        if (!patrono.equals(whisTipo)) {
            if (whis != null) FightAnimator.manterSoCliente(whis.m_19879_(), false);
            whis = null;
            falhouWhis = false;
            tWhis = null;
        }

        if (aluno == null && !falhouAluno) {
            try {
                StatsData dados = eu.getCapability(StatsCapability.INSTANCE).orElse(null);
                // Without the stats capability it falls back to an empty appearance tag. Skin
                // lookup errors fall back to the default skin and model.
                CompoundTag visual = dados == null ? new CompoundTag() : CharacterSlotSummaries.appearance(dados);
                ResourceLocation pele;
                String modelo;
                try {
                    pele = eu.m_108560_();
                    modelo = eu.m_108564_();
                } catch (RuntimeException sem) {
                    pele = DefaultPlayerSkin.m_118626_();
                    modelo = "default";
                }
                // A name-based UUID derived from the local player's UUID gives the copy a stable
                // id that differs from the real player's.
                UUID id = UUID.nameUUIDFromBytes(("dragonminez-sintonia-demo:" + eu.m_20148_())
                        .getBytes(StandardCharsets.UTF_8));
                Boneco boneco = ClientOnlyEntityIds.assign(
                        new Boneco(level, new GameProfile(id, eu.m_36316_().getName()), pele, modelo));
                boneco.aplicar(visual);
                FightAnimator.manterSoCliente(boneco.m_19879_(), true);
                aluno = boneco;
            } catch (RuntimeException | LinkageError quebrou) {
                falhouAluno = true;
                LogUtils.getLogger().debug("[V151-SI1] palco: o personagem não pôde ser montado ({})",
                        quebrou.toString());
            }
        }

        if (whis == null && !falhouWhis) {
            try {
                EntityType<?> tipo = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(patrono));
                // Recorded before the build, so a failed build for this same patron is not retried
                // each frame. An unknown or non-living type counts as a failure.
                whisTipo = patrono;
                if (tipo != null && tipo.m_20615_(level) instanceof LivingEntity ent) {
                    ClientOnlyEntityIds.assign(ent);
                    ent.m_20242_(true);
                    ent.m_6853_(true);
                    FightAnimator.manterSoCliente(ent.m_19879_(), true);
                    whis = ent;
                } else {
                    falhouWhis = true;
                }
            } catch (RuntimeException | LinkageError quebrou) {
                falhouWhis = true;
                LogUtils.getLogger().debug("[V151-SI1] palco: o Whis não pôde ser montado ({})", quebrou.toString());
            }
        }
    }

    /**
     * Renders one trial scene for an archetype in the given rectangle, clipped to it, with the
     * background colour picked by archetype and an unrecognised archetype falling to the last
     * colour. Each call makes a new DemoPalco, but the puppets stay in the shared static state.
     * The finally block flushes and ends the clipping even if drawing throws.
     */
    public static void provacao(GuiGraphics g, String arquetipo, int x0, int y0, int w, int h) {
        long ms = System.currentTimeMillis();
        boolean reduzir = FightCamera.reducedMotion();
        DemoRoteiro.Cena cena = DemoRoteiro.cena("provacao_" + arquetipo);
        DemoPintor.Palco palco = DemoPintor.palco(cena, x0, y0, w, h);
        float u = DemoRoteiro.fase(cena, ms, reduzir);
        int fundo = "anjo".equals(arquetipo) ? 0xFF9AD8F0
                : "kaioshin".equals(arquetipo) ? 0xFF92CBA8
                : 0xFFB58CFF;
        PincelGui drip = new PincelGui(g, 1F, ms);
        TextosSintonia textos = (chave, args) -> I18n.m_118938_(chave, args);
        DemoPalco closet = new DemoPalco(g);

        g.m_280262_();
        MissoesRetratos.recortarNaPose(g, x0, y0, x0 + w, y0 + h);
        try {
            DemoPintor.fundo(drip, palco, fundo);
            closet.corpos(cena, palco, u, ms);
            closet.sobre(() -> DemoPintor.sobre(drip, cena, palco, u, ms, reduzir, TeclasSintonia::nome, textos, fundo));
        } finally {
            g.m_280262_();
            g.m_280618_();
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Releases the puppets once no frame has been drawn for over a second, which happens when
        // the panel is no longer shown.
        if (evento.phase != TickEvent.Phase.END || (aluno == null && whis == null)) return;
        if (System.currentTimeMillis() - ultimoQuadro > 1000L) soltar();
    }

    /**
     * Clears the failure flags along with everything else, so the next frame tries to build both
     * puppets again.
     */
    public static void soltar() {
        try {
            FightAnimator.release(DONO);
        } catch (RuntimeException | LinkageError semUso) {
        }
        if (aluno != null) {
            FightAnimator.manterSoCliente(aluno.m_19879_(), false);
            aluno.soltar();
        }
        if (whis != null) FightAnimator.manterSoCliente(whis.m_19879_(), false);
        aluno = null;
        whis = null;
        whisTipo = "";
        nivel = null;
        tWhis = tAluno = null;
        cenaId = "";
        ultimoU = -1F;
        falhouWhis = falhouAluno = false;
    }

    /**
     * A player-shaped puppet with its own StatsData, separate from the real player's, so
     * appearance can be applied without touching the real stats.
     */
    private static final class Boneco extends RemotePlayer {

        private final StatsData dados;
        private final LazyOptional<StatsData> cap;
        private final ResourceLocation pele;
        private final String modelo;

        Boneco(ClientLevel level, GameProfile perfil, ResourceLocation pele, String modelo) {
            super(level, perfil);
            this.dados = new StatsData(this);
            this.cap = LazyOptional.of(() -> dados);
            this.pele = pele;
            this.modelo = modelo == null || modelo.isBlank() ? "default" : modelo;
            m_6034_(0, 0, 0);
            m_20124_(Pose.STANDING);
            m_6853_(true);
        }

        /**
         * If the appearance cannot be applied, the character is still marked created and alive.
         * Charging, blocking, aura and flight are cleared, and health is filled, so the copy
         * renders in a neutral state.
         */
        void aplicar(CompoundTag visual) {
            if (!CharacterSlotSummaries.applyAppearance(dados, visual)) {
                dados.getStatus().setHasCreatedCharacter(true);
                dados.getStatus().setAlive(true);
            }
            dados.getStatus().setActionCharging(false);
            dados.getStatus().setChargingKi(false);
            dados.getStatus().setBlocking(false);
            dados.getStatus().setAuraActive(false);
            dados.getSkills().setSkillActive("fly", false);
            if (m_21223_() < m_21233_()) m_21153_(m_21233_());
            m_6210_();
        }

        void soltar() {
            try {
                cap.invalidate();
            } catch (RuntimeException sem) {
            }
        }

        @Override
        public String m_108564_() {
            return modelo;
        }

        @Override
        public ResourceLocation m_108560_() {
            return pele == null ? DefaultPlayerSkin.m_118626_() : pele;
        }

        @Override
        public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction lado) {
            // this.cap is still null while the RemotePlayer constructor runs, so a stats query
            // during construction gets an empty result instead of failing.
            if (cap == StatsCapability.INSTANCE) return this.cap == null ? LazyOptional.empty() : this.cap.cast();
            return super.getCapability(cap, lado);
        }
    }
}

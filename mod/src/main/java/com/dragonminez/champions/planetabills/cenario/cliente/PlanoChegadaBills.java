package com.dragonminez.champions.planetabills.cenario.cliente;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.planetabills.cenario.CenarioBillsRegras;
import com.dragonminez.champions.planetabills.cenario.PlanoChegadaCalc;
import com.dragonminez.champions.planetabills.viagem.cliente.ViagemCliente;
import com.dragonminez.champions.voo.client.VooCliente;
import com.dragonminez.client.util.KeyBinds;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Plano de chegada no Planeta Bills: ao chegar, a câmera faz um vôo do ponto de partida
 * até o olho do jogador, com um preto de transição por cima da tela. A tela de pausa ou
 * uma tecla de movimento apertada de novo pulam a cena; a chave do cenário e o
 * movimento reduzido a desligam.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlanoChegadaBills {

    private PlanoChegadaBills() {}

    static final net.minecraft.resources.ResourceLocation DIM =
            new ResourceLocation("dragonminez:planeta_bills");
    /**
     * The same owner key is used to claim and to release the camera.
     */
    static final Object DONO = "planeta_bills:plano_chegada";
    static final int PRIO_CAMERA = 4;
    static final double FOCO = 0.05;
    /**
     * If the camera has not asked for a pose for this long while unpaused, another owner has taken
     * over.
     */
    static final double SEM_VEZ_S = 0.4;
    /**
     * This is the longest wait for the camera to be free before the fade-in clock starts anyway.
     */
    static final double VOLTA_MAX_S = 0.45;

    static Estado estado = Estado.PARADO;

    // Relógios (nanoTime).
    static long chegouNs;
    static long inicioNs;
    static long puloNs;
    static long clareiaNs;
    static long perguntadoNs;

    static boolean dirigindo;
    static boolean vooAcabou;
    static double pretoNoPulo;

    // Tipo de câmera ao começar; em terceira pessoa de trás o plano mira atrás do jogador
    static CameraType tipoAntes = CameraType.FIRST_PERSON;
    static net.minecraft.client.multiplayer.ClientLevel nivel;

    // Ponto de partida e a pose calculada, em buffers reutilizados
    static final double[] P0 = new double[3];
    static final double[] POSE = new double[5];
    static int corte;

    // Teclas de movimento que pulam a cena, e se já estavam seguradas ao começar.
    static final net.minecraft.client.KeyMapping[] TECLAS = new net.minecraft.client.KeyMapping[6];
    static final boolean[] SEGURADAS = new boolean[6];

    enum Estado { PARADO, ESPERANDO, RODANDO, PULANDO, CLAREANDO }

    // === Disparo =================================================================

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Subida {
        private Subida() { }

        @SubscribeEvent
        public static void subida(FMLClientSetupEvent event) {
            // The work is queued on the setup thread, and it installs the arrival callback.
            event.enqueueWork(() -> ViagemCliente.aoChegar = PlanoChegadaBills::chegou);
        }
    }

    static void chegou(boolean aoVivo, boolean depoisDeEntrar) {
        // A call with aoVivo true never starts the plan.
        if (aoVivo) return;
        // A repeated arrival while a plan is active is ignored.
        if (estado != Estado.PARADO) return;
        estado = Estado.ESPERANDO;
        chegouNs = System.nanoTime();
    }

    // === Estado em voo ===========================================================

    /** Se o plano está rodando, pulando ou clareando. */
    public static boolean ativo() {
        return estado == Estado.RODANDO || estado == Estado.PULANDO
                || estado == Estado.CLAREANDO;
    }

    /** Outra cena dirige a câmera, navega ou cobre a tela: a descida se cala. */
    static boolean outraCena(Minecraft mc) {
        try {
            return ViagemCliente.ativa()
                    || VooCliente.outraCamera()
                    || ChampionsCinematicClientState.isLocalHudHidden()
                    || com.dragonminez.champions.entrada.client.EntradaClient.ativa()
                    || com.dragonminez.champions.transformation.client.TransformacaoClient
                            .cenaLocalAtiva()
                    || com.dragonminez.champions.colheita.cliente.AmCamera.dirigida()
                    || com.dragonminez.champions.esferas.porunga.PorungaCamera.presenting()
                    || mc.m_91288_() != mc.f_91074_;
        } catch (RuntimeException | LinkageError ignored) {
            // If the check itself fails, it counts as another scene, so the plan does not start or
            // stops.
            return true;
        }
    }

    // A checagem usada com o plano já rodando: menos cenas que o interrompem que outraCena.
    static boolean outraCenaNoMeio(Minecraft mc) {
        try {
            return ViagemCliente.ativa()
                    || ChampionsCinematicClientState.isLocalHudHidden()
                    || com.dragonminez.champions.entrada.client.EntradaClient.ativa()
                    || com.dragonminez.champions.transformation.client.TransformacaoClient
                            .cenaLocalAtiva()
                    || mc.m_91288_() != mc.f_91074_;
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    static boolean chave() {
        try {
            return PlanoChegadaCalc.chaveLigada(
                    CenarioBillsConfigCliente.regras(),
                    CenarioBillsRegras.desligadoPorPropriedade());
        } catch (RuntimeException | LinkageError ignored) {
            // A failure reading the switch counts as switched off.
            return false;
        }
    }

    static boolean movimentoReduzido() {
        try {
            return FightCamera.reducedMotion();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * O chunk do jogador está carregado e a seção dele já foi compilada (ou ele está fora
     * da altura do mundo)?
     */
    static boolean chaoPronto(Minecraft mc, net.minecraft.client.player.LocalPlayer player) {
        BlockPos pos = player.m_20183_();
        // The shift turns block coordinates into chunk coordinates, for example x = 37 gives 2 and
        // x = -1 gives -1.
        if (!mc.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return false;
        return mc.f_91073_.m_151562_(pos.m_123342_())
                || mc.f_91060_.m_202430_(pos);
    }

    // === O tique =================================================================

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tique(TickEvent.ClientTickEvent event) {
        // This runs only at the end of the tick and only while a plan exists.
        if (event.phase != TickEvent.Phase.END || estado == Estado.PARADO) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            passo(mc);
        } catch (RuntimeException | LinkageError e) {
            // Defeito deste plano tem de custar a descida, nunca a câmera do jogador
            CenarioBillsCliente.LOG.warn("[PlanetaBills] plano de chegada falhou e foi solto: {}",
                    e.toString());
            // The state is reset and the camera released, so the player's view is never left
            // captured.
            soltar();
        }
    }

    static void passo(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            soltar();
            return;
        }
        long agora = System.nanoTime();

        switch (estado) {
            case ESPERANDO -> {
                boolean dim = DIM.equals(mc.f_91073_.m_46472_().m_135782_());
                boolean onda = chave();
                if (!onda || !dim || !player.m_6084_()
                        || movimentoReduzido()
                        || (agora - chegouNs) / 1e9 > 3.0) {
                    estado = Estado.PARADO;
                    return;
                }
                // Começa sem tela aberta e com o chão do jogador pronto; até lá, espera.
                if (PlanoChegadaCalc.deveTocar(onda, dim, true, false, outraCena(mc))) {
                    // Returning keeps ESPERANDO, so the same check runs again next tick until the
                    // 3 s cap.
                    if (mc.f_91080_ != null || !chaoPronto(mc, player)) return;
                    comecar(mc, player, agora);
                }
            }
            case RODANDO -> {
                // The world is compared by identity, so any world swap ends the plan.
                if (mc.f_91073_ != nivel || !player.m_6084_()
                        || outraCenaNoMeio(mc)) {
                    soltar();
                    return;
                }
                // A câmera deixou de pedir o plano (outro dono tomou a vez) sem o jogo
                // estar pausado: solta.
                if (dirigindo && (agora - perguntadoNs) / 1e9 > SEM_VEZ_S
                        && !mc.m_91104_()) {
                    soltar();
                    return;
                }
                if (pediuPulo(mc)) pular(agora);
            }
            case PULANDO, CLAREANDO -> {
                // Só uma troca de mundo encerra o pulo e o clareio.
                if (mc.f_91073_ != nivel) {
                    soltar();
                }
            }
            default -> { }
        }
    }

    static void comecar(Minecraft mc, net.minecraft.client.player.LocalPlayer player, long agora) {
        estado = Estado.RODANDO;
        inicioNs = agora;
        perguntadoNs = agora;
        dirigindo = false;
        vooAcabou = false;
        nivel = mc.f_91073_;
        tipoAntes = mc.f_91066_.m_92176_();

        // P0 is filled once here from the eye position and yaw. Later frames follow the live eye.
        Vec3 pe = player.m_20299_(1.0F);
        PlanoChegadaCalc.inicio(pe.f_82479_, pe.f_82480_, pe.f_82481_, player.m_146908_(),
                PlanoChegadaCalc.distanciaInicial(mc.f_91066_.m_193772_()), P0);

        // Teclas já seguradas ao começar só contam depois de soltas.
        TECLAS[0] = mc.f_91066_.f_92085_;
        TECLAS[1] = mc.f_91066_.f_92087_;
        TECLAS[2] = mc.f_91066_.f_92086_;
        TECLAS[3] = mc.f_91066_.f_92088_;
        TECLAS[4] = mc.f_91066_.f_92089_;
        TECLAS[5] = mc.f_91066_.f_92090_;
        // This is a snapshot of keys already held, so holding a key from before arrival does not
        // skip.
        for (int i = 0; i < TECLAS.length; i++) {
            SEGURADAS[i] = KeyBinds.isPhysicallyDown(TECLAS[i]);
        }
    }

    /** A tela de pausa ou uma tecla apertada de novo (não a que já vinha segurada) pedem o pulo. */
    static boolean pediuPulo(Minecraft mc) {
        // The pause screen skips, but other screens never do.
        if (mc.f_91080_ instanceof net.minecraft.client.gui.screens.PauseScreen) return true;
        if (mc.f_91080_ != null) return false; // chat, inventário, outra tela: deixe passar

        boolean novo = false;
        for (int i = 0; i < TECLAS.length; i++) {
            boolean agora = TECLAS[i] != null && KeyBinds.isPhysicallyDown(TECLAS[i]);
            if (!agora) {
                // Releasing a key clears its held flag, so the next press counts as new.
                SEGURADAS[i] = false;
            } else if (!SEGURADAS[i]) {
                novo = true;
            }
        }
        return novo;
    }

    static void pular(long agora) {
        double t = (agora - inicioNs) / 1e9;
        double u = PlanoChegadaCalc.u(t);
        // Sem câmera dirigida, ou já no fim do vôo: solta direto e só clareia.
        if (!dirigindo || u >= 0.8) {
            largarCamera();
            pretoNoPulo = PlanoChegadaCalc.preto(t);
            // Black under 0.01 has nothing to clear, so the plan ends immediately.
            estado = pretoNoPulo > 0.01 ? Estado.CLAREANDO : Estado.PARADO;
            clareiaNs = agora;
            return;
        }
        // PULANDO darkens from this black to full black over 0.15 s before the camera is released.
        pretoNoPulo = PlanoChegadaCalc.preto(t);
        puloNs = agora;
        estado = Estado.PULANDO;
    }

    // === O quadro ================================================================

    @SubscribeEvent
    public static void quadro(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || estado == Estado.PARADO
                || estado == Estado.ESPERANDO) return;
        long agora = System.nanoTime();
        try {
            switch (estado) {
                case RODANDO -> {
                    double t = (agora - inicioNs) / 1e9;
                    // The camera is claimed only after 0.2 s.
                    if (!dirigindo && t >= 0.2) {
                        dirigindo = true;
                        perguntadoNs = agora;
                        FightCamera.directVisualOnly(DONO, PRIO_CAMERA,
                                PlanoChegadaBills::plano);
                    }
                    // vooAcabou is set by plano once u reaches 1. Ending here happens without any
                    // fade.
                    if (vooAcabou) {
                        largarCamera();
                        estado = Estado.PARADO;
                    }
                }
                case PULANDO -> {
                    if ((agora - puloNs) / 1e9 >= 0.15) {
                        largarCamera();
                        estado = Estado.CLAREANDO;
                        pretoNoPulo = 1.0;                                // clareia do PRETO
                        // Long.MIN_VALUE means no clock yet, and puloNs is reused as the start of
                        // the wait for the camera.
                        clareiaNs = Long.MIN_VALUE;                       // sem relógio até a câmera ser devolvida
                        puloNs = agora;
                    }
                }
                case CLAREANDO -> {
                    // O relógio do clareio só começa quando a FightCamera não tem mais dono,
                    // ou depois de VOLTA_MAX_S.
                    if (clareiaNs == Long.MIN_VALUE
                            && (!FightCamera.claims()
                                    || (agora - puloNs) / 1e9 > VOLTA_MAX_S)) {
                        clareiaNs = agora;
                    }
                    if (clareiaNs != Long.MIN_VALUE) {
                        double tc = (agora - clareiaNs) / 1e9;
                        // The fade-in lasts 0.2 s after its clock starts.
                        if (tc >= 0.2) estado = Estado.PARADO;
                    }
                }
                default -> { }
            }
        } catch (RuntimeException | LinkageError e) {
            CenarioBillsCliente.LOG.warn("[PlanetaBills] plano de chegada (quadro) falhou e foi solto: {}",
                    e.toString());
            soltar();
        }
    }

    /** Pose da câmera a cada quadro, seguindo o jogador ao vivo. */
    static FightCamera.Plan plano(float dt, float gt) {
        // Returning null gives no pose outside RODANDO and PULANDO, or before the camera is
        // claimed.
        if (!(estado == Estado.RODANDO || estado == Estado.PULANDO) || !dirigindo) return null;
        Minecraft mc = Minecraft.m_91087_();
        net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return null;

        long agora = System.nanoTime();
        // This timestamp feeds the SEM_VEZ_S check in passo.
        perguntadoNs = agora;
        double u = PlanoChegadaCalc.u((agora - inicioNs) / 1e9);
        Vec3 pe = player.m_20299_(gt);
        float yaw = player.m_5675_(gt);
        float pitch = player.m_5686_(gt);
        double vix = pe.f_82479_, viy = pe.f_82480_, viz = pe.f_82481_;

        if (tipoAntes == CameraType.THIRD_PERSON_BACK) {
            // Em terceira pessoa de trás o alvo fica até 4 blocos atrás do olho, sem atravessar blocos.
            Vec3 dir = Vec3.m_82498_(pitch, yaw);
            Vec3 fundo = pe.m_82546_(dir.m_82490_(4.0));
            var bateu = mc.f_91073_.m_45547_(new ClipContext(pe, fundo,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            // A hit places the target at 90% of the way to it, for example a wall 2.0 blocks back
            // gives 1.8 blocks, so the camera stays off the block face.
            Vec3 lugar = bateu.m_6662_() == HitResult.Type.MISS ? fundo
                    : pe.m_82549_(bateu.m_82450_().m_82546_(pe).m_82490_(0.9));
            vix = lugar.f_82479_; viy = lugar.f_82480_; viz = lugar.f_82481_;
        }

        PlanoChegadaCalc.pose(u, P0[0], P0[1], P0[2], vix, viy, viz, yaw, pitch, POSE);
        // Only RODANDO ends on arrival. In PULANDO, quadro releases after 0.15 s.
        if (u >= 1.0 && estado == Estado.RODANDO) vooAcabou = true;
        // POSE[4] is used as pitch and POSE[3] as yaw, in the same order as the direction above.
        // Indices 0 to 2 are the position.
        Vec3 para = Vec3.m_82498_((float) POSE[4], (float) POSE[3]);
        Vec3 pos = new Vec3(POSE[0], POSE[1], POSE[2]);
        // The target sits FOCO blocks ahead along that direction, and corte grows every frame.
        return new FightCamera.Plan(pos, pos.m_82549_(para.m_82490_(FOCO)), 1.0f, ++corte, 1.0f, 0.0f);
    }

    static void largarCamera() {
        dirigindo = false;
        try {
            FightCamera.release(DONO);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    static void soltar() {
        largarCamera();
        estado = Estado.PARADO;
        vooAcabou = false;
        // Clearing nivel makes a later world comparison fail until a new plan starts.
        nivel = null;
    }

    /** Opacidade do preto sobre a tela agora. */
    static double pretoAgora() {
        long agora = System.nanoTime();
        return switch (estado) {
            case RODANDO -> PlanoChegadaCalc.preto((agora - inicioNs) / 1e9);
            // The suave argument reaches 1 at 0.15 s, the same span quadro waits before releasing.
            case PULANDO -> pretoNoPulo + (1.0 - pretoNoPulo)
                    * PlanoChegadaCalc.suave((agora - puloNs) / 1e9 / 0.15);
            case CLAREANDO -> clareiaNs == Long.MIN_VALUE ? pretoNoPulo      // sem relógio ainda: segura o preto
                    : pretoNoPulo * (1.0 - PlanoChegadaCalc.suave(
                            (agora - clareiaNs) / 1e9 / 0.2));
            default -> 0.0;
        };
    }

    /** Esconde o HUD enquanto o plano dirige a câmera. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void esconderHud(RenderGuiOverlayEvent.Pre evento) {
        // The HUD is hidden only while the camera is actually claimed.
        if (dirigindo && (estado == Estado.RODANDO || estado == Estado.PULANDO)) {
            evento.setCanceled(true);
        }
    }

    /**
     * Desenha o preto por cima da tela.
     */
    @SubscribeEvent
    public static void tela(RenderGuiEvent.Post evento) {
        if (!ativo()) return;
        double preto = pretoAgora();
        if (preto <= 0.003) return;
        // For example, black 0.5 gives 127.5, which rounds to alpha 128. That goes in the top byte
        // of ARGB with RGB 0, which is black.
        int alfa = (int) Math.round(Math.min(1.0, preto) * 255.0);
        evento.getGuiGraphics().m_280509_(0, 0,
                evento.getGuiGraphics().m_280182_(), evento.getGuiGraphics().m_280206_(), alfa << 24);
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Logging out drops any plan and releases the camera.
        soltar();
    }
}

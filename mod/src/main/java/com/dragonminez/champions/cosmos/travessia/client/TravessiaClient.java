package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.champions.bosses.cliente.SonsEvento;
import com.dragonminez.champions.client.ChampionsCosmosNavigationHud;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.client.TravessiaPalcoB;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.cosmos.travessia.TravessiaPalco;
import com.dragonminez.champions.cosmos.travessia.TravessiaTabelas;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.network.TravessiaC2S;
import com.dragonminez.champions.network.TravessiaS2C;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Cliente com a coreografia da travessia: posição + rotação, animação, prismas, câmera, música.
 *
 * <p>O tempo da cena é {@code t0 + ticks/20}; o trecho C parte do ponto de pouso
 * enviado pelo servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TravessiaClient {

    public static final ResourceLocation ANIMACOES = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/travessia.animation.json");

    /** Segundos de espera pela fase C, além de {@code c()}, antes de pular a cena. */
    static final double SEGURA_MAX = 12.0;
    /** Segundos de espera após os quais um chunk vizinho fora do frustum de B deixa de bloquear a fase C. */
    static final double SEGURA_FRUSTO = 0.75;
    /**
     * Segundos de espera após os quais os chunks vizinhos deixam de bloquear a fase C;
     * o centro continua obrigatório.
     */
    static final double SEGURA_COLUNAS = 3.0;
    /** Frustum do último quadro em B, para saber se um chunk vizinho está fora de vista. */
    private static Frustum frustoB;
    /**
     * Session id that owns frustoB. MIN_VALUE means none.
     */
    private static long frustoSessao = Long.MIN_VALUE;

    /** Instante em que a saída troca a carga pela subida. */
    static final double CLIPE_SAIDA_SUBIDA = 1.4;
    /** Instante em que a entrada troca a mira pelo mergulho. */
    static final double CLIPE_ENTRADA_MERGULHO = 1.0;

    /** Vertical do mundo. */
    static final Vec3 CIMA = new Vec3(0.0, 1.0, 0.0);

    /** Sessão ativa. */
    static Sessao ativa;

    /** Vistas de OUTROS viajantes ainda renderizando, por id de entidade. */
    private static final Map<Integer, Vista> VISTAS = new HashMap<>();
    /**
     * Unpaused client ticks. Views time themselves against it.
     */
    private static long relogio;

    /** Shift preso no fim da sessão; só é liberado quando a tecla sobe. */
    private static boolean shiftPreso;

    /** Aquece o palco no primeiro quadro após entrar no mundo. */
    private static boolean aquecerNoLogin;
    /**
     * Last session warmed. MIN_VALUE makes the next session warm up.
     */
    private static long aquecidaSessao = Long.MIN_VALUE;
    /** Incrementa uma vez por quadro para o palco não ser pintado duas vezes no mesmo quadro. */
    private static long quadroTela;
    /**
     * Frame in which the stage was last painted on screen, compared with quadroTela.
     */
    private static long palcoTelaQuadro = Long.MIN_VALUE;

    private TravessiaClient() {
    }

    public static Sessao sessao() {
        return ativa;
    }

    /** Sessão própria ainda em apresentação. */
    public static boolean ativa() {
        return ativa != null && ativa.apresentando();
    }

    // O shift pertence à cena durante a sessão e até a tecla ser solta depois dela.
    public static boolean shiftDaCena() {
        return ativa() || shiftPreso;
    }

    /**
     * Phases: 0 start, 1 C data, 2 soft end, 3 cancel, 4 other player's view, 5 view removal.
     */
    public static void accept(TravessiaS2C pacote) {
        Minecraft mc = Minecraft.m_91087_();
        switch (pacote.fase()) {
            case 0 -> comecar(pacote);
            case 1 -> {
                // A phase C packet for any session other than the active one is dropped.
                if (ativa != null && ativa.id == pacote.id()) {
                    ativa.faseC = pacote;
                    // Só na entrada: o pacote C cala a música se a chegada cai numa área em silêncio.
                    if (!ativa.saida && !ativa.semSom
                            && SonsEvento.silenciaViagemEm(ativa.destino, pacote.x(), pacote.z())) {
                        ativa.semSom = true;
                        TravessiaMusic.calar();
                    }
                }
            }
            case 2, 3 -> {
                Sessao s = ativa;
                if (s == null || s.id != pacote.id()) {
                    return;
                }
                if (pacote.fase() == 3) {
                    encerrar(s, false, true);
                    return;
                }
                // Com C em curso, só encerra quando a janela local de C está quase no fim.
                if (s.emC && s.tc() < s.R.fimC() - 0.05) {
                    return;
                }
                encerrar(s, true, false);
            }
            case 4 -> {
                if (mc.f_91074_ != null && pacote.entidade() == mc.f_91074_.m_19879_()) {
                    return; // o próprio jogador não vira vista
                }
                // Replaces any earlier view of this entity.
                VISTAS.put(pacote.entidade(), novaVista(pacote));
            }
            case 5 -> {
                Vista v = VISTAS.get(pacote.entidade());
                // The id check stops an end packet from an older session removing a newer view of
                // the same entity.
                if (v != null && v.id == pacote.id()) {
                    VISTAS.remove(pacote.entidade());
                }
            }
            default -> {
            }
        }
    }

    /** Mantém o relógio local quando o servidor reenvia a vista da mesma sessão. */
    private static Vista novaVista(TravessiaS2C pacote) {
        Vista velha = VISTAS.get(pacote.entidade());
        if (velha != null
                && velha.id == pacote.id()
                && CutsceneClock.Family.TRAVESSIA.realTime()) {
            // Local estimate of elapsed ticks: the old decorrido plus unpaused ticks since it
            // arrived. For example, 40 received at relogio 100 is worth 70 at relogio 130. The
            // larger of this and the packet's value is kept, so a resend never moves the view
            // back. The estimate is capped at Integer.MAX_VALUE before the cast.
            long local = velha.decorrido + Math.max(0L, relogio - velha.recebido);
            return new Vista(pacote, relogio,
                    (int) Math.max(pacote.decorrido(), Math.min(Integer.MAX_VALUE, local)));
        }
        return new Vista(pacote, relogio);
    }

    // meio

    private static void comecar(TravessiaS2C pacote) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer jogador = mc.f_91074_;
        if (jogador == null) {
            return;
        }
        // Any still-open session is cancelled before a new one starts.
        if (ativa != null) {
            // Uma sessão anterior ainda aberta é cancelada.
            encerrar(ativa, false, true);
        }
        // The session is built before the refusal check only so its id can go back to the server.
        // A refused session never becomes active.
        Sessao s = new Sessao(pacote, jogador);
        // Sem câmera de transformação ou como espírito, recusa a cena e avisa o servidor.
        if (!ConfigManager.getUserConfig().getTransformationCameraEnabled() || espirito()) {
            // Code 0 is the same message that pular sends.
            NetworkHandler.sendToServer(new TravessiaC2S(s.id, 0));
            return;
        }
        ativa = s;
        TravessiaCamera.comecar();
        // Origem com silêncio sonoro: a cena da saída vai muda.
        s.semSom = s.saida && SonsEvento.silenciaViagemEm(jogador.m_9236_().m_46472_()
                .m_135782_().toString(), jogador.m_20185_(), jogador.m_20189_());
        if (!s.semSom) {
            TravessiaMusic.comecar(s);
        }
        // Já dá ao jogador a velocidade até a primeira âncora.
        Vec3 proximo = alvo(s, 1);
        if (proximo != null) {
            jogador.m_20256_(proximo.m_82546_(jogador.m_20182_()));
        }
    }

    static void encerrar(Sessao s, boolean suave, boolean cancelada) {
        if (s == null) {
            return;
        }
        // Shift ainda preso no fim fica travado até ser solto.
        net.minecraft.client.Options opcoes = Minecraft.m_91087_().f_91066_;
        // Both the bound key state and the physical key are checked, so a shift still held in
        // either form is locked.
        if (opcoes.f_92090_.m_90857_() || com.dragonminez.client.util.KeyBinds.isPhysicallyDown(opcoes.f_92090_)) {
            shiftPreso = true;
        }
        // Only the first call zeroes the player's velocity. Camera, music and renderer release run
        // on every call.
        boolean dirigia = !s.encerrada;
        s.encerrada = true;
        if (ativa == s) {
            ativa = null;
        }
        // Zera a velocidade que a cena deu ao jogador.
        LocalPlayer jogador = Minecraft.m_91087_().f_91074_;
        // Skipped if the local player entity has changed id since the session started.
        if (dirigia && jogador != null && jogador.m_19879_() == s.jogadorId) {
            jogador.m_20256_(Vec3.f_82478_);
        }
        // A cancelled session always releases the camera abruptly.
        TravessiaCamera.soltar(suave && !cancelada);
        if (cancelada) {
            TravessiaMusic.cortar();
        } else if (s.pulou) {
            TravessiaMusic.pular();
        } else {
            TravessiaMusic.soltar();
        }
        TravessiaPalcoRenderer.liberar();
    }

    /** Pulo local: avisa o servidor e encerra a cena. */
    private static void pular(Sessao s) {
        // Guards against sending the skip to the server twice.
        if (s.pulou) {
            return;
        }
        s.pulou = true;
        NetworkHandler.sendToServer(new TravessiaC2S(s.id, 0));
        encerrar(s, true, false);
    }

    static boolean espirito() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
    }

    // tick

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn e) {
        aquecerNoLogin = true;
        aquecidaSessao = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void aquecimento(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        Sessao s = ativa;
        boolean nova = s != null && s.id != aquecidaSessao;
        if (!aquecerNoLogin && !nova) {
            return;
        }
        // Flags are cleared before the warm-up runs, so a failure is logged once and not retried
        // for this session.
        aquecerNoLogin = false;
        if (nova) {
            aquecidaSessao = s.id;
        }
        try {
            TravessiaPalcoB.aquecer();
            // Sem shader pack, também pré-carrega o corpo de destino.
            if (nova && !com.dragonminez.client.render.util.IrisCompat.isShaderPackInUse()) {
                TravessiaPalcoB.preCarregar(s.corpoId);
            }
        } catch (RuntimeException falha) {
            com.dragonminez.LogUtil.error(com.dragonminez.Env.CLIENT,
                    "Travessia stage warm-up failed: {}", falha.toString(), falha);
        }
    }

    @SubscribeEvent
    public static void inicioTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) {
            return;
        }
        if (ativa()) {
            // Descarta cliques pendentes para não disparar ações durante a cena.
            ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
        }
    }

    /** LOWEST: move o jogador depois dos outros tratadores do fim do tick. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Solta a trava do shift mesmo sem sessão.
        if (shiftPreso && !mc.f_91066_.f_92090_.m_90857_()
                && !com.dragonminez.client.util.KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
            shiftPreso = false;
        }
        // While paused, relogio and ticks stand still, so sessions and views freeze in place.
        if (mc.m_91104_()) {
            return; // pausado não desloca nem avança o relógio
        }
        relogio++;

        if (!VISTAS.isEmpty()) {
            // Views older than 800 unpaused ticks (40 s) are dropped even if no end packet came.
            VISTAS.values().removeIf(Vista::velha);
        }

        Sessao s = ativa;
        if (s == null) {
            return;
        }
        LocalPlayer jogador = mc.f_91074_;
        if (jogador == null || mc.f_91073_ == null) {
            return;
        }
        // Morto ou espírito: cancela a cena.
        if (!jogador.m_6084_() || jogador.m_21224_() || espirito()) {
            encerrar(s, false, true);
            return;
        }
        // ticks rises before t is read, so the first tick sees t0 + 0.05.
        s.ticks++;
        double t = s.t();

        // Borda do shift físico, fora de telas, pula a cena.
        boolean shift = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
        // shiftAntes starts true, so a shift already held when the scene starts never skips. Only
        // a fresh press after the first 6 ticks (0.3 s) does.
        if (shift && !s.shiftAntes && s.ticks > 6) {
            pular(s);
            return;
        }
        s.shiftAntes = shift;

        // Fora do trecho A da saída, a âncora segue o jogador recriado ou afastado mais de 2 blocos.
        if (!s.emC && !(s.saida && t < CLIPE_SAIDA_SUBIDA)) {
            if (jogador != s.ultimoJogador || s.parado == null
                    || jogador.m_20182_().m_82557_(s.parado) > 4.0) {
                s.parado = jogador.m_20182_();
            }
        }

        if (jogador != s.ultimoJogador) {
            s.ultimoJogador = jogador;
        }
        // Readiness is tested before the timeout, so a session that becomes ready on the deadline
        // tick still enters C.
        if (!s.emC && prontoParaC(s, mc)) {
            iniciarC(s, jogador);
        }

        // A fase C não veio a tempo: pula a cena.
        if (!s.emC && t > s.R.c() + SEGURA_MAX) {
            pular(s);
            return;
        }

        sons(s);
        TravessiaMusic.tick(s);

        // mover runs after iniciarC, so the tick that enters C already uses the C anchor.
        mover(s, jogador);
        if (s.corpoAntigo != null && s.corpoAntigo != jogador) {
            // O corpo antigo não recebe tick; a idade dele avança aqui.
            s.corpoAntigo.f_19797_++;
        }
        if (s.emC && s.tc() >= s.R.fimC()) {
            encerrar(s, true, false);
        }
    }

    /** A fase C começa quando o destino e os chunks em volta do pouso estão prontos no cliente. */
    private static boolean prontoParaC(Sessao s, Minecraft mc) {
        TravessiaS2C f = s.faseC;
        if (f == null || mc.f_91073_ == null || mc.f_91074_ == null || s.t() < s.R.c()) {
            return false;
        }
        // The client level's dimension id must match the destination string exactly.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(s.destino)) {
            return false;
        }
        if (!pronto(mc, mc.f_91074_.m_20183_())) {
            return false;
        }
        BlockPos ponto = BlockPos.m_274561_(f.x(), f.y(), f.z());
        // esperaC is set only once per session, so the wait thresholds measure one continuous
        // wait.
        if (s.esperaC < 0) {
            s.esperaC = s.ticks;
        }
        double segurando = (s.ticks - s.esperaC) / 20.0;
        // After SEGURA_COLUNAS only the landing column still blocks here. Before that, the loop
        // below also checks it, because the centre is never a corner.
        if (segurando >= SEGURA_COLUNAS && !pronto(mc, ponto)) {
            return false;
        }
        // Centro e vizinhos precisam estar carregados; um vizinho sem malha só é tolerado
        // fora do frustum de B ou depois de SEGURA_COLUNAS segundos.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Steps of 16 blocks reach the eight neighbouring chunk columns at the landing
                // height.
                BlockPos ombro = ponto.m_7918_(dx * 16, 0, dz * 16);
                if (pronto(mc, ombro)) {
                    continue;
                }
                // A neighbour whose chunk is absent always blocks, at any wait time. Only a
                // missing mesh can be tolerated.
                if (!mc.f_91073_.m_7726_().m_5563_(ombro.m_123341_() >> 4, ombro.m_123343_() >> 4)) {
                    return false;
                }
                boolean canto = dx != 0 || dz != 0;
                // Waiting from 0.75 s, a corner is tolerated if it is outside B's frustum. From 3
                // s any missing mesh is tolerated. Waiting is counted from the first tick where
                // the dimension and the player's own chunk were ready, not from t = c().
                if (segurando < SEGURA_COLUNAS
                        && !(canto && segurando >= SEGURA_FRUSTO && foraDaCameraB(s, ombro))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Seção do ponto fora do frustum guardado em B. */
    private static boolean foraDaCameraB(Sessao s, BlockPos pos) {
        Frustum f = frustoB;
        // With no frustum saved, or one saved by another session, the chunk counts as in view, so
        // no tolerance is given.
        if (f == null || frustoSessao != s.id) return false;
        // Snaps to the origin of the 16-block section and widens the box by 1.125 on each side.
        // For example, x = 37 gives 32 and a box from 30.875 to 49.125.
        int x = pos.m_123341_() & ~15, y = pos.m_123342_() & ~15, z = pos.m_123343_() & ~15;
        return !f.m_113029_(new AABB(x - 1.125, y - 1.125, z - 1.125,
                x + 17.125, y + 17.125, z + 17.125));
    }

    private static boolean pronto(Minecraft mc, BlockPos pos) {
        if (!mc.f_91073_.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return false; // chunk ainda ausente
        }
        if (mc.f_91073_.m_151562_(pos.m_123342_()) || mc.f_91060_.m_202430_(pos)) {
            return true; // seção vazia ou malha pronta
        }
        // Longe demais da câmera para a malha importar.
        double longe = Math.max(32.0, (mc.f_91066_.m_193772_() - 1) * 16.0);
        return mc.f_91063_.m_109153_().m_90583_().m_82557_(Vec3.m_82512_(pos)) > longe * longe;
    }

    private static void iniciarC(Sessao s, LocalPlayer jogador) {
        TravessiaS2C f = s.faseC;
        s.emC = true;
        s.ticksC0 = s.ticks;
        s.cNanos = System.nanoTime();
        s.cOrigem = new Vec3(f.x(), f.y(), f.z());
        Vec3 n = new Vec3(f.nx(), f.ny(), f.nz());
        // A near-zero normal falls back to world up. Exit uses the landing normal as its up axis;
        // entry always uses world up.
        s.cNormal = n.m_82556_() < 1e-8 ? CIMA : n.m_82541_();
        s.quadroC = Quadro.de(s.cOrigem, s.saida ? s.cNormal : CIMA, f.yaw());

        // Na entrada, a altura de C é escalada pela altura real do pouso.
        s.escala = s.saida
                ? 1.0
                : Math.max(0.0, f.altura()) / 46.0;

        TravessiaMusic.inicioC(s);
        // Code 1 tells the server that C started locally.
        NetworkHandler.sendToServer(new TravessiaC2S(s.id, 1));
    }

    // posição

    /**
     * Âncora em mundo para o tick local {@code k} da sessão; {@code null} após fim de C.
     */
    static Vec3 alvo(Sessao s, int k) {
        if (s.emC) {
            // Ticks before C starts clamp to tc = 0. Past fimC the anchor is null, which stops
            // mover.
            double tc = Math.max(0.0, (k - s.ticksC0) / 20.0);
            if (tc > s.R.fimC()) {
                return null;
            }
            if (s.saida) {
                // Caminho radial a partir do pouso.
                return s.cOrigem.m_82549_(s.cNormal.m_82490_(TravessiaPalco.saidaRadialC(tc)));
            }
            return s.cOrigem.m_82520_(0.0, TravessiaPalco.entradaAlturaC(tc) * s.escala, 0.0);
        }

        double t = s.t0 + k / 20.0;
        if (s.saida && t < CLIPE_SAIDA_SUBIDA) {
            // Trecho A da saída: sobe a partir da origem.
            return s.quadroA.mundo(new double[] {0, TravessiaPalco.saidaAlturaA(t), 0});
        }
        // Sem âncora: a saída congela no topo de A, a entrada na origem.
        if (s.parado == null) {
            Vec3 vec;
            if (s.saida) {
                Quadro quadroA = s.quadroA;
                double[] ds = new double[3];
                ds[0] = 0;
                // 1.4 equals CLIPE_SAIDA_SUBIDA, the top of A.
                ds[1] = TravessiaPalco.saidaAlturaA(1.4);
                ds[2] = 0;
                vec = quadroA.mundo(ds);
            } else {
                vec = s.origemA;
            }
            // Cached, so every later call before C returns the same anchor.
            s.parado = vec;
        }
        return s.parado;
    }

    /**
     * Move o jogador local para a âncora atual.
     */
    private static void mover(Sessao s, LocalPlayer p) {
        Vec3 agora = alvo(s, s.ticks);
        Vec3 depois = alvo(s, s.ticks + 1);
        if (agora == null) {
            return;
        }
        // Repositions only when more than 0.001 blocks off (squared 1e-6).
        if (p.m_20182_().m_82557_(agora) > 1e-6) {
            p.m_6034_(agora.f_82479_, agora.f_82480_, agora.f_82481_);
        }
        // Velocity is the displacement to the next tick's anchor. It is zero on the last tick of
        // C.
        p.m_20256_(depois == null ? Vec3.f_82478_ : depois.m_82546_(agora));
        p.f_19789_ = 0;
        // Trava cabeça e corpo no yaw da sessão.
        p.m_146922_(s.yaw);
        p.m_5616_(s.yaw);
        p.m_5618_(s.yaw);
    }

    /**
     * Zera o movimento e o salto do jogador durante a cena.
     */
    @SubscribeEvent
    public static void travaEntrada(MovementInputUpdateEvent e) {
        if (!ativa()) {
            return;
        }
        Input in = e.getInput();
        in.f_108567_ = 0;
        in.f_108566_ = 0;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    // sons

    private static void sons(Sessao s) {
        double t = s.t();
        double tc = s.tc();
        for (TravessiaTabelas.Som som : s.R.sons()) {
            // Each sound plays once, on the tick where t first reaches its time. Sounds before t0
            // are skipped on a fast start. somVisto starts at -1e9, so the first tick plays every
            // sound in [t0, t]. C sounds use tc instead of t.
            if (!som.c() && som.t() > s.somVisto && som.t() <= t && som.t() >= s.t0) {
                tocar(som);
            }
            if (som.c() && tc >= 0 && som.t() > s.somVistoC && som.t() <= tc) {
                tocar(som);
            }
        }
        s.somVisto = t;
        if (tc >= 0) {
            s.somVistoC = tc;
        }
    }

    private static void tocar(TravessiaTabelas.Som som) {
        ResourceLocation id = ResourceLocation.m_135820_(som.som());
        // An id that does not parse is skipped.
        if (id == null) {
            return;
        }
        Minecraft.m_91087_().m_91106_().m_120367_(
                new SomDaCena(id, som.vol(), som.tom()));
    }

    /**
     * Som da cena, sem atenuação; reconhecido por {@link #somDaCena}.
     */
    static final class SomDaCena extends SimpleSoundInstance {
        SomDaCena(ResourceLocation id, float volume, float tom) {
            // No attenuation and relative position, so the sound plays at the listener wherever
            // the player is.
            super(id, SoundSource.PLAYERS, volume, tom,
                    SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        }
    }

    // Hooks expostos ao GeckoLib

    /**
     * Clipe da travessia para o jogador, ou {@code null} fora da cena. Cada sessão ou vista
     * guarda uma instância por nome.
     */
    public static RawAnimation clipFor(Player player) {
        if (player == null) {
            return null;
        }
        Sessao s = ativa;
        if (s != null && s.apresentando() && player.m_19879_() == s.jogadorId
                && player instanceof LocalPlayer) {
            // Only the local player object of this session gets the session clip. Other players go
            // through their view, where C means tc ≥ 0.
            return clipe(s.clipes, nomeClipe(s.saida, s.rapido, s.t(), s.emC));
        }
        Vista v = vista(player);
        return v == null ? null
                : clipe(v.clipes, nomeClipe(v.saida, v.rapido, v.t(1f), v.tc(1f) >= 0));
    }

    /**
     * O corpo pertence à travessia enquanto houver clipe para ele.
     */
    public static boolean ownsBody(net.minecraft.world.entity.Entity e) {
        if (!(e instanceof Player jogador)) {
            return false;
        }
        return clipFor(jogador) != null;
    }

    /**
     * Nome do clipe pelo sentido, pelo tempo e pela fase C.
     */
    static String nomeClipe(boolean saida, boolean rapido, double t, boolean emC) {
        if (saida) {
            return emC ? "travessia.saida_chegada"
                    : t < CLIPE_SAIDA_SUBIDA
                    ? (rapido ? "travessia.saida_carga_rapida" : "travessia.saida_carga")
                    : "travessia.saida_subida";
        }
        return emC ? "travessia.entrada_freio"
                : t < CLIPE_ENTRADA_MERGULHO
                ? (rapido ? "travessia.entrada_mira_rapida" : "travessia.entrada_mira")
                : "travessia.entrada_mergulho";
    }

    private static RawAnimation clipe(Map<String, RawAnimation> cache, String nome) {
        // Subida e mergulho ficam em loop; os demais seguram o último quadro.
        return cache.computeIfAbsent(nome, n -> n.endsWith("_subida") || n.endsWith("_mergulho")
                ? RawAnimation.begin().thenLoop(n)
                : RawAnimation.begin().thenPlayAndHold(n));
    }

    /** Curva da aura, trocada pela versão de vácuo quando ela existe. */
    private static double[][] curva(TravessiaTabelas.Fx fx, boolean vacuo, boolean tamanho) {
        double[][] noVacuo = tamanho ? fx.auraTamVacuo : fx.auraVacuo;
        // ZERO is compared by identity, as the marker for an absent vacuum curve.
        return vacuo && noVacuo != TravessiaTabelas.ZERO ? noVacuo : (tamanho ? fx.auraTam : fx.aura);
    }

    public static float auraBoost(Entity actor, float partial) {
        if (!(actor instanceof Player jogador)) {
            return 0;
        }
        Sessao s = ativa;
        if (s != null && s.apresentando() && jogador.m_19879_() == s.jogadorId
                && jogador instanceof LocalPlayer) {
            return (float) TravessiaTabelas.amostra(curva(s.R.fx(), s.vacuo, false), s.tempoCurva(partial));
        }
        Vista v = vista(jogador);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(curva(v.R().fx(), v.vacuo, false), v.tempoCurva(partial));
    }

    public static float auraTamanho(Entity actor, float partial) {
        if (!(actor instanceof Player jogador)) {
            return 0;
        }
        Sessao s = ativa;
        if (s != null && s.apresentando() && jogador.m_19879_() == s.jogadorId
                && jogador instanceof LocalPlayer) {
            return (float) TravessiaTabelas.amostra(curva(s.R.fx(), s.vacuo, true), s.tempoCurva(partial));
        }
        Vista v = vista(jogador);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(curva(v.R().fx(), v.vacuo, true), v.tempoCurva(partial));
    }

    public static float auraPulso(Entity actor, float partial) {
        return curvaDe(actor, partial, fx -> fx.pulso);
    }

    public static float auraRaios(Entity actor, float partial) {
        return curvaDe(actor, partial, fx -> fx.raios);
    }

    public static boolean auraCometa(Entity actor, float partial) {
        // Thresholds turn the sampled curves into flags: above 0.5 for comet, above 0.25 for
        // charging.
        return curvaDe(actor, partial, fx -> fx.cometa) > 0.5f;
    }

    public static boolean auraCarregando(Entity actor, float partial) {
        return curvaDe(actor, partial, fx -> fx.carga) > 0.25f;
    }

    private static float curvaDe(net.minecraft.world.entity.Entity actor,
                                 float partial, java.util.function.Function<TravessiaTabelas.Fx, double[][]> qual) {
        if (!(actor instanceof Player jogador)) {
            return 0f;
        }
        Sessao s = ativa;
        if (s != null && s.apresentando() && jogador.m_19879_() == s.jogadorId
                && jogador instanceof LocalPlayer) {
            return (float) TravessiaTabelas.amostra(qual.apply(s.R.fx()), s.tempoCurva(partial));
        }
        Vista v = vista(jogador);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(qual.apply(v.R().fx()), v.tempoCurva(partial));
    }

    /**
     * Jogador local em cena, ou outro jogador com vista ativa.
     */
    public static boolean inScene(Entity actor) {
        if (!(actor instanceof Player jogador)) {
            return false;
        }
        Sessao s = ativa;
        if (s != null && s.apresentando() && jogador.m_19879_() == s.jogadorId
                && jogador instanceof LocalPlayer) {
            return true;
        }
        return vista(jogador) != null;
    }

    /** Vista de outro jogador enquanto C não passou do fim. */
    private static Vista vista(Player p) {
        // The local player never has a view, even if the server sent one for it.
        if (VISTAS.isEmpty() || p instanceof LocalPlayer) return null;
        Vista v = VISTAS.get(p.m_19879_());
        // A view whose C has passed fimC is ignored before the 800-tick cleanup removes it.
        return v == null || v.tc(1f) > v.R().fimC() ? null : v;
    }

    /**
     * Cor da aura em RGB: a da forma ativa ou da forma empilhada, quando definida.
     */
    public static int corAura(net.minecraft.world.entity.player.Player player) {
        com.dragonminez.common.stats.StatsData stats = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        float[] c = null;
        if (stats != null) {
            com.dragonminez.common.stats.character.Character ch = stats.getCharacter();
            c = ch.getRgbAuraColor();
            // Precedence: stacked form colour over active form colour over base colour, each only
            // when its colour text is not empty.
            if (ch.hasActiveForm() && ch.getActiveFormData() != null && ch.getActiveFormData().getAuraColor() != null && !ch.getActiveFormData().getAuraColor().isEmpty())
                c = ch.getActiveFormData().getRgbAuraColor();
            if (ch.hasActiveStackForm() && ch.getActiveStackFormData() != null && ch.getActiveStackFormData().getAuraColor() != null && !ch.getActiveStackFormData().getAuraColor().isEmpty())
                c = ch.getActiveStackFormData().getRgbAuraColor();
        }
        // Each channel is clamped to [0.04, 1] and floored after ×255. So 0.04 gives 10 and 1
        // gives 255, and no channel falls to 0.
        if (c == null || c.length < 3) c = new float[]{0.32f, 0.9f, 1.0f};
        int r = net.minecraft.util.Mth.m_14143_(net.minecraft.util.Mth.m_14036_(c[0], 0.04f, 1f) * 255f);
        int g = net.minecraft.util.Mth.m_14143_(net.minecraft.util.Mth.m_14036_(c[1], 0.04f, 1f) * 255f);
        int b = net.minecraft.util.Mth.m_14143_(net.minecraft.util.Mth.m_14036_(c[2], 0.04f, 1f) * 255f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Na fase C da saída, gira o corpo do jogador local em torno do meio da sua altura.
     */
    public static void aplicarCorpo(PoseStack pose, AbstractClientPlayer player, float partial) {
        Sessao s = ativa;
        if (s == null || !s.saida || !s.emC || !s.apresentando() || !(player instanceof LocalPlayer)
                || player.m_19879_() != s.jogadorId) {
            return;
        }
        Quaternionf q = rotacaoCorpo(s, s.tcVisual(partial));
        if (q == null) {
            return;
        }
        float meio = player.m_20206_() / 2.0F;
        // Translate, rotate, translate back pivots the body at half its height.
        pose.m_252880_(0.0F, meio, 0.0F);
        pose.m_252781_(q);
        pose.m_252880_(0.0F, -meio, 0.0F);
    }

    /**
     * Cima em C da saída: vai da normal do pouso ao zênite.
     */
    static Vec3 cimaSaidaC(Sessao s, double tc) {
        // k eases the up vector from the landing normal to the zenith over tc from 0.66 to 2.85.
        double k = TravessiaPalco.ease((tc - 0.66) / (2.85 - 0.66));
        return Quadro.slerp(s.cNormal, CIMA, k, s.quadroC.z());
    }

    /**
     * Builds the rotation as a·bᵀ, where b holds the upright yaw basis (r1, world up, f) as rows
     * and a holds the target basis (r2, u, f2) as columns, so f goes to f2 and world up goes to u.
     * If f is parallel to u, the projected front collapses and quadroC.z is used instead.
     */
    static Quaternionf rotacaoCorpo(Sessao s, double tc) {
        Vec3 u = cimaSaidaC(s, tc);
        Vec3 f = Quadro.frente(s.yaw);
        Vec3 f2 = f.m_82546_(u.m_82490_(f.m_82526_(u)));
        if (f2.m_82556_() < 1e-6) {
            f2 = s.quadroC.z();
        }
        f2 = f2.m_82541_();
        // Rotação que leva a base vertical do yaw para a base com cima em u.
        Vec3 r1 = f.m_82537_(CIMA).m_82541_();
        Vec3 r2 = f2.m_82537_(u).m_82541_();
        double[][] a = {
                {r2.f_82479_, u.f_82479_, f2.f_82479_},
                {r2.f_82480_, u.f_82480_, f2.f_82480_},
                {r2.f_82481_, u.f_82481_, f2.f_82481_}};
        double[][] b = {
                {r1.f_82479_, r1.f_82480_, r1.f_82481_},
                {0, 1, 0},
                {f.f_82479_, f.f_82480_, f.f_82481_}};
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
            }
        }
        // Matrix3f takes its values column by column, so each group of three here is one column of
        // m.
        Matrix3f mat = new Matrix3f(
                (float) m[0][0], (float) m[1][0], (float) m[2][0],
                (float) m[0][1], (float) m[1][1], (float) m[2][1],
                (float) m[0][2], (float) m[1][2], (float) m[2][2]);
        return mat.getNormalizedRotation(new Quaternionf());
    }

    // placement

    /**
     * Plano de câmera do quadro corrente; {@code null} fora da coreografia.
     */
    static TravessiaCamera.Plano plano(float partial, Entity corpo) {
        Sessao s = ativa;
        if (s == null || !s.apresentando()) {
            return null;
        }
        char trecho = s.trechoVisual(partial);
        Quadro q;
        TravessiaPalco.Cam c;
        Vec3 cima = CIMA;
        if (trecho == 'C') {
            double tc = s.tcVisual(partial);
            q = s.quadroC;
            if (s.saida) {
                c = TravessiaPalco.saidaCameraC(tc, s.lado);
                cima = cimaSaidaC(s, tc);
            } else {
                // Sem altura de pouso, a câmera de C parte de um instante mínimo.
                double max = s.escala <= 0.0 ? Math.max(tc, 1.807) : tc;
                c = TravessiaPalco.entradaCameraC(max, s.lado, s.escala);
            }
        } else {
            double t = s.tVisual(partial);
            c = s.saida ? TravessiaPalco.saidaCamera(t, s.lado)
                    : TravessiaPalco.entradaCamera(t, s.lado, s.vacuo);
            if (trecho == 'A') {
                q = s.quadroA;
            } else {
                // B's frame follows the interpolated feet of the body, not the anchor.
                q = quadroPalco(s, corpo.m_20318_(partial), t);
            }
        }
        Vec3 pos = q.mundo(c.pos());
        Vec3 alvo = q.mundo(c.alvo());
        // A camera up given by the table is taken in the frame. Otherwise the C exit up or world
        // up is used.
        Vec3 up = c.cima() != null ? q.dir(c.cima()) : cima;
        // Soco da curva somado ao fov, na escala da câmera de luta.
        double soco = TravessiaTabelas.amostra(s.R.fx().soco, s.tempoCurva(partial))
                * com.dragonminez.champions.fight.client.FightCamera.punchScale();
        return TravessiaCamera.olhar(pos, alvo, up, c.rolo(), c.fov() + soco, trecho);
    }

    /**
     * Quadro do palco com o pé do corpo como referência.
     */
    public static Quadro quadroPalco(Sessao s, Vec3 pes, double t) {
        Quadro eixos = Quadro.de(Vec3.f_82478_, CIMA, s.yaw);
        // posPalco is rotated by yaw and subtracted, so that stage point lands on the feet.
        Vec3 desloc = eixos.dir(TravessiaPalco.posPalco(s.saida, t));
        return Quadro.de(pes.m_82546_(desloc), CIMA, s.yaw);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Registered on the main thread after setup.
            event.enqueueWork(() -> FightAnimator.registerAnimations(TravessiaClient.ANIMACOES));
        }

        @SubscribeEvent
        public static void recarga(RegisterShadersEvent event) {
            TravessiaPalcoRenderer.recarregou();
        }
    }

    // tela

    /**
     * Cancela a GUI durante a cena e desenha o palco e o HUD no lugar dela.
     */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void tela(RenderGuiEvent.Pre e) {
        // If another handler already cancelled the GUI, the stage is still painted but the HUD is
        // not.
        boolean deOutro = e.isCanceled();
        Sessao s = ativa;
        if (s == null || !s.apresentando()) {
            // While the camera returns after the end, the GUI stays hidden.
            if (TravessiaCamera.voltando()) {
                e.setCanceled(true);
            }
            return;
        }
        e.setCanceled(true);
        float partial = e.getPartialTick();
        palcoNaTela(s, e.getGuiGraphics(), partial);
        if (!deOutro) {
            TravessiaHud.draw(e.getGuiGraphics(), s, partial);
        }
    }

    /** Desenha o palco na tela no máximo uma vez por quadro. */
    private static void palcoNaTela(Sessao s, GuiGraphics g, float partial) {
        // Skipped if already painted this frame, if the stage is not drawn to screen, or if
        // coverage is 0.
        if (palcoTelaQuadro == quadroTela || !TravessiaPalcoRenderer.naTela() || s.cobertura(partial) <= 0f) {
            return;
        }
        palcoTelaQuadro = quadroTela;
        TravessiaPalcoRenderer.renderNaTela(g, partial);
    }

    /**
     * Se a GUI não pintou o palco neste quadro, desenha o palco e o HUD no fim do render.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fimDoQuadro(TickEvent.RenderTickEvent e) {
        // The frame count rises at render start, at HIGHEST priority, before the GUI event of the
        // same frame can mark it painted.
        if (e.phase == TickEvent.Phase.START) {
            quadroTela++;
            return;
        }
        Sessao s = ativa;
        if (s == null || !s.apresentando() || palcoTelaQuadro == quadroTela) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Not drawn over an open screen or overlay.
        if (mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91265_() != null) {
            return;
        }
        float partial = e.renderTickTime;
        if (!TravessiaPalcoRenderer.naTela() || s.cobertura(partial) <= 0f) {
            return;
        }
        palcoTelaQuadro = quadroTela;
        TravessiaPalcoRenderer.semGui(g -> {
            TravessiaPalcoRenderer.renderNaTela(g, partial);
            TravessiaHud.draw(g, s, partial);
        });
    }

    @SubscribeEvent
    public static void mao(RenderHandEvent e) {
        if (ativa()) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void palco(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Sessao s = ativa;
        // Guarda o frustum de B para prontoParaC.
        if (s != null && s.apresentando() && !s.emC && e.getFrustum() != null) {
            frustoB = e.getFrustum();
            frustoSessao = s.id;
        }
        // With a shader pack, nothing is drawn at this stage.
        if (s == null || !s.apresentando() || TravessiaPalcoRenderer.comShaderPack()) return;

        float partial = e.getPartialTick();
        PoseStack vista = vistaDoQuadro();
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        // Com cobertura, o palco é desenhado aqui, a menos que vá para a tela.
        if (s.cobertura(partial) > 0f) {
            if (!TravessiaPalcoRenderer.naTela()) TravessiaPalcoRenderer.render(vista, proj, partial);
        } else {
            // Sem cobertura, só os efeitos no mundo.
            TravessiaMundoFx.render(s, vista, proj, partial);
        }
    }

    /**
     * PoseStack com a rotação de visão atual.
     */
    static PoseStack vistaDoQuadro() {
        // Inverting the inverse view rotation gives the view rotation. It fills both the pose and
        // the normal matrix.
        Matrix3f r = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(r);
        ps.m_85850_().m_252943_().set(r);
        return ps;
    }

    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles e) {
        // Roll is applied without a session too, so it keeps working while the camera returns.
        float rolo = TravessiaCamera.rolo()
                * com.dragonminez.champions.fight.client.FightCamera.rollScale();
        if (rolo != 0f) {
            e.setRoll(e.getRoll() + rolo);
        }
        Sessao s = ativa;
        if (s == null || !s.apresentando() || !TravessiaCamera.ativa()) {
            return;
        }
        float scale = com.dragonminez.champions.fight.client.FightCamera.cameraScale();
        if (scale <= 0f) return;
        // Tremor da curva, aplicado só aos ângulos da câmera.
        float partial = (float) e.getPartialTick();
        // Example: a curve value of 1 at scale 1 gives a 0.9° yaw amplitude, 0.63° pitch and 0.45°
        // roll.
        float k = (float) TravessiaTabelas.amostra(s.R.fx().tremor, s.tempoCurva(partial)) * 0.9f * scale;
        if (k <= 0.001f) {
            return;
        }
        // The shake runs on wall-clock time at unrelated frequencies, so it does not repeat with
        // the tick rate.
        double tt = System.nanoTime() / 1e9;
        e.setYaw(e.getYaw() + (float) (Math.sin(tt * 31.1) * k));
        e.setPitch(e.getPitch() + (float) (Math.sin(tt * 37.7 + 0.7) * k * 0.7));
        e.setRoll(e.getRoll() + (float) (Math.sin(tt * 23.3) * k * 0.5));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        double f = TravessiaCamera.fov(e.getFOV());
        // A value of 0 or less from TravessiaCamera means the FOV is left unchanged.
        if (f > 0) {
            e.setFOV(f);
        }
    }

    /**
     * Antes de C, bloqueia as telas de carregamento de mundo.
     */
    @SubscribeEvent
    public static void telas(ScreenEvent.Opening e) {
        Sessao s = ativa;
        if (s == null || !s.apresentando() || s.emC) {
            return;
        }
        // Before C, loading screens are cancelled so the scene keeps running through the dimension
        // change. From C on they open normally.
        if (e.getNewScreen() instanceof ReceivingLevelScreen || e.getNewScreen() instanceof ProgressScreen) {
            e.setCanceled(true);
        }
    }

    // suspensão

    /**
     * Em conexão local, preserva os sons durante a cena ou enquanto a música toca.
     */
    public static boolean preservaSons() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.m_91403_() != null && mc.m_91403_().m_104910_().m_129536_()
                && (ativa() || TravessiaMusic.tocando());
    }

    /** Isenta a música e o som da cena do corte de sons. */
    public static boolean somDaCena(net.minecraft.client.resources.sounds.SoundInstance som) {
        return (som instanceof TravessiaMusic musica && !musica.m_7801_())
                || (ativa() && som instanceof SomDaCena);
    }

    // ciclo de vida

    /**
     * Guarda o corpo antigo quando o jogador da sessão é clonado.
     */
    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        Sessao s = ativa;
        if (s == null) {
            return;
        }
        if (e.getOldPlayer() != null && e.getOldPlayer().m_19879_() == s.jogadorId) {
            // The old body is kept so fimTick can keep advancing its age after the respawn.
            s.corpoAntigo = e.getOldPlayer();
        }
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        if (ativa != null) {
            // Cancels, then clears views, music, camera and renderer even if no session was open.
            encerrar(ativa, false, true);
        }
        ativa = null;
        VISTAS.clear();
        TravessiaMusic.pararTudo(false);
        TravessiaCamera.soltar(false);
        TravessiaPalcoRenderer.liberar();
    }

    // quadro

    /**
     * Referencial: origem + três eixos ortogonais. Y é o eixo de cima.
     */
    public record Quadro(Vec3 o, Vec3 x, Vec3 y, Vec3 z) {

        /**
         * Frente horizontal do yaw.
         */
        public static Vec3 frente(float yaw) {
            double r = Math.toRadians(yaw);
            // Yaw 0 faces +Z, and yaw 90 faces -X.
            return new Vec3(-Math.sin(r), 0, Math.cos(r));
        }

        /**
         * Monta o quadro a partir do eixo vertical e do yaw; a frente é projetada no plano
         * perpendicular ao eixo, com eixos de reserva quando fica degenerada.
         */
        public static Quadro de(Vec3 o, Vec3 cima, float yaw) {
            // Gram-Schmidt: the yaw front is projected onto the plane perpendicular to cima. If
            // cima is nearly parallel to the front, world X is tried, then world Z. x = front ×
            // up, so cima = CIMA with yaw 0 gives z = (0,0,1) and x = (-1,0,0).
            Vec3 u = cima.m_82541_();
            Vec3 f = frente(yaw);
            Vec3 fp = f.m_82546_(u.m_82490_(f.m_82526_(u)));
            if (fp.m_82556_() < 1e-6) {
                fp = new Vec3(1, 0, 0).m_82546_(u.m_82490_(u.f_82479_));
                if (fp.m_82556_() < 1e-6) {
                    fp = new Vec3(0, 0, 1).m_82546_(u.m_82490_(u.f_82481_));
                }
            }
            fp = fp.m_82541_();
            return new Quadro(o, fp.m_82537_(u).m_82541_(), u, fp);
        }

        /**
         * Ponto do espaço da cena em mundo.
         */
        public Vec3 mundo(double[] g) {
            return o.m_82549_(x.m_82490_(g[0])).m_82549_(y.m_82490_(g[1])).m_82549_(z.m_82490_(g[2]));
        }

        /**
         * Direção do espaço da cena em mundo.
         */
        public Vec3 dir(double[] g) {
            return x.m_82490_(g[0]).m_82549_(y.m_82490_(g[1])).m_82549_(z.m_82490_(g[2]));
        }

        /**
         * Slerp entre dois unitários com {@code k} ∈ [0,1]; usa {@code eixoEstavel} quando
         * {@code a} e {@code b} são colineares.
         */
        public static Vec3 slerp(Vec3 a, Vec3 b, double k, Vec3 eixoEstavel) {
            // The dot product is clamped to [-1, 1] so acos never gets a value just past 1 and
            // returns NaN. Below 1e-5 rad the vectors are treated as equal and b is returned.
            double ang = Math.acos(net.minecraft.util.Mth.m_14008_(a.m_82526_(b), -1, 1));
            if (ang < 1e-5) {
                return b;
            }
            Vec3 eixo = a.m_82537_(b);
            // Opposite vectors give a zero cross product, so eixoEstavel supplies the rotation
            // axis.
            if (eixo.m_82556_() < 1e-10) {
                eixo = eixoEstavel;
            }
            eixo = eixo.m_82541_();
            double th = ang * net.minecraft.util.Mth.m_14008_(k, 0, 1);
            // Rodrigues rotation of a about eixo by th, renormalized. k is clamped to [0, 1], so
            // the result never passes b.
            return a.m_82490_(Math.cos(th))
                    .m_82549_(eixo.m_82537_(a).m_82490_(Math.sin(th)))
                    .m_82549_(eixo.m_82490_(eixo.m_82526_(a) * (1 - Math.cos(th))))
                    .m_82541_();
        }
    }

    /**
     * Sessão própria da travessia (trechos A/B/C).
     */
    public static final class Sessao {
        public final long id;
        public final boolean saida;
        public final boolean rapido;
        public final boolean vacuo;
        public final double t0;
        public final int semente;
        public final int lado;
        public final String corpoId;
        public final String destino;
        /** Nome pronto pra mostrar: traduzível ou literal. */
        public final Component nome;
        public final PlanetVisualDefinition visual;
        public final long hora;
        public final String perfil;
        public final long horaOrigem;
        public final float yaw;
        final int jogadorId;
        public final TravessiaTabelas.Sentido R;
        final long inicioNanos;
        final Vec3 origemA;
        final Quadro quadroA;

        /**
         * Ticks locais da sessão; a coreografia é função deles.
         */
        int ticks;

        /**
         * Âncora parada fora do trecho A da saída.
         */
        Vec3 parado;

        // Corpo anterior do jogador, ainda avançado enquanto existir, e o último jogador visto.
        LocalPlayer corpoAntigo;
        LocalPlayer ultimoJogador;

        /**
         * Pacote da fase C vindo do servidor; null até chegar.
         */
        TravessiaS2C faseC;

        /**
         * Fase C iniciada.
         */
        boolean emC;
        int ticksC0;
        long cNanos;
        Quadro quadroC;
        Vec3 cOrigem;
        Vec3 cNormal;
        /**
         * Escala da altura de C; a entrada usa a altura do pouso.
         */
        double escala = 1.0;

        boolean pulou, encerrada;
        boolean musicaAtrasou;
        /**
         * Estado anterior do shift, para detectar a borda.
         */
        boolean shiftAntes = true;
        /**
         * Cena sem música: a origem da saída ou a chegada da entrada cai numa área em silêncio.
         */
        boolean semSom;
        /**
         * Tick em que a espera pela fase C começou; -1 antes da primeira checagem.
         */
        int esperaC = -1;
        /**
         * Fronteira dos sons já tocados, em t (A/B) e em tc (C).
         */
        double somVisto = -1e9;
        double somVistoC = -1e9;

        /**
         * Clipes por nome.
         */
        final Map<String, RawAnimation> clipes = new HashMap<>();

        Sessao(TravessiaS2C pacote, LocalPlayer jogador) {
            this.id = pacote.id();
            this.saida = pacote.saida();
            this.rapido = pacote.rapido();
            this.vacuo = pacote.vacuo();
            this.semente = pacote.semente();
            this.lado = TravessiaPalco.lado(pacote.semente());
            this.R = saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
            this.t0 = rapido ? R.t0Rapido() : 0.0;
            this.corpoId = pacote.corpo();
            this.destino = pacote.destino();
            this.hora = pacote.hora();
            this.yaw = pacote.yaw();
            // A null profile becomes empty. Otherwise it is trimmed and lower-cased in the root
            // locale.
            this.perfil = pacote.visualPerfil() == null ? "" : pacote.visualPerfil().trim().toLowerCase(java.util.Locale.ROOT);
            this.horaOrigem = jogador.m_9236_().m_46468_();
            String rotulo = pacote.nome() != null && !pacote.nome().isBlank()
                    ? pacote.nome() : ChampionsCosmosNavigationHud.bodyName(pacote.corpo());
            this.nome = pacote.nomeTraduzivel() ? Component.m_237115_(rotulo) : Component.m_237113_(rotulo);
            PlanetVisualDefinition v;
            try {
                v = PlanetVisualGenerator.generate(pacote.visualSemente(), pacote.visualPerfil(), pacote.visualVersao());
            } catch (RuntimeException ruim) {
                // Perfil inválido: cai no visual rochoso padrão.
                v = PlanetVisualGenerator.generate(pacote.visualSemente(), "ROCKY", 1);
            }
            this.visual = v;
            this.jogadorId = jogador.m_19879_();
            this.corpoAntigo = jogador;
            this.ultimoJogador = jogador;
            this.origemA = jogador.m_20182_();
            this.quadroA = Quadro.de(origemA, CIMA, pacote.yaw());
            // A saída só fixa a âncora depois de A; a entrada fica parada desde o início.
            this.parado = saida ? null : jogador.m_20182_();
            this.inicioNanos = System.nanoTime();
        }

        /**
         * Tempo da coreografia em segundos.
         */
        public double t() {
            return t0 + ticks / 20.0;
        }

        /**
         * Tempo interpolado do quadro, um tick atrás do tempo da lógica.
         */
        public double tVisual(float partial) {
            // One tick behind logic, for interpolation. For example, ticks 10 with partial 0.5
            // gives t0 + 0.475. It never goes below t0.
            return t0 + Math.max(0f, ticks - 1 + partial) / 20.0;
        }

        /**
         * Segundos decorridos em C (negativo antes de C).
         */
        public double tc() {
            return emC ? (ticks - ticksC0) / 20.0 : -1.0;
        }

        public double tcVisual(float partial) {
            return emC ? Math.max(0f, ticks - ticksC0 - 1 + partial) / 20.0 : -1.0;
        }

        /**
         * Trecho visual atual.
         */
        public char trechoVisual(float partial) {
            if (emC) {
                return 'C';
            }
            if (saida && tVisual(partial) < CLIPE_SAIDA_SUBIDA) {
                return 'A';
            }
            return 'B';
        }

        public double tempoCurva(float partial) {
            // While C is awaited, curves hold at c() − 0.12. For example, with c() = 5 they stay
            // at 4.88. In C they continue from c().
            return emC ? R.c() + tcVisual(partial) : Math.min(tVisual(partial), R.c() - 0.12);
        }

        /**
         * Quanto o palco cobre a tela; só em B.
         */
        public float cobertura(float partial) {
            if (trechoVisual(partial) != 'B') {
                return 0f;
            }
            // Exit always covers fully in B. Entry covers 1 minus the dissolve curve.
            return saida ? 1f : (float) (1.0 - TravessiaTabelas.amostra(R.fx().dissolve, tVisual(partial)));
        }

        public boolean apresentando() {
            return !encerrada && !pulou;
        }
    }

    /**
     * Travessia de outro jogador, dirigida só pelo relógio local.
     */
    static final class Vista {
        final long id;
        final boolean saida, rapido, vacuo;
        final int decorrido, decorridoC;
        final long recebido;
        final Map<String, RawAnimation> clipes = new HashMap<>();

        Vista(TravessiaS2C pacote, long agora) {
            this(pacote, agora, pacote.decorrido());
        }

        Vista(TravessiaS2C pacote, long agora, int decorrido) {
            this.id = pacote.id();
            this.saida = pacote.saida();
            this.rapido = pacote.rapido();
            this.vacuo = pacote.vacuo();
            this.decorrido = decorrido;
            this.decorridoC = pacote.decorridoC();
            this.recebido = agora;
        }

        /**
         * Segundos da coreografia.
         */
        double t(float partial) {
            // Same one-tick lag as the session, measured in unpaused relogio ticks since receipt.
            return (decorrido + Math.max(0f, relogio - recebido - 1L + partial)) / 20.0;
        }

        double tc(float partial) {
            // A negative decorridoC means the view has not reached C.
            return decorridoC < 0 ? -1.0
                    : (decorridoC + Math.max(0f, relogio - recebido - 1L + partial)) / 20.0;
        }

        TravessiaTabelas.Sentido R() {
            return saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
        }

        double tempoCurva(float partial) {
            double tc = tc(partial);
            return tc >= 0 ? R().c() + tc : Math.min(t(partial), R().c() - 0.12);
        }

        /**
         * Mais de 800 ticks desde o recebimento.
         */
        boolean velha() {
            return relogio - recebido > 800L;
        }
    }
}

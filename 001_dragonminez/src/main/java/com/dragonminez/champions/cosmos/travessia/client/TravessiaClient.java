/*
 * Runs the client side of the cosmos crossing cutscene: at most one session for the local player,
 * plus views of other players' crossings. Server packets in accept start a Sessao, deliver the
 * C-segment landing data, end the session, or add and remove a Vista per entity id. The
 * end-of-tick handler advances the session's tick count, decides when the C segment may begin,
 * moves the player onto scripted target points, plays timed sounds and ends the session when C
 * runs out. Render, GUI, camera, sound and screen events read the shared static state (ativa,
 * VISTAS, relogio) to draw the stage, hide the HUD and hand, shake the camera and choose clips and
 * aura curves.
 */
package com.dragonminez.champions.cosmos.travessia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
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
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.network.TravessiaC2S;
import com.dragonminez.champions.network.TravessiaS2C;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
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
import net.minecraft.util.Mth;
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
 * Cliente da Travessia do Cosmo: sessao do jogador local e vistas das travessias dos outros jogadores.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TravessiaClient {

    /**
     * Animation file registered with FightAnimator during client setup; nomeClipe returns clip
     * names that are looked up in it.
     */
    public static final ResourceLocation ANIMACOES =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/races/travessia.animation.json");

    // Limites em segundos: teto da espera pelo C, e esperas para aceitar colunas fora da camera ou sem prova.
    static final double SEGURA_MAX = 12.0;
    /**
     * Once the C data has waited this long, a neighbouring column that is loaded but not yet ready
     * is accepted, provided it lay outside the last B-segment frustum.
     */
    static final double SEGURA_FRUSTO = 0.75;
    /**
     * Once the C data has waited this long, neighbouring columns only need their chunk present;
     * the portal column itself must still be ready.
     */
    static final double SEGURA_COLUNAS = 3.0;
    /**
     * Last frustum captured during segment B, and the id of the session it belongs to;
     * foraDaCameraB ignores a frustum left over from another session.
     */
    private static Frustum frustoB;
    private static long frustoSessao = Long.MIN_VALUE;

    // Instantes (segundos) em que os clipes de carga/mira dao lugar a subida/mergulho.
    static final double CLIPE_SAIDA_SUBIDA = 1.4;
    /**
     * The entrance aim clip gives way to the dive clip at this second, mirroring
     * CLIPE_SAIDA_SUBIDA for the exit.
     */
    static final double CLIPE_ENTRADA_MERGULHO = 1.0;
    static final Vec3 CIMA = new Vec3(0, 1, 0);

    // Sessao LOCAL (no maximo uma). null = nada acontecendo.
    static Sessao ativa;

    /**
     * One view per other player, keyed by entity id; entries are replaced on each start packet and
     * dropped by an end packet with a matching id or by Vista.velha.
     */
    private static final Map<Integer, Vista> VISTAS = new HashMap<>();
    /**
     * Counts unpaused client ticks; every Vista measures its elapsed time against this counter
     * rather than against a per-view tick field.
     */
    private static long relogio;
    /** Shift preso apos encerrar a sessao; so libera quando a tecla for solta. */
    private static boolean shiftPreso;
    /**
     * Set on login so the next render tick warms the stage renderer even when no session is
     * running.
     */
    private static boolean aquecerNoLogin;
    /**
     * Id of the last session that has been warmed; Long.MIN_VALUE means none, so the first real
     * session always counts as new.
     */
    private static long aquecidaSessao = Long.MIN_VALUE;
    /** Contador de quadros da tela e quadro em que o palco foi desenhado na tela. */
    private static long quadroTela;
    /**
     * Compared with quadroTela so the stage goes on screen only once per frame, whether the GUI
     * event or the frame-end handler draws it first.
     */
    private static long palcoTelaQuadro = Long.MIN_VALUE;

    /**
     * Listens on the mod event bus, unlike the outer class, because setup and shader registration
     * events are posted there.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent evento) {
            // Registration is queued with enqueueWork, so it runs on the main thread after
            // parallel setup rather than inside the event handler.
            evento.enqueueWork(() -> FightAnimator.registerAnimations(TravessiaClient.ANIMACOES));
        }

        @SubscribeEvent
        public static void recarga(RegisterShadersEvent evento) {
            // Each shader reload tells the stage renderer to rebuild its resources.
            TravessiaPalcoRenderer.recarregou();
        }
    }

    private TravessiaClient() {
    }

    /**
     * May return null; unlike ativa(), it does not check whether the session is still presenting.
     */
    public static Sessao sessao() {
        return ativa;
    }

    /**
     * False once the session has been skipped or ended, even if the field has not yet been
     * cleared.
     */
    public static boolean ativa() {
        return ativa != null && ativa.apresentando();
    }

    /** Shift pertence a cena enquanto ela roda ou ate a tecla ser solta. */
    public static boolean shiftDaCena() {
        return ativa() || shiftPreso;
    }

    // ---- pacotes ----

    public static void accept(TravessiaS2C pacote) {
        Minecraft mc = Minecraft.m_91087_();
        // Phase 0 starts a local session, 1 delivers the C landing data, 2 is a normal server end,
        // 3 is a hard cut, 4 starts a view of another player and 5 ends it.
        switch (pacote.fase()) {
            case 0 -> comecar(pacote);
            case 1 -> {
                // C data is kept only for the session it names, so a late packet from an earlier
                // crossing is ignored.
                if (ativa != null && ativa.id == pacote.id()) {
                    ativa.faseC = pacote;
                    // On an entrance whose landing point lies in a silenced area, the music is
                    // stopped once and semSom stops later packets from repeating it.
                    if (!ativa.saida && !ativa.semSom
                            && SonsEvento.silenciaViagemEm(ativa.destino,
                            pacote.x(), pacote.z())) {
                        ativa.semSom = true;
                        TravessiaMusic.calar();
                    }
                }
            }
            case 2, 3 -> {
                Sessao s = ativa;
                if (s == null || s.id != pacote.id()) return;
                // A cut ends the session at once, with no reply to the server and the music
                // stopped dry.
                if (pacote.fase() == 3) {
                    encerrar(s, false, true);
                } else {
                    // A normal end is obeyed before C has started or within 0.05 s of the end of
                    // C; during the rest of C it is ignored and fimTick ends the session itself
                    // when tc reaches fimC.
                    if (!s.emC || s.tc() >= s.R.fimC() - 0.05) {
                        encerrar(s, true, false);
                    }
                }
            }
            case 4 -> {
                // The local player never gets a view; its own crossing is drawn from the session.
                if (mc.f_91074_ != null && pacote.entidade() == mc.f_91074_.m_19879_()) return;
                VISTAS.put(pacote.entidade(), novaVista(pacote));
            }
            case 5 -> {
                Vista v = VISTAS.get(pacote.entidade());
                // The view is removed only when the crossing id matches, so an end packet for an
                // older crossing cannot remove a newer view.
                if (v != null && v.id == pacote.id()) VISTAS.remove(pacote.entidade());
            }
            default -> {
            }
        }
    }

    private static Vista novaVista(TravessiaS2C pacote) {
        Vista antiga = VISTAS.get(pacote.entidade());
        // When the same crossing is sent again and its clock family runs in real time, the view
        // keeps counting from where it was instead of jumping back.
        if (antiga != null && antiga.id == pacote.id() && CutsceneClock.Family.TRAVESSIA.realTime()) {
            // Example: the old view had decorrido 100 and was received at relogio 50; at relogio
            // 70 the simulated value is 120, and a packet carrying 110 still yields 120.
            long simulado = antiga.decorrido + Math.max(0L, relogio - antiga.recebido);
            return new Vista(pacote, relogio, (int) Math.max(pacote.decorrido(),
                    Math.min(Integer.MAX_VALUE, simulado)));
        }
        return new Vista(pacote, relogio);
    }

    private static void comecar(TravessiaS2C pacote) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return;
        // A new start packet ends any running session with a hard cut before replacing it.
        if (ativa != null) encerrar(ativa, false, true);
        Sessao s = new Sessao(pacote, p);
        // Camera de cena desligada ou espirito: nao roda a cena, so confirma ao servidor.
        if (!ConfigManager.getUserConfig().getTransformationCameraEnabled() || espirito()) {
            NetworkHandler.sendToServer(new TravessiaC2S(s.id, 0));
            return;
        }
        // Only sessions that will actually be shown become the active one; the branch above leaves
        // ativa untouched.
        ativa = s;
        TravessiaCamera.comecar();
        // Origem com silencio sonoro: a cena da saida vai muda.
        s.semSom = s.saida && SonsEvento.silenciaViagemEm(p.m_9236_().m_46472_()
                        .m_135782_().toString(), p.m_20185_(), p.m_20189_());
        if (!s.semSom) TravessiaMusic.comecar(s);
        // Target at tick 1; the player is given the velocity that reaches it in one tick.
        Vec3 c = alvo(s, 1);
        if (c != null) p.m_20256_(c.m_82546_(p.m_20182_())); // velocidade inicial ate o primeiro alvo
    }

    /** Encerra a sessao local. corte = musica cortada seco. */
    static void encerrar(Sessao s, boolean avisarServidor, boolean corte) {
        if (s == null) return;
        // Shift segurado no encerramento fica preso ate ser solto.
        Options opt = Minecraft.m_91087_().f_91066_;
        // A shift held at the moment of ending would otherwise trigger the game's own sneak action
        // immediately; shiftDaCena keeps claiming it until release.
        if (opt.f_92090_.m_90857_() || KeyBinds.isPhysicallyDown(opt.f_92090_)) shiftPreso = true;
        // Idempotente: a velocidade so e zerada no primeiro encerramento.
        boolean primeira = !s.encerrada;
        s.encerrada = true;
        // A session that has already been replaced does not clear the newer active session.
        if (ativa == s) ativa = null;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Velocity is zeroed only when the current player entity still has the session's entity
        // id, so a replaced entity is left alone.
        if (primeira && player != null && player.m_19879_() == s.jogadorId) player.m_20256_(Vec3.f_82478_);
        // The camera is told to notify the server only on a normal, uncut end.
        TravessiaCamera.soltar(avisarServidor && !corte);
        // Music ends in one of three ways: a dry cut, the skip ending, or the normal release.
        if (corte) TravessiaMusic.cortar();
        else if (s.pulou) TravessiaMusic.pular();
        else TravessiaMusic.soltar();
        TravessiaPalcoRenderer.liberar();
    }

    private static void pular(Sessao s) {
        // The pulou flag makes skipping happen once; apresentando() turns false at the same
        // moment.
        if (s.pulou) return;
        s.pulou = true;
        // The skip sends the phase-0 reply and then ends the session with the server notified.
        NetworkHandler.sendToServer(new TravessiaC2S(s.id, 0));
        encerrar(s, true, false);
    }

    static boolean espirito() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ChampionsGhostBridge.isGhost(mc.f_91074_.m_20148_());
    }

    // ---- ticks ----

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn evento) {
        aquecerNoLogin = true;
        aquecidaSessao = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void aquecimento(TickEvent.RenderTickEvent evento) {
        // Runs at the start of a render tick, and only while a level is loaded.
        if (evento.phase != TickEvent.Phase.START || Minecraft.m_91087_().f_91073_ == null) return;
        Sessao sessaoAtiva = ativa;
        // Warm-up happens once after login and once for each new session id; frames in between
        // return here.
        boolean novaSessao = sessaoAtiva != null && sessaoAtiva.id != aquecidaSessao;
        if (!aquecerNoLogin && !novaSessao) return;
        aquecerNoLogin = false;
        if (novaSessao) aquecidaSessao = sessaoAtiva.id;
        try {
            TravessiaPalcoB.aquecer();
            // Sem shader pack, pre-carrega o corpo da sessao nova.
            if (novaSessao && !IrisCompat.isShaderPackInUse()) {
                TravessiaPalcoB.preCarregar(sessaoAtiva.corpoId);
            }
        } catch (RuntimeException e) {
            LogUtil.error(Env.CLIENT, "Travessia stage warm-up failed: {}", e.toString(), e);
        }
    }

    // START: descarta cliques pendentes de gameplay enquanto a cena roda.
    @SubscribeEvent
    public static void inicioTick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.START) return;
        if (ativa()) ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
    }

    /**
     * Lowest priority, so the session advances after the other end-of-tick handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimTick(TickEvent.ClientTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Libera o shift preso assim que a tecla for solta.
        if (shiftPreso && !mc.f_91066_.f_92090_.m_90857_()
                && !KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) {
            shiftPreso = false;
        }
        if (mc.m_91104_()) return; // pausa = relogio parado
        relogio++;
        // Views with no update for 800 unpaused ticks are dropped here, the only cleanup for views
        // whose end packet was missed.
        if (!VISTAS.isEmpty()) VISTAS.values().removeIf(Vista::velha);
        Sessao s = ativa;
        if (s == null) return;
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) return;
        if (!p.m_6084_() || p.m_21224_() || espirito()) {
            // Morto ou espirito: encerra a sessao e a cena.
            encerrar(s, false, true);
            return;
        }
        // All session time comes from this counter, which advances only while unpaused and while
        // the player is alive and in body.
        s.ticks++;
        double t = s.t();

        // Novo aperto de shift pula a cena (so depois dos primeiros ticks).
        boolean mirando = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
        // The first six ticks ignore shift entirely.
        if (mirando && !s.shiftAntes && s.ticks > 6) { pular(s); return; }
        s.shiftAntes = mirando;

        // Fora do trecho A da saida e do C, o ponto parado acompanha o jogador.
        boolean coreografado = s.emC || (s.saida && t < 1.4);
        if (!coreografado) {
            // The resting point is reset when the player entity changes, when none is set, or when
            // the player drifts more than 2 blocks (4.0 is compared with a squared distance, as
            // limite * limite is in pronto).
            if (p != s.ultimoJogador || s.parado == null
                    || p.m_20182_().m_82557_(s.parado) > 4.0) {
                s.parado = p.m_20182_();
            }
        }
        if (p != s.ultimoJogador) s.ultimoJogador = p;

        // C begins on the first tick that prontoParaC allows, and only once because emC then stays
        // true.
        if (!s.emC && prontoParaC(s, mc)) iniciarC(s, p);

        // Seguranca: o C nunca chegou.
        if (!s.emC && t > s.R.c() + SEGURA_MAX) { pular(s); return; }

        sons(s);
        TravessiaMusic.tick(s);
        mover(s, p);
        if (s.corpoAntigo != null && s.corpoAntigo != p) s.corpoAntigo.f_19797_++;
        // The session ends with the server notified on the tick where C time reaches fimC.
        if (s.emC && s.tc() >= s.R.fimC()) encerrar(s, true, false);
    }

    /** O C pode comecar: destino certo e chunks do jogador e do ponto de chegada prontos. */
    private static boolean prontoParaC(Sessao s, Minecraft mc) {
        TravessiaS2C plana = s.faseC;
        // Needs the C packet, a loaded level and player, and scene time at least R.c(); before
        // that, C never starts early.
        if (plana == null || mc.f_91073_ == null || mc.f_91074_ == null || s.t() < s.R.c()) return false;
        // The client must already be in the destination dimension, checked by its string id.
        if (!mc.f_91073_.m_46472_().m_135782_().toString().equals(s.destino)) return false;
        if (!pronto(mc, mc.f_91074_.m_20183_())) return false;
        BlockPos portal = BlockPos.m_274561_(plana.x(), plana.y(), plana.z());
        // esperaC records the tick of the first check that got this far; waits are counted from
        // there, not from the packet's arrival.
        if (s.esperaC < 0) s.esperaC = s.ticks;
        double esperaC = (s.ticks - s.esperaC) / 20.0;
        // After SEGURA_COLUNAS the portal column must still be fully ready, even though its
        // neighbours are relaxed.
        if (esperaC >= SEGURA_COLUNAS && !pronto(mc, portal)) return false;
        // Checks the 3x3 block of columns around the portal, 16 blocks apart. A column whose chunk
        // is absent always blocks, and the centre column must be ready. Neighbours may be accepted
        // after 0.75 s if outside the B frustum, and after 3 s unconditionally.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos candidato = portal.m_7918_(dx * 16, 0, dz * 16);
                if (pronto(mc, candidato)) continue;
                if (!mc.f_91073_.m_7726_().m_5563_(
                        candidato.m_123341_() >> 4, candidato.m_123343_() >> 4)) return false;
                if (esperaC >= SEGURA_COLUNAS) continue;
                boolean naFrente = dx != 0 || dz != 0;
                if (!naFrente || esperaC < SEGURA_FRUSTO || !foraDaCameraB(s, candidato)) return false;
            }
        }
        return true;
    }

    private static boolean foraDaCameraB(Sessao s, BlockPos celula) {
        Frustum frustum = frustoB;
        // Without a frustum from this same session, the column is treated as visible and is not
        // accepted early.
        if (frustum == null || frustoSessao != s.id) return false;
        // Snaps the position to its 16-block cell and pads the box by 1.125 on each side. Example:
        // x 37 gives cell 32 and a box from 30.875 to 49.125.
        int ox = celula.m_123341_() & ~15, oy = celula.m_123342_() & ~15, oz = celula.m_123343_() & ~15;
        double m = 1.125;
        return !frustum.m_113029_(new AABB(ox - m, oy - m, oz - m,
                ox + 16 + m, oy + 16 + m, oz + 16 + m));
    }

    /** Chunk presente e secao compilada, fora da altura do mundo ou alem da distancia de render. */
    private static boolean pronto(Minecraft mc, BlockPos bloco) {
        var source = mc.f_91073_.m_7726_();
        // A position whose chunk is absent is never ready.
        if (!source.m_5563_(bloco.m_123341_() >> 4, bloco.m_123343_() >> 4)) return false;
        // A position outside the world height, or one for which m_202430_ holds, is ready.
        if (mc.f_91073_.m_151562_(bloco.m_123342_()) || mc.f_91060_.m_202430_(bloco)) return true;
        // Otherwise a section counts as ready when the camera is beyond a limit: (render distance
        // - 1) * 16 blocks, never below 32. Example: 12 gives 176 blocks and 2 gives 32.
        double limite = Math.max(32.0, (mc.f_91066_.m_193772_() - 1) * 16.0);
        return mc.f_91063_.m_109153_().m_90583_()
                .m_82557_(Vec3.m_82512_(bloco)) > limite * limite;
    }

    private static void iniciarC(Sessao s, LocalPlayer player) {
        TravessiaS2C p = s.faseC;
        s.emC = true;
        // Ticks and nanos are both recorded at the start of C; tc() and the clips count from
        // ticksC0.
        s.ticksC0 = s.ticks;
        s.cNanos = System.nanoTime();
        s.cOrigem = new Vec3(p.x(), p.y(), p.z());
        Vec3 nRaw = new Vec3(p.nx(), p.ny(), p.nz());
        // A near-zero normal falls back to world up, so normalizing never divides by zero.
        s.cNormal = nRaw.m_82556_() < 1.0E-8 ? CIMA : nRaw.m_82541_();
        // The exit's C frame is tilted to the portal normal; the entrance's uses world up.
        s.quadroC = Quadro.de(s.cOrigem, s.saida ? s.cNormal : CIMA, p.yaw());
        // Entrada escala a coreografia pela altura informada.
        s.escala = s.saida ? 1 : Math.max(0.0, p.altura()) / 46.0;
        TravessiaMusic.inicioC(s);
        // Phase 1 tells the server that the local C segment has started.
        NetworkHandler.sendToServer(new TravessiaC2S(s.id, 1));
    }

    /** Posicao alvo do jogador no tick dado; null depois do fim do C. */
    static Vec3 alvo(Sessao s, int absoluto) {
        if (s.emC) {
            // Negative offsets are clamped to 0, so a tick before ticksC0 returns the C start
            // point.
            double tc = Math.max(0, (absoluto - s.ticksC0) / 20.0);
            if (tc > s.R.fimC()) return null;
            // The exit moves out along the portal normal by the radial curve; the entrance moves
            // vertically by the height curve times escala.
            return s.saida
                    ? s.cOrigem.m_82549_(s.cNormal.m_82490_(TravessiaPalco.saidaRadialC(tc)))
                    : s.cOrigem.m_82520_(0, TravessiaPalco.entradaAlturaC(tc) * s.escala, 0);
        }
        // Outside C the tick index is converted to scene seconds, offset by t0 in fast mode.
        double t = s.t0 + absoluto / 20.0;
        // The exit's A segment rises along the up axis of the starting frame.
        if (s.saida && t < 1.4) {
            return s.quadroA.mundo(new double[]{0, TravessiaPalco.saidaAlturaA(t), 0});
        }
        // The resting point is filled in lazily: the height at the end of A for the exit, the
        // starting position for the entrance.
        if (s.parado == null) {
            s.parado = s.saida
                    ? s.quadroA.mundo(new double[]{0, TravessiaPalco.saidaAlturaA(1.4), 0})
                    : s.origemA;
        }
        return s.parado;
    }

    private static void mover(Sessao s, LocalPlayer p) {
        Vec3 a = alvo(s, s.ticks);
        Vec3 b = alvo(s, s.ticks + 1);
        // After the end of C there is no target and the player is left where it is.
        if (a == null) return;
        // The player is repositioned only when off target, with a squared tolerance of 1.0E-6,
        // about a thousandth of a block.
        if (p.m_20182_().m_82557_(a) > 1.0E-6) p.m_6034_(a.f_82479_, a.f_82480_, a.f_82481_);
        // The velocity equals the step to the next tick's target, or zero on the last tick of C.
        p.m_20256_(b == null ? Vec3.f_82478_ : b.m_82546_(a));
        p.f_19789_ = 0;
        // The yaw is pinned to the session yaw each tick.
        p.m_146922_(s.yaw);
        p.m_5616_(s.yaw);
        p.m_5618_(s.yaw);
    }

    /** Trava o movimento do jogador durante a cena. */
    @SubscribeEvent
    public static void travaEntrada(MovementInputUpdateEvent evento) {
        if (!ativa()) return;
        Input input = evento.getInput();
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    // ---- audio ----

    private static void sons(Sessao s) {
        double t = s.t();
        double tc = s.tc();
        // A non-C sound plays once, on the tick where its time passes from above somVisto to at or
        // below t. Sounds before t0 are skipped, which drops the intro in fast mode. C sounds use
        // the same rule against tc.
        for (TravessiaTabelas.Som som : s.R.sons()) {
            if (!som.c() && som.t() > s.somVisto && som.t() <= t
                    && som.t() >= s.t0) tocar(som);
            if (som.c() && tc >= 0 && som.t() > s.somVistoC && som.t() <= tc) tocar(som);
        }
        // Example: somVisto 1.00 and t 1.05 play a sound at 1.05; the next tick starts above 1.05,
        // so it is not played again. The -1E09 start lets sounds at t0 play on the first tick.
        s.somVisto = t;
        if (tc >= 0) s.somVistoC = tc;
    }

    private static void tocar(TravessiaTabelas.Som som) {
        ResourceLocation id = ResourceLocation.m_135820_(som.som());
        // A null id from the sound string is skipped instead of being played.
        if (id == null) return;
        Minecraft.m_91087_().m_91106_()
                .m_120367_(new SomDaCena(id, som.vol(), som.tom()));
    }

    /** Som da cena, sem atenuacao e relativo ao ouvinte. */
    static final class SomDaCena extends SimpleSoundInstance {
        SomDaCena(ResourceLocation id, float vol, float tom) {
            super(id, SoundSource.PLAYERS, vol, tom, SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        }
    }

    // ---- VFX + animacao ----

    /** Clipe da cena para o corpo, ou null para o renderer seguir o fluxo normal. */
    public static RawAnimation clipFor(Player corpo) {
        if (corpo == null) return null;
        Sessao s = ativa;
        // The session drives only the local player entity whose id matches; every other body is
        // looked up among the views.
        if (s != null && s.apresentando() && corpo.m_19879_() == s.jogadorId && corpo instanceof LocalPlayer) {
            return clipe(s.clipes, nomeClipe(s.saida, s.rapido, s.t(), s.emC));
        }
        Vista v = vista(corpo);
        if (v == null) return null;
        // A view is in C when its tc is non-negative.
        return clipe(v.clipes, nomeClipe(v.saida, v.rapido, v.t(1f), v.tc(1f) >= 0));
    }

    /** A Travessia e dona do corpo enquanto ha clipe da cena para ele. */
    public static boolean ownsBody(Entity entidade) {
        return entidade instanceof Player corpo && clipFor(corpo) != null;
    }

    /** Nome do clipe pelo sentido, modo rapido, tempo da cena e trecho C. */
    static String nomeClipe(boolean saida, boolean rapido, double t, boolean emC) {
        // Example: an exit not in fast mode at t 1.0 plays saida_carga, at t 1.5 saida_subida, and
        // once in C saida_chegada.
        if (saida) {
            return emC ? "travessia.saida_chegada"
                : t < CLIPE_SAIDA_SUBIDA ? (rapido ? "travessia.saida_carga_rapida" : "travessia.saida_carga")
                : "travessia.saida_subida";
        }
        return emC ? "travessia.entrada_freio"
                : t < CLIPE_ENTRADA_MERGULHO ? (rapido ? "travessia.entrada_mira_rapida" : "travessia.entrada_mira")
                : "travessia.entrada_mergulho";
    }

    private static RawAnimation clipe(Map<String, RawAnimation> cache, String nome) {
        // Clips are cached per session or view. The rise and dive clips loop; the others play once
        // and hold their last frame.
        return cache.computeIfAbsent(nome, n -> n.endsWith("_subida") || n.endsWith("_mergulho")
                ? RawAnimation.begin().thenLoop(n) : RawAnimation.begin().thenPlayAndHold(n));
    }

    // ---- curvas de fx: sessao local e vistas ----

    public static float auraBoost(Entity entidade, float pt) {
        if (!(entidade instanceof Player corpo)) return 0f;
        Sessao s = ativa;
        if (s != null && s.apresentando() && corpo.m_19879_() == s.jogadorId && corpo instanceof LocalPlayer) {
            // Aura strength and size sample the curve chosen by curva at the session's curve time.
            return (float) TravessiaTabelas.amostra(curva(s.R.fx(), s.vacuo, false), s.tempoCurva(pt));
        }
        Vista v = vista(corpo);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(curva(v.R().fx(), v.vacuo, false), v.tempoCurva(pt));
    }

    public static float auraTamanho(Entity entidade, float pt) {
        if (!(entidade instanceof Player corpo)) return 0f;
        Sessao s = ativa;
        if (s != null && s.apresentando() && corpo.m_19879_() == s.jogadorId && corpo instanceof LocalPlayer) {
            return (float) TravessiaTabelas.amostra(curva(s.R.fx(), s.vacuo, true), s.tempoCurva(pt));
        }
        Vista v = vista(corpo);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(curva(v.R().fx(), v.vacuo, true), v.tempoCurva(pt));
    }

    private static double[][] curva(TravessiaTabelas.Fx fx, boolean vacuo, boolean tamanho) {
        double[][] v = tamanho ? fx.auraTamVacuo : fx.auraVacuo;
        // The vacuum variant is used only when the crossing is in vacuum and the table is not the
        // ZERO sentinel; otherwise the normal table is used.
        if (vacuo && v != TravessiaTabelas.ZERO) return v;
        return tamanho ? fx.auraTam : fx.aura;
    }
    public static float auraPulso(Entity entidade, float pt) { return curvaDe(entidade, pt, fx -> fx.pulso); }
    public static float auraRaios(Entity entidade, float pt) { return curvaDe(entidade, pt, fx -> fx.raios); }
    /**
     * These aura flags are thresholds on curves: comet above 0.5, charging above 0.25.
     */
    public static boolean auraCometa(Entity entidade, float pt) { return curvaDe(entidade, pt, fx -> fx.cometa) > 0.5f; }
    public static boolean auraCarregando(Entity entidade, float pt) { return curvaDe(entidade, pt, fx -> fx.carga) > 0.25f; }

    /**
     * Shared path for the other fx curves: the local session first, then a view, else 0.
     */
    private static float curvaDe(Entity entidade, float pt, Function<TravessiaTabelas.Fx, double[][]> curva) {
        if (!(entidade instanceof Player corpo)) return 0f;
        Sessao s = ativa;
        if (s != null && s.apresentando() && corpo.m_19879_() == s.jogadorId && corpo instanceof LocalPlayer) {
            return (float) TravessiaTabelas.amostra(curva.apply(s.R.fx()), s.tempoCurva(pt));
        }
        Vista v = vista(corpo);
        return v == null ? 0f : (float) TravessiaTabelas.amostra(curva.apply(v.R().fx()), v.tempoCurva(pt));
    }

    /** true enquanto a Travessia e dona do corpo (sessao local ou vista). */
    public static boolean inScene(Entity entidade) {
        if (!(entidade instanceof Player corpo)) return false;
        Sessao s = ativa;
        if (s != null && s.apresentando() && corpo.m_19879_() == s.jogadorId && corpo instanceof LocalPlayer) return true;
        return vista(corpo) != null;
    }

    /** Vista ativa do corpo ou null. */
    private static Vista vista(Player corpo) {
        // The local player is always served by the session, so a view is never looked up for it.
        if (VISTAS.isEmpty() || corpo instanceof LocalPlayer) return null; // local usa a sessao ativa
        Vista v = VISTAS.get(corpo.m_19879_());
        // Views past the end of C count as absent, though they stay in the map until velha drops
        // them.
        if (v == null || v.tc(1f) > v.R().fimC()) return null;
        return v;
    }

    /** Cor da aura do jogador em RGB; forma ativa e forma empilhada tem prioridade. */
    public static int corAura(Player jogador) {
        StatsData st = jogador == null ? null : StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        float[] c = null;
        if (st != null) {
            com.dragonminez.common.stats.character.Character ch = st.getCharacter();
            c = ch.getRgbAuraColor();
            // An active form's aura color overrides the base color, and an active stack form
            // overrides both, each only when its color string is non-empty.
            if (ch.hasActiveForm() && ch.getActiveFormData() != null
                    && ch.getActiveFormData().getAuraColor() != null
                    && !ch.getActiveFormData().getAuraColor().isEmpty()) c = ch.getActiveFormData().getRgbAuraColor();
            if (ch.hasActiveStackForm() && ch.getActiveStackFormData() != null
                    && ch.getActiveStackFormData().getAuraColor() != null
                    && !ch.getActiveStackFormData().getAuraColor().isEmpty()) c = ch.getActiveStackFormData().getRgbAuraColor();
        }
        // Without stats, or with fewer than three channels, a fixed default color is used.
        if (c == null || c.length < 3) c = new float[]{0.32f, 0.9f, 1f};
        // Piso minimo em cada canal.
        int r = Mth.m_14143_(Mth.m_14036_(c[0], 0.04f, 1f) * 255);
        int g = Mth.m_14143_(Mth.m_14036_(c[1], 0.04f, 1f) * 255);
        int b = Mth.m_14143_(Mth.m_14036_(c[2], 0.04f, 1f) * 255);
        return (r << 16) | (g << 8) | b;
    }

    // ---- corpo ----

    /** Inclina o corpo local no C da saida, girando em torno do meio da altura. */
    public static void aplicarCorpo(PoseStack poses, AbstractClientPlayer entidade, float pt) {
        Sessao s = ativa;
        if (s == null || !s.saida || !s.emC || !s.apresentando() || !(entidade instanceof LocalPlayer)
                || entidade.m_19879_() != s.jogadorId) return;
        Quaternionf rotacao = rotacaoCorpo(s, s.tcVisual(pt));
        if (rotacao == null) return;
        // Translating to half height, rotating, then translating back pivots the body about its
        // middle rather than its feet.
        float h = entidade.m_20206_() / 2f;
        poses.m_252880_(0f, h, 0f);
        poses.m_252781_(rotacao);
        poses.m_252880_(0f, -h, 0f);
    }

    static Vec3 cimaSaidaC(Sessao s, double tc) {
        // The up direction turns from the portal normal to world up between tc 0.66 s and 2.85 s.
        // Example: tc 1.755 feeds 0.5 to ease. slerp clamps the result to 0..1, so the normal
        // holds before 0.66 s and world up after 2.85 s.
        double k = TravessiaPalco.ease((tc - 0.66) / (2.85 - 0.66));
        return Quadro.slerp(s.cNormal, CIMA, k, s.quadroC.z());
    }

    static Quaternionf rotacaoCorpo(Sessao s, double tc) {
        Vec3 cima = cimaSaidaC(s, tc);
        Vec3 frente = Quadro.frente(s.yaw);
        // The facing is projected onto the plane perpendicular to the tilted up, giving a forward
        // that stays flat in that plane.
        Vec3 lateral = frente.m_82546_(cima.m_82490_(frente.m_82526_(cima)));
        // When the facing is parallel to up, the C frame's forward axis is used instead.
        if (lateral.m_82556_() < 1.0E-6) lateral = s.quadroC.z();
        lateral = lateral.m_82541_();
        Vec3 frenteLocal = frente.m_82537_(CIMA).m_82541_();
        Vec3 esquerdaLocal = lateral.m_82537_(cima).m_82541_();
        // The columns of mundo are the tilted axes (left, up, forward); the rows of local are the
        // upright axes (left, world up, facing). Their product maps each upright axis onto its
        // tilted one, so it is the body's rotation.
        double[][] mundo = {
                {esquerdaLocal.f_82479_, cima.f_82479_, lateral.f_82479_},
                {esquerdaLocal.f_82480_, cima.f_82480_, lateral.f_82480_},
                {esquerdaLocal.f_82481_, cima.f_82481_, lateral.f_82481_}
        };
        double[][] local = {
                {frenteLocal.f_82479_, frenteLocal.f_82480_, frenteLocal.f_82481_},
                {0, 1, 0},
                {frente.f_82479_, frente.f_82480_, frente.f_82481_}
        };
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = mundo[i][0] * local[0][j] + mundo[i][1] * local[1][j] + mundo[i][2] * local[2][j];
            }
        }
        // JOML's Matrix3f constructor takes values column by column, so m is passed starting with
        // its first column.
        return new Matrix3f(
                (float) m[0][0], (float) m[1][0], (float) m[2][0],
                (float) m[0][1], (float) m[1][1], (float) m[2][1],
                (float) m[0][2], (float) m[1][2], (float) m[2][2]
        ).getNormalizedRotation(new Quaternionf());
    }

    // ---- plano da camera ----

    /** Plano da camera da cena em espaco de mundo; null sem sessao apresentando. */
    static TravessiaCamera.Plano plano(float pt, Entity ref) {
        Sessao s = ativa;
        if (s == null || !s.apresentando()) return null;
        // The segment picks the frame and the camera curve: A uses the fixed start frame, B a
        // stage frame around the reference entity, C the frame set when C started.
        char trecho = s.trechoVisual(pt);
        Quadro q;
        TravessiaPalco.Cam c;
        Vec3 cimaMundo = CIMA;
        if (trecho == 'C') {
            double tc = s.tcVisual(pt);
            q = s.quadroC;
            if (s.saida) {
                c = TravessiaPalco.saidaCameraC(tc, s.lado);
                cimaMundo = cimaSaidaC(s, tc);
            } else {
                // With zero scale, the entrance's C camera starts no earlier than 1.807 s.
                double tcr = s.escala <= 0.0 ? Math.max(tc, 1.807) : tc;
                c = TravessiaPalco.entradaCameraC(tcr, s.lado, s.escala);
            }
        } else {
            double t = s.tVisual(pt);
            c = s.saida ? TravessiaPalco.saidaCamera(t, s.lado)
                    : TravessiaPalco.entradaCamera(t, s.lado, s.vacuo);
            // In B the stage frame is rebuilt every frame around the entity's interpolated
            // position.
            q = trecho == 'A' ? s.quadroA : quadroPalco(s, ref.m_20318_(pt), t);
        }
        Vec3 cena = q.mundo(c.pos());
        Vec3 alvo = q.mundo(c.alvo());
        // A curve without its own up uses world up, or the turning up of the exit's C.
        Vec3 cima = c.cima() == null ? cimaMundo : q.dir(c.cima());
        // The punch curve widens the FOV, scaled by FightCamera.punchScale().
        double soco = TravessiaTabelas.amostra(s.R.fx().soco, s.tempoCurva(pt)) * FightCamera.punchScale();
        return TravessiaCamera.olhar(cena, alvo, cima, c.rolo(), c.fov() + soco, trecho);
    }

    public static Quadro quadroPalco(Sessao s, Vec3 ancora, double t) {
        Quadro saida = Quadro.de(Vec3.f_82478_, CIMA, s.yaw);
        // The origin is the anchor minus posPalco in yaw-rotated axes, so the stage point posPalco
        // lands on the anchor.
        return Quadro.de(ancora.m_82546_(saida.dir(TravessiaPalco.posPalco(s.saida, t))), CIMA, s.yaw);
    }

    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void tela(RenderGuiEvent.Pre evento) {
        // The stage still draws when another handler has already cancelled the GUI, but the
        // scene's HUD text is then left out.
        boolean veioDeOutroMod = evento.isCanceled();
        Sessao s = ativa;
        if (s != null && s.apresentando()) {
            evento.setCanceled(true);
            float pt = evento.getPartialTick();
            palcoNaTela(s, evento.getGuiGraphics(), pt);
            if (!veioDeOutroMod) TravessiaHud.draw(evento.getGuiGraphics(), s, pt);
            return;
        }
        // HUD vanilla continua oculta enquanto a camera volta.
        if (TravessiaCamera.voltando()) evento.setCanceled(true);
    }

    /** Desenha o palco na tela no maximo uma vez por quadro. */
    private static void palcoNaTela(Sessao s, GuiGraphics gui, float pt) {
        if (palcoTelaQuadro == quadroTela) return;
        // Nothing is drawn while the renderer is not in screen mode or while nothing covers the
        // view, and the frame is not marked, so the frame-end handler may still try.
        if (!TravessiaPalcoRenderer.naTela() || s.cobertura(pt) <= 0) return;
        palcoTelaQuadro = quadroTela;
        TravessiaPalcoRenderer.renderNaTela(gui, pt);
    }

    /** Fim do quadro sem evento de GUI: desenha o palco e a HUD se ainda nao foram desenhados. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fimDoQuadro(TickEvent.RenderTickEvent evento) {
        // The START phase moves the frame counter on, so each frame gets a new number for
        // palcoTelaQuadro.
        if (evento.phase == TickEvent.Phase.START) { quadroTela++; return; }
        Sessao s = ativa;
        if (s == null || !s.apresentando() || palcoTelaQuadro == quadroTela) return;
        var mc = Minecraft.m_91087_();
        // It does not draw when there is no level, a screen is open, or m_91265_ returns non-null.
        if (mc.f_91073_ == null || mc.f_91080_ != null || mc.m_91265_() != null) return;
        float pt = evento.renderTickTime;
        if (!TravessiaPalcoRenderer.naTela() || s.cobertura(pt) <= 0) return;
        palcoTelaQuadro = quadroTela;
        TravessiaPalcoRenderer.semGui(gpu -> {
            TravessiaPalcoRenderer.renderNaTela(gpu, pt);
            // Texto por cima do palco.
            TravessiaHud.draw(gpu, s, pt);
        });
    }

    @SubscribeEvent
    public static void mao(RenderHandEvent evento) {
        // The hand is hidden for as long as the scene is presenting.
        if (ativa()) evento.setCanceled(true);
    }

    // ---- palco fisico ----

    /**
     * Palco desenhado no mundo apos o nivel, sem shader pack. Tambem guarda o frustum do B para a prova do C.
     */
    @SubscribeEvent
    public static void palco(RenderLevelStageEvent evento) {
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Sessao s = ativa;
        // The frustum is captured only while presenting and before C, so prontoParaC tests against
        // the camera of segment B.
        if (s != null && s.apresentando() && !s.emC && evento.getFrustum() != null) {
            frustoB = evento.getFrustum();
            frustoSessao = s.id;
        }
        if (s == null || !s.apresentando()) return;
        // With a shader pack active this event draws nothing; the stage is drawn elsewhere.
        if (TravessiaPalcoRenderer.comShaderPack()) return;
        float pt = evento.getPartialTick();
        PoseStack originalW = vistaDoQuadro();
        // The projection is copied because RenderSystem's matrix can change before it is used.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        // With coverage the stage is drawn in the world, unless it is drawn on screen instead;
        // without coverage only the world effects are drawn.
        if (s.cobertura(pt) > 0) {
            if (!TravessiaPalcoRenderer.naTela()) {
                TravessiaPalcoRenderer.render(originalW, projecao, pt);
            }
        } else {
            TravessiaMundoFx.render(s, originalW, projecao, pt);
        }
    }

    static PoseStack vistaDoQuadro() {
        // Inverting the inverse view rotation gives the view rotation of this frame.
        Matrix3f rotacao = new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert();
        PoseStack poses = new PoseStack();
        // The rotation goes into both the pose matrix and the normal matrix, so lit geometry is
        // shaded in the same orientation.
        poses.m_85850_().m_252922_().set(rotacao);
        poses.m_85850_().m_252943_().set(rotacao);
        return poses;
    }

    // ---- camera ----

    @SubscribeEvent
    public static void angulos(ViewportEvent.ComputeCameraAngles evento) {
        // Rolo aplicado sempre (fora de sessao vale 0).
        float roll = TravessiaCamera.rolo() * FightCamera.rollScale();
        if (roll != 0f) evento.setRoll(evento.getRoll() + roll);
        Sessao s = ativa;
        if (s == null || !s.apresentando() || !TravessiaCamera.ativa()) return;
        float cameraScale = FightCamera.cameraScale();
        // A camera scale of zero or less turns off the tremor entirely.
        if (cameraScale <= 0f) return;
        // Tremor da cena somado aos angulos.
        float pt = (float) evento.getPartialTick();
        // The amplitude is the curve times 0.9 times the scale; pitch takes 0.7 of it and roll
        // half. Values of 0.001 or less are skipped.
        float tremor = (float) TravessiaTabelas.amostra(s.R.fx().tremor, s.tempoCurva(pt)) * 0.9f * cameraScale;
        if (tremor <= 0.001f) return;
        // Wall-clock time keeps the shake going between ticks; three different frequencies keep
        // the axes out of step.
        double t = System.nanoTime() / 1_000_000_000.0;
        evento.setYaw(evento.getYaw() + (float) (Math.sin(t * 31.1) * tremor));
        evento.setPitch(evento.getPitch() + (float) (Math.sin(t * 37.7 + 0.7) * tremor * 0.7));
        evento.setRoll(evento.getRoll() + (float) (Math.sin(t * 23.3) * tremor * 0.5));
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov evento) {
        double fov = TravessiaCamera.fov(evento.getFOV());
        // A non-positive value means the camera has no override, and the game's FOV is kept.
        if (fov > 0) evento.setFOV(fov);
    }

    // ---- telas ----

    @SubscribeEvent
    public static void telas(ScreenEvent.Opening evento) {
        Sessao s = ativa;
        // Antes do C, telas de carregamento de mundo nao abrem por cima da cena.
        if (s == null || !s.apresentando() || s.emC) return;
        if (evento.getNewScreen() instanceof ReceivingLevelScreen
                || evento.getNewScreen() instanceof ProgressScreen) evento.setCanceled(true);
    }

    /** Sons da cena e da musica sobrevivem enquanto a conexao local estiver aberta. */
    public static boolean preservaSons() {
        Minecraft mc = Minecraft.m_91087_();
        // Music still playing after the session ends keeps its sounds alive as well.
        return mc.m_91403_() != null && mc.m_91403_().m_104910_().m_129536_()
                && (ativa() || TravessiaMusic.tocando());
    }

    /** Som pertence a cena: musica da travessia ainda tocando ou som da cena ativa. */
    public static boolean somDaCena(SoundInstance som) {
        // Music counts until m_7801_ reports true; a scene sound counts only while a session is
        // presenting.
        return som instanceof TravessiaMusic musica ? !musica.m_7801_() : ativa() && som instanceof SomDaCena;
    }

    // ---- ciclo de vida ----

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone evento) {
        Sessao s = ativa;
        if (s == null) return;
        // Jogador clonado no meio da cena: guarda o corpo antigo.
        if (evento.getOldPlayer() != null && evento.getOldPlayer().m_19879_() == s.jogadorId)
            s.corpoAntigo = evento.getOldPlayer();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        if (ativa != null) {
            encerrar(ativa, false, true);
        }
        // The field is cleared even if encerrar had no session to end; views, music, camera and
        // renderer are then reset regardless.
        ativa = null;
        VISTAS.clear();
        TravessiaMusic.pararTudo(false);
        TravessiaCamera.soltar(false);
        TravessiaPalcoRenderer.liberar();
    }

    /**
     * x, y and z are the frame's axes: y is up, z is the horizontal facing made perpendicular to
     * up, and x is z cross y.
     */
    public record Quadro(Vec3 o, Vec3 x, Vec3 y, Vec3 z) {

        /** Frente horizontal pelo yaw. */
        public static Vec3 frente(float yaw) {
            double r = Math.toRadians(yaw);
            // Example: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
            return new Vec3(-Math.sin(r), 0, Math.cos(r));
        }

        /** Base ortonormal na origem, com o up dado e a frente pelo {@code yaw}. */
        public static Quadro de(Vec3 origem, Vec3 upRef, float yaw) {
            Vec3 up = upRef.m_82541_();
            Vec3 frente = frente(yaw);
            // The facing is projected onto the plane perpendicular to up.
            Vec3 right = frente.m_82546_(up.m_82490_(frente.m_82526_(up)));
            // When up is parallel to the facing, the X axis with its up component removed is used,
            // and failing that the Z axis.
            if (right.m_82556_() < 1.0E-6) {
                right = new Vec3(1, 0, 0).m_82546_(up.m_82490_(up.f_82479_));
                if (right.m_82556_() < 1.0E-6) right = new Vec3(0, 0, 1).m_82546_(up.m_82490_(up.f_82481_));
            }
            right = right.m_82541_();
            return new Quadro(origem, right.m_82537_(up).m_82541_(), up, right);
        }

        public Vec3 mundo(double[] local) {
            // The origin plus each local coordinate along its axis; dir is the same without the
            // origin, for directions.
            return o.m_82549_(x.m_82490_(local[0])).m_82549_(y.m_82490_(local[1])).m_82549_(z.m_82490_(local[2]));
        }

        /** Direcao local -> mundo. */
        public Vec3 dir(double[] local) {
            return x.m_82490_(local[0]).m_82549_(y.m_82490_(local[1])).m_82549_(z.m_82490_(local[2]));
        }

        /** Slerp entre duas direcoes; {@code fallback} decide o eixo quando opostas. */
        public static Vec3 slerp(Vec3 a, Vec3 b, double k, Vec3 fallback) {
            // The dot product is clamped before acos, so rounding beyond ±1 gives no NaN.
            double omega = Math.acos(Mth.m_14008_(a.m_82526_(b), -1.0, 1.0));
            // Nearly equal directions return b unchanged.
            if (omega < 1.0E-5) return b;
            Vec3 eixo = a.m_82537_(b);
            // Exactly opposite directions have no cross product, so the fallback decides the
            // turning axis.
            if (eixo.m_82556_() < 1.0E-10) eixo = fallback;
            eixo = eixo.m_82541_();
            double theta = omega * Mth.m_14008_(k, 0.0, 1.0);
            // Rotates a about the axis by k times the angle between a and b (Rodrigues' formula),
            // then normalizes. Example: a 90° turn with k 0.5 gives 45°.
            return a.m_82490_(Math.cos(theta))
                    .m_82549_(eixo.m_82537_(a).m_82490_(Math.sin(theta)))
                    .m_82549_(eixo.m_82490_(eixo.m_82526_(a) * (1.0 - Math.cos(theta))))
                    .m_82541_();
        }
    }

    /** Sessao local. Mutavel; o id e o handshake com o servidor. */
    public static final class Sessao {
        /**
         * Every packet and reply for this crossing carries this id; accept ignores packets with
         * any other.
         */
        public final long id;
        public final boolean saida;
        public final boolean rapido;
        public final boolean vacuo;
        /**
         * Fast mode starts the scene clock at R.t0Rapido() instead of 0.
         */
        public final double t0;
        public final int semente;
        public final int lado;
        public final String corpoId;
        public final String destino;
        public final Component nome;
        public final PlanetVisualDefinition visual;
        /** Hora do destino enviada pelo servidor. */
        public final long hora;
        public final String perfil;
        /** Hora do mundo de origem ao comecar a sessao. */
        public final long horaOrigem;
        public final float yaw;
        final int jogadorId;
        public final TravessiaTabelas.Sentido R;
        final long inicioNanos;
        final Vec3 origemA;
        final Quadro quadroA;
        int ticks;
        Vec3 parado;
        LocalPlayer corpoAntigo;     // trocado no clone do jogador
        LocalPlayer ultimoJogador;

        TravessiaS2C faseC;
        boolean emC;
        int ticksC0;
        long cNanos;
        Quadro quadroC;
        Vec3 cOrigem;
        Vec3 cNormal;
        /**
         * Scale of the entrance C choreography, set in iniciarC; the exit keeps 1.
         */
        double escala = 1.0;
        boolean pulou;
        boolean encerrada;
        boolean musicaAtrasou;

        /**
         * Starts true, so a shift held when the session begins is not taken as a new press.
         */
        boolean shiftAntes = true;
        boolean semSom;
        /**
         * -1 until prontoParaC first reaches the column checks.
         */
        int esperaC = -1;
        /**
         * Far below any sound time, so sounds at the scene start play on the first tick.
         */
        double somVisto = -1E09;
        double somVistoC = -1E09;

        final Map<String, RawAnimation> clipes = new HashMap<>();

        Sessao(TravessiaS2C p, LocalPlayer player) {
            this.id = p.id();
            this.saida = p.saida();
            this.rapido = p.rapido();
            this.vacuo = p.vacuo();
            this.semente = p.semente();
            this.lado = TravessiaPalco.lado(p.semente());
            this.R = saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
            this.t0 = rapido ? R.t0Rapido() : 0;
            this.corpoId = p.corpo();
            this.destino = p.destino();
            this.hora = p.hora();
            this.yaw = p.yaw();
            // The profile is trimmed and lower-cased with Locale.ROOT; null becomes empty.
            this.perfil = p.visualPerfil() == null ? "" : p.visualPerfil().trim().toLowerCase(Locale.ROOT);
            this.horaOrigem = player.m_9236_().m_46468_();
            // Without a name in the packet, the body's name from the navigation HUD is used;
            // nomeTraduzivel decides whether it is a translation key or literal text.
            String nomeSonoro = p.nome() == null || p.nome().isBlank()
                    ? ChampionsCosmosNavigationHud.bodyName(p.corpo())
                    : p.nome();
            this.nome = p.nomeTraduzivel()
                    ? Component.m_237115_(nomeSonoro)
                    : Component.m_237113_(nomeSonoro);
            PlanetVisualDefinition visualCena;
            // If the packet's visual fails to generate, the same seed is used with the "ROCKY"
            // profile at version 1.
            try {
                visualCena = PlanetVisualGenerator.generate(
                        p.visualSemente(), p.visualPerfil(), p.visualVersao());
            } catch (RuntimeException visualInvalido) {
                visualCena = PlanetVisualGenerator.generate(
                        p.visualSemente(), "ROCKY", 1);
            }
            this.visual = visualCena;
            this.jogadorId = player.m_19879_();
            this.corpoAntigo = player;
            this.ultimoJogador = player;
            this.origemA = player.m_20182_();
            this.quadroA = Quadro.de(origemA, CIMA, yaw);
            // The exit starts with no resting point, so alvo computes it from the top of A.
            this.parado = saida ? null : player.m_20182_();
            this.inicioNanos = System.nanoTime();
        }

        public double t() {
            // Example: 30 ticks with t0 0 gives 1.5 s.
            return t0 + ticks / 20.0;
        }

        /** Segundos da cena interpolados no render tick. */
        public double tVisual(float pt) {
            // Ticks are counted at the end of a tick, so the render uses ticks - 1 + pt; the clamp
            // keeps the value from going below t0.
            return t0 + Math.max(0.0f, ticks - 1 + pt) / 20.0;
        }

        public double tc() {
            // -1 means C has not started; callers test tc >= 0.
            return emC ? (ticks - ticksC0) / 20.0 : -1;
        }

        /** Mesmo contrato de tVisual, contado desde o inicio do C. */
        public double tcVisual(float pt) {
            return emC ? Math.max(0.0f, ticks - ticksC0 - 1 + pt) / 20.0 : -1;
        }

        /** Trecho visivel agora: 'A', 'B' ou 'C'. */
        public char trechoVisual(float pt) {
            if (emC) return 'C';
            if (saida && tVisual(pt) < 1.4) return 'A';
            return 'B';
        }

        /** Tempo usado para amostrar as curvas de fx. */
        public double tempoCurva(float pt) {
            if (emC) return R.c() + tcVisual(pt);
            // Before C the time stops 0.12 s short of R.c(), so the pre-C curves never read into
            // C; in C the times continue from R.c().
            return Math.min(tVisual(pt), R.c() - 0.12);
        }

        public float cobertura(float pt) {
            // Coverage applies only in B: the exit covers the view fully, the entrance by one
            // minus the dissolve curve.
            if (trechoVisual(pt) != 'B') return 0f;
            if (saida) return 1f;
            return (float) (1.0 - TravessiaTabelas.amostra(R.fx().dissolve, tVisual(pt)));
        }

        public boolean apresentando() {
            // A skipped session stops presenting even before encerrar runs.
            return !encerrada && !pulou;
        }

    }

    /** Vista da travessia de outro jogador, com o tempo decorrido recebido do servidor. */
    static final class Vista {
        final long id;
        final boolean saida;
        final boolean rapido;
        final boolean vacuo;
        final int decorrido;
        final int decorridoC;
        final long recebido;
        final Map<String, RawAnimation> clipes = new HashMap<>();

        Vista(TravessiaS2C p, long agora) {
            this(p, agora, p.decorrido());
        }

        Vista(TravessiaS2C p, long agora, int decorrido) {
            this.id = p.id();
            this.saida = p.saida();
            this.rapido = p.rapido();
            this.vacuo = p.vacuo();
            this.decorrido = decorrido;
            this.decorridoC = p.decorridoC();
            this.recebido = agora;
        }

        double t(float pt) {
            // Elapsed time is the server's value plus the unpaused ticks since it arrived,
            // interpolated by pt and never negative.
            return (decorrido + Math.max(0f, relogio - recebido - 1 + pt)) / 20.0;
        }

        double tc(float pt) {
            // A negative decorridoC means the other player has not reached C.
            return decorridoC < 0 ? -1 : (decorridoC + Math.max(0f, relogio - recebido - 1 + pt)) / 20.0;
        }

        TravessiaTabelas.Sentido R() {
            return saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
        }

        double tempoCurva(float pt) {
            double tc = tc(pt);
            // Same clamping as Sessao.tempoCurva, so a view and the local session sample the
            // curves alike.
            return tc >= 0 ? R().c() + tc : Math.min(t(pt), R().c() - 0.12);
        }

        boolean velha() {
            return relogio - recebido > 800; // 40s sem atualizacao
        }
    }
}

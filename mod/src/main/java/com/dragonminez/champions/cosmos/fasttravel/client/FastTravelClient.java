package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.client.ChampionsCosmosClientState;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelC2S;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelS2C;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.network.CosmosBodyStateS2C;
import com.dragonminez.champions.voo.client.VooAnim;
import com.dragonminez.champions.voo.client.VooBarreira;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Estado do Fast Travel no cliente: recebe a oferta do servidor (corpos liberados), guarda as
 * cotacoes, abre a cena ({@link #accept}) e roda a sessao cinematografica.
 *
 * <p>O teleporte e resolvido pelo servidor; aqui so ha apresentacao — posicao local interpolada
 * entre pontos autoritativos, rotacao, sons, estouros e HUD, todos seguindo a
 * {@link FastTravelTimeline}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FastTravelClient {

    private FastTravelClient() {}

    // ----------------------------------------------------------------- Estado global (oferta)

    private static boolean habilitada = true;
    private static final Set<String> LIBERADOS = new HashSet<>();
    private static final Map<String, FastTravelS2C> COTACOES = new HashMap<>();
    private static final Map<String, Long> PEDIDAS = new HashMap<>();
    private static int versao;

    public static boolean habilitada() { return habilitada; }

    public static boolean liberado(String body) { return body != null && LIBERADOS.contains(body); }

    /** Cotacao do alvo, ou null se nao chegou. Uma recusa recente (menos de 6 s) tem prioridade. */
    public static FastTravelS2C cotacao(String body) {
        if (body == null) return null;
        // A refusal wins only while it is under 6000 ms old. For example, a refusal stored at
        // 10000 ms is returned up to 15999 ms; from 16000 ms the entry in COTACOES is returned.
        long[] recentissima = RECUSA_EM.get(body);
        FastTravelS2C recusa = RECUSAS.get(body);
        if (recusa != null && recentissima != null
                && System.currentTimeMillis() - recentissima[0] < 6000L) return recusa;
        return COTACOES.get(body);
    }

    /** Recusa mais recente por corpo e o instante em que chegou. */
    private static final Map<String, FastTravelS2C> RECUSAS = new HashMap<>();
    private static final Map<String, long[]> RECUSA_EM = new HashMap<>();

    /** Motivos de recusa que ficam guardados como recusa recente. */
    private static final Set<String> MOTIVOS_DE_PARTIDA = Set.of("funds", "economy", "denied", "path");

    static Sessao ativa;
    private static boolean shiftPreso;

    public static int versao() { return versao; }

    public static void pedirEstado(String sistemaPreferido) {
        NetworkHandler.sendToServer(new FastTravelC2S(0, sistemaPreferido == null ? "" : sistemaPreferido, 0L, 0L));
        // The timestamp is only recorded for a non-null key, while the packet carries an empty
        // string in place of null.
        if (sistemaPreferido != null) PEDIDAS.put(sistemaPreferido, System.currentTimeMillis());
    }

    /**
     * Pede a cotacao de um alvo ao servidor. Limita a frequencia: 400 ms com {@code forcar},
     * 2 s sem.
     */
    public static void pedirCotacao(String body, boolean forcar) {
        if (body == null || body.isBlank()) return;
        long agora = System.currentTimeMillis();
        Long antes = PEDIDAS.get(body);
        // For example, after a request at 1000 ms, a forced request is dropped until 1400 ms and
        // an unforced one until 3000 ms. pedirEstado also stamps this map, so a quote for the same
        // key right after a state request is throttled too.
        if (antes != null && agora - antes < (forcar ? 400 : 2000)) return;
        PEDIDAS.put(body, agora);
        NetworkHandler.sendToServer(new FastTravelC2S(1, body, 0L, 0L));
    }

    /** Pede ao servidor o teleporte para {@code body} com o valor confirmado. */
    public static void iniciar(String body, long valorConfirmado) {
        NetworkHandler.sendToServer(new FastTravelC2S(2, body, valorConfirmado, 0L));
    }

    // ----------------------------------------------------------------------- Sessao cinematografica

    static final class Sessao {
        final long id;
        final String body;
        final Component nome;
        /** Ponto de hold enviado pelo servidor. */
        final Vec3 holdServidor;
        final Vec3 portal, dir;
        final double raio;
        final int corDestino;
        final boolean cine;

        Vec3 hold;
        int ticks;

        boolean teleportou, prontoEnviado, fim;
        boolean shiftAntes, pulou;

        // Preenchidos no teleporte
        Vec3 saidaPortal, saidaPes, glidePes, centro, n;
        /** Posicao em que o jogador fica parado quando a cena e pulada antes do teleporte. */
        Vec3 parado;
        double raioPlaneta;

        // Timeline (ticks absolutos).
        int ticksTeleporte = -1;
        /** Diag: segundos desde o teleporte ate as 3 colunas estarem carregadas. */
        double diagColunas = -1;
        /** Diag: segundos desde o teleporte ate as secoes das 3 colunas estarem prontas. */
        double diagSecoes = -1;
        /** Tick da entrada na fase de chegada. */
        int ticksEntrou = -1;
        /** Tick do inicio da saida no destino; -1 antes dela. */
        int ticksSaida = -1;
        int ticksFim = -1;
        /** Tick em que o destino foi considerado pronto. */
        int ticksChegando = -1;
        double somVisto = -1, somVistoSaida = -1;
        /** Estouros ja disparados: na partida e na saida no destino. */
        boolean estouro1, estouro2;

        Sessao(FastTravelS2C p, Component nome) {
            this.id = p.sessao();
            this.body = p.body();
            this.nome = nome;
            this.holdServidor = new Vec3(p.ax(), p.ay(), p.az());
            this.portal = new Vec3(p.bx(), p.by(), p.bz());
            Vec3 d = new Vec3(p.dx(), p.dy(), p.dz());
            // A direction below the 1.0e-8 threshold falls back to (1, 0, 0), so the flight always
            // has a direction.
            this.dir = d.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : d.m_82541_();
            // A non-positive radius falls back to 6.5.
            this.raio = p.r() > 0 ? p.r() : 6.5;
            this.corDestino = p.cor();
            this.cine = p.cine();
        }

        /** Tempo da animacao (s), interpolado pelo partial tick. */
        double tv(float pt) { return Math.max(0, ((ticks - 1) + pt) / 20.0); }
        double t()          { return ticks / 20.0; }
        boolean entrou() { return ticksEntrou >= 0; }
        boolean saiu()   { return ticksSaida >= 0; }

        /** Tempo desde o inicio da saida (s), ou NaN antes dela. */
        double sx(float pt) {
            return ticksSaida < 0 ? Double.NaN : Math.max(0, ((ticks - 1) + pt - ticksSaida) / 20.0);
        }

        /** Tempo desde a entrada (s), ou NaN antes dela. */
        double tt(float pt) {
            return ticksEntrou < 0 ? Double.NaN : Math.max(0, ((ticks - 1) + pt - ticksEntrou) / 20.0);
        }

        /** Ponto de nao retorno: a partir de t 1,42 (estouro da partida) ou depois de pular a cena. */
        boolean comprometida() { return t() >= 1.42 || pulou; }

        /** Direcao de saida no pouso: oposta a normal recebida; sem ela, a direcao da partida. */
        Vec3 dirSaida() { return n == null ? dir : n.m_82490_(-1); }
    }

    public static boolean ativa() { return ativa != null && !ativa.fim; }

    /** Cena cinematografica em andamento e nao pulada. */
    public static boolean presenting() { return ativa() && ativa.cine && !ativa.pulou; }

    /** O mouse fica preso durante toda a sessao. */
    public static boolean travaMouse() { return ativa(); }

    /** Shift pertence a cena enquanto ela roda ou enquanto a tecla segue presa depois dela. */
    public static boolean shiftDaCena() { return ativa() || shiftPreso; }

    static Sessao sessao() {
        return ativa;
    }

    // ----------------------------------------------------------------------- Recebe do servidor

    public static void accept(FastTravelS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        switch (p.op()) {
            case 0 -> {
                habilitada = p.ativo();
                LIBERADOS.clear();
                // A state packet replaces the whole unlocked set.
                LIBERADOS.addAll(p.ids());
                // versao increases on every state or quote change, so callers can compare it to
                // spot new data.
                versao++;
            }
            case 1 -> {
                // The refusal is stored in addition to the quote, so once the 6 s window passes
                // cotacao falls back to this same packet from COTACOES.
                if (p.status() == 3 && MOTIVOS_DE_PARTIDA.contains(p.motivo())) {
                    RECUSAS.put(p.body(), p);
                    RECUSA_EM.put(p.body(), new long[]{System.currentTimeMillis()});
                }
                COTACOES.put(p.body(), p);
                // Only additions happen here; a body leaves LIBERADOS only when a full op 0 state
                // replaces the set.
                if (p.status() == 0) LIBERADOS.add(p.body());
                versao++;
            }
            case 2 -> comecar(mc, p);
            case 3 -> teleportou(mc, p);
            case 4 -> fim(mc, p);
            case 5, 6 -> FastTravelVistas.accept(p);
            case 7 -> FastTravelVistas.remover(p.entidade(), p.sessao());
            default -> {}
        }
    }

    private static void comecar(Minecraft mc, FastTravelS2C p) {
        if (mc.f_91074_ == null) return;
        Component nome = p.traduzivel()
                ? Component.m_237115_(p.nome())
                : Component.m_237113_(p.nome());
        Sessao s = new Sessao(p, nome);
        // Usa a posicao local se estiver perto do hold do servidor; senao, o autoritativo.
        double deslocHold = mc.f_91074_.m_20182_().m_82557_(s.holdServidor);
        s.hold = deslocHold <= 4.0 ? mc.f_91074_.m_20182_() : s.holdServidor;
        ativa = s;
        mc.m_91152_(null);
        // Quotes are cleared when a trip starts, so the next ones must be requested again.
        COTACOES.clear();
        // Sem camera cinematografica a cena e pulada e o servidor e avisado.
        boolean camera = ConfigManager.getUserConfig().getTransformationCameraEnabled();
        if (s.cine && camera) {
            FastTravelCamera.comecar(s);
        } else {
            // Without cinematic camera, or when the server sends no scene, the session still runs
            // but is marked skipped at once, and op 4 tells the server so.
            s.pulou = true;
            NetworkHandler.sendToServer(new FastTravelC2S(4, "", 0L, s.id));
        }
    }

    private static void teleportou(Minecraft mc, FastTravelS2C p) {
        Sessao s = ativa;
        // Packets for any session other than the active one are ignored.
        if (s == null || s.id != p.sessao() || mc.f_91074_ == null) return;
        s.teleportou = true;
        s.saidaPortal = new Vec3(p.ax(), p.ay(), p.az());
        s.centro = new Vec3(p.cx(), p.cy(), p.cz());
        Vec3 n = new Vec3(p.dx(), p.dy(), p.dz());
        // A near-zero normal falls back to (0, 1, 0).
        s.n = n.m_82556_() < 1.0e-8 ? new Vec3(0, 1, 0) : n.m_82541_();
        s.raioPlaneta = p.r();
        s.ticksTeleporte = s.ticks;
        // The exit position is the player's local position when this packet is handled, not a
        // point from the packet.
        s.saidaPes = mc.f_91074_.m_20182_();
        s.glidePes = new Vec3(p.bx(), p.by(), p.bz());
        // Teleporte antes do marco de entrada: entra agora.
        if (!s.entrou()) s.ticksEntrou = s.ticks;
    }

    private static void fim(Minecraft mc, FastTravelS2C p) {
        Sessao s = ativa;
        if (s == null || s.id != p.sessao()) return;
        encerrar(s);
        // Velocity is zeroed only for status 1.
        if (p.status() == 1 && mc.f_91074_ != null) {
            mc.f_91074_.m_20256_(Vec3.f_82478_);
        }
    }

    static void encerrar(Sessao s) {
        if (s == null) return;
        s.fim = true;
        Minecraft mc = Minecraft.m_91087_();
        // Shift ainda pressionado ao fim: fica marcado como preso ate ser solto.
        if (KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_) || mc.f_91066_.f_92090_.m_90857_()) shiftPreso = true;
        FastTravelCamera.soltar();
        // A newer session may already be in ativa, so only the session being closed is cleared.
        if (ativa == s) ativa = null;
    }

    // ----------------------------------------------------------------------------------- Tick

    @SubscribeEvent
    public static void inicioTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        if (ativa()) ChampionsGameplayInputGuard.discardPendingGameplayClicks(Minecraft.m_91087_());
    }

    /**
     * LOWEST priority makes this run after the other END-phase handlers on this bus, so the
     * position and rotation set in mover are the last ones applied in the tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (shiftPreso && !mc.f_91066_.f_92090_.m_90857_()
                && !KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_)) shiftPreso = false;
        FastTravelVistas.tick(mc);
        Sessao s = ativa;
        // Com o jogo pausado a sessao congela.
        if (s == null || mc.m_91104_()) return;
        LocalPlayer eu = mc.f_91074_;
        if (eu == null || mc.f_91073_ == null) return;
        if (!eu.m_6084_()) { encerrar(s); return; }

        s.ticks++;
        double t = s.t();

        boolean shift = mc.f_91080_ == null && KeyBinds.isPhysicallyDown(mc.f_91066_.f_92090_);
        // Only a new press counts, because shiftAntes holds the previous tick's state. The ticks >
        // 6 check ignores a Shift still held from before the scene opened, and once the scene is
        // skipped further presses do nothing.
        if (shift && !s.shiftAntes && s.ticks > 6 && !s.pulou) {
            // Antes do ponto de nao retorno o shift cancela a viagem; depois, so pula a cena.
            if (!s.comprometida()) {
                NetworkHandler.sendToServer(new FastTravelC2S(3, "", 0L, s.id));
            } else {
                s.pulou = true;
                NetworkHandler.sendToServer(new FastTravelC2S(4, "", 0L, s.id));
            }
        }
        s.shiftAntes = shift;

        // Arrival begins at 1.86 s even without a teleport, so tt can run before the destination
        // is known.
        if (!s.entrou() && (t >= 1.86 || s.teleportou)) s.ticksEntrou = s.ticks;

        if (s.entrou() && !s.saiu() && s.teleportou) {
            double tt = (s.ticks - s.ticksEntrou) / 20.0;
            double desdeTp = (s.ticks - s.ticksTeleporte) / 20.0;
            // Destino pronto (ou 6 s apos o teleporte): a saida comeca 6 ticks depois.
            if (s.ticksChegando < 0 && tt >= 0.55 && (destinoPronto(mc, s, desdeTp) || desdeTp >= 6.0)) {
                s.ticksChegando = s.ticks;
            }
            if (s.ticksChegando >= 0 && s.ticks - s.ticksChegando >= 6) s.ticksSaida = s.ticks;
        }

        diagnosticoDeChegada(mc, s);

        if (!s.pulou) {
            sons(mc, s);
            estouros(eu, s);
        }
        mover(s, eu);

        // Ready is sent 2.45 s (49 ticks) into the exit, and the session ends once more than 60
        // ticks have passed after that. For example, an exit at tick 100 sends ready at tick 149
        // and closes at tick 210.
        if (s.saiu() && !s.prontoEnviado && (s.ticks - s.ticksSaida) / 20.0 >= 2.45) {
            s.prontoEnviado = true;
            s.ticksFim = s.ticks;
            NetworkHandler.sendToServer(new FastTravelC2S(5, "", 0L, s.id));
        }
        if (s.prontoEnviado && s.ticks - s.ticksFim > 60) encerrar(s);
        // Sem teleporte do servidor a sessao se encerra sozinha.
        if (!s.teleportou && t > 21.95) encerrar(s);
        // Limite: 10 s apos o teleporte a saida comeca de qualquer jeito.
        if (s.entrou() && s.teleportou && !s.saiu() && (s.ticks - s.ticksTeleporte) / 20.0 > 10.0) s.ticksSaida = s.ticks;
    }

    /** Destino pronto: o corpo alvo esta no snapshot e a coluna do ponto de saida carregou, ou ja
     *  passou 1,5 s do teleporte. */
    private static boolean destinoPronto(Minecraft mc, Sessao s, double desdeTp) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || s.saidaPes == null) return false;
        boolean rendA = false;
        for (CosmosBodyStateS2C b : ChampionsCosmosClientState.snapshot()) {
            if (b.bodyId().equals(s.body)) { rendA = true; break; }
        }
        if (!rendA) return false;
        int nota = prontidao(mc, s);
        boolean haDeTras = (nota & 1) != 0; // bit0 = coluna do ponto de saida carregada
        // The target body must be in the cosmos snapshot first. After that, the exit column alone
        // or 1.5 s since the teleport is enough.
        return haDeTras || desdeTp >= 1.5;
    }

    /**
     * Prontidao do trajeto de chegada em 3 pontos (saida, meio, pouso): bits0-2 = chunk carregado;
     * bits3-5 = secao fora da altura do mundo ou ja compilada pelo renderer.
     */
    private static int prontidao(Minecraft mc, Sessao s) {
        if (mc.f_91073_ == null || s.saidaPes == null) return 0;
        Vec3 fim = s.glidePes == null ? s.saidaPes : s.glidePes;
        int nota = 0;
        double[] fracs = {0.0, 0.5, 1.0};
        for (int i = 0; i < 3; i++) {
            // The three samples are at 0, 0.5 and 1 of the way from saidaPes to glidePes, each
            // raised by 0.9. Without glidePes all three land on the same point.
            Vec3 ponto = s.saidaPes.m_82549_(fim.m_82546_(s.saidaPes).m_82490_(fracs[i]));
            BlockPos alvo = BlockPos.m_274446_(ponto.m_82520_(0, 0.9, 0));
            // >> 4 converts block coordinates to chunk coordinates. A fully ready path gives
            // 0b111111 (63).
            if (mc.f_91073_.m_7726_().m_5563_(alvo.m_123341_() >> 4, alvo.m_123343_() >> 4)) nota |= (1 << i);
            if (mc.f_91073_.m_151562_(alvo.m_123342_()) || mc.f_91060_.m_202430_(alvo)) nota |= (1 << (i + 3));
        }
        return nota;
    }

    /** Mede, em segundos desde o teleporte, quando cada camada da prontidao ficou completa. So observa. */
    private static void diagnosticoDeChegada(Minecraft mc, Sessao s) {
        if (!s.teleportou || s.ticksTeleporte < 0) return;
        int b = prontidao(mc, s);
        double agora = (s.ticks - s.ticksTeleporte) / 20.0;
        // Each time is recorded once, the first tick its three bits are all set, and stays -1 if
        // that never happens.
        if (s.diagColunas < 0 && (b & 0b111) == 0b111) s.diagColunas = agora;  // colunas (bits0-2)
        if (s.diagSecoes < 0 && (b & 0b111000) == 0b111000) s.diagSecoes = agora; // secoes (bits3-5)
    }

    // ----------------------------------------------------------------------------- Trajetoria

    /** Centro do corpo interpolado neste frame; sem interpolar depois de um salto grande. */
    static Vec3 corpo(Player p, float pt) {
        double dx = p.m_20185_() - p.f_19854_;
        double dy = p.m_20186_() - p.f_19855_;
        double dz = p.m_20189_() - p.f_19856_;
        double meio = p.m_20206_() * 0.5;
        // 64 * 64 is compared against a squared distance, so only a jump of more than 64 blocks
        // between the two samples skips interpolation.
        if (dx * dx + dy * dy + dz * dz > 64 * 64) // teleporte: nao interpolar
            return new Vec3(p.m_20185_(), p.m_20186_() + meio, p.m_20189_());
        return new Vec3(
                Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                Mth.m_14139_(pt, p.f_19855_, p.m_20186_()) + meio,
                Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
    }

    /**
     * Posicao do pe do jogador no tick {@code k} da sessao. Antes do teleporte: hold + dash ate o
     * portal; depois, o ponto de saida e, na saida, o planeio ate o pouso. Null se ainda nao ha
     * ponto de saida.
     */
    static Vec3 alvo(Sessao s, int k) {
        double t = k / 20.0;
        if (!s.teleportou) {
            double meio = 0.90;
            // Only the portal's distance along dir counts, measured from 0.9 above the hold. A
            // dash shorter than 4.0 is raised to 4.0, and time stops advancing the dash at 1.95 s.
            double plano = s.portal.m_82546_(s.hold.m_82520_(0, meio, 0)).m_82526_(s.dir);
            double d = FastTravelTimeline.dash(Math.min(t, 1.95), Math.max(4.0, plano));
            return s.hold.m_82549_(s.dir.m_82490_(d));
        }
        if (s.saidaPes == null) return null;
        if (s.ticksSaida >= 0 && s.glidePes != null) {
            double sx = (k - s.ticksSaida) / 20.0;
            return s.saidaPes.m_82549_(s.glidePes.m_82546_(s.saidaPes).m_82490_(FastTravelTimeline.glide(sx)));
        }
        return s.saidaPes;
    }

    /**
     * Coloca o jogador na posicao deste tick, com a velocidade ate a do tick seguinte, e ajusta a
     * rotacao do corpo e da cabeca.
     */
    private static void mover(Sessao s, LocalPlayer p) {
        // Cena pulada antes do teleporte: o jogador fica parado onde estava.
        if (s.pulou && !s.teleportou) {
            // The stop point is captured once, on the first tick after skipping, and the player is
            // pinned there until the teleport.
            if (s.parado == null) s.parado = p.m_20182_();
            if (p.m_20182_().m_82557_(s.parado) > 1.0e-6) p.m_6034_(s.parado.f_82479_, s.parado.f_82480_, s.parado.f_82481_);
            p.m_20256_(Vec3.f_82478_);
            p.f_19789_ = 0;
            return;
        }
        Vec3 agora = alvo(s, s.ticks);
        Vec3 depois = alvo(s, s.ticks + 1);
        if (agora == null) return;
        // The position is only set when it differs from the target by more than 1.0e-6 (squared),
        // so repeated ticks at the same point do not reposition the player.
        if (p.m_20182_().m_82557_(agora) > 1.0e-6) p.m_6034_(agora.f_82479_, agora.f_82480_, agora.f_82481_);
        // Velocity is set to the step toward the next tick's target, so motion between frames
        // follows the path. It is zeroed when there is no next target.
        p.m_20256_(depois == null ? Vec3.f_82478_ : depois.m_82546_(agora));
        p.f_19789_ = 0;
        Vec3 corpoDir = s.teleportou ? s.dirSaida() : s.dir;
        Vec3 olha = s.teleportou ? FastTravelCamera.olharDaChegada(s) : s.dir;
        // Yaw comes from atan2(-x, z). For example, direction (0, 0, 1) gives yaw 0 and (-1, 0, 0)
        // gives yaw 90.
        float corpoYaw = (float) Math.toDegrees(Math.atan2(-corpoDir.f_82479_, corpoDir.f_82481_));
        float yaw = (float) Math.toDegrees(Math.atan2(-olha.f_82479_, olha.f_82481_));
        // The y component is clamped to [-1, 1] before asin so rounding cannot produce NaN.
        float pitch = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, olha.f_82480_))));
        // Valores atuais e anteriores iguais, para nao interpolar a rotacao dentro do frame.
        p.m_146922_(yaw);
        p.m_5616_(yaw);
        p.m_5618_(corpoYaw);
        p.f_19859_ = yaw;
        p.f_20884_ = corpoYaw;
        p.f_20886_ = yaw;
        p.m_146926_(pitch);
        p.f_19860_ = pitch;
    }

    /** Zera a entrada de movimento enquanto a sessao roda. */
    @SubscribeEvent
    public static void travaEntrada(MovementInputUpdateEvent e) {
        if (!ativa()) return;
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

    /** Estouros da barreira: na partida (t 1,42) na direcao do voo e no inicio da saida na direcao de saida. */
    private static void estouros(LocalPlayer eu, Sessao s) {
        double t = s.t();
        if (!s.estouro1 && t >= 1.42) {
            s.estouro1 = true;
            Vec3 d = s.dir;
            VooBarreira.cena(eu.m_19879_(), new double[]{d.f_82479_, d.f_82480_, d.f_82481_}, false, false);
        }
        if (!s.estouro2 && s.saiu()) {
            s.estouro2 = true;
            Vec3 d = s.dirSaida();
            VooBarreira.cena(eu.m_19879_(), new double[]{d.f_82479_, d.f_82480_, d.f_82481_}, false, false);
        }
    }

    // ---------------------------------------------------------------------------------- Sons

    /** Marco de audio: {@code t} em segundos desde a partida, ou desde a saida quando {@code saida}. */
    private record Som(double t, String id, float vol, float tom, boolean saida) {}

    private static final Som[] SONS = {
            new Som(0.02, "aura_start", 0.50f, 0.85f, false),
            new Som(0.18, "champions_zanzoken_tight",   0.55f, 0.62f, false),
            new Som(0.40, "ki_charge_loop",    0.42f, 0.72f, false),
            new Som(1.02, "champions_zanzoken_tight",   0.35f, 1.25f, false),
            new Som(1.42, "champions_explosion_pop",   0.85f, 0.72f, false),
            new Som(1.44, "champions_dash_comet",   0.90f, 0.85f, false),
            new Som(1.80, "champions_zanzoken_tight",   0.70f, 0.90f, false),
            new Som(1.96, "champions_fall_whoosh", 0.75f, 1.15f, false),
            new Som(0.0,  "champions_explosion_pop", 0.6f, 0.95f, true),
            new Som(0.0,  "champions_dash_comet", 0.75f, 1.0f, true),
            new Som(0.80, "champions_explosion_pop", 0.45f, 1.15f, true),
            new Som(0.90, "switch_on",     0.50f, 0.70f, true),
    };

    private static void sons(Minecraft mc, Sessao s) {
        double t = s.t();
        double sx = s.saiu() ? (s.ticks - s.ticksSaida) / 20.0 : -1;
        for (Som som : SONS) {
            if (!som.saida()) {
                // Toca so os marcos cruzados desde o ultimo tick.
                if (som.t() > s.somVisto && som.t() <= t) tocar(mc, som.id(), som.vol(), som.tom());
            } else if (sx >= 0 && som.t() > s.somVistoSaida && som.t() <= sx) {
                tocar(mc, som.id(), som.vol(), som.tom());
            }
        }
        s.somVisto = t;
        if (sx >= 0) s.somVistoSaida = sx;
    }

    static void tocar(Minecraft mc, String id, float vol, float tom) {
        ResourceLocation rl = ResourceLocation.m_135820_("dragonminez:" + id);
        // A null location ends the call without playing anything.
        if (rl == null) return;
        try {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(rl, SoundSource.PLAYERS, vol, tom,
                    SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } catch (RuntimeException ignorado) {
            // Falha ao tocar nao interrompe a cena.
        }
    }

    // ---------------------------------------------------------- Animacao do modelo

    /** Clipe de animacao do jogador neste frame, ou null fora da cena. */
    public static RawAnimation clipFor(Player player) {
        String nome = nomeDoClipe(player, Minecraft.m_91087_().m_91296_());
        return nome == null ? null : VooAnim.raw(nome);
    }

    /** Ticks de transicao entre clipes: 2 para os clipes "voo.hip." (exceto a carga), 4 nos demais. */
    public static int transicao(Player player) {
        String nome = nomeDoClipe(player, Minecraft.m_91087_().m_91296_());
        // For example, "voo.hip.cometa" gets 2 ticks, while "voo.hip.carga" and "voo.freio" get 4.
        return nome != null && nome.startsWith("voo.hip.") && !nome.equals("voo.hip.carga") ? 2 : 4;
    }

    private static String nomeDoClipe(Player player, float pt) {
        if (player == null) return null;
        Sessao s = ativa;
        if (s != null && !s.fim && player == Minecraft.m_91087_().f_91074_) {
            // A session skipped without a scene shows no clip. A cinematic session that was
            // skipped still animates from its times.
            if (s.pulou && !s.cine) return null;
            return clipe(s.tv(pt), s.sx(pt));
        }
        // Outros jogadores: pela vista recebida do servidor.
        FastTravelVistas.Vista v = FastTravelVistas.de(player);
        return v == null ? null : v.clipe(pt);
    }

    static String clipe(double t, double sx) {
        // Na saida manda o tempo da saida.
        if (!Double.isNaN(sx)) {
            // During the exit only the exit time matters. After 1.40 s of it, null hands the body
            // back to normal animation.
            if (sx < 0.30) return "voo.hip.cometa";
            if (sx < 0.80) return "voo.p.super_flecha";
            if (sx < 1.40) return "voo.freio";
            return null;
        }
        // These bounds match the timeline used by the aura methods: charge from 1.02 to 1.42 s,
        // then missile clips.
        if (t < 1.02) return null;
        if (t < 1.42) return "voo.hip.carga";
        if (t < 1.77) return "voo.hip.missil";
        return "voo.p.missil";
    }

    /** Direcao do voo do jogador para a pose, ou null quando nao ha. */
    public static Vec3 direcao(Player player, float pt) {
        Sessao s = ativa;
        if (s != null && !s.fim && player == Minecraft.m_91087_().f_91074_) {
            if (s.pulou && !s.cine) return null;
            double sx = s.sx(pt);
            // During the exit the pose follows dirSaida only for the first 0.80 s, the span
            // covered by the comet and arrow clips.
            if (!Double.isNaN(sx)) return sx < 0.80 ? s.dirSaida() : null;
            return s.tv(pt) >= 1.02 ? s.dir : null;
        }
        FastTravelVistas.Vista v = FastTravelVistas.de(player);
        return v == null ? null : v.direcao(pt);
    }

    // ---------------------------------------------------------------- Consultas externas

    /** A entidade esta em uma cena de Fast Travel. */
    public static boolean inScene(Entity e) {
        return tempos(e, Minecraft.m_91087_().m_91296_()) != null;
    }

    /** A cena controla a animacao do corpo deste jogador. */
    public static boolean ownsBody(Entity e) {
        return e instanceof Player p && nomeDoClipe(p, Minecraft.m_91087_().m_91296_()) != null;
    }

    // Aura durante a cena: todos os valores sao 0/false fora dela.

    /** Intensidade da aura. */
    public static float auraBoost(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        if (tx == null) return 0f;
        double t = tx[0], sx = tx[1];
        if (!Double.isNaN(sx)) return (float) (0.9 - 0.9 * FastTravelTimeline.sm(1.1, 2.1, sx));
        return (float) (0.25 * FastTravelTimeline.sm(0.0, 1.0, t)
                + 0.5 * FastTravelTimeline.sm(1.02, 1.42, t)
                + 0.2 * FastTravelTimeline.sm(1.40, 1.46, t));
    }

    /** Tamanho da aura, com pico no estouro. */
    public static float auraTamanho(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        if (tx == null) return 0f;
        if (!Double.isNaN(tx[1])) return (float) (0.08 + 0.35 * FastTravelTimeline.soco(tx[1], 0, 0.03, 0.3));
        return (float) (0.06 + 0.12 * FastTravelTimeline.sm(1.02, 1.42, tx[0])
                + 0.40 * FastTravelTimeline.soco(tx[0], 1.42, 0.03, 0.3));
    }

    /** Raios da aura durante a carga, antes da saida. */
    public static float auraRaios(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        if (tx == null || !Double.isNaN(tx[1])) return 0f;
        return (float) (0.5 * FastTravelTimeline.sm(1.02, 1.42, tx[0])
                * (1.0 - FastTravelTimeline.sm(1.47, 1.72, tx[0])));
    }

    /** Pulso branco da aura nos estouros. */
    public static float auraPulso(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        if (tx == null) return 0f;
        if (!Double.isNaN(tx[1])) return (float) Math.max(
                FastTravelTimeline.soco(tx[1], 0, 0.02, 0.3),
                0.8 * FastTravelTimeline.soco(tx[1], 0.8, 0.02, 0.3));
        return (float) FastTravelTimeline.soco(tx[0], 1.42, 0.02, 0.3);
    }

    /** Aura em formato de cometa: no voo a partir de t 1,46 e no inicio da saida. */
    public static boolean auraCometa(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        if (tx == null) return false;
        if (!Double.isNaN(tx[1])) return tx[1] < 0.8;
        return tx[0] >= 1.46;
    }

    /** Fase de carga (t 1,02 a 1,42), antes da saida. */
    public static boolean auraCarregando(Entity actor, float pt) {
        double[] tx = tempos(actor, pt);
        return tx != null && Double.isNaN(tx[1]) && tx[0] >= 1.02 && tx[0] < 1.42;
    }

    /** {t, sx} do jogador na cena (sx NaN antes da saida), ou null fora dela. */
    private static double[] tempos(Entity actor, float pt) {
        if (actor instanceof Player p) {
            Sessao s = ativa;
            // Any player other than the local one, or the local one with no live session, is read
            // from the views received from the server.
            if (s == null || s.fim || p != Minecraft.m_91087_().f_91074_) {
                FastTravelVistas.Vista v = FastTravelVistas.de(p);
                return v == null ? null : v.tempos(pt);
            }
            if (s.pulou && !s.cine) return null;
            return new double[]{s.tv(pt), s.sx(pt)};
        }
        return null;
    }

    // ----------------------------------------------------------------------- HUD e mao

    /** Durante a cena a HUD normal e substituida pela do Fast Travel. */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true)
    public static void tela(RenderGuiEvent.Pre e) {
        if (!presenting()) return;
        e.setCanceled(true);
        FastTravelHud.desenhar(e.getGuiGraphics(), ativa, e.getPartialTick());
    }

    @SubscribeEvent
    public static void mao(RenderHandEvent e) {
        if (presenting()) e.setCanceled(true);
    }

    // ------------------------------------------------------------------------- Ciclo de vida

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        if (ativa != null) encerrar(ativa);
        ativa = null;
        LIBERADOS.clear();
        COTACOES.clear();
        PEDIDAS.clear();
        RECUSAS.clear();
        RECUSA_EM.clear();
        FastTravelVistas.limpar();
        // Logout resets the offer state so a new connection starts enabled and empty.
        habilitada = true;
    }

    @SubscribeEvent
    public static void clone(ClientPlayerNetworkEvent.Clone e) {
        // A respawn ends the session.
        if (ativa != null) encerrar(ativa); // respawn encerra a sessao
    }

    // ------------------------------------------------------------------------------ Diagnostico

    /** {tv, sx, entrou, teleportou, id} da sessao ativa, ou null. */
    public static double[] auditTempos(float pt) {
        Sessao s = ativa;
        if (s == null || s.fim) return null;
        // The boolean flags are encoded as 1 or 0, and the id is stored as a double in the same
        // array.
        return new double[]{s.tv(pt), s.sx(pt), s.entrou() ? 1 : 0, s.teleportou ? 1 : 0, s.id};
    }

    /** Tempos da vista de outra entidade. */
    public static double[] auditVista(int entidade, float pt) {
        return FastTravelVistas.audit(entidade, pt);
    }

    /** Linha de estado da sessao para diagnostico. */
    public static String estado() {
        Sessao s = ativa;
        if (s == null) return "idle";
        Minecraft mc = Minecraft.m_91087_();
        // Depois do teleporte: prontidao das colunas e secoes, e se a coluna da camera carregou.
        String chegada = "";
        if (s.teleportou && mc.f_91073_ != null) {
            int b = prontidao(mc, s);
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            boolean camCol = mc.f_91073_.m_7726_().m_5563_(
                    (int) Math.floor(cam.f_82479_) >> 4, (int) Math.floor(cam.f_82481_) >> 4);
            chegada = String.format(Locale.ROOT,
                    " colunas=%s%s%s secoes=%s%s%s camCol=%s colunasEm=%.2f secoesEm=%.2f",
                    (b & 1) != 0 ? "S" : "n", (b & 2) != 0 ? "S" : "n", (b & 4) != 0 ? "S" : "n",
                    (b & 8) != 0 ? "S" : "n", (b & 16) != 0 ? "S" : "n", (b & 32) != 0 ? "S" : "n",
                    camCol ? "S" : "n", s.diagColunas, s.diagSecoes);
        }
        return String.format(Locale.ROOT,
                "session %d t=%.2f entrou=%s teleportou=%s saiu=%s sx=%.2f pulou=%s%s",
                s.id, s.t(), s.entrou(), s.teleportou, s.saiu(),
                s.saiu() ? (s.ticks - s.ticksSaida) / 20.0 : -1.0, s.pulou, chegada);
    }
}

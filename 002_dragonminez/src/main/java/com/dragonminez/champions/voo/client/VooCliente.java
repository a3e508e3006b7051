/*
 * Runs client-side flight for the local player and the visual mirror of other flying players. Each
 * client tick, comecoDoTick advances relogio, and the public voar and aplicar hooks run one
 * VooFisica step and push the resulting move against world collision. fimDoTick runs at lowest
 * priority and calls tick, which handles ground takeoff, pose, camera, screen, HUD, body inertia,
 * network sends and remote players, then clears the per-tick flags and queues. All state is
 * static: the phase machine FORA, DECOLANDO, VOANDO, the physics state E, and per-tick flags that
 * only mean something between a voar call and the end of that same tick. Remote players get an
 * Outro record built from network events buffered in CHEGOU and from their sampled positions, and
 * rendering reads the results through clipe, corpo, deslocar and the camera queries.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.RemoteFlightVisualState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.reactions.client.ReactionsClient;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.prestige.client.PrestigeCinematicCamera;
import com.dragonminez.champions.transformation.client.TransformacaoCamera;
import com.dragonminez.champions.voo.VooEvento;
import com.dragonminez.champions.voo.VooRegras;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.flight.FlightOrientationHandler;
import com.dragonminez.client.render.firstperson.dto.FirstPersonManager;
import com.dragonminez.client.util.ChampionsGameplayInputGuard;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.common.util.FlightActionRules;
import com.dragonminez.server.util.GravityLogic;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/**
 * O lado cliente do voo: a física do jogador local, a pose/câmera/corpo dele e
 * o acompanhamento visual dos outros jogadores que estão voando.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooCliente {

    /**
     * O corpo do voo no quadro atual.
     *
     * @param rapido voo rápido.
     * @param pitch inclinação do corpo.
     * @param roll rolamento do corpo.
     * @param rotacao rotação completa do corpo.
     */
    public record Corpo(boolean rapido, float pitch, float roll, Quaternionf rotacao) {

        /** Monta o corpo a partir dos valores em double e do quaternion em array (x, y, z, w). */
        static Corpo de(boolean rapido, double pitch, double roll, double[] q) {
            // Only the first four entries of q are read, in the order Quaternionf's constructor
            // takes them; a shorter array throws ArrayIndexOutOfBoundsException.
            return new Corpo(rapido, (float) pitch, (float) roll,
                    new Quaternionf((float) q[0], (float) q[1], (float) q[2], (float) q[3]));
        }
    }

    /** Sem voo → corpo de pé. */
    private static final Corpo DE_PE = new Corpo(false, 0f, 0f, new Quaternionf());

    /**
     * Shared zero vector handed out by reference as the default for movAplicado, vetAnt and Outro
     * velocities, so anything that receives it must not write into it; arr(null) returns a clone
     * instead.
     */
    private static final double[] ZERO = {0.0, 0.0, 0.0};

    /** Ticks que a decolagem espera antes de desistir. */
    private static final int DESISTE_DECOLAGEM = 40;
    /** Ticks de espera depois de desligar o voo. */
    private static final int ESPERA_DESLIGAR = 10;
    /** Ticks sem boost até a aura do boost ser esquecida. */
    private static final int AURA_ESQUECE = 40;
    /** Alcance da sonda de altura do chão. */
    private static final double ALTURA_MAX = 8.0;

    /** Marca de "sem prazo" para os limites em ticks. */
    private static final long NUNCA = -2305843009213693952L;

    /**
     * FORA means not flying; DECOLANDO covers the gap between a takeoff decided by solo or
     * decolarImpl and the first voar call, during which voarEsperando moves the player; VOANDO
     * means voar's physics owns the motion.
     */
    enum Fase { FORA, DECOLANDO, VOANDO }

    /** Relógio do cliente, em ticks. */
    static long relogio;

    /**
     * Only voarImpl moves the phase to VOANDO, solo and decolarImpl set DECOLANDO, and fimDoVoo
     * and limparLocal reset it to FORA.
     */
    static Fase fase = Fase.FORA;
    /** O estado da física local. */
    static VooFisica.Estado E = VooFisica.novoEstado();
    /** A pose local. */
    static VooPose.Estado P = VooPose.novaPose(0);
    /** A inércia do corpo local. */
    static VooCorpo.Estado Cp = VooCorpo.novoCorpo();
    /** A câmera do voo. */
    static VooCamera.Estado C = VooCamera.novaCamera();
    /**
     * Unlike C, this one is final and is not rebuilt by limparLocal.
     */
    static final VooCamera.Recuo RECUO = VooCamera.novoRecuo();
    /** Os efeitos de tela. */
    static VooTela.Estado TL;

    /** A última entrada passada à física. */
    static VooFisica.Entrada ultima = new VooFisica.Entrada();
    /** A física rodou neste tick. */
    private static boolean fisicaNesteTick;
    /** O solo já foi avaliado neste tick. */
    private static boolean soloNesteTick;
    /** O solo decolou neste tick. */
    private static boolean soloDecolou;
    /** Pousou neste tick. */
    private static boolean pousouNesteTick;
    /** A física lançou exceção neste tick. */
    private static boolean falhaNoTick;
    /** Terminou o voo pousando. */
    private static boolean pousado;
    /** O voo foi suspenso com a busca ainda ativa. */
    private static boolean suspenso;
    /** O movimento que a física pediu neste tick. */
    private static double[] movDoTick;
    /** O último movimento aplicado. */
    private static double[] movAplicado = ZERO;
    /** O vetor entregue quando o voo desligou dentro do passo. */
    private static double[] vetDoTick;
    /** A colisão e o chão vistos no movimento anterior, para o próximo passo. */
    private static VooFisica.Colisao colisaoProxima;
    /**
     * Ground flag for the next step; mover sets it after each collision pass and passo copies it
     * into the input together with colisaoProxima.
     */
    private static boolean noChaoProximo;
    /** Vetor do tick anterior. */
    private static double[] vetAnt = ZERO;
    /** Zera o movimento horizontal depois do pouso. */
    private static boolean pararNoChao;
    /** Quando a decolagem começou. */
    private static long decolandoDesde;
    /** Até quando o voo espera depois de desligar. */
    private static long esperaDesligarAte = NUNCA;
    /** Voo do DMZ ativo no tick anterior. */
    private static boolean vooDmzAnt;
    /** Últimas respostas do servidor já vistas. */
    private static VooRede.Resposta respostaVista;
    /**
     * Replies are tracked by identity, so a new reply object counts as unseen even if its content
     * equals the previous one.
     */
    private static VooRede.RespostaAscensao ascensaoVista;
    private static VooRede.RespostaHiper respostaHiperVista;
    /** A aura já estava acesa quando o boost foi pedido. */
    private static boolean auraAntesDoPedido;
    /** A aura só está acesa por causa do boost. */
    private static boolean auraSoDoBoost;
    /**
     * Player tick counts of the last ignition or ascension, barrier and hyper events, read by
     * auraVeu; -1e9 places them far in the past until an event arrives.
     */
    private static double tIgn = -1e9, tBarr = -1e9, tHip = -1e9;
    /**
     * Hyper ramp value for this tick and the previous one; auraVeu interpolates between them with
     * the partial tick.
     */
    private static double hipK, hipKAnt;
    /**
     * Counts ticks without boost; once it exceeds AURA_ESQUECE the boost-only aura flag is
     * cleared.
     */
    private static int ticksSemBoost;
    /** Falta mandar o estado neutro ao servidor depois do voo. */
    private static boolean zerarEstado;
    /**
     * Retry counter for the neutral state send: tick gives up once it exceeds 40 even if
     * VooRede.estado(0f, 0) keeps returning false.
     */
    private static int zerarTicks;

    /** Eventos do tick. */
    static final List<VooFisica.Evento> EVENTOS = new ArrayList<>();
    /** Pedidos de rede do tick. */
    static final List<VooFisica.Rede> REDE = new ArrayList<>();
    /** Eventos adiados para o próximo tick. */
    private static final List<VooFisica.Evento> PROXIMOS = new ArrayList<>();

    /** A assentada do jogador local depois do voo. */
    static Assenta assentaLocal;
    /**
     * Settle-down snapshot: q and d are copied from the last flight body frame, T0 is the clock
     * tick it counts from and dur its length from VooConta.assentaDur.
     */
    record Assenta(double[] q, double[] d, double T0, double dur) {}

    /** A assentada a partir do último corpo de voo da entidade. */
    private static Assenta assentaDe(int id) {
        double[][] u = VooQuadro.ultimoCorpo(id);
        // Without a recorded body frame for the id there is nothing to settle from, and callers
        // store null.
        if (u == null) return null;
        // T0 is relogio - 1, so the settle is already one tick old on the tick it is created; the
        // arrays are cloned so the snapshot does not share them with VooQuadro.
        return new Assenta(u[0].clone(), u[1].clone(), relogio - 1, VooConta.assentaDur(VooCorpo.angulo(u[0])));
    }

    /** Estado do voo de um outro jogador. */
    static final class Outro {
        final int id;
        VooPose.Estado pose;
        VooCorpo.Estado corpo = VooCorpo.novoCorpo();
        VooAcro.Acro acro;
        /** Último estado de busca do outro. */
        boolean busca;
        /** As 3 últimas posições. */
        final double[][] janela = new double[3][];
        /**
         * Samples since the window was last reset; velocity is only estimated once there are
         * three.
         */
        int amostras;
        /** Velocidade estimada pela posição. */
        double[] vel = ZERO;
        /**
         * Previous estimate, fed to VooConta.curva for the turn signal and to VooCorpo as velAnt.
         */
        double[] velAnt = ZERO;
        /** Até quando o corpo reage à parede. */
        long paredeAte = NUNCA;
        /**
         * Set when the player stops flying without a landing clip or lands with a force that
         * settles; cleared by DECOLAGEM and by a POUSO whose force does not settle.
         */
        Assenta assenta;
        /**
         * Decoded from the remote flags by VooRegras.strafeDasFlags; zero while not flying.
         */
        int strafe;
        /**
         * Per-player dash tracker; its tick can replace the velocity sampled from positions.
         */
        final VooDashCliente.Desconto dash = new VooDashCliente.Desconto();
        Outro(int id) { this.id = id; this.pose = VooPose.novaPose(id); }
    }

    /** id da entidade → estado do outro jogador. */
    static final Map<Integer, Outro> OUTROS = new HashMap<>();
    /** Eventos de rede recebidos, até o próximo tick. */
    private static final Map<Integer, List<VooFisica.Evento>> CHEGOU = new HashMap<>();
    /** Pouso em andamento (clipe/fim). */
    private record Pouso(String clip, long ate) {}
    /**
     * Keyed by entity id for the local and remote players alike; entries expire in tick once
     * relogio reaches ate, and alvoDoClipe prefers a live landing clip over the flight pose clip.
     */
    private static final Map<Integer, Pouso> POUSOS = new HashMap<>();
    /** Troca de clipe: clipe, transição e facilitação. */
    private record Troca(String clip, int trans, String facil) {}
    /**
     * Last clip handed out per entity id with its transition and easing; pruned every 100 ticks of
     * ids whose entity is gone from the level.
     */
    private static final Map<Integer, Troca> TROCAS = new HashMap<>();
    /** O erro já foi registrado uma vez. */
    private static boolean avisouErro;

    private VooCliente() {}

    // ============================== MOVIMENTO DO VOO LOCAL ==============================

    /**
     * Roda a física do voo local e devolve o vetor de voo. Em erro devolve o vetor
     * recebido sem mexer.
     */
    public static Vec3 voar(LocalPlayer player, int nivel, float escala, boolean restrito, Vec3 vetor,
            boolean desligando) {
        // Any RuntimeException from the step marks the tick as failed, which makes
        // cuidaDoMovimento false and pousaNoChao true for the rest of the tick, and the incoming
        // vector is returned untouched.
        try {
            return voarImpl(player, nivel, escala, restrito, vetor, desligando);
        } catch (RuntimeException ex) {
            falhou(ex); falhaNoTick = true; fisicaNesteTick = false;
            return vetor;
        }
    }

    /**
     * Returns E.vet after one step, or the vector captured in vetDoTick when that step turned
     * flight off and E was rebuilt.
     */
    private static Vec3 voarImpl(LocalPlayer player, int nivel, float escala, boolean restrito, Vec3 vetor,
            boolean desligando) {
        // Logo depois de desligar: não religa; pousado segue caindo.
        if (fase == Fase.FORA && relogio <= esperaDesligarAte) {
            // Inside the ESPERA_DESLIGAR window after flight ends, voar does not restart flight: a
            // landed player gets zero horizontal motion and a downward y of at most -0.08 (the
            // smaller of the incoming y and -0.08), while anyone else gets the vector unchanged.
            return pousado ? new Vec3(0.0, Math.min(vetor.f_82480_, -0.08), 0.0) : vetor;
        }
        StatsData data = dados(player);
        VooFisica.Entrada in = entrada(player, data, nivel, escala, restrito, desligando);
        if (fase != Fase.VOANDO) {
            // From DECOLANDO the state prepared by solo or decolarImpl, and moved by
            // voarEsperando, is kept and only the phase flips; from FORA the state, body, settle
            // and landing clip are all rebuilt.
            boolean entrega = fase == Fase.DECOLANDO;
            fase = Fase.VOANDO;
            if (!entrega) {
                E = VooFisica.novoEstado(E);
                recomecarCorpo(player);
                assentaLocal = null;
                POUSOS.remove(player.m_19879_());
                // Resuming after suspender takes the incoming vector as velocity instead of
                // starting from the player's current motion through VooFisica.comecar.
                if (suspenso) E.vet = arr(vetor);
                else VooFisica.comecar(E, in, arr(player.m_20184_()));
                pousado = false; suspenso = false;
                colisaoProxima = null; noChaoProximo = player.m_20096_();
                movAplicado = arr(player.m_20184_());
                // A takeoff event is only emitted when the fly skill was not active on the
                // previous tick and the ground is closer than 3 blocks; e.g. alturaChao 1.2 emits
                // DECOLAGEM at strength 0.35, while 99 (no ground within 8 blocks) emits nothing.
                if (!vooDmzAnt && in.alturaChao < 3.0) {
                    EVENTOS.add(new VooFisica.Evento("DECOLAGEM", null, 0.35));
                }
            }
        } else {
            // While already flying, the physics starts from the caller's vector after it passes
            // through VooSuperDash.entrega.
            E.vet = arr(VooSuperDash.entrega(vetor));
        }
        passo(player, in);
        // vetDoTick is only set when this step ended flight, because fimDoVoo has already replaced
        // E.
        double[] v = vetDoTick != null ? vetDoTick : E.vet;
        return new Vec3(v[0], v[1], v[2]);
    }

    /** Roda um passo da física e guarda o movimento do tick. */
    private static void passo(LocalPlayer p, VooFisica.Entrada in) {
        // Collision and ground flag from the previous mover call feed this step; colisaoProxima is
        // consumed here so the same collision is not reported to two steps.
        in.colisao = colisaoProxima; in.noChao = noChaoProximo;
        colisaoProxima = null;
        // The forward clearance raycast only runs when flourishes are enabled in the user config.
        if (in.floreios) in.livreFrente = livreFrente(p, E.vet);
        resposta(in);
        VooFisica.Saida s = VooFisica.novo(E, in);
        // vetDoTick is reset so only a shutdown inside this very step leaves it set.
        ultima = in; fisicaNesteTick = true; vetDoTick = null;
        EVENTOS.addAll(s.eventos);
        anotarRede(s.rede, p);
        VooDashCliente.mandar(s, in);
        // An acrobatic with a yaw delta turns the player directly, through virar.
        if (E.acro != null && E.acro.yawDelta != 0) virar(p, (float) E.acro.yawDelta);
        // When the physics returns no move, VooFisica.pairar derives a hover move from the last
        // applied move, ground height and the player's tick count.
        double[] mov = s.mov != null ? s.mov : VooFisica.pairar(E, in, movAplicado, in.alturaChao, p.f_19797_);
        // When VooConta.desligou reports the step turned flight off, the last vector is kept,
        // flight ends with a settle, and movDoTick stays null so aplicar and cuidaDoMovimento step
        // aside for this tick.
        if (VooConta.desligou(in.desligando, E.vet)) {
            vetDoTick = E.vet.clone();
            fimDoVoo(p, true);
            movDoTick = null;
        } else movDoTick = mov;
    }

    /**
     * Aplica o movimento decidido pela física. Em erro devolve o vetor recebido.
     */
    public static Vec3 aplicar(Vec3 flightVector) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Works only after a successful step this tick that produced a move; in every other case
        // the incoming vector is returned as is.
        if (p == null || fase != Fase.VOANDO || !fisicaNesteTick || movDoTick == null) return flightVector;
        try {
            double[] fv = arr(flightVector);
            // The physics move is shifted by whatever the caller changed relative to E.vet; e.g.
            // movDoTick (0.5, 0, 0), E.vet (0.5, 0, 0) and an incoming (0.6, 0, 0) give (0.6, 0,
            // 0) before collision.
            double[] m = {movDoTick[0] + fv[0] - E.vet[0], movDoTick[1] + fv[1] - E.vet[1], movDoTick[2] + fv[2] - E.vet[2]};
            return mover(p, m);
        } catch (RuntimeException ex) {
            falhou(ex); falhaNoTick = true;
            return flightVector;
        }
    }

    /** O voo cuida do movimento do jogador local neste tick. */
    public static boolean cuidaDoMovimento() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // True only while this tick's step produced a move without failing and GravityLogic has
        // not hard-stopped flight.
        return p != null && fase == Fase.VOANDO && fisicaNesteTick && movDoTick != null
                && !falhaNoTick && !GravityLogic.isFlightHardStopped(p);
    }

    /**
     * True on a landing this tick, or when no physics step ran this tick, or when it failed.
     */
    public static boolean pousaNoChao(LocalPlayer player) { return pousouNesteTick || !fisicaNesteTick || falhaNoTick; }

    /** Move contra o mundo, detecta batidas, pouso e água, e devolve o movimento final. */
    private static Vec3 mover(LocalPlayer p, double[] m) {
        Level level = p.m_9236_();
        AABB bb = p.m_20191_();
        // Fast flight climbs steps up to 1.05 blocks, normal flight up to 0.6.
        double degrau = E.rapido ? 1.05 : 0.6;
        m = degrau(p, level, bb, m, degrau);
        // feito is the part of the move that survived collision with the level.
        double[] feito = arr(Entity.m_198894_(p, vec(m), bb, level, List.of()));
        AABB depois = bb.m_82383_(vec(feito));
        // Batida só conta no eixo que encurtou por algo além de folhas.
        boolean layX = !VooConta.encurtouEixo(m, feito, 0)
                || !soFolhas(p, level, bb, depois, 0, m);
        boolean layZ = !VooConta.encurtouEixo(m, feito, 2)
                || !soFolhas(p, level, bb, depois, 2, m);
        // normalDaBatida returns null when no counted axis was cut; otherwise the collision
        // carries the normal and a point on the box face at half the player height.
        double[] n = VooConta.normalDaBatida(m, feito, layX, layZ);
        VooFisica.Colisao col = null;
        if (n != null) col = new VooFisica.Colisao(true, n, false, false, pontoDaBatida(p, depois, n));
        // A 0.001 downward probe from the moved box tells whether something lies directly below
        // even when the move itself was not cut.
        double[] encosta = arr(Entity.m_198894_(p, new Vec3(0, -0.001, 0), depois, level, List.of()));
        // Ground contact needs a non-rising move (y at most 1e-9) and either the move cut on the
        // way down or the probe blocked, seen as a probe result above -0.00099.
        boolean toca = m[1] <= 1e-9 && (VooConta.tocouOChao(m, feito) || encosta[1] > -0.00099);
        // Water is only looked up when falling and not touching ground; NaN means no water found.
        double agua = !toca && m[1] < 0
                ? superficieDaAgua(level, p.m_20185_() + feito[0], p.m_20186_() + feito[1], p.m_20189_() + feito[2])
                : Double.NaN;
        // Submerged means the feet start at or above the surface (within 1e-6) and the move would
        // end at or below it, so the move crosses the surface going down.
        boolean submerso = !Double.isNaN(agua) && p.m_20186_() >= agua - 1e-6 && p.m_20186_() + feito[1] <= agua;
        noChaoProximo = false;
        boolean rebole = false;
        // With no ground and no water, or when VooFisica.pousar accepts the landing, the move goes
        // through and a ground touch ends flight via pousar; otherwise the player skims the ground
        // or slides on the water.
        if (!(toca || submerso) || VooFisica.pousar(E, ultima, m)) {
            if (toca) {
                colisaoProxima = null; noChaoProximo = true;
                pousar(p);
                // movAplicado keeps the collided move, and the returned movement comes from
                // VooConta.movimentoDoPouso.
                movAplicado = feito;
                return vec(VooConta.movimentoDoPouso(m, feito));
            }
        } else {
            // Raspa no chão ou desliza na superfície da água.
            if (submerso) {
                // On water the vertical move becomes the distance to the surface and collision is
                // rerun; e.g. feet at 62.3 over a surface at 62.0 give a vertical move of -0.3.
                m = new double[]{m[0], agua - p.m_20186_(), m[2]};
                feito = arr(Entity.m_198894_(p, vec(m), bb, level, List.of()));
            }
            // The contact point falls back to the player position after the move when no wall
            // point exists.
            double[] pt = col != null && col.ponto() != null ? col.ponto()
                    : new double[]{p.m_20185_() + feito[0], p.m_20186_() + feito[1], p.m_20189_() + feito[2]};
            col = new VooFisica.Colisao(col != null && col.parede(),
                    col != null ? col.normal() : null, true, submerso, pt);
            // Skimming keeps flight alive with the ground flag set for the next step.
            noChaoProximo = true;
            rebole = true;
        }
        // The wall, ground or water collision, or null, is kept for the next passo call.
        colisaoProxima = col;
        movAplicado = m;
        // A skim returns the requested horizontal move with the collided vertical move, so the
        // player slides along instead of stopping.
        return rebole ? new Vec3(m[0], feito[1], m[2]) : vec(m);
    }

    /**
     * Sobe degraus: só quando o movimento horizontal bateu, tenta subir até
     * {@code altura}, andar e descer de novo.
     */
    private static double[] degrau(LocalPlayer p, Level level, AABB bb, double[] m, double altura) {
        Vec3 plano = Entity.m_198894_(p, vec(m), bb, level, List.of());
        // With a tolerance of 1e-5 on X and Z, a flat move that lost nothing needs no step-up.
        if (Math.abs(plano.f_82479_ - m[0]) < 1e-5 && Math.abs(plano.f_82481_ - m[2]) < 1e-5) {
            return m; // lateral livre
        }
        // Tries to rise by altura first; if less than 0.001 of that rise is possible, the move is
        // left alone.
        Vec3 cima = Entity.m_198894_(p, new Vec3(0, altura, 0), bb, level, List.of());
        if (cima.f_82480_ <= 0.001) return m;
        Vec3 lado = Entity.m_198894_(p, new Vec3(m[0], 0, m[2]), bb.m_82383_(cima), level, List.of());
        // The step only counts if the raised sideways move is larger by m_165925_ than the flat
        // attempt.
        if (lado.m_165925_() <= plano.m_165925_() + 1.0e-6) return m;
        Vec3 baixo = Entity.m_198894_(p, new Vec3(0, -cima.f_82480_, 0), bb.m_82383_(cima).m_82383_(lado), level, List.of());
        // Net climb is the rise plus the negative drop back down; e.g. rising 0.6 then dropping
        // 0.1 gives 0.5, which replaces m[1] only when it is above the requested vertical move.
        double sobe = cima.f_82480_ + baixo.f_82480_;
        return sobe > m[1] ? new double[]{m[0], sobe, m[2]} : m;
    }

    /** Ponto do impacto: a face da caixa na direção da normal. */
    private static double[] pontoDaBatida(LocalPlayer p, AABB depois, double[] n) {
        // A negative normal X picks the box's max X face, a positive one its min X face, and a
        // near-zero component the midpoint; Z is chosen the same way and the height is the box
        // bottom plus half of m_20206_.
        double x = n[0] < -1e-6 ? depois.f_82291_ : n[0] > 1e-6 ? depois.f_82288_
                : (depois.f_82288_ + depois.f_82291_) / 2;
        double z = n[2] < -1e-6 ? depois.f_82293_ : n[2] > 1e-6 ? depois.f_82290_
                : (depois.f_82290_ + depois.f_82293_) / 2;
        return new double[]{x, depois.f_82289_ + p.m_20206_() * 0.5, z};
    }

    private static double[] caixa(AABB b) {
        // Six numbers in the AABB constructor order, which VooConta.sondaDoEixo takes and the AABB
        // in soFolhas reads back.
        return new double[]{b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_};
    }

    /** A batida no eixo foi só contra folhas. */
    private static boolean soFolhas(LocalPlayer p, Level level, AABB antes, AABB depois, int eixo, double[] m) {
        // sondaDoEixo builds a probe box for the blocked axis from the boxes before and after the
        // move.
        double[] s = VooConta.sondaDoEixo(caixa(antes), caixa(depois), eixo, m);
        AABB sonda = new AABB(s[0], s[1], s[2], s[3], s[4], s[5]);
        CollisionContext ctx = CollisionContext.m_82750_(p);
        BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
        boolean folha = false;
        // Visits every block cell overlapping the probe and skips cells whose collision parts do
        // not intersect it.
        for (int x = Mth.m_14107_(sonda.f_82288_); x <= Mth.m_14107_(sonda.f_82291_); x++)
        for (int y = Mth.m_14107_(sonda.f_82289_); y <= Mth.m_14107_(sonda.f_82292_); y++)
        for (int z = Mth.m_14107_(sonda.f_82290_); z <= Mth.m_14107_(sonda.f_82293_); z++) {
            b.m_122178_(x, y, z);
            BlockState st = level.m_8055_(b);
            if (st.m_60795_()) continue;
            VoxelShape forma = st.m_60742_(level, b, ctx);
            if (forma.m_83281_()) continue;
            boolean toca = false;
            for (AABB c : forma.m_83299_()) {
                if (c.m_82386_(x, y, z).m_82381_(sonda)) { toca = true; break; }
            }
            if (!toca) continue;
            // Any touching block outside BlockTags.f_13035_ counts as a real wall and ends the
            // scan at once; the result is true only when at least one tagged block touched and no
            // other did, and false when nothing touched.
            if (!st.m_204336_(BlockTags.f_13035_)) return false;
            folha = true;
        }
        return folha;
    }

    /** A superfície da água na coluna do ponto (uma célula acima até uma abaixo). NaN = seco. */
    private static double superficieDaAgua(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
        // Scans the cell above, the cell itself, then the one below; the first fluid matching
        // FluidTags.f_13131_ gives its block Y plus the fluid height there, so the highest match
        // in the column wins.
        for (int dy = 1; dy >= -1; dy--) {
            b.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y) + dy, Mth.m_14107_(z));
            FluidState f = level.m_6425_(b);
            if (!f.m_76178_() && f.m_205070_(FluidTags.f_13131_)) {
                return b.m_123342_() + f.m_76155_(level, b);
            }
        }
        return Double.NaN;
    }

    /** Pousa: ecoa o pouso, abre o clipe do pouso e termina o voo. */
    private static void pousar(LocalPlayer p) {
        // Landing strength comes from the velocity at touchdown; a null clip from
        // VooConta.clipeDoPouso means no landing animation, and a clip lives until relogio plus
        // ticksDoPouso.
        double f = VooConta.forcaDoPouso(E.vet);
        EVENTOS.add(new VooFisica.Evento("POUSO", null, f));
        String clip = VooConta.clipeDoPouso(f);
        if (clip != null) {
            POUSOS.put(p.m_19879_(), new Pouso(clip, relogio + VooConta.ticksDoPouso(f)));
        }
        pousouNesteTick = true;
        // pararNoChao makes tick zero the horizontal motion on the next tick, once pousouNesteTick
        // has been cleared.
        pararNoChao = true;
        fimDoVoo(p, VooConta.assentaNoPouso(f));
        // fimDoVoo clears pousado, so it has to be set after that call.
        pousado = true;
    }

    /** Sai do voo: desliga boost/hiper no servidor e zera o estado local. */
    static void fimDoVoo(LocalPlayer p, boolean assenta) {
        // Boost and hyper off requests are read from E before fimDoVoo rebuilds it.
        if (E.boost.pediuHiper) REDE.add(VooFisica.Rede.HIPER_DESLIGA);
        if (E.boost.pediu) REDE.add(VooFisica.Rede.BOOST_DESLIGA);
        // A settle is taken only when leaving an active phase with a known player; a call made
        // from FORA leaves assentaLocal null.
        assentaLocal = assenta && fase != Fase.FORA && p != null ? assentaDe(p.m_19879_()) : null;
        E = VooFisica.novoEstado(E);
        recomecarCorpo(p);
        // Opens the ESPERA_DESLIGAR window of 10 ticks during which voarImpl will not restart
        // flight.
        fase = Fase.FORA; esperaDesligarAte = relogio + ESPERA_DESLIGAR;
        movDoTick = null; suspenso = false; pousado = false;
    }

    /** Sai do voo sem espera, marcando como suspenso. */
    private static void suspender(LocalPlayer p) {
        fimDoVoo(p, true);
        // Clearing the wait window lets voar resume at once, and suspenso makes voarImpl reuse the
        // incoming vector on that restart.
        esperaDesligarAte = NUNCA;
        suspenso = true;
    }

    /** Zera a pose e o corpo locais. */
    private static void recomecarCorpo(Player p) {
        // With no player the pose is built for id 0.
        P = VooPose.novaPose(p == null ? 0 : p.m_19879_());
        Cp = VooCorpo.novoCorpo();
        vetAnt = ZERO;
    }

    private static void virar(LocalPlayer p, float d) {
        // Adds the same delta to the yaw and to the five other rotation fields so they stay in
        // step, then resets FlightOrientationHandler.
        p.m_146922_(p.m_146908_() + d);
        p.f_19859_ += d;
        p.f_20883_ += d; p.f_20884_ += d; p.f_20885_ += d; p.f_20886_ += d;
        FlightOrientationHandler.reset();
    }

    // ============================== SAÍDA NO CHÃO ==============================

    /** Avalia o solo; se a física decidir decolar, entra na fase de decolagem. */
    private static boolean solo(LocalPlayer eu, boolean doPulo) {
        // Marks the ground check as done so tick and aoPular do not both run it in the same tick.
        soloNesteTick = true;
        Minecraft mc = Minecraft.m_91087_();
        StatsData data = dados(eu);
        boolean restrito = restrito(mc, eu, data);
        VooFisica.Entrada in = entrada(eu, data, nivel(data), escalaDoVoo(eu), restrito, false);
        // Unlike the flight input, busca comes from podeVoar here, and a jump press counts as
        // standing on the ground.
        in.busca = podeVoar(eu, data);
        in.noChao = doPulo || eu.m_20096_();
        in.colisao = null;
        VooFisica.Solo rs = VooFisica.solo(E, in, arr(eu.m_20184_()));
        ultima = in;
        EVENTOS.addAll(rs.eventos);
        anotarRede(rs.rede, eu);
        // Events and network requests from VooFisica.solo are queued whether or not it decides to
        // take off.
        if (!rs.decolar) return false;
        fase = Fase.DECOLANDO; decolandoDesde = relogio; soloDecolou = true;
        suspenso = false; pousado = false; assentaLocal = null;
        recomecarCorpo(eu);
        POUSOS.remove(eu.m_19879_());
        // Tells the server flight started, then m_20334_(0, 0, 0) and f_19789_ = 0 clear the
        // player before the DECOLANDO phase takes over.
        NetworkHandler.sendToServer(new FlyToggleC2S(true));
        eu.m_20334_(0, 0, 0); eu.f_19789_ = 0;
        // The takeoff starts grounded, with no pending collision and no applied move.
        colisaoProxima = null; noChaoProximo = true;
        movAplicado = ZERO;
        return true;
    }

    /** Ctrl + pulo decola pelo solo. */
    @SubscribeEvent
    public static void aoPular(LivingEvent.LivingJumpEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own jump while in FORA counts, once per tick, and a reaction
        // lock cancels it.
        if (mc.f_91074_ == null || event.getEntity() != mc.f_91074_ || fase != Fase.FORA || soloNesteTick) return;
        if (reacaoPrende(mc.f_91074_)) return;
        VooTeclas.Leitura t = VooTeclas.doTick();
        // Needs Ctrl held together with the space press edge of this tick.
        if (t.ctrl() && t.bordaEspaco()) {
            try {
                if (solo(mc.f_91074_, true)) mc.f_91074_.m_20334_(0, 0, 0);
            } catch (RuntimeException ex) { falhou(ex); }
        }
    }

    /** Decolando sem o voo nativo rodar: a física move o jogador direto, ou desiste. */
    private static void voarEsperando(Minecraft mc, LocalPlayer p, StatsData data) {
        // Gives up after more than DESISTE_DECOLAGEM ticks, when data is missing, when m_6084_ is
        // false, when another flight mode is set, or when back on the ground after 6 ticks unless
        // an ascension acrobatic runs; e.g. 41 ticks into DECOLANDO ends it in every case.
        long desde = relogio - decolandoDesde;
        boolean desiste = data == null || desde > DESISTE_DECOLAGEM || !p.m_6084_()
                || data.getStatus().getFlightMode() != 0
                || (desde > 6 && p.m_20096_() && (E.acro == null || !"ascensao".equals(E.acro.tipo)));
        // A failed takeoff ends without a settle and without a wait window, so a new attempt can
        // start right away.
        if (desiste) { fimDoVoo(p, false); esperaDesligarAte = NUNCA; return; }
        VooFisica.Entrada in = entrada(p, data, nivel(data), escalaDoVoo(p), restrito(mc, p, data), false);
        passo(p, in);
        if (movDoTick == null) return;
        // The step's move goes through mover and is written straight to the player, since no voar
        // call is applying it.
        Vec3 m = mover(p, movDoTick);
        p.m_20256_(m); p.f_19789_ = 0;
    }

    // ============================== DECOLAGEM EXPLOSIVA ==============================

    /** Decola já em boost (Ctrl + frente, no chão). Em erro não decola. */
    public static boolean decolarExplosivo(LocalPlayer player, StatsData data) {
        try { return decolarImpl(player, data); }
        catch (RuntimeException ex) { falhou(ex); return false; }
    }

    private static boolean decolarImpl(LocalPlayer player, StatsData data) {
        Minecraft mc = Minecraft.m_91087_();
        // Takeoff needs the player on the ground, stats data present and the local phase FORA.
        if (player == null || data == null || !player.m_20096_() || fase != Fase.FORA) return false;
        if (reacaoPrende(player)) return false;
        if (!(VooTeclas.ctrlDoVoo() && mc.f_91066_.f_92085_.m_90857_()
                && !mc.f_91066_.f_92087_.m_90857_())) return false;
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(mc)) return false;
        CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
        if (!cfg.boostEnabled() || !podeVoar(player, data) || bloqueado()) return false;

        // E is swapped for a fresh state so entrada reads clean boost memory; if ki cannot pay,
        // the old state is put back and nothing is sent.
        VooFisica.Estado antes = E;
        E = VooFisica.novoEstado(E);
        VooFisica.Entrada in = entrada(player, data, nivel(data), escalaDoVoo(player), false, false);
        if (!in.kiOk) {
            E = antes;
            return false;
        }
        NetworkHandler.sendToServer(new FlyToggleC2S(true));
        recomecarCorpo(player);
        assentaLocal = null;
        VooFisica.comecar(E, in, arr(player.m_20184_()));
        VooFisica.Maximas m = VooFisica.maximas(in);
        // The launch vector is built from yaw, pitch and the boost top speed of VooFisica.maximas.
        E.vet = VooConta.vetorDaDecolagem(player.m_146908_(), player.m_146909_(), m.boost());
        // The boost fields are preset as if ignition had just happened on this tick, so the
        // physics starts mid-boost and the ignition cooldown counts from now.
        E.boost.fase = "boost";
        E.boost.t = 0;
        E.boost.desde = E.tick;
        E.boost.ultimaIgn = E.tick;
        E.boost.ticksBoost = 0;
        E.boost.sup = false;
        E.boost.pediu = true;
        E.rapido = true;
        ultima = in;
        REDE.add(VooFisica.Rede.BOOST_LIGA);
        // Remembers whether the aura was already lit, so tick can tell if it is lit only because
        // of the boost.
        auraAntesDoPedido = auraAcesa(player);
        EVENTOS.add(new VooFisica.Evento("IGNICAO", VooFisica.V.norm(E.vet), 1.0));
        EVENTOS.add(new VooFisica.Evento("DECOLAGEM", null, 1.0));

        fase = Fase.DECOLANDO; decolandoDesde = relogio; suspenso = false; pousado = false;
        POUSOS.remove(player.m_19879_());
        colisaoProxima = null; noChaoProximo = true;
        movAplicado = E.vet.clone();
        player.m_20334_(E.vet[0], E.vet[1], E.vet[2]);
        player.f_19789_ = 0;
        return true;
    }

    // ============================== ENTRADA DO FÍSICO ==============================

    /** Revisão do teclado já vista. */
    private static long revisaoTeclas = -1;

    private static VooFisica.Entrada entrada(LocalPlayer player, StatsData data, int nivel, double escala, boolean restrito, boolean desligando) {
        VooFisica.Entrada in = new VooFisica.Entrada();
        // Whenever VooTeclas.revisao() changes, or control is restricted, pending roll, tap,
        // brake, hyper, ascension and dash requests are wiped by setting their ticks to -999.
        if (restrito || revisaoTeclas != VooTeclas.revisao()) {
            // Leitura nova do teclado (ou controle restrito): esquece os pedidos antigos.
            E.giro.ultimoD = -999; E.giro.ultimoA = -999;
            E.toques = new VooFisica.Toques();
            E.freio.pedido = -999; E.boost.hiperPedido = -999;
            E.mem.ascPedida = -999;
            E.mem.dashPedida = -999;
            revisaoTeclas = VooTeclas.revisao();
        }
        in.bordasCtrlConfiaveis = true;
        VooTeclas.Leitura t = VooTeclas.doTick(restrito);
        in.w = t.w(); in.s = t.s(); in.a = t.a(); in.d = t.d(); in.espaco = t.espaco();
        in.shift = t.shift(); in.ctrl = t.ctrl();
        in.bordaA = t.bordaA(); in.bordaD = t.bordaD(); in.bordaS = t.bordaS(); in.bordaW = t.bordaW();
        in.bordaShift = t.bordaShift(); in.bordaEspaco = t.bordaEspaco(); in.bordaG = t.bordaG();
        in.bordaCtrl = t.bordaCtrl();
        in.yaw = player.m_146908_(); in.pitch = player.m_146909_();
        in.nivel = nivel; in.escala = escala;
        CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
        in.boostMult = cfg.boostSpeedMultiplier();
        in.superBonus = cfg.supersonicBonus();
        // The ignition cooldown is the config value plus 2 ticks; e.g. 20 in config gives 22.
        in.igRecarga = cfg.boostIgnitionCooldownTicks() + 2;
        in.giroRecarga = cfg.rollCooldownTicks();
        // Ascension and hyper cooldowns pass through VooConta and VooRegras before the physics
        // sees them.
        in.ascRecarga = VooConta.recargaAscensao(cfg.ascensionCooldownTicks());
        in.boostAtivo = cfg.boostEnabled();
        in.direcaoAntiga = false;
        in.hiperModo = VooConta.hiperModo(opcaoHiperModo(), cfg.hiperEnabled());
        in.hiperMult = cfg.hiperSpeedMultiplier(); in.hiperTeto = cfg.hiperSpeedCap();
        in.hiperRecarga = VooRegras.recargaHiperCliente(cfg.hiperCooldownTicks());
        in.floreios = opcaoFloreios();
        // kiOk reads this tick's keys and E's boost and ascension memory, so it has to run after
        // the wipe above.
        in.kiOk = kiOk(player, data, cfg, t, in.hiperModo);
        in.desligando = desligando;
        in.bloqueado = bloqueado();
        in.busca = true;
        // alturaChao is 99 when no ground lies within 8 blocks.
        in.alturaChao = alturaDoChao(player);
        // The seed mixes the entity id with m_46467_ of the level.
        in.semente = VooConta.semente(player.m_19879_(), player.m_9236_().m_46467_());
        VooDashCliente.preencher(in, player, data);
        return in;
    }

    /** O ki atual paga a ação que o teclado pede (criativo/espectador sempre paga). */
    private static boolean kiOk(LocalPlayer player, StatsData data, CombatConfig.ChampionsFlightConfig cfg,
            VooTeclas.Leitura t, String hiperModo) {
        // Players passing either of these two checks pay no ki.
        if (player.m_7500_() || player.m_5833_()) return true;
        if (data == null) return false;

        Integer b = ConfigManager.getCombatConfig().getBaselineFormDrain();
        // Without a configured baseline form drain, 80 is used.
        double base = b == null ? 80 : b;

        // Ascension counts when Ctrl and the space edge come now or were requested within the last
        // 6 ticks; e.g. memory clock 100 and ascPedida 95 give 100 + 1 - 95 = 6, which still
        // counts.
        boolean asc = t.ctrl() && t.bordaEspaco() || E.mem.relogio + 1 - E.mem.ascPedida <= 6;
        int custo;
        // The cost is picked in order: ascension, then a possible hyper request (ignition plus
        // sustain), then sustaining inside the ignition cooldown, else a fresh ignition.
        if (asc) {
            custo = VooRegras.custoAscensao(base, cfg.ascensionKiCostPct());
        } else if (VooConta.podePedirHiper(E.boost.fase, E.boost.sup, E.boost.hiper, E.boost.hiperCarga, hiperModo)) {
            custo = VooRegras.custoPedidoHiper(
                    VooRegras.custoIgnicaoHiper(base, cfg.hiperIgnitionKiCostPct()),
                    VooRegras.custoSustentacaoHiper(base, cfg.hiperSustainKiCostPct()));
        } else if (VooRegras.dentroDaRecarga(E.tick + 1, E.boost.ultimaIgn, cfg.boostIgnitionCooldownTicks())) {
            custo = VooRegras.custoSustentacao(base, cfg.boostSustainKiCostPct());
        } else {
            custo = VooRegras.custoIgnicao(base, cfg.boostIgnitionKiCostPct());
        }

        // Only current energy is compared with the chosen cost.
        return VooRegras.podePagar(data.getResources().getCurrentEnergy(), false, custo);
    }

    /** Outra coisa controla o jogador local (travessia, luta, cinemática, transformação). */
    static boolean bloqueado() {
        return TravessiaClient.ativa() || FightCamera.claimsControl() || ChampionsCinematicClientState.isLocalControlLocked() || CombatITClient.travaDaChegada() || TransformacaoCamera.travaEntrada();
    }

    /** O teclado do voo está restrito (entrada bloqueada, reação, ataque de ki, atordoado, carregando). */
    private static boolean restrito(Minecraft mc, LocalPlayer eu, StatsData data) {
        // Any of these locks turns the whole keyboard reading into the restricted form.
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(mc)
                || ChampionsCinematicClientState.isLocalControlLocked() || TransformacaoCamera.travaEntrada()
                || reacaoPrende(eu)) return true;
        return data != null && (TechniqueDispatcher.isMovementRestrictedKiAttack(eu, data)
                || data.getStatus().isStunned() || data.getStatus().isActionCharging());
    }

    static boolean reacaoPrende(LocalPlayer eu) {
        // LinkageError is caught as well, so a ReactionsClient that cannot load just gives false.
        try {
            return eu != null && (ReactionsClient.locksInput(eu) || ReactionsClient.ownsMotion(eu));
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    static boolean reacaoPrendeLocal() {
        return reacaoPrende(Minecraft.m_91087_().f_91074_);
    }

    private static boolean podeVoar(LocalPlayer eu, StatsData data) {
        // Needs a created character, flight mode 0, no stun, the fly and kicontrol skills at level
        // 1 or higher, and no block reason from FlightActionRules.
        if (data == null || !eu.m_6084_() || eu.m_5833_() || !data.getStatus().isHasCreatedCharacter()) return false;
        if (data.getStatus().getFlightMode() != 0 || data.getStatus().isStunned()) return false;
        Skill fly = data.getSkills().getSkill("fly");
        Skill ki = data.getSkills().getSkill("kicontrol");
        if (fly == null || fly.getLevel() <= 0 || ki == null || ki.getLevel() <= 0) return false;
        return FlightActionRules.blockedReason(data) == null;
    }

    // ============================== VEREDITO DO SERVIDOR ==============================

    /** Passa à física as respostas do servidor ainda não vistas. */
    private static void resposta(VooFisica.Entrada in) {
        // Each reply is compared by identity with the last one seen, so it reaches the physics on
        // one step only.
        VooRede.Resposta r = VooRede.ultimaResposta();
        if (r != null && r != respostaVista) {
            respostaVista = r;
            in.respostaFase = r.fase();
            in.respostaMotivo = r.motivo();
        }
        VooRede.RespostaHiper h = VooRede.ultimaRespostaHiper();
        if (h != null && h != respostaHiperVista) {
            respostaHiperVista = h;
            in.respostaHiper = h.paraFisica();
        }
        VooDashCliente.resposta(in);
    }

    // ============================== MUNDO ==============================

    /** Espaço livre à frente na direção do vetor (raio contra blocos). */
    private static Double livreFrente(LocalPlayer p, double[] vet) {
        // A range under 0.001 skips the raycast; NaN given to VooConta.livreFrente means nothing
        // was hit.
        double alcance = VooConta.alcanceFrente(vet);
        if (alcance < 0.001) {
            return VooConta.livreFrente(vet, Double.NaN);
        }
        double v = VooFisica.V.len(vet);
        // The ray starts at half the player height and follows the normalized vector for alcance
        // blocks, ignoring fluids.
        Vec3 de = new Vec3(p.m_20185_(), p.m_20186_() + p.m_20206_() * 0.5, p.m_20189_());
        Vec3 ate = de.m_82520_(vet[0] / v * alcance, vet[1] / v * alcance, vet[2] / v * alcance);
        HitResult h = p.m_9236_()
                .m_45547_(new ClipContext(de, ate, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return VooConta.livreFrente(vet, h.m_6662_() == HitResult.Type.MISS ? Double.NaN : h.m_82450_().m_82554_(de));
    }

    private static void anotarRede(List<VooFisica.Rede> rede, Player p) {
        for (VooFisica.Rede r : rede) {
            REDE.add(r);
            // On a boost request the aura state is recorded before the boost can light it.
            if (r == VooFisica.Rede.BOOST_LIGA) {
                auraAntesDoPedido = auraAcesa(p);
            }
        }
    }

    // ============================== TICK ==============================

    @SubscribeEvent
    public static void comecoDoTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START && Minecraft.m_91087_().f_91074_ != null) {
            // relogio does not advance while there is no local player.
            relogio++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimDoTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer eu = mc.f_91074_;
        if (eu == null || mc.f_91073_ == null) {
            // Without a player or a level, all local and remote flight state is cleared.
            limpar();
            return;
        }
        try {
            tick(mc, eu);
        } catch (RuntimeException ex) {
            falhou(ex);
        } finally {
            EVENTOS.clear();
            REDE.clear();
            falhaNoTick = false;
            pousouNesteTick = false;
            soloDecolou = false;
            soloNesteTick = false;
            fisicaNesteTick = false;
            vetDoTick = null;
        }
    }

    private static void tick(Minecraft mc, LocalPlayer eu) {
        VooSuperDash.tick(mc);
        StatsData data = dados(eu);
        // vooDmz is the fly skill being active; dmzBusca also needs flight mode 0, the mode this
        // flight handles.
        boolean vooDmz = data != null && data.getSkills().isSkillActive("fly");
        boolean dmzBusca = vooDmz && data.getStatus().getFlightMode() == 0;
        // Events deferred on the previous tick go to the front of this tick's list.
        EVENTOS.addAll(0, PROXIMOS);
        PROXIMOS.clear();
        // Flying while the skill stopped searching and no step ran ends flight with a settle;
        // still searching while no step ran, with no failure, ground takeoff or super dash drive,
        // suspends flight so it can resume without a wait window.
        if (fase == Fase.VOANDO && !dmzBusca && !fisicaNesteTick) {
            fimDoVoo(eu, true);
        } else if (fase != Fase.FORA && dmzBusca && !fisicaNesteTick && !falhaNoTick && !soloDecolou
                && !VooSuperDash.conduz(eu)) {
            suspender(eu);
        }
        // Without the skill searching, the wait window and the suspend and landed marks are
        // dropped.
        if (!dmzBusca) {
            esperaDesligarAte = NUNCA;
            suspenso = false;
            pousado = false;
        }
        VooSuperDash.conduzir(eu);
        // A takeoff with no step this tick is moved by voarEsperando; one decided this very tick
        // by solo is skipped and held at zero motion below.
        if (fase == Fase.DECOLANDO && !fisicaNesteTick && !soloDecolou) {
            voarEsperando(mc, eu, data);
        }
        if (soloDecolou) {
            eu.m_20334_(0, 0, 0);
            eu.f_19789_ = 0;
        }
        // The ground check runs when not flying, not already done by aoPular, not on the landing
        // tick, and the fly skill is not active under another flight mode.
        if (fase == Fase.FORA && !soloNesteTick && !pousouNesteTick && !vooDmzAtivoNoutroModo(data)) {
            solo(eu, false);
        }
        if (pararNoChao && !pousouNesteTick) {
            pararNoChao = false;
            if (fase == Fase.FORA) {
                Vec3 dm = eu.m_20184_();
                eu.m_20334_(0, dm.f_82480_, 0);
            }
        }
        boolean voando = fase != Fase.FORA;
        // While grounded every server reply is marked seen, so old replies are not fed to the next
        // flight.
        if (!voando) {
            respostaVista = VooRede.ultimaResposta();
            respostaHiperVista = VooRede.ultimaRespostaHiper();
            VooDashCliente.esquecerResposta();
        }
        // A new rejected ascension reply with motive 1 queues SEM_KI for the next tick.
        if (VooRede.ultimaAscensao() != ascensaoVista) {
            ascensaoVista = VooRede.ultimaAscensao();
            if (ascensaoVista != null && !ascensaoVista.aceita() && ascensaoVista.motivo() == 1) {
                PROXIMOS.add(new VooFisica.Evento("SEM_KI"));
            }
        }
        // Maximas come from the last input built, even when not flying.
        VooFisica.Maximas M = VooFisica.maximas(ultima);
        VooDashCliente.tickLocal(eu, EVENTOS);
        VooPose.tick(P, sinaisDaPose(eu, voando, M));
        VooCamera.Sinais sc = sinaisDaCamera(voando, M);
        VooCamera.tick(C, sc);
        // Screen state is created lazily for the local entity id and dropped by limparLocal.
        if (TL == null) TL = VooTela.novo(eu.m_19879_());
        VooTela.tick(TL, sc, voando ? E.vet.clone() : null);
        // HUD, post-screen and camera event hooks share one try, so a failure there does not stop
        // the body, network and remote updates below.
        try {
            VooHud.tick(mc, eu, voando, EVENTOS, M);
            VooTelaPos.tick(voando, EVENTOS, sc);
            VooCameraEventos.tickArranco(voando, EVENTOS);
        } catch (RuntimeException ex) {
            falhou(ex);
        }
        // Body inertia gets this tick's vector and the previous one, with zero while grounded.
        double[] vNow = voando ? E.vet.clone() : ZERO;
        VooCorpo.Sinais cs = new VooCorpo.Sinais();
        cs.vel = vNow;
        cs.velAnt = vetAnt;
        cs.eventos = new ArrayList<>(EVENTOS);
        cs.parede = voando && E.parede != null;
        VooCorpo.tick(Cp, cs);
        vetAnt = vNow;
        // Sends queued requests and this tick's events, minus those VooSuperDash handles.
        VooRede.enviar(REDE, VooSuperDash.semOsDoDash(EVENTOS));
        // Boost or hyper requests still open on the network while the physics no longer asks for
        // them are withdrawn.
        if (!E.boost.pediu && VooRede.pedindoBoost()) VooRede.boost(false);
        if (!E.boost.pediuHiper && VooRede.pedindoHiper()) VooRede.hiper(false);
        // While flying, bank and packed flags are sent every tick; afterwards the neutral state is
        // retried until VooRede.estado accepts it or more than 40 ticks pass.
        if (voando) {
            VooRede.estado((float) P.bank,
                    VooConta.flags(E.boost.fase, E.boost.sup, E.rapido, E.freio.t >= 0, E.giro.t >= 0, E.strafe,
                            E.boost.hiper));
            zerarEstado = true;
            zerarTicks = 0;
        } else if (zerarEstado && (VooRede.estado(0f, 0) || ++zerarTicks > 40)) {
            zerarEstado = false;
        }
        // Ignition and ascension both set tIgn; auraSoDoBoost is decided only on IGNICAO, true
        // when the aura was off before the request and aura shows while boosting.
        boolean noBoost = auraNoBoost();
        for (VooFisica.Evento e : EVENTOS) {
            String tipo = e.tipo();
            if ("IGNICAO".equals(tipo) || "ASCENSAO".equals(tipo)) {
                tIgn = eu.f_19797_;
                if ("IGNICAO".equals(tipo)) auraSoDoBoost = !auraAntesDoPedido && noBoost;
            } else if ("BARREIRA".equals(tipo)) {
                tBarr = eu.f_19797_;
            } else if ("HIPER".equals(tipo)) {
                tHip = eu.f_19797_;
            }
            flare(eu, tipo, noBoost);
        }
        hipKAnt = hipK;
        // hipK ramps toward the hyper state each tick, keeping last tick's value for
        // interpolation.
        hipK = VooConta.rampaHiper(hipK, voando && E.boost.hiper);
        // Any boost tick resets the counter; after more than 40 ticks without boost the boost-only
        // aura flag is forgotten.
        if (voando && VooConta.boostLigado(E.boost.fase)) {
            ticksSemBoost = 0;
        } else if (++ticksSemBoost > AURA_ESQUECE) {
            auraSoDoBoost = false;
        }
        VooSons.tickLocal(mc, eu, voando, EVENTOS);
        vooDmzAnt = vooDmz;
        // doTick collects this tick's events per entity id, the local player first, for remote
        // handling, super dash, rendering and the barrier.
        Map<Integer, List<VooFisica.Evento>> doTick = new HashMap<>();
        if (!EVENTOS.isEmpty()) doTick.put(eu.m_19879_(), new ArrayList<>(EVENTOS));
        outros(mc, eu, doTick);
        POUSOS.values().removeIf(p -> relogio >= p.ate());
        // Every 100 ticks, TROCAS and VooQuadro forget ids whose entity is no longer in the level.
        if (relogio % 100 == 0) {
            TROCAS.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            VooQuadro.esquecer(id -> mc.f_91073_.m_6815_(id) == null);
        }
        VooSuperDash.eventosSemVoo(eu, doTick);
        VooRender.tick(mc, eu, doTick);
        try {
            VooBarreira.tick(mc, eu, doTick);
        } catch (RuntimeException ex) {
            falhou(ex);
        }
    }

    @SubscribeEvent
    public static void aoTickDoJogador(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.CLIENT) return;
        Minecraft mc = Minecraft.m_91087_();
        Player p = event.player;
        // Only players in the current client level, at tick END on the client side.
        if (mc.f_91074_ == null || mc.f_91073_ == null || p == null || p.m_9236_() != mc.f_91073_) return;
        try {
            // The local player counts as flying while a phase is active, others while the fly
            // skill runs in mode 0; the body yaw follows aim only when VooQuadro.dono claims the
            // player.
            boolean voa = p == mc.f_91074_ ? cuidaDoLocal() : buscaVoando(p);
            if (voa && VooQuadro.dono(p, 1.0F)) corpoSegueAMira(p);
        } catch (RuntimeException ex) {
            falhou(ex);
        }
    }

    /** O yaw do corpo segue a mira. */
    static void corpoSegueAMira(Player p) {
        float o = p.f_20884_;
        // The aim yaw is taken relative to f_20884_ through Mth.m_14175_ before
        // VooCorpo.yawDoCorpo blends the two.
        double yaw = o + Mth.m_14175_((double) p.m_146908_() - o);
        p.f_20883_ = (float) VooCorpo.yawDoCorpo(o, yaw);
    }

    private static boolean vooDmzAtivoNoutroModo(StatsData data) {
        return data != null && data.getSkills().isSkillActive("fly") && data.getStatus().getFlightMode() != 0;
    }

    private static VooPose.Sinais sinaisDaPose(LocalPlayer eu, boolean voando, VooFisica.Maximas M) {
        VooPose.Sinais s = new VooPose.Sinais();
        s.rapido = voando && E.rapido;
        s.curva = E.curva;
        s.strafe = E.strafe;
        s.fase = E.boost.fase;
        s.sup = E.boost.sup;
        s.hiper = voando && E.boost.hiper;
        s.freio = E.freio.t >= 0;
        s.eventos = eventosDaPose(EVENTOS);
        s.pitch = eu.m_146909_();
        // sigma comes from VooDiretor using the current speed against the normal and boost top
        // speeds, and is zero on the ground.
        s.sigma = voando ? VooDiretor.sigma(VooFisica.V.len(E.vet), M.normal(), M.boost()) : 0.0;
        s.n = (double) eu.m_9236_().m_46467_();
        s.vel = voando ? VooFisica.V.len(E.vet) : 0.0;
        s.sprint = M.sprint();
        s.boostMax = M.boost();
        s.ticksBoost = E.boost.ticksBoost;
        // These local flags are true here and false for remote players in tickOutro, where the
        // matching data comes only from events.
        s.acroLocal = true;
        s.acro = voando ? E.acro : null;
        s.paredeLocal = true;
        s.parede = voando && E.parede != null ? new VooPose.ParedeLocal(E.parede.modo, E.parede.t, E.parede.dur) : null;
        s.floreioLocal = true;
        s.floreio = voando ? E.floreio : null;
        s.dashLocal = true;
        s.dash = voando ? E.dash : null;
        return s;
    }

    private static VooCamera.Sinais sinaisDaCamera(boolean voando, VooFisica.Maximas M) {
        VooCamera.Sinais s = new VooCamera.Sinais();
        s.vel = voando ? VooFisica.V.len(E.vet) : 0.0;
        s.sprint = M.sprint();
        // The phase reads "fora" on the ground, the same label tickOutro uses for remote players
        // without boost.
        s.fase = voando ? E.boost.fase : "fora";
        s.sup = voando && E.boost.sup;
        s.hiper = voando && E.boost.hiper;
        s.freio = voando && E.freio.t >= 0;
        s.voando = voando;
        s.strafe = voando ? E.strafe : 0.0;
        s.acro = voando ? E.acro : null;
        s.eventos = new ArrayList<>(EVENTOS);
        return s;
    }

    static List<VooPose.Evento> eventosDaPose(List<VooFisica.Evento> ev) {
        // Empty input returns an immutable empty list.
        if (ev.isEmpty()) return List.of();
        List<VooPose.Evento> l = new ArrayList<>(ev.size());
        for (VooFisica.Evento e : ev) {
            l.add(new VooPose.Evento(e.tipo(), e.acro(), e.lado(), e.modo(), e.herda(), e.floreio(), e.dur()));
        }
        return l;
    }

    // ============================== OUTROS JOGADORES ==============================

    private static void outros(Minecraft mc, LocalPlayer eu, Map<Integer, List<VooFisica.Evento>> doTick) {
        // CHEGOU is copied and emptied first, so events arriving during this pass wait for the
        // next tick.
        Map<Integer, List<VooFisica.Evento>> chegou = new HashMap<>(CHEGOU);
        CHEGOU.clear();
        VooSuperDash.eventosRemotos(chegou, eu);
        Set<Integer> vistos = new HashSet<>();
        for (AbstractClientPlayer o : mc.f_91073_.m_6907_()) {
            if (o == eu) continue;
            int id = o.m_19879_();
            List<VooFisica.Evento> ev = chegou.getOrDefault(id, List.of());
            boolean busca = buscaVoando(o);
            Outro r = OUTROS.get(id);
            // A player gets a record only once it flies or sends an event.
            if (r == null && !busca && ev.isEmpty()) continue;
            if (r == null) {
                r = new Outro(id);
                OUTROS.put(id, r);
            }
            vistos.add(id);
            tickOutro(o, r, busca, ev);
            if (!ev.isEmpty()) doTick.put(id, new ArrayList<>(ev));
            VooPose.Estado ps = r.pose;
            // Nada mais a animar: esquece o outro.
            if (!busca && ps.k <= 0.0 && ps.kAnt <= 0.0 && ps.clip == null && Math.abs(ps.bank) < 0.01
                    && Math.abs(ps.bankVel) < 0.01 && r.acro == null && r.assenta == null) {
                OUTROS.remove(id);
            }
        }
        // Records for players missing from this tick's player list are dropped as well.
        OUTROS.keySet().retainAll(vistos);
    }

    private static void tickOutro(AbstractClientPlayer o, Outro r, boolean busca, List<VooFisica.Evento> ev) {
        int id = r.id;
        boolean eraBusca = r.busca;
        r.busca = busca;
        double[] pos = {o.m_20185_(), o.m_20186_(), o.m_20189_()};
        // Salto grande de posição (teleporte): recomeça as amostras.
        if (r.janela[0] != null && VooFisica.V.len(VooFisica.V.sub(pos, r.janela[0])) > 8.0) {
            r.amostras = 0;
        }
        r.janela[2] = r.janela[1];
        r.janela[1] = r.janela[0];
        r.janela[0] = pos;
        r.amostras++;
        // Until three samples exist the body stays fresh and velocity is zero; after that velocity
        // comes from the newest and the oldest of the three positions.
        if (r.amostras < 3) r.corpo = VooCorpo.novoCorpo();
        r.velAnt = r.vel;
        r.vel = r.amostras >= 3 ? VooConta.velRemota(r.janela[0], r.janela[2]) : ZERO;
        // A running acrobatic ages one tick and ends once t passes its dur.
        if (r.acro != null && ++r.acro.t > r.acro.dur) r.acro = null;
        for (VooFisica.Evento e : ev) {
            switch (e.tipo()) {
                case "ACRO":
                    r.acro = acroDeFora(e.acro(), e.lado(), e.rumo(), null);
                    break;
                case "ASCENSAO_PREPARO":
                    // Ascension prep builds an ascension acrobatic carrying the event's ground
                    // flag.
                    r.acro = acroDeFora("ascensao", e.lado(), null, e.herda());
                    if (r.acro != null) r.acro.chao = e.chao();
                    break;
                case "ASCENSAO": {
                    // ASCENSAO keeps a running ascension or builds one, then jumps it forward to
                    // at least the coil time of its definition.
                    if (r.acro == null || !"ascensao".equals(r.acro.tipo)) {
                        r.acro = acroDeFora("ascensao", e.lado(), null, e.herda());
                        if (r.acro != null) r.acro.chao = e.chao();
                    }
                    VooAcro.Def d = VooAcro.def("ascensao");
                    if (r.acro != null && d != null) r.acro.t = Math.max(r.acro.t, d.coil());
                    break;
                }
                case "PAREDE":
                    // The wall reaction lasts for VooConta.duracaoParede of the mode and force.
                    r.paredeAte = relogio + VooConta.duracaoParede(e.modo(), e.forca());
                    break;
                case "POUSO": {
                    // A NaN force counts as 0; a force that does not settle clears the settle,
                    // otherwise one is taken only if the player was flying on the previous tick,
                    // and the pose, body, acrobatic and landing clip are handled as for the local
                    // landing.
                    double f = Double.isNaN(e.forca()) ? 0.0 : e.forca();
                    if (!VooConta.assentaNoPouso(f)) {
                        r.assenta = null;
                    } else if (r.assenta == null && eraBusca) {
                        r.assenta = assentaDe(id);
                    }
                    r.pose = VooPose.novaPose(id);
                    r.corpo = VooCorpo.novoCorpo();
                    r.acro = null;
                    String clip = VooConta.clipeDoPouso(f);
                    if (clip != null) POUSOS.put(id, new Pouso(clip, relogio + VooConta.ticksDoPouso(f)));
                    break;
                }
                case "DECOLAGEM":
                    // Taking off cancels any landing clip and settle.
                    POUSOS.remove(id);
                    r.assenta = null;
                    break;
                default:
                    break;
            }
        }
        // The dash tracker may replace the sampled velocity.
        r.vel = r.dash.tick(r.vel, ev, o);
        // Stopping flight with no landing clip and no settle yet takes a settle and restarts the
        // pose and body.
        if (eraBusca && !busca && r.assenta == null && !POUSOS.containsKey(id)) {
            r.assenta = assentaDe(id);
            r.pose = VooPose.novaPose(id);
            r.corpo = VooCorpo.novoCorpo();
            r.acro = null;
        }
        VooRede.Remoto rem = VooRede.remoto(id);
        int flags = rem == null ? 0 : rem.flags();
        // Boost counts when the remote reports boost or rem.tem(1) holds.
        boolean boost = rem != null && (rem.boost() || rem.tem(1));
        VooPose.Sinais s = new VooPose.Sinais();
        if (busca) {
            // Flag bits read here: 4 for fast, 2 for supersonic (only with boost), 8 for brake.
            s.rapido = RemoteFlightVisualState.isFast(id) || (flags & 4) != 0;
            s.bankRemoto = rem == null ? 0.0 : rem.bank();
            s.fase = boost ? "boost" : "fora";
            s.sup = boost && (flags & 2) != 0;
            s.hiper = boost && rem.hiper();
            s.freio = (flags & 8) != 0;
            s.curva = VooConta.curva(r.velAnt, r.vel);
        }
        VooSuperDash.sinaisRemotos(id, s, busca);
        r.strafe = busca ? VooRegras.strafeDasFlags(flags) : 0;
        s.eventos = eventosDaPose(ev);
        s.pitch = o.m_146909_();
        s.vel = busca ? VooFisica.V.len(r.vel) : 0.0;
        s.n = (double) o.m_9236_().m_46467_();
        s.boostMax = 0.0;
        s.acroLocal = false;
        s.paredeLocal = false;
        s.floreioLocal = false;
        s.verFloreios = opcaoFloreiosOutros();
        VooPose.tick(r.pose, s);
        VooCorpo.Sinais cs = new VooCorpo.Sinais();
        cs.vel = busca ? r.vel : ZERO;
        cs.velAnt = r.velAnt;
        cs.eventos = ev;
        // Wall reaction applies while relogio is within paredeAte.
        cs.parede = busca && relogio <= r.paredeAte;
        VooCorpo.tick(r.corpo, cs);
        VooSons.remoto(o, ev, r.acro);
        boolean noBoost = auraNoBoost();
        for (VooFisica.Evento e : ev) {
            flare(o, e.tipo(), noBoost);
        }
    }

    /** Monta a acrobacia de um outro jogador a partir do evento recebido. */
    private static VooAcro.Acro acroDeFora(String tipo, int lado, double[] rumo, VooAcro.Herda herda) {
        // A null or unknown type gives null; otherwise the acrobatic starts at t 0 with its
        // definition's duration, base defaults to "rumo", and the heading is cloned.
        VooAcro.Def d = tipo == null ? null : VooAcro.def(tipo);
        if (d == null) return null;
        VooAcro.Acro a = new VooAcro.Acro(tipo, 0, d.dur(), lado);
        a.base = d.base() != null ? d.base() : "rumo";
        a.rumo0 = rumo != null ? rumo.clone() : null;
        a.herda = herda;
        return a;
    }

    /** Recebe os eventos de voo dos outros jogadores pela rede. */
    private static final VooRede.Ouvinte OUVINTE = new VooRede.Ouvinte() {
        @Override
        public void boost(int entidade, int fase, int motivo, Vec3 dir) {
            // Events about the local entity are skipped, since local events come from the local
            // physics; boost phase 2 becomes IGNICAO, phase 4 SEM_KI, and other phases are
            // ignored.
            if (proprio(entidade)) return;
            if (fase == 2) {
                chegou(entidade, new VooFisica.Evento("IGNICAO", arrOuNull(dir), 1.0));
            } else if (fase == 4) {
                chegou(entidade, new VooFisica.Evento("SEM_KI"));
            }
        }

        @Override
        public void evento(int entidade, VooEvento e, float forca01, Vec3 dir) {
            // Network events that VooConta.deRede cannot map are dropped.
            String tipo = VooConta.deRede(e);
            if (tipo != null && !proprio(entidade)) {
                chegou(entidade, new VooFisica.Evento(tipo, arrOuNull(dir), forca01));
            }
        }

        @Override
        public void momento(int entidade, VooFisica.Evento e) {
            if (e != null && !proprio(entidade)) chegou(entidade, e);
        }

        @Override
        public void dash(int entidade, int lado, int nivel, int modo, double[] dir, double[] ponto) {
            if (proprio(entidade)) return;
            VooFisica.Evento e = VooDashCliente.aoVerDash(entidade, lado, nivel, modo, dir, ponto);
            if (e != null) chegou(entidade, e);
        }

        @Override
        public void dashResposta(int resultado, int motivo) {
            // Dash replies carry no entity id and go straight to VooDashCliente.
            VooDashCliente.aoResponder(resultado, motivo);
        }
    };

    private static boolean proprio(int entidade) {
        LocalPlayer eu = Minecraft.m_91087_().f_91074_;
        return eu != null && entidade == eu.m_19879_();
    }

    private static void chegou(int entidade, VooFisica.Evento e) {
        // Events are buffered per entity id until outros drains them on the next client tick.
        CHEGOU.computeIfAbsent(entidade, k -> new ArrayList<>()).add(e);
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // The listener is registered through enqueueWork during client setup.
            event.enqueueWork(() -> VooRede.ouvir(VooCliente.OUVINTE));
        }
    }

    // ============================== CONSULTAS ==============================

    public static boolean cuidaDoLocal() {
        return fase != Fase.FORA;
    }

    public static boolean rapido() {
        return cuidaDoLocal() && E.rapido;
    }

    public static boolean boostLigado() {
        return cuidaDoLocal() && VooConta.boostLigado(E.boost.fase);
    }

    public static boolean boostingLocal() {
        return cuidaDoLocal() && VooTeclas.donoDoCtrl() == VooTeclas.DonoCtrl.VOO;
    }

    /** O voo fica com o Ctrl: boost ligado, ou voando com frente/pulo/agachar apertados. */
    static boolean vooPegaOCtrl() {
        if (!cuidaDoLocal()) return false;
        if (VooConta.boostLigado(E.boost.fase)) return true;
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91066_.f_92085_.m_90857_()
                || HeavyClient.movementJump(mc.f_91074_, mc.f_91066_.f_92089_.m_90857_())
                || HeavyClient.movementSneak(mc.f_91074_, mc.f_91066_.f_92090_.m_90857_());
    }

    /** O clipe de animação do jogador, registrando a troca quando muda. */
    public static String clipe(Player p) {
        if (p == null) return null;
        // A change of target clip records the transition and easing once, from the pose's current
        // clip; changing to null stores transition 4, and with no record and a null target nothing
        // is stored.
        String alvo = alvoDoClipe(p);
        Troca t = TROCAS.get(p.m_19879_());
        if (t == null || !Objects.equals(t.clip(), alvo)) {
            if (alvo == null && t == null) return null;
            VooPose.Estado ps = poseDe(p);
            String clipPose = ps == null ? null : ps.clip;
            int trans = VooConta.transicao(alvo, clipPose, ps == null ? 4 : ps.trans);
            String facil = ps == null ? null : VooConta.facil(alvo, clipPose, ps.interrompida);
            TROCAS.put(p.m_19879_(), new Troca(alvo, alvo == null ? 4 : trans, facil));
        }
        return alvo;
    }

    private static String alvoDoClipe(Player p) {
        Pouso po = POUSOS.get(p.m_19879_());
        // A live landing clip wins over the flight clip for any player.
        if (po != null && relogio < po.ate()) return po.clip();
        if (p == Minecraft.m_91087_().f_91074_) return cuidaDoLocal() ? P.clip : null;
        Outro r = OUTROS.get(p.m_19879_());
        return r != null && r.busca ? r.pose.clip : null;
    }

    private static VooPose.Estado poseDe(Player p) {
        if (p == Minecraft.m_91087_().f_91074_) return P;
        Outro r = OUTROS.get(p.m_19879_());
        return r == null ? null : r.pose;
    }

    public static int transicao(Player p) {
        Troca t = p == null ? null : TROCAS.get(p.m_19879_());
        // Transition 4 is the default when nothing has been recorded.
        return t == null ? 4 : t.trans();
    }

    static String facil(Player p) {
        Troca t = p == null ? null : TROCAS.get(p.m_19879_());
        return t == null ? null : t.facil();
    }

    /** O corpo do voo no quadro; de pé em primeira pessoa; null sem voo. */
    public static Corpo corpo(Player p, float parcial) {
        VooQuadro.Frame f = VooQuadro.doCorpo(p);
        // null without a frame; in first person the upright body; otherwise the model yaw is
        // interpolated with parcial and the frame is re-pivoted only when it was not built for
        // that yaw.
        if (f == null) return null;
        if (primeiraPessoa(p)) return DE_PE;
        float yawModelo = Mth.m_14189_(parcial, p.f_20884_, p.f_20883_);
        if (VooQuadro.noYawDoQuadro(f, yawModelo)) return f.corpo();
        return Corpo.de(f.rapido(), f.pitch(), f.roll(), VooQuadro.pivoNoYaw(f, yawModelo));
    }

    public static void deslocar(PoseStack pose, Player p, float parcial) {
        VooQuadro.Frame f = VooQuadro.doCorpo(p);
        // No offset without a frame, without a stored offset, or in first person.
        if (f == null || f.desloc() == null || primeiraPessoa(p)) return;
        double[] d = VooQuadro.deslocNoYaw(f, Mth.m_14189_(parcial, p.f_20884_, p.f_20883_));
        pose.m_85837_(d[0], d[1], d[2]);
    }

    static boolean primeiraPessoa(Player p) {
        return p != null && p == Minecraft.m_91087_().f_91074_ && FirstPersonManager.shouldRenderFirstPerson(p);
    }

    public static boolean cameraViva() {
        return cuidaDoLocal() || VooCamera.viva(C);
    }

    public static boolean outraCamera() {
        return FightCamera.claims() || outraCameraForaDaLuta();
    }

    static boolean outraCameraPrende() {
        return FightCamera.claimsControl() || outraCameraForaDaLuta();
    }

    /** Alguma câmera de cinemática/travessia/navegação está com o controle. */
    private static boolean outraCameraForaDaLuta() {
        return TravessiaClient.ativa() || TravessiaCamera.ativa() || ChampionsCinematicClientState.isLocalCameraLocked()
                || FlowCamera.claims() || DashClashCamera.claims() || BeamClashCinematicCamera.isActive()
                || TransformationCamera.locksMouse()
                || DuelCinematicCamera.locksMouse() || ShenlongCinematic.locksMouse()
                || FusionCinematicCamera.locksMouse() || PrestigeCinematicCamera.locksMouse()
                || GalacticCinematicCamera.locksMouse()
                || CosmosNavigationClient.active();
    }

    public static boolean lenteAtiva() {
        Minecraft mc = Minecraft.m_91087_();
        // The lens applies only when the camera entity is the local player, flight or its camera
        // is still live, and no other camera claims control.
        return mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_ && cameraViva() && !outraCamera();
    }

    public static boolean rolaCamera() {
        return lenteAtiva();
    }

    public static float camRoll(float parcial) {
        // The last camera roll scaled by the user's camera intensity.
        return (float) (VooCamera.ultimo(C).roll() * intensidadeCamera());
    }

    public static boolean camRollAtivo() {
        // Stays active during flight even at zero roll, and afterwards while the last roll exceeds
        // 0.01.
        return Math.abs(VooCamera.ultimo(C).roll()) > 0.01 || cuidaDoLocal();
    }

    public static double vistaQuadroLocal(float parcial) {
        return cuidaDoLocal() && E.acro != null ? VooAcro.vistaQuadro(E.acro, parcial) : 0.0;
    }

    /** Véu da aura do boost do jogador local (1 = sem véu). */
    public static float auraVeu(Player p, float parcial) {
        Minecraft mc = Minecraft.m_91087_();
        // Only for the local player while the aura is lit solely by the boost, in first person or
        // rear third person; the hyper ramp is interpolated with parcial.
        if (p == null || p != mc.f_91074_ || !auraSoDoBoost) return 1.0F;
        CameraType tipo = mc.f_91066_.m_92176_();
        if (tipo != CameraType.FIRST_PERSON && tipo != CameraType.THIRD_PERSON_BACK) return 1.0F;
        return (float) VooConta.veu(p.f_19797_ + parcial, tIgn, tBarr, tHip, hipKAnt + (hipK - hipKAnt) * parcial);
    }

    public static float[] cometa(Player p, float parcial) {
        VooQuadro.Frame f = VooQuadro.doCorpo(p);
        return f == null ? null : f.cometa();
    }

    public static float cometaSubida(Player p, float parcial, float padrao) {
        float[] c = cometa(p, parcial);
        // The third entry of the comet values, or the fallback when there is no frame.
        return c == null ? padrao : c[2];
    }

    static boolean auraAcesa(Player p) {
        StatsData d = p == null ? null : dados(p);
        // Any of active aura, permanent aura or ki charging counts as lit.
        return d != null
                && (d.getStatus().isAuraActive() || d.getStatus().isPermanentAura() || d.getStatus().isChargingKi());
    }

    /** Pulsa a aura nos eventos que pedem. */
    private static void flare(Player p, String tipo, boolean noBoost) {
        if (!VooConta.pulsaAura(tipo, noBoost)) return;
        // The aura state is looked up with of(p) before strike.
        ChampionsAuraState.of(p);
        ChampionsAuraState.strike(p, 0.0);
    }

    static boolean auraNoBoost() {
        return ConfigManager.getCombatConfig().getFlight().showAuraWhileBoosting();
    }

    static String opcaoHiperModo() {
        return ConfigManager.getUserConfig().getVooHiperModo();
    }

    static boolean opcaoFloreios() {
        return ConfigManager.getUserConfig().getVooFloreios();
    }

    static boolean opcaoFloreiosOutros() {
        return ConfigManager.getUserConfig().getVooFloreiosOutros();
    }

    static boolean opcaoEfeitoTela() {
        return ConfigManager.getUserConfig().getVooEfeitoTela();
    }

    static boolean opcaoImpulsoCamera() {
        return ConfigManager.getUserConfig().getVooImpulsoCamera();
    }

    static boolean opcaoTremor() {
        return ConfigManager.getUserConfig().getVooTremor();
    }

    public static double intensidadeCamera() {
        return ConfigManager.getUserConfig().getVooCameraIntensidade();
    }

    static VooTela.Estado tela() {
        return TL;
    }

    static boolean buscaVoando(Player p) {
        StatsData d = dados(p);
        return d != null && d.getSkills().isSkillActive("fly") && d.getStatus().getFlightMode() == 0;
    }

    static StatsData dados(Player p) {
        return (StatsData) StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    static int nivel(StatsData data) {
        return data == null ? 0 : data.getSkills().getSkillLevel("fly");
    }

    /** Escala da velocidade de voo pelo atributo, limitada a 0.25..4. */
    static float escalaDoVoo(Player p) {
        double v = p.m_21204_().m_22171_((Attribute) EntityAttributes.FLY_SPEED.get())
                ? p.m_21133_((Attribute) EntityAttributes.FLY_SPEED.get()) : 0.0;
        if (v <= 0.0) return 1.0F;
        // e.g. an attribute of 0.7 gives 0.7 / 0.35 = 2.0; a missing or non-positive attribute
        // gives 1.0, and 0.035 gives 0.1, which is clamped up to 0.25.
        return (float) Math.max(0.25, Math.min(4.0, v / 0.35));
    }

    /** Altura até o chão (99 se não houver chão ao alcance). */
    private static double alturaDoChao(Player p) {
        Vec3 de = new Vec3(p.m_20185_(), p.m_20191_().f_82289_, p.m_20189_());
        Vec3 ate = de.m_82520_(0.0, -ALTURA_MAX, 0.0);
        HitResult hit = p.m_9236_()
                .m_45547_(new ClipContext(de, ate, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        // The ray starts at the box bottom and counts fluids, so water surfaces give a height too;
        // e.g. a hit 2.5 blocks below returns 2.5.
        return hit.m_6662_() == HitResult.Type.MISS ? 99.0 : de.f_82480_ - hit.m_82450_().f_82480_;
    }

    static double sprintDe(Player p) {
        // Builds a bare input holding only level and scale, to read the sprint top speed for any
        // player.
        VooFisica.Entrada in = new VooFisica.Entrada();
        in.nivel = nivel(dados(p));
        in.escala = escalaDoVoo(p);
        return VooFisica.maximas(in).sprint();
    }

    static VooFisica.Maximas maximasLocais() {
        return VooFisica.maximas(ultima);
    }

    static double[] arr(Vec3 v) {
        // null gives a fresh copy of zero, so the caller may write into it.
        return v == null ? ZERO.clone() : new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    private static double[] arrOuNull(Vec3 v) {
        return v != null && !(v.m_82556_() < 1e-06) ? new double[]{v.f_82479_, v.f_82480_, v.f_82481_} : null;
    }

    static Vec3 vec(double[] d) {
        return d == null ? Vec3.f_82478_ : new Vec3(d[0], d[1], d[2]);
    }

    /** Registra a falha uma vez por sessão. */
    static void falhou(RuntimeException ex) {
        // Only the first failure is logged; later ones pass silently, and limpar does not reset
        // avisouErro.
        if (avisouErro) return;
        avisouErro = true;
        LogUtil.error(Env.CLIENT, "entregas-voo: o voo do cliente falhou: {}", ex.toString());
    }

    // ============================== LIMPEZA ==============================

    private static void limpar() {
        // Clears the local flight and every remote, render, sound, HUD, dash and barrier store.
        limparLocal();
        OUTROS.clear(); CHEGOU.clear(); POUSOS.clear(); TROCAS.clear();
        VooRender.limpar(); VooSons.limpar(); VooQuadro.limpar(); VooAnim.limpar();
        VooDashCliente.limpar(); VooHud.limpar(); VooTelaPos.limpar(); VooCameraEventos.limparArranco();
        VooBarreira.limpar();
    }

    /** Zera o voo do jogador local. */
    private static void limparLocal() {
        // Beyond what fimDoVoo resets, this also rebuilds the camera and drops the screen state,
        // server reply marks, aura tracking and queued events.
        E = VooFisica.novoEstado(E);
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        recomecarCorpo(p); C = VooCamera.novaCamera();
        ultima = new VooFisica.Entrada(); fase = Fase.FORA;
        falhaNoTick = false; pousouNesteTick = false; soloDecolou = false; soloNesteTick = false; fisicaNesteTick = false;
        suspenso = false; pousado = false; movDoTick = null; vetDoTick = null;
        movAplicado = ZERO; colisaoProxima = null; noChaoProximo = false; pararNoChao = false;
        esperaDesligarAte = NUNCA;
        vooDmzAnt = false; respostaVista = null; ascensaoVista = null; respostaHiperVista = null;
        TL = null; auraSoDoBoost = false; auraAntesDoPedido = false;
        tIgn = tBarr = tHip = -1e9; hipK = hipKAnt = 0; zerarEstado = false;
        assentaLocal = null;
        EVENTOS.clear(); REDE.clear(); PROXIMOS.clear();
    }

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut event) {
        limpar();
    }

    @SubscribeEvent
    public static void aoTrocarDeCorpo(ClientPlayerNetworkEvent.Clone event) {
        // Clone events also wipe all local and remote flight state.
        limpar();
    }

}

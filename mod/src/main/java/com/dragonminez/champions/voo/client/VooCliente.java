/*
 * Client-side flight controller that runs each tick for the local player and for the other players
 * it can see. For the local player, voar builds a VooFisica input from keys, config and stats,
 * runs one physics step and stores the displacement in movDoTick. aplicar then turns that
 * displacement into real movement through mover, which steps up ledges, detects walls, ground and
 * the water surface, and feeds the results into the next step. fimDoTick runs last: it handles
 * suspension, takeoff and ground physics, then fans the tick's events out to pose, body, camera,
 * HUD, sound and network helpers. For other players it estimates flight from their last three
 * positions and from events the network listener queues. All state is static; per-tick flags and
 * the EVENTOS and REDE lists are reset in fimDoTick's finally block.
 */
package com.dragonminez.champions.voo.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.bosses.luta.CaidoCliente;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.CosmosNavigationClient;
import com.dragonminez.champions.client.DashClashCamera;
import com.dragonminez.champions.client.FlowCamera;
import com.dragonminez.champions.client.RemoteFlightVisualState;
import com.dragonminez.champions.client.TransformationCamera;
import com.dragonminez.champions.client.aura.ChampionsAuraState;
import com.dragonminez.champions.combat.it.client.CombatITClient;
import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaCamera;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.dragon.ShenlongCinematic;
import com.dragonminez.champions.duel.client.DuelCinematicCamera;
import com.dragonminez.champions.eventoaovivo.cliente.EvCamera;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.heavy.client.HeavyClient;
import com.dragonminez.champions.fight.reactions.client.ReactionsClient;
import com.dragonminez.champions.fusion.client.FusionCinematicCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticCinematicCamera;
import com.dragonminez.champions.mundo.cliente.cena.LegadoCenaCamera;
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

/// O voo do lado do cliente: lê as teclas, roda a física ([VooFisica]) e move o jogador local,
/// além de acompanhar pose, corpo, câmera e eventos dos outros jogadores que voam.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class VooCliente {

    /**
     * Holds only static members and is never instantiated.
     */
    private VooCliente() {
    }

    /// Quadro do corpo para o render: velocidade alta, pitch, roll e a rotação final.
    public record Corpo(boolean rapido, float pitch, float roll, Quaternionf rotacao) {
        /**
         * Narrows the doubles to float; q is read as x, y, z, w, the argument order of
         * Quaternionf's four-float constructor.
         */
        static Corpo de(boolean rapido, double pitch, double roll, double[] q) {
            return new Corpo(rapido, (float) pitch, (float) roll,
                    new Quaternionf((float) q[0], (float) q[1], (float) q[2], (float) q[3]));
        }
    }

    /// Corpo em pé, sem inclinação.
    private static final Corpo DE_PE = new Corpo(false, 0, 0, new Quaternionf());

    /**
     * Shared by vetAnt, movAplicado, Outro.vel and others, so it must never be written through;
     * arr(null) returns a clone for callers that need a writable array.
     */
    private static final double[] ZERO = {0, 0, 0};
    /// Ticks até desistir de uma decolagem que não saiu do chão.
    private static final int DESISTE_DECOLAGEM = 40;
    /// Ticks em que o voo fica desligado depois de terminar.
    private static final int ESPERA_DESLIGAR = 10;
    /// Ticks sem boost até a aura acesa só pelo boost apagar.
    private static final int AURA_ESQUECE = 40;
    /// Alcance da sonda que mede a altura do chão.
    private static final double ALTURA_MAX = 8.0;

    /// Relógio próprio, contado no começo de cada tick do cliente com jogador.
    static long relogio;

    /// FORA: sem voo; DECOLANDO: saindo do chão; VOANDO: a física move o jogador.
    enum Fase { FORA, DECOLANDO, VOANDO }

    /**
     * FORA moves to DECOLANDO in solo or decolarImpl, and to VOANDO in voarImpl, either from
     * DECOLANDO or straight from FORA once the post-flight wait is over; fimDoVoo always returns
     * it to FORA.
     */
    static Fase fase = Fase.FORA;
    /**
     * Physics state passed to every VooFisica call; it is replaced through VooFisica.novoEstado(E)
     * whenever flight starts or ends, so code holding an old reference no longer sees the live
     * state.
     */
    static VooFisica.Estado E = VooFisica.novoEstado();
    /**
     * Pose state built by VooPose.novaPose with the player id; recomecarCorpo rebuilds it together
     * with Cp.
     */
    static VooPose.Estado P = VooPose.novaPose(0);
    static VooCorpo.Estado Cp = VooCorpo.novoCorpo();
    /**
     * Camera state ticked in tick; limparLocal replaces it, while fimDoVoo leaves it alone so
     * camRollAtivo can still see a residual roll after landing.
     */
    static VooCamera.Estado C = VooCamera.novaCamera();
    static final VooCamera.Recuo RECUO = VooCamera.novoRecuo();
    /**
     * Created lazily in tick from the local player's id and set back to null by limparLocal, so it
     * is rebuilt for the next player.
     */
    static VooTela.Estado TL;

    /// A última entrada passada à física.
    static VooFisica.Entrada ultima = new VooFisica.Entrada();

    /**
     * fisicaNesteTick, soloNesteTick, soloDecolou, pousouNesteTick and falhaNoTick describe only
     * the current tick and are cleared in fimDoTick's finally; pousado and suspenso persist across
     * ticks until flight restarts or fimDoVoo clears them.
     */
    private static boolean fisicaNesteTick;
    private static boolean soloNesteTick;
    private static boolean soloDecolou;
    private static boolean pousouNesteTick;
    private static boolean falhaNoTick;
    private static boolean pousado;
    private static boolean suspenso;
    /**
     * A null value means there is nothing to apply; aplicar and cuidaDoMovimento both back off in
     * that case.
     */
    private static double[] movDoTick;        /// o deslocamento calculado pela física neste tick
    private static double[] movAplicado = ZERO;  /// o último deslocamento de fato aplicado
    private static double[] vetDoTick;        /// velocidade devolvida quando o voo desliga no meio do passo

    /**
     * mover writes these and the next passo reads them, so wall and ground contact reach the
     * physics one tick late; passo clears colisaoProxima once it has read it, so a wall is
     * reported only once.
     */
    private static VooFisica.Colisao colisaoProxima;
    private static boolean noChaoProximo;
    private static double[] vetAnt = ZERO;             /// velocidade do tick anterior
    private static boolean pararNoChao;
    private static long decolandoDesde;
    /**
     * The starting value lies far below any clock reading, so the wait check in voarImpl fails
     * until fimDoVoo sets a real deadline; suspender, voarEsperando and tick put it back to cancel
     * the wait.
     */
    private static long esperaDesligarAte = Long.MIN_VALUE / 4;
    /**
     * Holds whether the fly skill was active on the previous tick; voarImpl adds a DECOLAGEM event
     * only when flight starts fresh and the skill was not already active.
     */
    private static boolean vooDmzAnt;
    /**
     * Compared by identity in resposta, so each response object from VooRede reaches the physics
     * at most once.
     */
    private static VooRede.Resposta respostaVista;
    private static VooRede.RespostaAscensao ascensaoVista;
    private static VooRede.RespostaHiper respostaHiperVista;

    private static boolean auraAntesDoPedido;  /// a aura já estava acesa quando o boost foi pedido
    private static boolean auraSoDoBoost;      /// a aura acendeu só por causa do boost
    /**
     * Player tick-count stamps of the last ignition or ascension, barrier and hiper events; -1e9
     * keeps them far in the past, so VooConta.veu sees no recent event.
     */
    private static double tIgn = -1e9;
    private static double tBarr = -1e9;
    private static double tHip = -1e9;
    /**
     * hipKAnt keeps the previous tick's value so auraVeu can interpolate the ramp between ticks.
     */
    private static double hipK, hipKAnt;         /// rampa do brilho do hiper
    private static int ticksSemBoost;

    /// Eventos da física local neste tick.
    static final List<VooFisica.Evento> EVENTOS = new ArrayList<>();
    /**
     * Network requests collected during the tick from the physics, fimDoVoo and decolarImpl; tick
     * sends them through VooRede.enviar and fimDoTick clears the list.
     */
    static final List<VooFisica.Rede> REDE = new ArrayList<>();
    private static final List<VooFisica.Evento> PROXIMOS = new ArrayList<>();  /// eventos guardados para o próximo tick

    /// O último quadro do corpo ao pousar, para assentar a pose suavemente.
    static record Assenta(double[] q, double[] d, double T0, double dur) { }
    /**
     * Set by fimDoVoo when the local flight ends with settling, and cleared when a new flight or
     * takeoff begins.
     */
    static Assenta assentaLocal;

    /**
     * Copies the last body frame VooQuadro holds for the id, so later frames cannot change it; T0
     * is one tick back so settling starts from the frame already shown. Returns null when no frame
     * exists, which means no settling.
     */
    private static Assenta assentaDe(int id) {
        double[][] u = VooQuadro.ultimoCorpo(id);
        if (u == null) return null;
        return new Assenta(u[0].clone(), u[1].clone(), relogio - 1, VooConta.assentaDur(VooCorpo.angulo(u[0])));
    }

    /// O voo de outro jogador, estimado pelas posições que chegam do servidor.
    static final class Outro {
        /**
         * Keyed by entity id, matching the OUTROS map key.
         */
        final int id;
        VooPose.Estado pose;
        VooCorpo.Estado corpo = VooCorpo.novoCorpo();
        VooAcro.Acro acro;
        /**
         * Holds the previous tick's flying flag, read as buscaAntes in tickOutro to detect the end
         * of a flight.
         */
        boolean busca;
        final double[][] janela = new double[3][];  /// as posições dos últimos ticks
        /**
         * Counts positions since the last reset; a velocity is estimated only from three samples
         * onward.
         */
        int amostras;
        double[] vel = ZERO;
        double[] velAnt = ZERO;
        /**
         * Relogio deadline until which the body treats the player as against a wall; it starts far
         * in the past.
         */
        long paredeAte = Long.MIN_VALUE / 4;
        Assenta assenta;
        /**
         * Strafe value read from the remote flags while the player flies, and 0 otherwise.
         */
        int strafe;
        final VooDashCliente.Desconto dash = new VooDashCliente.Desconto();

        Outro(int id) { this.id = id; this.pose = VooPose.novaPose(id); }
    }

    /**
     * Holds only players who are flying, have pending events, or still have pose, acro or settling
     * left; outros removes the rest.
     */
    static final Map<Integer, Outro> OUTROS = new HashMap<>();
    /**
     * Filled by the network listener between ticks and drained all at once by outros.
     */
    private static final Map<Integer, List<VooFisica.Evento>> CHEGOU = new HashMap<>();

    /// Quem está tocando a animação de pouso e até quando.
    private static record Pouso(String clip, long ate) { }
    /**
     * Keyed by entity id; tick drops expired entries, and alvoDoClipe also checks the deadline in
     * case an entry outlives it within a tick.
     */
    private static final Map<Integer, Pouso> POUSOS = new HashMap<>();

    /// A transição para o clipe atual de cada jogador.
    private static record Troca(String clip, int trans, String facil) { }
    /**
     * Keyed by entity id; tick prunes ids no longer in the level every 100 ticks.
     */
    private static final Map<Integer, Troca> TROCAS = new HashMap<>();

    /**
     * limpar does not reset it, so at most one failure is logged while the class stays loaded.
     */
    private static boolean avisouErro;

    /// Em falha, devolve a velocidade recebida intacta.
    public static Vec3 voar(LocalPlayer player, int nivel, float scale, boolean travado, Vec3 velMov, boolean desligar) {
        // On failure it sets falhaNoTick and clears fisicaNesteTick, so aplicar and
        // cuidaDoMovimento back off, pousaNoChao returns true, and the caller's own velocity is
        // used for this tick.
        try {
            return voarImpl(player, nivel, scale, travado, velMov, desligar);
        } catch (RuntimeException e) {
            falhou(e);
            falhaNoTick = true;
            fisicaNesteTick = false;
            return velMov;
        }
    }

    /**
     * Returns the velocity for the caller to use: the physics velocity after one step, or the
     * incoming one during the post-flight wait.
     */
    private static Vec3 voarImpl(LocalPlayer player, int nivel, float scale, boolean travado, Vec3 velMov, boolean desligar) {
        // During the ESPERA_DESLIGAR ticks after a flight ends, physics does not run. A landed
        // player gets no horizontal speed and a vertical speed of at most -0.08, so with velMov.y
        // = 0.2 the result is (0, -0.08, 0) and with -0.3 it is (0, -0.3, 0); otherwise velMov
        // passes through unchanged.
        if (fase == Fase.FORA && relogio <= esperaDesligarAte) {
            return pousado ? new Vec3(0, Math.min(velMov.f_82480_, -0.08), 0) : velMov;
        }
        // The input is built before the phase changes, because entrada reads and may reset pending
        // requests in the current E.
        VooFisica.Entrada in = entrada(player, dados(player), nivel, scale, travado, desligar);
        // Coming from DECOLANDO keeps the state solo or decolarImpl prepared; only a start from
        // FORA rebuilds state, pose and landing data.
        if (fase != Fase.VOANDO) {
            boolean vinha = fase == Fase.DECOLANDO;
            fase = Fase.VOANDO;
            if (!vinha) {
                E = VooFisica.novoEstado(E);
                recomecarCorpo(player);
                assentaLocal = null;
                POUSOS.remove(player.m_19879_());
                if (suspenso) {  /// retoma com a velocidade que tinha
                    E.vet = arr(velMov);
                } else {
                    // A fresh start seeds the physics from the player's current motion, while a
                    // suspended flight keeps velMov as its velocity.
                    VooFisica.comecar(E, in, arr(player.m_20184_()));
                }
                pousado = false;
                suspenso = false;
                colisaoProxima = null;
                noChaoProximo = player.m_20096_();
                // Seeds the last applied displacement with the current motion, so VooFisica.pairar
                // has a previous value on the first step.
                movAplicado = arr(player.m_20184_());
                if (!vooDmzAnt && in.alturaChao < 3.0) {
                    EVENTOS.add(new VooFisica.Evento("DECOLAGEM", null, 0.35));
                }
            }
        } else {
            // While already flying, the velocity handed in each tick, passed through
            // VooSuperDash.entrega, replaces the physics velocity before the step.
            E.vet = arr(VooSuperDash.entrega(velMov));
        }
        passo(player, in);

        // When passo ended the flight, it saved the velocity in vetDoTick before fimDoVoo replaced
        // E, so that saved value is returned instead of the fresh state's.
        double[] dv = vetDoTick != null ? vetDoTick : E.vet;
        return new Vec3(dv[0], dv[1], dv[2]);
    }

    /**
     * Runs one physics step with contact data from the previous mover, then publishes events,
     * network requests, dash data and the displacement. The order matters: resposta must fill the
     * input before VooFisica.novo reads it.
     */
    private static void passo(LocalPlayer player, VooFisica.Entrada in) {
        in.colisao = colisaoProxima;
        in.noChao = noChaoProximo;
        colisaoProxima = null;
        resposta(in);

        // The forward ray cast runs only when the flourish option is on, and leaves livreFrente
        // unset otherwise.
        if (in.floreios) in.livreFrente = livreFrente(player, E.vet);

        VooFisica.Saida out = VooFisica.novo(E, in);
        VooCliente.ultima = in;
        fisicaNesteTick = true;
        vetDoTick = null;
        EVENTOS.addAll(out.eventos);
        anotarRede(out.rede, player);
        VooDashCliente.mandar(out, in);

        // An acrobatic move can turn the player; the turn is applied straight to the rotation
        // fields through virar.
        if (E.acro != null && E.acro.yawDelta != 0) {
            virar(player, (float) E.acro.yawDelta);
        }
        // When the step gives no displacement, VooFisica.pairar builds a hover movement from the
        // last applied displacement and the ground height.
        double[] mov = out.mov != null ? out.mov : VooFisica.pairar(E, in, movAplicado, in.alturaChao, player.f_19797_);
        // When the step reports that flight has switched off, the velocity is cloned first because
        // fimDoVoo replaces E; movDoTick is then nulled so aplicar does nothing this tick.
        if (VooConta.desligou(in.desligando, E.vet)) {
            vetDoTick = E.vet.clone();
            fimDoVoo(player, true);
            movDoTick = null;
            return;
        }
        movDoTick = mov;
    }

    /// Aplica o deslocamento da física somando a correção que o mundo trouxe.
    public static Vec3 aplicar(Vec3 mundo) {
        // Acts only when voar ran a physics step earlier in the same tick, because fimDoTick
        // clears fisicaNesteTick; otherwise the world movement passes through unchanged.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || fase != Fase.VOANDO || !fisicaNesteTick || movDoTick == null) return mundo;
        try {
            // The world's movement minus the physics velocity is a correction that is added to the
            // physics displacement. With movDoTick (0, 0.1, 0.5), E.vet (0, 0.1, 0.5) and mundo
            // (0.2, 0.1, 0.5), mover receives (0.2, 0.1, 0.5).
            double[] cenario = arr(mundo);
            return mover(player, new double[]{
                    movDoTick[0] + cenario[0] - E.vet[0],
                    movDoTick[1] + cenario[1] - E.vet[1],
                    movDoTick[2] + cenario[2] - E.vet[2]
            });
        } catch (RuntimeException e) {
            falhou(e);
            falhaNoTick = true;
            return mundo;
        }
    }

    /**
     * True only while a step from this tick is waiting to be applied, no failure occurred, and
     * GravityLogic has not hard-stopped flight.
     */
    public static boolean cuidaDoMovimento() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && fase == Fase.VOANDO && fisicaNesteTick && movDoTick != null
                && !falhaNoTick && !GravityLogic.isFlightHardStopped(player);
    }

    /**
     * The player argument is not read; the result is true after a landing, on a tick without
     * physics, or after a failure.
     */
    public static boolean pousaNoChao(LocalPlayer player) {
        return pousouNesteTick || !fisicaNesteTick || falhaNoTick;
    }

    /// Move a caixa do jogador com degrau, detecta batida em parede, pouso no chão e a lâmina d'água.
    private static Vec3 mover(LocalPlayer player, double[] delta) {
        Level level = player.m_9236_();
        AABB caixa = player.m_20191_();
        // Fast flight may step up to 1.05 and normal flight up to 0.6.
        double[] desejado = degrau(player, level, caixa, delta, E.rapido ? 1.05 : 0.6);
        double[] m = arr(Entity.m_198894_(player, vec(desejado), caixa, level, List.of()));
        AABB pos = caixa.m_82383_(vec(m));
        /// folhas não contam como parede
        double[] n = VooConta.normalDaBatida(desejado, m,
                !VooConta.encurtouEixo(desejado, m, 0) || !soFolhas(player, level, caixa, pos, 0, desejado),
                !VooConta.encurtouEixo(desejado, m, 2) || !soFolhas(player, level, caixa, pos, 2, desejado));
        VooFisica.Colisao colisao = null;
        if (n != null) {
            colisao = new VooFisica.Colisao(true, n, false, false, pontoDaBatida(player, pos, n));
        }
        // A probe of -0.001 from the moved box: if it cannot travel almost the full distance (more
        // than -0.00099), something is underfoot.
        double[] desce = arr(Entity.m_198894_(player, new Vec3(0, -0.001, 0), pos, level, List.of()));
        // Ground counts only when the request is not upward (at most 1e-9) and either the move
        // reached the ground or the probe was blocked.
        boolean chao = desejado[1] <= 1e-9 && (VooConta.tocouOChao(desejado, m) || desce[1] > -0.00099);
        // The water surface is searched only when not on ground and moving down; NaN means no
        // water.
        double altSup = !chao && desejado[1] < 0.0
                ? superficieDaAgua(level, player.m_20185_() + m[0], player.m_20186_() + m[1], player.m_20189_() + m[2])
                : Double.NaN;
        // Water applies when the player starts at or above the surface, allowing 1e-6, and would
        // end at or below it, so a player already underwater is not caught.
        boolean agua = !Double.isNaN(altSup)
                && player.m_20186_() >= altSup - 1e-6
                && player.m_20186_() + m[1] <= altSup;
        noChaoProximo = false;
        boolean apoiado = false;
        // Parsed as (not ground and not water) or the physics agreeing to land. Free air and
        // accepted landings take the first branch, and only ground inside it runs pousar; contact
        // the physics refuses to land on goes to the supported branch.
        if (!chao && !agua || VooFisica.pousar(E, ultima, desejado)) {
            if (chao) {
                colisaoProxima = null;
                noChaoProximo = true;
                pousar(player);
                movAplicado = m;
                return vec(VooConta.movimentoDoPouso(desejado, m));
            }
        } else {
            /// apoiado no chão ou na água sem pousar
            if (agua) {
                // On water, the vertical part is replaced by the gap to the surface and the move
                // is resolved again, so the player rides on the surface.
                desejado = new double[]{desejado[0], altSup - player.m_20186_(), desejado[2]};
                m = arr(Entity.m_198894_(player, vec(desejado), caixa, level, List.of()));
            }
            // Uses the wall contact point when there is one; otherwise the point is the player's
            // position after the resolved move.
            double[] ponto = colisao != null && colisao.ponto() != null ? colisao.ponto()
                    : new double[]{player.m_20185_() + m[0], player.m_20186_() + m[1], player.m_20189_() + m[2]};
            colisao = new VooFisica.Colisao(colisao != null && colisao.parede(),
                    colisao != null ? colisao.normal() : null, true, agua, ponto);
            noChaoProximo = true;
            apoiado = true;
        }
        colisaoProxima = colisao;
        // movAplicado stores the request rather than the resolved move, and pairar reads it on the
        // next step.
        movAplicado = desejado;
        return apoiado ? new Vec3(desejado[0], m[1], desejado[2]) : vec(desejado);
    }

    /// Tenta subir um degrau de até `cimo` quando o movimento horizontal bate em algo.
    private static double[] degrau(LocalPlayer player, Level level, AABB caixa, double[] vel, double cimo) {
        Vec3 m = Entity.m_198894_(player, vec(vel), caixa, level, List.of());
        // No step is tried when the horizontal move went through within 1e-5 on both axes.
        if (Math.abs(m.f_82479_ - vel[0]) < 1.0e-5 && Math.abs(m.f_82481_ - vel[2]) < 1.0e-5) return vel;
        Vec3 sobe = Entity.m_198894_(player, new Vec3(0, cimo, 0), caixa, level, List.of());
        // Gives up when the box cannot rise more than 0.001, for example under a low ceiling.
        if (sobe.f_82480_ <= 0.001) return vel;
        Vec3 techo = Entity.m_198894_(player, new Vec3(vel[0], 0, vel[2]), caixa.m_82383_(sobe), level, List.of());
        // Gives up when the raised move gets no farther horizontally than the plain one.
        if (techo.m_165925_() <= m.m_165925_() + 1e-6) return vel;
        Vec3 desce = Entity.m_198894_(player, new Vec3(0, -sobe.f_82480_, 0), caixa.m_82383_(sobe).m_82383_(techo), level, List.of());
        double dy = sobe.f_82480_ + desce.f_82480_;
        // The step applies only when it lifts more than the request already does, so a faster
        // climb is not slowed.
        return dy > vel[1] ? new double[]{vel[0], dy, vel[2]} : vel;
    }

    /// O ponto da batida na face da caixa oposta à normal, à meia altura do jogador.
    private static double[] pontoDaBatida(LocalPlayer player, AABB pos, double[] n) {
        // Each horizontal coordinate takes one face of the box by the sign of the normal, or its
        // centre when that component is within 1e-6 of zero.
        double fx = n[0] < -1e-6 ? pos.f_82291_ : n[0] > 1e-6 ? pos.f_82288_ : (pos.f_82288_ + pos.f_82291_) / 2;
        double fz = n[2] < -1e-6 ? pos.f_82293_ : n[2] > 1e-6 ? pos.f_82290_ : (pos.f_82290_ + pos.f_82293_) / 2;
        return new double[]{fx, pos.f_82289_ + player.m_20206_() * 0.5, fz};
    }

    /**
     * Flattens the box into six values in the order that the AABB constructor in soFolhas takes
     * back.
     */
    private static double[] caixa(AABB b) {
        return new double[]{b.f_82288_, b.f_82289_, b.f_82290_, b.f_82291_, b.f_82292_, b.f_82293_};
    }

    /// Verdadeiro quando tudo que o eixo atingiu são folhas.
    private static boolean soFolhas(LocalPlayer player, Level level, AABB caixa, AABB pos, int eixo, double[] vel) {
        // The probe is VooConta's box for the part of the move that the axis lost.
        double[] s = VooConta.sondaDoEixo(caixa(caixa), caixa(pos), eixo, vel);
        AABB sonda = new AABB(s[0], s[1], s[2], s[3], s[4], s[5]);
        CollisionContext ctx = CollisionContext.m_82750_(player);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        boolean folha = false;
        // Walks every block cell that the probe spans, including partly covered edge cells.
        for (int ix = Mth.m_14107_(sonda.f_82288_); ix <= Mth.m_14107_(sonda.f_82291_); ix++) {
            for (int iy = Mth.m_14107_(sonda.f_82289_); iy <= Mth.m_14107_(sonda.f_82292_); iy++) {
                for (int iz = Mth.m_14107_(sonda.f_82290_); iz <= Mth.m_14107_(sonda.f_82293_); iz++) {
                    mut.m_122178_(ix, iy, iz);
                    BlockState bloco = level.m_8055_(mut);
                    if (bloco.m_60795_()) continue;
                    VoxelShape forma = bloco.m_60742_(level, mut, ctx);
                    if (forma.m_83281_()) continue;
                    boolean bateu = false;
                    for (AABB p : forma.m_83299_()) {
                        // Collision boxes are relative to the block, so they are moved to the cell
                        // before testing overlap with the probe.
                        if (p.m_82386_(ix, iy, iz).m_82381_(sonda)) { bateu = true; break; }
                    }
                    if (!bateu) continue;
                    // The first hit block outside the leaves tag settles the answer as false.
                    if (!bloco.m_204336_(BlockTags.f_13035_)) return false;
                    folha = true;
                }
            }
        }
        // False as well when nothing overlapped, so a shortened axis with no block found still
        // counts as a wall.
        return folha;
    }

    /// A altura da superfície d'água perto do ponto, procurando uma célula acima e uma abaixo.
    private static double superficieDaAgua(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // Checks the cell above first, then the player's own cell, then the one below, so the
        // highest water cell wins. A hit in the cell at y 63 returns 63 plus that fluid's height
        // there.
        for (int c = 1; c >= -1; c--) {
            mut.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y) + c, Mth.m_14107_(z));
            FluidState fl = level.m_6425_(mut);
            if (!fl.m_76178_() && fl.m_205070_(FluidTags.f_13131_)) {
                return mut.m_123342_() + fl.m_76155_(level, mut);
            }
        }
        return Double.NaN;
    }

    /**
     * Emits a POUSO event sized by the landing velocity, starts the landing clip when
     * VooConta.clipeDoPouso gives one, and ends the flight. pousado must be set after fimDoVoo,
     * because fimDoVoo clears it.
     */
    private static void pousar(LocalPlayer player) {
        double forca = VooConta.forcaDoPouso(E.vet);
        EVENTOS.add(new VooFisica.Evento("POUSO", null, forca));
        String clip = VooConta.clipeDoPouso(forca);
        if (clip != null) POUSOS.put(player.m_19879_(), new Pouso(clip, relogio + VooConta.ticksDoPouso(forca)));
        pousouNesteTick = true;
        // Makes the next tick without a landing zero the horizontal motion (see tick).
        pararNoChao = true;
        fimDoVoo(player, VooConta.assentaNoPouso(forca));
        pousado = true;
    }

    /**
     * Ends local flight in every case. It asks the server to turn off boost or hiper if the
     * physics had requested them. Settling is kept only when flight was actually running, since
     * assentaDe needs a body frame from that flight. It then rebuilds the state, enters FORA and
     * starts the ESPERA_DESLIGAR wait. With relogio 500, voarImpl returns early through tick 510.
     */
    static void fimDoVoo(LocalPlayer player, boolean assenta) {
        if (E.boost.pediuHiper) REDE.add(VooFisica.Rede.HIPER_DESLIGA);
        if (E.boost.pediu) REDE.add(VooFisica.Rede.BOOST_DESLIGA);
        assentaLocal = (assenta && fase != Fase.FORA && player != null) ? assentaDe(player.m_19879_()) : null;
        E = VooFisica.novoEstado(E);
        recomecarCorpo(player);
        fase = Fase.FORA;
        esperaDesligarAte = relogio + ESPERA_DESLIGAR;
        movDoTick = null;
        suspenso = false;
        pousado = false;
    }

    /// Encerra o voo guardando a velocidade para retomá-lo depois.
    private static void suspender(LocalPlayer player) {
        fimDoVoo(player, true);
        esperaDesligarAte = Long.MIN_VALUE / 4;
        suspenso = true;
    }

    private static void recomecarCorpo(Player player) {
        // With no player, the pose is keyed to id 0.
        P = VooPose.novaPose(player == null ? 0 : player.m_19879_());
        Cp = VooCorpo.novoCorpo();
        vetAnt = ZERO;
    }

    /**
     * Adds the same turn to the yaw setter and to the previous and current rotation fields, so
     * render interpolation between them does not show a spin; FlightOrientationHandler is reset to
     * drop its own orientation.
     */
    private static void virar(LocalPlayer player, float deg) {
        player.m_146922_(player.m_146908_() + deg);
        player.f_19859_ += deg;
        player.f_20883_ += deg;
        player.f_20884_ += deg;
        player.f_20885_ += deg;
        player.f_20886_ += deg;
        FlightOrientationHandler.reset();
    }

    /// Roda a física fora do voo e decola se ela pedir.
    private static boolean solo(LocalPlayer player, boolean noChao) {
        soloNesteTick = true;
        Minecraft mc = Minecraft.m_91087_();
        StatsData data = dados(player);
        boolean travado = restrito(mc, player, data);
        VooFisica.Entrada in = entrada(player, data, nivel(data), escalaDoVoo(player), travado, false);
        // Here busca reports whether the player may fly, unlike entrada, which always sets it to
        // true.
        in.busca = podeVoar(player, data);
        in.noChao = noChao || player.m_20096_();
        in.colisao = null;
        VooFisica.Solo solo = VooFisica.solo(E, in, arr(player.m_20184_()));
        ultima = in;
        EVENTOS.addAll(solo.eventos);
        anotarRede(solo.rede, player);
        if (!solo.decolar) return false;

        fase = Fase.DECOLANDO;
        decolandoDesde = relogio;
        soloDecolou = true;
        suspenso = false;
        pousado = false;
        assentaLocal = null;
        recomecarCorpo(player);
        POUSOS.remove(player.m_19879_());
        // Tells the server that flight began, then zeros motion and f_19789_, and marks the player
        // grounded for the first step.
        NetworkHandler.sendToServer(new FlyToggleC2S(true));
        player.m_20334_(0, 0, 0);
        player.f_19789_ = 0;
        colisaoProxima = null;
        noChaoProximo = true;
        movAplicado = ZERO;
        return true;
    }

    /// Ctrl + espaço no pulo decola.
    @SubscribeEvent
    public static void aoPular(LivingEvent.LivingJumpEvent evt) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || evt.getEntity() != mc.f_91074_ || fase != Fase.FORA || soloNesteTick) return;

        if (reacaoPrende(mc.f_91074_)) return;
        VooTeclas.Leitura teclas = VooTeclas.doTick();
        if (!teclas.ctrl() || !teclas.bordaEspaco()) return;
        try {
            // Motion is zeroed a second time after a takeoff, since the jump event follows solo.
            if (solo(mc.f_91074_, true)) mc.f_91074_.m_20334_(0, 0, 0);
        } catch (RuntimeException e) {
            falhou(e);
        }
    }

    /// Passo da física enquanto decola; desiste se passar do prazo ou o jogador voltar ao chão.
    private static void voarEsperando(Minecraft mc, LocalPlayer player, StatsData data) {
        long esperado = relogio - decolandoDesde;
        // Gives up after DESISTE_DECOLAGEM ticks, on death or a flight mode other than 0, or when
        // back on the ground after 6 ticks unless an ascension acro is running. Starting at
        // relogio 100, tick 141 gives 41 and ends it; the wait is then cleared so a new takeoff
        // can start at once.
        if (data == null || esperado > DESISTE_DECOLAGEM || !player.m_6084_()
                || data.getStatus().getFlightMode() != 0
                || (esperado > 6 && player.m_20096_()
                && !(E.acro != null && "ascensao".equals(E.acro.tipo)))) {
            fimDoVoo(player, false);
            esperaDesligarAte = Long.MIN_VALUE / 4;
            return;
        }
        passo(player, entrada(player, data, nivel(data), escalaDoVoo(player), restrito(mc, player, data), false));
        if (movDoTick == null) return;
        player.m_20256_(mover(player, movDoTick));
        player.f_19789_ = 0;
    }

    /// A decolagem com boost: no chão, Ctrl e frente apertados.
    public static boolean decolarExplosivo(LocalPlayer player, StatsData data) {
        try {
            return decolarImpl(player, data);
        } catch (RuntimeException e) {
            falhou(e);
            return false;
        }
    }

    /**
     * Returns true after starting a boost takeoff.
     */
    private static boolean decolarImpl(LocalPlayer player, StatsData data) {
        Minecraft mc = Minecraft.m_91087_();
        if (player == null || data == null || !player.m_20096_() || fase != Fase.FORA) return false;

        if (reacaoPrende(player)) return false;
        // Needs the flight Ctrl and the f_92085_ key held and the f_92087_ key released.
        if (!VooTeclas.ctrlDoVoo() || !mc.f_91066_.f_92085_.m_90857_() || mc.f_91066_.f_92087_.m_90857_()) return false;
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(mc)) return false;
        if (!ConfigManager.getCombatConfig().getFlight().boostEnabled()) return false;
        if (!podeVoar(player, data) || bloqueado()) return false;

        // The old state is kept so the fresh one can be dropped when Ki is short, and nothing has
        // been sent yet at that point.
        VooFisica.Estado antes = E;
        E = VooFisica.novoEstado(E);
        VooFisica.Entrada in = entrada(player, data, nivel(data), escalaDoVoo(player), false, false);
        if (!in.kiOk) { E = antes; return false; }   /// sem Ki não decola
        NetworkHandler.sendToServer(new FlyToggleC2S(true));
        recomecarCorpo(player);
        assentaLocal = null;
        VooFisica.comecar(E, in, arr(player.m_20184_()));
        /// já sai na velocidade de boost, na direção da vista
        VooFisica.Maximas lim = VooFisica.maximas(in);
        // Overrides the velocity set by comecar with the boost maximum along yaw and pitch.
        E.vet = VooConta.vetorDaDecolagem(player.m_146908_(), player.m_146909_(), lim.boost());
        // Seeds the boost fields as if ignition happened on this physics tick, so the cooldown and
        // sustain logic count from here.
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
        // Records whether the aura was lit before the boost request, which decides auraSoDoBoost
        // on the IGNICAO event in tick.
        auraAntesDoPedido = auraAcesa(player);
        EVENTOS.add(new VooFisica.Evento("IGNICAO", VooFisica.V.norm(E.vet), 1.0));
        EVENTOS.add(new VooFisica.Evento("DECOLAGEM", null, 1.0));
        fase = Fase.DECOLANDO;
        decolandoDesde = relogio;
        suspenso = false;
        pousado = false;
        POUSOS.remove(player.m_19879_());
        colisaoProxima = null;
        noChaoProximo = true;
        // The displacement is seeded with the launch velocity, and the same velocity is put on the
        // player, so the first tick already moves.
        movAplicado = E.vet.clone();
        player.m_20334_(E.vet[0], E.vet[1], E.vet[2]);
        player.f_19789_ = 0;
        return true;
    }

    /**
     * Starts at -1 so the first entrada also clears pending requests.
     */
    private static long revisaoTeclas = -1;

    /// Monta a entrada da física com as teclas do tick, a config e o estado do jogador.
    private static VooFisica.Entrada entrada(LocalPlayer player, StatsData data, int nivel, double scale,
                                             boolean travado, boolean desligar) {
        VooFisica.Entrada in = new VooFisica.Entrada();
        /// travado ou teclas trocadas: esquece os pedidos pendentes
        if (travado || revisaoTeclas != VooTeclas.revisao()) {
            E.giro.ultimoD = E.giro.ultimoA = -999;
            E.toques = new VooFisica.Toques();
            E.freio.pedido = -999;
            E.boost.hiperPedido = -999;
            E.mem.ascPedida = -999;
            E.mem.dashPedida = -999;
            revisaoTeclas = VooTeclas.revisao();
        }
        in.bordasCtrlConfiaveis = true;
        VooTeclas.Leitura teclas = VooTeclas.doTick(travado);
        in.w = teclas.w();
        in.s = teclas.s();
        in.a = teclas.a();
        in.d = teclas.d();
        in.espaco = teclas.espaco();
        in.shift = teclas.shift();
        in.ctrl = teclas.ctrl();
        in.bordaA = teclas.bordaA();
        in.bordaD = teclas.bordaD();
        in.bordaS = teclas.bordaS();
        in.bordaW = teclas.bordaW();
        in.bordaShift = teclas.bordaShift();
        in.bordaEspaco = teclas.bordaEspaco();
        in.bordaG = teclas.bordaG();
        in.bordaCtrl = teclas.bordaCtrl();
        in.yaw = player.m_146908_();
        in.pitch = player.m_146909_();
        in.nivel = nivel;
        in.escala = scale;
        CombatConfig.ChampionsFlightConfig cfg = ConfigManager.getCombatConfig().getFlight();
        in.boostMult = cfg.boostSpeedMultiplier();
        in.superBonus = cfg.supersonicBonus();
        // Two ticks are added to the configured ignition cooldown on the client side.
        in.igRecarga = cfg.boostIgnitionCooldownTicks() + 2;
        in.giroRecarga = cfg.rollCooldownTicks();
        in.ascRecarga = VooConta.recargaAscensao(cfg.ascensionCooldownTicks());
        in.boostAtivo = cfg.boostEnabled();
        in.direcaoAntiga = false;
        in.hiperModo = VooConta.hiperModo(opcaoHiperModo(), cfg.hiperEnabled());
        in.hiperMult = cfg.hiperSpeedMultiplier();
        in.hiperTeto = cfg.hiperSpeedCap();
        in.hiperRecarga = VooRegras.recargaHiperCliente(cfg.hiperCooldownTicks());
        in.floreios = opcaoFloreios();
        in.kiOk = kiOk(player, data, cfg, teclas, in.hiperModo);
        in.desligando = desligar;
        in.bloqueado = bloqueado();
        in.busca = true;
        in.alturaChao = alturaDoChao(player);
        // The seed mixes the player id with a level clock value.
        in.semente = VooConta.semente(player.m_19879_(), player.m_9236_().m_46467_());

        VooDashCliente.preencher(in, player, data);
        return in;
    }

    /// Se o Ki atual paga o custo do próximo passo: ascensão, hiper, sustentação ou ignição.
    private static boolean kiOk(LocalPlayer player, StatsData data, CombatConfig.ChampionsFlightConfig cfg, VooTeclas.Leitura teclas, String hiperModo) {
        if (player.m_7500_() || player.m_5833_()) return true;   /// criativo e espectador não pagam
        if (data == null) return false;

        Integer base = ConfigManager.getCombatConfig().getBaselineFormDrain();
        // When the server gives no baseline form drain, 80 is used.
        double base80 = base == null ? 80.0 : base;
        int custo;
        if ((teclas.ctrl() && teclas.bordaEspaco()) || E.mem.relogio + 1L - E.mem.ascPedida <= 6L) {
            custo = VooRegras.custoAscensao(base80, cfg.ascensionKiCostPct());
        } else if (VooConta.podePedirHiper(E.boost.fase, E.boost.sup, E.boost.hiper, E.boost.hiperCarga, hiperModo)) {
            custo = VooRegras.custoPedidoHiper(VooRegras.custoIgnicaoHiper(base80, cfg.hiperIgnitionKiCostPct()),
                    VooRegras.custoSustentacaoHiper(base80, cfg.hiperSustainKiCostPct()));
        } else if (VooRegras.dentroDaRecarga(E.tick + 1L, E.boost.ultimaIgn, cfg.boostIgnitionCooldownTicks())) {
            custo = VooRegras.custoSustentacao(base80, cfg.boostSustainKiCostPct());
        } else {
            custo = VooRegras.custoIgnicao(base80, cfg.boostIgnitionKiCostPct());
        }
        return VooRegras.podePagar(data.getResources().getCurrentEnergy(), false, custo);
    }

    /// Outros sistemas que tomam o controle do jogador.
    static boolean bloqueado() {
        return TravessiaClient.ativa()
                || FightCamera.claimsControl()
                || ChampionsCinematicClientState.isLocalControlLocked()
                || FastTravelClient.ativa()
                || CombatITClient.travaDaChegada()
                || TransformacaoCamera.travaEntrada();
    }

    /// Se as teclas do voo estão travadas neste tick.
    private static boolean restrito(Minecraft mc, LocalPlayer player, StatsData data) {
        if (!ChampionsGameplayInputGuard.isGameplayInputAllowed(mc)
                || ChampionsCinematicClientState.isLocalControlLocked()
                || TransformacaoCamera.travaEntrada()
                || reacaoPrende(player)) {
            return true;
        }
        return caido()
                || data != null && (TechniqueDispatcher.isMovementRestrictedKiAttack(player, data)
                || data.getStatus().isStunned() || data.getStatus().isActionCharging());
    }

    /**
     * Any runtime error or LinkageError while asking counts as not downed, so this check never
     * stops the flight code.
     */
    private static boolean caido() {
        try {
            return CaidoCliente.travado();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Same policy as caido: an error while asking counts as not locked.
     */
    static boolean reacaoPrende(LocalPlayer player) {
        try {
            return player != null && (ReactionsClient.locksInput(player) || ReactionsClient.ownsMotion(player));
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static boolean reacaoPrendeLocal() {
        return reacaoPrende(Minecraft.m_91087_().f_91074_);
    }

    /// Vivo, personagem criado, modo de voo 0, sem atordoamento e com as skills de voo e de Ki.
    private static boolean podeVoar(LocalPlayer player, StatsData data) {
        if (data == null || !player.m_6084_() || player.m_5833_() || !data.getStatus().isHasCreatedCharacter()) return false;
        if (data.getStatus().getFlightMode() != 0 || data.getStatus().isStunned()) return false;
        Skill fly = data.getSkills().getSkill("fly");
        Skill ki = data.getSkills().getSkill("kicontrol");
        if (fly == null || fly.getLevel() <= 0 || ki == null || ki.getLevel() <= 0) return false;
        return FlightActionRules.blockedReason(data) == null;
    }

    /// Passa à física só as respostas do servidor ainda não vistas.
    private static void resposta(VooFisica.Entrada in) {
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

    /// O espaço livre à frente na direção da velocidade (`NaN` quando nada é atingido).
    private static Double livreFrente(LocalPlayer player, double[] vet) {
        double alcance = VooConta.alcanceFrente(vet);
        // Below 0.001 of range no ray is cast.
        if (alcance < 0.001) return VooConta.livreFrente(vet, Double.NaN);
        double len = VooFisica.V.len(vet);
        Vec3 olho = new Vec3(player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_());
        Vec3 fim = olho.m_82520_(vet[0] / len * alcance, vet[1] / len * alcance, vet[2] / len * alcance);
        HitResult r = player.m_9236_().m_45547_(new ClipContext(olho, fim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return VooConta.livreFrente(vet, r.m_6662_() == HitResult.Type.MISS ? Double.NaN
                : r.m_82450_().m_82554_(olho));
    }

    /**
     * A BOOST_LIGA from the physics also takes the aura snapshot, like decolarImpl does.
     */
    private static void anotarRede(List<VooFisica.Rede> out, Player player) {
        for (VooFisica.Rede rede : out) {
            REDE.add(rede);
            if (rede == VooFisica.Rede.BOOST_LIGA) auraAntesDoPedido = auraAcesa(player);
        }
    }

    @SubscribeEvent
    public static void comecoDoTick(TickEvent.ClientTickEvent evt) {
        // The clock advances only while a local player exists, so it pauses between worlds.
        if (evt.phase != TickEvent.Phase.START || Minecraft.m_91087_().f_91074_ == null) return;
        relogio += 1;
    }

    /**
     * LOWEST priority runs this after other END handlers of the client tick. Without a player or
     * level, all state is cleared; the finally block resets per-tick flags and lists even when
     * tick throws.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fimDoTick(TickEvent.ClientTickEvent evt) {
        if (evt.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) { limpar(); return; }
        try {
            tick(mc, player);
        } catch (RuntimeException e) {
            falhou(e);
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

    /**
     * Order matters: stale flights are ended or suspended first, then takeoff and ground physics
     * run, then EVENTOS holds everything for this tick before pose, camera, HUD, body, network,
     * remote players and render read it.
     */
    private static void tick(Minecraft mc, LocalPlayer player) {
        VooSuperDash.tick(mc);
        StatsData data = dados(player);
        boolean skillVoo = data != null && data.getSkills().isSkillActive("fly");
        boolean vooDmz = skillVoo && data.getStatus().getFlightMode() == 0;

        EVENTOS.addAll(0, PROXIMOS);  /// eventos guardados vêm antes dos deste tick
        PROXIMOS.clear();

        // The fly skill or mode changed while flying and no physics ran, so the flight ends with
        // settling.
        if (fase == Fase.VOANDO && !vooDmz && !fisicaNesteTick) {
            fimDoVoo(player, true);
        } else if (fase != Fase.FORA && vooDmz && !fisicaNesteTick && !falhaNoTick && !soloDecolou
                && !VooSuperDash.conduz(player)) {
            /// a física não rodou neste tick: suspende para retomar depois
            suspender(player);
        }
        // Outside the mode-0 fly skill there is no post-flight wait and nothing to resume.
        if (!vooDmz) {
            esperaDesligarAte = Long.MIN_VALUE / 4;
            suspenso = false;
            pousado = false;
        }

        VooSuperDash.conduzir(player);
        // A takeoff that voar did not step is driven here, except on the tick the ground physics
        // launched it.
        if (fase == Fase.DECOLANDO && !fisicaNesteTick && !soloDecolou) voarEsperando(mc, player, data);
        // On the takeoff tick the player is held still.
        if (soloDecolou) {
            player.m_20334_(0, 0, 0);
            player.f_19789_ = 0;
        }
        // Ground physics runs when not flying, when aoPular has not already run it, when no
        // landing happened this tick, and when the fly skill is not active in another mode.
        if (fase == Fase.FORA && !soloNesteTick && !pousouNesteTick && !vooDmzAtivoNoutroModo(data)) {
            solo(player, false);
        }
        // The tick after a landing zeros horizontal motion while keeping vertical motion, but only
        // if still FORA.
        if (pararNoChao && !pousouNesteTick) {
            pararNoChao = false;
            if (fase == Fase.FORA) player.m_20334_(0, player.m_20184_().f_82480_, 0);
        }

        boolean voando = fase != Fase.FORA;
        /// fora do voo, as respostas que chegarem já contam como vistas
        if (!voando) {
            respostaVista = VooRede.ultimaResposta();
            respostaHiperVista = VooRede.ultimaRespostaHiper();
            VooDashCliente.esquecerResposta();
        }
        // A refused ascension with reason code 1 queues SEM_KI through PROXIMOS, so it shows up on
        // the next tick's event list.
        if (VooRede.ultimaAscensao() != ascensaoVista) {
            ascensaoVista = VooRede.ultimaAscensao();
            if (ascensaoVista != null && !ascensaoVista.aceita()
                    && ascensaoVista.motivo() == 1) {
                PROXIMOS.add(new VooFisica.Evento("SEM_KI"));
            }
        }
        // Limits come from the last input, which holds on both ground and flight ticks.
        VooFisica.Maximas lim = VooFisica.maximas(ultima);

        VooDashCliente.tickLocal(player, EVENTOS);

        VooPose.tick(P, sinaisDaPose(player, voando, lim));

        VooCamera.Sinais sinais = sinaisDaCamera(voando, lim);
        VooCamera.tick(C, sinais);
        if (TL == null) TL = VooTela.novo(player.m_19879_());
        VooTela.tick(TL, sinais, voando ? E.vet.clone() : null);
        // HUD, screen post effect and camera burst are guarded together, so their failure does not
        // stop body, network and remote updates below.
        try {
            VooHud.tick(mc, player, voando, EVENTOS, lim);
            VooTelaPos.tick(voando, EVENTOS, sinais);
            VooCameraEventos.tickArranco(voando, EVENTOS);
        } catch (RuntimeException e) {
            falhou(e);
        }

        // vetAnt keeps this tick's velocity, so the body sees the change in velocity between
        // ticks.
        double[] vel = voando ? E.vet.clone() : ZERO;
        VooCorpo.Sinais csn = new VooCorpo.Sinais();
        csn.vel = vel;
        csn.velAnt = vetAnt;
        csn.eventos = new ArrayList<>(EVENTOS);
        csn.parede = voando && E.parede != null;
        VooCorpo.tick(Cp, csn);
        vetAnt = vel;

        // Dash events are left out of the event send; requests are sent as collected.
        VooRede.enviar(REDE, VooSuperDash.semOsDoDash(EVENTOS));
        // Turns off a boost or hiper request still open on VooRede once the physics no longer asks
        // for it.
        if (!E.boost.pediu && VooRede.pedindoBoost()) VooRede.boost(false);
        if (!E.boost.pediuHiper && VooRede.pedindoHiper()) VooRede.hiper(false);

        // While flying, bank and flags go out every tick. Afterwards the zeroed state is sent
        // until VooRede.estado(0, 0) returns true or 41 attempts have failed.
        if (voando) {
            VooRede.estado((float) P.bank, VooConta.flags(E.boost.fase, E.boost.sup, E.rapido,
                    E.freio.t >= 0, E.giro.t >= 0, E.strafe, E.boost.hiper));
            zerarEstado = true;
            zerarTicks = 0;
        } else if (zerarEstado && (VooRede.estado(0, 0) || ++zerarTicks > 40)) {
            /// manda o estado zerado até ser aceito, ou desiste
            zerarEstado = false;
        }

        // The aura is considered lit only by the boost when IGNICAO arrives, the aura was not lit
        // before the request, and the config shows aura while boosting.
        boolean p_boost = auraNoBoost();
        for (VooFisica.Evento e : EVENTOS) {
            if ("IGNICAO".equals(e.tipo()) || "ASCENSAO".equals(e.tipo())) {
                tIgn = player.f_19797_;
                if ("IGNICAO".equals(e.tipo())) auraSoDoBoost = !auraAntesDoPedido && p_boost;
            }
            else if ("BARREIRA".equals(e.tipo())) tBarr = player.f_19797_;
            else if ("HIPER".equals(e.tipo())) tHip = player.f_19797_;
            flare(player, e.tipo(), p_boost);
        }
        hipKAnt = hipK;
        hipK = VooConta.rampaHiper(hipK, voando && E.boost.hiper);
        // After more than AURA_ESQUECE ticks without boost, the 41st counts, the boost-only aura
        // flag is dropped.
        if (voando && VooConta.boostLigado(E.boost.fase)) ticksSemBoost = 0;
        else if (++ticksSemBoost > AURA_ESQUECE) auraSoDoBoost = false;
        VooSons.tickLocal(mc, player, voando, EVENTOS);
        vooDmzAnt = skillVoo;

        // Maps owner id to this tick's events, with the local player's only when there are any;
        // outros adds remote owners before render, barrier and super-dash code read it.
        Map<Integer, List<VooFisica.Evento>> evsPorDono = new HashMap<>();
        if (!EVENTOS.isEmpty()) evsPorDono.put(player.m_19879_(), new ArrayList<>(EVENTOS));
        outros(mc, player, evsPorDono);

        POUSOS.values().removeIf(p -> relogio >= p.ate());
        /// de tempos em tempos esquece jogadores que saíram do mundo
        if (relogio % 100L == 0) {
            TROCAS.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            VooQuadro.esquecer(id -> mc.f_91073_.m_6815_(id) == null);
        }
        VooSuperDash.eventosSemVoo(player, evsPorDono);
        VooRender.tick(mc, player, evsPorDono);
        try { VooBarreira.tick(mc, player, evsPorDono); } catch (RuntimeException e) { falhou(e); }
    }

    /**
     * Turns the body toward the aim for the local player in flight or takeoff, and for others
     * flying with the skill, when VooQuadro.dono accepts the player.
     */
    @SubscribeEvent
    public static void aoTickDoJogador(TickEvent.PlayerTickEvent evt) {
        if (evt.phase != TickEvent.Phase.END || evt.side != LogicalSide.CLIENT) return;
        Minecraft mc = Minecraft.m_91087_();
        Player player = evt.player;
        if (mc.f_91074_ == null || mc.f_91073_ == null || player == null || player.m_9236_() != mc.f_91073_) return;
        try {
            if ((player == mc.f_91074_ ? cuidaDoLocal() : buscaVoando(player)) && VooQuadro.dono(player, 1.0f)) {
                corpoSegueAMira(player);
            }
        } catch (RuntimeException e) {
            falhou(e);
        }
    }

    /// Gira o corpo em direção à mira.
    static void corpoSegueAMira(final Player player) {
        // The target is y plus the Mth-adjusted difference between the view yaw and y;
        // VooCorpo.yawDoCorpo decides how far the body moves from y toward it.
        float y = player.f_20884_;
        player.f_20883_ = (float) VooCorpo.yawDoCorpo(y,
                y + Mth.m_14175_((double) player.m_146908_() - y));
    }

    /// A skill de voo ativa num modo de voo diferente de 0.
    private static boolean vooDmzAtivoNoutroModo(StatsData data) {
        return data != null && data.getSkills().isSkillActive("fly") && data.getStatus().getFlightMode() != 0;
    }

    /**
     * The local flags tell VooPose that acro, wall, flourish and dash come straight from the
     * physics rather than from remote data; sigma and speed are 0 while not flying.
     */
    private static VooPose.Sinais sinaisDaPose(LocalPlayer player, boolean voando, VooFisica.Maximas lim) {
        VooPose.Sinais s = new VooPose.Sinais();
        s.rapido = voando && E.rapido;
        s.curva = E.curva;
        s.strafe = E.strafe;
        s.fase = E.boost.fase;
        s.sup = E.boost.sup;
        s.hiper = voando && E.boost.hiper;
        s.freio = E.freio.t >= 0;
        s.eventos = eventosDaPose(EVENTOS);
        s.pitch = player.m_146909_();
        s.sigma = voando ? VooDiretor.sigma(VooFisica.V.len(E.vet), lim.normal(), lim.boost()) : 0.0;
        s.n = (double) player.m_9236_().m_46467_();
        s.vel = voando ? VooFisica.V.len(E.vet) : 0.0;
        s.sprint = lim.sprint();
        s.boostMax = lim.boost();
        s.ticksBoost = E.boost.ticksBoost;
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

    /**
     * The events are copied because fimDoTick clears EVENTOS after the tick.
     */
    private static VooCamera.Sinais sinaisDaCamera(boolean voando, VooFisica.Maximas lim) {
        VooCamera.Sinais s = new VooCamera.Sinais();
        s.vel = voando ? VooFisica.V.len(E.vet) : 0.0;
        s.sprint = lim.sprint();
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

    /// Converte os eventos da física para os da pose.
    static List<VooPose.Evento> eventosDaPose(List<VooFisica.Evento> out) {
        // Returns an immutable empty list when there are no events.
        if (out.isEmpty()) return List.of();
        List<VooPose.Evento> pose = new ArrayList<>(out.size());
        for (VooFisica.Evento e : out) {
            pose.add(new VooPose.Evento(e.tipo(), e.acro(), e.lado(), e.modo(), e.herda(), e.floreio(), e.dur()));
        }
        return pose;
    }

    /// Atualiza o voo visto dos outros jogadores e junta os eventos que chegaram para eles.
    private static void outros(Minecraft mc, LocalPlayer player, Map<Integer, List<VooFisica.Evento>> evsPorDono) {
        Map<Integer, List<VooFisica.Evento>> pendente = new HashMap<>(CHEGOU);
        CHEGOU.clear();
        VooSuperDash.eventosRemotos(pendente, player);

        Set<Integer> vistos = new HashSet<>();
        for (AbstractClientPlayer outro : mc.f_91073_.m_6907_()) {
            if (outro == player) continue;
            int id = outro.m_19879_();
            List<VooFisica.Evento> evs = pendente.getOrDefault(id, List.of());
            boolean busca = buscaVoando(outro);
            Outro o = OUTROS.get(id);
            if (o == null && !busca && evs.isEmpty()) continue;
            if (o == null) OUTROS.put(id, o = new Outro(id));
            vistos.add(id);

            tickOutro(outro, o, busca, evs);
            if (!evs.isEmpty()) evsPorDono.put(id, new ArrayList<>(evs));

            VooPose.Estado pose = o.pose;
            // Flags, zero pose weights, no clip, bank and bank speed under 0.01, and no acro or
            // settling together mean nothing is left to animate.
            if (!busca && pose.k <= 0 && pose.kAnt <= 0 && pose.clip == null && Math.abs(pose.bank) < 0.01
                    && Math.abs(pose.bankVel) < 0.01 && o.acro == null && o.assenta == null) {
                OUTROS.remove(id);  /// parado e sem pose de voo: não precisa mais ser seguido
            }
        }
        OUTROS.keySet().retainAll(vistos);
    }

    /**
     * Estimates velocity from positions, applies network events to acro, wall, landing and
     * takeoff, then ticks pose, body, sound and aura for one remote player.
     */
    private static void tickOutro(AbstractClientPlayer outro, Outro o, boolean busca, List<VooFisica.Evento> evs) {
        int id = o.id;
        boolean buscaAntes = o.busca;
        o.busca = busca;
        double[] pos = {outro.m_20185_(), outro.m_20186_(), outro.m_20189_()};
        /// um salto grande de posição (teleporte) recomeça as amostras
        if (o.janela[0] != null && VooFisica.V.len(VooFisica.V.sub(pos, o.janela[0])) > 8.0) o.amostras = 0;
        o.janela[2] = o.janela[1];
        o.janela[1] = o.janela[0];
        o.janela[0] = pos;
        o.amostras++;
        if (o.amostras < 3) o.corpo = VooCorpo.novoCorpo();
        o.velAnt = o.vel;
        // The velocity comes from the newest and oldest samples, two ticks apart; with fewer than
        // 3 samples it is zero and the body is rebuilt.
        o.vel = o.amostras >= 3 ? VooConta.velRemota(o.janela[0], o.janela[2]) : ZERO;
        // The acro advances one tick and ends after its duration.
        if (o.acro != null && ++o.acro.t > o.acro.dur) o.acro = null;

        for (VooFisica.Evento e : evs) {
            switch (e.tipo()) {
                case "ACRO" -> o.acro = acroDeFora(e.acro(), e.lado(), e.rumo(), null);
                case "ASCENSAO_PREPARO" -> {
                    o.acro = acroDeFora("ascensao", e.lado(), null, e.herda());
                    if (o.acro != null) o.acro.chao = e.chao();
                }
                case "ASCENSAO" -> {
                    if (o.acro == null || !"ascensao".equals(o.acro.tipo)) {
                        o.acro = acroDeFora("ascensao", e.lado(), null, e.herda());
                        if (o.acro != null) o.acro.chao = e.chao();
                    }
                    VooAcro.Def def = VooAcro.def("ascensao");
                    // The ascension is pushed to at least its coil point, so a late ASCENSAO skips
                    // the windup.
                    if (o.acro != null && def != null) o.acro.t = Math.max(o.acro.t, def.coil());
                }
                case "PAREDE" -> o.paredeAte = relogio + VooConta.duracaoParede(e.modo(), e.forca());
                case "POUSO" -> {
                    // A missing force is read as 0.
                    double forca = Double.isNaN(e.forca()) ? 0.0 : e.forca();
                    if (!VooConta.assentaNoPouso(forca)) {
                        o.assenta = null;
                    } else if (o.assenta == null && buscaAntes) {
                        o.assenta = assentaDe(id);
                    }
                    o.pose = VooPose.novaPose(id);
                    o.corpo = VooCorpo.novoCorpo();
                    o.acro = null;
                    String clip = VooConta.clipeDoPouso(forca);
                    if (clip != null) POUSOS.put(id, new Pouso(clip, relogio + VooConta.ticksDoPouso(forca)));
                }
                case "DECOLAGEM" -> { POUSOS.remove(id); o.assenta = null; }
                default -> { }
            }
        }

        o.vel = o.dash.tick(o.vel, evs, outro);

        /// parou de voar sem pouso: assenta a pose a partir do último quadro
        if (buscaAntes && !busca && o.assenta == null && !POUSOS.containsKey(id)) {
            o.assenta = assentaDe(id);
            o.pose = VooPose.novaPose(id);
            o.corpo = VooCorpo.novoCorpo();
            o.acro = null;
        }

        VooRede.Remoto est = VooRede.remoto(id);
        int bits = est == null ? 0 : est.flags();
        // Boost counts when the remote state says boost or has flag 1.
        boolean boost = est != null && (est.boost() || est.tem(1));

        VooPose.Sinais sinais = new VooPose.Sinais();
        if (busca) {
            // Bits 4, 2 and 8 of the flags feed fast, supersonic (only during boost) and brake.
            sinais.rapido = RemoteFlightVisualState.isFast(id) || (bits & 4) != 0;
            sinais.bankRemoto = est == null ? 0.0 : est.bank();
            sinais.fase = boost ? "boost" : "fora";
            sinais.sup = boost && (bits & 2) != 0;
            sinais.hiper = boost && est.hiper();
            sinais.freio = (bits & 8) != 0;
            sinais.curva = VooConta.curva(o.velAnt, o.vel);
        }
        VooSuperDash.sinaisRemotos(id, sinais, busca);
        o.strafe = busca ? VooRegras.strafeDasFlags(bits) : 0;
        sinais.eventos = eventosDaPose(evs);
        sinais.pitch = outro.m_146909_();
        sinais.vel = busca ? VooFisica.V.len(o.vel) : 0.0;
        sinais.n = (double) outro.m_9236_().m_46467_();
        sinais.boostMax = 0.0;
        sinais.acroLocal = false;
        sinais.paredeLocal = false;
        sinais.floreioLocal = false;
        sinais.verFloreios = opcaoFloreiosOutros();
        VooPose.tick(o.pose, sinais);

        VooCorpo.Sinais csn = new VooCorpo.Sinais();
        csn.vel = busca ? o.vel : ZERO;
        csn.velAnt = o.velAnt;
        csn.eventos = evs;
        csn.parede = busca && relogio <= o.paredeAte;
        VooCorpo.tick(o.corpo, csn);

        VooSons.remoto(outro, evs, o.acro);

        boolean p_boost = auraNoBoost();
        for (VooFisica.Evento e : evs) flare(outro, e.tipo(), p_boost);
    }

    /// Monta o acro de outro jogador a partir de um evento da rede.
    private static VooAcro.Acro acroDeFora(String tipo, int lado, double[] rumo, VooAcro.Herda herda) {
        // Returns null for a missing or unknown type, and the callers skip it; the base falls back
        // to "rumo" and the heading is cloned.
        VooAcro.Def def = tipo == null ? null : VooAcro.def(tipo);
        if (def == null) return null;
        VooAcro.Acro a = new VooAcro.Acro(tipo, 0, def.dur(), lado);
        a.base = def.base() != null ? def.base() : "rumo";
        a.rumo0 = rumo != null ? rumo.clone() : null;
        a.herda = herda;
        return a;
    }

    /// Recebe da rede os eventos de voo dos outros jogadores.
    private static final VooRede.Ouvinte OUVINTE = new VooRede.Ouvinte() {
        // Events for the local player's own id are dropped, since the local physics already
        // produced them. Boost state 2 becomes IGNICAO and 4 becomes SEM_KI; other states are
        // ignored.
        @Override public void boost(int id, int estado, int fase, Vec3 vel) {
            if (proprio(id)) return;
            if (estado == 2) {
                chegou(id, new VooFisica.Evento("IGNICAO", arrOuNull(vel), 1.0));
            } else if (estado == 4) {
                chegou(id, new VooFisica.Evento("SEM_KI"));
            }
        }
        @Override public void evento(int id, VooEvento tipo, float forca, Vec3 vel) {
            // Event types that VooConta.deRede cannot name are dropped.
            String nome = VooConta.deRede(tipo);
            if (nome == null || proprio(id)) return;
            chegou(id, new VooFisica.Evento(nome, arrOuNull(vel), forca));
        }
        @Override public void momento(int id, VooFisica.Evento evento) {
            if (evento != null && !proprio(id)) chegou(id, evento);
        }
        @Override public void dash(int id, int direcao, int modo, int impulso, double[] vet, double[] po) {
            if (proprio(id)) return;
            VooFisica.Evento evento = VooDashCliente.aoVerDash(id, direcao, modo, impulso, vet, po);
            if (evento != null) chegou(id, evento);
        }
        // Dash answers are passed on without the own-id filter the other callbacks use.
        @Override public void dashResposta(int id, int motivo) {
            VooDashCliente.aoResponder(id, motivo);
        }
    };

    private static boolean proprio(int id) {
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        return me != null && id == me.m_19879_();
    }

    /**
     * Events are queued per id in arrival order until outros drains them.
     */
    private static void chegou(int id, VooFisica.Evento e) {
        CHEGOU.computeIfAbsent(id, k -> new ArrayList<>()).add(e);
    }

    /// Registra o ouvinte da rede no setup do cliente.
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() { }

        @SubscribeEvent
        public static void onClientSetupVooCliente(FMLClientSetupEvent evt) {
            // enqueueWork registers the listener on the main thread after parallel setup.
            evt.enqueueWork(() -> VooRede.ouvir(OUVINTE));
        }
    }

    /**
     * True while taking off as well as while flying.
     */
    public static boolean cuidaDoLocal() { return fase != Fase.FORA; }
    public static boolean rapido() { return cuidaDoLocal() && E.rapido; }
    public static boolean boostLigado() { return cuidaDoLocal() && VooConta.boostLigado(E.boost.fase); }

    public static boolean boostingLocal() {
        return cuidaDoLocal() && VooTeclas.donoDoCtrl() == VooTeclas.DonoCtrl.VOO;
    }

    /// Se o voo fica com o Ctrl: boost ligado ou alguma tecla de movimento apertada.
    static boolean vooPegaOCtrl() {
        // Not flying releases Ctrl; an active boost keeps it whatever keys are held.
        if (!cuidaDoLocal()) return false;
        if (VooConta.boostLigado(E.boost.fase)) return true;
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91066_.f_92085_.m_90857_()
                || HeavyClient.movementJump(mc.f_91074_, mc.f_91066_.f_92089_.m_90857_())
                || HeavyClient.movementSneak(mc.f_91074_, mc.f_91066_.f_92090_.m_90857_());
    }

    /// O clipe de animação do jogador; guarda a transição quando o clipe muda.
    public static String clipe(Player player) {
        if (player == null) return null;
        String novo = alvoDoClipe(player);
        Troca troque = TROCAS.get(player.m_19879_());
        if (troque == null || !Objects.equals(troque.clip(), novo)) {
            if (novo == null && troque == null) return null;
            VooPose.Estado pose = poseDe(player);
            String origem = pose == null ? null : pose.clip;
            int trans = VooConta.transicao(novo, origem, pose == null ? 4 : pose.trans);
            String facil = pose == null ? null : VooConta.facil(novo, origem, pose.interrompida);
            TROCAS.put(player.m_19879_(), new Troca(novo, novo == null ? 4 : trans, facil));
        }
        return novo;
    }

    /// O clipe de pouso enquanto dura; senão o da pose do voo.
    private static String alvoDoClipe(Player player) {
        // Landing clips take priority, then the local pose while flying, then a remote player's
        // pose while flying.
        Pouso p = POUSOS.get(player.m_19879_());
        if (p != null && relogio < p.ate()) return p.clip();
        if (player == Minecraft.m_91087_().f_91074_) return cuidaDoLocal() ? P.clip : null;
        Outro o = OUTROS.get(player.m_19879_());
        return o != null && o.busca ? o.pose.clip : null;
    }

    private static VooPose.Estado poseDe(Player player) {
        if (player == Minecraft.m_91087_().f_91074_) return P;
        Outro o = OUTROS.get(player.m_19879_());
        return o == null ? null : o.pose;
    }

    /**
     * With no recorded change, 4 is returned.
     */
    public static int transicao(Player player) {
        Troca t = player == null ? null : TROCAS.get(player.m_19879_());
        return t == null ? 4 : t.trans();
    }

    static String facil(Player player) {
        Troca t = player == null ? null : TROCAS.get(player.m_19879_());
        return t == null ? null : t.facil();
    }

    /// O quadro do corpo para o render, girado para o yaw interpolado.
    public static Corpo corpo(Player player, float ticks) {
        VooQuadro.Frame q = VooQuadro.doCorpo(player);
        if (q == null) return null;
        if (primeiraPessoa(player)) return DE_PE;
        float yaw = Mth.m_14189_(ticks, player.f_20884_, player.f_20883_);
        if (VooQuadro.noYawDoQuadro(q, yaw)) return q.corpo();
        return Corpo.de(q.rapido(), q.pitch(), q.roll(), VooQuadro.pivoNoYaw(q, yaw));
    }

    /// Desloca o modelo pelo deslocamento do quadro, fora da primeira pessoa.
    public static void deslocar(PoseStack ps, Player player, float ticks) {
        VooQuadro.Frame q = VooQuadro.doCorpo(player);
        if (q == null || q.desloc() == null || primeiraPessoa(player)) return;
        // The offset is rotated to the body yaw interpolated by partial ticks before the
        // translation.
        double[] d = VooQuadro.deslocNoYaw(q, Mth.m_14189_(ticks, player.f_20884_, player.f_20883_));
        ps.m_85837_(d[0], d[1], d[2]);
    }

    static boolean primeiraPessoa(Player player) {
        return player != null && player == Minecraft.m_91087_().f_91074_
                && FirstPersonManager.shouldRenderFirstPerson(player);
    }

    public static boolean cameraViva() { return cuidaDoLocal() || VooCamera.viva(C); }

    /// Outra câmera está ativa.
    public static boolean outraCamera() {
        // Counts any fight camera claim, while outraCameraPrende counts only a fight camera that
        // takes control.
        return FightCamera.claims() || outraCameraForaDaLuta();
    }

    static boolean outraCameraPrende() {
        return FightCamera.claimsControl() || outraCameraForaDaLuta();
    }

    private static boolean outraCameraForaDaLuta() {
        return EvCamera.ativa()
                || TravessiaClient.ativa()
                || TravessiaCamera.ativa()
                || FastTravelClient.ativa()
                || ChampionsCinematicClientState.isLocalCameraLocked()
                || FlowCamera.claims()
                || DashClashCamera.claims()
                || BeamClashCinematicCamera.isActive()
                || TransformationCamera.locksMouse()
                || DuelCinematicCamera.locksMouse()
                || ShenlongCinematic.locksMouse()
                || FusionCinematicCamera.locksMouse()
                || PrestigeCinematicCamera.locksMouse()
                || LegadoCenaCamera.locksMouse()
                || GalacticCinematicCamera.locksMouse()
                || CosmosNavigationClient.active();
    }

    /// A câmera do voo vale: vista do próprio jogador, câmera viva e nenhuma outra ativa.
    public static boolean lenteAtiva() {
        Minecraft mc = Minecraft.m_91087_();
        // Also needs the camera entity to be the local player.
        return mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_ && cameraViva() && !outraCamera();
    }

    public static boolean rolaCamera() { return lenteAtiva(); }

    public static float camRoll(float ticks) {
        // Scales the last camera roll by the user's camera intensity.
        float roll = (float) (VooCamera.ultimo(C).roll() * intensidadeCamera());
        return roll;
    }

    /**
     * Stays true after landing while any roll over 0.01 remains.
     */
    public static boolean camRollAtivo() { return Math.abs(VooCamera.ultimo(C).roll()) > 0.01 || cuidaDoLocal(); }

    public static double vistaQuadroLocal(float ticks) {
        return cuidaDoLocal() && E.acro != null ? VooAcro.vistaQuadro(E.acro, ticks) : 0.0;
    }

    /// A opacidade da aura acesa só pelo boost no jogador local, nas câmeras de primeira e terceira pessoa de trás.
    public static float auraVeu(Player pl, float ticks) {
        Minecraft mc = Minecraft.m_91087_();
        if (pl == null || pl != mc.f_91074_ || !auraSoDoBoost) return 1.0f;
        CameraType ct = mc.f_91066_.m_92176_();
        if (ct != CameraType.FIRST_PERSON && ct != CameraType.THIRD_PERSON_BACK) return 1.0f;
        float c = (float) VooConta.veu(pl.f_19797_ + ticks, tIgn, tBarr, tHip, hipKAnt + (hipK - hipKAnt) * ticks);
        return c;
    }

    public static float[] cometa(Player player, float ticks) {
        VooQuadro.Frame q = VooQuadro.doCorpo(player);
        return q == null ? null : q.cometa();
    }
    /**
     * The third value of the frame's comet data, or cosca when there is no frame.
     */
    public static float cometaSubida(Player player, float ticks, float cosca) {
        float[] c = cometa(player, ticks);
        return c == null ? cosca : c[2];
    }

    static boolean auraAcesa(Player player) {
        StatsData data = player == null ? null : dados(player);
        return data != null && (data.getStatus().isAuraActive() || data.getStatus().isPermanentAura() || data.getStatus().isChargingKi());
    }

    /// Pulsa a aura do jogador nos eventos que pedem.
    private static void flare(Player player, String tipo, boolean boost) {
        // Only event types that VooConta.pulsaAura accepts strike the aura.
        if (!VooConta.pulsaAura(tipo, boost)) return;
        ChampionsAuraState.of(player);
        ChampionsAuraState.strike(player, 0.0);
    }

    static boolean auraNoBoost() { return ConfigManager.getCombatConfig().getFlight().showAuraWhileBoosting(); }

    static String opcaoHiperModo() { return ConfigManager.getUserConfig().getVooHiperModo(); }
    static boolean opcaoFloreios() { return ConfigManager.getUserConfig().getVooFloreios(); }
    static boolean opcaoFloreiosOutros() { return ConfigManager.getUserConfig().getVooFloreiosOutros(); }
    static boolean opcaoEfeitoTela() { return ConfigManager.getUserConfig().getVooEfeitoTela(); }
    static boolean opcaoImpulsoCamera() { return ConfigManager.getUserConfig().getVooImpulsoCamera(); }
    static boolean opcaoTremor() { return ConfigManager.getUserConfig().getVooTremor(); }
    public static double intensidadeCamera() { return ConfigManager.getUserConfig().getVooCameraIntensidade(); }

    static VooTela.Estado tela() { return TL; }

    /// A skill de voo ativa no modo de voo 0.
    static boolean buscaVoando(Player player) {
        StatsData data = dados(player);
        return data != null && data.getSkills().isSkillActive("fly") && data.getStatus().getFlightMode() == 0;
    }

    static StatsData dados(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    static int nivel(StatsData data) {
        return data == null ? 0 : data.getSkills().getSkillLevel("fly");
    }

    /// A escala de velocidade do atributo de voo, relativa a 0,35 e limitada entre 0,25 e 4.
    static float escalaDoVoo(Player player) {
        // A missing attribute counts as 0.
        double velocidade = player.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get())
                ? player.m_21133_(EntityAttributes.FLY_SPEED.get()) : 0.0;
        if (velocidade <= 0.0) return 1.0f;
        // 0.7 gives 2.0; 0.05 gives about 0.14, raised to 0.25; 2.0 gives about 5.7, capped at 4;
        // 0 or below gives 1.
        return (float) Math.max(0.25, Math.min(4.0, velocidade / 0.35));
    }

    /// A distância até o chão abaixo dos pés, ou 99 se nada for atingido.
    private static double alturaDoChao(Player player) {
        // The ray starts at the box bottom, reaches ALTURA_MAX down, and any fluid stops it, so
        // water counts as ground; a hit 2.5 below returns 2.5.
        Vec3 origem = new Vec3(player.m_20185_(), player.m_20191_().f_82289_, player.m_20189_());
        Vec3 baixo = origem.m_82520_(0, -ALTURA_MAX, 0);
        HitResult r = player.m_9236_().m_45547_(new ClipContext(origem, baixo,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
        return r.m_6662_() == HitResult.Type.MISS ? 99.0 : origem.f_82480_ - r.m_82450_().f_82480_;
    }

    static double sprintDe(Player player) {
        // Only level and scale are set, which is enough for the physics limits.
        VooFisica.Entrada in = new VooFisica.Entrada();
        in.nivel = nivel(dados(player));
        in.escala = escalaDoVoo(player);
        return VooFisica.maximas(in).sprint();
    }

    static VooFisica.Maximas maximasLocais() {
        return VooFisica.maximas(ultima);
    }

    static double[] arr(Vec3 v) {
        // A null vector gives a fresh zero array, so callers may write into it.
        return v == null ? ZERO.clone() : new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    /// `null` para vetores ausentes ou quase nulos.
    private static double[] arrOuNull(Vec3 v) {
        // The threshold on the vector's length measure is 1e-6.
        return v == null || v.m_82556_() < 1.0e-6 ? null : arr(v);
    }

    static Vec3 vec(double[] v) {
        return v == null ? Vec3.f_82478_ : new Vec3(v[0], v[1], v[2]);
    }

    /**
     * Set each flying tick to send the zeroed state once flight ends; zerarTicks counts the
     * attempts.
     */
    private static boolean zerarEstado;
    private static int zerarTicks;

    /// Registra só a primeira falha.
    static void falhou(RuntimeException e) {
        if (avisouErro) return;
        avisouErro = true;
        // Logs only the exception's toString, with no stack trace.
        LogUtil.error(Env.CLIENT, "entregas-voo: o voo do cliente falhou: {}", e.toString());
    }

    /**
     * Resets the local flight to a fresh FORA state with empty lists; relogio, avisouErro and
     * remote tracking are left as they are.
     */
    private static void limparLocal() {
        E = VooFisica.novoEstado(E);
        recomecarCorpo(Minecraft.m_91087_().f_91074_);
        C = VooCamera.novaCamera();
        ultima = new VooFisica.Entrada();
        fase = Fase.FORA;
        falhaNoTick = false;
        pousouNesteTick = false;
        soloDecolou = false;
        soloNesteTick = false;
        fisicaNesteTick = false;
        suspenso = false;
        pousado = false;
        movDoTick = null;
        vetDoTick = null;
        movAplicado = ZERO;
        colisaoProxima = null;
        noChaoProximo = false;
        pararNoChao = false;
        esperaDesligarAte = Long.MIN_VALUE / 4;
        vooDmzAnt = false;
        respostaVista = null;
        ascensaoVista = null;
        respostaHiperVista = null;
        TL = null;
        auraSoDoBoost = false;
        auraAntesDoPedido = false;
        tHip = tBarr = tIgn = -1e9;
        hipKAnt = hipK = 0;
        zerarEstado = false;
        assentaLocal = null;
        EVENTOS.clear();
        REDE.clear();
        PROXIMOS.clear();
    }

    /**
     * Clears local and remote state and every helper's caches, for a new world or player.
     */
    private static void limpar() {
        limparLocal();
        OUTROS.clear();
        CHEGOU.clear();
        POUSOS.clear();
        TROCAS.clear();
        VooRender.limpar();
        VooSons.limpar();
        VooQuadro.limpar();
        VooAnim.limpar();
        VooDashCliente.limpar();
        VooHud.limpar();
        VooTelaPos.limpar();
        VooCameraEventos.limparArranco();
        VooBarreira.limpar();
    }

    @SubscribeEvent
    public static void aoSair(ClientPlayerNetworkEvent.LoggingOut evt) {
        // Logging out drops all flight state, so nothing carries into the next world.
        limpar();
    }

    @SubscribeEvent
    public static void aoTrocarDeCorpo(ClientPlayerNetworkEvent.Clone evt) {
        // Runs when the client player entity is replaced, so state keyed to the old entity is
        // dropped.
        limpar();
    }
}

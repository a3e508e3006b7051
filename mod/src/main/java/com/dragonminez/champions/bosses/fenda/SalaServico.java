/*
 * Runs the server side of the universal boss room. When an event reaches ABERTURA, eligible
 * players in the rift ring are pulled into per-front instances of the rift dimension after a timed
 * trip. Afterwards the class tracks their lives, turns their deaths into falls, keeps the portal
 * queue and takes them back out. All state sits in static maps keyed by event id (SALAS) and by
 * player UUID (DO_JOGADOR and the timer maps), shared by the Forge handlers, the boss phase
 * listener and the server tick. The END-phase tick runs the logins, flight reassertion, queued
 * exits and arrivals, a void sweep every 250 ms and a longer sweep every second. Phase changes
 * call puxar, schedule the close after a victory, or call encerrar, which queues the exits that
 * must drain before fechar destroys the instances. Guard handlers cancel damage, block edits,
 * explosions, item tosses, fusions, commands and cosmos travel for room members.
 */
package com.dragonminez.champions.bosses.fenda;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.api.cosmos.CosmosBodyTravelEvent;
import com.dragonminez.champions.api.cosmos.CosmosFastTravelEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.comum.PesoRegras;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.bosses.luta.ContaServidor;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.luta.EstadoCaido;
import com.dragonminez.champions.bosses.luta.ExtensaoCaido;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EncontroDriver;
import com.dragonminez.champions.bosses.servidor.EventoBoss;
import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosBodyKind;
import com.dragonminez.champions.cosmos.PlanetVisualGenerator;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceContext;
import com.dragonminez.champions.instance.ChampionsInstanceMode;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.musica.MusicaCombate;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.champions.treinamentomental.api.TreinoMentalEvento;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.FusionLogic;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sala do boss universal: a puxada para a dimensão da fenda, as frentes instanciadas, as vidas,
 * a queda, a fila do portal e a volta para fora.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SalaServico {

    /**
     * Holds only static members and is never instantiated; the Forge annotation registers the
     * static handlers.
     */
    private SalaServico() {
    }

    static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses/Sala");

    /**
     * Key of the rift dimension, compared with == against the player's and the level's key
     * throughout the class. It must name the same dimension as DIM_TEXTO, which is the text form
     * of the same id.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> DIMENSAO =
            net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation("dragonminez", "fenda"));

    /**
     * Text form of DIMENSAO, used as the dimension of every front instance created in abrirFrente
     * and as the dim field of most effect messages.
     */
    public static final String DIM_TEXTO = "dragonminez:fenda";

    /**
     * Effect names carried in the fx field of each BossFxVisao sent on channel 3. Changing one
     * changes what the client receives for that moment of the trip or fight.
     */
    public static final String FX_ENTRADA = "sala_entrada";
    public static final String FX_CHEGOU = "sala_chegou";
    public static final String FX_SAIU = "sala_saiu";
    public static final String FX_CANCELA = "sala_cancela";
    public static final String FX_VIDA = "sala_vida";
    public static final String FX_SEM_VIDAS = "sala_sem_vidas";
    public static final String FX_FILA = "sala_fila";
    public static final String FX_VOLTA = "sala_volta";
    public static final String FX_VIAGEM = "sala_viagem";
    /** Quanto a volta espera o fecho no cliente antes do teleporte, quando a sala encerra. */
    public static final long VOLTA_FECHA_MS = 450L;

    /**
     * Per player, the time in agora() milliseconds from which the exit may happen. avisarVolta
     * sets it, and a present key also stops a second notice. levar removes it on success and
     * logout removes it too. passoSaidas re-queues the exit while agora() is still below it.
     */
    private static final Map<UUID, Long> VOLTA_DESDE = new HashMap<>();
    public static final String FX_FRACO = "sala_fraco";
    public static final String FX_DERROTA = "sala_derrota";
    public static final String FX_FENDA_DENTRO = "sala_fenda";
    public static final String FX_PALCO = "sala_palco";
    public static final String FX_REVELA = "sala_revela";

    /**
     * Default trip lengths, in ms, for pulled and for late players. The config keys entradaSeg and
     * entradaCurtaSeg override them in seconds, so 7.9 becomes 7900 through segundos.
     */
    public static final long ENTRADA_PADRAO_MS = 7_900L;
    public static final long ENTRADA_CURTA_PADRAO_MS = 2_400L;
    /**
     * Fallback command roots blocked for room members when the config has no comandosBloqueados
     * array. They are matched against the lowercased root with any namespace prefix removed.
     */
    private static final List<String> COMANDOS_PADRAO = List.of(
            "spawn", "home", "homes", "sethome", "tpa", "tpahere", "tpaccept", "tpyes",
            "warp", "warps", "setwarp", "back", "rtp", "wild", "tp", "teleport", "lobby", "hub");

    // ---------------- estado por sala ----------------

    private static final class Sala {

        /**
         * One room per event id, created lazily by sala(ev) and removed by fechar. Besides the
         * member logic, it holds the per-front spawn, arrival and reveal bookkeeping and the
         * timers for defeat, delayed close and grouped notices.
         */
        final EventoBoss ev;
        /**
         * Owns the members, fronts, lives and portal queue; every change of a member's state in
         * this class goes through it.
         */
        final SalaLogica logica;
        /** Frentes cuja revelação ainda não foi tocada. */
        final Set<Integer> chegadaPendente = new java.util.LinkedHashSet<>();
        /**
         * Per front, true once a body spawn was tried and kept, false when corpoQueFaltou must try
         * again. tentativasCorpo counts the tries against CORPO_TENTATIVAS.
         */
        final Map<Integer, Boolean> corpoNasceu = new HashMap<>();
        final Map<Integer, Integer> tentativasCorpo = new HashMap<>();
        /**
         * One SalaChegada per front, created on the first arrival by chegadaDe. passoChegadas
         * reads it to decide when the reveal plays and when arrival protection starts.
         */
        final Map<Integer, SalaChegada> chegadas = new HashMap<>();
        /**
         * Set once by encerrar and never cleared. It blocks new entries, arrivals and queue
         * handling. Once no Saida refers to the room, passoChegadas or passoSaidas calls fechar.
         */
        boolean encerrando;

        final VitoriaCena vitoria = new VitoriaCena();

        /**
         * Time in BossesServico.agoraMs at which the tick calls encerrar; 0 means no delayed close
         * is scheduled.
         */
        long encerrarEm;

        /**
         * BossesServico.agoraMs when the GOLPE_CONJUNTO phase began. registrarVitoria uses it to
         * place the start of the golpe scene when no rising edge was seen.
         */
        long golpeFaseMs;

        /**
         * Value of emCena(ev) on the previous tick, so the tick can detect the moment the public
         * scene starts and call golpeComecou once.
         */
        boolean golpeEmAntes;

        /** A luta tem regras de peso. */
        boolean peso;

        /**
         * 0 when no defeat is scheduled, a future agora() time once derrota scheduled it, and -1
         * once executarDerrota ran. The tick only acts on values above 0, and derrota refuses any
         * non-zero value, so a defeat happens at most once.
         */
        long derrotaEm;

        String derrotaMotivo = "";

        /** Avisos de devolução são juntados em janelas de alguns segundos. */
        long avisoDevolveMs;

        /**
         * Sum of the fractions returned by ContaServidor.vidaPerdida since the last notice; it is
         * shown multiplied by 100 with one decimal.
         */
        double devolveJunto;

        /**
         * Falls grouped into the pending notice; 1 chooses the singular key and more chooses the
         * plural one.
         */
        int quedasJuntas;

        /**
         * The rules are fixed when the room is built, so config edits apply only to rooms created
         * afterwards.
         */
        Sala(EventoBoss ev, SalaLogica.Regras regras) {
            this.ev = ev;
            this.logica = new SalaLogica(regras);
        }
    }

    /**
     * One pending exit for passoSaidas. sala is non-null only for exits queued by encerrar, and
     * those entries keep fechar waiting through semSaidaPendente.
     */
    private record Saida(UUID id, EventoBoss ev, Sala sala) { }

    // ---------------- estado global ----------------

    private static final Map<String, Sala> SALAS = new LinkedHashMap<>();

    /**
     * Maps both members and queued players to their room. fechar removes every entry pointing at
     * the closed room, and many handlers use isEmpty as a cheap early exit.
     */
    private static final Map<UUID, Sala> DO_JOGADOR = new HashMap<>();

    /**
     * Deadline per player until which passoVoo reasserts flight on every tick; entries drop when
     * it passes or the player is offline.
     */
    private static final Map<UUID, Long> VOO_ATE = new HashMap<>();

    /** Janela sem dano logo depois de sair da sala. */
    private static final Map<UUID, Long> SEGURO_ATE = new HashMap<>();

    /**
     * FIFO of exits handled by passoSaidas. Entries may be re-queued at the tail while the client
     * closes its effect or when the teleport fails.
     */
    private static final Deque<Saida> SAIDAS = new ArrayDeque<>();

    /** Logins atendidos no tique seguinte. */
    private static final Set<UUID> LOGIN = new HashSet<>();

    /**
     * Makes instalar run once per JVM, so a second server start does not register the listener and
     * blockers twice.
     */
    private static boolean instalado;

    /**
     * Log-once flags for the missing Leviatã floor and for a low orbit; limparMemoria resets them
     * on each server start and stop.
     */
    private static boolean avisouPiso;

    private static boolean avisouOrbita;

    /**
     * Keys of the form bossfight id/scene that already logged a duration warning; limparMemoria
     * does not clear them.
     */
    private static final Set<String> AVISOS_DE_CENA = new HashSet<>();
    /**
     * Next agora() time for segundo; the tick advances it in steps of 1000 ms.
     */
    private static long proximoSegundoMs;
    /**
     * Next agora() time for passoVazio; the tick advances it in steps of 250 ms.
     */
    private static long proximoVazioMs;

    // ---------------- ouvintes e guardas ----------------

    private static final BossFaseOuvinte OUVINTE = SalaServico::aoMudarFase;

    /** Só quem luta na mesma frente da mesma sala pode levantar um caído. */
    private static final ExtensaoCaido CAIDO = new ExtensaoCaido() {
        // Both players must map to the very same Sala object. The lifter must be fighting, and
        // both must stand on the same front. With the feature key off, or a null player, nobody
        // can be lifted.
        @Override
        public boolean podeLevantar(ServerPlayer levantador, ServerPlayer caido) {
            if (!BossesChave.ligada() || levantador == null || caido == null) {
                return false;
            }
            Sala sala = DO_JOGADOR.get(caido.m_20148_());
            if (sala == null || sala != DO_JOGADOR.get(levantador.m_20148_())) {
                return false;
            }
            SalaLogica.Membro lev = sala.logica.membro(levantador.m_20148_());
            SalaLogica.Membro cai = sala.logica.membro(caido.m_20148_());
            return lev != null && cai != null && lev.lutando()
                    && lev.frente == cai.frente;
        }

        // Runs when the downed state times out; fimDoCaido turns the logic's end-of-fall result
        // into a life loss, a wait or no lives left.
        @Override
        public void aoTerminar(ServerPlayer jogador) {
            SalaServico.fimDoCaido(jogador);
        }

        // Called after the lift itself; levantado confirms it with the logic before crediting the
        // lifter.
        @Override
        public void aoLevantar(ServerPlayer levantador, ServerPlayer caido) {
            SalaServico.levantado(levantador, caido);
        }
    };

    /**
     * Upper bound on spawn tries per front. The first try comes from abrirFrente and retries come
     * from corpoQueFaltou in the once-per-second sweep, so the limit spans roughly that many
     * seconds.
     */
    static final int CORPO_TENTATIVAS = 30;

    /**
     * Null when there is no server or the rift dimension is not loaded; callers use null to mean
     * the room cannot work.
     */
    public static ServerLevel nivel(MinecraftServer servidor) {
        return servidor == null ? null : servidor.m_129880_(DIMENSAO);
    }

    public static boolean pronta(MinecraftServer servidor) {
        return BossesChave.ligada() && nivel(servidor) != null && AbismoMapa.pronta(servidor);
    }

    // ---------------- entrar ----------------

    /**
     * Coloca o jogador na fila ou a caminho da sala. Devolve {@code true} quando a viagem começou
     * ou o jogador já estava na sala.
     */
    public static boolean entrar(ServerPlayer jogador, EventoBoss ev, boolean tardio) {
        // Refuses when the feature is off, the event is not UNIVERSAL, or the dimension or map is
        // not ready, so callers can test the result without checking these first.
        if (!BossesChave.ligada() || jogador == null || ev == null
                || ev.categoria != BossCategoria.UNIVERSAL
                || nivel(jogador.f_8924_) == null || !AbismoMapa.pronta(jogador.f_8924_)) {
            return false;
        }
        // A late entry needs a phase whose entradaAberta is true, while the normal pull is only
        // allowed during ABERTURA itself.
        if (tardio ? !ev.fase.entradaAberta() : ev.fase != BossFase.ABERTURA) {
            return false;
        }
        // With avisar set, a refused player also gets the reason as an action-bar message.
        if (!elegivel(jogador, true)) {
            return false;
        }
        // Creates the room if needed. A room that is closing accepts nobody, even before fechar
        // removes it.
        Sala sala = sala(ev);
        if (sala.encerrando) {
            return false;
        }

        // Any state other than FORA means already on the way, inside or queued as a member. The
        // call then returns true without starting a second trip, while FORA members may enter
        // again.
        SalaLogica.Membro existente = sala.logica.membro(jogador.m_20148_());
        if (existente != null && existente.estado != SalaLogica.Estado.FORA) {
            return true;
        }

        long agora = agora();
        // Arrival time: at agora 1000 with the default 7.9 s trip, chegaEm is 8900, and a late
        // entry with 2.4 s gets 3400.
        long chegaEm = agora + (tardio ? entradaCurtaMs() : entradaMs());
        int frente = sala.logica.entrarTardio(
                jogador.m_20148_(), grupo(jogador), agora, chegaEm);
        // -2 is an outright refusal from the logic; nothing is registered here.
        if (frente == -2) {
            return false;
        }
        if (frente == -1) {
            // Sem vaga: fica na fila do portal.
            DO_JOGADOR.put(jogador.m_20148_(), sala);
            avisoFila(jogador, sala);
            return false;
        }

        // If the front's instance cannot be created, the membership just made is undone with saiu
        // so the player is not left on the way to nothing.
        SalaLogica.Membro membro = sala.logica.membro(jogador.m_20148_());
        if (abrirFrente(sala, frente) == null) {
            sala.logica.saiu(jogador.m_20148_(), agora);
            return false;
        }
        // Saves the return anchor, ends any fusion, turns on flight and tells the client the trip
        // lasts until membro.chegaMs.
        comecarEntrada(sala, jogador, membro, tardio, agora);
        return true;
    }

    /**
     * Requires both a membership that counts as inside the room and being in the rift dimension at
     * this moment; either alone gives false.
     */
    public static boolean dentro(ServerPlayer jogador) {
        if (jogador == null || !BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return false;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        return membro != null && membro.naSala()
                && jogador.m_9236_().m_46472_() == DIMENSAO;
    }

    /** Sai da sala sem cair: cancela a viagem ou leva o jogador para fora. */
    public static void sair(ServerPlayer jogador) {
        // Does nothing for players with no membership; queued-only players are not affected here.
        if (!BossesChave.ligada() || jogador == null) {
            return;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null) {
            return;
        }
        long agora = agora();
        // During the trip nothing has moved the player yet, so clearing the anchor and telling the
        // client to cancel is enough.
        if (membro.estado == SalaLogica.Estado.A_CAMINHO) {
            sala.logica.saiu(jogador.m_20148_(), agora);
            SalaAncora.limpar(jogador.getPersistentData());
            enviarFx(jogador, sala.ev, FX_CANCELA, "", agora, 0L);
            return;
        }
        if (!membro.naSala()) {
            return;
        }
        // Leaves in the logic first, then reports the lives kept, drops the player from the fronts
        // and arrival trackers, and teleports out.
        sala.logica.saiu(jogador.m_20148_(), agora);
        ContaServidor.vidas(sala.ev, jogador, membro.vidas);
        tirarDaFrente(sala, jogador.m_20148_());
        // If the teleport fails, the exit is retried by passoSaidas; sala is null so this entry
        // never holds back a closing room.
        if (!levar(jogador, sala.ev)) {
            SAIDAS.add(new Saida(jogador.m_20148_(), sala.ev, null));
        }
    }

    /**
     * A null event gives the id built from an empty event id, so callers get a string rather than
     * an exception.
     */
    public static String instanciaId(EventoBoss ev, int frente) {
        return SalaLogica.instanciaId(ev == null ? "" : ev.id, frente);
    }

    /**
     * The event of the player's room, or null when the player has no membership or the member is
     * FORA. Queued members still return their event.
     */
    public static EventoBoss evento(ServerPlayer jogador) {
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return null;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        return membro == null || membro.estado == SalaLogica.Estado.FORA ? null : sala.ev;
    }

    /**
     * -1 marks no membership, which differs from 0 lives left.
     */
    public static int vidas(ServerPlayer jogador) {
        SalaLogica.Membro membro = membro(jogador);
        return membro == null ? -1 : membro.vidas;
    }

    /**
     * -1 both for no membership and for members already outside.
     */
    public static int frente(ServerPlayer jogador) {
        SalaLogica.Membro membro = membro(jogador);
        return membro == null || membro.estado == SalaLogica.Estado.FORA ? -1 : membro.frente;
    }

    /**
     * A member who counts as fighting still returns false while the front's arrival still treats
     * them as arriving, so the reveal is not cut short by combat.
     */
    public static boolean lutando(ServerPlayer jogador) {
        SalaLogica.Membro membro = membro(jogador);
        return membro != null && membro.lutando() && !chegando(jogador, membro);
    }

    public static boolean chegando(ServerPlayer jogador) {
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return false;
        }
        return chegando(jogador, membro(jogador));
    }

    /**
     * True only for members inside the room whose front has an arrival tracker that still holds
     * them as arriving at agora().
     */
    private static boolean chegando(ServerPlayer jogador, SalaLogica.Membro membro) {
        if (membro == null || !membro.naSala()) {
            return false;
        }
        Sala sala = DO_JOGADOR.get(membro.id);
        SalaChegada chegada = sala == null ? null : sala.chegadas.get(membro.frente);
        return chegada != null && chegada.chegando(membro.id, agora());
    }

    /**
     * 0 until the front's reveal has played or when the room or front has no arrival tracker.
     */
    public static long revelacaoMs(EventoBoss ev, int frente) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        SalaChegada chegada = sala == null ? null : sala.chegadas.get(frente);
        return chegada == null ? 0L : chegada.revelaMs();
    }

    /**
     * Returns 0 whenever revelaMs is 0, so callers never see an end without a start.
     */
    public static long revelacaoFimMs(EventoBoss ev, int frente) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        SalaChegada chegada = sala == null ? null : sala.chegadas.get(frente);
        return chegada == null || chegada.revelaMs() == 0 ? 0L : chegada.revelaFimMs();
    }

    /**
     * False when the room or front has no arrival tracker yet.
     */
    public static boolean salaEsperando(EventoBoss ev, int frente) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        SalaChegada chegada = sala == null ? null : sala.chegadas.get(frente);
        return chegada != null && chegada.esperando();
    }

    /**
     * Builds the tracker with rules read from config at that moment, so a change affects only
     * fronts opened later.
     */
    private static SalaChegada chegadaDe(Sala sala, int frente) {
        return sala.chegadas.computeIfAbsent(frente, f -> new SalaChegada(regrasDaChegada()));
    }

    /**
     * Each duration is read in seconds, defaulting to the rule's own value; a default of 3000 ms
     * goes in as 3.0 and comes back as 3000.
     */
    private static SalaChegada.Regras regrasDaChegada() {
        SalaChegada.Regras regras = new SalaChegada.Regras();
        regras.veuMaxMs = segundos("chegadaVeuMaxSeg", regras.veuMaxMs / 1000.0);
        regras.planoMs = segundos("chegadaPlanoSeg", regras.planoMs / 1000.0);
        regras.planoCurtoMs = segundos("chegadaPlanoCurtoSeg", regras.planoCurtoMs / 1000.0);
        regras.tetoMs = segundos("chegadaTetoSeg", regras.tetoMs / 1000.0);
        return regras;
    }

    // ---------------- revelação ----------------

    /** O cliente avisa que montou a sala; os vizinhos da frente recebem a viagem dele. */
    static void salaPronta(ServerPlayer jogador) {
        // Sent by the client through the sala_pronta request once its room view is built.
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return;
        }
        SalaLogica.Membro membro = membro(jogador);
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        if (membro == null || sala == null || !membro.naSala()) {
            return;
        }
        SalaChegada chegada = sala.chegadas.get(membro.frente);
        // pronto decides whether this ready signal counts; a rejected one changes nothing.
        if (chegada == null || !chegada.pronto(membro.id, agora())) {
            return;
        }
        // Late arrivals and fronts whose reveal already played get no trip broadcast from here;
        // chegar already handles the other case.
        if (membro.tardio || chegada.revelaMs() != 0L) {
            return;
        }
        // com_espera is false here because the player is already ready, unlike the broadcast
        // chegar sends on arrival.
        avisarViagem(sala, membro.frente, jogador,
                comChao(nivel(jogador.f_8924_), membro.vaga, false), false, agora());
    }

    /**
     * Converts the boss stage from RevelacaoDados into world coordinates; any failure in the data
     * or map gives null, and corpoDaFrente then tries the map's body points.
     */
    public static AbismoMapa.Ponto palcoDoBoss(String bossId) {
        try {
            return SalaChegada.palcoNoMundo(RevelacaoDados.doBoss(bossId).palco,
                    AbismoMapa.dados(), AbismoMapa.ancoraOuPadrao());
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** {@code x, y, z, yaw, id da entidade} do corpo da frente, ou do ponto fixo do mapa. */
    private static double[] corpoDaFrente(EventoBoss ev, int frente) {
        // The point is picked in order: the boss stage, the map body point under bossId, the same
        // with _fenda appended, the live body's own position, and last the fixed AbismoMapa.corpo
        // point. The entity id is -1 when the body is missing or the liveness check fails.
        EventoBoss.Frente f = ev.frentes.get(frente);
        LivingEntity corpo = f == null ? null : f.corpo;
        boolean vivo = corpo != null && corpo.m_6084_();
        int idCorpo = vivo ? corpo.m_19879_() : -1;
        AbismoMapa.Dados dados = AbismoMapa.dados();
        AbismoMapa.Ponto alvo = palcoDoBoss(ev.bossId);
        if (alvo == null) {
            alvo = dados.corpos.get(ev.bossId);
        }
        if (alvo == null) {
            alvo = dados.corpos.get(ev.bossId + "_fenda");
        }
        if (alvo != null) {
            return new double[] {alvo.x(), alvo.y(), alvo.z(), alvo.yaw(), idCorpo};
        }
        if (vivo) {
            return new double[] {corpo.m_20185_(), corpo.m_20186_(), corpo.m_20189_(),
                    corpo.m_146908_(), idCorpo};
        }
        AbismoMapa.Ponto fixo = AbismoMapa.corpo(ev.bossId);
        return new double[] {fixo.x(), fixo.y(), fixo.z(), fixo.yaw(), -1.0};
    }

    /** Sempre com ponto decimal, para o cliente ler o {@code extra}. */
    private static String n2(double valor) {
        return String.format(java.util.Locale.ROOT, "%.2f", valor);
    }

    /**
     * The extra field carries 14 values joined by semicolons: boss id, a late flag, the rift x, y,
     * z and yaw, the square x, y and z, the body x, y, z and yaw, and the body entity id. raio
     * carries the yaw of the travel point.
     */
    private static void enviarPalco(ServerPlayer jogador, Sala sala, SalaLogica.Membro membro,
            AbismoMapa.Ponto viagem, boolean tardio, long agora) {
        EventoBoss ev = sala.ev;
        AbismoMapa.Ponto fenda = AbismoMapa.fenda();
        AbismoMapa.Ponto praca = AbismoMapa.ponto("centro_praca");
        // Without a rift point or a centro_praca point in the map, the travel point stands in, so
        // the message always has numbers.
        if (fenda == null) {
            fenda = viagem;
        }
        if (praca == null) {
            praca = viagem;
        }
        double[] corpo = corpoDaFrente(ev, membro.frente);
        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = ev.id;
        fx.fx = FX_PALCO;
        fx.dim = DIM_TEXTO;
        fx.x = viagem.x();
        fx.y = viagem.y();
        fx.z = viagem.z();
        fx.raio = viagem.yaw();
        fx.inicioMs = agora;
        fx.extra = String.join(";", ev.bossId, tardio ? "1" : "0",
                n2(fenda.x()), n2(fenda.y()), n2(fenda.z()), n2(fenda.yaw()),
                n2(praca.x()), n2(praca.y()), n2(praca.z()),
                n2(corpo[0]), n2(corpo[1]), n2(corpo[2]), n2(corpo[3]), Integer.toString((int) corpo[4]));
        BossesRede.enviar(jogador, 3, BossesRede.json(fx));
    }

    /**
     * The reveal is placed at the front's body point with its yaw in raio. extra holds the boss
     * id, the body entity id or -1, and the scene id, which is empty when none is set.
     */
    private static void enviarRevela(ServerPlayer jogador, EventoBoss ev, int frente,
            String cena, long duracao, long agora) {
        double[] corpo = corpoDaFrente(ev, frente);
        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = ev.id;
        fx.fx = FX_REVELA;
        fx.dim = DIM_TEXTO;
        fx.x = corpo[0];
        fx.y = corpo[1];
        fx.z = corpo[2];
        fx.raio = (float) corpo[3];
        fx.inicioMs = agora;
        fx.duracaoMs = duracao;
        fx.extra = String.join(";", ev.bossId, Integer.toString((int) corpo[4]), cena == null ? "" : cena);
        BossesRede.enviar(jogador, 3, BossesRede.json(fx));
    }

    // ---------------- consultas ----------------

    public static int lutadores(EventoBoss ev) {
        // Counts come from the room logic; a missing event or room reads as 0.
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        return sala == null ? 0 : sala.logica.lutadores();
    }

    public static int naFrente(EventoBoss ev, int frente) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        return sala == null ? 0 : sala.logica.naFrente(frente);
    }

    public static int frentes(EventoBoss ev) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        // Number of fronts the logic has opened so far, not the number with players.
        return sala == null ? 0 : sala.logica.abertas();
    }

    public static int noPortal(EventoBoss ev) {
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        // Size of the portal queue of this event's room.
        return sala == null ? 0 : sala.logica.fila().size();
    }

    public static int vagasPorFrente() {
        // Default 40 when the config has no porFrente value.
        return (int) BossesConfig.inteiro("sala", "porFrente", 40L);
    }

    /** Jogadores na sala e na dimensão; {@code frente == -1} para todas as frentes. */
    public static List<ServerPlayer> naSala(EventoBoss ev, int frente) {
        // Only members that count as inside the room, that are online and that are in the rift
        // dimension are returned. Players still on the way are left out.
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        MinecraftServer servidor = servidor();
        if (sala == null || servidor == null) {
            return List.of();
        }
        List<ServerPlayer> lista = new ArrayList<>();
        for (SalaLogica.Membro membro : sala.logica.membros()) {
            if (!membro.naSala() || frente != -1 && membro.frente != frente) {
                continue;
            }
            ServerPlayer jogador = servidor.m_6846_().m_11259_(membro.id);
            if (jogador != null && jogador.m_9236_().m_46472_() == DIMENSAO) {
                lista.add(jogador);
            }
        }
        return lista;
    }

    /**
     * Roda a tarefa no contexto da instância da frente: pelo corpo do boss, ou, sem ele, por um
     * jogador que esteja lutando ali.
     */
    public static void noContexto(EventoBoss.Frente frente, Runnable tarefa) {
        // With no task nothing happens. With no front, or a front whose instance number is not
        // positive, the task runs directly on the caller.
        if (tarefa == null) {
            return;
        }
        net.minecraft.world.entity.LivingEntity corpo = frente == null ? null : frente.corpo;
        // When the body is missing, the first online player of the front who is fighting serves as
        // the context entity.
        if (corpo == null && frente != null && frente.instancia > 0 && !frente.jogadores.isEmpty()) {
            MinecraftServer servidor = servidor();
            if (servidor != null) {
                for (UUID id : frente.jogadores) {
                    ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
                    if (jogador != null && lutando(jogador)) {
                        corpo = jogador;
                        break;
                    }
                }
            }
        }
        // Still no entity after the search means the task runs without an instance context.
        if (corpo == null || frente == null || frente.instancia <= 0) {
            tarefa.run();
            return;
        }
        ChampionsInstanceContext.run(corpo, tarefa);
    }

    public static boolean travaPersonagem(ServerPlayer jogador) {
        // Any member entry counts, whatever its state, as long as the room is not closing;
        // queued-only players do not.
        if (!BossesChave.ligada() || jogador == null || DO_JOGADOR.isEmpty()) {
            return false;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        return sala != null && !sala.encerrando && sala.logica.membro(jogador.m_20148_()) != null;
    }

    public static boolean voltaNoLogin(ServerPlayer jogador) {
        if (jogador == null || !BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return false;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        if (sala == null) {
            return false;
        }
        // Lets the logic decide with three facts: closing, combat phase, and whether the victory
        // is still being held at BossesServico.agoraMs.
        boolean abertaParaQuemVolta = SalaLogica.abertaParaQuemVolta(sala.encerrando,
                sala.ev.fase.combate(), sala.vitoria.segura(BossesServico.agoraMs()));
        return sala.logica.podeVoltar(jogador.m_20148_(), agora(), abertaParaQuemVolta);
    }

    private static boolean emCena(EventoBoss ev) {
        // Exceptions from the public encounter code count as not in a scene, so the tick keeps
        // running.
        try {
            for (EventoBoss.Frente f : ev.frentes.values()) {
                if (EncontroPublico.emCena(f)) {
                    return true;
                }
            }
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
        return false;
    }

    public static void resgatar(ServerPlayer jogador) {
        // Teleports a member inside the room back to a return point with fresh protection; anyone
        // else is ignored.
        Sala sala = jogador == null ? null : DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null || !membro.naSala()) {
            return;
        }
        resgatar(sala, jogador, membro, agora());
    }

    static void pularCena(ServerPlayer jogador) {
        // Handles the sala_pular request from the client; only members on the way are affected.
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return;
        }
        SalaLogica.Membro membro = membro(jogador);
        if (membro != null && membro.estado == SalaLogica.Estado.A_CAMINHO) {
            // Só adianta a chegada, nunca a atrasa.
            membro.chegaMs = Math.min(membro.chegaMs, agora());
        }
    }

    // ---------------- infraestrutura ----------------

    public static boolean vooSemGasto(ServerPlayer jogador) {
        // Members on the way, downed, waiting, out of lives, or still inside the arrival reveal
        // fly without spending anything.
        if (!BossesChave.ligada() || jogador == null || DO_JOGADOR.isEmpty()) {
            return false;
        }
        SalaLogica.Membro membro = membro(jogador);
        return membro != null
                && (membro.estado == SalaLogica.Estado.A_CAMINHO
                || membro.estado == SalaLogica.Estado.CAIDO
                || membro.estado == SalaLogica.Estado.ESPERA
                || membro.estado == SalaLogica.Estado.SEM_VIDAS
                || chegando(jogador, membro));
    }

    public static boolean cenaMoveOCorpo(ServerPlayer jogador) {
        // True during the trip and during the arrival reveal.
        return emCena(jogador) || chegando(jogador);
    }

    static boolean emCena(ServerPlayer jogador) {
        // Only the A_CAMINHO state counts. instalar registers this predicate as a blocker for the
        // other cinematic and travel services.
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return false;
        }
        SalaLogica.Membro membro = membro(jogador);
        return membro != null && membro.estado == SalaLogica.Estado.A_CAMINHO;
    }

    static MinecraftServer servidor() {
        // Can be null outside a running server, so callers check for it.
        return ServerLifecycleHooks.getCurrentServer();
    }

    /**
     * Null for null players, players with no room, and queued-only players.
     */
    private static SalaLogica.Membro membro(ServerPlayer jogador) {
        if (jogador == null) {
            return null;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        return sala == null ? null : sala.logica.membro(jogador.m_20148_());
    }

    private static long agora() {
        // Wall-clock time used for trips, falls, protection and defeat. Victory timing uses
        // BossesServico.agoraMs instead, so the two kinds of time must not be compared.
        return System.currentTimeMillis();
    }

    // ---------------- configuração ----------------

    private static long segundos(String chave, double padrao) {
        // Reads a number of seconds from the sala section and rounds it to milliseconds, so 2.6
        // gives 2600.
        return Math.round(BossesConfig.numero("sala", chave, padrao) * 1000.0);
    }

    private static long entradaMs() {
        return segundos("entradaSeg", ENTRADA_PADRAO_MS / 1000.0);
    }

    private static long entradaCurtaMs() {
        return segundos("entradaCurtaSeg", ENTRADA_CURTA_PADRAO_MS / 1000.0);
    }

    /**
     * Counts are clamped so porFrente, maxFrentes, vidas and esperaDaQueda are at least 1 and
     * vidaPreparo at least 0. The durations are taken as configured.
     */
    private static SalaLogica.Regras regras() {
        SalaLogica.Regras regras = new SalaLogica.Regras();
        regras.porFrente = Math.max(1, (int) BossesConfig.inteiro("sala", "porFrente", regras.porFrente));
        regras.maxFrentes = Math.max(1, (int) BossesConfig.inteiro("sala", "maxFrentes", regras.maxFrentes));
        regras.vidas = Math.max(1, (int) BossesConfig.inteiro("sala", "vidas", regras.vidas));
        regras.vidaPreparo = Math.max(0, (int) BossesConfig.inteiro("sala", "vidaPreparo", regras.vidaPreparo));
        regras.esperaDaQueda = Math.max(1, (int) BossesConfig.inteiro("sala", "esperaDaQueda", regras.esperaDaQueda));
        regras.preparoMs = segundos("preparoSeg", regras.preparoMs / 1000.0);
        regras.toleranciaMs = segundos("toleranciaSeg", regras.toleranciaMs / 1000.0);
        regras.caidoMs = segundos("caidoSeg", regras.caidoMs / 1000.0);
        regras.protecaoMs = segundos("protecaoSeg", regras.protecaoMs / 1000.0);
        regras.esperaMs = segundos("esperaSeg", regras.esperaMs / 1000.0);
        regras.reentradaMs = segundos("reentradaSeg", regras.reentradaMs / 1000.0);
        return regras;
    }

    private static Set<String> comandosBloqueados() {
        // Read again on every command. Config entries are lowercased, so a listed TP still blocks
        // tp.
        JsonElement elemento = BossesConfig.secao("sala").get("comandosBloqueados");
        if (elemento == null || !elemento.isJsonArray()) {
            return new HashSet<>(COMANDOS_PADRAO);
        }
        Set<String> lista = new HashSet<>();
        for (JsonElement item : elemento.getAsJsonArray()) {
            lista.add(item.getAsString().toLowerCase(Locale.ROOT));
        }
        return lista;
    }

    // ---------------- a sala e as frentes ----------------

    private static Sala sala(EventoBoss ev) {
        // Built once per event id. When the boss has weight rules, they replace the configured
        // lives, return protection, target truce, weakness times and wipe rule, and lives stay at
        // least 1.
        return SALAS.computeIfAbsent(ev.id, id -> {
            SalaLogica.Regras regras = regras();
            PesoRegras.Luta peso = pesoDe(ev);
            if (peso != null) {
                regras.vidas = Math.max(1, peso.vidas());
                regras.protecaoVoltaMs = peso.a.protecaoVoltaMs;
                regras.treguaAlvoMs = peso.a.treguaAlvoMs;
                regras.fraquezaMs = peso.a.fraquezaMs;
                regras.fraquezaLevantarMs = peso.a.fraquezaLevantarMs;
                regras.wipe = peso.a.wipe;
            }
            Sala sala = new Sala(ev, regras);
            // sala.peso turns on the weight features: defeat scheduling, refund notices, weakness
            // and the chat messages.
            sala.peso = peso != null;
            return sala;
        });
    }

    /** {@code null} para o boss sem peso. */
    private static PesoRegras.Luta pesoDe(EventoBoss ev) {
        // Any failure in the weight lookup counts as a boss without weight.
        try {
            return ContaServidor.pesoPara(ev);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    public static boolean poupado(ServerPlayer jogador) {
        // Only rooms with weight rules can spare a player; otherwise this is always false.
        if (jogador == null || DO_JOGADOR.isEmpty()) {
            return false;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        return sala != null && sala.peso
                && sala.logica.poupado(jogador.m_20148_(), agora());
    }

    public static List<String> sobreviventes(EventoBoss ev) {
        // Survivor UUIDs from the logic as strings; an unknown event gives an empty list.
        Sala sala = ev == null ? null : SALAS.get(ev.id);
        List<String> saida = new ArrayList<>();
        if (sala != null) {
            for (UUID id : sala.logica.sobreviventes()) {
                saida.add(id.toString());
            }
        }
        return saida;
    }

    private static String num(double valor, int casas) {
        // Formats with Locale.ROOT and the given decimals, so num(2.456, 2) is 2.46.
        return String.format(Locale.ROOT, "%." + casas + "f", valor);
    }

    private static net.minecraft.network.chat.Component nomeDoBoss(EventoBoss ev) {
        // Uses the catalogue's translation key, falling back to the literal boss id when the
        // catalogue lookup throws.
        try {
            return net.minecraft.network.chat.Component.m_237115_(
                    com.dragonminez.champions.bosses.servidor.BossCatalogo.nomeKey(ev.bossId));
        } catch (RuntimeException | LinkageError e) {
            return net.minecraft.network.chat.Component.m_237113_(ev.bossId);
        }
    }

    private static void avisoDeChegada(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro) {
        // Only for weighted rooms and members with lives left. The factor comes from the player's
        // power in log10 and is shown with two decimals.
        PesoRegras.Luta peso = sala.peso ? pesoDe(sala.ev) : null;
        if (peso == null || membro.vidas <= 0) {
            return;
        }
        double fator = peso.fatorPoder(ContaServidor.log10Poder(jogador));
        jogador.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                "bosses.peso.entrada", peso.nivel, nomeDoBoss(sala.ev),
                num(fator, 2), membro.vidas));
        // presencaOuro is shown as a whole percentage, so 0.15 becomes 15.
        if (peso.a.presencaOuro > 0.0) {
            jogador.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                    "bosses.peso.presenca", Long.toString(Math.round(peso.a.presencaOuro * 100))));
        }
    }

    /** Junta as devoluções das quedas próximas em um aviso só. */
    private static void avisoDevolveu(Sala sala, double perda, long agora) {
        // The negated test also rejects NaN. Each fall is added to the pending sum. If the
        // 4-second window has already ended, the notice goes out at once; otherwise the tick sends
        // it when the window ends.
        if (!(perda > 0)) {
            return;
        }
        sala.devolveJunto += perda;
        sala.quedasJuntas++;
        if (agora < sala.avisoDevolveMs) {
            return;
        }
        soltarAvisoDevolveu(sala, agora);
    }

    /**
     * Sends one chat line to every player inside the room, then resets the sum and count and opens
     * a new 4000 ms window.
     */
    private static void soltarAvisoDevolveu(Sala sala, long agora) {
        if (sala.quedasJuntas <= 0) {
            return;
        }
        net.minecraft.network.chat.MutableComponent msg = net.minecraft.network.chat.Component.m_237110_(
                sala.quedasJuntas == 1
                        ? "bosses.peso.devolveu" : "bosses.peso.devolveu.varias",
                nomeDoBoss(sala.ev), num(sala.devolveJunto * 100.0, 1), sala.quedasJuntas);
        for (ServerPlayer p : naSala(sala.ev, -1)) {
            p.m_213846_(msg);
        }
        sala.devolveJunto = 0.0;
        sala.quedasJuntas = 0;
        sala.avisoDevolveMs = agora + 4000L;
    }

    /** Marca a derrota da luta com peso; ela acontece depois de {@code derrotaSeg}. */
    private static void derrota(Sala sala, String motivo, long agora) {
        // Only weighted rooms still fighting in LUTA or SELANDO, not closing and without a
        // victory, can be defeated. derrotaEm being non-zero stops a second schedule and a repeat
        // after execution.
        if (!sala.peso || sala.derrotaEm != 0 || sala.encerrando || sala.ev.vitoria
                || (sala.ev.fase != BossFase.LUTA && sala.ev.fase != BossFase.SELANDO)) {
            return;
        }
        // Default delay 2.6 s. Every player inside the room gets the FX_DERROTA effect with the
        // reason and the time left.
        sala.derrotaEm = agora + segundos("derrotaSeg", 2.6);
        sala.derrotaMotivo = motivo;
        for (ServerPlayer jogador : naSala(sala.ev, -1)) {
            enviarFx(jogador, sala.ev, FX_DERROTA, motivo, agora, sala.derrotaEm - agora);
        }
    }

    private static void conferirDerrota(Sala sala, long agora) {
        // Schedules a defeat only when the logic reports nobody left to fight and none is pending
        // yet.
        if (sala.peso && sala.derrotaEm == 0 && sala.logica.semNinguem()) {
            derrota(sala, "sem_vidas", agora);
        }
    }

    private static void executarDerrota(Sala sala) {
        // Set to -1 before anything else, so the tick never retries, even when the checks below
        // return or a later call throws.
        sala.derrotaEm = -1;
        // The phase is checked again because the event may have moved on during the delay.
        if (sala.encerrando || sala.ev.vitoria
                || (sala.ev.fase != BossFase.LUTA && sala.ev.fase != BossFase.SELANDO)) {
            return;
        }
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.m_237110_(
                "bosses.peso.derrota." + sala.derrotaMotivo, nomeDoBoss(sala.ev));
        for (ServerPlayer jogador : naSala(sala.ev, -1)) {
            jogador.m_213846_(msg);
        }
        // The defeat forces the event into the fuga phase; the result text is only logged.
        String res = BossesServico.forcarFase(sala.ev.id, "fuga");
        LOG.info("[Bosses] {}: luta perdida por queda total ({}); fuga: {}",
                sala.ev.id, sala.derrotaMotivo, res);
    }

    private static void aoMudarFase(EventoBoss ev, BossFase da, BossFase para) {
        // Listener registered in instalar; only UUIVERSAL events are handled, and only while the
        // feature key is on.
        if (!BossesChave.ligada() || ev == null || ev.categoria != BossCategoria.UNIVERSAL) {
            return;
        }
        switch (para) {
            // The room is created early so segundo can record who stands in the ring during
            // PREPARO.
            case RACHADURA, PREPARO -> {
                sala(ev);
            }
            case ABERTURA -> puxar(ev);
            // Records the phase start, opens the golpe scene window and seeds golpeEmAntes, so the
            // tick only reacts to a later rising edge of the public scene.
            case GOLPE_CONJUNTO -> {
                Sala sala = SALAS.get(ev.id);
                if (sala != null && !ev.vitoria) {
                    sala.golpeFaseMs = BossesServico.agoraMs();
                    golpeComecou(sala, sala.golpeFaseMs);
                    sala.golpeEmAntes = emCena(ev);
                }
            }
            // COLAPSO and RASTRO close only after the victory scenes; FUGA, ENCERRADO and INATIVO
            // close at once.
            case COLAPSO, RASTRO -> encerrarDepoisDaVitoria(ev);
            case FUGA, ENCERRADO, INATIVO -> encerrar(ev);
            default -> { }
        }
    }

    /** Na vitória, a sala só esvazia depois das cenas da vitória. */
    private static void encerrarDepoisDaVitoria(EventoBoss ev) {
        Sala sala = SALAS.get(ev.id);
        long agoraMs = BossesServico.agoraMs();
        // If the victory end from fimDaVitoriaMs is still ahead, the close is only scheduled in
        // encerrarEm and the log line appears only for the first schedule. With no victory, a
        // closing room or an end already passed, encerrar runs now.
        if (sala != null && ev.vitoria && !sala.encerrando) {
            long fimMs = fimDaVitoriaMs(ev);
            if (fimMs > agoraMs) {
                if (sala.encerrarEm == 0) {
                    LOG.info("[Bosses] {}: a sala esvazia depois das cenas da vitória, em {} ms",
                            ev.id, fimMs - agoraMs);
                }
                sala.encerrarEm = fimMs;
                return;
            }
        }
        encerrar(ev);
    }

    /**
     * Hora em ms de {@code BossesServico.agoraMs} até a qual a sala segura a vitória, ou 0.
     * Registra a vitória na primeira pergunta depois dela.
     */
    public static long fimDaVitoriaMs(EventoBoss ev) {
        // Returns 0 for unknown or non-universal events. The first call after ev.vitoria becomes
        // true also registers the victory as a side effect.
        if (!BossesChave.ligada() || ev == null || ev.categoria != BossCategoria.UNIVERSAL) {
            return 0;
        }
        Sala sala = SALAS.get(ev.id);
        if (sala == null) {
            return 0;
        }
        if (ev.vitoria && !sala.vitoria.comecou()) {
            registrarVitoria(sala, BossesServico.agoraMs());
        }
        return sala.vitoria.fimMs();
    }

    private static void registrarVitoria(Sala sala, long agoraMs) {
        EventoBoss ev = sala.ev;
        // When the rising edge was never seen but the phase start is known, the golpe scene is
        // placed at the phase start before the victory is registered.
        if (sala.vitoria.golpeInicioMs() == 0 && sala.golpeFaseMs > 0) {
            sala.vitoria.golpe(sala.golpeFaseMs, duracaoDaCena(ev, "golpe").ms());
        }
        VitoriaCena.Duracao queda = duracaoDaCena(ev, "quedaBoss");
        // VitoriaCena gets the fall scene length, a slack of vitoriaFolgaSeg (default 0.5 s) and a
        // cap of vitoriaMaxSeg (default 30 s). Its result is the end, or 0 when nothing is held.
        long fim = sala.vitoria.vitoria(agoraMs, queda.ms(),
                segundos("vitoriaFolgaSeg", 0.5),
                segundos("vitoriaMaxSeg", 30.0));
        LOG.info("[Bosses] {}: vitória de {}; cena de Golpe desde -{} ms, queda {} ms; "
                        + "a sala segura até +{} ms", ev.id, ev.bossId,
                sala.vitoria.golpeInicioMs() == 0 ? 0 : agoraMs - sala.vitoria.golpeInicioMs(),
                queda.ms(), fim == 0 ? 0 : fim - agoraMs);
    }

    private static void golpeComecou(Sala sala, long agoraMs) {
        // Once the victory is known, later scene edges no longer move the golpe window.
        if (sala.ev.vitoria) {
            return;
        }
        sala.vitoria.golpe(agoraMs, duracaoDaCena(sala.ev, "golpe").ms());
    }

    /**
     * Duração da cena pública do boss para o papel pedido. Usa o menor entre o {@code dur}
     * resolvido e o {@code dur} cru do JSON da luta.
     */
    static VitoriaCena.Duracao duracaoDaCena(EventoBoss ev, String cena) {
        // The fight definition is looked up by defId and then by bossId. The scene id comes from
        // the public section's mapping for the requested role. Any missing link gives NENHUMA,
        // whose length is treated as no scene.
        try {
            com.dragonminez.champions.bossfight.BossFightDef bossfight =
                    com.dragonminez.champions.bossfight.BossFightDefs.porId(ev.defId);
            if (bossfight == null || bossfight.publico == null) {
                bossfight = com.dragonminez.champions.bossfight.BossFightDefs.porChave(ev.bossId);
            }
            if (bossfight == null || bossfight.publico == null) {
                return VitoriaCena.Duracao.NENHUMA;
            }
            String escolhida = bossfight.publico.cena(cena);
            if (escolhida == null || escolhida.isEmpty()) {
                return VitoriaCena.Duracao.NENHUMA;
            }
            com.dragonminez.champions.bossfight.BossFightDef.Cena def = bossfight.cenas.get(escolhida);
            if (def == null) {
                return VitoriaCena.Duracao.NENHUMA;
            }
            VitoriaCena.Duracao duracao = VitoriaCena.duracao(escolhida,
                    Math.min(def.dur(), durCru(bossfight.id, escolhida, def.dur())));
            // The set add returns false after the first warning, so each bossfight and scene pair
            // is logged once per JVM.
            if (!duracao.aviso().isEmpty() && AVISOS_DE_CENA.add(bossfight.id + "/" + escolhida)) {
                // Uma vez por cena.
                LOG.warn("[Bosses] {}: {}", bossfight.id, duracao.aviso());
            }
            return duracao;
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] cena {} de {}: {}", cena, ev.bossId, e.toString());
            return VitoriaCena.Duracao.NENHUMA;
        }
    }

    /** O {@code dur} da cena como está no JSON da luta, ou {@code alvo} se não houver. */
    private static int durCru(String defId, String cena, int alvo) {
        // Reads the bundled JSON from the classpath on each call. A missing file, section, scene
        // or dur value, or any read or parse error, returns alvo.
        try (var raiz = SalaServico.class.getResourceAsStream(
                "/assets/dragonminez/bossfights/" + defId + ".json")) {
            if (raiz == null) {
                return alvo;
            }
            JsonObject json = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(raiz, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (!json.has("cenas") || !json.getAsJsonObject("cenas").has(cena)) {
                return alvo;
            }
            JsonObject def = json.getAsJsonObject("cenas").getAsJsonObject(cena);
            return def.has("dur") ? def.get("dur").getAsInt() : alvo;
        } catch (IOException | RuntimeException e) {
            return alvo;
        }
    }

    // ---------------- a puxada ----------------

    /** Na ABERTURA, puxa para a sala todos os elegíveis no anel da fenda. */
    private static void puxar(EventoBoss ev) {
        ServerLevel nivel = ev.nivel;
        // Without a level the event has nowhere to pull from, so nothing happens.
        MinecraftServer servidor = nivel == null ? servidor() : nivel.m_7654_();
        if (nivel == null || servidor == null) {
            return;
        }
        // If the map is not ready, nobody is pulled and the phase goes on without a room
        // population.
        if (!AbismoMapa.pronta(servidor)) {
            LOG.error("[Bosses] ABERTURA sem mapa pronto: ninguém é puxado. {}",
                    AbismoMapa.status(servidor));
            return;
        }
        Sala sala = sala(ev);
        // Fusões no anel são desfeitas antes da checagem de elegibilidade.
        for (ServerPlayer noAnel : List.copyOf(nivel.m_6907_())) {
            // Fusion ghosts are skipped here and later refused by elegivel.
            if (!FendaServico.noAnel(ev, noAnel) || FusionGhostCompat.isGhost(noAnel)) {
                continue;
            }
            StatsData stats = EvJuntar.dados(noAnel);
            if (stats != null && (stats.getStatus().isFused()
                    || stats.getStatus().getFusionPartnerUUID() != null)) {
                desfazerFusao(noAnel, stats);
            }
        }
        List<SalaLogica.Pedido> pedidos = new ArrayList<>();
        Map<UUID, ServerPlayer> vivos = new HashMap<>();
        // Second pass over a fresh copy, after the fusions were undone, builds the requests and an
        // index of the players by UUID.
        for (ServerPlayer jogador : List.copyOf(nivel.m_6907_())) {
            if (!FendaServico.noAnel(ev, jogador) || !elegivel(jogador, true)) {
                continue;
            }
            pedidos.add(new SalaLogica.Pedido(jogador.m_20148_(), grupo(jogador)));
            vivos.put(jogador.m_20148_(), jogador);
        }

        long agora = agora();
        // The logic assigns fronts or queue places; everyone allocated shares the arrival time
        // agora + entradaMs.
        SalaLogica.Puxada puxada = sala.logica.puxar(pedidos, agora + entradaMs());

        // Only fronts that received at least one member get an instance and a body, and each one
        // is marked for a pending reveal.
        for (int frente = 1; frente <= sala.logica.abertas(); frente++) {
            if (sala.logica.naFrente(frente) > 0) {
                abrirFrente(sala, frente);
                sala.chegadaPendente.add(frente);
            }
        }

        // O tempo gasto criando as instâncias não sai da viagem de ninguém.
        long depoisCriar = agora();
        // If creating instances took 300 ms, every allocated member's chegaMs moves 300 ms later,
        // so the trip still lasts the full configured time.
        if (depoisCriar > agora) {
            for (UUID id : puxada.alocados().keySet()) {
                SalaLogica.Membro membro = sala.logica.membro(id);
                if (membro != null) {
                    membro.chegaMs += depoisCriar - agora;
                }
            }
        }

        // Each allocated id came from the requests, so the vivos lookup finds the player object.
        for (Map.Entry<UUID, ?> entrada : puxada.alocados().entrySet()) {
            comecarEntrada(sala, vivos.get(entrada.getKey()),
                    sala.logica.membro(entrada.getKey()), false, depoisCriar);
        }
        // Queued players get the room mapping and an action-bar message with their position.
        for (UUID id : puxada.fila()) {
            DO_JOGADOR.put(id, sala);
            avisoFila(vivos.get(id), sala);
        }

        LOG.info("[Bosses] 00:00 de {}: {} puxados em {} frentes, {} na fila",
                ev.id, puxada.alocados().size(), sala.logica.abertas(), puxada.fila().size());
    }

    private static boolean elegivel(ServerPlayer jogador, boolean avisar) {
        // Fails silently on the first checks and without stats. After that, each reason overwrites
        // the previous one, so the last match wins: missing flight plus a duel gives duelo.
        if (jogador == null || !jogador.m_6084_() || jogador.m_5833_()
                || FusionGhostCompat.isGhost(jogador)) {
            return false;
        }
        String motivo = "";
        StatsData dados = EvJuntar.dados(jogador);
        if (dados == null) {
            return false;
        }
        // The flight requirement (config exigeVoar, on by default) does not apply when
        // jogador.m_7500_() is true.
        if (!jogador.m_7500_() && BossesConfig.logico("sala", "exigeVoar", true)
                && dados.getSkills().getSkillLevel("fly") <= 0) {
            motivo = "voar";
        }
        // Duel, combat tag and slot guard lookups that throw are ignored, so a failing external
        // system never blocks entry.
        try {
            if (ChampionsDuelApi.isParticipant(jogador.m_20149_())) {
                motivo = "duelo";
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        try {
            if (ChampionsCombatTagApi.isTagged(jogador.m_20148_())) {
                motivo = "combate";
            }
        } catch (RuntimeException | LinkageError ignorado) {
        }
        String bloqueio = "";
        try {
            bloqueio = String.valueOf(CharacterSlotGuards.blockKey(jogador, dados));
        } catch (RuntimeException | LinkageError ignorado) {
        }
        if ("torneio".equals(bloqueio)) {
            motivo = "torneio";
        } else if ("dead".equals(bloqueio)) {
            motivo = "morto";
        } else if ("loading".equals(bloqueio)) {
            motivo = "carregando";
        }
        // Instanciado por outro sistema, e não por esta sala.
        if ((!DO_JOGADOR.containsKey(jogador.m_20148_()) || membro(jogador) == null)
                && ChampionsInstanceService.isInstanced(jogador)) {
            motivo = "instancia";
        }
        if (motivo.isEmpty()) {
            return true;
        }
        // The reason becomes the key bosses.sala.recusa.<motivo>, shown on the action bar.
        if (avisar) {
            jogador.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "bosses.sala.recusa." + motivo), true);
        }
        return false;
    }

    private static UUID grupo(ServerPlayer jogador) {
        // Null when the party lookup throws; the request then carries no group.
        try {
            return com.dragonminez.common.quest.PartyManager.getPartyId(jogador);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    private static void desfazerFusao(ServerPlayer jogador, StatsData dados) {
        // The partner id is read before ending the fusion, so the partner can still get flight and
        // 3 s of reasserted flight afterwards.
        UUID parceiroId = dados.getStatus().getFusionPartnerUUID();
        try {
            // An error while ending the fusion is only logged; flight is still turned on for both.
            FusionLogic.endFusion(jogador, dados, true);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] fim da fusão de {}: {}", jogador.m_36316_().getName(), e.toString());
        }
        ServerPlayer parceiro = parceiroId == null ? null
                : jogador.f_8924_.m_6846_().m_11259_(parceiroId);
        if (parceiro != null) {
            EvJuntar.voo(parceiro, true);
            VOO_ATE.put(parceiro.m_20148_(), agora() + 3000L);
        }
        EvJuntar.voo(jogador, true);
    }

    /** Cria a instância da frente, se faltar, e tenta nascer o corpo do boss. */
    private static EventoBoss.Frente abrirFrente(Sala sala, int frente) {
        // Returns null when the dimension is missing or the instance cannot be created; entrar
        // then undoes the membership.
        EventoBoss ev = sala.ev;
        MinecraftServer servidor = servidor();
        if (nivel(servidor) == null) {
            return null;
        }
        String id = instanciaId(ev, frente);
        if (!ChampionsInstanceService.exists(id)) {
            // Creates the instance in the rift dimension with the values 72000 and toleranciaSeg
            // times 20, the latter floored at 1200, so 60 s gives 1200.
            if (!ChampionsInstanceService.create(servidor, id, DIM_TEXTO, 72000,
                    (int) Math.max(1200L, BossesConfig.inteiro("sala", "toleranciaSeg", 60L) * 20L))) {
                LOG.error("[Bosses] não criou a instância {}", id);
                return null;
            }
            // New instances get PvP and block interaction off.
            ChampionsInstanceService.setPlayerPvp(id, false);
            ChampionsInstanceService.setBlockInteraction(id, false);
            AbismoMapa.Ponto farol = AbismoMapa.corpo(ev.bossId);
            // Forces the 3 by 3 chunk area around the boss map point, with offsets of -16, 0 and
            // 16 blocks on x and z.
            for (int fx = -1; fx <= 1; fx++) {
                for (int fz = -1; fz <= 1; fz++) {
                    ChampionsInstanceService.forceChunk(servidor, id,
                            farol.x() + fx * 16, farol.z() + fz * 16);
                }
            }
        }

        // A new front keeps its number as its instance number; noContexto relies on instancia
        // being above 0.
        EventoBoss.Frente f = ev.frentes.get(frente);
        if (f == null) {
            f = new EventoBoss.Frente();
            f.numero = frente;
            f.instancia = frente;
            ev.frentes.put(frente, f);
        }

        // Marked true before the attempt, so a throw inside nascer does not trigger a retry in
        // this same call. The mark is set back to false below if no body was kept.
        if (!Boolean.TRUE.equals(sala.corpoNasceu.get(frente))) {
            sala.corpoNasceu.put(frente, true);
            int tentativa = sala.tentativasCorpo.merge(frente, 1, Integer::sum);
            boolean nasceu = false;
            // With no driver, nothing spawns, and the attempt counts as failed.
            EncontroDriver driver = BossesServico.driver();
            if (driver != null) {
                try {
                    LivingEntity corpo = driver.nascer(ev, f);
                    if (corpo == null) {
                        LOG.error("[Bosses] nascer devolveu nulo: frente {} de {} sem corpo"
                                + " (tentativa {} de {})", frente, ev.id, tentativa, CORPO_TENTATIVAS);
                    } else {
                        nasceu = true;
                        // An existing body is kept; a second spawn does not replace it.
                        if (f.corpo == null) {
                            f.corpo = corpo;
                        }
                        // A failed bind is only logged; the body still counts as spawned.
                        if (!ChampionsInstanceService.bind(corpo, id, true)) {
                            LOG.error("[Bosses] corpo fora da dimensão da sala, frente {} de {}",
                                    frente, ev.id);
                        }
                    }
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("[Bosses] nascer falhou, frente {} de {} (tentativa {} de {}): {}",
                            frente, ev.id, tentativa, CORPO_TENTATIVAS, e.toString());
                }
            }
            // Sem corpo, a frente volta a ser tentada por corpoQueFaltou até o limite.
            if (!nasceu && tentativa < CORPO_TENTATIVAS) {
                sala.corpoNasceu.put(frente, false);
            } else if (!nasceu) {
                LOG.error("[Bosses] frente {} de {} sem corpo depois de {} tentativas: a luta fecha"
                                + " como sinal perdido no fim da espera. Confira o log acima (spawn"
                                + " recusado? WorldGuard mob-spawning/deny-spawn na dimensão {}?)",
                        frente, ev.id, tentativa, DIM_TEXTO);
            }
        }
        return f;
    }

    /** Tenta de novo o corpo das frentes ocupadas que ainda não o têm. */
    private static void corpoQueFaltou(Sala sala) {
        // Retries happen only in ABERTURA and LUTA, without a victory, while the room is open.
        if (sala.encerrando || sala.ev.vitoria
                || sala.ev.fase != BossFase.ABERTURA && sala.ev.fase != BossFase.LUTA) {
            return;
        }
        // Iterates over a copy because abrirFrente writes back to the same map.
        for (Map.Entry<Integer, Boolean> entrada : new ArrayList<>(sala.corpoNasceu.entrySet())) {
            if (Boolean.TRUE.equals(entrada.getValue())) {
                continue;
            }
            int frente = entrada.getKey();
            EventoBoss.Frente f = sala.ev.frentes.get(frente);
            // A live body found on the front settles the mark without spawning again.
            if (f != null && f.corpo != null && f.corpo.m_6084_()) {
                sala.corpoNasceu.put(frente, true);
                continue;
            }
            // Fronts without members are left for later.
            if (sala.logica.naFrente(frente) <= 0) {
                continue;
            }
            try {
                abrirFrente(sala, frente);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] corpo da frente {} de {}: {}", frente, sala.ev.id, e.toString());
            }
        }
    }

    // ---------------- a viagem ----------------

    private static void comecarEntrada(Sala sala, ServerPlayer jogador,
            SalaLogica.Membro membro, boolean tardio, long agora) {
        // A âncora guarda de onde o jogador saiu, para a volta.
        SalaAncora.gravar(jogador.getPersistentData(), ancoraDe(jogador, sala.ev, membro));
        // The mapping goes in here too, since late entries from the queue reach this point as
        // well.
        DO_JOGADOR.put(jogador.m_20148_(), sala);
        StatsData dados = EvJuntar.dados(jogador);
        if (dados != null && (dados.getStatus().isFused()
                || dados.getStatus().getFusionPartnerUUID() != null)) {
            desfazerFusao(jogador, dados);
        }
        // Ends whatever other event state the player had, then turns on flight for the trip.
        EvJuntar.encerrarOResto(jogador);
        EvJuntar.voo(jogador, true);
        // Entry music only for the pulled group, from the config key musicaEntrada.
        if (!tardio) {
            tenta(() -> MusicaCombate.tocar(jogador,
                    BossesConfig.texto("sala", "musicaEntrada", "boss.universal.chegada")));
        }
        // The effect lasts until chegaMs, never less than 0 when the arrival time is already past.
        enviarFx(jogador, sala.ev, FX_ENTRADA, tardio ? "tardio" : "puxada",
                agora, Math.max(0L, membro.chegaMs - agora));
    }

    private static SalaAncora.Dados ancoraDe(ServerPlayer jogador, EventoBoss ev,
            SalaLogica.Membro membro) {
        // The anchor stores the event, front and lives, the current dimension, position and
        // rotation, two ability flags, the value of jogador.f_8941_.m_9290_().m_46392_() and the
        // time.
        Abilities poder = jogador.m_150110_();
        return new SalaAncora.Dados(ev.id, membro.frente, membro.vidas,
                jogador.m_9236_().m_46472_().m_135782_().toString(),
                jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_(),
                jogador.m_146908_(), jogador.m_146909_(),
                poder.f_35936_, poder.f_35935_,
                jogador.f_8941_.m_9290_().m_46392_(), agora());
    }

    /** Leva o jogador à vaga dele; {@code false} quando a chegada deve ser tentada de novo. */
    private static boolean chegar(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // A true result means the member was handled, whether arrived or given up; false means
        // retry on a later tick.
        ServerLevel nivel = nivel(jogador.f_8924_);
        AbismoMapa.Ponto na = comChao(nivel, membro.vaga, false);
        if (nivel == null || !EvJuntar.teleportar(jogador, nivel, na.x(), na.y(), na.z(), na.yaw(), 0)) {
            // Each refused teleport retries 500 ms later. On the fifth refusal the member leaves,
            // the anchor is cleared and the client is told the trip was cancelled.
            if (++membro.tentativas >= 5) {
                LOG.warn("[Bosses] teleporte para a sala recusado 5 vezes: {} fica de fora",
                        jogador.m_36316_().getName());
                sala.logica.saiu(membro.id, agora);
                SalaAncora.limpar(jogador.getPersistentData());
                enviarFx(jogador, sala.ev, FX_CANCELA, "", agora, 0L);
                return true;
            }
            membro.chegaMs = agora + 500L;
            return false;
        }

        String instancia = instanciaId(sala.ev, membro.frente);
        // The last argument is true when the member has no lives left.
        if (!ChampionsInstanceService.join(jogador, instancia, membro.vidas <= 0)) {
            LOG.error("[Bosses] join recusado: {} em {}", jogador.m_36316_().getName(), instancia);
            // A refused join sends the player straight back out; the player is not left in the
            // dimension without an instance.
            sala.logica.saiu(membro.id, agora);
            levar(jogador, sala.ev);
            return true;
        }

        // Marks the arrival in the logic before any effect, then adds the player to the front's
        // list, updates the anchor and lives, and syncs the arena.
        sala.logica.chegou(membro.id, agora);
        EventoBoss.Frente frente = sala.ev.frentes.get(membro.frente);
        if (frente != null && !frente.jogadores.contains(membro.id)) {
            frente.jogadores.add(membro.id);
        }
        SalaAncora.atualizar(jogador.getPersistentData(), membro.frente, membro.vidas);
        vooLigado(jogador, agora);
        ContaServidor.vidas(sala.ev, jogador, membro.vidas);
        ArenaAbismo.sincronizar(jogador, sala.ev, membro.frente);
        SalaChegada chegada = chegadaDe(sala, membro.frente);
        // The tracker learns of the arrival before the palco message is built, because revelaMs
        // decides the message's late flag.
        chegada.chegou(membro.id, agora, membro.tardio);
        enviarFendaDeDentro(jogador, sala.ev, agora);
        // The palco message treats the player as late if the member is late or the front's reveal
        // has already played.
        enviarPalco(jogador, sala, membro, na, membro.tardio || chegada.revelaMs() > 0, agora);
        enviarFx(jogador, sala.ev, FX_CHEGOU, membro.tardio ? "tardio" : "puxada", agora, 0L);
        // Only an on-time arrival on an unrevealed front is shown to neighbours, with a wait
        // marker; salaPronta covers the broadcast without it.
        if (!membro.tardio && chegada.revelaMs() == 0) {
            avisarViagem(sala, membro.frente, jogador, na, true, agora);
        }
        tenta(() -> avisoDeChegada(sala, jogador, membro));
        return true;
    }

    /** Mostra aos outros da frente a viagem de quem chegou. */
    private static void avisarViagem(Sala sala, int frente, ServerPlayer jogador,
            AbismoMapa.Ponto ponto, boolean com_espera, long agora) {
        // Neighbours are the players inside the same front; the arriving player is skipped.
        if (ponto == null) {
            return;
        }
        for (ServerPlayer vizinho : naSala(sala.ev, frente)) {
            if (vizinho == jogador) {
                continue;
            }
            BossFxVisao fx = new BossFxVisao();
            fx.eventoId = sala.ev.id;
            fx.fx = FX_VIAGEM;
            fx.dim = DIM_TEXTO;
            fx.x = ponto.x();
            fx.y = ponto.y();
            fx.z = ponto.z();
            fx.inicioMs = agora;
            // extra is the arriving player's entity id, with ;espera added when the neighbour
            // should wait for that player.
            fx.extra = jogador.m_19879_() + (com_espera ? ";espera" : "");
            BossesRede.enviar(vizinho, 3, BossesRede.json(fx));
        }
    }

    private static void enviarFendaDeDentro(ServerPlayer jogador, EventoBoss ev, long agora) {
        // Skipped when the map has no rift point. raio carries fendaDentroL (default 92) and extra
        // carries the rift yaw.
        AbismoMapa.Ponto fenda = AbismoMapa.fenda();
        if (fenda == null) {
            return;
        }
        BossFxVisao fx = new BossFxVisao();
        fx.eventoId = ev.id;
        fx.fx = FX_FENDA_DENTRO;
        fx.dim = DIM_TEXTO;
        fx.x = fenda.x();
        fx.y = fenda.y();
        fx.z = fenda.z();
        fx.raio = (float) BossesConfig.numero("sala", "fendaDentroL", 92.0);
        fx.inicioMs = agora;
        fx.extra = Float.toString(fenda.yaw());
        BossesRede.enviar(jogador, 3, BossesRede.json(fx));
    }

    /**
     * A partir da vaga, o primeiro ponto com bloco sólido até 16 blocos abaixo; sem nenhum, a
     * própria vaga.
     */
    private static AbismoMapa.Ponto comChao(ServerLevel nivel, int vaga, boolean retorno) {
        // The slot wraps with floorMod, so slot 45 of 40 points starts at point 5 and -1 starts at
        // point 39. Each point from there is tested in order by scanning from its y down 17
        // positions, and the first point with a hit is returned.
        List<AbismoMapa.Ponto> lista = retorno ? AbismoMapa.dados().retorno : AbismoMapa.dados().vagas;
        int n = lista.size();
        int inicio = Math.floorMod(vaga, n);
        // Without a level no scan is possible, so the wrapped point itself is returned.
        if (nivel == null) {
            return lista.get(inicio);
        }
        for (int k = 0; k < n; k++) {
            AbismoMapa.Ponto ponto = lista.get((inicio + k) % n);
            int x = (int) Math.floor(ponto.x());
            int z = (int) Math.floor(ponto.z());
            int y = (int) Math.floor(ponto.y());
            for (int i = y; i >= y - 16; i--) {
                if (!nivel.m_8055_(new net.minecraft.core.BlockPos(x, i, z)).m_60795_()) {
                    return ponto;
                }
            }
        }
        return lista.get(inicio);
    }

    // ---------------- estado de voo ----------------

    private static void vooLigado(ServerPlayer jogador, long agora) {
        // Turns flight on now and has passoVoo reassert it for vooReafirmaMs, 3000 ms by default.
        EvJuntar.voo(jogador, true);
        VOO_ATE.put(jogador.m_20148_(), agora + BossesConfig.inteiro(
                "sala", "vooReafirmaMs", 3000L));
    }

    private static void tirarDaFrente(Sala sala, UUID jogador) {
        // Removes the player from every front and every arrival tracker of the room, since the
        // current front is not known here.
        for (EventoBoss.Frente frente : sala.ev.frentes.values()) {
            frente.jogadores.remove(jogador);
        }
        for (SalaChegada chegada : sala.chegadas.values()) {
            chegada.saiu(jogador);
        }
    }

    // ---------------- a volta ----------------

    /** Avisa o cliente da volta; com {@code fecha}, a saída espera {@link #VOLTA_FECHA_MS}. */
    private static void avisarVolta(ServerPlayer jogador, EventoBoss ev, boolean fecha, long agora) {
        // Only players still in the rift dimension, and only once until levar clears VOLTA_DESDE.
        // With fecha, the exit waits VOLTA_FECHA_MS; otherwise it may happen now.
        if (jogador == null || ev == null || jogador.m_9236_().m_46472_() != DIMENSAO
                || VOLTA_DESDE.containsKey(jogador.m_20148_())) {
            return;
        }
        VOLTA_DESDE.put(jogador.m_20148_(), fecha ? agora + VOLTA_FECHA_MS : agora);
        // extra tells the client whether the room closes (fecha) or the player leaves now (ja),
        // and whether the way out is the rift or the orbit.
        enviarFx(jogador, ev, FX_VOLTA, (fecha ? "fecha;" : "ja;")
                + (fendaExiste(ev) ? "fenda" : "orbita"), agora, fecha ? VOLTA_FECHA_MS : 0L);
    }

    /** Leva o jogador para perto da fenda ou, se ela não existe mais, para a órbita. */
    private static boolean levar(ServerPlayer jogador, EventoBoss ev) {
        // The notice runs first, with no wait, so the client gets FX_VOLTA before the teleport.
        avisarVolta(jogador, ev, false, agora());
        tenta(() -> EstadoCaido.limpar(jogador));
        tenta(() -> {
            if (ChampionsInstanceService.isInstanced(jogador)) {
                ChampionsInstanceService.leave(jogador);
            }
        });
        boolean ok;
        // While the rift exists, the target is a safe point around the event centre; otherwise the
        // player goes to orbit or to a spawn point.
        if (fendaExiste(ev)) {
            Vec3 seguro = pontoSeguro(ev, jogador.m_20148_());
            // Olhando para o centro do evento.
            float yaw = (float) (Math.toDegrees(Math.atan2(
                    ev.centro.f_82481_ - seguro.f_82481_, ev.centro.f_82479_ - seguro.f_82479_)) - 90.0);
            ok = EvJuntar.teleportar(jogador, ev.nivel, seguro.f_82479_, seguro.f_82480_, seguro.f_82481_,
                    yaw, 0);
        } else {
            ok = orbita(jogador);
        }
        // On failure nothing is cleared, so the anchor stays for the retry through SAIDAS.
        if (!ok) {
            return false;
        }
        long agora = agora();

        SalaAncora.limpar(jogador.getPersistentData());
        vooLigado(jogador, agora);
        VOLTA_DESDE.remove(jogador.m_20148_());
        // Flight is held for at least 7 s after the exit, even if a shorter deadline was set just
        // above.
        VOO_ATE.merge(jogador.m_20148_(), agora + 7000L, Math::max);
        // The post-exit shield lasts protecaoSeg but at least 4000 ms, so the 3 s default becomes
        // 4 s.
        SEGURO_ATE.put(jogador.m_20148_(), agora + Math.max(
                segundos("protecaoSeg", 3.0), 4000L));
        ArenaAbismo.limparCliente(jogador, ev == null ? "" : ev.id);
        tenta(() -> MusicaCombate.parar(jogador));
        if (ev != null) {
            enviarFx(jogador, ev, FX_SAIU, "", agora, 0L);
        }
        return true;
    }

    private static boolean fendaExiste(EventoBoss ev) {
        if (ev == null || ev.nivel == null) {
            return false;
        }
        // FUGA still counts as an open rift only while the room exists; later phases send players
        // to orbit.
        return switch (ev.fase) {
            case RACHADURA, PREPARO, ABERTURA, GOLPE_CONJUNTO, COLAPSO, RASTRO, LUTA, SELANDO -> true;
            case FUGA -> SALAS.containsKey(ev.id);
            default -> false;
        };
    }

    static Vec3 pontoSeguro(EventoBoss ev, UUID id) {
        // The logic picks the point from the event centre, the raioSeguro config (default 110),
        // the player's UUID and the Leviatã floor, which may be NaN.
        double[] p = SalaLogica.pontoSeguro(ev.centro.f_82479_, ev.centro.f_82480_, ev.centro.f_82481_,
                BossesConfig.numero("sala", "raioSeguro", 110.0), id, pisoLeviata());
        return new Vec3(p[0], p[1], p[2]);
    }

    /** O piso do Leviatã, ou {@code NaN} se não puder ser lido (avisa uma vez). */
    private static double pisoLeviata() {
        // Any failure reading the floor gives NaN, and the error is logged once per server run.
        double y;
        try {
            y = FendaServico.pisoLeviataY();
        } catch (RuntimeException | LinkageError e) {
            y = Double.NaN;
        }
        if (!Double.isFinite(y) && !avisouPiso) {
            avisouPiso = true;
            LOG.error("[Bosses] sem o piso do Leviatã do espaço (FendaServico.pisoLeviataY):"
                    + " a saída fica sem a trava");
        }
        return y;
    }

    private static void avisarOrbitaBaixa(String corpoId, double y, double piso) {
        // Logs once per server run, with coordinates rounded to whole numbers.
        if (avisouOrbita) {
            return;
        }
        avisouOrbita = true;
        LOG.warn("[Bosses] a órbita de {} fica em y {}, abaixo do piso do Leviatã {}:"
                        + " quem sai com a fenda fechada vai ao ponto de renascer",
                corpoId, String.format(java.util.Locale.ROOT, "%.0f", y),
                String.format(java.util.Locale.ROOT, "%.0f", piso));
    }

    /** Ponto na órbita do corpo, longe dos outros corpos do cosmos. */
    static double[] pontoDaOrbita(CosmosBodyDefinition corpo) {
        // Every other cosmos body becomes a no-go sphere: collision radius plus 24 for asteroids,
        // entry radius plus 48 for the rest.
        List<SalaLogica.Corpo> proibidos = new ArrayList<>();
        for (CosmosBodyDefinition outro : ChampionsCosmosService.definitions()) {
            if (outro == null || outro.id().equals(corpo.id())) {
                continue;
            }
            double r = outro.kind() == CosmosBodyKind.ASTEROID
                    ? outro.collisionRadius() + 24 : outro.entryRadius() + 48;
            proibidos.add(new SalaLogica.Corpo(outro.x(), outro.y(), outro.z(), r));
        }
        // The seed is derived from the body id, so the same body gives the same orbit point each
        // time.
        return SalaLogica.pontoDaOrbita(
                corpo.x(), corpo.y(), corpo.z(), corpo.entryRadius(),
                PlanetVisualGenerator.stableSeed(corpo.id(), 0L), proibidos);
    }

    private static boolean orbita(ServerPlayer jogador) {
        // The body comes from the corpoOrbita config (default dragonminez:earth), and the space
        // dimension comes from the cosmos config.
        String corpoId = BossesConfig.texto("sala", "corpoOrbita", "dragonminez:earth");
        double piso = pisoLeviata();
        String dimensao = "";
        try {
            CosmosBodyDefinition corpo = ChampionsCosmosService.definition(corpoId);
            dimensao = ChampionsCosmosConfig.get().spaceDimension;
            ResourceLocation dimId = ResourceLocation.m_135820_(dimensao);
            ServerLevel espaco = dimId == null ? null
                    : jogador.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
            if (corpo != null && espaco != null) {
                double[] ponto = pontoDaOrbita(corpo);
                // A point the floor rule rejects is not used; the player goes to the spawn point
                // instead.
                if (!SalaLogica.orbitaServe(ponto[1], piso)) {
                    avisarOrbitaBaixa(corpoId, ponto[1], piso);
                } else if (EvJuntar.teleportar(jogador, espaco, ponto[0], ponto[1], ponto[2],
                        jogador.m_146908_(), 0)) {
                    try {
                        ChampionsCosmosService.orbit(jogador, corpoId);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.warn("[Bosses] órbita de {}: {}", jogador.m_36316_().getName(), e.toString());
                    }
                    // A órbita pode ter movido o jogador para baixo do piso.
                    if (jogador.m_9236_() != espaco || SalaLogica.orbitaServe(jogador.m_20186_(), piso)) {
                        return true;
                    }
                    avisarOrbitaBaixa(corpoId, jogador.m_20186_(), piso);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] sem órbita para {}: {}", jogador.m_36316_().getName(), e.toString());
        }
        // Reached on every failure path, including exceptions, so an exit always ends with some
        // teleport attempt.
        return renascer(jogador, piso, dimensao);
    }

    private static boolean renascer(ServerPlayer jogador, double piso, String dimensao) {
        // The player's own spawn is rejected when it lies in the space dimension at a height the
        // floor rule refuses. The destination then becomes the players' Earth level and its
        // default spawn position.
        ServerLevel destino = jogador.f_8924_.m_129880_(jogador.m_8963_());
        BlockPos marca = jogador.m_8961_();
        // Um ponto de renascer no espaço abaixo do piso não serve.
        if (destino != null && marca != null
                && destino.m_46472_().m_135782_().toString().equals(dimensao)
                && !SalaLogica.orbitaServe(marca.m_123342_() + 1, piso)) {
            destino = null;
        }
        if (destino == null || marca == null) {
            destino = TerraDosJogadores.nivel(jogador.f_8924_);
            marca = destino.m_220360_();
        }
        // Lands at the centre of the block, one block above the stored position.
        return EvJuntar.teleportar(jogador, destino,
                marca.m_123341_() + 0.5, marca.m_123342_() + 1, marca.m_123343_() + 0.5,
                jogador.m_146908_(), 0);
    }

    // ---------------- o encerramento ----------------

    /** Cancela as viagens, põe quem está dentro na fila de saída e esvazia a fila do portal. */
    static void encerrar(EventoBoss ev) {
        // Runs once per room. The flag and the reset of encerrarEm stop the tick from calling it
        // again.
        Sala sala = SALAS.get(ev.id);
        if (sala == null || sala.encerrando) {
            return;
        }
        sala.encerrando = true;
        sala.encerrarEm = 0L;
        long agora = agora();
        MinecraftServer servidor = servidor();
        // Members on the way are cancelled. Members inside are queued for exit with this room,
        // after a closing notice. Disconnected members are simply removed, so their next login
        // goes through the anchor path.
        for (SalaLogica.Membro membro : sala.logica.membros()) {
            ServerPlayer jogador = servidor == null ? null : servidor.m_6846_().m_11259_(membro.id);
            if (membro.estado == SalaLogica.Estado.A_CAMINHO) {
                sala.logica.saiu(membro.id, agora);
                if (jogador != null) {
                    SalaAncora.limpar(jogador.getPersistentData());
                    enviarFx(jogador, ev, FX_CANCELA, "", agora, 0L);
                }
            } else if (membro.naSala()) {
                sala.logica.saiu(membro.id, agora);
                if (jogador != null) {
                    // Offline members inside get no Saida; their anchor brings them out on login.
                    SAIDAS.add(new Saida(membro.id, ev, sala));
                    avisarVolta(jogador, ev, true, agora);
                }
            } else if (membro.estado == SalaLogica.Estado.DESCONECTADO) {
                sala.logica.saiu(membro.id, agora);
            }
        }
        // Empties the portal queue; the queued players keep their DO_JOGADOR entry until fechar
        // removes it.
        for (UUID id : sala.logica.fila()) {
            sala.logica.tirarDaFila(id);
        }
    }

    private static void fechar(Sala sala) {
        MinecraftServer servidor = servidor();
        // Restores the arena, destroys every positive-numbered front instance and empties the
        // front lists before the room is dropped.
        ArenaAbismo.restaurar(sala.ev);
        if (servidor != null) {
            for (int frente : sala.ev.frentes.keySet()) {
                if (frente > 0) {
                    ChampionsInstanceService.destroy(servidor, instanciaId(sala.ev, frente));
                }
            }
        }
        for (EventoBoss.Frente frente : sala.ev.frentes.values()) {
            frente.jogadores.clear();
        }
        SALAS.remove(sala.ev.id);
        // Removes every player still mapped to this room, including queued and offline ones.
        DO_JOGADOR.values().removeIf(s -> s == sala);

        LOG.info("[Bosses] sala de {} fechada", sala.ev.id);
    }

    // ---------------- morte e queda ----------------

    /** Na sala, a morte vira queda. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent event) {
        // Runs at HIGHEST priority so the death is cancelled before other listeners act on it.
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer jogador) || jogador.m_9236_().m_5776_()) {
            return;
        }
        // Members excluded by the three player checks, and anyone outside the rift dimension, die
        // normally.
        if (jogador.m_9232_() || jogador.m_5833_() || jogador.m_7500_()
                || jogador.m_9236_().m_46472_() != DIMENSAO) {
            return;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null || !membro.naSala()) {
            return;
        }

        // The death is cancelled, health is raised back to a positive value, and the logic decides
        // the fall type using whether an online ally fights on the same front.
        event.setCanceled(true);
        manterVivo(jogador);
        long agora = agora();
        SalaLogica.Queda queda = sala.logica.queda(jogador.m_20148_(), agora, temAliado(sala, membro));
        aplicarQueda(sala, jogador, membro, queda, agora);
    }

    private static void manterVivo(ServerPlayer jogador) {
        // Exact health is raised to 1 only when it is managed and at or below zero; the vanilla
        // health check follows for the same reason.
        try {
            if (ChampionsExactHealthService.isManaged(jogador)) {
                BigDecimal atual = ChampionsExactHealthService.current(jogador);
                if (atual == null || atual.signum() <= 0) {
                    ChampionsExactHealthService.setCurrent(jogador, BigDecimal.ONE);
                }
            }
        } catch (RuntimeException ignorado) {
        }
        if (jogador.m_21223_() <= 0) {
            jogador.m_21153_(1);
        }
        jogador.m_20095_();
    }

    /** Há outro lutador online na mesma frente. */
    private static boolean temAliado(Sala sala, SalaLogica.Membro membro) {
        // Counts only other members on the same front who are fighting and online; offline
        // fighters do not count as allies.
        MinecraftServer servidor = servidor();
        if (servidor == null) {
            return false;
        }
        for (SalaLogica.Membro outro : sala.logica.membros()) {
            if (outro == membro || outro.frente != membro.frente || !outro.lutando()) {
                continue;
            }
            if (servidor.m_6846_().m_11259_(outro.id) != null) {
                return true;
            }
        }
        return false;
    }

    private static void aplicarQueda(Sala sala, ServerPlayer jogador,
            SalaLogica.Membro membro, SalaLogica.Queda queda, long agora) {
        // An ignored fall does nothing, not even the fall count in ContaServidor.
        if (queda == SalaLogica.Queda.IGNORADA) {
            return;
        }
        ContaServidor.caiu(sala.ev, jogador);
        tenta(() -> jogador.m_5810_());
        switch (queda) {
            // A downed fall uses the downed state for caidoMs. If the state cannot be entered, the
            // fall is resolved at once through fimDoCaido.
            case CAIDO, TODOS_CAIDOS -> {
                boolean caido = false;
                try {
                    caido = EstadoCaido.cair(jogador, CAIDO, sala.logica.regras.caidoMs);
                } catch (RuntimeException | LinkageError e) {
                    LOG.warn("[Bosses] EstadoCaido: {}", e.toString());
                }
                if (!caido) {
                    // Sem o estado de caído, a queda termina na hora.
                    aplicarFimDaQueda(sala, jogador, membro,
                            sala.logica.fimDoCaido(jogador.m_20148_(), agora), agora);
                } else {
                    vooLigado(jogador, agora);
                }
                // When everyone on the front is down, the weighted defeat is scheduled even if
                // some are lifted later.
                if (queda == SalaLogica.Queda.TODOS_CAIDOS) {
                    derrota(sala, "todos_caidos", agora);
                }
            }
            default -> aplicarFimDaQueda(sala, jogador, membro, queda, agora);
        }
    }

    private static void aplicarFimDaQueda(Sala sala, ServerPlayer jogador,
            SalaLogica.Membro membro, SalaLogica.Queda queda, long agora) {
        ContaServidor.vidas(sala.ev, jogador, membro.vidas);
        SalaAncora.atualizar(jogador.getPersistentData(), membro.frente, membro.vidas);
        // Three outcomes count as losing a life. The life value lost is read before the switch
        // moves or heals the player.
        boolean perdeuVida = queda == SalaLogica.Queda.PERDEU_VIDA
                || queda == SalaLogica.Queda.ESPERA
                || queda == SalaLogica.Queda.SEM_VIDAS;
        double perdida = sala.peso && perdeuVida
                ? ContaServidor.vidaPerdida(sala.ev, jogador) : 0.0;
        switch (queda) {
            // With a life left the player returns to the fight at once. In weighted rooms, the
            // weakness and its remaining time are sent too.
            case PERDEU_VIDA -> {
                voltar(sala, jogador, membro, agora);
                enviarFx(jogador, sala.ev, FX_VIDA, Integer.toString(membro.vidas), agora, 0L);
                if (sala.peso) {
                    ContaServidor.fraco(sala.ev, jogador, membro.fracoAteMs);
                    if (membro.fracoAteMs > agora) {
                        enviarFx(jogador, sala.ev, FX_FRACO, "vida", agora, membro.fracoAteMs - agora);
                    }
                    jogador.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                            "bosses.peso.vida", membro.vidas,
                            num(sala.logica.regras.protecaoVolta() / 1000.0, 0),
                            num(sala.logica.regras.fraquezaMs / 1000.0, 0)));
                }
            }
            // Waiting players stay in the instance as observers; the FX_VIDA effect lasts
            // esperaMs.
            case ESPERA -> {
                observar(sala, jogador, membro, agora);
                enviarFx(jogador, sala.ev, FX_VIDA, Integer.toString(membro.vidas), agora, sala.logica.regras.esperaMs);
                if (sala.peso) {
                    jogador.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                            "bosses.peso.espera", membro.vidas,
                            num(sala.logica.regras.esperaMs / 1000.0, 0)));
                }
            }
            case SEM_VIDAS -> {
                observar(sala, jogador, membro, agora);
                // ultima marks the player whose loss empties the room before any defeat is
                // scheduled; that player skips the eco messages.
                boolean ultima = sala.peso && sala.derrotaEm == 0L
                        && sala.logica.semNinguem();
                enviarFx(jogador, sala.ev, FX_SEM_VIDAS, ultima ? "ultima" : "", agora, 0L);
                if (sala.peso) {
                    String eco = ContaServidor.eco(sala.ev, jogador);
                    if (!ultima) {
                        jogador.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                                "bosses.peso.eco",
                                net.minecraft.network.chat.Component.m_237115_(
                                        "bosses.hud.medalha." + eco)));
                        jogador.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                                "bosses.peso.eco.curto"), true);
                    }
                } else {
                    jogador.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                            "bosses.sala.sem_vidas"), true);
                }
            }
            default -> { }
        }
        // Weighted life loss adds to the grouped refund notice, records the change, and may
        // schedule the sem_vidas defeat.
        if (sala.peso && perdeuVida) {
            avisoDevolveu(sala, perdida, agora);
            ContaServidor.parteAgora(sala.ev, jogador);
            conferirDerrota(sala, agora);
        }
    }

    /** Volta para a luta num ponto de retorno, curado e protegido. */
    private static void voltar(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // Returns the player to a return point with ground below, rejoins the front's instance as
        // a participant if needed, and fully heals them.
        tenta(() -> EstadoCaido.limpar(jogador));
        ServerLevel nivel = nivel(jogador.f_8924_);
        AbismoMapa.Ponto volta = comChao(nivel, membro.vaga, true);
        if (nivel != null) {
            EvJuntar.teleportar(jogador, nivel, volta.x(), volta.y(), volta.z(), volta.yaw(), 0);
        }
        String id = instanciaId(sala.ev, membro.frente);
        if (!id.equals(ChampionsInstanceService.instanceId(jogador))
                || ChampionsInstanceService.membership(jogador).mode() != ChampionsInstanceMode.PARTICIPANT) {
            ChampionsInstanceService.join(jogador, id, false);
        }
        tenta(() -> ChampionsExactHealthService.fullHeal(jogador));
        jogador.m_20095_();
        jogador.f_19789_ = 0.0f;
        // Protection only grows: an existing longer protection is kept.
        membro.protegidoAteMs = Math.max(membro.protegidoAteMs, agora + sala.logica.regras.protecaoMs);
        vooLigado(jogador, agora);
    }

    /** Fica na instância como observador. */
    private static void observar(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // Observers are healed and joined with the observer flag, and they keep flying.
        tenta(() -> EstadoCaido.limpar(jogador));
        tenta(() -> ChampionsExactHealthService.fullHeal(jogador));
        ChampionsInstanceService.join(jogador, instanciaId(sala.ev, membro.frente), true);
        jogador.m_20095_();
        jogador.f_19789_ = 0.0f;
        vooLigado(jogador, agora);
    }

    /**
     * Ends a fall from the downed-state callback. A player who has left the room since gets
     * nothing.
     */
    static void fimDoCaido(ServerPlayer jogador) {
        if (!BossesChave.ligada() || jogador == null) {
            return;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null) {
            return;
        }
        long agora = agora();
        aplicarFimDaQueda(sala, jogador, membro, sala.logica.fimDoCaido(jogador.m_20148_(), agora), agora);
    }

    static void levantado(ServerPlayer levantador, ServerPlayer caido) {
        if (!BossesChave.ligada() || caido == null) {
            return;
        }
        Sala sala = DO_JOGADOR.get(caido.m_20148_());
        if (sala == null) {
            return;
        }
        // The logic must accept the lift, otherwise nothing is credited.
        if (!sala.logica.levantou(caido.m_20148_(), agora())) {
            return;
        }
        if (levantador != null) {
            ContaServidor.levantou(sala.ev, levantador, caido);
        }
        // Weakness after a lift applies only in weighted rooms with a positive fraquezaLevantarMs.
        SalaLogica.Membro membro = sala.peso ? sala.logica.membro(caido.m_20148_()) : null;
        if (membro != null && sala.logica.regras.fraquezaLevantarMs > 0L) {
            ContaServidor.fraco(sala.ev, caido, membro.fracoAteMs);
            enviarFx(caido, sala.ev, FX_FRACO, "levantou",
                    agora(), sala.logica.regras.fraquezaLevantarMs);
            caido.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                    "bosses.peso.levantado",
                    num(sala.logica.regras.fraquezaLevantarMs / 1000.0, 0)));
            ContaServidor.parteAgora(sala.ev, caido);
        }
    }

    // ---------------- o dano ----------------

    /**
     * Sem dano: logo depois de sair da sala, e dentro dela fora do estado ativo, durante a
     * proteção ou enquanto chega.
     */
    private static boolean blindado(ServerPlayer jogador) {
        // Fast path when nobody is in a room and no post-exit shield is active.
        if (DO_JOGADOR.isEmpty() && SEGURO_ATE.isEmpty()) {
            return false;
        }
        long agora = agora();
        Long segurado = SEGURO_ATE.get(jogador.m_20148_());
        // Expired shields are removed lazily, the first time they are checked after running out.
        if (segurado != null) {
            if (segurado > agora) {
                return true;
            }
            SEGURO_ATE.remove(jogador.m_20148_());
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null || membro.estado == SalaLogica.Estado.FORA
                || membro.estado == SalaLogica.Estado.DESCONECTADO) {
            return false;
        }
        // Members who are not ATIVO are always shielded. ATIVO members are shielded until
        // protegidoAteMs and while the arrival reveal is on; FORA and DESCONECTADO are not
        // shielded by the room.
        return membro.estado != SalaLogica.Estado.ATIVO
                || agora < membro.protegidoAteMs || chegando(jogador, membro);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        // Cancels vanilla attacks on shielded players, on the server side only.
        if (!BossesChave.ligada() || !(event.getEntity() instanceof ServerPlayer jogador)
                || jogador.m_9236_().m_5776_()) {
            return;
        }
        if (blindado(jogador)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent event) {
        // Same shield for the exact damage path.
        if (!BossesChave.ligada() || !(event.target() instanceof ServerPlayer jogador)) {
            return;
        }
        if (blindado(jogador)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chao(LivingFallEvent event) {
        if (!BossesChave.ligada() || !(event.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        // Fall damage is cancelled for every player in the rift dimension, member or not.
        if (jogador.m_9236_().m_46472_() == DIMENSAO) {
            event.setCanceled(true);
        }
    }

    // ---------------- a arena é intocável ----------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent event) {
        if (!BossesChave.ligada() || !(event.getLevel() instanceof net.minecraft.world.level.Level nivel)
                || nivel.m_46472_() != DIMENSAO) {
            return;
        }
        // A break is kept only if the player passes both the level 2 check and jogador.m_7500_();
        // anything else is cancelled.
        if (!event.getPlayer().m_20310_(2) || !event.getPlayer().m_7500_()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent event) {
        if (!BossesChave.ligada() || !(event.getLevel() instanceof net.minecraft.world.level.Level nivel)
                || nivel.m_46472_() != DIMENSAO) {
            return;
        }
        // Placements by non-players are always cancelled; players must pass both checks to place a
        // block.
        if (!(event.getEntity() instanceof Player jogador)
                || (!jogador.m_20310_(2) || !jogador.m_7500_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate event) {
        if (!BossesChave.ligada() || event.getLevel().m_46472_() != DIMENSAO) {
            return;
        }
        // Clears only the block list, so explosions in the dimension keep their other effects but
        // break no blocks.
        event.getAffectedBlocks().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(ItemTossEvent event) {
        if (!BossesChave.ligada() || !(event.getPlayer() instanceof ServerPlayer jogador)) {
            return;
        }
        // Only room members in the dimension are stopped; others toss items normally.
        if (jogador.m_9236_().m_46472_() != DIMENSAO || membro(jogador) == null) {
            return;
        }
        // O item volta para o inventário.
        event.setCanceled(true);
        // The toss is cancelled and a copy of the tossed stack is added back to the inventory.
        jogador.m_150109_().m_36054_(event.getEntity().m_32055_().m_41777_());
    }

    // ---------------- bloqueios de quem está na sala ----------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fusao(DMZEvent.FusionEvent event) {
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return;
        }
        // A fusion is cancelled if either side is a room member not in the FORA state; a
        // non-player target counts as not a member.
        boolean iniciador = !ehFora(event.getInitiator());
        boolean alvo = event.getTarget() instanceof ServerPlayer destino && !ehFora(destino);
        if (iniciador || alvo) {
            event.setCanceled(true);
        }
    }

    private static boolean ehFora(ServerPlayer jogador) {
        // Players with no membership, including queued-only players, count as outside.
        SalaLogica.Membro membro = membro(jogador);
        return membro == null || membro.estado == SalaLogica.Estado.FORA;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void treino(TreinoMentalEvento.Iniciando event) {
        // Members not in the FORA state cannot start mental training.
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty() || ehFora(event.jogador())) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cosmos(CosmosBodyTravelEvent event) {
        // Cosmos body travel and fast travel are blocked for members not in the FORA state.
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty() || ehFora(event.player())) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void viagem(CosmosFastTravelEvent.Start event) {
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty() || ehFora(event.player())) {
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent event) {
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return;
        }
        // Only player sources are affected, and players passing the level 2 check are never
        // blocked.
        if (!(event.getParseResults().getContext().getSource().m_81373_()
                instanceof ServerPlayer jogador) || jogador.m_20310_(2)) {
            return;
        }
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null) {
            return;
        }

        // The root is the first word, lowercased, without a leading slash or namespace, so
        // /minecraft:TP @s becomes tp.
        String linha = event.getParseResults().getReader().getString().trim();
        if (linha.startsWith("/")) {
            linha = linha.substring(1);
        }
        int espaco = linha.indexOf(' ');
        String raiz = espaco < 0 ? linha : linha.substring(0, espaco);
        raiz = raiz.toLowerCase(Locale.ROOT);
        // "minecraft:tp" conta como "tp".
        int doisPontos = raiz.indexOf(':');
        if (doisPontos >= 0) {
            raiz = raiz.substring(doisPontos + 1);
        }
        // Quem já está fora só perde o "back"; quem está dentro, a lista configurada.
        if (membro.estado == SalaLogica.Estado.FORA) {
            if (!raiz.equals("back")) {
                return;
            }
        } else if (!comandosBloqueados().contains(raiz)) {
            return;
        }
        // The command is cancelled and the player sees bosses.sala.comando on the action bar.
        event.setCanceled(true);
        jogador.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                "bosses.sala.comando"), true);
    }

    // ---------------- login e logout ----------------

    @SubscribeEvent
    public static void saiuDoServidor(PlayerEvent.PlayerLoggedOutEvent event) {
        // The per-player timers are dropped first, so the next login starts clean.
        if (!BossesChave.ligada() || DO_JOGADOR.isEmpty()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        UUID id = jogador.m_20148_();
        VOO_ATE.remove(id);
        SEGURO_ATE.remove(id);
        VOLTA_DESDE.remove(id);
        LOGIN.remove(id);
        Sala sala = DO_JOGADOR.get(id);
        if (sala == null) {
            return;
        }
        SalaLogica.Membro membro = sala.logica.membro(id);
        // A queued player with no member entry is removed from the queue and the mapping.
        if (membro == null) {
            sala.logica.tirarDaFila(id);
            DO_JOGADOR.remove(id);
            return;
        }
        boolean aCaminho = membro.estado == SalaLogica.Estado.A_CAMINHO;

        // The member is marked disconnected and dropped from fronts and trackers. The anchor is
        // cleared for a trip not yet taken, or updated with front and lives so the login can
        // decide a return.
        sala.logica.desconectou(id, agora());
        tenta(() -> EstadoCaido.limpar(jogador));
        tirarDaFrente(sala, id);
        if (aCaminho) {
            SalaAncora.limpar(jogador.getPersistentData());
        } else {
            SalaAncora.atualizar(jogador.getPersistentData(), membro.frente, membro.vidas);
        }
    }

    /** O login é atendido no tique seguinte. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrouNoServidor(PlayerEvent.PlayerLoggedInEvent event) {
        // Runs at LOWEST priority and only marks the player; the real handling is done by
        // passoLogin on the next tick.
        if (!(event.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        // Com a chave desligada, ainda é preciso tirar quem ficou com âncora.
        boolean resgate = SalaAncora.tem(jogador.getPersistentData());
        if (!BossesChave.ligada() && !resgate) {
            return;
        }
        if (resgate || jogador.m_9236_().m_46472_() == DIMENSAO
                || DO_JOGADOR.containsKey(jogador.m_20148_())) {
            LOGIN.add(jogador.m_20148_());
        }
    }

    /** A âncora sobrevive ao renascer. */
    @SubscribeEvent
    public static void clone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        // Only death clones carry the anchor over. The DragonMineZBossSala tag is copied whole
        // into the new player's data.
        if (!event.isWasDeath()) {
            return;
        }
        if (!SalaAncora.tem(event.getOriginal().getPersistentData())) {
            return;
        }
        event.getEntity().getPersistentData()
                .m_128365_("DragonMineZBossSala", event.getOriginal().getPersistentData()
                        .m_128469_("DragonMineZBossSala").m_6426_());
    }

    private static void atenderLogin(ServerPlayer jogador, long agora) {
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null
                : sala.logica.membro(jogador.m_20148_());
        // A disconnected member asks the logic whether to return; only Volta.SALA puts the player
        // back in, and anything else sends them out.
        if (membro != null && membro.estado == SalaLogica.Estado.DESCONECTADO) {
            boolean abertaParaQuemVolta = SalaLogica.abertaParaQuemVolta(sala.encerrando,
                    sala.ev.fase.combate(), sala.vitoria.segura(BossesServico.agoraMs()));
            if (sala.logica.reconectou(jogador.m_20148_(), agora, abertaParaQuemVolta)
                    == SalaLogica.Volta.SALA) {
                voltarDaQueda(sala, jogador, membro, agora);
                return;
            }
            levarOuFila(jogador, sala.ev);
            return;
        }
        // Members already inside or on the way need nothing more.
        if (membro != null && (membro.naSala() || membro.estado == SalaLogica.Estado.A_CAMINHO)) {
            return;
        }
        // A player with an anchor, or a player in the dimension who fails livreNaDimensao while
        // the key is on, is taken out. The target is the anchor's room event, else the live event
        // with that id, else null.
        if (SalaAncora.tem(jogador.getPersistentData())
                || jogador.m_9236_().m_46472_() == DIMENSAO && BossesChave.ligada()
                && !livreNaDimensao(jogador)) {
            SalaAncora.Dados ancora = SalaAncora.ler(jogador.getPersistentData());
            Sala sala2 = ancora == null ? null : SALAS.get(ancora.evento());
            levarOuFila(jogador, sala2 != null ? sala2.ev
                    : eventoAtivo(ancora == null ? "" : ancora.evento()));
        }
    }

    private static EventoBoss eventoAtivo(String id) {
        // Scans the service's events by id. A miss or an error gives null, and levar then uses the
        // orbit path.
        try {
            for (EventoBoss ev : BossesServico.eventos()) {
                if (ev.id.equals(id)) {
                    return ev;
                }
            }
            return null;
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Reconexão que volta para a sala. */
    private static void voltarDaQueda(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // Uses a return point instead of the original slot, joins with the observer flag when no
        // lives remain, and replays the arrival as late with the volta marker.
        ServerLevel nivel = nivel(jogador.f_8924_);
        AbismoMapa.Ponto volta = comChao(nivel, membro.vaga, true);
        if (nivel != null) {
            EvJuntar.teleportar(jogador, nivel, volta.x(), volta.y(), volta.z(), volta.yaw(), 0);
        }
        ChampionsInstanceService.join(jogador, instanciaId(sala.ev, membro.frente), membro.vidas <= 0);
        EventoBoss.Frente frente = sala.ev.frentes.get(membro.frente);
        if (frente != null && !frente.jogadores.contains(membro.id)) {
            frente.jogadores.add(membro.id);
        }
        vooLigado(jogador, agora);
        ContaServidor.vidas(sala.ev, jogador, membro.vidas);
        ArenaAbismo.sincronizar(jogador, sala.ev, membro.frente);
        chegadaDe(sala, membro.frente).chegou(membro.id, agora, true);
        enviarFendaDeDentro(jogador, sala.ev, agora);
        enviarPalco(jogador, sala, membro, volta, true, agora);
        enviarFx(jogador, sala.ev, FX_CHEGOU, "volta", agora, 0L);
    }

    private static void levarOuFila(ServerPlayer jogador, EventoBoss ev) {
        // A failed exit goes to SAIDAS without a room, so it never delays a close.
        if (!levar(jogador, ev)) {
            SAIDAS.add(new Saida(jogador.m_20148_(), ev, null));
        }
    }

    private static boolean livreNaDimensao(ServerPlayer jogador) {
        // Players passing any of the three checks may stay in the dimension without a membership.
        return jogador.m_7500_() || jogador.m_5833_()
                || jogador.m_20310_(2);
    }

    // ---------------- o tique ----------------

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, at the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer servidor = event.getServer();
        if (servidor == null) {
            return;
        }
        // With the key off, only logins and pending exits run, so anchored players still get out.
        if (!BossesChave.ligada()) {
            // Com a chave desligada, só os logins e as saídas pendentes.
            if (!LOGIN.isEmpty()) {
                passoLogin(servidor, agora());
            }
            if (!SAIDAS.isEmpty()) {
                passoSaidas(servidor);
            }
            return;
        }
        long agora = agora();
        // Arena failures are logged, so the room steps below still run.
        try {
            AbismoTeste.passo(servidor);
            ArenaAbismo.passo(servidor);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("[Bosses] sala, passo da arena: {}", e.toString());
        }
        if (!LOGIN.isEmpty()) {
            passoLogin(servidor, agora);
        }
        if (!VOO_ATE.isEmpty()) {
            passoVoo(servidor, agora);
        }
        if (!SAIDAS.isEmpty()) {
            passoSaidas(servidor);
        }
        if (!SALAS.isEmpty()) {
            long agoraMs = BossesServico.agoraMs();
            for (Sala sala : new ArrayList<>(SALAS.values())) {
                // encerrarEm is compared with BossesServico.agoraMs and derrotaEm with agora(),
                // matching the clocks they were set with.
                if (sala.encerrarEm > 0L && agoraMs >= sala.encerrarEm) {
                    encerrar(sala.ev);
                    continue;
                }
                if (sala.derrotaEm > 0L && agora >= sala.derrotaEm) {
                    try {
                        executarDerrota(sala);
                    } catch (RuntimeException | LinkageError e) {
                        LOG.error("[Bosses] derrota de {}: {}", sala.ev.id, e.toString());
                    }
                    // The room skips the rest of this tick after a defeat runs.
                    continue;
                }
                if (sala.quedasJuntas > 0 && agora >= sala.avisoDevolveMs) {
                    soltarAvisoDevolveu(sala, agora);
                }
                // During GOLPE_CONJUNTO, a victory is registered once and stops further scene
                // tracking. Without one, a false to true change of emCena starts the golpe window.
                if (sala.ev.fase == BossFase.GOLPE_CONJUNTO && !sala.encerrando) {
                    if (sala.ev.vitoria) {
                        if (!sala.vitoria.comecou()) {
                            registrarVitoria(sala, agoraMs);
                        }
                        continue;
                    }
                    // A cena de golpe começou agora.
                    boolean emCenaAgora = emCena(sala.ev);
                    if (emCenaAgora && !sala.golpeEmAntes) {
                        golpeComecou(sala, agoraMs);
                    }
                    sala.golpeEmAntes = emCenaAgora;
                }
            }
            // Arrivals for every room run after the per-room checks, in the same tick.
            passoChegadas(servidor, agora);
        }
        // The void sweep runs every 250 ms and the slower sweep every 1000 ms, both on wall-clock
        // time.
        if (agora >= proximoVazioMs) {
            proximoVazioMs = agora + 250L;
            passoVazio(servidor, agora);
        }
        if (agora >= proximoSegundoMs) {
            proximoSegundoMs = agora + 1000L;
            segundo(servidor, agora);
        }
    }

    private static void passoLogin(MinecraftServer servidor, long agora) {
        Iterator<UUID> itera = LOGIN.iterator();
        while (itera.hasNext()) {
            ServerPlayer jogador = servidor.m_6846_().m_11259_(itera.next());
            // Each id is removed before it is handled, so a failing login is not retried on every
            // tick.
            itera.remove();
            if (jogador == null) {
                continue;
            }
            try {
                atenderLogin(jogador, agora);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("[Bosses] login na sala: {}", e.toString());
            }
        }
    }

    /** Reafirma o voo e zera a queda até o prazo de cada um. */
    private static void passoVoo(MinecraftServer servidor, long agora) {
        Iterator<Map.Entry<UUID, Long>> itera = VOO_ATE.entrySet().iterator();
        while (itera.hasNext()) {
            Map.Entry<UUID, Long> entrada = itera.next();
            ServerPlayer jogador = servidor.m_6846_().m_11259_(entrada.getKey());
            // An entry ends when its deadline passes or its player is offline. Until then, each
            // tick turns flight on and calls jogador.m_183634_().
            if (jogador == null || agora > entrada.getValue()) {
                itera.remove();
                continue;
            }
            EvJuntar.voo(jogador, true);
            jogador.m_183634_();
        }
    }

    /** Leva até {@code saidasPorTick} jogadores para fora e fecha as salas já vazias. */
    private static void passoSaidas(MinecraftServer servidor) {
        // At most saidasPorTick exits (default 6, at least 1) per tick. Exits still waiting for
        // the client go back to the tail. Offline players are dropped, and their anchor handles
        // them on login.
        int limite = Math.max(1, (int) BossesConfig.inteiro("sala", "saidasPorTick", 6L));
        for (int feito = 0; feito < limite && !SAIDAS.isEmpty(); feito++) {
            Saida saida = SAIDAS.poll();
            ServerPlayer jogador = servidor.m_6846_().m_11259_(saida.id());
            Long contagem = jogador == null ? null : VOLTA_DESDE.get(saida.id());
            if (contagem != null && agora() < contagem) {
                // Ainda esperando o fecho no cliente.
                SAIDAS.addLast(saida);
            } else if (jogador != null) {
                if (saida.sala() != null) {
                    tirarDaFrente(saida.sala(), saida.id());
                }
                if (!levar(jogador, saida.ev())) {
                    // A failed teleport goes back to the tail and ends this tick's loop, so one
                    // failing player does not use up the whole budget.
                    SAIDAS.addLast(saida);
                    break;
                }
            }
        }
        // The closing flags are captured first, then rooms with no pending exits are closed, since
        // fechar changes SALAS.
        Map<Sala, Boolean> prontas = new LinkedHashMap<>();
        for (Sala daJanela : new ArrayList<>(SALAS.values())) {
            prontas.put(daJanela, daJanela.encerrando);
        }
        for (Map.Entry<Sala, Boolean> entrada : prontas.entrySet()) {
            if (entrada.getValue() && semSaidaPendente(entrada.getKey())) {
                fechar(entrada.getKey());
            }
        }
    }

    private static boolean semSaidaPendente(Sala sala) {
        // Linear scan of the exit queue for any entry bound to this room.
        for (Saida saida : SAIDAS) {
            if (saida.sala() == sala) {
                return false;
            }
        }
        return true;
    }

    // ---------------- as chegadas ----------------

    private static void passoChegadas(MinecraftServer servidor, long agora) {
        // One teleport budget (teleportesPorTick, default 6) is shared by every room in this tick.
        int limite = Math.max(1, (int) BossesConfig.inteiro(
                "sala", "teleportesPorTick", 6L));
        for (Sala sala : new ArrayList<>(SALAS.values())) {
            // A closing room is closed here once its exits are drained; its arrivals are not
            // processed.
            if (sala.encerrando) {
                if (semSaidaPendente(sala)) {
                    fechar(sala);
                }
                continue;
            }
            for (SalaLogica.Membro membro : new ArrayList<>(sala.logica.membros())) {
                if (membro.estado != SalaLogica.Estado.A_CAMINHO || membro.chegaMs > agora) {
                    continue;
                }
                ServerPlayer jogador = servidor.m_6846_().m_11259_(membro.id);
                // An offline member whose arrival time came is marked disconnected, without using
                // the budget.
                if (jogador == null) {
                    sala.logica.desconectou(membro.id, agora);
                    continue;
                }
                // Once the budget is spent, the method returns, so later rooms and this room's
                // reveal and end-of-arrival steps wait for the next tick.
                if (limite <= 0) {
                    // O resto chega no próximo tique.
                    return;
                }
                limite--;
                try {
                    // An arrival that throws takes the member out of the room so the tick does not
                    // fail on it again.
                    chegar(sala, jogador, membro, agora);
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("[Bosses] chegada de {}: {}", jogador.m_36316_().getName(), e.toString());
                    sala.logica.saiu(membro.id, agora);
                }
            }
            if (!sala.chegadaPendente.isEmpty()) {
                tocarChegadas(sala, servidor, agora);
            }

            if (!sala.chegadas.isEmpty()) {
                fimDasChegadas(sala, agora);
            }
        }
    }

    /** Toca a revelação das frentes pendentes quando é a hora delas. */
    private static void tocarChegadas(Sala sala, MinecraftServer servidor, long agora) {
        // A front may wait only while some on-time member of it is still on the way. With no
        // tracker, it waits as long as that holds. With a tracker, revelaEm gives the time to
        // play.
        for (Iterator<Integer> itera = sala.chegadaPendente.iterator(); itera.hasNext();) {
            int frente = itera.next();
            boolean podeEsperar = false;
            for (SalaLogica.Membro vivo : sala.logica.membros()) {
                if (vivo.frente == frente
                        && vivo.estado == SalaLogica.Estado.A_CAMINHO
                        && !vivo.tardio) {
                    podeEsperar = true;
                    break;
                }
            }
            SalaChegada chegou = sala.chegadas.get(frente);
            if (chegou == null ? podeEsperar : agora < chegou.revelaEm(podeEsperar)) {
                continue;
            }
            // The front leaves the pending set before the reveal, so it plays at most once.
            itera.remove();
            EventoBoss.Frente sub = sala.ev.frentes.get(frente);
            EncontroDriver drv = BossesServico.driver();
            java.util.Collection<ServerPlayer> grupo = naSala(sala.ev, frente);
            VitoriaCena.Duracao cena = duracaoDaCena(sala.ev, "chegada");
            // Scene length from the fight definition if set, else the boss reveal data in seconds,
            // so 4.5 becomes 4500 ms.
            long dur = cena.ms() > 0 ? cena.ms()
                    : Math.round(RevelacaoDados.doBoss(sala.ev.bossId).dur * 1000.0);
            if (chegou != null) {
                chegou.revelou(agora, dur);
            }
            if (sub != null && drv != null && !grupo.isEmpty()) {
                try {
                    // The driver scene runs inside the front's instance context; a failure is
                    // logged and the reveal effect is still sent.
                    noContexto(sub, () -> drv.cena(sala.ev, sub, "chegada", grupo));
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("[Bosses] cena de chegada, frente {}: {}", frente, e.toString());
                }
            }
            String cenaDoEvento = cenaDe(sala.ev, "chegada");
            for (ServerPlayer jogador : grupo) {
                enviarRevela(jogador, sala.ev, frente, cenaDoEvento, dur, agora);
            }
            LOG.info("[Bosses] {} frente {}: revelação para {} ({} de {} com a sala pronta),"
                            + " cena {} de {} ms", sala.ev.id, frente, grupo.size(),
                    chegou == null ? 0 : chegou.prontos(),
                    chegou == null ? 0 : chegou.total(),
                    cenaDoEvento.isEmpty() ? "nenhuma (revelação genérica)" : cenaDoEvento, dur);
        }
    }

    /** Id da cena pública do boss para o papel pedido, ou vazio. */
    private static String cenaDe(EventoBoss ev, String titulo) {
        // Same lookup order as duracaoDaCena; any failure or missing mapping gives an empty
        // string.
        try {
            BossFightDef bf = BossFightDefs.porId(ev.defId);
            if (bf == null || bf.publico == null) {
                bf = BossFightDefs.porChave(ev.bossId);
            }
            String id = bf == null || bf.publico == null ? null : bf.publico.cena(titulo);
            return id == null ? "" : id;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static void fimDasChegadas(Sala sala, long agora) {
        // When a tracker says a member's arrival has just ended, protecaoMs of protection starts
        // from now, never shortening an existing one.
        for (SalaLogica.Membro membro : sala.logica.membros()) {
            if (!membro.naSala()) {
                continue;
            }
            SalaChegada chegou = sala.chegadas.get(membro.frente);
            if (chegou != null && chegou.conferirAgora(membro.id, agora)) {
                membro.protegidoAteMs = Math.max(membro.protegidoAteMs,
                        agora + sala.logica.regras.protecaoMs);
            }
        }
    }

    // ---------------- a varredura ----------------

    /** Saída pela fenda de dentro, e resgate de quem caiu no vazio ou passou dos limites. */
    private static void passoVazio(MinecraftServer servidor, long agora) {
        // Only members inside the room are checked; strays are handled by segundo.
        ServerLevel nivel = nivel(servidor);
        if (nivel == null || nivel.m_6907_().isEmpty()) {
            return;
        }
        for (ServerPlayer jogador : List.copyOf(nivel.m_6907_())) {
            Sala sala = DO_JOGADOR.get(jogador.m_20148_());
            SalaLogica.Membro membro = sala == null ? null
                    : sala.logica.membro(jogador.m_20148_());
            if (membro == null || !membro.naSala()) {
                continue;
            }
            // In bounds and above the void, a fighting member who is not arriving, is past
            // protection and is within saidaRaio of the rift leaves through sair. With the default
            // 5, that is 25 or less squared distance.
            if (!AbismoMapa.noVazio(jogador.m_20186_())
                    && !AbismoMapa.foraDosLimites(jogador.m_20185_(), jogador.m_20186_(), jogador.m_20189_())) {
                double raio = BossesConfig.numero("sala", "saidaRaio", 5.0);
                AbismoMapa.Ponto fenda = AbismoMapa.fenda();
                if (raio > 0.0 && fenda != null && membro.lutando() && !chegando(jogador, membro)) {
                    double distancia2 = jogador.m_20275_(fenda.x(), fenda.y(), fenda.z());
                    if (agora >= membro.protegidoAteMs && distancia2 <= raio * raio) {
                        sair(jogador);
                        continue;
                    }
                    // Aviso a até quatro vezes o raio de saída.
                    if (distancia2 <= 16.0 * raio * raio) {
                        jogador.m_5661_(Component.m_237115_("bosses.sala.saida"), true);
                    }
                }
                continue;
            }
            boolean noVazio = AbismoMapa.noVazio(jogador.m_20186_());
            // A downed member in the void or out of bounds has the downed state cleared and the
            // fall resolved at once.
            if (membro.estado == SalaLogica.Estado.CAIDO) {
                tenta(() -> EstadoCaido.limpar(jogador));
                aplicarFimDaQueda(sala, jogador, membro,
                        sala.logica.fimDoCaido(membro.id, agora), agora);
            } else if (noVazio && membro.lutando() && BossesConfig.logico("sala", "vazioPerdeVida", false)) {
                aplicarQueda(sala, jogador, membro, sala.logica.queda(jogador.m_20148_(), agora, false), agora);
            } else {
                resgatar(sala, jogador, membro, agora);
            }
        }
    }

    private static void resgatar(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // Returns the member to a return point, grants protection and keeps flight on; lives are
        // not touched.
        ServerLevel nivel = nivel(jogador.f_8924_);
        AbismoMapa.Ponto volta = comChao(nivel, membro.vaga, true);
        if (nivel != null) {
            EvJuntar.teleportar(jogador, nivel, volta.x(), volta.y(), volta.z(), volta.yaw(), 0);
        }
        jogador.f_19789_ = 0.0f;
        membro.protegidoAteMs = Math.max(membro.protegidoAteMs,
                agora + sala.logica.regras.protecaoMs);
        vooLigado(jogador, agora);
    }

    // ---------------- o segundo ----------------

    private static void segundo(MinecraftServer servidor, long agora) {
        // No PREPARO, registra quem está no anel.
        try {
            // During PREPARO, every second, each player in the ring is recorded in the logic with
            // the current time.
            for (EventoBoss ev : BossesServico.eventos()) {
                if (ev.categoria != BossCategoria.UNIVERSAL
                        || ev.fase != BossFase.PREPARO || ev.nivel == null) {
                    continue;
                }
                Sala sala = sala(ev);
                for (ServerPlayer jogador : ev.nivel.m_6907_()) {
                    if (FendaServico.noAnel(ev, jogador)) {
                        sala.logica.anel(jogador.m_20148_(), agora);
                    }
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] amostra do anel: {}", e.toString());
        }

        // Closing rooms skip all of this; their work goes through the exit queue.
        for (Sala sala : new ArrayList<>(SALAS.values())) {
            if (sala.encerrando) {
                continue;
            }
            corpoQueFaltou(sala);
            // Lets the logic expire timed-out tolerances before the wait ends are collected.
            sala.logica.toleranciaVencida(agora);

            // Members whose wait just ended return to the fight, with weakness in weighted rooms.
            // Offline ones are skipped.
            for (SalaLogica.Membro membro : sala.logica.fimDaEspera(agora)) {
                ServerPlayer jogador = servidor.m_6846_().m_11259_(membro.id);
                if (jogador == null) {
                    continue;
                }
                voltar(sala, jogador, membro, agora);
                if (sala.peso) {
                    ContaServidor.fraco(sala.ev, jogador, membro.fracoAteMs);
                    if (membro.fracoAteMs > agora) {
                        enviarFx(jogador, sala.ev, FX_FRACO, "espera", agora, membro.fracoAteMs - agora);
                    }
                }
            }

            // Checked after the returns, so a member coming back this second counts before
            // sem_vidas is decided.
            conferirDerrota(sala, agora);

            // For online members inside: leaving the dimension ends membership. A wrong instance
            // is rejoined, as an observer unless fighting or downed. A downed member without the
            // downed state has the fall resolved. Members waiting, out of lives or downed keep
            // flight reasserted.
            for (SalaLogica.Membro membro : new ArrayList<>(sala.logica.membros())) {
                ServerPlayer jogador = servidor.m_6846_().m_11259_(membro.id);
                if (jogador == null || !membro.naSala()) {
                    continue;
                }
                if (jogador.m_9236_().m_46472_() != DIMENSAO) {
                    saiuPorFora(sala, jogador, membro, agora);
                    continue;
                }
                String id = instanciaId(sala.ev, membro.frente);
                if (!id.equals(ChampionsInstanceService.instanceId(jogador))) {
                    ChampionsInstanceService.join(jogador, id,
                            !membro.lutando() && membro.estado != SalaLogica.Estado.CAIDO);
                }
                if (membro.estado == SalaLogica.Estado.CAIDO && !EstadoCaido.caido(jogador)) {
                    aplicarFimDaQueda(sala, jogador, membro,
                            sala.logica.fimDoCaido(membro.id, agora), agora);
                } else if (membro.estado == SalaLogica.Estado.ESPERA
                        || membro.estado == SalaLogica.Estado.SEM_VIDAS
                        || membro.estado == SalaLogica.Estado.CAIDO) {
                    EvJuntar.voo(jogador, true);
                    jogador.m_183634_();
                }
            }

            // The queue is handled last, after this second's changes freed any slots.
            passoFila(sala, servidor, agora);
        }

        // Quem está na dimensão sem ser da sala é levado para fora.
        ServerLevel nivel = nivel(servidor);
        // Players in the dimension with no membership inside or on the way, and not passing
        // livreNaDimensao, are taken out unless an exit is already queued.
        if (nivel == null || nivel.m_6907_().isEmpty()) {
            return;
        }
        for (ServerPlayer jogador : List.copyOf(nivel.m_6907_())) {
            if (livreNaDimensao(jogador)) {
                continue;
            }
            Sala sala = DO_JOGADOR.get(jogador.m_20148_());
            SalaLogica.Membro membro = sala == null ? null
                    : sala.logica.membro(jogador.m_20148_());
            if (membro != null && (membro.naSala() || membro.estado == SalaLogica.Estado.A_CAMINHO)) {
                continue;
            }
            boolean saindo = SAIDAS.stream()
                    .anyMatch(saida -> saida.id().equals(jogador.m_20148_()));
            if (!saindo) {
                levarOuFila(jogador, sala != null ? sala.ev : null);
            }
        }
    }

    // ---------------- a fila do portal ----------------

    private static void avisoFila(ServerPlayer jogador, Sala sala) {
        // Shows the queue position from the logic on the action bar; null players get nothing.
        if (jogador != null) {
            jogador.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "bosses.sala.fila", sala.logica.posicaoNaFila(jogador.m_20148_())), true);
        }
    }

    /** Saiu da dimensão por outro caminho. */
    private static void saiuPorFora(Sala sala, ServerPlayer jogador, SalaLogica.Membro membro, long agora) {
        // The player is already outside, so only the bookkeeping runs: membership, fronts, anchor
        // and arena view.
        tenta(() -> EstadoCaido.limpar(jogador));
        sala.logica.saiu(membro.id, agora);
        tirarDaFrente(sala, membro.id);
        SalaAncora.limpar(jogador.getPersistentData());
        ArenaAbismo.limparCliente(jogador, sala.ev.id);
        enviarFx(jogador, sala.ev, FX_SAIU, "", agora, 0L);
    }

    /** Quem está na fila e perto da fenda entra quando abre vaga. */
    private static void passoFila(Sala sala, MinecraftServer servidor, long agora) {
        if (sala.logica.fila().isEmpty()) {
            return;
        }
        // When entry is closed, the queue is emptied except during ABERTURA, when it waits for the
        // phase to allow late entries.
        if (!sala.ev.fase.entradaAberta()) {
            if (sala.ev.fase != BossFase.ABERTURA) {
                for (UUID id : sala.logica.fila()) {
                    sala.logica.tirarDaFila(id);
                }
            }
            return;
        }
        // A queued player must be online, on the event's level, and within filaRaio of the centre
        // (default 160, compared squared); otherwise they leave the queue.
        double raio = BossesConfig.numero("sala", "filaRaio", 160.0);
        for (UUID id : sala.logica.fila()) {
            ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
            if (jogador == null || sala.ev.nivel == null
                    || jogador.m_9236_() != sala.ev.nivel
                    || jogador.m_20182_().m_82557_(sala.ev.centro) > raio * raio) {
                sala.logica.tirarDaFila(id);
                continue;
            }
            if (!sala.logica.temVaga()) {
                avisoFila(jogador, sala);
                continue;
            }
            // Leaves the queue before entering as late, so entrar sees a fresh request.
            sala.logica.tirarDaFila(id);
            entrar(jogador, sala.ev, true);
        }
    }

    // ---------------- rede ----------------

    private static void enviarFx(ServerPlayer jogador, EventoBoss ev, String fx, String extra,
            long inicio, long duracao) {
        // The effect's position is always the event centre, and dim is the level the player is in
        // at this moment.
        if (jogador == null) {
            return;
        }
        BossFxVisao fxMsg = new BossFxVisao();
        fxMsg.eventoId = ev.id;
        fxMsg.fx = fx;
        fxMsg.dim = jogador.m_9236_().m_46472_().m_135782_().toString();
        fxMsg.x = ev.centro.f_82479_;
        fxMsg.y = ev.centro.f_82480_;
        fxMsg.z = ev.centro.f_82481_;
        fxMsg.inicioMs = inicio;
        fxMsg.duracaoMs = duracao;
        fxMsg.extra = extra == null ? "" : extra;
        BossesRede.enviar(jogador, 3, BossesRede.json(fxMsg));
    }

    /** Chamada a outro sistema que não pode derrubar a sala. */
    private static void tenta(Runnable acao) {
        // Runtime errors and linkage errors from the action are logged as warnings and swallowed.
        try {
            acao.run();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Bosses] guarda de outro sistema falhou (seguindo): {}", e.toString());
        }
    }

    // ---------------- instalação ----------------

    private static void instalar() {
        // Registers the phase listener, the sala_pular and sala_pronta requests and the SalaInfo
        // bridge, then adds emCena as a blocker to four cinematic services.
        if (instalado) {
            return;
        }
        instalado = true;
        BossesServico.ouvir(OUVINTE);
        BossesRede.aoPedir("sala_pular", (jogador, corpo) -> pularCena(jogador));
        BossesRede.aoPedir("sala_pronta", (jogador, corpo) -> salaPronta(jogador));
        BossesServico.sala(new BossesServico.SalaInfo() {
            @Override public int noPortal(EventoBoss ev) { return SalaServico.noPortal(ev); }
            @Override public int lutadores(EventoBoss ev) { return SalaServico.lutadores(ev); }
            @Override public int frentes(EventoBoss ev) { return SalaServico.frentes(ev); }
            @Override public int vagasPorFrente() { return SalaServico.vagasPorFrente(); }
            @Override public EventoBoss evento(ServerPlayer jogador) { return SalaServico.evento(jogador); }
            @Override public void noContexto(EventoBoss.Frente frente, Runnable tarefa) {
                SalaServico.noContexto(frente, tarefa);
            }
            @Override public long fimDaVitoriaMs(EventoBoss ev) { return SalaServico.fimDaVitoriaMs(ev); }
        });
        // Outras cenas não começam enquanto o jogador viaja para a sala.
        java.util.function.Predicate<ServerPlayer> travessia = SalaServico::emCena;
        // Each blocker is added inside tenta, so a missing service does not stop the others.
        tenta(() -> TransformacaoCinematicService.BLOCKERS.add(travessia));
        tenta(() -> TravessiaService.BLOCKERS.add(travessia));
        tenta(() -> GalacticCinematicService.BLOCKERS.add(travessia));
        tenta(() -> PrestigeCinematicService.BLOCKERS.add(travessia));
    }

    @SubscribeEvent
    public static void subiu(ServerStartedEvent event) {
        // Installs first, then clears all state, then restores arenas left pending by a previous
        // run.
        instalar();
        limparMemoria();
        ArenaAbismo.restaurarPendentes(event.getServer());
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // Rooms are not persisted; players return through their anchor on their next login.
        limparMemoria();
    }

    private static void limparMemoria() {
        // Resets the maps, queues, timers and log-once flags; AVISOS_DE_CENA and the instalado
        // flag survive.
        SALAS.clear();
        DO_JOGADOR.clear();
        VOO_ATE.clear();
        SEGURO_ATE.clear();
        VOLTA_DESDE.clear();
        SAIDAS.clear();
        LOGIN.clear();
        ArenaAbismo.limpar();
        AbismoTeste.limpar();
        proximoSegundoMs = 0;
        proximoVazioMs = 0;
        avisouPiso = false;
        avisouOrbita = false;
    }

    // ---------------- testes e comandos ----------------

    static void esquecerParaTeste() {
        // Destroys every front instance of every room before forgetting the state.
        for (Sala sala : new ArrayList<>(SALAS.values())) {
            for (int frente : sala.ev.frentes.keySet()) {
                if (frente > 0) {
                    MinecraftServer servidor = servidor();
                    if (servidor != null) {
                        ChampionsInstanceService.destroy(servidor, instanciaId(sala.ev, frente));
                    }
                }
            }
        }
        limparMemoria();
    }

    static String status() {
        // One line per room with counts, then one indented line per member with front, state,
        // lives and falls; nothing at all gives nenhuma sala.
        StringBuilder texto = new StringBuilder();
        for (Sala sala : SALAS.values()) {
            texto.append(sala.ev.id).append(' ').append(sala.ev.fase.id())
                    .append(sala.encerrando ? " (encerrando)" : "").append(": ")
                    .append(sala.logica.lutadores()).append(" lutadores, ")
                    .append(sala.logica.dentro()).append(" dentro, ")
                    .append(sala.logica.abertas()).append(" frentes, ")
                    .append(sala.logica.fila().size()).append(" na fila\n");
            for (SalaLogica.Membro membro : sala.logica.membros()) {
                texto.append("  ").append(membro.id).append(" F").append(membro.frente)
                        .append(' ').append(membro.estado).append(" vidas ")
                        .append(membro.vidas).append(" quedas ").append(membro.quedas)
                        .append('\n');
            }
        }
        return texto.length() == 0 ? "nenhuma sala" : texto.toString();
    }

    static String forcarQueda(ServerPlayer jogador) {
        Sala sala = DO_JOGADOR.get(jogador.m_20148_());
        SalaLogica.Membro membro = sala == null ? null : sala.logica.membro(jogador.m_20148_());
        if (membro == null || !membro.naSala()) {
            return "não está na sala";
        }
        long agora = agora();
        // Protection is zeroed first, then the same fall path as a death runs; the reply shows the
        // fall type, lives and state.
        membro.protegidoAteMs = 0;
        SalaLogica.Queda queda = sala.logica.queda(jogador.m_20148_(), agora, temAliado(sala, membro));
        aplicarQueda(sala, jogador, membro, queda, agora);
        return queda + " vidas " + membro.vidas + " estado " + membro.estado;
    }
}

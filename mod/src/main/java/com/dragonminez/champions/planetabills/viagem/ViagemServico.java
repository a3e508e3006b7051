/*
 * Gives a player a staged trip to and from Planeta Bills in place of an instant teleport, and
 * stores each player's trip count and last arrival time. pedir checks the config rules and opens a
 * Sessao in SESSOES; from then on the server tick, C2S packets and Forge events turn into
 * ViagemMaquina events, and aplicar is the only place that feeds them to the machine. aplicar runs
 * the real teleport when the machine answers PARTIR, then ends the session through fim on CANCELAR
 * or CONCLUIR. fim sends the closing packet, writes the persistent NBT and sends chat messages. An
 * OP command reports, reloads and resets this state.
 */
package com.dragonminez.champions.planetabills.viagem;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.eventoaovivo.servidor.EvProtecoes;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.herdeiro.via.ViaAprendizServico;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.dragonminez.champions.planetabills.PlanetaBillsServico;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Coordenador da cena da Via dos Anjos: abre uma sessao por jogador que pede a viagem
 * ao Planeta Bills (ida ou volta), avisa o cliente por pacote, protege o jogador durante
 * a cena e cancela a sessao quando ele morre, muda de mundo, sai ou entra em combate antes
 * de partir. O tique so anda pelas sessoes abertas. Com {@code ativa=false} o
 * /planetabills volta ao teleporte seco, sem reiniciar.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ViagemServico {

    /**
     * Package-visible so the sibling viagem classes can write to the same log.
     */
    static final Logger LOG = LogUtils.getLogger();

    private static final String TAG = "[ViagemBills]";

    /**
     * Type byte of the S2C payload; each JSON this class sends has an "op" field that tells the
     * client what to do.
     */
    public static final byte TIPO_S2C = 0x17;
    public static final byte TIPO_C2S = 0x04;
    /**
     * Client op codes that doCliente maps one-to-one onto machine events; any other value is
     * dropped.
     */
    public static final int C_DESISTIR = 1, C_ENCURTAR = 2, C_PRONTO = 3, C_SEM_CENA = 4;

    /**
     * Key of this service's compound inside the player's "PlayerPersisted" tag.
     */
    public static final String NBT = "DmzViagemBillsV15";

    static final double RAIO_ORIGEM = 96.0;

    /**
     * VIAJANDO means a session was opened, RECUSADA means the player was already told why not, and
     * SECO tells the caller to run the plain teleport itself.
     */
    public enum Resposta { VIAJANDO, RECUSADA, SECO }

    /**
     * Holds one player's trip: the state machine plus what the server needs around it (origin
     * level, destination once reached, arrival point).
     */
    static final class Sessao {
        final int id;
        final int semente;
        final ServerPlayer jogador;
        final ViagemRegras.Sentido sentido;
        final ViagemMaquina maquina;
        final ResourceKey<Level> origem;
        /**
         * Stays null until a departure succeeds; then it holds the level the teleport landed in.
         */
        ResourceKey<Level> destino;
        /**
         * True only while the teleport call inside aplicar is running, so the dimension-change
         * handler ignores that move.
         */
        boolean teleportando;
        /**
         * NaN until arrival; tique passes these to ViagemMaquina.andou while NA_CORRENTE.
         */
        double chegadaX = Double.NaN, chegadaZ = Double.NaN;

        Sessao(int id, ServerPlayer p, ViagemRegras.Sentido s, ViagemMaquina m, int semente) {
            this.id = id; this.jogador = p; this.sentido = s; this.maquina = m; this.semente = semente;
            // Captured once here; tique compares the current level key against it while PARTINDO.
            this.origem = p.m_9236_().m_46472_();
        }
    }

    /**
     * At most one session per player UUID; each removal uses remove(key, session), so only that
     * exact session is dropped.
     */
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();
    /**
     * Session ids let doCliente drop packets that belong to an older session of the same player.
     */
    private static int proximoId = 1;
    /**
     * Counts END-phase server ticks only; it sets the config-reload and busy-check cadence and is
     * separate from the combat clock that agora reads.
     */
    private static long tique;

    private ViagemServico() {}

    /** Tique logico: o mesmo relogio do combate. */
    static long agora() { return ChampionsCombatClock.ticks(); }

    /**
     * Null-safe: a null player counts as not travelling.
     */
    public static boolean viajando(Player p) {
        return p != null && SESSOES.containsKey(p.m_20148_());
    }

    /** Verdadeiro enquanto a maquina da sessao do jogador o protege. */
    public static boolean protegido(Player p) {
        // The lookup is skipped for null, so the machine decides only for players with an open
        // session.
        Sessao s = p == null ? null : SESSOES.get(p.m_20148_());
        return s != null && s.maquina.protegido();
    }

    // ---- pedido ----

    /**
     * Escolhe a rota ao pedir a viagem. {@code ativa=false} ou recusa desligada => SECO
     * (segue o teleporte de sempre). Outras recusas avisam o jogador e devolvem RECUSADA,
     * exceto na volta, quando a recusa permite o teleporte seco.
     */
    public static Resposta pedir(ServerPlayer jogador, ViagemRegras.Sentido sentido) {
        // Any runtime or linkage failure below falls through to the catch, which removes a
        // half-made session and returns SECO, so the command still teleports.
        try {
            ViagemRegras r = ViagemConfig.get();
            if (!r.ativa) return Resposta.SECO;

            // The combat lookup runs only when the rule asks for it; otherwise the request is
            // treated as out of combat.
            boolean emCombate = r.recusaEmCombate && emCombate(jogador);
            // When partida is not "ceu_aberto", the sky condition counts as met without checking
            // the world; the same pattern applies to "perto_do_whis" below.
            boolean ceu = !"ceu_aberto".equals(r.partida)
                    || jogador.m_9236_().m_45527_(jogador.m_20183_().m_7494_());
            boolean perto = !"perto_do_whis".equals(r.partida)
                    || pertoDoWhis(jogador, r.raioWhis);

            // Remaining cooldown in milliseconds, taken from the stored "Ultima" wall-clock time
            // and the current time.
            long emCd = r.recargaRestanteMs(
                    dados(jogador).m_128454_("Ultima"), System.currentTimeMillis());
            ViagemRegras.Recusa nege = r.podePartir(new ViagemRegras.Pedido(sentido,
                    jogador.m_6084_() && !jogador.m_5833_(),
                    SESSOES.containsKey(jogador.m_20148_()), emCombate, emCena(jogador),
                    emCd, ceu, perto));
            // DESLIGADA from the rules also means "act as if the feature were off", so the plain
            // teleport runs.
            if (nege == ViagemRegras.Recusa.DESLIGADA) return Resposta.SECO;
            if (nege != ViagemRegras.Recusa.OK) {
                // Na volta, algumas recusas caem no teleporte seco em vez de barrar o jogador
                if (sentido == ViagemRegras.Sentido.VOLTA && ViagemRegras.voltaSeca(nege))
                    return Resposta.SECO;
                // The cooldown is shown in whole seconds rounded up, e.g. 2 500 ms left gives
                // ceil(2.5) = 3; every other refusal uses its enum name in lower case as a
                // translation-key suffix.
                Component msg = nege == ViagemRegras.Recusa.RECARGA
                        ? Component.m_237110_("viagembills.recusa.recarga",
                                (int) Math.ceil(emCd / 1000.0))
                        : Component.m_237115_("viagembills.recusa."
                                + nege.name().toLowerCase(Locale.ROOT));
                jogador.m_5661_(msg.m_6881_().m_130940_(ChatFormatting.YELLOW), false);
                return Resposta.RECUSADA;
            }

            // The plan depends on how many trips the player has finished, which is how the first
            // trip gets its own length.
            ViagemRegras.Plano plano = r.plano(sentido,
                    dados(jogador).m_128451_("Feitas"));
            // Post-increment hands out the current id; once the counter passes 1 000 000 000 it
            // restarts at 1, so ids stay positive.
            int id = proximoId++;
            if (proximoId > 1_000_000_000) proximoId = 1;
            // Mixes the UUID's low bits with the shifted nano clock; the cast to int keeps the low
            // 32 bits, and the mask clears the sign bit, so a value like 0x80000005 becomes 5 and
            // the seed is never negative.
            int semente = (int) (jogador.m_20148_().getLeastSignificantBits()
                    ^ (System.nanoTime() >>> 8)) & 0x7FFFFFFF;
            // The session is stored before the packet is sent, so a fast client reply to "inicio"
            // already finds it.
            Sessao s = new Sessao(id, jogador, sentido, new ViagemMaquina(plano, agora()), semente);
            SESSOES.put(jogador.m_20148_(), s);

            JsonObject d = new JsonObject();
            d.addProperty("op", "inicio");
            d.addProperty("id", id);
            d.addProperty("volta", sentido == ViagemRegras.Sentido.VOLTA);
            d.addProperty("primeira", plano.primeira());
            d.addProperty("encurta", plano.podeEncurtar());
            d.addProperty("corrente", plano.correnteS());
            d.addProperty("curta", plano.curtaS());
            d.addProperty("ganho", plano.ganho());
            d.addProperty("semente", semente);
            // Music is announced only when it is enabled and a track name is set.
            d.addProperty("musica", r.musica && !r.faixa.isEmpty());
            d.addProperty("faixa", r.faixa);
            d.addProperty("volume", r.volume);
            d.addProperty("falas", r.falas);
            // Only the outbound trip names a destination; on the return the field is an empty
            // string.
            d.addProperty("destino", sentido == ViagemRegras.Sentido.IDA
                    ? "dragonminez:planeta_bills" : "");
            enviar(jogador, d);
            origem(jogador, false);   // avisa quem ja ve o jogador sobre o ponto de partida
            // Logged after the session exists and the packets are out; reaching this line means
            // VIAJANDO.
            LOG.info("{} {} parte ({}, corrente {} s{}, sessão {})", TAG, jogador.m_36316_().getName(),
                    sentido, plano.correnteS(),
                    plano.primeira() ? ", a 1ª viagem" : "", id);
            return Resposta.VIAJANDO;
        } catch (RuntimeException | LinkageError e) {
            SESSOES.remove(jogador.m_20148_());
            LOG.error("{} pedido de {} falhou; segue o teleporte de sempre", TAG,
                    jogador.m_36316_().getName(), e);
            return Resposta.SECO;
        }
    }

    // ---- cliente -> servidor (C2S 0x04: id + op) ----

    public static void doCliente(ServerPlayer jogador, int id, int op) {
        // A null player, no session, or a mismatched id all end here without effect.
        Sessao s = jogador == null ? null : SESSOES.get(jogador.m_20148_());
        if (s == null || s.id != id) return;    // atrasou e a sessao ja terminou
        // Ops outside the four constants map to null and are ignored.
        ViagemMaquina.Evento ev = switch (op) {
            case C_DESISTIR -> ViagemMaquina.Evento.DESISTIR;
            case C_ENCURTAR -> ViagemMaquina.Evento.ENCURTAR;
            case C_PRONTO -> ViagemMaquina.Evento.PRONTO;
            case C_SEM_CENA -> ViagemMaquina.Evento.SEM_CENA;
            default -> null;
        };
        if (ev != null) aplicar(s, ev, agora());
    }

    /**
     * Sends only when the player's connection field is set; send errors are logged at debug and
     * never reach the caller.
     */
    static void enviar(ServerPlayer jogador, JsonObject d) {
        try {
            if (jogador != null && jogador.f_8906_ != null)
                SagaMotorRede.enviar(jogador, new SagaMotorS2C(TIPO_S2C, d));
        } catch (RuntimeException e) {
            LOG.debug("{} pacote: {}", TAG, e.toString());
        }
    }

    // ---- tique de servidor: so anda pelas sessoes vivas ----

    @SubscribeEvent
    public static void tiqueViagemBills(TickEvent.ServerTickEvent ev) {
        // ServerTickEvent fires in both phases; filtering on END keeps one count per server tick.
        if (ev.phase != TickEvent.Phase.END) return;
        tique++;
        // Confere o arquivo de configuracao a cada 40 tiques
        if (tique % 40 == 11) ViagemConfig.talvezRecarregar();
        // The early return comes after the reload check, so the config is still polled when nobody
        // is travelling.
        if (SESSOES.isEmpty()) return;
        long agora = agora();
        // Iterates over a copy because aplicar removes finished sessions from SESSOES; a failure
        // in one session does not stop the others.
        for (Sessao s : List.copyOf(SESSOES.values())) try {
            tique(s, agora);
        } catch (RuntimeException | LinkageError e) {
            // Sessao com erro e encerrada; conta como cancelada se ainda nao partiu
            LOG.error("{} a sessão {} falhou; encerrada (o jogador fica onde está)", TAG, s.id, e);
            SESSOES.remove(s.jogador.m_20148_(), s);
            // A session that fails before departing is closed as cancelled, so its origin marker
            // is also erased for onlookers.
            fim(s, !s.maquina.jaPartiu(), "erro");
        }
    }

    /**
     * Turns the player's current condition into one machine event per tick; the first event that
     * applies is sent and the rest are skipped.
     */
    private static void tique(Sessao s, long agora) {
        ServerPlayer j = s.jogador;
        // Either of the first two checks on the player ends the tick with SAIDA before any
        // state-specific check.
        if (j.m_9232_() || j.m_213877_()) { aplicar(s, ViagemMaquina.Evento.SAIDA, agora); return; }
        if (s.maquina.estado() == ViagemMaquina.Estado.PARTINDO) {
            if (!j.m_6084_()) { aplicar(s, ViagemMaquina.Evento.MORTE, agora); return; }
            // While still departing, any level other than the one captured at session start counts
            // as leaving the world.
            if (j.m_9236_().m_46472_() != s.origem) {
                aplicar(s, ViagemMaquina.Evento.MUNDO, agora);
                return;
            }
            // A cada 4 tiques: entrou em combate ou em outra cena antes de partir => ocupado
            if ((tique & 3) == 0 && ((ViagemConfig.get().recusaEmCombate && emCombate(j))
                    || emCena(j))) {
                aplicar(s, ViagemMaquina.Evento.OCUPADO, agora);
                return;
            }
        } else {
            // After departure a death is still reported; the level check is skipped because the
            // teleport itself changed it.
            if (!j.m_6084_()) { aplicar(s, ViagemMaquina.Evento.MORTE, agora); return; }
            // Na corrente, andar a partir do ponto de chegada conta como evento proprio
            if (s.maquina.estado() == ViagemMaquina.Estado.NA_CORRENTE
                    && ViagemMaquina.andou(s.chegadaX, s.chegadaZ,
                                j.m_20185_(), j.m_20189_())) {
                aplicar(s, ViagemMaquina.Evento.ANDOU, agora);
                return;
            }
        }
        // Zera a distancia de queda enquanto a sessao estiver aberta
        j.f_19789_ = 0;
        // TIQUE is sent only when no other event fired this tick, so the machine sees time pass.
        aplicar(s, ViagemMaquina.Evento.TIQUE, agora);
    }

    /**
     * Single entry point for machine events: it runs the teleport when the machine asks, reports
     * the outcome back, and removes the session when the machine ends it.
     */
    private static void aplicar(Sessao s, ViagemMaquina.Evento ev, long agora) {
        ViagemMaquina.Acao a = s.maquina.em(ev, agora);
        if (a == ViagemMaquina.Acao.PARTIR) {
            // Durante o teleporte a troca de mundo nao cancela a sessao
            s.teleportando = true;
            boolean ok;
            // IDA uses irAgora and VOLTA uses voltarAgora; a thrown error is treated the same as a
            // false result.
            try {
                ok = s.sentido == ViagemRegras.Sentido.IDA
                        ? PlanetaBillsServico.irAgora(s.jogador, false)
                        : PlanetaBillsServico.voltarAgora(s.jogador);
            } catch (RuntimeException | LinkageError e) {
                ok = false;
                LOG.warn("{} a partida de {} falhou: {}", TAG, s.jogador.m_36316_().getName(),
                        e.toString());
            } finally {
                // Cleared in finally, so later dimension changes are checked again even when the
                // teleport throws.
                s.teleportando = false;
            }
            // The action is replaced by the machine's answer to the teleport result, and that
            // answer decides the removal below.
            a = s.maquina.partiu(ok, agora);
            if (ok) {
                // Saved so mundoViagemBills lets later moves into this same level through, and fim
                // can check the player is still there.
                s.destino = s.jogador.m_9236_().m_46472_();
                JsonObject d = new JsonObject();
                d.addProperty("op", "partiu");
                d.addProperty("id", s.id);
                d.addProperty("destino", s.jogador.m_9236_().m_46472_().m_135782_().toString());
                enviar(s.jogador, d);
                // The landing point becomes the reference for the ANDOU check in tique.
                s.chegadaX = s.jogador.m_20185_();
                s.chegadaZ = s.jogador.m_20189_();
                vistaAQuemJaVe(s);
            }
        }
        if (a == ViagemMaquina.Acao.CANCELAR) {
            // Removed before fim runs, so handlers called from inside fim no longer see this
            // session.
            SESSOES.remove(s.jogador.m_20148_(), s);
            fim(s, true, s.maquina.motivo());
        } else if (a == ViagemMaquina.Acao.CONCLUIR) {
            SESSOES.remove(s.jogador.m_20148_(), s);
            fim(s, false, s.maquina.motivo());
        }
    }

    /** Encerramento comum: avisa o cliente, apaga a origem se nao partiu, registra e manda a mensagem. */
    private static void fim(Sessao s, boolean cancelada, String motivo) {
        // Tells the client the outcome, erases the origin marker on a cancel before departure, and
        // updates persistent counters only on a completed trip.
        ServerPlayer j = s.jogador;
        // Packets and chat are skipped for a player who has gone, but logging and NBT writes still
        // run.
        boolean conectado = !j.m_9232_() && j.f_8906_ != null;
        try {
            JsonObject d = new JsonObject();
            d.addProperty("op", "fim");
            d.addProperty("id", s.id);
            d.addProperty("cancelada", cancelada);
            d.addProperty("motivo", motivo == null ? "" : motivo);
            if (conectado) enviar(j, d);
            if (cancelada && !s.maquina.jaPartiu()) origem(j, true);
            if (cancelada) {
                if (conectado) {
                    // "falhou" reuses the planetabills refusal key; any other reason becomes a key
                    // suffix, and a null or empty one becomes "viagembills.cancelada.erro".
                    j.m_5661_(Component.m_237115_("falhou".equals(motivo)
                                    ? "planetabills.recusa.falhou"
                                    : "viagembills.cancelada." + (motivo == null || motivo.isEmpty()
                                            ? "erro" : motivo))
                            .m_130940_(ChatFormatting.YELLOW), false);
                }
            } else {
                // Concluida depois de partir: conta a viagem e marca o inicio da recarga
                if (s.maquina.jaPartiu()) {
                    CompoundTag t = dados(j);
                    // Trip count is capped at 1 000 000; "Ultima" starts the next cooldown, which
                    // pedir reads through recargaRestanteMs.
                    t.m_128405_("Feitas", Math.min(1_000_000, t.m_128451_("Feitas") + 1));
                    t.m_128356_("Ultima", System.currentTimeMillis());
                    gravar(j, t);
                    // The arrival line needs an actual arrival, a living player, and the same
                    // level the teleport reached (or none recorded).
                    if (conectado && s.maquina.chegouDeFato() && j.m_6084_()
                            && (s.destino == null || j.m_9236_().m_46472_() == s.destino))
                        j.m_5661_(Component.m_237115_(s.sentido == ViagemRegras.Sentido.IDA
                                        ? "planetabills.chegou" : "planetabills.voltou")
                                .m_130940_(ChatFormatting.AQUA), false);
                }
            }
            // Logged even when the packet or chat is skipped; any error above is caught so callers
            // never see it.
            LOG.info("{} {} {} ({}; sessão {})", TAG, j.m_36316_().getName(),
                    cancelada ? "cancelou" : "chegou", motivo, s.id);
        } catch (RuntimeException e) {
            LOG.warn("{} fim da sessão {}: {}", TAG, s.id, e.toString());
        }
    }

    // ---- visibilidade para os outros jogadores ----

    /** Avisa os jogadores por perto sobre o ponto de partida, ou manda apaga-lo. */
    static void origem(ServerPlayer j, boolean apaga) {
        // The "origem" packet carries position and yaw so nearby clients can show the departure
        // point; "apaga" carries only the entity id.
        try {
            JsonObject d = new JsonObject();
            d.addProperty("op", apaga ? "apaga" : "origem");
            d.addProperty("ent", j.m_19879_());
            if (!apaga) {
                d.addProperty("x", j.m_20185_());
                d.addProperty("y", j.m_20186_());
                d.addProperty("z", j.m_20189_());
                d.addProperty("yaw", j.m_146908_());
            }
            // Kept squared (96 × 96 = 9 216) to match the squared-distance comparison on the next
            // line.
            double raio = 96.0 * 96.0;
            for (ServerPlayer outro : j.m_284548_().m_6907_())
                if (outro != j && outro.m_20280_(j) <= raio) enviar(outro, d);
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("{} aviso da origem: {}", TAG, e.toString());
        }
    }

    /** Quem passa a ver um jogador na corrente recebe o "vista" dele. */
    @SubscribeEvent
    public static void rastreandoViagemBills(PlayerEvent.StartTracking ev) {
        // Only sent while the target is on the current and the plan hides the traveller.
        if (SESSOES.isEmpty() || !(ev.getTarget() instanceof ServerPlayer alvo)
                || !(ev.getEntity() instanceof ServerPlayer quem)) return;
        Sessao s = SESSOES.get(alvo.m_20148_());
        if (s == null || s.maquina.estado() != ViagemMaquina.Estado.NA_CORRENTE
                || !s.maquina.plano.esconde()) return;
        JsonObject d = new JsonObject();
        d.addProperty("op", "vista");
        d.addProperty("ent", alvo.m_19879_());
        // Sends the time left, not the total, so a player who starts watching mid-trip stays in
        // step.
        d.addProperty("ms", s.maquina.restanteMs(agora()));
        d.addProperty("curta", s.maquina.encurtou());
        enviar(quem, d);
    }

    /**
     * No destino: manda o "vista" a quem ja esta dentro da distancia de visao do servidor
     * (chunks * 16, no minimo 2 chunks e no maximo 512 blocos).
     */
    static void vistaAQuemJaVe(Sessao s) {
        try {
            if (s.maquina.estado() != ViagemMaquina.Estado.NA_CORRENTE
                    || !s.maquina.plano.esconde()) return;
            ServerPlayer j = s.jogador;
            // The view distance in chunks becomes blocks: 10 gives 160, 1 is raised to 2 for 32,
            // and 40 would be 640 but is capped at 512.
            double raio = Math.min(512.0, Math.max(2, j.f_8924_.m_6846_().m_11312_()) * 16.0);
            double raioQ = raio * raio;
            // Built lazily on the first player in range and then reused for the rest; no nearby
            // player means no JSON at all.
            JsonObject d = null;
            for (ServerPlayer outro : j.m_284548_().m_6907_()) {
                if (outro == j) continue;
                // Only horizontal distance counts; height difference is ignored.
                double dx = outro.m_20185_() - j.m_20185_();
                double dz = outro.m_20189_() - j.m_20189_();
                if (dx * dx + dz * dz > raioQ) continue;
                if (d == null) {
                    d = new JsonObject();
                    d.addProperty("op", "vista");
                    d.addProperty("ent", j.m_19879_());
                    d.addProperty("ms", s.maquina.restanteMs(agora()));
                    d.addProperty("curta", s.maquina.encurtou());
                }
                enviar(outro, d);
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("{} vista na chegada: {}", TAG, e.toString());
        }
    }

    // ---- protecao e cancelamentos ----

    /**
     * Jogador protegido nao ataca nem e atacado (exceto por dano que ignora invulnerabilidade).
     * Golpe de outra entidade enquanto ainda esta partindo gera o evento GOLPE.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ataqueViagemBills(LivingAttackEvent ev) {
        if (SESSOES.isEmpty()) return;
        // A protected player's own hits on others are cancelled; hitting oneself is excluded from
        // this rule.
        if (ev.getSource().m_7639_() instanceof ServerPlayer em
                && em != ev.getEntity() && protegido(em)) {
            ev.setCanceled(true);
            return;
        }
        if (!(ev.getEntity() instanceof ServerPlayer j)) return;
        Sessao s = SESSOES.get(j.m_20148_());
        if (s == null) return;
        // While protected, the handler returns here, so an attack in this state never produces
        // GOLPE.
        if (s.maquina.protegido()) {
            if (!ev.getSource().m_269533_(DamageTypeTags.f_268738_)) ev.setCanceled(true);
            return;
        }
        // Before departure, a hit from another living entity feeds GOLPE to the machine; the
        // attack itself goes ahead.
        if (s.maquina.estado() == ViagemMaquina.Estado.PARTINDO
                && ev.getSource().m_7639_() instanceof LivingEntity f && f != j)
            aplicar(s, ViagemMaquina.Evento.GOLPE, agora());
    }

    /** Dano exato: a maquina decide se cancela, olhando alvo e atacante protegidos. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExatoViagemBills(ChampionsExactDamageEvent ev) {
        if (SESSOES.isEmpty()) return;
        // alvoVivo and agressorVivo are true only when that side is a protected player; the
        // machine combines them with the bypass tag.
        boolean alvoVivo = ev.target() instanceof ServerPlayer alvo && protegido(alvo);
        boolean agressorVivo = ev.attacker() instanceof ServerPlayer ag && ag != ev.target()
                && protegido(ag);
        if (ViagemMaquina.cancelaDanoExato(alvoVivo,
                ev.source() != null && ev.source().m_269533_(DamageTypeTags.f_268738_),
                agressorVivo))
            ev.setCanceled(true);
    }

    @SubscribeEvent
    public static void morteViagemBills(LivingDeathEvent ev) {
        // A death while travelling sends MORTE; tique and the respawn clone also report it, and
        // the machine gets all of them.
        if (SESSOES.isEmpty() || !(ev.getEntity() instanceof ServerPlayer j)) return;
        Sessao s = SESSOES.get(j.m_20148_());
        if (s != null) aplicar(s, ViagemMaquina.Evento.MORTE, agora());
    }

    /** Saiu do servidor: aplica SAIDA e descarta a sessao de qualquer jeito. */
    @SubscribeEvent
    public static void saiuViagemBills(PlayerEvent.PlayerLoggedOutEvent ev) {
        if (SESSOES.isEmpty() || !(ev.getEntity() instanceof ServerPlayer j)) return;
        Sessao s = SESSOES.get(j.m_20148_());
        if (s == null) return;
        try {
            // Errors are caught so the removal below always runs, even if the machine did not end
            // the session.
            aplicar(s, ViagemMaquina.Evento.SAIDA, agora());
        } catch (RuntimeException e) {
            LOG.warn("{} saída de {}: {}", TAG, j.m_36316_().getName(), e.toString());
        }
        SESSOES.remove(j.m_20148_(), s);
    }

    /** Mudou de mundo fora do teleporte da viagem e sem ser para o destino = evento MUNDO. */
    @SubscribeEvent
    public static void mundoViagemBills(PlayerEvent.PlayerChangedDimensionEvent ev) {
        if (SESSOES.isEmpty() || !(ev.getEntity() instanceof ServerPlayer j)) return;
        Sessao s = SESSOES.get(j.m_20148_());
        // Skipped while aplicar runs the teleport, whose own level change would otherwise cancel
        // the trip.
        if (s == null || s.teleportando) return;
        if (s.destino != null && ev.getTo() == s.destino) return;
        aplicar(s, ViagemMaquina.Evento.MUNDO, agora());
    }

    @SubscribeEvent
    public static void renasceuViagemBills(PlayerEvent.Clone ev) {
        // Only clones made by death count; the session is keyed by the original entity's UUID.
        if (SESSOES.isEmpty() || !ev.isWasDeath()) return;
        Sessao s = SESSOES.get(ev.getOriginal().m_20148_());
        if (s != null) aplicar(s, ViagemMaquina.Evento.MORTE, agora());
    }

    // ---- ciclo de vida ----

    @SubscribeEvent
    public static void iniciouViagemBills(ServerStartedEvent ev) {
        // SESSOES is static, so sessions left from an earlier server in the same process are
        // dropped at start.
        SESSOES.clear();
        // carregar returns an empty string on success and an error text otherwise; the rules are
        // read after it.
        String erro = ViagemConfig.carregar();
        ViagemRegras r = ViagemConfig.get();
        LOG.info("{} Via dos Anjos {} (config/dragonminez/{}{}). Desligar = {\"ativa\": false}:"
                        + " o /planetabills volta ao teleporte seco, sem reiniciar.", TAG,
                r.ativa ? "LIGADA" : "DESLIGADA", "viagem_bills.json",
                erro.isEmpty() ? "" : " COM ERRO: " + erro);
    }

    @SubscribeEvent
    public static void parandoViagemBills(ServerStoppingEvent ev) {
        // Copied because aplicar removes sessions while this loop runs; clear afterwards drops any
        // the machine kept.
        for (Sessao s : List.copyOf(SESSOES.values()))
            try { aplicar(s, ViagemMaquina.Evento.PARADA, agora()); }
            catch (RuntimeException e) { LOG.warn("{} parada: {}", TAG, e.toString()); }
        SESSOES.clear();
    }

    // ---- NBT persistente (viagens feitas e hora da ultima) ----

    static CompoundTag dados(ServerPlayer j) {
        // Everything lives under "PlayerPersisted"; without it an empty detached tag is returned,
        // which reads as no trips and no cooldown.
        CompoundTag forge = j.getPersistentData();
        return !forge.m_128425_("PlayerPersisted", 10)
                ? new CompoundTag()
                : forge.m_128469_("PlayerPersisted").m_128469_(NBT);
    }

    /**
     * The outer compound is written back as well, so the data is stored even when the nested tags
     * were just created.
     */
    static void gravar(ServerPlayer j, CompoundTag t) {
        CompoundTag forge = j.getPersistentData();
        CompoundTag persistido = forge.m_128469_("PlayerPersisted");
        persistido.m_128365_(NBT, t);
        forge.m_128365_("PlayerPersisted", persistido);
    }

    /**
     * True when at least one WhisEntity that passes the filter is inside the player's box grown by
     * raio.
     */
    private static boolean pertoDoWhis(ServerPlayer j, double raio) {
        return !j.m_9236_().m_6443_(WhisEntity.class, j.m_20191_().m_82400_(raio),
                WhisEntity::m_6084_).isEmpty();
    }

    /** Executa a verificacao; erro ou classe ausente contam como falso. */
    private static boolean check(BooleanSupplier c) {
        try { return c.getAsBoolean(); } catch (RuntimeException | LinkageError e) { return false; }
    }

    /**
     * "Em combate" = ocupado no coordenador de combate, marcado pela tag de combate
     * ou com o cooldown "CombatTimer" ativo.
     */
    public static boolean emCombate(ServerPlayer j) {
        // Each source is checked on its own, so a missing or failing service only removes its own
        // vote; the first true one ends the check.
        return check(() -> ChampionsCombatCoordinator.isBusy(j.m_20148_()))
                || check(() -> ChampionsCombatTagApi.isTagged(j.m_20148_()))
                || check(() -> StatsProvider.get(StatsCapability.INSTANCE, j)
                .map(d -> d.getCooldowns().hasCooldown("CombatTimer"))
                .orElse(false));
    }

    /** Algum outro sistema (cinematica, travessia, show, evento) ja ocupa o jogador. */
    static boolean emCena(ServerPlayer j) {
        // Order only affects cost; any single busy service makes the player count as in a scene.
        return check(() -> TravessiaService.busy(j))
                || check(() -> FastTravelService.busy(j))
                || check(() -> ChampionsCinematicService.isActive(j))
                || check(() -> FinisherService.active(j))
                || check(() -> SuperDashService.isActive(j))
                || check(() -> DuelCinematicService.locked(j.m_20148_()))
                || check(() -> PrestigeCinematicService.busy(j))
                || check(() -> FusionCinematicService.busy(j))
                || check(() -> FusionGhostCompat.isGhost(j))
                || check(() -> GalacticCinematicService.busy(j))
                || check(() -> BossFightService.emCena(j))
                || check(() -> NatalShowApi.emShow(j))
                || check(() -> ViaAprendizServico.viajando(j))
                || check(() -> EvProtecoes.protegido(j) || EvProtecoes.noShow(j));
    }

    // ---- /viagembills (OP) ----

    @SubscribeEvent
    public static void comandosViagemBills(RegisterCommandsEvent ev) {
        // Needs permission level 2; the bare command and "estado" run the same report.
        ev.getDispatcher().register(Commands
                .m_82127_("viagembills").requires(s -> s.m_6761_(2))
                .executes(ViagemServico::estado)
                .then(Commands.m_82127_("estado").executes(ViagemServico::estado))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // On error the message states that the previous configuration stays; the
                    // result is 1 on success and 0 on failure.
                    String erro = ViagemConfig.carregar();
                    c.getSource().m_288197_(() -> Component.m_237113_("[Viagem] " + (erro.isEmpty()
                            ? "viagem_bills.json relido" : "ERRO: " + erro + " (fica o anterior)")),
                            true);
                    return erro.isEmpty() ? 1 : 0;
                }))
                .then(Commands.m_82127_("primeira").then(Commands.m_82129_("jogador",
                        EntityArgument.m_91466_()).executes(c -> {
                    ServerPlayer j = EntityArgument.m_91474_(c, "jogador");
                    // An empty compound replaces the stored one, as the inline note says.
                    gravar(j, new CompoundTag());   // Feitas=0 e Ultima=0 -> 1a viagem + recarga livre
                    c.getSource().m_288197_(() -> Component.m_237113_("[Viagem] "
                            + j.m_36316_().getName() + ": a próxima viagem é a 1ª de novo"
                            + " (inteira) e a recarga zerou"), true);
                    return 1;
                })))
                .then(Commands.m_82127_("soltar").then(Commands.m_82129_("jogador",
                        EntityArgument.m_91466_()).executes(c -> {
                    ServerPlayer j = EntityArgument.m_91474_(c, "jogador");
                    // With no session the command fails with result 0; otherwise PARADA goes
                    // through aplicar like any other event.
                    Sessao s = SESSOES.get(j.m_20148_());
                    if (s == null) {
                        c.getSource().m_81352_(Component.m_237113_("[Viagem] "
                                + j.m_36316_().getName() + " não está viajando"));
                        return 0;
                    }
                    aplicar(s, ViagemMaquina.Evento.PARADA, agora());
                    c.getSource().m_288197_(() -> Component.m_237113_("[Viagem] "
                            + j.m_36316_().getName() + " solto ("
                            + (s.maquina.jaPartiu() ? "já estava no destino" : "ficou na origem") + ")"),
                            true);
                    return 1;
                }))));
    }

    /**
     * Returns the number of open sessions as the command result.
     */
    private static int estado(CommandContext<CommandSourceStack> c) {
        ViagemRegras r = ViagemConfig.get();
        StringBuilder sb = new StringBuilder("[Viagem] Via dos Anjos ")
                .append(r.ativa ? "LIGADA" : "DESLIGADA (teleporte seco, como na i25)")
                .append(" | corrente: 1ª ").append(r.duracaoPrimeiraS).append(" s, ida ")
                .append(r.duracaoS).append(" s, volta ").append(r.duracaoVoltaS)
                .append(" s, curta ").append(r.duracaoCurtaS).append(" s")
                .append(" | pular: ").append(r.pular)
                .append(" | surfe: ").append(r.surfe
                        ? "até +" + Math.round(r.surfeGanho * 100) + "%" : "desligado")
                .append(" | recarga: ").append(r.recargaS).append(" s | partida: ").append(r.partida)
                .append(" | viajando agora: ").append(SESSOES.size());
        // Shows the last load error, so a broken file is visible even though the old rules stay
        // active.
        if (!ViagemConfig.ultimoErro().isEmpty())
            sb.append(" | ERRO no ").append("viagem_bills.json").append(": ").append(ViagemConfig.ultimoErro());
        long agora = agora();
        // Time left turns ticks into seconds by integer division (130 ticks gives 6 s) and never
        // goes below 0; it is shown only after departure.
        for (Sessao s : SESSOES.values())
            sb.append("\n  ").append(s.jogador.m_36316_().getName()).append(": ")
                    .append(s.sentido).append(' ').append(s.maquina.estado())
                    .append(s.maquina.encurtou() ? " (encurtada)" : "")
                    .append(s.maquina.jaPartiu() ? ", encerra sozinha em "
                            + Math.max(0, (s.maquina.limite() - agora) / 20) + " s" : "");
        String txt = sb.toString();
        c.getSource().m_288197_(() -> Component.m_237113_(txt), false);
        return SESSOES.size();
    }
}

/*
 * Runs cutscenes on the server, either for one player or for every eligible player inside an arena
 * instance. Per-player state lives in static maps: SESSOES holds running sessions, FILAS holds
 * pending requests, DEPOIS holds protection deadlines and OBJETIVO holds when to send the next
 * objective. tocar and tocarInstancia validate through pode, then either queue the request through
 * enfileirar or start it through comecar. comecar snapshots each member, registers the session,
 * hands off to a RegistroCenas.Tocador when one exists, and notifies clients and nearby viewers.
 * passo must run every server tick to enforce timeouts, drain queues and expire deadlines. fim is
 * the only path that unregisters a player and posts the Terminou event.
 */
package com.dragonminez.champions.sagarof.cena.servidor;

import com.dragonminez.champions.arenas.api.ArenaReserva;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.natal.show.servidor.NatalShowApi;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.champions.sagarof.cena.RegistroCenas;
import com.dragonminez.champions.sagarof.cena.api.CenaHistoriaEvent;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.CenasRof;
import com.dragonminez.champions.sagarof.cena.rede.CenaRede;
import com.dragonminez.champions.sagarof.missoes.RofTextoObjetivo;
import com.dragonminez.champions.transformation.TransformacaoCinematicService;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** O dono do tocador: comeca, para, prende, deixa ver, reserva a fila e segura inimigo. */
public final class CenaServico implements SagaPortas.Cenas {

    /**
     * Shared instance used as the SagaPortas.Cenas port and by Sessao callbacks. All state is held
     * in static fields, so this object itself carries none.
     */
    public static final CenaServico EU = new CenaServico();

    // Motivos que viram chave de mensagem.
    public static final String DESLIGADA = "cena_desligada";
    /**
     * pode returns DESCONHECIDA for an id that has no tocador, cannot be built by CenasRof and is
     * not listed in RofIds.CENAS or CENAS_NOVAS.
     */
    public static final String DESCONHECIDA = "cena_desconhecida";
    /**
     * Returned by pode for a listed id that has no tocador and cannot be built, and by comecar
     * when CenasRof.de yields null.
     */
    public static final String INDISPONIVEL = "cena_indisponivel";
    /**
     * Returned by pode when the player is null or fails any of its three state checks.
     */
    public static final String JOGADOR = "jogador_indisponivel";
    /**
     * Returned by enfileirar once the player already has MAX_FILA requests waiting.
     */
    public static final String FILA_CHEIA = "cena_fila_cheia";
    /**
     * Default reason from tocarInstancia when nobody inside the arena bounds could start and no
     * member produced a more specific denial.
     */
    public static final String SEM_GENTE = "cena_sem_jogadores";
    /** Erro inesperado ao comecar a cena. **/
    public static final String FALHOU = "cena_falhou";
    /**
     * Returned by tocarInstancia when ChampionsArenasApi has no reservation for the given instance
     * id.
     */
    public static final String INSTANCIA = "instancia_desconhecida";
    /** Quanto a sessao propria segura alem da duracao. **/
    static final int FOLGA = 200;

    /** Quantas cenas esperam na fila por jogador. **/
    private static final int MAX_FILA = 4;

    /** Onde as cenas vistas ficam, dentro de PlayerPersisted. **/
    private static final String VISTAS = "sf9_cenas_vistas";

    private static final Logger LOG = LogUtils.getLogger();

    /** Onde o jogador estava antes de ser preso: a dimensao nao entra em [pos] **/
    record Preso(ResourceKey<Level> dim, Vec3 pos, float yaw, float pitch, boolean solto) {
    }

    /** Uma cena rodando para um grupo de jogadores. Com [tocador] null e a cena
     *  propria, e ai o fim manda o json "parar" ao cliente. */
    static final class Sessao implements RegistroCenas.Sessao {
        /**
         * Unique number from SEQ, sent in every json message. receber ignores skip requests whose
         * seq differs, so a request left over from an earlier scene cannot end the current one.
         */
        final int seq;
        final String cena;
        final String instancia;
        /**
         * Length in ticks, clamped to at least 1 by comecar. passo adds FOLGA to it for own
         * scenes, or 60 for tocador scenes, before ending the session.
         */
        final int duracao;
        /**
         * Value of agora() at start; tick() and every timeout are measured from it.
         */
        final long inicio;
        final RegistroCenas.Tocador tocador;
        /**
         * One Preso per member. Entries are removed as each member ends, so its size is the number
         * still in the group, and pular uses that size as the vote denominator.
         */
        final Map<UUID, Preso> presos = new LinkedHashMap<>();
        /**
         * A HashSet, so a member who votes twice still counts once. fim drops the vote of a member
         * who leaves.
         */
        final Set<UUID> votos = new HashSet<>();

        Sessao(int seq, String cena, String instancia, int duracao, long inicio,
               RegistroCenas.Tocador tocador) {
            this.seq = seq;
            this.cena = cena;
            this.instancia = instancia;
            this.duracao = duracao;
            this.inicio = inicio;
            this.tocador = tocador;
        }

        /** Ticks desde o inicio da sessao. **/
        @Override
        public int tick() {
            // Clamped to the range 0 to Integer.MAX_VALUE, so a clock behind inicio gives 0 and a
            // huge gap cannot overflow the int cast.
            return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, agora() - inicio));
        }

        /** Se o jogador ainda esta nesta sessao. **/
        @Override
        public boolean ativa(ServerPlayer player) {
            // Identity check against SESSOES, so a player who has already moved on to a newer
            // session is not active in this one.
            return player != null && SESSOES.get(player.m_20148_()) == this;
        }

        /** Termina a sessao para cada preso ainda online. */
        @Override
        public void terminar() {
            // Iterates over a copy because fim removes the player from presos during the loop.
            // Offline members are skipped and left for passo to remove.
            for (UUID id : new ArrayList<>(presos.keySet())) {
                ServerPlayer player = jogador(id);
                if (player != null) {
                    EU.fim(player, RegistroCenas.Motivo.TERMINOU);
                }
            }
        }

        /** Solta o jogador no proximo tick do servidor, se ainda estiver nesta sessao. **/
        @Override
        public void soltar(ServerPlayer player) {
            if (player == null) {
                return;
            }
            // Schedules the release as a task on the server, so fim runs later rather than inside
            // the caller. ativa is rechecked when the task runs, so if the session ended or was
            // replaced in the meantime, nothing happens.
            player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_(), () -> {
                if (ativa(player)) {
                    EU.fim(player, RegistroCenas.Motivo.ERRO);
                }
            }));
        }

        /** Se o tocador move o corpo desse jogador nesta cena. **/
        boolean corpoAtua(ServerPlayer player) {
            // A session without a tocador never moves bodies.
            return tocador != null && tocador.corpoAtua(player, cena);
        }
    }

    /**
     * A queued scene id plus the agora() tick after which fila stops waiting for the player to
     * become free.
     */
    private record Pedido(String cena, long limite) {
    }

    /**
     * Player UUID to running session. All members of a group map to the same Sessao object.
     */
    private static final Map<UUID, Sessao> SESSOES = new LinkedHashMap<>();

    /**
     * Pending requests per player, capped at MAX_FILA and without duplicate ids; only the head is
     * considered each tick.
     */
    private static final Map<UUID, ArrayDeque<Pedido>> FILAS = new HashMap<>();

    /** Protecao que segue por um tempo depois do fim da cena. **/
    private static final Map<UUID, Long> DEPOIS = new HashMap<>();

    /** Quando mostrar o proximo objetivo da missao depois da cena. **/
    private static final Map<UUID, Long> OBJETIVO = new HashMap<>();

    /**
     * Starts at 0, so the first session gets seq 1.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private CenaServico() {
    }

    /** O tick do relogio das cutscenes. **/
    static long agora() {
        // Every deadline in this class (inicio, Pedido.limite, DEPOIS, OBJETIVO) is in these
        // ticks, so they must not be compared with any other tick counter.
        return CutsceneClock.ticks(ServerLifecycleHooks.getCurrentServer(), true);
    }

    private static ServerPlayer jogador(UUID id) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        // Returns null when there is no server or the player is offline; every caller skips nulls.
        return servidor == null ? null : servidor.m_6846_().m_11259_(id);
    }

    public static boolean emCena(ServerPlayer player) {
        return player != null && SESSOES.containsKey(player.m_20148_());
    }

    /** Se o jogador esta numa cena propria, sem tocador. **/
    private static boolean naCenaPropria(ServerPlayer player) {
        Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
        return sessao != null && sessao.tocador == null;
    }

    /** A cena que esta rodando no jogador, ou vazio. **/
    public static String cena(ServerPlayer player) {
        Sessao sessao = player == null ? null : SESSOES.get(player.m_20148_());
        return sessao == null ? "" : sessao.cena;
    }

    /** Se o alvo esta numa cena ou na protecao logo depois dela. **/
    public static boolean protegido(Entity alvo) {
        // With both maps empty nothing can be protected, so the lookup is skipped. DEPOIS is
        // pruned only in passo, so protection lasts until the first passo at or after the
        // deadline.
        if (SESSOES.isEmpty() && DEPOIS.isEmpty()) {
            return false;
        }
        return alvo instanceof ServerPlayer player
                && (SESSOES.containsKey(player.m_20148_()) || DEPOIS.containsKey(player.m_20148_()));
    }

    /** Se outro servico ja segura a camera do jogador: luta de boss, cinematica de
     *  combate ou o show de natal. **/
    static boolean outraCena(ServerPlayer player) {
        // Each query is wrapped in tenta, so a failing or absent service counts as not busy
        // instead of aborting the caller.
        return tenta(() -> BossFightService.emCena(player))
                || tenta(() -> ChampionsCinematicService.isActive(player))
                || tenta(() -> NatalShowApi.emShow(player));
    }

    private static boolean tenta(Pergunta duvida) {
        try {
            return duvida.sim();
        } catch (RuntimeException | LinkageError api) {
            return false;
        }
    }

    private interface Pergunta {
        boolean sim();
    }

    @Override
    public String tocar(ServerPlayer player, String id) {
        try {
            String cena = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            String negado = pode(player, cena);
            if (!negado.isEmpty()) {
                return negado;
            }
            // pode has already rejected a null player, so the UUID lookup is reached only with a
            // real player.
            Sessao atual = SESSOES.get(player.m_20148_());
            if (atual != null && atual.cena.equals(cena)) {
                return "";
            }
            if (atual != null || outraCena(player)) {
                return enfileirar(player, cena);
            }
            return comecar(List.of(player), cena, "");
        } catch (RuntimeException | LinkageError erro) {
            LOG.error("[sf9 cenas] {} nao comecou", id, erro);
            return FALHOU;
        }
    }

    @Override
    public String tocarInstancia(String instancia, String id) {
        try {
            String cena = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            ArenaReserva reserva = ChampionsArenasApi.reserva(instancia).orElse(null);
            if (reserva == null) {
                return INSTANCIA;
            }
            List<ServerPlayer> grupo = new ArrayList<>();
            String motivo = SEM_GENTE;
            for (ServerPlayer membro : reserva.nivel().m_6907_()) {
                if (!reserva.limites().m_82390_(membro.m_20182_())) {
                    continue;
                }
                String negado = pode(membro, cena);
                if (negado.isEmpty() && !emCena(membro) && !outraCena(membro)) {
                    grupo.add(membro);
                } else if (!negado.isEmpty()) {
                    motivo = negado;
                }
            }
            return grupo.isEmpty() ? motivo : comecar(grupo, cena, instancia);
        } catch (RuntimeException | LinkageError erro) {
            LOG.error("[sf9 cenas] {} nao comecou na instancia {}", id, instancia, erro);
            return FALHOU;
        }
    }

    @Override
    public boolean parar(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        boolean fila = FILAS.remove(player.m_20148_()) != null;
        return fim(player, RegistroCenas.Motivo.PARADA) || fila;
    }

    @Override
    public String recarregar() {
        // Built scenes are cleared after loading, so CenasRof rebuilds them under the new config.
        // Whatever carregar reported is returned unchanged.
        String falha = CenasRofConfig.carregar();
        // Limpa as cenas montadas para a nova config valer.
        CenasRof.limpar();
        return falha;
    }

    /**
     * Checks run in order: player state, then existence (a registered tocador or a scene CenasRof
     * can build), then config. An empty string means allowed. A scene that exists but is switched
     * off yields DESLIGADA.
     */
    private static String pode(ServerPlayer player, String cena) {
        if (player == null || player.m_9232_() || player.m_213877_() || player.m_21224_()) {
            return JOGADOR;
        }
        boolean propria = !RegistroCenas.de(cena).isEmpty();
        if (!propria && !CenasRof.existe(cena)) {
            return RofIds.CENAS.contains(cena) || RofIds.CENAS_NOVAS.contains(cena)
                    ? INDISPONIVEL : DESCONHECIDA;
        }
        return CenasRofConfig.ativa(cena) ? "" : DESLIGADA;
    }

    /**
     * A duplicate id already in the queue counts as success without adding anything. limite is now
     * plus esperaS seconds at 20 ticks each, plus what is left of the current session (duracao +
     * FOLGA - tick, floored at 0). Example: with esperaS 10 and duracao 400 at tick 100, antes =
     * 500 and limite = agora + 200 + 500. When only another service is busy, antes is 0.
     */
    private static String enfileirar(ServerPlayer player, String cena) {
        ArrayDeque<Pedido> fila = FILAS.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        for (Pedido pedido : fila) {
            if (pedido.cena.equals(cena)) {
                return "";
            }
        }
        if (fila.size() >= MAX_FILA) {
            return FILA_CHEIA;
        }
        Sessao atual = SESSOES.get(player.m_20148_());
        long antes = atual == null ? 0
                : Math.max(0, atual.duracao + FOLGA - atual.tick());
        fila.add(new Pedido(cena, agora() + CenasRofConfig.get().esperaS() * 20L + antes));
        return "";
    }

    /**
     * Duration comes from the tocador, asked with the first member, or from the built scene. Each
     * member's Preso is taken before registering, then the session is registered before
     * tocador.tocar runs. If tocar fails, the mappings are rolled back. Otherwise each member gets
     * cleanup, the client start message, viewer notices and a Comecou event.
     */
    private String comecar(List<ServerPlayer> grupo, String cena, String instancia) {
        RegistroCenas.Tocador tocador = RegistroCenas.de(cena).orElse(null);
        int duracao;
        if (tocador == null) {
            // Sem tocador, a duracao vem da cena montada.
            CenaRof fabrica = CenasRof.de(cena);
            if (fabrica == null) {
                LOG.warn("[sf9 cenas] {} nao montou: {}", cena, CenasRof.motivo(cena));
                return INDISPONIVEL;
            }
            duracao = fabrica.duracao;
        } else {
            duracao = tocador.duracao(grupo.get(0), cena);
        }
        Sessao sessao = new Sessao(SEQ.incrementAndGet(), cena, instancia == null ? "" : instancia,
                Math.max(1, duracao), agora(), tocador);
        for (ServerPlayer membro : grupo) {
            // Espectador, montado ou com o corpo movido pelo tocador nao fica preso no lugar.
            boolean solto = membro.m_5833_() || membro.m_20159_()
                    || tocador != null && tocador.moveOCorpo(membro, cena);
            // The snapshot is taken before the tocador runs, so it holds the position from before
            // the scene.
            sessao.presos.put(membro.m_20148_(), new Preso(
                    membro.m_9236_().m_46472_(), membro.m_20182_(),
                    membro.m_146908_(), membro.m_146909_(), solto));
        }
        // A sessao vale antes do tocar, para o tocador ja achar a sessao.
        for (ServerPlayer membro : grupo) {
            SESSOES.put(membro.m_20148_(), sessao);
        }
        if (tocador != null) {
            String falha;
            try {
                falha = tocador.tocar(grupo, cena, sessao);
            } catch (RuntimeException | LinkageError erro) {
                LOG.error("[sf9 cenas] {} nao comecou", cena, erro);
                falha = FALHOU;
            }
            if (falha != null && !falha.isEmpty()) {
                for (ServerPlayer membro : grupo) {
                    // The two-argument remove deletes a mapping only if it still points to this
                    // session.
                    SESSOES.remove(membro.m_20148_(), sessao);
                }
                return falha;
            }
        }
        for (ServerPlayer player : grupo) {
            DEPOIS.remove(player.m_20148_());
            // Mobs em volta que miravam o jogador perdem o alvo.
            for (var ataque : player.m_9236_().m_6443_(Mob.class,
                    player.m_20191_().m_82400_(48), mob -> mob.m_5448_() == player)) {
                ataque.m_6710_(null);
            }
            player.m_5810_();
            player.f_19789_ = 0;
            Preso preso = sessao.presos.get(player.m_20148_());
            if (preso != null && !preso.solto) {
                // Only held members are stopped; loose members keep their motion.
                player.m_20256_(Vec3.f_82478_);
            }
            // So a cena propria manda o inicio ao cliente; o tocador cuida do seu.
            if (tocador == null) {
                JsonObject inicio = CenaRede.json("tocar");
                inicio.addProperty("seq", sessao.seq);
                inicio.addProperty("cena", cena);
                inicio.addProperty("pularAposMs", CenasRofConfig.get().pularAposMs());
                inicio.addProperty("instancia", sessao.instancia);
                inicio.addProperty("grupo", grupo.size());
                // Sent before fim marks the scene, so it says whether the player had seen it
                // before this run.
                inicio.addProperty("vista", vista(player, cena));
                CenaRede.enviar(player, inicio);
            }
            for (ServerPlayer perto : emVolta(player)) {
                mandarFora(perto, player, sessao, false);
            }
            // Posted once per member, after that member's client and viewer messages.
            MinecraftForge.EVENT_BUS.post(
                    new CenaHistoriaEvent.Comecou(player, cena, sessao.instancia, sessao.duracao));
        }
        return "";
    }

    /**
     * Returns false when the player has no session. The mapping is removed first, so a fim reached
     * again from tocador.soltar returns false. The scene is marked seen only for TERMINOU and
     * PULOU. SAIU skips position restore, protection, client messages and the notice, but the
     * Terminou event is still posted for every motive.
     */
    boolean fim(ServerPlayer player, RegistroCenas.Motivo motivo) {
        Sessao sessao = SESSOES.remove(player.m_20148_());
        if (sessao == null) {
            return false;
        }
        Preso preso = sessao.presos.remove(player.m_20148_());
        sessao.votos.remove(player.m_20148_());
        try {
            if (sessao.tocador != null) {
                sessao.tocador.soltar(player, sessao.cena, motivo);
            }
        } catch (RuntimeException | LinkageError api) {
            LOG.warn("[sf9 cenas] soltar {}: {}", sessao.cena, api.toString());
        }

        boolean viu = motivo == RegistroCenas.Motivo.TERMINOU || motivo == RegistroCenas.Motivo.PULOU;
        if (viu) {
            marcarVista(player, sessao.cena);
        }
        for (ServerPlayer perto : emVolta(player)) {
            mandarFora(perto, player, sessao, true);
        }

        player.f_19789_ = 0;
        if (motivo != RegistroCenas.Motivo.SAIU) {
            // Position is restored only for held players who did not die, are still in the saved
            // dimension, and moved past the 0.0025 threshold; voltar ignores the dimension, so
            // this check comes first.
            if (preso != null && !preso.solto && motivo != RegistroCenas.Motivo.MORREU
                    && player.m_9236_().m_46472_().equals(preso.dim)
                    && player.m_20182_().m_82557_(preso.pos) > 0.0025) {
                voltar(player, preso);
            }
            if (player.m_20146_() < player.m_6062_()) {
                player.m_20301_(player.m_6062_());
            }
            DEPOIS.put(player.m_20148_(), agora() + CenasRofConfig.get().protecaoDepois());
            if (sessao.tocador == null) {
                JsonObject parar = CenaRede.json("parar");
                parar.addProperty("seq", sessao.seq);
                parar.addProperty("cena", sessao.cena);
                CenaRede.enviar(player, parar);
            }
            // pulou is true for every motive other than TERMINOU, including ERRO, MORREU and
            // DIMENSAO.
            avisar(player, sessao.cena, motivo != RegistroCenas.Motivo.TERMINOU);
            if (viu && CenasRofConfig.get().objetivo()) {
                // The objective is sent 30 clock ticks later by passo, and only after a seen
                // ending.
                OBJETIVO.put(player.m_20148_(), agora() + 30);
            }
        }
        MinecraftForge.EVENT_BUS.post(
                new CenaHistoriaEvent.Terminou(player, sessao.cena, sessao.instancia, motivo));
        return true;
    }

    /** Emite o aviso de que a cena terminou, e se foi pulada. */
    private static void avisar(ServerPlayer player, String cena, boolean pulou) {
        // Failures are logged and swallowed, so the end of a scene never breaks on the notice.
        try {
            Avisos.emitir("saga.cena.terminou", player.m_20148_().toString(),
                    player.m_36316_().getName(), "cena", cena, "pulou", pulou);
        } catch (RuntimeException | LinkageError v) {
            LOG.warn("[sf9 cenas] aviso de {}: {}", cena, v.toString());
        }
    }

    /** Devolve o jogador para onde foi preso e zera o movimento. */
    private static void voltar(ServerPlayer player, Preso preso) {
        // Uses the saved pos, yaw and pitch only; the dimension is not applied, so callers must
        // check it first.
        player.f_8906_.m_9774_(preso.pos.f_82479_, preso.pos.f_82480_, preso.pos.f_82481_,
                preso.yaw, preso.pitch);
        player.m_20256_(Vec3.f_82478_);
    }

    /**
     * Walks a copy of SESSOES because fim mutates it. An offline player is dropped silently,
     * without fim or an event. Otherwise, in order: death ends with MORREU, a missing snapshot or
     * another dimension ends with DIMENSAO, and elapsed time ends with TERMINOU. Example: an own
     * scene with duracao 300 ends at elapsed tick 500. Held players are then pulled back, and the
     * maps are pruned.
     */
    void passo(MinecraftServer servidor) {
        long agora = agora();
        if (!SESSOES.isEmpty()) for (var entrada : new ArrayList<>(SESSOES.entrySet())) {
            Sessao sessao = entrada.getValue();
            ServerPlayer player = servidor.m_6846_().m_11259_(entrada.getKey());
            if (player == null) {
                SESSOES.remove(entrada.getKey(), sessao);
                sessao.presos.remove(entrada.getKey());
                continue;
            }
            Preso preso = sessao.presos.get(entrada.getKey());
            if (player.m_21224_()) {
                fim(player, RegistroCenas.Motivo.MORREU);
                continue;
            }
            if (preso == null || !player.m_9236_().m_46472_().equals(preso.dim)) {
                fim(player, RegistroCenas.Motivo.DIMENSAO);
                continue;
            }
            if (agora - sessao.inicio >= sessao.duracao
                    + (sessao.tocador == null ? FOLGA : 60)) {
                fim(player, RegistroCenas.Motivo.TERMINOU);
                continue;
            }
            if (preso.solto) {
                continue;
            }

            player.f_19789_ = 0;
            // Pulls the player back only when the value compared with 1.0 is exceeded and the
            // server counter from m_129921_ is a multiple of 10, so the teleport runs at most
            // every tenth tick.
            if (player.m_20182_().m_82557_(preso.pos) > 1.0 && servidor.m_129921_() % 10 == 0) {
                voltar(player, preso);
            }
        }
        if (!DEPOIS.isEmpty()) {
            DEPOIS.values().removeIf(limite -> agora >= limite);
        }
        if (!FILAS.isEmpty()) {
            // Iterates over a copy because fila removes empty or offline entries while the loop
            // runs.
            for (UUID id : new ArrayList<>(FILAS.keySet())) {
                fila(servidor.m_6846_().m_11259_(id), id, agora);
            }
        }
        if (!OBJETIVO.isEmpty()) {
            for (UUID id : new ArrayList<>(OBJETIVO.keySet())) {
                // Each entry fires once and is removed, and nothing is sent while the player is
                // offline, in a scene or still has queued scenes.
                if (agora < OBJETIVO.get(id)) {
                    continue;
                }
                OBJETIVO.remove(id);
                ServerPlayer player = servidor.m_6846_().m_11259_(id);
                if (player != null && !emCena(player) && !FILAS.containsKey(id)) {
                    objetivo(player);
                }
            }
        }
    }

    /**
     * An offline player, or an empty queue, deletes the entry. The head is dequeued when the
     * player is free or its deadline has passed. If the deadline passed while the player was still
     * busy, the request is dropped with a notice. If the player is free but tocar refuses, a
     * notice is also sent.
     */
    private void fila(ServerPlayer player, UUID id, long agora) {
        ArrayDeque<Pedido> fila = FILAS.get(id);
        if (player == null || fila == null || fila.isEmpty()) {
            FILAS.remove(id);
            return;
        }
        Pedido pedido = fila.peek();
        boolean livre = !emCena(player) && !outraCena(player) && !player.m_21224_();
        if (livre || agora >= pedido.limite) {
            fila.poll();
            if (fila.isEmpty()) {
                FILAS.remove(id);
            }
            if (!livre || !tocar(player, pedido.cena).isEmpty()) {
                avisar(player, pedido.cena, true);
            }
        }
    }

    // Pedido de pulo vindo do cliente: 1 pula tudo, 0 pula depois do tempo minimo.
    void receber(ServerPlayer player, int seq, int acao) {
        Sessao sessao = SESSOES.get(player.m_20148_());
        if (sessao == null || sessao.seq != seq || sessao.tocador != null) {
            return;
        }
        CenasRofConfig.Valores cfg = CenasRofConfig.get();
        int tick = sessao.tick();
        if (acao == 1 && tick >= sessao.duracao - 40) {
            fim(player, RegistroCenas.Motivo.TERMINOU);
            return;
        }
        boolean limpou = acao == 1
                || acao == 0 && tick * 50L >= cfg.pularAposMs() - 250;
        if (!limpou) {
            return;
        }
        pular(player, sessao, cfg);
    }

    /**
     * Alone, or when a player repeats a seen scene with segundaVezSozinho on, only this player
     * ends with PULOU. Otherwise the vote is added; if it passes, every online member ends, else
     * each gets the current count.
     */
    private void pular(ServerPlayer player, Sessao sessao, CenasRofConfig.Valores cfg) {
        int grupo = sessao.presos.size();
        if (grupo <= 1 || cfg.segundaVezSozinho() && vista(player, sessao.cena)) {
            fim(player, RegistroCenas.Motivo.PULOU);
            return;
        }
        sessao.votos.add(player.m_20148_());
        boolean passou = passou(sessao.votos.size(), grupo, cfg.maioria());
        for (UUID id : new ArrayList<>(sessao.presos.keySet())) {
            ServerPlayer destino = jogador(id);
            if (destino == null) {
                continue;
            }
            if (passou) {
                fim(destino, RegistroCenas.Motivo.PULOU);
            } else {
                JsonObject votos = CenaRede.json("votos");
                votos.addProperty("seq", sessao.seq);
                votos.addProperty("votos", sessao.votos.size());
                votos.addProperty("de", grupo);
                CenaRede.enviar(destino, votos);
            }
        }
    }

    /** Se os votos bastam para pular a cena do grupo. **/
    public static boolean passou(int votos, int grupo, double maioria) {
        // grupo 0 or less passes, a unanimous vote passes, and otherwise votes must strictly
        // exceed grupo*maioria. Example: grupo 4 with maioria 0.5 needs 3 votes (2 > 2 fails),
        // while grupo 3 needs 2 (2 > 1.5).
        return grupo <= 0 || votos >= grupo || votos > grupo * maioria;
    }

    /** Outros jogadores da mesma dimensao dentro do alcance de visao. **/
    private static List<ServerPlayer> emVolta(ServerPlayer player) {
        // Empty when visao is off or the level is not a ServerLevel. The distance value is
        // compared against the square of alcanceFora, and players already in scenes are included.
        CenasRofConfig.Valores cfg = CenasRofConfig.get();
        if (!cfg.visao() || !(player.m_9236_() instanceof ServerLevel nivel)) {
            return List.of();
        }
        List<ServerPlayer> perto = new ArrayList<>();
        for (ServerPlayer outro : nivel.m_6907_()) {
            if (outro == player || outro.m_20182_().m_82557_(player.m_20182_())
                    > cfg.alcanceFora() * cfg.alcanceFora()) {
                continue;
            }
            perto.add(outro);
        }
        return perto;
    }

    /** Diz ao destino que [quem] esta numa cena, ou que a cena dele acabou. Sem aviso
     *  de inicio quando o tocador move o corpo de [quem]. **/
    private static void mandarFora(ServerPlayer destino, ServerPlayer quem, Sessao sessao,
                                   boolean fim) {
        // Start notices are suppressed when the tocador moves the body; end notices are always
        // sent. dura adds FOLGA even for tocador sessions.
        if (!fim && sessao.corpoAtua(quem)) {
            return;
        }
        JsonObject msg = CenaRede.json("fora");
        msg.addProperty("uuid", quem.m_20148_().toString());
        if (fim) {
            msg.addProperty("fim", true);
        } else {
            msg.addProperty("cena", sessao.cena);
            msg.addProperty("desde", sessao.tick());
            // A duracao inclui a folga.
            msg.addProperty("dura", sessao.duracao + FOLGA);
        }
        CenaRede.enviar(destino, msg);
    }

    /** Quando alguem passa a ver um jogador em cena, recebe o aviso dela. */
    static void passouAVer(ServerPlayer player, Entity alvo) {
        // The viewer gets a start-style notice, and desde lets the client place it mid-scene.
        if (SESSOES.isEmpty() || !(alvo instanceof ServerPlayer quem)) {
            return;
        }
        Sessao sessao = SESSOES.get(quem.m_20148_());
        if (sessao != null && CenasRofConfig.get().visao()) {
            mandarFora(player, quem, sessao, false);
        }
    }

    private static CompoundTag guardado(Player player) {
        // Creates PlayerPersisted when its check fails, so vista, marcarVista and esquecer all
        // read and write the same compound.
        CompoundTag db = player.getPersistentData();
        if (!db.m_128425_("PlayerPersisted", 10)) {
            db.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return db.m_128469_("PlayerPersisted");
    }

    /** Se o jogador ja viu a cena. **/
    public static boolean vista(Player player, String cena) {
        return player != null && guardado(player).m_128469_(VISTAS).m_128471_(cena);
    }

    static void marcarVista(Player player, String cena) {
        CompoundTag db = guardado(player);
        CompoundTag vistas = db.m_128469_(VISTAS);
        // The flag is set and the vistas compound is stored back under VISTAS.
        vistas.m_128379_(cena, true);
        db.m_128365_(VISTAS, vistas);
    }

    /** Esquece uma cena vista, ou todas sem filtro. Devolve quantas apagou. */
    public static int esquecer(Player player, String filtro) {
        CompoundTag db = guardado(player);
        CompoundTag vistas = db.m_128469_(VISTAS);
        int apagadas = 0;
        // A null or blank filter walks a copy of every key, so removal does not change the set
        // being iterated; otherwise only the given id. Only existing keys count, so an unknown id
        // returns 0.
        for (String id : filtro == null || filtro.isBlank() ? new LinkedHashSet<>(vistas.m_128431_()) : Set.of(filtro)) {
            if (vistas.m_128441_(id)) {
                vistas.m_128473_(id);
                apagadas++;
            }
        }
        db.m_128365_(VISTAS, vistas);
        return apagadas;
    }

    /** Manda ao cliente o proximo objetivo da missao rastreada, ou da saga rof. Nunca
     *  propaga erro: a cena ja acabou. */
    private static void objetivo(ServerPlayer player) {
        // The tracked quest is used only if accepted and not completed; otherwise the last
        // accepted, unfinished rof_saga: id in iteration order is used. The first objective with
        // progress below its requirement is sent, and if none remains nothing is sent. Errors are
        // logged only at debug level.
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .resolve().orElse(null);
            if (stats == null) {
                return;
            }
            PlayerQuestData dados = stats.getPlayerQuestData();

            // Sem missao rastreada valida, usa a ultima aceita e nao completa da saga rof.
            String rastreada = dados.getTrackedQuestId();
            if (rastreada == null || dados.isQuestCompleted(rastreada) || !dados.isQuestAccepted(rastreada)) {
                rastreada = null;
                for (String aceita : dados.getAcceptedQuestIds()) {
                    if (aceita.startsWith("rof_saga:") && !dados.isQuestCompleted(aceita)) {
                        rastreada = aceita;
                    }
                }
            }
            Quest missao = rastreada == null ? null : QuestRegistry.getQuest(rastreada);
            if (missao == null) {
                return;
            }
            for (int i = 0; i < missao.getObjectives().size(); i++) {
                QuestObjective objetivo = missao.getObjectives().get(i);
                int feito = dados.getObjectiveProgress(rastreada, i);
                if (feito < missao.getObjectiveRequired(dados, rastreada, i)) {
                    JsonObject msg = CenaRede.json("objetivo");
                    msg.addProperty("texto", Component.Serializer.m_130703_(RofTextoObjetivo.texto(objetivo)));
                    CenaRede.enviar(player, msg);
                    return;
                }
            }
        } catch (RuntimeException | LinkageError api) {
            LOG.debug("[sf9 cenas] proximo objetivo: {}", api.toString());
        }
    }

    /** Liga o servico na saga, na rede e nas barreiras das outras cinematicas. */
    static void instalar() {
        SagaPortas.instalarCenas(EU);
        // Every client message is routed to receber; the tipo argument is ignored.
        CenaRede.instalarServidor((player, tipo, seq, acao) -> EU.receber(player, seq, acao));
        barrar("transformacao",
                () -> TransformacaoCinematicService.BLOCKERS.add(CenaServico::naCenaPropria));
        barrar("travessia", () -> TravessiaService.BLOCKERS.add(CenaServico::emCena));
        barrar("galactica", () -> GalacticCinematicService.BLOCKERS.add(CenaServico::emCena));
        barrar("prestigio", () -> PrestigeCinematicService.BLOCKERS.add(CenaServico::emCena));
    }

    /** Barreira opcional: se falhar, so fica o aviso no log. */
    private static void barrar(String nome, Runnable ligar) {
        try {
            // A failing blocker is logged and the rest still install.
            ligar.run();
        } catch (RuntimeException | LinkageError api) {
            LOG.warn("[sf9 cenas] sem a barreira da cena de {}: {}", nome, api.toString());
        }
    }

    /** Fim do servidor: termina todas as cenas e limpa o estado. */
    void descer() {
        // Online players end with SERVIDOR through fim. The clears then also drop sessions of
        // offline players and all queues and deadlines.
        for (UUID id : new ArrayList<>(SESSOES.keySet())) {
            ServerPlayer jogador = jogador(id);
            if (jogador != null) {
                fim(jogador, RegistroCenas.Motivo.SERVIDOR);
            }
        }
        SESSOES.clear();
        FILAS.clear();
        DEPOIS.clear();
        OBJETIVO.clear();
    }

    /** O jogador saiu: fecha a cena e esquece fila, protecao e objetivo dele. **/
    void saiu(ServerPlayer player) {
        // SAIU still removes the session and posts the event but skips restore and protection; the
        // other maps are then cleared for this player.
        fim(player, RegistroCenas.Motivo.SAIU);
        FILAS.remove(player.m_20148_());
        DEPOIS.remove(player.m_20148_());
        OBJETIVO.remove(player.m_20148_());
    }
}

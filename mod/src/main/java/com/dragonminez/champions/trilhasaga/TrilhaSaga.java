/*
 * Plays and stops per-player scene music on the "saga" channel as quests whose key starts with
 * "beerus_" or "rof_" start, progress, complete or fail. Each quest event is turned into a marker
 * such as "inicio", a progress key or "fim", which TrilhaSagaConfig's current rules resolve into
 * either a stop or a request sent through DsRede. TOCANDO records each player's current request
 * and its start time, and all position and duration arithmetic is measured from that time. A
 * once-per-second server tick resends music after a login or dimension change, ends loops past
 * their limit, and chains a track's follow-up when it finishes.
 */
package com.dragonminez.champions.trilhasaga;

import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.desafios.rede.DsRede;
import com.dragonminez.common.events.DMZEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TrilhaSaga {

    private TrilhaSaga() { }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/TrilhaSaga");

    /** O que está soando para um jogador: a quest, o momento e o pedido enviado. */
    record Tocando(String quest, String momento, TrilhaSagaRegras.Pedido pedido, long desdeMs) { }

    /**
     * The entry is removed by parar, by the tick when a track ends, by reenviar when music is off
     * or over, by esquecer, and on logout only after 15 minutes, so a quick reconnect finds it
     * still here.
     */
    private static final Map<UUID, Tocando> TOCANDO = new ConcurrentHashMap<>();

    /** Os objetivos já concluídos, por jogador e Quest. */
    private static final Map<UUID, Map<String, Set<Integer>>> CONCLUIDOS = new ConcurrentHashMap<>();

    /**
     * Null-safe and case-sensitive: "rof_intro" matches, "ROF_intro" and null do not.
     */
    static boolean daSaga(String quest) {
        return quest != null && (quest.startsWith("beerus_") || quest.startsWith("rof_"));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecou(DMZEvent.QuestStartEvent event) {
        if (event.isCanceled() || !daSaga(event.getQuestKey())) return;
        for (ServerPlayer player : quem(event)) {
            // put replaces any earlier set, so a restarted quest counts its completed objectives
            // from zero again.
            CONCLUIDOS.computeIfAbsent(player.m_20148_(), u -> new ConcurrentHashMap<>())
                    .put(event.getQuestKey(), new HashSet<>());
            momento(player, event.getQuestKey(), "inicio");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void progrediu(DMZEvent.QuestObjectiveProgressEvent event) {
        if (event.isCanceled() || !daSaga(event.getQuestKey())) return;
        for (ServerPlayer player : quem(event)) {
            Set<Integer> ja = CONCLUIDOS
                    .computeIfAbsent(player.m_20148_(), u -> new ConcurrentHashMap<>())
                    .computeIfAbsent(event.getQuestKey(), k -> new HashSet<>());
            // True only on the crossing itself: with 5 required, 4 to 5 counts, 5 to 6 does not,
            // and a requirement of 0 never counts.
            boolean agora = event.getObjectiveRequired() > 0
                    && event.getOldProgress() < event.getObjectiveRequired()
                    && event.getNewProgress() >= event.getObjectiveRequired();
            if (agora) ja.add(event.getObjectiveIndex());
            // ja.size() is read after the add, so the rules see a count that already includes an
            // objective finished by this very event.
            for (String chave : TrilhaSagaRegras.chavesDoProgresso(event.getObjectiveIndex(),
                    event.getOldProgress(), event.getNewProgress(),
                    event.getObjectiveRequired(), ja.size())) {
                momento(player, event.getQuestKey(), chave);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void concluiu(DMZEvent.QuestCompletedEvent event) {
        if (!daSaga(event.getQuestKey())) return;
        for (ServerPlayer player : quem(event)) {
            // "fim" is played before the quest's set is dropped; the null check covers a player
            // who never got the start event.
            momento(player, event.getQuestKey(), "fim");
            Map<String, Set<Integer>> m = CONCLUIDOS.get(player.m_20148_());
            if (m != null) m.remove(event.getQuestKey());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent event) {
        if (event.isCanceled() || !daSaga(event.getQuestKey())) return;
        for (ServerPlayer player : quem(event)) {
            Tocando toca = TOCANDO.get(player.m_20148_());
            // Only music belonging to the failed quest is faded out over 2 s; a track from another
            // quest keeps playing.
            if (toca != null && toca.quest().equals(event.getQuestKey())) parar(player, 2.0);
        }
    }

    /** O jogador da Quest e os membros do grupo, sem repetir. */
    private static List<ServerPlayer> quem(DMZEvent.QuestLifecycleEvent event) {
        // The insertion-ordered set keeps the quest owner first and drops them if they also appear
        // among the party members.
        Set<ServerPlayer> s = new LinkedHashSet<>();
        if (event.getPlayer() != null) s.add(event.getPlayer());
        for (ServerPlayer p : event.getPartyMembers()) {
            if (p != null) s.add(p);
        }
        return new ArrayList<>(s);
    }

    /** Resolve o momento da quest pelas regras e toca ou para a trilha. */
    static void momento(ServerPlayer player, String quest, String marco) {
        // Any runtime or linkage error is logged at debug level and swallowed, so a music failure
        // never breaks the quest event that triggered it.
        try {
            if (!TrilhaSagaConfig.ativa()) {
                // With the trail switched off, a player who still has music gets a 2 s fade-out;
                // everyone else is left alone.
                if (TOCANDO.containsKey(player.m_20148_())) parar(player, 2.0);
                return;
            }
            TrilhaSagaRegras regras = TrilhaSagaConfig.agora();
            TrilhaSagaRegras.Momento m = regras.momento(quest, marco);
            // No rule for this marker: nothing is sent and the current music continues.
            if (m == null) return;
            if (m.ePararSo()) {
                parar(player, m.parar());
            } else {
                tocar(player, quest, marco, m, regras);
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[TrilhaSaga] {} {} {}: {}",
                    player.m_36316_().getName(), quest, marco, e.toString());
        }
    }

    /** Toca o momento. Se a mesma faixa ainda soa e o novo pedido tem o
     *  mesmo tipo de laço, só troca o registro, sem reenviar a música. */
    private static void tocar(ServerPlayer player, String quest, String marco,
            TrilhaSagaRegras.Momento m, TrilhaSagaRegras regras) {
        long agoraMs = System.currentTimeMillis();
        Tocando atual = TOCANDO.get(player.m_20148_());
        double resto = -1;
        // Continuation only applies to the same track while it should still be sounding; otherwise
        // resto stays -1.
        if (atual != null && atual.pedido().cod().equals(m.faixa())
                && ainda(atual, agoraMs)) {
            // resto is where the playing track is now, from seconds elapsed since its record's
            // start.
            resto = TrilhaSagaRegras.posicao(atual.pedido(),
                    (agoraMs - atual.desdeMs()) / 1000.0);
            TrilhaSagaRegras.Pedido deslizado = regras.pedido(m, resto);
            // A matching loop flag means the client's audio can go on as is: only the record is
            // replaced, restarting its clock at now, and no packet is sent.
            if (deslizado != null
                    && deslizado.laco() == atual.pedido().laco()) {
                TOCANDO.put(player.m_20148_(),
                        new Tocando(quest, marco, deslizado, agoraMs));
                return;
            }
        }

        // Sem pedido nada é enviado e o que estava tocando segue.
        TrilhaSagaRegras.Pedido pedido = regras.pedido(m, resto);
        if (pedido == null) return;
        enviar(player, pedido);
        TOCANDO.put(player.m_20148_(), new Tocando(quest, marco, pedido, agoraMs));
    }

    /** Se a faixa ainda deveria estar soando. */
    private static boolean ainda(Tocando atual, long agoraMs) {
        // A duration of 0 or less counts as endless; a 90 s track started 100 s ago is no longer
        // playing.
        double dura = TrilhaSagaRegras.duracao(atual.pedido());
        return dura <= 0
                || (agoraMs - atual.desdeMs()) / 1000.0 < dura;
    }

    static void enviar(ServerPlayer player, TrilhaSagaRegras.Pedido p) {
        // Loop bounds are zeroed for non-looping requests, and fades go from seconds to ticks at
        // 20 per second, so a 1.5 s fade-in becomes 30 ticks.
        DsRede.paraJogador(ChampionsMusicaCenaApi.tocar(CANAL, p.som(),
                p.de(), p.ate(),
                p.laco() ? p.lacoDe() : 0, p.laco() ? p.lacoAte() : 0,
                p.volume(), (int) Math.round(p.entra() * 20),
                (int) Math.round(p.sai() * 20), 0, 0), player);
    }

    static void parar(ServerPlayer player, double segundos) {
        // The record goes first, then the stop packet; the fade is floored at 0.05 s, one tick, so
        // 2.0 s gives 40 ticks.
        TOCANDO.remove(player.m_20148_());
        DsRede.paraJogador(
                ChampionsMusicaCenaApi.parar(CANAL, (int) Math.round(Math.max(0.05, segundos) * 20)),
                player);
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || TOCANDO.isEmpty()) return;
        long agora = System.currentTimeMillis();
        // Throttled by wall-clock time to one pass per second; proximoTique starts at 0, so the
        // first pass runs at once.
        if (agora < proximoTique) return;
        proximoTique = agora + 1000;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Quem se reconectou recebe a música de volta; quem trocou de
        // mundo também.
        reenviosVencidos(server, agora);

        boolean ativa;
        try {
            ativa = TrilhaSagaConfig.ativa();
        } catch (RuntimeException | LinkageError e) {
            // If the config cannot be read, music is assumed on, so a config error does not cut
            // everyone's track.
            ativa = true;
        }
        // A copy is iterated because parar and tocar change TOCANDO inside the loop.
        for (Map.Entry<UUID, Tocando> e : new HashMap<>(TOCANDO).entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            // Offline players are skipped, leaving their record in place for a reconnect.
            if (player == null) continue;
            Tocando toca = e.getValue();
            if (!ativa) {
                parar(player, 2.0);
                continue;
            }
            double decorrido = (agora - toca.desdeMs()) / 1000.0;
            double duracao = TrilhaSagaRegras.duracao(toca.pedido());
            if (toca.pedido().laco()) {
                // Laço não termina sozinho: passado o limite, o servidor
                // encerra com 4 s de saída.
                if (duracao > 0 && decorrido >= duracao) parar(player, 4.0);
                continue;
            }
            // A non-looping track counts as finished 0.5 s early: with 60 s of duration the record
            // ends at 59.5 s.
            if (decorrido < duracao - 0.5) continue;
            TOCANDO.remove(e.getKey());
            if (toca.pedido().depois() != null) {
                TrilhaSagaRegras regras = TrilhaSagaConfig.agora();
                // The follow-up is resolved and played under the marker plus ".depois", so tocaDe
                // still links it to the original marker; since the record was just removed, tocar
                // always sends it fresh.
                TrilhaSagaRegras.Momento prox = regras.resolverCantada(toca.pedido().depois());
                if (prox != null)
                        tocar(player, toca.quest(), toca.momento() + ".depois", prox, regras);
            }
        }
    }

    private static long proximoTique;

    /** Quando reenviar a música a cada jogador. */
    private static final Map<UUID, Long> REENVIAR = new ConcurrentHashMap<>();

    /** Entrou com música pendente: reenvia depois de 3 s. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // Only players whose record survived logout get a resend, scheduled 3 s ahead.
        if (TOCANDO.containsKey(event.getEntity().m_20148_())) {
            REENVIAR.put(event.getEntity().m_20148_(), System.currentTimeMillis() + 3000);
        }
    }

    /** Trocou de mundo com música tocando: reenvia depois de 1 s. */
    @SubscribeEvent
    public static void mudouDeMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (TOCANDO.containsKey(event.getEntity().m_20148_())) {
            REENVIAR.put(event.getEntity().m_20148_(), System.currentTimeMillis() + 1000);
        }
    }

    /**
     * Due entries are removed before resending, and each resend starts the track 0.15 s further on
     * than the elapsed time.
     */
    private static void reenviosVencidos(MinecraftServer server, long agora) {
        if (REENVIAR.isEmpty()) return;
        for (Map.Entry<UUID, Long> e : new HashMap<>(REENVIAR).entrySet()) {
            if (e.getValue() > agora) continue;
            REENVIAR.remove(e.getKey());
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            if (player != null) reenviar(player, 0.15);
        }
    }

    /** Reenvia a faixa a partir do ponto em que ela estaria agora; nos
     *  laços, o limite restante continua contando do início. */
    static void reenviar(ServerPlayer player, double trocaSegundos) {
        Tocando toca = TOCANDO.get(player.m_20148_());
        // Nothing is sent if the record is already gone, including after saiu dropped it.
        if (toca == null) return;
        try {
            if (!TrilhaSagaConfig.ativa()) {
                TOCANDO.remove(player.m_20148_());
                return;
            }
            long agora = System.currentTimeMillis();
            if (!ainda(toca, agora)) {
                TOCANDO.remove(player.m_20148_());
                return;
            }
            // Start position is where the track would be now plus trocaSegundos, found by posicao
            // from the record's elapsed time.
            double de = TrilhaSagaRegras.posicao(toca.pedido(),
                    (agora - toca.desdeMs()) / 1000.0 + trocaSegundos);
            var p = toca.pedido();
            // The resend fades in over 1 s; for loops the limit shrinks by the elapsed time, at
            // least 1 s, so 300 s after 120 s leaves 180 s.
            var novo = new TrilhaSagaRegras.Pedido(p.cod(), p.som(), de, p.ate(),
                    p.lacoDe(), p.lacoAte(), p.volume(),
                    1.0, p.sai(),
                    p.laco() ? Math.max(1.0, p.maxS() - (agora - toca.desdeMs()) / 1000.0) : 0, p.dur(),
                    p.depois());
            // Quase no fim não vale reenviar.
            if (!novo.laco() && TrilhaSagaRegras.duracao(novo) < 1.0) return;
            // The new record starts at now, matching the shortened limit and the later start
            // position.
            enviar(player, novo);
            TOCANDO.put(player.m_20148_(), new Tocando(toca.quest(), toca.momento(), novo, agora));
        } catch (RuntimeException | LinkageError e) {
            LOG.debug("[TrilhaSaga] reenviar {}: {}",
                    player.m_36316_().getName(), e.toString());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        Tocando t = TOCANDO.get(id);
        // A música só é esquecida se já tocava havia mais de 15 minutos.
        if (t != null && System.currentTimeMillis() - t.desdeMs() > 15 * 60_000L) TOCANDO.remove(id);
    }

    /** Se o que toca para o jogador veio deste momento da quest (ou de um derivado dele). */
    static boolean tocaDe(java.util.UUID id, String quest, String marco) {
        Tocando t = TOCANDO.get(id);
        // The "." in the prefix check makes "abre.depois" match "abre" while "abrev" does not.
        return t != null && t.quest().equals(quest)
                && (t.momento().equals(marco) || t.momento().startsWith(marco + "."));
    }

    /**
     * Drops the record only; no stop packet is sent to the client.
     */
    static void esquecer(java.util.UUID id) { TOCANDO.remove(id); }

    /** Quantos jogadores têm trilha tocando. */
    public static int tocando() { return TOCANDO.size(); }

    /** Canal de música de cena usado pela trilha. */
    private static final String CANAL = "saga";
}

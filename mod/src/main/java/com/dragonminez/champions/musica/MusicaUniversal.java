/*
 * Drives music for Universal-category boss rooms in the "dragonminez:fenda" dimension from Forge's
 * server tick. Static maps hold the shared state: a reveal state per event front, each player's
 * last seen room, a fight key held back during a reveal, and each player's last requested fight
 * key. Every tick steps each front's reveal and releases fight music when it ends. On each scan,
 * at most once a second, the code records who is in each room, corrects players whose fight music
 * is missing or wrong, and clears and silences players who left. resolver, segurar and vetaParar
 * answer questions about a player's key, and the public revelacao starts a reveal from outside.
 */
package com.dragonminez.champions.musica;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.bosses.luta.EncontroPublico;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MusicaUniversal {

    private MusicaUniversal() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Musica");

    static final String DIMENSAO = "dragonminez:fenda";

    static final long SEGUNDO_MS = 1000L;

    static final long LEMBRETE_MS = 10_000L;

    /**
     * After a reveal is done, retomar waits this long before correcting anyone's music.
     */
    static final long RETOMA_DEPOIS_MS = 1500L;

    /**
     * A fight that began longer ago than this, by BossesServico's clock, is reported to the reveal
     * state as old.
     */
    static final long LUTA_VELHA_MS = 60_000L;

    /**
     * Maps event id to front number to reveal state; pruned each tick to events still in progress.
     */
    private static final Map<String, Map<Integer, MusicaRevelacao>> SALAS = new HashMap<>();

    /**
     * Maps each player to the id of the event whose room they were last seen in; filled by retomar
     * and cleared by conferirQuemSaiu.
     */
    private static final Map<UUID, String> NA_SALA = new HashMap<>();

    /**
     * Holds the fight key a player asked for while a reveal was holding music; it is played when
     * the reveal ends.
     */
    private static final Map<UUID, String> PENDENTE = new HashMap<>();

    private static final Map<UUID, String> ULTIMA = new HashMap<>();

    private static long proximoSegundo;

    private static long proximoLembrete;

    // Optional static long methods of SalaServico, looked up by reflection; null when absent.
    private static final Method REVELA_MS = metodoDaSala("revelacaoMs");
    private static final Method REVELA_FIM_MS = metodoDaSala("revelacaoFimMs");

    /**
     * Accepts only a static method taking (EventoBoss, int) and returning primitive long, since
     * daSala calls it without a receiver and unboxes the result; any lookup failure gives null.
     */
    private static Method metodoDaSala(String nome) {
        try {
            Method m = SalaServico.class.getMethod(nome, EventoBoss.class, int.class);
            return Modifier.isStatic(m.getModifiers()) && m.getReturnType() == long.class ? m : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * 0 means no value, both when the method is absent and when the call fails.
     */
    private static long daSala(Method m, EventoBoss evento, int n) {
        if (m == null) return 0L;
        try {
            return (Long) m.invoke(null, evento, n);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return 0L;
        }
    }

    /**
     * Only "boss." keys change, and only when eventoDe finds an event for the player. The key then
     * becomes boss-specific, using that event's boss id and bar phase. Any failure returns the key
     * unchanged.
     */
    static String resolver(ServerPlayer jogador, String chave) {
        if (chave == null || !chave.startsWith("boss.") || !BossesChave.ligada()) return chave;
        try {
            EventoBoss evento = eventoDe(jogador, chave);
            return evento == null ? chave : MusicaChaves.doBoss(chave, evento.bossId, evento.faseBarra);
        } catch (RuntimeException | LinkageError ignorada) {
            return chave;
        }
    }

    /**
     * The first Universal front holding the player decides. Its key is recorded in ULTIMA, and
     * true is returned, with the key stored in PENDENTE, only when the room is in progress and the
     * reveal says to hold.
     */
    static boolean segurar(ServerPlayer jogador, String chave) {
        if (!ehDeLuta(chave) || !chave.startsWith("boss.universal.") || !BossesChave.ligada()) {
            return false;
        }
        try {
            for (EventoBoss evento : BossesServico.eventos()) {
                if (evento.categoria != BossCategoria.UNIVERSAL) continue;
                for (EventoBoss.Frente frente : evento.frentes.values()) {
                    if (!frente.jogadores.contains(jogador.m_20148_())) continue;
                    ULTIMA.put(jogador.m_20148_(), chave);
                    if (naSalaEmCurso(evento) && revelacao(evento, frente).segura()) {
                        PENDENTE.put(jogador.m_20148_(), chave);
                        return true;
                    }
                    return false;
                }
            }
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
        return false;
    }

    /**
     * Refuses a stop only for a player still in the dimension whose recorded room's event is in
     * combat and not won.
     */
    static boolean vetaParar(ServerPlayer jogador) {
        String id = NA_SALA.get(jogador.m_20148_());
        if (id == null || !naDimensao(jogador) || !BossesChave.ligada()) return false;
        try {
            for (EventoBoss evento : BossesServico.eventos()) {
                if (!evento.id.equals(id)) continue;
                return evento.fase.combate() && !evento.vitoria;
            }
        } catch (RuntimeException | LinkageError ignorada) {
            return false;
        }
        return false;
    }

    public static void revelacao(EventoBoss evento, int frenteNumero, long duracaoMs) {
        if (evento == null || !BossesChave.ligada()) return;
        EventoBoss.Frente frente = evento.frentes.get(frenteNumero);
        if (frente == null) return;

        // Starts the reveal clock now; aoT0 runs only when marcar reports true.
        if (revelacao(evento, frente).marcar(System.currentTimeMillis(), duracaoMs)) {
            aoT0(evento, frente);
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent eventoTique) {
        if (eventoTique.phase != TickEvent.Phase.END || !BossesChave.ligada()) return;
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        if (servidor == null) return;
        long agora = System.currentTimeMillis();
        // Room scans run at most once a second. The reminder deadline only advances, and reminders
        // are only sent, on a scan that finds recorded players.
        boolean varreduraDaSala = agora >= proximoSegundo;
        boolean preguica = agora >= proximoLembrete;
        if (varreduraDaSala) proximoSegundo = agora + SEGUNDO_MS;
        // With no reveal states at the start there is nothing to prune, so no set is built; states
        // created during this tick are checked on the next one.
        Set<String> salasAtivas = SALAS.isEmpty() ? null : new HashSet<>();
        try {
            for (EventoBoss evento : BossesServico.eventos()) {
                if (evento.categoria != BossCategoria.UNIVERSAL || !naSalaEmCurso(evento)) continue;
                if (salasAtivas != null) salasAtivas.add(evento.id);
                for (EventoBoss.Frente frente : evento.frentes.values()) {
                    passoFrente(servidor, evento, frente, agora);
                    if (varreduraDaSala) retomar(servidor, evento, frente, agora);
                }
            }
        } catch (RuntimeException | LinkageError ruim) {
            LOG.warn("[Musica] sala do Universal: {}", ruim.toString());
        }
        if (salasAtivas != null) SALAS.keySet().retainAll(salasAtivas);

        if (varreduraDaSala && !NA_SALA.isEmpty()) {
            if (preguica) proximoLembrete = agora + LEMBRETE_MS;
            conferirQuemSaiu(servidor, preguica);
        }
    }

    private static boolean naSalaEmCurso(EventoBoss evento) {
        return evento.fase == BossFase.ABERTURA || evento.fase == BossFase.LUTA
                || evento.fase == BossFase.SELANDO || evento.fase == BossFase.GOLPE_CONJUNTO;
    }

    /**
     * Creates the state on first use; tetoSemCenaMs is set to 40,000 only when both SalaServico
     * timing methods were found.
     */
    private static MusicaRevelacao revelacao(EventoBoss evento, EventoBoss.Frente frente) {
        return SALAS.computeIfAbsent(evento.id, id -> new HashMap<>())
                .computeIfAbsent(frente.numero, n -> {
                    MusicaRevelacao r = new MusicaRevelacao();
                    if (REVELA_MS != null && REVELA_FIM_MS != null) r.tetoSemCenaMs = 40_000L;
                    return r;
                });
    }

    /**
     * Does nothing once the reveal is done. When the room service reports a reveal start, the
     * reveal is marked with its end, and a true result plays the T0 cue. passo then decides from
     * player presence, the scene flag (false if it cannot be read) and the fight's age.
     */
    private static void passoFrente(MinecraftServer servidor, EventoBoss evento,
                                    EventoBoss.Frente frente, long agora) {
        MusicaRevelacao rev = revelacao(evento, frente);
        if (rev.feita()) return;
        List<ServerPlayer> presentes = naSala(servidor, frente);
        boolean emCena = false;
        try {
            emCena = EncontroPublico.emCena(frente);
        } catch (RuntimeException | LinkageError ignorada) {
        }
        long inicioMs = daSala(REVELA_MS, evento, frente.numero);
        if (inicioMs > 0L) {
            long fimMs = daSala(REVELA_FIM_MS, evento, frente.numero);
            if (fimMs > inicioMs && rev.marcar(agora, fimMs)) {
                aoT0(evento, frente);
            }
        }
        boolean velha = evento.lutaInicioMs > 0L
                && BossesServico.agoraMs() - evento.lutaInicioMs > LUTA_VELHA_MS;
        switch (rev.passo(agora, !presentes.isEmpty(), emCena, velha)) {
            case T0 -> aoT0(evento, frente);
            // Releases fight music for every present player and logs how many actually got it.
            case FIM -> {
                int soltos = 0;
                for (ServerPlayer jogador : presentes) {
                    if (soltar(jogador, evento, frente)) soltos++;
                }
                LOG.info("[Musica] {} frente {}: revelação acabou, música de luta para {}",
                        evento.id, frente.numero, soltos);
            }
            default -> {
            }
        }
    }

    /**
     * Plays the boss-specific reveal key to front players in the dimension, but only if the
     * current table resolves it; a missing or mute key only logs.
     */
    private static void aoT0(EventoBoss evento, EventoBoss.Frente frente) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        if (servidor == null) return;
        String t0 = MusicaChaves.doBoss("boss.universal.revelacao", evento.bossId, 0);
        boolean temT0 = MusicaCombate.arquivo().agora().entrada(t0) != null;
        LOG.info("[Musica] {} frente {}: T0 da revelação{}", evento.id, frente.numero,
                temT0 ? ", " + t0 : "");
        if (!temT0) return;

        for (ServerPlayer jogador : naSala(servidor, frente)) {
            MusicaCombate.tocarAgora(jogador, t0);
        }
    }

    /**
     * The pending key is removed even when nothing plays; music plays only in LUTA or SELANDO.
     */
    private static boolean soltar(ServerPlayer jogador, EventoBoss evento, EventoBoss.Frente frente) {
        String pendente = PENDENTE.remove(jogador.m_20148_());
        if (evento.fase != BossFase.LUTA && evento.fase != BossFase.SELANDO) return false;
        String chave = pendente != null ? pendente : desejada(jogador, evento, frente);
        MusicaCombate.tocarAgora(jogador, chave);
        return true;
    }

    /**
     * Prefers the recorded key. Otherwise encounter phase 2 gives the boss's "apice" key with 2,
     * and phase 0 or a failed read gives the "luta" key with 0.
     */
    private static String desejada(ServerPlayer jogador, EventoBoss evento, EventoBoss.Frente frente) {
        String gravada = ULTIMA.get(jogador.m_20148_());
        if (gravada != null) return gravada;
        int fase = 0;
        try {
            fase = EncontroPublico.fase(frente);
        } catch (RuntimeException | LinkageError ignorada) {
        }
        return MusicaChaves.doBoss(fase > 0 ? "boss.universal.apice" : "boss.universal.luta",
                evento.bossId, Math.max(0, fase));
    }

    /**
     * Records each present player's room on every scan. Once the fight is on and the reveal
     * finished at least RETOMA_DEPOIS_MS ago, it plays the wanted key to players with no music or
     * with non-fight music. A player already on a fight key is left alone if that is the wanted
     * key or if they have a recorded key.
     */
    private static void retomar(MinecraftServer servidor, EventoBoss evento,
                                 EventoBoss.Frente frente, long agora) {
        MusicaRevelacao rev = revelacao(evento, frente);
        boolean luta = evento.fase == BossFase.LUTA || evento.fase == BossFase.SELANDO;
        boolean comLuta = luta && rev.feita() && agora - rev.feitaMs() >= RETOMA_DEPOIS_MS;

        for (ServerPlayer jogador : naSala(servidor, frente)) {
            NA_SALA.put(jogador.m_20148_(), evento.id);
            if (!comLuta) continue;

            String tocando = MusicaCombate.chaveDe(jogador);
            String chave = desejada(jogador, evento, frente);
            boolean corrigir = tocando != null && ehDeLuta(tocando);
            if (corrigir && (ULTIMA.containsKey(jogador.m_20148_()) || chave.equals(tocando))) continue;
            LOG.info("[Musica] {}: {} estava {} na luta; toca {}", evento.id,
                    jogador.m_36316_().getName(), tocando == null ? "sem música" : "com " + tocando, chave);
            MusicaCombate.tocarAgora(jogador, chave);
        }
    }

    /**
     * Iterator.remove lets entries go while walking NA_SALA. Players still in the dimension get a
     * reminder only on reminder scans. The rest lose all three player records, and any who are
     * still found on the server have a Universal boss key stopped.
     */
    private static void conferirQuemSaiu(MinecraftServer servidor, boolean preguica) {
        Iterator<Map.Entry<UUID, String>> naSala = NA_SALA.entrySet().iterator();
        while (naSala.hasNext()) {
            UUID id = naSala.next().getKey();
            ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
            if (jogador != null && naDimensao(jogador)) {
                if (preguica) MusicaCombate.lembrar(jogador);
                continue;
            }
            naSala.remove();
            PENDENTE.remove(id);
            ULTIMA.remove(id);
            if (jogador == null) continue;
            String chave = MusicaCombate.chaveDe(jogador);
            if (chave != null && chave.startsWith("boss.universal.")) {
                MusicaCombate.pararAgora(jogador);
            }
        }
    }

    /**
     * Any phase outside these eight, unknown ones included, counts as fight music.
     */
    private static boolean ehDeLuta(String chave) {
        String fase = MusicaChaves.fase(chave);
        return !fase.equals("preparo")
                && !fase.equals("chegada")
                && !fase.equals("revelacao")
                && !fase.equals("golpe")
                && !fase.equals("vitoria")
                && !fase.equals("derrota")
                && !fase.equals("fuga")
                && !fase.equals("pressagio");
    }

    private static boolean naDimensao(ServerPlayer jogador) {
        return DIMENSAO.equals(jogador.m_9236_().m_46472_().m_135782_().toString());
    }

    private static List<ServerPlayer> naSala(MinecraftServer servidor, EventoBoss.Frente frente) {
        List<ServerPlayer> presentes = new ArrayList<>(frente.jogadores.size());
        for (UUID id : frente.jogadores) {
            ServerPlayer jogador = servidor.m_6846_().m_11259_(id);
            if (jogador != null && naDimensao(jogador)) presentes.add(jogador);
        }
        return presentes;
    }

    /**
     * Keys need exactly three dot-separated parts, with the middle one matched against the
     * category id, as in "boss.universal.luta". An active event wins at once if the player is in
     * one of its fronts or it is their recorded room. Otherwise, events in the player's level, or
     * Universal events while the player is in the dimension, are counted, and one is returned only
     * when exactly one matched; two matches give null.
     */
    private static EventoBoss eventoDe(ServerPlayer jogador, String chave) {
        String[] partes = chave.split("\\.", -1);
        if (partes.length != 3) return null;
        UUID id = jogador.m_20148_();
        String daSala = NA_SALA.get(id);
        EventoBoss unico = null;
        int quantos = 0;

        for (EventoBoss evento : BossesServico.eventos()) {
            if (!evento.categoria.id().equals(partes[1])) continue;
            if (evento.fase == BossFase.ENCERRADO || evento.fase == BossFase.INATIVO) continue;
            for (EventoBoss.Frente frente : evento.frentes.values()) {
                if (frente.jogadores.contains(id)) return evento;
            }

            if (evento.id.equals(daSala)) return evento;
            if (evento.nivel != jogador.m_9236_()
                    && !(evento.categoria == BossCategoria.UNIVERSAL && naDimensao(jogador))) {
                continue;
            }
            unico = evento;
            quantos++;
        }
        return quantos == 1 ? unico : null;
    }

    /**
     * Diagnostic line naming the reveal source in use and the sizes of SALAS, NA_SALA and
     * PENDENTE.
     */
    static String estado() {
        return (REVELA_MS != null && REVELA_FIM_MS != null
                    ? "revelação pela CENAS; "
                    : "revelação por emCena; ")
                + "salas=" + SALAS.size() + " naSala=" + NA_SALA.size()
                + " esperando=" + PENDENTE.size();
    }
}

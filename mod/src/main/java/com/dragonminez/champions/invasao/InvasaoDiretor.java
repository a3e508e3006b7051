package com.dragonminez.champions.invasao;

import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.bosses.luta.DanoJusto;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.galactic.GalacticHf14;
import com.dragonminez.champions.galactic.GalacticInvasion;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conduz as salas de invasao no modo novo: abre e fecha as salas, troca os
 * atos, atualiza a zona a cada segundo e avisa os {@link InvasaoOuvinte}.
 *
 * <p>Sem sala para a invasao, as consultas devolvem o valor da engine antiga.
 * A sala so nasce no {@code comecou} com a chave ligada.</p>
 */
public final class InvasaoDiretor {
    private InvasaoDiretor() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Invasao");

    /** Salas ao vivo, chaveadas pelo id da GalacticInvasion. */
    private static final Map<String, InvasaoSala> SALAS = new LinkedHashMap<>();
    /** Logica registrada de cada ato. */
    private static final Map<InvasaoAto, AtoLogica> LOGICAS = new EnumMap<>(InvasaoAto.class);
    /** Ouvintes, na ordem de registro. */
    private static final List<InvasaoOuvinte> OUVINTES = new CopyOnWriteArrayList<>();
    /** Contribuidores extras do peso de cada participante. */
    private static final List<ToDoubleBiFunction<InvasaoSala, UUID>> PESOS = new CopyOnWriteArrayList<>();
    /** Falhas ja avisadas (um log por local e tipo). */
    private static final Set<String> AVISADOS = new HashSet<>();

    // ---- API publica de modulos ----------------------

    /** Registra a {@link AtoLogica} de um ato. */
    public static synchronized void registrar(InvasaoAto ato, AtoLogica l) {
        // A second registration for the same act replaces the first.
        if (ato != null && l != null) LOGICAS.put(ato, l);
    }

    /** Inscreve um ouvinte, sem repetir. */
    public static void ouvir(InvasaoOuvinte o) {
        // Duplicates are detected by equals.
        if (o != null && !OUVINTES.contains(o)) OUVINTES.add(o);
    }

    /** Acrescenta um contribuidor ao peso dos participantes. */
    public static void pesoExtra(ToDoubleBiFunction<InvasaoSala, UUID> f) {
        if (f != null && !PESOS.contains(f)) PESOS.add(f);
    }

    /** Ouvintes registrados, na ordem. */
    static List<InvasaoOuvinte> ouvintes() { return OUVINTES; }

    // ---- consultas centrais -------------------------

    public static synchronized Collection<InvasaoSala> salas() { return List.copyOf(SALAS.values()); }

    public static synchronized InvasaoSala sala(GalacticInvasion inv) {
        return inv == null ? null : SALAS.get(inv.id());
    }

    public static synchronized InvasaoSala salaDe(ServerPlayer p) {
        if (p == null || SALAS.isEmpty()) return null;
        // SALAS keeps insertion order, so when zones overlap the earliest opened room is returned.
        for (InvasaoSala s : SALAS.values()) if (s.naZona(p)) return s; // a sala aberta primeiro vence
        return null;
    }

    public static synchronized boolean algumaAtiva() { return !SALAS.isEmpty(); }

    /** Tiques restantes da reuniao; -1 se nao ha sala. */
    public static int tiquesRestantesReuniao(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        return s == null ? -1 : s.tiquesRestantesReuniao();
    }

    /**
     * Com sala, a batida de cada segundo sai do relogio da sala; sem sala vale
     * o {@code pulsoLegado}.
     */
    public static boolean segundoDevido(GalacticInvasion inv, boolean pulsoLegado) {
        InvasaoSala s = sala(inv);
        if (s == null) return pulsoLegado;
        long agora = s.agoraMs();
        if (agora < s.proximoSegundoMs) return false;
        long proximo = s.proximoSegundoMs + 1000L;
        // Stepping from the scheduled beat keeps the cadence steady, and after a stall only one
        // beat fires. With next beat 10000 and now 10400, the following beat is 11000; with now
        // 13500, 11000 is already past, so the next beat is 14500 instead of three quick ones.
        s.proximoSegundoMs = (proximo > agora) ? proximo : agora + 1000L; // sem rajada de catch-up
        return true;
    }

    /**
     * Com sala, a guia recorrente sai do relogio da sala, so depois de assumida;
     * sem sala vale o {@code pulsoLegado}.
     */
    public static boolean guiaDevida(GalacticInvasion inv, boolean pulsoLegado) {
        InvasaoSala s = sala(inv);
        if (s == null) return pulsoLegado;
        long agora = s.agoraMs();
        if (!s.assumida || agora < s.proximaGuiaMs) return false;
        // The next guide counts 15 s from now, not from the missed time.
        s.proximaGuiaMs = agora + 15_000L; // a cada 15 s; sem rajada de catch-up
        return true;
    }

    /**
     * Multiplicador do ritmo de pressao: sem jogadores vale
     * {@code pressaoSemJogador}; com gente, {@code pressaoPorLutador} por
     * lutador, entre {@code pressaoMin} e 1.0. Sem sala assumida, 1.0.
     */
    public static double fatorPressao(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null || !s.assumida) return 1.0;
        int quantos = s.jogadores().size();
        if (quantos <= 0) return Math.max(0.0, s.num("defesa", "pressaoSemJogador", 0.5));
        double min = Math.max(0.0, s.num("defesa", "pressaoMin", 0.25));
        // Clamped between pressaoMin and 1.0. With the defaults, 1 fighter gives 0.25, 3 give 0.75
        // and 5 would give 1.25, which is capped at 1.0.
        return Math.max(min, Math.min(1.0, quantos * Math.max(0.0, s.num("defesa", "pressaoPorLutador", 0.25))));
    }

    /**
     * Antes de {@code derrotaMinimaS} segundos de luta a pressao fica em 99% da
     * capacidade; depois disso, e sem sala assumida, vale a capacidade inteira.
     */
    public static double tetoPressao(GalacticInvasion inv, double capacidade) {
        InvasaoSala s = sala(inv);
        if (s == null || !s.assumida || capacidade <= 0.0) return capacidade;
        long minimoMs = (long) (Math.max(0.0, s.num("defesa", "derrotaMinimaS", 300.0)) * 1000.0);
        // For the first derrotaMinimaS seconds (300 by default), a capacity of 200 is capped at
        // 198.
        return s.agoraMs() - s.lutaDesdeMs < minimoMs ? capacidade * 0.99 : capacidade;
    }

    /** Segundos de luta restantes; o limite inteiro antes de assumir e -1 sem sala. */
    public static int segundosRestantesLuta(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null) return -1;
        int segundos = s.definicao().timeLimitSeconds();
        if (!s.assumida) return segundos;
        long ms = Math.max(0L, segundos * 1000L - (s.agoraMs() - s.lutaDesdeMs));
        // Rounding up shows 60 for 59001 ms left and only reaches 0 when no time is left.
        return (int) ((ms + 999L) / 1000L); // arredonda para cima
    }

    public static void comecou(GalacticInvasion inv) { // chamado no inicio da invasao
        try {
            if (!InvasaoChave.ligada() || inv == null || inv.inSpace()) return; // sala so com a chave e fora do espaco
            InvasaoSala s;
            // Checking and inserting under one lock means a repeated comecar for the same id opens
            // only one room. Listeners are called outside the lock.
            synchronized (InvasaoDiretor.class) {
                if (SALAS.containsKey(inv.id())) return;
                s = new InvasaoSala(inv);
                SALAS.put(inv.id(), s);
            }
            LOG.info("[Invasao] sala {} aberta: exército {}, modo novo", inv.id(), s.exercito());
            for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoComecar(s), "aoComecar");
        } catch (RuntimeException | LinkageError erro) {
            falhou("comecou", erro);
        }
    }

    /** Passa a sala ao ato de abertura. */
    public static void abertura(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null) return;
        try {
            trocarAto(s, InvasaoAto.ABERTURA);
        } catch (RuntimeException | LinkageError erro) {
            falhou("abertura", erro);
        }
    }

    /**
     * Assume a luta: liga o relogio da luta e da guia e passa a PONTE. Em falha
     * a sala cai e a engine antiga segue.
     */
    public static boolean assumir(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null) return false;
        try {
            // A second assumir on the same room changes nothing and keeps the first clocks.
            if (s.assumida) return true;
            s.assumida = true;
            s.lutaDesdeMs = s.agoraMs();
            s.proximaGuiaMs = s.lutaDesdeMs + 15_000L;
            // assumida must already be true here, because trocarAto only runs the act's comecar on
            // an assumed room, so without it the PONTE logic would never start.
            inv.ivAssumir();
            trocarAto(s, InvasaoAto.PONTE); // musica + logica da PONTE
            return true;
        } catch (RuntimeException | LinkageError erro) {
            falhou("assumir", erro);
            // Closing the room on failure sends every query back to the old engine, including a
            // comecar exception that reached here through trocarAto.
            synchronized (InvasaoDiretor.class) { SALAS.remove(inv.id()); }
            s.assumida = false;
            return false;
        }
    }

    /**
     * Um segundo da sala: atualiza a zona (entra/sai, musica, ouvintes) e avanca
     * o ato vigente.
     *
     * @return true se a sala ja assumiu a luta; false = engine antiga.
     */
    public static boolean segundo(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null) return false;
        try {
            segundoDe(s);
        } catch (RuntimeException | LinkageError erro) {
            falhou("segundo", erro);
        }
        // This still reports assumida when the second itself failed, so the old engine does not
        // take over on an error.
        return s.assumida;
    }

    public static void tique(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null) return;
        try {
            // CRONICA runs no act logic, but listeners still get their tick.
            if (s.assumida && s.ato != InvasaoAto.CRONICA) {
                AtoLogica l = LOGICAS.get(s.ato);
                if (l != null) l.tique(s);
                else FALLBACK.tique(s);
            }
            for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoTique(s), "aoTique");
            // estado periodico da sala
            if (s.agoraMs() >= s.proximoEstadoMs) {
                InvasaoRede.estadoDaSala(s, false);
            }
        } catch (RuntimeException | LinkageError erro) {
            falhou("tique", erro);
        }
    }

    public static void fim(GalacticInvasion inv, String why) {
        InvasaoSala s;
        synchronized (InvasaoDiretor.class) { s = SALAS.get(inv.id()); }
        if (s == null) return;
        try {
            s.resultado = why;
            // Como a invasao acabou e o que sobrou.
            LOG.info("[Invasao] sala {}: fim '{}' no ato {} ({} s no ato, {} s de luta), Defesa {}%, {} na zona",
                    s.id(), why, s.ato, s.msNoAto() / 1000, s.assumida ? (s.agoraMs() - s.lutaDesdeMs) / 1000 : 0,
                    Math.round(s.inv.ivDefesa() * 100), s.jogadores().size());
            // The end jumps to CRONICA directly instead of through trocarAto. The current act is
            // stopped and listeners see aoAto, but no comecar and no act music run.
            if (s.assumida) {
                // parar do ato vigente + o salto para a CRONICA-de-desfecho
                AtoLogica l = LOGICAS.get(s.ato);
                if (s.ato != InvasaoAto.CRONICA) {
                    if (l != null) seguro(() -> l.parar(s), "parar");
                    else FALLBACK.parar(s);
                }
                InvasaoAto antes = s.ato;
                s.ato = InvasaoAto.CRONICA;
                s.atoDesdeMs = s.agoraMs();
                for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoAto(s, antes, InvasaoAto.CRONICA), "aoAto");
            }
            // Only the "victory" reason counts as a win for the closing music.
            boolean venceu = "victory".equals(why);
            for (ServerPlayer p : s.jogadores()) InvasaoMusica.fecho(p, venceu);
            for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoFim(s, why), "aoFim");
            // Estado final da sala e a cronica.
            InvasaoRede.estadoDaSala(s, true);
            InvasaoRede.cronica(s);
        } catch (RuntimeException | LinkageError erro) {
            falhou("fim", erro);
        } finally {
            // The room is removed even if something above failed.
            synchronized (InvasaoDiretor.class) { SALAS.remove(inv.id()); }
        }
    }

    // ---- campos extras do relatorio ----

    public static void estado(GalacticInvasion inv, JsonObject o) {
        InvasaoSala s = sala(inv);
        if (s == null || o == null) return;
        o.addProperty("ato", s.ato.name());
        o.addProperty("atoNome", s.ato.chaveNome());
        o.addProperty("exercito", s.exercito);
    }

    /**
     * Participantes classificados pela parte (golpes e tempo ativo minimos),
     * ordenados pelo peso e depois pelo nome. Null = engine antiga responde.
     */
    public static JsonArray participantes(GalacticInvasion inv) {
        InvasaoSala s = sala(inv);
        if (s == null || !s.assumida) return null;
        Set<UUID> todos = new HashSet<>();
        for (ContaGolpes.Parte p : s.conta.todas())
            try { todos.add(UUID.fromString(p.conta)); } catch (IllegalArgumentException vazio) { /* conta que nao e UUID */ }
        double minG = s.num("parte", "minGolpes", 15);
        double minAtivo = s.num("parte", "minAtivoS", 45) * 1000.0;
        record Linha(UUID u, String nome, double peso, double parte) {}
        List<Linha> linhas = new ArrayList<>();
        for (UUID u : todos) {
            double parte = s.parteDe(u);
            // Both minimums must hold: by default 15 own hits and 45 s active.
            if (s.golpesProprios(u) < minG || s.ativoMs(u) < minAtivo) continue;
            // afk: o tempo do placar tambem precisa alcancar o minimo ativo
            if (GalacticHf14.ligado("afk")) {
                JsonObject placar = inv.ivPlacar(u);
                // Scoreboard seconds are compared in ms against the same active minimum.
                if (placar == null || placar.get("seconds").getAsInt() * 1000L < minAtivo) continue;
            }
            double peso = parte;
            for (ToDoubleBiFunction<InvasaoSala, UUID> f : PESOS) try {
                // A negative contribution adds 0. A failing contributor is logged and skipped, and
                // the rest still add.
                peso += Math.max(0, f.applyAsDouble(s, u));
            } catch (RuntimeException erro) { falhou("peso", erro); }
            String nome = s.nome(u);
            if (nome.isEmpty()) { ContaGolpes.Parte p = s.conta.existente(u.toString()); nome = p == null ? "" : p.nome; }
            linhas.add(new Linha(u, nome, peso, parte));
        }
        // Heavier weight first; equal weights by name, ascending.
        linhas.sort((a, b) -> a.peso != b.peso ? Double.compare(b.peso, a.peso) : a.nome().compareTo(b.nome()));
        JsonArray out = new JsonArray();
        for (Linha l : linhas) {
            JsonObject o = new JsonObject();
            o.addProperty("name", l.nome); o.addProperty("uuid", l.u.toString());
            // score is the rounded total weight, while parte below is the rounded raw part only.
            o.addProperty("score", (int) Math.round(l.peso));
            JsonObject placar = inv.ivPlacar(l.u);
            for (String k : new String[]{"kills", "points", "hits", "seconds"})
                o.addProperty(k, placar != null && placar.has(k) ? placar.get(k).getAsInt() : 0);
            o.addProperty("online", inv.level().m_7654_().m_6846_().m_11259_(l.u) != null);
            o.addProperty("parte", (int) Math.round(l.parte));
            out.add(o);
        }
        return out;
    }

    /** Acrescenta ao relatorio os campos do modo novo. */
    public static void relatorio(GalacticInvasion inv, JsonObject r) {
        InvasaoSala s = sala(inv);
        if (s == null || r == null || !s.assumida) return;
        r.addProperty("rework", true);
        r.addProperty("exercito", s.exercito);
        r.addProperty("ato", s.ato.name());
        // Portador vazio se ninguem o preencheu.
        if (!r.has("portador")) r.addProperty("portador", "");
        // Sorteio proprio do portador, conforme a configuracao.
        if (!r.has("portadorSorteio"))
            r.addProperty("portadorSorteio", s.numLogico("sorteio", "portadorSorteioProprio", true));
        // Os ouvintes completam o relatorio.
        for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoRelatorio(s, r), "aoRelatorio");
    }

    // ---- o segundo da sala -----------------------------------------

    private static void segundoDe(InvasaoSala s) {
        long agora = s.agoraMs();
        ServerLevel overworld = s.inv.level();
        // quem esta dentro agora
        Set<UUID> agoraDentro = new HashSet<>();
        // Zone membership is rebuilt from scratch every second.
        for (ServerPlayer p : overworld.m_6907_()) if (s.dentro(p)) agoraDentro.add(p.m_20148_());
        // saiu
        Iterator<UUID> it = s.naZona.iterator();
        while (it.hasNext()) {
            UUID u = it.next();
            if (agoraDentro.contains(u)) continue;
            it.remove();
            ServerPlayer p = overworld.m_7654_().m_6846_().m_11259_(u);
            if (p != null) {
                InvasaoMusica.parar(p);
                InvasaoRede.saiu(p);
                for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoSair(s, p), "aoSair");
            }
        }
        // entrou
        for (UUID u : agoraDentro) {
            // add returns false for someone already inside, so only newcomers go on.
            if (!s.naZona.add(u)) continue;
            ServerPlayer p = overworld.m_7654_().m_6846_().m_11259_(u);
            if (p == null) continue;
            s.lembrar(p);
            InvasaoMusica.entrou(s, p);
            for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoEntrar(s, p), "aoEntrar");
        }
        // marca o dano justo nas unidades ainda sem marca e sem conta propria
        if (s.assumida) for (UUID u : s.inv.ivUnidades()) {
            // A unit is marked only once, and never when it carries dmz_invasao_conta_propria.
            // "boss" units get the boss factor and all others the troop factor.
            if (overworld.m_8791_(u) instanceof LivingEntity le
                    && !le.getPersistentData().m_128441_("dmz_dano_justo")
                    && !le.getPersistentData().m_128471_("dmz_invasao_conta_propria")) {
                String rank = s.inv.ivRank(u);
                DanoJusto.marcar(le, "boss".equals(rank) ? DanoJusto.fatorChefe() : DanoJusto.fatorTropa(), rank);
            }
        }
        // soma tempo ativo de quem na zona ainda esta ativo
        for (UUID u : s.naZona)
            if (s.ativoAte.getOrDefault(u, 0L) > agora) s.ativoMs.merge(u, 1000L, Long::sum);
        // no ultimo minuto do preparo a musica sai da reuniao
        if (s.ato == InvasaoAto.REUNIAO && s.inv.phase() == GalacticInvasion.Phase.PREPARE && s.inv.ivTimer() <= 60)
            InvasaoMusica.saiReuniao(s);
        // avanca o ato vigente
        if (s.assumida && s.ato != InvasaoAto.CRONICA) {
            AtoLogica l = LOGICAS.get(s.ato);
            if (l != null) l.segundo(s);
            else FALLBACK.segundo(s);
            // termino normal: segue para o proximo ato
            boolean acabou = l != null ? l.terminou(s) : FALLBACK.terminou(s);
            if (acabou) proximoAto(s);
            else if (s.ato != InvasaoAto.RELIQUIA) {
                long limite = (long) (s.num("tempos", "atoLimiteS", 240) * 1000); // 0 = sem teto
                if (limite > 0 && s.msNoAto() > limite) atoEsgotado(s);
            }
        }
        for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoSegundo(s), "aoSegundo");
        InvasaoRede.voceDaSala(s);
    }

    /** Avanca ao proximo ato na hora. */
    static void forcarProximo(InvasaoSala s) {
        proximoAto(s);
    }

    /** Folga extra que a logica do ato pede; 0 sem logica ou em falha. */
    static long prorrogaMs(InvasaoSala s) {
        AtoLogica l = LOGICAS.get(s.ato);
        // A negative extension counts as 0. A failure also gives 0 and is not logged.
        try { return l == null ? 0 : Math.max(0, l.prorrogaMs(s)); }
        catch (RuntimeException | LinkageError erro) { return 0; }
    }

    /** Tempo do ato esgotou: pressiona, deixa o ato decidir ou aplica a regra. */
    static void atoEsgotado(InvasaoSala s) {
        String regra = String.valueOf(s.numeros().texto("tempos", "atoEsgotado", "avancar"));
        // The pressionar rule returns before the act's own esgotou is asked, so the act stays put
        // and only the pressure rises.
        if ("pressionar".equals(regra)) { s.pressionar(s.num("tempos", "pressaoForaDoTempo", 1.0)); return; }
        AtoLogica dono = LOGICAS.get(s.ato);
        if (dono != null) try {
            if (dono.esgotou(s)) return; // o proprio ato tratou o esgotamento
        } catch (RuntimeException | LinkageError erro) { falhou("esgotou", erro); }
        LOG.info("[Invasao] sala {}: tempo do ato {} esgotado ({} s): regra '{}'",
                s.id(), s.ato, s.msNoAto() / 1000, regra);
        // When the act does not take over, falhar loses with "defeat" and any other rule value
        // advances.
        if ("falhar".equals(regra)) s.perder("defeat");
        else proximoAto(s);
    }

    /** Passa ao proximo ato; depois do ultimo, vence ou cancela se ninguem lutou. */
    private static void proximoAto(InvasaoSala s) {
        InvasaoAto prox = s.ato.proximoDeLuta();
        if (prox == InvasaoAto.CRONICA) {
            // The run is cancelled only when there are no player kills and no counted parts.
            // Otherwise finishing the last combat act is a victory.
            if (s.inv.ivAbatesDeJogador() <= 0 && s.conta.tamanho() == 0) s.perder("cancelled");
            else s.vencer();
            return;
        }
        trocarAto(s, prox);
    }

    // ---- troca de ato -----------

    /** Troca o ato: para o atual, arma o proximo, anuncia a fase, reancora o relogio. */
    static void trocarAto(InvasaoSala s, InvasaoAto novo) {
        InvasaoAto antes = s.ato;
        // Switching to the current act does nothing: no music, no listeners, no state sent.
        if (antes == novo) return;
        // REUNIAO, ABERTURA and CRONICA never ran comecar, so they get no parar. Before assumir,
        // no act gets one.
        if (s.assumida && antes != InvasaoAto.REUNIAO && antes != InvasaoAto.ABERTURA
                && antes != InvasaoAto.CRONICA) {
            AtoLogica l = LOGICAS.get(antes);
            if (l != null) seguro(() -> l.parar(s), "parar");
            else FALLBACK.parar(s);
        }
        s.ato = novo;
        s.atoDesdeMs = s.agoraMs();
        // Never below 1, even with an empty zone.
        s.lotacaoNoAto = Math.max(1, s.naZona.size());
        // Que ato ligou, com quantos na zona e em que faixa — o rastro do log.
        LOG.info("[Invasao] sala {}: {} → {} ({} na zona, faixa {})",
                s.id(), antes, novo, s.lotacaoNoAto, s.faixa() + 1);
        InvasaoMusica.ato(s);
        if (s.assumida && novo != InvasaoAto.CRONICA) {
            AtoLogica l = LOGICAS.get(novo);
            // comecar is not wrapped in seguro, so its exception reaches the caller.
            if (l != null) l.comecar(s);
            else FALLBACK.comecar(s);
        }
        for (InvasaoOuvinte o : OUVINTES) seguro(() -> o.aoAto(s, antes, novo), "aoAto");
        InvasaoRede.estadoDaSala(s, true); // ato + timers ao vivo, na hora
    }

    /** Logica usada pelos atos sem logica registrada. */
    static final AtoLogica FALLBACK = new AtoLogica() {
        @Override
        public void comecar(InvasaoSala s) {
            // Divide as ondas: a primeira na PONTE, o miolo no CERCO, a ultima
            // no COMANDANTE; a RELIQUIA nao desembarca nada.
            List<GalacticDefinition.Wave> ondas = s.definicao().waves();
            int n = ondas.size();
            // Wave split examples: with 4 waves, PONTE gets 0, CERCO gets 1 and 2, and COMANDANTE
            // gets 3. With 2 waves, PONTE gets 0 and both CERCO and COMANDANTE get wave 1.
            if (n == 0 || s.ato == InvasaoAto.RELIQUIA) return;
            List<GalacticDefinition.Wave> minhas = new ArrayList<>();
            if (s.ato == InvasaoAto.PONTE) minhas.add(ondas.get(0));
            else if (s.ato == InvasaoAto.CERCO) {
                for (int i = 1; i < n - 1; i++) minhas.add(ondas.get(i));
                if (minhas.isEmpty() && n > 1) minhas.add(ondas.get(Math.min(1, n - 1)));
            } else if (s.ato == InvasaoAto.COMANDANTE) minhas.add(ondas.get(n - 1));
            for (GalacticDefinition.Wave w : minhas)
                for (GalacticDefinition.Unit u : w.units())
                    s.desembarcar(u, s.inv.ivQuantos(u), s.inv.ivPontoDePouso());
        }

        @Override
        public boolean terminou(InvasaoSala s) {
            // RELIQUIA ends on its first check. Other acts wait more than 4 s, so an empty count
            // before the landing does not end the act at once.
            return s.ato == InvasaoAto.RELIQUIA
                    || (s.msNoAto() > 4000 && s.vivos() == 0); // sem vivos apos 4 s no ato
        }
    };

    // ---- anti-falha: uma exception num efeito nao vaza ---

    public static void seguro(Runnable r, String onde) {
        try { r.run(); } catch (RuntimeException | LinkageError e) { falhou(onde, e); }
    }

    public static void falhou(String onde, Throwable e) {
        // Logs once per place and exception class, and stays quiet after that.
        if (AVISADOS.add(onde + ":" + e.getClass().getName())) {
            LOG.error("[Invasao] falha em {} (segue sem derrubar a invasão)", onde, e);
        }
    }

    /**
     * Drops every room without listeners, music or network updates.
     */
    static synchronized void esquecer() { SALAS.clear(); }

    static synchronized List<InvasaoSala> copia() {
        return Collections.unmodifiableList(new ArrayList<>(SALAS.values()));
    }
}

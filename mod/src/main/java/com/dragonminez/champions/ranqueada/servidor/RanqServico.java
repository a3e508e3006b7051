/*
 * Holds all ranked server state in static fields and drives it: accounts keyed by UUID text, the
 * queue, found-match cards waiting for acceptance, matches on air and the match history. Each tick
 * first starts fully accepted cards (while under the concurrent-match limit) or drops expired
 * ones, then groups the queue into proposals. Once per second it also runs prize payouts and the
 * daily celestial cut. A started match is handed to PartidaServico, whose callback terminou
 * applies ladder changes, pay and history for each player. Each list and its per-player index map
 * are updated together, and per-player removals use the two-argument remove so a stale entry never
 * removes a newer one.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.Casamenteiro;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Diario;
import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.ranqueada.nucleo.Escada;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.ranqueada.nucleo.Placar;
import com.dragonminez.champions.ranqueada.nucleo.Premiacao;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.nucleo.Temporadas;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.comum.TorneioIds;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * O coração da ranqueada no servidor: as contas, a fila, os cartões de partida encontrada e as
 * partidas no ar. Os outros serviços leem e pedem por aqui.
 */
public final class RanqServico {

    private RanqServico() {}

    /** Um grupo (ou um jogador só) esperando na fila. */
    public static final class NaFila {
        public final int fila;
        public final List<UUID> membros;
        public final long desdeMs;
        public boolean pausa;
        public boolean distante;

        NaFila(int fila, List<UUID> membros, long desdeMs) {
            this.fila = fila;
            this.membros = List.copyOf(membros);
            this.desdeMs = desdeMs;
        }
    }

    /** Uma partida encontrada, esperando cada um aceitar até {@code fimMs}. */
    public static final class Encontrada {
        public final Casamenteiro.Proposta p;
        public final Map<UUID, Boolean> aceitou = new LinkedHashMap<>();
        public final long fimMs;
        public final String id;

        Encontrada(Casamenteiro.Proposta p, long fimMs, String id) {
            this.p = p;
            this.fimMs = fimMs;
            this.id = id;
        }
    }

    /** Uma partida no ar. */
    public static final class EmJogo {
        public final long n;
        public UUID partidaId;
        public final int fila;
        public final String formato;
        public final List<UUID> a;
        public final List<UUID> b;
        public final Map<UUID, String> nomes = new LinkedHashMap<>();
        public final Map<UUID, Integer> degraus = new LinkedHashMap<>();
        public final Map<UUID, Boolean> celestiais = new LinkedHashMap<>();
        public final Map<UUID, Integer> sequencias = new LinkedHashMap<>();
        public final long inicioMs;
        public String arena = "";
        public final boolean semValor;

        EmJogo(long n, int fila, String formato, List<UUID> a, List<UUID> b, long inicioMs, boolean semValor) {
            this.n = n;
            this.fila = fila;
            this.formato = formato;
            this.a = List.copyOf(a);
            this.b = List.copyOf(b);
            this.inicioMs = inicioMs;
            this.semValor = semValor;
        }
    }

    // --- o estado ---

    public static volatile MinecraftServer servidor;
    /**
     * Season, cut and match-counter data, replaced when the server starts and saved by gravar.
     */
    public static RanqDados.Global global = new RanqDados.Global();
    static RanqDados dados;
    /** Quantas partidas o histórico guarda. */
    public static int historicoPartidas = 500;
    /** O que a última anulação retroativa desfez. */
    public static String resumoAnular = "";

    /**
     * Keyed by the UUID in string form, so every lookup uses u.toString().
     */
    public static final Map<String, ContaRanq> CONTAS = new ConcurrentHashMap<>();
    public static final List<NaFila> FILA = new CopyOnWriteArrayList<>();
    /**
     * Maps each member to the queue entry of their group.
     */
    public static final Map<UUID, NaFila> NA_FILA = new ConcurrentHashMap<>();
    public static final List<Encontrada> ENCONTRADAS = new CopyOnWriteArrayList<>();
    public static final Map<UUID, Encontrada> ENCONTRADA_DE = new ConcurrentHashMap<>();
    /**
     * Keyed by the engine's partidaId, while JOGADOR_EM_JOGO indexes the same matches by player.
     */
    public static final Map<UUID, EmJogo> EM_JOGO = new ConcurrentHashMap<>();
    public static final Map<UUID, EmJogo> JOGADOR_EM_JOGO = new ConcurrentHashMap<>();
    public static final List<RanqDados.Registro> PARTIDAS = new CopyOnWriteArrayList<>();
    public static final Set<String> COM_DIVIDA = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of accounts changed since the last gravar; the set is cleared once they are written.
     */
    private static final Set<String> SUJAS = ConcurrentHashMap.newKeySet();
    private static final long CARTAO_MS = 20_000L;

    // --- ciclo do servidor ---

    static void iniciarServidor(MinecraftServer s) {
        servidor = s;
        // The config must load first, because regras() is needed to read the accounts and to pick
        // a season end.
        RanqConfig.carregar();
        dados = new RanqDados(s.m_129843_(LevelResource.f_78182_).resolve("dragonminez").resolve("ranqueada"));
        global = dados.lerGlobal();
        CONTAS.clear();
        CONTAS.putAll(dados.lerContas(regras()));
        PARTIDAS.clear();
        PARTIDAS.addAll(dados.lerPartidas());
        RanqPremios.carregar(dados.lerPendentes());
        // A world with no season end yet gets one picked now, and it is saved at once.
        if (global.temporadaFim.isEmpty()) {
            global.temporadaFim = Temporadas.proximoFim(regras());
            global.temporadaInicioMs = System.currentTimeMillis();
            dados.gravarGlobal(global);
        }
    }

    static void pararServidor() {
        // Data is written before the in-memory lists are cleared. Pending prizes are saved
        // separately here, since gravar does not write them.
        gravar();
        if (dados != null) dados.gravarPendentes(RanqPremios.lista());
        RanqPremios.limpar();
        FILA.clear();
        NA_FILA.clear();
        ENCONTRADAS.clear();
        ENCONTRADA_DE.clear();
        EM_JOGO.clear();
        JOGADOR_EM_JOGO.clear();
        servidor = null;
    }

    static void tique() {
        if (!ativa()) return;
        long agora = System.currentTimeMillis();
        // The copy-on-write list is iterated as a snapshot, so comecar and desfazer can remove
        // cards during the loop. A fully accepted card over the concurrent-match limit simply
        // waits for a later tick.
        for (Encontrada e : ENCONTRADAS) {
            if (!e.aceitou.containsValue(false)) {
                if (EM_JOGO.size() < regras().partida.maxSimultaneas) comecar(e, agora);
            } else if (agora >= e.fimMs) {
                desfazer(e, "tempo");
            }
        }
        casar(agora);
        // The rest runs at most once per second, and ultimoSegundo holds the time of the last run.
        if (agora - ultimoSegundo < 1000L) return;
        ultimoSegundo = agora;
        RanqPremios.tique(servidor, agora);
        if (RanqPremios.sujo() && dados != null) dados.gravarPendentes(RanqPremios.lista());
        // The cut runs once per ranked day and only from the configured hour in the configured
        // zone. corteAgora sets ultimoDiaCorte, so it does not run again that day.
        if (hoje(agora) != global.ultimoDiaCorte
                && java.time.ZonedDateTime.now(ZoneId.of(regras().zona)).getHour() >= regras().celestial.hora) {
            corteAgora();
        }
    }

    private static long ultimoSegundo;

    /** Junta a fila em propostas e abre o cartão de cada uma. */
    private static void casar(long agora) {
        Map<String, NaFila> porId = new LinkedHashMap<>();
        List<Casamenteiro.Entrada> entradas = new ArrayList<>();
        for (NaFila na : FILA) {
            // Paused or empty entries are left out of matching. porId maps the entry id (first
            // member's UUID) back to the queue entry.
            if (na.pausa || na.membros.isEmpty()) continue;
            String id = na.membros.get(0).toString();
            List<Casamenteiro.Jogador> js = new ArrayList<>();
            for (UUID u : na.membros) js.add(jogador(u, na.fila));
            porId.put(id, na);
            entradas.add(new Casamenteiro.Entrada(id, na.fila, js, na.desdeMs, na.distante, na.pausa));
        }
        // Fewer than two entries cannot make a match, so the matcher is not called.
        if (entradas.size() < 2) return;
        for (Casamenteiro.Proposta p : Casamenteiro.casar(regras(), entradas, agora,
                new Casamenteiro.Abertos(true, true, true))) {
            // The card deadline is now plus aceitarSegundos; e.g. 15 seconds gives agora + 15000
            // ms.
            Encontrada e = new Encontrada(p, agora + regras().fila.aceitarSegundos * 1000L,
                    UUID.randomUUID().toString());
            List<Casamenteiro.Entrada> todas = new ArrayList<>(p.ladoA());
            todas.addAll(p.ladoB());
            for (Casamenteiro.Entrada en : todas) {
                // Every entry on both sides leaves the queue, and each member is marked not yet
                // accepted and indexed to this card. Only after that does every online member
                // receive the card.
                NaFila na = porId.get(en.id());
                if (na == null) continue;
                FILA.remove(na);
                for (UUID u : na.membros) {
                    NA_FILA.remove(u, na);
                    e.aceitou.put(u, false);
                    ENCONTRADA_DE.put(u, e);
                }
            }
            ENCONTRADAS.add(e);
            for (UUID u : e.aceitou.keySet()) {
                ServerPlayer sp = RanqSync.online(u);
                if (sp != null) RanqSync.encontrada(sp, e);
            }
        }
    }

    /** O retrato de um jogador da fila pro casamenteiro. */
    private static Casamenteiro.Jogador jogador(UUID u, int fila) {
        ServerPlayer sp = RanqSync.online(u);
        // An offline player is matched with no name update, power 0 and an empty address.
        ContaRanq c = conta(u, sp == null ? null : sp.m_36316_().getName());
        ContaRanq.EstadoFila st = c.fila(fila);
        String ip = sp == null ? "" : RanqMundo.ip(servidor, sp, regras());
        return new Casamenteiro.Jogador(c.uuid, c.nome, st.nota,
                sp == null ? 0.0 : RanqMundo.logPoder(sp), ip, "", RanqMundo.cla(u),
                RanqMundo.clasRecentes(u, regras().antiAbuso.claSaidaHoras),
                st.degrau, st.celestial, st.sequencia, Map.of());
    }

    /** Todos aceitaram: a partida vai ao ar pelo motor do torneio. */
    private static void comecar(Encontrada e, long agora) {
        // The card is unlinked before anything else, so a failed start below cannot start it again
        // on a later tick; desfazer then only has to notify.
        desfazerSemAviso(e);
        Casamenteiro.Proposta p = e.p;
        List<UUID> a = new ArrayList<>();
        List<UUID> b = new ArrayList<>();
        for (Casamenteiro.Jogador j : p.jogadoresA()) a.add(UUID.fromString(j.uuid()));
        for (Casamenteiro.Jogador j : p.jogadoresB()) b.add(UUID.fromString(j.uuid()));
        // The match number is taken from the global counter and advances it, and the counter is
        // saved once the match has started.
        EmJogo jogo = new EmJogo(global.proximaPartida++, p.fila(), p.formato(), a, b, agora, p.semValor());
        List<Casamenteiro.Jogador> todos = new ArrayList<>(p.jogadoresA());
        todos.addAll(p.jogadoresB());
        for (Casamenteiro.Jogador j : todos) {
            UUID u = UUID.fromString(j.uuid());
            jogo.nomes.put(u, j.nome());
            jogo.degraus.put(u, j.degrau());
            jogo.celestiais.put(u, j.celestial());
            jogo.sequencias.put(u, j.sequencia());
        }
        RanqRegras r = regras();
        // The number is masked to a non-negative int to choose the arena; e.g. n = 2^31 gives 0.
        jogo.arena = RanqMundo.arena(r, p.formato(), a.size(), (int) (jogo.n & 0x7fffffff));
        PartidaServico.ConfigPartida cfg = new PartidaServico.ConfigPartida(r.partida.melhorDe,
                r.partida.segundosRound, r.partida.ringOut, 0, false, r.partida.presencaSegundos,
                r.partida.reconexaoSegundos * 1000L);
        PartidaServico.PartidaPedido pedido = new PartidaServico.PartidaPedido(Ids.TORNEIO_ID, "Ranqueada",
                (int) jogo.n, 1, 1, "ranqueada.partida", jogo.arena, RegrasDeCombate.LIVRE, cfg,
                new PartidaServico.LadoPedido(a, nomes(a)), new PartidaServico.LadoPedido(b, nomes(b)), agora);
        // If the engine throws, players get the card closed with "erro" and nothing is added to
        // the on-air maps.
        try {
            // The result callback is bound to this EmJogo, so terminou receives its snapshot.
            jogo.partidaId = PartidaServico.iniciar(servidor, pedido, res -> terminou(jogo, res));
        } catch (RuntimeException | LinkageError falhou) {
            desfazer(e, "erro");
            registrar("partida #" + jogo.n + " não começou: " + falhou);
            return;
        }
        EM_JOGO.put(jogo.partidaId, jogo);
        for (UUID u : a) JOGADOR_EM_JOGO.put(u, jogo);
        for (UUID u : b) JOGADOR_EM_JOGO.put(u, jogo);
        if (dados != null) dados.gravarGlobal(global);
        registrar("partida #" + jogo.n + " começou: " + nomes(a) + " x " + nomes(b));
        RanqAvisos.comecou(jogo);
        RanqAssistir.comecou(jogo);
    }

    /** O motor encerrou a partida: aplica o resultado a cada jogador e registra. */
    static void terminou(EmJogo j, PartidaServico.PartidaResultado res) {
        // The match leaves the on-air maps first, so its players are free again whatever the
        // outcome.
        if (j.partidaId != null) EM_JOGO.remove(j.partidaId);
        for (UUID u : j.a) JOGADOR_EM_JOGO.remove(u, j);
        for (UUID u : j.b) JOGADOR_EM_JOGO.remove(u, j);
        long agora = System.currentTimeMillis();
        // A match with no recorded damage between sides counts as stalled, and removing its total
        // also frees the entry.
        boolean parado = DANO.remove(j.n) == null;
        String quem = RanqApiPonte.anuladaPor(j.n);
        // An annulment through the API, a missing result, or a winner other than side 1 or 2 voids
        // the match. Players are told, and no ladder change, pay or history entry is made.
        if (quem != null || res == null || (res.ladoVencedor() != 1 && res.ladoVencedor() != 2)) {
            String motivo = quem != null ? quem : Ids.M_ANULADA;
            RanqAvisos.anulada(j, motivo, quem);
            for (UUID u : j.nomes.keySet()) {
                ServerPlayer sp = RanqSync.online(u);
                if (sp != null) RanqSync.anulada(sp, j, motivo);
            }
            registrar("partida #" + j.n + " anulada (" + motivo + ")");
            return;
        }
        RanqRegras r = regras();
        String motivo = motivo(res.motivo());
        RanqDados.Registro reg = new RanqDados.Registro();
        reg.n = j.n;
        reg.t = agora;
        reg.fila = j.fila;
        reg.formato = j.formato;
        reg.arena = j.arena;
        reg.motivo = motivo;
        reg.vencedor = res.ladoVencedor();
        reg.semValor = j.semValor;
        // notasOp[lado] is the mean rating of the side facing lado, read before any account
        // changes; index 0 is unused. E.g. side B ratings 1000 and 1200 give notasOp[1] = 1100.
        double[] notasOp = new double[3];
        for (int lado = 1; lado <= 2; lado++) {
            List<UUID> deles = lado == 1 ? j.b : j.a;
            for (UUID o : deles) notasOp[lado] += conta(o, j.nomes.get(o)).fila(j.fila).nota / deles.size();
        }
        for (int lado = 1; lado <= 2; lado++) {
            List<UUID> meus = lado == 1 ? j.a : j.b;
            List<UUID> deles = lado == 1 ? j.b : j.a;
            boolean venceu = res.ladoVencedor() == lado;
            double notaOp = notasOp[lado];
            int seqOp = 0;
            int degrauOp = 0;
            boolean celOp = false;
            List<String> ops = new ArrayList<>();
            for (UUID o : deles) {
                // The opponent streak and step are the highest on that side, and the celestial
                // flag is true if any opponent was celestial.
                seqOp = Math.max(seqOp, j.sequencias.getOrDefault(o, 0));
                degrauOp = Math.max(degrauOp, j.degraus.getOrDefault(o, 0));
                celOp |= j.celestiais.getOrDefault(o, false);
                ops.add(o.toString());
            }
            String opNome = nomes(deles);
            for (UUID u : meus) {
                ContaRanq c = conta(u, j.nomes.get(u));
                ContaRanq.EstadoFila st = c.fila(j.fila);
                RanqDados.Lado l = new RanqDados.Lado();
                l.u = u.toString();
                l.nome = c.nome;
                l.lado = lado;
                l.venceu = venceu;
                // The before and after values are recorded around Escada.aplicar, which changes st
                // in place; anular later uses them to reverse the change.
                l.degrauAntes = st.degrau;
                l.pdlAntes = st.pdl;
                l.notaAntes = st.nota;
                // The walkover flag comes from the reason, and the stalled flag applies only when
                // the match was not a walkover.
                Escada.Contexto x = new Escada.Contexto(venceu, notaOp, seqOp, false, j.semValor, false,
                        Ids.M_WO.equals(motivo), parado && !Ids.M_WO.equals(motivo), agora, ops, opNome, degrauOp, celOp, j.formato, motivo, j.n);
                Escada.Desfecho d = Escada.aplicar(r, st, x, Integer.MAX_VALUE);
                Premiacao.Pagamento pay = Premiacao.calcular(r, c, d, venceu, !j.semValor, false, hoje(agora),
                        semana(agora), BigInteger.ZERO, false, meus.size());
                // A win sets the day of the first win to today; etiquetaDiaria compares against
                // it.
                if (venceu) c.diaPrimeiraVitoria = hoje(agora);
                l.degrauDepois = st.degrau;
                l.pdlDepois = st.pdl;
                l.notaDepois = st.nota;
                l.contou = d.contou;
                l.louros = pay.lourosTotal();
                l.claId = RanqMundo.cla(u);
                l.cla = pay.cla();
                l.evento = "partida:" + j.n;
                ServerPlayer sp = RanqSync.online(u);
                // The payment is queued under the event id "partida:n", which lets anular cancel
                // it per player.
                RanqPremios.pagar(servidor, c.uuid, c.nome,
                        Premiacao.paraSkript(pay.lourosTotal(), pay.tp(), pay.passeXp(), List.of()), l.evento);
                l.gloria = RanqMundo.gloria(sp, pay.gloria());
                RanqMundo.cla(l.claId, pay.cla(), l.evento);
                reg.jogadores.add(l);
                suja(c);
                if (sp != null) RanqSync.resultado(sp, j, c, d, pay, venceu, motivo, opNome);
                RanqAvisos.resultado(j, u, c.nome, l, d, st, motivo);
            }
        }
        PARTIDAS.add(reg);
        while (PARTIDAS.size() > Math.max(1, historicoPartidas)) PARTIDAS.remove(0);
        gravar();
        RanqAvisos.terminou(j, res.ladoVencedor(), motivo, res.placarA(), res.placarB(), agora);
        registrar("partida #" + j.n + " terminou: vence o lado " + res.ladoVencedor() + " (" + motivo + ")");
    }

    /**
     * Maps the engine's reason byte to a ranked reason id; any unknown byte counts as a knockout.
     */
    private static String motivo(byte m) {
        return switch (m) {
            case TorneioIds.MOT_RINGOUT -> Ids.M_RINGOUT;
            case TorneioIds.MOT_TEMPO -> Ids.M_TEMPO;
            case TorneioIds.MOT_WO -> Ids.M_WO;
            case TorneioIds.MOT_DESISTENCIA -> Ids.M_DESISTENCIA;
            default -> Ids.M_KO;
        };
    }

    /**
     * When ranked is on, this creates or renames the account, delivers pending prizes and sends
     * the state to the player.
     */
    static void aoEntrar(ServerPlayer p) {
        if (!ativa()) return;
        conta(p.m_20148_(), p.m_36316_().getName());
        RanqPremios.aoEntrar(servidor, p.m_20148_());
        RanqSync.estado(p);
    }

    /**
     * A leaving player takes their whole group out of the queue and closes any open card for
     * everyone on it.
     */
    static void aoSair(UUID u) {
        NaFila na = NA_FILA.get(u);
        if (na != null) tirarDaFila(na, "saiu");
        Encontrada e = ENCONTRADA_DE.get(u);
        if (e != null) desfazer(e, "saiu");
    }

    static void dano(UUID atacante, UUID vitima, float quanto) {
        dano(atacante, vitima, BigDecimal.valueOf(quanto));
    }

    /**
     * Damage counts only when it is positive and both players are in the same match. The total is
     * later checked by terminou only for whether it exists.
     */
    static void dano(UUID atacante, UUID vitima, BigDecimal quanto) {
        // O dano só interessa a quem luta na mesma partida.
        EmJogo j = JOGADOR_EM_JOGO.get(atacante);
        if (j == null || j != JOGADOR_EM_JOGO.get(vitima) || quanto == null || quanto.signum() <= 0) return;
        // Both players on side a, or both off it, means they are teammates, so friendly hits don't
        // count.
        if (j.a.contains(atacante) == j.a.contains(vitima)) return;
        DANO.merge(j.n, quanto, BigDecimal::add);
    }

    /** O dano trocado entre os lados de cada partida no ar, pelo número: sem dano, a luta ficou parada. */
    private static final Map<Long, BigDecimal> DANO = new ConcurrentHashMap<>();

    // --- leituras ---

    public static boolean ativa() {
        RanqRegras r = RanqConfig.get();
        return servidor != null && r != null && r.ativa;
    }

    public static RanqRegras regras() {
        return RanqConfig.get();
    }

    public static boolean emLuta(UUID u) {
        return u != null && JOGADOR_EM_JOGO.containsKey(u);
    }

    public static boolean semEnsinamentos(UUID u) {
        return emLuta(u) && regras().fichaSemEnsinamentos;
    }

    public static boolean travado(UUID u) {
        // A player is locked while queued, while holding a card, or while playing.
        return u != null && (NA_FILA.containsKey(u) || ENCONTRADA_DE.containsKey(u) || JOGADOR_EM_JOGO.containsKey(u));
    }

    public static boolean etiquetaDiaria(UUID u) {
        ContaRanq c = u == null ? null : CONTAS.get(u.toString());
        // True only when the account's first win is recorded on the current ranked day, with day
        // boundaries taken from the zone and viradaDiaHora.
        return c != null && c.diaPrimeiraVitoria == hoje(System.currentTimeMillis());
    }

    public static ContaRanq conta(UUID u, String nome) {
        // The account is created on first lookup. A non-empty name that differs from the stored
        // one replaces it and marks the account dirty.
        ContaRanq c = CONTAS.computeIfAbsent(u.toString(), k -> ContaRanq.nova(k, nome, regras()));
        if (nome != null && !nome.isEmpty() && !nome.equals(c.nome)) {
            c.nome = nome;
            suja(c);
        }
        return c;
    }

    /**
     * The account is written at once when storage is open, and it is also kept in SUJAS for the
     * next gravar.
     */
    public static void suja(ContaRanq c) {
        if (c == null) return;
        SUJAS.add(c.uuid);
        if (dados != null) dados.gravarConta(c);
    }

    public static List<Placar.Linha> ordem(int fila) {
        return Placar.ordenar(CONTAS.values(), fila);
    }

    /**
     * Looks up by UUID text first, then by name ignoring case, returning the first account found
     * with that name.
     */
    private static ContaRanq contaDe(String jogador) {
        if (jogador == null) return null;
        ContaRanq c = CONTAS.get(jogador);
        if (c != null) return c;
        for (ContaRanq x : CONTAS.values()) if (jogador.equalsIgnoreCase(x.nome)) return x;
        return null;
    }

    public static String eloTexto(String jogador, String fila) {
        ContaRanq c = contaDe(jogador);
        if (c == null) return "";
        ContaRanq.EstadoFila f = c.fila(Ids.fila(fila));
        // Returns empty before placement, "celestial" for a celestial account, and otherwise the
        // elo id and division joined by a colon.
        return !f.colocado ? "" : f.celestial ? "celestial" : f.elo().id() + ":" + f.divisao();
    }

    public static String pdlTexto(String jogador, String fila) {
        ContaRanq c = contaDe(jogador);
        return c == null ? "" : String.valueOf(c.fila(Ids.fila(fila)).pdl);
    }

    public static String posicaoTexto(String jogador, String fila) {
        ContaRanq c = contaDe(jogador);
        if (c == null) return "";
        // The position comes from scanning the sorted board; an account not on the board gives an
        // empty string.
        for (Placar.Linha l : ordem(Ids.fila(fila))) if (l.uuid().equals(c.uuid)) return String.valueOf(l.pos());
        return "";
    }

    public static String nomes(List<UUID> us) {
        StringBuilder sb = new StringBuilder();
        for (UUID u : us) {
            if (sb.length() > 0) sb.append(", ");
            ContaRanq c = CONTAS.get(u.toString());
            // The name falls back from the account to the online player, then to the raw UUID.
            ServerPlayer p = c == null ? jogadorDe(u.toString()) : null;
            sb.append(c != null ? c.nome : p != null ? p.m_36316_().getName() : u.toString());
        }
        return sb.toString();
    }

    /** O jogador online pelo uuid em texto ou pelo nome. */
    public static ServerPlayer jogadorDe(String id) {
        if (servidor == null || id == null) return null;
        try {
            return RanqMundo.jogador(servidor, UUID.fromString(id));
        } catch (IllegalArgumentException nome) {
            return servidor.m_6846_().m_11255_(id);
        }
    }

    public static long fimTemporadaMs() {
        try {
            // The season ends at the start of that date in the configured zone; a date that cannot
            // be parsed gives 0.
            return LocalDate.parse(global.temporadaFim).atStartOfDay(ZoneId.of(regras().zona)).toInstant().toEpochMilli();
        } catch (RuntimeException semData) {
            return 0L;
        }
    }

    public static long hoje(long agora) {
        RanqRegras r = regras();
        return Diario.dia(agora, ZoneId.of(r.zona), r.viradaDiaHora);
    }

    public static long semana(long agora) {
        RanqRegras r = regras();
        return Diario.semana(agora, ZoneId.of(r.zona), r.viradaDiaHora);
    }

    public static void registrar(String linha) {
        if (dados != null) dados.registrar(linha);
    }

    // --- ações do jogador ---

    public static String entrar(ServerPlayer p, int fila) {
        RanqRegras r = regras();
        // Either queue can be closed by config. The team queue takes the caller's group, but only
        // its leader may queue a group larger than one.
        if (fila == Ids.TIMES ? !r.filas.times : !r.filas.solo) return "fila_fechada";
        List<ServerPlayer> grupo = fila == Ids.TIMES ? RanqMundo.grupo(p) : List.of(p);
        if (grupo.isEmpty()) grupo = List.of(p);
        if (grupo.size() > 1 && !RanqMundo.lider(p)) return "lider";
        List<UUID> membros = new ArrayList<>();
        long agora = System.currentTimeMillis();
        // Every member is checked before anything is added, so one failing member leaves nobody
        // queued, and the first failure's code is returned.
        for (ServerPlayer m : grupo) {
            UUID u = m.m_20148_();
            if (NA_FILA.containsKey(u)) return "ja_na_fila";
            if (ENCONTRADA_DE.containsKey(u) || JOGADOR_EM_JOGO.containsKey(u)) return "partida";
            String veto = RanqMundo.veto(m);
            if (!veto.isEmpty()) return veto;
            ContaRanq c = conta(u, m.m_36316_().getName());
            String portao = RanqMundo.portao(m, r, c);
            if (!portao.isEmpty()) return "portao_" + portao;
            // semFilaAte is a timestamp until which the account may not queue.
            if (c.semFilaAte > agora) return "cedo";
            membros.add(u);
        }
        NaFila na = new NaFila(fila, membros, agora);
        FILA.add(na);
        for (UUID u : membros) NA_FILA.put(u, na);
        RanqAvisos.filaEntrou(na, p);
        registrar("fila: " + nomes(membros) + " entrou na fila " + Ids.filaId(fila));
        return "";
    }

    public static String sair(ServerPlayer p) {
        NaFila na = NA_FILA.get(p.m_20148_());
        if (na == null) return "fora_da_fila";
        tirarDaFila(na, "saiu");
        return "";
    }

    /**
     * Staff removal: the whole group leaves, with "staff" as the reason.
     */
    public static String tirar(UUID u) {
        NaFila na = NA_FILA.get(u);
        if (na == null) return "fora_da_fila";
        tirarDaFila(na, "staff");
        return "";
    }

    private static void tirarDaFila(NaFila na, String motivo) {
        FILA.remove(na);
        for (UUID m : na.membros) NA_FILA.remove(m, na);
        RanqAvisos.filaSaiu(na, motivo);
    }

    public static String distante(ServerPlayer p) {
        NaFila na = NA_FILA.get(p.m_20148_());
        if (na == null) return "fora_da_fila";
        // Toggles the flag on the whole group's entry, and casar passes it on to the matcher.
        na.distante = !na.distante;
        return "";
    }

    public static String aceitar(ServerPlayer p) {
        Encontrada e = ENCONTRADA_DE.get(p.m_20148_());
        if (e == null) return "sem_cartao";
        // Accepting resends the updated card to everyone online on it, and the match itself starts
        // on a later tick.
        e.aceitou.put(p.m_20148_(), true);
        for (UUID u : e.aceitou.keySet()) {
            ServerPlayer sp = RanqSync.online(u);
            if (sp != null) RanqSync.encontrada(sp, e);
        }
        return "";
    }

    public static String recusar(ServerPlayer p) {
        Encontrada e = ENCONTRADA_DE.get(p.m_20148_());
        if (e == null) return "sem_cartao";
        // One refusal closes the card for everyone, and desfazer does not put the other players
        // back in the queue.
        desfazer(e, "recusou");
        return "";
    }

    private static void desfazerSemAviso(Encontrada e) {
        ENCONTRADAS.remove(e);
        for (UUID u : e.aceitou.keySet()) ENCONTRADA_DE.remove(u, e);
    }

    /**
     * Same unlinking as desfazerSemAviso, plus each online player is told why the card closed.
     */
    private static void desfazer(Encontrada e, String motivo) {
        ENCONTRADAS.remove(e);
        for (UUID u : e.aceitou.keySet()) {
            ENCONTRADA_DE.remove(u, e);
            ServerPlayer p = RanqSync.online(u);
            if (p != null) RanqSync.encontradaFim(p, motivo);
        }
    }

    /** Uma ação do jogador vinda da tela. */
    public static void acao(ServerPlayer p, byte acao, String arg) {
        if (p == null) return;
        // Each action returns an error code or "". A non-empty code is sent as a refusal, and the
        // state is resent in every case.
        String erro = switch (acao) {
            case Ids.C_ENTRAR -> entrar(p, Ids.fila(arg));
            case Ids.C_SAIR -> sair(p);
            case Ids.C_ACEITAR -> aceitar(p);
            case Ids.C_RECUSAR -> recusar(p);
            case Ids.C_DISTANTE -> distante(p);
            case Ids.C_COMPRAR -> comprar(p, arg);
            case Ids.C_PEDIR_TABELA -> { RanqSync.tabela(p, arg); yield ""; }
            case Ids.C_ASSISTIR -> { RanqAssistir.assistir(p, arg); yield ""; }
            case Ids.C_SAIR_ASSISTIR -> { RanqAssistir.sair(p, true); yield ""; }
            case Ids.C_PEDIR_AO_VIVO -> { RanqAssistir.aoVivo(p); yield ""; }
            default -> "";
        };
        if (!erro.isEmpty()) RanqSync.recusa(p, erro);
        RanqSync.estado(p);
    }

    /** Compra um título da Loja da Liga com Louros: "" se comprou, senão o motivo da recusa. */
    static String comprar(ServerPlayer p, String titulo) {
        // The title needs a configured price and must be a shop title; already owning it refuses
        // before any debit.
        Integer preco = regras().premios.loja.get(titulo);
        if (preco == null || !RanqTitulos.daLoja(titulo)) return "loja_item";
        if (RanqMundo.temTitulo(p.m_20148_(), titulo)) return "loja_tem";
        String pago = RanqPremios.debitar(p, preco, "loja:" + titulo);
        // Any debit result other than "ok" refuses: codes starting with erro become loja_erro, and
        // the rest get a loja_ prefix. The title is granted only after a successful debit.
        if (!"ok".equals(pago)) return pago.startsWith("erro") ? "loja_erro" : "loja_" + pago;
        ChampionsTitulosApi.conceder(p.m_20148_(), p.m_36316_().getName(), titulo, "ranqueada");
        return "";
    }

    // --- staff ---

    public static String recarregar() {
        String aviso = RanqConfig.carregar();
        return aviso.isEmpty() ? "ranqueada.json recarregado" : aviso;
    }

    /**
     * Anula uma partida já registrada: devolve o PDL e a nota de cada um, tira os pontos de clã
     * e cancela os Louros ainda não entregues.
     */
    public static String anular(long n, String motivo) {
        RanqRegras r = regras();
        for (RanqDados.Registro reg : PARTIDAS) {
            if (reg.n != n) continue;
            if (reg.anulada) return "ja_anulada";
            int devolvidos = 0;
            for (RanqDados.Lado l : reg.jogadores) {
                ContaRanq c = CONTAS.get(l.u);
                if (c == null) continue;
                ContaRanq.EstadoFila st = c.fila(reg.fila);
                int por = r.pdl.porDivisao;
                // Progress is flattened to step times porDivisao plus PDL. E.g. with 100 per
                // division, going from step 3 PDL 20 to step 4 PDL 10 is a gain of 90, which is
                // walked back as -90.
                int ganho = (l.degrauDepois * por + l.pdlDepois) - (l.degrauAntes * por + l.pdlAntes);
                if (ganho != 0) Escada.andarPdl(r, st, -ganho, 0);
                // Only the rating change is subtracted from the current rating, so later changes
                // are kept.
                st.nota -= l.notaDepois - l.notaAntes;
                if (l.cla != 0) RanqMundo.cla(l.claId, -l.cla, l.evento + ":anulada");
                // lourosAnulados stops a second cancel, and only payments that RanqPremios still
                // cancels are counted as returned.
                if (!l.lourosAnulados && RanqPremios.cancelar(l.evento, l.u)) {
                    l.lourosAnulados = true;
                    devolvidos++;
                }
                suja(c);
            }
            reg.anulada = true;
            reg.nota = motivo == null ? "" : motivo;
            // resumoAnular describes only this run, and stays empty when nothing was cancelled.
            resumoAnular = devolvidos == 0 ? "" : devolvidos + " pagamento(s) cancelado(s)";
            gravar();
            RanqAvisos.anuladaRetroativa(reg, motivo);
            return "";
        }
        return "partida_desconhecida";
    }

    /**
     * Ajuste da staff numa fila: {@code +N}/{@code -N} anda o PDL; {@code elo:div pdl} põe a
     * conta no degrau e PDL dados.
     */
    public static String ajustar(UUID quem, String nome, int fila, String alvo) {
        String cmd = alvo == null ? "" : alvo.trim();
        RanqRegras r = regras();
        ContaRanq c = conta(quem, nome);
        ContaRanq.EstadoFila st = c.fila(fila);
        // "+N" or "-N", up to six digits, walks the PDL by N.
        if (cmd.matches("[+-][0-9]{1,6}")) {
            Escada.andarPdl(r, st, Integer.parseInt(cmd), 0);
        } else if (cmd.matches("[a-zA-Z_]{2,24}(:[0-9]{1,2})?(\\s+[0-9]{1,6})?")) {
            String[] partes = cmd.split("\\s+");
            String[] ed = partes[0].split(":");
            Elo elo = Elo.de(ed[0]);
            if (elo == null) return "elo_invalido";
            int div = ed.length > 1 ? Integer.parseInt(ed[1]) : 1;
            st.degrau = Elo.degrau(elo, div);
            st.pdl = partes.length > 1 ? Math.min(r.pdl.porDivisao - 1, Integer.parseInt(partes[1])) : 0;
            st.celestial = elo == Elo.CELESTIAL;
            st.colocado = true;
            // maiorDegrau only ever grows.
            st.maiorDegrau = Math.max(st.maiorDegrau, st.degrau);
        } else {
            return "alvo_invalido";
        }
        suja(c);
        registrar("ajuste: " + c.nome + " " + Ids.filaId(fila) + " " + cmd);
        return "";
    }

    /** O corte dos celestiais das duas filas, agora. */
    public static String corteAgora() {
        if (!ativa()) return "desligada";
        long agora = System.currentTimeMillis();
        // Both queues are cut at the same instant. Accounts that entered or left the celestial set
        // are then marked dirty.
        Diario.Corte solo = Diario.corte(regras(), CONTAS.values(), Ids.SOLO, agora);
        Diario.Corte times = Diario.corte(regras(), CONTAS.values(), Ids.TIMES, agora);
        global.corteSolo = solo.pdl();
        global.corteTimes = times.pdl();
        global.celestiaisSolo = new ArrayList<>(solo.celestiais());
        global.celestiaisTimes = new ArrayList<>(times.celestiais());
        global.ultimoDiaCorte = hoje(agora);
        for (Diario.Corte c : List.of(solo, times)) {
            for (String u : c.entraram()) sujaUuid(u);
            for (String u : c.sairam()) sujaUuid(u);
        }
        gravar();
        RanqAvisos.corte(global.corteSolo, global.corteTimes, true);
        registrar("corte: Solo " + global.corteSolo + " / Times " + global.corteTimes);
        return "";
    }

    private static void sujaUuid(String u) {
        ContaRanq c = CONTAS.get(u);
        if (c != null) suja(c);
    }

    /** Fecha a temporada: paga os prêmios de elo, vira as filas e abre a próxima. */
    public static String encerrarTemporada() {
        if (!ativa()) return "desligada";
        long agora = System.currentTimeMillis();
        int antiga = global.temporada;
        // Each prize is paid under an event id built from the season, elo and queue. Afterwards
        // every account is marked dirty, then written.
        List<Temporadas.Premio> premios = Temporadas.encerrar(regras(), CONTAS.values(), antiga, agora);
        for (Temporadas.Premio pr : premios) {
            List<String> titulos = pr.titulo().isEmpty() ? List.of() : List.of(pr.titulo());
            RanqPremios.pagar(servidor, pr.uuid(), pr.nome(),
                    Premiacao.paraSkript(pr.louros(), "0", 0, titulos),
                    "temporada:" + antiga + ":" + pr.elo().id() + ":" + pr.fila());
        }
        for (ContaRanq c : CONTAS.values()) suja(c);
        global.temporada = antiga + 1;
        global.temporadaInicioMs = agora;
        global.temporadaFim = Temporadas.proximoFim(regras());
        gravar();
        RanqAvisos.temporada(antiga, global.temporada, global.temporadaFim, premios.size());
        registrar("temporada " + antiga + " encerrada: " + premios.size() + " prêmio(s)");
        return "";
    }

    /**
     * Writes the global data, then each dirty account, then a copy of the whole history. With no
     * storage it does nothing, and the dirty marks stay.
     */
    private static void gravar() {
        if (dados == null) return;
        dados.gravarGlobal(global);
        for (String u : SUJAS) {
            ContaRanq c = CONTAS.get(u);
            if (c != null) dados.gravarConta(c);
        }
        SUJAS.clear();
        dados.gravarPartidas(new ArrayList<>(PARTIDAS));
    }
}

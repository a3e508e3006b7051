/*
 * Tracks per-player state for tier-2 fight tree nodes and reacts when one of those nodes is used.
 * garantir subscribes once to the node-used notice, and aviso turns each notice into a usou call
 * with a back-dated use time. usou then opens timed modes, plays clips or tries to link an agulha
 * onto the open chain. Each player's Dono lives in DONOS, and aoTique walks all of them to drop
 * offline players, keep chain holds alive, catch guard presses during a miss window, and resend or
 * expire modes. vale and valendo decide from tree JSON which nodes count, cached per player for
 * VALE_MS.
 */
package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.patamar2.servidor.ConfigII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NosLutaII {

    public static final String AGULHA = "agulha_azul";
    public static final String ERRO = "erro_de_proposito";
    public static final String SEM_AS_MAOS = "sem_as_maos";
    public static final String KAME = "kamehameha_de_mentira";
    public static final String MUSCULO = "musculo_do_mestre";
    public static final String BRACO = "braco_bumerangue";
    public static final String POSE_ENSAIADA = "pose_ensaiada";
    public static final String FORTALEZA = "fortaleza_estelar";

    static final String INSCRICAO = "sf5.lutadivina2";
    static final int VALE_MS = 2000;
    static final int REENVIO = 20;
    static final int BRACO_FORA_MS = 2500;
    static final double VOLTA_S = 0.5;
    static final double ERRO_S = 6.0;
    static final double SEM_MAOS_S = 5.0;

    private NosLutaII() {
    }

    /**
     * Per-player state, created on demand by dono(). modos maps a mode name to the time it ends,
     * seguraAte and erradoAte are end times where 0 means unset, bracoEm is when the arm was last
     * thrown, guarda keeps last pass's guard state for edge detection, and valeLido with vale
     * cache the result of valendo.
     */
    private static final class Dono {
        final Map<String, Long> modos = new HashMap<>();
        long seguraAte;
        long erradoAte;
        long bracoEm;
        double voltaMs = VOLTA_S * 1000.0;
        boolean guarda;
        int cambaleio;
        long valeLido = Long.MIN_VALUE;
        Set<String> vale = Set.of();
    }

    /**
     * Entries are added by dono() and removed only by aoTique for offline players, by esquecer and
     * by esquecerTodos.
     */
    private static final Map<UUID, Dono> DONOS = new ConcurrentHashMap<>();
    private static volatile boolean inscrito;

    private static Dono dono(UUID uuid) {
        return DONOS.computeIfAbsent(uuid, chave -> new Dono());
    }

    /**
     * Subscribes at most once: inscrito becomes true only when inscrever returns an empty result,
     * so a non-empty result or a thrown error leaves it false and the next call tries again.
     */
    static synchronized void garantir() {
        if (inscrito) return;
        try {
            inscrito = Avisos.inscrever(INSCRICAO, "arvore.habilidade.usada", NosLutaII::aviso).isEmpty();
        } catch (RuntimeException | LinkageError erro) {
            GolpesIIServidor.log("avisos: " + erro);
        }
    }

    private static void aviso(ChampionsAvisosApi.Aviso aviso) {
        if (aviso == null || !GolpesIIServidor.ligado()) return;
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer player = server == null ? null
                    : server.m_6846_().m_11259_(UUID.fromString(aviso.uuid()));
            if (player == null || DivinoServico.patamarAtivo(player.m_20148_()) != 2) return;
            // How long ago the notice was raised, clamped to 0..VALE_MS/2: a use 300 ms ago counts
            // from agora-300, a 5 s old notice counts from agora-1000, and a timestamp in the
            // future counts as now.
            long ms = Math.max(0L, Math.min(VALE_MS / 2L, System.currentTimeMillis() - aviso.ms()));
            long agora = DivinoServico.agora();
            usou(player, aviso.get("no"), agora - ms, agora);
        } catch (RuntimeException | LinkageError erro) {
            GolpesIIServidor.log("nó: " + erro);
        }
    }

    /**
     * quando is when the node was used and agora is the current time; timed modes count from
     * quando, while the arm window and remaining-time messages use agora. A null or unknown node
     * does nothing.
     */
    static void usou(ServerPlayer player, String no, long quando, long agora) {
        GolpesII.Ajustes ajustes = GolpesII.atual().ajustes;
        UUID uuid = player.m_20148_();
        switch (no == null ? "" : no) {
            case AGULHA -> {
                if (ajustes.agulhaNoElo) agulha(player, quando, agora);
            }
            case ERRO -> {
                Dono dono = dono(uuid);
                // ERRO stays open until quando plus duracaoS from the human node JSON (6 s when
                // absent), and a fresh use clears any pending miss window and chain hold.
                dono.modos.put(ERRO, quando
                        + Math.round(1000.0 * numero(player, "human", ERRO, "duracaoS", ERRO_S)));
                dono.voltaMs = 1000.0 * numero(player, "human", ERRO, "voltaS", VOLTA_S);
                dono.erradoAte = 0L;
                dono.seguraAte = 0L;
            }
            case SEM_AS_MAOS -> {
                // The clip plays even when semMaosEstilo is off; only the timed mode and the
                // client message depend on that setting.
                long fim = quando + Math.round(1000.0 * numero(
                        player, "frostdemon", SEM_AS_MAOS, "duracaoS", SEM_MAOS_S));
                clipe(player, SEM_AS_MAOS, 0);
                if (!ajustes.semMaosEstilo) return;
                dono(uuid).modos.put(SEM_AS_MAOS, fim);
                enviarSemMaos(player, fim - agora);
            }
            case KAME, MUSCULO -> clipe(player, no, 0);
            case BRACO -> {
                // Segundo uso dentro da janela é o braço voltando.
                Dono dono = dono(uuid);
                // Example: thrown at 10000, used again at 11500 is within 2500 ms, so clip 1 plays
                // and bracoEm resets to 0; a third use then counts as a new throw with clip 0.
                boolean volta = dono.bracoEm > 0 && agora - dono.bracoEm <= BRACO_FORA_MS;
                dono.bracoEm = volta ? 0L : agora;
                clipe(player, BRACO, volta ? 1 : 0);
            }
            default -> { }
        }
    }

    /**
     * A missing move or an index past its clip list plays nothing.
     */
    private static void clipe(ServerPlayer player, String nome, int indice) {
        GolpesII.Golpe golpe = GolpesII.atual().no(nome);
        if (golpe != null && indice < golpe.clipes.size()) {
            GolpesIIServidor.tocar(player, golpe.clipes.get(indice), 4);
        }
    }

    /**
     * True only while agora is before the stored end; an unknown player or a mode never opened
     * counts as closed.
     */
    public static boolean aberto(UUID uuid, String modo, long agora) {
        Dono dono = uuid == null ? null : DONOS.get(uuid);
        Long fim = dono == null ? null : dono.modos.get(modo);
        return fim != null && agora < fim;
    }

    static String modoDoEstilo(UUID uuid) {
        // Skips the lookup and clock read when no player has state.
        if (DONOS.isEmpty()) return null;
        return aberto(uuid, SEM_AS_MAOS, DivinoServico.agora()) ? SEM_AS_MAOS : null;
    }

    private static void enviarSemMaos(ServerPlayer player, long restante) {
        // Converts ms to 50 ms ticks, rounded and at least 1 while time remains: 1230 ms gives 25,
        // 10 ms gives 1, and 0 or less sends 0 so the client clears it.
        enviar(player, 1002, restante <= 0 ? 0 : (int) Math.max(1L, Math.round(restante / 50.0)));
    }

    /**
     * Every control message in this file uses the same scene packet and differs only by controle
     * (1000 hold, 1001 close, 1002 sem as mãos) and ticks.
     */
    private static void enviar(ServerPlayer player, int controle, int ticks) {
        FightNet.send(new FightSceneS2C(52, player.m_20148_(), 0,
                player.m_19879_(), -1, controle, ticks, 0,
                player.m_20182_(), player.m_146908_()), player, null);
    }

    /**
     * Any failure reaching the tree falls back to padrao.
     */
    static double numero(ServerPlayer player, String raca, String golpe, String campo, double padrao) {
        try {
            return numero(ArvoreDivinaPortas.arvore().noJson(raca, golpe),
                    emPvp(player), campo, padrao);
        } catch (RuntimeException | LinkageError erro) {
            return padrao;
        }
    }

    /**
     * In PvP the pvp block is tried before pve, outside PvP only pve is read. A value counts only
     * if numeric, finite and positive, and it is capped at 60, so
     * {"pvp":{"duracaoS":0},"pve":{"duracaoS":8}} in PvP yields 8 and a value of 90 yields 60.
     */
    static double numero(String json, boolean pvp, String campo, double padrao) {
        JsonObject raiz = objeto(json);
        for (String modo : pvp ? new String[]{"pvp", "pve"} : new String[]{"pve"}) {
            JsonElement bloco = raiz == null ? null : raiz.get(modo);
            JsonElement v = bloco != null && bloco.isJsonObject()
                    ? bloco.getAsJsonObject().get(campo) : null;
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                double valor = v.getAsDouble();
                if (Double.isFinite(valor) && valor > 0.0) return Math.min(60.0, valor);
            }
        }
        return padrao;
    }

    static boolean emPvp(ServerPlayer player) {
        SessaoDivina<?> sessao = DivinoServico.sessao(player.m_20148_());
        return sessao != null && sessao.emPvp(DivinoServico.agora(),
                Divino.servidor().janelaPvpMs);
    }

    /**
     * Answers from a per-player cache rebuilt at most every VALE_MS: read at 10000, calls up to
     * 12000 reuse it and 12001 rebuilds it. A failed read caches an empty set until the next
     * rebuild. Calling this creates the player's Dono.
     */
    static boolean vale(ServerPlayer player, String golpe, long agora) {
        if (player == null) return false;
        Dono dono = dono(player.m_20148_());
        // The sentinel is tested first so agora - valeLido is never computed against
        // Long.MIN_VALUE.
        if (dono.valeLido == Long.MIN_VALUE || agora - dono.valeLido > VALE_MS) {
            dono.valeLido = agora;
            try {
                dono.vale = valendo(ArvoreDivinaPortas.arvore().estadoJson(player),
                        emPvp(player));
            } catch (RuntimeException | LinkageError erro) {
                dono.vale = Set.of();
            }
        }
        return dono.vale.contains(golpe);
    }

    /**
     * A tree that is missing, not an object, marked ativa false or without a nos array yields no
     * nodes. A node counts when LIBERADO, or APRENDENDO while sala is true, equipped with eq above
     * 0, not ativo false and, in PvP, not pvp false; nodes without an id are dropped.
     */
    static Set<String> valendo(String json, boolean pvp) {
        JsonObject raiz = objeto(json);
        if (raiz == null || !sim(raiz, "ativa", true) || !raiz.has("nos")
                || !raiz.get("nos").isJsonArray()) return Set.of();
        boolean sala = sim(raiz, "sala", false);
        Set<String> prontos = new HashSet<>();
        for (JsonElement item : raiz.getAsJsonArray("nos")) {
            if (!item.isJsonObject()) continue;
            JsonObject no = item.getAsJsonObject();
            EstadoNo estado = no.has("estado") ? EstadoNo.porId(no.get("estado").getAsString())
                    : null;
            boolean aprendido = estado == EstadoNo.LIBERADO
                    || (estado == EstadoNo.APRENDENDO && sala);
            boolean equipado = no.has("eq") && no.get("eq").isJsonPrimitive()
                    && no.get("eq").getAsInt() > 0;
            if (!aprendido || !equipado || !sim(no, "ativo", true)) continue;
            if (pvp && !sim(no, "pvp", true)) continue;
            if (no.has("id")) prontos.add(no.get("id").getAsString());
        }
        return prontos;
    }

    /**
     * A missing or non-boolean field reads as padrao instead of failing.
     */
    private static boolean sim(JsonObject objeto, String campo, boolean padrao) {
        JsonElement valor = objeto.get(campo);
        return valor == null || !valor.isJsonPrimitive()
                || !valor.getAsJsonPrimitive().isBoolean() ? padrao : valor.getAsBoolean();
    }

    /**
     * Blank, unparsable or non-object text all give null, which callers treat as no data.
     */
    private static JsonObject objeto(String json) {
        if (json == null || json.isBlank()) return null;
        try {
            JsonElement raw = JsonParser.parseString(json);
            return raw.isJsonObject() ? raw.getAsJsonObject() : null;
        } catch (RuntimeException erro) {
            return null;
        }
    }

    /**
     * Resets the combo counters and end; with liberar, a fighter in estado 1 with a step has t
     * raised to at least that step's duracao.
     */
    public static void fechar(Lutador lutador, boolean liberar) {
        if (lutador == null) return;
        lutador.comboIdx = 0;
        lutador.arIdx = 0;
        lutador.comboFim = -1.0;
        if (liberar && lutador.estado == 1 && lutador.passo != null) {
            lutador.t = Math.max(lutador.t, lutador.passo.duracao);
        }
    }

    /**
     * Extends comboFim to at least relogio + 100, only for a combo in progress (comboIdx above 0,
     * comboFim not negative) and not in estado 1: relogio 500 with comboFim 550 gives 600. aoTique
     * calls this on each pass while seguraAte holds.
     */
    public static void segurar(Lutador lutador) {
        if (lutador == null || lutador.comboIdx <= 0 || lutador.comboFim < 0) return;
        if (lutador.estado == 1) return;
        lutador.comboFim = Math.max(lutador.comboFim, lutador.relogio + 100.0);
    }

    /**
     * Clears seguraAte first so aoTique stops extending the combo being closed, then tells the
     * client with code 1001. Returns false only when the player or its fighter is missing.
     */
    static boolean fecharCorrente(ServerPlayer player, boolean liberar) {
        Lutador lutador = player == null ? null : ArmasServico.lutador(player);
        if (lutador == null) return false;
        Dono dono = DONOS.get(player.m_20148_());
        if (dono != null) dono.seguraAte = 0L;
        fechar(lutador, liberar);
        enviar(player, 1001, liberar ? 1 : 0);
        return true;
    }

    static boolean segurarCorrente(ServerPlayer player, int ms) {
        // Clamps to 0..3000 ms: 5000 becomes 3000 and sends 60 ticks, 30 sends 1 tick, and 0 or
        // less does nothing and returns false.
        int janela = Math.max(0, Math.min(3000, ms));
        if (player == null || janela == 0 || ArmasServico.lutador(player) == null) return false;
        dono(player.m_20148_()).seguraAte = DivinoServico.agora() + janela;
        enviar(player, 1000, Math.max(1, janela / 50));
        return true;
    }

    /**
     * Opens the window in which a guard press plays the ERRO clip (see aoTique); its length is
     * voltaMs from the last ERRO use.
     */
    static void golpeErrado(ServerPlayer player, long agora) {
        Dono dono = dono(player.m_20148_());
        dono.erradoAte = agora + Math.round(dono.voltaMs);
        int tempo = GolpesII.atual().ajustes.erroCorrenteMs;
        if (tempo > 0) segurarCorrente(player, tempo);
    }

    /**
     * Links agulha onto the player's newest open round when that round has a step, a positive elo
     * and a tier-II style, and quando falls inside the link window. The queue is checked before
     * emenda so a second agulha is not queued, and after it so the chain closes and the clip plays
     * only when emenda actually queued one.
     */
    private static void agulha(ServerPlayer player, long quando, long agora) {
        List<GolpesIIServidor.Andamento> rodadas = GolpesIIServidor.ABERTOS
                .get(player.m_20148_());
        GolpesIIServidor.Andamento rodada = rodadas == null || rodadas.isEmpty()
                ? null : rodadas.get(rodadas.size() - 1);
        Lutador atacante = ArmasServico.lutador(player);
        if (rodada == null || atacante == null || rodada.passo == null || rodada.elo <= 0
                || !LutaDivinaII.ehEstiloII(LutaDivinaDados.atual(), rodada.estilo)) return;
        long janela = ConfigII.servidor().janela(GolpesII.atual().ajustes.emendaJanelaMs,
                player.f_8943_);
        long abriu = abriu(rodada.inicioMs, rodada.passo.emenda, rodada.passo.vel);
        if (!noElo(rodada.inicioMs, abriu, quando, janela)) return;
        SessaoDivina<?> sessao = DivinoServico.sessao(player.m_20148_());
        if (sessao == null || temAgulha(sessao)) return;
        DivinoServico.emenda(player, rodada.elo + 1, abriu,
                GolpesII.atual().ajustes.emendaJanelaMs, quando, false);
        if (!temAgulha(sessao)) return;
        fecharCorrente(player, true);
        clipe(player, AGULHA, 0);
    }

    /**
     * Time the link opens: -1 when emenda is negative, else inicio + emenda/vel with vel at least
     * 0.1 and non-positive vel treated as 1. inicio 1000, emenda 300, vel 1.5 give 1200; vel 0.05
     * gives 1000 + 3000.
     */
    static long abriu(long inicio, double emenda, double vel) {
        return emenda < 0.0 ? -1L : inicio
                + Math.round(emenda / Math.max(0.1, vel > 0.0 ? vel : 1.0));
    }

    /**
     * With inicio 1000, abriu 1200 and janela 250: 1400 is inside, 1451 is too late and 1100 is
     * before the link opened.
     */
    static boolean noElo(long inicio, long abriu, long agora, long janela) {
        return abriu >= 0L && agora >= inicio && agora >= abriu && agora - abriu <= janela;
    }

    // Esvazia a fila para inspecioná-la e devolve cada pedido na mesma ordem.
    private static boolean temAgulha(SessaoDivina<?> sessao) {
        boolean achou = false;
        for (SessaoDivina.PedidoGolpe pedido : sessao.tirarFila()) {
            // Matches any id containing agulha, not only an exact id.
            if (pedido.id() != null && pedido.id().contains(AGULHA)) achou = true;
            sessao.enfileirar(pedido);
        }
        return achou;
    }

    /**
     * Walks every tracked player: offline ones are removed, and for the rest the hold, the guard
     * edge and both timed modes are updated.
     */
    static void aoTique(MinecraftServer server, long agora) {
        if (DONOS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Dono>> todos = DONOS.entrySet().iterator();
        while (todos.hasNext()) {
            Map.Entry<UUID, Dono> item = todos.next();
            ServerPlayer player = server.m_6846_().m_11259_(item.getKey());
            if (player == null) {
                todos.remove();
                continue;
            }
            Dono dono = item.getValue();
            boolean ativa2 = DivinoServico.patamarAtivo(item.getKey()) == 2;
            Lutador lutador = ArmasServico.lutador(player);
            // The hold survives only while tier 2 is active and agora is before seguraAte;
            // otherwise it is cleared.
            if (dono.seguraAte > 0L) {
                if (ativa2 && agora < dono.seguraAte) segurar(lutador);
                else dono.seguraAte = 0L;
            }
            boolean guarda = player.m_21254_()
                    || (lutador != null && lutador.guardaSegura);
            // Fires only on the pass where guard turns on, inside the miss window and while ERRO
            // is open. Clearing erradoAte makes it fire once per miss, and cambaleio alternates
            // clips 0 and 1.
            if (guarda && !dono.guarda && dono.erradoAte > 0L && agora <= dono.erradoAte
                    && aberto(item.getKey(), ERRO, agora)) {
                dono.erradoAte = 0L;
                clipe(player, ERRO, dono.cambaleio++ & 1);
            }
            dono.guarda = guarda;
            Long semMaos = dono.modos.get(SEM_AS_MAOS);
            if (semMaos != null) {
                if (ativa2 && agora < semMaos) {
                    // Resends the remaining time whenever the server counter is a multiple of
                    // REENVIO.
                    if (server.m_129921_() % REENVIO == 0) {
                        enviarSemMaos(player, semMaos - agora);
                    }
                } else {
                    // Expired or tier 2 inactive: the mode is dropped and 0 is sent so the client
                    // clears it.
                    dono.modos.remove(SEM_AS_MAOS);
                    enviarSemMaos(player, 0L);
                }
            }
            Long erro = dono.modos.get(ERRO);
            // ERRO ends at its stored time or as soon as tier 2 is no longer active.
            if (erro != null && (!ativa2 || agora >= erro)) {
                dono.modos.remove(ERRO);
            }
        }
    }

    /**
     * Drops one player's state; the next dono() call starts from fresh defaults.
     */
    static void esquecer(UUID uuid) {
        DONOS.remove(uuid);
    }

    static void esquecerTodos() {
        DONOS.clear();
    }
}

/*
 * Runs the server side of a timed, instanced challenge for one player or a pair. A request is
 * checked, queued when the concurrent-run limit is reached, or started at once. Starting a run
 * charges an entry fee, builds a plan of realities, and opens an instance. After that, each run is
 * advanced on every `tique` through timed phases: lab, prototype choice, reality swap, card,
 * rooms, boss, final scene and victory or defeat. The maps `subidas` and `onde` and the list
 * `fila` are shared by every path and must stay in step. Rewards and refunds are queued on each
 * player's `Ficha` and sent later by `despacharTodos`, a weekly rollover freezes and pays the
 * ranking, and `fecharAbertasDoBoot` is meant to run at startup to refund entries from runs that
 * were still open when the server stopped.
 */
package com.dragonminez.champions.realidades.servidor;

import com.dragonminez.champions.realidades.comum.Aba;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.comum.FaseSubida;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Quadro;
import com.dragonminez.champions.realidades.comum.Resultado;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.rede.RealidadesEstadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRankS2C;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.realidades.rede.RealidadesResultadoS2C;
import com.dragonminez.champions.realidades.rede.RealidadesTelaS2C;
import com.dragonminez.champions.realidades.servidor.api.DivergenciaAjustes;
import com.dragonminez.champions.realidades.servidor.api.RealidadesConteudo;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.dragonminez.champions.realidades.servidor.api.RealidadesPrototipos;
import com.dragonminez.champions.realidades.servidor.api.RegraExecucao;
import com.dragonminez.champions.realidades.servidor.api.SalaExecucao;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Nucleo {

    /**
     * Prefix for every error key this class returns, for example ERRO + "pausa". Across the class
     * an empty string means success, so callers test `isEmpty()` instead of comparing with null.
     */
    public static final String ERRO = "realidades.erro.";

    final Ambiente amb;
    final Fichas fichas;
    final Registros reg;
    EstadoServidor estado;
    /**
     * Live weekly ranking. `virada` swaps it for a fresh instance, so code should read it through
     * this field and not keep a reference to it.
     */
    Ranking ranking;
    Ranking.Hall hall;

    /**
     * Active runs keyed by run id, kept in insertion order. Its size, compared with
     * `tetos.subidasSimultaneas`, decides between queueing a request and starting it. Entries are
     * removed only by `encerrar`.
     */
    final Map<String, Subida> subidas = new LinkedHashMap<>();
    /**
     * Maps a player to the id of their run, or to the literal "fila" while they wait in the queue.
     * A player with no entry is free to request a run. Every exit path has to remove the entry, or
     * that player stays blocked with "ja_em_subida".
     */
    final Map<UUID, String> onde = new HashMap<>();
    /**
     * FIFO queue of waiting requests. `atenderFila` takes from index 0, and `enviarFila` reports
     * index + 1 as the position shown to players.
     */
    final List<Pedido> fila = new ArrayList<>();

    /**
     * A queued or direct run request. `flags` uses the same bits as `pedirSubida`, and `criado` is
     * the epoch ms used for the queue timeout.
     */
    record Pedido(UUID lider, UUID parceiro, String rota, int flags, long criado) {}

    /**
     * Cache of each player's rift requirement value, stored as {value, expiry epoch ms} with a 60
     * s lifetime. Failed lookups are not stored, so the next call queries the economy again.
     */
    private final Map<UUID, long[]> riftCache = new HashMap<>();

    /**
     * Cache of each player's full requirement JSON, stored as {JsonObject, Long expiry}. Entries
     * live REQ_CACHE_MS, and `recarregou` clears the whole map.
     */
    private final Map<UUID, Object[]> reqCache = new HashMap<>();
    static final long REQ_CACHE_MS = 20_000;

    /**
     * Optional external check for a named fact about a player with a minimum count. A null result
     * means unknown, and the shop context also turns an absent hook or a thrown error into null.
     */
    public interface Fatos {
        Boolean fato(UUID uuid, String nome, String tipo, String fato, int min);
    }

    /**
     * Hook installed from outside. Readers copy it into a local first, so a concurrent change
     * cannot swap it out between the null check and the call.
     */
    public static volatile Fatos fatosJava;

    /**
     * Epoch ms of the next week check. It starts at 0, so the first `tique` checks at once, and
     * after that the check is throttled to every 30 s.
     */
    private long proximaSemana;
    /**
     * Epoch ms of the next delivery pass. Passes are spaced 5 s apart and the first one happens on
     * the first tick while the mode is on.
     */
    private long proximoDespacho;

    /**
     * Enemy count across all runs, checked against `tetos.inimigosModo`. `tique` rebuilds it each
     * tick from the runs' enemy sets, and `Ctx.registrarInimigo` and `Ctx.inimigoSaiu` move it up
     * and down between rebuilds.
     */
    private int inimigosModo;
    /**
     * Last switch state seen by `aplicarChave`. It starts false, so the first call with the mode
     * on still counts as a change and broadcasts the open state.
     */
    private boolean ligadoAntes;

    public Nucleo(Ambiente amb, Fichas fichas, Registros reg) {
        this.amb = amb;
        this.fichas = fichas;
        this.reg = reg;
        estado = reg.estado();
        ranking = reg.rankingVivo();
        hall = reg.hall();
    }

    static RealidadesConfig.Geral cfg() { return RealidadesConfig.geral(); }

    public boolean ativo() { return RealidadesChave.ativo(); }

    ZoneId fuso() { return Semana.fuso(cfg().fusoSemana); }

    /**
     * Week id derived from the wall clock. `semana()` prefers the stored `estado.semana`, so
     * gameplay keeps using the old week until `virada` actually runs, even after the clock has
     * moved past the boundary.
     */
    public String semanaReal() { return Semana.de(amb.epochMs(), fuso()); }

    public String semana() { return estado.semana.isEmpty() ? semanaReal() : estado.semana; }

    /**
     * Number of weeks since the configured rotation start, counted by `estado.indice`. This index
     * selects the week's rotation, which provides the divergence, the errant reality, the duo
     * route and the shop showcase.
     */
    public RotacaoSemana rotacao() {
        String s = semana();
        int n = estado.indice(RealidadesConfig.rotacao().inicio, s);
        return RotacaoSemana.de(s, n, RealidadesConfig.rotacao());
    }

    /**
     * Returns the player record after two refreshes. `f.semana(...)` rolls the per-week data when
     * the week changed, and the stored name is updated for online players whose name differs;
     * either change marks the records dirty. Boot recovery, refunds and deliveries call
     * `fichas.ficha` directly and skip both refreshes.
     */
    Ficha ficha(UUID uuid) {
        Ficha f = fichas.ficha(uuid);
        if (f.semana(semana())) fichas.sujo();
        if (amb.online(uuid)) {
            String nome = amb.nome(uuid);
            if (nome != null && !nome.isEmpty() && !nome.equals(f.nome)) {
                f.nome = nome;
                fichas.sujo();
            }
        }
        return f;
    }

    /**
     * Returns "" for a player who is free and also for one who is queued. `subidas.get("")` then
     * yields null, and callers rely on that to treat both cases as "not in a run".
     */
    public String subidaDe(UUID uuid) {
        String id = onde.get(uuid);
        return id == null || "fila".equals(id) ? "" : id;
    }

    public Subida subida(String id) { return subidas.get(id); }

    public List<Subida> subidas() { return List.copyOf(subidas.values()); }

    public int naFila() { return fila.size(); }

    public EstadoServidor estado() { return estado; }

    public Ranking ranking() { return ranking; }

    public Ranking.Hall hall() { return hall; }

    /**
     * Refunds entries left by runs that were still open when the server stopped, using the file
     * that `gravarAbertas` keeps current. Each paying player gets a queued refund and a
     * FALHA_SERVIDOR result marked unseen, and `entrou` shows that result on their next login.
     * Example: one run with two paying players returns 2 and writes one log line for that run.
     */
    public int fecharAbertasDoBoot() {
        Abertas a = reg.ler("abertas.json", Abertas.class);
        if (a == null || a.lista == null || a.lista.isEmpty()) return 0;
        int fechadas = 0;
        for (Aberta ab : a.lista) {
            if (ab == null || ab.subida == null) continue;
            // Entries whose key is not a valid UUID are skipped silently through the caught
            // IllegalArgumentException and are not counted.
            for (var e : ab.entradas.entrySet()) {
                try {
                    UUID uuid = UUID.fromString(e.getKey());
                    Ficha f = fichas.ficha(uuid);
                    // Refund strings have the form "<entry op>|fluxo:<amount>".
                    // `estornosPendentes` splits them at the first '|'. The `contains` check keeps
                    // a repeated boot from queuing the same refund twice.
                    String estorno = IdsOp.entrada(ab.subida) + "|fluxo:" + e.getValue();
                    if (!f.estornos.contains(estorno)) f.estornos.add(estorno);
                    f.ultimoResultado = resultadoJson(ab.subida, ab.rota, Resultado.FALHA_SERVIDOR, 0,
                            false, 0, 0, 3, 0, 0, "[]");
                    f.resultadoVisto = false;
                    fechadas++;
                } catch (IllegalArgumentException ignorada) {
                }
            }
            JsonObject lin = new JsonObject();
            lin.addProperty("subida", ab.subida);
            lin.addProperty("resultado", Resultado.FALHA_SERVIDOR.chave());
            lin.addProperty("estorno", IdsOp.estornoBoot(ab.subida));
            lin.addProperty("fim", amb.epochMs());
            // One run-log line per recovered run, so the run log still holds a closing record even
            // though `encerrar` never ran for it.
            reg.corrida(lin);
            RealidadesLog.aviso("subida {} estava aberta no boot: FALHA_SERVIDOR, entrada devolvida ({} jogador(es))",
                    ab.subida, ab.entradas.size());
        }
        fichas.sujo();
        // The file is emptied after processing, so a second start does not refund the same entries
        // again.
        reg.gravar("abertas.json", new Abertas());
        return fechadas;
    }

    static final class Abertas { List<Aberta> lista = new ArrayList<>(); }
    static final class Aberta {
        String subida;
        /**
         * Id of the route that was requested, not the route of the item being played when the
         * server stopped.
         */
        int rota;
        /**
         * Player UUID as a string mapped to the entry amount that player paid.
         */
        Map<String, Integer> entradas = new LinkedHashMap<>();
    }

    /**
     * Rewrites the whole recovery file from the live runs. Test runs, members who already left and
     * members who paid nothing are left out, and a run with no remaining paid entries is omitted.
     * It is called after a run starts, at the first room, when a member leaves and when a run
     * ends.
     */
    void gravarAbertas() {
        Abertas a = new Abertas();
        for (Subida s : subidas.values()) {
            if (s.teste) continue;
            Aberta ab = new Aberta();
            ab.subida = s.id;
            ab.rota = s.rotaPedida.id();
            for (Subida.Membro m : s.membros.values()) {
                if (m.ativo() && m.entradaPaga > 0) ab.entradas.put(m.uuid.toString(), m.entradaPaga);
            }
            if (!ab.entradas.isEmpty()) a.lista.add(ab);
        }
        reg.gravar("abertas.json", a);
    }

    /**
     * Follows the global on/off switch. When nothing changed it only reasserts the network flag.
     * Turning on broadcasts the open state to every online player. Turning off ends every run as
     * MODO_DESLIGADO, empties the queue and frees the queued players in `onde`.
     */
    public void aplicarChave() {
        boolean ligada = ativo();
        if (ligada == ligadoAntes) {
            RealidadesRede.definirLigada(ligada);
            return;
        }
        ligadoAntes = ligada;
        long agora = amb.epochMs();
        if (ligada) {
            RealidadesRede.definirLigada(true);
            for (UUID uuid : amb.todosOnline()) amb.enviar(uuid, RealidadesEstadoS2C.fora(true, agora));
            return;
        }
        // A copy is needed because `fim` reaches `encerrar`, which removes the run from `subidas`
        // while this loop is still walking it.
        for (Subida s : List.copyOf(subidas.values())) fim(s, Resultado.MODO_DESLIGADO);
        RealidadesRede.definirLigada(false);
        for (Pedido p : fila) {
            onde.remove(p.lider());
            if (p.parceiro() != null) onde.remove(p.parceiro());
        }
        fila.clear();
        // `enviarSempre` is used for the final closed notice because the network flag was already
        // set to off on the lines above.
        for (UUID uuid : amb.todosOnline()) amb.enviarSempre(uuid, RealidadesEstadoS2C.fora(false, agora));
    }

    /**
     * Main loop. The week check runs even while the mode is off, and everything else runs only
     * while it is on. Each run is stepped inside its own try, so an exception closes only that
     * run, as FALHA_SERVIDOR, and the other runs still advance in the same tick. The queue is
     * served afterwards, and deliveries go out at most every 5 s.
     */
    public void tique() {
        long relogio = amb.relogioMs();
        long agora = amb.epochMs();
        if (agora >= proximaSemana) {
            proximaSemana = agora + 30_000;
            conferirSemana();
        }
        if (!ativo()) return;
        // Rebuilding the count from scratch each tick means a missed `inimigoSaiu` can skew the
        // total for at most one tick.
        inimigosModo = 0;
        for (Subida s : subidas.values()) inimigosModo += s.inimigos.size();
        for (Subida s : List.copyOf(subidas.values())) {
            // Per-tick spawn counter, checked by `Ctx.podeNascerInimigo` against
            // `tetos.rajadaNpc`, so it limits how many enemies a run can add in a single tick.
            s.rajada = 0;
            try {
                passo(s, relogio, agora);
            } catch (RuntimeException e) {
                RealidadesLog.erro("subida " + s.id + ": erro no passo (fecha como FALHA_SERVIDOR)", e);
                fim(s, Resultado.FALHA_SERVIDOR);
            }
        }
        if (!fila.isEmpty()) atenderFila(agora);
        if (agora >= proximoDespacho) {
            proximoDespacho = agora + 5_000;
            despacharTodos();
        }
    }

    /**
     * Validates and places a run request. Cheap state checks come first: mode on, not paused,
     * agenda closed, player not already busy. Then the route and flags are parsed, the partner is
     * resolved and each member is checked for entry. The request is queued when the run limit is
     * reached and started otherwise. It returns "" both when queued and when started, or an error
     * key.
     */
    public String pedirSubida(UUID uuid, String rotaTexto, int flags) {
        if (!ativo()) return ERRO + "desligado";
        if (estado.pausa) return ERRO + "pausa";
        if (cfg().fechaComAgenda && !amb.agenda().isEmpty()) return ERRO + "agenda";
        if (onde.containsKey(uuid)) return ERRO + "ja_em_subida";

        boolean maratona = "maratona".equals(rotaTexto);
        // "maratona" is not a route key. It plays as MAQUINA with the marathon flag set, and any
        // other unknown text is rejected as ERRO + "rota".
        Rota rota = maratona ? Rota.MAQUINA : Rota.porChave(rotaTexto);
        if (rota == null) return ERRO + "rota";
        // bit 1: dupla, bit 2: atalho
        boolean dupla = (flags & 1) != 0;
        boolean atalho = (flags & 2) != 0;
        if (atalho && maratona) return ERRO + "atalho";

        UUID parceiro = null;
        if (dupla) {
            parceiro = amb.parceiro(uuid);
            if (parceiro == null || !amb.online(parceiro)) return ERRO + "dupla_sem_parceiro";
            if (onde.containsKey(parceiro)) return ERRO + "dupla_parceiro_ocupado";
        }

        // The economy check comes after argument validation, so malformed requests get their
        // specific error even while the economy is down.
        if (!Economia.registrada()) return ERRO + "economia";

        // The leader is checked first, so when both members fail the leader's own error is the one
        // returned. A partner failure gets the "_parceiro" suffix, for example ERRO +
        // "recarga_parceiro".
        for (UUID membro : parceiro == null ? List.of(uuid) : List.of(uuid, parceiro)) {
            String erro = podeEntrar(membro, rota, maratona, atalho);
            if (!erro.isEmpty()) return membro.equals(uuid) ? erro : erro + "_parceiro";
        }

        // The route is stored as text, "maratona" or a route key, and `iniciar` parses it again.
        // This keeps direct starts and queued starts on the same path.
        Pedido p = new Pedido(uuid, parceiro, maratona ? "maratona" : rota.chave(), flags, amb.epochMs());

        // At the limit the request is queued. Both players are marked "fila" so they cannot
        // request again, and every queued player receives their position.
        if (subidas.size() >= cfg().tetos.subidasSimultaneas) {
            if (fila.size() >= cfg().tetos.fila) return ERRO + "fila_cheia";
            fila.add(p);
            onde.put(uuid, "fila");
            if (parceiro != null) onde.put(parceiro, "fila");
            enviarFila();
            return "";
        }
        return iniciar(p, false, "");
    }

    /**
     * Returns "" when the player may enter, otherwise an error key. A marathon must pass for all
     * four routes. Unlock is first tried without the rift value (-1), and the economy is queried
     * only when that first try fails; a rift below 0 means the economy could not answer. The
     * shortcut check uses `rota`, and the marathon-with-shortcut combination was already rejected
     * by the caller.
     */
    String podeEntrar(UUID uuid, Rota rota, boolean maratona, boolean atalho) {
        Ficha f = ficha(uuid);
        if (f.recargaAte > amb.epochMs()) return ERRO + "recarga";

        List<Rota> rotas = maratona ? List.of(Rota.MAQUINA, Rota.MAGIA, Rota.PODER, Rota.VERDADEIRO) : List.of(rota);
        for (Rota r : rotas) {
            if (!Contas.aberta(r, cfg())) return ERRO + "em_breve";
        }
        for (Rota r : rotas) {
            if (Contas.liberada(r, f, -1, cfg())) continue;
            int rift = rift(uuid);
            if (rift < 0) return ERRO + "economia";
            if (!Contas.liberada(r, f, rift, cfg())) return ERRO + "bloqueada";
        }
        if (atalho && !Contas.atalhoPermitido(rota, f, cfg())) return ERRO + "atalho";
        return "";
    }

    /**
     * Returns the player's rift requirement from the economy, cached 60 s. It returns -1 when the
     * answer is missing, lacks "rift" or is not a number, and that failure is not cached.
     */
    int rift(UUID uuid) {
        long agora = amb.epochMs();
        long[] c = riftCache.get(uuid);
        if (c != null && c[1] > agora) return (int) c[0];
        JsonObject r = Economia.requisito(amb.nome(uuid));
        if (r == null || !r.has("rift")) return -1;
        int rift;
        try {
            rift = r.get("rift").getAsInt();
        } catch (RuntimeException e) {
            return -1;
        }
        riftCache.put(uuid, new long[]{rift, agora + 60_000});
        return rift;
    }

    /**
     * Starts queued requests from the head while capacity allows. Players are removed from `onde`
     * before any check, so a discarded request does not leave them blocked. Requests whose players
     * went offline are dropped, and so are those older than `filaTimeoutMs`; example: with 60000
     * ms, a request created at 0 and reached at 70000 is skipped without a message. Start errors
     * are messaged to the leader. The later `removeIf` drops waiting requests whose players went
     * offline, and positions are sent again.
     */
    void atenderFila(long agora) {
        while (!fila.isEmpty() && subidas.size() < cfg().tetos.subidasSimultaneas) {
            Pedido p = fila.remove(0);
            onde.remove(p.lider());
            if (p.parceiro() != null) onde.remove(p.parceiro());
            if (!amb.online(p.lider()) || (p.parceiro() != null && !amb.online(p.parceiro()))) continue;
            // Expiry is checked only when a request reaches the head. Waiting requests behind it
            // are dropped by the `removeIf` below only when a player goes offline, not for age.
            if (agora - p.criado() > cfg().tempos.filaTimeoutMs) continue;
            String erro = iniciar(p, false, "");
            if (!erro.isEmpty()) amb.mensagem(p.lider(), erro);
        }
        fila.removeIf(p -> {
            boolean perdido = !amb.online(p.lider()) || (p.parceiro() != null && !amb.online(p.parceiro()));
            if (perdido) {
                onde.remove(p.lider());
                if (p.parceiro() != null) onde.remove(p.parceiro());
            }
            return perdido;
        });
        enviarFila();
    }

    /**
     * Sends each queued player a FILA state with their 1-based position, so the head request shows
     * 1. The route id falls back to 0 when the stored key does not parse as a route. Both members
     * of a duo request get the same position.
     */
    void enviarFila() {
        long agora = amb.epochMs();
        for (int i = 0; i < fila.size(); i++) {
            Pedido p = fila.get(i);
            for (UUID u : p.parceiro() == null ? List.of(p.lider()) : List.of(p.lider(), p.parceiro())) {
                amb.enviar(u, new RealidadesEstadoS2C(1, true, agora, FaseSubida.FILA.id(),
                        "", Rota.porChave(p.rota()) == null ? 0 : Rota.porChave(p.rota()).id(),
                        0, "", 0, 0, 0, 0, false, -1, 0, 0, 0, "", -1, 0, List.of(), 0, "", i + 1, List.of()));
            }
        }
    }

    String iniciar(Pedido p, boolean teste, String unicaRealidade) {
        return iniciar(p, teste, unicaRealidade, null);
    }

    /**
     * Builds and opens a run. Test runs skip the fee and the cooldown. The plan is either one
     * named reality (tests) or the week's plan. Then come a fresh id, the divergence settings,
     * members with lives, fee collection with rollback, registration, instance creation, the
     * persisted recovery record, the cooldown, the initial prototype flag, teleports into the lab,
     * and the LABORATORIO phase with its entry scene.
     */
    String iniciar(Pedido p, boolean teste, String unicaRealidade, String forcarDiverg) {
        boolean maratona = "maratona".equals(p.rota());
        Rota rota = maratona ? Rota.MAQUINA : Rota.porChave(p.rota());
        boolean atalho = (p.flags() & 2) != 0;
        RotacaoSemana semana = rotacao();
        RealidadesConteudo conteudo = RealidadesModulos.conteudo();

        List<Plano.Item> plano;
        if (!unicaRealidade.isEmpty()) {
            if (!conteudo.existe(unicaRealidade)) return ERRO + "rota";
            // Single-reality tests treat ids starting with "final_", and "nexo_negro", as finals
            // at position 5. Everything else goes at position 1, and ids starting with "errante_"
            // are marked errant.
            boolean ehFinal = unicaRealidade.startsWith("final_") || "nexo_negro".equals(unicaRealidade);
            plano = List.of(new Plano.Item(unicaRealidade, rota, ehFinal ? 5 : 1, 1,
                    unicaRealidade.startsWith("errante_")));
        } else {
            plano = Plano.de(rota, maratona, atalho, cfg().laboratorio.atalhoPosicao, semana, conteudo);
        }
        if (plano.isEmpty()) return ERRO + "rota";

        String id;
        // New ids are drawn until one is not already used by a live run.
        do { id = IdsOp.novaSubida(); } while (subidas.containsKey(id));

        // A forced divergence from `testeDivergencia` overrides the week's divergence. An empty
        // divergence means no adjustments, and a null answer from the rules module is treated the
        // same way.
        String divergencia = forcarDiverg != null ? forcarDiverg : semana.divergencia();
        DivergenciaAjustes ajustes = divergencia.isEmpty() ? DivergenciaAjustes.NENHUM
                : RealidadesModulos.regras().ajustes(divergencia);
        if (ajustes == null) ajustes = DivergenciaAjustes.NENHUM;
        Subida s = new Subida(id, rota, maratona, p.parceiro() != null, atalho, teste,
                semana(), divergencia, ajustes, plano, amb.epochMs(), amb.relogioMs());

        List<UUID> membros = p.parceiro() == null ? List.of(p.lider()) : List.of(p.lider(), p.parceiro());
        int entrada = teste ? 0 : Contas.custo(maratona ? "maratona" : rota.chave(), atalho, cfg());
        for (UUID uuid : membros) {
            Ficha f = ficha(uuid);
            Subida.Membro m = new Subida.Membro(uuid, amb.nome(uuid));
            // Lives come from the lab level and the divergence adjustments, and the current value
            // starts equal to the maximum.
            m.vidas = m.vidasMax = Contas.vidas(f.lab.nivel, cfg(), ajustes);
            m.ip = amb.ip(uuid);
            // Members at lab level 3 or higher get one card reroll in prototype choices.
            m.trocas = f.lab.nivel >= 3 ? 1 : 0;
            s.membros.put(uuid, m);
        }

        // The fee is charged member by member. When a charge is not PAGO, every member already
        // charged is refunded; refunds that fail are queued as pending refunds for later. The run
        // has not been registered yet, so returning the error leaves nothing else to undo. The
        // member whose charge failed never had `entradaPaga` set, so no refund is attempted for
        // them.
        if (entrada > 0) {
            String oe = IdsOp.entrada(id);
            for (Subida.Membro m : s.membros.values()) {
                Economia.Cobranca r = Economia.cobrar(m.nome, oe, "fluxo:" + entrada);
                if (r != Economia.Cobranca.PAGO) {
                    // devolve o que já foi cobrado dos outros membros
                    for (Subida.Membro outro : s.membros.values()) {
                        if (outro.entradaPaga > 0 && !Economia.reembolsar(outro.nome, oe, "fluxo:" + outro.entradaPaga)) {
                            Ficha fo = fichas.ficha(outro.uuid);
                            String estorno = oe + "|fluxo:" + outro.entradaPaga;
                            if (!fo.estornos.contains(estorno)) fo.estornos.add(estorno);
                            fichas.sujo();
                        }
                    }
                    // RECUSADO maps to the "fluxo" error (payment declined), and any other
                    // non-PAGO result maps to the economy error. A partner who failed is messaged
                    // directly, and the leader receives the key with "_parceiro".
                    String erro = r == Economia.Cobranca.RECUSADO ? ERRO + "fluxo" : ERRO + "economia";
                    if (!m.uuid.equals(p.lider())) amb.mensagem(m.uuid, erro);
                    return m.uuid.equals(p.lider()) ? erro : erro + "_parceiro";
                }
                m.entradaPaga = entrada;
            }
        }

        // The run is registered before the instance is created, so a failed creation can go
        // through `fim` and the normal end path, which also releases the `onde` entries.
        subidas.put(id, s);
        for (UUID uuid : membros) onde.put(uuid, id);

        if (!amb.criarInstancia(s)) {
            RealidadesLog.aviso("subida {}: a instância não abriu; devolvendo", id);
            fim(s, Resultado.FALHA_SERVIDOR);
            return ERRO + "instancia";
        }
        // The recovery record is written only once the instance exists and the fees are held.
        gravarAbertas();

        long agora = amb.epochMs();
        for (Subida.Membro m : s.membros.values()) {
            Ficha f = ficha(m.uuid);
            // The entry cooldown starts now. Example: `recargaEntradaS` = 300 gives `recargaAte` =
            // agora + 300000, and `podeEntrar` refuses with "recarga" until then.
            if (!teste) f.recargaAte = agora + cfg().recargaEntradaS * 1000L;
        }
        fichas.sujo();

        // A member gets an initial prototype choice at `prototipoInicialNivel` or above, or in a
        // plan made of a single VERDADEIRO item. If any member qualifies, the flag in `dados`
        // makes the LABORATORIO phase open an initial nexus instead of going straight to the first
        // reality.
        boolean inicial = false;
        for (Subida.Membro m : s.membros.values()) {
            m.inicial = ficha(m.uuid).lab.nivel >= cfg().laboratorio.prototipoInicialNivel
                    || (plano.size() == 1 && plano.get(0).rota() == Rota.VERDADEIRO);
            inicial |= m.inicial;
        }
        s.dados.put("rl1.escolhaInicial", inicial);

        // The scene length is the longest among the members' preferences. Only online members are
        // teleported into the lab, and each one takes the next slot index.
        int cena = duracaoCena(s);
        int pos = 0;
        for (Subida.Membro m : s.membros.values()) {
            if (m.online) amb.levarLab(s, m.uuid, pos++);
        }
        double[] centro = amb.origem("lab_nexo");

        // The lab phase lasts the scene plus `folgaCenaMs`. Example: an 8000 ms scene with 1000 ms
        // slack ends the phase after 9000 ms, unless every online member is ready sooner.
        irPara(s, FaseSubida.LABORATORIO, Math.max(0, cena) + cfg().tempos.folgaCenaMs);
        fx(s, null, new RealidadesFxS2C(FxTipo.CENA_ENTRADA, s.chaveRota(), agora, cena,
                centro[0], centro[1], centro[2], 0, "{\"lab\":\"lab_nexo\"}"));

        for (Subida.Membro m : s.membros.values()) {
            amb.aviso("realidades.subida.inicio", m.uuid, m.nome, "subida", id, "rota", s.chaveRota(),
                    "realidade", plano.get(0).id(), "dupla", s.dupla, "teste", teste);
        }
        RealidadesLog.info("subida {} começou: {} {} {}", id, s.chaveRota(), s.dupla ? "dupla" : "solo",
                teste ? "(teste)" : "");
        return "";
    }

    /**
     * True only when every member prefers "curta" or "desligada". A run with no members returns
     * false.
     */
    boolean cenaCurta(Subida s) {
        for (Subida.Membro m : s.membros.values()) {
            String pref = ficha(m.uuid).preferencias.getOrDefault("cena", "");
            if (!"curta".equals(pref) && !"desligada".equals(pref)) return false;
        }
        return !s.membros.isEmpty();
    }

    /**
     * Length of the victory scene after a final. When every member asked for short scenes it is
     * `finalCenaMs`, otherwise each route has its own length.
     */
    int janelaFinal(Subida s, Plano.Item item) {
        if (cenaCurta(s)) return cfg().tempos.finalCenaMs;
        return switch (item.rota()) {
            case MAQUINA -> cfg().tempos.finalMaquinaMs;
            case MAGIA -> cfg().tempos.finalMagiaMs;
            case PODER -> cfg().tempos.finalPoderMs;
            case VERDADEIRO -> cfg().tempos.verdadeiroMs;
            default -> cfg().tempos.finalCenaMs;
        };
    }

    /**
     * Entry scene length, taken as the maximum over members. "desligada" gives 0, "curta" and
     * "completa" choose their configured length, and with no preference `cenaEntradaPadrao`
     * "completa_1a_vez" gives the full scene only to a player with no first clears yet. Example:
     * one member "desligada" and one default veteran with `cenaCurtaMs` 4000 gives 4000.
     */
    int duracaoCena(Subida s) {
        int ms = 0;
        for (Subida.Membro m : s.membros.values()) {
            Ficha f = ficha(m.uuid);
            int mine;
            String pref = f.preferencias.getOrDefault("cena", "");
            if ("desligada".equals(pref)) {
                mine = 0;
            } else if ("curta".equals(pref)) {
                mine = cfg().tempos.cenaCurtaMs;
            } else if ("completa".equals(pref)) {
                mine = cfg().tempos.cenaCompletaMs;
            } else {
                mine = "completa_1a_vez".equals(cfg().cenaEntradaPadrao) && f.primeiras.isEmpty()
                        ? cfg().tempos.cenaCompletaMs : cfg().tempos.cenaCurtaMs;
            }
            ms = Math.max(ms, mine);
        }
        return ms;
    }

    /**
     * Central phase change. The deadline is relative to the monotonic clock and 0 means no
     * deadline. Every member's ready mark is cleared, the run is marked changed, the music follows
     * the phase, and the reality rule is told about pausing only when the clock-stopped state
     * actually flips.
     */
    void irPara(Subida s, FaseSubida fase, long tempoMs) {
        boolean pausaAntes = s.fase.relogioParado();
        s.fase = fase;
        s.faseFim = tempoMs > 0 ? amb.relogioMs() + tempoMs : 0;
        for (Subida.Membro m : s.membros.values()) m.pronto = false;
        s.mudou = true;
        musicaDaFase(s, fase);
        if (pausaAntes != fase.relogioParado()) {
            try { s.regra.pausa(fase.relogioParado()); }
            catch (RuntimeException e) { RealidadesLog.aviso("regra {}: pausa falhou: {}", s.regraId, e.toString()); }
        }
    }

    /**
     * Music track for a phase. null means keep the current track, and "" is a distinct value that
     * is stored and sent like any other. Example: a MAGIA final gives "final_" plus the MAGIA key,
     * and a VERDADEIRO item always gives "verdadeiro".
     */
    static String faixaDaFase(Subida s, FaseSubida fase) {
        return switch (fase) {
            case NEXO -> "lab";
            case TROCA, CARTAO, SALA, CHEFE_ENTRADA, CHEFE, QUEDA -> {
                Plano.Item item = s.item();
                yield item == null ? null
                        : item.rota() == Rota.VERDADEIRO ? "verdadeiro"
                                : (item.ehFinal() ? "final_" : "rota_") + item.rota().chave();
            }
            case FINAL_CENA, VITORIA, DERROTA, SAIDA -> "";
            default -> null;
        };
    }

    private void musicaDaFase(Subida s, FaseSubida fase) {
        String faixa = faixaDaFase(s, fase);
        // The track is sent only when it changes, so repeated phase changes inside one reality do
        // not restart it.
        if (faixa == null || faixa.equals(s.musica)) return;
        s.musica = faixa;
        try { amb.musica(s, faixa); }
        catch (RuntimeException e) { RealidadesLog.aviso("música {}: {}", faixa, e.toString()); }
    }

    /**
     * A deadline of 0 never expires, so untimed phases such as SALA and CHEFE wait for their own
     * events.
     */
    boolean prazo(Subida s, long relogio) { return s.faseFim > 0 && relogio >= s.faseFim; }

    /**
     * Counts only active, online members. It returns false when none count, so a run cannot
     * advance because nobody is there to be ready.
     */
    boolean todosProntos(Subida s) {
        boolean algum = false;
        for (Subida.Membro m : s.membros.values()) {
            if (!m.ativo() || !m.online) continue;
            algum = true;
            if (!m.pronto) return false;
        }
        return algum;
    }

    /**
     * Per-tick state machine for one run. Play time accumulates only while the phase clock runs,
     * and TPS is sampled every tick for the run log. VITORIA and DEFEAT only wait for their
     * deadline and then end the run. Otherwise the code expires disconnects, ends the run when
     * nobody is left, holds the run in RECONECTANDO while all active members are offline, then
     * dispatches on the phase, ticks the divergence and prototype modules, and sends state.
     */
    void passo(Subida s, long relogio, long agora) {
        if (s.encerrada) return;
        // Clamped at 0 so a monotonic clock that jumps backwards cannot subtract play time.
        long dt = Math.max(0, relogio - s.ultimoRelogio);
        s.ultimoRelogio = relogio;
        if (!s.fase.relogioParado()) s.tempoMs += dt;
        s.somaTps += amb.tps();
        s.amostrasTps++;

        if (s.fase == FaseSubida.VITORIA || s.fase == FaseSubida.DERROTA) {
            if (prazo(s, relogio)) { encerrar(s); return; }
            if (s.mudou || agora >= s.proximoEstado) { enviarEstado(s, agora); s.mudou = false; s.proximoEstado = agora + 1000; }
            return;
        }

        for (Subida.Membro m : s.membros.values()) {
            if (!m.ativo() || m.online) continue;
            // An offline member leaves with DESCONECTOU once `reconexaoS` seconds have passed
            // since they disconnected.
            if (agora - m.desconectadoEm > cfg().reconexaoS * 1000L) sairMembro(s, m, Resultado.DESCONECTOU);
        }
        if (s.encerrada) return;
        // When every member has left, the result is the one already recorded, or DESISTIU when
        // none was recorded.
        if (s.ativos().isEmpty()) { fim(s, s.resultado == null ? Resultado.DESISTIU : s.resultado); return; }
        boolean algumOnline = false;
        for (Subida.Membro m : s.ativos()) algumOnline |= m.online;
        if (!algumOnline) {
            // The current phase is saved so it can be restored when someone returns. Leaving early
            // here freezes the deadlines and skips the module ticks while nobody is online.
            if (s.fase != FaseSubida.RECONECTANDO) {
                s.faseAntes = s.fase;
                s.fase = FaseSubida.RECONECTANDO;
                s.mudou = true;
            }
            return;
        }
        if (s.fase == FaseSubida.RECONECTANDO) {
            s.fase = s.faseAntes;
            s.mudou = true;
            // A restored timed phase gets a fresh 1.5 s, whatever time it had left. Example: a
            // TROCA phase that had 4 s left resumes and ends 1500 ms later.
            if (s.faseFim > 0) s.faseFim = relogio + 1500;
        }

        switch (s.fase) {
            case NEXO -> {
                if (prazo(s, relogio) || todosEscolheram(s)) fecharNexo(s);
            }
            case TROCA -> {
                if (prazo(s, relogio)) irPara(s, FaseSubida.CARTAO, cfg().tempos.cartaoMs);
            }
            case CARTAO -> {
                if (prazo(s, relogio) || todosProntos(s)) comecarSala(s, 1);
            }
            case SALA, CHEFE_ENTRADA, CHEFE -> tiqueSala(s, relogio);
            case FINAL_CENA -> {
                if (prazo(s, relogio) || todosProntos(s)) depoisDoFinal(s);
            }
            case LABORATORIO -> {
                if (prazo(s, relogio) || todosProntos(s)) {
                    // The flag set in `iniciar` selects between an initial prototype choice and
                    // going straight to the first reality.
                    if (Boolean.TRUE.equals(s.dados.get("rl1.escolhaInicial"))) abrirNexo(s, true);
                    else proximaRealidade(s);
                }
            }
            default -> {}
        }
        // The transitions above may have ended the run, and an ended run must not tick its modules
        // or send state.
        if (s.encerrada) return;

        try { s.regraDivergencia.tique(relogio); }
        catch (RuntimeException e) { RealidadesLog.aviso("divergência {}: {}", s.divergencia, e.toString()); }

        if (s.fase == FaseSubida.SALA || s.fase == FaseSubida.CHEFE) {
            try { RealidadesModulos.prototipos().tique(contexto(s), relogio); }
            catch (RuntimeException e) { RealidadesLog.aviso("protótipos: {}", e.toString()); }
        }

        // State is sent immediately after a change, and otherwise as a heartbeat at most once per
        // second.
        if (s.mudou || agora >= s.proximoEstado) {
            enviarEstado(s, agora);
            s.mudou = false;
            s.proximoEstado = agora + 1000;
        }
    }

    /**
     * Moves to the next plan item. It closes the current reality, advances the index, and wins the
     * run when the plan is exhausted. Rooms are planned with a Random seeded by the run seed and
     * index, so the same seed reproduces the layout; example: seed 7 at index 2 gives 7*31+2 =
     * 219. An empty plan falls back to a single boss room. Per-reality counters reset, players are
     * moved in, the rule is bound with NADA as fallback, and the TROCA phase begins.
     */
    void proximaRealidade(Subida s) {
        encerrarRealidade(s);
        s.indice++;
        Plano.Item item = s.item();
        if (item == null) { vitoria(s); return; }

        SubidaContexto ctx = contexto(s);
        s.salas = new ArrayList<>(RealidadesModulos.salas().planejar(ctx, item.id(),
                new Random(s.semente * 31L + s.indice)));
        if (s.salas.isEmpty()) s.salas = new ArrayList<>(List.<TipoSala>of(TipoSala.CHEFE));
        s.sala = 0;
        s.instavel = false;
        s.pularProxima = false;
        s.extrasRealidade = 0;
        s.cofreRealidade = 0;
        // Start of this reality in run time, used by `tiqueSala` for the divergence's per-reality
        // time limit.
        s.realidadeInicioMs = s.tempoMs;

        s.regraId = RealidadesModulos.conteudo().regra(item.id());
        s.regraMedidor = -1;
        s.regraProxima = 0;

        // Players are moved into the reality before its rule is bound.
        for (Subida.Membro m : s.ativos()) if (m.online) amb.levar(s, m.uuid);

        try {
            s.regra = s.regraId.isEmpty() ? RegraExecucao.NADA
                    : RealidadesModulos.regras().ligar(ctx, s.regraId);
        } catch (RuntimeException e) {
            RealidadesLog.aviso("regra {} não ligou: {}", s.regraId, e.toString());
            s.regra = RegraExecucao.NADA;
        }
        if (s.regra == null) s.regra = RegraExecucao.NADA;
        // Every rule used is recorded for the run log.
        if (!s.regraId.isEmpty()) s.regrasUsadas.add(s.regraId);

        // a regra da divergência vale a subida inteira: liga só na primeira realidade
        if (s.indice == 0 && !s.divergencia.isEmpty()) {
            try { s.regraDivergencia = RealidadesModulos.regras().ligarDivergencia(ctx, s.divergencia); }
            catch (RuntimeException e) { s.regraDivergencia = RegraExecucao.NADA; }
            if (s.regraDivergencia == null) s.regraDivergencia = RegraExecucao.NADA;
        }

        irPara(s, FaseSubida.TROCA, cfg().tempos.trocaMs);
        long agora = amb.epochMs();
        // The shatter effect covers the TROCA phase, and the card effect is scheduled to start
        // when TROCA ends and to last `cartaoMs`, matching the CARTAO phase that follows.
        fx(s, null, new RealidadesFxS2C(FxTipo.ESTILHACO, item.id(), agora, cfg().tempos.trocaMs, 0, 0, 0, 0, ""));
        JsonObject carta = new JsonObject();
        carta.addProperty("pos", item.pos());
        carta.addProperty("rota", item.rota().chave());
        carta.addProperty("regra", s.regraId);
        carta.addProperty("chefe", RealidadesModulos.conteudo().chefe(item.id()));
        carta.addProperty("errante", item.errante());
        if (!s.divergencia.isEmpty()) carta.addProperty("divergencia", s.divergencia);
        fx(s, null, new RealidadesFxS2C(FxTipo.CARTAO_REALIDADE, item.id(), agora + cfg().tempos.trocaMs,
                cfg().tempos.cartaoMs, 0, 0, 0, 0, carta.toString()));
    }

    /**
     * Starts room `numero`, counting from 1. The previous room is closed first, and a number past
     * the end counts as clearing the reality. A timing row {reality number, reality id, room type,
     * run time} is appended for the run log. Boss rooms first play an entrance; it uses
     * `finalEntradaMs` for a non-VERDADEIRO final unless every member wants short scenes, and
     * `chefeEntradaMs` otherwise.
     */
    void comecarSala(Subida s, int numero) {
        if (s.salaAtual != null) {
            try { s.salaAtual.encerrar(); } catch (RuntimeException ignorada) {}
        }
        s.salaAtual = null;
        if (numero > s.salas.size()) { realidadeVencida(s); return; }
        s.sala = numero;
        s.portaFeita = false;
        TipoSala tipo = s.salas.get(numero - 1);
        // Set whenever room 1 of a reality starts. `saiu` and the DESISTIR action read it to
        // decide between granting reconnect grace and counting the exit as an early quit.
        if (numero == 1) s.primeiraSala = true;

        // Both the rule hook and room creation are guarded. If creation fails, `salaAtual` stays
        // null and `tiqueSala` moves on to the next room on the following tick.
        try { s.regra.salaMudou(tipo, numero); } catch (RuntimeException ignorada) {}
        try {
            s.salaAtual = RealidadesModulos.salas().iniciar(contexto(s), tipo, numero);
        } catch (RuntimeException e) {
            RealidadesLog.aviso("sala {} ({}) não começou: {}", numero, tipo, e.toString());
            s.salaAtual = null;
        }
        s.tempos.add(new Object[]{s.indice + 1, s.item().id(), tipo.chave(), s.tempoMs});
        if (tipo == TipoSala.CHEFE) {
            Plano.Item item = s.item();
            boolean isFinal = item.ehFinal();
            int duracao = isFinal && item.rota() != Rota.VERDADEIRO && !cenaCurta(s)
                    ? cfg().tempos.finalEntradaMs : cfg().tempos.chefeEntradaMs;
            irPara(s, FaseSubida.CHEFE_ENTRADA, duracao);
            fx(s, null, new RealidadesFxS2C(isFinal ? FxTipo.FINAL_ENTRADA : FxTipo.CHEFE_ENTRADA,
                    RealidadesModulos.conteudo().chefe(item.id()), amb.epochMs(), duracao, 0, 0, 0, 0, ""));
        } else {
            irPara(s, FaseSubida.SALA, 0);
        }
        // The recovery record is rewritten when a reality's first room starts.
        if (s.primeiraSala && numero == 1) gravarAbertas();
    }

    /**
     * Ticks the room phases. The boss entrance ends when its deadline passed and the room reports
     * the boss ready, or when there is no room. Then come the rule tick and the per-reality time
     * limit. A missing room skips ahead to the next one. The room's state decides what follows:
     * ANDANDO keeps going, a VENCIDA room gives XP, and any finished boss room, won or failed,
     * clears the reality.
     */
    void tiqueSala(Subida s, long relogio) {
        SalaExecucao sala = s.salaAtual;
        if (s.fase == FaseSubida.CHEFE_ENTRADA && prazo(s, relogio)
                && (sala == null || sala.chefeProntoParaLutar())) {
            irPara(s, FaseSubida.CHEFE, 0);
            if (sala != null) {
                try { sala.entradaAcabou(); }
                catch (RuntimeException e) { RealidadesLog.aviso("[Realidades] fim da entrada do chefe: {}", e.toString()); }
            }
        }

        try { s.regra.tique(relogio); }
        catch (RuntimeException e) { RealidadesLog.aviso("regra {}: {}", s.regraId, e.toString()); }

        long limite = s.ajustes.limiteRealidadeMs();
        // Example: limit 600000 ms with the reality started at run time 100000; at 700001 every
        // online active member takes a forced fall and the window restarts from now.
        if (limite > 0 && s.tempoMs - s.realidadeInicioMs > limite) {
            s.realidadeInicioMs = s.tempoMs;
            for (Subida.Membro m : s.ativos()) if (m.online) queda(s, m, "contra_relogio", true);
            if (s.encerrada) return;
        }

        if (sala == null) { comecarSala(s, s.sala + 1); return; }
        try { sala.tique(relogio); }
        catch (RuntimeException e) { RealidadesLog.aviso("sala {}: {}", s.sala, e.toString()); }
        if (s.fase == FaseSubida.CHEFE_ENTRADA) return;

        SalaExecucao.Estado estado;
        // A room that throws while reporting its state is treated as FALHOU, so it ends instead of
        // repeating the error every tick.
        try { estado = sala.estado(); }
        catch (RuntimeException e) { estado = SalaExecucao.Estado.FALHOU; }
        // An admin force-win applies only to a room still running and is cleared every tick, so it
        // acts at most once.
        if (s.devVencer && estado == SalaExecucao.Estado.ANDANDO) estado = SalaExecucao.Estado.VENCIDA;
        s.devVencer = false;
        if (estado == SalaExecucao.Estado.ANDANDO) return;

        boolean pular = false;
        try { pular = sala.pularProxima(); } catch (RuntimeException ignorada) {}
        TipoSala tipo = s.salas.get(s.sala - 1);

        if (estado == SalaExecucao.Estado.VENCIDA) xpSala(s);

        if (tipo == TipoSala.CHEFE) {
            String motivo = "";
            try { motivo = sala.motivoFim(); } catch (RuntimeException ignorada) {}
            RealidadesLog.info("[Realidades] subida {}: sala do chefe acabou {} ({}) -> realidade vencida",
                    s.id, estado, motivo.isEmpty() ? "?" : motivo);
            comecarSala(s, s.salas.size() + 1);
            return;
        }
        int prox = s.sala + 1;
        // With skip set, the next room is skipped unless it is the boss. Example: rooms
        // [CONFRONTO, ENCRUZILHADA, CONFRONTO, CHEFE] with a skip at room 2 go to room 4, and a
        // skip at room 3 still goes to room 4.
        if (pular && prox <= s.salas.size() && s.salas.get(prox - 1) != TipoSala.CHEFE) prox++;
        comecarSala(s, prox);
    }

    /**
     * Room XP goes to each active member. Test runs get none.
     */
    void xpSala(Subida s) {
        if (s.teste) return;
        for (Subida.Membro m : s.ativos())
            xp(m.uuid, cfg().laboratorio.xp.sala);
    }

    /**
     * Scores a cleared reality: 100 points, or 300 for a final. Members are notified and rewards
     * are paid. A final then plays its victory effects and enters FINAL_CENA, while any other
     * reality plays the boss fall and opens the prototype choice for the next one.
     */
    void realidadeVencida(Subida s) {
        Plano.Item item = s.item();
        s.realidadesVencidas++;
        s.pontos += item.ehFinal() ? 300 : 100;

        for (Subida.Membro m : s.ativos()) {
            amb.aviso(item.ehFinal()
                            ? item.rota() == Rota.VERDADEIRO ? "realidades.verdadeiro.vencido" : "realidades.final.vencido"
                            : "realidades.realidade.vencida",
                    m.uuid, m.nome, "subida", s.id, "rota", item.rota().chave(),
                    item.ehFinal() ? "final" : "realidade", item.id(), "pos", item.pos());
        }

        pagarRealidade(s, item);

        if (item.ehFinal()) {
            s.finaisVencidos++;
            int cena = janelaFinal(s, item);
            fx(s, null, new RealidadesFxS2C(FxTipo.FINAL_VITORIA, item.id(), amb.epochMs(), cena, 0, 0, 0, 0, ""));
            if (item.rota() == Rota.VERDADEIRO) {
                fx(s, null, new RealidadesFxS2C(FxTipo.VERDADEIRO_BULMAS, item.id(), amb.epochMs(), cena, 0, 0, 0, 0, ""));
            }
            encerrarRealidade(s);
            // Slack is added only to scenes longer than the short one. Example: a 12000 ms scene
            // with `finalCenaMs` 5000 and slack 1000 lasts 13000 ms, while a 5000 ms scene lasts
            // exactly 5000.
            irPara(s, FaseSubida.FINAL_CENA, cena + (cena > cfg().tempos.finalCenaMs ? cfg().tempos.folgaCenaMs : 0));
            return;
        }

        fx(s, null, new RealidadesFxS2C(FxTipo.CHEFE_QUEDA_LENTA, RealidadesModulos.conteudo().chefe(item.id()),
                amb.epochMs(), 2000, 0, 0, 0, 0, ""));
        encerrarRealidade(s);
        abrirNexo(s, false);
    }

    /**
     * After a final scene, a plan with more items, as in a marathon, continues with a prototype
     * choice, and an exhausted plan wins.
     */
    void depoisDoFinal(Subida s) {
        if (s.proximo() != null) abrirNexo(s, false);
        else vitoria(s);
    }

    /**
     * Closes the current room and rule and resets the rule meter, which `enviarState` reports.
     * Many paths call it; a repeat call only calls `encerrar` on NADA again.
     */
    void encerrarRealidade(Subida s) {
        if (s.salaAtual != null) {
            try { s.salaAtual.encerrar(); } catch (RuntimeException ignorada) {}
            s.salaAtual = null;
        }
        try { s.regra.encerrar(); } catch (RuntimeException ignorada) {}
        s.regra = RegraExecucao.NADA;
        s.regraMedidor = -1;
        s.regraProxima = 0;
    }

    /**
     * Offers prototype cards for the next plan item, or for the first one when `inicial` is set.
     * Every active member starts marked as chosen, and only those who actually get options are
     * unmarked and sent cards. Members are skipped when the nexus is initial and they do not
     * qualify, or when they are at the divergence cap (a negative cap means none). If nobody got
     * cards, the choice is skipped and the next reality starts.
     */
    void abrirNexo(Subida s, boolean inicial) {
        RealidadesPrototipos protos = RealidadesModulos.prototipos();
        Plano.Item prox = inicial ? s.plano.get(0) : s.proximo();
        if (prox == null) { vitoria(s); return; }
        SubidaContexto ctx = contexto(s);
        int teto = s.ajustes.maxPrototipos();
        boolean alguem = false;
        long fim = amb.epochMs() + cfg().tempos.nexoMs;
        for (Subida.Membro m : s.ativos()) {
            m.escolheu = true;
            m.opcoes = List.of();
            if (inicial && !m.inicial) continue;
            if (teto >= 0 && m.prototipos.size() >= teto) continue;

            // In the initial choice, members who qualified by lab level draw as level 1. Members
            // who qualified only through a single VERDADEIRO plan draw at their own level.
            int nivel = inicial && ficha(m.uuid).lab.nivel >= cfg().laboratorio.prototipoInicialNivel
                    ? 1 : ficha(m.uuid).lab.nivel;
            List<RealidadesEscolhaS2C.Opcao> opcoes;
            try {
                opcoes = protos.sortear(ctx, m.uuid, nivel, prox.id(),
                        new Random(s.semente ^ (31L * (s.indice + 2)) ^ m.uuid.getLeastSignificantBits()));
            } catch (RuntimeException e) {
                RealidadesLog.aviso("sorteio de Protótipos falhou: {}", e.toString());
                opcoes = List.of();
            }
            if (opcoes == null || opcoes.isEmpty()) continue;
            m.opcoes = List.copyOf(opcoes);
            m.escolheu = false;
            alguem = true;
            amb.enviar(m.uuid, new RealidadesEscolhaS2C(s.id, fim, m.trocas, prox.id(), m.opcoes));
        }
        if (!alguem) { proximaRealidade(s); return; }
        irPara(s, FaseSubida.NEXO, cfg().tempos.nexoMs);
    }

    /**
     * Offline members are not waited for, so a duo whose partner disconnected closes as soon as
     * the online member chooses.
     */
    boolean todosEscolheram(Subida s) {
        for (Subida.Membro m : s.ativos()) if (m.online && !m.escolheu) return false;
        return true;
    }

    /**
     * Accepts one pick per member and only during NEXO, and ignores an index outside the offered
     * cards. Level 4 and above prototypes are fixed at mk 0. Otherwise the divergence's forced mk
     * wins, then the player's own upgrade. The pick is recorded even when applying it throws.
     */
    void escolher(Subida s, Subida.Membro m, int indice) {
        if (s.fase != FaseSubida.NEXO || m.escolheu) return;
        if (indice < 0 || indice >= m.opcoes.size()) return;
        RealidadesEscolhaS2C.Opcao o = m.opcoes.get(indice);
        int mk = o.nivel() >= 4 ? 0
                : (s.ajustes.mkForcado() > 0 ? s.ajustes.mkForcado() : ficha(m.uuid).mk(o.prototipoId()));
        m.prototipos.add(new String[]{o.prototipoId(), Integer.toString(mk)});
        m.escolheu = true;
        try {
            RealidadesModulos.prototipos().aplicar(contexto(s), m.uuid, o.prototipoId(), mk);
        } catch (RuntimeException e) {
            RealidadesLog.aviso("Protótipo {} não ligou: {}", o.prototipoId(), e.toString());
        }
        s.mudou = true;
    }

    /**
     * Members who did not choose get their first card. The initial-choice flag is cleared before
     * the next reality starts.
     */
    void fecharNexo(Subida s) {
        for (Subida.Membro m : s.ativos()) {
            if (m.escolheu || m.opcoes.isEmpty()) continue;
            escolher(s, m, 0);
        }
        s.dados.remove("rl1.escolhaInicial");
        proximaRealidade(s);
    }

    /**
     * Rerolls a member's cards. The seed depends on the swaps left, so each reroll draws a new
     * set. A failed or empty draw keeps the old cards and does not spend a swap. Uses the lab
     * level even in the initial choice.
     */
    void trocarCartas(Subida s, Subida.Membro m) {
        if (s.fase != FaseSubida.NEXO || m.escolheu || m.trocas <= 0) return;
        Plano.Item prox = s.indice < 0 ? s.plano.get(0) : s.proximo();
        if (prox == null) return;
        List<RealidadesEscolhaS2C.Opcao> outras;
        try {
            outras = RealidadesModulos.prototipos().sortear(contexto(s), m.uuid,
                    ficha(m.uuid).lab.nivel, prox.id(), new Random(s.semente ^ 0x5DEECE66DL ^ m.trocas));
        } catch (RuntimeException e) {
            return;
        }
        if (outras == null || outras.isEmpty()) return;
        m.trocas--;
        m.opcoes = List.copyOf(outras);
        amb.enviar(m.uuid, new RealidadesEscolhaS2C(s.id,
                s.faseFim > 0 ? amb.epochMs() + Math.max(0, s.faseFim - amb.relogioMs()) : 0,
                m.trocas, prox.id(), m.opcoes));
    }

    /**
     * Records VITORIA for each active member and enters the VITORIA phase for `saidaMs`. `passo`
     * calls `encerrar` when that deadline passes.
     */
    void vitoria(Subida s) {
        encerrarRealidade(s);
        s.resultado = Resultado.VITORIA;
        irPara(s, FaseSubida.VITORIA, cfg().tempos.saidaMs);
        for (Subida.Membro m : s.ativos()) {
            resultadoMembro(s, m, Resultado.VITORIA);
            m.saiu = Resultado.VITORIA;
        }
    }

    /**
     * Ends a run with the given result. It does nothing on a run already ended, and it keeps the
     * result of a run already won, so a later stop cannot turn a victory into a loss. Only members
     * still active receive `r`, and then `encerrar` tears everything down.
     */
    public void fim(Subida s, Resultado r) {
        if (s.encerrada) return;
        if (s.fase != FaseSubida.VITORIA) s.resultado = r;
        encerrarRealidade(s);
        for (Subida.Membro m : s.membros.values()) {
            if (!m.ativo()) continue;
            resultadoMembro(s, m, r);
            m.saiu = r;
        }
        encerrar(s);
    }

    /**
     * Removes one member. Their result is recorded, they are sent back if online, and they are
     * freed in `onde`. When they were the last active member the run ends with the same result;
     * otherwise the recovery record is rewritten so a refund at boot excludes them.
     */
    void sairMembro(Subida s, Subida.Membro m, Resultado r) {
        if (!m.ativo()) return;
        RealidadesLog.info("[Realidades] subida {}: {} saiu ({}) na sala {} (fase {})",
                s.id, m.nome, r, s.sala, s.fase);
        resultadoMembro(s, m, r);
        m.saiu = r;
        if (amb.online(m.uuid)) amb.devolver(s, m.uuid);
        onde.remove(m.uuid);
        s.mudou = true;
        if (s.ativos().isEmpty()) {
            s.resultado = r;
            fim(s, r);
        } else gravarAbertas();
    }

    /**
     * One-time teardown. It closes rules and prototypes, drops the module context, gives any
     * member without a result the run's result (DESISTIU by default), sends players back, destroys
     * the instance, unregisters the run, updates the recovery file, logs the run and sends each
     * member the outside state.
     */
    void encerrar(Subida s) {
        if (s.encerrada) return;
        s.encerrada = true;
        encerrarRealidade(s);
        try { s.regraDivergencia.encerrar(); } catch (RuntimeException ignorada) {}
        try { RealidadesModulos.prototipos().limpar(contexto(s)); }
        catch (RuntimeException e) { RealidadesLog.aviso("limpar Protótipos: {}", e.toString()); }
        ctxs.remove(s.id);
        for (Subida.Membro m : s.membros.values()) {
            if (m.saiu == null) m.saiu = s.resultado == null ? Resultado.DESISTIU : s.resultado;
            if (amb.online(m.uuid)) amb.devolver(s, m.uuid);
            // The entry is removed only if it still points at this run, because a member who left
            // earlier may already be queued or playing another run.
            if (s.id.equals(onde.get(m.uuid))) onde.remove(m.uuid);
        }
        amb.destruirInstancia(s);
        subidas.remove(s.id);
        gravarAbertas();
        registrarCorrida(s);
        fichas.sujo();
        for (Subida.Membro m : s.membros.values())
            amb.aviso("realidades.subida.fim", m.uuid, m.nome, "subida", s.id, "rota", s.chaveRota(),
                    "resultado", m.saiu.chave(), "realidade", s.item() == null ? "" : s.item().id(),
                    "tempoMs", s.tempoMs);
        long agora = amb.epochMs();
        for (Subida.Membro m : s.membros.values())
            if (amb.online(m.uuid)) amb.enviar(m.uuid, RealidadesEstadoS2C.fora(ativo(), agora));
        RealidadesLog.info("subida {} acabou: {} em {} ms (realidade {}, sala {}, fase {})",
                s.id, s.resultado, s.tempoMs, s.item() == null ? "-" : s.item().id(), s.sala, s.fase);
    }

    /**
     * Appends the run to the run log. `tpsMedio` is 20 when no samples were taken, otherwise the
     * mean rounded to one decimal; example: a sum of 195.0 over 10 samples gives 19.5. Prototypes
     * are written as "id:mk", and each room timing row is written as strings.
     */
    void registrarCorrida(Subida s) {
        JsonObject j = new JsonObject();
        j.addProperty("subida", s.id);
        j.addProperty("semana", s.semana);
        j.addProperty("rota", s.chaveRota());
        j.addProperty("dupla", s.dupla);
        j.addProperty("atalho", s.atalho);
        j.addProperty("teste", s.teste);
        j.addProperty("assistida", s.assistida);
        j.addProperty("motivoAssistida", s.motivoAssistida);
        j.addProperty("divergencia", s.divergencia);
        j.addProperty("inicio", s.inicioEpoch);
        j.addProperty("fim", amb.epochMs());
        j.addProperty("tempoMs", s.tempoMs);
        j.addProperty("resultado", s.resultado == null ? "" : s.resultado.chave());
        j.addProperty("pontos", s.pontos);
        j.addProperty("tpsMedio", s.amostrasTps == 0 ? 20
                : Math.round(s.somaTps / s.amostrasTps * 10.0) / 10.0);

        JsonArray jog = new JsonArray();
        for (Subida.Membro m : s.membros.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", m.uuid.toString());
            o.addProperty("nome", m.nome);
            o.addProperty("quedas", m.quedas);
            o.addProperty("dano", Math.round(m.dano));
            o.addProperty("resultado", m.saiu == null ? "" : m.saiu.chave());
            JsonArray prot = new JsonArray();
            for (String[] par : m.prototipos) prot.add(par[0] + ":" + par[1]);
            o.add("prototipos", prot);
            jog.add(o);
        }
        j.add("jogadores", jog);

        JsonArray salas = new JsonArray();
        for (Object[] sl : s.tempos) {
            JsonArray l = new JsonArray();
            for (Object x : sl) l.add(String.valueOf(x));
            salas.add(l);
        }
        j.add("salas", salas);

        JsonArray regras = new JsonArray();
        for (String r : s.regrasUsadas) regras.add(r);
        j.add("regras", regras);
        reg.corrida(j);
    }

    /**
     * Entry point for an external fall. Players not in a run, or no longer active in it, are
     * ignored.
     */
    public void queda(UUID uuid, String motivo) {
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null) return;
        Subida.Membro m = s.membro(uuid);
        if (m == null || !m.ativo()) return;
        queda(s, m, motivo, false);
    }

    /**
     * Handles a fall. The player is always healed. Inside the protection window a normal fall only
     * sends the player back. A prototype may save a normal fall, and `mata` falls from the time
     * limit bypass both. An unsaved fall costs a life and 50 points, shows QUEDA for `quedaMs` and
     * tells the room. At zero lives, the last active member turns the run into a SEM_VIDAS defeat,
     * while a member with a partner still active leaves alone.
     */
    void queda(Subida s, Subida.Membro m, String motivo, boolean mata) {
        long agora = amb.epochMs();
        amb.curar(m.uuid);

        if (!mata && m.protegidoAte > agora) { amb.levar(s, m.uuid); return; }

        boolean salvou = false;
        var jog = amb.jogador(m.uuid);
        if (!mata) {
            try {
                salvou = jog != null && RealidadesModulos.prototipos().salvarQueda(contexto(s), jog, motivo);
            } catch (RuntimeException ignorada) {
            }
        }
        // Protection is granted before the saved branch, so a fall a prototype saves still gives
        // `protecaoS` seconds of immunity.
        m.protegidoAte = agora + cfg().protecaoS * 1000L;
        s.mudou = true;

        if (salvou) {
            fx(s, m.uuid, new RealidadesFxS2C(FxTipo.PROTEGIDO, "salvo", agora, cfg().protecaoS * 1000, 0, 0, 0, 0, ""));
            return;
        }

        m.vidas--;
        m.quedas++;
        RealidadesLog.info("[Realidades] subida {}: {} caiu ({}), vidas {} (sala {}, fase {})",
                s.id, m.nome, motivo, Math.max(0, m.vidas), s.sala, s.fase);
        s.pontos -= 50;
        m.quedaAte = agora + cfg().tempos.quedaMs;
        fx(s, null, new RealidadesFxS2C(FxTipo.QUEDA, motivo, agora, cfg().tempos.quedaMs, 0, 0, 0, 0,
                "{\"jogador\":\"" + m.uuid + "\",\"vidas\":" + Math.max(0, m.vidas) + "}"));

        if (s.salaAtual != null) {
            try { s.salaAtual.jogadorCaiu(m.uuid); } catch (RuntimeException ignorada) {}
        }

        if (m.vidas <= 0) {
            // The falling member still counts as active here, so a size of 1 or less means no one
            // else is left to carry on.
            if (s.ativos().size() <= 1) {
                s.resultado = Resultado.SEM_VIDAS;
                encerrarRealidade(s);
                resultadoMembro(s, m, Resultado.SEM_VIDAS);
                m.saiu = Resultado.SEM_VIDAS;
                // The defeat is shown through the DERROTA phase. `passo` ends the run when
                // `saidaMs` runs out.
                irPara(s, FaseSubida.DERROTA, cfg().tempos.saidaMs);
            } else {
                sairMembro(s, m, Resultado.SEM_VIDAS);
            }
            return;
        }

        fx(s, m.uuid, new RealidadesFxS2C(FxTipo.PROTEGIDO, "", agora, cfg().protecaoS * 1000, 0, 0, 0, 0, ""));
        amb.levar(s, m.uuid);
    }

    public boolean protegido(UUID uuid) {
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null) return false;
        Subida.Membro m = s.membro(uuid);
        return m != null && m.protegidoAte > amb.epochMs();
    }

    /**
     * Handles a disconnect. A queued player drops the whole request, partner included. For an
     * active member, a test run, or a run where room 1 has started, keeps the slot and starts the
     * reconnect grace. Before that, disconnecting counts as DESISTIU_ANTES at once.
     */
    public void saiu(UUID uuid) {
        RealidadesRede.esquecer(uuid);
        if ("fila".equals(onde.get(uuid))) {
            fila.removeIf(p -> {
                boolean dele = p.lider().equals(uuid) || uuid.equals(p.parceiro());
                if (dele) {
                    onde.remove(p.lider());
                    if (p.parceiro() != null) onde.remove(p.parceiro());
                }
                return dele;
            });
            return;
        }
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null) return;
        Subida.Membro m = s.membro(uuid);
        if (m == null || !m.ativo()) return;
        if (s.primeiraSala || s.teste) {
            m.online = false;
            m.desconectadoEm = amb.epochMs();
            s.mudou = true;
            return;
        }
        sairMembro(s, m, Resultado.DESISTIU_ANTES);
    }

    /**
     * Handles a login. An active member of a live run is marked online again, protected, moved
     * back in, and gets the music again; the room is told through its fall hook so it can
     * reposition them. Anyone else is sent back to the normal world and shown an unseen result.
     * Either way pending refunds are retried.
     */
    public void entrou(UUID uuid) {
        long agora = amb.epochMs();
        Ficha f = ficha(uuid);
        if (ativo()) amb.enviar(uuid, RealidadesEstadoS2C.fora(true, agora));

        Subida s = subidas.get(subidaDe(uuid));
        if (s != null) {
            Subida.Membro m = s.membro(uuid);
            if (m != null && m.ativo()) {
                m.online = true;
                m.desconectadoEm = 0;
                m.protegidoAte = agora + cfg().protecaoS * 1000L;
                amb.levar(s, uuid);
                if (s.salaAtual != null) {
                    try { s.salaAtual.jogadorCaiu(uuid); } catch (RuntimeException ignorada) {}
                }
                s.mudou = true;
                if (!s.musica.isEmpty()) {
                    try { amb.musica(s, s.musica); }
                    catch (RuntimeException e) { RealidadesLog.aviso("música: {}", e.toString()); }
                }
            }
        } else {
            amb.devolver(null, uuid);
            if (!f.resultadoVisto && !f.ultimoResultado.isEmpty() && ativo()) {
                RealidadesResultadoS2C r = resultadoDeJson(f.ultimoResultado);
                if (r != null) amb.enviar(uuid, r);
                f.resultadoVisto = true;
                fichas.sujo();
            }
        }
        estornosPendentes(uuid, f);
    }

    /**
     * Retries queued refunds, only while the economy is registered and the player is online. An
     * entry with no '|' or a leading '|' is dropped. Entries are removed only after a successful
     * refund, so failures stay for the next attempt. The loop walks a copy because it removes
     * entries.
     */
    void estornosPendentes(UUID uuid, Ficha f) {
        if (f.estornos.isEmpty() || !Economia.registrada() || !amb.online(uuid)) return;
        for (String e : List.copyOf(f.estornos)) {
            int barra = e.indexOf('|');
            if (barra <= 0) { f.estornos.remove(e); continue; }
            if (Economia.reembolsar(amb.nome(uuid), e.substring(0, barra), e.substring(barra + 1)))
                f.estornos.remove(e);
        }
        fichas.sujo();
    }

    /**
     * Ignores non-positive and NaN amounts, and caps each hit at 1e12 so the total used for duo
     * participation stays finite.
     */
    public void dano(UUID uuid, double quanto) {
        if (quanto <= 0 || Double.isNaN(quanto)) return;
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null) return;
        Subida.Membro m = s.membro(uuid);
        if (m != null) m.dano += Math.min(quanto, 1e12);
    }

    /**
     * Only the first reason is kept. Assisted runs are left out of personal records, rankings and
     * first-clear rewards.
     */
    public void marcarAssistida(UUID uuid, String motivo) {
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null || s.assistida) return;
        s.assistida = true;
        s.motivoAssistida = motivo;
        s.mudou = true;
        RealidadesLog.info("subida {}: assistida ({}, {})", s.id, amb.nome(uuid), motivo);
    }

    /**
     * Dispatches a client action. Unknown actions, and any action while the mode is off, are
     * ignored. `m` is null when the sender is not in a run, and run actions then do nothing.
     */
    public void acao(UUID uuid, RealidadesAcaoC2S p) {
        Acao acao = Acao.de(p.acao);
        if (acao == null || !ativo()) return;
        Subida s = subidas.get(subidaDe(uuid));
        Subida.Membro m = s == null ? null : s.membro(uuid);

        switch (acao) {
            case ABRIR -> tela(uuid, Aba.de(p.arg1), false);
            case SUBIR -> {
                String erro = pedirSubida(uuid, p.ref, p.arg1);
                if (!erro.isEmpty()) {
                    amb.mensagem(uuid, erro);
                    tela(uuid, Aba.MAPA, false);
                }
            }
            case DESISTIR -> {
                if (m == null) {
                    if ("fila".equals(onde.get(uuid))) saiu(uuid);
                    return;
                }
                // Quitting in a test run, or once room 1 has started, counts as DESISTIU. Before
                // that it counts as DESISTIU_ANTES, the same split as `saiu`.
                sairMembro(s, m, s.primeiraSala || s.teste ? Resultado.DESISTIU : Resultado.DESISTIU_ANTES);
            }
            case ESCOLHER_PROTOTIPO -> { if (m != null) escolher(s, m, p.arg1); }
            case TROCAR_CARTAS -> { if (m != null) trocarCartas(s, m); }
            case ESCOLHER_PORTA, PULAR_CENA, PRONTO -> {
                if (m == null) return;
                if (acao == Acao.ESCOLHER_PORTA) {
                    // A door choice reaches the room only in an ENCRUZILHADA room whose door has
                    // not been taken yet.
                    if (s.salaAtual != null && !s.portaFeita
                            && s.salas.get(s.sala - 1) == TipoSala.ENCRUZILHADA) {
                        try { s.salaAtual.acao(uuid, acao, p.ref, p.arg1, p.arg2); }
                        catch (RuntimeException ignorada) {}
                    }
                } else {
                    m.pronto = true;
                    if (s.salaAtual != null) {
                        try { s.salaAtual.acao(uuid, acao, p.ref, p.arg1, p.arg2); }
                        catch (RuntimeException ignorada) {}
                    }
                }
            }
            case COMPRAR -> { avisar(uuid, comprarCompra(uuid, p.ref)); tela(uuid, Aba.OFICINA, false); }
            case MELHORAR -> {
                // Upgrades are bought as shop items named "mk_<prototype>_<next level>". Example:
                // a prototype at mk 2 asks for its mk 3 item.
                avisar(uuid, comprarCompra(uuid, "mk_" + p.ref + "_" + (ficha(uuid).mk(p.ref) + 1)));
                tela(uuid, Aba.LABORATORIO, false);
            }
            case RANKING -> rank(uuid, Quadro.de(p.arg1), p.arg2);
            case PREF_CENA -> {
                // Numeric choice from the client: 1 is "curta", 2 is "desligada", and anything
                // else is "completa".
                String cena = switch (p.arg1) {
                    case 1 -> "curta";
                    case 2 -> "desligada";
                    default -> "completa";
                };
                preferirCena(uuid, cena);
                tela(uuid, Aba.LABORATORIO, false);
            }
            default -> {}
        }
    }

    /**
     * One context per run id, created on first use. `encerrar` removes it, so a new run never gets
     * a stale one.
     */
    private final Map<String, Ctx> ctxs = new HashMap<>();

    SubidaContexto contexto(Subida s) {
        return ctxs.computeIfAbsent(s.id, id -> new Ctx(s));
    }

    /**
     * View of a single run handed to content modules. Every call reads the live run, and the
     * mutators mark the run changed so clients get fresh state.
     */
    final class Ctx implements SubidaContexto {
        final Subida s;

        Ctx(Subida s) { this.s = s; }

        public String subida() { return s.id; }
        public Rota rota() { return s.rota(); }
        public String instancia() { return s.instancia(); }
        public String dimensao() { return "dragonminez:realidades"; }
        public ServerLevel nivel() { return amb.nivel(); }
        public long semente() { return s.semente; }
        public String semana() { return s.semana; }
        public String divergencia() { return s.divergencia; }
        public boolean dupla() { return s.dupla; }
        public List<UUID> jogadores() { return s.jogadores(); }

        public List<ServerPlayer> online() {
            List<ServerPlayer> jogadores = new ArrayList<>();
            for (Subida.Membro m : s.ativos()) {
                if (!m.online) continue;
                ServerPlayer p = amb.jogador(m.uuid);
                if (p != null) jogadores.add(p);
            }
            return jogadores;
        }

        public int posicao() { Plano.Item i = s.item(); return i == null ? 0 : i.pos(); }
        public String realidadeId() { Plano.Item i = s.item(); return i == null ? "" : i.id(); }
        public int salaIndice() { return s.sala; }
        /**
         * Returns CONFRONTO outside rooms 1..size, for example before the first room starts.
         */
        public TipoSala tipoSala() {
            return s.sala >= 1 && s.sala <= s.salas.size() ? s.salas.get(s.sala - 1) : TipoSala.CONFRONTO;
        }

        public String cenario() { return RealidadesModulos.conteudo().cenario(realidadeId()); }
        public double[] origem() { return amb.origem(cenario()); }
        public String marcadoresJson() { return amb.marcadores(cenario()); }

        public long agoraMs() { return amb.relogioMs(); }
        public long agoraServidorMs() { return amb.epochMs(); }

        public int labNivel(UUID uuid) { return ficha(uuid).lab.nivel; }

        /**
         * Uses the same mk rule as `escolher`, minus the level-4 case.
         */
        public int mk(UUID uuid, String prototipoId) {
            return s.ajustes.mkForcado() > 0 ? s.ajustes.mkForcado() : ficha(uuid).mk(prototipoId);
        }

        public List<String[]> prototiposDe(UUID uuid) {
            Subida.Membro m = s.membro(uuid);
            return m == null ? List.of() : List.copyOf(m.prototipos);
        }

        public void fx(RealidadesFxS2C pacote) { Nucleo.this.fx(s, null, pacote); }
        public void fx(UUID uuid, RealidadesFxS2C pacote) { Nucleo.this.fx(s, uuid, pacote); }

        /**
         * A null player, or one not active in this run, is ignored, and a null reason becomes
         * "queda". Falls raised through here are never forced.
         */
        public void queda(ServerPlayer jogador, String motivo) {
            if (jogador == null) return;
            Subida.Membro m = s.membro(jogador.m_20148_());
            if (m == null || !m.ativo()) return;
            Nucleo.this.queda(s, m, motivo == null ? "queda" : motivo, false);
        }

        /**
         * "cofre" amounts go to a separate counter that is paid as its own delivery, and every
         * other type counts as an extra. Both counters reset for each reality and after payment.
         */
        public void somarVestigios(int quanto, String tipo) {
            if (quanto <= 0) return;
            if ("cofre".equals(tipo)) s.cofreRealidade += quanto; else s.extrasRealidade += quanto;
            s.mudou = true;
        }

        /**
         * Three caps apply together: enemies in this run against the current per-run ceiling,
         * enemies across all runs, and spawns in this tick.
         */
        public boolean podeNascerInimigo() {
            return s.inimigos.size() < tetoInimigos()
                    && inimigosModo < cfg().tetos.inimigosModo
                    && s.rajada < cfg().tetos.rajadaNpc;
        }

        /**
         * A duplicate id returns early, so the run, the tick and the global counters are not
         * counted twice.
         */
        public void registrarInimigo(UUID id) {
            if (id == null || !s.inimigos.add(id)) return;
            s.rajada++;
            inimigosModo++;
        }

        /**
         * Only ids this run registered lower the global count, and the count never drops below 0.
         */
        public void inimigoSaiu(UUID id) {
            if (id == null || !s.inimigos.remove(id)) return;
            inimigosModo = Math.max(0, inimigosModo - 1);
        }

        public int inimigosVivos() { return s.inimigos.size(); }
        public int tetoInimigos() { return Nucleo.this.tetoInimigosAgora(); }

        /**
         * Only a real change marks the run for a state send, which keeps a meter updated every
         * tick from forcing a packet every tick.
         */
        public void regraMedidor(float valor) {
            if (valor == s.regraMedidor) return;
            s.regraMedidor = valor;
            s.mudou = true;
        }

        public void regraProxima(long ms) {
            if (ms == s.regraProxima) return;
            s.regraProxima = ms;
            s.mudou = true;
        }

        public void pontos(int quanto) { s.pontos += quanto; }

        public void danoCausado(UUID uuid, double quanto) {
            Subida.Membro m = s.membro(uuid);
            if (m != null && quanto > 0) m.dano += quanto;
        }

        public void marcarAssistida(String motivo) {
            if (s.assistida) return;
            s.assistida = true;
            s.motivoAssistida = motivo;
        }

        public Map<String, Object> dados() { return s.dados; }

        /**
         * Grants a prototype outside the choice screen. It refuses an empty id or one the member
         * already holds, and clamps mk at 0. The pair is only recorded; nothing is applied here.
         */
        public boolean darPrototipo(UUID uuid, String prototipoId, int mk) {
            Subida.Membro m = s.membro(uuid);
            if (m == null || prototipoId == null || prototipoId.isEmpty()) return false;
            for (String[] par : m.prototipos) if (par[0].equals(prototipoId)) return false;
            m.prototipos.add(new String[]{prototipoId, Integer.toString(Math.max(0, mk))});
            s.mudou = true;
            return true;
        }

        /**
         * The first call sets the door and later calls return true without changing anything. Via
         * 1 marks the reality unstable, which `Contas.vestigiosRealidade` reads at payment, and
         * adds 100 points.
         */
        public boolean portaEscolhida(int via) {
            if (s.portaFeita) return true;
            s.portaFeita = true;
            if (via == 1) {
                s.instavel = true;
                s.pontos += 100;
            }
            s.mudou = true;
            return true;
        }
    }

    /**
     * Enemy ceiling per run, reduced while the server is slow. Example: `inimigosPorSubida` 12
     * with `fatorTpsBaixo` 0.5 below `tpsBaixo` gives 6. It is never below 1.
     */
    public int tetoInimigosAgora() {
        RealidadesConfig.Tetos tetos = cfg().tetos;
        double fator = amb.tps() < tetos.tpsBaixo ? tetos.fatorTpsBaixo : 1.0;
        return Math.max(1, (int) Math.floor(tetos.inimigosPorSubida * fator));
    }

    /**
     * Sends an effect to one player, or to every online active member when `so` is null. The
     * counter restarts whenever the epoch second changes, so the 21st and later effects within one
     * second are dropped.
     */
    void fx(Subida s, UUID so, RealidadesFxS2C pacote) {
        // no máximo 20 efeitos por segundo em cada subida
        int agora = (int) (amb.epochMs() / 1000);
        if (agora != s.fxSegundo) {
            s.fxSegundo = agora;
            s.fxNoSegundo = 0;
        }
        if (++s.fxNoSegundo > 20) return;
        if (so != null) { amb.enviar(so, pacote); return; }
        for (Subida.Membro m : s.ativos()) if (m.online) amb.enviar(m.uuid, pacote);
    }

    /**
     * Sends each member their own view of the run. Only members who are online, still mapped to
     * this run and present on the server get it. The view holds their record for this route, their
     * prototypes, partner health bars and state bits.
     */
    void enviarEstado(Subida s, long agora) {
        Plano.Item item = s.item();
        for (Subida.Membro m : s.membros.values()) {
            if (!m.online || !s.id.equals(onde.get(m.uuid)) || !amb.online(m.uuid)) continue;
            long recorde = ficha(m.uuid).recorde(s.chaveRota());

            List<RealidadesEstadoS2C.Prototipo> protos = new ArrayList<>();
            for (String[] par : m.prototipos)
                protos.add(new RealidadesEstadoS2C.Prototipo(par[0], Integer.parseInt(par[1])));

            List<RealidadesEstadoS2C.Parceiro> parceiros = new ArrayList<>();
            for (Subida.Membro outro : s.membros.values()) {
                if (outro.uuid.equals(m.uuid)) continue;
                var jp = amb.jogador(outro.uuid);
                float vida = jp == null || !outro.ativo() ? 0f
                        : Math.max(0f, Math.min(1f, jp.m_21223_() / Math.max(1f, jp.m_21233_())));
                parceiros.add(new RealidadesEstadoS2C.Parceiro(outro.uuid, outro.nome, vida,
                        Math.max(0, outro.vidas)));
            }

            // bits: 1 dupla, 2 assistida, 4 atalho, 8 divergência, 16 protegido
            int flags = (s.dupla ? 1 : 0)
                    | (s.assistida ? 2 : 0)
                    | (s.atalho ? 4 : 0)
                    | (!s.divergencia.isEmpty() ? 8 : 0)
                    | (m.protegidoAte > agora ? 16 : 0);

            // While a member's fall is showing they see QUEDA instead of the real phase, except in
            // end phases.
            FaseSubida fase = m.quedaAte > agora && !s.fase.fim() ? FaseSubida.QUEDA : s.fase;
            TipoSala tipo = s.sala >= 1 && s.sala <= s.salas.size() ? s.salas.get(s.sala - 1) : TipoSala.CONFRONTO;

            amb.enviar(m.uuid, new RealidadesEstadoS2C(1, true, agora, fase.id(),
                    s.id, item == null ? s.rotaPedida.id() : item.rota().id(),
                    item == null ? 0 : item.pos(), item == null ? "" : item.id(),
                    s.sala, s.salas.size(), tipo.id(), s.tempoMs,
                    !s.fase.relogioParado() && s.fase != FaseSubida.RECONECTANDO, recorde,
                    Math.max(0, m.vidas), m.vidasMax, s.vestigiosCorrida + s.extrasRealidade + s.cofreRealidade,
                    s.regraId, s.regraMedidor, s.regraProxima, protos, flags, s.divergencia, 0, parceiros,
                    chefeVida(s)));
        }
    }

    /**
     * Boss health fraction for the HUD, or -1 outside the CHEFE phase or when the room fails to
     * answer.
     */
    private static float chefeVida(Subida s) {
        if (s.fase != FaseSubida.CHEFE || s.salaAtual == null) return -1f;
        try { return s.salaAtual.chefeVida(); }
        catch (RuntimeException e) { return -1f; }
    }

    /**
     * Solo players always count. In a duo a member counts when their share of total damage reaches
     * `dupla.danoMinimo`, and both count when nobody dealt damage. Example: 300 against 700 with a
     * minimum of 0.25 gives 0.3, which counts.
     */
    boolean participou(Subida s, Subida.Membro m) {
        if (!s.dupla) return true;
        double total = 0;
        for (Subida.Membro x : s.membros.values()) total += x.dano;
        return total <= 0 || m.dano / total >= cfg().dupla.danoMinimo;
    }

    /**
     * Queues a reward on the player's record, so it works for offline players, and
     * `despacharTodos` pays it later. A "titulo_tirar" first cancels pending grants of the same
     * title. When the queue refuses the entry and the op id is unknown to the record, the reward
     * is logged as held.
     */
    void entrega(UUID uuid, String op, String tipo, String ref, long qtd) {
        if (qtd <= 0) return;
        Ficha f = fichas.ficha(uuid);
        if ("titulo_tirar".equals(tipo)) {
            for (Ficha.Entrega e : List.copyOf(f.entregas))
                if ("titulo".equals(e.tipo) && e.ref.equals(ref)) {
                    f.entregue(e.op);
                    RealidadesLog.info("entrega {} ({} {}) de {} cancelada: chegou o {}",
                            e.op, e.tipo, e.ref, f.nome, op);
                }
        }
        if (!f.novaEntrega(new Ficha.Entrega(op, tipo, ref, qtd, amb.epochMs())) && !f.conhece(op))
            RealidadesLog.aviso("entrega {} de {} SEGURADA (fila da conta cheia: {})", op, f.nome, 256);
        fichas.sujo();
    }

    /**
     * The level is recomputed from total XP against the configured thresholds. The level-10 title
     * is queued only when this call crosses 10 and the one-time mark is new.
     */
    void xp(UUID uuid, int quanto) {
        Ficha f = ficha(uuid);
        f.lab.xp += quanto;
        int antes = f.lab.nivel;
        f.lab.nivel = Contas.nivelLab(f.lab.xp, cfg().laboratorio.niveis);
        if (f.lab.nivel >= 10 && antes < 10 && f.marcar(IdsOp.lab10(), amb.epochMs()))
            entrega(uuid, IdsOp.lab10(), "titulo", cfg().tituloLab10, 1);
        fichas.sujo();
    }

    /**
     * Pays a cleared reality. The vestige total goes into the run total, test runs included. Then
     * each active member receives deliveries with op ids built from the run and item index, so a
     * retry cannot pay twice, along with XP, the daily credit and the route win. Non-assisted
     * participants may get first-clear and errant collection rewards, and finals continue in
     * `pagarFinal`.
     */
    void pagarRealidade(Subida s, Plano.Item item) {
        boolean divergencia = !s.divergencia.isEmpty();
        String chave = item.rota().chave();
        int vestigios = item.ehFinal() ? Contas.vestigiosFinal(chave, divergencia, cfg())
                : Contas.vestigiosRealidade(chave, s.instavel, divergencia, cfg());
        int extras = Contas.vestigiosExtra(s.extrasRealidade, divergencia, cfg());
        int cofre = Contas.vestigiosExtra(s.cofreRealidade, divergencia, cfg());
        s.vestigiosCorrida += vestigios + extras + cofre;
        s.extrasRealidade = 0;
        s.cofreRealidade = 0;
        if (s.teste) return;

        long agora = amb.epochMs();
        for (Subida.Membro m : s.ativos()) {
            UUID uuid = m.uuid;
            Ficha f = ficha(uuid);
            // A marathon clears several finals, so its final payout id includes the item index. A
            // single-route run has one final and uses the run id alone.
            entrega(uuid, item.ehFinal() ? (s.maratona ? IdsOp.vestigiosFinal(s.id, item.indice()) : IdsOp.vestigiosFinal(s.id)) : IdsOp.vestigiosRealidade(s.id, item.indice()),
                    "vestigios", "-", vestigios + extras);
            if (cofre > 0) entrega(uuid, IdsOp.cofre(s.id, item.indice()), "vestigios", "-", cofre);
            xp(uuid, item.ehFinal() ? (item.rota() == Rota.VERDADEIRO ? cfg().laboratorio.xp.verdadeiro : cfg().laboratorio.xp.fin) : cfg().laboratorio.xp.realidade);
            entrega(uuid, IdsOp.diaria(s.id, item.indice()), "diaria", "realidade", 1);
            f.rota(chave).vitorias++;

            boolean primeira = !s.assistida && participou(s, m);
            // First-clear rewards need a non-assisted run, a member who participated, and a
            // non-final reality not yet on the player's list. Finals record their first clear in
            // `pagarFinal`.
            if (primeira && !item.ehFinal() && !f.primeiras.contains(item.id())) {
                f.primeiras.add(item.id());
                f.arquivo.add(item.id());
                entrega(uuid, IdsOp.primeiraRealidade(item.id()), "vestigios", "-", Contas.primeiraVitoria(chave, item.errante(), cfg()));
                s.marcosCorrida.add(uuid + "|arquivo|" + item.id() + "|1");
            }
            if (item.errante() && primeira) {
                f.errantesVencidas.add(item.id());
                // The collection box is queued once every errant reality has been beaten without
                // assistance, and the one-time mark keeps it to a single grant.
                if (f.errantesVencidas.containsAll(RealidadesModulos.conteudo().errantes())
                        && f.marcar(IdsOp.caixaErrantes(), agora))
                    entrega(uuid, IdsOp.caixaErrantes(), "caixa_divergente", "lendaria", 1);
            }
            if (item.ehFinal()) pagarFinal(s, m, f, item, primeira, agora);
        }
        fichas.sujo();
    }

    /**
     * Pays the extras of a final. Route counters always rise and the route unlocks. First-clear
     * rewards need `primeira`, and each is guarded by its own one-time mark. Weekly prestige,
     * per-route weekly merit and a throttled global announcement follow.
     */
    void pagarFinal(Subida s, Subida.Membro m, Ficha f, Plano.Item item, boolean primeira, long agora) {
        UUID uuid = m.uuid;
        String chave = item.rota().chave();
        boolean verdadeiro = item.rota() == Rota.VERDADEIRO;
        f.rota(chave).finais++;
        f.rota(chave).liberada = true;
        if (!primeira) return;

        f.primeiras.add(item.id());
        f.arquivo.add(item.id());
        String opPrimeiro = verdadeiro ? IdsOp.primeiroVerdadeiro() : IdsOp.primeiroFinal(chave);
        if (f.marcar(opPrimeiro, agora)) {
            int bonus = verdadeiro ? cfg().vestigios.primeira.verdadeiro : cfg().vestigios.primeira.fin;
            entrega(uuid, opPrimeiro, "vestigios", "-", bonus);
            if (bonus > 0) s.marcosCorrida.add(uuid + "|vestigios_1f|" + chave + "|" + bonus);
            int pr = verdadeiro ? cfg().prestigio.marcoVerdadeiro : cfg().prestigio.marcoFinal;
            if (f.marcar(IdsOp.marcoPrestigio(chave), agora)) {
                entrega(uuid, IdsOp.marcoPrestigio(chave), "prestigio", "-", pr);
                s.marcosCorrida.add(uuid + "|prestigio|-|" + pr);
            }
            int pu = verdadeiro ? cfg().ultimates.marcoVerdadeiro : cfg().ultimates.marcoFinal;
            if (f.marcar(IdsOp.marcoUltimate(chave), agora)) {
                entrega(uuid, IdsOp.marcoUltimate(chave), "ultimate", "-", pu);
                s.marcosCorrida.add(uuid + "|pu|" + chave + "|" + pu);
            }
            String titulo = cfg().tituloFinal.getOrDefault(chave, "");
            if (!titulo.isEmpty() && f.marcar(IdsOp.titulo(titulo), agora)) {
                entrega(uuid, IdsOp.titulo(titulo), "titulo", titulo, 1);
                s.marcosCorrida.add(uuid + "|titulo|" + titulo + "|1");
            }
            String cosmetico = cfg().cosmeticoFinal.getOrDefault(chave, "");
            if (!cosmetico.isEmpty() && f.marcar(IdsOp.cosmetico(cosmetico), agora)) {
                entrega(uuid, IdsOp.cosmetico(cosmetico), "cosmetico", cosmetico, 1);
                s.marcosCorrida.add(uuid + "|cosmetico|" + cosmetico + "|1");
            }
            if (verdadeiro && f.marcar(IdsOp.caixaVerdadeiro(), agora)) {
                entrega(uuid, IdsOp.caixaVerdadeiro(), "caixa_divergente", "mitica", 1);
                s.marcosCorrida.add(uuid + "|cosmetico|caixa_mitica|1");
            }
        }

        // Example with the IP lock on: player A on an IP already took this week's prestige, so
        // player B on the same IP is blocked until `virada` clears the map. Members with no
        // recorded IP are never blocked.
        if (!f.semana.prestigioPago) {
            String ip = m.ip == null ? "" : m.ip;
            // com a trava ligada, um mesmo IP só recebe o prestígio semanal para uma conta
            boolean bloqueado = cfg().prestigio.travaIp && !ip.isEmpty() && estado.ipsPrestigio.containsKey(ip)
                    && !estado.ipsPrestigio.get(ip).equals(uuid.toString());
            if (!bloqueado) {
                f.semana.prestigioPago = true;
                if (!ip.isEmpty()) estado.ipsPrestigio.put(ip, uuid.toString());
                reg.gravarEstado(estado);
                entrega(uuid, IdsOp.prestigioSemanal(s.semana), "prestigio", "-", cfg().prestigio.semanal);
                s.marcosCorrida.add(uuid + "|prestigio|-|" + cfg().prestigio.semanal);
            }
        }
        // The set add is true only the first time a route is seen this week, so merit is paid once
        // per route per week.
        if (f.semana.meritoFinais.add(chave))
            entrega(uuid, IdsOp.merito(s.semana, chave), "merito", cfg().merito.fonte, cfg().merito.porFinal);

        long ag = amb.epochMs();
        // The announcement throttle is shared with hall records through `estado.ultimoAnuncio`, so
        // at most one global announcement goes out every `anuncioGlobalMin` minutes.
        if (ag - estado.ultimoAnuncio >= cfg().anuncioGlobalMin * 60_000L) {
            estado.ultimoAnuncio = ag;
            amb.anuncio(verdadeiro ? "realidades.aviso.anuncio_verdadeiro" : "realidades.aviso.anuncio_final",
                    m.nome, chave);
        }
    }

    /**
     * Settles one member's result. It refunds the fee when the result refunds, and queues the
     * refund if that fails. On a non-test victory it updates the personal record, the ranking and
     * the marathon cosmetic. Then it builds the result with milestones and stores it on the
     * record, and sends it now if the player is online, otherwise marks it unseen for `entrou`.
     */
    void resultadoMembro(Subida s, Subida.Membro m, Resultado r) {
        if (r.estorna() && m.entradaPaga > 0 && !s.teste) {
            if (!Economia.reembolsar(m.nome, IdsOp.entrada(s.id), "fluxo:" + m.entradaPaga)) {
                Ficha f = fichas.ficha(m.uuid);
                String estorno = IdsOp.entrada(s.id) + "|fluxo:" + m.entradaPaga;
                if (!f.estornos.contains(estorno)) f.estornos.add(estorno);
            }
            // Zeroing the paid amount keeps a second settlement, for example `fim` after
            // `sairMembro`, from refunding twice.
            m.entradaPaga = 0;
        }

        boolean recorde = false;
        int pos = 0;
        int delta = 0;
        if (r == Resultado.VITORIA && !s.teste) {
            Ficha f = ficha(m.uuid);
            long rec = f.recorde(s.chaveRota());
            // A stored record below 0 means none, so the first clean win always sets one. A lower
            // time replaces the record.
            if (!s.assistida && (rec < 0 || s.tempoMs < rec)) {
                f.recordes.put(s.chaveRota(), s.tempoMs);
                recorde = true;
            }
            if (!s.assistida && participou(s, m)) {
                int[] pd = rankear(s, m);
                pos = pd[0];
                delta = pd[1];
                if (!s.divergencia.isEmpty()) amb.sinalCajado(m.uuid, "divergencia_semana");
            }
            if (s.maratona && !s.assistida && f.marcar(IdsOp.maratona(), amb.epochMs()))
                entrega(m.uuid, IdsOp.maratona(), "cosmetico", cfg().cosmeticoMaratona, 1);
        }

        int nota = Contas.nota(m.quedas);
        JsonArray marcos = new JsonArray();
        String prefixo = m.uuid + "|";
        // Milestone lines use the form "uuid|tipo|ref|qtd" and are filtered by this member's UUID
        // prefix.
        for (String linha : s.marcosCorrida) if (linha.startsWith(prefixo)) {
            String[] partes = linha.split("\\|");
            JsonObject o = new JsonObject();
            o.addProperty("tipo", partes[1]);
            o.addProperty("ref", partes[2]);
            o.addProperty("qtd", Integer.parseInt(partes[3]));
            marcos.add(o);
        }
        // Test runs add a marker milestone so the client can tell the result came from a test.
        if (s.teste) {
            JsonObject dev = new JsonObject();
            dev.addProperty("tipo", "teste");
            dev.addProperty("ref", "-");
            dev.addProperty("qtd", 0);
            marcos.add(dev);
        }

        String json = resultadoJson(s.id, s.rota().id(), r, s.tempoMs, recorde, m.quedas,
                s.vestigiosCorrida, nota, pos, delta, marcos.toString());
        Ficha f = fichas.ficha(m.uuid);
        f.ultimoResultado = json;
        RealidadesResultadoS2C pacote = resultadoDeJson(json);
        if (amb.online(m.uuid) && pacote != null) {
            amb.enviar(m.uuid, pacote);
            f.resultadoVisto = true;
        } else f.resultadoVisto = false;
        fichas.sujo();
    }

    /**
     * Serialises a result. The milestone array is stored as a string inside the object, not as
     * nested JSON, and `resultadoDeJson` reads it back as a string.
     */
    static String resultadoJson(String subida, int rota, Resultado r, long tempoMs, boolean recorde,
                                int quedas, int vestigios, int nota, int posicao, int delta, String marcos) {
        JsonObject j = new JsonObject();
        j.addProperty("subida", subida);
        j.addProperty("rota", rota);
        j.addProperty("resultado", r.id());
        j.addProperty("tempoMs", tempoMs);
        j.addProperty("recordePessoal", recorde);
        j.addProperty("quedas", quedas);
        j.addProperty("vestigios", vestigios);
        j.addProperty("nota", nota);
        j.addProperty("posicaoSemana", posicao);
        j.addProperty("subiu", delta);
        j.addProperty("marcos", marcos);
        return j.toString();
    }

    /**
     * Returns null for text that is not valid JSON, for a missing key (its null value throws
     * inside the try) or for a wrong type. Callers then skip sending.
     */
    static RealidadesResultadoS2C resultadoDeJson(String texto) {
        try {
            JsonObject j = JsonParser.parseString(texto).getAsJsonObject();
            return new RealidadesResultadoS2C(j.get("subida").getAsString(), j.get("rota").getAsInt(),
                    j.get("resultado").getAsInt(), j.get("tempoMs").getAsLong(),
                    j.get("recordePessoal").getAsBoolean(), j.get("quedas").getAsInt(),
                    j.get("vestigios").getAsInt(), j.get("nota").getAsInt(),
                    j.get("posicaoSemana").getAsInt(), j.get("subiu").getAsInt(),
                    j.get("marcos").getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Records a winning run in the boards and returns {position, places gained}. Marathons go only
     * to the hall. Solo runs use their route's board and hall. Duos count only on the week's duo
     * route, when the partner participated and the IP rule allows it. Solo runs with a divergence
     * also post their points scaled by `fatorPontos`, floored at 0.
     */
    int[] rankear(Subida s, Subida.Membro m) {
        int pos = 0, delta = 0;
        String uuid = m.uuid.toString();
        long agora = amb.epochMs();
        int linhas = cfg().ranking.linhasMax;

        if (s.maratona) {
            hall(s, m, Quadro.HALL_MARATONA);
            return new int[]{pos, delta};
        }
        Rota rota = s.rotaPedida;
        Subida.Membro parceiro = null;
        for (Subida.Membro outro : s.membros.values()) if (!outro.uuid.equals(m.uuid)) parceiro = outro;

        if (!s.dupla) {
            Quadro quadro = Quadro.soloDe(rota);
            if (quadro != null) {
                int antes = ranking.posicao(quadro, uuid);
                pos = ranking.registrar(quadro, new Ranking.Linha(uuid, m.nome, "", "", s.tempoMs, s.id, agora), linhas);
                // A previous position of 0 means not ranked before, which gives no gain. Example:
                // moving from 8th to 3rd gives 5, and a slower time that does not improve gives 0.
                delta = antes == 0 ? 0 : Math.max(0, antes - pos);
            }
            hall(s, m, Quadro.hallDe(rota));
        } else {
            boolean conta = parceiro != null && rota == rotacao().rotaDupla()
                    && participou(s, parceiro)
                    && (cfg().dupla.mesmoIpRanking || m.ip.isEmpty() || !m.ip.equals(parceiro.ip));
            if (conta) {
                int antes = ranking.posicao(Quadro.DUPLA, uuid);
                pos = ranking.registrar(Quadro.DUPLA, new Ranking.Linha(uuid, m.nome, parceiro.uuid.toString(),
                        parceiro.nome, s.tempoMs, s.id, agora), linhas);
                delta = antes == 0 ? 0 : Math.max(0, antes - pos);
            }
        }

        if (!s.divergencia.isEmpty() && !s.dupla) {
            long aj = Math.max(0, Math.round(s.pontos * s.ajustes.fatorPontos()));
            ranking.registrar(Quadro.DIVERGENCIA, new Ranking.Linha(uuid, m.nome, "", "", aj, s.id, agora), linhas);
        }
        ranking.semana = semana();
        reg.gravarRankingVivo(ranking);
        return new int[]{pos, delta};
    }

    /**
     * `tentar` returns the attempt itself when the record is not beaten, so the identity check
     * means nothing changed. On a new record the holder gets the hall title. The previous holder
     * loses it only when they are someone else and hold no other hall record.
     */
    void hall(Subida s, Subida.Membro m, Quadro quadro) {
        Ranking.Linha tentada = new Ranking.Linha(m.uuid.toString(), m.nome, "", "", s.tempoMs, s.id,
                amb.epochMs());
        Ranking.Linha caiu = hall.tentar(quadro, tentada);
        if (caiu == tentada) return;
        reg.gravarHall(hall);

        String tituloHall = cfg().ranking.tituloHall;
        entrega(m.uuid, IdsOp.tituloHallDar(s.id), "titulo", tituloHall, 1);
        s.marcosCorrida.add(m.uuid + "|titulo|" + tituloHall + "|1");
        if (caiu != null && !caiu.uuid.equals(m.uuid.toString()) && !hall.dono(caiu.uuid)) {
            try { entrega(UUID.fromString(caiu.uuid), IdsOp.tituloHallTirar(s.id), "titulo_tirar", tituloHall, 1); }
            catch (IllegalArgumentException ignorada) {}
        }
        long ag = amb.epochMs();
        if (ag - estado.ultimoAnuncio >= cfg().anuncioGlobalMin * 60_000L) {
            estado.ultimoAnuncio = ag;
            amb.anuncio("realidades.aviso.anuncio_recorde", m.nome, quadro.chave());
        }
    }

    /**
     * For each online player it retries pending refunds, then pays queued deliveries through
     * `pagador`, with a callback that refunds charges tied to a delivery. Records are saved when
     * any delivery changed.
     */
    void despacharTodos() {
        boolean ja = false;
        for (UUID uuid : amb.todosOnline()) {
            Ficha f = fichas.ficha(uuid);
            if (!f.estornos.isEmpty()) estornosPendentes(uuid, f);
            if (f.entregas.isEmpty()) continue;
            ja |= Entregas.despachar(f, pagador,
                    (fi, e) -> Economia.reembolsar(amb.nome(uuid), e.opCobranca, e.estorno),
                    RealidadesLog::info).mudou();
        }
        if (ja) fichas.sujo();
    }

    Entregas.Pagador pagador = this::pagarUma;

    public static volatile Entregas.Pagador pagadorJava;

    /**
     * Pays one delivery and returns its status. Some types go through the external hook, and when
     * the hook is absent the result is "espera", which means retry later. Other types need the
     * player online, also "espera" otherwise, and a valid UUID, "uuid" otherwise, and are paid by
     * the economy with the op id.
     */
    String pagarUma(Ficha f, Ficha.Entrega e) {
        return switch (e.tipo) {
            case "frag_artefato", "estabilizador", "caixa_divergente", "merito", "diaria" -> {
                var p = pagadorJava;
                yield p == null ? "espera" : p.pagar(f, e);
            }
            default -> {
                UUID uuid;
                try { uuid = UUID.fromString(f.uuid); }
                catch (IllegalArgumentException ex) { yield "uuid"; }
                if (!amb.online(uuid)) yield "espera";
                yield Economia.pagar(amb.nome(uuid), f.uuid, e.tipo, e.ref, e.qtd, e.op);
            }
        };
    }

    /**
     * Decides whether the week rolled over. The first ever call just records the week. A week that
     * equals or precedes the stored one, for example after a clock step back, changes nothing. A
     * stored week that cannot be compared is logged and rolled over anyway.
     */
    public void conferirSemana() {
        String agora = semanaReal();
        if (estado.semana.isEmpty()) {
            estado.semana = agora;
            if (ranking.semana.isEmpty()) ranking.semana = agora;
            reg.gravarEstado(estado);
            return;
        }
        if (agora.equals(estado.semana)) return;
        try {
            if (Semana.entre(estado.semana, agora) < 0) return;
        } catch (RuntimeException e) {
            RealidadesLog.aviso("semana inválida no estado: {}", estado.semana);
        }
        virada(agora);
    }

    /**
     * Closes the old week. It freezes the ranking, or reuses the snapshot already stored for that
     * week so a rerun pays from the same data, and logs its hash. It removes last week's
     * number-one titles, pays prizes, resets weekly state, starts a new ranking, saves and backs
     * up the records, and notifies players. It returns a message when there is nothing to roll.
     */
    public String virada(String semanaNova) {
        String ontem = estado.semana;
        if (ontem.isEmpty() || ontem.equals(semanaNova)) return "nada a virar";
        long agora = amb.epochMs();

        if (ranking.semana.isEmpty()) ranking.semana = ontem;
        Ranking.Congelado f = reg.semana(ranking.semana);
        String sha;
        if (f == null) {
            f = ranking.congelar(agora);
            sha = reg.gravarSemana(f);
        } else {
            sha = Ranking.sha256(Ranking.jsonAssinado(f));
        }
        RealidadesLog.info("virada {} -> {}: ranking congelado sha256={}", ontem, semanaNova, sha);

        for (var e : List.copyOf(estado.numeroUm.entrySet())) {
            try {
                entrega(UUID.fromString(e.getKey()), IdsOp.tituloSemanaTirar(e.getValue()),
                        "titulo_tirar", cfg().ranking.tituloSemana, 1);
            } catch (IllegalArgumentException ignorada) {}
            estado.numeroUm.remove(e.getKey());
        }

        pagarRanking(f);

        estado.marcarVirada(ontem);
        estado.semana = semanaNova;
        estado.ipsPrestigio.clear();
        // A forced rotation survives only when it was set for the new week.
        if (!semanaNova.equals(estado.forcadoSemana)) {
            estado.forcado = -1;
            estado.forcadoSemana = "";
        }
        reg.gravarEstado(estado);

        ranking = new Ranking();
        ranking.semana = semanaNova;
        reg.gravarRankingVivo(ranking);

        fichas.salvarJa();
        reg.backup(fichas.arquivo(), ontem);

        for (UUID uuid : amb.todosOnline())
            amb.aviso("realidades.semana.virou", uuid, amb.nome(uuid),
                    "semana", semanaNova, "anterior", ontem);
        // With nobody online the notice is still sent once with a null player, so it is not lost.
        if (amb.todosOnline().isEmpty())
            amb.aviso("realidades.semana.virou", null, "", "semana", semanaNova, "anterior", ontem);
        return "";
    }

    /**
     * Pays a frozen ranking. Each prize has an op id made from the week and board. Ops already
     * marked paid are skipped, and a vestige delivery is queued unless the player's record already
     * knows the op. The top spot also gets the week title and is stored in `numeroUm` so the next
     * `virada` removes it. Prizes with an invalid UUID are skipped and not marked. It returns the
     * number of deliveries queued.
     */
    public int pagarRanking(Ranking.Congelado f) {
        int pagos = 0;
        Set<String> marcar = new LinkedHashSet<>();
        for (Ranking.Premio p : Ranking.premios(f, cfg().ranking)) {
            String op = IdsOp.ranking(f.semana, p.quadro());
            if (f.pagos.contains(op)) continue;
            UUID uuid;
            try { uuid = UUID.fromString(p.uuid()); }
            catch (IllegalArgumentException ignorada) { continue; }
            Ficha fi = fichas.ficha(uuid);
            if (!fi.conhece(op)) {
                entrega(uuid, op, "vestigios", "-", p.vestigios());
                pagos++;
            }
            if (p.topo()) {
                String tit = IdsOp.tituloSemanaDar(f.semana);
                if (!fi.conhece(tit)) entrega(uuid, tit, "titulo", cfg().ranking.tituloSemana, 1);
                estado.numeroUm.put(p.uuid(), f.semana);
            }
            marcar.add(op);
        }
        for (String op : marcar) if (!f.pagos.contains(op)) f.pagos.add(op);
        reg.gravarPagos(f);
        reg.gravarEstado(estado);
        fichas.sujo();
        return pagos;
    }

    public String comprar(UUID uuid, String item) {
        return comprarCompra(uuid, item).erro();
    }

    /**
     * Sends the player the error and its arguments only when the purchase failed.
     */
    void avisar(UUID uuid, Oficina.Compra c) {
        if (!c.ok()) amb.mensagem(uuid, c.erro(), (Object[]) c.args());
    }
    String dia() { return RealidadesConfig.dia(amb.epochMs()); }

    /**
     * Requirements for shop checks. The requirement JSON is fetched once per context on first use,
     * and missing or non-numeric keys give -1. Facts go through the external hook, and an absent
     * hook, a thrown error or a linkage failure gives null.
     */
    Oficina.Contexto contexto(UUID u, boolean buscarAgora) {
        return new Oficina.Contexto() {
            JsonObject j;
            boolean lido;

            @Override public int numero(String chave) {
                if (!lido) {
                    lido = true;
                    j = requisitoJson(u, buscarAgora);
                }
                if (j == null || !j.has(chave)) return -1;
                try { return j.get(chave).getAsInt(); }
                catch (RuntimeException e) { return -1; }
            }

            @Override public Boolean fato(String tipo, String fato, int min) {
                var f = fatosJava;
                if (f == null) return null;
                try { return f.fato(u, amb.nome(u), tipo, fato, min); }
                catch (RuntimeException | LinkageError ignorada) { return null; }
            }
        };
    }

    /**
     * With `buscarAgora` the cache is bypassed, but the answer still refreshes it. A null answer
     * is never cached.
     */
    JsonObject requisitoJson(UUID uuid, boolean buscarAgora) {
        long agora = amb.epochMs();
        Object[] c = reqCache.get(uuid);
        if (!buscarAgora && c != null && (long) c[1] > agora) return (JsonObject) c[0];
        JsonObject j = Economia.requisito(amb.nome(uuid));
        if (j != null) reqCache.put(uuid, new Object[]{j, agora + REQ_CACHE_MS});
        return j;
    }

    /**
     * Buys a shop item. It validates with freshly fetched requirements, charges vestiges under the
     * item's op id, and applies the item only after a PAGO charge. Records are saved immediately
     * and an audit line is appended. A declined charge gives "vestigios", and any other failure
     * gives "economia".
     */
    Oficina.Compra comprarCompra(UUID uuid, String item) {
        if (!ativo()) return Oficina.Compra.erro(ERRO + "desligado");
        if (!Economia.registrada()) return Oficina.Compra.erro(ERRO + "economia");
        Ficha f = ficha(uuid);
        String semana = semana();
        Oficina.Compra c = Oficina.validar(f, item, semana, dia(), rotacao(),
                RealidadesModulos.prototipos(), contexto(uuid, true));
        if (!c.ok()) return c;

        Economia.Cobranca r = Economia.cobrar(amb.nome(uuid), c.op(), "vestigios:" + c.preco());
        if (r == Economia.Cobranca.RECUSADO) return Oficina.Compra.erro(ERRO + "vestigios");
        if (r != Economia.Cobranca.PAGO) return Oficina.Compra.erro(ERRO + "economia");

        Oficina.aplicar(f, c, amb.epochMs());
        fichas.sujo();
        fichas.salvarJa();
        JsonObject registro = new JsonObject();
        registro.addProperty("quando", amb.epochMs());
        registro.addProperty("uuid", uuid.toString());
        registro.addProperty("nome", f.nome);
        registro.addProperty("item", c.id());
        registro.addProperty("preco", c.preco());
        registro.addProperty("op", c.op());
        registro.addProperty("n", f.semana.oficina.getOrDefault(c.id(), 0));
        reg.oficina(semana, registro);
        amb.aviso("realidades.oficina.compra", uuid, f.nome, "item", c.id(),
                "n", f.semana.oficina.getOrDefault(c.id(), 1), "preco", c.preco());
        return c;
    }

    /**
     * Credits vestiges from an external source, and "patrulha_maior" is the only one accepted. An
     * op id the record already knows is ignored, and the weekly cap limits the amount. Example:
     * `porFenda` 5, `qtd` 3, a cap of 40 with 30 already taken gives min(15, 10) = 10. It returns
     * the amount credited.
     */
    public int fonteExterna(UUID uuid, String fonte, int qtd, String op) {
        if (!ativo() || uuid == null || qtd <= 0 || !IdsOp.valido(op)) return 0;
        if (!"patrulha_maior".equals(fonte)) return 0;
        Ficha f = ficha(uuid);
        if (f.conhece(op)) return 0;
        RealidadesConfig.Patrulha p = cfg().vestigios.patrulha;
        int vestigios = Math.min(p.porFenda * qtd,
                Math.max(0, p.tetoSemana - f.semana.patrulha));
        if (vestigios <= 0) return 0;
        f.semana.patrulha += vestigios;
        entrega(uuid, op, "vestigios", "-", vestigios);
        return vestigios;
    }
    /**
     * Builds and sends one tab, defaulting to the map. Players who open the shop are remembered so
     * `recarregou` can refresh their screen.
     */
    public void tela(UUID uuid, Aba aba, boolean levarSub) {
        if (aba == null) aba = Aba.MAPA;
        JsonObject tela = switch (aba) {
            case LABORATORIO -> telaLab(uuid);
            case OFICINA -> telaOficina(uuid);
            case ARQUIVO -> telaArquivo(uuid);
            case RESULTADO_ULTIMO -> telaResultado(uuid);
            default -> telaMapa(uuid);
        };
        if (levarSub) tela.addProperty("abrir", true);
        if (aba == Aba.OFICINA) olhandoOficina.add(uuid);
        amb.enviar(uuid, new RealidadesTelaS2C(1, aba.id(), tela.toString()));
    }

    /**
     * Returns an empty map when the economy gives no answer, and the tabs then show -1 for unknown
     * balances.
     */
    Map<String, Long> saldos(UUID uuid) {
        Map<String, Long> s = Economia.consultarSaldo(amb.nome(uuid), "vestigios,fluxo");
        return s == null ? Map.of() : s;
    }

    /**
     * Map tab. For each of the three routes it reports unlock state, cost, finals, record and the
     * reality list, with the week's errant reality replacing the slot at its 1-based position;
     * example: position 3 replaces index 2. The rift value is fetched at most once, through the -2
     * sentinel, and only for a route that is locked without it.
     */
    JsonObject telaMapa(UUID uuid) {
        Ficha f = ficha(uuid);
        RotacaoSemana rot = rotacao();
        JsonObject j = new JsonObject();
        j.addProperty("semana", rot.semana());
        j.addProperty("zeraEmMs", Math.max(0, Semana.fimMs(rot.semana(), fuso()) - amb.epochMs()));
        j.addProperty("divergencia", rot.divergencia());
        j.addProperty("errante", rot.errante());
        j.addProperty("rotaDupla", rot.rotaDupla().chave());

        Map<String, Long> s = saldos(uuid);
        j.addProperty("fluxo", s.getOrDefault("fluxo", -1L));
        j.addProperty("fluxoMax", 240);
        j.addProperty("vestigios", s.getOrDefault("vestigios", -1L));

        JsonObject lab = new JsonObject();
        lab.addProperty("nivel", f.lab.nivel);
        lab.addProperty("xp", f.lab.xp);
        lab.addProperty("prox", Contas.proximoNivelXp(f.lab.nivel, cfg().laboratorio.niveis));
        j.add("lab", lab);

        JsonArray rotas = new JsonArray();
        // -2: requisito ainda não consultado
        int rift = -2;
        for (Rota r : Rota.TRES) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.chave());
            boolean liberada = Contas.liberada(r, f, -1, cfg());
            if (!liberada) {
                if (rift == -2) rift = rift(uuid);
                liberada = Contas.liberada(r, f, rift, cfg());
            }
            o.addProperty("liberada", liberada);
            if (!Contas.aberta(r, cfg())) o.addProperty("emBreve", true);
            o.addProperty("custo", Contas.custo(r.chave(), false, cfg()));
            o.addProperty("finais", f.finais(r.chave()));
            o.addProperty("recorde", f.recorde(r.chave()));

            JsonArray reals = new JsonArray();
            int errantePos = rot.posicaoErrante().getOrDefault(r, 0);
            List<String> tronco = RealidadesModulos.conteudo().realidades(r);
            for (int i = 0; i < tronco.size(); i++) {
                boolean miolo = i + 1 == errantePos && !rot.errante().isEmpty();
                String id = miolo ? rot.errante() : tronco.get(i);
                JsonObject ro = new JsonObject();
                ro.addProperty("id", id);
                ro.addProperty("vencida", f.primeiras.contains(id));
                ro.addProperty("errante", miolo);
                reals.add(ro);
            }
            JsonObject fim = new JsonObject();
            String finId = RealidadesModulos.conteudo().finalDe(r);
            fim.addProperty("id", finId);
            fim.addProperty("vencida", f.primeiras.contains(finId));
            fim.addProperty("errante", false);
            fim.addProperty("final", true);
            reals.add(fim);
            o.add("realidades", reals);
            o.addProperty("atalho", Contas.atalhoPermitido(r, f, cfg()));
            rotas.add(o);
        }
        j.add("rotas", rotas);

        JsonObject ver = new JsonObject();
        ver.addProperty("liberado", Contas.liberada(Rota.VERDADEIRO, f, -1, cfg()));
        if (!Contas.aberta(Rota.VERDADEIRO, cfg())) ver.addProperty("emBreve", true);
        JsonArray faltam = new JsonArray();
        for (String falta : Contas.faltamVerdadeiro(f)) faltam.add(falta);
        ver.add("faltam", faltam);
        ver.addProperty("custo", Contas.custo("verdadeiro", false, cfg()));
        ver.addProperty("recorde", f.recorde("verdadeiro"));
        j.add("verdadeiro", ver);

        j.addProperty("maratonaCusto", Contas.custo("maratona", false, cfg()));
        j.addProperty("prestigioSemanaDisponivel", !f.semana.prestigioPago);
        // Same closure order as `pedirSubida`, so the tab shows the reason a request would get.
        j.addProperty("fechado", !ativo() ? ERRO + "desligado" : estado.pausa ? ERRO + "pausa"
                : cfg().fechaComAgenda && !amb.agenda().isEmpty() ? ERRO + "agenda" : "");
        j.addProperty("recargaAte", f.recargaAte);
        j.addProperty("subida", subidaDe(uuid));
        return j;
    }

    /**
     * Shop tab. Items with levels are grouped into one row that shows the highest active level
     * currently available, or the first active level when none is available, plus every level.
     * Visual items are checked without the requirement context. The showcase and upgrade data
     * follow.
     */
    JsonObject telaOficina(UUID uuid) {
        Ficha f = ficha(uuid);
        RotacaoSemana rot = rotacao();
        JsonObject j = new JsonObject();
        j.addProperty("semana", rot.semana());
        j.addProperty("vestigios", saldos(uuid).getOrDefault("vestigios", -1L));
        String hoje = dia();

        Oficina.Contexto ctx = contexto(uuid, false);
        JsonArray itens = new JsonArray();
        for (var item : RealidadesConfig.oficina().itens) {
            if (!item.ativo) continue;
            if (!item.temNiveis()) {
                itens.add(itemOficina(f, item, item.id, hoje, rot, ctx));
                continue;
            }
            JsonArray niveis = new JsonArray();
            JsonObject linha = null;
            for (int n = 1; n <= item.niveis.size(); n++) {
                var sub = RealidadesConfig.item(item.id + "_n" + n);
                if (sub == null || !sub.ativo) continue;
                JsonObject o = itemOficina(f, sub, sub.id, hoje, rot, ctx);
                o.addProperty("n", n);
                niveis.add(o);
                if (linha == null || o.get("disponivel").getAsBoolean()) linha = o;
            }
            if (linha == null) continue;
            JsonObject agrupado = linha.deepCopy();
            agrupado.addProperty("id", item.id);
            agrupado.add("niveis", niveis);
            itens.add(agrupado);
        }
        j.add("itens", itens);

        JsonArray visual = new JsonArray();
        for (RealidadesConfig.Visual v : RealidadesConfig.oficina().visual) {
            JsonObject o = new JsonObject();
            o.addProperty("id", v.id);
            o.addProperty("preco", v.preco);
            o.addProperty("tipo", v.entrega.tipo);
            o.addProperty("ref", v.entrega.ref);
            o.addProperty("comprado", f.visuais.contains(v.id));
            o.addProperty("vitrine", rot.vitrine().contains(v.id));
            Oficina.Compra chk = Oficina.validar(f, v.id, rot.semana(), rot, RealidadesModulos.prototipos());
            o.addProperty("disponivel", chk.ok());
            o.addProperty("erro", chk.erro());
            visual.add(o);
        }
        j.add("visual", visual);

        JsonArray vitrine = new JsonArray();
        for (String id : rot.vitrine()) vitrine.add(id);
        j.add("vitrine", vitrine);

        j.add("melhoria", melhorias(f));
        return j;
    }

    /**
     * One shop row. The bought count comes from today's counter for daily limits, or 0 when the
     * stored day is not today, and from the week's counter otherwise. Error arguments are included
     * only when present.
     */
    private JsonObject itemOficina(Ficha f, RealidadesConfig.Item item, String id,
                                   String hoje, RotacaoSemana rot, Oficina.Contexto ctx) {
        RealidadesConfig.Limite limite = item.limite();
        Oficina.Compra c = Oficina.validar(f, id, rot.semana(), hoje, rot,
                RealidadesModulos.prototipos(), ctx);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("aba", item.aba);
        o.addProperty("sistema", item.sistema);
        o.addProperty("preco", item.preco);
        o.addProperty("teto", limite.teto());
        o.addProperty("periodo", limite.chave());
        o.addProperty("comprados", limite.dia()
                ? (hoje.equals(f.dia.id) ? f.dia.oficina.getOrDefault(id, 0) : 0)
                : f.semana.oficina.getOrDefault(id, 0));
        o.addProperty("qtd", Math.max(1, item.entrega.qtd));
        o.addProperty("entrega", item.entrega.tipo);
        o.addProperty("disponivel", c.ok());
        o.addProperty("erro", c.erro());
        if (c.travado()) o.addProperty("travado", true);
        if (c.args().length > 0) {
            JsonArray args = new JsonArray();
            for (String a : c.args()) args.add(a);
            o.add("erroArgs", args);
        }
        if ("caixa_divergente".equals(item.entrega.tipo))
            o.addProperty("pisoLendaria", !f.semana.caixaLendariaUsada);
        return o;
    }

    /**
     * Upgrade prices and each prototype's mk. Prototypes at level 4 and above are left out because
     * `escolher` always fixes them at mk 0.
     */
    JsonObject melhorias(Ficha f) {
        JsonObject j = new JsonObject();
        j.addProperty("mk2", RealidadesConfig.oficina().melhoria.mk2);
        j.addProperty("mk3", RealidadesConfig.oficina().melhoria.mk3);
        JsonObject mk = new JsonObject();
        RealidadesPrototipos protos = RealidadesModulos.prototipos();
        for (String id : protos.ids()) {
            if (protos.nivel(id) >= 4) continue;
            mk.addProperty(id, f.mk(id));
        }
        j.add("mk", mk);
        return j;
    }

    JsonObject telaLab(UUID uuid) {
        Ficha f = ficha(uuid);
        JsonObject j = new JsonObject();
        j.addProperty("nivel", f.lab.nivel);
        j.addProperty("xp", f.lab.xp);
        j.addProperty("prox", Contas.proximoNivelXp(f.lab.nivel, cfg().laboratorio.niveis));
        JsonArray niveis = new JsonArray();
        for (int corte : cfg().laboratorio.niveis) niveis.add(corte);
        j.add("niveis", niveis);
        JsonObject xp = new JsonObject();
        xp.addProperty("sala", cfg().laboratorio.xp.sala);
        xp.addProperty("realidade", cfg().laboratorio.xp.realidade);
        xp.addProperty("final", cfg().laboratorio.xp.fin);
        xp.addProperty("verdadeiro", cfg().laboratorio.xp.verdadeiro);
        j.add("xpPorVitoria", xp);
        j.addProperty("vidas", Contas.vidas(f.lab.nivel, cfg(), DivergenciaAjustes.NENHUM));
        j.add("melhoria", melhorias(f));
        j.addProperty("cena", preferenciaCena(uuid));
        return j;
    }

    public static final java.util.List<String> PREFERENCIAS_CENA =
            java.util.List.of("completa", "curta", "desligada");

    /**
     * A stored value outside the allowed list is reported as "", the same as no preference.
     */
    public String preferenciaCena(UUID uuid) {
        String p = ficha(uuid).preferencias.getOrDefault("cena", "");
        return PREFERENCIAS_CENA.contains(p) ? p : "";
    }

    /**
     * The choice is trimmed and lower-cased. An empty value or "padrao" clears the preference, and
     * an unknown value returns false without changing anything.
     */
    public boolean preferirCena(UUID uuid, String escolha) {
        String e = escolha == null ? "" : escolha.trim().toLowerCase(java.util.Locale.ROOT);
        Ficha f = ficha(uuid);
        if (e.isEmpty() || e.equals("padrao")) {
            f.preferencias.remove("cena");
        } else if (PREFERENCIAS_CENA.contains(e)) {
            f.preferencias.put("cena", e);
        } else {
            return false;
        }
        fichas.sujo();
        return true;
    }

    JsonObject telaArquivo(UUID uuid) {
        Ficha f = ficha(uuid);
        JsonObject j = new JsonObject();
        JsonArray sessao = new JsonArray();
        for (String id : f.arquivo) sessao.add(id);
        j.add("arquivo", sessao);
        JsonArray errantes = new JsonArray();
        for (String id : f.errantesVencidas) errantes.add(id);
        j.add("errantes", errantes);
        JsonArray primeiras = new JsonArray();
        for (String id : f.primeiras) primeiras.add(id);
        j.add("primeiras", primeiras);
        return j;
    }

    /**
     * Returns an empty object when there is no last result or it cannot be parsed.
     */
    JsonObject telaResultado(UUID uuid) {
        Ficha f = ficha(uuid);
        try {
            return f.ultimoResultado.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(f.ultimoResultado).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /**
     * Sends one board page. Hall boards send their single record with bit 2 set. Weekly boards use
     * 25 rows per page with the page clamped; example: 60 rows give 3 pages, and a request for
     * page 5 returns page index 2. The player's own position and value are included when they are
     * ranked.
     */
    public void rank(UUID uuid, Quadro quadro, int pagina) {
        if (quadro == null) return;
        String semana = semana();
        long reseta = Math.max(0, Semana.fimMs(semana, fuso()) - amb.epochMs());
        List<RealidadesRankS2C.Linha> linhas = new ArrayList<>();
        String uu = uuid.toString();

        // bits da linha: 1 é você, 2 recorde do hall
        if (quadro.hall()) {
            Ranking.Linha lider = hall.recordes.get(quadro.chave());
            if (lider != null) {
                linhas.add(new RealidadesRankS2C.Linha(1, lider.nome, lider.parceiroNome, lider.valor,
                        2 | (lider.tem(uu) ? 1 : 0)));
            }
            amb.enviar(uuid, new RealidadesRankS2C(quadro.id(), semana, 0, 1, reseta, linhas,
                    lider != null && lider.tem(uu), 1, lider == null ? 0 : lider.valor));
            return;
        }

        List<Ranking.Linha> all = ranking.linhas(quadro);
        // 25 linhas por página
        int paginas = Math.max(1, (all.size() + 25 - 1) / 25);
        int p = Math.max(0, Math.min(paginas - 1, pagina));
        for (int i = p * 25; i < Math.min(all.size(), (p + 1) * 25); i++) {
            Ranking.Linha l = all.get(i);
            String nome = !l.uuid.equals(uu) && !l.parceiro.isEmpty() ? l.nome : l.nome;
            linhas.add(new RealidadesRankS2C.Linha(i + 1, nome, l.parceiroNome, l.valor,
                    l.tem(uu) ? 1 : 0));
        }
        int minha = ranking.posicao(quadro, uu);
        amb.enviar(uuid, new RealidadesRankS2C(quadro.id(), semana, p, paginas, reseta, linhas,
                minha > 0, minha, minha > 0 ? all.get(minha - 1).valor : 0));
    }

    /**
     * Starts a test run for one player. It skips the entry checks, queue and run limit, and
     * charges no fee and sets no cooldown. An optional reality id limits the plan to that one
     * reality.
     */
    public String testeSubida(UUID uuid, String rota, String realidade) {
        if (onde.containsKey(uuid)) return "já está numa subida ou na fila";
        if (!"maratona".equals(rota) && Rota.porChave(rota) == null) return "rota desconhecida: " + rota;
        return iniciar(new Pedido(uuid, null, rota, 0, amb.epochMs()), true,
                realidade == null ? "" : realidade);
    }

    /**
     * Starts a test run with a divergence from the rotation's allowed list, whatever the week's
     * divergence is.
     */
    public String testeDivergencia(UUID uuid, String divergencia, String rota) {
        var permitidas = RealidadesConfig.rotacao().divergencias;
        if (permitidas == null || !permitidas.contains(divergencia))
            return "divergência desconhecida: " + divergencia + " (da rotação: "
                    + (permitidas == null ? "-" : String.join(", ", permitidas)) + ")";
        if (onde.containsKey(uuid)) return "já está numa subida ou na fila";
        if (Rota.porChave(rota) == null) return "rota desconhecida: " + rota;
        return iniciar(new Pedido(uuid, null, rota, 0, amb.epochMs()), true, "", divergencia);
    }

    /**
     * Flags the current non-boss room as won. The flag takes effect on the next `tiqueSala`, and
     * only if the room is still running then.
     */
    public String devVencerSala(UUID uuid) {
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null || s.encerrada) return "não está numa subida";
        if (s.fase != FaseSubida.SALA) return "fase " + s.fase + ": só numa SALA";
        if (s.sala < 1 || s.sala > s.salas.size() || s.salas.get(s.sala - 1) == TipoSala.CHEFE)
            return "é o chefe: ele tem de cair";
        s.devVencer = true;
        RealidadesLog.info("[Realidades] [dev] sala {} ({}) da subida {} forçada VENCIDA por admin",
                s.sala, s.salas.get(s.sala - 1), s.id);
        return "";
    }

    /**
     * Deals a percentage of boss health during the CHEFE phase, with the percentage clamped to
     * 1..100. The room returns null or "" on success, or a reason to refuse. Health before and
     * after is reported as a percentage, or "-" when unknown.
     */
    public String devDanoChefe(UUID uuid, int pct) {
        Subida s = subidas.get(subidaDe(uuid));
        if (s == null || s.encerrada) return "recusado: não está numa subida";
        if (s.fase != FaseSubida.CHEFE || s.salaAtual == null)
            return "recusado: fase " + s.fase + ": só na sala do CHEFE (depois da entrada dele)";
        pct = Math.max(1, Math.min(100, pct));
        float antes = chefeVida(s);
        String falha;
        try { falha = s.salaAtual.devDanoChefe(pct / 100.0, uuid); }
        catch (RuntimeException e) { falha = "erro: " + e; }
        if (falha != null && !falha.isEmpty()) return "recusado: " + falha;
        float depois = chefeVida(s);
        RealidadesLog.info("[Realidades] [dev] dano-chefe {}% na subida {} (realidade {}): {} → {}",
                pct, s.id, s.item().id(), pct(antes), pct(depois));
        return "[dev] dano-chefe " + pct + "%: chefe " + pct(antes) + " → " + pct(depois);
    }

    private static String pct(float vida) {
        return vida < 0 ? "-" : Math.round(vida * 100) + "%";
    }

    /**
     * Ends a run by id as MODO_DESLIGADO or DESISTIU, with refunds decided by that result in
     * `resultadoMembro`.
     */
    public String encerrarAdmin(String id, boolean modoDesligado) {
        Subida s = subidas.get(id);
        if (s == null) return "subida não encontrada: " + id;
        fim(s, modoDesligado ? Resultado.MODO_DESLIGADO : Resultado.DESISTIU);
        return "";
    }

    /**
     * After a config reload it reapplies the switch, drops cached requirements so limits are
     * checked again, and redraws the shop for players who opened it. Players who went offline are
     * forgotten.
     */
    public void recarregou() {
        aplicarChave();
        reqCache.clear();
        for (UUID uuid : List.copyOf(olhandoOficina)) {
            if (!amb.online(uuid)) {
                olhandoOficina.remove(uuid);
                continue;
            }
            try {
                tela(uuid, Aba.OFICINA, false);
            } catch (RuntimeException e) {
                RealidadesLog.aviso("oficina: tela de {} no recarregar: {}", uuid, e.toString());
            }
        }
    }

    /**
     * Players who opened the shop tab. Entries are removed only by `recarregou` when the player is
     * offline.
     */
    private final Set<UUID> olhandoOficina = new HashSet<>();
    public int olhandoOficina() { return olhandoOficina.size(); }
}

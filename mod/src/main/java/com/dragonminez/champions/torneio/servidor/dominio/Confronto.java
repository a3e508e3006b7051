/*
 * Holds one bracket match and how it is saved. A duel uses sides a and b with vencedor, the scores
 * and rounds, while a heat (secao 10) uses lados and colocacoes, and each query first branches on
 * ehBateria to choose which set to read. The estado byte drives the lifecycle: anular sends the
 * match back to 0 and bumps token, and dispensar closes it at 3 with no winner. paraJson and
 * deJson carry every field through Gson. Optional keys are skipped when they hold their default,
 * and deJson supplies that default when the key is absent.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Uma partida (ou bateria) do chaveamento. Eliminatória usa os lados A/B; bateria usa
 * {@link #lados} + {@link #colocacoes}.
 */
public final class Confronto {

    public int id;
    public int rodada;
    public int indice;
    /**
     * A new duel starts with both sides at Lado.A_DEFINIR, and jogavel turns true only once both a
     * and b report ehJogador.
     */
    public Lado a = Lado.A_DEFINIR;
    public Lado b = Lado.A_DEFINIR;
    /** 0 pendente, 1 e 2 em voo, 3 concluído. */
    public byte estado = 0;
    /** Vencedor: 0 indefinido, 1 A, 2 B. */
    public byte vencedor;
    /** Placar dos rounds. */
    public byte placarA;
    public byte placarB;
    public byte motivo = 0;
    /**
     * Timestamps in milliseconds. anular zeroes chamadaMs and inicioMs but keeps fimMs, while
     * dispensar sets fimMs and zeroes only chamadaMs.
     */
    public long chamadaMs;
    public long inicioMs;
    public long fimMs;
    /** Batalha em curso. */
    public UUID partidaId;
    /** Incrementado a cada anulação. */
    public int token;
    /**
     * Written to JSON only when true, and deJson reads a missing key as false; decisiva and
     * dispensado work the same way.
     */
    public boolean forcado;
    /** Resultado por round (índice 0 = round 1). */
    public final List<RoundJogado> rounds = new ArrayList<>();
    /** Estrutura da etapa; 0 por padrão, 10 = bateria. */
    public byte secao = 0;
    /** Rodada dentro da seção; por padrão igual a {@link #rodada}. */
    public int rodadaSecao;
    /** Grupo dentro da seção; -1 fora de grupos. */
    public int grupo = -1;
    /** Destino do vencedor / perdedor ({@code -1} = nenhum). */
    public int destinoVencedor = -1;
    public int destinoPerdedor = -1;
    public byte ladoVencedor;
    public byte ladoPerdedor;
    /** Concluído por dispensa, sem vencedor. */
    public boolean dispensado;
    public boolean decisiva;
    /**
     * Read only when ehBateria is true: the duel paths of tem, jogavel and vencedorUuid ignore it,
     * and ladoDe never looks at it.
     */
    public final List<Lado> lados = new ArrayList<>();
    /** Colocações da bateria. */
    public final List<ResultadoFfa> colocacoes = new ArrayList<>();
    /** Dano acumulado de cada lado. */
    public long danoA;
    /**
     * Written only when non-zero, and deJson clamps a stored negative to 0, so -5 reloads as 0.
     */
    public long danoB;

    /** Um round jogado. */
    public record RoundJogado(byte vencedor, byte motivo, long duracaoMs) {}

    /** Colocação numa bateria. */
    public record ResultadoFfa(UUID uuid, int colocacao, int kos, int pontos) {}

    /**
     * Leaves id, rodada, indice and rodadaSecao at 0; deJson builds through the three-argument
     * constructor instead.
     */
    public Confronto() {}

    public Confronto(int id, int rodada, int indice) {
        this.id = id;
        this.rodada = rodada;
        this.indice = indice;
        this.rodadaSecao = rodada;
    }

    public boolean ehBateria() {
        return secao == 10;
    }

    public boolean concluido() {
        return estado == 3;
    }

    public boolean emVoo() {
        return estado == 1 || estado == 2;
    }

    /** Pronto para iniciar (ambos os lados escalados, ou ≥2 jogadores na bateria). */
    public boolean jogavel() {
        // A heat needs two or more player sides in lados: four entries with one non-player count 3
        // and are playable, while a lone player is not.
        if (ehBateria()) return jogadoresNaBateria() >= 2;
        return a.ehJogador() && b.ehJogador();
    }

    public int jogadoresNaBateria() {
        int n = 0;
        for (Lado l : lados) if (l.ehJogador()) n++;
        return n;
    }

    /** A unidade participa deste confronto? (eliminatória + bateria) */
    public boolean tem(UUID unidade) {
        // For a heat only lados is searched, even if a or b were set.
        if (ehBateria()) {
            for (Lado l : lados) if (l.de(unidade)) return true;
            return false;
        }
        return a.de(unidade) || b.de(unidade);
    }

    /** Lado da eliminatória em que a unidade está (1 = A, 2 = B), ou 0 se não está aqui. */
    public byte ladoDe(UUID unidade) {
        // Checks a before b, so a unit found in both reports 1; lados is never searched here.
        return a.de(unidade) ? (byte) 1 : b.de(unidade) ? (byte) 2 : (byte) 0;
    }

    public Lado lado(int n) {
        // Any n other than 1 or 2 gives null, so vencedorLado is null while vencedor is 0, as
        // after dispensar.
        return n == 1 ? a : n == 2 ? b : null;
    }

    public Lado vencedorLado() {
        return lado(vencedor);
    }

    public Lado perdedorLado() {
        // The reverse of lado: vencedor 1 yields b, 2 yields a, and anything else gives null.
        return vencedor == 1 ? b : vencedor == 2 ? a : null;
    }

    /** A unidade vencedora — um jogador, ou {@code null}. Duelo + bateria. */
    public UUID vencedorUuid() {
        if (ehBateria()) {
            // The first placement with colocacao 1 is the winner; with no such entry, including an
            // empty list, the result is null.
            for (ResultadoFfa r : colocacoes) if (r.colocacao() == 1) return r.uuid();
            return null;
        }
        Lado l = vencedorLado();
        // A winning side that is not a player also yields null, the same as having no winner.
        return l != null && l.ehJogador() ? l.uuid() : null;
    }

    public ResultadoFfa resultadoDe(UUID unidade) {
        for (ResultadoFfa r : colocacoes) if (r.uuid().equals(unidade)) return r;
        return null;
    }

    /** Volta a pendente e anula chamada/partida. */
    public void anular() {
        // Only the call and the battle are reset; vencedor, the scores, rounds, fimMs and damage
        // keep their values.
        estado = 0;
        chamadaMs = 0L;
        inicioMs = 0L;
        partidaId = null;
        // Each annulment raises token by one, for example 2 to 3, so a value captured before the
        // reset no longer matches.
        token++;
    }

    /** Dispensa: concluído, sem vencedor. */
    public void dispensar(long agora) {
        // Leaves inicioMs, partidaId, token, the scores and rounds untouched.
        estado = 3;
        dispensado = true;
        vencedor = 0;
        motivo = 0;
        fimMs = agora;
        chamadaMs = 0L;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("rodada", rodada);
        o.addProperty("indice", indice);
        o.add("a", a.paraJson());
        o.add("b", b.paraJson());
        o.addProperty("estado", estado);
        o.addProperty("vencedor", vencedor);
        o.addProperty("placarA", placarA);
        o.addProperty("placarB", placarB);
        o.addProperty("motivo", motivo);
        o.addProperty("chamada", chamadaMs);
        o.addProperty("inicio", inicioMs);
        o.addProperty("fim", fimMs);
        if (partidaId != null) o.addProperty("partida", partidaId.toString());
        o.addProperty("token", token);
        if (forcado) o.addProperty("forcado", true);
        // Rounds are written in list order, so index 0 is still round 1 after a reload.
        if (!rounds.isEmpty()) {
            JsonArray r = new JsonArray();
            for (RoundJogado x : rounds) {
                JsonObject j = new JsonObject();
                j.addProperty("vencedor", x.vencedor());
                j.addProperty("motivo", x.motivo());
                j.addProperty("duracao", x.duracaoMs());
                r.add(j);
            }
            o.add("rounds", r);
        }
        o.addProperty("secao", secao);
        o.addProperty("rodadaSecao", rodadaSecao);
        // Written only when 0 or more; an absent key reads back as -1, so any negative value
        // reloads as -1.
        if (grupo >= 0) o.addProperty("grupo", grupo);
        o.addProperty("destinoVencedor", destinoVencedor);
        o.addProperty("ladoVencedor", ladoVencedor);
        o.addProperty("destinoPerdedor", destinoPerdedor);
        o.addProperty("ladoPerdedor", ladoPerdedor);
        if (dispensado) o.addProperty("dispensado", true);
        if (decisiva) o.addProperty("decisiva", true);
        if (danoA != 0L) o.addProperty("danoA", danoA);
        if (danoB != 0L) o.addProperty("danoB", danoB);
        if (!lados.isEmpty()) {
            JsonArray l = new JsonArray();
            for (Lado x : lados) l.add(x.paraJson());
            o.add("lados", l);
        }
        if (!colocacoes.isEmpty()) {
            JsonArray l = new JsonArray();
            for (ResultadoFfa x : colocacoes) {
                JsonObject j = new JsonObject();
                j.addProperty("uuid", x.uuid().toString());
                j.addProperty("colocacao", x.colocacao());
                j.addProperty("kos", x.kos());
                j.addProperty("pontos", x.pontos());
                l.add(j);
            }
            o.add("colocacoes", l);
        }
        return o;
    }

    public static Confronto deJson(JsonObject o) {
        // The constructor already copies rodada into rodadaSecao, and the later rodadaSecao read
        // uses c.rodada as its default for data without that key.
        Confronto c = new Confronto(Json.inteiro(o, "id", 0), Json.inteiro(o, "rodada", 0), Json.inteiro(o, "indice", 0));
        c.a = Lado.deJson(Json.obj(o, "a"));
        c.b = Lado.deJson(Json.obj(o, "b"));
        // Numbers are narrowed with (byte), which wraps values out of range; 300 becomes 44.
        c.estado = (byte) Json.inteiro(o, "estado", 0);
        c.vencedor = (byte) Json.inteiro(o, "vencedor", 0);
        c.placarA = (byte) Json.inteiro(o, "placarA", 0);
        c.placarB = (byte) Json.inteiro(o, "placarB", 0);
        c.motivo = (byte) Json.inteiro(o, "motivo", 0);
        c.chamadaMs = Json.longo(o, "chamada", 0L);
        c.inicioMs = Json.longo(o, "inicio", 0L);
        c.fimMs = Json.longo(o, "fim", 0L);
        c.partidaId = Json.uuid(o, "partida");
        c.token = Json.inteiro(o, "token", 0);
        c.forcado = Json.bool(o, "forcado", false);
        // Entries in rounds that are not objects are skipped rather than failing the load.
        for (var e : Json.arr(o, "rounds")) {
            if (!e.isJsonObject()) continue;
            JsonObject j = e.getAsJsonObject();
            c.rounds.add(new RoundJogado((byte) Json.inteiro(j, "vencedor", 0), (byte) Json.inteiro(j, "motivo", 0),
                    Json.longo(j, "duracao", 0L)));
        }
        c.secao = (byte) Json.inteiro(o, "secao", 0);
        c.rodadaSecao = Json.inteiro(o, "rodadaSecao", c.rodada);
        c.grupo = Json.inteiro(o, "grupo", -1);
        c.destinoVencedor = Json.inteiro(o, "destinoVencedor", -1);
        c.ladoVencedor = (byte) Json.inteiro(o, "ladoVencedor", 0);
        c.destinoPerdedor = Json.inteiro(o, "destinoPerdedor", -1);
        c.ladoPerdedor = (byte) Json.inteiro(o, "ladoPerdedor", 0);
        c.dispensado = Json.bool(o, "dispensado", false);
        c.decisiva = Json.bool(o, "decisiva", false);
        c.danoA = Math.max(0L, Json.longo(o, "danoA", 0L));
        c.danoB = Math.max(0L, Json.longo(o, "danoB", 0L));
        for (var e : Json.arr(o, "lados")) if (e.isJsonObject()) c.lados.add(Lado.deJson(e.getAsJsonObject()));
        for (var e : Json.arr(o, "colocacoes")) {
            if (!e.isJsonObject()) continue;
            JsonObject j = e.getAsJsonObject();
            UUID u = Json.uuid(j, "uuid");
            // A placement without a readable uuid is dropped, so every loaded ResultadoFfa has a
            // non-null uuid.
            if (u != null) c.colocacoes.add(new ResultadoFfa(u, Json.inteiro(j, "colocacao", 0),
                    Json.inteiro(j, "kos", 0), Json.inteiro(j, "pontos", 0)));
        }
        return c;
    }
}

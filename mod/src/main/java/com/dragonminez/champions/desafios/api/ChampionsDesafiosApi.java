/*
 * Gives other mods a static, string-based entry point to the challenge runs. Each call resolves
 * the current server through servidor(). A run id is turned into a DsCorrida through DsService,
 * and each call then either delegates or builds JSON from the run's state. Errors come back as
 * neutral values instead of exceptions: "", 0, false, or a short code such as "fora_da_thread" or
 * "sem_corrida". Member arguments are parsed as UUID strings or used as player names, and
 * malformed UUIDs are caught. Switching mechanics on and off goes through MecanicasTematicas paths
 * and DsDados values, and the pronto flag gates disponivel().
 */
package com.dragonminez.champions.desafios.api;

import com.dragonminez.champions.desafios.comum.DsEstadoMembro;
import com.dragonminez.champions.desafios.comum.DsSistema;
import com.dragonminez.champions.desafios.servidor.DsAdmin;
import com.dragonminez.champions.desafios.servidor.DsArenas;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsJogadorNbt;
import com.dragonminez.champions.desafios.servidor.DsMembro;
import com.dragonminez.champions.desafios.servidor.DsRecordes;
import com.dragonminez.champions.desafios.servidor.DsService;
import com.dragonminez.champions.desafios.servidor.dados.DsDados;
import com.dragonminez.champions.desafios.servidor.dados.DsEconomiaDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsDesafiosApi {

    private ChampionsDesafiosApi() {}

    /**
     * Set only through definirPronto. It is volatile so that a write from one thread is seen by
     * threads calling disponivel().
     */
    private static volatile boolean pronto = false;

    /**
     * Returns null when ServerLifecycleHooks has no server or when the m_18695_() check fails.
     * Almost every method below treats that null as its neutral or "fora_da_thread" result.
     */
    private static MinecraftServer servidor() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        return s != null && s.m_18695_() ? s : null;
    }

    /**
     * Shared lookup for the run-based queries. Without a server it yields null, so DsService is
     * never asked.
     */
    private static DsCorrida corrida(String run) {
        return servidor() == null ? null : DsService.corrida(run);
    }

    /**
     * All three conditions must hold: definirPronto(true) has been called, servidor() is non-null,
     * and the general config's ativo flag is on.
     */
    public static boolean disponivel() {
        return pronto && servidor() != null && DsDados.retrato().geral().ativo();
    }

    /**
     * The server is checked before availability, so a missing server always reports
     * "fora_da_thread" even if the system is also inactive. Any RuntimeException thrown while
     * starting is logged with the run id and reported as "erro_interno", so callers always get a
     * string code.
     */
    public static String iniciar(String run, String catalogo) {
        MinecraftServer s = servidor();
        if (s == null) return "fora_da_thread";
        if (!disponivel()) return "v2_indisponivel";
        try {
            return DsService.iniciar(s, run, catalogo);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().error("[Desafios] iniciar {} falhou", run, ex);
            return "erro_interno";
        }
    }

    public static boolean ativo(String run) {
        return corrida(run) != null;
    }

    /**
     * Returns "" in four cases: no server, a null name, a player who is not found, or a player who
     * is in no run.
     */
    public static String corridaDe(String membro) {
        MinecraftServer s = servidor();
        if (s == null || membro == null) return "";
        ServerPlayer p = s.m_6846_().m_11255_(membro);
        DsCorrida c = p == null ? null : DsService.corridaDe(p);
        return c == null ? "" : c.run();
    }

    /**
     * Builds a full snapshot of a run, or "" when there is none. indice is made 1-based. segundos
     * is agora divided by 20 with integer division, so 130 becomes 6. restam repeats the run
     * lookup through tempoRestante. The seed is written as a string so the full 64-bit value
     * survives JSON readers that hold numbers as doubles.
     */
    public static String estadoJson(String run) {
        DsCorrida c = corrida(run);
        if (c == null) return "";
        JsonObject o = new JsonObject();
        o.addProperty("run", c.run());
        o.addProperty("v2", true);
        o.addProperty("sistema", c.sistema().id());
        o.addProperty("catalogo", c.catalogo());
        o.addProperty("fase", c.fase().name());
        o.addProperty("indice", c.indice() + 1);
        o.addProperty("total", c.total());
        o.addProperty("tipo", DsService.tipoAtual(c));
        o.addProperty("segundos", c.agora() / 20);
        o.addProperty("restam", tempoRestante(run));
        o.addProperty("progresso", DsService.progresso(c));
        o.addProperty("mutadores", String.join(",", c.mutadores()));
        o.addProperty("semente", Long.toString(c.semente()));
        JsonArray membros = new JsonArray();
        for (DsMembro m : c.membros()) {
            JsonObject mo = new JsonObject();
            mo.addProperty("uuid", m.uuid().toString());
            mo.addProperty("nome", m.nome());
            mo.addProperty("vidas", m.vidas());
            mo.addProperty("estado", m.estado().name());
            membros.add(mo);
        }
        o.add("membros", membros);
        return o.toString();
    }

    /**
     * 1-based, so the first stage reports 1 and 0 can mean that no run exists.
     */
    public static int indice(String run) {
        DsCorrida c = corrida(run);
        return c == null ? 0 : c.indice() + 1;
    }

    public static int total(String run) {
        DsCorrida c = corrida(run);
        return c == null ? 0 : c.total();
    }

    /**
     * Floors the difference at zero and converts it to whole seconds. For tempoLimite 1200 and
     * agora 610, the result is 590/20 = 29. For agora 1250, the difference is -50, which gives -2
     * and is then clamped to 0.
     */
    public static int tempoRestante(String run) {
        DsCorrida c = corrida(run);
        return c == null ? 0 : Math.max(0, (c.tempoLimite() - c.agora()) / 20);
    }

    public static double progresso(String run) {
        return DsService.progresso(corrida(run));
    }

    public static boolean queda(String membro, String motivo) {
        MinecraftServer s = servidor();
        if (s == null || membro == null) return false;
        ServerPlayer p;
        // aceita UUID; se não for um UUID válido, procura pelo nome
        try {
            p = s.m_6846_().m_11259_(UUID.fromString(membro.trim()));
        } catch (IllegalArgumentException ignorado) {
            p = s.m_6846_().m_11255_(membro);
        }
        // A null motivo is passed on as "". False covers no server, a player who is not found, and
        // a refusal from DsService.queda.
        return p != null && DsService.queda(p, motivo == null ? "" : motivo);
    }

    public static String podeEntrar(String run) {
        DsCorrida c = corrida(run);
        return c == null ? "sem_corrida" : DsService.podeEntrar(c);
    }

    /**
     * The server is checked first, so DsService.corrida is called directly here. A player who is
     * not found reports "offline".
     */
    public static String entrar(String run, String membro) {
        MinecraftServer s = servidor();
        if (s == null) return "fora_da_thread";
        DsCorrida c = DsService.corrida(run);
        if (c == null) return "sem_corrida";
        ServerPlayer p = s.m_6846_().m_11255_(membro);
        if (p == null) return "offline";
        return DsService.entrar(c, p);
    }

    /**
     * Only UUID strings are accepted, never names. The method returns true only when the UUID
     * belongs to a member of the run and removal was requested.
     */
    public static boolean remover(String run, String membro, String motivo) {
        DsCorrida c = corrida(run);
        if (c == null || membro == null) return false;
        UUID uuid;
        try {
            uuid = UUID.fromString(membro.trim());
        } catch (IllegalArgumentException nao) {
            return false;
        }
        if (c.membro(uuid) == null) return false;
        DsService.removerMembro(c, uuid, motivo, false);
        return true;
    }

    /**
     * True means that an existing run was handed to DsService.finalizar.
     */
    public static boolean encerrar(String run, String resultadoId) {
        DsCorrida c = corrida(run);
        if (c == null) return false;
        DsService.finalizar(c);
        return true;
    }

    public static String pagamentoJson(String run) {
        return servidor() == null ? "" : DsService.pagamentoJson(run);
    }

    /**
     * As with the next three methods, a malformed UUID is caught and reported as false or ""
     * instead of being thrown.
     */
    public static boolean recompensas(String run, String membro, String tipo) {
        if (servidor() == null || membro == null) return false;
        try {
            return DsService.recompensas(run, UUID.fromString(membro.trim()), tipo);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String pendenteDe(String membro) {
        if (servidor() == null || membro == null) return "";
        try {
            return DsService.pendenteDe(UUID.fromString(membro.trim()));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public static boolean consumirPendente(String membro, String corrida) {
        if (servidor() == null || membro == null) return false;
        try {
            return DsService.consumirPendente(UUID.fromString(membro.trim()), corrida);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int pendentes(String run) {
        return servidor() == null ? 0 : DsService.pendentes(run);
    }

    public static boolean buffZeni(String run, String membro, double fator) {
        DsCorrida c = corrida(run);
        if (c == null || membro == null) return false;
        try {
            return DsService.buffZeni(c, UUID.fromString(membro.trim()), fator);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * There is no server check here. Rift systems take a target factor that depends on the wave
     * number. Every other system uses the Last Stand completion factor, whatever the value of
     * onda.
     */
    public static double fatorPrevia(String sistema, int onda) {
        DsEconomiaDef e = DsDados.retrato().economia();
        return DsSistema.porId(sistema).rift()
                ? e.rift().fatorAlvo(onda)
                : e.lastStand().fatorConclusao();
    }

    /**
     * RIFT has a fixed 900 seconds. Any other id reads recargaSegundos from the Last Stand economy
     * config.
     */
    public static int recarga(String sistema) {
        return DsSistema.porId(sistema) == DsSistema.RIFT
                ? 900 : DsDados.retrato().economia().lastStand().recargaSegundos();
    }

    /**
     * yaw is narrowed to float for DsArenas. pontoId is not checked, so a null value is passed
     * through.
     */
    public static boolean arena(String catalogo, String pontoId, double x, double y, double z, double yaw) {
        if (servidor() == null || catalogo == null) return false;
        DsArenas.destino(catalogo, pontoId, x, y, z, (float) yaw);
        return true;
    }

    /**
     * As in the other arena registration calls, true means only that the values were forwarded to
     * DsArenas. It does not mean they were checked.
     */
    public static boolean ponto(String catalogo, int ativacaoTick, int total, double cx, double cy, double cz) {
        if (servidor() == null || catalogo == null) return false;
        DsArenas.ponto(catalogo, ativacaoTick, total, cx, cy, cz);
        return true;
    }

    public static boolean checkpoint(String catalogo, int ativacaoTick, double x, double y, double z) {
        if (servidor() == null || catalogo == null) return false;
        DsArenas.checkpoint(catalogo, ativacaoTick, x, y, z);
        return true;
    }

    public static boolean pontoExtra(String catalogo, int ordinal, String bloco, int ativacaoTick,
                                     double x, double y, double z) {
        if (servidor() == null || catalogo == null || bloco == null) return false;
        DsArenas.extra(catalogo, ordinal, bloco, ativacaoTick, x, y, z);
        return true;
    }

    public static boolean limparArena(String catalogo) {
        if (servidor() == null || catalogo == null) return false;
        DsArenas.limpar(catalogo);
        return true;
    }

    /**
     * Unlike its neighbours, clone passes catalogo on without a null check.
     */
    public static boolean clone(String catalogo, int metaTick) {
        if (servidor() == null) return false;
        DsArenas.clone(catalogo, metaTick);
        return true;
    }

    /**
     * The comandos and comandoPagar/comandoSair calls go straight to DsService with no server
     * check.
     */
    public static void comandos(String run, String catalogo) {
        DsService.comandos(run, catalogo);
    }

    public static String comandoPagar() {
        return DsService.modeloPagar();
    }

    public static String comandoSair() {
        return DsService.modeloSair();
    }

    /**
     * Reads a config value by path, or returns "" without a server. mecanica() relies on ""
     * meaning that no value was found.
     */
    public static String valor(String caminho) {
        return servidor() == null ? "" : DsDados.valor(caminho);
    }

    /**
     * The empty string is the success result. ligarMecanica treats any other text as an error
     * message.
     */
    public static String definirValor(String caminho, String valorJson, boolean persistir) {
        return servidor() == null ? "fora_da_thread" : DsDados.definirValor(caminho, valorJson, persistir);
    }

    public static String recarregar() {
        return servidor() == null ? "fora_da_thread" : DsDados.recarregar();
    }

    /**
     * Runs without a server check, unlike auditar below.
     */
    public static String simular(String catalogo, int seed, double loss) {
        return DsAdmin.simular(catalogo, seed, loss);
    }

    public static String auditar(String catalogo) {
        return servidor() == null ? "" : DsArenas.auditar(catalogo, DsDados.retrato().encontros(), null);
    }

    public static String forcar(String run, String acao) {
        DsCorrida c = corrida(run);
        return c == null ? "sem_corrida"
                : DsAdmin.forcar(c, acao);
    }

    public static String semente(String run) {
        DsCorrida c = corrida(run);
        return c == null ? "" : Long.toString(c.semente());
    }

    public static String mutadores(String run) {
        DsCorrida c = corrida(run);
        return c == null ? "" : String.join(",", c.mutadores());
    }

    /**
     * stage and stageIndex carry the same 1-based value. progress is rounded to three decimals:
     * 0.12345 × 1000 = 123.45, which rounds to 123, and then becomes 0.123.
     */
    public static String progressoJson(String run) {
        DsCorrida c = corrida(run);
        if (c == null) return "";
        JsonObject o = new JsonObject();
        o.addProperty("stage", c.indice() + 1);
        o.addProperty("stageIndex", c.indice() + 1);
        o.addProperty("total", c.total());
        o.addProperty("progress", Math.round(DsService.progresso(c) * 1000d) / 1000d);
        o.addProperty("time", tempoRestante(run));
        o.addProperty("fase", c.fase().name());
        o.addProperty("tipo", DsService.tipoAtual(c));
        int presentes = 0;
        // Every member whose state is anything other than FORA counts as present.
        for (DsMembro m : c.membros()) if (m.estado() != DsEstadoMembro.FORA) presentes++;
        o.addProperty("presentes", presentes);
        return o.toString();
    }

    /**
     * Personal best fields are added only when the player is found. The server-wide record under
     * "servidor" is added whenever there is a server and a catalogue.
     */
    public static String recordeJson(String membro, String catalogo) {
        MinecraftServer s = servidor();
        if (s == null || catalogo == null) return "";
        JsonObject o = new JsonObject();
        ServerPlayer p = membro == null ? null : s.m_6846_().m_11255_(membro);
        if (p != null) {
            // The array is read as points, time and combo, in that order. Time is divided by 20
            // into whole seconds.
            int[] rec = DsJogadorNbt.recorde(p, catalogo);
            o.addProperty("pontos", rec[0]);
            o.addProperty("tempo", rec[1] / 20);
            o.addProperty("combo", rec[2]);
        }
        o.add("servidor", DsRecordes.de(catalogo));
        return o.toString();
    }

    public static boolean alternarDebug(String run, UUID jogador) {
        // corrida(run) can be null here, and the call is made anyway.
        return DsService
                .alternarDebug(corrida(run), jogador);
    }

    /**
     * Returns a fresh list of run ids, or an immutable empty list without a server.
     */
    public static List<String> corridas() {
        if (servidor() == null) return List.of();
        List<String> ids = new ArrayList<>();
        for (DsCorrida c : DsService.corridas()) {
            ids.add(c.run());
        }
        return ids;
    }

    public static List<String> mecanicas() {
        return MecanicasTematicas.ids();
    }

    /**
     * Reports each config path of the mechanic together with its current value. An empty value
     * becomes JSON null, and any other value is parsed as JSON. ligada starts true and becomes
     * false unless every value is exactly "true". For example, paladar_whis with values "true" and
     * "false" reports false.
     */
    public static String mecanica(String id) {
        MecanicasTematicas.Mecanica m = MecanicasTematicas.de(id);
        if (m == null || servidor() == null) return "";
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id());
        o.addProperty("descricao", m.descricao());
        o.addProperty("onde", m.onde());
        JsonArray blocos = new JsonArray();
        JsonArray ativos = new JsonArray();
        boolean toda = true;
        for (String caminho : m.caminhosAtivo()) {
            blocos.add(caminho);
            String valor = DsDados.valor(caminho);
            if (valor.isEmpty()) ativos.add(JsonNull.INSTANCE);
            else ativos.add(JsonParser.parseString(valor));
            toda &= "true".equals(valor);
        }
        o.add("blocos", blocos);
        o.add("ativo", ativos);
        o.addProperty("ligada", toda);
        return o.toString();
    }

    /**
     * Stops at the first path whose value is not exactly "true". A missing value ("") also counts
     * as off.
     */
    public static boolean mecanicaLigada(String id) {
        MecanicasTematicas.Mecanica m = MecanicasTematicas.de(id);
        if (m == null || servidor() == null) return false;
        for (String caminho : m.caminhosAtivo()) {
            if (!"true".equals(DsDados.valor(caminho))) return false;
        }
        return true;
    }

    /**
     * Writes each path in order and returns at the first error, prefixed with its path. Paths
     * written before the failure keep their new value. An empty result means that every path was
     * set and the change was logged.
     */
    public static String ligarMecanica(String id, boolean ligar, boolean persistir) {
        MecanicasTematicas.Mecanica m = MecanicasTematicas.de(id);
        if (m == null) return "mecanica_desconhecida";
        if (servidor() == null) return "fora_da_thread";
        for (String caminho : m.caminhosAtivo()) {
            String r = DsDados.definirValor(caminho, ligar ? "true" : "false", persistir);
            if (!r.isEmpty()) return caminho + ": " + r;
        }
        LogUtils.getLogger().info("[Desafios] mecânica {} {} pela API{}",
                m.id(), ligar ? "LIGADA" : "DESLIGADA", persistir ? " (gravada)" : "");
        return "";
    }

    /**
     * Until this is called with true, disponivel() stays false, and iniciar then reports
     * "v2_indisponivel".
     */
    public static void definirPronto(boolean ok) {
        pronto = ok;
    }
}

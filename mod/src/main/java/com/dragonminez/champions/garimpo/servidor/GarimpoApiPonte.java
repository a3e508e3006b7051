package com.dragonminez.champions.garimpo.servidor;

import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ponte chamada pela API externa para ler o estado e comandar o evento. Fora da thread do servidor
 * as chamadas devolvem algo vazio ou "fora_da_thread".
 */
public final class GarimpoApiPonte {

    private GarimpoApiPonte() {
    }

    /**
     * Returns null when no server is running or m_18695_() is false; every public entry point
     * treats null as the off-thread case.
     */
    private static MinecraftServer servidorAtivo() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server != null && server.m_18695_() ? server : null;
    }

    /**
     * A null or blank reference, or a null server, gives null, so callers need only one null
     * check.
     */
    private static ServerPlayer jogador(MinecraftServer server, String referencia) {
        if (server == null || referencia == null || referencia.isBlank()) {
            return null;
        }
        // Text that parses as a UUID is looked up only by UUID. If no one matches, the result is
        // null without trying the name lookup.
        try {
            return server.m_6846_().m_11259_(UUID.fromString(referencia.trim()));
        } catch (IllegalArgumentException notUuid) {
            return server.m_6846_().m_11255_(referencia.trim());
        }
    }

    /** Estado do evento como JSON, ou vazio fora da thread do servidor. */
    public static String estado() {
        MinecraftServer server = servidorAtivo();
        if (server == null) {
            return "";
        }
        JsonObject obj = new JsonObject();
        // With no event, fase is "DESLIGADO", evento is "", fimMs is 0, inicioMs holds the next
        // expected start, and frentes stays an empty object.
        obj.addProperty("chave", GarimpoServico.ligada());
        obj.addProperty("mapaPronto", GarimpoMapa.pronta(server));
        GarimpoEvento e = GarimpoServico.evento();
        obj.addProperty("evento", e == null ? "" : e.id);
        obj.addProperty("fase", e == null ? "DESLIGADO" : e.fase.name());
        obj.addProperty("teste", e != null && e.teste);
        obj.addProperty("inicioMs", e == null ? GarimpoServico.proximoInicio(System.currentTimeMillis()) : e.inicioMs);
        obj.addProperty("fimMs", e == null ? 0L : e.fimMs());
        JsonObject frentes = new JsonObject();
        if (e != null) {
            for (Map.Entry<String, List<GarimpoFrente>> entrada : e.frentes.entrySet()) {
                JsonArray fs = new JsonArray();
                for (var f : entrada.getValue()) {
                    JsonObject fo = new JsonObject();
                    fo.addProperty("n", f.n);
                    fo.addProperty("membros", f.ativosNaFrente());
                    fs.add(fo);
                }
                frentes.add(entrada.getKey(), fs);
            }
        }
        obj.add("frentes", frentes);
        return obj.toString();
    }

    /** Faixa de um jogador, ou vazio se não estiver online. */
    public static String faixaDe(String referencia) {
        ServerPlayer p = jogador(servidorAtivo(), referencia);
        return p == null ? "" : GarimpoServico.faixa(p);
    }

    /** Carga do jogador como JSON {minerio:qtd}. remessa=true lê a remessa em vez da carga. */
    public static String carga(String referencia, boolean remessa) {
        ServerPlayer p = jogador(servidorAtivo(), referencia);
        if (p == null) {
            return "";
        }
        GarimpoJogador gj = GarimpoServico.jog(p);
        if (gj == null) {
            return "";
        }
        JsonObject obj = new JsonObject();
        for (Minerio m : Minerio.todos()) {
            obj.addProperty(m.chave, remessa ? gj.carga.remessa[m.ordinal()] : gj.carga.carga[m.ordinal()]);
        }
        return obj.toString();
    }

    /** Inicia o evento no instante pedido. */
    public static String iniciar(long inicioMs, boolean teste) {
        MinecraftServer server = servidorAtivo();
        // Returns "fora_da_thread" instead of starting when there is no active server.
        return server == null ? "fora_da_thread" : GarimpoServico.iniciar(server, teste, false, false, "", inicioMs);
    }

    public static String parar(String motivo) {
        MinecraftServer server = servidorAtivo();
        return server == null ? "fora_da_thread" : GarimpoServico.parar(motivo);
    }

    public static String recarregar() {
        MinecraftServer server = servidorAtivo();
        return server == null ? "fora_da_thread" : GarimpoServico.recarregar();
    }

    /** Registra um nível a partir de JSON; um JSON que não se lê vira "json_invalido". */
    public static String registrarNivel(String json) {
        if (servidorAtivo() == null) {
            return "fora_da_thread";
        }
        // RuntimeException covers text that is not valid JSON, JSON that is not an object, and
        // anything registrar throws. A null message yields "json_invalido: null".
        try {
            return GarimpoConfig.registrar(JsonParser.parseString(json).getAsJsonObject());
        } catch (RuntimeException e) {
            return "json_invalido: " + e.getMessage();
        }
    }

    /** Próximo instante de início esperado. */
    public static long proximo() {
        return GarimpoServico.proximoInicio(System.currentTimeMillis());
    }

    /** Pede a saída do jogador do evento. */
    public static String sair(String referencia) {
        MinecraftServer server = servidorAtivo();
        if (server == null) {
            return "fora_da_thread";
        }
        ServerPlayer p = jogador(server, referencia);
        return p == null ? "offline" : GarimpoServico.pedirSaida(p, "api");
    }

    /** Segundos restantes de combate (-1 se o jogador não estiver online). */
    public static long combateRestante(String referencia) {
        ServerPlayer p = jogador(servidorAtivo(), referencia);
        return p == null ? -1 : GarimpoServico.combateRestanteSeg(p);
    }

    /** Se o jogador está na doca agora; {@code false} se não estiver online. */
    public static boolean naDoca(String referencia) {
        ServerPlayer p = jogador(servidorAtivo(), referencia);
        return p != null && GarimpoServico.naDocaAgora(p);
    }

    /** Ids dos níveis configurados. */
    static java.util.List<String> idsNiveis() {
        return GarimpoConfig.niveis().stream().map(n -> n.id).toList();
    }
}

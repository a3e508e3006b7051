package com.dragonminez.champions.invasao;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.bosses.comum.ContaGolpes;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * O canal de rede das invasões: ações do cliente para o servidor e pacotes de estado
 * e efeitos para os jogadores da zona.
 */
public final class InvasaoRede {

    /** O nome do canal das invasões. */
    public static final String CANAL = "invasao";

    /** Teto do JSON que sai por pacote: acima disso o pacote é descartado com queixa. */
    public static final int MAX_JSON = 32_768;

    private static SimpleChannel canal;

    private InvasaoRede() {
    }

    // ---- ações entrantes (cliente para o servidor) -----------------------------------------

    private static final Map<String, BiConsumer<ServerPlayer, JsonObject>> ACOES = new ConcurrentHashMap<>();

    /** Registra o canal e os dois pacotes. */
    public static void registrar() {
        // Client and server check the peer's protocol version with the same predicate.
        SimpleChannel net = NetworkRegistry.ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath(
                        "dragonminez", CANAL))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Discriminators 0 and 1 pair each class with its direction. Both sides must register the
        // same ids.
        net.messageBuilder(InvasaoS2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(InvasaoS2C::new)
                .encoder(InvasaoS2C::encode)
                .consumerMainThread(InvasaoS2C::handle)
                .add();
        net.messageBuilder(InvasaoAcaoC2S.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .decoder(InvasaoAcaoC2S::new)
                .encoder(InvasaoAcaoC2S::encode)
                .consumerMainThread(InvasaoAcaoC2S::handle)
                .add();
        canal = net;
    }


    /** Registra uma ação do cliente pelo tipo. */
    public static void aoAcao(String tipo, BiConsumer<ServerPlayer, JsonObject> f) {
        if (tipo == null || f == null) return;
        ACOES.put(tipo, f);
    }

    /** Janela de taxa por jogador: início da janela e pedidos contados nela. */
    private static final Map<UUID, long[]> TAXA = new ConcurrentHashMap<>();

    /** O último estado e o último "você" enviados a cada jogador. */
    private static final Map<UUID, String> ULTIMO_ESTADO = new ConcurrentHashMap<>();
    private static final Map<UUID, String> ULTIMO_VOCE = new ConcurrentHashMap<>();

    /**
     * O que o cliente mandou: confere tamanho, sala e taxa por segundo, e só chama a ação
     * registrada com um objeto JSON válido.
     */
    static void recebido(ServerPlayer p, String tipo, String json) {
        if (p == null || tipo == null || json == null) return;
        // The length is measured in UTF-16 chars and checked before parsing, so oversized bodies
        // never reach the JSON parser or the rate counter.
        if (json.length() > 4096) return;                              // pedido de humano é curto
        // The room check runs before the rate count, so a player outside any room does not use up
        // a window.
        if (InvasaoDiretor.salaDe(p) == null) return;                  // sem sala, nada a fazer
        long agora = ChampionsCombatClock.nowMs();
        // Fixed one-second window per player, keyed by UUID: t[0] is the window start in ms and
        // t[1] the requests counted since then. The array is created once per player and changed
        // in place.
        long[] t = TAXA.computeIfAbsent(p.m_20148_(), k -> new long[]{agora, 0});
        // A new window opens only when more than 1000 ms have passed. With a start of 10 000, a
        // request at 11 000 still counts in the old window and one at 11 001 resets it.
        if (agora - t[0] > 1000) { t[0] = agora; t[1] = 0; }
        // The counter goes up before the check, so the 21st request in a window and every one
        // after it are dropped. Dropped requests still count, so spamming keeps a player blocked
        // until the window resets.
        if (++t[1] > 20) return;                                       // no máximo 20 pedidos por segundo
        // The rate is counted before the handler lookup, so requests of an unregistered type also
        // use up the window.
        BiConsumer<ServerPlayer, JsonObject> f = ACOES.get(tipo);
        if (f == null) return;
        JsonObject j;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) return;
            j = e.getAsJsonObject();
        } catch (RuntimeException x) {
            return;                                                    // JSON mal formado é ignorado
        }
        // LinkageError is caught as well, so a handler that fails to link is reported through
        // falhou and does not escape the packet handler.
        try { f.accept(p, j); } catch (RuntimeException | LinkageError x) {
            InvasaoDiretor.falhou("acao " + tipo, x);
        }
    }

    // ---- saída -------------------------------------------------------------------------------

    /** Envia um pacote a um jogador. */
    public static void enviar(ServerPlayer p, String tipo, JsonObject json) {
        // Does nothing until registrar has set the channel.
        if (canal == null || p == null || json == null) return;
        InvasaoS2C pacote = pacote(tipo, json.toString());
        if (pacote != null) enviar(p, pacote);
    }

    /** Envia um pacote a todos os jogadores da zona. */
    public static void paraZona(InvasaoSala s, String tipo, JsonObject json) {
        if (canal == null || json == null) return;
        InvasaoS2C pacote = pacote(tipo, json.toString());
        if (pacote == null) return;
        for (ServerPlayer p : s.jogadores()) enviar(p, pacote);
    }

    /** Empacota dentro do teto de tamanho ou descarta com queixa. */
    private static InvasaoS2C pacote(String tipo, String txt) {
        // The cap counts UTF-8 bytes. Every char takes at least one byte, so a payload that passes
        // is also within the MAX_JSON length InvasaoS2C writes and reads. An oversized payload is
        // reported and nothing is sent to anyone.
        if (txt.getBytes(StandardCharsets.UTF_8).length > MAX_JSON) {
            InvasaoDiretor.falhou("json grande demais: " + tipo,
                    new IllegalStateException(tipo));
            return null;
        }
        return new InvasaoS2C(tipo, txt);
    }

    private static void enviar(ServerPlayer p, InvasaoS2C pacote) {
        canal.send(PacketDistributor.PLAYER.with(() -> p), pacote);
    }

    /** O cliente fala com o servidor pelo único canal das invasões. */
    public static void aoServidor(InvasaoAcaoC2S m) {
        if (canal != null && m != null) canal.sendToServer(m);
    }

    // ---- envio pelo loop ----------------------------------------------------------------------


    /**
     * O estado da sala para os jogadores da zona; só reenvia a quem ainda não tem o estado
     * atual, a não ser que {@code forcar}.
     */
    static void estadoDaSala(InvasaoSala s, boolean forcar) {
        // The next send time moves forward before any early return, so a missing channel or an
        // empty zone still waits 500 ms before the next attempt.
        s.proximoEstadoMs = s.agoraMs() + 500;                         // duas vezes por segundo
        if (canal == null) return;
        List<ServerPlayer> jogadores = s.jogadores();
        if (jogadores.isEmpty()) return;
        long msAto = s.msNoAto();
        JsonObject e = new JsonObject();
        JsonObject zona = new JsonObject();
        zona.addProperty("x", s.centro().f_82479_);
        zona.addProperty("y", s.centro().f_82480_);
        zona.addProperty("z", s.centro().f_82481_);
        zona.addProperty("r", s.raio());
        e.add("zona", zona);
        e.addProperty("msAto", msAto);
        e.addProperty("pactoAlcance", s.num("pacto", "alcance", 6));
        e.addProperty("ato", s.ato.name());
        e.addProperty("atoNome", s.ato.chaveNome());
        e.addProperty("exercito", s.exercito);                        // "cooler"/"ginyu"/"freeza"
        e.addProperty("nivel", s.nivelInvasao());                    // Nv. do cabeçalho, lido do nome
        e.addProperty("defesa", Math.round(s.inv.ivDefesa() * 1000.0) / 1000.0);

        // The relic act has its own limit. With reliquiaS 60 the limit is 60 000 ms, so at 45 000
        // ms into the act the clock shows 15.
        long limite = (long) ((s.ato == InvasaoAto.RELIQUIA
                ? s.num("tempos", "reliquiaS", 60) : s.num("tempos", "atoLimiteS", 240)) * 1000L);
        // Both branches are clamped at 0, so the clock never goes negative after the limit passes.
        e.addProperty("relogio", s.ato == InvasaoAto.REUNIAO
                || s.ato == InvasaoAto.ABERTURA
                ? Math.max(0, s.inv.ivTimer() / 20)                    // contagem da invasão, em segundos
                : Math.max(0, (limite - s.msNoAto()) / 1000L));
        if (s.ato == InvasaoAto.CRONICA) e.add("cronica", cronicaJson(s));

        // Listeners may add fields to e before it is serialised. Each call is wrapped by seguro,
        // so one failing listener stops neither the others nor the send.
        for (InvasaoOuvinte o : listaOuvintes()) {
            InvasaoDiretor.seguro(() -> o.aoEstado(s, e), "aoEstado");
        }
        String txt = e.toString();
        // A room-wide change resends to every player. Otherwise only players whose own last text
        // differs get it, such as new arrivals or players whose entry was forgotten. forcar sends
        // to all.
        boolean mudou = !txt.equals(s.ultimoEstado);
        s.ultimoEstado = txt;
        InvasaoS2C pacote = pacote("estado", txt);
        if (pacote == null) return;
        for (ServerPlayer p : jogadores) {
            if (!forcar && !mudou && txt.equals(ULTIMO_ESTADO.get(p.m_20148_()))) continue;
            // The text is recorded before sending, and only for players who are actually sent it.
            ULTIMO_ESTADO.put(p.m_20148_(), txt);
            enviar(p, pacote);
        }
    }

    /** A parte e a posição de cada jogador, mais o top 3; só envia a quem teve o dado mudado. */
    static void voceDaSala(InvasaoSala s) {
        // Every account is ranked, not just three, so each player's position can be looked up.
        // Positions start at 1, and a player without an account gets 0.
        List<ContaGolpes.Parte> top = s.conta.top(Integer.MAX_VALUE);
        Map<String, Integer> pos = new HashMap<>();
        for (int i = 0; i < top.size(); i++) pos.put(top.get(i).conta, i + 1);
        JsonArray top3 = new JsonArray();
        for (int i = 0; i < Math.min(3, top.size()); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("nome", top.get(i).nome);
            o.addProperty("parte", (int) Math.round(top.get(i).total()));
            top3.add(o);
        }
        for (ServerPlayer p : s.jogadores()) {
            JsonObject v = new JsonObject();
            v.addProperty("parte", (int) Math.round(s.parteDe(p.m_20148_())));
            v.addProperty("posicao", pos.getOrDefault(p.m_20148_().toString(), 0));
            // The same top3 array is shared by every player's object in this pass.
            v.add("top", top3);
            for (InvasaoOuvinte o : listaOuvintes()) {
                InvasaoDiretor.seguro(() -> o.aoVoce(s, p, v), "aoVoce");
            }
            String txt = v.toString();
            // Only sent when the text differs from the last one sent to this player, listener
            // additions included.
            if (txt.equals(ULTIMO_VOCE.get(p.m_20148_()))) continue;
            ULTIMO_VOCE.put(p.m_20148_(), txt);
            enviar(p, "voce", v);
        }
    }

    /** A crônica que a tela lê: resultado, top 3 e tp. */
    static JsonObject cronicaJson(InvasaoSala s) {
        JsonObject c = new JsonObject();
        // A null result becomes "", so the field is always present.
        c.addProperty("resultado", s.resultado == null ? "" : s.resultado);
        JsonArray top = new JsonArray();
        for (ContaGolpes.Parte p : s.conta.top(3)) {
            JsonObject o = new JsonObject();
            o.addProperty("nome", p.nome);
            o.addProperty("parte", (int) Math.round(p.total()));
            top.add(o);
        }
        c.add("top", top);
        // 20 only for "victory". Any other result, including null, gives 0.
        c.addProperty("tp", "victory".equals(s.resultado) ? 20 : 0);
        return c;
    }

    /** A sala acabou: esquece o que foi enviado a cada jogador dela. */
    static void cronica(InvasaoSala s) {
        // Only players currently inside the zone are cleared. Others keep their entries until saiu
        // or esquecer runs.
        for (ServerPlayer p : s.jogadores()) {
            ULTIMO_ESTADO.remove(p.m_20148_());
            ULTIMO_VOCE.remove(p.m_20148_());
        }
    }

    /** Saiu da zona: o cliente recebe "sair" e o traço enviado é esquecido. */
    static void saiu(ServerPlayer p) {
        // Cleared before "sair" is sent, so the next state after re-entering is sent in full.
        ULTIMO_ESTADO.remove(p.m_20148_());
        ULTIMO_VOCE.remove(p.m_20148_());
        enviar(p, "sair", new JsonObject());
    }

    /** Sessão encerrada: apaga a taxa e o que foi enviado ao jogador. */
    static void esquecer(UUID u) {
        TAXA.remove(u);
        ULTIMO_ESTADO.remove(u);
        ULTIMO_VOCE.remove(u);
    }

    /** Uma posição como objeto JSON com x, y e z. */
    public static JsonObject posicao(Vec3 p) {
        JsonObject j = new JsonObject();
        j.addProperty("x", p.f_82479_);
        j.addProperty("y", p.f_82480_);
        j.addProperty("z", p.f_82481_);
        return j;
    }

    /** Uma posição como array JSON [x, y, z]. */
    public static JsonArray vetor(Vec3 p) {
        JsonArray j = new JsonArray();
        j.add(p.f_82479_);
        j.add(p.f_82480_);
        j.add(p.f_82481_);
        return j;
    }

    private static List<InvasaoOuvinte> listaOuvintes() {
        return InvasaoDiretor.ouvintes();
    }
}

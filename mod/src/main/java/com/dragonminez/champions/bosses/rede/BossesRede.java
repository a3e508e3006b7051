/*
 * Owns the "dragonminez:bosses" channel, which registrar builds and gives both message types. The
 * send helpers push BossEstadoS2C to one player or to all players, and pedir sends BossAcaoC2S
 * from the client. aoPedir and acao form a server-side table of named action handlers. canal stays
 * null until registrar runs, so every send before then is silently dropped. Sends and incoming
 * actions also need BossesChave.ligada(), except enviarCompartilhado.
 */
package com.dragonminez.champions.bosses.rede;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.bosses.BossesChave;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.LoggerFactory;

public final class BossesRede {

    /**
     * These are the codes carried in BossEstadoS2C.tipo, and the receiving side reads their
     * meaning from the same numbers.
     */
    public static final int ESTADO = 0;
    public static final int BARRA = 1;
    public static final int PARTE = 2;
    public static final int FX = 3;
    public static final int FENDA = 4;
    public static final int RESULTADO = 5;
    public static final int CENARIO = 6;

    /**
     * This is the limit on JSON length that cabe checks, 32 * 1024 = 32768 chars.
     */
    public static final int MAX_JSON = 32 * 1024;

    private BossesRede() {
    }

    public static String json(Object objeto) {
        return GSON.toJson(objeto);
    }

    public static <T> T ler(String json, Class<T> tipo) {
        return GSON.fromJson(json, tipo);
    }

    /**
     * A null or oversized text is logged and refused; for example, a 40000-char text is over
     * 32768, so the caller sends nothing.
     */
    private static boolean cabe(int tipo, String json) {
        if (json != null && json.length() <= MAX_JSON) return true;
        LoggerFactory.getLogger("DMZ/Bosses")
                .warn("pacote tipo {} acima de {}: não enviado", tipo, MAX_JSON);
        return false;
    }

    private static final Gson GSON = new Gson();

    private static SimpleChannel canal;
    private static final Map<String, BiConsumer<ServerPlayer, String>> ACOES = new ConcurrentHashMap<>();

    public static void registrar() {
        SimpleChannel canalNovo = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", "bosses"))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Ids follow registration order, so state is 0 and action is 1, and reordering these calls
        // changes the ids.
        int id = 0;
        canalNovo.messageBuilder(BossEstadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(BossEstadoS2C::new).encoder(BossEstadoS2C::encode)
                .consumerMainThread(BossEstadoS2C::handle).add();
        canalNovo.messageBuilder(BossAcaoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(BossAcaoC2S::new).encoder(BossAcaoC2S::encode)
                .consumerMainThread(BossAcaoC2S::handle).add();
        // canal is published only after both messages are added, so no sender sees a channel with
        // only one message type.
        canal = canalNovo;
    }

    public static void enviar(ServerPlayer jogador, int tipo, String json) {
        if (canal != null && BossesChave.ligada() && jogador != null && cabe(tipo, json)) {
            canal.send(PacketDistributor.PLAYER.with(() -> jogador), new BossEstadoS2C(tipo, json));
        }
    }

    /**
     * This is the same as enviar but skips the BossesChave.ligada() check.
     */
    public static void enviarCompartilhado(ServerPlayer jogador, int tipo, String json) {
        if (canal != null && jogador != null && cabe(tipo, json)) {
            canal.send(PacketDistributor.PLAYER.with(() -> jogador), new BossEstadoS2C(tipo, json));
        }
    }

    public static void paraTodos(int tipo, String json) {
        if (canal != null && BossesChave.ligada() && cabe(tipo, json)) {
            canal.send(PacketDistributor.ALL.noArg(), new BossEstadoS2C(tipo, json));
        }
    }

    public static void pedir(String acao, String arg) {
        if (canal != null) {
            canal.sendToServer(new BossAcaoC2S(acao, arg));
        }
    }

    /**
     * Registering a second handler under the same name replaces the first.
     */
    public static void aoPedir(String acao, BiConsumer<ServerPlayer, String> funcao) {
        ACOES.put(acao, funcao);
    }

    /**
     * BossAcaoC2S.handle calls this on the main thread, and unknown names or a switched-off key
     * are ignored.
     */
    static void acao(ServerPlayer p, String acao, String arg) {
        if (!BossesChave.ligada()) return;
        BiConsumer<ServerPlayer, String> funcao = ACOES.get(acao);
        if (funcao != null) {
            funcao.accept(p, arg);
        }
    }
}

/*
 * Owns the one SimpleChannel for these packets and assigns their message ids. It links them to the
 * rest of the mod through two hooks: a Receptor on the client and a handler for GarimpoAcaoC2S on
 * the server. Server code sends with enviar, which stays silent while ligada is false, or with
 * enviarSempre, which ignores that switch; the client sends with pedir. Every send path does
 * nothing until registrar has stored the channel. The helpers at the end form the wire format
 * shared by the packet classes.
 */
package com.dragonminez.champions.garimpo.rede;

import com.dragonminez.champions.ChampionsBuildInfo;

import io.netty.handler.codec.DecoderException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canal de rede do garimpo: registro dos pacotes, envio e pontos de extensao para o cliente e o
 * servidor.
 */
public final class GarimpoRede {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");

    /**
     * Keys of failures already logged, so a hook that keeps throwing for the same message class or
     * action is warned about only once. The set is never cleared.
     */
    private static final Set<String> LOGADOS = ConcurrentHashMap.newKeySet();

    /** Teto de itens por lista nos decoders. */
    static final int MAX_LISTA = 4096;

    /**
     * Cap on UUID lists, such as Extratora's carriers, applied both when writing and when
     * decoding.
     */
    static final int MAX_UUIDS = 64;

    private static SimpleChannel canal;

    /**
     * Volatile so a change made on one thread is seen by senders on others. It starts false, so
     * enviar sends nothing until definirLigada(true) is called.
     */
    private static volatile boolean ligada = false;

    private static volatile Receptor receptorCliente;

    private static volatile BiConsumer<ServerPlayer, GarimpoAcaoC2S> tratadorServidor;

    public static void registrar() {
        // Each side accepts a peer only if ChampionsBuildInfo.acceptsNetworkProtocol approves its
        // protocol version.
        final SimpleChannel ch = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", "garimpo"))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();

        // Message ids come from the order of these calls, 0 through 8. Client and server must
        // register in the same order, and inserting a message anywhere but the end renumbers every
        // message after it.
        int i = 0;
        ch.messageBuilder(GarimpoEstadoS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoEstadoS2C::new).encoder(GarimpoEstadoS2C::encode)
                .consumerMainThread(GarimpoEstadoS2C::handle).add();
        ch.messageBuilder(GarimpoPortaisS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoPortaisS2C::new).encoder(GarimpoPortaisS2C::encode)
                .consumerMainThread(GarimpoPortaisS2C::handle).add();
        ch.messageBuilder(GarimpoMapaS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoMapaS2C::new).encoder(GarimpoMapaS2C::encode)
                .consumerMainThread(GarimpoMapaS2C::handle).add();
        ch.messageBuilder(GarimpoMundoS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoMundoS2C::new).encoder(GarimpoMundoS2C::encode)
                .consumerMainThread(GarimpoMundoS2C::handle).add();
        ch.messageBuilder(GarimpoCargaS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoCargaS2C::new).encoder(GarimpoCargaS2C::encode)
                .consumerMainThread(GarimpoCargaS2C::handle).add();
        ch.messageBuilder(GarimpoFxS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoFxS2C::new).encoder(GarimpoFxS2C::encode)
                .consumerMainThread(GarimpoFxS2C::handle).add();
        ch.messageBuilder(GarimpoResultadoS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoResultadoS2C::new).encoder(GarimpoResultadoS2C::encode)
                .consumerMainThread(GarimpoResultadoS2C::handle).add();
        ch.messageBuilder(GarimpoAvisoS2C.class, i++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(GarimpoAvisoS2C::new).encoder(GarimpoAvisoS2C::encode)
                .consumerMainThread(GarimpoAvisoS2C::handle).add();

        ch.messageBuilder(GarimpoAcaoC2S.class, i++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(GarimpoAcaoC2S::new).encoder(GarimpoAcaoC2S::encode)
                .consumerMainThread(GarimpoAcaoC2S::handle).add();

        // Assigned last. Until then canal is null and every send method returns without sending.
        canal = ch;
    }

    private GarimpoRede() {
    }

    /** Destino dos pacotes que chegam ao cliente. */
    public interface Receptor {

        void receber(Object mensagem);
    }

    public static void definirReceptorCliente(Receptor r) {
        receptorCliente = r;
    }

    /**
     * Does nothing when no receptor is set, when the message is null, or when the physical side is
     * not a client. A RuntimeException from the receptor is caught, logged once per message class
     * and not rethrown.
     */
    public static void entregarAoCliente(Object mensagem) {
        Receptor r = receptorCliente;
        // A checagem da parte fisica acontece antes de encostar em qualquer classe do cliente.
        if (r == null || mensagem == null || !FMLEnvironment.dist.isClient()) {
            return;
        }
        try {
            r.receber(mensagem);
        } catch (RuntimeException e) {
            if (LOGADOS.add("cliente:" + mensagem.getClass().getName())) {
                LOG.warn("receptor do cliente falhou em {}", mensagem.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Drops the action without a word when the channel is not registered or acao is null. Unlike
     * enviar, it does not check ligada.
     */
    public static void pedir(GarimpoAcaoC2S acao) {
        SimpleChannel ch = canal;
        if (ch != null && acao != null) {
            ch.sendToServer(acao);
        }
    }

    public static void definirTratadorServidor(BiConsumer<ServerPlayer, GarimpoAcaoC2S> t) {
        tratadorServidor = t;
    }

    /**
     * Runs the installed server handler. A null player, a null action or a missing handler means
     * the action is ignored. Failures are logged once per acao.acao value and are not rethrown.
     */
    static void acaoDoCliente(ServerPlayer jogador, GarimpoAcaoC2S acao) {
        BiConsumer<ServerPlayer, GarimpoAcaoC2S> t = tratadorServidor;
        if (jogador == null || acao == null || t == null) {
            return;
        }
        try {
            t.accept(jogador, acao);
        } catch (RuntimeException e) {
            if (LOGADOS.add("servidor:" + acao.acao)) {
                LOG.warn("acao {} do cliente falhou", acao.acao, e);
            }
        }
    }

    public static void definirLigada(boolean on) {
        ligada = on;
    }

    public static boolean ligada() {
        return ligada;
    }

    /** Manda para um jogador. Silencioso enquanto o sistema esta desligado ou sem o canal montado. */
    public static void enviar(ServerPlayer jogador, Object mensagem) {
        SimpleChannel ch = canal;
        if (ch == null || !ligada() || jogador == null) {
            return;
        }
        ch.send(PacketDistributor.PLAYER.with(() -> jogador), mensagem);
    }

    /**
     * Each player goes through the single-player enviar, so the ligada and null checks apply per
     * player. A null collection is ignored.
     */
    public static void enviar(Collection<ServerPlayer> jogadores, Object mensagem) {
        if (jogadores == null) {
            return;
        }
        for (ServerPlayer jogador : jogadores) {
            enviar(jogador, mensagem);
        }
    }

    /**
     * Bypasses the ligada switch and sends whenever the channel exists and the player is not null.
     */
    public static void enviarSempre(ServerPlayer jogador, Object mensagem) {
        SimpleChannel ch = canal;
        if (ch != null && jogador != null) {
            ch.send(PacketDistributor.PLAYER.with(() -> jogador), mensagem);
        }
    }

    // ---------- Utilidades de serializacao compartilhadas pelos pacotes ----------

    static String corta(String s, int max) {
        // Truncates to at most max characters, and null becomes empty: corta("abcdef", 4) gives
        // "abcd".
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    static void u8(FriendlyByteBuf buf, int valor) {
        // Only the low byte is sent, so 256 becomes 0 and -1 reads back unsigned as 255.
        buf.writeByte(valor & 0xFF);
    }

    static void str(FriendlyByteBuf buf, String s, int max) {
        // Truncating first keeps the string within the same max passed to the writer and expected
        // by the reader.
        buf.m_130072_(corta(s, max), max);
    }

    static int lerN(FriendlyByteBuf buf, int max) {
        // A var-int can decode to a negative number, so both bounds are checked before callers
        // size a list with this count.
        int n = buf.m_130242_();
        if (n < 0 || n > max) {
            throw new DecoderException("garimpo: lista com tamanho invalido " + n);
        }
        return n;
    }

    static <T> List<T> copia(List<T> itens) {
        // Returns an immutable list. Null gives an empty list, and a null element makes
        // List.copyOf throw NullPointerException.
        return itens == null ? List.of() : List.copyOf(itens);
    }
}

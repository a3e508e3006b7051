/*
 * Sets up the "dragonminez:realidades" network channel and routes its traffic. Server code sends
 * cards with enviar or enviarSempre, each decoded card on the client goes to a single registered
 * Receptor, and each client action reaches a single server handler after a per-player rate check.
 * registrar must run before anything is sent, because every send does nothing while canal is null.
 * The ligada switch gates normal sends and incoming actions. Failures in either callback are
 * caught and logged once per key. The static helpers clamp, cut and check the values that the
 * message classes write and read.
 */
package com.dragonminez.champions.realidades.rede;

import com.dragonminez.champions.ChampionsBuildInfo;

import io.netty.handler.codec.DecoderException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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

public final class RealidadesRede {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Realidades");
    /** Chaves de falha ja registradas, pra cada uma aparecer no log so uma vez. */
    private static final Set<String> LOGADOS = ConcurrentHashMap.newKeySet();
    public static final int VERSAO = 1;

    /** Tamanho maximo aceito para uma lista lida da rede. */
    static final int MAX_LISTA = 64;

    /** Acoes aceitas por jogador a cada segundo. */
    public static final int ACOES_POR_SEGUNDO = 8;

    private RealidadesRede() {}

    @FunctionalInterface public interface Receptor { void receber(Object cartao); }

    // --- canal: o servidor escreve um cartao, o cliente le um cartao ---

    private static SimpleChannel canal;
    /**
     * These are volatile so a value set on one thread is seen by the network and main threads
     * without locking.
     */
    private static volatile boolean ligada = false;
    private static volatile Receptor receptorCliente;
    private static volatile BiConsumer<ServerPlayer, RealidadesAcaoC2S> tratadorServidor;

    /** Registra o canal e todas as mensagens, na ordem dos ids. */
    public static void registrar() {
        SimpleChannel c = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", "realidades"))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Ids come from registration order, 0 to 6 here, so both sides must run this same
        // sequence; inserting a message in the middle shifts every later id.
        int id = 0;
        c.messageBuilder(RealidadesEstadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesEstadoS2C::new).encoder(RealidadesEstadoS2C::encode)
                .consumerMainThread(RealidadesEstadoS2C::handle).add();
        c.messageBuilder(RealidadesTelaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesTelaS2C::new).encoder(RealidadesTelaS2C::encode)
                .consumerMainThread(RealidadesTelaS2C::handle).add();
        c.messageBuilder(RealidadesEscolhaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesEscolhaS2C::new).encoder(RealidadesEscolhaS2C::encode)
                .consumerMainThread(RealidadesEscolhaS2C::handle).add();
        c.messageBuilder(RealidadesRankS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesRankS2C::new).encoder(RealidadesRankS2C::encode)
                .consumerMainThread(RealidadesRankS2C::handle).add();
        c.messageBuilder(RealidadesFxS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesFxS2C::new).encoder(RealidadesFxS2C::encode)
                .consumerMainThread(RealidadesFxS2C::handle).add();
        c.messageBuilder(RealidadesResultadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(RealidadesResultadoS2C::new).encoder(RealidadesResultadoS2C::encode)
                .consumerMainThread(RealidadesResultadoS2C::handle).add();
        c.messageBuilder(RealidadesAcaoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(RealidadesAcaoC2S::new).encoder(RealidadesAcaoC2S::encode)
                .consumerMainThread(RealidadesAcaoC2S::handle).add();
        canal = c;
    }

    public static void definirReceptorCliente(Receptor r) { receptorCliente = r; }

    /**
     * Entrega um cartao ao receptor do cliente. No servidor dedicado nunca entrega nada
     * (la nao ha receptor cliente).
     */
    public static void entregarAoCliente(Object cartao) {
        // The volatile field is read once into a local, so the null check and the call use the
        // same receptor even if it is replaced at the same time.
        Receptor r = receptorCliente;
        if (r == null || cartao == null || !FMLEnvironment.dist.isClient()) return;
        try {
            r.receber(cartao);
        } catch (RuntimeException e) {
            if (LOGADOS.add("cliente:" + cartao.getClass().getName())) {
                LOG.warn("receptor do cliente falhou em {}", cartao.getClass().getSimpleName(), e);
            }
        }
    }

    public static void pedir(RealidadesAcaoC2S acao) {
        if (canal != null && acao != null) canal.sendToServer(acao);
    }

    public static void definirTratadorServidor(
            BiConsumer<ServerPlayer, RealidadesAcaoC2S> t) { tratadorServidor = t; }

    static void acaoDoCliente(ServerPlayer p, RealidadesAcaoC2S acao) {
        BiConsumer<ServerPlayer, RealidadesAcaoC2S> t = tratadorServidor;
        // So trata acoes com o canal ligado.
        if (p == null || acao == null || t == null || !ligada) return;
        if (!dentroDaTaxa(p.m_20148_(), System.currentTimeMillis())) return;
        try {
            t.accept(p, acao);
        } catch (RuntimeException e) {
            if (LOGADOS.add("servidor:" + acao.acao)) {
                LOG.warn("acao {} do cliente falhou", acao.acao, e);
            }
        }
    }

    // --- limite de acoes por jogador ---

    /** [segundo, contagem] por jogador. */
    private static final Map<UUID, long[]> TAXA = new ConcurrentHashMap<>();

    /** Pura e testavel: numa janela de um segundo, deixa passar no maximo {@link #ACOES_POR_SEGUNDO}. */
    public static boolean dentroDaTaxa(UUID jogador, long agoraMs) {
        long segundo = agoraMs / 1000L;
        // Each player gets one two-slot array. The map only makes creating it atomic, so the
        // read-reset-increment below locks on the array itself.
        long[] b = TAXA.computeIfAbsent(jogador, u -> new long[]{segundo, 0});
        synchronized (b) {
            // Example: calls at 12_000 to 12_999 ms all fall in second 12, so the first 8 return
            // true and the ninth returns false. Rejected calls still raise the count. The first
            // call at 13_000 resets the count to 0 before counting itself.
            if (b[0] != segundo) { b[0] = segundo; b[1] = 0; }
            return ++b[1] <= ACOES_POR_SEGUNDO;
        }
    }

    /** Jogador saiu: libera o balde pra nao acumular. */
    public static void esquecer(UUID jogador) { if (jogador != null) TAXA.remove(jogador); }

    public static void definirLigada(boolean ligar) { ligada = ligar; }

    public static boolean ligada() { return ligada; }

    public static void enviar(ServerPlayer p, Object cartao) {
        // While ligada is false the card is dropped without any error.
        if (canal == null || !ligada || p == null || cartao == null) return;
        canal.send(PacketDistributor.PLAYER.with(() -> p), cartao);
    }

    public static void enviar(Collection<ServerPlayer> alvo, Object cartao) {
        if (alvo == null) return;
        for (ServerPlayer p : alvo) enviar(p, cartao);
    }

    /**
     * Igual a {@link #enviar}, mas NAO verifica {@code ligada}.
     */
    public static void enviarSempre(ServerPlayer p, Object cartao) {
        if (canal == null || p == null || cartao == null) return;
        canal.send(PacketDistributor.PLAYER.with(() -> p), cartao);
    }

    /**
     * A null input gives "". Longer text is cut to its first n chars, so corta("abcdef", 4) gives
     * "abcd".
     */
    public static String corta(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n);
    }

    /**
     * The value is clamped to 0..255, so 300 is written as 255 and -5 as 0. This keeps it inside
     * what readUnsignedByte gives back.
     */
    static void u8(FriendlyByteBuf b, int v) { b.writeByte(Math.max(0, Math.min(255, v))); }

    static void str(FriendlyByteBuf b, String s, int max) { b.m_130072_(corta(s, max), max); }

    /**
     * Tamanho declarado de uma lista, validado antes de qualquer alocacao.
     */
    static int lerN(FriendlyByteBuf b, int max) {
        // A negative or too-large count ends decoding with DecoderException before the caller can
        // size a list from it.
        int n = b.m_130242_();
        if (n < 0 || n > max) throw new DecoderException(
                "realidades: lista com tamanho invalido " + n);
        return n;
    }

    /** Copia defensiva (e imutavel) do que chegou pela rede. */
    static <T> List<T> copia(List<T> lista) { return lista == null ? List.of() : List.copyOf(lista); }

}

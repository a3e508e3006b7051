/*
 * Creates the live event's SimpleChannel once during common setup and registers eight
 * server-to-client and four client-to-server records from EvPacotes with their codecs and
 * handlers. Client-bound messages are passed to EvClienteRede on the main thread. Server-bound
 * messages are resolved to their sending ServerPlayer and handed to EvServidorRede, with runtime
 * errors logged. The send helpers and temCanal return quietly when the channel does not exist yet
 * or the player cannot be reached.
 */
package com.dragonminez.champions.eventoaovivo.rede;

import com.dragonminez.champions.eventoaovivo.cliente.EvClienteRede;
import com.dragonminez.champions.eventoaovivo.servidor.EvLog;
import com.dragonminez.champions.eventoaovivo.servidor.EvServidorRede;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de rede do Evento ao Vivo, registrado no FMLCommonSetupEvent. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class EvRede {

    /**
     * This stays null until registrar runs; the send helpers check it first, so messages sent
     * before then are dropped.
     */
    public static SimpleChannel CANAL;

    private EvRede() {}

    @SubscribeEvent
    public static void comum(FMLCommonSetupEvent e) {
        // enqueueWork defers registration to the main thread after parallel mod setup.
        e.enqueueWork(EvRede::registrar);
    }

    public static synchronized void registrar() {
        // The synchronized modifier plus this check make repeated calls harmless, so registrar can
        // also be called directly without registering twice.
        if (CANAL != null) return;
        final String v = "1";
        // acceptMissingOr on both sides lets peers without this channel connect, which is why
        // temCanal exists to ask whether a given player has it.
        CANAL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("dragonminez", "evento_ao_vivo"),
                () -> v, NetworkRegistry.acceptMissingOr(v), NetworkRegistry.acceptMissingOr(v));
        // Ids follow registration order: 0 to 7 for the S2C records and 8 to 11 for C2S. Inserting
        // or moving a line shifts every later id, and both sides must agree on them.
        int id = 0;
        s2c(id++, EvPacotes.EvAgendaS2C.class, EvPacotes.EvAgendaS2C::escrever, EvPacotes.EvAgendaS2C::ler, "agenda");
        s2c(id++, EvPacotes.EvRelogioS2C.class, EvPacotes.EvRelogioS2C::escrever, EvPacotes.EvRelogioS2C::ler, "relogio");
        s2c(id++, EvPacotes.EvSessaoS2C.class, EvPacotes.EvSessaoS2C::escrever, EvPacotes.EvSessaoS2C::ler, "sessao");
        s2c(id++, EvPacotes.EvVagasS2C.class, EvPacotes.EvVagasS2C::escrever, EvPacotes.EvVagasS2C::ler, "vagas");
        s2c(id++, EvPacotes.EvEstadoS2C.class, EvPacotes.EvEstadoS2C::escrever, EvPacotes.EvEstadoS2C::ler, "estado");
        s2c(id++, EvPacotes.EvChegadaS2C.class, EvPacotes.EvChegadaS2C::escrever, EvPacotes.EvChegadaS2C::ler, "chegada");
        s2c(id++, EvPacotes.EvCaminhoS2C.class, EvPacotes.EvCaminhoS2C::escrever, EvPacotes.EvCaminhoS2C::ler, "caminho");
        s2c(id++, EvPacotes.EvFimS2C.class, EvPacotes.EvFimS2C::escrever, EvPacotes.EvFimS2C::ler, "fim");
        // Pings are handled on the network thread instead of waiting for the main thread, so the
        // clock reply is not delayed by tick scheduling; EvServidorRede.ping therefore runs off
        // the main thread.
        CANAL.messageBuilder(EvPacotes.EvPingC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EvPacotes.EvPingC2S::escrever).decoder(EvPacotes.EvPingC2S::ler)
                .consumerNetworkThread((m, c) -> servidor(c, p -> EvServidorRede.ping(p, m))).add();
        CANAL.messageBuilder(EvPacotes.EvProntoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EvPacotes.EvProntoC2S::escrever).decoder(EvPacotes.EvProntoC2S::ler)
                .consumerMainThread((m, c) -> servidor(c, p -> EvServidorRede.pronto(p, m))).add();
        CANAL.messageBuilder(EvPacotes.EvEntradaC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EvPacotes.EvEntradaC2S::escrever).decoder(EvPacotes.EvEntradaC2S::ler)
                .consumerMainThread((m, c) -> servidor(c, p -> EvServidorRede.entrada(p, m))).add();
        CANAL.messageBuilder(EvPacotes.EvAcertoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EvPacotes.EvAcertoC2S::escrever).decoder(EvPacotes.EvAcertoC2S::ler)
                .consumerMainThread((m, c) -> servidor(c, p -> EvServidorRede.acerto(p, m))).add();
    }

    private static <T> void s2c(int id, Class<T> tipo, BiConsumer<T, FriendlyByteBuf> enc,
                                Function<FriendlyByteBuf, T> dec, String qual) {
        // The handler marks the packet handled, then goes through DistExecutor so EvClienteRede is
        // only invoked on the client dist.
        CANAL.messageBuilder(tipo, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(enc).decoder(dec)
                .consumerMainThread((m, c) -> { c.get().setPacketHandled(true); DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> EvClienteRede.tratar(m)); })
                .add();
    }

    private static void servidor(Supplier<NetworkEvent.Context> c, Consumer<ServerPlayer> f) {
        ServerPlayer p = c.get().getSender();
        // The packet is marked handled before the sender check, so a message without a
        // ServerPlayer is still consumed and then dropped.
        c.get().setPacketHandled(true);
        if (p == null) return;
        try {
            f.accept(p);
        } catch (RuntimeException e) {
            // A RuntimeException from the handler is logged with the sender's name instead of
            // propagating.
            EvLog.erro("pacote de " + p.m_36316_().getName(), e);
        }
    }

    /** Envia ao jogador; falhas de envio são ignoradas. */
    public static void paraJogador(Object msg, ServerPlayer p) {
        // Any missing piece makes this a silent no-op, like a send failure below, so callers get
        // no signal that nothing was sent.
        if (CANAL == null || msg == null || p == null || p.f_8906_ == null) {
            return;
        }
        try {
            CANAL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        } catch (RuntimeException e) {
            // falha de envio é ignorada
        }
    }

    public static void paraServidor(Object msg) {
        if (CANAL == null || msg == null) {
            return;
        }
        try {
            CANAL.sendToServer(msg);
        } catch (RuntimeException e) {
            // falha de envio é ignorada
        }
    }

    /**
     * Any RuntimeException during the check counts as absent; the result is true only once the
     * channel exists and reports itself present on the player's f_8906_.f_9742_.
     */
    public static boolean temCanal(ServerPlayer p) {
        try {
            return CANAL != null && p != null && p.f_8906_ != null
                    && CANAL.isRemotePresent(p.f_8906_.f_9742_);
        } catch (RuntimeException e) {
            return false;
        }
    }
}

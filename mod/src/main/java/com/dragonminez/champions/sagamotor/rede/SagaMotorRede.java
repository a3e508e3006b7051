/*
 * Builds the single saga_motor channel in the dragonminez namespace, registers the
 * server-to-client message at discriminator 0 and the client-to-server message at 1, then lets
 * NovidadesRede add its own messages to the same channel. registrar must run before any send;
 * until then canal stays null and both send methods quietly do nothing.
 */
package com.dragonminez.champions.sagamotor.rede;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de rede do motor de sagas. */
public final class SagaMotorRede {

    public static final String CANAL = "saga_motor";
    /**
     * Assigned only at the end of registrar, after every message is added, so senders never get a
     * partly built channel.
     */
    private static SimpleChannel canal;

    private SagaMotorRede() {}

    public static void registrar() {
        // Client and server both judge the peer's protocol with
        // ChampionsBuildInfo.acceptsNetworkProtocol, and a rejected version stops the channel from
        // connecting.
        SimpleChannel ch = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", CANAL))
                .networkProtocolVersion(() -> com.dragonminez.champions.ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(com.dragonminez.champions.ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(com.dragonminez.champions.ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Discriminators 0 and 1 must match on both sides; decoder, encoder and consumer are the
        // record constructor, encode and handle.
        ch.messageBuilder(SagaMotorS2C.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(SagaMotorS2C::new).encoder(SagaMotorS2C::encode).consumerMainThread(SagaMotorS2C::handle).add();
        ch.messageBuilder(SagaMotorC2S.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .decoder(SagaMotorC2S::new).encoder(SagaMotorC2S::encode).consumerMainThread(SagaMotorC2S::handle).add();
        com.dragonminez.champions.novidades.rede.NovidadesRede.registrarEm(ch);
        canal = ch;
    }

    public static void enviar(ServerPlayer sp, SagaMotorS2C msg) {
        // PacketDistributor.PLAYER targets only that one player; a null player or message is
        // ignored.
        if (canal != null && sp != null && msg != null) canal.send(PacketDistributor.PLAYER.with(() -> sp), msg);
    }

    public static void enviarServidor(SagaMotorC2S msg) {
        // Sends from the client; a null message or an unregistered channel makes this a no-op.
        if (canal != null && msg != null) canal.sendToServer(msg);
    }
}

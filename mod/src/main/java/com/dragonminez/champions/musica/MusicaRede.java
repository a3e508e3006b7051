/*
 * Builds one play-to-client channel for the combat/boss music packet and sends it to a single
 * player. registrar sets the protocol version check on both sides, registers MusicaS2C with its
 * decoder, encoder and main-thread handler, and only then stores the channel. enviar does nothing
 * before registrar has run, or when the player or packet is null, so a null result from
 * MusicaServidor simply sends nothing.
 */
package com.dragonminez.champions.musica;

import com.dragonminez.champions.ChampionsBuildInfo;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

// Canal próprio da música de combate/boss. Código do cliente só na recepção (MusicaCombateCliente via DistExecutor).
public final class MusicaRede {

    public static final String CANAL = "musica";

    private static SimpleChannel canal;

    private MusicaRede() {
    }

    public static void registrar() {
        SimpleChannel net = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", CANAL))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Ids count up from 0 in registration order, and client and server must register in the
        // same order so MusicaS2C keeps id 0 on both.
        int id = 0;
        net.messageBuilder(MusicaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(MusicaS2C::new).encoder(MusicaS2C::encode).consumerMainThread(MusicaS2C::handle).add();
        // Stored only after the message is registered, so enviar never sends on a channel that
        // lacks MusicaS2C.
        canal = net;
    }

    static void enviar(ServerPlayer jogador, MusicaS2C pacote) {
        if (canal != null && jogador != null && pacote != null) canal.send(PacketDistributor.PLAYER.with(() -> jogador), pacote);
    }
}

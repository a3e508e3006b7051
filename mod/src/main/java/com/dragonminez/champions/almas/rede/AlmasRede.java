/*
 * Builds and holds the single channel that carries all seven soul packets. registrar creates the
 * channel named dragonminez:almas with protocol checks from ChampionsBuildInfo, registers each
 * packet class with a decoder, encoder, handler and direction, and only then publishes it through
 * canal(). doCanal lets other code tell whether a message object belongs to this channel.
 */
package com.dragonminez.champions.almas.rede;

import com.dragonminez.champions.ChampionsBuildInfo;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Canal de rede das almas. */
public final class AlmasRede {

    private AlmasRede() {}

    /**
     * Must list the same classes registered in registrar; a class missing here makes doCanal
     * return false for it.
     */
    private static final Set<Class<?>> PACOTES = Set.of(
            AlmaEstadoS2C.class, AlmaChamadoS2C.class, AlmaProjecaoS2C.class,
            AlmaChamarC2S.class, AlmaAcaoC2S.class, AlmaPresencaS2C.class,
            AlmaAvisoS2C.class);

    /**
     * Null until registrar has run, so callers of canal() must come after registration.
     */
    private static SimpleChannel canal;

    public static SimpleChannel canal() {
        return canal;
    }

    /** Se a mensagem é um dos pacotes deste canal. */
    public static boolean doCanal(Object mensagem) {
        // Exact class match via getClass, so a null message or any other type gives false.
        return mensagem != null && PACOTES.contains(mensagem.getClass());
    }

    public static void registrar() {
        // Both sides check the peer's version with ChampionsBuildInfo.acceptsNetworkProtocol, so a
        // peer whose version it rejects is refused on this channel.
        SimpleChannel novoCanal = NetworkRegistry.ChannelBuilder.named(
                        ResourceLocation.fromNamespaceAndPath("dragonminez", "almas"))
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Ids come from registration order: AlmaEstadoS2C 0, AlmaChamadoS2C 1, AlmaProjecaoS2C 2,
        // AlmaChamarC2S 3, AlmaAcaoC2S 4, AlmaPresencaS2C 5, AlmaAvisoS2C 6; client and server
        // must register in the same order, and inserting one in the middle shifts every later id.
        int id = 0;
        novoCanal.messageBuilder(AlmaEstadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AlmaEstadoS2C::new).encoder(AlmaEstadoS2C::encode)
                .consumerMainThread(AlmaEstadoS2C::handle).add();
        novoCanal.messageBuilder(AlmaChamadoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AlmaChamadoS2C::new).encoder(AlmaChamadoS2C::encode)
                .consumerMainThread(AlmaChamadoS2C::handle).add();
        novoCanal.messageBuilder(AlmaProjecaoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AlmaProjecaoS2C::new).encoder(AlmaProjecaoS2C::encode)
                .consumerMainThread(AlmaProjecaoS2C::handle).add();
        // The two client-to-server packets use PLAY_TO_SERVER; the other five go PLAY_TO_CLIENT.
        novoCanal.messageBuilder(AlmaChamarC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(AlmaChamarC2S::new).encoder(AlmaChamarC2S::encode)
                .consumerMainThread(AlmaChamarC2S::handle).add();
        novoCanal.messageBuilder(AlmaAcaoC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(AlmaAcaoC2S::new).encoder(AlmaAcaoC2S::encode)
                .consumerMainThread(AlmaAcaoC2S::handle).add();
        novoCanal.messageBuilder(AlmaPresencaS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AlmaPresencaS2C::new).encoder(AlmaPresencaS2C::encode)
                .consumerMainThread(AlmaPresencaS2C::handle).add();
        novoCanal.messageBuilder(AlmaAvisoS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(AlmaAvisoS2C::new).encoder(AlmaAvisoS2C::encode)
                .consumerMainThread(AlmaAvisoS2C::handle).add();
        // Assigned last, so canal() never returns a channel before all seven messages are added.
        canal = novoCanal;
    }
}

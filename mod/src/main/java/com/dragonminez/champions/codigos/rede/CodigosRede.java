/*
 * Carries the code feature's traffic over one Forge SimpleChannel, with a single record type per
 * direction, each holding a number and a json string. registrar builds the channel once, from
 * common setup; until then pedir and enviar skip sending. On arrival, each handler queues the work
 * for the main thread and hands the number and json to CodigosCliente.recebeu or
 * CodigosServico.recebeu, which decide what the number means.
 */
package com.dragonminez.champions.codigos.rede;

import com.dragonminez.champions.codigos.cliente.CodigosCliente;
import com.dragonminez.champions.codigos.servidor.CodigosServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal dos codigos: uma mensagem de cada lado, um numero (a acao ou o tipo) e um json.
 * Cliente -> servidor: 0 resgatar, 1 historico, 2 receber pendentes. Servidor -> cliente: 0 abrir
 * a tela, 1 resposta do resgate, 2 historico, 3 aviso de premio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CodigosRede {

    public static final String CANAL = "codigos";
    /** Maior json aceito numa mensagem, nos dois sentidos. */
    public static final int MAX_JSON = 262144;

    private static SimpleChannel canal;

    private CodigosRede() {
    }

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // enqueueWork moves registration out of the parallel setup phase into the work queued for
        // after it.
        event.enqueueWork(CodigosRede::registrar);
    }

    /** Registra o canal uma vez; antes disso todo envio e descartado. */
    public static synchronized void registrar() {
        // Together with synchronized, this check makes repeated calls do nothing, so the message
        // ids below are never registered twice.
        if (canal != null) return;
        // Client and server accept a remote version through the same ChampionsBuildInfo predicate.
        SimpleChannel ch = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", CANAL))
                .networkProtocolVersion(() -> com.dragonminez.champions.ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(com.dragonminez.champions.ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(com.dragonminez.champions.ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Discriminators 0 and 1 tell the two records apart on the wire; both sides must register
        // them with the same ids.
        ch.messageBuilder(ParaCliente.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(ParaCliente::new).encoder(ParaCliente::encode).consumerMainThread(ParaCliente::handle).add();
        ch.messageBuilder(ParaServidor.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ParaServidor::new).encoder(ParaServidor::encode).consumerMainThread(ParaServidor::handle).add();
        // The field is set last, after both message types are added, and the null checks in pedir
        // and enviar gate sending on it.
        canal = ch;
    }

    /** Do cliente: pede uma acao ao servidor. */
    public static void pedir(int acao, String json) {
        // A null json is sent as an empty string, so encode always has text to write.
        if (canal != null) canal.sendToServer(new ParaServidor(acao, json == null ? "" : json));
    }

    /** Do servidor: manda ao jogador um resultado do tipo dado. */
    public static void enviar(ServerPlayer jogador, int tipo, String json) {
        if (canal != null && jogador != null) {
            canal.send(PacketDistributor.PLAYER.with(() -> jogador), new ParaCliente(tipo, json == null ? "" : json));
        }
    }

    /** Servidor -> cliente. */
    public record ParaCliente(int tipo, String json) {
        /**
         * Reads the number and then the json, capped at MAX_JSON; the order mirrors encode, and
         * the two must change together.
         */
        public ParaCliente(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130136_(MAX_JSON));
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(tipo);
            buf.m_130072_(json, MAX_JSON);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The client work runs later on the main thread; the packet is marked handled right
            // away either way.
            ctx.get().enqueueWork(() -> CodigosCliente.recebeu(tipo, json));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Cliente -> servidor. */
    public record ParaServidor(int acao, String json) {
        public ParaServidor(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130136_(MAX_JSON));
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(acao);
            buf.m_130072_(json, MAX_JSON);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The sender is read before queuing; with a null sender the queued task does nothing.
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                if (sp != null) CodigosServico.recebeu(sp, acao, json);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

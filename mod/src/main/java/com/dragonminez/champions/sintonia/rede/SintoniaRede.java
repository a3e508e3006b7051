/*
 * Registers the sintonia channel. Two server-to-client messages carry JSON text, and one
 * client-to-server request carries an action byte and a short argument. During common setup,
 * registrar builds the channel once, adds these three messages at indices 0 to 2, and then lets
 * SintoniaRedeSaga add its own messages to the same channel before publishing it. On the client,
 * Estado and Vivo pass their JSON to SintoniaCliente. On the server, Pedido goes to
 * SintoniaRedeSaga when acaoDoCajado accepts its action, and to SintoniaServico otherwise.
 */
package com.dragonminez.champions.sintonia.rede;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.sintonia.cliente.SintoniaCliente;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

// canal da sintonia: estados em JSON do servidor ao cliente, pedidos do cliente ao servidor
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SintoniaRede {
    private SintoniaRede() {
    }

    public static final ResourceLocation NOME = ResourceLocation.fromNamespaceAndPath("dragonminez", "sintonia");
    /**
     * Character cap for Estado and Vivo. The estado and vivo senders drop longer JSON entirely
     * instead of cutting it.
     */
    public static final int MAX_JSON = 32_768;
    /**
     * Cap on the Pedido argument. encode truncates to it, so a 40-character arg goes out as its
     * first 32 characters.
     */
    public static final int MAX_ARG = 32;

    /**
     * Action codes carried by Pedido. Codes 4 to 6 are claimed by SintoniaRedeSaga.acaoDoCajado
     * and would be routed away from SintoniaServico, so new codes here must avoid that range.
     */
    public static final int PEDIR_ESTADO = 0;
    public static final int INICIAR_LICAO = 1;
    public static final int INICIAR_PROVA = 2;
    public static final int DESISTIR = 3;

    private static SimpleChannel canal;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(SintoniaRede::registrar);
    }

    /**
     * The synchronized null guard makes repeat calls return without creating a second channel
     * under NOME.
     */
    public static synchronized void registrar() {
        if (canal != null) return;
        SimpleChannel c = NetworkRegistry.ChannelBuilder.named(NOME)
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        c.messageBuilder(Estado.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Estado::new).encoder(Estado::encode).consumerMainThread(Estado::handle).add();
        c.messageBuilder(Vivo.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Vivo::new).encoder(Vivo::encode).consumerMainThread(Vivo::handle).add();
        c.messageBuilder(Pedido.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .decoder(Pedido::new).encoder(Pedido::encode).consumerMainThread(Pedido::handle).add();
        // Runs before canal is assigned and uses ids 3 to 5, following the three above, so each
        // discriminator on the channel stays unique.
        SintoniaRedeSaga.registrarEm(c); // mensagens do cajado e da árvore no mesmo canal
        canal = c;
    }

    public static void estado(ServerPlayer jogador, String json) {
        if (canal == null || jogador == null || json == null) return;
        // Over-long JSON is silently not sent; the caller gets no signal.
        if (json.length() > MAX_JSON) return;
        canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Estado(json));
    }

    public static void vivo(ServerPlayer jogador, String json) {
        if (canal == null || jogador == null || json == null || json.length() > MAX_JSON) return;
        canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Vivo(json));
    }

    /**
     * Client-side entry point. It does nothing before registration, and the Pedido constructor
     * turns a null arg into an empty string.
     */
    public static void pedir(int acao, String arg) {
        if (canal != null) canal.sendToServer(new Pedido(acao, arg));
    }

    public static final class Estado {
        final String json;

        Estado(String json) {
            this.json = json;
        }

        Estado(FriendlyByteBuf buf) {
            this.json = buf.m_130136_(MAX_JSON);
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.json, MAX_JSON);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                // Queued to the main thread and guarded by the dist check, so SintoniaCliente is
                // touched only on a client.
                if (FMLEnvironment.dist.isClient()) SintoniaCliente.estado(this.json);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Vivo {
        final String json;

        Vivo(String json) {
            this.json = json;
        }

        Vivo(FriendlyByteBuf buf) {
            this.json = buf.m_130136_(MAX_JSON);
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.json, MAX_JSON);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) SintoniaCliente.vivo(this.json);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Pedido {
        final int acao;
        final String arg;

        Pedido(int acao, String arg) {
            this.acao = acao;
            this.arg = arg == null ? "" : arg;
        }

        Pedido(FriendlyByteBuf buf) {
            // The action travels as one byte and is read back signed. For example, 200 is written
            // as its low eight bits and arrives as -56, which falls outside every known code.
            this.acao = buf.readByte();
            this.arg = buf.m_130136_(MAX_ARG);
        }

        void encode(FriendlyByteBuf buf) {
            buf.writeByte(this.acao);
            // Cuts to MAX_ARG before writing, so the write never exceeds the limit the decoder
            // passes.
            buf.m_130072_(this.arg.length() > MAX_ARG ? this.arg.substring(0, MAX_ARG) : this.arg, MAX_ARG);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // getSender is null when the message did not come from a player. Such a request is
            // dropped but still marked handled.
            ServerPlayer jogador = ctx.get().getSender();
            // The routing test runs on the network thread; only the call into the receiving
            // service is queued to the main thread.
            if (jogador != null && SintoniaRedeSaga.acaoDoCajado(this.acao)) {
                // ações do cajado vão ao receptor da saga
                ctx.get().enqueueWork(() -> SintoniaRedeSaga.pedidoCajado(jogador, this.acao, this.arg));
            } else if (jogador != null) {
                ctx.get().enqueueWork(() -> SintoniaServico.pedido(jogador, this.acao, this.arg));
            }
            ctx.get().setPacketHandled(true);
        }
    }
}

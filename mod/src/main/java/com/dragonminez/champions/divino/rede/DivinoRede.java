/*
 * Defines one Forge SimpleChannel, dragonminez:divino, and its five messages. Estado, Evento,
 * Config and Visivel go from server to client, and Dom goes from client to server. The saga
 * messages share the same channel. registrar must run before any sending: until then canal is null
 * and every send method returns without doing anything. Client-bound handlers queue their work on
 * the main thread and pass the data to DivinoCliente only on a client dist. Dom hands the sender
 * to DivinoServico.receberDom.
 */
package com.dragonminez.champions.divino.rede;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DivinoRede {

    public static final ResourceLocation NOME = ResourceLocation.fromNamespaceAndPath("dragonminez", "divino");
    /**
     * The 64 KiB limit (65536 characters) applies to the config JSON both when it is written and
     * when it is read.
     */
    public static final int MAX_CONFIG = 64 * 1024;
    /**
     * A race id on the wire is limited to 24 characters on both encode and decode.
     */
    public static final int MAX_RACA = 24;

    public static final int APERTOU = 1;
    public static final int SOLTOU = 2;

    /**
     * Stays null until registrar finishes, which is what each send method checks.
     */
    private static SimpleChannel canal;

    private DivinoRede() { }

    public static void registrar() {
        // Both sides check the peer's protocol version through ChampionsBuildInfo, so mismatched
        // builds are refused when they connect.
        SimpleChannel c = NetworkRegistry.ChannelBuilder.named(NOME)
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Message ids are given in registration order, 0 to 4, so reordering these calls changes
        // the ids, and both sides must register in the same order.
        int id = 0;
        c.messageBuilder(Estado.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Estado::new).encoder(Estado::encode).consumerMainThread(Estado::handle).add();
        c.messageBuilder(Evento.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Evento::new).encoder(Evento::encode).consumerMainThread(Evento::handle).add();
        c.messageBuilder(Config.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Config::new).encoder(Config::encode).consumerMainThread(Config::handle).add();
        c.messageBuilder(Dom.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .decoder(Dom::new).encoder(Dom::encode).consumerMainThread(Dom::handle).add();
        c.messageBuilder(Visivel.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Visivel::new).encoder(Visivel::encode).consumerMainThread(Visivel::handle).add();
        // As mensagens da saga usam o mesmo canal.
        DivinoRedeSaga.registrarEm(c);
        // canal is published only after every message, including the saga ones, is registered, so
        // no send can use a half-built channel.
        canal = c;
    }

    /** Envia o estado divino ao próprio jogador. */
    public static void estado(ServerPlayer jogador, PacoteEstado pacote) {
        if (canal != null && jogador != null && pacote != null) {
            canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Estado(pacote));
        }
    }

    /** Envia um evento do jogador; com {@code proprio} vai também a quem o acompanha. */
    public static void evento(ServerPlayer jogador, String atorId, int tipo, int sx, int sy, boolean proprio) {
        if (canal == null || jogador == null) return;
        // The player's entity id is sent as the actor, so a receiving client can tell whose event
        // it is.
        Evento pacote = new Evento(jogador.m_19879_(), atorId, tipo, sx, sy);
        // With proprio the packet also reaches clients tracking the player; otherwise only the
        // player itself receives it.
        canal.send(proprio
                ? PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> jogador)
                : PacketDistributor.PLAYER.with(() -> jogador), pacote);
    }

    /** Envia o estado visível ao próprio jogador. */
    public static void visivel(ServerPlayer jogador, PacoteVisivel pacote) {
        if (canal != null && jogador != null && pacote != null) {
            canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Visivel(pacote));
        }
    }

    public static void config(ServerPlayer jogador, String json) {
        if (canal == null || jogador == null) return;
        // A null JSON becomes an empty string, and an oversized one is replaced entirely by an
        // empty string rather than cut; for example, 70000 characters send "".
        String s = json == null ? "" : json;
        if (s.length() > MAX_CONFIG) s = "";
        canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Config(s));
    }

    /** Envia ao servidor uma ação do cliente. */
    public static void dom(int acao, int lado, int seq) {
        if (canal != null) {
            canal.sendToServer(new Dom(acao, lado, seq));
        }
    }

    public static final class Estado {
        final PacoteEstado pacote;

        Estado(PacoteEstado pacote) { this.pacote = pacote; }
        Estado(FriendlyByteBuf b) { this.pacote = PacoteEstado.ler(b); }

        void encode(FriendlyByteBuf b) { pacote.escrever(b); }

        /**
         * The packet is marked handled at once while the work runs later on the main thread; the
         * dist check keeps DivinoCliente from running outside a client.
         */
        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    DivinoCliente.estado(pacote);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Evento {
        final int ator;
        final String raca;
        final int tipo;
        final int sx;
        final int sy;

        Evento(int ator, String raca, int tipo, int sx, int sy) {
            this.ator = ator;
            // A null race is stored as an empty string, so encode can call length() safely.
            this.raca = raca == null ? "" : raca;
            this.tipo = tipo;
            this.sx = sx;
            this.sy = sy;
        }

        Evento(FriendlyByteBuf b) {
            // Reads must follow the write order in encode: actor, race, type, sx, then sy.
            this.ator = b.m_130242_();
            this.raca = b.m_130136_(MAX_RACA);
            this.tipo = b.m_130242_();
            this.sx = b.m_130242_();
            this.sy = b.m_130242_();
        }

        void encode(FriendlyByteBuf b) {
            b.m_130130_(ator);
            // The race is cut to MAX_RACA before writing, so a 30-character id is sent as its
            // first 24 characters instead of exceeding the write limit.
            b.m_130072_(raca.length() > MAX_RACA ? raca.substring(0, MAX_RACA) : raca, MAX_RACA);
            b.m_130130_(tipo);
            b.m_130130_(sx);
            b.m_130130_(sy);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    DivinoCliente.evento(ator, raca, tipo, sx, sy);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Visivel {
        final PacoteVisivel pacote;

        Visivel(PacoteVisivel pacote) { this.pacote = pacote; }
        Visivel(FriendlyByteBuf b) { this.pacote = PacoteVisivel.ler(b); }

        void encode(FriendlyByteBuf b) { pacote.escrever(b); }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    DivinoCliente.visivel(pacote);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Config {
        final String json;

        Config(String json) { this.json = json; }
        /**
         * The read limit matches the one in encode and in config(), so any string that config()
         * lets through can be decoded.
         */
        Config(FriendlyByteBuf b) { this.json = b.m_130136_(MAX_CONFIG); }

        void encode(FriendlyByteBuf b) { b.m_130072_(json, MAX_CONFIG); }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    DivinoCliente.config(json);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Dom {
        final int acao;
        final int lado;
        final int seq;

        Dom(int acao, int lado, int seq) {
            this.acao = acao;
            this.lado = lado;
            this.seq = seq;
        }

        Dom(FriendlyByteBuf b) {
            // acao and lado travel as single bytes and come back signed, so values outside
            // -128..127 wrap; for example, 200 arrives as -56.
            this.acao = b.readByte();
            this.lado = b.readByte();
            this.seq = b.m_130242_();
        }

        void encode(FriendlyByteBuf b) {
            b.writeByte(acao);
            b.writeByte(lado);
            b.m_130130_(seq);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // getSender is null when the packet does not come from a player; in that case nothing
            // is queued, but the packet is still marked handled.
            ServerPlayer jogador = ctx.get().getSender();
            if (jogador != null) {
                // receberDom runs on the server main thread with the sender captured here, not
                // from the context at run time.
                ctx.get().enqueueWork(() -> DivinoServico.receberDom(jogador, acao, lado, seq));
            }
            ctx.get().setPacketHandled(true);
        }
    }
}

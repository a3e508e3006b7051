/*
 * Defines the network channel that carries the "How it works" guide between server and client. The
 * channel is built and its four messages registered once during common setup, and every send goes
 * through a check that the player's side has the channel. Three server-to-client records carry the
 * guide JSON, an open order and the player's divine state, and each hands its data to client code
 * on the main thread. The one client-to-server record asks the server service to push this
 * player's state again.
 */
package com.dragonminez.champions.divino.comofunciona;

import java.util.Optional;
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

/**
 * Rede do "Como funciona", no canal {@code dragonminez:forma_divina}.
 *
 * Sentidos:
 * <ul>
 * <li>S&rarr;C {@link Dados}: o JSON inteiro.</li>
 * <li>S&rarr;C {@link Abrir}: manda abrir a página ou o resumo no chat.</li>
 * <li>S&rarr;C {@link Jogador}: a fatia de KI e o estado divino do jogador.</li>
 * <li>C&rarr;S {@link Pedir}: a página quer os dados deste jogador agora.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ComoFuncionaRede {

    /**
     * Advertised protocol version; the acceptance predicates below take any value, so it never
     * blocks a connection.
     */
    private static final String VERSAO = "1";
    /** Maior JSON aceito/enviado. */
    static final int JSON_MAX = 256 * 1024;

    /**
     * Null until registrar runs; presente and enviar read it, so sends before setup simply return
     * false.
     */
    static SimpleChannel CANAL;

    private ComoFuncionaRede() {}

    @SubscribeEvent
    public static void aoIniciar(FMLCommonSetupEvent e) {
        // Deferred to the setup work queue so channel creation runs on the main thread rather than
        // in parallel mod loading.
        e.enqueueWork(ComoFuncionaRede::registrar);
    }

    static synchronized void registrar() {
        // With the method synchronized, this guard makes a second call a no-op instead of
        // registering the channel twice.
        if (CANAL != null) return;
        CANAL = NetworkRegistry.ChannelBuilder.named(ResourceLocation.fromNamespaceAndPath("dragonminez", "forma_divina"))
                // aceita qualquer versão dos dois lados
                .networkProtocolVersion(() -> VERSAO).clientAcceptedVersions(v -> true).serverAcceptedVersions(v -> true)
                .simpleChannel();
        // Discriminators follow call order, 0 to 3, and both sides must register the four messages
        // in this same order to decode each other's packets.
        int id = 0;
        CANAL.registerMessage(id++, Dados.class, Dados::escrever, Dados::ler, Dados::tratar,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CANAL.registerMessage(id++, Abrir.class, Abrir::escrever, Abrir::ler, Abrir::tratar,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CANAL.registerMessage(id++, Jogador.class, Jogador::escrever, Jogador::ler, Jogador::tratar,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CANAL.registerMessage(id++, Pedir.class, Pedir::escrever, Pedir::ler, Pedir::tratar,
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /** Tem o mod do lado do jogador? Sem ele, NÃO manda. */
    public static boolean presente(ServerPlayer p) {
        // Returns false before registration, for a null player, or when the player has no
        // connection; otherwise the channel reports whether the remote side registered it.
        return CANAL != null && p != null && p.f_8906_ != null
                && CANAL.isRemotePresent(p.f_8906_.f_9742_);
    }

    static boolean enviar(ServerPlayer p, Object msg) {
        // Skipping the send for clients without the channel keeps them from receiving a packet
        // they cannot decode; the boolean tells callers whether anything went out.
        if (!presente(p)) return false;
        CANAL.send(PacketDistributor.PLAYER.with(() -> p), msg);
        return true;
    }

    // ===== S→C: o JSON =====

    public record Dados(String json) {
        /**
         * Written and read with the same JSON_MAX limit, so the two sides agree on the largest
         * accepted string.
         */
        static void escrever(Dados m, FriendlyByteBuf b) { b.m_130072_(m.json, JSON_MAX); }
        static Dados ler(FriendlyByteBuf b) { return new Dados(b.m_130136_(JSON_MAX)); }
        static void tratar(Dados m, Supplier<NetworkEvent.Context> ctx) {
            // The work runs later on the main thread, and the client-only call is resolved only on
            // the client dist, so a dedicated server never loads client classes.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ComoFuncionaCliente.receberDados(m.json)));
            // Marked handled at once; the queued work still runs afterward.
            ctx.get().setPacketHandled(true);
        }
    }

    // ===== S→C: abrir uma cê (modo 0 = página direto · 1 = resumo no chat) =====

    public record Abrir(String raca, String forma, int modo) {
        /**
         * Write order must mirror ler: race (limit 32), form (limit 8), then mode as a single
         * byte, so only small mode values survive the trip.
         */
        static void escrever(Abrir m, FriendlyByteBuf b) { b.m_130072_(m.raca, 32); b.m_130072_(m.forma, 8); b.writeByte(m.modo); }
        static Abrir ler(FriendlyByteBuf b) { return new Abrir(b.m_130136_(32), b.m_130136_(8), b.readByte()); }
        static void tratar(Abrir m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Only mode 1 shows the chat summary; 0 or any other value opens the page.
                if (m.modo == 1) ComoFuncionaCliente.resumoChat(m.raca, m.forma);
                else ComoFuncionaCliente.abrir(m.raca, m.forma);
            }));
            ctx.get().setPacketHandled(true);
        }
    }

    // ===== S→C: o estado divino deste jogador =====

    public record Jogador(String ki, String raca, boolean temForma, double maestria, boolean naForma, double kiMax) {
        static void escrever(Jogador m, FriendlyByteBuf b) {
            // Fields are written in the exact order ler reads them; changing one side without the
            // other corrupts every later field.
            b.m_130072_(m.ki, 8192);
            b.m_130072_(m.raca, 32); b.writeBoolean(m.temForma); b.writeDouble(m.maestria); b.writeBoolean(m.naForma);
            b.writeDouble(m.kiMax);
        }
        static Jogador ler(FriendlyByteBuf b) {
            return new Jogador(b.m_130136_(8192), b.m_130136_(32), b.readBoolean(), b.readDouble(), b.readBoolean(),
                    b.readDouble());
        }
        static void tratar(Jogador m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ComoFuncionaCliente.receberJogador(m)));
            ctx.get().setPacketHandled(true);
        }
    }

    // ===== C→S: a página quer os dados deste jogador agora =====

    public record Pedir() {
        static void escrever(Pedir m, FriendlyByteBuf b) {}
        static Pedir ler(FriendlyByteBuf b) { return new Pedir(); }
        static void tratar(Pedir m, Supplier<NetworkEvent.Context> ctx) {
            // The sender is taken from the context before queuing; when there is none, the queued
            // task does nothing.
            ServerPlayer p = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                // The service applies a per-player cooldown, so repeated requests in quick
                // succession send nothing.
                if (p != null) ComoFuncionaServico.enviarJogador(p);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

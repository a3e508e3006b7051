package com.dragonminez.champions.armas.sintonia;

import com.dragonminez.champions.armas.rede.ArmasRede;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/** Servidor → cliente: a config da Sintonia e a maestria do jogador, para tooltip e cartão. */
public final class ArmasSintoniaRede {

    private ArmasSintoniaRede() {
    }

    /** O que o cliente recebeu por último; {@code null} fora de um servidor. */
    public record Recebido(ArmasSintonia.Config config, int maestria) {}

    public static volatile Recebido noCliente;

    /** A mensagem: a config em json e a maestria. */
    public record Pacote(String config, int maestria) {

        public Pacote(FriendlyByteBuf buf) {
            this(buf.m_130136_(262144), buf.m_130242_());
        }

        public static void encode(Pacote m, FriendlyByteBuf buf) {
            buf.m_130072_(m.config, 262144);
            buf.m_130130_(m.maestria);
        }

        public static void handle(Pacote m, Supplier<NetworkEvent.Context> ctx) {
            // A config that does not parse keeps the previous one on the client.
            try {
                noCliente = new Recebido(ArmasSintoniaConfig.deJson(m.config), m.maestria);
            } catch (RuntimeException invalida) {
                // fica a anterior
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /** Registra a mensagem no canal das armas. */
    public static void registrar(SimpleChannel canal, IntSupplier id) {
        canal.messageBuilder(Pacote.class, id.getAsInt(), NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Pacote::new).encoder(Pacote::encode)
                .consumerMainThread(Pacote::handle).add();
    }

    /** Manda a config atual e a maestria ao jogador. */
    public static void enviar(ServerPlayer p, int maestria) {
        if (p == null) return;
        ArmasRede.paraJogador(new Pacote(ArmasSintoniaConfig.paraJson(ArmasSintoniaConfig.atual(), false), maestria), p);
    }
}

/*
 * Sets up a server-to-client channel for face-expression changes and sends each change to the
 * players that RostoObservadores lists for an entity. The channel is built during common setup
 * through enqueueWork, and `enviar` does nothing until that has happened. Each Pacote is written
 * and read in a fixed field order. On arrival it is queued onto the client main thread, clamped,
 * and handed to RostoCliente to set or clear an expression channel.
 */
package com.dragonminez.champions.rostos;

import com.dragonminez.champions.rostos.client.RostoCliente;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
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
 * Canal de rede do sistema de rostos. Cada mudança de expressão vira um pacote para os jogadores
 * que estão RASTREANDO a entidade, mais o próprio alvo quando for jogador.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RostoRede {

    private static final String VERSAO = "1";
    static SimpleChannel CANAL;

    private RostoRede() { }

    @SubscribeEvent
    public static void aoIniciar(FMLCommonSetupEvent ev) {
        ev.enqueueWork(RostoRede::registrar);
    }

    /**
     * Synchronized together with the null check, so repeated or concurrent calls build and
     * register the channel only once.
     */
    static synchronized void registrar() {
        if (CANAL != null) return;
        // Both accepted-version checks return true, so a peer on any protocol version still
        // connects.
        CANAL = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("dragonminez", "rostos"))
                .networkProtocolVersion(() -> VERSAO)
                .clientAcceptedVersions(v -> true)
                .serverAcceptedVersions(v -> true)
                .simpleChannel();
        // Message id 0, limited to the server-to-client direction.
        CANAL.registerMessage(0, Pacote.class, Pacote::escrever, Pacote::ler, Pacote::tratar,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /** Expressão em {@code canal} da entidade; expressão vazia limpa {@code canal}. */
    public record Pacote(int entidade, String expressao, int ticks, int canal, float intensidade) {

        /**
         * Must match the read order in `ler` field by field. Ticks are floored at 0. The channel
         * goes out as a single byte, so only its low 8 bits survive: 300 would arrive as 44.
         */
        static void escrever(Pacote p, FriendlyByteBuf b) {
            b.m_130130_(p.entidade);
            b.m_130072_(p.expressao, 32);
            b.m_130130_(Math.max(0, p.ticks));
            b.writeByte(p.canal);
            b.writeFloat(p.intensidade);
        }

        static Pacote ler(FriendlyByteBuf b) {
            return new Pacote(b.m_130242_(), b.m_130136_(32), b.m_130242_(), b.readByte(), b.readFloat());
        }

        static void tratar(Pacote p, Supplier<NetworkEvent.Context> ctx) {
            // Runs on the client main thread, and only on the client side, so the client-only
            // class is never touched on a server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Cliente.aplicar(p)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Só roda no cliente (via DistExecutor). */
    static final class Cliente {

        static void aplicar(Pacote p) {
            // A NaN or infinite intensity falls back to 1. Anything else is held to 0..1.25, the
            // same range RostoMotor.definir uses.
            float k = Float.isFinite(p.intensidade) ? Math.max(0f, Math.min(1.25f, p.intensidade)) : 1f;
            if (p.expressao.isEmpty()) {
                RostoCliente.limpar(p.entidade, p.canal);
            } else {
                // Ticks are capped at 12000, and the channel is forced into 1..CENA, so a packet
                // can never set channel 0. For example, 0 becomes 1 and 9 becomes 4.
                RostoCliente.definir(p.entidade, p.expressao,
                        Math.min(p.ticks, 12000),
                        Math.max(1, Math.min(RostoMotor.CENA, p.canal)), k);
            }
        }
    }

    /** Servidor → quem rastreia a entidade (e o próprio alvo). */
    static void enviar(Entity e, Pacote p) {
        // Does nothing before registration or for a null entity.
        if (CANAL == null || e == null || e.m_9236_().f_46443_) return;
        for (ServerPlayer jogador : RostoObservadores.de(e)) {
            // Skips players without a connection and clients that lack this channel, so a send
            // never targets a peer that cannot decode it.
            if (jogador.f_8906_ != null && CANAL.isRemotePresent(jogador.f_8906_.f_9742_)) {
                CANAL.send(PacketDistributor.PLAYER.with(() -> jogador), p);
            }
        }
    }
}

/*
 * Registers a server-to-client channel that carries two presentation messages and hands them to
 * SintoniaApresentacaoCliente on the client's main thread. During common setup, registrar builds
 * the channel once, with accepted versions on both ends checked by ChampionsBuildInfo, and stores
 * it in canal. Until that happens, chaves and deixa send nothing. Chaves carries a single int.
 * Deixa carries two ids capped at MAX_ID, three ints and a float. Each decoding constructor reads
 * fields in the same order its encode writes them.
 */
package com.dragonminez.champions.sintonia.rede;

import com.dragonminez.champions.ChampionsBuildInfo;
import com.dragonminez.champions.sintonia.cliente.SintoniaApresentacaoCliente;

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

// canal da apresentação da sintonia: só do servidor ao cliente
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SintoniaCenaRede {
    private SintoniaCenaRede() {
    }

    public static final ResourceLocation NOME = ResourceLocation.fromNamespaceAndPath("dragonminez", "sintonia_cena");
    /**
     * Length cap used twice: deixa checks it before sending, and Deixa passes it as the limit when
     * it writes and reads both strings.
     */
    public static final int MAX_ID = 48;

    /**
     * Stays null until registrar runs, and every send method checks it first. Calls made before
     * common setup are ignored rather than failing.
     */
    private static SimpleChannel canal;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Registration goes onto the setup work queue instead of running directly in the event
        // handler.
        event.enqueueWork(SintoniaCenaRede::registrar);
    }

    /**
     * Synchronized together with the null guard, so a repeated call returns without building a
     * second channel under the same name.
     */
    public static synchronized void registrar() {
        if (canal != null) return;
        SimpleChannel c = NetworkRegistry.ChannelBuilder.named(NOME)
                .networkProtocolVersion(() -> ChampionsBuildInfo.NETWORK_PROTOCOL)
                .clientAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .serverAcceptedVersions(ChampionsBuildInfo::acceptsNetworkProtocol)
                .simpleChannel();
        // Discriminators 0 and 1 identify the messages on the wire and must be the same on both
        // sides. A new message takes the next free index.
        c.messageBuilder(Chaves.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Chaves::new).encoder(Chaves::encode).consumerMainThread(Chaves::handle).add();
        c.messageBuilder(Deixa.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Deixa::new).encoder(Deixa::encode).consumerMainThread(Deixa::handle).add();
        // Published only after both messages are added, so a sender that sees a non-null canal
        // sees a fully registered channel.
        canal = c;
    }

    /**
     * Sends bits to one player unchanged; no range or meaning is checked here.
     */
    public static void chaves(ServerPlayer jogador, int bits) {
        if (canal == null || jogador == null) return;
        canal.send(PacketDistributor.PLAYER.with(() -> jogador), new Chaves(bits));
    }

    public static void deixa(ServerPlayer jogador, String sessao, String id,
                             int a, int b, int whisId, float lentidao) {
        if (canal == null || jogador == null || sessao == null || id == null) return;
        // Rejects instead of truncating. For example, a 49-character session id sends nothing at
        // all, which keeps every write within the MAX_ID limit that encode passes.
        if (sessao.length() > MAX_ID || id.length() > MAX_ID) return;
        canal.send(PacketDistributor.PLAYER.with(() -> jogador),
                new Deixa(sessao, id, a, b, whisId, lentidao));
    }

    public static final class Chaves {
        final int bits;

        Chaves(int bits) {
            this.bits = bits;
        }

        Chaves(FriendlyByteBuf buf) {
            this.bits = buf.m_130242_();
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130130_(this.bits);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            // The work is queued to the main thread, and the dist check means the client-only
            // class is touched only on a client.
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) SintoniaApresentacaoCliente.chaves(this.bits);
            });
            // Marked handled immediately; the queued work runs later on the main thread.
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Deixa {
        final String sessao;
        final String id;
        final int a;
        final int b;
        final int whisId;
        final float lentidao;

        Deixa(String sessao, String id, int a, int b,
              int whisId, float lentidao) {
            this.sessao = sessao;
            this.id = id;
            this.a = a;
            this.b = b;
            this.whisId = whisId;
            this.lentidao = lentidao;
        }

        Deixa(FriendlyByteBuf buf) {
            // The order here must mirror encode exactly: sessao, id, a, b, whisId, then the float.
            // A mismatch shifts every later field.
            this.sessao = buf.m_130136_(MAX_ID);
            this.id = buf.m_130136_(MAX_ID);
            this.a = buf.m_130242_();
            this.b = buf.m_130242_();
            this.whisId = buf.m_130242_();
            this.lentidao = buf.readFloat();
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.sessao, MAX_ID);
            buf.m_130072_(this.id, MAX_ID);
            buf.m_130130_(this.a);
            buf.m_130130_(this.b);
            buf.m_130130_(this.whisId);
            buf.writeFloat(this.lentidao);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                if (FMLEnvironment.dist.isClient()) {
                    SintoniaApresentacaoCliente.deixa(this.sessao, this.id,
                            this.a, this.b, this.whisId, this.lentidao);
                }
            });
            ctx.get().setPacketHandled(true);
        }
    }
}

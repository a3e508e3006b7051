/*
 * Registers a Forge SimpleChannel with two messages: a server-to-client offer carrying a
 * dimension, a radius, a base, option bits and up to REGIOES_MAX regions of four ints each, and a
 * client-to-server type with two ints. registrar runs once during common setup. Until it sets
 * CANAL_REDE, enviar and paraServidor send nothing. Both sides accept a peer that lacks the
 * channel, so server sends check isRemotePresent first. Received offers reach VlCliente.receber
 * only on the client, and client packets reach VlServico.recebido along with their sender.
 */
package com.dragonminez.champions.vistalonge;

import com.dragonminez.champions.vistalonge.cliente.VlCliente;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Canal de rede da vista de longe: registro, envio e os dois pacotes.
 * Clientes sem o canal são aceitos; para eles nada é enviado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VlRede {

    /**
     * Combined with the dragonminez namespace to form the channel id. A peer with a different
     * VERSAO is rejected, but a peer that has no channel at all still connects.
     */
    public static final String CANAL = "vista_longe";
    /**
     * Versão do protocolo do canal.
     */
    public static final String VERSAO = "1";

    /**
     * id do pacote servidor→cliente
     */
    public static final int OFERTA = 0;
    /**
     * id do pacote cliente→servidor
     */
    public static final int RAIO = 1;
    public static final int ACEITE = 0;
    public static final int FOCO = 1;

    /**
     * bits de opções que o cliente sabe interpretar
     */
    public static final int OPCAO_SEGUIR_CAMERA = 1 << 0;
    /**
     * Each option is a distinct power of two, so several can be combined with | in the opcoes
     * field.
     */
    public static final int OPCAO_FIM = 1 << 1;
    public static final int OPCAO_ENTREGUE = 1 << 2;
    /**
     * teto de regiões por oferta
     */
    public static final int REGIOES_MAX = 16;
    /**
     * Stays null until registrar has added both messages, because it is assigned last. Readers
     * copy it into a local before the null check.
     */
    public static SimpleChannel CANAL_REDE;

    private VlRede() {
    }

    // Registro

    @SubscribeEvent
    public static void comumVistaLonge(final FMLCommonSetupEvent event) {
        // enqueueWork defers registration until after parallel mod setup, on the main thread.
        event.enqueueWork(VlRede::registrar);
    }

    public static synchronized void registrar() {
        // Together with synchronized, this makes repeated calls do nothing.
        if (CANAL_REDE != null) return;
        String versao = VERSAO;
        SimpleChannel canal = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("dragonminez", CANAL),
                () -> versao,
                NetworkRegistry.acceptMissingOr(versao),
                NetworkRegistry.acceptMissingOr(versao));

        canal.messageBuilder(S2C.class, OFERTA, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(S2C::escrever)
                .decoder(S2C::ler)
                .consumerMainThread((c, ctx) -> {
                    // The packet is marked handled before dispatch, so it counts as consumed even
                    // when the client-only lambda does not run.
                    ctx.get().setPacketHandled(true);
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VlCliente.receber(c));
                })
                .add();

        canal.messageBuilder(C2S.class, RAIO, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2S::escrever)
                .decoder(C2S::ler)
                .consumerMainThread((c, ctx) -> {
                    ServerPlayer quem = ctx.get().getSender();
                    ctx.get().setPacketHandled(true);
                    // A packet with no sending player is dropped, though it is still marked
                    // handled.
                    if (quem == null) return;
                    try { // pacote ruim não pode derrubar a conexão
                        VlServico.recebido(quem, c);
                    } catch (RuntimeException | LinkageError e) {
                        // The failure is only logged at debug level with the player's name, and
                        // the connection stays open.
                        VlServico.LOG.debug("[VistaLonge] pacote de {}: {}", quem.m_36316_().getName(), e.toString());
                    }
                })
                .add();

        CANAL_REDE = canal;
    }

    // Transporte

    static boolean temCanal(ServerPlayer quem) {
        SimpleChannel canal = CANAL_REDE;
        // Every link in the chain is null-checked before isRemotePresent, so a player without a
        // live connection gives false instead of throwing.
        return canal != null && quem != null && quem.f_8906_ != null && quem.f_8906_.f_9742_ != null
                && canal.isRemotePresent(quem.f_8906_.f_9742_);
    }

    static boolean enviar(ServerPlayer quem, S2C pacote) {
        if (!temCanal(quem)) return false;
        try {
            // A send failure becomes false rather than propagating, so false covers both "no
            // channel" and "failed".
            CANAL_REDE.send(PacketDistributor.PLAYER.with(() -> quem), pacote);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Envia ao servidor; sem canal ou com falha de envio, nada acontece.
     */
    public static void paraServidor(C2S pacote) {
        SimpleChannel canal = CANAL_REDE;
        if (canal == null) return;
        try {
            canal.sendToServer(pacote);
        } catch (RuntimeException ignorada) {
        }
    }

    // Pacotes

    /**
     * Servidor→cliente: tipo, dimensão, raio, base, opções e regiões (4 ints cada).
     */
    public record S2C(int tipo, String dim, int raio, int base, int opcoes, int[] regioes) {

        static void escrever(S2C c, FriendlyByteBuf buf) {
            buf.m_130130_(c.tipo);
            // A null dimension is written as an empty string. Both writer and reader limit it to
            // 256.
            buf.m_130072_(c.dim == null ? "" : c.dim, 256);
            // Negative raio and base are clamped to 0 before writing.
            buf.m_130130_(Math.max(0, c.raio));
            buf.m_130130_(Math.max(0, c.base));
            buf.m_130130_(c.opcoes);
            int[] saida = c.regioes == null ? new int[0] : c.regioes;
            // Counts whole groups of four, capped at 16. For example, 70 ints give 17 groups, so
            // 16 groups (64 ints) are written; 6 ints give 1 group and the last 2 are ignored.
            int n = Math.min(REGIOES_MAX, saida.length / 4);
            buf.m_130130_(n);
            for (int i = 0; i < n * 4; i++) buf.writeInt(saida[i]);
        }

        static S2C ler(FriendlyByteBuf buf) {
            int tipo = buf.m_130242_();
            String dim = buf.m_130136_(256);
            int raio = buf.m_130242_();
            int base = buf.m_130242_();
            int opcoes = buf.m_130242_();
            int n = buf.m_130242_();
            // The count is checked before allocating, so a hostile count cannot force an array
            // larger than 64 ints. The exception escapes decoding.
            if (n < 0 || n > REGIOES_MAX) throw new IllegalArgumentException("regiões demais: " + n);
            int[] regioes = new int[n * 4];
            for (int i = 0; i < regioes.length; i++) regioes[i] = buf.readInt();
            return new S2C(tipo, dim, raio, base, opcoes, regioes);
        }
    }

    /**
     * Cliente→servidor: tipo e dois valores.
     */
    public record C2S(int tipo, int a, int b) {

        static void escrever(C2S c, FriendlyByteBuf buf) {
            buf.m_130130_(c.tipo);
            buf.writeInt(c.a);
            buf.writeInt(c.b);
        }

        static C2S ler(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, which matches the write order of tipo, a and
            // b.
            return new C2S(buf.m_130242_(), buf.readInt(), buf.readInt());
        }
    }
}

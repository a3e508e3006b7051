/*
 * Adds three more messages to the channel built by SintoniaRede and routes them through receivers
 * that other code installs. Server code sends Cajado and Arvore JSON to one player, and on arrival
 * the client passes the text to the consumer set with instalarCajadoCliente or
 * instalarArvoreCliente. In the other direction, cajado actions arriving through SintoniaRede's
 * Pedido reach the installed ReceptorCajado. ArvorePedido messages within the accepted action
 * range reach the installed ReceptorArvore. Every receiver starts as a no-op lambda, so messages
 * that arrive before an install are discarded.
 */
package com.dragonminez.champions.sintonia.rede;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

// mensagens do cajado e da árvore, registradas no canal de SintoniaRede
public final class SintoniaRedeSaga {
    private SintoniaRedeSaga() {
    }

    // ids de mensagem, depois dos de SintoniaRede
    public static final int TIPO_CAJADO = 3;
    /**
     * The three discriminators must stay distinct from SintoniaRede's 0 to 2, because both sets
     * are registered on one channel.
     */
    public static final int TIPO_ARVORE = 4;
    public static final int TIPO_ARVORE_PEDIDO = 5;

    /**
     * Pedido actions that SintoniaRede routes here instead of to SintoniaServico. They must stay
     * clear of SintoniaRede's own codes 0 to 3.
     */
    public static final int CAJADO_EXERCICIO = 4;
    public static final int CAJADO_EXAME = 5;
    public static final int CAJADO_RODADA = 6;

    /**
     * ArvorePedido.handle accepts only the inclusive span from ARVORE_COMPRAR to
     * ARVORE_PEDIR_ESTADO, 1 to 8. A new code outside that span would be dropped on the server.
     */
    public static final int ARVORE_COMPRAR = 1;
    public static final int ARVORE_EQUIPAR = 2;
    public static final int ARVORE_DESEQUIPAR = 3;
    public static final int ARVORE_SALVAR_CONJUNTO = 4;
    public static final int ARVORE_USAR_CONJUNTO = 5;
    public static final int ARVORE_TROCAR_DOUTRINA = 6;
    public static final int ARVORE_DEMONSTRAR = 7;
    public static final int ARVORE_PEDIR_ESTADO = 8;

    public static final int MAX_JSON = 32_768;
    /**
     * Node-name cap: the ArvorePedido constructor truncates to it, and the decoder passes it as
     * the read limit.
     */
    public static final int MAX_NO = 48;

    public interface ReceptorCajado {
        void receber(ServerPlayer jogador, int acao, String arg);
    }

    public interface ReceptorArvore {
        void receber(ServerPlayer jogador, int acao, String no, int tipo, int vaga, int seq);
    }

    /**
     * Volatile, so a receiver installed from one thread is seen by the main thread that runs
     * queued handlers. The no-op defaults make any handling before an install harmless.
     */
    private static volatile ReceptorCajado cajado = (j, a, arg) -> { };
    private static volatile ReceptorArvore arvore = (j, a, n, t, v, s) -> { };
    private static volatile Consumer<String> cajadoCliente = json -> { };
    private static volatile Consumer<String> arvoreCliente = json -> { };

    /**
     * Set by registrarEm. If SintoniaRede.registrar never ran, it stays null, and enviar and
     * pedirArvore send nothing.
     */
    private static SimpleChannel canal;

    /**
     * Package-private; called from SintoniaRede.registrar before that class publishes its channel.
     */
    static void registrarEm(SimpleChannel canal) {
        canal.messageBuilder(Cajado.class, TIPO_CAJADO, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Cajado::new).encoder(Cajado::encode).consumerMainThread(Cajado::handle).add();
        canal.messageBuilder(Arvore.class, TIPO_ARVORE, NetworkDirection.PLAY_TO_CLIENT)
                .decoder(Arvore::new).encoder(Arvore::encode).consumerMainThread(Arvore::handle).add();
        canal.messageBuilder(ArvorePedido.class, TIPO_ARVORE_PEDIDO, NetworkDirection.PLAY_TO_SERVER)
                .decoder(ArvorePedido::new).encoder(ArvorePedido::encode).consumerMainThread(ArvorePedido::handle).add();
        SintoniaRedeSaga.canal = canal;
    }

    static void pedidoCajado(ServerPlayer jogador, int acao, String arg) {
        // A null arg is normalized to empty, so the receiver never receives null here.
        cajado.receber(jogador, acao, arg == null ? "" : arg);
    }

    public static boolean acaoDoCajado(int acao) {
        // Inclusive range, so acao values 4, 5 and 6 are treated as cajado actions.
        return acao >= CAJADO_EXERCICIO && acao <= CAJADO_RODADA;
    }

    public static void instalarCajado(ReceptorCajado receptor) {
        // Null throws, so a receiver can be replaced but not removed. To stop handling, install a
        // no-op lambda instead.
        cajado = Objects.requireNonNull(receptor);
    }

    public static void instalarArvore(ReceptorArvore receptor) {
        arvore = Objects.requireNonNull(receptor);
    }

    public static void instalarCajadoCliente(Consumer<String> consumidor) {
        cajadoCliente = Objects.requireNonNull(consumidor);
    }

    public static void instalarArvoreCliente(Consumer<String> consumidor) {
        arvoreCliente = Objects.requireNonNull(consumidor);
    }

    public static void cajado(ServerPlayer jogador, String json) {
        enviar(jogador, new Cajado(json));
    }

    public static void arvore(ServerPlayer jogador, String json) {
        enviar(jogador, new Arvore(json));
    }

    private static void enviar(ServerPlayer jogador, Object pacote) {
        if (canal == null || jogador == null) return;
        canal.send(PacketDistributor.PLAYER.with(() -> jogador), pacote);
    }

    public static void pedirArvore(int acao, String no, int tipo, int vaga) {
        // seq is always 0 from this sender. The field still travels on the wire and is passed
        // through to the receiver.
        if (canal != null) canal.sendToServer(new ArvorePedido(acao, no, tipo, vaga, 0));
    }

    public static final class Cajado {
        final String json;

        Cajado(String json) {
            // cortar turns oversized or null JSON into an empty string, so the message still goes
            // out, but with empty text.
            this.json = cortar(json, MAX_JSON);
        }

        Cajado(FriendlyByteBuf buf) {
            this.json = buf.m_130136_(MAX_JSON);
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.json, MAX_JSON);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            String json = this.json;
            // There is no dist check, unlike SintoniaRede's handlers. The volatile field is read
            // when the queued work runs, so the consumer installed at that moment receives the
            // text.
            ctx.get().enqueueWork(() -> cajadoCliente.accept(json));
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class Arvore {
        final String json;

        Arvore(String json) {
            this.json = cortar(json, MAX_JSON);
        }

        Arvore(FriendlyByteBuf buf) {
            this.json = buf.m_130136_(MAX_JSON);
        }

        void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.json, MAX_JSON);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            String json = this.json;
            ctx.get().enqueueWork(() -> arvoreCliente.accept(json));
            ctx.get().setPacketHandled(true);
        }
    }

    public static final class ArvorePedido {
        final int acao;
        final int tipo;
        final int vaga;
        final int seq;
        final String no;

        ArvorePedido(int acao, String no, int tipo, int vaga, int seq) {
            this.acao = acao;
            // Null becomes empty and longer names are cut, so a 60-character node name keeps its
            // first 48 characters.
            this.no = no == null ? "" : no.length() > MAX_NO ? no.substring(0, MAX_NO) : no;
            this.tipo = tipo;
            this.vaga = vaga;
            this.seq = seq;
        }

        ArvorePedido(FriendlyByteBuf buf) {
            // acao, tipo and vaga travel as single bytes and are read back signed, so values above
            // 127 arrive negative. Such an acao then fails the range check in handle.
            this.acao = buf.readByte();
            this.no = buf.m_130136_(MAX_NO);
            this.tipo = buf.readByte();
            this.vaga = buf.readByte();
            // seq is read last, matching its position in encode.
            this.seq = buf.m_130242_();
        }

        void encode(FriendlyByteBuf buf) {
            buf.writeByte(this.acao);
            buf.m_130072_(this.no, MAX_NO);
            buf.writeByte(this.tipo);
            buf.writeByte(this.vaga);
            buf.m_130130_(this.seq);
        }

        void handle(Supplier<NetworkEvent.Context> ctx) {
            ServerPlayer jogador = ctx.get().getSender();
            // The range check sits here rather than in the receiver. A request with a code outside
            // 1 to 8, or with no sending player, is dropped but still marked handled.
            if (jogador != null && this.acao >= ARVORE_COMPRAR && this.acao <= ARVORE_PEDIR_ESTADO) {
                ctx.get().enqueueWork(() ->
                        arvore.receber(jogador, this.acao, this.no, this.tipo, this.vaga, this.seq));
            }
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * A string that fits is returned unchanged and null becomes empty. With max 32768, a
     * 40000-character string yields empty text.
     */
    private static String cortar(String json, int max) {
        String limpo = json == null ? "" : json;
        return limpo.length() > max ? "" : limpo; // longo demais vira vazio, não é truncado
    }
}

/*
 * Carries a batch of map-state entries from server to client in one packet, together with the
 * frente, seq and completo header values. Each entry type is a record in the sealed Entrada
 * interface. Its escrever writes a one-byte kind tag and then its fields; lerEntrada reads that
 * tag and dispatches to the matching static ler, which must read the fields in exactly the order
 * escrever wrote them. Remover does not carry state: it points at another entry by kind and id. On
 * receipt, handle queues the decoded packet for GarimpoRede.entregarAoCliente on the network
 * context's work queue.
 */
package com.dragonminez.champions.garimpo.rede;

import static com.dragonminez.champions.garimpo.rede.GarimpoRede.MAX_LISTA;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.MAX_UUIDS;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.copia;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.entregarAoCliente;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.lerN;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.str;
import static com.dragonminez.champions.garimpo.rede.GarimpoRede.u8;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado do que acontece no mapa, em registros independentes; {@link Remover} apaga um registro
 * enviado antes.
 */
public final class GarimpoMundoS2C {

    /**
     * Used in place of a null player in Capsula and Marca so the UUID write always has a value;
     * after decoding, a null given on the server side arrives as this constant.
     */
    public static final UUID NINGUEM = new UUID(0L, 0L);

    /**
     * Closed set of entry types. Each kind() value must be unique and must match a case in
     * lerEntrada, or the reader either throws or decodes the wrong record.
     */
    public sealed interface Entrada permits Remover, Veio, Extratora, Capsula, Katchin, Pedra, Desabamento, Marca {
        int kind();

        void escrever(FriendlyByteBuf buf);
    }

    /**
     * Entry with kind 0 that names another entry by its kind tag and id. kindAlvo is written as
     * one unsigned byte, so only values 0 to 255 survive the trip.
     */
    public record Remover(int kindAlvo, int id) implements Entrada {
        @Override
        public int kind() {
            return 0;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            // The tag is written here but not read by ler, because lerEntrada consumes it before
            // dispatching; ler therefore starts at kindAlvo.
            u8(buf, kind());
            u8(buf, kindAlvo);
            buf.m_130130_(id);
        }

        static Remover ler(FriendlyByteBuf buf) {
            return new Remover(buf.readUnsignedByte(), buf.m_130242_());
        }
    }

    /** Minerio fisico do mapa. */
    public record Veio(int id, int estado, int tipo, int minerio, double x, double y, double z, float raio, int vida, int vidaMax, byte fnx, byte fny, byte fnz, int fraturaSeq, long mudaMs, byte gnx, byte gny, byte gnz) implements Entrada {
        @Override
        public int kind() {
            return 1;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            // Each u8 field keeps only its low eight bits and is read back unsigned, so estado,
            // tipo, minerio, vida, vidaMax and fraturaSeq arrive in 0 to 255. For example, a vida
            // of 300 is sent as 300 & 0xFF = 44. The fn* and gn* bytes are signed and read back
            // with readByte, so they keep -128 to 127.
            u8(buf, kind());
            buf.m_130130_(id);
            u8(buf, estado);
            u8(buf, tipo);
            u8(buf, minerio);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(raio);
            u8(buf, vida);
            u8(buf, vidaMax);
            buf.writeByte(fnx);
            buf.writeByte(fny);
            buf.writeByte(fnz);
            u8(buf, fraturaSeq);
            buf.writeLong(mudaMs);
            buf.writeByte(gnx);
            buf.writeByte(gny);
            buf.writeByte(gnz);
        }

        static Veio ler(FriendlyByteBuf buf) {
            // Java evaluates arguments left to right, so this call reads the fields in the order
            // escrever wrote them. Reordering either side shifts every later field.
            return new Veio(buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readByte(), buf.readByte(), buf.readByte(), buf.readUnsignedByte(), buf.readLong(), buf.readByte(), buf.readByte(), buf.readByte());
        }
    }

    /** Extratora: estado, progresso, donos, equipes na zona e carregando. */
    public record Extratora(int idx, int estado, float progresso, String donoGrupo, String capturandoGrupo, float velocidade, int aliados, int inimigos, boolean superaquecida, long proximaCapsulaMs, long destravaMs, List<UUID> carregando) implements Entrada {

        /**
         * Null group names become empty strings so str never writes null. carregando is copied
         * into an immutable list through copia, which turns null into an empty list.
         */
        public Extratora {
            donoGrupo = donoGrupo == null ? "" : donoGrupo;
            capturandoGrupo = capturandoGrupo == null ? "" : capturandoGrupo;
            carregando = copia(carregando);
        }

        @Override
        public int kind() {
            return 2;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            u8(buf, kind());
            u8(buf, idx);
            u8(buf, estado);
            buf.writeFloat(progresso);
            // str cuts group names longer than 48 characters before writing them. ler reads with
            // the same 48 limit, so both sides must change together.
            str(buf, donoGrupo, 48);
            str(buf, capturandoGrupo, 48);
            buf.writeFloat(velocidade);
            buf.m_130130_(aliados);
            buf.m_130130_(inimigos);
            buf.writeBoolean(superaquecida);
            buf.writeLong(proximaCapsulaMs);
            buf.writeLong(destravaMs);
            // Only the first MAX_UUIDS (64) carriers are sent. The count written is the capped
            // one, which keeps the reader aligned: a list of 70 goes out as the count 64 followed
            // by 64 UUIDs.
            int min = Math.min(carregando.size(), MAX_UUIDS);
            buf.m_130130_(min);
            for (int i = 0; i < min; i++) {
                buf.m_130077_(carregando.get(i));
            }
        }

        static Extratora ler(FriendlyByteBuf buf) {
            short idx = buf.readUnsignedByte();
            short estado = buf.readUnsignedByte();
            float progresso = buf.readFloat();
            String donoGrupo = buf.m_130136_(48);
            String capturandoGrupo = buf.m_130136_(48);
            float velocidade = buf.readFloat();
            int aliados = buf.m_130242_();
            int inimigos = buf.m_130242_();
            boolean superaquecida = buf.readBoolean();
            long proximaCapsulaMs = buf.readLong();
            long destravaMs = buf.readLong();
            // lerN throws DecoderException for a negative count or one above 64, which fails
            // decoding of the whole packet.
            int lerN = lerN(buf, MAX_UUIDS);
            List list = new ArrayList(lerN);
            for (int i = 0; i < lerN; i++) {
                list.add(buf.m_130259_());
            }
            return new Extratora(idx, estado, progresso, donoGrupo, capturandoGrupo, velocidade, aliados, inimigos, superaquecida, proximaCapsulaMs, destravaMs, list);

        }
    }

    /** Capsula e quem a carrega. */
    public record Capsula(int id, int estado, int extratora, double x, double y, double z, UUID portador, long expiraMs) implements Entrada {

        /**
         * Replaces a null carrier with NINGUEM so the UUID write has a value.
         */
        public Capsula {
            portador = portador == null ? NINGUEM : portador;
        }

        @Override
        public int kind() {
            return 3;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            u8(buf, kind());
            buf.m_130130_(id);
            u8(buf, estado);
            u8(buf, extratora);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.m_130077_(portador);
            buf.writeLong(expiraMs);
        }

        static Capsula ler(FriendlyByteBuf buf) {
            return new Capsula(buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130259_(), buf.readLong());
        }
    }

    /** Estado e vida do Katchin. */
    public record Katchin(int estado, float vida, long abreMs, long fechaMs, int golpesFrente) implements Entrada {
        @Override
        public int kind() {
            return 4;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            // Unlike the entries that carry an id or idx, this one has no identifier beyond its
            // kind tag.
            u8(buf, kind());
            u8(buf, estado);
            buf.writeFloat(vida);
            buf.writeLong(abreMs);
            buf.writeLong(fechaMs);
            buf.m_130130_(golpesFrente);
        }

        static Katchin ler(FriendlyByteBuf buf) {
            return new Katchin(buf.readUnsignedByte(), buf.readFloat(), buf.readLong(), buf.readLong(), buf.m_130242_());
        }
    }

    /** Pedaco solto no chao, com hora de expirar. */
    public record Pedra(int id, int origem, int minerio, int qtd, double x, double y, double z, long expiraMs) implements Entrada {
        @Override
        public int kind() {
            return 5;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            u8(buf, kind());
            buf.m_130130_(id);
            u8(buf, origem);
            u8(buf, minerio);
            // qtd is written as a var-int, so it is not limited to one byte like origem and
            // minerio.
            buf.m_130130_(qtd);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeLong(expiraMs);
        }

        static Pedra ler(FriendlyByteBuf buf) {
            return new Pedra(buf.m_130242_(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong());
        }
    }

    /** Poeira do desabamento: centro, raio vivo e para onde ele tende. */
    public record Desabamento(double cx, double cy, double cz, float raioAtual, float raioAlvo, long alvoMs, int etapa) implements Entrada {
        @Override
        public int kind() {
            return 6;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            u8(buf, kind());
            buf.writeDouble(cx);
            buf.writeDouble(cy);
            buf.writeDouble(cz);
            buf.writeFloat(raioAtual);
            buf.writeFloat(raioAlvo);
            buf.writeLong(alvoMs);
            // etapa keeps only eight bits and reads back as 0 to 255.
            u8(buf, etapa);
        }

        static Desabamento ler(FriendlyByteBuf buf) {
            return new Desabamento(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readLong(), buf.readUnsignedByte());
        }
    }

    /** Marca ativa sobre um jogador. */
    public record Marca(UUID jogador, int marcas, long ateMs) implements Entrada {
        /**
         * Same null substitution as Capsula.
         */
        public Marca {
            jogador = jogador == null ? NINGUEM : jogador;
        }

        @Override
        public int kind() {
            return 7;
        }

        @Override
        public void escrever(FriendlyByteBuf buf) {
            u8(buf, kind());
            buf.m_130077_(jogador);
            // marcas is sent as one unsigned byte, so a count above 255 wraps.
            u8(buf, marcas);
            buf.writeLong(ateMs);
        }

        static Marca ler(FriendlyByteBuf buf) {
            return new Marca(buf.m_130259_(), buf.readUnsignedByte(), buf.readLong());
        }
    }

    /**
     * Reads one entry: the unsigned kind byte selects a record's ler, which consumes the remaining
     * fields. Entries have no length prefix, so an unknown kind cannot be skipped. It throws
     * DecoderException instead, and decoding of the whole packet fails.
     */
    static Entrada lerEntrada(FriendlyByteBuf buf) {
        Entrada entrada;
        short kind = buf.readUnsignedByte();
        switch (kind) {
            case 0 -> {
                entrada = Remover.ler(buf);
            }
            case 1 -> {
                entrada = Veio.ler(buf);
            }
            case 2 -> {
                entrada = Extratora.ler(buf);
            }
            case 3 -> {
                entrada = Capsula.ler(buf);
            }
            case 4 -> {
                entrada = Katchin.ler(buf);
            }
            case 5 -> {
                entrada = Pedra.ler(buf);
            }
            case 6 -> {
                entrada = Desabamento.ler(buf);
            }
            case 7 -> {
                entrada = Marca.ler(buf);
            }
            default -> throw new DecoderException("garimpo: kind de mundo desconhecido " + (int) kind);
        }
        return entrada;
    }

    public final int frente;

    public final long seq;

    public final boolean completo;

    public final List<Entrada> entradas;

    /**
     * Stores entradas as an immutable copy. Null becomes an empty list, and a null element makes
     * List.copyOf throw NullPointerException.
     */
    public GarimpoMundoS2C(int frente, long seq, boolean completo, List<Entrada> entradas) {
        this.frente = frente;
        this.seq = seq;
        this.completo = completo;
        this.entradas = copia(entradas);
    }

    /**
     * Reads the header in the order encode writes it: frente, seq and completo. Then it reads a
     * count capped at MAX_LISTA (4096), followed by that many tagged entries.
     */
    public GarimpoMundoS2C(FriendlyByteBuf buf) {
        this.frente = buf.m_130242_();
        this.seq = buf.readLong();
        this.completo = buf.readBoolean();
        int lerN = lerN(buf, MAX_LISTA);
        List lista = new ArrayList(lerN);
        for (int i = 0; i < lerN; i++) {
            lista.add(lerEntrada(buf));
        }
        this.entradas = List.copyOf(lista);
    }

    /**
     * The entry count is written without a cap. A batch of more than 4096 entries is therefore
     * written but rejected by the reading constructor.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.frente);
        buf.writeLong(this.seq);
        buf.writeBoolean(this.completo);
        buf.m_130130_(this.entradas.size());
        for (Entrada entrada : this.entradas) {
            entrada.escrever(buf);
        }
    }

    /**
     * Only defers delivery to the work queue. What the client does with the packet depends on the
     * Receptor installed in GarimpoRede.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        supplier.get().enqueueWork(() -> entregarAoCliente(this));
        supplier.get().setPacketHandled(true);
    }
}

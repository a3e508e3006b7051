/*
 * Packs a snapshot of the fauna world for the client: a versioned header with time, week, seed,
 * habilitadas and flag bits, then a list of creature entries and a list of ids that left. encode
 * and the buffer constructor must keep the same field order, and decoding rejects a different
 * version byte or more than MAX_ITENS entries in either list. bytes() derives the payload size
 * from the fixed field widths, idDe turns a place string into an int key, and handle forwards the
 * decoded snapshot to FaunaEspacoCliente on the main thread of a physical client.
 */
package com.dragonminez.champions.fauna.espaco.rede;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Foto compacta do mundo enviada ao cliente.
 */
public final class FaunaListaS2C {

    public static final int VERSAO = 1;
    public static final int BANDEIRA_COMPLETA = 1;
    public static final int BANDEIRA_REDUZIDO = 2;

    /** Overhead fixo: versão + agoraMs + semana + semente + habilitadas + bandeiras + 2 contagens. */
    public static final int BYTES_CABECALHO = 1 + 8 + 4 + 8 + 4 + 1 + 2 + 2;
    /** Tamanho exato de uma entrada. */
    public static final int BYTES_ITEM = 4 + 1 + 8 + 8 + 8 + 4 + 4 + 4 + 8;

    /**
     * Checked only when decoding, separately for items and departed ids.
     */
    private static final int MAX_ITENS = 512;

    /**
     * One creature entry; escrever and ler must keep the same field order, which totals the 49
     * bytes that BYTES_ITEM counts.
     */
    public record Item(int id, int especie, double x, double y, double z, float yaw,
                       float escala, int estado, long dado) {
        void escrever(FriendlyByteBuf buf) {
            buf.writeInt(id);
            // especie is written as one byte and read back with readByte, so only values in
            // -128..127 round-trip unchanged.
            buf.writeByte(especie);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
            buf.writeFloat(yaw);
            buf.writeFloat(escala);
            buf.writeInt(estado);
            buf.writeLong(dado);
        }

        static Item ler(FriendlyByteBuf buf) {
            return new Item(buf.readInt(), buf.readByte(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readLong());
        }
    }

    private final long agoraMs;
    private final int semana;
    private final long semente;
    private final int habilitadas;
    private final int bandeiras;
    private final List<Item> itens;
    private final List<Integer> saiu;

    public FaunaListaS2C(long agoraMs, int semana, long semente, int habilitadas,
                         int bandeiras, List<Item> itens, List<Integer> saiu) {
        this.agoraMs = agoraMs;
        this.semana = semana;
        this.semente = semente;
        this.habilitadas = habilitadas;
        this.bandeiras = bandeiras;
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists do not
        // alter the packet, and a null element throws here.
        this.itens = List.copyOf(itens);
        this.saiu = List.copyOf(saiu);
    }

    public FaunaListaS2C(FriendlyByteBuf buf) {
        int versao = buf.readByte();
        // A mismatched version stops decoding with an exception instead of misreading the rest of
        // the buffer.
        if (versao != VERSAO) throw new IllegalArgumentException("FaunaListaS2C versão " + versao);
        this.agoraMs = buf.readLong();
        this.semana = buf.readInt();
        this.semente = buf.readLong();
        this.habilitadas = buf.readInt();
        this.bandeiras = buf.readByte();
        // Counts are unsigned shorts, 0..65535, and are checked against MAX_ITENS before the list
        // is sized.
        int quantidadeItens = buf.readUnsignedShort();
        if (quantidadeItens > MAX_ITENS) throw new IllegalArgumentException("FaunaListaS2C: " + quantidadeItens + " itens");
        List<Item> lista = new ArrayList<>(quantidadeItens);
        for (int i = 0; i < quantidadeItens; i++) lista.add(Item.ler(buf));
        int quantidadeSaiu = buf.readUnsignedShort();
        if (quantidadeSaiu > MAX_ITENS) throw new IllegalArgumentException("FaunaListaS2C: " + quantidadeSaiu + " saídas");
        List<Integer> saiuLista = new ArrayList<>(quantidadeSaiu);
        for (int i = 0; i < quantidadeSaiu; i++) saiuLista.add(buf.readInt());
        this.itens = lista;
        this.saiu = saiuLista;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(VERSAO);
        buf.writeLong(agoraMs);
        buf.writeInt(semana);
        buf.writeLong(semente);
        buf.writeInt(habilitadas);
        buf.writeByte(bandeiras);
        buf.writeShort(itens.size());
        for (Item item : itens) item.escrever(buf);
        buf.writeShort(saiu.size());
        for (int id : saiu) buf.writeInt(id);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (!FMLEnvironment.dist.isClient()) return;
            FaunaEspacoCliente.recebeuLista(this);
        });
        ctx.get().setPacketHandled(true);
    }

    /** Estimativa do tamanho do payload em bytes. */
    public int bytes() {
        // Matches what encode writes: 30 bytes of header, 49 per item and 4 per departed id, so 10
        // items and 3 ids give 30 + 490 + 12 = 532.
        return BYTES_CABECALHO + itens.size() * BYTES_ITEM + saiu.size() * 4;
    }

    /** id de um lugar que cabe em int e é igual nos dois lados (hash misturado da string). */
    public static int idDe(String lugarId) {
        // Uses only String.hashCode, whose formula the Java specification fixes, plus wrapping int
        // multiplies and xor-shifts, so both sides compute the same value; distinct strings can
        // still share an id.
        int h = lugarId.hashCode() * 0x9E3779B1 + lugarId.length();
        h ^= h >>> 16;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        return h;
    }

    public long agoraMs() { return agoraMs; }
    public int semana() { return semana; }
    public long semente() { return semente; }
    public int habilitadas() { return habilitadas; }
    /**
     * bandeiras is a bit set: 1 marks complete, 2 marks reduced, and 3 sets both.
     */
    public boolean completa() { return (bandeiras & BANDEIRA_COMPLETA) != 0; }
    public boolean reduzido() { return (bandeiras & BANDEIRA_REDUZIDO) != 0; }
    public List<Item> itens() { return itens; }
    public List<Integer> saiu() { return saiu; }
}

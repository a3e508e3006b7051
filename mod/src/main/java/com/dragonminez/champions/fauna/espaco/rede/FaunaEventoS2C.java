/*
 * Carries one short-lived server-to-client trigger made of a type string, species and entity
 * numbers, a position, three free floats, a time and a text. The constructor keeps both strings
 * bounded, the buffer constructor reads the fields in exactly the order encode writes them, and
 * handle passes the decoded record to FaunaEspacoCliente on the main thread.
 */
package com.dragonminez.champions.fauna.espaco.rede;

import com.dragonminez.champions.fauna.espaco.FaunaEspacoCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;

/**
 * Gatilhos efêmeros enviados pelo servidor e repassados ao cliente.
 */
public record FaunaEventoS2C(String tipo, int especie, int entidade,
                             double x, double y, double z,
                             float a, float b, float c,
                             long tempoMs, String texto) {

    public static final String DESLIGAR = "desligar";
    public static final String CARTAO = "cartao";
    public static final String ESCURIDAO = "escuridao";
    public static final String FX = "fx";
    public static final int MAX_TIPO = 32;
    public static final int MAX_TEXTO = 1024;

    public FaunaEventoS2C {
        // Null becomes an empty string and longer strings are cut to MAX_TIPO and MAX_TEXTO, the
        // same limits encode and the buffer constructor pass with each string.
        tipo = corta(tipo, MAX_TIPO);
        texto = corta(texto, MAX_TEXTO);
    }

    public static FaunaEventoS2C simples(String tipo, String texto, long tempoMs) {
        // Sets especie and entidade to -1 and every coordinate and float to zero.
        return new FaunaEventoS2C(tipo, -1, -1, 0, 0, 0, 0, 0, 0, tempoMs, texto);
    }

    public FaunaEventoS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(MAX_TIPO), buf.readShort(), buf.readInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readLong(), buf.m_130136_(MAX_TEXTO));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(tipo, MAX_TIPO);
        // especie travels as a short, so only values in -32768..32767 come back unchanged; the -1
        // from simples does.
        buf.writeShort(especie);
        buf.writeInt(entidade);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(a);
        buf.writeFloat(b);
        buf.writeFloat(c);
        buf.writeLong(tempoMs);
        buf.m_130072_(texto, MAX_TEXTO);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Does nothing unless running on a physical client.
            if (!FMLEnvironment.dist.isClient()) return;
            FaunaEspacoCliente.recebeuEvento(this);
        });
        ctx.get().setPacketHandled(true);
    }

    private static String corta(String s, int max) {
        return s == null ? "" : s.length() > max ? s.substring(0, max) : s;
    }
}

package com.dragonminez.champions.garimpo.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → jogador: avisos transitórios.
 *
 * {@code chaveLang} é a chave de idioma; {@code args} carrega os argumentos já formatados juntados
 * por {@link #SEP} (o cliente os quebra de volta com {@link #partes}); {@code tom} e
 * {@code duracaoMs} dizem ao cliente como apresentar o aviso.
 */
public final class GarimpoAvisoS2C {

    /** Separador dos argumentos no campo {@code args}. */
    public static final char SEP = 31;

    public final String chaveLang;
    public final String args;
    public final int tom;
    public final int duracaoMs;

    public GarimpoAvisoS2C(String chaveLang, String args, int tom, int duracaoMs) {
        this.chaveLang = chaveLang == null ? "" : chaveLang;
        this.args = args == null ? "" : args;
        this.tom = tom;
        this.duracaoMs = duracaoMs;
    }

    /**
     * Bounds 64 and 256 must equal the ones passed to str in encode.
     */
    public GarimpoAvisoS2C(FriendlyByteBuf buf) {
        this.chaveLang = buf.m_130136_(64);
        this.args = buf.m_130136_(256);
        this.tom = buf.readUnsignedByte();
        this.duracaoMs = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        GarimpoRede.str(buf, chaveLang, 64);
        GarimpoRede.str(buf, args, 256);
        GarimpoRede.u8(buf, tom);
        buf.writeInt(duracaoMs);
    }

    /** Junta os argumentos JÁ FORMATADOS de um aviso ({@link #SEP}). */
    public static String juntar(String... formatados) {
        // Null and empty input both give an empty string, which partes turns into zero arguments.
        if (formatados == null || formatados.length == 0) return "";
        StringBuilder saida = new StringBuilder();
        for (int i = 0; i < formatados.length; i++) {
            if (i > 0) saida.append(SEP);
            // A null argument leaves an empty slot so later arguments keep their positions.
            // juntar("a", null, "c") comes back from partes as "a", "", "c".
            if (formatados[i] != null) saida.append(formatados[i]);
        }
        return saida.toString();
    }

    /** Os argumentos, na ordem de juntada. */
    public String[] partes() {
        // Limit -1 keeps trailing empty arguments. A single empty argument, though, joins to ""
        // and comes back as no arguments at all.
        return args.isEmpty() ? new String[0] : args.split(String.valueOf(SEP), -1);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}

/*
 * Carries one scene-music command from server to client as a record of owner, action code, sound
 * id and timing/volume numbers. The compact constructor caps both strings, so the limits encode
 * writes with are always met. The buffer constructor reads fields in exactly the order encode
 * writes them. On receipt, handle queues the packet for DsCliente on the client side.
 */
package com.dragonminez.champions.api.musica;

import com.dragonminez.champions.desafios.cliente.DsCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MusicaCenaS2C(String dono, byte acao, String faixa, float de, float ate,
                            float lacoDe, float lacoAte, float volume, int fadeIn, int fadeOut,
                            float bpm, float faseGrade) {

    /**
     * Action codes stored in acao; the API fills the other fields differently for each code.
     */
    public static final byte TOCAR = 0;
    public static final byte STINGER = 1;
    public static final byte PARAR = 2;
    public static final byte ABAFAR = 3;

    /**
     * Maximum lengths for dono and faixa, used both when truncating and when writing or reading
     * the buffer.
     */
    static final int T_DONO = 48;
    static final int T_FAIXA = 96;

    /**
     * A null string becomes "" and an overlong one is cut, so a 120-character faixa keeps only its
     * first 96 characters.
     */
    public MusicaCenaS2C {
        dono = limitar(dono, T_DONO);
        faixa = limitar(faixa, T_FAIXA);
    }

    public MusicaCenaS2C(FriendlyByteBuf buf) {
        // Reads must follow encode's field order exactly; swapping any two calls would shift every
        // later value.
        this(buf.m_130136_(T_DONO), buf.readByte(), buf.m_130136_(T_FAIXA),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(dono, T_DONO);
        buf.writeByte(acao);
        buf.m_130072_(faixa, T_FAIXA);
        buf.writeFloat(de);
        buf.writeFloat(ate);
        buf.writeFloat(lacoDe);
        buf.writeFloat(lacoAte);
        buf.writeFloat(volume);
        buf.writeInt(fadeIn);
        buf.writeInt(fadeOut);
        buf.writeFloat(bpm);
        buf.writeFloat(faseGrade);
    }

    public boolean faixaValida() {
        // Uses the same "dragonminez:" plus a non-empty remainder rule as the sender's check;
        // faixa is never null here because of the compact constructor.
        return faixa.startsWith("dragonminez:") && faixa.length() > "dragonminez:".length();
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued on the receiving side's main thread, and the DistExecutor guard keeps
        // DsCliente from running anywhere but the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DsCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }

    private static String limitar(String texto, int max) {
        return texto == null ? "" : texto.length() > max ? texto.substring(0, max) : texto;
    }
}

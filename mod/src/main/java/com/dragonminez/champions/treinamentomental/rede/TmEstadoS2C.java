/*
 * Server-to-client snapshot of a session: phase timing, the vilao, forma and nivel strings with a
 * seed, a centre position, ambient colour, up to 32 Poca entries, entity ids, an eco timer, music
 * and result flags. The reading constructor and encode walk the same field order. Adding or moving
 * a field means changing both, including the nested Poca block written right after corAmbiente.
 * vazio supplies the snapshot used when no session exists.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TmEstadoS2C(
        UUID sessao, byte fase, long inicioFase, int duracaoFase,
        String vilao, String forma, byte indiceFase, byte totalFases, String nivel, long semente,
        double cx, double cy, double cz, float yawJogador,
        int corAmbiente, List<Poca> pocas, int vilaoId, int corpoId, String eco, long ecoInicio, int ecoDuracao,
        String musica, byte resultado, boolean primeiraVez, int tickTeleporte, long rtSessao) {

    /** Sem sessão ativa (UUID zero). */
    public static final UUID NENHUMA = new UUID(0L, 0L);

    public TmEstadoS2C(FriendlyByteBuf buf) {
        this(buf.m_130259_(), buf.readByte(), buf.readLong(), buf.m_130242_(),
                buf.m_130136_(32), buf.m_130136_(32), buf.readByte(), buf.readByte(), buf.m_130136_(16), buf.readLong(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                buf.readInt(), lerPocas(buf), buf.readInt(), buf.readInt(),
                buf.m_130136_(32), buf.readLong(), buf.m_130242_(), buf.m_130136_(96), buf.readByte(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130258_());
    }

    /** Estado neutro: sem sessão. */
    public static TmEstadoS2C vazio() {
        // Besides the zero session id, both entity ids and tickTeleporte are -1, the ambient
        // colour is 0xFFFFFF and the Poca list is empty.
        return new TmEstadoS2C(NENHUMA, (byte) 0, 0L, 0,
                "", "", (byte) 0, (byte) 0, "", 0L,
                0.0, 0.0, 0.0, 0.0f, 0xFFFFFF, List.of(), -1, -1,
                "", 0L, 0, "", (byte) 0, false, -1, 0L);
    }

    private static List<Poca> lerPocas(FriendlyByteBuf buf) {
        // The count byte is read as unsigned and capped at 32, matching encode's cap. Each entry
        // is five values in the order x, z, raio, cor, forca.
        int n = Math.min(32, buf.readByte() & 0xFF);
        List<Poca> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            l.add(new Poca(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(), buf.readFloat()));
        }
        // The list stored in the record is an unmodifiable copy.
        return List.copyOf(l);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(sessao);
        buf.writeByte(fase);
        buf.writeLong(inicioFase);
        buf.m_130130_(duracaoFase);
        buf.m_130072_(s(vilao), 32);
        buf.m_130072_(s(forma), 32);
        buf.writeByte(indiceFase);
        buf.writeByte(totalFases);
        buf.m_130072_(s(nivel), 16);
        buf.writeLong(semente);
        buf.writeDouble(cx);
        buf.writeDouble(cy);
        buf.writeDouble(cz);
        buf.writeFloat(yawJogador);
        buf.writeInt(corAmbiente);
        // A null list is sent as zero entries, and a longer list is cut to its first 32.
        int n = pocas == null ? 0 : Math.min(32, pocas.size());
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            Poca p = pocas.get(i);
            buf.writeFloat(p.x());
            buf.writeFloat(p.z());
            buf.writeFloat(p.raio());
            buf.writeInt(p.cor());
            buf.writeFloat(p.forca());
        }
        buf.writeInt(vilaoId);
        buf.writeInt(corpoId);
        buf.m_130072_(s(eco), 32);
        buf.writeLong(ecoInicio);
        buf.m_130130_(ecoDuracao);
        buf.m_130072_(s(musica), 96);
        buf.writeByte(resultado);
        buf.writeBoolean(primeiraVez);
        buf.m_130130_(tickTeleporte);
        // rtSessao uses a different long codec from the writeLong fields above, and the reader
        // pairs it with its matching call, so the two must change together.
        buf.m_130103_(rtSessao);
    }

    /**
     * Null becomes an empty string so every string field can be written.
     */
    private static String s(String v) {
        return v == null ? "" : v;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TreinoMentalCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }


    /**
     * A Poca carries only x and z coordinates, with no height.
     */
    public record Poca(float x, float z, float raio, int cor, float forca) {}
}

/*
 * Sends the event snapshot the HUD draws from, from server to client. The constructor turns every
 * null text into an empty string, and encode writes the 22 fields in declaration order. The buffer
 * constructor reads them back in that same order, and handle queues the packet for
 * GarimpoRede.entregarAoCliente. Each text has its own cap, and the cap given to GarimpoRede.str
 * in encode must equal the one given to m_130136_ here: 32 for evento, nivelId and ambiente, 64
 * for nivelNomeLang and faixaLang, and 48 for meuGrupo.
 */
package com.dragonminez.champions.garimpo.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → jogador: a fotografia do evento para a HUD. Os textos nulos viajam como vazios.
 */
public final class GarimpoEstadoS2C {

    public final int versao;
    public final String evento;
    public final int fase;
    /** Relógio do servidor em ms. */
    public final long agoraServidorMs;
    /**
     * These three, like batidaMs, cascaAteMs and reaparecerMs, travel as full eight-byte longs, so
     * no range is lost between server and client.
     */
    public final long inicioMs;
    public final long faseFimMs;
    public final long fimMs;
    public final String nivelId;
    public final int nivelOrdem;
    public final int nivelCor;
    public final String nivelNomeLang;
    public final String faixaLang;
    public final int frente;
    public final int papel;
    public final int batida;
    public final long batidaMs;
    public final int flags;
    public final int jogadoresNaFrente;
    public final long cascaAteMs;
    public final long reaparecerMs;
    public final String meuGrupo;
    public final String ambiente;

    public GarimpoEstadoS2C(int versao, String evento, int fase, long agoraServidorMs, long inicioMs,
                            long faseFimMs, long fimMs, String nivelId, int nivelOrdem, int nivelCor,
                            String nivelNomeLang, String faixaLang, int frente, int papel, int batida,
                            long batidaMs, int flags, int jogadoresNaFrente, long cascaAteMs,
                            long reaparecerMs, String meuGrupo, String ambiente) {
        this.versao = versao;
        // Null texts become empty here because encode hands every text straight to
        // GarimpoRede.str, so the sender's text fields are never null.
        this.evento = evento == null ? "" : evento;
        this.fase = fase;
        this.agoraServidorMs = agoraServidorMs;
        this.inicioMs = inicioMs;
        this.faseFimMs = faseFimMs;
        this.fimMs = fimMs;
        this.nivelId = nivelId == null ? "" : nivelId;
        this.nivelOrdem = nivelOrdem;
        this.nivelCor = nivelCor;
        this.nivelNomeLang = nivelNomeLang == null ? "" : nivelNomeLang;
        this.faixaLang = faixaLang == null ? "" : faixaLang;
        this.frente = frente;
        this.papel = papel;
        this.batida = batida;
        this.batidaMs = batidaMs;
        this.flags = flags;
        this.jogadoresNaFrente = jogadoresNaFrente;
        this.cascaAteMs = cascaAteMs;
        this.reaparecerMs = reaparecerMs;
        this.meuGrupo = meuGrupo == null ? "" : meuGrupo;
        this.ambiente = ambiente == null ? "" : ambiente;
    }

    public GarimpoEstadoS2C(FriendlyByteBuf buf) {
        this.versao = buf.m_130242_();
        this.evento = buf.m_130136_(32);
        // fase, nivelOrdem, papel, batida and flags are each read as one unsigned byte, so the
        // client sees them only in 0..255, even if the server built the packet with a larger int.
        this.fase = buf.readUnsignedByte();
        this.agoraServidorMs = buf.readLong();
        this.inicioMs = buf.readLong();
        this.faseFimMs = buf.readLong();
        this.fimMs = buf.readLong();
        this.nivelId = buf.m_130136_(32);
        this.nivelOrdem = buf.readUnsignedByte();
        // nivelCor, unlike the byte-sized fields, is a full four-byte int, so all 32 bits of the
        // value survive the trip.
        this.nivelCor = buf.readInt();
        this.nivelNomeLang = buf.m_130136_(64);
        this.faixaLang = buf.m_130136_(64);
        this.frente = buf.m_130242_();
        this.papel = buf.readUnsignedByte();
        this.batida = buf.readUnsignedByte();
        this.batidaMs = buf.readLong();
        this.flags = buf.readUnsignedByte();
        this.jogadoresNaFrente = buf.m_130242_();
        this.cascaAteMs = buf.readLong();
        this.reaparecerMs = buf.readLong();
        this.meuGrupo = buf.m_130136_(48);
        this.ambiente = buf.m_130136_(32);
    }

    /**
     * The fixed-width part totals 65 bytes: seven longs (56), five unsigned bytes (5) and nivelCor
     * (4). The five texts and the m_130130_ values versao, frente and jogadoresNaFrente are added
     * on top of that, in exactly this order.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(versao);
        GarimpoRede.str(buf, evento, 32);
        GarimpoRede.u8(buf, fase);
        buf.writeLong(agoraServidorMs);
        buf.writeLong(inicioMs);
        buf.writeLong(faseFimMs);
        buf.writeLong(fimMs);
        GarimpoRede.str(buf, nivelId, 32);
        GarimpoRede.u8(buf, nivelOrdem);
        buf.writeInt(nivelCor);
        GarimpoRede.str(buf, nivelNomeLang, 64);
        GarimpoRede.str(buf, faixaLang, 64);
        buf.m_130130_(frente);
        GarimpoRede.u8(buf, papel);
        GarimpoRede.u8(buf, batida);
        buf.writeLong(batidaMs);
        GarimpoRede.u8(buf, flags);
        buf.m_130130_(jogadoresNaFrente);
        buf.writeLong(cascaAteMs);
        buf.writeLong(reaparecerMs);
        GarimpoRede.str(buf, meuGrupo, 48);
        GarimpoRede.str(buf, ambiente, 32);
    }

    /**
     * setPacketHandled runs at once, before the queued work, so the packet counts as handled even
     * though delivery to the client code happens later, when the queue runs.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}

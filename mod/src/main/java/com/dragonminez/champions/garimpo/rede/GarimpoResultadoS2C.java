/*
 * Carries an end-of-run result from server to client: event and level identifiers, a colour,
 * per-ore rows, a localisation key with its arguments, a reason code, four counters and an
 * optional bonus. The server builds it with one of the two value constructors. encode writes the
 * fields in a fixed order, and the FriendlyByteBuf constructor reads them back in that same order
 * on the client. handle then passes the decoded object to GarimpoRede.entregarAoCliente on the
 * main thread, so any field added or reordered must change encode and the reading constructor
 * together.
 */
package com.dragonminez.champions.garimpo.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class GarimpoResultadoS2C {

    public final String evento;
    public final String nivelId;
    public final int cor;
    public final List<Linha> linhas;

    public final String momentoLang;
    public final String momentoArgs;

    public final int motivo;
    public final int veiosQuebrados;
    public final int capsulasEntregues;
    public final int golpesKatchin;
    public final int quedas;

    public final int bonusPct;
    public final int bonusEstado;

    /**
     * One per-ore row; minerio travels as a single unsigned byte, so only 0..255 survive the round
     * trip, while ganho and teto are written with m_130130_ and read back with m_130242_.
     */
    public record Linha(int minerio, int ganho, int teto) {
        void escrever(FriendlyByteBuf buf) {
            GarimpoRede.u8(buf, minerio);
            buf.m_130130_(ganho);
            buf.m_130130_(teto);
        }

        static Linha ler(FriendlyByteBuf buf) {
            return new Linha(buf.readUnsignedByte(), buf.m_130242_(), buf.m_130242_());
        }
    }

    public GarimpoResultadoS2C(String evento, String nivelId, int cor, List<Linha> linhas,
                               String momentoLang, String momentoArgs, int motivo,
                               int veiosQuebrados, int capsulasEntregues, int golpesKatchin, int quedas) {
        // Delegates with bonusPct and bonusEstado at 0, so encode leaves the bonus bytes out
        // entirely.
        this(evento, nivelId, cor, linhas, momentoLang, momentoArgs, motivo,
            veiosQuebrados, capsulasEntregues, golpesKatchin, quedas, 0, 0);
    }

    public GarimpoResultadoS2C(String evento, String nivelId, int cor, List<Linha> linhas,
                               String momentoLang, String momentoArgs, int motivo,
                               int veiosQuebrados, int capsulasEntregues, int golpesKatchin, int quedas,
                               int bonusPct, int bonusEstado) {
        // Null strings become empty so encode never has to handle null.
        this.evento = evento == null ? "" : evento;
        this.nivelId = nivelId == null ? "" : nivelId;
        this.cor = cor;
        this.linhas = GarimpoRede.copia(linhas);
        this.momentoLang = momentoLang == null ? "" : momentoLang;
        this.momentoArgs = momentoArgs == null ? "" : momentoArgs;
        this.motivo = motivo;
        this.veiosQuebrados = veiosQuebrados;
        this.capsulasEntregues = capsulasEntregues;
        this.golpesKatchin = golpesKatchin;
        this.quedas = quedas;
        this.bonusPct = Math.max(0, bonusPct);
        // Clamped to 0..255 because it is sent as one unsigned byte; for example 300 becomes 255
        // and -2 becomes 0.
        this.bonusEstado = Math.max(0, Math.min(255, bonusEstado));
    }

    public GarimpoResultadoS2C(FriendlyByteBuf buf) {
        // The length limits 32, 32, 64 and 128 here must match those passed to GarimpoRede.str in
        // encode.
        this.evento = buf.m_130136_(32);
        this.nivelId = buf.m_130136_(32);
        this.cor = buf.readInt();
        // The row count is bounded by 4096 before the list is allocated.
        int n = GarimpoRede.lerN(buf, 4096);
        List<Linha> tmp = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            tmp.add(Linha.ler(buf));
        }
        this.linhas = List.copyOf(tmp);
        this.momentoLang = buf.m_130136_(64);
        this.momentoArgs = buf.m_130136_(128);
        this.motivo = buf.readUnsignedByte();
        this.veiosQuebrados = buf.m_130242_();
        this.capsulasEntregues = buf.m_130242_();
        this.golpesKatchin = buf.m_130242_();
        this.quedas = buf.m_130242_();
        // The bonus fields are optional: they are only written when non-zero
        if (buf.isReadable()) {
            this.bonusPct = Math.max(0, buf.m_130242_());
            this.bonusEstado = buf.isReadable() ? buf.readUnsignedByte() : 0;
        } else {
            this.bonusPct = 0;
            this.bonusEstado = 0;
        }
    }

    public void encode(FriendlyByteBuf buf) {
        GarimpoRede.str(buf, this.evento, 32);
        GarimpoRede.str(buf, this.nivelId, 32);
        buf.writeInt(this.cor);
        buf.m_130130_(this.linhas.size());
        for (Linha l : this.linhas) l.escrever(buf);
        GarimpoRede.str(buf, this.momentoLang, 64);
        GarimpoRede.str(buf, this.momentoArgs, 128);
        GarimpoRede.u8(buf, this.motivo);
        buf.m_130130_(this.veiosQuebrados);
        buf.m_130130_(this.capsulasEntregues);
        buf.m_130130_(this.golpesKatchin);
        buf.m_130130_(this.quedas);
        // When both are zero nothing is written, matching the isReadable check in the reading
        // constructor; when either is non-zero both go out, so pct 0 with state 3 still sends
        // both.
        if (this.bonusPct != 0 || this.bonusEstado != 0) {
            buf.m_130130_(this.bonusPct);
            GarimpoRede.u8(buf, this.bonusEstado);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued rather than run inline because packet handling happens off the main
        // thread; the packet is marked handled straight away.
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}

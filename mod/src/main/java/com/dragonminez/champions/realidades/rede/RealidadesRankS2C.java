/*
 * One page of a ranking board sent from server to client. It carries a board id, week label, page
 * number and page total, a reset time, up to 25 rows, and optionally the player's own position and
 * value. encode writes the rows capped at POR_PAGINA, then the temProprio trailer. The buffer
 * constructor reads the rows through lerN and reads the trailer's position and value only when the
 * flag is set. handle hands the page to RealidadesRede.entregarAoCliente on the game thread.
 */
package com.dragonminez.champions.realidades.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: uma página de rank.
 *   [u8 quadro][str10 semana][varint pagina][varint totalPaginas][i64 zeraEmMs]
 *   [varint n] n × ([varint pos][str16 nome][str16 parceiro][i64 valor][u8 flags])  // n ≤ 25
 *   trailer (sempre presente): [bool temProprio]; se true: [varint pos][i64 valor]
 *
 * flags: bit0 = linha do jogador · bit1 = recorde.
 */
public final class RealidadesRankS2C {

    /**
     * Caps the rows written by encode and is passed to lerN when decoding.
     */
    public static final int POR_PAGINA = 25;

    /**
     * Bits of Linha.flags; a row with flags 3 is both the player's own row and a record.
     */
    public static final int LINHA_PROPRIA = 1;
    public static final int LINHA_RECORDE = 2;

    public final int quadro;
    public final String semana;
    public final int pagina, totalPaginas;
    public final long zeraEmMs;

    public final List<Linha> linhas;

    /** Posição e valor do próprio jogador; zerados quando temProprio é false. */
    public final boolean temProprio;
    public final int proprioPos;
    public final long proprioValor;

    public record Linha(int pos, String nome, String parceiro, long valor, int flags) {}

    public RealidadesRankS2C(int quadro, String semana, int pagina, int totalPaginas, long zeraEmMs,
                      List<Linha> linhas, boolean temProprio, int proprioPos, long proprioValor) {
        this.quadro = quadro;
        this.semana = semana == null ? "" : semana;
        this.pagina = pagina;
        this.totalPaginas = totalPaginas;
        this.zeraEmMs = zeraEmMs;
        this.linhas = RealidadesRede.copia(linhas);
        this.temProprio = temProprio;
        // When temProprio is false, the given position and value are replaced by zeros, matching
        // what the decoder produces for the same packet.
        this.proprioPos = temProprio ? proprioPos : 0;
        this.proprioValor = temProprio ? proprioValor : 0L;
    }

    public RealidadesRankS2C(FriendlyByteBuf buf) {
        this.quadro = buf.readUnsignedByte();
        this.semana = buf.m_130136_(10);
        this.pagina = buf.m_130242_();
        this.totalPaginas = buf.m_130242_();
        this.zeraEmMs = buf.readLong();
        // The row count is read through lerN with POR_PAGINA as its limit.
        int n = RealidadesRede.lerN(buf, POR_PAGINA);
        List<Linha> lidas = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments evaluate left to right, so the reads follow the wire order: pos, name,
            // partner, value, flags.
            lidas.add(new Linha(buf.m_130242_(), buf.m_130136_(16), buf.m_130136_(16), buf.readLong(),
                    buf.readUnsignedByte()));
        }
        this.linhas = List.copyOf(lidas);
        this.temProprio = buf.readBoolean();
        // The position and value are read only when the trailer flag is true. The field
        // initializers run in order, so the position is read before the value.
        this.proprioPos = temProprio ? buf.m_130242_() : 0;
        this.proprioValor = temProprio ? buf.readLong() : 0L;
    }

    public void encode(FriendlyByteBuf buf) {
        RealidadesRede.u8(buf, quadro);
        RealidadesRede.str(buf, semana, 10);
        // Negative page numbers are sent as 0.
        buf.m_130130_(Math.max(0, pagina));
        buf.m_130130_(Math.max(0, totalPaginas));
        buf.writeLong(zeraEmMs);
        // With 30 rows, only 25 are written and n records 25.
        int n = Math.min(linhas.size(), POR_PAGINA);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Linha l = linhas.get(i);
            buf.m_130130_(Math.max(0, l.pos()));
            RealidadesRede.str(buf, l.nome(), 16);
            RealidadesRede.str(buf, l.parceiro(), 16);
            buf.writeLong(l.valor());
            RealidadesRede.u8(buf, l.flags());
        }
        buf.writeBoolean(temProprio);
        // The position and value are written only when temProprio is true, exactly mirroring the
        // decoder's conditional reads.
        if (temProprio) {
            buf.m_130130_(Math.max(0, proprioPos));
            buf.writeLong(proprioValor);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}

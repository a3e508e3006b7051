/*
 * A snapshot of a player's run sent from server to client. It holds a version, the server clock,
 * phase, route and position, room data, timer and record, lives, the active rule, prototypes, flag
 * bits, queue position, partners and boss health. It is built through the full constructors or
 * fora(). encode writes every field in a fixed order and the buffer constructor reads them in the
 * same order, so a field added on one side must be added at the same point on the other. chefeVida
 * is last on the wire and is read only if bytes remain. handle hands the result to
 * RealidadesRede.entregarAoCliente on the game thread.
 */
package com.dragonminez.champions.realidades.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: o estado da corrida. Com ativo=false e campos zerados é o estado
 * "fora de corrida" (ver {@link #fora}).
 */
public final class RealidadesEstadoS2C {

    // bits de flags
    public static final int FLAG_DUPLA = 1;
    /**
     * Each flag is a distinct power of two, so several can be combined into flags with bitwise OR.
     * All five fit in the single byte that encode writes for flags.
     */
    public static final int FLAG_ASSISTIDA = 2;
    public static final int FLAG_ATALHO = 4;
    public static final int FLAG_DIVERGENCIA = 8;
    public static final int FLAG_PROTEGIDO = 16;

    /** pos_na_rota da sala final. */
    public static final int POS_FINAL = 5;

    /**
     * Sent as a varint; fora always uses 1.
     */
    public final int versao;
    public final boolean ativo;
    public final long agoraServidorMs;

    public final int fase;
    public final String subida;
    public final int rota;
    public final int pos;
    public final String realidadeId;
    /**
     * These are decoded as unsigned bytes, so the client only ever sees values from 0 to 255.
     */
    public final int sala, salasTotal;
    public final int tipoSala;
    public final long tempoMs;
    public final boolean relogioCorrendo;
    public final long recordeMs;
    /**
     * Like the room fields, the life counts decode as unsigned bytes in the range 0 to 255.
     */
    public final int vidas, vidasMax;
    /**
     * Sent as a varint; encode clamps negative values to 0.
     */
    public final int vestigiosCorrida;

    public final String regraId;
    public final float regraMedidor;
    public final long regraProximaMs;

    public final List<Prototipo> prototipos;

    public final int flags;
    public final String divergenciaId;
    /**
     * encode clamps negative values to 0 before writing the varint.
     */
    public final int filaPos;       // 0=não está na fila
    public final List<Parceiro> parceiros;
    /** Vida restante [0..1] do chefe, ou -1 quando não há. */
    public final float chefeVida;

    public record Prototipo(String id, int mk) {}
    public record Parceiro(java.util.UUID uuid, String nome, float vida, int vidas) {}

    public RealidadesEstadoS2C(int versao, boolean ativo, long agoraServidorMs,
                        int fase, String subida, int rota, int pos,
                        String realidadeId, int sala, int salasTotal, int tipoSala,
                        long tempoMs, boolean relogioCorrendo, long recordeMs,
                        int vidas, int vidasMax, int vestigiosCorrida,
                        String regraId, float regraMedidor, long regraProximaMs,
                        List<Prototipo> prototipos,
                        int flags, String divergenciaId, int filaPos, List<Parceiro> parceiros) {
        // Shorter form that forwards everything and sets chefeVida to -1f, the same value used
        // when there is no boss.
        this(versao, ativo, agoraServidorMs, fase, subida, rota, pos, realidadeId, sala,
                salasTotal, tipoSala, tempoMs, relogioCorrendo, recordeMs, vidas, vidasMax,
                vestigiosCorrida, regraId, regraMedidor, regraProximaMs, prototipos, flags,
                divergenciaId, filaPos, parceiros, -1f);
    }

    public RealidadesEstadoS2C(int versao, boolean ativo, long agoraServidorMs,
                        int fase, String subida, int rota, int pos,
                        String realidadeId, int sala, int salasTotal, int tipoSala,
                        long tempoMs, boolean relogioCorrendo, long recordeMs,
                        int vidas, int vidasMax, int vestigiosCorrida,
                        String regraId, float regraMedidor, long regraProximaMs,
                        List<Prototipo> prototipos,
                        int flags, String divergenciaId, int filaPos, List<Parceiro> parceiros,
                        float chefeVida) {
        this.versao = versao;
        this.ativo = ativo;
        this.agoraServidorMs = agoraServidorMs;
        this.fase = fase;
        // Each String field turns null into "" so encode can always write it.
        this.subida = subida == null ? "" : subida;
        this.rota = rota;
        this.pos = pos;
        this.realidadeId = realidadeId == null ? "" : realidadeId;
        this.sala = sala;
        this.salasTotal = salasTotal;
        this.tipoSala = tipoSala;
        this.tempoMs = tempoMs;
        this.relogioCorrendo = relogioCorrendo;
        this.recordeMs = recordeMs;
        this.vidas = vidas;
        this.vidasMax = vidasMax;
        this.vestigiosCorrida = vestigiosCorrida;
        this.regraId = regraId == null ? "" : regraId;
        this.regraMedidor = regraMedidor;
        this.regraProximaMs = regraProximaMs;
        this.prototipos = RealidadesRede.copia(prototipos);
        this.flags = flags;
        this.divergenciaId = divergenciaId == null ? "" : divergenciaId;
        this.filaPos = filaPos;
        this.parceiros = RealidadesRede.copia(parceiros);
        // negativo ou NaN vira a sentinela -1; acima de 1 fica limitado a 1
        this.chefeVida = (chefeVida < 0f || Float.isNaN(chefeVida))
                ? -1f
                : Math.min(1f, chefeVida);
    }

    /** Estado de "fora de corrida". */
    public static RealidadesEstadoS2C fora(boolean ativo, long agoraServidorMs) {
        // Builds a state with version 1, empty strings, zero counters, recordeMs and regraMedidor
        // set to -1 and empty lists. It goes through the 25-argument constructor, so chefeVida is
        // -1. The ativo argument is passed through exactly as given.
        return new RealidadesEstadoS2C(1, ativo, agoraServidorMs, 0, "", 0, 0, "", 0, 0, 0,
                0L, false, -1L, 0, 0, 0, "", -1f, 0L, List.of(), 0, "", 0, List.of());
    }

    public boolean flag(int bit) {
        // Tests a single flag bit. With flags 6, flag(FLAG_ATALHO) computes 6 & 4 = 4 and returns
        // true, while flag(FLAG_DUPLA) computes 6 & 1 = 0 and returns false.
        return (flags & bit) != 0;
    }

    /**
     * Mirrors encode field by field. Both lists are read through lerN with 64 as the limit, the
     * same cap encode uses when writing them.
     */
    public RealidadesEstadoS2C(FriendlyByteBuf buf) {
        this.versao = buf.m_130242_();
        this.ativo = buf.readBoolean();
        this.agoraServidorMs = buf.readLong();
        this.fase = buf.readUnsignedByte();
        this.subida = buf.m_130136_(16);
        this.rota = buf.readUnsignedByte();
        this.pos = buf.readUnsignedByte();
        this.realidadeId = buf.m_130136_(48);
        this.sala = buf.readUnsignedByte();
        this.salasTotal = buf.readUnsignedByte();
        this.tipoSala = buf.readUnsignedByte();
        this.tempoMs = buf.readLong();
        this.relogioCorrendo = buf.readBoolean();
        this.recordeMs = buf.readLong();
        this.vidas = buf.readUnsignedByte();
        this.vidasMax = buf.readUnsignedByte();
        this.vestigiosCorrida = buf.m_130242_();
        this.regraId = buf.m_130136_(48);
        this.regraMedidor = buf.readFloat();
        this.regraProximaMs = buf.readLong();
        int n = RealidadesRede.lerN(buf, 64);
        List<Prototipo> protos = new ArrayList<>(n);
        // Arguments evaluate left to right, so the id string is read before the mk byte.
        for (int i = 0; i < n; i++) protos.add(new Prototipo(buf.m_130136_(48), buf.readUnsignedByte()));
        this.prototipos = List.copyOf(protos);
        this.flags = buf.readUnsignedByte();
        this.divergenciaId = buf.m_130136_(48);
        this.filaPos = buf.m_130242_();
        int m = RealidadesRede.lerN(buf, 64);
        List<Parceiro> ps = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            // Each partner is read as a uuid, a name capped at 16 chars, a float health value and
            // a byte life count, in that order.
            ps.add(new Parceiro(buf.m_130259_(), buf.m_130136_(16), buf.readFloat(), buf.readUnsignedByte()));
        }
        this.parceiros = List.copyOf(ps);
        // If the buffer ends right after the partner list, chefeVida falls back to -1, the same as
        // the no-boss value.
        this.chefeVida = buf.isReadable() ? buf.readFloat() : -1f;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(versao);
        buf.writeBoolean(ativo);
        buf.writeLong(agoraServidorMs);
        RealidadesRede.u8(buf, fase);
        RealidadesRede.str(buf, subida, 16);
        RealidadesRede.u8(buf, rota);
        RealidadesRede.u8(buf, pos);
        RealidadesRede.str(buf, realidadeId, 48);
        RealidadesRede.u8(buf, sala);
        RealidadesRede.u8(buf, salasTotal);
        RealidadesRede.u8(buf, tipoSala);
        buf.writeLong(tempoMs);
        buf.writeBoolean(relogioCorrendo);
        buf.writeLong(recordeMs);
        RealidadesRede.u8(buf, vidas);
        RealidadesRede.u8(buf, vidasMax);
        buf.m_130130_(Math.max(0, vestigiosCorrida));
        RealidadesRede.str(buf, regraId, 48);
        buf.writeFloat(regraMedidor);
        buf.writeLong(regraProximaMs);
        // The list is capped at 64 entries. With 70 prototypes, only the first 64 are written and
        // the count matches them.
        int n = Math.min(prototipos.size(), 64);
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            Prototipo p = prototipos.get(i);
            RealidadesRede.str(buf, p.id(), 48);
            RealidadesRede.u8(buf, p.mk());
        }
        RealidadesRede.u8(buf, flags);
        RealidadesRede.str(buf, divergenciaId, 48);
        buf.m_130130_(Math.max(0, filaPos));
        int m = Math.min(parceiros.size(), 64);
        buf.m_130130_(m);
        for (int i = 0; i < m; i++) {
            Parceiro p = parceiros.get(i);
            // A null uuid is replaced with a fixed UUID so every partner entry still carries a
            // uuid field for the decoder.
            buf.m_130077_(p.uuid() == null ? new java.util.UUID(0, 0) : p.uuid());
            RealidadesRede.str(buf, p.nome(), 16);
            buf.writeFloat(p.vida());
            RealidadesRede.u8(buf, p.vidas());
        }
        // Written last, matching the decoder's conditional read at the very end of the buffer.
        buf.writeFloat(chefeVida);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RealidadesRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}

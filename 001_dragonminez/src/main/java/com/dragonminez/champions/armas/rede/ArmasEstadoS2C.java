/*
 * Carries one fighter's state snapshot from the server to the client. `de` fills it from a
 * `Lutador` and the optional `DadosArmas`, and `saiu` builds an exit marker. `encode` writes the
 * fields in a fixed order and the buffer constructor reads them back in that same order. Both stop
 * right after the flags byte when `F_SAIU` is set. `handle` queues the decoded packet for
 * `ArmasClienteNet.estado` on the receiving side's work queue and marks it handled.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.cliente.ArmasClienteNet;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.Lutador;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Estado snapshot autoritativo de um lutador, enviado ao cliente. */
public final class ArmasEstadoS2C {
    /**
     * Each flag is a distinct power of two, so several combine with OR into one unsigned byte; for
     * example sheathed and on the ground gives 1 | 32 = 33.
     */
    public static final int F_EMBAINHADO = 1, F_LAMINA_APAGADA = 2, F_SEGURANDO = 4,
            F_CARREGANDO = 8, F_INAPARAVEL = 16, F_NO_CHAO = 32,
            F_AVISO_VERMELHO = 64,
            /** Entidade saiu: o pacote leva só entidade, sequência e flags. */
            F_SAIU = 128;

    /**
     * `encode` clamps both values to zero or more before writing them.
     */
    public int entidade, seqEntrada;
    /**
     * `estiloIdx`, `estiloA` and `estiloB` each travel as one signed byte, so -1 (no style) reads
     * back as -1.
     */
    public int estado, estiloIdx, estiloA, estiloB;
    /** Slot da arma escolhida. */
    public int arma;
    /**
     * -1 means no step for `passo`; for `clipe` it means the clip travels by name in `clipeNome`.
     */
    public int passo = -1, clipe = -1, visSeq;
    /** Quando {@link #clipe} == -1, o nome do clipe vai aqui. */
    public String clipeNome = "";
    public float t, visT, visVel, mistura, brilho, parada;
    /** postura/ki em frações 0-1 dos respectivos máximos. */
    public float postura, ki, comprimento, tremor;
    public int cargaNivel;
    public int ritmoNivel;
    public int flags;
    public int aviso;
    /**
     * Packs three values into one byte: bits 0-4 hold the combo index, bits 5-6 the school and bit
     * 7 the turn flag; for example combo 3, school 2, turn 1 gives 3 | 64 | 128 = 195.
     */
    public int comboIdx, arIdx;
    /** Base do dono (-1 nenhuma). */
    public int base = -1;
    /** Alcance do dono. */
    public float alcance = 1.0f;
    /** Efeito de ki do estilo ativo (0 ki / 1 ki_ceifa / 2 ki_lanca / -1 nenhum). */
    public int kiTipo = -1;
    public boolean pressa;

    public ArmasEstadoS2C() {}

    /**
     * Reads only the fields the client needs, narrowing doubles to floats and turning absolute
     * gauges into fractions. `dados` may be null, in which case the clip goes by name and `kiTipo`
     * stays -1.
     */
    public static ArmasEstadoS2C de(int id, Lutador lu, int seqEntrada, DadosArmas dados) {
        ArmasEstadoS2C p = new ArmasEstadoS2C();
        p.entidade = id; p.seqEntrada = seqEntrada;
        p.estado = lu.estado;
        p.estiloIdx = lu.estiloIdx;
        // Only the first two equipped styles are sent; a missing slot becomes -1.
        p.estiloA = lu.estilos.length > 0 ? lu.estilos[0] : -1;
        p.estiloB = lu.estilos.length > 1 ? lu.estilos[1] : -1;
        p.arma = lu.arma;
        p.passo = lu.passo == null ? -1 : lu.passo.indice;
        p.t = (float) lu.t;
        // With no data or an unknown clip the index is -1, which makes `encode` write the name
        // instead.
        p.clipe = dados == null ? -1 : dados.indiceClipe(lu.vis.clipe);
        // Clipe sem índice: vai pelo nome.
        p.clipeNome = p.clipe < 0 && lu.vis.clipe != null ? lu.vis.clipe : "";
        p.visSeq = lu.vis.seq;
        p.visT = (float) lu.vis.t;
        p.visVel = (float) lu.vis.vel;
        p.mistura = (float) lu.vis.mistura;
        p.brilho = (float) lu.vis.brilho;
        p.aviso = lu.vis.aviso;
        p.parada = (float) lu.parada;
        p.comboIdx = (lu.comboIdx & 31) | ((lu.escola & 3) << 5) | ((lu.volta & 1) << 7);
        p.arIdx = lu.arIdx;
        // A non-positive maximum yields 0 instead of dividing by it; for example posture 30 of a
        // maximum 120 gives 0.25.
        p.postura = (float) (lu.posturaMax > 0 ? lu.postura / lu.posturaMax : 0);
        p.ki = (float) (lu.kiMax > 0 ? lu.ki / lu.kiMax : 0);
        p.comprimento = (float) lu.comprimento;
        p.tremor = (float) lu.vis.tremor;
        p.cargaNivel = lu.cargaNivel;
        p.ritmoNivel = lu.ritmoNivel;
        p.flags = (lu.embainhado ? F_EMBAINHADO : 0)
                | (lu.laminaApagadaAte >= 0 ? F_LAMINA_APAGADA : 0)
                | (lu.vis.segurando ? F_SEGURANDO : 0)
                | (lu.carregando ? F_CARREGANDO : 0)
                | (lu.inaparavelAgora ? F_INAPARAVEL : 0)
                | (lu.noChao ? F_NO_CHAO : 0)
                | (lu.vis.avisoVermelho ? F_AVISO_VERMELHO : 0);
        p.base = lu.base;
        p.alcance = (float) lu.alcance;
        p.pressa = lu.pressa;
        // Sem base, o nome do estilo ativo diz qual efeito de ki está em uso.
        p.kiTipo = -1;
        if (lu.base < 0 && lu.estilos.length > 0 && dados != null) {
            // Clamps the active index into the array, so an index of 5 with two styles picks slot
            // 1 and a negative index picks slot 0.
            int esIdx = lu.estilos[Math.max(0, Math.min(lu.estiloIdx, lu.estilos.length - 1))];
            // A style id outside the data's list gives an empty name, which maps to -1.
            String nome = esIdx >= 0 && esIdx < dados.estilosIds().size()
                    ? dados.estilosIds().get(esIdx) : "";
            p.kiTipo = "ki".equals(nome) ? 0 : "ki_ceifa".equals(nome) ? 1 : "ki_lanca".equals(nome) ? 2 : -1;
        }
        return p;
    }

    /** Marcador de saída da entidade. */
    public static ArmasEstadoS2C saiu(int id) {
        ArmasEstadoS2C p = new ArmasEstadoS2C();
        p.entidade = id;
        p.flags = F_SAIU;
        return p;
    }

    /**
     * Each read mirrors a write in `encode`, so any field added, removed or reordered must change
     * in both places.
     */
    public ArmasEstadoS2C(FriendlyByteBuf b) {
        entidade = b.m_130242_(); seqEntrada = b.m_130242_();
        flags = b.readUnsignedByte();
        if ((flags & F_SAIU) != 0) {
            return; // marcador de saída (sem campos de estado)
        }
        estado = b.readUnsignedByte();
        // Signed reads restore the -1 "none" values that `encode` wrote as bytes.
        estiloIdx = b.readByte();
        estiloA = b.readByte();
        estiloB = b.readByte();
        arma = b.readByte();
        passo = b.readShort(); t = b.readFloat(); clipe = b.readShort();
        if (clipe < 0) {
            // The 128-character limit matches the one used when writing.
            clipeNome = b.m_130136_(128);
        }
        visSeq = b.m_130242_(); visT = b.readFloat(); visVel = b.readFloat();
        mistura = b.readFloat(); brilho = b.readFloat(); aviso = b.readUnsignedByte();
        parada = b.readFloat(); comboIdx = b.readUnsignedByte(); arIdx = b.readUnsignedByte();
        postura = b.readFloat(); ki = b.readFloat(); comprimento = b.readFloat();
        tremor = b.readFloat(); cargaNivel = b.readUnsignedByte();
        ritmoNivel = b.readUnsignedByte();
        base = b.readByte();
        alcance = b.readFloat();
        kiTipo = b.readByte();
        pressa = b.readBoolean();
    }

    public static void encode(ArmasEstadoS2C p, FriendlyByteBuf b) {
        // Negative ids are sent as 0.
        b.m_130130_(Math.max(0, p.entidade)); b.m_130130_(Math.max(0, p.seqEntrada));
        b.writeByte(p.flags & 0xFF);
        if ((p.flags & F_SAIU) != 0) {
            return; // marcador de saída (sem campos de estado)
        }
        b.writeByte(p.estado & 0xFF);
        b.writeByte(p.estiloIdx); b.writeByte(p.estiloA); b.writeByte(p.estiloB);
        b.writeByte(p.arma);
        // `passo` and `clipe` are written as shorts, so -1 round-trips through the signed read.
        b.writeShort(p.passo); b.writeFloat(p.t); b.writeShort(p.clipe);
        if (p.clipe < 0) {
            // A null name is sent as an empty string, which keeps the read side in step.
            b.m_130072_(p.clipeNome == null ? "" : p.clipeNome, 128);
        }
        b.m_130130_(Math.max(0, p.visSeq)); b.writeFloat(p.visT); b.writeFloat(p.visVel);
        b.writeFloat(p.mistura); b.writeFloat(p.brilho); b.writeByte(p.aviso & 0xFF);
        b.writeFloat(p.parada); b.writeByte(p.comboIdx & 0xFF); b.writeByte(p.arIdx & 0xFF);
        b.writeFloat(p.postura); b.writeFloat(p.ki); b.writeFloat(p.comprimento);
        b.writeFloat(p.tremor); b.writeByte(p.cargaNivel & 0xFF);
        b.writeByte(p.ritmoNivel & 0xFF);
        // `base` and `kiTipo` are clamped to -1..127 to fit a signed byte; for example 200 goes
        // out as 127.
        b.writeByte(Math.max(-1, Math.min(127, p.base)));
        // A NaN or infinite range is replaced by 1.
        b.writeFloat(Float.isFinite(p.alcance) ? p.alcance : 1f);
        b.writeByte(Math.max(-1, Math.min(127, p.kiTipo)));
        b.writeBoolean(p.pressa);
    }

    public static void handle(ArmasEstadoS2C p, Supplier<NetworkEvent.Context> c) {
        NetworkEvent.Context ctx = c.get();
        ctx.enqueueWork(() -> ArmasClienteNet.estado(p));
        ctx.setPacketHandled(true);
    }
}

package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.cliente.ArmasClienteNet;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.Lutador;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * O estado que o cliente precisa para reproduzir e projetar um lutador.
 */
public final class ArmasEstadoS2C {

    // Flags.
    public static final int F_EMBAINHADO     = 1;
    public static final int F_LAMINA_APAGADA = 1 << 1;
    public static final int F_SEGURANDO      = 1 << 2;
    public static final int F_CARREGANDO     = 1 << 3;
    public static final int F_INAPARAVEL     = 1 << 4;
    public static final int F_NO_CHAO        = 1 << 5;
    public static final int F_AVISO_VERMELHO = 1 << 6;
    /** O lutador saiu (ver {@link #saiu}). */
    public static final int F_SAIU           = 1 << 7;

    public int entidade;
    /** eco da seqüência de entrada que gerou este estado. */
    public int seqEntrada;
    /**
     * Holds the eight flag bits, F_EMBAINHADO through F_SAIU, sent as one unsigned byte.
     */
    public int flags;

    public int estado;
    public int estiloIdx;       // índice do estilo empunhado (no array `estilos`)
    public int estiloA, estiloB; // estilo de cada mão (-1 vazio)
    public int arma;
    /**
     * A 'base' do lutador, o 'kiTipo' (0 ki, 1 ceifa, 2 lança, -1 nenhum) e o alcance do golpe.
     */
    public int base = -1;
    public int kiTipo = -1;
    public float alcance = 1f;
    /** {@link com.dragonminez.champions.armas.logica.Lutador#pressa}. */
    public boolean pressa;

    public int passo = -1;      // índice do passo atual (-1 = nenhum)
    public float t;             // progresso do passo
    public int clipe = -1;      // índice do clipe de animação atual no DadosArmas (-1 = sem)
    /** Nome do clipe, só se ele não tem índice ({@link #clipe} < 0). */
    public String clipeNome = "";
    /** Contador de transições do clipe. */
    public int visSeq;
    public float visT;          // progresso do clipe
    public float visVel;        // velocidade atual do clipe
    public float mistura;
    public float brilho;
    public int aviso;
    public float parada;
    public int comboIdx, arIdx;
    public float postura;       // 0..1
    public float ki;            // 0..1
    public float comprimento;
    public float tremor;
    public int cargaNivel;
    public int ritmoNivel;

    public ArmasEstadoS2C() {}

    /**
     * postura and ki go out as fractions of their maxima. For example, postura 30 with posturaMax
     * 120 sends 0.25, and a maximum of 0 sends 0. With null dados, clipe is -1 and any clip name
     * travels as text.
     */
    public static ArmasEstadoS2C de(int entidade, Lutador l, int seqEntrada, DadosArmas dados) {
        ArmasEstadoS2C m = new ArmasEstadoS2C();
        m.entidade = entidade;
        m.seqEntrada = seqEntrada;
        m.estado = l.estado;
        m.estiloIdx = l.estiloIdx;
        // Only the first two estilos are sent. An empty array sends -1 for both hands.
        m.estiloA = l.estilos.length > 0 ? l.estilos[0] : -1;
        m.estiloB = l.estilos.length > 1 ? l.estilos[1] : -1;
        m.arma = l.arma;
        m.passo = l.passo == null ? -1 : l.passo.indice;
        m.t = (float) l.t;
        m.clipe = dados == null ? -1 : dados.indiceClipe(l.vis.clipe);
        // The name is filled only when the clip has no index. A null clip leaves it empty.
        m.clipeNome = (m.clipe < 0 && l.vis.clipe != null) ? l.vis.clipe : "";
        m.visSeq = l.vis.seq;
        m.visT = (float) l.vis.t;
        m.visVel = (float) l.vis.vel;
        m.mistura = (float) l.vis.mistura;
        m.brilho = (float) l.vis.brilho;
        m.aviso = l.vis.aviso;
        m.parada = (float) l.parada;
        m.comboIdx = l.comboIdx; m.arIdx = l.arIdx;
        m.postura = (float) (l.posturaMax > 0 ? l.postura / l.posturaMax : 0);
        m.ki = (float) (l.kiMax > 0 ? l.ki / l.kiMax : 0);
        m.comprimento = (float) l.comprimento;
        m.tremor = (float) l.vis.tremor;
        m.cargaNivel = l.cargaNivel;
        m.ritmoNivel = l.ritmoNivel;
        // F_SAIU is never set here; only saiu sets it.
        m.flags = (l.embainhado ? F_EMBAINHADO : 0)
                | (l.laminaApagadaAte >= 0 ? F_LAMINA_APAGADA : 0)
                | (l.vis.segurando ? F_SEGURANDO : 0)
                | (l.carregando ? F_CARREGANDO : 0)
                | (l.inaparavelAgora ? F_INAPARAVEL : 0)
                | (l.noChao ? F_NO_CHAO : 0)
                | (l.vis.avisoVermelho ? F_AVISO_VERMELHO : 0);
        m.base = l.base;
        m.alcance = (float) l.alcance;
        m.pressa = l.pressa;
        m.kiTipo = -1;
        // Sem base: o tipo de ki sai do id do estilo empunhado.
        if (l.base < 0 && l.estilos.length > 0 && dados != null) {
            // estiloIdx is clamped into the array bounds before indexing. For example, estiloIdx 5
            // with two estilos uses estilos[1].
            int idx = l.estilos[Math.max(0, Math.min(l.estiloIdx, l.estilos.length - 1))];
            // An index outside estilosIds gives an empty id, so kiTipo stays -1.
            String id = idx >= 0 && idx < dados.estilosIds().size() ? dados.estilosIds().get(idx) : "";
            m.kiTipo = "ki".equals(id) ? 0 : "ki_ceifa".equals(id) ? 1
                    : "ki_lanca".equals(id) ? 2 : -1;
        }
        return m;
    }

    /** A mensagem de quem saiu: só entidade + F_SAIU. */
    public static ArmasEstadoS2C saiu(int entidade) {
        ArmasEstadoS2C m = new ArmasEstadoS2C();
        m.entidade = entidade;
        m.flags = F_SAIU;
        return m;
    }

    /**
     * Fields must be read in exactly the order encode writes them. A new field needs the same
     * position on both sides.
     */
    public ArmasEstadoS2C(FriendlyByteBuf buf) {
        entidade = buf.m_130242_();
        seqEntrada = buf.m_130242_();
        flags = buf.readUnsignedByte();
        if ((flags & F_SAIU) != 0) return; // quem saiu não traz o resto do estado
        estado = buf.readUnsignedByte();
        // These are signed bytes so that -1 for an empty hand survives the round trip. encode
        // writes only the low byte.
        estiloIdx = buf.readByte();
        estiloA = buf.readByte();
        estiloB = buf.readByte();
        arma = buf.readByte();
        // passo and clipe travel as signed shorts, which keeps -1 for "none".
        passo = buf.readShort();
        t = buf.readFloat();
        clipe = buf.readShort();        // índice do clipe (ou -1, e então vem o nome)
        if (clipe < 0) clipeNome = buf.m_130136_(128);
        visSeq = buf.m_130242_();
        visT = buf.readFloat();
        visVel = buf.readFloat();
        mistura = buf.readFloat();
        brilho = buf.readFloat();
        aviso = buf.readUnsignedByte();
        parada = buf.readFloat();
        // comboIdx and arIdx are read unsigned, so they arrive as 0..255.
        comboIdx = buf.readUnsignedByte();
        arIdx = buf.readUnsignedByte();
        postura = buf.readFloat(); ki = buf.readFloat(); comprimento = buf.readFloat(); tremor = buf.readFloat();
        cargaNivel = buf.readUnsignedByte();
        ritmoNivel = buf.readUnsignedByte();
        // encode clamps base and kiTipo to -1..127, so this signed read gives back the value that
        // was sent.
        base = buf.readByte();
        alcance = buf.readFloat();
        kiTipo = buf.readByte();
        pressa = buf.readBoolean();
    }

    public static void encode(ArmasEstadoS2C m, FriendlyByteBuf buf) {
        // A negative entity id or sequence is sent as 0.
        buf.m_130130_(Math.max(0, m.entidade));
        buf.m_130130_(Math.max(0, m.seqEntrada));
        buf.writeByte(m.flags & 0xFF); // primeiro: quem saiu não manda (nem lê) o resto
        if ((m.flags & F_SAIU) != 0) return;
        buf.writeByte(m.estado & 0xFF);
        buf.writeByte(m.estiloIdx);
        buf.writeByte(m.estiloA);
        buf.writeByte(m.estiloB);
        buf.writeByte(m.arma);
        buf.writeShort(m.passo);
        buf.writeFloat(m.t);
        buf.writeShort(m.clipe);        // índice (ou -1, e então vai o nome)
        // A null name goes out empty, with the same 128 limit the reader uses.
        if (m.clipe < 0) buf.m_130072_(m.clipeNome == null ? "" : m.clipeNome, 128);
        buf.m_130130_(Math.max(0, m.visSeq));
        buf.writeFloat(m.visT);
        buf.writeFloat(m.visVel);
        buf.writeFloat(m.mistura);
        buf.writeFloat(m.brilho);
        buf.writeByte(m.aviso & 0xFF);
        buf.writeFloat(m.parada);
        buf.writeByte(m.comboIdx & 0xFF);
        buf.writeByte(m.arIdx & 0xFF);
        buf.writeFloat(m.postura); buf.writeFloat(m.ki); buf.writeFloat(m.comprimento); buf.writeFloat(m.tremor);
        buf.writeByte(m.cargaNivel & 0xFF);
        buf.writeByte(m.ritmoNivel & 0xFF);
        buf.writeByte(Math.max(-1, Math.min(127, m.base)));
        // A non-finite alcance goes out as 1, the field's default.
        buf.writeFloat(Float.isFinite(m.alcance) ? m.alcance : 1f);
        buf.writeByte(Math.max(-1, Math.min(127, m.kiTipo)));
        buf.writeBoolean(m.pressa);
    }

    public static void handle(ArmasEstadoS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        contexto.enqueueWork(() -> ArmasClienteNet.estado(msg));
        contexto.setPacketHandled(true);
    }
}

/*
 * Packs a demon's seal view (up to MAX seals, an optional circle and the open-seal data) into one
 * object that can be built three ways. It can copy a server view, rebuild from the client's
 * visible state, or read back from a network buffer. encode writes the fields in the same order
 * the buffer constructor reads them, and the optional circle block sits between the seals and the
 * open-seal values. Every array is sized to MAX, and only the first n slots carry data.
 */
package com.dragonminez.champions.divino.racas.demonio.rede;

import com.dragonminez.champions.divino.cliente.DivinoCliente;
import com.dragonminez.champions.divino.racas.demonio.GeometriaCirculo;
import com.dragonminez.champions.divino.racas.demonio.MundoDemonio;
import com.dragonminez.champions.divino.racas.demonio.VistaVisivel;
import com.dragonminez.champions.divino.rede.PacoteVisivel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Pacote com a visão dos selos de um demônio: até {@link #MAX} selos (posição, tempo restante e
 * integridade), o círculo formado quando todos estão presentes e os dados do selo aberto.
 */
public final class SelosS2C {
    /**
     * Upper bound shared by both constructors: the view constructor stops copying at this count
     * and the buffer constructor throws above it, so every per-seal array is sized to it.
     */
    public static final int MAX = 3;

    /**
     * Owner id, either passed in by the caller or taken from the package's entity; it is the first
     * value on the wire.
     */
    public final int dono;
    /** Identifica o estado da formação enviado. */
    public final int serial;
    /**
     * Number of filled slots, from 0 to MAX; the loops in encode and in the buffer constructor
     * cover only these.
     */
    public final int n;
    // Vetores de tamanho fixo; só as primeiras n posições têm conteúdo.
    public final int[] vaga = new int[MAX];
    public final int[] falta = new int[MAX];
    public final int[] integ = new int[MAX];
    public final int[] integMax = new int[MAX];
    public final double[] x = new double[MAX], y = new double[MAX], z = new double[MAX];
    public final boolean[] noAr = new boolean[MAX];

    /**
     * True only when the view had a circle and exactly MAX seals were copied; when false, every
     * circle field is zero and none of them is written.
     */
    public final boolean circulo;
    public final double cx, cz, ox, oz, c;
    public final float raio, a, b, cAcima, cAbaixo;
    public final int forma;

    /**
     * The fields from here on describe the open seal and are sent in every packet, whatever the
     * circle flag says.
     */
    public final int motivo;
    public final float raioSelo;
    public final float acima, abaixo, ladoMin, ladoMax;

    /**
     * Copies the view in its own iteration order and caps it at MAX; seals beyond the third are
     * not included.
     */
    public SelosS2C(int dono, MundoDemonio.Vista vista, long agoraMs) {
        this.dono = dono;
        this.serial = vista.serial();
        int i = 0;
        for (MundoDemonio.SeloVisto s : vista.selos()) {
            if (i >= MAX) {
                break;
            }
            vaga[i] = s.vaga();
            x[i] = s.x();
            y[i] = s.y();
            z[i] = s.z();
            noAr[i] = s.noAr();
            // Remaining time is end minus now, clamped to 0..Integer.MAX_VALUE before the cast so
            // an expired seal sends 0 and a large gap cannot wrap negative; e.g. fimMs 8000 at
            // agoraMs 5000 gives 3000.
            falta[i] = (int) Math.max(0, Math.min(Integer.MAX_VALUE, s.fimMs() - agoraMs));
            integ[i] = s.integridade();
            integMax[i] = s.integridadeMax();
            i++;
        }
        this.n = i;
        GeometriaCirculo.Circulo circ = vista.circulo();
        // O círculo só vai no pacote quando todos os selos estão presentes.
        this.circulo = circ != null && i == MAX;
        this.cx = circulo ? circ.cx() : 0;
        this.cz = circulo ? circ.cz() : 0;
        this.raio = circulo ? (float) circ.raio() : 0;
        this.ox = circulo ? circ.ox() : 0;
        this.oz = circulo ? circ.oz() : 0;
        this.a = circulo ? (float) circ.a() : 0;
        this.b = circulo ? (float) circ.b() : 0;
        this.c = circulo ? circ.c() : 0;
        this.cAcima = circulo ? (float) circ.acima() : 0;
        this.cAbaixo = circulo ? (float) circ.abaixo() : 0;
        this.forma = circulo ? circ.forma() : 0;

        this.motivo = vista.motivoAberto();
        this.raioSelo = (float) vista.raioSelo();
        this.acima = (float) vista.acima();
        this.abaixo = (float) vista.abaixo();
        this.ladoMin = (float) vista.ladoMin();
        this.ladoMax = (float) vista.ladoMax();
    }

    /**
     * Monta o pacote a partir do estado visível recebido pelo cliente; as marcas só são lidas
     * quando o pacote está ativo e no esquema 1.
     */
    public static SelosS2C de(DivinoCliente.EstadoVisivel snapshot) {
        PacoteVisivel pacote = snapshot.pacote();
        List<VistaVisivel.MarcaLida> selos = new ArrayList<>();
        // Marks are copied only for an active package on scheme 1; otherwise the list stays empty,
        // so the rebuilt view has no seals and the circle flag ends false.
        if (pacote.ativo() && pacote.esquema() == 1) {
            for (PacoteVisivel.MarcaRede marca : pacote.marcas()) {
                selos.add(new VistaVisivel.MarcaLida(marca.forma(), marca.id(),
                        marca.x(), marca.y(), marca.z(), marca.raio(), marca.faltaMs(),
                        marca.valor(), marca.valorMax(), marca.bits(), marca.extras()));
            }
        }
        // With agoraMs 0, each falta is the rebuilt seal's fimMs clamped into the int range, with
        // no subtraction.
        return new SelosS2C(pacote.entidade(),
                VistaVisivel.vista(pacote.serial(), pacote.valor(2), selos), 0);
    }

    /**
     * Reads in exactly the order encode writes, so any field added or moved on one side must be
     * mirrored on the other.
     */
    public SelosS2C(FriendlyByteBuf buf) {
        this.dono = buf.m_130242_();
        this.serial = buf.m_130242_();
        // The count arrives as a signed byte, so the range check rejects negative values and
        // anything above MAX before any array is indexed.
        int total = buf.readByte();
        if (total < 0 || total > MAX) {
            throw new IllegalArgumentException("selos do demônio: " + total);
        }
        this.n = total;
        for (int i = 0; i < n; i++) {
            vaga[i] = buf.readByte();
            x[i] = buf.readDouble();
            y[i] = buf.readDouble();
            z[i] = buf.readDouble();
            noAr[i] = buf.readBoolean();
            falta[i] = buf.m_130242_();
            // Integrity values travel as single bytes, which encode caps at 127.
            integ[i] = buf.readByte();
            integMax[i] = buf.readByte();
        }
        // Circle values are present only when this flag is true; otherwise each final field is
        // assigned zero so the object is fully initialised either way.
        this.circulo = buf.readBoolean();
        if (circulo) {
            cx = buf.readDouble();
            cz = buf.readDouble();
            raio = buf.readFloat();
            ox = buf.readDouble();
            oz = buf.readDouble();
            a = buf.readFloat();
            b = buf.readFloat();
            c = buf.readDouble();
            cAcima = buf.readFloat();
            cAbaixo = buf.readFloat();
            forma = buf.readByte();
        } else {
            cx = 0;
            cz = 0;
            raio = 0;
            ox = 0;
            oz = 0;
            a = 0;
            b = 0;
            c = 0;
            cAcima = 0;
            cAbaixo = 0;
            forma = 0;
        }

        // Open-seal values follow the optional circle block and are always present.
        this.motivo = buf.readByte();
        this.raioSelo = buf.readFloat();
        this.acima = buf.readFloat();
        this.abaixo = buf.readFloat();
        this.ladoMin = buf.readFloat();
        this.ladoMax = buf.readFloat();
    }

    /**
     * Only the first n slots are written, and the count goes first so the reader knows how many
     * seal records follow.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(dono);
        buf.m_130130_(serial);
        buf.writeByte(n);
        for (int i = 0; i < n; i++) {
            buf.writeByte(vaga[i]);
            buf.writeDouble(x[i]);
            buf.writeDouble(y[i]);
            buf.writeDouble(z[i]);
            buf.writeBoolean(noAr[i]);
            buf.m_130130_(falta[i]);
            // Capped at 127 so the value fits the signed byte the reader expects; e.g. an
            // integrity of 200 arrives as 127.
            buf.writeByte(Math.min(127, integ[i]));
            buf.writeByte(Math.min(127, integMax[i]));
        }
        buf.writeBoolean(circulo);
        if (circulo) {
            buf.writeDouble(cx);
            buf.writeDouble(cz);
            buf.writeFloat(raio);
            buf.writeDouble(ox);
            buf.writeDouble(oz);
            buf.writeFloat(a);
            buf.writeFloat(b);
            buf.writeDouble(c);
            buf.writeFloat(cAcima);
            buf.writeFloat(cAbaixo);
            buf.writeByte(forma);
        }

        buf.writeByte(motivo);
        buf.writeFloat(raioSelo);
        buf.writeFloat(acima);
        buf.writeFloat(abaixo);
        buf.writeFloat(ladoMin);
        buf.writeFloat(ladoMax);
    }
}

package com.dragonminez.champions.missoes.rede;

import com.dragonminez.champions.missoes.cliente.MissoesEstado;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Mensagem servidor → cliente do bloco MISSÕES. O {@link #tipo} discrimina o conteúdo.
 * <ul>
 * <li>{@link #CHEGADA} - um alvo da missão apareceu no mundo; {@link #entidade} e {@link #objetivo}.</li>
 * <li>{@link #ALVOS} - lista de ids de alvos atuais.</li>
 * <li>{@link #EQUIPE} - estado da equipe (nome, estado, progresso, distância).</li>
 * <li>{@link #FALHA} - missão falhou; {@link #motivo}.</li>
 * </ul>
 */
public final class MissoesS2C {

    /**
     * These values go on the wire as the first byte, and both decode and encode switch on them, so
     * renumbering one breaks peers built with the old numbers.
     */
    public static final byte CHEGADA = 0;
    public static final byte ALVOS = 1;
    public static final byte EQUIPE = 2;
    public static final byte FALHA = 3;

    /** Motivos de {@link #FALHA}. */
    public static final byte MORTE = 0;
    public static final byte GRUPO = 1;
    public static final byte ADMIN = 2;
    public static final byte SCRIPT = 3;

    /** Estados de um membro da equipe. */
    public static final byte FORA = 0;
    public static final byte ATIVO = 1;
    public static final byte FEITO = 2;
    public static final byte OFFLINE = 3;

    /**
     * Each limit is passed to both the write and the read of its string, so the two sides must
     * agree on it.
     */
    private static final int T_MISSAO = 96;
    private static final int T_NOME = 32;
    /** Teto de ids no pacote de alvos. */
    private static final int MAX_ALVOS = 64;
    /** Teto de membros no pacote de equipe. */
    private static final int MAX_MEMBROS = 8;

    public final byte tipo;
    public final String missao;
    /** {@link #CHEGADA}: id da entidade do alvo. */
    public final int entidade;
    /** {@link #CHEGADA}: índice do objetivo. */
    public final int objetivo;
    /** {@link #ALVOS}: ids dos alvos atuais. */
    public final int[] alvos;
    /** {@link #EQUIPE}: membros da equipe, sem o próprio jogador. */
    public final List<Membro> membros;
    public final byte motivo;

    /** Um membro da equipe. {@code fracao} é a fração do objetivo atual em milésimos. */
    public record Membro(String nome, byte estado, int feitos, int total, int fracao,
                         int distancia, boolean alcance) {}

    private MissoesS2C(byte tipo, String missao, int entidade, int objetivo, int[] alvos,
                       List<Membro> membros, byte motivo) {
        this.tipo = tipo;
        // A null name becomes empty, and a longer name is cut to T_MISSAO characters so it fits
        // the limit used by encode.
        this.missao = missao == null ? "" : missao.length() > T_MISSAO ? missao.substring(0, T_MISSAO) : missao;
        this.entidade = entidade;
        this.objetivo = objetivo;
        this.alvos = alvos == null ? new int[0] : alvos;
        // The list is copied into an immutable one; List.copyOf throws on a null element, so every
        // Membro must be non-null.
        this.membros = membros == null ? List.of() : List.copyOf(membros);
        this.motivo = motivo;
    }

    /** Fábricas por tipo: os campos que o tipo não usa ficam no valor neutro. */
    public static MissoesS2C chegada(String missao, int entidade, int objetivo) {
        return new MissoesS2C(CHEGADA, missao, entidade, objetivo, null, null, (byte) 0);
    }

    public static MissoesS2C alvos(String missao, int[] ids) {
        // Copies at most MAX_ALVOS ids, so later changes to the caller's array do not reach the
        // packet. For example, 100 ids become the first 64.
        int[] copia = ids == null ? new int[0] : Arrays.copyOf(ids, Math.min(ids.length, MAX_ALVOS));
        return new MissoesS2C(ALVOS, missao, -1, -1, copia, null, (byte) 0);
    }

    public static MissoesS2C equipe(String missao, List<Membro> membros) {
        // subList is only a view of the caller's list; the constructor copies it. Eight or more
        // members keep the first eight.
        List<Membro> lista = membros == null ? List.of() : membros.subList(0, Math.min(membros.size(), MAX_MEMBROS));
        return new MissoesS2C(EQUIPE, missao, -1, -1, null, lista, (byte) 0);
    }

    public static MissoesS2C falha(String missao, byte motivo) {
        return new MissoesS2C(FALHA, missao, -1, -1, null, null, motivo);
    }

    /**
     * Fields must be read in exactly the order encode writes them. Fields the type does not use
     * stay -1, -1, empty and 0, as in the factories. An unknown tipo leaves every field neutral.
     */
    public MissoesS2C(FriendlyByteBuf buf) {
        this.tipo = buf.readByte();
        this.missao = buf.m_130136_(T_MISSAO);
        int ent = -1, obj = -1;
        int[] ids = new int[0];
        List<Membro> ms = List.of();
        byte mot = 0;
        switch (tipo) {
            case CHEGADA -> {
                ent = buf.m_130242_();
                obj = buf.m_130242_();
            }
            case ALVOS -> {
                // The count is capped, so a large value cannot make a huge array.
                int n = Math.min(MAX_ALVOS, buf.m_130242_());
                ids = new int[n];
                for (int i = 0; i < n; i++) ids[i] = buf.m_130242_();
            }
            case EQUIPE -> {
                int n = Math.min(MAX_MEMBROS, buf.m_130242_());
                List<Membro> lista = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    lista.add(new Membro(buf.m_130136_(T_NOME), buf.readByte(),
                        buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                        buf.m_130242_(), buf.readBoolean()));
                }
                ms = lista;
            }
            case FALHA -> mot = buf.readByte();
        }
        this.entidade = ent;
        this.objetivo = obj;
        this.alvos = ids;
        this.membros = ms;
        this.motivo = mot;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(tipo);
        buf.m_130072_(missao, T_MISSAO);
        switch (tipo) {
            case CHEGADA -> {
                buf.m_130130_(entidade);
                buf.m_130130_(objetivo);
            }
            case ALVOS -> {
                buf.m_130130_(alvos.length);
                for (int id : alvos) buf.m_130130_(id);
            }
            case EQUIPE -> {
                buf.m_130130_(membros.size());
                for (Membro m : membros) {
                    // Trims null or long names the same way the constructor trims missao, because
                    // a record cannot clamp its own components.
                    String nome = m.nome() == null ? "" : m.nome().length() > T_NOME ? m.nome().substring(0, T_NOME) : m.nome();
                    buf.m_130072_(nome, T_NOME);
                    buf.writeByte(m.estado());
                    // Counts and fracao are clamped: negative values become 0 and fracao above
                    // 1000 becomes 1000. distancia is not clamped because -1 means another
                    // dimension.
                    buf.m_130130_(Math.max(0, m.feitos()));
                    buf.m_130130_(Math.max(0, m.total()));
                    buf.m_130130_(Math.max(0, Math.min(1000, m.fracao())));
                    buf.m_130130_(m.distancia());
                    buf.writeBoolean(m.alcance());
                }
            }
            case FALHA -> buf.writeByte(motivo);
        }
    }

    /**
     * The work is queued onto the main thread, and MissoesEstado is touched only on the client
     * distribution, so a dedicated server never loads it.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> MissoesEstado.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}

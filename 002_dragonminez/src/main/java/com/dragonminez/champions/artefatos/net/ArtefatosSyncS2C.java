/*
 * Carries the player's artefact state from server to client in one packet: flags, revision,
 * capacity, fragments, preferences, an optional action result, piece tags and removed ids. The
 * server builds it with the field constructor. encode writes every field in a fixed order, and the
 * buffer constructor reads them back in exactly that order, so any new field must sit at the same
 * place in both. Both lists are capped at MAX_PECAS, and strings are cut to their wire limit
 * before writing. handle passes the decoded packet to the client state on the main thread.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sincroniza o estado de artefatos do servidor pro cliente.
 *
 * {@code completo}=true: lista inteira. {@code false}: delta — só {@code pecas} alteradas/novas +
 * {@code removidos}. {@code temResultado} indica se o pacote leva a resposta de uma ação.
 */
public final class ArtefatosSyncS2C {

    /**
     * Shared cap for both lists. The field constructor and the reader apply it, so a count above
     * 4096 on the wire is read as 4096.
     */
    private static final int MAX_PECAS = 4096;
    /**
     * Character limit for piece ids (resPeca and each removed id), used when writing and again
     * when reading.
     */
    private static final int UUID_LEN = 40;
    private static final int ID = 48;

    public final boolean completo;
    public final boolean abrir;
    public final boolean economia;
    public final boolean emCombate;
    public final int revisao;
    public final int capacidade;
    public final int capacidadeMax;
    // Fragmentos do jogador; nunca negativo.
    public final long fragmentos;
    // Preferências de conjunto e de tipo do jogador.
    public final String prefConjunto;
    public final String prefTipo;
    // Resposta de uma ação: código, ação e id da peça envolvida.
    public final boolean temResultado;
    public final byte resCodigo;
    public final byte resAcao;
    public final String resPeca;
    public final List<CompoundTag> pecas;
    public final List<String> removidos;

    public ArtefatosSyncS2C(boolean completo, boolean abrir, boolean economia, boolean emCombate,
                            int revisao, int capacidade, int capacidadeMax, long fragmentos,
                            String prefConjunto, String prefTipo,
                            boolean temResultado, byte resCodigo, byte resAcao, String resPeca,
                            List<CompoundTag> pecas, List<String> removidos) {
        this.completo = completo;
        this.abrir = abrir;
        this.economia = economia;
        this.emCombate = emCombate;
        this.revisao = revisao;
        this.capacidade = capacidade;
        this.capacidadeMax = capacidadeMax;
        // Negative fragment counts are stored as 0, so encode never has to clamp this field.
        this.fragmentos = Math.max(0L, fragmentos);
        // Null strings become empty, so cortar and the writer always receive a value.
        this.prefConjunto = prefConjunto == null ? "" : prefConjunto;
        this.prefTipo = prefTipo == null ? "" : prefTipo;
        this.temResultado = temResultado;
        this.resCodigo = resCodigo;
        this.resAcao = resAcao;
        this.resPeca = resPeca == null ? "" : resPeca;
        // Keeps only the first MAX_PECAS entries, for example 5000 pieces become 4096. The copy
        // means later changes to the caller's list do not reach the packet.
        this.pecas = List.copyOf(pecas == null ? List.of() : pecas.subList(0, Math.min(MAX_PECAS, pecas.size())));
        this.removidos = List.copyOf(removidos == null ? List.of() : removidos.subList(0, Math.min(MAX_PECAS, removidos.size())));
    }

    @SuppressWarnings("removal")
    public ArtefatosSyncS2C(FriendlyByteBuf buf) {
        // Read order must mirror encode exactly; reading one field out of place shifts every field
        // after it.
        this.completo = buf.readBoolean();
        this.abrir = buf.readBoolean();
        this.economia = buf.readBoolean();
        this.emCombate = buf.readBoolean();
        this.revisao = buf.m_130242_();
        this.capacidade = buf.m_130242_();
        this.capacidadeMax = buf.m_130242_();
        this.fragmentos = buf.m_130258_();
        this.prefConjunto = buf.m_130136_(ID);
        this.prefTipo = buf.m_130136_(ID);
        this.temResultado = buf.readBoolean();
        this.resCodigo = buf.readByte();
        this.resAcao = buf.readByte();
        this.resPeca = buf.m_130136_(UUID_LEN);
        // The count is clamped before the ArrayList is sized, so a large value on the wire cannot
        // force a huge allocation.
        int n = Math.min(MAX_PECAS, buf.m_130242_());
        List<CompoundTag> ps = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            CompoundTag t = buf.m_130260_();
            // Null tags are skipped, so pecas can end up shorter than the count that was read.
            if (t != null) {
                ps.add(t);
            }
        }
        this.pecas = List.copyOf(ps);
        int r = Math.min(MAX_PECAS, buf.m_130242_());
        List<String> rs = new ArrayList<>(r);
        for (int i = 0; i < r; i++) {
            rs.add(buf.m_130136_(UUID_LEN));
        }
        this.removidos = List.copyOf(rs);
    }

    @SuppressWarnings("removal")
    public static void encode(ArtefatosSyncS2C m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.completo);
        buf.writeBoolean(m.abrir);
        buf.writeBoolean(m.economia);
        buf.writeBoolean(m.emCombate);
        // The three ints are clamped to at least 0 before being written as unsigned VarInts. A
        // revision of -3 therefore arrives as 0.
        buf.m_130130_(Math.max(0, m.revisao));
        buf.m_130130_(Math.max(0, m.capacidade));
        buf.m_130130_(Math.max(0, m.capacidadeMax));
        buf.m_130103_(m.fragmentos);
        // Text is cut to the limit before writing, so it never exceeds the maximum passed to the
        // writer. A 60-character preference becomes its first 48 characters.
        buf.m_130072_(cortar(m.prefConjunto, ID), ID);
        buf.m_130072_(cortar(m.prefTipo, ID), ID);
        buf.writeBoolean(m.temResultado);
        buf.writeByte(m.resCodigo);
        buf.writeByte(m.resAcao);
        buf.m_130072_(cortar(m.resPeca, UUID_LEN), UUID_LEN);
        // The size comes from a list the constructor already capped, so it never exceeds what the
        // reader accepts.
        buf.m_130130_(m.pecas.size());
        for (CompoundTag t : m.pecas) {
            buf.m_130079_(t);
        }
        buf.m_130130_(m.removidos.size());
        for (String s : m.removidos) {
            buf.m_130072_(cortar(s, UUID_LEN), UUID_LEN);
        }
    }

    /**
     * Truncates by character count and turns null into an empty string.
     */
    private static String cortar(String s, int n) {
        return s == null ? "" : (s.length() > n ? s.substring(0, n) : s);
    }

    public static void handle(ArtefatosSyncS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The work is queued on the main thread and runs only on the physical client, so the
        // client-only state class is never touched on a dedicated server.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArtefatosClienteEstado.aplicarSync(m)));
        // The packet is marked handled right away, before the queued work runs.
        ctx.setPacketHandled(true);
    }
}

/*
 * Carries a full or partial artefact sync from server to client, and also serves as a
 * stabilizer-only message. The long constructor normalises and caps its inputs. Encode and the
 * buffer constructor mirror each other field by field. On the client thread, handle first offers
 * the packet to Estabilizador. A packet that isn't a stabilizer signal resets that cache when it
 * is complete and is then passed to ArtefatosClienteEstado.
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

public final class ArtefatosSyncS2C {

    /**
     * One cap for both pieces and removed ids, enforced both when building and when reading.
     */
    private static final int MAX_PECAS = 4096;
    private static final int UUID_LEN = 40;
    private static final int ID = 48;

    public final boolean completo;
    public final boolean abrir;
    public final boolean economia;
    public final boolean emCombate;
    public final boolean temResultado;
    public final int revisao;
    public final int capacidade;
    public final int capacidadeMax;
    public final long fragmentos;
    public final String prefConjunto;
    public final String prefTipo;
    public final byte resCodigo;
    public final byte resAcao;
    public final String resPeca;
    public final List<CompoundTag> pecas;
    public final List<String> removidos;
    public final int estabilizadores;
    public final CompoundTag escolha;

    /**
     * Marker stored in resAcao; together with temResultado false and estabilizadores of at least
     * 0, it makes Estabilizador.aplicar consume the packet.
     */
    public static final byte SINAL_ESTABILIZADOR = 102;

    public ArtefatosSyncS2C(boolean completo,boolean abrir,boolean economia,boolean emCombate,
                            int revisao,int capacidade,int capacidadeMax,long fragmentos,
                            String prefConjunto,String prefTipo,boolean temResultado,
                            byte resCodigo,byte resAcao,String resPeca,
                            List<CompoundTag> pecas,List<String> removidos) {
        // Fills estabilizadores with -1 (unknown) and escolha with null, so a packet built here is
        // never taken as a stabilizer signal.
        this(completo,abrir,economia,emCombate,revisao,capacidade,capacidadeMax,fragmentos,
                prefConjunto,prefTipo,temResultado,resCodigo,resAcao,resPeca,pecas,removidos,-1,null);
    }

    public ArtefatosSyncS2C(boolean completo,boolean abrir,boolean economia,boolean emCombate,
                            int revisao,int capacidade,int capacidadeMax,long fragmentos,
                            String prefConjunto,String prefTipo,boolean temResultado,
                            byte resCodigo,byte resAcao,String resPeca,
                            List<CompoundTag> pecas,List<String> removidos,
                            int estabilizadores,CompoundTag escolha) {
        this.completo = completo;
        this.abrir = abrir;
        this.economia = economia;
        this.emCombate = emCombate;
        this.revisao = revisao;
        this.capacidade = capacidade;
        this.capacidadeMax = capacidadeMax;
        this.fragmentos = Math.max(0L, fragmentos);
        this.prefConjunto = prefConjunto == null ? "" : prefConjunto;
        this.prefTipo = prefTipo == null ? "" : prefTipo;
        this.temResultado = temResultado;
        this.resCodigo = resCodigo;
        this.resAcao = resAcao;
        this.resPeca = resPeca == null ? "" : resPeca;
        // Lists are cut to MAX_PECAS and copied, so later changes to the caller's lists don't
        // reach the packet; List.copyOf also rejects null elements.
        this.pecas = List.copyOf(pecas == null ? List.<CompoundTag>of()
                : pecas.subList(0, Math.min(MAX_PECAS, pecas.size())));
        this.removidos = List.copyOf(removidos == null ? List.<String>of()
                : removidos.subList(0, Math.min(MAX_PECAS, removidos.size())));
        // Any value below -1 becomes -1, so the +1 shift in encode never writes a negative number.
        this.estabilizadores = Math.max(-1, estabilizadores);
        // An empty tag counts as no choice; otherwise a copy is kept, so the caller may keep
        // changing its own tag.
        this.escolha = (escolha == null || escolha.m_128456_()) ? null : escolha.m_6426_();
    }

    /**
     * Builds the stabilizer-only message: the inventory fields are blank, resAcao holds the
     * marker, and the count is clamped to at least 0 so aplicar accepts it. For example,
     * estabilizador(7, 3, tag) updates only the client's stabilizer cache.
     */
    public static ArtefatosSyncS2C estabilizador(int revisao,int estabilizadores,CompoundTag escolha) {
        return new ArtefatosSyncS2C(false,false,false,false,revisao,0,0,0L,"",
                "",false,(byte) 0,SINAL_ESTABILIZADOR,"",List.of(),List.of(),
                Math.max(0,estabilizadores),escolha);
    }

    public ArtefatosSyncS2C(FriendlyByteBuf buf) {
        completo = buf.readBoolean();
        abrir = buf.readBoolean();
        economia = buf.readBoolean();
        emCombate = buf.readBoolean();
        revisao = buf.m_130242_();
        capacidade = buf.m_130242_();
        capacidadeMax = buf.m_130242_();
        fragmentos = buf.m_130258_();
        prefConjunto = buf.m_130136_(ID);
        prefTipo = buf.m_130136_(ID);
        temResultado = buf.readBoolean();
        resCodigo = buf.readByte();
        resAcao = buf.readByte();
        resPeca = buf.m_130136_(UUID_LEN);
        pecas = lerPecas(buf);
        removidos = lerRemovidos(buf);
        // Older packets end here without the stabilizer section.
        if (buf.isReadable()) {
            // Undoes the +1 shift: a wire value of 0 gives -1 (unknown), and 4 gives 3.
            estabilizadores = buf.m_130242_() - 1;
            CompoundTag e = buf.m_130260_();
            // An empty tag is turned into null, as in the long constructor.
            escolha = e != null && !e.m_128456_() ? e : null;
        } else {
            estabilizadores = -1;
            escolha = null;
        }
    }

    private static List<CompoundTag> lerPecas(FriendlyByteBuf buf) {
        // The length prefix is capped, and null tags are skipped, so the list can be shorter than
        // n.
        int n = Math.min(MAX_PECAS, buf.m_130242_());
        List<CompoundTag> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            var t = buf.m_130260_();
            if (t != null) out.add(t);
        }
        return List.copyOf(out);
    }

    private static List<String> lerRemovidos(FriendlyByteBuf buf) {
        int n = Math.min(MAX_PECAS, buf.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130136_(UUID_LEN));
        return List.copyOf(out);
    }

    public static void encode(ArtefatosSyncS2C m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.completo);
        buf.writeBoolean(m.abrir);
        buf.writeBoolean(m.economia);
        buf.writeBoolean(m.emCombate);
        // Negative ints are sent as 0 in the unsigned varints; fragmentos is already non-negative
        // when the packet comes from the long constructor.
        buf.m_130130_(Math.max(0, m.revisao));
        buf.m_130130_(Math.max(0, m.capacidade));
        buf.m_130130_(Math.max(0, m.capacidadeMax));
        buf.m_130103_(m.fragmentos);
        // Strings are cut to the same caps the reader uses, so a long preference can't exceed them
        // on the wire.
        buf.m_130072_(cortar(m.prefConjunto, ID), ID);
        buf.m_130072_(cortar(m.prefTipo, ID), ID);
        buf.writeBoolean(m.temResultado);
        buf.writeByte(m.resCodigo);
        buf.writeByte(m.resAcao);
        buf.m_130072_(cortar(m.resPeca, UUID_LEN), UUID_LEN);
        // The sizes come from the already capped lists, which keeps them within the reader's
        // MAX_PECAS bound.
        buf.m_130130_(m.pecas.size());
        for (CompoundTag t : m.pecas) buf.m_130079_(t);
        buf.m_130130_(m.removidos.size());
        for (String s : m.removidos) buf.m_130072_(cortar(s, UUID_LEN), UUID_LEN);
        // Shifted by one so the "unknown" value -1 fits in an unsigned varint.
        buf.m_130130_(m.estabilizadores + 1);
        // escolha may be null; it is then written as an absent tag and read back as null.
        buf.m_130079_(m.escolha);
    }

    private static String cortar(String s, int n) {
        // Null becomes an empty string, and longer strings keep their first n chars; a 50-char
        // preference with n = 48 keeps 48.
        return s == null ? "" : (s.length() > n ? s.substring(0, n) : s);
    }

    public static void handle(ArtefatosSyncS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> {
                    // Stabilizer-only packets stop here and never touch the inventory state; a
                    // complete sync clears the cached stabilizer values before the inventory is
                    // applied.
                    if (Estabilizador.aplicar(m)) return;
                    if (m.completo) Estabilizador.zerar();
                    ArtefatosClienteEstado.aplicarSync(m);
                }));
        context.setPacketHandled(true);
    }

    /**
     * Client-side cache of the last stabilizer count and chosen tag. Every change increments
     * versao, so a reader that compares it with a saved value can tell the cache was updated.
     */
    public static final class Estabilizador {

        /**
         * Written from the client work queue; volatile makes each new value visible to threads
         * that read it.
         */
        private static volatile int quantidade;
        private static volatile CompoundTag escolha;
        private static volatile int versao;

        private Estabilizador() {}

        public static boolean aplicar(ArtefatosSyncS2C c) {
            // Returns false for packets that carry an action result, lack the marker or have an
            // unknown count (-1), so ordinary syncs fall through to the inventory path.
            if (c == null || c.temResultado || c.resAcao != SINAL_ESTABILIZADOR
                    || c.estabilizadores < 0) return false;
            quantidade = c.estabilizadores;
            escolha = c.escolha;
            versao++;
            return true;
        }

        public static void zerar() {
            quantidade = 0;
            escolha = null;
            versao++;
        }

        public static int quantidade() {
            return quantidade;
        }

        public static CompoundTag escolha() {
            // The field is read once into a local so the null check and the copy use the same tag;
            // callers get a copy and can't change the cache.
            CompoundTag e = escolha;
            return e == null ? null : e.m_6426_();
        }

        public static String pecaDaEscolha() {
            CompoundTag e = escolha;
            // Returns an empty string when nothing is chosen; otherwise returns the chosen tag's
            // "peca" string.
            return e == null ? "" : e.m_128461_("peca");
        }

        public static int versao() {
            return versao;
        }
    }
}

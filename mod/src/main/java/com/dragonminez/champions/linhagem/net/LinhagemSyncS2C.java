/*
 * Carries the player's Linhagem state from server to client: points, the unlocked bitmask, respec
 * data, four per-source bytes, the last action's result code, a disabled-skills bitmap, the
 * suspension flag and balance overrides. Every value, whether built on the server or decoded from
 * the buffer, passes through the full constructor, which clamps, truncates, pads and filters it.
 * encode and the buffer constructor must keep the same field order.
 */
package com.dragonminez.champions.linhagem.net;

import com.dragonminez.champions.linhagem.LinhagemConfig;
import com.dragonminez.champions.linhagem.LinhagemIds;
import com.dragonminez.champions.linhagem.client.LinhagemClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C completo — o estado da linhagem do jogador, o resultado da última ação e a configuração
 * relevante pro cliente (skills desligadas e ajustes de balanço).
 * <p>Arrays curtos são completados com zeros; {@link #ajustes} ausente = zero overrides.
 * {@link #ajustes} traz só o balanço diferente do default (protegido por {@link #AJUSTES_MAX}).
 */
public final class LinhagemSyncS2C {

    /**
     * These are the result codes stored in resultado; the value travels as one byte and is not
     * checked against this set.
     */
    public static final byte OK = 0, SEM_PONTOS = 1, REQUISITO = 2, EM_LUTA = 3, DESLIGADO = 4,
            JA_TEM = 5, DESABILITADA = 6;
    /** Arrays por-fonte são fixos em 4. */
    public static final int FONTES = 4;
    /** Bytes do mapa de skills DESLIGADAS (um bit por id global). */
    public static final int DESLIGADAS_BYTES = (LinhagemIds.TOTAL + 7) / 8;
    /** Cap de segurança dos ajustes de balanço. */
    public static final int AJUSTES_MAX = 1024;
    private static final int TEXTO_MAX = 128;
    private static final int PARAM_MAX = 48;

    /** Um override de balanço: a skill, o parâmetro e o valor em PvE e em PvP. */
    public record Ajuste(int global, String param, double pve, double pvp) {}

    public final boolean habilitado;
    public final int raca;
    public final int pontosTotal;
    public final int pontosGastos;
    public final long desbloqueadas;
    public final int respecs;
    public final long respecZeni;
    public final String respecComando;
    public final byte[] porFonte;
    public final byte resultado;
    /** Mapa de skills DESLIGADAS ({@link #DESLIGADAS_BYTES} bytes). */
    public final byte[] desligadas;
    /** Se a forma está suspensa. */
    public final boolean suspensa;
    /** Ajustes de balanço ativos (vazio = todos no default). */
    public final List<Ajuste> ajustes;

    public LinhagemSyncS2C(boolean habilitado, int raca, int pontosTotal, int pontosGastos,
                           long desbloqueadas, int respecs, long respecZeni, String respecComando,
                           byte[] porFonte, byte resultado) {
        // This is the shorter form: desligadas becomes a zero-filled array, suspensa is false and
        // the override list is empty.
        this(habilitado, raca, pontosTotal, pontosGastos, desbloqueadas, respecs, respecZeni,
                respecComando, porFonte, resultado, null, false, List.of());
    }

    public LinhagemSyncS2C(boolean habilitado, int raca, int pontosTotal, int pontosGastos,
                           long desbloqueadas, int respecs, long respecZeni, String respecComando,
                           byte[] porFonte, byte resultado, byte[] desligadas, boolean suspensa,
                           List<Ajuste> ajustes) {
        this.habilitado = habilitado;
        this.raca = raca;
        // Negative counts, and negative zeni below, are clamped to 0.
        this.pontosTotal = Math.max(0, pontosTotal);
        this.pontosGastos = Math.max(0, pontosGastos);
        this.desbloqueadas = desbloqueadas;
        this.respecs = Math.max(0, respecs);
        this.respecZeni = Math.max(0L, respecZeni);
        String c = respecComando == null ? "" : respecComando;
        // A null command becomes empty, and longer text is cut to TEXTO_MAX, the same limit that
        // encode and the decoder pass for the string.
        this.respecComando = c.length() > TEXTO_MAX ? c.substring(0, TEXTO_MAX) : c;
        byte[] pf = new byte[FONTES];
        // The bytes are copied into a fresh 4-byte array: shorter input is padded with zeros and
        // longer input is cut, so encode can always write exactly FONTES bytes.
        if (porFonte != null) System.arraycopy(porFonte, 0, pf, 0, Math.min(FONTES, porFonte.length));
        this.porFonte = pf;
        this.resultado = resultado;
        byte[] dl = new byte[DESLIGADAS_BYTES];
        if (desligadas != null) System.arraycopy(desligadas, 0, dl, 0, Math.min(DESLIGADAS_BYTES, desligadas.length));
        this.desligadas = dl;
        this.suspensa = suspensa;
        List<Ajuste> aj = new java.util.ArrayList<>();
        if (ajustes != null) for (Ajuste a : ajustes) {
            // Collection stops once AJUSTES_MAX entries are kept. Entries with no param, a param
            // over PARAM_MAX characters, or a global outside 0..TOTAL-1 are dropped, and this
            // applies to decoded entries too.
            if (aj.size() >= AJUSTES_MAX) break;
            if (a != null && a.param() != null && !a.param().isEmpty() && a.param().length() <= PARAM_MAX
                    && a.global() >= 0 && a.global() < LinhagemIds.TOTAL) aj.add(a);
        }
        this.ajustes = List.copyOf(aj);
    }

    public LinhagemSyncS2C(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so this list is the read order and must match
        // encode. raca comes off the wire shifted by one: for example, 4 decodes to 3 and 0
        // decodes to -1.
        this(buf.readBoolean(), buf.m_130242_() - 1, buf.m_130242_(), buf.m_130242_(), buf.readLong(),
                buf.m_130242_(), buf.m_130258_(), buf.m_130136_(TEXTO_MAX), lerFontes(buf),
                buf.readByte(), lerDesligadas(buf), buf.readBoolean(), lerAjustes(buf));
    }

    private static byte[] lerDesligadas(FriendlyByteBuf buf) {
        byte[] b = new byte[DESLIGADAS_BYTES];
        buf.readBytes(b);
        return b;
    }

    private static List<Ajuste> lerAjustes(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count outside 0..AJUSTES_MAX is rejected before the list is sized, so a bad count
        // fails the decode instead of allocating.
        if (n < 0 || n > AJUSTES_MAX) throw new IllegalArgumentException("ajustes demais: " + n);
        List<Ajuste> l = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            l.add(new Ajuste(buf.readShort(), buf.m_130136_(PARAM_MAX),
                    buf.readDouble(), buf.readDouble()));
        }
        return l;
    }

    private static byte[] lerFontes(FriendlyByteBuf buf) {
        byte[] pf = new byte[FONTES];
        buf.readBytes(pf);
        return pf;
    }

    public static void encode(LinhagemSyncS2C m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.habilitado);
        // raca is sent plus one and floored at 0, so -1 travels as 0, and any value below -1 also
        // arrives as -1.
        buf.m_130130_(Math.max(0, m.raca + 1));
        buf.m_130130_(m.pontosTotal);
        buf.m_130130_(m.pontosGastos);
        buf.writeLong(m.desbloqueadas);
        buf.m_130130_(m.respecs);
        buf.m_130103_(m.respecZeni);
        buf.m_130072_(m.respecComando, TEXTO_MAX);
        // These are fixed-length blocks with no length prefix, so the reader depends on FONTES and
        // DESLIGADAS_BYTES matching on both sides.
        buf.writeBytes(m.porFonte, 0, FONTES);
        buf.writeByte(m.resultado);
        buf.writeBytes(m.desligadas, 0, DESLIGADAS_BYTES);
        buf.writeBoolean(m.suspensa);
        // The count comes first, then for each override the short id, the name, and the PvE and
        // PvP doubles, in the order lerAjustes reads them.
        buf.m_130130_(m.ajustes.size());
        for (Ajuste a : m.ajustes) {
            buf.writeShort(a.global());
            buf.m_130072_(a.param(), PARAM_MAX);
            buf.writeDouble(a.pve());
            buf.writeDouble(a.pvp());
        }
    }

    public static void handle(LinhagemSyncS2C m, Supplier<NetworkEvent.Context> supplier) {
        var ctx = supplier.get();
        // enqueueWork defers onSync to the main thread, while the packet is marked handled right
        // away.
        ctx.enqueueWork(() -> LinhagemClient.onSync(m));
        ctx.setPacketHandled(true);
    }

    public boolean habilitado() { return habilitado; }
    public int raca() { return raca; }
    public int pontosTotal() { return pontosTotal; }
    public int pontosGastos() { return pontosGastos; }
    /**
     * The result is never negative: 5 total and 7 spent gives 0.
     */
    public int pontosLivres() { return Math.max(0, pontosTotal - pontosGastos); }
    public long desbloqueadas() { return desbloqueadas; }
    public int respecs() { return respecs; }
    public long respecZeni() { return respecZeni; }
    public String respecComando() { return respecComando; }
    /**
     * This returns a copy, so changing it does not touch the message.
     */
    public byte[] porFonte() { return porFonte.clone(); }
    public byte resultado() { return resultado; }
    public boolean suspensa() { return suspensa; }
    public List<Ajuste> ajustes() { return ajustes; }
    /**
     * The bit lookup is delegated to LinhagemConfig.desligada, using the padded bitmap.
     */
    public boolean desligada(int global) { return LinhagemConfig.desligada(desligadas, global); }
}

/*
 * One record type carries every server-to-client fast-travel message, with the op code picking
 * which fields matter. Each factory fills its own fields and sends zeros, empty strings, an empty
 * id list and entity -1 for the rest. encode writes every field in one fixed order, and the buffer
 * constructor reads them back in that same order. handle queues the packet onto the main thread
 * and, only on the client side, passes it to FastTravelClient.accept.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import com.dragonminez.champions.cosmos.fasttravel.client.FastTravelClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Pacote do fast-travel do servidor para o cliente: estado da UI, cotação e sequência visual. */
public record FastTravelS2C(int op, long sessao, int entidade, String body, String nome, boolean traduzivel,
                            int status, String motivo, String recurso, long valor, int recarga,
                            double km, boolean ativo, List<String> ids,
                            double ax, double ay, double az, double bx, double by, double bz,
                            double cx, double cy, double cz, float dx, float dy, float dz,
                            double r, int cor, int decorrido, boolean cine) {
    /**
     * Op codes. VISTA and VISTA_SAIDA have no factory of their own: the caller passes either one
     * to vista as its op.
     */
    public static final int ESTADO = 0, COTACAO = 1, INICIO = 2, TELEPORTE = 3, FIM = 4, VISTA = 5;
    public static final int VISTA_SAIDA = 6;
    public static final int VISTA_FIM = 7;
    /**
     * Values for the status field of a cotacao quote.
     */
    public static final int PRONTA = 0, BLOQUEADA = 1, RECARGA = 2, INDISPONIVEL = 3, DESATIVADA = 4;

    /**
     * Reads in exactly the order encode writes, with the same string caps (160, 256, 64). Adding
     * or moving a field on only one side shifts every later field out of place.
     */
    public FastTravelS2C(FriendlyByteBuf b) {
        this(b.m_130242_(), b.m_130258_(), b.m_130242_(), b.m_130136_(160), b.m_130136_(256), b.readBoolean(),
                b.m_130242_(), b.m_130136_(256), b.m_130136_(64), b.m_130258_(), b.m_130242_(), b.readDouble(),
                b.readBoolean(), lerIds(b), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readFloat(), b.readFloat(), b.readFloat(), b.readDouble(),
                b.readInt(), b.m_130242_(), b.readBoolean());
    }

    /**
     * Carries only the active flag and the id list. Every other field is a placeholder.
     */
    public static FastTravelS2C estado(boolean ativo, List<String> ids) {
        return new FastTravelS2C(ESTADO, 0, -1, "", "", false, 0, "", "", 0, 0, 0, ativo, ids,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * A quote always carries ativo true and an empty id list.
     */
    public static FastTravelS2C cotacao(String body, int status, String motivo, String recurso,
                                        long valor, int recarga, double km) {
        return new FastTravelS2C(COTACAO, 0, -1, body, "", false, status, motivo, recurso, valor,
                recarga, km, true, List.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * The h point goes into the a slots and the p point into the b slots. The c slots stay zero,
     * and d carries a float direction.
     */
    public static FastTravelS2C inicio(long sessao, String body, String nome, boolean traduzivel,
                                       double hx, double hy, double hz, double px, double py, double pz,
                                       float dx, float dy, float dz, double r, int cor,
                                       boolean cine) {
        return new FastTravelS2C(INICIO, sessao, -1, body, nome, traduzivel, 0, "", "", 0, 0, 0, true, List.of(),
                hx, hy, hz, px, py, pz, 0, 0, 0, dx, dy, dz, r, cor, 0, cine);
    }

    /**
     * Fills all three point slots (a, b, c) plus the float normal in d. cine is always false here.
     */
    public static FastTravelS2C teleporte(long sessao, double xx, double xy, double xz, double gx, double gy,
                                          double gz, double cx, double cy, double cz,
                                          float nx, float ny, float nz, double r) {
        return new FastTravelS2C(TELEPORTE, sessao, -1, "", "", false, 0, "", "", 0, 0, 0, true, List.of(),
                xx, xy, xz, gx, gy, gz, cx, cy, cz, nx, ny, nz, r, 0, 0, false);
    }

    /**
     * The cancelled flag travels in the status field as 1 or 0, and ativo is false.
     */
    public static FastTravelS2C fim(long sessao, boolean cancelada, String motivo) {
        return new FastTravelS2C(FIM, sessao, -1, "", "", false, cancelada ? 1 : 0, motivo, "", 0, 0, 0,
                false, List.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * decorrido is clamped to zero or more here, and encode clamps it again.
     */
    public static FastTravelS2C vista(int op, long sessao, int entidade, double px, double py, double pz,
                                      float dx, float dy, float dz, double r, int cor,
                                      int decorrido) {
        return new FastTravelS2C(op, sessao, entidade, "", "", false, 0, "", "", 0, 0, 0, true, List.of(),
                px, py, pz, 0, 0, 0, 0, 0, 0, dx, dy, dz, r, cor, Math.max(0, decorrido), false);
    }

    /**
     * Sends the VISTA_FIM op with session and entity only, and ativo false.
     */
    public static FastTravelS2C vistaFim(long sessao, int entidade) {
        return new FastTravelS2C(VISTA_FIM, sessao, entidade, "", "", false, 0, "", "", 0, 0, 0,
                false, List.of(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
    }

    /**
     * Caps the count at 8192, the same cap encode uses, before allocating the list. Each id may be
     * up to 160 characters.
     */
    private static List<String> lerIds(FriendlyByteBuf b) {
        int n = Math.min(8192, b.m_130242_());
        List<String> out = new ArrayList<>(n);
        for (int c = 0; c < n; c++) out.add(b.m_130136_(160));
        return out;
    }

    public static void encode(FastTravelS2C p, FriendlyByteBuf b) {
        // sessao, valor, recarga and decorrido are clamped to zero or more before writing. Strings
        // are trimmed by corta to the caps the reader passes, so they fit what the constructor
        // accepts.
        b.m_130130_(p.op); b.m_130103_(Math.max(0, p.sessao)); b.m_130130_(p.entidade); b.m_130072_(corta(p.body, 160), 160);
        b.m_130072_(corta(p.nome, 256), 256); b.writeBoolean(p.traduzivel);
        b.m_130130_(p.status); b.m_130072_(corta(p.motivo, 256), 256); b.m_130072_(corta(p.recurso, 64), 64);
        b.m_130103_(Math.max(0, p.valor)); b.m_130130_(Math.max(0, p.recarga)); b.writeDouble(p.km);
        b.writeBoolean(p.ativo);
        // A null list is sent as empty. The count is written first and capped at 8192, so only the
        // first 8192 ids are sent.
        List<String> ids = p.ids == null ? List.of() : p.ids; int n = Math.min(8192, ids.size());
        b.m_130130_(n); for (int c = 0; c < n; c++) b.m_130072_(corta(ids.get(c), 160), 160);
        b.writeDouble(p.ax); b.writeDouble(p.ay); b.writeDouble(p.az); b.writeDouble(p.bx);
        b.writeDouble(p.by); b.writeDouble(p.bz); b.writeDouble(p.cx); b.writeDouble(p.cy);
        b.writeDouble(p.cz); b.writeFloat(p.dx); b.writeFloat(p.dy); b.writeFloat(p.dz);
        b.writeDouble(p.r); b.writeInt(p.cor); b.m_130130_(Math.max(0, p.decorrido)); b.writeBoolean(p.cine);
    }

    /**
     * Turns null into an empty string and cuts longer text to max characters. For example, a
     * 300-character name with max 256 keeps its first 256 characters.
     */
    private static String corta(String v, int max) { return v == null ? "" : v.length() > max ? v.substring(0, max) : v; }

    /**
     * The work is queued with enqueueWork instead of run directly. DistExecutor keeps the client
     * class from being touched outside the client side.
     */
    public static void handle(FastTravelS2C p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FastTravelClient.accept(p)));
        c.setPacketHandled(true);
    }
}

/*
 * Sends the runtime state of the player's set passives from server to client as a list of up to 16
 * entries. Each entry holds set and passive names plus cooldown, charge and active-time values and
 * a pvp flag. The compact constructor caps the list at 16 and copies it. The buffer constructor
 * passes through that same constructor, so decoded packets are capped too. encode writes the
 * entries in the order ler reads them, and handle applies the packet on the client main thread.
 */
package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Estado de runtime das passivas de conjunto do jogador: recarga, cargas/máx e tempo ativo
 * restante, no máximo 16 entradas por pacote.
 */
public record ArtefatosRuntimeS2C(List<Entrada> entradas) {

    private static final int MAX = 16;
    private static final int ID = 48;

    public record Entrada(String conjunto, String passiva,
                          int recargaRestanteMs, int recargaTotalMs,
                          int cargas, int cargasMax, int ativoRestanteMs, boolean pvp) {
    }

    public ArtefatosRuntimeS2C {
        // Null becomes an empty list, and extra entries are dropped, so 20 entries become 16.
        entradas = List.copyOf(entradas == null ? List.of() : entradas.subList(0, Math.min(MAX, entradas.size())));
    }

    public ArtefatosRuntimeS2C(FriendlyByteBuf buf) {
        // Decoding goes through the compact constructor, which applies the cap and copy a second
        // time.
        this(ler(buf));
    }

    private static List<Entrada> ler(FriendlyByteBuf buf) {
        // The count is clamped before sizing the list, so a count of 1000 reads only 16 entries.
        int n = Math.min(MAX, buf.m_130242_());
        List<Entrada> l = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The argument order matches encode: two names, then the five ints, then the boolean.
            l.add(new Entrada(buf.m_130136_(ID), buf.m_130136_(ID),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.readBoolean()));
        }
        return l;
    }

    public static void encode(ArtefatosRuntimeS2C m, FriendlyByteBuf buf) {
        buf.m_130130_(m.entradas.size());
        for (Entrada e : m.entradas) {
            buf.m_130072_(cortar(e.conjunto()), ID);
            buf.m_130072_(cortar(e.passiva()), ID);
            // Negative times and charge counts are sent as 0, so a cooldown that has already run
            // out arrives as 0 ms.
            buf.m_130130_(Math.max(0, e.recargaRestanteMs()));
            buf.m_130130_(Math.max(0, e.recargaTotalMs()));
            buf.m_130130_(Math.max(0, e.cargas()));
            buf.m_130130_(Math.max(0, e.cargasMax()));
            buf.m_130130_(Math.max(0, e.ativoRestanteMs()));
            buf.writeBoolean(e.pvp());
        }
    }

    /**
     * Cuts to ID characters, the same limit the reader uses for both names.
     */
    private static String cortar(String s) {
        return s == null ? "" : (s.length() > ID ? s.substring(0, ID) : s);
    }

    public static void handle(ArtefatosRuntimeS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArtefatosClienteEstado.aplicarRuntime(m)));
        ctx.setPacketHandled(true);
    }
}

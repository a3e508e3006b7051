/*
 * Server-to-client packet that carries the hide-players flag and three lists of player ids. encode
 * and the buffer constructor write and read the fields in the same order, and handle passes them
 * to the client hiding state, on the client side only.
 */
package com.dragonminez.champions.ocultar.net;

import com.dragonminez.champions.ocultar.client.OcultarJogadoresCliente;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OcultarJogadoresS2C(boolean ativo, List<UUID> sempreVisiveis,
                                  List<UUID> party, List<UUID> cla) {

    /**
     * Upper limit for each list, applied both when a packet is built and when one is read.
     */
    public static final int MAX = 256;

    /**
     * Null lists become empty lists, and longer lists are cut to their first 256 entries. All are
     * stored as immutable copies.
     */
    public OcultarJogadoresS2C {
        sempreVisiveis = limitar(sempreVisiveis);
        party = limitar(party);
        cla = limitar(cla);
    }

    public OcultarJogadoresS2C(boolean ativo, List<UUID> sempreVisiveis) {
        this(ativo, sempreVisiveis, List.of(), List.of());
    }

    /**
     * The party and clan lists are read only if bytes remain, so a packet holding just the flag
     * and one list decodes with both of them empty.
     */
    public OcultarJogadoresS2C(FriendlyByteBuf buf) {
        this(buf.readBoolean(), ler(buf),
                buf.isReadable() ? ler(buf) : List.of(),
                buf.isReadable() ? ler(buf) : List.of());
    }

    private static List<UUID> limitar(List<UUID> l) {
        return l == null ? List.of() : List.copyOf(l.size() > MAX ? l.subList(0, MAX) : l);
    }

    private static List<UUID> ler(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count outside 0 to 256 fails decoding before anything is allocated.
        if (n < 0 || n > MAX) throw new IllegalArgumentException("ocultar: " + n + " players in a list");
        List<UUID> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(buf.m_130259_());
        return out;
    }

    private static void escrever(FriendlyByteBuf buf, List<UUID> l) {
        buf.m_130130_(l.size());
        for (UUID id : l) buf.m_130077_(id);
    }

    /**
     * Always writes all four fields, each list as a count followed by its ids. The compact
     * constructor has already capped the list sizes.
     */
    public static void encode(OcultarJogadoresS2C m, FriendlyByteBuf buf) {
        buf.writeBoolean(m.ativo);
        escrever(buf, m.sempreVisiveis);
        escrever(buf, m.party);
        escrever(buf, m.cla);
    }

    public static void handle(OcultarJogadoresS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context c = supplier.get();
        // The work is queued on the receiving side's main thread and runs only on the client
        // distribution.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> OcultarJogadoresCliente.aplicar(m.ativo, m.sempreVisiveis, m.party, m.cla)));
        c.setPacketHandled(true);
    }
}

/*
 * Carries the server's balance flags and the data-pack rules (per item and per tag) to the client.
 * encode writes two booleans, the list of disabled names, the item rules and then the tag rules,
 * and the buffer constructor reads them back in exactly that order, so the two must change
 * together. Each list is capped at MAX on both sides: the writer truncates and the reader throws
 * on a larger count. handle applies the result through ArmasClienteNet.config on the main thread.
 */
package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.cliente.ArmasClienteNet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Flags de balanceamento do servidor → cliente (kill-switch + Better Combat) e os overrides do
 * data pack (regras por item / por tag). */
public record ArmasConfigS2C(boolean enabled, boolean betterCombatOverride,
        List<String> desligados, List<RegraFio> itens, List<RegraFio> tags) {

    /** Tamanho máximo de cada lista no fio. */
    static final int MAX = 512;

    /**
     * On the wire the key is limited to 256 characters, the style to 64 and the mode to 16.
     */
    public record RegraFio(String chave, String estilo, String modo) {}

    public ArmasConfigS2C(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the reads happen in encode's order, with
        // items before tags.
        this(buf.readBoolean(), buf.readBoolean(), lerNomes(buf), lerRegras(buf), lerRegras(buf));
    }

    public static void encode(ArmasConfigS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.enabled);
        buf.writeBoolean(msg.betterCombatOverride);
        List<String> nomes = msg.desligados == null ? List.of() : msg.desligados;
        // A null list goes out as empty, and only the first MAX names are sent: 600 names send
        // 512, and the other 88 are dropped without notice.
        int n = Math.min(MAX, nomes.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) buf.m_130072_(nomes.get(i), 64);
        escreverRegras(buf, msg.itens);
        escreverRegras(buf, msg.tags);
    }

    private static List<String> lerNomes(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A count outside 0..MAX stops decoding with an exception before any list is allocated.
        if (n < 0 || n > MAX) throw new IllegalArgumentException("armas: lista grande demais");
        List<String> lista = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lista.add(buf.m_130136_(64));
        return lista;
    }

    private static List<RegraFio> lerRegras(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        if (n < 0 || n > MAX) throw new IllegalArgumentException("armas: lista grande demais");
        List<RegraFio> lista = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // The read order (key, style, mode) must match the write order in escreverRegras.
            lista.add(new RegraFio(buf.m_130136_(256), buf.m_130136_(64), buf.m_130136_(16)));
        }
        return lista;
    }

    private static void escreverRegras(FriendlyByteBuf buf, List<RegraFio> lista) {
        List<RegraFio> regras = lista == null ? List.of() : lista;
        int n = Math.min(MAX, regras.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            RegraFio r = regras.get(i);
            // Null fields are replaced before writing: key and style become empty strings, and a
            // null mode becomes "FORCE". A rule built with no mode therefore arrives on the client
            // as FORCE.
            buf.m_130072_(r.chave() == null ? "" : r.chave(), 256);
            buf.m_130072_(r.estilo() == null ? "" : r.estilo(), 64);
            buf.m_130072_(r.modo() == null ? "FORCE" : r.modo(), 16);
        }
    }

    public static void handle(ArmasConfigS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        // The client update runs later on the main thread, but the packet is marked handled right
        // away.
        contexto.enqueueWork(() -> ArmasClienteNet.config(msg));
        contexto.setPacketHandled(true);
    }
}

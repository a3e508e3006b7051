/*
 * Sends title state from server to client as one packet whose first byte is a bit set choosing
 * which sections follow. Sections come in a fixed order: catalog with categories, equipped titles,
 * the player's own titles with equipped id and progress, then an id list. encode and the reading
 * constructors must keep the same order and the same count caps. On arrival, handle queues
 * TitulosClienteEstado.aplicar on the client.
 */
package com.dragonminez.champions.titulos.rede;

import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.titulos.comum.TituloCategoria;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.comum.TituloMeu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TitulosS2C(byte partes,
                         List<TituloDef> catalogo,
                         List<TituloCategoria> categorias,
                         Map<UUID, String> equipados,
                         List<TituloMeu> meus,
                         String meuEquipado,
                         Map<String, Integer> progresso,
                         List<String> novos) {

    /**
     * EQUIPADOS and EQUIPADOS_DELTA share one equipped-map section, NOVOS and TESTE share one
     * id-list section, and ABRIR adds no section of its own.
     */
    public static final byte CATALOGO = 1;
    public static final byte EQUIPADOS = 2;
    public static final byte EQUIPADOS_DELTA = 4;
    public static final byte MEUS = 8;
    public static final byte NOVOS = 16;
    public static final byte ABRIR = 32;
    public static final byte TESTE = 64;

    /**
     * Caps the catalog, equipped, own-title and progress sections; categories and id lists are
     * capped at 64 instead.
     */
    private static final int MAX = 1024;

    public TitulosS2C {
        // Null parts become empty and the rest are copied into unmodifiable collections;
        // List.copyOf rejects null elements, while the map copies keep null values, which is why
        // encode guards them.
        catalogo = catalogo == null ? List.of() : List.copyOf(catalogo);
        categorias = categorias == null ? List.of() : List.copyOf(categorias);
        equipados = equipados == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(equipados));
        meus = meus == null ? List.of() : List.copyOf(meus);
        meuEquipado = meuEquipado == null ? "" : meuEquipado;
        progresso = progresso == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(progresso));
        novos = novos == null ? List.of() : List.copyOf(novos);
    }

    /**
     * Reads the section byte first and hands it to the private constructor so that every section
     * read can test it.
     */
    public TitulosS2C(FriendlyByteBuf b) {
        this(b, b.readByte());
    }

    private TitulosS2C(FriendlyByteBuf b, byte partes) {
        // Java evaluates these arguments left to right, which is what makes the reads follow
        // encode's section order.
        this(partes,
                (partes & CATALOGO) != 0 ? lerCatalogo(b) : List.of(),
                (partes & CATALOGO) != 0 ? lerCategorias(b) : List.of(),
                (partes & (EQUIPADOS | EQUIPADOS_DELTA)) != 0 ? lerEquipados(b) : Map.of(),
                (partes & MEUS) != 0 ? lerMeus(b) : List.of(),
                (partes & MEUS) != 0 ? b.m_130136_(48) : "",
                (partes & MEUS) != 0 ? lerProgresso(b) : Map.of(),
                (partes & (NOVOS | TESTE)) != 0 ? lerIds(b) : List.of());
    }

    /**
     * Builds a packet carrying only flags and ids; for example so(NOVOS | ABRIR, ["x"]) encodes
     * byte 48, then count 1 and "x".
     */
    public static TitulosS2C so(byte partes, List<String> novos) {
        return new TitulosS2C(partes, null, null, null, null, "", null, novos);
    }

    private static List<TituloDef> lerCatalogo(FriendlyByteBuf b) {
        // The count is capped at MAX, matching encode, so a 1500-entry catalog is sent and read as
        // its first 1024 entries.
        int n = Math.min(b.m_130242_(), MAX);
        List<TituloDef> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(TituloDef.ler(b));
        return r;
    }

    private static List<TituloCategoria> lerCategorias(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), 64);
        List<TituloCategoria> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(TituloCategoria.ler(b));
        return r;
    }

    private static Map<UUID, String> lerEquipados(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), MAX);
        Map<UUID, String> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) r.put(b.m_130259_(), b.m_130136_(48));
        return r;
    }

    private static List<TituloMeu> lerMeus(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), MAX);
        List<TituloMeu> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(TituloMeu.ler(b));
        return r;
    }

    private static Map<String, Integer> lerProgresso(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), MAX);
        Map<String, Integer> r = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) r.put(b.m_130136_(48), b.m_130242_());
        return r;
    }

    private static List<String> lerIds(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), 64);
        List<String> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(b.m_130136_(48));
        return r;
    }

    public static void encode(TitulosS2C p, FriendlyByteBuf b) {
        b.writeByte(p.partes);
        if ((p.partes & CATALOGO) != 0) {
            b.m_130130_(Math.min(p.catalogo.size(), MAX));
            for (int i = 0; i < Math.min(p.catalogo.size(), MAX); i++) p.catalogo.get(i).escrever(b);
            b.m_130130_(Math.min(p.categorias.size(), 64));
            for (int i = 0; i < Math.min(p.categorias.size(), 64); i++) p.categorias.get(i).escrever(b);
        }
        if ((p.partes & (EQUIPADOS | EQUIPADOS_DELTA)) != 0) {
            int n = Math.min(p.equipados.size(), MAX), i = 0;
            b.m_130130_(n);
            for (Map.Entry<UUID, String> e : p.equipados.entrySet()) {
                // Maps cannot be indexed, so a counter stops iteration after n entries to match
                // the count already written.
                if (i++ >= n) break;
                b.m_130077_(e.getKey());
                // A null title is written as an empty string.
                b.m_130072_(e.getValue() == null ? "" : e.getValue(), 48);
            }
        }
        if ((p.partes & MEUS) != 0) {
            b.m_130130_(Math.min(p.meus.size(), MAX));
            for (int i = 0; i < Math.min(p.meus.size(), MAX); i++) p.meus.get(i).escrever(b);
            b.m_130072_(p.meuEquipado, 48);
            int n = Math.min(p.progresso.size(), MAX), i = 0;
            b.m_130130_(n);
            for (Map.Entry<String, Integer> e : p.progresso.entrySet()) {
                if (i++ >= n) break;
                b.m_130072_(e.getKey(), 48);
                // Null or negative progress is written as 0, so the client never receives a
                // negative value.
                b.m_130130_(Math.max(0, e.getValue() == null ? 0 : e.getValue()));
            }
        }
        if ((p.partes & (NOVOS | TESTE)) != 0) {
            int n = Math.min(p.novos.size(), 64);
            b.m_130130_(n);
            for (int i = 0; i < n; i++) b.m_130072_(p.novos.get(i), 48);
        }
    }

    public static void handle(TitulosS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // DistExecutor runs aplicar only on the client dist, and enqueueWork moves it off the
        // network thread.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TitulosClienteEstado.aplicar(p)));
        ctx.setPacketHandled(true);
    }
}

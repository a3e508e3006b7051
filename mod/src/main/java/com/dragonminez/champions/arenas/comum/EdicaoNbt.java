/*
 * Converts an arena editing preview between the Previa record and a CompoundTag, with escrever and
 * ler as inverse steps keyed by short tag names. escrever stores VERSAO under "v" and writes only
 * coordinate arrays of the expected length: 3 ints for c1, c2, pc1 and pc2, and 6 for limites and
 * each floor box. ler returns null for any other version and drops arrays of the wrong length, so
 * an array skipped on write reads back as null. Null strings are written as empty through nn.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

/**
 * Codifica/decodifica a prévia de edição de uma arena em NBT.
 */
public final class EdicaoNbt {

    /**
     * Stored under "v"; ler returns null for any other value, so changing it makes previously
     * stored previews unreadable instead of misread.
     */
    public static final int VERSAO = 1;

    private EdicaoNbt() {}

    /**
     * A named position with facing, written as a compound with keys n, x, y, z, yaw and pitch.
     */
    public record MarcadorPrevia(String nome, double x, double y, double z, float yaw, float pitch) {}

    /**
     * c1, c2, pc1 and pc2 are expected to hold 3 ints and limites 6; escrever skips any other
     * length, and after a round trip such a field is null.
     */
    public record Previa(String id, String nome, String dim, String tipo, String formatos,
                         int[] c1, int[] c2, int[] pc1, int[] pc2, int[] limites,
                         List<int[]> piso, List<MarcadorPrevia> marcadores) {
        /**
         * Null lists become empty and the others are copied with List.copyOf, so later changes to
         * the caller's list do not reach the record. A list holding a null element makes
         * List.copyOf throw.
         */
        public Previa {
            piso = piso == null ? List.of() : List.copyOf(piso);
            marcadores = marcadores == null ? List.of() : List.copyOf(marcadores);
        }
    }

    public static CompoundTag escrever(Previa previa) {
        CompoundTag tag = new CompoundTag();
        // A null preview gives an empty tag with no "v", which ler turns back into null.
        if (previa == null) return tag;
        tag.m_128405_("v", VERSAO);
        tag.m_128359_("id", nn(previa.id()));
        tag.m_128359_("nome", nn(previa.nome()));
        tag.m_128359_("dim", nn(previa.dim()));
        tag.m_128359_("tipo", nn(previa.tipo()));
        tag.m_128359_("fmt", nn(previa.formatos()));
        // For example, a c1 of {1, 2} is not written, and ler then yields null for c1.
        if (previa.c1() != null && previa.c1().length == 3) tag.m_128385_("c1", previa.c1());
        if (previa.c2() != null && previa.c2().length == 3) tag.m_128385_("c2", previa.c2());
        if (previa.pc1() != null && previa.pc1().length == 3) tag.m_128385_("pc1", previa.pc1());
        if (previa.pc2() != null && previa.pc2().length == 3) tag.m_128385_("pc2", previa.pc2());
        if (previa.limites() != null && previa.limites().length == 6) tag.m_128385_("lim", previa.limites());

        ListTag piso = new ListTag();
        // Null floor boxes and boxes without exactly 6 ints are dropped silently, so the written
        // list can be shorter than previa.piso().
        for (int[] p : previa.piso()) if (p != null && p.length == 6) piso.add(new IntArrayTag(p));
        tag.m_128365_("piso", piso);

        ListTag marcadores = new ListTag();
        // No null check on m is needed, because the compact constructor already rejects null
        // elements.
        for (MarcadorPrevia m : previa.marcadores()) {
            CompoundTag marcador = new CompoundTag();
            marcador.m_128359_("n", nn(m.nome()));
            marcador.m_128347_("x", m.x());
            marcador.m_128347_("y", m.y());
            marcador.m_128347_("z", m.z());
            marcador.m_128350_("yaw", m.yaw());
            marcador.m_128350_("pitch", m.pitch());
            marcadores.add(marcador);
        }
        tag.m_128365_("m", marcadores);
        return tag;
    }

    public static Previa ler(CompoundTag tag) {
        // The isEmpty check also covers the tag that escrever produces for a null preview.
        if (tag == null || tag.m_128456_() || tag.m_128451_("v") != VERSAO) return null;
        List<int[]> piso = new ArrayList<>();
        ListTag listaPiso = tag.m_128437_("piso", 11);
        for (int i = 0; i < listaPiso.size(); i++) {
            int[] coords = listaPiso.m_128767_(i);
            if (coords.length == 6) piso.add(coords);
        }
        List<MarcadorPrevia> marcadores = new ArrayList<>();
        // Type 10 requests compound entries, one per marker as written by escrever.
        ListTag listaMarcadores = tag.m_128437_("m", 10);
        for (int i = 0; i < listaMarcadores.size(); i++) {
            CompoundTag marcador = listaMarcadores.m_128728_(i);
            marcadores.add(new MarcadorPrevia(marcador.m_128461_("n"), marcador.m_128459_("x"),
                    marcador.m_128459_("y"), marcador.m_128459_("z"),
                    marcador.m_128457_("yaw"), marcador.m_128457_("pitch")));
        }
        // Array fields go through arr, so a missing or wrongly sized array becomes null instead of
        // a short array.
        return new Previa(tag.m_128461_("id"), tag.m_128461_("nome"), tag.m_128461_("dim"),
                tag.m_128461_("tipo"), tag.m_128461_("fmt"), arr(tag, "c1", 3), arr(tag, "c2", 3),
                arr(tag, "pc1", 3), arr(tag, "pc2", 3), arr(tag, "lim", 6), piso, marcadores);
    }

    /**
     * Returns the int array under chave only when it is present as an int array of exactly tamanho
     * ints, otherwise null; for example, "lim" holding 5 ints gives null.
     */
    private static int[] arr(CompoundTag tag, String chave, int tamanho) {
        if (!tag.m_128425_(chave, 11)) return null;
        int[] valor = tag.m_128465_(chave);
        return valor.length == tamanho ? valor : null;
    }

    private static String nn(String texto) {
        return texto == null ? "" : texto;
    }
}

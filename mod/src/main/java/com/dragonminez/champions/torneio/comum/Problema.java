/*
 * Describes one validation finding: a field code, a message key with text arguments, and whether
 * it blocks. erro builds blocking entries and aviso non-blocking ones; algumBloqueia scans a list,
 * and the read and write helpers carry findings across a FriendlyByteBuf.
 */
package com.dragonminez.champions.torneio.comum;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public record Problema(byte campo, String chave, List<String> args, boolean bloqueia) {
    public Problema {
        chave = TorneioIds.txt(chave, 96);
        args = Fio.textos(args, 4, 64);
    }

    public static Problema erro(byte campo, String chave, Object... args) {
        return new Problema(campo, chave, textos(args), true);
    }

    public static Problema aviso(byte campo, String chave, Object... args) {
        return new Problema(campo, chave, textos(args), false);
    }

    /**
     * A null varargs array gives an empty list; each argument goes through String.valueOf, so a
     * null element becomes the text "null" instead of failing.
     */
    private static List<String> textos(Object... args) {
        List<String> l = new ArrayList<>();
        if (args != null) for (Object a : args) l.add(String.valueOf(a));
        return l;
    }

    /**
     * A null list counts as having no problems and returns false.
     */
    public static boolean algumBloqueia(List<Problema> l) {
        if (l != null) for (Problema p : l) if (p.bloqueia()) return true;
        return false;
    }

    public static Problema ler(FriendlyByteBuf b) {
        byte campo = b.readByte();
        String chave = b.m_130136_(96);
        List<String> args = Fio.lerTextos(b, 4, 64);
        return new Problema(campo, chave, args, b.readBoolean());
    }

    public void escrever(FriendlyByteBuf b) {
        b.writeByte(campo);
        b.m_130072_(chave, 96);
        Fio.escreverTextos(b, args, 64);
        b.writeBoolean(bloqueia);
    }

    /**
     * The count read is capped at 32 before the list is sized and filled.
     */
    static List<Problema> lerLista(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), 32);
        List<Problema> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(ler(b));
        return r;
    }

    static void escreverLista(FriendlyByteBuf b, List<Problema> l) {
        b.m_130130_(l.size());
        for (Problema p : l) p.escrever(b);
    }
}

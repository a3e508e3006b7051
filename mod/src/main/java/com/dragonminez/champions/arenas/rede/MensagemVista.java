/*
 * Holds a message key with up to four string arguments and an error flag. It also supplies the
 * bounded-list helpers shared by the other view records. Lists go on the wire as a count followed
 * by the items. Readers cap that count (4, 32 or a caller-given max) before looping, and copia and
 * textos bound lists when records are built.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.comum.ArenasComunidadeIds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/** Aviso ou erro localizavel, com ate 4 argumentos. */
public record MensagemVista(String chave, List<String> args, boolean erro) {
    public MensagemVista {
        chave = ArenasComunidadeIds.txt(chave, 256);
        List<String> a = new ArrayList<>();
        // Arguments past the fourth are dropped here, so a message from de or ler never holds more
        // than ler will read. Null args become an empty list.
        if (args != null) for (String s : args) { if (a.size() >= 4) break; a.add(ArenasComunidadeIds.txt(s, 256)); }
        args = List.copyOf(a);
    }

    public static MensagemVista de(boolean erro, String chave, Object... args) {
        List<String> a = new ArrayList<>();
        // String.valueOf turns a null argument into the text "null". de keeps every argument, and
        // the constructor then keeps only the first four.
        if (args != null) for (Object o : args) a.add(String.valueOf(o));
        return new MensagemVista(chave, a, erro);
    }

    public static MensagemVista ler(FriendlyByteBuf b) {
        String chave = b.m_130136_(256);
        int n = Math.min(b.m_130242_(), 4);
        List<String> a = new ArrayList<>(n);
        for (int i = 0; i < n; i++) a.add(b.m_130136_(256));
        return new MensagemVista(chave, a, b.readBoolean());
    }

    public void escrever(FriendlyByteBuf b) {
        b.m_130072_(chave, 256);
        b.m_130130_(args.size());
        for (String s : args) b.m_130072_(s, 256);
        b.writeBoolean(erro);
    }

    static List<MensagemVista> lerLista(FriendlyByteBuf b) {
        int n = Math.min(b.m_130242_(), 32);
        List<MensagemVista> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(ler(b));
        return r;
    }

    static void escreverLista(FriendlyByteBuf b, List<MensagemVista> l) { b.m_130130_(l.size()); for (MensagemVista m : l) m.escrever(b); }

    static <T> List<T> copia(List<T> l, int max) {
        if (l == null || l.isEmpty()) return List.of();
        List<T> r = new ArrayList<>(Math.min(l.size(), max));
        // Null elements are skipped and do not count toward max. For example, [a, null, b, c] with
        // max 2 gives [a, b].
        for (T t : l) { if (r.size() >= max) break; if (t != null) r.add(t); }
        return List.copyOf(r);
    }

    static List<String> textos(List<String> l, int max, int maxLen) {
        if (l == null || l.isEmpty()) return List.of();
        List<String> r = new ArrayList<>(Math.min(l.size(), max));
        for (String s : l) { if (r.size() >= max) break; r.add(ArenasComunidadeIds.txt(s, maxLen)); }
        return List.copyOf(r);
    }

    static List<String> lerTextos(FriendlyByteBuf b, int max, int maxLen) {
        int n = Math.min(b.m_130242_(), max); List<String> r = new ArrayList<>(n);
        for (int i = 0; i < n; i++) r.add(b.m_130136_(maxLen));
        return r;
    }

    static void escreverTextos(FriendlyByteBuf b, List<String> l, int maxLen) { b.m_130130_(l.size()); for (String s : l) b.m_130072_(s, maxLen); }
}

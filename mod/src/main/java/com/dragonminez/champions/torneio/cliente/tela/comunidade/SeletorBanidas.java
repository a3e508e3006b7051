package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.torneio.comum.LimitesComunidade;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Abas por categoria e busca das habilidades que um formato deixa banir.
 */
public final class SeletorBanidas {

    /** Ordem das abas, por categoria. */
    public static final byte[] ORDEM = {0, 1, 2, 3};

    /** Aba escolhida; -1 enquanto nenhuma foi escolhida. */
    public byte categoria = -1;

    /** {@code true} se o formato deixa banir habilidades desta categoria. */
    public static boolean permitida(LimitesComunidade l, byte cat) {
        // A format with no ban slots (maxBanidas <= 0) allows no category at all.
        if (l == null || l.maxBanidas() <= 0 || !l.podeBanir(cat)) {
            return false;
        }
        // Category 0 is governed by banirUltimates. Every other category is governed by
        // banirTecnicas.
        return cat == 0 ? l.banirUltimates() : l.banirTecnicas();
    }

    /** As abas que o formato deixa banir e que têm alguma habilidade, na ordem da exibição. */
    public static List<Byte> categorias(LimitesComunidade l, List<HabilidadeOpcao> habs) {
        List<Byte> r = new ArrayList<>();
        for (byte c : ORDEM) {
            if (!permitida(l, c)) {
                continue;
            }
            // A tab is listed only if at least one ability has its category. The first match is
            // enough.
            for (HabilidadeOpcao h : habs) {
                if (h.categoria() == c) {
                    r.add(c);
                    break;
                }
            }
        }
        return r;
    }

    /** A aba a mostrar: a escolhida se ainda valer no formato, senão a primeira disponível. */
    public byte aba(List<Byte> cats) {
        if (cats.isEmpty()) {
            return -1;
        }
        // The initial -1 is never in the list, so the first available tab is used.
        return cats.contains(categoria) ? categoria : cats.get(0);
    }

    /**
     * As habilidades permitidas pelo formato: sem busca, só as da aba; com busca, as de qualquer
     * aba cujo nome ou id contenha o texto.
     */
    public static List<HabilidadeOpcao> filtrar(List<HabilidadeOpcao> habs, LimitesComunidade l,
                                                byte aba, String busca, Function<HabilidadeOpcao, String> nome) {
        String q = normalizar(busca);
        List<HabilidadeOpcao> r = new ArrayList<>();
        for (HabilidadeOpcao h : habs) {
            if (!permitida(l, h.categoria())) {
                continue;
            }
            // An empty search shows only the current tab. A search ignores the tab but still skips
            // categories that cannot be banned.
            if (q.isEmpty()) {
                if (h.categoria() == aba) {
                    r.add(h);
                }
                continue;
            }
            if (normalizar(nome.apply(h)).contains(q) || normalizar(h.id()).contains(q)) {
                r.add(h);
            }
        }
        return r;
    }

    public static String normalizar(String s) {
        if (s == null) {
            return "";
        }
        // NFD followed by removing marks turns "Ação" into "acao", so the search ignores accents
        // and case. Locale.ROOT keeps lowercasing independent of the user's language.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).trim();
    }
}

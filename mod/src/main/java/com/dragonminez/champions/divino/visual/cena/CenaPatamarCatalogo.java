package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.transformation.TransformacaoCenas;

import java.util.Locale;

/**
 * Decide a chave de cena de uma forma sob a visual divina, respeitando o flag
 * {@code cenaAnterior}.
 */
public final class CenaPatamarCatalogo {

    private CenaPatamarCatalogo() {
    }

    /**
     * A CHAVE de cena ({@code "patamar_<raca>"}) da forma sob a visual divina, ou
     * {@code null} quando a cena está desligada ou a forma não casa com nenhuma
     * raça divina. Com {@code cenaAnterior} ligado, usa a chave anterior se ela
     * existe no catálogo.
     */
    public static String chave(String raca, String forma, String variante) {
        // Primeiro o toggle global da cena; depois o da raça.
        if (!VisualDivino.ligado(VisualConfig.Parte.CENA)) return null;
        RacaDivina divina = racaDaForma(raca, forma, variante);
        if (divina == null || !VisualDivino.ligado(VisualConfig.Parte.CENA, divina)) return null;
        if (anterior(divina)) {
            String alvo = CenasPatamar.chaveAnterior(divina.id);
            // The anterior key is used only if the catalog has it. Otherwise the base key is
            // returned, so turning on cenaAnterior without its file keeps the base scene.
            if (TransformacaoCenas.atual().existe(alvo)) return alvo;
        }
        return CenasPatamar.chave(divina.id);
    }

    /** Se a raça usa a cena anterior ({@code cenaAnterior} no VisualConfig). */
    public static boolean anterior(RacaDivina divina) {
        return divina != null
                && "true".equalsIgnoreCase(VisualDivino.config().texto(divina.id, "cenaAnterior"));
    }

    /**
     * A raça divina cuja forma casa com raça, forma e variante, sem olhar
     * configuração; ou {@code null}.
     */
    public static RacaDivina racaDaForma(String raca, String forma, String variante) {
        String rid = norm(raca);
        // Only null is rejected for forma and variante. Empty strings still reach ehForma after
        // norm.
        if (rid.isEmpty() || forma == null || variante == null) return null;
        for (RacaDivina divina : RacaDivina.values()) {
            // The first RacaDivina in enum order that matches wins.
            if (divina.raca.equals(rid) && divina.ehForma(norm(forma), norm(variante))) return divina;
        }
        return null;
    }

    private static String norm(String id) {
        String s = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        return s.startsWith("dragonminez:") ? s.substring("dragonminez:".length()) : s;
    }
}

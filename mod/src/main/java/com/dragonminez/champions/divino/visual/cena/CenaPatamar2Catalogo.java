package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.champions.transformation.motor.TfJson;
import com.dragonminez.champions.transformation.motor.TransformacaoInterprete;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Decisões sobre as cenas de forma 2: qual forma casa, se a cena completa está
 * ligada e disponível, e os números lidos da cena.
 */
public final class CenaPatamar2Catalogo {

    /** Campo da cena que indica que ela substitui o catálogo. */
    public static final String SUBSTITUI = "substituiCatalogo";

    private CenaPatamar2Catalogo() {
    }

    /**
     * A forma 2 que casa com raça, forma e variante, ou {@code null}. Não olha
     * configuração nem catálogo.
     */
    public static FormaII forma(String raca, String forma, String variante) {
        String racaId = norm(raca);
        String formaId = norm(forma);
        String varianteId = norm(variante);
        // A null or blank raça, forma or variante returns null before any scan.
        if (racaId.isEmpty() || formaId.isEmpty() || varianteId.isEmpty()) return null;

        for (FormaII f : FormaII.values()) {
            // The first FormaII in declaration order that matches wins.
            if (f.raca.raca.equals(racaId) && f.ehForma(formaId, varianteId)) return f;
        }
        return null;
    }

    /**
     * A chave da cena completa pronta para servir, ou {@code null}: a forma casa,
     * a cena da raça está ligada e o JSON existe no catálogo.
     */
    public static String completa(String raca, String forma, String variante) {
        FormaII f = forma(raca, forma, variante);
        if (f == null || !ligada(f.raca)) return null;
        String chave = CenasPatamar2.chave(f.raca.id);
        // The key is returned only when the current catalog is a TransformacaoInterprete holding
        // that scene. With any other catalog it is always null.
        return dados(chave) == null ? null : chave;
    }

    /** Se a cena marca {@code substituiCatalogo}, pelo catálogo atual. */
    public static boolean substitui(String chaveCompleta) {
        return TransformacaoCenas.atual() instanceof TransformacaoInterprete interprete
                && substitui(interprete, chaveCompleta);
    }

    /** Mesma decisão quando o chamador já tem o interpretador. */
    public static boolean substitui(TransformacaoInterprete interprete, String chaveCompleta) {
        // A key that is not a patamar2 key is never looked up, and it counts as not replacing.
        JsonObject completa = interprete == null || !CenasPatamar2.eh(chaveCompleta) ? null
                : interprete.cena(chaveCompleta);
        return completa != null && TfJson.verdade(completa, SUBSTITUI);
    }

    /**
     * A cena da forma 2 está ligada: a parte CENA da raça ligada,
     * {@code cenaForma2} diferente de {@code false} e {@code cenaForma2Antiga}
     * diferente de {@code true}.
     */
    public static boolean ligada(RacaDivina raca) {
        if (raca == null || !VisualDivino.ligado(VisualConfig.Parte.CENA, raca)) return false;
        VisualConfig cfg = VisualDivino.config();
        // equalsIgnoreCase on a missing value is false. So an absent cenaForma2 or
        // cenaForma2Antiga leaves the scene on.
        return !"false".equalsIgnoreCase(cfg.texto(raca.id, "cenaForma2"))
                && !"true".equalsIgnoreCase(cfg.texto(raca.id, "cenaForma2Antiga"));
    }

    /**
     * Se o golpe da cena 2 pula: verdadeiro, a menos que a raça da chave tenha
     * {@code cena2Golpe} igual a {@code protege}.
     */
    public static boolean golpePula(String chaveCompleta) {
        RacaDivina raca = raca(chaveCompleta);
        // A key with no matching race always skips the golpe. Only a literal "protege", in any
        // case, protects it.
        return raca == null || !"protege".equalsIgnoreCase(VisualDivino.config().texto(raca.id, "cena2Golpe"));
    }

    /** A raça da chave ({@code "patamar2_<raca>"}), ou {@code null}. */
    public static RacaDivina raca(String chaveCompleta) {
        if (!CenasPatamar2.eh(chaveCompleta)) return null;
        String resto = chaveCompleta.substring("patamar2_".length());
        // The suffixes are stripped in this order. "patamar2_x_visual_lapidada" gives "x", but
        // "patamar2_x_lapidada_visual" gives "x_lapidada".
        for (String sufixo : new String[] {"_lapidada", "_visual"}) {
            if (resto.endsWith(sufixo)) resto = resto.substring(0, resto.length() - sufixo.length());
        }
        return RacaDivina.porId(resto);
    }

    private static JsonObject dados(String chave) {
        return TransformacaoCenas.atual() instanceof TransformacaoInterprete interprete ? interprete.cena(chave) : null;
    }

    public static int tr(String chaveCompleta) {
        return numero(chaveCompleta, "TR");
    }

    public static int duracao(String chaveCompleta) {
        return numero(chaveCompleta, "D");
    }

    private static int numero(String chaveCompleta, String campo) {
        JsonObject cena = CenasPatamar2.eh(chaveCompleta) ? dados(chaveCompleta) : null;
        double valor = cena == null ? Double.NaN : TfJson.num(cena, campo);
        // Any value is rounded to the nearest int, so 12.5 gives 13. A missing scene or a
        // non-finite value gives -1.
        return Double.isFinite(valor) ? (int) Math.round(valor) : -1;
    }

    private static String norm(String texto) {
        String id = texto == null ? "" : texto.strip().toLowerCase(Locale.ROOT);
        // The input is trimmed, lower-cased with ROOT and loses the "dragonminez:" namespace. For
        // example, " DragonMinez:Foo " gives "foo".
        return id.startsWith("dragonminez:") ? id.substring("dragonminez:".length()) : id;
    }
}

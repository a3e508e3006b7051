package com.dragonminez.champions.almas.prova;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Regras puras da prova das Almas na Arena Mental: o prefixo dos viloes de prova, as chaves de
 * texto, os recibos, a leitura do pedido e a decisao de entrada. Tudo aqui e testavel sem loader.
 */
public final class AlmaProvaRegras {

    /**
     * Holds only static rules; it is never instantiated.
     */
    private AlmaProvaRegras() {}

    /** Prefixo do id de vilao das provas: a alma {@code kuririn} vira {@code alma_kuririn}. */
    public static final String PREFIXO = "alma_";

    /**
     * Soul slugs; with PREFIXO each one names a prova villain, as in alma_goku_ssj.
     */
    public static final java.util.List<String> ALMAS = java.util.List.of(
            "yamcha", "tenshinhan", "mestre_kame", "saibamen", "kuririn",

            "piccolo", "vegeta", "freeza", "goku_ssj", "trunks",

            "cell_perfeito", "gohan_ssj2", "gotenks", "dabura", "kid_buu",

            "broly_ssjl");

    // Chaves de texto dos motivos de recusa.
    public static final String MOTIVO_INDISPONIVEL = "almas.prova.motivo.indisponivel";
    public static final String MOTIVO_FECHADA = "almas.prova.motivo.fechada";
    public static final String MOTIVO_ALMA = "almas.prova.motivo.alma";
    public static final String MOTIVO_MUDOU = "almas.prova.motivo.mudou";
    public static final String MOTIVO_NAO_PRECISA = "almas.prova.motivo.nao_precisa";
    public static final String MOTIVO_FEITA = "almas.prova.motivo.feita";
    public static final String MOTIVO_SEM_VILAO = "almas.prova.motivo.sem_vilao";
    public static final String MOTIVO_ESPERA = "almas.prova.motivo.espera";

    /** {@code alma_kuririn} e prova; os outros viloes seguem o fluxo normal. */
    public static boolean ehProva(String vilao) {
        return vilao != null && vilao.startsWith(PREFIXO);
    }

    /** {@code "alma:kuririn"} -> {@code "kuririn"}; sem ':' usa o texto inteiro; "" quando nulo. */
    public static String slug(String definicao) {
        if (definicao == null) return "";
        int i = definicao.indexOf(':');
        // Only the first ':' splits, so "a:b:c" gives "b:c". With no ':' indexOf is -1 and
        // substring(0) keeps the whole text, for example " Alma:Kuririn " gives "kuririn".
        return definicao.substring(i + 1).trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** A definicao da alma vira o id do vilao da prova: {@code alma_<slug>}. */
    public static String vilaoDe(String definicao) {
        String s = slug(definicao);
        // An empty slug gives "" rather than the bare "alma_", so no villain id is ever made from
        // the prefix alone.
        return s.isEmpty() ? "" : PREFIXO + s;
    }

    /** {@code alma_kuririn} -> {@code kuririn}; "" quando nao e um vilao de prova. */
    public static String slugDoVilao(String vilao) {
        // The substring cannot fail because ehProva has already confirmed the prefix. Null also
        // gives "".
        return ehProva(vilao) ? vilao.substring(PREFIXO.length()) : "";
    }

    /** 4 estrelas -> {@code normal}, 5 estrelas -> {@code dificil}; "" para as outras. */
    public static String nivelDe(int estrelaNova) {
        return estrelaNova == 4 ? "normal" : estrelaNova == 5 ? "dificil" : "";
    }

    /** {@code normal} -> 4, {@code dificil} -> 5; 0 quando nao e um nivel de prova. O inverso de {@link #nivelDe}. */
    public static int estrelaDoNivel(String nivel) {
        if ("normal".equals(nivel)) return 4;
        if ("dificil".equals(nivel)) return 5;
        return 0;
    }

    /** Chave de traducao do nome do vilao. */
    public static String chaveNome(String vilao) {
        return ehProva(vilao)
                ? "almas.prova.nome." + slugDoVilao(vilao)
                : "treinamento_mental.vilao." + vilao;
    }

    /** Chave de traducao do rotulo da forma. */
    public static String chaveForma(String vilao, String forma) {
        return ehProva(vilao)
                ? "almas.prova." + "forma." + forma
                : "treinamento_mental.forma." + vilao + "." + forma;
    }

    /** Chaves de traducao do titulo e do subtitulo do resultado. */
    public static String chaveResultado(String vilao, String resultado) {
        // A null result still builds a key, one that ends right after the prefix.
        String r = resultado == null ? "" : resultado.toLowerCase(java.util.Locale.ROOT);
        return (ehProva(vilao) ? "almas.prova.resultado." : "treinamento_mental.resultado.") + r;
    }

    public static String chaveSub(String vilao, String resultado) {
        String r = resultado == null ? "" : resultado.toLowerCase(java.util.Locale.ROOT);
        return (ehProva(vilao) ? "almas.prova.sub." : "treinamento_mental.visual.sub.") + r;
    }

    /** Recibo estavel da gravacao da prova: um por alma e estrela. */
    public static String recibo(String almaId, int estrelaNova) {
        // The star is part of the receipt, so each star of a soul has its own receipt, for example
        // "prova:<id>:5".
        return "prova:" + almaId + ":" + estrelaNova;
    }

    /** Recibo da concessao por comando, separado do recibo da prova. */
    public static String reciboAdmin(String almaId, int estrelaNova) {
        // The different prefix keeps a command grant from ever producing the same receipt as a
        // fight for the same soul and star.
        return "prova_admin:" + almaId + ":" + estrelaNova;
    }

    /** O pedido lido dos campos da acao de entrada. */
    public record Pedido(String alma, int estrela) {}

    /** {@code alma=<uuid>;estrela=<1-5>} -> pedido; {@code null} quando invalido. */
    public static Pedido lerPedido(String campos) {
        // The length cap is applied before splitting, so oversized input is rejected without being
        // parsed.
        if (campos == null || campos.length() > 128) return null;
        String alma = "";
        int estrela = 0;
        for (String parte : campos.split(";")) {
            int i = parte.indexOf('=');
            // Parts with no '=' or with an empty key are skipped. If a key repeats, the later
            // value wins.
            if (i <= 0) continue;
            String k = parte.substring(0, i).trim();
            String v = parte.substring(i + 1).trim();
            if (k.equals("alma")) {
                alma = v;
            } else if (k.equals("estrela")) {
                // A non-numeric star rejects the whole request, while unknown keys are just
                // ignored.
                try { estrela = Integer.parseInt(v); } catch (NumberFormatException e) { return null; }
            }
        }
        try {
            // The value is only validated here. Pedido keeps the original text, not a parsed UUID.
            java.util.UUID.fromString(alma);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // A missing star stays 0, so it is rejected along with anything outside 1 to 5.
        return estrela >= 1 && estrela <= 5 ? new Pedido(alma, estrela) : null;
    }

    /** Tudo que decide uma entrada, como numeros e booleanos (o Minecraft fica de fora). */
    public record Entrada(boolean razaoDisponivel, boolean salaAberta, boolean almaDoDono,
                          int estrelaPedida, int estrelaCotada, boolean provaPrecisa, boolean provaFeita,
                          boolean temVilao, long esperaMs) {}

    /** O motivo da recusa por ordem de prioridade; vazio quando da para entrar. */
    public static String motivo(Entrada e) {
        // Order matters because the first failing check is the one reported. The wait comes last,
        // so it is shown only when everything else would pass.
        if (!e.razaoDisponivel()) return MOTIVO_INDISPONIVEL;
        if (!e.salaAberta()) return MOTIVO_FECHADA;
        if (!e.almaDoDono()) return MOTIVO_ALMA;
        if (e.estrelaPedida() != e.estrelaCotada()) return MOTIVO_MUDOU;
        if (!e.provaPrecisa()) return MOTIVO_NAO_PRECISA;
        if (e.provaFeita()) return MOTIVO_FEITA;
        if (!e.temVilao()) return MOTIVO_SEM_VILAO;
        if (e.esperaMs() > 0) return MOTIVO_ESPERA;
        return "";
    }
}

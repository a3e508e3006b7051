/*
 * Builds the Sintonia panel JSON from a state, race and config. montar walks every Selo and its
 * three lessons, asking Progressao for each lesson's situation and reading the stored counts. It
 * then adds the prova, the next missing step, the lineage block and the guia block. The proxima
 * key comes out of that walk: the first playable lesson in Selo order and then grade order, else
 * the prova if playable, else empty.
 */
package com.dragonminez.champions.sintonia.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.function.IntPredicate;

/** Monta, em funcoes puras, o painel de Sintonia. */
public final class AbaDados {

    private AbaDados() {}

    /** Monta o JSON do painel com selos, licoes, prova, falta, linhagem e guia. */
    public static JsonObject montar(SintoniaEstado st, String raca, SintoniaConfig cfg,
                                    IntPredicate permiteSelo, boolean rito,
                                    Set<Selo> bonus, int ramo, String emLicao, long agoraMs) {
        JsonObject root = new JsonObject();
        root.addProperty("ativo", cfg.ativo);
        // A null race is written as an empty string, so this property is always a string.
        root.addProperty("raca", raca == null ? "" : raca);
        root.addProperty("pontosPorMarca", cfg.dominio.pontosPorMarca);
        // Filled only while still empty, so earlier Selos and lower grades take precedence over
        // later playable ones.
        String proxima = "";

        JsonArray selos = new JsonArray();
        for (Selo s : Selo.values()) {
            JsonObject jg = new JsonObject();
            jg.addProperty("id", s.id);
            jg.addProperty("grau", st.grau(s, raca));
            jg.addProperty("marcas", st.marcas(s, cfg));
            // Points are rounded to one decimal; for example, 12.34 becomes 123.4, rounds to 123,
            // and is sent as 12.3.
            jg.addProperty("pontos", Math.round(st.pontos(s) * 10.0) / 10.0);
            jg.addProperty("teto", Progressao.tetoBarra(st, s, raca, cfg));
            jg.addProperty("bonus", bonus != null && bonus.contains(s));

            JsonArray lic = new JsonArray();
            // Each Selo has lessons of grade 1 to 3, whose ids come from Progressao.idLicao.
            for (int n = 1; n <= 3; n++) {
                String id = Progressao.idLicao(s, n);
                Progressao.Situacao sit = Progressao.licao(st, s, n, raca, permiteSelo, cfg, agoraMs);
                // No count exists for a lesson never attempted, and then every count field below
                // reports 0.
                SintoniaEstado.Contagem c = st.licoes.get(id);
                JsonObject jl = new JsonObject();
                jl.addProperty("id", id);
                jl.addProperty("grau", n);
                jl.addProperty("estado", sit.estado().name());
                jl.addProperty("numero", sit.numero());
                // Milliseconds are rounded up to whole seconds: 0 gives 0, 1 gives 1, 1000 gives 1
                // and 1001 gives 2.
                jl.addProperty("esperaS", (sit.esperaMs() + 999L) / 1000L);
                jl.addProperty("tentativas", c == null ? 0 : c.tentativas);
                jl.addProperty("falhas", c == null ? 0 : c.falhas);
                jl.addProperty("vitorias", c == null ? 0 : c.vitorias);
                // The help fraction derived from the failure count is sent as a whole percentage;
                // for example, 0.25 becomes 25.
                jl.addProperty("ajuda", Math.round(Progressao.ajuda(c == null ? 0 : c.falhas, cfg) * 100.0));
                // parâmetros da lição, quando configurados
                SintoniaConfig.LicaoNumeros num = cfg.licao(id);
                // The regra object is attached only when the config has numbers for this lesson
                // id; otherwise the lesson has no regra key.
                if (num != null) {
                    JsonObject jp = new JsonObject();
                    jp.addProperty("duracaoS", num.duracaoS);
                    jp.addProperty("meta", num.meta);
                    jp.addProperty("metaB", num.metaB);
                    jp.addProperty("limite", num.limite);
                    jp.addProperty("limiteB", num.limiteB);
                    jp.addProperty("janelaMs", num.janelaMs);
                    jp.addProperty("intervaloS", num.intervaloS);
                    jl.add("regra", jp);
                }
                lic.add(jl);
                if (proxima.isEmpty() && sit.jogavel()) proxima = id;
            }
            jg.add("licoes", lic);
            selos.add(jg);
        }
        root.add("selos", selos);

        // The prova is evaluated after all lessons, and its wait is rounded up to seconds in the
        // same way.
        Progressao.Situacao prova = Progressao.prova(st, raca, cfg, agoraMs);
        JsonObject jp = new JsonObject();
        jp.addProperty("estado", prova.estado().name());
        jp.addProperty("esperaS", (prova.esperaMs() + 999L) / 1000L);
        jp.addProperty("tentativas", st.prova.tentativas);
        jp.addProperty("falhas", st.prova.falhas);
        jp.addProperty("vencida", st.prova.vencida);
        jp.addProperty("seladas", st.prova.seladasNaVitoria);
        root.add("prova", jp);
        // The prova becomes proxima only when no lesson was playable.
        if (proxima.isEmpty() && prova.jogavel()) proxima = "prova";

        // A null selo in the falta is written as an empty string.
        Progressao.Falta falta = Progressao.proximaFalta(st, raca, rito, cfg);
        JsonObject jf = new JsonObject();
        jf.addProperty("tipo", falta.tipo().name());
        jf.addProperty("selo", falta.selo() == null ? "" : falta.selo().id);
        jf.addProperty("numero", falta.numero());
        root.add("falta", jf);
        root.addProperty("proxima", proxima);

        JsonObject jb = new JsonObject();
        jb.addProperty("ramo", ramo);
        JsonArray selados = new JsonArray();
        // The lineage lists the bonus set in its own iteration order, and a null set gives an
        // empty array, matching the per-Selo bonus flags above.
        if (bonus != null) for (Selo s : bonus) selados.add(s.id);
        jb.add("selos", selados);
        // The lineage bonus fraction is sent as a percentage; for example, 0.15 becomes 15.
        jb.addProperty("bonus", Math.round(cfg.linhagem.bonus * 100.0));
        root.add("linhagem", jb);

        root.addProperty("rito", rito);
        root.addProperty("emLicao", emLicao == null ? "" : emLicao);

        root.add("guia", guia(cfg));
        return root;
    }

    /** Valores de configuração exibidos no guia do painel. */
    static JsonObject guia(SintoniaConfig cfg) {
        JsonObject g = new JsonObject();
        g.addProperty("esperaLicaoS", cfg.licoes.esperaFalhaS);
        g.addProperty("esperaProvaS", cfg.prova.esperaFalhaS);
        g.addProperty("primeiraSemEspera", cfg.guia.primeiraFalhaSemEspera);
        g.addProperty("primeiraSemEsperaProva", cfg.guia.primeiraFalhaSemEsperaProva);
        g.addProperty("semAcaoNaoConta", cfg.guia.semAcaoNaoConta);
        g.addProperty("ensaio", cfg.guia.ensaio);
        g.addProperty("ajudaAposFalhas", cfg.licoes.ajudaAposFalhas);
        g.addProperty("conterLiberacao", cfg.dominio.conterLiberacaoMax);
        g.addProperty("preparoLicaoMs", cfg.licoes.preparoMs);
        g.addProperty("preparoProvaMs", cfg.prova.preparoMs);
        g.addProperty("m1Defesas", cfg.prova.m1Defesas);
        g.addProperty("m1TempoS", cfg.prova.m1TempoMaxS);
        g.addProperty("m2Quebras", cfg.prova.m2Quebras);
        g.addProperty("m2TempoS", cfg.prova.m2TempoMaxS);
        g.addProperty("m3SustentarS", cfg.prova.m3SustentarS);
        g.addProperty("m3TempoS", cfg.prova.m3TempoMaxS);
        g.addProperty("rachaduras", cfg.prova.rachadurasToleradas);
        return g;
    }
}

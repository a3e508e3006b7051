/*
 * Checks the loaded realidades content against a fixed table and fixed name sets, and returns
 * every mismatch as a readable message instead of stopping at the first one. validar is the single
 * entry point. It first takes the problems already reported by the jar and by chefes. It then
 * compares each realidade with TABELA and rebuilds each route's expected order from the table
 * positions. After that it checks errantes, the fields of each realidade, the force ladder across
 * routes, the archive and Bulma's lines, and last the parity of language keys. The helpers sala,
 * divergente, chefe and lang all append to the same list. A Fontes field left null (or an empty
 * lang map) skips the check that depends on it.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ConteudoValidador {

    /** Tabela oficial (§3.2): id → {rota, posição, cenário, chefe, regra}. */
    public static final Map<String, String[]> TABELA = new LinkedHashMap<>();
    static {
        t("red_ribbon", "maquina", "1", "cidade_fabrica", "dv_general_red", "linha_montagem");
        t("big_gete", "maquina", "2", "entranhas_gete", "dv_nucleo_cooler", "regeneracao_metalica");
        t("androides", "maquina", "3", "oeste_ruinas", "dv_17_18", "sede_ki");
        t("colmeia_cell", "maquina", "4", "colmeia", "dv_cell_super", "multiplicacao_celular");
        t("final_maquina", "maquina", "5", "maquina_roubada", "dv_cell_ladrao", "salto_tempo");
        t("rei_piccolo", "magia", "1", "capital_conquistada", "dv_rei_piccolo", "lei_rei");
        t("zona_mortal", "magia", "2", "vale_nevoa", "dv_garlic", "buraco_zona_mortal");
        t("hirudegarn", "magia", "3", "templo_chamas", "dv_hirudegarn", "despertar_tita");
        t("babidi", "magia", "4", "cidade_goma", "dv_dabura", "feitico_babidi");
        t("final_magia", "magia", "5", "dentro_boo", "dv_boo", "absorvidos");
        t("planeta_vegeta", "poder", "1", "lua_conquista", "dv_vegeta_oozaru", "gravidade_x10");
        t("imperio_freeza", "poder", "2", "cupulas_imperio", "dv_ginyu", "alarme_rastreador");
        t("broly", "poder", "3", "planeta_pedacos", "dv_broly", "ki_transbordante");
        t("dragoes_malignos", "poder", "4", "terra_envenenada", "dv_omega", "esferas_corrompidas");
        t("final_poder", "poder", "5", "sistema_apagado", "dv_bills", "apagamento");
        // Position 5 on route "verdadeiro" gives this row the type "verdadeiro" rather than
        // "final", because the route test in validar comes before the position-5 test.
        t("nexo_negro", "verdadeiro", "5", "lab_realidade9", "dv_anomalia", "tres_faces");
        // An empty route with position "0" marks an Errante. These rows get the type "errante",
        // and no route's expected order includes them.
        t("errante_slug", "", "0", "planicie_nave", "dv_slug", "terra_sem_sol");
        t("errante_bojack", "", "0", "ringue_mar", "dv_bojack", "fora_ringue");
        t("errante_gomah", "", "0", "sala_gigante", "dv_gomah", "miniatura");
    }

    /**
     * Stores the five strings in the order that validar's e[0]..e[4] indexing expects. Reusing an
     * id would replace the earlier row.
     */
    private static void t(String id, String rota, String pos, String cenario, String chefe, String regra) {
        TABELA.put(id, new String[]{rota, pos, cenario, chefe, regra});
    }

    /**
     * Every realidade's regra must be in this set, whether or not it matches its table row. Set.of
     * rejects duplicate elements when the class loads.
     */
    public static final Set<String> REGRAS = Set.of(
        "linha_montagem", "regeneracao_metalica", "sede_ki", "multiplicacao_celular",
        "salto_tempo", "lei_rei", "buraco_zona_mortal", "despertar_tita", "feitico_babidi",
        "absorvidos", "gravidade_x10", "alarme_rastreador", "ki_transbordante",
        "esferas_corrompidas", "apagamento", "tres_faces", "terra_sem_sol",
        "fora_ringue", "miniatura");

    /**
     * Holds one more name than TABELA uses ("lab_nexo"), so this membership check alone accepts
     * that cenário; the table comparison is separate.
     */
    public static final Set<String> CENARIOS = Set.of(
        "lab_nexo", "cidade_fabrica", "entranhas_gete", "oeste_ruinas", "colmeia",
        "maquina_roubada", "capital_conquistada", "vale_nevoa", "templo_chamas", "cidade_goma",
        "dentro_boo", "lua_conquista", "cupulas_imperio", "planeta_pedacos", "terra_envenenada",
        "sistema_apagado", "lab_realidade9", "planicie_nave", "ringue_mar", "sala_gigante");

    /** Fontes externas que o validador consulta. */
    public static final class Fontes {
        /** Idiomas: código → chaves. Vazio = pula a checagem de paridade. */
        public Map<String, Set<String>> lang = Map.of();
        /** Existe o recurso nesse caminho? */
        public Predicate<String> recurso;
        /** Existe a entidade? */
        public Predicate<String> entidade;
        /** Existe o clipe? */
        public Predicate<String> clipe;
        /** Golpes de ki reconhecidos. null = pula a checagem. */
        public Set<String> golpesKi;
        /** Regras do regras.json do rl2b. null = pula. */
        public Set<String> regrasRl2b;
        /** Ids de Errante citados no rotacao.json. */
        public List<String> errantesRotacao = List.of("errante_bojack", "errante_slug", "errante_gomah");
    }

    /**
     * Order matters: the first language present becomes the reference set in lang, which the
     * parity message calls pt_br.
     */
    public static final List<String> IDIOMAS = List.of("pt_br", "en_us", "es_es", "fr_fr");
    /**
     * Shared prefix for divergente names, chefe lines and language keys. It also decides which
     * JSON strings coletar counts as used keys.
     */
    public static final String PREFIXO = "realidades.lore.";

    private ConteudoValidador() {}

    /**
     * Returns an empty list when everything passes. The jar's and chefes' own problems come first,
     * then this method's checks in a fixed order.
     */
    public static List<String> validar(RealidadesConteudoJar jar, ConteudoChefes chefes, Fontes fontes) {
        List<String> p = new ArrayList<>();
        p.addAll(jar.problemas());
        p.addAll(chefes.problemas());

        // Compares key sets without regard to order. An id missing from the jar is reported here
        // and then skipped in the loop below, through the null check.
        if (!jar.todas().keySet().equals(TABELA.keySet()))
            p.add("ids: " + jar.todas().keySet() + " != §3.2 " + TABELA.keySet());

        /* Cada realidade contra a tabela (§3.2). */
        for (Map.Entry<String, String[]> esperada : TABELA.entrySet()) {
            ConteudoModelo.Realidade r = jar.realidade(esperada.getKey());
            if (r == null) continue;
            String[] e = esperada.getValue();
            if (!r.rota().equals(e[0])) p.add(r.id() + ": rota " + r.rota() + " != " + e[0]);
            // The table keeps positions as strings, so they are parsed before being compared with
            // the model's int.
            if (r.posicao() != Integer.parseInt(e[1])) p.add(r.id() + ": posição " + r.posicao() + " != " + e[1]);
            if (!r.cenario().equals(e[2])) p.add(r.id() + ": cenário " + r.cenario() + " != " + e[2]);
            if (!r.chefe().id().equals(e[3])) p.add(r.id() + ": chefe " + r.chefe().id() + " != " + e[3]);
            if (!r.regra().equals(e[4])) p.add(r.id() + ": regra " + r.regra() + " != " + e[4]);

            // Derives the expected type. For example, broly ("poder","3") gives "realidade",
            // final_magia ("magia","5") gives "final", nexo_negro gives "verdadeiro", and
            // errante_slug (position "0") gives "errante".
            String tipoEsperado = e[1].equals("0") ? "errante"
                : e[0].equals("verdadeiro") ? "verdadeiro" : e[1].equals("5") ? "final" : "realidade";
            if (!r.tipo().equals(tipoEsperado)) p.add(r.id() + ": tipo " + r.tipo() + " != " + tipoEsperado);
            // A realidade's file name must equal its id.
            if (!r.arquivo().equals(r.id())) p.add(r.id() + ": arquivo " + r.arquivo());
        }

        /* Rotas: ordem pela posição, final de rota e força. */
        for (String g : List.of("maquina", "magia", "poder", "verdadeiro")) {
            var rota = jar.rota(g);
            if (rota == null) { p.add("rota ausente " + g); continue; }
            List<String> poSequencia = new ArrayList<>();
            // Builds the expected order by scanning positions 1 to 4 for this route. For example,
            // maquina gives [red_ribbon, big_gete, androides, colmeia_cell]. For verdadeiro no row
            // has positions 1 to 4, so the expected order is empty.
            for (int pos = 1; pos <= 4; pos++)
                for (Map.Entry<String, String[]> e : TABELA.entrySet())
                    if (e.getValue()[0].equals(g) && e.getValue()[1].equals(String.valueOf(pos)))
                        poSequencia.add(e.getKey());
            if (!rota.ordem().equals(poSequencia)) p.add(g + ": ordem " + rota.ordem() + " != " + poSequencia);
            // Expected final: "final_" plus the route name, except that verdadeiro ends on
            // nexo_negro.
            String fimEsperado = g.equals("verdadeiro") ? "nexo_negro" : "final_" + g;
            if (!rota.fim().equals(fimEsperado)) p.add(g + ": final " + rota.fim());
            // The three regular routes need one force value per position 1 to 5; verdadeiro needs
            // exactly two.
            if (!g.equals("verdadeiro") && rota.forca().length != 5) p.add(g + ": forca precisa de 5 valores");
            if (g.equals("verdadeiro") && rota.forca().length != 2) p.add(g + ": forca precisa de 2 valores");
            if (!g.equals("verdadeiro") && rota.ordem().size() != 4) p.add(g + ": rota sem 4 realidades");
        }

        /*
         * Errantes: tipo errante, posição 0, fora de qualquer rota e com s1/s2
         * para entrar no lugar de uma realidade.
         */
        List<String> errantes = jar.errantes();
        // Both sides become sets, so the order and repeats in jar.errantes() don't affect this
        // comparison.
        if (!new HashSet<>(errantes).equals(Set.of("errante_slug", "errante_bojack", "errante_gomah")))
            p.add("errantes " + errantes);

        // Only containment is checked: rotacao.json may name fewer errantes, but not one the jar
        // lacks. A null list skips the check.
        if (fontes.errantesRotacao != null
                && !new HashSet<>(errantes).containsAll(fontes.errantesRotacao))
            p.add("rotacao.json cita Errante desconhecida " + fontes.errantesRotacao);

        for (String id : errantes) {
            ConteudoModelo.Realidade r = jar.realidade(id);
            if (r == null) continue;

            // Reports one combined message when the errante flag, position 0 or the position-force
            // flag is wrong.
            if (!r.errante() || r.posicao() != 0 || !r.forcaDaPosicao())
                p.add(id + ": Errante precisa de tipo errante, posição 0 e força da posição");

            // An Errante must not appear in any route's order or as its final.
            for (var rt : jar.rotas().values())
                if (rt.ordem().contains(id) || rt.fim().equals(id))
                    p.add(id + ": Errante fixa na rota " + rt.id());

            if (r.s1() == null || r.s2() == null)
                p.add(id + ": Errante entra no lugar de uma realidade (precisa de s1 e s2)");
        }

        /* Realidades. */
        for (ConteudoModelo.Realidade r : jar.todas().values()) {
            // Checked for every realidade, errantes included, independently of the table
            // comparison above.
            if (!REGRAS.contains(r.regra()))
                p.add(r.id() + ": regra fora do §3.3 " + r.regra());

            /* A regra declarada precisa existir no regras.json do rl2b. */
            if (fontes.regrasRl2b != null && !fontes.regrasRl2b.contains(r.regra()))
                p.add(r.id() + ": regra sem entrada no regras.json do rl2b " + r.regra());

            // Membership in CENARIOS only; the exact cenário per id was already checked against
            // TABELA.
            if (!CENARIOS.contains(r.cenario()))
                p.add(r.id() + ": cenário fora do §10.1 " + r.cenario());

            // Builds the jar path from the cenário, e.g. "colmeia" gives
            // "/data/dragonminez/realidades/mapa/colmeia/MARKERS.json".
            if (fontes.recurso != null
                    && !fontes.recurso.test("/data/dragonminez/realidades/mapa/" + r.cenario() + "/MARKERS.json"))
                p.add(r.id() + ": sem MARKERS do cenário " + r.cenario());

            // Needs at least 2 entry lines and at least 1 victory line.
            if (r.falasEntrada().size() < 2 || r.falasVitoria().isEmpty())
                p.add(r.id() + ": falas da Bulma (entrada ≥ 2, vitória ≥ 1)");

            // The portrait path is derived from the chefe id, e.g. dv_broly must use
            // "dmz_realidades:textures/retratos/dv_broly.png".
            if (!r.retrato().equals("dmz_realidades:textures/retratos/" + r.chefe().id() + ".png"))
                p.add(r.id() + ": retrato " + r.retrato());

            // Expected music depends on type and route. For example, broly (realidade, poder)
            // needs "dragonminez:realidades.rota_poder". Any other type, such as errante, expects
            // an empty string.
            String musicaEsperada = switch (r.tipo()) {
                case "realidade" -> "dragonminez:realidades.rota_" + r.rota();
                case "final" -> "dragonminez:realidades.final_" + r.rota();
                case "verdadeiro" -> "dragonminez:realidades.verdadeiro";
                default -> "";
            };
            if (!r.musica().equals(musicaEsperada))
                p.add(r.id() + ": música " + r.musica() + " != " + musicaEsperada);

            // Catches both a missing and an empty ambiente.
            if (r.ambiente() == null || r.ambiente().size() == 0) p.add(r.id() + ": sem ambiente");

            // Route finals must have neither s1 nor s2. All other realidades need both, plus at
            // least one Divergente. Divergentes are still checked for every realidade below.
            if (r.finalDeRota()) {
                if (r.s1() != null || r.s2() != null) p.add(r.id() + ": final é cartão → chefe (sem s1/s2)");
            } else {
                if (r.s1() == null || r.s2() == null) p.add(r.id() + ": sem s1/s2");
                else { sala(p, r, "s1", r.s1()); sala(p, r, "s2", r.s2()); }
                if (r.divergentes().isEmpty()) p.add(r.id() + ": sem Divergentes");
            }
            for (ConteudoModelo.Divergente d : r.divergentes()) divergente(p, r, d, fontes);

            // This regra needs at least one Divergente flagged metal.
            if (r.regra().equals("regeneracao_metalica")
                    && r.divergentes().stream().noneMatch(ConteudoModelo.Divergente::metal))
                p.add(r.id() + ": Regeneração Metálica sem Divergente metal");

            // Errantes are left out of the force checks; the block above requires them to use the
            // position's force instead.
            if (!r.errante()) {
                // The negated range form also reports NaN, which fails both comparisons.
                if (!(r.forcaChefe() > 0 && r.forcaChefe() <= 10))
                    p.add(r.id() + ": força do chefe " + r.forcaChefe());
                if (!r.finalDeRota() && !(r.forcaSalas() > 0 && r.forcaSalas() <= 10))
                    p.add(r.id() + ": força das salas " + r.forcaSalas());

                /* Força do chefe tem que bater com a tabela de força da rota. */
                var curva = jar.rota(r.rota());
                // Expected chefe force: verdadeiro takes forca[1]; others take forca[posicao-1],
                // capped at the last index. For example, broly (position 3) reads the poder
                // route's forca[2], and a final (position 5) reads forca[4].
                if (curva != null && curva.forca().length >= 2) {
                    double esperada = r.verdadeiro()
                        ? curva.forca()[1]
                        : curva.forca()[Math.min(curva.forca().length - 1, r.posicao() - 1)];
                    // Doubles are compared with a 1e-9 tolerance rather than exact equality.
                    if (Math.abs(esperada - r.forcaChefe()) > 1e-9)
                        p.add(r.id() + ": força do chefe " + r.forcaChefe() + " != tabela da rota " + esperada);
                }
            }

            // Runs for every realidade, errantes included.
            chefe(p, r, r.chefe(), chefes, fontes);
        }

        /* Escada de força: Máquina < Magia < Poder posição a posição, e
           dentro de cada rota não cai da posição 1 ao final. */
        var maq = jar.rota("maquina");
        var mag = jar.rota("magia");
        var pod = jar.rota("poder");
        var vrd = jar.rota("verdadeiro");
        // The ladder is checked only when all three regular routes exist with 5 values each.
        // Length problems were already reported in the route loop.
        if (maq != null && mag != null && pod != null
                && maq.forca().length == 5 && mag.forca().length == 5 && pod.forca().length == 5) {
            for (int i = 0; i < 5; i++) {
                // Strict at each position, e.g. 1.0 < 1.5 < 2.0 passes, but equal values fail.
                if (!(maq.forca()[i] < mag.forca()[i] && mag.forca()[i] < pod.forca()[i]))
                    p.add("força: posição " + (i + 1) + " precisa de Máquina < Magia < Poder");
                // Within a route, force may stay level but must not drop, e.g. 2.0 then 2.0
                // passes, while 2.0 then 1.8 fails.
                if (i > 0 && (maq.forca()[i] < maq.forca()[i - 1] || mag.forca()[i] < mag.forca()[i - 1]
                        || pod.forca()[i] < pod.forca()[i - 1]))
                    p.add("força: cai dentro da rota na posição " + (i + 1));
            }
            // Requires no overlap between routes: the Máquina final must be below the first Magia
            // position.
            if (!(maq.forca()[4] < mag.forca()[0]))
                p.add("força: o final da Máquina devia ficar abaixo do começo da Magia");
            // The verdadeiro chefe (forca[1]) must exceed the poder final (forca[4]).
            if (vrd != null && vrd.forca().length == 2 && !(vrd.forca()[1] > pod.forca()[4]))
                p.add("força: A Anomalia precisa ser a mais forte");
        }

        /* Arquivo. */
        Set<String> ids = new HashSet<>();
        for (ConteudoModelo.Registro reg : jar.arquivo()) {
            // Set.add returning false means the archive id was already seen.
            if (!ids.add(reg.id())) p.add("arquivo: id repetido " + reg.id());
            // Each unlock kind needs different data; any kind not listed is reported.
            switch (reg.desbloqueio()) {
                case "realidade" -> { if (jar.realidade(reg.ref()) == null) p.add("arquivo " + reg.id() + ": ref " + reg.ref()); }
                // Only the three regular routes are accepted here; "verdadeiro" is not.
                case "final" -> { if (!Set.of("maquina", "magia", "poder").contains(reg.ref())) p.add("arquivo " + reg.id() + ": rota " + reg.ref()); }
                // Counting unlocks need a threshold n of at least 1.
                case "vitorias", "finais" -> { if (reg.n() < 1) p.add("arquivo " + reg.id() + ": n"); }
                case "sempre", "verdadeiro" -> {}
                default -> p.add("arquivo " + reg.id() + ": desbloqueio " + reg.desbloqueio());
            }
        }
        // Every realidade id also needs an archive record with the same id.
        for (String id : jar.todas().keySet())
            if (!ids.contains(id)) p.add("arquivo sem registro de " + id);

        // Each of these five events in rotas.json must have at least one Bulma line.
        for (String ev : List.of("primeira", "descoberta", "retorno", "verdadeiroLiberado", "depois"))
            if (jar.bulma(ev).isEmpty()) p.add("rotas.json: falas da Bulma " + ev);

        // Language checks run last; they read the jar, the chefes and the archive again.
        lang(p, jar, chefes, fontes);
        return p;
    }

    /**
     * Checks one side (lado is "s1" or "s2") of a non-final realidade. Problems are prefixed
     * "id/lado".
     */
    private static void sala(List<String> p, ConteudoModelo.Realidade r, String lado, ConteudoModelo.Sala sala) {
        if (sala.tipos().isEmpty()) p.add(r.id() + "/" + lado + ": sem tipos");
        // Every type must be one of five fixed names; an empty list is reported separately above.
        for (String tipo : sala.tipos())
            if (!Set.of("confronto", "cerco", "cacada", "encruzilhada", "cofre").contains(tipo))
                p.add(r.id() + "/" + lado + ": tipo " + tipo);

        if (sala.levas().isEmpty()) p.add(r.id() + "/" + lado + ": sem levas");
        // max holds the largest leva count. For example, levas of 8 and 14 give max 14, which
        // yields both "leva com 14" and the ceiling message.
        int max = 0;
        for (ConteudoModelo.Leva leva : sala.levas()) {
            // Each leva must name a Divergente declared in the same realidade.
            if (r.divergente(leva.divergente()) == null)
                p.add(r.id() + "/" + lado + ": leva de " + leva.divergente() + " (não está em divergentes)");
            if (leva.n() < 1 || leva.n() > 12)
                p.add(r.id() + "/" + lado + ": leva com " + leva.n());
            max = Math.max(max, leva.n());
        }
        /* Teto de 12 inimigos por leva com TPS baixo. */
        if (max > 12) p.add(r.id() + "/" + lado + ": leva passa do teto de inimigos com TPS baixo (12)");

        // alvo and elite are optional, but when not empty they must name a declared Divergente.
        if (!sala.alvo().isEmpty() && r.divergente(sala.alvo()) == null)
            p.add(r.id() + "/" + lado + ": alvo " + sala.alvo());
        if (!sala.elite().isEmpty() && r.divergente(sala.elite()) == null)
            p.add(r.id() + "/" + lado + ": elite " + sala.elite());
        // A Caçada needs an alvo and an Encruzilhada needs an elite, whatever other types the sala
        // lists.
        if (sala.tipos().contains("cacada") && sala.alvo().isEmpty())
            p.add(r.id() + "/" + lado + ": Caçada sem alvo");
        if (sala.tipos().contains("encruzilhada") && sala.elite().isEmpty())
            p.add(r.id() + "/" + lado + ": Encruzilhada sem elite da porta instável");
    }

    private static void divergente(List<String> p, ConteudoModelo.Realidade r,
                                   ConteudoModelo.Divergente d, Fontes f) {
        // Problems from this helper are prefixed "realidade/divergente: ".
        String onde = r.id() + "/" + d.id() + ": ";
        if (!d.id().startsWith("dv_")) p.add(onde + "id sem dv_");
        // The name must be the key PREFIXO + "divergente." + id, e.g.
        // "realidades.lore.divergente.dv_x".
        if (!d.nome().equals(PREFIXO + "divergente." + d.id()))
            p.add(onde + "nome " + d.nome());

        /* Seis multiplicadores, todos no intervalo (0, 5]. */
        for (double mult : new double[]{d.bp(), d.vida(), d.danoKi(), d.vel(), d.danoCorpo(), d.defesa()})
            if (!(mult > 0 && mult <= 5.0)) p.add(onde + "multiplicador fora de (0, 5]: " + mult);
        // ai must be 1, 2 or 3.
        if (d.ai() < 1 || d.ai() > 3) p.add(onde + "ai " + d.ai());

        /* Golpes de Ki: "padrao" ou golpes conhecidos ("id" ou "id:param", separados por vírgula). */
        if (f.golpesKi != null && !d.golpesKi().equals("padrao")) {
            // Splits on commas and keeps the part before any colon. For example, "a:2, b" checks
            // "a" and "b". An empty string yields one empty name, which is checked too.
            for (String golpe : d.golpesKi().split(",")) {
                String nome = golpe.trim().split(":")[0];
                if (!f.golpesKi.contains(nome))
                    p.add(onde + "golpe de ki desconhecido " + nome);
            }
        }

        // Collects the model and texture of the base Divergente and of each variante, then tests
        // each one through caminho.
        if (f.recurso != null) {
            List<String[]> recursos = new ArrayList<>();
            recursos.add(new String[]{d.modelo(), d.textura()});
            for (ConteudoModelo.Variante v : d.variantes())
                recursos.add(new String[]{v.modelo(), v.textura()});
            for (String[] par : recursos)
                for (String rec : par)
                    if (!f.recurso.test(caminho(rec)))
                        p.add(onde + "recurso não existe " + rec);
        }
    }

    /**
     * Checks the chefe entry and its encounter definition, which is looked up in cj by the
     * bossfight id.
     */
    private static void chefe(List<String> p, ConteudoModelo.Realidade r, ConteudoModelo.Chefe c,
                              ConteudoChefes cj, Fontes f) {
        String onde = r.id() + "/chefe " + c.id() + ": ";
        // The bossfight id must be "realidades_" plus the chefe id minus its first three
        // characters, e.g. dv_broly gives "realidades_broly".
        if (!c.bossfight().equals("realidades_" + c.id().substring(3)))
            p.add(onde + "bossfight " + c.bossfight());
        // vida must be positive and porJogador non-negative; the negated forms also catch NaN.
        if (!(c.vida() > 0) || !(c.porJogador() >= 0)) p.add(onde + "vida/escala");
        // Target time must be between 30 and 600 inclusive.
        if (c.tempoAlvoS() < 30 || c.tempoAlvoS() > 600) p.add(onde + "tempo-alvo " + c.tempoAlvoS());

        /* Corpo e acompanhantes precisam existir como entidade. */
        if (f.entidade != null) {
            if (!f.entidade.test(c.corpo())) p.add(onde + "corpo não existe " + c.corpo());
            for (String acompanhante : c.acompanhantes())
                if (!f.entidade.test(acompanhante)) p.add(onde + "acompanhante não existe " + acompanhante);
        }

        BossFightDef def = cj.def(c.bossfight());
        // Without a definition, the remaining checks have nothing to read, so the method returns
        // here.
        if (def == null) { p.add(onde + "encontro ausente " + c.bossfight()); return; }

        // Only the definition's problems that ConteudoChefes.problemaEsperado does not accept are
        // reported.
        for (String prob : def.problemas())
            if (!ConteudoChefes.problemaEsperado(prob)) p.add(onde + "encontro: " + prob);
        if (def.publico != null) p.add(onde + "encontro do modo não leva bloco publico");
        if (!def.nome.equals(c.nome())) p.add(onde + "nome do encontro " + def.nome + " != " + c.nome());

        /* 1–4 fases; toda fase menos a última precisa de virada por vida. */
        if (def.fases.isEmpty() || def.fases.size() > 4)
            p.add(onde + "fases " + def.fases.size());
        for (int i = 0; i < def.fases.size(); i++) {
            BossFightDef.Fase fase = def.fases.get(i);
            // Every phase except the last needs an apice whose gatilho is "vida". Writing
            // "vida".equals(...) keeps a null gatilho from throwing.
            if (i < def.fases.size() - 1
                    && (fase.apice() == null || !"vida".equals(fase.apice().gatilho())))
                p.add(onde + "fase " + fase.id() + " sem virada por vida");
            if (f.entidade != null)
                for (String ent : fase.entidades())
                    if (!f.entidade.test(ent)) p.add(onde + "fase " + fase.id() + " entidade " + ent);
            if (fase.golpes().isEmpty()) p.add(onde + "fase " + fase.id() + " sem golpes");
        }
        /* A 1ª fase precisa aceitar o corpo do chefe. */
        if (!def.fases.isEmpty() && !def.fases.get(0).aceita(c.corpo()))
            p.add(onde + "a 1ª fase não aceita o corpo " + c.corpo());

        /* Pelo menos 1 golpe novo (com "nome"); dano em [0, 2.5]; clipes precisam existir. */
        int golpesNovos = 0;
        // The raw JSON is read so that a golpe counts as new only if its object carries a "nome"
        // field. When there is no raw JSON, none count, and the message at the end follows.
        JsonObject jsonCru = cj.json(c.bossfight());
        for (BossFightDef.Golpe g : def.golpes.values()) {
            JsonObject bruto = jsonCru == null ? null
                    : jsonCru.getAsJsonObject("golpes").getAsJsonObject(g.id());
            if (bruto != null && bruto.has("nome")) golpesNovos++;
            // A missing dano defaults to 1.0. Allowed range is 0 to 2.5 inclusive.
            double dano = g.p().d("dano", 1.0);
            if (dano < 0 || dano > 2.5) p.add(onde + "golpe " + g.id() + " dano " + dano);
            if (f.clipe != null)
                for (String campo : List.of("clipeCarga", "clipeSolta", "clipeQuebra", "clipeFim")) {
                    // Empty clip fields are skipped; only named clips must exist.
                    String clip = g.p().s(campo, "");
                    if (!clip.isEmpty() && !f.clipe.test(clip))
                        p.add(onde + "golpe " + g.id() + " clipe não existe " + clip);
                }
        }
        // Requires at least one golpe with "nome".
        if (golpesNovos < 1) p.add(onde + "precisa de 1–2 golpes novos (com \"nome\")");

        // Each line's text must start with PREFIXO + "chefe." + id + ".fala.", e.g.
        // "realidades.lore.chefe.dv_broly.fala.".
        for (BossFightDef.Fala fala : def.falas.values())
            if (!fala.texto().startsWith(PREFIXO + "chefe." + c.id() + ".fala."))
                p.add(onde + "fala " + fala.id() + " fora do prefixo");
    }

    /** "dmz_realidades:textures/retratos/x.png" → caminho no jar; id simples é minecraft. */
    public static String caminho(String dmzId) {
        // Splits at the first colon. For example, "dmz_realidades:textures/retratos/x.png" gives
        // "/assets/dmz_realidades/textures/retratos/x.png", and "x.png" with no colon gives
        // "/assets/minecraft/x.png".
        int dois = dmzId.indexOf(':');
        if (dois < 0) return "/assets/minecraft/" + dmzId;
        return "/assets/" + dmzId.substring(0, dois) + "/" + dmzId.substring(dois + 1);
    }

    /** Paridade dos 4 idiomas e chaves usadas pelo conteúdo. */
    private static void lang(List<String> p, RealidadesConteudoJar jar, ConteudoChefes cj, Fontes f) {
        // A null or empty map skips every language check, including the key-usage checks below.
        if (f.lang == null || f.lang.isEmpty()) return;

        // The reference set is the first language found in IDIOMAS order. Missing languages are
        // reported and skipped.
        Set<String> referencia = null;
        for (String codigo : IDIOMAS) {
            Set<String> chaves = f.lang.get(codigo);
            if (chaves == null) { p.add("lang " + codigo + " ausente"); continue; }
            for (String chave : chaves)
                if (!chave.startsWith(PREFIXO)) p.add("lang " + codigo + ": chave fora do prefixo " + chave);
            if (referencia == null) { referencia = chaves; continue; }
            if (!referencia.equals(chaves)) {
                // falta is reference minus this language, and sobra is this language minus
                // reference, e.g. reference {a,b} against {b,c} gives falta [a] and sobra [c].
                Set<String> falta = new HashSet<>(referencia); falta.removeAll(chaves);
                Set<String> sobra = new HashSet<>(chaves); sobra.removeAll(referencia);
                p.add("lang " + codigo + " sem paridade com pt_br: falta " + falta + ", sobra " + sobra);
            }
        }
        // With no language present there is no reference set, so the usage checks are skipped.
        if (referencia == null) return;

        /* Tudo que é referenciado pelo conteúdo tem texto, e tudo que tem texto
           é referenciado. */
        Set<String> usadas = new HashSet<>();
        // Each realidade's raw JSON is parsed again and walked for strings starting with PREFIXO.
        for (String id : jar.todas().keySet()) coletar(JsonParser.parseString(jar.json(id)), usadas);
        JsonObject rotas = jar.rotasJson();
        if (rotas != null) coletar(rotas, usadas);
        // Archive titles and texts are added as keys directly, without the prefix filter.
        for (ConteudoModelo.Registro r : jar.arquivo()) { usadas.add(r.titulo()); usadas.add(r.texto()); }
        for (String id : cj.ids()) {
            JsonObject doc = cj.json(id);
            if (doc != null) coletar(doc, usadas);
        }
        // Checks both directions: every used key must have text, and every key with text must be
        // used.
        for (String chave : usadas) if (!referencia.contains(chave)) p.add("chave sem texto: " + chave);
        for (String chave : referencia) if (!usadas.contains(chave)) p.add("chave sem uso: " + chave);
    }

    /**
     * Walks a JSON tree depth-first. Primitives, numbers and booleans included, are read as
     * strings. Only object values are visited, never object keys, and null elements are ignored.
     */
    private static void coletar(JsonElement e, Set<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) {
            String s = e.getAsString();
            if (s.startsWith(PREFIXO)) out.add(s);
        } else if (e.isJsonArray()) {
            for (JsonElement filho : e.getAsJsonArray()) coletar(filho, out);
        } else {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) coletar(entry.getValue(), out);
        }
    }
}

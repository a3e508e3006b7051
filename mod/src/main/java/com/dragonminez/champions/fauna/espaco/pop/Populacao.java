package com.dragonminez.champions.fauna.espaco.pop;

import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.Regiao;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * O colapso: da celula da grade, quais bichos do espaco existem aqui — decisao PURA (sem Minecraft).
 *
 * <p>Com densidade zero numa regiao, a especie simplesmente nao aparece la. A especie so nasce nas
 * suas regioes, e o sorteio depende da celula e da semana, entao o resultado e estavel na semana.
 */
public final class Populacao {

    private Populacao() {}

    /** Nunca nasce COLADO no corpo celeste. */
    public static final double MARGEM_CORPO = 48.0;

    /** Um bicho do espaco numa celula (com corpo 3D e grupo da matilha). */
    public record Vaga(String id, EspecieDef especie, int indice, double x, double y, double z,
                       int grupo, long semente, Regiao regiao) {}

    /** Densidade de uma especie numa regiao: media de bichos na celula (0 = nao vem).
     *  Vinda de config ({@code pop.densidade}). */
    @FunctionalInterface
    public interface Densidade {
        double de(EspecieDef d, Regiao r);
    }

    /** Vagas de todas as especies da grade em UMA celula & semana. */
    public static List<Vaga> vagas(long celula, int semana, long semente,
                                   List<Regioes.Corpo> corpos, Regioes.Faixas faixas,
                                   Densidade densidade) {
        List<Vaga> saida = new ArrayList<>();
        double x0 = Grade.minX(celula), z0 = Grade.minZ(celula);
        for (EspecieDef d : Especies.todas()) {
            // Creatures not on the grid and COLOSSO are never placed here, whatever their density.
            if (!d.daGrade() || d.porte() == Porte.COLOSSO) continue;   // COLOSSO fica de fora
            // A maior media em qualquer das suas regioes.
            double max = 0.0;
            // Negative densities count as 0. The highest density across the species' regions sets
            // how many candidates are drawn.
            for (Regiao r : d.regioes()) max = Math.max(max, Math.max(0.0, densidade.de(d, r)));
            if (max <= 0.0) continue;
            // Um sorteio por celula, semana e especie.
            Grade.Sorteio s = new Grade.Sorteio(
                    Grade.semente(semente, celula, semana) ^ Grade.mistura(64_000L + d.indice()));
            // The whole part is always drawn, and the fraction adds one more by chance. Example:
            // 2.3 gives 2 candidates, or 3 with a 30% chance.
            int candidatos = (int) Math.floor(max) + (s.unidade() < max - Math.floor(max) ? 1 : 0);
            for (int i = 0; i < candidatos; i++) {
                // Every value is drawn before any rejection, in a fixed order. Reordering or
                // adding draws changes every spawn of every week.
                double x = x0 + s.unidade() * 1024.0;
                double z = z0 + s.unidade() * 1024.0;
                double y = s.entre(d.yMin(), d.yMax());
                double fica = s.unidade();                             // teste pela densidade relativa da regiao
                int grupo = s.entre(d.grupoMin(), d.grupoMax());
                long sv = s.proximo();
                Regiao r = Regioes.de(x, y, z, corpos, faixas);
                if (r == null || !d.regioes().contains(r)) continue;   // so nas regioes da especie
                // Keeps a candidate with probability density(region)/max. Example: centelhas with
                // max 3.0 keeps about a third of its candidates in VAZIO (1.0).
                if (fica >= Math.max(0.0, densidade.de(d, r)) / max) continue;  // recusada pela densidade da regiao
                if (Regioes.dentro(x, y, z, corpos, MARGEM_CORPO)) continue;   // nem colada num corpo celeste
                // The id uses the candidate index i, so it does not shift when earlier candidates
                // are rejected.
                saida.add(new Vaga("G:" + Grade.cx(celula) + ":" + Grade.cz(celula)
                        + ":" + semana + ":" + d.id() + ":" + i,
                        d, i, x, y, z, grupo, sv, r));
            }
        }
        return saida;
    }

    /** Densidade padrao (media por celula) de uma especie: 0 nas regioes fora da tabela.
     *  {@code pop.densidade} do config sobrescreve por (especie, regiao). {@code centelhas} sai
     *  menor no VAZIO e maior nas demais regioes dela. */
    public static Map<Regiao, Double> padraoDe(EspecieDef d) {
        Map<Regiao, Double> m = new EnumMap<>(Regiao.class);
        switch (d.id()) {
            // centelhas takes its regions from the species definition, not from a fixed list.
            case "centelhas" -> { for (Regiao r : d.regioes())
                    m.put(r, r == Regiao.VAZIO ? 1.0 : 3.0); }
            case "mo"          -> { m.put(Regiao.ORBITA_TERRA, 1.5); m.put(Regiao.LUA, 1.2); }
            case "carpideira"  -> m.put(Regiao.ORBITA_TERRA, 0.4);
            case "odre"        -> m.put(Regiao.GIGANTES, 0.8);
            case "geodonte"    -> { m.put(Regiao.LUA, 0.5); m.put(Regiao.INTERNOS, 0.5); }
            case "fiandeira"   -> { m.put(Regiao.LUA, 0.5); m.put(Regiao.NAMEK_VEGETA, 0.8); }
            case "talha_cometa"-> { m.put(Regiao.NAMEK_VEGETA, 0.25); m.put(Regiao.INTERNOS, 0.3); }
            case "vidraceiro"  -> { m.put(Regiao.NAMEK_VEGETA, 0.3); m.put(Regiao.COROA_SOL, 0.4);
                    m.put(Regiao.VAZIO, 0.05); }
            default -> { }                                                  // sem densidade padrao
        }
        return m;
    }

    /** A tabela padrao no formato do {@code pop.densidade} (so as especies com densidade padrao). */
    public static JsonObject padraoDensidade() {
        JsonObject j = new JsonObject();
        for (EspecieDef d : Especies.todas()) {
            Map<Regiao, Double> m = padraoDe(d);
            if (m.isEmpty()) continue;
            JsonObject e = new JsonObject();
            m.forEach((r, v) -> e.addProperty(r.id, v));
            j.add(d.id(), e);
        }
        return j;
    }

    /** A {@link Densidade} lida do fau_espaco.json ({@code pop.densidade}), por cima do padrao desta classe. */
    public static Densidade daConfig() {
        // The config is read once here. The returned function keeps using that snapshot until
        // daConfig is called again.
        JsonObject den = FaunaEspacoConfig.objeto("pop", "densidade");
        return (d, r) -> {
            JsonElement e = den.get(d.id());
            if (e != null && e.isJsonObject()) {
                JsonElement v = e.getAsJsonObject().get(r.id);
                // Only numeric values override. A missing or non-numeric entry falls back to the
                // default for that species and region, and 0 turns the pair off.
                if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsDouble();
            }
            Double p = padraoDe(d).get(r);
            return p == null ? 0.0 : p;
        };
    }
}

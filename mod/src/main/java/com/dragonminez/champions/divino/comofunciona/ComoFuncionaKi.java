package com.dragonminez.champions.divino.comofunciona;

import com.google.gson.JsonObject;

import java.util.Map;

/** A fatia de KI das paginas "como funciona": gasto das formas e maestria, com a config do servidor. */
public final class ComoFuncionaKi {

    private ComoFuncionaKi() {}

    /**
     * O gasto fixo (se ligado: valor, piso e teto em %), o gasto percentual, o corte e o fator
     * androide da maestria, a habilidade racial humana, o fator da linhagem, a maestria maxima de
     * cada forma divina, o dreno antigo (-1 sem ele) e o recorde na forma (-1 sem ele).
     */
    public record Dados(boolean usaFixo, double fixo, double fixoPiso, double fixoTeto, double percentual,
                        double corteMaestria, double fatorAndroide, boolean racialHumana, double fatorLinhagem,
                        Map<String, Double> maestrias, boolean mostrarAntigo, double drenoAntigo,
                        long recordeMs, int recordeVezes) {
        public Dados {
            maestrias = maestrias == null ? Map.of() : Map.copyOf(maestrias);
        }

        /** Em JSON, para ir ao cliente. */
        public String json() {
            JsonObject o = new JsonObject();
            o.addProperty("usaFixo", usaFixo);
            o.addProperty("fixo", fixo);
            o.addProperty("fixoPiso", fixoPiso);
            o.addProperty("fixoTeto", fixoTeto);
            o.addProperty("percentual", percentual);
            o.addProperty("corteMaestria", corteMaestria);
            o.addProperty("fatorAndroide", fatorAndroide);
            o.addProperty("racialHumana", racialHumana);
            o.addProperty("fatorLinhagem", fatorLinhagem);
            JsonObject m = new JsonObject();
            maestrias.forEach(m::addProperty);
            o.add("maestrias", m);
            o.addProperty("mostrarAntigo", mostrarAntigo);
            o.addProperty("drenoAntigo", drenoAntigo);
            o.addProperty("recordeMs", recordeMs);
            o.addProperty("recordeVezes", recordeVezes);
            return o.toString();
        }
    }
}

package com.dragonminez.champions.trilhasaga;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Monta o bloco {@code trilha} do JSON de uma bossfight da saga: o estado ligado/desligado, os complementos,
 * o {@code corte} da luta (se houver) e cada música da luta com a curadoria da tabela aplicada por cima do
 * catálogo {@link BossFightDef#musicas}.
 */
public final class TrilhaSagaLutas {
    private TrilhaSagaLutas() {
    }

    /** Sufixo das variantes "cantadas" do catálogo (ex.: {@code "p4__cantada"}). */
    static final String SUFIXO_CANTADA = "__cantada";

    /**
     * Acrescenta o bloco {@code trilha} ao JSON. Não faz nada para lutas fora da saga.
     */
    public static void anexar(JsonObject corpo, BossFightDef def) {
        if (corpo == null || def == null || !eDaSaga(def)) return;
        try { // o bloco é opcional: uma falha aqui não derruba a resposta
            corpo.add("trilha", bloco(def, TrilhaSagaConfig.agora(), TrilhaSagaConfig.ativa()));
        } catch (RuntimeException | LinkageError erro) {
            // segue sem o bloco da trilha
        }
    }

    /**
     * Luta com trilha: missão de uma saga {@code beerus*} ou {@code rof*} e ao menos uma música no catálogo
     * ({@code musicas} ou {@code musicasAntes}).
     */
    static boolean eDaSaga(BossFightDef def) {
        // missao pode ser null: sem o guard, saga() lançaria
        return def.missao != null
                && (def.missao.saga().startsWith("beerus") || eDaRof(def))
                && (!def.musicas.isEmpty() || !def.musicasAntes.isEmpty());
    }

    /** Luta de uma saga {@code rof*}. */
    static boolean eDaRof(BossFightDef def) {
        return def.missao != null && def.missao.saga().startsWith("rof");
    }

    /**
     * O bloco {@code trilha} completo. Ligada: as músicas do catálogo (trocadas pela variante cantada quando a
     * tabela pede) com a curadoria da luta por cima. Desligada: as {@code musicasAntes} cruas (ou, numa luta
     * {@code rof*} sem elas, as {@code musicas}).
     */
    public static JsonObject bloco(BossFightDef def, TrilhaSagaRegras trilha, boolean ligada) {
        JsonObject bloco = new JsonObject();
        bloco.addProperty("ligada", ligada);
        bloco.addProperty("complementos", trilha.complementos());
        JsonObject cfgLuta = trilha.luta(def.id);
        // A non-numeric string in _corte throws from getAsDouble. anexar catches it and the whole
        // block is dropped.
        if (cfgLuta.has("_corte") && cfgLuta.get("_corte").isJsonPrimitive()) {
            bloco.addProperty("corte", cfgLuta.get("_corte").getAsDouble());
        }
        JsonObject musicas = new JsonObject();
        if (ligada) {
            for (var entrada : def.musicas.entrySet()) {
                // Variant keys are reached only through their base key, so they never appear as
                // scenes of their own.
                if (entrada.getKey().endsWith(SUFIXO_CANTADA)) continue; // variante cantada: não é cena própria
                // cantadas ligadas: a cena usa a sua variante cantada do catálogo, se existir
                BossFightDef.Musica musica = entrada.getValue();
                // Without a matching __cantada entry, the scene keeps its normal catalog music.
                if (trilha.cantadas() && def.musicas.containsKey(entrada.getKey() + SUFIXO_CANTADA)) {
                    musica = def.musicas.get(entrada.getKey() + SUFIXO_CANTADA);
                }
                JsonObject momento = json(musica);
                // Curation is looked up by the base key, so it also applies on top of the sung
                // variant.
                if (cfgLuta.has(entrada.getKey()) && cfgLuta.get(entrada.getKey()).isJsonObject()) {
                    sobrepor(momento, cfgLuta.getAsJsonObject(entrada.getKey()), trilha);
                }
                musicas.add(entrada.getKey(), momento);
            }
        } else {
            // desligada: as músicas de antes; luta rof* sem elas usa o catálogo normal
            Map<String, BossFightDef.Musica> antes = def.musicasAntes.isEmpty() && eDaRof(def)
                    ? def.musicas : def.musicasAntes;
            // The fallback applies only to rof* fights. A beerus* fight with empty musicasAntes
            // gets an empty musicas object.
            for (var entrada : antes.entrySet()) {
                musicas.add(entrada.getKey(), json(entrada.getValue()));
            }
        }
        bloco.add("musicas", musicas);
        return bloco;
    }

    static JsonObject json(BossFightDef.Musica musica) {
        JsonObject momento = new JsonObject();
        momento.addProperty("som", musica.som());
        momento.addProperty("vol", musica.vol());
        // An inicio or ate of zero or less, a false segue and a missing loop are left out of the
        // JSON rather than written.
        if (musica.inicio() > 0) momento.addProperty("inicio", musica.inicio());
        if (musica.laco()) {
            JsonArray laco = new JsonArray();
            laco.add(musica.lacoDe());
            laco.add(musica.lacoAte());
            momento.add("laco", laco);
        }
        momento.addProperty("entra", musica.entra());
        momento.addProperty("sai", musica.sai());
        if (musica.segue()) momento.addProperty("segue", true);
        if (musica.ate() > 0) momento.addProperty("ate", musica.ate());
        return momento;
    }

    /**
     * Sobrepõe a curadoria da luta ao momento do catálogo: primeiro a {@code faixa} da tabela (som e laço,
     * salvo {@code "laco": false}), depois os campos avulsos e por último um {@code laco} explícito.
     */
    static void sobrepor(JsonObject momento, JsonObject curado, TrilhaSagaRegras trilha) {
        if (curado.has("faixa") && curado.get("faixa").isJsonPrimitive()) {
            TrilhaSagaRegras.Faixa faixa = trilha.faixa(curado.get("faixa").getAsString());
            if (faixa != null) {
                momento.remove("laco"); // o laço do catálogo sai: a faixa da tabela decide
                // Only a primitive false turns the loop off. A missing laco, or an explicit [de,
                // até] array, keeps it on.
                boolean comLaco = !curado.has("laco") || !curado.get("laco").isJsonPrimitive()
                        || curado.get("laco").getAsBoolean();
                TrilhaSagaRegras.Faixa cena = comLaco && faixa.temLaco() ? faixa.paraLaco() : faixa;
                momento.addProperty("som", cena.som());
                // When comLaco is set but the track has no usable loop, the catalog loop stays
                // removed and none is added.
                if (comLaco && faixa.temLaco()) {
                    JsonArray laco = new JsonArray();
                    laco.add(cena.lacoDe());
                    laco.add(cena.lacoAte());
                    momento.add("laco", laco);
                }
            }
        }
        for (String campo : new String[]{"som", "vol", "inicio", "entra", "sai", "segue", "ate"}) {
            if (curado.has(campo) && curado.get(campo).isJsonPrimitive()) {
                // This also skips the curated som when the faixa code is not in the table, which
                // leaves the catalog som.
                if (campo.equals("som") && curado.has("faixa")) continue; // a faixa já decidiu o som
                // Copied so the response never shares objects with the table's luta block.
                momento.add(campo, curado.get(campo).deepCopy());
            }
        }
        if (curado.has("laco") && curado.get("laco").isJsonArray()) {
            momento.add("laco", curado.get("laco").deepCopy()); // [de, até] explícito ganha da escolha da faixa
        }
    }
}

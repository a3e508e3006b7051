/*
 * Builds a room theme record from a JSON object. Each field missing from the JSON gets a default,
 * many of them taken from the tier.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsCores;
import com.google.gson.JsonObject;

public record DsTemaDef(String id, int cor, int neblina, int fendasNoCeu,
                        String particulas, int cristal, int ceu, float neblinaMax) {

    /**
     * When no id is given, the fallback is "tier" plus the tier, e.g. tier 3 gives "tier3".
     * fendasNoCeu and neblinaMax go through DsJson.faixa with bounds 0..3 and 0.0..1.0. ceu shares
     * neblina's tier default.
     */
    public static DsTemaDef de(JsonObject o, int tier) {
        return new DsTemaDef(DsJson.str(o, "id", "tier" + tier),
                DsJson.cor(o, "cor", DsCores.tema(tier)),
                DsJson.cor(o, "neblina", DsCores.neblina(tier)),
                DsJson.faixa(DsJson.i(o, "fendasNoCeu", 2), 0, 3),
                DsJson.str(o, "particulas", "motes"),
                DsJson.cor(o, "cristal", 6284272),
                DsJson.cor(o, "ceu", DsCores.neblina(tier)),
                (float) DsJson.faixa(DsJson.d(o, "neblinaMax", 0.25), 0.0, 1.0));
    }
}

/*
 * Feeds shader uniforms for the active time echo from the "ecos" block of ambiente.json, and also
 * adjusts the wave color and adds a moon reflection sprite to TmVazio.Estado. Each uniform method
 * first writes neutral values, then returns when there is no echo or its strength is at most
 * 0.001. Otherwise it reads colors and numbers through TmJson with built-in defaults and scales
 * them by ecoForca. The echo id picks which extra uniforms are written.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.google.gson.JsonObject;

/**
 * Uniformes dos ecos de tempo (lua cheia, céu de Namek, rosa de Boo, ringue de Cell), lidos do
 * bloco {@code ecos} de ambiente.json e entregues aos shaders via {@link TmShaders}.
 */
public final class TmEcos {
    private TmEcos() {
    }

    /**
     * A null id becomes an empty key.
     */
    public static JsonObject dados(String id) {
        return TmJson.obj(TmDadosVisuais.ecos(), id == null ? "" : id);
    }

    /** Uniformes do céu para o eco ativo; zerados quando não há eco. */
    static void uniformesCeu(net.minecraft.client.renderer.ShaderInstance s,
            TmVazio.Estado E) {
        // The reset comes first, so a frame with no echo or a different echo writes zero weight
        // into these shared uniforms. Lua defaults to straight up with weight 0.
        TmShaders.set(s, "Tinta", 0, 0, 0, 0);
        TmShaders.set(s, "Lua", 0, 1, 0, 0);
        TmShaders.set(s, "Verde", 0, 0, 0, 0);
        TmShaders.set(s, "Vapor", 0, 0, 0, 0);
        TmShaders.set(s, "SolCor", 0, 0, 0, 0);
        // The 0.001 threshold skips the work while an echo has all but faded out.
        if (E.eco == null || E.eco.isEmpty() || E.ecoForca <= 0.001f) return;
        JsonObject e = dados(E.eco);
        float k = E.ecoForca;
        float[] ceu = TmJson.cor(e, "ceu", 0, 0, 0);
        float[] cor = TmJson.cor(e, "cor", 1, 1, 1);
        // The alpha is tinge (default 0.8) times strength, so a strength of 0.5 gives 0.4.
        TmShaders.set(s, "Tinta", ceu[0], ceu[1], ceu[2],
                (float) (TmJson.num(e, "tinge", 0.8) * k));
        switch (E.eco) {
            case "lua_cheia" -> {
                // The direction is a horizontal heading from yaw plus rumo, tilted up by alto.
                // With the default 22°, y = sin ≈ 0.37 and the horizontal parts are scaled by cos
                // ≈ 0.93.
                double[] f = TmCurvas.frente(E.yaw + TmJson.num(e, "lua.rumo", 0));
                double alt = Math.toRadians(TmJson.num(e, "lua.alto", 22));
                float[] lc = TmJson.cor(e, "lua.cor", 1, 0.97f, 0.86f);
                TmShaders.set(s, "Lua", (float) (f[0] * Math.cos(alt)), (float) Math.sin(alt),
                        (float) (f[2] * Math.cos(alt)), k);
                TmShaders.set(s, "LuaCor", lc[0], lc[1], lc[2],
                        TmJson.f(e, "lua.raio", 6.5));
                TmShaders.set(s, "LuaHalo", TmJson.cor4(e, "lua.halo", 0.75f, 0.82f, 1f, 0.55f));
            }
            case "ceu_namek" -> {
                // verde do céu até a altura alturaVerde; até três sóis
                TmShaders.set(s, "Verde", cor[0] * 0.3f, cor[1] * 0.3f, cor[2] * 0.3f, k);
                TmShaders.set(s, "VerdeAlt", TmJson.f(e, "alturaVerde", 0.7));
                com.google.gson.JsonElement sois = TmJson.el(e, "sois");
                if (sois != null && sois.isJsonArray()) {
                    int i = 0;
                    for (com.google.gson.JsonElement x : sois.getAsJsonArray()) {
                        // At most three suns, Sol0..Sol2, each given as [rumo, alto, w]. An entry
                        // that is short or not numeric is skipped without using a slot, because i
                        // only rises after a write. A sun's w is taken as given and not scaled by
                        // k.
                        if (i > 2) break;
                        double[] v = TmJson.nums(x);
                        if (v == null || v.length < 3) continue;
                        double[] f = TmCurvas.frente(E.yaw + v[0]);
                        double a = Math.toRadians(v[1]);
                        TmShaders.set(s, "Sol" + i, (float) (f[0] * Math.cos(a)),
                                (float) Math.sin(a), (float) (f[2] * Math.cos(a)),
                                (float) v[2]);
                        i++;
                    }
                }
                // cor própria dos sóis
                float[] sc = TmJson.cor(e, "solCor", 1f, 0.98f, 0.8f);
                TmShaders.set(s, "SolCor", sc[0], sc[1], sc[2], 0.9f * k);
            }
            case "rosa_boo" ->
                    TmShaders.set(s, "Vapor", cor[0] * 0.55f, cor[1] * 0.55f,
                            cor[2] * 0.55f, (float) (k * TmJson.num(e, "vapor", 1)));
            default -> { }
        }
    }

    /** Uniformes do chão para o eco ativo; o ringue só no eco "ringue_cell". */
    static void uniformesChao(net.minecraft.client.renderer.ShaderInstance s,
            TmVazio.Estado E) {
        // Both are reset first so that a non-ring echo leaves the ring at zero weight.
        TmShaders.set(s, "EcoChao", 0, 0, 0, 0);
        TmShaders.set(s, "Ringue", 0, 0, 0, 0);
        if (E.eco == null || E.eco.isEmpty() || E.ecoForca <= 0.001f) return;
        JsonObject e = dados(E.eco);
        float k = E.ecoForca;
        float[] chao = TmJson.cor(e, "chao", 0, 0, 0);
        TmShaders.set(s, "EcoChao", chao[0], chao[1], chao[2], k);
        if ("ringue_cell".equals(E.eco)) {
            // The ring is centred on the origin's x and z and turned by -yaw in radians.
            TmShaders.set(s, "Ringue", (float) E.origem[0], (float) E.origem[2],
                    (float) Math.toRadians(-E.yaw), k);
            TmShaders.set(s, "RingueP", TmJson.f(e, "lado", 26), TmJson.f(e, "linha", 0.16),
                    TmJson.f(e, "ladrilho", 2), TmJson.f(e, "ladrilhoForca", 0.09));
            TmShaders.set(s, "RingueCor", TmJson.cor(e, "cor", 1f, 0.86f, 0.55f));
        }
    }

    /** Puxa a cor das ondas para a cor do eco ativo. */
    static void corDasOndas(TmVazio.Estado E) {
        if (E.eco == null || E.eco.isEmpty() || E.ecoForca <= 0.001f) return;
        float[] c = TmJson.cor(dados(E.eco), "cor", 1, 1, 1);
        for (int i = 0; i < 3; i++) {
            // Blends toward the echo color by up to 70%: at strength 1, a channel going from 0
            // toward 1 ends at 0.7.
            E.ondaCor[i] = (float) TmCurvas.lerp(E.ondaCor[i], c[i], E.ecoForca * 0.7);
        }
    }

    /** Reflexo da lua cheia no chão, abaixo da posição da lua. */
    static void reflexoDaLua(TmVazio.Estado E, double camX, double camZ) {
        if (!"lua_cheia".equals(E.eco) || E.ecoForca <= 0.001f) return;
        JsonObject e = dados(E.eco);
        double[] f = TmCurvas.frente(E.yaw + TmJson.num(e, "lua.rumo", 0));
        double alt = Math.toRadians(TmJson.num(e, "lua.alto", 22));
        // The sprite sits 120 units from the camera along the moon's heading, mirrored below chaoY
        // and squashed by 0.55. At 22° that is about 0.37*120*0.55 ≈ 24.7 below the floor.
        double longe = 120;
        float[] lc = TmJson.cor(e, "lua.cor", 1, 0.97f, 0.86f);
        E.reflexos.add(new TmVazio.Sprite(
                camX + f[0] * Math.cos(alt) * longe,
                E.chaoY - Math.sin(alt) * longe * 0.55,
                camZ + f[2] * Math.cos(alt) * longe,
                3.2f, 26f, lc[0], lc[1], lc[2], 0.55f * E.ecoForca));
    }
}

package com.dragonminez.champions.divino.visual.aura;

import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaDivina;
import com.dragonminez.champions.divino.visual.logica.AuraRacaDef;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/** As paletas de UM patamar divino: as rampas, o brilho e os valores da silhueta. Monta a paleta a
 *  partir do {@code AuraRacaDef} sobrescrevendo só o que o JSON da raça traz. */
public final class AuraPatamarPaleta {

    private AuraPatamarPaleta() {
    }

    /**
     * As chaves JSON que a paleta de um patamar pode trazer.
     */
    public static final List<String> CAMPOS = List.of(
        "rampaForca", "vao", "brilho", "aro", "linha", "corCabelo", "particula", "lingua",
        "fogo", "luz", "particulas",
        "campo", "calor", "poca", "brilhoCorpo", "respira",
        "coluna", "cabelo", "faisca", "faiscas", "faiscaModo", "traco", "borda", "cauda",
        "lobos", "bandas", "eletrico", "carga");

    /**
     * Colours derive from the race's hues unless the JSON overrides them. Scalars and explicit
     * colours fall back to the base.
     */
    public static AuraSilhuetaDivina montar(AuraRacaDef r, AuraSilhuetaDivina base) {
        // A null base falls back to the default silhouette, in both entry points.
        if (base == null) base = AuraSilhuetaDivina.PADRAO;
        // baseDeHoje: devolve a silhueta base sem remontar do def.
        if (r.baseDeHoje) return base;
        JsonObject o = r.divina;
        int[] eixo = r.rampa();

        // Each band's strength defaults to the alpha already in that row of the base ramp. Only
        // the RGB comes from the race axis, which must give at least four colours.
        float[] rampaForca = v(o, "rampaForca", 4, new float[]{base.rampa[0][3], base.rampa[1][3], base.rampa[2][3], base.rampa[3][3]});
        float[][] rampa = new float[4][];
        for (int i = 0; i < 4; i++) rampa[i] = Cor.rgba01(eixo[i], rampaForca[i]);

        float[] vao = v(o, "vao", 4, Cor.rgba01(Cor.mix(r.pontas, 0x000000, 0.35), base.vao[3]));
        float[] brilho = v(o, "brilho", 4, Cor.rgba01(Cor.mix(r.meio, r.chama, 0.5), base.brilho[3]));
        float[] aro = v(o, "aro", 4, Cor.rgba01(Cor.mix(r.nucleo, r.meio, 0.35), base.aro[3]));
        // Alpha is fixed at 0 and "contorno" is not in CAMPOS, so the JSON cannot override the
        // edge colour here.
        float[] contorno = Cor.rgba01(r.bordaDia, 0f); // a aresta do corpo segue a cor DO DIA
        float[] linha = v(o, "linha", 4, Cor.rgba01(Cor.mix(r.chama, 0xffffff, 0.4), base.linha[3]));
        float[] cabelo = v(o, "corCabelo", 4, base.corCabelo);
        float[] particula = v(o, "particula", 4, Cor.rgba01(Cor.mix(r.meio, r.nucleo, 0.4), base.particula[3]));
        // The spark colour has three components with no alpha, unlike the four-channel colours
        // above it.
        float[] faisca = v(o, "faisca", 3, Cor.rgb01(Cor.mix(r.meio, r.nucleo, 0.25)));
        String faiscaModo = VisualArquivos.texto(o, "faiscaModo", base.faiscaModo);

        return new AuraSilhuetaDivina(
            rampa, vao, brilho, aro, contorno, linha, cabelo, particula,
            // cores explícitas (não derivam do eixo)
            v(o, "lingua", 3, base.lingua),
            v(o, "fogo", 4, base.fogo),
            v(o, "luz", 4, base.luz),
            v(o, "particulas", 4, base.particulas),
            v(o, "campo", 2, base.campo),
            f(o, "calor", base.calor),
            f(o, "poca", base.poca),
            f(o, "brilhoCorpo", base.brilhoCorpo),
            f(o, "respira", base.respira),
            f(o, "coluna", base.coluna),
            f(o, "cabelo", base.cabelo),
            faisca, (int) f(o, "faiscas", base.faiscas), faiscaModo,
            v(o, "traco", 4, base.traco),
            v(o, "borda", 4, base.borda),
            f(o, "cauda", base.cauda),
            carga(o, base),
            // canais que não derivam da raça: o JSON sobrescreve, senão herda a base
            v(o, "lobos", 4, base.lobos),
            v(o, "bandas", 4, base.bandas),
            v(o, "eletrico", 4, base.eletrico));
    }

    /** A carga do patamar: afiada/linhas/alcance do JSON, herdando da carga da base; sem rampa própria. */
    private static AuraSilhuetaDivina.Carga carga(JsonObject o, AuraSilhuetaDivina base) {
        JsonObject c = VisualArquivos.obj(o, "carga");
        AuraSilhuetaDivina.Carga b = base.carga;
        // NaN marks the value as unset when the base has no charge.
        float afiada = f(c, "afiada", b != null ? b.afiada : Float.NaN);
        float linhas = f(c, "linhas", b != null ? b.linhas : Float.NaN);
        // The line colour is never inherited from the base charge. Without the key it stays null.
        float[] linha = c.has("linha") ? v(c, "linha", 4, null) : null;
        // If the base has no charge or no reach, the reach defaults to 1 and 1.2.
        float[] alcance = v(c, "alcance", 2, b != null && b.alcance != null ? b.alcance : new float[]{1f, 1.2f});
        // The ramp is always null here, so a tier assembled from the race definition carries no
        // ramp of its own.
        return new AuraSilhuetaDivina.Carga(null, afiada, linha, linhas, alcance);
    }

    /**
     * A silhueta MONTADA do JSON crú de paleta ({@code {rampa:[[4],…],vao,brilho,…}}), sobre a base;
     * cada chave ausente herda o valor da base.
     */
    public static AuraSilhuetaDivina doPaletasJson(JsonObject o, AuraSilhuetaDivina base) {
        if (base == null) base = AuraSilhuetaDivina.PADRAO;
        // A RAMPA começa da base e SOBRESCREVE só as linhas/canais que o JSON traz.
        float[][] rampa = new float[4][];
        JsonArray ra = o.has("rampa") && o.get("rampa").isJsonArray() ? o.getAsJsonArray("rampa") : null;
        for (int i = 0; i < 4; i++) {
            // The clone lets the overrides below leave the base ramp's arrays untouched.
            rampa[i] = base.rampa[i].clone();
            if (ra != null && i < ra.size() && ra.get(i).isJsonArray()) {
                JsonArray l = ra.get(i).getAsJsonArray();
                // A short row overwrites only its leading channels. For example, [0.2, 0.4]
                // changes R and G and keeps the base B and alpha. Entries past four are ignored.
                for (int k = 0; k < Math.min(4, l.size()); k++) rampa[i][k] = l.get(k).getAsFloat();
            }
        }
        // A carga vem inteira do JSON (rampa crua incluída); canais que faltam ficam 1.
        AuraSilhuetaDivina.Carga carga = null;
        if (o.has("carga") && o.get("carga").isJsonObject()) {
            JsonObject c = o.getAsJsonObject("carga");
            float[][] cr = null;
            if (c.has("rampa") && c.get("rampa").isJsonArray()) {
                JsonArray cra = c.getAsJsonArray("rampa");
                cr = new float[4][];
                for (int i = 0; i < 4 && i < cra.size(); i++) {
                    JsonArray l = cra.get(i).getAsJsonArray();
                    cr[i] = new float[4];
                    // Missing channels are filled with 1, so [0.2, 0.4] becomes [0.2, 0.4, 1, 1].
                    // Rows past the JSON array's length stay null.
                    for (int k = 0; k < 4; k++) cr[i][k] = k < l.size() ? l.get(k).getAsFloat() : 1f;
                }
            }
            // Unlike montar, the charge is not inherited. Without a "carga" object the result has
            // a null charge.
            carga = new AuraSilhuetaDivina.Carga(cr, f(c, "afiada", Float.NaN),
                c.has("linha") ? v(c, "linha", 4, null) : null, f(c, "linhas", Float.NaN),
                c.has("alcance") ? v(c, "alcance", 2, null) : null);
        }
        return new AuraSilhuetaDivina(
            rampa, v(o, "vao", 4, base.vao), v(o, "brilho", 4, base.brilho), v(o, "aro", 4, base.aro),
            v(o, "contorno", 4, base.contorno), v(o, "linha", 4, base.linha),
            v(o, "corCabelo", 4, base.corCabelo), v(o, "particula", 4, base.particula),
            v(o, "lingua", 3, base.lingua), v(o, "fogo", 4, base.fogo), v(o, "luz", 4, base.luz),
            v(o, "particulas", 4, base.particulas), v(o, "campo", 2, base.campo),
            f(o, "calor", base.calor), f(o, "poca", base.poca), f(o, "brilhoCorpo", base.brilhoCorpo),
            f(o, "respira", base.respira), f(o, "coluna", base.coluna), f(o, "cabelo", base.cabelo),
            v(o, "faisca", 3, base.faisca), (int) f(o, "faiscas", base.faiscas),
            VisualArquivos.texto(o, "faiscaModo", base.faiscaModo), v(o, "traco", 4, base.traco),
            v(o, "borda", 4, base.borda), f(o, "cauda", base.cauda), carga,
            v(o, "lobos", 4, base.lobos), v(o, "bandas", 4, base.bandas),
            v(o, "eletrico", 4, base.eletrico));
    }

    private static float[] v(JsonObject o, String k, int n, float[] dflt) {
        return VisualArquivos.vetor(o, k, n, dflt);
    }

    private static float f(JsonObject o, String k, float dflt) {
        return (float) VisualArquivos.num(o, k, dflt);
    }

}

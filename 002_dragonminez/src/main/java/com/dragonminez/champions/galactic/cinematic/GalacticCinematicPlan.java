package com.dragonminez.champions.galactic.cinematic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * O roteiro da cinemática, serializável em JSON.
 *
 * A orientação da cena vem de {@link #frente} e {@link #lado}, derivados do
 * azimute da rota do cerco.
 */
public final class GalacticCinematicPlan {

    /** Um defensor: identidade, poder, onde fica e sua pose. */
    public record Defensor(UUID uuid, String nome, String poder, Vec3 lugar, float yaw, int pressagio, int postura) {
    }

    /** Um pouso do cerco: o ponto e o tick da cena. */
    public record Pouso(Vec3 ponto, int tick) {
    }

    /** Id do plano. */
    public long id;

    /** A invasão a que o plano pertence. */
    public String invasao = "";

    /** Semente da cena. */
    public int semente;

    /** Facção invasora e sua rota. */
    public String faccao = "freeza";
    public String rota = "borda";

    /** Mundo e dimensão da cena. */
    public String mundo = "terra";
    public String dimensao = "minecraft:overworld";

    /** O centro da cena. */
    public Vec3 centro = Vec3.f_82478_;

    /** Direção do cerco, em graus. */
    public float azimute;

    /** Elevação e distância do astro no céu. */
    public float ceuElevacao = 31F;
    public float ceuDistancia = 520F;

    /** Os defensores da cena. */
    public final List<Defensor> defensores = new ArrayList<>();

    /** Os pousos do cerco, com seu tick. */
    public final List<Pouso> pousos = new ArrayList<>();

    /** Fase da cena; as fases 1 e 3 gravam os campos extras abaixo. */
    public int fase = 2;

    /** Modo da cena: {@code "chegada"} ou {@code "rompimento"}. */
    public String modo = "chegada";

    /** Resultado do fim e seu instante (-1 = sem fim). */
    public String fimRes = "";
    public float fimT = -1F;

    public boolean rompimento() {
        return "rompimento".equals(modo);
    }

    /** A fenda. */
    public Vec3 fenda = Vec3.f_82478_;

    /** O planeta; pode faltar. */
    public Vec3 planeta = null;

    /** Quantas bocas abrem. */
    public int bocas = 4;

    /** Instante inicial. */
    public float t0;

    /** Entradas da onda 1. */
    public final List<String> onda1 = new ArrayList<>();

    /** Serializa em JSON. */
    public String json() {
        // Keys here are short names and must match one for one the names ler reads back.
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("inv", invasao);
        o.addProperty("seed", semente);
        o.addProperty("fac", faccao);
        o.addProperty("rota", rota);
        o.addProperty("mundo", mundo);
        o.addProperty("dim", dimensao);
        o.addProperty("cx", centro.f_82479_);
        o.addProperty("cy", centro.f_82480_);
        o.addProperty("cz", centro.f_82481_);
        o.addProperty("az", azimute);
        o.addProperty("el", ceuElevacao);
        o.addProperty("dist", ceuDistancia);
        JsonArray d = new JsonArray();
        for (Defensor x : defensores) {
            JsonObject j = new JsonObject();
            j.addProperty("u", x.uuid().toString());
            j.addProperty("n", x.nome());
            j.addProperty("p", x.poder());
            j.addProperty("x", x.lugar().f_82479_);
            j.addProperty("y", x.lugar().f_82480_);
            j.addProperty("z", x.lugar().f_82481_);
            j.addProperty("yaw", x.yaw());
            j.addProperty("a", x.pressagio());
            j.addProperty("b", x.postura());
            d.add(j);
        }
        o.add("def", d);
        JsonArray p = new JsonArray();
        for (Pouso x : pousos) {
            JsonObject j = new JsonObject();
            j.addProperty("x", x.ponto().f_82479_);
            j.addProperty("y", x.ponto().f_82480_);
            j.addProperty("z", x.ponto().f_82481_);
            j.addProperty("t", x.tick());
            p.add(j);
        }
        o.add("pousos", p);
        // Only the break-in mode is written. On read, an absent "modo" leaves the default
        // "chegada".
        if (rompimento()) o.addProperty("modo", modo);
        if (fase == 1 || fase == 3) {
            o.addProperty("fase", fase);
            o.addProperty("fx", fenda.f_82479_);
            o.addProperty("fy", fenda.f_82480_);
            o.addProperty("fz", fenda.f_82481_);
            if (planeta != null) {
                o.addProperty("px", planeta.f_82479_);
                o.addProperty("py", planeta.f_82480_);
                o.addProperty("pz", planeta.f_82481_);
            }
            o.addProperty("bocas", bocas);
            o.addProperty("t0", t0);
            JsonArray w = new JsonArray();
            for (String m : onda1) w.add(m);
            o.add("onda1", w);
            // An empty fimRes leaves out both "fim" and "ft". The reader then keeps fimT at -1.
            if (!fimRes.isEmpty()) {
                o.addProperty("fim", fimRes);
                o.addProperty("ft", fimT);
            }
        }
        return o.toString();
    }

    /** Reconstrói a partir do JSON gravado. */
    public static GalacticCinematicPlan ler(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // The plan is fresh, so its lists start empty and the loops below only append.
        GalacticCinematicPlan p = new GalacticCinematicPlan();
        // Every key not handled as optional below is required. A missing one makes get return null
        // and the getAs call throws, so ler fails instead of falling back to a default.
        p.id = o.get("id").getAsLong();
        p.invasao = o.get("inv").getAsString();
        p.semente = o.get("seed").getAsInt();
        p.faccao = o.get("fac").getAsString();
        p.rota = o.get("rota").getAsString();
        p.mundo = o.get("mundo").getAsString();
        p.dimensao = o.get("dim").getAsString();
        p.centro = new Vec3(o.get("cx").getAsDouble(), o.get("cy").getAsDouble(), o.get("cz").getAsDouble());
        p.azimute = o.get("az").getAsFloat();
        p.ceuElevacao = o.get("el").getAsFloat();
        p.ceuDistancia = o.get("dist").getAsFloat();
        for (JsonElement e : o.getAsJsonArray("def")) {
            JsonObject j = e.getAsJsonObject();
            // UUID.fromString throws on a malformed "u", which aborts the whole read.
            p.defensores.add(new Defensor(
                    UUID.fromString(j.get("u").getAsString()), j.get("n").getAsString(), j.get("p").getAsString(),
                    new Vec3(j.get("x").getAsDouble(), j.get("y").getAsDouble(), j.get("z").getAsDouble()),
                    j.get("yaw").getAsFloat(), j.get("a").getAsInt(), j.get("b").getAsInt()));
        }
        for (JsonElement e : o.getAsJsonArray("pousos")) {
            JsonObject j = e.getAsJsonObject();
            p.pousos.add(new Pouso(new Vec3(j.get("x").getAsDouble(), j.get("y").getAsDouble(),
                    j.get("z").getAsDouble()), j.get("t").getAsInt()));
        }
        if (o.has("modo")) p.modo = o.get("modo").getAsString();
        // A missing "fase" reads as 2, and json() writes it only for 1 or 3. Any other phase comes
        // back as 2, and its extra fields are dropped on a round trip.
        int fase = o.has("fase") ? o.get("fase").getAsInt() : 2;
        if (fase == 1 || fase == 3) {
            p.fase = fase;
            p.fenda = new Vec3(o.get("fx").getAsDouble(), o.get("fy").getAsDouble(), o.get("fz").getAsDouble());
            // A null planeta is written as no px/py/pz keys, so a missing "px" reads back as null.
            if (o.has("px")) {
                p.planeta = new Vec3(o.get("px").getAsDouble(), o.get("py").getAsDouble(), o.get("pz").getAsDouble());
            }
            p.bocas = o.get("bocas").getAsInt();
            // A plan without "t0" or "onda1" reads as 0 and an empty list. "bocas" and the fenda
            // keys have no default and must be present.
            p.t0 = o.has("t0") ? o.get("t0").getAsFloat() : 0F;
            if (o.has("onda1")) for (JsonElement e : o.getAsJsonArray("onda1")) p.onda1.add(e.getAsString());
            if (o.has("fim")) {
                p.fimRes = o.get("fim").getAsString();
                p.fimT = o.get("ft").getAsFloat();
            }
        }
        return p;
    }

    /** A direção horizontal da rota do cerco, a partir do {@link #azimute}. */
    public Vec3 frente() {
        // This is a horizontal unit vector: azimute 0 gives (0, 0, 1), and 90 gives (-1, 0, 0).
        double r = Math.toRadians(azimute);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** A lateral da rota (horizontal perpendicular a {@link #frente}). */
    public Vec3 lado() {
        // Its dot product with frente is -sin·cos + cos·sin = 0. Azimute 0 gives (1, 0, 0), and 90
        // gives (0, 0, 1).
        double r = Math.toRadians(azimute);
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }

}

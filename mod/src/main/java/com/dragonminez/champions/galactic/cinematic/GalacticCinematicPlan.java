/*
 * Holds the arrival script as public fields plus two lists, defenders and landings, and turns it
 * into compact JSON with json() and back with ler(). The wire keys are short aliases ("cx", "def",
 * "t"). Several blocks are written only when they carry information: the mode, the new-rift flag,
 * and the rift block for phases 1 and 3. ler() rebuilds any missing optional field from the same
 * defaults the fields start with. frente() and lado() derive horizontal axes from azimute for
 * placing things around centro.
 */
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
 * O roteiro da chegada: o planejador preenche, o visualizador lê, e ele viaja como JSON.
 */
public final class GalacticCinematicPlan {

    /** Um pouso, com o ponto e o tick. */
    public record Pouso(Vec3 ponto, int tick) {}

    /** Um defensor na cena, com nome e poder já resolvidos. */
    public record Defensor(java.util.UUID uuid, String nome, String poder, Vec3 lugar, float yaw,
                           int pressagio, int postura) {}

    public long id;

    public String invasao = "";

    public int semente;

    public String faccao = "freeza";
    public String rota = "borda";
    public String mundo = "terra";
    public String dimensao = "minecraft:overworld";
    public net.minecraft.world.phys.Vec3 centro = net.minecraft.world.phys.Vec3.f_82478_;
    public float azimute;
    public float ceuElevacao = 31f;
    public float ceuDistancia = 520f;
    /**
     * Final and empty at construction; callers fill it, and ler() appends to the fresh plan's list
     * in JSON order.
     */
    public final List<Defensor> defensores = new ArrayList<>();
    public final List<Pouso> pousos = new ArrayList<>();

    /** Fase em que o plano começa; só as fases 1 e 3 levam os dados da fenda. */
    public int fase = 2;

    /** "chegada" ou "rompimento". */
    public String modo = "chegada";

    public boolean fendaNova;

    /** Resultado do fim, vazio quando não há. */
    public String fimRes = "";
    /**
     * Paired with fimRes: it is written as "ft" only when fimRes is non-empty, so a plan without
     * an end keeps -1 after a round trip.
     */
    public float fimT = -1f;

    /**
     * Any modo other than "rompimento" counts as arrival, including misspelled values.
     */
    public boolean rompimento() { return "rompimento".equals(modo); }

    // ---- a fenda ----

    public net.minecraft.world.phys.Vec3 fenda = net.minecraft.world.phys.Vec3.f_82478_;
    /** Opcional: null quando não há planeta. */
    public net.minecraft.world.phys.Vec3 planeta = null;
    public int bocas = 4;
    public float t0 = 0f;
    public final List<String> onda1 = new ArrayList<>();

    // ---- a carta ----

    public String json() {
        // Base keys are always emitted, so ler() can read them without checking has(); the
        // optional keys below are the only ones ler() probes.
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
        // Only "rompimento" is written, so any other modo, not just "chegada", reads back as the
        // default "chegada".
        if (rompimento()) o.addProperty("modo", modo);
        // Written only when true; ler() treats the absent key as false.
        if (fendaNova) o.addProperty("fendaNova", true);
        // Os dados da fenda só saem nas fases 1 e 3.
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
            // The end result and its time travel together, so ler() reads "ft" whenever it finds
            // "fim".
            if (!fimRes.isEmpty()) {
                o.addProperty("fim", fimRes);
                o.addProperty("ft", fimT);
            }
        }
        return o.toString();
    }

    /**
     * Expects every key that json() always writes; the optional ones fall back to the field
     * defaults.
     */
    public static GalacticCinematicPlan ler(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        GalacticCinematicPlan p = new GalacticCinematicPlan();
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
        // Defenders and landings keep their array order, which is the order they were added to the
        // lists before json().
        for (JsonElement e : o.getAsJsonArray("def")) {
            JsonObject j = e.getAsJsonObject();
            p.defensores.add(new Defensor(UUID.fromString(j.get("u").getAsString()), j.get("n").getAsString(),
                    j.get("p").getAsString(),
                    new Vec3(j.get("x").getAsDouble(), j.get("y").getAsDouble(), j.get("z").getAsDouble()),
                    j.get("yaw").getAsFloat(), j.get("a").getAsInt(), j.get("b").getAsInt()));
        }
        for (JsonElement e : o.getAsJsonArray("pousos")) {
            JsonObject j = e.getAsJsonObject();
            p.pousos.add(new Pouso(new Vec3(j.get("x").getAsDouble(), j.get("y").getAsDouble(),
                    j.get("z").getAsDouble()), j.get("t").getAsInt()));
        }
        if (o.has("modo")) p.modo = o.get("modo").getAsString();
        p.fendaNova = o.has("fendaNova") && o.get("fendaNova").getAsBoolean();
        // An absent "fase" means 2. A plan with any phase other than 1 or 3 (for example 0 or 4)
        // is written without the key and reads back as phase 2 with default rift fields.
        int fase = o.has("fase") ? o.get("fase").getAsInt() : 2;
        if (fase == 1 || fase == 3) {
            p.fase = fase;
            p.fenda = new Vec3(o.get("fx").getAsDouble(), o.get("fy").getAsDouble(), o.get("fz").getAsDouble());
            // Only "px" is checked; "py" and "pz" are assumed present with it, as json() writes
            // all three together.
            if (o.has("px")) p.planeta = new Vec3(o.get("px").getAsDouble(), o.get("py").getAsDouble(),
                    o.get("pz").getAsDouble());
            p.bocas = o.get("bocas").getAsInt();
            // "bocas" is required inside the rift block, while t0 is read tolerantly and falls
            // back to 0.
            p.t0 = o.has("t0") ? o.get("t0").getAsFloat() : 0f;
            if (o.has("onda1")) for (JsonElement e : o.getAsJsonArray("onda1")) p.onda1.add(e.getAsString());
            if (o.has("fim")) {
                p.fimRes = o.get("fim").getAsString();
                p.fimT = o.get("ft").getAsFloat();
            }
        }
        return p;
    }

    /**
     * Unit vector on the horizontal plane. For azimute 0 it is (0, 0, 1), and for 90 it is (-1, 0,
     * 0).
     */
    public Vec3 frente() {
        double r = Math.toRadians(azimute);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * Perpendicular to frente() on the horizontal plane, since their dot product -sin·cos +
     * cos·sin is 0. For azimute 0 it is (1, 0, 0), and for 90 it is (0, 0, 1).
     */
    public Vec3 lado() {
        double r = Math.toRadians(azimute);
        return new Vec3(Math.cos(r), 0, Math.sin(r));
    }
}

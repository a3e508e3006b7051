/*
 * Builds two fixed, read-only tables of move definitions, BILLS and WHIS, once in the static
 * initializer, each keyed by id in insertion order. Each entry is assembled with the Montar
 * builder, which writes every parameter into one JsonObject. por then freezes that into a Golpe
 * record, together with the set of Peso values allowed to use it. The investida, impacto and bola
 * helpers preset three common shapes, and single entries override or add keys through later
 * builder calls. Callers pick a table with de and filter it by Peso with permitidos.
 */
package com.dragonminez.champions.corposdivinos.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Repertorio {

    private Repertorio() {}

    /**
     * id and clipe come from the builder, contatoS is its contato, and json is the builder's
     * JsonObject itself rather than a copy. pesos is an unmodifiable view of the set given to por.
     * For leituraS, peteleco has aviso 12 and viagem round(0.46 * 20) = 9, so (12 + 9) * 0.05 =
     * 1.05 s.
     */
    public record Golpe(String id, String clipe, double contatoS, JsonObject json, Set<Peso> pesos) {

        /**
         * aviso, recupera and tipo have no fallback and fail if the key is absent. Every entry
         * built here sets all three, and tipo is set through the Montar constructor.
         */
        public int aviso()   { return json.get("aviso").getAsInt(); }
        /**
         * viagem, perfeita and dano fall back to 0, 6 and 1.0. perfeita is always present here,
         * because the Montar constructor seeds it.
         */
        public int viagem()  { return json.has("viagem") ? json.get("viagem").getAsInt() : 0; }
        public int recupera() { return json.get("recupera").getAsInt(); }
        public int perfeita() { return json.has("perfeita") ? json.get("perfeita").getAsInt() : 6; }
        public double dano() { return json.has("dano") ? json.get("dano").getAsDouble() : 1.0; }
        public String tipo() { return json.get("tipo").getAsString(); }

        // ticks (aviso + viagem) convertidos em segundos
        public double leituraS() { return (aviso() + viagem()) * 0.05; }
    }

    /**
     * Returns the table itself, not a copy; both maps are unmodifiable, so callers cannot add or
     * remove entries.
     */
    public static Map<String, Golpe> de(boolean ehWhis) {
        return ehWhis ? WHIS : BILLS;
    }

    /**
     * Keeps the entries, from the table chosen by peso.doWhis(), whose pesos contain peso, in
     * insertion order. The list from toList is unmodifiable and is empty when no entry lists that
     * peso.
     */
    public static List<Golpe> permitidos(Peso peso) {
        return de(peso.doWhis()).values().stream().filter(g -> g.pesos().contains(peso)).toList();
    }

    /**
     * Both are filled in the static block below, and their iteration order is the order of the por
     * calls there.
     */
    public static final Map<String, Golpe> BILLS;
    public static final Map<String, Golpe> WHIS;

    /**
     * Default colour pair seeded by the Montar constructor; entries that call cor with the CIANO
     * pair replace it.
     */
    static final String VIOLETA = "#B266FF";
    static final String VIOLETA2 = "#F0DDFF";
    static final String CIANO = "#9FE8FF";
    static final String CIANO2 = "#F2FCFF";

    static {
        LinkedHashMap<String, Golpe> b = new LinkedHashMap<>();
        // These sets are reused; por wraps each in an unmodifiable view, so several entries share
        // one underlying set.
        Set<Peso> R = EnumSet.of(Peso.BRINCANDO);
        Set<Peso> I = EnumSet.of(Peso.IRRITADO);
        Set<Peso> S = EnumSet.of(Peso.SERIO);
        Set<Peso> RI = EnumSet.of(Peso.BRINCANDO, Peso.IRRITADO);
        Set<Peso> IS = EnumSet.of(Peso.IRRITADO, Peso.SERIO);
        Set<Peso> TODOS = EnumSet.allOf(Peso.class);
        TODOS.removeAll(EnumSet.of(Peso.ANJO, Peso.TREINO));

        // Each por call adds one entry keyed by its id; a repeated id would replace the earlier
        // value but keep its original position.
        por(b, investida("peteleco", "attack_flick", 0.46, 12, 0.35, 2.2, 18, 120, 10.0).perfeita(6), RI);
        por(b, impacto("cutucada", "attack_poke", 0.29, 14, 0.25, 0.8, 16, 90, "circulo", 3.0, 0.0, new double[]{0.0, 4.5}), RI);
        por(b, impacto("cauda", "attack_tail", 0.38, 14, 0.4, 1.4, 16, 140, "circulo", 4.0, 0.0, new double[]{0.0, 5.0}), TODOS);
        por(b, investida("palma", "attack_palm", 0.36, 14, 0.5, 1.8, 18, 150, 12.0), TODOS);
        por(b, impacto("chute", "attack_kick", 0.35, 16, 0.55, 2.0, 18, 160, "cone", 4.5, 70.0, new double[]{0.0, 5.0}), TODOS);
        por(b, investida("reves", "attack_backhand", 0.34, 12, 0.6, 2.4, 20, 170, 12.0), TODOS);
        // com adds keys that Golpe has no accessor for; consumers reach them only through json.
        por(b, investida("nuca", "attack_neck_chop", 0.43, 16, 0.7, 0.6, 20, 240, 12.0).com("lentidao", 20).com("lentidaoNivel", 2), IS);
        // bola takes viagem as an argument instead of deriving it from contato; orbe reads for (57
        // + 8) * 0.05 = 3.25 s.
        por(b, bola("orbe", "sun_sphere", 2.85, 57, 8, 0.9, 3.5, 16, 300, 0.75).com("quebra", 0.02), TODOS);
        // Entries made with new Montar directly get none of the helper presets, so every key they
        // need, including aviso and recupera, is set in the chain.
        por(b, new Montar("rajada_orbes", "p2_orb_barrage", 0.35).tipo("rajada").forma("cone")
                .raio(14.0).com("angulo", 50).aviso(20).viagem(7).com("duracao", 30)
                .dano(1.0).recupera(20).cooldown(260).alcance(2.0, 16.0).base("ki").fx("rajada"), IS);
        por(b, new Montar("choque", "p2_clash", 0.45).tipo("investida").forma("linha")
                .com("comprimento", 14).com("largura", 3.2).aviso(16).viagem(9).com("duracao", 34)
                .com("golpes", 2).com("contato", 4.0).dano(0.6).empurrao(2.6).recupera(20)
                .cooldown(220).alcance(0.0, 14.0).base("melee"), IS);
        por(b, bola("esfera", "p2_destruction_sphere", 2.8, 56, 10, 1.6, 6.0, 24, 420, 0.7)
                .com("quebra", 0.04).perfeita(8).com("fala", "f_esfera"), IS);
        por(b, new Montar("bote_hakai", "p2_hakai_grab", 0.25).tipo("investida").forma("linha")
                .com("comprimento", 12).com("largura", 3).aviso(20).viagem(5).com("duracao", 2)
                .com("golpes", 1).com("contato", 3.8).dano(1.2).empurrao(1.0).com("lentidao", 30)
                .com("lentidaoNivel", 3).recupera(38).cooldown(300).alcance(0.0, 12.0).base("melee"), S);
        // carga() moves the clip from clipeSolta to clipeCarga. With viagem 0, leituraS is aviso
        // alone: 31 * 0.05 = 1.55 s, the same as the contato given here.
        por(b, new Montar("hakai", "hakai", 1.55).tipo("rugido").forma("circulo").raio(5.0)
                .carga().aviso(31).viagem(0).com("duracao", 4).empurrao(1.0).recupera(19)
                .cooldown(180).alcance(0.0, 20.0).perfeita(6).fx("rugido"), S);
        // All puts finish before the wrap, so the map cannot change once the block ends.
        BILLS = Collections.unmodifiableMap(b);

        LinkedHashMap<String, Golpe> w = new LinkedHashMap<>();
        Set<Peso> AT = EnumSet.of(Peso.ANJO, Peso.TREINO);
        Set<Peso> SO_ANJO = EnumSet.of(Peso.ANJO);
        por(w, investida("toque", "atk_finger_tap", 0.50, 12, 0.2, 0.6, 20, 90, 10.0).cor(CIANO, CIANO2), AT);
        por(w, impacto("cajado", "atk_staff_strike", 0.56, 14, 0.35, 1.6, 18, 140, "cone", 4.5, 120.0, new double[]{0.0, 5.0}).cor(CIANO, CIANO2), AT);
        // impacto presets tipo as impacto; the later tipo call replaces it, because addProperty on
        // an existing key overwrites the value.
        por(w, impacto("palma_vento", "atk_palm_push", 0.72, 12, 0.0, 2.2, 16, 160, "cone", 8.0, 60.0, new double[]{0.0, 8.0}).tipo("rugido").cor(CIANO, CIANO2), AT);
        por(w, investida("nuca_anjo", "atk_neck_chop", 0.85, 14, 0.4, 0.6, 20, 220, 10.0)
                .com("lentidao", 16).com("lentidaoNivel", 2).cor(CIANO, CIANO2), AT);
        por(w, investida("contra", "counter", 0.80, 8, 0.3, 1.8, 18, 60, 10.0).cor(CIANO, CIANO2), AT);
        por(w, new Montar("rajada_dedos", "p2_flurry", 0.18).tipo("investida").forma("linha")
                .com("comprimento", 10).com("largura", 3).aviso(16).viagem(4).com("duracao", 36)
                .com("golpes", 5).com("contato", 3.8).dano(0.18).empurrao(1.2).recupera(18)
                .cooldown(240).alcance(0.0, 10.0).base("melee").cor(CIANO, CIANO2), SO_ANJO);
        por(w, new Montar("barragem_cajado", "p2_staff_barrage", 0.62).tipo("rajada").forma("cone")
                .raio(6.0).com("angulo", 100).aviso(16).viagem(12).com("duracao", 14).dano(0.7)
                .recupera(18).cooldown(260).alcance(0.0, 7.0).base("melee").fx("rajada").cor(CIANO, CIANO2), SO_ANJO);
        por(w, new Montar("barreira", "p2_orb_barrier", 1.85).tipo("absorve").forma("circulo")
                .raio(4.5).carga().aviso(37).viagem(0).com("duracao", 4).dano(0.5).com("ganho", 0.15)
                .com("maxAbsorve", 6).empurrao(2.0).recupera(16).cooldown(320).alcance(0.0, 20.0)
                .base("ki").perfeita(8).com("fala", "f_barreira").cor(CIANO, CIANO2), SO_ANJO);
        por(w, investida("golpe_dedo", "p2_finger_strike", 0.80, 14, 0.5, 2.0, 22, 260, 12.0).cor(CIANO, CIANO2), SO_ANJO);
        // _soForcado and the large cooldown are plain json keys; nothing in this class reads them.
        por(w, new Montar("rebobinar", "p2_rewind", 0.0).tipo("rugido").forma("circulo").raio(0.5)
                .carga().aviso(4).viagem(0).com("duracao", 2).empurrao(0.01).recupera(58)
                .cooldown(99999).alcance(0.0, 64.0).perfeita(2).fx("nenhum").com("_soForcado", true), SO_ANJO);
        WHIS = Collections.unmodifiableMap(w);
    }

    /**
     * The Golpe keeps g.o itself, so the builder must not be changed after this call; the Peso set
     * is wrapped, not copied.
     */
    private static void por(Map<String, Golpe> m, Montar g, Set<Peso> pesos) {
        m.put(g.id, new Golpe(g.id, g.clipe, g.contato, g.o, Collections.unmodifiableSet(pesos)));
    }

    /**
     * Preset for line-shaped moves. viagem is contato seconds turned into ticks at 20 per second
     * and rounded, e.g. palma 0.36 * 20 = 7.2 gives 7. alcance runs from 0 to the line's
     * comprimento.
     */
    static Montar investida(String id, String clipe, double contato, int aviso, double dano,
                            double empurrao, int recupera, int cooldown, double comprimento) {
        return new Montar(id, clipe, contato).tipo("investida").forma("linha")
                .com("comprimento", comprimento).com("largura", 3.2).aviso(aviso)
                .viagem((int) Math.round(contato * 20)).com("duracao", 2).com("golpes", 1)
                .com("contato", 3.8).dano(dano).empurrao(empurrao).recupera(recupera)
                .cooldown(cooldown).alcance(0.0, comprimento).base("melee").perfeita(6);
    }

    /**
     * faixa must hold at least two values, which become the alcance minimum and maximum. angulo is
     * written only when positive, so circle entries that pass 0.0, such as cutucada, carry no
     * angulo key.
     */
    static Montar impacto(String id, String clipe, double contato, int aviso, double dano,
                          double empurrao, int recupera, int cooldown, String forma,
                          double raio, double angulo, double[] faixa) {
        Montar m = new Montar(id, clipe, contato).tipo("impacto").forma(forma).raio(raio)
                .aviso(aviso).viagem((int) Math.round(contato * 20)).com("duracao", 4).dano(dano)
                .empurrao(empurrao).recupera(recupera).cooldown(cooldown).alcance(faixa[0], faixa[1])
                .base("melee").perfeita(6);
        if (angulo > 0) {
            m.com("angulo", angulo);
        }
        return m;
    }

    /**
     * carga swaps the release clip key for a charge clip key, and trava replaces the constructor's
     * 0.6. alcance is fixed at 3 to 26, whatever raio is.
     */
    static Montar bola(String id, String clipe, double contato, int aviso, int viagem,
                       double dano, double raio, int recupera, int cooldown, double trava) {
        return new Montar(id, clipe, contato).tipo("bola").forma("circulo").raio(raio)
                .carga().aviso(aviso).com("trava", trava).viagem(viagem).com("duracao", 6)
                .dano(dano).empurrao(1.6).recupera(recupera).cooldown(cooldown).alcance(3.0, 26.0)
                .base("ki").perfeita(6).fx("bola");
    }

    /**
     * Fluent builder over one JsonObject. Each setter overwrites its key, so the last call for a
     * key wins, and the Golpe later reads this same object.
     */
    static final class Montar {
        final String id;
        final String clipe;
        final double contato;
        final JsonObject o = new JsonObject();

        /**
         * Seeds the defaults every entry starts from. Later calls may overwrite tipo, cor, cor2,
         * trava and perfeita, and carga removes clipeSolta.
         */
        Montar(String id, String clipe, double contato) {
            this.id = id;
            this.clipe = clipe;
            this.contato = contato;
            o.addProperty("tipo", "impacto");
            o.addProperty("cor", VIOLETA);
            o.addProperty("cor2", VIOLETA2);
            o.addProperty("clipeSolta", clipe);
            o.addProperty("cargaLaco", false);
            o.addProperty("trava", 0.6);
            o.addProperty("perfeita", 6);
        }

        Montar tipo(String v) { o.addProperty("tipo", v); return this; }
        Montar forma(String v) { o.addProperty("forma", v); return this; }
        Montar raio(double v) { o.addProperty("raio", v); return this; }
        Montar aviso(int v) { o.addProperty("aviso", v); return this; }
        Montar viagem(int v) { o.addProperty("viagem", v); return this; }
        Montar dano(double v) { o.addProperty("dano", v); return this; }
        Montar empurrao(double v) { o.addProperty("empurrao", v); return this; }
        Montar recupera(int v) { o.addProperty("recupera", v); return this; }
        Montar cooldown(int v) { o.addProperty("cooldown", v); return this; }
        Montar base(String v) { o.addProperty("base", v); return this; }
        Montar perfeita(int v) { o.addProperty("perfeita", v); return this; }
        Montar fx(String v) { o.addProperty("fx", v); return this; }
        Montar cor(String c, String c2) { o.addProperty("cor", c); o.addProperty("cor2", c2); return this; }

        /**
         * Stored as a two-element JSON array in the order minimo, maximo.
         */
        Montar alcance(double minimo, double maximo) {
            JsonArray a = new JsonArray();
            a.add(minimo);
            a.add(maximo);
            o.add("alcance", a);
            return this;
        }

        /**
         * Afterwards only clipeCarga names the clip; calling it again leaves the same state.
         */
        Montar carga() {
            o.remove("clipeSolta");
            o.addProperty("clipeCarga", clipe);
            return this;
        }

        /**
         * These overloads cover number, string and boolean values for keys that have no dedicated
         * setter.
         */
        Montar com(String prop, Number v) { o.addProperty(prop, v); return this; }
        Montar com(String prop, String v) { o.addProperty(prop, v); return this; }
        Montar com(String prop, boolean v) { o.addProperty(prop, v); return this; }
    }
}

package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Onde o ROTEIRO do Amanhecer vira COMBATE do NATAL! (Natal). Recebe os blocos, casa os eventos reservados
 * ({@code nt_ataque}/{@code nt_carga}/{@code nt_abertura}/{@code nt_levantar} + o degrau {@code nt.caido}) e
 * devolve {@link Golpe}/{@link Carga}/{@link Abertura}/{@link Levantar} num {@link DoBloco}. As regras ficam em
 * {@link NsCombateRegras}.
 *
 * <p>Dialeto (no {@code cru} do evento; golpes tambem leem o objeto {@code combate} do evento):
 * <pre>
 *   nt_ataque   {pos:[anc,x,y,z], raio, defesa, dano, caido, quem, em}   golpe.
 *   nt_carga    {solta, id, forma}                                      carga.
 *   nt_abertura {alvo|pos, raio, quem, juiz}                            abertura.
 *   nt_levantar                                                         levantar.
 *   degrau nt.caido = permitido|proibido|levanta_na_hora                 politica de queda.
 *   bloco combate:{caido, dano, alvo, alvoRaio, quem}                     padroes do bloco.
 * </pre>
 * Qualquer outro evento com objeto {@code combate} tambem vira golpe.
 *
 * <p>Tudo TOLERANTE: JSON ruim vira default.
 */
public final class NsCombateRoteiro {

    public static final String ATAQUE = "nt_ataque";
    public static final String CARGA = "nt_carga";
    public static final String ABERTURA = "nt_abertura";
    public static final String LEVANTAR = "nt_levantar";
    /** Degrau de estado com a politica de queda ({@link NsCombateRegras.Caido}). */
    public static final String DEGRAU_CAIDO = "nt.caido";

    /** Um golpe: o que chega, quando, por onde, com que defesa, quanto de dano e o que acontece. */
    public record Golpe(int idx, String tipo, double t, double impacto, double aviso, String anc,
                        double x, double y, double z, boolean temPos, double raio,
                        NsCombateRegras.Defesa defesa, double dano, NsCombateRegras.Caido caido, String quem) {
    }

    /** Uma carga: comeca em {@code t}, dura {@code dur}; {@code solta} declarado ou {@code -1}. */
    public record Carga(int idx, double t, double dur, double solta, String id, boolean forma) {
        public double fim() {
            return t + dur;
        }
    }

    /** Uma abertura: janela de tempo com alvo (ancora + posicao) e raio. */
    public record Abertura(int idx, double t, double dur, String anc,
                           double x, double y, double z, double raio, String quem, boolean juiz) {
        public double fim() {
            return t + dur;
        }
    }

    /** O comando de levantar um caido. */
    public record Levantar(int idx, double t) {
    }

    /**
     * Tudo que o roteiro declara, ORDENADO no tempo. {@code alvoAnc==null && alvo==null} = sem alvo declarado.
     * {@code caido==null} = sem {@code combate.caido} no bloco. {@code dano NaN} = sem {@code combate.dano} no
     * bloco. {@code alvoRaio} e o raio padrao do alvo. {@code quem} e o padrao usado por {@link #quemOu}.
     */
    public record DoBloco(List<Golpe> golpes, List<Carga> cargas, List<Abertura> aberturas,
                          List<Levantar> levantares, NsCombateRegras.Caido
                    caido, double dano,
                          String alvoAnc, double[] alvo, double alvoRaio, String quem) {
        public boolean vazio() {
            return golpes.isEmpty() && cargas.isEmpty() && aberturas.isEmpty() && levantares.isEmpty() && caido == null;
        }
    }

    /** Bloco sem nada de combate. */
    public static final DoBloco VAZIO = new DoBloco(List.of(), List.of(), List.of(), List.of(), null, Double.NaN,
            null, null, 0.0, null);

    // ---- leitura tolerante ----------------------------------------------------

    static JsonObject obj(JsonObject pai, String k) {
        // Anything that is not an object gives null. The readers below accept a null object and
        // return their default.
        return pai != null && pai.has(k) && pai.get(k).isJsonObject() ? pai.getAsJsonObject(k) : null;
    }

    static double num(JsonObject o, String k, double padrao) {
        try {
            // Only real JSON numbers count, so a number written as a string gives padrao.
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber()
                    ? o.get(k).getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    static String str(JsonObject o, String k) {
        // Any primitive is accepted, so numbers and booleans come back as their text.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    static boolean bool(JsonObject o, String k) {
        // Only a JSON true gives true. The string "true" gives false.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isBoolean()
                && o.get(k).getAsBoolean();
    }

    /**
     * {@code k:["ancora",x,y,z]}. Devolve {@code true} e preenche {@code anc[0]} e {@code out[0..2]};
     * {@code false} se o campo nao existe, nao e array, tem menos de 4 itens ou e invalido.
     */
    static boolean pos(JsonObject o, String k, String[] anc, double[] out) {
        JsonArray a = o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : null;
        if (a == null || a.size() < 4) {
            return false;
        }
        try {
            // Writes happen one at a time, so on failure anc and out may hold part of a position;
            // callers only read them after true. A JSON null anchor is allowed.
            JsonElement e = a.get(0);
            anc[0] = e == null || e.isJsonNull() ? null : e.getAsString();
            out[0] = a.get(1).getAsDouble();
            out[1] = a.get(2).getAsDouble();
            out[2] = a.get(3).getAsDouble();
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** E um golpe: {@code nt_ataque} ou evento com objeto {@code combate}. */
    public static boolean ehGolpe(AmShow.Evento e) {
        return e != null && (ATAQUE.equals(e.tipo) || obj(e.cru, "combate") != null);
    }

    /** Recolhe os golpes/cargas/aberturas/levantares do bloco (ordenados) e os padroes de combate do bloco. */
    public static DoBloco de(AmShow.Bloco bloco) {
        if (bloco == null) {
            return VAZIO;
        }
        // Padroes do bloco: o objeto combate do proprio bloco.
        JsonObject top = obj(bloco.cru, "combate");
        // A default of null keeps an undeclared policy apart from an explicit one.
        NsCombateRegras.Caido fundoDeclarado = NsCombateRegras.Caido.de(str(top, "caido"), null);
        // NaN marks a block with no damage value and becomes the last fallback of each golpe.
        double danoDec = num(top, "dano", Double.NaN);
        String bAnc = null;
        double[] bPos = null;
        String[] ah = new String[1];
        double[] ap = new double[3];
        if (pos(top, "alvo", ah, ap)) {
            bAnc = ah[0];
            // ah and ap are scratch arrays reused for every event, so any position that is kept is
            // cloned.
            bPos = ap.clone();
        }
        double bRaio = num(top, "alvoRaio", 8.0);
        String quemDec = str(top, "quem");

        List<Golpe> golpes = new ArrayList<>();
        List<Carga> cargas = new ArrayList<>();
        List<Abertura> aberturas = new ArrayList<>();
        List<Levantar> levantares = new ArrayList<>();
        // idx keeps the position in bloco.eventos, and it survives the sorting below.
        for (int i = 0; i < bloco.eventos.length; i++) {
            AmShow.Evento e = bloco.eventos[i];
            if (e == null || e.tipo == null) {
                continue;
            }
            switch (e.tipo) {
                case CARGA -> {
                    double solta = num(e.cru, "solta", -1.0);
                    // A missing or non-positive dur gives 8, never under 1. A positive solta is at
                    // least 0.3, so 0.1 becomes 0.3. Otherwise -1 leaves the release to the
                    // config.
                    cargas.add(new Carga(i, e.t, Math.max(1.0, e.dur > 0 ? e.dur : 8.0),
                            solta > 0 ? Math.max(0.3, solta) : -1.0, str(e.cru, "id"), bool(e.cru, "forma")));
                }
                case ABERTURA -> {
                    String anc = bAnc;
                    double[] p = bPos != null ? bPos.clone() : new double[3];
                    // alvo wins over pos. If neither parses, the block target, or the origin, is
                    // kept.
                    if (pos(e.cru, "alvo", ah, ap) || pos(e.cru, "pos", ah, ap)) {
                        anc = ah[0];
                        p = ap.clone();
                    }
                    // An abertura needs some target: the block's, a parsed anchor, or an alvo or
                    // pos key. A malformed key still counts and falls back to the block position
                    // or zeros. Without any target the event is dropped.
                    boolean temPos = bPos != null || anc != null || e.cru.has("alvo") || e.cru.has("pos");
                    if (!temPos) {
                        continue;
                    }
                    // The radius is the event raio, else the block alvoRaio, never under 1.
                    aberturas.add(new Abertura(i, e.t, Math.max(1.0, e.dur > 0 ? e.dur : 8.0), anc,
                            p[0], p[1], p[2], Math.max(1.0, num(e.cru, "raio", bRaio)),
                            quemOu(str(e.cru, "quem"), quemDec), bool(e.cru, "juiz")));
                }
                case LEVANTAR -> levantares.add(new Levantar(i, e.t));
                // nt_ataque has no case of its own and is read here along with the other golpes.
                default -> {
                    // Outros tipos so viram golpe se forem nt_ataque ou tiverem o objeto combate.
                    if (!ehGolpe(e)) {
                        continue;
                    }
                    JsonObject c = obj(e.cru, "combate");
                    boolean ataque = ATAQUE.equals(e.tipo);
                    // Atraso ate o impacto: em do combate, do evento, ou padrao (3/4 da duracao no nt_ataque).
                    double em = num(c, "em", num(e.cru, "em", ataque ? Math.max(1.0, e.dur > 0 ? e.dur * 0.75 : 1.5) : 1.0));
                    // Golpes read only pos, never alvo, and do not inherit the block target.
                    boolean temPos = pos(e.cru, "pos", ah, ap);
                    String anc = temPos ? ah[0] : null;
                    double odRaio = num(c, "raio", num(e.cru, "raio", 8.0));
                    NsCombateRegras.Defesa efDef = NsCombateRegras.Defesa.de(str(c, "defesa") != null
                            ? str(c, "defesa") : str(e.cru, "defesa"));
                    // Damage falls back from combate to the event to the block, and may end as
                    // NaN.
                    double efDano = num(c, "dano", num(e.cru, "dano", danoDec));
                    NsCombateRegras.Caido choque = NsCombateRegras.Caido.de(str(c, "caido") != null
                            ? str(c, "caido") : str(e.cru, "caido"), null);
                    String quem = quemOu(str(c, "quem") != null ? str(c, "quem") : str(e.cru, "quem"),
                            quemDec);
                    // impacto is t plus the wait, never before t, and aviso keeps the wait itself.
                    // The radius is at least 0.5.
                    golpes.add(new Golpe(i, e.tipo, e.t, e.t + Math.max(0.0, em), Math.max(0.0, em), anc,
                            temPos ? ap[0] : 0.0, temPos ? ap[1] : 0.0, temPos ? ap[2] : 0.0, temPos,
                            Math.max(0.5, odRaio), efDef, efDano, choque, quem));
                }
            }
        }
        // A block that only sets the nt.caido step still counts as combat.
        if (golpes.isEmpty() && cargas.isEmpty() && aberturas.isEmpty() && levantares.isEmpty() && fundoDeclarado == null
                && !bloco.estados.containsKey(DEGRAU_CAIDO)) {
            return VAZIO; // roteiro sem nada de combate
        }
        // Golpes are ordered by impact, not by start. List.sort is stable, so ties keep the event
        // order.
        golpes.sort((p, q) -> Double.compare(p.impacto(), q.impacto()));
        cargas.sort((p, q) -> Double.compare(p.t(), q.t()));
        aberturas.sort((p, q) -> Double.compare(p.t(), q.t()));
        levantares.sort((p, q) -> Double.compare(p.t(), q.t()));
        return new DoBloco(Collections.unmodifiableList(golpes), Collections.unmodifiableList(cargas),
                Collections.unmodifiableList(aberturas), Collections.unmodifiableList(levantares), fundoDeclarado,
                danoDec, bAnc, bPos, bRaio, quemDec);
    }

    /** O {@code quem} efetivo do efeito: o proprio declarado (nao vazio), senao o do bloco. */
    static String quemOu(String proprio, String doBloco) {
        // A blank value counts as missing.
        return proprio != null && !proprio.isBlank() ? proprio : doBloco;
    }

    /**
     * O cair de um instante: a ULTIMA atribuicao do degrau {@code nt.caido} ate {@code t}, ou {@code null} =
     * herdar a politica padrao.
     */
    public static NsCombateRegras.Caido caidoEm(AmShow.Bloco bloco, double t) {
        AmShow.Degrau d = bloco == null ? null : bloco.estados.get(DEGRAU_CAIDO);
        if (d == null || d.n() == 0) {
            return null;
        }
        Object top = null;
        boolean achou = false;
        // Steps are read in time order, and the scan stops at the first one after t. The 1e-9 lets
        // a step at exactly t count.
        for (int i = 0; i < d.n() && d.t[i] <= t + 1e-9; i++) {
            top = d.v[i];
            achou = true;
        }
        // A non-string value, or no step up to t, gives null.
        return achou && top instanceof String s ? NsCombateRegras.Caido.de(s, null) : null;
    }

    /** Quando a carga solta: o {@code solta} do evento; sem ele, o padrao da config. */
    public static double solta(Carga c, NsCombateConfig cfg) {
        // soltaMs is in milliseconds while the event time is in seconds, so 1500 becomes 1.5.
        return c.solta() > 0 ? c.solta() : cfg.carga.soltaMs / 1000.0;
    }
}

/*
 * Reads one race's divine aura definition from a JSON object into immutable fields, and turns
 * those fields into packed float[4] shader uniforms. The constructor first merges the chosen
 * variant over the base document. It then reads each value through VisualArquivos with a default
 * and a clamped range, and keeps requests that are out of range or not allowed in private lists.
 * The state readers take an int[] cfg and derive levels from it; alvos gathers them, and uniformes
 * writes one vector per slot named in UNIFORMES. problemas turns the same fields and lists into
 * validation messages and changes nothing.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.dragonminez.champions.divino.visual.patamar2.logica.PaletasII;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Every field is final and set once in the constructor, so an instance can be shared; only the
 * Pico helper keeps mutable timing state.
 */
public final class AuraRacaDef {

    public final String raca;
    /**
     * Null when formatoTexto was not recognised; problemas reports that case, and formatoEfetivo
     * falls back to LINGUAS.
     */
    public final AuraFormato formato;
    public final String formatoTexto;
    public final String base;

    /**
     * Taken from the "chama" key, or from chamaPadrao when the key is absent; it seeds the pontas
     * default, which in turn seeds bordaDia and tinta.
     */
    public final int chama;

    public final int pontas;

    public final int bordaDia;

    /**
     * nucleo and meio come from JSON only for races in CHAMA_FRIA or at patamar 2; otherwise they
     * are fixed at 0xFFF0B0 and 0xFF7C34.
     */
    public final int nucleo;

    public final int meio;

    /**
     * True when either key is present, even if the value was ignored; problemas uses it to warn
     * races that may not override the core.
     */
    private final boolean pediuChamaFria;

    /**
     * Skin colours from the "pele" array; entries that fail Cor.hex are dropped, so the array can
     * be shorter than the JSON list or empty.
     */
    public final int[] peles;

    public final float sombraForca;
    public final float bordaForca;
    public final float brasaForca;
    public final float brasaPulso;
    public final boolean brasaFioDeLuz;

    public final float alturaParado;
    public final float alturaCarga;
    public final float alturaGolpe;

    public final float presencaCheia;

    public final int tinta;
    public final float tintaForca;
    public final float pincelInclinacao;
    public final float pincelLargura;
    public final float raioPoca;
    public final float forcaPoca;
    public final float poeira;
    public final float lascas;

    /**
     * Index into the cfg state array, or -1 when "estado.altura" is empty; alturaDe..alturaAte map
     * the raw value linearly onto 0..1.
     */
    public final int alturaValor;
    public final int alturaDe, alturaAte;

    public final int semChamaValor;
    /**
     * The cfg values that switch the flame off; non-integer entries are skipped.
     */
    public final int[] semChamaEm;

    /**
     * Kept raw and inspected only by problemas.
     */
    public final JsonObject divina;

    /**
     * True only when the document is non-null and has at least one key.
     */
    public final boolean declarada;

    /**
     * True only when requested, at patamar 1, and the race is listed in BASE_DE_HOJE; uniformes
     * then ignores almost every other field.
     */
    public final boolean baseDeHoje;

    private final boolean pediuBaseDeHoje;

    /**
     * Keys the document declared although baseDeHoje makes them irrelevant; reported by problemas.
     */
    private final List<String> sobrasDaBaseDeHoje = new ArrayList<>();

    public final float beiraHalo;
    public final float beiraLargura;
    public final float beiraCor;

    public final boolean brasaJunto;

    public final boolean pincelVivo;

    public final boolean fioParado;

    public final int fioValor;
    public final int fioBit;
    public final float fioForca;

    /**
     * The variant actually merged, or SEM_VARIANTE when none applied.
     */
    public final String variante;

    public final List<String> variantes;

    /**
     * The requested variant name when it was not an object under "variantes"; otherwise null.
     */
    private final String varianteDesconhecida;

    public static final String SEM_VARIANTE = "";

    public final int cresceValor;
    public final int cresceDe, cresceAte;
    public final float cresceAltura, cresceLargura, cresceBrilho, cresceBrasas;
    public final float cresceTempo;
    public final float crescePresenca;

    /**
     * Parsed from the "indicadores" object after any variant merge.
     */
    public final IndicadoresBrasa.Def indicadores;

    public final int picoValor;
    public final int picoBit;
    public final int picoMs;
    /**
     * Used only when picoBit is -1; problemas warns when neither is given.
     */
    public final int[] picoEm;

    /**
     * Clamped to 1..2 before the int cast, so 1.5 becomes 1 and 7 becomes 2.
     */
    public final int patamar;
    /**
     * Read from JSON only at patamar 2; otherwise fixed at 0x5A1A10.
     */
    public final int sombraCor;

    /**
     * Caps applied by cresceNum; a larger request is clamped and reported rather than used.
     */
    public static final float CRESCE_ALTURA_MAX = 0.35f;
    public static final float CRESCE_LARGURA_MAX = 0.25f;
    public static final float CRESCE_BRILHO_MAX = 0.5f;
    public static final float CRESCE_BRASAS_MAX = 1f;
    public static final float CRESCE_PRESENCA_MAX = 0.5f;

    private final List<String> cresceFora = new ArrayList<>();

    /**
     * Reads a growth value, records a message when it lies outside 0..max (with a 1e-6 tolerance),
     * and returns it clamped. Example: altura 0.5 against 0.35 adds a message and returns 0.35.
     */
    private float cresceNum(JsonObject c, String k, double def, float max) {
        double v = VisualArquivos.num(c, k, def);
        if (v < 0 || v > max + 1e-6) {
            cresceFora.add("estado.cresce." + k + " = " + v
                    + " (0.." + max + ": a aura de hoje não muda tanto)");
        }
        return (float) Math.max(0, Math.min(max, v));
    }

    /**
     * Row indexes into the out array of uniformes; UNIFORMES lists the uniform names in the same
     * order.
     */
    public static final int U_SOMBRA = 0;
    public static final int U_BORDA = 1;
    public static final int U_BRASA = 2;
    public static final int U_CHAMA = 3;
    public static final int U_MOMENTO = 4;
    public static final int U_TINTA = 5;
    public static final int U_PO = 6;
    public static final int U_EXTRA = 7;

    public static final String[] UNIFORMES = {
            "PatSombra", "PatBorda", "PatBrasa", "PatChama",
            "PatMomento", "PatTinta", "PatPo", "PatExtra"};

    /**
     * Bit flags OR'd into the third component of the U_EXTRA vector; each is a distinct power of
     * two, so they combine without collision.
     */
    public static final int EXTRA_BRASA_JUNTO = 1;
    public static final int EXTRA_PINCEL_VIVO = 2;
    public static final int EXTRA_FIO_PARADO = 4;

    /**
     * Written into the U_CHAMA second component in place of the formato's especial value, marking
     * the baseDeHoje program.
     */
    public static final float ESPECIAL_BASE_DE_HOJE = 3f;

    /**
     * At patamar 2, rift8 rejects any colour field equal to one of these two values.
     */
    public static final int RIFT8_OURO = 0xE8B13A;
    public static final int RIFT8_ROXO = 0x2A1640;

    private AuraRacaDef(String raca, JsonObject doc, int chamaPadrao, String varianteUsada) {
        this.raca = raca;
        // declarada reflects the document as passed; a null doc is replaced by an empty object so
        // every later read still works.
        this.declarada = doc != null && doc.size() > 0;
        JsonObject j = doc != null ? doc : new JsonObject();

        JsonObject variantes = VisualArquivos.obj(j, "variantes");
        this.variantes = Collections.unmodifiableList(
                new ArrayList<>(variantes.keySet()));
        // An explicit varianteUsada overrides the document's own "variante". If the chosen name is
        // not an object under "variantes", it is kept as unknown. The fallback is the document's
        // choice only when the caller overrode it and that choice is valid. Example: doc says "a"
        // (valid) and caller passes "x" (missing): desconhecida is "x" and "a" is used. With a
        // null caller and doc "x" missing, no variant is used.
        String escolhida = VisualArquivos.texto(j, "variante", SEM_VARIANTE);
        String trocada = escolhida == null ? SEM_VARIANTE : escolhida.trim();
        String usada = varianteUsada != null ? varianteUsada.trim() : trocada;
        String desconhecida = null;
        if (!usada.isEmpty()
                && (!variantes.has(usada) || !variantes.get(usada).isJsonObject())) {
            desconhecida = usada;
            usada = varianteUsada != null
                    && variantes.has(trocada) && variantes.get(trocada).isJsonObject()
                            ? trocada : SEM_VARIANTE;
        }
        // The merge happens before any other read, so every later key already sees the variant's
        // overrides.
        if (!usada.isEmpty()) {
            j = fundir(j, variantes.getAsJsonObject(usada));
        }
        this.variante = usada;
        this.varianteDesconhecida = desconhecida;

        this.formatoTexto = VisualArquivos.texto(j, "formato", "linguas");
        this.formato = AuraFormato.de(formatoTexto);
        this.base = VisualArquivos.texto(j, "base", "deus");

        this.pediuBaseDeHoje = VisualArquivos.bool(j, "baseDeHoje", false);
        this.patamar = (int) VisualArquivos.num(j, "patamar", 1, 1, 2);
        this.baseDeHoje = pediuBaseDeHoje && patamar == 1
                && GramaticaDivina.BASE_DE_HOJE.contains(raca);
        // The fields below are still read under baseDeHoje; this loop only records which declared
        // keys will be ignored, for problemas.
        if (baseDeHoje) {
            for (String naBase : new String[]{"chama", "pontas", "bordaDia",
                    "sombra", "borda", "brasa", "momentos", "presencaCheia",
                    "tinta", "pincel", "fumaca", "graos", "divina"}) {
                if (j.has(naBase)) sobrasDaBaseDeHoje.add(naBase);
            }
        }

        this.chama = VisualArquivos.cor(j, "chama", chamaPadrao);
        // The colour chain makes pontas derive from chama, bordaDia from pontas, and tinta from
        // bordaDia when the keys are missing.
        this.pontas = VisualArquivos.cor(j, "pontas", Cor.mix(chama, 0, 0.45));
        this.bordaDia = VisualArquivos.cor(j, "bordaDia", pontas);

        this.pediuChamaFria = j.has("nucleo") || j.has("meio");
        boolean fria = GramaticaDivina.CHAMA_FRIA.contains(raca) || patamar == 2;
        this.nucleo = fria ? VisualArquivos.cor(j, "nucleo", 0xFFF0B0) : 0xFFF0B0;
        this.meio = fria ? VisualArquivos.cor(j, "meio", 0xFF7C34) : 0xFF7C34;

        this.sombraCor = patamar == 2 ? VisualArquivos.cor(j, "sombraCor", 0x5A1A10) : 0x5A1A10;

        List<Integer> peles = new ArrayList<>();
        if (j.has("pele") && j.get("pele").isJsonArray()) {
            JsonArray a = j.getAsJsonArray("pele");
            for (int i = 0; i < a.size(); i++) {
                try {
                    peles.add(Cor.hex(a.get(i).getAsString()));
                } catch (RuntimeException ignored) {
                }
            }
        }
        this.peles = peles.stream().mapToInt(Integer::intValue).toArray();

        this.sombraForca = (float) VisualArquivos.num(j, "sombra", 1, 0, 1);
        this.bordaForca = (float) VisualArquivos.num(j, "borda", 1, 0, 1);
        JsonObject brasa = VisualArquivos.obj(j, "brasa");
        this.brasaForca = (float) VisualArquivos.num(brasa, "forca", 1, 0, 1);
        this.brasaFioDeLuz = VisualArquivos.bool(brasa, "fioDeLuz", false);
        this.brasaPulso = (float) VisualArquivos.num(brasa, "pulso", 0, 0, 1);

        JsonObject mo = VisualArquivos.obj(j, "momentos");
        this.alturaParado = (float) VisualArquivos.num(mo, "parado", 0.55f, 0.05, 1.5);
        this.alturaCarga = (float) VisualArquivos.num(mo, "carga", 2.1f, 0.5, 3.0);
        this.alturaGolpe = (float) VisualArquivos.num(mo, "golpe", 0.6f, 0.05, 1.5);

        this.presencaCheia = (float) VisualArquivos.num(j, "presencaCheia", 0.6, 0, 1);

        JsonObject tinta = VisualArquivos.obj(j, "tinta");
        this.tinta = VisualArquivos.cor(tinta, "cor", bordaDia);
        this.tintaForca = (float) VisualArquivos.num(tinta, "forca", 1, 0, 1);
        JsonObject pincel = VisualArquivos.obj(j, "pincel");
        this.pincelInclinacao = (float) VisualArquivos.num(pincel, "inclinacao", 34, -80, 80);
        this.pincelLargura = (float) VisualArquivos.num(pincel, "largura", 0.34, 0.08, 1.2);
        JsonObject fumaca = VisualArquivos.obj(j, "fumaca");
        this.raioPoca = (float) VisualArquivos.num(fumaca, "raioPoca", 1.05, 0.2, 2.5);
        this.forcaPoca = (float) VisualArquivos.num(fumaca, "forcaPoca", 0.85, 0, 1);
        JsonObject graos = VisualArquivos.obj(j, "graos");
        this.poeira = (float) VisualArquivos.num(graos, "poeira", 0, 0, 2);
        this.lascas = (float) VisualArquivos.num(graos, "lascas", 0, 0, 2);

        JsonObject est = VisualArquivos.obj(j, "estado");
        JsonObject altura = VisualArquivos.obj(est, "altura");
        // An empty "altura" object disables the state with -1; a non-empty object without "valor"
        // also yields -1.
        this.alturaValor = altura.size() == 0 ? -1
                : (int) VisualArquivos.num(altura, "valor", -1, -1, 7);
        this.alturaDe = (int) VisualArquivos.num(altura, "de", 0, 0, 65535);
        this.alturaAte = (int) VisualArquivos.num(altura, "ate", 1, 0, 65535);
        JsonObject sch = VisualArquivos.obj(est, "semChama");
        this.semChamaValor = sch.size() == 0 ? -1
                : (int) VisualArquivos.num(sch, "valor", -1, -1, 7);
        List<Integer> em = new ArrayList<>();
        if (sch.has("em") && sch.get("em").isJsonArray()) {
            for (JsonElement e : sch.getAsJsonArray("em")) {
                try {
                    em.add(e.getAsInt());
                } catch (RuntimeException ignored) {
                }
            }
        }
        this.semChamaEm = em.stream().mapToInt(Integer::intValue).toArray();

        this.divina = VisualArquivos.obj(j, "divina");

        JsonObject beira = VisualArquivos.obj(j, "beira");
        this.beiraHalo = (float) VisualArquivos.num(beira, "halo", 0, 0, 1.5);
        this.beiraLargura = (float) VisualArquivos.num(beira, "largura", 0.16, 0.02, 0.6);
        String corBeira = VisualArquivos.texto(beira, "cor", "brasa");
        // The strings "chama" and "brasa" map to 1 and 0, and a missing key defaults to "brasa".
        // Any other value is read again as a number clamped to 0..1.
        this.beiraCor = "chama".equalsIgnoreCase(corBeira) ? 1
                : "brasa".equalsIgnoreCase(corBeira) ? 0
                        : (float) VisualArquivos.num(beira, "cor", 0, 0, 1);

        this.brasaJunto = VisualArquivos.bool(j, "brasaJunto", false);

        this.pincelVivo = VisualArquivos.bool(pincel, "vivo", false);

        this.fioParado = VisualArquivos.bool(fumaca, "fioParado", false);

        JsonObject fio = VisualArquivos.obj(est, "fio");
        // fioBit picks which bit of cfg[fioValor] dims the flame to fioForca.
        this.fioValor = fio.size() == 0 ? -1
                : (int) VisualArquivos.num(fio, "valor", -1, -1, 7);
        this.fioBit = (int) VisualArquivos.num(fio, "bit", 0, 0, 15);
        this.fioForca = (float) VisualArquivos.num(fio, "forca", 0.35, 0, 1);

        JsonObject cresce = VisualArquivos.obj(est, "cresce");
        // This state turns on whenever "valor" is present, unlike altura and semChama, which only
        // check whether the object is empty.
        this.cresceValor = cresce.has("valor")
                ? (int) VisualArquivos.num(cresce, "valor", -1, -1, 7) : -1;
        this.cresceDe = (int) VisualArquivos.num(cresce, "de", 0, 0, 65535);
        this.cresceAte = (int) VisualArquivos.num(cresce, "ate", 10, 0, 65535);
        this.cresceAltura = cresceNum(cresce, "altura", 0.20, CRESCE_ALTURA_MAX);
        this.cresceLargura = cresceNum(cresce, "largura", 0.10, CRESCE_LARGURA_MAX);
        this.cresceBrilho = cresceNum(cresce, "brilho", 0.20, CRESCE_BRILHO_MAX);
        this.cresceBrasas = cresceNum(cresce, "brasas", 0.45, CRESCE_BRASAS_MAX);
        this.cresceTempo = (float) VisualArquivos.num(cresce, "tempo", 0.6, 0.05, 3.0);
        this.crescePresenca = cresceNum(cresce, "presenca", 0.25, CRESCE_PRESENCA_MAX);

        this.indicadores = IndicadoresBrasa.Def.ler(VisualArquivos.obj(j, "indicadores"));

        JsonObject pico = VisualArquivos.obj(est, "pico");
        this.picoValor = pico.has("valor")
                ? (int) VisualArquivos.num(pico, "valor", -1, -1, 7) : -1;
        // With the key present, the value is clamped to 0..15, so only an absent key leaves -1 and
        // makes pico use the "em" list.
        this.picoBit = pico.has("bit")
                ? (int) VisualArquivos.num(pico, "bit", -1, 0, 15) : -1;
        this.picoMs = (int) VisualArquivos.num(pico, "ms", 0, 0, 60000);
        List<Integer> emPico = new ArrayList<>();
        if (pico.has("em") && pico.get("em").isJsonArray()) {
            for (JsonElement e : pico.getAsJsonArray("em")) {
                try {
                    emPico.add(e.getAsInt());
                } catch (RuntimeException ignored) {
                }
            }
        }
        this.picoEm = emPico.stream().mapToInt(Integer::intValue).toArray();
    }

    // Copia profunda de "origem" com "sobre" por cima; objetos aninhados se fundem.
    static JsonObject fundir(JsonObject origem, JsonObject sobre) {
        // Neither argument is changed, because origem is deep-copied and each value from sobre is
        // copied. Arrays and primitives replace the old value whole. Example:
        // {"brasa":{"forca":1,"pulso":0.2}} merged with {"brasa":{"forca":0.5}} gives
        // {"brasa":{"forca":0.5,"pulso":0.2}}.
        JsonObject out = origem.deepCopy();
        for (String k : sobre.keySet()) {
            JsonElement e = sobre.get(k);
            if (e.isJsonObject() && out.has(k) && out.get(k).isJsonObject()) {
                out.add(k, fundir(out.getAsJsonObject(k), e.getAsJsonObject()));
            } else {
                out.add(k, e.deepCopy());
            }
        }
        return out;
    }

    /**
     * Uses the variant named inside the document.
     */
    public static AuraRacaDef ler(String raca, JsonObject doc, int chamaPadrao) {
        return new AuraRacaDef(raca, doc, chamaPadrao, null);
    }

    /**
     * A non-null variante overrides the document's choice; see the fallback rules in the
     * constructor.
     */
    public static AuraRacaDef ler(String raca, JsonObject doc, int chamaPadrao, String variante) {
        return new AuraRacaDef(raca, doc, chamaPadrao, variante);
    }

    /**
     * At patamar 2 the id comes from PaletasII, with index 3 for the "lapidada" variant and 0
     * otherwise; at patamar 1 it is "divino_" plus the race.
     */
    public String paletaId() {
        return patamar == 2
                ? PaletasII.id(raca, "lapidada".equals(variante) ? 3 : 0)
                : paletaId(raca);
    }

    public static String paletaId(String raca) {
        return "divino_" + raca;
    }

    public AuraFormato formatoEfetivo() {
        return formato != null ? formato : AuraFormato.LINGUAS;
    }

    /**
     * Colours ordered from the inner core to the tips.
     */
    public int[] rampa() {
        return new int[]{nucleo, meio, chama, pontas};
    }

    /**
     * Returns 1, meaning full height, when no state is set, when the index is out of range, or
     * when de equals ate (which also avoids a division by zero). Example: de 0, ate 4, cfg value 3
     * gives 0.75; a value of 6 clamps to 1.
     */
    public float nivelAltura(int[] cfg) {
        if (alturaValor < 0 || cfg == null || alturaValor >= cfg.length
                || alturaAte == alturaDe) return 1f;
        float n = (cfg[alturaValor] - alturaDe) / (float) (alturaAte - alturaDe);
        return Math.max(0f, Math.min(1f, n));
    }

    /**
     * True when cfg[semChamaValor] equals any listed value; false when no state is configured.
     */
    public boolean semChama(int[] cfg) {
        if (semChamaValor < 0 || cfg == null || semChamaValor >= cfg.length) return false;
        for (int v : semChamaEm) if (v == cfg[semChamaValor]) return true;
        return false;
    }

    /**
     * Same linear mapping as nivelAltura, but returns 0 (no growth) when there is no state.
     * Example: de 0, ate 10, value 5 gives 0.5.
     */
    public float cresce(int[] cfg) {
        if (cresceValor < 0 || cfg == null || cresceValor >= cfg.length
                || cresceAte == cresceDe) return 0f;
        float n = (cfg[cresceValor] - cresceDe) / (float) (cresceAte - cresceDe);
        return Math.max(0f, Math.min(1f, n));
    }

    /**
     * out needs at least four slots, holding height, width, brightness and embers scale. Example:
     * nivel 0.5 with cresceAltura 0.2 gives 1.1; a negative nivel gives all ones.
     */
    public float[] multiplicadores(float nivel, float[] out) {
        float c = nivel > 0 ? Math.min(1f, nivel) : 0f;
        out[0] = 1f + cresceAltura * c;
        out[1] = 1f + cresceLargura * c;
        out[2] = 1f + cresceBrilho * c;
        out[3] = 1f + cresceBrasas * c;
        return out;
    }

    /**
     * Pulls nivel toward 1 by crescePresenca times cheio. Example: nivel 0.4, presenca 0.25, cheio
     * 1 gives 0.4 + 0.6·0.25 = 0.55. A nivel already at 1 or more is returned unchanged.
     */
    public float intensidadeNaAura(float nivel, float cheio) {
        float c = cheio > 0 ? Math.min(1f, cheio) : 0f;
        if (c <= 0f || crescePresenca <= 0f || nivel >= 1f) return nivel;
        return nivel + (1f - nivel) * crescePresenca * c;
    }

    /**
     * Blends the width toward 1 as the charge rises from 1 to 1.35. Example: largura 0.8 and carga
     * 1.175 give c = 0.5 and a result of 0.9; at 1.35 or above the result is 1.
     */
    public static float larguraNaCarga(float largura, float carga) {
        float c = Math.max(0f, Math.min(1f, (carga - 1f) / 0.35f));
        return c <= 0f ? largura : 1f + (largura - 1f) * (1f - c);
    }

    public boolean temEstado(boolean comFio) {
        return alturaValor >= 0 || semChamaValor >= 0 || cresceValor >= 0 || (comFio && fioValor >= 0);
    }

    /**
     * out gets height level, flame on (1) or off (0), fio strength and growth level. Without state
     * or cfg it keeps the defaults 1, 1, 1, 0.
     */
    public float[] alvos(int[] cfg, boolean temEstado, boolean comFio, float[] out) {
        out[0] = 1;
        out[1] = 1;
        out[2] = 1;
        out[3] = 0;
        if (temEstado && cfg != null) {
            out[0] = nivelAltura(cfg);
            if (semChama(cfg)) out[1] = 0;
            if (comFio) out[2] = fioDoEstado(cfg);
            out[3] = cresce(cfg);
        }
        return out;
    }

    /**
     * True only when both height and flame are at full, with a 0.001 tolerance.
     */
    public static boolean programaDeHoje(float altura, float chama) {
        return altura > 0.999f && chama > 0.999f;
    }

    /**
     * A configured bit takes precedence over the "em" list. Example: picoBit 2 and value 5 (binary
     * 101) give true.
     */
    public boolean pico(int[] cfg) {
        if (picoValor < 0 || cfg == null || picoValor >= cfg.length) return false;
        int v = cfg[picoValor];
        if (picoBit >= 0) return ((v >> picoBit) & 1) != 0;
        for (int p : picoEm) if (p == v) return true;
        return false;
    }

    /**
     * Raises each of the four slots to at least the given floor and never lowers one.
     */
    public static float[] seguraNoPico(float[] out, float a, float b, float c, float d) {
        out[0] = Math.max(out[0], a);
        out[1] = Math.max(out[1], b);
        out[2] = Math.max(out[2], c);
        out[3] = Math.max(out[3], d);
        return out;
    }

    // Lembra quando o pico começou; com picoMs > 0 o pico só vale por esse tempo.
    public static final class Pico {
        boolean ativo;
        long desde;

        /**
         * Must be called with each new cfg sample, because desde is set only on the rising edge.
         * Example: picoMs 500 and a rise at 1000 give true until 1499, then false until the peak
         * drops and rises again.
         */
        public boolean segura(AuraRacaDef def, int[] cfg, long agora) {
            boolean pico = def.pico(cfg);
            if (pico && !ativo) desde = agora;
            ativo = pico;
            return pico && (def.picoMs <= 0 || agora - desde < def.picoMs);
        }
    }

    /**
     * Returns fioForca while the chosen bit is set and 1 otherwise, including when no state is
     * configured.
     */
    public float fioDoEstado(int[] cfg) {
        if (fioValor < 0 || cfg == null || fioValor >= cfg.length) return 1;
        return ((cfg[fioValor] >> fioBit) & 1) != 0 ? fioForca : 1;
    }

    /**
     * Applies skin effects and full presence.
     */
    public float[][] uniformes(float momento, float brasa, boolean semBrasaForte, float[][] out) {
        return uniformes(momento, brasa, semBrasaForte, true, 1f, out);
    }

    public float[][] uniformes(float momento, float brasa, boolean semBrasaForte,
                               boolean efeitosNaPele, float presenca, float[][] out) {
        // Clears every row, including U_EXTRA and the colours, and writes only fixed ember values,
        // the clamped brasa level with the special marker, and a momentum row of ones.
        if (baseDeHoje) {
            for (float[] u : out) set(u, 0, 0, 0, 0);
            set(out[U_BRASA], 0.20f, 0.45f, 0, 0);
            set(out[U_CHAMA], Math.max(0f, Math.min(1f, brasa)), ESPECIAL_BASE_DE_HOJE, 0, 0);
            set(out[U_MOMENTO], 1, 1, 1, Math.max(0f, Math.min(1f, momento)));
            return out;
        }
        AuraFormato f = formatoEfetivo();
        cor(out[U_SOMBRA], sombraCor, sombraForca);
        cor(out[U_BORDA], bordaDia, bordaForca);
        set(out[U_BRASA], 0.20f, 0.45f, brasaForca * Math.max(0f, Math.min(1f, presenca)),
                brasaFioDeLuz ? 1f : 0f);
        // U_EXTRA is written only when the caller passes all eight rows.
        if (out.length > U_EXTRA) {
            if (efeitosNaPele) {
                // Example: brasaJunto with pincelVivo under PINCEL gives bits 1|2 = 3; pincelVivo
                // under FUMACA contributes nothing.
                int bits = (brasaJunto ? EXTRA_BRASA_JUNTO : 0)
                        | (pincelVivo && f == AuraFormato.PINCEL ? EXTRA_PINCEL_VIVO : 0)
                        | (fioParado && f == AuraFormato.FUMACA ? EXTRA_FIO_PARADO : 0);
                set(out[U_EXTRA], beiraHalo, beiraHalo > 0 ? beiraLargura : 0,
                        bits, beiraHalo > 0 ? beiraCor : 0);
            } else {
                set(out[U_EXTRA], 0, 0, 0, 0);
            }
        }
        // Two shape parameters depend on the formato: brush tilt (as radians) and width for
        // PINCEL, and pool radius and strength for FUMACA. They are zero for every other formato.
        float p0 = 0f, p1 = 0f;
        if (f == AuraFormato.PINCEL) {
            p0 = (float) Math.toRadians(pincelInclinacao);
            p1 = pincelLargura;
        } else if (f == AuraFormato.FUMACA) {
            p0 = raioPoca;
            p1 = forcaPoca;
        }
        // Formatos without a flame always send 0 here, whatever brasa is.
        float n = (f.chama ? 1f : 0f) * Math.max(0f, Math.min(1f, brasa));
        set(out[U_CHAMA], n, f.especial, p0, p1);
        set(out[U_MOMENTO], alturaParado, alturaCarga, alturaGolpe,
                Math.max(0f, Math.min(1f, momento)));
        cor(out[U_TINTA], tinta, tintaForca);
        set(out[U_PO], poeira, lascas, semBrasaForte ? 0f : brasaPulso, presencaCheia);
        return out;
    }

    /**
     * Splits the packed colour into 0..1 channels and puts the strength in the fourth slot.
     */
    private static void cor(float[] u, int c, float forca) {
        set(u, Cor.r(c) / 255f, Cor.g(c) / 255f, Cor.b(c) / 255f, forca);
    }

    private static void set(float[] u, float a, float b, float c, float d) {
        u[0] = a;
        u[1] = b;
        u[2] = c;
        u[3] = d;
    }

    /**
     * Builds human-readable warnings and changes no field, so it can be called at any time.
     */
    public List<String> problemas() {
        List<String> out = new ArrayList<>();
        if (formato == null) out.add("formato desconhecido: " + formatoTexto);
        if (pediuBaseDeHoje && !baseDeHoje) out.add("\"baseDeHoje\" é a exceção do Saiyajin ("
                + GramaticaDivina.BASE_DE_HOJE
                + "): esta raça segue a gramática (núcleo e brasa comuns)");
        out.addAll(cresceFora);
        if (cresceValor >= 0 && cresceAte == cresceDe) out.add("estado.cresce: \"de\" e \"ate\" iguais");
        if (picoValor >= 0 && picoBit < 0 && picoEm.length == 0) {
            out.add("estado.pico: diga \"em\" (os valores do pico) ou \"bit\"");
        }
        // Under baseDeHoje only the ignored keys and the altura range are checked; the colour and
        // contrast rules below do not apply.
        if (baseDeHoje) {
            for (String s : sobrasDaBaseDeHoje) out.add("com \"baseDeHoje\" a raça não declara \""
                    + s + "\": a aura é a de hoje, intocada (só \"estado\" vale)");
            if (alturaValor >= 0 && alturaAte == alturaDe) out.add("estado.altura: \"de\" e \"ate\" iguais");
            return out;
        }
        // patamar 2 rejects only the two Rift 8 colours; patamar 1 checks the reserved cyan and
        // gold instead.
        if (patamar == 2) {
            rift8(out, "chama", chama);
            rift8(out, "pontas", pontas);
            rift8(out, "bordaDia", bordaDia);
            rift8(out, "nucleo", nucleo);
            rift8(out, "meio", meio);
            rift8(out, "sombraCor", sombraCor);
        } else {
            reservada(out, "chama", chama);
            reservada(out, "pontas", pontas);
            reservada(out, "bordaDia", bordaDia);
        }
        if (patamar != 2) {
            // At patamar 1, a race outside CHAMA_FRIA is told its core keys are ignored; an
            // allowed race has those colours checked as reserved.
            if (pediuChamaFria && !GramaticaDivina.CHAMA_FRIA.contains(raca)) {
                out.add("\"nucleo\" e \"meio\" são a exceção da chama fria ("
                        + GramaticaDivina.CHAMA_FRIA + "): esta raça segue o núcleo e a brasa comuns");
            } else if (pediuChamaFria) {
                reservada(out, "nucleo", nucleo);
                reservada(out, "meio", meio);
            }
        }
        AuraFormato f = formatoEfetivo();
        if (patamar == 2) {
            rift8(out, "tinta", tinta);
        } else if (f == AuraFormato.PINCEL || f == AuraFormato.FUMACA) {
            reservada(out, "tinta", tinta);
        }
        // bordaDia needs at least 3:1 contrast according to GramaticaDivina.contrasteDia, and each
        // skin colour below needs 2:1.
        double contraste = GramaticaDivina.contrasteDia(bordaDia);
        if (contraste < 3.0) {
            out.add(String.format(Locale.ROOT,
                    "borda de dia %s contra céu claro = %.2f:1 (mínimo %.1f:1)",
                    Cor.hex(bordaDia), contraste, 3.0));
        }
        if (bordaForca < 0.5f) {
            out.add("a borda de dia não pode ficar abaixo de 0,5 de força (some contra céu claro)");
        }
        if (sombraForca < 0.5f) {
            out.add("o fio de sombra não pode ficar abaixo de 0,5 de força");
        }
        if (peles.length == 0) {
            out.add("declare ao menos uma pele da forma em \"pele\" (o contraste junto à pele)");
        }
        for (int pele : peles) {
            double cp = GramaticaDivina.contrastePele(pele);
            if (cp < 2.0) {
                out.add(String.format(Locale.ROOT,
                        "brasa junto à pele %s = %.2f:1 (mínimo %.1f:1)",
                        Cor.hex(pele), cp, 2.0));
            }
        }
        if (alturaParado > 1f) out.add("a chama parada é mais baixa que a ligada (momentos.parado ≤ 1)");
        if (alturaCarga < 1f) out.add("a chama na carga sobe (momentos.carga ≥ 1)");
        if (alturaGolpe > 1f) out.add("a chama no golpe deita e encurta (momentos.golpe ≤ 1)");
        // Only the first entry of divina.lingua is checked, against a 1.65 limit; a non-numeric
        // entry is reported as invalid instead of throwing.
        if (divina.has("lingua") && divina.get("lingua").isJsonArray()
                && divina.getAsJsonArray("lingua").size() > 0) {
            try {
                float alt = divina.getAsJsonArray("lingua").get(0).getAsFloat();
                if (alt > 1.6501f) {
                    out.add("a chama passa de 1.65 bloco acima do corpo (divina.lingua[0] = " + alt + ")");
                }
            } catch (RuntimeException e) {
                out.add("divina.lingua inválida");
            }
        }
        if (divina.has("rampa")) {
            out.add("\"divina.rampa\" não se declara: o núcleo e a brasa são da gramática; a raça escolhe \"chama\" e \"pontas\"");
        }
        // A formato without a flame must declare grains or the light thread, or nothing but the
        // embers would remain.
        if (!f.chama && poeira <= 0 && lascas <= 0 && !brasaFioDeLuz) {
            out.add("\"sem_chama\" sem grãos nem fio de luz: a aura vira só a brasa "
                    + "(declare \"graos\" ou \"brasa.fioDeLuz\")");
        }
        if (alturaValor >= 0 && alturaAte == alturaDe) out.add("estado.altura: \"de\" e \"ate\" iguais");
        if (varianteDesconhecida != null) {
            out.add("a variante \"" + varianteDesconhecida + "\" não existe em \"variantes\" "
                    + variantes);
        }
        // A halo needs either a flame formato or PINCEL.
        if (beiraHalo > 0 && formatoEfetivo() != AuraFormato.PINCEL && !formatoEfetivo().chama) {
            out.add("\"beira\" pede uma chama (línguas, fumaça, lobos, leque) "
                    + "ou o pincel: no \"sem_chama\" não há beira para acender");
        }
        return out;
    }

    /**
     * Compares the whole int, so a value equal to one of the two constants matches.
     */
    private static void rift8(List<String> out, String campo, int argb) {
        if (argb == RIFT8_OURO || argb == RIFT8_ROXO) {
            out.add(campo + " " + Cor.hex(argb)
                    + ": as cores do Rift 8 da m3 não são identidade de forma");
        }
    }

    /**
     * Cyan is reserved for every race; gold is rejected only for frostdemon.
     */
    private void reservada(List<String> out, String campo, int argb) {
        if (Cor.azulCiano(argb)) {
            out.add(campo + " " + Cor.hex(argb)
                    + ": azul-ciano é reservado à 2ª forma divina");
        }
        if ("frostdemon".equals(raca) && Cor.dourado(argb)) {
            out.add(campo + " " + Cor.hex(argb)
                    + ": o dourado do Clã Freeza é reservado (O Renascimento de F)");
        }
    }
}

package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cor das íris de uma raça e a entrada animada dessa cor.
 *
 * <p>O bloco aceita a forma CURTA {@code "iris": "#RRGGBB"} (íris acesa, mistura total da cor)
 * ou o detalhado: {@code acesa}, {@code luz} (0..1; abaixo de 0,999 apaga), {@code cor},
 * {@code mistura} (0..1, a fração que leva a cor), {@code esclera}, {@code unico} e
 * {@code entraMs} (0..5000, a duração da entrada da cor). Sem {@code iris}, nada muda.</p>
 */
public record IrisDef(boolean declarada, boolean acesa, int cor, float mistura, boolean esclera,
                      boolean unico, int entraMs) {
    /** Nenhum bloco {@code iris}: nada muda. */
    public static final IrisDef NENHUMA = new IrisDef(false, false, -1, 0f, false, false, 0);

    /**
     * Returns NENHUMA when the block is absent, when the short form's colour does not parse, or
     * when the value is neither a primitive nor an object. The short form is always lit with full
     * mixing.
     */
    public static IrisDef ler(JsonObject raiz) {
        if (raiz == null || !raiz.has("iris")) return NENHUMA;
        JsonElement curto = raiz.get("iris");
        if (curto.isJsonPrimitive()) {
            Integer rgb = MarcaDef.cor(curto.getAsString());
            return rgb == null ? NENHUMA
                    : new IrisDef(true, true, rgb & 0xFFFFFF, 1f, false, false, 0);
        }
        if (!curto.isJsonObject()) return NENHUMA;
        JsonObject o = curto.getAsJsonObject();
        // An explicit "acesa" wins. Otherwise the iris stays lit unless "luz" is present and below
        // 0.999, so "luz": 0.5 turns it off.
        boolean acesa = o.has("acesa") ? VisualArquivos.bool(o, "acesa", true)
                : !o.has("luz") || VisualArquivos.num(o, "luz", 1.0) >= 0.999;
        String textoCor = VisualArquivos.texto(o, "cor", null);
        Integer rgb = textoCor == null ? null : MarcaDef.cor(textoCor);
        // -1 means no colour. The mask drops any bits above RGB, so a parsed colour is never
        // negative.
        int cor = rgb == null ? -1 : rgb & 0xFFFFFF;
        // Without a colour, mixing is forced to 0, which keeps temCor() false.
        float mistura = cor < 0 ? 0f : (float) VisualArquivos.num(o, "mistura", 1.0, 0, 1);
        return new IrisDef(true, acesa, cor, mistura, VisualArquivos.bool(o, "esclera", false),
                VisualArquivos.bool(o, "unico", false),
                (int) VisualArquivos.num(o, "entraMs", 0.0, 0, 5000));
    }

    /** A mesma definição SEM a cor: a visibilidade ("acesa") continua valendo, a cor não. */
    public IrisDef semCor() {
        // Returns this unchanged when there is already no colour.
        return cor < 0 ? this : new IrisDef(declarada, acesa, -1, 0f, esclera, unico, entraMs);
    }

    public boolean temCor() {
        return cor >= 0 && mistura > 0f;
    }

    /** A raça declara o bloco e acende as íris (brilho OU cor). */
    public boolean vale() {
        return declarada && (acesa || temCor());
    }

    /**
     * A base {@code [r,g,b]} 0..1 misturada à cor das íris na fração {@code mistura × azul}
     * ({@code azul} limitado a 0..1), escrita em {@code buffer}. Sem base válida, ou sem cor,
     * a base volta INTACTA.
     */
    public float[] cor(float[] base, float azul, float[] buffer) {
        // Without a colour this returns base itself, not buffer, so callers must use the return
        // value. buffer needs at least 3 slots.
        if (!temCor() || base == null || base.length < 3) return base;
        // azul is clamped first. With mistura 0.5 and azul 2, t is 0.5, so a base red of 0 against
        // colour red 0xFF gives 0.5.
        float t = mistura * Math.max(0f, Math.min(1f, azul));
        buffer[0] = base[0] + ((cor >> 16 & 0xFF) / 255f - base[0]) * t;
        buffer[1] = base[1] + ((cor >> 8 & 0xFF) / 255f - base[1]) * t;
        buffer[2] = base[2] + ((cor & 0xFF) / 255f - base[2]) * t;
        return buffer;
    }

    /**
     * A fração da ENTRADA dada {@code ms} desde o instante em que a entrada começou: {@code 0} no
     * início, {@code 1} quando a entrada terminou ou quando não há entrada.
     */
    public float entrada(long ms) {
        // With entraMs 400 and ms 100 this gives 0.25. A negative ms gives 0.
        if (entraMs <= 0 || ms >= entraMs) return 1f;
        return ms <= 0 ? 0f : (float) ms / entraMs;
    }

    /** Os erros do bloco {@code iris}. Sem o bloco, nada. */
    public static java.util.List<String> validar(String rotulo, JsonObject raiz) {
        java.util.List<String> e = new java.util.ArrayList<>();
        if (raiz == null || !raiz.has("iris")) return e;
        JsonElement curto = raiz.get("iris");
        String a = rotulo + "/marcas: iris";
        if (curto.isJsonPrimitive()) {
            if (MarcaDef.cor(curto.getAsString()) == null)
                e.add(a + ": cor inválida: " + curto.getAsString());
        } else if (curto.isJsonObject()) {
            JsonObject o = curto.getAsJsonObject();
            String textoCor = VisualArquivos.texto(o, "cor", null);
            if (textoCor != null && MarcaDef.cor(textoCor) == null)
                e.add(a + ": cor inválida: " + textoCor);
            if (o.has("mistura") && (VisualArquivos.num(o, "mistura", 1) < 0
                    || VisualArquivos.num(o, "mistura", 1) > 1))
                e.add(a + ": mistura fora de 0..1");
            if (o.has("entraMs") && (VisualArquivos.num(o, "entraMs", 0.0) < 0
                    || VisualArquivos.num(o, "entraMs", 0.0) > 5000))
                e.add(a + ": entraMs fora de 0..5000");
        } else {
            e.add(a + ": tem de ser um objeto ou uma cor \"#RRGGBB\"");
        }
        // O azul-ciano é reservado à segunda forma divina.
        IrisDef leu = ler(raiz);
        if (leu.cor() >= 0 && Cor.azulCiano(leu.cor())) {
            e.add(a + ": " + Cor.hex(leu.cor())
                    + " é AZUL-CIANO (reservado à 2ª forma divina)");
        }
        return e;
    }
}

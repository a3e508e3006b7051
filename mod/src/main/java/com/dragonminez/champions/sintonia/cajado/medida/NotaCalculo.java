package com.dragonminez.champions.sintonia.cajado.medida;

import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * O cálculo da nota do exame ({@link NotaExame}), a partir dos golpes fortes usados, do
 * tempo, da ajuda e do checkpoint, com os limites vivos de uma {@link Tabela}.
 */
public final class NotaCalculo {

    /**
     * This class holds only static methods and is never instantiated.
     */
    private NotaCalculo() { }

    /**
     * Os limites da escala de notas por nota e tier. Começa nas defaults do {@link NotaExame};
     * o que o JSON não diz mantém-se.
     */
    public static final class Tabela {
        /** Golpes fortes máximos por nota e tier (1..3); negativo = sem limite. */
        final int[][] fortes = new int[4][3];
        /** Segundos máximos por nota e tier (1..3); {@code -1} = sem tempo. */
        final int[][] tempoS = new int[4][3];
        /** Se a nota exige não ter usado ajuda. */
        final boolean[] semAjuda = new boolean[4];
        /** Se a nota exige não ter usado checkpoint. */
        final boolean[] semCheckpoint = new boolean[4];

        /** Os limites sem JSON — as defaults do {@link NotaExame}. */
        public static Tabela padrao() {
            Tabela t = new Tabela();
            for (NotaExame e : NotaExame.values()) {
                int i = e.ordinal();
                // Only MESA_FARTA and PUDIM get a time budget, and only they forbid the
                // checkpoint.
                boolean orcado = e == NotaExame.MESA_FARTA || e == NotaExame.PUDIM;
                for (int tier = 1; tier <= 3; tier++) {
                    // PRATO_CHEIO's strike limit varies by tier. Every other grade uses its fixed
                    // ceiling.
                    t.fortes[i][tier - 1] = e == NotaExame.PRATO_CHEIO ? e.porNivel(tier) : e.tetoFixo;
                    t.tempoS[i][tier - 1] = orcado ? e.porNivel(tier) : -1;
                }
                // Every grade except PETISCO forbids help by default.
                t.semAjuda[i] = e != NotaExame.PETISCO;
                t.semCheckpoint[i] = orcado;
            }
            return t;
        }

        /** O JSON por cima das defaults. Um campo inválido vale como ausente. */
        public static Tabela ler(JsonObject banda) {
            // Starting from the defaults means the JSON only has to give the values it changes.
            Tabela t = padrao();
            if (banda == null) return t;
            for (NotaExame e : NotaExame.values()) {
                JsonElement el = banda.get(e.id);
                // A grade that is absent, or not an object, keeps its defaults.
                if (el == null || !el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                int i = e.ordinal();
                tres(o, "golpesFortes", t.fortes[i]);
                tres(o, "tempoS", t.tempoS[i]);
                // The has() check keeps the default when the key is absent. A key that is present
                // but not a boolean becomes false.
                if (o.has("semAjuda")) t.semAjuda[i] = Medida.bool(o, "semAjuda");
                if (o.has("semCheckpoint")) t.semCheckpoint[i] = Medida.bool(o, "semCheckpoint");
            }
            return t;
        }

        /** Copia um array de três inteiros em -1..3600 para {@code alvo}; senão deixa-o como está. */
        private static void tres(JsonObject o, String chave, int[] alvo) {
            JsonElement el = o.get(chave);
            if (el == null || !el.isJsonArray()) return;
            JsonArray arr = el.getAsJsonArray();
            if (arr.size() != 3) return;
            // Values are read into a buffer so that one bad element leaves alvo completely
            // unchanged, never half copied.
            int[] lidos = new int[3];
            try {
                for (int i = 0; i < 3; i++) {
                    lidos[i] = arr.get(i).getAsInt();
                    // -1 is the lowest value allowed and means no limit.
                    if (lidos[i] < -1 || lidos[i] > 3600) return;
                }
            } catch (RuntimeException e) { return; }
            System.arraycopy(lidos, 0, alvo, 0, 3);
        }

        /** Golpes fortes máximos da nota para o tier (clamp 1..3); negativo = sem limite. */
        public int fortes(NotaExame e, int tier) { return fortes[e.ordinal()][Math.max(1, Math.min(3, tier)) - 1]; }
        /** Segundos máximos (clamp 1..3); {@code -1} = sem tempo. */
        public int tempoS(NotaExame e, int tier) { return tempoS[e.ordinal()][Math.max(1, Math.min(3, tier)) - 1]; }
        /** Se a nota exige não ter usado ajuda. */
        public boolean semAjuda(NotaExame e) { return semAjuda[e.ordinal()]; }
        /** Se a nota exige não ter usado checkpoint. */
        public boolean semCheckpoint(NotaExame e) { return semCheckpoint[e.ordinal()]; }
    }

    /**
     * A maior nota cujos limites se cumprem, limitada pela ajuda e pelo checkpoint.
     * PETISCO é o piso. {@code tabela} nula = as defaults.
     */
    public static NotaExame calcular(int tier, boolean comAjuda, boolean comCheckpoint,
                                     int fortesUsados, double segundos,
                                     Tabela tabela) {
        Tabela tab = tabela != null ? tabela : Tabela.padrao();
        NotaExame[] ordem = NotaExame.values();
        // This scans from the last grade down. Index 0 is never tested, and the fallback is
        // PETISCO.
        for (int i = ordem.length - 1; i >= 1; i--) {
            NotaExame e = ordem[i];
            // The matching grade is passed through limitar with the help and checkpoint flags
            // before it is returned.
            if (cumpre(e, tier, comAjuda, comCheckpoint, fortesUsados, segundos, tab))
                return e.limitar(comAjuda, comCheckpoint);
        }
        return NotaExame.PETISCO;
    }

    public static boolean cumpre(NotaExame e, int tier, boolean comAjuda, boolean comCheckpoint,
                                 int fortesUsados, double segundos, Tabela tab) {
        if (e == NotaExame.PETISCO) return true;
        if (comAjuda && tab.semAjuda(e)) return false;
        if (comCheckpoint && tab.semCheckpoint(e)) return false;
        int f = tab.fortes(e, tier), t = tab.tempoS(e, tier);
        // A negative f means no limit. With f = 2, using 3 strikes fails.
        if (f >= 0 && fortesUsados > f) return false;
        // Reaching exactly t seconds still passes.
        return t < 0 || segundos <= t;
    }

    /**
     * O que faltou para a nota seguinte a {@code nota} ({@code null} = a primeira).
     * Vazio = nada a apontar ou não há nota seguinte.
     */
    public static String faltou(NotaExame nota, int tier, boolean comAjuda, boolean comCheckpoint,
                                int fortesUsados, double segundos, Tabela tab) {
        // A null nota points at the first grade.
        int i = nota == null ? 0 : nota.ordinal() + 1;
        if (i >= NotaExame.values().length) return "";
        NotaExame alvo = NotaExame.values()[i];
        // The checks run in order (help, checkpoint, strikes, time), and only the first shortfall
        // is reported.
        if (comAjuda && tab.semAjuda(alvo)) return "ajuda";
        if (comCheckpoint && tab.semCheckpoint(alvo)) return "checkpoint";
        int f = tab.fortes(alvo, tier), t = tab.tempoS(alvo, tier);
        if (f >= 0 && fortesUsados > f) return "fortes:" + fortesUsados + ">" + f;
        // Time is rounded up for display, so 90.2 s shows as "tempo:91>90".
        if (t >= 0 && segundos > t) return "tempo:" + (int) Math.ceil(segundos) + ">" + t;
        return "";
    }
}

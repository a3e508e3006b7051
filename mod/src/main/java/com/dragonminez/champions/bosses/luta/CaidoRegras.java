package com.dragonminez.champions.bosses.luta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Regras puras da forma caído, fora de mundo e fora de rede.
 */
public final class CaidoRegras {

    private CaidoRegras() {
    }

    /** Quando o shift conta como "tecla segurada". A tecla dedicada não passa por aqui. */
    public enum Shift {
        SEMPRE, CHAO, NUNCA;

        /**
         * Null or unrecognised text returns padrao. Both "chao" and "chão" are accepted.
         */
        static Shift de(String texto, Shift padrao) {
            if (texto == null) return padrao;
            return switch (texto.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "sempre" -> SEMPRE;
                case "chao", "chão" -> CHAO;
                case "nunca" -> NUNCA;
                default -> padrao;
            };
        }
    }

    /** Ajustes da forma caído carregados do JSON. */
    public static final class Ajustes {
        /**
         * These initial values apply only to new Ajustes(). de() uses its own defaults for tecla
         * (true), shift (CHAO), umPorVez (true), folgaMs (400), fixoNoAr (true) and avisos (true).
         */
        public long caidoMs = 10_000;
        public long esperaMs = 30_000;
        public long levantarMs = 2_500;
        public long protecaoMs = 3_000;
        /**
         * Not read from JSON, so every loaded Ajustes uses 1000.
         */
        public long passoMaxMs = 1_000;
        public int quedaDaEspera = 4;
        public double raioLevantar = 3.0;
        public double vidaLevantar = 0.35;
        public double vidaBorda = 0.30;
        public double vidaCaido = 0.05;
        public boolean tecla = false;
        public Shift shift = Shift.SEMPRE;
        public boolean umPorVez = false;
        public long folgaMs = 0;
        public boolean fixoNoAr = false;
        public boolean avisos = false;
        public double raioAviso = 160.0;

        public static Ajustes de(JsonObject o) {
            Ajustes a = new Ajustes();
            // Each value is bounded to the given range, so caidoMs always falls between 500 and
            // 600000.
            a.caidoMs = ZonaRegras.inteiro(o, "caido_ms", a.caidoMs, 500, 600_000);
            a.esperaMs = ZonaRegras.inteiro(o, "caido_espera_ms", a.esperaMs, 500, 600_000);
            a.quedaDaEspera = (int) ZonaRegras.inteiro(o, "caido_espera_da_queda", a.quedaDaEspera, 1, 1000);
            a.levantarMs = ZonaRegras.inteiro(o, "levantar_ms", a.levantarMs, 0, 60_000);
            a.protecaoMs = ZonaRegras.inteiro(o, "protecao_ms", a.protecaoMs, 0, 60_000);
            a.raioLevantar = ZonaRegras.numero(o, "levantar_raio", a.raioLevantar, 1, 32);
            a.vidaLevantar = ZonaRegras.numero(o, "vida_levantar", a.vidaLevantar, 0.01, 1.0);
            a.vidaBorda = ZonaRegras.numero(o, "vida_borda", a.vidaBorda, 0.01, 1.0);
            a.vidaCaido = ZonaRegras.numero(o, "vida_caido", a.vidaCaido, 0.01, 1.0);
            a.tecla = ZonaRegras.logico(o, "levantar_tecla", true);
            JsonElement modo = o == null ? null : o.get("levantar_shift");
            a.shift = Shift.de(modo != null && modo.isJsonPrimitive() ? modo.getAsString() : null, Shift.CHAO);
            // Sem tecla e sem shift não haveria como levantar.
            if (!a.tecla && a.shift == Shift.NUNCA) a.shift = Shift.SEMPRE;
            a.umPorVez = ZonaRegras.logico(o, "levantar_um_por_vez", true);
            a.folgaMs = ZonaRegras.inteiro(o, "levantar_folga_ms", 400, 0, 5_000);
            a.fixoNoAr = ZonaRegras.logico(o, "caido_fixo_no_ar", true);
            a.avisos = ZonaRegras.logico(o, "caido_avisos", true);
            a.raioAviso = ZonaRegras.numero(o, "caido_aviso_raio", a.raioAviso, 8, 512);
            return a;
        }

        /** Máscara dos canais de entrada: 1 tecla, 2 shift no chão, 4 shift sempre. */
        public int modoEntrada() {
            // Examples: tecla with CHAO gives 3, and no tecla with SEMPRE gives 4. Bits 2 and 4
            // are never both set.
            return (tecla ? 1 : 0) | (shift == Shift.CHAO ? 2 : 0) | (shift == Shift.SEMPRE ? 4 : 0);
        }
    }

    /** Duração em ms de uma queda, pela ordem dela. */
    public static long duracaoMs(int aplicacao, Ajustes a) {
        // With quedaDaEspera 4, falls 1 to 3 last caidoMs and the 4th and later last esperaMs.
        return aplicacao >= a.quedaDaEspera ? a.esperaMs : a.caidoMs;
    }

    public static boolean acabou(long expiraEm, long agora) {
        // Expiry is inclusive, so agora equal to expiraEm counts as finished.
        return agora >= expiraEm;
    }

    /** Avança o acumulador enquanto segura, limitando cada passo a passoMaxMs. Soltou, zera. */
    public static long segurar(long acumulado, boolean segurando, long dtMs, Ajustes a) {
        if (!segurando) return 0L;
        // Each step is clamped to between 0 and passoMaxMs, so one lag spike cannot finish the
        // stand-up. For example, dt 3000 adds only 1000.
        return acumulado + Math.max(0L, Math.min(dtMs, a.passoMaxMs));
    }

    public static boolean completou(long acumulado, Ajustes a) {
        return acumulado >= a.levantarMs;
    }

    /** Alvo dentro do raio, comparando ao quadrado. */
    public static boolean noAlcance(double dx, double dy, double dz, double raio) {
        // Comparing squares avoids a square root. A point exactly on the radius counts as in
        // reach.
        return dx * dx + dy * dy + dz * dz <= raio * raio;
    }

    /** O jogador está segurando para levantar, pela tecla dedicada ou pelo shift conforme o modo? */
    public static boolean segurando(boolean canalTecla, boolean canalMoveis, boolean noChao, Ajustes a) {
        if (a.tecla && canalTecla) return true;
        return switch (a.shift) {
            case SEMPRE -> canalMoveis;
            case CHAO -> canalMoveis && noChao;
            case NUNCA -> false;
        };
    }

    /** Estado do levantar: tempo acumulado segurando e tempo solto desde a última vez. */
    public static final class Canal {
        public long acumuladoMs, soltoMs;
    }

    /**
     * Um passo do levantar. Soltar por até folgaMs mantém o acumulado. Devolve verdadeiro no passo
     * em que completa.
     */
    public static boolean passo(Canal c, boolean segurando, long dtMs, Ajustes a) {
        // A negative dt counts as zero.
        long dt = Math.max(0L, dtMs);
        if (segurando) {
            c.soltoMs = 0L;
            c.acumuladoMs = segurar(c.acumuladoMs, true, dt, a);
            return completou(c.acumuladoMs, a);
        }
        // Each released step counts at least 1 ms, so even dt 0 eventually resets. Example: with
        // folgaMs 400 and 50 ms steps, 8 released steps keep the total and the 9th resets it.
        c.soltoMs += Math.max(1L, dt);
        if (c.soltoMs > a.folgaMs) {
            c.acumuladoMs = 0L;
            c.soltoMs = 0L;
        }
        return false;
    }

    /** Quem pode levantar qual caído, com o custo da escolha. */
    public record Opcao(java.util.UUID quem, java.util.UUID caido, double custo) {}

    /**
     * Atribui a cada caído quem vai levantá-lo. Pares atuais ainda válidos ficam; o resto é
     * distribuído pelo menor custo.
     *
     * @param pegaUnica cada um levanta no máximo um caído por vez
     * @param atuais    atribuições atuais, caído -> quem
     */
    public static java.util.Map<java.util.UUID, java.util.UUID> atribuir(
            java.util.List<Opcao> opcoes, java.util.Map<java.util.UUID, java.util.UUID> atuais, boolean pegaUnica) {
        java.util.Map<java.util.UUID, java.util.UUID> porCaido = new java.util.HashMap<>();
        java.util.Set<java.util.UUID> comPega = new java.util.HashSet<>();
        java.util.Set<String> validos = new java.util.HashSet<>();
        // The "quem|caido" string marks which pairs are still offered this round.
        for (Opcao o : opcoes) validos.add(o.quem() + "|" + o.caido());
        // Current pairs are kept first. With pegaUnica, if one helper appears on two caídos, the
        // map's iteration order decides which one keeps them.
        for (var e : atuais.entrySet()) {
            java.util.UUID caido = e.getKey();
            java.util.UUID quem = e.getValue();
            if (quem != null && validos.contains(quem + "|" + caido)
                    && (!pegaUnica || !comPega.contains(quem))) {
                porCaido.put(caido, quem);
                comPega.add(quem);
            }
        }
        java.util.List<Opcao> ordenadas = new java.util.ArrayList<>(opcoes);
        // List.sort is stable, so equal costs keep their order from opcoes.
        ordenadas.sort(java.util.Comparator.comparingDouble(Opcao::custo));
        for (Opcao o : ordenadas) {
            // Assignment is greedy by ascending cost. Each caído gets the cheapest helper who is
            // still free.
            if (porCaido.containsKey(o.caido())) continue;
            if (pegaUnica && comPega.contains(o.quem())) continue;
            porCaido.put(o.caido(), o.quem());
            comPega.add(o.quem());
        }
        return porCaido;
    }

    /** Custo de mira: ângulo entre a direção a e o vetor b, mais um pouco pela distância de b. */
    public static double custoMira(double ax, double ay, double az, double bx, double by, double bz) {
        double len2 = bx * bx + by * by + bz * bz;
        // A near-zero b costs 0, which avoids dividing by zero.
        if (Math.sqrt(len2) < 1.0e-6) return 0.0;
        // Clamping keeps rounding error from taking acos outside its domain. a is not normalized
        // here, so the result is a true angle only when a is a unit vector. Example: a (1,0,0), b
        // (0,0,10) gives about 1.571 + 0.1 = 1.671.
        double cos = Math.max(-1.0, Math.min(1.0, (ax * bx + ay * by + az * bz) / Math.sqrt(len2)));
        return Math.acos(cos) + Math.sqrt(len2) * 0.01;
    }
}

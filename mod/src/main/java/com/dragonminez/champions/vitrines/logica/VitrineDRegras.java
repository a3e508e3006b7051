package com.dragonminez.champions.vitrines.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Beerus B39/B50/B51: numeros do silencio, da carga e das ondas. Todas as
 * leituras vem do bloco JSON e sao limitadas a faixas fixas. Dependencia so
 * de Gson + matematica pura.
 */
public final class VitrineDRegras {

    private VitrineDRegras() {}

    public static final String V8 = "whis_mestre_b50";
    public static final String V9 = "beerus_serio_b51";
    public static final String V6 = "beerus_borda_b39";
    public static final int ECOS_MAX = 4;
    public static final double EXPOENTE = 2.2;

    // ==================== clamp ====================

    public static double lim(double v, double amin, double amax) {
        // NaN passes through unchanged. Assumes amin <= amax.
        return v < amin ? amin : Math.min(v, amax);
    }

    /** Curva smoothstep: desacelera nas pontas. */
    public static double su(double x) {
        x = lim(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    // ==================== leitura defensiva do JSON ====================

    private static double n(JsonObject p, String k, double d) {
        try {
            JsonElement e = p == null ? null : p.get(k);
            // Missing keys, a null object, non-numbers and quoted numbers all fall back to the
            // default.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    ? e.getAsDouble() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    private static String s(JsonObject p, String k, String d) {
        try {
            JsonElement e = p == null ? null : p.get(k);
            // Any primitive is accepted, so numbers and booleans come back as text.
            return e != null && e.isJsonPrimitive() ? e.getAsString() : d;
        } catch (RuntimeException ex) {
            return d;
        }
    }

    private static JsonObject obj(JsonObject p, String k) {
        JsonElement e = p == null ? null : p.get(k);
        // Never null: a missing or non-object key gives a new empty object, so every read falls to
        // its default.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static double[] par(JsonObject p, String k, double d0, double d1) {
        try {
            JsonElement e = p == null ? null : p.get(k);
            if (e != null && e.isJsonArray()) {
                JsonArray a = e.getAsJsonArray();
                if (a.size() >= 2) return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
            }
        } catch (RuntimeException ignored) {
        }
        return new double[]{d0, d1};
    }

    /** O bloco mecanicas.ondas (se ausente, devolve vazio - valem os padroes). */
    public static JsonObject blocoOndas(JsonObject shaderParams) {
        return obj(obj(shaderParams, "mecanicas"), "ondas");
    }

    // ==================== B51: silencio ====================

    /** Mecanica do silencio: tudo editavel dentro de faixas fixas. */
    public record Silencio(double forca, double rampa, double corte,
                           double batimentoDeMs, double batimentoAteMs,
                           String som, double vol) {

        static Silencio ler(JsonObject m) {
            return new Silencio(
                    lim(n(m, "forca", 1.0), 0, 1), lim(n(m, "rampa", 0.05), 0.005, 0.5),
                    lim(n(m, "corte", 0.92), 0, 1), lim(n(m, "batimentoDeMs", 1100), 300, 4000),
                    lim(n(m, "batimentoAteMs", 620), 300, 4000),
                    s(m, "som", "dragonminez:oozaru_heartbeat"), lim(n(m, "vol", 1.0), 0, 2));
        }
    }

    /** Forca do silencio a partir do progresso depois da virada. */
    public static double forcaDoSilencio(Silencio s, double progresso, double virada) {
        // rampa is at least 0.005, so the division is safe. Before virada the result is 0.
        // Example: rampa 0.05, 0.025 past virada gives su(0.5) = half of forca.
        return s.forca() * su((progresso - virada) / s.rampa());
    }

    /** Volume do ambiente: abafa a fracao <code>montante</code> da intensidade do som. */
    public static double volume(double intensidadeDoSom, double montante) {
        return 1.0 - lim(montante, 0, 1) * lim(intensidadeDoSom, 0, 1);
    }

    public static double periodoDoBatimento(Silencio s, double progresso, double virada) {
        // The floor of 1e-6 avoids dividing by zero when virada is 1. Example: 1100 to 620 ms,
        // halfway gives 860 ms.
        double t = lim((progresso - virada) / Math.max(1e-6, 1.0 - virada), 0, 1);
        return s.batimentoDeMs() + (s.batimentoAteMs() - s.batimentoDeMs()) * t;
    }

    // ==================== B51: a carga que encolhe ====================

    /** Raio da carga: vai de raioDe a raioAte conforme o progresso passa da virada. */
    public static double raioDaCarga(Carga c, double progresso, double virada) {
        double t = su(lim((progresso - virada) / Math.max(1e-6, 1.0 - virada), 0, 1));
        return c.raioDe() + (c.raioAte() - c.raioDe()) * t;
    }

    public record Carga(double raioDe, double raioAte, double espessura,
                        int cor, int cor2) {
        static Carga ler(JsonObject m) {
            return new Carga(lim(n(m, "raioDe", 16.0), 1, 96),
                    lim(n(m, "raioAte", 2.6), 0.5, 96),
                    lim(n(m, "espessura", 0.5), 0.05, 6.0),
                    VitrineDRegras.cor(m, "cor", 0xB266FF), VitrineDRegras.cor(m, "cor2", 0xFFFFFF));
        }
    }

    // ==================== B50/B39: as ondas ====================

    /** Janela de interferencia sobre o progresso do golpe. */
    public static final class Janela {
        /** Evento da ultima transicao, consumido por drenar(). */
        public enum Evento { NADA, ABRIU, FALHOU, ANULOU }

        private boolean aberta;
        private long ateMs;
        private long pausadaEm = Long.MIN_VALUE;
        private int falhas;
        private int abertas;
        private int domUsados;
        private double ultimo = Double.NaN;
        private Evento evento = Evento.NADA;

        public boolean aberta() { return aberta; }
        public int falhas() { return falhas; }
        public int abertas() { return abertas; }
        public long ateMs() { return ateMs; }

        /** Drena o evento desta transicao (consome: ABRIU/FALHOU/ANULOU so sai 1x). */
        public Evento drenar() {
            // Only the latest transition is kept. An undrained event is overwritten by the next
            // one.
            Evento e = evento;
            evento = Evento.NADA;
            return e;
        }

        /**
         * Um frame. Devolve o progresso corrigido pelo multiplicador enquanto
         * a janela esta aberta, o progresso de volta quando ela vence (falha),
         * 1.0 quando o projetado chega ao fim (anulada), ou NaN quando nao ha
         * nada a alterar.
         */
        public double passo(Ondas o, double progresso, boolean aoVivo, long agoraMs) {
            // While paused the open window's deadline moves forward by the paused span, so a pause
            // never eats window time. Example: paused at 1000 ms, next step at 1500 ms, ateMs
            // grows by 500. A pause while closed is just cleared.
            if (pausadaEm != Long.MIN_VALUE) {
                if (aberta) ateMs += Math.max(0, agoraMs - pausadaEm);
                pausadaEm = Long.MIN_VALUE;
            }
            // Leaving live play closes the window without counting a failure and without touching
            // falhas or abertas.
            if (!aoVivo) {
                aberta = false;
                ultimo = progresso;
                return Double.NaN;
            }
            if (!aberta) {
                if (progresso >= o.abre() - 1e-9) {
                    aberta = true;
                    abertas++;
                    domUsados = 0;
                    // Length uses the failures so far. Example: 8 s + 1.5 s x 2 failures = 11 s,
                    // capped at janelaMaxS.
                    ateMs = agoraMs + (long) (janelaS(o, falhas) * 1000.0);
                    evento = Evento.ABRIU;
                }
                ultimo = progresso;
                return Double.NaN;
            }
            // With no earlier frame (ultimo NaN) delta is 0, so the first open frame is never sped
            // up. Only forward motion is amplified. Example: ultimo 0.90, progresso 0.91, mult 3
            // gives 0.93.
            double delta = Double.isNaN(ultimo) ? 0.0 : progresso - ultimo;
            double projetado = delta > 0 ? progresso + delta * (mult(o, falhas) - 1.0) : progresso;
            // Reaching the end is checked before the deadline, so a frame that does both counts as
            // ANULOU, not FALHOU.
            if (projetado >= 1.0 - 1e-9) {
                aberta = false;
                ultimo = 1.0;
                evento = Evento.ANULOU;
                return 1.0;
            }
            // Each failure raises the next window's multiplier and length. falhaVolta is at most
            // abre - 0.02, so the window does not reopen on the progress it returns.
            if (agoraMs >= ateMs) {
                aberta = false;
                falhas += 1;
                ultimo = o.falhaVolta();
                evento = Evento.FALHOU;
                return o.falhaVolta();
            }
            // ultimo keeps the corrected value so the next delta is measured from it. NaN means no
            // change (no forward motion or mult 1).
            ultimo = projetado;
            return projetado == progresso ? Double.NaN : projetado;
        }

        /** Impulso extra dentro da janela aberta: adianta o progresso e estende o prazo. */
        public double dom(Ondas o, double ultimo, long agoraMs) {
            if (!aberta || domUsados >= o.domPorJanela()) return Double.NaN;
            // If neither impulse nor extension would do anything, no use is spent.
            if (o.domImpulso() <= 0 && o.domEstendeS() <= 0) return Double.NaN;
            domUsados += 1;
            ateMs += (long) (o.domEstendeS() * 1000.0);
            // The impulse starts from the caller's value, not the stored ultimo, and is capped at
            // 1. Reaching 1 annuls the window, like passo does.
            double novo = Math.min(1.0, ultimo + o.domImpulso());
            this.ultimo = novo;
            if (novo >= 1.0 - 1e-9) {
                aberta = false;
                evento = Evento.ANULOU;
            }
            return novo;
        }

        /** Pausa o relogio da janela; o prazo e estendido no proximo passo. */
        public void pausar(long agoraMs) {
            // Only the first pause is recorded, so repeated calls keep the earliest time and the
            // whole span is credited.
            if (pausadaEm == Long.MIN_VALUE) pausadaEm = agoraMs;
        }
    }

    /** Atraso do eco de indice i. */
    public static double ecoAtraso(int i) {
        return 0.075 * i;
    }

    /** Forca do eco de indice i: cai pela metade a cada eco. */
    public static double ecoForca(int i) {
        // Example: index 3 gives delay 0.225 and force 0.125. Index 0 gives no delay and full
        // force.
        return Math.pow(0.5, i);
    }

    /**
     * Raio do anel da onda. Com inicioFade em (0, 1) cresce ate raioFim e
     * depois recolhe ate zero; senao so cresce.
     */
    public static double raioDaOnda(double t, double raioIni, double raioFim, double inicioFade, double potencia) {
        t = lim(t, 0, 1);
        // Outside the open interval (0, 1), including NaN, the ring only grows.
        if (!(inicioFade > 0 && inicioFade < 1)) return raioIni + (raioFim - raioIni) * expansao(t, potencia);
        if (t <= inicioFade) return raioIni + (raioFim - raioIni) * expansao(t / inicioFade, potencia);
        double u = (t - inicioFade) / (1.0 - inicioFade);
        // The collapse goes from raioFim down to 0, not back to raioIni.
        return raioFim * (1.0 - u * u * (3 - 2 * u));
    }

    /** Expansao nao-linear de ondas: rapido na saida, lento no fim (potencia) */
    public static double expansao(double t, double potencia) {
        t = lim(t, 0, 1);
        double pot = lim(potencia, 0.5, 6.0);
        // Example: pot 2.2, t 0.5 gives 1 - 0.5^2.2 = about 0.78.
        return 1.0 - Math.pow(1.0 - t, pot);
    }

    /** Opacidade da onda: fade-in (0-4%), fade-out (92-100%) quando ha inicioFade. */
    public static double alfaDaOnda(double t, double inicioFade) {
        t = lim(t, 0, 1);
        double nasce = Math.min(1.0, t / 0.04);
        // Without a fade start, opacity decays as (1-t)^1.4 from the start.
        if (!(inicioFade > 0 && inicioFade < 1)) return nasce * Math.pow(1.0 - t, 1.4);
        // Full until t = 0.92, then linear down to 0 at t = 1.
        double morre = Math.min(1.0, (1.0 - t) / 0.08);
        return nasce * morre;
    }

    /** Largura da onda: cresce com o progresso, mais um acrescimo fixo por deslocamento. */
    public static double larguraDaOnda(double t, double deslocamento, double largura) {
        // Example: t 0.5, largura 1, deslocamento 2 gives 0.75 + 0.06 = 0.81.
        return largura * (0.5 + 0.5 * lim(t, 0, 1)) + 0.03 * deslocamento;
    }

    /**
     * Perfil das ondas sobre a frente normalizada: posicoes, alfas e
     * mistura de cor de cada ponto.
     */
    public static final double[] PERFIL_S = {-1.0, -0.55, -0.2, -0.05, 0.0, 0.035};
    /**
     * These arrays are parallel: same length and order as PERFIL_S.
     */
    public static final double[] PERFIL_A = {0.00, 0.10, 0.40, 0.92, 1.00, 0.00};
    /** 0 = cor, 1 = cor2. */
    public static final double[] PERFIL_MIX = {0.0, 0.1, 0.45, 0.85, 1.0, 1.0};

    /** Cor do perfil = mix(cor, cor2, PERFIL_MIX[indice]). */
    public static int corDoPerfil(int indice, int cor, int cor2) {
        // indice must be 0..5, or the array access throws.
        return mix(cor, cor2, PERFIL_MIX[indice]);
    }

    /** mix de duas cores hex 0xRRGGBB, t clampado 0..1. */
    public static int mix(int c1, int c2, double t) {
        t = lim(t, 0, 1);
        // Channels are blended and rounded separately, and any bits above 0xFFFFFF are dropped.
        // Example: 0x000000 to 0xFFFFFF at 0.5 gives 0x808080.
        int r = (int) Math.round(((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * t);
        int b = (int) Math.round((c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Le uma cor "#RRGGBB"; qualquer outro formato devolve o padrao. */
    public static int cor(JsonObject p, String k, int d) {
        try {
            String v = s(p, k, "");
            // A missing key reads as "" and gets the default. Bad hex throws and is caught here.
            if (!v.startsWith("#") || v.length() != 7) return d;
            return Integer.parseInt(v.substring(1), 16);
        } catch (RuntimeException e) {
            return d;
        }
    }

    // ==================== Ondas: os numeros do bloco ====================

    /** Os numeros do bloco mecanicas.ondas (limitados a faixas fixas). */
    public record Ondas(double abre, double janelaS, double mult, double multPorFalha,
                        double multMax, double janelaPorFalhaS, double janelaMaxS,
                        double falhaVolta, int fase, double domImpulso,
                        double domEstendeS, int domPorJanela, String escapouGolpe,
                        String escapouFala, double escapouRecargaS,
                        Silencio silencio, Carga carga) {

        /** Fase negativa = a ultima fase. */
        public boolean naFase(int faseAtual, int totalFases) {
            int f = fase < 0 ? totalFases - 1 : fase;
            return faseAtual == f;
        }

        public static Ondas ler(JsonObject m) {
            double abre = lim(n(m, "abre", 0.86), 0.30, 0.98);
            // The upper bound depends on abre, so abre must be read first. abre is at least 0.30,
            // so the range never inverts.
            double falhaVolta = lim(n(m, "falhaVolta", 0.82), 0.0, abre - 0.02);
            double mult = lim(n(m, "mult", 3.0), 1.0, 8.0);
            double janelaS = lim(n(m, "janelaS", 8.0), 1.5, 60.0);
            // multMax and janelaMaxS are raised to at least the base values, so the cap never sits
            // below the start.
            return new Ondas(abre, janelaS, mult,
                    lim(n(m, "multPorFalha", 1.0), 0.0, 4.0), Math.max(mult, lim(n(m, "multMax", 5.0), 1.0, 12.0)),
                    lim(n(m, "janelaPorFalhaS", 1.5), 0.0, 30.0), Math.max(janelaS, lim(n(m, "janelaMaxS", 12.0), 1.5, 120.0)),
                    falhaVolta, (int) Math.round(n(m, "fase", -1)),
                    lim(n(m, "domImpulso", 0.040), 0.0, 0.30), lim(n(m, "domEstendeS", 2.0), 0.0, 30.0),
                    (int) lim(Math.round(n(m, "domPorJanela", 1)), 0, 10),
                    s(m, "escapouGolpe", "bote_hakai"), s(m, "escapouFala", "escapou"),
                    lim(n(m, "escapouRecargaS", 25.0), 0.0, 600.0),
                    Silencio.ler(obj(m, "silencio")), Carga.ler(obj(m, "carga")));
        }
    }

    /** Multiplicador e duracao da janela: crescem com as falhas ate o teto. */
    public static double mult(Ondas o, int falhas) {
        // Negative failure counts act as 0. Example: 3 + 1 x 3 = 6, capped at multMax 5.
        return Math.min(o.multMax(), o.mult() + o.multPorFalha() * Math.max(0, falhas));
    }
    public static double janelaS(Ondas o, int falhas) {
        return Math.min(o.janelaMaxS(), o.janelaS() + o.janelaPorFalhaS() * Math.max(0, falhas));
    }
}

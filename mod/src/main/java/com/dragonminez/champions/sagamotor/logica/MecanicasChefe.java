/*
 * Runs three boss mechanics as state machines that the engine steps with its own millisecond time
 * and current phase. No clock is read here, and random draws come through a DoubleSupplier, with
 * fixed values used when it is null. MiraCai cycles NORMAL, AVISO, SOLTA. Rebobinar records
 * timestamped snapshots of any type and hands one back a limited number of times. ZonaHakai plans
 * circular zones around supplied points and reports which of them close within a time window. Each
 * static ler builds immutable Regras from JSON through the shared helpers at the bottom, which
 * fill in defaults and clamp ranges.
 */
package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 Mecânicas de chefe ativadas por JSON: Mira (marca, avisa e solta em intervalos sorteados),
 Rebobinar (volta no tempo via anel de estados) e Zona de Hakai (áreas que fecham e somem).
 A lógica é pura; o motor executa.
 */
public final class MecanicasChefe {

    private MecanicasChefe() {}

    // MIRA: a cada intervalo sorteado, avisa, solta por duracaoS e volta ao normal.
    public static final class MiraCai {

        public enum Estado { NORMAL, AVISO, SOLTA }

        // "duracaoS" é quanto tempo a mira fica solta.
        public record Regras(java.util.Set<Integer> fases, double intervaloMinS, double intervaloMaxS,
                             double duracaoS, double avisoS) {}

        private final Regras regras;
        private Estado estado = Estado.NORMAL;
        /**
         * Long.MIN_VALUE means nothing is scheduled, so the next passo only schedules and returns
         * "".
         */
        private long proximoMs = Long.MIN_VALUE;
        /**
         * Meaningful only while the state is SOLTA.
         */
        private long ateMs;

        public MiraCai(Regras regras) { this.regras = regras; }

        public static Regras ler(JsonObject o) {
            if (o == null) return null;
            // Defaults to 6 to 9 s. The minimum is raised to at least 1 and the maximum to at
            // least the minimum, so [5, 2] gives 5..5 and 0.5 gives 1..1.
            double[] iv = par(o, "intervaloS", 6.0, 9.0);
            return new Regras(
                    fases(o),
                    Math.max(1.0, iv[0]), Math.max(Math.max(1.0, iv[0]), iv[1]),
                    clamp(lerDouble(o, "duracaoS", 1.6), 0.2, 10.0),
                    clamp(lerDouble(o, "avisoS", 0.7), 0, 5));
        }

        /** Um passo. Retorna "aviso", "solta", "volta" ou "" quando nada muda. */
        public String passo(long agora, int fase, java.util.function.DoubleSupplier sorteio) {
            // An empty fases set allows every phase. Leaving the allowed phases resets to an
            // unscheduled NORMAL and reports "volta" only if the aim was released.
            if (!regras.fases().isEmpty() && !regras.fases().contains(fase)) {
                boolean volta = estado == Estado.SOLTA;
                estado = Estado.NORMAL;
                proximoMs = Long.MIN_VALUE;
                return volta ? "volta" : "";
            }
            if (proximoMs == Long.MIN_VALUE) { agendar(agora, sorteio); return ""; }
            // Each call advances at most one state, because arrow cases do not fall through. With
            // avisoS 0, NORMAL moves silently to AVISO and the next call releases.
            switch (estado) {
                case NORMAL -> {
                    if (agora >= proximoMs - (long) (regras.avisoS() * 1000)) {
                        estado = Estado.AVISO;
                        return regras.avisoS() > 0 ? "aviso" : "";
                    }
                }
                case AVISO -> {
                    if (agora >= proximoMs) {
                        estado = Estado.SOLTA;
                        // The end is counted from the tick that released, not from proximoMs, so a
                        // late tick lengthens the cycle.
                        ateMs = agora + (long) (regras.duracaoS() * 1000);
                        return "solta";
                    }
                }
                case SOLTA -> {
                    if (agora >= ateMs) {
                        estado = Estado.NORMAL;
                        // The next interval starts when the aim returns, not when it was released.
                        agendar(agora, sorteio);
                        return "volta";
                    }
                }
            }
            return "";
        }

        private void agendar(long agora, java.util.function.DoubleSupplier sorteio) {
            // The draw is clamped to 0..1, and null gives the midpoint. With 6..9 s and t = 0.5,
            // proximoMs = agora + 7500.
            double t = sorteio == null ? 0.5 : Math.max(0, Math.min(1, sorteio.getAsDouble()));
            proximoMs = agora + (long) ((regras.intervaloMinS()
                    + (regras.intervaloMaxS() - regras.intervaloMinS()) * t) * 1000);
        }

        public Estado estado() { return estado; }
        public long soltaAte() { return ateMs; }
        public long proximo() { return proximoMs; }
    }

    // REBOBINAR: volta no tempo via anel de estados, até "vezes" vezes.
    public static final class Rebobinar<T> {

        private final Regras regras;

        /**
         * vezes is the number of allowed rewinds, segundos is the lookback window and aoToque is
         * the hit count that triggers a rewind.
         */
        public record Regras(int vezes, double segundos, int aoToque) {}

        private record Foto<T>(long ms, T estado) {}

        /**
         * Holds snapshots oldest first. Pruning only from the front keeps this order only if
         * gravar receives non-decreasing ms.
         */
        private final ArrayDeque<Foto<T>> anel = new ArrayDeque<>();
        private int usadas;

        public Rebobinar(Regras regras) { this.regras = regras; }

        public static Regras ler(JsonObject o) {
            if (o == null) return null;
            return new Regras(
                    Math.max(0, Math.min(5, (int) Math.round(lerDouble(o, "vezes", 1)))),
                    clamp(lerDouble(o, "segundos", 3), 0.5, 10),
                    Math.max(1, (int) Math.round(lerDouble(o, "aoToque", 2))));
        }

        public void gravar(long ms, T estado) {
            anel.addLast(new Foto<>(ms, estado));
            // Keeps the window plus a 2 s margin. With segundos 3 and ms 10000, snapshots older
            // than 5000 are dropped.
            long corte = ms - (long) (regras.segundos() * 1000) - 2_000;
            while (!anel.isEmpty() && anel.peekFirst().ms() < corte) anel.pollFirst();
        }

        public boolean dispara(int toque) {
            // Only tests the trigger and consumes no use; voltar does the counting.
            return usadas < regras.vezes() && toque == regras.aoToque();
        }

        /**
         Volta no tempo. Devolve a foto mais recente não posterior ao início da janela de "segundos"
         (ou a mais antiga, se todas forem posteriores) e esvazia o anel.
         */
        public T voltar(long agora) {
            if (anel.isEmpty() || usadas >= regras.vezes()) return null;
            // A use is counted before selection. Clearing the ring afterwards makes an immediate
            // second call return null until gravar runs again.
            usadas++;
            long inicio = agora - (long) (regras.segundos() * 1000);
            T escolhida = anel.peekFirst().estado();
            // With snapshots at 5000, 6000, 7000 and agora 9000, inicio is 6000 and the loop stops
            // at 7000, so 6000 is chosen.
            for (Foto<T> f : anel) {
                if (f.ms() > inicio) break;
                escolhida = f.estado();
            }
            anel.clear();
            return escolhida;
        }

        public int usadas() { return usadas; }
        public Regras regras() { return regras; }
    }

    // ZONA DE HAKAI: zonas circulares que fecham depois do aviso e somem após a duração.
    public static final class ZonaHakai {

        public record Regras(java.util.Set<Integer> fases, int zonas, double raio, double intervaloS,
                             double avisoS, double duracaoS, double painelOffS) {}

        /**
         * fechaMs is when the zone starts to harm and someMs is when it vanishes. dentro tests a
         * horizontal circle with the boundary included.
         */
        public record Zona(int id, double x, double z, double raio, long fechaMs, long someMs) {
            public boolean dentro(double px, double pz) {
                double dx = px - x, dz = pz - z;
                return dx * dx + dz * dz <= raio * raio;
            }
        }

        private final Regras regras;
        private final List<Zona> zonas = new ArrayList<>();
        private long proximaMs = Long.MIN_VALUE;
        /**
         * Ids rise across every wave and are never reused.
         */
        private int ids = 1;

        public ZonaHakai(Regras regras) { this.regras = regras; }

        public static Regras ler(JsonObject o) {
            if (o == null) return null;
            // zonas is clamped to 1..8, and each time value has its own range.
            return new Regras(
                    fases(o),
                    Math.max(1, Math.min(8, (int) Math.round(lerDouble(o, "zonas", 3)))),
                    clamp(lerDouble(o, "raio", 4.0), 1, 16),
                    clamp(lerDouble(o, "intervaloS", 9.0), 2, 120),
                    clamp(lerDouble(o, "avisoS", 1.5), 0.3, 10),
                    clamp(lerDouble(o, "duracaoS", 5.0), 0.5, 30),
                    clamp(lerDouble(o, "painelOffS", 4.0), 0.5, 30));
        }

        /** Um passo. Planeja zonas em volta dos pontos informados pelo motor. */
        public List<Zona> planejar(long agora, int fase, List<double[]> pontos,
                                   java.util.function.DoubleSupplier sorteio) {
            if (!regras.fases().isEmpty() && !regras.fases().contains(fase)) return List.of();
            if (proximaMs == Long.MIN_VALUE) {
                // The first wave comes after half an interval, so with 9 s it arrives 4500 ms
                // later.
                proximaMs = agora + (long) (regras.intervaloS() * 500);
                return List.of();
            }
            // Without points the schedule is not advanced, so planning retries on the next call.
            if (agora < proximaMs || pontos == null || pontos.isEmpty()) return List.of();
            proximaMs = agora + (long) (regras.intervaloS() * 1000);
            List<Zona> novas = new ArrayList<>();
            for (int i = 0; i < regras.zonas(); i++) {
                // Uma zona sobre cada ponto; as excedentes deslocadas de 3 a 8 blocos em volta.
                double[] ref = pontos.get(i % pontos.size());
                double ang = (sorteio == null ? 0.37 * i : sorteio.getAsDouble()) * Math.PI * 2;
                // The first pontos.size() zones sit on their points. Extra zones cycle over the
                // points and sit 3 to 8 blocks away, each using two draws. Without sorteio they
                // sit at 5.5 blocks, 0.37·i turns around.
                double raioDist = i < pontos.size() ? 0 : 3.0 + 5.0 * (sorteio == null ? 0.5 : sorteio.getAsDouble());
                // Every zone in a wave closes at the same moment.
                long fecha = agora + (long) (regras.avisoS() * 1000);
                Zona z = new Zona(ids++,
                        ref[0] + Math.cos(ang) * raioDist, ref[1] + Math.sin(ang) * raioDist,
                        regras.raio(), fecha, fecha + (long) (regras.duracaoS() * 1000));
                zonas.add(z);
                novas.add(z);
            }
            return novas;
        }

        /** Zonas que fecham na faixa (desdoMs, agora]. Remove as que já sumiram. */
        public List<Zona> fechando(long desdoMs, long agora) {
            List<Zona> dano = new ArrayList<>();
            java.util.Iterator<Zona> it = zonas.iterator();
            while (it.hasNext()) {
                Zona z = it.next();
                // The window is open at desdoMs and closed at agora, so passing the previous agora
                // as desdoMs reports each closing once.
                if (z.fechaMs() > desdoMs && z.fechaMs() <= agora) dano.add(z);
                // Removal comes after the report, so a zone can be reported and removed in the
                // same call.
                if (agora >= z.someMs()) it.remove();
            }
            return dano;
        }

        public boolean ativaEm(long agora, double x, double z) {
            for (Zona zona : zonas) {
                // A zone is active from fechaMs inclusive until someMs exclusive.
                if (agora >= zona.fechaMs() && agora < zona.someMs() && zona.dentro(x, z)) return true;
            }
            return false;
        }

        /**
         * Returns a copy so callers cannot alter the internal list.
         */
        public List<Zona> zonas() { return List.copyOf(zonas); }
        public Regras regras() { return regras; }
    }

    // ── utilidades de leitura do JSON ────────────────────────────────────────────────────────
    static java.util.Set<Integer> fases(JsonObject o) {
        java.util.Set<Integer> r = new java.util.HashSet<>();
        JsonElement e = o.get("fases");
        if (e != null && e.isJsonArray()) {
            for (JsonElement v : e.getAsJsonArray()) {
                // Entries that are not integers are skipped. A missing or non-array fases gives an
                // empty set, which means all phases.
                try { r.add(v.getAsInt()); } catch (RuntimeException ignored) {}
            }
        }
        return java.util.Set.copyOf(r);
    }

    /**
     * An array of two or more values uses its first two, and a single value or scalar is doubled.
     * Anything else, or a parse failure, returns the defaults a and b.
     */
    static double[] par(JsonObject o, String chave, double a, double b) {
        JsonElement e = o.get(chave);
        if (e != null && e.isJsonArray()) {
            JsonArray arr = e.getAsJsonArray();
            try {
                if (arr.size() >= 2) return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble()};
                if (arr.size() == 1) { double v = arr.get(0).getAsDouble(); return new double[]{v, v}; }
            } catch (RuntimeException ignored) {}
        } else if (e != null && e.isJsonPrimitive()) {
            try { double v = e.getAsDouble(); return new double[]{v, v}; } catch (RuntimeException ignored) {}
        }
        return new double[]{a, b};
    }

    static double lerDouble(JsonObject o, String chave, double padrao) {
        JsonElement e = o.get(chave);
        if (e == null || !e.isJsonPrimitive()) return padrao;
        try {
            double v = e.getAsDouble();
            // Non-finite values fall back to padrao, so clamp never receives NaN from the readers.
            return Double.isFinite(v) ? v : padrao;
        } catch (RuntimeException ex) { return padrao; }
    }

    static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}

/*
 * Holds pure rules for a timed contest between two sides. It finds the current or next play window
 * from ISO weekday numbers and start times, and builds a pool of sector locations under
 * per-dimension quotas and distance limits. Controle and Abertura are state machines the caller
 * steps one call at a time with the count of each side present. Contribution caps, reward tiers
 * and the winner are computed from plain arguments, and no static state is shared.
 */
package com.dragonminez.champions.mundo.nucleo;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BandeirasRegras {

    private BandeirasRegras() {}

    public record Janela(ZonedDateTime ini, ZonedDateTime fim) {
        public long iniMs() { return ini.toInstant().toEpochMilli(); }
        public long fimMs() { return fim.toInstant().toEpochMilli(); }
        public long duracaoMs() { return fimMs() - iniMs(); }
    }

    public static Janela atual(ZonedDateTime agora, List<Integer> dias, List<String> inicios, int minutos) {
        if (dias == null || inicios == null || minutos <= 0) return null;
        // Also checks yesterday so windows crossing midnight are found
        for (int d = 1; d >= 0; d--) {
            ZonedDateTime base = agora.minusDays(d);
            // getValue() is the ISO weekday, 1 for Monday through 7 for Sunday, so dias must use
            // those numbers.
            if (!dias.contains(base.getDayOfWeek().getValue())) continue;
            for (String h : inicios) {
                LocalTime t = hora(h);
                if (t == null) continue;
                // Example: a Monday start of 23:30 lasting 60 minutes, checked at Tuesday 00:10,
                // is found through yesterday's base and runs to Tuesday 00:30; the end is
                // exclusive.
                ZonedDateTime ini = base.with(t).withSecond(0).withNano(0);
                ZonedDateTime fim = ini.plusMinutes(minutos);
                if (!agora.isBefore(ini) && agora.isBefore(fim)) return new Janela(ini, fim);
            }
        }
        return null;
    }

    public static Janela proxima(ZonedDateTime agora, List<Integer> dias, List<String> inicios, int minutos) {
        if (dias == null || inicios == null || minutos <= 0) return null;
        Janela melhor = null;
        // Scans today plus the next eight days and returns the earliest start on the first day
        // that has any start still ahead.
        for (int d = 0; d <= 8; d++) {
            ZonedDateTime base = agora.plusDays(d);
            if (!dias.contains(base.getDayOfWeek().getValue())) continue;
            for (String h : inicios) {
                LocalTime t = hora(h);
                if (t == null) continue;
                ZonedDateTime ini = base.with(t).withSecond(0).withNano(0);
                // The start must be strictly after now, so a window already running is never
                // returned here.
                if (ini.isAfter(agora) && (melhor == null || ini.isBefore(melhor.ini()))) {
                    melhor = new Janela(ini, ini.plusMinutes(minutos));
                }
            }
            if (melhor != null) return melhor;
        }
        return melhor;
    }

    /**
     * A null, blank or malformed time makes parse throw, which yields null so callers skip that
     * entry.
     */
    public static LocalTime hora(String h) {
        try {
            // "H:mm" is padded to "HH:mm"
            return LocalTime.parse(h == null ? "" : (h.trim().length() == 4 ? "0" + h.trim() : h.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean domingo(ZonedDateTime z) { return z.getDayOfWeek() == DayOfWeek.SUNDAY; }

    public record Lugar(String id, String dim, double x, double z) {}

    /**
     * Builds the sector pool from the fixed entries plus the catalogue entries that pass every
     * check; each rejected catalogue id is written to recusados with its reason when that map is
     * given.
     */
    public static List<Lugar> pool(List<Lugar> fixos, List<Lugar> catalogo, List<Lugar> proibidos,
                                   double distProibido, double caixa, Map<String, Integer> cotas,
                                   Map<String, String> recusados) {
        List<Lugar> saida = new ArrayList<>();
        Map<String, Integer> usados = new HashMap<>();
        // Fixed entries are added without checks but still count toward their dimension's quota.
        for (Lugar f : fixos) { saida.add(f); usados.merge(f.dim(), 1, Integer::sum); }
        for (Lugar c : catalogo) {
            String motivo = "";
            // Checks run in order and only the first failing reason is kept; a dimension missing
            // from cotas has quota 0, so every catalogue entry in it is rejected.
            if (saida.stream().anyMatch(s -> s.id().equals(c.id()))) motivo = "id repetido";
            else if (usados.getOrDefault(c.dim(), 0) >= cotas.getOrDefault(c.dim(), 0)) motivo = "cota da dimensão cheia";
            else if (proibidos.stream().anyMatch(p -> p.dim().equals(c.dim())
                    && Math.hypot(p.x() - c.x(), p.z() - c.z()) < distProibido)) motivo = "perto de ponto de boss ou de Patrulha";
            else if (saida.stream().anyMatch(s -> s.dim().equals(c.dim())
                    && Math.hypot(s.x() - c.x(), s.z() - c.z()) <= caixa)) motivo = "encosta em outro setor";
            if (!motivo.isEmpty()) { if (recusados != null) recusados.put(c.id(), motivo); continue; }
            saida.add(c);
            usados.merge(c.dim(), 1, Integer::sum);
        }
        return saida;
    }

    public static String setorDaSemana(List<String> ids, long semana) {
        // floorMod keeps the index in range for negative weeks too; an empty or null list gives
        // "".
        return (ids == null || ids.isEmpty()) ? "" : ids.get(Math.floorMod(semana, ids.size()));
    }

    public static String setorQuenteReserva(List<String> ids, long dia) {
        // Example: with 5 ids and dia 2, the index is (2*7+3) mod 5 = 2.
        return (ids == null || ids.isEmpty()) ? "" : ids.get(Math.floorMod(dia * 7L + 3, ids.size()));
    }

    public static int influencia(int base, boolean quente, double mult) {
        // A multiplier below 1 is raised to 1, so a hot sector never lowers influence; base 10
        // with mult 1.5 gives 15.
        return quente ? (int) Math.round(base * Math.max(1.0, mult)) : base;
    }

    public static final class Contribuicao {
        public String lado = "";
        public int pontos;
        public final Map<String, Integer> pares = new HashMap<>();

        public Contribuicao() {}
        public Contribuicao(String lado) { this.lado = lado; }

        /**
         * Adds at most the room left under teto. Example: pontos 90, teto 100, v 25 adds 10; once
         * pontos reaches teto, nothing more is added.
         */
        public int somar(int v, int teto) {
            if (v <= 0) return 0;
            int g = Math.max(0, Math.min(v, teto - pontos));
            pontos += g;
            return g;
        }

        public int abate(String vitima, int valor, int limite, int teto) {
            int n = pares.getOrDefault(vitima, 0);
            if (n >= limite) return 0;
            // The per-victim count rises even when the cap lets no points through, so capped kills
            // still use up that victim's limit.
            pares.put(vitima, n + 1);
            return somar(valor, teto);
        }
    }

    public static boolean conta(boolean espectador, boolean fantasma, boolean vivo,
                                long ultimoMovimentoMs, long agoraMs, long afkMs) {
        // Counts only a live, non-spectator, non-ghost player who moved within the last afkMs
        // milliseconds.
        return !espectador && !fantasma && vivo && (agoraMs - ultimoMovimentoMs) <= afkMs;
    }

    /**
     * Returns one plus the index of the last threshold met. Example: limites [10, 50, 100] with 60
     * points gives tier 2, and 0 points below the first threshold gives 0.
     */
    public static int faixa(int pontos, List<Integer> limites) {
        int f = 0;
        if (limites != null) {
            for (int i = 0; i < limites.size(); i++) {
                if (limites.get(i) != null && pontos >= limites.get(i)) f = i + 1;
            }
        }
        return f;
    }

    public static int[] premio(int faixa, boolean escaramuca, boolean vencedor,
                               List<Integer> ins, List<Integer> glo, List<Integer> mer, List<Integer> rep,
                               double bonus, int divisor) {
        int[] r = new int[4];
        if (faixa <= 0) return r;
        List<List<Integer>> t = Arrays.asList(ins, glo, mer, rep);
        for (int i = 0; i < 4; i++) {
            List<Integer> l = t.get(i);
            // Tier n reads index n-1 of each list; a missing list, a short list or a null entry
            // gives 0 for that reward.
            int v = (l == null || l.size() < faixa || l.get(faixa - 1) == null) ? 0 : l.get(faixa - 1);
            r[i] = escaramuca ? (int) Math.round((double) v / Math.max(1, divisor)) : v;
        }
        // Only the first reward gets the winner bonus, and a negative bonus counts as 0. The small
        // epsilon keeps a product such as 100*1.25 from flooring just under 125.
        if (vencedor) r[0] = (int) Math.floor(r[0] * (1.0 + Math.max(0.0, bonus)) + 1e-9);
        return r;
    }

    public static String vencedor(Map<String, Integer> somaPorLado) {
        String melhor = ""; int max = 0; boolean empate = false;
        for (Map.Entry<String, Integer> e : new LinkedHashMap<>(somaPorLado).entrySet()) {
            int v = e.getValue() == null ? 0 : e.getValue();
            // A later higher total clears an earlier tie. Equal top totals give "", and all totals
            // at zero also give "".
            if (v > max) { max = v; melhor = e.getKey(); empate = false; }
            else if (v == max && v > 0) empate = true;
        }
        return empate ? "" : melhor;
    }

    public enum Passo { NADA, CAPTUROU, SEGUROU }

    public static final class Controle {
        public String dono = "";
        public String alvo = "";
        public int progresso;
        public int segurando;

        /**
         * Each call is one step. The step counts only if exactly one side is present: when the
         * owner is there it counts toward SEGUROU, and when a non-owner is there it counts toward
         * CAPTUROU after segCaptura uninterrupted steps.
         */
        public Passo segundo(int z, int f, int segCaptura, int segurarSeg, String ladoZ, String ladoF) {
            String so = (z > 0 && f == 0) ? ladoZ : (f > 0 && z == 0) ? ladoF : "";
            // Only the hold counter resets when nobody or both sides are present, so a
            // challenger's capture progress resumes after a contested pause.
            if (so.isEmpty()) { segurando = 0; return Passo.NADA; }
            if (so.equals(dono)) {
                // An owner who stands alone wipes any challenger's progress. Then SEGUROU fires
                // every segurarSeg steps and the counter restarts.
                progresso = 0; alvo = "";
                if (++segurando >= Math.max(1, segurarSeg)) { segurando = 0; return Passo.SEGUROU; }
                return Passo.NADA;
            }
            segurando = 0;
            // A different challenger restarts progress from zero.
            if (!so.equals(alvo)) { alvo = so; progresso = 0; }
            if (++progresso >= Math.max(1, segCaptura)) { dono = so; alvo = ""; progresso = 0; return Passo.CAPTUROU; }
            return Passo.NADA;
        }
    }

    public static final class Abertura {
        public String lado = "";
        public int seg;

        /**
         * Returns the side once it has been alone for precisa consecutive steps, and keeps
         * returning it while it stays alone; any absence or contest resets the count.
         */
        public String segundo(int z, int f, int precisa, String ladoZ, String ladoF) {
            String so = (z > 0 && f == 0) ? ladoZ : (f > 0 && z == 0) ? ladoF : "";
            if (so.isEmpty()) { seg = 0; lado = ""; return ""; }
            if (!so.equals(lado)) { lado = so; seg = 0; }
            return (++seg >= Math.max(1, precisa)) ? so : "";
        }
    }

    public static List<Long> quedas(long iniMs, long fimMs, int n) {
        List<Long> l = new ArrayList<>();
        // Spreads n times evenly inside the window without touching either end; for 0 to 100 with
        // n=3 it gives 25, 50, 75, and n<=0 gives an empty list.
        for (int k = 0; k < n; k++) l.add(iniMs + (fimMs - iniMs) * (k + 1) / (n + 1));
        return l;
    }

    public static double[][] pontos(int n) {
        double[][] r = new double[Math.max(0, n)][2];
        // One point sits at (24, 0). Otherwise n points are placed on a circle of radius 48 and
        // rounded to whole numbers, and n<=0 gives an empty array.
        if (n == 1) { r[0][0] = 24; r[0][1] = 0; return r; }
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            r[i][0] = Math.round(Math.cos(a) * 48.0);
            r[i][1] = Math.round(Math.sin(a) * 48.0);
        }
        return r;
    }
}

package com.dragonminez.champions.natal.chefes;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Calculadora pura e determinística da agenda dos chefes: dado o instante, o timezone e a config,
 * devolve os slots (spawns) de um dia, os slots devidos, o próximo chefe e a antecedência dos avisos.
 * Sem estado, sem relógio do sistema — tudo recebe o instante em epoch-ms.
 *
 * <p><b>Modelo:</b>
 * <ul>
 *   <li><b>Generais</b>: horários fixos × rotação de chefes que avança um a cada dia.</li>
 *   <li><b>Extras</b>: com janela desde/até e dias da semana opcionais. Não giram.</li>
 * </ul>
 * Os generais usam os horários do dia recebidos, a menos que tenham horários próprios.
 */
public final class ChefesAgenda {

    /** Formato de data-hora usado pelos campos {@code desde}/{@code ate}. */
    static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Um spawn agendado: instante, chefe, agenda ("generais" ou id do extra), chave do slot
     * (data, horário e agenda) e o extra de origem (null nos generais).
     */
    public record Slot(long em, String chefe, String agenda, String chave, ChefesConfig.Extra extra) {}

    private ChefesAgenda() {}

    /** Converte "yyyy-MM-dd HH:mm" em epoch-ms no timezone dado; 0 se vazio ou inválido. */
    static long ms(String data, ZoneId zone) {
        if (data == null || data.isBlank()) return 0L;
        try {
            // The text is trimmed first. Any parse failure falls back to 0, which callers read as
            // no limit.
            return LocalDateTime.parse(data.trim(), DATA_HORA).atZone(zone).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Horários válidos como {@link LocalTime}, ordenados (inválidos ficam de fora). */
    static List<LocalTime> horas(List<String> in) {
        List<LocalTime> out = new ArrayList<>();
        if (in == null) return out;
        for (String s : in) {
            // Null or unparsable entries are skipped. Both HH:mm and HH:mm:ss are accepted.
            try { out.add(LocalTime.parse(s.trim())); } catch (RuntimeException ignored) {}
        }
        // Sorting makes the rotation index follow time of day, not list order.
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /** Extra ativo e dentro da janela {@code desde/ate} no instante dado. */
    public static boolean extraValendo(ChefesConfig.Extra e, long em, ZoneId zone) {
        if (e == null || !e.ativo) return false;
        long desde = ms(e.desde, zone);
        long ate = ms(e.ate, zone);
        // desde is inclusive and ate is exclusive. A 0 bound means no limit on that side.
        return (desde == 0 || em >= desde) && (ate == 0 || em < ate);
    }

    /**
     * Slots de um dia de calendário ({@code dia} = data local no timezone dado), ordenados pelo
     * instante. Os generais giram conforme a data (offset no dia-da-época); os extras entram se a
     * data bate nos {@code dias} opcionais. A agenda dos generais é sempre "generais".
     *
     * @param segundaValida se os generais entram neste dia
     */
    public static List<Slot> doDia(ChefesConfig cfg, List<String> horariosDia, LocalDate dia,
                                   ZoneId zone, boolean segundaValida) {
        List<Slot> out = new ArrayList<>();
        if (cfg == null || !cfg.ativo) return out;

        // ---- generais ----
        if (cfg.generais.ativo && segundaValida && !cfg.generais.rotacao.isEmpty()) {
            // Non-empty horarios on the generals replace the day's horarios.
            List<LocalTime> hs = horas(cfg.generais.horarios.isEmpty() ? horariosDia : cfg.generais.horarios);
            int n = cfg.generais.rotacao.size();
            long offset = dia.toEpochDay(); // espalha a rotação entre os dias (estável no mesmo dia)
            for (int i = 0; i < hs.size(); i++) {
                // floorMod keeps the index non-negative for dates before 1970. With n=3 and epoch
                // day 20000, the slots take indexes 2, 0, 1, and the next day starts at 0.
                int idx = Math.floorMod(i + offset, n);
                long em = dia.atTime(hs.get(i)).atZone(zone).toInstant().toEpochMilli();
                // The key joins date, time and agenda, so the same time on another day or agenda
                // gives a different key.
                out.add(new Slot(em, cfg.generais.rotacao.get(idx), "generais", dia + " " + hs.get(i) + " generais", null));
            }
        }

        // ---- extras ----
        for (ChefesConfig.Extra ex : cfg.extras) {
            if (ex == null || !ex.ativo) continue;
            if (!ex.dias.isEmpty()) {
                DayOfWeek dow = dia.getDayOfWeek();
                boolean ok = false;
                for (String d : ex.dias) {
                    // Names are matched case-insensitively against the English DayOfWeek names,
                    // such as "monday". Unknown names are ignored. If none match, the extra is
                    // skipped for this day.
                    try { if (DayOfWeek.valueOf(d.trim().toUpperCase(Locale.ROOT)) == dow) { ok = true; break; } }
                    catch (RuntimeException ignored) {}
                }
                if (!ok) continue;
            }
            for (LocalTime t : horas(ex.horarios)) {
                long em = dia.atTime(t).atZone(zone).toInstant().toEpochMilli();
                // The desde/ate window is checked for each slot's instant, so a day can be partly
                // inside it.
                if (!extraValendo(ex, em, zone)) continue;
                out.add(new Slot(em, ex.chefe, ex.id, dia + " " + t + " " + ex.id, ex));
            }
        }
        // ArrayList.sort is stable, so at equal instants the generals stay ahead of the extras.
        out.sort(Comparator.comparingLong(Slot::em));
        return out;
    }

    /**
     * Slots devidos: aqueles cujo instante está entre {@code toleranciaSeg} segundos depois de
     * {@code agora} e 60 s antes dele.
     */
    public static List<Slot> devidos(ChefesConfig cfg, List<String> horariosDia, long agora,
                                     ZoneId zone, boolean segunda, int toleranciaSeg) {
        List<Slot> out = new ArrayList<>();
        LocalDate hoje = Instant.ofEpochMilli(agora).atZone(zone).toLocalDate();
        // olha ontem, hoje e amanhã para cobrir borda de dia e janela
        for (LocalDate d : List.of(hoje.minusDays(1), hoje, hoje.plusDays(1))) {
            for (Slot s : doDia(cfg, horariosDia, d, zone, segunda)) {
                // A slot is due from toleranciaSeg before its instant until 60 s after it, both
                // ends inclusive. With toleranciaSeg=30, a 20:00:00 slot is due from 19:59:30 to
                // 20:01:00. The multiplication by 1000L is done in long.
                if (agora >= s.em() - toleranciaSeg * 1000L && agora <= s.em() + 60_000L) out.add(s);
            }
        }
        return out;
    }

    /** Próximo slot estritamente depois de {@code agora} (procura até 7 dias à frente), ou null. */
    public static Slot proximo(ChefesConfig cfg, List<String> horariosDia, long agora,
                               ZoneId zone, boolean segunda) {
        LocalDate dia = Instant.ofEpochMilli(agora).atZone(zone).toLocalDate();
        // This checks today plus 7 more days. Each day's slots are already sorted, so the first
        // later one found is the earliest.
        for (int i = 0; i <= 7; i++) {
            for (Slot s : doDia(cfg, horariosDia, dia.plusDays(i), zone, segunda)) {
                if (s.em() > agora) return s;
            }
        }
        return null;
    }

    /** Maior antecedência dos avisos configurados dos generais (no mínimo 10). */
    public static int antes(ChefesConfig cfg) {
        int max = 10;
        // Null entries are skipped, and the result is never below 10.
        for (Integer a : cfg.generais.avisos) if (a != null) max = Math.max(max, a);
        return max;
    }
}

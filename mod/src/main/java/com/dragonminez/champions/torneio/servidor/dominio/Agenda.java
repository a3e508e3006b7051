package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Agenda semanal de torneios recorrentes. Cada horário tem um dia da semana, uma hora e uma
 * lista de presets; com vários presets no mesmo horário, eles se revezam a cada semana
 * (rotação pelo número da semana).
 */
public final class Agenda {

    /** Agenda desligada e sem horários. */
    public static final Agenda VAZIA = new Agenda(false, List.of());

    public final boolean ativa;
    public final List<Horario> horarios;

    public Agenda(boolean ativa, List<Horario> horarios) {
        this.ativa = ativa;
        // A null list becomes empty. List.copyOf makes the list immutable, so later edits go
        // through comAtiva/comHorarioAtivo, and it throws on null elements.
        this.horarios = horarios == null ? List.of() : List.copyOf(horarios);
    }

    /**
     * Um gatilho semanal: dia, hora, presets e as configurações do torneio gerado.
     * As inscrições abrem {@code inscricoesAbremHorasAntes} horas antes (entre 1 e 167).
     */
    public record Horario(
            String id, boolean ativo, DayOfWeek dia, LocalTime hora, List<String> presets,
            String nome, String arena, int vagas, int minimo, int inscricoesAbremHorasAntes,
            String premios) {

        public Horario {
            id = id == null ? "" : id;
            dia = dia == null ? DayOfWeek.SATURDAY : dia;
            // Seconds and nanos are dropped so the trigger time is always whole minutes; paraJson
            // then writes it as HH:mm.
            hora = hora == null ? LocalTime.of(20, 0) : hora.truncatedTo(ChronoUnit.MINUTES);
            presets = presets == null ? List.of() : List.copyOf(presets);
            nome = nome == null ? "" : nome;
            arena = arena == null ? "" : arena;
            vagas = Math.max(0, vagas);
            minimo = Math.max(0, minimo);
            // The window is clamped to 1..167 hours, always under one week (168 h). That way only
            // the next occurrence can have registration open: 0 becomes 1 and 500 becomes 167.
            inscricoesAbremHorasAntes = Math.max(1, Math.min(167, inscricoesAbremHorasAntes));
            premios = premios == null ? "" : premios;
        }

        public Horario comAtivo(boolean v) {
            return new Horario(id, v, dia, hora, presets, nome, arena, vagas, minimo,
                    inscricoesAbremHorasAntes, premios);
        }
    }

    /**
     * Ocorrência devida agora: o torneio daquele gatilho deve ser criado.
     * {@code inicioMs} é o início em epoch-millis; {@code preset} é o escolhido para a semana.
     */
    public record Devida(Horario horario, long inicioMs, String preset) {}

    /**
     * Próxima ocorrência do gatilho: o dia/hora igual ou posterior a {@code agora}, calculado
     * em data + hora de parede na zona de {@code agora}.
     */
    public static ZonedDateTime proximaOcorrencia(Horario h, ZonedDateTime agora) {
        // nextOrSame keeps today when today is the trigger day. Otherwise it moves to the next
        // such day.
        LocalDate dia = agora.toLocalDate().with(TemporalAdjusters.nextOrSame(h.dia()));
        ZonedDateTime candidato = LocalDateTime.of(dia, h.hora()).atZone(agora.getZone());
        // An occurrence exactly equal to agora is kept. For example, Saturday 21:00 with a 20:00
        // trigger is already past, so it jumps to next Saturday 20:00.
        if (candidato.isBefore(agora)) {
            candidato = LocalDateTime.of(dia.plusWeeks(1), h.hora()).atZone(agora.getZone());
        }
        return candidato;
    }

    /**
     * O preset da semana: com vários presets no gatilho, cada um cai numa semana (rotação pelo
     * número da semana desde a época).
     */
    public static String presetDaSemana(Horario h, LocalDate data) {
        if (h.presets().isEmpty()) return "";
        // floorDiv keeps weeks correct for dates before the epoch. Epoch day 0 (1970-01-01) is a
        // Thursday, so the rotation switches on Thursdays, not Mondays.
        long semana = Math.floorDiv(data.toEpochDay(), 7);
        // With 2 presets, week 2 picks index 0 and week 3 picks index 1. floorMod never yields a
        // negative index.
        return h.presets().get((int) Math.floorMod(semana, (long) h.presets().size()));
    }

    /**
     * Quais gatilhos estão devidos AGORA: inscrição já aberta, check-in ainda não começado e a
     * ocorrência ainda não registrada em {@code ultimaCriada[id]}. Saem na ordem da agenda.
     */
    public static List<Devida> devidas(Agenda a, long agoraMs, ZoneId zona,
                                       Map<String, Long> ultimaCriada, int checkinMinutos) {
        List<Devida> r = new ArrayList<>();
        if (a == null || !a.ativa) return r;
        ZonedDateTime agora = Instant.ofEpochMilli(agoraMs).atZone(zona);
        for (Horario h : a.horarios) {
            // Triggers with an empty id are skipped because ultimaCriada is keyed by id.
            if (!h.ativo() || h.id().isEmpty()) continue;
            ZonedDateTime inicio = proximaOcorrencia(h, agora);
            long ini = inicio.toInstant().toEpochMilli();
            long abre = ini - h.inscricoesAbremHorasAntes() * 3600_000L;
            // The window is [ini - hours, ini - checkin). For 48 h and 10 min of check-in, it
            // opens 48 h before and closes 10 min before the start.
            if (agoraMs < abre || agoraMs >= ini - checkinMinutos * 60_000L) continue;
            Long ultima = ultimaCriada == null ? null : ultimaCriada.get(h.id());
            // Only an exact match on this occurrence's start skips it. A value left from an
            // earlier week does not block the new one.
            if (ultima != null && ultima == ini) continue;
            // O preset é o da semana da própria ocorrência.
            r.add(new Devida(h, ini, presetDaSemana(h, inicio.toLocalDate())));
        }
        return r;
    }

    // ---------- Parse flexível de dia ----------

    /**
     * Reconhece o dia em português, inglês, espanhol ou francês ("segunda", "monday", "lundi"...)
     * ou pelo número ISO (1=segunda … 7=domingo). Caixa ignorada; null se não reconhecer.
     */
    public static DayOfWeek dia(String s) {
        if (s == null) return null;
        // Folds "terça-feira" to "terca" and "sábado" to "sabado" before the lookup.
        String k = s.trim().toLowerCase(java.util.Locale.ROOT)
                .replace("á", "a").replace("é", "e").replace("ç", "c")
                .replace("-feira", "");
        return switch (k) {
            case "segunda", "seg", "monday", "mon", "lunes", "lundi" -> DayOfWeek.MONDAY;
            case "terca", "ter", "tuesday", "tue", "martes", "mardi" -> DayOfWeek.TUESDAY;
            case "quarta", "qua", "wednesday", "wed", "miercoles", "mercredi" -> DayOfWeek.WEDNESDAY;
            case "quinta", "qui", "thursday", "thu", "jueves", "jeudi" -> DayOfWeek.THURSDAY;
            case "sexta", "sex", "friday", "fri", "viernes", "vendredi" -> DayOfWeek.FRIDAY;
            case "sabado", "sab", "saturday", "sat", "samedi" -> DayOfWeek.SATURDAY;
            case "domingo", "dom", "sunday", "sun", "dimanche" -> DayOfWeek.SUNDAY;
            default -> {
                try {
                    int n = Integer.parseInt(k);
                    // DayOfWeek.of uses ISO numbering, so 1 is Monday and 7 is Sunday.
                    yield n >= 1 && n <= 7 ? DayOfWeek.of(n) : null;
                } catch (NumberFormatException e) {
                    yield null;
                }
            }
        };
    }

    /** O dia por extenso, sem acento — forma gravada no JSON. */
    public static String nomeDia(DayOfWeek d) {
        return switch (d) {
            case MONDAY -> "segunda";
            case TUESDAY -> "terca";
            case WEDNESDAY -> "quarta";
            case THURSDAY -> "quinta";
            case FRIDAY -> "sexta";
            case SATURDAY -> "sabado";
            case SUNDAY -> "domingo";
        };
    }

    // ---------- I/O ----------

    public static Agenda deJson(JsonObject o, List<String> erros) {
        if (o == null) return VAZIA;
        List<Horario> l = new ArrayList<>();
        for (JsonElement e : Json.arr(o, "horarios")) {
            if (!e.isJsonObject()) continue;
            JsonObject j = e.getAsJsonObject();
            String id = Json.str(j, "id", "").trim();
            // Every rejected entry is reported in erros, when given, and then dropped. Loading
            // carries on with the rest.
            if (!id.matches("[a-z0-9_]{1,32}")) {
                if (erros != null) erros.add("horário com id inválido: '" + id + "'");
                continue;
            }
            DayOfWeek dia = dia(Json.str(j, "dia", ""));
            if (dia == null) {
                if (erros != null) erros.add(id + ": dia inválido");
                continue;
            }
            LocalTime hora = Quando.hora(Json.str(j, "hora", "20:00").trim().toLowerCase(java.util.Locale.ROOT));
            if (hora == null) {
                if (erros != null) erros.add(id + ": hora inválida (use HH:mm)");
                continue;
            }
            List<String> presets = Json.textos(j, "presets");
            // The presets list is only read from "preset" when "presets" gave nothing.
            if (presets.isEmpty()) presets = Json.textos(j, "preset"); // alias no singular
            if (presets.isEmpty()) {
                if (erros != null) erros.add(id + ": sem presets");
                continue;
            }
            boolean repetido = false;
            // The first entry with an id wins, and later duplicates are dropped.
            for (Horario h : l) if (h.id().equals(id)) repetido = true;
            if (repetido) {
                if (erros != null) erros.add(id + ": id repetido");
                continue;
            }
            l.add(new Horario(id, Json.bool(j, "ativo", true), dia, hora, presets,
                    Json.str(j, "nome", ""), Json.str(j, "arena", ""),
                    Json.inteiro(j, "vagas", 0), Json.inteiro(j, "minimo", 0),
                    Json.inteiro(j, "inscricoesAbremHorasAntes", 48), Json.str(j, "premios", "")));
        }
        // When "ativa" is missing, the schedule loads switched off.
        return new Agenda(Json.bool(o, "ativa", false), l);
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("ativa", ativa);
        JsonArray a = new JsonArray();
        for (Horario h : horarios) {
            JsonObject j = new JsonObject();
            j.addProperty("id", h.id());
            j.addProperty("ativo", h.ativo());
            // nomeDia's output is one of the names dia() accepts, so the file round-trips.
            j.addProperty("dia", nomeDia(h.dia()));
            j.addProperty("hora", h.hora().toString());
            j.add("presets", Json.lista(h.presets()));
            j.addProperty("nome", h.nome());
            j.addProperty("arena", h.arena());
            j.addProperty("vagas", h.vagas());
            j.addProperty("minimo", h.minimo());
            j.addProperty("inscricoesAbremHorasAntes", h.inscricoesAbremHorasAntes());
            j.addProperty("premios", h.premios());
            a.add(j);
        }
        o.add("horarios", a);
        return o;
    }

    /** Cópia com o agendador ligado/desligado. */
    public Agenda comAtiva(boolean v) {
        return new Agenda(v, horarios);
    }

    /** Cópia com um gatilho ligado/desligado; null se o id não existe. */
    public Agenda comHorarioAtivo(String id, boolean v) {
        List<Horario> l = new ArrayList<>();
        boolean achou = false;
        for (Horario h : horarios) {
            if (h.id().equals(id)) {
                l.add(h.comAtivo(v));
                achou = true;
            } else l.add(h);
        }
        // Returns null, not an unchanged copy, so callers can tell that the id does not exist.
        return achou ? new Agenda(ativa, l) : null;
    }
}

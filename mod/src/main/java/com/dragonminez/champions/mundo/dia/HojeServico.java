package com.dragonminez.champions.mundo.dia;

import com.dbchampions.core.api.ChampionsCantoApi;
import com.dbchampions.core.api.ChampionsNoticeApi;
import com.dragonminez.champions.api.CaminhoApi;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.patrulha.PatrulhaHoje;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Serviço do Hoje: chips dos eventos ativos e resumo pós-luta (lote) por jogador.
 *  Falhas das APIs externas são engolidas (nunca derrubam o jogo). */
final class HojeServico {

    private HojeServico() {}

    /** Tipos de evento que ganham chip. */
    static final List<String> TIPOS = List.of("operacao", "escaramuca", "sentenca", "fenda_maior");

    // --- CHIPS -------------------------------------------------------------
    private static final Map<String, Integer> ORDEM =
            Map.of("operacao", 40, "escaramuca", 41, "sentenca", 42, "fenda_maior", 43);
    private static final Map<String, Integer> COR =
            Map.of("operacao", 0xFFFF9A4D, "escaramuca", 0xFFFF9A4D, "sentenca", 0xFFD7B8FF, "fenda_maior", 0xFF6FC3FF);
    /** tipo → fim (epoch ms; 0 = sem fim conhecido). Reconstruído a cada 5s. */
    private static Map<String, Long> ativos = new LinkedHashMap<>();
    /** Eventos empurrados de fora → (início, fim) em ms. Só MESCLAM com a agenda
     *  (nunca substituem) e saem quando o fim passa. */
    private static final Map<String, long[]> EXTERNOS = new ConcurrentHashMap<>();

    /** Registra um evento externo; fim ≤ 0 ou já passado o remove. */
    static void evento(String tipo, long inicioMs, long fimMs) {
        // Unknown types are ignored, so only the four types in TIPOS ever get a chip.
        if (tipo == null || !TIPOS.contains(tipo)) return;
        // Passing an end of 0 or an end already past is how an external event is withdrawn early.
        if (fimMs <= 0 || fimMs <= System.currentTimeMillis()) EXTERNOS.remove(tipo);
        else EXTERNOS.put(tipo, new long[]{inicioMs, fimMs});
    }

    /** Fim já enviado ao cliente, por jogador e tipo. */
    private static final Map<UUID, Map<String, Long>> CHIPS = new HashMap<>();
    /** Primeira vez (ms) em que cada tipo foi visto ativo; apagado quando o evento acaba. */
    private static final Map<String, Long> VISTO = new HashMap<>();
    /** Ícone ANTIGO de cada evento: em configs antigas vira o ícone padrão. */
    private static final Map<String, String> ICONE_ANTIGO = Map.of(
            "operacao", "escudo_passe", "escaramuca", "escudo_passe",
            "sentenca", "boss_universal", "fenda_maior", "boss_mundial");
    /** Tempo (ms) em que um chip recém-visto fica 'novo'. */
    static final long NOVO_MS = 120_000;
    /** Restando até este tempo (ms), o chip fica 'vence'. */
    static final long VENCE_MS = 300_000;

    /** Chips ligados: hoje ligado + chip na config + mundo ativo. */
    static boolean chipLigado() {
        return MapaDoDiaServico.hojeLigado() && DiaConfig.get().hoje.chip && MundoConfig.geral().ativo;
    }

    /** Eventos ativos agora: agenda (fim MAIOR — {@code max}) MESCLADA com os
     *  externos; a fenda-maior viva na patrulha entra com fim 0 (sem fim conhecido). */
    static Map<String, Long> calcular(long agora) {
        Map<String, Long> m = new LinkedHashMap<>();
        try {
            for (AgendaEventos.Reserva r : AgendaEventos.proximas(agora)) {
                if (TIPOS.contains(r.sistema()) && r.inicioMs() <= agora && r.fimMs() > agora)
                    m.merge(r.sistema(), r.fimMs(), Math::max);
            }
        } catch (RuntimeException | LinkageError ignored) {} // agenda indisponível
        // Expired entries are dropped on every calculation, so nothing else needs to purge
        // EXTERNOS. The map is concurrent because evento can write to it while this runs.
        EXTERNOS.entrySet().removeIf(e -> e.getValue()[1] <= agora);
        for (var e : EXTERNOS.entrySet())
            if (e.getValue()[0] <= agora) m.merge(e.getKey(), e.getValue()[1], Math::max);
        // The patrol's value only applies when no end is known. An end of 0 makes the chip read
        // "agora", never reach 'vence', and fill to 1.0.
        if (!m.containsKey("fenda_maior") && PatrulhaHoje.fendaMaiorAtiva())
            m.put("fenda_maior", 0L);
        return m;
    }

    /** Chamado a cada segundo: chips a cada 5s e despejo dos lotes. */
    static void segundo(MinecraftServer servidor, long agora, long seg) {
        if (seg % 5 == 0) atualizarChips(servidor, agora);
        if (!lotes.isEmpty()) despejarLotes(servidor, agora);
    }

    /** Entrou/saiu: limpa o rastreio (reenvio no próximo ciclo) + degrau. */
    static void entrou(ServerPlayer jogador) {
        // Forgetting what was sent makes the next cycle resend every active chip.
        CHIPS.remove(jogador.m_20148_());
        Integer degrau = degrauDe(jogador);
        if (degrau != null) DEGRAU.put(jogador.m_20148_(), degrau);
    }

    static void saiu(ServerPlayer jogador) {
        CHIPS.remove(jogador.m_20148_());
        // A pending lote is dropped on logout and never shown.
        lotes.remove(jogador.m_20148_());
        DEGRAU.remove(jogador.m_20148_());
    }

    private static void atualizarChips(MinecraftServer servidor, long agora) {
        boolean on = chipLigado();
        // With chips off, the map is empty, so the loop below removes every chip already sent.
        ativos = on ? calcular(agora) : new LinkedHashMap<>();
        // first-seen só dos tipos ativos
        VISTO.keySet().retainAll(ativos.keySet());
        for (String tipo : ativos.keySet()) VISTO.putIfAbsent(tipo, agora);
        // todos os jogadores: remove chips encerrados e envia os novos ou alterados
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
            // Every online player gets an entry here, even when nothing is active.
            Map<String, Long> tem = CHIPS.computeIfAbsent(jogador.m_20148_(), id -> new HashMap<>());
            String nome = jogador.m_36316_().getName();
            for (String tipo : new ArrayList<>(tem.keySet()))
                if (!ativos.containsKey(tipo)) { // acabou → remove o chip
                    try {
                        ChampionsCantoApi.remover(nome, "mv_" + tipo);
                    } catch (RuntimeException | LinkageError ignored) {}
                    // The entry is forgotten even if removal failed, so a failed removal is not
                    // retried.
                    tem.remove(tipo);
                }
            for (var e : ativos.entrySet()) {
                // mesmo fim já enviado: só reenvia nos 5 primeiros segundos de cada minuto
                Long antes = tem.get(e.getKey());
                long fim = e.getValue();
                // Atualizações chegam a cada 5 s, então essa janela de 5 s costuma pegar uma por
                // minuto. O chip inalterado é reenviado, o que renova o estado, a fração e os
                // minutos. antes is unboxed here, so the comparison is by value.
                if (antes != null && antes == fim && seg(agora) % 60 >= 5) continue;
                try {
                    if (ChampionsCantoApi.definir(nome,
                            chipJson(jogador, e.getKey(), fim, agora)))
                        tem.put(e.getKey(), fim); // só marca se foi aceito
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
    }

    private static long seg(long agora) { return agora / 1000L; }

    /** Remove os chips de todos os jogadores online e esquece o rastreio. */
    static void limparChips(MinecraftServer servidor) {
        if (servidor == null) return;
        for (ServerPlayer jogador : servidor.m_6846_().m_11314_()) {
            Map<String, Long> tem = CHIPS.remove(jogador.m_20148_());
            if (tem == null) continue;
            for (String tipo : tem.keySet()) try {
                ChampionsCantoApi.remover(jogador.m_36316_().getName(), "mv_" + tipo);
            } catch (RuntimeException | LinkageError ignored) {}
        }
    }

    /** Monta o JSON do chip de um evento. */
    static String chipJson(ServerPlayer jogador, String tipo, long fim, long agora) {
        JsonObject o = new JsonObject();
        o.addProperty("id", "mv_" + tipo);
        // A type missing from ORDEM goes after the known ones, at order 45.
        o.addProperty("ordem", ORDEM.getOrDefault(tipo, 45));
        String ic = DiaConfig.get().hoje.icones.getOrDefault(tipo, "mv_" + tipo);
        // ícone vazio ou antigo vira o padrão; fora do formato vai vazio
        if (ic == null || ic.isEmpty() || ic.equals(ICONE_ANTIGO.get(tipo))) ic = "mv_" + tipo;
        // The pattern also accepts an empty string, so an invalid icon ends up sent as "".
        o.addProperty("icone", ic.matches("[a-z0-9_]{0,32}") ? ic : "");
        o.addProperty("estado", estadoChip(VISTO.getOrDefault(tipo, agora), fim, agora));
        // The mask drops the alpha byte: 0xFFFF9A4D becomes "#FF9A4D".
        o.addProperty("cor", String.format("#%06X", COR.getOrDefault(tipo, 0xFF7FD8E8) & 0xFFFFFF));
        o.addProperty("fracao", fracaoChip(VISTO.getOrDefault(tipo, agora), fim, agora));
        JsonArray l = new JsonArray();
        l.add(DiaTextos.t(jogador, "mundo.hoje.chip." + tipo));
        l.add(fim > agora // sem fim conhecido: texto "agora"
                ? DiaTextos.t(jogador, "mundo.hoje.chip.termina", Long.valueOf(Math.max(1, (fim - agora + 59_999) / 60_000)))
                : DiaTextos.t(jogador, "mundo.hoje.chip.agora"));
        l.add(DiaTextos.t(jogador, "mundo.hoje.chip.dica"));
        o.add("dica", l);
        o.addProperty("comando", ""); // chip sem comando
        return o.toString();
    }

    /** Três estados: 'vence' (faltam ≤ 5min) tem PRIORIDADE sobre o novo;
     *  'novo' = visto há menos de 2min; 'ativo' o resto. */
    static String estadoChip(long visto, long fim, long agora) {
        // An end of 0 or a past end is never 'vence'.
        if (fim > agora && fim - agora <= VENCE_MS) return "vence";
        if (agora - visto < NOVO_MS) return "novo";
        return "ativo";
    }

    /** Fração restante desde que o evento foi visto (total mínimo de 1min);
     *  sem fim futuro = 1.0. */
    static double fracaoChip(long visto, long fim, long agora) {
        if (fim <= agora) return 1.0;
        // The floor of 60 s keeps a just-seen event from dropping too quickly. Visto 60 s ago with
        // 240 s left gives total 300_000 and fraction 0.8. Visto now with 30 s left gives total
        // 60_000 and 0.5.
        long total = Math.max(fim - Math.min(visto, agora), 60_000L);
        return Math.max(0.0, Math.min(1.0, (double) (fim - agora) / total));
    }

    /** Eventos ativos (tipo, fim) em JSON; vazio se os chips estão desligados. */
    static JsonArray eventosJson(ServerPlayer jogador) {
        JsonArray a = new JsonArray();
        if (!chipLigado()) return a;
        // This reads the map from the last 5 s cycle, so it can lag by up to one cycle.
        for (var e : ativos.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("tipo", e.getKey());
            o.addProperty("fim", e.getValue());
            a.add(o);
        }
        return a;
    }

    // --- RESUMO PÓS-LUTA ---------------------------------------------------
    /** Acumulado de uma janela DESLIZANTE por jogador (cada ganho reseta o timer). */
    private static final class Lote {
        int gloria, merito, insignia, rito;
        final List<String> patentes = new ArrayList<>(); // em ordem de conquista, dedup
        int degrau; // maior degrau alcançado no lote
        long primeiro, ultimo;
    }
    private static final Map<UUID, Lote> lotes = new HashMap<>();
    private static final Map<UUID, Integer> DEGRAU = new HashMap<>(); // degrau vivo (diff por ganho)
    private static Method degrauM;
    private static boolean degrauAusente;

    static boolean loteLigado() {
        return MapaDoDiaServico.hojeLigado() && DiaConfig.get().hoje.toastLote && MundoConfig.geral().ativo;
    }

    /** Cada ganho acumula no lote do jogador, sem toast por ganho. Uma subida de
     *  degrau entre méritos fica registrada no lote. */
    static void ganho(ServerPlayer jogador, String tipo, int qtd) {
        if (jogador == null || qtd <= 0 || !loteLigado()) return;
        long agora = System.currentTimeMillis();
        // primeiro is set only when the lote is created. Later gains move only ultimo.
        Lote lote = lotes.computeIfAbsent(jogador.m_20148_(), id -> { Lote novo = new Lote(); novo.primeiro = agora; return novo; });
        lote.ultimo = agora;
        switch (tipo) {
            case "gloria" -> lote.gloria += qtd;
            case "merito" -> {
                lote.merito += qtd;
                Integer nivel = degrauDe(jogador);
                Integer antes = DEGRAU.get(jogador.m_20148_());
                if (nivel != null) {
                    // A rise counts only against a known previous level. Without one, this call
                    // just records the baseline that entrou normally provides.
                    if (antes != null && nivel > antes) lote.degrau = Math.max(lote.degrau, nivel);
                    DEGRAU.put(jogador.m_20148_(), nivel);
                }
            }
            case "insignia" -> lote.insignia += qtd;
            case "rito" -> lote.rito += qtd;
            default -> {}
        }
    }

    /** Patente alcançada (por nome) entra no lote; dedup preservando a ordem de conquista. */
    static void ganhoPatente(ServerPlayer jogador, String nomePatente) {
        if (jogador == null || nomePatente == null || nomePatente.isBlank() || !loteLigado()) return;
        long agora = System.currentTimeMillis();
        Lote lote = lotes.computeIfAbsent(jogador.m_20148_(), id -> { Lote novo = new Lote(); novo.primeiro = agora; return novo; });
        lote.ultimo = agora;
        if (!lote.patentes.contains(nomePatente)) lote.patentes.add(nomePatente);
    }

    private static void despejarLotes(MinecraftServer servidor, long agora) {
        long espera = DiaConfig.get().hoje.loteSegundos * 1000L;
        Set<UUID> feitos = new HashSet<>();
        for (var e : lotes.entrySet()) {
            Lote lote = e.getValue();
            // despeja após a espera sem ganhos, ou após 4x a espera desde o primeiro
            if (agora - lote.ultimo < espera && agora - lote.primeiro < espera * 4) continue;
            // A lote whose player is offline is still removed, so it is discarded.
            feitos.add(e.getKey());
            ServerPlayer jogador = servidor.m_6846_().m_11259_(e.getKey());
            if (jogador != null) mostrar(jogador, lote);
        }
        // Removal waits until after the loop so the map is not changed while it is being iterated.
        feitos.forEach(lotes::remove);
    }

    private static void mostrar(ServerPlayer jogador, Lote lote) {
        List<String> resumo = new ArrayList<>();
        if (lote.gloria > 0) resumo.add(DiaTextos.t(jogador, "mundo.hoje.lote.gloria", lote.gloria));
        if (lote.merito > 0) resumo.add(DiaTextos.t(jogador, "mundo.hoje.lote.merito", lote.merito));
        if (lote.insignia > 0) resumo.add(DiaTextos.t(jogador, "mundo.hoje.lote.insignia", lote.insignia));
        StringBuilder corpo = new StringBuilder(String.join("  ·  ", resumo));
        if (lote.rito > 0) corpo.append(corpo.isEmpty() ? "" : "  ·  ")
                .append(DiaTextos.t(jogador, "mundo.hoje.lote.rito", lote.rito));
        for (String nome : lote.patentes)
            corpo.append(corpo.isEmpty() ? "" : "  ·  ").append(DiaTextos.t(jogador, "mundo.hoje.lote.patente", nome));
        if (lote.degrau > 0) corpo.append(corpo.isEmpty() ? "" : "  ·  ")
                .append(DiaTextos.t(jogador, "mundo.hoje.lote.degrau", lote.degrau));
        // A lote built only from unknown types in ganho holds zeros and shows nothing.
        if (corpo.isEmpty()) return; // nada a mostrar
        // The toast is only the fallback for when the client card could not be sent.
        if (mostrarV7(jogador, lote)) return; // card do cliente; falhou → toast
        JsonObject t = new JsonObject(); // toast de reserva
        t.addProperty("id", "mv_lote");
        t.addProperty("title", DiaTextos.t(jogador, "mundo.hoje.lote.titulo"));
        t.addProperty("body", corpo.toString());
        t.addProperty("icon", "dragonminez:textures/gui/mundo/tab/universo_selo.png");
        // degrau ou patente: success
        t.addProperty("severity", lote.degrau <= 0 && lote.patentes.isEmpty() ? "info" : "success");
        t.addProperty("seconds", 5);
        try { ChampionsNoticeApi.show(jogador.m_36316_().getName(), t.toString()); }
        catch (RuntimeException | LinkageError ignored) {}
    }

    /** Envia o lote ao cliente (S2C fonte "lote") com o progresso do rito;
     *  false se falhou → o caller cai no ChampionsNoticeApi. */
    private static boolean mostrarV7(ServerPlayer jogador, Lote lote) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("gloria", lote.gloria);
            o.addProperty("merito", lote.merito);
            o.addProperty("insignia", lote.insignia);
            o.addProperty("rito", lote.rito);
            o.addProperty("degrau", lote.degrau);
            JsonArray nomes = new JsonArray();
            lote.patentes.forEach(nomes::add);
            o.add("patentes", nomes);
            if (lote.rito > 0) { // progresso do rito
                int feitas = 0, total = 0;
                // Any exception while reading the rito state returns false, so the toast is sent
                // instead.
                for (JsonElement el : RitoServico.estadoJson(jogador).getAsJsonArray("tarefas")) {
                    total++;
                    if (el.getAsJsonObject().get("pago").getAsBoolean()) feitas++;
                }
                o.addProperty("ritoFeitas", feitas);
                o.addProperty("ritoTotal", total);
            }
            // A degrau or a patente keeps the card up for 7 s instead of 5.
            o.addProperty("segundos", lote.degrau > 0 || !lote.patentes.isEmpty() ? 7 : 5);
            NetworkHandler.sendToPlayer(
                    new MundoEstadoS2C("lote", o.toString()), jogador);
            return true;
        } catch (RuntimeException | LinkageError ignored) { return false; }
    }

    /** Degrau atual via CaminhoApi; null = sem jogador ou falha. */
    static Integer degrauDe(ServerPlayer jogador) {
        if (jogador == null) return null;
        try { return CaminhoApi.degrau(jogador); }
        catch (RuntimeException | LinkageError ignored) { return null; }
    }
}

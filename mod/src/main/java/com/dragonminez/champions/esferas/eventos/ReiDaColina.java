/*
 * Runs a king-of-the-hill event on a Minecraft server level and feeds a PlacarColina scoreboard
 * with who holds the hill each second. comecar picks the hill, builds the event and tells the
 * summoner's clan at once; during the head start only that clan gets the marker and nothing is
 * scored. After that, each segundo call gathers players who are inside the radius, playable, not
 * idle and in a clan, then passes them to the scoreboard and redraws the boss bar. encerrar ranks
 * clans by seconds held and pays eligible players of the first clan and, with a share above zero,
 * of the second. salvar and carregar write and rebuild the scoreboard, IPs and timing so a running
 * event can resume.
 */
package com.dragonminez.champions.esferas.eventos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;

final class ReiDaColina extends EventosNamek.Evento {
    final BlockPos colina;
    final EventosNamek.Parametros p;
    final PlacarColina placar = new PlacarColina();
    /** jogador -> IP, registrado enquanto está na colina (para premiar só um por IP). */
    final Map<UUID, String> ips = new HashMap<>();
    /**
     * Absolute time in milliseconds when the hill becomes public. The event end is publicoEm plus
     * the duration, so the head start does not eat into contest time: at agora 0 with a 60 s head
     * start and a 600000 ms duration, publicoEm is 60000 and the end is 660000.
     */
    final long publicoEm;
    final int raio;
    final int minimo;
    final int partilha;

    final int idadeHoras;
    /**
     * Set on the first public tick and saved by salvar, so a reloaded event does not repeat the
     * public announcement.
     */
    boolean anunciado;

    private ReiDaColina(UUID grant, UUID invocador, UUID cla, ServerLevel nivel, BlockPos colina,
                        EventosNamek.Parametros p, long inicio, long publicoEm) {
        super("namek_hill", grant, invocador, cla, nivel, inicio, publicoEm + p.duracaoMs(),
                BossEvent.BossBarColor.GREEN);
        this.colina = colina;
        this.p = p;
        this.publicoEm = publicoEm;
        this.raio = (int) p.l("radius", 12, 4, 48);
        // Presença mínima, em segundos, para receber o prêmio.
        this.minimo = (int) p.l("min_presence_seconds", 180, 0, 3600);
        // Percentage of the first-place reward paid to the second clan, applied with integer
        // division in encerrar.
        this.partilha = (int) p.l("second_share", 50, 0, 100);
        // Converted to seconds in encerrar and compared against EventosNamek.membroHa; zero turns
        // the clan-age check off.
        this.idadeHoras = (int) p.l("clan_age_hours", 24, 0, 720);
    }

    /** Escolhe a colina (ou usa a fixa) e avisa o clã. null = nenhum ponto com chão. */
    static ReiDaColina comecar(UUID grant, UUID invocador, UUID cla, ServerLevel nivel, BlockPos centro,
                               EventosNamek.Parametros p, BlockPos fixa, long agora) {
        // A fixed position always wins over a random pick; when escolher finds no ground, the null
        // makes comecar return null and no event exists.
        BlockPos colina = fixa != null ? fixa : escolher(nivel, centro, p);
        if (colina == null) {
            return null;
        }
        // head_start is read in seconds and turned into milliseconds, so 60 gives a 60000 ms head
        // start.
        long vantagem = p.l("head_start", 60, 0, 600) * 1000L;
        ReiDaColina ev = new ReiDaColina(grant, invocador, cla, nivel, colina, p, agora, agora + vantagem);
        // The clan is told right after construction, before the first segundo tick runs.
        ev.mostrarAoCla();
        return ev;
    }

    /**
     * Tenta primeiro os pontos de admin ({@code hills}), em ordem aleatória; sem nenhum com
     * chão, sorteia pontos num anel entre {@code min_distance} e {@code max_distance} do centro.
     */
    static BlockPos escolher(ServerLevel nivel, BlockPos centro, EventosNamek.Parametros p) {
        // The list is parsed as "x,y,z" entries separated by ";"; an entry without exactly three
        // comma parts is skipped without an error.
        String lista = p.extra().getOrDefault("hills", "");
        List<BlockPos> admin = new ArrayList<>();
        for (String s : lista.split(";")) {
            String[] c = s.trim().split(",");
            if (c.length == 3) {
                try {
                    admin.add(new BlockPos(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()),
                            Integer.parseInt(c[2].trim())));
                } catch (NumberFormatException ignorado) {
                    // Erro de digitação na coordenada não pode derrubar o servidor.
                }
            }
        }
        // The shuffle is seeded from the level's random source, so admin points are tried in a
        // different order from one event to the next.
        java.util.Collections.shuffle(admin, new java.util.Random(nivel.m_213780_().m_188505_()));
        for (BlockPos a : admin) {
            // Block x and z shifted right by 4 give chunk coordinates; the arithmetic shift floors
            // negatives, so x = -17 gives chunk -2.
            nivel.m_6325_(a.m_123341_() >> 4, a.m_123343_() >> 4);
            // The first admin point where chao finds ground is used; the ring search below runs
            // only when none of them has ground.
            BlockPos ch = EventosNamek.chao(nivel, a.m_123341_(), a.m_123343_());
            if (ch != null) {
                return ch;
            }
        }
        int min = (int) p.l("min_distance", 150, 16, 4000);
        // max is forced to at least min + 16 so the ring always has width: min 500 with
        // max_distance 400 gives max 516.
        int max = (int) Math.max(min + 16, p.l("max_distance", 400, 32, 8000));
        RandomSource r = nivel.m_213780_();
        // Four rounds of 24 samples, 96 tries in all. Rounds after the first call m_6325_ on the
        // chunk of their first sample before probing.
        for (int carregar = 0; carregar <= 3; carregar++) {
            for (int i = 0; i < 24; i++) {
                double ang = r.m_188500_() * Math.PI * 2;
                // Angle and distance are uniform, so points are not spread evenly over the ring's
                // area. For example, ang 0 and d 150 land 150 blocks east of the center.
                double d = min + r.m_188500_() * (max - min);
                int x = centro.m_123341_() + (int) (Math.cos(ang) * d);
                int z = centro.m_123343_() + (int) (Math.sin(ang) * d);
                if (carregar > 0 && i == 0) {
                    nivel.m_6325_(x >> 4, z >> 4);
                }
                BlockPos ch = EventosNamek.chao(nivel, x, z);
                if (ch != null) {
                    return ch;
                }
            }
        }
        // Every sample lacked ground, so the caller gets null.
        return null;
    }

    /** Se o jogador é do clã do invocador (ou, sem clã, o próprio invocador). */
    private boolean doCla(ServerPlayer j) {
        // With a clan, membership is checked through claDe; without one, only the summoner counts.
        return claInvocador != null ? claInvocador.equals(EventosNamek.claDe.apply(j.m_20148_()))
                : j.m_20148_().equals(invocador);
    }

    void mostrarAoCla() {
        // The remaining head start is clamped at zero and shown in whole seconds: 59999 ms left
        // displays 59.
        long falta = Math.max(0, publicoEm - EventosNamek.agora());
        for (ServerPlayer j : EventosNamek.jogadores.apply(nivel)) {
            // The summoner is included even when claDe now reports a clan other than claInvocador.
            if (!doCla(j) && !j.m_20148_().equals(invocador)) {
                continue;
            }
            EventosNamek.avisar(j, net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.colina.vantagem", falta / 1000), null, null);
            marca(j);
        }
    }

    private void marca(ServerPlayer j) {
        EventosNamek.marcar(j, "colina", nivel, colina,
                net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.marca"),
                "minecraft:green_banner", 0xFF7CD0FF, raio, null);
    }

    @Override
    void segundo(long agora) {
        // conferirAtividade runs for every player on every tick, head start included, before
        // parado is consulted below.
        List<ServerPlayer> todos = EventosNamek.jogadores.apply(nivel);
        for (ServerPlayer j : todos) {
            EventosNamek.conferirAtividade(j, agora);
        }
        // Head-start branch: the bar stays full, only the clan is re-marked, and the early return
        // means no one scores.
        if (agora < publicoEm) {
            // Durante a vantagem, só o clã do invocador vê a colina.
            barra.m_6456_(net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.colina.barra_logo", EventosNamek.tempo(publicoEm - agora)));
            barra.m_142711_(1);
            for (ServerPlayer j : todos) {
                if (doCla(j)) {
                    marca(j);
                }
            }
            return;
        }
        // Runs once, on the first tick at or after publicoEm.
        if (!anunciado) {
            anunciado = true;
            EventosNamek.avisar(nivel, net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.colina.inicio", p.duracaoMs() / 60000),
                    net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.titulo"),
                    net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.sub"));
        }
        java.util.Map<UUID, UUID> presentes = new HashMap<>();
        // Squared radius lets the distance check skip a square root; raio 12 gives 144.
        long r2 = (long) raio * raio;
        for (ServerPlayer j : todos) {
            // True during one 1000 ms window in every 5000 ms: agora 10400 gives 400 and passes,
            // while 11400 gives 1400 and fails.
            if (agora % 5000 < 1000) {
                // A cada cinco segundos a marca é reenviada.
                marca(j);
            }
            if (!EventosNamek.jogavel(j)) {
                continue;
            }
            // x and z are measured from the block center, while dy is measured from the block's
            // base y.
            double dx = j.m_20185_() - (colina.m_123341_() + 0.5);
            double dz = j.m_20189_() - (colina.m_123343_() + 0.5);
            double dy = j.m_20186_() - colina.m_123342_();
            // Fora do raio horizontal, ou a mais de 8 blocos de altura, não conta
            if (dx * dx + dz * dz > r2 || Math.abs(dy) > 8) {
                continue;
            }
            // A parado result of 30 or more keeps the player off the scoreboard for this tick.
            if (EventosNamek.parado(j, agora) >= 30) {
                // AFK não segura colina
                continue;
            }
            UUID c = EventosNamek.claDe.apply(j.m_20148_());
            if (c == null) {
                if (agora % 5000 < 1000) {
                    j.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                            "gui.dragonminez.eventos.colina.sem_cla"), true);
                }
                // Sem clã não conta na colina
                continue;
            }
            // Only players with a clan are added, so PlacarColina's null-clan skip is never
            // reached from here. The IP is rewritten each counted second, so the latest one is
            // kept.
            presentes.put(j.m_20148_(), c);
            ips.put(j.m_20148_(), EventosNamek.ipDe.apply(j));
        }
        placar.segundo(presentes, agora);

        // The owner's held seconds are multiplied by 1000 because tempo is given milliseconds
        // elsewhere.
        net.minecraft.network.chat.Component estado = switch (placar.estado()) {
            case "dominada" -> net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.colina.estado_dominada", EventosNamek.tagCla(placar.dono()),
                    EventosNamek.tempo(placar.segundos(placar.dono()) * 1000));
            case "disputada" -> net.minecraft.network.chat.Component.m_237115_(
                    "gui.dragonminez.eventos.colina.estado_disputada");
            default -> net.minecraft.network.chat.Component.m_237115_(
                    "gui.dragonminez.eventos.colina.estado_vazia");
        };
        barra.m_6456_(net.minecraft.network.chat.Component.m_237110_("gui.dragonminez.eventos.colina.barra",
                estado, EventosNamek.tempo(fim - agora)));
        // Red while disputed, green while one clan holds it, white when empty.
        barra.m_6451_("disputada".equals(placar.estado()) ? BossEvent.BossBarColor.RED
                : "dominada".equals(placar.estado()) ? BossEvent.BossBarColor.GREEN : BossEvent.BossBarColor.WHITE);
        // Progress is remaining time over duration, clamped to 0..1, and Math.max(1, ...) avoids
        // dividing by zero; 300000 ms left of 600000 gives 0.5.
        barra.m_142711_(Math.max(0f, Math.min(1f, (fim - agora) / (float) Math.max(1, p.duracaoMs()))));
    }

    @Override
    void encerrar(String motivo) {
        // Only clans that held the hill alone for at least one second appear in the ranking.
        List<UUID> rank = placar.ranking();
        // No clan ever held the hill alone, so nobody is paid and only the no-winner notice goes
        // out.
        if (rank.isEmpty()) {
            EventosNamek.avisar(nivel,
                    net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.fim_ninguem"),
                    net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.titulo"),
                    net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.fim_ninguem_sub"));
            return;
        }
        long idade = idadeHoras * 3600L;
        // A non-positive age turns the check off; otherwise 24 hours needs membroHa of at least
        // 86400.
        java.util.function.Predicate<UUID> antigo = j -> idade <= 0
                || EventosNamek.membroHa.applyAsLong(j) >= idade;
        UUID primeiro = rank.get(0);
        // premiados keeps players whose last recorded clan is this one, with enough presence and
        // clan age, at most one per IP, highest presence first.
        for (UUID j : placar.premiados(primeiro, minimo, antigo, ips)) {
            premiar(j, "colina1", p.zeni(), p.essencias());
        }
        // Second place is paid only when a second clan exists and the share is positive: zeni 1000
        // at 50 gives 500, and 100 at 33 gives 33.
        if (rank.size() > 1 && partilha > 0) {
            for (UUID j : placar.premiados(rank.get(1), minimo, antigo, ips)) {
                premiar(j, "colina2", p.zeni() * partilha / 100, p.essencias() * partilha / 100);
            }
        }
        net.minecraft.network.chat.Component fim = net.minecraft.network.chat.Component.m_237110_(
                "gui.dragonminez.eventos.colina.fim", EventosNamek.nomeCla(primeiro),
                EventosNamek.tempo(placar.segundos(primeiro) * 1000));
        if (rank.size() > 1) {
            fim = fim.m_6881_().m_130946_(" ").m_7220_(net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.colina.fim_segundo", EventosNamek.nomeCla(rank.get(1)),
                    EventosNamek.tempo(placar.segundos(rank.get(1)) * 1000)));
        }
        EventosNamek.avisar(nivel, fim,
                net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.eventos.colina.titulo"),
                net.minecraft.network.chat.Component.m_237110_("gui.dragonminez.eventos.colina.fim_sub",
                        EventosNamek.tagCla(primeiro)));
    }

    private void premiar(UUID j, String tipo, long zeni, long ess) {
        EventosNamek.pagar(grant, tipo, j, zeni, ess);
        // Payment through pagar happens either way; the chat message goes only to a player found
        // online.
        ServerPlayer on = EventosNamek.servidor == null ? null : EventosNamek.servidor.m_6846_().m_11259_(j);
        if (on != null) {
            on.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.eventos.premio", zeni, ess));
        }
    }

    @Override
    com.google.gson.JsonObject salvar() {
        com.google.gson.JsonObject o = base();
        o.add("colina", EventosNamek.pos(colina));
        o.addProperty("publico", publicoEm);
        o.addProperty("anunciado", anunciado);
        o.addProperty("duracao", p.duracaoMs());
        o.addProperty("zeni", p.zeni());
        o.addProperty("ess", p.essencias());
        o.add("extra", EventosNamek.GSON.toJsonTree(p.extra()));
        com.google.gson.JsonObject pl = new com.google.gson.JsonObject();
        // UUID keys are stored as strings; carregar parses them back with UUID.fromString.
        placar.segundos.forEach((k, v) -> pl.addProperty(k.toString(), v));
        o.add("segundos", pl);
        com.google.gson.JsonObject ch = new com.google.gson.JsonObject();
        placar.chegouEm.forEach((k, v) -> ch.addProperty(k.toString(), v));
        o.add("chegou", ch);
        com.google.gson.JsonObject pr = new com.google.gson.JsonObject();
        placar.presenca.forEach((k, v) -> pr.addProperty(k.toString(), v));
        o.add("presenca", pr);
        com.google.gson.JsonObject cj = new com.google.gson.JsonObject();
        placar.claDoJogador.forEach((k, v) -> cj.addProperty(k.toString(), v.toString()));
        o.add("claDoJogador", cj);
        com.google.gson.JsonObject ip = new com.google.gson.JsonObject();
        ips.forEach((k, v) -> ip.addProperty(k.toString(), v));
        o.add("ips", ip);
        return o;
    }

    static ReiDaColina carregar(com.google.gson.JsonObject o, ServerLevel nivel) {
        @SuppressWarnings("unchecked")
        Map<String, String> extra = EventosNamek.GSON.fromJson(o.get("extra"), Map.class);
        EventosNamek.Parametros p = new EventosNamek.Parametros(o.get("duracao").getAsLong(),
                o.get("zeni").getAsLong(), o.get("ess").getAsLong(),
                extra == null ? Map.of() : extra);
        // The constructor recomputes radius, minimum presence, share and clan age from extra, so
        // salvar does not store them.
        ReiDaColina ev = new ReiDaColina(EventosNamek.uuid(o, "grant"), EventosNamek.uuid(o, "invocador"),
                EventosNamek.uuid(o, "cla"), nivel, EventosNamek.pos(o.getAsJsonArray("colina")), p,
                o.get("inicio").getAsLong(), o.get("publico").getAsLong());
        // estado and dono are not saved, so after a load they start as "vazia" and null until the
        // next segundo call.
        ev.anunciado = o.get("anunciado").getAsBoolean();
        o.getAsJsonObject("segundos").entrySet().forEach(e ->
                ev.placar.segundos.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()));
        o.getAsJsonObject("chegou").entrySet().forEach(e ->
                ev.placar.chegouEm.put(UUID.fromString(e.getKey()), e.getValue().getAsLong()));
        o.getAsJsonObject("presenca").entrySet().forEach(e ->
                ev.placar.presenca.put(UUID.fromString(e.getKey()), e.getValue().getAsInt()));
        o.getAsJsonObject("claDoJogador").entrySet().forEach(e ->
                ev.placar.claDoJogador.put(UUID.fromString(e.getKey()), UUID.fromString(e.getValue().getAsString())));
        o.getAsJsonObject("ips").entrySet().forEach(e ->
                ev.ips.put(UUID.fromString(e.getKey()), e.getValue().getAsString()));
        return ev;
    }
}

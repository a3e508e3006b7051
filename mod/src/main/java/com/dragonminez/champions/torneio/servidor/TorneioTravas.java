/*
 * Decides whether a player may sign up for a tournament right now, and records a snapshot of the
 * player at sign-up. podeInscrever runs its gates in a fixed order and returns the first blocking
 * message key, or an empty string when every gate passes. retratar stores a salted IP hash on the
 * Inscricao, and podeInscrever later compares new hashes against those stored ones, so both must
 * be given the same salt. Helpers wrap the stats, mission, clan and network calls, catch their
 * failures and return neutral defaults.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dbchampions.core.api.ChampionsClanApi;
import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeRegras;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadeServico;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

/** Travas de inscrição do torneio. */
public final class TorneioTravas {
    private TorneioTravas() {}

    /** Personagem travado enquanto o jogador está preso ao torneio ou à ranqueada. */
    public static boolean personagemTravado(ServerPlayer jogador) {
        // A null player is never locked; otherwise either the tournament service or the ranked API
        // holding the UUID is enough to lock.
        return jogador != null
                && (TorneioServico.travado(jogador.m_20148_()) || ChampionsRanqueadaApi.travado(jogador.m_20148_()));
    }

    /**
     * Vazio se o jogador pode inscrever AGORA; senão a chave do motivo. Ordem fixa (primeira trava que vale):
     * desligado → regras de comunidade → fechado → já-inscrito/duplas/lotado/outro torneio → tempo de jogo → saga → IP.
     */
    public static String podeInscrever(ServerPlayer jogador, Torneio torneio, Collection<Torneio> todos,
                                       ConfigGeral cfg, String salt) {
        // A disabled config returns before any other gate, so no other key is reported while it is
        // off.
        if (!cfg.ativo) return "torneio.bloqueio.desligado";

        boolean comunidade = torneio.comunidade();
        // conf stays null for non-community tournaments; every later read of conf sits behind the
        // same comunidade flag.
        ConfigComunidade conf = comunidade ? ComunidadeServico.config() : null;

        if (comunidade) {
            MinecraftServer servidor = jogador.m_20194_();
            // The host counts only while online on this server; otherwise the rules receive an
            // empty host hash.
            ServerPlayer anfitriao = (torneio.anfitriaoUuid != null && servidor != null)
                    ? servidor.m_6846_().m_11259_(torneio.anfitriaoUuid) : null;
            String motivo = ComunidadeRegras.podeJogar(conf, torneio, jogador.m_20148_(), hashIp(ip(jogador), salt),
                    anfitriao == null ? "" : hashIp(ip(anfitriao), salt));
            if (!motivo.isEmpty()) return motivo;
        }

        boolean inscreverNoCheckin = comunidade ? conf.inscricao().inscreverNoCheckin() : cfg.inscreverNoCheckin;
        // Sign-up is open during INSCRICOES, and during CHECKIN only if the relevant config allows
        // it.
        boolean pode = torneio.estado == EstadoTorneio.INSCRICOES
                || (torneio.estado == EstadoTorneio.CHECKIN && inscreverNoCheckin);
        if (!pode) return "torneio.bloqueio.fechado";
        if (torneio.inscrito(jogador.m_20148_()) != null) return "torneio.bloqueio.ja_inscrito";
        // Pair tournaments still block sign-up during CHECKIN, even when inscreverNoCheckin is
        // true.
        if (torneio.duplas() && torneio.estado == EstadoTorneio.CHECKIN)
            return "torneio.bloqueio.duplas_checkin";
        if (torneio.lotado()) return "torneio.bloqueio.lotado";
        // Reference comparison skips the tournament being joined, so only other tournaments in
        // which the player takes part can block.
        for (Torneio outro : todos) {
            if (outro != torneio && outro.participando(jogador.m_20148_())) return "torneio.bloqueio.outro_torneio";
        }
        // If the play-time statistic cannot be read, minutosDeJogo returns Long.MAX_VALUE, so this
        // gate passes.
        if (minutosDeJogo(jogador) < tempoMinimo(torneio, cfg))
            return "torneio.bloqueio.tempo_de_jogo";

        if (comunidade) {
            for (String saga : conf.inscricao().sagas()) {
                // Blank entries are skipped and names are trimmed; every listed saga must be
                // complete, and a failing mission API counts as incomplete and blocks.
                if (!saga.isBlank() && !sagaCompleta(jogador, saga.trim())) {
                    return "torneio.bloqueio.saga";
                }
            }
        } else {
            String sagaExigida = torneio.sagaExigida == null ? "" : torneio.sagaExigida.trim();
            if (!sagaExigida.isEmpty() && !sagaCompleta(jogador, sagaExigida))
                return "torneio.bloqueio.saga";
        }

        // Outside community tournaments, the one-per-IP rule applies only when the config enables
        // it and the tournament has prizes.
        boolean umaPorIp = comunidade
                ? conf.inscricao().umaPorIp()
                : cfg.umaInscricaoPorIp && torneio.premios.premiado();
        if (umaPorIp && !excecaoIp(jogador, cfg)) {
            String ipHash = hashIp(ip(jogador), salt);
            // An empty hash (local or unreadable IP) skips the loop, so such players are never
            // blocked by IP.
            if (!ipHash.isEmpty()) {
                for (Inscricao i : torneio.inscritos)
                    if (ipHash.equals(i.ipHash)) return "torneio.bloqueio.ip";
            }
        }
        return "";
    }

    static long tempoMinimo(Torneio torneio, ConfigGeral cfg) {
        // Community tournaments read their minimum from the community config; a null tournament
        // falls back to the general config.
        if (torneio != null && torneio.comunidade()) {
            return ComunidadeServico.config().inscricao().tempoMinimoDeJogoMinutos();
        }
        return cfg.tempoMinimoDeJogoMinutos;
    }

    /**
     * This overload always uses the general minimum, even for community tournaments.
     */
    public static long minutosFaltando(ServerPlayer jogador, ConfigGeral cfg) {
        // Clamped at zero: minimum 60, played 45 gives 15; played 90 gives 0, as does an
        // unreadable statistic (MAX_VALUE).
        return Math.max(0, cfg.tempoMinimoDeJogoMinutos - minutosDeJogo(jogador));
    }

    public static long minutosFaltando(ServerPlayer jogador, Torneio torneio, ConfigGeral cfg) {
        return Math.max(0, tempoMinimo(torneio, cfg) - minutosDeJogo(jogador));
    }

    /** Retrato do jogador pra gravar no ato da inscrição (nome, poder, clã, IP hash). */
    public static void retratar(Inscricao i, ServerPlayer jogador, String salt) {
        i.nome = jogador.m_36316_().getName();
        i.poder = poder(jogador);
        // The clan tag is requested only when a clan id was found, so cla and claTag are both
        // empty or both set.
        UUID clanId = claDe(jogador.m_20148_());
        i.cla = clanId == null ? "" : clanId.toString();
        i.claTag = clanId == null ? "" : claTag(jogador.m_20148_());
        i.ipHash = hashIp(ip(jogador), salt);
    }

    /** Minutos de jogo = ticks jogados (1200 ticks/min). */
    public static long minutosDeJogo(ServerPlayer jogador) {
        try {
            int ticks = jogador.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_));
            // Integer division: 1199 ticks gives 0 minutes, 72000 ticks gives 60.
            return ticks / 1200L;
        } catch (RuntimeException e) {
            return Long.MAX_VALUE; // sem dado confiável = sem trava
        }
    }

    /** Poder = total de stats do jogador. */
    public static BigInteger poder(ServerPlayer jogador) {
        try {
            // A player without the stats capability gets zero, the same as when the call throws.
            return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                    .map((StatsData data) -> data.getStats().getTotalStatsExact())
                    .orElse(BigInteger.ZERO);
        } catch (RuntimeException | LinkageError e) {
            return BigInteger.ZERO;
        }
    }

    /** Saga completa segundo a API de missões. */
    public static boolean sagaCompleta(ServerPlayer jogador, String sagaNome) {
        try {
            return ChampionsMissionApi.isSagaCompleteByName(jogador.m_36316_().getName(), sagaNome);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** UUID do clã. Sem a API, null. */
    static UUID claDe(UUID jogador) {
        try {
            // LinkageError is caught too, so a missing clan API yields null instead of failing the
            // sign-up.
            return ChampionsClanApi.clanIdOfPlayer(jogador);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** Tag do clã, vazia se não houver. */
    static String claTag(UUID jogador) {
        try {
            String tag = ChampionsClanApi.clanTagOfPlayer(jogador);
            return tag == null ? "" : tag;
        } catch (RuntimeException | LinkageError e) {
            return "";
        }
    }

    static String ip(ServerPlayer jogador) {
        try {
            // On failure this returns an empty string, which hashIp turns into an empty hash,
            // disabling the IP gate for that player.
            return jogador.m_9239_();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Exceção à trava de IP: nome Minecraft, UUID ou IP cru. */
    static boolean excecaoIp(ServerPlayer jogador, ConfigGeral cfg) {
        if (cfg.ipExcecoes.isEmpty()) return false;
        // Names and UUIDs match ignoring case; an entry matches the IP only as the exact raw
        // address text after trimming.
        String nome = jogador.m_36316_().getName().toLowerCase(Locale.ROOT);
        String uuidTexto = jogador.m_20149_();
        String ipCru = ip(jogador);
        for (String e : cfg.ipExcecoes) {
            if (e == null) continue;
            String limpo = e.trim();
            if (limpo.equalsIgnoreCase(nome) || limpo.equalsIgnoreCase(uuidTexto) || limpo.equals(ipCru)) return true;
        }
        return false;
    }

    /** SHA-256 salgado, 8 bytes, hex. IP vazio/local ("127.0.0.1", "::1") NÃO trava. */
    public static String hashIp(String ip, String salt) {
        if (ip == null) return "";
        String limpo = ip.trim().toLowerCase(Locale.ROOT);
        // Local or unknown forms return empty so they never collide; the "127." prefix covers the
        // whole loopback range.
        if (limpo.isEmpty() || limpo.equals("local") || limpo.equals("localhost")
                || limpo.startsWith("127.") || limpo.equals("::1") || limpo.equals("0:0:0:0:0:0:0:1")
                || limpo.startsWith("[0:0:0:0:0:0:0:1")) return "";
        try {
            // A null salt is treated as empty; the hashed text is salt, "|", then the trimmed
            // lowercase IP, in UTF-8.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(((salt == null ? "" : salt) + "|" + limpo).getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are kept, giving 16 hex characters.
            return HexFormat.of().formatHex(digest, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}

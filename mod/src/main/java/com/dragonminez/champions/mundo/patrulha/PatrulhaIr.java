package com.dragonminez.champions.mundo.patrulha;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.ChampionsDuelApi;
import com.dragonminez.champions.api.cosmos.ChampionsFastTravelApi;
import com.dragonminez.champions.character.CharacterSlotGuards;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.dragon.DragonCarrierGuard;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.nucleo.FendaCiclo;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Teleporte "Ir até" a uma Fenda, com um único caminho de checagem de requisitos.
 */
final class PatrulhaIr {
    /**
     * Keyed by the value of p.m_20148_(); each entry is the time, on the same clock as agora, when
     * the cooldown ends.
     */
    private static final Map<UUID, Long> RECARGA = new HashMap<>();
    /**
     * A pending arrival per player, kept from a started fast travel until segundo either takes the
     * player to the Fenda or drops the entry.
     */
    private static final Map<UUID, Chegada> CHEGADAS = new HashMap<>();
    /**
     * Only feeds the debit key in ir; it wraps through 0..99 because it is used modulo 100.
     */
    private static int seq;

    /**
     * The prazo field is an absolute deadline on the agora clock, not a duration.
     */
    private record Chegada(String fenda, long prazo) {}

    private PatrulhaIr() { }

    /**
     * Chave do motivo que impede ir (vazia quando o jogador pode ir).
     * {@code alcance} também confere o ponto seguro ate a Fenda e o custo.
     */
    static String motivo(ServerPlayer p, PatrulhaFenda f, boolean alcance, long agora) {
        // Checks run in a fixed order and the first failing one decides the returned key. Cheap
        // local checks come before the addon calls.
        PatrulhaConfig c = PatrulhaConfig.get();
        if (!c.ir.teleporte) {
            return "desligado";
        }
        if (f == null || f.encerrada) {
            return "fim";
        }
        // Fora do Eco, as fases Sinais, Consequencia e Encerrada nao permitem ir.
        if (!f.ehEco()) {
            FendaCiclo.Fase fase = f.faseEnum();
            if (fase == FendaCiclo.Fase.SINAIS) {
                return "sinais";
            }
            if (fase == FendaCiclo.Fase.CONSEQUENCIA || fase == FendaCiclo.Fase.ENCERRADA) {
                return "fim";
            }
        }
        Long prazo = RECARGA.get(p.m_20148_());
        // The comparison is strict, so a cooldown ending exactly at agora no longer blocks.
        if (prazo != null && prazo > agora) {
            return "cooldown";
        }
        // Quem carrega o dragao nao pode sair.
        if (DragonCarrierGuard.motivoSaida(p) != null) {
            return "outro";
        }
        if (CHEGADAS.containsKey(p.m_20148_())) {
            return "viajando";
        }
        // Em transito pela Travessia do Cosmos.
        try {
            if (TravessiaService.busy(p)) {
                return "travessia";
            }
        } catch (RuntimeException | LinkageError ignored) {
            // addon inacessivel: nao ha trava de Travessia a aplicar.
        }
        // Participante de duelo do addon nao pode ir.
        try {
            if (ChampionsDuelApi.isParticipant(p.m_20149_())) {
                return "duelo";
            }
        } catch (RuntimeException | LinkageError ignored) {
            // addon de duelo ausente em runtime: nao ha duelo a proteger.
        }
        // Jogador marcado em combate pelo addon nao pode ir; sem o addon nada a proteger.
        try {
            if (ChampionsCombatTagApi.isTagged(p.m_20148_())) {
                return "combate";
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        // Travas do personagem: torneio, fusao, cena e combate bloqueiam.
        String trava = CharacterSlotGuards.blockKey(p, dados);
        if (trava != null) {
            switch (trava) {
                case "torneio" -> { return "torneio"; }
                case "fusion" -> { return "fusao"; }
                case "scene" -> { return "cena"; }
                case "combat", "stunned" -> { return "combate"; }
                // "instance" so libera quem esta na sala da Fenda.
                case "instance" -> {
                    if (!f.naSala.contains(p.m_20148_())) {
                        return "outro";
                    }
                }
                // "busy" nao bloqueia.
                case "busy" -> { }
                default -> { return "outro"; }
            }
        }
        boolean mesmoMundo = PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim);
        if (!mesmoMundo) {
            // Destino noutro mundo exige planeta conhecido e desbloqueado e o jogador no espaco.
            if (f.planeta.isBlank()) {
                return "planeta";
            }
            // Unlike the duel and combat checks, a failing or absent fast-travel addon refuses
            // with "planeta".
            try {
                if (!ChampionsFastTravelApi.isUnlocked(p.m_36316_().getName(), f.planeta)) {
                    return "planeta";
                }
            } catch (RuntimeException | LinkageError ignored) {
                return "planeta";
            }
            try {
                if (!ChampionsCosmosConfig.get().spaceDimension.equals(
                        p.m_9236_().m_46472_().m_135782_().toString())) {
                    return "espaco";
                }
            } catch (RuntimeException | LinkageError ignored) {
                // addon de Cosmos ausente: sem checagem de espaco.
            }
        } else if (!f.planeta.isBlank() && !PatrulhaMundo.corpoFixo(f.planeta)) {
            // Mesmo mundo, planeta que nao e corpo fixo: exige o planeta desbloqueado.
            try {
                if (!ChampionsFastTravelApi.isUnlocked(p.m_36316_().getName(), f.planeta)) {
                    return "planeta";
                }
            } catch (RuntimeException | LinkageError ignored) {
                return "planeta";
            }
        }
        // With alcance false, the safe point and the cost are not checked, so an empty result here
        // does not mean ir will succeed.
        if (!alcance) {
            return "";
        }
        // No mesmo mundo e preciso um ponto seguro perto da Fenda.
        if (mesmoMundo && PatrulhaMundo.pontoSeguro(p.m_284548_(), f.dim, f.x, f.y, f.z,
                Math.max(4, c.ir.distancia)) == null) {
            // ultimoMotivo is static state left by the last pontoSeguro call. "chao" is used when
            // that call left no reason.
            return PatrulhaMundo.ultimoMotivo.isEmpty() ? "chao" : PatrulhaMundo.ultimoMotivo;
        }
        if (c.ir.custoFragmentos > 0) {
            String saldo = PatrulhaServico.saldo(p);
            try {
                // The balance arrives as text. A value that is not a number counts as too low.
                if (Long.parseLong(saldo.trim()) < c.ir.custoFragmentos) {
                    return "custo";
                }
            } catch (NumberFormatException ignored) {
                return "custo";
            }
        }
        return "";
    }

    /** Executa o teleporte. Em mundo diferente inicia viagem rapida e leva o jogador ao desembarcar. */
    static String ir(ServerPlayer p, String id, long agora) {
        PatrulhaFenda f = PatrulhaDiretor.FENDAS.get(id);
        if (f == null) {
            return "fim";
        }
        // Rastreia a Fenda antes das checagens.
        PatrulhaServico.rastrear(p, f.id);
        if (DragonCarrierGuard.recusarSaida(p)) {
            return "outro";
        }
        // This pass uses alcance true, so the cost and the safe point are checked again right
        // before the debit.
        String erro = motivo(p, f, true, agora);
        if (!erro.isEmpty()) {
            return erro;
        }
        PatrulhaConfig c = PatrulhaConfig.get();
        String chave = "";
        if (c.ir.custoFragmentos > 0) {
            // The key is agora in whole seconds written in base 36, followed by the counter modulo
            // 100 and the player id.
            chave = PatrulhaPagamentos.chave("mundo_pat_ir_"
                    + Long.toString(agora / 1000L, 36) + (++seq % 100) + "_", "", p.m_20148_());
            // Only the exact reply "ok" counts as paid.
            if (!"ok".equals(PatrulhaServico.debitar(p, c.ir.custoFragmentos, chave))) {
                return "custo";
            }
        }
        // A negative irSeg gives no cooldown. For example, irSeg 45 at agora 1_000_000 sets the
        // deadline to 1_045_000.
        RECARGA.put(p.m_20148_(), agora
                + Math.max(0, c.vantagem(PatrulhaContas.patenteDe(p.m_20148_())).irSeg) * 1000L);
        JsonObject d = new JsonObject();
        d.addProperty("conta", p.m_20149_());
        d.addProperty("fenda", f.id);
        if (PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)) {
            levar(p, f);
            d.addProperty("modo", "mesmo_mundo");
        } else {
            String viagem;
            try {
                viagem = ChampionsFastTravelApi.start(p.m_36316_().getName(), f.planeta, true);
            } catch (RuntimeException | LinkageError ignored) {
                viagem = "erro";
            }
            // Any reply other than "OK" (in any case), including an exception, counts as a trip
            // that did not start.
            if (!"OK".equalsIgnoreCase(viagem)) {
                // A viagem nao partiu: a recarga e desfeita e o valor volta.
                RECARGA.remove(p.m_20148_());
                if (c.ir.custoFragmentos > 0)
                    PatrulhaPagamentos.creditar(p.m_20194_(), p.m_20148_(), c.ir.custoFragmentos,
                            PatrulhaPagamentos.chave("mundo_pat_est_",
                            chave.length() > 20 ? chave.substring(chave.length() - 20) : chave,
                            p.m_20148_()), "mundo.patrulha.motivo.estorno");
                return "viagem";
            }
            // The player has 180_000 ms, that is 3 minutes on a millisecond clock, to land in the
            // Fenda's world before the arrival is dropped.
            CHEGADAS.put(p.m_20148_(), new Chegada(f.id, agora + 180_000L));
            d.addProperty("modo", "viagem_rapida");
        }
        MundoArquivos.auditar("patrulha", "ir", d);
        return "";
    }

    /**
     * Returns false and leaves the player where they are when no safe point exists.
     */
    private static boolean levar(ServerPlayer p, PatrulhaFenda f) {
        ServerLevel level = p.m_284548_();
        Vec3 destino = PatrulhaMundo.pontoSeguro(level, f.dim, f.x, f.y, f.z,
                Math.max(4, PatrulhaConfig.get().ir.distancia));
        if (destino == null) {
            return false;
        }
        // This turns the player to face the Fenda. With yaw 0 facing +Z, a Fenda straight along +Z
        // gives atan2 of 90 degrees, and minus 90 that is yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(f.z - destino.f_82481_,
                f.x - destino.f_82479_)) - 90.0D);
        p.m_8999_(level, destino.f_82479_, destino.f_82480_, destino.f_82481_, yaw, 0.0F);
        return true;
    }

    /**
     * Desembarque: quem terminou a viagem rapida no mundo da Fenda e levado ate ela; prazo
     * vencido, jogador ausente ou Fenda sumida descartam a chegada.
     */
    static void segundo(MinecraftServer server, long agora) {
        // Returning true drops the entry. An entry is kept while the player is still travelling or
        // not yet in the Fenda's world, until the deadline.
        CHEGADAS.entrySet().removeIf(entrada -> {
            ServerPlayer p = server.m_6846_().m_11259_(entrada.getKey());
            Chegada chegada = entrada.getValue();
            if (p == null || agora > chegada.prazo()) {
                return true;
            }
            PatrulhaFenda f = PatrulhaDiretor.FENDAS.get(chegada.fenda());
            if (f == null) {
                return true;
            }
            boolean viajando = false;
            try {
                // If this check fails, viajando stays false, so the player is treated as arrived.
                viajando = ChampionsFastTravelApi.traveling(p.m_36316_().getName());
            } catch (RuntimeException | LinkageError ignored) {
                // addon sumiu no meio do trajeto: assume chegada.
            }
            if (!viajando && PatrulhaMundo.mesmoNivel(p.m_9236_(), f.dim)) {
                levar(p, f);
                return true;
            }
            return false;
        });
        // Recargas vencidas saem do mapa.
        RECARGA.values().removeIf(prazo -> prazo < agora);
    }

    static long recargaRestante(UUID jogador, long agora) {
        Long prazo = RECARGA.get(jogador);
        // Never negative, and 0 when there is no entry.
        return prazo == null ? 0L : Math.max(0L, prazo - agora);
    }

    static void zerarRecarga(UUID jogador) {
        RECARGA.remove(jogador);
    }
}

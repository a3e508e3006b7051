/*
 * Turns server notices into hint requests for DicasDivinas, or into marks that a hint was learned.
 * On server start it drops the hint catalog and, unless Patamar2.desligadaNaJvm turns hints off,
 * subscribes aviso under a comma-joined filter of notice types. On stop it cancels that
 * subscription and clears the per-player side map. Login, logout and every twentieth server tick
 * are forwarded to DicasDivinas. The LADO map carries each player's side from a session start or a
 * side trade to the session end, where it decides whether leaving side 2 counts. The checks for
 * Forma II, mission progress and completion read tree requirements and stats quest data.
 */
package com.dragonminez.champions.divino.dicas;

import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.api.divino.DivinoTrocaEvent;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreDivinaServico;
import com.dragonminez.champions.divino.patamar2.Lapidacao;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.patamar2.servidor.LadosDivinos;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sintonia.cajado.servidor.CajadoProgresso;
import com.dragonminez.champions.sintonia.logica.SintoniaEstado;
import com.dragonminez.champions.sintonia.servidor.SintoniaServico;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Liga as Dicas Divinas aos avisos do servidor: cada aviso escutado vira um pedido de
 * dica, ou marca uma dica como aprendida.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DicasOuvinte {

    /**
     * Subscription name: subiu registers with it and parou cancels with it, so both must use the
     * same string.
     */
    static final String INSCRICAO = "sf18.dicas";
    static final String SESSAO_INICIOU = "divino.sessao.iniciou";
    static final String SESSAO_TERMINOU = "divino.sessao.terminou";

    /**
     * Filter handed to Avisos.inscrever; each of its 17 types has a case in the switch of aviso.
     */
    static final String FILTRO = String.join(",",
            "saga.missao.iniciou",
            "saga.missao.concluiu",
            "saga.fim",
            "divino.patamar2.ascendeu",
            "divino.patamar2.lapidou",
            "divino.proeza",
            "divino.preco2",
            "divino.troca",
            "cajado.exercicio.concluido",
            "cajado.nivel.subiu",
            "arvore.pd.ganhou",
            "arvore.no.comprado",
            "arvore.no.liberado",
            "arvore.equipou",
            "arvore.doutrina.trocou",
            SESSAO_INICIOU,
            SESSAO_TERMINOU);

    /** Proeza de cada ra&ccedil;a, pela id da ra&ccedil;a. */
    static final Map<String, String> PROEZA = Map.of(
            "saiyan", "emendas_azuis",
            "frostdemon", "raio_aureo",
            "namekian", "salvo_pelo_duplo",
            "human", "tres_fintas_pegas",
            "android", "dez_tiros_limpos",
            "bioandroid", "cinco_retratos",
            "majin", "tres_ricochetes",
            "sphinxian", "quatro_curvas",
            "demon", "tres_quebras",
            "grays", "erguer_tres");

    /**
     * Last known side per player, keyed by UUID. It is written at session start and on every
     * trade, and removed at session end, logout and server stop. It is only read at session end,
     * to tell whether the player was on side 2.
     */
    private static final Map<UUID, Integer> LADO = new HashMap<>();

    static {
        // Predicates handed to DicasDivinas.valeSe per hint id: rito while the Forma II rite is
        // not done, and portao only if mission 32 is also accepted and not yet completed.
        DicasDivinas.valeSe("rito", jogador -> !temFormaII(jogador));
        DicasDivinas.valeSe("portao", jogador -> !temFormaII(jogador) && naMissao(jogador, 32));
    }

    private DicasOuvinte() {}

    @SubscribeEvent
    public static void subiu(ServerStartingEvent evento) {
        // Runs before the switch check, so nothing cached from an earlier start survives, even
        // when hints end up turned off.
        DicasDivinas.esquecerCatalogo();
        // When hints are switched off no subscription is made, so aviso is never called.
        if (Patamar2.desligadaNaJvm("dragonminez.champions.divino.dicas")) {
            return;
        }
        // An empty string means the subscription was accepted; any other text is the refusal
        // reason, which is only logged and never retried.
        String falha = Avisos.inscrever(INSCRICAO, FILTRO, DicasOuvinte::aviso);
        if (!falha.isEmpty()) {
            LogUtils.getLogger().warn("[sf18 dicas] inscri\u00e7\u00e3o recusada: {}", falha);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent evento) {
        Avisos.cancelar(INSCRICAO);
        // Clearing the sides here means a later start in the same JVM begins with no stale
        // per-player state.
        LADO.clear();
        DicasDivinas.parou();
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent evento) {
        // Only server-side players take part in hints.
        if (!(evento.getEntity() instanceof ServerPlayer jogador)) {
            return;
        }
        DicasDivinas.entrou(jogador);
        // This is the same condition as the saga.missao.iniciou case, checked again at login so a
        // player already in mission 32 is covered too.
        if (DicasDivinas.ligada() && naMissao(jogador, 32) && !temFormaII(jogador)) {
            DicasDivinas.pedir(jogador, "portao", Map.of());
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent evento) {
        // The side map and DicasDivinas both drop the leaving player's state under the same UUID.
        LADO.remove(evento.getEntity().m_20148_());
        DicasDivinas.saiu(evento.getEntity().m_20148_());
    }

    /** A cada 20 tiques, no fim do tique, as Dicas Divinas d&atilde;o um passo. */
    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent evento) {
        if (evento.phase != TickEvent.Phase.END || evento.getServer().m_129921_() % 20 != 0) {
            return;
        }
        DicasDivinas.passo();
    }

    /** Resqu&iacute;cio terminado limpo: pede a dica correspondente. */
    @SubscribeEvent
    public static void resquicio(DivinoTrocaEvent.ResquicioFim evento) {
        // This event comes from the Forge bus, not from the notice subscription, so it is not
        // gated by the DicasDivinas.ligada() check at the top of aviso.
        if (evento.limpo() && evento.jogador() != null) {
            DicasDivinas.pedir(evento.jogador(), "resquicio_limpo", Map.of());
        }
    }

    /**
     * Subscription handler. It resolves the notice's UUID text to an online player and copies the
     * notice data as hint fields, then switches on the notice type. Notices that arrive while
     * hints are off, or for a player who can't be resolved, are dropped. Unknown types do nothing.
     */
    static void aviso(ChampionsAvisosApi.Aviso aviso) {
        if (!DicasDivinas.ligada()) {
            return;
        }
        ServerPlayer jogador = jogador(aviso.uuid());
        if (jogador == null) {
            return;
        }
        // A mutable, ordered copy, so the lapidou case can add a key without touching the notice's
        // own data.
        Map<String, String> extra = new LinkedHashMap<>(aviso.dados());
        String raca = aviso.get("raca");

        switch (aviso.tipo()) {
            case "saga.missao.iniciou" -> {
                // Only RoF saga notices count. A missing mission number reads as 0 and never
                // matches 32.
                if (daSaga(aviso) && aviso.inteiro("n", 0) == 32 && !temFormaII(jogador)) {
                    DicasDivinas.pedir(jogador, "portao", Map.of());
                }
            }
            case "saga.missao.concluiu" -> {
                if (daSaga(aviso)) {
                    concluiu(jogador, (int) aviso.inteiro("n", 0));
                }
            }
            case "saga.fim" -> {
                if (daSaga(aviso)) {
                    DicasDivinas.pedir(jogador, "reprise", Map.of());
                }
            }

            case "divino.patamar2.ascendeu" -> {
                // Ascending counts as having learned the rite hint, and then the Forma II hint is
                // requested with the notice data.
                DicasDivinas.aprendeu(jogador, "rito", "");
                DicasDivinas.pedir(jogador, "forma2", extra);
            }
            case SESSAO_INICIOU -> {
                // The side comes from LadosDivinos at session start, not from the notice.
                int lado = LadosDivinos.ladoAtivo(jogador);
                LADO.put(jogador.m_20148_(), lado);
                if (lado == 2) {
                    naFormaII(jogador, raca);
                }
            }
            case SESSAO_TERMINOU -> {
                // remove reads the side and clears it at once, so a second session end with no new
                // start sees null and requests nothing.
                Integer antes = LADO.remove(jogador.m_20148_());
                // Sa&iacute;da do lado 2 por destransforma&ccedil;&atilde;o: na segunda vez, pede a dica da descida.
                if (antes != null && antes == 2
                        && "DESTRANSFORMOU".equals(aviso.get("motivo"))
                        && DicasDivinas.contar(jogador, "queda2") == 2) {
                    DicasDivinas.pedir(jogador, "descida", Map.of());
                }
            }
            case "divino.troca" -> troca(jogador, aviso, raca);
            case "divino.preco2" -> {
                DicasDivinas.pedir(jogador, "preco2", extra);
            }
            case "divino.proeza" -> DicasDivinas.aprendeu(jogador, "proeza", "");
            case "divino.patamar2.lapidou" -> {
                // The level defaults to 1. The Lapidacao constant's name is lowercased with
                // Locale.ROOT, so the field does not change with the server's locale.
                extra.put("lapidacao", Lapidacao.de((int) aviso.inteiro("nivel", 1))
                        .name().toLowerCase(Locale.ROOT));
                DicasDivinas.pedir(jogador, "lapidou", extra);
            }

            case "cajado.exercicio.concluido" ->
                    exercicio(jogador, (int) aviso.inteiro("nivel", 0), raca);
            case "cajado.nivel.subiu" -> nivel(jogador, (int) aviso.inteiro("nivel", 0));

            case "arvore.pd.ganhou" -> {
                // The point hint keeps being requested only until mission 40 is completed.
                if (!concluida(jogador, 40)) {
                    DicasDivinas.pedir(jogador, "pd", extra);
                }
            }
            case "arvore.no.comprado" -> {
                // Buying a node marks both the points hint and the tree hint as learned.
                DicasDivinas.aprendeu(jogador, "pd", "");
                DicasDivinas.aprendeu(jogador, "arvore", "");
            }
            case "arvore.no.liberado" -> {
                // The two checks are independent, but since tipo cannot equal both values, at most
                // one hint is requested.
                if ("ultimate".equals(aviso.get("tipo"))) {
                    DicasDivinas.pedir(jogador, "ultimate", extra);
                }
                if ("doutrina".equals(aviso.get("tipo"))) {
                    DicasDivinas.pedir(jogador, "doutrina", extra);
                }
            }
            case "arvore.equipou" -> {
                // An equip notice with an empty node id ends the handler without any request.
                if (aviso.get("no").isEmpty()) {
                    return;
                }
                if ("habilidade".equals(aviso.get("tipo"))) {
                    DicasDivinas.pedir(jogador, "habilidade", extra);
                }
                if ("preceito".equals(aviso.get("tipo"))) {
                    DicasDivinas.pedir(jogador, "preceito", extra);
                }
            }
            case "arvore.doutrina.trocou" -> DicasDivinas.pedir(jogador, "doutrina", extra);
            default -> { }
        }
    }

    /**
     * Mission milestones: 1 gives codice, 12 gives rito unless Forma II is done, and 40 gives
     * cajado. Any other number, including the default 0, gives nothing.
     */
    private static void concluiu(ServerPlayer jogador, int n) {
        if (n == 1) {
            DicasDivinas.pedir(jogador, "codice", Map.of());
        }
        if (n == 12 && !temFormaII(jogador)) {
            DicasDivinas.pedir(jogador, "rito", Map.of());
        }
        if (n == 40) {
            DicasDivinas.pedir(jogador, "cajado", Map.of());
        }
    }

    /** Na Forma II: pede as dicas do dom e da proeza da ra&ccedil;a, se ela tiver proeza. */
    private static void naFormaII(ServerPlayer jogador, String raca) {
        // A race without an entry in PROEZA gets neither hint. Both hints receive the same race
        // and feat fields.
        String proeza = PROEZA.get(raca);
        if (proeza == null) {
            return;
        }
        Map<String, String> extra = Map.of("raca", raca, "proeza", proeza);
        DicasDivinas.pedir(jogador, "dom2", extra);
        DicasDivinas.pedir(jogador, "proeza", extra);
    }

    /** Responde a uma troca de lado conforme a via pela qual ela foi feita. */
    private static void troca(ServerPlayer jogador, ChampionsAvisosApi.Aviso aviso, String raca) {
        // Destination side, defaulting to 0. It is stored so a later session end knows whether the
        // player left side 2.
        int para = (int) aviso.inteiro("para", 0);
        LADO.put(jogador.m_20148_(), para);

        String via = aviso.get("via");
        // Double tap and key count as the player switching on their own. For example, via "descer"
        // requests troca, marks descida learned and skips resquicio; a via outside the four named
        // ones touches no troca hint.
        boolean àToa = "toque_duplo".equals(via) || "tecla".equals(via);
        boolean descer = "descer".equals(via);

        if (àToa) {
            DicasDivinas.aprendeu(jogador, "troca", "");
        } else if ("subir_cena".equals(via) || descer) {
            DicasDivinas.pedir(jogador, "troca", Map.of());
        }

        if (descer) {
            DicasDivinas.aprendeu(jogador, "descida", "");
        }
        // Moving to side 1 by any via except descer requests the resquicio hint.
        if (para == 1 && !descer) {
            DicasDivinas.pedir(jogador, "resquicio", Map.of());
        }

        // Troca feita pelo jogador: com deixa, aprendeu; sem deixa pela terceira vez, pede a dica.
        if (àToa) {
            if (aviso.sim("deixa")) {
                DicasDivinas.aprendeu(jogador, "deixa", "");
            } else if (DicasDivinas.contar(jogador, "sem_deixa") == 3) {
                DicasDivinas.pedir(jogador, "deixa", Map.of());
            }
        }

        // Reaching side 2 by any via requests the race hints, the same as starting a session
        // already on side 2.
        if (para == 2) {
            naFormaII(jogador, raca);
        }
    }

    private static void exercicio(ServerPlayer jogador, int nivel, String raca) {
        // Any completed exercise marks cajado as learned, even when the checks below stop early.
        DicasDivinas.aprendeu(jogador, "cajado", "");
        RacaDivina divina = ArvoreDivinaServico.raca(jogador);
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        // Needs a level of at least 1, a divine race, stats, and a notice race equal to the
        // player's current divine race. Otherwise only the learned mark above happens.
        if (nivel < 1 || divina == null || dados == null || !divina.id.equals(raca)) {
            return;
        }
        SintoniaEstado estado = SintoniaServico.estado(dados);
        // Exerc&iacute;cios do n&iacute;vel feitos e exame ainda sem nota: pede a dica do exame.
        if (CajadoProgresso.exerciciosDoNivel(estado, divina, nivel)
                && CajadoProgresso.notaExame(estado, divina, nivel) == null) {
            // The level goes into the field in roman form, for example 2 becomes "II".
            DicasDivinas.pedir(jogador, "exame", Map.of("nivel", romano(nivel)));
        }
    }

    private static void nivel(ServerPlayer jogador, int nivel) {
        // A level-up marks the exam learned. Level 1 requests arvore and pedido, level 2 requests
        // nivel, and higher levels request nothing. Level 2, for example, sends nivel=II.
        Map<String, String> marco = Map.of("nivel", romano(nivel));
        DicasDivinas.aprendeu(jogador, "exame", "");
        if (nivel == 1) {
            DicasDivinas.pedir(jogador, "arvore", marco);
            DicasDivinas.pedir(jogador, "pedido", marco);
        } else if (nivel == 2) {
            DicasDivinas.pedir(jogador, "nivel", marco);
        }
    }

    /** Algarismo romano de 1 a 3; os demais n&iacute;veis saem em ar&aacute;bico. */
    static String romano(int nivel) {
        // For example 3 gives "III", while 0 and 4 give "0" and "4".
        return switch (nivel) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> String.valueOf(nivel);
        };
    }

    private static boolean daSaga(ChampionsAvisosApi.Aviso aviso) {
        // Only notices whose saga field equals rof_saga pass.
        return "rof_saga".equals(aviso.get("saga"));
    }

    /** J&aacute; cumpriu o rito da Forma II; qualquer falha na consulta conta como n&atilde;o. */
    static boolean temFormaII(ServerPlayer jogador) {
        try {
            return ArvoreDivinaServico.requisitos(jogador).rito();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Tem a miss&atilde;o na m&atilde;o e ainda n&atilde;o a concluiu. */
    static boolean naMissao(ServerPlayer jogador, int n) {
        // Both checks use the same RofIds.chave(n) key. A player without stats reads as not in the
        // mission.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(d -> d.getPlayerQuestData().isQuestAccepted(RofIds.chave(n))
                        && !d.getPlayerQuestData().isQuestCompleted(RofIds.chave(n)))
                .orElse(false);
    }

    private static boolean concluida(ServerPlayer jogador, int n) {
        // Only completion is checked, not acceptance. Without stats this is false, so the points
        // hint stays requestable.
        return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(d -> d.getPlayerQuestData().isQuestCompleted(RofIds.chave(n)))
                .orElse(false);
    }

    /**
     * Returns null when no server is running, when the id is null or empty, or when the text is
     * not a valid UUID, which UUID.fromString rejects with IllegalArgumentException.
     */
    private static ServerPlayer jogador(String uuid) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        if (servidor == null || uuid == null || uuid.isEmpty()) {
            return null;
        }
        try {
            return servidor.m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

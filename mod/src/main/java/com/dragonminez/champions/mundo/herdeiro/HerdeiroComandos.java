/*
 * Registers two command trees on the dispatcher when the command registration event fires. The
 * player tree under "herdeiro" shows status, the daily Order and the gallery, or hands actions to
 * HerdeiroServico and HerdeiroEmbate. The staff tree under "admherdeiro" edits the shared state
 * from HerdeiroServico.dados() directly. Player actions return a reason string, and resposta turns
 * a non-empty one into a refusal keyed "herdeiro.motivo.<reason>"; staff actions return a plain
 * message that ok sends back. Staff edits look a record up by key, change it, call
 * HerdeiroServico.sujar, and often enviar and auditar too.
 */
package com.dragonminez.champions.mundo.herdeiro;

import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Árvore de comandos do posto: a jogada do jogador (/herdeiro) e o
 * porão da staff (/admherdeiro). O motivo de cada recusa vira mensagem
 * pela chave "herdeiro.motivo.*".
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HerdeiroComandos {

    /**
     * Only static members, so no instances are made.
     */
    private HerdeiroComandos() {}

    /** Sugestão dos caminhos oficiais. */
    static final SuggestionProvider<CommandSourceStack> CAMINHOS = (c, b) ->
            SharedSuggestionProvider.m_82970_(HerdeiroConfig.CAMINHOS, b);

    /**
     * Forge finds this handler through the class-level EventBusSubscriber annotation. It only
     * passes the dispatcher on, so registrar can be called with any dispatcher.
     */
    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        // Both trees are built on the dispatcher carried by the event.
        registrar(e.getDispatcher());
    }

    /**
     * Builds both trees in one pass. Actions that depend on time pass System.currentTimeMillis()
     * as "now". Where the staff tree has an optional trailing "universo" argument (0 to 64), the
     * branch without it calls chave(c, 0), so the key is built with universe 0.
     */
    static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Each player subcommand acts on the player taken from the command source. The bare
        // /herdeiro and "/herdeiro estado" run the same status view, and "ordem trocar" is nested
        // under "ordem".
        d.register(Commands.m_82127_("herdeiro")
                .executes(c -> estado(c.getSource().m_81375_()))
                .then(Commands.m_82127_("estado").executes(c -> estado(c.getSource().m_81375_())))
                .then(Commands.m_82127_("apresentar").executes(c -> resposta(c,
                        HerdeiroServico.apresentar(c.getSource().m_81375_(), System.currentTimeMillis()))))
                .then(Commands.m_82127_("ordem")
                        .executes(c -> ordem(c.getSource().m_81375_()))
                        .then(Commands.m_82127_("trocar").executes(c -> resposta(c,
                                HerdeiroServico.trocarOrdem(c.getSource().m_81375_())))))
                .then(Commands.m_82127_("desafiar").executes(c -> resposta(c,
                        HerdeiroEmbate.desafiar(c.getSource().m_81375_(), System.currentTimeMillis()))))
                .then(Commands.m_82127_("aceitar").executes(c -> resposta(c,
                        HerdeiroEmbate.aceitar(c.getSource().m_81375_(), System.currentTimeMillis()))))
                .then(Commands.m_82127_("assistir").executes(c -> resposta(c,
                        HerdeiroEmbate.assistir(c.getSource().m_81375_()))))
                .then(Commands.m_82127_("galeria").executes(c -> galeria(c.getSource().m_81375_()))));

        // The staff tree is gated by a requires predicate on the source, and each branch answers
        // through ok. Branches that take a path offer the official paths from CAMINHOS as
        // suggestions.
        d.register(Commands.m_82127_("admherdeiro").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("estado").executes(c -> ok(c, estadoAdmin())))
                .then(Commands.m_82127_("recarregar").executes(c -> {
                    // The reload runs first, so ultimoErroConfig is read only after it has been
                    // set by this load.
                    HerdeiroServico.carregarConfig();
                    // A null or empty error means the reload took. Otherwise the reply adds the
                    // error and says that the previous config stayed in use.
                    String erro = HerdeiroServico.ultimoErroConfig;
                    return ok(c, "herdeiro.json relido"
                            + (erro == null || erro.isEmpty() ? "" : " | ficou a config anterior: " + erro));
                }))
                .then(Commands.m_82127_("ligar").executes(c -> ok(c, ligar(true))))
                .then(Commands.m_82127_("desligar").executes(c -> ok(c, ligar(false))))
                .then(Commands.m_82127_("conceder").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> ok(c, conceder(EntityArgument.m_91474_(c, "jogador"))))))
                .then(Commands.m_82127_("revogar").then(Commands
                        .m_82129_("caminho", StringArgumentType.word()).suggests(CAMINHOS)
                        .executes(c -> ok(c, revogar(chave(c, 0))))
                        .then(Commands.m_82129_("universo", IntegerArgumentType.integer(0, 64))
                                .executes(c -> ok(c, revogar(chave(c, IntegerArgumentType.getInteger(c, "universo"))))))))
                .then(Commands.m_82127_("convocar").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .executes(c -> ok(c, convocar(EntityArgument.m_91474_(c, "jogador"))))))
                .then(Commands.m_82127_("encargo").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("completar")
                                .executes(c -> ok(c, encargo(EntityArgument.m_91474_(c, "jogador"), true))))
                        .then(Commands.m_82127_("zerar")
                                .executes(c -> ok(c, encargo(EntityArgument.m_91474_(c, "jogador"), false))))))
                .then(Commands.m_82127_("favor").then(Commands
                        .m_82129_("caminho", StringArgumentType.word()).suggests(CAMINHOS)
                        .then(Commands.m_82129_("valor", IntegerArgumentType.integer(0, 1000))
                                .executes(c -> ok(c, favor(chave(c, 0), IntegerArgumentType.getInteger(c, "valor"))))
                                .then(Commands.m_82129_("universo", IntegerArgumentType.integer(0, 64))
                                        .executes(c -> ok(c, favor(
                                                chave(c, IntegerArgumentType.getInteger(c, "universo")),
                                                IntegerArgumentType.getInteger(c, "valor"))))))))
                .then(Commands.m_82127_("pretensao").then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("valor", IntegerArgumentType.integer(0, 100000))
                                .executes(c -> ok(c, pretensao(EntityArgument.m_91474_(c, "jogador"),
                                        IntegerArgumentType.getInteger(c, "valor")))))))
                .then(Commands.m_82127_("caca")
                        .then(Commands.m_82127_("abrir")
                                .executes(c -> ok(c, "Hora da Caça: " + HerdeiroCaca.forcar(true, System.currentTimeMillis()))))
                        .then(Commands.m_82127_("fechar")
                                .executes(c -> ok(c, "Hora da Caça: " + HerdeiroCaca.forcar(false, System.currentTimeMillis())))))
                .then(Commands.m_82127_("virar")
                        .then(Commands.m_82127_("dia").executes(c -> ok(c, virarDia())))
                        .then(Commands.m_82127_("semana").executes(c -> ok(c, virarSemana()))))
                .then(Commands.m_82127_("embate")
                        .then(Commands.m_82127_("cancelar")
                                .then(Commands.m_82129_("caminho", StringArgumentType.word()).suggests(CAMINHOS)
                                        .executes(c -> ok(c, cancelarEmbate(chave(c, 0))))
                                        .then(Commands.m_82129_("universo", IntegerArgumentType.integer(0, 64))
                                                .executes(c -> ok(c, cancelarEmbate(
                                                        chave(c, IntegerArgumentType.getInteger(c, "universo")))))))))
                .then(Commands.m_82127_("teste")
                        .then(Commands.m_82127_("prazo").then(Commands
                                .m_82129_("caminho", StringArgumentType.word()).suggests(CAMINHOS)
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(0, 172800))
                                        .executes(c -> ok(c, testePrazo(chave(c, 0),
                                                IntegerArgumentType.getInteger(c, "segundos"))))
                                        .then(Commands.m_82129_("universo", IntegerArgumentType.integer(0, 64))
                                                .executes(c -> ok(c, testePrazo(
                                                        chave(c, IntegerArgumentType.getInteger(c, "universo")),
                                                        IntegerArgumentType.getInteger(c, "segundos"))))))))
                        .then(Commands.m_82127_("recargas")
                                .then(Commands.m_82129_("jogador", EntityArgument.m_91466_())
                                        .executes(c -> ok(c, testeRecargas(EntityArgument.m_91474_(c, "jogador"))))))
                        .then(Commands.m_82127_("sucessao").then(Commands
                                .m_82129_("caminho", StringArgumentType.word()).suggests(CAMINHOS)
                                .then(Commands.m_82129_("segundos", IntegerArgumentType.integer(0, 172800))
                                        .executes(c -> ok(c, testeSucessao(chave(c, 0),
                                                IntegerArgumentType.getInteger(c, "segundos"))))
                                        .then(Commands.m_82129_("universo", IntegerArgumentType.integer(0, 64))
                                                .executes(c -> ok(c, testeSucessao(
                                                        chave(c, IntegerArgumentType.getInteger(c, "universo")),
                                                        IntegerArgumentType.getInteger(c, "segundos"))))))))));
    }

    // --- FERRAMENTAS DE TESTE (/admherdeiro teste) --- cada uma AVISA a
    // staff no console.

    /** Aviso padronizado do console para toda ferramenta de ensaio. */
    static void avisoTeste(String o) {
        // Every test tool logs through this at warn level, so the console shows each forced
        // change.
        HerdeiroServico.LOG.warn("[Herdeiro] TESTE (ferramenta de ensaio, /admherdeiro teste): {}", o);
    }

    /** Encurta o prazo do Embate de {@code chave} para agora mais N
     *  segundos; não mexe em Embate que está em luta. */
    static String testePrazo(String chave, int segundos) {
        // The challenge is looked up by the full key. With per-universe scope, a key built without
        // a universe gets the format hint from dicaUniverso.
        HerdeiroDados.Embate em = HerdeiroServico.dados().embates.get(chave);
        if (em == null) return "sem Embate em " + chave + dicaUniverso(chave);
        // A challenge in the "luta" state is refused, so the deadline of a fight in progress is
        // never moved.
        if ("luta".equals(em.estado)) {
            return "o Embate de " + chave + " está em luta agora";
        }
        // The 1000L keeps the product in long arithmetic. For example, 120 seconds sets the
        // deadline to now + 120000 ms.
        em.prazo = System.currentTimeMillis() + segundos * 1000L;
        HerdeiroServico.sujar();
        // The missed-time fields are shown divided by 1000 with integer division, so 2500 ms shows
        // as 2 s.
        String msg = "Embate de " + chave + " (" + em.estado + ", " + em.nomeDesafiante
                + " × " + em.nomeHerdeiro + ") vence em " + segundos
                + " s | faltou: Herdeiro " + em.faltouHerdeiroMs / 1000L
                + " s, desafiante " + em.faltouDesafianteMs / 1000L + " s";
        avisoTeste(msg);
        // The audit records the heir's name, the key and the requested seconds.
        HerdeiroServico.auditar("teste_prazo", em.nomeHerdeiro, chave, Integer.toString(segundos));
        return msg;
    }

    /** Zera as DUAS recargas de um jogador: a de ex e a do Desafio.
     *  Sem registro no posto, nada a zerar. */
    static String testeRecargas(ServerPlayer alvo) {
        // Accounts are looked up the same way as in encargo. A player with no account gets a
        // message and nothing changes.
        HerdeiroDados.Conta conta = HerdeiroServico.dados().contas.get(alvo.m_20149_());
        if (conta == null) return alvo.m_36316_().getName() + ": nada a zerar (sem registro no posto)";
        long agora = System.currentTimeMillis();
        // The message is built before the reset, so it can still tell whether each cooldown was
        // running. An end time after now reads "zerada", otherwise "já livre".
        String msg = alvo.m_36316_().getName() + ": recarga de ex "
                + (conta.recargaAte > agora ? "zerada" : "já livre") + ", recarga de Desafio "
                + (conta.embateRecargaAte > agora ? "zerada" : "já livre");
        // Both end times go to zero. Any comparison with the current time then treats them as
        // expired.
        conta.recargaAte = 0L;
        conta.embateRecargaAte = 0L;
        HerdeiroServico.sujar();
        // enviar is called for the player after the change, as the other edits on player data do.
        HerdeiroServico.enviar(alvo);
        avisoTeste(msg);
        HerdeiroServico.auditar("teste_recargas", alvo.m_36316_().getName(), "", "");
        return msg;
    }

    /** Encurta a reserva de sucessão da cadeira para agora mais N
     *  segundos. Só mexe em cadeira vaga guardada pela sucessão. */
    static String testeSucessao(String chave, int segundos) {
        // A missing seat gets the same universe format hint as the other key-based tools.
        HerdeiroDados.Cadeira cadeira = HerdeiroServico.dados().cadeiras.get(chave);
        if (cadeira == null) return "sem cadeira " + chave + dicaUniverso(chave);
        // All three conditions must hold: the seat is vacant, it is flagged as a succession
        // reserve, and it names who it is reserved for. Otherwise nothing is changed.
        if (!cadeira.vaga() || !cadeira.reservaSucessao || cadeira.reservadaPara.isEmpty()) {
            return chave + " não está guardada pela sucessão";
        }
        // Same now-plus-seconds arithmetic as testePrazo. Only the reservation end time moves; the
        // reserved player stays the same.
        cadeira.reservaAte = System.currentTimeMillis() + segundos * 1000L;
        HerdeiroServico.sujar();
        String msg = "a vez de " + cadeira.reservadaNome + " em " + chave
                + " acaba em " + segundos + " s";
        avisoTeste(msg);
        HerdeiroServico.auditar("teste_sucessao", cadeira.reservadaNome, chave, Integer.toString(segundos));
        return msg;
    }

    /** Motivo vazio = sucesso; senão vira recusa vermelha com a chave do motivo. */
    static int resposta(CommandContext<CommandSourceStack> c, String motivo) {
        // A null or empty reason means success, so the command returns 1 with no message.
        // Otherwise the translatable key "herdeiro.motivo.<reason>" goes out through the source
        // and the command returns 0.
        if (motivo == null || motivo.isEmpty()) return 1;
        c.getSource().m_81352_(Component.m_237115_("herdeiro.motivo." + motivo));
        return 0;
    }

    /**
     * Shorthand for a translatable component with format arguments, used for every player-facing
     * line.
     */
    static MutableComponent linha(String chave, Object... args) {
        return Component.m_237110_(chave, args);
    }

    /**
     * Sends the player a status sheet. It has a header, one line per official path, the player's
     * own situation, the hunt window and a help line. When the service is off, only the
     * "desligado" reason is sent and the command returns 0.
     */
    static int estado(ServerPlayer alvo) {
        if (!HerdeiroServico.ativo()) {
            alvo.m_213846_(linha("herdeiro.motivo.desligado").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        HerdeiroConfig cfg = HerdeiroServico.config();
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroRegras.Perfil perfil = HerdeiroServico.perfil(alvo);
        long agora = System.currentTimeMillis();

        // The universe header is used only when scope is per-universe and the player's universe is
        // above 0. Universe 0 or below falls back to the plain header.
        alvo.m_213846_((cfg.porUniverso() && perfil.universo() > 0
                ? linha("herdeiro.cmd.cabecalho.universo", perfil.universo())
                : linha("herdeiro.cmd.cabecalho"))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // Seats are keyed with the player's universe and each path in turn. A seat that is missing
        // is shown the same way as a vacant one.
        for (String caminho : HerdeiroConfig.CAMINHOS) {
            HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(HerdeiroRegras.chave(cfg, perfil.universo(), caminho));
            if (cadeira == null || cadeira.vaga()) {
                alvo.m_213846_(linha("herdeiro.cmd.cadeira.vaga", HerdeiroCena.posto(caminho), HerdeiroCena.deus(caminho)));
            } else {
                // An occupied seat shows its holder, Favor against the configured maximum, term
                // count and term end.
                alvo.m_213846_(linha("herdeiro.cmd.cadeira.ocupada", HerdeiroCena.posto(caminho),
                        Component.m_237113_(cadeira.nome).m_130940_(ChatFormatting.WHITE),
                        cadeira.favor, cfg.favor.max, cadeira.mandato,
                        HerdeiroServico.MundoPrazo.hora(cadeira.mandatoAte)));
            }
        }

        // cadeiraDe gives an empty string when the player holds no seat, which selects the branch
        // with no seat.
        String daCadeira = HerdeiroRegras.cadeiraDe(dados, perfil.uuid());
        if (!daCadeira.isEmpty()) {
            HerdeiroDados.Cadeira minha = dados.cadeiras.get(daCadeira);
            alvo.m_213846_(linha("herdeiro.cmd.eu.herdeiro", HerdeiroCena.posto(minha.caminho),
                    minha.favor, cfg.favor.max));
            // This leads into ordem, so the sheet for a seated player also carries the Order line.
            ordem(alvo); // cadeira própria: já manda a Ordem do dia
        } else {
            // sem cadeira: progresso do Encargo se convocado, senão o motivo
            HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
            // The reason is computed up front. It is only shown when the player is not summoned
            // for the path they currently follow.
            String motivo = HerdeiroRegras.motivoConvocacao(cfg, dados, perfil, agora);
            // Progress shows only when the account's path matches the player's current path. A
            // summons for a path the player has left is not shown.
            if (conta != null && !conta.caminho.isEmpty()
                    && conta.caminho.equals(perfil.caminho())) {
                StringBuilder meta = new StringBuilder();
                for (HerdeiroConfig.Meta m : HerdeiroRegras.metasEncargo(cfg, conta.caminho)) {
                    if (meta.length() > 0) meta.append(" · ");
                    // Each goal shows min(required, done)/required, with required at least 1. A
                    // goal with qtd 5 and 2 done shows "2/5", qtd 0 with 3 done shows "1/1", and
                    // goals are joined with " · ".
                    meta.append(Math.min(Math.max(1, m.qtd),
                            conta.encargo.getOrDefault(m.tipo, 0))).append('/').append(Math.max(1, m.qtd));
                }
                alvo.m_213846_(linha("herdeiro.cmd.eu.convocado", HerdeiroCena.posto(conta.caminho),
                        meta.toString()));
            } else if (!motivo.isEmpty()) {
                alvo.m_213846_(linha("herdeiro.cmd.eu.motivo", linha("herdeiro.motivo." + motivo)));
            }
            // Pretensão is only shown when it is positive and was earned on the path the player
            // follows now.
            if (conta != null && conta.pretensao > 0 && perfil.caminho().equals(conta.pretensaoCaminho)) {
                alvo.m_213846_(linha("herdeiro.cmd.eu.pretensao", conta.pretensao, cfg.pretensao.embate));
            }
        }

        // a Hora da Caça: tocando AGORA ou quando acontece
        long[] janela = HerdeiroRegras.janelaCaca(cfg.caca, agora);
        // Three cases. If the hunt is open now, say so. If a window exists and has not started,
        // give today's start and its length in minutes. In every other case, including a null
        // window or one already past, show the configured hour for the next day.
        if (HerdeiroCaca.aberta()) {
            alvo.m_213846_(linha("herdeiro.cmd.caca.aberta"));
        } else if (janela != null && agora < janela[0]) {
            alvo.m_213846_(linha("herdeiro.cmd.caca.hoje",
                    HerdeiroServico.MundoPrazo.hora(janela[0]), cfg.caca.duracaoMin));
        } else {
            alvo.m_213846_(linha("herdeiro.cmd.caca.amanha", cfg.caca.horario));
        }
        alvo.m_213846_(linha("herdeiro.cmd.ajuda").m_130940_(ChatFormatting.DARK_GRAY));
        return 1;
    }

    /**
     * Sends the daily Order of the seat held by the player. With no seat, it sends
     * "nao_e_herdeiro" and returns 0. A seat with no Order drawn yet gets the "sem" line and
     * returns 1.
     */
    static int ordem(ServerPlayer alvo) {
        String chaveCadeira = HerdeiroServico.chaveDe(alvo.m_20148_());
        if (chaveCadeira.isEmpty()) {
            alvo.m_213846_(linha("herdeiro.motivo.nao_e_herdeiro").m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // chaveDe returned a non-empty key, and that key is used to read the seat from the shared
        // map.
        HerdeiroDados.Cadeira cadeira = HerdeiroServico.dados().cadeiras.get(chaveCadeira);
        if (cadeira.ordemId.isEmpty()) {
            alvo.m_213846_(linha("herdeiro.cmd.ordem.sem")); // ainda sem Ordem sorteada
            return 1;
        }
        // Free swaps are the daily allowance minus swaps used, floored at 0. With 2 allowed and 3
        // used, it shows 0, not -1.
        int livres = Math.max(0, HerdeiroServico.config().trocasOrdemDia - cadeira.trocas);
        // A paid Order uses the "feita" line. Progress is capped at the goal, so 7 done on a goal
        // of 5 shows 5/5.
        alvo.m_213846_(linha(cadeira.ordemPaga ? "herdeiro.cmd.ordem.feita" : "herdeiro.cmd.ordem.atual",
                linha("herdeiro.ordem." + cadeira.ordemId, cadeira.ordemMeta),
                Math.min(cadeira.ordemFeito, cadeira.ordemMeta), cadeira.ordemMeta, livres));
        return 1;
    }

    /**
     * Lists up to ten gallery entries in stored order. With per-universe scope, u is the player's
     * universe and entries are filtered to it; otherwise u is -1 and every entry is kept.
     */
    static int galeria(ServerPlayer alvo) {
        List<HerdeiroDados.Galeria> lista = HerdeiroServico.dados().galeria;
        int u = HerdeiroServico.config().porUniverso() ? HerdeiroServico.universo(alvo.m_20148_()) : -1;
        if (u >= 0) {
            List<HerdeiroDados.Galeria> filtrada = new ArrayList<>();
            for (HerdeiroDados.Galeria g : lista) {
                if (HerdeiroServico.universoDaGaleria(g) == u) filtrada.add(g);
            }
            lista = filtrada;
        }
        // The universe header only appears for u above 0. A universe of 0 still filters but shows
        // the plain header.
        alvo.m_213846_((u > 0 ? linha("herdeiro.cmd.galeria.universo", u) : linha("herdeiro.cmd.galeria"))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // An empty list, before or after filtering, gets the "vazia" line and still returns 1.
        if (lista.isEmpty()) {
            alvo.m_213846_(linha("herdeiro.cmd.galeria.vazia").m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        int max = 10;
        for (HerdeiroDados.Galeria g : lista) {
            // The counter is checked before it is decremented, so exactly ten lines are sent
            // before the loop stops.
            if (max-- <= 0) break;
            // Days served are rounded up by ceiling division over 86,400,000 ms, with a minimum of
            // 1. For 36 hours, (129,600,000 + 86,399,999) / 86,400,000 gives 2, and a zero-length
            // stay gives 1.
            long dias = Math.max(1, (g.ate - g.desde + 86_400_000L - 1) / 86_400_000L);
            alvo.m_213846_(linha("herdeiro.cmd.galeria.linha", HerdeiroCena.posto(g.caminho),
                    Component.m_237113_(g.nome).m_130940_(ChatFormatting.WHITE),
                    dias, g.ordens, linha("herdeiro.motivo.dispensa." + g.motivo)));
        }
        return 1;
    }

    // --- porão ---

    static int ok(CommandContext<CommandSourceStack> c, String msg) {
        // Every staff reply gets the "[Herdeiro]" prefix, is sent through the source with a
        // supplier and the flag true, and counts as success (1), even when the text reports a
        // refusal.
        c.getSource().m_288197_(() -> Component.m_237113_("[Herdeiro] " + msg), true);
        return 1;
    }

    /** Com escopo por universo e a chave sem universo, a mensagem ensina
     *  o formato certo do comando. */
    static String dicaUniverso(String chave) {
        // The hint only appears with per-universe scope and a key whose universe is 0 or below,
        // that is, when the optional universe argument was left out.
        return HerdeiroServico.config().porUniverso() && HerdeiroRegras.universoDaChave(chave) <= 0
                ? " (escopo universo: ponha o universo 1-12 no fim do comando)" : "";
    }

    /**
     * Reads the "caminho" word argument and builds the storage key from it with the current
     * config. Different universe numbers give different keys for the same path.
     */
    static String chave(CommandContext<CommandSourceStack> c, int universo) {
        String caminho = StringArgumentType.getString(c, "caminho");
        return HerdeiroRegras.chave(HerdeiroServico.config(), universo, caminho);
    }

    /** Foto de tudo que o posto sabe. */
    static String estadoAdmin() {
        // Builds a multi-line text snapshot. It covers the config header, every seat, the guarded
        // seats, open challenges, live fights, today's hunt, account counts and the signal
        // descriptions.
        HerdeiroConfig cfg = HerdeiroServico.config();
        HerdeiroDados dados = HerdeiroServico.dados();
        StringBuilder sb = new StringBuilder();
        // Both the configured flag and the result of HerdeiroServico.ativo() are printed. A blank
        // saga requirement prints "-", and a config error is appended only when non-empty.
        sb.append("ativo=").append(cfg.ativo).append(" (valendo=").append(HerdeiroServico.ativo())
                .append(") escopo=").append(cfg.escopo)
                .append(" porta=").append(cfg.requisitoSaga.isBlank() ? "-" : cfg.requisitoSaga)
                .append(HerdeiroServico.ultimoErroConfig.isEmpty() ? "" :
                        " | erro na config: " + HerdeiroServico.ultimoErroConfig);
        long agora = System.currentTimeMillis();
        for (Map.Entry<String, HerdeiroDados.Cadeira> e : dados.cadeiras.entrySet()) {
            HerdeiroDados.Cadeira c = e.getValue();
            sb.append("\n").append(e.getKey()).append(": ");
            // A vacant seat mentions its reservation only while the reservation end time is still
            // in the future.
            if (c.vaga()) {
                sb.append("VAGA").append(!c.reservadaPara.isEmpty() && c.reservaAte > agora
                        ? " (guardada para " + c.reservadaNome + ")" : "");
            } else {
                sb.append(c.nome).append(" favor=").append(c.favor)
                        .append(" mandato=").append(c.mandato)
                        .append(" até ").append(HerdeiroServico.MundoPrazo.hora(c.mandatoAte))
                        .append(" ordem=").append(c.ordemId).append(' ')
                        .append(c.ordemFeito).append('/').append(c.ordemMeta)
                        .append(c.ordemPaga ? " (feita)" : "")
                        .append(" ordens=").append(c.ordensTotal);
            }
        }
        // guardadas is checked for null before it is iterated. Each entry shows when it was
        // frozen.
        if (dados.guardadas != null) for (Map.Entry<String, HerdeiroDados.Cadeira> e : dados.guardadas.entrySet()) {
            sb.append("\n").append(e.getKey()).append(": GUARDADA ").append(e.getValue().nome)
                    .append(" favor=").append(e.getValue().favor)
                    .append(" desde ").append(HerdeiroServico.MundoPrazo.hora(e.getValue().congeladaEm))
                    .append(" (volta a valer no escopo dela)");
        }
        for (HerdeiroDados.Embate em : dados.embates.values()) {
            sb.append("\nEmbate ").append(em.chave).append(": ").append(em.nomeDesafiante)
                    .append(" x ").append(em.nomeHerdeiro)
                    .append(" [").append(em.estado).append("] prazo ")
                    .append(HerdeiroServico.MundoPrazo.hora(em.prazo));
        }
        // Live fights come from HerdeiroEmbate.descricoes, one line each, separate from the stored
        // challenges above.
        for (String v : HerdeiroEmbate.descricoes()) sb.append("\nluta: ").append(v);
        sb.append("\ncaça hoje: ").append(dados.caca.dia)
                .append(dados.caca.aberta ? " ABERTA" : dados.caca.fechada ? " fechada" : "")
                .append(dados.caca.recusa.isEmpty() ? "" : " (não abriu: " + dados.caca.recusa + ")");
        // An account counts as summoned when its path is non-empty, and as a pretender when
        // Pretensão is above zero. One account can count in both.
        int convocados = 0;
        int pretendentes = 0;
        for (HerdeiroDados.Conta p : dados.contas.values()) {
            if (!p.caminho.isEmpty()) convocados++;
            if (p.pretensao > 0) pretendentes++;
        }
        sb.append("\nconvocados=").append(convocados)
                .append(" com Pretensão=").append(pretendentes)
                .append(" galeria=").append(dados.galeria.size());
        for (String v : HerdeiroSinais.descricoes()) sb.append("\n").append(v);
        return sb.toString();
    }

    /** Liga/desliga em runtime: muda a config E grava o "ativo" no
     *  herdeiro.json pra sobreviver ao próximo reiniciar. */
    static String ligar(boolean ativo) {
        // The in-memory flag changes first. If the file step fails, the change still holds until
        // the config is loaded again.
        HerdeiroServico.config().ativo = ativo;
        String efeito = "";
        try {
            Path p = FMLPaths.CONFIGDIR.get()
                    .resolve("dragonminez").resolve("mundo").resolve("herdeiro.json");
            // The file is only rewritten when it exists and parses to a JSON object. Otherwise the
            // reply simply lacks the "gravado" note.
            if (Files.exists(p)) {
                JsonElement el = JsonParser.parseString(
                        Files.readString(p, StandardCharsets.UTF_8));
                if (el.isJsonObject()) {
                    JsonObject o = el.getAsJsonObject();
                    o.addProperty("ativo", ativo);
                    // The note is only added when escreverAtomico reports success. A false return
                    // leaves the message empty, as a missing file does.
                    if (MundoArquivos.escreverAtomico(p,
                            HerdeiroServico.GSON.toJson(o))) {
                        efeito = " (gravado no herdeiro.json)";
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from reading, parsing or writing becomes an "only in memory" note that
            // includes the exception text. The flag set above stays.
            efeito = " (só em memória: " + e + ")";
        }
        // desligar também encerra a Caça
        if (!ativo) HerdeiroCaca.desligada();
        // ressincroniza a aba de cada Herdeiro sentado
        for (HerdeiroDados.Cadeira c : HerdeiroServico.dados().cadeiras.values()) {
            // Only occupied seats are resynced, and ocupante is parsed as a UUID. A
            // RuntimeException, such as a bad UUID string, or a LinkageError is swallowed, so one
            // failure does not stop the loop or the toggle.
            if (!c.vaga()) {
                try {
                    CandidaturaServico.ressincronizarTab(UUID.fromString(c.ocupante));
                } catch (RuntimeException | LinkageError ignorada) {
                    // falha na aba não impede ligar/desligar
                }
            }
        }
        // The file note from above is appended to either state message.
        return (ativo ? "posto LIGADO" : "posto DESLIGADO (= i19: sem Convocação, Ordens, Caça, Embate; o estado fica guardado)") + efeito;
    }

    /** Convoca o Candidato no caminho dele e o nomeia já na cadeira vaga. */
    static String conceder(ServerPlayer alvo) {
        // Needs a non-empty path and candidate status. It then needs the seat for the player's
        // universe and path to exist and be vacant, and answers each failure with the command to
        // fix it.
        HerdeiroRegras.Perfil perfil = HerdeiroServico.perfil(alvo);
        if (perfil.caminho().isEmpty() || !perfil.candidato()) {
            return alvo.m_36316_().getName() + " não é Candidato de um caminho";
        }
        String chave = HerdeiroRegras.chave(HerdeiroServico.config(), perfil.universo(), perfil.caminho());
        HerdeiroDados.Cadeira cadeira = HerdeiroServico.dados().cadeiras.get(chave);
        // A missing seat under per-universe scope with no universe on the player points to the
        // universe assignment command.
        if (cadeira == null) {
            return "sem cadeira " + chave + (HerdeiroServico.config().porUniverso() && perfil.universo() <= 0
                    ? " (o jogador não tem universo: /admmundo universos <jogador> definir <n>)" : "");
        }
        if (!cadeira.vaga()) {
            // The suggested revogar command adds the universe number only when the key carries a
            // universe above 0.
            return "cadeira " + chave + " ocupada por " + cadeira.nome
                    + ": /admherdeiro revogar " + perfil.caminho()
                    + (HerdeiroRegras.universoDaChave(chave) > 0 ? " " + HerdeiroRegras.universoDaChave(chave) : "")
                    + " antes";
        }
        // The summons is recorded before the appointment, so nomearAgora sees a summoned account
        // for this path.
        HerdeiroRegras.convocar(HerdeiroServico.dados(), perfil, HerdeiroServico.afinidade(alvo, perfil.caminho()),
                System.currentTimeMillis());
        boolean nomeou = HerdeiroServico.nomearAgora(alvo, chave, false, System.currentTimeMillis());
        // The audit entry is written whether or not the appointment happened. The reply then tells
        // the two outcomes apart.
        HerdeiroServico.auditar("admin_conceder", alvo.m_36316_().getName(), chave, "");
        return nomeou ? alvo.m_36316_().getName() + " nomeado em " + chave
                : "não nomeou (já é Herdeiro?)";
    }

    /**
     * Dismisses the seat's holder through dispensar with reason "admin". A missing seat or one
     * that is already vacant only gets a message.
     */
    static String revogar(String chave) {
        HerdeiroDados.Cadeira cadeira = HerdeiroServico.dados().cadeiras.get(chave);
        if (cadeira == null) return "sem cadeira " + chave + dicaUniverso(chave);
        if (cadeira.vaga()) return chave + " já está vaga";
        // The name is read first because the reply still uses it after the seat has gone through
        // dispensar.
        String nome = cadeira.nome;
        HerdeiroServico.dispensar(chave, "admin", System.currentTimeMillis());
        return nome + " dispensado de " + chave + " (vai para a Galeria)";
    }

    /**
     * Only a non-empty path is checked; no requirement is verified, as the reply states. The
     * summons is stamped with the player's affinity for that path and the current time.
     */
    static String convocar(ServerPlayer alvo) {
        HerdeiroRegras.Perfil perfil = HerdeiroServico.perfil(alvo);
        if (perfil.caminho().isEmpty()) return alvo.m_36316_().getName() + " não tem caminho";
        HerdeiroRegras.convocar(HerdeiroServico.dados(), perfil, HerdeiroServico.afinidade(alvo, perfil.caminho()),
                System.currentTimeMillis());
        HerdeiroServico.sujar();
        HerdeiroServico.enviar(alvo);
        HerdeiroServico.auditar("admin_convocar", alvo.m_36316_().getName(), perfil.caminho(), "");
        return alvo.m_36316_().getName() + " convocado (" + perfil.caminho() + ", sem conferir os requisitos)";
    }

    static String encargo(ServerPlayer alvo, boolean completo) {
        // Refused unless the player has an account with a path, so a summons has to exist first.
        HerdeiroDados.Conta conta = HerdeiroServico.dados().contas.get(alvo.m_20149_());
        if (conta == null || conta.caminho.isEmpty()) {
            return alvo.m_36316_().getName() + " não está convocado (/admherdeiro convocar antes)";
        }
        conta.encargo.clear(); // zerar deixa a chave ausente = 0; completar marca cada meta cheia
        if (completo) {
            for (HerdeiroConfig.Meta m : HerdeiroRegras.metasEncargo(HerdeiroServico.config(), conta.caminho)) {
                // Each goal is stored at its required amount, with a minimum of 1. This matches
                // the required figure that estado shows, so every goal reads as full.
                conta.encargo.put(m.tipo, Math.max(1, m.qtd));
            }
        }
        HerdeiroServico.sujar();
        HerdeiroServico.enviar(alvo);
        return "Encargo de " + alvo.m_36316_().getName() + (completo ? " completo" : " zerado");
    }

    /**
     * Only an occupied seat can be edited. A missing or vacant one gets the universe hint.
     */
    static String favor(String chave, int valor) {
        HerdeiroDados.Cadeira cadeira = HerdeiroServico.dados().cadeiras.get(chave);
        if (cadeira == null || cadeira.vaga()) return "sem Herdeiro em " + chave + dicaUniverso(chave);
        // The value is clamped to 0 up to the configured maximum, so 250 against a maximum of 100
        // stores 100. The audit records the clamped value.
        cadeira.favor = HerdeiroRegras.clamp(valor, 0, HerdeiroServico.config().favor.max);
        HerdeiroServico.sujar();
        HerdeiroServico.auditar("admin_favor", cadeira.nome, chave, Integer.toString(cadeira.favor));
        // A Favor of 0 or less adds a note that the dismissal happens on the next step, not here.
        return cadeira.nome + ": Favor " + cadeira.favor
                + (cadeira.favor <= 0 ? " (será dispensado no próximo passo)" : "");
    }

    /**
     * Refused for a player with no path. The account is obtained through dados().conta rather than
     * a plain map lookup, then its name, path and value are overwritten.
     */
    static String pretensao(ServerPlayer alvo, int valor) {
        HerdeiroRegras.Perfil perfil = HerdeiroServico.perfil(alvo);
        if (perfil.caminho().isEmpty()) return alvo.m_36316_().getName() + " não tem caminho";
        HerdeiroDados.Conta conta = HerdeiroServico.dados().conta(perfil.uuid());
        conta.nome = perfil.nome();
        conta.pretensaoCaminho = perfil.caminho();
        // Binding Pretensão to the current path is what lets estado show it. The floor at 0 also
        // covers values passed from outside the command's range.
        conta.pretensao = Math.max(0, valor);
        HerdeiroServico.sujar();
        HerdeiroServico.enviar(alvo);
        return alvo.m_36316_().getName() + ": Pretensão " + conta.pretensao + " (" + perfil.caminho() + ")";
    }

    /**
     * The comments below say what each step is for. The order matters: the Order markers are set
     * before dia is cleared, because tique5 reads both.
     */
    static String virarDia() {
        HerdeiroDados dados = HerdeiroServico.dados();
        for (HerdeiroDados.Cadeira c : dados.cadeiras.values()) {
            if (!c.vaga() && !c.ordemDia.isEmpty()) c.ordemDia = "forcado"; // Ordem não cumprida custa Favor
        }
        dados.dia = ""; // força o tique5 a tratar como dia novo
        // Runs the five-step tick right away with the current time, instead of waiting for the
        // next one.
        HerdeiroServico.tique5(System.currentTimeMillis());
        return "dia virado (Ordem não cumprida custou Favor; Ordens novas sorteadas)";
    }

    /**
     * Applies one weekly Pretensão decay to all data, then calls sujar.
     */
    static String virarSemana() {
        HerdeiroDados dados = HerdeiroServico.dados();
        HerdeiroRegras.decairPretensao(HerdeiroServico.config(), dados);
        HerdeiroServico.sujar();
        // The percent shown is the configured weekly decay times 100, rounded, so 0.25 reads
        // "-25%".
        return "semana virada: Pretensão de todos -"
                + Math.round(HerdeiroServico.config().pretensao.decaiSemana * 100.0) + "%";
    }

    /**
     * An empty string from HerdeiroEmbate.cancelar means the cancel happened. Any other result is
     * reported as no challenge under that key.
     */
    static String cancelarEmbate(String chave) {
        return HerdeiroEmbate.cancelar(chave, System.currentTimeMillis()).isEmpty()
                ? "Embate de " + chave + " cancelado (Pretensão devolvida)"
                : "sem Embate em " + chave + dicaUniverso(chave);
    }
}

/*
 * Builds an NPC's dialogue tree as ConversaModelo nodes from a Contexto snapshot of player and NPC
 * state, with no game calls. inicio builds the root node "inicio", and its options jump by node id
 * to the nodes built by missao, treino and servicos. Each of those nodes sets volta and adds a
 * back option that leads one level up. The service options created with Acao.decidir use the same
 * NPC ids that decidir switches on, and decidir turns the Estado into either an action or a line
 * to speak. escolha builds free-answer question nodes, and peso parses a typed weight.
 */
package com.dragonminez.champions.conversa.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaModelo.Tipo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Monta a árvore de conversa de um NPC a partir do contexto dado, sem depender do jogo. */
public final class ConversaRoteiro {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ConversaRoteiro() {
    }

    /** NPCs cujo botão de mestre leva só a serviços, não a habilidades. */
    public static final Set<String> MESTRES_TEXTO = Set.of("karin", "guru", "dende", "enma", "baba", "popo",
            "gero", "toribot", "babidi");
    /** Mestres de habilidade que oferecem serviços em vez de treino. */
    public static final Set<String> MESTRES_SERVICO = Set.of("piccolo", "roshi", "kingkai", "oldkai", "babidi");
    /**
     * Names of the minigames. "rhythm" is also the one that popo's training sub-screen opens
     * directly.
     */
    public static final String[] MINIGAMES = {"rhythm", "control", "memory", "precision", "gravity"};

    /**
     * Only these NPCs get the Daima travel option in inicio.
     */
    public static final Set<String> GUIAS = Set.of("goku", "bulma");
    /** questId + índice do step. */
    public static final String DAIMA_SAGA_3 = "daima_saga:3";
    /**
     * Passed as the numeric argument of Acao.npc for the Daima travel option that inicio builds.
     */
    public static final int DAIMA_VIAGEM = 17001;

    /**
     * One mission row for the root. tipo picks its group in inicio and becomes part of its node
     * id, and a null selo is shown as an empty string.
     */
    public record Entrada(String questId, Tipo tipo, String titulo, String selo) {
    }

    /** Tudo que a árvore precisa saber do jogador e do NPC. */
    public static final class Estado {
        /**
         * With the default of 50, decidir treats the player as evil for guru (<= 50) and oldkai
         * (<= 61), and as too good for babidi (>= 39).
         */
        public int alinhamento = 50;
        /**
         * decidir lets guru act only when this is exactly 10. At 11 or more, guru returns NADA.
         */
        public int potencial;
        public boolean majin;
        public boolean racaComCauda;
        public boolean temCauda;
        public boolean geroElegivel = true;
        public boolean podeCabelo = true;
        public boolean naSalaDoTempo;
        public boolean temNuvem;
        public boolean senzuEmEspera;
        /**
         * Above zero, this locks baba's revive option with a "Ns" badge and makes decidir speak
         * for enma and baba instead of acting.
         */
        public int reviverSegundos;
        /** Mostra a opção de reiniciar com o Dende. */
        public boolean dendeReset = true;
        public boolean daimaLiberada;
        /** Minigame sorteado para o treino. Nulo = sem minigame. */
        public String minigame;
    }

    /**
     * Filled in by the caller before any node is built. All lists start empty, and the defaults
     * produce a generic idle NPC.
     */
    public static final class Contexto {
        public String npcId = "generic_npc";
        public boolean mestre;
        /** Id da entidade (-1 = nenhuma). */
        public int entidade = -1;
        /**
         * estagio only checks whether these three lists are empty, never what they contain.
         */
        public final List<String> ofertas = new ArrayList<>();
        public final List<String> entregas = new ArrayList<>();
        public final List<String> andamento = new ArrayList<>();
        /** Missões mostradas na raiz, agrupadas por tipo e, dentro de cada tipo, na ordem desta lista. */
        public final List<Entrada> missoes = new ArrayList<>();
        public Estado estado = new Estado();
        /** Existe esta chave de tradução? */
        public Predicate<String> temChave = s -> false;
        /**
         * Passed as an argument to the service lines, for example
         * "gui.dragonminez.lines.karin.main".
         */
        public String jogador = "";
        /** Fala literal que substitui a fala inicial por chave. */
        public String falaPropria;
    }

    /**
     * Checks in a fixed order: deliveries beat offers, and offers beat in-progress work. With both
     * entregas and ofertas non-empty, the result is "complete". With all three empty, it is
     * "idle".
     */
    public static String estagio(Contexto ctx) {
        if (!ctx.entregas.isEmpty()) return "complete";
        if (!ctx.ofertas.isEmpty()) return "offer";
        if (!ctx.andamento.isEmpty()) return "in_progress";
        return "idle";
    }

    /** Chave da fala inicial do NPC, com recuo para a do NPC genérico. */
    public static String falaInicio(Contexto ctx) {
        // baba_earth always uses this fixed key, whatever the stage and whatever temChave says.
        if ("baba_earth".equals(ctx.npcId)) return "gui.dragonminez.lines.baba_earth.idle";
        String estagio = estagio(ctx);
        // For example, npcId "karin" with only offers gives
        // "dialogue.dragonminez.story.sidequest.karin.offer". If temChave rejects that key,
        // "...generic_npc.offer" is used instead.
        String porNpc = "dialogue.dragonminez.story.sidequest." + ctx.npcId + "." + estagio;
        return ctx.temChave.test(porNpc)
                ? porNpc
                : "dialogue.dragonminez.story.sidequest.generic_npc." + estagio;
    }

    /** falaPropria, se não estiver em branco, entra como texto literal. */
    public static ConversaModelo.No falaDoInicio(ConversaModelo.No no, Contexto ctx) {
        // A null, empty or whitespace-only falaPropria falls back to the translated key from
        // falaInicio.
        return ctx.falaPropria != null && !ctx.falaPropria.isBlank()
                ? no.literal(ctx.falaPropria)
                : no.fala(falaInicio(ctx));
    }

    /** Mestre que mostra botões; baba_earth não mostra. */
    public static boolean mestreComBotoes(Contexto ctx) {
        // baba_earth shows no master buttons even when mestre is set.
        return ctx.mestre && !"baba_earth".equals(ctx.npcId);
    }

    /** Mestre que ensina habilidades: os de MESTRES_TEXTO só prestam serviços. */
    public static boolean mestreDeHabilidade(Contexto ctx) {
        // An NPC in MESTRES_TEXTO, such as karin, still gets buttons but only reaches the services
        // branch of inicio.
        return mestreComBotoes(ctx) && !MESTRES_TEXTO.contains(ctx.npcId);
    }

    /** Raiz: missões por tipo, extras, viagem, botões de mestre e sair. */
    public static ConversaModelo.No inicio(Contexto ctx, List<ConversaModelo.Opcao> extras) {
        // The id "inicio" is the target that missao, treino and the services root use for volta
        // and their back options.
        ConversaModelo.No no = falaDoInicio(new ConversaModelo.No("inicio"), ctx);
        // Three passes over missoes keep the options grouped as deliveries, then offers, then in
        // progress, each group in list order. Entries of any other Tipo are never shown.
        for (Tipo cor : new Tipo[]{Tipo.ENTREGA, Tipo.MISSAO, Tipo.ANDAMENTO}) {
            for (Entrada m : ctx.missoes) {
                if (m.tipo() != cor) continue;
                // The option id and its IR target both come from noMissao(m), so they match the id
                // of the node that missao builds for the same Entrada.
                no.add(new ConversaModelo.Opcao(noMissao(m), cor, m.titulo(), null, false,
                        detalheMissao(cor), m.selo() == null ? "" : m.selo(), true, "",
                        ConversaModelo.Acao.de(ConversaModelo.Faz.IR, noMissao(m))));
            }
        }
        // Extras go after the missions and before travel, the master buttons and exit. A null list
        // adds nothing.
        if (extras != null) for (ConversaModelo.Opcao o : extras) no.add(o);
        if (GUIAS.contains(ctx.npcId)) {
            ConversaModelo.Opcao daima = ConversaModelo.Opcao.de("viagem:daima", Tipo.VIAGEM,
                            "gui.dragonminez.daima.travel_short", ConversaModelo.Acao.npc(ctx.npcId, DAIMA_VIAGEM))
                    .comDetalhe("dmz_conversa.detalhe.daima");
            // While Daima is not unlocked, the option is still shown but locked with an
            // explanatory message.
            no.add(ctx.estado.daimaLiberada ? daima.comDica("gui.dragonminez.daima.travel")
                    : daima.travada("message.dragonminez.daima.travel_locked"));
        }
        // Skill masters get a skills button plus either services or training. Service-only masters
        // get just services.
        if (mestreComBotoes(ctx)) {
            if (mestreDeHabilidade(ctx)) {
                no.add(ConversaModelo.Opcao.de("habilidades", Tipo.LOJA, "gui.dragonminez.npc.skills",
                                ConversaModelo.Acao.de(ConversaModelo.Faz.TELA_HABILIDADES))
                        .comDetalhe("dmz_conversa.detalhe.habilidades"));
                // babidi is also in MESTRES_TEXTO, so it never reaches this branch. Here only
                // piccolo, roshi, kingkai and oldkai get services.
                if (MESTRES_SERVICO.contains(ctx.npcId)) {
                    no.add(ConversaModelo.Opcao.de("servicos", Tipo.SERVICO, "gui.dragonminez.npc.services",
                                    ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos"))
                            .comDetalhe("dmz_conversa.detalhe.servicos"));
                } else {
                    no.add(ConversaModelo.Opcao.de("treino", Tipo.TREINO, "gui.dragonminez.npc.train",
                                    ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "treino"))
                            .comDetalhe("dmz_conversa.detalhe.treino"));
                }
            } else {
                no.add(ConversaModelo.Opcao.de("servicos", Tipo.SERVICO, "gui.dragonminez.npc.services",
                                ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos"))
                        .comDetalhe("dmz_conversa.detalhe.servicos"));
            }
        }
        // Exit is added last, so it is always the final option of the root.
        no.add(ConversaModelo.Opcao.de("sair", Tipo.SAIR, "dmz_conversa.opcao.sair",
                ConversaModelo.Acao.de(ConversaModelo.Faz.FECHAR)));
        return no;
    }

    /** Chave do detalhe mostrado para cada tipo de missão. */
    static String detalheMissao(Tipo cor) {
        // ANDAMENTO, and any other Tipo, fall to the in-progress detail.
        return switch (cor) {
            case ENTREGA -> "dmz_conversa.detalhe.entrega";
            case MISSAO -> "dmz_conversa.detalhe.oferta";
            default -> "dmz_conversa.detalhe.andamento";
        };
    }

    /** Nó de uma missão: entregar ou aceitar conforme o tipo, e voltar. */
    public static ConversaModelo.No missao(Contexto ctx, Entrada m) {
        // The node id matches the option id that inicio built, so an IR from the root lands here.
        ConversaModelo.No no = new ConversaModelo.No(noMissao(m));
        no.volta = "inicio";
        // In-progress missions get no action, only the back option.
        if (m.tipo() == Tipo.ENTREGA) {
            // The delivery carries the quest id and the NPC id, with both numbers set to 0.
            no.add(ConversaModelo.Opcao.de("entregar", Tipo.CONFIRMAR, "gui.dragonminez.sidequest.turn_in",
                            new ConversaModelo.Acao(ConversaModelo.Faz.MISSAO_ENTREGAR, m.questId(), ctx.npcId, 0, 0))
                    .comDetalhe("dmz_conversa.detalhe.entregar"));
        } else if (m.tipo() == Tipo.MISSAO) {
            no.add(ConversaModelo.Opcao.de("aceitar", Tipo.CONFIRMAR, "gui.dragonminez.story.sidequests.accept",
                            ConversaModelo.Acao.de(ConversaModelo.Faz.MISSAO_ACEITAR, m.questId()))
                    .comDetalhe("dmz_conversa.detalhe.aceitar"));
        }
        no.add(voltar("inicio"));
        return no;
    }

    /** Id do nó de uma missão: "missao:TIPO:questId". */
    public static String noMissao(Entrada m) {
        // For example, tipo MISSAO with questId "q1" gives "missao:MISSAO:q1". The same quest
        // listed under two types gets two distinct node ids.
        return "missao:" + m.tipo().name() + ":" + m.questId();
    }

    /**
     * Every back option shares the id "voltar". Only its VOLTAR target differs.
     */
    static ConversaModelo.Opcao voltar(String para) {
        return ConversaModelo.Opcao.de("voltar", Tipo.VOLTAR, "gui.dragonminez.customization.back",
                ConversaModelo.Acao.de(ConversaModelo.Faz.VOLTAR, para));
    }

    /** Treino: a sombra e, se houver, o minigame sorteado. */
    public static ConversaModelo.No treino(Contexto ctx) {
        // Training reuses the NPC's opening line rather than having its own.
        ConversaModelo.No no = falaDoInicio(new ConversaModelo.No("treino"), ctx);
        no.volta = "inicio";
        // The shadow option always uses popo's action 1, whichever master opened the training.
        // This is the same action as popo's own shadow button in servicos.
        no.add(ConversaModelo.Opcao.de("sombra", Tipo.TREINO, "gui.dragonminez.button.popo.shadow",
                        ConversaModelo.Acao.npc("popo", 1))
                .comDetalhe("dmz_conversa.detalhe.sombra"));
        String minigame = ctx.estado.minigame;
        // The label key is formed by appending the minigame name. For example, "memory" gives
        // "gui.dragonminez.minigame.memory".
        if (minigame != null) {
            no.add(ConversaModelo.Opcao.de("minigame", Tipo.TREINO, "gui.dragonminez.minigame." + minigame,
                            ConversaModelo.Acao.de(ConversaModelo.Faz.TELA_MINIGAME, minigame))
                    .comDetalhe("dmz_conversa.detalhe.minigame"));
        }
        no.add(voltar("inicio"));
        return no;
    }

    /** Serviços do NPC. tela nula ou vazia é a raiz dos serviços. */
    public static ConversaModelo.No servicos(Contexto ctx, String tela) {
        String id = ctx.npcId;
        Estado s = ctx.estado;
        String jogador = ctx.jogador;
        // For example, tela "peso" gives node "servicos:peso" with volta "servicos". That matches
        // the IR targets such as "servicos:peso" used below, while a null or empty tela gives the
        // root "servicos", which returns to "inicio".
        ConversaModelo.No no = new ConversaModelo.No(tela == null || tela.isEmpty() ? "servicos" : "servicos:" + tela);
        no.volta = tela == null || tela.isEmpty() ? "inicio" : "servicos";
        no.fala("gui.dragonminez.lines." + id + ".main", jogador);

        // A null tela is turned into "" so the equals checks below are never made on null. An
        // empty or unknown tela shows each NPC's main service menu.
        String t = tela == null ? "" : tela;
        // An NPC with no case here gets only its main line and the back option.
        switch (id) {
            case "karin" -> {
                // Each karin service is hidden once it no longer applies: nimbus when the player
                // already has it, senzu while one is pending.
                if (!s.temNuvem) no.add(ConversaModelo.Opcao.de("karin:nuvem", Tipo.SERVICO,
                        "gui.dragonminez.button.karin.nimbus", ConversaModelo.Acao.npc("karin", 1)));
                if (!s.senzuEmEspera) no.add(ConversaModelo.Opcao.de("karin:senzu", Tipo.SERVICO,
                        "gui.dragonminez.button.karin.senzu", ConversaModelo.Acao.npc("karin", 2)));
            }
            case "guru" -> no.add(ConversaModelo.Opcao.de("guru:potencial", Tipo.SERVICO,
                    "gui.dragonminez.button.guru.unlock_potential", ConversaModelo.Acao.decidir("guru")));
            case "dende" -> {
                // The reset warning only appears while dendeReset is true. Otherwise "dende_reset"
                // shows the normal menu. The early return skips the generic back option, because
                // the cancel option already returns to "servicos".
                if (s.dendeReset && "dende_reset".equals(t)) {
                    no.fala("gui.dragonminez.lines.dende.reset_warning", jogador);
                    no.add(ConversaModelo.Opcao.de("dende:reset_sim", Tipo.CONFIRMAR,
                            "gui.dragonminez.button.dende.reset_confirm", ConversaModelo.Acao.npc("dende", 2)));
                    no.add(ConversaModelo.Opcao.de("dende:reset_nao", Tipo.VOLTAR,
                            "gui.dragonminez.button.dende.reset_cancel", ConversaModelo.Acao.de(ConversaModelo.Faz.VOLTAR, "servicos")));
                    return no;
                }
                no.add(ConversaModelo.Opcao.de("dende:curar", Tipo.SERVICO,
                        "gui.dragonminez.button.dende.heal", ConversaModelo.Acao.npc("dende", 1)));
                // The tail option only appears for races with a tail. Its label switches between
                // remove and grow, but it uses the same action 3 either way.
                if (s.racaComCauda) no.add(ConversaModelo.Opcao.de("dende:cauda", Tipo.SERVICO,
                        s.temCauda ? "gui.dragonminez.button.dende.remove_tail" : "gui.dragonminez.button.dende.grow_tail",
                        ConversaModelo.Acao.npc("dende", 3)));
                if (s.dendeReset) no.add(ConversaModelo.Opcao.de("dende:reset", Tipo.SERVICO,
                        "gui.dragonminez.button.dende.reset",
                        ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:dende_reset")));
            }
            case "enma" -> {
                no.fala("gui.dragonminez.lines.enma.main", jogador, s.reviverSegundos);
                no.add(ConversaModelo.Opcao.de("enma:terra", Tipo.VIAGEM,
                        "gui.dragonminez.button.enma.earth", ConversaModelo.Acao.decidir("enma")));
            }
            case "baba" -> {
                no.fala("gui.dragonminez.lines.baba.main", jogador, s.reviverSegundos);
                ConversaModelo.Opcao rev = ConversaModelo.Opcao.de("baba:reviver", Tipo.SERVICO,
                        "gui.dragonminez.button.baba.revive", ConversaModelo.Acao.decidir("baba"));
                // For example, with reviverSegundos 30 the revive option is locked with an empty
                // message and the badge "30s". At 0 it is offered as is.
                no.add(s.reviverSegundos > 0 ? rev.travada("").comSelo(s.reviverSegundos + "s") : rev);
            }
            case "popo" -> {
                // The checks run in priority order: the training sub-screen, then being in the
                // time chamber, then the haircut. If none applies, popo shows only its line and
                // back.
                if ("popo_treino".equals(t)) {
                    no.fala("gui.dragonminez.lines.popo.training", jogador);
                    no.add(ConversaModelo.Opcao.de("popo:sombra", Tipo.TREINO,
                            "gui.dragonminez.button.popo.shadow", ConversaModelo.Acao.npc("popo", 1)));
                    no.add(ConversaModelo.Opcao.de("popo:ritmo", Tipo.TREINO,
                            "gui.dragonminez.button.popo.rythm", ConversaModelo.Acao.de(ConversaModelo.Faz.TELA_MINIGAME, "rhythm")));
                } else if (s.naSalaDoTempo) {
                    no.add(ConversaModelo.Opcao.de("popo:treinar", Tipo.TREINO,
                            "gui.dragonminez.button.popo.train", ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:popo_treino")));
                } else if (s.podeCabelo) {
                    no.add(ConversaModelo.Opcao.de("popo:cabelo", Tipo.SERVICO,
                            "gui.dragonminez.button.popo.haircut", ConversaModelo.Acao.de(ConversaModelo.Faz.TELA_ESTUDIO)));
                }
            }
            case "gero" -> {
                // Ineligibility overrides any tela. The gero flow runs from the main menu to
                // "gero_oferta" to "gero_confirma", and each step returns early with close options
                // instead of a back option.
                if (!s.geroElegivel) {
                    no.fala("gui.dragonminez.lines.gero.not_eligible", jogador);
                    no.add(ConversaModelo.Opcao.de("gero:nao", Tipo.SAIR,
                            "gui.dragonminez.button.gero.not_interested", ConversaModelo.Acao.de(ConversaModelo.Faz.FECHAR)));
                    return no;
                } else if ("gero_confirma".equals(t)) {
                    no.fala("gui.dragonminez.lines.gero.confirm", jogador);
                    no.add(ConversaModelo.Opcao.de("gero:confirmar", Tipo.CONFIRMAR,
                            "gui.dragonminez.button.gero.confirm", ConversaModelo.Acao.npc("gero", 1)));
                    no.add(ConversaModelo.Opcao.de("gero:cancelar", Tipo.SAIR,
                            "gui.dragonminez.button.gero.cancel", ConversaModelo.Acao.de(ConversaModelo.Faz.FECHAR)));
                    return no;
                } else if ("gero_oferta".equals(t)) {
                    no.fala("gui.dragonminez.lines.gero.offer", jogador);
                    no.add(ConversaModelo.Opcao.de("gero:interesse", Tipo.CONVERSA,
                            "gui.dragonminez.button.gero.interest", ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:gero_confirma")));
                    no.add(ConversaModelo.Opcao.de("gero:nao", Tipo.SAIR,
                            "gui.dragonminez.button.gero.not_interested", ConversaModelo.Acao.de(ConversaModelo.Faz.FECHAR)));
                    return no;
                } else {
                    no.add(ConversaModelo.Opcao.de("gero:aceitar", Tipo.CONVERSA,
                            "gui.dragonminez.button.gero.accept", ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:gero_oferta")));
                }
            }
            case "piccolo" -> {
                if ("peso".equals(t)) {
                    no.fala("gui.dragonminez.lines.piccolo.weight_prompt", jogador);
                    // The node is flagged for weight input. The box option does nothing by itself,
                    // and the confirm option sends NPC_PESO with the NPC id and 2.
                    no.peso = true;
                    no.add(ConversaModelo.Opcao.de("peso:caixa", Tipo.ENTRADA, "dmz_conversa.peso.rotulo", ConversaModelo.Acao.de(ConversaModelo.Faz.NADA)));
                    no.add(ConversaModelo.Opcao.de("peso:confirmar", Tipo.CONFIRMAR,
                            "gui.dragonminez.button.piccolo.confirm", new ConversaModelo.Acao(ConversaModelo.Faz.NPC_PESO, "piccolo", "", 2, 0)));
                } else {
                    no.add(ConversaModelo.Opcao.de("piccolo:curar", Tipo.SERVICO,
                            "gui.dragonminez.button.piccolo.heal", ConversaModelo.Acao.npc("piccolo", 1)));
                    no.add(ConversaModelo.Opcao.de("piccolo:peso", Tipo.SERVICO,
                            "gui.dragonminez.button.piccolo.weight", ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:peso")));
                }
            }
            // roshi and kingkai share the weight flow. Their prompt key is built from the NPC id,
            // for example "gui.dragonminez.lines.roshi.weight_prompt".
            case "roshi", "kingkai" -> {
                if ("peso".equals(t)) {
                    no.fala("gui.dragonminez.lines." + id + ".weight_prompt", jogador);
                    no.peso = true;
                    no.add(ConversaModelo.Opcao.de("peso:caixa", Tipo.ENTRADA, "dmz_conversa.peso.rotulo", ConversaModelo.Acao.de(ConversaModelo.Faz.NADA)));
                    no.add(ConversaModelo.Opcao.de("peso:confirmar", Tipo.CONFIRMAR,
                            "gui.dragonminez.button.weight.confirm", new ConversaModelo.Acao(ConversaModelo.Faz.NPC_PESO, id, "", 2, 0)));
                } else {
                    no.add(ConversaModelo.Opcao.de(id + ":peso", Tipo.SERVICO,
                            "gui.dragonminez.button.weight", ConversaModelo.Acao.de(ConversaModelo.Faz.IR, "servicos:peso")));
                }
            }
            // Whether the ultimate is unlocked is settled later by decidir("oldkai", ...).
            case "oldkai" -> no.add(ConversaModelo.Opcao.de("oldkai:ultimate", Tipo.SERVICO,
                    "gui.dragonminez.button.oldkai.unlock_ultimate", ConversaModelo.Acao.decidir("oldkai")));
            case "babidi" -> no.add(ConversaModelo.Opcao.de("babidi:marca", Tipo.SERVICO,
                    "gui.dragonminez.button.babidi.mark", ConversaModelo.Acao.decidir("babidi")));
            default -> {
            }
        }
        // The generic back option follows volta: "inicio" from the services root, "servicos" from
        // a sub-screen.
        no.add(voltar(no.volta));
        return no;
    }

    /**
     * acao and fala are never both set. NADA leaves all three fields null.
     */
    public record Decisao(ConversaModelo.Acao acao, String fala, Object[] args) {
        static Decisao acao(ConversaModelo.Acao a) { return new Decisao(a, null, null); }
        static Decisao fala(String chave, Object... a) { return new Decisao(null, chave, a); }
        static final Decisao NADA = new Decisao(null, null, null);
    }

    public static Decisao decidir(String npcId, Estado s, String jogador) {
        return switch (npcId) {
            // Checks alignment first, then level. For example, alinhamento 60 with potencial 9
            // gives the level line, with 10 gives guru's action 1, and with 12 gives NADA.
            case "guru" -> s.alinhamento <= 50 ? Decisao.fala("gui.dragonminez.lines.guru.evil")
                    : s.potencial < 10 ? Decisao.fala("gui.dragonminez.lines.guru.level")
                    : s.potencial == 10 ? Decisao.acao(ConversaModelo.Acao.npc("guru", 1)) : Decisao.NADA;
            // Unlike guru, any potencial of 10 or more triggers ULTIMATE once alinhamento is above
            // 61.
            case "oldkai" -> s.alinhamento <= 61 ? Decisao.fala("gui.dragonminez.lines.oldkai.evil")
                    : s.potencial < 10 ? Decisao.fala("gui.dragonminez.lines.oldkai.level")
                    : Decisao.acao(ConversaModelo.Acao.de(ConversaModelo.Faz.ULTIMATE));
            // An existing majin mark is checked before alignment. For example, alinhamento 38
            // without majin gives babidi's action 1, while 39 gives the too-good line.
            case "babidi" -> s.majin ? Decisao.fala("gui.dragonminez.lines.babidi.already")
                    : s.alinhamento >= 39 ? Decisao.fala("gui.dragonminez.lines.babidi.too_good")
                    : Decisao.acao(ConversaModelo.Acao.npc("babidi", 1));
            // While a revive is pending, enma speaks with the player name and the remaining
            // seconds instead of acting.
            case "enma" -> s.reviverSegundos > 0
                    ? Decisao.fala("gui.dragonminez.lines.enma.revive", jogador, s.reviverSegundos)
                    : Decisao.acao(ConversaModelo.Acao.npc("enma", 1));
            // baba reuses its main service line, with the same arguments as the services screen.
            case "baba" -> s.reviverSegundos > 0
                    ? Decisao.fala("gui.dragonminez.lines.baba.main", jogador, s.reviverSegundos)
                    : Decisao.acao(ConversaModelo.Acao.npc("baba", 1));
            // Any other id, including karin or an unknown NPC, gives NADA.
            default -> Decisao.NADA;
        };
    }

    /** seq vai na ação de cada resposta para identificar a pergunta respondida. */
    public record Escolha(int seq, String npcId, String pergunta, List<String> respostas) {
    }

    /**
     * Shows the question as literal text and adds no back option, so the player must pick one of
     * the answers.
     */
    public static ConversaModelo.No escolha(Escolha e) {
        ConversaModelo.No no = new ConversaModelo.No("escolha").literal(e.pergunta());
        int i = 0;
        for (String resposta : e.respostas()) {
            // Each answer gets the id "escolha:i", and its action carries seq and the index. For
            // example, two answers give "escolha:0" and "escolha:1", both with the same seq.
            no.add(new ConversaModelo.Opcao("escolha:" + i, Tipo.CONVERSA, resposta, null, true, "", "", true, "",
                    new ConversaModelo.Acao(ConversaModelo.Faz.ESCOLHA, "", "", e.seq(), i)));
            i++;
        }
        return no;
    }

    /** Peso digitado; 0 se vazio ou inválido. */
    public static int peso(String digitado) {
        try {
            // Surrounding spaces are trimmed, so " 25 " gives 25. A null value parses as "" and
            // gives 0. Letters or a value beyond int range give 0. A sign is accepted, so "-5"
            // returns -5.
            return Integer.parseInt(digitado == null ? "" : digitado.trim());
        } catch (NumberFormatException erro) {
            return 0;
        }
    }

}

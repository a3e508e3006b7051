package com.dragonminez.champions.divino.arvore.servidor;

import com.dbchampions.core.api.ChampionsResourceBridgeApi;
import com.dbchampions.core.api.model.ResourceDecision;
import com.dbchampions.core.api.model.ResourceTransactionSnapshot;
import com.dragonminez.champions.api.arvoredivina.ArvoreDivinaEvent;
import com.dragonminez.champions.api.avisos.ChampionsAvisosApi;
import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.arvore.MecanicaNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.champions.divino.patamar2.Patamar2Portas;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.sintonia.cajado.CajadoPortas;
import com.dragonminez.champions.sintonia.rede.SintoniaRedeSaga;
import com.dragonminez.common.stats.StatsData;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.logging.log4j.LogManager;
import org.joml.Vector3f;

/**
 * O serviço da Árvore Divina no servidor. Implementa a porta pública, aplica os resultados
 * das regras (grava, emite avisos e eventos, entrega Ultimates), liga e desliga as passivas
 * de cada jogador e manda a página da árvore para a tela.
 */
public final class ArvoreDivinaServico implements ArvoreDivinaPortas.Arvore {

    /**
     * This is the only instance, and the constructor is private.
     */
    public static final ArvoreDivinaServico INSTANCIA = new ArvoreDivinaServico();

    /** Motivo devolvido quando o jogador não tem personagem carregado. */
    public static final String SEM_PERSONAGEM = "sem_personagem";

    /** Limite de pedidos da tela aceitos por segundo. */
    public static final int PEDIDOS_POR_S = 10;

    /**
     * Written through ligar and read on every tick and every request.
     */
    private static volatile boolean ligada;

    private ArvoreDivinaServico() {}

    /** A árvore está ligada neste servidor? */
    public static boolean ligada() { return ligada; }

    static void ligar(boolean valor) { ligada = valor; }

    // ================= estado por jogador =================

    /**
     * O que o servidor guarda em memória para cada jogador e que não vai para o NBT.
     * Some quando o jogador sai.
     */
    static final class Sessao {
        /**
         * pagina means the player has the page open. sujo means the page must be sent again on the
         * next tick.
         */
        volatile boolean pagina;
        volatile boolean sujo;
        /** Conferir a entrega das Ultimates no próximo passo. */
        volatile boolean conferirUlt = true;
        /** Se o jogador estava na sala de demonstração no último passo. */
        volatile boolean ensaio;
        /** Último pedido do jogador e o que a árvore respondeu. */
        int ultimaAcao;
        /**
         * These start empty rather than null, so montar can put them straight into the page.
         */
        String ultimoNo = "";
        String ultimoMotivo = "";
        /** As passivas ligadas agora neste jogador. */
        final Set<String> ligadas = new HashSet<>();
        /** O ritmo dos pedidos desta sessão. */
        final HabilidadeServico.Ritmo ritmo = new HabilidadeServico.Ritmo();
    }

    /**
     * Requests, ticks and notices all reach this map, so it is concurrent.
     */
    private static final Map<UUID, Sessao> SESSOES = new ConcurrentHashMap<>();

    static Sessao sessao(UUID uuid) {
        // The session is created on first use.
        return SESSOES.computeIfAbsent(uuid, u -> new Sessao());
    }

    // ================= as premissas, lidas dos dados do jogador =================

    /** A raça divina do personagem agora, ou null se não é raça do universo divino. */
    public static RacaDivina raca(ServerPlayer player) {
        // LinkageError is caught as well. If a dependency fails to link, the player reads as
        // having no race instead of the error spreading.
        try {
            return DivinoFormas.racaDe(ArvoreArmazem.dados(player));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * O jogador está numa luta <strong>agora</strong>? Conta o cooldown "CombatTimer" dos
     * dados e, além dele, o coordenador de combate ocupado.
     */
    public static boolean emLuta(ServerPlayer player) {
        if (player == null) return false;
        try {
            StatsData dados = ArvoreArmazem.dados(player);
            // Either signal is enough: the "CombatTimer" cooldown, or the combat coordinator being
            // busy.
            if (dados != null && dados.getCooldowns().hasCooldown("CombatTimer")) {
                return true;
            }
            return ChampionsCombatCoordinator.isBusy(player.m_20148_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Houve PvP recente, dentro da janela de PvP do Divino? */
    public static boolean emPvp(ServerPlayer player) {
        try {
            SessaoDivina divino = DivinoServico.sessao(player.m_20148_());
            // Without a Divino session there is no PvP. The window is the server config value in
            // milliseconds.
            return divino != null && divino.emPvp(DivinoServico.agora(), Divino.servidor().janelaPvpMs);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** O jogador está no patamar II agora? */
    public static boolean formaII(ServerPlayer player) {
        try {
            return DivinoServico.patamarAtivo(player.m_20148_()) == 2;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** A leitura viva das premissas do jogador. */
    public static ArvoreRegras.Requisitos requisitos(ServerPlayer player) {
        RacaDivina raca = raca(player);
        // Without a divine race, neither the tier nor the staff is read.
        if (raca == null) return ArvoreRegras.Requisitos.nada(null);
        boolean patamar = false;
        boolean nota1 = false;
        boolean nota2 = false;
        int lapidacao = 0;
        int maestriaIi = 0;
        // A failure here is logged, and it leaves the tier flag false and both levels at 0. The
        // staff is still read below.
        try {
            var p2 = Patamar2Portas.patamar();
            patamar  = p2.temPatamar(player, 2);
            lapidacao = p2.lapidacao(player);
            maestriaIi = p2.maestriaII(player);
        } catch (RuntimeException | LinkageError e) {
            log("requisitos (patamar II): " + e);
        }
        try {
            var c = CajadoPortas.cajado();
            // A note counts as present only when it is non-null and non-empty.
            String primeira = c.nota(player, 1);
            String segunda = c.nota(player, 2);
            nota1 = primeira != null && !primeira.isEmpty();
            nota2 = segunda != null && !segunda.isEmpty();
        } catch (RuntimeException | LinkageError e) {
            log("requisitos (Cajado): " + e);
        }
        return new ArvoreRegras.Requisitos(raca, patamar, lapidacao, maestriaIi, nota1, nota2,
                emLuta(player));
    }

    // ================= nós usáveis =================

    /**
     * O nó pode ser usado <strong>agora</strong>? Só se é da raça, a árvore está ativa e o
     * nó está liberado, ou em aprendizado com o jogador na sala de demonstração.
     */
    public static boolean usavel(ServerPlayer player, String id) {
        NoDivino no = ArvoreCatalogo.no(id);
        RacaDivina raca = raca(player);
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (no == null || raca == null || estado == null
                || !ArvoreCatalogo.daRaca(no, raca) || !ArvoreConfig.servidor().ativa) return false;
        EstadoNo nivel = ArvoreRegras.guardado(estado, raca, no.id());
        // && binds tighter than ||. A LIBERADO node is usable anywhere, while an APRENDENDO node
        // is usable only inside the demonstration room.
        return nivel == EstadoNo.LIBERADO || nivel == EstadoNo.APRENDENDO && DemonstracaoServico.naSala(player.m_20148_());
    }

    // ================= a porta =================

    @Override
    public boolean ativo() { return ArvoreConfig.servidor().ativa; }

    @Override
    public String estadoJson(ServerPlayer player) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        return estado == null ? "" : montar(player, estado, false);
    }

    @Override
    public int pontos(ServerPlayer player) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        return estado == null ? 0 : estado.pd;
    }

    @Override
    public String darPontos(ServerPlayer player, int quantidade, String fonte, String avisoId) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        return aplicar(player, estado,
                ArvoreRegras.darPontos(estado, ArvoreConfig.servidor(), quantidade, fonte, avisoId,
                        System.currentTimeMillis()));
    }

    @Override
    public String estadoNo(ServerPlayer player, String id) {
        NoDivino no = ArvoreCatalogo.no(id);
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (no == null || estado == null) return "";
        // A null result from the rules is reported as an empty string.
        EstadoNo r = ArvoreRegras.estado(estado, ArvoreConfig.servidor(), requisitos(player), no);
        return r == null ? "" : r.id();
    }

    @Override
    public String faltaNo(ServerPlayer player, String id) {
        NoDivino no = ArvoreCatalogo.no(id);
        if (no == null) return "no_desconhecido";
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        List<String> codigo = ArvoreRegras.falta(estado, ArvoreConfig.servidor(), requisitos(player), no);
        return ArvoreTextos.falta(ArvoreTextos.lingua(player), codigo);
    }

    @Override
    public String comprar(ServerPlayer player, String id, String doutrinaId) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        // O evento Comprando pode ser cancelado por um addon, e aí a compra não acontece.
        ArvoreConfig config = ArvoreConfig.servidor();
        ArvoreRegras.Requisitos req = requisitos(player);
        // With no race, the event gets an empty race id instead of a null one.
        String racaEvento = req.raca() == null ? "" : req.raca().id;
        // post returns true when a listener cancels the event. The negation makes the predicate
        // true only when the purchase may go ahead.
        return aplicar(player, estado, ArvoreRegras.comprar(estado, config, req,
                ArvoreCatalogo.no(id), doutrinaId,
                no -> !MinecraftForge.EVENT_BUS.post(new ArvoreDivinaEvent.Comprando(
                        player, racaEvento, no.id(), no.tipo().id(), config.custo(no)))));
    }

    @Override
    public String demonstrar(ServerPlayer player, String id) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        String motivo = DemonstracaoServico.iniciar(player.m_20148_(), player, estado,
                ArvoreConfig.servidor(), requisitos(player), ArvoreCatalogo.no(id),
                System.currentTimeMillis());
        sujar(player);
        return motivo;
    }

    @Override
    public String liberar(ServerPlayer player, String id, String doutrina) {
        return liberarNo(player, ArvoreCatalogo.no(id), doutrina, true);
    }

    /** Libera o nó; com {@code desmontarDemo}, uma liberação bem-sucedida cancela a demonstração em curso. */
    String liberarNo(ServerPlayer player, NoDivino no, String doutrinaId, boolean desmontarDemo) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        String motivo = aplicar(player, estado,
                ArvoreRegras.liberar(estado, requisitos(player), no, doutrinaId, desmontarDemo));
        // The demonstration is cancelled only after a successful release, and only when the caller
        // asks for it.
        if (motivo.isEmpty() && desmontarDemo) DemonstracaoServico.cancelar(player);
        return motivo;
    }

    @Override
    public String equipar(ServerPlayer player, TipoNo tipo, int slot, String id) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        return aplicar(player, estado,
                ArvoreRegras.equipar(estado, ArvoreConfig.servidor(), requisitos(player), tipo, slot, id));
    }

    @Override
    public String trocarDoutrina(ServerPlayer player, String alvo, String idemId) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        ArvoreRegras.Requisitos req = requisitos(player);
        NoDivino destino = ArvoreCatalogo.no(alvo);
        // A chave da cobrança: o token do personagem mais a raça mais o número de trocas
        // do ramo. Trocar de volta depois gasta de novo, porque o contador subiu.
        int trocas = req.raca() != null && estado.ramoSe(req.raca()) != null
                ? estado.ramoSe(req.raca()).trocasDoutrina : 0;
        String token = ArvoreArmazem.token(player);
        // The key has the form "arvore_doutrina:<uuid>:<first 8 chars of token>:<race
        // id>:<swaps>". With the token "abcdef123456", the race "x" and 3 swaps, it ends in
        // ":abcdef12:x:3". A token shorter than 8 characters is used whole. The key is built
        // before the rules run, so it carries the swap count from before this request.
        String idem = "arvore_doutrina:" + player.m_20148_() + ":"
                + (token == null ? "" : token.substring(0, Math.min(8, token.length()))) + ":"
                + (req.raca() == null ? "" : req.raca().id) + ":" + trocas;
        return aplicar(player, estado,
                ArvoreRegras.trocarDoutrina(estado, ArvoreConfig.servidor(), req, destino, idemId,
                        (zeni, tipo) -> cobrarZeni(player, zeni, idem)));
    }

    @Override
    public String salvarConjunto(ServerPlayer player, int slot) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        return aplicar(player, estado,
                ArvoreRegras.salvarConjunto(estado, ArvoreConfig.servidor(), raca(player), slot));
    }

    @Override
    public String usarConjunto(ServerPlayer player, int slot) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        return aplicar(player, estado,
                ArvoreRegras.usarConjunto(estado, ArvoreConfig.servidor(), requisitos(player), slot));
    }

    // Configuração por nó, para addons: a trilha é o id da raça ou "comum".

    @Override
    public String noJson(String trilha, String id) {
        NoDivino no = ArvoreCatalogo.no(id);
        if (no == null || !pertence(no, trilha)) return "";
        ArvoreConfig config = ArvoreConfig.servidor();
        JsonObject json = config.no(no);
        // A node with no entry in the config still gets an object to fill.
        if (json == null) json = new JsonObject();
        json.addProperty("ativo", config.noAtivo(no));
        // A Ultimate não tem pvpAtivo.
        if (no.tipo() != TipoNo.ULTIMATE) json.addProperty("pvpAtivo", config.noPvpAtivo(no));
        json.addProperty("custo", config.custo(no));
        // A demonstração com o default resolvido: o addon lê o que vai valer, não o
        // que está escrito.
        json.add("demonstracao", config.demonstracaoOuPadrao(no));
        String alvo = config.ultimateDe(no);
        if (alvo != null) json.addProperty("ultimate", alvo);
        return ArvoreJson.GSON.toJson(json);
    }

    @Override
    public String definirNoJson(String trilha, String id, String parcial, boolean persistir) {
        NoDivino no = ArvoreCatalogo.no(id);
        if (no == null || !pertence(no, trilha)) return "no_desconhecido";
        // Nodes from add-ons are refused here, before the config is touched.
        if (!no.nativo()) return "no_de_addon";
        String erro = ArvoreConfig.definirNo(trilha, no.id(), parcial, persistir);
        if (!erro.isEmpty()) return erro;
        aoMudarConfig();
        return "";
    }

    /** Em que trilha este nó mora: a da raça dele ou a comum. */
    static boolean pertence(NoDivino no, String trilha) {
        // The "comum" trail holds only common nodes. Any other trail must equal the node's race
        // id, so a node without a race never matches a race trail.
        if ("comum".equals(trilha)) return no.comum();
        return no.raca() != null && no.raca().id.equals(trilha);
    }

    @Override
    public String resetar(ServerPlayer player, boolean diga, String idemId) {
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        if (estado == null) return SEM_PERSONAGEM;
        String motivo = aplicar(player, estado, ArvoreRegras.resetar(estado, diga, idemId));
        // A refused reset leaves any running demonstration alone.
        if (motivo.isEmpty()) DemonstracaoServico.cancelar(player);
        return motivo;
    }

    @Override
    public String registrarNo(NoDivino no) {
        String motivo = ArvoreCatalogo.registrarExtra(no);
        if (motivo.isEmpty()) {
            log("nó de addon registrado: " + no.id());
            sujarTodos(); // a tela redesenha na hora, não no próximo pedido
        }
        return motivo;
    }

    @Override
    public String valor(String chave) { return ArvoreConfig.servidor().valor(chave); }

    @Override
    public String definirValor(String chave, String valor, boolean persistir) {
        String motivo = ArvoreConfig.definir(chave, valor, persistir);
        if (motivo.isEmpty()) aoMudarConfig();
        return motivo;
    }

    @Override
    public String recarregar() {
        String motivo = ArvoreConfig.recarregar();
        // The text cache is cleared even when the reload fails. Sessions are dirtied only on
        // success.
        ArvoreTextos.esquecer(); // os textos em cache são descartados junto
        if (motivo.isEmpty()) aoMudarConfig();
        return motivo;
    }

    // ================= aplicar o resultado =================

    /**
     * Aplica o resultado das regras: grava o estado, dispara cada efeito, reconcilia as
     * passivas e marca a página como suja. Devolve "" ou o motivo da recusa.
     */
    private String aplicar(ServerPlayer player, ArvoreEstado estado, ArvoreRegras.Resultado resultado) {
        // A refusal returns its reason at once. Nothing is saved, no effect fires, the passives
        // are not touched and the page is not dirtied.
        if (!resultado.ok()) return resultado.motivo;
        // The state is saved before any effect runs, so an effect that throws below cannot lose
        // the change the rules made.
        ArvoreArmazem.gravar(player, estado);
        ArvoreConfig config = ArvoreConfig.servidor();
        RacaDivina raca = raca(player);
        String uuid = player.m_20148_().toString();
        String nome = player.m_36316_().getName();
        // As mensagens saem no idioma do jogador.
        String lingua = ArvoreTextos.lingua(player);
        boolean gravarAposEfeitos = false;
        // Each effect has its own try. A failing event, notice or delivery is logged and the
        // remaining effects still run.
        for (ArvoreRegras.Efeito efeito : resultado.efeitos) {
            try {
                if (efeito instanceof ArvoreRegras.PdGanhou p) {
                    Avisos.emitir("arvore.pd.ganhou", uuid, nome,
                            "pd", p.pd(), "fonte", p.fonte(), "total", p.total());
                    // The notice goes out for any amount. The chat line is sent only for a
                    // positive gain.
                    if (p.pd() > 0) player.m_213846_(Component.m_237113_(
                            ArvoreTextos.t(lingua, "arvore.msg.pd", p.pd(), p.total())));
                } else if (efeito instanceof ArvoreRegras.Comprado c) {
                    Avisos.emitir("arvore.no.comprado", uuid, nome,
                            "no", c.no().id(), "tipo", c.no().tipo().id(), "custo", c.custo());
                    // Ultimate comprada: o próximo passo confere a entrega.
                    if (c.no().tipo() == TipoNo.ULTIMATE) sessao(player.m_20148_()).conferirUlt = true;
                } else if (efeito instanceof ArvoreRegras.Liberado l) {
                    MinecraftForge.EVENT_BUS.post(new ArvoreDivinaEvent.NoLiberado(
                            player, idRaca(l.no(), raca), l.no().id(), l.no().tipo().id(), l.porStaff()));
                    Avisos.emitir("arvore.no.liberado", uuid, nome,
                            "no", l.no().id(), "tipo", l.no().tipo().id());
                    festejar(player, lingua, l.no());
                } else if (efeito instanceof ArvoreRegras.Equipou q) {
                    Avisos.emitir("arvore.equipou", uuid, nome,
                            "tipo", q.tipo().id(), "vaga", q.vaga(), "no", q.no());
                } else if (efeito instanceof ArvoreRegras.DoutrinaTrocou d) {
                    MinecraftForge.EVENT_BUS.post(new ArvoreDivinaEvent.DoutrinaTrocada(
                            player, raca == null ? "" : raca.id, d.de(), d.para(), d.zeni()));
                    Avisos.emitir("arvore.doutrina.trocou", uuid, nome,
                            "de", d.de(), "para", d.para(), "custo", d.zeni());
                } else if (efeito instanceof ArvoreRegras.Entregar e) {
                    // Nó comum entrega pelo ramo da raça do personagem; nó de raça, pelo da sua.
                    RacaDivina racaDoNum = e.no().comum() ? raca : e.no().raca();
                    // A common node with no race on the character passes a null branch.
                    EntregaUltimate.entregar(player, racaDoNum == null ? null : estado.ramo(racaDoNum),
                            e.no(), config);
                    gravarAposEfeitos = true;
                } else if (efeito instanceof ArvoreRegras.Revogar r) {
                    EntregaUltimate.revogar(player, r.ultimate());
                } else if (efeito instanceof ArvoreRegras.Devolvido d) {
                    player.m_213846_(Component.m_237113_(
                            ArvoreTextos.t(lingua, "arvore.msg.em_breve",
                                    ArvoreTextos.nome(lingua, d.no()), d.pd(), d.total())));
                }
            } catch (RuntimeException | LinkageError e) {
                log("efeito " + efeito + " de " + nome + ": " + e);
            }
        }
        // Delivery receives a branch of this same state object, so the state is written a second
        // time once every effect has run.
        if (gravarAposEfeitos) ArvoreArmazem.gravar(player, estado);
        reconciliar(player, estado);
        sujar(player);
        return "";
    }

    /** Em que raça o nó conta: a do nó, se tiver; a do personagem, se não. */
    private static String idRaca(NoDivino no, RacaDivina atual) {
        return no.raca() != null ? no.raca().id : (atual == null ? "" : atual.id);
    }

    /** Mensagem, partículas douradas e som para o nó recém-liberado. */
    private static void festejar(ServerPlayer player, String lingua, NoDivino no) {
        player.m_213846_(Component.m_237113_(ArvoreTextos.t(lingua, "arvore.msg.liberado",
                ArvoreTextos.nome(lingua, no))));
        player.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.28F), 1.3F),
                player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 24, 0.45, 0.6, 0.45, 0.0);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.45F, 1.6F);
    }

    /** Cobra o Zeni da troca de Doutrina pela ponte de recursos, com a chave de idempotência. */
    static boolean cobrarZeni(ServerPlayer player, long quantia, String idem) {
        // Zero or a negative amount counts as paid, and the bridge is never called.
        if (quantia <= 0) return true;
        try {
            ResourceTransactionSnapshot snap = ChampionsResourceBridgeApi.chargeIdempotentSnapshot(
                    player.m_20148_(), "vault_currency",
                    quantia, "Troca de Doutrina (Arvore Divina)", idem);
            // Only an APPROVED decision counts as paid. A null snapshot, any other decision or an
            // exception all return false.
            boolean ok = snap != null
                    && snap.decision() == ResourceDecision.APPROVED;
            if (!ok) log("Zeni da troca de Doutrina de " + player.m_36316_().getName()
                    + " recusado: " + (snap == null ? "sem resposta" : snap.decision()));
            return ok;
        } catch (RuntimeException | LinkageError e) {
            log("Zeni da troca de Doutrina falhou: " + e);
            return false;
        }
    }

    /**
     * Acerta as passivas ligadas com as que as regras dizem que devem estar: desliga as que
     * sobram e liga as que faltam.
     */

    static void reconciliar(ServerPlayer player, ArvoreEstado estado) {
        // Sem estado, nenhuma passiva deve ficar ligada.
        Set<String> devem = estado == null ? Set.of()
                : ArvoreRegras.passivasLigadas(estado, ArvoreConfig.servidor(), raca(player),
                        formaII(player), DemonstracaoServico.naSala(player.m_20148_()),
                        emPvp(player));
        // With nothing to switch on, no session is created: a player without one has nothing
        // switched on. With something to switch on, the session is created first.
        Sessao s = devem.isEmpty() ? SESSOES.get(player.m_20148_()) : sessao(player.m_20148_());
        if (s == null) return; // nunca houve passiva: nada a reconciliar
        // The tick path and the request path both reach this method. The lock on the session keeps
        // one pass over the plain HashSet from interleaving with another, and it covers
        // desligarTudo too.
        synchronized (s) {
            // Passives that must go are switched off before any missing one is switched on.
            Iterator<String> it = s.ligadas.iterator();
            while (it.hasNext()) {
                String id = it.next();
                if (devem.contains(id)) continue;
                // Each id leaves the set before its desligar call runs. A failing call is only
                // logged and never leaves the id marked as on.
                it.remove();
                chamar(player, id, false);
            }
            for (String id : devem) {
                // add returns false for an id that is already on, so ligar runs once per passive
                // until that passive is switched off again.
                if (s.ligadas.add(id)) chamar(player, id, true);
            }
        }
    }

    /** Desliga tudo o que esta sessão acendeu. */
    static void desligarTudo(ServerPlayer player) {
        Sessao s = SESSOES.get(player.m_20148_());
        if (s == null) return;
        synchronized (s) {
            for (String id : s.ligadas) chamar(player, id, false);
            s.ligadas.clear();
        }
    }

    private static void chamar(ServerPlayer player, String id, boolean ligar) {
        MecanicaNo mec = ArvoreCatalogo.mecanica(ArvoreCatalogo.no(id));
        if (mec == null) return;
        try {
            if (ligar) mec.ligar(player); else mec.desligar(player);
        } catch (RuntimeException | LinkageError e) {
            log((ligar ? "ligar " : "desligar ") + id + ": " + e);
        }
    }

    // ================= montar a página =================

    /** O JSON que a tela lê: o estado da árvore mais a demonstração e o último pedido da sessão. */
    String montar(ServerPlayer player, ArvoreEstado estado, boolean comBytes) {
        Sessao s = SESSOES.get(player.m_20148_());
        long agora = System.currentTimeMillis();
        var esperado = DemonstracaoServico.pendente(player.m_20148_());
        ArvoreJson.Extra extra = new ArvoreJson.Extra(
                esperado == null ? "" : esperado.no(),
                DemonstracaoServico.esperaS(player.m_20148_(), agora),
                DemonstracaoServico.naSala(player.m_20148_()),
                s == null ? 0 : s.ultimaAcao,
                s == null ? "" : s.ultimoNo,
                s == null ? "" : s.ultimoMotivo,
                comBytes);
        return ArvoreJson.montar(estado, ArvoreConfig.servidor(), requisitos(player), extra, 32768);
    }

    /** Manda a página para a tela do jogador e a marca como aberta e em dia. */
    public static void enviar(ServerPlayer player, boolean comBytes) {
        if (player == null) return;
        Sessao s = sessao(player.m_20148_());
        // Both flags are set before the page is built. A player without state gets nothing sent,
        // but the page is no longer dirty, so the tick does not retry every tick.
        s.pagina = true;
        s.sujo = false;
        ArvoreEstado estado = ArvoreArmazem.ler(player);
        String json = estado == null ? "" : INSTANCIA.montar(player, estado, comBytes);
        if (!json.isEmpty()) SintoniaRedeSaga.arvore(player, json);
    }

    /** Marca a página deste jogador para reenvio no próximo tique. */
    static void sujar(ServerPlayer player) {
        // This never creates a session. A player without one has no open page to resend.
        Sessao s = player == null ? null : SESSOES.get(player.m_20148_());
        if (s != null) s.sujo = true;
    }

    static void sujarTodos() {
        for (Sessao s : SESSOES.values()) s.sujo = true;
    }

    public static void ultimatesMudaram() {
        // While the tree is off, Ultimate changes are ignored.
        if (ligada()) aoMudarConfig();
    }

    /** A config mudou: todas as páginas ficam sujas e as Ultimates são conferidas de novo. */
    static void aoMudarConfig() {
        // Existing sessions are dirtied and flagged. The loop below also creates sessions for
        // online players who had none, so every online player gets the Ultimates check.
        for (Sessao s : SESSOES.values()) {
            s.sujo = true;
            s.conferirUlt = true;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                sessao(player.m_20148_()).conferirUlt = true;
            }
        }
    }

    /** O que a tela pediu, lido do pacote. */
    public record Pedido(int acao, String no, TipoNo tipo, int vaga) {}

    /** Lê o pacote: ação válida, id de até 48 caracteres, vaga nos limites. */
    public static Pedido lerPedido(int acao, String no, int tipo, int vaga) {
        // Only actions 1 to 8 pass. Anything else is dropped as malformed.
        if (acao < 1 || acao > 8) return null;
        String id = no == null ? "" : no.trim();
        // The 48-character limit applies after trimming, and a null id becomes empty.
        if (id.length() > 48) return null;
        // Any type other than 1 or 2 gives a null type, which actions 2 and 3 refuse.
        TipoNo tipoNo = tipo == 1 ? TipoNo.HABILIDADE : tipo == 2 ? TipoNo.PRECEITO : null;
        switch (acao) {
            // Quem precisa apontar uma vaga a aponta antes de pisar nela.
            case 2, 3 -> { if (tipoNo == null || vaga < 1 || vaga > 2) return null;
                        if (acao == 2 && id.isEmpty()) return null; }

            // Quem age sobre um nó precisa dizer qual.
            case 1, 6, 7 -> { if (id.isEmpty()) return null; }
            // Saved sets use slots 1 to 3.
            case 4, 5 -> { if (vaga < 1 || vaga > 3) return null; }
            default -> {}
        }
        return new Pedido(acao, id, tipoNo, vaga);
    }

    /**
     * A tela pediu uma ação. Executa, guarda o pedido e o motivo na sessão e reenvia a
     * página.
     */
    public static void pedido(ServerPlayer player, int acao, String no, int tipo, int vaga, int doutrina) {
        if (!ligada || player == null) return;
        Pedido p = lerPedido(acao, no, tipo, vaga);
        if (p == null) return; // pedido malformado
        // Malformed requests return before the rate check and do not count against it. A request
        // dropped by the rate limit does not touch the last-request fields and sends no page.
        Sessao s = sessao(player.m_20148_());
        // A rajada não passa da porta.
        if (!s.ritmo.aceitar(System.currentTimeMillis(), PEDIDOS_POR_S)) return;
        String motivo;
        try {
            motivo = INSTANCIA.executar(player, p);
        } catch (RuntimeException | LinkageError e) {
            log("pedido " + acao + " de " + player.m_36316_().getName() + ": " + e);
            // An unexpected exception becomes the reason "erro", so the page still gets a reply.
            motivo = "erro";
        }
        // The request and its reason are stored before the page is built, so the page shows this
        // request's result.
        s.ultimaAcao = p.acao(); s.ultimoNo = p.no(); s.ultimoMotivo = motivo;
        enviar(player, false);
    }

    /** Despacha o pedido para a porta certa. */
    public String executar(ServerPlayer player, Pedido p) {
        return switch (p.acao()) {
            case 1 -> comprar(player, p.no(), null);
            case 2 -> equipar(player, p.tipo(), p.vaga(), p.no());
            case 3 -> equipar(player, p.tipo(), p.vaga(), "");
            case 4 -> salvarConjunto(player, p.vaga());
            case 5 -> usarConjunto(player, p.vaga());
            case 6 -> trocarDoutrina(player, p.no(), null);
            case 7 -> demonstrar(player, p.no());
            default -> "";
        };
    }

    /** Tiques entre dois passos de reconciliação. */
    public static final int PASSO_TIQUES = 10;
    private static int tiques;

    /**
     * A cada {@link #PASSO_TIQUES} tiques reconcilia as passivas e, quando preciso, devolve
     * os nós em breve e confere as Ultimates. Em todo tique reenvia as páginas sujas.
     */
    static void tique(MinecraftServer server) {
        if (!ligada || server == null) return;
        // The counter goes up on every tick, and the step runs when it reaches a multiple of 10:
        // ticks 10, 20, 30 and so on.
        boolean passo = ++tiques % PASSO_TIQUES == 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // The session is read before reconciling. If reconciling creates one this tick, the
            // Ultimates check waits for the next step.
            Sessao s = SESSOES.get(player.m_20148_());
            if (passo) {
                try {
                    ArvoreEstado estado = ArvoreArmazem.ler(player);
                    reconciliar(player, estado);
                    boolean sala = DemonstracaoServico.naSala(player.m_20148_());
                    // Só confere as Ultimates quando pedido ou quando a sala mudou.
                    if (s != null && estado != null && (s.conferirUlt || s.ensaio != sala)) {
                        // Both flags are updated before the work runs. If something below throws,
                        // it is not retried until conferirUlt is set again or the room status
                        // changes.
                        s.conferirUlt = false;
                        s.ensaio = sala;
                        INSTANCIA.aplicar(player, estado, ArvoreRegras.devolverEmBreve(estado));
                        boolean mexeu = EntregaUltimate.ensaiar(player, estado, ArvoreConfig.servidor(), raca(player), sala);
                        // |= does not short-circuit, so conferir runs even after ensaiar already
                        // changed something. The state is saved once if either did.
                        mexeu |= EntregaUltimate.conferir(player, estado, ArvoreConfig.servidor(), raca(player));
                        if (mexeu) ArvoreArmazem.gravar(player, estado);
                    }
                } catch (RuntimeException | LinkageError e) {
                    log("passo de " + player.m_36316_().getName() + ": " + e);
                }
            }
            // Só reenvia a quem está com a página aberta.
            if (s != null && s.sujo && s.pagina) enviar(player, false);
        }
    }

    /** Ao entrar, as Ultimates são conferidas no próximo passo. */
    static void entrou(ServerPlayer player) {
        sessao(player.m_20148_()).conferirUlt = true;
    }

    /** Ao sair, desliga as passivas e esquece tudo o que a memória guardava do jogador. */
    static void saiu(ServerPlayer player) {
        // Passives are switched off while the session still lists them. After the remove below,
        // desligarTudo would find nothing.
        desligarTudo(player);
        UUID uuid = player.m_20148_();
        SESSOES.remove(uuid);
        DemonstracaoServico.esquecer(uuid);
        HabilidadeServico.esquecer(uuid);
        ArvoreArmazem.esquecer(uuid);
    }

    static void morreu(ServerPlayer player) {
        // The session stays. The next step switches the passives back on if the rules still allow
        // them.
        desligarTudo(player);
    }

    /** O servidor está parando: desliga as passivas de quem está online e esquece tudo. */
    static void parando(MinecraftServer server) {
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) desligarTudo(player);
        }
        SESSOES.clear();
        DemonstracaoServico.esquecerTudo();
        HabilidadeServico.esquecerTudo();
        ArvoreArmazem.esquecerTudo();
        ArvoreConfig.esquecer();
        // The step counter starts over with the next server.
        tiques = 0;
    }

    static void aviso(ChampionsAvisosApi.Aviso a) {
        UUID dono;
        // A notice whose uuid does not parse is ignored.
        try { dono = UUID.fromString(a.uuid()); } catch (RuntimeException e) { return; }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The player may be offline. The demonstration state is still updated, but messages and
        // page marking happen only for an online player.
        ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(dono);
        if ("cajado.falhou".equals(a.tipo())) {
            DemonstracaoServico.Pendente p = DemonstracaoServico.falhou(dono, System.currentTimeMillis());
            if (p == null) return; // sem demonstração pendente
            Avisos.emitir("arvore.demonstracao.falhou", a.uuid(), a.nome(),
                    "no", p.no(), "condicao", a.get("condicao"), "segundo", a.get("segundo"));
            if (player != null) {
                String lingua = ArvoreTextos.lingua(player);
                player.m_213846_(Component.m_237113_(ArvoreTextos.t(lingua, "arvore.msg.demo_falhou",
                        ArvoreTextos.nome(lingua, ArvoreCatalogo.no(p.no())), 15)));
                sujar(player);
            }
        } else if ("cajado.sessao.terminou".equals(a.tipo())) {
            DemonstracaoServico.terminou(dono, a.ms());
            if (player != null) sujar(player);
        }
    }

    /** O exercício da demonstração foi concluído: libera o nó pendente. */
    static void exercicioConcluido(ServerPlayer player, String exercicioId) {
        if (!ligada || player == null) return;
        DemonstracaoServico.Pendente p = DemonstracaoServico.concluiu(player.m_20148_(), exercicioId);
        if (p == null) return; // não era uma demonstração pendente
        // Sem cancelar a demonstração: ela já passou. Uma liberação recusada fica no log.
        String fim = INSTANCIA.liberarNo(player, ArvoreCatalogo.no(p.no()), null, false);
        if (!fim.isEmpty()) log("Demonstração de " + p.no() + " passou mas não liberou: " + fim);
    }

    static void log(String linha) {
        try {
            LogManager.getLogger("dragonminez")
                    .info("[sf11 arvore] {}", linha);
        } catch (RuntimeException | LinkageError e) {
            // O log nunca derruba o que ele observa.
        }
    }

}

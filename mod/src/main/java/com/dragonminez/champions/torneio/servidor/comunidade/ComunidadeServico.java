/*
 * Runs the server side of community tournaments. It receives client actions and creation requests,
 * checks them with ComunidadeRegras and ComunidadeValidacao, builds and registers tournaments
 * through TorneioServico, and sends creation sheets and host panels back to players. State shared
 * by the static methods includes the host registry (written to disk by salvarAnfitrioes only while
 * its dirty flag is set), a global announcement queue, and per-player panel interest maps. mudou
 * only marks watching players as pending, and tique later sends their panels, at most one per
 * player per second. iniciarServidor resets this state, loads the host registry and registers with
 * the arenas module; parar saves the registry and clears the queues.
 */
package com.dragonminez.champions.torneio.servidor.comunidade;

import com.dragonminez.champions.api.mission.ChampionsMissionApi;
import com.dragonminez.champions.arenas.api.ArenaSuporte;
import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.ChampionsPermissoes;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.arenas.comum.NomeFiltro;
import com.dragonminez.champions.arenas.servidor.comunidade.ArenasComunidadeServico;
import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasCatalogo;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.FichaCriacao;
import com.dragonminez.champions.torneio.comum.InscritoLinha;
import com.dragonminez.champions.torneio.comum.PacotePremio;
import com.dragonminez.champions.torneio.comum.PainelAnfitriao;
import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.comum.Problema;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.champions.torneio.rede.TorneioAbrirS2C;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.rede.TorneioCriacaoS2C;
import com.dragonminez.champions.torneio.rede.TorneioCriarC2S;
import com.dragonminez.champions.torneio.rede.TorneioPainelS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.champions.torneio.servidor.TorneioPremios;
import com.dragonminez.champions.torneio.servidor.TorneioServico;
import com.dragonminez.champions.torneio.servidor.TorneioTaxas;
import com.dragonminez.champions.torneio.servidor.TorneioTextos;
import com.dragonminez.champions.torneio.servidor.TorneioTravas;
import com.dragonminez.champions.torneio.servidor.TorneioVistas;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dados.PresetDef;
import com.dragonminez.champions.torneio.servidor.dados.TorneioDados;
import com.dragonminez.champions.torneio.servidor.dominio.Agenda;
import com.dragonminez.champions.torneio.servidor.dominio.EstadoTorneio;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Pote;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.dragonminez.champions.torneio.servidor.partida.PartidaServico;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

import org.slf4j.Logger;

/** Serviço dos torneios da comunidade: criação, painel do anfitrião, ações da staff e anúncios. */
public final class ComunidadeServico {

    /**
     * Not instantiable: every member is static and lives for the whole server.
     */
    private ComunidadeServico() {
    }

    /**
     * RND supplies the seed handed to ComunidadeRegras.montar for each new tournament, including
     * the test ones.
     */
    private static final Logger LOG = LogUtils.getLogger();
    private static final Random RND = new Random();

    /** Registro dos anfitriões (criações, cancelamentos e bloqueios). */
    private static Anfitrioes anfitrioes = new Anfitrioes();
    /**
     * Set after each change to the host registry. salvarAnfitrioes writes the registry only while
     * this is true, so several changes in one tick cost a single write.
     */
    private static boolean anfitrioesSujo;

    /**
     * Queued announcements carry a flag telling a host's "divulgar" request apart from the
     * automatic opening announcement. tique takes at most one entry per pass, spaced by the
     * configured global interval.
     */
    private static final FilaGlobal FILA = new FilaGlobal();

    /** O jogador segue recebendo o painel de um torneio até {@code ateMs}. */
    private record Interesse(int torneioId, long ateMs) {
    }

    /**
     * Holds one entry per player, so asking for another tournament's panel replaces the earlier
     * interest. The player then follows only the latest panel until its expiry.
     */
    private static final Map<UUID, Interesse> PAINEIS = new HashMap<>();
    /** Quem teve algo novo: o painel sai no tique, no máximo uma vez por segundo. */
    private static final Set<UUID> PAINEL_PENDENTE = new LinkedHashSet<>();
    /**
     * Time of the last panel sent to each player, used for the one-per-second limit. interesse
     * also sets it to the current time, so a change right after the panel opens is sent a second
     * later instead of twice at once.
     */
    private static final Map<UUID, Long> PAINEL_ULTIMO = new HashMap<>();
    /** Avisos de integração já feitos uma vez só (não afoga o log). */
    private static final Set<String> AVISADOS = new HashSet<>();
    /** Quando podar os interesses vencidos e o registro dos anfitriões. */
    private static long proximaPodaMs;

    // ===== portas de ligação =====

    public static ConfigComunidade config() {
        // Read from the current data snapshot on every call, so callers always see the community
        // config that TorneioDados holds at that moment.
        return TorneioDados.retrato().comunidade();
    }

    private static ConfigGeral geral() {
        // Shares the general tournament config with TorneioServico, including the master switch,
        // the time zone and the bracket options.
        return TorneioServico.geral();
    }

    // ===== ações do anfitrião / da staff (AcaoC2S) =====

    /** Despacha as ações C2S da área Comunidade; ações desconhecidas são ignoradas. */
    public static void acao(ServerPlayer p, TorneioAcaoC2S a, long agora) {
        // Nothing is sent to anyone when the player or the action is missing.
        if (p == null || a == null) {
            return;
        }
        // While the tournament service is not ready, every action code gets the "disabled" reply,
        // including codes the switch below would ignore.
        if (!TorneioServico.pronto()) {
            responder(p, "torneio.comunidade.recusa.desligado");
            return;
        }
        // Each handler returns "" or an empty Recusa on success. responder sends nothing for
        // those, so a success shows only the message the handler sent itself.
        switch (a.acao()) {
            // Rebuilds the creation sheet at the current time, so the client sees up-to-date
            // permission, active counts and offers.
            case 15 -> enviarFicha(p, ficha(p, agora));
            case 16 -> pedirPainel(p, a.torneioId(), agora);
            // One action code serves both cancel paths. A caller with staff rights always takes
            // the staff path, even when that caller is also the host, which skips the host's
            // cooldown bookkeeping.
            case 17 -> {
                if (staff(p)) {
                    // The action argument becomes the staff reason. cancelarPelaStaff has no
                    // player to message, so the success text is sent here.
                    String r = cancelarPelaStaff(a.torneioId(), a.arg(), p.m_36316_().getName(), agora);
                    if (r.isEmpty()) {
                        // Looks up the name after the cancel. nomeDe falls back to "#id" when the
                        // tournament can no longer be found.
                        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.encerrado", nomeDe(a.torneioId())));
                    } else {
                        responder(p, r);
                    }
                } else {
                    responder(p, cancelarPeloAnfitriao(p, a.torneioId(), agora));
                }
            }
            // These handlers return a Recusa, so the overload that translates key-like arguments
            // is used.
            case 18 -> responder(p, divulgarDetalhe(p, a.torneioId(), agora));
            case 19 -> responder(p, pausar(p, a.torneioId(), a.arg(), agora));
            case 20 -> responder(p, retomar(p, a.torneioId(), agora));
            case 21 -> responder(p, expulsar(p, a.torneioId(), a.arg(), agora));
            case 22 -> responder(p, adiar(p, a.torneioId(), a.arg(), agora));
            case 23 -> responder(p, avisar(p, a.torneioId(), a.arg(), agora));
            // Unknown action codes are silently dropped.
            default -> {
            }
        }
    }

    // ===== pedido de criação =====

    public static void receber(ServerPlayer p, TorneioCriarC2S pedido) {
        // A request without a body is dropped without any reply.
        if (p == null || pedido == null || pedido.pedido() == null) {
            return;
        }
        // Takes the time from the service clock instead of the caller, because the packet handler
        // provides none.
        long agora = TorneioServico.agora();
        ConfigComunidade c = config();
        // Both the community switch and the general tournaments switch must be on. Otherwise the
        // client gets a refusal sheet instead of silence.
        if (!TorneioServico.pronto() || !c.ativo() || !geral().ativo) {
            enviarFicha(p, FichaCriacao.recusada(agora, "torneio.comunidade.recusa.desligado"));
            return;
        }
        // Any runtime failure or linkage error below is logged and turned into a "server" refusal
        // sheet, so the wizard always gets an answer.
        try {
            // Permission is worked out even for validate-only requests, because the sheet shows
            // whether the player may create.
            ComunidadeRegras.Recusa pode = podeCriarDetalhe(p, agora);
            Ofertas o = ofertas(c);
            // Prize packages are filtered by the player's permissions. Their ids go to the
            // validator, so a request naming a package this player cannot use fails validation.
            List<PacotePremio> pacotes = ComunidadeRegras.pacotes(c, no -> ChampionsPermissoes.exigido(p, no));
            Set<String> permitidos = new HashSet<>();
            for (PacotePremio x : pacotes) {
                permitidos.add(x.id());
            }
            // The validator also receives offers, known rule ids, names in use, official start
            // times and blocked names, all built by contexto.
            ComunidadeValidacao.Resultado res = ComunidadeValidacao.validar(pedido.pedido(), c, contexto(o, agora), permitidos);
            int criado = -1;
            // A tournament is created only when the request is not validate-only, the player may
            // create, and validation passed. Otherwise criado stays -1 and the sheet carries only
            // the problems.
            if (!pedido.soValidar() && pode.ok() && res.ok()) {
                Torneio t = criar(p, pedido.pedido(), res, c, agora);
                if (t != null) {
                    criado = t.id;
                }
            }
            // The same sheet answers both validation and creation. It echoes the active count,
            // limits, offers, problems, the normalized rules JSON and code, and the new id or -1.
            enviarFicha(p, new FichaCriacao(agora, pode.ok(), pode.chave(), pode.args(), pode.liberaEmMs(),
                    ComunidadeRegras.ativos(TorneioServico.torneios()),
                    c.criar().maxAtivos(), ComunidadeRegras.limitesDoAssistente(c),
                    o.bases(), o.arenas(), o.habilidades(), res.problemas(),
                    criado, res.regras().paraJson().toString(), res.regras().codigo(), pacotes)
                    .comTaxa(c.taxa().limites()));
            // After a successful creation the host is registered as interested, gets the panel at
            // once, and the client is told to open the panel screen.
            if (criado >= 0) {
                PainelAnfitriao v = painel(p, criado, agora);
                if (v != null) {
                    interesse(p.m_20148_(), criado, agora);
                    enviarPainel(p, v);
                    TorneioRede.paraJogador(new TorneioAbrirS2C((byte) 3, criado), p);
                }
            }
        } catch (RuntimeException | LinkageError falha) {
            LOG.error("[Torneios] criação da comunidade falhou para {}", p.m_36316_().getName(), falha);
            enviarFicha(p, FichaCriacao.recusada(agora, "torneio.comunidade.recusa.servidor"));
        }
    }

    /** Monta e registra o torneio de um pedido já validado. */
    private static Torneio criar(ServerPlayer p, PedidoComunidade pedido, ComunidadeValidacao.Resultado res,
            ConfigComunidade c, long agora) {
        // Builds the tournament from a request that has already passed validation; receber only
        // calls this after both checks succeed.
        ConfigGeral g = geral();
        PresetDef base = TorneioDados.retrato().preset(pedido.base());
        String nome = p.m_36316_().getName();
        // montar takes a fresh id, the host's uuid, name and IP hash, a random seed, and the
        // general bracket options.
        Torneio t = ComunidadeRegras.montar(TorneioServico.novoId(), pedido, res, c, base,
                p.m_20148_(), nome, TorneioServico.hashIp(p), agora, RND.nextLong(),
                g.resetFinal, g.minimoGrupos, g.protecaoSorteio);
        // The tournament is registered before the host's creation is recorded, so a montar failure
        // leaves the host's limits untouched.
        TorneioServico.registrarComunidade(t, agora);

        // The creation counts toward the host's limits. The dirty flag lets the next tique save
        // the registry.
        anfitrioes.registrarCriacao(p.m_20148_(), nome, agora);
        anfitrioesSujo = true;
        // The opening announcement is queued only when enabled in config. It is queued as a
        // non-"divulgar" entry, so it does not use up the host's divulgation allowance.
        if (c.anuncios().abertura()) {
            FILA.por(t.id, false);
        }
        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.criado", t.nome, t.regras.codigo()));
        LOG.info("[Torneios] #{} «{}» criado por {} (comunidade, regras {})",
                t.id, t.nome, nome, t.regras.codigo());
        return t;
    }

    /** A ficha que o assistente de criação mostra ao abrir: permissão, limites e ofertas. */
    public static FichaCriacao ficha(ServerPlayer p, long agora) {
        // Same refusal as receber when the service or either switch is off, but returned to the
        // caller instead of sent.
        ConfigComunidade c = config();
        if (p == null || !TorneioServico.pronto() || !c.ativo() || !geral().ativo) {
            return FichaCriacao.recusada(agora, "torneio.comunidade.recusa.desligado");
        }
        try {
            // Same permission and offers as receber, with no validation: empty problems, id -1 and
            // empty rules text mark it as a fresh sheet.
            ComunidadeRegras.Recusa r = podeCriarDetalhe(p, agora);
            Ofertas o = ofertas(c);
            return new FichaCriacao(agora, r.ok(), r.chave(), r.args(), r.liberaEmMs(),
                    ComunidadeRegras.ativos(TorneioServico.torneios()),
                    c.criar().maxAtivos(), ComunidadeRegras.limitesDoAssistente(c),
                    o.bases(), o.arenas(), o.habilidades(), List.of(), -1, "", "", ComunidadeRegras.pacotes(c, no -> ChampionsPermissoes.exigido(p, no)))
                    .comTaxa(c.taxa().limites());
        } catch (RuntimeException | LinkageError falha) {
            // Failures produce a "server" refusal sheet, so callers never get null.
            LOG.error("[Torneios] ficha da comunidade falhou", falha);
            return FichaCriacao.recusada(agora, "torneio.comunidade.recusa.servidor");
        }
    }

    // ===== o painel do anfitrião =====

    public static PainelAnfitriao painel(ServerPlayer p, int torneioId, long agora) {
        // Returns null for an unknown id, a non-community tournament, or a caller who is neither
        // host nor staff. Callers use that null to pick the refusal message.
        Torneio t = TorneioServico.torneio(torneioId);
        if (p == null || t == null || !t.comunidade()) {
            return null;
        }
        boolean host = anfitriao(p, t);
        boolean st = staff(p);
        if (!host && !st) {
            return null;
        }
        ConfigComunidade c = config();
        TorneioResumo r = TorneioVistas.resumo(t, p, TorneioServico.torneios());
        List<InscritoLinha> ins = new ArrayList<>();
        for (Inscricao i : t.inscritos) {
            // At most 128 enrolment rows go into the panel; any beyond that are left out.
            if (ins.size() >= 128) {
                break;
            }
            // Fake entries are shown as online, since they have no player to look up.
            ins.add(new InscritoLinha(i.uuid, i.nome, i.confirmado,
                    i.falso || TorneioServico.jogadorOnline(i.uuid) != null, t.nomeParceiro(i.uuid), i.claTag));
        }
        // Staff may cancel any active tournament. The host goes through the rules, where an empty
        // key means allowed.
        boolean podeCancelar = st ? t.estado.ativo()
                : ComunidadeRegras.podeCancelarAnfitriao(c, t, p.m_20148_()).isEmpty();
        // Divulgation eligibility also depends on whether the tournament is already queued. The
        // button is offered only to the host (host && d.ok()), even when staff view the panel.
        ComunidadeRegras.Recusa d = ComunidadeRegras.podeDivulgar(c, t, p.m_20148_(), FILA.contem(t.id), agora);
        int restantes = ComunidadeRegras.divulgacoesRestantes(c, t, FILA.divulgacao(t.id));
        // Only staff receive the tournament log, limited to its last 20 lines with readable times.
        List<String> reg = st ? registro(t, 20) : List.of();
        PainelAnfitriao v = new PainelAnfitriao(agora, r, t.regras.paraJson().toString(), ins,
                t.confirmados(), host, st, podeCancelar,
                host && d.ok(), d.liberaEmMs(), restantes, reg, ComunidadeRegras.esperaCancelar(c, st));
        // TorneioTaxas.pendentesDo returns a pair: the first entry is passed on as an int and the
        // second as a long.
        long[] dev = TorneioTaxas.pendentesDo(t);
        // The pause end time is sent only while the host's pause is running; otherwise 0.
        return v.comPoderes(ComunidadeRegras.poderes(c, st), t.pausadoPeloAnfitriao(agora),
                t.pausadoPeloAnfitriao(agora) ? t.pausaAteMs : 0L, t.expulsoes, t.pausas)
                .comDevolucoes((int) dev[0], dev[1]);
    }

    /** As últimas {@code n} linhas do registro, com a hora crua do começo trocada pela hora na zona. */
    static List<String> registro(Torneio t, int n) {
        // Each log line is expected to begin with epoch milliseconds and a space. For "123456
        // cancelado", the number is formatted in the configured zone and " cancelado" is appended.
        List<String> r = new ArrayList<>();
        ZoneId z = geral().zona();
        for (String s : t.ultimasLinhas(n)) {
            int esp = s.indexOf(' ');
            try {
                r.add(TorneioTextos.hora(Long.parseLong(s.substring(0, esp)), z) + s.substring(esp));
            } catch (RuntimeException semHora) {
                r.add(s);
            }
        }
        return r;
    }

    /**
     * Null-tolerant sender; callers may pass a sheet or player that might be missing.
     */
    public static void enviarFicha(ServerPlayer p, FichaCriacao f) {
        if (p != null && f != null) {
            TorneioRede.paraJogador(new TorneioCriacaoS2C(f), p);
        }
    }

    /**
     * Null-tolerant sender; a null panel, meaning no access, simply sends nothing.
     */
    public static void enviarPainel(ServerPlayer p, PainelAnfitriao v) {
        if (p != null && v != null) {
            TorneioRede.paraJogador(new TorneioPainelS2C(v), p);
        }
    }

    /** Dono ou staff pedindo o painel: manda na hora e passa a receber as mudanças. */
    private static void pedirPainel(ServerPlayer p, int id, long agora) {
        // On refusal, tells "not found" (missing or not a community tournament) apart from "not
        // your tournament".
        PainelAnfitriao v = painel(p, id, agora);
        if (v == null) {
            Torneio t = TorneioServico.torneio(id);
            responder(p, t == null || !t.comunidade()
                    ? "torneio.comunidade.recusa.nao_encontrado" : "torneio.comunidade.recusa.nao_anfitriao");
            return;
        }
        // Interest is recorded only when the panel is allowed, so mudou never queues panels for
        // players without access.
        interesse(p.m_20148_(), id, agora);
        enviarPainel(p, v);
    }

    /** Manda o painel e pede ao cliente para abrir a tela. Devolve "" ou a chave da recusa. */
    public static String abrirPainel(ServerPlayer p, int id, long agora) {
        // Same checks as pedirPainel, but returns the refusal key so command callers can show it
        // their own way.
        PainelAnfitriao v = painel(p, id, agora);
        if (v == null) {
            Torneio t = TorneioServico.torneio(id);
            return t == null || !t.comunidade()
                    ? "torneio.comunidade.recusa.nao_encontrado" : "torneio.comunidade.recusa.nao_anfitriao";
        }
        interesse(p.m_20148_(), id, agora);
        enviarPainel(p, v);
        TorneioRede.paraJogador(new TorneioAbrirS2C((byte) 3, id), p);
        return "";
    }

    /** Manda a ficha de criação e pede ao cliente para abrir o assistente. */
    public static void abrirCriacao(ServerPlayer p, long agora) {
        // The sheet is sent even when creation is refused, so the wizard opens showing the reason.
        enviarFicha(p, ficha(p, agora));
        TorneioRede.paraJogador(new TorneioAbrirS2C((byte) 2, -1), p);
    }

    /** O torneio ativo em que {@code p} é o anfitrião (o de maior id, se houver mais de um). */
    public static Torneio doAnfitriao(UUID p) {
        // Only active tournaments count. If the host has several, the highest id (the most
        // recently allocated) wins.
        Torneio r = null;
        for (Torneio t : TorneioServico.torneios()) {
            if (t.estado.ativo() && t.ehAnfitriao(p) && (r == null || t.id > r.id)) {
                r = t;
            }
        }
        return r;
    }

    private static void interesse(UUID u, int id, long agora) {
        // Interest lasts listaInteresseSegundos. With 300, a panel asked for at time T stays
        // followed until T + 300000 ms.
        PAINEIS.put(u, new Interesse(id, agora + geral().listaInteresseSegundos * 1000L));
        PAINEL_ULTIMO.put(u, agora);
    }

    // ===== quem pode criar =====

    /** Chave de erro do porquê alguém não pode criar; "" se pode. */
    public static String podeCriar(ServerPlayer p, long agora) {
        // Convenience form for callers that only need the refusal key.
        return podeCriarDetalhe(p, agora).chave();
    }

    /**
     * Checks run in a fixed order and the first failure is returned, so it decides which reason
     * the player sees: suspension, permission, sagas, missions, play time, then limits.
     */
    public static ComunidadeRegras.Recusa podeCriarDetalhe(ServerPlayer p, long agora) {
        ConfigComunidade c = config();
        if (p == null || !TorneioServico.pronto() || !c.ativo() || !geral().ativo) {
            return ComunidadeRegras.Recusa.de("torneio.comunidade.recusa.desligado", 0L);
        }
        // The time zone is passed so suspensions can be judged on the configured zone's clock.
        ComunidadeRegras.Recusa b = ComunidadeRegras.bloqueio(anfitrioes, p.m_20148_(), agora, geral().zona());
        if (!b.ok()) {
            return b;
        }
        if (!ChampionsPermissoes.exigido(p, c.criar().permissao())) {
            return ComunidadeRegras.Recusa.de("torneio.comunidade.recusa.permissao", 0L);
        }
        for (String saga : c.criar().sagas()) {
            if (!TorneioTravas.sagaCompleta(p, saga)) {
                // The refusal shows the saga's display name, not its id, when the registry has
                // one.
                return ComunidadeRegras.Recusa.de("torneio.comunidade.recusa.saga", 0L, nomeSaga(saga));
            }
        }
        for (String m : c.criar().missoes()) {
            if (!missaoCompleta(p, m)) {
                return ComunidadeRegras.Recusa.de("torneio.comunidade.recusa.missao", 0L, m);
            }
        }
        // For a 120-minute minimum and 90 minutes played, falta is 30 and the refusal reports 30.
        // Zero or less passes.
        long falta = c.criar().tempoMinimoDeJogoMinutos() - TorneioTravas.minutosDeJogo(p);
        if (falta > 0) {
            return ComunidadeRegras.Recusa.de("torneio.comunidade.recusa.tempo_de_jogo", 0L, falta);
        }
        // The last check covers active counts and the host's history in the registry. Its Recusa
        // is returned as is, including any time when creation frees up.
        return ComunidadeRegras.limites(c, anfitrioes, p.m_20148_(), TorneioServico.torneios(), agora);
    }

    /** Nome da saga no registro de missões, ou o id se não achar. */
    static String nomeSaga(String id) {
        // Falls back to the raw id for a missing saga, a blank name, or any failure in the quest
        // registry.
        try {
            Saga s = QuestRegistry.getSaga(id);
            return s == null || s.getName() == null || s.getName().isBlank() ? id : s.getName();
        } catch (RuntimeException | LinkageError e) {
            return id;
        }
    }

    /** Missão concluída conforme o módulo de missões; se ele falhar, conta como não concluída. */
    static boolean missaoCompleta(ServerPlayer p, String id) {
        // Any failure or missing module counts as not completed. While missions are configured,
        // creation then stays refused.
        try {
            return ChampionsMissionApi.isCompleteByName(p.m_36316_().getName(), id);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Se o jogador pode jogar um torneio da comunidade. "" se pode. */
    public static String podeJogar(ServerPlayer p, Torneio t) {
        // Non-community tournaments are not restricted here, so "" lets the caller carry on.
        if (p == null || t == null || !t.comunidade()) {
            return "";
        }
        // The host's IP hash is compared only while the host is online; otherwise an empty hash is
        // passed.
        ServerPlayer host = t.anfitriaoUuid == null ? null : TorneioServico.jogadorOnline(t.anfitriaoUuid);
        return ComunidadeRegras.podeJogar(config(), t, p.m_20148_(), TorneioServico.hashIp(p),
                host == null ? "" : TorneioServico.hashIp(host));
    }

    /**
     * True only for the host recorded on the tournament; staff rights are checked separately.
     */
    public static boolean anfitriao(ServerPlayer p, Torneio t) {
        return p != null && t != null && t.ehAnfitriao(p.m_20148_());
    }

    /**
     * Staff means the configured permission node or the configured operator level, as judged by
     * ChampionsPermissoes.
     */
    public static boolean staff(ServerPlayer p) {
        ConfigComunidade.Staff s = config().staff();
        return ChampionsPermissoes.staff(p, s.permissao(), s.nivelOp());
    }

    /**
     * Command-side twin of the player check, using the same config values.
     */
    public static boolean staff(CommandSourceStack s) {
        ConfigComunidade.Staff c = config().staff();
        return ChampionsPermissoes.staff(s, c.permissao(), c.nivelOp());
    }

    // ===== as ações =====

    /** O anfitrião cancelando o próprio torneio: fica registrado e conta para a espera ao recriar. */
    public static String cancelarPeloAnfitriao(ServerPlayer p, int torneioId, long agora) {
        // Without a player there is no host to match, so the call is refused as "not host".
        if (p == null) {
            return "torneio.comunidade.recusa.nao_anfitriao";
        }
        ConfigComunidade c = config();
        Torneio t = TorneioServico.torneio(torneioId);
        // ComunidadeRegras decides whether this host may cancel now; its refusal key is returned
        // unchanged.
        String r = ComunidadeRegras.podeCancelarAnfitriao(c, t, p.m_20148_());
        if (!r.isEmpty()) {
            return r;
        }
        // The log entry is written before cancelling, so the tournament's record names the host
        // who cancelled it.
        t.registrar(agora, "cancelado pelo anfitrião " + p.m_36316_().getName());
        TorneioServico.cancelar(t, "anfitriao", agora);
        // Recording the cancellation makes the configured cooldown apply before this host may
        // create again.
        anfitrioes.registrarCancelamento(p.m_20148_(), p.m_36316_().getName(), agora);
        anfitrioesSujo = true;
        // The message key is chosen from the wait in minutes, and the wait is also shown as an
        // argument.
        int espera = ComunidadeRegras.esperaCancelar(c, false);
        TorneioTextos.para(p, Component.m_237110_(ComunidadeRegras.chaveCancelado(espera), t.nome, espera));
        return "";
    }

    /** A staff encerrando um torneio da comunidade, com motivo opcional. */
    public static String cancelarPelaStaff(int torneioId, String motivo, String quem, long agora) {
        // Staff cancellation bypasses host ownership. podeCancelarStaff checks only the tournament
        // itself.
        Torneio t = TorneioServico.torneio(torneioId);
        String r = ComunidadeRegras.podeCancelarStaff(t);
        if (!r.isEmpty()) {
            return r;
        }
        // The reason is cleaned and cut to 120 characters before it reaches the log or players.
        String texto = ComunidadeRegras.limparTexto(motivo, 120);
        // A missing or blank actor name is logged as "console".
        t.registrar(agora, "encerrado pela staff (" + (quem == null || quem.isBlank() ? "console" : quem)
                + ")" + (texto.isEmpty() ? "" : ": " + texto));
        // Sem motivo escrito, usa o texto padrão da staff.
        Component porque = texto.isEmpty() ? Component.m_237115_("torneio.motivo.staff")
                : Component.m_237113_(texto);
        // The reason travels as a literal text component when given, otherwise as the standard
        // staff translation key.
        TorneioServico.cancelar(t, "staff", porque, agora);
        return "";
    }

    /** O "divulgar" do anfitrião: põe o torneio na fila dos anúncios globais. */
    public static String divulgar(ServerPlayer p, int torneioId, long agora) {
        // Key-only form of divulgarDetalhe for command callers.
        return divulgarDetalhe(p, torneioId, agora).chave();
    }

    /**
     * A null player passes a null uuid, so podeDivulgar decides the outcome for a call without a
     * host.
     */
    private static ComunidadeRegras.Recusa divulgarDetalhe(ServerPlayer p, int torneioId, long agora) {
        Torneio t = TorneioServico.torneio(torneioId);
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeDivulgar(config(), t,
                p == null ? null : p.m_20148_(), t != null && FILA.contem(t.id), agora);
        if (!r.ok()) {
            return r;
        }
        t.registrar(agora, "o anfitrião pediu para divulgar (na fila dos anúncios)");
        // Queued as a divulgation entry. podeDivulgar already refused tournaments in the queue, so
        // one tournament never holds two entries through this path.
        FILA.por(t.id, true);
        TorneioServico.marcarSujo(t, false);
        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.divulgado", t.nome));
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /**
     * The pause length comes from the argument through minutosDePausa, which applies different
     * bounds for staff and hosts.
     */
    static ComunidadeRegras.Recusa pausar(ServerPlayer p, int id, String arg, long agora) {
        Torneio t = TorneioServico.torneio(id);
        boolean st = staff(p);
        ConfigComunidade c = config();
        ComunidadeRegras.Recusa r = ComunidadeRegras.podePausar(c, t, p.m_20148_(), st, agora);
        if (!r.ok()) {
            return r;
        }
        int min = ComunidadeRegras.minutosDePausa(c, arg, st);
        ComunidadeRegras.pausar(t, min, st, p.m_36316_().getName(), agora);
        // The enrolled players and the host are told, but not the one who paused, who gets their
        // own confirmation below.
        paraInscritos(t, Component.m_237110_("torneio.aviso.pausa_anfitriao", t.nome, min), p);
        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.pausado", min));
        TorneioServico.marcarSujo(t, true);
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /**
     * podeRetomar decides whether this caller may end the pause. Staff may also resume.
     */
    static ComunidadeRegras.Recusa retomar(ServerPlayer p, int id, long agora) {
        Torneio t = TorneioServico.torneio(id);
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeRetomar(t, p.m_20148_(), staff(p), agora);
        if (!r.ok()) {
            return r;
        }
        // Ends the pause early with the caller's name; tique handles pauses that simply expire.
        ComunidadeRegras.retomar(t, p.m_36316_().getName(), agora);
        paraInscritos(t, Component.m_237110_("torneio.aviso.pausa_fim", t.nome), p);
        TorneioTextos.para(p, Component.m_237115_("torneio.comunidade.ok.retomado"));
        TorneioServico.marcarSujo(t, true);
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /**
     * The argument carries both the target and the reason, split by lerExpulsao.
     */
    static ComunidadeRegras.Recusa expulsar(ServerPlayer p, int id, String arg, long agora) {
        Torneio t = TorneioServico.torneio(id);
        boolean st = staff(p);
        ComunidadeRegras.Expulsao e = ComunidadeRegras.lerExpulsao(arg);
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeExpulsar(config(), t, p.m_20148_(), st, e.alvo(), e.motivo());
        if (!r.ok()) {
            return r;
        }
        // The target's name is read before the expulsion, because aplicarExpulsao may remove the
        // entry.
        String nomeAlvo = t.inscrito(e.alvo()).nome;
        aplicarExpulsao(t, e.alvo(), e.motivo(), st, p.m_36316_().getName(), agora);
        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.expulso", nomeAlvo));
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /**
     * Aplica uma expulsão já permitida: avisa o expulso e os parceiros online e, com o torneio em curso,
     * tira de partida quem ainda estiver numa, pela desistência.
     */
    static void aplicarExpulsao(Torneio t, UUID alvo, String motivo, boolean staff, String quem, long agora) {
        // Whether the tournament is running is captured before ComunidadeRegras.expulsar changes
        // anything. It decides fees, message keys and match withdrawal below.
        boolean emCurso = t.estado.emCurso();
        // Read before the removal for the same reason; an unknown target gives an empty name
        // instead of an error.
        String nomeAlvo = t.inscrito(alvo) == null ? "" : t.inscrito(alvo).nome;
        // afetados holds the removed target and any partners removed with them. An empty list
        // means nothing was removed.
        List<UUID> afetados = ComunidadeRegras.expulsar(t, alvo, motivo, staff, quem, agora);
        // Antes do início, a saída passa pelas taxas do torneio.
        if (!emCurso && !afetados.isEmpty()) {
            // Staff removals and host expulsions are recorded as different pot exits, so
            // TorneioTaxas can treat their fees differently.
            TorneioTaxas.sair(t, alvo, staff ? Pote.Saida.REMOVIDO_ANTES : Pote.Saida.EXPULSO_ANTES, agora);
        }
        // Only online players are notified or withdrawn; offline ones are skipped.
        for (UUID u : afetados) {
            ServerPlayer x = TorneioServico.jogadorOnline(u);
            if (x == null) {
                continue;
            }
            if (u.equals(alvo)) {
                TorneioTextos.para(x, Component.m_237110_("torneio.aviso.expulso", t.nome, motivo));
            } else {
                // Partners get a disqualified or an expelled message depending on whether the
                // tournament had started.
                TorneioTextos.para(x, Component.m_237110_(emCurso
                        ? "torneio.aviso.parceiro_desclassificado" : "torneio.aviso.parceiro_expulso", nomeAlvo, t.nome));
            }
            // Em curso, quem está numa partida sai dela pela desistência de sempre.
            try {
                // A player still in a match is withdrawn by handing PartidaServico the same action
                // object a client would send for this tournament.
                if (emCurso && PartidaServico.partidaDe(u).isPresent()) {
                    PartidaServico.receberAcao(x, new TorneioAcaoC2S((byte) 6, t.id, ""));
                }
            } catch (RuntimeException | LinkageError falha) {
                // A failure is logged for that player only, and the loop continues with the
                // others.
                LOG.error("[Torneios] #{}: desistência do expulso falhou", t.id, falha);
            }
        }
        // Locks are recalculated because the set of participants changed.
        TorneioServico.recalcularTravasAgora();
        TorneioServico.marcarSujo(t, true);
    }

    /**
     * A null, non-numeric or badly formed argument becomes 0 minutes: "15" gives 15, "abc" gives
     * 0. podeAdiar then judges the value.
     */
    static ComunidadeRegras.Recusa adiar(ServerPlayer p, int id, String arg, long agora) {
        Torneio t = TorneioServico.torneio(id);
        boolean st = staff(p);
        int min;
        try {
            min = Integer.parseInt(arg == null ? "" : arg.trim());
        } catch (NumberFormatException ruim) {
            min = 0;
        }
        // Official start times are passed so a postponement cannot be moved next to an official
        // tournament.
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeAdiar(config(), t, p.m_20148_(), st, min, iniciosOficiais(agora));
        if (!r.ok()) {
            return r;
        }
        ComunidadeRegras.adiar(t, min, st, p.m_36316_().getName(), agora);
        ZoneId z = geral().zona();
        // Day and hour are read after adiar has updated inicioMs, so players see the new start.
        paraInscritos(t, Component.m_237110_("torneio.aviso.adiado", t.nome,
                TorneioTextos.dia(t.inicioMs, z), TorneioTextos.hora(t.inicioMs, z)), p);
        TorneioTextos.para(p, Component.m_237110_("torneio.comunidade.ok.adiado", TorneioTextos.hora(t.inicioMs, z)));
        TorneioServico.recalcularTravasAgora();
        TorneioServico.marcarSujo(t, false);
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /**
     * podeAvisar checks the raw text against the blocked names, along with rights and timing.
     */
    static ComunidadeRegras.Recusa avisar(ServerPlayer p, int id, String arg, long agora) {
        Torneio t = TorneioServico.torneio(id);
        boolean st = staff(p);
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeAvisar(config(), t, p.m_20148_(), st,
                arg, TorneioDados.retrato().nomesBloqueados(), agora);
        if (!r.ok()) {
            return r;
        }
        // The stored and broadcast text is cleaned and limited to 120 characters.
        String texto = ComunidadeRegras.limparTexto(arg, 120);
        String quem = p.m_36316_().getName();
        ComunidadeRegras.avisou(t, texto, st, quem, agora);
        // No one is excluded, so a sender who is enrolled or is the host also sees the message, as
        // well as the confirmation.
        paraInscritos(t, Component.m_237110_("torneio.aviso.recado",
                quem, t.nome, Component.m_237113_(texto)), null);
        TorneioTextos.para(p, Component.m_237115_("torneio.comunidade.ok.recado"));
        TorneioServico.marcarSujo(t, false);
        return ComunidadeRegras.Recusa.NENHUMA;
    }

    /** Manda a mensagem aos inscritos reais online e ao anfitrião, menos a {@code menos}. */
    private static void paraInscritos(Torneio t, Component c, ServerPlayer menos) {
        // vistos stops a player listed in several entries from getting the message twice. It also
        // keeps an enrolled host from receiving it again in the host step.
        Set<UUID> vistos = new HashSet<>();
        for (Inscricao i : t.inscritos) {
            // Fake entries have no real player and are skipped.
            if (i.falso || !vistos.add(i.uuid)) {
                continue;
            }
            ServerPlayer x = TorneioServico.jogadorOnline(i.uuid);
            if (x != null && x != menos) {
                TorneioTextos.para(x, c);
            }
        }
        // The host is told even when not enrolled, unless they were already reached in the loop.
        if (t.anfitriaoUuid != null && vistos.add(t.anfitriaoUuid)) {
            ServerPlayer h = TorneioServico.jogadorOnline(t.anfitriaoUuid);
            if (h != null && h != menos) {
                TorneioTextos.para(h, c);
            }
        }
    }

    // ===== gatilhos =====

    /** O torneio mudou: os painéis abertos nele ficam pendentes de envio. */
    public static void mudou(Torneio t) {
        // Returns early when nobody watches any panel, since tournaments change often.
        if (t == null || PAINEIS.isEmpty()) {
            return;
        }
        // Only marks players as pending; tique sends the panels under its rate limit.
        for (Map.Entry<UUID, Interesse> e : PAINEIS.entrySet()) {
            if (e.getValue().torneioId() == t.id) {
                PAINEL_PENDENTE.add(e.getKey());
            }
        }
    }

    /** Torneio cancelado: sai da fila de anúncios e, se configurado, chama o comando de cancelamento. */
    public static void cancelado(Torneio t, String motivo) {
        // Official tournaments are ignored, because only community ones are queued or have the
        // hook.
        if (t == null || !t.comunidade()) {
            return;
        }
        // Removed from the queue first, so a cancelled tournament is never announced.
        FILA.remover(t.id);
        ConfigComunidade.Premios pr = config().premios();
        // Runs only when the hook is on and a cancel command is configured.
        if (pr.ganchoSkript() && !pr.comandoCancelado().isBlank()) {
            MinecraftServer s = TorneioServico.servidor();
            // Placeholders are filled from the tournament and the cancel reason.
            String cmd = ComunidadePremios.aplicar(pr.comandoCancelado(), ComunidadePremios.marcadores(t, motivo));
            if (TorneioPremios.comandoExiste(s, cmd)) {
                TorneioPremios.console(s, cmd);
            } else {
                // A missing command is warned about once per command root, not on every
                // cancellation.
                avisarUmaVez("cancelado:" + raiz(cmd), "o comando '" + raiz(cmd)
                        + "' do comunidade.json premios.comandoCancelado não existe (o Skript 77 está carregado?)");
            }
        }
    }

    /**
     * Torneio concluído: com o gancho do Skript ligado, manda os comandos de início, de cada colocação e de
     * fim; se nenhum deles existe, só avisa uma vez no log.
     */
    public static void finalizado(Torneio t, long agora) {
        // Applies only to community tournaments, and only with the hook on.
        if (t == null || !t.comunidade()) {
            return;
        }
        ConfigComunidade.Premios pr = config().premios();
        if (!pr.ganchoSkript()) {
            return;
        }
        MinecraftServer s = TorneioServico.servidor();
        // Placeholders are built with an empty reason, as this is a normal finish.
        Map<String, String> m = ComunidadePremios.marcadores(t, "");
        String ini = ComunidadePremios.aplicar(pr.comandoInicio(), m);
        String fim = ComunidadePremios.aplicar(pr.comandoFim(), m);
        // Sending goes ahead if any one of the three commands exists. The placement template is
        // checked before placeholders are filled, because each placement fills its own.
        boolean existe = TorneioPremios.comandoExiste(s, ini)
                || TorneioPremios.comandoExiste(s, pr.comandoColocacao())
                || TorneioPremios.comandoExiste(s, fim);
        if (!existe) {
            // The warning key is fixed, so only the first tournament affected is named in the log.
            avisarUmaVez("fim", "os comandos de premios do comunidade.json não existem (o Skript 77 está "
                    + "carregado?): o fim do #" + t.id + " não foi para o Skript");
            return;
        }
        if (!ini.isBlank()) {
            TorneioPremios.console(s, ini);
        }
        List<ComunidadePremios.Linha> linhas = ComunidadePremios.colocacoes(
                t, pr.comandoColocacao(), t.lugares());
        // Placement commands go through TorneioPremios as pending deliveries built by
        // ComunidadePremios.pendentes.
        TorneioPremios.entregarComandos(s, ComunidadePremios.pendentes(t, linhas, agora), agora);
        if (!fim.isBlank()) {
            TorneioPremios.console(s, fim);
        }
        // Records how many placement lines were produced and which package was used.
        t.registrar(agora, "fim enviado ao Skript (" + linhas.size() + " colocação(ões), pacote "
                + (t.pacote.isEmpty() ? "nenhum" : t.pacote) + ")");
    }

    /**
     * O título opcional do campeão: cada membro real da equipe campeã recebe; devolve o título se alguém
     * o levou, senão "".
     */
    public static String concederTitulo(Torneio t, UUID campeao) {
        // An empty title from the rules, or no champion, grants nothing.
        String titulo = ComunidadeRegras.tituloDoCampeao(config(), t);
        if (titulo.isEmpty() || campeao == null) {
            return "";
        }
        boolean algum = false;
        // Each member of the champion's team is handled separately; fake or unknown entries are
        // skipped.
        for (UUID m : t.membros(campeao)) {
            Inscricao i = t.inscrito(m);
            if (i == null || i.falso) {
                continue;
            }
            try {
                if (ChampionsTitulosApi.conceder(m, i.nome, titulo, t.nome)) {
                    algum = true;
                } else {
                    // When the titles API declines, the title is taken as missing from the
                    // catalogue and warned about once per title.
                    avisarUmaVez("titulo:" + titulo, "o título '" + titulo + "' do comunidade.json "
                            + "fim.titulo não existe no catálogo de títulos");
                }
            } catch (RuntimeException | LinkageError falha) {
                // A failure for one member is logged and the loop goes on with the others.
                LOG.error("[Torneios] #{}: título da comunidade falhou", t.id, falha);
            }
        }
        // Returns the title if at least one member received it, so callers can announce it.
        return algum ? titulo : "";
    }

    // ===== ciclo de vida e tique =====

    public static void iniciarServidor(MinecraftServer s) {
        // In-memory state from a previous run is dropped, including the set of one-time warnings.
        FILA.limpar();
        PAINEIS.clear();
        PAINEL_PENDENTE.clear();
        PAINEL_ULTIMO.clear();
        AVISADOS.clear();
        // Without a files backend an empty registry is used. Saving then does nothing, because
        // salvarAnfitrioes needs the same backend.
        anfitrioes = TorneioServico.arquivos() == null ? new Anfitrioes() : TorneioServico.arquivos().lerAnfitrioes();
        anfitrioesSujo = false;
        // O módulo de arenas consulta os usos e avisa quando uma arena é retirada.
        try {
            // Lets the arenas module ask which tournaments use a model and call back when an arena
            // is retired.
            ChampionsArenasApi.registrarUso("torneio", ComunidadeServico::usosDe);
            ArenasComunidadeServico.ouvinteDespublicada = ComunidadeServico::arenaRetirada;
        } catch (RuntimeException | LinkageError semArenas) {
            // Without the arenas module the service still starts; only arena use and retirement
            // are lost.
            LOG.warn("[Torneios] não consegui me registrar no módulo de arenas (uso/retirada): {}",
                    semArenas.toString());
        }
        ConfigComunidade c = config();
        for (Torneio t : TorneioServico.torneios()) {
            // Aberto mas ainda não anunciado: volta para a fila.
            if (t.comunidade() && t.estado == EstadoTorneio.INSCRICOES
                    && !t.avisos.contains("abertas") && c.anuncios().abertura()) {
                FILA.por(t.id, false);
            }
        }
    }

    /** Salva os anfitriões e limpa as filas em memória. */
    public static void parar() {
        // The host registry is saved before the queues are cleared.
        salvarAnfitrioes();
        FILA.limpar();
        PAINEIS.clear();
        PAINEL_PENDENTE.clear();
        PAINEL_ULTIMO.clear();
    }

    /** Um jogador saiu do servidor: larga o interesse pelo painel. */
    public static void sair(UUID u) {
        // Drops every panel entry for a player who left, so tique does not look them up later.
        PAINEIS.remove(u);
        PAINEL_PENDENTE.remove(u);
        PAINEL_ULTIMO.remove(u);
    }

    /** Os torneios ativos que usam a arena {@code modeloId}. */
    static List<String> usosDe(String modeloId) {
        // Each line reads "#id name" for an active tournament whose arena list contains the model.
        List<String> r = new ArrayList<>();
        for (Torneio t : TorneioServico.torneios()) {
            if (t.estado.ativo() && t.arenas.contains(modeloId)) {
                r.add("#" + t.id + " " + t.nome);
            }
        }
        return r;
    }

    /**
     * Uma arena foi retirada pela staff: um torneio oficial com mais de uma arena só a tira do rodízio;
     * os demais torneios ativos que a usam são cancelados.
     */
    static void arenaRetirada(String modeloId, String motivo) {
        // Walks a copy of the tournament list, so cancelling inside the loop cannot disturb the
        // iteration.
        long agora = TorneioServico.agora();
        for (Torneio t : new ArrayList<>(TorneioServico.torneios())) {
            if (!t.estado.ativo() || !t.arenas.contains(modeloId)) {
                continue;
            }
            // An official tournament with [a, b] that loses a keeps [b] and goes on. A community
            // tournament, or an official one whose only arena is a, is cancelled.
            if (!t.comunidade() && t.arenas.size() > 1) {
                t.arenas.remove(modeloId);
                t.registrar(agora, "a arena " + modeloId + " foi retirada pela staff: sai do rodízio");
                TorneioServico.marcarSujo(t, false);
            } else {
                t.registrar(agora, "a arena " + modeloId + " foi retirada pela staff"
                        + (motivo == null || motivo.isBlank() ? "" : " (" + motivo + ")"));
                TorneioServico.cancelar(t, "arena_retirada", agora);
            }
        }
    }

    /** Tique do serviço: fila de anúncios, fim das pausas, envio dos painéis e poda periódica. */
    public static void tique(long agora) {
        // Nothing runs until the tournament service is ready.
        if (!TorneioServico.pronto()) {
            return;
        }
        ConfigComunidade c = config();
        MinecraftServer s = TorneioServico.servidor();
        // 1) um anúncio global por vez, com o intervalo entre eles.
        FilaGlobal.Item item = FILA.tirar(agora, c.anuncios().intervaloGlobalMinutos() * 60000L,
                id -> {
                    Torneio t1 = TorneioServico.torneio(id);
                    return t1 != null && t1.estado == EstadoTorneio.INSCRICOES;
                });
        if (item != null) {
            // anunciar does nothing if the tournament disappeared between the check and the
            // lookup.
            anunciar(s, TorneioServico.torneio(item.torneioId()), item.divulgacao(), agora);
        }
        // 2) pausa que chegou ao fim volta sozinha.
        for (Torneio t : TorneioServico.torneios()) {
            // A pause whose end time has passed is ended without an actor name, and everyone is
            // told, since no one is excluded.
            if (t.comunidade() && t.pausaAteMs > 0 && agora >= t.pausaAteMs) {
                ComunidadeRegras.retomar(t, null, agora);
                paraInscritos(t, Component.m_237110_("torneio.aviso.pausa_fim", t.nome), null);
                TorneioServico.marcarSujo(t, true);
            }
        }
        // 3) painéis abertos: quem teve mudança recebe o painel (no máximo 1/s) e quem saiu ou expirou cai fora.
        if (!PAINEL_PENDENTE.isEmpty()) {
            Iterator<UUID> it = PAINEL_PENDENTE.iterator();
            while (it.hasNext()) {
                UUID u = it.next();
                Interesse in = PAINEIS.get(u);
                ServerPlayer p = TorneioServico.jogadorOnline(u);
                if (in == null || in.ateMs() < agora || p == null) {
                    it.remove();
                    continue;
                }
                // If the last panel went at 10000 and it is now 10400, the player stays pending;
                // from 11000 on the panel is sent.
                if (agora - PAINEL_ULTIMO.getOrDefault(u, 0L) < 1000L) {
                    continue; // segue pendente; sai num tique seguinte
                }
                it.remove();
                PAINEL_ULTIMO.put(u, agora);
                // The panel is rebuilt at send time. If access was lost, painel returns null and
                // nothing is sent, but the pending entry is already gone.
                PainelAnfitriao v = painel(p, in.torneioId(), agora);
                if (v != null) {
                    enviarPainel(p, v);
                }
            }
        }
        // 4) poda: interesses vencidos e registro dos anfitriões.
        if (agora >= proximaPodaMs) {
            // Pruning runs at most once every 60 seconds.
            proximaPodaMs = agora + 60_000L;
            PAINEIS.values().removeIf(i -> i.ateMs() < agora);
            // The registry keeps history for at least the cancel cooldown, never less than one
            // minute. A cooldown of 0 gives a 60000 ms window.
            if (anfitrioes.podar(agora, Math.max(c.criar().cooldownCancelamentoMinutos(), 1) * 60_000L)) {
                anfitrioesSujo = true;
            }
        }
        // Called every tick, but it writes only when the dirty flag is set.
        salvarAnfitrioes();
    }

    /** O anúncio global (abertura ou divulgação) com o botão de inscrever. */
    private static void anunciar(MinecraftServer s, Torneio t, boolean divulgacao, long agora) {
        if (s == null || t == null) {
            return;
        }
        ZoneId z = geral().zona();
        // A divulgation message also shows the sign-up count and slots; an opening message shows
        // only the host and start time.
        MutableComponent linha = divulgacao
                ? Component.m_237110_("torneio.anuncio.comunidade_divulgar", t.nome, t.anfitriao,
                t.inscritos.size(), t.vagas, TorneioTextos.dia(t.inicioMs, z), TorneioTextos.hora(t.inicioMs, z))
                : Component.m_237110_("torneio.anuncio.comunidade_abertas", t.nome, t.anfitriao,
                TorneioTextos.dia(t.inicioMs, z), TorneioTextos.hora(t.inicioMs, z));
        // A join button running "/torneio inscrever <id>" is attached to the broadcast.
        TorneioTextos.global(s, linha.m_7220_(TorneioTextos.botao("torneio.chat.inscrever", "/torneio inscrever " + t.id)));
        // ComunidadeRegras records the announcement on the tournament, which is what divulgation
        // limits rely on.
        ComunidadeRegras.anunciado(t, divulgacao, agora);
        TorneioServico.marcarSujo(t, false);
    }

    private static void salvarAnfitrioes() {
        // The flag is cleared before writing, so a change made during the write marks the registry
        // dirty again.
        if (anfitrioesSujo && TorneioServico.arquivos() != null) {
            anfitrioesSujo = false;
            TorneioServico.arquivos().salvarAnfitrioes(anfitrioes);
        }
    }

    // ===== o que o assistente pede para desenhar =====

    /** Bases oferecidas, arenas (da comunidade e oficiais permitidas) e habilidades baníveis. */
    record Ofertas(List<BaseComunidade> bases, Map<String, BaseComunidade> basesPorId,
                   List<ArenaOpcao> arenas, Map<String, ArenaOpcao> arenasPorId,
                   List<HabilidadeOpcao> habilidades) {
    }

    /**
     * Builds everything the wizard offers. The id maps let the validator look up choices by id,
     * and the LinkedHashMaps keep config order.
     */
    static Ofertas ofertas(ConfigComunidade c) {
        TorneioDados.Retrato r = TorneioDados.retrato();
        List<BaseComunidade> bases = new ArrayList<>();
        Map<String, BaseComunidade> porId = new LinkedHashMap<>();
        for (String id : c.bases()) {
            PresetDef p = r.preset(id);
            // Unknown preset ids and repeats of the same preset are skipped.
            if (p != null && !porId.containsKey(p.id())) {
                BaseComunidade b = ComunidadeRegras.base(p, c.regras().fixas());
                bases.add(b);
                porId.put(p.id(), b);
            }
        }
        List<ArenaOpcao> arenas = new ArrayList<>();
        Map<String, ArenaOpcao> arenasPorId = new LinkedHashMap<>();
        try {
            // Public community arenas are added before the allowed official ones. They come first
            // for the 96-arena cap and for duplicate ids.
            if (c.arenas().comunidade()) {
                for (ModeloResumo m : ArenasComunidadeServico.publicas()) {
                    juntarArena(m, false, arenas, arenasPorId);
                }
            }
            for (String id : c.arenas().oficiaisPermitidas()) {
                Optional<ModeloResumo> m = ChampionsArenasApi.modelo(id);
                // An official arena is offered only when its model exists and is approved.
                if (m.isPresent() && m.get().aprovado()) {
                    juntarArena(m.get(), true, arenas, arenasPorId);
                }
            }
        } catch (RuntimeException | LinkageError semArenas) {
            // If listing arenas fails, bases and abilities are still returned, with fewer or no
            // arenas, and the failure is logged once.
            avisarUmaVez("arenas", "não consegui listar as arenas para o assistente: " + semArenas);
        }
        return new Ofertas(bases, porId, arenas, arenasPorId,
                ComunidadeRegras.habilidadesBaniveis(RegrasCatalogo.habilidades(), c.regras()));
    }

    /**
     * Repeated ids and anything past 96 arenas are ignored.
     */
    private static void juntarArena(ModeloResumo m, boolean oficial, List<ArenaOpcao> l, Map<String, ArenaOpcao> porId) {
        if (m == null || porId.containsKey(m.id()) || l.size() >= 96) {
            return;
        }
        // A model with no support entry is passed to ComunidadeRegras.arena as null.
        ArenaSuporte s = ChampionsArenasApi.suporte(m.id()).orElse(null);
        ArenaOpcao a = ComunidadeRegras.arena(m, s, oficial);
        l.add(a);
        porId.put(a.id(), a);
    }

    /** O contexto do validador: ofertas, regras conhecidas, nomes em uso, horários oficiais e nomes bloqueados. */
    static ComunidadeValidacao.Contexto contexto(Ofertas o, long agora) {
        // Names of active tournaments are normalized, so the validator compares new names in the
        // same normalized form.
        Set<String> nomes = new HashSet<>();
        for (Torneio t : TorneioServico.torneios()) {
            if (t.estado.ativo()) {
                nomes.add(NomeFiltro.normalizar(t.nome));
            }
        }
        return new ComunidadeValidacao.Contexto(agora, o.arenasPorId(), o.basesPorId(),
                RegrasCatalogo.ids(), nomes, iniciosOficiais(agora),
                TorneioDados.retrato().nomesBloqueados());
    }

    /** Horários oficiais: os torneios oficiais ativos e a próxima ocorrência de cada horário da agenda. */
    static Map<String, Long> iniciosOficiais(long agora) {
        // Active official tournaments are added first, keyed by name.
        Map<String, Long> m = new LinkedHashMap<>();
        for (Torneio t : TorneioServico.torneios()) {
            if (!t.comunidade() && t.estado.ativo()) {
                m.put(t.nome, t.inicioMs);
            }
        }
        try {
            TorneioDados.Retrato r = TorneioDados.retrato();
            if (r.geral().ativo && r.agenda().ativa) {
                ZonedDateTime z = Instant.ofEpochMilli(agora).atZone(r.geral().zona());
                for (Agenda.Horario h : r.agenda().horarios) {
                    if (!h.ativo()) {
                        continue;
                    }
                    long ms = Agenda.proximaOcorrencia(h, z).toInstant().toEpochMilli();
                    // putIfAbsent lets an active tournament keep its time over an agenda slot with
                    // the same name. A slot with no name is keyed by its id.
                    m.putIfAbsent(h.nome() == null || h.nome().isBlank() ? h.id() : h.nome(), ms);
                }
            }
        } catch (RuntimeException ignorado) {
            // agenda indisponível: ficam só os torneios.
        }
        return m;
    }

    // ===== comandos / staff =====

    /** Linhas da listagem dos torneios da comunidade para a staff. */
    public static List<String> lista(long agora) {
        // One line per community tournament in any state, then a summary line with the active
        // count against the limit and the queue size.
        List<String> l = new ArrayList<>();
        ZoneId z = geral().zona();
        for (Torneio t : TorneioServico.torneios()) {
            if (!t.comunidade()) {
                continue;
            }
            l.add("#" + t.id + " «" + t.nome + "» de " + t.anfitriao + " · " + t.estado
                    + (t.pausadoPeloAnfitriao(agora) ? " (pausa do anfitrião)" : "")
                    + " · " + Torneio.nomeFormato(t.formato) + " · " + t.inscritos.size() + "/" + t.vagas
                    + " · início " + TorneioTextos.data(t.inicioMs, z) + " " + TorneioTextos.hora(t.inicioMs, z)
                    + " · regras " + t.regras.codigo() + (t.pacote.isEmpty() ? "" : " · pacote " + t.pacote));
        }
        l.add("ativos: " + ComunidadeRegras.ativos(TorneioServico.torneios()) + "/"
                + config().criar().maxAtivos() + " · anúncios na fila: " + FILA.tamanho());
        return l;
    }

    /**
     * A staff tirando alguém de um torneio da comunidade pelo nome, respeitando as travas da expulsão.
     * "" se deu certo, o recado se não.
     */
    public static String remover(Torneio t, String nome, String motivo, String quem) {
        // Only community tournaments can be handled by this command path.
        if (t == null || !t.comunidade()) {
            return "não é um torneio da comunidade";
        }
        Inscricao i = null;
        for (Inscricao x : t.inscritos) {
            // Name matching ignores case and surrounding spaces. The loop does not stop at a
            // match, so the last matching entry is chosen.
            if (x.nome.equalsIgnoreCase(nome == null ? "" : nome.trim())) {
                i = x;
            }
        }
        if (i == null) {
            return nome + " não está inscrito";
        }
        String m = ComunidadeRegras.limparTexto(motivo, 120);
        // A blank reason becomes "staff", which the expulsion message and log then show.
        if (m.isEmpty()) {
            m = "staff";
        }
        // Checked as staff with no actor uuid, so the same expulsion rules apply as for a staff
        // member acting from the panel.
        ComunidadeRegras.Recusa r = ComunidadeRegras.podeExpulsar(config(), t, null, true, i.uuid, m);
        if (!r.ok()) {
            return "não dá para tirar " + i.nome + " agora (" + r.chave() + ")";
        }
        aplicarExpulsao(t, i.uuid, m, true, quem, TorneioServico.agora());
        return "";
    }

    /** O uuid de um nome de jogador: online no servidor ou, senão, do cache de perfis. */
    static UUID uuidDe(MinecraftServer s, String nome) {
        // A null or blank name gives null, which callers report as an unknown player.
        if (s == null || nome == null || nome.isBlank()) {
            return null;
        }
        // An online player is looked up first; otherwise the uuid comes from the cached game
        // profiles.
        ServerPlayer p = s.m_6846_().m_11255_(nome.trim());
        if (p != null) {
            return p.m_20148_();
        }
        try {
            GameProfileCache cache = s.m_129927_();
            return cache == null ? null
                    : cache.m_10996_(nome.trim()).map(GameProfile::getId).orElse(null);
        } catch (RuntimeException ignorado) {
            return null;
        }
    }

    /** Suspende um jogador de criar torneios por alguns dias. "" se foi, o recado se não. */
    public static String bloquear(MinecraftServer s, String nome, int dias, String motivo, String quem) {
        UUID u = uuidDe(s, nome);
        if (u == null) {
            return "não conheço o jogador " + nome;
        }
        long agora = TorneioServico.agora();
        // At least one day: 3 days ends the block at now + 259200000 ms, and 0 or less is treated
        // as 1.
        anfitrioes.bloquear(u, nome, agora + Math.max(1, dias) * 86_400_000L,
                ComunidadeRegras.limparTexto(motivo, 120), quem);
        anfitrioesSujo = true;
        // Staff changes to the registry are saved at once, not on the next tick.
        salvarAnfitrioes();
        return "";
    }

    /** Tira a suspensão de um anfitrião. */
    public static String desbloquear(MinecraftServer s, String nome) {
        UUID u = uuidDe(s, nome);
        if (u == null) {
            return "não conheço o jogador " + nome;
        }
        // The registry reports whether a suspension was actually removed.
        if (!anfitrioes.desbloquear(u, TorneioServico.agora())) {
            return nome + " não estava suspenso";
        }
        anfitrioesSujo = true;
        salvarAnfitrioes();
        return "";
    }

    /** Zera a espera e as criações recentes do anfitrião. */
    public static String liberar(MinecraftServer s, String nome) {
        UUID u = uuidDe(s, nome);
        if (u == null) {
            return "não conheço o jogador " + nome;
        }
        // Returns false when there was nothing to reset, and that is reported back to staff.
        if (!anfitrioes.liberar(u)) {
            return nome + " não tinha espera nem criações nas últimas 24 h";
        }
        anfitrioesSujo = true;
        salvarAnfitrioes();
        return "";
    }

    /** Cria até {@code n} torneios 1v1 de teste da comunidade, com anfitriões de teste. */
    public static String teste(int n, long agora) {
        ConfigComunidade c = config();
        // Test tournaments use the same offers and validation as players, starting from the first
        // offered base.
        Ofertas o = ofertas(c);
        if (o.bases().isEmpty()) {
            return "nenhuma base de regras (comunidade.json regras.bases)";
        }
        BaseComunidade b = o.bases().get(0);
        byte formato = 0;
        // Format code 0 must exist and be enabled in the community config.
        ConfigComunidade.Formato f = c.formato(formato);
        if (f == null || !f.ativo()) {
            return "o 1v1 está desligado para a comunidade";
        }
        ArenaOpcao arena = null;
        for (ArenaOpcao a : o.arenas()) {
            // The first offered arena that accepts "1v1" is used for every test tournament.
            if (a.aceita("1v1")) {
                arena = a;
                break;
            }
        }
        if (arena == null) {
            return "nenhuma arena oferecida aguenta 1v1 (aprove uma ou libere uma oficial)";
        }

        int criados = 0;
        String erro = "";
        // Stops after n creations, after 999 numbers, or once the active limit is reached.
        for (int k = 1; criados < n && k < 1000
                && ComunidadeRegras.ativos(TorneioServico.torneios()) < c.criar().maxAtivos(); k++) {
            // The host uuid is derived from the number k. A host that already runs an active
            // tournament is skipped, so repeated runs keep creating new numbers.
            UUID host = UUID.nameUUIDFromBytes(("dmz-comunidade-teste-" + k).getBytes(StandardCharsets.UTF_8));
            if (doAnfitriao(host) != null) {
                continue;
            }
            // Starts one minute past the minimum lead: a 10-minute minimum gives now + 11 minutes.
            // The start then moves in 30-minute steps, up to 48 times, while it is close to an
            // official start.
            long inicio = agora + (c.inicio().minimoMinutos() + 1) * 60_000L;
            for (int tentativa = 0; tentativa < 48
                    && ComunidadeRegras.oficialPerto(inicio, c.inicio().folgaOficialMinutos(),
                    iniciosOficiais(agora)) != null; tentativa++) {
                inicio += 30L * 60_000L;
            }
            // Slots are 8 clamped to the format's range: min 4 and max 16 give 8, min 4 and max 6
            // give 6, min 12 and max 16 give 12.
            int vagas = Math.max(f.vagasMin(), Math.min(8, f.vagasMax()));
            byte chave = Torneio.tipoChavePorNome(f.chaves().get(0));
            // Every other choice takes the first entry of its config list and the base's own rules
            // and ring-out setting.
            PedidoComunidade p = new PedidoComunidade("Teste da comunidade " + k, formato, chave, vagas,
                    f.minimoMin(), inicio, b.id(), b.regrasJson(),
                    c.partida().melhorDe().get(0), c.partida().melhorDeFinal().get(0),
                    c.partida().segundosRound().get(0), b.ringOut(), c.partida().curaEntreRounds().get(0),
                    false, arena.id());
            // Validated without a set of permitted packages, as the request names none.
            ComunidadeValidacao.Resultado r = ComunidadeValidacao.validar(p, c, contexto(o, agora));
            if (!r.ok()) {
                // The first blocking problem becomes the stop reason.
                for (Problema x : r.problemas()) {
                    if (x.bloqueia()) {
                        erro = x.chave() + " " + x.args();
                        break;
                    }
                }
                // A duplicate name only skips to the next number; any other blocking problem ends
                // the run.
                if (erro.contains("torneio.comunidade.recusa.nome_repetido")) {
                    continue; // nome já em uso: tenta o próximo número
                }
                break;
            }
            ConfigGeral g = geral();
            // Built like a real creation but with an empty IP hash and a host named "Anfitriao"
            // plus the number.
            Torneio t = ComunidadeRegras.montar(TorneioServico.novoId(), p, r, c,
                    TorneioDados.retrato().preset(b.id()), host, "Anfitriao" + k, "", agora, RND.nextLong(),
                    g.resetFinal, g.minimoGrupos, g.protecaoSorteio);
            t.registrar(agora, "torneio de TESTE da comunidade (anfitrião de teste)");
            TorneioServico.registrarComunidade(t, agora);
            criados++;
        }
        return criados + " torneio(s) de teste da comunidade criado(s)"
                + (erro.isEmpty() ? "" : "; parei em: " + erro)
                + " · ativos " + ComunidadeRegras.ativos(TorneioServico.torneios()) + "/" + c.criar().maxAtivos();
    }

    // ===== utilidades =====

    private static String nomeDe(int id) {
        // Falls back to "#id" when the tournament no longer exists.
        Torneio t = TorneioServico.torneio(id);
        return t == null ? "#" + id : t.nome;
    }

    /**
     * A null or empty key sends nothing; handlers use "" to mean success.
     */
    static void responder(ServerPlayer p, String chave) {
        if (p != null && chave != null && !chave.isEmpty()) {
            TorneioTextos.para(p, Component.m_237115_(chave));
        }
    }

    /** Recusa cujos argumentos podem ser outras chaves de tradução: essas são traduzidas. */
    static void responder(ServerPlayer p, ComunidadeRegras.Recusa r) {
        // An accepted Recusa sends nothing.
        if (p == null || r == null || r.ok()) {
            return;
        }
        Object[] args = new Object[r.args().size()];
        for (int i = 0; i < args.length; i++) {
            String a = r.args().get(i);
            // Arguments that look like translation keys are sent as translated components; other
            // arguments stay plain text.
            args[i] = ehChave(a) ? Component.m_237115_(a) : a;
        }
        TorneioTextos.para(p, Component.m_237110_(r.chave(), args));
    }

    /**
     * Needs a known prefix and only lowercase letters, digits, "_" and ".": "torneio.x_y" counts,
     * while "Torneio.X" and "torneio.a b" do not.
     */
    private static boolean ehChave(String a) {
        return a != null && (a.startsWith("dmz.") || a.startsWith("torneio.") || a.startsWith("regras.")
                || a.startsWith("technique."))
                && a.matches("[a-z0-9_.]+");
    }

    /** A primeira palavra de um comando, sem a barra. */
    private static String raiz(String cmd) {
        // "/premio dar x" gives "premio". A blank or null command gives "".
        String c = cmd == null ? "" : cmd.trim();
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        int i = c.indexOf(' ');
        return i < 0 ? c : c.substring(0, i);
    }

    /** Registra um aviso no log só uma vez por chave. */
    private static void avisarUmaVez(String chave, String msg) {
        // Each key warns once until iniciarServidor clears the set.
        if (AVISADOS.add(chave)) {
            LOG.warn("[Torneios] {}", msg);
        }
    }
}

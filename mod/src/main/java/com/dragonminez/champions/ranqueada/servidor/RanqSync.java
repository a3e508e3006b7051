/*
 * Builds JSON payloads about the ranked queue and sends them to one player on numbered byte
 * channels, wrapped in a RanqueadaS2C packet and sent through NetworkHandler, along with chat
 * notices behind a gold bracketed prefix. Channel 0 carries the full panorama or the light state,
 * 1 a leaderboard page, 2 the player's queue entry, 3 the match-found offer and its end, 4 a match
 * result or a voided match, 5 flee, decay and milestone cards, and 6 the disabled signal. The data
 * comes from RanqServico's shared rules, accounts, queue lists and global season values, plus
 * RanqMundo lookups. Every packet goes through enviar, which swallows send failures so the calling
 * game logic keeps running.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.Casamenteiro;
import com.dragonminez.champions.ranqueada.nucleo.ContaRanq;
import com.dragonminez.champions.ranqueada.nucleo.Diario;
import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.ranqueada.nucleo.Escada;
import com.dragonminez.champions.ranqueada.nucleo.Ids;
import com.dragonminez.champions.ranqueada.nucleo.Placar;
import com.dragonminez.champions.ranqueada.nucleo.Premiacao;
import com.dragonminez.champions.ranqueada.nucleo.RanqRegras;
import com.dragonminez.champions.ranqueada.rede.RanqueadaS2C;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.servidor.TorneioChips;
import com.dragonminez.common.network.NetworkHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Pacotes e avisos de chat da ranqueada enviados aos jogadores. */
final class RanqSync {

    private RanqSync() {
    }

    /**
     * Does nothing when the player or its f_8906_ field is null. RuntimeException and LinkageError
     * from building or sending the packet are caught, so a failed send never reaches the caller.
     */
    static void enviar(ServerPlayer p, byte canal, JsonObject corpo) {
        if (p == null || p.f_8906_ == null) return;
        try {
            NetworkHandler.sendToPlayer(new RanqueadaS2C(canal, corpo.toString()), p);
        } catch (RuntimeException | LinkageError ignorada) {
            // Falha de envio é ignorada.
        }
    }

    /**
     * Builds a new gold component on every call, so each caller can append its own text without
     * affecting other messages.
     */
    static MutableComponent prefixo() {
        return Component.m_237113_("[").m_7220_(Component.m_237115_("ranqueada.prefixo")).m_130946_("] ")
                .m_130940_(ChatFormatting.GOLD);
    }

    /**
     * A null player is ignored. The translation key gets the given arguments and is coloured
     * yellow after the prefix.
     */
    static void aviso(ServerPlayer p, String chave, Object... args) {
        if (p == null) return;
        p.m_213846_(Component.m_237119_().m_7220_(prefixo())
                .m_7220_(Component.m_237110_(chave, args).m_130940_(ChatFormatting.YELLOW)));
    }

    /**
     * Chooses the translation arguments from the refusal code, using the current rules. For "cedo"
     * the cooldown is rounded up to whole minutes with a minimum of one: 90 seconds gives
     * (90+59)/60 = 2, and 0 seconds gives 0, which is raised to 1. An unknown code sends the key
     * with no arguments.
     */
    static void recusa(ServerPlayer p, String motivo) {
        RanqRegras r = RanqServico.regras();
        Object[] args = switch (motivo) {
            case "portao_saga" -> new Object[]{Component.m_237115_("dmz.saga." + r.portao.saga)};
            case "portao_conta" -> new Object[]{r.portao.contaDias, r.portao.horasAtivas};
            case "grupo_elos" -> new Object[]{r.fila.grupoMaxElos};
            case "cedo" -> new Object[]{Math.max(1, (r.fila.calmaSegundos + 59) / 60)};
            default -> new Object[0];
        };
        aviso(p, "ranqueada.recusa." + motivo, args);
    }

    /** Aviso com o prefixo para todos os jogadores do servidor. */
    static void global(Component texto) {
        // Before the server reference is set there is nobody to notify, so the method returns.
        if (RanqServico.servidor == null) return;
        // The message is built once and the same component is sent to every player in the server's
        // player list.
        var msg = Component.m_237119_().m_7220_(prefixo())
                .m_7220_(texto.m_6881_().m_130940_(ChatFormatting.YELLOW));
        for (ServerPlayer p : RanqServico.servidor.m_6846_().m_11314_()) {
            p.m_213846_(msg);
        }
    }

    /** Botão clicável no chat que executa o comando dado. */
    static MutableComponent botao(String chave, String comando, ChatFormatting cor) {
        // Produces a bold, coloured "[label]" whose click runs the given command and whose hover
        // shows that command's text.
        return Component.m_237113_("[").m_7220_(Component.m_237115_(chave)).m_130946_("]")
                .m_130938_(s -> s.m_131140_(cor).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, comando))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(comando))));
    }

    /** Estado reduzido: só marca a ranqueada como ativa e envia a fila. */
    static void leve(ServerPlayer p) {
        // Sent on channel 0 with the "leve" flag so the client knows only the active flag is
        // present. The queue state follows right after on channel 2.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("ativa", true);
        raiz.addProperty("leve", true);
        enviar(p, (byte) 0, raiz);
        fila(p);
    }

    static void desligada(ServerPlayer p) {
        // An empty object on channel 6 carries no fields. The channel number alone is the signal.
        enviar(p, (byte) 6, new JsonObject());
    }

    // ========================================= o panorama =========================================

    static void estado(ServerPlayer p) {
        // Assembles the full panorama for channel 0: season, ruleset card, laurels, entry gate,
        // group, arenas, both queues, the player's own queue entry, rewards per elo, shop and
        // audience.
        RanqRegras r = RanqServico.regras();
        long agora = System.currentTimeMillis();
        ContaRanq conta = RanqServico.conta(p.m_20148_(), p.m_36316_().getName());
        JsonObject raiz = new JsonObject();
        raiz.addProperty("ativa", true);
        raiz.addProperty("agora", agora);

        JsonObject temp = new JsonObject();
        long fim = RanqServico.fimTemporadaMs();
        temp.addProperty("n", RanqServico.global.temporada);
        temp.addProperty("fim", fim);
        // Whole days left, rounded up. If 1.5 days remain, (1.5d + 1d − 1ms) / 1d gives 2. After
        // the season end the value is negative and is clamped to 0.
        temp.addProperty("dias", Math.max(0, (fim - agora + 86_400_000L - 1) / 86_400_000L));
        raiz.add("temporada", temp);

        raiz.add("ficha", ficha(r));
        raiz.addProperty("louros", RanqPremios.saldo(conta.uuid));
        long sem = RanqServico.semana(agora);
        // The stored weekly laurel counter counts only if it was written during the current week.
        // Otherwise it belongs to an earlier week and 0 is sent.
        raiz.addProperty("lourosSemana", conta.semanaLouros == sem ? conta.lourosSemana : 0);
        raiz.addProperty("lourosTeto", r.premios.louros.tetoSemana);
        raiz.addProperty("lourosVitoria", r.premios.louros.vitoria);
        raiz.addProperty("lourosDerrota", r.premios.louros.derrota);
        // True when the day stored for the account's first victory equals today's day number.
        raiz.addProperty("primeiraHoje", conta.diaPrimeiraVitoria == RanqServico.hoje(agora));

        raiz.addProperty("portao", RanqMundo.portao(p, r, conta));
        raiz.addProperty("portaoSaga", r.portao.saga);
        raiz.addProperty("portaoDias", r.portao.contaDias);
        raiz.addProperty("portaoHoras", r.portao.horasAtivas);
        raiz.addProperty("semFilaAte", conta.semFilaAte);

        JsonArray grupo = new JsonArray();
        for (ServerPlayer c : RanqMundo.grupo(p)) grupo.add(c.m_36316_().getName());
        raiz.add("grupo", grupo);
        raiz.addProperty("lider", RanqMundo.lider(p));

        JsonObject arenas = new JsonObject();
        // A format is reported as available only if its queue type is enabled in the rules and
        // RanqMundo finds an arena for it. Solo depends on filas.solo, while both 2v2 and 3v3
        // depend on filas.times.
        arenas.addProperty("solo", r.filas.solo && RanqMundo.arena(r, "1v1", 1, 0) != null);
        arenas.addProperty("dois", r.filas.times && RanqMundo.arena(r, "2v2", 2, 0) != null);
        arenas.addProperty("tres", r.filas.times && RanqMundo.arena(r, "3v3", 3, 0) != null);
        arenas.addProperty("tresDe", r.filas.tresDe);
        arenas.addProperty("tresAte", r.filas.tresAte);
        raiz.add("arenas", arenas);

        JsonArray filas = new JsonArray();
        // Index 0 is the solo queue and index 1 the team queue, matching the wait-time choice in
        // estadoFila.
        filas.add(estadoFila(r, conta, 0, agora));
        filas.add(estadoFila(r, conta, 1, agora));
        raiz.add("filas", filas);
        raiz.add("fila", filaJson(p, agora));

        JsonArray premios = new JsonArray();
        for (Elo e : Elo.values()) {
            JsonObject pj = new JsonObject();
            pj.addProperty("elo", e.id());
            pj.addProperty("louros", r.lourosTemporada(e));
            pj.addProperty("primeira", r.lourosPrimeiraVez(e));
            // Every elo whose ordinal is at or above the configured title elo is marked as
            // granting the title. If Elo.de returns null, no elo is marked.
            Elo titulo = Elo.de(r.premios.temporadaTituloDe);
            pj.addProperty("titulo", titulo != null && e.ordinal() >= titulo.ordinal());
            premios.add(pj);
        }
        raiz.add("premios", premios);

        JsonArray loja = new JsonArray();
        // Iterates the shop price map and keeps only the keys that RanqTitulos accepts as shop
        // titles, each one flagged with whether the player already owns it.
        for (var en : r.premios.loja.entrySet()) {
            // Só os títulos vendidos na loja.
            if (!RanqTitulos.daLoja(en.getKey())) continue;
            JsonObject it = new JsonObject();
            it.addProperty("id", en.getKey());
            it.addProperty("preco", en.getValue());
            it.addProperty("tem", RanqMundo.temTitulo(p.m_20148_(), en.getKey()));
            loja.add(it);
        }
        raiz.add("loja", loja);

        raiz.addProperty("pagamentos", RanqPremios.configurado());
        JsonObject aud = new JsonObject();
        aud.addProperty("aberta", RanqAssistir.aberta());
        aud.addProperty("noAr", RanqAssistir.quantasNoAr());
        aud.addProperty("assistindo", RanqAssistir.luta(p.m_20148_()));
        raiz.add("plateia", aud);

        enviar(p, (byte) 0, raiz);
    }

    /** A ficha que o jogador vai usar, com os chips já na forma de leitura do torneio. */
    static JsonObject ficha(RanqRegras r) {
        // Describes the ruleset players will fight under: its code, its chips as [key, type, arg]
        // arrays, best-of count and round length in seconds.
        JsonObject raiz = new JsonObject();
        RegrasDeCombate f = r.fichaRegras();
        raiz.addProperty("codigo", f.codigo());
        JsonArray chips = new JsonArray();
        List<RegraChip> lista = new ArrayList<>();
        // The tournament chip reader may fail or be absent. In that case the list stays empty and
        // only the ranked chips are added.
        try {
            lista.addAll(TorneioChips.daRegra(f));
        } catch (RuntimeException | LinkageError ignorada) {
            // Sem os chips do torneio, segue só com os da ranqueada.
        }
        if (r.fichaSemEnsinamentos) {
            // This ranked-only chip uses type 2 and an empty argument.
            lista.add(new RegraChip("ranqueada.chip.sem_ensinamentos", (byte) 2, ""));
        }
        for (RegraChip c : lista) {
            JsonArray cj = new JsonArray();
            cj.add(c.chave());
            cj.add(c.tipo());
            cj.add(c.arg());
            chips.add(cj);
        }
        raiz.add("chips", chips);
        raiz.addProperty("melhorDe", r.partida.melhorDe);
        raiz.addProperty("round", r.partida.segundosRound);
        return raiz;
    }

    static JsonObject estadoFila(RanqRegras r, ContaRanq conta, int fila, long agora) {
        // Builds the per-queue snapshot for one account: queue population, expected wait,
        // placement, rank, promotion series, stats, leaderboard position, top ten, match history
        // and rivals.
        ContaRanq.EstadoFila st = conta.fila(fila);
        JsonObject raiz = new JsonObject();
        raiz.addProperty("fila", Ids.filaId(fila));
        int buscando = 0;
        // Counts players rather than groups, so a queued group of three adds 3.
        for (RanqServico.NaFila g : RanqServico.FILA) if (g.fila == fila) buscando += g.membros.size();
        raiz.addProperty("buscando", buscando);
        raiz.addProperty("espera", Math.round(fila == 0
                ? RanqServico.global.esperaSolo : RanqServico.global.esperaTimes));
        raiz.addProperty("colocado", st.colocado);
        raiz.addProperty("colocacao", st.colocacao);
        raiz.addProperty("colocacaoTotal", r.temporada.colocacaoPartidas);
        raiz.addProperty("degrau", st.degrau);
        raiz.addProperty("pdl", st.pdl);
        raiz.addProperty("celestial", st.celestial);
        raiz.addProperty("sequencia", st.sequencia);
        raiz.addProperty("maiorSequencia", st.maiorSequencia);

        JsonObject prova = new JsonObject();
        prova.addProperty("ativa", st.provaAtiva);
        prova.addProperty("v", st.provaV);
        prova.addProperty("d", st.provaD);
        prova.addProperty("precisa", r.pdl.provaVitorias);
        prova.addProperty("partidas", r.pdl.provaPartidas);
        raiz.add("prova", prova);
        raiz.addProperty("protecao", st.protecao);

        raiz.addProperty("partidas", st.partidas);
        raiz.addProperty("vitorias", st.vitorias);
        raiz.addProperty("derrotas", st.derrotas);
        raiz.addProperty("zebras", st.zebras);
        raiz.addProperty("porDivisao", r.pdl.porDivisao);
        raiz.addProperty("maiorDegrau", st.maiorDegrau);
        raiz.addProperty("celestialAlcancado", st.celestialAlcancado);
        raiz.addProperty("elosPagos", st.elosPagos);
        raiz.addProperty("reserva", st.reserva);
        // Conta colocada a partir do degrau de decaimento.
        raiz.addProperty("decai", st.colocado && st.degrau >= r.degrauDecaimento());

        List<Placar.Linha> ordem = RanqServico.ordem(fila);
        int pos = 0;
        // The position stays 0 when the account does not appear in the ordering yet.
        for (Placar.Linha l : ordem) if (l.uuid().equals(conta.uuid)) { pos = l.pos(); break; }
        raiz.addProperty("pos", pos);
        raiz.addProperty("total", ordem.size());
        raiz.addProperty("corte", fila == 0 ? RanqServico.global.corteSolo : RanqServico.global.corteTimes);
        raiz.addProperty("vagas", r.celestial.vagas);

        JsonArray top = new JsonArray();
        // Takes at most the first ten entries, so a leaderboard with four entries sends four.
        for (int i = 0; i < Math.min(10, ordem.size()); i++) top.add(linha(ordem.get(i)));
        raiz.add("top", top);

        JsonArray hist = new JsonArray();
        for (ContaRanq.Linha h : st.historico) {
            JsonObject hj = new JsonObject();
            hj.addProperty("t", h.t);
            hj.addProperty("r", h.r);
            hj.addProperty("delta", h.delta);
            hj.addProperty("parcelas", h.parcelas);
            hj.addProperty("op", h.oponente);
            hj.addProperty("opDegrau", h.oponenteDegrau);
            hj.addProperty("opCel", h.oponenteCelestial);
            hj.addProperty("rival", h.rival);
            hj.addProperty("zebra", h.zebra);
            hj.addProperty("formato", h.formato);
            hj.addProperty("motivo", h.motivo);
            hist.add(hj);
        }
        raiz.add("historico", hist);

        JsonArray ri = new JsonArray();
        List<Map.Entry<String, long[]>> rivais = new ArrayList<>();
        for (Map.Entry<String, long[]> e : st.confrontos.entrySet()) {
            // Only confrontations that Escada.rival accepts are kept. The ranking then sorts them
            // by array index 2 in descending order, and at most four are sent, with index 0 as
            // wins and index 1 as losses.
            if (Escada.rival(e.getValue())) rivais.add(e);
        }
        rivais.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));
        for (int i = 0; i < Math.min(4, rivais.size()); i++) {
            JsonObject rj = new JsonObject();
            ContaRanq adv = RanqServico.CONTAS.get(rivais.get(i).getKey());
            // An opponent whose account is no longer in CONTAS is shown as "?" with step 0.
            rj.addProperty("nome", adv == null ? "?" : adv.nome);
            rj.addProperty("v", rivais.get(i).getValue()[0]);
            rj.addProperty("d", rivais.get(i).getValue()[1]);
            rj.addProperty("degrau", adv == null ? 0 : adv.fila(fila).degrau);
            ri.add(rj);
        }
        raiz.add("rivais", ri);
        return raiz;
    }

    static JsonObject linha(Placar.Linha l) {
        // Single-letter keys keep the payload small. The same shape is used for the top ten, the
        // table rows and the player's own row.
        JsonObject j = new JsonObject();
        j.addProperty("p", l.pos());
        j.addProperty("u", l.uuid());
        j.addProperty("n", l.nome());
        j.addProperty("t", l.claTag());
        j.addProperty("un", l.universo());
        j.addProperty("d", l.degrau());
        j.addProperty("pd", l.pdl());
        j.addProperty("c", l.celestial());
        j.addProperty("v", l.vitorias());
        j.addProperty("j", l.partidas());
        j.addProperty("s", l.sequencia());
        return j;
    }

    // ========================================= a tabela =========================================

    /** Canal 1. O arg traz "fila|filtro|pagina"; página negativa ou ausente é a do próprio jogador. */
    static void tabela(ServerPlayer p, String arg) {
        RanqRegras r = RanqServico.regras();
        String[] q = (arg == null ? "" : arg).split("\\|");
        int fila = Ids.fila(q.length > 0 ? q[0] : "solo");
        String filtroPedido = q.length > 1 ? q[1] : "todos";
        int pagina;
        try {
            pagina = q.length > 2 ? Integer.parseInt(q[2].trim()) : -1;
        } catch (NumberFormatException ex) {
            pagina = -1;
        }

        ContaRanq minha = RanqServico.conta(p.m_20148_(), p.m_36316_().getName());
        String filtro = filtroPedido;
        if ("meu_universo".equals(filtroPedido)) {
            filtro = "universo:" + RanqMundo.universo(p.m_20148_());
        } else if ("meu_cla".equals(filtroPedido)) {
            String tag = RanqMundo.cla(p.m_20148_());
            filtro = tag.isEmpty() ? "cla:-" : "cla:" + tag;
        } else if (!filtroPedido.startsWith("universo:") && !filtroPedido.startsWith("cla:")) {
            filtro = "todos";
        }

        List<Placar.Linha> ordem = RanqServico.ordem(fila);
        var pred = Placar.filtro(filtro);
        // With a page size of 20, Placar locates the page containing this account under the same
        // filter that the page itself will use.
        if (pagina < 0) pagina = Placar.paginaDe(ordem, pred, minha.uuid, 20);
        Placar.Pagina pag = Placar.pagina(ordem, pred, pagina, 20, minha.uuid, r.pdl.porDivisao);

        JsonObject raiz = new JsonObject();
        raiz.addProperty("fila", Ids.filaId(fila));
        // The response echoes the filter as requested, not the resolved form, so the client can
        // keep its selection.
        raiz.addProperty("filtro", filtroPedido);
        raiz.addProperty("pagina", pag.pagina());
        raiz.addProperty("paginas", pag.paginas());
        raiz.addProperty("total", pag.total());
        JsonArray linhas = new JsonArray();
        for (Placar.Linha l : pag.linhas()) linhas.add(linha(l));
        raiz.add("linhas", linhas);
        if (pag.eu() != null) raiz.add("eu", linha(pag.eu()));
        raiz.addProperty("falta", pag.faltaPdl());
        raiz.addProperty("acima", pag.acima() == null ? "" : pag.acima().nome());
        // True only when both rows exist and the player directly above is celestial while this
        // player is not.
        raiz.addProperty("acimaCel", pag.acima() != null && pag.eu() != null
                && pag.acima().celestial() && !pag.eu().celestial());
        raiz.addProperty("corteHora", r.celestial.hora);
        raiz.addProperty("meuUniverso", RanqMundo.universo(p.m_20148_()));
        raiz.addProperty("meuCla", RanqMundo.claTag(p.m_20148_()));
        raiz.addProperty("porDivisao", r.pdl.porDivisao);
        raiz.addProperty("corte", fila == 0
                ? RanqServico.global.corteSolo : RanqServico.global.corteTimes);
        JsonArray rec = new JsonArray();
        for (Placar.Recorde rc : Placar.recordes(ordem)) {
            JsonObject rj = new JsonObject();
            rj.addProperty("tipo", rc.tipo());
            rj.addProperty("pos", rc.pos());
            rj.addProperty("nome", rc.nome());
            rj.addProperty("valor", rc.valor());
            rec.add(rj);
        }
        raiz.add("recordes", rec);
        enviar(p, (byte) 1, raiz);
    }

    // ========================================= fila e partida =========================================

    static JsonObject filaJson(ServerPlayer p, long agora) {
        // When the player has no NA_FILA entry, only "em": false is sent.
        JsonObject raiz = new JsonObject();
        RanqServico.NaFila g = RanqServico.NA_FILA.get(p.m_20148_());
        if (g == null) {
            raiz.addProperty("em", false);
            return raiz;
        }
        RanqRegras r = RanqServico.regras();
        raiz.addProperty("em", true);
        raiz.addProperty("fila", Ids.filaId(g.fila));
        raiz.addProperty("desde", g.desdeMs);
        raiz.addProperty("agora", agora);
        int buscando = 0;
        for (RanqServico.NaFila f : RanqServico.FILA) if (f.fila == g.fila) buscando += f.membros.size();
        raiz.addProperty("buscando", buscando);
        raiz.addProperty("espera", Math.round(g.fila == 0
                ? RanqServico.global.esperaSolo : RanqServico.global.esperaTimes));
        raiz.addProperty("pausa", g.pausa);
        raiz.addProperty("distante", g.distante);
        // The cooldown end is a timestamp, not a duration. With 30 seconds configured it is
        // desdeMs + 30000.
        raiz.addProperty("calma", g.desdeMs + r.fila.calmaSegundos * 1000L);
        raiz.addProperty("grupo", g.membros.size());
        // CONTAS is keyed by the same form as Casamenteiro.Jogador.uuid(), taken here from
        // m_20149_. A missing account simply leaves out the rank fields.
        ContaRanq conta = RanqServico.CONTAS.get(p.m_20149_());
        if (conta != null) {
            ContaRanq.EstadoFila st = conta.fila(g.fila);
            raiz.addProperty("degrau", st.degrau);
            raiz.addProperty("colocado", st.colocado);
            raiz.addProperty("celestial", st.celestial);
            raiz.addProperty("prova", st.provaAtiva);
            raiz.addProperty("provaV", st.provaV);
            raiz.addProperty("provaD", st.provaD);
        }
        return raiz;
    }

    static void fila(ServerPlayer p) {
        // Stamps the payload with the current time so the client can measure elapsed queue time
        // against "desde".
        enviar(p, (byte) 2, filaJson(p, System.currentTimeMillis()));
    }

    static void encontrada(ServerPlayer p, RanqServico.Encontrada e) {
        // Sends the match offer on channel 3. It includes both sides, which side the player is on,
        // the acceptance count and whether this player has already accepted.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("id", e.id);
        raiz.addProperty("fim", e.fimMs);
        raiz.addProperty("agora", System.currentTimeMillis());
        raiz.addProperty("fila", Ids.filaId(e.p.fila()));
        raiz.addProperty("formato", e.p.formato());
        raiz.addProperty("valorZero", e.p.semValor() && RanqServico.regras().antiAbuso.mesmoParFator <= 0);
        raiz.addProperty("mesmoParMax", RanqServico.regras().antiAbuso.mesmoParMax24h);
        raiz.addProperty("distante", e.p.distante());
        int meu = 0;
        for (var j : e.p.jogadoresA()) if (j.uuid().equals(p.m_20149_())) meu = 1;
        // Side 1 means the player is in team A. Anyone not found in A is reported as side 2.
        raiz.addProperty("meu", meu == 1 ? 1 : 2);
        raiz.add("a", lado(e.p.jogadoresA(), e.p.fila()));
        raiz.add("b", lado(e.p.jogadoresB(), e.p.fila()));
        int aceitos = 0;
        for (Boolean ok : e.aceitou.values()) if (ok) aceitos++;
        raiz.addProperty("aceitos", aceitos);
        raiz.addProperty("total", e.aceitou.size());
        raiz.addProperty("euAceitei", Boolean.TRUE.equals(e.aceitou.get(p.m_20148_())));
        enviar(p, (byte) 3, raiz);

        // Enquanto ninguém aceitou, avisa no chat com os botões de aceitar e recusar.
        if (!Boolean.TRUE.equals(e.aceitou.get(p.m_20148_())) && aceitos == 0) {
            p.m_213846_(Component.m_237119_().m_7220_(prefixo())
                    .m_7220_(Component.m_237110_("ranqueada.encontrada.chat",
                            Math.max(1, (e.fimMs - System.currentTimeMillis() + 999) / 1000)).m_130940_(ChatFormatting.YELLOW))
                    .m_130946_(" ")
                    .m_7220_(botao("ranqueada.encontrada.aceitar", "/ranqueada aceitar", ChatFormatting.GREEN))
                    .m_130946_(" ")
                    .m_7220_(botao("ranqueada.encontrada.recusar", "/ranqueada recusar", ChatFormatting.RED)));
        }
    }

    private static JsonArray lado(List<Casamenteiro.Jogador> l, int fila) {
        // The step and the celestial flag come from the matchmaker snapshot. The placement flag is
        // read from the current account and is false when that account is missing.
        JsonArray a = new JsonArray();
        for (Casamenteiro.Jogador j : l) {
            JsonObject o = new JsonObject();
            o.addProperty("u", j.uuid());
            o.addProperty("n", j.nome());
            ContaRanq c = RanqServico.CONTAS.get(j.uuid());
            o.addProperty("d", j.degrau());
            o.addProperty("c", j.celestial());
            o.addProperty("col", c != null && c.fila(fila).colocado);
            a.add(o);
        }
        return a;
    }

    static void encontradaFim(ServerPlayer p, String motivo) {
        // A "fim" of 0 on channel 3 tells the client the offer is over. A null reason is sent as
        // an empty string.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("fim", 0);
        raiz.addProperty("motivo", motivo == null ? "" : motivo);
        enviar(p, (byte) 3, raiz);
    }

    static void resultado(ServerPlayer p, RanqServico.EmJogo j, ContaRanq conta,
                          Escada.Desfecho d, Premiacao.Pagamento pay, boolean venceu, String motivo, String op) {
        // Channel 4 result for one player. It carries the PDL breakdown from the Escada outcome,
        // the ranks before and after, the promotion series, placement, and the rewards from the
        // payment.
        RanqRegras r = RanqServico.regras();
        JsonObject raiz = new JsonObject();
        raiz.addProperty("n", j.n);
        raiz.addProperty("fila", Ids.filaId(j.fila));
        raiz.addProperty("formato", j.formato);
        raiz.addProperty("venceu", venceu);
        raiz.addProperty("anulada", false);
        raiz.addProperty("motivo", motivo);
        raiz.addProperty("oponente", op);

        // As parcelas do PDL e o total.
        JsonArray par = new JsonArray();
        // Each PDL part is sent as a two-element [type, value] array. The "total" field is sent
        // separately.
        for (Escada.Parcela x : d.parcelas) {
            JsonArray xj = new JsonArray();
            xj.add(x.tipo());
            xj.add(x.valor());
            par.add(xj);
        }
        raiz.add("parcelas", par);
        raiz.addProperty("total", d.total);
        raiz.addProperty("contou", d.contou);
        raiz.addProperty("degrauAntes", d.degrauAntes);
        raiz.addProperty("pdlAntes", d.pdlAntes);
        raiz.addProperty("celAntes", d.celestialAntes);
        raiz.addProperty("degrauDepois", d.degrauDepois);
        raiz.addProperty("pdlDepois", d.pdlDepois);
        raiz.addProperty("porDivisao", r.pdl.porDivisao);
        raiz.addProperty("protecao", conta.fila(j.fila).protecao);
        JsonArray evs = new JsonArray();
        for (String e : d.eventos) evs.add(e);
        raiz.add("eventos", evs);
        raiz.addProperty("provaAtiva", d.provaAtiva);
        raiz.addProperty("provaV", d.provaV);
        raiz.addProperty("provaD", d.provaD);
        raiz.addProperty("provaPrecisa", r.pdl.provaVitorias);
        raiz.addProperty("provaPartidas", r.pdl.provaPartidas);
        raiz.addProperty("colocado", d.colocado);
        raiz.addProperty("colocacao", d.colocacao);
        raiz.addProperty("colocacaoTotal", r.temporada.colocacaoPartidas);

        raiz.addProperty("sequencia", d.sequencia);
        raiz.addProperty("zebra", d.zebra);
        raiz.addProperty("quebra", d.quebra);
        raiz.addProperty("rival", d.rival);
        raiz.addProperty("louros", pay.louros());
        raiz.addProperty("lourosElo", pay.lourosElo());
        raiz.addProperty("primeiraDoDia", pay.primeiraDoDia());
        // Sent as a boolean that is false only when the payment's tp string is exactly "0".
        raiz.addProperty("tp", !"0".equals(pay.tp()));
        raiz.addProperty("passe", pay.passeXp());
        raiz.addProperty("gloria", pay.gloria());
        raiz.addProperty("cla", pay.cla());
        raiz.addProperty("diaria", pay.diaria());
        JsonArray ne = new JsonArray();
        for (Elo e : d.elosNovos) ne.add(e.id());
        raiz.add("elosNovos", ne);
        enviar(p, (byte) 4, raiz);
    }

    static void anulada(ServerPlayer p, RanqServico.EmJogo j, String motivo) {
        // Also uses channel 4, but with "anulada" set to true and no PDL or reward fields. A chat
        // notice with the match number follows.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("n", j.n);
        raiz.addProperty("fila", Ids.filaId(j.fila));
        raiz.addProperty("formato", j.formato);
        raiz.addProperty("anulada", true);
        raiz.addProperty("motivo", motivo);
        enviar(p, (byte) 4, raiz);
        aviso(p, "ranqueada.resultado.anulada_chat", j.n);
    }

    // ========================================= a fuga e o que decaiu =========================================

    static void fuga(ServerPlayer p, int pdl, long ate) {
        // Sends the flee penalty card on channel 5, then a chat notice with the PDL lost and the
        // minutes left, rounded up with a minimum of one: 90 seconds left gives
        // (90000+59999)/60000 = 2.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("tipo", "fuga");
        raiz.addProperty("pdl", pdl);
        raiz.addProperty("ate", ate);
        raiz.addProperty("agora", System.currentTimeMillis());
        enviar(p, (byte) 5, raiz);
        // Minutos restantes, arredondados para cima.
        aviso(p, "ranqueada.fuga.chat", pdl, Math.max(1L, (ate - System.currentTimeMillis() + 59_999L) / 60_000L));
    }

    static void decaiu(ServerPlayer p, Diario.Decaiu dec) {
        // Channel 5 card telling the player that the rank in one queue dropped from inactivity,
        // with the values before and after.
        JsonObject raiz = new JsonObject();
        raiz.addProperty("tipo", "decaiu");
        raiz.addProperty("fila", Ids.filaId(dec.fila()));
        raiz.addProperty("antes", dec.antes());
        raiz.addProperty("depois", dec.depois());
        raiz.addProperty("degrauAntes", dec.degrauAntes());
        raiz.addProperty("degrauDepois", dec.degrauDepois());
        enviar(p, (byte) 5, raiz);
    }

    // ========================================= os momentos =========================================

    /** Canal 5: os marcos. O campo "tipo" diz qual é o cartão que a tela vai mostrar. */
    static void momento(ServerPlayer p, String id, ContaRanq conta) {
        // The id is split on ":". "celestial" with an optional queue index defaults to queue 0.
        // "temporada" needs season, elo and queue, as in "temporada:3:ouro:1". Any other id, or a
        // shorter "temporada", sends only the type. Non-numeric numeric parts throw
        // NumberFormatException.
        JsonObject raiz = new JsonObject();
        String[] q = id.split(":");
        raiz.addProperty("tipo", q[0]);
        if (q[0].equals("celestial")) {
            int fila = q.length > 1 ? Integer.parseInt(q[1]) : 0;
            raiz.addProperty("fila", Ids.filaId(fila));
            raiz.addProperty("pdl", conta.fila(fila).pdl);
            int pos = 0;
            // Same position lookup as in estadoFila: 0 when the account is not ranked.
            for (Placar.Linha l : RanqServico.ordem(fila)) {
                if (l.uuid().equals(conta.uuid)) { pos = l.pos(); break; }
            }
            raiz.addProperty("pos", pos);
            raiz.addProperty("vagas", RanqServico.regras().celestial.vagas);
            raiz.addProperty("louros", RanqServico.regras().lourosPrimeiraVez(Elo.CELESTIAL));
        } else if (q[0].equals("temporada") && q.length >= 4) {
            raiz.addProperty("temporada", Integer.parseInt(q[1]));
            raiz.addProperty("elo", q[2]);
            raiz.addProperty("fila", Ids.filaId(Integer.parseInt(q[3])));
            raiz.addProperty("louros", RanqServico.regras().lourosTemporada(Elo.de(q[2])));
        }
        enviar(p, (byte) 5, raiz);
    }

    static ServerPlayer online(UUID u) {
        // Resolves the online player through RanqMundo using the server reference currently held
        // by RanqServico.
        return RanqMundo.jogador(RanqServico.servidor, u);
    }
}

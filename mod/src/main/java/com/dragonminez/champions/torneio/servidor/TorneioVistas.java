/*
 * Builds the client-side view records from server tournament state: list summaries with a hall of
 * champions, one summary per tournament, and the bracket view with its matches, group tables and
 * free-for-all heats. lista runs each visible tournament through resumo, and chave turns the whole
 * bracket into one view. para then rebuilds only the parts of that view that hold a given unit, so
 * one bracket view can be marked for each viewer. Calls into the arenas API and the rules catalog
 * catch RuntimeException and LinkageError and fall back to the raw id. Counts and scores are
 * clamped to byte or short ranges before they go into the view records.
 */
package com.dragonminez.champions.torneio.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.api.ModeloResumo;
import com.dragonminez.champions.regras.RegrasCatalogo;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.RegrasDecisao;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.titulos.servidor.TitulosCatalogo;
import com.dragonminez.champions.torneio.comum.BateriaVista;
import com.dragonminez.champions.torneio.comum.CampeaoVista;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.ConfrontoVista;
import com.dragonminez.champions.torneio.comum.EntradaVista;
import com.dragonminez.champions.torneio.comum.GrupoVista;
import com.dragonminez.champions.torneio.comum.PremioLinha;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.champions.torneio.rede.TorneioListaS2C;
import com.dragonminez.champions.torneio.servidor.comunidade.ComunidadePremios;
import com.dragonminez.champions.torneio.servidor.dados.ConfigComunidade;
import com.dragonminez.champions.torneio.servidor.dados.ConfigGeral;
import com.dragonminez.champions.torneio.servidor.dados.TorneioDados;
import com.dragonminez.champions.torneio.servidor.dominio.Chave;
import com.dragonminez.champions.torneio.servidor.dominio.Colocacao;
import com.dragonminez.champions.torneio.servidor.dominio.Confronto;
import com.dragonminez.champions.torneio.servidor.dominio.HallEntrada;
import com.dragonminez.champions.torneio.servidor.dominio.Inscricao;
import com.dragonminez.champions.torneio.servidor.dominio.Lado;
import com.dragonminez.champions.torneio.servidor.dominio.Premio;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class TorneioVistas {

    private TorneioVistas() {
    }

    /**
     * Every tournament, not just the visible ones, goes to resumo so the sign-up lock check can
     * see the others. The community hall quota is 0 when the community config turns its hall off,
     * which drops community entries from the list.
     */
    public static TorneioListaS2C lista(ServerPlayer p, long agora) {
        List<TorneioResumo> l = new ArrayList<>();
        Collection<Torneio> todos = TorneioServico.torneios();
        for (Torneio t : TorneioServico.visiveis(agora)) l.add(resumo(t, p, todos));
        ConfigComunidade.Fim fim = TorneioDados.retrato().comunidade().fim();
        return new TorneioListaS2C(agora, l,
            hall(TorneioServico.hall(), TorneioServico.geral().hallNaLista, fim.hall() ? fim.hallNaLista() : 0));
    }

    /**
     * Entries are taken in list order, up to oficiais official and comunidade community ones, and
     * the loop stops once both quotas are met. Example with oficiais=2, comunidade=1 and entries
     * C,O,C,O,O: C is added (c=1), O is added (o=1), the second C is skipped, O is added (o=2),
     * and the next pass breaks, giving three entries. Zero or negative quotas give an empty list.
     */
    public static List<CampeaoVista> hall(List<HallEntrada> todas, int oficiais, int comunidade) {
        List<CampeaoVista> r = new ArrayList<>();
        int o = 0, c = 0;
        for (HallEntrada h : todas) {
            if (o >= oficiais && c >= comunidade) break;
            if (h.comunidade()) {
                if (c < comunidade) { r.add(campeao(h)); c++; }
            } else if (o < oficiais) {
                r.add(campeao(h));
                o++;
            }
        }
        return r;
    }

    /**
     * para may be null, and then the situation is 0 and no lock check runs. bloqueio stays ""
     * unless the check below runs.
     */
    public static TorneioResumo resumo(Torneio t, ServerPlayer para, Collection<Torneio> todos) {
        ConfigGeral g = TorneioServico.geral();
        UUID eu = para == null ? null : para.m_20148_();
        byte sit = eu == null ? (byte) 0 : t.situacao(eu);
        String bloqueio = "";
        // só conta bloqueio se preparação e ainda não inscrito
        if (para != null && sit == 0 && t.estado.preparacao())
            bloqueio = TorneioTravas.podeInscrever(para, t, todos, g, TorneioServico.sal());
        String dupla = t.duplas() ? t.nomeParceiro(eu) : "";
        String convite = t.duplas() ? t.nomeConvite(eu) : "";
        Optional<ModeloResumo> modelo = modelo(t);
        // The arena name is the model's name if it is not blank, else the first arena id, else "".
        String arena = modelo.isPresent() && !modelo.get().nome().isBlank() ? modelo.get().nome()
            : t.arenas.isEmpty() ? "" : t.arenas.get(0);
        // An author is shown only when the model's type is "comunidade".
        String autor = modelo.isPresent() && "comunidade".equals(modelo.get().tipo()) ? modelo.get().autor() : "";
        // Configured prizes come first and are capped at 16 inside premios, then community pack
        // lines and pot lines are appended with no cap.
        List<PremioLinha> premios = new ArrayList<>(premios(t, TorneioTextos.idioma(para))); premios.addAll(ComunidadePremios.linhasDoPacote(t)); premios.addAll(TorneioTaxas.linhasDoPote(t));
        return new TorneioResumo(t.id, t.nome, t.tipo, t.formato, t.tipoChave, t.estado.codigo,
            t.inscritos.size(), t.vagas, t.minimo, t.inscricaoAbreMs, t.checkinMs, t.inicioMs,
            arena, t.anfitriao, t.presetChave, t.regras.codigo(),
            TorneioChips.completos(t.regras, t.partida), premios, sit, bloqueio,
            t.rodadaAtual, t.totalRodadas(), dupla, convite, t.ehAnfitriao(eu), autor, proibidas(t.regras),
            t.pausadoPeloAnfitriao(TorneioServico.agora()), TorneioTaxas.vista(t, eu));
    }

    /**
     * Blocked ultimates come first, then blocked techniques. Each id is cleaned with idLimpo, and
     * empty or repeated cleaned ids are skipped. Null rules give an empty list.
     */
    public static List<String> proibidas(RegrasDeCombate r) {
        List<String> l = new ArrayList<>();
        if (r == null) return l;
        java.util.Set<String> vistos = new java.util.HashSet<>();
        List<String> ids = new ArrayList<>(r.ultimatesBloqueadas());
        ids.addAll(r.tecnicasBloqueadas());
        for (String id : ids) {
            // The size check runs before an add, so the list holds at most 64 names.
            if (l.size() >= 64) break;
            String k = RegrasDecisao.idLimpo(id);
            if (k.isEmpty() || !vistos.add(k)) continue;
            // If the catalog is unavailable or throws, the cleaned id is shown in place of a name.
            String nome; try { nome = RegrasCatalogo.nome(k); } catch (RuntimeException | LinkageError semCatalogo) { nome = k; }
            l.add(nome);
        }
        return l;
    }

    /**
     * Only the first arena is looked up. A missing arena list or a failing arenas API both give an
     * empty Optional.
     */
    static Optional<ModeloResumo> modelo(Torneio t) {
        if (t.arenas.isEmpty()) return Optional.empty();
        try { return ChampionsArenasApi.modelo(t.arenas.get(0)); }
        catch (RuntimeException | LinkageError semArenas) { return Optional.empty(); }
    }

    /**
     * Returns "" when there are no arenas. It returns the raw first id when the model is absent,
     * has a blank name, or the API throws.
     */
    public static String arenaNome(Torneio t) {
        if (t.arenas.isEmpty()) return "";
        String id = t.arenas.get(0);
        try {
            var m = ChampionsArenasApi.modelo(id);
            if (!m.isPresent() || m.get().nome().isBlank()) return id;
            return m.get().nome();
        } catch (RuntimeException | LinkageError e) {
            return id; // sem a api, devolve o id cru
        }
    }

    /**
     * Walks the prize map in its own iteration order and turns each position key into a lang key
     * through Colocacao.chaveLang. The result stops at 16 lines. Command prizes without text give
     * null and are not counted.
     */
    public static List<PremioLinha> premios(Torneio t, String idioma) {
        List<PremioLinha> l = new ArrayList<>();
        for (Map.Entry<String, List<Premio>> e : t.premios.mapa().entrySet()) {
            String pos = Colocacao.chaveLang(e.getKey());
            for (Premio p : e.getValue()) {
                // The check comes before building the next line, so a 17th line is never built.
                if (l.size() >= 16) return l;
                PremioLinha linha = linha(pos, p, idioma);
                if (linha != null) l.add(linha);
            }
        }
        return l;
    }

    /**
     * Maps each prize type to its lang key and display text. It returns null only for a COMANDO
     * prize with empty text, which keeps such commands out of the view.
     */
    static PremioLinha linha(String pos, Premio p, String idioma) {
        return switch (p.tipo()) {
            case TP -> new PremioLinha(pos, "torneio.premio.tp", TorneioTextos.numero(p.valor(), idioma));
            case LUMENS -> new PremioLinha(pos, "torneio.premio.lumens", TorneioTextos.numero(p.valor(), idioma));
            // The display text is the custom text if it is set. Otherwise it is the catalog title
            // name in the viewer's language, or the raw value when the catalog has no such title.
            case TITULO -> {
                TituloDef d = TitulosCatalogo.def(p.valor());
                yield new PremioLinha(pos, "torneio.premio.titulo",
                    !p.texto().isEmpty() ? p.texto() : d == null ? p.valor() : d.nome(idioma));
            }
            // The quantity prefix appears only above 1. For example, quantity 3 with text "Sword"
            // gives "3× Sword", while quantity 1 gives just "Sword".
            case ITEM -> new PremioLinha(pos, "torneio.premio.item",
                (p.quantidade() > 1 ? p.quantidade() + "× " : "")
                    + (p.texto().isEmpty() ? p.valor() : p.texto()));
            case COMANDO -> p.texto().isEmpty() ? null
                : new PremioLinha(pos, "torneio.premio.texto", p.texto());
        };
    }

    /**
     * Heats are split from ordinary matches by ehBateria. With no bracket yet, all three lists
     * stay empty and the type comes from the tournament's configured tipoChave.
     */
    public static ChaveVista chave(Torneio t, long agora) {
        List<ConfrontoVista> l = new ArrayList<>();
        List<GrupoVista> grupos = new ArrayList<>();
        List<BateriaVista> baterias = new ArrayList<>();
        if (t.chave != null) {
            for (Confronto c : t.chave.todos()) {
                if (c.ehBateria()) baterias.add(bateria(t, c)); else l.add(confronto(t, c));
            }
            for (Chave.Grupo g : t.chave.grupos()) grupos.add(grupo(t, g));
        }
        byte tipo = t.chave == null ? t.tipoChave : t.chave.tipo();
        return new ChaveVista(t.id, t.nome, t.formato, tipo, t.estado.codigo,
            t.rodadaAtual, t.totalRodadas(), l, agora, grupos, baterias);
    }

    /**
     * The round count is clamped to 127 so it fits the byte field.
     */
    public static ConfrontoVista confronto(Torneio t, Confronto c) {
        return new ConfrontoVista(c.id, c.rodada, c.indice,
            entrada(t, c.a), entrada(t, c.b), c.estado, c.vencedor, c.placarA, c.placarB,
            c.motivo, (byte) Math.min(127, c.rounds.size()), c.chamadaMs,
            c.secao, c.rodadaSecao, c.grupo, c.destinoVencedor, c.destinoPerdedor);
    }

    /**
     * A player side becomes type 1 with its seed and the clan tag from the registration, or "" if
     * the player is not registered. Other sides map to the shared PASSE or A_DEFINIR constants.
     * The last flag starts false, and para rebuilds the entries for the viewer's unit through
     * comEu.
     */
    static EntradaVista entrada(Torneio t, Lado l) {
        if (l.ehJogador()) {
            Inscricao i = t.inscrito(l.uuid());
            return new EntradaVista((byte) 1, l.uuid(), l.nome(), l.semente(), i == null ? "" : i.claTag, false);
        }
        return l.ehPasse() ? EntradaVista.PASSE : EntradaVista.A_DEFINIR;
    }

    /**
     * When the knockout is seeded from the groups, a row is marked as qualified if its uuid is in
     * classificadosDosGrupos. Otherwise a row qualifies only when the group is complete and its
     * position is within classificadosPorGrupo. For example, with 2 per group, positions 1 and 2
     * of a complete group are marked and an incomplete group marks none. An empty row name falls
     * back to nomeUnidade. Wins, losses and position are capped at 127, and the goal balance is
     * clamped to the short range.
     */
    static GrupoVista grupo(Torneio t, Chave.Grupo g) {
        Chave ch = t.chave;
        boolean semeado = ch.mataMataSemeado();
        java.util.Set<UUID> passaram = semeado ? new java.util.HashSet<>(ch.classificadosDosGrupos()) : java.util.Set.of();
        boolean completo = ch.grupoCompleto(g.indice());
        List<GrupoVista.GrupoLinha> linhas = new ArrayList<>();
        for (Chave.LinhaGrupo x : ch.classificacao(g.indice(), t.semente)) {
            Inscricao i = t.inscrito(x.uuid());
            String nome = x.nome().isEmpty() ? TorneioServico.nomeUnidade(t, x.uuid()) : x.nome();
            EntradaVista e = new EntradaVista((byte) 1, x.uuid(), nome, 0, i == null ? "" : i.claTag, false);
            boolean classificado = semeado ? passaram.contains(x.uuid())
                : completo && x.posicao() <= ch.classificadosPorGrupo();
            linhas.add(new GrupoVista.GrupoLinha(e, (byte) Math.min(127, x.vitorias()),
                (byte) Math.min(127, x.derrotas()), (short) Math.max(-32768, Math.min(32767, x.saldo())),
                x.pontos(), (byte) Math.min(127, x.posicao()), classificado));
        }
        return new GrupoVista(g.indice(), g.nome(), linhas);
    }

    /**
     * The heat counts as seeded when it is not the decisive heat and a decisive heat with sides
     * exists. In that case each row flags players who also appear in the decisive heat.
     */
    static BateriaVista bateria(Torneio t, Confronto c) {
        Confronto d = t.chave.decisiva();
        boolean semeada = !c.decisiva && d != null && !d.lados.isEmpty();
        List<BateriaVista.BateriaLinha> linhas = new ArrayList<>();
        // Finished heats list their placements in ascending order, with points clamped to 0..32767
        // and placement and KOs to 0..127. Unfinished heats list the player sides with zero stats,
        // and the flag that marks placement 1 is set true on every row.
        if (c.concluido() && !c.colocacoes.isEmpty()) {
            List<Confronto.ResultadoFfa> rs = new ArrayList<>(c.colocacoes);
            rs.sort(java.util.Comparator.comparingInt(Confronto.ResultadoFfa::colocacao));
            for (Confronto.ResultadoFfa r : rs) {
                // A placement whose uuid matches no side of the heat is shown as A_DEFINIR.
                Lado lado = ladoDe(c, r.uuid());
                linhas.add(new BateriaVista.BateriaLinha(lado == null ? EntradaVista.A_DEFINIR : entrada(t, lado),
                    (short) Math.min(32767, Math.max(0, r.pontos())), (byte) Math.min(127, Math.max(0, r.colocacao())),
                    (byte) Math.min(127, Math.max(0, r.kos())), r.colocacao() == 1, semeada && d.tem(r.uuid())));
            }
        } else {
            for (Lado x : c.lados) if (x.ehJogador())
                linhas.add(new BateriaVista.BateriaLinha(entrada(t, x), (short) 0, (byte) 0, (byte) 0, true, semeada && d.tem(x.uuid())));
        }
        return new BateriaVista(c.id, c.rodada, c.indice, c.decisiva, c.estado, c.chamadaMs, linhas);
    }

    /**
     * Returns the first side that matches u, or null if none does.
     */
    private static Lado ladoDe(Confronto c, UUID u) {
        for (Lado l : c.lados) if (l.de(u)) return l;
        return null;
    }

    /**
     * A null unit returns base unchanged. Only matches, groups and heats that contain the unit are
     * rebuilt, and the rest are reused. If nothing matched, base itself is returned.
     */
    public static ChaveVista para(ChaveVista base, UUID unidade) {
        if (unidade == null) return base;
        boolean mudou = false;
        List<ConfrontoVista> l = new ArrayList<>(base.confrontos().size());
        for (ConfrontoVista c : base.confrontos()) {
            // For matches, only player entries (type 1) are compared, while group and heat rows
            // compare any entry uuid.
            boolean a = c.a().tipo() == 1 && unidade.equals(c.a().uuid());
            boolean b = c.b().tipo() == 1 && unidade.equals(c.b().uuid());
            if (!a && !b) { l.add(c); continue; }
            mudou = true;
            l.add(new ConfrontoVista(c.id(), c.rodada(), c.indice(), c.a().comEu(a), c.b().comEu(b),
                c.estado(), c.vencedor(), c.placarA(), c.placarB(), c.motivo(), c.roundAtual(), c.chamadaMs(),
                c.secao(), c.rodadaSecao(), c.grupo(), c.destinoVencedor(), c.destinoPerdedor()));
        }
        List<GrupoVista> gs = new ArrayList<>(base.grupos().size());
        for (GrupoVista g : base.grupos()) {
            boolean tem = false;
            for (GrupoVista.GrupoLinha x : g.linhas()) if (unidade.equals(x.entrada().uuid())) tem = true;
            if (!tem) { gs.add(g); continue; }
            mudou = true;
            List<GrupoVista.GrupoLinha> ls = new ArrayList<>();
            for (GrupoVista.GrupoLinha x : g.linhas()) ls.add(x.comEu(unidade));
            gs.add(new GrupoVista(g.indice(), g.nome(), ls));
        }
        List<BateriaVista> bs = new ArrayList<>(base.baterias().size());
        for (BateriaVista v : base.baterias()) {
            boolean tem = false;
            for (BateriaVista.BateriaLinha x : v.linhas()) if (unidade.equals(x.entrada().uuid())) tem = true;
            if (!tem) { bs.add(v); continue; }
            mudou = true;
            List<BateriaVista.BateriaLinha> ls = new ArrayList<>();
            for (BateriaVista.BateriaLinha x : v.linhas()) ls.add(x.comEu(unidade));
            bs.add(new BateriaVista(v.id(), v.rodada(), v.indice(), v.decisiva(), v.estado(), v.chamadaMs(), ls));
        }
        return mudou ? new ChaveVista(base.torneioId(), base.nome(), base.formato(), base.tipoChave(),
            base.estado(), base.rodadaAtual(), base.totalRodadas(), l, base.agoraMs(), gs, bs) : base;
    }

    /**
     * When both the tournament and the player are given, the player is resolved to their unit with
     * unidadeDe. Otherwise the player id is passed through as the unit.
     */
    public static ChaveVista para(ChaveVista base, Torneio t, UUID jogador) {
        return para(base, t != null && jogador != null ? t.unidadeDe(jogador) : jogador);
    }

    /**
     * Copies the hall entry's fields one for one into the view record.
     */
    public static CampeaoVista campeao(HallEntrada h) {
        return new CampeaoVista(h.torneioId(), h.torneioNome(), h.campeao(), h.campeaoNome(),
            h.quandoMs(), h.presetChave(), h.viceNome(), h.tipo(), h.anfitriao(), h.lumens());
    }
}

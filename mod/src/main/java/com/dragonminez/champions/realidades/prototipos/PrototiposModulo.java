package com.dragonminez.champions.realidades.prototipos;

import com.dragonminez.champions.api.realidades.ChampionsRealidadesApi;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.rede.RealidadesEscolhaS2C;
import com.dragonminez.champions.realidades.salas.DadosJar;
import com.dragonminez.champions.realidades.servidor.api.RealidadesConteudo;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.dragonminez.champions.realidades.servidor.api.RealidadesPrototipos;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;

/**
 * A implementação do sistema de protótipos. Uma instância única ({@link #INSTANCIA}); o
 * que guarda é <em>por subida</em>, e morre com ela.
 *
 * <p>Contém também o sorteio das opções do Lab.
 */
public final class PrototiposModulo implements RealidadesPrototipos {

    public static final PrototiposModulo INSTANCIA = new PrototiposModulo();

    /** A fábrica do corpo; por omissão {@link CorpoMc}. */
    public static volatile Function<SubidaContexto, Corpo>
            fabricaCorpo = CorpoMc::new;

    /**
     * De onde saem as rotas que um jogador já venceu, para os protótipos que se podem
     * levar. Por omissão lê a ficha do jogador; pode ser trocada.
     */
    public static volatile BiFunction<SubidaContexto, UUID, Set<String>>
            rotasVencidas = PrototiposModulo::rotasDaFicha;

    private PrototiposModulo() {
    }

    /** O estado de uma subida. A lista é por jogador; o corpo, único e partilhado. */
    static final class Estado {
        /**
         * Kept so the bus hooks, which only see an entity, can read this climb's clock through
         * contextoDe.
         */
        final SubidaContexto ctx;
        /**
         * Built once per climb by fabricaCorpo in estado() and shared by every prototype of every
         * player.
         */
        final Corpo corpo;
        final Map<UUID, List<Prototipo>> porJogador = new LinkedHashMap<>();
        /** Protótipos extra dados durante a subida, para o sorteio não os repetir. */
        final Map<UUID, List<String>> extras = new LinkedHashMap<>();

        Estado(SubidaContexto ctx, Corpo corpo) {
            this.ctx = ctx;
            this.corpo = corpo;
        }
    }

    /** subidaId → estado. */
    private final Map<String, Estado> subidas = new LinkedHashMap<>();
    /** jogador → subidaId, para os ganchos do barramento acharem o seu dono. */
    private final Map<UUID, String> onde = new LinkedHashMap<>();

    // --- a fachada pública ---

    @Override
    public List<String> ids() {
        // A copy taken now, so the caller cannot change the contract through it.
        return List.copyOf(PrototiposConfig.CONTRATO.keySet());
    }

    @Override
    public int nivel(String prototipoId) {
        // An unknown id reports level 0.
        return PrototiposConfig.CONTRATO.getOrDefault(prototipoId, 0);
    }

    @Override
    public List<RealidadesEscolhaS2C.Opcao> sortear(SubidaContexto ctx, UUID jogador,
            int labLimite, String regra, Random rng) {
        PrototiposConfig cfg = PrototiposConfig.atual();
        RealidadesConteudo modulos = RealidadesModulos.conteudo();
        // Stays empty if the rule cannot be resolved; combina ignores an empty rule, so then no
        // option is weighted by it.
        String regraNorm = "";
        try {
            regraNorm = modulos.regra(regra);
        } catch (RuntimeException ignored) {
            // regra desconhecida → nenhuma opção combina pela regra
        }
        // Finals (the "final_" prefix) and nexo_negro make final-tagged prototypes match. A null
        // rule is never a final round.
        boolean rodada = regra != null && (regra.startsWith("final_") || "nexo_negro".equals(regra));

        Set<String> jaTenho = new HashSet<>();
        // The first element of each entry is the prototype id.
        for (String[] p : ctx.prototiposDe(jogador)) {
            jaTenho.add(p[0]);
        }
        // Extras given mid-climb count as held, so the draw never offers them again.
        jaTenho.addAll(extrasDe(ctx, jogador));
        // Os levaveis só entram na primeira posição e com o Lab no nível pedido.
        Set<String> levaveis = Set.of();
        int lab = ctx.labNivel(jogador);
        if (ctx.posicao() <= 0 && lab >= cfg.sorteio.levarNivel) {
            levaveis = levaveis(ctx, jogador, cfg);
        }
        List<Sorteio.Carta> cartas = Sorteio.sortear(cfg, labLimite, jaTenho,
                regraNorm, rodada, levaveis, lab, rng);

        List<RealidadesEscolhaS2C.Opcao> opcoes = new ArrayList<>();
        for (Sorteio.Carta c : cartas) {
            // Nível 4 não tem mk.
            int mk = c.nivel() >= 4 ? 0 : Math.max(1, ctx.mk(jogador, c.id()));
            // Below level 4 the offered mk is at least 1; e.g. a player mk of 0 is offered as 1.
            opcoes.add(new RealidadesEscolhaS2C.Opcao(c.id(), c.nivel(), mk, c.combina()));
        }
        return opcoes;
    }

    /**
     * Os protótipos que se podem levar: os que combinam com as regras das rotas que o
     * jogador já venceu (incluindo as finais delas), exceto a rota atual.
     */
    Set<String> levaveis(SubidaContexto ctx, UUID jogador, PrototiposConfig cfg) {
        Set<String> vencidas;
        try {
            // Any failure or null from the swappable source means nothing can be carried in.
            vencidas = rotasVencidas.apply(ctx, jogador);
        } catch (RuntimeException e) {
            vencidas = Set.of();
        }
        if (vencidas == null || vencidas.isEmpty()) return Set.of();

        Set<String> regras = new HashSet<>();
        RealidadesConteudo modulos = RealidadesModulos.conteudo();
        for (String rotaK : vencidas) {
            Rota r = Rota.porChave(rotaK);
            // Skips unknown route keys, the route being climbed, and routes without realities.
            if (r == null || r == ctx.rota() || !r.temRealidades()) continue;
            try {
                for (String rid : modulos.realidades(r)) {
                    regras.add(modulos.regra(rid));
                }
                regras.add(modulos.regra(modulos.finalDe(r)));
            } catch (RuntimeException ignored) {
                // rota sem conteúdo legível — segue só com "final"
            }
            // Added even when the route's content fails to read, so final-tagged prototypes stay
            // carryable from any won route.
            regras.add("final");
        }

        Set<String> ids = new HashSet<>();
        for (PrototiposConfig.Def def : cfg.prototipos) {
            for (String tag : def.combina) {
                // One shared tag is enough to make a prototype carryable.
                if (regras.contains(tag)) {
                    ids.add(def.id);
                    break;
                }
            }
        }
        return ids;
    }

    /**
     * Lê as rotas vencidas da ficha do jogador: as entradas de {@code rotas} cujo
     * {@code finais} é maior que zero.
     */
    static Set<String> rotasDaFicha(SubidaContexto ctx, UUID jogador) {
        // A ficha pede-se pelo nome, que está no perfil online do jogador.
        String nome = null;
        for (ServerPlayer sp : ctx.online()) {
            if (sp.m_20148_().equals(jogador)) nome = sp.m_36316_().getName();
        }
        // The name lookup needs the player online; otherwise no route counts as won.
        if (nome == null) return Set.of();
        String fichaJson = ChampionsRealidadesApi.fichaJson(nome);
        Set<String> vencidas = new HashSet<>();
        try {
            JsonElement el = JsonParser.parseString(fichaJson == null ? "" : fichaJson);
            if (!el.isJsonObject()) return vencidas;
            JsonObject root = el.getAsJsonObject();
            // { "rotas": { "<rota>": { "finais": 1 }, ... } }
            JsonObject rotas = root.has("rotas") && root.get("rotas").isJsonObject()
                    ? root.getAsJsonObject("rotas") : null;
            if (rotas == null) return vencidas;
            for (Map.Entry<String, JsonElement> e : rotas.entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject bloco = e.getValue().getAsJsonObject();
                // A non-numeric finais throws and ends the scan; routes read before it are kept
                // and returned.
                if (bloco.has("finais") && bloco.get("finais").getAsInt() > 0) vencidas.add(e.getKey());
            }
        } catch (RuntimeException ignored) {
            // ficha não é JSON legível → nenhuma rota vencida
        }
        return vencidas;
    }

    @Override
    public void aplicar(SubidaContexto ctx, UUID jogador, String prototipoId, int mk) {
        ligar(ctx, jogador, prototipoId, mk);
    }

    /** A implementação real do dar — devolve o protótipo para quem o quer manter. */
    Prototipo ligar(SubidaContexto ctx, UUID jogador, String prototipoId, int mk) {
        // Unknown ids and null arguments record nothing and return null.
        if (ctx == null || jogador == null || !PrototiposConfig.CONTRATO.containsKey(prototipoId)) {
            return null;
        }
        Estado e = estado(ctx);
        List<Prototipo> lista = e.porJogador.computeIfAbsent(jogador, k -> new ArrayList<>());
        // Não se liga duas vezes o mesmo protótipo.
        for (Prototipo existente : lista) {
            // Returns the one already linked with its original mk; the requested mk is ignored.
            if (existente.id.equals(prototipoId)) return existente;
        }
        // Nível 4 entra sempre com mk 1; os outros ficam entre 1 e 3.
        int mkF = PrototiposConfig.CONTRATO.get(prototipoId) >= 4 ? 1
                : Math.max(1, Math.min(3, mk));
        // mkF above is clamped; e.g. a requested 5 becomes 3 and 0 becomes 1.
        Prototipo p = Efeitos.criar(ctx, e.corpo, PrototiposConfig.atual(), prototipoId, mkF, jogador);
        // On this failure the player's list may be left empty, and onde is not updated.
        if (p == null) return null;
        lista.add(p);
        // Registered before ligar runs, so a prototype whose ligar throws still gets tique and
        // desligar; the failure is only logged. A player maps to one climb at a time, and linking
        // in a new climb repoints it.
        onde.put(jogador, ctx.subida());
        try {
            p.ligar(ctx.agoraMs());
        } catch (RuntimeException ex) {
            DadosLog.aviso("Protótipo {} não ligou: {}", prototipoId, ex.toString());
        }
        return p;
    }

    @Override
    public void limpar(SubidaContexto ctx) {
        if (ctx == null) return;
        // Removed first, so the hooks and tique stop finding this climb before its prototypes are
        // switched off.
        Estado e = subidas.remove(ctx.subida());
        if (e == null) return;
        for (List<Prototipo> lista : e.porJogador.values()) {
            for (Prototipo p : lista) {
                try {
                    p.desligar();
                } catch (RuntimeException ex) {
                    DadosLog.aviso("Protótipo {} não desligou: {}", p.id, ex.toString());
                }
            }
        }
        for (UUID j : e.porJogador.keySet()) {
            // Only drops the mapping if it still points here, since the player may already be
            // linked in another climb.
            if (ctx.subida().equals(onde.get(j))) onde.remove(j);
        }
        for (UUID j : e.extras.keySet()) {
            if (ctx.subida().equals(onde.get(j))) onde.remove(j);
        }
        e.porJogador.clear();
        e.extras.clear();
        // Os dados da luz são da subida e saem com ela
        ctx.dados().keySet().removeIf(k -> k.startsWith("rl2a.luz."));
    }

    @Override
    public boolean salvarQueda(SubidaContexto ctx, ServerPlayer jogador, String causa) {
        // A null player is never saved.
        return jogador != null && salvarQueda(ctx, jogador.m_20148_(), causa);
    }

    /**
     * Tenta salvar uma queda: primeiro os ganchos de retorno do próprio, depois os
     * protótipos dos parceiros, por fim os restantes do próprio.
     */
    public boolean salvarQueda(SubidaContexto ctx, UUID afetado, String causa) {
        Estado e = subidas.get(ctx.subida());
        if (e == null) return false;
        long agora = ctx.agoraMs();
        // Primeiro os ganchos de retorno do próprio
        List<Prototipo> próprios = e.porJogador.getOrDefault(afetado, List.of());
        for (Prototipo p : próprios) {
            if (!(p instanceof Efeitos.GanchoRetorno)) continue;
            // The first prototype that saves ends the search, so at most one saves a given fall.
            if (p.aoCair(causa, agora)) return true;
        }
        // Depois os dos parceiros — mas não os dele
        for (Map.Entry<UUID, List<Prototipo>> ent : e.porJogador.entrySet()) {
            if (ent.getKey().equals(afetado)) continue;
            for (Prototipo p : ent.getValue()) {
                if (p.aoParceiroCair(afetado, causa, agora)) return true;
            }
        }
        // Por fim os restantes do próprio, pela ordem em que se ligaram
        for (Prototipo p : próprios) {
            if (p instanceof Efeitos.GanchoRetorno) continue;
            if (p.aoCair(causa, agora)) return true;
        }
        return false;
    }

    @Override
    public void tique(SubidaContexto ctx, long agoraMs) {
        Estado e = subidas.get(ctx.subida());
        if (e == null) return;
        for (List<Prototipo> lista : e.porJogador.values()) {
            for (Prototipo p : lista) {
                try {
                    // A throwing prototype is logged and skipped, so the others still tick.
                    p.tique(agoraMs);
                } catch (RuntimeException ex) {
                    DadosLog.aviso("Protótipo {}: {}", p.id, ex.toString());
                }
            }
        }
    }

    // --- o que os ganchos consultam ---

    /** O mk de um protótipo num jogador, ou 0 se não o tem. */
    public static int mk(SubidaContexto ctx, UUID jogador, String prototipoId) {
        PrototiposModulo m = INSTANCIA;
        Estado e = m.subidas.get(ctx.subida());
        if (e == null) return 0;
        for (Prototipo p : e.porJogador.getOrDefault(jogador, List.of())) {
            if (p.id.equals(prototipoId)) return p.mk;
        }
        return 0;
    }

    /** Um parâmetro de um protótipo do jogador, ou o padrão dado se o não tem. */
    public static double param(SubidaContexto ctx, UUID jogador, String prototipoId,
            String chave, double padrao) {
        int mk = mk(ctx, jogador, prototipoId);
        // Without the prototype, the default is returned without consulting the config.
        return mk <= 0 ? padrao
                : PrototiposConfig.atual().param(prototipoId, mk, chave, padrao);
    }

    /**
     * Dá um protótipo extra, sorteado dos que o jogador ainda não tem, respeitando o
     * teto de protótipos da divergência. Devolve o id dado, ou vazio se nenhum.
     */
    public static String darExtra(SubidaContexto ctx, UUID jogador, Random rng) {
        PrototiposConfig cfg = PrototiposConfig.atual();
        Set<String> todos = new HashSet<>();
        for (String[] p : ctx.prototiposDe(jogador)) {
            todos.add(p[0]);
        }
        todos.addAll(INSTANCIA.extrasDe(ctx, jogador));
        // O teto de protótipos da divergência atual.
        int teto = -1;
        try {
            // -1 means no cap. E.g. a cap of 3 with 3 already held gives no extra.
            teto = RealidadesModulos.regras().ajustes(ctx.divergencia()).maxPrototipos();
        } catch (RuntimeException ignored) {
            // divergência sem ajustes → sem teto próprio
        }
        if (teto >= 0 && todos.size() >= teto) return "";
        // The lab is capped at the level-3 requirement, so tiers that need more never come as
        // extras. No rule or carry-ins weight this draw.
        List<Sorteio.Carta> cartas = Sorteio.sortear(cfg, Math.min(ctx.labNivel(jogador),
                cfg.labPara(3)), todos, "", false, Set.of(), 0, rng);
        if (cartas.isEmpty()) return "";
        // Only the first card is used.
        String id = cartas.get(0).id();
        // Liga com o mk acumulado do jogador.
        Prototipo p = INSTANCIA.ligar(ctx, jogador, id, ctx.mk(jogador, id));
        if (p == null) return "";
        // Recorded only after a successful link, so later draws in this climb skip it.
        INSTANCIA.estado(ctx).extras.computeIfAbsent(jogador, k -> new ArrayList<>()).add(id);
        // Passes the clamped mk from ligar, not the requested one.
        ctx.darPrototipo(jogador, id, p.mk);
        return id;
    }

    /** Os protótipos que entraram como extra nesta subida. */
    List<String> extrasDe(SubidaContexto ctx, UUID jogador) {
        Estado e = subidas.get(ctx.subida());
        // Returns the stored list, not a copy.
        return e == null ? List.of() : e.extras.getOrDefault(jogador, List.of());
    }

    // --- o barramento ---

    /** Os protótipos ligados a um jogador — vazio numa run sem nenhum, e é barato. */
    List<Prototipo> doJogador(UUID jogador) {
        // Also returns the stored list, which is why the event hooks iterate a copy.
        String subida = onde.get(jogador);
        if (subida == null) return List.of();
        Estado e = subidas.get(subida);
        return e == null ? List.of() : e.porJogador.getOrDefault(jogador, List.of());
    }

    SubidaContexto contextoDe(UUID jogador) {
        String subida = onde.get(jogador);
        Estado e = subida == null ? null : subidas.get(subida);
        return e == null ? null : e.ctx;
    }

    boolean vazio() {
        // True when no player is mapped to any climb; this is the fast exit for every event hook.
        return onde.isEmpty();
    }

    // --- consultas ---

    public int ligados(SubidaContexto ctx) {
        Estado e = subidas.get(ctx.subida());
        if (e == null) return 0;
        int n = 0;
        for (List<Prototipo> l : e.porJogador.values()) {
            n += l.size();
        }
        return n;
    }

    public List<Prototipo> ligadosDe(SubidaContexto ctx, UUID jogador) {
        Estado e = subidas.get(ctx.subida());
        return e == null ? List.of() : List.copyOf(e.porJogador.getOrDefault(jogador, List.of()));
    }

    /** Desliga e esquece todas as subidas. */
    public void esquecerTudo() {
        // Iterates a copy because limpar removes from subidas. The clears below drop anything left
        // behind.
        for (Estado e : List.copyOf(subidas.values())) {
            limpar(e.ctx);
        }
        subidas.clear();
        onde.clear();
    }

    private Estado estado(SubidaContexto ctx) {
        // The body is built on a climb's first use. Swapping fabricaCorpo later only affects new
        // climbs.
        return subidas.computeIfAbsent(ctx.subida(),
                k -> new Estado(ctx, fabricaCorpo.apply(ctx)));
    }

    /** Avisos no log das Realidades. */
    static final class DadosLog {
        static void aviso(String msg, Object... a) {
            DadosJar.LOG.warn(
                    "[Realidades] " + msg, a);
        }
    }
}

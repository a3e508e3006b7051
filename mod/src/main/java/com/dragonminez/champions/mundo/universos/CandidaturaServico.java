/*
 * Keeps each player's candidacy state for three paths (hakaishin, anjo, kaioshin) in memory and
 * persists it to candidatura.json in the world data folder. Merit enters through merito and
 * meritoFonte, which filter by source and path and then hand crediting and readiness checks to a
 * CandidaturaRegras built fresh from the current config. escolher handles path switches with an
 * optional zeni charge, and estado builds the JSON snapshot of a player's progress. ESTADOS,
 * CADEIRAS and FONTES_USADAS are static maps shared by all methods and written out by salvar.
 * iniciar must run first so that cfg, the saved data and the seat entries exist.
 */
package com.dragonminez.champions.mundo.universos;

import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.MundoTab;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.nucleo.CandidaturaRegras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder; the private constructor blocks instances, and all state lives in static
 * fields.
 */
public final class CandidaturaServico {

    /**
     * Shared by config loading and by turning states and seats into JSON trees; HTML escaping is
     * off so text such as player data is kept as written.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Defaults that cfg starts with; a loaded config replaces them only when the load reports ok.
     */
    public static final class Config {
        public double meritoTeto = 10_000.0;
        public double legadoPorEstagio = 500.0;
        public double legadoTetoFracao = 0.20;
        /**
         * Converted to milliseconds in regras, so 30 days becomes 2,592,000,000 ms.
         */
        public int cooldownTrocaDias = 30;
        public boolean atribuicaoLiberada = false;
        public String requisitoSaga = "";
        /**
         * Five merit thresholds, one per step; regras copies them only when there are exactly
         * five, otherwise the rules object keeps its own.
         */
        public double[] degraus = {1_000, 2_000, 3_500, 6_000, 10_000};
        public int recargaLivreDias = 7;
        public double perdaTroca = 0.20;
        public double zeniFracao = 0.10;
        public long zeniMin = 1_000_000L;
        public long zeniMax = 100_000_000L;
        /**
         * Replaces whatever quantity the caller passes for the "diaria" source; zero or a negative
         * value turns that source off.
         */
        public int meritoDiaria = 10;
        /**
         * Weekly cap per source, copied into every rules object; "fauna" and "rito" caps are added
         * in regras rather than here.
         */
        public Map<String, Integer> tetoSemanalFonte =
                new LinkedHashMap<>(Map.of("chefe", 600, "suporte", 600, "reparo", 600,
                        "faccao", 400, "diaria", 70, "treino", 200));
        /**
         * Sources that count for each path in merito; "fauna", "diaria" and "rito" are accepted
         * for every path regardless of this list.
         */
        public Map<String, List<String>> fontesPorCaminho = new LinkedHashMap<>(Map.of(
                "hakaishin", List.of("chefe", "faccao"),
                "anjo", List.of("suporte", "diaria", "treino"),
                "kaioshin", List.of("reparo", "faccao")));
        /**
         * Only the technique names are read in this class, and they are listed per path in estado.
         */
        public Map<String, Kit> kits = new LinkedHashMap<>(Map.of(
                "hakaishin", new Kit(List.of("hakai_menor"), 0.60, 1.30, 1.50),
                "anjo", new Kit(List.of("instinto_esquiva"), 0.60, 1.30, 1.50),
                "kaioshin", new Kit(List.of("barreira_kai", "cura_kai"), 0.60, 1.30, 1.50)));
    }

    /**
     * The public no-argument constructor lets Gson build kits from the config file; the package
     * constructor fills the defaults above.
     */
    public static final class Kit {
        public List<String> tecnicas;
        public double fatorDano;
        public double fatorCusto;
        public double fatorRecarga;
        public boolean pvp = false;

        public Kit() {
        }

        Kit(List<String> tecnicas, double fatorDano, double fatorCusto, double fatorRecarga) {
            this.tecnicas = tecnicas;
            this.fatorDano = fatorDano;
            this.fatorCusto = fatorCusto;
            this.fatorRecarga = fatorRecarga;
        }
    }

    /**
     * One seat per universe and path, created empty in iniciar and saved with the candidates.
     */
    public static final class Cadeira {
        public String ocupante;
        public long desde;
        public long mandatoAte;
        public String decretoAtivo;
        public List<String> historico = new ArrayList<>();
    }

    private static Config cfg = new Config();
    /**
     * Candidacy state keyed by player UUID; entries are created lazily by registrarFeito, escolher
     * and admin.
     */
    private static final Map<UUID, CandidaturaRegras.Estado> ESTADOS = new HashMap<>();
    /**
     * Keys have the form "universe:pathId", for example "3:anjo"; the linked map keeps insertion
     * order in the saved file.
     */
    private static final Map<String, Cadeira> CADEIRAS = new LinkedHashMap<>();
    // Fontes que têm chamador próprio; as demais só aparecem depois de usadas
    private static final Set<String> COM_CHAMADOR = Set.of("chefe", "suporte", "reparo", "faccao");
    /**
     * Sorted set of non-caller sources seen so far; persisted, and read by estado to decide which
     * sources to show.
     */
    private static final java.util.Set<String> FONTES_USADAS = new java.util.TreeSet<>();

    private CandidaturaServico() {
    }

    /**
     * Builds a new rules object on every call, so a caller such as meritoFonte can change its caps
     * without touching other callers.
     */
    static CandidaturaRegras regras() {
        CandidaturaRegras r = new CandidaturaRegras();
        r.meritoTeto = cfg.meritoTeto;
        r.legadoPorEstagio = cfg.legadoPorEstagio;
        r.legadoTetoFracao = cfg.legadoTetoFracao;
        r.cooldownTrocaMs = cfg.cooldownTrocaDias * 86_400_000L;
        r.atribuicaoLiberada = cfg.atribuicaoLiberada;
        r.requisitoSaga = cfg.requisitoSaga;
        r.tetoSemanalFonte.clear();
        r.tetoSemanalFonte.putAll(cfg.tetoSemanalFonte);
        // A config array of any length other than five is ignored, which keeps index use such as
        // degraus[alvo - 1] inside its bounds.
        if (cfg.degraus != null && cfg.degraus.length == 5) {
            r.degraus = cfg.degraus.clone();
        }
        r.recargaLivreMs = cfg.recargaLivreDias * 86_400_000L;
        r.perdaTroca = cfg.perdaTroca;
        r.zeniFracao = cfg.zeniFracao;
        r.zeniMin = cfg.zeniMin;
        r.zeniMax = cfg.zeniMax;
        // The fauna cap always comes from the fauna rewards rules, while the rito cap is only a
        // fallback, so a "rito" entry in the config wins.
        r.tetoSemanalFonte.put("fauna", com.dragonminez.champions.fauna.espaco.premios.FaunaPremiosRegras.meritoTeto());
        r.tetoSemanalFonte.putIfAbsent(FONTE_RITO, com.dragonminez.champions.mundo.dia.DiaConfig.get().rito.tetoSemana);
        return r;
    }

    /**
     * A null id is treated as an empty string, so it and any unknown id map to null.
     */
    static CandidaturaRegras.Caminho caminho(String id) {
        return switch (id == null ? "" : id) {
            case "hakaishin" -> CandidaturaRegras.Caminho.DESTRUICAO;
            case "anjo" -> CandidaturaRegras.Caminho.ANJO;
            case "kaioshin" -> CandidaturaRegras.Caminho.KAIOSHIN;
            default -> null;
        };
    }

    /**
     * A missing path maps to the empty string, which is what callers show for "no path".
     */
    static String id(CandidaturaRegras.Caminho c) {
        if (c == null) return "";
        return switch (c) {
            case DESTRUICAO -> "hakaishin";
            case ANJO -> "anjo";
            case KAIOSHIN -> "kaioshin";
        };
    }

    /**
     * Loads the config, then the saved data, then makes sure every universe has all three seats;
     * with 2 universes that gives six keys from "1:hakaishin" to "2:kaioshin".
     */
    static void iniciar() {
        Path path = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("mundo").resolve("candidatura.json");
        var carga = com.dragonminez.champions.arquivos.ConfigDoDono.carregar(path, Config.class, Config::new, GSON);
        // The error text is stored on every load, and cfg is only swapped on success, so a failed
        // load keeps the previous config.
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
        carregar();
        // carregar has just cleared CADEIRAS, so putIfAbsent only adds seats that the saved file
        // did not contain.
        for (int u = 1; u <= UniversoServico.config().universos; u++) {
            for (String c : java.util.List.of("hakaishin", "anjo", "kaioshin")) {
                CADEIRAS.putIfAbsent(u + ":" + c, new Cadeira());
            }
        }
    }

    /**
     * Volatile so that a read on another thread sees the latest load result.
     */
    public static volatile String ultimoErroConfig = "";

    public static final String FONTE_RITO = "rito";
    public static final String FONTE_DIARIA = "diaria";

    /**
     * Reloads only the config; player states, seats and used sources are left as they are.
     */
    static void recarregarConfig() {
        Path path = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("dragonminez").resolve("mundo").resolve("candidatura.json");
        var carga = com.dragonminez.champions.arquivos.ConfigDoDono.carregar(path, Config.class, Config::new, GSON);
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
    }

    /**
     * Both "before merit" hooks run ahead of every gate, so they see the call even when universes
     * are off or the player has no path. Example with defaults: a hakaishin player with source
     * "chefe" and quantity 50 passes the path list and is credited; "suporte" returns 0; "diaria"
     * ignores the quantity and uses 10.
     */
    public static double merito(ServerPlayer player, String fonte, int quantidade) {
        if (player == null || quantidade <= 0) return 0;
        com.dragonminez.champions.mundo.dia.MapaDoDiaServico.antesMerito(player, fonte);
        com.dragonminez.champions.mundo.herdeiro.HerdeiroServico.antesMerito(player, fonte, quantidade);
        if (!MundoConfig.ligado("universos")) return 0;
        CandidaturaRegras.Estado est = ESTADOS.get(player.m_20148_());
        boolean fauna = "fauna".equals(fonte);
        // Fauna merit is dropped when the fauna world is inactive or its cap is zero.
        if (fauna && (!com.dragonminez.champions.fauna.espaco.premios.FaunaPremiosRegras.mundoAtivo()
                || com.dragonminez.champions.fauna.espaco.premios.FaunaPremiosRegras.meritoTeto() == 0)) return 0;
        boolean diaria = FONTE_DIARIA.equals(fonte);
        if (diaria) {
            quantidade = Math.max(0, cfg.meritoDiaria);
            if (quantidade == 0) return 0;
        }
        // Marks a capped non-caller source as used before the path check, so a player without a
        // path can still make it show up in estado.
        if (fonte != null && !COM_CHAMADOR.contains(fonte) && (fauna || cfg.tetoSemanalFonte.containsKey(fonte))) {
            FONTES_USADAS.add(fonte);
        }
        // Without a state or a chosen path there is nothing to credit.
        if (est == null || est.caminho == null) return 0;
        java.util.List<String> fontes = cfg.fontesPorCaminho.getOrDefault(id(est.caminho), java.util.List.of());
        if (!fauna && !diaria && !FONTE_RITO.equals(fonte) && !fontes.contains(fonte)) return 0;
        // creditar applies the weekly caps for the current week and returns only the merit
        // actually added.
        double ganho = regras().creditar(est, fonte, quantidade, UniversoServico.semanaAtual());
        // The readiness feat is only checked after a real gain; registrarFeito audits it once,
        // however many later gains follow.
        if (ganho > 0 && regras().pronto(est, est.caminho, LegadoServico.estagio(player))) {
            registrarFeito(player, "pronto_" + id(est.caminho));
        }
        // The after-hook also runs with a zero gain.
        com.dragonminez.champions.mundo.dia.MapaDoDiaServico.depoisMerito(player, ganho);
        return ganho;
    }

    public static String caminhoDe(UUID id) {
        CandidaturaRegras.Estado e = id == null ? null : ESTADOS.get(id);
        return e == null ? "" : id(e.caminho);
    }

    public static String caminhoAtual(ServerPlayer player) {
        CandidaturaRegras.Estado e = player == null ? null : ESTADOS.get(player.m_20148_());
        return e == null ? "" : id(e.caminho);
    }

    public static double meritoAtual(ServerPlayer player) {
        CandidaturaRegras.Estado e = player == null ? null : ESTADOS.get(player.m_20148_());
        if (e == null || e.caminho == null) return 0;
        return regras().meritoTotal(e, e.caminho, LegadoServico.estagio(player));
    }

    /**
     * Credits a source whose weekly cap is given by the caller, and only when the player's path id
     * equals caminhoEsperado. The heir hook runs before the cap and module checks, so it sees
     * calls that earn nothing.
     */
    public static double meritoFonte(ServerPlayer player, String fonte, String caminhoEsperado, int mult, int teto) {
        if (player == null || mult <= 0) return 0;
        com.dragonminez.champions.mundo.herdeiro.HerdeiroServico.antesMerito(player, fonte, mult);
        if (teto <= 0 || !MundoConfig.ligado("universos")) return 0;
        CandidaturaRegras.Estado e = ESTADOS.get(player.m_20148_());
        if (e == null || e.caminho == null) return 0;
        if (!id(e.caminho).equals(caminhoEsperado)) return 0;
        CandidaturaRegras r = regras();
        // O teto semanal desta fonte vem do chamador
        r.tetoSemanalFonte.put(fonte, teto);
        double ganho = r.creditar(e, fonte, mult, UniversoServico.semanaAtual());
        // Unlike merito, a positive gain here marks the source as used and saves straight away.
        if (ganho > 0) { FONTES_USADAS.add(fonte); salvar(); }
        if (ganho > 0 && r.pronto(e, e.caminho, LegadoServico.estagio(player))) {
            registrarFeito(player, "pronto_" + id(e.caminho));
        }
        return ganho;
    }

    /**
     * Creates an empty state when the player has none; the audit entry is written only when the
     * rules report the feat as new.
     */
    public static boolean registrarFeito(ServerPlayer player, String feito) {
        CandidaturaRegras.Estado estado = ESTADOS.computeIfAbsent(player.m_20148_(),
                id -> new CandidaturaRegras.Estado());
        boolean novo = regras().registrarFeito(estado, feito);
        if (novo) {
            JsonObject dado = new JsonObject();
            dado.addProperty("jogador", player.m_36316_().getName());
            dado.addProperty("feito", feito);
            MundoArquivos.auditar("candidatura", "feito", dado);
        }
        return novo;
    }

    /**
     * Returns a result code: "invalido", "sem_universo", "mesmo", "recarga", "zeni", a code from
     * the rules, or "ok". Steps run in order: validate, simulate, charge, then apply, so zeni is
     * taken only after the simulation accepted the switch.
     */
    static String escolher(ServerPlayer player, String id) {
        CandidaturaRegras.Caminho destino = caminho(id);
        if (destino == null) return "invalido";
        if (UniversoServico.universoDe(player.m_20148_()) <= 0) return "sem_universo";
        CandidaturaRegras.Estado est = ESTADOS.computeIfAbsent(player.m_20148_(), i -> new CandidaturaRegras.Estado());
        // The previous path id is kept for the audit record, because trocar changes est.caminho.
        String antes = id(est.caminho);
        if (est.caminho == destino) return "mesmo";
        if (!com.dragonminez.champions.mundo.MundoServico.trocaLiberada(player)) return "recarga";
        CandidaturaRegras r = regras();
        long agora = System.currentTimeMillis();
        // Only a candidate's real zeni balance is looked up; other players are simulated with a
        // balance of 0.
        long saldo = CandidaturaRegras.candidato(est) ? com.dragonminez.champions.api.CaminhoApi.saldoZeni(player) : 0;
        CandidaturaRegras.Troca sim = r.simularTroca(est, destino, agora, saldo);
        if (!"ok".equals(sim.codigo())) return sim.codigo();
        // The charge happens before the real switch; a failed charge stops the switch with "zeni".
        if (sim.comCusto() && !com.dragonminez.champions.api.CaminhoApi.cobrarZeni(player, sim.zeni())) return "zeni";
        // Once the charge has succeeded, Long.MAX_VALUE is passed as the balance, so trocar is not
        // given the balance left after the charge.
        CandidaturaRegras.Troca feito = r.trocar(est, destino, agora, sim.comCusto() ? Long.MAX_VALUE : saldo);
        if (!"ok".equals(feito.codigo())) return feito.codigo();
        JsonObject a = new JsonObject();
        a.addProperty("jogador", player.m_36316_().getName());
        a.addProperty("de", antes);
        a.addProperty("para", id);
        a.addProperty("comCusto", feito.comCusto());
        a.addProperty("zeni", feito.zeni());
        a.addProperty("meritoPerdido", Math.round(feito.meritoPerdido()));
        MundoArquivos.auditar("candidatura", "caminho", a);
        // Updates the tab entries before saving, so other players see the new path at once.
        sincronizarTab(player.m_20148_(), est);
        salvar();
        return "ok";
    }

    public static CandidaturaRegras.Estado estadoDe(UUID id) {
        return id == null ? null : ESTADOS.get(id);
    }

    public static CandidaturaRegras regrasAtuais() {
        return regras();
    }

    public static String idCaminho(CandidaturaRegras.Caminho caminho) {
        return id(caminho);
    }

    /**
     * Sets tab entry "c" to the path id and entry "e" to "candidato", or to "herdeiro" when the
     * heir seal holds, but only for candidates; everyone else gets empty strings. Entries are
     * written only when they differ from the stored value, so repeated calls send no redundant
     * updates.
     */
    static void sincronizarTab(UUID id, CandidaturaRegras.Estado est) {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        boolean candidato = CandidaturaRegras.candidato(est);
        String alvoC = candidato ? id(est.caminho) : "";
        String alvoE = candidato ? "candidato" : "";
        if (candidato && com.dragonminez.champions.mundo.herdeiro.HerdeiroServico.seloHerdeiro(id, alvoC)) {
            alvoE = "herdeiro";
        }
        if (!Objects.equals(Objects.toString(MundoTab.valor(id, "c"), ""), alvoC)) {
            MundoTab.definir(server, id, "c", alvoC);
        }
        if (!Objects.equals(Objects.toString(MundoTab.valor(id, "e"), ""), alvoE)) {
            MundoTab.definir(server, id, "e", alvoE);
        }
    }

    /**
     * Does nothing for unknown players, so the tab is never filled for someone without a state.
     */
    public static void ressincronizarTab(UUID id) {
        CandidaturaRegras.Estado est = id == null ? null : ESTADOS.get(id);
        if (est != null) sincronizarTab(id, est);
    }

    /**
     * On success it audits, updates the tab, saves, announces the new candidate to the whole
     * server and resends the universe data; it returns false without side effects when the rules
     * say the trial is not passed.
     */
    public static boolean passouProvacao(ServerPlayer player) {
        if (player == null) return false;
        CandidaturaRegras.Estado est = ESTADOS.get(player.m_20148_());
        if (est == null || !regras().passouProvacao(est, LegadoServico.estagio(player), System.currentTimeMillis())) return false;
        JsonObject dado = new JsonObject();
        dado.addProperty("jogador", player.m_36316_().getName());
        dado.addProperty("caminho", id(est.caminho));
        MundoArquivos.auditar("candidatura", "candidato", dado);
        sincronizarTab(player.m_20148_(), est);
        salvar();
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // The broadcast is skipped when no server is running, but the state change is already
        // saved.
        if (server != null) {
            server.m_6846_().m_240416_(Component.m_237110_(
                    "mundo.caminho.anuncio.candidato", new Object[]{player.m_5446_(),
                    Component.m_237115_("mundo.caminho." + id(est.caminho))}), false);
        }
        UniversoServico.enviar(player);
        return true;
    }

    /**
     * est may be null here, and it is passed to the rules as is; "em_breve" means the trial screen
     * could not be opened.
     */
    static String pedirProvacao(ServerPlayer player) {
        CandidaturaRegras.Estado est = ESTADOS.get(player.m_20148_());
        if (!regras().provacaoLiberada(est, LegadoServico.estagio(player))) return "nao_liberada";
        return com.dragonminez.champions.api.CaminhoApi.abrirProvacao(player) ? "ok" : "em_breve";
    }

    /**
     * Admin command on the player's own state; a state created here starts at esquema 2. "ver"
     * returns early without any save.
     */
    public static String admin(ServerPlayer player, String acao, String valor) {
        CandidaturaRegras r = regras();
        CandidaturaRegras.Estado est = ESTADOS.computeIfAbsent(player.m_20148_(), id -> {
            CandidaturaRegras.Estado e = new CandidaturaRegras.Estado();
            e.esquema = 2;
            return e;
        });
        int estagio = LegadoServico.estagio(player);
        String nome = player.m_36316_().getName();
        String resultado;
        switch (acao) {
            case "ver" -> {
                int degrau = r.degrau(est, estagio);
                return nome + ": caminho=" + (est.caminho == null ? "-" : id(est.caminho))
                        + " estagio=" + r.estagio(est, estagio)
                        + " degrau=" + degrau
                        + " merito=" + (est.caminho == null ? 0 : Math.round(r.meritoTotal(est, est.caminho, estagio)))
                        + " proximo=" + Math.round(r.proximo(degrau))
                        + " recargaAte=" + (est.recargaAte <= System.currentTimeMillis() ? "livre" : new Date(est.recargaAte))
                        + " congelados=" + est.congelados;
            }
            // Sets stored merit so that the total lands on the chosen threshold. Example with
            // defaults: target 3 gives a floor of 3500; if legacy bonus makes the total 500 above
            // stored merit, stored becomes 3000, clamped to between 0 and meritoTeto.
            case "degrau" -> {
                int alvo;
                try {
                    alvo = Integer.parseInt(valor);
                } catch (NumberFormatException e) {
                    return "uso: degrau <0..5>";
                }
                if (est.caminho == null) return nome + " não tem caminho";
                if (alvo < 0 || alvo > 5) return "uso: degrau <0..5>";
                double piso = alvo == 0 ? 0 : r.degraus[alvo - 1];
                double bonus = r.meritoTotal(est, est.caminho, estagio) - est.merito.get(est.caminho);
                est.merito.put(est.caminho, Math.max(0, Math.min(r.meritoTeto, piso - Math.max(0, bonus))));
                resultado = "degrau " + r.degrau(est, estagio);
            }
            case "candidato" -> {
                if (est.caminho == null) return nome + " não tem caminho";
                // Only "nao" or "false" (any case) turns candidacy off; any other value, including
                // a missing one, turns it on.
                boolean ligar = !"nao".equalsIgnoreCase(valor) && !"false".equalsIgnoreCase(valor);
                if (ligar) {
                    est.candidato = est.caminho;
                    est.candidatoEm = System.currentTimeMillis();
                } else {
                    est.candidato = null;
                    est.candidatoEm = 0;
                }
                resultado = ligar ? "agora é Candidato" : "voltou a Aspirante";
            }
            // Clears the path through the rules; merit and feats stay, as the result text says.
            case "resetar" -> {
                CandidaturaRegras.resetar(est);
                resultado = "caminho zerado (Mérito e Feitos ficam)";
            }
            default -> { return "ações: ver | degrau <0..5> | candidato [sim|nao] | resetar"; }
        }
        // Reached only by "degrau", "candidato" and "resetar"; each one is audited, synced to the
        // tab, saved and resent to the player.
        JsonObject dado = new JsonObject();
        dado.addProperty("jogador", nome);
        dado.addProperty("acao", acao);
        dado.addProperty("valor", valor);
        MundoArquivos.auditar("candidatura", "admin_caminho", dado);
        sincronizarTab(player.m_20148_(), est);
        salvar();
        UniversoServico.enviar(player);
        return nome + ": " + resultado;
    }

    /**
     * Unknown players get a temporary empty state that is not stored, so opening the screen adds
     * nothing to ESTADOS; the tab is synced only for known players.
     */
    static JsonObject estado(ServerPlayer player) {
        CandidaturaRegras r = regras();
        CandidaturaRegras.Estado est = ESTADOS.getOrDefault(player.m_20148_(), new CandidaturaRegras.Estado());
        int estagio = LegadoServico.estagio(player);
        if (ESTADOS.containsKey(player.m_20148_())) sincronizarTab(player.m_20148_(), est);
        JsonObject o = new JsonObject();
        o.addProperty("caminho", id(est.caminho));
        long agora = System.currentTimeMillis();
        int degrau = r.degrau(est, estagio);
        o.addProperty("estagio", r.estagio(est, estagio).name().toLowerCase(java.util.Locale.ROOT));
        o.addProperty("degrau", degrau);
        o.addProperty("proximo", r.proximo(degrau));
        // Lower bound of the current step: 0 at step 0, otherwise the threshold just reached, for
        // example 2000 at step 2.
        o.addProperty("anterior", degrau <= 0 ? 0.0 : r.degraus[degrau - 1]);
        o.addProperty("meritoAtual", est.caminho == null ? 0 : Math.round(r.meritoTotal(est, est.caminho, estagio)));
        JsonArray degraus = new JsonArray();
        for (double d : r.degraus) degraus.add(d);
        o.add("degraus", degraus);
        JsonObject desbloq = new JsonObject();
        for (String item : CandidaturaRegras.ITENS) {
            desbloq.addProperty(item, r.desbloqueado(est, item, estagio));
        }
        o.add("desbloq", desbloq);
        o.addProperty("provacao", r.provacaoLiberada(est, estagio));
        boolean candidato = CandidaturaRegras.candidato(est);
        o.addProperty("trocaComCusto", candidato);
        o.addProperty("trocaZeniMin", r.zeniMin);
        o.addProperty("trocaZeniMax", r.zeniMax);
        o.addProperty("trocaZeniPct", Math.round(r.zeniFracao * 100));
        o.addProperty("trocaPerdaPct", Math.round(r.perdaTroca * 100));
        // Merit lost by a paid switch, for example 4000 stored merit × 0.20 = 800; non-candidates
        // switch without loss here.
        o.addProperty("trocaPerda", candidato
                ? Math.round(est.merito.get(est.caminho) * r.perdaTroca) : 0);
        o.addProperty("recargaLivreDias", cfg.recargaLivreDias);
        o.addProperty("recargaDias", cfg.cooldownTrocaDias);
        o.addProperty("recargaAte", est.recargaAte > agora ? est.recargaAte : 0L);
        JsonArray congelados = new JsonArray();
        if (est.congelados != null) {
            est.congelados.forEach(c -> congelados.add(id(c)));
        }
        o.add("congelados", congelados);
        o.addProperty("teto", r.meritoTeto);
        // Assignment counts as open only when the flag is on and a saga requirement is set.
        o.addProperty("liberado", cfg.atribuicaoLiberada && !cfg.requisitoSaga.isBlank());
        JsonArray caminhos = new JsonArray();
        for (CandidaturaRegras.Caminho c : CandidaturaRegras.Caminho.values()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id(c));
            item.addProperty("merito", Math.round(r.meritoTotal(est, c, estagio)));
            item.addProperty("pronto", r.pronto(est, c, estagio));
            JsonArray tecnicas = new JsonArray();
            com.dragonminez.champions.mundo.universos.CandidaturaServico.Kit kit =
                    cfg.kits.get(id(c));
            if (kit != null && kit.tecnicas != null) kit.tecnicas.forEach(tecnicas::add);
            item.add("kit", tecnicas);
            caminhos.add(item);
        }
        o.add("caminhos", caminhos);
        o.addProperty("feitos", est.feitos.size());
        // Players with no path can always choose; otherwise the cooldown end time decides.
        o.addProperty("podeTrocar", est.caminho == null || System.currentTimeMillis() >= est.recargaAte);
        o.addProperty("trocaAte", est.caminho != null && System.currentTimeMillis() < est.recargaAte ? est.recargaAte : 0L);
        o.addProperty("legadoPorEstagio", cfg.legadoPorEstagio);
        // Maximum legacy bonus, with defaults 0.20 × 10,000 = 2,000.
        o.addProperty("legadoTeto", cfg.legadoTetoFracao * cfg.meritoTeto);
        JsonObject teto = new JsonObject();
        cfg.tetoSemanalFonte.forEach(teto::addProperty);
        // The fauna cap is shown only after fauna merit has been seen at least once.
        if (FONTES_USADAS.contains("fauna")) {
            teto.addProperty("fauna", com.dragonminez.champions.fauna.espaco.premios.FaunaPremiosRegras.meritoTeto());
        }
        o.add("tetoFonte", teto);
        JsonObject fontes = new JsonObject();
        // Per path, caller-backed sources are always listed and other sources only once used; used
        // fauna is appended to every path that does not already list it.
        cfg.fontesPorCaminho.forEach((cid, lista) -> {
            JsonArray destaque = new JsonArray();
            for (String f : lista) {
                if (COM_CHAMADOR.contains(f) || FONTES_USADAS.contains(f)) destaque.add(f);
            }
            if (!lista.contains("fauna") && FONTES_USADAS.contains("fauna")) destaque.add("fauna");
            fontes.add(cid, destaque);
        });
        o.add("fontes", fontes);
        return o;
    }

    /**
     * Null while the world data folder is not known, which makes carregar and salvar do nothing.
     */
    private static Path arquivo() {
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("candidatura.json");
    }

    /**
     * Clears states and seats before reading, but used sources are added to the existing set. A
     * parse failure at any point is caught and logged, keeping whatever entries were put before
     * it.
     */
    private static void carregar() {
        ESTADOS.clear();
        CADEIRAS.clear();
        Path arquivo = arquivo();
        String texto = arquivo == null ? null : MundoArquivos.ler(arquivo);
        if (texto == null) return;
        try {
            JsonObject raiz = JsonParser.parseString(texto).getAsJsonObject();
            // The "candidatos" object is required; the seats and used-source list are optional.
            for (var e : raiz.getAsJsonObject("candidatos").entrySet()) {
                ESTADOS.put(UUID.fromString(e.getKey()),
                        GSON.fromJson(e.getValue(), CandidaturaRegras.Estado.class));
            }
            if (raiz.has("fontesUsadas")) {
                for (JsonElement f : raiz.getAsJsonArray("fontesUsadas")) FONTES_USADAS.add(f.getAsString());
            }
            if (raiz.has("cadeiras")) {
                for (var e : raiz.getAsJsonObject("cadeiras").entrySet()) {
                    CADEIRAS.put(e.getKey(), GSON.fromJson(e.getValue(), Cadeira.class));
                }
            }
            java.util.List<UUID> migrados = new java.util.ArrayList<>();
            // Migrated accounts get their tab entries refreshed, then one audit entry with the
            // count and a single save.
            ESTADOS.forEach((id, e) -> { if (CandidaturaRegras.migrar(e)) migrados.add(id); });
            if (!migrados.isEmpty()) {
                MundoServico.LOG.info("[Candidatura] Caminho: {} conta(s) migrada(s) para Aspirante (Mérito conservado)", migrados.size());
                for (UUID id : migrados) sincronizarTab(id, ESTADOS.get(id));
                JsonObject dado = new JsonObject();
                dado.addProperty("contas", migrados.size());
                MundoArquivos.auditar("candidatura", "migracao_caminho", dado);
                salvar();
            }
        } catch (RuntimeException e) {
            MundoServico.LOG.error("[Candidatura] dados ilegíveis", e);
        }
    }

    /**
     * Rewrites the whole file from memory on each call, with format version 2, through an atomic
     * write.
     */
    static void salvar() {
        Path arquivo = arquivo();
        if (arquivo == null) return;
        JsonObject raiz = new JsonObject();
        JsonObject candidatos = new JsonObject();
        JsonObject cadeiras = new JsonObject();
        ESTADOS.forEach((id, e) -> candidatos.add(id.toString(), GSON.toJsonTree(e)));
        CADEIRAS.forEach((chave, c) -> cadeiras.add(chave, GSON.toJsonTree(c)));
        raiz.add("candidatos", candidatos);
        raiz.add("cadeiras", cadeiras);
        raiz.addProperty("versao", 2);
        JsonArray fontesUsadas = new JsonArray();
        FONTES_USADAS.forEach(fontesUsadas::add);
        raiz.add("fontesUsadas", fontesUsadas);
        MundoArquivos.escreverAtomico(arquivo, raiz.toString());
    }

}

/*
 * Runs the Legado rebirth feature on the server. It keeps each player's progress in persistent NBT
 * and a Skript-fed base for stage 0 in memory, and handles milestone purchases, the rebirth,
 * reversal and staff audits. estado merges the NBT stages with the in-memory base into a
 * LegadoRegras.Estado, LegadoRegras decides purchases and eligibility, and gravar writes the
 * stages back. A rebirth writes a snapshot file and a journal entry before it resets anything, so
 * a failed reset can be restored and an interrupted run can be closed when the player next logs
 * in. iniciar must run first, since it loads the journal, prunes old snapshots and registers the
 * blocker, and parar saves the journal. The JSON built by estadoJson is what enviar sends to the
 * client screen.
 */
package com.dragonminez.champions.mundo.legado;

import com.dragonminez.champions.api.mundo.ChampionsLegadoApi;
import com.dragonminez.champions.arquivos.NbtSeguro;
import com.dragonminez.champions.character.CharacterSlotPersistence;
import com.dragonminez.champions.character.CharacterSlotService;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.nucleo.LegadoJournal;
import com.dragonminez.champions.mundo.nucleo.LegadoRegras;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Serviço do Legado (renascimento): estado persistente do jogador, compra de marcos,
 * renascimento com snapshot e journal, reversão e auditoria.
 */
public final class LegadoServico {

    /**
     * Key of the player's Legado compound, nested under PlayerPersisted in the persistent data.
     */
    public static final String TAG = "ChampionsLegado";

    /**
     * Skript-sent base per player UUID, held in memory only. iniciar clears it, so a player has no
     * stage 0 data and cannot rebirth until sincronizar runs again.
     */
    private static final Map<UUID, Base> BASE = new HashMap<>();
    /**
     * Journal entries keyed by runId. Insertion order is kept, so listar and journal.json list
     * runs in creation order.
     */
    private static final Map<String, LegadoJournal.Entrada> JOURNAL = new LinkedHashMap<>();

    /**
     * Skript callback. While it is null, renascer returns "skript", acao skips purchases and
     * prestige, and estadoJson reports pode as false.
     */
    private static ChampionsLegadoApi.Callback callback;
    private static MinecraftServer server;

    /**
     * A single shared instance, so the identity check in iniciar finds it and does not add a
     * second copy on a later start.
     */
    private static final Predicate<ServerPlayer> BLOQUEIO = LegadoCenaServico::ocupado;

    /** Sagas já avisadas no log, para avisar uma vez só por id. */
    private static final Set<String> SAGA_AVISADA = ConcurrentHashMap.newKeySet();

    private LegadoServico() {
    }

    // ==================== ciclo de vida ====================

    public static void iniciar(MinecraftServer servidor) {
        server = servidor;
        BASE.clear();
        carregarJournal();
        limparSnapshots();
        // Checks by identity against BLOQUEIO, so calling iniciar again in the same JVM registers
        // the blocker only once.
        if (PrestigeCinematicService.BLOCKERS.stream().noneMatch(b -> b == BLOQUEIO)) {
            PrestigeCinematicService.BLOCKERS.add(BLOQUEIO);
        }
    }

    public static void parar() {
        // The journal is written while pasta() can still resolve; after this only the server
        // reference is dropped.
        salvarJournal();
        server = null;
    }

    public static boolean configurar(ChampionsLegadoApi.Callback cb) {
        // Always returns true, and a later call replaces the earlier callback.
        callback = cb;
        return true;
    }

    public static boolean configurado() {
        return callback != null;
    }

    /** Login: resolve renascimentos pendentes do journal, concede títulos e envia o estado. */
    public static void entrou(ServerPlayer p) {
        // Journal recovery runs first, so the stage used for titles and the state sent afterwards
        // reflect any run it closed or marked reverted.
        recuperar(p);
        titulosRenascido(p, estagio(p));
        enviar(p);
    }

    public static void segundo(MinecraftServer servidor) {
    }

    // ==================== estado persistente ====================

    private static CompoundTag raiz(Player p) {
        CompoundTag root = p.getPersistentData();
        // Creates each nesting level when it is absent, so callers always get a live compound and
        // their writes land directly in the player's persistent data.
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (!per.m_128425_(TAG, 10)) {
            per.m_128365_(TAG, new CompoundTag());
        }
        return per.m_128469_(TAG);
    }

    /** Cópia do estado do Legado para guardar no slot. */
    public static CompoundTag paraSlot(Player p) {
        // A null player yields an empty compound instead of failing.
        return p == null ? new CompoundTag() : raiz(p).m_6426_();
    }

    /** Substitui o estado do Legado pelo que veio do slot e reenvia a tela. */
    public static void doSlot(Player p, CompoundTag salvo) {
        if (p == null) {
            return;
        }
        // Builds the path by hand instead of calling raiz, because the whole TAG compound is
        // replaced. A null salvo stores an empty compound, which estado then reads as default
        // values.
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        root.m_128469_("PlayerPersisted").m_128365_(TAG, salvo == null ? new CompoundTag() : salvo.m_6426_());
        // Only server players get the refreshed screen.
        if (p instanceof ServerPlayer sp) {
            enviar(sp);
        }
    }

    // ==================== regras vindas do legado.json ====================

    /** Regras montadas a partir da configuração do Legado. */
    static LegadoRegras regras() {
        // Looked up from MundoConfig on every call; nothing here caches the rules.
        return MundoConfig.legado().regras();
    }

    // ==================== estado e bônus ====================

    /**
     * Estado efetivo: o estágio 0 vem da base enviada pelo Skript (só em memória); os
     * estágios seguintes vêm do NBT persistente.
     */
    public static LegadoRegras.Estado estado(ServerPlayer p) {
        // Stage 0 is rebuilt on each call from the Skript base, and stages 1..estagio come from
        // NBT, so the list index equals the stage number.
        LegadoRegras r = regras();
        CompoundTag t = raiz(p);
        // The stored "v0" rule version seeds a fresh state, and the stage 0 arrays are the ones
        // r.novo created.
        LegadoRegras.Estado e = r.novo(t.m_128451_("v0"));
        Base b = BASE.get(p.m_20148_());
        int[] n0 = e.niveis.get(0);
        double[] g0 = e.gravado.get(0);
        // Without a base, stage 0 keeps whatever novo produced. The loop is bounded by both
        // lengths, so a Skript array shorter or longer than the rule's buff count cannot overrun
        // either array.
        if (b != null) {
            for (int i = 0; i < Math.min(n0.length, b.niveis.length); i++) {
                // Clamps to 0..nivelMax, then derives the recorded percentage. With nivelMax 10,
                // passoPct 2 and eficiencia(0) 100, a base of 15 becomes 10, and 10*2*100/100
                // gives 20.
                n0[i] = Math.max(0, Math.min(r.nivelMax, b.niveis[i]));
                g0[i] = n0[i] * r.passoPct * r.eficiencia(0) / 100.0;
            }
        }
        // A negative stored stage counts as 0. Each stage is read in order and appended, so est
        // stages produce est extra entries.
        int est = Math.max(0, t.m_128451_("estagio"));
        for (int s = 1; s <= est; s++) {
            int[] n = new int[r.buffs];
            double[] g = new double[r.buffs];
            int[] lidos = t.m_128465_("n" + s);
            ListTag gl = t.m_128437_("g" + s, 6);
            for (int i = 0; i < r.buffs; i++) {
                // Missing levels default to 0 and stored ones are clamped the same way as stage 0.
                n[i] = i < lidos.length ? Math.max(0, Math.min(r.nivelMax, lidos[i])) : 0;
                // Stored percentages win. Only when the "g" list is shorter than the buff count
                // are the missing values recomputed with that stage's own efficiency.
                g[i] = i < gl.size() ? gl.m_128772_(i) : n[i] * r.passoPct * r.eficiencia(s) / 100.0;
            }
            e.niveis.add(n);
            e.gravado.add(g);
            e.versaoRegra.add(t.m_128451_("v" + s));
            e.estagio = s;
        }
        return e;
    }

    /**
     * Writes only stages 1..estagio, and never stage 0 or "v0". Keys above estagio are left in
     * place, so definirEstagio removes them itself when lowering.
     */
    private static void gravar(ServerPlayer p, LegadoRegras.Estado e) {
        CompoundTag t = raiz(p);
        t.m_128405_("estagio", e.estagio);
        for (int s = 1; s <= e.estagio; s++) {
            t.m_128385_("n" + s, e.niveis.get(s));
            ListTag gl = new ListTag();
            for (double v : e.gravado.get(s)) {
                gl.add(DoubleTag.m_128500_(v));
            }
            t.m_128365_("g" + s, gl);
            t.m_128405_("v" + s, e.versaoRegra.get(s));
        }
    }

    /** Estágio sem instanciar a regra. */
    public static int estagio(ServerPlayer p) {
        // Reads the stage without building the rules, using the same negative-to-zero clamp as
        // estado.
        return p == null ? 0 : Math.max(0, raiz(p).m_128451_("estagio"));
    }

    /** O Skript manda: níveis nomeados ("buff=valor;..."), pontos, prestígio e pendência. */
    public static void sincronizar(ServerPlayer p, String niveis, int pontos, int nivel, boolean pendente) {
        // Parses pairs such as "atk=9.6;def=3" into n. Values are rounded, so 9.6 becomes 10.
        // Unknown names, pairs without '=' or with '=' first, and unparseable numbers are skipped
        // and leave 0, and a repeated name keeps its last value.
        MundoConfig.Legado cfg = MundoConfig.legado();
        int[] n = new int[cfg.buffs.size()];
        if (niveis != null) {
            for (String par : niveis.split(";")) {
                int i = par.indexOf('=');
                if (i > 0) {
                    int idx = cfg.indice(par.substring(0, i).trim());
                    if (idx >= 0) {
                        try {
                            n[idx] = (int) Math.round(Double.parseDouble(par.substring(i + 1).trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }
        // Replaces the whole previous Base, with negative points and level clamped to 0. The
        // screen is resent straight away.
        BASE.put(p.m_20148_(), new Base(n, Math.max(0, pontos), Math.max(0, nivel), pendente));
        enviar(p);
    }

    /**
     * Returns only what Legado adds on top of stage 0, as a fraction. With base 20, teto 50 and
     * total 35 it gives (35-20)/100 = 0.15, and a base above teto subtracts at most teto.
     */
    public static double extraFracao(ServerPlayer p, String buff) {
        if (p == null || !MundoConfig.ligado("legado")) {
            return 0.0;
        }
        int idx = MundoConfig.legado().indice(buff);
        if (idx < 0) {
            return 0.0;
        }
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        double base = e.gravado.get(0)[idx];
        double total = r.bonusPct(e, idx);
        return Math.max(0.0, total - Math.min(base, r.tetoPct)) / 100.0;
    }

    /**
     * Trilha do buff como "nivel;nivelMax;pct;prox;estagio", ou vazio se o estágio 0 ainda
     * não está no nível máximo.
     */
    public static String trilha(ServerPlayer p, String buff) {
        if (p == null || !MundoConfig.ligado("legado")) {
            return "";
        }
        int idx = MundoConfig.legado().indice(buff);
        if (idx < 0) {
            return "";
        }
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        // Empty before any rebirth, and while stage 0 of this buff is not yet at the maximum.
        if (e.estagio < 1 || e.niveis.get(0)[idx] < r.nivelMax) {
            return "";
        }
        // onde is the first stage whose level for this buff is below the maximum, or -1 when every
        // stage is full.
        int onde = -1;
        for (int s = 1; s <= e.estagio; s++) {
            if (e.niveis.get(s)[idx] < r.nivelMax) {
                onde = s;
                break;
            }
        }
        double pct = r.bonusPct(e, idx);
        // When every stage is full, reports nivelMax and the current stage. Otherwise it reports
        // the level and number of the first unfinished stage.
        int nivel = onde < 0 ? r.nivelMax : e.niveis.get(onde)[idx];
        int est = onde < 0 ? e.estagio : onde;
        double prox = pct;
        if (onde > 0) {
            // Soma bruta do gravado mais a próxima parcela, limitada ao teto.
            double soma = 0;
            for (double[] g : e.gravado) {
                soma += g[idx];
            }
            // Adds one step at the unfinished stage's efficiency to the raw sum over all stages,
            // including stage 0. For example 20+4 plus 2*50/100 gives 25, capped at tetoPct.
            prox = Math.min(r.tetoPct, soma + r.passoPct * r.eficiencia(onde) / 100.0);
        }
        // Produces text such as "3;10;24;25;1".
        return nivel + ";" + r.nivelMax + ";" + pctTexto(pct) + ";" + pctTexto(prox) + ";" + est;
    }

    static String pctTexto(double v) {
        // Rounds to one decimal and drops trailing zeros, so 12.34 gives "12.3" and 20.0 gives
        // "20". A negative scale left by stripping is reset to 0 before printing.
        BigDecimal b = BigDecimal.valueOf(Math.round(v * 10) / 10.0).stripTrailingZeros();
        return (b.scale() < 0 ? b.setScale(0) : b).toPlainString();
    }

    /** Marcos extras de prestígio liberados pelos estágios alcançados. */
    public static int maxPrestigioExtra(ServerPlayer p) {
        if (p == null || !MundoConfig.ligado("legado")) {
            return 0;
        }
        // For example, 2 milestones per stage at stage 3 gives 6 extra milestones.
        return regras().marcosPorEstagio() * estagio(p);
    }

    /** Grava um marco do Legado no buff; exige o estágio 0 no nível máximo. */
    public static String comprar(ServerPlayer p, String buff) {
        if (p == null || !MundoConfig.ligado("legado")) {
            return "desligado";
        }
        int idx = MundoConfig.legado().indice(buff);
        if (idx < 0) {
            return "invalido";
        }
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        // "cheio" also covers the case before any rebirth, because there is no stage above 0 to
        // write a mark into.
        if (e.estagio < 1) {
            return "cheio";
        }
        // The check relies on the Skript base, so a player who has not synced since a restart gets
        // "base" and a log line.
        if (e.niveis.get(0)[idx] < r.nivelMax) {
            MundoServico.LOG.info("[Legado] comprar {}: estágio 0 do Skript ainda em {} (sem sync?)",
                    buff, e.niveis.get(0)[idx]);
            return "base";
        }
        // r.comprar updates e and returns the stage that took the mark, or a value below 1 when
        // every stage is full.
        int onde = r.comprar(e, idx);
        if (onde < 1) {
            return "cheio";
        }
        // Persists before auditing and sending, so the audit records a percentage that is already
        // stored.
        gravar(p, e);
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("uuid", p.m_20149_());
        a.addProperty("buff", buff);
        a.addProperty("estagio", onde);
        a.addProperty("pct", r.bonusPct(e, idx));
        MundoArquivos.auditar("legado", "marco", a);
        enviar(p);
        return "ok";
    }

    // ==================== elegibilidade ====================

    /** Sagas resolvidas a cada uso; avisa no log uma vez por saga trocada ou inexistente. */
    private static List<String> sagasDaRegra(List<String> ids) {
        // SAGA_AVISADA is keyed by the configured id and never cleared here, so each renamed or
        // missing id is logged at most once per JVM.
        return LegadoRegras.resolverSagas(ids,
                id -> QuestRegistry.getSaga(id) != null,
                (id, real) -> {
                    if (!SAGA_AVISADA.add(id)) {
                        return;
                    }
                    if (real != null) {
                        MundoServico.LOG.info("[Legado] legado.json: saga \"{}\" lida como \"{}\" "
                                + "(o arquivo não foi alterado)", id, real);
                    } else {
                        MundoServico.LOG.warn("[Legado] legado.json: saga \"{}\" não existe; "
                                + "ninguém consegue cumprir este requisito", id);
                    }
                });
    }

    private static boolean sagasOk(ServerPlayer p, List<String> sagas, JsonArray out) {
        boolean ok = true;
        // Without stats data, every saga counts as not done.
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        for (String s : sagasDaRegra(sagas)) {
            boolean f = d != null
                    && QuestAvailabilityChecker.isSagaCompleted(QuestRegistry.getSaga(s), d.getPlayerQuestData());
            // Uses &= so every saga is still checked and listed in out after a failure. A null out
            // skips building the list.
            ok &= f;
            if (out != null) {
                JsonObject o = new JsonObject();
                o.addProperty("id", s);
                o.addProperty("ok", f);
                out.add(o);
            }
        }
        return ok;
    }

    /** Motivo do bloqueio, ou vazio se o jogador está livre. */
    static String ocupado(ServerPlayer p) {
        // Checks run in this order and the first match is the reason reported. A Skript pending
        // flag wins over scene, slot, stats, fusion and fight checks. The empty string means free.
        Base b = BASE.get(p.m_20148_());
        if (b != null && b.pendente) {
            return "pendente";
        }
        if (LegadoCenaServico.ocupado(p) || PrestigeCinematicService.busy(p)) {
            return "cena";
        }
        String k = CharacterSlotService.blockKey(p);
        if (k != null) {
            return k;
        }
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (d == null) {
            return "unavailable";
        }
        if (d.getStatus().isFused()) {
            return "fundido";
        }
        if (!PrestigeCinematicService.canStart(p)) {
            return "luta";
        }
        return "";
    }

    /** Estado completo do Legado para a tela. */
    public static JsonObject estadoJson(ServerPlayer p) {
        MundoConfig.Legado cfg = MundoConfig.legado();
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        Base b = BASE.get(p.m_20148_());
        JsonObject o = new JsonObject();
        o.addProperty("ligado", MundoConfig.ligado("legado"));
        // True only when the callback is set and this player has synced a base.
        o.addProperty("skript", callback != null && b != null);
        o.addProperty("estagio", e.estagio);
        o.addProperty("nomeados", cfg.estagiosNomeados);
        // Eficiência de cada estágio, alguns além do atual.
        JsonArray ef = new JsonArray();
        // Sends at least six entries, and always two past the next stage. Stage 2 sends 0..5 and
        // stage 5 sends 0..7.
        for (int s = 0; s < Math.max(6, e.estagio + 3); s++) {
            ef.add(r.eficiencia(s));
        }
        o.add("efic", ef);
        o.addProperty("teto", r.tetoPct);
        o.addProperty("passo", r.passoPct);
        o.addProperty("nivelMax", r.nivelMax);
        o.addProperty("estagioMax", r.estagioMax);
        // Asks about the stage a rebirth would reach, not the current one.
        o.addProperty("tituloProx", tituloDoProximo(e.estagio + 1));
        JsonArray bs = new JsonArray();
        for (int i = 0; i < r.buffs; i++) {
            JsonObject bo = new JsonObject();
            bo.addProperty("id", cfg.buffs.get(i));
            JsonArray nv = new JsonArray();
            for (int s = 0; s <= e.estagio; s++) {
                nv.add(e.niveis.get(s)[i]);
            }
            bo.add("niveis", nv);
            bo.addProperty("pct", r.bonusPct(e, i));
            bs.add(bo);
        }
        o.add("buffs", bs);
        o.addProperty("pontos", b == null ? 0 : b.pontos);
        o.addProperty("prestigio", b == null ? 0 : b.nivelPrestigio);

        JsonArray sagas = new JsonArray();
        // Stage 0 checks the initial arc list and later stages the reborn list, the same choice
        // renascer makes.
        boolean arco = sagasOk(p, e.estagio == 0 ? cfg.sagasArcoInicial : cfg.sagasArcoRenascido, sagas);
        String oc = ocupado(p);
        LegadoRegras.Elegibilidade el = r.avaliar(e, arco, !oc.isEmpty());
        // Limitado aos exigidos.
        o.addProperty("marcos", Math.min(el.marcos, el.exigidos));
        o.addProperty("exigidos", el.exigidos);
        JsonObject ar = new JsonObject();
        ar.addProperty("ok", arco);
        ar.add("sagas", sagas);
        o.add("arco", ar);
        o.addProperty("ocupado", oc);
        o.addProperty("maximo", el.motivos.contains("maximo"));
        // Adds the same conditions renascer checks before eligibility: the feature on, a callback,
        // and a Skript base for this player.
        o.addProperty("pode", el.pode && MundoConfig.ligado("legado") && callback != null && b != null);

        o.add("perde", perde(p, cfg));
        o.addProperty("segurar", cfg.segurarSegundos);
        o.addProperty("reverter", cfg.janelaReversaoHoras);
        return o;
    }

    /** O que o renascimento vai zerar, para a tela mostrar. */
    private static JsonObject perde(ServerPlayer p, MundoConfig.Legado cfg) {
        // Lists each attribute in LegadoReset.STATS with its current and initial values as
        // strings, plus training and free points. Without stats data, the lists are empty and the
        // points are "0".
        JsonObject o = new JsonObject();
        StatsData d = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        JsonArray at = new JsonArray();
        if (d != null) {
            for (String s : LegadoReset.STATS) {
                JsonObject a = new JsonObject();
                a.addProperty("id", s);
                a.addProperty("de", d.getCurrentStatValueExact(s).toString());
                a.addProperty("para", LegadoIniciais.valor(p.m_20194_(), cfg, s).toString());
                at.add(a);
            }
        }
        o.add("atributos", at);
        o.addProperty("tp", d == null ? "0" : d.getResources().getTrainingPointsExact().toString());
        o.addProperty("pontosLivres", d == null ? "0" : d.getResources().getPendingAttributePointsExact().toString());
        int feitas = 0;
        // Sem repetir sagas presentes nas duas listas.
        List<String> todas = new ArrayList<>(new LinkedHashSet<>(
                sagasDaRegra(cfg.sagasArcoRenascido)));
        for (String s : sagasDaRegra(cfg.sagasArcoInicial)) {
            if (!todas.contains(s)) {
                todas.add(s);
            }
        }
        if (d != null) {
            for (String s : todas) {
                if (QuestAvailabilityChecker.isSagaCompleted(QuestRegistry.getSaga(s), d.getPlayerQuestData())) {
                    feitas++;
                }
            }
        }
        o.addProperty("sagasFeitas", feitas);
        o.addProperty("sagasTotal", todas.size());
        return o;
    }

    // ==================== tela ====================

    public static void enviar(ServerPlayer p) {
        if (p == null || p.f_8906_ == null) {
            return;
        }
        // estadoJson is not built at all for a player that fails the check above.
        JsonObject o = estadoJson(p);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("legado", o.toString()), p);
    }

    public static void acao(ServerPlayer p, String acao, String arg) {
        // When the feature is off, every action only refreshes the screen.
        if (!MundoConfig.ligado("legado")) {
            // Desligado: só reenvia o estado.
            enviar(p);
            return;
        }
        switch (acao == null ? "" : acao) {
            case "abrir" -> enviar(p);
            case "comprar" -> {
                // A compra é decidida pelo callback do Skript.
                if (callback != null && MundoConfig.legado().indice(arg) >= 0) {
                    String r = seguro(() -> callback.comprar(p.m_36316_().getName(), p.m_20149_(), arg));
                    MundoServico.LOG.info("[Legado] {} comprar {} -> {}", p.m_36316_().getName(), arg, r);
                    resposta(p, "comprar", r);
                }
                enviar(p);
            }
            case "renascer" -> {
                // The result code travels in its own legado_resposta message, sent before the
                // refreshed state.
                resposta(p, "renascer", renascer(p));
                enviar(p);
            }
            case "prestigio" -> {
                if (callback != null) {
                    // Sends neither a response nor a new state, and only the callback reacts.
                    seguro(() -> callback.abrirPrestigio(p.m_36316_().getName(), p.m_20149_()));
                }
            }
            default -> {
            }
        }
    }

    /** Resposta de uma ação, com o código do resultado. */
    private static void resposta(ServerPlayer p, String acao, String codigo) {
        JsonObject o = new JsonObject();
        o.addProperty("acao", acao);
        // A null code is reported as "erro".
        o.addProperty("codigo", codigo == null ? "erro" : codigo);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("legado_resposta", o.toString()), p);
    }

    /**
     * Turns a null result into "" and a RuntimeException into a logged "erro", so a Skript failure
     * never escapes into the calling action.
     */
    private static String seguro(Supplier<String> s) {
        try {
            String r = s.get();
            return r == null ? "" : r;
        } catch (RuntimeException e) {
            MundoServico.LOG.error("[Legado] callback do Skript falhou", e);
            return "erro";
        }
    }

    // ==================== o renascimento ====================

    /**
     * Renasce: grava o snapshot e o journal, aplica o reset e o novo estágio, audita e avisa
     * o Skript. Se o reset falhar, restaura o snapshot.
     */
    public static synchronized String renascer(ServerPlayer p) {
        // The method is synchronized on the class, so two rebirths never run through it at once.
        // The other static methods here hold no lock.
        if (!MundoConfig.ligado("legado")) {
            return "desligado";
        }
        // The Skript base is required because the snapshot stores it under LegadoSkript.
        if (callback == null || !BASE.containsKey(p.m_20148_())) {
            return "skript";
        }
        MundoConfig.Legado cfg = MundoConfig.legado();
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        String oc = ocupado(p);
        boolean arco = sagasOk(p, e.estagio == 0 ? cfg.sagasArcoInicial : cfg.sagasArcoRenascido, null);
        LegadoRegras.Elegibilidade el = r.avaliar(e, arco, !oc.isEmpty());
        if (!el.pode) {
            // "ocupado:" plus the reason when something blocks the player, otherwise "inelegivel".
            return oc.isEmpty() ? "inelegivel" : "ocupado:" + oc;
        }

        long agora = System.currentTimeMillis();
        // The current time in milliseconds in base 36, a dash, and the first eight characters of
        // the UUID string, so it is unique per player per millisecond.
        String runId = Long.toString(agora, 36) + "-" + p.m_20149_().substring(0, 8);
        LegadoJournal.Entrada j = new LegadoJournal.Entrada(runId, p.m_20149_(), 0, e.estagio, e.estagio + 1, agora);

        CompoundTag snap;
        try {
            // The slot capture and the Skript base are written to disk before anything changes.
            // Any failure returns "erro" with no journal entry and no reset.
            snap = CharacterSlotService.capture(p);
            Base b = BASE.get(p.m_20148_());
            CompoundTag sk = new CompoundTag();
            sk.m_128385_("niveis", b.niveis);
            sk.m_128405_("pontos", b.pontos);
            sk.m_128405_("nivel", b.nivelPrestigio);
            snap.m_128365_("LegadoSkript", sk);
            Path f = snapshot(p.m_20149_(), runId);
            Files.createDirectories(f.getParent());
            NbtSeguro.gravar(f, snap);
        } catch (IOException | RuntimeException ex) {
            MundoServico.LOG.error("[Legado] snapshot de {} falhou; renascimento cancelado", p.m_36316_().getName(), ex);
            return "erro";
        }

        // The journal is saved before the reset, so a crash mid-reset still leaves an entry for
        // recuperar to act on.
        JOURNAL.put(runId, j);
        salvarJournal();

        // The new state is computed from the old one before the reset. The free points are read
        // first because the reset zeroes them, and the audit records the prior amount.
        LegadoRegras.Estado novo = r.renascer(e, cfg.versaoRegra);
        String livresAntes = StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(stats -> stats.getResources().getPendingAttributePointsExact().toString())
                .orElse("0");
        try {
            // Reset and NBT write share one try, so a failure in either restores the snapshot and
            // marks the run REVERTIDO. A failed restore is only logged, pointing staff to the
            // runId.
            LegadoReset.aplicar(p, cfg);
            gravar(p, novo);
        } catch (RuntimeException ex) {
            MundoServico.LOG.error("[Legado] reset de {} falhou; restaurando o snapshot", p.m_36316_().getName(), ex);
            try {
                CharacterSlotService.restore(p, snap);
            } catch (RuntimeException ex2) {
                MundoServico.LOG.error("[Legado] restauração falhou: ADMIN, veja o snapshot {}", runId, ex2);
            }
            LegadoJournal.avancar(j, LegadoJournal.Fase.REVERTIDO, System.currentTimeMillis());
            salvarJournal();
            return "erro";
        }
        // APLICADO is set only after both the reset and the write succeed.
        LegadoJournal.avancar(j, LegadoJournal.Fase.APLICADO, System.currentTimeMillis());
        salvarJournal();
        // Salva o slot já com o estado novo.
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
            try {
                CharacterSlotPersistence.saveNow(p, stats);
            } catch (RuntimeException ex) {
                MundoServico.LOG.warn("[Legado] save forçado de {} falhou; o autosave refaz", p.m_36316_().getName(), ex);
            }
        });
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("uuid", p.m_20149_());
        a.addProperty("runId", runId);
        a.addProperty("de", j.estagioDe);
        a.addProperty("para", j.estagioPara);
        a.addProperty("pontosLivresZerados", livresAntes);
        MundoArquivos.auditar("legado", "renascimento", a);

        // Any answer other than "ok" leaves the entry APLICADO, so recuperar resends it at the
        // next login.
        avisarSkript(p, j);
        if (cfg.cena) {
            LegadoCenaServico.iniciar(p, novo.estagio);
        }
        // Granted after the scene starts; titles already held are skipped inside.
        titulosRenascido(p, novo.estagio);
        return "ok";
    }

    /** Concede uma vez o título de cada estágio alcançado: Legado N = lista[N-1]. */
    static void titulosRenascido(ServerPlayer p, int estagio) {
        // With stage 3 and two configured ids, it grants ids[0] and ids[1] as "Legado 1" and
        // "Legado 2". Blank ids are skipped, and a failing title is logged without stopping the
        // rest.
        if (p == null || estagio <= 0 || !MundoConfig.ligado("legado")
                || !MundoConfig.pecaLigada("renascido")) {
            return;
        }
        List<String> ids = MundoConfig.legado().titulosRenascido;
        if (ids == null) {
            return;
        }
        for (int s = 1; s <= Math.min(estagio, ids.size()); s++) {
            String id = ids.get(s - 1);
            if (id == null || id.isBlank()) {
                continue;
            }
            try {
                if (ChampionsTitulosApi.tem(p.m_20148_(), id)) {
                    continue;
                }
                String r = ChampionsTitulosApi.concederUmaVez(p.m_20148_(), p.m_36316_().getName(), id,
                        "Legado " + s);
                // Only a "NOVO" result is audited, so repeated logins do not add audit lines.
                if ("NOVO".equals(r)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("jogador", p.m_36316_().getName());
                    a.addProperty("estagio", s);
                    a.addProperty("titulo", id);
                    MundoArquivos.auditar("legado", "titulo", a);
                }
            } catch (RuntimeException ex) {
                MundoServico.LOG.warn("[Legado] título {} não entrou para {}: {}", id, p.m_36316_().getName(), ex.toString());
            }
        }
    }

    /** Se o próximo estágio tem um título definido. */
    static boolean tituloDoProximo(int estagioNovo) {
        if (!MundoConfig.pecaLigada("renascido")) {
            return false;
        }
        List<String> ids = MundoConfig.legado().titulosRenascido;
        // Stages are numbered from 1, so stage N maps to list index N-1. An index outside the
        // list, or a title with no definition, gives false.
        if (ids == null || estagioNovo < 1 || estagioNovo > ids.size()) {
            return false;
        }
        String id = ids.get(estagioNovo - 1);
        return id != null && !id.isBlank() && ChampionsTitulosApi.def(id).isPresent();
    }

    /** "ok" confirma; qualquer outra resposta mantém o evento para o próximo login. */
    private static void avisarSkript(ServerPlayer p, LegadoJournal.Entrada j) {
        // Both callers check that the callback is non-null before calling this.
        String r = seguro(() -> callback.renasceu(p.m_36316_().getName(), p.m_20149_(), j.estagioPara, j.runId));
        if (!"ok".equals(r)) {
            MundoServico.LOG.warn("[Legado] o Skript respondeu '{}' ao renascimento {}; reenvio no próximo login", r, j.runId);
        }
    }

    /** Chamado pelo Skript para concluir o renascimento no journal. */
    public static boolean confirmar(String runId) {
        // Unknown runIds return false. Otherwise the result comes from avancar, and the journal is
        // saved either way.
        LegadoJournal.Entrada j = JOURNAL.get(runId);
        if (j == null) {
            return false;
        }
        boolean ok = LegadoJournal.avancar(j, LegadoJournal.Fase.CONCLUIDO, System.currentTimeMillis());
        salvarJournal();
        return ok;
    }

    /** Ao entrar: fecha renascimentos interrompidos ou reenvia o aviso ao Skript. */
    private static void recuperar(ServerPlayer p) {
        String u = p.m_20149_();
        // Iterates over a copy of the values, and only this player's entries are handled.
        for (LegadoJournal.Entrada j : new ArrayList<>(JOURNAL.values())) {
            if (!u.equals(j.conta)) {
                continue;
            }
            switch (LegadoJournal.noBoot(j)) {
                case RESTAURAR_SNAPSHOT -> {
                    LegadoJournal.avancar(j, LegadoJournal.Fase.REVERTIDO, System.currentTimeMillis());
                    auditarSimples("interrompido", p, j);
                }
                case REENVIAR_CALLBACK -> {
                    // For example, a 2->3 entry with stage 3 stored is resent to Skript, but with
                    // stage 2 stored it is marked REVERTIDO and audited as perdido_no_crash.
                    if (estagio(p) >= j.estagioPara) {
                        if (callback != null) {
                            avisarSkript(p, j);
                        }
                    } else {
                        // O estágio gravado não chegou ao destino: marca como revertido.
                        LegadoJournal.avancar(j, LegadoJournal.Fase.REVERTIDO, System.currentTimeMillis());
                        auditarSimples("perdido_no_crash", p, j);
                    }
                }
                default -> {
                }
            }
        }
        // Saved even when no entry changed.
        salvarJournal();
    }

    private static void auditarSimples(String ev, ServerPlayer p, LegadoJournal.Entrada j) {
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("runId", j.runId);
        MundoArquivos.auditar("legado", ev, a);
    }

    // ==================== reversão e suporte ====================

    public static String reverter(ServerPlayer p, String runId, String autor, String motivo) {
        LegadoJournal.Entrada j = JOURNAL.get(runId);
        // A runId that belongs to another account is reported as unknown, so staff cannot restore
        // one player's snapshot onto another.
        if (j == null || !j.conta.equals(p.m_20149_())) {
            return "runId desconhecido para este jogador";
        }
        if (!LegadoJournal.podeReverter(j, System.currentTimeMillis(), MundoConfig.legado().janelaReversaoHoras)) {
            return "fora da janela (" + MundoConfig.legado().janelaReversaoHoras + " h) ou já revertido";
        }
        Path f = snapshot(j.conta, runId);
        CompoundTag snap;
        try {
            // The snapshot is read before anything changes, so an unreadable file leaves the
            // player and the journal untouched.
            snap = NbtIo.m_128937_(f.toFile());
        } catch (IOException ex) {
            return "snapshot ilegível: " + f;
        }
        try {
            CharacterSlotService.restore(p, snap);
        } catch (RuntimeException ex) {
            MundoServico.LOG.error("[Legado] reversão falhou", ex);
            return "a restauração falhou (veja o console)";
        }
        // The run is marked REVERTIDO only after the restore succeeds; a failed restore keeps its
        // previous phase.
        LegadoJournal.avancar(j, LegadoJournal.Fase.REVERTIDO, System.currentTimeMillis());
        salvarJournal();
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("runId", runId);
        a.addProperty("autor", autor);
        a.addProperty("motivo", motivo);
        MundoArquivos.auditar("legado", "revertido", a);
        if (callback != null) {
            seguro(() -> callback.revertido(p.m_36316_().getName(), p.m_20149_(), j.estagioDe, runId));
        }
        enviar(p);
        return "ok: " + p.m_36316_().getName() + " voltou ao estágio " + j.estagioDe;
    }

    /** Comando de staff: define o estágio do jogador, limitado a 0..99. */
    public static String definirEstagio(ServerPlayer p, int n, String autor) {
        // Raising calls r.renascer repeatedly with the current rule version, with no reset,
        // snapshot or journal. Lowering deletes n, g and v above n, so going from 5 to 2 removes
        // stages 3..5, and going from 1 to 3 builds stages 2 and 3 and writes them through gravar.
        n = Math.max(0, Math.min(99, n));
        LegadoRegras r = regras();
        LegadoRegras.Estado e = estado(p);
        while (e.estagio < n) {
            e = r.renascer(e, MundoConfig.legado().versaoRegra);
        }
        // Compactar para baixo: apaga o que sobrou acima.
        CompoundTag t = raiz(p);
        for (int s = n + 1; s <= e.estagio; s++) {
            t.m_128473_("n" + s);
            t.m_128473_("g" + s);
            t.m_128473_("v" + s);
        }
        if (e.estagio > n) {
            t.m_128405_("estagio", n);
        } else {
            gravar(p, e);
        }
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("estagio", n);
        a.addProperty("autor", autor);
        MundoArquivos.auditar("legado", "admin_estagio", a);
        enviar(p);
        return "ok";
    }

    /** Renascimentos do jogador no journal, um por linha. */
    public static String listar(ServerPlayer p) {
        // Each line reads runId, from->to, phase and the creation time as an ISO-8601 instant.
        StringBuilder sb = new StringBuilder();
        for (LegadoJournal.Entrada j : JOURNAL.values()) {
            if (j.conta.equals(p.m_20149_())) {
                sb.append(j.runId).append(' ').append(j.estagioDe).append("->").append(j.estagioPara)
                        .append(' ').append(j.fase).append(' ')
                        .append(Instant.ofEpochMilli(j.criadoMs)).append('\n');
            }
        }
        return sb.length() == 0 ? "nenhum renascimento" : sb.toString().trim();
    }

    /**
     * Varre todos os snapshots do disco e lista os que têm pontos de atributo livres acima
     * de zero, lendo o NBT cru.
     */
    public static String auditarPontosLivres() {
        Path d = pasta();
        if (d == null) {
            return "sem pasta de dados";
        }
        Path s = d.resolve("snapshots");
        if (!Files.isDirectory(s)) {
            return "nenhum snapshot";
        }
        StringBuilder sb = new StringBuilder();
        int lidos = 0;
        int achados = 0;
        // Materializa e fecha o walk antes do loop.
        List<Path> arquivos;
        try (Stream<Path> st = Files.walk(s)) {
            // Sorted for stable output. toList collects the paths before the walk stream closes.
            arquivos = st.filter(Files::isRegularFile).filter(nome -> nome.toString().endsWith(".nbt")).sorted().toList();
        } catch (IOException ex) {
            return "falha ao ler " + s + ": " + ex;
        }
        for (Path f : arquivos) {
            lidos++;
            try {
                CompoundTag snap = NbtIo.m_128937_(f.toFile());
                CompoundTag res = snap.m_128469_("StatsData").m_128469_("Resources");
                // Prefers the exact value text and falls back to the integer field. Values that
                // are empty or "0" are skipped.
                String livres = res.m_128441_("PendingAttributePointsExact")
                        ? res.m_128423_("PendingAttributePointsExact").m_7916_()
                        : Integer.toString(res.m_128451_("PendingAttributePoints"));
                if (livres.isEmpty() || livres.equals("0")) {
                    continue;
                }
                String run = f.getFileName().toString().replace(".nbt", "");
                // The phase shows "?" when the file name matches no journal runId. Unreadable
                // files count in lidos but not in achados.
                LegadoJournal.Entrada j = JOURNAL.get(run);
                String tp = res.m_128441_("TrainingPointsExact")
                        ? res.m_128423_("TrainingPointsExact").m_7916_() : "?";
                sb.append(f.getParent().getFileName()).append(' ').append(run).append(' ')
                        .append(j == null ? "?" : j.fase).append(" livres=").append(livres)
                        .append(" tp=").append(tp).append('\n');
                achados++;
            } catch (IOException | RuntimeException ex) {
                sb.append("ilegível: ").append(f).append('\n');
            }
        }
        return "snapshots lidos: " + lidos + ", com pontos livres: " + achados
                + (sb.length() == 0 ? "" : "\n" + sb.toString().trim());
    }

    // ==================== persistência ====================

    static BigInteger zero() {
        return BigInteger.ZERO;
    }

    private static Path pasta() {
        // Null when MundoArquivos has no data folder; every caller here checks for that before
        // using the folder.
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("legado");
    }

    private static Path snapshot(String conta, String runId) {
        // The layout is legado/snapshots/<uuid>/<runId>.nbt, which auditarPontosLivres walks and
        // whose parent folder name it prints.
        return pasta().resolve("snapshots").resolve(conta).resolve(runId + ".nbt");
    }

    private static void carregarJournal() {
        // Cleared first, so a missing or unreadable file leaves an empty journal and not stale
        // entries.
        JOURNAL.clear();
        Path d = pasta();
        if (d == null) {
            return;
        }
        String s = MundoArquivos.ler(d.resolve("journal.json"));
        if (s == null) {
            return;
        }
        try {
            for (JsonElement el : JsonParser.parseString(s).getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                LegadoJournal.Entrada j = new LegadoJournal.Entrada(
                        o.get("runId").getAsString(), o.get("conta").getAsString(),
                        o.get("slot").getAsInt(), o.get("de").getAsInt(), o.get("para").getAsInt(),
                        o.get("criado").getAsLong());
                // An unknown phase name or a missing field throws. The catch below keeps the
                // entries read before it and drops the rest.
                j.fase = LegadoJournal.Fase.valueOf(o.get("fase").getAsString());
                // Entries saved before any run was applied may lack "aplicado", which then becomes
                // 0.
                j.aplicadoMs = o.has("aplicado") ? o.get("aplicado").getAsLong() : 0L;
                JOURNAL.put(j.runId, j);
            }
        } catch (RuntimeException ex) {
            MundoServico.LOG.error("[Legado] journal ilegível (os backups .bak ficam ao lado)", ex);
        }
    }

    private static void salvarJournal() {
        Path d = pasta();
        if (d == null) {
            return;
        }
        JsonArray a = new JsonArray();
        for (LegadoJournal.Entrada j : JOURNAL.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("runId", j.runId);
            o.addProperty("conta", j.conta);
            o.addProperty("slot", j.slot);
            o.addProperty("de", j.estagioDe);
            o.addProperty("para", j.estagioPara);
            o.addProperty("fase", j.fase.name());
            o.addProperty("criado", j.criadoMs);
            o.addProperty("aplicado", j.aplicadoMs);
            a.add(o);
        }
        // The whole map is rewritten on each call through escreverAtomico.
        MundoArquivos.escreverAtomico(d.resolve("journal.json"), a.toString());
    }

    private static void limparSnapshots() {
        Path d = pasta();
        if (d == null) {
            return;
        }
        Path s = d.resolve("snapshots");
        if (!Files.isDirectory(s)) {
            return;
        }
        // Retention is at least one day, even when the config sets 0 or less.
        Instant limite = Instant.now().minus(Duration.ofDays(Math.max(1, MundoConfig.legado().retencaoSnapshotDias)));
        try (Stream<Path> st = Files.walk(s)) {
            // Age is judged by last-modified time. A file whose time cannot be read is kept, and
            // delete errors are ignored one file at a time, leaving folders in place.
            st.filter(Files::isRegularFile).filter(f -> {
                        try {
                            return Files.getLastModifiedTime(f).toInstant().isBefore(limite);
                        } catch (IOException e) {
                            return false;
                        }
                    })
                    .forEach(f -> {
                        try {
                            Files.delete(f);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException ignored) {
        }
    }

    /** Dados enviados pelo Skript, mantidos só em memória. */
    public record Base(int[] niveis, int pontos, int nivelPrestigio, boolean pendente) {
    }
}

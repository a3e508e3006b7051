/*
 * Keeps the client's mirror of the artifact system and turns it into an immutable View for the UI.
 * Server packets enter through the aplicar* methods: aplicarCatalogo turns the config JSON into
 * Values and a Catalogo, and aplicarSync adds pieces to PECAS and their slot to ONDE. reconstruir
 * joins the two into a View, but only after a catalog and at least one sync have arrived.
 * Registered listeners are told after each rebuild, each runtime update, each proc and each new
 * drop, and every callback runs inside its own try/catch. Actions go back to the server tagged
 * with the last synced revision, and logging out clears the pieces, catalog, runtime and balances.
 */
package com.dragonminez.champions.artefatos.client;

import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.TiposPassiva;
import com.dragonminez.champions.artefatos.net.ArtefatosAcaoC2S;
import com.dragonminez.champions.artefatos.net.ArtefatosCatalogoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosProcS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosRuntimeS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSaldoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosSyncS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Espelho do lado cliente: o catálogo, as peças do dono e a "view" montada pra UI. Também distribui os avisos de efeito (proc etc.). */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosClienteEstado {
    /**
     * Run by aplicarSync when a sync asks to open the screen. It is read into a local first, so
     * the null check and the call see the same value.
     */
    public static volatile Runnable abridor;
    /**
     * Used instead of abridor when the sync carries action 101 and no result. It receives the uuid
     * of the piece to open the choice screen on.
     */
    public static volatile Consumer<String> abridorEscolha;

    /**
     * Built only by reconstruir. equipadas is keyed by slot id, and bolsa holds pieces with no
     * slot. conjuntos and totais count only pieces sitting in the slot of their own type.
     */
    public record View(
            boolean ativo, int revisao,
            Map<String, PecaView> equipadas,
            List<PecaView> bolsa, int capacidade, int capacidadeMaxima, long fragmentos,
            Map<String, ConjuntoView> conjuntos,
            Map<String, Double> totais,
            String preferenciaConjunto, String preferenciaTipo,
            boolean economiaDisponivel, boolean emCombate,
            Resultado resultado) {
    }

    /**
     * valorPrincipalProximo is the main value at nivel + 1, capped at nivelMax, so at max level it
     * equals valorPrincipal. slot is "" for the bag, and peca keeps the raw piece that
     * planoEvoluir needs.
     */
    public record PecaView(String uuid, String conjunto, String tipo, String raridade,
                           int nivel, int nivelMax, String principal,
                           double valorPrincipal, double valorPrincipalProximo,
                           List<SecView> secundarias, int revelacoesFeitas, int revelacoesDisponiveis,
                           int secundariasMax, int rerrolagens, boolean bloqueada,
                           String slot, Origem origem, Custos custos, PecaArtefato peca) {
    }

    /**
     * valor is already resolved by ArtefatosRegras.valorSecundaria, so the UI does no stat math.
     */
    public record SecView(String stat, double valor, int melhorias) {}

    public record Origem(String fonte, String tipo, Map<String, String> detalhes, long quando) {
        /**
         * A null detalhes becomes an empty map, so detalhe, arena and chefe never look up in null.
         */
        public Origem { detalhes = detalhes == null ? Map.of() : detalhes; }
        /** Legado: recebe "tipo", arena e chefe e resolve a fonte. */
        public Origem(String tipo, String arena, String chefe, long quando) {
            // The PecaArtefato.Origem is built twice because a local variable cannot be declared
            // before this(...). One copy supplies fonte and the other supplies detalhes.
            this(new PecaArtefato.Origem(tipo, arena, chefe, quando).fonte(), tipo,
                    new PecaArtefato.Origem(tipo, arena, chefe, quando).detalhes(), quando);
        }
        /**
         * A missing key yields "" and never null.
         */
        public String detalhe(String s) { return detalhes.getOrDefault(s, ""); }
        /** Atalhos para os detalhes de arena e chefe. */
        public String arena() { return detalhe("arena"); }
        public String chefe() { return detalhe("chefe"); }
        /**
         * UI text built from fonte, tipo and detalhes by ArtefatosTexto.
         */
        public net.minecraft.network.chat.MutableComponent texto() {
            return com.dragonminez.champions.artefatos.ArtefatosTexto.origem(fonte, tipo, detalhes);
        }
    }

    /** Custos por ação e se os saldos conhecidos cobrem cada um. */
    public record Custos(List<Custo> evoluir, List<Custo> revelar, List<Custo> rerrolar,
                         long fragmentosAoDesmontar,
                         boolean podeEvoluir, boolean podeRevelar, boolean podeRerrolar) {}

    /**
     * quantia is the cost as a decimal string. suficiente is also true when the balance of that
     * currency is unknown.
     */
    public record Custo(String moeda, String quantia, boolean suficiente) {}

    /** Peças equipadas por conjunto e se o bônus e a passiva estão ativos. */
    public record ConjuntoView(String id, int pecas, int pecasBonus, int pecasPassiva,
                               boolean bonusAtivo, boolean passivaAtiva) {}

    /** Estado de uma passiva em execução; os fins já convertidos para o relógio local. */
    public record RuntimeView(String conjunto, String passiva, long recargaFimMs, int recargaTotalMs,
                              int cargas, int cargasMax, long ativoFimMs, boolean pvp) {}

    /**
     * souDono and souAlvo are set in aplicarProc by comparing the ids with the local player's
     * entity id.
     */
    public record Proc(int donoId, int alvoId, String conjunto, String passiva, byte fase, String valor, int cor,
                       boolean souDono, boolean souAlvo) {}

    /** O que aconteceu na última ação/drop. */
    public record Resultado(byte codigo, String id, byte acao, String peca) {}

    /** Catálogo do servidor pra UI desenhar sem hardcode. */
    public record Catalogo(int revisao, List<SlotDef> slots, List<RaridadeDef> raridades,
                           Map<String, StatDef> stats, List<ConjuntoDef> conjuntos,
                           List<ArenaDef> arenas, Limites limites, List<FonteDef> fontes) {}
    public record SlotDef(String id, String familia) {}
    /**
     * cor is clamped to zero or above when the catalog is built.
     */
    public record RaridadeDef(String id, int cor, int nivelMax, int secundariasIniciais) {}
    public record StatDef(String id, String efeito, String unidade, int casas) {}
    public record ConjuntoDef(String id, String familia, int cor, int cor2, List<String> pecas,
                              int pecasBonus, List<BonusDef> bonus, int pecasPassiva, PassivaDef passiva,
                              String boss, boolean escolhivel, boolean oculto) {
        /**
         * A null boss becomes "", so the UI can test isEmpty without a null check.
         */
        public ConjuntoDef { boss = boss == null ? "" : boss; }
        // Sem boss, escolhível e visível.
        public ConjuntoDef(String id, String familia, int cor, int cor2, List<String> pecas,
                           int pecasBonus, List<BonusDef> bonus, int pecasPassiva, PassivaDef passiva) {
            // Defaults to no boss, escolhivel true and oculto false.
            this(id, familia, cor, cor2, pecas, pecasBonus, bonus, pecasPassiva, passiva, "", true, false);
        }
    }
    public record BonusDef(String stat, double valor) {}
    /** Só os parâmetros que a UI exibe, com os valores PvE/PvP já mesclados e o formato. */
    public record PassivaDef(String tipo, List<ParamDef> exibir) {}
    /**
     * pve and pvp hold the config's value for the key, or the passive type's default when the
     * config has none.
     */
    public record ParamDef(String chave, double pve, double pvp, String formato) {}
    /**
     * Built only from active sources of type "duelo". id is the source's "arena" detail, or the
     * source id when that detail is missing.
     */
    public record ArenaDef(String id, int ordem, String chefe, Map<String, Integer> raridades, String conjuntoTematico) {}
    /**
     * nome falls back to the key "artefatos.fonte." + tipo when the config gives no name.
     */
    public record FonteDef(String id, String tipo, String nome, int ordem, Map<String, String> detalhes,
                           Map<String, Integer> raridades, boolean preferencia, String conjuntoTematico) {}

    // Limites vindos da configuração
    public record Limites(double danoMaxPve, double danoMaxPvp, double reducaoMaxPve, double reducaoMaxPvp,
                          boolean bloquearEmCombate) {}

    // ─── Estado mantido ───
    /** uuid → peça, e onde ela está ("" = bolsa). Acumulado pelos syncs. */
    private static final Map<String, PecaArtefato> PECAS = new LinkedHashMap<>();
    /**
     * A missing uuid is read as "" by reconstruir, so the piece goes to the bag.
     */
    private static final Map<String, String> ONDE = new HashMap<>();
    /**
     * Copy-on-write lets a listener unregister during avisar without breaking the loop.
     */
    private static final List<Runnable> OUVINTES = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Proc>> PROCS = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PecaView>> DROPS = new CopyOnWriteArrayList<>();

    /**
     * These volatile fields are always replaced whole, never changed in place, so readers see
     * either the old value or the new one.
     */
    private static volatile ArtefatosConfig.Values valores;
    private static volatile Catalogo catalogo;
    private static volatile View view;
    private static volatile List<RuntimeView> runtime = List.of();
    /**
     * The revision of the last sync, sent back with every action through enviar.
     */
    private static int revisao;
    private static int capacidade;
    private static int capacidadeMax;
    private static long fragmentos;
    private static String prefConjunto = "";
    private static String prefTipo = "";
    private static boolean economia;
    private static boolean emCombate;
    /**
     * Set by the first sync. Until then reconstruir does not build a view even if a catalog is
     * present. Logging out clears it.
     */
    private static boolean recebeu;
    /**
     * The result of the last sync. It becomes null when a sync carries no result.
     */
    private static Resultado ultimo;

    /** Saldo das moedas do dono; {@code null} enquanto o servidor não informou saldos. */
    private static volatile java.util.Map<String, Long> saldos;

    private ArtefatosClienteEstado() {}

    // ─── Consultas da UI ───
    public static View view() { return view; }
    /** Saldo de uma moeda por id; {@code null} se desconhecido. */
    public static Long saldo(String moedaId) {
        // Reads the volatile once, so the null check and the lookup use the same snapshot.
        java.util.Map<String, Long> s = saldos;
        return s == null || moedaId == null ? null : s.get(moedaId);
    }
    /** Todo o snapshot (imutável) ou {@code null}. */
    public static java.util.Map<String, Long> saldos() { return saldos; }

    /** Plano de evolução pro cartão/preview, simulado com o catálogo cliente e os saldos recebidos. */
    public static ArtefatosRegras.Plano planoEvoluir(PecaView pv, int niveis) {
        // Uses the known balances.
        return planoEvoluir(pv, niveis, true);
    }

    /** Com {@code consultar} falso, o plano não recebe os saldos. */
    public static ArtefatosRegras.Plano planoEvoluir(PecaView pv, int niveis, boolean consultar) {
        ArtefatosConfig.Values v = valores;
        // Returns null until a catalog arrives, or when the view has no raw piece. The fragment
        // balance from the sync is passed apart from the currency balances.
        if (v == null || pv == null || pv.peca() == null) return null;
        return ArtefatosRegras.planoEvoluir(v, pv.peca(), niveis, fragmentos, consultar ? saldos : null);
    }

    /** Custo total de subir {@code niveis} níveis a partir de {@code niveisIniciais}, somado por moeda. */
    public static java.util.Map<String, Long> custoEvoluir(PecaView pv, int niveisIniciais, int niveis) {
        // Sums the cost of each level in turn, keeping currencies in first-seen order. Example:
        // niveisIniciais 3 and niveis 2 query levels 3 and 4. If each level costs 10 fragments and
        // 5 of currency A, the result is {fragmentos=20, A=10}. With no config, or niveis 0 or
        // less, the result is an empty map.
        java.util.Map<String, Long> total = new java.util.LinkedHashMap<>();
        ArtefatosConfig.Values v = valores;
        if (v == null || pv == null) return total;
        for (int i = 0; i < niveis; i++) {
            for (ArtefatosRegras.Custo c : ArtefatosRegras.custosNo(
                    v, pv.raridade(), "evoluir", niveisIniciais + i)) {
                total.merge(c.moeda(), c.quantia(), Long::sum);
            }
        }
        return total;
    }
    public static Catalogo catalogo() { return catalogo; }
    public static ArtefatosConfig.Values valores() { return valores; }
    public static List<RuntimeView> runtime() { return runtime; }

    /**
     * Null and duplicate listeners are ignored.
     */
    public static void ouvir(Runnable ouvinte) { if (ouvinte != null && !OUVINTES.contains(ouvinte)) OUVINTES.add(ouvinte); }
    public static void pararDeOuvir(Runnable ouvinte) { OUVINTES.remove(ouvinte); }
    /** Ouvintes dos procs recebidos; remover com {@link #pararProc}. */
    public static void aoProc(Consumer<Proc> ouvinte) { if (ouvinte != null) PROCS.add(ouvinte); }
    public static void pararProc(Consumer<Proc> ouvinte) { PROCS.remove(ouvinte); }
    /** Ouvintes de drop novo, avisados com a peça já resolvida na view. */
    public static void aoDrop(Consumer<PecaView> ouvinte) { if (ouvinte != null && !DROPS.contains(ouvinte)) DROPS.add(ouvinte); }
    public static void pararDrop(Consumer<PecaView> ouvinte) { DROPS.remove(ouvinte); }

    /** Envia uma ação ao servidor com a revisão vista. */
    public static void enviar(byte acao, String alvo, String alvo2) {
        // With no connection to a server, the action is dropped.
        if (Minecraft.m_91087_().m_91403_() == null) return;
        // A null target becomes "". The revision lets the server compare the action against the
        // state the client last saw.
        NetworkHandler.sendToServer(new ArtefatosAcaoC2S(acao, alvo == null ? "" : alvo, alvo2 == null ? "" : alvo2, revisao));
    }

    /** Drop novo: resolve a peça (após aplicar o sync) e entrega aos DROPS. */
    private static void avisarDrop(String uuid) {
        // Does nothing when there is no view or no drop listener. The bag is searched before the
        // equipped pieces.
        View v = view;
        if (v == null || DROPS.isEmpty()) return;
        PecaView pv = null;
        for (PecaView p : v.bolsa()) {
            if (uuid.equals(p.uuid())) { pv = p; break; }
        }
        if (pv == null && v.equipadas() != null) {
            for (PecaView p : v.equipadas().values()) {
                if (uuid.equals(p.uuid())) { pv = p; break; }
            }
        }
        // A uuid missing from the rebuilt view calls no listener.
        if (pv == null) return;
        for (Consumer<PecaView> d : DROPS) {
            // A failing listener is logged, and the remaining listeners still run.
            try { d.accept(pv); } catch (RuntimeException e) { LogUtils.getLogger().warn("[Artefatos] revelação falhou: {}", e.toString()); }
        }
    }

    private static void avisar() {
        for (Runnable ouvinte : OUVINTES) {
            try { ouvinte.run(); } catch (RuntimeException e) { LogUtils.getLogger().warn("[Artefatos] ouvinte da UI falhou: {}", e.toString()); }
        }
    }

    // ─── Recepção (rede) ───
    public static void aplicarCatalogo(ArtefatosCatalogoS2C c) {
        // Any runtime failure while reading or applying the catalog is logged, and the remaining
        // steps are skipped.
        try {
            List<String> avisos = new ArrayList<>();
            // The parsed JSON is normalized against fresh default Values, with warnings collected
            // in avisos.
            ArtefatosConfig.Values v = com.dragonminez.champions.artefatos.ArtefatosConfig
                    .normalizar(com.dragonminez.champions.artefatos.ArtefatosConfig.fromJson(c.json()), new ArtefatosConfig.Values(), avisos);
            valores = v;
            catalogo = catalogo(c.revisao(), v);
            java.util.Map<String, Integer> cores = new java.util.HashMap<>();
            java.util.Map<String, Integer> coresConjunto = new java.util.HashMap<>();
            // Rarity and set colors are registered for text, clamped to zero or above as in the
            // catalog.
            for (ArtefatosConfig.Raridade r : v.raridades) cores.put(r.id, Math.max(0, ArtefatosConfig.cor(r.cor)));
            for (ArtefatosConfig.Conjunto cj : v.conjuntos) coresConjunto.put(cj.id, Math.max(0, ArtefatosConfig.cor(cj.cor)));
            com.dragonminez.champions.artefatos.ArtefatosTexto.cores(cores, coresConjunto);
            java.util.Map<String, String> nomes = new java.util.HashMap<>();
            // Source names fall back to the translation key "artefatos.fonte." + tipo, as in
            // catalogo().
            for (ArtefatosConfig.Fonte f : v.fontes) nomes.put(f.id, f.nome == null || f.nome.isEmpty() ? "artefatos.fonte." + f.tipo : f.nome);
            com.dragonminez.champions.artefatos.ArtefatosTexto.fontes(nomes);
            // Rebuilds, so pieces already held get values and costs from the new config.
            reconstruir();
        } catch (RuntimeException e) {
            // catálogo ruim não derruba o cliente
            LogUtils.getLogger().warn("[Artefatos] catálogo ilegível: {}", e.toString());
        }
    }

    public static void aplicarSync(ArtefatosSyncS2C c) {
        // A full sync replaces everything. A partial sync removes first, then adds or overwrites
        // by uuid.
        if (c.completo) { PECAS.clear(); ONDE.clear(); }
        for (String u : c.removidos) { PECAS.remove(u); ONDE.remove(u); }
        for (net.minecraft.nbt.CompoundTag tag : c.pecas) {
            PecaArtefato p = PecaArtefato.de(tag);
            // Tags that PecaArtefato.de cannot read are skipped.
            if (p == null) continue;
            PECAS.put(p.id, p);
            // Records the piece's slot from the tag.
            ONDE.put(p.id, tag.m_128461_("slot"));
        }
        revisao = c.revisao;
        capacidade = c.capacidade;
        capacidadeMax = c.capacidadeMax;
        fragmentos = c.fragmentos;
        prefConjunto = c.prefConjunto;
        prefTipo = c.prefTipo;
        economia = c.economia;
        emCombate = c.emCombate;
        recebeu = true;
        // ultimo is replaced on every sync, so a sync with no result clears the last result.
        ultimo = c.temResultado ? new Resultado(c.resCodigo, com.dragonminez.champions.artefatos.ArtefatosIds.resultado(c.resCodigo), c.resAcao, c.resPeca) : null;
        reconstruir();
        // drop novo (100): a peça só existe na view depois do reconstruir
        if (!c.temResultado && c.resAcao == 100 && !c.resPeca.isEmpty()) {
            avisarDrop(c.resPeca);
        }
        // abre a tela já no estado final
        if (c.abrir) {
            // Both volatile handlers are read once before use.
            java.util.function.Consumer<String> eh = abridorEscolha;
            Runnable ab = abridor;
            try {
                // 101: abre a escolha direto sobre a peça indicada
                if (!c.temResultado && c.resAcao == 101 && eh != null) eh.accept(c.resPeca);
                else if (ab != null) ab.run();
            } catch (RuntimeException e) { LogUtils.getLogger().warn("[Artefatos] abrir a tela falhou: {}", e.toString()); }
        }
    }

    /** Snapshot de saldos. {@code conhecido} falso ou mapa vazio deixa os saldos desconhecidos. */
    public static void aplicarSaldo(ArtefatosSaldoS2C c) {
        // A copy is stored. Unknown or empty balances store null, which keeps custos from blocking
        // any action.
        saldos = c.conhecido() && c.saldos() != null && !c.saldos().isEmpty()
                ? java.util.Map.copyOf(c.saldos()) : null;
    }

    public static void aplicarRuntime(ArtefatosRuntimeS2C c) {
        // Remaining durations become absolute local deadlines. Example: recargaRestanteMs 1500 at
        // agora 10000 gives recargaFimMs 11500. A value of 0 or less stores 0, meaning nothing is
        // pending.
        long agora = System.currentTimeMillis();
        List<RuntimeView> out = new ArrayList<>();
        for (ArtefatosRuntimeS2C.Entrada e : c.entradas()) {
            out.add(new RuntimeView(e.conjunto(), e.passiva(),
                    e.recargaRestanteMs() > 0 ? agora + e.recargaRestanteMs() : 0L, e.recargaTotalMs(),
                    e.cargas(), e.cargasMax(), e.ativoRestanteMs() > 0 ? agora + e.ativoRestanteMs() : 0L, e.pvp()));
        }
        // Only listeners are told; the View is not rebuilt, since runtime lives apart from it.
        runtime = List.copyOf(out);
        avisar();
    }

    public static void aplicarProc(ArtefatosProcS2C c) {
        Minecraft minecraft = Minecraft.m_91087_();
        // meuId is -1 when there is no local player. The alvoId >= 0 test keeps a negative target
        // id from matching that -1.
        int meuId = minecraft.f_91074_ == null ? -1 : minecraft.f_91074_.m_19879_();
        Proc p = new Proc(c.donoId(), c.alvoId(), c.conjunto(), c.passiva(), c.fase(), c.valor(), c.cor(),
                c.donoId() == meuId, c.alvoId() >= 0 && c.alvoId() == meuId);
        // An effect failure is logged at debug level, and proc listeners still run.
        try { ArtefatosFx.tocar(p); } catch (RuntimeException e) { LogUtils.getLogger().debug("[Artefatos] FX do proc falhou: {}", e.toString()); }
        for (Consumer<Proc> o : PROCS) {
            try { o.accept(p); } catch (RuntimeException e) { LogUtils.getLogger().warn("[Artefatos] ouvinte de proc falhou: {}", e.toString()); }
        }
    }

    // ─── Montagem da view (catálogo + estado → o que a UI mostra) ───
    private static void reconstruir() {
        ArtefatosConfig.Values v = valores;
        // Without a catalog or a first sync, listeners are still told, but the view stays as it
        // was.
        if (v == null || !recebeu) { avisar(); return; }
        Map<String, PecaView> equipadas = new LinkedHashMap<>();
        List<PecaView> bolsa = new ArrayList<>();
        List<PecaArtefato> noConjunto = new ArrayList<>();
        for (PecaArtefato p : PECAS.values()) {
            // A piece with no ONDE entry is treated as being in the bag.
            String onde = ONDE.getOrDefault(p.id, "");
            PecaView pv = peca(v, p, onde);
            if (onde.isEmpty()) bolsa.add(pv);
            else {
                // Keyed by slot, so if two pieces report the same slot, the later one in PECAS
                // wins.
                equipadas.put(onde, pv);
                // A piece equipped in a slot whose id differs from its tipo still shows in
                // equipadas. It adds nothing to set counts or totals.
                if (onde.equals(p.tipo)) noConjunto.add(p);
            }
        }
        // só peças no slot do próprio tipo contam para conjuntos e totais
        Map<String, ConjuntoView> conjuntos = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : ArtefatosRegras.contarConjuntos(v, noConjunto).entrySet()) {
            ArtefatosConfig.Conjunto cj = v.conjunto(e.getKey());
            // Set ids missing from the current config are left out.
            if (cj == null) continue;
            int pPassiva = cj.passiva == null ? 0 : cj.passiva.pecas;
            // Example: pecasBonus 2, a passive needing 4 pieces, and 2 pieces counted gives
            // bonusAtivo true (if the set has bonuses) and passivaAtiva false.
            conjuntos.put(cj.id, new ConjuntoView(cj.id, e.getValue(), cj.pecasBonus, pPassiva,
                    !cj.bonus.isEmpty() && e.getValue() >= cj.pecasBonus,
                    cj.passiva != null && e.getValue() >= pPassiva));
        }
        // Map.copyOf makes the maps immutable but does not keep the insertion order of equipadas
        // and conjuntos.
        view = new View(v.ativo, revisao, Map.copyOf(equipadas), List.copyOf(bolsa), capacidade, capacidadeMax, fragmentos,
                Map.copyOf(conjuntos), Map.copyOf(ArtefatosRegras.totais(v, noConjunto)),
                prefConjunto, prefTipo, economia, emCombate, ultimo);
        avisar();
    }

    /**
     * Resolves one piece against the config; the balances also feed the affordability flags
     * through custos.
     */
    public static PecaView peca(ArtefatosConfig.Values v, PecaArtefato p, String onde) {
        int nivelMax = ArtefatosRegras.nivelMax(v, p);
        List<SecView> secs = new ArrayList<>();
        for (PecaArtefato.Secundaria s : p.secundarias) {
            secs.add(new SecView(s.stat(), ArtefatosRegras.valorSecundaria(v, p, s), s.melhorias()));
        }
        int revelacoes = ArtefatosRegras.revelacoesDisponiveis(v, p);
        var custosEvoluir = custos(ArtefatosRegras.custos(v, p, "evoluir"));
        var custosRevelar = custos(ArtefatosRegras.custos(v, p, "revelar"));
        var custosRerrolar = custos(ArtefatosRegras.custos(v, p, "rerrolar"));
        // Evolving needs the piece below max level and every cost covered. Revealing needs a
        // reveal left. Rerolling needs at least one secondary.
        Custos acoes = new Custos(custosEvoluir, custosRevelar, custosRerrolar,
                ArtefatosRegras.fragmentosAoDesmontar(v, p),
                p.nivel < nivelMax && suficiente(custosEvoluir),
                revelacoes > 0 && suficiente(custosRevelar),
                !p.secundarias.isEmpty() && suficiente(custosRerrolar));
        return new PecaView(p.id, p.conjunto, p.tipo, p.raridade, p.nivel, nivelMax, p.principal,
                ArtefatosRegras.valorPrincipal(v, p),
                ArtefatosRegras.valorPrincipal(v, p, Math.min(nivelMax, p.nivel + 1)), List.copyOf(secs),
                p.revelacoes, revelacoes, v.secundarias.max,
                p.rerrolagens, p.trava, onde == null ? "" : onde, new Origem(p.origem.fonte(), p.origem.tipo(), p.origem.detalhes(), p.origem.quando()), acoes, p);
    }
    private static List<Custo> custos(List<ArtefatosRegras.Custo> origem) {
        List<Custo> out = new ArrayList<>();
        for (var c : origem) {
            // saldo desconhecido não bloqueia a ação
            Long saldo = "fragmentos".equals(c.moeda()) ? Long.valueOf(fragmentos) : saldo(c.moeda());
            // Example: balance 40 against quantia 50 gives false. An unknown balance gives true.
            out.add(new Custo(c.moeda(), Long.toString(c.quantia()), saldo == null || saldo >= c.quantia()));
        }
        return List.copyOf(out);
    }
    /**
     * An empty cost list counts as affordable.
     */
    private static boolean suficiente(List<Custo> custos) { for (var c : custos) if (!c.suficiente()) return false; return true; }

    private static Catalogo catalogo(int revisao, ArtefatosConfig.Values v) {
        List<SlotDef> slots = new ArrayList<>();
        for (ArtefatosConfig.Slot s : v.slots) slots.add(new SlotDef(s.id, s.familia));

        List<RaridadeDef> raridades = new ArrayList<>();
        for (ArtefatosConfig.Raridade r : v.raridades) {
            raridades.add(new RaridadeDef(r.id, Math.max(0, ArtefatosConfig.cor(r.cor)), r.nivelMax, r.secundariasIniciais));
        }

        Map<String, StatDef> stats = new LinkedHashMap<>();
        for (Map.Entry<String, ArtefatosConfig.Stat> s : v.estatisticas.entrySet()) {
            stats.put(s.getKey(), new StatDef(s.getKey(), s.getValue().efeito, s.getValue().unidade, s.getValue().casas));
        }

        List<ConjuntoDef> conjuntos = new ArrayList<>();
        for (ArtefatosConfig.Conjunto cj : v.conjuntos) {
            if (!cj.ativo) continue; // conjunto inativo sai do catálogo da UI
            List<BonusDef> bonus = new ArrayList<>();
            for (ArtefatosConfig.Bonus b : cj.bonus) bonus.add(new BonusDef(b.stat, b.valor));
            PassivaDef passiva = null;
            if (cj.passiva != null) {
                // The passive type gives the display parameters and their PvE/PvP defaults.
                TiposPassiva.Tipo tipo = TiposPassiva.tipo(cj.passiva.tipo);
                List<ParamDef> exibir = new ArrayList<>();
                // tipo desconhecido: a passiva segue no catálogo, sem parâmetros exibidos
                if (tipo != null) for (TiposPassiva.Param p : tipo.exibidos()) {
                    // The config's per-key value takes precedence over the type default, one for
                    // PvE and one for PvP.
                    exibir.add(new ParamDef(p.chave(),
                            cj.passiva.pve.getOrDefault(p.chave(), p.pve()),
                            cj.passiva.pvp.getOrDefault(p.chave(), p.pvp()),
                            p.formato()));
                }
                passiva = new PassivaDef(cj.passiva.tipo, List.copyOf(exibir));
            }
            // A missing or empty second color becomes 0.
            int cor2 = cj.cor2 != null && !cj.cor2.isEmpty() ? Math.max(0, ArtefatosConfig.cor(cj.cor2)) : 0;
            conjuntos.add(new ConjuntoDef(cj.id, cj.familia, Math.max(0, ArtefatosConfig.cor(cj.cor)), cor2, List.copyOf(cj.pecas),
                    cj.pecasBonus, List.copyOf(bonus), cj.passiva == null ? 0 : cj.passiva.pecas, passiva, cj.boss,
                    com.dragonminez.champions.artefatos.ArtefatosRegras.escolhivel(v, cj),
                    v.ocultos != null && v.ocultos.contains(cj.id)));
        }
        List<ArenaDef> arenas = new ArrayList<>();
        List<FonteDef> fontes = new ArrayList<>();
        // Inactive sources are left out of both the sources and the arenas.
        for (ArtefatosConfig.Fonte f : v.fontes) if (f.ativo) {
            fontes.add(new FonteDef(f.id, f.tipo, f.nome == null || f.nome.isEmpty() ? "artefatos.fonte." + f.tipo : f.nome,
                    f.ordem, Map.copyOf(f.detalhes), Map.copyOf(f.raridades), f.preferencia,
                    f.tematico.conjunto));
            // Only "duelo" sources also yield an arena entry, which reuses the source's order,
            // rarities and themed set.
            if ("duelo".equals(f.tipo)) arenas.add(new ArenaDef(f.detalhes.getOrDefault("arena", f.id), f.ordem,
                    f.detalhes.getOrDefault("chefe", ""), Map.copyOf(f.raridades), f.tematico.conjunto));
        }
        ArtefatosConfig.Limites bl = v.limites;
        return new Catalogo(revisao, List.copyOf(slots), List.copyOf(raridades), Map.copyOf(stats),
                List.copyOf(conjuntos), List.copyOf(arenas),
                new Limites(bl.danoMaxPve, bl.danoMaxPvp, bl.reducaoMaxPve, bl.reducaoMaxPvp, bl.bloquearEmCombate),
                List.copyOf(fontes));
    }

    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        PECAS.clear(); ONDE.clear();
        view = null; catalogo = null; valores = null;
        runtime = List.of();
        recebeu = false;
        ultimo = null;
        saldos = null;
        ArtefatosFx.limpar();
    }
}

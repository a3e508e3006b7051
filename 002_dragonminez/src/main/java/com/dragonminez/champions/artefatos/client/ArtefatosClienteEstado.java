package com.dragonminez.champions.artefatos.client;

import com.dragonminez.champions.artefatos.ArtefatosConfig;
import com.dragonminez.champions.artefatos.ArtefatosIds;
import com.dragonminez.champions.artefatos.ArtefatosRegras;
import com.dragonminez.champions.artefatos.ArtefatosTexto;
import com.dragonminez.champions.artefatos.PecaArtefato;
import com.dragonminez.champions.artefatos.TiposPassiva;
import com.dragonminez.champions.artefatos.net.ArtefatosAcaoC2S;
import com.dragonminez.champions.artefatos.net.ArtefatosCatalogoS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosProcS2C;
import com.dragonminez.champions.artefatos.net.ArtefatosRuntimeS2C;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Espelho da bolsa deste jogador e cache do catálogo. Mantido por dois quadros do servidor — o
 * catálogo conta as OPÇÕES (o que rola), o espelho conta as PEÇAS (o que é seu) —, e a visão é
 * reconstruída a cada quadro recebido.
 *
 * <p>Nasce VAZIO: nada é montado antes de chegarem o catálogo e o primeiro sincronismo do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArtefatosClienteEstado {

    // === Aquilo que a tela instalada enxerga e que não tem ciclo de vida de classe ==========

    /** Abre a tela de artefatos quando o servidor pede para abrir. */
    public static volatile Runnable abridor;

    /** Abre direto a TELA DE ESCOLHA com a rolagem dada. */
    public static volatile java.util.function.Consumer<String> abridorEscolha;

    /** O estado como a tela o mostra — já com tudo o que a tela precisaria calcular pronto. */
    public record View(
            boolean ativo,
            int revisao,
            Map<String, PecaView> equipadas,   // por slot
            List<PecaView> bolsa,
            int capacidade,
            int capacidadeMaxima,
            long fragmentos,
            Map<String, ConjuntoView> conjuntos,
            Map<String, Double> totais,
            String preferenciaConjunto,
            String preferenciaTipo,
            boolean economiaDisponivel,
            boolean emCombate,
            Resultado resultado
    ) {}

    public record PecaView(
            String uuid,
            String conjunto,
            String tipo,
            String raridade,
            int nivel,
            int nivelMax,
            String principal,
            double valorPrincipal,
            double valorPrincipalProximo,
            List<SecView> secundarias,
            int revelacoesFeitas,
            int revelacoesDisponiveis,
            int secundariasMax,
            int rerrolagens,
            boolean bloqueada,
            String slot,                       // "" se na bolsa
            /** Como ela chegou a este mundo, digerido. */
            Origem origem,
            /** O quanto custa, por ação, e se o jogador pode pagar. */
            Custos custos,
            /** A peça de verdade, para a tela re-julgar a cena sem o servidor no meio. */
            PecaArtefato peca
    ) {}

    /** Origem digerida de uma peça. */
    public record Origem(String fonte, String tipo, Map<String, String> detalhes, long quando) {
        public Origem {
            // A null map becomes an empty one, so detalhe never fails.
            detalhes = detalhes == null ? Map.of() : detalhes;
        }

        /**
         * Both fonte and detalhes are derived by PecaArtefato.Origem from the same four values.
         */
        public Origem(String tipo, String arena, String chefe, long quando) {
            this(new PecaArtefato.Origem(tipo, arena, chefe, quando).fonte(), tipo,
                    new PecaArtefato.Origem(tipo, arena, chefe, quando).detalhes(), quando);
        }

        public String detalhe(String chave) {
            // A missing key gives "" rather than null.
            return detalhes.getOrDefault(chave, "");
        }

        public String arena() {
            return detalhe("arena");
        }

        public String chefe() {
            return detalhe("chefe");
        }

        /** A frase pronta, na língua de quem está jogando. */
        public MutableComponent texto() {
            return ArtefatosTexto.origem(fonte, tipo, detalhes);
        }
    }

    /** Custos de uma peça por ação (evoluir, revelar, rerrolar) e se cada ação é possível. */
    public record Custos(
            List<Custo> evoluir,
            List<Custo> revelar,
            List<Custo> rerrolar,
            long fragmentosAoDesmontar,
            boolean podeEvoluir,
            boolean podeRevelar,
            boolean podeRerrolar
    ) {}

    /** Uma moeda, a quanto vai, e se dá. */
    public record Custo(String moeda, String quantia, boolean suficiente) {}

    public record SecView(String stat, double valor, int melhorias) {}

    /** Um conjunto equipado, com quantas peças dele há e os limiares de bônus e passiva. */
    public record ConjuntoView(String id, int pecas, int pecasBonus, int pecasPassiva,
                               boolean bonusAtivo, boolean passivaAtiva) {}

    /** Recarga e cargas da habilidade de um conjunto equipado. */
    public record RuntimeView(String conjunto, String passiva, long recargaFimMs, int recargaTotalMs,
                              int cargas, int cargasMax, long ativoFimMs, boolean pvp) {}

    /** O proc que a camada visual vai traduzir em efeito. */
    public record Proc(int donoId, int alvoId, String conjunto, String passiva, byte fase, String valor,
                       int cor, boolean souDono, boolean souAlvo) {}

    /** A ÚLTIMA resposta à ÚLTIMA ação deste jogador — nunca um histórico. */
    public record Resultado(byte codigo, String id, byte acao, String peca) {}

    // === Estado ==============================================================

    private static final Map<String, PecaArtefato> PECAS = new LinkedHashMap<>();
    /** Em que slot cada peça equipada está; vazio quando na bolsa. */
    private static final Map<String, String> ONDE = new HashMap<>();

    /**
     * Copy-on-write lists let a listener unregister itself while being notified without breaking
     * the loop.
     */
    private static final List<Runnable> OUVINTES = new CopyOnWriteArrayList<>();
    private static final List<java.util.function.Consumer<Proc>> PROCS = new CopyOnWriteArrayList<>();
    /** Quem quer saber, no MOMENTO da revelação, de um artefato recém-chegado. */
    private static final List<java.util.function.Consumer<PecaView>> DROPS = new CopyOnWriteArrayList<>();

    /** A config recebida do servidor, normalizada, para re-julgar as peças. */
    private static volatile ArtefatosConfig.Values valores;
    private static volatile Catalogo catalogo;
    private static volatile View view;
    private static volatile List<RuntimeView> runtime = List.of();

    private static int revisao;
    private static int capacidade;
    private static int capacidadeMax;
    private static long fragmentos;
    private static String prefConjunto = "";
    private static String prefTipo = "";
    private static boolean economia;
    private static boolean emCombate;
    private static boolean recebeu;
    /** A última resposta do servidor a uma ação. */
    private static Resultado ultimo;

    private ArtefatosClienteEstado() {}

    /**
     * May be null until both the catalogue and the first sync have arrived, and again after
     * logging out.
     */
    public static View view() { return view; }
    public static Catalogo catalogo() { return catalogo; }
    /** Os VALORES, para a tela re-julgar uma cena depois de um encaixe no espelho. */
    public static ArtefatosConfig.Values valores() { return valores; }
    public static List<RuntimeView> runtime() { return runtime; }

    /** Avisa quando a visão ou o runtime mudam. */
    public static void ouvir(Runnable r) { if (r != null && !OUVINTES.contains(r)) OUVINTES.add(r); }
    public static void pararDeOuvir(Runnable r) { OUVINTES.remove(r); }

    /**
     * Unlike ouvir and aoDrop, this does not check for duplicates: a consumer added twice receives
     * each proc twice.
     */
    public static void aoProc(java.util.function.Consumer<Proc> c) { if (c != null) PROCS.add(c); }
    public static void pararProc(java.util.function.Consumer<Proc> c) { PROCS.remove(c); }

    public static void aoDrop(java.util.function.Consumer<PecaView> c) { if (c != null && !DROPS.contains(c)) DROPS.add(c); }
    public static void pararDrop(java.util.function.Consumer<PecaView> c) { DROPS.remove(c); }

    /** Manda uma intenção. O servidor decide, revalida e responde — o cliente não presume nada. */
    public static void enviar(byte acao, String peca, String arg) {
        if (Minecraft.m_91087_().m_91403_() == null) return;
        NetworkHandler.sendToServer(
                new ArtefatosAcaoC2S(acao, peca == null ? "" : peca, arg == null ? "" : arg, revisao));
    }

    /** Avisa quem quer SABER de um artefato recém-revelado, procurando-o pelo uuid na visão atual. */
    private static void avisarDrop(String uuid) {
        // Reads the volatile view once so the whole search uses the same snapshot.
        View v = view;
        if (v == null || DROPS.isEmpty()) return;
        PecaView achada = null;
        for (PecaView p : v.bolsa()) if (uuid.equals(p.uuid())) { achada = p; break; }
        if (achada == null && v.equipadas() != null)
            for (PecaView p : v.equipadas().values()) if (uuid.equals(p.uuid())) { achada = p; break; }
        // A uuid found in neither the bag nor the equipped slots notifies no one.
        if (achada == null) return;
        for (java.util.function.Consumer<PecaView> c : DROPS) {
            // A failing consumer is logged and the rest are still called.
            try { c.accept(achada); }
            catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Artefatos] revelação falhou: {}", e.toString());
            }
        }
    }

    private static void avisar() {
        for (Runnable r : OUVINTES) {
            try { r.run(); }
            catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Artefatos] ouvinte da UI falhou: {}", e.toString());
            }
        }
    }

    // === Quadros do servidor =================================================

    public static void aplicarCatalogo(ArtefatosCatalogoS2C m) {
        // Any runtime failure is logged and the frame is dropped. Fields assigned before the
        // failure keep their new values.
        try {
            List<String> erros = new ArrayList<>();
            ArtefatosConfig.Values v = ArtefatosConfig.normalizar(
                    ArtefatosConfig.fromJson(m.json()), new ArtefatosConfig.Values(), erros);
            valores = v;
            catalogo = catalogo(m.revisao(), v);
            // Cores de raridades e conjuntos para o texto.
            java.util.Map<String, Integer> r = new java.util.HashMap<>();
            java.util.Map<String, Integer> s = new java.util.HashMap<>();
            // Negative results from cor become 0, so text colours are never negative.
            for (ArtefatosConfig.Raridade x : v.raridades) r.put(x.id, Math.max(0, ArtefatosConfig.cor(x.cor)));
            for (ArtefatosConfig.Conjunto x : v.conjuntos) s.put(x.id, Math.max(0, ArtefatosConfig.cor(x.cor)));
            ArtefatosTexto.cores(r, s);
            // Nome de cada fonte para a frase da origem; sem nome, a chave padrão do tipo.
            java.util.Map<String, String> nomes = new java.util.HashMap<>();
            for (ArtefatosConfig.Fonte f : v.fontes)
                nomes.put(f.id, f.nome != null && !f.nome.isEmpty() ? f.nome : "artefatos.fonte." + f.tipo);
            ArtefatosTexto.fontes(nomes);
            reconstruir();
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[Artefatos] catálogo ilegível: {}", e.toString());
        }
    }

    public static void aplicarSync(ArtefatosSyncS2C m) {
        // A full frame replaces the mirror. Otherwise removals are applied first, and then the
        // pieces sent overwrite entries with the same id.
        if (m.completo) {
            PECAS.clear();
            ONDE.clear();
        }
        for (String id : m.removidos) { PECAS.remove(id); ONDE.remove(id); }
        for (CompoundTag t : m.pecas) {
            PecaArtefato p = PecaArtefato.de(t);
            // A piece that cannot be read is skipped and does not stop the rest of the frame.
            if (p == null) continue;
            PECAS.put(p.id, p);
            // The slot read from the tag goes into ONDE; an empty slot means the piece is in the
            // bag.
            ONDE.put(p.id, t.m_128461_("slot"));
        }
        revisao = m.revisao;
        capacidade = m.capacidade;
        capacidadeMax = m.capacidadeMax;
        fragmentos = m.fragmentos;
        prefConjunto = m.prefConjunto;
        prefTipo = m.prefTipo;
        economia = m.economia;
        emCombate = m.emCombate;
        recebeu = true;
        // Replaced on every sync: a frame without a result clears the previous one.
        ultimo = m.temResultado ? new Resultado(m.resCodigo, ArtefatosIds.resultado(m.resCodigo),
                m.resAcao, m.resPeca) : null;
        reconstruir();
        // A pista do drop é avisada depois de a visão nova estar montada.
        if (!m.temResultado && m.resAcao == 100 && !m.resPeca.isEmpty()) avisarDrop(m.resPeca);
        // Abrir é a ÚLTIMA coisa, e só então: quem desenha lê o que a linha acima acabou de montar.
        if (m.abrir) {
            // The volatile openers are read once, so a concurrent change cannot swap them between
            // the null check and the call.
            java.util.function.Consumer<String> e = abridorEscolha;
            Runnable r = abridor;
            try {
                // Uma escolha entregue leva direto à tela de escolha.
                if (!m.temResultado && m.resAcao == 101 && e != null) e.accept(m.resPeca);
                else if (r != null) r.run();
            }
            catch (RuntimeException x) {
                LogUtils.getLogger()
                        .warn("[Artefatos] abrir a tela falhou: {}", x.toString());
            }
        }
    }

    public static void aplicarRuntime(ArtefatosRuntimeS2C m) {
        // One clock reading is used for every entry, so all end times share the same base.
        long agora = System.currentTimeMillis();
        List<RuntimeView> l = new ArrayList<>();
        for (ArtefatosRuntimeS2C.Entrada e : m.entradas()) {
            // Remanescentes viram instantes-fim do relógio LOCAL: a tela conta, o servidor não.
            l.add(new RuntimeView(e.conjunto(), e.passiva(),
                    e.recargaRestanteMs() > 0 ? agora + e.recargaRestanteMs() : 0,
                    e.recargaTotalMs(), e.cargas(), e.cargasMax(),
                    e.ativoRestanteMs() > 0 ? agora + e.ativoRestanteMs() : 0,
                    e.pvp()));
        }
        // Published as an immutable copy, so readers never see a list being filled.
        runtime = List.copyOf(l);
        avisar();
    }

    public static void aplicarProc(ArtefatosProcS2C m) {
        Minecraft mc = Minecraft.m_91087_();
        int eu = mc.f_91074_ == null ? -1 : mc.f_91074_.m_19879_();
        Proc p = new Proc(m.donoId(), m.alvoId(), m.conjunto(), m.passiva(), m.fase(), m.valor(),
                m.cor(), m.donoId() == eu, m.alvoId() >= 0 && m.alvoId() == eu);
        // A camada visual primeiro; depois os ouvintes.
        try { ArtefatosFx.tocar(p); }
        catch (RuntimeException e) {
            LogUtils.getLogger()
                    .debug("[Artefatos] FX do proc falhou: {}", e.toString());
        }
        for (java.util.function.Consumer<Proc> c : PROCS) {
            try { c.accept(p); }
            catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Artefatos] ouvinte de proc falhou: {}", e.toString());
            }
        }
    }

    // === Projeção ============================================================

    /** Re-julga tudo com o catálogo + os VALORES e publica a visão nova. Sem rede. */
    private static void reconstruir() {
        ArtefatosConfig.Values v = valores;
        // Both the catalogue and at least one sync are needed. Until then view stays as it was,
        // but listeners are still told.
        if (v == null || !recebeu) {
            // Ainda não há o que montar, mas os ouvintes são avisados mesmo assim.
            avisar();
            return;
        }

        Map<String, PecaView> eq = new LinkedHashMap<>();
        List<PecaView> bolsa = new ArrayList<>();
        List<PecaArtefato> equipadas = new ArrayList<>();

        for (PecaArtefato p : PECAS.values()) {
            // A piece with no ONDE entry is treated as being in the bag.
            String slot = ONDE.getOrDefault(p.id, "");
            PecaView pv = peca(v, p, slot);
            if (slot.isEmpty()) bolsa.add(pv);
            else {
                // If two pieces name the same slot, the later one in PECAS order replaces the
                // earlier one in eq. Both can still count below.
                eq.put(slot, pv);
                // Só conta para conjuntos e totais a peça que está no slot do seu próprio tipo.
                if (slot.equals(p.tipo)) equipadas.add(p);
            }
        }

        Map<String, Integer> contagem = ArtefatosRegras.contarConjuntos(v, equipadas);
        Map<String, ConjuntoView> cj = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : contagem.entrySet()) {
            ArtefatosConfig.Conjunto c = v.conjunto(e.getKey());
            // Set ids that the current config does not know are left out of the view.
            if (c == null) continue;
            // A set without a passive gets a threshold of 0, and passivaAtiva stays false.
            int pas = c.passiva == null ? 0 : c.passiva.pecas;
            cj.put(c.id, new ConjuntoView(c.id, e.getValue(), c.pecasBonus, pas,
                    !c.bonus.isEmpty() && e.getValue() >= c.pecasBonus,
                    c.passiva != null && e.getValue() >= pas));
        }

        // Every collection is copied immutably before publishing, so the screen cannot change the
        // state.
        view = new View(v.ativo, revisao, Map.copyOf(eq), List.copyOf(bolsa), capacidade, capacidadeMax,
                fragmentos, Map.copyOf(cj), Map.copyOf(ArtefatosRegras.totais(v, equipadas)),
                prefConjunto, prefTipo, economia, emCombate, ultimo);
        avisar();
    }

    /** Um relatório com a MESMA conta do servidor, para nada disso ser no olho. */
    public static PecaView peca(ArtefatosConfig.Values v, PecaArtefato p, String slot) {
        int max = ArtefatosRegras.nivelMax(v, p);
        List<SecView> sec = new ArrayList<>();
        for (PecaArtefato.Secundaria s : p.secundarias) {
            sec.add(new SecView(s.stat(), ArtefatosRegras.valorSecundaria(v, p, s), s.melhorias()));
        }
        int disp = ArtefatosRegras.revelacoesDisponiveis(v, p);
        List<Custo> ev = custos(ArtefatosRegras.custos(v, p, "evoluir"));
        List<Custo> re = custos(ArtefatosRegras.custos(v, p, "revelar"));
        List<Custo> rr = custos(ArtefatosRegras.custos(v, p, "rerrolar"));
        Custos c = new Custos(
                ev, re, rr,
                ArtefatosRegras.fragmentosAoDesmontar(v, p),
                p.nivel < max && suficiente(ev),
                disp > 0 && suficiente(re),
                !p.secundarias.isEmpty() && suficiente(rr));
        return new PecaView(p.id, p.conjunto, p.tipo, p.raridade, p.nivel, max, p.principal,
                ArtefatosRegras.valorPrincipal(v, p),
                ArtefatosRegras.valorPrincipal(v, p, Math.min(max, p.nivel + 1)),
                List.copyOf(sec), p.revelacoes, disp, v.secundarias.max, p.rerrolagens,
                p.trava, slot == null ? "" : slot,
                new Origem(p.origem.fonte(), p.origem.tipo(), p.origem.detalhes(), p.origem.quando()),
                c, p);
    }

    private static List<Custo> custos(List<ArtefatosRegras.Custo> l) {
        List<Custo> out = new ArrayList<>();
        for (ArtefatosRegras.Custo x : l) {
            // Só os fragmentos são conferidos aqui; as demais moedas contam como suficientes.
            out.add(new Custo(x.moeda(), Long.toString(x.quantia()),
                    !"fragmentos".equals(x.moeda()) || fragmentos >= x.quantia()));
        }
        return List.copyOf(out);
    }

    private static boolean suficiente(List<Custo> l) {
        // An empty cost list counts as affordable.
        for (Custo c : l) if (!c.suficiente()) return false;
        return true;
    }

    private static Catalogo catalogo(int revisao, ArtefatosConfig.Values v) {
        List<SlotDef> slots = new ArrayList<>();
        for (ArtefatosConfig.Slot s : v.slots) slots.add(new SlotDef(s.id, s.familia));

        List<RaridadeDef> rs = new ArrayList<>();
        for (ArtefatosConfig.Raridade r : v.raridades)
            rs.add(new RaridadeDef(r.id, Math.max(0, ArtefatosConfig.cor(r.cor)), r.nivelMax, r.secundariasIniciais));

        Map<String, StatDef> stats = new LinkedHashMap<>();
        for (Map.Entry<String, ArtefatosConfig.Stat> e : v.estatisticas.entrySet())
            stats.put(e.getKey(), new StatDef(e.getKey(), e.getValue().efeito, e.getValue().unidade, e.getValue().casas));

        List<ConjuntoDef> cs = new ArrayList<>();
        for (ArtefatosConfig.Conjunto c : v.conjuntos) {
            // Inactive sets are left out of the catalogue only. reconstruir still looks them up in
            // the Values.
            if (!c.ativo) continue;
            List<BonusDef> bonus = new ArrayList<>();
            for (ArtefatosConfig.Bonus b : c.bonus) bonus.add(new BonusDef(b.stat, b.valor));
            PassivaDef pas = null;
            if (c.passiva != null) {
                TiposPassiva.Tipo t = TiposPassiva.tipo(c.passiva.tipo);
                List<ParamDef> ps = new ArrayList<>();
                // An unknown passive type shows no parameters. Each shown parameter takes the PvE
                // and PvP values from the config when the key is present, otherwise the type's
                // defaults.
                if (t != null) for (TiposPassiva.Param p : t.exibidos())
                    ps.add(new ParamDef(p.chave(),
                            c.passiva.pve.getOrDefault(p.chave(), p.pve()),
                            c.passiva.pvp.getOrDefault(p.chave(), p.pvp()),
                            p.formato()));
                pas = new PassivaDef(c.passiva.tipo, List.copyOf(ps));
            }
            // 0 = o conjunto não tem segunda cor.
            int cor2 = (c.cor2 == null || c.cor2.isEmpty()) ? 0 : Math.max(0, ArtefatosConfig.cor(c.cor2));
            cs.add(new ConjuntoDef(c.id, c.familia, Math.max(0, ArtefatosConfig.cor(c.cor)), cor2,
                    List.copyOf(c.pecas), c.pecasBonus, List.copyOf(bonus),
                    c.passiva == null ? 0 : c.passiva.pecas, pas));
        }

        List<ArenaDef> as = new ArrayList<>();
        List<FonteDef> fs = new ArrayList<>();
        for (ArtefatosConfig.Fonte f : v.fontes) {
            // Inactive sources produce neither a FonteDef nor an arena.
            if (!f.ativo) continue;
            fs.add(new FonteDef(f.id, f.tipo,
                    f.nome != null && !f.nome.isEmpty() ? f.nome : "artefatos.fonte." + f.tipo, f.ordem,
                    Map.copyOf(f.detalhes), Map.copyOf(f.raridades), f.preferencia,
                    f.tematico.conjunto));
            // Each active "duelo" source also becomes an arena. The arena id is the "arena"
            // detail, or the source id when that detail is missing.
            if ("duelo".equals(f.tipo))
                as.add(new ArenaDef(f.detalhes.getOrDefault("arena", f.id), f.ordem,
                        f.detalhes.getOrDefault("chefe", ""), Map.copyOf(f.raridades),
                        f.tematico.conjunto));
        }

        ArtefatosConfig.Limites l = v.limites;
        return new Catalogo(revisao, List.copyOf(slots), List.copyOf(rs), Map.copyOf(stats),
                List.copyOf(cs), List.copyOf(as),
                new Limites(l.danoMaxPve, l.danoMaxPvp, l.reducaoMaxPve, l.reducaoMaxPvp, l.bloquearEmCombate),
                List.copyOf(fs));
    }

    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut event) {
        PECAS.clear(); ONDE.clear();
        // revisao and the counters are not reset, but recebeu = false blocks reconstruir until the
        // next sync arrives.
        view = null; catalogo = null; valores = null; runtime = List.of(); recebeu = false; ultimo = null;
        ArtefatosFx.limpar();
    }

    // === Cópias imutáveis para a UI ==========================================

    public record Catalogo(int revisao, List<SlotDef> slots, List<RaridadeDef> raridades,
                           Map<String, StatDef> stats, List<ConjuntoDef> conjuntos,
                           List<ArenaDef> arenas, Limites limites, List<FonteDef> fontes) {}
    public record SlotDef(String id, String familia) {}
    public record RaridadeDef(String id, int cor, int nivelMax, int secundariasIniciais) {}
    public record StatDef(String id, String efeito, String unidade, int casas) {}
    public record ConjuntoDef(String id, String familia, int cor, int cor2, List<String> pecas,
                              int pecasBonus, List<BonusDef> bonus, int pecasPassiva, PassivaDef passiva) {}
    public record BonusDef(String stat, double valor) {}
    public record PassivaDef(String tipo, List<ParamDef> exibir) {}
    public record ParamDef(String chave, double pve, double pvp, String formato) {}
    /** DERIVADA de uma fonte do tipo "duelo". */
    public record ArenaDef(String id, int ordem, String chefe, Map<String, Integer> raridades,
                           String conjuntoTematico) {}
    /** Uma fonte de peça. */
    public record FonteDef(String id, String tipo, String nome, int ordem,
                           Map<String, String> detalhes, Map<String, Integer> raridades,
                           boolean preferencia, String conjuntoTematico) {}
    public record Limites(double danoMaxPve, double danoMaxPvp, double reducaoMaxPve,
                          double reducaoMaxPvp, boolean bloquearEmCombate) {}
}

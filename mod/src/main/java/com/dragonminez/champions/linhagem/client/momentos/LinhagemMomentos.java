package com.dragonminez.champions.linhagem.client.momentos;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.linhagem.client.LinhagemClient;
import com.dragonminez.champions.linhagem.client.LinhagemRacas;
import com.dragonminez.champions.linhagem.client.fx.LinhagemFx;
import com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpoOculto;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.champions.linhagem.net.LinhagemMarcaS2C;
import com.dragonminez.common.config.ConfigManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Le os momentos, monta cada momento conforme o seu roteiro, anima (passo) e desenha (tocar, registrado
 * como compositor do LinhagemFx). Tudo no cliente.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemMomentos {

    /** Onde fica o conteudo de cada momento (as pecas por gatilho). */
    public static final ResourceLocation ARQUIVO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "racial_tree/momentos.json");

    /** A partir de quantos blocos da camera o momento vira versao simples. */
    public static final double LONGE = 24.0;

    /** Definicao de UMA peca num gatilho, como vem do JSON: kit + id da peca + quando ("em") + duracao
     * ("dur") + onde, os {@code params} livres e as chaves pontuais. */
    public record Def(
            char kit, String peca, float em, int dur, String onde,
            Map<String, Object> params,
            boolean essencial, String acao, List<String> ate,
            int max, boolean unico, boolean opcional,
            String visivel, String entidade) {}

    /**
     * Um momento: id e slot global do habil + raca + modo + os gatilhos (gatilho -> lista ordenada de
     * {@link Def}) + a mascara de fases das receitas + o selo + o roteiro bruto.
     */
    public record Momento(String id, int global, String nome, char nivel, String raca, String modo,
                          Map<String, List<Def>> gatilhos, int fasesReceita, Set<String> selo,
                          List<Map<String, Object>> roteiro) {}

    // um compositor por (dono, momento)
    private static final Map<Long, LinhagemCompositor> COMP = new LinkedHashMap<>();
    // O estagio da renderizacao do mundo - so vale dentro de onStage, dai as pecas pedem via
    // {@link #estagio()}.
    private static RenderLevelStageEvent estagio;
    private static boolean ligado;

    // A fase 6 monta as cargas.
    private static final int FASE_CARGAS = 6;

    // O mapa de momentos vem do momentos.json - carrega na hora do uso; o reload (Recarga) zera.
    private static Map<String, Momento> porId;
    private static Momento[] porGlobal;

    private LinhagemMomentos() {}

    static { ligar(); }

    /** Registra o compositor no LinhagemFx - uma vez so. */
    public static synchronized void ligar() {
        // The static block and any other caller both land here. The flag keeps LinhagemFx from
        // getting the compositor twice.
        if (ligado) return;
        ligado = true;
        LinhagemFx.registrarCompositor(LinhagemMomentos::tocar);
    }

    /** O momento do habil global, ou null se nao tem dados. */
    public static Momento momento(int global) {
        // The slot is checked before the lazy load, so an invalid global never triggers a read of
        // the file.
        if (!LinhagemRacas.valida(global)) return null;
        if (porGlobal == null) carregar();
        return porGlobal[global];
    }

    /** Todos os momentos por id. */
    public static Map<String, Momento> todos() {
        if (porId == null) carregar();
        return porId;
    }

    /**
     * Any failure here (missing file, bad JSON, a momento without "global") still ends in indexar
     * with an empty map. porGlobal is then non-null, so nothing retries until the reload listener
     * nulls the cache again.
     */
    private static void carregar() {
        Map<String, Momento> m = Map.of();
        try {
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            Optional<Resource> arquivo = rm.m_213713_(ARQUIVO);
            Optional<Resource> arquivoReceitas = rm.m_213713_(LinhagemFx.ARQUIVO);
            if (arquivo.isPresent()) {
                try (InputStreamReader ra = new InputStreamReader(arquivo.get().m_215507_(), StandardCharsets.UTF_8);
                     InputStreamReader rb = arquivoReceitas.isPresent()
                             ? new InputStreamReader(arquivoReceitas.get().m_215507_(), StandardCharsets.UTF_8) : null) {
                    // Both readers close when this block ends. ler finishes its parsing before
                    // that, so the map it returns does not depend on them.
                    m = ler(ra, rb);
                }
            } else LogUtils.getLogger().warn("[Linhagem] {} não existe: só as receitas", ARQUIVO);
        } catch (Exception e) {
            LogUtils.getLogger().warn("[Linhagem] {} ilegível: {}", ARQUIVO, e.toString());
        }
        indexar(m);
    }

    /** Indexa por slot global. */
    static void indexar(Map<String, Momento> m) {
        Momento[] g = new Momento[LinhagemRacas.TOTAL];
        // A momento whose global fails valida stays in porId but gets no slot. Two momentos with
        // the same global: the later one in file order wins the slot.
        for (Momento x : m.values()) if (LinhagemRacas.valida(x.global())) g[x.global()] = x;
        porId = m; porGlobal = g;
    }

    /** Le o {@code momentos.json}: identidade + gatilhos + roteiro. As fases por receita (o
     * {@code fasesReceita}) vem do {@code momento} de cada receita do {@link LinhagemFx#ARQUIVO}. Sem
     * receita nao tem fase.
     */
    public static Map<String, Momento> ler(Reader momentos, Reader receitas) {
        JsonObject raiz = JsonParser.parseReader(momentos).getAsJsonObject().getAsJsonObject("momentos");
        JsonObject rec = receitas == null ? null
                : JsonParser.parseReader(receitas).getAsJsonObject().getAsJsonObject("receitas");
        Map<String, Momento> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : raiz.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            Map<String, List<Def>> gat = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> g : o.getAsJsonObject("gatilhos").entrySet()) {
                List<Def> l = new ArrayList<>();
                for (JsonElement p : g.getValue().getAsJsonArray()) l.add(def(p.getAsJsonObject()));
                gat.put(g.getKey(), List.copyOf(l));
            }
            // mascara de bits das fases
            int fases = 0;
            JsonObject r = rec != null && rec.has(e.getKey()) ? rec.getAsJsonObject(e.getKey()) : null;
            // Each phase number sets one bit, e.g. fases [1, 3] gives 0b1010 = 10. Java masks the
            // shift count to 5 bits, so phases must stay within 0..31.
            if (r != null && r.has("momento"))
                for (JsonElement f : r.getAsJsonObject("momento").getAsJsonArray("fases")) fases |= 1 << f.getAsInt();
            Set<String> selo = null;
            if (o.has("selo")) {
                selo = new HashSet<>();
                for (JsonElement s : o.getAsJsonArray("selo")) selo.add(s.getAsString());
            }
            // O roteiro fica bruto (mapa -> valor).
            List<Map<String, Object>> rot = new ArrayList<>();
            if (o.has("roteiro")) for (JsonElement x : o.getAsJsonArray("roteiro")) rot.add(mapa(x.getAsJsonObject()));
            // nivel padrao: P
            String nivel = o.has("nivel") ? o.get("nivel").getAsString() : "P";
            // "global" is required and "nivel" must be non-empty (charAt(0)). Otherwise the
            // exception aborts the whole read.
            out.put(e.getKey(), new Momento(e.getKey(), o.get("global").getAsInt(),
                    str(o, "nome", e.getKey()), nivel.charAt(0), str(o, "raca", ""),
                    str(o, "modo", "soma"), gat, fases, selo, rot));
        }
        return out;
    }

    /** Le um {@link Def} do JSON. Campo ausente fica no padrao: {@code kit}="?", {@code em}=0,
     * {@code dur}=0, {@code onde}="dono", {@code params} vazio. */
    private static Def def(JsonObject p) {
        List<String> ate = null;
        if (p.has("ate")) {
            ate = new ArrayList<>();
            for (JsonElement a : p.getAsJsonArray("ate")) ate.add(a.getAsString());
        }
        // An empty "kit" string throws on charAt(0); only an absent or null kit falls back to '?'.
        return new Def(str(p, "kit", "?").charAt(0), str(p, "peca", ""),
                p.has("em") ? p.get("em").getAsFloat() : 0f, p.has("dur") ? p.get("dur").getAsInt() : 0,
                str(p, "onde", "dono"), p.has("params") ? mapa(p.getAsJsonObject("params")) : Map.of(),
                bool(p, "essencial"), p.has("acao") ? p.get("acao").getAsString() : null, ate,
                p.has("max") ? p.get("max").getAsInt() : 0, bool(p, "unico"), bool(p, "opcional"),
                p.has("visivel") ? p.get("visivel").getAsString() : null,
                p.has("entidade") ? p.get("entidade").getAsString() : null);
    }

    private static String str(JsonObject o, String k, String padrao) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : padrao;
    }

    private static boolean bool(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    /** Converte um objeto JSON num mapa simples (numeros -> double, objetos -> mapa, arrays -> lista). */
    static Map<String, Object> mapa(JsonObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) m.put(e.getKey(), valor(e.getValue()));
        return m;
    }

    private static Object valor(JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        if (v.isJsonObject()) return mapa(v.getAsJsonObject());
        if (v.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : v.getAsJsonArray()) l.add(valor(x));
            return l;
        }
        JsonPrimitive p = v.getAsJsonPrimitive();
        // Every JSON number becomes a Double, so an integer param such as 3 arrives as 3.0.
        return p.isBoolean() ? p.getAsBoolean() : (p.isNumber() ? p.getAsDouble() : p.getAsString());
    }

    /**
     * O compositor do {@link LinhagemFx}: monta e anima o momento numa cena. Na fase 6 monta as cargas
     * (so quando o jogador local nao e o dono). Devolve se a cena e custom (bit 1 do resultado); o bit 2
     * pula o selo desta cena.
     */
    public static boolean tocar(LinhagemFx.Cena c) {
        // In phase 5 the yaw field carries the value passed to LinhagemCorpoOculto, which is why
        // the variant below is forced to 0 in that phase.
        if (c.fase() == 5) LinhagemCorpoOculto.cena(c.donoId(), Math.round(c.yaw()));
        Momento m = momento(c.passivaGlobal());
        if (m == null) return false;
        // Called on every entry point (tocar, marca, estado) because the piece registry has to
        // exist before a compositor builds pieces.
        LinhagemPecas.init();                 // o registro das pecas (idempotente)
        LinhagemCompositor k = compositor(c.donoId(), m);
        k.dono = c.dono();
        // A negative alvoId leaves the previous target in place instead of clearing it.
        if (c.alvoId() >= 0) k.alvo = c.alvo();
        // Os ajustes sao recalculados a cada toque.
        k.souDono = c.souDono();
        ajustes(k, c.dono(), c.pos());
        float t = FightClock.tick();
        // Phase 6 reuses the rounded yaw as the charge count. The local owner skips it because its
        // charges come from estado.
        if (c.fase() == FASE_CARGAS) {
            if (!k.souDono) {
                k.cargas(Math.round(c.yaw()), t);
                k.passo(t);
                pedirAncoras(k);
            }
            // The charges scene never reports itself as custom.
            return false;
        }
        // Na fase 5 a variante e 0; nas outras vem do yaw.
        int variante = c.fase() == 5 ? 0 : Math.round(c.yaw());
        int r = k.cena(c.fase(), variante, c.pos(), t);
        k.passo(t);
        pedirAncoras(k);
        // Bit 2 of the scene result skips the seal; bit 1 (tested below) marks the scene as
        // custom.
        if ((r & 2) != 0) LinhagemFx.pularSeloDestaCena();
        return (r & 1) != 0;
    }

    // --------- o gatilho "marca" ---------

    /**
     * A marca chegou ao cliente: anima a marca no alvo, para momentos com gatilho "marca". Se o alvo
     * mudou, encerra a marca antiga.
     */
    public static void marca(LinhagemMarcaS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        Momento m = momento(p.passivaGlobal());
        if (m == null || !m.gatilhos().containsKey("marca")) return;
        LinhagemPecas.init();
        float t = FightClock.tick();
        LinhagemCompositor k = compositor(p.donoId(), m);
        // The new target is looked up before the old mark is ended. k.alvo still points to the old
        // entity at that point, which the id comparison needs.
        Entity alvo = mc.f_91073_.m_6815_(p.alvoId());
        // o alvo mudou -> encerra a marca antiga antes de a nova nascer
        if (k.temMarca() && k.alvo != null && k.alvo.m_19879_() != p.alvoId()) k.marca(0, 0, 0, t);
        // The owner is filled only when missing. A compositor built by tocar keeps the entity it
        // already had.
        if (k.dono == null) k.dono = mc.f_91073_.m_6815_(p.donoId());
        // If the target is not loaded on this client, the previous target is kept.
        if (alvo != null) k.alvo = alvo;
        k.souDono = mc.f_91074_ != null && mc.f_91074_.m_19879_() == p.donoId();
        ajustes(k, k.dono, alvo != null ? alvo.m_20182_() : null);
        k.marca(p.contagem(), p.max(), p.ticks(), t);
        k.passo(t);
        pedirAncoras(k);
    }

    // --------- o estado das cargas do jogador local ---------

    /**
     * O {@link LinhagemEstadoS2C} chegou: aplica a flag de corpo oculto e atualiza as cargas de cada no
     * da raca local com gatilho "cargas".
     */
    public static void estado(LinhagemEstadoS2C p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || p == null) return;
        int eu = mc.f_91074_.m_19879_();
        // Nodes are slotted per race, 20 each: race 2, node 5 is global 2 * 20 + 5 = 45.
        int raca = LinhagemClient.racaLocal();   // -1 = sem raca
        // A flag de corpo oculto (bit 4) vale mesmo sem raca: lida antes do retorno da raca.
        boolean oculto = false;
        Map<Integer, Integer> cargas = new HashMap<>();
        if (p.entradas() != null) {
            for (LinhagemEstadoS2C.Entrada e : p.entradas()) {
                // A node repeated in the entries keeps the last charge count.
                cargas.put((int) e.no(), (int) e.cargas());
                if ((e.flags() & 4) != 0) oculto = true;
            }
        }
        LinhagemCorpoOculto.flag(eu, oculto);
        if (raca < 0) return;
        float t = FightClock.tick();
        for (int no = 0; no < 20; no++) {
            Momento m = momento(raca * 20 + no);
            if (m == null || !m.gatilhos().containsKey("cargas")) continue;
            int n = cargas.getOrDefault(no, 0);
            // Looked up directly so that a zero count does not create a compositor as a side
            // effect.
            LinhagemCompositor k = COMP.get(chave(eu, m.global()));
            // An existing compositor still receives cargas(0), so charges that dropped to zero
            // wind down through it.
            if (k == null && n <= 0) continue;    // nao carrega -> nao cria nada
            LinhagemPecas.init();
            if (k == null) k = compositor(eu, m);
            k.dono = mc.f_91074_;
            k.souDono = true;
            ajustes(k, mc.f_91074_, null);
            k.cargas(n, t);
            k.passo(t);
        }
    }

    // --------- o compositor por (dono, momento) ---------

    private static LinhagemCompositor compositor(int dono, Momento m) {
        int raca = LinhagemRacas.raca(m.global());
        // The colours are fixed when the compositor is created and are not refreshed later for the
        // same key.
        return COMP.computeIfAbsent(chave(dono, m.global()),
                x -> new LinhagemCompositor(m, LinhagemRacas.cor(raca), LinhagemRacas.COR2[raca]));
    }

    /**
     * Owner 7 with global 45 gives 7 * 256 + 45 = 1837. Keys stay distinct per (owner, global)
     * only while global is below 256.
     */
    private static long chave(int dono, int global) { return dono * 256L + global; }

    /** Aplica os ajustes do compositor: {@code simples} quando o dono (ou a posicao) esta alem de
     * {@link #LONGE} da camera; {@code reduzido} e {@code menosParticulas} vem das opcoes do cliente. */
    private static void ajustes(LinhagemCompositor k, Entity dono, Vec3 pos) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Owner position first, scene position as fallback. With neither, simples stays false.
        Vec3 onde = dono != null ? dono.m_20182_() : pos;
        // The threshold is LONGE squared, 24 * 24 = 576.
        k.simples = onde != null && cam.m_82557_(onde) > LONGE * LONGE;
        k.reduzido = movimentoReduzido();
        k.menosParticulas = FightEffects.reducedParticles();
    }

    /** A opcao de movimento reduzido do usuario; false se a config nao responder. */
    public static boolean movimentoReduzido() {
        // Any runtime failure of the config read counts as "off".
        try { return ConfigManager.getUserConfig().isChampionsReducedMotion(); }
        catch (RuntimeException semForge) { return false; }
    }

    /** Pede as ancoras do dono e do alvo do compositor por 40 ticks. */
    private static void pedirAncoras(LinhagemCompositor k) {
        // Called every tick while the compositor lives, so the 40-tick request keeps being
        // renewed. Anchors lapse about 40 ticks after it is removed.
        if (k.dono != null) LinhagemAncoras.querer(k.dono.m_19879_(), 40);
        if (k.alvo != null) LinhagemAncoras.querer(k.alvo.m_19879_(), 40);
    }

    // --------- a ponte do RenderLevelStageEvent ---------

    /** O estagio da renderizacao do mundo em curso - so dentro de onStage; fora dele, null. */
    public static RenderLevelStageEvent estagio() { return estagio; }

    // --------- o relogio e a faxina ---------

    /** Avanca todos os compositores (tick); limpa os que esvaziaram. Dono ou alvo removidos sao
     * procurados de novo pelo id. */
    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || COMP.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float t = FightClock.tick();
        Iterator<LinhagemCompositor> it = COMP.values().iterator();
        while (it.hasNext()) {
            LinhagemCompositor k = it.next();
            // A removed entity is replaced by whatever the level holds under the same id. This may
            // be null, which drops the reference.
            if (k.dono != null && k.dono.m_213877_()) k.dono = mc.f_91073_.m_6815_(k.dono.m_19879_());
            if (k.alvo != null && k.alvo.m_213877_()) k.alvo = mc.f_91073_.m_6815_(k.alvo.m_19879_());
            k.passo(t);
            pedirAncoras(k);
            // Removal goes through the iterator; removing from COMP directly inside this loop
            // would throw ConcurrentModificationException.
            if (k.vazio()) { k.limpar(); it.remove(); }
        }
    }

    /** A cada quadro: avisa as ancoras do novo quadro (mesmo sem compositores) e atualiza o corpo de cada
     * compositor. */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        // Runs before the empty check so the anchors start a new frame even when nothing is
        // playing.
        LinhagemAncoras.novoQuadro();
        if (COMP.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float t = FightClock.now();
        // Iterates a copy, so compositors added or removed by a piece during the update do not
        // break the loop.
        for (LinhagemCompositor k : new ArrayList<>(COMP.values())) {
            k.atualizarCorpo(t);
        }
    }

    /** Depois das particulas: atualiza as outras camadas de cada compositor com o estagio exposto em
     * {@link #estagio()}. Garante que o estagio volta pro null na saida. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || COMP.isEmpty()) return;
        float t = FightClock.now();
        // Pieces read the event through estagio() only while this loop runs. The finally makes it
        // null again even if a piece throws.
        estagio = e;
        try {
            for (LinhagemCompositor k : new ArrayList<>(COMP.values())) k.atualizarOutras(t);
        } finally {
            estagio = null;
        }
    }

    /** Uma entidade saiu do mundo do cliente: esquece as ancoras dela. */
    @SubscribeEvent
    public static void onSair(EntityLeaveLevelEvent e) {
        if (e.getLevel().m_5776_()) LinhagemAncoras.esquecer(e.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        limpar();
    }

    /** Derruba todos os compositores, as ancoras e os corpos ocultos. */
    public static void limpar() {
        // Each compositor cleans up before the map is cleared, so its pieces get their removal
        // call.
        for (LinhagemCompositor k : COMP.values()) k.limpar();
        COMP.clear();
        LinhagemAncoras.limpar();
        LinhagemCorpoOculto.limpar();
    }

    /**
     * No reload de recursos (F3+T) zera o cache dos momentos; o proximo uso le o {@code momentos.json}
     * de novo.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        private Recarga() {}

        @SubscribeEvent
        public static void registrar(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) gerenciador -> {
                LinhagemMomentos.porId = null;
                LinhagemMomentos.porGlobal = null;
            });
        }
    }
}

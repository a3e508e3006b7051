package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.rede.ArmasConfigS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

// o arquivo weapon_styles.json: quais estilos existem e as regras por item/tag, num lugar so.
// Cada regra tem modo FORCE, ACCEPT ou NONE. NBT na stack vence item e item vence tag.
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmasConfig {

    public static final String ARQUIVO = "weapon_styles.json";

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty printing and no HTML escaping keep the file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public enum Modo {
        // o padrao
        FORCE,
        ACCEPT,
        // a regra nao leva estilo
        NONE;

        public static Modo de(String nome) {
            // A null or blank mode means FORCE. An unknown name returns null, so regra drops the
            // whole rule.
            if (nome == null || nome.isBlank()) return FORCE;
            try { return valueOf(nome.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException desconhecido) { return null; }
        }
    }

    // uma regra ja lida: o estilo interno e o modo. Estilo nulo so faz sentido no NONE
    public record Regra(String estilo, Modo modo) {}

    // uma regra de tag tambem carrega a chave normalizada ("#namespace:path"),
    // usada ao mandar as regras pro cliente
    public record RegraTag(String texto, TagKey<Item> tag, Regra regra) {}

    // espelho do json, 1:1 com o disco.
    // Chaves das regras:
    //     weaponStyles.items  { "minecraft:iron_sword": {style, mode} }
    //     weaponStyles.tags   { "#minecraft:swords": {style, mode} }
    static final class Arquivo {
        String _comment = "DMZ Champions weapon styles. enabled=false restores the pre-rework weapon combat (Better Combat swings). weaponStyles: per item / per tag rules {style, mode FORCE|ACCEPT|NONE}; the stack NBT (dmz_armas_estilo) wins over the item id, the item id over tags.";
        int configVersion = 1;
        boolean enabled = true;
        boolean betterCombatOverride = true;
        boolean npcStyles = true;
        boolean allStylesUnlocked = false;
        // mesma ordem do arquivo
        LinkedHashMap<String, EstiloArq> styles = padroes();
        Regras weaponStyles = new Regras();
        // fica so na memoria: o arquivo existe mas nao foi lido
        transient boolean leituraFalhou;
    }

    // uma entrada de estilo: ligado, skill, mestre, custo e missoes que destravam
    static final class EstiloArq {
        Boolean enabled = true;
        String skill;
        String master;
        Long cost;
        List<String> quests;
        EstiloArq() {}
        EstiloArq(String skill, String master, Long cost, List<String> quests) {
            this.skill = skill; this.master = master; this.cost = cost;
            this.quests = quests == null ? null : new ArrayList<>(quests);
        }
    }

    static final class Regras {
        LinkedHashMap<String, RegraArq> items = new LinkedHashMap<>();
        LinkedHashMap<String, RegraArq> tags = new LinkedHashMap<>();
    }

    static final class RegraArq {
        String style;
        String mode = "FORCE"; // padrao explicito: forcado sem rodeio

        RegraArq() {}
        RegraArq(String style, String mode) { this.style = style; this.mode = mode; }
    }

    // estilos que ja vem num arquivo novo
    static LinkedHashMap<String, EstiloArq> padroes() {
        LinkedHashMap<String, EstiloArq> m = new LinkedHashMap<>();
        m.put("relampago", new EstiloArq("estilo_relampago", "trunks", 100_000L, List.of("future_saga:2")));
        m.put("pesada", new EstiloArq(null, null, null, List.of("buu_saga:24", "old_kai_ritual")));
        m.put("iai", new EstiloArq("estilo_iai", "goku", 150_000L, null));
        m.put("ki", new EstiloArq("kimanipulation", null, null, null));
        return m;
    }

    // view compilada do arquivo

    final Arquivo arquivo;

    public final boolean enabled;
    public final boolean betterCombatOverride;
    public final boolean npcStyles;
    public final boolean allStylesUnlocked;

    private final Map<String, EstiloArq> estilos;          // interno -> entrada
    private final Map<ResourceLocation, Regra> itens;      // item -> regra
    private final List<RegraTag> tags;                     // ordem do arquivo == vence a de cima

    // o arquivo materializado numa view: cada chave resolvida uma vez, na hora que carrega.
    // O que chega errado (id invalido, modo que nao conhece, regra sem estilo) fica de fora.
    private ArmasConfig(Arquivo a) {
        this.arquivo = a;
        this.enabled = a.enabled;
        this.betterCombatOverride = a.betterCombatOverride;
        this.npcStyles = a.npcStyles;
        this.allStylesUnlocked = a.allStylesUnlocked;

        Map<String, EstiloArq> es = new LinkedHashMap<>();
        if (a.styles != null) for (var e : a.styles.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            // Style keys are lowercased, so entries that differ only in case collapse to the last
            // one.
            es.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
        }
        this.estilos = Collections.unmodifiableMap(es);

        Map<ResourceLocation, Regra> it = new LinkedHashMap<>();
        List<RegraTag> tg = new ArrayList<>();
        if (a.weaponStyles != null) {
            if (a.weaponStyles.items != null) for (var e : a.weaponStyles.items.entrySet()) {
                // Keys are trimmed and lowercased before parsing. Two keys that become equal
                // collapse into one, and the later one wins.
                ResourceLocation id = e.getKey() == null ? null
                        : ResourceLocation.m_135820_(e.getKey().trim().toLowerCase(Locale.ROOT));
                Regra r = regra(e.getValue());
                if (id != null && r != null) it.put(id, r);
            }
            if (a.weaponStyles.tags != null) for (var e : a.weaponStyles.tags.entrySet()) {
                String txt = normalizarTag(e.getKey());
                // normalizarTag always returns a leading "#", so substring(1) leaves just
                // "namespace:path".
                ResourceLocation id = txt == null ? null : ResourceLocation.m_135820_(txt.substring(1));
                Regra r = regra(e.getValue());
                // Tags stay a list in file order. Duplicates are all kept, and the first match
                // wins in regraDaTag.
                if (id != null && r != null) tg.add(new RegraTag(txt, TagKey.m_203882_(Registries.f_256913_, id), r));
            }
        }
        this.itens = Collections.unmodifiableMap(it);
        // The list is immutable, so regrasDeTag can hand it out directly.
        this.tags = List.copyOf(tg);
    }

    // modo desconhecido ou estilo vazio descarta a regra; NONE dispensa o estilo
    private static Regra regra(RegraArq r) {
        if (r == null) return null;
        Modo m = Modo.de(r.mode);
        if (m == null) return null;
        // NONE keeps no style, even if the file gives one.
        if (m == Modo.NONE) return new Regra(null, Modo.NONE);
        String s = r.style == null ? null : r.style.trim().toLowerCase(Locale.ROOT);
        return s == null || s.isEmpty() ? null : new Regra(s, m);
    }

    // chave de tag como "#namespace:path", ou null se invalida
    public static String normalizarTag(String t) {
        if (t == null) return null;
        String s = t.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("#")) s = s.substring(1);
        ResourceLocation id = ResourceLocation.m_135820_(s);
        // Both "#minecraft:swords" and " Minecraft:Swords " give "#minecraft:swords". An
        // unparsable or empty key gives null, and the rule is dropped.
        return id == null || s.isEmpty() ? null : "#" + id;
    }

    // consulta das regras

    public Regra regraDoItem(ResourceLocation id) {
        return id == null ? null : itens.get(id);
    }

    public Regra regraDaTag(ItemStack s) {
        if (s == null || s.m_41619_() || tags.isEmpty()) return null;
        for (RegraTag r : tags) {
            // The first tag in file order that matches wins. A tag check that throws is skipped
            // instead of ending the lookup.
            try { if (s.m_204117_(r.tag())) return r.regra(); }
            catch (RuntimeException tagQueFalhouFeia) { /* esse combinado quebrou: segue o resto */ }
        }
        return null;
    }

    // mapas imutaveis
    public Map<ResourceLocation, Regra> regrasDeItem() { return itens; }
    public List<RegraTag> regrasDeTag() { return tags; }

    // do arquivo: estilo ausente conta como ligado
    public boolean estiloNoArquivo(String id) {
        if (id == null) return false;
        EstiloArq e = estilos.get(id.toLowerCase(Locale.ROOT));
        return e == null || e.enabled == null || e.enabled;
    }

    // o estilo está ligado? Não conta em quais armas ele esta
    public boolean estiloLigado(String id, boolean inclusoAQueimaRoupa) {
        if (!enabled || id == null || id.isEmpty()) return false;
        if (!estiloNoArquivo(id)) return false;
        // ki_* styles also need the "ki" entry on. base_* styles need the override or the caller's
        // flag, plus a "base" entry, which counts as on when absent.
        if (id.startsWith("ki_") && !estiloNoArquivo("ki")) return false;
        // base_* depende do override do Better Combat (ou de ser forcado) e do estilo base
        if (id.startsWith("base_")) return (betterCombatOverride || inclusoAQueimaRoupa) && estiloNoArquivo("base");
        return true;
    }

    // dados de cada estilo
    public String skillDe(String estilo) {
        // Lookup uses the lowercased keys built in the constructor, so callers must pass the id in
        // lowercase.
        EstiloArq e = estilos.get(estilo);
        return e == null ? null : e.skill;
    }

    public String mestreDe(String estilo) {
        EstiloArq e = estilos.get(estilo);
        return e == null ? null : e.master;
    }

    // custo do json; o padrao quando falta ou e negativo
    public int custoDe(String estilo, int padrao) {
        EstiloArq e = estilos.get(estilo);
        // A missing or negative cost falls back to padrao. Large values are clamped, so
        // 3_000_000_000 becomes 2147483647 instead of wrapping.
        return e == null || e.cost == null || e.cost < 0 ? padrao
                : (int) Math.min(Integer.MAX_VALUE, e.cost);
    }

    /**
     * Returns the first style in file order whose quest list holds the key exactly. The match is
     * case-sensitive.
     */
    public String estiloDaMissao(String chave) {
        if (chave == null) return null;
        for (var e : estilos.entrySet()) {
            List<String> q = e.getValue().quests;
            if (q != null) for (String s : q) if (chave.equals(s)) return e.getKey();
        }
        return null;
    }

    // qual estilo destrava essa skill, se algum
    public String estiloDaSkill(String skill) {
        if (skill == null) return null;
        // The match is case-insensitive, and the first style in file order wins.
        for (var e : estilos.entrySet()) if (skill.equalsIgnoreCase(e.getValue().skill)) return e.getKey();
        return null;
    }

    public List<String> skillsDeEstilo() {
        List<String> l = new ArrayList<>();
        for (EstiloArq e : estilos.values())
            if (e.skill != null && !e.skill.isBlank() && !l.contains(e.skill)) l.add(e.skill);
        return l;
    }

    // estilos com enabled=false no arquivo
    public List<String> desligados() {
        List<String> l = new ArrayList<>();
        for (var e : estilos.entrySet())
            if (e.getValue().enabled != null && !e.getValue().enabled) l.add(e.getKey());
        return l;
    }

    // os lados

    private static final ArmasConfig DESLIGADA = desligada();

    // usada no cliente enquanto o servidor nao mandou a config
    private static ArmasConfig desligada() {
        Arquivo a = new Arquivo();
        a.enabled = false;
        return new ArmasConfig(a);
    }

    private static volatile ArmasConfig servidor;
    // null no cliente = falta o snapshot do servidor (fora de mundo)
    private static volatile ArmasConfig cliente;

    // servidor ou cliente, conforme o lado que roda
    public static ArmasConfig atual() { return ladoServidor() ? servidor() : cliente(); }

    public static ArmasConfig servidor() {
        ArmasConfig c = servidor;
        // Double-checked lazy load. The field is volatile, so a thread that sees it non-null also
        // sees the fully built view.
        if (c == null) synchronized (ArmasConfig.class) {
            if (servidor == null) servidor = new ArmasConfig(ler());
            c = servidor;
        }
        return c;
    }

    public static ArmasConfig cliente() {
        ArmasConfig c = cliente;
        return c != null ? c : DESLIGADA;
    }

    // config do lado da entidade
    public static ArmasConfig de(Entity e) {
        if (e == null) return atual();
        // The side comes from the entity's level, not from the running thread.
        return e.m_9236_().m_5776_() ? cliente() : servidor();
    }

    static boolean ladoServidor() {
    try {
        // Dedicated nunca tem cliente
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) return true;
        // Integrado/cliente: decide pelo lado efetivo
        return EffectiveSide.get().isServer();
    } catch (RuntimeException | LinkageError foraDoJogo) {
        // fora do jogo: trata como servidor
        return true;
    }
}
    // ligado pra entidade: config do lado dela e, no jogador, o toggle dele
    public static boolean ligado(Entity e) {
        ArmasConfig c = de(e);
        if (!c.enabled) return false;
        if (e instanceof ServerPlayer p) return ArmasEstilosJogador.habilitado(p);
        if (e instanceof Player p1) {
            // A Player in a server level that is not a ServerPlayer is always on.
            if (!e.m_9236_().m_5776_()) return true;
            // cliente: o jogador local pode ter desligado
            UUID u = clienteDesligado;
            // Only one UUID is tracked, so the local toggle never affects other players seen on
            // the client.
            return u == null || !u.equals(p1.m_20148_());
        }
        return true;
    }

    // sem entidade: usa a config do lado atual
    public static boolean ligado() { return atual().enabled; }

    // sobe a cada atualizacao de tags
    private static final AtomicInteger GERACAO_TAGS = new AtomicInteger();

    public static int geracaoTags() { return GERACAO_TAGS.get(); }

    // do arquivo para o fio

    public static void doServidor(ArmasConfigS2C m) {
        // The wire carries no skills, masters, costs, quests, npcStyles or allStylesUnlocked. On
        // the client those stay null or at the Arquivo defaults.
        Arquivo a = new Arquivo();
        a.enabled = m.enabled();
        a.betterCombatOverride = m.betterCombatOverride();
        a.styles = new LinkedHashMap<>();
        // Only disabled styles travel. Every other style is absent, and estiloNoArquivo treats an
        // absent style as enabled.
        for (String id : m.desligados()) {
            EstiloArq e = new EstiloArq();
            e.enabled = false;
            a.styles.put(id, e);
        }
        a.weaponStyles = new Regras();
        for (ArmasConfigS2C.RegraFio r : m.itens())
            a.weaponStyles.items.put(r.chave(), new RegraArq(r.estilo(), r.modo()));
        for (ArmasConfigS2C.RegraFio r : m.tags())
            a.weaponStyles.tags.put(r.chave(), new RegraArq(r.estilo(), r.modo()));
        // Set before the caches are cleared so profiles rebuilt afterwards read the new rules.
        cliente = new ArmasConfig(a);
        // perfis em cache sao da config anterior
        ArmasArma.esquecerPerfis();
    }

    private static volatile UUID clienteDesligado;

    public static void jogadorLocal(UUID uuid, boolean ligado) {
        clienteDesligado = ligado ? null : uuid;
    }

    public static void esquecerCliente() {
        cliente = null;
        clienteDesligado = null;
        // perfis em cache sao da config anterior
        ArmasArma.esquecerPerfis();
    }

    public ArmasConfigS2C paraFio() {
        List<ArmasConfigS2C.RegraFio> it = new ArrayList<>();
        List<ArmasConfigS2C.RegraFio> tg = new ArrayList<>();
        for (var e : itens.entrySet())
            it.add(new ArmasConfigS2C.RegraFio(e.getKey().toString(),
                    e.getValue().estilo() == null ? "" : e.getValue().estilo(), e.getValue().modo().name()));
        for (RegraTag r : tags)
            tg.add(new ArmasConfigS2C.RegraFio(r.texto(),
                    r.regra().estilo() == null ? "" : r.regra().estilo(), r.regra().modo().name()));
        return new ArmasConfigS2C(enabled, betterCombatOverride, desligados(), it, tg);
    }

    public static void enviar(ServerPlayer p) {
        if (p != null) ArmasRede.paraJogador(servidor().paraFio(), p);
    }

    public static void enviarATodos() {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        ArmasConfigS2C m = servidor().paraFio();
        // One message is built and sent to every online player.
        for (ServerPlayer p : s.m_6846_().m_11314_()) ArmasRede.paraJogador(m, p);
    }

    // o arquivo
    public static Path caminho() {
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve(ARQUIVO);
    }

    // le o arquivo; se ainda nao existe, grava o padrao
    static synchronized Arquivo ler() {
        Path f;
        try {
            f = caminho();
        } catch (RuntimeException | LinkageError foraDoJogo) {
            // When the config path can't be resolved, nothing is read or written.
            return new Arquivo(); // fora do jogo: so o padrao em memoria
        }
        try {
            Files.createDirectories(f.getParent());
            if (Files.exists(f)) {
                // Gson returns null for an empty file, and that falls back to defaults. Fields
                // missing from the json keep their initializer values.
                Arquivo a = GSON.fromJson(Files.readString(f, StandardCharsets.UTF_8), Arquivo.class);
                // campos nulos no json voltam ao padrao
                return normalizar(a == null ? new Arquivo() : a);
            }
            // primeira vez: grava o padrao
            Arquivo a = new Arquivo();
            Files.writeString(f, GSON.toJson(a), StandardCharsets.UTF_8);
            return a;
        } catch (Exception falha) {
            // On a read or parse failure the file is left untouched and the defaults are used in
            // memory.
            LOG.error("[armas] não li {}: {} (o padrão fica em uso)", f, falha.toString());
            Arquivo a = new Arquivo();
            a.leituraFalhou = true;
            return a;
        }
    }

    // campos que o json deixou nulos voltam ao padrao
    private static Arquivo normalizar(Arquivo a) {
        // Only a null styles gets the defaults. An empty object stays empty, so no style is listed
        // and every style counts as on.
        if (a.styles == null) a.styles = padroes();
        if (a.weaponStyles == null) a.weaponStyles = new Regras();
        if (a.weaponStyles.items == null) a.weaponStyles.items = new LinkedHashMap<>();
        if (a.weaponStyles.tags == null) a.weaponStyles.tags = new LinkedHashMap<>();
        return a;
    }

    private static boolean gravar(Arquivo a) {
        try {
            Path f = caminho();
            Files.createDirectories(f.getParent());
            Files.writeString(f, GSON.toJson(a), StandardCharsets.UTF_8);
            return true;
        } catch (Exception falha) {
            LOG.error("[armas] não gravei {}: {}", ARQUIVO, falha.toString());
            return false;
        }
    }

    // recarrega do arquivo
    public static synchronized void recarregar() {
        // Read before replacing so depoisDeMudar can compare old and new and run desligarTudo only
        // on an on-to-off change.
        boolean antes = servidor().enabled;
        servidor = new ArmasConfig(ler());
        depoisDeMudar(antes);
    }

    // toda alteracao passa aqui, de um jeito unico
    static synchronized boolean alterar(Consumer<Arquivo> mudanca) {
        ArmasConfig atual = servidor();
        // copia pela volta do GSON: a mudanca nao toca o arquivo vivo
        Arquivo copia = normalizar(GSON.fromJson(GSON.toJson(atual.arquivo), Arquivo.class));
        mudanca.accept(copia);
        // arquivo que nao foi lido nao e sobrescrito pelo padrao
        copia.leituraFalhou = atual.arquivo.leituraFalhou;
        boolean ok = !copia.leituraFalhou && gravar(copia);
        // The new view is installed even when the file was not written, so the change applies in
        // memory for this run. The return value only reports the disk write.
        servidor = new ArmasConfig(copia);
        depoisDeMudar(atual.enabled);
        return ok;
    }

    private static void depoisDeMudar(boolean estavaLigado) {
        ArmasArma.esquecerPerfis();
        enviarATodos();
        // Shutdown runs only when the system goes from on to off. A failure there is logged so the
        // per-player resend below still runs.
        if (estavaLigado && !servidor().enabled) {
            try {
                ArmasServico.desligarTudo();
            } catch (RuntimeException | LinkageError falha) {
                LOG.warn("[armas] desligar: {}", falha.toString());
            }
        }
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s != null) for (ServerPlayer p : s.m_6846_().m_11314_()) ArmasEstilosJogador.enviar(p); // reenvia o estado de estilos de cada jogador
    }

    // alteracoes
    public static boolean regraDeItem(String id, String estilo, Modo modo) {
        return alterar(a -> {
            // The id is stored as given and only normalized in the view. Removal matches only the
            // exact key text already in the file.
            if (modo == null) a.weaponStyles.items.remove(id);
            else a.weaponStyles.items.put(id, new RegraArq(estilo, modo.name()));
        });
    }

    public static boolean regraDeTag(String tag, String estilo, Modo modo) {
        return alterar(a -> {
            if (modo == null) a.weaponStyles.tags.remove(tag);
            else a.weaponStyles.tags.put(tag, new RegraArq(estilo, modo.name()));
        });
    }

    public static boolean ligarGeral(boolean v) { return alterar(a -> a.enabled = v); }
    public static boolean ligarBetterCombatOverride(boolean v) { return alterar(a -> a.betterCombatOverride = v); }
    public static boolean ligarNpcs(boolean v) { return alterar(a -> a.npcStyles = v); }
    public static boolean ligarEstilo(String id, boolean v) {
        // A missing style gets a new entry with only enabled set. Its other fields stay null.
        return alterar(a -> a.styles.computeIfAbsent(id, k -> new EstiloArq()).enabled = v);
    }

    // lifecycle

    // servidor subindo: relê o arquivo
    @SubscribeEvent
    public static void aoIniciarServidor(ServerAboutToStartEvent ev) {
        synchronized (ArmasConfig.class) {
            // Rereads even when a view exists, so a server started after another one does not keep
            // the earlier view.
            servidor = new ArmasConfig(ler());
        }
        // perfis em cache sao da config anterior
        ArmasArma.esquecerPerfis();
    }

    @SubscribeEvent
    public static void aoPararServidor(ServerStoppedEvent ev) {
        // Cleared so the next servidor() call reads the file again.
        servidor = null;
        // perfis em cache sao deste servidor
        ArmasArma.esquecerPerfis();
    }

    // tags mudaram: perfis em cache perdem validade
    @SubscribeEvent
    public static void aoAtualizarTags(TagsUpdatedEvent ev) {
        // Bumped before the caches clear, so anything holding an older generation can tell its
        // data is stale.
        GERACAO_TAGS.incrementAndGet();
        ArmasArma.esquecerPerfis();
        // recarga de dados do servidor: manda as regras de novo
        if (ev.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) enviarATodos();
    }
}

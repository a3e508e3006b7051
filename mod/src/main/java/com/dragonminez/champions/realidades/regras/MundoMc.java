/*
 * Connects the rule code's abstract world to a live Minecraft server level through a
 * SubidaContexto. Rule code asks for enemies, players, spawns, damage, effects and FX here; calls
 * that target an entity resolve its UUID string in the context's level and then delegate to the
 * context, the NPC, health and effects APIs, or config. Two id sets track what this instance
 * spawned: criados holds everything, and contados holds the subset counted as enemies. registrar
 * fills both sets, while remover, limpar and the enemy scan drain them and report departures
 * through inimigoSaiu. The enemy scan is cached for a few ticks per realm and room, and any spawn,
 * removal, kill or teleport invalidates that cache. Many calls into other services catch runtime
 * failures and return an empty or neutral value instead.
 */
package com.dragonminez.champions.realidades.regras;

import com.dragonminez.champions.api.combat.ChampionsCombatEffectsApi;
import com.dragonminez.champions.api.instance.ChampionsInstanceApi;
import com.dragonminez.champions.api.npc.ChampionsCustomNpcApi;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;
import com.dragonminez.champions.realidades.comum.FxTipo;
import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.comum.TipoSala;
import com.dragonminez.champions.realidades.config.RealidadesConfig;
import com.dragonminez.champions.realidades.rede.RealidadesFxS2C;
import com.dragonminez.champions.realidades.servidor.Nucleo;
import com.dragonminez.champions.realidades.servidor.RealidadesServico;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Implementação do {@link Mundo} sobre o servidor Minecraft: tudo passa por {@link SubidaContexto}. */
public final class MundoMc implements Mundo {

    /** Por quantos tiques de jogo a varredura de {@link #inimigos()} é reaproveitada. */
    static final int VARREDURA_TIQUES = 4;

    /* Chaves do persistentData que marcam as criaturas da subida. */
    static final String RL2A_SUBIDA = "dmz_realidades_subida";
    /**
     * Persistent-data keys read by the enemy scan: a string key marks a boss and holds its dv
     * suffix, a boolean key adds the metal tag, and another string key adds a dv tag.
     */
    static final String RL2A_CHEFE = "dmz_realidades_chefe";
    static final String RL2A_METAL = "dmz_realidades_metal";
    static final String RL2A_DV = "dmz_realidades_dv";

    /**
     * Every identity value, the level, the online players and all spawn permissions come from this
     * context; the class keeps no world state of its own apart from the caches and id sets below.
     */
    private final SubidaContexto ctx;
    /** Cache da varredura de inimigos; invalidado ao nascer, remover, matar ou teleportar. */
    private List<Alvo> cache = List.of();
    /**
     * Long.MIN_VALUE is the sentinel for "no valid scan", which invalidar() restores so the next
     * inimigos() call rescans.
     */
    private long cacheTique = Long.MIN_VALUE;
    /**
     * Holds the realm id and room index the cached scan belongs to, written as "realm#index", so a
     * room change forces a rescan even inside the tick window.
     */
    private String cacheSala = "";
    /** Cache dos jogadores, válido durante um tique de jogo. */
    private List<Jog> cacheJog = List.of();
    /**
     * Player snapshots are reused only when the game tick equals this value exactly, so they are
     * rebuilt at most once per tick.
     */
    private long cacheJogTique = Long.MIN_VALUE;
    /** Marcadores cacheados pelo cenário de onde vieram. */
    private JsonObject marcas;
    /**
     * Scenario name whose markers are currently in marcas; null until the first read.
     */
    private String marcasDe;
    /** O que esta execução criou; {@link #contados} é o subconjunto que conta como inimigo. */
    private final Set<String> criados = new LinkedHashSet<>();
    /**
     * Only ids in this set trigger ctx.inimigoSaiu when they disappear or are removed; objects
     * spawned with contar false stay out of it.
     */
    private final Set<String> contados = new LinkedHashSet<>();

    /**
     * The context is required; methods dereference it without null checks.
     */
    public MundoMc(SubidaContexto ctx) { this.ctx = ctx; }

    /* Contexto e identidade, repassados do SubidaContexto. */
    @Override public String subida() { return ctx.subida(); }
    @Override public Rota rota() { return ctx.rota(); }
    @Override public String realidadeId() { return ctx.realidadeId(); }
    @Override public int salaIndice() { return ctx.salaIndice(); }
    @Override public TipoSala tipoSala() { return ctx.tipoSala(); }
    @Override public long semente() { return ctx.semente(); }
    @Override public String divergencia() { return ctx.divergencia(); }
    @Override public long agoraMs() { return ctx.agoraMs(); }
    @Override public long epochMs() { return ctx.agoraServidorMs(); }
    @Override public double[] origem() { return ctx.origem(); }
    @Override public Map<String, Object> dados() { return ctx.dados(); }
    @Override public boolean podeNascer() { return ctx.podeNascerInimigo(); }

    /** Marcadores da sala, lidos do JSON do cenário e cacheados por cenário. JSON vazio ou ilegível
     *  devolve {@code null} e, se ilegível, deixa um aviso no log. */
    @Override public JsonObject marcadores() {
        String c = ctx.cenario();
        // The JSON is reparsed only on the first call or when the scenario changes. A parse
        // failure caches an empty object, so the bad JSON is not retried or logged again until the
        // scenario changes.
        if (marcas == null || !c.equals(marcasDe)) {
            marcasDe = c;
            try {
                String raw = ctx.marcadoresJson();
                marcas = raw == null || raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
            } catch (RuntimeException err) {
                marcas = new JsonObject();
                RegrasLog.aviso("MARKERS de {} ilegível: {}", c, err.toString());
            }
        }
        // Callers get null for "no markers", never an empty object.
        return marcas.size() == 0 ? null : marcas;
    }

    /* Conteúdo (via API compartilhada RealidadesModulos.conteudo()). */
    @Override public List<String> realidadesDaRota(Rota rota) {
        // A null route falls back to MAQUINA, and any failure in the content module yields an
        // empty list.
        try { return RealidadesModulos.conteudo().realidades(rota == null ? Rota.MAQUINA : rota); }
        catch (RuntimeException e) { return List.of(); }
    }
    @Override public String regraDe(String id) { try { return RealidadesModulos.conteudo().regra(id); } catch (RuntimeException e) { return ""; } }
    /**
     * Both a null JSON and a failure come back as an empty string, so callers only have to check
     * isBlank.
     */
    @Override public String jsonRealidade(String id) { try { String j = RealidadesModulos.conteudo().json(id); return j == null ? "" : j; } catch (RuntimeException e) { return ""; } }
    @Override public String chefeDe(String realidade) { try { return RealidadesModulos.conteudo().chefe(realidade); } catch (RuntimeException e) { return ""; } }

    /* Gravidade/poder. */
    @Override public boolean gravidadeLigada() { try { return ConfigManager.getServerConfig().getGravity().isEnabled(); } catch (RuntimeException e) { return false; } }

    /**
     * Returns 0 when the player is not online, has no stats, or config access throws.
     */
    @Override public double resistencia(UUID jogador) {
        ServerPlayer p = jogador(jogador); if (p == null) return 0;
        try {
            var g = ConfigManager.getServerConfig().getGravity();
            return StatsProvider.get(StatsCapability.INSTANCE, p).map(st -> {
                // Averages the six stats, each multiplied by its total multiplier.
                double media = (st.getStats().getStrength() * st.getTotalMultiplier("STR")
                        + st.getStats().getStrikePower() * st.getTotalMultiplier("SKP")
                        + st.getStats().getResistance() * st.getTotalMultiplier("RES")
                        + st.getStats().getVitality() * st.getTotalMultiplier("VIT")
                        + st.getStats().getKiPower() * st.getTotalMultiplier("PWR")
                        + st.getStats().getEnergy() * st.getTotalMultiplier("ENE")) / 6.0;
                // The divisor is the max stat value times the config ratio, floored at 1. For
                // example, an average of 600, a max value of 1000 and a ratio of 0.5 give 600 /
                // 500 = 1.2, which is then multiplied by the resistance scale.
                double divisor = Math.max(1.0, ConfigManager.getServerConfig().getGameplay().getMaxValue().intValue()
                        * g.getResistanceStatDivisorRatio().doubleValue());
                return (media / divisor) * g.getResistanceScale();
            }).orElse(0.0);
        } catch (RuntimeException e) { return 0; }
    }

    /* Entidades da subida. */
    /** Tique de jogo do nível; sem nível, usa {@code agoraMs()}. */
    private long tiqueJogo() {
        var n = ctx.nivel();
        // Without a level this returns a millisecond clock instead of ticks; inimigos() never
        // reaches it in that case, but jogadores() does.
        return n == null ? ctx.agoraMs() : n.m_46467_();
    }

    /** Força a próxima varredura a refazer a busca. */
    private void invalidar() { cacheTique = Long.MIN_VALUE; }

    @Override public List<Alvo> inimigos() {
        var nivel = ctx.nivel();
        if (nivel == null) return List.of();
        // If the tick goes backwards, for example after a level change, the tique >= cacheTique
        // check fails and a fresh scan runs.
        long tique = tiqueJogo();
        /* O cache vale só para a mesma realidade e sala. */
        String saBase = ctx.realidadeId() + "#" + ctx.salaIndice();
        // Reuse window example: a scan at tick 100 serves calls at ticks 100 to 103, and tick 104
        // rescans.
        if (cacheTique != Long.MIN_VALUE && tique >= cacheTique && (tique - cacheTique) < VARREDURA_TIQUES
                && saBase.equals(cacheSala)) return cache;
        var on = ctx.origem();
        // The search box spans raioBusca blocks (default 72) on each horizontal side of the
        // origin, 48 blocks below it and 160 above it. An entity that leaves the box counts as
        // gone.
        double r = RegrasDados.d(RegrasDados.geral(), "raioBusca", 72);
        var box = new AABB(on[0] - r, on[1] - 48, on[2] - r, on[0] + r, on[1] + 160, on[2] + r);
        String inst = ctx.instancia();
        String mine = ctx.subida();
        List<Alvo> achados = new ArrayList<>();
        Set<String> vivos = new HashSet<>();
        // Players are excluded up front; the predicate also filters on two entity state checks
        // before any NBT is read.
        for (LivingEntity le : nivel.m_6443_(LivingEntity.class, box,
                e -> !(e instanceof Player) && e.m_6084_() && !e.m_213877_())) {
            String uid = le.m_20149_();
            CompoundTag nbt = le.getPersistentData();
            /* Entra se foi marcada por esta subida, criada aqui ou vinculada a esta instância. */
            if (!(mine.equals(nbt.m_128461_(RL2A_SUBIDA)) || criados.contains(uid) || inst.equals(ChampionsInstanceService.instanceId(le)))) continue;
            // Every admitted entity is recorded as alive, and this set is what the departure loop
            // below compares contados against.
            vivos.add(uid);
            Set<String> tags = new HashSet<>();
            // Only scoreboard tags with the realidades. or rl2b. prefixes are passed to the rules;
            // other tags are dropped.
            for (String token : le.m_19880_()) {
                if (token.startsWith("realidades.") || token.startsWith("rl2b.")) tags.add(token);
            }
            // A boss key adds both the boss tag and a dv tag built from the key's string value.
            if (nbt.m_128441_(RL2A_CHEFE)) { tags.add("realidades.chefe"); tags.add("realidades.dv." + nbt.m_128461_(RL2A_CHEFE)); }
            if (nbt.m_128471_(RL2A_METAL)) tags.add("realidades.metal");
            if (nbt.m_128441_(RL2A_DV)) tags.add("realidades.dv." + nbt.m_128461_(RL2A_DV));
            double[] v = vida(le);
            // The Alvo boss flag is derived from the tag set, so an entity carrying the
            // realidades.chefe scoreboard tag counts as boss even without the NBT key.
            achados.add(new Alvo(uid, le.m_19879_(), le.m_20185_(), le.m_20186_(), le.m_20189_(),
                    le.m_146908_(), v[0], v[1], tags.contains("realidades.chefe"), tags));
        }
        /* Sala de chefe sem chefe marcado: o inimigo não criado com mais vida máxima vira o chefe. */
        if (ctx.tipoSala() == TipoSala.CHEFE && achados.stream().noneMatch(Alvo::chefe)) {
            // Index of the best candidate so far; -1 means none yet. Because the comparison is
            // strict, ties keep the earliest entry in scan order.
            int melhor = -1;
            for (int i = 0; i < achados.size(); i++) {
                Alvo a = achados.get(i);
                // Entries reporting objeto() and creatures spawned by this instance can never be
                // promoted to boss.
                if (a.objeto() || criados.contains(a.uuid())) continue;
                if (melhor < 0 || a.vidaMax() > achados.get(melhor).vidaMax()) melhor = i;
            }
            // Promotion only changes this snapshot's Alvo; it writes nothing to the entity, so the
            // choice is redone on every scan.
            if (melhor >= 0) {
                Alvo a = achados.get(melhor);
                achados.set(melhor, new Alvo(a.uuid(), a.idRede(), a.x(), a.y(), a.z(), a.yaw(),
                        a.vida(), a.vidaMax(), true, a.tags()));
            }
        }
        /* Contados que sumiram da varredura saem da subida. */
        for (var it = contados.iterator(); it.hasNext(); ) {
            // Iterating with the iterator allows removal from contados during the loop.
            String uid = it.next();
            if (vivos.contains(uid)) continue;
            it.remove();
            criados.remove(uid);
            // A malformed id or a failing callback is ignored so the remaining departures still
            // get processed.
            try { ctx.inimigoSaiu(UUID.fromString(uid)); } catch (RuntimeException ignored) {}
        }
        // An immutable copy is cached, so callers cannot change the shared cached list.
        cache = List.copyOf(achados);
        cacheTique = tique;
        cacheSala = saBase;
        return cache;
    }

    /** Vida atual e máxima: a exata quando a entidade é gerenciada, senão a vanilla. */
    static double[] vida(LivingEntity le) {
        // Managed entities report exact BigDecimal health converted to double; if the exact
        // service throws, the vanilla float health is used instead.
        try {
            if (ChampionsExactHealthService.isManaged(le))
                return new double[] {ChampionsExactHealthService.current(le).doubleValue(), ChampionsExactHealthService.maximum(le).doubleValue()};
        } catch (RuntimeException ignored) {}
        return new double[] {le.m_21223_(), le.m_21233_()};
    }

    @Override public List<Jog> jogadores() {
        long tique = tiqueJogo();
        // A second call within the same tick returns the same immutable list without touching
        // stats again.
        if (tique == cacheJogTique) return cacheJog;
        List<Jog> out = new ArrayList<>();
        for (ServerPlayer p : ctx.online()) {
            // Defaults are not charging and no form, used when the player has no stats or the
            // stats lookup throws.
            boolean carrega = false; String cyber = "";
            try {
                StatsData st = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
                // The form string is "group/form" when a form is active and empty otherwise.
                if (st != null) { carrega = st.getStatus().isChargingKi(); cyber = st.getCharacter().hasActiveForm() ? st.getCharacter().getActiveFormGroup() + "/" + st.getCharacter().getActiveForm() : ""; }
            } catch (RuntimeException ignored) {}
            // The health fraction is current over max, and a max of zero or less reports 1.0. For
            // example, 30 out of 120 gives 0.25.
            double[] jv = vida(p);
            out.add(new Jog(p.m_20148_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), carrega, cyber,
                p.m_150110_().f_35935_ || !p.m_20096_(), p.m_20069_(), jv[1] <= 0 ? 1.0 : jv[0] / jv[1]));
        }
        cacheJog = List.copyOf(out);
        cacheJogTique = tique;
        return cacheJog;
    }

    /* Entidade por uuid (nível da instância). */
    private LivingEntity entidade(String uuid) {
        // Looks only in the context's level; an empty, null or malformed id returns null instead
        // of throwing.
        ServerLevel n = ctx.nivel();
        if (n == null || uuid == null || uuid.isEmpty()) return null;
        // A found entity that is not a LivingEntity also yields null.
        try { return n.m_8791_(UUID.fromString(uuid)) instanceof LivingEntity le ? le : null; }
        catch (IllegalArgumentException e) { return null; }
    }
    private ServerPlayer jogador(UUID uuid) {
        if (uuid == null) return null;
        // Only online players are matched, by a linear scan; offline players give null, which
        // makes callers return early.
        for (ServerPlayer p : ctx.online()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /* Nascimentos. */
    /** Marca a criatura como criada por esta subida, vincula-a à instância e, se {@code contar},
     *  registra-a como inimigo. Devolve o uuid. */
    private String registrar(LivingEntity le, String visual, boolean contar) {
        // Returns the string form of the entity's UUID, which is the same key used in criados,
        // contados and the scan.
        String uuid = le.m_20149_();
        if (visual != null && !visual.isEmpty()) le.m_20049_(visual);
        // Every creature created here gets this tag, in addition to the optional visual tag.
        le.m_20049_("rl2b.criado");
        // A binding failure is ignored; the creature is still tracked through criados, which the
        // scan also accepts.
        try { ChampionsInstanceApi.bindEntity(ctx.instancia(), uuid, true); } catch (RuntimeException ignored) {}
        criados.add(uuid);
        // The context is told about the new enemy only when it counts, which pairs with the
        // inimigoSaiu calls on removal.
        if (contar) { contados.add(uuid); ctx.registrarInimigo(le.m_20148_()); }
        // Invalidating here makes the next inimigos() call include the newcomer instead of serving
        // a stale cache.
        invalidar();
        return uuid;
    }

    @Override public String nascer(Alvo modelo, double x, double y, double z, double vidaFrac, String visual) {
        // An empty string signals that nothing was spawned, either because the context disallows
        // spawns or because creation failed.
        if (!ctx.podeNascerInimigo()) return "";
        LivingEntity fonte = modelo == null ? null : entidade(modelo.uuid());
        // With no live model, the spawn falls back to the current realm's divergent path with an
        // empty id, which uses the realm's first profile without the boss multiplier.
        if (fonte == null) return nascerDivergente(ctx.realidadeId(), "", x, y, z, vidaFrac, visual);
        LivingEntity le = copiar(fonte, x, y, z);
        if (le == null) return "";
        // Health is set from the clone's own maximum before registration, clamped to 1% to 100%.
        vidaFracao(le, vidaFrac);
        return registrar(le, visual, true);
    }

    /** Copia a entidade via NBT na posição dada, sem UUID nem passageiros, e a põe no mundo. */
    private LivingEntity copiar(LivingEntity fonte, double x, double y, double z) {
        // The copy is placed in the context's level, whatever level the source entity lives in.
        ServerLevel lvl = ctx.nivel();
        if (lvl == null) return null;
        try {
            CompoundTag nbt = new CompoundTag();
            // If the source refuses to serialize, no copy is made.
            if (!fonte.m_20086_(nbt)) return null;
            /* A cópia recebe um UUID novo. */
            nbt.m_128473_("UUID");
            /* Passageiros não são copiados. */
            nbt.m_128473_("Passengers");
            // The source's yaw is kept, and pitch is reset to 0 when positioning the loaded copy.
            float yaw = fonte.m_146908_();
            if (!(EntityType.m_20645_(nbt, lvl, e -> { e.m_7678_(x, y, z, yaw, 0f); return e; }) instanceof LivingEntity le)) return null;
            le.m_20137_("realidades.chefe");  // a cópia nunca é chefe
            // The boss NBT key is dropped as well as the tag, so the scan cannot mark the copy as
            // a boss through either path.
            le.getPersistentData().m_128473_(RL2A_CHEFE);
            /* As tags rl2b. da origem não passam para a cópia. */
            for (String t : List.copyOf(le.m_19880_())) if (t.startsWith("rl2b.")) le.m_20137_(t);
            // Returns null if the level rejects the new entity, so callers never register an
            // entity that is not in the world.
            return lvl.m_7967_(le) ? le : null;
        } catch (RuntimeException e) { RegrasLog.aviso("cópia de {} falhou: {}", fonte.m_20149_(), e.toString()); return null; }
    }

    @Override public String nascerDivergente(String realidadeId, String divergenteId, double x, double y, double z, double vidaFrac, String visual) {
        if (!ctx.podeNascerInimigo()) return "";
        // The profile is resolved before spawning, but it is applied only to a fresh clone; a copy
        // of a room enemy keeps the source's stats.
        JsonObject perfil = perfil(realidadeId, divergenteId);
        // Tries the configured NPC clone first.
        LivingEntity le = doClone(x, y, z);
        if (le == null) {
            /* Sem clone-base: copia um inimigo vivo da sala que não seja objeto nem chefe. */
            for (Alvo a : inimigos()) {
                if (a.objeto() || a.chefe()) continue;
                LivingEntity base = entidade(a.uuid());
                if (base != null) { le = copiar(base, x, y, z); break; }
            }
            if (le == null) return "";
        } else {
            // Stats are scaled before vidaFracao runs, so the health fraction applies to the
            // already scaled maximum.
            aplicarPerfil(le, perfil);
        }
        vidaFracao(le, vidaFrac);
        return registrar(le, visual, true);
    }

    /** Nasce um NPC a partir do clone configurado (aba e nome) na posição dada. */
    private LivingEntity doClone(double x, double y, double z) {
        // The tab number starts from the general rules data (default 7) and is overridden by
        // RealidadesConfig when that loads; a LinkageError is caught as well as runtime failures.
        int aba = RegrasDados.i(RegrasDados.geral(), "npcAba", 7);
        try { aba = RealidadesConfig.geral().clones.aba; } catch (RuntimeException | LinkageError ignored) {}
        /* O nome do clone pode vir de rl2a.clone nos dados da subida. */
        String nome = (ctx.dados().get("rl2a.clone") instanceof String s && !s.isBlank()) ? s
            : RegrasDados.s(RegrasDados.geral(), "npcClone", "divergente");
        try {
            String uuid = ChampionsCustomNpcApi.spawnFromClone(ctx.dimensao(), aba, nome, x, y, z);
            // The new NPC is looked up again by UUID in the context's level; if it is not found
            // there, the result is null.
            return uuid == null || uuid.isEmpty() ? null : entidade(uuid);
        } catch (RuntimeException e) { return null; }
    }

    /** Perfil (stats e aparência) do divergente. Um id pedido que não é achado usa o perfil de
     *  reserva com os stats multiplicados por {@code chefeSemPerfilFator}. */
    private JsonObject perfil(String realidadeId, String divergenteId) {
        // An empty or null id returns the raw profile unchanged, because no specific divergent was
        // asked for.
        JsonObject j = perfil0(realidadeId, divergenteId);
        // The internal _achou marker is removed before the profile leaves this method.
        if (divergenteId == null || divergenteId.isEmpty() || j.has("_achou")) { j.remove("_achou"); return j; }
        // Fallback boost example: with the default factor 3.0, a reserve profile with vida 2.0
        // becomes 6.0, and a stat missing from it becomes 1.0 × 3.0 = 3.0.
        double m = RegrasDados.d(RegrasDados.geral(), "chefeSemPerfilFator", 3.0);
        // Works on a deep copy so the scaled values do not change the parsed reserve profile.
        JsonObject f = j.deepCopy();
        for (String stat : new String[] {"vida", "bp", "danoKi", "danoCorpo", "defesa"})
            f.addProperty(stat, RegrasDados.d(j, stat, 1.0) * m);
        return f;
    }

    /** Perfil bruto por realidade e id, lido dos divergentes do JSON da realidade. Marca
     *  {@code _achou} quando o id pedido foi encontrado. */
    private JsonObject perfil0(String realidadeId, String divergenteId) {
        try {
            String raw = RealidadesModulos.conteudo().json(realidadeId);
            // A realm with no JSON yields an empty profile, which aplicarPerfil treats as nothing
            // to apply.
            if (raw == null || raw.isBlank()) return new JsonObject();
            // Only a "divergentes" array is read; any other shape falls through to an empty
            // profile.
            JsonElement divEl = JsonParser.parseString(raw).getAsJsonObject().get("divergentes");
            if (divEl != null && divEl.isJsonArray()) {
                /* Sem o id pedido, fica o primeiro perfil da realidade. */
                JsonObject primeiro = null;
                for (JsonElement el : (JsonArray) divEl) {
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String id = RegrasDados.s(o, "id", "");
                    // A match returns a copy of its profile with _achou set, which is how perfil
                    // knows not to apply the boss multiplier.
                    if (!divergenteId.isEmpty() && divergenteId.equals(id)) { var p = RegrasDados.obj(o, "perfil").deepCopy(); p.addProperty("_achou", true); return p; }
                    // The first object entry is kept as the reserve, whether or not it has an id.
                    if (primeiro == null) primeiro = RegrasDados.obj(o, "perfil");
                }
                return primeiro == null ? new JsonObject() : primeiro;
            }
        } catch (RuntimeException e) { return new JsonObject(); }
        return new JsonObject();
    }

    /** Aplica o perfil ao clone: escala vida, bp, danos e defesa atuais pelos fatores do perfil e
     *  aplica modelo, textura e nome quando preenchidos. */
    private void aplicarPerfil(LivingEntity le, JsonObject p) {
        // An empty profile leaves the clone untouched, including its name and appearance.
        if (p == null || p.size() == 0) return;
        String uuid = le.m_20149_();
        // Each of the five stats is read as an exact string, multiplied by its profile factor and
        // written back; a missing factor defaults to 1, and escalar then skips it.
        escalar(uuid, ChampionsCustomNpcApi.getMaxHealthExact(uuid), RegrasDados.d(p, "vida", 1), ChampionsCustomNpcApi::setMaxHealthExact);
        escalar(uuid, ChampionsCustomNpcApi.getBattlePowerExact(uuid), RegrasDados.d(p, "bp", 1), ChampionsCustomNpcApi::setBattlePowerExact);
        escalar(uuid, ChampionsCustomNpcApi.getMeleeDamageExact(uuid), RegrasDados.d(p, "danoCorpo", 1), ChampionsCustomNpcApi::setMeleeDamageExact);
        escalar(uuid, ChampionsCustomNpcApi.getKiDamageExact(uuid), RegrasDados.d(p, "danoKi", 1), ChampionsCustomNpcApi::setKiDamageExact);
        escalar(uuid, ChampionsCustomNpcApi.getDefenseExact(uuid), RegrasDados.d(p, "defesa", 1), ChampionsCustomNpcApi::setDefenseExact);
        // Model and texture apply only to fighter NPCs, while the name applies to any living
        // entity.
        if (le instanceof ChampionsNpcFighterEntity npc) {
            /* Valores que começam com "<" não são aplicados. */
            String modelo = RegrasDados.s(p, "modelo", ""), textura = RegrasDados.s(p, "textura", "");
            if (!modelo.isEmpty() && !modelo.startsWith("<")) npc.setModelLocation(modelo);
            if (!textura.isEmpty() && !textura.startsWith("<")) npc.setTextureLocation(textura);
        }
        String nome = RegrasDados.s(p, "nome", "");
        // The name is set as a translatable component, so the value is used as a translation key.
        if (!nome.isEmpty()) le.m_6593_(Component.m_237115_(nome));
    }

    /** Lê o atual (string), multiplica pela fração do perfil, regrava — decimal sem cair em notação-E. */
    private static void escalar(String uuid, String atual, double frac, BiPredicate<String, String> set) {
        // A factor of exactly 1 is skipped to avoid a pointless rewrite, and zero or negative
        // factors are skipped too.
        if (atual == null || atual.isBlank() || frac <= 0 || frac == 1) return;
        // Example: "1500" × 2.5 gives 3750.0, which stripTrailingZeros turns into 3.75E+3, and
        // toPlainString writes back as "3750". The setter's boolean result is ignored.
        try { set.test(uuid, new java.math.BigDecimal(atual).multiply(java.math.BigDecimal.valueOf(frac)).stripTrailingZeros().toPlainString()); }
        catch (RuntimeException ignored) {}
    }

    /** Objeto = clone-base sem IA com a vida dada, não contado como inimigo. Sem clone-base nem inimigo
     *  para copiar, retorna "". */
    @Override public String nascerObjeto(double x, double y, double z, double vida, String visual) {
        // This path does not check podeNascerInimigo, because objects are never counted as
        // enemies.
        LivingEntity le = doClone(x, y, z);
        if (le == null) {
            // Same fallback as nascerDivergente: copy the first live room enemy that is neither an
            // object nor a boss.
            for (Alvo a : inimigos()) {
                if (a.objeto() || a.chefe()) continue;
                LivingEntity base = entidade(a.uuid());
                if (base != null) { le = copiar(base, x, y, z); break; }
            }
        }
        if (le == null) { RegrasLog.aviso("objeto {} não nasceu (sem clone-base nem molde)", visual); return ""; }
        /* Sem IA e persistente; sem gravidade, invisível, silencioso e sem nome. */
        if (le instanceof Mob m) { m.m_21557_(true); m.m_21530_(); }
        le.m_20242_(true); le.m_6842_(true); le.m_20225_(true); le.m_6593_(null);
        // This tag marks the entity as a rule object.
        le.m_20049_("rl2b.objeto");
        // The requested health is floored at 1, so a value of 0.2 becomes 1.
        BigDecimal mv = BigDecimal.valueOf(Math.max(1.0, vida));
        // Managed entities get exact maximum and current health equal to the request. Vanilla
        // entities are capped at their existing maximum instead, so a request of 500 on a max of
        // 20 gives 20.
        if (ChampionsExactHealthService.isManaged(le)) { ChampionsExactHealthService.setMaximum(le, mv); ChampionsExactHealthService.setCurrent(le, mv); }
        else le.m_21153_((float) Math.min(le.m_21233_(), Math.max(1.0, vida)));
        // contar is false, so the object is in criados but never in contados.
        return registrar(le, visual, false);
    }

    @Override public void remover(String uuid) {
        // The entity is resolved before the bookkeeping changes; if it is already gone, the ids
        // are still cleared.
        LivingEntity le = entidade(uuid);
        // Only counted enemies report a departure, and set removal guarantees the report happens
        // at most once per id.
        if (contados.remove(uuid)) { try { ctx.inimigoSaiu(UUID.fromString(uuid)); } catch (RuntimeException ignored) {} }
        criados.remove(uuid);
        // Discards the entity without a death.
        if (le != null) le.m_146870_();
        invalidar();
    }

    /**
     * Unlike remover, the ids stay in criados and contados here; the next scan no longer finds the
     * dead entity and reports the departure then.
     */
    @Override public void matar(String uuid, UUID causa) {
        LivingEntity le = entidade(uuid);
        if (le == null) return;
        /* Dano de 1,5x a vida máxima, creditado ao jogador da causa quando online; depois garante a morte. */
        ServerPlayer viva = jogador(causa);
        try {
            BigDecimal mx = ChampionsExactHealthService.maximum(le);
            // Example: a maximum of 1000 deals 1500 exact damage, with a fresh random id and the
            // "realidades:regra" cause. Without a positive exact maximum, no damage is dealt.
            if (mx != null && mx.signum() > 0)
                ChampionsExactHealthService.damageExactLife(viva, le, mx.multiply(BigDecimal.valueOf(1.5)), viva != null ? viva.m_269291_().m_269075_(viva) : le.m_269291_().m_287172_(), UUID.randomUUID(), "realidades:regra");
        } catch (RuntimeException ignored) {}
        // If the damage did not kill the entity, or it was not exact-managed, it is killed
        // directly.
        if (le.m_6084_()) le.m_6074_();
        invalidar();
    }

    /* Vida. */
    @Override public void vidaFracao(String uuid, double frac) { LivingEntity le = entidade(uuid); if (le != null) vidaFracao(le, frac); }
    private static void vidaFracao(LivingEntity le, double frac) {
        // The fraction is clamped to the range 0.01 to 1, so 0 becomes 0.01 and 3 becomes 1.
        frac = Math.max(0.01, Math.min(1.0, frac));
        if (ChampionsExactHealthService.isManaged(le)) {
            BigDecimal mx = ChampionsExactHealthService.maximum(le);
            if (mx != null && mx.signum() > 0) ChampionsExactHealthService.setCurrent(le, mx.multiply(BigDecimal.valueOf(frac)));
        } else le.m_21153_((float) Math.max(1, le.m_21233_() * frac));
    }
    @Override public void curar(String uuid, double frac) {
        LivingEntity le = entidade(uuid);
        // Zero or negative values do nothing; a positive value goes to the heal call unchanged on
        // both paths.
        if (le == null || frac <= 0) return;
        if (ChampionsExactHealthService.isManaged(le)) ChampionsExactHealthService.heal(le, BigDecimal.valueOf(frac));
        else le.m_5634_((float) frac);
    }
    @Override public void escalarVida(String uuid, double fator) {
        LivingEntity le = entidade(uuid);
        // A factor of exactly 1, zero or a negative factor is ignored.
        if (le == null || fator <= 0 || fator == 1) return;
        if (ChampionsExactHealthService.isManaged(le)) {
            BigDecimal mx = ChampionsExactHealthService.maximum(le), cur = ChampionsExactHealthService.current(le);
            if (mx == null || mx.signum() <= 0) return;
            BigDecimal novo = mx.multiply(BigDecimal.valueOf(fator));
            ChampionsExactHealthService.setMaximum(le, novo);
            // Current health scales with the maximum and is capped at the new maximum. For
            // example, max 100 and current 40 with factor 2 give max 200 and current 80.
            ChampionsExactHealthService.setCurrent(le, cur.multiply(BigDecimal.valueOf(fator)).min(novo));
        } else le.m_21153_((float) Math.max(1, le.m_21223_() * fator));
    }
    @Override public void ferirFracao(String uuid, double frac, String causa) {
        LivingEntity le = entidade(uuid);
        if (le == null || frac <= 0) return;
        try {
            /* Dano como fração da vida máxima; sem máximo exato, usa a vida máxima vanilla. */
            BigDecimal mx = ChampionsExactHealthService.maximum(le);
            // The damage has no attacking entity, and its cause id is "realidades:" plus the
            // rule's cause.
            if (mx != null && mx.signum() > 0)
                ChampionsExactHealthService.damageExactLife(null, le, mx.multiply(BigDecimal.valueOf(frac)), le.m_269291_().m_269425_(), java.util.UUID.randomUUID(), "realidades:" + causa);
            else le.m_6469_(le.m_269291_().m_269425_(), (float) (le.m_21233_() * frac));
        } catch (RuntimeException ignored) {}
    }

    /* Movimento. */
    @Override public void teleportar(String uuid, double x, double y, double z) {
        LivingEntity le = entidade(uuid);
        if (le == null) return;
        // The mob's navigation is stopped first so an active path does not pull it back after the
        // jump.
        if (le instanceof Mob m) m.m_21573_().m_26573_();
        le.m_6021_(x, y, z);
        le.m_20256_(Vec3.f_82478_);  // zera o momentum
        // Invalidating makes the next scan report the new position instead of the cached one.
        invalidar();
    }
    @Override public void semIa(String uuid, boolean semIa) {
        // Non-mobs and missing entities are ignored.
        if (entidade(uuid) instanceof Mob m) m.m_21557_(semIa);
    }

    /* Efeitos. */
    @Override public boolean efeito(String uuid, String id, String fonte, double amp, int ticks) {
        // The amplifier is sent as a plain decimal string, and duration is clamped to 1 to 600
        // ticks, so 0 becomes 1 and 1200 becomes 600. Failures return false.
        try { return ChampionsCombatEffectsApi.apply(uuid, id, fonte, java.math.BigDecimal.valueOf(amp).stripTrailingZeros().toPlainString(), Math.max(1, Math.min(600, ticks)), ""); }
        catch (RuntimeException e) { return false; }
    }
    @Override public void tirarEfeito(String uuid, String id) {
        try { ChampionsCombatEffectsApi.remove(uuid, id); } catch (RuntimeException ignored) {}
    }

    /* Dano/queda/impulso nos JOGADORES. */
    /** Jogador protegido pelo núcleo não toma dano das regras. */
    private static boolean protegido(UUID jogador) {
        try {
            // A missing core or any failure counts as unprotected, so the damage still applies.
            Nucleo nucleo = RealidadesServico.nucleo();
            return nucleo != null && nucleo.protegido(jogador);
        } catch (RuntimeException | LinkageError e) { return false; }
    }

    @Override public void ferirJogador(UUID jogador, double frac, String causa, String atacante) {
        ServerPlayer p = jogador(jogador);
        if (p == null || frac <= 0) return;
        if (protegido(jogador)) return;
        // The attacker may be missing; the damage then uses a source built from the player with no
        // attacking entity.
        LivingEntity a = entidade(atacante);
        try {
            BigDecimal mx = ChampionsExactHealthService.maximum(p);
            // Players without a positive exact maximum take no damage.
            if (mx == null || mx.signum() <= 0) return;
            /* Um golpe nunca tira mais de 95% da vida máxima. */
            frac = Math.min(0.95, frac);
            // Example: frac 1.2 is capped to 0.95, so a player with a maximum of 1000 takes 950.
            ChampionsExactHealthService.damageExactLife(a, p, mx.multiply(BigDecimal.valueOf(frac)), a != null ? a.m_269291_().m_269333_(a) : p.m_269291_().m_269425_(), UUID.randomUUID(), "realidades:" + causa);
        } catch (RuntimeException err) { RegrasLog.aviso("ferir {} ({}) falhou: {}", p.m_36316_().getName(), causa, err.toString()); }
    }

    /**
     * Offline players are skipped; the context applies the fall with the given penalty string.
     */
    @Override public void queda(UUID jogador, String pena) { ServerPlayer p = jogador(jogador); if (p != null) ctx.queda(p, pena); }
    @Override public void empurrar(UUID jogador, double vx, double vy, double vz) {
        ServerPlayer p = jogador(jogador); if (p == null) return;
        // Adds to the current velocity rather than replacing it, and marks the entity so the
        // motion is sent to the client.
        p.m_5997_(vx, vy, vz); p.f_19864_ = true;
    }
    @Override public void derrubar(UUID jogador, String deUuid) {
        ServerPlayer p = jogador(jogador); if (p == null) return;
        LivingEntity inim = entidade(deUuid);
        /* Joga o jogador para baixo, afastando-o na horizontal de quem derruba. */
        double dx = inim == null ? 0 : p.m_20185_() - inim.m_20185_(), dz = inim == null ? 0 : p.m_20189_() - inim.m_20189_();
        // The length is floored at 0.001 to avoid dividing by zero when both positions coincide.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // The force is read from the gravidade_x10 rule data, with a default of 0.55.
        double up = RegrasDados.d(RegrasDados.regra("gravidade_x10"), "derrubaForca", 0.55);
        try {
            // Example: an offset of (3, 4) with length 5 and force 0.55 gives a launch of (0.132,
            // -0.55, 0.176).
            HitReactions.launch(p, inim, new Vec3(dx / len * up * 0.4, -up, dz / len * up * 0.4));
        } catch (RuntimeException e) {
            // If the launch helper throws, the player still gets a straight downward push of the
            // same strength.
            p.m_5997_(0, -up, 0); p.f_19864_ = true;
        }
    }

    /* Restrições de combate. */
    /** Vincula as restrições aos jogadores no nome da subida; conjunto vazio desvincula. */
    @Override public void restricoes(java.util.Set<String> r) {
        // The owner key is unique to this run, so binding and unbinding affect only restrictions
        // set by it.
        String dono = "realidades:" + ctx.subida();
        try {
            // Both null and empty sets unbind; a non-empty set binds the generated rules to the
            // context's players.
            if (r == null || r.isEmpty()) ChampionsRegrasApi.desvincular(dono);
            else ChampionsRegrasApi.vincular(dono, ctx.jogadores(), ficha(r));
        } catch (RuntimeException e) { RegrasLog.aviso("restrições {} falharam: {}", r, e.toString()); }
    }

    /** A ficha de combate que as restrições da realidade geram, partindo de {@link RegrasDeCombate#LIVRE}. */
    public static RegrasDeCombate ficha(java.util.Set<String> r) {
        // Unknown tokens are ignored, and the four recognized ones each override one field of the
        // free rule set. r must not be null.
        com.google.gson.JsonObject j = RegrasDeCombate.LIVRE.paraJson();
        if (r.contains("sem_voo")) j.addProperty("voo", "PROIBIDO");
        if (r.contains("sem_ki")) j.addProperty("tecnicas", "SEM_KI");
        if (r.contains("sem_formas")) j.addProperty("formas", "PROIBIDAS");
        if (r.contains("sem_kaioken")) j.addProperty("kaioken", false);
        return RegrasDeCombate.deJson(j);
    }

    /* Gravidade. */
    @Override public void gravidade(UUID jogador, double forca) {
        // The server-side mode is set first, then the visual is sent to that player only.
        GravidadeModo.servidor(jogador, forca);
        // Strength 0 or less sends a zero-length visual, while positive strength uses the rule's
        // visual duration; the strength travels in the JSON under "g".
        fx(jogador, FxTipo.REGRA_VISUAL.id(), "gravidade", forca > 0 ? Regra.visualMs() : 0, 0, 0, 0, 0, "{\"g\":" + Regra.f(forca) + "}");
    }

    /* FX + medidor. */
    @Override public void fx(int tipoFx, String chave, int duracaoMs, double x, double y, double z, float alcance, String dadosJson) {
        // Each packet is stamped with the server clock so clients can line up its start and
        // duration.
        ctx.fx(new RealidadesFxS2C(tipoFx, chave, ctx.agoraServidorMs(), duracaoMs, x, y, z, alcance, dadosJson));
    }
    /** FX só para o jogador {@code alvo}. */
    @Override public void fx(UUID alvo, int tipoFx, String chave, int duracaoMs, double x, double y, double z, float alcance, String dadosJson) {
        // Same packet as the general overload, but delivered to the single player alvo.
        ctx.fx(alvo, new RealidadesFxS2C(tipoFx, chave, ctx.agoraServidorMs(), duracaoMs, x, y, z, alcance, dadosJson));
    }
    /**
     * These calls forward the meter value, next-room request and points to the context unchanged.
     */
    @Override public void medidor(float novo) { ctx.regraMedidor(novo); }
    @Override public void proxima(long salaDestino) { ctx.regraProxima(salaDestino); }
    @Override public void pontos(int n) { ctx.pontos(n); }

    /* Fim. */
    @Override public void limpar() {
        // Iterates a copy because remover changes criados, and every counted enemy reports its
        // departure through remover.
        for (String u : List.copyOf(criados)) remover(u);
        // Both sets are cleared once more at the end, leaving no ids behind even if a removal left
        // any.
        criados.clear(); contados.clear();
    }
}

/*
 * Resolves a dimension id to a server level, decides whether a block may host a spawn (protection,
 * cosmos dominion, faction or WorldGuard PvP), finds ground inside the world border, and spawns
 * and tags the patrol creatures tied to a rift. Spawn positions come from lugarFenda, chaoFoco or
 * pontoSeguro, which ground columns through chao or the terrain reader. nascer then builds stats
 * from the body's level, or from nearby players when the band option is on for a fixed body, and
 * writes the tag that lerTag later splits. Shared mutable state is ultimoMotivo, written by
 * pontoSeguro, plus the one-time WorldGuard warning flag and the cached getWorld method. Optional
 * modules (cosmos, factions, Bukkit) are reached inside try blocks, so their absence turns into a
 * default answer.
 */
package com.dragonminez.champions.mundo.patrulha;

import com.dbchampions.core.api.ChampionsProtectionApi;
import com.dragonminez.champions.cosmos.ChampionsCosmosDominion;
import com.dragonminez.champions.cosmos.ChampionsCosmosRegistry;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosSurfaceMode;
import com.dragonminez.champions.mundo.nucleo.FendaPoder;
import com.dragonminez.champions.planet.PlanetPower;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Nível, chão, borda e a tag que ancora cada criatura à sua fenda. */
final class PatrulhaMundo {

    /** Tag da criatura: "{id da fenda}:{geração}:{extra}". */
    static final String TAG = "dmz_patrulha";

    private PatrulhaMundo() {
    }

    static ServerLevel nivel(MinecraftServer server, String dim) {
        // A null dimension is replaced by a string before parsing; a null server, an id that does
        // not parse or a dimension the server lacks all give a null level.
        ResourceLocation id = ResourceLocation.m_135820_(dim == null ? "" : dim);
        return server == null || id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * True when the protection API marks the block or the block lies in a cosmos body that has a
     * dominion. The two lookups fail in opposite directions: an error from the protection API
     * counts as protected, while an error from the dominion lookup counts as unprotected.
     */
    static boolean protegido(String dim, BlockPos pos) {
        try {
            if (ChampionsProtectionApi.isProtected(dim, pos)) return true;
        } catch (RuntimeException | LinkageError ignored) {
            return true; // não consegue confirmar que é seguro ⇒ não nasce ali
        }
        try {
            CosmosBodyDefinition body = ChampionsCosmosDominion.bodyAt(dim, pos);
            return body != null && ChampionsCosmosDominion.dominion(body.id()) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Returns the first reason the point is barred, checking protection before PvP; an empty
     * result means usable, which is what lugarFenda tests with isEmpty.
     */
    static String motivoPonto(String dim, BlockPos pos) {
        if (protegido(dim, pos)) return "protegido";
        if (pvpAtivo(nivelDe(dim), pos)) return "pvp";
        return "";
    }

    private static ServerLevel nivelDe(String dim) {
        // Takes the running server from Forge's lifecycle hooks, so callers need no level; with no
        // server, nivel returns null and pvpAtivo then answers false.
        return nivel(net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer(), dim);
    }

    /**
     * Em que corpo celeste esta coluna está: primeiro o PlanetPower, depois os corpos fixos da
     * config e, por fim, o corpo cósmico pousável cuja dimensão canônica é esta.
     */
    static String corpoDe(String dim, BlockPos pos) {
        // Order matters: a PlanetPower body wins over the config map keyed by dimension, which
        // wins over the cosmos definitions; a blank result at any step falls through to the next.
        String planet = PlanetPower.bodyAt(dim, pos);
        if (planet != null && !planet.isBlank()) return planet;
        String fixo = PatrulhaConfig.get().poder.corposFixos.get(dim);
        if (fixo != null && !fixo.isBlank()) return fixo;
        try {
            for (CosmosBodyDefinition body : ChampionsCosmosService.definitions()) {
                // Only landable bodies whose surface is their canonical dimension match, and the
                // first match in definition order is returned.
                if (body.landable()
                        && body.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION
                        && dim.equals(body.dimension())) return body.id();
            }
        } catch (RuntimeException | LinkageError ignored) {
            // cosmos opcional: sem ele a resolução fica com PlanetPower/corposFixos
        }
        return "";
    }

    /** O corpo está entre os fixos (registro do cosmos ou config)? */
    static boolean corpoFixo(String planeta) {
        // The config map is searched by value (body names), not by key (dimensions); null or blank
        // names are never fixed.
        return planeta != null && !planeta.isBlank()
                && (ChampionsCosmosRegistry.isFixed(planeta)
                || PatrulhaConfig.get().poder.corposFixos.containsValue(planeta));
    }

    /** A criatura da fenda usa a faixa dos presentes? Só com a opção ligada e em corpo fixo. */
    static boolean comFaixa(PatrulhaFenda fenda) {
        // When this is true, nascer still falls back to the body-based stats if faixa finds no
        // player in range.
        return PatrulhaConfig.get().poder.faixaPresentes && corpoFixo(fenda.planeta);
    }

    /**
     * Vida e dano da criatura pela faixa dos jogadores vivos, fora do criativo e do espectador,
     * dentro do raio de atividade da fenda: soma dos golpes mais fortes e a menor vida máxima.
     * Null quando não há ninguém por perto.
     */
    private static FendaPoder.Numeros faixa(ServerLevel level, PatrulhaFenda fenda,
                                    String tier, double corporal, double ki) {
        // Squared radius, compared with each player's squared distance to the rift, so no square
        // root is needed. Example: a radius of 64 gives 4096, so a player 50 blocks away (2500)
        // counts and one 70 away (4900) does not.
        double alcance = (double) PatrulhaConfig.get().diretor.raioAtividade
                * PatrulhaConfig.get().diretor.raioAtividade;
        java.math.BigDecimal oFraco = java.math.BigDecimal.ZERO;
        // A menor vida máxima do grupo.
        java.math.BigDecimal oForte = null;
        for (ServerPlayer jogador : level.m_6907_()) {
            // Spectators, creative players and dead players are skipped.
            if (jogador.m_5833_() || jogador.m_7500_() || !jogador.m_6084_()) continue;
            if (jogador.m_20275_(fenda.x, fenda.y, fenda.z) > alcance) continue;
            java.math.BigDecimal golpe = com.dragonminez.champions.combat.PercentHpGuard.strongestHit(jogador);
            // Each strongest hit is raised to at least 1 before summing, so every counted player
            // adds something. Example: hits of 0 and 250 sum to 251.
            oFraco = oFraco.add(golpe.max(java.math.BigDecimal.ONE));
            java.math.BigDecimal vida = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(jogador);
            // A null or non-positive exact maximum falls back to the entity's plain max health.
            if (vida == null || vida.signum() <= 0) vida = java.math.BigDecimal.valueOf(jogador.m_21233_());
            // Starts from the first counted player's health and keeps the minimum after that, so
            // it stays null only when nobody was counted.
            oForte = oForte == null ? vida : oForte.min(vida);
        }
        if (oForte == null) return null; // ninguém por perto
        // The base health passed in is that of a level 1 creature with the same tier and
        // attributes, matching the level 1 that nascer assigns when this result is used.
        return FendaPoder.calcular(
                PatrulhaConfig.get().poder.faixa(), tier, oFraco, oForte,
                corporal, ki,
                PlanetPower.creature(1, corporal, ki, tier).health());
    }

    /** Chão de superfície da coluna; sem chão acima do fundo do mundo, usa a altura de referência. */
    static Vec3 chao(ServerLevel level, double x, double z, double yRef) {
        // Floor rather than truncation, so negative coordinates land in the right block: x = -0.3
        // gives block -1.
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // This heightmap ignores leaves, so the result sits on the ground under trees rather than
        // on the canopy.
        int topo = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        // A top at or just above the world's minimum height means the column has no ground, so the
        // rounded reference height is used instead.
        if (topo <= level.m_141937_() + 1) topo = (int) Math.round(yRef);
        // Centred in the block horizontally; the height is the top itself.
        return new Vec3(bx + 0.5, topo, bz + 0.5);
    }

    static double margemBorda() {
        // The configured border margin, never below 8 blocks.
        return Math.max(8, PatrulhaConfig.get().diretor.margemBorda);
    }

    static boolean dentroBorda(ServerLevel level, double x, double z, double margem) {
        // The distance to the border must be at least the margin; a null level counts as inside,
        // so callers without a level are not blocked.
        return level == null || level.m_6857_().m_61941_(x, z) >= margem;
    }

    static Vec3 chaoDentro(ServerLevel level, double x, double z, double yRef) {
        WorldBorder borda = level.m_6857_();
        // PatrulhaLocal.dentro receives four border values and the margin and returns the adjusted
        // x and z as a two-element array, which is then grounded.
        double[] dentro = PatrulhaLocal.dentro(x, z, borda.m_61955_(), borda.m_61957_(), borda.m_61956_(),
                borda.m_61958_(), margemBorda());
        return chao(level, dentro[0], dentro[1], yRef);
    }

    /** Leitura do terreno do nível para {@link PatrulhaLocal}. */
    static PatrulhaLocal.Leitor leitor(ServerLevel level) {
        return new PatrulhaLocal.Leitor() {
            // One mutable position reused by every tipo call, so block lookups allocate no new
            // position objects.
            private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

            @Override
            public int topo(int x, int z) {
                // Unlike chao, this heightmap counts leaves, so the top may be a canopy; tipo
                // reports trees separately.
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            }

            @Override
            public PatrulhaLocal.Tipo tipo(int x, int y, int z) {
                // Below the world counts as solid and at or above the build height as free, so
                // callers can probe outside the level without errors.
                if (y < level.m_141937_()) return PatrulhaLocal.Tipo.SOLIDO;
                if (y >= level.m_151558_()) return PatrulhaLocal.Tipo.LIVRE;
                cursor.m_122178_(x, y, z);
                BlockState state = level.m_8055_(cursor);
                // Any fluid, not only water, is classified as AGUA, and this check runs before the
                // tree check.
                if (!state.m_60819_().m_76178_()) return PatrulhaLocal.Tipo.AGUA;
                // Leaf blocks, or blocks in either of two block tags, count as trees.
                if (state.m_60734_() instanceof LeavesBlock || state.m_204336_(BlockTags.f_13035_)
                        || state.m_204336_(BlockTags.f_13106_)) return PatrulhaLocal.Tipo.ARVORE;
                // Other blocks are free when their collision shape is empty, such as air or
                // flowers, and solid otherwise.
                return state.m_60812_(level, cursor).m_83281_() ? PatrulhaLocal.Tipo.LIVRE : PatrulhaLocal.Tipo.SOLIDO;
            }

            @Override
            public double borda(double x, double z) {
                return level.m_6857_().m_61941_(x, z);
            }

            @Override
            public boolean carregado(int x, int z) {
                // Shifting by 4 turns block coordinates into chunk coordinates: x = 37 is chunk 2
                // and x = -1 is chunk -1.
                return level.m_7232_(x >> 4, z >> 4);
            }

            @Override
            public void garantir(int x, int z) {
                // Loads the chunk only when it is not already loaded.
                if (!level.m_7232_(x >> 4, z >> 4)) level.m_6325_(x >> 4, z >> 4);
            }
        };
    }

    /** Chão em volta do foco, dentro da borda; null se o chunk não está carregado. */
    static Vec3 chaoFoco(ServerLevel level, double x, double z, double yRef, long semente) {
        WorldBorder borda = level.m_6857_();
        double[] dentro = PatrulhaLocal.dentro(x, z, borda.m_61955_(), borda.m_61957_(), borda.m_61956_(),
                borda.m_61958_(), margemBorda());
        int bx = (int) Math.floor(dentro[0]);
        int bz = (int) Math.floor(dentro[1]);
        // Returns null instead of loading the chunk when the border-adjusted column is not loaded.
        if (!level.m_7232_(bx >> 4, bz >> 4)) return null;
        // The seed is handed to the search; a negative configured height difference is clamped to
        // 0.
        PatrulhaLocal.Lugar lugar = PatrulhaLocal.foco(leitor(level), bx, bz, yRef, margemBorda(),
                Math.max(0, PatrulhaConfig.get().diretor.desnivelMax), semente);
        if (lugar != null && lugar.ok()) return new Vec3(lugar.x() + 0.5, lugar.y(), lugar.z() + 0.5);
        // When the search finds nothing usable, falls back to the plain surface of the
        // border-adjusted column.
        return chao(level, dentro[0], dentro[1], yRef);
    }

    /**
     * Lugar da fenda: o primeiro vizinho bom e livre de proteção e PvP; senão a primeira medição.
     */
    static PatrulhaLocal.Lugar lugarFenda(ServerLevel level, PatrulhaConfig.Ponto ponto, String corpo) {
        // Without a level nothing can be measured, so the configured point itself is returned with
        // the reason dimensao_ausente.
        if (level == null) {
            return new PatrulhaLocal.Lugar((int) Math.floor(ponto.x), (int) Math.floor(ponto.y),
                    (int) Math.floor(ponto.z), "dimensao_ausente");
        }
        PatrulhaConfig.Diretor diretor = PatrulhaConfig.get().diretor;
        PatrulhaLocal.Leitor leitor = leitor(level);
        int bx = (int) Math.floor(ponto.x);
        int bz = (int) Math.floor(ponto.z);
        PatrulhaLocal.Lugar primeiro = null;
        // Offsets come from the relocation radius and attempt count, both clamped to 0, with the
        // point id's hash as seed.
        for (int[] desvio : PatrulhaLocal.vizinhos(Math.max(0, diretor.raioRealocar),
                Math.max(0, diretor.tentativasRealocar), ponto.id.hashCode())) {
            PatrulhaLocal.Lugar lugar = PatrulhaLocal.medir(leitor, bx + desvio[0], bz + desvio[1], ponto.y, corpo,
                    margemBorda(), Math.max(0, diretor.desnivelMax));
            // The first measurement is kept whatever its result, so a failed search still returns
            // a location for the caller to report.
            if (primeiro == null) primeiro = lugar;
            // A candidate is accepted only if the measurement is ok and motivoPonto finds neither
            // protection nor PvP there.
            if (!lugar.ok() || !motivoPonto(ponto.dim, new BlockPos(lugar.x(), lugar.y(), lugar.z())).isEmpty()) continue;
            return lugar;
        }
        // Null only when vizinhos yields no offsets.
        return primeiro;
    }

    /**
     * Cria a criatura da fenda no ponto dado. Com a faixa dos presentes, vida e dano vêm dela
     * e a criatura fica sem corpo e com nível 1.
     */
    static Mob nascer(ServerLevel level, String entityId, Vec3 at, PatrulhaFenda fenda,
                      String carried, String tier, double corporal, double ki) {
        // An unknown entity id is logged together with the rift's model and yields null.
        EntityType<?> type = EntityType.m_20632_(entityId).orElse(null);
        if (type == null) {
            com.dragonminez.champions.mundo.MundoServico.LOG.warn(
                    "[Patrulha] entidade desconhecida {} (modelo {})", entityId, fenda.modelo);
            return null;
        }
        Entity entity = type.m_20615_(level);
        if (!(entity instanceof Mob mob)) {
            // A created entity that is not a mob is discarded before returning null.
            if (entity != null) entity.m_146870_();
            com.dragonminez.champions.mundo.MundoServico.LOG.warn("[Patrulha] {} não é um mob", entityId);
            return null;
        }
        // Random yaw from the level's random source, pitch zero.
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, level.f_46441_.m_188501_() * 360f, 0f);
        // O corpo da fenda; sem ele, o corpo onde a criatura nasce.
        String bodyId = fenda.planeta == null || fenda.planeta.isBlank()
                ? PlanetPower.bodyAt(fenda.dim, BlockPos.m_274446_(at))
                : fenda.planeta;
        // The body's level feeds PlanetPower.creature together with the attributes and the tier.
        int level2 = PlanetPower.level(bodyId);
        PlanetPower.Stats stats = PlanetPower.creature(level2, corporal, ki, tier);
        if (comFaixa(fenda)) {
            FendaPoder.Numeros faixa = faixa(level, fenda, tier, corporal, ki);
            if (faixa != null) {
                // Health comes from the band and the band's damage fills both damage fields, each
                // passed through PlanetPower.cap; the reward factor is kept from the body-based
                // stats.
                stats = new PlanetPower.Stats(
                        PlanetPower.cap(faixa.vida()),
                        PlanetPower.cap(faixa.dano()),
                        PlanetPower.cap(faixa.dano()),
                        stats.rewardFactor());
                // So the tag written below records no body and level 1.
                bodyId = null;
                level2 = 1;
                // Normal-tier spawns are not logged.
                if (!"normal".equals(tier)) {
                    com.dragonminez.champions.mundo.MundoServico.LOG.info(
                            "[Patrulha] fenda {}: {} {} nasceu com vida {} e dano {} (faixa dos presentes)",
                            fenda.id, tier, entityId,
                            PlanetPower.shortNumber(stats.health()),
                            PlanetPower.shortNumber(stats.melee()));
                }
            }
        }
        PlanetPower.tag(mob, bodyId, level2, stats, "patrulha", tier);
        var tagsCompound = mob.getPersistentData();
        // Rift id, generation and the carried value joined by colons; lerTag splits with a limit
        // of 3, so only the carried value may itself contain colons.
        tagsCompound.m_128359_(TAG, fenda.id + ":" + fenda.geracao + ":" + carried);
        tagsCompound.m_128379_("dmz_quest_kill_credited", true);
        tagsCompound.m_128379_("dmz_quest_no_transform", true);
        // Nível de IA pela categoria.
        if ("elite".equals(tier)) tagsCompound.m_128405_("dmz_quest_ai_tier", 2);
        if ("boss".equals(tier)) tagsCompound.m_128405_("dmz_quest_ai_tier", 3);
        mob.m_21530_(); // não despawna
        // If the level does not accept the entity, null is returned and the mob is not handed
        // back.
        if (!level.m_7967_(mob)) return null;
        return mob;
    }

    /** Lê a tag da fenda: {id, geração, extra}, ou null se ausente ou malformada. */
    static String[] lerTag(Entity entity) {
        // A missing tag reads as empty and yields null.
        String raw = entity.getPersistentData().m_128461_(TAG);
        if (raw.isEmpty()) return null;
        // The limit of 3 keeps everything after the second colon as the third part: "abc:4:x:y"
        // gives {abc, 4, x:y}.
        String[] parts = raw.split(":", 3);
        // Fewer than three parts, such as "abc:4", counts as malformed.
        return parts.length == 3 ? parts : null;
    }

    /** Há PvP ligado neste bloco? Consulta as facções e, por reflexão, o WorldGuard. */
    static boolean pvpAtivo(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // Faction PvP is checked first; WorldGuard is queried only when the faction check says no.
        if (faccaoPvp(level.m_46472_().m_135782_().toString(), pos)) return true;
        // WorldGuard (Bukkit) por reflexão
        try {
            Class<?> bukkit;
            try {
                // Without Bukkit classes there is no WorldGuard to ask, so the answer is no PvP.
                bukkit = Class.forName("org.bukkit.Bukkit");
            } catch (ClassNotFoundException ausente) {
                return false;
            }
            Object pm = bukkit.getMethod("getPluginManager").invoke(null);
            Object wg = pm.getClass().getMethod("getPlugin", String.class).invoke(pm, "WorldGuard");
            if (wg == null) return false;
            // WorldGuard's own class loader is used to load its classes below.
            ClassLoader wgLoader = wg.getClass().getClassLoader();

            Method getWorld = PV_GET_WORLD;
            // The level's getWorld method is looked up once and kept in a static field for later
            // calls.
            if (getWorld == null) PV_GET_WORLD = getWorld = level.getClass().getMethod("getWorld");
            Object bworld = getWorld.invoke(level);
            // A Bukkit location at the centre of the block.
            Object bloc = Class.forName("org.bukkit.Location")
                    .getConstructor(Class.forName("org.bukkit.World"),
                            double.class, double.class, double.class)
                    .newInstance(bworld, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);

            // BukkitAdapter (pelo loader do WorldGuard) -> com.sk89q.worldedit.util.Location.
            Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, wgLoader);
            Object wloc = null;
            // The adapt overload is picked by shape: one parameter accepting the Bukkit location,
            // returning a WorldEdit location.
            for (Method m : adapter.getMethods()) {
                if (m.getName().equals("adapt") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(bloc)
                        && m.getReturnType().getName().equals("com.sk89q.worldedit.util.Location")) {
                    wloc = m.invoke(null, bloc);
                    break;
                }
            }
            // No matching adapter means no query can be made, which counts as no PvP.
            if (wloc == null) return false;

            Object wgInstance = Class.forName("com.sk89q.worldguard.WorldGuard", true, wgLoader)
                    .getMethod("getInstance").invoke(null);
            Object platform = wgInstance.getClass().getMethod("getPlatform").invoke(wgInstance);
            Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
            Object query = container.getClass().getMethod("createQuery").invoke(container);
            Object pvpFlag = Class.forName("com.sk89q.worldguard.protection.flags.Flags", true, wgLoader)
                    .getField("PVP").get(null);

            // queryState(Location, RegionAssociable, StateFlag...) -> estado combinado das regiões
            for (Method m : query.getClass().getMethods()) {
                if (!m.getName().equals("queryState") || m.getParameterCount() != 3) continue;
                Class<?>[] types = m.getParameterTypes();
                if (!types[0].isInstance(wloc) || !types[2].isArray()
                        || !types[2].getComponentType().isInstance(pvpFlag)) continue;
                // queryState is matched by shape (location first, flag array last); the flag is
                // wrapped in a one-element array of the array's component type, and the middle
                // argument is passed as null.
                Object varargs = Array.newInstance(types[2].getComponentType(), 1);
                Array.set(varargs, 0, pvpFlag);
                Object state = m.invoke(query, wloc, null, varargs);
                // Any state other than ALLOW, including null, means no PvP.
                if (state == null || !"ALLOW".equalsIgnoreCase(state.toString())) return false;
                // ALLOW só conta se alguma região além da "__global__" o liga.
                return regiaoComPvp(query, wloc, pvpFlag);
            }
        } catch (Throwable falhou) {
            // Only the first failure is logged; later failures return false without logging.
            if (!PATRULHA_PV_AVISADO) {
                PATRULHA_PV_AVISADO = true;
                com.dragonminez.champions.mundo.MundoServico.LOG.warn(
                        "[Patrulha] consulta de PvP (WorldGuard) falhou; o IR não bloqueia por PvP: {}",
                        falhou.toString());
            }
        }
        // Also reached when no queryState overload matches.
        return false;
    }

    /** Alguma região do bloco, além da "__global__", tem PvP em ALLOW? */
    private static boolean regiaoComPvp(Object query, Object wloc, Object pvpFlag) throws ReflectiveOperationException {
        // getApplicableRegions is picked by having one parameter that accepts the WorldEdit
        // location.
        for (Method m : query.getClass().getMethods()) {
            if (!m.getName().equals("getApplicableRegions") || m.getParameterCount() != 1
                    || !m.getParameterTypes()[0].isInstance(wloc)) continue;
            Object regions = m.invoke(query, wloc);
            // A result that is not iterable means no PvP.
            if (!(regions instanceof Iterable<?> iterable)) return false;
            for (Object region : iterable) {
                Object id = region.getClass().getMethod("getId").invoke(region);
                // The global region is skipped, so a server-wide ALLOW alone never makes this
                // true.
                if ("__global__".equals(id)) continue;
                for (Method g : region.getClass().getMethods()) {
                    if (!g.getName().equals("getFlag") || g.getParameterCount() != 1
                            || !g.getParameterTypes()[0].isInstance(pvpFlag)) continue;
                    Object regional = g.invoke(region, pvpFlag);
                    // One non-global region with the flag set to ALLOW is enough, whatever the
                    // other regions say.
                    if (regional != null && "ALLOW".equalsIgnoreCase(regional.toString())) return true;
                }
            }
            // The first matching overload decides; no other overload is tried.
            return false;
        }
        return false;
    }

    /** PvP de facção no bloco, por reflexão (o módulo de facções é opcional). */
    private static boolean faccaoPvp(String dim, BlockPos pos) {
        // A missing faction class or method, and any failure during the call, all answer false.
        try {
            Method method = Class.forName("com.dragonminez.champions.mundo.faccoes.FaccaoServico")
                    .getMethod("pvpAtivoEm", String.class, BlockPos.class);
            // Only a Boolean TRUE counts; null or any other return is false.
            return Boolean.TRUE.equals(method.invoke(null, dim, pos));
        } catch (ClassNotFoundException | NoSuchMethodException ausente) {
            return false;
        } catch (Throwable falhou) {
            return false;
        }
    }

    /**
     * Written by pontoSeguro: empty at the start of a search and after success, "pvp" or "chao"
     * after a failure.
     */
    static String ultimoMotivo = "";
    /**
     * Set once the first WorldGuard failure has been logged.
     */
    private volatile static boolean PATRULHA_PV_AVISADO;
    /**
     * getWorld method of the level class, filled by pvpAtivo on first use.
     */
    private static java.lang.reflect.Method PV_GET_WORLD;

    /**
     * Um ponto de nascimento seguro em 12 direções no raio dado: dentro da borda, com chão até
     * 40 blocos da altura de referência, duas casas de ar, fora de terreno protegido e de PvP.
     * Null se nenhum serve; {@link #ultimoMotivo} diz "pvp" ou "chao".
     */
    static Vec3 pontoSeguro(ServerLevel level, String dim, double cx, double cy, double cz,
                            int raio) {
        // Counts candidates rejected only for PvP, so the final reason can tell PvP from bad
        // ground.
        int barrado = 0;
        ultimoMotivo = "";
        for (int i = 0; i < 12; i++) {
            // Twelve directions 30 degrees apart, starting 0.3 radians off the x axis; with raio
            // 10 the first candidate is at about cx + 9.55, cz + 2.96.
            double angulo = 2 * Math.PI * i / 12 + 0.3;
            double x = cx + Math.cos(angulo) * raio;
            double z = cz + Math.sin(angulo) * raio;
            // Points too close to or past the border are skipped without being counted.
            if (!dentroBorda(level, x, z, margemBorda())) {
                continue;
            }
            Vec3 ponto = chao(level, x, z, cy);
            // Ground more than 40 blocks above or below the reference height rejects the
            // direction.
            if (Math.abs(ponto.f_82480_ - cy) > 40) continue; // exige chão razoável
            BlockPos pe = BlockPos.m_274446_(ponto);
            // The foot block and the one above must both be air, giving two blocks of headroom.
            if (!level.m_8055_(pe).m_60795_() || !level.m_8055_(pe.m_7494_()).m_60795_()) continue;
            // The block below must not be air, so a column with no ground is rejected.
            if (level.m_8055_(pe.m_7495_()).m_60795_()) continue;
            if (protegido(dim, pe)) continue;
            // Only PvP rejections increase barrado; border, ground, air and protection rejections
            // do not.
            if (pvpAtivo(level, pe)) { barrado++; continue; }
            return ponto;
        }
        // Any PvP rejection makes the reason "pvp", even if other directions failed on ground;
        // otherwise "chao", which also covers border and protection rejections.
        ultimoMotivo = barrado > 0 ? "pvp" : "chao";
        return null;
    }

    static boolean mesmoNivel(Level level, String dim) {
        // Exact string match with the level's full dimension id, so a dimension written without
        // its namespace does not match.
        return level.m_46472_().m_135782_().toString().equals(dim);
    }
}

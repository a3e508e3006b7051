package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.colheita.criatura.ColheitaCriatura;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.colheita.criatura.ColheitaModelos;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.champions.combat.PercentHpGuard;
import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fauna.FaunaRegistro;
import com.dragonminez.champions.fauna.FaunaVariacao;
import com.dragonminez.champions.planet.PlanetPower;
import com.dragonminez.champions.planet.PlanetPowerConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Os monstros do campo: nascem, perseguem o dono, morrem e pagam.
//
// Cada monstro nasce marcado com o dono, e essa marca vale para a mira,
// para quem pode bater nele e para o prêmio.
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ColheitaMobs {
    public static final String TAG_DONO = "dmz_colheita_dono";
    public static final String TAG_RANK = "dmz_colheita_rank";
    public static final String TAG_NIVEL = "dmz_colheita_nivel";
    public static final String TAG_PAGO = "dmz_colheita_pago";
    public static final String TAG_FATOR = "dmz_colheita_fator";
    public static final String TAG_TIER = "dmz_colheita_tier";

    private ColheitaMobs() {}

    /** O monstro vivo, o dono e o rank. */
    record Vivo(UUID mob, UUID dono, String rank) {}

    /** Monstros vivos por jogador. */
    static final Map<UUID, Set<UUID>> DO_DONO = new HashMap<>();
    /** Todos os monstros vivos, para achar o dono rápido. */
    static final Map<UUID, Vivo> VIVOS = new HashMap<>();
    /** Quando cada jogador pode ver o próximo nascer. */
    static final Map<UUID, Long> PROXIMO = new HashMap<>();
    /** Quem matou o esperado e ganha o ceifador. */
    static final Set<UUID> CEIFADOR_DEVIDO = new LinkedHashSet<>();

    static ColheitaConfig cfg() { return ColheitaConfig.get(); }

    /**
     * Clears the cooldowns and due reapers too, not only the live mobs.
     */
    static void limpar() {
        DO_DONO.clear();
        VIVOS.clear();
        PROXIMO.clear();
        CEIFADOR_DEVIDO.clear();
    }

    /**
     * Counts tracked mobs, which may differ from what is actually in the world.
     */
    public static int vivos() {
        return VIVOS.size();
    }

    // --- a marca ---

    /** Se o monstro tem a marca de dono do evento. */
    public static boolean doEvento(Entity e) {
        return e != null && e.getPersistentData().m_128403_(TAG_DONO);
    }

    /** Se a entidade é do evento: marcada com dono ou criatura da colheita. */
    public static boolean liberadoNoEvento(Entity e) {
        // Also true for unmarked model creatures.
        return doEvento(e) || e instanceof ColheitaCriatura;
    }

    static UUID dono(Entity e) {
        return e.getPersistentData().m_128403_(TAG_DONO)
                ? e.getPersistentData().m_128342_(TAG_DONO) : null;
    }

    /** Se duas pessoas são da mesma equipe. O sistema de grupos decide; se
     *  ele falhar, responde que não. */
    static boolean doGrupo(ServerPlayer dono, Player outro) {
        if (dono == null || outro == null) return false;
        if (dono == outro) return true;
        // LinkageError is caught too, so a missing or broken party system answers no instead of
        // failing the tick.
        try {
            return PartyManager.areInSameParty(dono, outro);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Se este monstro pode ser atingido por este jogador. Sem dono, qualquer
     *  um; com dono, só o dono e a equipe. */
    public static boolean podeBater(ServerPlayer p, Entity mob) {
        UUID donoId = dono(mob);
        if (donoId == null) return true;
        if (donoId.equals(p.m_20148_())) return true;
        // If the owner is not found online, doGrupo gets null and refuses. Teammates can then no
        // longer hit, and only the owner's own UUID passes.
        ServerPlayer dono = p.f_8924_.m_6846_().m_11259_(donoId);
        return doGrupo(dono, p);
    }

    /** Se o monstro pode atacar este jogador: a mesma regra de quem pode bater nele. */
    public static boolean podeAtacar(Entity mob, ServerPlayer alvo) {
        return podeBater(alvo, mob);
    }

    // --- o nascer ---

    /** Cuida dos monstros vivos e faz nascer novos para quem está no campo.
     *  Só roda a cada dez tiques. */
    static void tique(MinecraftServer s, boolean aberto, boolean nascem, long tick) {
        if (tick % 10 != 0) return;
        ColheitaConfig c = cfg();
        ServerLevel lv = ColheitaServico.nivel(s, ColheitaMapa.get().dimensao());
        // Some o monstro cujo dono saiu, ficou parado, se afastou ou deixou o campo.
        if (!VIVOS.isEmpty()) {
            // Copies the values first because esquecer and sumir remove entries from VIVOS inside
            // this loop. Iterating the live map would throw ConcurrentModificationException.
            for (Vivo v : List.copyOf(VIVOS.values())) {
                Entity e = lv == null ? null : lv.m_8791_(v.mob());
                if (e == null || !e.m_6084_()) {
                    esquecer(v.mob());
                    continue;
                }
                ServerPlayer dono = s.m_6846_().m_11259_(v.dono());
                // Compares squared distances. A sumirDistancia of 48 is checked against 2304.
                boolean fica = aberto && dono != null && dono.m_6084_()
                        && ColheitaServico.noCampo(dono)
                        && ColheitaServico.ocioso(dono) < c.mobs.afkSegundos
                        && e.m_20280_(dono) < c.mobs.sumirDistancia * c.mobs.sumirDistancia
                        && ColheitaServico.noCampo(e);
                if (!fica) {
                    sumir(lv, e);
                    continue;
                }
                // tique only passes on multiples of 10, so this runs on every other pass.
                if (e instanceof Mob mob && tick % 20 == 0) mirar(mob, dono);
            }
        }
        if (!aberto || !nascem || lv == null) return;
        long agora = lv.m_46467_();
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (p.m_9236_() != lv || !p.m_6084_() || p.m_5833_()) continue;
            if (!ColheitaServico.noCampo(p) || ColheitaServico.protegido(p)) continue;
            // The spawn idle cutoff never exceeds 60 seconds. With afkSegundos 300, spawning stops
            // after 60 idle seconds, but existing mobs stay until 300.
            if (ColheitaServico.ocioso(p) >= Math.min(60.0, c.mobs.afkSegundos)) continue;
            Set<UUID> meus = DO_DONO.getOrDefault(p.m_20148_(), Set.of());
            if (meus.size() >= c.mobs.maxVivos) continue;
            Long prox = PROXIMO.get(p.m_20148_());
            if (prox != null && agora < prox) continue;
            if (nascerPara(lv, p, null)) {
                // Sem monstros vivos, o próximo vem mais cedo.
                PROXIMO.put(p.m_20148_(), agora + Math.round(c.mobs.renasceSegundos * 20.0
                        * (meus.isEmpty() ? 0.4 : 1.0)));
            } else {
                PROXIMO.put(p.m_20148_(), agora + 20);
            }
        }
    }

    /** Volta a mira para o dono se o alvo sumiu ou é de fora do grupo. */
    static void mirar(Mob f, ServerPlayer dono) {
        LivingEntity alvo = f.m_5448_();
        if (alvo == null || !alvo.m_6084_()
                || (alvo instanceof ServerPlayer sp && !doGrupo(dono, sp))) {
            f.m_6710_(dono);
        }
    }

    /** Só deixa o monstro mirar no dono e no grupo dele. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alvo(LivingChangeTargetEvent e) {
        if (!ColheitaMobs.doEvento(e.getEntity())) return;
        if (e.getNewTarget() == null) return;
        // Any non-player target is refused. A null target is let through so the mob can drop its
        // target.
        if (!(e.getNewTarget() instanceof ServerPlayer p) || !podeAtacar(e.getEntity(), p)) {
            e.setCanceled(true);
        }
    }

    /** Sem nada: nem item nem experiência do jogo. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void semLoot(LivingDropsEvent e) {
        if (doEvento(e.getEntity())) e.setCanceled(true);
    }

    /**
     * Cancels vanilla experience for marked mobs, at the same priority as the drops.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void semXp(LivingExperienceDropEvent e) {
        if (doEvento(e.getEntity())) e.setCanceled(true);
    }

    // --- NASCER ---

    static FaunaEspecie especie(String id) {
        if (id == null) return null;
        // Matching ignores case and surrounding spaces. A null or unknown id gives null.
        for (FaunaEspecie e : FaunaEspecie.values()) if (e.id.equalsIgnoreCase(id.trim())) return e;
        return null;
    }

    /** Faz um monstro nascer perto do jogador. `escolhida` força o rank.
     *  Volta se deu certo. */
    public static boolean nascerPara(ServerLevel lv, ServerPlayer p, String escolhida) {
        ColheitaConfig c = cfg();
        ColheitaConfig.Mobs m = c.mobs;
        ColheitaDados.Ficha f = ColheitaDados.de(p.f_8924_).ficha(p.m_20148_());
        ColheitaMapa.Zona zona = ColheitaServico.zona(p);
        if (zona == null) return false;
        ColheitaConfig.Tier tier = c.tier(zona.tier());
        // Confere o ceifador vencido, depois elite por sorte, senão comum.
        String rank = escolhida;
        if (rank == null) {
            // The due mark is cleared only once a reaper joins the world, so a due reaper is handed
            // out a single time. A forced rank leaves the due mark waiting.
            if (CEIFADOR_DEVIDO.contains(p.m_20148_())) rank = "ceifador";
            else rank = lv.f_46441_.m_188500_() < Math.min(0.9, m.eliteChance * tier.elite())
                    ? "elite" : "normal";
        }
        // Criaturas com modelo, se ligadas na config.
        if (m.criaturas) {
            // A zone key that is present is used even when its list is empty. The "*" list applies
            // only when the zone has no key at all.
            List<String> ms = m.modelos.getOrDefault(zona.id(), m.modelos.getOrDefault("*", List.of()));
            // Só os modelos que servem de lacaio entram na roleta.
            List<String> ok = new java.util.ArrayList<>();
            for (String x : ms) if (ColheitaModelos.lacaio(x)) ok.add(x);
            // When no model qualifies, mod stays null and the rank falls through to the fauna path
            // below.
            String mod = "ceifador".equals(rank) && ColheitaModelos.lacaio(m.ceifadorModelo)
                    ? m.ceifadorModelo : ok.isEmpty() ? null : ok.get(lv.f_46441_.m_188503_(ok.size()));
            if (mod != null) {
                boolean nasceu = nascerCriatura(lv, p, zona, tier, rank, mod, f);
                if (nasceu && escolhida == null && "ceifador".equals(rank)) CEIFADOR_DEVIDO.remove(p.m_20148_());
                return nasceu;
            }
        }

        // A espécie sai da roleta que a config diz. Os ids desconhecidos e os
        // chefes ficam de fora.
        FaunaEspecie esp = "ceifador".equals(rank) ? especie(m.ceifadorEspecie) : null;
        if (esp == null) {
            List<FaunaEspecie> l = new java.util.ArrayList<>();
            for (String id : m.especies) {
                FaunaEspecie x = especie(id);
                if (x != null && !x.chefe) l.add(x);
            }
            // Nenhum nome aproveitável: usa a de sempre, nunca fica no nada.
            if (l.isEmpty()) l.add(FaunaEspecie.ESPREITADOR);
            esp = l.get(lv.f_46441_.m_188503_(l.size()));
        }
        BlockPos onde = lugar(lv, p, zona, esp.voa);
        if (onde == null) return false;

        FaunaEntity f2 = FaunaRegistro.tipo(esp).m_20615_(lv);
        if (f2 == null) return false;
        // Paleta sorteada da config.
        String paleta = m.paletas.get(lv.f_46441_.m_188503_(m.paletas.size()));
        f2.m_7678_(onde.m_123341_() + 0.5, onde.m_123342_() + (esp.voa ? 1.5 : 0.05),
                onde.m_123343_() + 0.5, lv.f_46441_.m_188501_() * 360F, 0.0F);
        f2.aplicarVariacao(FaunaVariacao.sortear(esp, paleta,
                p.m_20148_().getMostSignificantBits(), lv.f_46441_));
        f2.m_6518_(lv, lv.m_6436_(onde), MobSpawnType.EVENT, null, null);
        // Vida e dano pelo rank e pelo tier da zona, sobre o fator da espécie.
        double vida = ("elite".equals(rank) ? m.eliteVida : "ceifador".equals(rank) ? m.ceifadorVida : 1.0)
                * tier.vida();
        double dano = m.danoFator * ("elite".equals(rank) ? m.eliteDano
                : "ceifador".equals(rank) ? m.ceifadorDano : 1.0) * tier.dano();
        double hf = FaunaEntity.fatorVida(esp);
        double df = FaunaEntity.fatorDano(esp);
        int nivel = nivelJusto(p, hf);
        PlanetPower.Stats st = PlanetPower.creature(nivel, hf * vida, df * dano, "normal");
        PlanetPower.tag(f2, null, nivel, st, "", "normal");
        var pd = f2.getPersistentData();
        pd.m_128362_(TAG_DONO, p.m_20148_());
        pd.m_128359_(TAG_RANK, rank);
        pd.m_128405_(TAG_NIVEL, nivel);
        // Stores the square root with hf floored at 0.01, so the minimum is 0.1. An hf of 4 gives
        // 2. morte reads this, defaulting to 1.0 when it is absent.
        pd.m_128347_(TAG_FATOR, Math.sqrt(Math.max(0.01, hf)));
        pd.m_128405_(TAG_TIER, zona.tier());
        // O planet power não premia os monstros do evento.
        pd.m_128379_("dmz_planet_rewarded", true);
        f2.m_6593_(nome(esp, rank, nivel));
        f2.m_20340_(!"normal".equals(rank));
        f2.m_21530_();
        // O ceifador cresce pela escala da config; a elite, um pouco. Teto de 6.
        if ("ceifador".equals(rank)) {
            try {
                // The field is private, so it is reached by reflection. Any failure keeps the
                // default scale. A scale of 2 × ceifadorEscala 4 gives 8, which is capped to 6.
                Field campo = FaunaEntity.class.getDeclaredField("ESCALA");
                campo.setAccessible(true);
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Float> chave = (EntityDataAccessor<Float>) campo.get(null);
                f2.m_20088_().m_135381_(chave, Math.min(6.0f, f2.escala() * (float) m.ceifadorEscala));
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        } else if ("elite".equals(rank)) {
            try {
                Field campo = FaunaEntity.class.getDeclaredField("ESCALA");
                campo.setAccessible(true);
                @SuppressWarnings("unchecked")
                EntityDataAccessor<Float> chave = (EntityDataAccessor<Float>) campo.get(null);
                f2.m_20088_().m_135381_(chave, Math.min(6.0f, f2.escala() * 1.15f));
            } catch (ReflectiveOperationException | RuntimeException ignored) {}
        }
        // Every tag is written before the entity joins the world. On refusal this returns before
        // the maps are touched, so they never track an entity that is not in the world.
        if (!lv.m_7967_(f2)) return false;
        f2.m_6710_(p);
        VIVOS.put(f2.m_20148_(), new Vivo(f2.m_20148_(), p.m_20148_(), rank));
        DO_DONO.computeIfAbsent(p.m_20148_(), k -> new LinkedHashSet<>()).add(f2.m_20148_());
        // Encontrou o esperado: a contagem recomeça.
        if ("ceifador".equals(rank)) f.abatesDesdeCeifador = 0;
        if (escolhida == null && "ceifador".equals(rank)) CEIFADOR_DEVIDO.remove(p.m_20148_());
        // Os jogadores por perto recebem o efeito de nascer.
        ColheitaFxS2C fx = new ColheitaFxS2C(1, f2.m_20185_(),
                f2.m_20186_(), f2.m_20189_(), f2.m_19879_(), rank);
        // Sends only to players within 80 blocks, squared as 6400.
        for (ServerPlayer jogador : lv.m_6907_()) {
            if (jogador.m_20280_(f2) < 80 * 80) NetworkHandler.sendToPlayer(fx, jogador);
        }
        return true;
    }

    /** Faz nascer uma criatura com modelo para o jogador. */
    public static boolean nascerCriatura(ServerLevel lv, ServerPlayer p, ColheitaMapa.Zona zona,
                                          ColheitaConfig.Tier tier, String rank, String modelo,
                                          ColheitaDados.Ficha f) {
        ColheitaConfig.Mobs m = cfg().mobs;
        BlockPos onde = lugar(lv, p, zona, false);
        if (onde == null) return false;
        ColheitaCriatura bicho = ColheitaCriaturas.CRIATURA.get().m_20615_(lv);
        if (bicho == null) return false;
        // Model creatures cap the reaper scale at 3, not 6.
        float esc = "ceifador".equals(rank) ? (float) Math.min(3.0, m.ceifadorEscala)
                : "elite".equals(rank) ? 1.15f : 1.0f;
        bicho.configurar(modelo, esc);
        bicho.m_7678_(onde.m_123341_() + 0.5, onde.m_123342_() + 0.05, onde.m_123343_() + 0.5,
                lv.f_46441_.m_188501_() * 360F, 0);
        com.dragonminez.champions.colheita.criatura.ColheitaModelos.Def definicao = bicho.def();
        // A mesma conta de vida e dano da fauna, em cima da ficha do modelo.
        double vida = ("elite".equals(rank) ? m.eliteVida : "ceifador".equals(rank) ? m.ceifadorVida : 1.0) * tier.vida();
        double dano = m.danoFator * ("elite".equals(rank) ? m.eliteDano : "ceifador".equals(rank) ? m.ceifadorDano : 1.0) * tier.dano();
        double hf = definicao.vida();
        double df = definicao.dano();
        int nivel = nivelJusto(p, hf);
        PlanetPower.Stats st = PlanetPower.creature(nivel, hf * vida, df * dano, "normal");
        PlanetPower.tag(bicho, null, nivel, st, "", "normal");
        var pd = bicho.getPersistentData();
        pd.m_128362_(TAG_DONO, p.m_20148_());
        pd.m_128359_(TAG_RANK, rank);
        pd.m_128405_(TAG_NIVEL, nivel);
        pd.m_128347_(TAG_FATOR, Math.sqrt(Math.max(0.01, hf)));
        pd.m_128405_(TAG_TIER, zona.tier());
        pd.m_128379_("dmz_planet_rewarded", true); // o planet power não premia este
        bicho.m_6593_(nome(modelo, rank, nivel));
        bicho.m_20340_(!"normal".equals(rank));
        bicho.virarLacaio();
        if (!lv.m_7967_(bicho)) return false;
        bicho.m_6710_(p);
        VIVOS.put(bicho.m_20148_(), new Vivo(bicho.m_20148_(), p.m_20148_(), rank));
        DO_DONO.computeIfAbsent(p.m_20148_(), k -> new LinkedHashSet<>()).add(bicho.m_20148_());
        if ("ceifador".equals(rank)) f.abatesDesdeCeifador = 0;
        ColheitaFxS2C fx = new ColheitaFxS2C(1, bicho.m_20185_(),
                bicho.m_20186_(), bicho.m_20189_(), bicho.m_19879_(), rank);
        for (ServerPlayer jogador : lv.m_6907_()) {
            if (jogador.m_20280_(bicho) < 80 * 80) NetworkHandler.sendToPlayer(fx, jogador);
        }
        return true;
    }

    static Component nome(String modelo, String rank, int nivel) {
        Component base = Component.m_237115_("colheita.mob." + modelo);
        String chave = "elite".equals(rank) ? "colheita.mob.elite"
                : "ceifador".equals(rank) ? "colheita.mob.ceifador" : "colheita.mob.normal";
        MutableComponent n = Component.m_237110_(chave, base, nivel);
        return "elite".equals(rank) ? n.m_130940_(ChatFormatting.GOLD)
                : "ceifador".equals(rank) ? n.m_130940_(ChatFormatting.LIGHT_PURPLE) : n;
    }

    /** Nome com rank e nível para a fauna. */
    static Component nome(FaunaEspecie esp, String rank, int nivel) {
        Component base = Component.m_237115_("colheita.mob." + esp.id);
        String chave = "elite".equals(rank) ? "colheita.mob.elite"
                : "ceifador".equals(rank) ? "colheita.mob.ceifador" : "colheita.mob.normal";
        MutableComponent n = Component.m_237110_(chave, base, nivel);
        return "elite".equals(rank) ? n.m_130940_(net.minecraft.ChatFormatting.GOLD)
                : "ceifador".equals(rank) ? n.m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE) : n;
    }

    /** Nível do monstro a partir do golpe mais forte do jogador e do número de
     *  golpes alvo da config. */
    public static int nivelJusto(ServerPlayer p, double fatorVida) {
        // A conta corre em espaço de log.
        PlanetPowerConfig pc = PlanetPower.config();
        // O melhor golpe mede o que o jogador entra batendo.
        java.math.BigDecimal golpe = PercentHpGuard.strongestHit(p);
        // Both logs take values of at least 1, so neither goes negative.
        double lnG = PercentHpGuard.ln(golpe.max(java.math.BigDecimal.ONE));
        double lnBase = PercentHpGuard.ln(PlanetPower.decimal(pc.basePower,
                java.math.BigDecimal.valueOf(1_000L)).max(java.math.BigDecimal.ONE));
        return com.dragonminez.champions.colheita.comum.ColheitaCalc.nivelJusto(lnG,
                cfg().mobs.golpesAlvo, lnBase, pc.growth, pc.healthFactor, fatorVida, pc.maxLevel);
    }

    /** TP de um abate de espreitador no nível justo, com o fator de ganhos da
     *  config. Nunca menos de um. */
    public static java.math.BigInteger tpPorAbate(ServerPlayer p) {
        double hf = FaunaEntity.fatorVida(FaunaEspecie.ESPREITADOR);
        int nivel = nivelJusto(p, hf);
        java.math.BigInteger tp = PlanetPower.tp(nivel, Math.sqrt(hf));
        // Truncates toward zero and then floors at 1. A TP of 7 × 0.5 gives 3, and 1 × 0.3 gives
        // 1.
        return new java.math.BigDecimal(tp)
                .multiply(java.math.BigDecimal.valueOf(cfg().ganhos.tpFator))
                .toBigInteger().max(java.math.BigInteger.ONE);
    }

    /** Um lugar em pé entre a distância mínima e a máxima do dono. */
    static BlockPos lugar(ServerLevel lv, ServerPlayer p, ColheitaMapa.Zona zona,
                           boolean voa) {
        ColheitaConfig c = cfg();
        double dmin = c.mobs.distanciaMin;
        double dmax = c.mobs.distanciaMax;
        // Prefere um spawn point do mapa que caia entre as distâncias.
        List<ColheitaMapa.Spawn> pontos = new java.util.ArrayList<>();
        for (ColheitaMapa.Spawn sp : ColheitaMapa.get().spawns()) {
            // A spawn point with an empty zone serves every zone.
            if (!sp.zona().isEmpty() && !sp.zona().equals(zona.id())) continue;
            double d2 = p.m_20275_(sp.x(), sp.y(), sp.z());
            // Margem para além do intervalo nos pontos do mapa.
            if (d2 < dmin * dmin * 0.5 || d2 > dmax * dmax * 1.6) continue;
            pontos.add(sp);
        }
        // Draws are with replacement, so the same point may be tried more than once in the six
        // attempts.
        for (int t = 0; t < 6 && !pontos.isEmpty(); t++) {
            ColheitaMapa.Spawn sp = pontos.get(lv.f_46441_.m_188503_(pontos.size()));
            BlockPos pe = BlockPos.m_274561_(sp.x(), sp.y(), sp.z());
            if (livre(lv, pe)) return voa ? pe.m_6630_(2 + lv.f_46441_.m_188503_(3)) : pe;
        }
        // Nada pronto: sorteia em volta até achar chão dentro da zona.
        for (int t = 0; t < 14; t++) {
            double angulo = lv.f_46441_.m_188500_() * Math.PI * 2;
            double raio = dmin + lv.f_46441_.m_188500_() * (dmax - dmin);
            double x = p.m_20185_() + Math.cos(angulo) * raio;
            double z = p.m_20189_() + Math.sin(angulo) * raio;
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // Shifting by 4 gives the 16-block column coordinate, and it also rounds correctly for
            // negatives. Columns whose chunk is not present are skipped.
            if (!lv.m_7232_(bx >> 4, bz >> 4)) continue;
            int y0 = (int) Math.floor(p.m_20186_());
            // Scans from 10 above to 12 below the owner's feet. The first solid floor settles this
            // column: if the space over it is blocked or outside the zone, the column is dropped
            // rather than searched lower.
            for (int y = y0 + 10; y >= y0 - 12; y--) {
                BlockPos chao = new BlockPos(bx, y - 1, bz);
                BlockPos pe = new BlockPos(bx, y, bz);
                if (lv.m_8055_(chao).m_60795_() || !lv.m_8055_(chao).m_60804_(lv, chao)) continue;
                if (!livre(lv, pe) || !zona.contem(x, y, z)) break;
                // The zone must also contain the point three blocks up, matching the three air
                // blocks livre requires.
                if (!zona.contem(x, y + 3, z)) break;
                return voa ? pe.m_6630_(2 + lv.f_46441_.m_188503_(4)) : pe;
            }
        }
        return null;
    }

    /**
     * Three blocks of air, from pe up to pe+2.
     */
    static boolean livre(ServerLevel lv, BlockPos pe) {
        return lv.m_8055_(pe).m_60795_() && lv.m_8055_(pe.m_7494_()).m_60795_()
                && lv.m_8055_(pe.m_6630_(2)).m_60795_();
    }

    // --- CUIDADO: esquecer, sumir, dispensar ---

    static void esquecer(UUID mob) {
        // Does nothing on unknown ids. An emptied set is removed so DO_DONO only lists owners with
        // living mobs.
        Vivo v = VIVOS.remove(mob);
        if (v == null) return;
        Set<UUID> s = DO_DONO.get(v.dono());
        if (s != null) {
            s.remove(mob);
            if (s.isEmpty()) DO_DONO.remove(v.dono());
        }
    }

    static void sumir(ServerLevel lv, Entity e) {
        esquecer(e.m_20148_());
        if (lv != null) {
            lv.m_8767_(ParticleTypes.f_123745_, e.m_20185_(),
                    e.m_20186_() + e.m_20206_() * 0.5, e.m_20189_(), 14, 0.3D, 0.5D, 0.3D, 0.02D);
        }
        e.m_146870_();
    }

    /** Tira todos os monstros de um jogador do mundo. Com `fumaca` somem com
     *  partículas; senão somem em silêncio. */
    static void dispensar(UUID dono, boolean fumaca) {
        Set<UUID> s = DO_DONO.remove(dono);
        MinecraftServer srv = ColheitaServico.servidor();
        if (s == null || srv == null) return;
        ServerLevel lv = ColheitaServico.nivel(srv, ColheitaMapa.get().dimensao());
        for (UUID m : s) {
            VIVOS.remove(m);
            Entity e = lv == null ? null : lv.m_8791_(m);
            if (e == null) continue;
            // sumir calls esquecer again, which finds nothing and returns.
            if (fumaca) sumir(lv, e);
            else e.m_146870_();
        }
        // Três segundos antes do próximo nascer.
        PROXIMO.put(dono, (lv == null ? 0 : lv.m_46467_()) + 60);
    }

    /** Jogador saiu. Os monstros dele somem sem avisar nem premiar. */
    static void donoSaiu(UUID u) {
        dispensar(u, false);
        // Must come after dispensar, which stores a cooldown that this then discards.
        PROXIMO.remove(u);
        CEIFADOR_DEVIDO.remove(u);
    }

    /** Tira todos os monstros do evento do campo. Volta quantos eram.
     *  Sem fumaça, sem prêmio e sem contar para ninguém. */
    public static int limparTodos(MinecraftServer s) {
        ServerLevel lv = ColheitaServico.nivel(s, ColheitaMapa.get().dimensao());
        int n = 0;
        // Varre o mundo de verdade, não só o que lembra: um monstro que se
        // perdeu dos registros também some. Só mexe no que o evento marcou.
        if (lv != null) {
            List<Entity> alvo = new java.util.ArrayList<>();
            // Entities are collected first and discarded in a second pass, so the world's entity
            // list is not changed while iterating.
            for (Entity e : lv.m_8583_()) {
                if (e != null && ColheitaMobs.doEvento(e)) alvo.add(e);
            }
            for (Entity e : alvo) {
                if (e.m_213877_()) continue;
                e.m_146870_();
                n++;
            }
        }
        // Also clears cooldowns and due reapers for every player.
        limpar();
        return n;
    }

    // --- BAIXA: o prêmio ---

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morte(LivingDeathEvent e) {
        LivingEntity v = e.getEntity();
        // Runs at LOW priority, so higher-priority listeners can cancel the death first. The
        // client side is ignored.
        if (v.m_9236_().m_5776_() || !ColheitaMobs.doEvento(v) || e.isCanceled()) return;
        var pd = v.getPersistentData();
        // TAG_PAGO is set before every later early return, so a death that pays nothing is still
        // marked as handled.
        if (pd.m_128471_(TAG_PAGO)) return;       // nunca rodar duas vezes
        pd.m_128379_(TAG_PAGO, true);
        UUID donoId = dono(v);
        String rank = pd.m_128461_(TAG_RANK);
        // The mob leaves the tracking maps before the reward checks, so even an unpaid death frees
        // its slot in maxVivos.
        esquecer(v.m_20148_());
        MinecraftServer s = v.m_20194_();
        // A closed event pays nothing, but the mob is already forgotten and marked paid.
        if (s == null || donoId == null || !ColheitaServico.aberto()) return;
        ServerPlayer dono = s.m_6846_().m_11259_(donoId);
        if (dono == null) return;            // o prêmio não tem a quem ir
        double parte = parteDoGrupo(v, dono);
        // A low share also leaves the reaper counter untouched.
        if (parte < cfg().antiBot.danoMinimo) {
            // Participação insuficiente não conta o abate.
            ColheitaConfig.LOG.debug("[Colheita] kill of {} not counted: group share {}",
                    dono.m_36316_().getName(), parte);
            return;
        }
        BigDecimal vidaMax = vidaMaxima(v);
        int nivel = pd.m_128451_(TAG_NIVEL);
        double fator = pd.m_128441_(TAG_FATOR)
                ? pd.m_128459_(TAG_FATOR) : 1.0;
        com.dragonminez.champions.colheita.servidor.ColheitaPremios.abate(dono, v,
                rank, nivel, fator, vidaMax, Math.max(1, pd.m_128451_(TAG_TIER)));
        // A cada tantos abates comuns, o próximo a nascer é um ceifador.
        ColheitaDados.Ficha f = ColheitaDados.de(s).ficha(donoId);
        // Reaper kills never advance the counter, and ceifadorACada 0 turns the rule off. The
        // counter is not reset here but only when a reaper actually spawns, so with 25 it stays at
        // 25 or more until then. CEIFADOR_DEVIDO is a set, so extra kills do not queue several
        // reapers.
        if (!"ceifador".equals(rank) && cfg().mobs.ceifadorACada > 0) {
            f.abatesDesdeCeifador++;
            if (f.abatesDesdeCeifador >= cfg().mobs.ceifadorACada) CEIFADOR_DEVIDO.add(donoId);
        }
    }

    /** Parte da vida máxima que o dono e o grupo dele tiraram do monstro,
     *  no máximo 1. Sem registro de luta, conta tudo. */
    static double parteDoGrupo(LivingEntity mob, ServerPlayer dono) {
        if (!com.dragonminez.champions.planet.PlanetFightLedger.known(mob.m_20148_())) return 1D;
        BigDecimal max = vidaMaxima(mob);
        if (max.signum() <= 0) return 1D;
        // Soma do grupo: várias contribuições que individualmente não
        // alcançariam o corte podem alcançá-lo juntas.
        BigDecimal soma = com.dragonminez.champions.planet.PlanetFightLedger
                .dealt(mob.m_20148_(), dono.m_20148_());
        for (ServerPlayer o : dono.f_8924_.m_6846_().m_11314_()) {
            if (o == dono || !ColheitaMobs.doGrupo(dono, o)) continue;
            soma = soma.add(com.dragonminez.champions.planet.PlanetFightLedger
                    .dealt(mob.m_20148_(), o.m_20148_()));
        }
        // Six decimals, HALF_EVEN, capped at 1. For example, 300 from the owner plus 150 from a
        // teammate against 1000 max gives 0.45.
        return soma.divide(max, 6, RoundingMode.HALF_EVEN)
                .min(BigDecimal.ONE).doubleValue();
    }

    static BigDecimal vidaMaxima(LivingEntity v) {
        try {
            if (com.dragonminez.common.numeric.ChampionsExactHealthService.isExact(v)) {
                return com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(v);
            }
        } catch (RuntimeException ignored) {}
        float m = v.m_21233_();
        // A non-finite or non-positive value falls back to 1, so the division above never hits
        // zero.
        return Float.isFinite(m) && m > 0f ? BigDecimal.valueOf(m) : BigDecimal.ONE;
    }
}

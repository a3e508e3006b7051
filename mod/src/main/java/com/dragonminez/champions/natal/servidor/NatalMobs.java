package com.dragonminez.champions.natal.servidor;

import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaEspecie;
import com.dragonminez.champions.fauna.FaunaRegistro;
import com.dragonminez.champions.fauna.FaunaVariacao;
import com.dragonminez.champions.natal.comum.NatalConfig;
import com.dragonminez.champions.natal.comum.NatalMarcadores;
import com.dragonminez.champions.natal.comum.NatalMotor;
import com.dragonminez.champions.natal.rede.NatalRede;
import com.dragonminez.champions.planet.PlanetFightLedger;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;

import java.security.SecureRandom;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Caçada do Natal, lado do servidor: faz nascer mobs junto de cada caçador, mantém a mira deles no
 * dono, some com os que perderam o dono e paga o abate.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NatalMobs {
    /** Tag com o carimbo do boot em que o mob nasceu. */
    static final String TAG_BOOT = "dmz_natal_boot";

    private NatalMobs() {}

    /**
     * Carimbo deste boot — mob da caçada que entra no mundo sem ele (sobra de outra vida do
     * servidor) é cancelado.
     */
    static final long BOOT = new SecureRandom().nextLong() | 1L;

    /** Tags no mob da caçada: dono (UUID), rank e zona de origem. */
    public static final String TAG_DONO = "dmz_natal_dono";
    public static final String TAG_RANK = "dmz_natal_rank";
    public static final String TAG_ZONA = "dmz_natal_zona";
    /** Pagamento já entregue — não há segunda morte. */
    public static final String TAG_PAGO = "dmz_natal_pago";

    /** Um mob da caçada vivo (espelho em memória). */
    record Vivo(UUID mob, UUID dono, String rank) {}

    /** Mobs por dono, mobs vivos e o próximo nascimento por dono. */
    static final Map<UUID, Set<UUID>> DO_DONO = new HashMap<>();
    static final Map<UUID, Vivo> VIVOS = new HashMap<>();
    static final Map<UUID, Long> PROXIMO = new HashMap<>();
    /**
     * Only used as volta % 4 in tique. After overflow it goes negative, and multiples of four
     * still give 0, so retargeting keeps its every-fourth-tick rhythm.
     */
    static int volta = 0;

    /**
     * Clears only the in-memory mirror; entities in the world stay.
     */
    static void limpar() {
        DO_DONO.clear();
        VIVOS.clear();
        PROXIMO.clear();
        NatalSomMobs.ESCUTA.limpar();
    }

    /** Quantos mobs da caçada estão vivos agora. */
    public static int vivos() {
        return VIVOS.size();
    }

    /** A entidade é caça do Natal? */
    public static boolean doNatal(Entity entidade) {
        return entidade != null && entidade.getPersistentData().m_128403_(TAG_DONO);
    }

    /** Dono da caçada, ou null. */
    static UUID dono(Entity entidade) {
        // Unlike doNatal, this does not accept null.
        return entidade.getPersistentData().m_128403_(TAG_DONO)
            ? entidade.getPersistentData().m_128342_(TAG_DONO) : null;
    }

    /** Os dois são o mesmo jogador ou do mesmo grupo? */
    static boolean doGrupo(ServerPlayer um, Player outro) {
        if (um == null || outro == null) return false;
        if (um == outro) return true;
        try {
            // A failing party lookup counts as "not grouped", which only narrows who may hit.
            return PartyManager.areInSameParty(um, outro);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** O jogador pode bater nesta caçada? (dono e grupo do dono; terceiro não.) */
    static boolean podeBater(ServerPlayer jog, Entity entidade) {
        UUID dono = dono(entidade);
        // A mob without an owner tag is open to anyone. The owner match needs no lookup.
        if (dono == null || dono.equals(jog.m_20148_())) return true;
        // If the owner is offline, doGrupo gets null and returns false, so only the owner may hit.
        return doGrupo(jog.f_8924_.m_6846_().m_11259_(dono), jog);
    }

    /** Tipo de jogador que pode caçar. */
    static boolean jogavel(String grade) {
        return "verde".equals(grade) || "ambar".equals(grade) || "vermelha".equals(grade);
    }

    // ---------------- motor ----------------

    /** Tique: varre os vivos, some com os que não têm mais dono em jogo e faz nascer junto de cada caçador. */
    static void tique(MinecraftServer srv, NatalMotor motor, long agora, boolean eixo) {
        volta++;
        NatalConfig.Mobs mb = motor.cfg().pve.mobs;
        ServerLevel mundo = NatalServico.nivel(srv, motor.cfg().mapa.dimensao);

        // 1) varre os vivos: esquece quem sumiu, some com quem perdeu o dono.
        if (!VIVOS.isEmpty()) {
            // Iterates a copy because esquecer and sumir remove from VIVOS inside the loop.
            for (Vivo v : List.copyOf(VIVOS.values())) {
                Entity ent = mundo == null ? null : mundo.m_8791_(v.mob());
                // A mob that can't be found is only forgotten, not discarded. It may come back
                // with a chunk, and entrou then checks its stamp.
                if (ent == null || !ent.m_6084_()) {
                    esquecer(v.mob());
                    continue;
                }
                // dono jogável, online, ativo e por perto? senão some.
                ServerPlayer jog = srv.m_6846_().m_11259_(v.dono());
                NatalServico.Jog js = jog == null ? null : NatalServico.JOG.get(jog.m_20148_());
                boolean jogavel = eixo && motor.cfg().sistemas.pve && jog != null && jog.m_6084_()
                    && js != null && jogavel(js.tipo)
                    && agora - js.movimento < motor.cfg().pvp.antiAbuso.afkSegundos * 1000L
                    && ent.m_20280_(jog) < mb.sumirDistancia * mb.sumirDistancia;
                if (!jogavel) {
                    sumir(mundo, ent);
                    continue;
                }
                // retoma a mira a cada quatro voltas.
                if (volta % 4 == 0 && ent instanceof Mob mob) mirar(mob, jog);
            }
        }
        // The sweep above runs even when eixo or pve is off. Turning either off clears every hunt
        // mob on the next tick, while spawning needs all three conditions.
        if (!eixo || !motor.cfg().sistemas.pve || mundo == null) return;

        // 2) nasce pra cada caçador: limite próprio e cadência individual.
        for (ServerPlayer jog : srv.m_6846_().m_11314_()) {
            if (jog.m_9236_() != mundo || !jog.m_6084_() || jog.m_5833_()) continue;
            NatalServico.Jog js = NatalServico.JOG.get(jog.m_20148_());
            if (js == null || !jogavel(js.tipo) || NatalServico.protegido(jog)) continue;
            if (agora - js.movimento >= Math.min(60, motor.cfg().pvp.antiAbuso.afkSegundos) * 1000L) continue;
            Set<UUID> meus = DO_DONO.getOrDefault(jog.m_20148_(), Set.of());
            if (meus.size() >= mb.maxVivos) continue;
            Long prox = PROXIMO.get(jog.m_20148_());
            if (prox != null && agora < prox) continue;
            NatalMarcadores.Zona zona = NatalServico.zona(jog);
            // The 0.4 factor reads meus before the new mob is added. With no mobs, meus is the
            // empty default, not the set nascer fills. With mobs, it is the same set and already
            // holds the new one, so it is never empty. Example: renasceSegundos 10 gives 4000 ms
            // after a first mob, 10000 ms otherwise, and 1000 ms when no zone or no spot was
            // found.
            boolean nasceu = zona != null && nascer(mundo, jog, zona, motor);
            // sem mobs, o próximo vem mais cedo; quem não achou lugar tenta de novo em 1s.
            PROXIMO.put(jog.m_20148_(), agora
                + (nasceu ? Math.round(mb.renasceSegundos * 1000.0 * (meus.isEmpty() ? 0.4 : 1.0)) : 1000L));
        }
    }

    /** Manda o mob bater no dono, salvo se já mira em alguém vivo do grupo dele. */
    static void mirar(Mob mob, ServerPlayer jog) {
        LivingEntity alvo = mob.m_5448_();
        if (alvo != null && alvo.m_6084_()
            && (!(alvo instanceof ServerPlayer ap) || doGrupo(jog, ap))) return;
        mob.m_6710_(jog);
    }

    /** Faz nascer um mob junto do caçador. */
    static boolean nascer(ServerLevel mundo, ServerPlayer jog, NatalMarcadores.Zona zona, NatalMotor motor) {
        NatalConfig.Pve pve = motor.cfg().pve;
        NatalConfig.Mobs mb = pve.mobs;
        // rank: mini-chefe quando devido, senão elite por sorteio.
        String rank = motor.miniChefeDevido(jog.m_20149_()) ? "mini"
            : mundo.f_46441_.m_188500_() < pve.eliteChance ? "elite" : "normal";
        // The tier key is the zone tier as a string, and a missing key means 1.0. Example: an
        // elite with eliteVida 2.0 in a tier worth 1.5 gets 3.0.
        double fatorVida = ("elite".equals(rank) ? mb.eliteVida : "mini".equals(rank) ? mb.miniChefeVida : 1.0)
            * mb.vidaPorTier.getOrDefault(Integer.toString(zona.tier()), 1.0);
        // Tier scales health only; danoFator applies to every rank.
        double fatorDano = mb.danoFator * ("elite".equals(rank) ? mb.eliteDano : "mini".equals(rank) ? mb.miniChefeDano : 1.0);
        // The spot is found before any entity exists, so a failure creates nothing.
        BlockPos chao = lugar(mundo, jog, zona, mb);
        if (chao == null) return false;
        // com lista de criaturas pra zona, nasce uma criatura do catálogo; vazia, cai na fauna.
        List<String> pool = com.dragonminez.champions.natal.criaturas.NatalCriaturasEscolha
            .lista(mb, zona.id(), zona.tipo().id(), rank, mundo.f_46441_.m_188500_());
        String chaveNome;
        LivingEntity entidade;
        double vidaF;
        double danoF;
        if (!pool.isEmpty()) {
            com.dragonminez.champions.colheita.criatura.ColheitaCriatura c =
                com.dragonminez.champions.colheita.criatura.ColheitaCriaturas.CRIATURA.get().m_20615_(mundo);
            if (c == null) return false;
            String id = pool.get(mundo.f_46441_.m_188503_(pool.size()));
            // The mini-boss scale never goes above 3.0.
            c.configurar(id, "mini".equals(rank) ? (float) Math.min(3.0, mb.miniChefeEscala)
                : "elite".equals(rank) ? 1.15F : 1.0F);
            c.m_7678_(chao.m_123341_() + 0.5, chao.m_123342_() + 0.05, chao.m_123343_() + 0.5,
                mundo.f_46441_.m_188501_() * 360.0F, 0.0F);
            vidaF = c.def().vida();
            danoF = c.def().dano();
            c.virarLacaio();
            entidade = c;
            chaveNome = "natal.mob." + id;
        } else {
            // fauna: espécies configuradas, sem chefes.
            List<FaunaEspecie> pergaminhos = new ArrayList<>();
            // A species listed twice is added twice and drawn twice as often.
            for (String esp : mb.especies)
                for (FaunaEspecie e : FaunaEspecie.values())
                    if (e.id.equalsIgnoreCase(esp.trim()) && !e.chefe) pergaminhos.add(e);
            // Falls back when no listed species matches or all matches are chefe.
            if (pergaminhos.isEmpty()) pergaminhos.add(FaunaEspecie.ESPREITADOR);
            FaunaEspecie especie = pergaminhos.get(mundo.f_46441_.m_188503_(pergaminhos.size()));
            FaunaEntity fab = FaunaRegistro.tipo(especie).m_20615_(mundo);
            if (fab == null) return false;
            String paleta = mb.paletas.isEmpty() ? "gelo"
                : mb.paletas.get(mundo.f_46441_.m_188503_(mb.paletas.size()));
            // Flyers start 1.5 above the floor; others start just above it.
            fab.m_7678_(chao.m_123341_() + 0.5, chao.m_123342_() + (especie.voa ? 1.5 : 0.05),
                chao.m_123343_() + 0.5, mundo.f_46441_.m_188501_() * 360.0F, 0.0F);
            fab.aplicarVariacao(FaunaVariacao.sortear(especie, paleta,
                jog.m_20148_().getMostSignificantBits(), mundo.f_46441_));
            fab.m_6518_(mundo, mundo.m_6436_(chao), MobSpawnType.EVENT, null, null);
            // a fauna da caçada usa a voz do Natal.
            fab.voz(com.dragonminez.champions.natal.servidor.NatalSomMobs.VOZ);
            vidaF = com.dragonminez.champions.fauna.FaunaEntity.fatorVida(especie);
            danoF = com.dragonminez.champions.fauna.FaunaEntity.fatorDano(especie);
            entidade = fab;
            chaveNome = "colheita.mob." + especie.id;
        }
        // nível calculado a partir do jogador, não da zona.
        int nivel = nivelJusto(jog, vidaF, mb.golpesAlvo);
        com.dragonminez.champions.planet.PlanetPower.tag(entidade, null, nivel,
            com.dragonminez.champions.planet.PlanetPower.creature(nivel, vidaF * fatorVida, danoF * fatorDano, "normal"), "", "normal");
        // tags da caçada: dono, rank, zona, recompensa planetária já dada e carimbo do boot.
        CompoundTag dados = entidade.getPersistentData();
        dados.m_128362_(TAG_DONO, jog.m_20148_());
        dados.m_128359_(TAG_RANK, rank);
        dados.m_128359_(TAG_ZONA, zona.tipo().id());
        dados.m_128379_("dmz_planet_rewarded", true); // o abate é pago só pela caçada
        // Without this stamp, entrou would cancel the mob.
        dados.m_128356_(TAG_BOOT, BOOT);
        // nome com nível: elite em dourado, mini-chefe em ciano.
        Component base = Component.m_264568_(chaveNome, chaveNome.substring(chaveNome.lastIndexOf('.') + 1));
        MutableComponent nome = NatalTexto.t("elite".equals(rank) ? "natal.mob.elite"
            : "mini".equals(rank) ? "natal.mob.mini" : "natal.mob.normal", base, nivel);
        entidade.m_6593_("normal".equals(rank) ? nome
            : nome.m_130940_("mini".equals(rank) ? ChatFormatting.AQUA : ChatFormatting.GOLD));
        entidade.m_20340_(!"normal".equals(rank));
        // o mob não é descartado por distância; o tique cuida do sumiço.
        if (entidade instanceof Mob dellaMob) dellaMob.m_21530_();
        // Nothing is registered when the world refuses the entity, and tique retries in 1 s.
        if (!mundo.m_7967_(entidade)) return false;
        if (entidade instanceof Mob mob) mob.m_6710_(jog);
        // Registered only after the world accepted the entity, so VIVOS holds only added mobs.
        VIVOS.put(entidade.m_20148_(), new Vivo(entidade.m_20148_(), jog.m_20148_(), rank));
        DO_DONO.computeIfAbsent(jog.m_20148_(), k -> new LinkedHashSet<>()).add(entidade.m_20148_());
        mundo.m_8767_(ParticleTypes.f_175821_, entidade.m_20185_(), entidade.m_20186_() + 0.8,
            entidade.m_20189_(), 16, 0.4, 0.6, 0.4, 0.02);
        return true;
    }

    /** Nível justo pro jogador, a partir do golpe mais forte dele e do poder base do planeta. */
    static int nivelJusto(ServerPlayer jog, double vidaF, double golpesAlvo) {
        com.dragonminez.champions.planet.PlanetPowerConfig fab = com.dragonminez.champions.planet.PlanetPower.config();
        java.math.BigDecimal potencia = com.dragonminez.champions.combat.PercentHpGuard.strongestHit(jog).max(java.math.BigDecimal.ONE);
        double poderJogador = com.dragonminez.champions.combat.PercentHpGuard.ln(potencia);
        double poderBase = com.dragonminez.champions.combat.PercentHpGuard.ln(
            com.dragonminez.champions.planet.PlanetPower.decimal(fab.basePower, java.math.BigDecimal.valueOf(1000)).max(java.math.BigDecimal.ONE));
        return com.dragonminez.champions.colheita.comum.ColheitaCalc.nivelJusto(poderJogador, golpesAlvo, poderBase,
            fab.growth, fab.healthFactor, vidaF, fab.maxLevel);
    }

    /** Ponto de nascimento: ponto do mapa da zona, ou anel em volta do jogador com chão sólido e espaço livre. */
    static BlockPos lugar(ServerLevel mundo, ServerPlayer jog, NatalMarcadores.Zona zona, NatalConfig.Mobs mb) {
        double minDist = mb.distanciaMin;
        double maxDist = mb.distanciaMax;
        List<NatalMarcadores.Spawn> bons = new ArrayList<>();
        for (NatalMarcadores.Spawn sp : NatalServico.mapa().spawns()) {
            // A map spawn point with an empty zone id serves every zone.
            if (!sp.zona().isEmpty() && !sp.zona().equals(zona.id())) continue;
            double dist = jog.m_20275_(sp.x(), sp.y(), sp.z());
            // Both sides are squared, so the window is looser than the ring: the radius goes from
            // about 0.71×min to 1.26×max. Example: min 8 and max 20 accept roughly 5.7 to 25.3
            // blocks.
            if (dist >= minDist * minDist * 0.5 && dist <= maxDist * maxDist * 1.6) bons.add(sp);
        }
        // Up to six draws with repetition, so one point may be tried twice and another never.
        for (int i = 0; i < 6 && !bons.isEmpty(); i++) {
            NatalMarcadores.Spawn sp = bons.get(mundo.f_46441_.m_188503_(bons.size()));
            BlockPos p = BlockPos.m_274561_(sp.x(), sp.y(), sp.z());
            if (livre(mundo, p)) return p;
        }
        // sem ponto do mapa: anel em volta do jogador.
        for (int i = 0; i < 14; i++) {
            double ang = mundo.f_46441_.m_188500_() * Math.PI * 2.0;
            // The radius is uniform in length, not area, so spots bunch toward the inner edge.
            double raio = minDist + mundo.f_46441_.m_188500_() * (maxDist - minDist);
            double x = jog.m_20185_() + Math.cos(ang) * raio;
            double z = jog.m_20189_() + Math.sin(ang) * raio;
            // só em chunk carregado.
            if (!mundo.m_7232_((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4)) continue;
            int altJ = (int) Math.floor(jog.m_20186_());
            // Scans from 10 above the feet down to 12 below. The first solid floor decides the
            // spot.
            for (int y = altJ + 10; y >= altJ - 12; y--) {
                BlockPos chao = new BlockPos((int) Math.floor(x), y - 1, (int) Math.floor(z));
                BlockPos em = new BlockPos((int) Math.floor(x), y, (int) Math.floor(z));
                if (!mundo.m_8055_(chao).m_60795_() && mundo.m_8055_(chao).m_60804_(mundo, chao)) {
                    // primeiro chão sólido: serve só com espaço livre e dentro da zona.
                    if (!livre(mundo, em) || !zona.contem(x, y + 0.1, z)) break;
                    return em;
                }
            }
        }
        return null;
    }

    /**
     * The spot and the two positions above it must all pass.
     */
    static boolean livre(ServerLevel mundo, BlockPos base) {
        return mundo.m_8055_(base).m_60795_()
            && mundo.m_8055_(base.m_7494_()).m_60795_()
            && mundo.m_8055_(base.m_6630_(2)).m_60795_();
    }

    /** Esquece um mob (sumiu, morreu, foi dispensado). */
    static void esquecer(UUID mob) {
        // Unknown ids do nothing. An owner set is removed once empty, so DO_DONO never keeps empty
        // sets.
        Vivo v = VIVOS.remove(mob);
        if (v == null) return;
        Set<UUID> meus = DO_DONO.get(v.dono());
        if (meus != null) {
            meus.remove(mob);
            if (meus.isEmpty()) DO_DONO.remove(v.dono());
        }
    }

    /** Some com a entidade sem morte — libera o slot. */
    static void sumir(ServerLevel mundo, Entity ent) {
        // Forgets first, so the slot is freed even when mundo is null.
        esquecer(ent.m_20148_());
        if (mundo != null) {
            mundo.m_8767_(ParticleTypes.f_175821_, ent.m_20185_(), ent.m_20186_() + ent.m_20206_() * 0.5,
                ent.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
        }
        ent.m_146870_();
    }

    /** Dispensa todos os mobs de um dono. */
    static void dispensar(UUID dono) {
        // The set leaves DO_DONO and each id leaves VIVOS before sumir runs. This way the esquecer
        // call inside sumir finds nothing and never changes meus while it is being iterated.
        Set<UUID> meus = DO_DONO.remove(dono);
        MinecraftServer srv = NatalServico.servidor();
        // No set means no cooldown is written.
        if (meus == null || srv == null) return;
        ServerLevel mundo = NatalServico.nivel(srv, NatalServico.cfg().mapa.dimensao);
        for (UUID mobId : meus) {
            VIVOS.remove(mobId);
            Entity ent = mundo == null ? null : mundo.m_8791_(mobId);
            if (ent != null) sumir(mundo, ent);
        }
        // curto repouso antes de voltar a nascer.
        PROXIMO.put(dono, NatalServico.agora() + 3000L);
    }

    /** Dono saiu: dispensa os mobs e esquece a cadência e a escuta dele. */
    static void donoSaiu(UUID dono) {
        dispensar(dono);
        // Drops the 3 s pause that dispensar just set.
        PROXIMO.remove(dono);
        NatalSomMobs.ESCUTA.esquecer(dono);
    }

    /** Remove todos os mobs da caçada do mundo e zera o estado. Devolve quantos saíram. */
    public static int limparTodos(net.minecraft.server.MinecraftServer servidor) {
        net.minecraft.server.level.ServerLevel mundo = NatalServico.nivel(servidor, NatalServico.cfg().mapa.dimensao);
        int tirados = 0;
        if (mundo != null) {
            // coleta antes de remover, pra não mexer no mundo durante a varredura.
            java.util.List<net.minecraft.world.entity.Entity> off = new java.util.ArrayList<>();
            for (net.minecraft.world.entity.Entity e : mundo.m_8583_())
                if (e != null && doNatal(e)) off.add(e);
            // descarta em vez de matar: sem morte, sem pagamento.
            for (net.minecraft.world.entity.Entity e : off)
                if (!e.m_213877_()) { e.m_146870_(); tirados++; }
        }
        // Memory is cleared even when the dimension is not loaded.
        limpar();
        return tirados;
    }

    // ---------------- eventos ----------------

    /** Só o dono e o grupo dele batem no mob da caçada, e o mob só bate neles. */
    static void ataque(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
        Entity atacante = e.getSource().m_7639_();
        // Only player attackers are filtered. Hunt-mob damage to a player outside the owner's
        // group is cancelled too.
        if (doNatal(e.getEntity()) && atacante instanceof ServerPlayer jog && !podeBater(jog, e.getEntity())) {
            e.setCanceled(true);
        } else if (e.getEntity() instanceof ServerPlayer alvo
            && (doNatal(atacante) && !podeBater(alvo, atacante))) {
            e.setCanceled(true);
        }
    }

    /** Mesmas regras do ataque acima, no caminho do dano exato. */
    static void danoExato(com.dragonminez.champions.api.event.ChampionsExactDamageEvent e) {
        if (doNatal(e.target()) && e.attacker() instanceof ServerPlayer jog && !podeBater(jog, e.target())) {
            e.setCanceled(true);
        } else if (e.target() instanceof ServerPlayer alvo
            && (doNatal(e.attacker()) && !podeBater(alvo, e.attacker()))) {
            e.setCanceled(true);
        }
    }

    /** Mob da caçada sem o carimbo deste boot não entra; fauna da caçada recupera a voz. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void entrou(net.minecraftforge.event.entity.EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !doNatal(e.getEntity())) return;
        if (e.getEntity().getPersistentData().m_128454_(TAG_BOOT) != BOOT) {
            e.setCanceled(true);
            return;
        }
        if (e.getEntity() instanceof FaunaEntity lacaio && lacaio.voz() == null)
            lacaio.voz(NatalSomMobs.VOZ);
        UUID idMob = e.getEntity().m_20148_();
        UUID donoMob = dono(e.getEntity());
        if (donoMob != null && !VIVOS.containsKey(idMob)) {
            VIVOS.put(idMob, new Vivo(idMob, donoMob, e.getEntity().getPersistentData().m_128461_(TAG_RANK)));
            DO_DONO.computeIfAbsent(donoMob, k -> new LinkedHashSet<>()).add(idMob);
        }
    }

    /** Mob da caçada só mira em jogador que pode bater nele. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alvo(LivingChangeTargetEvent e) {
        // Dropping the target, a null target, is always allowed.
        if (!doNatal(e.getEntity()) || e.getNewTarget() == null) return;
        if (e.getNewTarget() instanceof ServerPlayer jog && podeBater(jog, e.getEntity())) return;
        e.setCanceled(true);
    }

    /** Caçada não rende item vanilla. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void semLoot(net.minecraftforge.event.entity.living.LivingDropsEvent e) {
        if (doNatal(e.getEntity())) e.setCanceled(true);
    }

    /** Nem XP vanilla. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void semXp(LivingExperienceDropEvent e) {
        if (doNatal(e.getEntity())) e.setCanceled(true);
    }

    /** Abate da caçada: paga o dono se ele e o grupo fizeram dano suficiente. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void morte(net.minecraftforge.event.entity.living.LivingDeathEvent e) {
        LivingEntity morto = e.getEntity();
        // Runs late and skips deaths another handler already cancelled.
        if (morto.m_9236_().m_5776_() || !doNatal(morto) || e.isCanceled()) return;
        CompoundTag dados = morto.getPersistentData();
        // The flag is set before any payout check. A kill that pays nothing, because the owner is
        // offline or the group did too little damage, still counts as its one death.
        if (dados.m_128471_(TAG_PAGO)) return; // uma morte, um pagamento
        dados.m_128379_(TAG_PAGO, true);
        UUID donoId = dono(morto);
        // Forgotten whether or not the kill pays.
        esquecer(morto.m_20148_());
        MinecraftServer srv = morto.m_20194_();
        NatalMotor motor = NatalServico.motor();
        if (srv == null || donoId == null || motor == null) return;
        ServerPlayer jog = srv.m_6846_().m_11259_(donoId);
        if (jog == null) return; // dono deslogado: sem pagamento
        double parte = parteDoGrupo(morto, jog);
        // parte runs from 0 to 1. Example: danoMinimo 0.3 and the group dealt 25 of 100 max health
        // gives 0.25, so nothing is paid.
        if (parte < motor.cfg().pve.mobs.danoMinimo) return;
        String zonaTag = dados.m_128461_(TAG_ZONA);
        String rankTag = dados.m_128461_(TAG_RANK);
        NatalMotor.GanhoPve ganho = motor.abatePve(jog.m_20149_(), jog.m_36316_().getName(), zonaTag,
            rankTag.isEmpty() ? "normal" : rankTag, motor.ficha(jog.m_20149_()).marcaDesafio, NatalServico.agora());
        if (ganho.pago() > 0L || !ganho.diarias().isEmpty()) NatalServico.sujarCarteira(jog);
        for (String cod : ganho.diarias()) NatalServico.aviso(jog, "natal.aviso.diaria", cod);
        // marca do abate: enviada quando pago ou barrado pelo teto.
        boolean teto = "teto".equals(ganho.motivo());
        // enviar is only called when something was paid or the cap was hit.
        boolean entregou = (ganho.pago() > 0L || teto) && NatalRede.enviar(jog, 10,
            com.dragonminez.champions.natal.comum.NatalAbate.json(morto.m_20185_(),
            morto.m_20186_() + morto.m_20206_() + 0.25, morto.m_20189_(), ganho.pago(), 0,
            com.dragonminez.champions.natal.comum.NatalAbate.rank(rankTag), teto));
        // teto sem marca entregue: avisa de vez em quando.
        if (!entregou && teto && ganho.pago() == 0 && (jog.f_19797_ % 40 == 0))
            NatalServico.aviso(jog, "natal.aviso.teto_lascas");
    }

    /** Fração da vida máxima do mob que o dono e o grupo dele causaram. */
    static double parteDoGrupo(LivingEntity morto, ServerPlayer jog) {
        // With no damage record, the group gets the full share, so the kill pays.
        if (!PlanetFightLedger.known(morto.m_20148_())) return 1.0; // sem registro de dano: conta inteiro
        java.math.BigDecimal maximo = vidaMaxima(morto);
        if (maximo.signum() <= 0) return 1.0;
        java.math.BigDecimal nossa = PlanetFightLedger.dealt(morto.m_20148_(), jog.m_20148_());
        // Only online party members add their damage. An offline member's share is left out.
        for (ServerPlayer notas : jog.f_8924_.m_6846_().m_11314_())
            if (notas != jog && doGrupo(jog, notas))
                nossa = nossa.add(PlanetFightLedger.dealt(morto.m_20148_(), notas.m_20148_()));
        // Six decimal places, capped at 1 because the recorded damage can exceed max health.
        // Example: 150 dealt against 100 gives 1.0.
        return nossa.divide(maximo, 6, java.math.RoundingMode.HALF_EVEN).min(java.math.BigDecimal.ONE).doubleValue();
    }

    static java.math.BigDecimal vidaMaxima(LivingEntity morto) {
        try {
            // Errors from the exact service fall back to the float health.
            if (ChampionsExactHealthService.isExact(morto))
                return ChampionsExactHealthService.maximum(morto);
        } catch (RuntimeException ignorado) {} // degrada pro float lá embaixo
        float hp = morto.m_21233_();
        // Non-finite or non-positive health becomes 1, so the divisor stays positive.
        return Float.isFinite(hp) && hp > 0F ? java.math.BigDecimal.valueOf(hp) : java.math.BigDecimal.ONE;
    }
}

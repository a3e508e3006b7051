package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.bosses.comum.PosturaBossRegra;
import com.dragonminez.champions.bosses.config.BossesConfig;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ChampionsPostureService;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Postura que golpes de boss aplicam ao jogador: base reclassificada pela vida, limite
 * entre quebras e a base exibida da guarda.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PosturaBoss {

    private PosturaBoss() {}

    static final String SECAO = "postura_jogador";

    /**
     * Maps a player's UUID to the combat-clock time of their last boss-caused posture break.
     * Entries are removed on logout and pruned once the map grows past 512.
     */
    private static final Map<UUID, Long> QUEBRAS = new ConcurrentHashMap<>();

    public static PosturaBossRegra.Ajustes ajustes() {
        PosturaBossRegra.Ajustes p = new PosturaBossRegra.Ajustes();
        p.ativo = BossesConfig.logico(SECAO, "ativo", p.ativo);
        p.nativoPorVida = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "nativoPorVida",
                p.nativoPorVida), 0, 20, p.nativoPorVida);
        p.avisoPorVida = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "avisoPorVida",
                p.avisoPorVida), 0, 20, p.avisoPorVida);
        p.nativoTeto = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "nativoTeto",
                p.nativoTeto), 0, 1, p.nativoTeto);
        p.avisoTeto = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "avisoTeto",
                p.avisoTeto), 0, 1, p.avisoTeto);
        p.bloqueio = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "bloqueio",
                p.bloqueio), 0, 2, p.bloqueio);
        // The config value is in seconds but is stored in milliseconds. For example, 2.5 seconds
        // becomes 2500.
        p.quebraIntervaloMs = Math.round(PosturaBossRegra.limite(BossesConfig.numero(SECAO,
                "quebraIntervaloSeg", p.quebraIntervaloMs / 1000.0), 0, 300, 10) * 1000);
        p.guardaVidaMax = PosturaBossRegra.limite(BossesConfig.numero(SECAO, "guardaVidaMax",
                p.guardaVidaMax), 0, 10, p.guardaVidaMax);
        return p;
    }

    /**
     * True quando a origem conta como boss para a postura: corpo ou capanga de boss, chefe de
     * invasao por conta propria, dano justo de rank "boss" ou cria listada na config.
     */
    public static boolean deBoss(Entity origem) {
        // Players never count as a boss source, even if they carry the same tags.
        if (!(origem instanceof LivingEntity le) || origem instanceof Player) return false;
        CompoundTag tag = le.getPersistentData();
        if (tag.m_128441_("dmz_boss_corpo") || tag.m_128441_("dmz_boss_capanga")) return true;
        if (tag.m_128471_("dmz_invasao_conta_propria")) return true;
        if (tag.m_128441_("dmz_dano_justo")
                && "boss".equals(tag.m_128461_("dmz_dano_justo_rank"))) return true;
        ResourceLocation id = EntityType.m_20613_(le.m_6095_());
        return id != null && BossesConfig.lista("agro", "crias", AgroEncontro.CRIAS_PADRAO)
                .contains(id.toString());
    }

    static boolean golpeDeBoss(LivingEntity atacante, LivingEntity alvo) {
        // Only server players are protected targets. A fair-damage strike in progress counts as a
        // boss hit whatever the attacker is.
        return alvo instanceof ServerPlayer && (DanoJusto.emGolpe() || deBoss(atacante));
    }

    private static long agora() {
        return ChampionsCombatClock.nowMs();
    }

    /**
     * Base reclassificada da postura para um golpe de boss. Devolve a postura original quando
     * nao e golpe de boss, quando a regra esta desligada ou ocorre um erro.
     */
    public static BigDecimal basePeloGolpe(LivingEntity atacante, LivingEntity alvo, BigDecimal posturaBruta,
                                           BigDecimal dano, ChampionsPostureService.SourceType tipo,
                                           boolean bloqueado) {
        try {
            if (!golpeDeBoss(atacante, alvo)) return posturaBruta;
            PosturaBossRegra.Ajustes a = ajustes();
            if (!a.ativo) return posturaBruta;
            double fracao = PosturaBossRegra.fracaoDaVida(dano, ChampionsExactHealthService.maximum(alvo));
            // A NaN fraction is treated as zero so it never reaches the base computation.
            if (Double.isNaN(fracao)) fracao = 0.0;
            fracao = PosturaBossRegra.fracao(fracao, DanoJusto.emGolpe(), bloqueado, a);
            double peso = ChampionsPostureService.contributionScale(tipo).doubleValue();
            // Blocked hits are scaled by the general posture blocking multiplier on top of the
            // source type's contribution scale.
            if (bloqueado) peso *= ConfigManager.getCombatConfig().getPostureBlockingMultiplier();
            BigDecimal base = PosturaBossRegra.baseParaPostura(
                    ChampionsPostureService.maximum(alvo), fracao, peso);
            // A null base means the rule produced no value, so the raw posture stands.
            return base == null ? posturaBruta : base;
        } catch (RuntimeException | LinkageError e) {
            return posturaBruta;
        }
    }

    /**
     * Reduz a postura que um golpe de boss tira do jogador ao permitido pela regra, levando em
     * conta a ultima quebra causada por boss e o intervalo minimo entre quebras.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = false)
    public static void posturaDoJogador(ChampionsPostureDamageEvent event) {
        // Parry punishment is left untouched. Running at LOW priority means most other listeners
        // have already set the amount.
        if (event.parryPunishment() || !golpeDeBoss(event.attacker(), event.target())) return;
        PosturaBossRegra.Ajustes ajustes = ajustes();
        if (!ajustes.ativo) return;
        LivingEntity alvo = event.target();
        BigDecimal tomada = event.amount();
        BigDecimal deixada = PosturaBossRegra.permitido(tomada, ChampionsPostureService.maximum(alvo),
                ChampionsPostureService.remaining(alvo), 1.0, agora(),
                QUEBRAS.getOrDefault(alvo.m_20148_(), Long.MIN_VALUE), ajustes.quebraIntervaloMs);
        // The rule only ever lowers the amount taken and never raises it.
        if (deixada.compareTo(tomada) < 0) event.setAmount(deixada);
    }

    @SubscribeEvent
    public static void quebraPorBoss(ChampionsPostureBreakEvent event) {
        if (!golpeDeBoss(event.attacker(), event.target())) return;
        long agora = agora();
        // A new break overwrites the player's earlier time.
        QUEBRAS.put(event.target().m_20148_(), agora);
        // Limpa registros com mais de 10 minutos quando o mapa cresce
        if (QUEBRAS.size() > 512) QUEBRAS.values().removeIf(visto -> agora - visto > 600_000L);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops the record, so a rejoining player starts with no break interval
        // pending.
        QUEBRAS.remove(event.getEntity().m_20148_());
    }

    /**
     * Base da guarda do jogador atingido por boss, limitada pela vida maxima dele. Fora de golpe
     * de boss, com a regra desligada ou em erro, devolve a guarda recebida.
     */
    public static BigDecimal baseDaGuarda(Entity origem, LivingEntity alvo, BigDecimal guardaReal) {
        // A null guard or a target that is not a server player is returned as is.
        if (guardaReal == null || !(alvo instanceof ServerPlayer jogador)) return guardaReal;
        try {
            // Unlike posture, the guard is not capped during a fair-damage strike.
            if (DanoJusto.emGolpe() || !deBoss(origem)) return guardaReal;
            PosturaBossRegra.Ajustes a = ajustes();
            if (!a.ativo) return guardaReal;
            return PosturaBossRegra.baseDaGuarda(guardaReal, ChampionsExactHealthService.maximum(jogador),
                    a.guardaVidaMax);
        } catch (RuntimeException | LinkageError e) {
            return guardaReal;
        }
    }
}

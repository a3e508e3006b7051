package com.dragonminez.champions.esferas;

import com.dbchampions.core.api.ChampionsDragonApi;
import com.dbchampions.core.server.ChampionsCoreServer;
import com.dbchampions.core.server.dragon.DragonBoons;
import com.dragonminez.common.events.DMZEvent;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Liga o multiplicador de TP de clã do Core ({@code championscore}) ao ganho de TP
 * do DragonMineZ.
 *
 * <p>A melhoria entra como um boon de clã do tipo {@code clan_tp}. O acesso ao Core
 * fica isolado em {@link Core}, e qualquer falha cai no valor neutro. A escolha
 * entre boons ({@link #escolher}) é pura e testável.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EsferasFuria {

    private EsferasFuria() {}

    /** Valor neutro: {multiplicador 1.0, 0 segundos restantes}. */
    private static final double[] SEM = { 1.0, 0.0 };

    /** Selo global, mantido em memória. */
    public static volatile boolean selo = true;

    /** Multiplica o TP ganho pelo multiplicador de clã do Core (prioridade baixa). */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void tp(DMZEvent.TPGainEvent event) {
        // Checks that the mod is loaded before Core is reached, so the Core classes never load
        // without it.
        if (!(event.getPlayer() instanceof ServerPlayer sp) || !ModList.get().isLoaded("championscore")) return;
        BigInteger base = event.getTpGainExact();
        // Null, zero or negative gains go through unchanged.
        if (base == null || base.signum() <= 0) return;
        double mult = Core.multiplicador(sp);
        // Multipliers up to 1.0001 count as neutral and leave the gain untouched.
        if (mult <= 1.0001) return;
        // BigDecimal evita perder precisão com ganhos enormes.
        event.setTpGainExact(new BigDecimal(base).multiply(BigDecimal.valueOf(mult)).setScale(0, RoundingMode.DOWN).toBigInteger());
    }

    /**
     * Estado da melhoria do clã do jogador: {@code {multiplicador, segundos restantes}},
     * com o multiplicador em 1.0 quando não há.
     */
    public static double[] estado(ServerPlayer sp) {
        return sp == null || !coreCarregado() ? SEM.clone() : Core.estado(sp.m_20148_());
    }

    /**
     * Boon {@code clan_tp} ativo cuja operação é {@code playerId}: retorna
     * {@code {multiplicador, segundos restantes}} e grava o clã em {@code out[0]};
     * ou {@code null} se não há, se o multiplicador não passa de 1.0 ou sem Core.
     */
    public static double[] entregue(UUID playerId, UUID[] out) {
        return playerId != null && coreCarregado() ? Core.entregue(playerId, out) : null;
    }

    /** O clã de um jogador, ou null. */
    public static UUID claDe(UUID playerId) {
        return playerId == null || !coreCarregado() ? null : Core.claDe(playerId);
    }

    /** Se o Core está carregado; as classes dele só são tocadas em {@link Core}
     *  depois desta verificação. */
    private static boolean coreCarregado() {
        try {
            // Any runtime error while checking counts as not loaded.
            return ModList.get() != null && ModList.get().isLoaded("championscore");
        } catch (RuntimeException ignorado) {
            return false;
        }
    }

    // ----- escolha entre os boons do clã: "maior vence" -----

    /** Um boon ativo do clã, para a escolha. */
    record Bencao(double multiplicador, long ate) {}

    /** "Maior vence, não soma": de todos os boons vivos do clã, passa o de MAIOR
     *  multiplicador; empate no maior mantém o mais LONGO. Multiplicador limitado a
     *  [1, 3]. Devolve {multiplicador, segundos restantes} ou {@link #SEM} se nada
     *  passa de 1.0 com tempo restante. */
    static double[] escolher(Collection<Bencao> bencaos, long agora) {
        // Example at time 0: {1.5 until 60 s, 2.0 until 30 s, 2.0 until 90 s} gives {2.0, 90}. A
        // 5.0 is clamped to 3.0. Below 1.0 it is raised to 1.0, which never wins.
        double melhor = 1.0;
        long ate = 0L;
        if (bencaos != null) {
            for (Bencao b : bencaos) {
                // Expired boons and non-finite multipliers are skipped.
                if (b == null || b.ate() <= agora || !Double.isFinite(b.multiplicador())) continue;
                double m = Math.max(1.0, Math.min(3.0, b.multiplicador())); // clamp 1..3
                if (m > melhor + 1e-9) {
                    melhor = m;                 // passou o maior — leva a janela dele
                    ate = b.ate();
                } else if (m > 1.0 && Math.abs(m - melhor) <= 1e-9) {
                    ate = Math.max(ate, b.ate()); // empate no maior: mantém o mais longo
                }
            }
        }
        // ate is only set when it is later than agora, so this is never negative. Seconds are
        // truncated: 1,999 ms gives 1, and 999 ms gives 0, which returns SEM.
        long segundos = (ate - agora) / 1000L;
        if (melhor <= 1.0001 || segundos <= 0L) return SEM.clone();
        return new double[] { melhor, segundos };
    }

    /** Formata o multiplicador como percentual ganho (1.5 → 50, 2.0 → 100). */
    public static long percentual(double multiplicador) {
        // Values below 1.0 come out negative: 0.8 gives -20. Non-finite input gives 0.
        return Double.isFinite(multiplicador) ? Math.round((multiplicador - 1.0) * 100.0) : 0L;
    }

    /**
     * Acesso ao Core, confinado aqui: as classes do Champions só são carregadas quando
     * esta classe é resolvida. Qualquer falha cai no neutro.
     */
    private static final class Core {

        static double multiplicador(ServerPlayer sp) {
            try {
                // Used exactly as returned, without the [1, 3] clamp that escolher applies.
                // LinkageError covers a Core that is missing or has a different API.
                return ChampionsDragonApi.clanTpMultiplier(sp.m_20148_());
            } catch (RuntimeException | LinkageError ignorado) {
                return 1.0;
            }
        }

        static UUID claDe(UUID playerId) {
            try {
                ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
                return core == null || core.clans() == null ? null : core.clans().clanOf(playerId);
            } catch (RuntimeException | LinkageError ignorado) {
                return null;
            }
        }

        static double[] estado(UUID playerId) {
            try {
                ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
                if (core == null || core.dragonBoons() == null || core.clans() == null) return SEM.clone();
                UUID clan = core.clans().clanOf(playerId);
                if (clan == null) return SEM.clone();
                List<Bencao> deste = new ArrayList<>();
                for (DragonBoons.Boon b : core.dragonBoons().active()) {
                    if ("clan_tp".equals(b.kind()) && clan.equals(b.clan())) {
                        deste.add(new Bencao(b.multiplier(), b.expires()));
                    }
                }
                // Boon expiries are compared against wall-clock milliseconds.
                return escolher(deste, System.currentTimeMillis());
            } catch (RuntimeException | LinkageError ignorado) {
                return SEM.clone();
            }
        }

        static double[] entregue(UUID playerId, UUID[] out) {
            try {
                ChampionsCoreServer core = ChampionsCoreServer.getIfRunning();
                if (core == null || core.dragonBoons() == null) return null;
                for (DragonBoons.Boon b : core.dragonBoons().active()) {
                    // The first matching boon decides. If it turns out neutral or expired, null is
                    // returned without looking at later boons.
                    if (!playerId.equals(b.operation()) || !"clan_tp".equals(b.kind()) || b.clan() == null) continue;
                    double[] r = escolher(List.of(new Bencao(b.multiplier(), b.expires())), System.currentTimeMillis());
                    // escolher returns SEM for expired or neutral boons, so a multiplier of 1.0
                    // here means there is nothing to deliver.
                    if (r[0] <= 1.0) return null;
                    // out is written only on success.
                    if (out != null && out.length > 0) out[0] = b.clan();
                    return r;
                }
                return null;
            } catch (RuntimeException | LinkageError ignorado) {
                return null;
            }
        }
    }
}

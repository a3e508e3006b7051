package com.dragonminez.champions.tutorial;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Publica pro Champions, via {@code ChampionsTutorialApi.signal} (por reflexão; ausente = no-op),
 * os fatos da Jornada que o DMZ detecta pelos seus {@code DMZEvent}: {@code dmz.ki_charge},
 * {@code dmz.dash}, {@code dmz.technique}, {@code dmz.fly_learned} e {@code dmz.flight}.
 * Nada é persistido aqui.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TutorialFatos {

    /**
     * Both system properties are read once, when the class initialises.
     */
    public static final String TUTORIAL = System.getProperty("dragonminez.champions.tutorial.id",
            "champions_start_v1");
    // A Jornada fica ligada a menos que a propriedade seja "false".
    private static final boolean LIGADO = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.champions.jornada", "true"));

    // Por jogador: fato já enviado e o tick do último envio (anti-spam dos gatilhos repetíveis).
    private static final Map<UUID, Map<String, Long>> ENVIADOS = new HashMap<>();
    // Por jogador: [início, último tick] da sequência de carga — reseta numa pausa > 1,5s.
    private static final Map<UUID, long[]> CARGA = new HashMap<>();

    /**
     * Resolution runs once; if the class is absent then, signal stays null and fato is a no-op
     * until restart.
     */
    private static Method signal;
    private static boolean resolvido;

    /** Ticks (~5s) antes que o mesmo fato possa ser reenviado. */
    static final int REENVIO = 100;
    /** Carga contínua sustentada por ~1s pra contar o objetivo Ki. */
    static final int CADENCIA_KI = 20;

    private TutorialFatos() {}

    /**
     * Publica um fato DMZ-nativo pro Champions. Descarta se a Jornada estiver desligada, se o
     * jogador não for de servidor ou fora da thread do servidor. Repetíveis honram o dedup de
     * {@link #REENVIO}.
     */
    public static void fato(Player player, String evento) {
        if (!LIGADO || !(player instanceof ServerPlayer sp)) return;
        if (sp.f_8924_ == null || !sp.f_8924_.m_18695_()) return;
        Method m = metodo();
        if (m == null) return;
        String nome = sp.m_36316_().getName();
        entregar(ENVIADOS.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>()), evento,
                sp.f_8924_.m_129921_(), ev -> {
                    try {
                        return m.invoke(null, nome, TUTORIAL, ev);
                    } catch (ReflectiveOperationException falhou) {
                        return null;
                    }
                });
    }

    /** True se o fato foi (re)enviado há menos de {@link #REENVIO} ticks (ainda vigente). */
    static boolean recente(Map<String, Long> enviados, String evento, long agora) {
        Long ultimo = enviados == null ? null : enviados.get(evento);
        // A tick below the stored one counts as not recent. Example: sent at 200, it is suppressed
        // through 299 and allowed again at 300.
        return ultimo != null && agora >= ultimo && agora - ultimo < REENVIO;
    }

    // Estado por jogador e fato; um "ok"/"unchanged" é aceito e suprime repetições,
    // qualquer outro valor libera a retentativa.
    static boolean entregar(Map<String, Long> enviados, String evento, long agora, Function<String, Object> sinal) {
        if (recente(enviados, evento, agora)) return false;
        // Recording before the call makes a nested entregar for the same event, made while signal
        // runs, see it as recent.
        enviados.put(evento, agora);
        Object r;
        try {
            r = sinal.apply(evento);
        } catch (RuntimeException falhou) {
            r = null;
        }
        // A null result from a reflective failure or RuntimeException also clears the entry, so
        // the next trigger retries. The method returns true whenever an attempt was made.
        if (!"ok".equals(r) && !"unchanged".equals(r)) enviados.remove(evento);
        return true;
    }

    /** Resolve o {@code signal} via reflexão uma vez; ausente → no-op seguro. */
    private static Method metodo() {
        if (!resolvido) {
            resolvido = true;
            try {
                signal = Class.forName("com.dbchampions.core.api.ChampionsTutorialApi")
                        .getMethod("signal", String.class, String.class, String.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                signal = null;
            }
        }
        return signal;
    }

    /** Fato de carga contínua: só conta após a cadência sustentada. */
    @SubscribeEvent
    public static void ki(DMZEvent.KiChargeEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
        long agora = sp.f_8924_.m_129921_();
        // The first charge event seeds both start and last tick with now.
        long[] c = CARGA.computeIfAbsent(sp.m_20148_(), k -> new long[]{agora, agora});
        if (cargaContinua(c, agora)) fato(sp, "dmz.ki_charge");
    }

    /** Carga contínua: {@code true} quando sustentada por ≥1s (CADENCIA_KI ticks). */
    static boolean cargaContinua(long[] c, long agora) {
        // A gap over 30 ticks (1.5s) or a tick counter that went backwards restarts the sequence.
        // Example: events every tick from 100 first return true at 120.
        if (agora - c[1] > 30 || agora < c[1]) c[0] = agora;
        c[1] = agora;
        return agora - c[0] >= CADENCIA_KI;
    }

    /** Dash ({@code dmz.dash}); prioridade LOWEST pra ler a decisão final dos outros handlers. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dash(DMZEvent.PlayerDashEvent e) {
        if (!e.isCanceled()) fato(e.getPlayer(), "dmz.dash");
    }

    /** Técnica de ataque ({@code dmz.technique}), só se não cancelada. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ki(DMZEvent.KiAttackFireEvent e) {
        if (!e.isCanceled()) fato(e.getPlayer(), "dmz.technique");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void golpe(DMZEvent.StrikeAttackCastEvent e) {
        if (!e.isCanceled()) fato(e.getPlayer(), "dmz.technique");
    }

    /** Ganho positivo de TP: emite a dica {@code tp_recebido}. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tp(DMZEvent.TPGainEvent e) {
        if (e.isCanceled()) return;
        // Zero and negative gains are ignored.
        if (e.getTpGainExact().signum() <= 0) return;
        if (!(e.getPlayer() instanceof ServerPlayer sp) || !LIGADO) return;
        ChampionsJornadaApi.dica(sp, "tp_recebido", false);
    }

    /**
     * Progresso de voo lido do estado do jogador, a cada ~1s: habilidade aprendida
     * ({@code dmz.fly_learned}) e voo ativo ({@code dmz.flight}).
     */
    @SubscribeEvent
    public static void tick(net.minecraftforge.event.TickEvent.ServerTickEvent e) {
        if (!LIGADO || e.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Runs on ticks 11, 31, 51 and so on, once every 20 ticks.
        if (server == null || server.m_129921_() % 20 != 11) return; // ~1s
        long agora = server.m_129921_();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Map<String, Long> ja = ENVIADOS.get(p.m_20148_());
            // Ambos os fatos já vigentes: nada a ler.
            if (recente(ja, "dmz.fly_learned", agora) && recente(ja, "dmz.flight", agora)) continue;
            StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
                if (!data.getStatus().isHasCreatedCharacter()) return;
                if (data.getSkills().getSkillLevel("fly") >= 1) fato(p, "dmz.fly_learned");
                if (data.getSkills().isSkillActive("fly")) fato(p, "dmz.flight");
            });
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        ENVIADOS.remove(e.getEntity().m_20148_());
        CARGA.remove(e.getEntity().m_20148_());
        ChampionsJornadaApi.saiu(e.getEntity().m_20148_());
    }
}

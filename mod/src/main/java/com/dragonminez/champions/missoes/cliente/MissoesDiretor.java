package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.api.musica.ChampionsMusicaCenaApi;
import com.dragonminez.champions.desafios.visual.musica.DsMusicaCliente;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.common.network.S2C.StoryToastS2C;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Cliente · Recebe o {@link StoryToastS2C} e dirige cartão + música + rastreio
 * + falas das missões.
 *
 * <p>A abertura da missão se segura alguns ticks antes de mostrar cartão,
 * falas e música juntos. A música da missão vai pela Música da Cena
 * ({@link ChampionsMusicaCenaApi}) com dono {@code "missoes"}.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MissoesDiretor {

    /** Dono da música no motor. */
    static final String DONO_MUSICA = "missoes";

    /**
     * Key of the quest start waiting to be revealed, or null when none is pending. Only one start
     * is held, so a second QUEST_STARTED before the reveal replaces the first.
     */
    private static String inicioPendente;
    /** Tick em que o Início enfim se revela. */
    private static int inicioEm;
    /**
     * Key of the quest whose music this class started, or null. It is set only after the play
     * command was sent without throwing.
     */
    private static String musicaDe;
    /**
     * Counts client ticks in the END phase only. It is the clock for inicioEm and for the boss
     * check every 10 ticks.
     */
    private static int ticks;
    /**
     * Looked up once by reflection and then reused.
     */
    private static Method estadoChefe;

    private static boolean semChefe;

    /**
     * Shares semChefe with estadoChefe, so a failure in either lookup silences both.
     */
    private static Method marcaChefe;

    private MissoesDiretor() {}

    // ── Estágio 1 · os Toasts.

    /** @return verdadeiro se o toast foi tratado aqui. */
    public static boolean aoStory(StoryToastS2C spec) {
        // Returning false leaves the toast to the caller, as when the spec is null, cards are off,
        // or the quest has no profile.
        if (spec == null || !MissoesClienteConfig.cartoes()) return false;
        MissoesPerfis.Info info = MissoesPerfis.infoOuParalela(spec.getQuestId());
        if (info == null) return false; // quest sem perfil de missão

        return switch (spec.getEventType()) {
            // Guarda a abertura: ela só aparece 10 ticks depois.
            case QUEST_STARTED -> { inicioPendente = spec.getQuestId(); inicioEm = ticks + 10; yield true; }
            // Stopping only takes effect if this quest owns the music. Completion fades out over
            // 50 ticks and failure over 30.
            case QUEST_COMPLETE -> {
                MissoesTela.conclusao(info);
                pararMusica(info.questKey(), 50);
                MissoesRastreio.concluida(info.questKey());
                yield true;
            }
            case QUEST_FAILED -> {
                // The reason is -1 when none arrived for this quest in the last 10 s.
                MissoesTela.falha(info, MissoesEstado.motivo(info.questKey()));
                pararMusica(info.questKey(), 30);
                yield true;
            }
            // A cada objetivo vencido, atualiza o rastreio.
            case OBJECTIVE_COMPLETE -> { MissoesRastreio.pulso(info.questKey()); yield false; }
            default -> false;
        };
    }

    // ── Estágio 2 · o relógio. Destrava o Início e corta a música no chefe.

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Counting only END keeps ticks at one step per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;

        if (inicioPendente != null && ticks >= inicioEm) {
            String key = inicioPendente;
            inicioPendente = null;
            // The profile is read again at reveal time. If there is no player yet, the start is
            // dropped and not retried.
            MissoesPerfis.Info info = MissoesPerfis.infoOuParalela(key);
            if (info != null && Minecraft.m_91087_().f_91074_ != null) {
                // Either a boss encounter or the fight screen taking over counts as a boss.
                boolean chefe = encontroDeChefe() || FightScreen.takingOver();
                MissoesTela.inicio(info, chefe);
                // | No chefe não há falas nem música da missão.
                if (!chefe && MissoesClienteConfig.falas()) MissoesTela.falas(info, 26f);
                if (!chefe) tocarMusica(info);
            }
        }

        // | O chefe toma o palco – corta a trilha.
        if (musicaDe != null && ticks % 10 == 0 && encontroDeChefe()) {
            pararMusica(musicaDe, 20);
        }
    }

    // ── A música da missão, via Música da Cena com dono ────────

    private static void tocarMusica(MissoesPerfis.Info info) {
        String musica = info.musica();
        if (musica == null || musica.isBlank() || !MissoesClienteConfig.musica()) return;
        try {
            DsMusicaCliente.comando(ChampionsMusicaCenaApi.tocar(DONO_MUSICA, musica,
                    0.0, 0.0, 0.0,
                    0.0,
                    MissoesClienteConfig.volumeMusica(), 40, 60, 0.0, 0.0));
            // The owner is recorded only after a successful send. A failed play leaves nothing for
            // pararMusica to stop.
            musicaDe = info.questKey();
        } catch (RuntimeException | LinkageError e) {
            LogUtil.warn(Env.CLIENT, "Missoes: musica {} nao tocou ({})", musica, e.toString());
        }
    }

    /** Corta a trilha desta missão ({@code null} corta qualquer uma). */
    static void pararMusica(String questKey, int fadeOutTicks) {
        // With no music playing, no stop command is sent.
        if (musicaDe == null) return;
        if (questKey != null && !questKey.equals(musicaDe)) return;
        // The owner is cleared before sending, so a stop that throws is not retried.
        musicaDe = null;
        try {
            DsMusicaCliente.comando(ChampionsMusicaCenaApi.parar(DONO_MUSICA, fadeOutTicks));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /** Há um encontro de chefe ativo? (lido por reflexão – o BossFight é opcional daqui.) */
    static boolean encontroDeChefe() {
        // | Se a reflexão falhou uma vez, fica calado, não derruba a tela.
        if (semChefe) return false;
        try {
            if (estadoChefe == null) {
                Method metodo = Class.forName("com.dragonminez.champions.bossfight.client.BossFightClient")
                        .getDeclaredMethod("estado");
                metodo.setAccessible(true);
                estadoChefe = metodo;
            }
            // An encounter is active while estado() returns non-null.
            return estadoChefe.invoke(null) != null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            semChefe = true; // | uma vez só: o jogo segue sem encontro de chefe
            return false;
        }
    }

    /** Consulta {@code marcaChefe} do BossFight. Opcional, por reflexão. */
    static boolean chefeDoEncontro(String entranteId, int marca) {
        if (semChefe) return false;
        try {
            if (marcaChefe == null) {
                marcaChefe = Class.forName("com.dragonminez.champions.bossfight.client.BossFightClient")
                        .getMethod("marcaChefe", String.class, int.class);
            }
            // Only Boolean.TRUE counts; null or any other result gives false.
            return Boolean.TRUE.equals(marcaChefe.invoke(null, entranteId, marca));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            semChefe = true;
            return false;
        }
    }

    /**
     * Logout drops the pending start and the music owner but sends no stop command.
     */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut event) {
        inicioPendente = null;
        musicaDe = null;
        MissoesTela.limpar();
    }

    /** Porta pra simulação em jogo. */
    public static void simular(StoryToastS2C construido) { aoStory(construido); }
}

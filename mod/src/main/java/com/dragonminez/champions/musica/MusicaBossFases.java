package com.dragonminez.champions.musica;

import com.dragonminez.champions.bosses.BossesChave;
import com.dragonminez.champions.bosses.comum.BossCategoria;
import com.dragonminez.champions.bosses.comum.BossFase;
import com.dragonminez.champions.bosses.fenda.FendaServico;
import com.dragonminez.champions.bosses.servidor.BossFaseOuvinte;
import com.dragonminez.champions.bosses.servidor.BossesServico;
import com.dragonminez.champions.bosses.servidor.EventoBoss;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Liga as músicas de boss às fases que já existem: ouve as transições de fase no servidor.
 *
 * <p>Duas partes:
 * <ul>
 *   <li>As <b>transições</b>: cada fase nova vira tocar, fecho, parar ou nada para a plateia
 *       do boss.</li>
 *   <li>A <b>zona</b> no pressagio e no preparo, checada a 1 Hz: quem entra passa a ouvir, quem
 *       sai, desconecta ou muda de nível deixa de ouvir. Passada a graça do começo da luta, quem
 *       ouvia e não está em frente nenhuma é solto.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class MusicaBossFases implements BossFaseOuvinte {

    private MusicaBossFases() {
    }

    /**
     * This single instance is the listener registered with BossesServico when the server starts.
     */
    private static final MusicaBossFases EU = new MusicaBossFases();

    /** Intervalo da checagem da zona. */
    static final long TIQUE_MS = 1000L;
    /** Tempo de luta após o qual quem ouvia e não entrou em frente nenhuma para de ouvir. */
    static final long GRACA_LUTA_MS = 20_000L;

    enum Tipo { NADA, TOCAR, FECHO, PARAR }

    /** O que fazer com a transição: tocar o filete, fechar, parar ou ficar quieto. */
    record Acao(Tipo tipo, String chave) { }

    private static final Acao NADA = new Acao(Tipo.NADA, "");

    /** Fase nova → evento musical. Decisão pura.
     *
     * <ul>
     *   <li>{@code PRESSAGIO}: toca {@code boss.mundial.pressagio}.</li>
     *   <li>{@code PREPARO}: toca {@code boss.universal.preparo}.</li>
     *   <li>{@code ABERTURA}: toca {@code boss.universal.chegada}.</li>
     *   <li>{@code GOLPE_CONJUNTO}: toca {@code boss.universal.golpe}; mundial fica em silêncio.</li>
     *   <li>{@code RASTRO}: mundial fecha com {@code boss.mundial.vitoria}; universal nada.</li>
     *   <li>{@code COLAPSO}: fecha com {@code boss.universal.vitoria}.</li>
     *   <li>{@code FUGA}: fecha com {@code boss.mundial.fuga} no mundial e
     *       {@code boss.universal.derrota} no universal.</li>
     *   <li>{@code ENCERRADO}: para a música.</li>
     * </ul>
     */
    static Acao acao(BossCategoria categoria, BossFase fase) {
        // Any category other than MUNDIAL is treated as universal.
        boolean mundial = categoria == BossCategoria.MUNDIAL;
        return switch (fase) {
            case PRESSAGIO -> new Acao(Tipo.TOCAR, "boss.mundial.pressagio");
            case PREPARO -> new Acao(Tipo.TOCAR, "boss.universal.preparo");
            case ABERTURA -> new Acao(Tipo.TOCAR, "boss.universal.chegada");
            case GOLPE_CONJUNTO -> mundial
                    ? NADA
                    : new Acao(Tipo.TOCAR, "boss.universal.golpe");
            case COLAPSO -> new Acao(Tipo.FECHO, "boss.universal.vitoria");
            case FUGA -> new Acao(Tipo.FECHO,
                    mundial ? "boss.mundial.fuga" : "boss.universal.derrota");
            case RASTRO -> mundial
                    ? new Acao(Tipo.FECHO, "boss.mundial.vitoria")
                    : NADA;
            case ENCERRADO -> new Acao(Tipo.PARAR, "");
            // Phases not listed, such as LUTA, make no sound change.
            default -> NADA;
        };
    }

    /**
     * A regra da zona, pura: a posição em relação ao centro, o raio e a folga.
     * Quem já está dentro só sai além de raio+margem, para não ficar trocando parado na linha.
     */
    static boolean naZona(double dx, double dz, double raio, double margem, boolean dentro) {
        // With raio 32 and margem 4, a player outside enters at 32 or closer. A player inside only
        // leaves beyond 36.
        double raioEfetivo = dentro ? raio + margem : raio;
        // Squared distances are compared, so no square root is taken. Only x and z count, so
        // height is ignored.
        return dx * dx + dz * dz <= raioEfetivo * raioEfetivo;
    }

    /** Quem está com o filete de boss de cada instância, por id do evento. */
    private static final Map<String, Set<UUID>> OUVINDO = new HashMap<>();

    /** Próximo tique de zona. O evento dispara a cada tique; a regra amostra a 1 Hz. */
    private static long proximoTique;

    @SubscribeEvent
    public static void subiu(ServerStartedEvent event) {
        BossesServico.ouvir(EU);
    }

    @Override
    public void aoMudar(EventoBoss boss, BossFase antiga, BossFase nova) {
        if (!BossesChave.ligada() || boss == null || nova == null || boss.nivel == null) {
            return;
        }
        Acao acao = acao(boss.categoria, nova);
        // PRESSAGIO e PREPARO ficam com o tique da zona, que decide quem ouve.
        boolean chegada = nova == BossFase.PRESSAGIO || nova == BossFase.PREPARO;
        // A NADA action or an arrival phase sends nothing to anyone here.
        if (acao.tipo() == Tipo.NADA || chegada) {
            return;
        }
        // nFase 0 means an apice key is never turned into a faseN key.
        String chave = MusicaChaves.doBoss(acao.chave(), boss.bossId, 0);
        for (ServerPlayer p : plateia(boss)) {
            switch (acao.tipo()) {
                case TOCAR -> MusicaCombate.tocar(p, chave);
                case FECHO -> MusicaCombate.fecho(p, chave);
                case PARAR -> MusicaCombate.parar(p);
                default -> { /* NADA já saiu */ }
            }
        }
        // The entry is dropped only after plateia has used it, so listeners still get PARAR.
        if (nova == BossFase.ENCERRADO) {
            OUVINDO.remove(boss.id);
        }
    }

    /** A plateia do boss: quem já ouve mais os jogadores das frentes, só os que estão online. */
    private static List<ServerPlayer> plateia(EventoBoss boss) {
        MinecraftServer server = boss.nivel.m_7654_();
        // The set is copied so that adding front players never changes OUVINDO. Using a set also
        // means a player who is both listening and at a front gets the action once.
        Set<UUID> ids = new HashSet<>(OUVINDO.getOrDefault(boss.id, Set.of()));
        for (EventoBoss.Frente f : boss.frentes.values()) {
            ids.addAll(f.jogadores);
        }
        List<ServerPlayer> out = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            // Offline players resolve to null and are skipped.
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the check happens once per server tick.
        if (event.phase != TickEvent.Phase.END || !BossesChave.ligada()) {
            return;
        }
        // Wall-clock time keeps the check at 1 Hz in real time even when ticks slow down.
        long agora = System.currentTimeMillis();
        if (agora < proximoTique) {
            return;
        }
        proximoTique = agora + TIQUE_MS;
        for (EventoBoss boss : BossesServico.eventos()) {
            if (boss.nivel == null) {
                continue;
            }
            if (boss.fase == BossFase.PRESSAGIO || boss.fase == BossFase.PREPARO) {
                acompanhar(boss);
            } else if (boss.fase == BossFase.LUTA && OUVINDO.containsKey(boss.id)
                    && agora >= boss.faseInicioMs + GRACA_LUTA_MS) {
                soltarQuemFicouFora(boss);
            }
        }
    }

    private static void acompanhar(EventoBoss boss) {
        // The key comes from the current phase: PRESSAGIO gives boss.mundial.pressagio, PREPARO
        // gives boss.universal.preparo.
        String chave = MusicaChaves.doBoss(acao(boss.categoria, boss.fase).chave(), boss.bossId, 0);
        Set<UUID> ouvindo = OUVINDO.computeIfAbsent(boss.id, k -> new HashSet<>());
        // The margin is read from the live table each second, so a reload takes effect during the
        // event.
        double margem = MusicaCombate.arquivo().agora().zonaMargem();
        for (ServerPlayer p : boss.nivel.m_6907_()) {
            // Whether the player was already listening must be known before the test, because it
            // widens the radius.
            boolean dentro = ouvindo.contains(p.m_20148_());
            // In PREPARO the ring check from FendaServico decides, not the radius.
            boolean ok = boss.fase == BossFase.PREPARO
                    ? FendaServico.noAnel(boss, p)
                    : naZona(p.m_20185_() - boss.centro.f_82479_, p.m_20189_() - boss.centro.f_82481_,
                    boss.raioZona, margem, dentro);
            if (ok) {
                MusicaCombate.tocar(p, chave);
                ouvindo.add(p.m_20148_());
            } else if (dentro) {
                MusicaCombate.parar(p);
                ouvindo.remove(p.m_20148_());
            }
        }
        MinecraftServer server = boss.nivel.m_7654_();
        // The loop walks a copy because entries are removed while iterating.
        for (UUID id : new ArrayList<>(ouvindo)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // A player who went offline is only forgotten. There is no player object to stop.
            if (p == null) {
                ouvindo.remove(id);
            } else if (p.m_9236_() != boss.nivel) {
                MusicaCombate.parar(p);
                ouvindo.remove(id);
            }
        }
    }

    /** Passada a graça da luta, para a música de quem ouvia, não está em frente nenhuma e segue
     * no nível do boss. Quem está numa frente mantém o filete. */
    private static void soltarQuemFicouFora(EventoBoss boss) {
        // Removing the entry first makes this run once. After this, only the fronts decide the
        // audience.
        Set<UUID> morou = OUVINDO.remove(boss.id);
        if (morou == null) {
            return;
        }
        Set<UUID> naLuta = new HashSet<>();
        for (EventoBoss.Frente f : boss.frentes.values()) {
            naLuta.addAll(f.jogadores);
        }
        MinecraftServer server = boss.nivel.m_7654_();
        for (UUID id : morou) {
            if (naLuta.contains(id)) {
                continue;
            }
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Players who already left the boss level are not touched here.
            if (p != null && p.m_9236_() == boss.nivel) {
                MusicaCombate.parar(p);
            }
        }
    }
}

package com.dragonminez.champions.fight.defesa;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.common.config.LutaConfig;
import com.dragonminez.common.config.LutaDefenseConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O juiz da defesa no servidor: registra os apertos de guarda, decide o grau de cada golpe
 * recebido e guarda as marcas de contra perfeita. O estado de um jogador é esquecido no logout,
 * na troca de mundo e na morte.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GuardaJuiz {
    private GuardaJuiz() {}

    /**
     * State per player id. Entries are removed only by esquecer or onStopping.
     */
    private static final Map<UUID, GuardaApertos> ESTADOS = new HashMap<>();

    /** Config de defesa, ou null se a guarda perfeita estiver desligada. */
    public static LutaDefenseConfig ligada() {
        LutaDefenseConfig d = LutaConfig.defense();
        // A missing config counts as the guard being off.
        return d != null && d.perfectGuard() ? d : null;
    }

    /**
     * Registra o aperto de guarda do alvo, com a chegada tMs e o carimbo de parede paredeMs.
     */
    public static void apertou(ServerPlayer alvo, long tMs, long paredeMs) {
        LutaDefenseConfig d = ligada();
        if (alvo == null || d == null) return;
        GuardaRegras.Numeros signals = GuardaRegras.Numeros.de(d);
        GuardaApertos apertos = ESTADOS.computeIfAbsent(alvo.m_20148_(), u -> new GuardaApertos());
        apertos.apertou(tMs, paredeMs, signals);
        // This is the combat-clock time the press was processed, not its arrival tMs. interacao
        // compares it with menu and block-use times.
        APERTO_PROC.put(alvo.m_20148_(), ChampionsCombatClock.nowMs());
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "guard press player=%s arrival=%d misses=%d",
                    alvo.m_7755_().getString(), tMs, apertos.falhasEm(tMs, signals));
        }
    }

    /**
     * Solta a guarda; uma interação recente perdoa o aperto em vez de contar falha.
     */
    public static void soltou(ServerPlayer alvo, long agoraMs) {
        LutaDefenseConfig d = ligada();
        GuardaApertos a = alvo == null ? null : ESTADOS.get(alvo.m_20148_());
        if (d == null || a == null) return;
        // Forgiving first closes the press, so the soltou below counts no miss.
        if (a.aberto() && interacao(alvo, d)) a.perdoar();
        a.soltou(agoraMs, GuardaRegras.Numeros.de(d));
    }

    /**
     * Decide o grau da guarda do alvo contra o golpe de origem. Um carimbo de parede novo registra
     * o aperto, recuado pelo tempo de parede decorrido desde ele.
     */
    public static Decisao decidir(ServerPlayer alvo, long paredeMs, Entity origem, int roleAtual,
                                  LutaDefenseConfig d) {
        long agora = ChampionsCombatClock.nowMs();
        GuardaRegras.Numeros signals = GuardaRegras.Numeros.de(d);
        GuardaApertos apertos = ESTADOS.computeIfAbsent(alvo.m_20148_(), u -> new GuardaApertos());
        // A stamp of 0 means none. A stamp equal to the stored one was already registered, so
        // repeated hits from the same press do not move it.
        boolean novo = paredeMs > 0L && paredeMs != apertos.paredeMs();
        // Wall-clock age of the stamp, moved onto the combat clock. Example: a stamp 120 ms old
        // with agora 5000 places the press at 4880. A stamp in the future gives no rewind.
        if (novo) {
            apertos.apertou(agora - Math.max(0L, System.currentTimeMillis() - paredeMs), paredeMs, signals);
            APERTO_PROC.put(alvo.m_20148_(), agora);
        }
        int falhas = apertos.falhasEm(agora, signals);
        GuardaRegras.Janelas janelas = GuardaRegras.janelas(signals, falhas, roleAtual);
        // True only when the origin is the attacker of the open blow. Only then does the blow's
        // contact time apply.
        boolean ataqueu = origem != null && origem.m_20148_().equals(GolpeEmCurso.atacante());
        // The span end is in nanoseconds; dividing gives milliseconds.
        long spanMs = ChampionsCombatClock.spanEndNs() / 1_000_000L;
        GuardaRegras.Instante instante = GuardaRegras.instante(ataqueu,
                ataqueu && GolpeEmCurso.contra(), GolpeEmCurso.contatoMs(), GolpeEmCurso.abertoMs(),
                agora, spanMs);
        // The player's value passed here as the ping sets the network slack, capped by folgaMaxMs.
        long folga = GuardaRegras.folgaMs(alvo.f_8943_, signals.folgaMaxMs());
        // Without an open press the result is a block with delta Long.MAX_VALUE. confirmar then
        // counts nothing, and the log shows -1.
        if (!apertos.aberto())
            return new Decisao(1, Long.MAX_VALUE, janelas, signals, instante.tg(), 0L, apertos.tMs(), falhas, "sem_aperto");
        // The reason must start with "perdoado" so that confirmar closes the press without
        // counting a miss.
        if (interacao(alvo, d))
            return new Decisao(1, Long.MAX_VALUE, janelas, signals, instante.tg(), 0L, apertos.tMs(), falhas, "perdoado:interacao");
        long delta = GuardaRegras.delta(instante, apertos.tMs(), folga);
        int grau = GuardaRegras.classificar(delta, janelas);
        return new Decisao(grau, delta, janelas, signals, instante.tg(),
                instante.comFolga() ? folga : 0L, apertos.tMs(), falhas, ataqueu ? "escopo" : "tick");
    }

    /**
     * Aplica a decisão ao estado do alvo: perdoada fecha o aperto sem falha, as demais são
     * confirmadas. Retorna se este aperto contou o sucesso.
     */
    public static boolean confirmar(ServerPlayer alvo, Entity origem, Decisao decisao) {
        // A null target or decision returns false and creates no state.
        GuardaApertos apertos = alvo != null && decisao != null ? ESTADOS.get(alvo.m_20148_()) : null;
        if (apertos == null) return false;
        long agora = ChampionsCombatClock.nowMs();
        boolean primeiro;
        if (decisao.perdoado()) {
            apertos.perdoar();
            primeiro = false;
        } else {
            primeiro = apertos.confirmar(decisao.grau(), decisao.delta(), decisao.janelas(), agora,
                    decisao.numeros());
        }
        if (ChampionsCombatDebug.enabled()) {
            ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COUNTER,
                    "guard grade victim=%s attacker=%s Tg=%d press=%d comp=%d delta=%d window=%d/%d misses=%d grade=%d reason=%s first=%s",
                    alvo.m_7755_().getString(), origem == null ? null : origem.m_7755_().getString(),
                    decisao.tg(), decisao.chegada(), decisao.folga(),
                    decisao.delta() == Long.MAX_VALUE ? -1L : decisao.delta(),
                    decisao.janelas().parryMs(), decisao.janelas().perfeitoMs(), decisao.falhas(),
                    decisao.grau(), decisao.motivo(), primeiro);
        }
        return primeiro;
    }

    /**
     * Resultado de decidir(): o grau, o delta e os números usados, para confirmar() e o log.
     */
    public record Decisao(int grau, long delta, GuardaRegras.Janelas janelas,
                          GuardaRegras.Numeros numeros, long tg, long folga, long chegada,
                          int falhas, String motivo) {
        public boolean aparou() { return grau >= GuardaRegras.PARRY; }
        public boolean perfeito() { return grau == GuardaRegras.PERFEITO; }
        public Decisao perdoada(String o) {
            return new Decisao(GuardaRegras.BLOQUEIO, delta, janelas, numeros, tg, folga, chegada, falhas, o);
        }
        /**
         * Forgiveness is keyed on the "perdoado" prefix. perdoada(o) with any other text is
         * confirmed as a plain block.
         */
        boolean perdoado() { return motivo != null && motivo.startsWith("perdoado"); }
    }

    /** Último grau publicado e o id da entidade a que pertence. */
    private static int publicadoId = Integer.MIN_VALUE;
    private static int publicadoGrau;

    /** Publica o grau da guarda para a entidade. */
    public static void publicar(LivingEntity alvo, int grau) {
        publicadoId = alvo == null ? Integer.MIN_VALUE : alvo.m_19879_();
        publicadoGrau = grau;
    }

    /** Apaga o grau publicado. */
    public static void limparPublicado() {
        publicadoId = Integer.MIN_VALUE;
        publicadoGrau = 0;
    }

    /** Grau publicado para a entidade, ou 0 se for outra. */
    public static int grauPublicado(LivingEntity alvo) {
        return alvo != null && alvo.m_19879_() == publicadoId ? publicadoGrau : 0;
    }

    /** Marca de contra perfeita: o alvo atingido e até quando vale. */
    private record Marca(UUID alvo, long ateMs) {}

    private static final Map<UUID, Marca> CONTRAS = new HashMap<>();

    // Últimos usos de bloco, menus abertos e apertos processados, por jogador.
    private static final Map<UUID, UsoBloco> USOS = new HashMap<>();
    private static final Map<UUID, Long> MENUS = new HashMap<>();
    private static final Map<UUID, Long> APERTO_PROC = new HashMap<>();

    private record UsoBloco(long procMs, ResourceKey<Level> mundo, BlockPos pos, BlockState antes) {}

    /**
     * Marca que o shooter acertou uma contra perfeita no alvo, válida até ateMs.
     */
    public static void marcarContraPerfeito(UUID shooter, UUID alvo, long ateMs) {
        if (shooter == null || alvo == null) return;
        long agora = ChampionsCombatClock.nowMs();
        // Marcas vencidas são podadas a cada nova marca.
        CONTRAS.values().removeIf(m -> m.ateMs() < agora);
        // One mark per shooter; a new mark replaces the old one, even on another target.
        CONTRAS.put(shooter, new Marca(alvo, ateMs));
    }

    /** Encerra a marca de contra do shooter. */
    static void contraTerminou(UUID shooter) {
        if (shooter != null) CONTRAS.remove(shooter);
    }

    /**
     * Consome a marca de contra perfeita do shooter no alvo; o golpe é inaparável se a config
     * assim quiser. Um golpe comum em curso do mesmo shooter não consome a marca.
     */
    public static boolean contraInaparavel(Entity shooter, LivingEntity alvo, LutaDefenseConfig d) {
        if (d == null || shooter == null || alvo == null) return false;
        Marca m = CONTRAS.get(shooter.m_20148_());
        // A mark on another target is left untouched.
        if (m == null || !m.alvo().equals(alvo.m_20148_())) return false;
        if (ChampionsCombatClock.nowMs() > m.ateMs()) {
            CONTRAS.remove(shooter.m_20148_());
            return false;
        }
        // The shooter's ordinary blow in progress leaves the mark for later. A counter blow, or no
        // open blow, consumes it.
        if (shooter.m_20148_().equals(GolpeEmCurso.atacante()) && !GolpeEmCurso.contra())
            return false;
        // The mark is consumed even when the config makes it parryable, so the call still returns
        // false then.
        CONTRAS.remove(shooter.m_20148_());
        return d.counterPerfectUnparryable();
    }

    private static void esquecer(UUID id) {
        if (id == null) return;
        ESTADOS.remove(id);
        CONTRAS.remove(id);
        USOS.remove(id);
        MENUS.remove(id);
        APERTO_PROC.remove(id);
    }

    /**
     * O aperto coincidiu, dentro de blockUseWindowMs, com um menu aberto ou com um uso de bloco
     * no mesmo mundo que mudou o bloco?
     */
    static boolean interacao(ServerPlayer alvo, LutaDefenseConfig d) {
        int prorrogar = d == null ? 0 : d.blockUseWindowMs();
        // A window of zero or less, or no processed press, means no interaction.
        Long proc = alvo == null || prorrogar <= 0 ? null : APERTO_PROC.get(alvo.m_20148_());
        if (proc == null) return false;
        UsoBloco bloco = USOS.get(alvo.m_20148_());
        // A block use counts only within the window of the press and in the same world. The block
        // state is compared by reference with the one read before the use.
        boolean blocoProcMesmoClique = bloco != null && Math.abs(bloco.procMs() - proc) <= prorrogar
                && alvo.m_9236_().m_46472_() == bloco.mundo();
        return GuardaRegras.interacao(proc, MENUS.get(alvo.m_20148_()),
                bloco == null ? null : bloco.procMs(),
                blocoProcMesmoClique && alvo.m_9236_().m_8055_(bloco.pos()) != bloco.antes(),
                prorrogar);
    }

    /**
     * Lowest priority runs after the other handlers, so isCanceled reflects their outcome.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUsoDeBloco(PlayerInteractEvent.RightClickBlock e) {
        if (e.isCanceled() || e.getLevel().m_5776_()
                || !(e.getEntity() instanceof ServerPlayer p) || ligada() == null) return;
        long agora = ChampionsCombatClock.nowMs();
        UsoBloco anterior = USOS.get(p.m_20148_());
        // A repeat click on the same position within 50 ms is ignored. This keeps the first time
        // and the state read before that use.
        if (anterior != null && anterior.pos().equals(e.getPos()) && agora - anterior.procMs() <= 50L) return;
        USOS.put(p.m_20148_(), new UsoBloco(agora, p.m_9236_().m_46472_(), e.getPos().m_7949_(),
                p.m_9236_().m_8055_(e.getPos())));
    }

    @SubscribeEvent
    public static void onContainer(PlayerContainerEvent.Open e) {
        // Menu times are recorded only while the guard is on.
        if (e.getEntity() instanceof ServerPlayer p && ligada() != null)
            MENUS.put(p.m_20148_(), ChampionsCombatClock.nowMs());
    }

    /** Logout, troca de mundo ou morte: o estado do jogador é esquecido. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        esquecer(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        esquecer(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // Only player deaths clear state; other entities have none here.
        if (e.getEntity() instanceof ServerPlayer p) esquecer(p.m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        // Everything goes, including the published grade.
        ESTADOS.clear();
        CONTRAS.clear();
        USOS.clear();
        MENUS.clear();
        APERTO_PROC.clear();
        limparPublicado();
    }
}

package com.dragonminez.champions.colheita.servidor;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.arquivos.SavedDataSeguro;
import com.dragonminez.champions.colheita.api.ColheitaEstagioEvento;
import com.dragonminez.champions.colheita.api.ColheitaFinalProntoEvento;
import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.champions.colheita.rede.ColheitaFxS2C;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.common.network.NetworkHandler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado e loop do evento da Colheita. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ColheitaServico {

    private ColheitaServico() {}

    /** Fase do evento; pode ser forçada pelo admin (ColheitaDados.faseForcada). */
    public enum Fase { DESLIGADO, ATIVO, PRONTO, FINAL, EPILOGO, ENCERRADO }

    // Comandos executados nos momentos do evento (vazio = nada)
    public static volatile String comandoEstagio = "";
    public static volatile String comandoPronto = "";
    public static volatile String comandoFinal = "";

    // Estado de runtime

    private static MinecraftServer servidor;
    private static long tick;
    private static long proximoLogFalha;

    private static long ultimaBarraMs;
    private static long proximaBarraMs;
    /**
     * These sentinels can never match a real snapshot, so the first sincronizarBarra after start
     * or limpar always sends.
     */
    private static long almasEnviadas = Long.MIN_VALUE;
    private static int estagioEnviado = -1;
    private static int faseEnviada = -1;
    private static boolean pressaoEnviada;

    /** Atividade por jogador: {tempoMs, x, y, z, yaw, pitch} do último momento em que mexeu. */
    static final Map<UUID, double[]> ATIVIDADE = new HashMap<>();
    /** Imunidade curta após apagar no evento. Valor = horário do servidor (getGameTime, ticks) em que termina.
     *  Não é persistente. */
    static final Map<UUID, Long> PROTEGIDO_ATE = new HashMap<>();
    /** Jogadores a devolver ao ponto de retorno no próximo tick. */
    static final Set<UUID> VOLTAR = new HashSet<>();
    /** Jogadores com o griefing do Ki suspenso por estarem na área do evento. */
    static final Set<UUID> SEM_GRIEF = new HashSet<>();
    /** Quem saiu do campo e quando (epoch ms). */
    static final Map<UUID, Long> SAIU_DO_CAMPO = new HashMap<>();
    /** Tier da zona em que cada jogador está (0 = fora de zona). */
    static final Map<UUID, Integer> ZONA = new HashMap<>();
    /** Música que cada jogador está ouvindo ("" = silêncio). */
    static final Map<UUID, String> MUSICA = new HashMap<>();

    /** A instância do servidor enquanto ele estiver de pé (null fora disso). */
    public static MinecraftServer servidor() {
        return servidor;
    }

    static ColheitaConfig cfg() {
        return ColheitaConfig.get();
    }

    // Ciclo de vida

    @SubscribeEvent
    public static void iniciou(ServerStartedEvent e) {
        servidor = e.getServer();
        ColheitaConfig.carregar();
        // Config and map are loaded before limpar and the island check, which both read them.
        ColheitaMapa.carregar();
        limpar();
        try {
            ColheitaConfig cfg = cfg();
            if (cfg.ativo && cfg.campo.gerar && !cfg.mapa.usar) {
                ColheitaCampo.garantir(servidor, false);
            }
        } catch (RuntimeException | LinkageError falha) {
            // A failed island build is logged, and the server keeps running.
            ColheitaConfig.LOG.error("[Colheita] the farm island could not be built", falha);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        limpar();
        ColheitaMobs.limpar();
        servidor = null;
    }

    static void limpar() {
        ATIVIDADE.clear();
        PROTEGIDO_ATE.clear();
        VOLTAR.clear();
        SEM_GRIEF.clear();
        SAIU_DO_CAMPO.clear();
        ZONA.clear();
        MUSICA.clear();
        almasEnviadas = Long.MIN_VALUE;
        estagioEnviado = -1;
        faseEnviada = -1;
        proximaBarraMs = 0L;
        ultimaBarraMs = 0L;
        ColheitaPremios.limpar();
        ColheitaChefes.limpar();
        ColheitaNpcs.limpar();
        ColheitaSustos.limpar();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        ColheitaComandos.registrar(e.getDispatcher());
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Rede de segurança: fora da área do evento o griefing do Ki não fica suspenso.
        try {
            // SEM_GRIEF does not survive a restart, but the flag in persistent data does. Clearing
            // it on login outside the area prevents a leftover suspension.
            if (!naArea(p)) p.getPersistentData().m_128473_("ChampionsNoKiGriefing");
        } catch (RuntimeException | LinkageError ignored) {}
        marcarAtivo(p);
        NetworkHandler.sendToPlayer(barra(System.currentTimeMillis()), p);
        ColheitaPremios.enviarPessoal(p, true);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID u = e.getEntity().m_20148_();
        ATIVIDADE.remove(u);
        PROTEGIDO_ATE.remove(u);
        VOLTAR.remove(u);
        SAIU_DO_CAMPO.remove(u);
        ZONA.remove(u);
        MUSICA.remove(u);
        // The flag is removed only if this service set it during the session.
        if (SEM_GRIEF.remove(u)) {
            e.getEntity().getPersistentData().m_128473_("ChampionsNoKiGriefing");
        }
        ColheitaMobs.donoSaiu(u);
        ColheitaPremios.saiu(u);
    }

    // Fase, derivada da fase forçada, das datas da config e dos gatilhos do final.

    /** Fase em que o evento está agora. */
    public static Fase fase() {
        ColheitaConfig cfg = cfg();
        if (!cfg.ativo || servidor == null) return Fase.DESLIGADO;
        ColheitaDados d = ColheitaDados.de(servidor);
        // An unknown forced value does not freeze anything. It falls through to the automatic
        // phase.
        if (!d.faseForcada.isBlank()) {
            // fase forçada pelo admin congela o evento naquele estado
            try { return Fase.valueOf(d.faseForcada); } catch (IllegalArgumentException ignored) {}
        }
        long agora = System.currentTimeMillis();
        long fim = cfg.fimMs();
        // Precedence order: the configured end date first, then the final's timestamps (newest
        // stage wins), and only then the schedule.
        if (fim > 0 && agora >= fim) return Fase.ENCERRADO;
        if (d.finalFimMs > 0) return Fase.EPILOGO;
        if (d.finalInicioMs > 0) return Fase.FINAL;
        if (d.finalProntoMs > 0) return Fase.PRONTO;
        // sem o Reino aberto (quando segueReino), só abre dentro da janela agendada
        long ini = cfg.inicioMs();
        boolean reino = false;
        if (cfg.segueReino) {
            try {
                com.dragonminez.champions.eventoaovivo.servidor.EvAgenda.Estado est =
                        com.dragonminez.champions.eventoaovivo.servidor.EvAgenda.estado();
                reino = (est == com.dragonminez.champions.eventoaovivo.servidor.EvAgenda.Estado.ABERTO);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        // An open Reino opens the event even outside the scheduled window or with no start date
        // set.
        if (!reino && (ini <= 0 || agora < ini)) return Fase.DESLIGADO;
        return Fase.ATIVO;
    }

    /** O evento está aberto: ATIVO, PRONTO, FINAL ou EPILOGO. */
    public static boolean aberto() {
        Fase f = fase();
        return f == Fase.ATIVO || f == Fase.PRONTO || f == Fase.FINAL || f == Fase.EPILOGO;
    }

    /** Fases em que os mobs do evento podem nascer (não no FINAL). */
    public static boolean nascem() {
        Fase f = fase();
        return f == Fase.ATIVO || f == Fase.PRONTO || f == Fase.EPILOGO;
    }

    // Barra, estágio e ritmo

    /** Progresso da barra (0..1) contra a meta da config. */
    public static double fracao() {
        if (servidor == null) return 0;
        // The divisor is at least 1 so a meta of 0 cannot divide by zero. The result is capped at
        // 1. For example, 750 souls against a meta of 1000 gives 0.75.
        return Math.min(1.0, ColheitaDados.de(servidor).almas / (double) Math.max(1L, cfg().barra.meta));
    }

    /** O estágio que o HUD exibe (0..4). */
    public static int estagio() {
        if (servidor == null) return 0;
        ColheitaConfig cfg = cfg();
        return ColheitaCalc.estagioExibido(fracao(), cfg.portoesMs(), System.currentTimeMillis(),
                cfg.barra.estagioForcado);
    }

    /** O ritmo atual da barra; desligado na config = 1. */
    public static double ritmo() {
        ColheitaConfig cfg = cfg();
        if (!cfg.barra.ritmo) return 1.0;
        long ini = cfg.inicioMs();
        return ColheitaCalc.ritmo(fracao(), ini, cfg.finalAlvoMs(), System.currentTimeMillis(), cfg.barra.ritmoMax);
    }

    /** Soma almas à barra (n <= 0 é ignorado). */
    static void somarAlmas(long n) {
        if (servidor == null || n <= 0) return;
        ColheitaDados d = ColheitaDados.de(servidor);
        d.almas = Math.max(0, d.almas + n);
        d.m_77762_();
    }

    // Geografia do evento (vale o mapa carregado em ColheitaMapa)

    public static boolean dimensaoDoCampo(Level l) {
        return l != null && l.m_46472_().m_135782_().toString().equals(ColheitaMapa.get().dimensao());
    }

    /** Dentro de alguma zona do campo. */
    public static boolean noCampo(Level l, double x, double y, double z) {
        return zona(l, x, y, z) != null;
    }

    /** A zona em que a posição está, ou null. */
    public static ColheitaMapa.Zona zona(Level l, double x, double y, double z) {
        return l == null ? null : ColheitaMapa.zonaEm(l.m_46472_().m_135782_().toString(), x, y, z);
    }

    public static ColheitaMapa.Zona zona(Entity e) {
        return e == null ? null : zona(e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** A entidade está em alguma zona do campo. */
    public static boolean noCampo(Entity e) {
        return zona(e) != null;
    }

    /** Dentro da área do evento, na dimensão do campo. */
    public static boolean naArea(Level l, double x, double y, double z) {
        return dimensaoDoCampo(l) && ColheitaMapa.get().naArea(x, y, z);
    }

    public static boolean naArea(Entity e) {
        return e != null && naArea(e.m_9236_(), e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** Jogador em evento aberto, no campo ou no confronto, e sem proteção de retorno. */
    public static boolean liberado(Entity e) {
        if (!(e instanceof ServerPlayer p) || servidor == null || !cfg().ativo) return false;
        // Even in an open event, a player under return protection is not allowed.
        if (aberto() && (noCampo(p) || AmanhecerServico.noConfronto(p))) return !protegido(p);
        return false;
    }

    /** Projétil de um dono liberado, ele mesmo no campo ou no confronto. */
    public static boolean liberaProjetil(Entity projetil) {
        return projetil instanceof Projectile pr && liberado(pr.m_19749_())
                && (noCampo(projetil) || AmanhecerServico.noConfronto(projetil));
    }

    /** A proteção de retorno ainda vale; expirada, é removida. */
    static boolean protegido(ServerPlayer p) {
        Long ate = PROTEGIDO_ATE.get(p.m_20148_());
        if (ate == null) return false;
        // Expiry is compared against the level's game time, not the wall clock. Expired entries
        // are purged lazily, on the next check.
        if (ate <= p.m_9236_().m_46467_()) {
            PROTEGIDO_ATE.remove(p.m_20148_());
            return false;
        }
        return true;
    }

    /** Marca de atividade imediata. */
    static void marcarAtivo(ServerPlayer p) {
        ATIVIDADE.put(p.m_20148_(), new double[]{System.currentTimeMillis(), p.m_20185_(), p.m_20186_(), p.m_20189_(),
                p.m_146908_(), p.m_146909_()});
    }

    /** Segundos parado. Sem marca = marca agora e devolve 0. */
    static double ocioso(ServerPlayer p) {
        double[] a = ATIVIDADE.get(p.m_20148_());
        // A player with no mark is marked now, so idle time starts counting from this call.
        if (a == null) { marcarAtivo(p); return 0; }
        return (System.currentTimeMillis() - a[0]) / 1000.0;
    }

    /** Movimento ou giro de câmera acima da tolerância renova a marca de atividade. */
    static void conferirAtividade(ServerPlayer p) {
        double[] a = ATIVIDADE.get(p.m_20148_());
        if (a == null) { marcarAtivo(p); return; }
        double dx = p.m_20185_() - a[1], dy = p.m_20186_() - a[2], dz = p.m_20189_() - a[3];
        float dyaw = Math.abs(Mth.m_14177_(p.m_146908_() - (float) a[4]));
        float dpit = Math.abs(p.m_146909_() - (float) a[5]);
        // Activity means moving more than 1 block (squared distance above 1), turning yaw more
        // than 8°, or pitch more than 6°. The yaw difference is wrapped so that turning across
        // ±180° does not count as a large turn.
        if ((dx * dx + dy * dy + dz * dz) > 1.0 || dyaw > 8f || dpit > 6f) marcarAtivo(p);
    }

    @SubscribeEvent
    public static void bateu(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) marcarAtivo(p);
    }

    @SubscribeEvent
    public static void danoComitado(ChampionsDamageCommittedEvent e) {
        if (e.getAttacker() instanceof ServerPlayer p && noCampo(p)) marcarAtivo(p);
    }

    // Dano: protegido não leva dano; entre jogadores é bloqueado na área; mobs do evento seguem as regras de ColheitaMobs.

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        if (e.getEntity() instanceof ServerPlayer alvo) {
            // Return protection blocks damage only while the player is inside the event area.
            if (protegido(alvo) && noCampoOuVolta(alvo)) { e.setCanceled(true); return; }
            Entity fonte = e.getSource().m_7639_();
            // Inside the area, players never damage each other, whatever the phase.
            if (fonte instanceof Player && fonte != alvo && naArea(alvo)) { e.setCanceled(true); return; }
            if (fonte != null && ColheitaMobs.doEvento(fonte) && !ColheitaMobs.podeAtacar(fonte, alvo)) {
                e.setCanceled(true);
            }
            return;
        }
        if (ColheitaMobs.doEvento(e.getEntity())) {
            Entity fonte = e.getSource().m_7639_();
            if (fonte instanceof ServerPlayer p && !ColheitaMobs.podeBater(p, e.getEntity())) {
                e.setCanceled(true);
            }
        }
    }

    /** Mesma regra para o dano exato do Champions. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent e) {
        if (e.target() instanceof ServerPlayer alvo) {
            if (protegido(alvo) && noCampoOuVolta(alvo)) { e.setCanceled(true); return; }
            if (e.attacker() instanceof Player && e.attacker() != alvo && naArea(alvo)) {
                e.setCanceled(true); return;
            }
            if (e.attacker() != null && ColheitaMobs.doEvento(e.attacker())
                    && !ColheitaMobs.podeAtacar(e.attacker(), alvo)) {
                e.setCanceled(true);
            }
            return;
        }
        if (ColheitaMobs.doEvento(e.target()) && e.attacker() instanceof ServerPlayer p
                && !ColheitaMobs.podeBater(p, e.target())) {
            e.setCanceled(true);
        }
    }

    static boolean noCampoOuVolta(ServerPlayer p) {
        return naArea(p);
    }

    // Blocos do campo: só op nível 2 em criativo quebra ou coloca.

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        if (!noCampo(p.m_9236_(), e.getPos().m_123341_(), e.getPos().m_123342_(), e.getPos().m_123343_())) return;
        // Only an op of level 2 or higher in creative mode may edit zone blocks.
        if (p.m_20310_(2) && p.m_7500_()) return;
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getLevel() instanceof Level l)) return;
        if (!noCampo(l, e.getPos().m_123341_(), e.getPos().m_123342_(), e.getPos().m_123343_())) return;
        if (e.getEntity() instanceof Player pl && pl.m_20310_(2) && pl.m_7500_()) return;
        e.setCanceled(true);
    }

    /** Explosões não quebram blocos na área do evento. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate e) {
        if (!dimensaoDoCampo(e.getLevel())) return;
        // Each block is tested at its centre.
        e.getAffectedBlocks().removeIf(b -> naArea(e.getLevel(),
                b.m_123341_() + 0.5, b.m_123342_() + 0.5, b.m_123343_() + 0.5));
    }

    // Morte na área com o evento aberto: é cancelada e o jogador volta ao ponto de retorno.

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_9236_().m_5776_()) return;
        if (!naArea(p) || p.m_9232_() || p.m_5833_() || p.m_7500_()) return;
        if (!aberto()
                || !(noCampo(p) || AmanhecerServico.noConfronto(p) || PROTEGIDO_ATE.containsKey(p.m_20148_()))) return;
        // Cancelling the death leaves the player at zero health. manterVivo must run right after,
        // or the player would still be dead.
        e.setCanceled(true);
        long agora = p.m_9236_().m_46467_();
        Long ate = PROTEGIDO_ATE.get(p.m_20148_());
        manterVivo(p, cfg().mobs.voltaVida);
        // já protegido: só mantém vivo
        if (ate != null && ate > agora) return;
        // Protection is measured in game ticks: seconds × 20 plus a 10-tick margin. For example, 3
        // s gives 70 ticks after the moment of death.
        PROTEGIDO_ATE.put(p.m_20148_(), agora + Math.round(cfg().mobs.voltaProtecaoSegundos * 20.0) + 10L);
        VOLTAR.add(p.m_20148_());
        ColheitaMobs.dispensar(p.m_20148_(), true);
        ColheitaPremios.apagou(p);
        NetworkHandler.sendToPlayer(new ColheitaFxS2C(2,
                p.m_20185_(), p.m_20186_(), p.m_20189_(), 0, ""), p);
    }

    /** Repõe a vida (exata e vanilla) na fração dada, com piso de 5%, e apaga o fogo. */
    static void manterVivo(ServerPlayer p, double fracao) {
        // The fraction is clamped to 0.05–1. For example, voltaVida 0 still gives 5% of max
        // health, and exact health never goes below 1.
        double f = Math.max(0.05, Math.min(1.0, fracao));
        // Exact health is optional. Any failure there leaves only the vanilla health restore.
        try {
            if (com.dragonminez.common.numeric.ChampionsExactHealthService.isManaged(p)) {
                BigDecimal max = com.dragonminez.common.numeric.ChampionsExactHealthService.maximum(p);
                if (max != null && max.signum() > 0) {
                    com.dragonminez.common.numeric.ChampionsExactHealthService.setCurrent(p,
                            max.multiply(BigDecimal.valueOf(f)).max(BigDecimal.ONE));
                }
            }
        } catch (RuntimeException ignored) {}
        // Vanilla health is also at least 1, so the player stays alive after the cancelled death.
        p.m_21153_(Math.max(1f, (float) (p.m_21233_() * f)));
        p.m_20095_();
    }

    // Retorno

    /** Leva o jogador ao ponto de retorno do mapa (ou ao que o Amanhecer indicar) e zera o movimento. */
    static void voltar(ServerPlayer p) {
        ColheitaMapa.Estado m = ColheitaMapa.get();
        ColheitaMapa.Ponto r = m.retorno();
        ServerLevel lv = nivel(p.f_8924_, m.dimensao());
        if (lv == null) return;
        double[] am = AmanhecerServico.retornoApagou(p);
        // A point from Amanhecer replaces the map's return point. Pitch is always reset to 0.
        if (am != null) r = new ColheitaMapa.Ponto(am[0], am[1], am[2], (float) am[3], 1.0);
        try {
            EvJuntar.teleportar(p, lv, r.x(), r.y(), r.z(), r.yaw(), 0f);
        } catch (RuntimeException | LinkageError falha) {
            p.m_8999_(lv, r.x(), r.y(), r.z(), r.yaw(), 0f);
        }
        // Zeroing velocity and fall distance keeps a player rescued mid-fall from taking fall
        // damage on arrival.
        p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0f;
    }

    static ServerLevel nivel(MinecraftServer s, String dim) {
        // A null dimension is parsed as "". An id that does not parse yields no level, and voltar
        // then does nothing.
        ResourceLocation id = ResourceLocation.m_135820_(dim == null ? "" : dim);
        return id == null || s == null ? null : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    // Tick do servidor: retornos, contenção, zonas/música, mobs, momentos e barra

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Runs once per server tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer s = e.getServer();
        if (s == null) return;
        servidor = s;
        tick++;

        try {
            if (!VOLTAR.isEmpty()) {
                // Iterate over a copy, because entries are removed during the loop.
                for (UUID u : java.util.Set.copyOf(VOLTAR)) {
                    ServerPlayer p = s.m_6846_().m_11259_(u);
                    // Removed before teleporting, so a player who is offline or whose return fails
                    // is not retried every tick.
                    VOLTAR.remove(u);
                    if (p == null) continue;
                    voltar(p);
                }
            }

            ColheitaConfig cfg = cfg();
            if (!cfg.ativo) {
                // With the event disabled, the bar is still refreshed every 100 ticks (5 s), so
                // clients can show it as off.
                if (tick % 100L == 0L) sincronizarBarra(s, false);
                return;
            }

            // The void rescue runs every 4 ticks. Per-player zone, music and grief checks run
            // every 10 ticks (0.5 s).
            if (tick % 4L == 0L) resgatarDoVazio(s);

            Fase f = fase();
            boolean aberto = f == Fase.ATIVO || f == Fase.PRONTO || f == Fase.FINAL || f == Fase.EPILOGO;
            if (tick % 10L == 0L) {
                for (ServerPlayer p : s.m_6846_().m_11314_()) {
                    conferirAtividade(p);
                    boolean campo = aberto && noCampo(p);
                    grief(p, naArea(p));
                    ColheitaMapa.Zona zo = campo ? zona(p) : null;
                    int tier = (zo == null) ? 0 : zo.tier();
                    Integer antes = ZONA.put(p.m_20148_(), tier);
                    String mus = musicaPara(p, f, zo);
                    String antesM = MUSICA.put(p.m_20148_(), mus);
                    // zona ou música mudou: o estado pessoal precisa ser reenviado
                    if (antes == null || antes != tier || !mus.equals(antesM)) {
                        ColheitaPremios.SUJO.add(p.m_20148_());
                    }
                    // no campo apaga o registro de saída; fora dele, na área, registra a primeira saída
                    if (campo) SAIU_DO_CAMPO.remove(p.m_20148_());
                    else if (naArea(p) || SAIU_DO_CAMPO.containsKey(p.m_20148_())) {
                        SAIU_DO_CAMPO.putIfAbsent(p.m_20148_(), System.currentTimeMillis());
                    }
                }
            }

            ColheitaMobs.tique(s, aberto, nascem(), tick);
            ColheitaChefes.tique(s, aberto);
            ColheitaNpcs.tique(s, aberto);
            if (tick % 20L == 0L) ColheitaSustos.tique(s, aberto
                    && !AmanhecerServico.suspendeHorarios());

            if (tick % 20L == 0L) {
                momentos(s, f);
                ColheitaPremios.tique(s, f);
            }
            if (tick % 10L == 0L) sincronizarBarra(s, false);
            ColheitaPremios.flush(s, tick);
        } catch (RuntimeException | LinkageError falha) {
            // After the first one, at most one failure is logged per 1200 ticks (60 s), so a
            // repeating error does not flood the log.
            if (tick >= proximoLogFalha) {
                proximoLogFalha = tick + 1200L;
                ColheitaConfig.LOG.error("[Colheita] tick failed", falha);
            }
        }
    }

    /** Resgate do vazio: quem cai abaixo do limite de Y, perto da ilha na dimensão do campo, volta ao retorno
     *  com uma proteção curta. Espectador, criativo e morto ficam de fora. */
    static void resgatarDoVazio(MinecraftServer s) {
        ColheitaMapa.Estado m = ColheitaMapa.get();
        // The rescue line is at least 8 blocks below the island centre, even if resgateAbaixo is
        // smaller.
        double limite = m.cy() - Math.max(8.0, cfg().mapa.resgateAbaixo);
        // A 48-block margin beyond the map radius also catches players who fell just off the edge.
        double r = m.raio() + 48.0;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            if (p.m_20186_() >= limite) continue;
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            if (!dimensaoDoCampo(p.m_9236_())) continue;
            double dx = p.m_20185_() - m.cx();
            double dz = p.m_20189_() - m.cz();
            if (dx * dx + dz * dz > r * r) continue;
            voltar(p);
            // 60 ticks, which is 3 s of protection after a rescue.
            PROTEGIDO_ATE.put(p.m_20148_(), p.m_9236_().m_46467_() + 60L);
            p.m_5661_(Component.m_237115_("colheita.resgate.vazio"), true);
        }
    }

    /** A música atual do jogador ("" = silêncio). Fora do evento: "pre:<faixa>" só no tema halloween.
     *  No evento: chefe → área de música do mapa → zona → tier → praça. */
    static String musicaPara(ServerPlayer p, Fase f, ColheitaMapa.Zona zo) {
        ColheitaConfig.Musica m = cfg().musica;
        if (!m.ativa) return "";
        if (f != Fase.ATIVO && f != Fase.PRONTO && f != Fase.FINAL && f != Fase.EPILOGO) {
            if (f == Fase.DESLIGADO && m.preEvento) {
                try {
                    if (!"halloween".equals(com.dragonminez.champions.ambiente.servidor.AmbienteServico
                            .valorDe(p).tema())) return "";
                } catch (RuntimeException | LinkageError ignored) { return ""; }
                // Before the event opens, the pre-event track plays only for players whose ambient
                // theme is "halloween". Any failure reading the theme gives silence.
                return "pre:" + m.preEventoFaixa;
            }
            return "";
        }
        if (AmanhecerServico.musicaDoShow()) return "";
        String chefe = ColheitaChefes.musica(p);
        if (!chefe.isEmpty()) return chefe;
        if (!ColheitaMapa.get().musica().isEmpty() && naArea(p)) {
            ColheitaMapa.AreaMusica a = ColheitaMapa.areaMusica(
                    p.m_9236_().m_46472_().m_135782_().toString(), p.m_20185_(), p.m_20186_(), p.m_20189_());
            if (a != null) {
                String t = m.grupos.getOrDefault(a.trilha(), a.trilha());
                if (t != null && !t.isBlank()) return t;
            }
            // fora de qualquer área de música: mantém a anterior, ou a da praça
            String antes = MUSICA.get(p.m_20148_());
            // Between music areas the current track keeps playing. Empty or pre-event tracks give
            // way to the plaza track.
            return (antes == null || antes.isBlank() || antes.startsWith("pre:")) ? m.praca : antes;
        }
        if (zo != null) {
            if (zo.musica() != null && !zo.musica().isBlank()) return zo.musica();
            String z = m.zonas.get(zo.id());
            if (z != null && !z.isBlank()) return z;
            // A tier with no mapped track falls back to "abobora".
            return m.tiers.getOrDefault(Integer.toString(zo.tier()), "abobora");
        }
        return naArea(p) ? m.praca : "";
    }

    /** Na área suspende o griefing do Ki; ao sair, devolve. */
    static void grief(ServerPlayer p, boolean dentro) {
        final String k = "ChampionsNoKiGriefing";
        CompoundTag pd = p.getPersistentData();
        if (dentro) {
            // The flag is written only when absent. SEM_GRIEF records that this service owns it,
            // so a flag set elsewhere is not removed when the player leaves.
            if (!pd.m_128471_(k)) { pd.m_128379_(k, true); SEM_GRIEF.add(p.m_20148_()); }
        } else if (!dentro && SEM_GRIEF.remove(p.m_20148_())) {
            pd.m_128473_(k);
        }
    }

    /** Anuncia estágios novos (uma vez cada, via ColheitaDados.estagioAnunciado); no estágio 4 dispara o final. */
    static void momentos(MinecraftServer s, Fase f) {
        ColheitaDados d = ColheitaDados.de(s);
        if (f == Fase.DESLIGADO || f == Fase.ENCERRADO) return;

        int e = estagio();
        // Stage 4 is never announced here. dispararPronto handles it and sets estagioAnunciado to
        // 4.
        if (e > d.estagioAnunciado && e < 4) {
            d.estagioAnunciado = e;
            d.m_77762_();
            anunciarEstagio(s, e);
        }

        // The bar fires the trigger only in the automatic ATIVO phase. A forced phase other than
        // ATIVO, or a trigger that already fired, blocks it.
        if (f == Fase.ATIVO && d.finalProntoMs == 0L && e >= 4) {
            dispararPronto(s, "barra");
        }
    }

    /** Avisa todos do estágio novo, posta o evento de estágio e roda o comando de estágio. */
    static void anunciarEstagio(MinecraftServer s, int e) {
        ColheitaConfig.LOG.info("[Colheita] stage moment {} ({} souls)", e, ColheitaDados.de(s).almas);
        ColheitaDados d = ColheitaDados.de(s);
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            // Players without a record are reported with 0 souls.
            long minhas = d.fichas.containsKey(p.m_20148_()) ? d.fichas.get(p.m_20148_()).almas : 0L;
            NetworkHandler.sendToPlayer(new ColheitaFxS2C(4, 0, 0, 0, e, Long.toString(minhas)), p);
            p.m_213846_(Component.m_237110_("colheita.chat.estagio." + e, Long.toString(minhas)));
        }
        try {
            MinecraftForge.EVENT_BUS.post(new ColheitaEstagioEvento(e, d.almas, cfg().barra.meta));
        } catch (RuntimeException | LinkageError falha) {
            ColheitaConfig.LOG.warn("[Colheita] stage listener failed", falha);
        }
        executar(s, estagioCmd(comandoEstagio, e, s));
        sincronizarBarra(s, true);
    }

    /** Preenche os marcadores do comando de estágio ({estagio}, {jogadores}, {dimensao}, {x}, {y}, {z}, {schem}). */
    static String estagioCmd(String modelo, int e, MinecraftServer s) {
        ColheitaMapa.Estado m = ColheitaMapa.get();
        ColheitaMapa.Ponto a = m.estagios();
        // {estagio} is also replaced inside the schematic name before that name is inserted.
        return modelo.replace("{estagio}", Integer.toString(e))
                .replace("{jogadores}", Integer.toString(s.m_7416_()))
                .replace("{dimensao}", m.dimensao())
                .replace("{x}", Integer.toString((int) Math.floor(a.x())))
                .replace("{y}", Integer.toString((int) Math.floor(a.y())))
                .replace("{z}", Integer.toString((int) Math.floor(a.z())))
                .replace("{schem}", m.estagiosSchem().replace("{estagio}", Integer.toString(e)));
    }

    /** Dispara o gatilho do final (uma vez só): enche a barra, salva na hora, avisa todos e roda os comandos. */
    public static boolean dispararPronto(MinecraftServer s, String origem) {
        ColheitaDados d = ColheitaDados.de(s);
        // Only the first call does anything. Later calls return false without side effects.
        if (d.finalProntoMs > 0) return false; // já disparou (idempotente)
        long agora = System.currentTimeMillis();
        d.finalProntoMs = agora;
        d.finalOrigem = origem == null ? "" : origem;
        // The bar is raised to at least the meta, so a trigger not caused by the bar still shows
        // 100%.
        d.almas = Math.max(d.almas, cfg().barra.meta);
        d.estagioAnunciado = 4;
        // ATIVO forçado volta à fase automática
        if ("ATIVO".equals(d.faseForcada)) d.faseForcada = "";
        d.m_77762_();
        try {
            // The dirty flag alone would wait for the next regular save. Saving now keeps the
            // trigger if the server stops early. If the save fails, the state stays in memory and
            // remains marked dirty.
            SavedDataSeguro.salvarJa(s);
        } catch (RuntimeException falha) {
            ColheitaConfig.LOG.warn("[Colheita] trigger save failed (kept in memory)", falha);
        }
        ColheitaConfig.LOG.info("[Colheita] THE TRIGGER fired: the final event is ready ({}, {} souls)", origem, d.almas);
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            long minhas = d.fichas.containsKey(p.m_20148_()) ? d.fichas.get(p.m_20148_()).almas : 0L;
            NetworkHandler.sendToPlayer(new ColheitaFxS2C(7, 0, 0, 0, 4,
                    Long.toString(minhas)), p);
            p.m_213846_(Component.m_237110_("colheita.chat.estagio.4", Long.toString(minhas)));
        }
        notificarPronto(s, d);
        if (!comandoEstagio.isBlank()) {
            executar(s, estagioCmd(comandoEstagio, 4, s));
        }
        sincronizarBarra(s, true);
        return true;
    }

    /** Aviso de pronto: posta o evento e roda o comando de pronto. Não mexe em fase nem barra. */
    public static void notificarPronto(MinecraftServer s, ColheitaDados d) {
        try {
            MinecraftForge.EVENT_BUS.post(new ColheitaFinalProntoEvento(d.finalOrigem, d.almas,
                    cfg().barra.meta, d.finalProntoMs));
        } catch (RuntimeException | LinkageError falha) {
            ColheitaConfig.LOG.warn("[Colheita] final-ready listener failed", falha);
        }
        executar(s, comandoPronto
                .replace("{origem}", d.finalOrigem)
                .replace("{almas}", Long.toString(d.almas))
                .replace("{meta}", Long.toString(cfg().barra.meta)));
    }

    /** Marca o início do final. Devolve "" ou o motivo da recusa. */
    public static String marcarFinalIniciado(MinecraftServer s) {
        ColheitaDados d = ColheitaDados.de(s);
        // Starting or finishing the final is refused until the trigger has fired.
        if (d.finalProntoMs == 0L) return "o gatilho ainda não disparou (barra < 100%)";
        // Calling this again keeps the original start time. It also clears finalFimMs, which moves
        // the phase from EPILOGO back to FINAL.
        if (d.finalInicioMs == 0L) d.finalInicioMs = System.currentTimeMillis();
        d.finalFimMs = 0L;
        d.m_77762_();
        // Starting the final removes every event mob. nascem() also keeps new ones from spawning
        // in FINAL.
        ColheitaMobs.limparTodos(s);
        executar(s, comandoFinal.replace("{fase}", "inicio"));
        sincronizarBarra(s, true);
        return "";
    }

    /** Marca o fim do final. Não apaga as almas. Devolve "" ou o motivo da recusa. */
    public static String marcarFinalConcluido(MinecraftServer s) {
        ColheitaDados d = ColheitaDados.de(s);
        if (d.finalProntoMs == 0L) return "o gatilho ainda não disparou (barra < 100%)";
        // Finishing without a recorded start also stamps the start.
        if (d.finalInicioMs == 0L) d.finalInicioMs = System.currentTimeMillis();
        d.finalFimMs = System.currentTimeMillis();
        d.m_77762_();
        executar(s, comandoFinal.replace("{fase}", "fim"));
        sincronizarBarra(s, true);
        return "";
    }

    /** Volta o evento ao estado anterior ao gatilho do final. */
    public static void resetarFinal(MinecraftServer s) {
        ColheitaDados d = ColheitaDados.de(s);
        d.finalFimMs = 0L;
        d.finalInicioMs = 0L;
        d.finalProntoMs = 0L;
        d.finalOrigem = "";
        // Capped at 3 so the stage 4 check in momentos can fire the trigger again. Lower stages
        // already reached are not announced a second time.
        d.estagioAnunciado = Math.min(3, ColheitaCalc.estagioDa(fracao()));
        d.m_77762_();
        sincronizarBarra(s, true);
    }

    /** Executa um comando como o console do servidor. Vazio = nada. */
    static void executar(MinecraftServer s, String c) {
        if (c == null) return;
        String cmd = c.trim();
        // A leading slash is stripped, and blank commands are skipped, so config values may be
        // written either way.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (cmd.isEmpty()) return;
        try {
            // Runs with the server's own command source, not as any player.
            s.m_129892_().m_230957_(s.m_129893_().m_81324_(), cmd);
        } catch (RuntimeException falha) {
            ColheitaConfig.LOG.warn("[Colheita] command failed: {} ({})", cmd, falha.toString());
        }
    }

    // Barra ao vivo (network)

    /** Snapshot atual da barra para o HUD. */
    public static ColheitaBarraS2C barra(long agora) {
        ColheitaConfig cfg = cfg();
        Fase f = fase();
        if (f == Fase.DESLIGADO || servidor == null) return ColheitaBarraS2C.desligado(agora);

        ColheitaDados d = ColheitaDados.de(servidor);
        ColheitaMapa.Estado m = ColheitaMapa.get();
        ColheitaMapa.Ponto p = m.portal();
        ColheitaMapa.Ponto r = m.rei();
        ColheitaMapa.Ponto mo = m.monumento();
        int corTeaser = cor(cfg.teaser.cor, 0xFF9FD8FF);
        double fr = fracao();
        // Bit flags: 1 = portal, 2 = king, 4 = monument.
        int desenho = (cfg.mapa.desenharPortal ? 1 : 0) | (cfg.mapa.desenharRei ? 2 : 0) | (cfg.mapa.desenharMonumento ? 4 : 0);
        return new ColheitaBarraS2C(
                f.ordinal(), d.almas, cfg.barra.meta,
                ColheitaCalc.estagioExibido(fr, cfg.portoesMs(), agora, cfg.barra.estagioForcado),
                ColheitaCalc.pressao(fr, cfg.portoesMs(), agora, cfg.barra.estagioForcado),
                ritmo(), d.finalProntoMs, d.finalInicioMs, agora, cfg.fimMs(),
                m.dimensao(), p.x(), p.y(), p.z(), (float) p.escala(), p.yaw(),
                r.x(), r.y(), r.z(), (float) r.escala(),
                mo.x(), mo.y(), mo.z(), mo.yaw(), (float) mo.escala(),
                m.cx(), m.cy(), m.cz(), (float) m.raio(), desenho,
                cfg.teaser.titulo, cfg.teaser.subtitulo, corTeaser);
    }

    /** "RRGGBB" / "AARRGGBB", com ou sem "#" → ARGB; inválido = def. */
    static int cor(String hex, int def) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            long v = Long.parseLong(h, 16);
            // Up to 6 hex digits get an opaque alpha. For example, "FF8800" gives 0xFFFF8800,
            // while "80FF8800" is used as given. Non-hex or null input returns def.
            return h.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Manda a barra para todos: na hora se forçado ou se estágio/fase/pressão mudaram; mudança só de almas
     *  no máximo 1x por segundo; sem mudança, a cada 30 s. */
    public static void sincronizarBarra(MinecraftServer s, boolean forcar) {
        if (s == null) return;
        long agora = System.currentTimeMillis();
        ColheitaBarraS2C b = barra(agora);
        boolean mudou = b.almas() != almasEnviadas || b.estagio() != estagioEnviado
                || b.fase() != faseEnviada || b.pressao() != pressaoEnviada;
        // Souls are left out here on purpose. Only stage, phase or pressure changes bypass the
        // one-second throttle.
        boolean estrutural = b.estagio() != estagioEnviado || b.fase() != faseEnviada
                || b.pressao() != pressaoEnviada;
        // Skip the send unless one of these holds: it is forced, the stage, phase or pressure
        // changed, the soul count changed and at least 1000 ms have passed since the last send, or
        // the 30 s heartbeat is due. For example, a soul change 400 ms after a send waits for a
        // later call. No change at all waits until proximaBarraMs.
        if (!forcar && !estrutural && (!mudou || (agora - ultimaBarraMs) < 1000L) && agora < proximaBarraMs) return;
        almasEnviadas = b.almas();
        estagioEnviado = b.estagio();
        faseEnviada = b.fase();
        pressaoEnviada = b.pressao();
        ultimaBarraMs = agora;
        proximaBarraMs = agora + 30_000L;
        for (ServerPlayer p : s.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(b, p);
        }
    }

    // Status

    /** Resumo do estado para o comando de status. */
    public static String status() {
        ColheitaConfig cfg = cfg();
        if (servidor == null) return "servidor indisponível";
        ColheitaDados d = ColheitaDados.de(servidor);
        StringBuilder sb = new StringBuilder();
        sb.append("fase ").append(fase()).append(d.faseForcada.isBlank() ? " (automática)" : " (forçada pelo admin)")
                .append(" | barra ").append(d.almas).append(" / ").append(cfg.barra.meta)
                .append(String.format(java.util.Locale.ROOT, " (%.1f%%)", 100.0 * fracao()))
                .append(" | estágio ").append(estagio()).append(cfg.barra.estagioForcado >= 0 ? " (forçado)" : "")
                .append(" | anunciado ").append(d.estagioAnunciado)
                .append(String.format(java.util.Locale.ROOT, " | ritmo x%.2f | mult x%.2f", ritmo(), cfg.barra.multiplicador));
        sb.append("\n").append(ColheitaMapa.status())
                .append("\ncampo embutido v").append(d.campoVersao)
                .append(" | mobs vivos ").append(ColheitaMobs.vivos())
                .append(" | jogadores com ficha ").append(d.fichas.size());
        sb.append("\ngatilho do final: ").append(d.finalProntoMs > 0L
                ? "PRONTO desde " + java.time.Instant.ofEpochMilli(d.finalProntoMs) + " (" + d.finalOrigem + ")"
                : "aguardando 100%")
                .append(d.finalInicioMs > 0L ? " | final iniciado" : "")
                .append(d.finalFimMs > 0L ? " | final concluído" : "")
                .append(" | fim ").append(cfg.fim);
        sb.append("\nskript: prêmio ")
                .append(ColheitaPremios.comandoPremio.isBlank() ? "- (TP nativo, Zeni/Essência indisponíveis)" : "'" + ColheitaPremios.comandoPremio + "'")
                .append(" | estágio ").append(comandoEstagio.isBlank() ? "-" : "'" + comandoEstagio + "'");
        return sb.toString();
    }
}

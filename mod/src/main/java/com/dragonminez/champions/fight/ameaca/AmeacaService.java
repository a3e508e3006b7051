package com.dragonminez.champions.fight.ameaca;

import com.dragonminez.champions.artefatos.ArtefatosCombate;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.CombatTeleport;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.linhagem.ErroCombate;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.linhagem.TipoDefesa;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.network.C2S.DashC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Coordena as ameaças de uma carga: abre a janela de defesa do alvo (com a chegada prevista), atualiza,
 * registra esquivas e guardas e encerra no contato com o resultado para os dois lados. A classificação
 * pura vive em {@link AmeacaRegras}; aqui ficam a coreografia, as mensagens de rede e o tempo.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class AmeacaService {

    /**
     * Insertion order matters: scans and minhas.get(0) always meet the oldest open threat first.
     */
    private static final Map<Integer, Ameaca> ABERTAS = new LinkedHashMap<>();

    /** Por alvo: até quando uma esquiva depois do contato ainda conta como tardia, e de quem era o golpe. */
    private static final Map<UUID, PosChoque> POS_CHOQUE_ATE = new HashMap<>();

    private static final List<Tarefa> AGENDA = new ArrayList<>();

    /**
     * Ids start at 1 because 0 is the "not opened" return value of abrir.
     */
    private static int proximo = 1;

    private AmeacaService() {}

    /**
     * Abre a janela de defesa de uma carga recém soltada. Recebe a chegada prevista e o tipo; dali em
     * diante o serviço acompanha, atualiza e fecha. Devolve o id da ameaça, ou 0 se não abriu.
     */
    static int abrir(LivingEntity atk, LivingEntity vit, AmeacaTipo tipo, long previsto, int janela) {
        // Nothing opens on the client side or across levels, and nothing opens for a dead entity
        // or an attacker targeting itself.
        if (atk == null || vit == null || atk == vit || tipo == null || atk.m_9236_().m_5776_()
                || !atk.m_6084_() || !vit.m_6084_() || atk.m_9236_() != vit.m_9236_()) {
            return 0;
        }

        // Uma carga por atacante: a nova substitui a anterior em vez de empilhar.
        for (Ameaca velha : new ArrayList<>(ABERTAS.values())) {
            if (velha.atk == atk) {
                fechar0(velha, 0, "substituida");
            }
        }

        long agora = agora(vit);
        int id = proximo++;
        // After int overflow the counter restarts at 1, so ids never become 0 or negative.
        if (proximo <= 0) {
            proximo = 1;
        }
        Ameaca a = new Ameaca(id, atk, vit, tipo, agora);
        // Window is clamped to 1..10. A value of 0 or less takes the type's default; 25 becomes
        // 10.
        a.janela = Math.max(1, Math.min(10,
                janela <= 0 ? AmeacaRegras.janelaPadrao(tipo) : janela));
        a.previsto = previsto;
        a.atraso = atraso(vit);
        ABERTAS.put(id, a);

        // Uma nova carga cancela a marca de esquiva tardia da anterior.
        POS_CHOQUE_ATE.remove(vit.m_20148_());
        // Records what the target was told, so atualizar can skip identical resends.
        a.enviado = previsto;
        a.atrasoEnviado = a.atraso;
        a.net.open(atk, vit, 0, AmeacaRegras.pack(tipo.ordinal(), a.janela, a.atraso),
                restante(a, agora), atk.m_20182_(), atk.m_146908_());
        ChampionsCombatDebug.server(
                ChampionsCombatDebug.Category.COUNTER,
                "ameaca abre id=%d tipo=%s atk=%s vit=%s agora=%d previsto=%d janela=%d atraso=%d",
                id,
                tipo,
                atk.m_7755_().getString(),
                vit.m_7755_().getString(),
                agora,
                previsto,
                a.janela,
                a.atraso
        );
        return id;
    }

    /** Atualiza a chegada prevista; só reenvia ao alvo se a previsão ou o atraso mudaram. */
    static void atualizar(int id, long previsto) {
        Ameaca a = ABERTAS.get(id);
        if (a == null) {
            return;
        }
        a.previsto = previsto;
        a.atraso = atraso(a.vit);
        // Resends only when the arrival or the delay actually changed.
        if (a.enviado == previsto && a.atrasoEnviado == a.atraso) {
            return;
        }
        a.enviado = previsto;
        a.atrasoEnviado = a.atraso;

        // Only a player target gets the update; a mob target has no client to inform.
        if (a.vit instanceof ServerPlayer sp) {
            NetworkHandler.sendToPlayer(a.net.next(1,
                    AmeacaRegras.pack(a.tipo.ordinal(), a.janela, a.atraso), restante(a, agora(a.vit)),
                    a.atk.m_20182_(), a.atk.m_146908_()), sp);
        }
    }

    /**
     * O contato aconteceu em {@code contato}: encerra a ameaça, classifica o resultado e o envia aos dois
     * lados. Devolve o resultado para quem chamou.
     */
    static AmeacaResultado resolver(int id, long contato) {
        // Removed first, so a second resolver or fechar on the same id finds nothing and returns
        // NADA.
        Ameaca a = ABERTAS.remove(id);
        if (a == null) {
            return AmeacaResultado.NADA;
        }

        // Guarda segurada no momento do contato conta como guarda no contato.
        if (guardando(a.vit)) {
            a.guardaEm = contato;
        }

        a.atraso = atraso(a.vit);
        AmeacaResultado r = AmeacaRegras.classificar(a.esquivaEm, a.cedo, a.guardaEm, a.clash, contato,
                a.janela, a.atraso);
        ChampionsCombatDebug.server(
                ChampionsCombatDebug.Category.COUNTER,
                "ameaca resolve id=%d tipo=%s resultado=%s contato=%d previsto=%d esquiva=%s cedo=%s guarda=%s janela=%d atraso=%d",
                id,
                a.tipo,
                r,
                contato,
                a.previsto,
                a.esquivaEm == -2305843009213693952L ? "-" : Long.toString(a.esquivaEm),
                a.cedo,
                a.guardaEm == -2305843009213693952L ? "-" : Long.toString(a.guardaEm),
                a.janela,
                a.atraso
        );

        // A failure in the perfect-defense choreography is logged and must not stop the result
        // from reaching both sides.
        try {
            if (r == AmeacaResultado.PERFEITO && a.vit instanceof ServerPlayer def) {
                perfeito(a, def);
            }
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[Champions] ameaca perfect failed: {}", e.toString());
        }
        a.net.send(a.atk, a.vit, a.net.next(4,
                r.ordinal(), a.tipo.ordinal(), a.vit.m_20182_(), a.vit.m_146908_()));
        // The value -2305843009213693952L means "no dodge recorded". A clash leaves no late-dodge
        // mark. Example: contact 100 with delay 3 gives a deadline of 105.
        if (a.esquivaEm == -2305843009213693952L && r != AmeacaResultado.CLASH) {
            // Sem esquiva antes do contato: um dash logo depois é esquiva tardia (ver rotaDoDash).
            POS_CHOQUE_ATE.put(a.vit.m_20148_(), new PosChoque(contato + 2L + a.atraso, a.atk));
        }
        return r;
    }

    static void fechar(int id, String motivo) {
        Ameaca a = ABERTAS.get(id);
        if (a != null) {
            fechar0(a, AmeacaRede.motivo(motivo), motivo);
        }
    }

    /**
     * Linear scan; the number of open threats is expected to stay small.
     */
    static boolean ameacada(LivingEntity vit) {
        if (vit == null || ABERTAS.isEmpty()) {
            return false;
        }

        for (Ameaca a : ABERTAS.values()) {
            if (a.vit == vit) {
                return true;
            }
        }

        return false;
    }

    /** Marca a guarda, no instante atual, em todas as ameaças abertas contra o alvo enquanto ele segura. */
    static void registrarGuarda(LivingEntity vit, boolean segurando) {
        if (vit == null || !segurando) {
            return;
        }

        long agora = agora(vit);
        for (Ameaca a : ABERTAS.values()) {
            if (a.vit == vit) {
                a.guardaEm = agora;
            }
        }
    }

    /** Marca que o golpe da ameaça se chocou antes do contato. */
    static void marcarClash(int id) {
        Ameaca a = ABERTAS.get(id);
        if (a != null) {
            a.clash = true;
        }
    }

    /**
     * Decide o destino de um pedido de dash do servidor: {@code null} deixa o comportamento normal rodar;
     * {@link ChampionsCombatService.DashIntentResult#ACCEPTED} aceita o dash como esquiva;
     * {@link ChampionsCombatService.DashIntentResult#REJECTED} bloqueia.
     */
    public static ChampionsCombatService.DashIntentResult rotaDoDash(ServerPlayer p) {
        if (p == null) {
            return null;
        }
        if (!ameacada(p)) {
            // Esquiva tardia: a carga já acabou. Só a primeira tentativa é punida, porque a marca é consumida.
            PosChoque pc = POS_CHOQUE_ATE.remove(p.m_20148_());

            // Compares against the arrival time of the dash packet, not the tick it is handled on,
            // so network delay does not turn a late dodge into a free one.
            if (pc != null && AmeacaRelogio.deChegada(DashC2S.chegadaAtual()) <= pc.ate()) {
                if (pc.atk() != null) {
                    LinhagemServico.erro(p, pc.atk(), ErroCombate.ZANZOKEN);
                }
                aviso(p, pc.atk(), 0);
                return ChampionsCombatService.DashIntentResult.REJECTED;
            }
            return null;
        }
        return registrarEsquiva(p)
            ? ChampionsCombatService.DashIntentResult.ACCEPTED
            : ChampionsCombatService.DashIntentResult.REJECTED;
    }

    /**
     * Esquiva: marca a chegada do pedido em cada ameaça aberta contra o alvo que ainda não tinha esquiva,
     * cobra a esquiva e, se ela cair cedo, faz o salto. Devolve se a esquiva foi aceita.
     */
    static boolean registrarEsquiva(ServerPlayer p) {
        // Dead players and spectators cannot dodge.
        if (p == null || !p.m_6084_() || p.m_5833_()) {
            return false;
        }
        long agora = AmeacaRelogio.deChegada(DashC2S.chegadaAtual());

        // Ameaças contra este alvo ainda sem esquiva; uma segunda esquiva na mesma ameaça não vale.
        List<Ameaca> minhas = new ArrayList<>();
        boolean usada = false;

        for (Ameaca a : ABERTAS.values()) {
            if (a.vit != p) {
                continue;
            }

            if (a.esquivaEm == -2305843009213693952L) {
                minhas.add(a);
            } else {
                usada = true;
            }
        }

        // Nothing left to dodge. Only a repeat dodge on an already dodged threat gets warning 2;
        // with no threat at all it fails silently.
        if (minhas.isEmpty()) {
            if (usada) {
                aviso(p, null, 2);
            }
            return false;
        }

        // Busy or already in a Zanzoken defense: refused without charging and without a warning.
        if (ZanzokenDefense.active(p) || ChampionsCombatCoordinator.isBusy(p.m_20148_())) {
            return false;
        }

        // Payment comes before any mark, so a failed payment leaves every threat undodged and a
        // later press can still try.
        if (!ChampionsCombatService.ameacaPagarEsquiva(p)) {
            aviso(p, minhas.get(0).atk, 1);
            return false;
        }

        int at = atraso(p);
        ChampionsCombatDebug.server(
                ChampionsCombatDebug.Category.COUNTER,
                "ameaca esquiva vit=%s aperto=%d agoraServidor=%d previsto=%d atraso=%d",
                p.m_7755_().getString(),
                agora,
                AmeacaRelogio.agora(),
                minhas.get(0).previsto,
                at
        );

        // Um aperto só salta uma vez, mesmo com várias cargas abertas.
        Ameaca salto = null;

        // One press stamps the same time and delay on every threat against this target.
        for (Ameaca a : minhas) {
            a.esquivaEm = agora;
            a.atraso = at;

            if (AmeacaRegras.cedoNaHora(agora, a.previsto, a.janela, a.atraso)) {
                a.cedo = true;
                if (salto == null) {
                    salto = a;
                }
            }
        }

        // Not early: no jump. The target gets a local scene with code 6, and each threat reports
        // the dodge with flag 0.
        if (salto != null) {
            cedo(salto, p);
        } else {
            Ameaca a = minhas.get(0);
            new FightNet.Session(3, UUID.randomUUID(), p.m_19879_(), a.atk.m_19879_())
                    .open(p, a.atk, 6, 0, 0, p.m_20182_(), p.f_20883_);
            // Cada ameaça avisa pela própria sessão.
            for (Ameaca m : minhas) {
                m.net.send(m.atk, m.vit, m.net.next(3, 0, 0, p.m_20182_(), p.f_20883_));
            }
        }

        return true;
    }

    /**
     * Esquiva cedo: tira o alvo do lugar com um salto lateral (se houver ponto livre) e avisa todas as
     * ameaças já esquivadas contra ele.
     */
    private static void cedo(Ameaca a, ServerPlayer p) {
        // Guards against a double jump, since both registrarEsquiva and tick can reach here for
        // the same threat.
        if (a.saltou) {
            return;
        }
        a.saltou = true;
        a.cedo = true;

        LinhagemServico.erro(p, a.atk, ErroCombate.ZANZOKEN);
        Vec3 de = p.m_20182_();
        Vec3 para = pontoDoSalto(p, a.atk, 1.6);
        // Solta a reação de golpe antes de mover.
        HitReactions.release(p);

        if (para != null) {
            CombatTeleport.move(p, para.f_82479_, para.f_82480_, para.f_82481_);
        }

        // With no free point the target stays in place and the scene is played where it stands.
        Vec3 onde = para == null ? de : para;
        float yaw = p.m_146908_();
        p.m_183634_();
        p.f_19864_ = true;
        int flags = 7;
        final FightNet.Session s = new FightNet.Session(3, UUID.randomUUID(),
                p.m_19879_(), a.atk.m_19879_());
        s.open(p, a.atk, 0, 3, flags, de, p.f_20883_);
        s.next(p, a.atk, 2, 3, flags, onde, yaw);
        // Three ticks later the final step reads the position the player has by then, not the jump
        // point.
        agendar(3, () -> s.next(p, a.atk, 5, 3, flags, p.m_20182_(), p.f_20883_));

        // Every dodged threat against the target learns of the jump with flag 1, including those
        // whose dodge was not early.
        for (Ameaca m : ABERTAS.values()) {
            if (m.vit == p && m.esquivaEm != -2305843009213693952L) {
                m.net.send(m.atk, m.vit, m.net.next(3, 1, 0, onde, yaw));
            }
        }
    }

    /**
     * Defesa perfeita: registra a defesa, afasta o defensor do atacante (ou contra-ataca direto numa
     * ULTIMATE) e abre a janela de perseguição.
     */
    private static void perfeito(Ameaca a, ServerPlayer def) {
        LinhagemServico.defesaPerfeita(def, a.atk, TipoDefesa.ZANZOKEN);
        ArtefatosCombate.defesa(def, a.atk);

        // ULTIMATE goes straight to the counter: no reposition, no follow-up scene and no pursuit
        // window.
        if (a.tipo == AmeacaTipo.ULTIMATE) {
            ZanzokenDefense.contraAmeaca(def, a.atk, def.m_20182_(), true);

            return;
        }

        // Sem ponto lateral livre, tenta subir dois blocos.
        Vec3 de = def.m_20182_();
        Vec3 para = pontoDoSalto(def, a.atk, 2.5);

        // Fallback straight up 2 blocks, checked with the same box and line test.
        if (para == null && livre(def, de.m_82520_(0.0, 2.0, 0.0))) {
            para = de.m_82520_(0.0, 2.0, 0.0);
        }

        HitReactions.release(def);

        if (para != null) {
            CombatTeleport.move(def, para.f_82479_, para.f_82480_, para.f_82481_);
        }

        def.m_183634_();
        def.f_19864_ = true;

        Vec3 onde = para == null ? de : para;
        int flags = 2;
        final FightNet.Session s = new FightNet.Session(3, UUID.randomUUID(),
                def.m_19879_(), a.atk.m_19879_());

        s.open(def, a.atk, 0, 3, flags, de, def.f_20883_);
        s.next(def, a.atk, 2, 3, flags, onde, def.m_146908_());
        agendar(1, () -> s.next(def, a.atk, 4, 3, flags, def.m_20182_(), def.f_20883_));
        agendar(3, () -> s.next(def, a.atk, 5, 3, flags, def.m_20182_(), def.f_20883_));

        ChampionsCombatService.openPursuitWindow(def, a.atk, ChampionsCombatStateS2C.Kind.FOLLOW_UP);
    }

    private static void aviso(ServerPlayer p, LivingEntity atk, int tipo) {
        NetworkHandler.sendToPlayer(new FightSceneS2C(18, UUID.randomUUID(),
                6, atk == null ? p.m_19879_() : atk.m_19879_(), p.m_19879_(),
                tipo, 0, 0, p.m_20182_(), p.m_146908_()), p);
    }

    /**
     * Runs once per tick, at the END phase only.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!AGENDA.isEmpty()) {
            // Due tasks are gathered first and run afterwards, so a task calling agendar does not
            // modify AGENDA mid-iteration. Tasks added this way fire no earlier than the next
            // tick.
            List<Runnable> hora = new ArrayList<>();

            long t = event.getServer().m_129921_();
            Iterator<Tarefa> it = AGENDA.iterator();

            while (it.hasNext()) {
                Tarefa x = it.next();

                if (x.tick() <= t) {
                    hora.add(x.acao());
                    it.remove();
                }
            }

            for (Runnable r : hora) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn("[Champions] ameaca task failed: {}", e.toString());
                }
            }
        }

        if (ABERTAS.isEmpty()) {
            return;
        }

        // Copy, because tick can close and remove threats.
        for (Ameaca a : new ArrayList<>(ABERTAS.values())) {
            try {
                tick(a);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("[Champions] ameaca tick failed: {}", e.toString());
                // A threat whose tick throws is dropped without a close packet, so it cannot fail
                // again on every tick.
                ABERTAS.remove(a.id);
            }
        }
    }

    private static void tick(Ameaca a) {
        if (!valida(a)) {
            // Alguma ponta morreu, saiu ou mudou de mundo: fecha sem resolver.
            fechar0(a, 3, "invalida");
            return;
        }

        long agora = agora(a.vit);

        if (guardando(a.vit)) {
            a.guardaEm = agora;
        }

        // Expiry is 40 clock units after the predicted arrival, as a safety net when the caller
        // never resolves.
        if (agora > a.previsto + 40L) {
            // Ninguém resolveu a ameaça: fecha para o cliente não ficar preso.
            LogUtils.getLogger().debug("[Champions] ameaca {} expired without resolve", a.id);
            fechar0(a, 0, "expirou");
            return;
        }

        // Esquiva já registrada que passou do prazo armado sem ser cedo: o salto acontece agora.
        if (a.esquivaEm != -2305843009213693952L && !a.cedo
                && agora > AmeacaRegras.armadaAte(a.esquivaEm, a.janela, a.atraso) && a.vit instanceof ServerPlayer p) {
            cedo(a, p);
        }
    }

    private static boolean valida(Ameaca a) {
        if (!a.atk.m_6084_() || !a.vit.m_6084_() || a.atk.m_213877_() || a.vit.m_213877_()) {
            return false;
        }

        if (a.atk.m_9236_() != a.vit.m_9236_()) {
            return false;
        }

        return (!(a.vit instanceof ServerPlayer sp) || !sp.m_9232_())
            && (!(a.atk instanceof ServerPlayer sa) || !sa.m_9232_());
    }

    /** Fecha a ameaça uma vez só e avisa os clientes com o motivo. */
    private static void fechar0(Ameaca a, int motivo, String texto) {
        // A null remove means the threat is already closed, which makes closing idempotent. Only
        // the first caller sends the packet.
        if (ABERTAS.remove(a.id) == null) {
            return;
        }

        try {
            a.net.send(a.atk, a.vit, a.net.next(5,
                    motivo, a.tipo.ordinal(), a.atk.m_20182_(), a.atk.m_146908_()));
        } catch (RuntimeException e) {
            // Falha de envio não impede o fechamento.
            LogUtils.getLogger().debug("[Champions] ameaca close packet failed ({}): {}", texto, e.toString());
        }
    }

    private static long agora(Entity e) {
        return AmeacaRelogio.agora();
    }

    private static int restante(Ameaca a, long agora) {
        // Remaining time is clamped to -60..4000 before the int cast. Example: 5000 ahead sends
        // 4000, and 100 overdue sends -60.
        return (int) Math.max(-60L, Math.min(4000L, a.previsto - agora));
    }

    private static int atraso(LivingEntity e) {
        // Non-players always have a delay of 0.
        return e instanceof ServerPlayer sp ? AmeacaRegras.atraso(sp.f_8943_) : 0;
    }

    /** Agenda uma ação para daqui a {@code ticks} ticks do servidor (no mínimo 1). */
    private static void agendar(int ticks, Runnable r) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a running server the base is 0, which makes the task due on the first tick that
        // runs.
        long base = server == null ? 0L : server.m_129921_();
        AGENDA.add(new Tarefa(base + Math.max(1, ticks), r));
    }

    /** O alvo está segurando a guarda (bloqueio vanilla ou estado de bloqueio dos stats)? */
    static boolean guardando(LivingEntity e) {
        if (e == null) {
            return false;
        }

        if (e.m_21254_()) {
            return true;
        }

        return StatsProvider.get(StatsCapability.INSTANCE, e)
            .map(d -> d.getStatus().isBlocking()).orElse(false);
    }

    /**
     * Ponto de salto para o lado, a {@code dist} blocos, preferindo o lado para onde o jogador já se move;
     * no empate decide a paridade do id. Devolve {@code null} se nenhuma tentativa estiver livre.
     */
    private static Vec3 pontoDoSalto(ServerPlayer p, LivingEntity atk, double dist) {
        if (!(p.m_9236_() instanceof ServerLevel)) {
            return null;
        }

        // Direction from attacker to player, flattened to the horizontal plane.
        Vec3 linha = p.m_20182_().m_82546_(atk.m_20182_());

        linha = new Vec3(linha.f_82479_, 0.0, linha.f_82481_);
        // If the two stand at almost the same spot, the player's facing is used instead, so a zero
        // vector is never normalized.
        if (linha.m_82556_() < 1.0E-4) {
            linha = Vec3.m_82498_(0.0F, p.m_146908_());
        }

        linha = linha.m_82541_();

        // lado is the horizontal perpendicular of linha.
        Vec3 lado = new Vec3(-linha.f_82481_, 0.0, linha.f_82479_);
        // Velocity comes from the previous-tick position. Lateral speed above 0.05 picks that
        // side; otherwise the id parity decides.
        Vec3 vel = p.m_20182_().m_82492_(p.f_19854_, p.f_19855_, p.f_19856_);
        double vlat = vel.f_82479_ * lado.f_82479_ + vel.f_82481_ * lado.f_82481_;
        int sinal = Math.abs(vlat) > 0.05 ? (vlat > 0.0 ? 1 : -1) : ((p.m_19879_() & 1) == 0 ? 1 : -1);

        // Lado cheio, lado oposto, diagonais mais curtas e por fim para longe do atacante.
        double[][] tentativas = {
            {dist, 0.0},
            {-dist, 0.0},
            {dist * 0.65, 0.4},
            {-dist * 0.65, 0.4},
            {0.0, 1.2},
        };

        for (double[] t : tentativas) {
            // t[0] is the sideways distance times sinal, and t[1] is the distance along linha,
            // away from the attacker.
            Vec3 alvo = p.m_20182_().m_82549_(lado.m_82490_(t[0] * sinal)).m_82549_(linha.m_82490_(t[1]));
            if (livre(p, alvo)) {
                return alvo;
            }
        }

        return null;
    }

    /** A caixa do jogador cabe em {@code pes} e nenhum bloco corta o caminho do centro até lá. */
    private static boolean livre(ServerPlayer p, Vec3 pes) {
        if (!(p.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // The player's box, shifted to the target feet position, must not collide.
        if (!level.m_45756_(p, p.m_20191_().m_82383_(pes.m_82546_(p.m_20182_())))) {
            return false;
        }
        Vec3 meio = p.m_20191_().m_82399_();
        // The ray runs from the box center to the same height at the target, so a jump cannot pass
        // through a wall.
        Vec3 m = pes.m_82520_(0.0, p.m_20206_() * 0.5, 0.0);

        return level.m_45547_(new ClipContext(meio, m,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** Fecha as ameaças em que a entidade é atacante ou alvo e apaga a marca de esquiva tardia dela. */
    private static void soltar(Entity e) {
        if (e == null) {
            return;
        }

        for (Ameaca a : new ArrayList<>(ABERTAS.values())) {
            if (a.atk == e || a.vit == e) {
                fechar0(a, 3, "saiu");
            }
        }

        POS_CHOQUE_ATE.remove(e.m_20148_());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server-side deaths release state; the maps are server-only.
        if (!event.getEntity().m_9236_().m_5776_()) {
            soltar(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        soltar(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        soltar(event.getEntity());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Static state outlives the server, so it is cleared to start empty on the next start in
        // the same process.
        ABERTAS.clear();
        POS_CHOQUE_ATE.clear();
        AGENDA.clear();
    }

    public static int abertas() {
        return ABERTAS.size();
    }

    /** Prazo da esquiva tardia e o atacante da carga já resolvida. */
    private record PosChoque(long ate, LivingEntity atk) {}

    /**
     * tick is an absolute server tick count, compared with the server's current tick.
     */
    private record Tarefa(long tick, Runnable acao) {}

    /** Estado de uma ameaça aberta: as duas pontas, a previsão de chegada e as marcas de defesa. */
    static final class Ameaca {
        final int id;
        final FightNet.Session net;
        final LivingEntity atk;
        final LivingEntity vit;
        final AmeacaTipo tipo;
        final long aberta;
        long previsto;
        /**
         * enviado and atrasoEnviado hold the last values sent to the target, for change detection
         * in atualizar.
         */
        long enviado;
        int janela;
        int atraso;
        int atrasoEnviado;
        /**
         * -2305843009213693952L means "unset" for esquivaEm and guardaEm; every check compares
         * against this exact value.
         */
        long esquivaEm = -2305843009213693952L;
        boolean cedo;
        /**
         * Set once, by cedo, so a single threat jumps at most once.
         */
        boolean saltou;
        long guardaEm = -2305843009213693952L;
        boolean clash;

        Ameaca(int id, LivingEntity atk, LivingEntity vit, AmeacaTipo tipo, long agora) {
            this.id = id;
            this.atk = atk;
            this.vit = vit;
            this.tipo = tipo;
            this.aberta = agora;
            this.net = new FightNet.Session(18, UUID.randomUUID(), atk.m_19879_(), vit.m_19879_());
        }
    }
}

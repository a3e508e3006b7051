package com.dragonminez.champions.sagamotor;

import com.dragonminez.champions.sagamotor.logica.CanalArea;
import com.dragonminez.champions.sagamotor.logica.Canalizar;
import com.dragonminez.champions.sagamotor.logica.ObjetivoReserva;
import com.dragonminez.champions.sagarof.missoes.RofObjetivos;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaAltura;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaConfig;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaPlacements;
import com.dragonminez.champions.sagasuper.npcs.NpcsSagaServico;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.UseGiftObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Estado vivo dos objetivos CHANNEL e USE_GIFT, por (jogador, missao, indice
 * do objetivo). Objetivos do RoF sao delegados ao RofObjetivos.
 *
 * O ponto do canal vem das coordenadas do objetivo quando existem; senao do
 * NPC (npc_id); sem nenhum dos dois, o canal vale em qualquer lugar.
 */
public final class ObjetivosMotor {

    private ObjetivosMotor() {}

    /**
     * A CHANNEL or USE_GIFT state that progresso() has not asked about for more than 10 s is
     * dropped on the next tick. Each call refreshes the state's visto, so the state lives only
     * while the objective keeps being polled.
     */
    private static final long DESARMA_MS = 10_000L;
    /** -Ddragonminez.champions.canal.debug=true: loga a matematica do canal
     *  (a cada ~1 s). */
    private static final boolean DEBUG =
            Boolean.getBoolean("dragonminez.champions.canal.debug");
    private static final Map<Chave, Canal> CANAIS = new HashMap<>();
    private static final Map<Chave, Dom> DONS = new HashMap<>();

    private static long agora() {
        return System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // Contagem por objetivo
    // ------------------------------------------------------------------
    public static int progresso(ServerPlayer p, String quest, int indice,
                                QuestObjective o, int atual, int alvo) {
        // RoF objectives are handled only by RofObjetivos and never reach the CHANNEL/USE_GIFT
        // branches.
        if (RofObjetivos.eh(o)) return RofObjetivos.progresso(p, quest, indice, o, atual, alvo);
        final long agora = agora();
        if (o instanceof ChannelObjective c) return canal(p, quest, indice, c, atual, alvo, agora);
        if (o instanceof UseGiftObjective u) return dom(p, quest, indice, u, atual, alvo, agora);
        // Other objective types are returned unchanged.
        return atual;
    }

    // ------------------------------------------------------------------
    // Canal
    // ------------------------------------------------------------------
    private static int canal(ServerPlayer p, String quest, int indice,
                             ChannelObjective o, int atual, int alvo, long agora) {
        if (!SagaMotorConfig.canalizar()) {
            // With channelling disabled nothing is armed, and the fallback rule decides the
            // progress.
            return ObjetivoReserva.progresso(false, o.getFallback(), 0, atual, alvo);
        }
        Chave k = new Chave(p.m_20148_(), quest, indice);
        // The state is created only on the first call, seeded with that call's atual. Later atual
        // values do not reset it. The Canalizar count is what advances from then on.
        Canal st = CANAIS.computeIfAbsent(k, x -> new Canal(o, atual));
        st.visto = agora;
        int prog = ObjetivoReserva.progresso(true, o.getFallback(),
                st.c.progresso(), atual, alvo);
        // Reaching the target discards the state, so a later arming of the same key starts from a
        // new seed.
        if (prog >= alvo) CANAIS.remove(k);
        return prog;
    }

    // ------------------------------------------------------------------
    // Usar Dom
    // ------------------------------------------------------------------
    private static int dom(ServerPlayer p, String quest, int indice,
                           UseGiftObjective o, int atual, int alvo, long agora) {
        // If any of the three checks fails, nothing is armed and the fallback rule decides.
        if (!SagaMotorConfig.usarDom() || !SagaMotorApi.domExiste()
                || !SagaMotorApi.domDisponivel(p)) {
            return ObjetivoReserva.progresso(false, o.getFallback(), 0, atual, alvo);
        }
        // Unlike CANAIS, a Dom is never removed on completion. It goes only by timeout, sair or
        // limpar.
        Dom st = DONS.computeIfAbsent(new Chave(p.m_20148_(), quest, indice),
                x -> new Dom(o, atual));
        st.visto = agora;
        return ObjetivoReserva.progresso(true, o.getFallback(), st.conta, atual, alvo);
    }

    // ------------------------------------------------------------------
    // Tick: passo do canal
    // ------------------------------------------------------------------
    public static void tick(MinecraftServer server) {
        RofObjetivos.tick(server);
        if (CANAIS.isEmpty() && DONS.isEmpty()) return;
        final long agora = agora();

        DONS.values().removeIf(st -> agora - st.visto > DESARMA_MS);

        // An explicit iterator is used so entries can be removed during the loop. Removing through
        // CANAIS itself here would throw ConcurrentModificationException.
        Iterator<Map.Entry<Chave, Canal>> it = CANAIS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Chave, Canal> e = it.next();
            Canal st = e.getValue();
            // The timeout is checked before looking up the player, so a stale entry is dropped
            // even for a player who is online.
            if (agora - st.visto > DESARMA_MS) { it.remove(); continue; }

            ServerPlayer p = server.m_6846_().m_11259_(e.getKey().jogador());
            // A player who is not found loses the channel at once. It is not kept until the
            // timeout.
            if (p == null) { it.remove(); continue; }

            boolean carregando = StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(s -> s.getStatus().isChargingKi()).orElse(false);
            boolean dentro = noPonto(p, st, agora);
            st.dentro = dentro;
            st.carregando = carregando;
            // A forced state skips passo, so the tick cannot pull back the progress set by
            // concluirCanal. The zone check and the warnings still run.
            if (!st.forcado) st.c.passo(agora, dentro, carregando);

            avisar(p, st, agora);

            if (DEBUG && agora - st.logEm >= 1000L) {
                st.logEm = agora;
                LogUtils.getLogger().info(
                        "[rt1-canal] {} {} obj {}: {}", p.m_36316_().getName(),
                        e.getKey().quest(), e.getKey().indice(), linha(p, st, agora));
            }
        }
    }

    /** Esta dentro do ponto do canal? Com coordenadas, o centro e' o bloco
     *  delas; com npc_id, o centro e' renovado a cada 2 s. Com a zona de area
     *  DESLIGADA vale o raio do Canalizar em volta da entidade; com ela LIGADA
     *  o centro vem de centroArea e a zona e' a faixa da area. */
    private static boolean noPonto(ServerPlayer p, Canal st, long agora) {
        ChannelObjective o = st.o;
        final boolean area = SagaMotorConfig.canalArea();
        if (o.hasCoords()) {
            st.fonte = "coordenadas";
            // The center is the middle of the block in X and Z, while Y stays at the block's base.
            // For example, (10, 64, -3) gives (10.5, 64, -2.5).
            st.centro = new Vec3(o.getX() + 0.5, o.getY(), o.getZ() + 0.5);
            double dx = p.m_20185_() - st.centro.f_82479_;
            double dy = p.m_20186_() - st.centro.f_82480_;
            double dz = p.m_20189_() - st.centro.f_82481_;
            return area ? CanalArea.dentro(faixa(st), dx, dy, dz)
                    : st.c.dentro(dx, dy, dz);
        }
        // With neither coordinates nor npc_id, noPonto() always answers true.
        if (o.getNpcId() == null || o.getNpcId().isEmpty()) {
            st.fonte = "sem ponto (vale em qualquer lugar)";
            return true;
        }
        if (!area) {
            // centro = posicao do primeiro NPC com esse npc_id a ate 48 blocos
            if (agora - st.centroEm > 2000L) {
                // The center is cleared before the search. If no NPC is found, it stays null until
                // the next refresh, and the player counts as outside.
                st.centroEm = agora; st.centro = null; st.fonte = "entidade (area desligada)";
                for (QuestNPCEntity n : p.m_284548_().m_45976_(
                        QuestNPCEntity.class, p.m_20191_().m_82400_(48.0))) {
                    // This takes the first match in list order, not the nearest one. The area
                    // branch takes the nearest.
                    if (o.getNpcId().equals(n.getNpcId())) { st.centro = n.m_20182_(); break; }
                }
                st.entidade = st.centro;
            }
            Vec3 c = st.centro;
            return c != null && st.c.dentro(p.m_20185_() - c.f_82479_,
                    p.m_20186_() - c.f_82480_, p.m_20189_() - c.f_82481_);
        }
        if (agora - st.centroEm > 2000L) {
            st.centroEm = agora;
            centroArea(p, st, o.getNpcId());
        }
        Vec3 c = st.centro;
        return c != null && CanalArea.dentro(faixa(st),
                p.m_20185_() - c.f_82479_, p.m_20186_() - c.f_82480_,
                p.m_20189_() - c.f_82481_);
    }

    /** Faixa da zona: raio da regra do Canalizar e tolerancias abaixo/acima
     *  da configuracao. */
    private static CanalArea.Faixa faixa(Canal st) {
        return new CanalArea.Faixa(st.c.regras().raio(),
                SagaMotorConfig.canalAbaixo(), SagaMotorConfig.canalAcima());
    }

    /** Centro da zona por NPC: 1) o ponto instalado desse NPC na dimensao, se
     *  estiver a ate 64 blocos no plano; 2) senao a entidade mais proxima, com
     *  a altura do ponto quando conhecida; 3) sem nada, o centro fica nulo. */
    private static void centroArea(ServerPlayer p, Canal st, String npcId) {
        // Everything is reset first, so every path that finds nothing, including a caught
        // exception, leaves the center null.
        st.centro = null;
        st.fonte = "nenhum (sem NPC '" + npcId + "' perto)";
        st.entidade = null;
        QuestNPCEntity ent = null; double bd = Double.MAX_VALUE;
        for (QuestNPCEntity n : p.m_284548_().m_45976_(QuestNPCEntity.class,
                p.m_20191_().m_82400_(48.0))) {
            if (!npcId.equals(n.getNpcId())) continue;
            // bd starts at Double.MAX_VALUE, so the first match always wins. After that the match
            // with the smallest m_20280_ value is kept.
            double d = n.m_20280_(p); if (d < bd) { bd = d; ent = n; }
        }
        // entidade is filled even when the installed point wins. It is only shown in diagnostico.
        if (ent != null) st.entidade = ent.m_20182_(); // diagnostico
        try {
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            NpcsSagaPlacements.Instalado inst = NpcsSagaPlacements.ondeInstalado(
                    NpcsSagaConfig.get(), dim, npcId, NpcsSagaServico::mesmaDim);
            if (inst != null && inst.npc() != null
                    && Math.hypot(inst.npc().x - p.m_20185_(), inst.npc().z - p.m_20189_()) <= 64.0) {
                st.centro = new Vec3(inst.npc().x, inst.npc().y, inst.npc().z);
                st.fonte = "ponto instalado " + inst.npc().id;
                return;
            }
        } catch (RuntimeException | LinkageError ignorada) {}
        if (ent != null) {
            // When no target height is returned, the entity's own Y is used.
            Double alvo = NpcsSagaAltura.alvo(ent);
            st.centro = new Vec3(ent.m_20185_(),
                    alvo != null ? alvo : ent.m_20186_(), ent.m_20189_());
            st.fonte = "entidade " + npcId + (alvo != null ? " (altura do ponto)" : "");
        }
    }

    /** Voz do canal: fora do circulo / sem carga / canalizando / golpe, na
     *  action-bar, ~2x/s. So quando os avisos estao ligados na configuracao. */
    private static void avisar(ServerPlayer p, Canal st, long agora) {
        // The throttle is checked before the config. avisoEm advances only when warnings are
        // enabled, so enabling them later shows a message at once.
        if (agora - st.avisoEm < 500L) return;
        if (!SagaMotorConfig.canalAvisos()) return;
        st.avisoEm = agora;
        Vec3 c = st.centro;
        // Without a center, dist is NaN and aviso gets false for the center flag.
        double dist = c == null ? Double.NaN : CanalArea.distH(
                p.m_20185_() - c.f_82479_, p.m_20189_() - c.f_82481_);
        Canalizar.Regras rg = st.c.regras();
        CanalArea.Aviso a = CanalArea.aviso(c != null, dist,
                SagaMotorConfig.canalAvisoRaio(), st.dentro, st.carregando,
                rg.exigeCarga(), st.golpeEm == Long.MIN_VALUE ? -1
                        : agora - st.golpeEm, st.c.completo());
        net.minecraft.network.chat.MutableComponent msg = switch (a) {
            case FORA -> net.minecraft.network.chat.Component.m_237113_(
                    CanalTextos.t(p, "dmz_canal.fora", "Entre no círculo do ritual · %s m",
                            Math.max(1, Math.round(dist))))
                    .m_130940_(net.minecraft.ChatFormatting.YELLOW);
            case SEM_CARGA -> net.minecraft.network.chat.Component.m_237113_(
                    CanalTextos.t(p, "dmz_canal.sem_carga",
                            "Segure a carga de ki dentro do círculo"))
                    .m_130940_(net.minecraft.ChatFormatting.GOLD);
            case CANALIZANDO -> net.minecraft.network.chat.Component.m_237113_(
                    CanalTextos.t(p, "dmz_canal.canalizando", "Canalizando o ritual  %s  %s/%s s",
                            CanalArea.barra(st.c.fracao(), 10), st.c.progresso(),
                            (int) Math.round(rg.segundos())))
                    .m_130940_(net.minecraft.ChatFormatting.AQUA);
            case GOLPE -> net.minecraft.network.chat.Component.m_237113_(
                    CanalTextos.t(p, "dmz_canal.golpe", "O golpe quebrou a concentração!"))
                    .m_130940_(net.minecraft.ChatFormatting.RED);
            // Any other Aviso value sends nothing to the action bar.
            default -> null;
        };
        if (msg != null) p.m_5661_(msg, true);
    }

    // ------------------------------------------------------------------
    // Feeds: golpe recebido e Dom usado
    // ------------------------------------------------------------------
    public static void golpe(ServerPlayer p) {
        golpe(p, "");
    }

    /** Golpe recebido em todos os canais armados do jogador. {@code quem} fica
     *  guardado so' para o log e o diagnostico. */
    public static void golpe(ServerPlayer p, String quem) {
        if (CANAIS.isEmpty()) return;
        final long agora = agora();
        for (Map.Entry<Chave, Canal> e : CANAIS.entrySet()) {
            // A hit counts against every armed channel of this player, whatever the quest.
            if (!e.getKey().jogador().equals(p.m_20148_())) continue;
            Canal st = e.getValue();
            st.c.golpe();
            st.golpes++;
            st.golpeEm = agora;
            // A null quem is stored as "", because linha() calls golpeDe.isEmpty().
            st.golpeDe = quem == null ? "" : quem;
        }
    }

    /** Dom usado: conta para os USE_GIFT armados do jogador. */
    static void domUsado(ServerPlayer p, String gift) {
        if (DONS.isEmpty()) return;
        for (Map.Entry<Chave, Dom> e : DONS.entrySet()) {
            if (!e.getKey().jogador().equals(p.m_20148_())) continue;
            Dom st = e.getValue();
            // The short-circuit skips the 32-block entity scan when the objective does not require
            // a fight.
            boolean emLuta = st.o.isInFight() && emLuta(p, e.getKey().quest());
            if (ObjetivoReserva.domConta(st.o.getGift(), gift, st.o.isInFight(), emLuta)) {
                st.conta++;
            }
        }
    }

    /** Combate real: alguma DBSagasEntity da quest em 32 blocos do jogador. */
    private static boolean emLuta(ServerPlayer p, String questKey) {
        for (var s : p.m_284548_().m_45976_(DBSagasEntity.class,
                p.m_20191_().m_82400_(32.0))) {
            // Only entities whose persistent dmz_quest_key tag matches this quest count. Entities
            // from other quests nearby do not.
            if (s.m_6084_() && questKey.equals(
                    s.getPersistentData().m_128461_("dmz_quest_key"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every CHANNEL, USE_GIFT and RoF state of one player, across all quests.
     */
    public static void sair(java.util.UUID jogador) {
        CANAIS.keySet().removeIf(k -> k.jogador().equals(jogador));
        DONS.keySet().removeIf(k -> k.jogador().equals(jogador));
        RofObjetivos.sair(jogador);
    }

    /**
     * Clears all live state for all players.
     */
    public static void limpar() {
        CANAIS.clear();
        DONS.clear();
        RofObjetivos.limpar();
    }

    /** Resumo do estado vivo (CHANNEL + USE_GIFT + RoF). */
    public static String descricao() {
        return "canais=" + CANAIS.size() + " dons=" + DONS.size() + " " + RofObjetivos.descricao();
    }

    private static String f1(double v) {
        // Locale.ROOT: em locale com virgula o %.1f sairia "33,2"
        return Double.isFinite(v) ? String.format(java.util.Locale.ROOT, "%.1f", v) : "-";
    }

    private static String xyz(Vec3 v) {
        return v == null ? "-" : f1(v.f_82479_) + " " + f1(v.f_82480_) + " " + f1(v.f_82481_);
    }

    /** Linha curta do estado do canal: distancia, dentro/fora, golpes. */
    private static String linha(ServerPlayer p, Canal st, long agora) {
        Vec3 c = st.centro;
        String dist = c == null ? "sem centro"
                : "dist plano " + f1(CanalArea.distH(p.m_20185_() - c.f_82479_,
                        p.m_20189_() - c.f_82481_))
                        + ", dy " + f1(p.m_20186_() - c.f_82480_);
        return "progresso " + st.c.progresso() + "/" + (int) Math.round(st.c.regras().segundos())
                + " (" + f1(st.c.fracao() * st.c.regras().segundos()) + " s) | "
                + (st.dentro ? "DENTRO" : "fora") + " (" + dist + ") | carga de ki: "
                + (st.carregando ? "SIM" : "nao")
                + (st.c.regras().exigeCarga() ? "" : " (nao exigida)") + " | golpes: "
                + st.golpes + (st.golpeEm == Long.MIN_VALUE ? ""
                : " (ultimo ha " + f1((agora - st.golpeEm) / 1000.0) + " s"
                + (st.golpeDe.isEmpty() ? "" : ", " + st.golpeDe) + ")");
    }

    /**
     * Leitura de somente-leitura do estado dos canais ARMADOS pra esse jogador:
     * configuracao do motor, progresso, centro e de onde ele saiu, posicao da
     * entidade, posicao do jogador e o estado que o motor ve. So le e monta linhas.
     */
    public static List<String> diagnostico(ServerPlayer p) {
        List<String> r = new ArrayList<>();
        long agora = agora();
        r.add("motor: canalizar=" + SagaMotorConfig.canalizar() + " area=" + SagaMotorConfig.canalArea()
                + " (abaixo " + f1(SagaMotorConfig.canalAbaixo()) + ", acima "
                + f1(SagaMotorConfig.canalAcima()) + ") avisos=" + SagaMotorConfig.canalAvisos()
                + " | " + NpcsSagaAltura.resumo());
        boolean algum = false;
        for (Map.Entry<Chave, Canal> e : CANAIS.entrySet()) {
            if (!e.getKey().jogador().equals(p.m_20148_())) continue;
            algum = true;
            Canal st = e.getValue();
            r.add("canal ARMADO: " + e.getKey().quest() + " obj " + e.getKey().indice()
                    + " (npc " + st.o.getNpcId() + ", raio " + f1(st.c.regras().raio())
                    + ", " + (int) Math.round(st.c.regras().segundos()) + " s, perguntado ha "
                    + f1((agora - st.visto) / 1000.0) + " s)");
            r.add("  centro: " + st.fonte + " em " + xyz(st.centro)
                    + " | entidade: " + xyz(st.entidade)
                    + (st.entidade != null && st.centro != null
                    ? " (dy da entidade " + f1(st.entidade.f_82480_ - st.centro.f_82480_) + ")" : ""));
            r.add("  jogador em " + xyz(p.m_20182_()) + " | " + linha(p, st, agora));
        }
        if (!algum) {
            r.add("nenhum canal armado para " + p.m_36316_().getName()
                    + " (so arma quando o CHANNEL e o objetivo ATUAL de uma missao ACEITA; com canalizar=false o objetivo conclui sozinho)");
        }
        return r;
    }

    /**
     * Conclusao forcada dos canais ARMADOS do jogador: poe o progresso no alvo
     * de segundos e marca o estado como FORCADO, para o tick nao recalcular o
     * progresso. Devolve true se achou algum canal ARMADO desse jogador.
     */
    public static boolean concluirCanal(ServerPlayer p) {
        boolean algum = false;
        for (Map.Entry<Chave, Canal> e : CANAIS.entrySet()) {
            if (!e.getKey().jogador().equals(p.m_20148_())) continue;
            Canal st = e.getValue();
            // Rounding up means fractional durations still reach the target. For example, 7.5 s is
            // set to 8.
            st.c.comInicio((int) Math.ceil(st.c.regras().segundos()));
            // The flag is never cleared. The state ends only by reaching the target, the timeout,
            // sair or limpar.
            st.forcado = true;   // trava o motor: o progresso nao e' sobrescrito
            algum = true;
        }
        return algum;
    }

    /** Progresso em SEGUNDOS do canal ARMADO desse jogador (-1 se nao houver canal). */
    public static int progressoCanal(ServerPlayer p) {
        // If the player has several armed channels, which one answers depends on HashMap order and
        // is not fixed.
        for (Map.Entry<Chave, Canal> e : CANAIS.entrySet()) {
            if (e.getKey().jogador().equals(p.m_20148_())) return e.getValue().c.progresso();
        }
        return -1;
    }

    /** O motor ACHA que o jogador esta dentro do ponto do canal ARMADO dele? */
    public static boolean dentroDoCanal(ServerPlayer p) {
        // This is the value from the last tick. A channel not yet ticked reads false.
        for (Map.Entry<Chave, Canal> e : CANAIS.entrySet()) {
            if (e.getKey().jogador().equals(p.m_20148_())) return e.getValue().dentro;
        }
        return false;
    }

    // ------------------------------------------------------------------

    private record Chave(java.util.UUID jogador, String quest, int indice) {}

    /**
     * Estado vivo do CANAL: a regra vive no {@link Canalizar}; aqui so fica o
     * que depende do jogador/do mundo - se ele esta dentro do ponto, se esta
     * carregando ki, quando perguntou por ultimo (desarme) e quantos golpes
     * tomou (diagnostico).
     */
    private static final class Canal {
        final ChannelObjective o;
        final Canalizar c;
        long visto;         // ultima vez perguntado (desarme ~10 s)
        /**
         * 0 makes the first noPonto() call refresh the center immediately.
         */
        long centroEm = 0L; // quando o centro foi renovado pela ultima vez (2 s)
        Vec3 centro;        // centro do ponto: coordenadas, entidade ou ponto instalado
        String fonte = "-"; // de onde o centro saiu (diagnostico)
        Vec3 entidade;      // posicao da entidade-NPC achada (diagnostico)
        boolean dentro;     // estado do ultimo tick
        boolean carregando;
        boolean forcado;    // concluido a forca -> o motor NAO mexe no progresso
        /**
         * Long.MIN_VALUE means no hit yet. Both avisar and linha test for it.
         */
        long golpeEm = Long.MIN_VALUE; // ultimo golpe recebido
        long avisoEm = 0L;  // ultimo aviso de zona na action-bar (~2x/s)
        long logEm = 0L;    // ultimo log de matematica (-Ddragonminez.champions.canal.debug)
        int golpes;
        String golpeDe = "";

        Canal(ChannelObjective o, int progressoAtual) {
            this.o = o;
            this.c = new Canalizar(new Canalizar.Regras(o.getSeconds(), o.getRadius(),
                    o.isRequireCharge(), o.isInterruptOnHit(), o.getDecay()))
                    .comInicio(progressoAtual);
        }
    }

    /** Estado vivo do USE_GIFT. */
    private static final class Dom {
        final UseGiftObjective o;
        int conta;
        long visto;

        Dom(UseGiftObjective o, int conta) {
            this.o = o;
            this.conta = conta;
        }
    }
}

/*
 * Runs, for each player, the search for seven scattered spheres tied to configured quests, ending
 * in a ring where waiting starts the dragon scene through CenaDragao.iniciar. On every tenth
 * server tick, passo picks one quest whose summon is due. For that quest it scatters the spheres
 * around the player (espalhar), settles the unfound ones on the ground (visiveis), and marks the
 * ones touched along the path or caught by the rede. Once all seven are found it draws them in a
 * ring (anel), and passoCentro waits for the player inside it. Saved progress lives in the
 * player's "PlayerPersisted" compound and is read and written through EsferasMissaoRegras. The
 * in-memory Lembra per UUID only tracks client sync (packets 21 and 22), the far-away timer, the
 * rede and the previous position. Quest start, completion and failure wipe the saved state; login,
 * respawn and dimension change force a resend; logout and server stop drop the memory.
 */
package com.dragonminez.champions.dragon.cena;

import com.dragonminez.champions.bosses.fenda.SalaServico;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.dragonminez.champions.herdeiro.via.ViaAprendizVetos;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagasuper.itens.ItensDeCena;
import com.dragonminez.champions.sagasuper.navio.NavioEsferasRegras;
import com.dragonminez.champions.sagasuper.navio.NavioSaga;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Esferas do dragao das missoes: espalhar, procurar, achar e o anel do pedido, por jogador.
 * O estado de cada missao fica no {@code PersistentData} do jogador; iniciar a cena fica no {@link CenaDragao}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EsferasMissao {

    /**
     * Static holder only; every member is static and no instance is ever built.
     */
    private EsferasMissao() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Used both as the key passed to ChampionsCosmosConfig and as the fallback world id when that
     * lookup throws.
     */
    static final String NAMEK = "dragonminez:namek";

    /**
     * passo runs only when the tick counter is a multiple of this, so at the standard 20 ticks per
     * second each player gets two steps a second.
     */
    private static final int PASSO_TIQUES = 10;

    /**
     * An unchanged drawing is resent once this many counted ticks have passed since the last send,
     * about five seconds at 20 ticks per second.
     */
    private static final int REENVIO_TIQUES = 100;

    /**
     * Per-player memory that is never saved to disk. It holds only what was sent to the client and
     * the transient timers; all of it can be rebuilt, so reenviar, limpar and doSlot reset parts
     * of it freely.
     */
    private static final class Lembra {

        /**
         * Key of the last drawing sent, "" after a clear. "-" can never equal a real key, because
         * real keys always contain "|", and it is not empty, so it forces the next enviarDesenho
         * to send.
         */
        String enviado = "-";

        /**
         * Value of the tick counter at the last drawing send, compared against REENVIO_TIQUES.
         */
        long enviadoEm;

        /**
         * Last count sent per quest through packet 22, with -1 meaning cleared; enviarProgresso
         * skips a send when the new count equals this.
         */
        final Map<String, Integer> progresso = new HashMap<>();

        /**
         * -1 while no far-away streak is running; it is set back to -1 after a re-scatter, a clear
         * or a slot restore.
         */
        long longeDesde = -1;

        /**
         * Lingering-catch state for the rede; it is zeroed whenever the spheres move or the memory
         * is reset, so old timing never carries over.
         */
        final NavioEsferasRegras.Rede rede = new NavioEsferasRegras.Rede();

        /**
         * World id and x, y, z of the player at the end of the previous step; antes stays null
         * until the first step, which makes livre fall back to a default drop.
         */
        String dimAntes;
        double[] antes;

        /**
         * Wall-clock ms of the last wrong-world hint; it starts at 0, so the first hint is shown
         * immediately.
         */
        long avisoLugar;
    }

    /**
     * Plain HashMap keyed by player UUID, touched from the server tick and from player and server
     * event handlers.
     */
    private static final Map<UUID, Lembra> LEMBRA = new HashMap<>();

    /**
     * Counts every END-phase server tick, not only the ticks that run a step; it is reset when the
     * server stops.
     */
    private static long tique;

    /** Intervalo minimo entre os avisos de mundo errado (minuto e meio). */
    static final long AVISO_LUGAR_MS = 90_000L;

    /** A quest tem esferas configuradas. */
    public static boolean ehMissao(CenaDragaoRegras.Config cfg, String questId) {
        return CenaDragaoRegras.esferasDe(cfg, questId) != null;
    }

    /** A caixa PlayerPersisted dentro do PersistentData do jogador, criada se faltar. */
    static CompoundTag guardado(ServerPlayer sp) {
        // The returned compound is the one stored inside the persistent data, so edits made
        // through gravar land directly on the player.
        CompoundTag persistent = sp.getPersistentData();
        if (!persistent.m_128425_("PlayerPersisted", 10)) {
            persistent.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return persistent.m_128469_("PlayerPersisted");
    }

    /** Estado salvo das esferas da quest, ou null. */
    public static EsferasMissaoRegras.Estado estado(ServerPlayer sp, String questId) {
        // The configured radii go to ler together with the stored data, so a state can be built
        // even where the stored entry does not carry its own radii.
        CenaDragaoRegras.EsferasMissaoCfg c = CenaDragao.cfg().esferasMissao;
        return EsferasMissaoRegras.ler(guardado(sp), questId, c.raioMin, c.raioMax);
    }

    /**
     * A null state deletes the quest's entry; limpar relies on this.
     */
    static void gravar(ServerPlayer sp, String questId, EsferasMissaoRegras.Estado estadoMissao) {
        EsferasMissaoRegras.gravar(guardado(sp), questId, estadoMissao);
    }

    /** Apaga o estado das esferas da quest e zera o que foi enviado ao cliente. */
    public static void limpar(ServerPlayer sp, String questId) {
        // Event handlers may hand in a null player or key, so the call is a no-op then.
        if (sp == null || questId == null) return;
        gravar(sp, questId, null);
        // Memory may not exist yet if the player has not been through a step; the saved state is
        // deleted either way.
        Lembra lembra = LEMBRA.get(sp.m_20148_());
        if (lembra != null) {
            lembra.rede.zerar();
            lembra.progresso.clear();
            lembra.longeDesde = -1;
        }
        // Sends -1 so the client drops its counter; the value is also stored in progresso, which
        // stops a repeated -1 from being resent.
        enviarProgresso(sp, questId, -1);
    }

    /** Copia do andamento das esferas para o slot. */
    public static CompoundTag paraSlot(ServerPlayer sp) {
        return EsferasMissaoRegras.paraSlot(guardado(sp));
    }

    /** Restaura o andamento das esferas do slot e zera a memoria de envio. */
    public static void doSlot(ServerPlayer sp, CompoundTag snapshot) {
        // Unlike limpar, this also resets enviado, so the next step resends the drawing for the
        // restored state.
        EsferasMissaoRegras.doSlot(guardado(sp), snapshot);
        Lembra lembra = LEMBRA.get(sp.m_20148_());
        if (lembra != null) {
            lembra.rede.zerar();
            lembra.progresso.clear();
            lembra.longeDesde = -1;
            lembra.enviado = "-";
        }
    }

    /** Mundo onde as esferas do roteiro nascem: Namek para Porunga, senao a Terra dos jogadores. */
    static String mundo(CenaDragaoRegras.Roteiro roteiro) {
        // Porunga quests use the Namek world; any other roteiro uses the players' Earth.
        if (roteiro.porunga()) {
            // A missing or failing cosmos module falls back to the plain Namek id instead of
            // breaking the step.
            try {
                return ChampionsCosmosConfig.dimensionFor(NAMEK, NAMEK);
            } catch (RuntimeException | LinkageError e) {
                return NAMEK;
            }
        }
        try {
            // Falls back to the vanilla overworld id when the Earth lookup throws or its class is
            // absent.
            return TerraDosJogadores.idNoServidor();
        } catch (RuntimeException | LinkageError e) {
            return "minecraft:overworld";
        }
    }

    /** O jogador esta num lugar onde as esferas podem ser espalhadas. */
    static boolean livre(ServerPlayer sp) {
        // Without memory there is no previous position, so the fall check uses its default drop.
        return livre(sp, null);
    }

    /**
     * O jogador esta vivo, firme no chao, fora de agua e lava, a ceu aberto, fora de combate,
     * cena ou sala de servico, e longe de outra cena.
     */
    static boolean livre(ServerPlayer sp, Lembra lembra) {
        // The body checks run first because they are cheap: alive, not a spectator, not riding, on
        // the ground, and neither in water nor in lava.
        if (!sp.m_6084_() || sp.m_5833_() || sp.m_20159_() || !sp.m_20096_()
                || sp.m_20069_() || sp.m_20077_()) {
            return false;
        }
        // Requires open sky over the block above the player's feet.
        if (!sp.m_284548_().m_45527_(sp.m_20183_().m_7494_())) return false;
        BlockPos p = sp.m_20183_();
        // The motion-blocking top, leaves included, must not sit too far above the player;
        // ceuLivre decides that from the two heights.
        int teto = sp.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_());
        if (!EsferasMissaoRegras.ceuLivre(teto, sp.m_20186_())) return false;
        // a queda so e medida quando a posicao anterior e do mesmo mundo
        double queda = (lembra != null && lembra.antes != null
                && sp.m_9236_().m_46472_().m_135782_().toString().equals(lembra.dimAntes))
                ? sp.m_20186_() - lembra.antes[1] : 9.0;
        // Ground height without leaves, checked together with the drop since the previous step and
        // the flight flag from the player's abilities.
        int solo = sp.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                p.m_123341_(), p.m_123343_());
        if (!EsferasMissaoRegras.noChao(solo, sp.m_20186_(), queda, sp.m_150110_().f_35935_)) {
            return false;
        }
        // os modulos opcionais podem faltar; nesse caso o veto e pulado
        try {
            if (ViaAprendizVetos.emCombate(sp) || ViaAprendizVetos.emCena(sp)) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        try {
            if (SalaServico.dentro(sp)) return false;
        } catch (RuntimeException | LinkageError ignored) {}
        // Refuses spots too close to another scene, checked at the player's current x and z.
        if (CenaDragao.ocupado(sp, sp.m_20185_(), sp.m_20189_())) return false;
        return true;
    }

    // O tique: espalhar, procurar e achar, por jogador

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Counts only the END phase, so each server tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        tique++;
        if ((tique % PASSO_TIQUES) != 0) return;
        // Every timer here uses wall-clock milliseconds, so waits and throttles do not stretch
        // when the server lags.
        long agora = System.currentTimeMillis();
        CenaDragaoRegras.Config cfg = CenaDragao.cfg();
        // Each online player gets a step; a throwable from one player is logged at debug level and
        // does not stop the rest.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            try {
                passo(player, cfg, agora);
            } catch (Throwable t) {
                LOG.debug("[MS1-ESFERAS] passo: {}", t.toString());
            }
        }
    }

    /** Um passo por jogador: escolhe a missao da vez e trata as esferas dela. */
    static void passo(ServerPlayer sp, CenaDragaoRegras.Config cfg, long agora) {
        Lembra lembra = LEMBRA.computeIfAbsent(sp.m_20148_(), k -> new Lembra());
        List<NavioEsferasRegras.Esfera> desenho = null;
        // World id as a string such as "minecraft:overworld", compared with saved and target world
        // ids.
        String atual = sp.m_9236_().m_46472_().m_135782_().toString();

        // When any condition fails, desenho stays null and the enviarDesenho call below clears the
        // client drawing.
        if (cfg.ativo && cfg.esferasMissao.ativo
                && !CenaDragao.emCena(sp.m_20148_()) && !sp.m_5833_()) {
            PlayerQuestData pqd = CenaDragao.pqd(sp);
            if (pqd != null) {
                // varre todas as missoes configuradas e escolhe uma
                List<EsferasMissaoRegras.Candidata> cand = new ArrayList<>();
                List<Object[]> trio = new ArrayList<>();
                // Saved state is read only when the esferas compound exists; otherwise every quest
                // is treated as having no state, which skips a read per quest.
                boolean mostrado = guardado(sp).m_128425_("dmz_ms1_esferas_missao", 10);
                for (Map.Entry<String, String> e : cfg.esferasMissao.missoes.entrySet()) {
                    String questId = e.getKey();
                    // Index of the summon that is due for this quest; a negative value means none
                    // is due right now.
                    int da = CenaDragaoRegras.summonDaVez(QuestRegistry.getQuest(questId), pqd, questId);
                    EsferasMissaoRegras.Estado est = mostrado
                            ? estado(sp, questId) : null;
                    if (da < 0) {
                        // sem summon da vez: o estado que sobrou e apagado
                        if (est != null) limpar(sp, questId);
                        continue;
                    }
                    CenaDragaoRegras.Roteiro roteiro = CenaDragaoRegras.roteiro(e.getValue());
                    if (roteiro == null) continue;
                    String alvo = mundo(roteiro);
                    // Each candidate carries two flags: whether its saved state is in the current
                    // world, and whether the current world is its target. escolher ranks the
                    // candidates on these.
                    cand.add(new EsferasMissaoRegras.Candidata(questId,
                            est != null && est.dim().equals(atual), atual.equals(alvo)));
                    // Kept in step with cand, so the index returned by escolher picks the matching
                    // {questId, da, roteiro, est, alvo} entry here.
                    trio.add(new Object[]{questId, da, roteiro, est, alvo});
                }
                // A negative result means no candidate can run in this world.
                int vez = EsferasMissaoRegras.escolher(cand);
                if (vez >= 0) {
                    Object[] m = trio.get(vez);
                    desenho = passoMissao(sp, cfg, (String) m[0], (Integer) m[1],
                            (CenaDragaoRegras.Roteiro) m[2],
                            (EsferasMissaoRegras.Estado) m[3], (String) m[4], lembra, agora);
                } else if (!trio.isEmpty()
                        && agora - lembra.avisoLugar >= AVISO_LUGAR_MS) {
                    // nenhuma missao neste mundo: avisa para onde ir
                    lembra.avisoLugar = agora;
                    // Throttled by AVISO_LUGAR_MS; the first candidate's roteiro decides whether
                    // the hint names Namek or Earth.
                    sp.m_5661_(Component.m_237115_(
                            ((CenaDragaoRegras.Roteiro) trio.get(0)[2]).porunga()
                                    ? "dmz.esferas_missao.ir.namek" : "dmz.esferas_missao.ir.terra"), true);
                }
                // State is read again because passoMissao may have saved changes; each candidate's
                // count is pushed, and enviarProgresso drops the ones that did not change.
                for (Object[] m : trio) {
                    EsferasMissaoRegras.Estado depois = estado(sp, (String) m[0]);
                    enviarProgresso(sp, (String) m[0],
                            depois == null ? -1 : depois.quantas());
                }
            }
        }

        // Runs on every step, even when disabled or in a scene; a null desenho clears what the
        // client shows.
        enviarDesenho(sp, lembra, atual, desenho, cfg);

        // guarda a posicao deste passo para medir o trecho e a queda no proximo
        lembra.dimAntes = atual;
        // Saved last, so livre and segmento in the next step compare against this step's position.
        lembra.antes = new double[]{sp.m_20185_(), sp.m_20186_(), sp.m_20189_()};
    }

    /** Passo de uma missao; devolve as esferas a desenhar, ou null. */
    static List<NavioEsferasRegras.Esfera> passoMissao(ServerPlayer sp, CenaDragaoRegras.Config cfg,
                                                       String questId, int da, CenaDragaoRegras.Roteiro roteiro,
                                                       EsferasMissaoRegras.Estado estSalvo, String alvo,
                                                       Lembra lembra, long agora) {
        String atual = sp.m_9236_().m_46472_().m_135782_().toString();
        // Shared scene state from CenaDragao, which holds the warning throttle, the pause time and
        // the perto timers used below.
        CenaDragao.Estado ce = CenaDragao.ESTADOS.computeIfAbsent(sp.m_20148_(), k -> new CenaDragao.Estado());
        ServerLevel level = sp.m_284548_();

        EsferasMissaoRegras.Estado est = estSalvo;
        // A fresh scatter is needed when there is no state or the state belongs to another world.
        // In the second case the found mask is kept: with 3 found elsewhere, the player restarts
        // here with the same 3 already marked.
        if (est == null || !est.dim().equals(atual)) {
            if (!atual.equals(alvo)) return null; // mundo errado: silencio
            if (!livre(sp, lembra)) {
                // The sky and ground hint is shown only before the first scatter; a player who
                // moves worlds with progress just waits quietly.
                if (est == null) {
                    CenaDragao.aviso(sp, ce, agora, Component.m_237115_(
                            roteiro.porunga() ? "dmz.esferas_missao.ceu.namek" : "dmz.esferas_missao.ceu.terra"));
                }
                return null;
            }
            // The mask comes from the saved state or, on a first scatter, is migrated from the
            // older hunt mask in CenaDragao.
            est = espalhar(sp, questId, roteiro, estSalvo,
                    estSalvo != null ? estSalvo.mascara()
                            : EsferasMissaoRegras.migrarDaCaca(CenaDragao.mascaraCaca(sp, questId)),
                    cfg.esferasMissao, false);
            if (est == null) return null;
        }

        // centro salvo no ar desce para o chao
        Integer solo = chao(level, est.x(), est.z());
        if (EsferasMissaoRegras.pontoNoAr(est.y(), solo)) {
            // Rebuilt with only y replaced, so the seed, the mask, the tries and the radii are
            // kept and the sphere positions do not change.
            est = new EsferasMissaoRegras.Estado(est.dim(), est.x(), solo, est.z(), est.semente(),
                    est.mascara(), est.tentativas(), est.rMin(), est.rMax());
            gravar(sp, questId, est);
            LOG.info("[MS1-ESFERAS] {} ({}): ponto no ar corrigido para o chao y {}",
                    sp.m_36316_().getName(), questId, solo);
        }

        // longe demais por tempo demais: espalha de novo em volta do jogador
        boolean longe = Math.hypot(sp.m_20185_() - est.x(), sp.m_20189_() - est.z())
                > cfg.esferasMissao.longe;
        // The streak counts only while the player is far and also livre, so a re-scatter can only
        // happen at a spot that allows one.
        lembra.longeDesde = EsferasMissaoRegras.longeDesde(lembra.longeDesde, longe && livre(sp, lembra), agora);
        // The setting is in seconds and the timer in milliseconds; for example 60 s becomes 60 000
        // ms.
        if (EsferasMissaoRegras.espalharDeNovo(lembra.longeDesde, agora, cfg.esferasMissao.espalharDeNovoS * 1000L)) {
            // Reset before scattering, so the next streak starts fresh even if this scatter
            // changes nothing.
            lembra.longeDesde = -1;
            EsferasMissaoRegras.Estado re = espalhar(sp, questId, roteiro, est, est.mascara(),
                    cfg.esferasMissao, true);
            if (re != null) est = re;
        }

        if (!est.temAs7()) {
            // visiveis may move spheres and save the state, so the state is read again right after
            // instead of reusing est.
            List<NavioEsferasRegras.Esfera> todas = visiveis(sp, questId, level, est);
            EsferasMissaoRegras.Estado fresco = estado(sp, questId);
            if (fresco == null) return null;
            // trecho percorrido desde o passo anterior
            double[] seg = EsferasMissaoRegras.segmento(lembra.dimAntes, lembra.antes,
                    atual, sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
            // A dead player touches nothing; otherwise every sphere crossed by the segment from
            // the last position to the current one counts.
            List<NavioEsferasRegras.Esfera> trecho = !sp.m_6084_() ? java.util.List.of()
                    : EsferasMissaoRegras.tocadasNoCaminho(todas, seg,
                    sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
            boolean daRede = false;
            // sem toque no caminho, a rede pega a esfera perto por tempo suficiente
            if (trecho.isEmpty() && sp.m_6084_()) {
                NavioEsferasRegras.Esfera naRede = lembra.rede.passo(agora, todas,
                        sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        cfg.esferasMissao.redeRaio, cfg.esferasMissao.redeEsperaS * 1000L);
                if (naRede != null) {
                    trecho = java.util.List.of(naRede);
                    daRede = true;
                }
            }
            // All touched spheres are marked on the same state and announced with a running count:
            // with 4 found and two touched, the messages read 5 and then 6. The state is written
            // once after the loop.
            if (!trecho.isEmpty()) {
                for (NavioEsferasRegras.Esfera e : trecho) {
                    fresco = fresco.marcar(e.indice());
                    achou(sp, questId, fresco, e, daRede);
                }
                gravar(sp, questId, fresco);
                // The step that finds the seventh sphere switches straight to the ring drawing.
                return fresco.temAs7() ? anel(level, fresco) : visiveis(sp, questId, level, fresco);
            }
            // Nothing was found, so the list built above is drawn.
            return todas;
        }

        // as 7 achadas: entrar no anel e fazer o pedido
        passoCentro(sp, cfg, questId, da, roteiro, est, ce, agora);
        return anel(level, est);
    }

    /**
     * Espalha as 7 esferas em volta do jogador, cada uma dentro da borda do mundo se possivel.
     * {@code base} indica um novo espalhar por ter ficado longe.
     */
    static EsferasMissaoRegras.Estado espalhar(ServerPlayer sp, String questId, CenaDragaoRegras.Roteiro roteiro,
                                               EsferasMissaoRegras.Estado antiga, int mascara,
                                               CenaDragaoRegras.EsferasMissaoCfg cfg, boolean base) {
        // The scatter centers on the player's x and z, using the ground height there or the
        // floored player y when the chunk is not loaded. It takes a new random seed and zero
        // tries, and keeps the old radii when there is a previous state.
        String atual = sp.m_9236_().m_46472_().m_135782_().toString();
        Integer chao = chao(sp.m_284548_(), sp.m_20185_(), sp.m_20189_());
        EsferasMissaoRegras.Estado est = new EsferasMissaoRegras.Estado(atual, sp.m_20185_(),
                chao != null ? chao : Math.floor(sp.m_20186_()), sp.m_20189_(),
                ThreadLocalRandom.current().nextLong(), mascara, 0,
                antiga != null ? antiga.rMin() : cfg.raioMin,
                antiga != null ? antiga.rMax() : cfg.raioMax);
        WorldBorder fronteira = sp.m_284548_().m_6857_();
        // Each sphere gets at most five moves per call, and never more than five tries overall, so
        // a sphere still outside the world border after that stays where it is.
        for (int k = 0; k < 7; k++) {
            // outra tentativa enquanto a esfera cair fora da borda
            for (int t = 0; t++ < 5 && est.tentativa(k) < 5; ) {
                double[] p = est.posicao(k);
                if (fronteira.m_156093_(p[0], p[1])) break;
                est = est.outraTentativa(k);
            }
        }
        // Saved before the messages, so the state exists even if a later call throws.
        gravar(sp, questId, est);
        // a mascara migrada da caca passa a morar aqui
        if (antiga == null && mascara != 0) {
            CenaDragao.gravarCaca(sp, questId, 0);
        }
        // Resetting the rede and enviado makes the new positions draw on the next send, with no
        // lingering time carried over from old spots.
        Lembra lembra = LEMBRA.computeIfAbsent(sp.m_20148_(), k -> new Lembra());
        lembra.rede.zerar();
        lembra.enviado = "-";
        // A re-scatter with all seven found uses the ring wording; a first scatter names the
        // world.
        sp.m_213846_(Component.m_237115_(base
                ? (est.temAs7()
                        ? "dmz.esferas_missao.de_novo.centro" : "dmz.esferas_missao.de_novo")
                : (roteiro.porunga()
                ? "dmz.esferas_missao.espalharam.namek" : "dmz.esferas_missao.espalharam.terra")));
        sp.m_6330_(SoundEvents.f_276532_, SoundSource.PLAYERS, 1.0F, 0.8F);
        LOG.info("[MS1-ESFERAS] {} ({}): Esferas da missao {} em {} {} {} ({}/7 achadas)",
                sp.m_36316_().getName(), questId, base ? "espalhadas DE NOVO" : "espalhadas",
                atual, Math.round(est.x()), Math.round(est.z()), est.quantas());
        return est;
    }

    /** Esferas nao achadas, cada uma assentada no chao; a que cai em chao ruim ganha outra tentativa. */
    static List<NavioEsferasRegras.Esfera> visiveis(ServerPlayer sp, String questId, ServerLevel level,
                                                    EsferasMissaoRegras.Estado est) {
        // Each unfound sphere checks its spot up to six times, moving it with outraTentativa when
        // chaoServe rejects the ground.
        List<NavioEsferasRegras.Esfera> todas = new ArrayList<>();
        boolean moveu = false;
        for (int k = 0; k < 7; k++) {
            // Found spheres are neither drawn nor moved.
            if (est.achada(k)) continue;
            Integer pe = null;
            for (int t = 0; t <= 5; t++) {
                double[] p = est.posicao(k);
                int bx = (int) Math.floor(p[0]);
                int bz = (int) Math.floor(p[1]);
                // Chunk coordinates are block coordinates shifted right by 4: bx = -17 gives chunk
                // -2.
                if (!level.m_7232_(bx >> 4, bz >> 4)) {
                    // chunk nao carregado: sem esfera neste passo
                    break;
                }
                // The top block without leaves; the block below it is checked for being non-air,
                // for water and for one specific block.
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
                BlockState under = level.m_8055_(new BlockPos(bx, top - 1, bz));
                // Once a sphere has five tries, its current spot is accepted anyway, so it always
                // shows up eventually.
                if (EsferasMissaoRegras.chaoServe(
                        level.m_6857_().m_156093_(p[0], p[1]), top, level.m_141937_(), level.m_151558_(),
                        !under.m_60795_(), under.m_60819_().m_205070_(FluidTags.f_13132_),
                        under.m_60713_(Blocks.f_50375_), est.y())
                        || est.tentativa(k) >= 5) {
                    pe = top;
                    break;
                }
                est = est.outraTentativa(k);
                moveu = true;
            }
            // A sphere in an unloaded chunk is left out of this step's drawing but stays unfound.
            if (pe == null) continue;
            double[] p = est.posicao(k);
            // Stars are the index plus one, so sphere 0 has one star; the drawn y sits 0.6 above
            // the ground top.
            todas.add(new NavioEsferasRegras.Esfera(k, k + 1, 0, p[0], pe + 0.6, p[1]));
        }
        // Only a step that moved a sphere writes the state.
        if (moveu) gravar(sp, questId, est);
        return todas;
    }

    /** As 7 esferas em volta do centro do anel. */
    static List<NavioEsferasRegras.Esfera> anel(ServerLevel level, EsferasMissaoRegras.Estado est) {
        Integer pe = centroY(level, est);
        // With no known height, an empty list clears the drawing instead of placing the ring at a
        // wrong height.
        if (pe == null) return List.of();
        // The ring centers on the middle of the block: x = -3.2 floors to -4 and becomes -3.5.
        double cx = Math.floor(est.x()) + 0.5;
        double cz = Math.floor(est.z()) + 0.5;
        List<NavioEsferasRegras.Esfera> malha = new ArrayList<>();
        for (int k = 0; k < 7; k++) {
            // The offsets are shared with CenaDragaoRegras, so the drawing and the circle checks
            // use the same geometry.
            double[] off = CenaDragaoRegras.esferaNoAnel(k);
            malha.add(new NavioEsferasRegras.Esfera(k, k + 1, 0,
                    cx + off[0], pe + off[1], cz + off[2]));
        }
        return malha;
    }

    /** Y do centro do anel; null quando nao ha como saber. */
    static Integer centroY(ServerLevel level, EsferasMissaoRegras.Estado est) {
        // The ground is queried only when the saved y is NaN; otherwise the saved y decides.
        return EsferasMissaoRegras.centroY(est.y(), Double.isNaN(est.y()) ? chao(level, est.x(), est.z()) : null);
    }

    /** Altura do chao, so em chunk carregado; senao null. */
    static Integer chao(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Asking for the height of an unloaded chunk is avoided; callers treat null as unknown.
        if (!level.m_7232_(bx >> 4, bz >> 4)) return null;
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    private static void achou(ServerPlayer sp, String questId, EsferasMissaoRegras.Estado est,
                              NavioEsferasRegras.Esfera esf, boolean daRede) {
        // Action-bar message with the sphere's stars and the new count.
        sp.m_5661_(Component.m_237110_("dmz.esferas_missao.achou", esf.estrelas(), est.quantas()), true);
        if (daRede) sp.m_213846_(Component.m_237115_("dmz.navio.esfera.rede"));
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.25F);
        sp.m_6330_(SoundEvents.f_144050_, SoundSource.PLAYERS, 0.6F, 1.6F);
        // The extra chat line and sound play only on the seventh find.
        if (est.temAs7()) {
            sp.m_213846_(Component.m_237115_("dmz.esferas_missao.as7"));
            sp.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        // Pushed right away, so the counter updates within the step of the find.
        enviarProgresso(sp, questId, est.quantas());
        LOG.info("[MS1-ESFERAS] {} ({}) achou a Esfera de {} estrela(s){} - {}/7",
                sp.m_36316_().getName(), questId, esf.estrelas(),
                daRede ? " pela rede" : "", est.quantas());
    }

    /** Com as 7 achadas, espera o jogador no anel o tempo configurado e inicia a cena. */
    static void passoCentro(ServerPlayer sp, CenaDragaoRegras.Config cfg, String questId, int da,
                            CenaDragaoRegras.Roteiro roteiro, EsferasMissaoRegras.Estado est,
                            CenaDragao.Estado ce, long agora) {
        // Every exit that is not a pause drops this quest's perto entry, so the wait in the ring
        // starts over from zero.
        if (!sp.m_6084_()) {
            ce.perto.remove(questId);
            return;
        }
        Integer pe = centroY(sp.m_284548_(), est);
        if (pe == null) {
            ce.perto.remove(questId);
            return;
        }
        double cx = Math.floor(est.x()) + 0.5;
        double cz = Math.floor(est.z()) + 0.5;
        // The player's position relative to the ring center classifies them as outside, in the
        // center or on the ring.
        CenaDragaoRegras.NoCirculo relativo = CenaDragaoRegras.noCirculo(
                cfg, sp.m_20185_() - cx, sp.m_20186_() - pe, sp.m_20189_() - cz);
        if (relativo == CenaDragaoRegras.NoCirculo.FORA) {
            ce.perto.remove(questId);
            // perto do anel, mas fora: diz onde entrar
            if (EsferasMissaoRegras.pertoDoAnel(
                    sp.m_20185_() - cx, sp.m_20186_() - pe, sp.m_20189_() - cz)) {
                CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.esferas_missao.entre"));
            }
            return;
        }
        // While paused, perto is kept, so the wait resumes where it was.
        if (agora < ce.pausaAte) return;
        // Sneaking or a positive hurt timer cancels the wait and shows the shift hint.
        if (sp.m_6144_() || sp.f_20916_ > 0) {
            ce.perto.remove(questId);
            CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.esferas_missao.shift"));
            return;
        }
        // Standing in the exact center is refused; the player must stand on the ring.
        if (relativo == CenaDragaoRegras.NoCirculo.CENTRO) {
            ce.perto.remove(questId);
            CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.esferas_missao.centro"));
            return;
        }
        // combate e cena nao entram
        boolean ocupado = false;
        // A missing vetoes module leaves ocupado false instead of blocking the ring.
        try {
            ocupado = ViaAprendizVetos.emCombate(sp) || ViaAprendizVetos.emCena(sp);
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (ocupado || CenaDragao.ocupado(sp, cx, cz)) {
            ce.perto.remove(questId);
            CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.cena.ocupado"));
            return;
        }
        if (CenaDragao.grupoBloqueado(sp)) {
            ce.perto.remove(questId);
            CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.esferas_missao.grupo"));
            return;
        }
        // The first step inside records the entry time and plays a cue. The scene starts once
        // esperaMs has passed: with 3000 ms and steps about 500 ms apart, that is about six steps
        // later.
        Long entrou = ce.perto.get(questId);
        if (entrou == null) {
            ce.perto.put(questId, agora);
            CenaDragao.aviso(sp, ce, agora, Component.m_237115_("dmz.esferas_missao.perto"));
            sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 1.3F);
            return;
        }
        if (agora - entrou < cfg.esperaMs) return;

        // Built from the floored center and the ring height, in the saved world, not necessarily
        // the player's current one.
        BlockPos centro = new BlockPos((int) Math.floor(est.x()), pe, (int) Math.floor(est.z()));
        // The last argument gives how the player faces relative to the center, from the center's x
        // and z, the player's x and z and their yaw.
        CenaDragao.iniciar(sp, questId, da, roteiro, est.dim(), centro,
                CenaDragaoRegras.olhandoPara(cx, cz, sp.m_20185_(), sp.m_20189_(), sp.m_146908_()),
                agora);
    }

    /**
     * Envia ao cliente as esferas a desenhar (pacote 21), so quando mudam ou a cada
     * {@code REENVIO_TIQUES}; lista vazia limpa o desenho.
     */
    static void enviarDesenho(ServerPlayer sp, Lembra lembra, String dim,
                              List<NavioEsferasRegras.Esfera> todas,
                              CenaDragaoRegras.Config cfg) {
        // The key is the world id plus each sphere's index and coordinates in tenths: x = 12.34
        // becomes 123. Small jitter therefore does not trigger a resend.
        boolean limpo = todas == null || todas.isEmpty() || dim == null;
        String nome = limpo ? ""
                : dim + "|" + todas.stream().map(e -> e.indice() + "@"
                        + Math.round(e.x() * 10) + "," + Math.round(e.y() * 10) + ","
                        + Math.round(e.z() * 10)).toList();
        // The client is already clear, so nothing is sent.
        if (limpo && lembra.enviado.isEmpty()) return; // ja limpo
        // Same key within REENVIO_TIQUES is skipped; once that time has passed the same drawing is
        // sent again.
        if (nome.equals(lembra.enviado) && tique - lembra.enviadoEm < REENVIO_TIQUES) return;
        JsonObject json = new JsonObject();
        json.addProperty("fonte", "ms1");
        JsonArray pts = new JsonArray();
        if (!limpo) {
            json.addProperty("dim", dim);
            String desenho = "esfera";
            try {
                // Falls back to "esfera" when the ship config or its item lookup throws.
                desenho = ItensDeCena.desenhoEsferas(NavioSaga.cfg().esferas.desenho);
            } catch (Throwable ignored) { }
            json.addProperty("desenho", desenho);
            json.addProperty("raio", cfg.esferasMissao.raioVer);
            for (NavioEsferasRegras.Esfera e : todas) {
                JsonArray p = new JsonArray();
                // Coordinates go out rounded to two decimals, followed by the star count.
                p.add(Math.round(e.x() * 100) / 100.0);
                p.add(Math.round(e.y() * 100) / 100.0);
                p.add(Math.round(e.z() * 100) / 100.0);
                p.add(e.estrelas());
                pts.add(p);
            }

        }
        // A clear sends an empty pts array with no dim.
        json.add("pts", pts);
        SagaMotorRede.enviar(sp, new SagaMotorS2C((byte) 21, json));
        // Recorded only after the send, so a throw while building the packet retries on the next
        // step.
        lembra.enviado = nome;
        lembra.enviadoEm = tique;
    }

    /** Envia a contagem de esferas achadas da quest (pacote 22, -1 limpa) quando ela muda. */
    static void enviarProgresso(ServerPlayer sp, String questId, int n) {
        // put returns the previous value, and the new value is stored before sending, so one
        // change is sent once.
        Integer ultimo = LEMBRA.computeIfAbsent(sp.m_20148_(), k -> new Lembra()).progresso.put(questId, n);
        if (ultimo != null && ultimo == n) return;
        JsonObject json = new JsonObject();
        json.addProperty("etapa", "esferas");
        json.addProperty("quest", questId);
        json.addProperty("n", n);
        SagaMotorRede.enviar(sp, new SagaMotorS2C((byte) 22, json));
    }

    /**
     * Alvo da guia: a esfera nao achada mais proxima no mesmo mundo, ou o centro das esferas;
     * {@code SEM_ALVO} no mundo certo sem estado, null fora da missao.
     */
    public static CenaDragaoGuia.Alvo alvo(ServerPlayer sp, PlayerQuestData pqd,
                                           String questId, Quest quest) {
        // Null means the guide shows nothing: the feature is off, the quest has no spheres, or no
        // summon is due.
        CenaDragaoRegras.Config cfg = CenaDragao.cfg();
        if (!cfg.ativo || !ehMissao(cfg, questId)) return null;
        if (CenaDragaoRegras.summonDaVez(quest, pqd, questId) < 0) return null;

        CenaDragaoRegras.Roteiro roteiro =
                CenaDragaoRegras.roteiro(CenaDragaoRegras.esferasDe(cfg, questId));
        String atual = sp.m_9236_().m_46472_().m_135782_().toString();
        EsferasMissaoRegras.Estado est = estado(sp, questId);
        if (est == null) {
            // With no state, SEM_ALVO is returned only in the target world, where a scatter can
            // still happen.
            return (roteiro != null && atual.equals(mundo(roteiro))) ? CenaDragaoGuia.SEM_ALVO : null;
        }
        boolean mesmoMundo = est.dim().equals(atual);

        // The nearest unfound sphere is chosen by squared horizontal distance, which avoids a
        // square root and keeps the same order.
        if (!est.temAs7() && mesmoMundo) {
            int prox = -1;
            double menor = Double.MAX_VALUE;
            for (int k = 0; k < 7; k++) {
                if (est.achada(k)) continue;
                double[] pos = est.posicao(k);
                double ex = pos[0] - sp.m_20185_();
                double ez = pos[1] - sp.m_20189_();
                if (ex * ex + ez * ez < menor) {
                    menor = ex * ex + ez * ez;
                    prox = k;
                }
            }
            // No unfound sphere left gives SEM_ALVO.
            if (prox < 0) return CenaDragaoGuia.SEM_ALVO;
            double[] pos = est.posicao(prox);
            // The sphere's ground height when its chunk is loaded; otherwise the player's floored
            // y.
            Integer pe = chao(sp.m_284548_(), pos[0], pos[1]);
            return new CenaDragaoGuia.Alvo(est.dim(), (int) Math.floor(pos[0]),
                    pe != null ? pe : (int) Math.floor(sp.m_20186_()),
                    (int) Math.floor(pos[1]), "dmz.esferas_missao.guia.esfera");
        }

        // The ring height is looked up only in the same world; elsewhere the saved y is used, or
        // the player's y when it is NaN.
        Integer pe = mesmoMundo ? centroY(sp.m_284548_(), est) : null;
        return new CenaDragaoGuia.Alvo(est.dim(), (int) Math.floor(est.x()),
                pe != null ? pe : (int) Math.floor(Double.isNaN(est.y()) ? sp.m_20186_() : est.y()),
                (int) Math.floor(est.z()),
                est.temAs7() ? "dmz.esferas_missao.guia.centro" : "dmz.esferas_missao.guia.esferas");
    }

    /** Quest comecou: o estado das esferas recomeca do zero. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void comecou(DMZEvent.QuestStartEvent event) {
        // Lowest priority lets other handlers cancel first; a canceled start keeps the old state.
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (!ehMissao(CenaDragao.cfg(), event.getQuestKey())) return;
        limpar(event.getPlayer(), event.getQuestKey());
    }

    /** Quest concluida: o estado das esferas e apagado. */
    @SubscribeEvent
    public static void concluiu(DMZEvent.QuestCompletedEvent event) {
        // Completion clears the state just like failure and start, so a later run begins with
        // nothing found.
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (!ehMissao(CenaDragao.cfg(), event.getQuestKey())) return;
        limpar(event.getPlayer(), event.getQuestKey());
    }

    /** Quest falhou: o estado das esferas e apagado. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent event) {
        if (event.isCanceled() || event.getPlayer() == null) return;
        if (!ehMissao(CenaDragao.cfg(), event.getQuestKey())) return;
        limpar(event.getPlayer(), event.getQuestKey());
    }

    /** Entrou no servidor: reenvia desenho e progresso. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the memory is reset here; the next step sends the drawing and the counts again.
        reenviar(event.getEntity());
    }

    /** Renasceu: reenvia desenho e progresso. */
    @SubscribeEvent
    public static void renasceu(PlayerEvent.PlayerRespawnEvent event) {
        reenviar(event.getEntity());
    }

    /** Mudou de mundo: reenvia desenho e progresso. */
    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent event) {
        reenviar(event.getEntity());
    }

    /** Saiu: esquece a memoria do jogador. */
    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // The saved state stays on the player; only the sync memory is dropped.
        LEMBRA.remove(event.getEntity().m_20148_());
    }

    /** Servidor parou: zera a memoria e o contador de tiques. */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        // A restarted server in the same process starts with empty memory and the tick counter
        // back at 0.
        LEMBRA.clear();
        tique = 0;
    }

    /**
     * Forces a full resend: enviado set to "-" makes the drawing send, an empty progresso makes
     * every count send, and the rede starts over.
     */
    private static void reenviar(Player player) {
        Lembra lembra = LEMBRA.get(player.m_20148_());
        if (lembra != null) {
            lembra.enviado = "-";
            lembra.progresso.clear();
            lembra.rede.zerar();
        }
    }
}

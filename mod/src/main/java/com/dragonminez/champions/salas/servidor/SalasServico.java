package com.dragonminez.champions.salas.servidor;

import com.dragonminez.champions.arenas.api.ChampionsArenasApi;
import com.dragonminez.champions.arenas.servidor.ArenasRetorno;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.salas.logica.LoginSala;
import com.dragonminez.champions.salas.logica.SalaDef;
import com.dragonminez.champions.salas.logica.SalaMaquina;
import com.dragonminez.champions.treinamentomental.comum.TmIds;
import com.dragonminez.champions.treinamentomental.servidor.TmArena;
import com.dragonminez.champions.treinamentomental.servidor.TmJogador;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class SalasServico {

    private SalasServico() {
    }

    public static final Logger LOG = LogUtils.getLogger();

    /* Registro das salas vivas: id da instância -> sala. */
    static final Map<String, SalaViva> SALAS = new LinkedHashMap<>();
    /* Jogador -> sala em que está. */
    static final Map<UUID, SalaViva> DE = new HashMap<>();

    /* Quem ainda precisa voltar ao lugar 🡒 tentativas e quando tentará de novo. */
    static final Map<UUID, Pendente> PENDENTES = new HashMap<>();

    static final class Pendente {
        int tentativas;
        /* Só se insiste depois deste instante (em ms). */
        long proxima;

        Pendente(long proxima) {
            this.proxima = proxima;
        }
    }

    static void registrar(SalaViva sala) {
        SALAS.put(sala.id, sala);
    }

    static void remover(SalaViva sala) {
        // This removes the entry only while the id still maps to this exact object, so a newer
        // room registered under the same id is kept.
        SALAS.remove(sala.id, sala);
        // The player map is cleared by identity, so every player still pointing at this room is
        // dropped, even if the state sync never reached them.
        DE.values().removeIf(v -> v == sala);
    }

    static void sincronizar(SalaViva sala) {
        for (Map.Entry<UUID, SalaMaquina.Viagem> e : sala.maq.viagens().entrySet()) {
            SalaMaquina.Estado st = e.getValue().estado();
            boolean ocupa = st == SalaMaquina.Estado.AGUARDANDO || st == SalaMaquina.Estado.DENTRO
                    || st == SalaMaquina.Estado.CAIU || st == SalaMaquina.Estado.VOLTANDO;
            // A player stays mapped only in one of these four states and while the machine is not
            // finished. The two-argument remove leaves the player alone if they already map to a
            // different room.
            if (ocupa && !sala.maq.acabou()) DE.put(e.getKey(), sala);
            else DE.remove(e.getKey(), sala);
        }
        if (sala.maq.acabou()) remover(sala);
    }

    static SalaViva salaDe(UUID jogador) {
        return jogador == null ? null : DE.get(jogador);
    }

    static List<SalaViva> salas() {
        // The copy lets callers iterate while tique, encerrarJa or sincronizar remove rooms from
        // the registry.
        return new ArrayList<>(SALAS.values());
    }

    /**
     * Visual da sala de arena ainda ativa que ocupa a vaga dada — "" se nenhuma.
     */
    public static String visualDaVaga(int vaga) {
        // A negative slot or an empty registry gives "". Otherwise the first matching room wins,
        // in registration order.
        if (vaga < 0 || SALAS.isEmpty()) return "";
        for (SalaViva s : SALAS.values()) {
            if (!(s.palco instanceof PalcoArena a)) continue;
            if (a.reserva.liberada() || a.reserva.vaga() != vaga) continue;
            if (s.maq.acabou()) continue;
            // A null visual is also reported as "".
            return s.def.visual == null ? "" : s.def.visual;
        }
        return "";
    }

    /** Marca um jogador para voltar a partir do instante dado (se ainda não estiver marcado). */
    static void pendente(UUID jogador, long quando) {
        // An existing entry is never replaced, so its due time and attempt count are not reset by
        // repeated marks.
        PENDENTES.computeIfAbsent(jogador, k -> new Pendente(quando));
    }

    /* ------------- os momentos ------------- */

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent e) {
        // Only the END phase runs, so the work happens once per server tick.
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        // This runs only when the value modulo 40 is 13. Any such value is 13 modulo 20, never 7,
        // so the config reload and the guard below never fall on the same tick.
        if (server.m_129921_() % 40 == 13) SalasConfig.talvezRecarregar();

        if (!SALAS.isEmpty()) {
            for (SalaViva sala : salas()) {
                try {
                    sala.tique();
                } catch (RuntimeException err) {
                    /* uma sala que falha é encerrada; se nem isso der, sai do registro. */
                    LOG.error("[Salas] sala {} ({}) falhou no tique; encerrando",
                            sala.id, sala.salaId, err);
                    try {
                        sala.encerrarJa("falha");
                    } catch (RuntimeException ignorar) {
                        // If closing also fails, dropping the room keeps it from failing again on
                        // every tick.
                        remover(sala);
                    }
                }
            }
        }

        if (!PENDENTES.isEmpty()) voltas(server);
        /* A guarda só olha uma vez por segundo. */
        if (server.m_129921_() % 20 == 7) guarda(server);
    }

    /** Insiste nas voltas que ficaram: quem já sumiu desiste; quem ainda não pôde voltar, tenta. */
    private static void voltas(MinecraftServer server) {
        long agora = System.currentTimeMillis();
        // The loop removes entries, so it walks a copy.
        for (Map.Entry<UUID, Pendente> e : new ArrayList<>(PENDENTES.entrySet())) {
            Pendente p = e.getValue();
            if (agora < p.proxima) continue;

            UUID uuid = e.getKey();
            ServerPlayer jogador = server.m_6846_().m_11259_(uuid);
            if (jogador == null) { PENDENTES.remove(uuid); continue; } /* offline */
            if (DE.get(uuid) != null) { PENDENTES.remove(uuid); continue; } /* está numa sala outra vez */

            if (!SalasVolta.naDimensaoDeSala(jogador)) {
                /* Já saiu por si: a âncora sobrante é limpa. */
                AncoraSala.limpar(jogador);
                PENDENTES.remove(uuid);
                continue;
            }
            /* Morto: espera renascer. */
            if (jogador.m_21224_()) { p.proxima = agora + 1000L; continue; }
            /* Ainda no salão da entrada: espera sair dele. */
            if (salao(uuid)) { p.proxima = agora + 1000L; continue; }
            /* Tem vaga de arena: a volta não é nossa. */
            if (membroDeArena(uuid)) { PENDENTES.remove(uuid); continue; }

            // This compares the count before it is raised. With a maximum of 3, the attempts at
            // counts 0, 1 and 2 use the anchor. The fourth and every later attempt go to the
            // spawn.
            boolean ultima = p.tentativas >= SalasConfig.get().voltaMaxTentativas();   // esgotadas: vai ao spawn
            boolean ok;
            try {
                ok = SalasVolta.devolver(jogador, AncoraSala.ler(jogador), ultima);
            } catch (RuntimeException err) {
                // A thrown exception counts as a refusal and takes the same retry path.
                ok = false;
                LOG.warn("[Salas] volta de {}: {}", jogador.m_36316_().getName(), err.toString());
            }

            if (ok) {
                // The anchor is cleared only after a successful return, so failed attempts can use
                // it again.
                AncoraSala.limpar(jogador);
                PENDENTES.remove(uuid);
                jogador.m_5661_(Component.m_237115_("salas.aviso.voltou"), false);
                LOG.info("[Salas] {} voltou ao lugar de onde saiu{}",
                        jogador.m_36316_().getName(), ultima ? " (spawn: a âncora falhou)" : "");
            } else {
                p.tentativas++;
                p.proxima = agora + SalasConfig.get().voltaIntervaloMs();
                // The player is told only on the first refusal. Logs repeat on counts 10, 20, 30
                // and so on.
                if (p.tentativas == 1) {
                    jogador.m_5661_(Component.m_237115_("salas.aviso.volta_recusada"), false);
                }
                if (p.tentativas % 10 == 0) {
                    LOG.warn("[Salas] a volta de {} foi recusada {} vezes (plugin? marca de combate?)",
                            jogador.m_36316_().getName(), p.tentativas);
                }
            }
        }
    }

    /** Marca para voltar quem está num mundo de salas com âncora, mas sem sala e sem volta pendente. */
    private static void guarda(MinecraftServer server) {
        for (ServerLevel mundo : new ServerLevel[]{
                server.m_129880_(TmIds.DIMENSAO), server.m_129880_(ChampionsArenasApi.DIMENSAO)}) {
            // A dimension that is not loaded comes back null and is skipped.
            if (mundo == null || mundo.m_6907_().isEmpty()) continue;
            for (ServerPlayer jogador : new ArrayList<>(mundo.m_6907_())) {
                UUID uuid = jogador.m_20148_();
                // Players with a room or an existing entry are skipped, so the guard never
                // restarts a retry already in progress.
                if (DE.containsKey(uuid) || PENDENTES.containsKey(uuid)) continue;
                if (!AncoraSala.tem(jogador)) continue;       // não é nosso: deixa-o em paz
                // The entry is due at once.
                pendente(uuid, System.currentTimeMillis());
            }
        }
    }

    /** O jogador está no salão da entrada neste momento? */
    static boolean salao(UUID jogador) {
        try {
            return EntradaService.noSalao(jogador);
        } catch (RuntimeException | LinkageError ignorar) {
            return false;
        }
    }

    /** O jogador tem uma vaga de arena neste momento? */
    static boolean membroDeArena(UUID jogador) {
        try {
            return ChampionsArenasApi.reservaDe(jogador).isPresent();
        } catch (RuntimeException | LinkageError ignorar) {
            return false;
        }
    }

    /** No login, {@link LoginSala} decide e esta executa. */
    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer jogador)) return;
        switch (decisaoLogin(jogador)) {
            // The first attempt is due 150 ms after login. Other decisions leave any pending state
            // untouched.
            case DEVOLVER -> pendente(jogador.m_20148_(), System.currentTimeMillis() + 150L);
            case LIMPAR -> AncoraSala.limpar(jogador);
            default -> { }
        }
    }

    /** Aplica a regra do login ao jogador. */
    public static LoginSala.Decisao decisaoLogin(ServerPlayer jogador) {
        if (jogador == null) return LoginSala.Decisao.NADA;
        /* Há sala dele e ela ainda o pode recolocar? */
        SalaViva de = DE.get(jogador.m_20148_());
        // This is true only while the player is still mapped and the machine allows relocation at
        // the current time.
        boolean minha = de != null
                && de.maq.podeRecolocar(jogador.m_20148_(), System.currentTimeMillis());
        return LoginSala.decidir(
                AncoraSala.tem(jogador),
                SalasVolta.naDimensaoDeSala(jogador),
                minha);
    }

    /**
     * Saiu do jogo: a volta pendente cai e a sala dele é avisada.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer jogador)) return;
        UUID uuid = jogador.m_20148_();
        // On the next login, decisaoLogin decides again from the anchor and dimension.
        PENDENTES.remove(uuid);

        SalaViva sala = DE.get(uuid);
        if (sala == null) return;
        // Errors from the owner listener are swallowed so they cannot disturb the logout.
        sala.executar(sala.maq.desconectou(uuid, System.currentTimeMillis()));
        try { sala.donoOuvinte().aoSair(sala, uuid, "desconectou"); } catch (RuntimeException ignorar) { }
    }

    /** Morreu: fora das arenas, a sala é avisada; a âncora é limpa. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent e) {
        // With LOWEST priority and the cancel check, only deaths that no other handler cancelled
        // are counted.
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer jogador)) return;
        UUID uuid = jogador.m_20148_();
        PENDENTES.remove(uuid);
        SalaViva sala = DE.get(uuid);
        // Arena rooms are not told of deaths, but the anchor and any pending return are cleared in
        // every case.
        if (sala != null && !(sala.palco instanceof PalcoArena)) {
            sala.executar(sala.maq.morreu(uuid));
            try { sala.donoOuvinte().aoSair(sala, uuid, "morte"); } catch (RuntimeException ignorar) { }
        }
        AncoraSala.limpar(jogador);
    }

    /** Saiu de um mundo de salas por um teleporte que não é nosso: conta como saída. */
    @SubscribeEvent
    public static void trocouMundo(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer jogador)) return;
        // Only a move from a room dimension to a non-room one counts. Moves made by the mod's own
        // mind or arena teleports are ignored.
        if (!SalasVolta.dimensaoDeSala(e.getFrom())) return;
        if (SalasVolta.dimensaoDeSala(e.getTo())) return;
        if (TmJogador.teleporteNosso()) return;
        if (ArenasRetorno.nosso()) return;
        UUID uuid = jogador.m_20148_();
        SalaViva sala = DE.get(uuid);
        if (sala != null && !(sala.palco instanceof PalcoArena)) {
            sala.executar(sala.maq.saiuPorFora(uuid));
            try { sala.donoOuvinte().aoSair(sala, uuid, "fora"); } catch (RuntimeException ignorar) { }
        }
        // The anchor is cleared if a return was pending or an anchor exists.
        if (PENDENTES.remove(uuid) != null || AncoraSala.tem(jogador)) AncoraSala.limpar(jogador);
    }

    /* ------------- a sala fecha-se por dentro ------------- */

    /** A sala mental protegida em que o jogador está, ou null. */
    private static SalaViva menteProtegida(Entity quem) {
        if (!(quem instanceof ServerPlayer jogador) || DE.isEmpty()) return null;
        SalaViva sala = DE.get(jogador.m_20148_());
        return sala != null && sala.def.mente() && sala.def.protecao ? sala : null;
    }

    /**
     * Numa sala mental protegida, jogadores de fora não atacam quem está dentro, nem quem
     * está dentro ataca jogadores de fora.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent e) {
        if (DE.isEmpty()) return;
        Entity culpado = e.getSource().m_7639_();
        SalaViva donaDoChefe = menteProtegida(e.getEntity());
        // The target is inside a protected mind room and the attacker is another player outside
        // that room. Self-damage is not blocked.
        if (donaDoChefe != null && culpado instanceof Player && culpado != e.getEntity()
                && DE.get(culpado.m_20148_()) != donaDoChefe) {
            e.setCanceled(true);
            return;
        }
        // This is the mirror case: the attacker is inside and the target is a player outside.
        // Non-player targets and attackers are never cancelled.
        SalaViva donaDoMonstro = menteProtegida(culpado);
        if (donaDoMonstro != null && e.getEntity() instanceof Player && e.getEntity() != culpado
                && DE.get(e.getEntity().m_20148_()) != donaDoMonstro) {
            e.setCanceled(true);
        }
    }

    /** Ninguém fora do criativo quebra blocos numa sala mental protegida. */
    @SubscribeEvent
    public static void quebrar(BlockEvent.BreakEvent e) {
        SalaViva sala = menteProtegida(e.getPlayer());
        if (sala == null || e.getPlayer().m_7500_()) return;
        e.setCanceled(true);
    }

    /** Ninguém fora do criativo coloca blocos numa sala mental protegida. */
    @SubscribeEvent
    public static void colocar(BlockEvent.EntityPlaceEvent e) {
        SalaViva sala = menteProtegida(e.getEntity());
        if (sala == null) return;
        // Non-player entities are always blocked. Only a creative player gets through.
        if (e.getEntity() instanceof Player jogador && jogador.m_7500_()) return;
        e.setCanceled(true);
    }

    /* ------------- ciclo do servidor ------------- */

    @SubscribeEvent
    public static void aoSubir(ServerAboutToStartEvent e) {
        String erro = SalasConfig.carregar();
        // An empty string means no error. A non-empty message is only logged and startup goes on.
        if (!erro.isEmpty()) LOG.warn("[Salas] config/dragonminez/salas.json: {}", erro);
        if (SalasConfig.get().modelosDeFabrica()) {
            try {
                SalasFabrica.copiar(e.getServer());
            } catch (RuntimeException | LinkageError err) {
                LOG.warn("[Salas] modelos de fábrica: {}", err.toString());
            }
        }
    }

    @SubscribeEvent
    public static void subiu(ServerStartedEvent e) {
        // The static maps outlive a server instance within the same process, so they are cleared
        // on each start.
        SALAS.clear();
        DE.clear();
        PENDENTES.clear();
        /* Aquece as 4 arenas do treinamento mental se alguma sala mental estiver configurada. */
        ServerLevel mundo = e.getServer().m_129880_(TmIds.DIMENSAO);
        boolean algumMente = SalasConfig.get().salas().values().stream().anyMatch(SalaDef::mente);
        if (mundo != null && SalasConfig.get().ativo() && algumMente) {
            // Arenas 0 to 3 are warmed only when the dimension exists, the config is active and at
            // least one room is of the mind kind.
            for (int n = 0; n < 4; n++) TmArena.aquecer(mundo, n);
        }
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        for (SalaViva sala : salas()) {
            try {
                // A failure in one room is logged and the rest are still told to stop. The maps
                // are cleared afterwards either way.
                sala.executar(sala.maq.servidorParando(System.currentTimeMillis()));
            } catch (RuntimeException err) {
                LOG.warn("[Salas] {} ao parar: {}", sala.id, err.toString());
            }
        }
        SALAS.clear();
        DE.clear();
        PENDENTES.clear();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent e) {
        SalasComandos.registrar(e.getDispatcher());
    }

    /** Força o regresso do jogador: pela sala em que está, ou pela volta pendente. */
    static boolean forcarVolta(ServerPlayer jogador) {
        SalaViva sala = DE.get(jogador.m_20148_());
        if (sala != null) {
            // This reports true without checking the room's own result.
            sala.devolver(jogador.m_20148_());
            return true;
        }
        if (AncoraSala.tem(jogador) || SalasVolta.naDimensaoDeSala(jogador)) {
            // A due time of 0 makes the entry due on the next check. If the player is already
            // pending, computeIfAbsent keeps the old time and count.
            pendente(jogador.m_20148_(), 0L);
            return true;
        }
        return false;
    }
}

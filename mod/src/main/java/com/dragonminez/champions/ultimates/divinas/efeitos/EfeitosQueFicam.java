package com.dragonminez.champions.ultimates.divinas.efeitos;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.MecanicaNos;
import com.dragonminez.champions.divino.arvore.racas.comum1a5.Sobreposto;
import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;
import com.dragonminez.champions.divino.patamar2.GanchosII;
import com.dragonminez.champions.divino.servidor.DivinoServico;
import com.dragonminez.champions.divino.servidor.PortaContexto;
import com.dragonminez.champions.ultimates.divinas.familias.ConfigUltimatesDivinas;
import com.dragonminez.champions.ultimates.divinas.familias.servidor.UltimatesDivinasServidor;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * O motor que <b>mantem vivas no mundo</b> as tecnicas que duram alem do toque.
 *
 * <p>Cada efeito e um UNICO {@link Ativo} guardado numa lista, com inicio e fim. A cada 2 tiques
 * o ciclo le a sessao do dono, roda o passo do efeito, e fecha quando a duracao acaba.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EfeitosQueFicam {

    private EfeitosQueFicam() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    public static final String SO_II = "so_ii";

    public static final String SEM_ALVO = "sem_alvo";

    /** O ciclo dos efeitos roda 1 vez a cada N tiques do servidor. */
    static final int PASSO_TIQUES = 2;

    /** O contrato de um efeito que fica. */
    public interface Efeito {

        /** A duracao base do efeito, em segundos; a config pode ajustar ("efeitoS"). */
        double segundos(boolean pvp);

        /**
         * A conjuracao. Monta o estado em {@code ativo}.
         *
         * @return vazio (ou null) quando a tecnica chega; uma razao quando nao — a vida nao nasce
         */
        String abrir(Ativo ativo, ContextoDivino c);

        /** O tic. False fecha o efeito. */
        default boolean passo(Ativo ativo, ContextoDivino c, long agoraMs, long decorridoMs) {
            return true;
        }

        /** O fim; {@code expirou} quando a duracao acabou. */
        default void fechar(Ativo ativo, ContextoDivino c, boolean expirou) {
        }

        /** O DONO acertou alguem. */
        default void acertou(Ativo ativo, ContextoDivino c, UUID alvo) {
        }

        /** Qualquer dano com atacante conhecido enquanto o efeito vive. */
        default void apanhou(Ativo ativo, ContextoDivino c, UUID atacante, UUID alvo) {
        }

        /** O alvo do efeito usou uma tecnica. */
        default void usou(Ativo ativo, ContextoDivino c, GanchosII.TecnicaUsada usada) {
        }
    }

    /**
     * One live effect for an owner and node. All times are in milliseconds from the owner's
     * ContextoDivino clock, and only abrir creates one.
     */
    public static final class Ativo {

        public final UUID dono;
        public final UUID alvo;
        public final String no;
        public final boolean pvp;
        /** O alvo era jogador NA ABERTURA. */
        public final boolean alvoJogador;
        public final long inicio;
        public final long fim;
        /**
         * This starts at inicio, so the first passo receives the time elapsed since the effect
         * opened.
         */
        public long ultimo;
        /** O estado da mecanica dona, relido a cada tic antes do passo. */
        public Object estado;
        /** A mecanica base da dona. */
        public Object base;
        /** Memoria livre do efeito; o que a vida guarda ENTRE tiques mora aqui. */
        public final double[] mem = new double[8];
        /** Dados livres do efeito. */
        public Object dados;
        public ContextoDivino.Posicao centro;
        /** O ultimo golpe do dono no alvo. */
        public long acertouEm = -4611686018427387904L;
        /**
         * This counts only the owner's hits on this effect's own target. Hits on other entities
         * still reach acertou but are not counted.
         */
        public int acertos;
        /** O dono levou dano enquanto o efeito vivia. */
        public boolean levou;

        public Ativo(UUID dono, UUID alvo, String no, boolean pvp, boolean alvoJogador,
                     long inicio, long fim) {
            this.dono = dono;
            this.alvo = alvo;
            this.no = no;
            this.pvp = pvp;
            this.alvoJogador = alvoJogador;
            this.inicio = inicio;
            this.fim = fim;
            this.ultimo = inicio;
        }

        /** Numero configuravel do no, com o valor PvP quando o efeito e PvP. */
        public double num(String campo, double pve, double pvpValor, double min, double max) {
            return ConfigUltimatesDivinas.get().numero(no, pvp, campo, pvp ? pvpValor : pve, min, max);
        }

        /**
         * This is never below 1, so callers can divide by it even when fim equals inicio.
         */
        public long dura() {
            return Math.max(1, fim - inicio);
        }
    }

    private static final Map<String, Efeito> EFEITOS = new ConcurrentHashMap<>();
    /**
     * This is a plain list. Every loop below walks a copy, because encerrar and the error paths
     * remove entries during the loop.
     */
    private static final List<Ativo> VIVOS = new ArrayList<>();

    static {
        // This runs once, on first use of the class, so every effect is registered before any
        // lookup.
        EfeitosDasRacas.registrarTudo();
    }

    /**
     * Null keys or effects are ignored. A second registration for the same node replaces the
     * first.
     */
    public static void registrar(String no, Efeito efeito) {
        if (no == null || efeito == null) {
            return;
        }
        EFEITOS.put(no, efeito);
    }

    public static Efeito efeito(String no) {
        return no == null ? null : EFEITOS.get(no);
    }

    public static boolean tem(String no) {
        return efeito(no) != null;
    }

    /** A duracao efetiva do no: o efeito declara o numero puro; a config ajusta. */
    public static double segundos(String no, boolean pvp) {
        Efeito e = efeito(no);
        double bruto = e == null ? 0 : e.segundos(pvp);
        // A missing effect or a non-positive duration gives 0. abrir then runs the opening once
        // but keeps no live effect.
        if (bruto <= 0) {
            return 0;
        }
        return ConfigUltimatesDivinas.get().numero(no, pvp, "efeitoS", bruto, 0.5D, 30D);
    }

    /** O efeito vivo do dono naquele no. */
    public static Ativo vivo(UUID dono, String no) {
        // This is a linear scan. There is at most one match, because abrir closes any existing
        // effect for the same owner and node first.
        for (Ativo a : VIVOS) {
            if (a.dono.equals(dono) && a.no.equals(no)) {
                return a;
            }
        }
        return null;
    }

    // ---- A CONJURACAO ----

    /**
     * Abre a vida do efeito: fecha outro vivo do mesmo no e chama a abertura do efeito.
     * Devolve a razao de nao chegar, ou vazio quando colou.
     */
    public static String abrir(ServerPlayer jogador, LivingEntity alvo, String no, boolean pvp) {
        Efeito e = efeito(no);
        if (e == null) {
            return "sem_efeito";
        }
        ContextoDivino c = UltimatesDivinasServidor.contexto(jogador);
        if (c == null) {
            return "sem_gancho";
        }
        long agora = c.agoraMs();
        double segundos = segundos(no, pvp);
        Ativo velho = vivo(jogador.m_20148_(), no);
        // The old effect is closed before the new opening is tried. A failed reopening therefore
        // still ends the old one.
        if (velho != null) {
            encerrar(velho, c, false);
        }
        // A dead, absent or self target becomes null. alvoJog is still taken from the entity, so
        // it can be true while alvoId is null.
        UUID alvoId = alvo == null || !alvo.m_6084_() || alvo == jogador ? null : alvo.m_20148_();
        boolean alvoJog = alvo instanceof Player;
        Ativo ativo = new Ativo(jogador.m_20148_(), alvoId, no, pvp, alvoJog, agora,
                agora + Math.round(segundos * 1000D));
        // The owner's state is loaded first, so the effect's abrir sees the current mechanic.
        ler(ativo);
        String erro;
        try {
            erro = e.abrir(ativo, c);
        } catch (RuntimeException ex) {
            LOG.warn("[UltimatesDivinas] efeito {} não abriu: {}", no, ex.toString());
            // A thrown opening is never added to VIVOS and never gets fechar.
            return "falhou";
        }
        if (erro == null) {
            erro = "";
        }
        // Uma vida so nasce se colou e se ha o que durar.
        if (erro.isEmpty() && segundos > 0) {
            VIVOS.add(ativo);
        }
        return erro;
    }

    static void ler(Ativo a) {
        SessaoDivina s = DivinoServico.sessao(a.dono);
        a.estado = s == null ? null : s.estado;
        // With no session, both estado and base become null.
        a.base = s == null ? null : base(s.mecanica);
    }

    static Object base(Object mecanica) {
        // The MecanicaNos check uses the result of Sobreposto.cima. The MecanicaComNos check uses
        // the mechanic as given. Anything else is returned unchanged.
        Object m = Sobreposto.cima(mecanica);
        if (m instanceof MecanicaNos n) {
            return n.base();
        }
        if (mecanica instanceof MecanicaComNos<?, ?> n) {
            return PortaNos.base(n);
        }
        return mecanica;
    }

    private static void encerrar(Ativo a, ContextoDivino c, boolean expirou) {
        // The effect is removed before fechar, so a fechar that throws cannot leave it alive. With
        // a null context, fechar is skipped.
        VIVOS.remove(a);
        Efeito e = efeito(a.no);
        if (e != null && c != null) {
            try {
                ler(a);
                e.fechar(a, c, expirou);
            } catch (RuntimeException ex) {
                LOG.warn("[UltimatesDivinas] efeito {} não fechou: {}", a.no, ex.toString());
            }
        }
    }

    // ---- O CICLO ----

    @SubscribeEvent
    public static void comecando(ServerAboutToStartEvent e) {
        // Effects and proofs are cleared at start and at stop, so nothing carries over into a new
        // server in the same process.
        VIVOS.clear();
        ProvasDasUltimates.limpar();
        if (!UltimatesDivinasServidor.contextoInstalado()) {
            UltimatesDivinasServidor.instalarContexto(PortaContexto::de);
        }
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        VIVOS.clear();
        ProvasDasUltimates.limpar();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tique(TickEvent.ServerTickEvent e) {
        // This acts only in the END phase. LOWEST priority runs it after the other tick handlers.
        if (e.phase != TickEvent.Phase.END || VIVOS.isEmpty() || e.getServer() == null) {
            return;
        }
        // The loop runs on every PASSO_TIQUES-th server tick, so steps arrive about every 2 ticks.
        if (e.getServer().m_129921_() % PASSO_TIQUES != 0) {
            return;
        }
        for (Ativo a : new ArrayList<>(VIVOS)) {
            ServerPlayer dono = e.getServer().m_6846_().m_11259_(a.dono);
            // An owner who is offline or dead ends the effect with no fechar.
            ContextoDivino c = dono == null || !dono.m_6084_() ? null : UltimatesDivinasServidor.contexto(dono);
            if (c == null) {
                encerrar(a, null, false);
                continue;
            }
            long agora = c.agoraMs();
            // Expiry is checked before passo, so no step runs at or past fim. fechar receives
            // expirou true here.
            if (agora >= a.fim) {
                encerrar(a, c, true);
                continue;
            }
            try {
                ler(a);
                // The elapsed time is clamped at 0 in case the clock goes backwards.
                boolean segue = efeito(a.no).passo(a, c, agora, Math.max(0L, agora - a.ultimo));
                // ultimo advances only after a step returns normally.
                a.ultimo = agora;
                if (!segue) {
                    encerrar(a, c, false);
                }
            } catch (RuntimeException ex) {
                LOG.warn("[UltimatesDivinas] efeito {} parou: {}", a.no, ex.toString());
                // An effect that throws during passo is dropped without fechar.
                VIVOS.remove(a);
            }
        }
    }

    /**
     * Dano no mundo: marca quando o dono levou dano; quando o dono ataca, conta o acerto no alvo
     * da vida e avisa o efeito. Todo dano com atacante conhecido chega ao efeito por apanhou.
     */
    @SubscribeEvent
    public static void dano(ChampionsDamageCommittedEvent e) {
        if (VIVOS.isEmpty() || e.getTarget() == null || e.getTarget().m_20194_() == null) {
            return;
        }
        UUID atacanteId = e.getAttacker() == null ? null : e.getAttacker().m_20148_();
        UUID alvoId = e.getTarget().m_20148_();
        for (Ativo a : new ArrayList<>(VIVOS)) {
            // The owner is marked as hit by any damage, even when there is no known attacker.
            if (alvoId.equals(a.dono)) {
                a.levou = true;
            }
            Efeito ef = efeito(a.no);
            // Without an attacker, neither acertou nor apanhou runs.
            if (ef == null || atacanteId == null) {
                continue;
            }
            ServerPlayer dono = e.getTarget().m_20194_().m_6846_().m_11259_(a.dono);
            ContextoDivino c = dono == null ? null : UltimatesDivinasServidor.contexto(dono);
            if (c == null) {
                continue;
            }
            try {
                ler(a);
                if (atacanteId.equals(a.dono)) {
                    if (alvoId.equals(a.alvo)) {
                        a.acertouEm = c.agoraMs();
                        a.acertos++;
                    }
                    ef.acertou(a, c, alvoId);
                }
                // apanhou also receives the owner's own hits, right after acertou.
                ef.apanhou(a, c, atacanteId, alvoId);
            } catch (RuntimeException ex) {
                LOG.warn("[UltimatesDivinas] efeito {}: {}", a.no, ex.toString());
            }
        }
    }

    /** Uma entidade usou uma tecnica: avisa os efeitos vivos que a tem como alvo. */
    public static void tecnica(LivingEntity alvo, GanchosII.Categoria categoria, String idTecnica) {
        if (VIVOS.isEmpty() || alvo == null || alvo.m_20194_() == null) {
            return;
        }
        UUID alvoId = alvo.m_20148_();
        for (Ativo a : new ArrayList<>(VIVOS)) {
            // Only effects whose target is the entity that used the technique are told.
            if (!alvoId.equals(a.alvo)) {
                continue;
            }
            ServerPlayer dono = alvo.m_20194_().m_6846_().m_11259_(a.dono);
            ContextoDivino c = dono == null ? null : UltimatesDivinasServidor.contexto(dono);
            Efeito ef = efeito(a.no);
            if (c == null || ef == null) {
                continue;
            }
            try {
                ler(a);
                GanchosII.TecnicaUsada u = new GanchosII.TecnicaUsada(
                        alvoId, categoria, idTecnica == null ? "" : idTecnica, alvo instanceof Player, c.agoraMs());
                ef.usou(a, c, u);
            } catch (RuntimeException ex) {
                LOG.warn("[UltimatesDivinas] efeito {}: {}", a.no, ex.toString());
            }
        }
    }

    @SubscribeEvent
    public static void morreu(LivingDeathEvent e) {
        // Only player deaths matter. If the context is null, the effects still end, but without
        // fechar.
        if (VIVOS.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        ContextoDivino c = UltimatesDivinasServidor.contexto(p);
        for (Ativo a : new ArrayList<>(VIVOS)) {
            if (a.dono.equals(p.m_20148_())) {
                encerrar(a, c, false);
            }
        }
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() == null) {
            return;
        }
        UUID id = e.getEntity().m_20148_();
        // Logging out drops the player's effects without fechar and forgets that player's proofs.
        VIVOS.removeIf(a -> a.dono.equals(id));
        ProvasDasUltimates.esquecer(id);
    }
}

package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.sagamotor.logica.ObjetivoReserva;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Estado e avanço dos objetivos de percurso e de cena da saga.
 *
 * <p>Chaveado por (jogador, chave da quest, índice do objetivo). Os marcos do percurso são
 * calculados a partir da posição do jogador no primeiro progresso; o tick acompanha o jogador,
 * o tempo e as quedas. Estado sem progresso recente é descartado.</p>
 */
public final class RofObjetivos {

    /**
     * When this JVM flag switches percursos off, the objective uses its fallback with zero
     * progress.
     */
    public static final String JVM_PERCURSO = "dragonminez.champions.rofPercurso";
    /** Tempo sem progresso após o qual o estado de uma volta ou cena é descartado. */
    private static final long DESARMA_MS = 10_000L;

    static final class Volta {
        final PercursoObjetivo objetivo;
        final String dimensao;
        final Vec3 partida;
        final Vec3[] marcos;
        int feitos;
        int falhas;          // quedas e tempos estourados: a contagem da dica
        String base;         // base da chave de texto, para a dica
        /**
         * Time of the last progress call. tick drops the volta once this is older than DESARMA_MS.
         */
        long visto;
        long avisoEm;        // throttle da action bar (500ms)
        long particulaEm;    // throttle do sinal no marco (500ms)
        final PercursoRelogio relogio;

        Volta(PercursoObjetivo objetivo, String dimensao, Vec3 partida, long agora) {
            this.objetivo = objetivo;
            this.dimensao = dimensao;
            this.partida = partida;
            // Markers are computed once, from the player's position at the first progress, and
            // stay fixed for the whole volta.
            double[][] pts = PercursoLogica.marcos(partida.f_82479_, partida.f_82480_, partida.f_82481_,
                    objetivo.getMarcos(), objetivo.getRaioVolta());
            marcos = new Vec3[pts.length];
            for (int i = 0; i < pts.length; i++) marcos[i] = new Vec3(pts[i][0], pts[i][1], pts[i][2]);
            this.relogio = new PercursoRelogio(objetivo.relogioNoPrimeiro(), agora);
        }

        Vec3 ultimo() {
            // Before the first marker is done, a fall sends the player back to the start.
            return feitos == 0 ? partida : marcos[feitos - 1];
        }
    }

    static final class Cena {
        final String id;         // já resolvido pela raça do jogador
        final int maxS;
        boolean tocou;
        boolean acabou;
        long inicio;
        long visto;

        Cena(String id, int maxS) {
            this.id = id;
            this.maxS = maxS;
        }
    }

    private static long agora() {
        return System.currentTimeMillis();
    }

    /** Chave de estado: jogador + chave da quest + índice do objetivo. */
    private record Chave(UUID jogador, String quest, int indice) {
    }

    /**
     * Plain maps. Only TERMINADAS is filled from the notice listener, through cenaTerminou.
     */
    private static final Map<Chave, Volta> VOLTAS = new HashMap<>();
    private static final Map<Chave, Cena> CENAS = new HashMap<>();

    /** Finais de cena recentes ("uuid|cenaId") avisados pelo sinal de fim de cena. */
    private static final Set<String> TERMINADAS = ConcurrentHashMap.newKeySet();

    /** O objetivo é tratado aqui (percurso ou cena)? */
    public static boolean eh(QuestObjective objetivo) {
        return objetivo instanceof PercursoObjetivo || objetivo instanceof CenaObjetivo;
    }

    /**
     * Progresso do objetivo de percurso ou de cena; outros objetivos devolvem o valor atual.
     * Sem o recurso disponível, cai na reserva do objetivo.
     */
    public static int progresso(ServerPlayer player, String questKey, int index, QuestObjective objetivo,
                                int valor, int neutralizado) {
        long agora = agora();
        Chave chave = new Chave(player.m_20148_(), questKey, index);
        if (objetivo instanceof PercursoObjetivo p) {
            if (Patamar2.desligadaNaJvm(JVM_PERCURSO)) {
                return ObjetivoReserva.progresso(false, p.getFallback(), 0, valor, neutralizado);
            }
            Volta v = VOLTAS.get(chave);
            if (v == null) {
                // Dimension and start are taken from the player at the first progress call of this
                // volta.
                v = new Volta(p, player.m_9236_().m_46472_().m_135782_().toString(), player.m_20182_(), agora);
                v.base = baseDaDica(p);  // montada uma vez por volta
                VOLTAS.put(chave, v);
            }
            v.visto = agora;
            // The clock rule is refreshed on every call, not only at creation.
            v.relogio.regra(p.relogioNoPrimeiro(), v.feitos, agora);
            int feitos = ObjetivoReserva.progresso(true, p.getFallback(), v.feitos, valor, neutralizado);
            // Removing the state here means the next call builds a new Volta from wherever the
            // player then stands.
            if (feitos >= neutralizado) {
                VOLTAS.remove(chave);  // volta fechada: a próxima começa com marcos novos
            }
            return feitos;
        }
        if (objetivo instanceof CenaObjetivo co) {
            if (!SagaPortas.cenasInstaladas()
                    || Patamar2.desligadaNaJvm("dragonminez.champions.cenaHistoria")) {
                return ObjetivoReserva.progresso(false, co.getFallback(), 0, valor, neutralizado);
            }
            // The scene id is resolved by race only once per state, so a race change mid-scene is
            // not seen.
            Cena cena = CENAS.computeIfAbsent(chave, c -> new Cena(
                    CenaObjetivo.resolver(co.getCena(), raca(player)), co.getMaxS()));
            cena.visto = agora;
            // tocar runs only once per state. On error, the fallback result is used, and the state
            // is dropped if that result already completes the objective.
            if (!cena.tocou) {
                cena.tocou = true;
                cena.inicio = agora;
                String erro;
                try {
                    erro = SagaPortas.cenas().tocar(player, cena.id);
                } catch (RuntimeException | LinkageError e) {
                    erro = String.valueOf(e);
                }
                // Null or empty both mean the scene started.
                if (erro == null || erro.isEmpty()) {
                    player.m_5661_(Component.m_237115_("dmz_saga_rof.cena.aguarde")
                            .m_130940_(ChatFormatting.GRAY), true);
                } else {
                    return fecharCena(chave, ObjetivoReserva.progresso(false, co.getFallback(), 0, valor, neutralizado), neutralizado);
                }
            }
            // remove consumes the signal, so replaying the same scene needs a fresh signal.
            if (TERMINADAS.remove(player.m_20148_() + "|" + cena.id)) {
                cena.acabou = true;
            }
            // The long multiply keeps seconds from overflowing int. maxS 90 gives a 90000 ms
            // ceiling. maxS 0 ends the scene on the first later millisecond.
            if (agora - cena.inicio > cena.maxS * 1000L) {
                cena.acabou = true;  // teto de duração da cena
            }
            // An unfinished scene returns the incoming value unchanged.
            return fecharCena(chave, cena.acabou ? neutralizado : valor, neutralizado);
        }
        return valor;  // outro objetivo: valor intacto
    }

    /** Descarta o estado da cena concluída. */
    private static int fecharCena(Chave chave, int resultado, int neutralizado) {
        if (resultado >= neutralizado) {
            CENAS.remove(chave);
        }
        return resultado;
    }

    private static String raca(ServerPlayer player) {
        try {
            RacaDivina r = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(DivinoFormas::racaDe).orElse(null);
            return r == null ? "" : r.id;
        } catch (RuntimeException | LinkageError e) {
            return "";  // sem raça: a variante padrão da cena
        }
    }

    /** Sinal de fim de cena: o jogador terminou a cena {@code cena}. */
    public static void cenaTerminou(String jogador, String cena) {
        if (jogador == null || jogador.isEmpty() || cena == null || cena.isEmpty()) return;
        // Past 4096 entries the whole set is cleared, which also drops signals not yet consumed.
        if (TERMINADAS.size() > 4096) TERMINADAS.clear();
        TERMINADAS.add(jogador + "|" + cena);
    }

    /** Descarta estado parado e avança os percursos dos jogadores na dimensão da volta. */
    public static void tick(MinecraftServer server) {
        if (VOLTAS.isEmpty() && CENAS.isEmpty()) {
            return;
        }
        long agora = agora();
        // Scenes have no per-tick work, only expiry.
        CENAS.values().removeIf(cena -> agora - cena.visto > DESARMA_MS);
        Iterator<Map.Entry<Chave, Volta>> it = VOLTAS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Chave, Volta> entrada = it.next();
            Volta v = entrada.getValue();
            if (agora - v.visto > DESARMA_MS) {
                it.remove();
                continue;
            }
            ServerPlayer player = server.m_6846_().m_11259_(entrada.getKey().jogador());
            if (player == null) {
                it.remove();
                continue;
            }
            // In another dimension, the state is kept but not stepped. visto is not refreshed
            // here, so it still expires after DESARMA_MS without progress calls.
            if (!v.dimensao.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
                // The warning is shown only when the clock reports leaving and the volta is not
                // finished.
                if (v.relogio.saiu(agora) && v.feitos < v.marcos.length) {
                    player.m_213846_(Component.m_237115_(v.objetivo.chaveTexto("saiu")).m_130940_(ChatFormatting.GOLD));
                }
                continue;
            }
            v.relogio.voltou(agora);
            passo(player, v, agora);
        }
    }

    private static void falhou(ServerPlayer player, Volta v) {
        v.falhas++;
        // The hint goes out only when the count equals the threshold, so at most once per volta.
        // Time-outs and falls share the count.
        if (v.falhas == RofDefinicoes.dicaAposFalhas(RofSagaConfig.get())) {
            RofMissoesServico.darDica(player, v.base, v.falhas);
        }
    }

    /** A base da chave de texto do objetivo, antes do sufixo {@code .obj.}. */
    private static String baseDaDica(QuestObjective objetivo) {
        String titulo = objetivo.getChaveTexto();
        int corte = titulo == null ? -1 : titulo.indexOf(".obj.");
        // "a.b.obj.c" gives "a.b". A key without ".obj." gives null, and then darDica sends
        // nothing.
        return corte < 0 ? null : titulo.substring(0, corte);
    }

    private static void passo(ServerPlayer player, Volta v, long agora) {
        PercursoObjetivo p = v.objetivo;
        // A finished volta stays idle here until progresso removes it.
        if (v.feitos >= v.marcos.length) {
            return;  // volta fechada
        }

        // Tempo estourado: o percurso recomeça do início.
        if (v.relogio.estourou(agora, p.getTempoS())) {
            v.feitos = 0;
            v.relogio.recomecou(agora);
            player.m_5661_(Component.m_237115_(p.chaveTexto("tempo")).m_130940_(ChatFormatting.RED), true);
            falhou(player, v);
            return;
        }

        // Queda: volta ao último marco feito.
        Vec3 ultimo = v.ultimo();
        if (PercursoLogica.caiu(player.m_20186_(), ultimo.f_82480_, p.getQueda())) {
            // The extra 0.5 puts the player just above the marker height.
            player.m_6021_(ultimo.f_82479_, ultimo.f_82480_ + 0.5D, ultimo.f_82481_);
            player.f_19789_ = 0.0F;  // sem dano de queda
            v.relogio.caiu(v.feitos);
            player.m_5661_(Component.m_237115_(p.chaveTexto("caiu")).m_130940_(ChatFormatting.GOLD), true);
            falhou(player, v);
            return;
        }

        // At most one marker is counted per tick.
        Vec3 marco = v.marcos[v.feitos];
        if (PercursoLogica.noMarco(player.m_20185_() - marco.f_82479_, player.m_20186_() - marco.f_82480_,
                player.m_20189_() - marco.f_82481_, p.getRaioMarco())) {
            v.feitos++;
            if (v.feitos >= v.marcos.length) {
                player.m_5661_(Component.m_237115_(p.chaveTexto("feito")).m_130940_(ChatFormatting.AQUA), true);
                return;
            }
            // After advancing, the particles and the action bar point at the new next marker.
            marco = v.marcos[v.feitos];
        }
        // O relógio sabe se o jogador saiu do primeiro marco.
        Vec3 inicio = v.marcos[0];
        // Leaving the first marker is judged by horizontal distance only.
        v.relogio.passo(v.feitos, PercursoLogica.saiuDoMarco(player.m_20185_() - inicio.f_82479_,
                player.m_20189_() - inicio.f_82481_, p.getRaioMarco()), agora);

        // Sinal de partículas no próximo marco, visível só ao jogador, a cada 500ms.
        if (agora - v.particulaEm >= 500L) {
            v.particulaEm = agora;
            player.m_284548_().m_8624_(player, ParticleTypes.f_123810_, true,
                    marco.f_82479_, marco.f_82480_ + 1.0D, marco.f_82481_, 12, 0.25D, 1.2D, 0.25D, 0.01D);
        }
        // Action bar a cada 500ms: marcos feitos, tempo restante e distância ao próximo marco.
        if (agora - v.avisoEm >= 500L) {
            v.avisoEm = agora;
            // Horizontal distance, shown as at least 1. A distance of 0.3 displays as 1.
            double dist = Math.sqrt(PercursoLogica.dist2H(player.m_20185_() - marco.f_82479_,
                    player.m_20189_() - marco.f_82481_));
            Component aviso = (v.relogio.correndo()
                    ? Component.m_237110_(p.chaveTexto("marco"),
                            v.feitos, v.marcos.length, v.relogio.restaS(agora, p.getTempoS()))
                    : Component.m_237110_(p.chaveTexto("espera"),
                            v.feitos, v.marcos.length))
                    .m_7220_(Component.m_237113_("  ·  "))
                    .m_7220_(Component.m_237110_(p.chaveTexto("proximo"),
                            Math.max(1L, Math.round(dist))))
                    .m_130940_(ChatFormatting.AQUA);
            player.m_5661_(aviso, true);
        }
    }

    /** Um jogador saiu: descarta o estado dele. */
    public static void sair(UUID jogador) {
        // TERMINADAS entries for this player are kept, and they are still consumed if the same
        // scene runs again.
        VOLTAS.keySet().removeIf(c -> c.jogador().equals(jogador));
        CENAS.keySet().removeIf(c -> c.jogador().equals(jogador));
    }

    public static void limpar() {
        VOLTAS.clear();
        CENAS.clear();
        TERMINADAS.clear();
    }

    public static String descricao() {
        return "percursos=" + VOLTAS.size() + " cenas=" + CENAS.size();
    }
}

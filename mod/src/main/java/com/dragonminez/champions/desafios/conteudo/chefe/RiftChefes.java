package com.dragonminez.champions.desafios.conteudo.chefe;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.desafios.conteudo.entidade.ChefeDesafioEntity;
import com.dragonminez.champions.desafios.servidor.DsCorrida;
import com.dragonminez.champions.desafios.servidor.DsUnidade;
import com.dragonminez.champions.desafios.servidor.nucleo.SalaCtx;
import com.dragonminez.champions.desafios.tematicas.rift.RiftConfig;
import com.dragonminez.champions.desafios.tematicas.rift.RiftRelogio;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Costura entre as passivas dos chefes do Rift e o resto do motor.
 *
 * <p>Resolve cada chefe nas passivas dele (a cresce do Gomah, a morfose do Tamagami), responde
 * às perguntas do motor sobre elas, e guarda a taxa do relógio dilatável que as passivas
 * compartilham. As esferas do Guardião também passam por aqui no fim do tique.
 */
public final class RiftChefes {

    private RiftChefes() {
    }

    /** Taxa do relógio dos chefes. */
    static final RiftRelogio TAXA = new RiftRelogio();

    /**
     * Keyed by the boss entity's UUID so lookups by Entity (gomah, chama, acertou) work without a
     * LutaChefe. Entries leave only through the prune in olhar or through limpar.
     */
    private static final Map<UUID, RiftGomahCresce> GOMAH = new HashMap<>();
    private static final Map<UUID, RiftChamaDeus> CHAMA = new HashMap<>();
    /** Chefes que já tiveram as passivas resolvidas (chave fraca). */
    private static final Map<LutaChefe, Boolean> VISTAS = new WeakHashMap<>();

    /** Lê os passos do relógio de combate e empurra para a taxa compartilhada. */
    public static void amostrar() {
        TAXA.amostrar(ChampionsCombatClock.steps());
    }

    /** Roda, depois do tique, a troca de fase postergada de cada esfera ativa. */
    public static void depoisDoTique() {
        // Iterates a copy, so a sphere can leave ATIVAS during the loop without disturbing it.
        for (RiftEsferaGuardiao esfera : RiftEsferaGuardiao.ativas()) {
            esfera.posTique();
        }
    }

    /** Agora do servidor, em tiques do relógio de combate. */
    static long agoraReal() {
        return ChampionsCombatClock.ticks();
    }

    /** Segundos → tiques do jogo, na taxa atual. */
    static int tiques(double segundos) {
        // Seconds become clock steps, then game ticks at the current rate. Very short times can
        // come out as 0, which janela treats as nothing to do.
        return TAXA.tiquesDoJogo(RiftRelogio.passos(segundos));
    }

    /**
     * Resolve, uma vez por chefe, as passivas dele; depois poda as passivas que acabaram e
     * garante a escala das cresces desta corrida.
     */
    public static void olhar(DsCorrida corrida, SalaCtx ctx, boolean varrerUnidades) {
        // Without the scan only pruning and scaling run; a boss that appears meanwhile is picked
        // up on the next call with the scan on.
        if (varrerUnidades) {
            for (DsUnidade u : ctx.unidades()) {
                if (!u.rank().chefe() || !(u.entidade() instanceof ChefeDesafioEntity chefe)) {
                    continue;
                }
                LutaChefe luta = LutaChefe.de(chefe);
                if (luta == null || luta.encerrado() || VISTAS.containsKey(luta)) {
                    continue;
                }
                // Marked before ligar, so a boss with no entry in the run's snapshot is not
                // retried on later scans.
                VISTAS.put(luta, Boolean.TRUE);
                ligar(corrida, luta);
            }
        }
        // Poda os que já acabaram; garante a escala dos que são desta corrida.
        Iterator<Map.Entry<UUID, RiftGomahCresce>> it = GOMAH.entrySet().iterator();
        while (it.hasNext()) {
            RiftGomahCresce g = it.next().getValue();
            // Dropped when either the passive or its fight ended. Only live entries of the given
            // run get their scale re-applied; other runs' entries are left as they are.
            if (g.acabou() || g.l.encerrado()) {
                it.remove();
            } else if (g.l.ctx().corrida() == corrida) {
                g.garantirEscala();
            }
        }
        CHAMA.values().removeIf(c -> c.acabou() || c.l.encerrado());
    }

    /** Pendura as passivas do chefe conforme a configuração da corrida. */
    private static void ligar(DsCorrida corrida, LutaChefe luta) {
        String chefeId = luta.config().chefeId;
        JsonObject t = corrida.retrato().chefe(chefeId);
        if (t == null) {
            return;
        }
        boolean ls = luta.config().ls;
        RiftConfig.Gomah g = RiftConfig.gomah(t);
        // In an ls fight the passive is hung only when its config also allows ls.
        if (g.ativo() && (!ls || g.tambemLs())) {
            RiftGomahCresce cresce = new RiftGomahCresce(luta.diretor(), g);
            luta.diretor().passivos.add(cresce);
            GOMAH.put(luta.entidade().m_20148_(), cresce);
        }
        RiftConfig.Chama c = RiftConfig.chama(t);
        if (c.ativo() && (!ls || c.tambemLs())) {
            RiftChamaDeus morfose = new RiftChamaDeus(luta.diretor(), c);
            luta.diretor().passivos.add(morfose);
            CHAMA.put(luta.entidade().m_20148_(), morfose);
        }
    }

    /** A cresce desta entidade, se ela tem uma. */
    @Nullable
    public static RiftGomahCresce gomah(@Nullable Entity e) {
        return e == null ? null : GOMAH.get(e.m_20148_());
    }

    /** A morfose desta entidade, se o chefe a tem. */
    @Nullable
    public static RiftChamaDeus chama(@Nullable Entity e) {
        return e == null ? null : CHAMA.get(e.m_20148_());
    }

    /** O chefe acertou o jogador: repassa à cresce, se ela ainda corre. */
    public static void acertou(Entity defendido, ServerPlayer jogador, @Nullable Entity ator) {
        RiftGomahCresce g = gomah(defendido);
        if (g != null && !g.acabou()) {
            g.acerto(jogador, ator);
        }
    }

    /** A postura da entidade acabou de quebrar. */
    public static void posturaQuebrou(Entity defendido) {
        RiftChamaDeus c = chama(defendido);
        if (c != null && !c.acabou()) {
            c.posturaQuebrou();
        }
    }

    /** Redução de dano recebido por esta entidade (0 sem morfose ou se ela já acabou). */
    public static double reducaoDano(Entity defendido) {
        RiftChamaDeus c = chama(defendido);
        return c == null || c.acabou() ? 0.0 : c.reducao();
    }

    /** Prende o chefe parado pelos segundos pedidos e abre a janela livre no diretor. */
    static void janela(LutaChefe luta, double segundos) {
        // Seconds pass through the shared rate, so a dilated clock stretches or shrinks the
        // window. Zero or fewer ticks means no stun and no window.
        int tiques = tiques(segundos);
        if (tiques <= 0) {
            return;
        }
        DiretorChefe.atordoar(luta.entidade(), tiques);
        luta.diretor().janelaLivre(tiques);
    }

    /** Fúria do diretor: ligada pelo ritmo ou por uma fase marcada como fúria. */
    static void ritmo(LutaChefe luta, boolean acelerado) {
        // Recomputed on every call: a fury phase keeps fury on without acceleration, and otherwise
        // it follows the flag.
        boolean dura = luta.fase() != null && luta.fase().furia;
        luta.diretor().furia = acelerado || dura;
    }

    /** Esquece tudo, inclusive as esferas. */
    public static void limpar() {
        // Also clears the sphere carrier map and active list, which are separate static state.
        GOMAH.clear();
        CHAMA.clear();
        VISTAS.clear();
        RiftEsferaGuardiao.limpar();
    }
}

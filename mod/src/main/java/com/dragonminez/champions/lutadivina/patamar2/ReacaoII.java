/*
 * Raises a hit's reaction level by an extra amount that PortaLogicaII.reacaoExtra works out from
 * the side the player strikes the target on, capped by teto. For steps spread over several
 * windows, armas and doGolpe carry the best extra in JANELAS, keyed by owner and target, until the
 * last window applies it. anotar stores a per-target note in NOTAS that a later mod call within 2
 * ticks uses to upgrade escudo or mirar. The public entry points return their input unchanged when
 * reacaoDaForma is off or a call throws.
 */
package com.dragonminez.champions.lutadivina.patamar2;

import com.dragonminez.champions.armas.logica.Passo;
import com.dragonminez.champions.armas.servidor.ArmasServico;
import com.dragonminez.champions.divino.LadoGolpe;
import com.dragonminez.champions.lutadivina.LutaDivinaDados;
import com.dragonminez.common.config.LutaDivinaConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ReacaoII {

    /**
     * Window lifetime in porta units: doGolpe saves ate as porta plus this, and drops an entry
     * once porta passes ate or falls more than this below it.
     */
    static final long MEMORIA_MS = 1200L;

    private ReacaoII() {}

    record Par(UUID dono, UUID alvo) {}

    record Guardado(String passo, int extra, double ate) {}

    record Nota(UUID dono, int extra, long tick) {}

    private static final Map<Par, Guardado> JANELAS = new HashMap<>();
    private static final Map<UUID, Nota> NOTAS = new HashMap<>();

    /**
     * Never lowers lateral and acts only on levels 0 to 2, capping at teto and 3; lateral 1, extra
     * 3, teto 2 gives min(2, 4) = 2, while teto 0 returns 1.
     */
    public static int subir(int lateral, int extra, int teto) {
        if (extra <= 0 || lateral < 0 || lateral >= 3) return lateral;
        return Math.max(lateral, Math.min(Math.min(3, teto), lateral + extra));
    }

    public static int subirMod(int frente, int extra, int teto) {
        if (extra <= 0 || frente < 0 || frente >= 2) return frente;
        // topo is 2 when teto reaches 3, else teto clamped to 0..1, so frente 0 with extra 2 gives
        // 2 under teto 3 but 1 under teto 2.
        int topo = teto >= 3 ? 2 : Math.min(1, Math.max(teto, 0));
        return Math.max(frente, Math.min(topo, frente + extra));
    }

    static int doGolpe(UUID dono, UUID alvo, String passo, int nJan,
                       int integrado, boolean corrente, double porta) {
        if (nJan <= 1 || dono == null || alvo == null) return integrado;
        Par par = new Par(dono, alvo);
        Guardado g = JANELAS.get(par);
        // A saved entry counts only for the same passo inside its window; a null passo never
        // matches, because it was saved as an empty string.
        if (g != null && (porta > g.ate || g.ate - porta > MEMORIA_MS
                || !g.passo.equals(passo))) {
            g = null;
        }
        int extra = g == null ? integrado : Math.max(integrado, g.extra);
        // Only a running window with positive extra is saved; otherwise the pair is forgotten.
        // Example: porta 1000, integrado 2 and corrente save 2 until 2200; at porta 1500 with
        // integrado 0 and not corrente, 2 is returned and the entry removed.
        if (corrente && extra > 0) {
            if (JANELAS.size() > 256) {
                JANELAS.values().removeIf(v -> porta > v.ate || v.ate - porta > MEMORIA_MS);
            }
            JANELAS.put(par, new Guardado(passo == null ? "" : passo, extra,
                    porta + MEMORIA_MS));
        } else {
            JANELAS.remove(par);
        }
        return extra;
    }

    public static int armas(LivingEntity dono, LivingEntity alvo, Passo passo,
                            int efetivo, boolean corrente, double porta) {
        if (passo == null || !(dono instanceof ServerPlayer jogador)
                || alvo == null || alvo == dono || !ligada()) return efetivo;
        try {
            boolean pegar = GolpesIIServidor.finalDaCorrente(
                    LutaDivinaDados.atual(),
                    ArmasServico.estiloEmUso(jogador), passo.id);
            int integrado = perguntar(jogador, alvo, pegar);
            int extra = doGolpe(jogador.m_20148_(), alvo.m_20148_(), passo.id,
                    passo.nJan, integrado, corrente, porta);
            // A running window leaves the level alone; only the final window applies the carried
            // extra.
            return corrente ? efetivo : subir(efetivo, extra, teto(alvo));
        } catch (RuntimeException | LinkageError e) {
            return efetivo;
        }
    }

    public static void anotar(LivingEntity dono, LivingEntity alvo) {
        if (!(dono instanceof ServerPlayer jogador) || alvo == null
                || alvo == dono || !ligada()) return;
        try {
            int extra = perguntar(jogador, alvo, false);
            if (extra <= 0) return;
            long tick = alvo.m_9236_().m_46467_();
            // com muitas notas guardadas, descarta as de ticks distantes
            if (NOTAS.size() > 256) NOTAS.values().removeIf(n -> Math.abs(tick - n.tick) > 2);
            Nota atual = NOTAS.get(alvo.m_20148_());
            // A same-tick note from the same owner is replaced only by a larger extra.
            if (atual == null || atual.tick != tick || !atual.dono.equals(jogador.m_20148_())
                    || atual.extra < extra) {
                NOTAS.put(alvo.m_20148_(), new Nota(jogador.m_20148_(), extra, tick));
            }
        } catch (RuntimeException | LinkageError e) {
            // falha ao anotar não interrompe o golpe
        }
    }

    public static int mod(LivingEntity alvo, LivingEntity dono, int frente,
                          int escudo, int mirar, int desviar) {
        if (alvo == null || !ligada()) return frente;
        // Removed before the other checks, so the note is consumed even when nothing is upgraded.
        Nota nota = NOTAS.remove(alvo.m_20148_());
        if (!(dono instanceof ServerPlayer jogador)) return frente;
        if (frente != escudo && frente != mirar) return frente;
        try {
            int extra = perguntar(jogador, alvo, false);
            if (nota != null && nota.dono.equals(jogador.m_20148_())
                    && Math.abs(alvo.m_9236_().m_46467_() - nota.tick) <= 2) {
                extra = Math.max(extra, nota.extra);
            }
            // escudo is level 0 and mirar level 1; a result of 2 becomes desviar.
            int atual = frente == escudo ? 0 : 1;
            int novo = subirMod(atual, extra, teto(alvo));
            return novo == 0 ? escudo : novo == 1 ? mirar : desviar;
        } catch (RuntimeException | LinkageError e) {
            return frente;
        }
    }

    public static void limpar() {
        JANELAS.clear();
        NOTAS.clear();
    }

    private static boolean ligada() {
        return LutaDivinaConfig.atual().reacaoDaForma();
    }

    private static int teto(LivingEntity alvo) {
        return alvo instanceof ServerPlayer
                ? LutaDivinaConfig.atual().reacaoDaFormaPvpMax() : 3;
    }

    private static int perguntar(ServerPlayer jogador, LivingEntity alvo, boolean eFinal) {
        LadoGolpe lado = LadoGolpe.de(alvo.m_146908_(),
                alvo.m_20185_(), alvo.m_20189_(), jogador.m_20185_(), jogador.m_20189_());
        return PortaLogicaII.reacaoExtra(jogador.m_20148_(), alvo.m_20148_(), lado, eFinal);
    }
}

package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Postura Kakarot do {@code micro_dash}: o passo toca um clipe {@code microdash.k.*} inteiro no
 * controller da entidade e, ao fim do passo, abre o desfecho, a janela em que a camada
 * {@link MicroDashDesfecho} devolve a pose ao golpe por baixo com peso decrescente.
 * <p>
 * Estado por entidade (id), só no cliente.
 */
public final class MicroDashPostura {

    /** Prefixo dos clipes da postura (o mesmo que a saída suave reconhece). */
    static final String PREFIXO = MicroDashSaida.PREFIXO;
    /** Duração do passo, em ticks do relógio da luta. */
    static final float PASSO = 8.0F;
    /** Duração do desfecho depois do passo, em ticks. */
    static final float DESFECHO = 6.0F;

    private static final Object DONO = new Object();
    private static final Map<Integer, Passo> PASSOS = new HashMap<>();

    /** Um passo em curso: clipe, início no relógio da luta, seq do passo e lado do input. */
    private record Passo(String clipe, float inicio, int seq, int lado) {
        float decorrido(float agora) {
            return agora - inicio;
        }

        boolean vivo(float agora) {
            // The step lives from its start until the end of the outcome window.
            float d = decorrido(agora);
            return d >= 0.0F && d < PASSO + DESFECHO;
        }
    }

    private MicroDashPostura() {}

    /** Nome do clipe da postura para o lado do input (chão ou voo). */
    static String clipe(int lado, boolean voo) {
        if (voo) return PREFIXO + "voo." + MicroDashAnim.lado(lado);
        // Ground clips are named by the move, the lateral ones share "passo_lado" and ".esq" flips it.
        return PREFIXO + "chao." + switch (lado) {
            case 2 -> "passo_tras";
            case 3 -> "passo_lado";
            case 4 -> "passo_lado.esq";
            default -> "passo_frente";
        };
    }

    /**
     * Toca o passo na postura. Devolve {@code false} quando a postura não cobre o caso (desligada,
     * ou no ar sem voo), e então quem chama usa o aditivo.
     */
    public static boolean passo(Entity alvo, int lado, int seq, boolean voo) {
        if (alvo == null) return false;
        if (!voo && !alvo.m_20096_()) return false;
        float agora = FightClock.now();
        String nome = clipe(lado, voo);
        int id = alvo.m_19879_();
        FightAnimator.cut(id, DONO, agora - 0.001F);
        FightAnimator.play(id, DONO, MicroDashAnim.PRIORIDADE, agora, FightAnimator.hold(nome, 1));
        // The clip is held through the outcome window, then released.
        FightAnimator.stop(id, DONO, agora + PASSO + DESFECHO);
        PASSOS.put(id, new Passo(nome, agora, seq, lado));
        // Dead entries are pruned only when the map grows, as in MicroDashAnim.
        if (PASSOS.size() > 64) PASSOS.values().removeIf(p -> !p.vivo(agora));
        return true;
    }

    /** Passo rejeitado pelo servidor: corta o clipe e esquece o passo da entidade. */
    public static void cancelar(Entity alvo) {
        if (alvo == null) return;
        int id = alvo.m_19879_();
        if (PASSOS.remove(id) == null) return;
        float agora = FightClock.now();
        FightAnimator.cut(id, DONO, agora - 0.001F);
        FightAnimator.stop(id, DONO, agora);
    }

    /** Esquece todos os passos e libera o dono no animador. */
    public static void limpar() {
        PASSOS.clear();
        FightAnimator.release(DONO);
    }

    private static Passo vivo(Object alvo) {
        if (!(alvo instanceof Entity e)) return null;
        return vivo(e.m_19879_());
    }

    private static Passo vivo(int id) {
        Passo p = PASSOS.get(id);
        if (p == null) return null;
        if (!p.vivo(FightClock.now())) {
            PASSOS.remove(id);
            return null;
        }
        return p;
    }

    /** Relógio do clipe da postura (ticks desde o passo), ou NaN se o clipe não for o do passo. */
    public static double relogio(Object alvo, String animacao) {
        Passo p = vivo(alvo);
        if (p == null || animacao == null || !animacao.equals(p.clipe())) return Double.NaN;
        return Math.max(0.0F, p.decorrido(FightClock.now()));
    }

    /** Verdadeiro enquanto o passo da entidade está na janela do desfecho. */
    public static boolean emDesfecho(Object alvo) {
        Passo p = vivo(alvo);
        return p != null && p.decorrido(FightClock.now()) >= PASSO;
    }

    /** Mesmo teste pelo id da entidade. */
    public static boolean emDesfecho(int id) {
        Passo p = vivo(id);
        return p != null && p.decorrido(FightClock.now()) >= PASSO;
    }

    /** Peso da camada do desfecho: 1 durante o passo, cai a 0 ao longo do desfecho. */
    public static float pesoDoPasso(Object alvo) {
        Passo p = vivo(alvo);
        if (p == null) return 0.0F;
        float d = p.decorrido(FightClock.now());
        if (d < PASSO) return 1.0F;
        // Smoothstep fall over DESFECHO: halfway through the window the weight is 0.5.
        float u = Math.min(1.0F, (d - PASSO) / DESFECHO);
        return 1.0F - u * u * (3.0F - 2.0F * u);
    }

    /** Clipe amostrado pelo desfecho (o próprio clipe do passo), ou null sem passo. */
    public static String clipeDoDesfecho(Object alvo) {
        Passo p = vivo(alvo);
        return p == null ? null : p.clipe();
    }

    /** Instante (relógio da luta) em que o desfecho do passo abre; identifica a janela. NaN sem passo. */
    public static double inicioDoDesfecho(Object alvo) {
        Passo p = vivo(alvo);
        return p == null ? Double.NaN : p.inicio() + PASSO;
    }

    /** Tempo do clipe agora (ticks desde o início do passo). NaN sem passo. */
    public static double tempoDoDesfecho(Object alvo) {
        Passo p = vivo(alvo);
        return p == null ? Double.NaN : Math.max(0.0F, p.decorrido(FightClock.now()));
    }

    /** Ticks até o fim do desfecho (0 sem passo). */
    public static double restanteDoDesfecho(Object alvo) {
        Passo p = vivo(alvo);
        return p == null ? 0.0D : Math.max(0.0F, PASSO + DESFECHO - p.decorrido(FightClock.now()));
    }

    /**
     * Lado (1..4) do passo em curso quando o clipe é o dele; 0 quando não há passo, e então o
     * sufixo do nome decide.
     */
    public static int ladoDoClipe(Entity entidade, String nomeBase) {
        Passo p = vivo(entidade);
        if (p == null || nomeBase == null || !nomeBase.equals(p.clipe())) return 0;
        return p.lado() >= 1 && p.lado() <= 4 ? p.lado() : 1;
    }

    /**
     * Durante o passo, a raiz parte da pose inicial do osso: o clipe da postura carrega o
     * deslocamento da raiz e não soma ao que o frame anterior deixou.
     */
    public static void normalizarRaiz(Object alvo, Map<String, BoneSnapshot> instantaneos) {
        if (instantaneos == null || instantaneos.isEmpty() || vivo(alvo) == null) return;
        BoneSnapshot raiz = instantaneos.get("root");
        CoreGeoBone osso = raiz == null ? null : raiz.getBone();
        BoneSnapshot inicial = osso == null ? null : osso.getInitialSnapshot();
        if (inicial == null) return;
        raiz.updateOffset(inicial.getOffsetX(), inicial.getOffsetY(), inicial.getOffsetZ());
        raiz.updateRotation(inicial.getRotX(), inicial.getRotY(), inicial.getRotZ());
    }
}

package com.dragonminez.champions.combat.it;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

/**
 * Consulta de base e de clã do ChampionsCore para o destino de uma chegada de combate.
 *
 * <p>O Core é consultado por reflexão, então tudo roda igual com o módulo ausente. Sem ele, nenhum
 * destino é tratado como protegido.</p>
 *
 * <h3>Pontos em volta do destino</h3>
 * <p>{@link #pontos} devolve o centro, o alvo e quatro pontos ao redor, na altura dos pés; todos são
 * testados.</p>
 *
 * <h3>Falha FECHADA</h3>
 * <p>Se o Core estiver presente mas a consulta falhar, o destino é tratado como PROTEGIDO. O aviso sai
 * uma única vez para não inundar o log.</p>
 */
public final class CombatITBases {

    private static final Logger LOGGER = LogUtils.getLogger();

    static final String API = "com.dbchampions.core.api.ChampionsBaseCoreApi";
    static final String API_CLA = "com.dbchampions.core.api.ChampionsClanApi";

    /** Deslocamento dos pontos ao redor do destino, em blocos. */
    public static final int MARGEM = 6;

    private static volatile boolean resolvido;
    /** {@code true} só se a classe do Core foi encontrada — distingue "sem Core" de "quebrou". */
    private static volatile boolean presente;
    private static volatile Method metodo;
    private static volatile boolean avisou;

    private CombatITBases() {}

    /**
     * Algum dos pontos cai em território protegido de uma base? Sem o Core, {@code false}; com o Core
     * presente mas a consulta indisponível ou falhando, {@code true}.
     */
    public static boolean protegido(String dimensao, java.util.Collection<BlockPos> pontos) {
        // Empty or null input is unprotected even with the Core present, and resolver is not
        // reached.
        if (dimensao == null || pontos == null || pontos.isEmpty()) return false;
        resolver();
        if (!presente) return false;          // Core ausente: nada é protegido
        Method m = metodo;
        if (m == null) return true;           // Core presente mas sem o método esperado: FECHADO
        try {
            for (BlockPos p : pontos) {
                if (p == null) continue;
                // Only Boolean.TRUE counts. A null or non-Boolean result leaves that point
                // unprotected, and the first protected point stops the scan.
                if (Boolean.TRUE.equals(m.invoke(null, dimensao, p))) return true;
            }
        } catch (Throwable falha) {
            avisar(falha);
            return true;                      // falha fechada
        }
        return false;
    }

    /**
     * Uma base como a chegada a enxerga: o CLÃ que a possui (pode ser {@code null}), a dimensão, o
     * centro e o raio. Montada por reflexão a partir dos dados do Core.
     */
    public record Base(java.util.UUID cla, String dimensao, BlockPos centro, int raio) {
        /** O ponto cai dentro do raio da base, na mesma dimensão. */
        public boolean contem(String dim, BlockPos pos) {
            // A non-positive radius or a null centre covers nothing, so such a base is ignored
            // rather than rejecting.
            if (raio <= 0 || centro == null || pos == null) return false;
            if (!Objects.equals(dimensao, dim)) return false;
            // The block centre (+0.5) is compared with raio squared in double, so large radii do
            // not overflow int. For example, raio 6 gives a limit of 36.0.
            return centro.m_203198_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)
                    <= (double) raio * raio;
        }
    }

    /**
     * A regra de ELO em estado puro (testável sem mundo, sem jogador, sem Core): toda base que cobre
     * algum dos pontos tem de ser do próprio clã, e ao menos uma tem de cobrir. Base de outro clã ou
     * de dono desconhecido recusa; fora de qualquer base também recusa.
     *
     * @param claProprio o clã do executor; {@code null} = sem clã = sempre {@code false}.
     * @param pontos     os pontos varridos em volta da chegada ({@link #pontos}).
     */
    public static boolean soDoCla(java.util.UUID claProprio, java.util.Collection<Base> bases,
                                  String dim, java.util.Collection<BlockPos> pontos) {
        if (claProprio == null || bases == null || pontos == null) return false;
        boolean alguma = false;
        for (Base b : bases) {
            if (b == null) continue;
            boolean cobre = false;
            for (BlockPos p : pontos) {
                if (b.contem(dim, p)) { cobre = true; break; }
            }
            if (!cobre) continue;
            // One foreign or ownerless base covering any point rejects, even if bases of the
            // player's own clan also cover it.
            if (!claProprio.equals(b.cla())) return false;  // inimiga, neutra OU de dono desconhecido
            alguma = true;
        }
        // With no covering base, including an empty list, the answer is false.
        return alguma;                                      // toda da casa, ao menos uma — fora de base = recusa
    }

    /**
     * Os pontos caem só em bases do clã de {@code jogador} (ao menos uma)? Clã e bases vêm do Core por
     * reflexão e a decisão é a de {@link #soDoCla}. Sem o Core, sem clã ou em falha, {@code false}.
     */
    public static boolean todasDoClaDe(java.util.UUID jogador, String dim, java.util.Collection<BlockPos> pontos) {
        if (jogador == null || dim == null || pontos == null || pontos.isEmpty()) return false;
        try {
            ClassLoader cl = CombatITBases.class.getClassLoader();
            Object cla = Class.forName(API_CLA, false, cl).getMethod("clanIdOfPlayer", java.util.UUID.class)
                    .invoke(null, jogador);
            if (!(cla instanceof java.util.UUID meuCla)) return false;          // sem clã = recusa
            Object lista = Class.forName(API, false, cl).getMethod("list").invoke(null);
            if (!(lista instanceof java.util.Collection<?> cores)) return false;
            java.util.List<Base> bases = new java.util.ArrayList<>();
            for (Object c : cores) {
                if (c == null) continue;
                Class<?> k = c.getClass();
                Object dono = k.getMethod("clanId").invoke(c);
                Object d = k.getMethod("dimension").invoke(c);
                Object pos = k.getMethod("position").invoke(c);
                Object raio = k.getMethod("radius").invoke(c);
                bases.add(new Base(
                        dono instanceof java.util.UUID u ? u : null,
                        d == null ? null : d.toString(),
                        pos instanceof BlockPos bp ? bp : null,
                        raio instanceof Integer r ? r : 0));
            }
            return soDoCla(meuCla, bases, dim, pontos);
        } catch (ClassNotFoundException semCore) {
            return false;  // sem o Core não há base a consultar
        } catch (Throwable falha) {
            // Any failure here also refuses, so both lookups deny when the Core misbehaves.
            avisar(falha);  // avisa uma vez e recusa
            return false;
        }
    }

    /**
     * Os pontos que a chegada ocupa: o centro (a chegada, ou o alvo se não houver chegada), o alvo se
     * for diferente do centro, e quatro pontos a {@link #MARGEM} blocos ao redor do centro, na altura
     * do pé.
     */
    public static List<BlockPos> pontos(BlockPos chegada, BlockPos alvo) {
        List<BlockPos> out = new ArrayList<>(6);
        BlockPos centro = chegada != null ? chegada : alvo;
        // With both points null the list is empty: protegido treats it as unprotected, and
        // todasDoClaDe refuses.
        if (centro == null) return out;
        out.add(centro);
        // A target equal to the centre is not repeated, giving 5 points instead of 6.
        if (alvo != null && !alvo.equals(centro)) out.add(alvo);
        // The Y coordinate is kept. Centre (10,64,10) yields (16,64,10), (4,64,10), (10,64,16) and
        // (10,64,4).
        out.add(centro.m_7918_(MARGEM, 0, 0));
        out.add(centro.m_7918_(-MARGEM, 0, 0));
        out.add(centro.m_7918_(0, 0, MARGEM));
        out.add(centro.m_7918_(0, 0, -MARGEM));
        return out;
    }

    private static void resolver() {
        if (resolvido) return;
        synchronized (CombatITBases.class) {
            if (resolvido) return;
            try {
                Class<?> api = Class.forName(API, false, CombatITBases.class.getClassLoader());
                // This is set before getMethod, so a missing or mismatched isProtected still
                // counts as Core present, and protegido then answers protected.
                presente = true;
                Method m = api.getMethod("isProtected", String.class, BlockPos.class);
                // invoke passes null as the receiver, so only a static method is usable. A
                // non-static one is left null, which fails closed.
                metodo = Modifier.isStatic(m.getModifiers()) ? m : null;
            } catch (ClassNotFoundException ausente) {
                presente = false;
                metodo = null;
            } catch (Throwable quebrado) {
                presente = true;   // o Core ESTÁ lá, mas a API não bate: é falha, não ausência
                metodo = null;
                avisar(quebrado);
            }
            // resolvido is written last, after presente and metodo. A thread that reads it as true
            // through the volatile also sees those two values, which is what lets the unlocked
            // check at the top skip the lock.
            resolvido = true;
        }
    }

    private static void avisar(Throwable falha) {
        // avisou is shared by every failure path, so only the first failure of any kind is logged.
        if (avisou) return;
        avisou = true;
        LOGGER.warn("[Champions] Transmissão de Combate: a consulta de base do ChampionsCore falhou "
                + "(falha fechada): {}", falha.toString());
    }
}

package com.dragonminez.champions.divino.patamar2.servidor;

import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.sintonia.Sintonia;
import com.dragonminez.champions.sintonia.logica.Alvo;
import com.dragonminez.champions.sintonia.servidor.AlvoLeitor;
import com.dragonminez.common.quest.PartyManager;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * O que conta como luta de verdade.
 *
 * <p>A leitura do alvo é a do {@link AlvoLeitor#ler}, promovida por {@link ProezasII#promoverSaga};
 * contam CHEFE, SAGA_SUPER e FENDA. Contra jogador, vale só oponente fora da mesma party, e com
 * combat tag ou em partida de torneio.
 */
public final class LutaII {
    private LutaII() {}

    /** Resolvido e cacheado no primeiro uso; a ausência da API é caminho normal. */
    private static volatile MethodHandle marca;
    /**
     * Set only after marca is written. Being volatile, a thread that sees true here also sees that
     * marca.
     */
    private static volatile boolean resolvida;

    /** O {@code atacante} está de verdade lutando com a entidade {@code quemGolpeou}? */
    public static boolean deVerdade(ServerPlayer atacante, UUID quemGolpeou) {
        if (atacante == null || quemGolpeou == null) return false;
        Entity entity = atacante.m_284548_().m_8791_(quemGolpeou);
        // An entity that is not found, or is not living, counts as no fight.
        return entity instanceof LivingEntity le && deVerdade(atacante, le);
    }

    /**
     * Entre o {@code atacante} e o {@code alvo} há luta de verdade? Jogador: oponente de linhagem,
     * fora da mesma party, e com combat tag ou em partida de torneio. Outros: pela categoria lida.
     */
    public static boolean deVerdade(ServerPlayer atacante, LivingEntity alvo) {
        // A player is never in a real fight with itself.
        if (atacante == null || alvo == null || alvo == atacante) return false;
        try {
            // Short-circuit: the tag and tournament checks run only for a lineage opponent outside
            // the player's party.
            if (alvo instanceof ServerPlayer outro)
                return LinhagemServico.oponente(atacante, outro) && !PartyManager.areInSameParty(atacante, outro)
                        && (marcado(atacante) || partida(atacante, alvo));
            // The read is promoted by promoverSaga before its category is judged. The tournament
            // check in partida uses the unpromoted read.
            Alvo leitura = ProezasII.promoverSaga(atacante, alvo, AlvoLeitor.ler(atacante, alvo, Sintonia.cfg()));
            return leitura != null && conta(leitura.categoria());
        } catch (RuntimeException | LinkageError e) {
            // Missing optional classes or failing reads give "no fight" instead of an exception in
            // the caller.
            return false;
        }
    }

    /** As categorias que contam. */
    public static boolean conta(Alvo.Categoria c) {
        return c == Alvo.Categoria.CHEFE
                || c == Alvo.Categoria.SAGA_SUPER
                || c == Alvo.Categoria.FENDA;
    }

    /** O alvo é um jogador de torneio? */
    private static boolean partida(ServerPlayer de, LivingEntity alvo) {
        Alvo leitura = AlvoLeitor.ler(de, alvo, Sintonia.cfg());
        return leitura != null && leitura.categoria() == Alvo.Categoria.JOGADOR_TORNEIO;
    }

    /** O combat tag do {@code de}: {@code ChampionsCombatTagApi.isTagged(UUID)} por reflexão. */
    private static boolean marcado(ServerPlayer de) {
        if (!resolvida) {
            synchronized (LutaII.class) {
                if (!resolvida) {
                    try {
                        marca = MethodHandles.publicLookup().findStatic(
                                Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi"),
                                "isTagged", MethodType.methodType(boolean.class, UUID.class));
                    } catch (ReflectiveOperationException | LinkageError e) {
                        // A failed lookup is cached as well. It is not retried while this class is
                        // loaded, and the tag then reads as false.
                        marca = null;
                    }
                    resolvida = true;
                }
            }
        }
        // Cópia local: uma só leitura volatile por chamada.
        MethodHandle m = marca;
        if (m == null) return false;
        try {
            // invokeExact needs the exact static types, UUID in and boolean out. A mismatch throws
            // and, like any throw from the API, becomes false.
            return (boolean) m.invokeExact(de.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }
}

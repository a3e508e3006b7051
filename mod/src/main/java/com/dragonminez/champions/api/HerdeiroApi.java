/*
 * Offers a fault-tolerant query facade over the heir service plus a small event bus. Each query
 * returns "", 0 or false whenever the service is inactive, the account is not an heir, its seat is
 * missing, or a RuntimeException or LinkageError is thrown. Seat fields are read through the
 * generic ler helper with per-field accessors. Listeners registered with ouvir receive every
 * Evento passed to emitir and can be removed with esquecer.
 */
package com.dragonminez.champions.api;

import com.dragonminez.champions.mundo.herdeiro.HerdeiroCaca;
import com.dragonminez.champions.mundo.herdeiro.HerdeiroDados;
import com.dragonminez.champions.mundo.herdeiro.HerdeiroServico;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HerdeiroApi {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ-Herdeiro");

    private HerdeiroApi() {
    }

    /**
     * Alias of caminho(player): the heir's post is the same string as the heir path.
     */
    @Nonnull
    public static String postoDe(@Nullable ServerPlayer player) {
        return caminho(player);
    }

    public static long desdeMs(@Nullable ServerPlayer player) {
        return player == null ? 0L : desdeMs(player.m_20148_());
    }

    /**
     * Reports the seat's total order count (ordensTotal), not the weekly count.
     */
    public static int ordensCumpridas(@Nullable ServerPlayer player) {
        return player == null ? 0 : ordensNoPosto(player.m_20148_());
    }

    public enum Tipo {
        NOMEADO,
        DISPENSADO,
        ORDEM_CUMPRIDA,
        CACA_ABERTA,
        CACA_FECHADA,
        EMBATE_DEFENDIDO
    }

    /**
     * emitir swaps null path or key for "", so listeners always receive non-null strings there.
     */
    public record Evento(@Nonnull Tipo tipo, @Nonnull UUID conta, @Nonnull String caminho, @Nonnull String chave) {
    }

    /**
     * Copy-on-write lets emitir iterate a stable snapshot while listeners are added or removed
     * concurrently.
     */
    private static final List<Consumer<Evento>> OUVINTES = new CopyOnWriteArrayList<>();

    public static boolean ligado() {
        try {
            return HerdeiroServico.ativo();
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    public static boolean herdeiro(@Nullable UUID conta) {
        // An account is an heir only while the service is active and its path is non-empty.
        return ligado() && !caminho(conta).isEmpty();
    }

    public static boolean herdeiro(@Nullable ServerPlayer player) {
        return player != null && herdeiro(player.m_20148_());
    }

    @Nonnull
    public static String caminho(@Nullable UUID conta) {
        try {
            return conta == null || !HerdeiroServico.ativo() ? "" : HerdeiroServico.caminhoHerdeiro(conta);
        } catch (RuntimeException | LinkageError ex) {
            return "";
        }
    }

    @Nonnull
    public static String caminho(@Nullable ServerPlayer player) {
        return player == null ? "" : caminho(player.m_20148_());
    }

    public static long desdeMs(@Nullable UUID conta) {
        return ler(conta, 0L, c -> c.desde);
    }

    public static int diasNoPosto(@Nullable UUID conta) {
        long desde = desdeMs(conta);
        // Whole days since the seat began, floored: a start 2.5 days ago gives 216,000,000 /
        // 86,400,000 = 2. A start in the future is clamped to 0, and a non-positive start
        // (non-heir) gives 0.
        return desde <= 0 ? 0 : (int) Math.max(0, (System.currentTimeMillis() - desde) / 86_400_000L);
    }

    public static int favor(@Nullable UUID conta) {
        return ler(conta, 0, c -> c.favor);
    }

    public static int favorMax() {
        try {
            return HerdeiroServico.config().favor.max;
        } catch (RuntimeException | LinkageError ex) {
            // Falls back to 100 when the config cannot be read.
            return 100;
        }
    }

    public static int ordensNoPosto(@Nullable UUID conta) {
        return ler(conta, 0, c -> c.ordensTotal);
    }

    public static int ordensNaSemana(@Nullable UUID conta) {
        return ler(conta, 0, c -> c.ordensSemana);
    }

    public static int mandato(@Nullable UUID conta) {
        return ler(conta, 0, c -> c.mandato);
    }

    public static boolean emCaca(@Nullable UUID conta) {
        try {
            // herdeiro(null) is false because caminho(null) returns "", so conta.toString() is
            // only reached with a non-null account.
            return herdeiro(conta) && HerdeiroCaca.marcado(conta.toString());
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    public static boolean emEmbate(@Nullable UUID conta) {
        try {
            return conta != null && HerdeiroServico.emEmbate(conta);
        } catch (RuntimeException | LinkageError ex) {
            return false;
        }
    }

    public static int universo(@Nullable UUID conta) {
        return ler(conta, 0, c -> c.universoOcupante);
    }

    public static void ouvir(@Nullable Consumer<Evento> ouvinte) {
        // Dedupes by equals, so the same listener object is registered once; a new lambda instance
        // counts as a different listener.
        if (ouvinte != null && !OUVINTES.contains(ouvinte)) {
            OUVINTES.add(ouvinte);
        }
    }

    public static void esquecer(@Nullable Consumer<Evento> ouvinte) {
        OUVINTES.remove(ouvinte);
    }

    public static void emitir(@Nonnull Tipo tipo, @Nonnull UUID conta, @Nullable String caminho, @Nullable String chave) {
        Evento evento = new Evento(tipo, conta, caminho == null ? "" : caminho, chave == null ? "" : chave);
        for (Consumer<Evento> o : OUVINTES) {
            // Each listener is isolated: a failure is logged with the event type and the remaining
            // listeners still run.
            try {
                o.accept(evento);
            } catch (RuntimeException | LinkageError ex) {
                LOG.warn("[HerdeiroApi] ouvinte falhou em {}: {}", tipo, ex.toString());
            }
        }
    }

    private interface Campo<T> {
        T de(HerdeiroDados.Cadeira c);
    }

    // reads one field of the heir's seat, falling back to the default when absent or on failure
    private static <T> T ler(@Nullable UUID conta, T vazio, Campo<T> campo) {
        try {
            if (!herdeiro(conta)) {
                return vazio;
            }
            // The heir check above keeps inactive services and non-heirs away from the seat
            // lookup; a null seat still falls back to the default.
            HerdeiroDados.Cadeira c = HerdeiroServico.cadeiraDaConta(conta);
            return c == null ? vazio : campo.de(c);
        } catch (RuntimeException | LinkageError ex) {
            return vazio;
        }
    }
}

package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPaletaIds;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;

/**
 * Ponte para auras cosméticas: uma {@link Fonte} registrada via {@link #registrar} resolve a aura
 * de cada jogador.
 *
 * <p>Sem fonte registrada, {@link #de} devolve {@code null}.
 */
public final class AuraSilhuetaCosmetica {

    private AuraSilhuetaCosmetica() {
    }

    /** Estilo visual da aura cosmética (atributo {@code style}). */
    public enum Estilo {
        SILHUETA,
        V2
    }

    /**
     * Configuração visual extraída de um item de aura equipado. {@code formato} pode ser nulo;
     * {@code intensidade} vinda de {@link #ler} fica em {@code [0.35, 2.0]}.
     */
    public record Aura(String paleta, @Nullable String formato, float intensidade, Estilo estilo) {
    }

    /** Resolve o visual de aura equipado por um jogador, ou {@code null}. */
    @FunctionalInterface
    public interface Fonte {

        @Nullable
        Aura de(Player jogador);
    }

    /**
     * Volatile so that a registration from another thread is seen by the render thread.
     */
    private static volatile Fonte fonte;
    // Disjuntor: se a fonte lançar, deixa de ser consultada até um novo registro.
    private static volatile boolean falhou;

    /** Registra (ou limpa, com {@code null}) a fonte. */
    public static void registrar(@Nullable Fonte f) {
        fonte = f;
        falhou = false;
    }

    /** Consulta a fonte registrada; uma falha desliga a fonte e devolve {@code null}. */
    @Nullable
    static Aura de(Player jogador) {
        Fonte f = fonte;
        // After one failure every call returns null until registrar runs again.
        if (f == null || falhou || jogador == null) {
            return null;
        }
        try {
            return f.de(jogador);
        } catch (RuntimeException | LinkageError erro) {
            falhou = true;
            LogUtil.error(Env.CLIENT, "Aura cosmética desligada na sessão (a aura do DMZ fica): {}", erro.toString());
            return null;
        }
    }

    // Cache curto e circular, chaveado pela identidade do mapa de atributos e pela tinta.
    private static final Object[] CACHE_ASSETS = new Object[16];
    private static final String[] CACHE_TINT = new String[16];
    private static final Aura[] CACHE = new Aura[16];
    private static final boolean[] CACHE_NULO = new boolean[16];
    private static int proximo;

    /**
     * Resolve o {@link Aura} pelo grupo de atributos de um item de aura equipado, com cache.
     *
     * @param assets os atributos do item (mapa {@code kind}/{@code style}/{@code palette}/...)
     * @param tint   tinta em HEX ou {@code null}
     * @return o {@link Aura} equipado, ou {@code null} se não for um item de aura reconhecível
     */
    @Nullable
    public static Aura ler(@Nullable Map<String, String> assets, @Nullable String tint) {
        if (assets == null) {
            return null;
        }
        synchronized (CACHE) {
            for (int i = 0; i < CACHE.length; i++) {
                // Keys match by map identity, so an equal map in a new instance misses the cache.
                // Null results are cached too, so unrecognized items aren't parsed again.
                if (CACHE_ASSETS[i] == assets && Objects.equals(CACHE_TINT[i], tint)) {
                    return CACHE_NULO[i] ? null : CACHE[i];
                }
            }
        }
        // Parsing runs outside the lock. Two threads may both insert the same key, and lookup then
        // returns the first slot found.
        Aura aura = lerConta(assets, tint);
        synchronized (CACHE) {
            CACHE_ASSETS[proximo] = assets;
            CACHE_TINT[proximo] = tint;
            CACHE[proximo] = aura;
            CACHE_NULO[proximo] = aura == null;
            // Round-robin: the 17th distinct entry overwrites the oldest slot.
            proximo = (proximo + 1) % CACHE.length;
        }
        return aura;
    }

    /**
     * Extrai a aura do mapa de atributos, sem cache.
     *
     * <p>Devolve {@code null} para qualquer coisa que não seja um item de aura reconhecível. Uma
     * tinta válida é anexada à base da paleta.
     */
    @Nullable
    static Aura lerConta(Map<String, String> assets, @Nullable String tint) {
        if (!"aura".equals(assets.get("kind"))) {
            return null;
        }
        String estiloTxt = assets.getOrDefault("style", "silhueta").trim().toLowerCase(Locale.ROOT);
        Estilo estilo = switch (estiloTxt) {
            // A missing or empty style means SILHUETA. Any unknown style rejects the whole item.
            case "", "silhueta", "silhouette" -> Estilo.SILHUETA;
            case "v2" -> Estilo.V2;
            default -> null;
        };
        if (estilo == null) {
            return null;
        }

        String paleta = AuraSilhuetaPaletaIds.paleta(assets.get("palette"));
        if (paleta == null) {
            return null;
        }
        int rgb = AuraSilhuetaPaletaIds.hex(tint);
        // A negative value means there is no usable tint and the palette stays as is. Otherwise
        // the base gets a suffix, e.g. 0xff8800 → "#ff8800".
        if (rgb >= 0) {
            paleta = AuraSilhuetaPaletaIds.base(paleta)
                + String.format(Locale.ROOT, "#%06x", rgb);
        }

        String formato = AuraSilhuetaPaletaIds.formato(assets.get("format"));
        float intensidade = 1.0F;
        try {
            String s = assets.get("intensity");
            if (s != null && !s.isBlank()) {
                double valor = Double.parseDouble(s.trim());
                if (Double.isFinite(valor)) {
                    // Out-of-range values are clamped, e.g. "5" → 2.0 and "0.1" → 0.35. NaN,
                    // infinity and unparsable text keep 1.0.
                    intensidade = (float) Math.max(0.35D, Math.min(2.0D, valor));
                }
            }
        } catch (NumberFormatException ignorado) {
            // mantém o padrão
        }
        // An empty format is stored as null.
        return new Aura(paleta, formato == null || formato.isEmpty() ? null : formato, intensidade, estilo);
    }
}

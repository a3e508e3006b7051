package com.dragonminez.champions.combat;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ExactNumberFormatter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Avisa o jogador, na barra de ação, quando o dano dele foi limitado, absorvido ou quando a mão
 * está ocupada.
 *
 * <p>Regras:
 * <ul>
 *   <li><b>Cadência por tipo.</b> Cada tipo tem a sua janela mínima entre avisos; a mão ocupada
 *       usa uma janela maior.
 *   <li><b>Dica única.</b> Na primeira ocorrência de um tipo com dica, ela é enviada uma vez e
 *       marcada em NBT persistente. A mão ocupada não tem dica.
 *   <li><b>Mão ocupada</b> respeita a opção {@code avisoMaoOcupada} da config do servidor.
 * </ul>
 *
 * <p>Entrega server-side via {@code player.displayClientMessage(..., true)} — barra de ação, sem
 * poluir o chat.
 * Tudo desligável: {@code -Ddragonminez.champions.danoAviso=false}.
 */
public final class DanoAviso {

    private DanoAviso() {}

    /** Qual corte o jogador presenciou. Um cooldown por tipo. */
    public enum Tipo { LIMITADO, ABSORVIDO, MAO_OCUPADA }

    /** Liga/desliga todos os avisos. Lido uma vez, da propriedade de sistema. */
    public static final boolean LIGADO = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.champions.danoAviso", "true"));

    static final String K_LIMITADO       = "dmz.dano.limitado";
    static final String K_LIMITADO_DICA  = "dmz.dano.limitado.dica";
    static final String K_ABSORVIDO      = "dmz.dano.absorvido";
    static final String K_ABSORVIDO_DICA = "dmz.dano.absorvido.dica";
    static final String K_MAO_OCUPADA    = "dmz.dano.mao_ocupada";

    /** Prefixo das marcas persistentes de dica já exibida, seguido do nome do tipo. */
    static final String NBT_DICA = "dmz_dica_dano_";

    /** Último aviso exibido por jogador, em ms, indexado pelo ordinal do {@link Tipo}. */
    private static final Map<UUID, long[]> ULTIMO = new HashMap<>();

    /** Houve corte? */
    public static boolean cortou(BigDecimal puxado, BigDecimal chegou) {
        return DanoAvisoRegras.cortou(puxado, chegou);
    }

    public static boolean cortou(double puxado, double chegou) {
        return DanoAvisoRegras.cortou(puxado, chegou);
    }

    /**
     * A pancada encolheu. {@code original} é o valor exibido na mensagem; valores nulos ou não
     * positivos não geram aviso.
     */
    public static void limitado(ServerPlayer player, BigDecimal original) {
        // A null, zero or negative amount gives no notice, because there is nothing to show.
        if (original == null || original.signum() <= 0) return;
        String valor;
        try {
            // If compact formatting throws, the plain decimal is shown with trailing zeros
            // dropped. For example, 1500.00 is shown as "1500".
            valor = ExactNumberFormatter.compact(original);
        } catch (RuntimeException ignored) {
            valor = original.stripTrailingZeros().toPlainString();
        }
        mostrar(player, Tipo.LIMITADO,
                Component.m_237110_(K_LIMITADO, valor).m_130940_(ChatFormatting.GOLD),
                K_LIMITADO_DICA);
    }

    /** Conveniência para o caminho double. */
    public static void limitado(ServerPlayer player, double original) {
        // The negated comparison also rejects NaN, since every NaN comparison is false. Infinities
        // are rejected because BigDecimal.valueOf cannot represent them and would throw.
        if (!(original > 0) || !Double.isFinite(original)) return;
        limitado(player, BigDecimal.valueOf(original));
    }

    /** A absorção zerou o que chegou. */
    public static void absorvido(ServerPlayer player) {
        mostrar(player, Tipo.ABSORVIDO,
                Component.m_237115_(K_ABSORVIDO).m_130940_(ChatFormatting.LIGHT_PURPLE),
                K_ABSORVIDO_DICA);
    }

    /**
     * Aviso de mão ocupada. Config lido na hora, a cada chamada.
     */
    public static void maoOcupada(ServerPlayer player) {
        boolean ligado;
        try {
            // Any failure while reading the config leaves the notice on, not off.
            ligado = ConfigManager.getServerConfig().getCombate().isAvisoMaoOcupada();
        } catch (RuntimeException ignored) {
            ligado = true; // sem config disponível: o aviso fica ligado
        }
        if (!ligado) return;
        mostrar(player, Tipo.MAO_OCUPADA,
                Component.m_237115_(K_MAO_OCUPADA).m_130940_(ChatFormatting.GOLD),
                null);
    }

    private static void mostrar(ServerPlayer player, Tipo tipo, Component msg, String dica) {
        // With the switch off or no player, nothing is recorded, so the cooldown stamps stay
        // untouched.
        if (!LIGADO || player == null || player.f_8906_ == null) return;
        try {
            long now = System.currentTimeMillis();
            // There is one slot per Tipo ordinal. A fresh array holds 0, which podeMostrar treats
            // as never shown, so the first notice of each type always passes.
            long[] ultimos = ULTIMO.computeIfAbsent(player.m_20148_(), u -> new long[Tipo.values().length]);
            // Cadência própria por tipo; a mão ocupada espera mais.
            long janela = tipo == Tipo.MAO_OCUPADA ? DanoAvisoRegras.INTERVALO_MAO_MS : DanoAvisoRegras.INTERVALO_MS;
            if (!DanoAvisoRegras.podeMostrar(ultimos[tipo.ordinal()], now, janela)) return;
            // The stamp is written before delivery. If delivery then throws, the window still
            // counts and the next attempt waits.
            ultimos[tipo.ordinal()] = now;
            // Guarda contra crescimento: acima de 512 jogadores, descarta quem não recebe
            // aviso há mais de 60s.
            if (ULTIMO.size() > 512) {
                // Pruning only starts above 512 entries. It removes a player when even their
                // newest stamp is over 60 000 ms old. The current player was just stamped with
                // now, so they are never pruned here.
                ULTIMO.entrySet().removeIf(e -> now - Arrays.stream(e.getValue()).max().orElse(0L) > 60_000L);
            }

            player.m_5661_(msg, true);

            // Only MAO_OCUPADA passes null, so it never writes a hint flag.
            if (dica == null) return; // sem dica: só o aviso
            // A dica aparece uma única vez por conta, marcada em NBT persistente.
            CompoundTag raiz  = player.getPersistentData();
            CompoundTag dados = raiz.m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
            // Locale.ROOT keeps the lowercase name stable on any server locale. LIMITADO gives
            // "dmz_dica_dano_limitado".
            String flag = NBT_DICA + tipo.name().toLowerCase(Locale.ROOT);
            if (!dados.m_128471_(flag)) {
                dados.m_128379_(flag, true);
                // The compound is put back under the same key so the flag is stored even if the
                // read returned a new compound that was not attached yet.
                raiz.m_128365_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, dados);
                player.m_213846_(Component.m_237115_(dica).m_130940_(ChatFormatting.GRAY));
            }
        } catch (RuntimeException ignored) {
            // aviso de combate não pode machucar combate — falhou, fica mudo
        }
    }
}

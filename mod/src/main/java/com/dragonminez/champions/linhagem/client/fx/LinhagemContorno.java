package com.dragonminez.champions.linhagem.client.fx;

import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.client.LinhagemClienteConfig;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Contorno brilhante em volta de um combatente, aceso por uma passiva da
 * linhagem por um número de ticks.
 *
 * <h3>Cores</h3>
 * Cada contorno traz DUAS: a primária e a secundária, guardadas em RGB.
 *
 * Registro estático por id de entidade, com o tick em que cada contorno apaga.
 */
public final class LinhagemContorno {
    /** Uma entidade com o contorno aceso: com o que e até quando. */
    public record Aceso(int primaria, int secundaria, float espessura, int passivaGlobal, long ate) {}

    private static final Map<Integer, Aceso> ACESOS = new HashMap<>();

    /** Espessura do contorno. */
    public static final float ESPESSURA = 1.4F;

    private LinhagemContorno() {}

    /**
     * Acende (ou renova) o contorno por {@code ticks} a partir de {@code agora}.
     * Um contorno de outra passiva que dure mais não é substituído.
     */
    public static void acender(int entidade, int primaria, int secundaria, int ticks, int passivaGlobal, long agora) {
        // Zero or negative ticks never light anything and leave an existing glow untouched.
        if (ticks <= 0) return;
        Aceso velho = ACESOS.get(entidade);
        long ate = agora + ticks;
        // Another passive's glow that ends later is kept, while the same passive always
        // overwrites, even to shorten it. Example: passive 7 lit until 200, then passive 9 at
        // agora 100 with 50 ticks gives 150, so 7 stays.
        if (velho != null && velho.ate() > ate && velho.passivaGlobal() != passivaGlobal) return;
        // Masking keeps 24 bits, so cor() unpacks exactly three channels.
        ACESOS.put(entidade, new Aceso(primaria & 0xFFFFFF, secundaria & 0xFFFFFF, ESPESSURA, passivaGlobal, ate));
    }

    /** Apaga mais cedo, só se o contorno aceso for desta passiva. */
    public static void apagar(int entidade, int passivaGlobal) {
        Aceso a = ACESOS.get(entidade);
        if (a != null && a.passivaGlobal() == passivaGlobal) ACESOS.remove(entidade);
    }

    /** Quem está aceso agora, apagando de caminho o que já expirou. */
    public static Aceso vivo(int entidade, long agora) {
        Aceso a = ACESOS.get(entidade);
        if (a == null) return null;
        // Expiry is inclusive: a glow until 150 is already gone at tick 150.
        if (a.ate() <= agora) {
            ACESOS.remove(entidade);
            return null;
        }
        return a;
    }

    /** Apaga todos os contornos. */
    public static void limpar() {
        ACESOS.clear();
    }

    /**
     * As duas cores (RGB em 0..1) e a espessura do contorno do jogador, ou
     * {@code null} se ele não tem contorno aceso ou o brilho está desligado.
     */
    public static float[] cor(Player player) {
        if (player == null || ACESOS.isEmpty()) return null;
        if (!LinhagemClienteConfig.brilho()) return null;
        Aceso a = vivo(player.m_19879_(), FightClock.tick());
        if (a == null) return null;
        // Layout is r, g, b of the primary, then of the secondary, then thickness; 0xFF8000 gives
        // 1.0, about 0.502, 0.0.
        return new float[]{
                ((a.primaria() >> 16) & 0xFF) / 255.0F, ((a.primaria() >> 8) & 0xFF) / 255.0F,
                (a.primaria() & 0xFF) / 255.0F,
                ((a.secundaria() >> 16) & 0xFF) / 255.0F, ((a.secundaria() >> 8) & 0xFF) / 255.0F,
                (a.secundaria() & 0xFF) / 255.0F,
                a.espessura()};
    }

    /**
     * Texto que identifica o contorno do jogador: muda quando muda a passiva
     * ou a cor primária.
     */
    public static String assinatura(Player player) {
        Aceso a = player == null ? null : ACESOS.get(player.m_19879_());
        // Reads the map directly, without the expiry check that vivo does.
        return a == null ? "linhagem" : "linhagem|" + a.passivaGlobal() + "|" + Integer.toHexString(a.primaria());
    }
}

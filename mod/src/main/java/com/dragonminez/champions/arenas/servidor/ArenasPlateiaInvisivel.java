package com.dragonminez.champions.arenas.servidor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * O veu da plateia: quem so assiste a uma arena fica invisivel enquanto assiste.
 *
 * <p>So desvira quem foi deixado invisivel aqui, e nunca quem tem o efeito de invisibilidade.
 * Pode ser desligado com a propriedade {@code dragonminez.arenas.plateiaInvisivel=false}.
 */
final class ArenasPlateiaInvisivel {

    private ArenasPlateiaInvisivel() {}

    /**
     * Read once when the class loads. Any value other than "false" (case ignored) leaves it on.
     */
    static final boolean LIGADO = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.arenas.plateiaInvisivel", "true"));

    /** Plateia que esta classe deixou invisivel. */
    private static final Set<UUID> NOSSOS = new HashSet<>();

    static void tick(MinecraftServer server) {
        // It keeps running while NOSSOS is non-empty, so viewers who left still get restored.
        if (!LIGADO || (ArenasServico.OBSERVA.isEmpty() && NOSSOS.isEmpty())) {
            return;
        }
        // Quem assiste e ainda nao esta invisivel: invisibiliza e guarda.
        for (UUID uuid : ArenasServico.OBSERVA.keySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            // Players who are already invisible are not recorded, so this class never undoes their
            // invisibility.
            if (player == null || player.m_20145_()) {
                continue;
            }
            player.m_6842_(true);
            NOSSOS.add(uuid);
        }

        // Quem deixou de assistir: desvira, a menos que tenha o efeito de invisibilidade.
        Iterator<UUID> visto = NOSSOS.iterator();
        while (visto.hasNext()) {
            UUID uuid = visto.next();
            if (ArenasServico.OBSERVA.containsKey(uuid)) {
                continue;
            }
            // The entry is removed even when the player is offline. A viewer who leaves while
            // offline is not restored later.
            visto.remove();
            ServerPlayer player = server.m_6846_().m_11259_(uuid);
            // The invisibility effect takes precedence, so its holder stays invisible.
            if (player != null && player.m_20145_() && !player.m_21023_(MobEffects.f_19609_)) {
                player.m_6842_(false);
            }
        }
    }
}

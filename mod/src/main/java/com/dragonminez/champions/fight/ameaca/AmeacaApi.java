/*
 * Static facade that forwards every call unchanged to AmeacaService: callers open a threat between
 * attacker and victim, then update, resolve or close it by the id returned, report the victim's
 * dodge or guard, and flag a clash.
 */
package com.dragonminez.champions.fight.ameaca;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class AmeacaApi {

    private AmeacaApi() {}

    /**
     * The returned int is the id that atualizar, resolver, fechar and marcarClash expect;
     * AmeacaRegras.janelaPadrao gives a per-type window width.
     */
    public static int abrir(LivingEntity atacante, LivingEntity vitima, AmeacaTipo tipo,
                            long tickContatoPrevisto, int janelaPerfeitaTicks) {
        return AmeacaService.abrir(atacante, vitima, tipo, tickContatoPrevisto, janelaPerfeitaTicks);
    }

    public static void atualizar(int id, long tickContatoPrevisto) {
        AmeacaService.atualizar(id, tickContatoPrevisto);
    }

    public static AmeacaResultado resolver(int id, long tickContato) {
        return AmeacaService.resolver(id, tickContato);
    }

    public static void fechar(int id, String motivo) {
        AmeacaService.fechar(id, motivo);
    }

    public static boolean ameacada(LivingEntity vitima) {
        return AmeacaService.ameacada(vitima);
    }

    public static boolean registrarEsquiva(ServerPlayer vitima) {
        return AmeacaService.registrarEsquiva(vitima);
    }

    public static void registrarGuarda(LivingEntity vitima, boolean segurando) {
        AmeacaService.registrarGuarda(vitima, segurando);
    }

    public static void marcarClash(int id) {
        AmeacaService.marcarClash(id);
    }
}

package com.dragonminez.champions.ultimates.divinas.efeitos;

import com.dragonminez.champions.divino.arvore.racas.comum6a10.MecanicaComNos;

import java.lang.reflect.Field;

/**
 * Le por reflexao o campo {@code base} de um {@link MecanicaComNos}; se a leitura falhar,
 * devolve a propria mecanica.
 */
final class PortaNos {

    private PortaNos() {
    }

    /**
     * The field is cached after the first lookup. Two racing lookups just store the same field.
     */
    private static volatile Field campo;

    static Object base(MecanicaComNos<?, ?> mecanica) {
        try {
            Field f = campo;
            if (f == null) {
                f = MecanicaComNos.class.getDeclaredField("base");
                f.setAccessible(true);
                campo = f;
            }
            return f.get(mecanica);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return mecanica;
        }
    }
}

/*
 * Reaches the staff module's server classes by reflection, naming them only as strings. On the
 * first call to sinal or habilidadeLiberada, procurar looks up two static methods by name and
 * exact signature and caches them, and later calls reuse the cache. When a class or method is
 * absent, or a call throws, each entry point falls back: sinal logs and does nothing,
 * habilidadeLiberada answers true and honrar answers false.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.sintonia.cajado.Capricho;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

final class PonteCajado {

    static final String SINAIS = "com.dragonminez.champions.sintonia.cajado.servidor.SinaisCajado";
    static final String REGRAS = "com.dragonminez.champions.sintonia.cajado.servidor.CajadoRegras";

    /**
     * procurou is set only after both lookups finish and is never reset, so a method that was not
     * found stays null for the rest of the process; two threads entering procurar together may
     * both run the lookups, and each writes the same results.
     */
    private static volatile boolean procurou;
    private static volatile Method evento;
    private static volatile Method liberada;

    private PonteCajado() { }

    static void sinal(ServerPlayer jogador, String nome) {
        procurar();
        Method m = evento;
        if (m == null || jogador == null) return;
        try {
            // The third argument is built from the found method's third parameter type, so an
            // evento taking int, long, float or double receives a 1 of that type; achar accepts
            // only a method whose third type numero maps, so this value is not null.
            m.invoke(null, jogador, nome, numero(m.getParameterTypes()[2]));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exc) {
            ArvoreDivinaServico.log("sinal " + nome + " ao Cajado: " + exc);
        }
    }

    static boolean habilidadeLiberada(UUID jogador, int slot) {
        procurar();
        Method m = liberada;
        // A missing method or a null player counts as unlocked.
        if (m == null || jogador == null) return true;
        try {
            // Only a FALSE result locks; any other result, and any failure below, yields true.
            return !Boolean.FALSE.equals(m.invoke(null, jogador, slot));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exc) {
            return true;
        }
    }

    /**
     * Looks up CajadoRegras.honrar(Capricho) again on every call instead of caching it, and passes
     * PRATO_UNICO; true means only that the call returned without throwing.
     */
    static boolean honrar() {
        try {
            Class.forName(REGRAS).getMethod("honrar", Capricho.class).invoke(null, Capricho.PRATO_UNICO);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exc) {
            return false;
        }
    }

    private static void procurar() {
        if (procurou) return;
        evento = metodo(SINAIS, "evento");
        liberada = metodo(REGRAS, "habilidadeLiberada");
        procurou = true;
    }

    private static Method metodo(String classe, String nome) {
        try {
            return achar(Class.forName(classe), nome);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exc) {
            return null;
        }
    }

    /**
     * Scans public methods, inherited ones included, and returns the first static one matching one
     * of two shapes: evento(ServerPlayer, String, numeric) or habilidadeLiberada(UUID, int)
     * returning boolean. Any other name yields null, and parameter types must match exactly, so
     * Integer or a ServerPlayer subclass does not match.
     */
    static Method achar(Class<?> classe, String nome) {
        for (Method m : classe.getMethods()) {
            if (!m.getName().equals(nome) || !Modifier.isStatic(m.getModifiers())) continue;
            Class<?>[] tipos = m.getParameterTypes();
            if (nome.equals("evento") && tipos.length == 3 && tipos[0] == ServerPlayer.class
                    && tipos[1] == String.class && numero(tipos[2]) != null) return m;
            if (nome.equals("habilidadeLiberada") && tipos.length == 2 && tipos[0] == UUID.class
                    && tipos[1] == int.class && m.getReturnType() == boolean.class) return m;
        }
        return null;
    }

    /**
     * Maps a primitive numeric type to a boxed 1 of that type, e.g. long.class to 1L; boxed types
     * such as Integer.class and all other types give null, which achar treats as no match.
     */
    static Object numero(Class<?> tipo) {
        if (tipo == int.class) return 1;
        if (tipo == long.class) return 1L;
        if (tipo == float.class) return 1f;
        if (tipo == double.class) return 1d;
        return null;
    }
}

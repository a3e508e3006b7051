/*
 * Finds a silhouette aura API class by name at run time and binds its static definir and soltar
 * methods as MethodHandles, so the bridge works only when that class can be loaded. The lookup
 * runs once, lazily, on the first disponivel call. The five-argument definir is preferred, with
 * the four-argument one as a fallback. The first exception thrown by an invocation is logged and
 * sets quebrou, after which every call returns without invoking anything.
 */
package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Ponte opcional para a silhueta de aura ({@code AuraSilhuetaApi.definir/soltar}), ligada por
 * {@link MethodHandle} sem referenciar a classe em tempo de compilacao. Se faltar ou falhar, desliga limpo.
 */
final class AuraUIPonte {

    static final String API = "com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi";

    /**
     * procurou limits the lookup to one attempt; quebrou, once set, is never reset.
     */
    private static boolean procurou;
    private static boolean quebrou;

    private static MethodHandle definir5; // (id,paleta,intensidade,brilhoCorpo,formato)
    private static MethodHandle definir4; // (id,paleta,intensidade,brilhoCorpo) -- sem formato
    private static MethodHandle soltar;   // (id)

    private AuraUIPonte() {}

    static boolean disponivel() {
        procurar();
        // Requires soltar plus at least one definir variant.
        return !quebrou && soltar != null && (definir5 != null || definir4 != null);
    }

    private static void procurar() {
        if (procurou) return;
        procurou = true;
        try {
            // true initializes the class, which is loaded with this class's loader.
            Class<?> c = Class.forName(API, true, AuraUIPonte.class.getClassLoader());
            // publicLookup finds only public members of public classes.
            MethodHandles.Lookup L = MethodHandles.publicLookup();
            try {
                definir5 = L.findStatic(c, "definir",
                        MethodType.methodType(void.class, int.class, String.class, float.class, float.class, String.class));
            } catch (ReflectiveOperationException semFormato) { definir5 = null; }
            try {
                definir4 = L.findStatic(c, "definir",
                        MethodType.methodType(void.class, int.class, String.class, float.class, float.class));
            } catch (ReflectiveOperationException semBrilho) { definir4 = null; }
            soltar = L.findStatic(c, "soltar", MethodType.methodType(void.class, int.class));
        } catch (ReflectiveOperationException | LinkageError | SecurityException ausente) {
            soltar = null;
            definir4 = null;
            definir5 = null;
        }
    }

    /** Pede a silhueta para a entidade; usa a variante sem formato se a de cinco argumentos faltar. */
    static boolean definir(int entidade, String cor, float intensidade, float brilhoCorpo, String formato) {
        if (!disponivel()) return false;
        try {
            // invokeExact needs the call-site types to match the looked-up type exactly: an int,
            // String, two floats and a String, with no result used. Passing, for example, an
            // Integer would throw WrongMethodTypeException, and that exception would switch the
            // bridge off.
            if (definir5 != null) definir5.invokeExact(entidade, cor, intensidade, brilhoCorpo, formato);
            else definir4.invokeExact(entidade, cor, intensidade, brilhoCorpo);
            return true;
        } catch (Throwable falha) {
            falhou(falha);
            return false;
        }
    }

    static void soltar(int entidade) {
        if (!disponivel()) return;
        try {
            soltar.invokeExact(entidade);
        } catch (Throwable falha) {
            falhou(falha);
        }
    }

    private static void falhou(Throwable falha) {
        // Only the first failure is logged.
        if (quebrou) return;
        quebrou = true;
        LogUtil.error(Env.CLIENT, "Transformation cutscene: the silhouette aura bridge is off for this session: {}", falha.toString());
    }
}

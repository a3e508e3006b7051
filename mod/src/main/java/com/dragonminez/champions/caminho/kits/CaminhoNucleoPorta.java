package com.dragonminez.champions.caminho.kits;

import com.dragonminez.champions.api.CaminhoApi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * Porta de consulta ao Caminho do jogador. A fonte é escolhida uma vez: uma classe
 * indicada pela propriedade {@code dragonminez.caminho.api} (achada por reflexão) ou,
 * na falta dela, a {@link CaminhoApi} direta. Qualquer erro na consulta dá "não".
 */
public final class CaminhoNucleoPorta {
    private CaminhoNucleoPorta() {}

    public static final List<String> CANDIDATAS = List.of(
            "com.dragonminez.champions.api.CaminhoApi",
            "com.dragonminez.champions.caminho.CaminhoApi",
            "com.dragonminez.champions.caminho.nucleo.CaminhoApi",
            "com.dragonminez.champions.mundo.caminho.CaminhoApi",
            "com.dragonminez.champions.api.caminho.CaminhoApi",
            "com.dragonminez.champions.mundo.CaminhoApi");

    /**
     * procurou records that the lookup already ran, so a failed reflective lookup is not repeated
     * on every call.
     */
    private static volatile Fonte fonte;
    private static volatile boolean procurou;

    /** Define a fonte do Caminho, sem procurar outra. */
    public static void registrar(Fonte f) {
        // Marking the lookup as done stops fonte() from replacing this source with the property
        // class or DIRETA.
        fonte = f;
        procurou = true;
    }

    /** O degrau {@code id} está de pé para {@code p}? Sem fonte, ou erro, dá não. */
    public static boolean desbloqueado(ServerPlayer p, String id) {
        Fonte f = fonte();
        if (f == null || p == null) return false;
        // Any RuntimeException from the source reads as "not unlocked".
        try { return f.desbloqueado(p, id); } catch (RuntimeException falha) { return false; }
    }

    /** Caminho atual normalizado, ou {@code null} se não há ou se a consulta falhou. */
    public static String caminho(ServerPlayer p) {
        Fonte f = fonte();
        if (f == null || p == null) return null;
        try { return KitsRegras.normalizarCaminho(f.caminho(p)); }
        catch (RuntimeException falha) { return null; }
    }

    /** Há uma fonte do Caminho? */
    public static boolean disponivel() { return fonte() != null; }

    /** Consulta direta à {@link CaminhoApi}. */
    static final Fonte DIRETA = new Fonte() {
        @Override public boolean desbloqueado(ServerPlayer p, String id) {
            return CaminhoApi.desbloqueado(p, id);
        }
        @Override public String caminho(ServerPlayer p) {
            return CaminhoApi.caminho(p);
        }
    };

    private static Fonte fonte() {
        // The unlocked check skips the lock once a lookup has run. procurou is checked again
        // inside because another thread may have finished the lookup meanwhile.
        if (fonte == null && !procurou) {
            synchronized (CaminhoNucleoPorta.class) {
                if (procurou) return fonte;
                procurou = true;
                String extra = System.getProperty("dragonminez.caminho.api");
                // A blank property is treated as absent, and a set one is trimmed before loading.
                if (extra != null && !extra.isBlank()) fonte = refletir(extra.trim());
                // Falls back to DIRETA, so after a lookup fonte is null only if registrar(null)
                // was called.
                if (fonte == null) fonte = DIRETA;
            }
        }
        return fonte;
    }

    /** Permite procurar a fonte de novo se nenhuma foi definida. */
    public static void reprocurar() {
        // Only has an effect after registrar(null), since a lookup always leaves a source.
        if (fonte == null) procurou = false;
    }

    public interface Fonte {
        boolean desbloqueado(ServerPlayer p, String id);
        String caminho(ServerPlayer p);
    }

    /**
     * Procura na classe {@code nome} os métodos estáticos {@code desbloqueado(ServerPlayer, String)}
     * e {@code caminho(ServerPlayer)} pelo nome e pela lista de parâmetros. Sem os dois,
     * ou com qualquer erro, devolve {@code null}.
     */
    private static Fonte refletir(String nome) {
        try {
            // Passing true runs the named class's static initializer here.
            Class<?> c = Class.forName(nome, true, CaminhoNucleoPorta.class.getClassLoader());
            Method desb = null;
            Method cam = null;
            for (Method m : c.getMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] t = m.getParameterTypes();
                // The first parameter may be ServerPlayer or a supertype, and the result must be
                // boolean or Boolean. Among several matches, the last one found wins.
                if (m.getName().equals("desbloqueado") && t.length == 2
                        && t[0].isAssignableFrom(ServerPlayer.class) && t[1] == String.class
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) desb = m;
                // The return type of caminho is not checked; its result goes through
                // String.valueOf.
                if (m.getName().equals("caminho") && t.length == 1
                        && t[0].isAssignableFrom(ServerPlayer.class)) cam = m;
            }
            if (desb == null || cam == null) return null;
            return new Refletida(desb, cam);
        } catch (Throwable falha) {
            // Throwable is caught so that a missing class or a linkage error simply means there is
            // no reflected source.
            return null;
        }
    }

    /** Fonte que chama os métodos achados por reflexão; {@code Optional} é desempacotado. */
    private record Refletida(Method desb, Method cam) implements Fonte {
        public boolean desbloqueado(ServerPlayer p, String id) {
            // A null result reads as false. An exception from the target arrives wrapped in
            // InvocationTargetException and also reads as false.
            try { return Boolean.TRUE.equals(desb.invoke(null, p, id)); }
            catch (ReflectiveOperationException falha) { return false; }
        }
        public String caminho(ServerPlayer p) {
            try {
                Object o = cam.invoke(null, p);
                // An empty Optional becomes null.
                if (o instanceof Optional<?> op) o = op.orElse(null);
                return o == null ? null : String.valueOf(o);
            } catch (ReflectiveOperationException falha) { return null; }
        }
    }
}

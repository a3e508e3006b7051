package com.dragonminez.champions.linhagem.client.momentos;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;

/**
 * O REGISTRO das peças ({@link LinhagemPeca}). Chaveia {@code kit.peca}: o mesmo id em kits diferentes
 * sao pecas distintas.
 */
public final class LinhagemPecas {

    private static final String RAIZ = "com.dragonminez.champions.linhagem.client.momentos.";

    /** Todo registrador de peça num lugar. Cada um e carregado por nome e o seu {@code init()} estatico
     * e chamado; classe ou {@code init} ausente e ignorado. */
    public static final List<String> REGISTRADORES = List.of(
            "com.dragonminez.champions.linhagem.client.momentos.corpo.LinhagemCorpo",
            "com.dragonminez.champions.linhagem.client.momentos.objetos.LinhagemObjetosPecas",
            "com.dragonminez.champions.linhagem.client.momentos.objetos.LinhagemObjetos",
            "com.dragonminez.champions.linhagem.client.momentos.objetos.Registro",
            "com.dragonminez.champions.linhagem.client.momentos.tela.LinhagemTelaPecas",
            "com.dragonminez.champions.linhagem.client.momentos.tela.LinhagemTela",
            "com.dragonminez.champions.linhagem.client.momentos.tela.Registro",
            "com.dragonminez.champions.linhagem.client.momentos.energia.LinhagemEnergiaPecas",
            "com.dragonminez.champions.linhagem.client.momentos.energia.LinhagemEnergia",
            "com.dragonminez.champions.linhagem.client.momentos.energia.Registro");

    /**
     * Uma peça registrada: o {@code kit} + o id (que o JSON endereça) + a duração base em ticks (0 = não
     * marcou) + a fabrica.
     */
    public record Registro(char kit, String id, IntSupplier duracao, LinhagemFabrica fabrica) {

        /** A duracao concreta: a base, ou 16 se ninguem marcou ou se a consulta falhou. */
        public int ticks() {
            // A supplier that returns 0 or less, or throws, yields the default of 16 ticks.
            try { int d = duracao.getAsInt(); return d > 0 ? d : 16; }
            catch (RuntimeException morreu) { return 16; }
        }
    }

    private static final Map<String, Registro> MAPA = new ConcurrentHashMap<>();
    private static volatile boolean iniciado;

    private LinhagemPecas() {}

    /** Registra uma peça sem duracao marcada (0). */
    public static void registrar(char kit, String id, LinhagemFabrica f) {
        registrar(kit, id, () -> 0, f);
    }

    /** Registra uma peça com duracao base fixa. */
    public static void registrar(char kit, String id, int duracao, LinhagemFabrica f) {
        registrar(kit, id, () -> duracao, f);
    }

    /** Registra uma peça cuja duracao e consultada na hora. Duracao null vira 0. */
    public static void registrar(char kit, String id, IntSupplier duracao, LinhagemFabrica f) {
        if (id == null || f == null) throw new IllegalArgumentException("peça sem id/fábrica");
        // A second registration for the same kit and id replaces the first.
        MAPA.put(chave(kit, id), new Registro(kit, id, duracao == null ? () -> 0 : duracao, f));
    }

    /** Acha a peça que o KIT oferece. Um id que começa com {@code posimagem} sem registro proprio cai na
     * {@code posimagem}. */
    public static Registro achar(char kit, String id) {
        Registro r = MAPA.get(chave(kit, id));
        // Fallback for numbered variants: "posimagem2" without its own entry resolves to the
        // "posimagem" entry of the same kit.
        if (r == null && id != null && id.startsWith("posimagem")) r = MAPA.get(chave(kit, "posimagem"));
        return r;
    }

    public static boolean existe(char kit, String id) { return achar(kit, id) != null; }

    /** Os &lt;kit&gt;.&lt;peça&gt; registrados, ordenados. */
    public static Set<String> ids() { return new TreeSet<>(MAPA.keySet()); }

    /**
     * The kit character prefixes the id, e.g. kit '?' and id "anel" give "?.anel". The same id
     * under two kits never collides.
     */
    private static String chave(char kit, String id) { return kit + "." + id; }

    /**
     * Garante o registro uma vez: chama o {@code init()} estatico de cada registrador da lista acima.
     * Quem nao existe ou nao tem {@code init()} e ignorado. Devolve os FQCNs que registraram.
     */
    public static synchronized List<String> init() {
        List<String> ok = new ArrayList<>();
        if (iniciado) return ok;
        // The flag is set before the loop, so a registrar that failed is not retried. Later calls
        // return an empty list, not the first result.
        iniciado = true;
        for (String nome : REGISTRADORES) {
            try {
                Class<?> c = Class.forName(nome);
                Method m = c.getMethod("init");
                // An instance init() is skipped silently, like a missing one.
                if (!Modifier.isStatic(m.getModifiers())) continue;
                m.invoke(null);
                ok.add(nome);
            } catch (ClassNotFoundException | NoSuchMethodException naoEstaAqui) {
                // não existe (ou não tem init) – segue
            } catch (Throwable falhou) {
                // Exceptions thrown inside init() arrive wrapped and are logged here. The
                // remaining registrars still run.
                LogUtils.getLogger().warn("[Linhagem] registrador {} falhou: {}", nome, falhou.toString());
            }
        }
        return ok;
    }
}

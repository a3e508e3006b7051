/*
 * Keeps each race's passive implementations in a 20-slot table indexed by node. The static block
 * loads every class named in CLASSES from PACOTE by reflection, calls its static todas() and
 * registers the returned list. Lookups then read the table, and ativas filters it by an
 * unlocked-node mask and the config switch.
 */
package com.dragonminez.champions.linhagem;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public final class LinhagemRegistro {

    private LinhagemRegistro() {}

    private static final Logger LOG = LogUtils.getLogger();

    public static final String[] CLASSES = new String[] {
            "PassivasHumano", "PassivasAndroide", "PassivasBioandroide", "PassivasArcosiano",
            "PassivasNamek", "PassivasMajin", "PassivasSaiyajin", "PassivasJiren",
            "PassivasBills", "PassivasDemonio"
    };

    public static final String PACOTE = "com.dragonminez.champions.linhagem.racas.";

    /**
     * Indexed by race, then by node 0..19; CARREGADA records which races loaded.
     */
    private static final Passiva[][] PASSIVAS = new Passiva[LinhagemIds.RACAS.length][20];
    private static final boolean[] CARREGADA = new boolean[LinhagemIds.RACAS.length];

    static {
        for (int raca = 0; raca < CLASSES.length; raca++) carregar(raca);
    }

    /**
     * Loads the class for race index raca. todas() must return a List whose elements are all
     * Passiva of that same race, so a class's position in CLASSES must match its race number.
     */
    static synchronized boolean carregar(int raca) {
        String nome = PACOTE + CLASSES[raca];
        try {
            Class<?> c = Class.forName(nome, true, LinhagemRegistro.class.getClassLoader());
            Method todas = c.getMethod("todas");
            Object lista = todas.invoke(null);
            if (!(lista instanceof List<?> l)) {
                throw new IllegalStateException(nome + ".todas() não devolveu uma lista");
            }
            List<Passiva> ps = new ArrayList<>();
            for (Object o : l) {
                if (!(o instanceof Passiva p)) {
                    throw new IllegalStateException(nome + ": " + o + " não é Passiva");
                }
                if (p.raca() != raca) {
                    throw new IllegalStateException(nome + ": " + p.id() + " é de outra raça");
                }
                ps.add(p);
            }
            // Registration happens only after the whole list is checked, so a bad element leaves
            // this race's slots untouched.
            registrar(ps);
            CARREGADA[raca] = true;
            return true;
        } catch (ClassNotFoundException semAinda) {
            // A class that is not found is reported only as false, without a log entry, and
            // CARREGADA stays false.
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError falha) {
            LOG.error("[Linhagem] não carreguei {}: {}", nome, falha.toString());
            return false;
        }
    }

    /**
     * Rejects null and any passive for which LinhagemIds.global returns a negative value. The same
     * instance may be registered again, but a different one in an occupied slot throws, and
     * entries before a failing one stay registered.
     */
    public static synchronized void registrar(List<? extends Passiva> lista) {
        for (Passiva p : lista) {
            if (p == null || LinhagemIds.global(p.raca(), p.no()) < 0) {
                throw new IllegalArgumentException("passiva fora do catálogo: " + p);
            }
            if (PASSIVAS[p.raca()][p.no()] != null && PASSIVAS[p.raca()][p.no()] != p) {
                throw new IllegalStateException("passiva repetida: " + p.id());
            }
            PASSIVAS[p.raca()][p.no()] = p;
        }
    }

    public static Passiva passiva(int raca, int no) {
        return raca < 0 || raca >= PASSIVAS.length || no < 0 || no >= 20
                ? null : PASSIVAS[raca][no];
    }

    public static boolean carregada(int raca) {
        return raca >= 0 && raca < CARREGADA.length && CARREGADA[raca];
    }

    /**
     * Returns, in node order, the unlocked passives that the config still enables. A zero mask or
     * an invalid race gives an empty array.
     */
    public static Passiva[] ativas(int raca, long desbloqueadas) {
        if (raca < 0 || raca >= PASSIVAS.length || desbloqueadas == 0) return new Passiva[0];
        List<Passiva> l = new ArrayList<>();
        for (int no = 0; no < 20; no++) {
            Passiva p = PASSIVAS[raca][no];
            if (p != null && LinhagemArvore.tem(desbloqueadas, no)
                    && LinhagemConfig.habilitada(p.global())) {
                l.add(p);
            }
        }
        return l.toArray(new Passiva[0]);
    }

    public static int implementadas(int raca) {
        int n = 0;
        if (raca < 0 || raca >= PASSIVAS.length) return 0;
        for (Passiva p : PASSIVAS[raca]) if (p != null) n++;
        return n;
    }
}

package com.dragonminez.common.compat;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * WorldGuard (a Bukkit plugin, present only on hybrid servers) reached by reflection: the ambience
 * theme of the region at a position. Without WorldGuard every lookup gives "" (no theme).
 */
public final class WorldGuardCompat {

    /** The region flag the ChampionsCoreSkript registers for the ambience theme. */
    public static final String AMBIENCE_FLAG = "dmz-ambience";

    private WorldGuardCompat() {
    }

    /** Whether WorldGuard is on the server. */
    public static boolean available() {
        try {
            Class.forName("com.sk89q.worldguard.WorldGuard");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Whether WorldGuard is on the server and knows the ambience flag. */
    public static boolean ambienceFlagReady() {
        return flag() != null;
    }

    /**
     * The theme of the highest-priority region at pos: its ambience flag when set, else the theme
     * configured for its id in regioes (region id → theme). "" when there is none.
     */
    public static String getAmbience(Level level, BlockPos pos, Map<String, String> regioes) {
        if (!available()) return "";
        try {
            Object flag = flag();
            Object regions = applicableRegions(level, pos);
            if (regions == null) return "";
            String melhor = "";
            int prioridade = Integer.MIN_VALUE;
            for (Object region : (Iterable<?>) regions) {
                int p = (Integer) region.getClass().getMethod("getPriority").invoke(region);
                if (p < prioridade) continue;
                String tema = null;
                if (flag != null) {
                    Method getFlag = metodo(region.getClass(), "getFlag", 1);
                    Object valor = getFlag == null ? null : getFlag.invoke(region, flag);
                    if (valor != null) tema = valor.toString();
                }
                if (tema == null && regioes != null) {
                    tema = regioes.get((String) region.getClass().getMethod("getId").invoke(region));
                }
                if (tema != null) {
                    melhor = tema;
                    prioridade = p;
                }
            }
            return melhor;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }

    private static Object flag() {
        if (!available()) return null;
        try {
            Class<?> wg = Class.forName("com.sk89q.worldguard.WorldGuard");
            Object instancia = wg.getMethod("getInstance").invoke(null);
            Object registro = instancia.getClass().getMethod("getFlagRegistry").invoke(instancia);
            return registro.getClass().getMethod("get", String.class).invoke(registro, AMBIENCE_FLAG);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    /** The ApplicableRegionSet at pos, or null when the world or its region manager is missing. */
    private static Object applicableRegions(Level level, BlockPos pos) throws ReflectiveOperationException {
        Object mundoBukkit = mundoBukkit(level);
        if (mundoBukkit == null) return null;
        Class<?> adapter = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
        Object mundo = metodo(adapter, "adapt", Class.forName("org.bukkit.World")).invoke(null, mundoBukkit);
        Class<?> wg = Class.forName("com.sk89q.worldguard.WorldGuard");
        Object instancia = wg.getMethod("getInstance").invoke(null);
        Object plataforma = instancia.getClass().getMethod("getPlatform").invoke(instancia);
        Object container = plataforma.getClass().getMethod("getRegionContainer").invoke(plataforma);
        Object gerente = metodo(container.getClass(), "get", 1).invoke(container, mundo);
        if (gerente == null) return null;
        Class<?> vetor = Class.forName("com.sk89q.worldedit.math.BlockVector3");
        Object ponto = vetor.getMethod("at", int.class, int.class, int.class).invoke(null, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return gerente.getClass().getMethod("getApplicableRegions", vetor).invoke(gerente, ponto);
    }

    /** The Bukkit world of a level: the first world for the overworld, else the one named after the dimension. */
    private static Object mundoBukkit(Level level) throws ReflectiveOperationException {
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        java.util.List<?> mundos = (java.util.List<?>) bukkit.getMethod("getWorlds").invoke(null);
        if (mundos.isEmpty()) return null;
        String caminho = level.m_46472_().m_135782_().m_135815_();
        if ("the_nether".equals(caminho)) caminho = "nether";
        if ("overworld".equals(caminho)) return mundos.get(0);
        for (Object m : mundos) {
            String nome = (String) m.getClass().getMethod("getName").invoke(m);
            if (nome.equals(caminho) || nome.endsWith("_" + caminho)) return m;
        }
        return null;
    }

    private static Method metodo(Class<?> tipo, String nome, int parametros) {
        for (Method m : tipo.getMethods()) {
            if (m.getName().equals(nome) && m.getParameterCount() == parametros) return m;
        }
        return null;
    }

    private static Method metodo(Class<?> tipo, String nome, Class<?> parametro) {
        for (Method m : tipo.getMethods()) {
            if (m.getName().equals(nome) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isAssignableFrom(parametro)) return m;
        }
        throw new IllegalStateException(tipo.getName() + "." + nome);
    }
}

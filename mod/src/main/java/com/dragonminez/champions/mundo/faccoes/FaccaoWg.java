package com.dragonminez.champions.mundo.faccoes;

import java.lang.reflect.Method;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Ponte com o WorldGuard por reflexão: lê a flag pvp de uma região, cria a região da facção e confere
 * a caixa dela. Sem o Bukkit ou sem o plugin, as respostas caem em null, "" ou numa mensagem.
 */
final class FaccaoWg {
    private FaccaoWg() {}

    // --- o mundo ---------------------------------------------------------------------------------

    /** O nível do servidor para o id da dimensão, ou null. */
    static ServerLevel nivel(MinecraftServer s, String dim) {
        // A null id is parsed as "". Parsing happens before s is checked, and either one being
        // null makes the result null.
        ResourceLocation rl = ResourceLocation.m_135820_(dim == null ? "" : dim);
        return s == null || rl == null ? null : s.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    /** Nome do mundo Bukkit daquele nível, quando o servidor expõe um; senão null. */
    static String mundoDe(MinecraftServer s, String dim) {
        ServerLevel level = nivel(s, dim);
        if (level == null) return null;
        try {
            Object w = level.getClass().getMethod("getWorld").invoke(level);
            return w == null ? null : (String) w.getClass().getMethod("getName").invoke(w);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError semBukkit) {
            return null;
        }
    }

    // --- o plugin (por reflexão) -----------------------------------------------------------------

    /** O classloader do plugin WorldGuard, ou null se ele não estiver carregado. */
    private static ClassLoader cl() throws ReflectiveOperationException {
        // ClassNotFoundException when Bukkit is absent is passed to the callers, which catch it.
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
        Object pm = bukkit.getMethod("getPluginManager").invoke(null);
        Object wg = pm.getClass().getMethod("getPlugin", String.class).invoke(pm, "WorldGuard");
        return wg == null ? null : wg.getClass().getClassLoader();
    }

    private static Object mundoBukkit(String mundo) throws ReflectiveOperationException {
        return Class.forName("org.bukkit.Bukkit").getMethod("getWorld", String.class).invoke(null, mundo);
    }

    private static Object gerente(String mundo) throws ReflectiveOperationException {
        ClassLoader cl = cl();
        if (cl == null || mundo == null) return null;
        Object world = mundoBukkit(mundo);
        if (world == null) return null;
        // entre as sobrecargas de adapt, a que recebe o mundo Bukkit e devolve o World do WorldEdit
        Object weWorld = null;
        // WorldEdit and WorldGuard classes are loaded through the plugin's own classloader. The
        // first adapt overload that takes this world and returns the WorldEdit World is used.
        for (var m : Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter", true, cl).getMethods()) {
            if (m.getName().equals("adapt") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(world)
                    && m.getReturnType().getName().equals("com.sk89q.worldedit.world.World")) {
                weWorld = m.invoke(null, world);
                break;
            }
        }
        if (weWorld == null) return null;
        Object wg = Class.forName("com.sk89q.worldguard.WorldGuard", true, cl).getMethod("getInstance").invoke(null);
        Object platform = wg.getClass().getMethod("getPlatform").invoke(wg);
        Object container = platform.getClass().getMethod("getRegionContainer").invoke(platform);
        // The overload of get is chosen by whether its parameter accepts weWorld, not by a fixed
        // signature.
        for (var m : container.getClass().getMethods()) {
            if (m.getName().equals("get") && m.getParameterCount() == 1
                    && m.getParameterTypes()[0].isInstance(weWorld))
                return m.invoke(container, weWorld);
        }
        return null;
    }

    private static Object regiao(Object gerente, String id) throws ReflectiveOperationException {
        return gerente.getClass().getMethod("getRegion", String.class).invoke(gerente, id);
    }

    private static Object flagPvp(ClassLoader cl) throws ReflectiveOperationException {
        return Class.forName("com.sk89q.worldguard.protection.flags.Flags", true, cl).getField("PVP").get(null);
    }

    // --- as respostas ----------------------------------------------------------------------------

    /**
     * O estado da flag pvp daquela região pelo nome, "" se a região não tem a flag, null se não há
     * região, WorldGuard ou se a leitura falhar.
     */
    static String pvpDaRegiao(String mundo, String id) {
        try {
            Object ger = gerente(mundo);
            if (ger == null) return null;
            Object reg = regiao(ger, id);
            if (reg == null) return null;
            ClassLoader cl = cl();
            Class<?> flag = Class.forName("com.sk89q.worldguard.protection.flags.Flag", true, cl);
            Object v = reg.getClass().getMethod("getFlag", flag).invoke(reg, flagPvp(cl));
            // "" means the region exists without the flag. null means there is no region, no
            // WorldGuard, or the read failed.
            return v == null ? "" : v.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Cria a região como caixa x/z com toda a altura do mundo e a flag pvp em DENY, se ainda não
     * existir. Devolve "" quando está tudo certo, senão a mensagem da pendência.
     */
    static String garantirRegiao(String mundo, String id, int x1, int z1, int x2, int z2) {
        try {
            ClassLoader cl = cl();
            if (cl == null) return "WorldGuard ausente";
            Object ger = gerente(mundo);
            if (ger == null) return "o WorldGuard não tem o mundo \"" + mundo + "\"";
            // An existing region is left as it is, even if its box or flag differs. caixaConfere
            // is what reports a box that has moved.
            if (regiao(ger, id) != null) return "";
            Object world = mundoBukkit(mundo);
            int min = (Integer) world.getClass().getMethod("getMinHeight").invoke(world);
            // Subtracting 1 because the box limit is inclusive. For example, heights -64 and 320
            // give y from -64 to 319.
            int max = (Integer) world.getClass().getMethod("getMaxHeight").invoke(world) - 1;
            Class<?> bv = Class.forName("com.sk89q.worldedit.math.BlockVector3", true, cl);
            Method at = bv.getMethod("at", int.class, int.class, int.class);
            // Corners are normalized, so x1 = 10 and x2 = -5 still give x from -5 to 10.
            Object canto1 = at.invoke(null, Math.min(x1, x2), min, Math.min(z1, z2));
            Object canto2 = at.invoke(null, Math.max(x1, x2), max, Math.max(z1, z2));
            Object reg = Class.forName("com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion", true, cl)
                    .getConstructor(String.class, bv, bv).newInstance(id, canto1, canto2);
            Class<?> flag = Class.forName("com.sk89q.worldguard.protection.flags.Flag", true, cl);
            // DENY procurado pelo nome entre as constantes do enum de estado.
            Class<?> estado = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag$State", true, cl);
            Object deny = null;
            for (Object constante : estado.getEnumConstants())
                if (constante.toString().equals("DENY")) deny = constante;
            reg.getClass().getMethod("setFlag", flag, Object.class)
                    .invoke(reg, flagPvp(cl), deny);
            ger.getClass().getMethod("addRegion", Class.forName(
                    "com.sk89q.worldguard.protection.regions.ProtectedRegion", true, cl)).invoke(ger, reg);
            // Saved right away, so the new region is written out without waiting for the plugin.
            ger.getClass().getMethod("saveChanges").invoke(ger);
            return "";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "não consegui criar a região " + id + ": "
                    + (e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Confere se a caixa x/z da região existente bate com a informada. Devolve "" quando bate, quando
     * a região não existe ou quando a leitura falha; senão a mensagem da divergência.
     */
    static String caixaConfere(String mundo, String id, int x1, int z1, int x2, int z2) {
        try {
            Object ger = gerente(mundo);
            Object reg = ger == null ? null : regiao(ger, id);
            // A missing world, WorldGuard or region counts as a match. Only an existing region
            // with a different box is reported.
            if (reg == null) return "";
            Object a = reg.getClass().getMethod("getMinimumPoint").invoke(reg);
            Object b = reg.getClass().getMethod("getMaximumPoint").invoke(reg);
            int ax = (Integer) a.getClass().getMethod("getX").invoke(a);
            int az = (Integer) a.getClass().getMethod("getZ").invoke(a);
            int bx = (Integer) b.getClass().getMethod("getX").invoke(b);
            int bz = (Integer) b.getClass().getMethod("getZ").invoke(b);
            // Only x and z are compared. The height of the region is not checked.
            boolean ok = ax == Math.min(x1, x2) && bx == Math.max(x1, x2)
                    && az == Math.min(z1, z2) && bz == Math.max(z1, z2);
            return ok ? "" : "a região " + id + " não bate com a caixa do faccoes.json";
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }
}

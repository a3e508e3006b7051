package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

/**
 * Registro dos lugares do palco que já foram preparados, guardado na pasta de config. A primeira
 * linha é a placa gráfica + a versão do driver, e só conta o que foi salvo com a mesma assinatura.
 */
final class LugaresFeitos {

    /**
     * Null until the first read. Once loaded, the first element is always the driver signature, so
     * the saved file starts with it.
     */
    private static Set<String> linhas;
    private static boolean mudou;

    private LugaresFeitos() {}

    static boolean tem(String tipo, String versao) {
        return ler().contains(linha(tipo, versao));
    }

    static void mais(String tipo, String versao) {
        mudou |= ler().add(linha(tipo, versao));
    }

    static void gravar() {
        // The flag is cleared before writing, so a failed write is not retried until some new line
        // is added.
        if (!mudou) return;
        mudou = false;
        try {
            Files.createDirectories(arquivo().getParent());
            Files.write(arquivo(), linhas, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ignored) {
            // sem registro gravado, nada quebra
        }
    }

    static String linha(String tipo, String versao) {
        // Only a hash and the length of the version are stored. For example, type "x" with version
        // "abc" gives "x 17862-3".
        return tipo + " " + Integer.toHexString(versao.hashCode()) + "-" + versao.length();
    }

    private static Path arquivo() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("config/dragonminez/lugares_feitos.txt");
    }

    private static Set<String> ler() {
        if (linhas != null) return linhas;
        // glGetString needs a current GL context, so the first call to tem or mais must happen on
        // the render thread.
        String assinatura = GL11.glGetString(GL11.GL_RENDERER) + " | " + GL11.glGetString(GL11.GL_VERSION);
        linhas = new LinkedHashSet<>();
        linhas.add(assinatura);
        try {
            // The file's first line is the signature itself. Because this is a set, adding it
            // again changes nothing.
            List<String> de = Files.exists(arquivo()) ? Files.readAllLines(arquivo(), StandardCharsets.UTF_8) : List.of();
            // outro driver ou outra máquina: o que está no arquivo é descartado
            if (!de.isEmpty() && de.get(0).equals(assinatura)) linhas.addAll(de);
        } catch (IOException | RuntimeException ignored) {
        }
        return linhas;
    }
}

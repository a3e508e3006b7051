package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Abre a tela que contém uma âncora de navegação ({@link Ir}). As páginas da saga ficam na aba
 * Sintonia: a âncora fica pendente e as páginas a tomam quando abrem
 * ({@link #tomarPendente()}). Registros e reprise ficam na tela do códex.
 */
@OnlyIn(Dist.CLIENT)
public final class Navegar {

    private static String pendente = "";

    private Navegar() {
    }

    /** Goes to the destination from the screen {@code de}, swapping screens through {@code troca}. */
    public static void ir(String destino, Screen de, Consumer<Screen> troca) {
        Screen tela = tela(destino, de);
        if (tela != null) troca.accept(tela);
    }

    /** Opens the destination from {@code de}; false when no screen holds it. */
    public static boolean abrir(String destino, Screen de) {
        Screen tela = tela(destino, de);
        if (tela == null) return false;
        Minecraft.m_91087_().m_91152_(tela);
        return true;
    }

    /** The server asked to show a destination (for example a new tree): opens it over any screen. */
    public static void abrirDoServidor(String destino) {
        Minecraft mc = Minecraft.m_91087_();
        abrir(destino, mc.f_91080_);
    }

    /** The anchor waiting for the saga pages, emptied by this call; "" when none is waiting. */
    public static String tomarPendente() {
        String p = pendente;
        pendente = "";
        return p;
    }

    /** Forgets the pending anchor (on logging out). */
    public static void limpar() {
        pendente = "";
    }

    private static Screen tela(String destino, Screen de) {
        if (destino == null || destino.isEmpty()) return null;
        String base = Ir.base(destino);
        if (Ir.RECORDES.equals(base) || Ir.REPRISE.equals(base)) {
            return new CodiceTela(de, base);
        }
        if (sintonia(base)) {
            pendente = destino;
            Screen tela = BaseMenuScreen.telaPara(BaseMenuScreen.MenuTabId.SINTONIA);
            if (tela == null) pendente = "";
            return tela;
        }
        return null;
    }

    /** The anchors the saga pages in the Sintonia tab know. */
    private static boolean sintonia(String base) {
        return switch (base) {
            case "selos", "formas", "formas.proezas", "cajado", "cajado.ex", "cajado.exame",
                 "arvore", "arvore.no", "ultimates", "ultimates.no", "como" -> true;
            default -> false;
        };
    }
}

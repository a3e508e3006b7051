/*
 * Reaches an aura renderer that is only present at run time, using reflection so the scenes work
 * with or without it. The first call to any entry point triggers `pronta`, which looks up one
 * constructor and four static methods a single time; a failed lookup leaves `abrir` null. Each
 * entry point then calls through and swallows any error. The first error is logged and sets
 * `falhou`, and from then on every call does nothing, with `abrir` handing back the source
 * unchanged. Callers name each actor by a string `pair` that is passed through as is.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ponte por reflexão com a aura da sf23 (AuraSilhuetaCena). Uma busca só, engolida:
 * sem ela, ou se falhar, os atores seguem sem aura.
 */
final class PonteAura {

    private PonteAura() {
    }

    /**
     * Reflective handles, resolved once by pronta; abrir doubles as the marker of a successful
     * lookup.
     */
    private static Method abrir, fechar, compor, encerrar;
    private static Constructor<?> corpo;
    /**
     * procurou stops the lookup from being repeated after a failure; falhou is set by caiu and
     * disables every later call.
     */
    private static boolean procurou, falhou;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean pronta() {
        if (!procurou) {
            procurou = true;
            try {
                Class cena = Class.forName("com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCena");
                Class classeCorpo = Class.forName(cena.getName() + "$Corpo");
                // The aura's Corpo constructor takes eleven arguments; abrir below fills them from
                // the record in order.
                corpo = classeCorpo.getConstructor(String.class, float.class, float.class, String.class,
                        Matrix4f.class, Vec3.class, Vec3.class, Vec3.class, Vec3.class, float.class, double.class);
                abrir = cena.getMethod("abrir", String.class, Matrix4f.class, Matrix4f.class, classeCorpo,
                    MultiBufferSource.class);
                fechar = cena.getMethod("fechar", String.class);
                compor = cena.getMethod("compor", RenderTarget.class, List.class, boolean.class);
                encerrar = cena.getMethod("encerrar", String.class);
            } catch (ReflectiveOperationException | LinkageError e) {
                // The other handles may already be set, but pronta only checks abrir, so clearing
                // it is enough to mark the lookup as failed.
                abrir = null;
                LogUtils.getLogger().info("[sf9 cenas] sem a ponte de aura (sf23): os atores ficam sem aura");
            }
        }
        return abrir != null && !falhou;
    }

    /** Dados do ator repassados ao Corpo da aura. */
    record Corpo(String paleta, float intensidade, float opacidade, Matrix4f vista, Vec3 camera,
                 Vec3 pes, Vec3 cabeca, Vec3 velocidade, float chao, double segundos) {
    }

    /** Envolve a fonte de render na aura do ator; sem a ponte, a fonte passa intacta. */
    static MultiBufferSource abrir(String pair, Matrix4f vista, Matrix4f projecao, Corpo corpo,
                                   MultiBufferSource fonte) {
        // A null body, a missing renderer or an earlier failure all return the source untouched.
        if (corpo == null || !pronta()) return fonte;
        try {
            // The fourth constructor argument is always passed as null; the others follow the
            // record's field order.
            Object o = PonteAura.corpo.newInstance(corpo.paleta, corpo.intensidade, corpo.opacidade,
                null, corpo.vista, corpo.camera, corpo.pes, corpo.cabeca, corpo.velocidade, corpo.chao,
                corpo.segundos);
            // A null receiver, since the looked-up methods are called as static.
            return (MultiBufferSource) abrir.invoke(null, pair, vista, projecao, o, fonte);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            caiu(e);
            return fonte;
        }
    }

    /** Fecha a aura do ator. */
    static void fechar(String pair) {
        if (!pronta()) return;
        try {
            fechar.invoke(null, pair);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            caiu(e);
        }
    }

    /** Compõe as auras dos atores no alvo de render. */
    static void compor(RenderTarget destino, List<String> pairs, boolean aberta) {
        // An empty list skips the call, so nothing is composited.
        if (pairs.isEmpty() || !pronta()) return;
        try {
            compor.invoke(null, destino, pairs, aberta);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            caiu(e);
        }
    }

    /** Encerra a aura do ator. */
    static void encerrar(String pair) {
        if (!pronta()) return;
        try {
            encerrar.invoke(null, pair);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            caiu(e);
        }
    }

    private static void caiu(Throwable e) {
        // Only the first failure is logged with its stack trace; later ones just keep the flag
        // set.
        if (!falhou) {
            LogUtils.getLogger().warn("[sf9 cenas] a ponte de aura falhou (os atores seguem sem aura)", e);
        }
        falhou = true;
    }
}

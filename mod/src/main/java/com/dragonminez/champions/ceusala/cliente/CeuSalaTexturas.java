package com.dragonminez.champions.ceusala.cliente;

import com.dragonminez.champions.ceusala.comum.CeuSalaAssar;
import com.dragonminez.champions.ceusala.comum.CeuSalaIds;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfil;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache das texturas do céu por revisão de perfil. O cálculo dos pixels roda numa thread de
 * fundo; a subida para a GPU acontece depois, na render thread. Se o cálculo ou a subida
 * falham, a revisão fica marcada como falha e nunca fica pronta.
 */
@OnlyIn(Dist.CLIENT)
final class CeuSalaTexturas {
    /**
     * Holds only static state; the private constructor keeps it from being instantiated.
     */
    private CeuSalaTexturas() {
    }

    static final Logger LOG = LoggerFactory.getLogger("dragonminez/ceusala");

    private static final int DOMO_W = CeuSalaAssar.DOMO_W, DOMO_H = CeuSalaAssar.DOMO_H;
    private static final int NUV_W = CeuSalaAssar.NUVEM_W, NUV_H = CeuSalaAssar.NUVEM_H;
    /** No máximo estas revisões ficam guardadas ao mesmo tempo; as em uso nunca são removidas. */
    private static final int MAX_ASSADOS = 3;

    /** Uma revisão do céu: pixels calculados no forno, depois texturas na placa. */
    static final class Assado {
        /**
         * The revision string is the map key, so two profiles that share a rev share one bake.
         */
        final String rev;
        /**
         * Written by the forno thread and read by the render thread, hence volatile. The arrays
         * are assigned before feito, so a reader that sees feito true also sees them.
         */
        volatile int[] domo;
        volatile int[] nuvens;
        volatile float[] estrelas;
        volatile boolean feito;
        volatile boolean falhou;
        DynamicTexture texDomo;
        DynamicTexture texNuvens;
        ResourceLocation locDomo;
        ResourceLocation locNuvens;
        /**
         * Starts at creation, so a new entry has 20 s before podar can expire it unused.
         */
        long usadoNs = System.nanoTime();

        Assado(String rev) {
            this.rev = rev;
        }

        boolean naPlaca() {
            return texDomo != null;
        }
    }

    private static final Map<String, Assado> ASSADOS = new LinkedHashMap<>(16, 0.75f, true);
    private static int seq;
    /** Uma única thread de fundo (daemon) que calcula uma revisão por vez. */
    private static final ExecutorService FORNO = Executors
            .newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "dmz-ceusala-forno");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });

    /** Sprites fixos, iguais para todos os perfis. */
    static ResourceLocation SOL, BRILHO, PONTO, LUA;
    private static boolean spritesFeitos;

    // ---- pedido (qualquer thread) ----

    /** Agenda o cálculo do domo, das nuvens e das estrelas no forno de fundo. Idempotente. */
    static synchronized void preparar(CeuSalaPerfil perfil, String rev) {
        // The first call for a rev wins; later calls with the same rev do nothing, even if the
        // profile differs.
        if (perfil == null || rev == null || ASSADOS.containsKey(rev)) return;
        Assado a = new Assado(rev);
        // The entry goes in before the task is queued, so a second call for the same rev is
        // skipped while the first is still baking.
        ASSADOS.put(rev, a);
        // The bake works on what copia() returns, not on the caller's object.
        final CeuSalaPerfil cena = perfil.copia();
        FORNO.execute(() -> {
            try {
                a.domo = CeuSalaAssar.domo(cena, DOMO_W, DOMO_H);
                a.nuvens = CeuSalaAssar.nuvens(cena, NUV_W, NUV_H);
                a.estrelas = CeuSalaAssar.estrelas(cena);
                // Must stay last in the try: pronto treats feito as the signal that all three
                // arrays are filled.
                a.feito = true;
            } catch (RuntimeException | Error e) {
                a.falhou = true;
                LOG.warn("{} não consegui assar o céu {}: {}", CeuSalaIds.LOG, rev, e.toString());
            }
        });
        // The map keeps access order, so new and recently read entries sit last and the cap
        // drops the least recently used revisions first.
        podar();
    }

    /** A revisão já está calculada e na placa? Sobe as texturas na hora se preciso (render thread). */
    static synchronized boolean pronto(String rev) {
        Assado a = rev == null ? null : ASSADOS.get(rev);
        // A failed rev stays failed until podar removes it, because preparar skips keys already
        // present.
        if (a == null || a.falhou || !a.feito) return false;
        // The upload happens lazily on the first pronto call, and textura asserts the render
        // thread.
        if (!a.naPlaca()) subir(a);
        // Every check resets the 20 s idle timer.
        a.usadoNs = System.nanoTime();
        return a.naPlaca();
    }

    /** A revisão com texturas na placa, ou null se ainda não estiver lá. */
    static synchronized Assado de(String rev) {
        Assado a = rev == null ? null : ASSADOS.get(rev);
        if (a != null) a.usadoNs = System.nanoTime();
        return a != null && a.naPlaca() ? a : null;
    }

    // ---- na placa (só a render thread) ----

    private static void subir(Assado a) {
        try {
            // A fresh number per upload keeps names unique: the first upload gets domo_1 and
            // nuvens_1, and a rev re-baked after pruning gets new names.
            int n = ++seq;
            a.locDomo = new ResourceLocation("dragonminez", "ceusala/domo_" + n);
            a.texDomo = textura(a.locDomo, a.domo, DOMO_W, DOMO_H);
            // nuvens is null when the profile has no clouds; locNuvens then stays null and release
            // skips it.
            if (a.nuvens != null) {
                a.locNuvens = new ResourceLocation("dragonminez", "ceusala/nuvens_" + n);
                a.texNuvens = textura(a.locNuvens, a.nuvens, NUV_W, NUV_H);
            }
            // After this, naPlaca is the only sign the pixels were used, so subir is not run
            // again.
            a.domo = null; a.nuvens = null; // os pixels já estão na textura
        } catch (RuntimeException | Error e) {
            a.falhou = true;
            LOG.warn("{} não consegui subir o céu {}: {}", CeuSalaIds.LOG, a.rev, e.toString());
        }
    }

    static DynamicTexture textura(ResourceLocation loc, int[] argb, int w, int h) {
        RenderSystem.assertOnRenderThread();
        NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        // Row-major layout: argb must hold at least w*h values, and each one is swapped to ABGR.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.m_84988_(x, y, CeuSalaAssar.abgr(argb[y * w + x]));
        DynamicTexture t = new DynamicTexture(img);
        t.m_117960_(true, false);
        Minecraft.m_91087_().m_91097_().m_118495_(loc, t);
        return t;
    }

    static synchronized void sprites() {
        if (spritesFeitos) return;
        // Set before the uploads, so a failure partway is not retried.
        spritesFeitos = true;
        SOL = new ResourceLocation("dragonminez", "ceusala/sol");
        BRILHO = new ResourceLocation("dragonminez", "ceusala/brilho");
        PONTO = new ResourceLocation("dragonminez", "ceusala/ponto");
        LUA = new ResourceLocation("dragonminez", "ceusala/lua");
        textura(SOL, CeuSalaAssar.spriteSol(), CeuSalaAssar.SOL_LADO, CeuSalaAssar.SOL_LADO);
        textura(BRILHO, CeuSalaAssar.spriteBrilho(), CeuSalaAssar.BRILHO_LADO, CeuSalaAssar.BRILHO_LADO);
        textura(PONTO, CeuSalaAssar.spritePonto(), CeuSalaAssar.PONTO_LADO, CeuSalaAssar.PONTO_LADO);
        textura(LUA, CeuSalaAssar.spriteLua(), CeuSalaAssar.LUA_LADO, CeuSalaAssar.LUA_LADO);
    }

    /** Remove as revisões sem uso há mais de 20 s e, acima do teto, as mais antigas.
     *  As revisões passadas em [segurar] nunca são removidas. */
    static synchronized void podar(String... segurar) {
        long agora = System.nanoTime();
        List<String> soltar = new ArrayList<>();
        for (Assado a : ASSADOS.values()) {
            boolean emUso = false;
            for (String s : segurar) if (a.rev.equals(s)) { emUso = true; break; }
            if (!emUso && agora - a.usadoNs > 20_000_000_000L) soltar.add(a.rev);
        }
        // Ainda acima do teto: cai a mais antiga que não está em uso.
        while (ASSADOS.size() - soltar.size() > MAX_ASSADOS) {
            String velho = null;
            for (Assado a : ASSADOS.values()) {
                boolean emUso = false;
                for (String s : segurar) if (a.rev.equals(s)) { emUso = true; break; }
                if (!emUso && !soltar.contains(a.rev)) { velho = a.rev; break; }
            }
            // Every remaining entry is held, so the map may stay above the cap.
            if (velho == null) break;
            soltar.add(velho);
        }
        for (String rev : soltar) soltar(ASSADOS.remove(rev));
    }

    static synchronized void soltarTudo() {
        for (Assado a : ASSADOS.values()) soltar(a);
        ASSADOS.clear();
    }

    private static void soltar(Assado a) {
        if (a == null) return;
        // The pixel arrays are dropped at once on any thread; only the GPU release waits.
        a.domo = null; a.nuvens = null; a.estrelas = null;
        if (!RenderSystem.isOnRenderThread()) {
            // As texturas só podem ser liberadas na render thread.
            RenderSystem.recordRenderCall(() -> soltarNaPlaca(a));
            return;
        }
        soltarNaPlaca(a);
    }

    private static void soltarNaPlaca(Assado a) {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            if (a.locDomo != null) tm.m_118513_(a.locDomo);
            if (a.locNuvens != null) tm.m_118513_(a.locNuvens);
        } catch (RuntimeException | Error ignored) {
            // Falhas ao liberar são ignoradas.
        }
        // naPlaca then reads false, so de stops returning this entry.
        a.texDomo = null; a.texNuvens = null;
    }

    static synchronized int quantos() {
        return ASSADOS.size();
    }
}

package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmAboboraCalc;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaDados;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * A noite da abobora.
 * <p>
 * Dez malhas, cada uma com o seu shader: o ceu, a casca, o chao, os arcos, as fibras, a borda,
 * as sementes, a gaiola de vinhas, a chama e os fachos. Quando falta um shader ou o aquecimento
 * falha, a peca cai na reserva solida.
 */
public final class AmNoiteAbobora extends AmReino {

    public static final String ID = "abobora";
    static final String P = "dragonminez.champions.amanhecer.v4.abobora";
    /**
     * Only the literal "false" turns the stage off; any other value, or none, keeps it on.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    /**
     * Here the reverse holds: only the literal "true" forces reduced mode.
     */
    static final boolean REDUZIDO_JVM = "true".equalsIgnoreCase(System.getProperty(P + ".reduzido", "false"));
    static final boolean TEXTURA_JVM = !"false".equalsIgnoreCase(System.getProperty(P + ".textura", "true"));
    /**
     * Bits: 1 turns off textures, 2 forces the solid fallback, 4 skips the AmAboboraLotes layers,
     * 8 skips the warm-up.
     */
    public static volatile int auditDesligar = 0;
    /**
     * Volatile because the registration callbacks assign these outside the draw path.
     */
    static volatile ShaderInstance CASCA;
    static volatile ShaderInstance CHAO;
    static volatile ShaderInstance ARCO;
    static volatile ShaderInstance FIBRA;
    static volatile ShaderInstance SEMENTE;
    static volatile ShaderInstance VINHA;
    static volatile ShaderInstance CHAMA;
    static volatile ShaderInstance RIM;
    static volatile ShaderInstance CEU;
    static volatile ShaderInstance FACHO;

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {

        private Shaders() {}

        // dez shaders pelo mesmo registro do resto do palco
        @SubscribeEvent
        public static void registrarAmNoiteAbobora(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_ab_casca", DefaultVertexFormat.f_85811_, s -> CASCA = s);
            AmPalcoGl.registrar(e, "am_ab_chao", DefaultVertexFormat.f_85811_, s -> CHAO = s);
            AmPalcoGl.registrar(e, "am_ab_arco", DefaultVertexFormat.f_85811_, s -> ARCO = s);
            AmPalcoGl.registrar(e, "am_ab_fibra", DefaultVertexFormat.f_85811_, s -> FIBRA = s);
            AmPalcoGl.registrar(e, "am_ab_semente", DefaultVertexFormat.f_85811_, s -> SEMENTE = s);
            AmPalcoGl.registrar(e, "am_ab_vinha", DefaultVertexFormat.f_85811_, s -> VINHA = s);
            AmPalcoGl.registrar(e, "am_ab_chama", DefaultVertexFormat.f_85811_, s -> CHAMA = s);
            AmPalcoGl.registrar(e, "am_ab_rim", DefaultVertexFormat.f_85811_, s -> RIM = s);
            AmPalcoGl.registrar(e, "am_ab_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_ab_facho", DefaultVertexFormat.f_85811_, s -> FACHO = s);
            // ao recarregar os shaders, malhas e texturas saem no render thread e sobem de novo
            RenderSystem.recordRenderCall(AmNoiteAbobora::soltarTudo);
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                try {
                    // A failure here is only logged; the stage then stays out of AmPalco's class
                    // table.
                    AmPalco.CLASSES.put(AmNoiteAbobora.ID, "AmNoiteAbobora");
                } catch (RuntimeException | LinkageError f) {
                    AmCliente.LOG.warn("[Amanhecer/" + AmNoiteAbobora.ID + "] o palco n\u00e3o "
                            + "entrou no registro do AmPalco: {}", f.toString());
                }
            });
        }
    }

    @Override
    public String id() {
        return ID;
    }

    // ------------------------------------------------------------ Chaves da Central v4.abobora

    record Cfg(boolean ativo, boolean palco, boolean textura, boolean reduzido, boolean lanterna,
               boolean causa) {}

    static final Cfg PADRAO = new Cfg(true, true, true, false, true, true);

    private static JsonObject cfgDe;
    private static Cfg cfgCache = PADRAO;

    static Cfg cfg() {
        JsonObject e;
        try {
            e = AmanhecerCliente.estado();
        } catch (RuntimeException | LinkageError f) {
            return PADRAO; // sem a Central vale o padrao
        }
        // Cached by identity of the state object: a new object is reparsed, while the same object
        // changed in place keeps the cached Cfg.
        if (e == cfgDe) {
            return cfgCache;
        }
        cfgDe = e;
        Cfg c = PADRAO;
        try {
            // A missing or non-object v4 or abobora node leaves every key at its default.
            JsonObject v4 = e != null && e.has("v4") && e.get("v4").isJsonObject() ? e.getAsJsonObject("v4") : null;
            JsonObject o = v4 != null && v4.has("abobora") && v4.get("abobora").isJsonObject()
                    ? v4.getAsJsonObject("abobora") : null;
            if (o != null) {
                c = new Cfg(lerBool(o, "ativo", true), lerBool(o, "palco", true),
                        lerBool(o, "tex", true), lerBool(o, "red", false), lerBool(o, "lan", true),
                        lerBool(o, "causa", true));
            }
        } catch (RuntimeException f) {
            c = PADRAO;
        }
        cfgCache = c;
        return c;
    }

    static boolean lerBool(JsonObject o, String k, boolean p) {
        // A non-boolean primitive goes through Gson's string parsing, so only the text "true" in
        // any case reads true and a number reads false.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : p;
    }

    /** Ligado pela propriedade JVM e pela chave ativo da Central. */
    public static boolean ativo() {
        return LIGADO && cfg().ativo();
    }

    /** Modo reduzido pela propriedade JVM, pela Central ou pela medicao automatica. */
    static boolean reduzido() {
        return REDUZIDO_JVM || cfg().reduzido() || reduzidoAuto;
    }

    // -------------------------------------------- modo reduzido automatico

    /** Liga depois de 3 s acima de 25 ms por quadro; desliga depois de 5 s abaixo de 20 ms. */
    static boolean reduzidoAuto;
    private static long lentoDesde;
    private static long rapidoDesde;

    static void medirQuadro() {
        long agora = System.nanoTime();
        double ms = AmPalco.msMedio;
        // Between 20 and 25 ms neither timer changes. A slow frame clears the fast timer and vice
        // versa, so the 3 s and 5 s spans must be unbroken.
        if (ms > 25.0) {
            rapidoDesde = 0L;
            if (lentoDesde == 0L) {
                lentoDesde = agora;
            }
            if (!reduzidoAuto && agora - lentoDesde > 3_000_000_000L) {
                reduzidoAuto = true;
                AmCliente.LOG.info("[Amanhecer/" + ID + "] o quadro passou de 25 ms por "
                        + "3 s: modo reduzido");
            }
        } else if (ms < 20.0) {
            lentoDesde = 0L;
            if (rapidoDesde == 0L) {
                rapidoDesde = agora;
            }
            if (reduzidoAuto && agora - rapidoDesde > 5_000_000_000L) {
                reduzidoAuto = false;
            }
        }
    }

    // -------------------------------------------- recursos compartilhados do palco

    static final Dados TX_MASC = new Dados("mascara", true, false);
    static final Dados TX_VEIAS = new Dados("veias", true, true);
    static final Dados TX_PAREDE = new Dados("parede", false, true);
    static final Dados TX_FACHADA = new Dados("fachada", true, true);
    static final Dados TX_CORTE = new Dados("corte", false, true);
    static final Dados[] TEXTURAS = {TX_MASC, TX_VEIAS, TX_PAREDE, TX_FACHADA, TX_CORTE};

    // -------------------------------------------- aquecimento em fila e a reserva
    //
    // Uma CompletableFuture constroi as malhas num worker; cada envio ao GL entra na fila e roda
    // no render thread. A reserva so aparece quando o aquecimento falha.

    static CompletableFuture<AmAboboraGeo.Construcao> CPU;
    static final ArrayDeque<Runnable> FILA = new ArrayDeque<>();
    static boolean montado, pronto, falhou, aquecido;
    static boolean dentroDoPalco;

    static boolean valido() {
        // Validity is judged by mCasca alone.
        return mCasca != null && !mCasca.vbo.m_231230_();
    }

    /**
     * Synchronized with prepararPasso so a release never interleaves with a warm-up step.
     */
    static synchronized void soltarTudo() {
        mFachos = mCeu = mChama = mGaiola = mSemExtra = mSem = mRim = mFibras = mArcos = null;
        mChao = mCasca = null;
        for (Dados d : TEXTURAS) {
            d.soltar();
        }
        CPU = null;
        FILA.clear();
        montado = pronto = falhou = aquecido = false;
        // CPU=null nao cancela o worker
    }

    // ---- malhas e shaders da noite

    static AmPalcoGl.Malha mCasca;
    static AmPalcoGl.Malha mChao;
    static AmPalcoGl.Malha mArcos;
    static AmPalcoGl.Malha mFibras;
    static AmPalcoGl.Malha mRim;
    static AmPalcoGl.Malha mSem;
    static AmPalcoGl.Malha mSemExtra;
    static AmPalcoGl.Malha mGaiola;
    static AmPalcoGl.Malha mChama;
    static AmPalcoGl.Malha mCeu;
    static AmPalcoGl.Malha mFachos;

    @Override
    public void liberar() {
        // nada a liberar aqui; malhas e texturas saem em soltarTudo
    }

    @Override
    public boolean preparar() {
        return prepararPasso(urgente());
    }

    /** Urgente quando este e o palco atual e ja esta cobrindo a tela. */
    static boolean urgente() {
        try {
            return ID.equals(AmPalco.atual()) && AmPalco.cobrindo();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static synchronized boolean prepararPasso(boolean tudo) {
        if (pronto) {
            // Once ready, a failed warm-up stays final, but meshes that became invalid are
            // released and the whole warm-up starts over from a new worker.
            if (valido() || falhou) {
                return true;
            }
            soltarTudo(); // as malhas se perderam; recomeca
        }
        try {
            if (CPU == null) {
                // Meshes build on a worker while the five PNGs are requested alongside; outside
                // urgency this first call returns at once.
                CPU = CompletableFuture.supplyAsync(AmAboboraGeo::construir, Util.m_183991_());
                for (Dados d : TEXTURAS) {
                    d.pedir(); // os PNGs leem em disco enquanto a CPU monta a malha
                }
                if (!tudo) {
                    return false;
                }
            }
            if (!CPU.isDone() && !tudo) {
                return false;
            }
            if (!montado) {
                // join blocks until the worker finishes and rethrows its failure wrapped in a
                // RuntimeException, which the catch below turns into the permanent fallback.
                montarFila(CPU.join()); // join relanca aqui o erro do worker
                montado = true;
                if (!tudo) {
                    return false;
                }
            }
            do {
                if (FILA.isEmpty()) {
                    pronto = true;
                    AmCliente.LOG.info("[Amanhecer/" + ID + "] o palco est\u00e1 pronto ({})", diag());
                    return true;
                }
                // The loop condition does two jobs: in the urgent case it drains the whole queue,
                // and otherwise it runs exactly one step and loops back only when that step
                // emptied the queue, so the last step also marks the stage ready in the same call.
                FILA.poll().run();
            } while (tudo || FILA.isEmpty());
            return false; // fora do urgente, um passo por chamada
        } catch (RuntimeException | LinkageError f) {
            AmCliente.LOG.warn("[Amanhecer/" + ID + "] o aquecimento falhou ({}): o palco usa "
                    + "a reserva", f.toString(), f);
            falhou = true;
            // The fallback covers the stage from now on; only soltarTudo clears falhou.
            pronto = true; // nao tenta de novo; a reserva cobre o palco
            return true;
        }
    }

    static void montarFila(AmAboboraGeo.Construcao c) {
        FILA.clear();
        // um envio por passo; o desenho de aquecimento fica por ultimo
        FILA.add(() -> mCeu = c.ceu.enviar("ab_ceu"));
        FILA.add(() -> mCasca = c.casca.enviar("ab_casca"));
        FILA.add(() -> mChao = c.chao.enviar("ab_chao"));
        FILA.add(() -> mArcos = c.arcos.enviar("ab_arcos"));
        FILA.add(() -> mFibras = c.fibras.enviar("ab_fibras"));
        FILA.add(() -> mRim = c.rim.enviar("ab_rim"));
        FILA.add(() -> mSem = c.sem.enviar("ab_sementes"));
        FILA.add(() -> mSemExtra = c.semExtra.enviar("ab_sementes_extra"));
        FILA.add(() -> mGaiola = c.gaiola.enviar("ab_gaiola"));
        FILA.add(() -> mChama = c.chama.enviar("ab_chama"));
        FILA.add(() -> mFachos = c.fachos.enviar("ab_fachos"));
        for (Dados d : TEXTURAS) {
            FILA.add(d::subir);
        }
        FILA.add(AmNoiteAbobora::aquecerDesenho);
    }

    /**
     * Desenha cada malha com o seu shader uma vez num alvo 8x8 descartavel, fora da tela do jogo,
     * e depois devolve o estado do GL.
     */
    static void aquecerDesenho() {
        // Inside the stage draw the warm-up is skipped without setting aquecido; the queue step is
        // still consumed, so that warm-up draw then never runs.
        if ((auditDesligar & 8) != 0 || aquecido || dentroDoPalco) {
            return;
        }
        // Marked done before the shader-pack check, so with a pack active the warm-up is not tried
        // again either.
        aquecido = true;
        if (AmPalco.shaderPack()) {
            return; // com pack de shader o aquecimento fica de fora
        }
        Minecraft mc = Minecraft.m_91087_();
        TextureTarget alvo = null;
        Matrix4f id = new Matrix4f();
        Matrix4f proj = new Matrix4f().setPerspective(1.2f, 1f, 0.1f, 8000f);
        Matrix4f mv = new Matrix4f().translate(0f, -40f, -60f);
        // Units 0 to 3 are the ones texturasDe can bind, so exactly those are saved and restored
        // in the finally block.
        int[] texAntes = new int[4];
        for (int i = 0; i < 4; i++) {
            texAntes[i] = RenderSystem.getShaderTexture(i);
        }
        try {
            alvo = new TextureTarget(8, 8, true, Minecraft.f_91002_);
            alvo.m_83947_(true);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            ligarTexturas();
            // S and M are parallel arrays and must keep the same order; mSemExtra is left out
            // because it draws with SEMENTE, which mSem already warms.
            ShaderInstance[] S = {CEU, CASCA, CHAO, ARCO, FIBRA, RIM, SEMENTE, VINHA, CHAMA, FACHO};
            AmPalcoGl.Malha[] M = {mCeu, mCasca, mChao, mArcos, mFibras, mRim, mSem, mGaiola, mChama, mFachos};
            for (int i = 0; i < S.length; i++) {
                if (S[i] == null || M[i] == null) {
                    continue;
                }
                // The beams are warmed additively, as depoisDosCorpos draws them, so the warm-up
                // uses the same blend state as the show.
                if (S[i] == FACHO) {
                    AmPalcoGl.aditivo(S[i]);
                } else {
                    AmPalcoGl.opaco(S[i]);
                }
                texturasDe(S[i]);
                AmPalcoGl.u(S[i], "Exposicao", new float[]{1.44f});
                AmPalcoGl.desenhar(M[i], S[i], mv, proj);
            }
            // The solid fallback shader is warmed too, since reservaSolida draws with it whenever
            // a piece has no shader of its own.
            if (AmPalcoGl.SOLIDO != null && mCasca != null) {
                AmPalcoGl.opaco(AmPalcoGl.SOLIDO);
                AmPalcoGl.u(AmPalcoGl.SOLIDO, "Modelo", id);
                AmPalcoGl.desenhar(mCasca, AmPalcoGl.SOLIDO, mv, proj);
            }
        } catch (RuntimeException | LinkageError f) {
            AmCliente.LOG.debug("[Amanhecer/" + ID + "] o desenho de aquecimento falhou (sem "
                    + "efeito no show): {}", f.toString());
        } finally {
            if (alvo != null) {
                try {
                    // Errors while freeing the throwaway target are ignored so the state restore
                    // below always runs.
                    alvo.m_83930_();
                } catch (RuntimeException ignored) {
                }
            }
            // The game's main target is rebound even when the throwaway target was never created.
            mc.m_91385_().m_83947_(true);
            for (int i = 0; i < 4; i++) {
                RenderSystem.setShaderTexture(i, texAntes[i]);
            }
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Aquecimento aos poucos durante o jogo e limpeza ao sair do mundo. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Aquecimento {

        private Aquecimento() {}

        /** Depois do mundo, um passo de aquecimento por quadro enquanto o palco vem ai. */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void estagio(RenderLevelStageEvent e) {
            // Runs only after the level, stops once ready, and bit 8 turns it off.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                    || !AmNoiteAbobora.LIGADO || AmNoiteAbobora.pronto
                    || (AmNoiteAbobora.auditDesligar & 8) != 0) {
                return;
            }
            try {
                try {
                    if (IrisCompat.isRenderingShadowPass()) {
                        return; // nada no passo de sombra
                    }
                } catch (RuntimeException | LinkageError ignored) {
                }
                if (!AmNoiteAbobora.vemAi()) {
                    return;
                }
                // One queue step per frame spreads the GL uploads over many frames.
                AmNoiteAbobora.prepararPasso(false);
            } catch (RuntimeException | LinkageError f) {
                AmCliente.LOG.debug("[Amanhecer/" + AmNoiteAbobora.ID + "] aquecimento: {}", f.toString());
            }
        }

        /** Ao sair do mundo solta tudo no render thread. */
        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
            RenderSystem.recordRenderCall(AmNoiteAbobora::soltarTudo);
            inst = "";
        }
    }

    /** So aquece se o show tem o pacote da abobora e o bloco ainda nao chegou ao dentro. */
    static boolean vemAi() {
        if (!temPacote()) {
            return false;
        }
        String b = AmCliente.bloco();
        // Warms during aurora, or during amanhecer before tBloco reaches DENTRO.
        return "aurora".equals(b) || ("amanhecer".equals(b) && AmCliente.tBloco() < AmAboboraCalc.DENTRO);
    }

    /** Guardado por identidade do AmShow. */
    private static AmShow showVisto;
    private static boolean temPacoteCache;

    static boolean temPacote() {
        AmShow S = AmShow.get();
        // Recomputed only for a new AmShow instance; a null show caches false.
        if (S != showVisto) {
            showVisto = S;
            AmShow.Bloco B = S == null ? null : S.bloco("amanhecer");
            temPacoteCache = B != null && B.curvas.containsKey("ab.lanterna");
        }
        return temPacoteCache;
    }

    // ---- calculo do quadro

    static final AmAboboraCalc.Quadro QD = new AmAboboraCalc.Quadro();
    /** Deslocamento do show para o palco. */
    static final double[] DESLOC = new double[3];
    /** Camera no espaco das malhas. */
    static final double[] CAM_O = new double[3];
    /** Posicao do jogador no show (x, z). */
    static final float[] MEU = new float[2];
    static double t;
    static boolean tex;
    static String inst = "";
    static int meus, notasPassadas;
    static double somaF;
    /** Tempo desde o ultimo acerto no quadro anterior, para contar cada acerto uma vez. */
    static double ultimoDesde = 99.0, ent = 0.08;

    static final double[] NOTAS_PADRAO = {23.1609, 24.0180, 24.8751, 25.7323, 26.5894, 27.4466};
    private static AmShow notasDe;
    private static double[] notas = NOTAS_PADRAO;

    /** As batidas com a tag dentro, lidas de AmCorridaDados; as padrao quando faltam. Relidas a
     *  cada novo AmShow. */
    static double[] notas() {
        AmShow S = AmShow.get();
        if (S != notasDe) {
            notasDe = S;
            double[] n = NOTAS_PADRAO;
            try {
                AmCorridaDados d = S == null ? null : AmCorridaDados.de(S);
                if (d != null && d.amNotas != null) {
                    int k = 0;
                    for (int i = 0; i < d.amNotas.length; i++) {
                        // Two passes: count the "dentro" tags, then copy those beats in order;
                        // with none, the defaults stay. A tag array shorter than the beats, or a
                        // missing one, throws, which also leaves the defaults.
                        if ("dentro".equals(d.amTag[i])) {
                            k++;
                        }
                    }
                    if (k > 0) {
                        n = new double[k];
                        k = 0;
                        for (int i = 0; i < d.amNotas.length; i++) {
                            if ("dentro".equals(d.amTag[i])) {
                                n[k++] = d.amNotas[i];
                            }
                        }
                    }
                }
            } catch (RuntimeException | LinkageError ignored) {
                // ficam as notas padrao
            }
            notas = n;
        }
        return notas;
    }

    /** Forca da corrida; NaN sem a corrida ativa. */
    static double corridaForca() {
        try {
            return AmCorrida.ativa() ? AmCorrida.forca() : Double.NaN;
        } catch (RuntimeException | LinkageError e) {
            return Double.NaN;
        }
    }

    /** Segundos desde o ultimo acerto; 99 sem a corrida ou em qualquer problema. */
    static double corridaDesde() {
        try {
            // Negative values are clamped to 0 so the hit test in contar sees a time that only
            // grows.
            return AmCorrida.ativa() ? Math.max(0, AmCorrida.desdeAcerto()) : 99.0;
        } catch (RuntimeException | LinkageError e) {
            return 99.0;
        }
    }

    static void contar(double tb, double meuDesde, double forca) {
        String i = AmCliente.bloco() + "@" + AmCliente.blocoMs();
        // The instance key is block plus block start time; any change resets the counters, and
        // since the key always contains "@", clearing inst on logout forces a reset.
        if (!i.equals(inst)) {
            inst = i;
            meus = 0;
            somaF = 0;
            notasPassadas = 0;
            ultimoDesde = 99;
        }
        // meus -- minhas aberturas DESTA corrida, dentro da janela do palco
        if (meuDesde < ultimoDesde - 0.05 && meuDesde < 0.3
                && tb >= AmAboboraCalc.DENTRO && tb <= 28.2) {
            // At most 6 hits are kept.
            meus = Math.min(6, meus + 1);
        }
        ultimoDesde = meuDesde;
        // forcas -- as batidas que ja soaram somam a minha forca
        double[] N = notas();
        // Each beat adds its force once as tb passes it; without a run (NaN) it adds 0.6. With the
        // default beats and tb = 25.0, three have passed, so somaF = 1.8.
        while (notasPassadas < N.length && N[notasPassadas] <= tb) {
            somaF += Double.isNaN(forca) ? 0.6 : forca;
            notasPassadas++;
        }
        ent = AmAboboraCalc.entalhes(N.length, somaF);
    }

    static void calcular(AmPalcoQuadro q) {
        medirQuadro();
        t = q.t;
        double meuDesde = corridaDesde();
        double forca = corridaForca();
        contar(t, meuDesde, forca);
        AmAboboraCalc.quadro(new AmAboboraCalc.Entrada(t, q.curva("ab.noite", 0),
                q.curva("cr.frente.dentro", 0.5), q.curva("ab.solte", 0),
                q.curva("ab.acende", 0), q.curva("cr.polpa.pulso", 0),
                q.curva("ab.chama", 1), q.curva("ab.gaiola.estoura", 0),
                forca, meuDesde, ent), QD);
        // x and y are negated while z is kept; pal, mvO and CAM_O all rely on this sign
        // convention. With origemShow (10, 64, 5), DESLOC is (-10, -64, 5).
        DESLOC[0] = -q.origemShow[0];
        DESLOC[1] = -q.origemShow[1];
        DESLOC[2] = q.origemShow[2];
        // camera no espaco das malhas
        CAM_O[0] = q.cam[0] - DESLOC[0];
        CAM_O[1] = q.cam[1] - DESLOC[1];
        CAM_O[2] = q.cam[2] - DESLOC[2];
        // posicao padrao, trocada pela do jogador quando ha um
        MEU[0] = -2.6f;
        MEU[1] = 27.4f;
        try {
            LocalPlayer pl = Minecraft.m_91087_().f_91074_;
            if (pl != null) {
                // Only the show x and z are kept; y from the converted position is unused here.
                double[] s = AmCliente.show(pl.m_20185_(), pl.m_20186_(), pl.m_20189_());
                MEU[0] = (float) s[0];
                MEU[1] = (float) s[2];
            }
        } catch (RuntimeException | LinkageError ignored) {
            // sem jogador fica a posicao padrao
        }
        // Textures turn on only when parede, fachada and corte are all uploaded; mascara and veias
        // may still fall back to white.
        tex = TEXTURA_JVM && cfg().textura() && !reduzido() && (auditDesligar & 1) == 0
                && TX_PAREDE.id > 0 && TX_FACHADA.id > 0 && TX_CORTE.id > 0;
    }

    /** Ponto das malhas no espaco do palco. */
    static double[] pal(double x, double y, double z) {
        return new double[]{x + DESLOC[0], y + DESLOC[1], z + DESLOC[2]};
    }

    /** Modelo-vista com o deslocamento do show. */
    static Matrix4f mvO(AmPalcoQuadro q) {
        return new Matrix4f(q.mv).translate((float) DESLOC[0], (float) DESLOC[1], (float) DESLOC[2]);
    }

    // ---- exposicao, fundo e luz

    @Override
    public double exposicao(AmPalcoQuadro q) {
        return 1.4364062499999999;
    }

    @Override
    public double[] fundo(AmPalcoQuadro q) {
        return new double[]{0.03, 0.008, 0.012}; // cor do clear; o ceu cobre por cima
    }

    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        // A non-positive luzK falls back to 1.
        double k = QD.luzK > 0 ? QD.luzK : 1;
        return new double[][]{{0.05, 0.75, -0.6}, // direcao da luz
                {1.20 * k, 0.72 * k, 0.32 * k},
                {0.62 * k, 0.34 * k, 0.26 * k}};
    }

    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        // With no meshes yet, the whole warm-up runs inside this frame and may block on the
        // worker; dentroDoPalco keeps the off-screen warm-up draw out of the stage pass.
        if (!valido() && !falhou) {
            // ainda sem malhas: aquece tudo agora
            dentroDoPalco = true;
            try {
                prepararPasso(true);
            } finally {
                dentroDoPalco = false;
            }
            // If even the urgent warm-up leaves no meshes, this frame draws nothing.
            if (!valido() && !falhou) {
                return;
            }
        }
        calcular(q);
        Matrix4f mv = mvO(q);
        boolean reserva = falhou || !ativo() || !cfg().palco() || (auditDesligar & 2) != 0;
        ligarTexturas();

        // ---- o ceu, sem escrever profundidade
        if (mCeu != null && CEU != null && !reserva) {
            ShaderInstance s = AmPalcoGl.opaco(CEU);
            // With janK = 0.6 the argument of ss is 0.5; at janK 0.45 it is 0 and at 0.75 it is 1.
            AmPalcoGl.u(s, "AbCeu", (float) t, (float) AmAboboraCalc.ss((QD.janK - 0.45) / 0.30),
                    (float) QD.acende, 0f);
            AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
            // The sky writes no depth, so every piece drawn after it covers it.
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(mCeu, s, new Matrix4f(mv).translate(0f, 40f, -40f), q.proj);
            RenderSystem.depthMask(true);
        }

        // ---- a casca aperta em torno do centro
        Matrix4f mvAperto = new Matrix4f(mv).translate(0f, 0f, (float) -(AmAboboraCalc.CENTRO[2] * (1 - QD.aperto)))
                .scale((float) QD.aperto, (float) QD.apertoY, (float) QD.aperto);

        peca(q, mCasca, reserva ? null : CASCA, mvAperto);
        peca(q, mChao, reserva ? null : CHAO, mv);
        peca(q, mArcos, reserva ? null : ARCO, mvAperto); // os arcos apertam junto
        peca(q, mFibras, reserva ? null : FIBRA, mv);
        peca(q, mRim, reserva ? null : RIM, mvAperto); // a borda segue a casca que aperta
        peca(q, mSem, reserva ? null : SEMENTE, mv);
        // The extra seeds only draw outside reduced mode.
        if (!reduzido()) {
            peca(q, mSemExtra, reserva ? null : SEMENTE, mv);
        }
        // a gaiola some quando estoura
        if (QD.estoura < 0.999) {
            peca(q, mGaiola, reserva ? null : VINHA, mv);
        }

        // ---- a chama, so se acesa; sem shader, a reserva
        if (QD.chamaK > 0.001) {
            if (!reserva && CHAMA != null && mChama != null) {
                ShaderInstance s = AmPalcoGl.opaco(CHAMA);
                AmPalcoGl.u(s, "Ab0", (float) t, (float) QD.bate, (float) QD.nota, (float) QD.noite);
                AmPalcoGl.u(s, "AbChama", (float) QD.bate, (float) QD.chamaK, (float) QD.chamaOuro, (float) QD.esc);
                AmPalcoGl.u(s, "AbCentro", (float) AmAboboraCalc.CORACAO[0], (float) AmAboboraCalc.CORACAO[1],
                        (float) -AmAboboraCalc.CORACAO[2]);
                AmPalcoGl.u(s, "CamPos", CAM_O);
                AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
                AmPalcoGl.desenhar(mChama, s, mv, q.proj);
            } else {
                chamaReserva(q);
            }
        }

        if ((auditDesligar & 4) == 0) {
            AmAboboraLotes.chicote(q, false);
        }
        // Restores GL state so the bodies pass starts clean.
        AmPalco.restaurarEstado(q);
    }

    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (!valido() && !falhou) {
            return;
        }
        boolean reserva = falhou || !ativo() || !cfg().palco() || (auditDesligar & 2) != 0;
        // ---- os fachos, aditivos e sem escrever profundidade
        if (!reserva && FACHO != null && mFachos != null && QD.fachoK > 0.004) {
            // QD, CAM_O and DESLOC are read as calcular last left them; this pass does not
            // recompute them.
            ShaderInstance s = AmPalcoGl.aditivo(FACHO);
            AmPalcoGl.u(s, "AbFacho", (float) QD.facho[0], (float) QD.facho[1], (float) QD.facho[2],
                    (float) QD.fachoK);
            AmPalcoGl.u(s, "CamPos", CAM_O);
            AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
            RenderSystem.depthMask(false);
            AmPalcoGl.desenhar(mFachos, s, mvO(q), q.proj);
            RenderSystem.depthMask(true);
        }
        if ((auditDesligar & 4) == 0) {
            // as camadas aditivas depois dos corpos
            AmAboboraLotes.chicote(q, true);
            AmAboboraLotes.halo(q);
            AmAboboraLotes.poeira(q);
        }
        AmPalco.restaurarEstado(q);
        ChampionsBlend.restoreVanillaCache();
    }

    // ---- uma peca; sem shader cai na reserva solida

    static void peca(AmPalcoQuadro q, AmPalcoGl.Malha m, ShaderInstance s, Matrix4f mv) {
        // A missing mesh draws nothing; a missing shader falls to the solid draw.
        if (m == null) {
            return;
        }
        if (s == null) {
            reservaSolida(q, m, mv);
            return;
        }
        AmPalcoGl.opaco(s);
        texturasDe(s);
        comum(s, q);
        AmPalcoGl.desenhar(m, s, mv, q.proj);
    }

    /** Uniforms comuns a todas as pecas. */
    static void comum(ShaderInstance s, AmPalcoQuadro q) {
        AmPalcoGl.u(s, "Ab0", (float) t, (float) QD.bate, (float) QD.nota, (float) QD.noite);
        AmPalcoGl.u(s, "Ab1", (float) QD.linha, (float) QD.entalhe, meus, (float) QD.meuFlash);
        AmPalcoGl.u(s, "Ab2", (float) QD.uIdade, (float) QD.acende, (float) QD.solte, (float) QD.uFk);
        AmPalcoGl.u(s, "Ab3", (float) QD.janK, tex ? 1 : 0, MEU[0], MEU[1]);
        AmPalcoGl.u(s, "AbF", QD.uF);
        AmPalcoGl.u(s, "AbH", AmAboboraCalc.CORACAO);
        AmPalcoGl.u(s, "AbC", AmAboboraCalc.CENTRO);
        AmPalcoGl.u(s, "AbV", (float) QD.queima, (float) QD.estoura, (float) QD.infla, 0f);
        AmPalcoGl.u(s, "CamPos", CAM_O);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
    }

    /** Malha sem o seu shader: desenha com o SOLIDO. */
    static void reservaSolida(AmPalcoQuadro q, AmPalcoGl.Malha m, Matrix4f mv) {
        ShaderInstance s = AmPalcoGl.SOLIDO;
        // With no solid shader either, the piece is skipped.
        if (s == null) {
            return;
        }
        AmPalcoGl.opaco(s);
        RenderSystem.setShaderTexture(0, TX_MASC.id > 0 ? TX_MASC.id : AmPalcoLote.branco().id());
        // Night darkens sky and ground light up to 40%: at noite 1, n is 0.6 and CeuCor becomes
        // (0.42, 0.33, 0.27).
        double k = QD.luzK > 0 ? QD.luzK : 1, n = 1.0 - 0.40 * QD.noite;
        AmPalcoGl.u(s, "Modelo", new Matrix4f());
        AmPalcoGl.u(s, "CamPos", CAM_O);
        AmPalcoGl.u(s, "SolDir", 0.0518f, 0.7768f, -0.6215f);
        AmPalcoGl.u(s, "SolCor", (float) (0.55 * k), (float) (0.42 * k), (float) (0.30 * k));
        AmPalcoGl.u(s, "CeuCor", (float) (0.70 * n), (float) (0.55 * n), (float) (0.45 * n));
        AmPalcoGl.u(s, "ChaoCor", (float) (0.45 * n), (float) (0.32 * n), (float) (0.28 * n));
        AmPalcoGl.u(s, "Cor", 1.4f, 1.4f, 1.4f);
        AmPalcoGl.u(s, "Emis", (float) (0.05 * QD.acende), (float) (0.025 * QD.acende), 0f);
        AmPalcoGl.u(s, "RimCor", 0f, 0f, 0f); // sem cor de borda
        AmPalcoGl.u(s, "Mat", 0.30f, 0f, 0f, 1f);
        AmPalcoGl.u(s, "NevoaCor", 0.088f, 0.0027f, 0.0014f);
        AmPalcoGl.u(s, "Nevoa", 0.0022f, 0f, 0f, 0f);
        AmPalcoGl.u(s, "Rep", 1f, 1f);
        AmPalcoGl.u(s, "AlfaTeste", new float[]{0f});
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) q.exposicao});
        AmPalcoGl.desenhar(m, s, mv, q.proj);
    }

    /** Reserva da chama: um brilho quente no coracao. */
    static void chamaReserva(AmPalcoQuadro q) {
        // The heart uses the same negated z as AbCentro, shifted into stage space by pal.
        double[] h = pal(AmAboboraCalc.CORACAO[0], AmAboboraCalc.CORACAO[1], -AmAboboraCalc.CORACAO[2]);
        AmAboboraLotes.brilho(q, h, QD.esc * 2.2, 0.32, 0.08, 0.8, 0.5 * QD.chamaK);
    }

    static void ligarTexturas() {
        // Unit 0 is cleared first; an id of 0 means not uploaded, so each slot falls back to the
        // white texture.
        RenderSystem.setShaderTexture(0, 0);
        int mascara = TX_MASC.id, veias = TX_VEIAS.id, parede = TX_PAREDE.id, fachada = TX_FACHADA.id,
                corte = TX_CORTE.id, branco = AmPalcoLote.branco().id();
        TX[0] = mascara > 0 ? mascara : branco;
        TX[1] = veias > 0 ? veias : branco;
        TX[2] = parede > 0 ? parede : branco;
        TX[3] = fachada > 0 ? fachada : branco;
        TX[4] = corte > 0 ? corte : branco;
    }

    static final int[] TX = new int[5];

    /** Liga as texturas que cada shader usa. */
    static void texturasDe(ShaderInstance s) {
        // Compared by identity; the units bound here must match the samplers each shader reads.
        if (s == CASCA) { // mascara, veias, parede, fachada
            RenderSystem.setShaderTexture(0, TX[0]);
            RenderSystem.setShaderTexture(1, TX[1]);
            RenderSystem.setShaderTexture(2, TX[2]);
            RenderSystem.setShaderTexture(3, TX[3]);
        } else if (s == CHAO) { // veias, parede
            RenderSystem.setShaderTexture(0, TX[1]);
            RenderSystem.setShaderTexture(1, TX[2]);
        } else if (s == RIM) { // corte
            RenderSystem.setShaderTexture(0, TX[4]);
        } else { // os demais usam a parede
            RenderSystem.setShaderTexture(0, TX[2]);
        }
    }

    // ---- sonda

    /** Nomes das pecas do palco. */
    static List<String> pecas() {
        return List.of("ceu", "casca", "chao", "arcos", "fibras", "rim", "sementes", "gaiola",
                "chama", "fachos");
    }

    static AmMotor.Estado estado() {
        return AmCliente.estado();
    }

    public static String auditInfo() {
        return String.format(Locale.ROOT,
                "abobora %s pronto=%s falhou=%s tex=%s red=%s(auto %s) t=%.2f f=%.3f linha=%.1f ent=%.2f meus=%d "
                        + "notas=%d/%d janK=%.2f %s",
                ativo() ? "on" : "off", pronto, falhou, tex, reduzido(), reduzidoAuto, t, QD.f, QD.linha,
                ent, meus, notasPassadas, notas().length, QD.janK, diag());
    }

    static String diag() {
        int n = 0;
        // Counts vertices over all eleven meshes but shaders out of ten, since both seed meshes
        // share SEMENTE.
        for (AmPalcoGl.Malha m : new AmPalcoGl.Malha[]{mCasca, mChao, mArcos, mFibras, mRim, mSem, mSemExtra,
                mGaiola, mChama, mCeu, mFachos}) {
            if (m != null) {
                n += m.vertices;
            }
        }
        int sh = 0;
        for (ShaderInstance s : new ShaderInstance[]{CASCA, CHAO, ARCO, FIBRA, SEMENTE, VINHA, CHAMA, RIM, CEU,
                FACHO}) {
            if (s != null) {
                sh++;
            }
        }
        StringBuilder b = new StringBuilder();
        for (Dados d : TEXTURAS) {
            b.append(d.nome).append(d.id > 0 ? '+' : '-').append(' ');
        }
        return "vértices " + n + ", shaders " + sh + "/10, texturas " + b.toString().trim();
    }

    // ---- as cinco texturas; a leitura vai pro worker e a subida fica no render thread

    static final class Dados {

        final String nome;
        final boolean presa, rg;
        final ResourceLocation rl;
        CompletableFuture<NativeImage> leitura;
        Tex tex;
        int id;

        Dados(String nome, boolean presa, boolean rg) {
            this.nome = nome;
            this.presa = presa;
            this.rg = rg;
            rl = new ResourceLocation("dragonminez", "textures/amanhecer/" + ID + "/" + nome + ".png");
        }

        /**
         * Does nothing while a read is pending or once the texture is up; the read runs on a
         * worker.
         */
        void pedir() {
            if (leitura != null || id > 0) {
                return; // ja pedida ou ja subida
            }
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            leitura = CompletableFuture.supplyAsync(() -> {
                try (InputStream in = rm.m_215595_(rl)) {
                    return NativeImage.m_85058_(in);
                } catch (IOException e) {
                    // Wrapped so that join in subir sees the read error as a RuntimeException.
                    throw new UncheckedIOException(e);
                }
            }, Util.m_183991_());
        }

        void subir() {
            if (id > 0) {
                return;
            }
            if (leitura == null) {
                pedir(); // nunca pedida ou perdida numa falha anterior
            }
            NativeImage img;
            try {
                // Blocks the render thread until the read finishes.
                img = leitura.join();
            } catch (RuntimeException f) {
                AmCliente.LOG.warn("[Amanhecer/" + ID + "] a textura {} n\u00e3o leu: {} (a pe"
                        + "\u00e7a fica sem ela)", rl, f.toString());
                // Clearing leitura lets the next subir request the file again.
                leitura = null;
                return;
            }
            // The texture is handed to Minecraft under dragonminez:am_abobora/<nome>, and its GL
            // id is kept for binding.
            tex = new Tex(img, presa, rg);
            Minecraft.m_91087_().m_91097_().m_118495_(new ResourceLocation("dragonminez",
                    "am_" + ID + "/" + nome), tex);
            id = tex.m_117963_();
            leitura = null;
        }

        void soltar() {
            if (tex != null) {
                // um shader ainda amostrando um id liberado mostra o GL errado; zera onde estiver ligado
                try {
                    // Units 0 to 11 are checked for this id before it is freed.
                    for (int i = 0; i < 12; i++) {
                        if (RenderSystem.getShaderTexture(i) == id) {
                            RenderSystem.setShaderTexture(i, 0);
                        }
                    }
                    tex.m_117964_();
                } catch (RuntimeException ignored) {
                    // GL morto a caminho de fora
                }
            }
            tex = null;
            id = 0;
            if (leitura != null) {
                // leu mas nunca subiu: fecha a imagem depois que o worker terminar
                leitura.thenAccept(i -> {
                    try {
                        i.close();
                    } catch (RuntimeException ignored) {
                    }
                });
                leitura = null;
            }
        }
    }

    /** Textura que sobe a imagem ja lida, em RG ou RGBA, com filtro mais proximo. */
    static final class Tex extends AbstractTexture {

        Tex(NativeImage img, boolean presa, boolean rg) {
            try {
                TextureUtil.prepareImage(rg ? NativeImage.InternalGlFormat.RG : NativeImage.InternalGlFormat.RGBA,
                        m_117963_(), 0, img.m_84982_(), img.m_85084_());
                // presa is passed as the clamp flag; auto-close is off because the finally block
                // closes the image.
                img.m_85013_(0, 0, 0, 0, 0, img.m_84982_(), img.m_85084_(), false, presa, false, false);
                // GL_TEXTURE_2D: filtro GL_NEAREST para reduzir e para ampliar
                GlStateManager._texParameter(3553, 10241, 9728);
                GlStateManager._texParameter(3553, 10240, 9728);
            } finally {
                // The image is closed even when the upload throws.
                img.close();
            }
        }

        /** Nada a carregar: a imagem chega pronta. */
        @Override
        public void m_6704_(ResourceManager rm) {
        }
    }
}

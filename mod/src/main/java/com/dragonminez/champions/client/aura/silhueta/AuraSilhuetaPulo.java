/*
 * Registers an alternate build of the divine silhouette shader once the main one has been
 * registered. A wrapping ResourceProvider serves the alias files from the main shader's own files:
 * the JSON is rewritten to name the alias, and the fragment source gets the AO1_SEM_PULO define
 * just after its #version line. The config's pulo flag, whether the main build failed and the AB
 * system property together decide the outcome. The alias either replaces the main shader through
 * the caller's consumer, goes into semPulo for comparison, or is not built at all.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class AuraSilhuetaPulo {
    private AuraSilhuetaPulo() {
    }

    static final String NOME = "aura_silhueta_divina";
    static final String ALIAS = NOME + "_sempulo";
    static final String DEFINE = "#define AO1_SEM_PULO\n";

    static final boolean AB = Boolean.getBoolean("dragonminez.champions.auraOtim.ab");

    public static volatile ShaderInstance semPulo;

    /**
     * Reloads the config first so pulo reflects the current file. If the jump variant is on,
     * compiled, and there is no A/B test, nothing more is built. In every other case the alias is
     * compiled.
     */
    static void depoisDaDivina(RegisterShadersEvent event, boolean falhou, Consumer<ShaderInstance> consumidor) {
        AuraSilhuetaQuadro.recarregarConfig();
        boolean pulo = AuraSilhuetaQuadro.pulo();
        // semPulo is cleared on each reload, so a shader from an earlier A/B run is not left
        // behind when the new pass skips or fails.
        semPulo = null;
        AuraSilhuetaMedida.aoRecarregar();
        if (pulo && !falhou && !AB) {
            return;
        }
        if (falhou && pulo) {
            LogUtil.warn(Env.CLIENT,
                    "Aura de silhueta: a composição divina com o pulo não compilou neste driver; vale a de antes (sem o pulo).");
        }
        // The alias goes into semPulo only for an A/B run where the main build succeeded with the
        // jump. Otherwise it goes to the caller's consumer and takes the main shader's place.
        Consumer<ShaderInstance> destino = AB && pulo && !falhou ? pulo_ -> semPulo = pulo_ : consumidor;
        try {
            event.registerShader(new ShaderInstance(
                            provedor(event.getResourceProvider()),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", ALIAS),
                            DefaultVertexFormat.f_85817_),
                    destino);
        } catch (Exception | LinkageError erro) {
            LogUtil.error(Env.CLIENT,
                    "Aura de silhueta: a composição divina sem o pulo não carregou: {}", erro.toString());
        }
    }

    static ResourceProvider provedor(ResourceProvider padrao) {
        // Only the alias .json and .fsh in the dragonminez namespace are rewritten. Every other
        // location, the alias .vsh included, goes to the default provider unchanged.
        return local -> {
            if (!"dragonminez".equals(local.m_135827_())) {
                return padrao.m_213713_(local);
            }
            String nome = local.m_135815_();
            if (nome.equals("shaders/core/" + ALIAS + ".json")) {
                return trocado(padrao, "shaders/core/" + NOME + ".json", AuraSilhuetaPulo::jsonDoAlias);
            }
            if (nome.equals("shaders/core/" + ALIAS + ".fsh")) {
                return trocado(padrao, "shaders/core/" + NOME + ".fsh", AuraSilhuetaPulo::semPuloTexto);
            }
            return padrao.m_213713_(local);
        };
    }

    /**
     * Replaces every quoted occurrence of the main program name, not just the first. A JSON
     * without it throws, and trocado turns that into an IOException while the shader loads.
     */
    static String jsonDoAlias(String json) {
        String de = '"' + "dragonminez:" + NOME + '"';
        if (!json.contains(de)) {
            throw new IllegalStateException("o JSON do divino não aponta para " + de);
        }
        return json.replace(de, '"' + "dragonminez:" + ALIAS + '"');
    }

    /**
     * For example, "#version 150\nvoid main()…" becomes "#version 150\n#define AO1_SEM_PULO\nvoid
     * main()…". The define has to come after #version, which GLSL requires to be first. A source
     * without a newline is rejected.
     */
    static String semPuloTexto(String fonte) {
        int quebra = fonte.indexOf('\n');
        if (quebra < 0 || !fonte.startsWith("#version")) {
            throw new IllegalStateException("o programa divino não começa pelo #version");
        }
        return fonte.substring(0, quebra + 1) + DEFINE + fonte.substring(quebra + 1);
    }

    /**
     * A missing base file is returned as an empty Optional, so the alias looks just as absent.
     * Reading is deferred to the Resource's stream supplier and keeps the original pack source.
     */
    private static Optional<Resource> trocado(ResourceProvider padrao, String caminho,
                                              UnaryOperator<String> troca) {
        Optional<Resource> recurso = padrao.m_213713_(
                ResourceLocation.fromNamespaceAndPath("dragonminez", caminho));
        if (recurso.isEmpty()) {
            return recurso;
        }
        Resource original = recurso.get();
        return Optional.of(new Resource(original.m_247173_(), () -> {
            String fonte;
            try (InputStream fluxo = original.m_215507_()) {
                fonte = new String(fluxo.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                return new ByteArrayInputStream(troca.apply(fonte).getBytes(StandardCharsets.UTF_8));
            } catch (IllegalStateException erro) {
                throw new IOException(erro.getMessage(), erro);
            }
        }));
    }
}

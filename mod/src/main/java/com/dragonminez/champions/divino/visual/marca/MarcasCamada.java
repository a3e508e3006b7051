package com.dragonminez.champions.divino.visual.marca;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.cliente.VisualJogador;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.logica.MarcaDef;
import com.dragonminez.champions.divino.visual.logica.SinalOrcamento;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.multidao.client.MultidaoLod;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * As marcas intrínsecas das raças divinas.
 *
 * <p>Cada combinação de estados é UMA textura 64x64 gerada na primeira vez que aparece e cacheada.
 * Raças com corpo HD delegam o pedido à {@link CorpoHdCamada}.
 */
public final class MarcasCamada {

    private MarcasCamada() {}

    /**
     * Each variant registers up to two textures, body and face, and this caps how many are live at
     * once.
     */
    public static final int TEXTURAS_MAX = 128;

    /**
     * O pedido com alfa cheio é um objeto compartilhado por variante.
     *
     * @param corpo   a marca do corpo (null = sem marca acesa no corpo)
     * @param rosto   a textura da marca do rosto (null = sem a do rosto)
     * @param alfa    a opacidade pedida
     */
    public record Pedido(@Nullable RenderType corpo, @Nullable ResourceLocation rosto, float alfa) {}

    private static final float[] BRANCO = {1.0F, 1.0F, 1.0F};

    /** Uma combinação de estados materializada: textura(s) + RenderType + pedido cheio. */
    private static final class Variante {
        RenderType corpo;
        ResourceLocation rosto;
        Pedido cheio;
    }

    private static final class Dados {
        MarcaDef def = MarcaDef.VAZIA;
        Variante[] variantes = new Variante[0];
        int[] tmp = new int[0];
    }

    private static final Dados[] RACAS = new Dados[RacaDivina.values().length];
    private static final SinalOrcamento ORCAMENTO = new SinalOrcamento();
    private static int versaoVista = -1;
    private static int texturas;
    /**
     * Never reset, so only the first failure in a session is logged.
     */
    private static boolean avisou;

    /**
     * Returns the shared array itself, not a copy, so callers must not write into it.
     */
    public static float[] branco() {
        return BRANCO;
    }

    /**
     * O pedido da variante atual, ou {@code null} quando não há nada a desenhar.
     *
     * @param alfa a opacidade pedida
     */
    @Nullable
    public static Pedido pedir(@Nullable AbstractClientPlayer jogador, float alfa) {
        if (!VisualDivino.ligado(VisualConfig.Parte.MARCAS) || jogador == null) return null;
        try {
            RacaDivina raca = VisualJogador.racaDe(jogador, VisualConfig.Parte.MARCAS);
            // The !(alfa > 0.02F) form also rejects NaN.
            if (raca == null || jogador.m_5833_() || jogador.m_20145_() || !(alfa > 0.02F)) return null;
            //As marcas só aparecem no nível COMPLETO.
            if (MultidaoLod.atual() != MultidaoLod.Nivel.COMPLETO) return null;
            //Nada na passada de sombra.
            if (IrisCompat.isRenderingShadowPass()) return null;

            CorpoHdCamada.Raca camadaHd = VisualDivino.gancho("formasHd", raca) ? CorpoHdCamada.raca(raca) : null;
            if (camadaHd != null && !camadaHd.desenha()) return null;

            Dados dados = dados(raca);
            if (camadaHd == null && !dados.def.temMarcas()) return null;

            VisualConfig cfg = VisualDivino.config();
            Minecraft m = Minecraft.m_91087_();
            //O orçamento é consultado antes de qualquer trabalho caro.
            if (!ORCAMENTO.pedir(jogador.m_19879_(), VisualJogador.agora(), cfg.marcasMax,
                    VisualJogador.distancia2(jogador), cfg.marcasDistancia, jogador == m.f_91074_)) return null;

            // The HD path skips composing textures and the variant cache entirely.
            if (camadaHd != null) {
                return CorpoHdCamada.pedir(jogador, camadaHd, alfa, VisualJogador.agora());
            }

            PacoteVisivel estado = VisualJogador.estado(jogador.m_19879_());
            int[] vetor = dados.def.estados.deCrus(estado != null ? estado.valores() : null, dados.tmp);
            long chave = dados.def.estados.chave(vetor);
            // A negative key, or one beyond the slots sized from the definition, draws nothing.
            if (chave < 0 || chave >= dados.variantes.length) return null;
            Variante variante = dados.variantes[(int) chave];
            if (variante == null) {
                //Teto de texturas vivas: ao lotar, libera tudo e recomeça.
                if (texturas + 2 > TEXTURAS_MAX) {
                    soltar();
                    // soltar nulls every RACAS entry, so the old Dados is detached and must be
                    // read again. The slot count may change, so the key is checked again.
                    dados = dados(raca);
                    if (chave >= dados.variantes.length) return null;
                }
                // The variant is stored even when it draws nothing, so an empty combination is not
                // composed again on every frame.
                dados.variantes[(int) chave] = variante = compor(raca, dados.def, vetor, chave);
            }
            if (variante.cheio == null) return null;
            // A full-alpha request reuses the shared object. Any other alpha allocates a new
            // Pedido on each call.
            return alfa >= 0.999F ? variante.cheio : new Pedido(variante.corpo, variante.rosto, alfa);
        } catch (RuntimeException | LinkageError e) {
            // Only logging is limited to once. Every later call still tries again and returns null
            // on failure.
            falhou(e);
            return null;
        }
    }

    private static Dados dados(RacaDivina raca) {
        int versao = VisualRecursos.versao();
        // A new resources version releases every texture before any Dados is read.
        if (versao != versaoVista) {
            soltar();
            versaoVista = versao;
        }
        Dados dados = RACAS[raca.ordinal()];
        if (dados == null) {
            dados = new Dados();
            MarcaDef def = MarcaDef.ler(VisualRecursos.secao(raca.id, "marcas"));
            if (def.temMarcas() && def.validar(raca.id).isEmpty()) {
                dados.def = def;
                // At least one slot, so an index-0 key stays in range.
                dados.variantes = new Variante[(int) Math.max(1, def.estados.variantes())];
                dados.tmp = new int[def.estados.defs().size()];
            } else if (def.temMarcas()) {
                LogUtil.error(Env.CLIENT, "Visual divino: marcas de {} inválidas "
                        + "(ficam desligadas): {}", raca.id, def.validar(raca.id));
            }//sem marcas não é aviso
            // Stored even when invalid or empty, so an invalid definition is logged once per
            // resources version, not on every frame.
            RACAS[raca.ordinal()] = dados;
        }
        return dados;
    }

    /** Compõe a variante do estado: gera as texturas de corpo e rosto e o pedido cheio. */
    private static Variante compor(RacaDivina raca, MarcaDef def, int[] vetor, long chave) {
        Variante variante = new Variante();
        int[] corpo = def.corpo(vetor);
        int[] rosto = def.rosto(vetor);
        // The body texture is created only when some pixel is lit. The face texture is created
        // whenever one is returned.
        if (MarcaDef.acesos(corpo) > 0) {
            variante.corpo = MarcaRenderTypes.marca(registrar(
                    "divino_marca/" + raca.id + "_" + chave + "_corpo", corpo));
        }
        if (rosto != null) {
            variante.rosto = registrar("divino_marca/" + raca.id + "_" + chave + "_rosto", rosto);
        }
        if (variante.corpo != null || variante.rosto != null) {
            variante.cheio = new Pedido(variante.corpo, variante.rosto, 1.0f);
        }
        return variante;
    }

    /** Registra uma textura dinâmica 64x64, convertendo ARGB para o ABGR do {@link NativeImage}. */
    private static ResourceLocation registrar(String caminho, int[] argb) {
        // argb must hold at least 64 * 64 = 4096 entries, row by row.
        NativeImage imagem = new NativeImage(64, 64, true);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int p = argb[y * 64 + x];
                // Swaps red and blue and keeps alpha and green. For example, 0xFF112233 becomes
                // 0xFF332211.
                imagem.m_84988_(x, y, (p & 0xFF000000) | ((p & 0xFF) << 16)
                        | (p & 0xFF00) | ((p >> 16) & 0xFF));
            }
        }
        ResourceLocation recurso = ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
        Minecraft.m_91087_().m_91097_().m_118495_(recurso, new DynamicTexture(imagem));
        // Counts registrations, not distinct paths. soltar resets it to zero.
        texturas++;
        return recurso;
    }

    /** Libera todas as texturas registradas e esquece os dados das raças. */
    private static void soltar() {
        TextureManager gerenciador = Minecraft.m_91087_().m_91097_();
        for (int i = 0; i < RACAS.length; i++) {
            Dados dados = RACAS[i];
            if (dados == null) continue;
            for (Variante variante : dados.variantes) {
                if (variante == null) continue;
                try {
                    if (variante.corpo != null) {
                        // Variante keeps only the body RenderType, so the path is rebuilt from the
                        // slot index. It must match the path built in compor.
                        gerenciador.m_118513_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                                "divino_marca/" + RacaDivina.values()[i].id + "_" + indice(dados, variante) + "_corpo"));
                    }
                    if (variante.rosto != null) gerenciador.m_118513_(variante.rosto);
                } catch (RuntimeException ignored) {
                    //falha ao liberar é ignorada
                }
            }
            RACAS[i] = null;
        }
        texturas = 0;
    }

    /**
     * Matches by identity with a linear scan, so soltar is quadratic in the variants of a race.
     */
    private static int indice(Dados dados, Variante variante) {
        for (int i = 0; i < dados.variantes.length; i++) if (dados.variantes[i] == variante) return i;
        return 0;
    }

    private static void falhou(Throwable t) {
        if (avisou) return;
        avisou = true;
        LogUtil.error(Env.CLIENT, "Visual divino: as marcas falharam "
                + "(o corpo fica sem elas): {}", t.toString());
    }

    /** Resumo do estado para diagnóstico. */
    public static String resumo() {
        return "marcas: " + texturas + " texturas, " + ORCAMENTO.ocupadas() + " vagas; "
                + CorpoHdCamada.resumo();
    }
}

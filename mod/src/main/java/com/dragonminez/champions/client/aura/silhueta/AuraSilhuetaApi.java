package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.client.render.util.ModRenderTypes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Ganchos da silhueta de aura para código externo. */
public final class AuraSilhuetaApi {

    private AuraSilhuetaApi() {}

    /** Pedido forçado com prazo em game time. */
    private record Forcado(AuraSilhuetaPedido pedido, long ate) {}

    /**
     * Keyed by entity id. Entries stay until soltar, limpar, or a read through ativo after expiry.
     */
    private static final Map<Integer, Forcado> FORCADOS = new ConcurrentHashMap<>();

    /**
     * Força o pedido de aura da entidade. Fica ativo até {@link #soltar(int)} ou até expirar após
     * {@link AuraSilhuetaPedido#duracaoTicks} ticks; null solta.
     */
    public static void forcar(int entityId, AuraSilhuetaPedido pedido) {
        if (pedido == null) {
            soltar(entityId);
            return;
        }
        long agora = agora();
        // duração negativa: sem prazo, até soltar
        long ate = pedido.duracaoTicks < 0 ? Long.MAX_VALUE : agora + Math.max(1, pedido.duracaoTicks);
        FORCADOS.put(entityId, new Forcado(pedido, ate));
    }

    public static void forcar(Entity alvo, AuraSilhuetaPedido pedido) {
        if (alvo != null) forcar(alvo.m_19879_(), pedido);
    }

    /** Define a aura pela paleta, sem montar o {@link AuraSilhuetaPedido}; intensidade quase zero solta. */
    public static void definir(int entityId, String paleta, float intensidade, float brilhoCorpo) {
        // Intensity at or below 0.001 releases the request instead of forcing a near-invisible
        // aura.
        if (intensidade <= 0.001F) { soltar(entityId); return; }
        Forcado atual = FORCADOS.get(entityId);
        // A matching palette keeps the current request's other settings. A different palette
        // starts fresh from AuraSilhuetaPedido.de.
        AuraSilhuetaPedido base = atual != null && atual.pedido.paleta.equals(paleta)
            ? atual.pedido : AuraSilhuetaPedido.de(paleta);
        // Dura 3 ticks: para manter, chamar de novo.
        forcar(entityId, base.comIntensidade(intensidade).comBrilhoCorpo(brilhoCorpo).comDuracao(3));
    }

    /** Igual a {@link #definir(int, String, float, float)}, aplicando também o formato. */
    public static void definir(int entityId, String paleta, float intensidade, float brilhoCorpo,
                               @Nullable String escopo) {
        definir(entityId, paleta, intensidade, brilhoCorpo);
        // Reads back the request just set. When low intensity released it, escopo is ignored.
        AuraSilhuetaPedido p = ativo(entityId);
        if (p != null && escopo != null) forcar(entityId, p.comFormato(escopo));
    }

    /** Igual a {@link #definir(int, String, float, float)}, sem brilho do corpo. */
    public static void definir(int entityId, String paleta, float intensidade) {
        definir(entityId, paleta, intensidade, 0.0F);
    }

    /** Retira o pedido forçado da entidade. */
    public static void soltar(int entityId) {
        FORCADOS.remove(entityId);
    }

    /** Pedido de aura vindo do servidor; null solta. */
    public static void doServidor(int entityId, @Nullable AuraSilhuetaPedido pedido) {
        if (pedido == null) soltar(entityId);
        else forcar(entityId, pedido);
    }

    /** Pedido forçado corrente, ou {@code null} se não há ou expirou. */
    @Nullable
    public static AuraSilhuetaPedido ativo(int entityId) {
        Forcado f = FORCADOS.get(entityId);
        if (f == null) return null;
        if (agora() > f.ate) {
            // The two-argument remove drops only this exact entry, so a request forced in the
            // meantime survives.
            FORCADOS.remove(entityId, f); // expirou
            return null;
        }
        return f.pedido;
    }

    /** Há pedido forçado vigente para a entidade. */
    public static boolean temPedido(int entityId) {
        return ativo(entityId) != null;
    }

    /** Ids das entidades com pedido forçado guardado (pode incluir expirados). */
    public static Set<Integer> forcados() {
        // Read-only view over the live key set, so it reflects later puts and removals.
        return Collections.unmodifiableSet(FORCADOS.keySet());
    }

    /** Remove todos os pedidos forçados. */
    public static void limpar() {
        FORCADOS.clear();
    }

    /** Roda o desenho com a captura da silhueta suspensa. */
    public static void foraDaCaptura(Runnable renderizacao) {
        if (renderizacao == null) return;
        AuraSilhuetaCaptura.suspender();
        // finally keeps suspend and resume paired even when the render throws.
        try { renderizacao.run(); } finally { AuraSilhuetaCaptura.retomar(); }
    }

    /** Suspende a captura da silhueta. Pareie com {@link #retomarCaptura}. */
    public static void suspenderCaptura() {
        AuraSilhuetaCaptura.suspender();
    }

    public static void retomarCaptura() {
        AuraSilhuetaCaptura.retomar();
    }

    /** Se a captura está suspensa. */
    public static boolean capturaSuspensa() {
        return AuraSilhuetaCaptura.suspensa();
    }

    /** Exclui da captura os {@code RenderType} aceitos pelo filtro. */
    public static void excluirDaCaptura(Predicate<RenderType> dominio) {
        AuraSilhuetaCaptura.excluir(dominio);
    }

    /** Exclui da captura os {@code RenderType} cuja textura tem o namespace e começa pelo prefixo de caminho. */
    public static void excluirTexturasDaCaptura(String namespace, String prefixoCaminho) {
        if (namespace == null || prefixoCaminho == null) return;
        String ns = namespace.trim();
        String pre = prefixoCaminho.trim();
        // Trimmed once, outside the filter. Render types without a source texture are never
        // excluded.
        AuraSilhuetaCaptura.excluir(tipo -> {
            ResourceLocation textura = ModRenderTypes.sourceTexture(tipo);
            return textura != null && textura.m_135827_().equals(ns) && textura.m_135815_().startsWith(pre);
        });
    }

    /** Limites do quadro: quantos alvos e até que distância. */
    public static void definirLimites(int maxAlvos, float distanciaMaxima) {
        AuraSilhuetaQuadro.definirLimites(maxAlvos, distanciaMaxima);
    }

    /** Game time do mundo do cliente; 0 sem mundo. */
    private static long agora() {
        Minecraft mc = Minecraft.m_91087_();
        // Game time is 0 with no world, so deadlines set then start counting from 0.
        return mc != null && mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    }
}

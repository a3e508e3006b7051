package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.client.render.util.ModRenderTypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class AuraSilhuetaApi {

    private AuraSilhuetaApi() { }

    /**
     * Holds a request together with the last game tick on which it still counts. ativo() drops the
     * request once the clock passes that tick.
     */
    private record Forcado(AuraSilhuetaPedido pedido, long ate) {}

    /** Pedidos forçados por entidade ({@code entityId} → pedido), com validade pelo relógio do jogo. */
    private static final Map<Integer, Forcado> FORCADOS = new ConcurrentHashMap<>();

    /* ===== Controle por entidade ===== */

    /**
     * Força o pedido desta entidade. {@code null} solta a entidade.
     *
     * <p>A validade é contada no relógio do jogo do cliente: o pedido vale até
     * {@code agora + max(1, duracaoTicks)}. Com {@code duracaoTicks < 0} não expira — quem solta é
     * {@link #soltar(int)}. Qualquer entidade serve.
     */
    public static void forcar(int entityId, AuraSilhuetaPedido pedido) {
        if (pedido == null) {
            soltar(entityId);
            return;
        }
        long agora = agora();
        // For example, at tick 100 a duration of 0 or 1 stays valid through tick 101, and a
        // duration of 5 stays valid through tick 105. A negative duration stores Long.MAX_VALUE,
        // so the expiry check never fires.
        long ate = pedido.duracaoTicks < 0 ? Long.MAX_VALUE
                : agora + Math.max(1, pedido.duracaoTicks);
        // This replaces any earlier request for the same id, so the latest call wins.
        FORCADOS.put(entityId, new Forcado(pedido, ate));
    }

    /** Conveniência: mesma coisa endereçada pela entidade. Ignora {@code null}. */
    public static void forcar(Entity entidade, AuraSilhuetaPedido pedido) {
        if (entidade != null) forcar(entidade.m_19879_(), pedido);
    }

    /**
     * Atalho: aplica a paleta com a intensidade e o brilho no corpo dados. Reaproveita o pedido atual
     * da entidade se a paleta for a mesma; senão parte de {@link AuraSilhuetaPedido#de(String)}.
     * {@code intensidade <= 0.001} já solta.
     *
     * @param entidade     entidade afetada
     * @param paleta       id da paleta
     * @param intensidade  força da silhueta
     * @param brilhoCorpo  brilho aplicado sobre o próprio corpo
     */
    public static void definir(int entidade, String paleta, float intensidade, float brilhoCorpo) {
        // Zero, negative values and anything up to 0.001 release the entity instead of storing a
        // request.
        if (intensidade <= 0.001f) {
            soltar(entidade);
            return;
        }
        Forcado atual = FORCADOS.get(entidade);
        // Reusing the stored request when the palette matches keeps a format set earlier by the
        // five-argument overload across renewals.
        AuraSilhuetaPedido base = (atual != null && atual.pedido.paleta.equals(paleta))
                ? atual.pedido : AuraSilhuetaPedido.de(paleta);
        // validade curta: expira sozinho se não for renovado a cada chamada
        forcar(entidade, base.comIntensidade(intensidade).comBrilhoCorpo(brilhoCorpo).comDuracao(3));
    }

    /** Como {@link #definir(int, String, float, float)}, trocando também o formato (ou {@code null} = manter). */
    public static void definir(int entidade, String paleta, float intensidade, float brilhoCorpo,
                               @Nullable String formato) {
        definir(entidade, paleta, intensidade, brilhoCorpo);
        // This reads back what the call above stored. It is null when the intensity released the
        // entity, so passing a format never revives a released entity.
        AuraSilhuetaPedido ativo = ativo(entidade);
        if (ativo != null && formato != null) forcar(entidade, ativo.comFormato(formato));
    }

    /** Atalho sem brilho extra. */
    public static void definir(int entidade, String paleta, float intensidade) {
        definir(entidade, paleta, intensidade, 0f);
    }

    /** Solta a entidade, removendo o pedido forçado. */
    public static void soltar(int entityId) {
        FORCADOS.remove(entityId);
    }

    /** Aplica um pedido vindo do servidor pra uma entidade qualquer. {@code null} = soltar. */
    public static void doServidor(int entityId, @Nullable AuraSilhuetaPedido pedido) {
        if (pedido == null) soltar(entityId); else forcar(entityId, pedido);
    }

    /** O pedido válido desta entidade agora, senão {@code null}. */
    @Nullable
    public static AuraSilhuetaPedido ativo(int entityId) {
        Forcado f = FORCADOS.get(entityId);
        if (f == null) return null;
        // The comparison is strict, so a request is still active on the tick equal to its expiry.
        if (agora() > f.ate) {
            // The two-argument remove drops only this exact entry. A request stored by another
            // thread between the get and the remove survives.
            FORCADOS.remove(entityId, f); // vencido
            return null;
        }
        return f.pedido;
    }

    /** {@code true} se essa entidade tem um pedido válido agora. */
    public static boolean temPedido(int entityId) {
        return ativo(entityId) != null;
    }

    /** Zera todos os pedidos. */
    public static void limpar() {
        FORCADOS.clear();
    }

    /* ===== Compatibilidade com outros mods ===== */

    /**
     * Roda um desenho com a captura da silhueta suspensa, para que ele não entre na máscara.
     * A suspensão é desfeita ao final, mesmo com exceção. {@code null} não faz nada.
     */
    public static void foraDaCaptura(Runnable desenho) {
        if (desenho == null) return;
        // Suspension is a depth counter, so this nests with suspenderCaptura calls made inside the
        // drawing.
        AuraSilhuetaCaptura.suspender();
        try {
            desenho.run();
        } finally {
            AuraSilhuetaCaptura.retomar();
        }
    }

    /** Suspende a captura (pareado com {@link #retomarCaptura()}). */
    public static void suspenderCaptura() {
        // Each call needs one matching retomarCaptura. The depth is forced back to zero only at
        // the start of each frame.
        AuraSilhuetaCaptura.suspender();
    }

    /** Fecha um {@link #suspenderCaptura()}. */
    public static void retomarCaptura() {
        AuraSilhuetaCaptura.retomar();
    }

    /** {@code true} enquanto a captura está suspensa. */
    public static boolean capturaSuspensa() {
        return AuraSilhuetaCaptura.suspensa();
    }

    /** Tira da captura todo tipo de render aceito pelo filtro. */
    public static void excluirDaCaptura(Predicate<RenderType> filtro) {
        AuraSilhuetaCaptura.excluir(filtro);
    }

    /** Tira da captura os tipos cuja textura está no namespace dado e começa com o prefixo de caminho. */
    public static void excluirTexturasDaCaptura(String namespace, String prefixoCaminho) {
        // A null namespace or prefix registers nothing. The trimmed values are fixed when the
        // filter is created.
        if (namespace != null && prefixoCaminho != null) {
            String ns = namespace.trim();
            String pre = prefixoCaminho.trim();
            AuraSilhuetaCaptura.excluir(tipo -> {
                ResourceLocation t = ModRenderTypes.sourceTexture(tipo);
                // Types without a source texture never match this filter.
                return t != null && t.m_135827_().equals(ns) && t.m_135815_().startsWith(pre);
            });
            return;
        }
    }

    /* ===== Limites ===== */

    /**
     * Define quantos jogadores podem ser capturados por quadro e a distância máxima da captura.
     *
     * @param maxJogadores    máximo de jogadores por quadro
     * @param distanciaMaxima distância máxima
     */
    public static void definirLimites(int maxJogadores, float distanciaMaxima) {
        AuraSilhuetaQuadro.definirLimites(maxJogadores, distanciaMaxima);
    }

    /** Tempo de jogo do mundo do cliente; 0 sem mundo. */
    private static long agora() {
        Minecraft m = Minecraft.m_91087_();
        // Without a client world the clock reads 0, so requests stored then are timed from tick 0.
        return m != null && m.f_91073_ != null ? m.f_91073_.m_46467_() : 0L;
    }
}

/*
 * Limits, per rendered frame, which players get the silhouette aura, and tracks which of them
 * replace the classic aura. Limits come lazily from a JSON config or from definirLimites. A frame
 * starts with novo, and the first podeCapturar call makes planejar pick up to maxJogadores nearby
 * players. decidir then turns the ready captures into the drawn and substituted lists; it becomes
 * final once entities are ready or marcarDesenhado runs. fecharDecisao compares the substituted
 * players with the previous frame's, so recomecarClassica can restart the classic aura for those
 * that just dropped out. All per-frame state is static and shared, and limpar resets it.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.util.ShaderPackEffectPass;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

public final class AuraSilhuetaQuadro {

    /**
     * Default number of players per frame, also written into a newly created config file.
     */
    public static final int PADRAO_MAX = 3;

    public static final float PADRAO_DISTANCIA = 40f;

    /**
     * Added to the distance limit for players drawn the previous frame; with the default 40 the
     * cutoff becomes 44 blocks.
     */
    static final float FOLGA_DISTANCIA = 4f;

    /**
     * Multiplies the squared-distance key of previously drawn players, so a newcomer must be
     * clearly closer to displace one: a player kept from before at 10 blocks keys 64, which beats
     * a newcomer at 9 blocks keying 81.
     */
    static final float FOLGA_ORDEM = 0.64f;

    /**
     * Key multiplier for players with a pending AuraSilhuetaApi request: a requested player at 10
     * blocks keys 25, ahead of any unrequested newcomer farther than 5 blocks.
     */
    static final double PRIORIDADE_PEDIDO = 0.25;

    private AuraSilhuetaQuadro() {}

    /**
     * Current limits; readers go through maxJogadores() and distanciaMaxima(), which load the
     * config file on first use.
     */
    private static volatile int maxJogadores = PADRAO_MAX;
    private static volatile float distanciaMaxima = PADRAO_DISTANCIA;
    private static volatile boolean configLida;

    public static int maxJogadores() {
        lerConfig();
        return maxJogadores;
    }

    public static float distanciaMaxima() {
        lerConfig();
        return distanciaMaxima;
    }

    /**
     * Sets the limits directly and marks the config as read, so the lazy file read will not
     * override them until recarregarConfig. Uses the same clamps as the file: max to 0..8, and
     * distance to 4..256, with a non-finite distance falling back to 40; for example 300 becomes
     * 256.
     */
    public static void definirLimites(int max, float distancia) {
        configLida = true;
        maxJogadores = Math.max(0, Math.min(MAX, max));
        distanciaMaxima = Float.isFinite(distancia)
                ? Math.max(4f, Math.min(256f, distancia)) : PADRAO_DISTANCIA;
    }

    /**
     * Called by the resource reload listener in AuraSilhuetaShaders; it also discards any values
     * set by definirLimites.
     */
    static void recarregarConfig() {
        configLida = false;
        lerConfig();
    }

    private static void lerConfig() {
        if (configLida) return;
        // Marked as read before the attempt, so a bad file is tried once per reload rather than on
        // every call.
        configLida = true;
        int max = PADRAO_MAX;
        float dist = PADRAO_DISTANCIA;
        try {
            Path arquivo = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("aura_silhueta.json");
            if (Files.exists(arquivo)) {
                JsonObject o = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                if (o.has("maxJogadores")) max = o.get("maxJogadores").getAsInt();
                if (o.has("distanciaMaxima")) dist = o.get("distanciaMaxima").getAsFloat();
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("_comentario", "Aura de silhueta (Instinto Superior e auras divinas):"
                        + " maxJogadores = quantos jogadores, os mais perto, a desenham por quadro"
                        + " (0 a 8; 0 = sempre a aura do DMZ); distanciaMaxima ="
                        + " até quantos blocos da câmera. Quem fica de fora usa a aura do DMZ."
                        + " F3+T relê.");
                o.addProperty("maxJogadores", PADRAO_MAX);
                o.addProperty("distanciaMaxima", PADRAO_DISTANCIA);
                Files.createDirectories(arquivo.getParent());
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                Files.writeString(arquivo, gson.toJson(o), StandardCharsets.UTF_8);
            }
        } catch (Exception erro) {
            LogUtil.warn(Env.CLIENT, "Aura de silhueta: config/dragonminez/aura_silhueta.json ilegível,"
                    + " os padrões valem: {}", erro.toString());
            max = PADRAO_MAX;
            dist = PADRAO_DISTANCIA;
        }
        maxJogadores = Math.max(0, Math.min(MAX, max));
        distanciaMaxima = Float.isFinite(dist) ? Math.max(4f, Math.min(256f, dist)) : PADRAO_DISTANCIA;
    }

    /**
     * Hard cap on drawn players; it sizes every per-frame id array.
     */
    private static final int MAX = 8;

    /**
     * Per-frame phase flags, all cleared by novo: planejado after candidates are chosen, decidido
     * once the lists are final, and desenhado after marcarDesenhado. entidadesProntas lets decidir
     * finalize.
     */
    private static boolean planejado;
    private static boolean decidido;
    private static boolean desenhado;
    private static boolean entidadesProntas;

    /**
     * Entity ids chosen by planejar this frame; only these may be captured.
     */
    private static final int[] PERMITIDOS = new int[MAX];

    /**
     * Ids actually drawn this frame; novo copies them to ANTERIORES for the next frame's distance
     * slack and key bonus.
     */
    private static final int[] DESENHADOS = new int[MAX];

    private static final int[] ANTERIORES = new int[MAX];

    /**
     * Drawn ids whose state replaces the classic aura, for this frame and the last; the ids that
     * left between the two fill RECOMECAR.
     */
    private static final int[] SUBSTITUIDOS = new int[MAX];
    private static final int[] SUBSTITUIDOS_ANTES = new int[MAX];
    private static int nPermitidos;
    private static int nDesenhados;
    private static int nAnteriores;
    private static int nSubstituidos;
    private static int nSubstituidosAntes;

    /**
     * Maps an entity id to the game time at which it stopped being substituted.
     */
    private static final Map<Integer, Long> RECOMECAR = new HashMap<>();

    /**
     * Scratch buffers for planejar, grown to twice the player count when too small and never
     * shrunk.
     */
    private static double[] chaves = new double[16];
    private static int[] candidatos = new int[16];

    /**
     * Starts a new frame. A frame that never reached a decision is closed with no substituted
     * players, so every player substituted before gets a restart entry.
     */
    static void novo() {
        if (!decidido) {
            fecharDecisao(0);
        }
        System.arraycopy(DESENHADOS, 0, ANTERIORES, 0, nDesenhados);
        nAnteriores = nDesenhados;
        nDesenhados = 0;
        nPermitidos = 0;
        entidadesProntas = false;
        desenhado = false;
        decidido = false;
        planejado = false;
    }

    static void entidadesProntas() {
        entidadesProntas = true;
    }

    /**
     * Called after the silhouette pass. It forces a final decision if none was made; from then on
     * desenhaAgora refuses, and substitui only answers during late shader-pack effects.
     */
    static void marcarDesenhado() {
        entidadesProntas = true;
        if (!decidido) decidir();
        desenhado = true;
    }

    /**
     * Plans lazily on the frame's first query, using that call's partial tick.
     */
    static boolean podeCapturar(AbstractClientPlayer jogador, float partial) {
        if (desenhado || jogador == null) return false;
        if (!planejado) planejar(partial);
        return contem(PERMITIDOS, nPermitidos, jogador.m_19879_());
    }

    private static void planejar(float partial) {
        planejado = true;
        nPermitidos = 0;
        int max = maxJogadores();
        Minecraft mc = Minecraft.m_91087_();
        // With no budget, no world or the aura unavailable, the permitted list stays empty, so
        // nobody captures.
        if (max <= 0 || mc == null || mc.f_91073_ == null || !AuraSilhueta.disponivel()) return;
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        float limite = distanciaMaxima();
        List<AbstractClientPlayer> jogadores = mc.f_91073_.m_6907_();
        if (chaves.length < jogadores.size()) {
            chaves = new double[jogadores.size() * 2];
            candidatos = new int[jogadores.size() * 2];
        }
        int n = 0;
        for (AbstractClientPlayer p : jogadores) {
            if (p == null || p.m_5833_() || p.m_20145_()) continue;

            if (AuraSilhueta.primeiraPessoaLocal(p)) continue;

            int id = p.m_19879_();
            boolean antes = contem(ANTERIORES, nAnteriores, id);
            // Quem já desenhava no quadro anterior ganha folga, para não piscar na borda
            double lim = limite + (antes ? FOLGA_DISTANCIA : 0f);
            double d2 = p.m_20238_(cam);
            // Compared in squared form, so no square root is needed: with a limit of 44 the cutoff
            // is 1936.
            if (d2 > lim * lim) continue;

            if (!AuraSilhueta.quer(p, partial)) continue;
            // A lower key is better. The key is the squared distance, scaled by FOLGA_ORDEM for
            // previous-frame players and by PRIORIDADE_PEDIDO for requested ones; both can apply,
            // giving a factor of 0.16.
            chaves[n] = (antes ? d2 * FOLGA_ORDEM : d2)
                    * (AuraSilhuetaApi.temPedido(id) ? PRIORIDADE_PEDIDO : 1.0);
            candidatos[n] = id;
            n++;
        }
        // Seleção parcial: só os max candidatos de menor chave
        for (int k = 0; k < Math.min(max, n); k++) {
            int menor = k;
            for (int j = k + 1; j < n; j++) {
                if (chaves[j] < chaves[menor]) menor = j;
            }
            double tc = chaves[k];
            chaves[k] = chaves[menor];
            chaves[menor] = tc;
            int ti = candidatos[k];
            candidatos[k] = candidatos[menor];
            candidatos[menor] = ti;
            PERMITIDOS[nPermitidos++] = candidatos[k];
        }
    }

    /**
     * Builds DESENHADOS and SUBSTITUIDOS from the ready captures. It recomputes on every call
     * until entidadesProntas is set; only then is the result frozen and compared with the previous
     * frame.
     */
    static void decidir() {
        if (decidido) return;
        Minecraft mc = Minecraft.m_91087_();
        int w = mc != null && mc.m_91385_() != null
                ? mc.m_91385_().f_83915_ : 0;
        int h = mc != null && mc.m_91385_() != null
                ? mc.m_91385_().f_83916_ : 0;
        nDesenhados = 0;
        int nSub = 0;
        // Without a framebuffer size, with the renderer broken, or without the core shaders,
        // nothing is drawn this frame.
        if (w > 0 && h > 0 && !AuraSilhuetaRender.quebrado() && AuraSilhuetaShaders.prontos()) {
            for (AuraSilhuetaCaptura.Captura c : AuraSilhuetaCaptura.prontas()) {
                c.desenha = AuraSilhuetaRender.desenhavel(c, w, h);
                // A duplicate of an entity and any capture past the eighth are refused, and their
                // desenha flag is cleared so the renderer skips them.
                if (!c.desenha || contem(DESENHADOS, nDesenhados, c.entidade)
                        || nDesenhados >= MAX) {
                    c.desenha = false;
                    continue;
                }
                DESENHADOS[nDesenhados++] = c.entidade;
                AuraSilhueta.Estado e = c.estado;
                if (e != null && e.substitui && e.alvoAtivo) {
                    SUBSTITUIDOS[nSub++] = c.entidade;
                }
            }
        }

        // Not final yet: the substituted count is exposed, but the previous-frame comparison
        // waits.
        if (!entidadesProntas) {
            nSubstituidos = nSub;
            return;
        }
        decidido = true;
        fecharDecisao(nSub);
    }

    /**
     * Stamps the current game time in RECOMECAR for each id substituted last frame but not now,
     * then makes the current list the previous one. The map is cleared entirely once it passes 64
     * entries, which bounds its size.
     */
    private static void fecharDecisao(int nSub) {
        decidido = true;
        nSubstituidos = nSub;
        long agora = tempoDoJogo();
        for (int i = 0; i < nSubstituidosAntes; i++) {
            int id = SUBSTITUIDOS_ANTES[i];
            if (!contem(SUBSTITUIDOS, nSubstituidos, id)) RECOMECAR.put(id, agora);
        }
        System.arraycopy(SUBSTITUIDOS, 0, SUBSTITUIDOS_ANTES, 0, nSubstituidos);
        nSubstituidosAntes = nSubstituidos;
        if (RECOMECAR.size() > 64) RECOMECAR.clear();
    }

    static boolean substitui(int id) {
        // After the pass, this answers only while late shader-pack effects are rendering, and
        // returns false otherwise.
        if (desenhado && !ShaderPackEffectPass.isRenderingLateEffects()) return false;
        if (!desenhado) decidir();
        return contem(SUBSTITUIDOS, nSubstituidos, id);
    }

    static boolean desenhaAgora(int id) {
        if (desenhado) return false;
        decidir();
        return contem(DESENHADOS, nDesenhados, id);
    }

    /**
     * Consumes the entry, so it returns true once, and only if the player left substitution at
     * most 10 game ticks ago.
     */
    static boolean recomecarClassica(int id) {
        if (!desenhado) decidir();
        Long quando = RECOMECAR.remove(id);
        return quando != null && tempoDoJogo() - quando <= 10;
    }

    /**
     * Zero when there is no world.
     */
    private static long tempoDoJogo() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0;
    }

    private static boolean contem(int[] lista, int n, int id) {
        for (int i = 0; i < n; i++) {
            if (lista[i] == id) return true;
        }
        return false;
    }

    static void limpar() {
        nSubstituidosAntes = 0;
        nSubstituidos = 0;
        nAnteriores = 0;
        nDesenhados = 0;
        nPermitidos = 0;
        entidadesProntas = false;
        desenhado = false;
        decidido = false;
        planejado = false;
        RECOMECAR.clear();
    }
}

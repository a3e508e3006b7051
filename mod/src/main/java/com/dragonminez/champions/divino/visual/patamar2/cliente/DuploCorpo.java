package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.visual.patamar2.logica.CorpoMalha;
import com.dragonminez.champions.divino.visual.patamar2.logica.DuploPose;
import com.dragonminez.champions.divino.visual.patamar2.malha.AntebracoII;
import com.dragonminez.champions.divino.visual.peca.QuadroDoPai;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * O corpo dos duplos: a malha do modelo do jogador na pose de descanso (o esqueleto), refeita de
 * tempos em tempos, e um corpo vivo por duplo, com a pele, o rumo e os olhos.
 *
 * <p>A malha fica no espaço do modelo, em blocos, como o GeckoLib a assa; o desenho gira pelo
 * {@code yaw} do corpo. Roda só na thread do cliente.
 */
public final class DuploCorpo {

    private DuploCorpo() {}

    /** Um esqueleto é refeito no máximo a cada tanto. */
    static final long REFAZ_MS = 2000L;
    /** Esqueletos e corpos não vistos por este tempo são esquecidos. */
    static final long ESQUECE_MS = 5000L;
    /** Corpos guardados além dos pedidos no quadro. */
    static final int FOLGA = 8;
    /** Giro máximo do rumo de um duplo por quadro, em graus. */
    static final float GIRO = 15f;

    /**
     * Olhos no rosto (face norte da cabeça) em uv, no molde de pele 64x64: a face vai de 8 a 16
     * pixels nos dois eixos e os olhos ficam na linha 12.5.
     */
    static final float[] OLHOS_UV = {10.5f / 64f, 12.5f / 64f, 13.5f / 64f, 12.5f / 64f};

    /** Uma camada de material sobre a pele do duplo. */
    public record Material(ResourceLocation textura, int rgb) {}

    /** O modelo do jogador em malha, e o que a pele e o braço leem dele. */
    public static final class Esqueleto {
        final CorpoMalha malha = new CorpoMalha();
        private final CorpoMalha braco = new CorpoMalha();
        private final CorpoMalha antebraco = new CorpoMalha();
        /** Centro x e z do braço direito e a largura e o fundo dele em pixels. */
        private final float[] eixo = {0.375f, 0f, 2f, 2f};
        private boolean temBraco;
        final float[] olho = new float[6];
        boolean temOlhos;
        /** A cabeça tem um rosto chato (um bloco sem espessura). */
        public boolean plano;
        /** O modelo traz peças de raça. */
        public boolean temPecas;
        public final List<Material> materiais = new ArrayList<>();
        ResourceLocation modelo;
        long feito = Long.MIN_VALUE / 4;
        long visto;

        /** O antebraço direito cortado no cotovelo, ou null quando o modelo não tem braço. */
        public CorpoMalha antebraco() {
            return temBraco ? antebraco : null;
        }

        public float[] eixo() {
            return eixo;
        }
    }

    /** Um duplo desenhado: a malha, a pele, o rumo e os olhos. */
    public static final class Vivo {
        public CorpoMalha malha;
        public DuploPele.Pele pele;
        public float yaw;
        public boolean temOlhos;
        public final float[] olho = new float[6];
        int extra;
        double x, z;
        boolean novo = true;
        long visto;

        public float altura() {
            return malha == null ? 1.8f : malha.altura();
        }
    }

    private static final Int2ObjectOpenHashMap<Esqueleto> ESQUELETOS = new Int2ObjectOpenHashMap<>();
    private static final Long2ObjectOpenHashMap<Vivo> VIVOS = new Long2ObjectOpenHashMap<>();

    private static final Matrix4f RASCUNHO = new Matrix4f();
    private static final Vector3f PONTO = new Vector3f();
    private static final float[] P = new float[12];
    private static final float[] UV = new float[8];
    private static final float[] OLHO = new float[3];

    /** Começo de um quadro que pede {@code quantos} corpos: esquece os parados. */
    public static void quadro(int quantos, long agora) {
        VIVOS.values().removeIf(v -> agora - v.visto > ESQUECE_MS);
        if (VIVOS.size() > Math.max(0, quantos) + FOLGA) {
            // Sobrou demais: ficam só os vistos no último segundo.
            VIVOS.values().removeIf(v -> agora - v.visto > 1000L);
        }
        ESQUELETOS.values().removeIf(e -> agora - e.visto > ESQUECE_MS);
    }

    /** Um jogador com duplos visto neste tique: mantém o esqueleto em dia. */
    public static void jogador(AbstractClientPlayer jogador, long agora) {
        esqueleto(jogador, agora);
    }

    /** Esquece todos os corpos, esqueletos e peles. */
    public static void limpar() {
        VIVOS.clear();
        ESQUELETOS.clear();
        DuploPele.limpar();
    }

    /** O lado do braço direito no modelo: o sinal do centro x dele (1 sem esqueleto). */
    public static float lado(AbstractClientPlayer player) {
        Esqueleto e = player == null ? null : ESQUELETOS.get(player.m_19879_());
        if (e == null || !e.temBraco) return 1f;
        return e.eixo[0] < 0f ? -1f : 1f;
    }

    /** O esqueleto do jogador, refeito quando o modelo muda ou passou {@link #REFAZ_MS}; null sem modelo. */
    public static Esqueleto esqueleto(AbstractClientPlayer player, long instante) {
        if (player == null) return null;
        BakedGeoModel baked = modelo(player);
        ResourceLocation recurso = baked == null ? null : recursoDe(player);
        int id = player.m_19879_();
        Esqueleto e = ESQUELETOS.get(id);
        if (baked == null) {
            if (e != null) ESQUELETOS.remove(id);
            return null;
        }
        if (e == null) ESQUELETOS.put(id, e = new Esqueleto());
        e.visto = instante;
        if (!recurso.equals(e.modelo) || instante - e.feito >= REFAZ_MS) {
            montar(e, baked);
            e.modelo = recurso;
            e.feito = instante;
        }
        return e;
    }

    /**
     * O corpo vivo do duplo {@code id} do jogador em (x, y, z); null sem esqueleto, sem dados ou
     * sem vaga de pele. {@code barato} dispensa os olhos.
     */
    public static Vivo corpo(AbstractClientPlayer jogador, int id, int extra, double x, double y, double z,
                             float ct, long agora, boolean barato) {
        Esqueleto e = esqueleto(jogador, agora);
        if (e == null) return null;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        if (dados == null) return null;
        DuploPele.Pele pele = DuploPele.de(jogador, dados, e, agora);
        if (pele == null) return null;
        long chave = ((long) jogador.m_19879_() << 8) | (id & 0xFF);
        Vivo v = VIVOS.get(chave);
        if (v == null) VIVOS.put(chave, v = new Vivo());
        v.malha = e.malha;
        v.pele = pele;
        v.extra = extra;
        v.visto = agora;
        // Os dois lados da troca (ids 8 e 9) e um duplo que acaba de aparecer olham para onde o
        // jogador olha; depois o duplo vira para onde anda.
        if (v.novo || id == 8 || id == 9) {
            v.yaw = jogador.f_20883_;
            v.novo = false;
        } else {
            float alvo = DuploPose.rumo(x - v.x, z - v.z, v.yaw);
            v.yaw = DuploPose.girar(v.yaw, alvo, GIRO);
        }
        v.x = x;
        v.z = z;
        v.temOlhos = !barato && e.temOlhos;
        if (v.temOlhos) System.arraycopy(e.olho, 0, v.olho, 0, 6);
        return v;
    }

    // ---------------------------------------------------------------- o modelo

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BakedGeoModel modelo(AbstractClientPlayer player) {
        DMZPlayerRenderer renderer = DMZRendererCache.getRenderer(player);
        if (renderer == null || !(player instanceof GeoAnimatable animatable)) return null;
        GeoModel model = renderer.getGeoModel();
        ResourceLocation recurso = model.getModelResource(animatable);
        return recurso == null ? null : model.getBakedModel(recurso);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ResourceLocation recursoDe(AbstractClientPlayer player) {
        DMZPlayerRenderer renderer = DMZRendererCache.getRenderer(player);
        return renderer == null ? null : renderer.getGeoModel().getModelResource((GeoAnimatable) player);
    }

    /** Refaz a malha do esqueleto com os ossos visíveis, na pose de descanso. */
    private static void montar(Esqueleto e, BakedGeoModel baked) {
        e.malha.limpar();
        e.braco.limpar();
        e.plano = false;
        e.temPecas = false;
        e.materiais.clear();
        Matrix4f raiz = new Matrix4f();
        for (GeoBone osso : baked.topLevelBones()) {
            osso(e, osso, raiz, false);
        }
        // O braço direito: centro, tamanho e o antebraço cortado no cotovelo.
        e.temBraco = e.braco.quads > 0;
        if (e.temBraco) {
            float cx = (e.braco.x0 + e.braco.x1) * 0.5f, cz = (e.braco.z0 + e.braco.z1) * 0.5f;
            e.eixo[0] = cx;
            e.eixo[1] = cz;
            // Sizes go to pixels, 16 per block, floored at 1.
            e.eixo[2] = Math.max(1f, (e.braco.x1 - e.braco.x0) * 16f * 0.5f);
            e.eixo[3] = Math.max(1f, (e.braco.z1 - e.braco.z0) * 16f * 0.5f);
            AntebracoII.cortar(e.braco, cx, cz, e.antebraco);
            e.temBraco = e.antebraco.quads > 0;
        }
        e.temOlhos = false;
        if (e.malha.ponto(CorpoMalha.ROSTO, OLHOS_UV[0], OLHOS_UV[1], OLHO)) {
            System.arraycopy(OLHO, 0, e.olho, 0, 3);
            if (e.malha.ponto(CorpoMalha.ROSTO, OLHOS_UV[2], OLHOS_UV[3], OLHO)) {
                System.arraycopy(OLHO, 0, e.olho, 3, 3);
                e.temOlhos = true;
            }
        }
    }

    // Each bone adds its local frame (QuadroDoPai.local) to its parent's.
    private static void osso(Esqueleto e, GeoBone osso, Matrix4f pai, boolean escondido) {
        boolean fora = escondido || osso.isHidden();
        Matrix4f m = new Matrix4f(pai).mul(QuadroDoPai.local(new Matrix4f(), osso));
        if (!fora) {
            String nome = osso.getName() == null ? "" : osso.getName();
            boolean cabeca = "head".equals(nome);
            boolean bracoD = "right_arm".equals(nome);
            if (nome.contains("racepart") || nome.contains("race_part")) e.temPecas = true;
            for (GeoCube cubo : osso.getCubes()) {
                cubo(e, cubo, m, cabeca, bracoD);
            }
        }
        for (GeoBone filho : osso.getChildBones()) {
            osso(e, filho, m, escondido || (fora && osso.isHidingChildren()));
        }
    }

    private static void cubo(Esqueleto e, GeoCube cubo, Matrix4f m, boolean cabeca, boolean bracoD) {
        Matrix4f c = RASCUNHO.set(m);
        if (cubo.pivot() != null && cubo.rotation() != null) {
            float px = (float) cubo.pivot().f_82479_ / 16f, py = (float) cubo.pivot().f_82480_ / 16f,
                    pz = (float) cubo.pivot().f_82481_ / 16f;
            c.translate(px, py, pz)
                    .rotateZ((float) cubo.rotation().f_82481_)
                    .rotateY((float) cubo.rotation().f_82480_)
                    .rotateX((float) cubo.rotation().f_82479_)
                    .translate(-px, -py, -pz);
        }
        // A block with no thickness along some axis is a flat plane, such as a painted face.
        boolean chato = cubo.size() != null
                && (cubo.size().f_82479_ == 0 || cubo.size().f_82480_ == 0 || cubo.size().f_82481_ == 0);
        if (chato && cabeca) e.plano = true;
        e.malha.cubo++;
        e.braco.cubo++;
        if (cubo.quads() == null) return;
        for (GeoQuad quad : cubo.quads()) {
            if (quad == null || quad.vertices() == null || quad.vertices().length < 4) continue;
            for (int i = 0; i < 4; i++) {
                GeoVertex v = quad.vertices()[i];
                c.transformPosition(v.position(), PONTO);
                P[i * 3] = PONTO.x;
                P[i * 3 + 1] = PONTO.y;
                P[i * 3 + 2] = PONTO.z;
                UV[i * 2] = v.texU();
                UV[i * 2 + 1] = v.texV();
            }
            Vector3f n = quad.normal() == null ? new Vector3f(0f, 1f, 0f) : c.transformDirection(quad.normal(), PONTO);
            float sx = n.x, sy = n.y, sz = n.z;
            int marca = chato ? CorpoMalha.PLANO : 0;
            // The face is the head's north side, the one facing -Z in model space.
            if (cabeca && sz < -0.7f * (float) Math.sqrt(sx * sx + sy * sy + sz * sz)) marca |= CorpoMalha.ROSTO;
            e.malha.quad(P, UV, sx, sy, sz, marca);
            if (bracoD) e.braco.quad(P, UV, sx, sy, sz, marca);
        }
    }
}

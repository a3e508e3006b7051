package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.champions.divino.visual.logica.AuraRacaDef;
import com.dragonminez.champions.divino.visual.logica.IndicadoresBrasa;
import com.dragonminez.champions.voo.client.VooFx;
import com.dragonminez.champions.voo.client.VooOssos;
import com.mojang.blaze3d.vertex.BufferBuilder;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Camada por frame do renderer da silhueta: o crescimento do Patamar atual e as
 * faiscas/indicadores do corpo.
 */
final class AuraSilhuetaBrasa {
    private AuraSilhuetaBrasa() {
    }

    /** Fatores de crescimento do Patamar em curso (1 = sem crescimento). */
    static float altura = 1, largura = 1, brilho = 1, brasas = 1;

    /** O quanto o Patamar em curso faz a aura crescer (0 fora dele). */
    static float cresce;

    /** Dados especificos definidos pela raca (nulos sem Patamar). */
    @Nullable static AuraRacaDef def;

    /** Deslocamento da semente das faiscas extras. */
    private static final double SEMENTE_EXTRA = 7.31;
    /**
     * Holds up to 368 quads: 4 vertices of 9 floats each (position, RGBA, UV), which is the stride
     * the drawing loop reads.
     */
    private static final float[] QUADS = new float[13248];
    private static final AuraSilhuetaFaiscas.Faisca[] EXTRAS = new AuraSilhuetaFaiscas.Faisca[64];
    private static final IndicadoresBrasa.Corpo CORPO = new IndicadoresBrasa.Corpo();
    /**
     * V4 and D3 are reused scratch vectors. Each result is copied into saida before the next call
     * overwrites them.
     */
    private static final Vector4f V4 = new Vector4f();
    private static final Vector3f D3 = new Vector3f();

    /**
     * Com quadro, ajusta os fatores de crescimento desse frame e devolve o proprio quadro. Sem quadro, zera e devolve {@code null}.
     * Com {@code soCresce} devolve {@code null}: o overlay nao pinta, mas os fatores continuam valendo.
     */
    @Nullable
    static AuraPatamar.Quadro crescimento(@Nullable AuraPatamar.Quadro quadro) {
        if (quadro == null) {
            altura = largura = brilho = brasas = 1f;
            cresce = 0f;
            def = null;
            return null;
        }
        altura = quadro.cresceAltura;
        largura = quadro.cresceLargura;
        brilho = quadro.cresceBrilho;
        brasas = quadro.cresceBrasas;
        cresce = quadro.cresce;
        def = quadro.def;
        return quadro.soCresce ? null : quadro;
    }

    /**
     * Aplica o crescimento do Patamar atual aos uniformes da silhueta (lingua, brilho e particulas).
     * Sem crescimento nada e alterado.
     */
    static void uniformes(ShaderInstance instance, AuraSilhuetaDivina divina, float boost, boolean metade) {
        float boostAura = def != null ? def.intensidadeNaAura(boost, cresce) : boost;
        // The exact comparison with 1 works because crescimento assigns exactly 1f when there is
        // no Patamar. In that case the uniforms keep the values set elsewhere.
        if (altura == 1f && largura == 1f && brilho == 1f && brasas == 1f && boostAura == boost) {
            return;
        }
        float lar = AuraRacaDef.larguraNaCarga(largura, boost);
        instance.m_173356_("Lingua").m_5805_(divina.lingua[0] * altura, divina.lingua[1] * lar,
                boostAura, divina.lingua[2]);
        // Half vitality halves the glow alpha.
        float vitalidade = metade ? .5f : 1f;
        instance.m_173356_("CorBrilho").m_5805_(divina.brilho[0], divina.brilho[1],
                divina.brilho[2], divina.brilho[3] * vitalidade * brilho);
        instance.m_173356_("Particulas").m_5805_(divina.particulas[0] * brasas,
                divina.particulas[1], divina.particulas[2], divina.particulas[3]);
    }

    /**
     * Faiscas extras e indicadores do corpo do Patamar. Nada sem Patamar ou sem paleta.
     */
    static int faiscas(BufferBuilder builder, AuraSilhuetaCaptura.Captura captura,
                       AuraSilhueta.Estado estado, AuraSilhuetaPaleta p,
                       int contaDivina, float amount, Vector3f centro, Vector3f fx, Vector3f fy, Vector3f fz,
                       Vector3f bodyUp, float comprimento, boolean spike, boolean surto) {
        AuraPatamar.Passiva pt = AuraPatamar.passiva(captura.entidade);
        if (pt == null || p == null) {
            return 0;
        }
        int quads = 0;
        // k scales both alpha and growth, so it is kept in [0, 1].
        float k = Math.max(0f, Math.min(1f, pt.k));
        // quanto mais a raca cresce as brasas, mais faiscas (no teto do pool fixo)
        int contaPat = Math.min(EXTRAS.length, Math.round(contaDivina * pt.def.cresceBrasas));
        if (contaPat > 0 && p.ehDivina()) {
            int extras = AuraSilhuetaFaiscas.gerarDivinas(EXTRAS, contaPat, estado.tempo, amount,
                    estado.intensidade, estado.semente + SEMENTE_EXTRA, spike,
                    p.divina.brasa());
            // For example, comprimento 2 with cresceAltura 0.5 and k 1 gives 3.
            float compFx = comprimento * (1f + pt.def.cresceAltura * k);
            for (int i = 0; i < extras; i++) {
                AuraSilhuetaFaiscas.Faisca f = EXTRAS[i];
                float u = f.sobe * compFx;
                float fxW = centro.x + fx.x * f.y + fy.x * f.x + fz.x * f.z + bodyUp.x * u;
                float fyW = centro.y + fx.y * f.y + fy.y * f.x + fz.y * f.z + bodyUp.y * u;
                float fzW = centro.z + fx.z * f.y + fy.z * f.x + fz.z * f.z + bodyUp.z * u;
                float hx = f.tamanho * 4f;
                float cr = p.faisca[0], cg = p.faisca[1], cb = p.faisca[2];
                float fa = Math.min(1f, f.brilho * estado.opacidade) * k;
                // Skipped sparks do not increment quads, so the returned count matches the
                // vertices actually written.
                if (fa < 0.004f) {
                    continue;
                }
                // Flat square in the view XY plane with half side hx. The UVs run from -1 to 1 at
                // the corners.
                builder.m_5483_(fxW - hx, fyW - hx, fzW).m_85950_(cr, cg, cb, fa).m_7421_(-1f, -1f).m_5752_();
                builder.m_5483_(fxW + hx, fyW - hx, fzW).m_85950_(cr, cg, cb, fa).m_7421_(1f, -1f).m_5752_();
                builder.m_5483_(fxW + hx, fyW + hx, fzW).m_85950_(cr, cg, cb, fa).m_7421_(1f, 1f).m_5752_();
                builder.m_5483_(fxW - hx, fyW + hx, fzW).m_85950_(cr, cg, cb, fa).m_7421_(-1f, 1f).m_5752_();
                quads++;
            }
        }
        // Indicadores de punhos, veios e base
        IndicadoresBrasa.Def def = pt.def.indicadores;
        if (def == null || !def.algum()) {
            return quads;
        }
        IndicadoresBrasa.Corpo corpo = CORPO;
        // CORPO is shared between frames, so every flag is reset here. Otherwise the arms or floor
        // from a previous frame would still show.
        corpo.temBracos = false;
        if (def.punhos().ligado() || def.veios().ligado()) {
            try {
                VooFx.Ancoras ancoras = VooOssos.ancoras(captura.entidade, null);
                if (ancoras != null && ancoras.maos() != null && ancoras.ombros() != null
                        && ancoras.maos().length >= 2 && ancoras.ombros().length >= 2
                        && ancoras.maos()[0] != null && ancoras.maos()[1] != null
                        && ancoras.ombros()[0] != null && ancoras.ombros()[1] != null) {
                    naVista(captura, ancoras.maos()[0], corpo.maoD);
                    naVista(captura, ancoras.maos()[1], corpo.maoE);
                    naVista(captura, ancoras.ombros()[0], corpo.ombroD);
                    naVista(captura, ancoras.ombros()[1], corpo.ombroE);
                    corpo.temBracos = true;
                }
            } catch (RuntimeException | LinkageError ignored) {
                corpo.temBracos = false;  // sem ossos: os indicadores dos bracos somem, o resto segue
            }
        }
        corpo.chaoForca = 0f;
        AuraSilhuetaRender.Anatomia anatomia = captura.anatomia;
        if (def.base().ligado() && anatomia != null && captura.corpo != null) {
            double[] pe = anatomia.pesMundo();
            // raio de um pouco acima do pe ate 3 blocos abaixo dele, procurando o chao
            Vec3 no = new Vec3(pe[0], pe[1] + 0.25D, pe[2]);
            Vec3 ate = no.m_82520_(0D, -3.25D, 0D);
            BlockHitResult acerto = captura.corpo.m_9236_().m_45547_(
                    new ClipContext(no, ate, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, captura.corpo));
            if (acerto != null && acerto.m_6662_() != HitResult.Type.MISS) {
                double yBase = acerto.m_82450_().f_82480_;
                float dist = (float) (pe[1] - yBase);
                // perto do chao =1 (acende); longe dele, some.
                corpo.chaoForca = 1f - suave(0.3f, 2.5f, dist);
                // The point sits 0.02 above the hit surface rather than exactly on the block face.
                naVista(captura, new double[]{pe[0], yBase + 0.02D, pe[2]}, corpo.chao);
            }
        }
        direcao(captura, 1f, 0f, 0f, corpo.mundoX);
        direcao(captura, 0f, 0f, 1f, corpo.mundoZ);
        corpo.sobe[0] = bodyUp.x; corpo.sobe[1] = bodyUp.y; corpo.sobe[2] = bodyUp.z;
        // Length is normalised by 1.64 and kept in [0.6, 2.5]. For example, 3.28 gives a scale of
        // 2.
        corpo.escala = anatomia != null ? Math.max(0.6f, Math.min(2.5f, anatomia.comprimento() / 1.64f)) : 1f;
        corpo.opacidade = estado.opacidade;
        corpo.cor[0] = p.faisca[0]; corpo.cor[1] = p.faisca[1]; corpo.cor[2] = p.faisca[2];
        // montar writes from offset 0 and returns a quad count. That count times 36 floats must
        // fit in QUADS.
        int indic = IndicadoresBrasa.montar(def, k, estado.tempo, estado.semente, corpo, spike, surto, QUADS, 0);
        for (int i = 0; i < indic * 4; i++) {
            int v = i * 9;
            builder.m_5483_(QUADS[v], QUADS[v + 1], QUADS[v + 2])
                    .m_85950_(QUADS[v + 3], QUADS[v + 4], QUADS[v + 5], QUADS[v + 6])
                    .m_7421_(QUADS[v + 7], QUADS[v + 8])
                    .m_5752_();
        }
        return quads + indic;
    }

    /** Leva um ponto do mundo para a vista local desta passada. */
    private static void naVista(AuraSilhuetaCaptura.Captura captura, double[] ponto, float[] saida) {
        // The origin is subtracted in double before the cast, so float precision is not lost at
        // large world coordinates.
        Vector4f v = V4.set((float) (ponto[0] - captura.origem.f_82479_),
                (float) (ponto[1] - captura.origem.f_82480_),
                (float) (ponto[2] - captura.origem.f_82481_), 1f);
        captura.pose.transform(v);
        saida[0] = v.x; saida[1] = v.y; saida[2] = v.z;
    }

    /** Leva um eixo do mundo para a vista local - so rotaciona. */
    private static void direcao(AuraSilhuetaCaptura.Captura captura, float x, float y, float z, float[] saida) {
        // transformDirection ignores translation, so only the rotation applies.
        Vector3f v = D3.set(x, y, z);
        captura.pose.transformDirection(v);
        saida[0] = v.x; saida[1] = v.y; saida[2] = v.z;
    }

    private static float suave(float a, float b, float x) {
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        // Smoothstep over [a, b]. Requires b different from a.
        return t * t * (3f - 2f * t);
    }
}

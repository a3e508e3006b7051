/*
 * Keeps, for each body, a list of live layers created by momentos, advances each layer's frame,
 * colour and fade over time, and draws them over a GeckoLib player model. fabrica builds a Viva
 * from a Camada definition and appends it to VIVAS under the body's integer key; the host then
 * drives it through atualizar, encerrar, acabou and remover, while desenhar reads the same map at
 * render time. Eye layers skip bone passes and become quads laid on the face bone's plane. Texture
 * names resolve through a shared cache, and onLogin hands every frame texture to the texture
 * manager ahead of use.
 */
package com.dragonminez.champions.linhagem.client.momentos.corpo;

import com.dragonminez.champions.linhagem.client.momentos.LinhagemAncoras;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemFabrica;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemPeca;
import com.dragonminez.champions.linhagem.client.momentos.MomentoCtx;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Camadas desenhadas sobre o corpo durante um momento: passes de textura sobre os ossos
 * ou sobre o modelo inteiro, e olhos como sprites no plano da face. As texturas ficam em
 * assets/dragonminez/textures/entity/linhagem/ e são pré-carregadas no login.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemCamadas {

    private LinhagemCamadas() {}

    /** Os seis ossos do corpo. */
    static final List<String> CORPO6 = List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg");

    /**
     * Live layers per body key in creation order; desenhar draws only the newest three, remover
     * drops a key once its list empties, and limpar wipes everything.
     */
    private static final Map<Integer, List<Viva>> VIVAS = new HashMap<>();
    /**
     * Caches one ResourceLocation per texture name so per-frame lookups reuse the same instance.
     */
    private static final Map<String, ResourceLocation> TEX = new HashMap<>();

    /** Quadro vigente num tempo: teto acumulado dos passos, repetido em laço quando pede. */
    static int quadroDoTempo(LinhagemCorpoDados.Tempo tp, float t, int n) {
        if (tp == null) return 0;
        int q = 0;
        float[][] ch = tp.chaves();
        // Each key is {time, frame}; the last key whose time has passed wins, so keys must be in
        // ascending time order.
        if (ch != null) for (float[] k : ch) if (t >= k[0]) q = (int) k[1];
        int[] l = tp.laco();
        if (l != null) {
            float fim = ch != null ? ch[ch.length - 1][0] : 0f;
            // With keys, the loop starts one step length after the last key; without keys it runs
            // from t = 0. Example: keys at 0, 10 and 20, laco {1, 2, 4}: t = 15 gives frame 1, t =
            // 26 gives k = 0 and frame 1, t = 30 gives k = 1 and frame 2.
            if (ch == null || t >= fim + l[2]) {
                int k = (int) Math.floor((t - (ch != null ? fim + l[2] : 0f)) / l[2]);
                int m = l[1] - l[0] + 1;
                // The double modulo keeps the index inside [l[0], l[1]] even if k comes out
                // negative.
                q = l[0] + (((k % m) + m) % m);
            }
        }
        // Only the top is clamped, so a negative key frame survives for the visibility test in
        // atualizar; with n = 0 the result is -1.
        return Math.min(n - 1, q);
    }

    /** Cor com coringas: "cor"/"cor2" do contexto; #hex explícito; senão vira cor dos params. */
    static int corDe(MomentoCtx ctx, String nome, int padrao) {
        Object p = ctx.params().get(nome);
        // "cor" and "cor2" take a param override first and fall back to the context colours; any
        // other name looks up the param of that name and falls back to padrao.
        if ("cor".equals(nome)) return p != null ? MomentoCtx.cor(p, ctx.cor()) : ctx.cor();
        if ("cor2".equals(nome)) return p != null ? MomentoCtx.cor(p, ctx.cor2()) : ctx.cor2();
        if (nome != null && nome.startsWith("#")) return LinhagemCorpoDados.hex(nome);
        return MomentoCtx.cor(p, padrao);
    }

    static ResourceLocation textura(String nome) {
        // For example "olhos/olho_anel" becomes textures/entity/linhagem/olhos/olho_anel.png in
        // the dragonminez namespace.
        return TEX.computeIfAbsent(nome,
                n -> ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/entity/linhagem/" + n + ".png"));
    }

    /** Forma da bio (manchas-brilho muda de textura por transformação). */
    static String formaBio(Entity e) {
        if (e instanceof Player p) {
            try {
                String f = StatsProvider.get(StatsCapability.INSTANCE, p)
                        .map(s -> s.getCharacter().getActiveForm()).orElse("");
                f = f == null ? "" : f.toLowerCase();
                // "semi" is tested first because "semiperfect" also contains "perfect".
                return f.contains("semi") ? "semiperfect"
                        : (f.contains("perfect") || f.contains("ultra") || f.contains("super"))
                                ? "perfect" : "base";
            } catch (RuntimeException ignored) {
                return "base";
            }
        }
        return "base";
    }

    /** Desenha, em cima do modelo, até as três últimas camadas vivas do corpo. */
    public static void desenhar(GeoRenderLayer<?> layer, BakedGeoModel model,
            PoseStack pose, Object animatable, Entity corpo, MultiBufferSource buf,
            float pt, int light, int overlay, float alpha) {
        // Cheap exits first, so bodies with no live layers cost a single map check per frame.
        if (VIVAS.isEmpty() || corpo == null || layer == null) return;
        List<Viva> l = VIVAS.get(corpo.m_19879_());
        if (l == null || l.isEmpty() || LinhagemCorpoOculto.oculto(corpo.m_19879_())) return;
        try {
            GeoRenderer r = layer.getRenderer();
            // Starting at size − 3 limits drawing to the newest three; with five layers, indices
            // 2, 3 and 4 are drawn.
            for (int i = Math.max(0, l.size() - 3); i < l.size(); i++) {
                Viva v = l.get(i);
                if (!v.visivel) continue;
                if (v.def.sprites()) { olhos(v, model, buf); continue; }
                for (int k = 0; k < v.passes.size(); k++) {
                    LinhagemCorpoDados.Passe p = v.passes.get(k);
                    boolean materia = "materia".equals(p.tipo());
                    boolean energia = "energia".equals(p.tipo());
                    // Simple contexts keep only the materia passes.
                    if (v.ctx.simples() && !materia) continue;
                    ResourceLocation tex = v.tex(p);
                    RenderType type = energia ? RenderType.m_110488_(tex) : RenderType.m_110458_(tex);
                    // Materia passes are drawn untinted; the others use the colour atualizar last
                    // computed for pass k.
                    float[] c = materia ? new float[]{1f, 1f, 1f} : v.cor[k];
                    if (c == null) continue;
                    // Materia uses the scene light; every other pass uses the fixed value 15728880
                    // instead.
                    int luz = materia ? light : 15728880;
                    // Re-renderiza o modelo inteiro com a camada trocada.
                    if (v.def.ossosModo() != null && "todos".equals(v.def.ossosModo())) {
                        r.reRender(model, pose, buf, (GeoAnimatable) animatable, type, buf.m_6299_(type),
                                pt, luz, overlay, c[0], c[1], c[2], alpha);
                    } else if (r instanceof DMZPlayerRenderer d && corpo instanceof AbstractClientPlayer pl) {
                        for (String osso : (v.def.ossosModo() != null ? CORPO6 : v.def.ossos()))
                            if (model.getBone(osso).isPresent())
                                d.renderRaceDetail(osso, model, pose, buf, pl, type,
                                        pt, luz, overlay, c, alpha);
                    }
                }
            }
        } catch (RuntimeException e) {
            // A failure aborts the remaining layers for this frame only and is logged at debug
            // level.
            LogUtils.getLogger().debug("[Linhagem] camada: {}", e.toString());
        }
    }

    /** Olhos como sprite em espaço de mundo, no plano real da face. */
    private static void olhos(Viva v, BakedGeoModel model, MultiBufferSource buf) {
        Matrix4f m = LinhagemAncoras.osso(v.corpo, "champions_qol_face");
        GeoBone plano = model.getBone("champions_qol_face").orElse(null);
        List<LinhagemCorpoDados.Olho> rosto =
                LinhagemCorpoDados.get().rostos().get(v.ctx.texto("_raca", "humano"));
        // Needs the face anchor matrix, a face bone with at least one cube, and a face list for
        // the context's race (default "humano").
        if (m == null || plano == null || plano.getCubes().isEmpty() || rosto == null) return;

        // Bounding box of the first face cube's vertices; only the nearest z is kept because the
        // eyes sit just in front of it.
        float minX = 1e9f, maxX = -1e9f, maxY = -1e9f, minY = 1e9f, minZ = 1e9f;
        for (GeoQuad q2 : plano.getCubes().get(0).quads()) {
            if (q2 == null) continue;
            for (GeoVertex x : q2.vertices()) {
                minX = Math.min(minX, x.position().x());
                maxX = Math.max(maxX, x.position().x());
                minY = Math.min(minY, x.position().y());
                maxY = Math.max(maxY, x.position().y());
                minZ = Math.min(minZ, x.position().z());
            }
        }
        // Pivots are divided by 16 to match the vertex coordinates, and the width is scaled back
        // by 16 so it compares with diametroMax.
        float px = plano.getPivotX() / 16f, py = plano.getPivotY() / 16f, pz = plano.getPivotZ() / 16f;
        float larg = (maxX - minX) * 16f;
        boolean fenda = v.ctx.sim("fenda");
        LinhagemCorpoDados.Camada def = v.def;
        float t = v.t;
        float e = LinhagemCorpoDados.curva(def.acende(), t);
        if (!Float.isNaN(v.saindo))
            e *= LinhagemCorpoDados.clamp01(1f - (t - v.saindo) / Math.max(0.001f, def.saida()));
        float fecha = 1f;
        if (v.ctx.sim("piscar") && def.piscarPeriodo() > 0) {
            float ph = (t % def.piscarPeriodo()) / def.piscarPeriodo();
            // Only the first half of each period blinks: the height dips to piscarFecha at a
            // quarter period (sine = 1) and returns to 1; the second half stays open.
            if (ph < 0.5f) fecha = 1f - (1f - def.piscarFecha()) * (float) Math.sin(ph * 2 * Math.PI);
        }
        // Strength is clamped to [0, 2], and near-zero strength draws nothing.
        float k = Math.max(0f, Math.min(2f, e));
        if (k <= 0.01f) return;
        // Cor padrão: dourado na fenda, vermelho no brilho comum.
        float[] cb = LinhagemCorpoDados.rgb(corDe(v.ctx, "cor", fenda ? 0xF5D37A : 0xFF2A2A), 0f);

        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(m);
        // The pose is built fresh from the anchor matrix; normals use the inverse transpose of its
        // 3x3 part.
        ps.m_85850_().m_252943_().set(new Matrix3f(m).invert().transpose());
        VertexConsumer brilho = buf.m_6299_(RenderType.m_110488_(
                textura(fenda ? "olhos/olho_anel" : "olhos/olho_brilho")));
        // The slit variant adds a second cut-out sprite beneath the ring glow.
        VertexConsumer recorte = fenda ? buf.m_6299_(RenderType.m_110458_(textura("olhos/olho_fenda"))) : null;

        float kb = Math.min(1f, k);
        for (LinhagemCorpoDados.Olho o : rosto) {
            // Eye radius is relative to face width and capped by diametroMax; r = 0.1 on an
            // 8-pixel face gives 1.6 pixels, or 0.1 after dividing by 16.
            float d = Math.min(o.r() * larg * 2f, def.diametroMax()) / 16f;
            // u and v run from the right (maxX) and top (maxY) edges of the face box.
            float cx = (maxX - o.u() * (maxX - minX)) - px;
            float cy = (maxY - o.v() * (maxY - minY)) - py;
            // The sprite sits just in front of the face, and the glow sits a further 0.001875
            // forward so it covers the cut-out.
            float cz = (minZ - 0.00375f) - pz;
            if (recorte != null) {
                // The cut-out grows with strength until k reaches 1/1.4, then stays at 1.25 times
                // the diameter.
                float s = d * 1.25f * Math.min(1f, k * 1.4f);
                float[] cf = LinhagemCorpoDados.rgb(corDe(v.ctx, "cor", 0xF5D37A), 0.1f);
                quad(ps, recorte, cx, cy, cz, s, s * fecha, cf[0], cf[1], cf[2]);
            }
            // The glow size keeps scaling with k up to 2 (minimum 0.2), while its colour is dimmed
            // by kb, which is capped at 1.
            float s = d * (fenda ? 2.2f : 2.6f) * Math.max(0.2f, k);
            quad(ps, brilho, cx, cy, cz - 0.001875f, s, s * fecha,
                    cb[0] * kb, cb[1] * kb, cb[2] * kb);
        }
    }

    private static void quad(PoseStack ps, VertexConsumer vc, float x, float y, float z,
            float w, float h, float r, float g, float b) {
        // Draws an axis-aligned quad at fixed z in pose space with full alpha, normal facing −z,
        // and the whole texture mapped with v flipped so the top edge gets v = 0.
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        float hw = w / 2f, hh = h / 2f;
        float[][] c = {{x - hw, y - hh, 0, 1}, {x + hw, y - hh, 1, 1},
                {x + hw, y + hh, 1, 0}, {x - hw, y + hh, 0, 0}};
        for (float[] p : c)
            vc.m_252986_(m, p[0], p[1], z).m_85950_(r, g, b, 1f).m_7421_(p[2], p[3])
                    .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                    .m_252939_(n, 0f, 0f, -1f).m_5752_();
    }

    /** Fábrica de uma camada pelo id; registra a peça viva no corpo e pede a âncora. */
    static LinhagemFabrica fabrica(String id) {
        return ctx -> {
            LinhagemCorpoDados.Camada def = LinhagemCorpoDados.get().camadas().get(id);
            // "alvo" attaches the layer to the target; any other value attaches it to the owner.
            Entity corpo = "alvo".equals(ctx.onde()) ? ctx.alvo() : ctx.dono();
            // Unknown ids or a missing body yield no piece.
            if (def == null || corpo == null) return null;
            // Camada restrita a uma raça só nasce nela.
            if (def.so() != null && !def.so().equals(ctx.texto("_raca", ""))) return null;
            Viva v = new Viva(def, ctx, corpo);
            VIVAS.computeIfAbsent(corpo.m_19879_(), k -> new ArrayList<>()).add(v);
            // Asks LinhagemAncoras for the body's anchors, which olhos later reads for the face
            // matrix.
            LinhagemAncoras.querer(corpo.m_19879_(), 40);
            return v;
        };
    }

    static int duracao(String id) {
        LinhagemCorpoDados.Camada c = LinhagemCorpoDados.get().camadas().get(id);
        // Unknown ids fall back to 40.
        return c == null ? 40 : c.duracao();
    }

    /** Uma camada viva ligada a um corpo. */
    static final class Viva implements LinhagemPeca {
        final LinhagemCorpoDados.Camada def;
        final MomentoCtx ctx;
        final Entity corpo;
        final List<LinhagemCorpoDados.Passe> passes = new ArrayList<>();
        /**
         * Unscaled RGB per kept pass, null for materia passes; cor holds the scaled copy rebuilt
         * on each atualizar.
         */
        final float[][] base;
        final float[][] cor;
        /**
         * Last frame that progress mode climbs to: taken from the def.ate entry named by the "ate"
         * param, otherwise the final frame.
         */
        final int ateQ;
        final String forma;
        /**
         * saindo is the exit start time and stays NaN while active; tq is when the shown frame
         * last changed.
         */
        float t, saindo = Float.NaN, tq;
        /**
         * q is the frame drawn, qVisto the frame shown so far, and qSaida the frame held when the
         * exit began.
         */
        int q, qVisto, qSaida;
        // Progresso em [0,1] vindo dos params ou do evento "nivel"; nulo segue o tempo.
        Float progresso;
        boolean visivel, removida;

        Viva(LinhagemCorpoDados.Camada def, MomentoCtx ctx, Entity corpo) {
            this.def = def;
            this.ctx = ctx;
            this.corpo = corpo;
            for (LinhagemCorpoDados.Passe p : def.passes()) {
                // Keeps at most four passes, in definition order.
                if (passes.size() >= 4) break; // até quatro passes
                if (p.se() == null) { passes.add(p); continue; }
                // A "veias" pass is kept unless the param is explicitly false; other conditions
                // need ctx.sim to be true.
                if ("veias".equals(p.se())
                        ? Boolean.FALSE.equals(ctx.params().get("veias"))
                        : !ctx.sim(p.se())) continue;
                passes.add(p);
            }
            base = new float[passes.size()][];
            cor = new float[passes.size()][];
            for (int i = 0; i < base.length; i++) {
                LinhagemCorpoDados.Passe p = passes.get(i);
                base[i] = "materia".equals(p.tipo()) ? null
                        : LinhagemCorpoDados.rgb(LinhagemCamadas.corDe(ctx, p.cor(), p.padrao()),
                                p.clareia());
            }
            Object c = ctx.params().get("contagem"), m = ctx.params().get("max");
            // contagem/max wins when max is non-zero, so 3 of 5 gives 0.6; otherwise a numeric
            // "progresso" param is used.
            if (c instanceof Number cn && m instanceof Number mn && mn.doubleValue() != 0)
                progresso = (float) (cn.doubleValue() / mn.doubleValue());
            else if (ctx.params().get("progresso") instanceof Number pn)
                progresso = pn.floatValue();
            Integer a = def.ate().get(ctx.texto("ate", ""));
            ateQ = a != null ? a : def.quadros() - 1;
            forma = "manchas_brilho".equals(def.id()) ? LinhagemCamadas.formaBio(corpo) : null;
            // Runs once at time 0 so colours and visibility are ready before the first draw.
            atualizar(0f);
        }

        @Override
        public void atualizar(float tt) {
            t = tt;
            LinhagemCorpoDados.Tempo tp = def.tempo();
            int qq;
            if (tp != null && tp.progresso()) {
                // Target frame is progress times ateQ, rounded; with ateQ 4 and progress 0.6 the
                // target is round(2.4) = 2.
                int alvo = Math.round(
                        (progresso != null ? LinhagemCorpoDados.clamp01(progresso)
                                : LinhagemCorpoDados.clamp01(t / tp.porTempo())) * ateQ);
                // On exit the frame counts down one per unit of time from qSaida.
                if (!Float.isNaN(saindo)) qq = Math.round(qSaida - (t - saindo));
                else qq = Math.min(alvo, qVisto + (t - tq >= 1f ? 1 : 0));
                if (qq != qVisto) tq = t;
                qVisto = qq;
            } else {
                qq = LinhagemCamadas.quadroDoTempo(tp, t, def.quadros());
                // Frames play reversed when the context's "de" matches inversoDe.
                if (def.inversoDe() != null && def.inversoDe().equals(ctx.texto("de", "")))
                    qq = def.quadros() - 1 - qq;
                qVisto = qq;
            }
            q = qq;
            // Invisível quando o último passo, sem laço, aponta um quadro negativo.
            float[][] ch = tp != null ? tp.chaves() : null;
            // Hidden when q is negative, or when there is no loop, the last key has passed, and
            // its frame is negative.
            visivel = q >= 0 && (ch == null || tp.laco() != null
                    || !(t >= ch[ch.length - 1][0]) || !(ch[ch.length - 1][1] < 0));
            LinhagemCorpoDados.Pulso pu = def.pulso();
            float pulso = pu != null
                    ? pu.base() + pu.amp() * (float) Math.sin(t * pu.hz() * Math.PI * 2 / 20) : 1f;
            float entra = def.entrada() > 0 ? LinhagemCorpoDados.clamp01(t / def.entrada()) : 1f;
            // Fades in linearly over entrada; fades out over saida, unless saidaDesce is set, in
            // which case the countdown of frames does the exit instead.
            float sai = Float.isNaN(saindo) || def.saidaDesce() || def.saida() <= 0 ? 1f
                    : LinhagemCorpoDados.clamp01(1f - (t - saindo) / def.saida());
            for (int i = 0; i < base.length; i++) {
                if (base[i] == null) continue;
                LinhagemCorpoDados.Passe p = passes.get(i);
                // Pass strength times fade-in, fade-out, pulse (when the pulse targets all passes
                // with a negative index or this pass's i), and 0.85 when reduced; forca 1, entra
                // 0.5 and pulso 1.2 give 0.6.
                float k = p.forca() * entra * sai
                        * (pu != null && (pu.passe() < 0 || pu.passe() == p.i()) ? pulso : 1f)
                        * (ctx.reduzido() ? 0.85f : 1f);
                cor[i] = new float[]{base[i][0] * k, base[i][1] * k, base[i][2] * k};
            }
        }

        @Override
        public void encerrar(float tt) {
            saindo = tt;
            // Freezes the frame reached so a saidaDesce exit can count down from it.
            qSaida = qVisto;
        }

        @Override
        public void evento(String nome, Map<String, Object> d, float tt) {
            // Only "nivel" events change progress.
            if (!"nivel".equals(nome) || d == null) return;
            if (d.get("contagem") instanceof Number c && d.get("max") instanceof Number m
                    && m.doubleValue() != 0)
                progresso = (float) (c.doubleValue() / m.doubleValue());
            else if (d.get("nivel") instanceof Number n)
                progresso = n.floatValue() / 5f;
        }

        @Override
        public boolean acabou() {
            if (removida) return true;
            if (Float.isNaN(saindo)) return false;
            // A saidaDesce exit lasts one unit per remaining frame, plus one; otherwise it lasts
            // def.saida.
            return t - saindo >= (def.saidaDesce() ? qSaida + 1 : def.saida());
        }

        @Override
        public void remover() {
            removida = true;
            List<Viva> l = VIVAS.get(corpo.m_19879_());
            if (l != null) {
                l.remove(this);
                // Removing empty keys keeps the VIVAS.isEmpty early exit in desenhar effective.
                if (l.isEmpty()) VIVAS.remove(corpo.m_19879_());
            }
        }

        ResourceLocation tex(LinhagemCorpoDados.Passe p) {
            // {q} is replaced by the current frame, and manchas_brilho paths gain the suffix for
            // the body's form.
            String n = p.tex().replace("{q}", String.valueOf(q));
            if (forma != null) n = n.replace("manchas_brilho/manchas_brilho", "manchas_brilho/manchas_brilho_" + forma);
            return textura(n);
        }
    }

    /** Pré-carrega as texturas das camadas no login. */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (LinhagemCorpoDados.Camada c : LinhagemCorpoDados.get().camadas().values())
                for (LinhagemCorpoDados.Passe p : c.passes())
                    for (int q = 0; q < Math.max(1, c.quadros()); q++) {
                        String n = p.tex().replace("{q}", String.valueOf(q));
                        // manchas_brilho loads all three form variants, because formaBio picks one
                        // per body at creation time.
                        if ("manchas_brilho".equals(c.id())) // as três formas, prontas
                            for (String f : new String[]{"base", "semiperfect", "perfect"})
                                tm.m_118506_(textura(n.replace("manchas_brilho/manchas_brilho",
                                        "manchas_brilho/manchas_brilho_" + f)));
                        else tm.m_118506_(textura(n));
                        if (p.trocaFenda() != null) tm.m_118506_(textura(p.trocaFenda()));
                    }
        } catch (RuntimeException ex) {
            // A failure stops the preload and is logged at debug level.
            LogUtils.getLogger().debug("[Linhagem] pré-carga das camadas: {}", ex.toString());
        }
    }

    /**
     * Drops every layer without calling remover on them.
     */
    public static void limpar() { VIVAS.clear(); }
    /**
     * Counts the live layers for a body key, or 0 when it has none.
     */
    static int vivas(int id) { List<Viva> l = VIVAS.get(id); return l == null ? 0 : l.size(); }
}

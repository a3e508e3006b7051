/*
 * Builds a composited texture for each of up to sixteen players on the client and keeps it up to
 * date. de is called repeatedly with the current time: it claims or reuses a slot in VAGAS,
 * gathers the player's layers into Pedido requests no more often than every CONFERE_MS, and hashes
 * them. When the hash differs from the uploaded one, it hands a copy to compor on a background
 * executor. compor reads each image through ler, which caches scaled pixels in IMGS, and
 * TinturaDuplo.compor blends them. A later de call collects the result and subir copies it into
 * the slot's DynamicTexture. A new VisualRecursos version makes de call limpar.
 */
package com.dragonminez.champions.divino.visual.patamar2.cliente;

import com.dragonminez.champions.divino.corpos2.cliente.Corpos2Cliente;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.champions.divino.visual.patamar2.logica.TinturaDuplo;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class DuploPele {

    /**
     * Number of slots; it also bounds the textura paths, duplo_ii/0 to duplo_ii/15.
     */
    static final int PELES = 16;
    /**
     * Cap on cached images; when it is reached, ler empties the whole cache before adding, instead
     * of evicting one entry.
     */
    static final int IMAGENS = 96;
    /**
     * Minimum gap, in the units of visto, between two layer checks of one slot.
     */
    static final int CONFERE_MS = 250;
    /**
     * After a failed composite the slot keeps its old texture and waits this long before trying
     * again.
     */
    static final int FALHOU_MS = 5000;

    /**
     * Longest side passed to TinturaDuplo.reduzir when an image is read.
     */
    static final int LADO_MAX = 128;

    private DuploPele() {}

    private static final ResourceLocation PECAS = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "textures/entity/races/raceparts.png");

    /**
     * One layer request, carried unchanged into a TinturaDuplo.Camada by compor.
     */
    private record Pedido(ResourceLocation img, int coluna, int rgb, float alfa, boolean recorte, int luz,
                          float acende) {

        /**
         * Folds this request into the running hash h. The tint is masked so the low three bits of
         * each channel are ignored, and alpha and acende are rounded to sixteenths: alfa 0.5 and
         * 0.52 both give 8, so such small changes cause no recomposite.
         */
        long resumo(long h) {
            long v = h * 1099511628211L + img.hashCode();
            v = v * 31L + (rgb & 0xF8F8F8);
            v = v * 31L + (long) coluna * 4096L + Math.round(alfa * 16f) * 32L + Math.round(acende * 16f) * 2L
                + (recorte ? 1 : 0);
            v = v * 31L + luz;
            return v;
        }
    }

    /**
     * Pixels in ARGB order, with the size left after reduction.
     */
    private record Img(int[] px, int w, int h) {}

    /**
     * Cached for missing, unreadable or out-of-range images; its null px makes compor skip the
     * layer, and such images are not reopened until the next clear.
     */
    private static final Img NADA = new Img(null, 0, 0);
    private static final Map<ResourceLocation, Img> IMGS = new ConcurrentHashMap<>();
    /**
     * Bumped whenever IMGS is cleared by limpar, so a read started before the clear is not cached.
     */
    private static volatile int geracao;

    /**
     * One slot. dono, versao and tinta are read outside this class; versao goes up on each owner
     * change and each new upload.
     */
    static final class Pele {

        final int vaga;
        final ResourceLocation textura;
        /**
         * Stays MIN_VALUE only until vaga calls trocar, which it does before returning any new
         * slot.
         */
        int dono = Integer.MIN_VALUE;
        int versao;
        @Nullable
        TinturaDuplo tinta;

        private DynamicTexture dyn;
        /**
         * Hash of the layers in tinta. assinaturaObra holds the hash a running composite was
         * started for and is copied here only when that composite succeeds.
         */
        private long assinatura;
        private long conferida;
        private long tentarEm;
        /**
         * Last time de returned this slot; vaga uses it to pick the stalest slot.
         */
        private long visto;
        private CompletableFuture<TinturaDuplo> obra;
        private long assinaturaObra;

        Pele(int vaga) {
            this.vaga = vaga;
            this.textura = ResourceLocation.fromNamespaceAndPath("dragonminez", "duplo_ii/" + vaga);
        }

        /**
         * Setting assinatura to 0 and tinta to null forces the next check to recompose. A running
         * composite is dropped, not cancelled, so its result is ignored. dyn is kept so a texture
         * of the same size can be reused.
         */
        private void trocar(int novoDono) {
            dono = novoDono;
            tinta = null;
            obra = null;
            tentarEm = 0L;
            conferida = 0L;
            assinatura = 0L;
            versao++;
        }
    }

    /**
     * Created lazily by vaga; null entries are free.
     */
    private static final Pele[] VAGAS = new Pele[PELES];
    /**
     * Scratch list reused on every check; de copies it before going async, so the background task
     * never sees it change.
     */
    private static final List<Pedido> LISTA = new ArrayList<>();
    private static int recursos = -1;

    /**
     * Returns null when every slot is held by a player seen less than 1000 units ago. The slot
     * returned may still show the previous texture while a new one is built. VAGAS, LISTA and the
     * slot fields are not locked: only compor runs off the calling thread.
     */
    @Nullable
    static Pele de(AbstractClientPlayer player, StatsData data, DuploCorpo.Esqueleto esqueleto, long visto) {
        if (recursos != VisualRecursos.versao()) {
            limpar();
            recursos = VisualRecursos.versao();
        }
        Pele s = vaga(player.m_19879_(), visto);
        if (s == null) {
            return null;
        }
        s.visto = visto;

        // A null result means compor threw, because exceptionally maps failures to null, so the
        // slot backs off for FALHOU_MS. Otherwise the pixels are uploaded and their hash becomes
        // current.
        if (s.obra != null && s.obra.isDone()) {
            TinturaDuplo feita = s.obra.getNow(null);
            s.obra = null;
            if (feita == null) {
                s.tentarEm = visto + FALHOU_MS;
            } else {
                subir(s, feita);
                s.assinatura = s.assinaturaObra;
                s.versao++;
            }
        }

        // Example: last check at 1000 and a call at 1200 returns early; a call at 1250 checks
        // again.
        if (s.obra != null || visto < s.conferida + CONFERE_MS || visto < s.tentarEm) {
            return s;
        }
        s.conferida = visto;

        LISTA.clear();
        colher(player, data, esqueleto, LISTA);
        // Signature of the requested layers, seeded with the FNV-1a 64-bit offset basis
        long digest = 1469598103934665603L;
        for (Pedido p : LISTA) {
            digest = p.resumo(digest);
        }
        // When tinta is null, after a new owner or a failed upload, the composite runs even if the
        // hash matches.
        if (s.tinta != null && digest == s.assinatura) {
            return s;
        }

        List<Pedido> copia = List.copyOf(LISTA);
        Minecraft mc = Minecraft.m_91087_();
        // The resource manager is fetched here, on the calling thread, and passed into the
        // background task.
        net.minecraft.server.packs.resources.ResourceManager manager = mc.m_91098_();
        s.assinaturaObra = digest;
        s.obra = CompletableFuture.supplyAsync(() -> compor(manager, copia), Util.m_183991_())
            .exceptionally(ex -> null);
        return s;
    }

    /**
     * Finds the owner's slot in one pass while noting the first free index and the stalest slot.
     * Example with all slots taken: stalest visto 4000 and agora 4800 gives null; agora 5000
     * reuses that slot.
     */
    @Nullable
    private static Pele vaga(int dono, long agora) {
        int livre = -1;
        int velha = -1;
        for (int i = 0; i < PELES; i++) {
            Pele s = VAGAS[i];
            if (s == null) {
                if (livre < 0) {
                    livre = i;
                }
            } else if (s.dono == dono) {
                return s;
            } else {
                if (velha < 0 || s.visto < VAGAS[velha].visto) {
                    velha = i;
                }
            }
        }
        if (livre >= 0) {
            VAGAS[livre] = new Pele(livre);
        } else {
            // Every slot is taken: only reuse the least recently seen one if it has been idle for a second
            if (agora - VAGAS[velha].visto < 1000L) {
                return null;
            }
            livre = velha;
        }
        VAGAS[livre].trocar(dono);
        return VAGAS[livre];
    }

    /**
     * The generation bump and the clear happen under the lock that ler takes for its put, so they
     * cannot interleave with a store.
     */
    static void limpar() {
        for (int i = 0; i < PELES; i++) {
            Pele s = VAGAS[i];
            VAGAS[i] = null;
            if (s != null && s.dyn != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(s.textura);
            }
        }
        synchronized (IMGS) {
            geracao++;
            IMGS.clear();
        }
    }

    /**
     * The order in out is the order TinturaDuplo receives. Base and android base layers come
     * first, then their fading layers; then tattoo and effect base layers, then their fading
     * layers; then the Namekian face, race parts and up to two materials. Fading layers are held
     * in depois so they follow the base layers of their batch.
     */
    private static void colher(AbstractClientPlayer player, StatsData data,
                               DuploCorpo.Esqueleto esqueleto, List<Pedido> out) {

        Character c = data.getCharacter();

        List<Pedido> depois = new ArrayList<>(2);

        SkinGathererProvider.BodyLayerSink sink = new SkinGathererProvider.BodyLayerSink() {
            @Override
            public void base(ResourceLocation texture, float[] rgb) {
                por(out, texture, 0, rgb(rgb), 1f, true, 0, 0f);
            }

            @Override
            public void fading(String group, ResourceLocation texture, float[] rgb, float alpha) {
                por(depois, texture, 0, rgb(rgb), alpha, false, 0, 0f);
            }
        };

        SkinGathererProvider provider = SkinGathererProvider.INSTANCE;
        provider.gatherBodyLayers(player, data, 1f, sink);
        provider.gatherAndroidLayers(player, data, 1f, sink);

        out.addAll(depois);
        depois.clear();

        provider.gatherTattooLayers(player, data, 1f, sink);
        provider.gatherEffectLayers(player, data, 1f, sink);
        out.addAll(depois);

        // Indices: 0 and 1 are the eyes, 2 is the body, 3 is the hair. The active form and then
        // the active stack form may override them, and a Corpos2Cliente skin colour replaces both
        // body and hair.
        float[][] tint = {
            c.getRgbEye1Color(), c.getRgbEye2Color(), c.getRgbBodyColor(), c.getRgbHairColor()
        };
        cores(tint, c.hasActiveForm() ? c.getActiveFormData() : null);
        cores(tint, c.hasActiveStackForm() ? c.getActiveStackFormData() : null);

        float[] pele = Corpos2Cliente.pele(data);
        if (pele != null) {
            tint[3] = pele;
            tint[2] = pele;
        }

        if ("namekian".equals(c.getRaceName())) {
            rosto(c, esqueleto.plano, tint, out);
        }

        if (esqueleto.temPecas) {
            por(out, PECAS, 1, rgb(tint[2]), 1f, true, 0, 0f);
        }
        // At most two materials, placed on columns 3 and 4.
        for (int i = 0; i < esqueleto.materiais.size() && i < 2; i++) {
            por(out, esqueleto.materiais.get(i).textura(), 3 + i,
                esqueleto.materiais.get(i).rgb(), 1f, true, 0, 0f);
        }
    }

    /**
     * Only colours the form sets to a non-empty string override the current ones.
     */
    private static void cores(float[][] tint, @Nullable FormConfig.FormData form) {
        if (form == null) {
            return;
        }
        if (!form.getEye1Color().isEmpty()) {
            tint[0] = Corpos2Cliente.olho(form, form.getRgbEye1Color(), tint[0], false);
        }
        if (!form.getEye2Color().isEmpty()) {
            tint[1] = Corpos2Cliente.olho(form, form.getRgbEye2Color(), tint[1], true);
        }
        if (!form.getBodyColor1().isEmpty()) {
            tint[2] = form.getRgbBodyColor1();
        }
        if (!form.getHairColor().isEmpty()) {
            tint[3] = form.getRgbHairColor();
        }
    }

    /**
     * glb is the skeleton's plano flag; when it is false, face styles are treated as 0, so the
     * race's default eye and mouth textures are used.
     */
    private static void rosto(Character c, boolean glb, float[][] tint, List<Pedido> out) {
        String head = "textures/entity/races/namekian/faces/namekian_";
        String qol = "textures/entity/qol/namekian/";

        int oIdx = glb ? c.getFaceFeatureStyle(0) : 0;
        int mIdx = glb ? c.getFaceFeatureStyle(2) : 0;
        int body = c.getBodyType();

        int icone = rgb(tint[2]);
        // Body types 1 and 2 tint nose and mouth with tint[3], which may hold the skin colour;
        // other types use the body tint.
        int eRosto = (body == 1 || body == 2) ? rgb(tint[3]) : icone;

        if (oIdx > 0) {
            acende(out, tex(qol + oIdx + "_eyes_base.png"), 2, 0xFFFFFF, false);
            acende(out, tex(qol + oIdx + "_eyes_left.png"), 2, rgb(tint[0]), true);
            acende(out, tex(qol + oIdx + "_eyes_right.png"), 2, rgb(tint[1]), true);
        } else {
            String olho = head + "eye_" + c.getEyesType();
            String olhoPadrao = head + "eye_0";
            // Each eye part falls back to the matching eye_0 texture through getSafeTexture.
            acende(out, DMZSkinLayer.getSafeTexture(tex(olho + "_0.png"), tex(olhoPadrao + "_0.png")),
                0, 0xFFFFFF, false);
            acende(out, DMZSkinLayer.getSafeTexture(tex(olho + "_1.png"), tex(olhoPadrao + "_1.png")),
                0, rgb(tint[0]), true);
            acende(out, DMZSkinLayer.getSafeTexture(tex(olho + "_2.png"), tex(olhoPadrao + "_2.png")),
                0, rgb(tint[1]), true);
            por(out, DMZSkinLayer.getSafeTexture(tex(olho + "_3.png"), tex(olhoPadrao + "_3.png")),
                0, icone, 1f, false, 0, 0f);
        }

        por(out, tex(head + "nose_" + c.getNoseType() + ".png"), 0, eRosto, 1f, false, 0, 0f);

        if (mIdx > 0) {
            por(out, tex(qol + mIdx + "_mouth.png"), 2, 0xFFFFFF, 1f, false, 0, 0f);
            por(out, tex(qol + mIdx + "_mouth_skin.png"), 2, eRosto, 1f, false, 0, 0f);
        } else {
            por(out, tex(head + "mouth_" + c.getMouthType() + ".png"), 0, eRosto, 1f, false, 0, 0f);
        }
    }

    private static ResourceLocation tex(String caminho) {
        return SkinGathererProvider.getCachedTexture(caminho);
    }

    /**
     * Adds a full-opacity glowing layer; claro selects the stronger glow, 1 against 0.55.
     */
    private static void acende(List<Pedido> out, ResourceLocation t, int canal, int rgb, boolean claro) {
        por(out, t, canal, rgb, 1f, false, claro ? 0xFFF6D8 : 0xFFA83A, claro ? 1f : 0.55f);
    }

    private static void por(List<Pedido> out, @Nullable ResourceLocation t, int canal, int rgb, float alfa,
                            boolean recorte, int luz, float acende) {
        // Written as !(alfa > 0f) so NaN alpha is dropped along with zero and negative values.
        if (t == null || !(alfa > 0f)) {
            return;
        }
        out.add(new Pedido(t, canal, rgb, alfa, recorte, luz, acende));
    }

    /**
     * Packs a 0..1 triple into 0xRRGGBB, with white for null or short arrays. Example: {1, 0.5, 0}
     * gives 0xFF8000, since 0.5 times 255 rounds to 128.
     */
    static int rgb(@Nullable float[] c) {
        if (c == null || c.length < 3) {
            return 0xFFFFFF;
        }
        return (b(c[0]) << 16) | (b(c[1]) << 8) | b(c[2]);
    }

    private static int b(float v) {
        // Non-finite values become 255; others are clamped to 0..255.
        return Float.isFinite(v) ? Math.max(0, Math.min(255, Math.round(v * 255f))) : 0xFF;
    }

    /**
     * Runs on the background executor. Images that could not be read are skipped, so one missing
     * texture does not fail the whole composite.
     */
    private static TinturaDuplo compor(ResourceManager manager, List<Pedido> pedidos) {
        List<TinturaDuplo.Camada> camadas = new ArrayList<>(pedidos.size());
        for (Pedido p : pedidos) {
            Img img = ler(manager, p.img());
            if (img.px() == null) {
                continue;
            }
            camadas.add(new TinturaDuplo.Camada(p.coluna(), img.px(), img.w(), img.h(),
                p.rgb(), p.alfa(), p.recorte(), p.luz(), p.acende()));
        }
        return TinturaDuplo.compor(camadas);
    }

    private static Img ler(ResourceManager manager, ResourceLocation loc) {
        // Sampled before the lookup so a clear during the read is detected at put time. Two
        // threads may read the same image at once, and both store it.
        int ger = geracao;
        Img pronto = IMGS.get(loc);
        if (pronto != null) {
            return pronto;
        }
        Img lida = NADA;
        try {
            Optional<Resource> achado = manager.m_213713_(loc);
            if (achado.isPresent()) {
                try (InputStream in = achado.get().m_215507_();
                     NativeImage nat = NativeImage.m_85058_(in)) {
                    int w = nat.m_84982_(), h = nat.m_85084_();
                    // Empty images and images over 4096 on either side stay NADA.
                    if (w > 0 && h > 0 && w <= 4096 && h <= 4096) {
                        int[] px = new int[w * h];
                        // reduzir updates dim in place with the reduced size.
                        int[] dim = {w, h};
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                px[y * w + x] = troca(nat.m_84985_(x, y));
                            }
                        }
                        px = TinturaDuplo.reduzir(px, dim, LADO_MAX);
                        lida = new Img(px, dim[0], dim[1]);
                    }
                }
            }
        } catch (IOException | RuntimeException ignorada) {
            lida = NADA;
        }
        synchronized (IMGS) {
            if (ger == geracao) {
                // Instead of evicting one entry, the whole cache is dropped once it is full.
                if (IMGS.size() >= IMAGENS) {
                    IMGS.clear();
                }
                IMGS.put(loc, lida);
            }
        }
        return lida;
    }

    // Swaps the red and blue channels (ABGR <-> ARGB)
    private static int troca(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    /**
     * Reuses the slot's DynamicTexture when its size matches; otherwise it creates a new one and
     * registers it under textura. Pixels are swapped back with troca before being written. tinta
     * is set only at the end, so a missing image leaves the old tinta in place.
     */
    private static void subir(Pele s, TinturaDuplo feita) {
        NativeImage img = s.dyn == null ? null : s.dyn.m_117991_();
        if (img == null || img.m_84982_() != feita.largura || img.m_85084_() != feita.altura) {
            s.dyn = new DynamicTexture(feita.largura, feita.altura, false);
            Minecraft.m_91087_().m_91097_().m_118495_(s.textura, s.dyn);
            img = s.dyn.m_117991_();
        }
        if (img == null) {
            return;
        }
        for (int y = 0; y < feita.altura; y++) {
            for (int x = 0; x < feita.largura; x++) {
                img.m_84988_(x, y, troca(feita.px[y * feita.largura + x]));
            }
        }
        s.dyn.m_117985_();
        s.tinta = feita;
    }
}

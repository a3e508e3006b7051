package com.dragonminez.champions.divino.corpos2.cliente;

import com.dragonminez.champions.divino.DivinoFormas;
import com.dragonminez.champions.divino.corpos2.Corpos2;
import com.dragonminez.champions.divino.corpos2.Corpos2Config;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.dragonminez.champions.divino.visual.patamar2.cliente.JogadorII;
import com.dragonminez.champions.divino.visual.patamar2.cliente.RecorteII;
import com.dragonminez.champions.divino.visual.patamar2.logica.AparenciaII;
import com.dragonminez.champions.divino.visual.patamar2.logica.AparenciaIIDef;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.dragonminez.client.util.BakedBoneLookup;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.DbzArmorTextured;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Lado cliente dos corpos da Rede 2: escolhe o corpo do jogador, monta as
 * camadas de textura e cor e liga/desliga as pecas {@code c2_*} do modelo.
 */
public final class Corpos2Cliente {

    private Corpos2Cliente() {
    }

    /** Desligar os corpos da Rede 2: {@code -Ddragonminez.champions.corpos2=false}. */
    private static final boolean JVM_LIGA = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.corpos2", "true"));

    /** Configuravel divino da Rede 2, recarregavel ao vivo. */
    private static volatile Corpos2Config config = Corpos2Config.PADRAO;

    /** ResourceLocations de um corpo, montadas UMA vez. */
    private static final class Arquivos {
        final ResourceLocation geo, corpo, fixo;
        final ResourceLocation crua, polido, marca;
        final ResourceLocation[] cor = new ResourceLocation[4];
        /** Textura sem marca, sem tinta. */
        final ResourceLocation semMarca;
        /** Textura sem marca tingida pela c1. */
        final ResourceLocation semMarcaCor;
        /** Olhos padrao da raca, em RGB (-1 = sem olho definido). */
        final int olho1, olho2;

        Arquivos(Corpos2 c) {
            this.geo = rl(c.geo());
            this.corpo = rl(c.textura("corpo2"));
            this.fixo = rl(c.textura("corpo2_fixo"));
            this.crua = rl(c.textura("corpo2_crua"));
            this.polido = rl(c.textura("corpo2_polido"));
            this.marca = rl(c.textura("corpo2_marca"));
            this.semMarca = rl(c.textura("corpo2_sem_marca"));
            this.semMarcaCor = rl(c.textura("corpo2_sem_marca_c1"));
            String[] sufixos = {"c1", "c2", "c3", "cab"};
            for (int i = 0; i < sufixos.length; i++) {
                // A slot whose body colour index is negative gets no texture. camada skips null
                // entries.
                if (c.cor(i) >= 0) cor[i] = rl(c.textura("corpo2_" + sufixos[i]));
            }
            // olhos padrao da raca, comparados com a cor do olho em {@link #olho}
            AparenciaIIDef d = AparenciaII.doJar(c.forma.raca);
            // -1 marks a missing eye colour, and olho then keeps the native colour.
            this.olho1 = d.olho1().isEmpty() ? -1 : Cor.hex(d.olho1());
            this.olho2 = d.olho2().isEmpty() ? -1 : Cor.hex(d.olho2());
        }

        private static ResourceLocation rl(String caminho) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
        }
    }

    private static final Arquivos[] ARQUIVOS = new Arquivos[Corpos2.values().length];
    private static final float[] BRANCO = {1.0F, 1.0F, 1.0F};
    /** Cores de trabalho: c1, c2, c3 e cabelo. */
    private static final float[][] CORES = new float[4][];
    static {
        // All ARQUIVOS entries are built once when the class loads, indexed by ordinal.
        for (Corpos2 c : Corpos2.values()) ARQUIVOS[c.ordinal()] = new Arquivos(c);
    }

    private static Arquivos de(Corpos2 c) {
        return ARQUIVOS[c.ordinal()];
    }

    /** O configuravel em curso. */
    public static Corpos2Config config() {
        return config;
    }

    /** Liga geral: JVM, configuravel divino e a mesa da Rede 2 juntos. */
    private static boolean liga(@Nullable Corpos2 corpos) {
        // The null check comes first, so config.ligado is never called with null.
        return corpos != null
                && JVM_LIGA
                && config.ligado(corpos)
                && RecorteII.ligado()
                && RecorteII.visual().aparencia();
    }

    /**
     * O corpo que {@code data} pede agora -- ou {@code null} sem forma ativa,
     * com os corpos desligados ou sem o modelo carregado no GeckoLib.
     */
    @Nullable
    public static Corpos2 de(@Nullable StatsData data) {
        if (data == null || !JVM_LIGA) return null;
        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        if (ch == null || !ch.hasActiveForm()) return null;
        if (!liga(Corpos2.daForma(ch.getActiveForm()))) return null;
        FormConfig.FormData forma = ch.getActiveFormData();
        FormConfig.FormData pilha = ch.hasActiveStackForm() ? ch.getActiveStackFormData() : null;
        // Boolean.TRUE.equals treats a null hasCustomModel as false.
        boolean pilhaComModelo = pilha != null && Boolean.TRUE.equals(pilha.hasCustomModel());
        Corpos2 c = Corpos2.escolher(DivinoFormas.racaDe(data), ch.getActiveFormGroup(),
                ch.getActiveForm(), pilhaComModelo, ch.getResolvedCustomModel(),
                forma == null ? "" : forma.getExtraFormLayer());
        // A body whose geo is not in GeckoLib's baked cache counts as no body, so the caller falls
        // back to normal rendering.
        return c != null && GeckoLibCache.getBakedModels().containsKey(de(c).geo) ? c : null;
    }

    @Nullable
    public static Corpos2 de(@Nullable Player jogador) {
        // A player without the stats capability gives null data, and de(StatsData) then returns
        // null.
        return jogador == null ? null : de(StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null));
    }

    /** O geo do corpo do jogador, ou {@code null} sem corpo da Rede 2. */
    @Nullable
    public static ResourceLocation modelo(@Nullable Player jogador) {
        Corpos2 c = de(jogador);
        return c == null ? null : de(c).geo;
    }

    /**
     * Preenche {@link #CORES} com as cores do jogador e das fases e devolve o
     * que o corpo resolve sobre elas.
     */
    private static boolean cores(Corpos2 c, StatsData data) {
        com.dragonminez.common.stats.character.Character ch = data.getCharacter();
        CORES[0] = ch.getRgbBodyColor();
        CORES[1] = ch.getRgbBodyColor2();
        CORES[2] = ch.getRgbBodyColor3();
        CORES[3] = ch.getRgbHairColor();

        // a forma ativa e a da pilha pintam por cima das cores do jogador
        if (ch.hasActiveForm()) por(ch.getActiveFormData(), 1f);
        // The stack form is applied after the active form, so its non-null colours win at full
        // weight.
        if (ch.hasActiveStackForm()) por(ch.getActiveStackFormData(), 1f);

        // Action Mode carregando: a proxima fase entra com o peso da carga
        if (data.getStatus().isActionCharging()) {
            com.dragonminez.common.stats.extras.ActionMode acao = data.getStatus().getSelectedAction();
            com.dragonminez.common.config.FormConfig.FormData fase = null;
            if (acao == com.dragonminez.common.stats.extras.ActionMode.FORM) {
                fase = com.dragonminez.common.util.TransformationsHelper.getNextAvailableForm(data);
            } else if (acao == com.dragonminez.common.stats.extras.ActionMode.STACK) {
                fase = com.dragonminez.common.util.TransformationsHelper.getNextAvailableStackForm(data);
            }
            if (fase != null) {
                // The charge is read on a 0..100 scale and clamped to 0..1. Example: a charge of
                // 40 gives 0.4, and 150 gives 1.
                float carga = Mth.m_14036_(data.getResources().getActionCharge() / 100.0f, 0f, 1f);
                por(fase, carga);
            }
        }

        // CORES is a shared buffer, so every call overwrites the colours an earlier caller was
        // given.
        return c.resolver(CORES);
    }

    /** Funde as cores da {@code fase} ao chao com um peso (0..1). */
    private static void por(@Nullable com.dragonminez.common.config.FormConfig.FormData fase, float peso) {
        if (fase == null) return;
        por(0, fase.getRgbBodyColor1(), peso);
        por(1, fase.getRgbBodyColor2(), peso);
        por(2, fase.getRgbBodyColor3(), peso);
        por(3, fase.getRgbHairColor(), peso);
    }

    /** Funde uma cor da fase no slot com o peso; slot sem tinta fica como esta. */
    private static void por(int indice, @Nullable float[] cor, float peso) {
        if (cor == null || peso <= 0f) return;
        // At full weight, or when the slot has no colour yet, the phase colour replaces the slot
        // outright. Otherwise the two are lerped by peso.
        CORES[indice] = peso >= 1f || CORES[indice] == null
                ? cor
                : DMZSkinLayer.lerpColor(peso, CORES[indice], cor);
    }

    /**
     * Pecas do corpo para o estado do jogador: cada par e (textura, tinta).
     * Sem corpo da Rede 2, devolve {@code false} e a camada da pele pinta
     * normalmente.
     */
    public static boolean camadas(StatsData data, BiConsumer<ResourceLocation, float[]> versao) {
        Corpos2 c = de(data);
        if (c == null) return false;
        Arquivos a = de(c);
        boolean claro = cores(c, data);
        // Only LARANJA with its symbol turned off gets the no-mark layer.
        boolean semMarcaC = c == Corpos2.LARANJA && !config.simbolo(c);
        float[] c1 = CORES[0], c2 = CORES[1], c3 = CORES[2], cab = CORES[3];

        // A light body uses one pre-coloured texture untinted. Otherwise each colour layer is
        // tinted, and the fixed texture goes on top of them untinted.
        if (claro) {
            versao.accept(a.corpo, BRANCO);
        } else {
            camada(a, 0, c1, versao);
            camada(a, 1, c2, versao);
            camada(a, 2, c3, versao);
            camada(a, 3, cab, versao);
            versao.accept(a.fixo, BRANCO);
        }
        // sem simbolo: por ultimo, por cima das outras
        if (semMarcaC) {
            // This is tinted with c1 only when the body is not light and c1 exists. Otherwise it
            // is the plain texture in white.
            versao.accept(claro ? a.semMarca : a.semMarcaCor, !claro && c1 != null ? c1 : BRANCO);
        }
        return true;
    }

    /** Emite a textura da cor {@code indice} ({@code corpo2_cN}), se o corpo a tiver. */
    private static void camada(Arquivos a, int indice, @Nullable float[] rgb,
            BiConsumer<ResourceLocation, float[]> versao) {
        if (a.cor[indice] != null && rgb != null) versao.accept(a.cor[indice], rgb);
    }

    /** Cor primaria da pele com o corpo da Rede 2, ou {@code null} sem ele. */
    @Nullable
    public static float[] pele(@Nullable StatsData data) {
        Corpos2 c = de(data);
        if (c == null) return null;
        cores(c, data);
        // This returns the shared CORES slot itself, which the next colour resolution replaces.
        return CORES[0];
    }

    /**
     * Pele do rosto: {@code [0]} = cor do espaco {@link Corpos2#espacoDoRosto()},
     * {@code [1]} = cor primaria da pele. {@code null} sem corpo da Rede 2.
     */
    private static final float[][] ROSTO = new float[2][];

    @Nullable
    public static float[][] peleDoRosto(@Nullable StatsData data) {
        Corpos2 c = de(data);
        if (c == null) return null;
        cores(c, data);
        // espacoDoRosto must be an index into CORES, 0..3. ROSTO is shared, so it is overwritten
        // on every call.
        ROSTO[0] = CORES[c.espacoDoRosto()];
        ROSTO[1] = CORES[0];
        return ROSTO;
    }

    /**
     * A cor do olho que o cliente desenha: quando a nativa esta perto do olho
     * padrao da raca ({@link Corpos2#perto}), troca pela do jogador.
     */
    public static float[] olho(@Nullable com.dragonminez.common.config.FormConfig.FormData fase,
            @Nullable float[] nativa, @Nullable float[] jogador, boolean sobrancelha) {
        // If any input is missing, the native colour comes back unchanged.
        if (fase == null || nativa == null || jogador == null) return nativa;
        Corpos2 c = Corpos2.daForma(fase.getName());
        if (c == null || !config.olhosDoJogador() || !liga(c)) return nativa;
        int base = sobrancelha ? de(c).olho2 : de(c).olho1;
        return base >= 0 && Corpos2.perto(base, nativa) ? jogador : nativa;
    }

    /** Antenas so no corpo LARANJA. */
    public static boolean antenas(@Nullable StatsData data) {
        return de(data) == Corpos2.LARANJA;
    }

    /**
     * Mostra as pecas do corpo conforme a roupa vestida; o simbolo so aparece
     * sobre roupa no tronco.
     */
    public static void objetos(BakedGeoModel modelo, Player jogador) {
        // Models without c2_peito are left untouched.
        if (!tem(modelo)) return;
        // One config snapshot is used for the whole call, so a reload part-way through cannot mix
        // two configs.
        Corpos2Config q = config;
        // espectador nao mostra os objetos
        boolean objetos = q.objetos() && !jogador.m_5833_();
        // a roupa que o jogador VE: a propria ou a do Cosmetic Armor
        net.minecraft.world.item.ItemStack peito = veste(jogador, EquipmentSlot.CHEST);
        boolean nuBusto = !roupa(peito);
        boolean nuMembros = !roupa(veste(jogador, EquipmentSlot.LEGS)) && !roupa(veste(jogador, EquipmentSlot.FEET));
        por(modelo, "c2_peito", objetos && nuBusto);
        por(modelo, "c2_braco_d", objetos && nuBusto);
        por(modelo, "c2_braco_e", objetos && nuBusto);
        por(modelo, "c2_perna_d", objetos && nuMembros);
        por(modelo, "c2_perna_e", objetos && nuMembros);
        por(modelo, "c2_cupula", objetos && !roupa(veste(jogador, EquipmentSlot.HEAD)));
        // o simbolo por cima da roupa
        por(modelo, "c2_simbolo", !jogador.m_5833_() && roupa(peito)
                && q.simboloNaRoupa(Corpos2.LARANJA) && roupaNoTronco(jogador, peito));
    }

    /** Sem roupa: todas as pecas seguem {@code objetos}, sem simbolo. */
    public static void semRoupa(BakedGeoModel modelo) {
        if (!tem(modelo)) return;
        boolean objetos = config.objetos();
        por(modelo, "c2_peito", objetos);
        por(modelo, "c2_braco_d", objetos);
        por(modelo, "c2_braco_e", objetos);
        por(modelo, "c2_perna_d", objetos);
        por(modelo, "c2_perna_e", objetos);
        por(modelo, "c2_cupula", objetos);
        por(modelo, "c2_simbolo", false);
    }

    /** O modelo tem as pecas do corpo? Basta o osso {@code c2_peito}. */
    private static boolean tem(BakedGeoModel modelo) {
        return BakedBoneLookup.getBone(modelo, "c2_peito").isPresent();
    }

    /** Liga/desliga uma peca por nome; ossos ausentes sao ignorados. */
    private static void por(BakedGeoModel modelo, String nome, boolean mostrar) {
        GeoBone osso = BakedBoneLookup.getBone(modelo, nome).orElse(null);
        if (osso != null) osso.setHidden(!mostrar);
    }

    /** A roupa que o mundo enxerga no slot: a real, ou o cosmetico que cobriu ela. */
    private static net.minecraft.world.item.ItemStack veste(Player jogador, EquipmentSlot s) {
        net.minecraft.world.item.ItemStack real = jogador.m_6844_(s);
        if (com.dragonminez.client.render.compat.CosmeticArmorCompat.isLoaded()) {
            net.minecraft.world.item.ItemStack cosmetico =
                    com.dragonminez.client.render.compat.CosmeticArmorCompat.getCosmeticStack(jogador, s);
            // A non-null cosmetic stack hides the real one.
            if (cosmetico != null) return cosmetico;
        }
        return real;
    }

    /**
     * {@code true} para armadura nao vazia ({@code ArmorItem} ou
     * {@link DbzArmorTextured}) cujo id de descricao nao contem "pothala".
     */
    private static boolean roupa(net.minecraft.world.item.ItemStack peca) {
        return !peca.m_41619_()
                && (peca.m_41720_() instanceof net.minecraft.world.item.ArmorItem
                || peca.m_41720_() instanceof com.dragonminez.common.init.armor.DbzArmorTextured)
                && !peca.m_41778_().contains("pothala");
    }

    /**
     * {@code true} se a roupa do peito e uma {@link DbzArmorTextured} (nao capa)
     * e o jogador nao esta com armored ligado.
     */
    private static boolean roupaNoTronco(Player jogador, net.minecraft.world.item.ItemStack peito) {
        // Capes never count as torso clothing, even though they are DbzArmorTextured.
        if (!(peito.m_41720_() instanceof DbzArmorTextured) || peito.m_41720_() instanceof DbzArmorCapeItem) return false;
        StatsData dados = StatsProvider.get(StatsCapability.INSTANCE, jogador).orElse(null);
        // A player without stats data gives false.
        return dados != null && !dados.getCharacter().getArmored();
    }

    /**
     * Esconde os filhos {@code c2_*} visiveis de {@code raiz} e devolve a
     * mascara dos que escondeu (so os 31 primeiros filhos).
     */
    public static int esconder(GeoBone raiz) {
        int mascara = 0, i = 0;
        // Bit i of the mask stands for the child at position i. Only the first 31 children are
        // tracked, so a c2_ child past index 30 is never hidden here. Example: hiding children 0
        // and 2 gives mask 5.
        for (GeoBone osso : raiz.getChildBones()) {
            if (i < 31 && !osso.isHidden() && osso.getName().startsWith("c2_")) {
                osso.setHidden(true);
                mascara |= 1 << i;
            }
            i++;
        }
        return mascara;
    }

    /** Devolve a visibilidade tocada por {@link #esconder}. */
    public static void mostrar(GeoBone raiz, int mascara) {
        // A zero mask means esconder hid nothing, so the walk is skipped.
        if (mascara == 0) return;
        int i = 0;
        for (GeoBone osso : raiz.getChildBones()) {
            // This relies on raiz having the same children in the same order as when esconder
            // built the mask. Only the bits set there are shown again, so bones that were already
            // hidden stay hidden.
            if (i < 31 && (mascara & (1 << i)) != 0) osso.setHidden(false);
            i++;
        }
    }

    /** A proporcao do corpo LARANJA, ou {@code null} se neutra ou em outro corpo. */
    @Nullable
    public static Corpos2Config.Proporcao proporcao(@Nullable Player jogador) {
        Corpos2Config q = config;
        return q.proporcao().neutra() || de(jogador) != Corpos2.LARANJA ? null : q.proporcao();
    }

    /**
     * Monta as camadas de cima (polido, crua, marca) com alfa visivel e
     * devolve quantas entraram.
     */
    private static final int MAX = 3;
    private static final ResourceLocation[] CIMA = new ResourceLocation[MAX];
    private static final float[] CIMA_ALFA = new float[MAX];
    private static final boolean[] CIMA_ACESA = new boolean[MAX];
    private static int cima;

    public static int porCima(Player jogador, Corpos2 corpos) {
        // CIMA, CIMA_ALFA and CIMA_ACESA are shared and rewritten on every call. textura, tipo,
        // alfa and luz are only valid for i below the count returned by the latest call.
        cima = 0;

        Corpos2Config q = config;
        Arquivos a = de(corpos);
        int degrau = JogadorII.degrau(jogador.m_19879_(), corpos.forma.raca);
        poe(a.polido, q.alfaPolido(degrau), false);
        // Milliseconds are folded into the current hour and turned into seconds, so the value
        // stays in 0..3600. Example: 7_200_500 ms gives 0.5.
        poe(a.crua, q.alfaCrua(degrau, net.minecraft.Util.m_137550_() % 3_600_000L / 1000.0, JogadorII.reduzido()), true);
        poe(a.marca, q.alfaMarca(corpos, degrau), true);

        return cima;
    }

    private static void poe(ResourceLocation tex, float alfa, boolean acesa) {
        // Layers with alpha at or below 0.004 take no slot. The slots fill in call order: polido,
        // crua, marca.
        if (alfa <= 0.004f || cima >= MAX) return;
        CIMA[cima] = tex; CIMA_ALFA[cima] = alfa; CIMA_ACESA[cima] = acesa;
        cima++;
    }

    public static ResourceLocation textura(int i) { return CIMA[i]; }
    /** Render translucido da camada {@code i}. */
    public static net.minecraft.client.renderer.RenderType tipo(int i) {
        return com.dragonminez.client.render.util.ModRenderTypes.skinOverlayTranslucent(CIMA[i]);
    }
    public static float alfa(int i) { return CIMA_ALFA[i]; }
    /** Camada acesa usa luz cheia; as outras, a luz do mundo. */
    public static int luz(int i, int embaixo) {
        // 15728880 is Minecraft's packed full-bright light (block and sky both 15), so an acesa
        // layer ignores the world light.
        return CIMA_ACESA[i] ? 15728880 : embaixo;
    }

    private static void recarregar(ResourceManager manager) {
        // A missing or unreadable file falls back to the defaults, replacing the previous config
        // rather than keeping it.
        Corpos2Config novo = Corpos2Config.PADRAO;
        java.util.Optional<Resource> arquivo = manager.m_213713_(
                ResourceLocation.fromNamespaceAndPath("dragonminez", "divino/visual/corpos2.json"));
        if (arquivo.isPresent()) {
            try (java.io.Reader leitura = arquivo.get().m_215508_()) {
                novo = Corpos2Config.ler(VisualArquivos.objeto(leitura, "divino/visual/corpos2.json"));
            } catch (Exception e) {
                LogUtils.getLogger().warn("[corpos2] {} (valem os padroes)", e.toString());
            }
        }
        // This is a single volatile write, so readers see either the old config or the new one
        // whole.
        config = novo;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Recarga {
        @SubscribeEvent
        public static void registrarCorpos2(RegisterClientReloadListenersEvent event) {
            // This runs on each client resource reload, so edits to the JSON take effect without a
            // restart.
            event.registerReloadListener((ResourceManagerReloadListener) Corpos2Cliente::recarregar);
        }
    }
}

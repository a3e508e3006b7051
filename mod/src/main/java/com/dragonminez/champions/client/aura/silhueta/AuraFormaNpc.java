package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.champions.aura.npc.NpcAuraRegras;
import com.dragonminez.champions.aura.npc.NpcFormaRef;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.VisualDivino;
import com.dragonminez.champions.divino.visual.aura.AuraPatamar;
import com.dragonminez.champions.divino.visual.logica.VisualConfig;
import com.dragonminez.champions.divino.visual.patamar2.logica.PaletasII;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

/** Aura de forma dos NPCs e dos dubles no cliente; também decide a reserva. */
public final class AuraFormaNpc {

    private AuraFormaNpc() {}

    /**
     * Only an explicit "false" (any case) turns the reserve off. A missing property counts as
     * "true".
     */
    public static final boolean RESERVA = !"false".equalsIgnoreCase(
        System.getProperty("dragonminez.champions.auraNpcReserva","true"));

    /** Distância máxima da câmera para a reserva. */
    static final double RESERVA_DISTANCIA = 64.0d;

    /**
     * Parsed refs, keyed by their text key. Keys that fail to parse are never stored here.
     */
    private static final Map<String, NpcFormaRef> REFS = new ConcurrentHashMap<>();

    /**
     * One Config per Patamar II palette id, built on first use and shared afterwards.
     */
    private static final Map<String, AuraSilhuetaFormas.Config> FORMAS_II = new ConcurrentHashMap<>();

    /** Aura exclusiva de cada duble, enquanto a entidade existir. */
    private static final Map<Entity, NpcAuraRegras.Aura> DUBLES = new WeakHashMap<>();

    @Nullable
    public static NpcFormaRef ref(@Nullable String chave) {
        // Keys that NpcFormaRef.eh rejects return null without being parsed or cached.
        if (!NpcFormaRef.eh(chave)) return null;
        NpcFormaRef r = REFS.get(chave);
        if (r == null && (r = NpcFormaRef.ler(chave)) != null) {
            // The whole cache is dropped rather than evicting one entry, so it holds at most about
            // 129 refs.
            if (REFS.size() > 128) REFS.clear();
            REFS.put(chave,r);
        }
        return r;
    }

    /** Forma efetiva da entidade (duble tem id negativo). Null quando não há. */
    @Nullable
    public static NpcFormaRef de(@Nullable Entity entidade) {
        if (entidade == null || !AuraSilhuetaNpc.LIGADO) return null;
        // A negative m_19879_() marks a duble. Its form comes only from the aura registered by
        // duble(), never from forced requests.
        if (entidade.m_19879_() < 0) {
            // Skips the lookup in the usual case where no dubles are registered.
            if (DUBLES.isEmpty()) return null;
            NpcAuraRegras.Aura a = DUBLES.get(entidade);
            return a == null ? null : ref(a.paleta());
        }
        // Other entities take their form from the active forced request. An absent or expired
        // request gives null.
        AuraSilhuetaPedido p = AuraSilhuetaApi.ativo(entidade.m_19879_());
        return p == null ? null : ref(p.paleta);
    }

    /** Aura exclusiva para uma entidade (duble). Recebe o nome da aura e o tipo do mob. */
    public static void duble(@Nullable Entity entidade, @Nullable String nomeAura, @Nullable String tipoDoMob) {
        if (entidade == null || !AuraSilhuetaNpc.LIGADO) return;
        // Forma reconhecível define a paleta; sem ela, usa as regras padrão pelo tipo da entidade.
        NpcFormaRef pura = NpcFormaRef.deForma(tipoDoMob, -1, Double.NaN);
        NpcAuraRegras.Aura a = pura != null ? new NpcAuraRegras.Aura(pura.texto(),1.0F,"")
            : AuraSilhuetaNpc.padrao().duble(nomeAura, String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(entidade.m_6095_())));
        // A null aura from the default rules keeps any aura already stored for this entity.
        if (a != null) DUBLES.put(entidade,a);
    }

    /** Aura exclusiva de uma entidade (duble). Null se não foi definida. */
    @Nullable
    static NpcAuraRegras.Aura auraDoDuble(Entity entidade) { return DUBLES.isEmpty() ? null : DUBLES.get(entidade); }

    /** Config da silhueta para a forma do NPC. */
    @Nullable
    public static AuraSilhuetaFormas.Config config(@Nullable NpcFormaRef ref) {
        if (ref == null) return null;
        // Patamar II: paleta própria quando a parte AURA do visual divino está ligada e há def para ela.
        FormaII fII = FormaII.porId(ref.raca());
        // BLUE never takes the Patamar II palette and always falls through to the regular form
        // lookup.
        if (fII != null && fII != FormaII.BLUE && fII.ehForma(ref.grupo(),ref.forma())
            && VisualDivino.ligado(VisualConfig.Parte.AURA)) {
            FormConfig.FormData dados = dados(ref);
            // An explicit FALSE disables the silhouette entirely. A null flag falls through.
            if (dados != null && Boolean.FALSE.equals(dados.getSilhouetteAura().getEnabled())) return null;
            String paleta = PaletasII.id(ref.raca(),ref.grau());
            // Without a def for this palette, the regular form config below is used.
            if (AuraPatamar.defDe(paleta) != null) return configII(paleta);
        }
        return AuraSilhuetaFormas.deForma(ref.raca(), ref.grupo(), ref.forma());
    }

    /** Config da silhueta com a paleta do Patamar II, guardada por id. */
    private static AuraSilhuetaFormas.Config configII(String paleta) {
        return FORMAS_II.computeIfAbsent(paleta, p -> new AuraSilhuetaFormas.Config(p,null,1.0F,0.35F,true,true,true,true,true,true,0.0F, null));
    }

    /** Dados da forma no config; null se não houver ou falhar. */
    @Nullable
    public static FormConfig.FormData dados(@Nullable NpcFormaRef ref) {
        if (ref == null) return null;
        // Config lookup errors become null, so render callers never see the exception.
        try { return ConfigManager.getForm(ref.raca(), ref.grupo(), ref.forma()); }
        catch (RuntimeException ignorada) { return null; }
    }

    /** Cor RGB da aura da forma (0.0 – 1.0). */
    @Nullable
    static float[] cor(@Nullable NpcFormaRef ref) {
        FormConfig.FormData dados = dados(ref);
        return dados == null ? null : dados.getRgbAuraColor();
    }

    /** Entidade de saga carregando ou transformando. */
    static boolean carregando(Entity entidade) {
        // Only positive ids qualify, so dubles never count as charging.
        return entidade.m_19879_() > 0 && entidade instanceof DBSagasEntity sagas
            && (sagas.isCharge() || sagas.isTransforming());
    }

    /** Cor da aura clássica pela forma da entidade, ou o padrão. */
    public static int corClassica(@Nullable Entity entidade, int padrao) {
        NpcFormaRef ref = de(entidade);
        FormConfig.FormData dados = ref == null ? null : dados(ref);
        float[] cor = dados == null ? null : dados.getRgbAuraColor();
        // Fewer than three channels falls back to padrao.
        if (cor == null || cor.length < 3) return padrao;
        // Each channel is clamped to 0..1 and scaled to 0..255. For example, {1.0, 0.5, 0.0} gives
        // 0xFF8000, since 127.5 rounds to 128.
        return (Math.round(c01(cor[0]) * 255F) << 16)
            | (Math.round(c01(cor[1]) * 255F) << 8)
            | Math.round(c01(cor[2]) * 255F);
    }

    /** Tipo de aura da forma da entidade, ou o padrão quando vazio. */
    @Nullable
    public static String tipoClassico(@Nullable Entity entidade, @Nullable String padrao) {
        NpcFormaRef ref = de(entidade);
        FormConfig.FormData dados = ref == null ? null : dados(ref);
        String tipo = dados == null ? null : dados.getAuraType();
        return tipo == null || tipo.isBlank() ? padrao : tipo;
    }

    /** Se a reserva vale para a entidade: forma com silhueta, visível e até RESERVA_DISTANCIA da câmera. */
    public static boolean reserva(@Nullable Entity entidade) {
        if (!RESERVA || entidade == null) return false;
        NpcFormaRef ref = de(entidade);
        // Cheap checks come first, so the camera is read only for entities that have a silhouette
        // config.
        if (ref == null || entidade.m_20145_() || config(ref) == null) return false;
        // Compares squared distances to avoid a square root. A limit of 64 becomes 4096.
        return Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()
            .m_82557_(entidade.m_20182_()) <= RESERVA_DISTANCIA * RESERVA_DISTANCIA;
    }

    private static float c01(float v) { return Math.max(0.0F, Math.min(1.0F, v)); }

    /** Esquece as auras dos dubles. */
    static void limpar() { DUBLES.clear(); }
}

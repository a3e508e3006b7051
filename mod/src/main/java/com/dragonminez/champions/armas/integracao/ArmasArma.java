package com.dragonminez.champions.armas.integracao;

import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.dados.DadosArmas;
import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.lutadivina.LutaDivinaEstado;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.combat.weapon.WeaponAttributes;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

// a arma na mao e o estilo que ela pede: o perfil da stack (regra da NBT, do item ou da tag do
// weapon_styles.json, mais a arma e a familia detectadas), o estilo forcado, o base e o divino,
// e o par de estilos que a logica usa. Os estilos sao indices de ArmasDados.atual().estilosIds().
public final class ArmasArma {

    private ArmasArma() {}

    /** Chave da regra gravada na stack; vence o item e a tag. */
    public static final String NBT = "dmz_armas_estilo";

    // ─── o perfil da stack ─────────────────────────────────────────────────

    // o que a stack diz: a regra que vale (modo null = sem regra), de onde ela veio, e a arma e a
    // familia detectadas pelo item e pela categoria do Better Combat
    public static final class Perfil {
        public static final Perfil VAZIO = new Perfil(null, null, "", -1, -1, null, 0.0);

        public final ArmasConfig.Modo modo;
        public final String estilo;
        public final String fonte;
        public final int armaDetectada;
        public final int familia;
        public final String categoria;
        public final double alcanceDoItem;

        Perfil(ArmasConfig.Modo modo, String estilo, String fonte, int armaDetectada, int familia,
               String categoria, double alcanceDoItem) {
            this.modo = modo;
            this.estilo = estilo;
            this.fonte = fonte;
            this.armaDetectada = armaDetectada;
            this.familia = familia;
            this.categoria = categoria;
            this.alcanceDoItem = alcanceDoItem;
        }

        Perfil comRegra(ArmasConfig.Modo m, String e, String f) {
            return new Perfil(m, e, f, armaDetectada, familia, categoria, alcanceDoItem);
        }

        // "FORCE:relampago (item minecraft:iron_sword)", "NONE (stack)" ou "AUTO"
        public String descrever() {
            if (modo == null) return "AUTO";
            String s = modo == ArmasConfig.Modo.NONE || estilo == null ? modo.name() : modo.name() + ":" + estilo;
            return fonte == null || fonte.isEmpty() ? s : s + " (" + fonte + ")";
        }
    }

    private record Chave(ArmasConfig config, Item item) {}

    // perfil sem a NBT, por config e item; a config nova ou tags novas limpam tudo
    private static final Map<Chave, Perfil> PERFIS = new ConcurrentHashMap<>();

    public static void esquecerPerfis() {
        PERFIS.clear();
    }

    public static Perfil perfil(ItemStack s) {
        return perfil(s, ArmasConfig.atual());
    }

    static Perfil perfil(ItemStack s, ArmasConfig cfg) {
        if (s == null || s.m_41619_()) return Perfil.VAZIO;
        // A regra da NBT vence a do item e a da tag.
        CompoundTag t = s.m_41737_(NBT);
        Perfil doItem = PERFIS.computeIfAbsent(new Chave(cfg, s.m_41720_()), k -> doItem(s, cfg));
        if (t != null) {
            ArmasConfig.Modo m = ArmasConfig.Modo.de(t.m_128461_("mode"));
            String e = t.m_128461_("style").trim().toLowerCase(Locale.ROOT);
            // Uma regra da NBT que nao le (modo desconhecido, estilo vazio fora do NONE) fica de fora.
            if (m == ArmasConfig.Modo.NONE) return doItem.comRegra(m, null, "stack");
            if (m != null && !e.isEmpty()) return doItem.comRegra(m, e, "stack");
        }
        return doItem;
    }

    private static Perfil doItem(ItemStack s, ArmasConfig cfg) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        WeaponAttributes a = WeaponRegistry.getAttributes(s);
        String cat = a == null ? null : a.category();
        String ns = id == null ? null : id.m_135827_(), path = id == null ? null : id.m_135815_();
        Perfil p = new Perfil(null, null, "", ArmasRegras.armaPorItem(ns, path, cat),
                ArmasRegras.familia(cat, path, null), cat, a == null ? 0.0 : a.attackRange());
        ArmasConfig.Regra r = cfg.regraDoItem(id);
        if (r != null) return p.comRegra(r.modo(), r.estilo(), "item " + id);
        for (ArmasConfig.RegraTag rt : cfg.regrasDeTag()) {
            // A primeira tag na ordem do arquivo que casa vence, como em regraDaTag.
            try {
                if (s.m_204117_(rt.tag())) return p.comRegra(rt.regra().modo(), rt.regra().estilo(), "tag " + rt.texto());
            } catch (RuntimeException tagQueFalhou) { /* segue as outras */ }
        }
        return p;
    }

    private static Perfil perfil(LivingEntity e) {
        return e == null ? Perfil.VAZIO : perfil(e.m_21205_(), ArmasConfig.de(e));
    }

    /** Grava a regra na stack. {@code estilo} null so com modo NONE. */
    public static boolean porNaPilha(ItemStack s, String estilo, String modo) {
        if (s == null || s.m_41619_()) return false;
        ArmasConfig.Modo m = ArmasConfig.Modo.de(modo);
        if (m == null) return false;
        String e = estilo == null ? null : estilo.trim().toLowerCase(Locale.ROOT);
        if (m != ArmasConfig.Modo.NONE && !estiloDeArma(e)) return false;
        CompoundTag t = new CompoundTag();
        if (m != ArmasConfig.Modo.NONE) t.m_128359_("style", e);
        t.m_128359_("mode", m.name());
        s.m_41784_().m_128365_(NBT, t);
        return true;
    }

    /** Tira a regra da stack; false se ela nao tinha. */
    public static boolean limparPilha(ItemStack s) {
        if (s == null || s.m_41619_() || s.m_41737_(NBT) == null) return false;
        s.m_41749_(NBT);
        return true;
    }

    // ─── o catalogo de estilos ─────────────────────────────────────────────

    public static String[] idsDosEstilos() {
        return ArmasDados.atual().estilosIds().toArray(new String[0]);
    }

    public static int indiceDoEstilo(String id) {
        return id == null ? -1 : ArmasDados.atual().estilosIds().indexOf(id);
    }

    private static JsonObject json(String id) {
        DadosArmas d = ArmasDados.atual();
        if (id == null || d.estilos == null || !d.estilos.has("estilos")) return null;
        JsonObject es = d.estilos.getAsJsonObject("estilos");
        return es.has(id) && es.get(id).isJsonObject() ? es.getAsJsonObject(id) : null;
    }

    private static String idDe(int indice) {
        List<String> ids = ArmasDados.atual().estilosIds();
        return indice >= 0 && indice < ids.size() ? ids.get(indice) : null;
    }

    private static String grupoDe(String id, JsonObject o) {
        return o.has("grupo") && o.get("grupo").isJsonPrimitive() ? o.get("grupo").getAsString() : id;
    }

    /** Mecanica do estilo (indice em {@link K#MEC_NOMES}); sem "mecanica" no json, 0; -1 se nao existe. */
    public static int mecDoEstilo(String id) {
        JsonObject o = json(id);
        if (o == null) return -1;
        return o.has("mecanica") ? K.indice(K.MEC_NOMES, o.get("mecanica").getAsString()) : 0;
    }

    // estilo que uma arma de item pode levar: existe, nao e divino e nao e de ki (a mecanica de ki
    // so aceita a lamina de ki, nunca um item)
    public static boolean estiloDeArma(String id) {
        JsonObject o = json(id);
        if (o == null || "divino".equals(grupoDe(id, o))) return false;
        int mec = mecDoEstilo(id);
        return mec >= 0 && mec != K.MEC.KI;
    }

    // ─── a arma na mao ─────────────────────────────────────────────────────

    /** A mao principal tem uma arma (item detectado ou com regra de estilo), exceto regra NONE. */
    public static boolean armaNaMao(LivingEntity e) {
        Perfil p = perfil(e);
        if (p == Perfil.VAZIO || p.modo == ArmasConfig.Modo.NONE) return false;
        return p.modo != null || p.armaDetectada >= 0 || p.familia >= 0;
    }

    /** A lamina de ki esta sacada: mao principal vazia e a manipulacao de ki ligada com um tipo. */
    public static boolean armaDeKi(LivingEntity e) {
        return e instanceof Player p && p.m_21205_().m_41619_() && PlayerAttackHelper.isKiWeaponActive(p);
    }

    /** Tipo da lamina de ki (0 lamina, 1 ceifa, 2 lanca-garra), ou -1 sem lamina de ki. */
    public static int kiTipo(LivingEntity e) {
        if (!armaDeKi(e)) return -1;
        StatsData st = StatsProvider.get(StatsCapability.INSTANCE, e).orElse(null);
        int t = ArmasRegras.kiTipo(st == null ? null : st.getStatus().getKiWeaponType());
        return t < 0 ? 0 : t;
    }

    /** A arma (indice em {@link K#ARMAS_IDS}) que a mao empunha, ou -1. */
    public static int armaDe(LivingEntity e) {
        if (armaDeKi(e)) return K.ARMA.KI;
        Perfil p = perfil(e);
        if (p == Perfil.VAZIO || p.modo == ArmasConfig.Modo.NONE) return -1;
        if (p.armaDetectada >= 0) return p.armaDetectada;
        // Um item sem arma conhecida com regra de estilo empunha a arma padrao da mecanica.
        return p.modo != null && p.estilo != null ? ArmasRegras.armaPadrao(mecDoEstilo(p.estilo)) : -1;
    }

    /** A arma do estilo base: a da familia do item, ou -1 (soco). */
    public static int armaDoBase(LivingEntity e) {
        Perfil p = perfil(e);
        return p.familia >= 0 && p.familia < ArmasRegras.ARMA_DA_FAMILIA.length
                ? ArmasRegras.ARMA_DA_FAMILIA[p.familia] : -1;
    }

    /** Fator de alcance da arma da mao sobre o da sua familia; 1 sem familia. */
    public static double alcance(LivingEntity e) {
        Perfil p = perfil(e);
        if (p.familia < 0 || p.familia >= ArmasRegras.ALCANCE_REF.length) return 1.0;
        return ArmasRegras.fatorAlcance(p.alcanceDoItem, ArmasRegras.ALCANCE_REF[p.familia]);
    }

    /** A arma da mao aceita a mecanica? A regra ACCEPT soma a mecanica do seu estilo. */
    public static boolean aceita(int mec, LivingEntity e) {
        if (mec < 0 || e == null) return false;
        Perfil p = perfil(e);
        if (p.modo == ArmasConfig.Modo.NONE) return false;
        if (p.modo == ArmasConfig.Modo.ACCEPT && p.estilo != null && mecDoEstilo(p.estilo) == mec) return true;
        return ArmasRegras.aceita(mec, armaDe(e));
    }

    /** Voo: habilidade de voar, elytra ou a skill "fly" ativa. */
    public static boolean voando(LivingEntity e) {
        if (!(e instanceof Player p)) return false;
        if (p.m_150110_().f_35935_ || p.m_21255_()) return true;
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, p)
                    .map(d -> d.getSkills().isSkillActive("fly")).orElse(false);
        } catch (RuntimeException | LinkageError ignorado) {
            return false;
        }
    }

    // ─── os estilos que a mao decide ───────────────────────────────────────

    /** Estilo FORCE da arma na mao, ligado na config, ou -1. */
    public static int estiloForcado(LivingEntity e) {
        if (e == null) return -1;
        Perfil p = perfil(e);
        if (p.modo != ArmasConfig.Modo.FORCE || p.estilo == null) return -1;
        if (!ArmasConfig.de(e).estiloLigado(p.estilo, true)) return -1;
        return indiceDoEstilo(p.estilo);
    }

    /** Estilo divino do portador de mao vazia (sem lamina de ki), ou -1. */
    public static int estiloDivino(LivingEntity e) {
        if (e == null || !e.m_21205_().m_41619_() || armaDeKi(e)) return -1;
        int i = indiceDoEstilo(LutaDivinaEstado.estilo(e));
        return i >= 0 && ArmasConfig.de(e).estiloLigado(idDe(i), false) ? i : -1;
    }

    /**
     * Estilo base: o "base_" da familia da arma na mao; de mao vazia, o divino. -1 se nenhum vale
     * (regra NONE, familia desconhecida ou estilo desligado).
     */
    public static int estiloBase(LivingEntity e) {
        if (e == null) return -1;
        if (e.m_21205_().m_41619_()) return estiloDivino(e);
        Perfil p = perfil(e);
        if (p.modo == ArmasConfig.Modo.NONE || p.familia < 0) return -1;
        String id = "base_" + ArmasRegras.FAMILIAS[p.familia];
        int i = indiceDoEstilo(id);
        return i >= 0 && ArmasConfig.de(e).estiloLigado(id, false) ? i : -1;
    }

    /** Estilo de ki da lamina sacada ("ki", "ki_ceifa" ou "ki_lanca"), ou -1. */
    public static int estiloDoKi(LivingEntity e) {
        int t = kiTipo(e);
        if (t < 0) return -1;
        String id = ArmasRegras.estiloDoKi(t);
        int i = indiceDoEstilo(id);
        return i >= 0 && ArmasConfig.de(e).estiloLigado(id, false) ? i : -1;
    }

    /**
     * O par equipado como a logica o usa: tira os vazios e os desligados e troca os estilos do
     * grupo "ki" pelo da lamina sacada. Pode voltar com 0, 1 ou 2 estilos.
     */
    public static int[] parDaLogica(int a, int b, LivingEntity e) {
        ArmasConfig cfg = e == null ? ArmasConfig.atual() : ArmasConfig.de(e);
        int ki = e == null ? -1 : estiloDoKi(e);
        List<Integer> out = new ArrayList<>(2);
        for (int i : new int[]{a, b}) {
            String id = idDe(i);
            if (id == null) continue;
            JsonObject o = json(id);
            if (ki >= 0 && o != null && "ki".equals(grupoDe(id, o))) {
                i = ki;
                id = idDe(ki);
            }
            if (!cfg.estiloLigado(id, false) || out.contains(i)) continue;
            out.add(i);
        }
        int[] r = new int[out.size()];
        for (int k = 0; k < r.length; k++) r[k] = out.get(k);
        return r;
    }

    /** Com estilo forcado pela arma nao ha troca de estilo. */
    public static boolean trocaBloqueada(Player p) {
        return estiloForcado(p) >= 0;
    }

    /** Pode usar a guarda de arma: armas ligadas e uma arma na mao. */
    public static boolean guardaPermitida(Player p) {
        return p != null && ArmasConfig.ligado(p) && armaNaMao(p);
    }
}

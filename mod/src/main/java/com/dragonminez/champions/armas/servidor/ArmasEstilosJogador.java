package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.api.combat.WeaponStyleEquipEvent;
import com.dragonminez.champions.api.combat.WeaponStyleUnlockEvent;
import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
import com.dragonminez.champions.regras.RegrasGate;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;

/**
 * Estilos de jogador: o set liberado e os 2 equipados entre os liberados, guardados em NBT persistido,
 * e os pontos de entrada para liberar/equipar.
 *
 * NBT: PlayerPersisted → dmz_armas: lib (ListTag de ids = o set liberado), a (id equipado no slot 0),
 * b (id equipado no slot 1), ativo (0|1: qual dos 2 está ativo), off (armas desligadas para o jogador)
 * e v (versão do schema). O schema antigo (máscara e índices int) é migrado a cada {@link #tag}.
 */
public final class ArmasEstilosJogador {
    static final String TAG = "dmz_armas";
    static final int VERSAO = 2;

    private ArmasEstilosJogador() {}

    /** {@code -Ddmz.armas.livres=true} libera todo estilo equipável. Desligado por padrão; a config
     *  server-side {@code allStylesUnlocked} faz o mesmo. */
    public static final boolean TODOS_LIVRES = Boolean.getBoolean("dmz.armas.livres");

    /**
     * Reading has a side effect: it creates PlayerPersisted and dmz_armas when absent. Type 10 is
     * a compound.
     */
    static CompoundTag tag(Player p) {
        CompoundTag raiz = p.getPersistentData();
        if (!raiz.m_128425_(Player.PERSISTED_NBT_TAG, 10)) {
            raiz.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag per = raiz.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128425_(TAG, 10)) per.m_128365_(TAG, new CompoundTag());
        CompoundTag t = per.m_128469_(TAG);
        // Migração preguiçosa do schema antigo (índices int) para o schema novo (ids).
        migrar(t);
        return t;
    }

    /** Converte uma tag no schema antigo (lib = máscara int, a/b = índices int) para o novo (lib = ListTag
     *  de ids, a/b = string). No-op se já for v2. */
    static void migrar(CompoundTag t) {
        // A missing v reads as 0, so an empty new tag is also rewritten into the v2 layout.
        if (t.m_128451_("v") >= VERSAO) return;
        // Type 3 is an int. Only the old int-form keys are read; anything else starts empty.
        List<String> lib = t.m_128425_("lib", 3) ? ArmasRegras.idsDaMascara(t.m_128451_("lib")) : List.of();
        String estiloA = t.m_128425_("a", 3) ? ArmasRegras.idDoIndiceLegado(t.m_128451_("a")) : "";
        String estiloB = t.m_128425_("b", 3) ? ArmasRegras.idDoIndiceLegado(t.m_128451_("b")) : "";
        int ativo = t.m_128425_("ativo", 3) ? t.m_128451_("ativo") : 0;
        boolean off = t.m_128471_("off");
        // The key set is copied before removal so the loop does not iterate the set it is
        // shrinking.
        for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k); // limpa tudo (chaves antigas) e regrava limpo
        gravarLib(t, new LinkedHashSet<>(lib));
        t.m_128359_("a", estiloA);
        t.m_128359_("b", estiloB.equals(estiloA) ? "" : estiloB); // não deixa o mesmo estilo nos 2 slots
        // Any old value other than 1 becomes 0.
        t.m_128405_("ativo", ativo == 1 ? 1 : 0);
        t.m_128379_("off", off);
        t.m_128405_("v", VERSAO);
    }

    private static Set<String> libDe(CompoundTag t) {
        Set<String> s = new LinkedHashSet<>();
        // Type 8 is a string. Empty ids are skipped.
        ListTag l = t.m_128437_("lib", 8);
        for (int i = 0; i < l.size(); i++) {
            String id = l.m_128778_(i);
            if (!id.isEmpty()) s.add(id);
        }
        return s;
    }

    private static void gravarLib(CompoundTag t, Set<String> ids) {
        ListTag l = new ListTag();
        for (String id : ids) l.add(StringTag.m_129297_(id));
        t.m_128365_("lib", l);
    }

    /** Índice do estilo no arsenal ativo (0..N-1) ou -1. Depende do datapack. */
    static int indice(String estilo) {
        return ArmasArma.indiceDoEstilo(estilo);
    }
    /** Total de estilos no arsenal ativo. */
    static int nEstilos() {
        return ArmasDados.atual().estilosIds().size();
    }

    /** Estilo equipável: existe no arsenal ativo e {@link ArmasBase#equipavel} o aceita. */
    public static boolean equipavel(String id) {
        int i = id == null ? -1 : indice(id);
        return i >= 0 && ArmasBase.equipavel(ArmasDados.atual(), i);
    }

    private static boolean todosLivres() { return TODOS_LIVRES || ArmasConfig.servidor().allStylesUnlocked; }

    /** Libera um estilo. Posta {@link WeaponStyleUnlockEvent}; se cancelado, nada muda.
     *  Preenche o slot 0 se estiver vazio, senão o slot 1 se estiver vazio. Retorna false se já estava
     *  liberado, não é equipável ou o evento foi cancelado. {@code origem} vai no evento e no log. */
    public static boolean liberar(ServerPlayer p, String estilo, String origem) {
        if (p == null || !equipavel(estilo)) return false;
        CompoundTag t = tag(p);
        Set<String> lib = libDe(t);
        if (lib.contains(estilo)) return false;
        // A true return means cancelled. The check runs before any write, so cancellation leaves
        // the tag untouched.
        if (MinecraftForge.EVENT_BUS.post(new WeaponStyleUnlockEvent(p, estilo, origem))) return false;
        lib.add(estilo);
        gravarLib(t, lib);
        // primeira liberação preenche o slot 0; segunda (diferente) preenche o slot 1
        if (t.m_128461_("a").isEmpty()) t.m_128359_("a", estilo);
        else if (t.m_128461_("b").isEmpty() && !t.m_128461_("a").equals(estilo)) t.m_128359_("b", estilo);
        LogUtils.getLogger().info("[armas] {} liberou o estilo {} ({})", p.m_36316_().getName(), estilo, origem);
        mudou(p);
        return true;
    }

    /** Revoga um estilo: tira-o do set liberado e, se estiver equipado, re-equipa o restante via
     *  {@link #equiparIds} (o {@link WeaponStyleEquipEvent} pode cancelar a revogação inteira, sem meio-estado).
     *  Retorna false se o estilo não estava liberado ou se o equipar foi cancelado. */
    public static boolean revogar(ServerPlayer p, String estilo) {
        if (p == null || estilo == null) return false;
        CompoundTag t = tag(p);
        Set<String> lib = libDe(t);
        if (!lib.remove(estilo)) return false;
        String a = t.m_128461_("a"), b = t.m_128461_("b");
        if (estilo.equals(a) || estilo.equals(b)) {
            // The style that stays equipped is moved to slot 0. It is passed with semAvisar so
            // only the mudou below notifies.
            String antes = estilo.equals(a) ? b : a;
            String na = estilo.equals(antes) ? "" : antes;
            // If the equip is cancelled, lib is never written, so the revocation does not happen
            // at all.
            if (!equiparIds(p, na, "", "revoke", true)) return false;
        }
        // Fetched again after equiparIds wrote a and b.
        t = tag(p);
        gravarLib(t, lib);
        mudou(p);
        return true;
    }

    /** Reseta o set liberado e os 2 equipados. Se já estiverem vazios, não posta o
     *  {@link WeaponStyleEquipEvent}; se o evento for cancelado, nada muda. */
    public static void resetar(ServerPlayer p) {
        if (p == null) return;
        CompoundTag t = tag(p);
        // The event fires only when something is equipped. The liberated set is cleared either
        // way.
        if (!t.m_128461_("a").isEmpty() || !t.m_128461_("b").isEmpty()) {
            if (MinecraftForge.EVENT_BUS.post(new WeaponStyleEquipEvent(p, t.m_128461_("a"), t.m_128461_("b"), "", "", "reset"))) return;
        }
        gravarLib(t, new LinkedHashSet<>());
        t.m_128359_("a", "");
        t.m_128359_("b", "");
        t.m_128405_("ativo", 0);
        mudou(p);
    }

    /** Ids liberados. Em {@link #TODOS_LIVRES} ou com {@code allStylesUnlocked}, é todo estilo equipável;
     *  senão o set da {@code lib} do jogador. */
    public static Set<String> liberadosIds(ServerPlayer p) {
        if (p == null) return Set.of();
        // With everything free, the player's lib is ignored. Validation in equiparIds uses this
        // set too.
        if (todosLivres()) {
            Set<String> s = new LinkedHashSet<>();
            for (String id : ids()) if (equipavel(id)) s.add(id);
            return s;
        }
        return libDe(tag(p));
    }
    /** True se o estilo (por id) está no set liberado do jogador. */
    public static boolean liberado(ServerPlayer p, String id) { return id != null && liberadosIds(p).contains(id); }
    /** Máscara dos liberados (bit i = estilo de índice i no arsenal ativo, até 30) — enviada no S2C. */
    public static int liberados(ServerPlayer p) {
        int m = 0;
        for (String id : liberadosIds(p)) {
            int i = indice(id);
            // Capping at bit 30 keeps the sign bit clear. Styles at index 31 or above are not in
            // the mask.
            if (i >= 0 && i < 31) m |= 1 << i;
        }
        return m;
    }

    /** Equipa os slots 0/1 pelos índices do arsenal (escolha do Menu). Sem mudança, re-envia o estado. True se mudou. */
    public static boolean equipar(ServerPlayer p, int slotA, int slotB) {
        if (p == null) return false;
        List<String> ids = ids();
        // An out-of-range index, including -1, empties that slot.
        String ia = slotA >= 0 && slotA < ids.size() ? ids.get(slotA) : "";
        String ib = slotB >= 0 && slotB < ids.size() ? ids.get(slotB) : "";
        boolean mudou = equiparIds(p, ia, ib, "menu", false);
        if (!mudou) {
            // The client that sent a rejected or no-op choice gets the real state back.
            enviar(p);
        }
        return mudou;
    }

    /** Equipa por ids: valida contra os liberados e posta {@link WeaponStyleEquipEvent} (cancelável).
     *  True se mudou. */
    public static boolean equiparIds(ServerPlayer p, String estiloA, String estiloB, String causa) { return equiparIds(p, estiloA, estiloB, causa, false); }
    /** {@code semAvisar} não chama {@link #mudou}; quem chama avisa depois. */
    static boolean equiparIds(ServerPlayer p, String estiloA, String estiloB, String causa, boolean semAvisar) {
        if (p == null) return false;
        Set<String> lib = liberadosIds(p);
        String na = valido(estiloA, lib), nb = valido(estiloB, lib);
        // Example: ("x","x") becomes ("x","") and then stays.
        if (nb.equals(na)) nb = ""; // nunca o mesmo estilo nos dois slots
        // Slot 1 is never left filled while slot 0 is empty: ("","x") becomes ("x","").
        if (na.isEmpty() && !nb.isEmpty()) { na = nb; nb = ""; }
        CompoundTag t = tag(p);
        String va = t.m_128461_("a"), vb = t.m_128461_("b");
        // No change means no event and no send.
        if (va.equals(na) && vb.equals(nb)) return false;
        if (MinecraftForge.EVENT_BUS.post(new WeaponStyleEquipEvent(p, va, vb, na, nb, causa))) return false;
        t.m_128359_("a", na);
        t.m_128359_("b", nb);
        // Any accepted change resets the active marker to slot 0.
        t.m_128405_("ativo", 0);
        if (!semAvisar) mudou(p);
        return true;
    }
    /** Normaliza o id; um id vazio, não liberado ou não equipável vira "". */
    private static String valido(String id, Set<String> lib) {
        if (id == null) return "";
        // Trimmed and lowercased, so "Foo " matches "foo".
        String s = id.trim().toLowerCase(Locale.ROOT);
        return (!s.isEmpty() && lib.contains(s) && equipavel(s)) ? s : "";
    }
    /** Ids equipados dos slots 0/1 — "" onde sem estilo. Com tudo liberado e nada equipado, os 2 primeiros equipáveis. */
    public static String[] equipadosIds(ServerPlayer p) {
        if (p == null) return new String[]{"", ""};
        CompoundTag t = tag(p);
        String a = t.m_128461_("a"), b = t.m_128461_("b");
        // This fallback is only returned, never written to NBT.
        if (todosLivres() && a.isEmpty() && b.isEmpty()) {
            List<String> eq = new ArrayList<>();
            for (String id : ids()) if (equipavel(id)) eq.add(id);
            a = eq.size() > 0 ? eq.get(0) : "";
            b = eq.size() > 1 ? eq.get(1) : "";
        }
        return new String[]{a, b};
    }
    /** Índices equipados dos slots 0/1 (-1 se sem estilo). */
    public static int[] equipados(ServerPlayer p) {
        String[] e = equipadosIds(p);
        return new int[]{e[0].isEmpty() ? -1 : indice(e[0]), e[1].isEmpty() ? -1 : indice(e[1])};
    }
    /** Par de estilos para a lógica, resolvido por {@link ArmasArma#parDaLogica} a partir dos equipados. */
    public static int[] estilosDaLogica(ServerPlayer p) {
        int[] e = equipados(p);
        return ArmasArma.parDaLogica(e[0], e[1], p);
    }
    /** Slot ativo: 0 → o do slot 0, 1 → o do slot 1. */
    public static int ativo(ServerPlayer p) { return p == null ? 0 : tag(p).m_128451_("ativo"); }
    /**
     * A no-op when unchanged. This only sends the state and does not call ArmasServico.aoEquipar.
     * The value is not range-checked.
     */
    static void definirAtivo(ServerPlayer p, int ativo) {
        CompoundTag t = tag(p);
        if (t.m_128451_("ativo") == ativo) return;
        t.m_128405_("ativo", ativo);
        enviar(p);
    }

    /** Marca um estilo como ativo por id. Se já estiver equipado, só marca; senão, se liberado e equipável,
     *  equipa-o no lugar do slot ativo (via {@link #equiparIds}, que posta o {@link WeaponStyleEquipEvent})
     *  e marca-o. Se o evento for cancelado, o marcador não muda. */
    public static boolean definirAtivoPorId(ServerPlayer p, String id) {
        if (p == null || id == null) return false;
        String[] e = equipadosIds(p);
        int ativo = ativo(p);
        if (id.equals(e[0]) || id.equals(e[1])) { // já equipado: só marca
            int v = id.equals(e[0]) ? 0 : 1;
            // Switching between slots already equipped posts no event.
            if (v != ativo) { tag(p).m_128405_("ativo", v); mudou(p); }
            return true;
        }
        // não equipado: substitui o estilo do slot ativo
        if (liberado(p, id) && equipavel(id)) {
            // The new id replaces the style in the active slot.
            String na = (ativo == 1) ? e[0] : id;
            String nb = (ativo == 1) ? id : e[1];
            if (!equiparIds(p, na, nb, "api", true)) return false; // cancelado → marcador não tocado
            // Compaction can move the id into slot 0, for example when slot 0 was empty and ativo
            // was 1. The marker therefore follows the stored slot 0, not ativo.
            CompoundTag t = tag(p);
            t.m_128405_("ativo", id.equals(t.m_128461_("a")) ? 0 : 1);
            mudou(p);
            return true;
        }
        return false;
    }

    // ===== Habilitação por jogador =====

    /** True se as armas se aplicam a este jogador. Padrão: habilitado. */
    public static boolean habilitado(ServerPlayer p) {
        if (p == null) return true;
        // Lê sem tag() para não criar a tag persistida só para consultar.
        CompoundTag raiz = p.getPersistentData();
        // Reading here never creates the tag. A missing tag means enabled.
        if (!raiz.m_128425_(Player.PERSISTED_NBT_TAG, 10)) return true;
        CompoundTag per = raiz.m_128469_(Player.PERSISTED_NBT_TAG);
        return !per.m_128425_(TAG, 10) || !per.m_128469_(TAG).m_128471_("off");
    }

    /** Liga/desliga as armas do jogador. True se o estado mudou. */
    public static boolean habilitar(ServerPlayer p, boolean ligado) {
        if (p == null) return false;
        // Compared before writing, so a no-op call does not create the tag.
        if (habilitado(p) == ligado) return false;
        tag(p).m_128379_("off", !ligado);
        mudou(p);
        return true;
    }

    // ===== Carga/descarga do estilo por slot =====

    /** Estado de estilo para gravar num slot: tudo exceto o flag "off" (é do jogador, não do slot). */
    public static CompoundTag paraSlot(ServerPlayer p) {
        // Works on a copy, so removing off leaves the live tag alone.
        CompoundTag t = tag(p).m_6426_();
        t.m_128473_("off");
        return t;
    }
    /** Carrega o estado de estilo de um slot (lib/a/b/ativo), preservando o flag "off" do jogador. Não
     *  posta eventos; migra o salvo se necessário e avisa a mudança. */
    public static void doSlot(ServerPlayer p, CompoundTag salvo) {
        if (p == null) return;
        CompoundTag t = tag(p);
        boolean off = t.m_128471_("off");
        // Copied so migration does not change the caller's tag. A null slot migrates to an empty
        // v2 tag.
        CompoundTag novo = salvo == null ? new CompoundTag() : salvo.m_6426_();
        // Slots salvos no schema antigo são migrados antes de copiar.
        migrar(novo);
        // The live tag is cleared and every key deep-copied. Only off survives from before.
        for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
        for (String k : novo.m_128431_()) t.m_128365_(k, novo.m_128423_(k).m_6426_());
        t.m_128379_("off", off);
        // Uma falha no aviso não desfaz a carga do slot.
        try {
            mudou(p);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("[armas] estilos do slot de {}: o aviso ao serviço falhou: {}",
                    p.m_36316_().getName(), e.toString());
        }
    }

    /** Estilo mudou: re-envia o estado e avisa {@link ArmasServico}. */
    static void mudou(ServerPlayer p) {
        enviar(p);
        ArmasServico.aoEquipar(p);
    }
    /** Envia o estado de estilos ao cliente. */
    public static void enviar(ServerPlayer p) {
        if (p == null) return;
        int[] e = equipados(p);
        // The client is sent enabled only when the player has weapons on and RegrasGate allows
        // them.
        ArmasRede.paraJogador(new ArmasEstilosS2C(liberados(p), e[0], e[1], ativo(p), ArmasDados.atual().hash,
                habilitado(p) && RegrasGate.armasPermitidas(p)), p);
    }

    public static List<String> ids() { return ArmasDados.atual().estilosIds(); }
}

/*
 * Keeps each player's weapon-style state in the player's persistent data, in a "dmz_armas"
 * compound inside "PlayerPersisted". The compound holds the unlocked ids ("lib"), two equipped
 * slots ("a", "b"), the active slot ("ativo"), a disabled flag ("off") and a format version ("v").
 * Every read and write goes through tag(), which creates the compound when it is missing and
 * migrates it. Changes to unlocks or slots post Forge events that can cancel them. After a change,
 * mudou() syncs the client and notifies ArmasServico. The system property or the server config can
 * switch on an all-free mode, which changes what is reported as unlocked or equipped without
 * writing anything.
 */
package com.dragonminez.champions.armas.servidor;

import com.dragonminez.champions.api.combat.WeaponStyleEquipEvent;
import com.dragonminez.champions.api.combat.WeaponStyleUnlockEvent;
import com.dragonminez.champions.armas.dados.ArmasDados;
import com.dragonminez.champions.armas.integracao.ArmasArma;
import com.dragonminez.champions.armas.integracao.ArmasConfig;
import com.dragonminez.champions.armas.integracao.ArmasRegras;
import com.dragonminez.champions.armas.rede.ArmasEstilosS2C;
import com.dragonminez.champions.armas.rede.ArmasRede;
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

public final class ArmasEstilosJogador {

    static final String TAG = "dmz_armas";
    static final int VERSAO = 2;

    private ArmasEstilosJogador() {
    }

    /**
     * Read once, when the class loads, from the JVM system property dmz.armas.livres, so it only
     * becomes true when that property is "true" at startup.
     */
    public static final boolean TODOS_LIVRES = Boolean.getBoolean("dmz.armas.livres");

    /**
     * Creates the two nested compounds if absent (type 10 is a compound tag) and migrates on every
     * call. It returns the player's live compound, so writes to it go straight into player data.
     */
    static CompoundTag tag(Player p) {
        CompoundTag raiz = p.getPersistentData();
        if (!raiz.m_128425_("PlayerPersisted", 10))
            raiz.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag per = raiz.m_128469_("PlayerPersisted");
        if (!per.m_128425_(TAG, 10)) per.m_128365_(TAG, new CompoundTag());
        CompoundTag t = per.m_128469_(TAG);
        migrar(t);
        return t;
    }

    /** Converte o formato antigo (máscara e índices inteiros) para listas de ids. */
    static void migrar(CompoundTag t) {
        // A new compound has no "v", reads as 0 and is migrated too. This gives it an empty "lib",
        // empty slots, ativo 0, off false and v 2.
        if (t.m_128451_("v") >= VERSAO) return;
        // Type 3 is an int tag: the old format stored unlocks as a bitmask and the slots as
        // indexes.
        List<String> lib = t.m_128425_("lib", 3)
                ? ArmasRegras.idsDaMascara(t.m_128451_("lib")) : List.of();
        String a = t.m_128425_("a", 3) ? ArmasRegras.idDoIndiceLegado(t.m_128451_("a")) : "";
        String b = t.m_128425_("b", 3) ? ArmasRegras.idDoIndiceLegado(t.m_128451_("b")) : "";
        int ativo = t.m_128425_("ativo", 3) ? t.m_128451_("ativo") : 0;
        boolean off = t.m_128471_("off");
        // Copies the key set before removing, so the compound is not changed while its own keys
        // are being iterated.
        for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
        gravarLib(t, new LinkedHashSet<>(lib));
        t.m_128359_("a", a);
        // The same style is never kept in both slots; a duplicate b is emptied.
        t.m_128359_("b", b.equals(a) ? "" : b);
        // Any stored ativo other than 1 becomes 0.
        t.m_128405_("ativo", ativo == 1 ? 1 : 0);
        t.m_128379_("off", off);
        t.m_128405_("v", VERSAO);
    }

    /**
     * Reads the "lib" list of string tags (type 8), skips empty entries and drops duplicates while
     * keeping stored order.
     */
    private static Set<String> libDe(CompoundTag t) {
        Set<String> s = new LinkedHashSet<>();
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

    static int indice(String estilo) {
        return ArmasArma.indiceDoEstilo(estilo);
    }

    static int nEstilos() {
        return ArmasDados.atual().estilosIds().size();
    }

    /**
     * A null id, or an id with a negative index, is never equipable.
     */
    public static boolean equipavel(String id) {
        int i = id == null ? -1 : indice(id);
        return i >= 0 && ArmasBase.equipavel(ArmasDados.atual(), i);
    }

    private static boolean todosLivres() {
        return TODOS_LIVRES || ArmasConfig.servidor().allStylesUnlocked;
    }

    /**
     * Returns false, with nothing written, when the player is null, the style is not equipable, it
     * is already unlocked, or a listener cancels the unlock event. On success the style also fills
     * the first empty slot, a before b. The id is compared as given, without trimming or
     * lowercasing.
     */
    public static boolean liberar(ServerPlayer p, String estilo, String origem) {
        if (p == null || !equipavel(estilo)) return false;
        CompoundTag t = tag(p);
        Set<String> lib = libDe(t);
        if (lib.contains(estilo)) return false;
        if (MinecraftForge.EVENT_BUS.post(new WeaponStyleUnlockEvent(p, estilo, origem))) return false;
        lib.add(estilo);
        gravarLib(t, lib);
        if (t.m_128461_("a").isEmpty()) t.m_128359_("a", estilo);
        else if (t.m_128461_("b").isEmpty() && !t.m_128461_("a").equals(estilo)) t.m_128359_("b", estilo);
        LogUtils.getLogger().info("[armas] {} liberou o estilo {} ({})", p.m_36316_().getName(), estilo, origem);
        mudou(p);
        return true;
    }

    /**
     * If the revoked style is equipped, the other slot's style moves to a and b is cleared. For
     * example, with a="x", b="y": revoking "y" equips ("x",""), and revoking "x" equips ("y","").
     * If that equip is cancelled, the unlock list is left untouched and false is returned.
     */
    public static boolean revogar(ServerPlayer p, String estilo) {
        if (p == null || estilo == null) return false;
        CompoundTag t = tag(p);
        Set<String> lib = libDe(t);
        if (!lib.remove(estilo)) return false;
        String a = t.m_128461_("a"), b = t.m_128461_("b");
        if (estilo.equals(a) || estilo.equals(b)) {
            String na = estilo.equals(a) ? b : a;
            if (!equiparIds(p, estilo.equals(na) ? "" : na, "", "revoke", true)) return false;
        }
        t = tag(p);
        // The reduced list is written only after the equip step succeeded.
        gravarLib(t, lib);
        mudou(p);
        return true;
    }

    /**
     * The equip event is posted only when something is equipped; cancelling it aborts the whole
     * reset, including the unlock list. "off" is not touched.
     */
    public static void resetar(ServerPlayer p) {
        if (p == null) return;
        CompoundTag t = tag(p);
        if ((!t.m_128461_("a").isEmpty() || !t.m_128461_("b").isEmpty())
                && MinecraftForge.EVENT_BUS.post(new WeaponStyleEquipEvent(
                p, t.m_128461_("a"), t.m_128461_("b"), "", "", "reset"))) return;
        gravarLib(t, new LinkedHashSet<>());
        t.m_128359_("a", "");
        t.m_128359_("b", "");
        t.m_128405_("ativo", 0);
        mudou(p);
    }

    public static Set<String> liberadosIds(ServerPlayer p) {
        if (p == null) return Set.of();
        // In all-free mode the stored list is ignored, and every equipable id from the current
        // data counts as unlocked.
        if (todosLivres()) {
            Set<String> s = new LinkedHashSet<>();
            for (String id : ids()) if (equipavel(id)) s.add(id);
            return s;
        }
        return libDe(tag(p));
    }

    public static boolean liberado(ServerPlayer p, String id) {
        return id != null && liberadosIds(p).contains(id);
    }

    /** Máscara dos estilos liberados com índice abaixo de 31; os demais ficam de fora
     * para o deslocamento não estourar. */
    public static int liberados(ServerPlayer p) {
        // For example, unlocked styles at indexes 0 and 3 give 0b1001 = 9.
        int m = 0;
        for (String id : liberadosIds(p)) {
            int i = indice(id);
            if (i >= 0 && i < 31) m |= 1 << i;
        }
        return m;
    }

    /**
     * a and b are indexes into ids(); an out-of-range index means an empty slot. When nothing
     * changed or the change was cancelled, the current state is resent so the client shows the
     * server's slots again.
     */
    public static boolean equipar(ServerPlayer p, int a, int b) {
        if (p == null) return false;
        List<String> ids = ids();
        String ia = a >= 0 && a < ids.size() ? ids.get(a) : "";
        String ib = b >= 0 && b < ids.size() ? ids.get(b) : "";
        boolean mudou = equiparIds(p, ia, ib, "menu", false);
        if (!mudou) enviar(p);
        return mudou;
    }

    public static boolean equiparIds(ServerPlayer p, String a, String b, String causa) {
        return equiparIds(p, a, b, causa, false);
    }

    /** @param semAvisar quando {@code true}, não chama {@link #mudou}; o chamador avisa depois. */
    static boolean equiparIds(ServerPlayer p, String a, String b, String causa, boolean semAvisar) {
        if (p == null) return false;
        Set<String> lib = liberadosIds(p);
        String na = valido(a, lib), nb = valido(b, lib);
        if (nb.equals(na)) nb = "";
        if (na.isEmpty() && !nb.isEmpty()) {
            na = nb;
            nb = "";
        }
        CompoundTag t = tag(p);
        String va = t.m_128461_("a"), vb = t.m_128461_("b");
        if (va.equals(na) && vb.equals(nb)) return false;
        if (MinecraftForge.EVENT_BUS.post(new WeaponStyleEquipEvent(
                p, va, vb, na, nb, causa))) return false;
        t.m_128359_("a", na);
        t.m_128359_("b", nb);
        t.m_128405_("ativo", 0);
        if (!semAvisar) mudou(p);
        return true;
    }

    private static String valido(String id, Set<String> lib) {
        if (id == null) return "";
        String s = id.trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() || !lib.contains(s) || !equipavel(s) ? "" : s;
    }

    public static String[] equipadosIds(ServerPlayer p) {
        if (p == null) return new String[]{"", ""};
        CompoundTag t = tag(p);
        String a = t.m_128461_("a"), b = t.m_128461_("b");
        // With all-free mode and both slots empty, the first two equipable ids are reported as
        // equipped, but they are not stored.
        if (todosLivres() && a.isEmpty() && b.isEmpty()) {
            List<String> eq = new ArrayList<>();
            for (String id : ids()) if (equipavel(id)) eq.add(id);
            a = eq.size() > 0 ? eq.get(0) : "";
            b = eq.size() > 1 ? eq.get(1) : "";
        }
        return new String[]{a, b};
    }

    public static int[] equipados(ServerPlayer p) {
        String[] par = equipadosIds(p);
        // An empty slot is reported as index -1.
        return new int[]{par[0].isEmpty() ? -1 : indice(par[0]), par[1].isEmpty() ? -1 : indice(par[1])};
    }

    public static int[] estilosDaLogica(ServerPlayer p) {
        int[] e = equipados(p);
        return ArmasArma.parDaLogica(e[0], e[1], p);
    }

    /**
     * 0 means slot a is active and 1 means slot b, as definirAtivoPorId sets it.
     */
    public static int ativo(ServerPlayer p) {
        return p == null ? 0 : tag(p).m_128451_("ativo");
    }

    /**
     * Unlike mudou, this only resends the state and does not notify ArmasServico.
     */
    static void definirAtivo(ServerPlayer p, int ativo) {
        CompoundTag t = tag(p);
        if (t.m_128451_("ativo") == ativo) return;
        t.m_128405_("ativo", ativo);
        enviar(p);
    }

    /**
     * An id already in a slot just becomes the active one. Otherwise it replaces the active slot:
     * with a="x", b="", ativo 0 and id "y", the pair becomes ("y",""). The active index is set
     * after equiparIds, because equiparIds resets it to 0.
     */
    public static boolean definirAtivoPorId(ServerPlayer p, String id) {
        if (p == null || id == null) return false;
        String[] par = equipadosIds(p);
        int ativo = ativo(p);
        if (!id.equals(par[0]) && !id.equals(par[1])) {
            if (!liberado(p, id) || !equipavel(id)) return false;
            // The new id replaces whichever slot is active. Comparing the stored a with id below finds
            // where it ended up, since equiparIds may move b into a.
            String na = ativo == 1 ? par[0] : id;
            String nb = ativo == 1 ? id : par[1];
            if (!equiparIds(p, na, nb, "api", true)) return false;

            tag(p).m_128405_("ativo", tag(p).m_128461_("a").equals(id) ? 0 : 1);
            mudou(p);
            return true;
        }
        int v = id.equals(par[0]) ? 0 : 1;
        if (v != ativo) {
            tag(p).m_128405_("ativo", v);
            mudou(p);
        }
        return true;
    }

    /**
     * Reads without tag(), so it creates and migrates nothing. A null player or missing data
     * counts as enabled.
     */
    public static boolean habilitado(ServerPlayer p) {
        if (p == null) return true;
        CompoundTag raiz = p.getPersistentData();
        if (!raiz.m_128425_("PlayerPersisted", 10)) return true;
        CompoundTag per = raiz.m_128469_("PlayerPersisted");
        return !per.m_128425_(TAG, 10) || !per.m_128469_(TAG).m_128471_("off");
    }

    /**
     * Returns false when the flag already has the requested value.
     */
    public static boolean habilitar(ServerPlayer p, boolean ligado) {
        if (p == null || habilitado(p) == ligado) return false;
        tag(p).m_128379_("off", !ligado);
        mudou(p);
        return true;
    }

    /**
     * Returns a copy without "off", so the enabled flag stays with the player and not with the
     * saved slot.
     */
    public static CompoundTag paraSlot(ServerPlayer p) {
        CompoundTag t = tag(p).m_6426_();
        t.m_128473_("off");
        return t;
    }

    /**
     * Replaces all current style data with a migrated copy of salvo. A null salvo becomes a
     * default compound. The player's current "off" value is kept.
     */
    public static void doSlot(ServerPlayer p, CompoundTag salvo) {
        if (p == null) return;
        CompoundTag t = tag(p);
        boolean off = t.m_128471_("off");
        CompoundTag novo = salvo == null ? new CompoundTag() : salvo.m_6426_();
        migrar(novo);
        for (String k : new ArrayList<>(t.m_128431_())) t.m_128473_(k);
        for (String k : novo.m_128431_()) t.m_128365_(k, novo.m_128423_(k).m_6426_());
        t.m_128379_("off", off);
        // The data is already replaced at this point, so a failure while notifying is only logged.
        try {
            mudou(p);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("[armas] estilos do slot de {}: o aviso ao serviço falhou: {}",
                    p.m_36316_().getName(), ex.toString());
        }
    }

    /**
     * Sends the client packet first, then notifies ArmasServico.
     */
    static void mudou(ServerPlayer p) {
        enviar(p);

        ArmasServico.aoEquipar(p);
    }

    public static void enviar(ServerPlayer p) {
        if (p == null) return;
        int[] e = equipados(p);
        // The packet carries the unlock bitmask, both slot indexes, the active slot, the current
        // data hash and the enabled flag.
        ArmasRede.paraJogador(new ArmasEstilosS2C(liberados(p), e[0], e[1], ativo(p), ArmasDados.atual().hash, habilitado(p)), p);
    }

    /**
     * The order of this list defines the indexes used by equipar, equipados and the bitmask.
     */
    public static List<String> ids() {
        return ArmasDados.atual().estilosIds();
    }
}

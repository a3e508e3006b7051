/*
 * Builds and maintains the flag pieces in the world. Each Peca records a dimension and position
 * plus either a list of Bloco shapes drawn as block display entities or a v1 triple that swaps
 * them for one BandeirasObjeto when that type is available. garantir keeps a piece present: it
 * forgets its entities where the position is not loaded and rebuilds missing ones where it is.
 * Every entity spawned here carries TAG and has its UUID in VIVOS, and entrar cancels any tagged
 * display or object whose UUID is absent, so only entities made through this class get in. The
 * static builders return the vanilla block layouts.
 */
package com.dragonminez.champions.mundo.faccoes;

import com.dragonminez.champions.mundo.nucleo.BandeirasVisual;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camada de entidades das bandeiras: a montagem visual das peças (cada uma
 * é um conjunto de BlockDisplay ou um objeto v1), a criação/poda no mundo e a trava
 * da tag dmz_bandeiras.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
final class BandeirasExibicao {

    /**
     * Written into every entity created here and checked by entrar when entities join a level.
     */
    static final String TAG = "dmz_bandeiras";
    /** UUIDs das entidades criadas aqui; as outras marcadas com a tag são barradas
     *  ao entrar no mundo. */
    private static final Set<UUID> VIVOS = ConcurrentHashMap.newKeySet();

    private BandeirasExibicao() {}

    /** Um bloco da peça: material, escala, offset do centro e alcance. */
    record Bloco(String bloco, float sx, float sy, float sz, float dx, float dy, float alcance) {}

    /** Peça montada: os blocos vivos e o que ela precisa pra se recriar. */
    static final class Peca {
        /**
         * dim, x and z never change; y moves through mover and blocos is swapped through trocar,
         * while ents holds the displays currently spawned for blocos.
         */
        final String dim;
        final double x;
        final double z;
        double y;
        List<Bloco> blocos;
        final List<Display.BlockDisplay> ents = new ArrayList<>();
        /** Visual v1 {tipo, lado, raio}: uma entidade no lugar de vários
         *  BlockDisplay. {@code null} = usa a montagem de blocos. */
        int[] v1;
        /**
         * The single spawned object in v1 mode; null when none was spawned or after descartar or
         * soltar.
         */
        BandeirasObjeto obj;

        /**
         * Stores the triple with the side converted by BandeirasVisual.lado. A live object is
         * updated at once; otherwise the next garantir spawns one with these values. Returns this
         * for chaining.
         */
        Peca visual(int tipo, String lado, int raio) {
            v1 = new int[]{tipo, BandeirasVisual.lado(lado), raio};
            if (obj != null && !obj.m_213877_()) obj.definir(v1[0], v1[1], v1[2]);
            return this;
        }

        /**
         * With a null or empty side the percentage is forced to 0 whatever pct says; without a
         * live object the call does nothing.
         */
        void captura(String lado, int pct) {
            if (obj == null || obj.m_213877_()) return;
            obj.captura(BandeirasVisual.lado(lado),
                    lado == null || lado.isEmpty() ? 0 : pct);
        }

        /**
         * v1 mode needs both a stored triple and a non-null BandeirasObjeto.tipo(); while tipo()
         * is null, the block layout is used even if visual was called.
         */
        boolean usaV1() {
            return v1 != null && BandeirasObjeto.tipo() != null;
        }

        Peca(String dim, double x, double y, double z, List<Bloco> blocos) {
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.blocos = blocos;
        }

        /** Mantém a peça viva: com o chunk descarregado, solta as referências;
         * carregado, recria se faltar entidade. */
        void garantir(MinecraftServer s) {
            // Without a server or a resolved level for dim, the piece is left as it is.
            ServerLevel lv = s == null ? null : FaccaoWg.nivel(s, dim);
            if (lv == null) return;
            if (!lv.m_46749_(BlockPos.m_274561_(x, y, z))) {
                soltar();
                return;
            }
            if (usaV1()) {
                // Any block displays left from the block layout are discarded before the single
                // object is spawned.
                if (!ents.isEmpty()) descartar(); // migração de blocos pra v1
                if (v1[0] < 0) return;            // tipo negativo: sem objeto
                if (obj != null && !obj.m_213877_()) return;
                BandeirasObjeto o = new BandeirasObjeto(BandeirasObjeto.tipo(), lv);
                o.m_7678_(x, y, z, 0, 0);
                o.definir(v1[0], v1[1], v1[2]);
                if (!Double.isNaN(chaoV1)) o.chao(chaoV1);
                o.m_20049_(TAG);
                // The UUID is added to VIVOS before the spawn call so entrar lets this tagged
                // entity through when it joins; if the spawn fails, the UUID is taken out again
                // and obj stays unset.
                VIVOS.add(o.m_20148_());
                if (lv.m_7967_(o)) obj = o; else VIVOS.remove(o.m_20148_());
                return;
            }
            // Rebuilds when the count differs from blocos or any display is gone, and always
            // rebuilds the whole set: with 4 blocks and 3 displays, all 3 are discarded and 4 are
            // created again.
            boolean falta = ents.size() != blocos.size();
            if (!falta) {
                for (Display.BlockDisplay e : ents) {
                    if (e.m_213877_()) { falta = true; break; }
                }
            }
            if (!falta) return;
            descartar();
            for (Bloco b : blocos) {
                Display.BlockDisplay d = criar(lv, x, y, z, b);
                // A failed criar is skipped, leaving ents shorter than blocos, so the next
                // garantir finds the mismatch and tries again.
                if (d != null) ents.add(d);
            }
        }

        /** NaN = sem chão v1 resolvido ainda. */
        double chaoV1 = Double.NaN;

        /**
         * Record lists compare by value, so an identical layout changes nothing. In block mode the
         * old displays are discarded and the next garantir builds the new layout; in v1 mode the
         * object is kept.
         */
        void trocar(List<Bloco> novos) {
            if (novos.equals(blocos)) return;
            blocos = novos;
            if (usaV1()) return;
            descartar();
        }

        /**
         * Moves the spawned entities in place instead of recreating them; only y changes. The
         * object lands once y is at most 0.001 above chaoV1, so with a floor of 64.0 a y of
         * 64.0005 calls pousou.
         */
        void mover(double novoY) {
            y = novoY;
            for (Display.BlockDisplay e : ents) {
                if (!e.m_213877_()) e.m_6034_(x, y, z);
            }
            if (obj != null && !obj.m_213877_()) {
                obj.m_6034_(x, y, z);
                if (!Double.isNaN(chaoV1) && y <= chaoV1 + 0.001) obj.pousou();
            }
        }

        /**
         * Removes the entities from the world as well as from VIVOS; compare soltar, which only
         * forgets them.
         */
        void descartar() {
            for (Display.BlockDisplay e : ents) {
                VIVOS.remove(e.m_20148_());
                if (!e.m_213877_()) e.m_146870_();
            }
            ents.clear();
            if (obj != null) {
                VIVOS.remove(obj.m_20148_());
                if (!obj.m_213877_()) obj.m_146870_();
                obj = null;
            }
        }

        /**
         * Forgets the entities without removing them. Their UUIDs also leave VIVOS, so if those
         * same entities join a level again, entrar cancels them and garantir builds new ones.
         */
        void soltar() {
            for (Display.BlockDisplay e : ents) VIVOS.remove(e.m_20148_());
            ents.clear();
            if (obj != null) {
                VIVOS.remove(obj.m_20148_());
                obj = null;
            }
        }
    }

    /** Cria um BlockDisplay já montado a partir de NBT e o põe no mundo;
     *  {@code null} se falhar. */
    static Display.BlockDisplay criar(ServerLevel lv, double x, double y, double z, Bloco b) {
        // Assembles the full block_display NBT (position, block state, transformation, brightness,
        // view range and tags) so the entity is created with its final look in one step.
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", "minecraft:block_display");
        ListTag pos = new ListTag();
        pos.add(DoubleTag.m_128500_(x));
        pos.add(DoubleTag.m_128500_(y));
        pos.add(DoubleTag.m_128500_(z));
        t.m_128365_("Pos", pos);
        CompoundTag bs = new CompoundTag();
        bs.m_128359_("Name", b.bloco());
        t.m_128365_("block_state", bs);
        CompoundTag tr = new CompoundTag();
        tr.m_128365_("left_rotation", floats(0, 0, 0, 1));
        tr.m_128365_("right_rotation", floats(0, 0, 0, 1));
        // Centres the block on x and z and adds the offsets. For the marco panel, sx 2.2 and dx
        // 1.25 give -1.1 + 1.25 = 0.15 on x, with dy as the height. Both rotations are identity
        // quaternions.
        tr.m_128365_("translation", floats(-b.sx() / 2f + b.dx(), b.dy(), -b.sz() / 2f));
        tr.m_128365_("scale", floats(b.sx(), b.sy(), b.sz()));
        t.m_128365_("transformation", tr);
        CompoundTag br = new CompoundTag();
        br.m_128405_("sky", 15);
        br.m_128405_("block", 15);
        t.m_128365_("brightness", br);
        t.m_128350_("view_range", b.alcance());
        ListTag tags = new ListTag();
        // The tag is in the NBT, so the entity carries it from creation and entrar judges it by
        // VIVOS alone.
        tags.add(StringTag.m_129297_(TAG));
        t.m_128365_("Tags", tags);
        Entity en;
        try {
            // A block name that cannot be parsed can throw here; that case and a non-BlockDisplay
            // result both give null rather than a half-built entity.
            en = EntityType.m_20645_(t, lv, e -> e);
        } catch (RuntimeException e) {
            return null; // estado inválido
        }
        if (!(en instanceof Display.BlockDisplay d)) return null;
        // Same order as the v1 spawn: registered before the spawn call so entrar admits it, and
        // unregistered if the spawn fails.
        VIVOS.add(d.m_20148_());
        if (!lv.m_7967_(d)) {
            VIVOS.remove(d.m_20148_());
            return null;
        }
        return d;
    }

    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.m_128566_(f));
        return l;
    }

    // ---- trava: barra entidades marcadas que não foram criadas aqui ----

    @SubscribeEvent
    public static void entrar(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_()) return;
        Entity en = e.getEntity();
        // Only these two types are checked; other entity types with the tag are not cancelled.
        if ((en instanceof Display.BlockDisplay || en instanceof BandeirasObjeto)
                && en.m_19880_().contains(TAG) && !VIVOS.contains(en.m_20148_())) {
            e.setCanceled(true);
        }
    }

    // ---- montagens (blocos vanilla) ----

    /** {cor primária, cor secundária, vidro da área} pelo dono do setor. */
    static String[] cores(String lado) {
        // Only "z" and "freeza" get their own palettes; any other value, including null, gets the
        // neutral gray and white set. Index 2 is the area glass used by ponto.
        return "z".equals(lado)
                ? new String[]{"minecraft:orange_concrete", "minecraft:blue_concrete", "minecraft:orange_stained_glass"}
                : "freeza".equals(lado)
                ? new String[]{"minecraft:purple_concrete", "minecraft:white_concrete", "minecraft:purple_stained_glass"}
                : new String[]{"minecraft:light_gray_concrete", "minecraft:white_concrete", "minecraft:white_stained_glass"};
    }

    /**
     * A base, a thin pole 7.5 high and two colour panels shifted 1.25 sideways, with the primary
     * colour at 6.6 above the secondary at 5.5.
     */
    static List<Bloco> marco(String lado) {
        String[] c = cores(lado);
        return List.of(
                new Bloco("minecraft:polished_blackstone", 1.4f, 0.5f, 1.4f, 0, 0, 4),
                new Bloco("minecraft:smooth_quartz", 0.3f, 7.5f, 0.3f, 0, 0.5f, 4),
                new Bloco(c[0], 2.2f, 1.1f, 0.12f, 1.25f, 6.6f, 4),
                new Bloco(c[1], 2.2f, 1.1f, 0.12f, 1.25f, 5.5f, 4));
    }

    /**
     * The glass square spans twice the radius, so raio 5 draws a 10 by 10 area just above the
     * base.
     */
    static List<Bloco> ponto(String dono, int raio) {
        String[] c = cores(dono);
        return List.of(
                new Bloco("minecraft:polished_andesite", 3f, 0.35f, 3f, 0, 0, 2),
                new Bloco(c[0], 1.2f, 0.25f, 1.2f, 0, 0.35f, 2),
                new Bloco(c[2], raio * 2f, 0.06f, raio * 2f, 0, 0.02f, 2));
    }

    /**
     * A fixed white body with a yellow band, the same for every owner.
     */
    static List<Bloco> capsula() {
        return List.of(
                new Bloco("minecraft:white_concrete", 0.9f, 1.2f, 0.9f, 0, 0, 2),
                new Bloco("minecraft:yellow_concrete", 0.96f, 0.25f, 0.96f, 0, 0.5f, 2));
    }

    /**
     * A thin red glass square of side 2 × raio, with no owner colouring.
     */
    static List<Bloco> marcaChao(int raio) {
        return List.of(new Bloco("minecraft:red_stained_glass", raio * 2f, 0.04f, raio * 2f, 0, 0.02f, 2));
    }

}

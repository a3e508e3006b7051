/*
 * Tracks one boss on the client while a scene runs in the realidades dimension, keeping its id,
 * position, size and appearance in the shared CHEFE record. passo follows the entity behind the
 * stored id while it is alive. Once that entity is gone, passo scans the loaded entities every
 * fourth call for the nearest one that MarcaDetector ranks as a boss. copiar refreshes the
 * position fields on every hit and recomputes type, variant and dv only when the id changes.
 * esquecer clears the identity fields.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.dragonminez.champions.realidades.cliente.divergente.MarcaDetector;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Acompanha o chefe na dimensão de realidades: guarda id, posição, tamanho e
 * aparência da entidade classificada como chefe mais próxima do jogador.
 */
@OnlyIn(Dist.CLIENT)
public final class Rastreador {

    private Rastreador() {
    }

    /** Um chefe de cada vez; o id é a chave da recaptura. */
    public static final class Chefe {
        /**
         * MIN_VALUE marks that no entity is tracked; vivo returns null while the id holds it.
         */
        public int id = Integer.MIN_VALUE;
        /**
         * dv and tipo start empty, and conhecido turns true once copiar sets a type; a boss whose
         * type has no registry key leaves it false.
         */
        public String dv = "";
        public String tipo = "";
        public double x;
        public double y;
        public double z;
        public float yaw;
        /**
         * These size defaults stand until the first copy; esquecer resets neither size nor
         * position nor variant.
         */
        public float altura = 2f;
        public float largura = 0.8f;
        /** Variante de textura da entidade (0 se não for DBSagasEntity). */
        public int variante;
        /**
         * Wall-clock milliseconds of the last copy, set to zero by esquecer.
         */
        public long vistoMs;

        public boolean conhecido() {
            return !tipo.isEmpty();
        }
    }

    /**
     * A single mutable record shared by every caller, read through chefe and written only by
     * copiar and esquecer.
     */
    static final Chefe CHEFE = new Chefe();

    private static int tique;

    public static Chefe chefe() { return CHEFE; }

    /** A entidade viva do chefe neste mundo, ou null. */
    public static Entity vivo() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || CHEFE.id == Integer.MIN_VALUE) return null;
        Entity e = mc.f_91073_.m_6815_(CHEFE.id);
        // An entity still present under the id but flagged as removed counts as gone.
        return e == null || e.m_213877_() ? null : e;
    }

    public static void esquecer() {
        CHEFE.id = Integer.MIN_VALUE;
        CHEFE.dv = "";
        CHEFE.tipo = "";
        CHEFE.vistoMs = 0L;
    }

    /** Segue o chefe conhecido; sem ele, procura um novo a cada quatro chamadas. */
    static void passo(Minecraft mc, boolean cena) {
        if (!cena || mc.f_91073_ == null || mc.f_91074_ == null) return;
        String dim = mc.f_91073_.m_46472_().m_135782_().toString();
        if (!"dragonminez:realidades".equals(dim)) return;

        Entity vivo = vivo();
        if (vivo != null) {
            copiar(vivo);
            return;
        }
        // The counter advances only while no boss is alive, so the scan runs on calls 4, 8, 12 and
        // so on of that stretch.
        if (++tique % 4 != 0) return;
        // Só conta quem o MarcaDetector classifica como chefe; fica o mais
        // próximo, até 128 blocos.
        Entity melhor = null;
        // Distances are compared squared, so 16384 is the 128-block limit; an equal distance keeps
        // the earlier candidate.
        double melhorD = 128.0 * 128.0;
        for (Entity e : mc.f_91073_.m_104735_()) {
            // Non-living entities, negative ids and entities that are not alive are skipped before
            // classification.
            if (!(e instanceof LivingEntity vivente) || e.m_19879_() < 0 || !vivente.m_6084_()) continue;
            String chaveNome = chaveNome(e);
            String tipo = tipoDe(e);
            if (MarcaDetector.classificar(dim, e instanceof Player, e.m_20145_(), chaveNome, tipo)
                    != MarcaDetector.Nivel.CHEFE) continue;
            double d = e.m_20280_(mc.f_91074_);
            if (d < melhorD) {
                melhorD = d;
                melhor = e;
            }
        }
        if (melhor != null) copiar(melhor);
    }

    private static void copiar(Entity e) {
        // A new id makes copiar recompute the identity fields; the same id only refreshes
        // position, yaw, size and time.
        boolean novo = e.m_19879_() != CHEFE.id;
        CHEFE.id = e.m_19879_();
        CHEFE.x = e.m_20185_();
        CHEFE.y = e.m_20186_();
        CHEFE.z = e.m_20189_();
        CHEFE.yaw = e instanceof LivingEntity le ? le.f_20883_ : e.m_146908_();
        CHEFE.altura = e.m_20206_();
        CHEFE.largura = e.m_20205_();
        CHEFE.vistoMs = System.currentTimeMillis();
        if (!novo) return;
        CHEFE.tipo = tipoDe(e);
        CHEFE.variante = e instanceof DBSagasEntity sd ? sd.getTextureVariant() : 0;
        String chave = chaveNome(e);
        // The dv is the segment right after the prefix: realidades.lore.divergente.x.nome gives x,
        // and a key with no further dot gives the whole rest.
        if (chave.startsWith("realidades.lore.divergente.")) {
            String resto = chave.substring("realidades.lore.divergente.".length());
            int p = resto.indexOf('.');
            CHEFE.dv = p >= 0 ? resto.substring(0, p) : resto;
        } else if (chave.startsWith("realidades.lore.chefe.")) {
            String resto = chave.substring("realidades.lore.chefe.".length());
            int p = resto.indexOf('.');
            CHEFE.dv = p >= 0 ? resto.substring(0, p) : resto;
        } else {
            CHEFE.dv = "";
        }
    }

    static String chaveNome(Entity e) {
        Component n = e.m_7770_();
        // Only translatable names yield a key; a literal name or no name gives an empty string.
        if (n != null && n.m_214077_() instanceof TranslatableContents tc) return tc.m_237508_();
        return "";
    }

    static String tipoDe(Entity e) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        return key == null ? "" : key.toString();
    }
}

/*
 * Groups several block types for one region of the world. SkylitBlock and SkylitSandBlock carry a
 * NATURAL state flag that, when set, removes light blocking and allows path-finding, and natural
 * builds that state for a given block. DarkSeaCloudBlock applies darkness, blindness and damage
 * through ChampionsExactHealthService to living entities standing in its cell, choosing victims
 * through DarkSeaCloudRegras and QuestPartyGuard. The other types are a particle-emitting vent, a
 * shrub with a fixed set of soils and a translucent shield without collision.
 */
package com.dragonminez.common.init.block.custom;

import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.server.events.QuestPartyGuard;

import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SandBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/** Blocos proprios do Reino dos Demonios (Makai). */
public final class DemonRealmBlocks {

    /** TRUE = instancia natural: deixa passar toda a luz e nao bloqueia
     *  caminho; FALSE (padrao) = comporta-se como o bloco base. */
    public static final BooleanProperty NATURAL = BooleanProperty.m_61465_("natural");

    private DemonRealmBlocks() {}

    /** O estado padrao do bloco com NATURAL ligado. */
    public static BlockState natural(Block bloco) {
        // The block must register NATURAL in its state definition, as SkylitBlock and
        // SkylitSandBlock do; otherwise setting the property fails.
        return bloco.m_49966_().m_61124_(NATURAL, true);
    }

    /**
     * Bloco com a propriedade NATURAL: a instancia natural nao bloqueia luz.
     */
    public static class SkylitBlock extends Block {
        public SkylitBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Every instance starts with NATURAL false, so only states built by natural or set
            // explicitly get the light and path-finding changes.
            m_49959_(this.f_49792_.m_61090_().m_61124_(NATURAL, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(new Property[]{NATURAL});
        }

        /** Instancias naturais nao bloqueiam luz. */
        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            return state.m_61143_(NATURAL) ? 0 : super.m_7753_(state, level, pos);
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            // A natural state always allows path-finding; any other state defers to Block, so the
            // flag can only widen what is allowed.
            return state.m_61143_(NATURAL) || super.m_7420_(state, level, pos);
        }
    }

    /** Terra com a propriedade NATURAL de {@link SkylitBlock}. */
    public static class SkylitSoilBlock extends SkylitBlock {
        /**
         * Inherits SkylitBlock's NATURAL handling unchanged.
         */
        public SkylitSoilBlock(BlockBehaviour.Properties properties) { super(properties); }
    }

    /** Areia com a propriedade NATURAL: a instancia natural nao bloqueia luz. */
    public static class SkylitSandBlock extends SandBlock {
        /**
         * Repeats SkylitBlock's NATURAL handling because this type extends SandBlock instead;
         * dustColor goes straight to SandBlock.
         */
        public SkylitSandBlock(int dustColor, BlockBehaviour.Properties properties) {
            super(dustColor, properties);
            m_49959_(this.f_49792_.m_61090_().m_61124_(NATURAL, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(new Property[]{NATURAL});
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            return state.m_61143_(NATURAL) ? 0 : super.m_7753_(state, level, pos);
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            // As in SkylitBlock, a natural state always allows path-finding and any other state
            // defers to SandBlock.
            return state.m_61143_(NATURAL) || super.m_7420_(state, level, pos);
        }
    }

    /**
     * Nuvem do mar escuro: quem estiver dentro dela e for afetado segundo
     * {@link DarkSeaCloudRegras} perde 25% da vida maxima por tick.
     */
    public static class DarkSeaCloudBlock extends Block {
        public DarkSeaCloudBlock(BlockBehaviour.Properties properties) { super(properties); }

        /**
         * Checks run cheapest first: side and entity kind, then the exact cell, then the rules;
         * the effects are applied before the health record is looked up.
         */
        @Override
        public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Só no servidor.
            if (level.f_46443_ || !(entity instanceof LivingEntity living)) return;
            // An entity touching several cloud blocks passes only in the one matching its m_20183_
            // cell, so it is hit once per call round rather than once per block.
            if (!pos.equals(entity.m_20183_())) return;           // dentro da nuvem, não na borda
            if (!sofrePerigo(living)) return;

            // Both effects are re-added on every passing call, 80 and 40 ticks long at amplifier
            // 0, so they last as long as the entity stays inside.
            living.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false)); // Darkness
            living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));  // Blindness
            // ensure runs first so that data can find a record; if data still returns null, the
            // entity keeps the effects but takes no damage.
            ChampionsExactHealthService.ensure(living);
            ChampionsExactHealthData exact = ChampionsExactHealthService.data(living);
            // Damage example: a maximum of 100 gives 25, while a maximum of 8 gives 2, raised to
            // the floor of 4; each hit uses a fresh random UUID and the id
            // dragonminez:dark_sea_cloud.
            if (exact == null) return;
            // 25% da vida máxima; mínimo de 4.
            ChampionsExactHealthService.damage(null, living,
                    exact.maximum().multiply(new BigDecimal("0.25")).max(new BigDecimal("4")),
                    level.m_269111_().m_269425_(), true, UUID.randomUUID(), "dragonminez:dark_sea_cloud");
        }

        /**
         * Quem toma o dano: com {@code soJogadores=false}, todos; senão o
         * jogador e, fora inimigos de missão, os tipos liberados pela lista
         * que não tenham marca imune (nos dados persistentes ou nas tags).
         */
        static boolean sofrePerigo(LivingEntity living) {
            // regras reads the disk at most once per RELER_MS, so calling it on every contact is
            // mostly a cached read.
            DarkSeaCloudRegras.Regras regras = DarkSeaCloudRegras.regras();
            if (!regras.soJogadores()) return true;   // rollback: toda criatura sofre
            if (living instanceof Player) return true;
            // Quest enemies are spared before the list is consulted, even if their type is listed
            // and has no immune mark.
            if (QuestPartyGuard.isQuestEnemy(living)) return false;

            // A type with no registry key becomes null, which afeta treats as unlisted, so such an
            // entity is spared.
            ResourceLocation tipo = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
            CompoundTag dados = living.getPersistentData();
            Set<String> tags = living.m_19880_();
            // jogador is passed as false because players already returned true above; a mark
            // counts if it is a key in the persistent data or an entity tag.
            return DarkSeaCloudRegras.afeta(regras, false,
                    tipo == null ? null : tipo.toString(),
                    marca -> dados.m_128441_(marca) || tags.contains(marca));
        }

        /** Duas nuvens coladas não desenham a face entre elas. */
        @Override
        public boolean m_6104_(BlockState state, BlockState adjacentState, Direction side) {
            // Any state of this same block as neighbour hides the shared face; every other
            // neighbour uses Block's rule.
            return adjacentState.m_60713_(this) || super.m_6104_(state, adjacentState, side);
        }

        /** Não bloqueia luz. */
        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return 0; }

        /**
         * Path-finding is allowed through every cloud state.
         */
        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    }

    /** Respiradouro de gás: solta fumaça e partículas de gás para cima. */
    public static class GasVentBlock extends Block {
        private static final DustParticleOptions GAS =
                new DustParticleOptions(new Vector3f(0.78F, 0.60F, 0.82F), 2.2F);

        /**
         * Light blocking is 0 and path-finding is allowed for every vent state.
         */
        public GasVentBlock(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return 0; }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            if (!level.m_8055_(pos.m_7494_()).m_60795_()) return; // só solta gás com ar em cima
            // (value minus 0.5) times 0.3 shifts x and z around the cell centre: a value of 1
            // gives +0.15 and 0 gives -0.15, while y sits 0.02 above the top face.
            double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.3;
            double y = pos.m_123342_() + 1.02;
            double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.3;
            // The f_123777_ particle rises at 0.06 only when m_188503_(2) gives 0, GAS always
            // rises at 0.12, and f_123790_ appears 0.4 higher with no motion when m_188503_(8)
            // gives 0.
            if (random.m_188503_(2) == 0) {
                level.m_6485_(ParticleTypes.f_123777_, true, x, y, z, 0D, 0.06D, 0D);
            }
            level.m_7106_(GAS, x, y, z, 0D, 0.12D, 0D);
            if (random.m_188503_(8) == 0) {
                level.m_7106_(ParticleTypes.f_123790_, x, y + 0.4, z, 0D, 0D, 0D);
            }
        }
    }

    /** Arbusto makai: cresce sobre terra, areia e os solos makai. */
    public static class MakaiShrubBlock extends BushBlock {
        /**
         * A box 12 wide, from 2 to 14 on x and z, and 13 high.
         */
        private static final VoxelShape SHAPE = Block.m_49796_(2D, 0D, 2D, 14D, 13D, 14D);

        public MakaiShrubBlock(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        protected boolean m_6266_(BlockState state, BlockGetter level, BlockPos pos) {
            // Accepted states are two block tags plus four named makai blocks; any other state
            // returns false.
            return state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13029_)
                    || state.m_60713_(MainDaimaBlocks.MAKAI_DIRT.get())
                    || state.m_60713_(MainDaimaBlocks.MAKAI_GRASS_BLOCK.get())
                    || state.m_60713_(MainDaimaBlocks.MAKAI_SAND.get())
                    || state.m_60713_(MainDaimaBlocks.LILAC_SAND.get());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }
    }

    /** Escudo de luz: meio transparente, sem colisão, solta faíscas. */
    public static class LightShieldBlock extends HalfTransparentBlock {
        private static final DustParticleOptions SPARK =
                new DustParticleOptions(new Vector3f(1.0F, 0.62F, 0.20F), 1.4F);

        public LightShieldBlock(BlockBehaviour.Properties properties) { super(properties); }

        @Override
        public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
            if (random.m_188503_(18) != 0) return;  // faísca rara
            // The spark can appear anywhere across the block's x and z at mid height, moving 0.05
            // up or down by a coin flip from m_188499_.
            double x = pos.m_123341_() + random.m_188500_();
            double z = pos.m_123343_() + random.m_188500_();
            double drift = random.m_188499_() ? 0.05D : -0.05D;
            level.m_7106_(SPARK, x, pos.m_123342_() + 0.5, z, 0D, drift, 0D);
        }

        /** Sem colisão: dá para atravessar. */
        @Override
        public VoxelShape m_5909_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.m_83040_();
        }

        @Override
        public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
            // The same value 1.0 for every state and position, as in ClimbableBlock.
            return 1.0F;
        }

        /**
         * Path-finding is allowed through every shield state.
         */
        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return true; }
    }
}

package com.dragonminez.server.world.gen;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * A memoizing density function that caches the wrapped function's value per (x, z) column,
 * ignoring y. A small array indexed by {@code (x & 3, z & 3)} holds up to 16 columns at once;
 * a slot is overwritten when a different column maps to it.
 */
public final class ColumnCache implements DensityFunction {
    public static final KeyDispatchDataCodec<ColumnCache> CODEC = KeyDispatchDataCodec.m_216238_(
            DensityFunction.f_208218_.fieldOf("argument").xmap(ColumnCache::new, ColumnCache::argument));

    private final DensityFunction argument;
    private final Column[] columns = new Column[16];

    public ColumnCache(DensityFunction argument) {
        this.argument = argument;
    }

    public DensityFunction argument() {
        return this.argument;
    }

    @Override
    public double m_207386_(FunctionContext context) {
        int x = context.m_207115_();
        int z = context.m_207113_();
        // Masking keeps the slot in 0..15 even for negative coordinates, e.g. x = -1, z = 5 gives
        // 3 | (1 << 2) = 7.
        int slot = (x & 3) | ((z & 3) << 2);
        Column column = this.columns[slot];
        // Distinct columns share a slot, so both coordinates must match; y is not checked, so
        // every height in a column reuses one value.
        if (column != null && column.x == x && column.z == z) {
            return column.value;
        }
        double value = this.argument.m_207386_(context);
        this.columns[slot] = new Column(x, z, value);
        return value;
    }

    @Override
    public void m_207362_(double[] values, ContextProvider provider) {
        provider.m_207207_(values, this);
    }

    @Override
    public DensityFunction m_207456_(Visitor visitor) {
        // The rebuilt wrapper starts with an empty cache, since the mapped argument may compute
        // different values.
        return visitor.m_214017_(new ColumnCache(this.argument.m_207456_(visitor)));
    }

    @Override
    public double m_207402_() {
        return this.argument.m_207402_();
    }

    @Override
    public double m_207401_() {
        return this.argument.m_207401_();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> m_214023_() {
        return CODEC;
    }

    private record Column(int x, int z, double value) {
    }
}

package com.dragonminez.champions.bosses.executor.anim;

// Adds an offset to a value without stacking it again when the value read back is the one last written.
public final class SomaSegura {

    private float base;
    private float escrito = Float.NaN;

    /**
     * Returns the stored base only when the value read back is exactly the value last written. Any
     * other value counts as a fresh base.
     */
    public float base(float real) {
        return Float.compare(real, this.escrito) == 0 ? this.base : real;
    }

    /**
     * For example, aplicar(10, 2) gives 12, and then aplicar(12, 3) gives 13, not 15.
     */
    public float aplicar(float real, float delta) {
        float baseNova = base(real);
        float resultado = baseNova + delta;
        this.escrito = resultado;
        this.base = baseNova;
        return resultado;
    }

    /**
     * After this call the next value read is always taken as a fresh base.
     */
    public void esquecer() {
        this.escrito = Float.NaN;
        this.base = 0.0f;
    }
}

package com.dragonminez.champions.linhagem;

/** De onde veio um atordoamento. */
public enum OrigemStun {
    /** Prisão de raiz: não arma nem é reduzida pelas passivas de recuperação. */
    RAIZ,
    /** Impacto do corpo arremessado. */
    IMPACTO,
    /** Postura quebrada. */
    QUEBRA_POSTURA,
    /** Guarda quebrada; da mesma família da postura quebrada. */
    QUEBRA_GUARDA,
    /** Golpe aparado. */
    PARRY;

    /** A família da origem: quebras de guarda contam como quebra de postura; as demais são a própria. */
    public OrigemStun familia() {
        return this == QUEBRA_GUARDA ? QUEBRA_POSTURA : this;
    }
}

/*
 * A fixed scene cue that holds a type, an id, an optional entity network id, origin and target
 * coordinates, a radius, a duration in ticks, an RGB color and a free extra string. Cues are made
 * through de(tipo, id), chained Construtor setters and criar. The compact constructor turns null
 * strings into "", so e() and the getters never return null text. An entidade of -1 means no
 * entity.
 */
package com.dragonminez.champions.desafios.comum;

import com.google.gson.JsonObject;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Sinal de cena: tipo, id, entidade opcional, origem, alvo, raio, duração, cor e um extra livre.
 */
public record DsCue(String tipo, String id, int entidade, double x, double y, double z, double ax, double ay,
        double az, float raio, int duracao, int cor, String extra) {

    /**
     * Normalizing here also covers a null tipo or id that the Construtor passes straight through.
     */
    public DsCue {
        tipo = tipo == null ? "" : tipo;
        id = id == null ? "" : id;
        extra = extra == null ? "" : extra;
    }

    /** Entidade -1 significa sem entidade. */
    public boolean temEntidade() {
        // Any negative value counts as no entity, not only the -1 default.
        return entidade >= 0;
    }

    public Vec3 origem() {
        return new Vec3(x, y, z);
    }

    public Vec3 alvo() {
        return new Vec3(ax, ay, az);
    }

    /** Mesmo tipo e, se {@code id} não for nulo, mesmo id. */
    public boolean e(String tipo, String id) {
        // this.tipo is never null, so a null tipo argument simply yields false. For example,
        // e("x", null) matches any cue of type "x" whatever its id.
        return this.tipo.equals(tipo) && (id == null || this.id.equals(id));
    }

    public static Construtor de(String tipo, String id) {
        return new Construtor(tipo, id);
    }

    public static final class Construtor {
        private final String tipo;
        private final String id;
        /**
         * Stays -1 unless an entidade call sets it. entidade(null) also resets it to -1.
         */
        private int entidade = -1;
        private double x, y, z, ax, ay, az;
        private float raio;
        private int cor = DsCores.PERFEITA;
        private String extra = "";
        private int duracao;

        private Construtor(String tipo, String id) {
            this.tipo = tipo;
            this.id = id;
        }

        public Construtor entidade(Entity e) {
            // A null entity puts the field back to -1.
            this.entidade = e == null ? -1 : e.m_19879_();
            return this;
        }

        /** Id de rede direto. */
        public Construtor entidade(int idRede) {
            this.entidade = idRede;
            return this;
        }

        public Construtor em(Vec3 p) {
            // A null vector keeps the earlier coordinates, which start at zero.
            if (p != null) {
                this.x = p.f_82479_;
                this.y = p.f_82480_;
                this.z = p.f_82481_;
            }
            return this;
        }

        public Construtor em(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Construtor alvo(Vec3 p) {
            if (p != null) {
                this.ax = p.f_82479_;
                this.ay = p.f_82480_;
                this.az = p.f_82481_;
            }
            return this;
        }

        public Construtor alvo(double x, double y, double z) {
            this.ax = x;
            this.ay = y;
            this.az = z;
            return this;
        }

        public Construtor raio(double raio) {
            this.raio = (float) raio;
            return this;
        }

        /** Duração em ticks, nunca negativa. */
        public Construtor duracao(int ticks) {
            // A negative value is clamped, so duracao(-5) stores 0.
            this.duracao = Math.max(0, ticks);
            return this;
        }

        public Construtor cor(int rgb) {
            // Only the low 24 bits are kept, so 0xFF123456 becomes 0x123456.
            this.cor = rgb & 0xFFFFFF;
            return this;
        }

        public Construtor extra(String extra) {
            this.extra = extra == null ? "" : extra;
            return this;
        }

        /** O JSON vira o texto do extra. */
        public Construtor extra(JsonObject obj) {
            this.extra = obj == null ? "" : obj.toString();
            return this;
        }

        public DsCue criar() {
            // Fields go in the record's component order. Null strings are cleaned by the compact
            // constructor.
            return new DsCue(tipo, id, entidade, x, y, z, ax, ay, az, raio, duracao, cor, extra);
        }
    }
}

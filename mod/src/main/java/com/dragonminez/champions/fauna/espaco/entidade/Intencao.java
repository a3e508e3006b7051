package com.dragonminez.champions.fauna.espaco.entidade;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * O que um cérebro pede para o corpo fazer. Um {@link Piloto} converte isto em movimento.
 */
public final class Intencao {

    public enum Tipo {
        /** Sem voo — o corpo fica parado. */
        PARADO,
        /** Mover até {@link #ponto} na {@link #velocidade}. */
        IR,
        /** Perseguir {@link #alvo} mantendo distância {@link #raio}. */
        SEGUIR,
        /** Afastar-se de {@link #ponto} na {@link #velocidade}. */
        FUGIR,
        /** Andar em círculo de raio {@link #raio} em torno de {@link #ponto} a {@link #velocidade}. */
        ORBITAR,
        /** O corpo segue as regras de navegação criadas no editor. */
        REGRA,
    }

    /**
     * One mutable instance is reused. Each setter overwrites only its own fields, so ponto, raio
     * and velocidade left by an earlier intent persist.
     */
    public Tipo tipo = Tipo.PARADO;
    public Vec3 ponto = Vec3.f_82478_;
    public Entity alvo;
    /** Velocidade-alvo (blocos/tick). */
    public double velocidade = 0.4D;
    /** Distância de manutenção (SEGUIR) / raio do círculo (ORBITAR). Ignorado em IR/PARADO/FUGIR. */
    public double raio = 0.0D;

    /**
     * Keeps ponto, raio and velocidade; only tipo and alvo change.
     */
    public Intencao parado() {
        this.tipo = Tipo.PARADO;
        this.alvo = null;
        return this;
    }

    /**
     * Leaves raio untouched; PilotoSimples ignores it for IR.
     */
    public Intencao ir(Vec3 p, double vel) {
        this.tipo = Tipo.IR;
        this.ponto = p;
        this.alvo = null;
        this.velocidade = vel;
        return this;
    }

    /**
     * Leaves ponto untouched. The pilot reads the target's position on every call, so a moving
     * target is followed.
     */
    public Intencao seguir(Entity e, double distancia, double vel) {
        this.tipo = Tipo.SEGUIR;
        this.alvo = e;
        this.raio = distancia;
        this.velocidade = vel;
        return this;
    }

    public Intencao fugir(Vec3 de, double vel) {
        this.tipo = Tipo.FUGIR;
        this.ponto = de;
        this.alvo = null;
        this.velocidade = vel;
        return this;
    }

    public Intencao orbitar(Vec3 centro, double r, double vel) {
        this.tipo = Tipo.ORBITAR;
        this.ponto = centro;
        this.raio = r;
        this.alvo = null;
        this.velocidade = vel;
        return this;
    }

    /** O corpo passa a seguir a navegacao criada no editor da fauna. */
    public Intencao regra() {
        this.tipo = Tipo.REGRA;
        this.alvo = null;
        return this;
    }
}

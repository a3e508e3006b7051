package com.dragonminez.champions.divino.arvore.racas.comum1a5;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Marca os metodos que a camada sobreposta atende no lugar do objeto de baixo; lida em tempo de execucao.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PorCima {
}

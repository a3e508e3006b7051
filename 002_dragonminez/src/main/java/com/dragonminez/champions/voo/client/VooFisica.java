package com.dragonminez.champions.voo.client;

public final class VooFisica {
    public static final class V {}
    public static final class K {}
    public static final class Estado {}
    public static final class Entrada {}
    public static final class Evento {}
    public static final class Maximas {}
    public static final class Colisao {}
    public static final class Rede {}
    public static final class Saida {}
    public static final class DashDir {}
    public static final class Toques {}
    public static final class Solo {}
    public static final class Mem {}
}

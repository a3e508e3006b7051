package com.dragonminez.champions.natal.show.comum;

/**
 * Seção "combate" da config do show: janelas de desvio, aparo e bloqueio, o dano que o chefe causa, a
 * política de queda e a carga do golpe. Tempos em ms; vidas em fração da vida máxima.
 */
public final class NsCombateConfig {

    /** A carga do golpe do jogador. */
    public static final class Carga {
        /** Fração da duração que enche a carga. */
        public double fracaoCheia = 0.5;
        /** Multiplicador ao soltar no ponto perfeito. */
        public double bonusPerfeito = 1.2;
        /** Multiplicador quando a carga acaba sem soltar. */
        public double semSoltar = 0.6;
        /** Multiplicador com a forma ativa. */
        public double bonusForma = 1.15;
        /** Solta automática quando o roteiro não diz (ms). */
        public long soltaMs = 1500L;

        Carga normalizar() {
            fracaoCheia = NatalShowConfig.fin(fracaoCheia, 0.5, 0.05, 1.0);
            bonusPerfeito = NatalShowConfig.fin(bonusPerfeito, 1.2, 0.0, 5.0);
            semSoltar = NatalShowConfig.fin(semSoltar, 0.6, 0.0, 5.0);
            bonusForma = NatalShowConfig.fin(bonusForma, 1.15, 0.0, 5.0);
            soltaMs = Math.max(100L, Math.min(30_000L, soltaMs));
            return this;
        }
    }

    /** Desvio: antes e depois do golpe. */
    public int desvioAntesMs = 250;
    public int desvioDepoisMs = 150;
    /** Desvio perfeito: mais estreito antes do golpe. */
    public int perfeitoAntesMs = 90;
    /** Aparo (guarda erguida no tempo). */
    public int parryAntesMs = 200;
    public int parryDepoisMs = 120;
    /** Bloqueio só vale de frente para o chefe. */
    public boolean bloqueioExigeFrente = true;
    /** Fração do dano que passa pelo bloqueio. */
    public double fatorBloqueio = 0.35;

    /** O chefe causa dano. */
    public boolean dano = true;
    /** Dano (fração da vida) quando o golpe não declara. */
    public double danoPadrao = 0.2;
    public double danoFator = 1.0;
    public double danoMax = 0.6;

    /** Pode cair. */
    public boolean caido = true;
    /** Política quando a cena não diz: permitido, proibido ou levanta_na_hora. */
    public String caidoPadrao = "permitido";
    /** Vida mínima quando cair é proibido. */
    public double pisoProibido = 0.1;
    /** Vida ao cair e ao levantar. */
    public double vidaCaido = 0.05;
    public double vidaLevantaNaHora = 0.3;
    public double vidaLevantar = 0.35;
    /** Tempo máximo caído (ms) e proteção ao levantar (ms). */
    public long caidoMaxMs = 30_000L;
    public long protecaoMs = 3_000L;
    /** Tempo segurando para levantar um caído (ms), raio para alcançá-lo e quando o shift vale: sempre, chao ou nunca. */
    public long levantarMs = 2_500L;
    public double levantarRaio = 3.0;
    public String levantarShift = "chao";
    /** Raio dos avisos de quem caiu. */
    public double avisoRaio = 160.0;

    public Carga carga = new Carga();

    /** Prende cada valor na faixa válida (não finitos voltam ao padrão). */
    public NsCombateConfig normalizar() {
        desvioAntesMs = Math.max(0, Math.min(2000, desvioAntesMs));
        desvioDepoisMs = Math.max(0, Math.min(2000, desvioDepoisMs));
        perfeitoAntesMs = Math.max(0, Math.min(desvioAntesMs, perfeitoAntesMs));
        parryAntesMs = Math.max(0, Math.min(2000, parryAntesMs));
        parryDepoisMs = Math.max(0, Math.min(2000, parryDepoisMs));
        fatorBloqueio = NatalShowConfig.fin(fatorBloqueio, 0.35, 0.0, 1.0);
        danoPadrao = NatalShowConfig.fin(danoPadrao, 0.2, 0.0, 1.0);
        danoFator = NatalShowConfig.fin(danoFator, 1.0, 0.0, 10.0);
        danoMax = NatalShowConfig.fin(danoMax, 0.6, 0.0, 1.0);
        if (caidoPadrao == null || caidoPadrao.isBlank()) caidoPadrao = "permitido";
        pisoProibido = NatalShowConfig.fin(pisoProibido, 0.1, 0.001, 1.0);
        vidaCaido = NatalShowConfig.fin(vidaCaido, 0.05, 0.0, 1.0);
        vidaLevantaNaHora = NatalShowConfig.fin(vidaLevantaNaHora, 0.3, 0.01, 1.0);
        vidaLevantar = NatalShowConfig.fin(vidaLevantar, 0.35, 0.01, 1.0);
        caidoMaxMs = Math.max(5_000L, Math.min(600_000L, caidoMaxMs));
        protecaoMs = Math.max(0L, Math.min(60_000L, protecaoMs));
        levantarMs = Math.max(0L, Math.min(60_000L, levantarMs));
        levantarRaio = NatalShowConfig.fin(levantarRaio, 3.0, 1.0, 32.0);
        if (levantarShift == null || levantarShift.isBlank()) levantarShift = "chao";
        avisoRaio = NatalShowConfig.fin(avisoRaio, 160.0, 0.0, 1000.0);
        carga = (carga == null ? new Carga() : carga).normalizar();
        return this;
    }
}

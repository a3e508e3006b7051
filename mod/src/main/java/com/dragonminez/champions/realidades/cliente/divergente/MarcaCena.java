package com.dragonminez.champions.realidades.cliente.divergente;

/**
 * Geometria da marca sobre alvos divergentes.
 *
 * <ul>
 *   <li>{@link #porDistancia} e {@link #entrada} dão os gradientes por distância e por idade, {@link #forca}
 *       combina-os com a morte do alvo e {@link #construir} traduz o resultado nas malhas do {@link MarcaGeo}:
 *       losangos no chão, anel de entrada, elipse voltada para a câmera, fenda do chefe e cacos orbitando.</li>
 *   <li>Tudo é função pura: os mesmos argumentos dão a mesma geometria, sem relógio próprio e sem Random.</li>
 * </ul>
 *
 * A marca do chefe tem dois losangos girando em sentidos opostos, quatro losangos pequenos nos cantos, uma fenda
 * vertical e cinco cacos; a comum é um losango simples com três cacos.
 */
public final class MarcaCena {

    private MarcaCena() {
    }

    // Paleta da marca.
    /** Cor clara quente: {@code 0xFFE07CFF}, orquídea. */
    public static final int ORQUIDEA = 0xFFE07CFF;

    /** Cor clara fria: {@code 0xFFB8FFF2}, menta. */
    public static final int MENTA = 0xFFB8FFF2;

    /** Base violeta sob os losangos: {@code 0xFF7A3FD0}. */
    public static final int VIOLETA = 0xFF7A3FD0;

    /** Branco puro: {@code 0xFFFFFFFF}. */
    public static final int BRANCO = 0xFFFFFFFF;

    /** Sombra escura por baixo das camadas claras: {@code 0xFF3A1F6B}. */
    public static final int SOMBRA = 0xFF3A1F6B;

    /** A marca brilha cheia até aqui, em metros. */
    public static final double DIST_CHEIA = 24.0D;

    /** A marca some a partir daqui, em metros. */
    public static final double DIST_SOME = 48.0D;

    // Acendimento na entrada: alvo novo nasce apagado (0) e acende até 1. ENTRADA_MS é a abertura padrão, com
    // ease-out cúbico; ENTRADA_REDUZIDA_MS é a rampa linear usada com movimento reduzido. ESTILHACO_MS é a
    // duração do anel de entrada.

    /** Janela padrão da abertura da marca. */
    public static final long ENTRADA_MS = 700L;

    /** Janela curta da abertura, usada com movimento reduzido. */
    public static final long ENTRADA_REDUZIDA_MS = 300L;

    /** Duração do anel que expande na entrada do alvo. */
    public static final long ESTILHACO_MS = 900L;


    /** Um alvo pronto para ser marcado, já classificado. */
    public record Alvo(
            double x, double y, double z,
            double largura, double altura,
            MarcaDetector.Nivel nivel,
            long idadeMs,
            double morte,
            int semente
    ) {
    }

    /**
     * Gradiente por distância: cheia até {@link #DIST_CHEIA}, some a {@link #DIST_SOME}, linear no meio.
     */
    public static double porDistancia(double distancia) {
        if (distancia <= DIST_CHEIA) {
            return 1.0D;
        }
        if (distancia >= DIST_SOME) {
            return 0.0D;
        }
        // At 36 m the strength is 1 − 12/24 = 0.5.
        return 1.0D - (distancia - DIST_CHEIA) / (DIST_SOME - DIST_CHEIA);
    }

    /**
     * Acendimento da entrada: 0 no nascimento, 1 depois da janela. A padrão é {@code 1 - (1-p)^3}, ease-out cúbico
     * que já começa visível; a reduzida é uma rampa linear curta.
     */
    public static double entrada(long idadeMs, boolean movimentoReduzido) {
        // Zero or negative age counts as just born.
        if (idadeMs <= 0L) {
            return 0.0D;
        }
        double duracao = movimentoReduzido ? ENTRADA_REDUZIDA_MS : ENTRADA_MS;
        double p = Math.min(1.0D, (double) idadeMs / duracao);
        // At 350 ms of 700 the standard curve gives 1 − 0.5³ = 0.875. At 150 ms of 300 the reduced
        // ramp gives 0.5.
        return movimentoReduzido ? p : 1.0D - Math.pow(1.0D - p, 3.0D);
    }

    /** Fase determinística por semente, para que dois alvos não pulsem em uníssono. */
    static double fase(int semente) {
        // The long cast keeps the product from overflowing. floorMod keeps the result in 0..999
        // even for negative seeds. Seed 1 gives 2654435761 mod 1000 = 761, a phase of about 4.78
        // rad.
        long mistura = (long) semente * 0x9E3779B1L;
        return (Math.floorMod(mistura, 1000L) / 1000.0D) * Math.PI * 2.0D;
    }

    /**
     * Força da marca, 0..1, que multiplica o alfa dos vértices: {@code entrada × (1 - morte) × por_distancia}.
     */
    public static double forca(Alvo alvo, boolean movimentoReduzido, double distancia) {
        double entrada = entrada(alvo.idadeMs(), movimentoReduzido);
        // Death above 1 clamps to 0 instead of turning the strength negative.
        return entrada * Math.max(0.0D, 1.0D - alvo.morte()) * porDistancia(distancia);
    }

    /**
     * Monta a marca na malha dada. As camadas de sombra vão para uma malha descartada.
     */
    public static void construir(MarcaGeo.Malha malha, Alvo alvo, double tempoS, double cameraX, double cameraY, double cameraZ, boolean movimentoReduzido) {
        construir(malha, null, alvo, tempoS, cameraX, cameraY, cameraZ, movimentoReduzido);
    }

    /**
     * Monta a marca separando as malhas. A {@code malhaBrilho} recebe as camadas claras (losangos, anel de
     * entrada, elipse, fenda e cacos); a {@code malhaSombra} recebe as camadas de sombra escura por baixo delas.
     * Com {@code malhaSombra} nula a sombra é montada numa malha descartada.
     *
     * <p>{@code movimentoReduzido} congela o pulso, o giro e a oscilação, deixando a marca fixa.
     */
    public static void construir(MarcaGeo.Malha malhaBrilho, MarcaGeo.Malha malhaSombra, Alvo alvo, double tempoS, double cameraX, double cameraY, double cameraZ, boolean movimentoReduzido) {
        if (alvo == null || alvo.nivel() == MarcaDetector.Nivel.NENHUM) {
            return;
        }
        MarcaGeo.Malha brilho = malhaBrilho;
        // Sem malha de sombra à parte, a sombra vai para uma malha que ninguém desenha.
        MarcaGeo.Malha sombra = malhaSombra != null ? malhaSombra : new MarcaGeo.Malha();

        // Centro vertical na altura do tronco. Largura e altura têm piso para a marca continuar legível.
        double altura = Math.max(0.8D, alvo.altura());
        // Distance is measured from this torso point, not from the feet.
        double centroY = alvo.y() + altura * 0.55D;
        double dx = alvo.x() - cameraX;
        double dy = centroY - cameraY;
        double dz = alvo.z() - cameraZ;
        double distancia = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Força quase nula não desenha nada.
        double forca = forca(alvo, movimentoReduzido, distancia);
        if (forca <= 0.003D) {
            return;
        }

        double largura = Math.max(0.6D, alvo.largura());
        boolean chefe = alvo.nivel() == MarcaDetector.Nivel.CHEFE;

        // Variáveis de animação (ignoradas no modo reduzido, a marca fica fixa).
        double t = movimentoReduzido ? 0.0D : tempoS;
        double fase = fase(alvo.semente());
        // The pulse swings between 0.7 and 1.0 with a 2.4 s period, offset per target by fase.
        double pulso = movimentoReduzido ? 1.0D : 0.85D + 0.15D * Math.sin(t * (Math.PI * 2.0D) / 2.4D + fase);
        // Growth always follows the standard entry curve, from 0.35 to 1. It is fixed at 1 under
        // reduced motion.
        double crescer = movimentoReduzido ? 1.0D : 0.35D + 0.65D * entrada(alvo.idadeMs(), false);
        double chao = alvo.y() + 0.04D;

        if (chefe) {
            // The radius is clamped to 1.1..5.0 before growth scaling, so a newborn mark starts at
            // 35% of it.
            double raio = clamp(largura * 1.2D, 1.1D, 5.0D) * crescer;
            double raioExterno = raio * 1.25D;
            double spin = movimentoReduzido ? 0.0D : t * 0.22D + fase;
            // Segundo losango, maior, defasado 45° e girando no sentido contrário.
            double defasar = Math.PI * 0.25D;
            // Under reduced motion the outer diamond stays fixed at 45° from the inner one.
            double girarTira = movimentoReduzido ? Math.PI * 0.25D : -t * 0.16D + fase + defasar;

            // Sombra escura por baixo dos dois losangos.
            MarcaGeo.losangoCheio(sombra, alvo.x(), chao - 0.006D, alvo.z(), raio * 0.98D, spin, SOMBRA, 0.16D * forca);
            MarcaGeo.losangoSuave(sombra, alvo.x(), chao - 0.004D, alvo.z(), raio, 0.16D, spin, SOMBRA, SOMBRA, 0.50D * forca);
            MarcaGeo.losangoSuave(sombra, alvo.x(), chao - 0.002D, alvo.z(), raioExterno, 0.10D, girarTira, SOMBRA, SOMBRA, 0.38D * forca);
            // Base violeta e contornos claros.
            MarcaGeo.losangoCheio(brilho, alvo.x(), chao - 0.005D, alvo.z(), raio * 0.98D, spin, VIOLETA, 0.16D * forca);
            MarcaGeo.losangoSuave(brilho, alvo.x(), chao, alvo.z(), raio, 0.18D, spin, ORQUIDEA, MENTA, 0.22D * forca);
            MarcaGeo.losangoSuave(brilho, alvo.x(), chao + 0.001D, alvo.z(), raio, 0.055D, spin, ORQUIDEA, MENTA, 0.95D * forca);
            MarcaGeo.losangoSuave(brilho, alvo.x(), chao + 0.003D, alvo.z(), raioExterno, 0.035D, girarTira, MENTA, ORQUIDEA, 0.60D * forca);

            // Quatro losangos pequenos nos cantos do losango externo.
            for (int i = 0; i < 4; i++) {
                // The corners sit 90° apart on the outer radius and turn with the outer diamond.
                double angulo = girarTira + (Math.PI * 0.5D) * i;
                double tamanho = 0.16D + largura * 0.03D;
                double pcx = alvo.x() + Math.cos(angulo) * raioExterno;
                double pcz = alvo.z() + Math.sin(angulo) * raioExterno;
                MarcaGeo.losangoCheio(sombra, pcx, chao + 0.004D, pcz, tamanho * 1.6D, girarTira, SOMBRA, 0.55D * forca);
                MarcaGeo.losangoCheio(brilho, pcx, chao + 0.006D, pcz, tamanho, girarTira, MENTA, 0.75D * forca);
                MarcaGeo.losangoSuave(brilho, pcx, chao + 0.007D, pcz, tamanho, 0.025D, girarTira, BRANCO, MENTA, 0.60D * forca);
            }
        } else {
            double raio = clamp(largura * 0.95D, 0.6D, 2.4D) * crescer;
            double spin = movimentoReduzido ? 0.0D : t * 0.35D + fase;

            // Sombra escura por baixo do losango.
            MarcaGeo.losangoCheio(sombra, alvo.x(), chao - 0.006D, alvo.z(), raio * 0.98D, spin, SOMBRA, 0.12D * forca);
            MarcaGeo.losangoSuave(sombra, alvo.x(), chao - 0.004D, alvo.z(), raio, 0.13D, spin, SOMBRA, SOMBRA, 0.45D * forca);
            // Base violeta e contornos claros.
            MarcaGeo.losangoCheio(brilho, alvo.x(), chao - 0.005D, alvo.z(), raio * 0.98D, spin, VIOLETA, 0.12D * forca);
            MarcaGeo.losangoSuave(brilho, alvo.x(), chao, alvo.z(), raio, 0.15D, spin, ORQUIDEA, MENTA, 0.20D * forca);
            MarcaGeo.losangoSuave(brilho, alvo.x(), chao + 0.001D, alvo.z(), raio, 0.045D, spin, ORQUIDEA, MENTA, 0.90D * forca);
        }

        // Anel de entrada: expande e apaga durante os primeiros ESTILHACO_MS da idade do alvo. Não aparece com
        // movimento reduzido.
        if (!movimentoReduzido && alvo.idadeMs() < ESTILHACO_MS) {
            // The fraction runs through [0,1) because the block only runs while the age is below
            // ESTILHACO_MS.
            double fração = alvo.idadeMs() / (double) ESTILHACO_MS;
            // The base radius leaves out growth scaling. The ring expands from 0.5 to 1.9 times
            // it.
            double raioBase = chefe ? clamp(largura * 1.2D, 1.1D, 5.0D) : clamp(largura * 0.95D, 0.6D, 2.4D);
            // Entry is left out on purpose. The ring shows from birth, when the entry curve is
            // still 0.
            double vivo = Math.max(0.0D, 1.0D - alvo.morte()) * porDistancia(distancia);
            // Sombra por baixo e anel menta por cima.
            MarcaGeo.anelSuave(sombra, alvo.x(), chao + 0.008D, alvo.z(),
                    raioBase * (0.5D + 1.4D * fração), 0.20D + 0.10D * fração,
                    SOMBRA, 0.35D * (1.0D - fração) * vivo);
            MarcaGeo.anelSuave(brilho, alvo.x(), chao + 0.010D, alvo.z(),
                    raioBase * (0.5D + 1.4D * fração), 0.12D + 0.10D * fração,
                    MENTA, 0.65D * (1.0D - fração) * vivo);
        }

        // Elipse voltada para a câmera, recuada para trás da figura na direção da visão.
        double ux = dx;
        double uy = dy;
        double uz = dz;
        // The floor avoids division by zero when the camera is at the torso point.
        double comprimento = Math.max(1.0e-6D, Math.sqrt(ux * ux + uy * uy + uz * uz));
        // Recuo um pouco além da metade da largura da figura.
        double recuo = largura * 0.5D + 0.2D;
        // Only x and z are pushed back, using the 3D unit vector. A steep view from above shrinks
        // the horizontal push.
        double aneisX = alvo.x() + (ux / comprimento) * recuo;
        double aneisZ = alvo.z() + (uz / comprimento) * recuo;

        if (chefe) {
            // The three arrays pair by index: stop position, colour, alpha. The third stop does
            // not pulse, and the last reaches zero alpha.
            MarcaGeo.elipseCamera(brilho, aneisX, alvo.y() + altura * 0.54D, aneisZ,
                    largura * 1.05D + 0.5D, altura * 0.54D + 0.06D,
                    cameraX, cameraY, cameraZ,
                    new double[] {0.0D, 0.42D, 0.74D, 0.88D, 1.0D},
                    new int[] {ORQUIDEA, VIOLETA, MENTA, MENTA, MENTA},
                    new double[] {0.28D * forca * pulso, 0.20D * forca * pulso, 0.06D * forca, 0.20D * forca * pulso, 0.0D});
        } else {
            MarcaGeo.elipseCamera(brilho, aneisX, alvo.y() + altura * 0.52D, aneisZ,
                    largura * 0.95D + 0.3D, altura * 0.52D + 0.04D,
                    cameraX, cameraY, cameraZ,
                    new double[] {0.0D, 0.42D, 0.76D, 0.90D, 1.0D},
                    new int[] {ORQUIDEA, VIOLETA, MENTA, MENTA, MENTA},
                    new double[] {0.22D * forca * pulso, 0.15D * forca * pulso, 0.04D * forca, 0.14D * forca * pulso, 0.0D});
        }

        // Fenda vertical do chefe, atrás da figura, crescendo com o corpo.
        if (chefe) {
            double recuoOlho = largura * 0.55D + 0.1D;
            double fendaX = alvo.x() + (ux / comprimento) * recuoOlho;
            double fendaZ = alvo.z() + (uz / comprimento) * recuoOlho;
            // Sombra por baixo da fenda clara.
            MarcaGeo.fenda(sombra, fendaX, alvo.y() + altura * 0.02D, alvo.y() + altura * 1.36D, fendaZ,
                    0.14D + largura * 0.04D, cameraX, cameraY, cameraZ, SOMBRA, SOMBRA, 0.40D * forca);
            MarcaGeo.fenda(brilho, fendaX, alvo.y() + altura * 0.02D, alvo.y() + altura * 1.36D, fendaZ,
                    0.07D + largura * 0.03D, cameraX, cameraY, cameraZ, BRANCO, MENTA, 0.75D * forca * pulso);
        }

        // Cacos orbitando: cinco no chefe, três no comum.
        int qtd = chefe ? 5 : 3;
        double orbRaio = chefe ? largura * 0.85D + 0.6D : largura * 0.7D + 0.35D;
        double velocidade = chefe ? 0.55D : 0.9D;
        double tamOsso = chefe ? 0.22D : 0.13D;
        for (int i = 0; i < qtd; i++) {
            // The shards are spaced evenly by 2π/qtd and start at the target's own phase.
            double ang = fase + (Math.PI * 2.0D) * i / qtd + t * velocidade;
            // i % 3 places the shards at 0.45, 0.575 and 0.70 of the height, repeating after the
            // third.
            double faixa = 0.45D + 0.25D * ((i % 3) / 2.0D);
            double oy = alvo.y() + altura * faixa
                    + (movimentoReduzido ? 0.0D : 0.06D * Math.sin(t * 1.7D + i * 1.3D));
            double spinOrb = movimentoReduzido ? i * 0.9D : t * 1.3D + i * 1.1D;
            double ox = alvo.x() + Math.cos(ang) * orbRaio * crescer;
            double oz = alvo.z() + Math.sin(ang) * orbRaio * crescer;
            // Sombra maior por trás do caco claro.
            MarcaGeo.caco(sombra, ox, oy, oz, tamOsso * 1.3D, tamOsso * 0.6D, spinOrb, cameraX, cameraY, cameraZ,
                    SOMBRA, SOMBRA, 0.55D * forca);
            MarcaGeo.caco(brilho, ox, oy, oz, tamOsso, tamOsso * 0.45D, spinOrb, cameraX, cameraY, cameraZ,
                    BRANCO, (i % 2 == 0) ? MENTA : ORQUIDEA, 0.75D * forca);
        }
    }

    /**
     * If baixo exceeds alto, baixo wins.
     */
    static double clamp(double v, double baixo, double alto) {
        return Math.max(baixo, Math.min(alto, v));
    }
}

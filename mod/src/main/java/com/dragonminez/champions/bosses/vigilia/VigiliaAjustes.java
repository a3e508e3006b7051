/*
 * Turns the "mecanica" JSON block of the vigilia encounter config into one object of typed
 * settings. Each setting is read through the inner reader with a default, an allowed range and a
 * description. A missing or JSON-null value falls back to its default silently. A wrong-typed or
 * out-of-range value also falls back, but it adds a message to the caller's error list, as do
 * cross-field checks, unknown keys and body posts placed too far out or too low. Building the
 * static default instance also fills the key table that tabela() exposes, while atuais() rereads
 * the block on each call and keeps the last instance that loaded without errors.
 */
package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Instances exist only through the private constructor, which is reached by PADRAO, ler, validar
 * and the refresh methods; every field is set once there from the JSON block.
 */
public final class VigiliaAjustes {

    /**
     * Prepended to every error message, so each message shows the key's full config path; the
     * trailing dot is stripped when the block is named in the log warning.
     */
    public static final String PREFIXO = "encontro.vigilia.mecanica.";

    /**
     * Indexed by the four constants below. Each entry is an [x, y, z] offset of the body centre
     * from the plaza centre, read as a list of exactly three numbers between -160 and 160.
     */
    public final double[][] postos = new double[4][];
    public static final int VIGIA = 0;
    public static final int LESTE = 1;
    public static final int OESTE = 2;
    public static final int ZENITE = 3;

    /**
     * Millisecond values come from seconds in the JSON through seg(), which multiplies by 1000 and
     * rounds, so a viagemSeg of 2.6 becomes 2600.
     */
    public final long trocaMs;
    public final long viagemMs;
    public final double rastreio;

    /**
     * Mutable holder; the constructor assigns its fields one by one instead of passing them to a
     * constructor.
     */
    public final VigiliaOlhar.Farol farol = new VigiliaOlhar.Farol();
    /**
     * Three per-phase values kept in seconds, unlike most durations here; the farolFixaSeg(int)
     * method clamps its index into this array.
     */
    public final double[] farolFixaSeg;
    public final long farolFolgaMs;
    public final long farolDesceMs;
    public final long farolVisadaMs;

    public final long fixadoMs;
    public final long fixadoSozinhoMs;
    public final double soltarRaio;
    public final long soltarMs;
    public final long fixadoImuneMs;
    public final double fixadoAndarMax;
    public final double sentencaFracao;
    public final double sentencaSozinho;

    /**
     * olhoGolpes and olhoExpoente feed olhoVida(); the other eye values are used as read.
     */
    public final double olhoMult;
    public final double olhoGolpes;
    public final double olhoExpoente;
    public final double olhoCaixa;
    public final double olhoPapel;
    public final double pupilaMult;
    public final double pupilaMultFase3;
    public final double pupilaMultExposta;
    public final long olhoReabreMs;
    public final long olhoIntervaloMs;
    public final long cegaMs;

    /**
     * Debris counts for three phases, rounded from the doubles of destrocos.n.
     */
    public final int[] destrocos;
    public final VigiliaOlhar.Orbita orbita = new VigiliaOlhar.Orbita();

    public final long laminaAvisoMs;
    public final double laminaLargura;
    public final double laminaComprimento;
    public final double laminaAltura;
    public final double laminaLeque;
    public final double laminaDano;
    public final int laminaLinhas;

    /**
     * lagrimasBase, lagrimasPorLutadores and lagrimasMax feed lagrimasAlvos(); a cross-check
     * requires max to be at least base.
     */
    public final long lagrimasAvisoMs;
    public final long pocaMs;
    public final long pocaFixaMs;
    public final double lagrimasRaio;
    public final double lagrimasPorLutadores;
    public final double lagrimasDano;
    public final double pocaRaio;
    public final int lagrimasBase;
    public final int lagrimasMax;

    public final long varreduraAvisoMs;
    public final long varreduraCruzaMs;
    public final double varreduraLargura;
    public final double varreduraMeia;
    public final double varreduraFundo;
    public final double varreduraAltura;
    public final double varreduraDano;
    public final double varreduraTestemunhado;

    public final long claraoAvisoMs;
    public final long claraoJanelaMs;
    public final long claraoOlharMs;
    public final double claraoAngulo;
    public final double claraoFracao;
    public final double claraoPapel;

    /**
     * marcadoAte1 and marcadoAte2 are the thresholds of marcadoK(); cross-checks require ate2 ≥
     * ate1 and maxSeg ≥ cargaSeg.
     */
    public final long marcadoAvisoMs;
    public final long marcadoCargaMs;
    public final long marcadoTestemunhadoMs;
    public final long marcadoEncarouMs;
    public final long marcadoMaxMs;
    public final double marcadoDesce;
    public final double marcadoAngulo;
    public final double marcadoPosturaExtra;
    public final double marcadoPapel;
    public final double marcadoDano;
    public final int marcadoAte1;
    public final int marcadoAte2;

    public final long totalAvisoMs;
    public final long totalSalaMs;
    public final long totalFixaMs;
    public final long totalTiqueMs;
    public final long totalExpostaMs;
    public final double totalDano;

    public final long relogioMs;
    public final long meuMs;

    public final long cargaMs;

    public final double nucleoFase4;

    public final boolean noAr;
    public final boolean noArCorpoTapa;
    public final double noArTeto;
    public final double noArOlhoFolga;
    public final double noArOlhoCaixa;
    public final double noArCascaFolga;
    public final double noArPupilaFolga;
    public final double noArCone;
    public final double noArAlcance;
    public final double noArSoltarAbaixo;

    /**
     * Bundled by giro() into VigiliaGiro.Regras, the form the rotation code receives.
     */
    public final boolean giroLigado;
    public final boolean giroPraca;
    public final double giroGrausSeg;
    public final double giroMeiaVidaSeg;
    public final double giroFocoMinSeg;
    public final double giroMargemGraus;

    /**
     * Filled only while PADRAO is built, since that is the only construction that passes this list
     * to the reader; later reads pass null and add nothing.
     */
    private static final List<Chave> TABELA = new ArrayList<>();

    /**
     * One documented key: its dotted path, its default as text, its allowed range as "min a max"
     * text, and its description.
     */
    public record Chave(String chave, String padrao, String faixa, String oQue) {}

    /**
     * Must stay below TABELA. Static fields initialise in textual order, so moving this above
     * TABELA would hand the reader a null table and tabela() would stay empty. Because it is built
     * from an empty object, every value is its default and no errors arise.
     */
    public static final VigiliaAjustes PADRAO = new VigiliaAjustes(new JsonObject(), new ArrayList<>(), TABELA);

    /**
     * Starts as the defaults. Only atuais() replaces it, under its lock, and only with an instance
     * that produced no errors.
     */
    private static VigiliaAjustes ultimoValido = PADRAO;

    private VigiliaAjustes(JsonObject raiz, List<String> erros, List<Chave> tabela) {
        // One reader serves the whole block. Every key read through it is recorded as known, which
        // the unknown-key pass at the end relies on.
        L leitor = new L(raiz, erros, tabela);

        // The horizontal distance and the height of each post are checked further down, after all
        // keys have been read.
        postos[VIGIA] = leitor.v3("corpo.vigia", new double[]{8.0, 76.0, -64.0}, -160.0, 160.0,
                "posto de abertura (fases 1-3): [x, y, z] do CENTRO do corpo em relação a centro_praca, blocos (os 4 postos foram medidos contra o mapa: notas/POSICAO.md)");
        postos[LESTE] = leitor.v3("corpo.leste", new double[]{68.0, 84.0, -42.0}, -160.0, 160.0, "posto leste");
        postos[OESTE] = leitor.v3("corpo.oeste", new double[]{-48.0, 88.0, -58.0}, -160.0, 160.0, "posto oeste");
        postos[ZENITE] = leitor.v3("corpo.zenite", new double[]{0.0, 100.0, -4.0}, -160.0, 160.0,
                "posto da fase 4 (a Pupila), em cima da praça");
        // The cross-check below requires trocaMs to be at least twice viagemMs; with the defaults
        // that is 38000 against 5200.
        trocaMs = leitor.seg("corpo.trocaSeg", 38.0, 8.0, 600.0,
                "de quanto em quanto tempo o corpo troca de posto (fases 1-3, fora de golpe)");
        viagemMs = leitor.seg("corpo.viagemSeg", 2.6, 0.5, 20.0,
                "duração da viagem entre postos (o clipe deslocar tem 2,6 s)");
        rastreio = leitor.d("corpo.rastreio", 420.0, 64.0, 4096.0, "raio (blocos) em que o corpo é enviado aos clientes");

        farol.ax = leitor.d("farol.ax", 30.0, 0.0, 80.0, "meia-largura (x) do passeio do centro do padrão dos faróis, blocos");
        farol.az = leitor.d("farol.az", 22.0, 0.0, 80.0, "meia-profundidade (z) do passeio");
        farol.oz = leitor.d("farol.oz", -2.0, -60.0, 60.0, "deslocamento em z do centro do passeio em relação à praça");
        farol.tx = leitor.d("farol.tx", 19.0, 3.0, 240.0, "período do passeio em x, segundos");
        farol.tz = leitor.d("farol.tz", 13.0, 3.0, 240.0, "período do passeio em z, segundos");
        farol.r0 = leitor.d("farol.r0", 13.0, 0.0, 60.0, "distância média das manchas ao centro do padrão, blocos");
        farol.r1 = leitor.d("farol.r1", 7.0, 0.0, 40.0, "quanto essa distância respira");
        farol.tr = leitor.d("farol.tr", 11.0, 2.0, 240.0, "período da respiração, segundos");
        farol.ritmo = leitor.lista("farol.ritmo", new double[]{1.0, 1.25, 1.5}, 3, 0.1, 5.0,
                "multiplicador do tempo do padrão por fase (1, 2, 3)");
        farol.raio = leitor.lista("farol.raio", new double[]{4.2, 4.0, 3.6}, 3, 0.5, 16.0,
                "raio da mancha de cada farol por fase, blocos");
        farol.raioOlho = leitor.d("farol.raioOlho", 1.2, 0.1, 8.0, "raio do facho colado no olho (cresce até o raio da mancha)");
        farol.alturaMancha = leitor.d("farol.alturaMancha", 3.0, 0.5, 16.0, "até que altura acima do chão o disco da mancha pega");
        farolFixaSeg = leitor.lista("farol.fixaSeg", new double[]{3.2, 2.8, 2.4}, 3, 0.3, 60.0,
                "segundos no facho e à vista para o Testemunhado encher, por fase");
        farolFolgaMs = leitor.seg("farol.folgaSeg", 0.6, 0.0, 10.0, "folga fora do facho antes de o Testemunhado começar a descer");
        farolDesceMs = leitor.seg("farol.desceSeg", 6.0, 0.5, 120.0, "segundos para o Testemunhado descer de cheio a zero");
        farolVisadaMs = leitor.ms("farol.visadaMs", 150, 0, 2000, "por quanto tempo vale uma conferência de linha de visão por blocos (custo do servidor)");

        fixadoMs = leitor.seg("fixado.seg", 4.5, 0.5, 30.0, "duração do Fixado");
        fixadoSozinhoMs = leitor.seg("fixado.sozinhoSeg", 2.5, 0.5, 30.0, "duração do Fixado para quem está sozinho na frente");
        soltarRaio = leitor.d("fixado.soltarRaio", 5.0, 1.0, 32.0, "distância máxima do aliado que solta, blocos");
        soltarMs = leitor.seg("fixado.soltarSeg", 0.8, 0.1, 10.0, "quanto o aliado segura Shift para soltar");
        fixadoImuneMs = leitor.seg("fixado.imuneSeg", 12.0, 0.0, 300.0, "tempo sem poder ser fixado de novo depois de sair");
        fixadoAndarMax = leitor.d("fixado.andarMax", 1.2, 0.2, 16.0, "quanto o Fixado pode se afastar do ponto antes de ser puxado de volta, blocos");
        sentencaFracao = leitor.d("sentenca.fracao", 0.35, 0.0, 0.95,
                "a Sentença: fração da vida tirada de quem ficou Fixado até o fim sem ajuda (classe mecânica)");
        sentencaSozinho = leitor.d("sentenca.sozinhoFator", 0.6, 0.0, 1.0,
                "multiplicador da Sentença para quem está sozinho na frente");

        olhoMult = leitor.d("olho.mult", 1.6, 0.0, 8.0, "multiplicador do golpe num olho aberto (barra e conta)");
        olhoGolpes = leitor.d("olho.golpes", 5.0, 1.0, 1000.0, "golpes para fechar um olho com 1 lutador");
        olhoExpoente = leitor.d("olho.expoente", 0.75, 0.0, 1.5, "a vida do olho cresce com lutadores elevado a isto");
        olhoReabreMs = leitor.seg("olho.reabreSeg", 22.0, 2.0, 600.0, "um olho fechado reabre sozinho depois deste tempo");
        cegaMs = leitor.seg("olho.cegaSeg", 6.0, 0.0, 60.0, "fechados todos os olhos da roda viva, ela fica cega (boss aberto) por este tempo, mesmo que a postura não tenha zerado; 0 = só a postura abre");
        olhoCaixa = leitor.d("olho.caixa", 7.0, 1.0, 24.0, "lado da caixa de acerto de cada olho, blocos");
        olhoIntervaloMs = leitor.ms("olho.intervaloMs", 120, 0, 5000, "intervalo mínimo entre dois golpes do mesmo jogador que tiram vida de olho (macro não fecha olho sozinho)");
        olhoPapel = leitor.d("olho.papel", 1.5, 0.0, 50.0, "crédito (em golpes) do papel \"olho\" a quem fechou um olho");
        pupilaMult = leitor.d("pupila.mult", 0.3, 0.0, 8.0, "multiplicador do golpe na pupila nas fases das rodas");
        pupilaMultFase3 = leitor.d("pupila.multFase4", 1.0, 0.0, 8.0, "multiplicador do golpe na pupila na fase 4 (a Pupila)");
        pupilaMultExposta = leitor.d("pupila.multExposta", 2.0, 0.0, 8.0, "multiplicador a mais na pupila enquanto a roda está cega / a pupila exposta");

        // Read as doubles because the list reader only handles doubles; each count is then
        // rounded, so 6.4 gives 6 and 6.5 gives 7.
        double[] destrocosN = leitor.lista("destrocos.n", new double[]{6, 10, 13}, 3, 0.0, 40.0,
                "quantos destroços orbitam nas fases 2, 3 e 4");
        destrocos = new int[]{(int) Math.round(destrocosN[0]), (int) Math.round(destrocosN[1]), (int) Math.round(destrocosN[2])};
        orbita.raio0 = leitor.d("destrocos.raioBase", 16.0, 0.0, 80.0, "raio mínimo da órbita, blocos");
        orbita.raio1 = leitor.d("destrocos.raioVar", 24.0, 0.0, 80.0, "quanto o raio varia de um destroço para outro");
        orbita.alt0 = leitor.d("destrocos.alturaBase", 8.0, 0.0, 80.0, "altura mínima acima da praça");
        orbita.alt1 = leitor.d("destrocos.alturaVar", 16.0, 0.0, 80.0, "quanto a altura varia");
        orbita.vel0 = leitor.d("destrocos.velBase", 4.0, 0.0, 90.0, "velocidade mínima da órbita, graus/s");
        orbita.vel1 = leitor.d("destrocos.velVar", 5.0, 0.0, 90.0, "quanto a velocidade varia");
        orbita.sombra0 = leitor.d("destrocos.sombraBase", 3.2, 0.5, 16.0, "raio mínimo da sombra (esfera) de um destroço");
        orbita.sombra1 = leitor.d("destrocos.sombraVar", 1.4, 0.0, 16.0, "quanto o raio da sombra varia");

        laminaAvisoMs = leitor.ms("lamina.avisoMs", 1300, 400, 10000, "aviso da Lâmina-Asa (o clipe bate em 1,30 s)");
        laminaLargura = leitor.d("lamina.largura", 7.0, 1.0, 32.0, "largura da faixa");
        laminaComprimento = leitor.d("lamina.comprimento", 46.0, 4.0, 48.0, "comprimento da faixa (o aviso de chão desenha até 48)");
        laminaAltura = leitor.d("lamina.altura", 40.0, 2.0, 256.0, "até que altura acima do chão a lâmina pega");
        laminaLeque = leitor.d("lamina.leque", 16.0, 0.0, 60.0, "ângulo entre as linhas do leque, graus");
        // Integer keys are range-tested before rounding, so a value of 2.6 for lagrimas.base is
        // accepted and becomes 3.
        laminaLinhas = leitor.i("lamina.linhas", 3, 1, 7, "linhas do leque da fase 2 em diante (a fase 1 usa 1)");
        laminaDano = leitor.d("lamina.dano", 1.2, 0.0, 2.0, "peso do golpe (≥ 0,8 = pesado)");

        lagrimasAvisoMs = leitor.ms("lagrimas.avisoMs", 1200, 400, 10000, "aviso das Lágrimas de Luz");
        lagrimasRaio = leitor.d("lagrimas.raio", 4.5, 1.0, 24.0, "raio de cada lágrima");
        lagrimasBase = leitor.i("lagrimas.base", 2, 1, 60, "alvos com poucos lutadores");
        lagrimasPorLutadores = leitor.d("lagrimas.porLutadores", 5.0, 1.0, 60.0, "+1 alvo a cada tantos lutadores");
        lagrimasMax = leitor.i("lagrimas.max", 8, 1, 60, "teto de alvos");
        lagrimasDano = leitor.d("lagrimas.dano", 0.9, 0.0, 2.0, "peso do golpe (ki)");
        pocaMs = leitor.seg("poca.seg", 7.0, 0.0, 120.0, "quanto dura a poça de luz");
        pocaFixaMs = leitor.seg("poca.fixaSeg", 5.0, 0.3, 120.0, "segundos dentro da poça para o Testemunhado encher");
        pocaRaio = leitor.d("poca.raio", 4.5, 1.0, 24.0, "raio da poça");

        varreduraAvisoMs = leitor.ms("varredura.avisoMs", 1200, 400, 10000, "aviso da Varredura (a viseira fica pronta em 1,2 s)");
        varreduraCruzaMs = leitor.seg("varredura.cruzaSeg", 3.0, 0.5, 30.0, "tempo para a faixa cruzar a praça");
        varreduraLargura = leitor.d("varredura.largura", 9.0, 1.0, 48.0, "largura da faixa de luz");
        varreduraMeia = leitor.d("varredura.meia", 44.0, 8.0, 120.0, "a faixa vai de −meia a +meia em x, em relação à praça");
        varreduraFundo = leitor.d("varredura.fundo", 44.0, 8.0, 120.0, "meio-comprimento da faixa em z");
        varreduraAltura = leitor.d("varredura.altura", 40.0, 2.0, 256.0, "até que altura acima da praça a faixa pega");
        varreduraDano = leitor.d("varredura.dano", 1.0, 0.0, 2.0, "peso do golpe");
        varreduraTestemunhado = leitor.d("varredura.testemunhado", 0.45, 0.0, 1.0, "quanto de Testemunhado a faixa soma em quem ela pega");

        claraoAvisoMs = leitor.ms("clarao.avisoMs", 1700, 600, 10000, "aviso do Clarão (o clipe estala em 1,70 s)");
        claraoJanelaMs = leitor.ms("clarao.janelaMs", 800, 200, 10000, "janela em que olhar para a pupila ofusca");
        claraoOlharMs = leitor.ms("clarao.olharMs", 250, 50, 10000, "tempo somado olhando para a pupila, dentro da janela, que basta para levar");
        claraoAngulo = leitor.d("clarao.angulo", 70.0, 5.0, 180.0, "ângulo (graus) entre a câmera e a pupila abaixo do qual conta como olhando");
        claraoFracao = leitor.d("clarao.fracao", 0.42, 0.0, 0.95, "fração da vida de quem olhou (classe mecânica)");
        claraoPapel = leitor.d("clarao.papel", 1.0, 0.0, 50.0, "crédito do papel \"desviou\" a quem estava à vista e desviou");

        marcadoAvisoMs = leitor.ms("marcado.avisoMs", 600, 0, 10000, "o selo aparece e só depois a carga começa");
        marcadoCargaMs = leitor.seg("marcado.cargaSeg", 8.0, 2.0, 120.0, "tempo para a carga do Olho Marcado encher sem ninguém encarando");
        marcadoDesce = leitor.d("marcado.desce", 0.5, 0.0, 4.0, "com K encarando a carga DESCE a esta fração da velocidade de subida");
        marcadoAngulo = leitor.d("marcado.angulo", 9.0, 1.0, 90.0, "ângulo (graus) entre a câmera e o olho abaixo do qual conta como encarando");
        marcadoAte1 = leitor.i("marcado.ate1", 6, 0, 200, "até tantos lutadores basta 1 encarando");
        marcadoAte2 = leitor.i("marcado.ate2", 18, 0, 200, "até tantos bastam 2; acima, 3");
        marcadoTestemunhadoMs = leitor.seg("marcado.testemunhadoSeg", 7.0, 0.5, 120.0, "quem encara enche o Testemunhado neste tempo");
        marcadoPosturaExtra = leitor.d("marcado.posturaExtra", 0.10, 0.0, 1.0, "postura a mais tirada ao fechar o olho marcado antes do fim");
        marcadoPapel = leitor.d("marcado.papel", 2.0, 0.0, 50.0, "crédito do papel \"encarou\"");
        marcadoEncarouMs = leitor.seg("marcado.encarouSeg", 1.5, 0.0, 60.0, "tempo mínimo encarando para ganhar o papel");
        marcadoDano = leitor.d("marcado.dano", 1.5, 0.0, 2.0, "o Veredito: peso do golpe em todos à vista do olho");
        marcadoMaxMs = leitor.seg("marcado.maxSeg", 24.0, 4.0, 600.0, "se a carga não encher nem o olho fechar até aqui, o olho desiste (sem prêmio)");

        totalAvisoMs = leitor.ms("olharTotal.avisoMs", 1600, 600, 10000, "aviso do Olhar Total (o clipe abre em 1,6 s)");
        totalSalaMs = leitor.seg("olharTotal.salaSeg", 4.8, 0.5, 60.0, "tempo de sala acesa");
        totalFixaMs = leitor.seg("olharTotal.fixaSeg", 1.8, 0.3, 60.0, "à vista da pupila, o Testemunhado enche neste tempo");
        totalTiqueMs = leitor.seg("olharTotal.tiqueSeg", 0.6, 0.1, 10.0, "intervalo dos tiques de dano em quem está à vista");
        totalDano = leitor.d("olharTotal.dano", 0.35, 0.0, 2.0, "peso de cada tique (< 0,8 = leve)");
        totalExpostaMs = leitor.seg("olharTotal.expostaSeg", 6.0, 0.0, 60.0, "depois do Olhar Total a pupila fica exposta por este tempo");

        relogioMs = leitor.ms("rede.relogioMs", 1000, 200, 10000, "intervalo do pacote vig_relogio");
        meuMs = leitor.ms("rede.meuMs", 200, 50, 5000, "intervalo do pacote vig_meu (medidor pessoal)");

        cargaMs = leitor.ms("rede.cargaMs", 250, 50, 5000, "intervalo do pacote vig_carga durante o Olho Marcado");

        nucleoFase4 = leitor.d("nucleo.fase4", 2.3, 1.0, 6.0, "fator de escala da pupila na fase 4");

        // Boolean keys also accept the numbers 0 and 1 as false and true.
        noAr = leitor.b("luta_no_ar.ligado", true,
                "CHAVE GERAL da luta no ar (1.4.2): acerto que segue o desenho, alcance até a superfície em 3D, visão e golpes que pegam quem voa, avisos no ar. false = exatamente a 1.4.1");
        noArTeto = leitor.d("luta_no_ar.teto", 140.0, 40.0, 400.0,
                "até que altura ACIMA DA PRAÇA vão a Lâmina-Asa, as Lágrimas e a Varredura (coluna do chão até aqui). Antes: Lâmina 40 acima do chão sob o alvo (lamina.altura), Lágrimas 48 acima do chão sob o alvo, Varredura 40 acima da praça (varredura.altura)");
        noArOlhoFolga = leitor.d("luta_no_ar.olhoFolga", 1.5, 0.0, 8.0,
                "folga do acerto num olho, blocos, além da meia casa desenhada (esfera de 4,7 / 3,9 / 3,25 + folga em volta da íris). Antes: cubo de olho.caixa (7) sem folga, ~2 blocos fora do olho desenhado");
        noArOlhoCaixa = leitor.d("luta_no_ar.olhoCaixa", 10.0, 1.0, 24.0,
                "lado da caixa do olho para ki e feixe, blocos. Antes: olho.caixa (7)");
        noArCascaFolga = leitor.d("luta_no_ar.cascaFolga", 1.0, 0.0, 6.0,
                "folga do acerto na pedra das rodas (conta como corpo: o multiplicador da pupila), além da meia casa. Antes: a pedra das rodas não tinha acerto (o golpe atravessava)");
        noArPupilaFolga = leitor.d("luta_no_ar.pupilaFolga", 1.0, 0.0, 6.0,
                "folga do acerto na pupila além do diafragma desenhado (8,25 blocos; 19 na fase 4). Antes: só a caixa de 10 x 10 da entidade");
        noArCone = leitor.d("luta_no_ar.olharCone", 10.0, 0.0, 45.0,
                "o olho aberto vê quem voa NA FRENTE dele: cone em volta do facho, meio-ângulo em graus (0 = desliga). Antes: só o facho fino (raio 1,2 no olho)");
        noArAlcance = leitor.d("luta_no_ar.olharAlcance", 36.0, 0.0, 120.0,
                "até quantos blocos do olho, ao longo do facho, vai esse cone. Antes: 0");
        noArCorpoTapa = leitor.b("luta_no_ar.corpoTapa", true,
                "o próprio corpo é cobertura no ar: a pupila desenhada e a pedra das outras rodas tapam a linha de visão dos olhos e do centro (faróis, Veredito, Varredura, Clarão, Olhar Total). Antes: só blocos e destroços tapavam");
        noArSoltarAbaixo = leitor.d("luta_no_ar.soltarAbaixo", 12.0, 0.0, 40.0,
                "soltar um Fixado no ar: o aliado pode estar até tantos blocos ABAIXO do preso (no voo, Shift desce), com fixado.soltarRaio na horizontal. Antes: esfera de fixado.soltarRaio (5)");

        giroLigado = leitor.b("giro.ligado", true,
                "CHAVE GERAL do giro com peso (1.4.1): o corpo encara um jogador por um tempo mínimo e vira com teto de velocidade. false = exatamente o de antes (o corpo vira na hora para o alvo de agora, a cada tique: com muita gente, \"samba\")");
        giroPraca = leitor.b("giro.praca", false,
                "true = o corpo não segue jogador nenhum: fica de frente para a praça (o desenho da especificação), virando com o mesmo teto. false = encara o foco (o alvo da luta, com tempo mínimo e histerese)");
        giroGrausSeg = leitor.d("giro.grausSeg", 30.0, 1.0, 720.0,
                "teto da velocidade do giro do corpo, graus por segundo. Antes: sem teto (até 180° num tique)");
        giroMeiaVidaSeg = leitor.d("giro.meiaVidaSeg", 0.6, 0.0, 5.0,
                "o peso do giro: em quantos segundos o erro cai pela metade (arranca e freia sem tranco). 0 = sem mola, só o teto");
        giroFocoMinSeg = leitor.d("giro.focoMinSeg", 4.0, 0.0, 60.0,
                "tempo mínimo encarando o mesmo jogador antes de poder trocar (o foco que morre ou sai troca na hora). Antes: trocava a cada golpe de outro jogador");
        giroMargemGraus = leitor.d("giro.margemGraus", 20.0, 0.0, 180.0,
                "histerese: passado o tempo mínimo, só troca de foco se o alvo novo estiver a mais que isto, em graus, da direção do foco atual");

        // Cross-field rules run after every key has been read. A broken rule only adds an error,
        // and the fields keep the values already read, so callers must check the error list before
        // using the instance.
        if (claraoOlharMs >= claraoJanelaMs) erros.add(PREFIXO + "clarao.olharMs: precisa ser menor que clarao.janelaMs");
        if (marcadoAte2 < marcadoAte1) erros.add(PREFIXO + "marcado.ate2: abaixo de marcado.ate1");
        if (marcadoMaxMs < marcadoCargaMs) erros.add(PREFIXO + "marcado.maxSeg: abaixo de marcado.cargaSeg (a carga nunca encheria)");
        if (lagrimasMax < lagrimasBase) erros.add(PREFIXO + "lagrimas.max: abaixo de lagrimas.base");
        if (totalTiqueMs > totalSalaMs) erros.add(PREFIXO + "olharTotal.tiqueSeg: maior que olharTotal.salaSeg");
        // viagemMs * 2 is long arithmetic on milliseconds, so both sides are compared in the same
        // unit.
        if (trocaMs < viagemMs * 2) erros.add(PREFIXO + "corpo.trocaSeg: precisa ser pelo menos o dobro de corpo.viagemSeg");

        // Must come after every read, because the known-key set is complete only then; the empty
        // prefix starts the walk at the block root.
        leitor.desconhecidas("", raiz);

        String[] nomes = {"vigia", "leste", "oeste", "zenite"};
        for (int i = 0; i < 4; i++) {
            double[] p = postos[i];
            // Uses only x and z, the horizontal plane. The default vigia post (8, -64) is about
            // 64.5 blocks out, inside the 110 limit.
            if (Math.sqrt(p[0] * p[0] + p[2] * p[2]) > 110.0) {
                erros.add(PREFIXO + "corpo." + nomes[i] + ": a mais de 110 blocos (na horizontal) do centro da praça o corpo não é desenhado");
            }
            // y is the height above the plaza centre; the default posts range from 76 to 100, well
            // above 12.
            if (p[1] < 12.0) {
                erros.add(PREFIXO + "corpo." + nomes[i] + ": o centro do corpo precisa ficar pelo menos 12 blocos acima da praça");
            }
        }
    }

    /**
     * A null block is read as empty, giving all defaults. Passing a null table keeps TABELA from
     * growing on each read. Errors are appended to the caller's list, not thrown.
     */
    public static VigiliaAjustes ler(JsonObject raiz, List<String> erros) {
        return new VigiliaAjustes(raiz == null ? new JsonObject() : raiz, erros, null);
    }

    /**
     * Synchronized so concurrent callers never interleave reading ultimoValido with updating it.
     * If loading the config throws or fails to link, the last valid instance comes back without
     * logging. If the config has value errors, the whole error list is logged on that call and the
     * last valid instance also comes back.
     */
    public static synchronized VigiliaAjustes atuais() {
        List<String> erros = new ArrayList<>();
        VigiliaAjustes a;
        try {
            a = ler(blocoMecanica(), erros);
        } catch (RuntimeException | LinkageError naoCarregouConfig) {
            return ultimoValido;
        }
        if (!erros.isEmpty()) {
            LoggerFactory.getLogger("DMZ/Bosses")
                    .warn("[Bosses] " + PREFIXO.substring(0, PREFIXO.length() - 1)
                            + " recusado, fica o último válido: " + erros);
            return ultimoValido;
        }
        // Reached only when the block read with no errors at all, unknown keys and cross-field
        // rules included.
        ultimoValido = a;
        return a;
    }

    /**
     * Packs the six rotation settings into VigiliaGiro.Regras in declaration order, as a new
     * object on each call.
     */
    public VigiliaGiro.Regras giro() {
        return new VigiliaGiro.Regras(giroLigado, giroPraca, giroGrausSeg, giroMeiaVidaSeg, giroFocoMinSeg, giroMargemGraus);
    }

    /**
     * Not synchronized and never touches ultimoValido. The caller holds its own fallback and gets
     * it back on any load failure or value error.
     */
    public static VigiliaGiro.Regras giroAgora(VigiliaGiro.Regras ultimoValido) {
        try {
            List<String> erros = new ArrayList<>();
            VigiliaAjustes a = ler(blocoMecanica(), erros);
            return erros.isEmpty() ? a.giro() : ultimoValido;
        } catch (RuntimeException | LinkageError naoCarregouConfig) {
            return ultimoValido;
        }
    }

    /**
     * Runs the full read only for its errors. The built instance is discarded, so this never
     * changes what atuais() returns.
     */
    public static void validar(JsonObject raiz, List<String> erros) {
        ler(raiz, erros);
    }

    /**
     * Immutable snapshot of the documented keys, in the order they are read.
     */
    public static List<Chave> tabela() {
        return List.copyOf(TABELA);
    }

    /**
     * Number of players who must be staring. With the defaults 6 and 18, 5 fighters give 1, 10
     * give 2 and 20 give 3; zero or negative counts give 1.
     */
    public int marcadoK(int lutadores) {
        return lutadores <= marcadoAte1 ? 1 : lutadores <= marcadoAte2 ? 2 : 3;
    }

    /**
     * Adds one target per started group of lagrimasPorLutadores fighters on top of the base,
     * capped at lagrimasMax and floored at 1. With defaults (2, 5, 8), 0 fighters give 2, 7 give 2
     * + ceil(1.4) = 4, and 40 give 10, capped to 8. Negative counts are treated as 0.
     */
    public int lagrimasAlvos(int lutadores) {
        return Math.max(1, Math.min(lagrimasMax,
                lagrimasBase + (int) Math.ceil(Math.max(0, lutadores) / lagrimasPorLutadores)));
    }

    /**
     * Eye health grows with the fighter count raised to olhoExpoente, and counts below 1 count as
     * 1. With defaults, 1 fighter gives 5 and 4 fighters give 5 · 4^0.75 ≈ 14.1.
     */
    public double olhoVida(int lutadores) {
        return olhoGolpes * Math.pow(Math.max(1, lutadores), olhoExpoente);
    }

    /**
     * Clamps the phase into the array's index range, so -1 reads index 0 and 7 reads the last
     * entry. The array always holds three values because the list reader accepts only that size.
     */
    public double farolFixaSeg(int fase) {
        return farolFixaSeg[Math.max(0, Math.min(farolFixaSeg.length - 1, fase))];
    }

    /**
     * Walks encontro → vigilia → mecanica. If vigilia or mecanica is absent or not an object, an
     * empty object comes back and every setting takes its default.
     */
    static JsonObject blocoMecanica() {
        JsonElement v = BossesConfig.secao("encontro").get("vigilia");
        if (v == null || !v.isJsonObject()) return new JsonObject();
        JsonElement m = v.getAsJsonObject().get("mecanica");
        return m != null && m.isJsonObject() ? m.getAsJsonObject() : new JsonObject();
    }

    /** Lê as chaves do bloco, anotando as conhecidas, a tabela e os erros de valor. */
    private static final class L {
        /**
         * Root of the block; dotted key paths are resolved from here.
         */
        final JsonObject raiz;
        final List<String> erros;
        /**
         * Null except while PADRAO is built.
         */
        final List<Chave> tabela;
        /**
         * Full dotted paths of every key read so far; the unknown-key pass checks against this
         * set.
         */
        final Set<String> conhecidas = new HashSet<>();

        L(JsonObject raiz, List<String> erros, List<Chave> tabela) {
            this.raiz = raiz;
            this.erros = erros;
            this.tabela = tabela;
        }

        /**
         * Splits the dotted path and descends through nested objects, so "farol.ax" reads
         * raiz["farol"]["ax"]. If an intermediate step is missing or not an object, it returns
         * null, which the readers treat as "use the default" without an error. The unknown-key
         * pass is what reports a step of the wrong type.
         */
        JsonElement el(String caminho) {
            JsonObject o = raiz;
            String[] p = caminho.split("\\.");
            for (int i = 0; i + 1 < p.length; i++) {
                JsonElement v = o.get(p[i]);
                if (v == null || !v.isJsonObject()) return null;
                o = v.getAsJsonObject();
            }
            return o.get(p[p.length - 1]);
        }

        /**
         * Prints whole numbers below a billion without a decimal part, so 8.0 shows as "8" and
         * 0.35 as "0.35". Used for defaults, ranges and error text.
         */
        static String n(double v) {
            return v == Math.rint(v) && Math.abs(v) < 1e9 ? Long.toString((long) v) : Double.toString(v);
        }

        /**
         * Same format for arrays, so {8.0, 76.0, -64.0} becomes "[8, 76, -64]".
         */
        static String n(double[] v) {
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < v.length; i++) s.append(i > 0 ? ", " : "").append(n(v[i]));
            return s.append(']').toString();
        }

        // Chaves começadas por "_" são ignoradas; objetos só são percorridos se alguma chave conhecida estiver dentro deles.
        void desconhecidas(String prefixo, JsonObject o) {
            // With "farol": {"ax": 1, "bx": 2}, "farol" is not a known leaf but has known
            // children, so it is walked and "farol.bx" is reported. A known object path given as a
            // non-object, such as "farol": 3, is reported as unknown itself. Each unknown key adds
            // one error, so any unknown key makes atuais() keep the last valid settings.
            for (var e : o.entrySet()) {
                String caminho = prefixo + e.getKey();
                if (e.getKey().startsWith("_") || conhecidas.contains(caminho)) continue;
                boolean tem = false;
                for (String c : conhecidas) if (c.startsWith(caminho + ".")) {
                    tem = true;
                    break;
                }
                // The recursion carries the dotted prefix, so nested keys are compared by their
                // full path.
                if (tem && e.getValue().isJsonObject()) desconhecidas(caminho + ".", e.getValue().getAsJsonObject());
                else erros.add(PREFIXO + caminho + ": chave desconhecida (veja CHAVES.md)");
            }
        }

        /**
         * Records the key as known before its value is read, so even a rejected value never counts
         * as an unknown key.
         */
        void nota(String chave, String padrao, double min, double max, String oQue) {
            conhecidas.add(chave);
            if (tabela != null) tabela.add(new Chave(chave, padrao, n(min) + " a " + n(max), oQue));
        }

        /**
         * A missing key or JSON null gives the default with no error. Only a finite JSON number
         * inside [min, max], bounds included, is used. A string such as "5", a boolean, an object
         * or an out-of-range number adds an error and also gives the default.
         */
        double d(String chave, double padrao, double min, double max, String oQue) {
            nota(chave, n(padrao), min, max, oQue);
            JsonElement e = el(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                double v = e.getAsDouble();
                if (Double.isFinite(v) && v >= min && v <= max) return v;
            }
            erros.add(PREFIXO + chave + ": valor " + e + " recusado; precisa ficar entre " + n(min) + " e " + n(max));
            return padrao;
        }

        /**
         * Range-checked as a double and then rounded with Math.round, so fractional input is
         * accepted and halves round up.
         */
        int i(String chave, int padrao, int min, int max, String oQue) {
            return (int) Math.round(d(chave, padrao, min, max, oQue));
        }

        /**
         * Kept apart from nota() because its range text is "false a true" rather than numbers.
         */
        boolean b(String chave, boolean padrao, String oQue) {
            conhecidas.add(chave);
            if (tabela != null) tabela.add(new Chave(chave, Boolean.toString(padrao), "false a true", oQue));
            JsonElement e = el(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            // 0 and 1 are taken as false and true. Any other number, a string such as "true", or
            // any other type adds an error and gives the default.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                    && (e.getAsDouble() == 0.0 || e.getAsDouble() == 1.0)) return e.getAsDouble() == 1.0;
            erros.add(PREFIXO + chave + ": valor " + e + " recusado; precisa ser true ou false");
            return padrao;
        }

        /**
         * Milliseconds taken as written and rounded to a whole number; the range is checked on the
         * unrounded value.
         */
        long ms(String chave, long padrao, long min, long max, String oQue) {
            return Math.round(d(chave, padrao, min, max, oQue));
        }

        /**
         * The JSON value is in seconds, checked against the range in seconds, then converted, so
         * 0.6 becomes 600 ms.
         */
        long seg(String chave, double padrao, double min, double max, String oQue) {
            return Math.round(d(chave, padrao, min, max, oQue) * 1000.0);
        }

        double[] v3(String chave, double[] padrao, double min, double max, String oQue) {
            return lista(chave, padrao, 3, min, max, oQue);
        }

        /**
         * The list must have exactly tamanho items, each a finite number in range. One bad item
         * rejects the whole list with a single error and returns the default, never a partly
         * filled array.
         */
        double[] lista(String chave, double[] padrao, int tamanho, double min, double max, String oQue) {
            nota(chave, n(padrao), min, max, oQue + " (lista de " + tamanho + " números)");
            JsonElement e = el(chave);
            if (e == null || e.isJsonNull()) return padrao;
            // A missing or null list uses the default silently, like a single value.
            if (!e.isJsonArray() || e.getAsJsonArray().size() != tamanho) {
                erros.add(PREFIXO + chave + ": precisa ser uma lista de " + tamanho + " números");
                return padrao;
            }
            double[] r = new double[tamanho];
            int k = 0;
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber()
                        || !Double.isFinite(x.getAsDouble()) || x.getAsDouble() < min || x.getAsDouble() > max) {
                    erros.add(PREFIXO + chave + ": item " + x + " fora de " + n(min) + " a " + n(max));
                    return padrao;
                }
                r[k++] = x.getAsDouble();
            }
            return r;
        }
    }
}

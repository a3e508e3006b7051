package com.dragonminez.champions.natal.cliente.coracao;

import com.dragonminez.champions.natal.cliente.menu.NatalTema;
import com.dragonminez.champions.natal.cliente.menu.NatalTextos;
import com.dragonminez.champions.natal.comum.NatalCoracao;
import com.dragonminez.champions.natal.comum.NatalCoracaoMalha;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.Locale;

/** Desenha o evento do Coração: o cartão de estado, a faixa de desfecho, o marcador, o anel de tempo, o ícone do coração e a gema. Recebe a {@link Vista} já pronta. */
public final class NatalCoracaoPintor {

  public static final int CARMIM = 0xFFF0476A;
  public static final int CARMIM_ESCURO = 0xFF5A0F22;
  public static final int ROSA = 0xFFFFB3C2;
  public static final int OURO = 0xFFEBC568;
  public static final int GELO = 0xFF9BE4FF;
  public static final int TEXTO = 0xFFE4EDF3;
  public static final int MUDO = 0xFF8C9DAC;
  public static final int AMBAR = 0xFFF0A23C;
  public static final int FUNDO = 0xD80C1622;

  /** Margem, em segundos, abaixo da qual o aviso é para entrar já. */
  static final double JA_S = 10.0;

  /** Escala do texto de detalhe do cartão. */
  static final float K2 = 0.84F;

  /** Duração da faixa de desfecho, em segundos. */
  public static final double FAIXA_S = 3.6;

  private static double[][] contornoIcone;

  private NatalCoracaoPintor() {}

  /** O que o pintor precisa saber do evento neste quadro. */
  public static final class Vista {
    /**
     * DESLIGADO and any phase not listed fall through to the default branches of corEstado and
     * linhas.
     */
    public NatalCoracao.Fase fase = NatalCoracao.Fase.DESLIGADO;

    // --- Tempos (ms / fração) ---
    public long falta;
    /** Fração do anel de tempo (0..1). */
    public double relogio;
    /** Segundos desde o início da fase atual. */
    public double desdeFase;

    // --- Proximidade ---
    public double dist;
    public double seta;
    public double meia = 6.0;
    public int n;

    // --- Pagamento ---
    public int pagoN;

    // --- Estado desta pessoa ---
    public boolean euDentro;
    public boolean euRaio;
    public boolean euAlto;
    public boolean ganhou;
    /** Parte de cada um, contando a própria pessoa. */
    public long parte;
    /** A parte se a pessoa também entrar. */
    public long parteSeEntrar;
    public long total;
    public long pagoParte;

    /** Tipo da faixa de desfecho (0 = nenhuma, 1 = despertou, outro = conquistado). */
    public int faixa;
    /** Idade da faixa, em segundos — negativa sem faixa, até {@link NatalCoracaoPintor#FAIXA_S}. */
    public double faixaIdade = -1;

    // --- Tempo de permanência ---
    /** Tempo mínimo de permanência, em segundos (0 = sem regra). */
    public double segMin;
    /** Quanto a pessoa já permaneceu dentro, em segundos. */
    public double segDentro;
    /** Está dentro e já conta para a divisão. */
    public boolean conta;
    /** Ainda dá para completar o tempo mínimo. */
    public boolean alcanca = true;
    public boolean vazioCurto;
    /** Quantos contam para a divisão. */
    public int nConta;
    /** Segundos que a pessoa ficou dentro sem ganhar ({@code -1} se não se aplica). */
    public double faltouSeg = -1;
  }

  // --- Regra de permanência ---------------------------------------------------------------------

  /** Preenche os tempos e as partes da vista a partir do pacote. */
  public static void tempos(Vista vista, NatalCoracao.Pacote pacote, String eu, long agora) {
    vista.segMin = pacote.seg;
    vista.nConta = NatalCoracao.contam(pacote, agora);
    vista.segDentro = NatalCoracao.meuTempo(pacote, eu, agora) / 1000.0;
    // euDentro must be filled before this call; otherwise conta stays false for someone who is
    // inside.
    vista.conta = vista.euDentro && NatalCoracao.conta(pacote, eu, agora);
    vista.alcanca = NatalCoracao.alcanca(pacote, eu, agora);
    // The count passed always includes this person. When they already count, max(1, ...) keeps the
    // count at one or more even if nConta reads zero. Otherwise they are added as if they joined
    // now.
    vista.parte = NatalCoracao.parte(pacote, vista.conta ? Math.max(1, vista.nConta) : vista.nConta + 1);
    vista.parteSeEntrar = NatalCoracao.parte(pacote, vista.nConta + 1);
    vista.vazioCurto = pacote.vazioCurto;
    // Com tempo mínimo, no fim e sem ganhar: quanto tempo a pessoa ficou dentro.
    vista.faltouSeg = pacote.seg > 0.0 && pacote.euFim && !pacote.ganhou(eu)
        ? pacote.eu / 1000.0 : -1.0;
  }

  /** Linha da regra: o tempo mínimo de permanência (se houver) e o total. */
  static String regra(Vista vista, NatalTextos textos, String total) {
    return vista.segMin > 0.0
        ? textos.t("natal.coracao.regra_seg", fmt(vista.segMin), total)
        : textos.t("natal.coracao.regra", total);
  }

  /** Segundos que ainda faltam para o tempo mínimo, arredondados para cima. */
  static long precisa(Vista vista) {
    // The 1e-6 keeps floating-point noise from adding a whole second, and the max keeps the result
    // at zero or above. Example: minimum 30, inside 25.2, gives ceil(4.8) = 5; inside 30.4 gives
    // 0.
    return (long) Math.ceil(Math.max(0.0, vista.segMin - vista.segDentro) - 1e-6);
  }

  /** Chave do texto do estado para a fase. */
  static String estadoChave(NatalCoracao.Fase fase) {
    return "natal.coracao.estado." + fase.id();
  }

  // --- Composição ------------------------------------------------------------------------------

  /** Cor da borda do cartão, pelo estado da disputa. */
  static int corEstado(Vista vista) {
    return switch (vista.fase) {
      case DESPERTANDO -> ROSA;
      case ABERTO -> vista.euDentro ? OURO : CARMIM;
      case DISPUTADO -> AMBAR;
      case FECHANDO -> ROSA;
      case CONQUISTADO -> vista.ganhou ? OURO : MUDO;
      default -> MUDO;
    };
  }

  /** Linhas do cartão em uma lista: rótulo do estado, detalhe, cor do rótulo. Quem mede e quem
   *  desenha usam a mesma lista, então o cartão sempre cabe no que foi pedido. */
  public static Object[] linhas(Vista vista, NatalTextos textos) {
    String estado;
    String info;
    int cor = TEXTO;
    String total = NatalTema.numero(vista.total, textos.milhar());
    switch (vista.fase) {
      case DESPERTANDO -> {
        estado = textos.t("natal.coracao.desperta_em", NatalCoracao.relogio(vista.falta));
        info = regra(vista, textos, total);
        cor = ROSA;
      }
      case ABERTO, DISPUTADO -> {
        // Branch order matters: inside without having met the minimum is checked before the plain
        // inside cases, which would otherwise catch it.
        if (vista.euDentro && vista.segMin > 0.0 && !vista.conta) {
          // Dentro, mas o tempo mínimo ainda não foi cumprido.
          estado = textos.t("natal.coracao.dentro_tempo", (long) Math.floor(Math.min(vista.segDentro, vista.segMin)), fmt(vista.segMin));
          cor = vista.alcanca ? OURO : MUDO;
          info = vista.alcanca ? textos.t("natal.coracao.dentro_falta", precisa(vista), vista.parte)
              : textos.t("natal.coracao.dentro_tarde", fmt(vista.segMin));
        }
        else if (vista.euDentro && vista.segMin > 0.0) {
          estado = textos.t("natal.coracao.voce_dentro");
          cor = OURO;
          info = textos.t("natal.coracao.dentro_conta", vista.nConta, vista.parte);
        }
        else if (vista.euDentro) {
          estado = textos.t("natal.coracao.voce_dentro");
          cor = OURO;
          info = textos.t("natal.coracao.dentro_info", vista.n, vista.parte);
        }
        else if (vista.euRaio && vista.euAlto) {
          estado = textos.t("natal.coracao.alto");
          info = textos.t("natal.coracao.alto_info", fmt(vista.meia));
          cor = AMBAR;
        }
        else {
          estado = textos.t("natal.coracao.adormece_em", NatalCoracao.relogio(vista.falta));
          cor = vista.fase == NatalCoracao.Fase.DISPUTADO ? AMBAR : CARMIM;
          // Without a minimum the share is shown directly. With a minimum, precisa <= 0 means the
          // time is already met. The urgent text applies when the time left is under the need plus
          // JA_S. Example: need 20 s, 25 s left, 25 < 30, so the player is told to enter now.
          if (vista.segMin <= 0.0) info = vista.n > 0
              ? textos.t("natal.coracao.fora_info", vista.n, vista.parteSeEntrar)
              : textos.t("natal.coracao.ninguem_info", vista.parteSeEntrar);
          else if (precisa(vista) <= 0) info = textos.t("natal.coracao.fora_volta", vista.parteSeEntrar);
          else if (!vista.alcanca) info = textos.t("natal.coracao.fora_tarde", fmt(vista.segMin));
          // O tempo que resta mal cobre o que falta: só entrando já.
          else if (vista.falta / 1000.0 < precisa(vista) + JA_S)
            info = textos.t("natal.coracao.fora_ja", precisa(vista));
          else info = vista.nConta > 0 ? textos.t("natal.coracao.fora_seg", vista.nConta, vista.parteSeEntrar)
              : textos.t("natal.coracao.ninguem_seg", vista.parteSeEntrar);
        }
      }
      case CONQUISTADO -> {
        if (vista.ganhou) {
          estado = textos.t("natal.coracao.ganhou", vista.pagoParte);
          info = textos.t("natal.coracao.ganhou_info", vista.pagoN);
          cor = OURO;
        } else {
          estado = textos.t("natal.coracao.adormeceu");
          // faltouSeg is 0 or more only when there is a minimum, the round ended and this person
          // did not win.
          info = vista.faltouSeg >= 0 ? faltou(vista, textos) : textos.t("natal.coracao.dividiram", vista.pagoN);
          cor = TEXTO;
        }
      }
      case FECHANDO -> {
        estado = textos.t("natal.coracao.contando");
        info = regra(vista, textos, total);
        cor = ROSA;
      }
      case ADORMECEU -> {
        estado = textos.t("natal.coracao.adormeceu");
        info = vista.faltouSeg >= 0 ? faltou(vista, textos)
            : vista.vazioCurto && vista.segMin > 0.0 ? textos.t("natal.coracao.ninguem_tempo", fmt(vista.segMin))
            : textos.t("natal.coracao.ninguem");
        cor = TEXTO;
      }
      default -> {
        estado = textos.t("natal.coracao.proximo", NatalCoracao.relogio(vista.falta));
        info = "";
      }
    }
    // Fixed order read by tamanho and cartao with casts: [0] status String, [1] detail String (may
    // be empty), [2] Integer colour.
    return new Object[] {estado, info, cor};
  }

  /** Texto de quanto a pessoa ficou dentro, frente ao tempo mínimo. */
  static String faltou(Vista vista, NatalTextos textos) {
    // Piso e limite um segundo abaixo do mínimo: a frase nunca mostra o tempo completo.
    long dado = (long) Math.floor(Math.min(vista.faltouSeg, Math.max(0.0, Math.ceil(vista.segMin) - 1.0)));
    // Example: minimum 30 and 29.7 s inside gives "29 of 30". A minimum of 12.5 caps the shown
    // value at 12.
    return textos.t("natal.coracao.faltou", dado, fmt(vista.segMin));
  }

  // --- Cartão de acompanhamento ---------------------------------------------------------------

  /** Há a barra de progresso do tempo mínimo (dentro, coração aberto, ainda sem contar). */
  static boolean barra(Vista vista) {
    return vista.segMin > 0.0 && vista.euDentro && !vista.conta
        && (vista.fase == NatalCoracao.Fase.ABERTO || vista.fase == NatalCoracao.Fase.DISPUTADO);
  }

  /** Detalhe da faixa: a parte ganha ou a regra do despertar. */
  static String faixaInfo(Vista vista, NatalTextos textos) {
    if (vista.faixa != 1) return textos.t("natal.coracao.ganhou", vista.pagoParte);
    String total = NatalTema.numero(vista.total, textos.milhar());
    return vista.segMin > 0.0 ? textos.t("natal.coracao.despertou_info_seg", fmt(vista.segMin), total)
        : textos.t("natal.coracao.despertou_info", total);
  }

  /** Há a distância no cartão — fora do coração e do raio, com ele despertando ou aberto. */
  static boolean mostraDist(Vista vista) {
    return !vista.euDentro && !vista.euRaio
        && (vista.fase == NatalCoracao.Fase.DESPERTANDO || vista.fase == NatalCoracao.Fase.ABERTO || vista.fase == NatalCoracao.Fase.DISPUTADO);
  }

  /** Tamanho do cartão, medido com as mesmas linhas que {@link #cartao} desenha. */
  public static int[] tamanho(Pincel pincel, Vista vista, NatalTextos textos) {
    if (compacto(vista)) {
      String curto = textos.t("natal.coracao.titulo_curto") + " · "
          + textos.t("natal.coracao.proximo", NatalCoracao.relogio(vista.falta));
      // The +30 and height 18 must match the plate drawn in the compact branch of cartao.
      return new int[] {pincel.largura(curto) + 30, 18};
    }
    Object[] l = linhas(vista, textos);
    int topo = pincel.largura(textos.t("natal.coracao.titulo")) + 10
        + pincel.largura(textos.t(estadoChave(vista.fase))) + 10;
    int larg = Math.max(topo, pincel.largura((String) l[0]));
    String metros = mostraDist(vista) ? textos.t("natal.coracao.metros", Math.round(vista.dist)) : null;
    // 0.84 must match K2 and the scale used for the detail line in cartao, or the measured width
    // drifts from the drawn one.
    int corpo = Math.round(pincel.largura((String) l[1]) * 0.84F);
    // The 22 leaves room for the arrow that cartao draws 9 units left of the distance text, plus a
    // gap.
    larg = Math.max(larg, corpo + (metros == null ? 0 : pincel.largura(metros) + 22));
    // The 52 covers the emblem column (text starts at x + 41) and the right padding. The width is
    // at least 150 and the height is always 42.
    return new int[] {Math.max(150, larg + 52), 42};
  }

  /** Com o coração dormindo, o cartão vira uma linha só. */
  static boolean compacto(Vista vista) {
    return vista.fase == NatalCoracao.Fase.DORMINDO;
  }

  public static void cartao(Pincel pincel, Vista vista, NatalTextos textos, int x, int y) {
    long agora = pincel.agoraMs();
    if (compacto(vista)) {
      String curto = textos.t("natal.coracao.titulo_curto") + " · "
          + textos.t("natal.coracao.proximo", NatalCoracao.relogio(vista.falta));
      pincel.plate(x, y, pincel.largura(curto) + 30, 18, 3, FUNDO);
      pincel.fill(x, y + 4, x + 2, y + 14, CARMIM_ESCURO);
      coracaoIcone(pincel, x + 12, y + 9, 5.2F, 0.35F, agora);
      pincel.texto(curto, x + 21, y + 5, MUDO, true, 0);
      return;
    }
    // Using tamanho here keeps the drawn card the same size as the space reserved for it.
    int[] medida = tamanho(pincel, vista, textos);
    int larg = medida[0];
    int alt = medida[1];
    int cor = corEstado(vista);
    Object[] l = linhas(vista, textos);
    // Oscillates between 0 and 1 with a period of about 1.63 s (2π × 260 ms).
    float pulso = (float) (0.5 + 0.5 * Math.sin(agora / 260.0));

    // Clarão pulsante nos últimos dez segundos antes de despertar.
    if (vista.fase == NatalCoracao.Fase.DESPERTANDO && vista.falta <= 10_000) {
      pincel.halo(x + larg / 2F, y + alt / 2F, larg * 0.62F, alt * 1.2F, CARMIM, 0.1F + 0.14F * pulso);
    }
    // Clarão dourado enquanto a pessoa está dentro do coração acordado.
    if (vista.euDentro && vista.fase.acordado()) {
      pincel.halo(x + larg / 2F, y + alt / 2F, larg * 0.62F, alt * 1.2F, OURO, 0.08F + 0.06F * pulso);
    }
    // Ganhou: clarão dourado que se apaga aos poucos.
    if (vista.fase == NatalCoracao.Fase.CONQUISTADO && vista.ganhou) {
      // Starts at 0.35 opacity and reaches zero 7 s after the phase begins.
      float sumiu = (float) Math.max(0.0, 0.35 - 0.05 * vista.desdeFase);
      pincel.halo(x + larg / 2F, y + alt / 2F, larg * 0.7F, alt * 1.4F, OURO, sumiu);
    }

    pincel.plate(x, y, larg, alt, 4, FUNDO);
    pincel.fill(x, y + 6, x + 2, y + alt - 6, cor);
    pincel.fill(x + 8, y, x + larg - 4, y + 1, NatalTema.alfa(cor, 0.28F));

    // Emblema: a gema ao ganhar; senão o anel de tempo com a contagem, o relógio ou o ícone do coração.
    float cx = x + 21;
    float cy = y + alt / 2F;
    double anel = 0;
    // The countdown only shows while time remains; at zero the emblem falls back to the other
    // branches.
    boolean conta = (vista.fase == NatalCoracao.Fase.DESPERTANDO || vista.fase.acordado()) && vista.falta > 0;
    if (vista.fase == NatalCoracao.Fase.CONQUISTADO && vista.ganhou) gema(pincel, cx, cy, 9, agora);
    else {
      if (vista.fase == NatalCoracao.Fase.DESPERTANDO) anel = vista.relogio;
      else if (vista.fase == NatalCoracao.Fase.ABERTO || vista.fase == NatalCoracao.Fase.DISPUTADO) anel = vista.relogio;
      int aro = vista.fase == NatalCoracao.Fase.DESPERTANDO ? ROSA
          : vista.euDentro ? OURO : vista.fase == NatalCoracao.Fase.DISPUTADO ? AMBAR : CARMIM;
      // In the last ten seconds of an awake phase, the rim is mixed toward white by up to 35%,
      // following the pulse.
      if (vista.fase.acordado() && vista.falta <= 10_000 && vista.falta > 0) aro = NatalTema.mix(aro, 0xFFFFFFFF, 0.35F * pulso);
      anel(pincel, cx, cy, 14.5F, 3.0F, anel, aro, 0x5A1B2C3D);
      if (conta && vista.falta <= 10_000) {
        // Nos últimos dez segundos, a contagem cresce um pouco a cada virada de segundo.
        String seg = Long.toString((vista.falta + 999) / 1000);
        double fase = (vista.falta % 1000) / 1000.0;
        float escala = 1.5F + 0.25F * (float) Math.max(0, 1.0 - fase * 3.0);
        pincel.textoEscala(seg, cx, cy - 4 * escala, escala, 0xFFFFFFFF, true, 1);
      } else if (vista.fase == NatalCoracao.Fase.DESPERTANDO || vista.fase == NatalCoracao.Fase.ABERTO
          || vista.fase == NatalCoracao.Fase.DISPUTADO) {
        String tempo = NatalCoracao.relogio(vista.falta);
        pincel.textoEscala(tempo, cx, cy - 3, 0.72F, TEXTO, true, 1);
      } else coracaoIcone(pincel, cx, cy, 7F, vista.fase == NatalCoracao.Fase.ADORMECEU
          || vista.fase == NatalCoracao.Fase.CONQUISTADO ? 0.3F : 0.8F, agora);
    }

    int tx = x + 41;
    String cabeca = textos.t("natal.coracao.titulo");
    String selo = textos.t(estadoChave(vista.fase));
    pincel.texto(cabeca, tx, y + 5, 0xFFFFFFFF, true, 0);
    // && binds tighter than ||, so the badge is highlighted when DISPUTADO, or when CONQUISTADO
    // and this person won.
    NatalTema.etiqueta(pincel, tx + pincel.largura(cabeca) + 6, y + 3, selo, cor, vista.fase == NatalCoracao.Fase.DISPUTADO || vista.fase == NatalCoracao.Fase.CONQUISTADO && vista.ganhou);
    pincel.texto((String) l[0], tx, y + 17, (Integer) l[2], true, 0);
    String info = (String) l[1];
    if (!info.isEmpty()) pincel.textoEscala(info, tx, y + 29, 0.84F, MUDO, false, 0);
    if (barra(vista)) {
      // Barra do tempo já cumprido dentro do coração.
      float progresso = (float) Math.max(0.0, Math.min(1.0, vista.segDentro / vista.segMin));
      int bx = tx;
      int ex = x + larg - 8;
      int topo = y + alt - 4;
      pincel.fill(bx, topo, ex, topo + 2, 0x5A1B2C3D);
      pincel.fill(bx, topo, bx + Math.round((ex - bx) * progresso), topo + 2, vista.alcanca ? OURO : MUDO);
    }

    if (mostraDist(vista)) {
      String metros = textos.t("natal.coracao.metros", Math.round(vista.dist));
      int direita = x + larg - 8 - pincel.largura(metros);
      pincel.texto(metros, direita, y + 28, TEXTO, true, 0);
      seta(pincel, direita - 9, y + 32, 4.6F, (float) vista.seta, cor);
    }
  }

  // --- Faixa de desfecho ----------------------------------------------------------------------

  /** Tamanho da faixa de desfecho; {@code {0, 0}} quando não há faixa. */
  public static int[] tamanhoFaixa(Pincel pincel, Vista vista, NatalTextos textos) {
    // Same visibility test as faixa: a type other than 0 and an age within 0..FAIXA_S. Keep the
    // two in step.
    if (vista.faixa == 0 || vista.faixaIdade < 0 || vista.faixaIdade > FAIXA_S) return new int[] {0, 0};
    String cab = vista.faixa == 1 ? textos.t("natal.coracao.despertou") : textos.t("natal.coracao.conquistado");
    String info = faixaInfo(vista, textos);
    int larg = Math.max(pincel.larguraTitulo(cab, 1.5F), pincel.largura(info)) + 40;
    return new int[] {larg, 44};
  }

  public static void faixa(Pincel pincel, Vista vista, NatalTextos textos, int x, int y) {
    if (vista.faixa == 0 || vista.faixaIdade < 0 || vista.faixaIdade > FAIXA_S) return;
    double t = vista.faixaIdade;
    // Fades in over the first 0.25 s and out over the last 0.6 s. Example: at t = 3.3, (3.6 − 3.3)
    // / 0.6 = 0.5 opacity.
    float visivel = (float) (Math.min(1.0, t / 0.25) * Math.min(1.0, (FAIXA_S - t) / 0.6));
    String cab = vista.faixa == 1 ? textos.t("natal.coracao.despertou") : textos.t("natal.coracao.conquistado");
    String info = faixaInfo(vista, textos);
    int cor = vista.faixa == 1 ? CARMIM : OURO;
    // Título grande entrando com zoom (1,75× → 1,5×), com halo atrás.
    float titScale = 1.5F + 0.25F * (float) Math.max(0, 1.0 - t / 0.35);
    pincel.comAlfa(visivel, () -> {
      // x is the horizontal centre of the banner: the title is shifted left by half its width and
      // the detail is centred.
      int largTit = pincel.larguraTitulo(cab, titScale);
      pincel.halo(x, y + 14, largTit * 0.62F, 26F, cor, 0.3F);
      // Corpo branco com contorno da cor do evento.
      pincel.titulo(cab, x - largTit / 2F, y, titScale, 0xFFFFFFFF, 1.0F, cor & 0xFFFFFF);
      pincel.texto(info, x, y + 30, vista.faixa == 1 ? ROSA : OURO, true, 1);
    });
  }

  // --- Marcador ---------------------------------------------------------------------------------

  /** Marcador do coração, com seta opcional e rótulo.
   *
   *  @param angulo rumo do coração em radianos — 0 para cima, positivo para a direita */
  public static void marcador(Pincel pincel, float cx, float cy, boolean seta,
                              float angulo, String rotulo, int cor, long agora) {
    pincel.halo(cx, cy, 13, 13, cor, 0.16F + 0.1F * (float) (0.5 + 0.5 * Math.sin(agora / 300.0)));
    coracaoIcone(pincel, cx, cy, 5.5F, 0.9F, agora);
    // The arrow sits 11 units out along the bearing; y is subtracted because screen y grows
    // downward.
    if (seta) seta(pincel, cx + (float) Math.sin(angulo) * 11, cy - (float) Math.cos(angulo) * 11, 4.5F, angulo, cor);
    // When the arrow points downward (cos < 0), the label moves above the icon so the two do not
    // overlap.
    if (rotulo != null) pincel.texto(rotulo, cx, seta && Math.cos(angulo) < 0 ? cy - 17 : cy + 8, TEXTO, true, 1);
  }

  // --- Primitivas -------------------------------------------------------------------------------

  /** Anel de progresso em 64 fatias, preenchido a partir do topo no sentido horário. */
  public static void anel(Pincel pincel, float cx, float cy, float raioFora, float grossura,
                           double fracao, int cheio, int vazio) {
    final int lados = 64;
    double frac = Math.max(0, Math.min(1, fracao));
    for (int i = 0; i < lados; i++) {
      double a0 = i * 2 * Math.PI / lados;
      double a1 = (i + 1) * 2 * Math.PI / lados;
      // A slice is filled when its midpoint is within the fraction. Example: 0.5 fills slices
      // 0..31, exactly half.
      boolean preencho = (i + .5) / lados <= frac;
      float ri = raioFora - grossura;
      // The negated cosine puts angle 0 at the top; with screen y growing downward, angles run
      // clockwise.
      float s0 = (float) Math.sin(a0), c0 = (float) -Math.cos(a0);
      float s1 = (float) Math.sin(a1), c1 = (float) -Math.cos(a1);
      pincel.quad(cx + s0 * ri, cy + c0 * ri, cx + s0 * raioFora, cy + c0 * raioFora,
          cx + s1 * raioFora, cy + c1 * raioFora, cx + s1 * ri, cy + c1 * ri, preencho ? cheio : vazio);
    }
    // Brilho na ponta do arco.
    if (frac > 0.002 && frac < 0.998) {
      double a = frac * 2 * Math.PI;
      pincel.halo(cx + (float) Math.sin(a) * (raioFora - grossura / 2), cy - (float) Math.cos(a) * (raioFora - grossura / 2),
          grossura * 1.6F, grossura * 1.6F, 0xFFFFFFFF, 0.5F);
    }
  }

  /** Seta sólida apontando no ângulo {@code rad} (0 para cima, positivo para a direita). */
  public static void seta(Pincel pincel, float cx, float cy, float t, float rad, int cor) {
    float sx = (float) Math.sin(rad);
    float sy = (float) Math.cos(rad);
    float ax = cx + sx * t;
    float ay = cy - sy * t;
    float bx = cx - sx * t * 0.8F;
    float by = cy + sy * t * 0.8F;
    float px = -sy * t * 0.56F;
    float py = -sx * t * 0.56F;
    // Tip, back corner, a notch 0.32 behind the centre, other back corner: an arrowhead with a
    // notched tail.
    pincel.quad(ax, ay, bx + px, by + py, cx - sx * t * 0.32F, cy + sy * t * 0.32F, bx - px, by - py, cor);
  }


  /** Ícone do coração: leque de fatias a partir do contorno de {@link NatalCoracaoMalha}, um brilho
   *  que pulsa com a batida e um reflexo. */
  public static void coracaoIcone(Pincel pincel, float cx, float cy, float escala, float brilho, long agora) {
    // The outline is built on the first call and reused by every later call.
    if (contornoIcone == null) contornoIcone = NatalCoracaoMalha.contorno(28);
    final double[][] pts = contornoIcone;
    double s = escala / 1.15;
    float tCent = cy + (escala * 0.12F);
    int tTopo = NatalTema.mix(0xFF7A1A2E, 0xFFFF5A7A, brilho);
    int tBase = NatalTema.mix(0xFF3A0A16, 0xFFB21E40, brilho);
    for (int k = 0; k < pts.length; k++) {
      double[] a = pts[k];
      double[] b = pts[(k + 1) % pts.length];
      float ax = cx + (float) (a[0] * s), ay = cy - (float) (a[1] * s);
      float bx = cx + (float) (b[0] * s), by = cy - (float) (b[1] * s);
      // Metade esquerda numa cor, direita noutra.
      pincel.quad(cx, tCent, ax, ay, bx, by, bx, by, a[0] + b[0] < 0 ? tTopo : tBase);
    }
    // Brilho que pulsa com a batida.
    float tHalo = 0.18F + 0.25F * brilho * (float) NatalCoracao.batida(agora / 1000.0 * (0.6 + 0.8 * brilho));
    pincel.halo(cx - escala * 0.2F, cy - escala * 0.15F, escala * 0.9F, escala * 0.9F, 0xFFFFC0CC, tHalo);
    // Reflexo.
    pincel.quad(cx - escala * 0.55F, cy - escala * 0.55F, cx - escala * 0.35F, cy - escala * 0.62F,
        cx - escala * 0.25F, cy - escala * 0.2F, cx - escala * 0.45F, cy - escala * 0.15F, 0x70FFFFFF);
  }

  /** Gema translúcida de faces planas, com brilho externo e cintilo periódico. */
  public static void gema(Pincel pincel, float cx, float cy, float t, long agora) {
    float topo = cy - t * 1.25F, base = cy + t * 1.25F;
    float meio = cy - t * 0.45F, meioB = cy + t * 0.55F;
    float ex = cx - t * 0.72F, di = cx + t * 0.72F;
    // Brilho externo.
    pincel.halo(cx, cy, t * 2.2F, t * 2.2F, GELO, 0.22F);
    pincel.quad(cx, topo, di, meio, cx, cy - t * 0.15F, ex, meio, 0xFFBFEFFF);
    pincel.quad(cx, topo, cx, cy - t * 0.15F, ex, meio, ex, meio, 0xFF8FDCFF);
    pincel.quad(ex, meio, cx, cy - t * 0.15F, cx, meioB + t * 0.2F, ex, meioB, 0xFF4FB7EE);
    pincel.quad(cx, cy - t * 0.15F, di, meio, di, meioB, cx, meioB + t * 0.2F, 0xFF2A7FC4);
    // Repeated last vertex: these two faces are triangles.
    pincel.quad(ex, meioB, cx, meioB + t * 0.2F, cx, base, cx, base, 0xFFC23A66);
    pincel.quad(cx, meioB + t * 0.2F, di, meioB, cx, base, cx, base, 0xFF8E1F45);
    // Faceta de luz.
    pincel.quad(ex + 0.6F, meio + 0.4F, ex + 1.4F, meio + 0.4F, ex + 1.4F, meioB - 0.4F, ex + 0.6F, meioB - 0.4F, 0x90FFFFFF);
    // Cintilo breve.
    double ph = (agora % 2600) / 2600.0;
    if (ph < 0.25) {
      float br = (float) Math.sin(ph / 0.25 * Math.PI);
      pincel.halo(cx - t * 0.25F, meio, t * 0.9F, t * 0.9F, 0xFFFFFFFF, 0.55F * br);
    }
  }

  // --- Apoio visual -----------------------------------------------------------------------------

  /** Segundos em texto: inteiro quando perto de um, senão com uma casa decimal. */
  static String fmt(double v) {
    // Within 0.05 of a whole number it prints the integer: 29.96 gives "30", 12.5 gives "12.5".
    // Locale.ROOT keeps the decimal point regardless of the player's locale.
    return Math.abs(v - Math.round(v)) < 0.05 ? Long.toString(Math.round(v)) : String.format(Locale.ROOT, "%.1f", v);
  }
}

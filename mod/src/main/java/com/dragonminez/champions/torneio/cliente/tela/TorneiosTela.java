package com.dragonminez.champions.torneio.cliente.tela;

import com.dragonminez.champions.arenas.cliente.ArenasComunidadeCliente;
import com.dragonminez.champions.arenas.rede.MinhasArenasVista;
import com.dragonminez.champions.titulos.cliente.TitulosClienteEstado;
import com.dragonminez.champions.titulos.cliente.TitulosTela;
import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.cliente.desenho.DicaTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.CriarTorneioTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.MinhasArenasTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.PainelAnfitriaoPintor;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.PainelAnfitriaoTela;
import com.dragonminez.champions.torneio.cliente.tela.comunidade.RevisaoArenasTela;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.init.MainSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A página Torneios do hub, aberta pela navegação do {@link BaseMenuScreen}.
 *
 * Lê o cache do cliente e envia as ações ao servidor, que decide as regras.
 */
@OnlyIn(Dist.CLIENT)
public class TorneiosTela extends BaseMenuScreen {

  /** Quanto um pedido pendente espera pela resposta do servidor. */
  private static final long ESPERA_MS = 4000;
  /**
   * Window for the leave and undo confirmations, also used as the loading window.
   */
  private static final long CONFIRMA_MS = 3000;
  /** Quanto o aviso de convite enviado fica visível. */
  private static final long ENVIADO_MS = 12000;
  /**
   * Maximum number of suggestions passed to the filter.
   */
  private static final int SUGESTOES = 4;
  /** O torneio selecionado; negativo enquanto nenhum foi escolhido. */
  private int selId;

  /**
   * A single instance, so pararDeOuvir removes exactly the reference that ouvir registered.
   */
  private final Runnable ouvinte = this::aoMudar;
  private boolean pediu;
  private TorneiosLayout.Resultado R;
  private int W, H;

  /** Estado visual e de interação, mutável, isolado aqui. */
  private final TorneiosPintor.Ui ui = new TorneiosPintor.Ui();
  /**
   * Targets from the last painted frame. Hover and clicks are tested against what was actually
   * drawn.
   */
  private List<TorneiosPintor.Alvo> alvos = List.of();
  /** Onde o botão esquerdo baixou, para o clique só valer se soltar no mesmo. */
  private String pressionado;
  /** Instante do pedido pendente, para expirar se o servidor não responder. */
  private long pendenteT;
  /** Instante em que o "confirmar sair" foi armado, para expirar. */
  private long confirmaT;

  /**
   * Time of the first open, the reference for the loading window.
   */
  private long aberto;

  /** Rolagem alvo das listas, em pixels; o render limita e suaviza. */
  private float rolHallAlvo;
  private float rolPremiosAlvo;
  private float rolTitulosAlvo;
  private float rolComunidadeAlvo;
  /** A aba ativa do Hall. */
  private int hallAba;
  private boolean pediuArenas;
  /**
   * Zero until the first frame.
   */
  private long ultimo;
  /** Instante do pedido de desfazer, para expirar a segunda confirmação. */
  private long confirmaDesfazerT;
  /** Instante do "você confirma pagar?": fora do qual a confirmação vence. */
  private long confirmaPagarT;
  /** A taxa que a confirmação armou: se ela mudar, a confirmação cai. */
  private long taxaArmada = -1;
  /** Nomes online, relidos no máximo uma vez por segundo. */
  private List<String> online = List.of();
  /** Nome, em minúsculas, para o UUID do jogador. */
  private final Map<String, UUID> onlineIds = new HashMap<>();
  private long onlineT;
  /** As sugestões já calculadas para o render e as teclas verem a mesma lista. */
  private List<String> sugestoes = List.of();

  /**
   * -1 selects the highlighted tournament.
   */
  public TorneiosTela() {
    this(-1);
  }

  /**
   * Abre com um torneio específico selecionado; -1 seleciona o destaque.
   */
  public TorneiosTela(int destacar) {
    super(Component.m_237115_("gui.dragonminez.hub.torneios"));
    this.selId = destacar;
  }

  @Override
  protected BaseMenuScreen.MenuTabId activeTab() {
    return BaseMenuScreen.MenuTabId.TORNEIOS;
  }

  @Override
  protected int getMinGuiWidth() {
    return 620;
  }

  @Override
  protected int getMinGuiHeight() {
    return 360;
  }

  @Override
  protected void m_7856_() {
    super.m_7856_();
    TorneioClienteEstado.ouvir(ouvinte);
    TitulosClienteEstado.ouvir(ouvinte);
    /* Pede as arenas do jogador, que dizem se ele é revisor e o tamanho da fila. */
    ArenasComunidadeCliente.ouvir(ouvinte);
    // The arenas request is sent once per instance, even if m_7856_ runs again.
    if (!pediuArenas) {
      pediuArenas = true;
      ArenasComunidadeCliente.enviar((byte) 0, "", "");
    }
    /* Pede a lista só na primeira montagem da tela. */
    if (!pediu) {
      pediu = true;
      aberto = System.currentTimeMillis();
      TorneioClienteEstado.pedirLista();
    }
  }

  @Override
  public void m_7861_() {
    TorneioClienteEstado.pararDeOuvir(ouvinte);
    TitulosClienteEstado.pararDeOuvir(ouvinte);
    ArenasComunidadeCliente.pararDeOuvir(ouvinte);
    super.m_7861_();
  }

  /** Chamado quando o estado do cliente muda: limpa o pendente e as confirmações. */
  private void aoMudar() {
    ui.pendente = null;
    ui.confirmandoSair = false;
    ui.confirmandoDesfazer = false;
    /* A confirmação de pagamento só sobrevive se a taxa armada não mudou e o
     * jogador continua sem inscrição. */
    TorneioResumo t = TorneioClienteEstado.torneio(selId).orElse(null);
    // The pay confirmation survives a state refresh only if the same tournament still charges the
    // same fee and the player is still not registered (minhaSituacao 0). Any change drops it.
    boolean mesma = t != null && TaxaTextos.cobra(t)
      && t.taxa().taxa() == taxaArmada && t.minhaSituacao() == 0;
    if (!mesma) ui.confirmandoPagar = false;
    // When mesma is false the second test is skipped, so t is never dereferenced when it is null.
    // Accept also falls when there is no pending invite.
    if (!mesma || t.conviteDe().isEmpty()) ui.confirmandoAceitar = false;
  }

  /**
   * Os nomes que estão na partida agora, relidos no máximo uma vez por segundo.
   */
  private List<String> online() {
    long agora = System.currentTimeMillis();
    // At most one read per second. onlineT is updated before the read, so a failure is not retried
    // within that second either.
    if (agora - onlineT < 1000) return online;
    onlineT = agora;
    List<String> l = new ArrayList<>();
    // Ids are rebuilt together with the names, keyed in lower case with Locale.ROOT so the key
    // doesn't depend on the system language.
    onlineIds.clear();
    try {
      net.minecraft.client.multiplayer.ClientPacketListener con =
        Minecraft.m_91087_().m_91403_();
      if (con != null) {
        for (net.minecraft.client.multiplayer.PlayerInfo info : con.m_105142_()) {
          String n = info.m_105312_().getName();
          if (n != null && !n.isEmpty()) {
            l.add(n);
            onlineIds.put(n.toLowerCase(java.util.Locale.ROOT),
              info.m_105312_().getId());
          }
        }
      }
    } catch (RuntimeException ignorado) {
      /* A lista é conveniência: sem ela, digitar continua funcionando. */
    }
    // If the read throws, the names collected before the exception are still kept.
    online = l;
    return online;
  }

  private static String meuNome() {
    LocalPlayer p = Minecraft.m_91087_().f_91074_;
    return p == null ? "" : p.m_36316_().getName();
  }

  private static Textos tx() {
    return TextosMc.INSTANCIA;
  }

  private static void som(net.minecraft.sounds.SoundEvent s) {
    Minecraft.m_91087_().m_91106_()
      .m_120367_(SimpleSoundInstance.m_119752_(s, 1.0F));
  }

  /** Monta a vista que o pintor desenha. */
  private TorneiosPintor.Vista vista() {
    TorneiosPintor.Vista v = new TorneiosPintor.Vista();
    v.torneios = TorneioClienteEstado.torneios();
    v.hall = TorneioClienteEstado.hall();
    // Shows "loading" only during the first CONFIRMA_MS (3000 ms) after the first open while both
    // lists are empty. After that, empty lists are shown as empty.
    v.carregando = v.torneios.isEmpty() && v.hall.isEmpty()
      && System.currentTimeMillis() - aberto < CONFIRMA_MS;
    List<TorneioResumo> of = TorneiosPintor.oficiais(v.torneios);
    v.destaque = of.isEmpty() ? null : of.get(0);
    v.outros = of.size() > 1 ? of.subList(1, of.size()) : List.of();
    v.comunidade = TorneiosPintor.comunidade(v.torneios);
    v.hallAba = hallAba;
    MinhasArenasVista ma = ArenasComunidadeCliente.minhas();
    v.revisor = ma != null && ma.souRevisor();
    v.filaRevisao = ma == null ? 0 : ma.filaRevisao();

    TorneioResumo sel = null;
    if (selId >= 0) {
      // There is no break, so with duplicate ids the last one wins. An id that isn't in the list
      // falls back to the highlight.
      for (TorneioResumo t : v.torneios) if (t.id() == selId) sel = t;
    }
    v.sel = sel != null ? sel : v.destaque;
    v.meus = TitulosClienteEstado.meus();
    v.meuEquipado = TitulosClienteEstado.meuEquipado();
    v.defs = TitulosClienteEstado::def;
    v.servidorAgora = TorneioClienteEstado.servidorAgora();
    v.zona = java.time.ZoneId.systemDefault();
    // There is a bracket when one is cached or when the state is 3 or higher, except state 7.
    v.temChave = v.sel != null && (TorneioClienteEstado.chave(v.sel.id()).isPresent()
      || v.sel.estado() >= 3 && v.sel.estado() != 7);

    /* A sugestão só existe enquanto o jogador está digitando. */
    int modo = TorneiosPintor.modoDupla(v.sel);
    if (modo == 3 && ui.campoFoco && !ui.campo.isEmpty()) {
      // Suggestions are calculated only in mode 3, with focus and text in the field; otherwise the
      // list is empty.
      sugestoes = DuplaSugestoes.filtrar(online(), ui.campo, meuNome(), SUGESTOES);
    } else sugestoes = List.of();
    v.sugestoes = sugestoes;

    /* Com a dupla formada, o UUID do parceiro vem da lista de online. */
    if (modo == 1) {
      online();
      // The lookup is case-insensitive. It returns null when the partner isn't in the online list,
      // which can be up to one second stale.
      v.parceiroUuid = onlineIds.get(v.sel.dupla().toLowerCase(java.util.Locale.ROOT));
    }

    /* Sem campo visível não há digitação: um foco que sobrevive à troca de
     * modo digitaria em algo que não se vê. */
    if (modo != 3) ui.campoFoco = false;
    return v;
  }

  /**
   * A entrada do cálculo de layout, com as larguras medidas pela fonte real.
   */
  private TorneiosLayout.Entrada entrada(TorneiosPintor.Vista v) {
    TorneiosLayout.Entrada e = new TorneiosLayout.Entrada();
    PincelMedida m = new PincelMedida();
    e.largura = m::largura;
    e.outros = v.outros.size();
    e.passos = TorneiosPintor.rotulosPassos(tx(), v.sel);
    /* Os textos de todos os chips da regra. */
    List<String> chips = new ArrayList<>();
    if (v.sel != null) for (com.dragonminez.champions.torneio.comum.RegraChip c : v.sel.chips())
      chips.add(TorneiosPintor.textoChip(tx(), c));
    e.chips = chips.toArray(new String[0]);
    // At least 1, so the layout always reserves one row of buttons.
    int nb = Math.max(1, TorneiosPintor.botoes(tx(), v.sel, v.temChave,
      ui.pendente, ui.confirmandoSair, ui.confirmandoPagar).size());
    /* O aviso de bloqueio ocupa uma fileira a mais. */
    boolean bloqueado = TorneiosPintor.mostraBloqueio(v.sel);
    /* No máximo três fileiras de botões. */
    e.botoes = Math.min(3, nb + (bloqueado ? 1 : 0));
    e.comunidade = v.comunidade.size();
    e.botoesComunidade = TorneiosPintor.rotulosComunidade(tx(), v);
    e.botoesComunidadeCurtos = TorneiosPintor.rotulosComunidadeCurtos(tx(), v);
    e.rotuloHall = tx().t("torneio.ui.hall");
    e.abasHall = TorneiosPintor.abasHall(tx());
    e.codigo = v.sel == null ? "" : v.sel.codigoRegras();
    TorneiosPintor.entradaDupla(tx(), v.sel, e);
    return e;
  }

  /** Mede o texto com a mesma fonte que o pintor desenha. */
  private final class PincelMedida {
    private final Map<String, Integer> cache = new HashMap<>();
    int largura(String s) {
      /* O layout é calculado a cada frame, então a largura fica em cache por texto. */
      if (s == null || s.isEmpty()) return 0;
      // The cache lives only as long as this measurer, and entrada creates a new one on each call.
      // The 2000-entry limit bounds its size.
      if (cache.size() > 2000) cache.clear();
      return cache.computeIfAbsent(s, k -> f_96547_.m_92852_(
        ChampionsMenuTheme.clean(
          Component.m_237113_(k)))).intValue();
    }
  }

  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float parcial) {
    // Converts the mouse to UI coordinates before the scale is applied. super.m_88315_ also
    // receives these coordinates.
    int mx = (int) Math.round(toUiX(mouseX));
    int my = (int) Math.round(toUiY(mouseY));
    beginUiScale(g);
    W = getUiWidth();
    H = getUiHeight();

    long agora = System.currentTimeMillis();
    // The first frame (ultimo still 0) gets dt 0. After that dt is capped at 0.05 s, so a 200 ms
    // stall advances the scroll smoothing as if only 50 ms had passed.
    float dt = ultimo == 0 ? 0 : Math.min(0.05F, (agora - ultimo) / 1000F);
    ultimo = agora;
    if (ui.pendente != null && agora - pendenteT > ESPERA_MS) ui.pendente = null;
    if (ui.confirmandoSair && agora - confirmaT > CONFIRMA_MS) ui.confirmandoSair = false;
    if (ui.confirmandoDesfazer && agora - confirmaDesfazerT > CONFIRMA_MS)
      ui.confirmandoDesfazer = false;
    // The pay and accept confirmations share one timestamp and one window of ESPERA_MS * 3 / 2 =
    // 6000 ms, longer than the 3000 ms window for leaving and undoing.
    if ((ui.confirmandoPagar || ui.confirmandoAceitar)
      && agora - confirmaPagarT > ESPERA_MS * 3 / 2) {
      ui.confirmandoPagar = false;
      ui.confirmandoAceitar = false;
    }
    ui.agoraMs = agora;

    TorneiosPintor.Vista v = vista();
    // Pins the selection to the highlighted tournament the first time one shows up, so a later
    // reorder of the list doesn't move what the player is looking at.
    if (v.sel != null && selId < 0) selId = v.sel.id();
    R = TorneiosLayout.calcular(W, H, entrada(v));

    /* A lista que encolhe não pode deixar a seleção atrás do fim. */
    if (ui.sugestao >= Math.min(sugestoes.size(), R.sugestoesMax)) ui.sugestao = -1;

    /* Prende as rolagens ao conteúdo que será desenhado. */
    rolHallAlvo = prender(rolHallAlvo, TorneiosPintor.hallDaAba(v.hall, hallAba).size() * R.linhaHall, R.hall[3]);
    rolComunidadeAlvo = prender(rolComunidadeAlvo, v.comunidade.size() * R.linhaComunidade, R.comunidade[3]);
    rolPremiosAlvo = prender(rolPremiosAlvo,
      v.sel == null ? 0 : TorneiosPintor.linhasPremios(tx(), v.sel, v.defs).size() * R.linhaPremio,
      R.premios[3]);
    rolTitulosAlvo = R.titulos == null ? 0 : prender(rolTitulosAlvo,
      v.meus.size() * R.linhaTitulo, R.titulos[3]);

    // Frame-rate independent easing toward the scroll targets. At 60 fps (dt ≈ 0.0167) k ≈ 0.26;
    // at the 0.05 s cap k ≈ 0.59. It never reaches 1, so a jump always takes several frames.
    float k = (float) (1 - Math.exp(-dt * 18F));
    ui.rolHall += (rolHallAlvo - ui.rolHall) * k;
    ui.rolPremios += (rolPremiosAlvo - ui.rolPremios) * k;
    ui.rolTitulos += (rolTitulosAlvo - ui.rolTitulos) * k;
    ui.rolComunidade += (rolComunidadeAlvo - ui.rolComunidade) * k;

    /* Sem hover durante a transição de menu. */
    ui.hover = isMenuTransitioning() ? null : alvoEm(mx, my);
    PincelGui p = new PincelGui(g, getUiScale(), agora);
    alvos = TorneiosPintor.desenhar(p, tx(), R, v, ui);

    super.m_88315_(g, mx, my, parcial);
    /* O tooltip vai por cima de tudo. */
    if (ui.hover != null && !isMenuTransitioning()) {
      g.m_280168_().m_85836_();
      // Raises the tooltip 420 units in z so it covers what was drawn afterwards, including what
      // super draws.
      g.m_280168_().m_252880_(0, 0, 420);
      DicaTorneio.desenhar(p, dica(ui.hover, v), mx, my, W, H);
      g.m_280168_().m_85849_();
    }
    endUiScale(g);
  }

  private static float prender(float alvo, int conteudo, int janela) {
    // Clamps a scroll target to [0, max(0, content - window)]. For example, 10 rows of 12 px in an
    // 80 px window give a limit of 40. Content shorter than the window always clamps to 0.
    return Math.max(0, Math.min(Math.max(0, conteudo - janela), alvo));
  }

  /** O alvo sob o ponto, em coordenadas da UI. */
  private String alvoEm(double mx, double my) {
    // The first target in painting order wins, so overlapping areas depend on that order.
    for (TorneiosPintor.Alvo a : alvos) if (TorneiosLayout.dentro(a.r(), mx, my)) return a.id();
    return null;
  }

  /** O texto da dica, ou null quando não há nada útil para dizer. */
  private String dica(String id, TorneiosPintor.Vista v) {
    Textos tx = tx();
    TorneioResumo t = v.sel;
    if (id.startsWith("hall:")) {
      // The index comes from the painter's id and is checked against the list again, which may
      // have changed since the frame.
      int i = Integer.parseInt(id.substring(5));
      java.util.List<com.dragonminez.champions.torneio.comum.CampeaoVista> lista =
        TorneiosPintor.hallDaAba(v.hall, hallAba);
      if (i < 0 || i >= lista.size()) return null;
      com.dragonminez.champions.torneio.comum.CampeaoVista c = lista.get(i);
      StringBuilder b = new StringBuilder(c.nome());
      if (c.comunidade()) {
        b.append('\n').append(c.torneioNome());
        if (!c.anfitriao().isEmpty()) b.append('\n')
          .append(tx.t("torneio.ui.hall.organizado", c.anfitriao()));
      } else {
        b.append('\n').append(c.torneioNome()).append(' ')
          .append(tx.t("torneio.ui.edicao", c.torneioId()));
      }
      if (!c.preset().isEmpty()) b.append(" · ").append(tx.ou(c.preset(), c.preset()));
      b.append('\n').append(com.dragonminez.champions.torneio.cliente.TorneioFormato
        .dataCompleta(c.quandoMs(), v.zona, tx.idioma()));
      if (!c.vice().isEmpty()) b.append('\n').append(tx.t("torneio.ui.hall.vice", c.vice()));
      if (c.lumens() > 0) b.append('\n')
        .append(tx.t("torneio.ui.hall.lumens", TaxaTextos.lumens(tx, c.lumens())));
      return b.toString();
    }
    if (id.startsWith("sel:")) {
      int sid = Integer.parseInt(id.substring(4));
      for (com.dragonminez.champions.torneio.comum.TorneioResumo c : v.comunidade) if (c.id() == sid) {
        StringBuilder b = new StringBuilder(c.nome());
        if (!c.anfitriao().isEmpty()) b.append('\n').append(tx.t("torneio.ui.hall.organizado", c.anfitriao()));
        b.append('\n').append(tx.t(com.dragonminez.champions.torneio.cliente.TorneioFormato.chaveFormato(c.formato())))
          .append(" · ").append(tx.t("torneio.ui.vagas", c.inscritos(), c.vagas()));
        b.append('\n').append(TorneiosPintor.contagem(tx, c, v.servidorAgora));
        if (TorneiosPintor.pausado(c)) b.append('\n').append(tx.t("torneio.ui.pausado.dica"));
        if (TaxaTextos.cobra(c)) b.append('\n')
          .append(tx.t("torneio.criar.taxa.por_jogador", TaxaTextos.lumens(tx, c.taxa().taxa())))
          .append(" · ").append(tx.t("torneio.ui.taxa.pote")).append(' ')
          .append(TaxaTextos.lumens(tx, c.taxa().pote()));
        return b.toString();
      }
      return null;
    }
    if (id.startsWith("com:")) return switch (id) {
      case "com:criar" -> tx.t("torneio.ui.comunidade.criar.dica");
      case "com:arenas" -> tx.t("torneio.ui.comunidade.arenas.dica");
      case "com:revisao" -> tx.t("torneio.ui.comunidade.revisao.dica", v.filaRevisao);
      default -> null;
    };
    if (t == null) return null;
    if (id.startsWith("chip:")) {
      int i = Integer.parseInt(id.substring(5));
      if (i < 0 || i >= t.chips().size()) return null;
      var c = t.chips().get(i);
      String s = TorneiosPintor.textoChip(tx, c);
      /* O chip de proibidas lista as proibidas na dica. */
      if (TorneiosPintor.chipDeProibidas(c) && !t.proibidas().isEmpty())
        return tx.t("torneio.ui.proibidas") + "\n" + PainelAnfitriaoPintor.proibidas(tx, t);
      String d = tx.ou(c.chave() + ".dica", "");
      return d.isEmpty() ? s : s + "\n" + d;
    }
    if (id.equals("chips+")) {
      StringBuilder b = new StringBuilder(tx.t("torneio.ui.regras"));
      // The last chip slot is the "+" itself, so the list starts at the first chip that wasn't
      // shown. With 4 slots, chips from index 3 onward appear. Math.max covers an empty array.
      int mostrados = R.chips.length - 1;
      for (int i = Math.max(0, mostrados); i < t.chips().size(); i++)
        b.append('\n').append(TorneiosPintor.textoChip(tx, t.chips().get(i)));
      return b.toString();
    }
    if (id.equals("codigo")) return tx.t("torneio.ui.codigo") + ": " + t.codigoRegras()
      + "\n" + tx.t("torneio.ui.codigo.dica");
    if (id.equals("bloqueio")) return TaxaTextos.dicaBloqueio(tx, t);
    if (id.startsWith("premio:")) {
      int i = Integer.parseInt(id.substring(7));
      List<TaxaTextos.Linha> ls = TorneiosPintor.linhasPremios(tx, t, v.defs);
      if (i < 0 || i >= ls.size()) return null;
      TaxaTextos.Linha l = ls.get(i);
      return l.dica() != null && !l.dica().isEmpty() ? l.dica()
        : l.rotulo() + "\n" + l.valor();
    }
    if (id.startsWith("titulo:")) {
      String tid = id.substring(7);
      com.dragonminez.champions.titulos.comum.TituloDef d =
        com.dragonminez.champions.titulos.cliente.TitulosClienteEstado.def(tid);
      com.dragonminez.champions.titulos.comum.TituloMeu m = null;
      for (com.dragonminez.champions.titulos.comum.TituloMeu x : v.meus)
        if (x.id().equals(tid)) m = x;
      StringBuilder b = new StringBuilder(
        com.dragonminez.champions.titulos.cliente.TituloEstilo.nome(d, tid, tx.idioma()));
      if (d != null && !d.descricao(tx.idioma()).isEmpty())
        b.append('\n').append(d.descricao(tx.idioma()));
      if (m != null) {
        if (!m.origem().isEmpty()) b.append('\n').append(m.origem());
        /* Sem data a linha não aparece. */
        if (m.primeiroMs() > 0) b.append('\n').append(tx.t("torneio.ui.titulos.desde",
          com.dragonminez.champions.torneio.cliente.TorneioFormato.dataCompleta(
            m.primeiroMs(), v.zona, tx.idioma())));
      }
      return b.toString();
    }
    /* Antes de pagar, inscrever e aceitar mostram a taxa. */
    if ((id.equals("btn:inscrever") || id.equals("dupla:aceitar"))
      && TaxaTextos.cobra(t) && t.minhaSituacao() == 0)
      return TaxaTextos.dicaPagar(tx, t);
    /* Quem pagou vê a dica própria de sair. */
    if (id.equals("btn:sair") && TaxaTextos.pagou(t))
      return TaxaTextos.dicaSair(tx, t);
    /* Fora da inscrição, o confirmar mostra o horário do check-in. */
    if (id.startsWith("btn:") && t.minhaSituacao() == 1
      && id.equals("btn:confirmar") && t.estado() != 2)
      return tx.t("torneio.ui.acao.confirmar.dica",
        com.dragonminez.champions.torneio.cliente.TorneioFormato.hora(t.checkinMs(), v.zona));
    return switch (id) {
      case "dupla:campo" -> ui.campoFoco ? null : tx.t("torneio.ui.dupla.dica.campo");
      /* O botão em forma de ícone tem a sua própria dica. */
      case "dupla:desfazer" -> tx.t(R != null && R.duplaBotaoIcone
        ? "torneio.ui.dupla.dica.desfazer_icone" : "torneio.ui.dupla.dica.desfazer");
      case "dupla:fechada" -> tx.t("torneio.ui.dupla.dica.fechada", t.dupla());
      /* Com taxa, o convite mostra também o valor. */
      case "dupla:convite" -> TaxaTextos.cobra(t)
        ? tx.t("torneio.ui.dupla.dica.convite", t.conviteDe()) + "\n"
          + tx.t("torneio.ui.taxa.convite", TaxaTextos.lumens(tx, t.taxa().taxa()))
        : tx.t("torneio.ui.dupla.dica.convite", t.conviteDe());
      case "dupla:dica" -> TorneiosPintor.textoDicaDupla(tx, t);
      default -> null;
    };
  }

  private void acionar(String id) {
    TorneiosPintor.Vista v = vista();
    TorneioResumo t = v.sel;
    if (id.startsWith("sel:")) {
      // Reselecting the same tournament does nothing. A new one resets the prize scroll and every
      // armed confirmation.
      int novo = Integer.parseInt(id.substring(4));
      if (novo != selId) {
        selId = novo;
        rolPremiosAlvo = 0;
        ui.confirmandoSair = false;
        ui.confirmandoPagar = false;
        ui.confirmandoAceitar = false;
        som(MainSounds.PIP_MENU.get());
      }
      return;
    }
    switch (id) {
      /* As telas da comunidade abrem pela navegação do hub. */
      case "com:criar" -> {
        som(MainSounds.UI_MENU_SWITCH.get());
        switchMenu(new CriarTorneioTela());
        return;
      }
      case "com:arenas" -> {
        som(MainSounds.UI_MENU_SWITCH.get());
        switchMenu(new MinhasArenasTela());
        return;
      }
      case "com:revisao" -> {
        som(MainSounds.UI_MENU_SWITCH.get());
        switchMenu(new RevisaoArenasTela());
        return;
      }
      default -> { }
    }
    if (id.startsWith("hallaba:")) {
      int a = Integer.parseInt(id.substring(8));
      if (a != hallAba) {
        hallAba = a;
        rolHallAlvo = 0;
        som(MainSounds.PIP_MENU.get());
      }
      return;
    }
    if (id.equals("titulos:abrir")) {
      som(MainSounds.UI_MENU_SWITCH.get());
      switchMenu(new TitulosTela());
      return;
    }
    if (id.startsWith("tit:")) {
      // Split on ':', so a title id containing ':' would cut the suffix. Ids with fewer than 3
      // parts are ignored.
      String[] p = id.split(":");
      if (p.length < 3) return;
      /* "tit:<id>:tirar" desequipa; qualquer outro sufixo equipa o título. */
      if (p[2].equals("tirar")) com.dragonminez.champions.titulos.cliente.TitulosClienteEstado.desequipar();
      else com.dragonminez.champions.titulos.cliente.TitulosClienteEstado.equipar(p[1]);
      som(MainSounds.CONFIRM_MENU.get());
      return;
    }
    if ((id.startsWith("dupla:") || id.startsWith("sug:")) && t != null) {
      acionarDupla(id, t);
      return;
    }
    if (id.startsWith("btn:") && t != null) {
      String a = id.substring(4);
      /* Só vale um botão que existe e está ativo. */
      TorneiosPintor.Botao cru = null;
      for (TorneiosPintor.Botao b : TorneiosPintor.botoes(tx(), t, v.temChave,
        ui.pendente, ui.confirmandoSair, ui.confirmandoPagar))
        if (b.acao().equals(a)) cru = b;
      TorneiosPintor.Botao b = cru;
      // Rebuilds the button list at click time and fires only a button that exists now and is
      // active, so a click landing on a label that just changed does nothing.
      if (b == null || !b.ativo()) {
        som(MainSounds.PIP_MENU.get());
        return;
      }
      switch (a) {
        case "painel" -> {
          som(MainSounds.UI_MENU_SWITCH.get());
          TorneioClienteEstado.pedirPainel(t.id());
          switchMenu(new PainelAnfitriaoTela(t.id()));
        }
        case "inscrever" -> {
          /* Com taxa, o primeiro clique só arma a confirmação. */
          if (TaxaTextos.cobra(t) && !ui.confirmandoPagar) {
            ui.confirmandoPagar = true;
            taxaArmada = t.taxa().taxa();
            confirmaPagarT = System.currentTimeMillis();
            som(MainSounds.PIP_MENU.get());
          } else {
            ui.confirmandoPagar = false;
            enviar((byte) 1, t.id(), a);
          }
        }
        case "confirmar" -> enviar((byte) 3, t.id(), a);
        case "chave" -> {
          /* Pede a chave atualizada antes de abrir a tela dela. */
          som(MainSounds.UI_MENU_SWITCH.get());
          TorneioClienteEstado.pedirChave(t.id());
          ChaveTela tela = new ChaveTela(t.id());
          tela.voltarPara(t.id());
          switchMenu(tela);
        }
        case "sair" -> {
          if (!ui.confirmandoSair) {
            ui.confirmandoSair = true;
            confirmaT = System.currentTimeMillis();
            som(MainSounds.PIP_MENU.get());
          } else {
            ui.confirmandoSair = false;
            /* Com o torneio em curso, sair é desistir. */
            enviar(TorneiosPintor.emCurso(t) ? (byte) 6
              : (byte) 2, t.id(), a);
          }
        }
        default -> { }
      }
    }
  }

  private void enviar(byte acao, int torneioId, String botao) {
    enviar(acao, torneioId, botao, "");
  }

  private void enviar(byte acao, int torneioId, String botao, String arg) {
    // Only one request can be in flight. Further sends are ignored until aoMudar clears pendente
    // or it expires after ESPERA_MS.
    if (ui.pendente != null) return;
    ui.pendente = botao;
    pendenteT = System.currentTimeMillis();
    TorneioClienteEstado.enviar(acao, torneioId, arg);
    som(MainSounds.CONFIRM_MENU.get());
  }

  /** Os botões do bloco de dupla; o id do botão marca o pedido pendente. */
  private void acionarDupla(String id, TorneioResumo t) {
    int modo = TorneiosPintor.modoDupla(t);
    if (id.startsWith("sug:")) {
      int i = Integer.parseInt(id.substring(4));
      // Checked again because the list is recalculated every frame and may have shrunk between the
      // render and the click.
      if (i < 0 || i >= sugestoes.size()) return;
      ui.campo = sugestoes.get(i);
      ui.sugestao = -1;
      ui.campoFoco = true;
      som(MainSounds.PIP_MENU.get());
      return;
    }
    switch (id) {
      case "dupla:campo" -> {
        if (modo != 3) return;
        ui.campoFoco = true;
        ui.enviadoAte = 0;
      }
      case "dupla:convidar" -> convidar(t);
      case "dupla:aceitar" -> {
        if (modo != 2) return;
        /* Com taxa, aceitar também pede confirmação. */
        if (TaxaTextos.cobra(t) && !ui.confirmandoAceitar) {
          ui.confirmandoAceitar = true;
          taxaArmada = t.taxa().taxa();
          confirmaPagarT = System.currentTimeMillis();
          som(MainSounds.PIP_MENU.get());
          return;
        }
        ui.confirmandoAceitar = false;
        enviar((byte) 10, t.id(), id);
      }
      case "dupla:recusar" -> {
        if (modo != 2) return;
        enviar((byte) 11, t.id(), id);
      }
      case "dupla:desfazer" -> {
        // Doesn't arm or send while another request is pending, so the second click can't be lost
        // to the lock in enviar.
        if (!TorneiosPintor.podeDesfazer(t) || ui.pendente != null) return;
        if (!ui.confirmandoDesfazer) {
          ui.confirmandoDesfazer = true;
          confirmaDesfazerT = System.currentTimeMillis();
          som(MainSounds.PIP_MENU.get());
        } else {
          ui.confirmandoDesfazer = false;
          enviar((byte) 14, t.id(), id);
        }
      }
      default -> { }
    }
  }

  /** Convida para a dupla o nome digitado. */
  private void convidar(TorneioResumo t) {
    // Trimmed before validation and before sending.
    String nome = ui.campo.trim();
    if (TorneiosPintor.modoDupla(t) != 3
      || !TorneiosPintor.nomeValido(nome) || ui.pendente != null) {
      som(MainSounds.PIP_MENU.get());
      return;
    }
    enviar((byte) 9, t.id(), "dupla:convidar", nome);
    ui.enviadoPara = nome;
    // How long the sent-invite notice stays up. Typing again or focusing the field clears it
    // (enviadoAte = 0).
    ui.enviadoAte = System.currentTimeMillis() + ENVIADO_MS;
    ui.campo = "";
    ui.campoFoco = false;
    ui.sugestao = -1;
  }

  /** As teclas do campo. Toda tecla cai aqui enquanto ele tem o foco. */
  private boolean teclaDoCampo(int keyCode) {
    TorneioResumo t = vista().sel;
    switch (keyCode) {
      case 259 -> { /* BACKSPACE */
        // With the modifier checked by m_96637_ held, clears the whole field.
        if (m_96637_()) ui.campo = "";
        else if (!ui.campo.isEmpty())
          ui.campo = ui.campo.substring(0, ui.campo.length() - 1);
        ui.sugestao = -1;
      }
      case 86 -> { /* V */
        if (m_96637_()) colar(Minecraft.m_91087_().f_91068_.m_90876_());
      }
      case 264 -> { /* SETA baixo */
        if (!sugestoes.isEmpty())
          ui.sugestao = Math.min(Math.min(sugestoes.size(), R == null ? 1 : R.sugestoesMax) - 1, ui.sugestao + 1);
      }
      case 265 ->  /* SETA cima */
        ui.sugestao = Math.max(-1, ui.sugestao - 1);
      case 257, 335 -> { /* ENTER / ENTER do teclado numérico */
        // With a suggestion highlighted, Enter only fills the field. Another Enter invites.
        if (ui.sugestao >= 0 && ui.sugestao < sugestoes.size()) {
          ui.campo = sugestoes.get(ui.sugestao);
          ui.sugestao = -1;
        } else if (t != null) convidar(t);
      }
      case 258 -> { /* TAB: completa a sugestão marcada */
        String c = DuplaSugestoes.completar(sugestoes, ui.sugestao);
        if (c != null) {
          ui.campo = c;
          ui.sugestao = -1;
        }
      }
      case 256 -> { /* ESC tira o foco do campo, sem fechar a página */
        ui.campoFoco = false;
        ui.sugestao = -1;
      }
      default -> { }
    }
    return true; // com o foco no campo, toda tecla fica com ele
  }

  /** Cola respeitando os caracteres e o tamanho que o campo aceita. */
  private void colar(String s) {
    if (s == null) return;
    StringBuilder b = new StringBuilder(ui.campo);
    for (char c : s.toCharArray()) {
      // Filters each pasted character and stops adding at 16, the same limit as typing. The
      // remaining characters are discarded.
      if (TorneiosPintor.caractereDeNome(c) && b.length() < 16)
        b.append(c);
    }
    ui.campo = b.toString();
    ui.sugestao = -1;
  }

  /** Acumula o nome digitado, descartando o que não cabe num nome de jogador. */
  @Override
  public boolean m_5534_(char c, int modifiers) {
    if (ui.campoFoco && !isMenuTransitioning()) {
      // An invalid character or a full field is swallowed without changing anything.
      if (TorneiosPintor.caractereDeNome(c) && ui.campo.length() < 16) {
        ui.campo += c;
        ui.sugestao = -1;
        ui.enviadoAte = 0;
      }
      return true;
    }
    return super.m_5534_(c, modifiers);
  }

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    if (super.m_6375_(mouseX, mouseY, button)) return true;
    // Swallows clicks during the menu transition so they don't reach the page.
    if (isMenuTransitioning()) return true;
    if (button != 0) return false;
    pressionado = alvoEm(toUiX(mouseX), toUiY(mouseY));
    /* Clicar fora do campo, das sugestões e do convidar tira o foco do campo. */
    if (ui.campoFoco
      && (pressionado == null || (!pressionado.equals("dupla:campo")
        && !pressionado.startsWith("sug:") && !pressionado.equals("dupla:convidar"))))
      ui.campoFoco = false;
    // Consumes the press only when it lands on a target.
    return pressionado != null;
  }

  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button) {
    String p = pressionado;
    pressionado = null;
    // The action fires on release, only if the release is over the same target as the press.
    if (button == 0 && p != null && !isMenuTransitioning()
      && p.equals(alvoEm(toUiX(mouseX), toUiY(mouseY)))) {
      acionar(p);
      return true;
    }
    return super.m_6348_(mouseX, mouseY, button);
  }

  @Override
  public boolean m_6050_(double mouseX, double mouseY, double delta) {
    if (R != null && !m_96639_()) {
      double mx = toUiX(mouseX), my = toUiY(mouseY);
      float passo = delta > 0 ? -1 : 1;
      if (TorneiosLayout.dentro(R.hall, mx, my)) {
        // Hall and prizes move two rows per notch; community and titles move one. The next render
        // clamps the target.
        rolHallAlvo += passo * R.linhaHall * 2;
        return true;
      }
      if (TorneiosLayout.dentro(R.comunidade, mx, my)) {
        rolComunidadeAlvo += passo * R.linhaComunidade;
        return true;
      }
      if (TorneiosLayout.dentro(R.premios, mx, my)) {
        rolPremiosAlvo += passo * R.linhaPremio * 2;
        return true;
      }
      if (R.titulos != null && TorneiosLayout.dentro(R.titulos, mx, my)) {
        rolTitulosAlvo += passo * R.linhaTitulo;
        return true;
      }
    }
    return super.m_6050_(mouseX, mouseY, delta);
  }

  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    if (ui.campoFoco && !isMenuTransitioning()) return teclaDoCampo(keyCode);
    // Without focus in the field, Enter triggers the first active button in the list.
    if (!isMenuTransitioning() && (keyCode == 257 || keyCode == 335)) {
      TorneiosPintor.Vista v = vista();
      for (TorneiosPintor.Botao b : TorneiosPintor.botoes(tx(), v.sel,
        v.temChave, ui.pendente, ui.confirmandoSair))
        if (b.ativo()) {
          acionar("btn:" + b.acao());
          return true;
        }
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  /* ------------------------------------------------------------------
   * Acesso de auditoria: lê o estado e faz o que o clique faria.
   * ------------------------------------------------------------------ */

  /** A geometria da última frame. Nula antes do primeiro render. */
  public TorneiosLayout.Resultado auditLayout() {
    return R;
  }

  /**
   * Seleciona um torneio sem reabrir a tela.
   */
  public void auditSelecionar(int torneioId) {
    // Accepts any id; one that isn't in the list falls back to the highlight on the next vista.
    selId = torneioId;
  }

  /** Põe o nome no campo e convida, como o teclado faria. */
  public void auditConvidar(String nome) {
    TorneioResumo t = vista().sel;
    if (t == null) return;
    // Null becomes empty, and convidar rejects an invalid name.
    ui.campo = nome == null ? "" : nome;
    convidar(t);
  }
}

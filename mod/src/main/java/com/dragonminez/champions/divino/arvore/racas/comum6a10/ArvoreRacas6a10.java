package com.dragonminez.champions.divino.arvore.racas.comum6a10;

import com.dragonminez.champions.divino.DivinoRegistro;
import com.dragonminez.champions.divino.MecanicaDivina;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.SessaoDivina;
import com.dragonminez.champions.divino.arvore.MecanicaNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.dragonminez.champions.divino.arvore.racas.bioandroid.BioNos;
import com.dragonminez.champions.divino.arvore.racas.demon.DemonNos;
import com.dragonminez.champions.divino.arvore.racas.grays.GraysNos;
import com.dragonminez.champions.divino.arvore.racas.majin.MajinNos;
import com.dragonminez.champions.divino.arvore.racas.sphinxian.SphinxianNos;
import com.dragonminez.champions.divino.arvore.servidor.ArvoreCatalogo;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.divino.racas2.bioandroid.PerfeicaoMaxima;
import com.dragonminez.champions.divino.racas2.demon.DeusDemonio;
import com.dragonminez.champions.divino.racas2.grays.ForcaAbsoluta;
import com.dragonminez.champions.divino.racas2.majin.MajinSupremo;
import com.dragonminez.champions.divino.racas2.sphinxian.SombraDestruidor;
import com.dragonminez.champions.divino.servidor.DivinoServico;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registra as mecânicas com nós das raças 6 a 10 e amarra cada nó da Árvore à sua mecânica.
 *
 * <p>O registro roda no {@code FMLCommonSetupEvent}, enfileirado com {@code enqueueWork}.
 */
public final class ArvoreRacas6a10 {

  /** Nó de habilidade: aciona o nó na mecânica da sessão do jogador. */
  private record Habilidade(String no) implements MecanicaNo {
    @Override
    public String usar(ServerPlayer jogador, int camada, int slot) {
      SessaoDivina<?> sessao = jogador == null ? null : DivinoServico.sessao(jogador.m_20148_());
      // A session in training gets the same "sem_forma" answer as no session.
      if (sessao != null && !sessao.treino) {
        // This runs for every session that isn't in training, even when the node then turns out
        // not to be declared.
        sessao.cena.soltar();
        return usar(sessao, slot);
      }
      return "sem_forma";
    }

    // Usa a mecânica viva da sessão e só aciona se ela declara este nó.
    private <T> String usar(SessaoDivina<T> sessao, int slot) {
      if (!(sessao.mecanica instanceof MecanicaComNos nos) || !nos.nos().contains(no)) {
        return "sem_forma";
      }
      return nos.usarHabilidade(sessao.estado, no, slot);
    }

    @Override
    public long recargaMs(ServerPlayer jogador) {
      // A null player reports no cooldown.
      return jogador == null
          ? 0
          : NosII.recargaMs(jogador.m_20148_(), no, DivinoServico.agora());
    }
  }

  /** Nó passivo: ligar e desligar repassam o nó ao estado do jogador. */
  private record Passiva(String no) implements MecanicaNo {
    @Override
    public void ligar(ServerPlayer jogador) {
      if (jogador != null) {
        NosII.ligar(jogador.m_20148_(), no);
      }
    }

    @Override
    public void desligar(ServerPlayer jogador) {
      if (jogador != null) {
        NosII.desligar(jogador.m_20148_(), no);
      }
    }
  }

  private ArvoreRacas6a10() {
  }

  /** Uma mecânica com nós nova para cada uma das cinco raças. */
  public static List<MecanicaComNos<?, ?>> novas() {
    // Returns fresh instances on every call. registrar uses these only to list node ids; they are
    // not the instances it registers.
    return List.of(
        new BioNos(new PerfeicaoMaxima()),
        new MajinNos(new MajinSupremo()),
        new SphinxianNos(new SombraDestruidor()),
        new DemonNos(new DeusDemonio()),
        new GraysNos(new ForcaAbsoluta()));
  }

  /**
   * Embrulha a mecânica de uma raça na sua versão com nós, pelo tipo; {@code null} se o tipo não é
   * conhecido.
   */
  static MecanicaComNos<?, ?> embrulhar(MecanicaDivina<?> mecanica) {
    if (mecanica instanceof PerfeicaoMaxima p) return new BioNos(p);
    if (mecanica instanceof MajinSupremo m) return new MajinNos(m);
    if (mecanica instanceof SombraDestruidor s) return new SphinxianNos(s);
    if (mecanica instanceof DeusDemonio d) return new DemonNos(d);
    if (mecanica instanceof ForcaAbsoluta f) return new GraysNos(f);
    return null;
  }

  /** As raças cobertas aqui. */
  static final List<RacaDivina> RACAS =
      List.of(
          RacaDivina.BIO_ANDROIDE,
          RacaDivina.MAJIN,
          RacaDivina.SPHINXIAN,
          RacaDivina.DEMONIO,
          RacaDivina.GRAYS);

  /**
   * Registra a versão com nós da mecânica de patamar 2 de cada raça e amarra cada nó, como passiva
   * ou habilidade, na Árvore. Devolve quantos nós foram amarrados.
   */
  public static int registrar() {
    int ligados = 0;
    for (RacaDivina raca : RACAS) {
      // Wraps whatever tier-2 mechanic is registered for the race. If none is registered, or its
      // type isn't one of the five, embrulhar gives null and the race is skipped.
      var viva = embrulhar(DivinoRegistro.de(raca, 2));
      if (viva != null) DivinoRegistro.registrar(viva);
    }
    for (MecanicaComNos<?, ?> mecanica : novas()) {
      for (String id : mecanica.nos()) {
        NoDivino no = ArvoreCatalogo.no(id);
        // Ids the catalogue doesn't know are skipped and not counted.
        if (no == null) {
          continue;
        }
        // Conta só os nós cujo registro não devolveu erro.
        if (ArvoreCatalogo.registrarMecanica(id,
            no.tipo() == TipoNo.HABILIDADE ? new Habilidade(id) : new Passiva(id)).isEmpty()) {
          ligados++;
        }
      }
    }
    return ligados;
  }

  /** Enfileira o {@link #registrar()} no setup, a menos que a Árvore esteja desligada na JVM. */
  @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class NoMod {
    private NoMod() {
    }

    /**
     * LOWEST priority makes this run after the other listeners of this event; the registration
     * itself is deferred by enqueueWork.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void setup(FMLCommonSetupEvent e) {
      // The switch is read once, at setup; changing it later has no effect on registration.
      if (Patamar2.desligadaNaJvm("dragonminez.champions.arvoredivina")) return;
      e.enqueueWork(ArvoreRacas6a10::registrar);
    }
  }

  /** Ao parar o servidor, esquece o estado de todos os nós. */
  @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE)
  public static final class NoJogo {
    private NoJogo() {
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
      // Node state is dropped when the server stops, so nothing carries over to another server
      // start in the same JVM.
      NosII.esquecerTudo();
    }
  }
}

package com.dragonminez.champions.fauna.espaco.rede;

import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.fauna.espaco.EspecieDef;
import com.dragonminez.champions.fauna.espaco.Especies;
import com.dragonminez.champions.fauna.espaco.FaunaEspaco;
import com.dragonminez.champions.fauna.espaco.FaunaEspacoChave;
import com.dragonminez.champions.fauna.espaco.FaunaPremiosGancho;
import com.dragonminez.champions.fauna.espaco.LugarFauna;
import com.dragonminez.champions.fauna.espaco.Porte;
import com.dragonminez.champions.fauna.espaco.bestiario.AvistamentoRegra;
import com.dragonminez.champions.fauna.espaco.bestiario.FaunaAvistamento;
import com.dragonminez.champions.fauna.espaco.bestiario.FaunaCentelhasVistas;
import com.dragonminez.champions.fauna.espaco.config.FaunaEspacoConfig;
import com.dragonminez.champions.fauna.espaco.pop.FonteGradeELugares;
import com.dragonminez.champions.fauna.espaco.pop.Grade;
import com.dragonminez.champions.fauna.espaco.pop.Materializador;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orquestra, por jogador, o envio da lista S2C da fauna do espaço
 * ({@link FaunaListaS2C}). Regras:
 *
 * <ul>
 *   <li>Cabeçalho novo (semana, espécies habilitadas, semente ou modo reduzido mudaram) força
 *       envio; o primeiro envio de cada jogador é completo.</li>
 *   <li>Item já enviado com os mesmos campos (mesma assinatura) não volta; o que sumiu vai na
 *       lista de saídas.</li>
 *   <li>Teto de bytes por envio: 30 de cabeçalho, 4 por saída e 49 por item; os itens vão
 *       perto-primeiro, no máximo {@link #ITENS_MAX}.</li>
 * </ul>
 *
 * Falha de um lugar isola (avisa e segue o resto).
 */
public final class FaunaListaServico {

      private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

      /** Intervalo de envio da lista (ms). */
      public static final int LISTA_MS = 2000;
      /** Orçamento de bytes da lista por envio: 1 KiB. */
      public static final int LISTA_BYTES = 1024;
      /** Alcance máximo padrão da lista. */
      public static final int ALCANCE_MAX = 32768;
      /** Itens por lista (os mais perto). */
      public static final int ITENS_MAX = 32;

      /** Estado enviado a um jogador: id → assinatura dos campos mandados. */
      static final class Estado {
            /** id → assinatura do último envio. */
            final Map<Integer, Long> enviados = new HashMap<>();
            /** Assinatura do cabeçalho da última lista; a mudança força envio. */
            long cabecalho = Long.MIN_VALUE;
            /** Espécies já vistas sem corpo: 1 bit por espécie. */
            int vistosSemCorpo;
            /** Próximo envio é completo (limpa o enviado). */
            boolean completa = true;
      }

      private final Map<UUID, Estado> estados = new HashMap<>();
      /** Lugar ou espécie → ms do último aviso. Uma vez por minuto. */
      private final Map<String, Long> avisou = new HashMap<>();
      /** Tempo acumulado pelos passos do relógio de combate (50 ms cada). */
      private long acumuladoMs;

      public FaunaListaServico() {
      }

      /**
       * Chamado no tique do servidor. Manda a lista quando o tempo acumulado pelo relógio de
       * combate passa do ciclo configurado ({@code rede.lista_ms}, mínimo 250 ms).
       * {@code reduzido} vai nas bandeiras e no cabeçalho.
       */
      public void tique(final ServerLevel nivel, final boolean reduzido) {
            if (!FaunaEspacoChave.ligada()) {
                  return;
            }
            // Cada passo do relógio de combate vale 50 ms.
            this.acumuladoMs = this.acumuladoMs + ChampionsCombatClock.steps() * 50L;
            // The cycle has a floor of 250 ms, so a configured lista_ms of 0 or less still sends
            // at most four times per second.
            final long ciclo = Math.max(250L, FaunaEspacoConfig.inteiro("rede", "lista_ms", LISTA_MS));
            if (this.acumuladoMs < ciclo) {
                  return;
            }
            // Desconta o ciclo e satura a sobra (sem rajada de envios após pausa).
            this.acumuladoMs = Math.min(this.acumuladoMs - ciclo, ciclo);
            // With a 2000 ms cycle and 5000 ms built up after a pause, only 2000 ms carry over, so
            // at most one catch-up send follows.
            enviar(nivel, System.currentTimeMillis(), reduzido);
      }

      /** O envio propriamente dito. */
      void enviar(final ServerLevel nivel, final long agora, final boolean reduzido) {
            final int bytes = (int) FaunaEspacoConfig.inteiro("rede", "lista_bytes", LISTA_BYTES);
            final double alcanceMax = FaunaEspacoConfig.numero("rede", "lista_alcance_max", ALCANCE_MAX);
            final int semana = Grade.semanaIso(agora, FonteGradeELugares.fuso());
            final long semente = FonteGradeELugares.semente();
            final int hab = habilitadas();

            final Set<UUID> presentes = new HashSet<>();
            for (final Materializador.Observador o : Materializador.observadores(nivel)) {
                  final ServerPlayer p = o.jogador();
                  presentes.add(p.m_20148_());
                  // A new state starts with completa set, so each player's first send, and the
                  // first after being forgotten, is full.
                  final Estado e = this.estados.computeIfAbsent(p.m_20148_(), k -> new Estado());

                  final List<FaunaListaS2C.Item> atuais = itens(nivel, p, alcanceMax, agora);
                  // reduzido entra no cabeçalho: mudar força envio.
                  final long cab = Grade.mistura(semana * 31L + hab) ^ semente ^ (reduzido ? 5L : 0L);

                  // Com visão exigida, todo colosso da lista atual é candidato a visto.
                  if (FaunaAvistamento.exigeVisao()) {
                        // Every current colossus is checked on each send, not only the changed
                        // ones, because the player can come into view while the item stays the
                        // same.
                        for (final FaunaListaS2C.Item i : atuais) {
                              marcarColossoVisto(p, e, i, agora);
                        }
                  }

                  // Envio completo recomeça do zero.
                  if (e.completa) {
                        // With the sent map empty, the diff produces no exits and treats every
                        // item as new; bit 1 of the flags tells the client the list is complete.
                        e.enviados.clear();
                  }

                  // Items cut by the byte budget do not go into the sent map, so the next diff
                  // offers them again.
                  final Diferenca dif = diferenca(e.enviados, atuais, bytes);
                  final boolean mudouCab = cab != e.cabecalho;
                  // The header counts only after the first send; until then completa alone forces
                  // sending. Sparks are still checked on a quiet cycle.
                  if (!e.completa && !mudouCab && dif.mandar().isEmpty() && dif.saiu().isEmpty()) {
                        marcarCentelhasVistas(p, e, agora, reduzido);
                        continue; // nada mudou: fica quieto
                  }

                  // Bit 1 means complete and bit 2 means reduced mode.
                  int bandeiras = e.completa ? 1 : 0;
                  if (reduzido) {
                        bandeiras |= 2;
                  }
                  FaunaRede.lista(p, new FaunaListaS2C(agora, semana, semente, hab, bandeiras,
                              dif.mandar(), dif.saiu()));

                  // The sent map changes only after the packet is handed to the network layer, so
                  // it mirrors exactly what the client was told.
                  for (final int id : dif.saiu()) {
                        e.enviados.remove(id);
                  }
                  for (final FaunaListaS2C.Item i : dif.mandar()) {
                        e.enviados.put(i.id(), assinatura(i));
                        // Sent colossi are checked again, which marks them directly when vision is
                        // not required.
                        marcarColossoVisto(p, e, i, agora);
                  }
                  // The header is stored only on a real send; a quiet cycle keeps the old one.
                  e.cabecalho = cab;
                  e.completa = false;
                  marcarCentelhasVistas(p, e, agora, reduzido);
            }
            // Players not observed in this pass lose their state and get a full list when they
            // return.
            this.estados.keySet().removeIf(id -> !presentes.contains(id));
      }

      /**
       * Marca um item colosso como visto. Sem exigência de visão, direto; com ela, quando a
       * caixa do corpo está dentro do raio do olho do jogador, propõe o avistamento.
       */
      private void marcarColossoVisto(final ServerPlayer p, final Estado e, final FaunaListaS2C.Item i,
                  final long agora) {
            final EspecieDef especie = Especies.porIndice(i.especie());
            if (especie == null || especie.porte() != Porte.COLOSSO) {
                  return;
            }
            if (!FaunaAvistamento.exigeVisao()) {
                  marcarVisto(p, e, especie, agora);
                  return;
            }
            // Já marcado.
            if ((e.vistosSemCorpo & (1 << especie.indice())) != 0) {
                  return;
            }
            // Corpo = tamanho da espécie × escala do item (meia aresta de no mínimo 1).
            final double meio = Math.max(1.0,
                        especie.tamanho() * Math.max(0.01, i.escala()) / 2.0);
            final double[] caixa = new double[] { i.x() - meio, i.y() - meio, i.z() - meio,
                        i.x() + meio, i.y() + meio, i.z() + meio };
            final double raio = FaunaAvistamento.raioColosso();
            final Vec3 olho = p.m_146892_();
            // Distance is measured to the box, not the centre, so a large body counts as near from
            // its edge.
            if (AvistamentoRegra.distanciaCaixa(olho.f_82479_, olho.f_82480_, olho.f_82481_, caixa) > raio) {
                  return;
            }
            // The key is per item, "c:" plus the id. The callback reads the state again because
            // the player may have been forgotten before it runs.
            FaunaAvistamento.propor(p, "c:" + i.id(), () -> caixa, raio, () -> {
                  final Estado atual = this.estados.get(p.m_20148_());
                  if (atual != null) {
                        marcarVisto(p, atual, especie, System.currentTimeMillis());
                  }
            });
      }

      /** Marca as Centelhas como vistas quando habilitadas e o olho do jogador está perto delas. */
      private void marcarCentelhasVistas(final ServerPlayer p, final Estado e, final long agora,
                  final boolean reduzido) {
            // The cheap bit test comes first; the proximity test runs only for a species not yet
            // seen.
            if ((e.vistosSemCorpo & (1 << Especies.CENTELHAS.indice())) != 0
                        || !FaunaEspacoChave.habilitada(Especies.CENTELHAS)
                        || !FaunaCentelhasVistas.perto(p.m_146892_(), agora, reduzido)) {
                  return;
            }
            marcarVisto(p, e, Especies.CENTELHAS, agora);
      }

      /** Marca a espécie como vista (uma vez): chama os ganchos de prêmio e liga o bit. */
      private void marcarVisto(final ServerPlayer p, final Estado e, final EspecieDef especie,
                  final long agora) {
            // The index must be below 32: Java masks a shift count to 5 bits, so 1 << 32 equals 1
            // << 0.
            final int bit = 1 << especie.indice();
            if ((e.vistosSemCorpo & bit) != 0) {
                  return;
            }
            // Falha de um gancho não derruba os outros.
            for (final FaunaPremiosGancho gancho : FaunaEspaco.premios()) {
                  try {
                        gancho.aoVer(p, especie, agora);
                  } catch (final RuntimeException | LinkageError x) {
                        avisar(especie.id(), x, agora);
                  }
            }
            e.vistosSemCorpo |= bit;
      }

      /**
       * A lista de itens do jogador, perto-primeiro. Cada lugar isolado (falha dele não derruba
       * o resto da lista).
       */
      private List<FaunaListaS2C.Item> itens(final ServerLevel nivel, final ServerPlayer p,
                  final double alcanceMax, final long agora) {
            final List<FaunaListaS2C.Item> saida = new ArrayList<>();
            final List<double[]> dist = new ArrayList<>(); // {distância², índice na saída}

            for (final LugarFauna l : FaunaEspaco.lugares()) {
                  final List<LugarFauna.Lugar> ls;
                  try {
                        // A lugar that throws or returns null adds nothing; the other lugares
                        // still fill the list.
                        ls = l.lista(nivel, p.m_20185_(), p.m_20186_(), p.m_20189_(), alcanceMax, agora);
                  } catch (final RuntimeException | LinkageError x) {
                        avisar(l.nome(), x, agora);
                        continue;
                  }
                  if (ls == null) {
                        continue;
                  }
                  for (final LugarFauna.Lugar lu : ls) {
                        if (lu.alcanceLista() <= 0.0) {
                              continue; // sem alcance de lista: fica fora
                        }
                        final double dx = lu.x() - p.m_20185_();
                        final double dy = lu.y() - p.m_20186_();
                        final double dz = lu.z() - p.m_20189_();
                        final double d2 = dx * dx + dy * dy + dz * dz;
                        // The effective range is the smaller of the item's own range and the
                        // global maximum. With 600 and 512, an item at 550 is dropped. Squared
                        // distances avoid the square root.
                        final double alc = Math.min(lu.alcanceLista(), alcanceMax);
                        if (d2 > alc * alc) {
                              continue;
                        }
                        final EspecieDef d = Especies.porId(lu.especie());
                        // A species id with no definition is sent as index -1.
                        saida.add(new FaunaListaS2C.Item(FaunaListaS2C.idDe(lu.id()),
                                    d == null ? -1 : d.indice(), lu.x(), lu.y(), lu.z(),
                                    lu.yaw(), lu.escala(), lu.estado(), lu.dado()));
                        dist.add(new double[] { d2, saida.size() - 1 });
                  }
            }

            // List.sort is stable, so items at equal distance keep the order of the lugares.
            dist.sort((a, b) -> Double.compare(a[0], b[0]));
            final List<FaunaListaS2C.Item> ordenada = new ArrayList<>(Math.min(ITENS_MAX, dist.size()));
            // Only the nearest ITENS_MAX survive; farther items are left out of this send
            // entirely.
            for (int i = 0; i < dist.size() && i < ITENS_MAX; i++) {
                  ordenada.add(saida.get((int) dist.get(i)[1]));
            }
            return ordenada;
      }

      /**
       * Resultado do diff: {@code mandar} (entrou ou mudou, na ordem da lista) e {@code saiu}
       * (ids que sumiram).
       */
      public record Diferenca(List<FaunaListaS2C.Item> mandar, List<Integer> saiu) {
      }

      /**
       * Decide o que sai dado o enviado e a lista atual, respeitando o orçamento de bytes:
       * tudo o que sumiu sai; entra, na ordem da lista, o que é novo ou mudou enquanto couber
       * (30 bytes de cabeçalho, 4 por saída, 49 por item).
       */
      public static Diferenca diferenca(final Map<Integer, Long> enviados, final List<FaunaListaS2C.Item> atuais,
                  final int orcamentoBytes) {
            final Set<Integer> agora = new HashSet<>();
            for (final FaunaListaS2C.Item i : atuais) {
                  agora.add(i.id());
            }

            final List<Integer> saiu = new ArrayList<>();
            for (final Integer id : enviados.keySet()) {
                  if (!agora.contains(id)) {
                        saiu.add(id);
                  }
            }

            // Orçamento de cima: cabeçalho mínimo e a tabela de saídas saem primeiro.
            int resta = orcamentoBytes - 30 - saiu.size() * 4;
            // Exits are never limited by the budget. Enough of them can make the remainder
            // negative, and then only exits are sent.
            final List<FaunaListaS2C.Item> mandar = new ArrayList<>();
            for (final FaunaListaS2C.Item i : atuais) {
                  final Long antes = enviados.get(i.id());
                  // An unchanged item costs nothing from the budget.
                  if (antes != null && antes.longValue() == assinatura(i)) {
                        continue; // já enviado com os mesmos campos
                  }
                  // Example: 1024 bytes with 2 exits leaves 1024 - 30 - 8 = 986, room for 20 items
                  // (980 bytes).
                  if (resta < 49) {
                        // The list is near-first, so the nearest changed items go first and the
                        // farther ones wait.
                        break; // orçamento estourou: o resto fica pro próximo envio
                  }
                  mandar.add(i);
                  resta -= 49;
            }
            return new Diferenca(mandar, saiu);
      }

      /** Assinatura dos campos do item (o que conta pra resolver mudança; determinística). */
      public static long assinatura(final FaunaListaS2C.Item i) {
            // Positions and yaw are rounded to tenths and scale to thousandths. An x of 10.04 and
            // one of 10.01 both give 100, so that move is not a change.
            long h = i.especie();
            h = h * 31 + Math.round(i.x() * 10);
            h = h * 31 + Math.round(i.y() * 10);
            h = h * 31 + Math.round(i.z() * 10);
            h = h * 31 + Math.round(i.yaw() * 10);
            h = h * 31 + Math.round(i.escala() * 1000);
            h = h * 31 + i.estado();
            h = h * 31 + i.dado();
            return Grade.mistura(h);
      }

      /** Bits de espécie habilitada (idx < 32). */
      public static int habilitadas() {
            int b = 0;
            for (final EspecieDef d : Especies.todas()) {
                  // A species with an index of 32 or more never enters the mask.
                  if (d.indice() < 32 && FaunaEspacoChave.habilitada(d)) {
                        b |= 1 << d.indice();
                  }
            }
            return b;
      }

      /** Esquece o jogador. */
      public void esquecer(final UUID jogador) {
            // If the player is observed again, they get a full list.
            this.estados.remove(jogador);
      }

      /** Esquece todos os jogadores e zera o acumulado. */
      public void esquecerTodos() {
            this.estados.clear();
            // Zeroing the accumulator means the first send comes a full cycle after the reset.
            this.acumuladoMs = 0;
      }

      /** Isola a falha de um lugar: avisa no máximo 1 vez por minuto, segue o resto. */
      private void avisar(final String quem, final Throwable x, final long agora) {
            final Long u = this.avisou.get(quem);
            // Lugar names and species ids share this map, so equal strings share one warning per
            // minute.
            if (u != null && agora - u < 60_000L) {
                  return;
            }
            this.avisou.put(quem, agora);
            LOG.error("[FaunaEspaco] lugar {} falhou na lista (segue sem ele; repete no máximo 1 vez por minuto)",
                        quem, x);
      }

      /** Padrões desta seção: ritmo e orçamento da lista e os alcances de rastreio. */
      public static JsonObject padraoSecao() {
            final JsonObject j = new JsonObject();
            j.addProperty("lista_ms", LISTA_MS);
            j.addProperty("lista_bytes", LISTA_BYTES);
            j.addProperty("lista_alcance_max", ALCANCE_MAX);
            j.addProperty("rastreio_base", 48);
            j.addProperty("rastreio_media", 128);
            j.addProperty("rastreio_passivo", 512);
            j.addProperty("rastreio_grande", 512);
            return j;
      }
}

package com.dragonminez.champions.novidades;

import com.dragonminez.champions.natal.show.comum.NsShowReal;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Liga o trailer ao show real: escolhe o cartao final conforme a etapa do show e diz quando o
 * trailer fica bloqueado em volta dele.
 */
public final class NovidadesShow {

   /**
    * Folga antes do inicio do show em que o trailer ja fica bloqueado.
    */
   public static final long FOLGA_ANTES_MS = 60L * 60L * 1000L;

   /**
    * Folga depois do fim do show em que o trailer continua bloqueado.
    */
   public static final long FOLGA_DEPOIS_MS = 60L * 60L * 1000L;

   private NovidadesShow() {}

   /**
    * O primeiro cartao da tela final que tem contagem, ou nulo.
    */
   static NovidadesConfig.Cartao daContagem(final NovidadesConfig config) {
      for (final NovidadesConfig.Cartao cartao : config.telaFinal()) {
         // A contagem of 0 or less means the card has no countdown. Order in telaFinal decides
         // which card wins.
         if (cartao.contagem() > 0L) return cartao; // a primeira coincidencia vale.
      }
      return null;
   }

   /**
    * O cartao final de agora, com a contagem so se ela ainda estiver no futuro.
    */
   static Escolha deHoje(final NovidadesConfig config, final long agora) {
      final NovidadesConfig.Cartao final1 = config.cartaoFinal(agora);
      if (final1 == null) return null;
      // A countdown already reached is dropped, e.g. contagem 5000 at agora 5000 gives 0.
      final long contagem = final1.contagem() > agora ? final1.contagem() : 0L;
      return new Escolha(final1, contagem);
   }

   /**
    * Escolhe o cartao final conforme a etapa do show real.
    *
    * <ul>
    *   <li>Sem cartao com contagem, ou sem agenda e sem {@code limite} vencido: o cartao de agora.</li>
    *   <li>Agendado: o cartao da contagem, contando ate o t0 do show.</li>
    *   <li>Ao vivo: o cartao que vale no momento da contagem, sem contagem.</li>
    *   <li>Terminou (ou limite vencido): o cartao que vale depois da janela do seguinte, se for outro;
    *       senao nenhum.</li>
    * </ul>
    */
   public static Escolha escolher(final NovidadesConfig config, final long agora,
                                  final NsShowReal real, final long limite) {
      if (config == null) return null;
      // A null show is replaced with NsShowReal.NENHUM so the code below never checks for null.
      final NsShowReal show = real == null ? NsShowReal.NENHUM : real;
      final NovidadesConfig.Cartao hoje = daContagem(config);
      // limite counts only when it is positive and already reached; 0 means there is no limit.
      final boolean orientadorDecretou = show.etapa() == NsShowReal.Etapa.TERMINOU
         || (show.etapa() == NsShowReal.Etapa.SEM_AGENDA && limite > 0L && limite <= agora);
      if (hoje == null || (show.etapa() == NsShowReal.Etapa.SEM_AGENDA && !orientadorDecretou)) {
         return deHoje(config, agora);
      }
      final long from = hoje.contagem();
      final NovidadesConfig.Cartao amanha = config.cartaoFinal(from);
      if (show.etapa() == NsShowReal.Etapa.AGENDADO) {
         // The countdown points at t0 only while t0 is still ahead.
         return new Escolha(hoje, show.t0Ms() > agora ? show.t0Ms() : 0L);
      }
      if (show.etapa() == NsShowReal.Etapa.AO_VIVO) {
         return new Escolha(amanha == null ? hoje : amanha, 0L);
      }
      // Show terminado: consulta depois do fim da janela do cartao seguinte, se ela tiver fim.
      long consulta = agora;
      // An open window (Long.MAX_VALUE) has no end to look past. Math.max keeps the lookup from
      // going earlier than now.
      if (amanha != null && amanha != hoje && amanha.janela().ate() != Long.MAX_VALUE) {
         consulta = Math.max(agora, amanha.janela().ate());
      }
      final NovidadesConfig.Cartao vigente = config.cartaoFinal(consulta);
      // If the card found is one already shown before or during the show, there is nothing new, so
      // no final is returned.
      if (vigente == null || vigente == hoje || vigente == amanha) {
         return null;
      }
      final long tard = vigente.contagem();
      // The countdown is kept only if it is still ahead and differs from the show's own countdown
      // time.
      return new Escolha(vigente, tard > agora && tard != from ? tard : 0L);
   }

   /**
    * O {@link NovidadesConfig#pedido} de sempre, com o {@code final} trocado pelo de {@link #escolher}
    * (ou sem {@code final}, se nada for escolhido).
    */
   public static String pedido(final NovidadesConfig config, final long agora, final String id,
                               final NsShowReal real, final long limite) {
      // This throws if config.pedido does not return a JSON object.
      final JsonObject raiz = JsonParser.parseString(config.pedido(agora, id)).getAsJsonObject();
      // It is removed even when nothing is chosen, so the result then has no final at all.
      raiz.remove("final"); // o final do config da lugar ao escolhido aqui
      final Escolha escolha = escolher(config, agora, real, limite);
      if (escolha != null) {
         final JsonObject final1 = new JsonObject();
         if (escolha.cartao().tag() != null) final1.add("tag", escolha.cartao().tag());
         if (escolha.cartao().titulo() != null) final1.add("titulo", escolha.cartao().titulo());
         final1.add("linhas", escolha.cartao().linhas());
         // A countdown at or before agora, including 0, is never written.
         if (escolha.contagem() > agora) final1.addProperty("contagem", escolha.contagem());
         raiz.add("final", final1);
      }
      return raiz.toString();
   }

   /**
    * Se o trailer fica bloqueado na janela em volta do show real.
    */
   public static boolean bloqueado(final NsShowReal real, final long agora) {
      if (real == null) return false;
      return switch (real.etapa()) {
         case AO_VIVO -> true;
         // sem horario de inicio, usa o t0.
         case AGENDADO -> {
            final long inicio = real.inicioMs() > 0L ? real.inicioMs() : real.t0Ms();
            // FOLGA_ANTES_MS is 3,600,000 ms. With inicio at 10,000,000 the trailer is blocked
            // from 6,400,000 onward.
            yield agora >= inicio - FOLGA_ANTES_MS;
         }
         // so com fim conhecido, ate a folga depois dele.
         case TERMINOU -> real.fimMs() > 0L && agora < real.fimMs() + FOLGA_DEPOIS_MS;
         // This switch has no default, so it stops compiling if Etapa gains a new constant.
         case SEM_AGENDA -> false;
      };
   }

   /**
    * Cartao escolhido e a contagem a mostrar (0: sem contagem).
    */
   public record Escolha(NovidadesConfig.Cartao cartao, long contagem) {}
}

package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.medida.SemanaCajado;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * O capricho vigente da semana, como estado salvo do mundo. O capricho da semana é o mesmo para
 * todos os jogadores e fica gravado no disco.
 *
 * <p>O capricho da semana anterior ({@link #anterior}) serve de guarda para o sorteio não repetir o
 * mesmo capricho. O valor guardado é o id, não o enum.</p>
 */
final class CaprichoSemana extends SavedData {

    private static final String NOME = "dmz_cajado_semana";

    /**
     * Long.MIN_VALUE marks a record that has never rotated, so the first girar treats the week as
     * changed.
     */
    private long indice = Long.MIN_VALUE;
    /**
     * An empty string means no caprice is in force. Ids are stored rather than enum values, and
     * are resolved through Capricho.porId on read.
     */
    private String atual = "";
    private String anterior = "";

    /** Abre (ou cria) a promessa no mundo dono dos dados — o overworld guarda por todos. */
    static CaprichoSemana de(MinecraftServer servidor) {
        // Returns null when there is no server or overworld, so callers must handle a missing
        // record.
        if (servidor == null || servidor.m_129783_() == null) return null;
        return servidor.m_129783_().m_8895_().m_164861_(
                CaprichoSemana::ler, CaprichoSemana::new, NOME);
    }

    static CaprichoSemana ler(CompoundTag tag) {
        CaprichoSemana semana = new CaprichoSemana();
        semana.indice = tag.m_128454_("indice");
        semana.atual = tag.m_128461_("atual");
        semana.anterior = tag.m_128461_("anterior");
        return semana;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("indice", indice);
        tag.m_128359_("atual", atual);
        tag.m_128359_("anterior", anterior);
        return tag;
    }

    /** A semente do mundo, usada no sorteio de cada semana; 0 sem servidor ou em caso de erro. */
    static long semente(MinecraftServer servidor) {
        try {
            // Any RuntimeException while reading the seed falls back to 0, so the draw still runs
            // with a fixed seed.
            return servidor == null ? 0L : servidor.m_129910_().m_246337_().m_245499_();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /**
     * Gira a promessa se a semana mudou, ou se ainda não há capricho vigente e há caprichos honrados.
     * O sorteio usa como guarda o capricho da semana anterior.
     *
     * @return {@code true} se o capricho vigente mudou ou a semana virou neste giro.
     */
    boolean girar(long agora, List<Capricho> honrados, long semente) {
        long indice = SemanaCajado.indice(agora);
        // Nothing happens in the same week unless no caprice is set and there is now something to
        // draw.
        if (indice == this.indice && (!atual.isEmpty() || honrados.isEmpty())) return false;
        // This local holds the newly drawn id. It stays empty when nothing is honored, which
        // clears the current caprice on a week change.
        String anterior = "";
        Capricho novo = null;
        if (!honrados.isEmpty()) {
            // Within the same week the guard stays last week's caprice. On a week change the
            // current one is the guard, because it is about to become anterior.
            Capricho guarda = indice == this.indice
                    ? Capricho.porId(this.anterior)
                    : Capricho.porId(atual);
            novo = SemanaCajado.capricho(indice, honrados, semente, guarda);
            // se o sorteio cair no capricho da guarda e a lista tiver como, usa o seguinte.
            if (novo != null && novo == guarda && honrados.size() > 1) {
                // Steps to the next entry, wrapping around. With 3 entries and the guard at index
                // 2, this picks index 0. A one-entry list may repeat.
                novo = honrados.get((honrados.indexOf(novo) + 1) % honrados.size());
            }
            anterior = novo == null ? "" : novo.id();
        }
        // Computed before the fields are overwritten below.
        boolean mudou = !anterior.equals(atual) || indice != this.indice;
        // The shift happens only on a week change, so a redraw inside the same week keeps the
        // original guard.
        if (indice != this.indice) {
            this.anterior = atual;
            this.indice = indice;
        }
        atual = anterior;
        m_77762_();
        return mudou;
    }

    Capricho atual() {
        return Capricho.porId(atual);
    }

    /**
     * Troca o capricho vigente na mão, sem sorteio. Se a semana virou, o vigente passa a ser o
     * anterior.
     */
    void forcar(long agora, Capricho novo) {
        long indice = SemanaCajado.indice(agora);
        if (indice != this.indice) {
            this.anterior = atual;
            this.indice = indice;
        }
        // novo must not be null.
        atual = novo.id();
        m_77762_();
    }

    /**
     * O capricho honrado vigente nesta semana — o ponto único que o resto do cajado consulta.
     * Gira a promessa se preciso e, quando ela muda para um capricho, avisa o servidor.
     */
    static Capricho daSemana(MinecraftServer servidor) {
        if (!CajadoConfig.ligado()) return null;
        CajadoConfig cfg = CajadoConfig.servidor();
        // With caprichoAtivo off, returns null without opening or touching the saved record.
        CaprichoSemana semana = cfg.caprichoAtivo ? de(servidor) : null;
        if (semana == null) return null;
        long agora = CajadoServico.agora();
        if (semana.girar(agora, CajadoRegras.honrados(cfg.caprichos), semente(servidor))
                && semana.atual() != null) {
            avisar(servidor, semana.atual(), agora);
        }
        return semana.atual();
    }

    /**
     * Anuncia o novo capricho: emite o aviso em {@link com.dragonminez.champions.avisos.Avisos} e manda a
     * mensagem e a {@link CajadoTela} a cada jogador com acesso ao cajado.
     */
    static void avisar(MinecraftServer servidor, Capricho vigente, long agora) {
        Avisos.emitir("cajado.capricho.mudou", "", "",
                "id", vigente.id(), "semana", SemanaCajado.id(agora));
        MutableComponent aviso = Component.m_237110_("cajado.capricho.mudou",
                new Object[]{Component.m_237115_("cajado.capricho." + vigente.id() + ".nome")});
        for (ServerPlayer player : servidor.m_6846_().m_11314_()) {
            if (CajadoServico.temAcesso(player)) {
                player.m_213846_(aviso);
                CajadoTela.enviar(player);
            }
        }
    }
}

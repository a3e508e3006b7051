/*
 * Defines every message of the live event channel as a record with a paired escrever/ler codec
 * that writes its fields to a FriendlyByteBuf and reads them back by hand. Server-to-client
 * records carry the schedule, clock replies, session start, slot assignments, session snapshots,
 * arrival data, camera path chunks and the end signal. Client-to-server records carry pings, phase
 * confirmations, button input and hits. Each ler must read exactly what escrever wrote, with the
 * same order, widths and length limits, because nothing on the wire marks field boundaries. List
 * counts are capped on both sides, and some records get arrival stamps filled locally at decode
 * time instead of sent.
 */
package com.dragonminez.champions.eventoaovivo.rede;

import com.dragonminez.champions.eventoaovivo.servidor.EvRelogioServidor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/** Pacotes do Evento ao Vivo, com codecs escritos à mão. */
public final class EvPacotes {

    /** Teto de listas — defesa contra pacote forjado/corrompido alocar à vontade. */
    static final int MAX_LISTA = 512;

    private EvPacotes() {}

    // lê texto com limite de 256 caracteres
    static String texto(FriendlyByteBuf b) {
        return b.m_130136_(256);
    }

    // ---------- S2C: agenda ----------

    public record EvAgendaS2C(int roteiro, byte estado, long t0, long duracaoMs, long avisoMs,
                              String fuso, int pressagios,
                              boolean aberto, long abertoAte, boolean ocultarChat, boolean fantasmas) {

        /**
         * Values for estado, sent as a raw byte, so both sides must agree on these numbers; for
         * example, 3 on the wire is AO_VIVO.
         */
        public static final byte IDLE = 0;
        public static final byte AGENDADO = 1;
        public static final byte CONTAGEM = 2;
        public static final byte AO_VIVO = 3;
        public static final byte ABERTO = 4;
        public static final byte FECHADO = 5;

        /**
         * The wire layout is exactly this sequence: int, byte, three longs, the zone string capped
         * at 64, int, boolean, long, two booleans.
         */
        public void escrever(FriendlyByteBuf b) {
            b.writeInt(this.roteiro);
            b.writeByte(this.estado);
            b.writeLong(this.t0);
            b.writeLong(this.duracaoMs);
            b.writeLong(this.avisoMs);
            b.m_130072_(this.fuso, 64);
            b.writeInt(this.pressagios);
            b.writeBoolean(this.aberto);
            b.writeLong(this.abertoAte);
            b.writeBoolean(this.ocultarChat);
            b.writeBoolean(this.fantasmas);
        }

        /**
         * Java evaluates arguments left to right, so these inline reads consume the buffer in
         * constructor-parameter order, which has to match escrever; the zone string uses the same
         * 64 limit as the writer.
         */
        public static EvAgendaS2C ler(FriendlyByteBuf b) {
            return new EvAgendaS2C(b.readInt(), b.readByte(), b.readLong(), b.readLong(), b.readLong(),
                    b.m_130136_(64), b.readInt(), b.readBoolean(), b.readLong(),
                    b.readBoolean(), b.readBoolean());
        }
    }

    // ---------- S2C: resposta de sync de clock ----------

    public record EvRelogioS2C(int seq, long ecoClienteNs, long servidorMs,
                               /* não vão ao fio: carimbados pelo receptor na leitura */
                               long chegadaNs, long chegadaMs) {
        /** Construtor de envio (sem carimbo). */
        public EvRelogioS2C(int seq, long ecoClienteNs, long servidorMs) {
            // Outgoing instances leave both arrival stamps at 0; the stamps only carry values on
            // instances built by ler.
            this(seq, ecoClienteNs, servidorMs, 0L, 0L);
        }

        /**
         * Only these three fields go on the wire; chegadaNs and chegadaMs are never written.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130130_(this.seq);
            b.writeLong(this.ecoClienteNs);
            b.writeLong(this.servidorMs);
        }

        /** Carimba a chegada com os relógios locais no momento da leitura. */
        public static EvRelogioS2C ler(FriendlyByteBuf b) {
            final int s = b.m_130242_();
            final long e = b.readLong();
            final long m = b.readLong();
            // The stamps are taken while decoding, before any main-thread queueing by the handler.
            // chegadaNs comes from System.nanoTime, which has no fixed origin and only makes sense
            // as a difference with another nanoTime reading in the same JVM; chegadaMs is
            // wall-clock milliseconds.
            return new EvRelogioS2C(s, e, m, System.nanoTime(), System.currentTimeMillis());
        }
    }

    // ---------- S2C: início de sessão ----------

    public record EvSessaoS2C(UUID sessao, byte modo, long t0, int tEntradaMs,
                              int vaga, byte papel, int semente, byte grupo, byte nivel) {

        /**
         * Values for modo; papel uses the separate PARTICIPANTE/ESPECTADOR pair below, and both
         * travel as raw bytes.
         */
        public static final byte AO_VIVO = 0;
        public static final byte TESTE = 1;
        public static final byte ALCANCE = 2;
        public static final byte PORTAL_ENTRA = 3;
        public static final byte PORTAL_SAI = 4;

        public static final byte PARTICIPANTE = 0;
        public static final byte ESPECTADOR = 1;

        /**
         * vaga is written with m_130130_ and read with m_130242_, unlike the fixed-width ints
         * around it, so changing either call without the other shifts every later field.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.writeByte(this.modo);
            b.writeLong(this.t0);
            b.writeInt(this.tEntradaMs);
            b.m_130130_(this.vaga);
            b.writeByte(this.papel);
            b.writeInt(this.semente);
            b.writeByte(this.grupo);
            b.writeByte(this.nivel);
        }

        public static EvSessaoS2C ler(FriendlyByteBuf b) {
            return new EvSessaoS2C(b.m_130259_(), b.readByte(), b.readLong(), b.readInt(),
                    b.m_130242_(), b.readByte(), b.readInt(), b.readByte(), b.readByte());
        }
    }

    // ---------- S2C: vagas das entidades ----------

    /** Vagas e grupos das entidades. */
    public record EvVagasS2C(UUID sessao, boolean completa, int[] entidades, int[] vagas, byte[] grupos) {

        /**
         * entidades sets the count, and vagas and grupos are indexed alongside it, so both must be
         * at least as long as entidades or the loop throws. Entries past MAX_LISTA are dropped
         * without a marker: with 600 entities, only the first 512 are sent and the count says 512.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.writeBoolean(this.completa);
            final int n = Math.min(MAX_LISTA, this.entidades.length);
            b.m_130130_(n);
            for (int i = 0; i < n; i++) {
                b.m_130130_(this.entidades[i]);
                b.m_130130_(this.vagas[i] + 1); // -1 → 0 na varint
                b.writeByte(this.grupos[i]);
            }
        }

        public static EvVagasS2C ler(FriendlyByteBuf b) {
            final UUID sessao = b.m_130259_();
            final boolean completa = b.readBoolean();
            // The count is capped before allocating, so a corrupt count of a million still
            // allocates at most 512 slots per array.
            final int n = Math.min(MAX_LISTA, b.m_130242_());
            final int[] entidades = new int[n];
            final int[] vagas = new int[n];
            final byte[] grupos = new byte[n];
            for (int i = 0; i < n; i++) {
                entidades[i] = b.m_130242_();
                // This undoes the writer's +1 shift: a sent 0 becomes -1 again, and a sent 4
                // becomes slot 3.
                vagas[i] = b.m_130242_() - 1;
                grupos[i] = b.readByte();
            }
            return new EvVagasS2C(sessao, completa, entidades, vagas, grupos);
        }
    }

    // ---------- S2C: estado da sessão ----------

    /** Um estouro do pool de almas. */
    public record Estouro(byte onda, short id, short geracao, int tMs, int quem) {}

    /**
     * The snapshot has three parts in a fixed order: shared counters, then the estouros and
     * atingidos lists, then the tail from minhasAlmas to perfeito. escrever and ler must keep this
     * order.
     */
    public record EvEstadoS2C(UUID sessao, int seq, int tMs, boolean completo,
                              short presentes, short ativos, int almas, int meta,
                              short vidaGrande, short ritmo, short firmes, short aneis,
                              short votoDoces, short votoOssos, short intactos, short energia,
                              byte nivel,
                              List<Estouro> estouros,
                              int[] atingidos,
                              short minhasAlmas, short meusPassos, boolean firme,
                              short meusAneis, byte meuGrupo, boolean intacto,
                              boolean perfeito) {

        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.m_130130_(this.seq);
            b.writeInt(this.tMs);
            b.writeBoolean(this.completo);
            b.writeShort(this.presentes);
            b.writeShort(this.ativos);
            b.m_130130_(this.almas);
            b.m_130130_(this.meta);
            b.writeShort(this.vidaGrande);
            b.writeShort(this.ritmo);
            b.writeShort(this.firmes);
            b.writeShort(this.aneis);
            b.writeShort(this.votoDoces);
            b.writeShort(this.votoOssos);
            b.writeShort(this.intactos);
            b.writeShort(this.energia);
            b.writeByte(this.nivel);

            // Each estouro costs a byte, two shorts, an int and a variable-length quem. The list
            // is cut at MAX_LISTA with no marker, so entries beyond it never reach the client.
            final int n = Math.min(MAX_LISTA, this.estouros.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) {
                final Estouro e = this.estouros.get(i);
                b.writeByte(e.onda());
                b.writeShort(e.id());
                b.writeShort(e.geracao());
                b.writeInt(e.tMs());
                b.m_130130_(e.quem());
            }
            // atingidos has its own tighter cap of 32, applied the same way in ler; a 40-entry
            // array sends only its first 32 ids.
            final int m = Math.min(32, this.atingidos.length);
            b.m_130130_(m);
            for (int i = 0; i < m; i++) {
                b.m_130130_(this.atingidos[i]);
            }

            b.writeShort(this.minhasAlmas);
            b.writeShort(this.meusPassos);
            b.writeBoolean(this.firme);
            b.writeShort(this.meusAneis);
            b.writeByte(this.meuGrupo);
            b.writeBoolean(this.intacto);
            b.writeBoolean(this.perfeito);
        }

        public static EvEstadoS2C ler(FriendlyByteBuf b) {
            final UUID sessao = b.m_130259_();
            final int seq = b.m_130242_();
            final int tMs = b.readInt();
            final boolean completo = b.readBoolean();
            final short presentes = b.readShort();
            final short ativos = b.readShort();
            final int almas = b.m_130242_();
            final int meta = b.m_130242_();
            final short vidaGrande = b.readShort();
            final short ritmo = b.readShort();
            final short firmes = b.readShort();
            final short aneis = b.readShort();
            final short votoDoces = b.readShort();
            final short votoOssos = b.readShort();
            final short intactos = b.readShort();
            final short energia = b.readShort();
            final byte nivel = b.readByte();
            // Capping the count before sizing the ArrayList keeps a forged count from reserving
            // more than MAX_LISTA slots.
            final int n = Math.min(MAX_LISTA, b.m_130242_());
            final List<Estouro> estouros = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                estouros.add(new Estouro(b.readByte(), b.readShort(), b.readShort(), b.readInt(), b.m_130242_()));
            }
            final int m = Math.min(32, b.m_130242_());
            final int[] atingidos = new int[m];
            for (int i = 0; i < m; i++) {
                atingidos[i] = b.m_130242_();
            }
            // The tail from minhasAlmas onward is read inline after both lists. Left-to-right
            // argument evaluation makes it consume bytes in the order escrever wrote them.
            return new EvEstadoS2C(sessao, seq, tMs, completo, presentes, ativos, almas, meta,
                    vidaGrande, ritmo, firmes, aneis, votoDoces, votoOssos, intactos, energia,
                    nivel, estouros, atingidos,
                    b.readShort(), b.readShort(), b.readBoolean(), b.readShort(), b.readByte(),
                    b.readBoolean(), b.readBoolean());
        }
    }

    // ---------- S2C: chegada ----------

    public record EvChegadaS2C(UUID sessao, String dimensao,
                               double dx, double dy, double dz, float dyaw,
                               double px, double py, double pz, float pyaw,
                               short onda, float raio, int hashCaminho, boolean praca) {

        /**
         * The layout is: UUID, dimension string capped at 128 on both sides, the dx..dyaw point,
         * the px..pyaw point, then onda short, raio float, hashCaminho int and praca boolean.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.m_130072_(this.dimensao, 128);
            b.writeDouble(this.dx);
            b.writeDouble(this.dy);
            b.writeDouble(this.dz);
            b.writeFloat(this.dyaw);
            b.writeDouble(this.px);
            b.writeDouble(this.py);
            b.writeDouble(this.pz);
            b.writeFloat(this.pyaw);
            b.writeShort(this.onda);
            b.writeFloat(this.raio);
            b.writeInt(this.hashCaminho);
            b.writeBoolean(this.praca);
        }

        public static EvChegadaS2C ler(FriendlyByteBuf b) {
            return new EvChegadaS2C(b.m_130259_(), b.m_130136_(128),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                    b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(),
                    b.readShort(), b.readFloat(), b.readInt(), b.readBoolean());
        }
    }

    // ---------- S2C: fio da câmera ----------

    /** Um ponto do fio da câmera. */
    public record ChaveFio(double t, double x, double y, double z,
                           float yaw, float pitch, float fov, float rolagem,
                           boolean manual, byte batida) {}

    /** Pedaço do fio da câmera, enviado em partes. */
    public record EvCaminhoS2C(int hash, byte origem, byte parte, byte partes,
                               List<ChaveFio> chaves) {

        /**
         * Values for origem, sent as a raw byte next to the hash.
         */
        public static final byte GRAVADA = 0;
        public static final byte GENERICA = 1;
        // Teto de chaves por parte.
        public static final int POR_PARTE = 64;

        /**
         * Keys beyond POR_PARTE are cut without notice, so callers have to split the path and set
         * parte/partes themselves. Each key costs four doubles, four floats, a boolean and a byte,
         * which is 50 bytes, so a full part holds 3200 bytes of keys after the 7-byte header and
         * the count.
         */
        public void escrever(FriendlyByteBuf b) {
            b.writeInt(this.hash);
            b.writeByte(this.origem);
            b.writeByte(this.parte);
            b.writeByte(this.partes);
            final int n = Math.min(POR_PARTE, this.chaves.size());
            b.m_130130_(n);
            for (int i = 0; i < n; i++) {
                final ChaveFio c = this.chaves.get(i);
                b.writeDouble(c.t());
                b.writeDouble(c.x());
                b.writeDouble(c.y());
                b.writeDouble(c.z());
                b.writeFloat(c.yaw());
                b.writeFloat(c.pitch());
                b.writeFloat(c.fov());
                b.writeFloat(c.rolagem());
                b.writeBoolean(c.manual());
                b.writeByte(c.batida());
            }
        }

        public static EvCaminhoS2C ler(FriendlyByteBuf b) {
            final int hash = b.readInt();
            final byte origem = b.readByte();
            final byte parte = b.readByte();
            final byte partes = b.readByte();
            // The reader uses the same 64 cap as the writer, so a forged count cannot make it
            // allocate more than one part's worth of keys.
            final int n = Math.min(POR_PARTE, b.m_130242_());
            final List<ChaveFio> chaves = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                chaves.add(new ChaveFio(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readBoolean(), b.readByte()));
            }
            return new EvCaminhoS2C(hash, origem, parte, partes, chaves);
        }
    }

    // ---------- S2C: fim/cancelamento ----------

    public record EvFimS2C(UUID sessao, byte motivo, boolean liberar) {

        /**
         * Values for motivo, sent as a raw byte; liberar travels as a separate flag.
         */
        public static final byte FIM = 0;
        public static final byte CANCELADO = 1;
        public static final byte TESTE_FIM = 2;

        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.writeByte(this.motivo);
            b.writeBoolean(this.liberar);
        }

        public static EvFimS2C ler(FriendlyByteBuf b) {
            return new EvFimS2C(b.m_130259_(), b.readByte(), b.readBoolean());
        }
    }

    // ---------- C2S: sync de clock ----------

    public record EvPingC2S(int seq, long clienteNs) {

        /**
         * The encoding matches the first two fields of EvRelogioS2C: seq through m_130130_, then a
         * fixed long.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130130_(this.seq);
            b.writeLong(this.clienteNs);
        }

        public static EvPingC2S ler(FriendlyByteBuf b) {
            return new EvPingC2S(b.m_130242_(), b.readLong());
        }
    }

    // ---------- C2S: fases concluídas (confirmação) ----------

    public record EvProntoC2S(UUID sessao, byte etapa, int tMs) {

        /**
         * Values for etapa, 0 to 3, sent as a raw byte with the sender's tMs.
         */
        public static final byte MUNDO_DESENHADO = 0;
        public static final byte PALCO_SOLTOU = 1;
        public static final byte CHEGADA_DESENHADA = 2;
        public static final byte CHEGADA_REVELADA = 3;

        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.writeByte(this.etapa);
            b.writeInt(this.tMs);
        }

        public static EvProntoC2S ler(FriendlyByteBuf b) {
            return new EvProntoC2S(b.m_130259_(), b.readByte(), b.readInt());
        }
    }

    // ---------- C2S: entrada (botões) ----------

    /** Estado dos botões como bitmask. */
    public record EvEntradaC2S(UUID sessao, int seq, int tMs, byte botoes,
                               /* não vai ao fio: carimbado pelo servidor na leitura */
                               long chegadaMs) {

        /**
         * Button flags for botoes. Each is a distinct bit, so combined presses are ORed: ATAQUE |
         * DASH gives 4 + 8 = 12. TURBO at 16 is the highest flag, so all five fit in the byte
         * without touching its sign bit.
         */
        public static final int KI = 1;
        public static final int DEFESA = 1 << 1;
        public static final int ATAQUE = 1 << 2;
        public static final int DASH = 1 << 3;
        public static final int TURBO = 1 << 4;

        /** Construtor de envio (sem carimbo — chegadaMs=0). */
        public EvEntradaC2S(UUID sessao, int seq, int tMs, byte botoes) {
            // chegadaMs is not written by escrever, so the 0 set here never leaves the sender.
            this(sessao, seq, tMs, botoes, 0L);
        }

        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.m_130130_(this.seq);
            b.writeInt(this.tMs);
            b.writeByte(this.botoes);
        }

        /** Carimba chegadaMs com o relógio do servidor na leitura. */
        public static EvEntradaC2S ler(FriendlyByteBuf b) {
            // The stamp is taken during decode, recording receipt before the main-thread handler
            // runs. It is 0 when carimbo cannot reach the server clock, the same value the sending
            // constructor uses.
            return new EvEntradaC2S(b.m_130259_(), b.m_130242_(), b.readInt(), b.readByte(), carimbo());
        }
    }

    /** Hora do servidor para carimbar a chegada; 0 se o relógio não estiver disponível. */
    static long carimbo() {
        // Any RuntimeException or LinkageError from the clock call, including a failure to load or
        // initialize EvRelogioServidor, becomes 0, so decoding never fails because of the clock. A
        // receiver cannot tell that 0 apart from an unstamped message.
        try {
            return EvRelogioServidor.agoraMs();
        } catch (RuntimeException | LinkageError e) {
            return 0L;
        }
    }

    // ---------- C2S: acerto ----------

    /** Um acerto do jogador em sessão, julgado no servidor. */
    public record EvAcertoC2S(UUID sessao, int seq, int tMs, byte tipo, int alvo,
                              short geracao, long chegadaMs) {

        /**
         * Values for tipo, 0 to 3, sent as a raw byte.
         */
        public static final byte ALMA = 0;
        public static final byte ALMA_GRANDE = 1;
        public static final byte ANEL = 2;
        public static final byte LANTERNA = 3;

        /** Construtor de envio (sem carimbo — chegadaMs=0). */
        public EvAcertoC2S(UUID sessao, int seq, int tMs, byte tipo, int alvo, short geracao) {
            this(sessao, seq, tMs, tipo, alvo, geracao, 0L);
        }

        /**
         * The layout is: UUID, seq through m_130130_, tMs int, tipo byte, alvo through m_130130_,
         * geracao short. chegadaMs stays local and is filled by ler.
         */
        public void escrever(FriendlyByteBuf b) {
            b.m_130077_(this.sessao);
            b.m_130130_(this.seq);
            b.writeInt(this.tMs);
            b.writeByte(this.tipo);
            b.m_130130_(this.alvo);
            b.writeShort(this.geracao);
        }

        /** Carimba chegadaMs com o relógio do servidor na leitura. */
        public static EvAcertoC2S ler(FriendlyByteBuf b) {
            return new EvAcertoC2S(b.m_130259_(), b.m_130242_(), b.readInt(), b.readByte(),
                    b.m_130242_(), b.readShort(), carimbo());
        }
    }
}

/*
 * Packs a flight-dash request into one flag byte and unpacks it, holding the vertical key, a
 * predicted bit, a side and a flight mark. It turns key and axis input into a side and a unit
 * direction, and scales and caps combat dash force. It decides whether a request is accepted, or
 * denied with a reason code, and whether the caller should reply. Rota makes sure a predicted
 * request that never got a reply is denied once. ApertoLivre holds one pending press across ticks
 * until a dash starts, the physics window lapses, or a timeout fires.
 */
package com.dragonminez.champions.voo;

import com.dragonminez.champions.voo.client.VooFisica;
import com.dragonminez.champions.voo.client.VooFisica.V;

public final class VooDash {

    private VooDash() {}

    public static final int VERT_NENHUM = 0, VERT_ESPACO = 1, VERT_SHIFT = 2;
    public static final int BIT_PREVISTO = 0b100;
    public static final int BIT_VOO = 0b1000000;
    public static final int FRENTE = 0, TRAS = 1, ESQUERDA = 2, DIREITA = 3, CIMA = 4, BAIXO = 5;

    public static final double COMBATE_K = 1.35;

    public static final byte MOTIVO_SEM_KI = 1;
    public static final byte MOTIVO_RECARGA = 5;
    public static final byte MOTIVO_OUTRA_ROTA = 7;
    public static final byte MOTIVO_CANCELADO = 8;
    public static final byte MOTIVO_FOME = 9;

    public static final byte MOTIVO_CENA = 3;

    public static final byte MOTIVO_DESLIGADO = 4;

    public static final byte NEGADO = 0, ACEITO = 1;

    public static final byte MODO_BUSCA = 0, MODO_COMBATE = 1;

    // Bits 0-1: vertical, bit 2: previsto, bits 3-5: lado, bit 6: marca de voo.
    public static int codificar(int vertical, boolean previsto, int lado) {
        // An out-of-range vertical falls back to VERT_NENHUM; 3, for example, would otherwise set
        // both low bits.
        int v = (vertical >= 0 && vertical <= 2) ? vertical : 0;
        int l = ladoValido(lado) ? lado : 0;
        // Example: codificar(VERT_SHIFT, true, DIREITA) gives 2 | 4 | 24 | 64 = 94. BIT_VOO is set
        // on every result, so doVoo is true for any value built here.
        return (v | (previsto ? BIT_PREVISTO : 0) | (l << 3) | BIT_VOO) & 0xFF;
    }

    public static boolean doVoo(int voo) {
        return (voo & BIT_VOO) != 0;
    }

    public static int vertical(int voo) {
        int v = voo & 0b011;
        // The pattern 0b11 is not a valid vertical code and reads as none.
        return v == 0b11 ? 0 : v;
    }

    public static boolean previsto(int voo) {
        return (voo & BIT_PREVISTO) != 0;
    }

    public static int lado(int voo) {
        // Three bits can hold 0 to 7, but 6 and 7 are not sides and decode as FRENTE.
        int l = (voo >> 3) & 0b111;
        return ladoValido(l) ? l : FRENTE;
    }

    public static boolean ladoValido(int lado) {
        return lado >= FRENTE && lado <= BAIXO;
    }

    public static int vertical(boolean espaco, boolean shift) {
        // Pressing both keys or neither gives none; only a single key picks its direction.
        return espaco == shift ? VERT_NENHUM : espaco ? VERT_ESPACO : VERT_SHIFT;
    }

    public static int lado(boolean s, int ladoK, int vert) {
        // Priority is back, then sideways, then vertical; back plus right yields TRAS.
        if (s) return TRAS;
        if (ladoK != 0) return ladoK > 0 ? DIREITA : ESQUERDA;
        if (vert != 0) return vert > 0 ? CIMA : BAIXO;
        return FRENTE;
    }

    public static int ladoK(float x) {
        // A dead zone of ±0.5 applies, so an axis value of 0.3 gives 0.
        return x > 0.5f ? 1 : x < -0.5f ? -1 : 0;
    }

    public static int vert(int voo) {
        int v = vertical(voo);
        return v == VERT_ESPACO ? 1 : v == VERT_SHIFT ? -1 : 0;
    }

    public static VooFisica.DashDir direcaoDoPacote(float x, int voo, double[] olhar) {
        int vert = vert(voo);
        // Only the back side is taken from the encoded byte; the strafe comes from the live axis
        // value x.
        boolean s = lado(voo) == TRAS;
        int k = ladoK(x);
        return VooFisica.dashDirecao(s, k < 0, k > 0, vert > 0, vert < 0, olhar);
    }

    public record Direcao(double[] dir, int lado) {}

    /**
     * A pure forward or pure vertical input uses that axis alone. Any back or sideways input sums
     * -frente, direita times ladoK and 0.8 times vert upward. Example: ladoK 1, vert 1, s false
     * gives direita + (0, 0.8, 0), normalized, with side DIREITA.
     */
    public static Direcao direcaoCombate(boolean s, int ladoK, int vert,
                                         double[] frente, double[] direita) {
        double[] d = {0, 0, 0};
        int lado = lado(s, ladoK, vert);
        if (ladoK == 0 && !s) {
            if (vert != 0) {
                d = new double[]{0, vert, 0};
            } else {
                d = frente.clone();
            }
        } else {
            if (s) d = V.sub(d, frente);
            if (ladoK != 0) {
                d = V.add(d, V.mul(direita, ladoK));
            }
            if (vert != 0) {
                d = V.add(d, new double[]{0, 0.8 * vert, 0});
            }
        }
        // A near-zero sum cannot be normalized, so forward is used and the side is reported as
        // FRENTE.
        if (V.len(d) < 0.001) {
            d = frente.clone();
            lado = FRENTE;
        }
        return new Direcao(V.norm(d), lado);
    }

    public static double forcaCombate(double speedScale, int flyLevel) {
        return forcaCombate(speedScale, flyLevel, COMBATE_K);
    }

    public static double forcaCombate(double speedScale, int flyLevel, double k) {
        // A non-finite or non-positive k falls back to COMBATE_K.
        double f = Double.isFinite(k) && k > 0.0 ? k : COMBATE_K;
        // Example: speedScale 1 and flyLevel 5 give 1.35 * 1 * 2.0 = 2.7; any result is capped at
        // 6.0.
        return Math.min(6.0, f * speedScale * (1.0 + 0.2 * flyLevel));
    }

    /**
     * Raises the burst's component along dir up to forca without stacking. With 2.0 already along
     * dir and forca 1.35, nothing changes; with 0.5, it adds 0.85. The arithmetic assumes dir has
     * unit length, as direcaoCombate returns.
     */
    public static double[] semEmpilhar(double[] burst, double[] dir, double forca) {
        double ja = V.dot(burst, dir);
        double nova = Math.max(ja, forca);
        return V.add(burst, V.mul(dir, nova - ja));
    }

    public static double[] cortarAoLongo(double[] burst, double[] dir) {
        double ja = V.dot(burst, dir);
        // Only a positive projection along dir is removed, and motion against dir is kept. The
        // unchanged case returns a clone.
        return ja > 0.0 ? V.sub(burst, V.mul(dir, ja)) : burst.clone();
    }

    /**
     * True for the other-route, scene, disabled and cancelled reasons; ki, food and cooldown
     * denials return false.
     */
    public static boolean devolveRecarga(int motivo) {
        return motivo == MOTIVO_OUTRA_ROTA
                || motivo == MOTIVO_CENA
                || motivo == MOTIVO_DESLIGADO
                || motivo == MOTIVO_CANCELADO;
    }

    public static int custoKi(double baselineFormDrain) {
        return custoKi(baselineFormDrain, VooDashConfig.KI_PADRAO);
    }

    public static int custoKi(double baselineFormDrain, double pct) {
        double k = Double.isFinite(pct) ? Math.max(0.0, pct) : VooDashConfig.KI_PADRAO;
        // Rounds up: a drain of 10 at 0.25 gives 2.5, then 3. A negative pct clamps to 0, and NaN
        // or infinity uses KI_PADRAO.
        return (int) Math.ceil(baselineFormDrain * k);
    }

    public static int nivelDasFlags(int flags) {
        // With bit 0 clear the level is 0 whatever else is set; bit 7 outranks bit 1.
        if ((flags & 0x1) == 0) return 0;
        if ((flags & 0x80) != 0) return 3;
        if ((flags & 0x2) != 0) return 2;
        return 1;
    }

    public static boolean rotaDoVoo(boolean voando, int voo) {
        return voando || doVoo(voo);
    }

    public record Decisao(boolean aceito, boolean responder, byte resultado, byte motivo) {
        static final Decisao ACEITO_PREVISTO = new Decisao(true, false, ACEITO, (byte) 0);
        static final Decisao ACEITO_NATIVO = new Decisao(true, true, ACEITO, (byte) 0);
        /**
         * A non-predicted denial carries reason 0 and no reply.
         */
        static final Decisao CALADO = new Decisao(false, false, NEGADO, (byte) 0);

        static Decisao negado(boolean previsto, byte motivo) {
            return previsto ? new Decisao(false, true, NEGADO, motivo) : CALADO;
        }
    }

    public static Decisao decidir(boolean previsto, boolean emRecarga, boolean cancelado, boolean kiOk, boolean comidaOk) {
        // This short form treats the dash as switched on and not in a scene.
        return decidir(previsto, false, false, emRecarga, cancelado, kiOk, comidaOk);
    }

    public static Decisao decidir(boolean previsto, boolean desligado, boolean emCena,
                                  boolean emRecarga, boolean cancelado, boolean kiOk, boolean comidaOk) {
        // Checks run in a fixed order, so the first failing one names the reason. Disabled and out
        // of ki reports MOTIVO_DESLIGADO.
        if (desligado) return Decisao.negado(previsto, MOTIVO_DESLIGADO);
        if (emCena) return Decisao.negado(previsto, MOTIVO_CENA);
        if (emRecarga) return Decisao.negado(previsto, MOTIVO_RECARGA);

        if (cancelado) return Decisao.negado(previsto, MOTIVO_CANCELADO);
        if (!kiOk) return Decisao.negado(previsto, MOTIVO_SEM_KI);
        if (!comidaOk) return Decisao.negado(previsto, MOTIVO_FOME);
        // An accepted predicted request needs no reply; an accepted native one does.
        return previsto ? Decisao.ACEITO_PREVISTO : Decisao.ACEITO_NATIVO;
    }

    public static final class Rota {
        public final int voo;
        private boolean respondido;

        public Rota(int voo) {
            // Masked to the low 8 bits, the same width codificar produces.
            this.voo = voo & 0xFF;
        }

        public boolean previsto() {
            return VooDash.previsto(voo);
        }

        public void respondeu() {
            respondido = true;
        }

        public boolean respondido() {
            return respondido;
        }

        public boolean precisaNegar() {
            // Returns true at most once and marks the route answered. A predicted route is denied
            // only if no reply went out, and a non-predicted one never is.
            if (previsto() && !respondido) {
                respondido = true;
                return true;
            }
            return false;
        }
    }

    public enum QuemManda {
        VOO_BUSCA, VOO_COMBATE, NATIVO
    }

    public static QuemManda quemManda(boolean buscaVoando, boolean combateVoando, boolean livre) {
        // When not free, control stays native whatever is flying; search outranks combat.
        if (!livre) return QuemManda.NATIVO;
        if (buscaVoando) return QuemManda.VOO_BUSCA;
        if (combateVoando) return QuemManda.VOO_COMBATE;
        return QuemManda.NATIVO;
    }

    public static boolean livre(boolean janelaChampions, boolean atordoado, boolean tecnicaPrende,
                                int hurtTime, boolean evasaoPerfeita) {
        // A positive hurtTime blocks only together with evasaoPerfeita; at hurtTime 0 or below,
        // evasion is ignored.
        return !janelaChampions && !atordoado && !tecnicaPrende && (hurtTime <= 0 || !evasaoPerfeita);
    }

    public static boolean janelaChampions(boolean janela, boolean perseguicao, boolean recuperacao,
                                          boolean defensorDoFollowup, boolean avisoZanzoken) {
        return janela || perseguicao || recuperacao || defensorDoFollowup || avisoZanzoken;
    }

    public static boolean podeComecar(boolean ligado, boolean cena) {
        return ligado && !cena;
    }

    public static boolean pedeExtra(boolean largado, boolean emRecarga, boolean podeComecar,
                                    boolean livre, boolean ki) {
        return largado && emRecarga && podeComecar && livre && ki;
    }

    // The ack counts only within 20 ticks of the native dash.
    public static boolean ackValido(long agora, long nativoEm) {
        // A nativoEm at or below Long.MIN_VALUE / 2 is always rejected. So is an ack timed before
        // the dash.
        return nativoEm > Long.MIN_VALUE / 2 && agora - nativoEm >= 0 && agora - nativoEm <= 20L;
    }

    public static boolean vivoNaFisica(long relogio, long dashPedida) {
        // True for differences up to 4, so a request counts as live for five ticks including its
        // own.
        return relogio - dashPedida < 5L;
    }

    /**
     * Holds one press with its tick and x/z axes. vivo means pending, and pego means the physics
     * step picked it up.
     */
    public static final class ApertoLivre {
        private boolean vivo;
        private boolean pego;
        private long em;
        private float x, z;

        public void apertou(long agora, float x, float z) {
            vivo = true;
            // A new press replaces any pending one and clears its caught state.
            pego = false;
            em = agora;
            this.x = x;
            this.z = z;
        }

        public void pego() {
            if (vivo) pego = true;
        }

        public boolean depoisDoPasso(boolean comecou, boolean vivoNaFisica) {
            if (!vivo) return false;
            // A dash that started drops the press quietly. True is returned only when the press
            // was caught but physics no longer has it live.
            if (comecou) {
                vivo = false;
                return false;
            }
            if (pego && !vivoNaFisica) {
                vivo = false;
                return true;
            }
            return false;
        }

        public boolean fimDoTick(long agora, int vale, int buffer) {
            // Example: with vale 3 and buffer 2, an uncaught press expires 3 ticks after em and a
            // caught one after 5.
            if (vivo && agora - em >= (pego ? vale + buffer : vale)) {
                vivo = false;
                return true;
            }
            return false;
        }

        public boolean esperando() {
            return vivo;
        }

        public float x() {
            return x;
        }

        public float z() {
            return z;
        }

        public void limpar() {
            // Only the flags are cleared; em, x and z keep their last values.
            pego = false;
            vivo = false;
        }
    }
}

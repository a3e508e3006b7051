/*
 * Rules for a charge-then-burst combat state, with no game objects involved. Jogador holds one
 * player's state and is stepped once per tick by passo with an Entrada snapshot: it fills a charge
 * while the key is held, ki is full and the player is anchored, then runs ROMPANTE, ATIVA and
 * RECARGA. Each change appends Evento records to a list the caller owns. dano breaks a charge.
 * saiu, entrou, romperAgora and paraQuemChega handle leaving, joining, forced bursts and newly
 * arriving observers. Static helpers turn Config into attack cadence, clip speed, hitstun, posture
 * scaling and burst push.
 */
package com.dragonminez.champions.combat.furia;

import com.dragonminez.common.config.FuriaConfig;

import java.util.ArrayList;
import java.util.List;

public final class FuriaRegras {

    /**
     * Event codes carried in Evento.codigo.
     */
    public static final int CENA = 23;
    public static final int CARGA_INICIO = 1;
    public static final int PROGRESSO = 2;
    public static final int QUEBRA = 3;
    public static final int ROMPANTE = 4;
    public static final int ATIVA = 5;
    public static final int FIM = 6;
    public static final int RECARGA = 7;

    /**
     * Charge modes carried as the value of PROGRESSO events.
     */
    public static final int MODO_ENCHENDO = 1;
    public static final int MODO_PARADO = 0;
    public static final int MODO_DECAINDO = -1;

    /**
     * Reasons carried as the value of FIM events.
     */
    public static final int FIM_TEMPO = 0;
    public static final int FIM_MORTE = 1;
    public static final int FIM_DIMENSAO = 2;
    public static final int FIM_SAIU = 3;
    public static final int FIM_FUSAO = 4;
    public static final int FIM_DESLIGADA = 5;

    /**
     * Sentinel meaning no tick has been recorded.
     */
    public static final long NUNCA = Long.MIN_VALUE;
    /**
     * A quarter of NUNCA, so that agora - envioEm cannot overflow for realistic ticks, yet still
     * gives a gap large enough for the first progress packet to pass the interval check.
     */
    private static final long ENVIO_NUNCA = NUNCA / 4;

    /**
     * Subtracted from the target interval in cadencia so the sped-up delay lands just under a
     * whole tick. DT_MAX caps the ticks a single passo can credit.
     */
    public static final double FOLGA_ALVO = 0.01;
    public static final int DT_MAX = 20;

    public static final float TETO_CLIPE_NORMAL = 1.35F;

    private FuriaRegras() {}

    public enum Fase { LIVRE, ROMPANTE, ATIVA, RECARGA }

    public enum TipoDano {
        GOLPE,
        KI,
        AMBIENTE,
        PROPRIO;

        /**
         * Exact, case-sensitive match; null or unknown names count as GOLPE.
         */
        public static TipoDano de(String nome) {
            if (nome == null) return GOLPE;
            return switch (nome) {
                case "ki" -> KI;
                case "ambiente" -> AMBIENTE;
                case "proprio" -> PROPRIO;
                default -> GOLPE;
            };
        }
    }

    public record Config(
            boolean enabled,
            boolean npcEnabled,
            int fillTicks,
            double fullKiTolerance,
            double anchorMaxSpeed,
            int strikeLockTicks,
            int holdTicks,
            double decayPerSecond,
            int rearmLockoutTicks,
            boolean breakOnEnvironmentalDamage,
            int progressPacketTicks,
            int burstTicks,
            double burstRadius,
            double burstPush,
            double burstPushUp,
            int durationTicks,
            int cooldownTicks,
            double attackSpeedMultiplier,
            double clipSpeedCap,
            double hitstunMultiplier,
            int hitstunMaxBonusTicks,
            double postureMultiplier,
            double pvpPostureMultiplier) {

        /**
         * A null source falls back to a default FuriaConfig.
         */
        public static Config de(FuriaConfig c) {
            FuriaConfig f = c == null ? new FuriaConfig() : c;
            return new Config(
                    f.enabled(), f.npcEnabled(),
                    f.fillTicks(), f.fullKiTolerance(), f.anchorMaxSpeed(), f.strikeLockTicks(),
                    f.holdTicks(), f.decayPerSecond(), f.rearmLockoutTicks(),
                    f.breakOnEnvironmentalDamage(), f.progressPacketTicks(),
                    f.burstTicks(), f.burstRadius(), f.burstPush(), f.burstPushUp(),
                    f.durationTicks(), f.cooldownTicks(),
                    f.attackSpeedMultiplier(), f.clipSpeedCap(),
                    f.hitstunMultiplier(), f.hitstunMaxBonusTicks(),
                    f.postureMultiplier(), f.pvpPostureMultiplier());
        }

        /**
         * Copy with only the enabled flag replaced.
         */
        public Config comEnabled(boolean ligado) {
            return new Config(ligado, npcEnabled, fillTicks, fullKiTolerance, anchorMaxSpeed,
                    strikeLockTicks, holdTicks, decayPerSecond, rearmLockoutTicks,
                    breakOnEnvironmentalDamage, progressPacketTicks, burstTicks, burstRadius,
                    burstPush, burstPushUp, durationTicks, cooldownTicks,
                    attackSpeedMultiplier, clipSpeedCap,
                    hitstunMultiplier, hitstunMaxBonusTicks,
                    postureMultiplier, pvpPostureMultiplier);
        }
    }

    /**
     * Per-tick input snapshot filled by the caller; ultimoGolpe stays NUNCA until a strike is
     * recorded.
     */
    public static final class Entrada {
        public boolean carregandoC;
        public boolean cargaForma;
        public double ki, kiMax;
        public double sombraPct;
        public double drenoForma;
        public double velH;
        public boolean bloqueando, dash, ocupado;
        public long ultimoGolpe = NUNCA;
        public boolean passageiro;
        public boolean fundido;
    }

    /**
     * value and extra are truncated to int when built through Jogador.ev.
     */
    public record Evento(int codigo, boolean dono, int value, int extra, long agora) {
        public String nome() {
            return switch (codigo) {
                case CARGA_INICIO -> "CARGA_INICIO";
                case PROGRESSO -> "PROGRESSO";
                case QUEBRA -> "QUEBRA";
                case ROMPANTE -> "ROMPANTE";
                case ATIVA -> "ATIVA";
                case FIM -> "FIM";
                case RECARGA -> "RECARGA";
                default -> "?";
            };
        }
    }

    /**
     * Maps NaN and infinities to zero so later comparisons behave.
     */
    private static double fin(double v) {
        return Double.isFinite(v) ? v : 0.0;
    }

    /**
     * Shadow percent, clamped to 0–100, shrinks the usable maximum. The slack is the largest of 1,
     * drain + 1 and maxEf × fullKiTolerance. Example: kiMax 1000, sombra 20 gives maxEf 800;
     * tolerance 0.02 gives 16, drain 5 gives 6, so ki ≥ 784 counts as full.
     */
    public static boolean kiCheio(Entrada e, Config c) {
        double kiMax = fin(e.kiMax);
        double ki = fin(e.ki);

        double sombra = Math.max(0, Math.min(100, fin(e.sombraPct)));
        double maxEf = sombra > 0 ? kiMax * ((100.0 - sombra) / 100.0) : kiMax;
        if (!(maxEf > 0)) return false;

        double dreno = Math.max(0, fin(e.drenoForma));
        double folga = Math.max(1.0, Math.max(dreno + 1.0, maxEf * c.fullKiTolerance()));
        return ki >= maxEf - folga;
    }

    /**
     * The player must be slower than anchorMaxSpeed, not blocking, dashing or busy, and at least
     * strikeLockTicks past the last strike. The negated comparison also rejects a NaN speed limit.
     */
    public static boolean ancorado(Entrada e, long agora, Config c) {
        if (!(fin(e.velH) < c.anchorMaxSpeed())) return false;
        if (e.bloqueando || e.dash || e.ocupado) return false;
        return e.ultimoGolpe == NUNCA || (agora - e.ultimoGolpe) >= c.strikeLockTicks();
    }

    /**
     * Zero, negative, non-finite and self-inflicted damage never count; environmental damage
     * counts only when configured.
     */
    public static boolean contaDano(TipoDano tipo, double valor, Config c) {
        if (!Double.isFinite(valor) || valor <= 0.0) return false;
        if (tipo == TipoDano.PROPRIO) return false;
        if (tipo == TipoDano.AMBIENTE) return c.breakOnEnvironmentalDamage();
        return true;
    }

    /**
     * Returns the delay in ticks between attacks, 20 / attack speed. Speed is floored at 0.25, so
     * raw is at most 80. The delay is then held at or above intervalCap, at most 200 and at least
     * 2. Example: speed 1.6 gives 12.5.
     */
    public static float atrasoDe(double attackSpeed, float intervalCap) {
        double as = attackSpeed;
        if (!Double.isFinite(as) || as < 0.25) as = 0.25;

        float raw = (float) ((1.0 / as) * 20.0);
        float capped = Math.max(raw, intervalCap);

        float preso = capped < intervalCap ? intervalCap : Math.min(capped, 200.0F);
        return Math.max(2.0F, preso);
    }

    /**
     * Rounds the delay up to whole ticks within 2–200; a non-finite delay gives 200.
     */
    public static int ticksServidor(float atraso) {
        return Float.isFinite(atraso) ? Math.max(2, Math.min(200, (int) Math.ceil(atraso))) : 200;
    }

    /**
     * Example: a delay of 12.5 gives 3 + ceil(12.0) = 15.
     */
    public static int periodoCliente(float atraso) {
        return 3 + Math.max(1, (int) Math.ceil(atraso - 0.5));
    }

    public record Cadencia(
            float atraso,
            int ticks,
            int periodo,
            int alvo,
            double modificador,
            float atrasoFuria,
            int ticksFuria,
            int periodoFuria) {}

    /**
     * Worked example with speed 1.6, cap 2 and multiplier 1.5. atraso is 12.5 and ticks is 13.
     * alvo is round(8.33) = 8. modificador is (20 / 7.99) / 1.6 − 1 ≈ 0.564. The fury delay is
     * 7.99, which rounds up to 8 ticks; aiming at exactly 8.0 could round up to 9 through float
     * error.
     */
    public static Cadencia cadencia(double asSemFuria, float intervalCap, Config c) {
        double as = Double.isFinite(asSemFuria) && !(asSemFuria < 0.25) ? asSemFuria : 0.25;
        float atraso = atrasoDe(as, intervalCap);
        int ticks = ticksServidor(atraso);

        int piso = Math.max(2, (int) Math.ceil(intervalCap));
        long alvoBruto = Math.round(atraso / c.attackSpeedMultiplier());
        // Clamped between the tick floor and the normal ticks, so fury is never slower than
        // normal.
        int alvo = (int) Math.max(piso, Math.min(ticks, alvoBruto));

        double modificador = Math.max(0.0, (20.0 / (alvo - FOLGA_ALVO)) / as - 1.0);
        float atrasoFuria = atrasoDe(as * (1.0 + modificador), intervalCap);

        return new Cadencia(atraso, ticks, periodoCliente(atraso), alvo,
                modificador, atrasoFuria, ticksServidor(atrasoFuria), periodoCliente(atrasoFuria));
    }

    public static float tetoClipe(boolean emFuria, Config c) {
        return emFuria ? (float) c.clipSpeedCap() : TETO_CLIPE_NORMAL;
    }

    /**
     * 12 / delay, clamped to [0.55, cap]. Example: delay 8 gives 1.5, which is limited to 1.35
     * outside fury.
     */
    public static float velClipe(float atraso, boolean emFuria, Config c) {
        float speed = 12.0F / Math.max(atraso, 0.001F);
        return Math.max(0.55F, Math.min(tetoClipe(emFuria, c), speed));
    }

    /**
     * Example: speed 1.35 gives round(8.89) = 9; never below 8.
     */
    public static int clipeTicks(float vel) {
        return Math.max(8, Math.round(12.0F / Math.max(vel, 0.1F)));
    }

    public static int upswing(float vel, float upswingRate) {
        return Math.max(1, Math.round(clipeTicks(vel) * upswingRate * 0.4F));
    }

    /**
     * Cadence plus 2, capped at maxHitTicks, but never under 6, even if maxHitTicks is smaller.
     */
    public static int staggerBase(int cadenciaTicks, int maxHitTicks) {
        return Math.max(6, Math.min(maxHitTicks, cadenciaTicks + 2));
    }

    /**
     * Outside fury the base passes through unchanged. In fury it is scaled and capped at
     * maxHitTicks plus the bonus.
     */
    public static int hitstun(int base, boolean emFuria, int maxHitTicks, Config c) {
        if (!emFuria) return base;
        return (int) Math.min(maxHitTicks + c.hitstunMaxBonusTicks(),
                Math.round(base * c.hitstunMultiplier()));
    }

    /**
     * Only melee hits that are not strong, landed during fury, are scaled, with a separate factor
     * for PvP.
     */
    public static double fatorPostura(boolean emFuria, String tipo, boolean pvp, boolean forte, Config c) {
        if (!emFuria || forte || !"MELEE".equals(tipo)) return 1.0;
        return pvp ? c.pvpPostureMultiplier() : c.postureMultiplier();
    }

    /**
     * Returns null when the target is beyond burstRadius or the distance is NaN. Otherwise the
     * push points horizontally away from the owner, with a fixed upward part.
     */
    public static double[] empurrao(double donoX, double donoY, double donoZ, float donoYaw,
                                    double x, double y, double z, Config c) {
        double dx = x - donoX, dy = y - donoY, dz = z - donoZ;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(d <= c.burstRadius())) return null;
        double h = Math.sqrt(dx * dx + dz * dz), ux, uz;
        // A target almost straight above or below has no horizontal direction, so the owner's
        // facing from yaw (-sin, cos) is used instead.
        if (h < 1.0E-4) {
            double r = fin(donoYaw) * Math.PI / 180.0;
            ux = -Math.sin(r); uz = Math.cos(r);
        } else {
            ux = dx / h; uz = dz / h;
        }
        return new double[] { ux * c.burstPush(), c.burstPushUp(), uz * c.burstPush() };
    }

    /**
     * Per-player state machine. LIVRE charges; a full charge goes to ROMPANTE, then ATIVA, then
     * RECARGA (skipped when the cooldown is 0), then back to LIVRE.
     */
    public static final class Jogador {

        public Fase fase = Fase.LIVRE;
        /**
         * Charge in ticks, from 0 to fillTicks.
         */
        public double carga;
        public int modo;
        /**
         * soltouEm is the tick when decay timing began; ultima is the tick of the last passo.
         */
        long soltouEm = NUNCA;
        long ultima = NUNCA;

        /**
         * Rearm lock, cleared by passo once a key release has been seen and travaAte has passed.
         */
        public boolean trava;
        boolean viuSoltar;
        long travaAte;

        long rompanteAte;
        long ativaAte;
        long recargaAte;

        /**
         * Last state announced to observers and owner, so events go out only on change.
         */
        boolean cargaVisivel;
        int modoEnviado;
        int pctEnviado;
        long envioEm = ENVIO_NUNCA;

        /**
         * Null until the first passo, then the last fusion state seen.
         */
        Boolean fundido;

        public boolean online = true;

        /**
         * Example: carga 37 of 60 gives floor(61.67) = 61.
         */
        public int pct(Config c) {
            return (int) Math.floor(carga * 100.0 / c.fillTicks());
        }

        public double progresso(Config c) {
            return carga / c.fillTicks();
        }

        public long ativaAte() { return ativaAte; }
        public long recargaAte() { return recargaAte; }
        public long rompanteAte() { return rompanteAte; }

        public boolean emFuria(long agora) {
            return fase == Fase.ATIVA && agora < ativaAte;
        }

        /**
         * Reports CARGA while LIVRE with charge or while filling, otherwise the phase name.
         */
        public String faseVisivel() {
            return fase == Fase.LIVRE && (carga > 0 || modo == MODO_ENCHENDO) ? "CARGA" : fase.name();
        }

        public int restante(long agora) {
            long v = fase == Fase.ATIVA ? Math.max(0, ativaAte - agora)
                    : fase == Fase.ROMPANTE ? Math.max(0, rompanteAte - agora) : 0;
            return (int) v;
        }

        public int recarga(long agora) {
            return (int) (fase == Fase.RECARGA ? Math.max(0, recargaAte - agora) : 0);
        }

        public boolean cargaVisivel() { return cargaVisivel; }

        /**
         * True when there is neither state nor announced progress left to clear.
         */
        public boolean ocioso(long agora) {
            return fase == Fase.LIVRE && carga <= 0 && !trava && !cargaVisivel
                    && modoEnviado == MODO_PARADO && pctEnviado == 0;
        }

        private Evento ev(int codigo, boolean dono, long value, long extra, long agora) {
            return new Evento(codigo, dono, (int) value, (int) extra, agora);
        }

        private void zerarEnvio(long agora) {
            cargaVisivel = false;
            modoEnviado = MODO_PARADO;
            pctEnviado = 0;
            envioEm = agora;
        }

        /**
         * Clears the charge and announced progress, then starts the burst for burstTicks.
         */
        private void romper(long agora, Config c, List<Evento> out) {
            fase = Fase.ROMPANTE;
            rompanteAte = agora + c.burstTicks();
            carga = 0;
            modo = MODO_PARADO;
            soltouEm = NUNCA;
            zerarEnvio(agora);
            out.add(ev(ROMPANTE, false, c.burstTicks(), 100, agora));
        }

        /**
         * Enters RECARGA only when the cooldown is positive. Sets the lock with travaAte = agora,
         * so only a key release is needed to rearm. Emits FIM for all, then RECARGA for the owner.
         */
        private void fim(long agora, int motivo, Config c, List<Evento> out) {
            fase = c.cooldownTicks() > 0 ? Fase.RECARGA : Fase.LIVRE;
            recargaAte = agora + c.cooldownTicks();
            carga = 0;
            modo = MODO_PARADO;
            soltouEm = NUNCA;
            zerarEnvio(agora);

            trava = true;
            viuSoltar = false;
            travaAte = agora;

            out.add(ev(FIM, false, motivo, 0, agora));
            out.add(ev(RECARGA, true, c.cooldownTicks(), c.cooldownTicks() > 0 ? 100 : 0, agora));
        }

        /**
         * Sends a zeroed CARGA_INICIO only if the bar was shown, and a zeroed PROGRESSO only if
         * progress had been sent.
         */
        private void zerarCarga(long agora, List<Evento> out) {
            boolean visivel = cargaVisivel;
            boolean enviado = modoEnviado != MODO_PARADO || pctEnviado != 0;
            carga = 0;
            modo = MODO_PARADO;
            soltouEm = NUNCA;
            zerarEnvio(agora);
            if (visivel) out.add(ev(CARGA_INICIO, false, 0, 0, agora));
            if (enviado) out.add(ev(PROGRESSO, true, 0, 0, agora));
        }

        public void interromper(long agora, int motivo, Config c, List<Evento> out) {
            if (fase == Fase.ROMPANTE || fase == Fase.ATIVA) {
                fim(agora, motivo, c, out);
            } else {
                zerarCarga(agora, out);
            }
        }

        private void progressoDono(long agora, int m, Config c, List<Evento> out) {
            int p = pct(c);
            // && binds tighter than ||: a mode change always sends, while a percent change alone
            // waits for progressPacketTicks.
            if (m != modoEnviado || p != pctEnviado && (agora - envioEm) >= c.progressPacketTicks()) {
                out.add(ev(PROGRESSO, true, m, p, agora));
                modoEnviado = m;
                pctEnviado = p;
                envioEm = agora;
            }
        }

        /**
         * Fusion changes are handled first, then the lock, the enabled flag and the timed phases;
         * charging logic runs only in LIVRE.
         */
        public void passo(long agora, Entrada e, Config c, List<Evento> out) {
            // On the first call dt is 1.
            long anterior = ultima == NUNCA ? agora - 1 : ultima;
            long dt = Math.max(0, Math.min(DT_MAX, agora - anterior));
            ultima = agora;
            online = true;

            boolean fund = e.fundido;
            if (fundido == null) {
                fundido = fund;
            } else if (fundido != fund) {
                fundido = fund;
                interromper(agora, FIM_FUSAO, c, out);
                trava = true;
                viuSoltar = false;
                travaAte = agora;
                return;
            }

            if (trava) {
                if (!e.carregandoC) viuSoltar = true;
                if (viuSoltar && agora >= travaAte) trava = false;
            }

            // While disabled, every tick interrupts, emitting only if something was visible.
            // RECARGA still expires on time.
            if (!c.enabled()) {
                interromper(agora, FIM_DESLIGADA, c, out);
                if (fase == Fase.RECARGA && agora >= recargaAte) fase = Fase.LIVRE;
                return;
            }

            if (fase == Fase.ROMPANTE) {
                if (agora >= rompanteAte) {
                    fase = Fase.ATIVA;
                    // Counted from rompanteAte, not agora, so a late tick shortens fury instead of
                    // extending it. Example: rompanteAte 100, duration 200, agora 103 gives
                    // ativaAte 300 with 197 remaining.
                    ativaAte = rompanteAte + c.durationTicks();
                    long resta = Math.max(0, ativaAte - agora);
                    out.add(ev(ATIVA, false, resta, Math.round(resta * 100.0 / c.durationTicks()), agora));
                }
                return;
            }

            if (fase == Fase.ATIVA) {
                if (agora >= ativaAte) fim(agora, FIM_TEMPO, c, out);
                return;
            }

            if (fase == Fase.RECARGA) {
                if (agora >= recargaAte) {
                    fase = Fase.LIVRE;
                    out.add(ev(RECARGA, true, 0, 0, agora));
                }
                return;
            }

            // Charging needs the key held, not riding as a passenger and no lock. Filling also
            // needs no form charge, full ki and anchoring.
            boolean segurando = e.carregandoC && !e.passageiro && !trava;
            boolean pode = segurando && !e.cargaForma && kiCheio(e, c) && ancorado(e, agora, c);
            int m;
            if (pode) {
                soltouEm = NUNCA;
                // dt is capped at DT_MAX, so a long gap adds at most 20 ticks.
                carga = Math.min(c.fillTicks(), carga + dt);
                m = MODO_ENCHENDO;
                if (carga >= c.fillTicks()) {
                    romper(agora, c, out);
                    return;
                }
            } else if (segurando) {

                // Held but blocked: the charge pauses without decaying.
                soltouEm = NUNCA;
                m = MODO_PARADO;
            } else if (carga > 0) {
                // After release, a grace of holdTicks passes, then the charge decays by
                // decayPerSecond × fillTicks / 20 per tick. Only ticks past both the previous step
                // and the grace count. Example: fill 60 at 0.5/s loses 1.5 per tick.
                if (soltouEm == NUNCA) soltouEm = anterior;
                long inicio = soltouEm + c.holdTicks();
                long dec = Math.max(0, agora - Math.max(anterior, inicio));
                if (dec > 0) carga = Math.max(0, carga - dec * c.decayPerSecond() * c.fillTicks() / 20.0);

                m = agora > inicio ? MODO_DECAINDO : MODO_PARADO;
                if (carga <= 0) {
                    carga = 0;
                    soltouEm = NUNCA;
                    m = MODO_PARADO;
                }
            } else {
                soltouEm = NUNCA;
                m = MODO_PARADO;
            }

            modo = m;

            // The bar shows only while filling; its value is the remaining ticks, at least 1.
            boolean visivel = (m == MODO_ENCHENDO);
            if (visivel != cargaVisivel) {
                cargaVisivel = visivel;
                out.add(ev(CARGA_INICIO, false,
                        visivel ? Math.max(1, (long) Math.ceil(c.fillTicks() - carga)) : 0, pct(c), agora));
            }
            progressoDono(agora, m, c, out);
        }

        /**
         * Only counted damage taken in LIVRE with some charge breaks it, which then locks rearming
         * for rearmLockoutTicks plus a key release.
         */
        public void dano(TipoDano tipo, double valor, long agora, Config c, List<Evento> out) {
            if (!c.enabled() || fase != Fase.LIVRE || carga <= 0) return;
            if (!contaDano(tipo, valor, c)) return;

            int perdido = pct(c);
            carga = 0;
            modo = MODO_PARADO;
            soltouEm = NUNCA;
            zerarEnvio(agora);

            trava = true;
            viuSoltar = false;
            travaAte = agora + c.rearmLockoutTicks();

            out.add(ev(QUEBRA, false, 0, perdido, agora));
        }

        /**
         * Returns its own list with owner-only events removed. The lock is cleared and fusion is
         * reset so the next passo re-reads both.
         */
        public List<Evento> saiu(long agora, Config c) {
            List<Evento> out = new ArrayList<>();
            interromper(agora, FIM_SAIU, c, out);
            ultima = NUNCA;
            online = false;
            trava = false;
            fundido = null;

            out.removeIf(Evento::dono);
            return out;
        }

        public void entrou(long agora, Config c, List<Evento> out) {
            online = true;
            if (fase == Fase.RECARGA && agora < recargaAte) {
                long r = recargaAte - agora;
                // max(1, …) avoids dividing by a zero cooldown.
                out.add(ev(RECARGA, true, r, Math.round(r * 100.0 / Math.max(1, c.cooldownTicks())), agora));
            }
        }

        /**
         * Forced burst, refused outside LIVRE, when disabled, or for NPCs when those are off. Any
         * visible bar is hidden first.
         */
        public void romperAgora(long agora, boolean npc, Config c, List<Evento> out) {
            if (fase != Fase.LIVRE || !c.enabled() || npc && !c.npcEnabled()) return;
            if (ultima == NUNCA) ultima = agora;
            if (cargaVisivel) out.add(ev(CARGA_INICIO, false, 0, pct(c), agora));
            romper(agora, c, out);
        }

        /**
         * Replays current fury time or the visible charge bar for an observer that has just
         * arrived.
         */
        public void paraQuemChega(long agora, Config c, List<Evento> out) {
            if (fase == Fase.ATIVA && agora < ativaAte) {
                long resta = ativaAte - agora;
                out.add(ev(ATIVA, false, resta, Math.round(resta * 100.0 / c.durationTicks()), agora));
            } else if (fase == Fase.LIVRE && cargaVisivel) {
                out.add(ev(CARGA_INICIO, false, Math.max(1, (long) Math.ceil(c.fillTicks() - carga)), pct(c), agora));
            }
        }
    }
}

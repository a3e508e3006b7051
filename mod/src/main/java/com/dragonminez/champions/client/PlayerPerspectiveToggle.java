package com.dragonminez.champions.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Counts perspective changes made with the player's own toggle key, so scenes
 * that own the third-person view can tell those apart from changes they inherit.
 *
 * <p>A camera change during a client tick only counts when the toggle key (or
 * mouse button) was pressed within the last second.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PlayerPerspectiveToggle {
	/**
	 * One second in nanoseconds. A camera change counts as the player's only if the toggle input
	 * came less than this long before the end of the tick.
	 */
	private static final long JANELA_NANOS = 1_000_000_000L;
	/**
	 * Iteration works on a snapshot, so an owner constructed during a handOver loop is not visited
	 * and causes no concurrent-modification failure.
	 */
	private static final List<Owner> DONOS = new CopyOnWriteArrayList<>();

	/**
	 * Camera type seen at the start of the tick. It is null when options were not available, and
	 * tickEnd then skips the comparison.
	 */
	private static CameraType noComeco;
	private static long tecla;
	private static long trocas;
	/**
	 * Nothing here clears this flag after the first press, so the time window alone decides which
	 * changes count.
	 */
	private static boolean apertou;

	private PlayerPerspectiveToggle() {
	}

	@SubscribeEvent
	public static void onKey(InputEvent.Key event) {
		Minecraft mc = Minecraft.m_91087_();
		// Only action 1 (a GLFW press) counts, so repeats and releases are ignored. Input is also
		// ignored while mc.f_91080_ is set.
		if (event.getAction() == 1 && mc.f_91066_ != null && mc.f_91080_ == null
				&& mc.f_91066_.f_92103_.m_90832_(event.getKey(), event.getScanCode())) pressed();
	}

	@SubscribeEvent
	public static void onMouse(InputEvent.MouseButton.Pre event) {
		Minecraft mc = Minecraft.m_91087_();
		if (event.getAction() == 1 && mc.f_91066_ != null && mc.f_91080_ == null
				&& mc.f_91066_.f_92103_.m_90830_(event.getButton()))
			pressed();
	}

	private static void pressed() {
		tecla = System.nanoTime();
		apertou = true;
	}

	/**
	 * LOWEST on START and HIGHEST on END bracket the tick between other handlers. Camera changes
	 * made by other START or END handlers fall outside the comparison.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void tickStart(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.START) return;
		Minecraft mc = Minecraft.m_91087_();
		noComeco = mc.f_91066_ == null ? null : mc.f_91066_.m_92176_();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void tickEnd(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91066_ == null || noComeco == null || mc.f_91066_.m_92176_() == noComeco) return;
		// A change with no recent press leaves trocas unchanged, so an owner treats that change as
		// inherited.
		if (apertou && System.nanoTime() - tecla < JANELA_NANOS) trocas++;
	}

	public static long playerToggles() {
		return trocas;
	}

	/**
	 * Hands a non-rear camera type to the first owner currently holding the view.
	 * Returns whether an owner took it.
	 */
	public static boolean handOver(CameraType before) {
		// Rear third person is the view owners reset to, so handing it over would change nothing.
		if (before == null || before == CameraType.THIRD_PERSON_BACK) return false;
		for (Owner owner : DONOS) {
			if (owner.holding.getAsBoolean()) {
				owner.inherit.accept(before);
				return true;
			}
		}
		return false;
	}

	public static final class Owner {
		// Caps how many consecutive changes a scene may inherit before further
		// changes are treated as the player's.
		private static final int MAX_HERDADAS = 4;

		private final BooleanSupplier holding;
		private final Consumer<CameraType> inherit;
		private long vistas;
		private int herdadas;

		public Owner(BooleanSupplier holding, Consumer<CameraType> inherit) {
			this.holding = holding;
			this.inherit = inherit;
			DONOS.add(this);
		}

		/** Starts tracking from the current toggle count and resets the inherit budget. */
		public void begin() {
			this.vistas = trocas;
			this.herdadas = 0;
		}

		/**
		 * Returns true when the player changed the perspective or the inherit budget
		 * is used up. Otherwise the current camera type is handed to this owner and
		 * the view is reset to rear third person.
		 */
		public boolean playerToggled(Minecraft mc) {
			// With MAX_HERDADAS at 4, changes at herdadas 0 to 3 are inherited and the fifth
			// consecutive one returns true. vistas is synced first, so each toggle is reported
			// only once.
			boolean jogador = trocas != this.vistas || this.herdadas >= MAX_HERDADAS;
			this.vistas = trocas;
			if (jogador) return true;
			this.herdadas++;
			// Assumes mc.f_91066_ is non-null here.
			this.inherit.accept(mc.f_91066_.m_92176_());
			mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
			return false;
		}
	}
}

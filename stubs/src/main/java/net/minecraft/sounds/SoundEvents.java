// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The game's own sounds the mod names; each is registered under its runtime name, since nothing is played. */
public class SoundEvents {
	public static final SoundEvent f_11668_ = register("f_11668");
	public static final SoundEvent f_11677_ = register("f_11677");
	public static final SoundEvent f_11700_ = register("f_11700");
	public static final SoundEvent f_11736_ = register("f_11736");
	public static final SoundEvent f_11737_ = register("f_11737");
	public static final SoundEvent f_11738_ = register("f_11738");
	public static final SoundEvent f_11739_ = register("f_11739");
	public static final SoundEvent f_11789_ = register("f_11789");
	public static final SoundEvent f_11852_ = register("f_11852");
	public static final SoundEvent f_11871_ = register("f_11871");
	public static final SoundEvent f_11878_ = register("f_11878");
	public static final SoundEvent f_11880_ = register("f_11880");
	public static final SoundEvent f_11881_ = register("f_11881");
	public static final SoundEvent f_11884_ = register("f_11884");
	public static final SoundEvent f_11886_ = register("f_11886");
	public static final SoundEvent f_11894_ = register("f_11894");
	public static final SoundEvent f_11907_ = register("f_11907");
	public static final SoundEvent f_11913_ = register("f_11913");
	public static final SoundEvent f_11917_ = register("f_11917");
	public static final SoundEvent f_11932_ = register("f_11932");
	public static final SoundEvent f_11937_ = register("f_11937");
	public static final SoundEvent f_11983_ = register("f_11983");
	public static final SoundEvent f_11985_ = register("f_11985");
	public static final SoundEvent f_11999_ = register("f_11999");
	public static final SoundEvent f_12001_ = register("f_12001");
	public static final SoundEvent f_12008_ = register("f_12008");
	public static final SoundEvent f_12019_ = register("f_12019");
	public static final SoundEvent f_12055_ = register("f_12055");
	public static final SoundEvent f_12057_ = register("f_12057");
	public static final SoundEvent f_12059_ = register("f_12059");
	public static final Holder.Reference<SoundEvent> f_12170_ = registerForHolder("f_12170");
	public static final SoundEvent f_12227_ = register("f_12227");
	public static final SoundEvent f_12228_ = register("f_12228");
	public static final SoundEvent f_12229_ = register("f_12229");
	public static final SoundEvent f_12231_ = register("f_12231");
	public static final SoundEvent f_12232_ = register("f_12232");
	public static final SoundEvent f_12275_ = register("f_12275");
	public static final SoundEvent f_12301_ = register("f_12301");
	public static final SoundEvent f_12303_ = register("f_12303");
	public static final SoundEvent f_12304_ = register("f_12304");
	public static final SoundEvent f_12314_ = register("f_12314");
	public static final SoundEvent f_12317_ = register("f_12317");
	public static final SoundEvent f_12335_ = register("f_12335");
	public static final SoundEvent f_12346_ = register("f_12346");
	public static final SoundEvent f_12359_ = register("f_12359");
	public static final SoundEvent f_12360_ = register("f_12360");
	public static final SoundEvent f_12361_ = register("f_12361");
	public static final SoundEvent f_12363_ = register("f_12363");
	public static final SoundEvent f_12384_ = register("f_12384");
	public static final SoundEvent f_12385_ = register("f_12385");
	public static final SoundEvent f_12386_ = register("f_12386");
	public static final SoundEvent f_12388_ = register("f_12388");
	public static final SoundEvent f_12390_ = register("f_12390");
	public static final SoundEvent f_12420_ = register("f_12420");
	public static final SoundEvent f_12421_ = register("f_12421");
	public static final Holder.Reference<SoundEvent> f_12431_ = registerForHolder("f_12431");
	public static final SoundEvent f_12432_ = register("f_12432");
	public static final SoundEvent f_12433_ = register("f_12433");
	public static final SoundEvent f_12434_ = register("f_12434");
	public static final SoundEvent f_12435_ = register("f_12435");
	public static final SoundEvent f_12442_ = register("f_12442");
	public static final SoundEvent f_12446_ = register("f_12446");
	public static final SoundEvent f_12469_ = register("f_12469");
	public static final SoundEvent f_12470_ = register("f_12470");
	public static final Holder.Reference<SoundEvent> f_12490_ = registerForHolder("f_12490");
	public static final SoundEvent f_12496_ = register("f_12496");
	public static final SoundEvent f_12513_ = register("f_12513");
	public static final SoundEvent f_12521_ = register("f_12521");
	public static final SoundEvent f_12540_ = register("f_12540");
	public static final SoundEvent f_12554_ = register("f_12554");
	public static final SoundEvent f_12556_ = register("f_12556");
	public static final SoundEvent f_12558_ = register("f_12558");
	public static final SoundEvent f_12563_ = register("f_12563");
	public static final SoundEvent f_12619_ = register("f_12619");
	public static final SoundEvent f_144050_ = register("f_144050");
	public static final SoundEvent f_144053_ = register("f_144053");
	public static final SoundEvent f_144206_ = register("f_144206");
	public static final SoundEvent f_144243_ = register("f_144243");
	public static final SoundEvent f_144245_ = register("f_144245");
	public static final SoundEvent f_215671_ = register("f_215671");
	public static final SoundEvent f_215672_ = register("f_215672");
	public static final SoundEvent f_215675_ = register("f_215675");
	public static final SoundEvent f_215771_ = register("f_215771");
	public static final SoundEvent f_215772_ = register("f_215772");
	public static final SoundEvent f_271165_ = register("f_271165");
	public static final SoundEvent f_271214_ = register("f_271214");
	public static final SoundEvent f_271325_ = register("f_271325");
	public static final SoundEvent f_271520_ = register("f_271520");
	public static final SoundEvent f_271535_ = register("f_271535");
	public static final SoundEvent f_276532_ = register("f_276532");

	private SoundEvents() {
	}

	private static SoundEvent register(String name) {
		ResourceLocation id = new ResourceLocation(name);
		return Registry.m_122961_(BuiltInRegistries.f_256894_, id, SoundEvent.m_262824_(id));
	}

	private static Holder.Reference<SoundEvent> registerForHolder(String name) {
		ResourceLocation id = new ResourceLocation(name);
		return Registry.m_263391_(BuiltInRegistries.f_256894_, id, SoundEvent.m_262824_(id));
	}
}

// Stand-in for the game (Minecraft): three coordinates, each absolute or relative to the source ("~", "~2").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
	/**
	 * The game builds both messages from translation keys; here they are fixed English text, so
	 * they read the same in every language.
	 */
	static final SimpleCommandExceptionType ERROR_NOT_COMPLETE = new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));
	static final SimpleCommandExceptionType ERROR_MIXED = new SimpleCommandExceptionType(new LiteralMessage("Cannot mix world & local coordinates (everything must either use ^ or not)"));

	private final double x;
	private final double y;
	private final double z;
	private final boolean relativeX;
	private final boolean relativeY;
	private final boolean relativeZ;
	private final boolean local;

	private WorldCoordinates(double x, boolean relativeX, double y, boolean relativeY, double z, boolean relativeZ, boolean local) {
		this.local = local;
		this.x = x;
		this.y = y;
		this.z = z;
		this.relativeX = relativeX;
		this.relativeY = relativeY;
		this.relativeZ = relativeZ;
	}

	@Override
	public Vec3 m_119568_(CommandSourceStack source) {
		Vec3 at = source.m_81371_();
		// Local offsets here start from the source's position, unlike the game, which starts them
		// from the source's anchor (its feet or eyes).
		if (local) {
			// Left, up and forwards, as the source looks.
			net.minecraft.world.phys.Vec2 rot = source.m_81376_();
			Vec3 forwards = Vec3.m_82498_(rot.f_82470_, rot.f_82471_);
			Vec3 up = Vec3.m_82498_(rot.f_82470_ - 90.0F, rot.f_82471_);
			Vec3 left = up.m_82537_(forwards);
			return at.m_82549_(left.m_82490_(x)).m_82549_(up.m_82490_(y)).m_82549_(forwards.m_82490_(z));
		}
		return new Vec3(relativeX ? at.f_82479_ + x : x, relativeY ? at.f_82480_ + y : y, relativeZ ? at.f_82481_ + z : z);
	}

	/**
	 * Reads "x y z": whole numbers, each optionally relative to the source ("~", "~1.5"), or all three local to where
	 * the source looks ("^left ^up ^forwards").
	 */
	public static WorldCoordinates m_119567_(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		double[] v = new double[3];
		boolean[] rel = new boolean[3];
		boolean local = reader.canRead() && reader.peek() == '^';
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				if (!reader.canRead() || reader.peek() != ' ') {
					reader.setCursor(start);
					throw ERROR_NOT_COMPLETE.createWithContext(reader);
				}
				reader.skip();
			}
			if (!reader.canRead()) {
				reader.setCursor(start);
				throw ERROR_NOT_COMPLETE.createWithContext(reader);
			}
			if ((reader.peek() == '^') != local) throw ERROR_MIXED.createWithContext(reader);
			if (reader.peek() == '~' || local) {
				rel[i] = true;
				reader.skip();
				if (!reader.canRead() || reader.peek() == ' ') continue;
				v[i] = reader.readDouble();
				continue;
			}
			v[i] = reader.readInt();
		}
		return new WorldCoordinates(v[0], rel[0], v[1], rel[1], v[2], rel[2], local);
	}
}

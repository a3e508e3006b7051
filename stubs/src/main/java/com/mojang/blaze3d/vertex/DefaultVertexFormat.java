// Stand-in for the game client (Minecraft): plain state, no rendering.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

public class DefaultVertexFormat {
	public static final VertexFormatElement f_85804_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
	public static final VertexFormatElement f_85805_ = new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
	public static final VertexFormatElement f_85806_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
	public static final VertexFormatElement f_85807_ = new VertexFormatElement(1, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
	public static final VertexFormatElement f_85808_ = new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
	public static final VertexFormatElement f_85809_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
	public static final VertexFormatElement f_85810_ = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);
	public static final VertexFormat f_85811_ = of("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_, "UV2", f_85808_, "Normal", f_85809_, "Padding", f_85810_);
	public static final VertexFormat f_85812_ = of("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_, "UV1", f_85807_, "UV2", f_85808_, "Normal", f_85809_, "Padding", f_85810_);
	public static final VertexFormat f_85813_ = of("Position", f_85804_, "UV0", f_85806_, "Color", f_85805_, "UV2", f_85808_);
	public static final VertexFormat f_85814_ = of("Position", f_85804_);
	public static final VertexFormat f_85815_ = of("Position", f_85804_, "Color", f_85805_);
	public static final VertexFormat f_166851_ = of("Position", f_85804_, "Color", f_85805_, "Normal", f_85809_, "Padding", f_85810_);
	public static final VertexFormat f_85816_ = of("Position", f_85804_, "Color", f_85805_, "UV2", f_85808_);
	public static final VertexFormat f_85817_ = of("Position", f_85804_, "UV0", f_85806_);
	public static final VertexFormat f_85818_ = of("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_);
	public static final VertexFormat f_85819_ = of("Position", f_85804_, "UV0", f_85806_, "Color", f_85805_);
	public static final VertexFormat f_85820_ = of("Position", f_85804_, "Color", f_85805_, "UV0", f_85806_, "UV2", f_85808_);
	public static final VertexFormat f_85822_ = of("Position", f_85804_, "UV0", f_85806_, "Color", f_85805_, "Normal", f_85809_, "Padding", f_85810_);
	public static final VertexFormat POSITION_COLOR = f_85815_;
	public static final VertexFormat POSITION_COLOR_TEX = f_85818_;

	private static VertexFormat of(Object... namesAndElements) {
		ImmutableMap.Builder<String, VertexFormatElement> b = ImmutableMap.builder();
		for (int i = 0; i < namesAndElements.length; i += 2) {
			b.put((String) namesAndElements[i], (VertexFormatElement) namesAndElements[i + 1]);
		}
		return new VertexFormat(b.build());
	}
}

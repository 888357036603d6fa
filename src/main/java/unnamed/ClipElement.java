package unnamed;

import dalvavan.player.midp.PlayerApp;

public final class ClipElement
extends Node
{
	public ClipElement(VarRange owner, int flags, int codeOffset)
	{
		super(2, owner, flags, codeOffset);
	}
	
	/**
	 * Pops attributes from the highest flag bit down, so the push order must be the reverse.
	 */
	public final void setPosition(PlayerScriptEngine engine, int baseX, int baseY)
	{
		group = (flags & 0x40) != 0 ? engine.popBool() : false;
		// Fill defaults to opaque white and line to opaque black.
		fillcolor = (flags & 0x20) != 0 ? engine.popInt() : 0xffffffff;
		linecolor = (flags & 0x10) != 0 ? engine.popInt() : 0xff000000;
		height = (flags & 8) != 0 ? engine.popInt() : 0;
		width = (flags & 4) != 0 ? engine.popInt() : 0;
		y = baseY + ((flags & 2) != 0 ? engine.popInt() : 0);
		x = baseX + ((flags & 1) != 0 ? engine.popInt() : 0);
	}
	
	public final boolean isGroup()
	{
		return group;
	}
	
	public final void paint(PlayerApp g)
	{
		if(width > 0 && height > 0)
		{
			int x0 = getAbsoluteX();
			int y0 = getAbsoluteY();
			g.rectangle(x0, y0, width, height, linecolor, fillcolor);
			// Group children are painted inside the frame's clip, and the previous clip is
			// restored afterwards.
			if(group)
			{
				Object savedClip = PlayerApp.getClip(g);
				g.reduceClip(x0, y0, width, height);
				super.paint(g);
				PlayerApp.setClip(g, savedClip);
				return;
			}
		}
		// A group with an empty frame paints no children.
		if(!group)
		super.paint(g);
	}
	
	private int linecolor;
	private int fillcolor;
	private boolean group;
}

/*
 * Boxed node that pops its optional geometry, colours and group switch from the script engine. It
 * draws an outlined, filled rectangle, and when grouped it paints its children clipped to that
 * rectangle and then restores the earlier clip.
 */
package unnamed;

import dalvavan.player.midp.PlayerApp;

public final class ClipElement
extends Node
{
	public ClipElement(VarRange owner, int flags, int codeOffset)
	{
		super(2, owner, flags, codeOffset);
	}
	
	public final void setPosition(PlayerScriptEngine engine, int baseX, int baseY)
	{
		int flg = flags;
		// Values are popped from the highest flag bit down, so the script pushes x first and the
		// group flag last.
		groupElement = (flg & 0x40) != 0 ? engine.popBool() : false;
		fillcolor = (flg & 0x20) != 0 ? engine.popInt() : 0xffffffff;
		linecolor = (flg & 0x10) != 0 ? engine.popInt() : 0xff000000;
		height = (flg & 8) != 0 ? engine.popInt() : 0;
		width = (flg & 4) != 0 ? engine.popInt() : 0;
		y = baseY + ((flg & 2) != 0 ? engine.popInt() : 0);
		x = baseX + ((flg & 1) != 0 ? engine.popInt() : 0);
	}
	
	public final boolean isGroup()
	{
		return groupElement;
	}
	
	public final void paint(PlayerApp g)
	{
		int wid = width;
		int ht = height;
		if(wid > 0 && ht > 0)
		{
			int x0 = getAbsoluteX();
			int y0 = getAbsoluteY();
			g.rectangle(x0, y0, wid, ht, linecolor, fillcolor);
			if(groupElement)
			{
				Object savedClip = PlayerApp.getClip(g);
				g.reduceClip(x0, y0, wid, ht);
				super.paint(g);
				PlayerApp.setClip(g, savedClip);
				return;
			}
		}
		// A group with no area paints neither its box nor its children.
		if(!groupElement)
		super.paint(g);
	}
	
	private int linecolor;
	private int fillcolor;
	private boolean groupElement;
}

package unnamed;

import java.util.Vector;

import dalvavan.player.midp.PlayerApp;

public final class TextElement
extends Node
{
	public TextElement(int tag, VarRange ttable, int x, int y)
	{
		super(tag, ttable, x, y);
	}
	
	/**
	 * Pops optional attributes in a fixed flag order; flags must match what the engine pushed or
	 * values shift.
	 */
	public final void setPosition(PlayerScriptEngine engine, int baseX, int baseY)
	{
		int flg = flags;
		marginTop = marginLeft = 0;
		size = 0;
		// Tag 0 is a single line sized from its text; other tags take explicit frame sizes and two
		// more flag bits.
		if(type == 0)
		{
			if((flg & 0x80) != 0)
			marginLeft = engine.popInt();
			if((flg & 0x40) != 0)
			marginTop = engine.popInt();
			if((flg & 0x20) != 0)
			size = engine.popInt();
			else
			size = engine.getDefaultFontSize();
			// Background defaults to 0 and link colour to opaque black when not supplied.
			bgcolor = (flg & 0x10) == 0 ? 0x00000000 : engine.popInt();
			linkcolor = (flg & 8) == 0 ? 0xff000000 : engine.popInt();
			y = baseY + ((flg & 4) != 0 ? engine.popInt() : 0);
			x = baseX + ((flg & 2) != 0 ? engine.popInt() : 0);
			string = (flg & 1) != 0 ? engine.popString() : "";
			width = engine.textWidth(string, size, marginTop, marginLeft);
			height = engine.fontHeight(size, marginTop, marginLeft);
		} else
		{
			if((flg & 0x200) != 0)
			marginLeft = engine.popInt();
			if((flg & 0x100) != 0)
			marginTop = engine.popInt();
			if((flg & 0x80) != 0)
			size = engine.popInt();
			else
			size = engine.getDefaultFontSize();
			bgcolor = (flg & 0x40) == 0 ? 0x00000000 : engine.popInt();
			linkcolor = (flg & 0x20) == 0 ? 0xff000000 : engine.popInt();
			height = (flg & 0x10) != 0 ? engine.popInt() : 0;
			width = (flg & 8) != 0 ? engine.popInt() : 0;
			y = baseY + ((flg & 4) != 0 ? engine.popInt() : 0);
			x = baseX + ((flg & 2) != 0 ? engine.popInt() : 0);
			string = (flg & 1) != 0 ? engine.popString() : "";
			lineheight = engine.fontHeight(size, marginTop, marginLeft);
		}
	}
	
	public final void onEnd(PlayerScriptEngine engine)
	{
		string = null;
		lines = null;
	}
	
	public final void render(PlayerScriptEngine engine, int baseX, int baseY, boolean windowMoved, int left, int top, int right, int bottom)
	{
		// Tag 9 lays its text out into lines each render; draw discards them again.
		if(type == 9)
		{
			Vector vector = new Vector();
			engine.player.layout(string, width, height, size, marginTop, marginLeft, lineheight, vector);
			lines = vector;
		}
		super.render(engine, baseX, baseY, windowMoved, left, top, right, bottom);
	}
	
	public final void draw(PlayerScriptEngine engine, boolean visible, int left, int top, int right, int bottom)
	{
		if(type == 9)
		lines = null;
		super.draw(engine, visible, left, top, right, bottom);
	}
	
	public final void paint(PlayerApp app)
	{
		if(width > 0 && height > 0)
		{
			int x0 = getAbsoluteX();
			int y0 = getAbsoluteY();
			app.rectangle(x0, y0, width, height, 0x00000000, bgcolor);
			// Non-zero tags paint the laid-out lines, so lines must be set before paint.
			if(type != 0)
			{
				int y = y0;
				int nlines = lines.size();
				for(int i = 0; i < nlines; i++)
				{
					app.text((String)lines.elementAt(i), size, marginTop, marginLeft, x0, y, linkcolor, 0);
					y += lineheight;
				}

			} else
			{
				app.text(string, size, marginTop, marginLeft, x0, y0, linkcolor, 0);
			}
		}
		super.paint(app);
	}
	
	private int marginLeft = 0;
	private int marginTop = 0;
	private int size = 0;
	private Vector lines;
	private int lineheight;
	private String string;
	private int linkcolor;
	private int bgcolor;
}

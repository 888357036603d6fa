/*
 * Text node that reads its font, colours, position and text from the script engine's stack in
 * setPosition. With type 0 it draws a single line and measures its box from the font; other types
 * read an explicit box. For type 9, render splits the text into lines through the player, and
 * erase and onEnd discard those lines again.
 */
package unnamed;

import java.util.Vector;

import dalvavan.player.midp.PlayerApp;

public final class TextElement
extends Node
{
	public TextElement(int type, VarRange owner, int flags, int codeOffset)
	{
		super(type, owner, flags, codeOffset);
	}
	
	public final void setPosition(PlayerScriptEngine engine, int baseX, int baseY)
	{
		int flg = flags;
		// These fields are reset first because only set flag bits pop a value. Family and style
		// default to 0, while size falls back to the engine's default font size.
		style = family = 0;
		size = 0;
		if(type == 0)
		{
			// Type 0 maps bits 0x80 down to 0x01 onto family, style, size, background, colour, y,
			// x and string. They are popped highest bit first, so the script pushes the string
			// first.
			if((flg & 0x80) != 0)
			family = engine.popInt();
			if((flg & 0x40) != 0)
			style = engine.popInt();
			if((flg & 0x20) != 0)
			size = engine.popInt();
			else
			size = engine.getDefaultFontSize();
			bgcolor = (flg & 0x10) == 0 ? 0x00000000 : engine.popInt();
			color = (flg & 8) == 0 ? 0xff000000 : engine.popInt();
			y = baseY + ((flg & 4) != 0 ? engine.popInt() : 0);
			x = baseX + ((flg & 2) != 0 ? engine.popInt() : 0);
			string = (flg & 1) != 0 ? engine.popString() : "";
			// In this form width and height are never popped; they come from measuring the string
			// in the chosen font.
			width = engine.textWidth(string, size, style, family);
			height = engine.fontHeight(size, style, family);
		} else
		{
			// The boxed form shifts the font and colour bits up by two to make room for an
			// explicit height (0x10) and width (8). The font height is kept as the line step for
			// layout and paint.
			if((flg & 0x200) != 0)
			family = engine.popInt();
			if((flg & 0x100) != 0)
			style = engine.popInt();
			if((flg & 0x80) != 0)
			size = engine.popInt();
			else
			size = engine.getDefaultFontSize();
			bgcolor = (flg & 0x40) == 0 ? 0x00000000 : engine.popInt();
			color = (flg & 0x20) == 0 ? 0xff000000 : engine.popInt();
			height = (flg & 0x10) != 0 ? engine.popInt() : 0;
			width = (flg & 8) != 0 ? engine.popInt() : 0;
			y = baseY + ((flg & 4) != 0 ? engine.popInt() : 0);
			x = baseX + ((flg & 2) != 0 ? engine.popInt() : 0);
			string = (flg & 1) != 0 ? engine.popString() : "";
			lineheight = engine.fontHeight(size, style, family);
		}
	}
	
	public final void onEnd(PlayerScriptEngine engine)
	{
		string = null;
		lines = null;
	}
	
	public final void render(PlayerScriptEngine engine, int baseX, int baseY, boolean windowMoved, int left, int top, int right, int bottom)
	{
		// Tag 9 lays its text out into lines each render; erase discards them again.
		if(type == 9)
		{
			Vector vector = new Vector();
			engine.player.layout(string, width, height, size, style, family, lineheight, vector);
			lines = vector;
		}
		super.render(engine, baseX, baseY, windowMoved, left, top, right, bottom);
	}
	
	public final void erase(PlayerScriptEngine engine, boolean force, int left, int top, int right, int bottom)
	{
		if(type == 9)
		lines = null;
		super.erase(engine, force, left, top, right, bottom);
	}
	
	public final void paint(PlayerApp app)
	{
		if(width > 0 && height > 0)
		{
			int x0 = getAbsoluteX();
			int y0 = getAbsoluteY();
			app.rectangle(x0, y0, width, height, 0x00000000, bgcolor);
			if(type != 0)
			{
				// Lines are drawn from the top of the box downward, with each line moved
				// lineheight below the previous one.
				int y = y0;
				int nlines = lines.size();
				for(int i = 0; i < nlines; i++)
				{
					app.text((String)lines.elementAt(i), size, style, family, x0, y, color, 0);
					y += lineheight;
				}

			} else
			{
				app.text(string, size, style, family, x0, y0, color, 0);
			}
		}
		// Children are painted even when this node's box is empty.
		super.paint(app);
	}
	
	private int family = 0;
	private int style = 0;
	private int size = 0;
	private Vector lines;
	private int lineheight;
	private String string;
	private int color;
	private int bgcolor;
}

package unnamed;

/**
 * A window of attributes in a table: writeCount slots filled from the engine, then zeroCount more
 * that are only cleared.
 */
public final class VarRange
{
	public VarRange(UiNode uict, int offset)
	{
		this(uict, offset, 0, 0, 0, 7);
	}

	public VarRange(UiNode uict, int offset, int writeStart, int writeCount, int zeroCount, int kind)
	{
		table = uict;
		start = offset;
		this.writeStart = writeStart;
		this.writeCount = writeCount;
		this.zeroCount = zeroCount;
		this.kind = kind;
	}

	public static VarRange copyWith(UiNode vartbl, VarRange range)
	{
		if(range != null)
		return new VarRange(vartbl, range.start, range.writeStart, range.writeCount, range.zeroCount, range.kind);
		else
		return null;
	}

	public Variable get(int i)
	{
		return table.getAttribute(writeStart + i);
	}

	/**
	 * Pops values into the window, so the engine must hold writeCount values.
	 */
	public void write(PlayerScriptEngine engine)
	{
		int i = writeStart;
		for(int last = writeStart + writeCount; i < last; i++)
		table.getAttribute(i).read(engine);
	}

	/**
	 * Clears both the written slots and the zero-only slots after them.
	 */
	public void read(PlayerScriptEngine engine)
	{
		int i = writeStart;
		for(int last = writeStart + writeCount + zeroCount; i < last; i++)
		table.getAttribute(i).clear(engine);
	}
	
	public final UiNode table;
	public final int start;
	// base index
	private final int writeStart;
	public final int writeCount;
	private final int zeroCount;
	public final int kind;

}

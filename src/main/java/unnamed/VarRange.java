package unnamed;

/**
 * A window of attributes in a table: argCount slots filled from the engine, then localCount more
 * that are only cleared.
 */
public final class VarRange
{
	public VarRange(UiNode table, int offset)
	{
		this(table, offset, 0, 0, 0, 7);
	}

	public VarRange(UiNode table, int offset, int first, int argCount, int localCount, int kind)
	{
		this.table = table;
		start = offset;
		this.first = first;
		this.argCount = argCount;
		this.localCount = localCount;
		this.kind = kind;
	}

	public static VarRange copyWith(UiNode table, VarRange range)
	{
		if(range != null)
		return new VarRange(table, range.start, range.first, range.argCount, range.localCount, range.kind);
		else
		return null;
	}

	public Variable get(int i)
	{
		return table.getAttribute(first + i);
	}

	/**
	 * Pops values into the window, so the engine must hold argCount values.
	 */
	public void popArgs(PlayerScriptEngine engine)
	{
		int i = first;
		for(int last = first + argCount; i < last; i++)
		table.getAttribute(i).read(engine);
	}

	/**
	 * Clears both the argument slots and the local slots after them.
	 */
	public void clear(PlayerScriptEngine engine)
	{
		int i = first;
		for(int last = first + argCount + localCount; i < last; i++)
		table.getAttribute(i).clear(engine);
	}
	
	public final UiNode table;
	public final int start;
	// index of the first attribute in the window
	private final int first;
	public final int argCount;
	private final int localCount;
	public final int kind;

}

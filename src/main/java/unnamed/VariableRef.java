package unnamed;

public final class VariableRef
{
	
	public static VariableRef create(int type, VarRange scope, int modes, int argCount, String name)
	{
		switch(type)
		{
		case 0:
			return new VariableRef(scope, modes, argCount, name);
		}
		return null;
	}

	private VariableRef(VarRange scope, int modes, int argCount, String name)
	{
		this.scope = scope;
		index = modes;
		count = argCount;
		base = name;
	}

	/**
	 * Rebinds the same reference to another table, keeping offsets and modes.
	 */
	public final VariableRef changeScope(UiNode baseTable)
	{
		return create(0, VarRange.copyWith(baseTable, scope), index, count, base);
	}

	public final void write(PlayerScriptEngine engine)
	{
		// Bit 0 of index requests a sound; the remaining bits give how many values to drop after
		// executing.
		if(index != 0)
		{
			engine.execute(scope, count);
			int argCount;
			if((argCount = index & 0xfffffffe) != 0)
			engine.dropN(argCount);
		}
		// The sound URL is popped from the engine and resolved against base.
		if((index & 1) != 0 && (handle = engine.openResource(PlayerScriptEngine.resolveUrl(base, engine.popString()), null, true)) != null)
		engine.playSound(handle);
	}

	/**
	 * Stops and frees any playing sound; calling again does nothing.
	 */
	public final void release(PlayerScriptEngine engine)
	{
		if(handle != null)
		{
			engine.stopSound(handle);
			engine.releaseResource(handle, null);
			handle = null;
		}
	}

	private final VarRange scope;
	private final int index;
	private final int count;
	private final String base;
	private Resource handle;
}

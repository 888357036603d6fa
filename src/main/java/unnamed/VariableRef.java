package unnamed;

public final class VariableRef
{
	
	public static VariableRef create(int type, VarRange scope, int modes, int codeOffset, String baseUrl)
	{
		switch(type)
		{
		case 0:
			return new VariableRef(scope, modes, codeOffset, baseUrl);
		}
		return null;
	}

	private VariableRef(VarRange scope, int modes, int codeOffset, String baseUrl)
	{
		this.scope = scope;
		this.modes = modes;
		this.codeOffset = codeOffset;
		this.baseUrl = baseUrl;
	}

	/**
	 * Rebinds the same reference to another table, keeping offsets and modes.
	 */
	public final VariableRef changeScope(UiNode baseTable)
	{
		return create(0, VarRange.copyWith(baseTable, scope), modes, codeOffset, baseUrl);
	}

	public final void write(PlayerScriptEngine engine)
	{
		// Bit 0 of modes requests a sound; the remaining bits are the drop mask, one value dropped
		// per set bit after executing.
		if(modes != 0)
		{
			engine.execute(scope, codeOffset);
			int dropMask;
			if((dropMask = modes & 0xfffffffe) != 0)
			engine.dropN(dropMask);
		}
		// The sound URL is popped from the engine and resolved against baseUrl.
		if((modes & 1) != 0 && (sound = engine.openResource(PlayerScriptEngine.resolveUrl(baseUrl, engine.popString()), null, true)) != null)
		engine.playSound(sound);
	}

	/**
	 * Stops and frees any playing sound; calling again does nothing.
	 */
	public final void release(PlayerScriptEngine engine)
	{
		if(sound != null)
		{
			engine.stopSound(sound);
			engine.releaseResource(sound, null);
			sound = null;
		}
	}

	private final VarRange scope;
	private final int modes;
	private final int codeOffset;
	private final String baseUrl;
	private Resource sound;
}

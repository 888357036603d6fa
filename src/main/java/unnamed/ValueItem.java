package unnamed;

public final class ValueItem extends Node {
	public String text;
	public Variable pendingRequest;
	private final UiNode page;
	private String storageKey;
	private String resolvedKey;
	private boolean stored = false;
	private Resource loadedResource;

	public ValueItem(int type, VarRange owner, int flags, int codeOffset, UiNode page) {
		super(type, owner, flags, codeOffset);
		this.page = page;
	}

	public final void setPosition(PlayerScriptEngine engine, int offsetX, int offsetY) {
		int bits = flags;
		// Types 18 and 21 load a resource, type 5 holds plain text, and every other type binds an
		// editor to a variable.
		if (type == 18 || type == 21) {
			storageKey = (bits & 2) != 0 ? engine.popString() : null;
			resolvedKey = (bits & 1) != 0 ? PlayerScriptEngine.resolveUrl(page.name, engine.popString()) : null;
			// A type-21 key already registered as active is used at once; otherwise the resolved
			// location is opened, and with neither, event 11 is posted.
			if (21 == type && storageKey != null && engine.addActiveResource(storageKey)) {
				stored = true;
				engine.postEditor(10, this);
			} else if (resolvedKey != null) {
				loadedResource = engine.openResource(resolvedKey, this, true);
			} else {
				engine.postEditor(11, this);
			}
			return;
		} else if (type == 5) {
			text = (bits & 1) != 0 ? engine.popString() : "";
			return;
		}
		boolean hasValue;
		// The value bit is 16 for type 8 and 32 otherwise; it is cleared before the rest of the
		// bits give the drop mask, one value for each set bit.
		if (type == 8) {
			hasValue = (bits & 16) != 0;
			if (hasValue) {
				bits ^= 16;
			}
		} else {
			hasValue = (bits & 32) != 0;
			if (hasValue) {
				bits ^= 32;
			}
		}
		text = hasValue ? engine.popString() : "";
		engine.dropN(bits ^ 1);
		Variable variable = owner.table.getAttribute(engine.popInt());
		// Only a non-array variable of type 1 can be edited; anything else throws.
		if (variable.isArray() || variable.getType() != Variable.TK_STRING) {
			throw new RuntimeException();
		}
		pendingRequest = variable;
		engine.setEditor(this);
	}

	public final VarRange resolveTarget(PlayerScriptEngine engine, int key) {
		VarRange result = null;
		ScopeNode scope = getTrait(key);
		if (scope != null) {
			result = scope.target;
		}
		// On key 10 a loaded type-21 resource is cached under its key and released once, unless
		// its data is the no-resource marker.
		if (10 == key && 21 == type && loadedResource != null && loadedResource.data instanceof byte[]) {
			Object data = loadedResource.data;
			if (data != Resource.NO_RESOURCE && storageKey != null) {
				engine.registerPage(storageKey, resolvedKey, (byte[]) data);
				if (engine.addActiveResource(storageKey)) {
					stored = true;
				}
				engine.releaseResource(loadedResource, this);
				loadedResource = null;
			}
		}
		return result;
	}

	public final void onEnd(PlayerScriptEngine engine) {
		// Types 18 and 21 release a resource they still hold.
		if (18 == type || 21 == type) {
			if (loadedResource != null) {
				engine.releaseResource(loadedResource, this);
				loadedResource = null;
			}
		}
		if (18 == type) {
			return;
		}
		if (21 == type) {
			// The active entry is removed only if this item registered it.
			if (stored) {
				engine.removeActiveResource(storageKey);
				stored = false;
			}
			return;
		}
		text = null;
		if (5 != type) {
			pendingRequest = null;
			engine.clearEditor(this);
		}
	}

	public final void readProperties(PlayerScriptEngine engine) {
		super.readProperties(engine);
		if (5 == type) {
			applySoftKeys(engine);
		}
	}

	public final void onFinish(PlayerScriptEngine engine) {
		if (5 == type) {
			applySoftKeys(engine);
		}
		super.onFinish(engine);
	}

	private void applySoftKeys(PlayerScriptEngine engine) {
		ScopeNode scope = getTrait(0);
		if (scope != null) {
			// The F1 and then the F2 soft key label is marked for update when the scope holds that
			// key.
			if (scope.containsValue(engine.keyMapValue("F1"))) {
				engine.setFunctionPending(0);
			}
			if (scope.containsValue(engine.keyMapValue("F2"))) {
				engine.setFunctionPending(1);
			}
		}
	}
}

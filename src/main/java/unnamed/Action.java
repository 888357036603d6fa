/*
 * Carries one call between the script engine and a widget. resolveArgs replaces type markers in an
 * argument array with values popped from the engine. dispatch calls the widget, which may store a
 * result with setValue or fail the call with cancel. After the widget returns, dispatch pushes any
 * stored result back onto the engine according to its runtime type.
 */
package unnamed;

public final class Action {

    private PlayerScriptEngine host;


    public UiNode context;

    /**
     * Result stored by the widget during dispatch; while it stays null, nothing is pushed back.
     */
    private Object value = null;

    private boolean cancelled = false;


    public Action(PlayerScriptEngine host, UiNode context) {
        this.host = host;
        this.context = context;
    }

    public final void dispatch(LinkTarget link, int function) {
        // The widget is called before the cancel check; a widget that does not know the function
        // cancels the action, which then fails.
        link.target.call(link.index, function, this);
        if (cancelled) {
            throw new RuntimeException();
        }

        // Only Integer, String, Boolean and LinkTarget map to an engine push; any other non-null
        // value makes dispatch throw after the widget has already run.
        if (value != null) {
            if (value instanceof Integer) {
                Integer iv = (Integer) value;
                host.pushInt(iv.intValue());
            } else if (value instanceof String) {
                host.pushString((String) value);
            } else if (value instanceof Boolean) {
                Boolean bv = (Boolean) value;
                host.pushBool(bv.booleanValue());
            } else if (value instanceof LinkTarget) {
                LinkTarget tv = (LinkTarget) value;
                host.pushFrame(tv);
            } else {
                throw new RuntimeException();
            }
        }
    }

    // Replaces each type marker in args with a value popped from the engine
    public final boolean resolveArgs(Object[] args) {
        if (args == null) {
            throw new RuntimeException();
        }

        int cnt = args.length;

        // Values are popped in array order, so args[0] receives the first value popped.
        for (int i = 0; i < cnt; i++) {
            if (args[i] == null) {
                throw new RuntimeException();
            }

            // Markers are compared by identity, so only the exact Widget.TYPE_* objects are
            // recognized; any other object reaches the throwing branch.
            if (Widget.TYPE_INT == args[i]) {
                args[i] = new Integer(host.popInt());
            } else if (Widget.TYPE_STRING == args[i]) {
                args[i] = host.popString();
                // A null popped string is stored as an empty string, so string slots never hold
                // null.
                if (args[i] == null) {
                    args[i] = "";
                }
            } else if (Widget.TYPE_BOOL == args[i]) {
                args[i] = new Boolean(host.popBool());
            } else if (Widget.TYPE_LINK == args[i]) {
                args[i] = host.popFrame();
            } else {
                throw new RuntimeException();
            }
        }

        // The result is true whenever the method returns; each failure is a thrown exception
        // instead.
        return true;
    }

    public final void setValue(Object carried) {
        value = carried;
    }

    public final void cancel() {
        cancelled = true;
    }
}

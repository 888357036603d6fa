/*
 * Exposes one script-callable function that returns a property value for a given source and key.
 * It falls back to a caller-supplied default. call checks the table index and function number,
 * unpacks three string arguments and hands the resolved value back through the action.
 */
package unnamed;

public final class PropertiesFunctions extends Widget {
  public final int findIndex(String name) {
    // Only an exact match of this single name maps to table index 0; every other name gives -1,
    // which call then cancels.
    if (("com_dalvavan_Properties".compareTo(name) == 0)) {
      return 0;
    } else {
      return -1;
    }
  }

  public PropertiesFunctions(Object engine) {
    super(engine);
  }

  public final void call(int index, int function, Action action) {
    if ((index != 0)) {
      action.cancel();
      return;
    }

    // Function 0 is the only case; any other function number returns without setting a value or
    // cancelling.
    switch (function) {
    case 0:

      Object[] params;
      params = new Object[3];
      params[0] = Widget.TYPE_STRING;
      params[1] = Widget.TYPE_STRING;
      params[2] = Widget.TYPE_STRING;
      if ((action.resolveArgs(params)))
        action.setValue(resolveProperty((String)params[0],
                                     (String)params[1], (String)params[2]));
    }
  }

  // Looks the key up in the source named by the first argument, else returns the fallback
  private String resolveProperty(String source, String key, String fallback) {
    String stringKey;
    stringKey = null;
    if ((source.equals("jad"))) {
      stringKey = getJadProperty(key);
    } else if ((source.equals("system"))) {
      stringKey = getSystemProperty(key);
    } else if ((source.equals("muglet"))) {
      stringKey = getMugletProperty();
    } else if (source.equals("any")) {
      // For any, sources are tried in a fixed order and the first non-null result wins; an
      // unrecognised source leaves the value null, so the fallback is returned.
      stringKey = getJadProperty(key);
      if ((stringKey == null)) {
        stringKey = getSystemProperty(key);
      }

      if ((stringKey == null)) {
        stringKey = getMugletProperty();
      }
    }

    if ((stringKey == null)) {
      stringKey = fallback;
    }

    return stringKey;
  }

  private String getJadProperty(String key) {
    Object[] args;
    args = new Object[2];
    args[0] = key;
    // The key goes in slot 0 and the result is read from slot 1, which stays null unless the
    // command fills it.
    handleCommand(21, args);
    return (String) args[1];
  }

  private static String getSystemProperty(String key) {
    return System.getProperty(key);
  }

  private static String getMugletProperty() {
    return null;
  }

}

package unnamed;

/**
 * Converter that wraps any view in a PropertiesFunctions widget.
 */
public final class ElementFactory implements Converter
{

	public ElementFactory() {
	}

	public final Widget convert(Object view)
	{
		return new PropertiesFunctions(view);
	}
}

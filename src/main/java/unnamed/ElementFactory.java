package unnamed;

/**
 * Converter that wraps any view in a PropertiesFunctions widget.
 */
public final class ElementFactory implements Converter
{

	public ElementFactory() {
	}

	// <Converter implementation>
	public final Widget convert(Object view)
	{
		return new PropertiesFunctions(view);
	}
	
	// </Converter implementation>
}

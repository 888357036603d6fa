package unnamed;

/**
 * Converter that builds a PropertiesFunctions widget for the engine.
 */
public final class ElementFactory implements Converter
{

	public ElementFactory() {
	}

	public final Widget convert(Object engine)
	{
		return new PropertiesFunctions(engine);
	}
}

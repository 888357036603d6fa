/*
 * Base for script-visible widgets bound to a PlayerScriptEngine host. Scripts register handlers
 * keyed by index and event, each tied to a VarRange and a Frame. dispatch and dispatchRead post a
 * call to the host for every matching handler, and unregister drops a frame's handlers.
 * handleCommand answers numbered requests by forwarding them to the host. The reachable flag and
 * markChildren serve the host's marking of live widgets. Access to the handler list is
 * synchronized on the widget.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import dalvavan.player.midp.PlayerApp;

public abstract class Widget
{
	public static final Object TYPE_INT = new Object();
	public static final Object TYPE_STRING = new Object();
	public static final Object TYPE_BOOL = new Object();
	public static final Object TYPE_LINK = new Object();
	/**
	 * These are private identity tokens placed in element 0 of event arrays; handleEvent compares
	 * them with ==.
	 */
	private static final Object KEY_A = new Object();
	private static final Object KEY_C2 = new Object();
	private static final Object KEY_C = new Object();

	public Widget(Object engine)
	{
		host = (PlayerScriptEngine)engine;
	}
	
	public abstract int findIndex(String name);
	public abstract void call(int index, int function, Action action);
	public void onShow(){}
	public void onScroll(int x, int y){}
	public void paint(PlayerApp painter){}
	public void onHide(){}
	public void onDestroy(){}
	public boolean onKey(int code){return false;}
	public boolean onPointer(int x, int y){return false;}
	public boolean onMessage(int action, Object value){return false;}
	
	/**
	 * Returns 0 before the first registration, so loops need no null check.
	 */
	private int countHandlers()
	{
		return handlers != null ? handlers.size() : 0;
	}

	/**
	 * Detaches and returns the handlers stored under the url. It returns null when there are none
	 * or when the table was never created.
	 */
	private Vector removeHandlers(String url)
	{
		Vector v = null;
		if(keyedHandlers != null)
		v = (Vector)keyedHandlers.remove(url);
		return v;
	}

	private void addPending(Object data[])
	{
		if(pending == null)
		pending = new Vector();
		pending.addElement(data);
	}

	private boolean removePending(Object data[])
	{
		if(pending != null)
		return pending.removeElement(data);
		else
		return false;
	}
	
	/**
	 * Each handler entry is {int[]{index, event}, vars, frame}.
	 */
	public final synchronized void register(int index, int event, VarRange vars, Frame frame)
	{
		if(handlers == null)
		handlers = new Vector();
		Object data[] = new Object[3];
		data[0] = new int[] {
			index, event
		};
		data[1] = vars;
		data[2] = frame;
		handlers.addElement(data);
	}

	public final synchronized void unregister(Frame frame)
	{
		// Walks backwards so that removeElementAt does not shift entries still to be visited.
		// Every handler whose frame equals the given one is removed.
		for(int n = countHandlers(), i = n; i-- > 0;)
		{
			Object data[] = (Object[])handlers.elementAt(i);
			if(((Frame)data[2]).equals(frame))
			handlers.removeElementAt(i);
		}
	}

	public final void markReachable()
	{
		reachable = true;
	}

	public final void clearReachable()
	{
		reachable = false;
	}
	
	/**
	 * Every handler matching index and event receives the same argv.
	 */
	public final synchronized void dispatch(int index, int event, Object[] argv)
	{
		// A match needs both index and event to be equal. The handler's VarRange is passed through
		// even when it is null.
		for(int n = countHandlers(), i = 0; i < n; i++)
		{
			Object[] handler = (Object[])handlers.elementAt(i);
			int[] key = (int[])handler[0];
			int handlerIndex = key[0];
			int handlerEvent = key[1];
			if(handlerIndex == index && handlerEvent == event)
			{
				VarRange vars = (VarRange)handler[1];
				
				host.postCall(vars, argv);
			}
		}
	}

	public final synchronized void dispatchRead(int index, int event, int count, PlayerScriptEngine engine)
	{
		// j counts arguments already popped across all handlers, so only the first matching
		// handler with a VarRange pops them. The arguments are popped in slot order, so the top of
		// the stack becomes argument 0.
		int j = 0;
		Object argv[] = new Object[count];
		for(int n = countHandlers(), i = 0; i < n; i++)
		{
			Object[] handler = (Object[])handlers.elementAt(i);
			int[] key = (int[])handler[0];
			int handlerIndex = key[0];
			int handlerEvent = key[1];
			if(handlerIndex == index && handlerEvent == event)
			{
				VarRange vars = (VarRange)handler[1];
				if(vars != null)
				{
					// Any later handler with a different argument count throws, even after the
					// arguments were already popped for an earlier handler.
					if(count != vars.argCount)
					throw new RuntimeException();
					// arguments are popped once and shared by all matching handlers
					for(; j < count; j++)
					{
						Variable var = vars.get(j);
						switch(var.getType())
						{
						case Variable.TK_INT:
							argv[j] = new Integer(engine.popInt());
							break;
						case Variable.TK_STRING:
							argv[j] = engine.popString();
							break;
						case Variable.TK_BOOL:
							argv[j] = engine.popBool() ? PlayerScriptEngine.TRUE_VALUE : PlayerScriptEngine.FALSE_VALUE;
							break;
						case Variable.TK_LINK:
							argv[j] = engine.popFrame();
							break;
						default:
							throw new RuntimeException();
						}
					}

				}
				host.postCall(vars, argv);
			}
		}
		// drop the arguments no handler consumed
		for(; j < count; j++)
		engine.dropTop();
		
	}
	
	/**
	 * Handle commands of a custom type.<br/>
	 * 
	 * @return the command's result code.
	 */
	public final int handleCommand(int code, Object arg)
	{
		// Code 3 returns 1 without acting. Unknown codes return 0.
		switch(code)
		{
			case 3:
				return 1;

			case 5:
				// handleEvent accepts arrays tagged KEY_C without any further checks.
				Object[] eventData = {KEY_C, arg};
				host.postWidgetEvent(this, eventData);
				return 1;

			case 6:
				Object[] frameData;
				// arg is {widget, page}. Code 7 adds an Integer attribute in slot 2, while code 6
				// passes -1 instead. Both return the id of the resource that was requested.
				Widget from = (Widget)(frameData = (Object[])arg)[0];
				String page = (String)frameData[1];
				Resource ref;
				ref = host.requestResource(page, from, -1);
				return ref.id;
				
			case 7:
				Object[] frameData2;
				Widget from2 = (Widget)(frameData2 = (Object[])arg)[0];
				String page2 = (String)frameData2[1];
				Integer attr = (Integer)frameData2[2];
				ref = host.requestResource(page2, from2, attr.intValue());
				return ref.id;
				
			case 8:
				Object[] boolData;
				// arg is {name, Boolean}. True tries the lock and returns 1 on success or 0 on
				// failure; false unlocks and returns 1.
				String what = (String)(boolData = (Object[])arg)[0];
				if(((Boolean)boolData[1]).booleanValue())
				return host.lockStorage(what) ? 1 : 0;
				host.unlockStorage(what);
				return 1;
				
			case 9:
				return host.getAvailableSpace();
				
			case 21:
				Object[] propData;
				(propData = (Object[])arg)[1] = host.player.getAppProperty((String)propData[0]);
				return 0;
				
			case 36:
				Displayable toShow = (Displayable)arg;
				host.setDisplay(toShow);
				return 0;
				
			case 37:
				Displayable toHide = (Displayable)arg;
				host.clearDisplay(toHide);
				return 0;

			default:
				return 0;
		}
	}

	/**
	 * All handlers stored under the resource's name are detached together. Each one is added to
	 * pending, its resource in slot 2 is released, and the entry is posted back as an event, so
	 * handleEvent can find it again by identity.
	 */
	public final void notifyChanged(Resource arg)
	{
		Vector vector = null;
		if((vector = removeHandlers(arg.name)) == null)
		return;
		for(int i = 0, n = vector.size(); i < n; i++)
		{
			Object handlerData[] = (Object[])vector.elementAt(i);
			addPending(handlerData);
			host.releaseResource((Resource)handlerData[2], this);
			host.postWidgetEvent(this, handlerData);
		}

	}

	public final void handleEvent(Object data)
	{
		// Entries tagged KEY_C2 or KEY_A are ignored unless they are still pending. Removing them
		// from pending makes any second delivery a no-op. Any other tag except KEY_C throws.
		Object resp[] = (Object[])data;
		if(KEY_C2 == resp[0])
		{
			if(!removePending(resp))
			return;
			Resource ref = (Resource)resp[2];
			if(ref.data != null && ref.data instanceof byte[])
			return;
		} else
		if(KEY_A == resp[0])
		{
			if(!removePending(resp))
			return;
			Resource ref = (Resource)resp[2];
			if(ref.data != null && !(ref.data instanceof byte[]) && ref.data != Resource.NO_RESOURCE)
			return;
		} else
		if(KEY_C != resp[0])
		throw new RuntimeException();
	}

	public final void markChildren()
	{
		if(children != null)
		{
			for(int i = 0, n = children.size(); i < n; i++)
			{
				Widget child = (Widget)children.elementAt(i);
				// Each child is handed to the host to be marked, and none is marked directly here.
				host.markWidget(child);
			}
		}
	}
	
	public final PlayerScriptEngine host;
	private Vector handlers = null;
	private Hashtable keyedHandlers = null;
	private Vector pending = null;
	private Vector children = null;
	public boolean reachable = false;
}

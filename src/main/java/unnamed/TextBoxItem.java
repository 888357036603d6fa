/*
 * A script-controlled text input backed by an LCDUI TextBox. call() dispatches numbered script
 * functions that read or set the text, title, constraints, input mode, maximum size and commands.
 * While no TextBox exists, settings are kept in fields and applied when onShow builds a new one.
 * While it exists, getters read back from it and setters write through. Command selections are
 * reported to the script through dispatch.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import dalvavan.player.midp.PlayerApp;

public final class TextBoxItem extends Widget implements CommandListener {
	/**
	 * Maximum text size found by the first instance's probe and reused by later ones; zero means
	 * not yet probed.
	 */
	private static int cachedMaxSize = 0;

	private TextBox textBox = null;
	private String title = "";
	private String text = "";
	private int maxSize = 0;
	private int constraints = 0;
	private String inputMode = null;
	private Vector commands = new Vector();

	public TextBoxItem(Object engine) {
		super(engine);
		if (cachedMaxSize <= 0) {
			// Find the largest size the device accepts, halving down to 256.
			int probe = 8192;
			boolean found = false;
			while (!found) {
				try {
					// Any IllegalArgumentException from the constructor halves the probe. E.g. if
					// 8192 fails and 4096 succeeds, the cached size is the maximum that box
					// reports.
					textBox = new TextBox("", "", probe, 0);
					found = true;
				} catch (IllegalArgumentException ex) {
					textBox = null;
					probe /= 2;
					// When 256 fails inside the try, halving gives 128, which is raised back to
					// 256 for one last attempt that is not caught.
					if (probe < 256) {
						probe = 256;
						textBox = new TextBox("", "", probe, 0);
						found = true;
						break;
					}
				}
			}
			// The reported maximum may be smaller than the size requested. The probe box is then
			// dropped, because onShow builds the real one.
			cachedMaxSize = textBox.getMaxSize();
			textBox = null;
		}
		maxSize = cachedMaxSize;
	}

	public final int findIndex(String name) {
		// Gives index 0 only for the exact name uie_TextBox; any other name gives -1.
		return "uie_TextBox".compareTo(name) == 0 ? 0 : -1;
	}

	public final void call(int index, int function, Action a) {
		// Function codes: 0 caret, 1/2 set/get text, 3/4 set/get base constraint, 5/6 set/test a
		// modifier, 7 input mode, 8/9 set/get maximum size, 10 add command, 11 title.
		switch (function) {
		case 0: {
			// The caret is reported as -1 while no TextBox exists.
			int caret = -1;
			if (textBox != null) {
				caret = textBox.getCaretPosition();
			}
			a.setValue(new Integer(caret));
			return;
		}
		case 1: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_STRING;
			if (a.resolveArgs(args)) {
				text = (String) args[0];
				// The text is cut to maxSize before it is stored or handed to the box.
				truncateText();
				if (textBox != null) {
					textBox.setString(text);
				}
				return;
			}
			break;
		}
		case 2:
			if (textBox != null) {
				text = textBox.getString();
			}
			a.setValue(text);
			return;
		case 3: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_INT;
			if (a.resolveArgs(args)) {
				int c = 0;
				// Only codes 0 to 5 are recognised, each mapping to itself (TextField ANY through
				// DECIMAL); any other code gives 0.
				switch (((Integer) args[0]).intValue()) {
				case 1:
					c = 1;
					break;
				case 2:
					c = 2;
					break;
				case 3:
					c = 3;
					break;
				case 4:
					c = 4;
					break;
				case 5:
					c = 5;
					break;
				case 0:
					c = 0;
					break;
				}
				// Replace the base constraint, keep the modifier bits.
				constraints = (constraints & ~TextField.CONSTRAINT_MASK) | c;
				// E.g. PASSWORD|NUMERIC set with code 1 becomes PASSWORD|EMAILADDR.
				if (textBox != null) {
					textBox.setConstraints(constraints);
				}
				return;
			}
			break;
		}
		case 4: {
			if (textBox != null) {
				constraints = textBox.getConstraints();
			}
			int base = 0;
			// Any base outside 0 to 5 is reported as 0.
			switch (constraints & TextField.CONSTRAINT_MASK) {
			case 1:
				base = 1;
				break;
			case 2:
				base = 2;
				break;
			case 3:
				base = 3;
				break;
			case 4:
				base = 4;
				break;
			case 5:
				base = 5;
				break;
			case 0:
				base = 0;
				break;
			}
			a.setValue(new Integer(base));
			return;
		}
		case 5: {
			Object[] args = new Object[2];
			args[0] = Widget.TYPE_INT;
			args[1] = Widget.TYPE_BOOL;
			if (a.resolveArgs(args)) {
				int flag = constraintFlag(((Integer) args[0]).intValue());
				// An unknown modifier code leaves the constraints unchanged, but they are still
				// written to the box.
				if (flag != 0) {
					if (((Boolean) args[1]).booleanValue()) {
						constraints |= flag;
					} else {
						constraints &= ~flag;
					}
				}
				if (textBox != null) {
					textBox.setConstraints(constraints);
				}
				return;
			}
			break;
		}
		case 6: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_INT;
			if (a.resolveArgs(args)) {
				if (textBox != null) {
					constraints = textBox.getConstraints();
				}
				boolean bit = false;
				int flag = constraintFlag(((Integer) args[0]).intValue());
				if (flag != 0) {
					bit = (constraints & flag) != 0;
				}
				// Reports false for an unknown modifier code.
				a.setValue(new Boolean(bit));
				return;
			}
			break;
		}
		case 7: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_STRING;
			if (a.resolveArgs(args)) {
				inputMode = (String) args[0];
				if (textBox != null) {
					textBox.setInitialInputMode(inputMode);
				}
				return;
			}
			break;
		}
		case 8: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_INT;
			if (a.resolveArgs(args)) {
				maxSize = ((Integer) args[0]).intValue();
				if (textBox != null) {
					// setMaxSize returns the capacity actually assigned, which may be smaller, so
					// the text is then truncated to that.
					maxSize = textBox.setMaxSize(maxSize);
				}
				truncateText();
				return;
			}
			break;
		}
		case 9:
			if (textBox != null) {
				maxSize = textBox.getMaxSize();
			}
			a.setValue(new Integer(maxSize));
			return;
		case 10: {
			Object[] args = new Object[2];
			args[0] = Widget.TYPE_STRING;
			args[1] = Widget.TYPE_INT;
			if (a.resolveArgs(args)) {
				int cmdType = -1;
				// Only the MIDP Command types 1 to 8 (SCREEN through ITEM) are accepted; any other
				// type adds no command.
				switch (((Integer) args[1]).intValue()) {
				case 1:
					cmdType = 1;
					break;
				case 2:
					cmdType = 2;
					break;
				case 3:
					cmdType = 3;
					break;
				case 4:
					cmdType = 4;
					break;
				case 5:
					cmdType = 5;
					break;
				case 6:
					cmdType = 6;
					break;
				case 7:
					cmdType = 7;
					break;
				case 8:
					cmdType = 8;
					break;
				}
				if (cmdType >= 0) {
					// Commands are kept in the list so onShow can add them to each new TextBox;
					// all use priority 1.
					Command cmd = new Command((String) args[0], cmdType, 1);
					commands.addElement(cmd);
					if (textBox != null) {
						textBox.addCommand(cmd);
					}
				}
				return;
			}
			break;
		}
		case 11: {
			Object[] args = new Object[1];
			args[0] = Widget.TYPE_STRING;
			if (a.resolveArgs(args)) {
				title = (String) args[0];
				if (textBox != null) {
					textBox.setTitle(title);
				}
				return;
			}
			break;
		}
		default:
			// Unknown functions are cancelled; recognised functions whose arguments fail to resolve
			// fall out without cancelling.
			a.cancel();
		}
	}

	// Maps a script code to the matching TextField modifier flag.
	private static int constraintFlag(int code) {
		// Codes outside 1 to 6 give 0, which callers treat as no flag.
		int flag = 0;
		switch (code) {
		case 1:
			flag = TextField.PASSWORD;
			break;
		case 2:
			flag = TextField.UNEDITABLE;
			break;
		case 3:
			flag = TextField.SENSITIVE;
			break;
		case 4:
			flag = TextField.NON_PREDICTIVE;
			break;
		case 5:
			flag = TextField.INITIAL_CAPS_WORD;
			break;
		case 6:
			flag = TextField.INITIAL_CAPS_SENTENCE;
			break;
		}
		return flag;
	}

	public final void onHide() {
		if (textBox != null) {
			handleCommand(37, textBox);
		}
	}

	public final void onShow() {
		// Truncating first keeps the initial text within maxSize, which the TextBox constructor
		// requires.
		truncateText();
		// A new box is built from the stored fields on every show, so settings made while no box
		// existed take effect here.
		textBox = new TextBox(title, text, maxSize, constraints);
		if (textBox != null) {
			// Takes the box's reported capacity, which may be below the stored size.
			maxSize = textBox.getMaxSize();
			if (inputMode != null) {
				textBox.setInitialInputMode(inputMode);
			}
			int count = commands.size();
			for (int i = 0; i < count; i++) {
				Command cmd = (Command) commands.elementAt(i);
				if (cmd != null) {
					textBox.addCommand(cmd);
				}
			}
			// Registering this object routes command selections to commandAction.
			textBox.setCommandListener(this);
		}
	}

	public final void onDestroy() {
		// Only the box is dropped; later getters use the stored fields.
		textBox = null;
	}

	public final void onScroll(int x, int y) {
		if (textBox != null) {
			handleCommand(36, textBox);
		}
	}

	/**
	 * Draws nothing on the canvas; input goes through the TextBox, which is a separate screen.
	 */
	public final void paint(PlayerApp app) {
	}

	public final void commandAction(Command cmd, Displayable disp) {
		Object[] args = new Object[2];
		args[0] = cmd.getLabel();
		args[1] = new Integer(cmd.getCommandType());
		// The script receives the command's label and type as a two-element array, dispatched with
		// codes 0 and 0.
		dispatch(0, 0, args);
	}

	// Cuts the text down to the maximum size.
	private void truncateText() {
		// Null text is left alone. E.g. a 10-character text with maxSize 4 keeps its first 4
		// characters.
		if (text != null && text.length() > maxSize) {
			text = text.substring(0, maxSize);
		}
	}
}

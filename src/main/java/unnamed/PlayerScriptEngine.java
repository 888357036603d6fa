/*
 * Runs a bytecode-scripted page player: page resources are parsed into UiNode trees, and their
 * handlers run on a typed stack interpreter in execute. A loader thread in run takes url/item
 * pairs from messageQueue, fetches bytes from class resources, storage or the network, and posts
 * the results back as events. Events wait in a time-ordered ring headed by eventQueueHead, and
 * drainEvents pulls each due one into runEvent. runEvent runs the chosen handler under the engine
 * lock, then, outside the lock, syncs function labels, editor and display and repaints the dirty
 * rectangle. Loaded resources are reference counted, with unreferenced URLs kept in a bounded
 * recent-first list, and script-created displays are swept by a mark pass from the current page.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import dalvavan.player.midp.PlayerApp;

public final class PlayerScriptEngine extends Widget implements Runnable {

    /**
     * Identity sentinels for boolean bag items; bag code compares them with == and serializeBag
     * writes each as its own tag byte, and TRUE_VALUE below plays the matching role.
     */
    public static final Object FALSE_VALUE = new Object();

    public static final Object TRUE_VALUE = new Object();

    /**
     * Day number since the epoch (UTC) when the engine was built; built-in 3 reports milliseconds
     * elapsed since the start of that day.
     */
    private final int startDay = currentDay();

    public final PlayerApp player;

    /**
     * Names of top-level pages that were left, newest last; popPage reopens from the end.
     */
    private final Vector pageHistory = new Vector();

    /**
     * Entered pages sorted by ascending level, with later entries on top: dispatch and handler
     * lookup walk from the end, painting walks from the start.
     */
    private final Vector pages = new Vector();

    private UiNode currentPage;

    /**
     * 0 before start, 1 running, 2 paused, 3 stopped; it is volatile because the loader thread
     * reads it in run under the messageQueue lock, while writers hold eventQueueHead or no lock.
     */
    private volatile int state = 0;

    /**
     * Left, top, right, bottom of the area to repaint; runEvent resets it to an inverted empty box
     * so the next expandDirty call defines it.
     */
    private int[] dirtyRect;

    /**
     * The setters only record the wanted editor and clear this flag; syncEditor pushes the change
     * to the player once, after an event that changed layout.
     */
    private boolean editorSynced = true;

    private ValueItem activeEditor;

    private Displayable activeDisplay;

    private boolean displaySynced = true;

    /**
     * Slot 0 stands for the F1 key mapping and slot 1 for F2, as updateFunctionLabels reads them.
     */
    private final boolean[] functionKeyPending = new boolean[2];

    private final String[] functionLabels = new String[2];

    /**
     * Payload of the event being handled, exposed to scripts by built-in 74 and cleared after each
     * handler run.
     */
    private Object eventData;

    /**
     * Maps a Resource still loading to a Vector of owners waiting for its data; notifyListeners
     * removes the whole entry when the data arrives.
     */
    private final Hashtable listeners = new Hashtable();

    /**
     * Stored as a resource's data when loading produced nothing, so owners can tell a failed load
     * from one still in progress (data null).
     */
    private static final Object NO_RESOURCE = Resource.NO_RESOURCE;

    /**
     * URL to Resource for every known resource, referenced or not.
     */
    private final Hashtable resources = new Hashtable();

    /**
     * URLs of resources nobody holds, most recently released at index 0; trimCache drops from the
     * tail, so the oldest go first.
     */
    private final Vector resourceOrder = new Vector();

    /**
     * Number of unreferenced resources kept in resourceOrder before older ones are evicted.
     */
    private final int cacheLimit;

    /**
     * Sentinel of a circular singly linked list; head.next == head means the queue is empty.
     */
    private final EventNode eventQueueHead;

    /**
     * Time reference, as a truncated millisecond count, that event times are measured from;
     * resumeTimer resets it.
     */
    private int timerStart = millisSinceDay(0);

    /**
     * Four parallel stacks share one index, stackTop; each slot is read through whichever array
     * matches the type pushed there, so pushes and pops of every type move the same index.
     */
    private String[] stringStack = new String[16];

    private int[] intStack = new int[16];

    private boolean[] boolStack = new boolean[16];

    private Object[] objectStack = new Object[16];

    private int stackTop = 0;

    /**
     * Current length of all four stack arrays; growStacks keeps them equal.
     */
    private int stackCapacity = 16;

    /**
     * Flat list of alternating entries, a URL followed by its item (a Resource or REMOVE_MARKER);
     * the loader always removes them two at a time.
     */
    private final Vector messageQueue = new Vector();

    /**
     * Item that tells the loader to remove the URL from player storage instead of loading it.
     */
    private static final Object REMOVE_MARKER = new Object();

    /**
     * Bag name to Vector of items (String, Integer, the boolean sentinels or null).
     */
    private final Hashtable bags = new Hashtable();

    /**
     * Name to registered page or built-in factory object, filled by registerPage and on demand by
     * getResource.
     */
    private Hashtable cachedPages = new Hashtable();

    /**
     * One entry per addActiveResource call, so duplicates act as a reference count for
     * removeActiveResource.
     */
    private Vector activeResources = new Vector();

    /**
     * Set by requestCollect; runEvent runs collectDisplays at its end only when it is set.
     */
    private boolean collectPending = false;

    /**
     * Widgets handed out by getDisplayable, swept by collectDisplays when no longer reachable.
     */
    private final Vector displayStack = new Vector();

    /**
     * Whole days since the epoch, from dividing the millisecond clock by the 86400000 milliseconds
     * in a day.
     */
    private static int currentDay() {
        return (int)(System.currentTimeMillis() / 86400000L);
    }

    /**
     * The cast keeps only the low 32 bits, but differences between two such readings still come
     * out right while they are less than about 24.8 days apart, which is how the event timer uses
     * millisSinceDay(0).
     */
    private static int millisSinceDay(int day) {
        return (int)(System.currentTimeMillis() - day * 86400000L);
    }

    public PlayerScriptEngine(PlayerApp player, int cacheLimit) {
        super(null);
        this.player = player;
        this.cacheLimit = cacheLimit;
        // Starts dirty over the whole screen, so the first event that reaches the repaint step
        // redraws everything.
        dirtyRect = new int[] {
            0, 0,
            this.player.getWidth(),
            this.player.getHeight()
        };
        // Kind -1 marks the sentinel; linking it to itself gives the empty ring that schedule and
        // nextEvent expect.
        eventQueueHead = new EventNode(-1, null, 0);
        eventQueueHead.next = eventQueueHead;
    }

    public final void start(String url, String clearUrl, String tableUrl) {
        // Set before anything is queued, so schedule measures due times against the running timer
        // from the first post.
        state = 1;
        // Queued ahead of the first page load, and the single loader thread takes pairs in order,
        // so the storage entry is removed before the start page is fetched.
        if (clearUrl != null) queueMessage(clearUrl, REMOVE_MARKER);

        UiNode page = new UiNode(url);
        page.skipsHistory = true;
        if (tableUrl != null) {
            // An empty table URL is treated like null; the ResourceTable is notified through
            // notifyListeners when its data arrives.
            if (tableUrl.length() > 0) openResource(tableUrl, new ResourceTable(), false);
        }
        // The start page skips history, so the first navigation records it but going back past it
        // falls to unloadAll; the loader thread (this) and the player thread start after the first
        // requests are queued.
        openResource(url, page, true);
        (new Thread(this)).start();
        (new Thread(player)).start();
    }

    /**
     * Both delegate to the timer, which shifts pending due times so paused time does not count;
     * see pauseTimer and resumeTimer.
     */
    public final void pause() {
        pauseTimer();
    }

    public final void resume() {
        resumeTimer();
    }

    /**
     * Below 51200 free bytes, or when forced, every unreferenced cached resource is dropped
     * through trimAll.
     */
    private void flushIfLowMemory(boolean force) {
        if (force || Runtime.getRuntime().freeMemory() < 51200L)
            trimAll();
    }

    /**
     * True for exactly the four key codes 8 through 11, false for any other value.
     */
    public static boolean isSoftKey(int keyCode) {
        switch (keyCode) {
        case 8:
        case 9:
        case 10:
        case 11:
            return true;
        }
        return false;
    }

    /**
     * Only a different editor clears the sync flag, so setting the same one again causes no player
     * call.
     */
    public final void setEditor(ValueItem editor) {
        if (editor != activeEditor) {
            activeEditor = editor;
            editorSynced = false;
        }
    }

    /**
     * Clears only when the given editor is the active one, so a stale editor cannot hide a newer
     * one.
     */
    public final void clearEditor(ValueItem editor) {
        if (editor == activeEditor) {
            activeEditor = null;
            editorSynced = false;
        }
    }

    /**
     * Runs after event handling, outside the runEvent lock; the active editor's pendingRequest
     * must be non-null, because its string is passed to showEditor.
     */
    private synchronized void syncEditor() {
        if (!editorSynced) {
            if (activeEditor != null) {
                String text = activeEditor.text;
                Variable pendingRequest = activeEditor.pendingRequest;
                player.showEditor(text, pendingRequest.getString());
            } else {
                player.hideEditor();
            }
            editorSynced = true;
        }
    }

    /**
     * Same deferred pattern as the editor: record the change now, apply it in syncDisplay.
     */
    public final void setDisplay(Displayable display) {
        if (display != activeDisplay) {
            activeDisplay = display;
            displaySynced = false;
        }
    }

    public final void clearDisplay(Displayable displayable) {
        if (displayable == activeDisplay) {
            activeDisplay = null;
            displaySynced = false;
        }
    }

    /**
     * A null display makes the player go back to its canvas.
     */
    private synchronized void syncDisplay() {
        if (!displaySynced) {
            if (activeDisplay != null)
                player.setDisplay(activeDisplay);
            else
                player.restoreCanvas();
            displaySynced = true;
        }
    }

    /**
     * Maps a type code to a node class: 20 container, 0 and 9 text, 1 image, 2 clip, 3 oval, 4 and
     * 6 polygon, 8/18/21/5/10 ValueItem, 7 plain node; any other code gives a plain Node of type
     * -1, and codes 1 and the ValueItem codes need a non-null context.
     */
    public static Node createElement(int type, VarRange range, int flags, int codeOffset, UiNode context) {
        switch (type) {
        case 20:
            return new ContainerWidget(type, range, flags, codeOffset);
        case 0:
        case 9:
            return new TextElement(type, range, flags, codeOffset);
        case 1:
            return new ImageNode(range, flags, codeOffset, context.name);
        case 2:
            return new ClipElement(range, flags, codeOffset);
        case 3:
            return new OvalShape(range, flags, codeOffset);
        case 4:
        case 6:
            return new PolyNode(type, range, flags, codeOffset);
        case 8:
        case 18:
        case 21:
        case 5:
        case 10:
            return new ValueItem(type, range, flags, codeOffset, context);
        case 7:
            return new Node(type, range, flags, codeOffset);
        default:
            return new Node(-1, range, flags, codeOffset);
        }
    }

    /**
     * For a top-level page an UNLOAD key press is posted first; both events get delay 0 and
     * schedule keeps equal times in arrival order, so the old page handles the unload before the
     * new one is entered.
     */
    private void enterPage(UiNode page) {
        if (page.parent == null) postKeyPress(keyMapValue("UNLOAD"));
        post(new EventNode(0, page, 0));
    }

    /**
     * The pair travels as one payload and is unpacked by runEvent kind 8 on the event side, so
     * resource data is only set there.
     */
    private void postResource(Resource resource, Object value) {
        Object[] data = new Object[] {resource, value};
        post(new EventNode(8, data, 0));
    }

    public final void postEditor(int arg, ValueItem editor) {
        post(new EventNode(7, editor, arg));
    }

    /**
     * unloadAll queues the unload key and the stop event; reset runs the same two steps at once on
     * the caller's thread.
     */
    public final void unloadAll() {
        postKeyPress(keyMapValue("UNLOAD"));
        post(new EventNode(10, null, 0));
    }

    public final void reset() {
        runKeyPress(keyMapValue("UNLOAD"));
        runEvent(new EventNode(10, null, 0));
    }

    /**
     * Queued key presses carry no key name, so eventData stays null for them, while runKeyPress
     * below includes the name.
     */
    public final void postKeyPress(int keyCode) {
        post(new EventNode(3, null, keyCode));
    }

    public final void postKeyDown(int keyCode) {
        post(new EventNode(12, PlayerApp.keyName(keyCode), keyCode));
    }

    public final void postKeyUp(int keyCode) {
        post(new EventNode(13, PlayerApp.keyName(keyCode), keyCode));
    }

    private void runKeyPress(int keyCode) {
        runEvent(new EventNode(3, PlayerApp.keyName(keyCode), keyCode));
    }

    /**
     * Kind 4 event: the text becomes the active editor's request value in runEvent, then the key
     * code is dispatched.
     */
    public final void postEditorText(int keyCode, String text) {
        post(new EventNode(4, text, keyCode));
    }

    /**
     * Wrapped as kind 6 with the message kind in arg; runEvent dispatches it to frames under that
     * kind, and the loader uses 1 for failure, 2 for start and 3 for success.
     */
    private void postMessage(int kind, Object data) {
        post(new EventNode(6, data, kind));
    }

    /**
     * Runs at once rather than queueing; x goes in the low 16 bits and y in the high 16, for
     * example x=100, y=200 gives 100 | 200<<16 = 13107300, which runEvent splits back with short
     * casts, so each coordinate survives in the range -32768..32767.
     */
    public final void postPointerPress(int x, int y) {
        runEvent(new EventNode(5, null, x & 65535 | y << 16));
    }

    public final void playSound(Resource resource) {
        player.playSound(resource);
    }

    public final void stopSound(Resource resource) {
        player.stopSound(resource);
    }

    public final void postKeyFocus() {
        postMessage(4, null);
    }

    public final void postDone() {
        postMessage(5, null);
    }

    /**
     * Marks the whole screen dirty, then posts kind 9, which runs no handler but reaches
     * runEvent's repaint step.
     */
    public final void repaintAll() {
        expandDirty(0, 0, player.getWidth(), player.getHeight());
        post(new EventNode(9, null, 0));
    }

    /**
     * Pages are painted in list order, so higher-level and later pages paint over earlier ones;
     * within a page only shown frames paint.
     */
    public final void paintPages(PlayerApp app) {
        int count = pages.size();
        for (int i = 0; i < count; i++) {
            UiNode page = (UiNode)pages.elementAt(i);
            Frame[] behaviors = page.behaviors;
            if (behaviors != null) {
                Frame behavior;
                for (int j = 0; j < behaviors.length; j++)
                    if ((behavior = behaviors[j]).shown) behavior.paint(app);
            }
        }
    }

    public final int keyMapValue(String keyName) {
        return player.getKeyMapValue(keyName);
    }

    public final int keyCount(String keyName) {
        return player.getPlayerKeyCount(keyName);
    }

    public final int nthKey(String keyName, int index) {
        return player.getNthPlayerKey(keyName, index);
    }

    /**
     * Searches from the topmost page down and returns the first node a page reports for the kind
     * and key, or null.
     */
    private Node findHandler(int kind, int keyCode) {
        for (int i = pages.size(); --i >= 0; ) {
            UiNode page = (UiNode)pages.elementAt(i);
            Node node;
            if ((node = page.findTerm(kind, keyCode)) != null) return node;
        }
        return null;
    }

    /**
     * Only marks the slot; updateFunctionLabels recomputes its label after the next event that
     * changes layout.
     */
    public final void setFunctionPending(int index) {
        functionKeyPending[index] = true;
    }

    /**
     * For each pending slot, finds the kind-0 handler for the F1 or F2 mapping, takes its text
     * when it is a ValueItem and null otherwise, and returns true if any label differs from the
     * stored one.
     */
    private synchronized boolean updateFunctionLabels() {
        boolean changed = false;
        for (int i = functionKeyPending.length; --i >= 0; ) {
            if (functionKeyPending[i]) {
                int keyCode = (i == 0) ? keyMapValue("F1") : keyMapValue("F2");
                Node node = findHandler(0, keyCode);
                String newLabel = (node instanceof ValueItem) ? ((ValueItem)node).text : null;
                String oldLabel = functionLabels[i];
                // Equal references, including both null, count as unchanged; otherwise equals
                // decides, so null versus a string counts as a change.
                if (oldLabel != newLabel && (oldLabel == null || !oldLabel.equals(newLabel))) {
                    functionLabels[i] = newLabel;
                    changed = true;
                }
                functionKeyPending[i] = false;
            }
        }
        return changed;
    }

    private void applyFunctionLabels() {
        player.setFunctionLabels(functionLabels);
    }

    /**
     * Grows the box to cover the given edges; after runEvent's reset (left=width, top=height,
     * right=0, bottom=0) the first call takes on the new box's edges wherever they fall inside the
     * screen.
     */
    public final void expandDirty(int left, int top, int right, int bottom) {
        int[] rect = dirtyRect;
        if (left < rect[0]) rect[0] = left;
        if (top < rect[1]) rect[1] = top;
        if (right > rect[2]) rect[2] = right;
        if (bottom > rect[3]) rect[3] = bottom;
    }

    /**
     * Handles one event: within the lock, chooses a handler by kind or dispatches to frames, runs
     * it, then captures and resets the dirty box; outside the lock it syncs labels, editor and
     * display, repaints, and runs a pending collection. Any Throwable is swallowed, so a failing
     * script ends only this event.
     */
    private void runEvent(EventNode event) {
        try {
        boolean layoutChanged = false;
        int dx=0,dy=0,dw=0,dh=0;
        // Script execution and page changes happen under the engine lock; the player calls after
        // the block run without it.
        synchronized (this) {
            VarRange handler = null;
            Object data = event.payload;
            int arg = event.arg;
            switch (event.kind) {
            case 1: {
                Frame frame = (Frame)data;
                // Delayed show from execute; it runs only when the frame's pendingShow is still
                // this very event, so an event replaced by a later schedule does nothing.
                if (frame.pendingShow == event) handler = frame.showHandler;
                break;
            }
            case 0: {
                UiNode page = (UiNode)data;
                // setCurrentPage returns false when a child page's parent is no longer entered, in
                // which case no scope handler runs.
                if (setCurrentPage(page)) handler = page.scope;
                break;
            }
            case 6:
                eventData = data;
                // Loader and script messages go to frames under the message kind held in arg.
                layoutChanged = dispatchToPages(arg, eventData);
                break;
            case 3:
                eventData = data;
                layoutChanged = dispatchToPages(0, new Integer(arg));
                // When no frame took the key and it is the F1 mapping, the key acts as going back
                // a page.
                if (!layoutChanged && arg == keyMapValue("F1")) popPage();
                break;
            case 8: {
                Object[] pair = (Object[])data;
                Resource resource = (Resource)pair[0];
                Object value = pair[1];
                // The data is set before listeners run, so owners reading resource.data see it;
                // shared resources with real data are also passed to the player.
                resource.data = value;
                notifyListeners(resource);
                if (value != NO_RESOURCE && resource.isShared())
                    player.handleResource(resource);
                break;
            }
            case 4:
                // Ignored when no editor is active; otherwise the text fills the pending request,
                // the editor is cleared, and the key is dispatched as kind 0.
                if (activeEditor != null) {
                    Variable request = activeEditor.pendingRequest;
                    request.value = (String)data;
                    clearEditor(activeEditor);
                    dispatchToPages(0, new Integer(arg));
                    layoutChanged = true;
                }
                break;
            case 5:
                // The short casts undo the packing from postPointerPress, sign-extending each
                // half.
                layoutChanged = dispatchToPages(0, new int[] {(short)arg, (short)(arg >> 16)});
                break;
            case 7: {
                ValueItem editor = (ValueItem)data;
                // The editor decides which handler, if any, runs for arg (10 loaded, 11 failed, as
                // loadResource and notifyListeners post).
                handler = editor.resolveTarget(this, arg);
                break;
            }
            case 9:
                break;
            case 12:
                eventData = data;
                layoutChanged = dispatchToPages(12, new Integer(arg));
                break;
            case 13:
                eventData = data;
                layoutChanged = dispatchToPages(13, new Integer(arg));
                break;
            case 15: {
                Object[] pair = (Object[])data;
                Widget widget = (Widget)pair[0];
                widget.handleEvent(pair[1]);
                layoutChanged = true;
                break;
            }
            case 14: {
                Object[] pair = (Object[])data;
                handler = (VarRange)pair[0];
                Object[] args = (Object[])pair[1];
                if (handler != null) {
                    int argCount = handler.argCount;
                    int providedCount = args != null ? args.length : 0;
                    // The argument count must match the handler exactly; a mismatch throws and the
                    // catch below drops the event.
                    if (argCount != providedCount) throw new RuntimeException();
                    for (int i = 0; i < providedCount; i++) {
                        Variable var = handler.get(i);
                        var.setValue(args[i]);
                    }
                }
                break;
            }
            case 10:
                // Stops the event timer, wakes the loader so it sees state 3 and leaves run, tells
                // the player, and returns without repainting.
                stopTimer();
                wakeMessages();
                player.notifyStopped();
                return;
            default:
                throw new RuntimeException();
            }
            if (handler != null) {
                try {
                    execute(handler, 0);
                } finally {
                    // Cleared even when the handler throws, so a failed script leaves no payload
                    // or stack contents to the next event.
                    eventData = null;
                    clearStacks();
                }
                layoutChanged = true;
            }
            // Width and height come from the right and bottom edges, and the box is reset to
            // inverted empty for the next event.
            int[] rect = dirtyRect;
            dx = rect[0];
            dy = rect[1];
            dw = rect[2] - dx;
            dh = rect[3] - dy;
            rect[0] = player.getWidth();
            rect[1] = player.getHeight();
            rect[2] = 0;
            rect[3] = 0;
        }
        // Label, editor and display sync only follow events that ran a handler or that frames
        // reported as consumed.
        if (layoutChanged) {
            boolean labelsChanged = updateFunctionLabels();
            if (labelsChanged) applyFunctionLabels();
            syncEditor();
            syncDisplay();
        }
        // An untouched box has right 0 below left, giving a width of zero or less, so no repaint
        // happens.
        if (dw > 0 && dh > 0)
            player.repaintNow(dx, dy, dw, dh);
        collectIfRequested();
        } catch (Throwable t) {}
    }

    /**
     * Walks frames from last to first and stops at the first shown frame whose handleEvent returns
     * true.
     */
    public final boolean dispatchToFrames(Frame[] behaviors, int kind, Object data) {
        if (behaviors != null) {
            Frame behavior;
            for (int i = behaviors.length; --i >= 0;) {
                if ((behavior = behaviors[i]).shown && behavior.handleEvent(this, kind, data))
                    return true;
            }
        }
        return false;
    }

    /**
     * Pages are tried from the top; the first page whose frames consume the event ends the search.
     */
    private boolean dispatchToPages(int kind, Object data) {
        for (int i = pages.size(); --i >= 0;) {
            UiNode page = (UiNode)pages.elementAt(i);
            if (dispatchToFrames(page.behaviors, kind, data)) return true;
        }
        return false;
    }

    /**
     * Moves the arguments from the stacks into the handler first, then runs it from its start.
     */
    public final void runFunction(VarRange handler) {
        handler.popArgs(this);
        execute(handler, 0);
    }

    /**
     * The handler and arguments are posted together as kind 14; markQueuedLinks keeps LinkTarget
     * arguments alive while the event waits.
     */
    public final void postCall(VarRange handler, Object[] args) {
        Object[] pair = new Object[] {handler, args};
        post(new EventNode(14, pair, 0));
    }

    public final void postWidgetEvent(Widget widget, Object arg) {
        Object[] pair = new Object[2];
        pair[0] = widget;
        pair[1] = arg;
        post(new EventNode(15, pair, 0));
    }

    /**
     * Interprets the handler's bytecode from pc until an opcode 0 returns; each opcode uses the
     * shared typed stacks, and calls, delayed-free show handlers and subroutines recurse into
     * execute. An unknown or ill-typed opcode throws RuntimeException, which runEvent catches.
     */
    public final PlayerScriptEngine execute(VarRange handler, int pc) {
        UiNode table = handler.table;
        byte[] bc = table.data;

        // Offsets are relative to the handler's start within the table's byte array.
        int ip = pc + handler.start;

        for (;;) {
            byte op = bc[ip++];
            if ((op & 8) == 0) {
                // opcodes without an operand type in the low bits
                switch ((int) op) {
                case 0:
                    // End of handler: the handler clears its own state before returning to the
                    // caller.
                    handler.clear(this);
                    return this;
                case 1:
                    if (stackTop == stackCapacity) growStacks();
                    // Four operand bytes form a big-endian int, for example 00 00 01 2C gives 300.
                    intStack[stackTop++] = ((bc[ip++] & 255) << 24) + ((bc[ip++] & 255) << 16) + ((bc[ip++] & 255) << 8) +
                            (bc[ip++] & 255);
                    continue;
                case 2:
                    if (stackTop == stackCapacity) growStacks();
                    // A single signed byte, so 0xFE pushes -2.
                    intStack[stackTop++] = bc[ip++];
                    continue;
                case 3:
                    if (stackTop == stackCapacity) growStacks();
                    boolStack[stackTop++] = true;
                    continue;
                case 4:
                    if (stackTop == stackCapacity) growStacks();
                    boolStack[stackTop++] = false;
                    continue;
                case 5:
                    pushObject(null);
                    continue;
                case 16: {
                    // Both operands pop before the push, so the result slot is the lower of the
                    // two.
                    int value = intStack[--stackTop] + intStack[--stackTop];
                    intStack[stackTop++] = value;
                    continue;
                }
                case 17: {
                    // The top value pops first, so the result is top minus the one below; with 3
                    // pushed then 10, it gives 10 - 3 = 7, and opcodes 19 and 20 use the same
                    // order.
                    int value = intStack[--stackTop] - intStack[--stackTop];
                    intStack[stackTop++] = value;
                    continue;
                }
                case 18: {
                    int value = intStack[--stackTop] * intStack[--stackTop];
                    intStack[stackTop++] = value;
                    continue;
                }
                case 19: {
                    // A zero top-of-stack value throws ArithmeticException, which ends the event
                    // in runEvent.
                    int value = intStack[--stackTop] / intStack[--stackTop];
                    intStack[stackTop++] = value;
                    continue;
                }
                case 20: {
                    int value = intStack[--stackTop] % intStack[--stackTop];
                    intStack[stackTop++] = value;
                    continue;
                }
                case 21: {
                    int n1 = intStack[--stackTop];
                    int n2 = intStack[--stackTop];
                    // Minimum here and maximum in 22 of the two popped ints.
                    intStack[stackTop++] = (n1 < n2) ? n1 : n2;
                    continue;
                }
                case 22: {
                    int n1 = intStack[--stackTop];
                    int n2 = intStack[--stackTop];
                    intStack[stackTop++] = (n1 > n2) ? n1 : n2;
                    continue;
                }
                case 32: {
                    // Comparisons push a boolean into the slot the ints came from; 33 tests top <
                    // below and 34 tests top > below.
                    boolean bool = intStack[--stackTop] == intStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 33: {
                    boolean bool = intStack[--stackTop] < intStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 34: {
                    boolean bool = intStack[--stackTop] > intStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 35: {
                    // Non-short-circuit and/or on the two popped booleans; 37 negates in place.
                    boolean bool = boolStack[--stackTop] & boolStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 36: {
                    boolean bool = boolStack[--stackTop] | boolStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 37: {
                    boolean bool = !boolStack[--stackTop];
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 38: {
                    LinkTarget target;
                    // Pushes true when the popped link is absent or has no target widget.
                    if ((target = (LinkTarget)popObject()) == null) target = LinkTarget.EMPTY;
                    boolean bool = target == null || target.target == null;
                    boolStack[stackTop++] = bool;
                    continue;
                }
                case 96:
                    if (stackTop == stackCapacity) growStacks();
                    // String constant from the table, indexed by an unsigned byte 0..255; opcode
                    // 112 takes the index from the int stack instead.
                    stringStack[stackTop++] = table.getString(bc[ip++] & 255);
                    continue;
                case 97: {
                    byte offset = bc[ip++];
                    // Relative jump by a signed byte, counted from the byte after the operand:
                    // with ip at 20 after reading offset -10, execution continues at 10.
                    ip += offset;
                    continue;
                }
                case 98: {
                    byte offset = bc[ip++];
                    // Conditional jump, taken when the popped boolean is false.
                    if (!popBool()) ip += offset;
                    continue;
                }
                case 101: {
                    byte event = bc[ip++];
                    byte argCount = bc[ip++];
                    byte index = bc[ip++];
                    if (table.isComponent()) {
                        // Bytecode operands come in the order event, argument count, index; only
                        // component tables may fire events.
                        fireEvent(table, index, event, argCount);
                        continue;
                    }
                    throw new RuntimeException();
                }
                case 112: {
                    int index = intStack[--stackTop];
                    stringStack[stackTop++] = table.getString(index);
                    continue;
                }
                case 113:
                    // Same jumps as 97 and 98, with the offset popped from the int stack.
                    ip += intStack[--stackTop];
                    continue;
                case 114: {
                    int offset = intStack[--stackTop];
                    if (!popBool()) ip += offset;
                    continue;
                }
                case 117: {
                    // Pops event first, so the script pushes index, then argument count, then
                    // event.
                    int event = intStack[--stackTop];
                    int argCount = intStack[--stackTop];
                    int index = intStack[--stackTop];
                    if (table.isComponent()) {
                        fireEvent(table, index, event, argCount);
                        continue;
                    }
                    throw new RuntimeException();
                }
                case 128:
                    continue;
                default:
                    throw new RuntimeException();
                }
            }

            // typed opcodes: the low three bits carry the operand type
            int type = op & 7;
            int group;
            // Group values are multiples of 8 from 8 to 248; types used here are 0 int, 1 string,
            // 2 boolean and 4 link.
            switch (group = op & 0xf8) {
            case 8:
                // Discard the top value; ints and booleans only move the index, while strings also
                // null the slot to drop the reference.
                if (type == 0) {
                    stackTop--;
                    continue;
                }
                if (type == 1) {
                    stackTop--;
                    stringStack[stackTop] = null;
                    continue;
                }
                if (type == 2) {
                    stackTop--;
                    continue;
                }
                if (type == 4) {
                    popObject();
                    continue;
                }
                throw new RuntimeException();

            case 24:
                if (type == 0) {
                    int value = intStack[--stackTop];
                    // Conversions to string reuse the popped slot, so no growth check is needed; a
                    // string (type 1) is left as is.
                    stringStack[stackTop++] = String.valueOf(value);
                    continue;
                }
                if (type == 1) {
                    continue;
                }
                if (type == 2) {
                    boolean value = boolStack[--stackTop];
                    stringStack[stackTop++] = String.valueOf(value);
                    continue;
                }
                if (type == 4) {
                    LinkTarget target;
                    if ((target = (LinkTarget)popObject()) == null) target = LinkTarget.EMPTY;
                    Widget widget = target.target;
                    int index = target.index;
                    if (stackTop == stackCapacity) growStacks();
                    // A null link pops as LinkTarget.EMPTY; the text is the widget's string form,
                    // a colon and the index.
                    stringStack[stackTop++] = widget + ":" + index;
                    continue;
                }
                throw new RuntimeException();

            case 40:
            case 56:
            case 72:
            case 88:
            case 104:
            case 120: {
                // bit 4 set: the operand comes from the stack instead of the bytecode
                int baseOp = group & ~16;
                // Bit 4 clear means an unsigned byte operand, set means a popped int: for example
                // group 88 has base 72 and pops its index, while group 72 reads it from the
                // bytecode.
                Variable var = table.getAttribute(group == baseOp ? bc[ip++] & 255 : popInt());
                // The opcode's type bits must match the variable's declared type.
                if (type != var.getType()) throw new RuntimeException();

                // Plain variables support only 104 and 72, handled by the variable's own write and
                // read.
                if (!var.isStructured()) {
                    if (baseOp == 104) {
                        var.write(this);
                        continue;
                    }
                    if (baseOp == 72) {
                        // Requests a collection pass when the target is a link variable that
                        // already holds a value.
                        if (var.getType() == Variable.TK_LINK && var.getValue() != null) requestCollect();
                        var.read(this);
                        continue;
                    }
                    throw new RuntimeException();
                }
                NodeTable nodeTable = (NodeTable)var;
                // Arrays first pick the element through findByKey, which is given the engine,
                // before the read, write or hide.
                if (nodeTable.isArray()) nodeTable = nodeTable.findByKey(this);
                if (baseOp == 104) {
                    nodeTable.write(this);
                    continue;
                }
                // Hides the frame last shown for this table and forgets it, with fixed bounds 0,
                // 0, 65535, 65535.
                if (baseOp == 40) {
                    Frame current;
                    if ((current = nodeTable.lastFound) != null) {
                        nodeTable.lastFound = null;
                        current.hide(this, 0, 0, 65535, 65535);
                    }
                    continue;
                }
                nodeTable.read(this);
                Frame behavior;
                VarRange target;
                // After a read, switchFrame returns a frame only when the selected one changed;
                // its show handler then runs now or is scheduled.
                if ((behavior = switchFrame(table, nodeTable)) != null && (target = behavior.showHandler) != null) {
                    int delay;
                    // With a positive delay, a kind-1 event is scheduled and remembered in
                    // pendingShow, so a later change replaces it and runEvent skips the stale one.
                    if ((delay = behavior.delay) > 0) {
                        EventNode event = new EventNode(1, behavior, 0);
                        schedule(event, delay);
                        behavior.pendingShow = event;
                        continue;
                    }
                    // Zero delay runs the show handler inline as a nested execute.
                    execute(target, 0);
                }
                continue;
            }

            case 136:
            case 152:
            case 168:
            case 184: {
                int baseOp = group & ~16;
                int code;
                int argCount;
                // Code and argument count come from two unsigned bytes, or from the int stack with
                // code popped first.
                if (group == baseOp) {
                    code = bc[ip++] & 255;
                    argCount = bc[ip++] & 255;
                } else {
                    code = popInt();
                    argCount = popInt();
                }

                // Groups 136 and 152 call a script function; 168 and 184 reach the built-ins
                // below.
                if (baseOp == 136) {
                    VarRange sub;
                    // The function's kind must equal the call's type bits and its argument count
                    // must match, or the call throws.
                    if ((sub = table.getVariable(code)).kind == type && sub.argCount == argCount) {
                        sub.popArgs(this);
                        execute(sub, 0);
                        continue;
                    }
                    throw new RuntimeException();
                }

                // built-in functions
                switch (code) {
                // Pops argCount strings and appends them in pop order, so the top string comes
                // first: with "a" then "b" pushed, the result is "ba".
                case 0: {
                    StringBuffer concatenated = new StringBuffer();
                    for (int idx = 0; idx < argCount; ++idx) {
                        concatenated.append(popString());
                    }
                    pushString(concatenated.toString());
                    continue;
                }
                case 1:
                    pushBool(popString().equals(popString()));
                    continue;
                case 2:
                    pushInt(popString().length());
                    continue;
                case 3:
                    // Milliseconds since the start of the day the engine was created.
                    pushInt(millisSinceDay(startDay));
                    continue;
                case 4:
                    // One step of 16807 times seed modulo 2147483647; see nextRandom.
                    pushInt(nextRandom(popInt()));
                    continue;
                case 5:
                    pushString(PlayerApp.urlEncode(popString()));
                    continue;
                case 6: {
                    String enteredUrl = resolveUrl(table.name, popString());
                    // Opens a top-level page resolved against this table's URL; the page left is
                    // recorded in history.
                    openResource(enteredUrl, new UiNode(enteredUrl), true);
                    continue;
                }
                case 7:
                    popPage();
                    continue;
                case 8: {
                    String internalUrl = resolveUrl(table.name, popString());
                    UiNode internalPage = new UiNode(internalUrl);
                    // Like 6, but the page skips history, so the page being left is not recorded.
                    internalPage.skipsHistory = true;
                    openResource(internalUrl, internalPage, true);
                    continue;
                }
                case 9: {
                    String childName = popString();
                    String childUrl = resolveUrl(table.name, popString());
                    // Pops child name, then URL, then a level only when more than two arguments
                    // were passed (default 0).
                    int level = argCount > 2 ? popInt() : 0;
                    openResource(childUrl, new UiNode(childUrl, table, childName, level, 1), true);
                    continue;
                }
                case 10:
                    // Closes the child of this table with the popped name, together with its own
                    // children.
                    closePageByName(table, popString());
                    continue;
                case 11: {
                    UiNode parent;
                    // A top-level table goes back a page; a child closes its own entry in its
                    // parent by id.
                    if ((parent = table.parent) == null) {
                        popPage();
                        continue;
                    }
                    closePageByName(parent, table.id);
                    continue;
                }
                case 12:
                    // Loads without retaining and without an owner, so the resource lands in the
                    // unreferenced list and may be evicted by the cache limit.
                    loadResource(resolveUrl(table.name, popString()), false, null, true);
                    continue;
                case 13:
                    // The string pops first, then begin, then end: "hello" with begin 1 and end 3
                    // gives "el".
                    pushString(popString().substring(popInt(), popInt()));
                    continue;
                case 14: {
                    String str = popString();
                    try {
                        // Text that does not parse as an int gives 0.
                        pushInt(Integer.valueOf(str).intValue());
                    } catch (NumberFormatException nfe) {
                        pushInt(0);
                    }
                    continue;
                }
                case 15: {
                    int key = popInt();
                    switch (key) {
                    // Key 10000 is answered here with the number of live displays; any other key
                    // goes to the player.
                    case 10000:
                        pushInt(displayStack.size());
                        continue;
                    default:
                        pushInt(player.getIntProperty(key));
                        continue;
                    }
                }
                case 16:
                    pushString(player.getStringProperty(popInt()));
                    continue;
                case 17: {
                    String txt = popString();
                    int first = popInt();
                    int second = popInt();
                    int third = popInt();
                    // Arguments are passed to the player in pop order after the string.
                    pushInt(player.getTextWidth(txt, first, second, third));
                    continue;
                }
                case 18: {
                    int first = popInt();
                    int second = popInt();
                    int third = popInt();
                    pushInt(player.getFontHeight(first, second, third));
                    continue;
                }
                case 20:
                    pushBool(player.getBooleanProperty(popInt()));
                    continue;
                case 21: {
                    String target = resolveUrl(table.name, popString());
                    player.browseTo(target);
                    continue;
                }
                case 22:
                    player.phoneTo(popString());
                    continue;
                case 23: {
                    String entry = popString();
                    if ("/*".equals(entry)) {
                        clearResources();
                    } else {
                        entry = resolveUrl(table.name, entry);
                        forgetResource(entry);
                    }
                    queueMessage(entry, REMOVE_MARKER);
                    continue;
                }
                case 24:
                    popString();
                    continue;
                case 25:
                    // Bag built-ins 25 to 35 each push a boolean that reports success, taking the
                    // bag name from the top of the stack.
                    pushBool(loadBag(popString()));
                    continue;
                case 26:
                    pushBool(setBagItem(popString(), popInt(), popString()));
                    continue;
                case 27:
                    pushBool(setBagItem(popString(), popInt(), new Integer(popInt())));
                    continue;
                case 28:
                    // Booleans are stored as the two sentinels, so they read back through built-in
                    // 31 only.
                    pushBool(setBagItem(popString(), popInt(), popBool() ? TRUE_VALUE : FALSE_VALUE));
                    continue;
                case 29: {
                    Object value = getBagItem(popString(), popInt());
                    // With three arguments a default is popped after the index; it is used when
                    // the item is missing or of another kind.
                    String defaultRef = argCount == 3 ? popString() : "";
                    pushString((value instanceof String) ? (String)value : defaultRef);
                    continue;
                }
                case 30: {
                    Object value = getBagItem(popString(), popInt());
                    int intDefault = argCount == 3 ? popInt() : 0;
                    pushInt((value instanceof Integer) ? ((Integer)value).intValue() : intDefault);
                    continue;
                }
                case 31: {
                    Object value = getBagItem(popString(), popInt());
                    boolean boolDefault = argCount == 3 ? popBool() : false;
                    pushBool((value == TRUE_VALUE) ? true : ((value == FALSE_VALUE) ? false : boolDefault));
                    continue;
                }
                case 32:
                    pushBool(storeBag(popString()));
                    continue;
                case 33:
                    pushBool(clearBagItem(popString(), popInt()));
                    continue;
                case 34:
                    pushBool(removeBag(popString()));
                    continue;
                case 35:
                    pushBool(forgetBag(popString()));
                    continue;
                case 36:
                    pushBool(player.isSupported(popInt()));
                    continue;
                case 37:
                    pushInt(currentDay());
                    continue;
                case 74: {
                    int pos = popInt();
                    // Only positions 0 and 1 return the current event payload; anything else, or
                    // no payload, gives the empty string.
                    pushString(eventData != null && (pos == 0 || pos == 1) ? (String)eventData : "");
                    continue;
                }
                case 76: {
                    String txt = popString();
                    int first = popInt();
                    int second = popInt();
                    int third = popInt();
                    int fourth = popInt();
                    pushInt(player.getMultilineTextHeight(txt, first, second, third, fourth));
                    continue;
                }
                case 81:
                    // The string pops first, then the index; the char's code is pushed as an int.
                    pushInt(popString().charAt(popInt()));
                    continue;
                case 84:
                    popString();
                    // Consumes its string argument and always answers false.
                    pushBool(false);
                    continue;
                case 85: {
                    Widget disp = getDisplayable(popString());
                    // Links are pushed with index -1, meaning the widget itself rather than one of
                    // its members.
                    pushFrame(new LinkTarget(disp, -1));
                    continue;
                }
                case 86: {
                    // Non-component tables push a link with no target.
                    UiNode pg = table.isComponent() ? table : null;
                    pushFrame(new LinkTarget(pg, -1));
                    continue;
                }
                case 87: {
                    LinkTarget link = popFrame();
                    String name = popString();
                    Widget widget;
                    // True only when the link has a widget and that widget knows the name.
                    pushBool((widget = link.target) != null && widget.findIndex(name) >= 0);
                    continue;
                }
                case 88: {
                    LinkTarget link = popFrame();
                    String name = popString();
                    Widget widget;
                    int idx = (widget = link.target) != null ? widget.findIndex(name) : -1;
                    // An unknown name yields an empty link rather than a widget with index -1.
                    if (-1 == idx) widget = null;
                    pushFrame(new LinkTarget(widget, idx));
                    continue;
                }
                case 89: {
                    LinkTarget first = popFrame();
                    LinkTarget second = popFrame();
                    // Compares the two target widgets by identity.
                    pushBool(first.target == second.target);
                    continue;
                }
                case 90: {
                    Variable var = table.getAttribute(popInt());
                    // The attribute index pops first, then argCount - 1 sizes, one per dimension.
                    int[] dims = new int[argCount - 1];
                    for (int i = 0; i < argCount - 1; ++i) {
                        dims[i] = popInt();
                    }
                    var.resize(dims);
                    if (var.getType() == Variable.TK_LINK) requestCollect();
                    continue;
                }
                case 91: {
                    Variable var = table.getAttribute(popInt());
                    int axis = popInt();
                    // Pops the attribute index, then the axis, and pushes that dimension's size.
                    pushInt(var.getDims()[axis]);
                    continue;
                }
                default: {
                    // Unknown built-ins drop their arguments, push a default of the call's type
                    // and then throw.
                    int remaining = argCount;
                    while (--remaining >= 0) {
                        dropTop();
                    }
                    switch (type) {
                    case 0:
                        pushInt(0);
                        break;
                    case 1:
                        pushString("");
                        break;
                    case 2:
                        pushBool(false);
                        break;
                    }
                    throw new RuntimeException();
                }
                }
            }

            case 232:
            case 248: {
                int idx;
                // Bit 4 separates the stack form (two popped ints, the second discarded) from the
                // bytecode form (index byte plus one skipped byte).
                if ((op & 16) != 0) {
                    idx = popInt();
                    popInt();
                } else {
                    idx = bc[ip++] & 255;
                    ip++;
                }
                LinkTarget thisTarget = popFrame();
                // A fresh Action per call dispatches to the popped link's widget; a
                // NullPointerException there becomes RuntimeException like other script errors.
                Action action = new Action(this, table);
                try {
                    action.dispatch(thisTarget, idx);
                    continue;
                } catch (NullPointerException npe) {
                    throw new RuntimeException();
                }
            }

            default:
                throw new RuntimeException();
            }
        }
    }

    /**
     * Returns null when the selected frame has not changed; otherwise hides the old one, updates
     * the new one with the page's visibility and offset and fixed bounds, and returns it.
     */
    private Frame switchFrame(UiNode page, NodeTable descriptor) {
        Frame previous = descriptor.lastFound;
        Frame current = descriptor.findNode();
        if (previous == current) return null;
        descriptor.lastFound = current;
        if (previous != null) previous.hide(this, 0, 0, 65535, 65535);
        if (current != null) current.update(this, page.visible, page.offsetX, page.offsetY, 0, 0, 65535, 65535);
        return current;
    }

    /**
     * Top-level pages replace currentPage, and the page being closed goes into history unless the
     * new page skips it; child pages require an entered parent and replace any sibling with the
     * same id.
     */
    private boolean setCurrentPage(UiNode page) {
        UiNode parent = page.parent;
        if (parent == null) {
            if (currentPage != null) {
                closePage(currentPage, true);
                if (!page.skipsHistory) pageHistory.addElement(currentPage.name);
            }
            currentPage = page;
        } else {
            if (!parent.entered) return false;
            closePageByName(parent, page.id);
            parent.addChild(page);
        }
        page.registerBehaviors();
        page.entered = true;
        // Inserts after the last page whose level is not above the new one: levels [0,1,1,3] with
        // a new level 1 stop at index 2 and insert at 3, so equal levels stack newest on top.
        int i = pages.size();
        while (--i >= 0) {
            UiNode other = (UiNode)pages.elementAt(i);
            if (page.level >= other.level) break;
        }
        pages.insertElementAt(page, ++i);
        return true;
    }

    private void closePageByName(UiNode parent, String name) {
        UiNode child;
        if ((child = parent.removeChild(name)) != null) closePage(child, false);
    }

    /**
     * Children close first; isDelta false also removes each frame from its descriptor, while true
     * (replacing the current page) leaves descriptors alone; shown frames are hidden in both
     * cases.
     */
    private void closePage(UiNode page, boolean isDelta) {
        Enumeration children;
        if ((children = page.getChildren()) != null) {
            while (children.hasMoreElements()) {
                closePage((UiNode)children.nextElement(), isDelta);
            }
        }
        Frame[] behaviors;
        if ((behaviors = page.behaviors) != null) {
            for (int i = 0; i < behaviors.length; i++) {
                Frame current = behaviors[i];
                NodeTable descriptor = current.descriptor;
                if (!isDelta && descriptor != null) {
                    descriptor.removeNode(current);
                }
                if (current.shown) current.hide(this, 0, 0, 65535, 65535);
            }
        }
        pages.removeElement(page);
        page.entered = false;
        // A closed page may leave displays unreachable, so a collection is requested.
        requestCollect();
    }

    /**
     * Reopens the newest history entry with skipsHistory set, so going back does not push it
     * again; empty history unloads everything.
     */
    private void popPage() {
        int last;
        if ((last = pageHistory.size() - 1) >= 0) {
            String url = (String)pageHistory.elementAt(last);
            pageHistory.removeElementAt(last);
            UiNode page = new UiNode(url);
            page.skipsHistory = true;
            openResource(url, page, true);
        } else {
            unloadAll();
        }
        requestCollect();
    }

    /**
     * Retains the resource for the owner; pair each call with releaseResource.
     */
    public final Resource openResource(String url, Object owner, boolean decode) {
        return loadResource(url, true, owner, decode);
    }

    /**
     * When release reports no holders left, editor-held resources are dropped outright, with any
     * pending load cancelled; others join the front of the unreferenced list and the cache is
     * trimmed.
     */
    public final void releaseResource(Resource resource, Object owner) {
        if (owner != null) {
            removeListener(resource, owner);
        }
        boolean isEditor = owner instanceof ValueItem;
        if (resource.release(isEditor) == 0) {
            String url = resource.name;
            if (isEditor) {
                cancelMessage(resource);
            }
            // Only the instance still registered under the URL is touched, so a resource already
            // forgotten or replaced does not re-enter the cache.
            if (resources.get(url) == resource) {
                if (isEditor) {
                    resources.remove(url);
                    return;
                }
                resourceOrder.insertElementAt(url, 0);
                trimCache(cacheLimit);
            }
        }
    }

    /**
     * Builds a fresh, unregistered resource that persists and notifies the given widget, and
     * queues it straight to the loader.
     */
    public final Resource requestResource(String url, Widget owner, int id) {
        Resource resource = new Resource(url, false);
        resource.persist = true;
        resource.listener = owner;
        resource.setId(id);
        queueMessage(url, resource);
        return resource;
    }

    /**
     * Reuses a registered resource or creates and queues a new one; with retain false the new URL
     * goes directly to the unreferenced list. With an owner, data already present is delivered at
     * once, otherwise the owner waits in listeners.
     */
    private Resource loadResource(String url, boolean retain, Object owner, boolean decode) {
        boolean isEditor = owner instanceof ValueItem;
        Resource resource;
        if ((resource = (Resource)resources.get(url)) != null) {
            // When acquire returns 0 for a retained lookup, the URL leaves the unreferenced list
            // so the cache cannot evict it while held.
            if (retain && resource.acquire(isEditor) == 0) {
                resourceOrder.removeElement(url);
            }
        } else {
            resource = new Resource(url, decode);
            resources.put(url, resource);
            if (retain) {
                resource.acquire(isEditor);
            } else {
                resourceOrder.insertElementAt(url, 0);
                trimCache(cacheLimit);
            }
            // Only new resources are queued; a registered one is either loaded or already waiting
            // in the queue.
            queueMessage(url, resource);
        }
        if (owner != null) {
            Object data;
            if ((data = resource.data) != null) {
                if (owner instanceof UiNode) {
                    UiNode page = (UiNode)owner;
                    // A failed load (NO_RESOURCE) gives a page nothing to parse, so it stays
                    // unentered.
                    if (data != NO_RESOURCE) {
                        loadPageBytes(page, (byte[])data);
                    }
                } else if (isEditor) {
                    ValueItem editor = (ValueItem)owner;
                    postEditor(data == NO_RESOURCE ? 11 : 10, editor);
                } else if (owner instanceof Widget) {
                    ((Widget)owner).notifyChanged(resource);
                }
            } else {
                addListener(resource, owner);
            }
        }
        return resource;
    }

    /**
     * The pair is appended under the queue's lock and the loader woken; it consumes URL then item,
     * so the two must always be added together.
     */
    private void queueMessage(String url, Object item) {
        synchronized (messageQueue) {
            messageQueue.addElement(url);
            messageQueue.addElement(item);
            messageQueue.notifyAll();
        }
    }

    /**
     * Removes the last pending pair whose item is this object, taking the URL stored just before
     * it.
     */
    private void cancelMessage(Object item) {
        synchronized (messageQueue) {
            int index;
            if ((index = messageQueue.lastIndexOf(item)) != -1) {
                messageQueue.removeElementAt(index);
                messageQueue.removeElementAt(index - 1);
            }
        }
    }

    /**
     * Owners are kept in arrival order and notified in that order.
     */
    private void addListener(Resource resource, Object owner) {
        Vector owners;
        if ((owners = (Vector)listeners.get(resource)) == null) {
            owners = new Vector(1);
            listeners.put(resource, owners);
        }
        owners.addElement(owner);
    }

    private void removeListener(Resource resource, Object owner) {
        Vector owners;
        if ((owners = (Vector)listeners.get(resource)) != null) {
            owners.removeElement(owner);
            if (owners.size() == 0) {
                listeners.remove(resource);
            }
        }
    }

    /**
     * The entry is removed before owners are notified, so each waiting owner hears once; pages
     * also drop their hold and, given real data, parse and enter.
     */
    private void notifyListeners(Resource resource) {
        Vector owners;
        if ((owners = (Vector)listeners.remove(resource)) != null) {
            Object data = resource.data;
            int count = owners.size();
            for (int i = 0; i < count; i++) {
                Object owner;
                if ((owner = owners.elementAt(i)) instanceof UiNode) {
                    UiNode page = (UiNode)owner;
                    releaseResource(resource, page);
                    if (data != NO_RESOURCE) {
                        loadPageBytes(page, (byte[])data);
                    }
                } else if (owner instanceof ValueItem) {
                    ValueItem editor = (ValueItem)owner;
                    postEditor(data == NO_RESOURCE ? 11 : 10, editor);
                } else if (owner instanceof Widget) {
                    ((Widget)owner).notifyChanged(resource);
                } else if (owner instanceof ResourceTable) {
                    ((ResourceTable)owner).loadTable(resource);
                }
            }
        }
    }

    public final void registerPage(String name, String url, byte[] bytes) {
        UiNode page;
        // The page is kept only if its bytes parse and the name resolves to nothing yet, so
        // built-in names cannot be replaced.
        if (parseInto(page = new UiNode(url, null, name, 0, 2), bytes) && getResource(name) == null) {
            cachedPages.put(name, page);
        }
    }

    private void loadPageBytes(UiNode contextTable, byte[] contentBytes) {
        if (parseInto(contextTable, contentBytes)) enterPage(contextTable);
    }

    /**
     * readTree fills target from the bytes; an IOException yields false and leaves target as far
     * as the read went.
     */
    private static boolean parseInto(UiNode target, byte[] payload) {
        boolean success = false;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            UiNode.readTree(target, dis);
            success = true;
        } catch (IOException ioe) {
            // ignore
        }
        return success;
    }

    /**
     * Forgets every registered resource, then empties the unreferenced list.
     */
    private void clearResources() {
        resources.clear();
        trimCache(0);
    }

    private void forgetResource(String url) {
        resources.remove(url);
        resourceOrder.removeElement(url);
    }

    private void trimAll() {
        trimCache(0);
    }

    /**
     * Removes tail entries until targetSize remain: with limit 3 and list [d, c, b, a], only a
     * goes.
     */
    private void trimCache(int targetSize) {
        for (int i = resourceOrder.size(); --i >= targetSize;) {
            resources.remove(resourceOrder.elementAt(i));
            resourceOrder.removeElementAt(i);
        }
    }

    /**
     * Runs events until nextEvent returns null, which happens only after the stop state or an
     * interrupt.
     */
    public final void drainEvents() {
        EventNode next;
        while ((next = nextEvent()) != null) {
            runEvent(next);
        }
    }

    private void post(EventNode node) {
        schedule(node, 0);
    }

    /**
     * Due time is the running timer's elapsed time plus the delay, or just the delay while not
     * running; the node goes after every node due at or before it, so equal times keep posting
     * order.
     */
    private void schedule(EventNode node, int delayMillis) {
        EventNode head = eventQueueHead;
        synchronized (head) {
            int base = (state == 1) ? (millisSinceDay(0) - timerStart) : 0;
            node.time = base + delayMillis;
            EventNode prev = head;
            EventNode current = head.next;
            while (current != head && current.time <= node.time) {
                prev = current;
                current = current.next;
            }
            node.next = prev.next;
            prev.next = node;
            // Only a new head changes the time the consumer is waiting for, so only then is it
            // woken.
            if (prev == head) head.notifyAll();
        }
    }

    /**
     * Blocks while paused or empty; otherwise returns the head node once it is due within 1 ms, or
     * waits for the remaining time and checks again.
     */
    private EventNode nextEvent() {
        EventNode head = eventQueueHead;
        synchronized (head) {
            try {
                while (true) {
                    if (state == 3) break;
                    if (state == 2 || head.next == head) {
                        head.wait(1000000L);
                        continue;
                    }
                    EventNode candidate = head.next;
                    int now = millisSinceDay(0) - timerStart;
                    int wait = candidate.time - now;
                    if (wait <= 1) {
                        head.next = candidate.next;
                        candidate.next = null;
                        return candidate;
                    }
                    head.wait(wait);
                }
            } catch (InterruptedException ie) {
            }
        }
        return null;
    }

    /**
     * Subtracts the elapsed time from every pending node, so due times become delays from the
     * pause: a node due at 800 paused at 500 becomes 300 and fires 300 ms after resume.
     */
    private void pauseTimer() {
        EventNode head = eventQueueHead;
        synchronized (head) {
            if (state == 1) {
                state = 2;
                int now = millisSinceDay(0) - timerStart;
                EventNode current = head.next;
                while (current != head) {
                    current.time -= now;
                    current = current.next;
                }
                head.notifyAll();
            }
        }
    }

    /**
     * Restarts the reference at now, which matches the rebased times from pauseTimer.
     */
    private void resumeTimer() {
        EventNode head = eventQueueHead;
        synchronized (head) {
            if (state == 2) {
                timerStart = millisSinceDay(0);
                state = 1;
                head.notifyAll();
            }
        }
    }

    /**
     * Wakes the consumer so nextEvent sees state 3 and returns null.
     */
    private void stopTimer() {
        EventNode head = eventQueueHead;
        synchronized (head) {
            state = 3;
            head.notifyAll();
        }
    }

    /**
     * Push grows all four arrays when full; pops do no bounds checks, so scripts must keep push
     * and pop balanced.
     */
    public final void pushInt(int value) {
        if (stackTop == stackCapacity) growStacks();
        intStack[stackTop++] = value;
    }

    public final int popInt() {
        return intStack[--stackTop];
    }

    public final void pushBool(boolean value) {
        if (stackTop == stackCapacity) growStacks();
        boolStack[stackTop++] = value;
    }

    public final boolean popBool() {
        return boolStack[--stackTop];
    }

    public final void pushString(String value) {
        if (stackTop == stackCapacity) growStacks();
        stringStack[stackTop++] = value;
    }

    /**
     * The popped string slot is nulled so the stack does not hold the reference.
     */
    public final String popString() {
        String value = stringStack[--stackTop];
        stringStack[stackTop] = null;
        return value;
    }

    /**
     * Doubles all four arrays together, copying the slots in use, so each type's values keep their
     * positions.
     */
    private void growStacks() {
        int newCapacity = stackTop * 2;
        String[] newStrings = new String[newCapacity];
        System.arraycopy(stringStack, 0, newStrings, 0, stackTop);
        stringStack = newStrings;
        int[] newInts = new int[newCapacity];
        System.arraycopy(intStack, 0, newInts, 0, stackTop);
        intStack = newInts;
        boolean[] newBools = new boolean[newCapacity];
        System.arraycopy(boolStack, 0, newBools, 0, stackTop);
        boolStack = newBools;
        Object[] newObjects = new Object[newCapacity];
        System.arraycopy(objectStack, 0, newObjects, 0, stackTop);
        objectStack = newObjects;
        stackCapacity = newCapacity;
    }

    public final void pushFrame(LinkTarget frame) {
        pushObject(frame);
    }

    /**
     * An empty slot pops as LinkTarget.EMPTY, so callers never see null.
     */
    public final LinkTarget popFrame() {
        LinkTarget frame;
        if ((frame = (LinkTarget)popObject()) == null) frame = LinkTarget.EMPTY;
        return frame;
    }

    private void pushObject(Object value) {
        if (stackTop == stackCapacity) growStacks();
        objectStack[stackTop++] = value;
    }

    private Object popObject() {
        return objectStack[--stackTop];
    }

    /**
     * Nulls object and string slots in use so the next event starts with an empty stack holding no
     * references.
     */
    private void clearStacks() {
        int i = stackTop;
        while (--i >= 0) {
            objectStack[i] = null;
            stringStack[i] = null;
        }
        stackTop = 0;
    }

    public final void dropTop() {
        stackTop--;
        objectStack[stackTop] = null;
        stringStack[stackTop] = null;
    }

    /**
     * Drops one slot per set bit: a mask of 0b1011 drops three.
     */
    public final void dropN(int mask) {
        while (mask != 0) {
            dropTop();
            mask &= mask - 1;
        }
    }

    /**
     * Computes 16807 * seed mod 2147483647 without overflow by splitting seed with 127773
     * (0x1F31D), since 16807 * 127773 + 2836 = 2147483647; a zero seed is treated as 1 and the
     * result stays within 1..2147483646.
     */
    private static int nextRandom(int seed) {
        if (seed == 0) seed = 1;
        int q = seed / 0x1F31D;
        int rem = seed % 0x1F31D;
        int next = 16807 * rem - 2836 * q;
        if (next < 0) next += 2147483647;
        return next;
    }

    public static String resolveUrl(String baseUrl, String relative) {
        if (relative == null || relative.length() == 0) return baseUrl;
        if (relative.indexOf(':') != -1) return relative;

        StringBuffer sb = new StringBuffer(baseUrl);
        boolean fileRelative = (relative.charAt(0) != '/');

        // pathStart points past "scheme:" and a following "//", or is 0 when the base has no
        // scheme.
        int pathStart = baseUrl.indexOf(':') + 1;
        if (pathStart > 0 && baseUrl.startsWith("//", pathStart)) {
            pathStart += 2;
        }

        if (fileRelative) {
            int lastSlash = baseUrl.lastIndexOf('/');
            if (lastSlash >= pathStart) sb.setLength(lastSlash);
            // a base with no scheme and no folder leaves the relative name as it is
            else if (pathStart == 0) return relative;
            sb.append('/');
        } else {
            // a base with no scheme has no host part for the path to keep
            int firstSlash = pathStart == 0 ? 0 : baseUrl.indexOf('/', pathStart);
            if (firstSlash != -1) sb.setLength(firstSlash);
        }
        sb.append(relative);
        return sb.toString();
    }

    /**
     * True only when both arrays hold at least length bytes and those first bytes match.
     */
    private static boolean prefixMatches(byte[] data, byte[] prefix, int length) {
        boolean result = false;
        if (data == null || prefix == null) return false;
        if (data.length >= length && prefix.length >= length) {
            result = true;
            for (int i = 0; i < length && result; i++) {
                if (data[i] != prefix[i]) result = false;
            }
        }
        return result;
    }

    /**
     * The format checks below compare the data's leading bytes against fixed tables through
     * prefixMatches.
     */
    public static boolean isPng(byte[] data) {
        byte[] PNG_SIG = {
            (byte)137, 80, 78, 71, 13, 10, 26, 10
        };
        return prefixMatches(data, PNG_SIG, PNG_SIG.length);
    }

    public static boolean isJpeg(byte[] data) {
        byte[] JPEG_SIG = {
            (byte)255, (byte)216
        };
        return prefixMatches(data, JPEG_SIG, JPEG_SIG.length);
    }

    /**
     * Bytes 4 to 6 of the table stay zero.
     */
    public static boolean isMidi(byte[] data) {
        byte[] MIDI_SIG = new byte[8];
        MIDI_SIG[0] = 'M';
        MIDI_SIG[1] = 'T';
        MIDI_SIG[2] = 'h';
        MIDI_SIG[3] = 'd';
        MIDI_SIG[7] = 6;
        return prefixMatches(data, MIDI_SIG, MIDI_SIG.length);
    }

    public static boolean isMp3(byte[] data) {
        byte[] MP3_SIG_ID3 = {
            'I', 'D', '3'
        };
        boolean result = false;
        // Matches a leading 0xFF followed by a byte with its top three bits set, or else the
        // three-byte tag prefix.
        if (data.length > 4 && -1 == data[0] && 224 == (0xe0 & data[1])) {
            result = true;
        } else {
            result = prefixMatches(data, MP3_SIG_ID3, MP3_SIG_ID3.length);
        }
        return result;
    }

    /**
     * Requires the same four leading bytes as isWave, then four more fixed bytes at offsets 8 to
     * 11.
     */
    public static boolean isQcp(byte[] data) {
        byte[] RIFF = {
            82, 73, 70, 70
        };
        boolean result = false;
        if (prefixMatches(data, RIFF, RIFF.length)) {
            if (data.length >= 12) {
                if (data[8] == 81 && data[9] == 76 && data[10] == 67 && data[11] == 77) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isWave(byte[] data) {
        byte[] RIFF = {
            82, 73, 70, 70
        };
        return prefixMatches(data, RIFF, RIFF.length);
    }

    /**
     * Four fixed leading bytes mark a bundle, which loadContent unpacks with unpackBundle.
     */
    private static boolean isPackaged(byte[] data) {
        if (data != null) {
            return data.length >= 4 && data[0] == -126 && data[1] == -6 && data[2] == 89 && data[3] == -77;
        }
        return false;
    }

    private static String extractPath(String url) {
        int schemeEnd = url.indexOf(':') + 1;
        if (schemeEnd == 0) return url;
        if (!url.startsWith("http")) return null;

        int hostStart = schemeEnd;
        if (url.startsWith("//", hostStart)) {
            hostStart += 2;
        }
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart == -1) return null;

        int pathEnd = url.indexOf('?', pathStart);
        if (pathEnd == -1) pathEnd = url.length();
        return url.substring(pathStart, pathEnd);
    }

    /**
     * Copies the stream in 128-byte reads until read returns 0 or less.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        byte[] buffer = new byte[128];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        int read;
        while ((read = input.read(buffer)) > 0) {
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }

    /**
     * Loader thread: takes one url/item pair at a time, removes storage entries for REMOVE_MARKER,
     * and otherwise reports start (2), loads and maybe decodes, reports success (3) and posts the
     * result. It exits when state becomes 3 or the wait is interrupted.
     */
    public final void run() {
        while (true) {
            String url;
            Object customData;
            try {
                synchronized (messageQueue) {
                    // The stop state is checked before the queue, so pending pairs are abandoned
                    // once stopped.
                    while (state != 3 && messageQueue.isEmpty())
                        messageQueue.wait();
                    if (state == 3) return;
                    url = (String)messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                    customData = messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                }
            } catch (InterruptedException ie) {
                return;
            }
            Resource res = null;
            if (customData instanceof Resource) res = (Resource)customData;
            boolean persist = false;
            try {
                if (res != null) {
                    persist = res.persist;
                }
                if (customData == REMOVE_MARKER) {
                    player.spRemove(url);
                    continue;
                }
                postMessage(2, url);
                flushIfLowMemory(false);
                Object result = null;
                try {
                    if (res.decode) {
                        result = decodeContent(url, loadContent(url, persist));
                    } else {
                        result = loadContent(url, persist);
                    }
                    postMessage(3, url);
                } finally {
                    // The finally block posts the resource even when loading throws, with
                    // NO_RESOURCE standing in for no result, so waiting owners always hear back.
                    postResource(res, (result != null) ? result : NO_RESOURCE);
                }
            } catch (Throwable t) {
                // The message loadContent throws when a persistent resource could not be stored is
                // reported as success (3), because the data was still read; any other failure
                // reports 1.
                if ("uiePCF" == t.getMessage()) {
                    postMessage(3, url);
                    continue;
                }
                postMessage(1, url);
            }
        }
    }

    private void wakeMessages() {
        synchronized (messageQueue) {
            messageQueue.notifyAll();
        }
    }

    /**
     * Order of lookup: a class resource at the path from extractPath, then player storage, then
     * the network. Network data is stored unless the URL contains "_nocache", and persistent
     * resources are locked in storage.
     */
    private byte[] loadContent(String url, boolean persist) throws Exception {
        byte[] data = null;
        String embeddedPath = extractPath(url);
        if (embeddedPath != null) {
            InputStream in = getClass().getResourceAsStream(embeddedPath);
            if (in != null) {
                try {
                    data = readAll(in);
                } finally {
                    in.close();
                }
                return data;
            }
        }
        data = player.spGet(url);
        if (data == null) {
            data = player.readUrl(url);
            if (url.indexOf("_nocache") == -1) {
                boolean stored = true;
                // Bundles are unpacked, with unpackBundle storing the parts and returning the main
                // entry's bytes in place of the whole bundle.
                if (isPackaged(data)) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    data = unpackBundle(url, dis);
                } else {
                    stored = player.spPut(url, data);
                }
                // Failure to store matters only for persistent resources; others are returned
                // anyway.
                if (!stored && persist) {
                    throw new Exception("uiePCF");
                }
            }
        }
        if (persist) player.spLock(url);
        return data;
    }

    /**
     * Data starting with the four fixed bytes is returned raw; anything else is decoded by the
     * player.
     */
    private Object decodeContent(String url, byte[] data) throws Exception {
        if (data.length >= 4 && data[0] == 'u' && data[1] == 'j' && data[2] == 'b' && data[3] == 'c') {
            return data;
        } else {
            return player.decodeContent(url, data);
        }
    }

    /**
     * Reads big-endian groups of 7 bits, where a set top bit means another byte follows: 0x84 0x80
     * 0x00 gives 4, then 512, then 65536.
     */
    private static int readVarInt(DataInputStream dis) throws IOException {
        int hi = dis.readByte();
        int value = hi & 127;
        while ((hi & 128) != 0) {
            hi = dis.readByte();
            value = value << 7 | hi & 127;
        }
        return value;
    }

    /**
     * Checks the fixed header int and version 65536, reads the main entry index and a table of
     * path, offset and length, then copies each entry's bytes. Same-origin parts are stored only
     * if absent; the main entry is stored under the bundle URL and returned, or null when no entry
     * has that index.
     */
    private byte[] unpackBundle(String url, DataInputStream dis) throws Exception {
        if (-2097522253 != dis.readInt()) throw new IOException();

        readVarInt(dis);
        int version = readVarInt(dis);
        if (65536 != version) throw new IOException();

        readVarInt(dis);
        int mainEntry = readVarInt(dis);
        dis.readUTF();
        readVarInt(dis);
        int entryCount = readVarInt(dis);
        String[] entryPath = new String[entryCount];
        int[] entryOffset = new int[entryCount];
        int[] entryLength = new int[entryCount];
        int totalSize = 0;

        for (int i = 0; i < entryCount; i++) {
            readVarInt(dis);
            entryPath[i] = dis.readUTF();
            entryOffset[i] = readVarInt(dis);
            entryLength[i] = readVarInt(dis);
            totalSize += entryLength[i];
            readVarInt(dis);
        }

        // Offsets count from the end of the entry table, so each entry resets to this mark before
        // skipping.
        dis.mark(totalSize);
        String mainUrl = null;
        byte[] mainData = null;

        for (int i = 0; i < entryCount; i++) {
            dis.reset();
            int skipped = dis.skipBytes(entryOffset[i]);
            if (skipped != entryOffset[i]) throw new IOException();

            byte[] blob = new byte[entryLength[i]];
            dis.readFully(blob);

            String resolvedPath = resolveUrl(url, entryPath[i]);
            if (i != mainEntry) {
                // Parts that resolve outside the bundle URL's scheme and host are not stored.
                if (isSameOrigin(url, resolvedPath)) {
                    byte[] existing = player.spGet(resolvedPath);
                    if (existing == null) player.spPut(resolvedPath, blob);
                }
            } else {
                mainUrl = url;
                mainData = blob;
            }
        }

        if (mainData != null && player.spGet(mainUrl) == null) {
            player.spPut(mainUrl, mainData);
        }
        return mainData;
    }

    private static boolean isSameOrigin(String baseUrl, String target) {
        int pathStart = baseUrl.indexOf(':') + 1;
        if (pathStart > 0 && baseUrl.startsWith("//", pathStart)) {
            pathStart += 2;
        }
        int firstSlash = baseUrl.indexOf('/', pathStart);
        String origin = (firstSlash != -1) ? baseUrl.substring(0, firstSlash) : baseUrl;
        if (!target.startsWith(origin)) return false;
        return target.length() == origin.length() || target.charAt(origin.length()) == '/';
    }

    public final int getAvailableSpace() {
        return player.spGetAvailableSpace();
    }

    /**
     * Both storage lock calls resolve against the current page, so a page must have been entered
     * first.
     */
    public final boolean lockStorage(String url) {
        String resolved = resolveUrl(currentPage.name, url);
        return player.spLock(resolved);
    }

    public final void unlockStorage(String url) {
        String resolved = resolveUrl(currentPage.name, url);
        player.spUnlock(resolved);
    }

    /**
     * A null blob from the player gives an empty bag, and a header mismatch also leaves it empty;
     * any exception leaves the previous bag in place and returns false.
     */
    private boolean loadBag(String url) {
        boolean ok = false;
        try {
            byte[] blob = player.bagLoad(url);
            Vector items = deserializeBag(blob);
            bags.put(url, items);
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    private Object getBagItem(String bagName, int index) {
        Object result = null;
        Vector items = (Vector)bags.get(bagName);
        // Indexes past the end, or negative ones, read as null rather than failing.
        if (items != null && index >= 0) {
            if (index < items.size()) result = items.elementAt(index);
        }
        return result;
    }

    private boolean setBagItem(String bagName, int index, Object value) {
        boolean ok = false;
        Vector items = (Vector)bags.get(bagName);
        if (items != null && index >= 0) {
            // Writing past the end grows the bag, filling the gap with nulls.
            if (index >= items.size()) items.setSize(index + 1);
            items.setElementAt(value, index);
            ok = true;
        }
        return ok;
    }

    private boolean clearBagItem(String bagName, int index) {
        boolean ok = false;
        Vector items = (Vector)bags.get(bagName);
        if (items != null && index >= 0) {
            // Reports success for any non-negative index of a loaded bag, even past its end.
            if (index < items.size()) items.setElementAt(null, index);
            ok = true;
        }
        return ok;
    }

    /**
     * Only loaded bags can be stored; serialization or player failures return false.
     */
    private synchronized boolean storeBag(String bagName) {
        boolean ok = false;
        Vector items = (Vector)bags.get(bagName);
        if (items != null) {
            try {
                byte[] blob = serializeBag(items);
                player.bagStore(bagName, blob);
                ok = true;
            } catch (Exception e) {
            }
        }
        return ok;
    }

    /**
     * The bag is dropped from memory before the player removal, so it is gone locally even if
     * removal fails.
     */
    private boolean removeBag(String bagName) {
        boolean ok = false;
        try {
            forgetBag(bagName);
            player.bagRemove(bagName);
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    private boolean forgetBag(String bagName) {
        bags.remove(bagName);
        return true;
    }

    // Values below 64 are written as a single byte; other entries carry a type tag.
    private static byte[] serializeBag(Vector items) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // Header int, then the item count as a short, then one tag or value per item.
        dos.writeInt(105005383);
        int n = items.size();
        dos.writeShort(n);
        for (int i = 0; i < n; i++) {
            Object value = items.elementAt(i);
            if (value == null) {
                dos.write(78);
            } else if (value == FALSE_VALUE) {
                dos.write(70);
            } else if (value == TRUE_VALUE) {
                dos.write(84);
            } else if (value instanceof Integer) {
                int intValue = ((Integer)value).intValue();
                // Ints 0..63 fit in one byte, and every tag byte is at least 64, so a byte below
                // 64 always means a small int; 5 writes one byte, while 64 or -1 write a tag plus
                // four bytes.
                if ((intValue & -64) == 0) {
                    dos.write(intValue);
                } else {
                    dos.write(73);
                    dos.writeInt(intValue);
                }
            } else {
                dos.write(83);
                dos.writeUTF((String)value);
            }
        }
        return baos.toByteArray();
    }

    /**
     * Reverses serializeBag; the null tag and any unknown tag leave the item null.
     */
    private static Vector deserializeBag(byte[] blob) throws IOException {
        Vector items = new Vector();
        if (blob != null) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blob));
            int magic = dis.readInt();
            if (magic == 105005383) {
                int n = dis.readShort();
                items.setSize(n);
                for (int i = 0; i < n; i++) {
                    Object value = null;
                    int kind = dis.readUnsignedByte();
                    if ((kind & -64) == 0) {
                        value = new Integer(kind);
                    } else {
                        switch (kind) {
                        case 70:
                            value = FALSE_VALUE;
                            break;
                        case 84:
                            value = TRUE_VALUE;
                            break;
                        case 73:
                            value = new Integer(dis.readInt());
                            break;
                        case 83:
                            value = dis.readUTF();
                            break;
                        }
                    }
                    items.setElementAt(value, i);
                }
            }
        }
        return items;
    }

    public final int getDefaultFontSize() {
        return player.getDefaultFontSize();
    }

    /**
     * Registered pages come first, then the built-in factories, which are created once and cached.
     */
    private Object getResource(String name) {
        Object resource = cachedPages.get(name);
        if (resource == null) {
            resource = createBuiltin(name);
            if (resource != null) cachedPages.put(name, resource);
        }
        return resource;
    }

    /**
     * Only these two names produce built-in objects; anything else gives null.
     */
    private static Object createBuiltin(String name) {
        if (name.equals("uie_TextBox")) {
            return new ComponentFactoryImpl();
        } else if (name.equals("com_dalvavan_Properties")) {
            return new ElementFactory();
        } else {
            return null;
        }
    }

    public final boolean addActiveResource(String name) {
        Object resource = getResource(name);
        if (resource != null) {
            activeResources.addElement(resource);
            return true;
        }
        return false;
    }

    /**
     * Each call removes one reference; when none remain the cached object is dropped, so the next
     * lookup recreates a built-in and finds no registered page.
     */
    public final void removeActiveResource(String name) {
        Object resource = getResource(name);
        if (resource != null) {
            activeResources.removeElement(resource);
            if (!activeResources.contains(resource)) cachedPages.remove(name);
        }
    }

    /**
     * "uie_Display" is the engine itself; a registered page is instantiated, entered and its scope
     * run, while other objects are converted. Every result is tracked in displayStack for
     * collection.
     */
    private Widget getDisplayable(String name) {
        Widget result = null;
        if (name.equals("uie_Display")) {
            result = this;
        } else {
            Object resource = getResource(name);
            if (resource != null) {
                if (resource instanceof UiNode) {
                    UiNode page = new UiNode(this, (UiNode)resource);
                    page.registerBehaviors();
                    page.entered = true;
                    runFunction(page.scope);
                    result = page;
                } else {
                    result = ((Converter)resource).convert(this);
                }
                addDisplayable(result);
            }
        }
        return result;
    }

    private void fireEvent(UiNode component, int index, int event, int argCount) {
        component.dispatchRead(index, event, argCount, this);
    }

    public final int fontHeight(int size, int style, int family) {
        return player.getFontHeight(size, style, family);
    }

    public final int textWidth(String str, int size, int style, int family) {
        return player.getTextWidth(str, size, style, family);
    }

    /**
     * The engine as a widget exposes one member name, "uie_IDisplay", at index 0.
     */
    public final int findIndex(String name) {
        if (name.equals("uie_IDisplay"))
            return 0;
        else
            return -1;
    }

    /**
     * Function 0 pops a link then x and y and adds a behavior to the action's context; function 1
     * pops a link and removes it; other functions and indexes cancel the action.
     */
    public final void call(int index, int function, Action action) {
        if (index != 0) {
            action.cancel();
            return;
        }
        if ( function == 0) {
            LinkTarget dest = popFrame();
            int x = popInt();
            int y = popInt();
            action.context.addBehavior(this, dest.target, x, y);
        } else if (1 == function) {
            LinkTarget dest = popFrame();
            action.context.removeBehavior(this, dest.target);
        } else {
            action.cancel();
        }
    }

    private void markLink(LinkTarget frame) {
        Widget w;
        if ((w = frame.target) != null) markWidget(w);
    }

    /**
     * The reachable flag stops repeat visits, so cycles between widgets end.
     */
    public final void markWidget(Widget w) {
        if (!w.reachable) {
            w.markReachable();
            if (w instanceof UiNode) markPage((UiNode)w);
            else w.markChildren();
        }
    }

    private void addDisplayable(Widget widget) {
        displayStack.addElement(widget);
    }

    /**
     * Pending call events hold LinkTarget arguments not yet in any variable, so they are marked
     * too.
     */
    private void markQueuedLinks() {
        EventNode head = eventQueueHead;
        synchronized (head) {
            for (EventNode n = head.next; n != head; n = n.next) {
                if (n.kind != 14) continue;
                Object[] pair = (Object[])n.payload;
                if (pair == null) continue;
                Object[] args = (Object[])pair[1];
                for (int i = 0; i < args.length; i++) {
                    if (!(args[i] instanceof LinkTarget)) continue;
                    markLink((LinkTarget)args[i]);
                }
            }
        }
    }

    /**
     * Marks the page, its children, every link attribute (single or array) and its shown frames.
     */
    private void markPage(UiNode table) {
        table.markReachable();
        Enumeration children;
        UiNode child;
        if ((children = table.getChildren()) != null)
            while (children.hasMoreElements()) {
                child = (UiNode)children.nextElement();
                markPage(child);
                child.clearReachable();
            }
        int count = table.getAttributeCount();
        for (int i = 0; i < count; i++) {
            Variable var;
            if ((var = table.getAttribute(i)).getType() != Variable.TK_LINK) continue;
            if (!var.isArray()) {
                LinkTarget frame;
                if ((frame = (LinkTarget)var.getValue()) != null) markLink(frame);
            } else {
                LinkTarget[] frames;
                if ((frames = (LinkTarget[])var.getValue()) != null) {
                    for (int idx = 0; idx < frames.length; idx++) {
                        if (frames[idx] != null) markLink(frames[idx]);
                    }
                }
            }
        }
        Frame[] behaviors;
        if ((behaviors = table.behaviors) != null) {
            for (int i = 0; i < behaviors.length; i++) {
                Frame current = behaviors[i];
                if (current.shown) current.mark(this);
            }
        }
    }

    /**
     * Mark and sweep over displayStack: everything reachable from the current page and the queued
     * calls survives and has its flag cleared, while unreachable pages are closed and every
     * unreachable entry is removed.
     */
    private void collectDisplays() {
        int size;
        if ((size = displayStack.size()) <= 0) return;
        collectPending = false;
        if (currentPage != null) {
            currentPage.clearReachable();
            markPage(currentPage);
            markQueuedLinks();
        }
        // Walks from the end so removing an element does not shift the ones still to visit.
        for (int i = size; --i >= 0;) {
            Widget current = (Widget)displayStack.elementAt(i);
            if (current instanceof UiNode) {
                UiNode page = (UiNode)current;
                if (!current.reachable) {
                    closePage(page, false);
                    displayStack.removeElementAt(i);
                } else {
                    page.clearReachable();
                }
            } else if (!current.reachable) {
                displayStack.removeElementAt(i);
            } else {
                current.clearReachable();
            }
        }
    }

    /**
     * Called at the end of runEvent, so collection happens after handlers and repaint.
     */
    private void collectIfRequested() {
        if (collectPending) collectDisplays();
    }

    public final void requestCollect() {
        collectPending = true;
    }
}

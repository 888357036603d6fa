package dalvavan.player;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The tests' builder of pages in the player's page format, written from UiNode.readTree. */
public final class PageBuilder {
    /** Bytecode of a page: the opcodes that PlayerScriptEngine.execute reads. */
    public final class Code {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        public int at() { return b.size(); }
        /**
         * Each value is cut to its low byte, so attribute, string and built-in numbers must stay
         * below 256.
         */
        public Code op(int... bs) { for (int x : bs) b.write(x & 255); return this; }
        /**
         * Values in -128..127 take opcode 2 and one byte; others take opcode 1 and four big-endian
         * bytes, so i(200) writes 1, 0, 0, 0, 200.
         */
        public Code i(int v) { return v >= -128 && v < 128 ? op(2, v) : op(1, v >>> 24, v >>> 16, v >>> 8, v); }
        public Code t() { return op(3); }
        public Code str(String text) { return op(96, s(text)); }
        public Code f() { return op(4); }
        /**
         * The value type goes in the low bits: 72, 73 and 74 for types 0, 1 and 2.
         */
        public Code set(int attr, int type) { return op(72 | type, attr); }
        public Code get(int attr, int type) { return op(104 | type, attr); }
        /**
         * This writes the opcode with the result type, then the built-in number, then the argument
         * count.
         */
        public Code call(int code, int argc, int type) { return op(168 | type, code, argc); }
        public Code ret() { return op(0); }
    }

    /** One item: type, flags, style code offset, traits {key, names, names code, handler code} and children. */
    public static final class Term {
        final int type, flags, style;
        final int[][] traits;
        final Term[] children;
        public Term(int type, int flags, int style, int[][] traits, Term... children) {
            this.type = type; this.flags = flags; this.style = style; this.traits = traits; this.children = children;
        }
    }

    public final List<String> strings = new ArrayList<>();
    /**
     * Offset 0 holds a lone ret, so 0 can stand for "no code", as on() and unstyled terms use it.
     */
    public final Code code = new Code().ret();
    public final ByteArrayOutputStream structured = new ByteArrayOutputStream(), plain = new ByteArrayOutputStream();
    private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
    private int frameCount;
    public int entry;

    public int s(String text) {
        // Equal texts share one index, the position of the first.
        if (!strings.contains(text)) strings.add(text);
        return strings.indexOf(text);
    }

    /** Pushes a string constant. */
    public PageBuilder str(String text) { code.op(96, s(text)); return this; }

    /** A frame variable (structured attribute) of the given type; declare these before plain ones. */
    public int frameVar(int type) { structured.write(type); return structured.size() - 1; }

    /** A plain variable of the given type; returns its attribute index. */
    public int var(int type) { plain.write(type); return structured.size() + plain.size() - 1; }

    /** A frame of attribute attr shown when it holds anchor; enter = {delay code, handler code} or null. */
    public void frame(int attr, Object anchor, int[] enter, Term... terms) {
        frame(attr, anchor, enter, new int[0][], terms);
    }

    /** Parameter attributes of functions and events, numbered after the variables: declare those first. */
    private int params;

    private int params(DataOutputStream o, int[] types) throws IOException {
        // Parameters are numbered after all variables, so a variable declared after a function or
        // event shifts them.
        int first = structured.size() + plain.size() + params;
        varint(o, types.length);
        for (int t : types) o.write(t);
        varint(o, 0);
        params += types.length;
        return first;
    }

    /** A page function (section 6) of the result kind, code at start; answers its first parameter's attribute. */
    public int function(int kind, int start, int... paramTypes) {
        try {
            DataOutputStream o = new DataOutputStream(functions);
            o.write(kind);
            int first = params(o, paramTypes);
            varint(o, start);
            functionCount++;
            return first;
        } catch (IOException e) { throw new RuntimeException(e); }
    }
    private final ByteArrayOutputStream functions = new ByteArrayOutputStream(), names = new ByteArrayOutputStream();
    private int functionCount, nameCount;

    /** Names function index for findIndex (section 13). */
    public void name(String name, int function) {
        try {
            DataOutputStream o = new DataOutputStream(names);
            varint(o, s(name));
            varint(o, 1);
            varint(o, function);
            // A name entry is the string index, the count 1 and the function index.
            nameCount++;
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /** Event subscriptions {kind, target link code, handler code, parameter types...}: handler parameters start at paramsAt[i]. */
    public int[] paramsAt;

    public void frame(int attr, Object anchor, int[] enter, int[][] events, Term... terms) {
        // -1 means the frame plays no sound.
        frame(attr, anchor, enter, -1, events, terms);
    }

    /** sound: code pushing the URL of a sound the frame plays while shown, or -1. */
    public void frame(int attr, Object anchor, int[] enter, int sound, int[][] events, Term... terms) {
        try {
            DataOutputStream o = new DataOutputStream(frames);
            varint(o, attr);
            // The reader tells anchors apart by the variable's type, not the bytes: string index 1
            // writes the same byte as true.
            if (anchor instanceof Boolean) o.write((Boolean) anchor ? 1 : 0);
            else if (anchor instanceof Integer) { o.write(4); o.writeInt((Integer) anchor); }
            else varint(o, s((String) anchor));
            o.write(1);
            o.write(termTree(terms));
            if (sound >= 0) { o.write(3); varint(o, 1); o.write(0); varint(o, 1); varint(o, sound); }
            // The enter block is the delay code, a 0, then the handler code.
            if (enter != null) { o.write(4); varint(o, enter[0]); varint(o, 0); varint(o, enter[1]); }
            if (events.length > 0) {
                o.write(5);
                varint(o, events.length);
                // Each frame with events overwrites paramsAt, so read it right after the frame
                // call that set it.
                paramsAt = new int[events.length];
                for (int i = 0; i < events.length; i++) {
                    varint(o, s("event"));
                    varint(o, events[i][0]);
                    varint(o, events[i][1]);
                    // Parameter types are events[i][3] onward, and the handler offset follows
                    // them.
                    paramsAt[i] = params(o, java.util.Arrays.copyOfRange(events[i], 3, events[i].length));
                    varint(o, events[i][2]);
                }
            }
            // A 0 ends the frame's blocks.
            o.write(0);
            frameCount++;
        } catch (IOException e) { throw new RuntimeException(e); }
    }

    /**
     * Items go out depth-first, each parent before its children.
     */
    static byte[] termTree(Term[] roots) throws IOException {
        List<Object[]> flat = new ArrayList<>();
        for (Term t : roots) walk(t, 0, flat);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        varint(o, flat.size());
        for (int i = 0; i < flat.size(); i++) {
            Term t = (Term) flat.get(i)[0];
            int parent = (Integer) flat.get(i)[1];
            o.write(t.type);
            // The parent is given as the distance back, 0 for a root: a root's second child, third
            // in the list, writes 2.
            varint(o, parent == 0 ? 0 : i + 1 - parent);
            varint(o, t.flags);
            // The style offset is written only when flags are nonzero.
            if (t.flags != 0) varint(o, t.style);
            varint(o, t.traits.length);
            for (int[] tr : t.traits) {
                o.write(tr[0]);
                varint(o, tr[1]);
                // The names code is written only when the name count is nonzero.
                if (tr[1] != 0) varint(o, tr[2]);
                varint(o, 0);
                varint(o, tr[3]);
            }
        }
        return out.toByteArray();
    }

    private static void walk(Term t, int parent, List<Object[]> flat) {
        flat.add(new Object[] {t, parent});
        int me = flat.size();
        for (Term c : t.children) walk(c, me, flat);
    }

    /**
     * These are big-endian 7-bit groups with the high bit set on all but the last, at most five,
     * so 300 writes 0x82 0x2C and negatives take five bytes.
     */
    static void varint(DataOutputStream o, int n) throws IOException {
        int groups = 1;
        while ((n >>> (7 * groups)) != 0 && groups < 5) groups++;
        // g runs from groups - 1 down to 1, and the low group is written last without the high
        // bit.
        for (int g = groups; --g > 0;) o.write(128 | ((n >>> (7 * g)) & 127));
        o.write(n & 127);
    }

    /** Style code of a text line (type 0, flags 7). */
    public int text(String text, int x, int y) {
        int at = code.at();
        str(text);
        // The style of a text line pushes the text, then x and y.
        code.i(x).i(y).ret();
        return at;
    }

    /** A text line item with the given traits. */
    public Term line(String text, int x, int y, int[]... traits) {
        return new Term(0, 7, text(text, x, y), traits);
    }

    /** A rectangle item (type 2, flags 0x3f): box, line and fill colours (ARGB). */
    public Term box(int x, int y, int w, int h, int line, int fill, Term... children) {
        int at = code.at();
        // The style of a box pushes x, y, width, height, line colour and fill colour.
        code.i(x).i(y).i(w).i(h).i(line).i(fill).ret();
        return new Term(2, 0x3f, at, new int[0][], children);
    }

    /** Code that pushes key names, for a key trait. */
    public int names(String... keys) {
        int at = code.at();
        for (String k : keys) str(k);
        code.ret();
        return at;
    }

    /** A trait: key 0 answers the named keys; other keys take no names. */
    public int[] on(int key, int handler, String... keys) {
        // This has the trait layout termTree writes: key, name count, names code or 0, handler.
        return new int[] {key, keys.length, keys.length == 0 ? 0 : names(keys), handler};
    }

    /** Handler code that writes an int into a frame variable. */
    public int show(int frameVar, int value) {
        int at = code.at();
        code.i(value).set(frameVar, 0).ret();
        return at;
    }

    /** A frame variable 0 whose one frame paints the screen white; entry code must show it. */
    public int background() {
        int v = frameVar(0);
        // -1 as the line and fill colour is opaque white.
        frame(v, 0, null, box(0, 0, 1000, 1000, -1, -1));
        return v;
    }

    /** A page of one frame holding the terms over a white background; answers the frame variable. */
    public int main(Term... terms) {
        int bg = background(), k = frameVar(0);
        frame(k, 0, null, terms);
        entry = code.at();
        // Both variables start at 0, the anchor of their only frame, so both frames show from the
        // start.
        code.i(0).set(bg, 0).i(0).set(k, 0).ret();
        return k;
    }

    /** Handler code that pushes the strings and calls a built-in. */
    public int call(int builtin, String... args) {
        int at = code.at();
        for (String a : args) str(a);
        // The result type is 0.
        code.call(builtin, args.length, 0).ret();
        return at;
    }

    public byte[] build() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(body);
            // Section tags are 10 strings, 16 code, 4 frame variables, 5 plain variables, 6
            // functions, 13 names, 8 entry, 9 frames and 0 end; empty optional sections are left
            // out.
            o.write(10); varint(o, strings.size());
            for (String x : strings) o.writeUTF(x);
            byte[] bc = code.b.toByteArray();
            o.write(16); varint(o, bc.length); o.write(bc);
            // Each variable is one type byte, so the size is also the count.
            if (structured.size() > 0) { o.write(4); varint(o, structured.size()); o.write(structured.toByteArray()); }
            if (plain.size() > 0) { o.write(5); varint(o, plain.size()); o.write(plain.toByteArray()); }
            if (functionCount > 0) { o.write(6); varint(o, functionCount); o.write(functions.toByteArray()); }
            if (nameCount > 0) { o.write(13); varint(o, nameCount); o.write(names.toByteArray()); }
            o.write(8); varint(o, entry);
            if (frameCount > 0) { o.write(9); varint(o, frameCount); o.write(frames.toByteArray()); }
            o.write(0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(out);
            // The header is the magic, the bytes 3, 0, 0, 0, a UTF string and a 1, then the body
            // follows and a 0 closes it.
            h.writeInt(0x756A6263);
            h.write(new byte[] {3, 0, 0, 0});
            h.writeUTF("Copyright DalvaVan Inc.");
            h.write(1);
            h.write(body.toByteArray());
            h.write(0);
            return out.toByteArray();
        } catch (IOException e) { throw new RuntimeException(e); }
    }
}

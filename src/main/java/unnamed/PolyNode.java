/*
 * Polyline or polygon node whose vertices are popped from the engine, stored as base position plus
 * offset, and shifted by the render offset for drawing. setPosition reads stroke width, color and
 * vertex count under flag bits 4, 2 and 1, then pops each vertex and derives the bounding box.
 * render adds the offset into the vertex arrays, and erase subtracts the stored offset.
 */
package unnamed;

public final class PolyNode extends Node {

    private int color;

    private int strokeWidth;

    private int[] xs;

    private int[] ys;


    public PolyNode(int type, VarRange owner, int flags, int codeOffset) {
        super(type, owner, flags, codeOffset);
    }

    public final void setPosition(PlayerScriptEngine eng, int baseX, int baseY) {
        int mask = flags;

        strokeWidth = ((mask & 4) != 0) ? eng.popInt() : 0;
        // Without bit 2 the color defaults to -16777216, which is 0xFF000000.
        color = (mask & 2) != 0 ? eng.popInt() : -16777216;

        int count = (mask & 1) != 0 ? eng.popInt() : 0;

        // The arrays are sized only on the first call; later calls reuse them at that size.
        if (xs == null) {
            xs = new int[count];
            ys = new int[count];
        }

        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Vertices are popped from last to first, y before x, so the expression pushes x then y
        // for each vertex in order.
        for (int i = count; --i >= 0; ) {
            int ty = baseY + eng.popInt();

            ys[i] = ty;

            if (ty < minY) {
                minY = ty;
            }
            if (ty > maxY) {
                maxY = ty;
            }

            int tx = baseX + eng.popInt();

            xs[i] = tx;
            if (tx < minX) {
                minX = tx;
            }
            if (tx > maxX) {
                maxX = tx;
            }
        }

        x = minX;
        y = minY;
        // The size counts both edge pixels; for example, points at x 3 and x 7 give a width of 5.
        width = (maxX - minX) + 1;
        height = (maxY - minY) + 1;
    }

    public final void render(PlayerScriptEngine eng, int dx, int dy, boolean force, int vx0, int vy0, int vx1, int vy1) {
        for (int i = xs.length; --i >= 0; ) {
            xs[i] += dx;
            ys[i] += dy;
        }

        super.render(eng, dx, dy, force, vx0, vy0, vx1, vy1);
    }

    public final void erase(PlayerScriptEngine eng, boolean force, int vx0, int vy0, int vx1, int vy1) {
        for (int i = xs.length; --i >= 0; ) {
            // erase takes back the offset that render applied, using the offset stored by the last
            // render.
            xs[i] -= offsetX;
            ys[i] -= offsetY;
        }
        super.erase(eng, force, vx0, vy0, vx1, vy1);
    }

    public final void paint(dalvavan.player.midp.PlayerApp painter) {
        // Type 4 draws an open polyline; every other type draws a closed polygon using the stroke
        // width.
        if (type == 4) {
            painter.polyline(xs, ys, color);
        } else {
            painter.polygon(xs, ys, color, strokeWidth);
        }
        super.paint(painter);
    }
}

/*
 * Image node that reads its source offset, position, size and URL from values the engine has
 * pushed, keeps the opened image as a resource and draws it at its absolute position. setPosition
 * pops only the values whose flag bits are set, in a fixed order, and releases a replaced image.
 * onEnd releases the image when the node is committed.
 */
package unnamed;

public final class ImageNode extends Node {

    private int srcX;

    private int srcY;

    private Resource image;

    private final String baseUrl;


    public ImageNode(VarRange owner, int flags, int codeOffset, String baseUrl) {
        super(1, owner, flags, codeOffset);

        this.baseUrl = baseUrl;
    }

    public final void setPosition(PlayerScriptEngine eng, int baseX, int baseY) {
        int mask = flags;

        // Values are popped from bit 0x40 down to bit 1, so the URL must be pushed first and the
        // height last. An unset bit pops nothing and leaves the field 0, or the base position for
        // x and y.
        height = (mask & 0x40) != 0 ? eng.popInt() : 0;
        width = (mask & 0x20) != 0 ? eng.popInt() : 0;
        y = baseY + (((mask & 16) != 0) ? eng.popInt() : 0);
        x = baseX + (((mask & 8) != 0) ? eng.popInt() : 0);
        srcY = (mask & 4) != 0 ? eng.popInt() : 0;
        srcX = (mask & 2) != 0 ? eng.popInt() : 0;

        String url = null;

        if ((mask & 1) != 0) {
            String raw = eng.popString();

            // A null or empty string leaves url null, so the current image is kept.
            if (raw != null && raw.length() > 0) {
                url = PlayerScriptEngine.resolveUrl(baseUrl, raw);
            }
        }

        // The image is opened only when both sizes are positive; a zero size keeps any earlier
        // image. An earlier image that is replaced is released after the new one is opened.
        if (url != null && width > 0 && height > 0) {
            Resource previous = image;
            image = eng.openResource(url, null, true);
            if (previous != null) {
                eng.releaseResource(previous, null);
            }
        }
    }


    public final void onEnd(PlayerScriptEngine eng) {
        if (image != null) {
            eng.releaseResource(image, null);
            image = null;
        }
    }

    public final void paint(dalvavan.player.midp.PlayerApp painter) {
        if (image != null) {
            painter.image(image, srcX, srcY, width, height, getAbsoluteX(), getAbsoluteY(), width, height, 255, true);
        }
        super.paint(painter);
    }
}

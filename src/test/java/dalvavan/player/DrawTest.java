/*
 * Puts one item of each drawing kind into a single frame, each with style code that pushes its
 * coordinates and colours, then runs it on MIDP 2 and checks chosen screen pixels. The test first
 * waits for the red image at (105,10), because the image arrives by its own fetch of img.png. The
 * other checks rely on the rest of the frame being drawn by then.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import dalvavan.player.PageBuilder.Term;

/** Text, wrapped text, image, rectangle, clipping group, oval, polyline, polygon, translucency (MIDP 2). */
public class DrawTest {
    static final int BLACK = 0xFF000000, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /**
     * Makes a solid 10x10 PNG of one RGB colour; CacheTest serves it too.
     */
    static byte[] png(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 10; y++) for (int x = 0; x < 10; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    @Test
    public void drawsEveryItem() throws Exception {
        PageBuilder p = new PageBuilder();
        int bg = p.background();
        int f = p.frameVar(0);
        PageBuilder.Code c = p.code;
        int wrapped = c.at();
        p.str("aaaa bbbb cccc");
        // The item sits at x 5, y 30 and is 40 wide by 60 high; the 40 px width is what forces the
        // wrap the test checks.
        c.i(5).i(30).i(40).i(60).ret();
        int image = c.at();
        p.str("img.png");
        c.i(100).i(5).i(10).i(10).ret();
        int group = c.at();
        // The group's own box is 20x20 at (30,100); the pixel checks show its child box is laid
        // out relative to this corner.
        c.i(30).i(100).i(20).i(20).i(BLACK).i(GREEN).t().ret();
        int oval = c.at();
        c.i(60).i(100).i(20).i(20).i(BLACK).i(BLUE).ret();
        int polyline = c.at();
        c.i(90).i(150).i(130).i(150).i(2).i(RED).ret();
        int translucent = c.at();
        // Three points, (90,160), (60,170) and (100,170), are drawn as a polyline in half-alpha
        // blue. (75,165) is the midpoint of the first segment and (95,170) lies on the second.
        c.i(90).i(160).i(60).i(170).i(100).i(170).i(3).i(0x800000FF).ret();
        int polygon = c.at();
        // A triangle with corners (5,140), (45,140) and (25,170) in green; (25,140) lies on its
        // top edge.
        c.i(5).i(140).i(45).i(140).i(25).i(170).i(3).i(GREEN).i(0).ret();
        p.frame(f, 0, null, p.line("Line", 5, 5), new Term(9, 0x1f, wrapped, new int[0][]),
                new Term(1, 0x79, image, new int[0][]),
                p.box(5, 100, 20, 20, BLACK, BLUE),
                new Term(2, 0x7f, group, new int[0][], p.box(5, 5, 40, 40, RED, RED)),
                new Term(3, 0x3f, oval, new int[0][]),
                new Term(4, 3, polyline, new int[0][]), new Term(4, 3, translucent, new int[0][]),
                new Term(6, 7, polygon, new int[0][]),
                p.box(140, 100, 20, 20, 0x800000FF, 0x800000FF));
        p.entry = c.at();
        // Both frame variables are set to 0 so the white background and the drawing frame both
        // show.
        c.i(0).set(bg, 0).i(0).set(f, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/d/p", p.build());
        phone.files.put("/d/img.png", png(0xFF0000));
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/d/p");
        Phone.waitFor(() -> phone.pixel(105, 10) == 0xFF0000);
        assertTrue(phone.shows(5, 5));
        // wrapped at 40 px: a second line below the first, nothing right of the frame
        int lineHeight = javax.microedition.lcdui.Font.getDefaultFont().getHeight();
        assertTrue(phone.count(5, 30 + lineHeight, 40, lineHeight, 0) > 0);
        assertEquals(0, phone.count(46, 30, 60, 60, 0));
        // This is the centre of the blue-filled box at (5,100), size 20x20.
        assertEquals(0x0000FF, phone.pixel(15, 110));
        // the group clips its red child to its own 20x20 box
        assertEquals(0xFF0000, phone.pixel(45, 115));
        assertEquals(0xFFFFFF, phone.pixel(55, 125));
        // This is the centre of the blue-filled oval at (60,100).
        assertEquals(0x0000FF, phone.pixel(70, 110));
        // This is the midpoint of the red polyline from (90,150) to (130,150).
        assertEquals(0xFF0000, phone.pixel(110, 150));
        assertEquals(0x00FF00, phone.pixel(25, 140));
        int mixed = phone.pixel(150, 110);
        // The half-alpha blue box at (140,100) over white blends to about 0x7F7FFF. Blue stays
        // near 0xFF and red lands between 0x60 and 0xA0.
        assertTrue(Integer.toHexString(mixed), (mixed & 0xFF) > 0xF0 && (mixed >> 16) > 0x60 && (mixed >> 16) < 0xA0);
        // translucent lines lie where they run: left and down from (90,160), then right along row 170
        assertEquals(mixed, phone.pixel(75, 165));
        // (90,165) and (95,169) lie off both translucent segments and must stay white.
        assertEquals(0xFFFFFF, phone.pixel(90, 165));
        assertEquals(mixed, phone.pixel(95, 170));
        assertEquals(0xFFFFFF, phone.pixel(95, 169));
    }
}

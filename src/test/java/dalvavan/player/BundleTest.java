/*
 * Packs two built pages into one bundle served at /k/main, starts on it, and checks that opening
 * "second" from the main page never asks the server for /k/second. bundle writes a header, then
 * one table row per entry, then all the blobs back to back in table order.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** A bundle's main entry shows and its other entries load from the cache without the network. */
public class BundleTest {
    /** The bundle layout unpackBundle reads: magic, version 65536, main entry, entries of path, offset, length. */
    static byte[] bundle(int main, String[] paths, byte[][] blobs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(0x82FA59B3);
        PageBuilder.varint(o, 0);
        PageBuilder.varint(o, 65536);
        PageBuilder.varint(o, 0);
        // This is the index into paths of the entry shown first; the test passes 1, the position
        // of "main".
        PageBuilder.varint(o, main);
        o.writeUTF("bundle");
        PageBuilder.varint(o, 0);
        PageBuilder.varint(o, paths.length);
        // Offsets count from the first blob byte: with blobs of 40 and 60 bytes, the entries get
        // offsets 0 and 40.
        int offset = 0;
        for (int i = 0; i < paths.length; i++) {
            PageBuilder.varint(o, 0);
            o.writeUTF(paths[i]);
            PageBuilder.varint(o, offset);
            PageBuilder.varint(o, blobs[i].length);
            PageBuilder.varint(o, 0);
            offset += blobs[i].length;
        }
        // Blobs follow the table in the same order their offsets were assigned, which keeps each
        // offset and length pair pointing at its own page.
        for (byte[] b : blobs) o.write(b);
        return out.toByteArray();
    }

    @Test
    public void bundleEntriesLoadWithoutTheNetwork() throws Exception {
        PageBuilder first = new PageBuilder();
        first.main(first.line("Main", 5, 5, first.on(0, first.call(6, "second"), "1")));
        PageBuilder second = new PageBuilder();
        second.main(second.line("Second", 5, 30));
        Phone phone = new Phone();
        phone.files.put("/k/main", bundle(1, new String[] {"second", "main"}, new byte[][] {second.build(), first.build()}));
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/k/main");
        phone.await(5, 5, true);
        phone.key('1');
        phone.await(5, 30, true);
        // The main page opened "second" by its bare name; zero requests for /k/second means that
        // page came from what the bundle unpacked.
        assertEquals(0, phone.asked("/k/second"));
    }
}

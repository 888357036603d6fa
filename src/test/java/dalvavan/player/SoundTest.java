/*
 * Checks sound in two ways. The first test builds a page whose frames name short.mid or long.mid
 * as their sound, plays them by key and watches MicroEmulator's private player list. The short
 * tune must end by itself and run the page's trait 5 handler ("E"), and the same tune asked for by
 * another frame must play again. The long tune must report started ("S") and stop when its frame
 * leaves. The second test feeds hand-made headers to PlayerScriptEngine's format checks.
 */
package dalvavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

import unnamed.PlayerScriptEngine;

/** A frame's sound plays through MMAPI on MIDP 2, stops when the frame leaves; started and ended reach the page. */
public class SoundTest {
    /** A MIDI file of one note lasting ticks (96 a beat, half a second at the default tempo). */
    static byte[] midi(int ticks) {
        // The tick count is split into two 7-bit bytes, the first with its top bit set, so ticks
        // must stay below 16384. For example, 8000 gives 0xBE then 0x40, and 48 ticks is half a
        // beat.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13, 0, (byte) 0x90, 60, 64,
            (byte) (0x80 | ticks >> 7), (byte) (ticks & 127), (byte) 0x80, 60, 64, 0, (byte) 0xFF, 0x2F, 0};
    }

    @SuppressWarnings("unchecked")
    static List<Player> players() throws Exception {
        // Reads MicroEmulator's static players field, the list of open MMAPI players. The polls
        // below treat any reflection error as not yet.
        java.lang.reflect.Field f = org.microemu.MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        return (List<Player>) f.get(null);
    }

    @Test
    public void soundPlaysAndReportsToThePage() throws Exception {
        PageBuilder p = new PageBuilder();
        int bg = p.frameVar(0), s = p.frameVar(0), started = p.frameVar(2), ended = p.frameVar(2), again = p.frameVar(0);
        int shortTune = p.code.at();
        p.code.str("short.mid").ret();
        int longTune = p.code.at();
        p.code.str("long.mid").ret();
        int start = p.code.at();
        p.code.t().set(started, 2).ret();
        int end = p.code.at();
        p.code.t().set(ended, 2).ret();
        int unseen = p.code.at();
        p.code.f().set(ended, 2).ret();
        // The two type -1 items carry only handlers: start for trait 4 and end for trait 5, the
        // page's started and ended events.
        p.frame(bg, 0, null, p.box(0, 0, 1000, 1000, -1, -1), p.line("Keys", 5, 5, p.on(0, p.show(s, 1), "1")),
                p.line("", 0, 0, p.on(0, p.show(s, 2), "2")), p.line("", 0, 0, p.on(0, p.show(s, 0), "3")),
                p.line("", 0, 0, p.on(0, unseen, "4")), p.line("", 0, 0, p.on(0, p.show(again, 1), "5")),
                new PageBuilder.Term(-1, 0, 0, new int[][] {p.on(4, start)}), new PageBuilder.Term(-1, 0, 0, new int[][] {p.on(5, end)}));
        p.frame(s, 1, null, shortTune, new int[0][]);
        p.frame(s, 2, null, longTune, new int[0][]);
        p.frame(again, 1, null, shortTune, new int[0][]);
        p.frame(started, true, null, p.line("S", 5, 55));
        p.frame(ended, true, null, p.line("E", 35, 55));
        p.entry = p.code.at();
        p.code.i(0).set(bg, 0).ret();
        Phone phone = new Phone();
        phone.files.put("/p", p.build());
        phone.files.put("/short.mid", midi(48));
        phone.files.put("/long.mid", midi(8000));
        phone.start("dalvavan.player.midp2.PlayerApp", "UJinn-Url: " + phone.base + "/p");
        phone.await(5, 5, true);
        phone.key('1');
        Phone.waitFor(() -> { try { return !players().isEmpty(); } catch (Exception e) { return false; } });
        assertEquals("audio/midi", players().get(0).getContentType());
        // endOfMedia: the player is closed and the page's trait 5 runs
        phone.await(35, 55, true);
        Phone.waitFor(() -> { try { return players().isEmpty(); } catch (Exception e) { return false; } });
        // the same tune asked for again by another frame, after its natural end, plays again
        phone.key('4');
        phone.await(35, 55, false);
        phone.key('5');
        phone.await(35, 55, true);
        Phone.waitFor(() -> { try { return players().isEmpty(); } catch (Exception e) { return false; } });
        phone.key('2');
        // The long tune is about 83 beats, so it is still playing when checked.
        Phone.waitFor(() -> { try { return !players().isEmpty() && players().get(0).getState() == Player.STARTED; } catch (Exception e) { return false; } });
        Player player = players().get(0);
        // the emulator's MIDI player never reports started: deliver it as a phone's MMAPI does
        ((PlayerListener) phone.app).playerUpdate(player, PlayerListener.STARTED, null);
        phone.await(5, 55, true);
        phone.key('3');
        // Key '3' shows frame 0, which has no sound, so the player must leave STARTED.
        Phone.waitFor(() -> player.getState() != Player.STARTED);
    }

    @Test
    public void audioIsRecognisedByItsHeader() {
        byte[] wav = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'};
        byte[] qcp = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'Q', 'L', 'C', 'M'};
        assertTrue(PlayerScriptEngine.isMidi(midi(1)) && !PlayerScriptEngine.isMidi(wav));
        assertTrue(PlayerScriptEngine.isWave(wav) && PlayerScriptEngine.isQcp(qcp) && !PlayerScriptEngine.isQcp(wav));
        // An MP3 is recognised by an "ID3" start or by 0xFF followed by 0xFB; 0xFF followed by
        // 0x10 is refused, so the second byte matters.
        assertTrue(PlayerScriptEngine.isMp3(new byte[] {'I', 'D', '3', 3, 0}) && PlayerScriptEngine.isMp3(new byte[] {-1, -5, 0, 0, 0}));
        assertTrue(!PlayerScriptEngine.isMp3(new byte[] {-1, 0x10, 0, 0, 0}));
    }
}

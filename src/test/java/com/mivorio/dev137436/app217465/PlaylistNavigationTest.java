/*
 * Exercises Playlist navigation with advance, given a MANUAL or COMPLETED reason, and with
 * previous, under each shuffle and repeat mode, on a four-track playlist. The sequential test
 * checks the stops and the wrap-around at both ends. The shuffle test checks that a round visits
 * each track once, that previous retraces that order, and that a new round does not start on the
 * track just played.
 */
package com.mivorio.dev137436.app217465;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class PlaylistNavigationTest {

    /**
     * Four ASSET tracks whose file names also serve as their titles and descriptions.
     */
    private static Playlist playlist(final Playlist.ShuffleMode shuffle, final Playlist.RepeatMode repeat) {
        final String[] files = {"a.ogg", "b.ogg", "c.ogg", "d.ogg"};
        final String[] types = {"ASSET", "ASSET", "ASSET", "ASSET"};
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio25433/test", "Test");
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
        final Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A manual advance on a freshly built playlist lands on index 0, and previous cannot go
        // before it.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(3);
        // With repeat off, a manual advance from the last track stays on it.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, off.getCurrentIndex());
        // With repeat off, a completed last track leaves no current track, index -1.
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        final Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        // ALL_TRACKS wraps both ways: completing 3 gives 0, and previous from 0 gives 3.
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(3, all.getCurrentIndex());

        final Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL advance still moves on, and previous steps
        // back.
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());
        one.previous();
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundAndGoesBackTheSameWay() {
        final Playlist off = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // Starting at 2, three advances must reach the other three tracks.
        final List<Integer> played = new ArrayList<Integer>(Arrays.asList(2));
        for (int i = 0; i < 3; i++) {
            off.advance(Playlist.AdvanceReason.MANUAL);
            played.add(off.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(played));
        // With repeat off, a fourth manual advance has no unplayed track left, so it stays on
        // played.get(3).
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) played.get(3), off.getCurrentIndex());
        // previous walks the shuffled order back through played 2, 1 and 0.
        for (int i = 2; i >= 0; i--) {
            off.previous();
            assertEquals((int) played.get(i), off.getCurrentIndex());
        }
        off.setCurrentIndex(played.get(3));
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        final Playlist all = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Three completions after starting at 0 finish the first round of four.
        all.setCurrentIndex(0);
        for (int i = 0; i < 3; i++) {
            all.advance(Playlist.AdvanceReason.COMPLETED);
        }
        final int last = all.getCurrentIndex();
        final List<Integer> round = new ArrayList<Integer>();
        for (int i = 0; i < 4; i++) {
            all.advance(Playlist.AdvanceReason.COMPLETED);
            round.add(all.getCurrentIndex());
        }
        // The next round must not open with the track that closed the last one, yet it still
        // covers all four.
        assertNotEquals(last, (int) round.get(0));
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), new HashSet<Integer>(round));

        final Playlist one = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(3);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(3, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        // Under ONE_TRACK a manual advance still moves off track 3.
        assertNotEquals(3, one.getCurrentIndex());
    }
}

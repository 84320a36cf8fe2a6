/*
 * Checks the playlist's own logic without services. It covers how moveToNext and moveToPrevious
 * choose an index under each repeat and playlist mode, and how the same source differs from the
 * same playlist. It also covers when resource arrays count as expandable, and whether a playlist
 * survives a Parcel round trip. playlist builds three asset tracks, a, b and c, under the path
 * Radio1/folder, with the file names also used as titles.
 */
package com.mivorio.dev253178.app305041;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(RepeatMode repeatMode, PlaylistMode playlistMode) {
        String[] files = { "a.ogg", "b.ogg", "c.ogg" };
        return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setPath("Radio1/folder")
                .addTracks(files, files, new String[] { "", "", "" }, new String[] { "asset", "asset", "asset" })
                .setRepeatMode(repeatMode).setPlaylistMode(playlistMode).build();
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist off = playlist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        off.setCurrentIndex(2);
        // With OFF, an automatic advance past the last row leaves an invalid index, and that index
        // is how the end of the list shows.
        off.moveToNext(AdvanceMode.AUTOMATIC);
        assertFalse("the list ends after the last track", off.isValidIndex(off.getCurrentIndex()));
        off.setCurrentIndex(2);
        // A manual advance from row 2 wraps to 0, and moving back from 0 wraps to 2.
        off.moveToNext(AdvanceMode.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.moveToPrevious();
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(RepeatMode.ONE_TRACK, PlaylistMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on an automatic advance; a manual one moves on to row 2.
        one.moveToNext(AdvanceMode.AUTOMATIC);
        assertEquals(1, one.getCurrentIndex());
        one.moveToNext(AdvanceMode.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(RepeatMode.ALL_TRACKS, PlaylistMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        all.moveToNext(AdvanceMode.AUTOMATIC);
        assertEquals(0, all.getCurrentIndex());

        Playlist shuffle = playlist(RepeatMode.OFF, PlaylistMode.SHUFFLE);
        // Over 20 steps, shuffle never lands on the current row again and always stays in range.
        for (int i = 0; i < 20; i++) {
            int before = shuffle.getCurrentIndex();
            shuffle.moveToNext(AdvanceMode.AUTOMATIC);
            assertNotEquals(before, shuffle.getCurrentIndex());
            assertTrue(shuffle.isValidIndex(shuffle.getCurrentIndex()));
        }
    }

    @Test
    public void sameSourceIsTheSameIdInAnyVersion() {
        Playlist played = playlist(RepeatMode.OFF, PlaylistMode.SEQUENTIAL);
        String[] one = { "a.ogg" };
        // A single different track under the same path is the same source but not the same
        // playlist; another path is not the same source.
        Playlist reloaded = new PlaylistBuilder("Radio1/folder", null).addTracks(one, one, one, one).build();
        assertTrue(reloaded.isSameSource(played));
        assertFalse(reloaded.isSamePlaylist(played));
        assertFalse(new PlaylistBuilder("Radio2/folder", null).addTracks(one, one, one, one).build()
                .isSameSource(played));
    }

    @Test
    public void expandableOnlyWithAPlaylistEntry() {
        // Radio44456's arrays include a playlist entry; the station name and activity arrays do
        // not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio44456_track_types,
                R.array.Radio44456_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.station_names,
                R.array.station_activities));
    }

    @Test
    public void parcelRoundTripKeepsTracksAndModes() {
        Playlist original = playlist(RepeatMode.ALL_TRACKS, PlaylistMode.SHUFFLE);
        original.setCurrentIndex(1);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or createFromParcel would start at the end of
        // the written data.
        parcel.setDataPosition(0);
        Playlist copy = Playlist.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSamePlaylist(original));
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, copy.getRepeatMode());
        assertEquals(PlaylistMode.SHUFFLE, copy.getPlaylistMode());
        // Track types survive the round trip, along with the index and both modes.
        assertTrue(copy.getItem(0).isAsset());
    }
}

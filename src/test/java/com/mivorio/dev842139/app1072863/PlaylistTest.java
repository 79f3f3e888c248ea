/*
 * Builds a playlist from two podcast feeds on the ContentHost and checks that every episode keeps
 * the title and author of its own feed, with the feeds' episodes in the order the feeds are
 * listed.
 */
package com.mivorio.dev842139.app1072863;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The playlist that the managers build from podcast feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void eachFeedGivesItsEpisodesItsOwnTitleAndAuthor() throws Exception {
        ContentHost.start();
        String[] feeds = {"http://localhost:18642/podcast/feed2.xml", "http://localhost:18642/podcast/feed.xml"};
        // The blank second and third arrays leave every checked title to come from the feeds
        // themselves.
        String[] none = {"", ""};
        Playlist playlist = new Playlist.PlaylistExpander(AudioScreensTest.P + "Audio625123", "Audio625123/playlist_1")
                .addTracks(feeds, none, none, new String[] {"PODCAST", "PODCAST"}).build();
        // feed2.xml gives one episode and feed.xml two, so there are three items, and feed2's
        // comes first because that feed is listed first.
        assertEquals(3, playlist.size());
        String[][] expected = {{"Episode 3", "Second Podcast", "Second Host"}, {"Episode 1", "Local Podcast", "Content Host"},
                {"Episode 2", "Local Podcast", "Content Host"}};
        for (int i = 0; i < expected.length; i++) {
            AudioItem episode = playlist.getItem(i);
            assertEquals(java.util.Arrays.asList(expected[i]), java.util.Arrays.asList(episode.title, episode.album, episode.artist));
        }
        // The playlist's own author and artwork match feed.xml, the second feed listed, not the
        // first.
        assertEquals("Content Host", playlist.author);
        assertEquals("http://localhost:18642/podcast/cover.png", playlist.artwork);
    }
}

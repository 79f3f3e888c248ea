/*
 * Holds an ordered list of tracks, a current index that may point at none of them, and the repeat,
 * shuffle and player states. PlaylistExpander and PlaylistLoader are the two ways to get one.
 * PlaylistExpander turns a screen's string arrays into tracks, fetching and parsing an RSS feed
 * for each podcast entry, and its build() copies the result into a new Playlist. PlaylistLoader
 * writes a Playlist to a private file as one JSON object; open() then readPlaylist() read it back.
 * Each helper keeps a volatile state that another thread may check or change to stop it. Only
 * shuffle reorders tracks; next and previous just move the index.
 */
package com.mivorio.dev842139.app1072863;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track and the repeat and shuffle modes. Its id is the
 * class name of the screen that owns it; its name ("Audio625126/playlist_4") names its asset folder.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum UpdateMode { AUTOMATIC }
    public enum Advance { MANUAL }

    /**
     * folder is the part of name before its first slash when build() makes the list, and is read
     * back as saved by PlaylistLoader.
     */
    public String id, name, description, author, artwork, link, album, source, category, folder;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Shown by PlaylistAdapter on the current row; PlaylistLoader neither saves nor reads it, so a
     * reopened list starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so any out-of-range
     * value makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1, so no row is marked before a
        // track is chosen.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by the item's own sameness test rather than identity, so a track from a
            // reloaded copy is found at its position here.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same owner and name (the argument may be null). */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same list: a reloaded or re-expanded copy is another list, to be reconciled. */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /** The very same list, so that shuffling one has already shuffled the other. */
    public boolean hasSameOrder(Playlist other) {
        return other == this;
    }

    /** Nothing is cached between comparisons, so there is nothing to prepare. */
    public static void prepareComparison() {
    }

    /** Shuffles the tracks; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is kept aside and looked up again after the shuffle, so the same track
        // stays current at its new position.
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous track; from the first, to the last when all tracks repeat. */
    public boolean previous() {
        // With 3 tracks: index 2 goes to 1, and index 0 goes to 2 under ALL_TRACKS. Otherwise
        // index 0 returns false and stays, as does -1.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the next track; from the last, to the first when all tracks repeat. */
    public boolean next(Advance advance) {
        // With 3 tracks: index 2 goes to 0 under ALL_TRACKS and otherwise returns false, leaving
        // the index at 2. From -1 it moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** True when a screen's tracks hold a podcast feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // The arrays are paired up to the shorter one; Enum.valueOf throws for a type name that is
        // not a TrackType. A podcast entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        // Null-tolerant string equality: two nulls are equal, and a null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
     * A podcast feed is fetched and turned into its episodes, which takes the network: the playlist
     * managers do it on their worker thread, and {@link #cancel()} stops it from another thread.
     */
    public static class PlaylistExpander {
        private enum Stage { PENDING, RUNNING, FINISHED }

        public String id, name, description, author, artwork, link, album, source, category;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Both are volatile because cancel() and the state checks may come from another thread
         * than the one running addTracks.
         */
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            // The four resource arrays are read as given and paired by index, so they must be in
            // the same order.
            return addTracks(context.getResources().getStringArray(filesId), context.getResources().getStringArray(titlesId),
                    context.getResources().getStringArray(descriptionsId), context.getResources().getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // stage only moves forward: RUNNING here and FINISHED in build(), so a cancelled
            // expander stays RUNNING.
            stage = Stage.RUNNING;
            // Cancellation is checked before each track, and inside a feed before each parser
            // event; titles, descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    try {
                        // A podcast entry does not become a track itself; its feed's episodes are
                        // appended in its place, keeping their order among the other tracks.
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // A feed that cannot be read adds no episodes.
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /** Reads an RSS feed: its channel describes the playlist, each enclosure is an episode. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // Blocking network I/O, so this needs a worker thread; the connection is always
            // disconnected in the finally block, even after a parse error.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Tags are matched by their written names, such as itunes:author.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem episode = null;
                // text collects character data since the last start tag. feedTitle and feedAuthor
                // hold the channel's values once seen, so they are copied onto later episodes.
                String text = "", feedTitle = null, feedAuthor = null;
                // Stops at the end of the document or as soon as cancel() is seen. Episodes
                // already added stay in tracks, but build() then returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Resetting at each start tag means a closing tag sees only the text after
                        // the most recent opening tag.
                        text = "";
                        if ("item".equals(tag)) {
                            // Every feed episode becomes a DOWNLOAD track. Its uri stays null
                            // until an enclosure is read, and a null uri keeps it out of the list.
                            episode = new AudioItem(null, "", "", AudioItem.TrackType.DOWNLOAD);
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && episode == null) {
                            // An itunes:image outside any item sets the playlist's artwork. A
                            // later channel image url also sets artwork, so the last one in the
                            // document wins.
                            artwork = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        // Trimmed once at the closing tag, so whitespace and line breaks around a
                        // value are dropped.
                        text = text.trim();
                        if ("item".equals(tag)) {
                            // Episodes get the channel title and author known so far, so channel
                            // tags that come after the items are not applied to them.
                            if (episode.uri != null) {
                                episode.album = feedTitle;
                                episode.artist = feedAuthor;
                                tracks.add(episode);
                            }
                            episode = null;
                        } else if (episode != null) {
                            if ("title".equals(tag)) {
                                episode.title = text;
                            } else if ("description".equals(tag)) {
                                episode.description = text;
                            } else if ("pubDate".equals(tag)) {
                                String[] date = text.split(" ");
                                // A date of the form "Day, DD Mon YYYY hh:mm:ss zone" splits on
                                // spaces into DD, Mon, YYYY at index 3, which becomes the year.
                                // With fewer than four parts the year is null.
                                episode.year = date.length > 3 ? date[3] : null;
                            }
                        } else if ("title".equals(tag) && feedTitle == null) {
                            feedTitle = text;
                            // An album already set on the expander is kept; otherwise the feed
                            // title becomes the album.
                            album = album == null ? text : album;
                        } else if ("description".equals(tag)) {
                            // Unlike the title, each description outside an item overwrites the
                            // last, so the last one read is kept.
                            description = text;
                        } else if ("itunes:author".equals(tag)) {
                            author = feedAuthor = text;
                        } else if ("link".equals(tag)) {
                            link = text;
                        } else if ("url".equals(tag)) {
                            artwork = text;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion was cancelled. */
        public Playlist build() {
            // Once cancelled, no playlist is built, and stage never reaches FINISHED.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // For name "Audio625126/playlist_4" this gives folder "Audio625126". A name with no
            // slash, or a null name, gives null.
            playlist.folder = name != null && name.contains("/") ? name.substring(0, name.indexOf('/')) : null;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.album = album;
            playlist.source = source;
            playlist.category = category;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The new playlist gets its own list holding the same track objects, so build() can be
            // called again without the two lists sharing order.
            playlist.items.addAll(tracks);
            stage = Stage.FINISHED;
            return playlist;
        }

        public boolean isPending() {
            // A cancelled expander is no longer pending even if addTracks never ran.
            return stage == Stage.PENDING && !cancelled;
        }

        /** Started and not finished; a cancelled expansion never finishes. */
        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Saves a playlist as JSON in the app's files and opens it again; {@link #timestamp} is the save time. */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread may set it (for example to CANCELLED) to stop a
         * load in progress.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set from the file's "timestamp" by open() and to the current time by save(), in
         * milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The read loop stops at end of stream or as soon as state is changed away from
                // LOADING by another thread.
                for (int n; state == LoaderState.LOADING && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A load stopped part-way parses nothing and leaves the state as the other thread
                // set it; json keeps its previous value.
                if (state != LoaderState.LOADING) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing or not a number, so a file without a
                // timestamp fails as not a playlist.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // A file that is not JSON, or lacks a timestamp, is reported as an IOException
                // with state FAILED.
                throw new IOException(fileName + " is not a playlist", e);
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) {
            // Needs a successful open() first, since everything is read from json. The folder is
            // read as saved, not derived from the name again.
            Playlist p = new Playlist();
            // The null fallbacks give back the null fields that save() leaves out, because
            // org.json drops a key whose value is put as null.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.description = json.optString("description", null);
            p.author = json.optString("author", null);
            p.artwork = json.optString("artwork", null);
            p.link = json.optString("link", null);
            p.album = json.optString("album", null);
            p.source = json.optString("source", null);
            p.category = json.optString("category", null);
            p.folder = json.optString("folder", null);
            // Enum.valueOf throws for a mode name that is not a member; missing keys fall back to
            // OFF and SEQUENTIAL.
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // The saved index is restored as-is with no range check, so it may point past the
            // tracks; -1 when absent.
            p.currentIndex = json.optInt("currentIndex", -1);
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                // uri, title and description fall back to "" when missing, while album, artist,
                // year and station fall back to null.
                AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"), t.optString("description"),
                        AudioItem.TrackType.valueOf(t.optString("type")));
                item.album = t.optString("album", null);
                item.artist = t.optString("artist", null);
                item.year = t.optString("year", null);
                item.station = t.optString("station", null);
                p.items.add(item);
            }
            return p;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any previous file of this name. save() needs the constructor
            // that took a playlist.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // The save time is taken before the JSON is built and stored in the file, so
                // open() later reads back this same value.
                timestamp = System.currentTimeMillis();
                JSONObject p = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("link", playlist.link).put("album", playlist.album).put("source", playlist.source)
                        .put("category", playlist.category).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("station", item.station).put("type", item.type.name()));
                }
                // The whole object is built in memory and written in one call, encoded as UTF-8 as
                // open() expects.
                out.write(p.put("items", tracks).toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}

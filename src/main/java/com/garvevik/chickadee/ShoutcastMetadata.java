package com.garvevik.chickadee;

/** Status of a Shoutcast stream as given by the server's "/7.html" page. */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared instance meaning "no metadata". */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses the text of the page with its HTML tags removed: current listeners, status, peak
     * listeners, max listeners, unique listeners, bitrate, song title. The title may contain commas.
     * Returns empty() when the line is not in that form.
     */
    public static ShoutcastMetadata parse(String line) {
        if (line == null) {
            return EMPTY;
        }
        String[] f = line.split(",", 7);
        if (f.length < 7) {
            return EMPTY;
        }
        try {
            return new ShoutcastMetadata(num(f[0]), num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5]),
                    f[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    private static int num(String s) {
        return Integer.parseInt(s.trim());
    }

    /** The current song title, "" when unknown. */
    public String getSongTitle() {
        return this.songTitle;
    }
}

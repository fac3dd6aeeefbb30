/*
 * Keeps episode records in a data file plus a sorted index file, and maps episode ids to show ids
 * without holding every episode in memory. A Writer appends records to a temporary file and
 * collects index entries; commit sorts the entries, renames both files into place, publishes the
 * index and deletes older files with the same prefix. open reloads a previously committed pair,
 * and clear drops the published index. ensure reads one category's block of records back from the
 * data file into Channel objects. The published index and Ref live in static volatile fields, so
 * only one store is active at a time.
 */
package com.valterel.model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public final class EpisodeStore {
    /**
     * Names a committed data file; its index file name comes from indexFile.
     */
    public static final class Ref {
        public final File file;
        public Ref(File file) {
            this.file = file;
        }
    }

    public static final class Writer {
        private final File finalDat;
        private final File tmp;
        private final DataOutputStream out;
        private final Ref ref;

        private long pos;
        private long[] idx;
        private int n;
        private boolean closed;

        /**
         * Both files share one timestamped stem, so commit can turn the temp name into the final
         * name; the index buffer starts at 65536 entries and doubles when full.
         */
        public Writer(File dir) throws IOException {
            final String stamp = PREFIX + System.currentTimeMillis();
            this.finalDat = new File(dir, stamp + ".dat");
            this.tmp      = new File(dir, stamp + ".dat.tmp");
            this.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp), 64 * 1024));
            this.idx = new long[1 << 16];
            this.ref = new Ref(finalDat);
        }

        public Ref ref() { return ref; }
        public long position() { return pos; }
        public int indexSize() { return n; }

        /**
         * Record layout is an int id followed by two modified-UTF strings, the same layout ensure
         * reads back. pos grows by the bytes this call added to the stream, so a caller can take
         * position() before and after a batch to get a segment's offset and length. Ids of zero or
         * below write nothing and return false.
         */
        public boolean episode(int epid, String title, String url) throws IOException {
            if (epid <= 0) return false;
            final int s = out.size();
            out.writeInt(epid);
            out.writeUTF(clip(title));
            out.writeUTF(clip(url));
            pos += out.size() - s;
            if (n == idx.length) idx = Arrays.copyOf(idx, (n * 2));
            // Episode id goes in the high 32 bits and the low 32 bits stay zero until setShow
            // fills them; for example epid 5 gives 5 << 32.
            idx[n++] = (epid & 0xFFFFFFFFL) << 32;
            return true;
        }

        // Assigns showId to every index entry written since position "from".
        public void setShow(int from, int showId) {
            // from is an entry count taken from indexSize() before the show's episodes were
            // written; the high half (the episode id) is kept and only the low half changes, so
            // epid 5 with showId 7 becomes (5 << 32) | 7.
            for (int k = from; k < n; k++) idx[k] = (idx[k] & ~0xFFFFFFFFL) | (showId & 0xFFFFFFFFL);
        }

        /**
         * The data stream must be closed before the rename, and the index must be fully written
         * before it is renamed, so a reader never sees a partial pair.
         */
        public void commit() throws IOException {
            out.close();
            closed = true;
            final long[] sorted = Arrays.copyOf(idx, n);
            idx = null;
            // Because episode() rejects ids below 1, the high half is never negative, so a signed
            // sort orders entries by episode id first, which showIdOf's binary search relies on.
            Arrays.sort(sorted);
            final File tmpIdx = new File(finalDat.getParentFile(), finalDat.getName() + ".idx.tmp");
            try (DataOutputStream o = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(tmpIdx), 64 * 1024))) {
                // Index file format is an int count followed by that many longs, the layout open
                // checks.
                o.writeInt(sorted.length);
                for (long k : sorted) o.writeLong(k);
            }
            final File newIdx = indexFile(finalDat);
            // If either rename fails the exception leaves the previously published index and Ref
            // untouched.
            if (!tmp.renameTo(finalDat) || !tmpIdx.renameTo(newIdx)) {
                throw new IOException("rename failed");
            }
            index = sorted;
            current = ref;
            // Every other file starting with the prefix is removed, which takes out earlier
            // committed stores and leftover temporary files in the same directory.
            final File[] all = finalDat.getParentFile().listFiles();
            if (all != null) for (File f : all) {
                final String nm = f.getName();
                if (nm.startsWith(PREFIX) && !nm.equals(finalDat.getName()) && !nm.equals(newIdx.getName()))
                    f.delete();
            }
        }

        /**
         * Closes the stream at most once and deletes only the temporary data file; after a commit
         * that file has been renamed, so the delete finds nothing.
         */
        public void discard() {
            if (!closed) {
                try {
                    out.close();
                } catch (final IOException e) {
                }
                closed = true;
            }
            tmp.delete();
        }

        private static String clip(String s) {
            if (s == null) return "";
            // Each char takes at most 3 bytes in modified UTF-8, so 20000 chars stay within 60000
            // bytes, below the 65535-byte limit of writeUTF.
            return s.length() > 20000 ? s.substring(0, 20000) : s;
        }
    }

    private static final String PREFIX = "episodes-";
    /**
     * Replaced as a whole array and never changed in place, so readers take a local reference and
     * search a stable snapshot.
     */
    private static volatile long[] index = new long[0];
    private static volatile Ref current;

    private EpisodeStore() {}

    public static Ref current() { return current; }

    public static File indexFile(File dat) {
        return new File(dat.getParentFile(), dat.getName().replace(".dat", ".idx"));
    }

    /**
     * Binary search over the high halves of the published index, returning the low half of the
     * matching entry, or -1 when the id is absent or nothing has been published.
     */
    public static int showIdOf(int epid) {
        final long[] a = index;
        int lo = 0, hi = a.length - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final long e = a[mid];
            final int k = (int) (e >>> 32);
            if (k < epid) {
                lo = mid + 1;
            } else if (k > epid) {
                hi = mid - 1;
            } else {
                return (int) e;
            }
        }
        return -1;
    }

    /**
     * Returns early when the category has no usable segment or already has children; the check is
     * repeated under the category's lock so two threads cannot both append the same episodes.
     */
    public static void ensure(Category cat) {
        if (cat == null || cat.epRef == null || cat.epCount <= 0 || cat.epLen <= 0) return;
        if (!cat.pChannels.isEmpty() || !cat.pCategories.isEmpty()) return;
        synchronized (cat) {
            if (!cat.pChannels.isEmpty() || !cat.pCategories.isEmpty()) return;
            // The segment is epLen bytes starting at epOffset and must hold epCount records in
            // Writer.episode's layout; each record's second string becomes streamUrl.
            final byte[] seg = new byte[cat.epLen];
            try (RandomAccessFile raf = new RandomAccessFile(cat.epRef.file, "r")) {
                raf.seek(cat.epOffset);
                raf.readFully(seg);
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(seg));
                final ArrayList<Channel> eps = new ArrayList<Channel>(cat.epCount);
                for (int k = 0; k < cat.epCount; k++) {
                    final Channel c = new Channel();
                    c.id = in.readInt();
                    c.title = in.readUTF();
                    c.streamUrl = in.readUTF();
                    c.type = Channel.TYPE_EPISODE;
                    c.posterId = cat.epPoster;
                    eps.add(c);
                }
                // Episodes are added only after all records decode, so an IOException adds nothing
                // and a later call tries again.
                cat.pChannels.addAll(eps);
            } catch (final IOException e) {
            }
        }
    }

    /**
     * Loads a committed index and publishes it with a Ref to the data file; returns null when
     * either file is absent or the index file size does not match its count, e.g. a count of 3
     * needs exactly 4 + 3 × 8 = 28 bytes.
     */
    public static Ref open(File dat) {
        final File idxFile = indexFile(dat);
        if (!dat.exists() || !idxFile.exists()) return null;
        try {
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(idxFile), 64 * 1024))) {
                final int epis = in.readInt();
                if (epis < 0 || (4L + ((long) epis) * 8) != idxFile.length()) return null;
                final long[] idx = new long[epis];
                for (int k = 0; k < epis; k++) idx[k] = in.readLong();
                final Ref ref = new Ref(dat);
                index = idx;
                current = ref;
                return ref;
            }
        } catch (IOException | OutOfMemoryError e) {
            return null;
        }
    }

    public static void clear() {
        index = new long[0];
        current = null;
    }
}

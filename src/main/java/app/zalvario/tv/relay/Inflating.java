package app.zalvario.tv.relay;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * A gzip or deflate (zlib) body read as its plain bytes. Damaged data fails as Z_DATA_ERROR and
 * data cut short as Z_BUF_ERROR, the codes node's zlib gives; a failed read of the body itself
 * keeps its own exception, so a timeout still reads as a timeout.
 */
final class Inflating extends InputStream {

    private final Source source;
    private final boolean gzip;
    /** Made on the first read, once the body is known not to be empty. */
    private InputStream plain;

    private Inflating(InputStream in, boolean gzip) {
        this.source = new Source(in);
        this.gzip = gzip;
    }

    static InputStream gunzip(InputStream in) {
        return new Inflating(in, true);
    }

    static InputStream inflate(InputStream in) {
        return new Inflating(in, false);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            if (plain == null) {
                // An empty body is an empty answer rather than a damaged one.
                int first = source.read();
                if (first < 0) return -1;
                PushbackInputStream back = new PushbackInputStream(source, 1);
                back.unread(first);
                // The gzip header is read here, inside the try, so its faults map like the rest.
                plain = gzip ? new GZIPInputStream(back, 16 * 1024) : new InflaterInputStream(back);
            }
            return plain.read(b, off, len);
        } catch (IOException e) {
            if (e == source.failed) throw e;
            // The inflater streams throw EOFException when the data stops early and ZipException
            // when it does not decode.
            throw new UpError(e instanceof EOFException ? "Z_BUF_ERROR" : "Z_DATA_ERROR");
        }
    }

    @Override
    public void close() throws IOException {
        if (plain != null) {
            plain.close();
        } else {
            source.close();
        }
    }

    /** Remembers the body's own read failure, so it can be told from an inflater fault. */
    private static final class Source extends FilterInputStream {
        IOException failed;

        Source(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            try {
                return super.read();
            } catch (IOException e) {
                failed = e;
                throw e;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            try {
                return super.read(b, off, len);
            } catch (IOException e) {
                failed = e;
                throw e;
            }
        }
    }
}

/*
 * Submits a score line to a rank server over HTTP on its own thread, which the constructor starts.
 * The worker tries up to three request styles in turn and records the outcome in state, which
 * callers poll through getState. The length-prefixed body of a 200 reply is kept in responseBody.
 * phase is static, so every instance shares it, and a later submission starts from the style that
 * last succeeded.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RankSubmitter implements Runnable {

    private String url;
    private String rankPayload;
    private byte[] requestBody;
    private byte[] responseBody;
    private int responseLength;
    /**
     * Volatile because the worker writes it while other threads read it. 0 is pending, 1 is a 200
     * reply with no body, 2 is a 200 reply with a body, 3 means every style failed, and 4 means a
     * SecurityException stopped the attempt.
     */
    private volatile int state;
    private boolean running;
    /**
     * Index of the next request style: 0 is the header request, 1 is POST and 2 is the raw write;
     * it is reset to 0 only after all three fail.
     */
    private static int phase = 0;
    private HttpConnection connection;
    private OutputStream outputStream;
    private DataInputStream inputStream;

    /**
     * The payload is "RANK|game|name|score...&"; the request body is that text prefixed with
     * its byte length as a big-endian int.
     */
    public RankSubmitter(String baseUrl, String gameId, String playerName, String[] scores) {
        this.state = 0;
        this.running = true;
        this.connection = null;
        this.outputStream = null;
        this.inputStream = null;
        this.url = baseUrl;
        StringBuffer buf = new StringBuffer();
        buf.append("RANK|");
        buf.append(gameId);
        buf.append('|');
        buf.append(playerName);

        // Each score is appended after a bar; an empty array leaves only the game and the name.
        for (int i = 0; i < scores.length; ++i) {
            buf.append('|');
            buf.append(scores[i]);
        }

        buf.append("&");
        this.rankPayload = buf.toString();
        this.requestBody = this.rankPayload.getBytes();
        // responseLength briefly holds the request text length, which becomes the 4-byte prefix,
        // so a 20-byte payload gives a 24-byte body.
        this.responseLength = this.requestBody.length;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(this.responseLength);
            dataStream.write(this.requestBody, 0, this.responseLength);
        } catch (Exception e) {
        } finally {
            try {
                // Taken in finally, so requestBody is replaced by the prefixed bytes even if a
                // write threw; close failures are ignored.
                this.requestBody = byteStream.toByteArray();
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
            } catch (Exception e) {
            }

        }

        this.state = 0;
        Thread thread = new Thread(this);
        thread.start();

        try {
            // The caller pauses 10 ms after starting the worker and returns without waiting for
            // the result.
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

    public final int getState() {
        return this.state;
    }

    // Tries a header request, then a POST, then a plain write; stops at the first success.
    public final void run() {
        do {
            try {
                // A style that returns false, or any exception other than SecurityException, moves
                // phase on and the loop retries. A success returns with phase unchanged.
                switch (phase) {
                    case 0:
                        if (this.sendGet()) {
                            return;
                        }
                        break;
                    case 1:
                        if (this.sendPost()) {
                            return;
                        }
                        break;
                    case 2:
                        if (this.sendRaw()) {
                            return;
                        }
                        break;
                    // Past the last style the outcome is failure, and phase restarts at 0 for the
                    // next submitter.
                    default:
                        this.running = false;
                        this.state = 3;
                        phase = 0;
                        return;
                }
                ++phase;
            } catch (SecurityException e) {
                this.running = false;
                this.state = 4;
            } catch (Exception e) {
                ++phase;
            } finally {
                // Runs after every attempt, including a successful return, so each style opens
                // fresh streams and a fresh connection.
                try {
                    if (this.outputStream != null) {
                        this.outputStream.close();
                        this.outputStream = null;
                    }
                } catch (Throwable e) {
                }

                try {
                    if (this.inputStream != null) {
                        this.inputStream.close();
                        this.inputStream = null;
                    }
                } catch (Throwable e) {
                }

                try {
                    if (this.connection != null) {
                        this.connection.close();
                        this.connection = null;
                    }
                } catch (Throwable e) {
                }

            }
        } while (this.running);

        // Reached only when the SecurityException path clears running, since every other exit
        // returns.
        this.requestBody = null;
    }

    /**
     * Reads up to length bytes in chunks of at most 512; if the stream ends early, it returns the
     * shorter data read so far.
     */
    private byte[] readResponse(int length) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(length, 512)];
        int remaining = length;
        while (remaining > 0) {
            int count = this.inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count < 0) {
                break;
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        return buffer.toByteArray();
    }

    private boolean sendGet() throws IOException {
        // Sends no body: the payload travels in the rank-frame request header, under
        // HttpConnection's default GET method.
        this.responseLength = this.requestBody.length;
        // READ_WRITE opens for reading and writing, with timeout exceptions on.
        this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        this.connection.setRequestProperty("rank-frame", this.rankPayload);
        this.inputStream = this.connection.openDataInputStream();
        int statusCode = this.connection.getResponseCode();

        // Every style reads the reply the same way: a big-endian int length, then that many bytes.
        // A reply too short for the int counts as length 0.
        try {
            this.responseLength = this.inputStream.readInt();
        } catch (IOException e) {
            this.responseLength = 0;
        }

        // Only status 200 counts as success; any other code returns false, so run tries the next
        // style.
        if (statusCode == HttpConnection.HTTP_OK) {
            if (this.responseLength > 0) {
                this.responseBody = this.readResponse(this.responseLength);
                this.state = 2;
            } else {
                this.state = 1;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean sendPost() throws IOException {
        this.responseLength = this.requestBody.length;
        this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        // Writes the length-prefixed request body as a POST.
        this.connection.setRequestMethod("POST");
        this.outputStream = this.connection.openOutputStream();
        this.outputStream.write(this.requestBody);
        this.inputStream = this.connection.openDataInputStream();
        int statusCode = this.connection.getResponseCode();

        try {
            this.responseLength = this.inputStream.readInt();
        } catch (IOException e) {
            this.responseLength = 0;
        }

        if (statusCode == HttpConnection.HTTP_OK) {
            if (this.responseLength > 0) {
                this.responseBody = this.readResponse(this.responseLength);
                this.state = 2;
            } else {
                this.state = 1;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean sendRaw() throws IOException {
        this.responseLength = this.requestBody.length;
        this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE, true);
        // Same as sendPost but without setting a method, so the body is written under the
        // connection's default request method.
        this.outputStream = this.connection.openOutputStream();
        this.outputStream.write(this.requestBody);
        this.inputStream = this.connection.openDataInputStream();
        int statusCode = this.connection.getResponseCode();

        try {
            this.responseLength = this.inputStream.readInt();
        } catch (IOException e) {
            this.responseLength = 0;
        }

        if (statusCode == HttpConnection.HTTP_OK) {
            if (this.responseLength > 0) {
                this.responseBody = this.readResponse(this.responseLength);
                this.state = 2;
            } else {
                this.state = 1;
            }

            return true;
        } else {
            return false;
        }
    }
}

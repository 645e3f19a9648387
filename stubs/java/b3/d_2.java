// Stand-in for the RTMP client bundled in the app (obfuscated, not served): an invoke command
// (name, transaction id, AMF arguments) with its chunk header.
package b3;

import java.util.ArrayList;
import java.util.List;

import z2.c_2;
import z2.i_2;

public class d_2 {

    /** Chunk header of the message: the message stream id it goes to. */
    public static class Header {
        private int messageStreamId;

        public void j(int messageStreamId) {
            this.messageStreamId = messageStreamId;
        }

        public int getMessageStreamId() {
            return messageStreamId;
        }
    }

    private final String name;
    private final int transactionId;
    private final List<c_2> arguments = new ArrayList<>();
    private final Header header = new Header();

    public d_2(String name, int transactionId) {
        this.name = name;
        this.transactionId = transactionId;
    }

    public Header b() {
        return header;
    }

    /** Adds a string argument. */
    public void g(String value) {
        arguments.add(new i_2(value, false));
    }

    /** Adds an AMF argument. */
    public void h(c_2 value) {
        arguments.add(value);
    }

    public List<c_2> i() {
        return arguments;
    }

    public String l() {
        return name;
    }

    public int m() {
        return transactionId;
    }
}

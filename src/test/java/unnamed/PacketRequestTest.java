package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.zip.CRC32;
import org.junit.Test;

/**
 * Request framing: a u24 little-endian length, the marker 3, then each chunk with its 10-byte
 * header (type, sequence, size, CRC-32 of the body) followed by its body.
 */
public class PacketRequestTest {

    /** Stands in for the client session: it only puts the empty session chunk first. */
    static class Session implements ClientHost {
        public void dismiss() {
        }

        public void showStatus(byte status) {
        }

        public void showMessage(byte code, String detail) {
        }

        public void handlePacket(ResourceReader reader) throws IOException {
        }

        public void setSession(PacketRequest request) {
            request.addChunk(PacketChunk.create());
        }

        public ConnectionInfo getServerInfo() {
            return new ConnectionInfo((byte) 2, "127.0.0.1", 8888);
        }

        public NetTask pollRequest() {
            return null;
        }
    }

    private static PacketRequest newRequest() {
        PacketRequest request = new PacketRequest(new ConnectionInfo((byte) 2, "127.0.0.1", 8888));
        request.owner = new Session();
        return request;
    }

    /** The recharge-list request of E-network.md §3.3, byte for byte. */
    @Test
    public void headerRequestMatchesWorkedExample() {
        PacketRequest request = newRequest();
        PacketChunk chunk = new PacketChunk(16651);
        chunk.writeByte(1);
        chunk.writeByte(0);
        chunk.writeByte(0);
        chunk.sequence = 1;
        request.setPendingChunk(chunk);

        byte[] expected = {
            0x17, 0x00, 0x00, 0x03,
            0x00, 0x00, 0x00, 0x00, 0x0a, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x0b, 0x41, 0x01, 0x00, 0x0d, 0x00, 0x25, (byte) 0xb3, (byte) 0x83, (byte) 0xfe, 0x01, 0x00, 0x00
        };
        assertArrayEquals(expected, request.buildPayload());
    }

    @Test
    public void payloadCarriesLengthMarkerAndEachChunkWithItsCrc() {
        PacketRequest request = newRequest();
        PacketChunk queued = new PacketChunk(16850);
        queued.writeInt(0x01020304);
        queued.writeString("ab");
        PacketChunk empty = new PacketChunk(16777);
        request.appendChunk(queued, false);
        request.appendChunk(empty, true);
        PacketChunk pending = new PacketChunk(16653);
        pending.writeShort(300);
        pending.writeByte(7);
        pending.sequence = 0x10005;
        request.setPendingChunk(pending);

        byte[] payload = request.buildPayload();

        int total = 10 + (10 + 4 + 4) + 10 + (10 + 3);
        assertEquals(4 + total, payload.length);
        assertEquals(total, (payload[0] & 255) | (payload[1] & 255) << 8 | (payload[2] & 255) << 16);
        assertEquals(3, payload[3]);
        int offset = 4;
        offset = checkChunk(payload, offset, 0, 0, new byte[0]);
        offset = checkChunk(payload, offset, 16850, 0, new byte[] {4, 3, 2, 1, 2, 0, 'a', 'b'});
        offset = checkChunk(payload, offset, 16777, 0, new byte[0]);
        // Only the low 16 bits of the sequence go on the wire.
        offset = checkChunk(payload, offset, 16653, 5, new byte[] {44, 1, 7});
        assertEquals(payload.length, offset);
    }

    private static int checkChunk(byte[] payload, int offset, int type, int sequence, byte[] body) {
        assertEquals(type, shortAt(payload, offset));
        assertEquals(sequence, shortAt(payload, offset + 2));
        assertEquals(10 + body.length, shortAt(payload, offset + 4));
        CRC32 crc = new CRC32();
        crc.update(body);
        long stored = (payload[offset + 6] & 255L) | (payload[offset + 7] & 255L) << 8
                | (payload[offset + 8] & 255L) << 16 | (payload[offset + 9] & 255L) << 24;
        assertEquals(crc.getValue(), stored);
        byte[] actual = new byte[body.length];
        System.arraycopy(payload, offset + 10, actual, 0, body.length);
        assertArrayEquals(body, actual);
        return offset + 10 + body.length;
    }

    private static int shortAt(byte[] data, int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8;
    }
}
